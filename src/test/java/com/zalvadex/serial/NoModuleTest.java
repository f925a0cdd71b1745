package com.zalvadex.serial;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * A scan where the only port stays silent finds nothing and leaves that port free.
 */
public class NoModuleTest {

	/** A pseudo-terminal that answers nothing. */
	private static final String SILENT = "import os,sys,time; m,s=os.openpty(); os.symlink(os.ttyname(s),sys.argv[1]);"
		+ " print(sys.argv[1],flush=True); time.sleep(600)";

	private final PcmmDevice device;

	public NoModuleTest() throws Exception {
		// JUnit makes a new instance per test, so each test gets its own silent port.
		device = new PcmmDevice("-c", SILENT);
	}

	@After
	public void stopDevice() {
		device.stop();
	}

	@Test
	public void aScanWithNoAnswerReturnsNull() {
		// A null control runs the scan with no progress text.
		ConnectionManager manager = ConnectionManager.getInstance(ConnectionManager.LINUX, null);
		assertNull(manager.testPCMMConected());
		// portFound stays null when no port answers.
		assertNull(manager.portFound);

		SerialParameters parameters = new SerialParameters();
		parameters.setPortName(device.port);
		// The open succeeds only if the scan released the port it tried.
		assertTrue(manager.open(manager.getSerialConnection(parameters)));
	}
}
