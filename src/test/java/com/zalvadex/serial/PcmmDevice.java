package com.zalvadex.serial;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a python3 script that plays the device on a pseudo-terminal at a path in a temporary folder,
 * and lists that path as gnu.io's only serial port.
 */
class PcmmDevice {

	final String port;
	private final Process process;

	/** The PCMM module's stand-in, stubs/pcmm_device.py. */
	PcmmDevice() throws Exception {
		// The path is relative to the working directory the tests run in.
		this("stubs/pcmm_device.py");
	}

	/** python3 with these arguments, then the port's path. */
	PcmmDevice(String... script) throws Exception {
		// A fresh temporary folder keeps each device's path unique.
		port = Files.createTempDirectory("pcmm").resolve("ttyPCMM").toString();
		List<String> command = new ArrayList<String>(Arrays.asList("python3"));
		command.addAll(Arrays.asList(script));
		command.add(port);
		// stderr is inherited so that script errors show in the test output.
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The script prints the path once the link is made.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		// This must run before a ConnectionManager lists ports, so each test creates its device
		// first.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
	}

	void stop() {
		// This ends the python3 process, so the port disappears.
		process.destroy();
	}
}
