package com.starmicronics.ioconnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

/**
 * An IO connection to a printer or other device.
 * 
 */
public class IOPortConnection {
	/**
     * Gets the shared instance of the port with the specified name and configures it with the specified port settings,
     * if it has not already been opened.  After successfully opening and configuring the port, the
     * shared use count is also initialized to one.
     * 
     * @param portName                 Port name.
     * @param portSettings             Port settings.
     * @param ioTimeoutMillis          I/O timeout in milliseconds.
     *
     * @return The existing port matching the specified name or, if there is none opened, a newly
     *         opened and configured port.
     * 
     * @throws IOPortConnectionException Thrown if the port could not be configured with the specified port
     *                                   settings.
     */
	public synchronized static IOPortConnection getPort(String portName, String portSettings, int ioTimeoutMillis) throws IOPortConnectionException {
		// Every port call depends on the native libraries, so fail fast when the static
		// initializer could not load all of them or register the shutdown hook.
		if (!s_classServicesReadied) {
			throw new IOPortConnectionException("The required native libraries  & class services are not available.");
		}
		
		IOPortConnection port;

		// Is the port already opened?  If so, does the port settings match?
		for (int i = 0; i < s_ports.size(); i ++) { 
			port = s_ports.get(i);
			
			// Ports are matched by exact, case-sensitive name; a name that differs only in
			// case opens a second native handle.
			if (port.m_portName.equals(portName)) { 
				// Does the port settings match?
				if (!port.m_portSettings.equals(portSettings)) {
					// A shared port keeps the settings it was first opened with, so a second
					// caller asking for other settings is refused instead of silently reusing the
					// wrong ones.
					throw new IOPortConnectionException("This port is already opened and is configured with different settings.");
				}
				
				// The count is also changed under the port's own lock in releasePort, so both
				// sides take the same monitor.
				synchronized (port) {
					port.m_usageCount ++;
				}
				
				return port;
			}
		}
		
		// The port has not been opened, so try to open it.
		port = new IOPortConnection(portName, portSettings, ioTimeoutMillis);
		// The port is only registered after the constructor succeeds, so a failed open never
		// leaves an entry with a zero handle in the table.
		s_ports.add(port);
		
		return port;
	}
	
    /**
     * Retires the port, so that it can be relinquished when it is no longer in use by another client.
     * 
     * @param portToRelease            Port to release.
     */
	public synchronized static void releasePort(IOPortConnection portToRelease) {
		IOPortConnection port;

		// Find the port.
		for (int i = 0; i < s_ports.size(); i ++) { 
			port = s_ports.get(i);
			
			// Matching by identity rather than by name means a stale or foreign instance is
			// ignored, and releasing null (as the test does after a failed getPort) simply finds
			// nothing.
			if (port == portToRelease) { 
				// Decrement the usage count and, if the new usage count is zero, close the port.
				synchronized (port) {
					// Each getPort must be balanced by exactly one releasePort; the native handle
					// is closed only when the last user lets go, and the port then leaves the table,
					// so a release after that finds nothing.
					if (-- port.m_usageCount == 0) {
						port.closeNative();
						s_ports.remove(port);
					}
				}

				// Names are unique in the table, so at most one entry can match.
				break;
			}
		}
	}

	
    /**
     * Gets the port name.
     * 
     * @return The port name.
     */
	public synchronized String getPortName() {
		return m_portName;
	}
    
    /**
     * Gets the port settings.
     * 
     * @return The port settings.
     */
	public synchronized String getPortSettings() {
		return m_portSettings;
	}
	    
    /**
     * Writes the contents of an array of bytes to the port.  The current thread waits 
     * for the bytes to be written to the device (or until an error condition is 
     * detected).
     * 
     * @param buffer                   Array of bytes containing the data to write.
     * @param offset                   Position within the array to begin sending data.
     * @param size                     Maximum number of bytes to send.
     * 
     * @return The number of bytes actually sent.
     * 
     * @throws IOPortConnectionException Thrown on failures at the I/O port level.
     */
    public synchronized int writePort(byte[] buffer, int offset, int size) throws IOPortConnectionException {
    	// Every instance method checks for a zeroed handle first, because closeNative may already
    	// have run from the last releasePort, the shutdown hook or finalize.
    	if (m_nativePort == 0) {
    		throw new IOPortConnectionException("This port has been closed.");
    	}

    	// A one-element array lets the native call return a count alongside its success flag; zero
    	// from the call means failure.
    	int[] numberOfBytesWritten = new int[1];

		if (nativeWritePort(m_nativePort, buffer, offset, size, numberOfBytesWritten) == 0) {
			throw new IOPortConnectionException("The native writePort function failed.");
		}
		
		return numberOfBytesWritten[0];
	}	
    
