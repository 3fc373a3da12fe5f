/*
 * Callback through which Comms returns a framed reply and its header byte.
 */
package com.dorleto.cabmaster.comms;

public interface ReceivedDataListener {
	public void returnData(byte[] data, byte identifier);
}
