package com.prisavik.portablesoftphonepackage.util;

/**
 * Receives trace output as raw byte arrays. Implementations decide where the level, object id and
 * message are written.
 */
public interface ITraceOutputHandler {

    /**************************************************************************
     * Log the given objectType and message.
     *
     * @param aLevel
     *            the trace level which indicates the level the trace follows
     * @param aObjectID
     *            the object type from which the message come
     * @param aMessage
     *            the message itself
     *************************************************************************/
	public void log(int aLevel, byte[] aObjectID, final byte[] aMessage);
}