    /**
     * Reads a sequence of bytes from the port and stores them in the buffer array.
     * The current thread waits for the bytes to be read from the device (or until
     * an error condition is detected).
     *
     * @param buffer                   Array of bytes to be filled with data from the port.
     * @param offset                   Position within the array to begin storing data.
     * @param size                     Maximum number of bytes to read.
     * 
     * @return The number of bytes actually read.
     * 
     * @throws IOPortConnectionException Thrown on failures at the I/O port level.
     */
    public synchronized int readPort(byte[] buffer, int offset, int size) throws IOPortConnectionException {
    	if (m_nativePort == 0) {
    		throw new IOPortConnectionException("This port has been closed.");
    	}

    	int[] numberOfBytesRead = new int[1];

		if (nativeReadPort(m_nativePort, buffer, offset, size, numberOfBytesRead) == 0) {
			throw new IOPortConnectionException("The native readPort function failed.");
		}
    	
		return numberOfBytesRead[0];
    }

    /**
     * Gets the status of the device connected to the port.
     * 
     * @return Status of device connected to port.
     * 
     * @throws IOPortConnectionException Thrown on failures at the I/O port level.
     */
    public synchronized StarPrinterStatus retreiveStatus() throws IOPortConnectionException {
		if (m_nativePort == 0) {
			throw new IOPortConnectionException("This port has been closed.");
		}
		
		StarPrinterStatus printerStatus = new StarPrinterStatus();
		
		if (nativeGetParsedStatus(m_nativePort, printerStatus) == 0) {
			throw new IOPortConnectionException("The native retreiveStatus function failed.");
		}
		
		return printerStatus;
	}

    /**
     * Starts a block of print data to be checked for printer errors that occur during printing,
     * such as cover opened, cutter error, too many thermal heads error, not connected, etc.
     * Call endCheckedBlock method at the end of print data.
     * 
     * @return Status of device connected to port.
     * 
     * @throws IOPortConnectionException Thrown on failures at the I/O port level.
     */
    public synchronized StarPrinterStatus beginCheckedBlock() throws IOPortConnectionException {
    	if (m_nativePort == 0) {
    		throw new IOPortConnectionException("This port has been closed.");
    	}
    	
    	StarPrinterStatus printerStatus = new StarPrinterStatus();
    	
    	if (nativeBeginCheckedBlock(m_nativePort, printerStatus) == 0) {
			throw new IOPortConnectionException("The native beginCheckedBlock function failed.");
		}
		
		return printerStatus;
    }
	
    /**
     * Ends a block of print data to be checked for printer errors that occur during printing,
     * such as cover opened, cutter error, too many thermal heads error, not connected, etc.
     * Call beginCheckedBlock method at the beginning of print data.
     * 
     * @return Status of device connected to port.
     * 
     * @throws IOPortConnectionException Thrown on failures at the I/O port level.
     */
    public synchronized StarPrinterStatus endCheckedBlock() throws IOPortConnectionException {
    	if (m_nativePort == 0) {
    		throw new IOPortConnectionException("This port has been closed.");
    	}
    	
    	StarPrinterStatus printerStatus = new StarPrinterStatus();
    	
    	if (nativeEndCheckedBlock(m_nativePort, printerStatus) == 0) {
			throw new IOPortConnectionException("The native endCheckedBlock function failed.");
		}
		
		return printerStatus;
	}
	
    /**
     * Resets the device connected to the port.
     * 
     * @throws IOPortConnectionException Thrown on failures at the I/O port level.
     */
    public synchronized void resetDevice() throws IOPortConnectionException {
		if (m_nativePort == 0) {
    		throw new IOPortConnectionException("This port has been closed.");
    	}
    	
		if (nativeResetDevice(m_nativePort) == 0) {
			throw new IOPortConnectionException("The native resetDevice function failed.");
		}
	}
	
