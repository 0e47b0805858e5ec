/*
 * Runs the version and printing entry points with System.out and System.err redirected into byte
 * buffers. It then checks the captured text and, for printing, the bytes left in a temporary
 * device file.
 */
package com.starmicronics.ioconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two mains as a user starts them, with their output captured.
 */
public class MainsTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private final ByteArrayOutputStream m_out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream m_err = new ByteArrayOutputStream();
	private PrintStream m_systemOut;
	private PrintStream m_systemErr;

	/**
	 * The original streams are saved before the swap so restoreOutput can put them back after each
	 * test, and autoflush keeps the buffers current for the assertions.
	 */
	@Before
	public void captureOutput() {
		m_systemOut = System.out;
		m_systemErr = System.err;
		System.setOut(new PrintStream(m_out, true));
		System.setErr(new PrintStream(m_err, true));
	}

	@After
	public void restoreOutput() {
		System.setOut(m_systemOut);
		System.setErr(m_systemErr);
	}

	@Test
	public void versionPrintsItsVersionLine() {
		Version.main(new String[0]);

		assertEquals("com.starmicronics.ioconnection - version 1.3.1.0" + System.lineSeparator(), m_out.toString());
	}

	@Test
	public void testIOPortConnectionPrintsTheLinesThenFeeds() throws Exception {
		File printer = m_folder.newFile("printer");

		// The arguments are the device path, empty settings, a timeout and a line count, so a
		// count of 3 leaves three text lines followed by ESC d 2 in the file.
		TestIOPortConnection.main(new String[] { printer.getPath(), "", "10000", "3" });

		assertTrue(m_out.toString().endsWith("Output succeeded."));
		// Each line ends in a bare newline and is compared as US-ASCII bytes, so the expected
		// output does not depend on the platform line separator.
		String line = "StarIOPort\n";
		assertArrayEquals((line + line + line + "\u001bd2").getBytes("US-ASCII"), Files.readAllBytes(printer.toPath()));
	}

	@Test
	public void testIOPortConnectionReportsUsageAndMissingDevice() {
		// With only two arguments, usage goes to standard output, while a missing device prints a
		// stack trace to standard error instead of throwing out of main.
		TestIOPortConnection.main(new String[] { "too", "few" });
		assertTrue(m_out.toString().contains("usage: java -cp IOConnection.jar"));

		TestIOPortConnection.main(new String[] { new File(m_folder.getRoot(), "missing").getPath(), "", "10000", "1" });
		assertTrue(m_err.toString().contains("IOPortConnectionException: The native OpenPort function failed."));
		assertTrue(m_err.toString().contains("at com.starmicronics.ioconnection.TestIOPortConnection.main"));
	}
}
