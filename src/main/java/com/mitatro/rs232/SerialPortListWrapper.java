package com.mitatro.rs232;

import jssc.SerialPortList;

/**
 * Static access to the jssc port list, used by closeAndReopen to find the port again.
 */
public class SerialPortListWrapper {
	
	/**
	 * Get a list of available com ports.
	 * <p>
	 * 
	 * @return the list of all available com ports.
	 */
	public static String[] getComPortNames() {
		return SerialPortList.getPortNames();
	}
}
