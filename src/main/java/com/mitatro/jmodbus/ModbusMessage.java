/*
 * Models one Modbus frame for both RTU and TCP/IP transport and converts between the raw frame
 * bytes and typed fields. The decoding constructor picks a path by transport type. TCP frames have
 * their MBAP header checked first. RTU frames may first lose a four-byte USB header and then have
 * their CRC checked. Both paths then read the function code, MEI type and optional protocol bytes,
 * and finally the payload fields, whose positions shift by the number of optional bytes found.
 * Encoding runs the other way in toByteArray, using the fields filled by the setters. The Optional
 * counter, network id and encoded-data fields are shared state: decoding fills them,
 * getLengthOfOptionalBytes counts them, and encoding writes each present one.
 */
package com.mitatro.jmodbus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

/**
 * This class represents a Modbus message.
 * To work with the messages, it has setter and getter methods to assemble and dissect the message.
 */
public class ModbusMessage {

	private static final int UNIT_IDENTIFIER_SIZE		= 1;

	/**
	 * Size of the MBAP header on TCP, as read by readMbapHeader: two bytes transaction identifier,
	 * two bytes protocol identifier, two bytes length and one byte unit identifier.
	 */
	private static final int MBAP_LENGTH				= 7;
	/**
	 * Bit masks tested in protocolOptions. Each set bit announces one extra byte, read in the
	 * order counter, network id, encoded data, right after the zero byte that follows the protocol
	 * options.
	 */
	private static final int MESSAGE_HAS_COUNTER_BYTE	= 0x80;
	private static final int MESSAGE_HAS_NETWORK_ID		= 0x04;
	private static final int MESSAGE_HAS_ENCODED_DATA	= 0x02;

	/**
	 * Byte positions in an RTU EIT frame without optional bytes: address 0, function code 1, MEI
	 * type 2, protocol options 3, a zero byte 4, node id 5, index 6..7, subindex 8, starting
	 * address 9..10, count 11..12, data from 13. Every field from the node id on moves right by
	 * one per optional byte, and TCP frames shift everything by 6 more.
	 */
	private static final int DATA_DATA_POSITION_START			= 13;
	private static final int DATA_NUMBER_POSITION_START			= 11;
	private static final int DATA_STARTADDRESS_POSITION_START	= 9;
	private static final int DATA_SUBINDEX_POSITION				= 8;
	private static final int DATA_INDEX_POSITION_START			= 6;
	private static final int DATA_NODEID_POSITION				= 5;
	private static final int DATA_PROTOCOLOPTIONS_POSITION		= 3;
	private static final int DATA_MEITYPE_POSITION				= 2;
	private static final int DATA_FUNCTIONCODE_POSITION			= 1;
	private static final int DATA_ADDRESS_POSITION				= 0;

	private static final int ASCII_CHAR_T = 84;
	private static final int ASCII_CHAR_N = 78;

	/**
	 * Used by toString only when neither a transport type nor an address is set.
	 */
	private static final int DEFAULT_MODBUS_ADDRESS = 5;

	public enum TransportType {

		Rtu,
		TcpIp
	}


	/**
	 * Empty until a frame is decoded or setFunctionCode is called; toByteArray and toString then
	 * fall back to FUNCTION_CODE_EIT.
	 */
	private Optional<Byte> functionCode = Optional.empty();
	private Optional<Byte> meiType = Optional.empty();
	/**
	 * Decoding reads the flag bits of this byte to find the optional bytes. Encoding instead emits
	 * the optional bytes from the Optional fields, so a caller has to keep this byte and those
	 * fields consistent.
	 */
	private Byte protocolOptions;
	private Optional<Byte> nodeId = Optional.empty();
	/**
	 * 16-bit object dictionary index, 0..0xFFFF, always written high byte first.
	 */
	private int index;
	private Byte subIndex;
	private Optional<Integer> startingAddress = Optional.empty();
	/**
	 * Count carried in the frame. When decoding, calculateNumberOfDataBytes reads it from the
	 * frame, and only the RTU path calls that method.
	 */
	private int numberOfDataAvailable;
	/**
	 * Number of entries of data in use. toByteArray and toString read data up to this count, so it
	 * must not exceed data.length.
	 */
	private int dataLength;
	private Byte[] data;
	/**
	 * Taken from the high bit of the received function code; on encoding, this flag sets that bit
	 * again.
	 */
	private boolean isErrorMessage;
	private Optional<Byte> exceptionCode = Optional.empty();
	private ModbusUtil.Direction direction;
	private Optional<Byte> counterByte = Optional.empty();
	private Optional<Byte> networkId = Optional.empty();
	private Optional<Byte> encodedData = Optional.empty();
	private TransportType transportType;
	/**
	 * Only RTU frames carry an address. An unset address stays null, and for EIT frames the null
	 * check in toByteArray then throws ModbusException.
	 */
	private Byte address;
	private int transactionIdentifier;
	private int protocolIdentifier;
	private int tcpIpLength;
	/**
	 * TCP only; decoding rejects any value other than 0.
	 */
	private byte unitIdentifier;


