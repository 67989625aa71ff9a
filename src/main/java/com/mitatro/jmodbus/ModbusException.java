/*
 * Checked exception for failed Modbus exchanges that can carry the device's error reply, exposed
 * through getModbusMessage as an Optional.
 */
package com.mitatro.jmodbus;

import java.util.Optional;

public class ModbusException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays empty unless the constructor taking a ModbusMessage was used.
	 */
	private Optional<ModbusMessage> message = Optional.empty();

	public ModbusException(String description) {
		super(description);
	}

	public ModbusException(String description, Throwable cause) {
		super(description, cause);
	}

	public ModbusException(String description, ModbusMessage message) {
		super(description);
		// Optional.of throws NullPointerException if message is null.
		this.message = Optional.of(message);
	}

	public Optional<ModbusMessage> getModbusMessage() {
		return this.message;
	}
}