    /**
     * Closes all open ports and cleans up the data associated with them.  Note that each closed port
     * is still an instance of IOPortConnection, but cannot be used for any further write/read operations.
     * This method is called by the shutdown hook registered in the static initializer for this class.
     * This method should not be called by any other code.
     */
	private static synchronized void cleanupAllOpenPorts() {
		// Closes down each port which has been opened.
		IOPortConnection port;
		
		// Ports are closed but left in s_ports, so an instance a client still holds sees a zero
		// handle and throws instead of touching a freed native port.
		for (int i = 0; i < s_ports.size(); i ++) { 
			port = s_ports.get(i);
			
			synchronized (port) {
				port.closeNative();
			}
		}
	}
	
	/**
     * Configures the port with the specified settings.  After successfully opening and configuring the port, the
     * shared use count is initialized to one.
     * 
     * @param portName                 Port name.
     * @param portSettings             Port settings.
     * @param ioTimeoutMillis          I/O timeout in milliseconds.
     * 
     * @throws IOPortConnectionException Thrown if the port could not be opened and/or configured with the 
     *                                   specified port settings.
     */
	private IOPortConnection(String portName, String portSettings, int ioTimeoutMillis) throws IOPortConnectionException {
		m_portName = portName;
		m_portSettings = portSettings;
		
		// A zero handle is the native failure signal; every other method relies on it meaning
		// closed.
		m_nativePort = nativeOpenPort(m_portName, m_portSettings, ioTimeoutMillis);
		
		if (m_nativePort == 0) {
			// Passing false marks this as a plain open failure, not one caused by another
			// application holding the port.
			throw new IOPortConnectionException(false, "The native OpenPort function failed.");
		}
		
		// The creating caller counts as the first user, matching the increment done for later
		// callers in getPort.
		m_usageCount = 1;
	}
	
	/**
	 * The object will be removed from memory.  Close and cleanup the port before such removal.
	 * 
	 */
    @Override
    protected void finalize() throws Throwable {
    	// closeNative is idempotent, so running it here after an explicit release or the shutdown
    	// hook does nothing.
    	closeNative();
        super.finalize();
    }
	
    /**
     * Closes the port.
     * 
     */
    private void closeNative() {
		if (m_nativePort != 0) {
			// Close the port.
			nativeClosePort(m_nativePort);
			// Zeroing the handle makes later closes no-ops and makes the I/O methods throw.
			m_nativePort = 0;
		}
	}
    
    private static final boolean isInstalledLibraryBinarySame(String nativeLibraryFileName) {
    	InputStream inputStreamOfTempLibraryFile = null;
    	InputStream inputStreamOfLibraryInJarFile = null;
    	
    	try {
    		// Compares against a file directly under java.io.tmpdir by bare name, not the per-run
    		// folder that installNativeLibrary writes to.
    		inputStreamOfTempLibraryFile = new FileInputStream(new File(System.getProperty("java.io.tmpdir") + "/" + nativeLibraryFileName));
    		
    		byte[] tempLibraryFileBuffer = new byte[10 * 1024];
    		
    		inputStreamOfLibraryInJarFile = IOPortConnection.class.getClassLoader().getResource("com/starmicronics/ioconnection/natives/" + nativeLibraryFileName).openStream();
 		  
    		byte[] libraryInJarFileBuffer = new byte[10 * 1024];
    		
    		int numberOfTempFileBytesRead;

    		while ((numberOfTempFileBytesRead = inputStreamOfTempLibraryFile.read(tempLibraryFileBuffer)) > 0) {
	    		int offsetIntoTempFileBuffer = 0;
	    		
	    		while (numberOfTempFileBytesRead > 0) {
		    		int numberOfLibraryInJarFileBytesRead;

		    		// The jar stream is read at most as many bytes as remain of the current temp
		    		// chunk, so the two buffers stay aligned; a short read just loops again at the
		    		// new offset.
		    		if ((numberOfLibraryInJarFileBytesRead = inputStreamOfLibraryInJarFile.read(libraryInJarFileBuffer, 0, numberOfTempFileBytesRead)) <= 0) {
		    			// The two streams have different lengths.
		    			 return false;
		    		}
		    			
		    		// Example: 10240 temp bytes followed by jar reads of 4096 and 6144 leave 0 and
		    		// move on to the next temp chunk.
		    		numberOfTempFileBytesRead -= numberOfLibraryInJarFileBytesRead;
		    		
		    		for (int i = 0; i < numberOfLibraryInJarFileBytesRead; i ++) {
		    			if (tempLibraryFileBuffer[offsetIntoTempFileBuffer + i] != libraryInJarFileBuffer[i]) {
			    			// The two streams contain different bytes.
			    			 return false;
			    		}
			    	}
		    		
		    		offsetIntoTempFileBuffer += numberOfLibraryInJarFileBytesRead;
		    	}
		    }
		    
	    	// The two streams are the same, if inputStreamOfLibraryInJarFile has nothing left to read. 
		    return (inputStreamOfLibraryInJarFile.read(libraryInJarFileBuffer) <= 0);
    	} catch (Exception getTempDirPropertyException) {
    		// No temp directory, or the temp library file doesn't exist, etc.  The two streams are different.
    		return false;
    	} finally {
    		try {
	    		if (inputStreamOfTempLibraryFile != null) {
	    			inputStreamOfTempLibraryFile.close();
	    		}
    		} catch (Exception ignore) {
    		}
    		
    		try {
	    		if (inputStreamOfLibraryInJarFile != null) {
	    			inputStreamOfLibraryInJarFile.close();
	    		}
	    	} catch (Exception ignore) {
	    	}
    	}
    }

