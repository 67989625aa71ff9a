package com.mitatro.rs232;

import com.mitatro.jmodbus.ModbusException;
import com.mitatro.jmodbus.ModbusUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a com connection for a real com port using jssc.
 * 
 */
public class SerialPortJssc implements ISerialPort {

	public static enum ProtocolType {
		Spi, Modbus
	}

	private final static int DEFAULT_ADDITIONAL_WAITING_TIME = 500;
	private final static int MAXIMUM_RETRIES = 5;
	private final static int BAUDRATE_56000 = 56000;
	private final static int BAUDRATE_7200 = 7200;
	/**
	 * 'T' and 'N' make up the two-byte header around frames sent to USB devices.
	 */
	private final static int ASCII_CHAR_T = 84;
	private final static int ASCII_CHAR_N = 78;
	private boolean isUsbDevice = false;
	private String portName;
	private int baudrate;
	private int databits;
	private int stopbits;
	private int parity;
	private int rxTimeoutMs;
	/**
	 * Shared between the reading loop and clearCollectedData; touch it only while holding lock.
	 */
	private List<Byte> collectedData = new ArrayList<Byte>();
	private Object lock = new Object();
	private ProtocolType protocolType;
	private final Log log = LogFactory.getLog(getClass());
    SerialPort serialPort;

	/**
	 * Constructs a serial port, ready to configure to a real port.
	 * 
	 * @param port
	 *            the port name
	 * @param isUsbDevice
	 *            true for usb devices
	 */
	public SerialPortJssc(String port, boolean isUsbDevice, ProtocolType type) {
		this.portName = port;
		this.isUsbDevice = isUsbDevice;
		this.protocolType = type;
	}

	/**
	 * Closes the port if it is open.
	 * 
	 * @throws com.mitatro.jmodbus.ModbusException
	 *             on errors closing the port
	 */
	@Override
	public void close() throws ModbusException {
		if ((serialPort != null) && serialPort.isOpened()) {
			try {
				serialPort.closePort();
			} catch (SerialPortException e) {
				throw new ModbusException("Failed to close port.", e);
			}
		}
	}

	/**
	 * Sends data through the com port. For usb devices a header is prepended
	 * before sending.
	 * 
	 * @param dataToSend
	 *            The data send.
	 * @throws com.mitatro.jmodbus.ModbusException
	 *             on errors when writing bytes
	 */
	@Override
	public void send(byte[] dataToSend) throws ModbusException {

		if ((serialPort != null) && serialPort.isOpened()) {
			if (isUsbDevice) {
				// USB frames carry a four-byte prefix: 'N', 'T', then the payload length high byte
				// first. For example, an 8-byte frame goes out as N T 0x00 0x08 followed by 8
				// bytes, 12 in all.
				byte[] message = new byte[dataToSend.length + 4];

				// Copy data
				System.arraycopy(dataToSend, 0, message, 4, dataToSend.length);

				// Set info characters
				message[0] = ASCII_CHAR_N;
				message[1] = ASCII_CHAR_T;
				message[2] = ModbusUtil.getHighByte(dataToSend.length);
				message[3] = ModbusUtil.getLowByte(dataToSend.length);
				dataToSend = message;
			}
			try {
				serialPort.writeBytes(dataToSend);
			} catch (SerialPortException e) {
				throw new ModbusException("Failed to write bytes.", e);
			}
		} else {
			// Unchecked, so callers that catch only ModbusException do not see this case.
			throw new RuntimeException("Port is not open.");
		}
	}

	/**
	 * Receives a modbus data package with already calculated length. Modbus
	 * datas will be extracted from the buffer here.
	 * 
	 * @return the Data package message
	 * @throws com.mitatro.jmodbus.ModbusException
	 *             on errors
	 * @throws java.util.concurrent.TimeoutException
	 *             on timeouts
	 */
	@Override
	public byte[] receive() throws TimeoutException, ModbusException {
		List<Byte> data = readNextMessage(rxTimeoutMs, isUsbDevice);

		// An empty list covers a timeout, a closed port and an interrupt alike; all are reported
		// as TimeoutException after stale bytes are dropped.
		if (data.isEmpty()) {
			log.info("No data received -> Timeout");
			clearCollectedData();
			throw new TimeoutException("Timeout");
		}
		byte[] frame = ModbusUtil.toPrimitiveByteArray(data);
		// The header is checked by content, not by isUsbDevice, so any reply that starts with
		// 'N','T' loses four bytes.
		if ((frame[0] == ASCII_CHAR_N) && (frame[1] == ASCII_CHAR_T)) {
			// Trim usb header
			frame = Arrays.copyOfRange(frame, 4, frame.length);
		}

		return frame;
	}

