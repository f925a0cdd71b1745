/*
 * Starts the device script once for the class, lets the manager scan, and checks three things: the
 * module is found on the script's port, that port is listed, and the connection found parses
 * replies in each mode. All tests share that one connection, so each receive is started before the
 * text is written. The tests expect the device to send back what they write.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serial.ISerialConnection.ReceiveMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A scan finds the module on the stand-in's port; the connection found then sends and reads replies.
 */
public class ConnectionManagerTest {

	/**
	 * Collects every progress text the manager reports, so the test can look for the searching
	 * message.
	 */
	private static final List<String> texts = new ArrayList<String>();
	private static PcmmDevice device;
	private static ConnectionManager manager;
	private static ISerialConnection connection;
	private static List<String> portNames;
	private static String portList;

	/**
	 * Runs once. The device must start before getInstance and the list calls, because its
	 * constructor sets gnu.io.rxtx.SerialPorts to the only port.
	 */
	@BeforeClass
	public static void findModule() throws Exception {
		device = new PcmmDevice();
		manager = ConnectionManager.getInstance(ConnectionManager.LINUX, new ISerialControl() {
			public void setText(String text) {
				texts.add(text);
			}
		});
		// gnu.io lists no port that is in use, so the lists are read before the scan opens it.
		portNames = Collections.list(manager.getSerialPortList());
		portList = manager.portList();
		connection = manager.testPCMMConected();
	}

	@AfterClass
	public static void stopDevice() {
		device.stop();
	}

	@Test
	public void findsTheModuleAfterTheHello() {
		assertNotNull(connection);
		assertTrue(connection.isOpen());
		assertEquals(device.port, manager.portFound.getName());
		assertEquals(device.port, manager.getSearchInfo());
		assertTrue(texts.contains("SearchingDevice"));
		// The first six bytes sent during the scan, in the decimal, comma-ended form that
		// SerialOutputStream records.
		assertTrue(connection.getSbOut().toString().startsWith("105,1,241,69,67,54,"));
		((SerialConnection) connection).sendBreak();
	}

	@Test
	public void listsThePort() {
		// portList writes each port as its name, then ", owner:" and the owner (null here), then a
		// newline.
		assertEquals(Collections.singletonList(device.port), portNames);
		assertEquals(device.port + ", owner:null\n", portList);
	}

	@Test
	public void readsTheReplyInEachMode() throws Exception {
		assertEquals(1234, receive(ReceiveMode.AD, "1234\n").getAD());
		assertEquals(42, receive(ReceiveMode.TIME, "42\r\n").getTime());
		assertEquals(17, receive(ReceiveMode.ON_TIME, "17\n").getNFree());
		// OFF_TIME reads 5 from "5x", so the number need not end with a newline.
		assertEquals(5, receive(ReceiveMode.OFF_TIME, "5x").getMFree());
		assertTrue(receive(ReceiveMode.YESNO, "1").isYes());
		assertFalse(receive(ReceiveMode.YESNO, "0").isYes());
		// VERSION keeps the first eight characters of the reply.
		assertEquals("ABCDEFGH", receive(ReceiveMode.VERSION, "ABCDEFGHIJ\n").getVersion());
	}

	/**
	 * Nothing is written, so the receive runs until it times out, which takes at least 8000 ms,
	 * and ends with the error flag set.
	 */
	@Test
	public void aSilentDeviceEndsTheWaitWithAnError() throws Exception {
		long start = System.currentTimeMillis();
		connection.startReceive(ReceiveMode.TIME);
		while (connection.isWaitForData()) {
			Thread.sleep(100);
		}
		assertTrue(System.currentTimeMillis() - start >= 8000);
		assertTrue(connection.isReceiveError());
	}

	/**
	 * Starts a receive and writes the reply text, then polls every 10 ms until the wait ends. It
	 * asserts no receive error and a non-negative receive time, then returns the connection for
	 * its getters.
	 */
	private static SerialConnection receive(ReceiveMode mode, String sent) throws Exception {
		connection.startReceive(mode);
		connection.getOs().write(sent.getBytes("US-ASCII"));
		while (connection.isWaitForData()) {
			Thread.sleep(10);
		}
		assertFalse(connection.isReceiveError());
		assertTrue(connection.getReceivetTimeMS() >= 0);
		return (SerialConnection) connection;
	}
}
