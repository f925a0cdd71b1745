package com.zalvadex.serial;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the port's stream and records each byte sent in sbOut as its decimal value and a comma.
 */
public class SerialOutputStream extends OutputStream {

	private final OutputStream out;
	private final StringBuffer sbOut;

	public SerialOutputStream(OutputStream out, StringBuffer sbOut) {
		this.out = out;
		this.sbOut = sbOut;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		// Only the low byte is recorded, so write(-1) adds "255," and write(200) adds "200,".
		sbOut.append((b & 0xFF) + ",");
	}

	@Override
	public void close() throws IOException {
		// This closes the port's stream as well, so the port can't be written after this.
		out.close();
	}
}
