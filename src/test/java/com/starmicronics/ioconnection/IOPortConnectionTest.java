/*
 * Exercises the port API on plain files in a temporary folder, where the file path serves as the
 * port name and bytes written or read go to or come from that file. getPort returns one shared
 * object per name while the settings match, and the port stays usable until it has been released
 * as many times as it was obtained. After the last release every operation throws. Status calls
 * report offline once the backing file has been deleted.
 */
package com.starmicronics.ioconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives IOPortConnection on temporary device files through the stand-in native libraries.
 */
public class IOPortConnectionTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void portIsSharedByNameUntilItsLastRelease() throws Exception {
		String portName = m_folder.newFile().getPath();
		IOPortConnection port = IOPortConnection.getPort(portName, "9600", 1000);

		// A second request with the same name and settings returns the same object, while a
		// request with other settings is refused rather than reopening the port.
		assertSame(port, IOPortConnection.getPort(portName, "9600", 1000));
		try {
			IOPortConnection.getPort(portName, "19200", 1000);
			fail("other settings were accepted");
		} catch (IOPortConnectionException exception) {
			assertEquals("This port is already opened and is configured with different settings.", exception.getMessage());
		}

		// Two gets need two releases, so after the first release the port still writes and reports
		// the one byte it sent.
		IOPortConnection.releasePort(port);
		assertEquals(1, port.writePort(new byte[] { 0x41 }, 0, 1));

		// After the second release the name is free again, so new settings are accepted and a
		// fresh object is created.
		IOPortConnection.releasePort(port);
		IOPortConnection reopened = IOPortConnection.getPort(portName, "19200", 1000);
		assertNotSame(port, reopened);
		IOPortConnection.releasePort(reopened);
	}

	@Test
	public void everyOperationOfAClosedPortThrows() throws Exception {
		IOPortConnection port = IOPortConnection.getPort(m_folder.newFile().getPath(), "", 1000);
		IOPortConnection.releasePort(port);

		byte[] buffer = new byte[1];
		// Each lambda calls one operation, and the loop expects all six to fail with the same
		// closed-port message.
		Operation[] operations = {
			() -> port.writePort(buffer, 0, 1),
			() -> port.readPort(buffer, 0, 1),
			() -> port.retreiveStatus(),
			() -> port.beginCheckedBlock(),
			() -> port.endCheckedBlock(),
			() -> port.resetDevice(),
		};
		for (Operation operation : operations) {
			try {
				operation.run();
				fail("a closed port was used");
			} catch (IOPortConnectionException exception) {
				assertEquals("This port has been closed.", exception.getMessage());
			}
		}
	}

	@Test
	public void failedOpenIsNotAPortInUseFailure() {
		try {
			// A path that does not exist fails at open, and the exception marks this as distinct
			// from a port that is already held.
			IOPortConnection.getPort(new File(m_folder.getRoot(), "missing").getPath(), "", 1000);
			fail("a missing device file was opened");
		} catch (IOPortConnectionException exception) {
			assertEquals("The native OpenPort function failed.", exception.getMessage());
			assertFalse(exception.getIsPortInUseFailure());
		}
	}

	@Test
	public void writeAndReadMoveBytesToAndFromTheDevice() throws Exception {
		File device = m_folder.newFile();
		Files.write(device.toPath(), new byte[] { 1, 2, 3 });
		IOPortConnection port = IOPortConnection.getPort(device.getPath(), "", 1000);

		byte[] buffer = new byte[5];
		// Reading at offset 1 with room for 4 gets only the file's 3 bytes, so slots 0 and 4 stay
		// zero.
		assertEquals(3, port.readPort(buffer, 1, 4));
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 0 }, buffer);

		// A count of 2 from offset 1 sends 8 and 9, which land after the 3 bytes already read.
		assertEquals(2, port.writePort(new byte[] { 7, 8, 9 }, 1, 2));
		IOPortConnection.releasePort(port);
		assertArrayEquals(new byte[] { 1, 2, 3, 8, 9 }, Files.readAllBytes(device.toPath()));
	}

	@Test
	public void statusIsOfflineOnceTheDeviceIsGone() throws Exception {
		File device = m_folder.newFile();
		IOPortConnection port = IOPortConnection.getPort(device.getPath(), "", 1000);

		assertFalse(port.retreiveStatus().offline);
		assertFalse(port.beginCheckedBlock().offline);
		assertFalse(port.endCheckedBlock().offline);

		// Deleting the backing file switches all three status calls to offline while the port is
		// still open.
		assertTrue(device.delete());
		assertTrue(port.retreiveStatus().offline);
		assertTrue(port.beginCheckedBlock().offline);
		assertTrue(port.endCheckedBlock().offline);
		IOPortConnection.releasePort(port);
	}

	@Test
	public void resetDeviceSendsTheInitialiseCommand() throws Exception {
		File device = m_folder.newFile();
		IOPortConnection port = IOPortConnection.getPort(device.getPath(), "", 1000);

		port.resetDevice();
		IOPortConnection.releasePort(port);
		// Reset writes ESC followed by '@', which are bytes 27 and 64.
		assertEquals("[27, 64]", Arrays.toString(Files.readAllBytes(device.toPath())));
	}

	/**
	 * Lets the closed-port loop hold calls that throw the checked exception, which Runnable cannot
	 * declare.
	 */
	private interface Operation
	{
		void run() throws IOPortConnectionException;
	}
}
