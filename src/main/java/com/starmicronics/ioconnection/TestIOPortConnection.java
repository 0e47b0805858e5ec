/*
 * Command-line check that opens one port from the given name, settings and timeout, wraps its
 * output in a checked block, and writes a fixed text line the requested number of times followed
 * by an escape sequence. It reports whether the printer was offline at the start or end of the
 * block. The finally block releases the port, balancing getPort even on early returns.
 */
package com.starmicronics.ioconnection;

public class TestIOPortConnection
{
    /**
     * Main thread.
     */
    public static void main(String[] args)
    {
    	System.out.println("com.starmicronics.ioconnection.TestIOPortConnection");
    	
    	if (args.length != 4) {
    		System.out.println("usage: java -cp IOConnection.jar com.starmicronics.ioconnection.TestIOPortConnection portName portSettings ioTimeoutMillis outputLineCount");
    		return;
    	}
        
        IOPortConnection port = null;
        
        try {
        	byte[] dataToOutput = { 0x53, 0x74, 0x61, 0x72, 0x49, 0x4F, 0x50, 0x6F, 0x72, 0x74, 0x0A }; // "StarIOPort<LF>"

			// A non-numeric timeout or line count throws NumberFormatException, which the catch
			// below prints.
			port = IOPortConnection.getPort(args[0], args[1], Integer.parseInt(args[2]));
        	
  			StarPrinterStatus printerStatus = port.beginCheckedBlock();
  			
			if (printerStatus.offline) {
				System.out.println("Printer offline, output aborted.");
				System.out.println(printerStatus);
				return;
			}
  			
			int dataOutputCount = Integer.parseInt(args[3]);

			// A count of zero or less sends no lines but still sends the escape sequence.
			for (int i = 0; i < dataOutputCount; i ++) {
				// A short write aborts instead of retrying the remaining bytes.
				if (port.writePort(dataToOutput, 0, dataToOutput.length) != dataToOutput.length) {
					System.out.println("Could not send all data, output aborted.");
					return;
				}
			}
			
			// Write ESC sequence to send two linefeeds (one is already output above).
			byte[] escapeSequence = { 0x1B, 0x64, 0x32 }; // "<ESC>d2"
			
			if (port.writePort(escapeSequence, 0, escapeSequence.length) != escapeSequence.length) {
				System.out.println("Could not send all data, output aborted.");
				return;
			}

  			printerStatus = port.endCheckedBlock();
  			if (printerStatus.offline) {
				System.out.println("Printer offline, output failed.");
				System.out.println(printerStatus);
                return;
            }
  			
			System.out.print("Output succeeded.");
        } catch (Exception exception) {
        	exception.printStackTrace();
        } finally {
        	// If getPort threw, port is still null, so releasePort finds no match and does
        	// nothing.
        	IOPortConnection.releasePort(port);
        }
    }
}
