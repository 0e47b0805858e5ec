package com.starmicronics.ioconnection;

/**
 * The status of a printer or other device, as parsed by the native library.
 * 
 */
public class StarPrinterStatus
{
	/**
	 * True when the device is offline; set by the native library.
	 */
	public boolean offline;

	/**
	 * Describes the status in words.
	 * 
	 * @return The status text.
	 */
	@Override
	public String toString() {
		// The text reports only the offline flag; any other state reads as online.
		return "Printer status: " + (offline ? "offline" : "online");
	}
}