	/**
	 * Constructor used for deserialization (decoding), accepting a Modbus message as byte array.
	 *
	 * @param message The received message
	 * @param direction The direction of the message
	 * @param transportType RTU or TCP/IP
	 *
	 * @throws ModbusException for example if the protocol identifier is not 0 or field length is incorrect.
	 */
	public ModbusMessage(Byte[] message, ModbusUtil.Direction direction, TransportType transportType) throws ModbusException {

		// Unboxes the bytes and delegates to the primitive constructor.
		this(ModbusUtil.toPrimitiveByteArray(message), direction, transportType);
	}


	/**
	 * Constructor used for deserialization (decoding), accepting a Modbus message as byte array.
	 *
	 * @param message The received message
	 * @param direction The direction of the message
	 * @param transportType RTU or TCP/IP
	 *
	 * @throws ModbusException for example if the protocol identifier is not 0 or field length is incorrect.
	 */
	public ModbusMessage(byte[] message, ModbusUtil.Direction direction, TransportType transportType) throws ModbusException {

		this();
		this.direction = direction;
		this.transportType = transportType;
		exceptionCode = Optional.empty();

		// Only TcpIp selects MBAP decoding; any other value, including null, takes the RTU path.
		if (transportType == TransportType.TcpIp) {

			decodeTcpMessage(message);

		} else {

			decodeRtuMessage(message);
		}
	}


	public ModbusMessage() {
	}


	/**
	 * The header has to be checked first because every later PDU position assumes the 7 MBAP bytes
	 * are present.
	 */
	private void decodeTcpMessage(byte[] message) throws ModbusException {

		readMbapHeader(message);
		readModbusHeaderData(message);
		decodeRestOfMessage(message);
	}


