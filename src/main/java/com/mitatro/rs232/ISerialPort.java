package com.mitatro.rs232;

import com.mitatro.jmodbus.ModbusException;

import java.util.concurrent.TimeoutException;

/**
 * Transport for Modbus frames over a serial line; receive hands back one frame per call.
 */
public interface ISerialPort {

	/**
	 * Symbolic baud rates; implementations map each one to a numeric rate.
	 */
	enum Baudrate {
		BAUD_110, BAUD_300, BAUD_600, BAUD_1200, BAUD_4800, BAUD_7200, BAUD_9600, BAUD_14400, BAUD_19200, BAUD_38400, BAUD_56000, BAUD_57600, BAUD_115200, BAUD_128000, BAUD_256000
	}

	enum DataBits {
		BITS_5, BITS_6, BITS_7, BITS_8
	}

	enum StopBits {
		STOP_1, STOP_2
	}

	enum ParityBit {
		PARITY_NONE, PARITY_EVEN, PARITY_ODD
	}

	/**
	 * Opens a port of a real device
	 * 
	 * @param baudrate
	 *            baudrate in symbolic name construction
	 * @param dataBits
	 *            databits in symbolic name construction
	 * @param stopBits
	 *            stopbit in symbolic name construction
	 * @param parity
	 *            parity bits in symbolic name construction
	 * @param rxTimeout
	 *            maximum allowed timeout
	 * @throws ModbusException
	 *             on errors opening the port
	 */
	public void open(Baudrate baudrate, DataBits dataBits, StopBits stopBits, ParityBit parity,
			int rxTimeout) throws ModbusException;

	/**
	 * Opens a port of a real device
	 * 
	 * @param baudrate
	 *            the baudrate in numeric value
	 * @param dataBits
	 *            data bits in symbolic name construction
	 * @param stopBits
	 *            stopbit in symbolic name construction
	 * @param parity
	 *            parity bits in symbolic name construction
	 * @param timeout
	 *            maximum allowed timeout
	 * @throws ModbusException
	 *             on errors opening the port
	 */
	public void open(int baudrate, DataBits dataBits, StopBits stopBits, ParityBit parity,
			int timeout) throws ModbusException;

	/**
	 * Closes the port.
	 * 
	 * @throws ModbusException
	 *             on errors closing the port
	 */
	public void close() throws ModbusException;

	/**
	 * Sends data through the com port.
	 * 
	 * @param dataToSend
	 *            The data send.
	 * @throws ModbusException
	 *             on errors when writing bytes
	 */
	public void send(byte[] dataToSend) throws ModbusException;

	/**
	 * Receives a modbus data package with already calculated length.
	 * 
	 * @return the Data package message
	 * @throws ModbusException
	 *             on errors
	 * @throws TimeoutException
	 *             on timeouts
	 */
	public byte[] receive() throws ModbusException, TimeoutException;

	/**
	 * Closes the old port for the amount of time specified and tries to reopen.
	 * 
	 */
	public void closeAndReopen(int time) throws ModbusException;

	/**
	 * True is port is open.
	 * 
	 * @return true if the port is open.
	 */
	public boolean isOpen();

	/**
	 * Drops received bytes not yet returned as a message, so stale bytes cannot prefix the next
	 * reply.
	 */
	public void clearCollectedData();
}