    private static final String installNativeLibrary(String nativeLibraryFileName) throws Exception /* This will be caught by the caller */ {
    	InputStream inputStreamOfLibraryInJarFile = null;
    	OutputStream outputStreamToTempLibraryFile = null;
    	
    	try {
    		inputStreamOfLibraryInJarFile = IOPortConnection.class.getClassLoader().getResource("com/starmicronics/ioconnection/natives/" + nativeLibraryFileName).openStream();
    		// Each process uses its own fresh temp folder, so concurrent processes never overwrite
    		// a library another one has loaded.
    		File tempLibraryFile = new File(getNativeLibraryFolder(), nativeLibraryFileName);
    		String pathOfTempLibraryFile = tempLibraryFile.getAbsolutePath();
    		// deleteOnExit is registered before the folder's, and such deletions run in reverse
    		// order, so the file goes before its folder.
    		tempLibraryFile.deleteOnExit();
    		outputStreamToTempLibraryFile = new FileOutputStream(tempLibraryFile);
    		
    		byte[] buffer = new byte[10 * 1024];
    		int length;
    		   
    		while ((length = inputStreamOfLibraryInJarFile.read(buffer)) > 0) {
    			outputStreamToTempLibraryFile.write(buffer, 0, length);
    		}

    		return pathOfTempLibraryFile;
    	} finally {
    		if (inputStreamOfLibraryInJarFile != null) {
    			inputStreamOfLibraryInJarFile.close();
    		}
    		
    		if (outputStreamToTempLibraryFile != null) {
    			outputStreamToTempLibraryFile.close();
    		}
    	}
    }

    private static synchronized File getNativeLibraryFolder() throws IOException {
    	// Created lazily once so all libraries extracted in this process share one folder.
    	if (s_nativeLibraryFolder == null) {
    		File folder = Files.createTempDirectory("IOPortConnection").toFile();
    		folder.deleteOnExit();
    		s_nativeLibraryFolder = folder;
    	}
    	return s_nativeLibraryFolder;
    }

	/**
	 * Maps native dll name for operating systems
	 * @param libraryFileName Original dll name
	 * @return The platform-specific library file name.
	 */
	private static final String mapLibraryName(String libraryFileName) {
    	// Forces the .dylib suffix on macOS rather than relying on what System.mapLibraryName
    	// returns for that platform.
    	if (System.getProperty("os.name").equals("Mac OS X")) {
    		return "lib" + libraryFileName + ".dylib";
    	}
    	else {
    		return System.mapLibraryName(libraryFileName);
    	}
	}
    
    private static final native long nativeOpenPort(String portName, String portSettings, int ioTimeoutMillis);
    private static final native int nativeClosePort(long nativePort);
    private static final native int nativeReadPort(long nativePort, byte[] buffer, int offset, int size, int[] numberOfBytesRead);
    private static final native int nativeWritePort(long nativePort, byte[] buffer, int offset, int size, int[] numberOfBytesWritten);
    private static final native int nativeGetParsedStatus(long nativePort, StarPrinterStatus starPrinterStatus);
    private static final native int nativeBeginCheckedBlock(long nativePort, StarPrinterStatus printerStatus);
    private static final native int nativeEndCheckedBlock(long nativePort, StarPrinterStatus printerStatus);
    private static final native int nativeResetDevice(long nativePort);
    
    private final String m_portName;
    private final String m_portSettings;
    
	private long m_nativePort;
	private int m_usageCount;
	
	private static boolean s_classServicesReadied = false;
    private static final Vector<IOPortConnection> s_ports;
    private static File s_nativeLibraryFolder;
 
