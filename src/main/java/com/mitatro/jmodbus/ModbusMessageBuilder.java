/*
 * Creates a builder around a new, empty ModbusMessage; the inherited setters fill that instance,
 * and build returns it.
 */
package com.mitatro.jmodbus;

/**
 * This class provides the possibility to create a {@code ModbusMessage} object
 * with the builder pattern.
 */
public class ModbusMessageBuilder extends ModbusMessageBuilderBase<ModbusMessageBuilder> {

	/**
	 * Static entry point for fluent chaining.
	 */
	public static ModbusMessageBuilder modbusMessage() {

		return new ModbusMessageBuilder();
	}


	/**
	 * Creates a builder for a new message.
	 */
	public ModbusMessageBuilder() {

		super(new ModbusMessage());
	}


	/**
	 * Builds the message.
	 *
	 * @return the Modbus message
	 */
	public ModbusMessage build() {

		return this.getInstance();
	}
}
