/*
 * Checked exception holding only a description; Device raises it when the first NanoJ upload
 * message is rejected.
 */
package com.mitatro.jmodbus;

public class FirmwareNotSupportedException extends Exception{

	private static final long serialVersionUID = 1L;

	public FirmwareNotSupportedException(String description){
		super(description);
	}
}