	/**
	 * Opens a port of a real device
	 * 
	 * @param rate
	 *            the baudrate in numeric value
	 * @param dataBits
	 *            data bits in symbolic name construction
	 * @param stopBits
	 *            stopbit in symbolic name construction
	 * @param parity
	 *            parity bits in symbolic name construction
	 * @param timeout
	 *            maximum allowed timeout
	 * @throws com.mitatro.jmodbus.ModbusException
	 *             on errors opening the port
	 */
	@Override
	public void open(int rate, DataBits dataBits, StopBits stopBits, ParityBit parity, int timeout)
			throws ModbusException {
		// Stored in fields first because openHardware reads them, and closeAndReopen reuses them
		// later.
		baudrate = rate;
		setDataBits(dataBits);
		setStopBits(stopBits);
		setParityBit(parity);
		rxTimeoutMs = timeout;

		openHardware();
	}

	/**
	 * Opens a port of a real device
	 * 
	 * @param rate
	 *            baudrate in symbolic name construction
	 * @param dataBits
	 *            databits in symbolic name construction
	 * @param stopBits
	 *            stopbit in symbolic name construction
	 * @param parity
	 *            parity bits in symbolic name construction
	 * @param timeOut
	 *            maximum allowed timeout
	 * @throws com.mitatro.jmodbus.ModbusException
	 *             on errors opening the port
	 */
	@Override
	public void open(Baudrate rate, DataBits dataBits, StopBits stopBits, ParityBit parity,
			int timeOut) throws ModbusException {
		open(getBaudrateNumber(rate), dataBits, stopBits, parity, timeOut);
	}

	/**
	 * Closes the old port for the amount of time specified and tries to reopen.
	 * 
	 * @param time
	 *            the time in milliseconds the port is closed
	 * @throws com.mitatro.jmodbus.ModbusException
	 *             thrown when waiting gets interrupted or the port does not
	 *             come back
	 */
	@Override
	public void closeAndReopen(int time) throws ModbusException {
		close();

		waitTime(time);

		// At most MAXIMUM_RETRIES polls 500 ms apart, about 2.5 s after the first wait; the name
		// must match exactly.
		int counter = 0;
		while (counter < MAXIMUM_RETRIES) {
			String[] ports = SerialPortListWrapper.getComPortNames();
			for (int i = 0; i < ports.length; i++) {
				if (ports[i].equals(portName)) {
					openHardware();
					return;
				}
			}
			++counter;
			waitTime(DEFAULT_ADDITIONAL_WAITING_TIME);
		}
		throw new ModbusException("Timeout was not long enough for the port to come back on.");
	}

