package com.zalvadex.serial;

/**
 * Thrown when a serial connection can't be opened or set up.
 */
public class SerialConnectionException extends Exception {

	/**
	 * This carries only a message; no cause is chained, so the underlying exception is not kept.
	 */
	public SerialConnectionException(String message) {
		super(message);
	}
}
