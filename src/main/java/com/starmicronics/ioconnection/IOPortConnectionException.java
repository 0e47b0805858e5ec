package com.starmicronics.ioconnection;

/**
 * An IO exception that has been thrown for an IO port connection.
 * 
 */
public class IOPortConnectionException extends Exception
{
    /**
     * An exception has occurred while doing IO operations for the port.
     * 
     */	
	public IOPortConnectionException(String message)
    {
    	super(message);
		// The single-argument form is used for every failure except opening, and never flags the
		// port as in use.
		m_isPortInUseFailure = false;
    }

    /**
     * An exception has occurred while doing port operations as indicated by the given parameters.
     * 
     */	
	public IOPortConnectionException(boolean isPortInUseFailure, String message)
    {
    	super(message);
		m_isPortInUseFailure = isPortInUseFailure;
    }

    /**
     * Determines if an exceptions is due to a port open failure because the port is in use by another application.
     * 
     * @return True - port is in use by another application, and it cannot be opened; false - the port could be in a different error state, though it may be in use.
     */
	public boolean getIsPortInUseFailure() {
		// Fixed at construction; the library itself raises this only from a failed open, and there
		// it is false.
		return m_isPortInUseFailure;
	}
	
	private boolean m_isPortInUseFailure;
}