	private void waitTime(int time) throws ModbusException {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			throw new ModbusException("Waiting was interrupted", e);
		}
	}

	/**
	 * True is port is open.
	 * 
	 * @return true if the port is open.
	 */
	@Override
	public boolean isOpen() {
		return (serialPort != null) && serialPort.isOpened();
	}

	@Override
	public void clearCollectedData() {
		synchronized (lock) {
			collectedData.clear();
		}
	}

	private void setParityBit(ParityBit parityBit) {
		// A null argument throws NullPointerException before any case. The default only covers
		// constants added to the enum later.
		switch (parityBit) {
		case PARITY_NONE:
			parity = SerialPort.PARITY_NONE;
			break;
		case PARITY_EVEN:
			parity = SerialPort.PARITY_EVEN;
			break;
		case PARITY_ODD:
			parity = SerialPort.PARITY_ODD;
			break;
		default:
			parity = SerialPort.PARITY_NONE;
			break;
		}
	}

	private void setStopBits(StopBits stopBits) {
		switch (stopBits) {
		case STOP_1:
			stopbits = SerialPort.STOPBITS_1;
			break;
		case STOP_2:
			stopbits = SerialPort.STOPBITS_2;
			break;
		default:
			stopbits = SerialPort.STOPBITS_2;
			break;
		}
	}

	private void setDataBits(DataBits dataBits) {
		switch (dataBits) {
		case BITS_5:
			databits = SerialPort.DATABITS_5;
			break;
		case BITS_6:
			databits = SerialPort.DATABITS_6;
			break;
		case BITS_7:
			databits = SerialPort.DATABITS_7;
			break;
		case BITS_8:
			databits = SerialPort.DATABITS_8;
			break;
		default:
			databits = SerialPort.DATABITS_8;
			break;
		}
	}

	private static int getBaudrateNumber(Baudrate baudrate) {
		switch (baudrate) {
		case BAUD_110:
			return SerialPort.BAUDRATE_110;
		case BAUD_300:
			return SerialPort.BAUDRATE_300;
		case BAUD_600:
			return SerialPort.BAUDRATE_600;
		case BAUD_1200:
			return SerialPort.BAUDRATE_1200;
		case BAUD_4800:
			return SerialPort.BAUDRATE_4800;
		case BAUD_7200:
			// 7200 and 56000 are passed as plain numbers through local constants.
			return BAUDRATE_7200;
		case BAUD_9600:
			return SerialPort.BAUDRATE_9600;
		case BAUD_14400:
			return SerialPort.BAUDRATE_14400;
		case BAUD_19200:
			return SerialPort.BAUDRATE_19200;
		case BAUD_38400:
			return SerialPort.BAUDRATE_38400;
		case BAUD_56000:
			return BAUDRATE_56000;
		case BAUD_57600:
			return SerialPort.BAUDRATE_57600;
		case BAUD_115200:
			return SerialPort.BAUDRATE_115200;
		case BAUD_128000:
			return SerialPort.BAUDRATE_128000;
		case BAUD_256000:
			return SerialPort.BAUDRATE_256000;
		default:
			return SerialPort.BAUDRATE_38400;
		}
	}

	private void openHardware() throws ModbusException {
		// A new SerialPort object is made on every open, so a reopen never reuses the closed
		// handle.
		serialPort = new SerialPort(portName);
		try {
			serialPort.openPort();
			serialPort.setParams(baudrate, databits, stopbits, parity);
			// Bytes already waiting in the driver and anything collected earlier are thrown away,
			// so they are not parsed as the first reply.
			if (serialPort.getInputBufferBytesCount() > 0) {
				serialPort.readBytes();
			}
			clearCollectedData();
		} catch (SerialPortException e) {
			throw new ModbusException("Failed to open port.", e);
		}

	}

	/**
	 * Reads in 1 ms steps until a whole message can be cut off. After the first expiry of timeOut,
	 * one more read-and-parse pass runs before an empty list is returned.
	 */
	private List<Byte> readNextMessage(int timeOut, boolean isUsbDevice) throws ModbusException {
		int dataLength = 0;
		boolean onceAgain = true;
		boolean dataArrived = false;
		long startTime = System.currentTimeMillis();
		while (serialPort.isOpened()) {
			try {
				// Anzahl Daten noch im Puffer ermitteln
				dataLength = serialPort.getInputBufferBytesCount();
				if (dataLength > 0) {
					// Buffer auslesen und einsammeln
					byte[] tmpData = serialPort.readBytes();
					synchronized (lock) {
						// Appended under lock, so a clearCollectedData from another thread cannot
						// land partway through.
						collectedData.addAll(Arrays.asList(ModbusUtil.toObjectByteArray(tmpData)));
						dataArrived = true;
					}
				}
				// Check for full message
				if (dataArrived) {
					dataArrived = false;
					List<Byte> retVal = parseAndRemoveMessage(isUsbDevice);
					if (!retVal.isEmpty()) {
						return retVal;
					}
				}

				Thread.sleep(1);
				long now = System.currentTimeMillis();
				if (now - startTime > timeOut) {
					if (onceAgain) {
						log.debug(String
								.format("Timout occurred, retry. Timeout level is at: %d, taken time was: %d",
										timeOut, now - startTime));
						onceAgain = false;
					} else {
						log.debug("Timout occurred.");
						return Collections.emptyList();
					}
				}
			} catch (InterruptedException e) {
				// stop reading when interrupted, keeping the interrupt for the caller
				Thread.currentThread().interrupt();
				break;
			} catch (SerialPortException e) {
				StringBuilder sb = new StringBuilder(
						"Exception during read occured, message was: ");
				sb.append(e.getMessage());
				sb.append(". The data received so far are:");
				synchronized (lock) {
					for (Byte byte1 : collectedData) {
						sb.append(String.format(" %02X", byte1));
					}
				}
				// Partial data is logged, then dropped, so the next receive starts clean.
				clearCollectedData();
				throw new ModbusException(sb.toString(), e);
			}
		}
		return Collections.emptyList();
	}

	private List<Byte> parseAndRemoveMessage(boolean isUsbDevice) {
		List<Byte> retList = new ArrayList<Byte>();
		synchronized (lock) {
			Optional<Integer> length;
			if (protocolType == ProtocolType.Modbus) {
				length = ModbusUtil.calculateMessageLength(collectedData, isUsbDevice);
			} else {
				length = calculateSpiMessageLength(collectedData);
			}
			// A message is taken only when the computed length equals everything collected.
			// Shorter data waits for more, and surplus bytes never match.
			if (length.isPresent() && (length.get() == collectedData.size())) {
				retList = new ArrayList<Byte>(collectedData.subList(0, length.get()));
				// Because retList equals the whole buffer here, removeAll empties it.
				collectedData.removeAll(retList);
				return retList;
			}
		}
		return Collections.emptyList();
	}

	private Optional<Integer> calculateSpiMessageLength(List<Byte> array) {
		// Needs more than the four header bytes. Bytes 2 and 3 give the payload length, high byte
		// first. For example, 0x00 0x0A means 14 bytes in all.
		if (array.size() <= 4) {
			return Optional.empty();
		}
		int dataLength = ((array.get(2).byteValue() & 0xFF) << 8) | (array.get(3).byteValue() & 0xFF);
		return Optional.of(dataLength + 4);

	}

}