    static {
    	// Load the native libraries.
		int numberOfSuccessfullyLoadedLibraries = 0;
    	
    	// Libraries load in array order and the loop stops at the first one that fails, so
    	// dependencies must be listed before what needs them.
    	String[] nativeLibraryFileNames = { "IOPortConnection", "IOConnectionJ" };
    	
    	if (System.getProperty("os.name").equals("Linux")
    	|| 	System.getProperty("os.name").equals("Mac OS X"))
    	{
    		// Linux and macOS need an extra native library, so the full-load check below also
    		// expects three.
    		nativeLibraryFileNames = new String[] { "IOPortConnection", "IOConnectionJ", "starusb" };
    	}
    	
		for (int i = 0; i < nativeLibraryFileNames.length; i ++) {
			String libraryFileName = mapLibraryName(nativeLibraryFileNames[i]);
			
			try {
				// Check if the library is in the directory given by the smj.dllpath system property.
    	    	Runtime.getRuntime().load(System.getProperty("smj.dllpath") + "/" + libraryFileName);
				++ numberOfSuccessfullyLoadedLibraries;
    	    } catch (Throwable notInDllPathFolder) {
    	    	try {
					// Check if the library is installed with the jar file.
    	    		File classLocation = null;
    	    		
    	    		String classFileName = IOPortConnection.class.getName().replace('.', '/') + ".class";
					    	    		
    	    		URL classFileURL = IOPortConnection.class.getClassLoader().getResource(classFileName);
    	    		String classFilePath = classFileURL.getFile();
					    	    		
    	    		// Only when running from a jar is the jar's folder searched; otherwise the
    	    		// working directory is tried.
    	    		if (classFileURL.getProtocol().equals("jar")) {
	    	    		// A jar URL has the form jar:file:/dir/x.jar!/entry, so the part before
	    	    		// the last "!" is the jar's own URL.
	    	    		int separatorPosition = classFilePath.lastIndexOf("!");
	
	    	    		if (separatorPosition == -1) {
	    	    			throw new Error("Couldn't get path of jar file");
	    	    		}
	    	    		
	    	    		String jarFilePath = classFilePath.substring(0, separatorPosition);
	    	    		
	    	    		// Convert the path into a File object.
	    	    		URI jarFileURI = new URI(jarFilePath);
	    	    		classLocation = new File(jarFileURI);
    	    		}
    	    		
					File requestedLibraryFolder;

    	    		if (classLocation != null) {
    	    			requestedLibraryFolder = classLocation.getParentFile();
    	    		} else {
    	    			requestedLibraryFolder = new File(".");
    	    		}
    	    		
    	    		String requestedLibraryFilePath = requestedLibraryFolder.getAbsolutePath() + "/" + libraryFileName;
			
	    	    	Runtime.getRuntime().load(requestedLibraryFilePath);
					++ numberOfSuccessfullyLoadedLibraries;
	    	    } catch (Throwable notInSameFolderAsJarFile) {
	    	    	try {
	    	    		// Next the normal java.library.path search, using the unmapped name since
	    	    		// loadLibrary maps it itself.
	    	    		System.loadLibrary(nativeLibraryFileNames[i]);
						++ numberOfSuccessfullyLoadedLibraries;
		    	    } catch (Throwable notInJavaLibraryPath) {
		    	    	try {
							// Install the library in a temp folder from which it will be loaded.
					    	Runtime.getRuntime().load(installNativeLibrary(libraryFileName));
							++ numberOfSuccessfullyLoadedLibraries;
		    	    	} catch (Throwable unableToInstallNativeLibrary) {
							// One missing library leaves the count short, so the class stays
							// unusable and later libraries are not attempted.
							break;
		    	    	}
		    	    }
	    	    }
    	    }
		}
		
		// If all of the libraries have been successfully loaded, initialize other class variables.
		if (numberOfSuccessfullyLoadedLibraries == nativeLibraryFileNames.length) {
		    // Mark the class services as being ready for use.
		    try {
		    	// The hook closes native handles on JVM exit even for ports callers never
		    	// released.
		    	Runtime.getRuntime().addShutdownHook(new Thread() {
	    			public void run() { IOPortConnection.cleanupAllOpenPorts(); }
	    	    });
		    	
		    	s_classServicesReadied = true;
		    } catch (Throwable addShutdownHookException) {
		    }
		}
		
		// Initialize the shared table of open ports.
		s_ports = new Vector<IOPortConnection>();
    }

}
