/*
 * Part of the stand-in for the motor controller: the serial cable. socat (Debian's package) joins
 * two pseudo terminals; the near end is linked as the port name that the library opens, the far
 * end is where the stand-in controller listens.
 */
package com.mitatro.standin;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * A socat pty pair, with the far end opened through jssc.
 */
public class PtyPair implements Closeable {

	private static final int START_TIMEOUT_MS = 5000;

	private final Process socat;
	private final SerialPort farEnd;


	/**
	 * Starts socat and opens the far end.
	 *
	 * @param nearEnd The name under which the library finds the port, e.g. /dev/ttyUSB0
	 * @throws IOException if socat does not start or the far end cannot be opened
	 */
	public PtyPair(String nearEnd) throws IOException {

		String farName = System.getProperty("java.io.tmpdir") + "/standin-" + new File(nearEnd).getName();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + nearEnd, "pty,raw,echo=0,link=" + farName)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;

		while (!(new File(nearEnd).exists() && new File(farName).exists())) {

			if (!socat.isAlive() || System.currentTimeMillis() > deadline) {

				socat.destroy();
				throw new IOException("socat did not link " + nearEnd + " and " + farName);
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while starting socat", e);
			}
		}

		farEnd = new SerialPort(farName);

		try {
			farEnd.openPort();
		} catch (SerialPortException e) {
			socat.destroy();
			throw new IOException("Cannot open " + farName, e);
		}
	}


	/**
	 * Returns the far end, where the device reads and writes.
	 *
	 * @return The opened far end
	 */
	public SerialPort getFarEnd() {

		return farEnd;
	}


	@Override
	public void close() {

		try {
			farEnd.closePort();
		} catch (SerialPortException ignored) {
			// socat goes away anyway
		}

		socat.destroy();

		try {
			socat.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
