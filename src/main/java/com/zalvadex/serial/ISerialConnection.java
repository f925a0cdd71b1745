package com.zalvadex.serial;

import java.io.InputStream;
import java.util.Observer;

/**
 * Serial Connection interface..
 * - this interface serves as gate to serial connection
 * - garanty that agreement with Ser.side is keeped
 *
 *
 */
public interface ISerialConnection {
	/**
	 * Receive timeout: OnePort waits for the hello's reply at most this many sleeps of 1 ms.
	 */
	int RCV_TIMEOUT = 300;

	/**
	 * the way of receiving data insidec the serial connection object
	 *
	 * @param rcvMode
	 */
	void startReceive(ReceiveMode rcvMode);

	/**
	 * modes of receiving messages from Serial Side
	 *  <li>UNLOCK - Findings of this device on the port by key inquiry.</li>
	 *  <li>TIME - receives time in ms from serial side</li>
	 * 	<li>VERSION - gets version of serial protocol </li>
	 *
	 */
	public enum ReceiveMode {
		/**
		 * UNLOCK is the mode OnePort uses while waiting for the reply to its hello message.
		 */
		UNLOCK, YESNO, TIME, VERSION, ON_TIME, OFF_TIME, AD
	}

	/**
	 * returns used receive mode by serial connection
	 *
	 * @return Receive mode used by object now
	 */
	ReceiveMode getReceiveMode();

	/**
	 * returns us in the form of long
	 *
	 * @return returns the time in us
	 */
	long getTime();

	/**
	 * opens connection
	 *
	 * @throws SerialConnectionException
	 *
	 */
	void openConnection() throws SerialConnectionException;

	/**
	 * PCMM answer to the Hello message by 105
	 *
	 * @return unlocked
	 */
	boolean isUnlocked();

	/**
	 * closes connection
	 */
	void closeConnection();

	/**
	 * gets count of free cycles in serial input tread
	 *
	 * @return number of free cycles
	 */
	int getNFree();

	/**
	 * Information about status of SerialPort. if not open it tries to open it.
	 *
	 * @return port status
	 */
	boolean isOpen();

	/**
	 * connect to the serial port with pre-loaded parameters
	 *
	 */
	void setConnectionParameters() throws SerialConnectionException;

	/**
	 * AD (if returns ()) Voltage=AD_Value*3,3V/4096
	 *
	 * @return AD value
	 */
	int getAD();

	/**
	 * gets the serial protocol version (string)
	 *
	 * @return version string
	 */
	String getVersion();

	/**
	 * Gets inputStream lying behind PortName
	 * @return
	 */
	public InputStream getIs();

	/**
	 * Gets OutputStream lying behind PortName
	 * @return
	 */
	public SerialOutputStream getOs();

	/**
	 * Indicates that we wait for data.
	 *
	 * @return true waiting for the next data,
	 *         <p>
	 *		   false everything received OK
	 */
	boolean isWaitForData();

	/**
	 * is last operation Ok?
	 *
	 * @return true Receive Error (or timeout)*/
	public boolean isReceiveError();

	 StringBuffer getSbIn();

	 StringBuffer getSbOut();

	/**
	 * Time of the last reception in milliseconds, unlike getTime, which is in microseconds.
	 */
	long getReceivetTimeMS();

	/**
	 * Observable assigment
	 * @param o
	 */
	void addSerialEventObserver(Observer o);

}