	/**
	 * Throws ModbusException when the frame is shorter than the header, the protocol identifier is
	 * not 0, the length field does not match the byte count, or the unit identifier is not 0.
	 */
	private void readMbapHeader(byte[] message) throws ModbusException {

		if (message.length < MBAP_LENGTH) {

			throw new ModbusException(String.format("The message is too short for the MBAP header, %d bytes arrived.",
					message.length));
		}

		transactionIdentifier = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
				Arrays.copyOfRange(message, 0, 2));
		protocolIdentifier = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
				Arrays.copyOfRange(message, 2, 4));

		if (protocolIdentifier != 0) {

			throw new ModbusException(String.format("The field \"protocol identifier\" has to be 0, but was %d.", protocolIdentifier));
		}

		tcpIpLength = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
				Arrays.copyOfRange(message, 4, 6));

		// The length field counts the unit identifier plus the PDU, i.e. every byte after position
		// 5; a 23-byte frame must therefore declare 23 - 7 + 1 = 17.
		if (tcpIpLength != (message.length - MBAP_LENGTH + UNIT_IDENTIFIER_SIZE)) {

			throw new ModbusException(String.format("Length mismatch, the \"length\" field has the value %d, but the length is actually %d.",
					tcpIpLength, message.length - MBAP_LENGTH + UNIT_IDENTIFIER_SIZE));
		}

		unitIdentifier = message[MBAP_LENGTH - 1];

		if (unitIdentifier != 0) {

			throw new ModbusException(String.format("The field \"unit indentifier\" has to be 0, but was %d.",
					unitIdentifier));
		}
	}


	/**
	 * Order matters. The USB header must go before the CRC is computed over the remaining bytes,
	 * and the header fields must be read before calculateNumberOfDataBytes, which depends on
	 * functionCode, isErrorMessage and the optional bytes. Failures here surface as
	 * IllegalArgumentException, not ModbusException.
	 */
	private void decodeRtuMessage(byte[] message) {

		message = checkForModbusOverVcpMessage(message);
		checkCrc(message);
		readModbusHeaderData(message);
		calculateNumberOfDataBytes(message);
		decodeRestOfMessage(message);
	}


	/**
	 * Fills the payload fields. It relies on readModbusHeaderData having set functionCode,
	 * isErrorMessage and the optional bytes. For extended errors it also relies on dataLength, set
	 * by calculateNumberOfDataBytes.
	 */
	private void decodeRestOfMessage(byte[] message) {

		// On a TCP/IP connection the MBAP header precedes the PDU; its unit identifier takes
		// the place of the RTU address, so all positions are shifted by 6
		int tcpOffset = (transportType == TransportType.TcpIp) ? (MBAP_LENGTH - UNIT_IDENTIFIER_SIZE) : 0;

		// The optional bytes announced in the protocol options shift the following fields
		int fullOffset = getLengthOfOptionalBytes() + tcpOffset;

		// Error frame layout after the function code: exception code, two-byte length,
		// sub-exception code, then data. For RTU without optional bytes these sit at positions 2,
		// 3..4, 5 and from 6 on.
		if (isErrorMessage) {

			// The value is an unsigned byte, but stored as a signed byte here.
			exceptionCode = Optional.of((byte) (message[DATA_FUNCTIONCODE_POSITION + 1 + fullOffset] & 0xff));

			// Only extended exceptions carry a sub-exception code and data. Other error frames
			// keep data unset and meiType as read from the header, which is the exception code
			// byte.
			if (message[DATA_FUNCTIONCODE_POSITION + 1 + fullOffset] == ModbusUtil.EXTENDED_EXCEPTION) {

				data = copyMessageRange(
						message,
						DATA_FUNCTIONCODE_POSITION + 5 + fullOffset,
						DATA_FUNCTIONCODE_POSITION + 5 + dataLength + fullOffset);

				// The meiType is the sub-exception code
				meiType = Optional.of((byte) (message[DATA_MEITYPE_POSITION + fullOffset + 3] & 0xff));
			}

		} else {

			// The mask 0x7f removes the error bit before the function code is compared.
			if ((functionCode.get() & 0x7f) == ModbusUtil.FUNCTION_CODE_EIT) {

				checkLength(message, DATA_DATA_POSITION_START + fullOffset);

				// RTU frames end with two CRC bytes that are not data. For example, a 19-byte RTU
				// frame without optional bytes gives 19 - 13 - 0 - 2 = 4 data bytes at positions
				// 13..16.
				if (transportType == TransportType.Rtu) {

					dataLength = message.length - DATA_DATA_POSITION_START - fullOffset - 2;

				} else {

					dataLength = message.length - DATA_DATA_POSITION_START - fullOffset;
				}

				data = copyMessageRange(
						message,
						DATA_DATA_POSITION_START + fullOffset,
						DATA_DATA_POSITION_START + dataLength + fullOffset);
				nodeId = Optional.of((byte) (message[DATA_NODEID_POSITION + fullOffset] & 0xff));
				// The index is the two bytes before the subindex, high byte first.
				index = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
						Arrays.copyOfRange(message, DATA_INDEX_POSITION_START + fullOffset, DATA_SUBINDEX_POSITION + fullOffset));
				subIndex = (byte) (message[DATA_SUBINDEX_POSITION + fullOffset] & 0xff);
				startingAddress = Optional.of(ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
						Arrays.copyOfRange(message, DATA_STARTADDRESS_POSITION_START + fullOffset, DATA_NUMBER_POSITION_START + fullOffset)));

			} else if (((functionCode.get() & 0x7f) == ModbusUtil.FUNCTION_CODE_READ_FULL_OD)
					&& (!isError())) {

				// READ_FULL_OD and READ_FULL_ARRAY replies share one layout: function code, MEI
				// type, one count byte, then data.
				calculateReadOdReadArrayMessageLength(message);
				readOdReadArrayCopyMessageData(message, fullOffset);

			} else if (((functionCode.get() & 0x7f) == ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY)
					&& (!isError())) {

				calculateReadOdReadArrayMessageLength(message);
				readOdReadArrayCopyMessageData(message, fullOffset);
			}
		}
	}


	/**
	 * Data start right after the count byte: at position 4 in RTU frames, or 10 in TCP frames when
	 * there are no optional bytes.
	 */
	private void readOdReadArrayCopyMessageData(byte[] message, int fullOffset) {

		data = copyMessageRange(
				message,
				DATA_FUNCTIONCODE_POSITION + 3 + fullOffset,
				DATA_FUNCTIONCODE_POSITION + 3 + dataLength + fullOffset);
	}


	/**
	 * Copies the range [from, to) into a boxed array. Bounds outside the message give
	 * IllegalArgumentException with a hex dump instead of an index exception.
	 */
	private static Byte[] copyMessageRange(byte[] message, int from, int to) {

		if (from < 0 || to < from || to > message.length) {

			throw new IllegalArgumentException(String.format("The range %d to %d does not fit into the %d bytes of the message; full data: %s",
					from, to, message.length, dataToString(message)));
		}

		return Arrays.copyOfRange(ModbusUtil.toObjectByteArray(message), from, to);
	}


	/**
	 * Throws IllegalArgumentException with a hex dump when fewer than minimumLength bytes are
	 * present.
	 */
	private static void checkLength(byte[] message, int minimumLength) {

		if (message.length < minimumLength) {

			throw new IllegalArgumentException(String.format("The message is too short, at least %d bytes are needed but %d bytes arrived; full data: %s",
					minimumLength, message.length, dataToString(message)));
		}
	}


	/**
	 * An RTU frame has 4 header bytes (address, function code, MEI type, count) plus 2 CRC bytes,
	 * so 20 bytes hold 14 data bytes. A TCP frame has 7 MBAP bytes plus function code, MEI type
	 * and count, so 20 bytes hold 10.
	 */
	private void calculateReadOdReadArrayMessageLength(byte[] message) {

		if (transportType == TransportType.Rtu) {

			dataLength = message.length - 6;

		} else {

			dataLength = message.length - 10;
		}
	}


	/**
	 * Sets numberOfDataAvailable, and dataLength for extended errors; other function codes leave
	 * both untouched.
	 */
	private void calculateNumberOfDataBytes(byte[] message) {

		int off = getLengthOfOptionalBytes();

		if (isErrorMessage) {

			// There are two different modes, one where data is set and one where nothing than the subfunction
			// is present
			if (message[DATA_FUNCTIONCODE_POSITION + 1 + off] != ModbusUtil.EXTENDED_EXCEPTION) {

				numberOfDataAvailable = 0;

			} else {

				// For extended exceptions, bytes 3..4 hold a length that includes the
				// sub-exception byte, so a length of 5 means 4 data bytes.
				checkLength(message, 5);

				byte[] length = new byte[2];
				length[0] = (byte) (message[3] & 0xff);
				length[1] = (byte) (message[4] & 0xff);
				numberOfDataAvailable = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(length);
				dataLength = numberOfDataAvailable - 1;
			}

		} else {

			if ((functionCode.get() & 0x7f) == ModbusUtil.FUNCTION_CODE_EIT) {

				checkLength(message, DATA_DATA_POSITION_START + off);

				// The EIT count is two bytes, high byte first, at 11..12 plus one per optional
				// byte.
				numberOfDataAvailable = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
						Arrays.copyOfRange(message, DATA_NUMBER_POSITION_START + off, DATA_DATA_POSITION_START + off));

			} else if ((functionCode.get() & 0x7f) == ModbusUtil.FUNCTION_CODE_READ_FULL_OD) {

				if (!isError()) {

					checkLength(message, DATA_FUNCTIONCODE_POSITION + 3 + off);
				}

				// The READ_FULL_OD count is a single unsigned byte after the MEI type, so 0xC8
				// reads as 200. READ_FULL_ARRAY frames get no count here.
				numberOfDataAvailable = (!isError()) ? message[DATA_FUNCTIONCODE_POSITION + 2 + off] & 0xff : 0;
			}
		}
	}


	/**
	 * Reads the fields common to all frames and, for non-error EIT frames, the optional bytes.
	 * Their presence later shifts positions through getLengthOfOptionalBytes.
	 */
	private void readModbusHeaderData(byte[] message) {

		// On a TCP/IP connection the MBAP header precedes the PDU; its unit identifier takes
		// the place of the RTU address, so all positions are shifted by 6
		int offset = (transportType == TransportType.TcpIp) ? MBAP_LENGTH - UNIT_IDENTIFIER_SIZE : 0;

		// The MEI type position must exist: at least 3 bytes for RTU, 9 for TCP.
		checkLength(message, DATA_MEITYPE_POSITION + offset + 1);

		// The FC byte is unsigned on wire, but in Java, byte is signed, the result can be a negative number.
		this.functionCode = Optional.of((byte) (message[DATA_FUNCTIONCODE_POSITION + offset] & 0xff));

		if (transportType == TransportType.Rtu) {

			// The address byte is unsigned on wire, but in Java, byte is signed, the result can be a negative number.
			this.address = (byte) (message[DATA_ADDRESS_POSITION + offset] & 0xff);
		}

		// The high bit of the function code marks an error reply.
		this.isErrorMessage = ((message[DATA_FUNCTIONCODE_POSITION + offset] & 0x80) == 0x80);
		this.meiType = Optional.of((byte) (message[DATA_MEITYPE_POSITION + offset] & 0xff));

		if (!isErrorMessage) {

			if ((functionCode.get() & 0x7f) == ModbusUtil.FUNCTION_CODE_EIT) {

				// Optional bytes start two positions after the protocol options, skipping the zero
				// byte. readPosition advances only for bytes that are present, so options 0x84 put
				// the counter at 5 and the network id at 6 in an RTU frame.
				int readPosition = DATA_PROTOCOLOPTIONS_POSITION + 2 + offset;

				checkLength(message, readPosition);

				protocolOptions = (byte) (message[DATA_PROTOCOLOPTIONS_POSITION + offset] & 0xff);

				if ((protocolOptions & MESSAGE_HAS_COUNTER_BYTE) == MESSAGE_HAS_COUNTER_BYTE) {

					checkLength(message, readPosition + 1);
					counterByte = Optional.of(new Byte(message[readPosition]));
					readPosition++;
				}

				if ((protocolOptions & MESSAGE_HAS_NETWORK_ID) == MESSAGE_HAS_NETWORK_ID) {

					checkLength(message, readPosition + 1);
					networkId = Optional.of(new Byte(message[readPosition]));
					readPosition++;
				}

				if ((protocolOptions & MESSAGE_HAS_ENCODED_DATA) == MESSAGE_HAS_ENCODED_DATA) {

					checkLength(message, readPosition + 1);
					encodedData = Optional.of(new Byte(message[readPosition]));
				}
			}
		}
	}


	/**
	 * Returns 0 to 3, one for each optional byte present.
	 */
	private int getLengthOfOptionalBytes() {

		int length = 0;

		length += counterByte.isPresent() ? 1 : 0;
		length += networkId.isPresent() ? 1 : 0;
		length += encodedData.isPresent() ? 1 : 0;

		return length;
	}


	/**
	 * Computes the CRC over all but the last two bytes and compares it with those two, in the
	 * order calculateCRC returns them. A mismatch throws IllegalArgumentException.
	 */
	private static void checkCrc(byte[] message) {

		checkLength(message, 2);

		byte[] crc = ModbusUtil.calculateCRC(ModbusUtil.toObjectByteArray(message), 0, message.length - 2);

		if (crc[0] != message[message.length - 2] || crc[1] != message[message.length - 1]) {

			throw new IllegalArgumentException(String.format("CRC mismatch, calculated 0x%02X%02X, the data told 0x%02X%02X, full data: "
					+ dataToString(message), crc[0], crc[1],
					message[message.length - 2], message[message.length - 1]));
		}
	}


	/**
	 * If the frame starts with ASCII_CHAR_N then ASCII_CHAR_T, bytes 2..3 give, high byte first,
	 * the length after the 4-byte header. A 14-byte frame must declare 10, and the last 10 bytes
	 * are returned. Frames without this prefix are returned unchanged.
	 */
	private static byte[] checkForModbusOverVcpMessage(byte[] message) {

		// Test for magic cookie
		if ((message.length >= 2) && ((message[0] & 0xff) == ASCII_CHAR_N) && ((message[1] & 0xff) == ASCII_CHAR_T)) {

			checkLength(message, 4);

			Byte[] lengthData = new Byte[2];
			lengthData[0] = message[2];
			lengthData[1] = message[3];
			int tmpLength = ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(lengthData);

			// Length received is the length of everything after the four header bytes
			if ((tmpLength + 4) != message.length) {

				throw new IllegalArgumentException(String.format("Length mismatch, the USB frame told %d bytes but %d bytes arrived; full data: "
						+ dataToString(message), tmpLength, message.length));
			}

			// Remove the header (magic cookie and length)
			message = Arrays.copyOfRange(message, 4, message.length);
		}

		return message;
	}


	/**
	 * Shows the transport header, function code, flags, optional bytes, the EIT payload fields for
	 * EIT frames, and then the whole encoded frame in hex. A ModbusException from toByteArray is
	 * reported inside the text instead of being thrown.
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("Message[");

		if (transportType == null) {

			if (address == null) {

				// This assigns the field itself, so a later toByteArray also uses this address.
				address = DEFAULT_MODBUS_ADDRESS;
			}
			sb.append(String.format("type unknown, address \"%d\"", address));

		} else if (transportType == TransportType.Rtu) {

			sb.append("RTU, address: " + address);

		} else if (transportType == TransportType.TcpIp) {

			sb.append("TCP, transaction identifier: " + transactionIdentifier);
			sb.append(", protocol identifier: " + protocolIdentifier);
			sb.append(", length in MBAP: " + tcpIpLength);
		}

		sb.append(", functionCode: " + functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT));
		sb.append(", Error: " + (isErrorMessage ? "yes" : "no"));
		sb.append(", meiType: " + meiType.orElse(ModbusUtil.SUBFUNCTION_EIT));
		sb.append(", counter byte: " + (counterByte.isPresent() ? counterByte.get() : "n.a."));
		sb.append(", network id: " + (networkId.isPresent() ? networkId.get() : "n.a."));
		sb.append(", encoded data: " + (encodedData.isPresent() ? encodedData.get() : "n.a."));

		if (functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT) == ModbusUtil.FUNCTION_CODE_EIT) {

			sb.append(", nodeId: " + nodeId.orElse((byte) 0));
			sb.append(String.format(", index: 0x%04X", index));
			sb.append(", subIndex: " + subIndex);
			sb.append(", startingAddress: " + startingAddress.orElse(0));
			sb.append(", numberOfDataAvailable: " + numberOfDataAvailable);
			sb.append(", dataLenght: " + dataLength);
			sb.append(", data(hex)=[");

			// Reads data only up to dataLength.
			for (int i = 0; i < dataLength; i++) {
				sb.append(String.format("%02X ", data[i]));
			}

			sb.append("], full data frame (hex):[ ");

		} else {

			sb.append(", full data frame (hex):[ ");
		}

		try {

			for (byte b : toByteArray()) {

				sb.append(String.format("%02X ", b));
			}

		} catch (ModbusException e) {

			sb.append("\n\nERROR PRINTING DATA\n\n");
		}

		sb.append("]]");

		return sb.toString();
	}


	/**
	 * Creates a byte array for transmission with data, length, checksum, address, etc.
	 *
	 * @return The byte array for transmission
	 *
	 * @throws ModbusException The exception thrown contains a message to create a Modbus exception
	 * message.
	 */
	public byte[] toByteArray() throws ModbusException {

		ArrayList<Byte> retVal = new ArrayList<Byte>();

		if (transportType == TransportType.TcpIp) {

			addMbapHeader(retVal);

		} else {

			retVal.add(address);
		}

		Byte fc = functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT);
		// The error bit is applied here only, so functionCode itself stays unflagged; 0x2B, for
		// example, goes out as 0xAB.
		fc = (isErrorMessage ? (byte) (fc | 0x80) : fc);

		retVal.add(fc);
		retVal.add(meiType.orElse(ModbusUtil.SUBFUNCTION_EIT));

		// READ_FULL_ARRAY body: a zero byte, the index high byte first, then dataLength data
		// bytes.
		if (functionCode.isPresent() && (functionCode.get() == ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY)) {

			// Add index
			retVal.add((byte) 0);

			retVal.add(ModbusUtil.getHighByte(index));
			retVal.add(ModbusUtil.getLowByte(index));

			// Add data
			for (int i = 0; i < dataLength; i++) {

				retVal.add(data[i]);
			}
		}

		// EIT body in the order decoding expects: options, a zero byte, each present optional
		// byte, node id (default 1), index, subindex, starting address (default 0), count, then
		// data.
		if (functionCode.orElse(ModbusUtil.FUNCTION_CODE_EIT) == ModbusUtil.FUNCTION_CODE_EIT) {

			retVal.add(protocolOptions);
			retVal.add((byte) 0);

			if (counterByte.isPresent()) {

				retVal.add(counterByte.get());
			}

			if (networkId.isPresent()) {

				retVal.add(networkId.get());
			}

			if (encodedData.isPresent()) {

				retVal.add(encodedData.get());
			}

			retVal.add(nodeId.orElse((byte) 1));
			retVal.add(ModbusUtil.getHighByte(index));
			retVal.add(ModbusUtil.getLowByte(index));
			retVal.add(subIndex);
			retVal.add(ModbusUtil.getHighByte(startingAddress.orElse(0)));
			retVal.add(ModbusUtil.getLowByte(startingAddress.orElse(0)));

			// Number of data, high byte always 0
			retVal.add((byte) 0);
			// Only the low byte of numberOfDataAvailable is sent; setNumberOfDataAvailable caps it
			// at 253.
			retVal.add((byte) numberOfDataAvailable);

			for (int i = 0; i < dataLength; i++) {

				retVal.add(data[i]);
			}

			// Runs before the CRC or length step, so an unset protocolOptions, subIndex, RTU
			// address or data entry fails here with ModbusException.
			for (Byte item : retVal) {

				if (item == null) {

					throw new ModbusException("One or more fields may be null.", this);
				}
			}
		}

		if (transportType != TransportType.TcpIp) {

			// The CRC covers every byte so far, including the address.
			byte[] crc = ModbusUtil.calculateCRC(retVal.toArray(new Byte[0]), 0, retVal.size());
			retVal.add(crc[0]);
			retVal.add(crc[1]);

		} else {

			// Calculate the length in the MBAP header, which is the length of everything past
			// the length field, including the unit identifier
			int length = retVal.size() - MBAP_LENGTH + UNIT_IDENTIFIER_SIZE;
			// Indexes 4 and 5 are the MBAP length bytes; a 23-byte frame gets 17.
			retVal.set(4, ModbusUtil.getHighByte(length));
			retVal.set(5, ModbusUtil.getLowByte(length));
		}

		return ModbusUtil.toPrimitiveByteArray(retVal.toArray(new Byte[0]));
	}


	/**
	 * Writes the 7 header bytes. The length written here is a placeholder that toByteArray
	 * overwrites at the end, and the unit identifier is always written as 0, whatever the field
	 * holds.
	 */
	private void addMbapHeader(ArrayList<Byte> retVal) {

		retVal.add(ModbusUtil.getHighByte(transactionIdentifier));
		retVal.add(ModbusUtil.getLowByte(transactionIdentifier));

		// Protocol identifier always 0
		retVal.add((byte) 0);
		retVal.add((byte) 0);

		// Length, just calculate correct at the end, when all data was added
		retVal.add(ModbusUtil.getHighByte(dataLength + UNIT_IDENTIFIER_SIZE));
		retVal.add(ModbusUtil.getLowByte(dataLength + UNIT_IDENTIFIER_SIZE));
		retVal.add((byte) 0);
	}


	/**
	 * Sets the address for the drive specified.
	 * This is a value in the range from 1 to 247.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param address One address for a drive in the range from 1 to 247 (incl.).
	 * @throws IllegalArgumentException if the given address is not in the range from 1 to 247 (incl.)
	 */
	public void setAddress(int address) {

		// Accepts 1..247. The value is stored cast to byte, so 200 is held as -56 but goes on the
		// wire as 0xC8.
		if (address <= 0 || address > 247) {

			throw new IllegalArgumentException(
					"The given address "
					+ address
					+ " is outside the range from 1 to 247 (incl.).");
		}

		this.address = (byte) address;
	}


	/**
	 * Sets the access to 0 (read) or 1 (write).
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param type AccessType write to write or read to read
	 */
	public void setAccess(ModbusUtil.AccessType type) {

		// Replaces the whole options byte, which clears any flag bits set earlier with
		// setProtocolOptions.
		protocolOptions = (byte) ((type == ModbusUtil.AccessType.read) ? 0 : 1);
	}


	/**
	 * Sets the index in the object dictionary of the drive.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param index The index object that should be read. Can be 0x0000 to 0xFFFF
	 *
	 * @throws IllegalArgumentException if the index is not between 0x0000 and 0xFFFF (incl.)
	 */
	public void setIndex(int index) {

		if (index > 65535 || index < 0) {

			throw new IllegalArgumentException(
					String.format("The index has to be between 0x0000 and 0xFFFF (incl.), was 0x%04X.", index));
		}

		this.index = index;
	}


	/**
	 * Sets the subIndex in the object dictionary of the drive.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param subIndex The subindex object that should be read. Can be 0 to 255
	 * @throws IllegalArgumentException if the given subindex is not in the range from 0 to 255 (incl.)
	 */
	public void setSubIndex(int subIndex) {

		if (subIndex > 255 || subIndex < 0) {

			throw new IllegalArgumentException(
					String.format("The subIndex has to be between 0 and 255 (incl.), was %d.", subIndex));
		}

		this.subIndex = (byte) subIndex;
	}


	/**
	 * Sets the data to write to an object dictionary entry on a drive.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param data The data that should be written
	 */
	public void setData(Byte[] data) {

		// Copies the array, so later writes to the caller's array do not reach the message. A null
		// argument throws NullPointerException.
		dataLength = data.length;
		this.data = new Byte[dataLength];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}


	/**
	 * Sets the data to write to an object dictionary entry on a drive.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param data The data that should be written
	 */
	public void setData(byte[] data) {

		setData(ModbusUtil.toObjectByteArray(data));
	}


	/**
	 * Sets the subnode id.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param nodeId The node id (not address!).
	 *
	 * @throws IllegalArgumentException if the nodeId is not in the range 1 .. 127 (incl.)
	 */
	public void setNodeId(int nodeId) {

		// Accepts 1..127; the value is written as the node id byte of EIT frames.
		if (nodeId <= 0 || nodeId > 127) {

			throw new IllegalArgumentException(
					String.format("The nodeId has to be between 1 and 127 (incl.), was %d.", nodeId));
		}

		this.nodeId = Optional.of((byte) nodeId);
	}


	/**
	 * Sets the subnode id.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param nodeId The node id (not address!).
	 */
	public void setNodeId(Byte nodeId) {

		// Unboxes and goes through the int overload's range check; a null argument throws
		// NullPointerException.
		this.setNodeId(nodeId.byteValue());
	}


	/**
	 * This field defines a starting address (byte offset) within the object dictionary entry.
	 * The default value is 0x0.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param startingAddress The starting address
	 *
	 * @throws IllegalArgumentException Throws an exception if the starting addresses is not in the range from 0x0 to 0xFFFF (incl.)
	 */
	public void setStartingAddress(int startingAddress) {

		// Accepts 0..0xFFFF; the value is written high byte first.
		if (startingAddress > 65535 || startingAddress < 0) {

			throw new IllegalArgumentException(
					String.format("The startAddress has to be between 0x0000 and 0xFFFF (incl.), was %d.", startingAddress));
		}

		this.startingAddress = Optional.of(startingAddress);
	}


	/**
	 * Sets the function code on an EIT reply or request
	 *
	 * @param functionCode The function code of the reply or request
	 */
	public void setFunctionCode(Byte functionCode) {

		// Wraps the value with Optional.of, so a null argument throws NullPointerException.
		this.functionCode = Optional.of(functionCode);
	}


	/**
	 * Sets the MEI type.
	 *
	 * @param meiType The MEI type
	 */
	public void setMeiType(Byte meiType) {

		// Wraps the value with Optional.of, so a null argument throws NullPointerException.
		this.meiType = Optional.of(meiType);
	}


	/**
	 * This field defines the number of data bytes to transfer.
	 *
	 * Used for construction of a Modbus message.
	 *
	 * @param numberOfDataAvailable The number of data bytes available or should be transferred.
	 * @throws IllegalArgumentException Throws an exception if the length is longer than 253 bytes (incl.)
	 */
	public void setNumberOfDataAvailable(int numberOfDataAvailable) {

		// Accepts 0..253, because only one byte of the count is written.
		if (numberOfDataAvailable < 0 || numberOfDataAvailable > 253) {

			throw new IllegalArgumentException(
					"The given length "
					+ numberOfDataAvailable
					+ " exceeds the maximum of "
					+ 253 + ".");
		}

		this.numberOfDataAvailable = numberOfDataAvailable;
	}


	/**
	 * Returns the address for the drive specified.
	 * This is a number in the range from 1 to 247 (incl.).
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return address One address for a drive
	 */
	public Byte getAddress() {

		return address;
	}


	/**
	 * Returns the function code used for the Modbus reply or the request.
	 *
	 * @return The function code used for the Modbus reply or the request.
	 */
	public Optional<Byte> getFunctionCode() {

		return functionCode;
	}


	/**
	 * Returns the sub function code.
	 *
	 * @return The sub function code.
	 */
	public Optional<Byte> getMeiType() {

		return meiType;
	}


	/**
	 * Returns the protocol options.
	 *
	 * @return The protocol options
	 */
	public Byte getProtocolOptions() {

		return protocolOptions;
	}


	/**
	 * Returns the subnode id that was intended to be used for this request or reply.
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return Node id
	 */
	public Optional<Byte> getNodeId() {

		return nodeId;
	}


	/**
	 * Returns the index in the object dictionary of the drive that was requested.
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return The object dictionary index
	 */
	public int getIndex() {

		return index;
	}


	/**
	 * Returns the subindex that was used to query the object on the drive
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return The subIndex for the queried object on the drive
	 */
	public Byte getSubIndex() {

		return subIndex;
	}


	/**
	 * If all data bytes cannot be transferred with one message, this field defines a starting
	 * address (byte offset) within the object dictionary entry.
	 * The default value is 0x0.
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return The starting address (byte offset)
	 */
	public Optional<Integer> getStartingAddress() {

		return startingAddress;
	}


	/**
	 * Returns how many bytes should be transferred with this message.
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return The number of data bytes to transfer with this message.
	 */
	public int getNumberOfDataAvailable() {

		return numberOfDataAvailable;
	}


	/**
	 * Returns the the data that should be written by this message, or data that were a
	 * reply to a request.
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return Data Bytes
	 */
	public Byte[] getData() {

		return data;
	}


	/**
	 * Returns the length of the data field.
	 *
	 * @return The data field length
	 */
	public int getDataLength() {

		return dataLength;
	}


	/**
	 * If this method returns true, this message is an error message.
	 *
	 * Used for deconstruction of a Modbus message.
	 *
	 * @return true if this message is an error message
	 */
	public boolean isError() {

		return isErrorMessage;
	}


	/**
	 * Returns whether this message was an incoming or outgoing message.
	 *
	 * @return The direction of this message
	 */
	public ModbusUtil.Direction getDirection() {

		return direction;
	}


	/**
	 * Returns the error code if this is an error message.
	 *
	 * @return Byte containing the error code or empty if no error message
	 */
	public Optional<Byte> getExceptionCode() {

		return exceptionCode;
	}


	/**
	 * Returns the counter byte of the received message.
	 *
	 * @return the counterByte
	 */
	public Optional<Byte> getCounterByte() {

		return counterByte;
	}


	/**
	 * Sets the counter byte of the message.
	 *
	 * @param counterByte the counterByte to set
	 */
	public void setCounterByte(Optional<Byte> counterByte) {

		// A present value is written by toByteArray whatever protocolOptions says, so the matching
		// flag bit should be set as well.
		this.counterByte = counterByte;
	}


	/**
	 * Returns the network ID of the received message.
	 *
	 * @return the networkId
	 */
	public Optional<Byte> getNetworkId() {

		return networkId;
	}


	/**
	 * Sets the network ID for (outgoing) messages.
	 *
	 * @param networkId the networkId to set
	 */
	public void setNetworkId(Optional<Byte> networkId) {

		this.networkId = networkId;
	}


	/**
	 * Returns the encoded data.
	 *
	 * @return the encodedData
	 */
	public Optional<Byte> getEncodedData() {

		return encodedData;
	}


	/**
	 * Sets the encoded data for outgoing messages.
	 *
	 * @param encodedData the encodedData to set
	 */
	public void setEncodedData(Optional<Byte> encodedData) {

		this.encodedData = encodedData;
	}


	/**
	 * Sets the protocol options for outgoing messages.
	 *
	 * @param protocolOptions protocol options to send (this value is encoded over multiple bits)
	 */
	public void setProtocolOptions(byte protocolOptions) {

		this.protocolOptions = protocolOptions;
	}


	/**
	 * Returns the whole data.
	 *
	 * @return data as string
	 */
	public String getDataAsString() {

		StringBuilder stringBuilder = new StringBuilder();

		// Maps each byte to the char with the same unsigned value 0..255; if data is null, the
		// loop throws NullPointerException.
		for (Byte value : getData()) {

			stringBuilder.append((char) (value.byteValue() & 0xFF));
		}

		return stringBuilder.toString();
	}


	/**
	 * Hex dump used in exception messages: two hex digits and a space per byte.
	 */
	private static String dataToString(byte[] data) {

		StringBuilder sb = new StringBuilder();

		for (Byte b : data) {

			sb.append(String.format("%02X ", b));
		}

		return sb.toString();
	}


	/**
	 * Returns how this message should be transported via Modbus RTU or Modbus TCP/IP.
	 *
	 * @return The transport type
	 */
	public TransportType getTransportType() {

		return transportType;
	}


	/**
	 * Sets how the message should be transported
	 *
	 * @param transportType The transport type
	 */
	public void setTransportType(TransportType transportType) {

		this.transportType = transportType;
	}


	/**
	 * Returns the transaction identifier, which was part of the MBAP for the TCP/IP
	 * communication.
	 *
	 * @return The transaction identifier
	 */
	public int getTransactionIdentifier() {

		return transactionIdentifier;
	}


	/**
	 * Sets the transaction identifier for outgoing messages. Using 0 is also okay, as the
	 * receiver just returns this value.
	 *
	 * @param transactionIdentifier The transaction identifier to set
	 */
	public void setTransactionIdentifier(int transactionIdentifier) {

		this.transactionIdentifier = transactionIdentifier;
	}


	/**
	 * Returns the protocol identifier, which was part of the MBAP for the TCP/IP communication.
	 *
	 * @return The protocol identifier
	 */
	public int getProtocolIdentifier() {

		return protocolIdentifier;
	}


	/**
	 * For Modbus, the protocol identifier is zero, because there is only one protocol defined.
	 * Sets the protocol identifier.
	 *
	 * @param protocolIdentifier The protocol identifier to set
	 */
	public void setProtocolIdentifier(int protocolIdentifier) {

		// Only stored; toByteArray always writes 0 in this field.
		this.protocolIdentifier = protocolIdentifier;
	}


	/**
	 * Returns the length of data following the length field.
	 *
	 * @return The length field value
	 */
	public int getTcpIpLength() {

		return tcpIpLength;
	}


	/**
	 * Sets the length of data following the length field.
	 *
	 * @param tcpIpLength The length field value
	 */
	public void setTcpIpLength(int tcpIpLength) {

		// Only stored; toByteArray computes the length itself.
		this.tcpIpLength = tcpIpLength;
	}


	/**
	 * Returns the unit identifier.
	 *
	 * @return The unit identifier
	 */
	public byte getUintIdentifier() {

		return unitIdentifier;
	}


	/**
	 * Sets the unit identifier.
	 *
	 * @param unitIdentifier The unit identifier
	 */
	public void setUintIdentifier(byte unitIdentifier) {

		// Only stored; toByteArray writes 0 as the unit identifier.
		this.unitIdentifier = unitIdentifier;
	}
}
