/*
 * Checks that once an observer is added, serial events go to it. The observer drains the input
 * stream itself, so the connection's own parsing gets nothing: getAD stays 0 and the wait doesn't
 * end. A new device script starts for each test and is stopped after it.
 */
package com.zalvadex.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalvadex.serial.ISerialConnection.ReceiveMode;

import gnu.io.SerialPortEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

import org.junit.After;
import org.junit.Test;

/**
 * An observer gets each serial event and reads the input itself; the connection's parsing steps aside.
 */
public class ObserverTest {

	private final PcmmDevice device;

	public ObserverTest() throws Exception {
		device = new PcmmDevice();
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	@Test
	public void observersReadTheInput() throws Exception {
		ConnectionManager manager = ConnectionManager.getInstance(ConnectionManager.LINUX, null);
		ISerialConnection connection = manager.testPCMMConected();
		// The manager's observable source is the very connection the scan returned.
		assertSame(connection, manager.getObserverableSource());
		final StringBuffer read = new StringBuffer();
		connection.addSerialEventObserver(new Observer() {
			public void update(Observable source, Object event) {
				try {
					InputStream in = ((ISerialConnection) source).getIs();
					// Anything other than a SerialPortEvent leaves a marker in the text, which
					// makes the final equality fail.
					if (!(event instanceof SerialPortEvent)) {
						read.append("not an event ");
					}
					// Reads every byte available at this event, so the text builds up across
					// events.
					while (in.available() > 0) {
						read.append((char) in.read());
					}
				} catch (IOException e) {
					read.append(e);
				}
			}
		});

		connection.startReceive(ReceiveMode.AD);
		connection.getOs().write("1234\n".getBytes("US-ASCII"));
		// Polls up to 100 times at 50 ms, about five seconds, until a newline has been read.
		for (int i = 0; i < 100 && read.indexOf("\n") < 0; i++) {
			Thread.sleep(50);
		}
		assertEquals("1234\n", read.toString());
		// The observer took the bytes, so the AD value stays 0 and the connection is still waiting
		// for data.
		assertEquals(0, connection.getAD());
		assertTrue(connection.isWaitForData());
	}
}
