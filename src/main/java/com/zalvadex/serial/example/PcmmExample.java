/*
 * Scans the serial ports for the module, sends it one command line and waits for the reply. It
 * then prints the value parsed in the chosen mode, whether a receive error occurred, and the bytes
 * sent. The first argument must be a ReceiveMode name, and the second is the text to send before a
 * newline.
 */
package com.zalvadex.serial.example;

import com.zalvadex.serial.ConnectionManager;
import com.zalvadex.serial.ISerialConnection;
import com.zalvadex.serial.ISerialConnection.ReceiveMode;
import com.zalvadex.serial.ISerialControl;
import com.zalvadex.serial.SerialConnection;

/**
 * A caller of the library: finds the PCMM module, sends it the second argument and prints the reply
 * read in the mode named by the first, e.g. "AD 1234".
 */
public class PcmmExample {

	public static void main(String[] args) throws Exception {
		// Progress texts from the scan, such as the searching message, go to standard output
		// through this control.
		ConnectionManager manager = ConnectionManager.getInstance(ConnectionManager.LINUX, new ISerialControl() {
			public void setText(String text) {
				System.out.println(text);
			}
		});
		System.out.print(manager.portList());
		// Null means no port answered; on success the manager's portFound holds the module's port.
		ISerialConnection connection = manager.testPCMMConected();
		if (connection == null) {
			System.out.println("No PCMM module found");
			System.exit(1);
		}
		System.out.println("PCMM module on " + manager.portFound.getName());

		// valueOf throws IllegalArgumentException for a name that isn't a ReceiveMode constant,
		// and a missing argument throws ArrayIndexOutOfBoundsException.
		ReceiveMode mode = ReceiveMode.valueOf(args[0]);
		// Receiving is started before the command is written, so the reply is read in the chosen
		// mode.
		connection.startReceive(mode);
		connection.getOs().write((args[1] + "\n").getBytes("US-ASCII"));
		// Polls every 10 ms; as the tests show, the wait also ends, with a receive error, when the
		// device stays silent for about eight seconds.
		while (connection.isWaitForData()) {
			Thread.sleep(10);
		}
		SerialConnection serial = (SerialConnection) connection;
		// Each mode has its own getter. VERSION keeps only the first eight characters, so a reply
		// of ABCDEFGHIJ prints ABCDEFGH.
		switch (mode) {
			case AD:
				System.out.println(serial.getAD());
				break;
			case TIME:
				System.out.println(serial.getTime());
				break;
			case VERSION:
				System.out.println(serial.getVersion());
				break;
			case ON_TIME:
				System.out.println(serial.getNFree());
				break;
			case OFF_TIME:
				System.out.println(serial.getMFree());
				break;
			case YESNO:
				System.out.println(serial.isYes());
				break;
			case UNLOCK:
				System.out.println(serial.isUnlocked());
		}
		System.out.println("receive error: " + connection.isReceiveError());
		System.out.println("sent: " + connection.getSbOut());
		manager.close(connection);
		System.exit(0);
	}
}
