/*
 * Holds the frame constants and byte helpers that the message builders, the decoder and the
 * transports share. Object dictionary values travel low byte first, while frame fields such as the
 * index and the 16-bit lengths travel high byte first, so both conversions are here.
 * calculateMessageLength lets a caller that collects bytes one at a time tell when a whole RTU or
 * USB frame has arrived. parseReadFullOdMessage turns the data of a read-full answer into OdEntry
 * objects.
 */
package com.mitatro.jmodbus;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Constants and helpers shared by the Modbus messages, the builders and the transports:
 * byte conversions, the RTU checksum, the length of a received frame and the records of a
 * read-full-OD answer.
 */
public class ModbusUtil {

	/**
	 * Modbus Encapsulated Interface Transport.
	 */
	public static final byte FUNCTION_CODE_EIT = 0x2B;

	/**
	 * MEI type 13, CANopen general reference.
	 */
	public static final byte SUBFUNCTION_EIT = 0x0D;

	/**
	 * User-defined function codes to read the whole object dictionary or one array.
	 */
	public static final byte FUNCTION_CODE_READ_FULL_OD = 0x41;
	public static final byte FUNCTION_CODE_READ_FULL_ARRAY = 0x42;

	/**
	 * MEI types of the read-full requests: the first request and each following one.
	 */
	public static final byte SUBFUNCTION_READ_ALL_START_MESSAGE = 0x01;
	public static final byte SUBFUNCTION_READ_ALL_NEXT_MESSAGE = 0x02;

	/**
	 * Exception code of an extended error answer: code, 16-bit length, sub-exception, data.
	 */
	public static final byte EXTENDED_EXCEPTION = (byte) 0xFF;

	/**
	 * These are flag bits of the EIT protocol options byte, which is byte 3 of an RTU frame. Each
	 * set flag adds one byte to the header ahead of the 16-bit data length.
	 */
	private static final int MESSAGE_HAS_COUNTER_BYTE	= 0x80;
	private static final int MESSAGE_HAS_NETWORK_ID		= 0x04;
	private static final int MESSAGE_HAS_ENCODED_DATA	= 0x02;

	/**
	 * EIT_HEADER_LENGTH counts an RTU frame from its address through its data length when no
	 * optional byte is present. READ_FULL_HEADER_LENGTH (address, function, MEI type, count) is
	 * also the fewest bytes needed before any non-USB length is decided. ERROR_MESSAGE_LENGTH is a
	 * whole standard error answer with its checksum, and for an extended error it is the part
	 * through its 16-bit length.
	 */
	private static final int CRC_LENGTH = 2;
	private static final int USB_HEADER_LENGTH = 4;
	private static final int EIT_HEADER_LENGTH = 13;
	private static final int ERROR_MESSAGE_LENGTH = 5;
	private static final int READ_FULL_HEADER_LENGTH = 4;
	private static final int OD_RECORD_HEADER_LENGTH = 4;

	public enum AccessType {

		read,
		write
	}

	public enum Direction {

		Request,
		Response
	}


	/**
	 * Returns the high byte of a 16-bit value.
	 *
	 * @param value The value
	 * @return Bits 8 to 15 of the value
	 */
	public static byte getHighByte(int value) {

		// The shift comes before the mask, so bits above 15 are dropped; 0x1018 gives 0x10.
		return (byte) ((value >> 8) & 0xff);
	}


	/**
	 * Returns the low byte of a 16-bit value.
	 *
	 * @param value The value
	 * @return Bits 0 to 7 of the value
	 */
	public static byte getLowByte(int value) {

		return (byte) (value & 0xff);
	}


	/**
	 * Converts boxed bytes to primitive bytes.
	 *
	 * @param data The bytes
	 * @return The same bytes as primitive array
	 */
	public static byte[] toPrimitiveByteArray(Byte[] data) {

		byte[] retVal = new byte[data.length];

		for (int i = 0; i < data.length; i++) {

			// A null element throws NullPointerException on unboxing.
			retVal[i] = data[i];
		}

		return retVal;
	}


	/**
	 * Converts a list of bytes to primitive bytes.
	 *
	 * @param data The bytes
	 * @return The same bytes as primitive array
	 */
	public static byte[] toPrimitiveByteArray(List<Byte> data) {

		return toPrimitiveByteArray(data.toArray(new Byte[0]));
	}


	/**
	 * Converts primitive bytes to boxed bytes.
	 *
	 * @param data The bytes
	 * @return The same bytes as boxed array
	 */
	public static Byte[] toObjectByteArray(byte[] data) {

		Byte[] retVal = new Byte[data.length];

		for (int i = 0; i < data.length; i++) {

			retVal[i] = data[i];
		}

		return retVal;
	}


	/**
	 * Reads an unsigned 16-bit value from the first two bytes, high byte first.
	 *
	 * @param data At least two bytes
	 * @return The value from 0 to 65535
	 */
	public static int byteArrayTo16BitIntegerHighByteFirst(byte[] data) {

		// Masking with 0xff stops sign extension: {0x10, 0x18} gives 0x1018, and {0xFF, 0xFF}
		// gives 65535 rather than -1.
		return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
	}


	/**
	 * Reads an unsigned 16-bit value from the first two bytes, high byte first.
	 *
	 * @param data At least two bytes
	 * @return The value from 0 to 65535
	 */
	public static int byteArrayTo16BitIntegerHighByteFirst(Byte[] data) {

		return byteArrayTo16BitIntegerHighByteFirst(toPrimitiveByteArray(data));
	}


	/**
	 * Splits a value into bytes, low byte first, as object dictionary values travel.
	 *
	 * @param value The value
	 * @param length The number of bytes
	 * @return The lowest length bytes of the value
	 */
	public static Byte[] longToByteArray(long value, int length) {

		Byte[] retVal = new Byte[length];

		for (int i = 0; i < length; i++) {

			retVal[i] = (byte) ((value >> (8 * i)) & 0xff);
		}

		return retVal;
	}


	/**
	 * Joins unsigned bytes, low byte first, to one value.
	 *
	 * @param data One to eight bytes
	 * @return The value
	 * @throws ModbusException if there are no bytes or more than eight
	 */
	public static long byteArrayToLongLowByteFirst(Byte[] data) throws ModbusException {

		if (data == null || data.length == 0 || data.length > Long.BYTES) {

			throw new ModbusException(String.format("%d bytes cannot be converted to one value.",
					(data == null) ? 0 : data.length));
		}

		// Eight bytes whose top bit is set give a negative long.
		return uncheckedByteArrayToLongLowByteFirst(data);
	}


	/**
	 * Joins unsigned bytes, low byte first, to one value, without checking their number.
	 * No bytes give 0, bytes past the eighth are left out.
	 *
	 * @param data The bytes
	 * @return The value
	 */
	public static long uncheckedByteArrayToLongLowByteFirst(Byte[] data) {

		long value = 0;

		for (int i = 0; i < Math.min(data.length, Long.BYTES); i++) {

			// The 0xffL mask keeps a byte such as 0x80 from spreading ones into the higher bits;
			// {0x6C, 0x02, 0x00, 0x00} gives 0x26C.
			value |= (data[i] & 0xffL) << (8 * i);
		}

		return value;
	}


	/**
	 * Calculates the Modbus RTU checksum (CRC-16, start 0xFFFF, polynomial 0xA001).
	 *
	 * @param data The message
	 * @param offset The first byte to include
	 * @param length The number of bytes to include
	 * @return The checksum, [0] the low byte, which is sent first
	 */
	public static byte[] calculateCRC(Byte[] data, int offset, int length) {

		// offset + length must not pass the end of data. For the 13-byte read request checked in
		// ModbusFrameTest, the result is {0xBF, 0xF0}.
		int crc = 0xffff;

		for (int i = offset; i < offset + length; i++) {

			crc ^= data[i] & 0xff;

			for (int bit = 0; bit < 8; bit++) {

				// Each step shifts right and applies xor 0xA001 when the bit shifted out was 1,
				// eight times per byte.
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0xa001 : crc >>> 1;
			}
		}

		return new byte[] {getLowByte(crc), getHighByte(crc)};
	}


	/**
	 * Calculates the length of the whole frame that starts with the first collected byte.
	 *
	 * @param collected The bytes received so far
	 * @param isUsbDevice true if the frame starts with the 'N','T' header of a USB device
	 * @return The length of the frame, or empty while too few bytes arrived to tell
	 */
	public static Optional<Integer> calculateMessageLength(List<Byte> collected, boolean isUsbDevice) {

		// The USB header is 'N','T' followed by the length of the RTU frame inside, high byte
		// first, in bytes 2 and 3; a 19-byte frame gives 4 + 19 = 23.
		if (isUsbDevice) {

			return (collected.size() < USB_HEADER_LENGTH) ? Optional.empty()
					: Optional.of(USB_HEADER_LENGTH + unsigned16(collected, 2));
		}

		// Four bytes are needed before any branch below can read the function code or the fields
		// it uses.
		if (collected.size() < READ_FULL_HEADER_LENGTH) {

			return Optional.empty();
		}

		int functionCode = collected.get(1) & 0xff;

		// A set high bit marks an error answer. A standard one is always five bytes, and this
		// returns 5 as soon as four bytes have been collected.
		if ((functionCode & 0x80) == 0x80) {

			if (collected.get(2) != EXTENDED_EXCEPTION) {

				return Optional.of(ERROR_MESSAGE_LENGTH);
			}

			// The length in bytes 3 and 4 counts the sub-exception and data; 05 AB FF 00 05 gives
			// 5 + 5 + 2 = 12.
			return (collected.size() < ERROR_MESSAGE_LENGTH) ? Optional.empty()
					: Optional.of(ERROR_MESSAGE_LENGTH + unsigned16(collected, 3) + CRC_LENGTH);
		}

		if (functionCode == FUNCTION_CODE_EIT) {

			int options = collected.get(3) & 0xff;
			// Each announced optional byte moves the data length one byte later. With options 0x80
			// it is read at bytes 12 and 13, so a 4-byte value gives 13 + 1 + 4 + 2 = 20.
			int optionalBytes = (((options & MESSAGE_HAS_COUNTER_BYTE) != 0) ? 1 : 0)
					+ (((options & MESSAGE_HAS_NETWORK_ID) != 0) ? 1 : 0)
					+ (((options & MESSAGE_HAS_ENCODED_DATA) != 0) ? 1 : 0);

			if (collected.size() < EIT_HEADER_LENGTH + optionalBytes) {

				return Optional.empty();
			}

			return Optional.of(EIT_HEADER_LENGTH + optionalBytes + unsigned16(collected, 11 + optionalBytes)
					+ CRC_LENGTH);
		}

		if (functionCode == FUNCTION_CODE_READ_FULL_OD || functionCode == FUNCTION_CODE_READ_FULL_ARRAY) {

			// Byte 3 is the data byte count: 0x15 gives 4 + 21 + 2 = 27.
			return Optional.of(READ_FULL_HEADER_LENGTH + (collected.get(3) & 0xff) + CRC_LENGTH);
		}

		// Any other function code stays empty however many bytes arrive, so such a frame is never
		// reported whole here.
		return Optional.empty();
	}


	/**
	 * The caller must make sure that position + 1 exists in the list.
	 */
	private static int unsigned16(List<Byte> data, int position) {

		return byteArrayTo16BitIntegerHighByteFirst(new Byte[] {data.get(position), data.get(position + 1)});
	}


	/**
	 * Reads the entries in the data of one read-full-OD or read-full-array answer. Each record is
	 * index (high byte first), subindex, size, then size value bytes, low byte first. A value of
	 * at most eight bytes is a number, a longer one a text.
	 *
	 * @param data The data of the answer
	 * @return The entries, in the order of the records
	 */
	public static List<OdEntry> parseReadFullOdMessage(Byte[] data) {

		List<OdEntry> entries = new ArrayList<>();
		int position = 0;

		// The loop stops once fewer than four bytes remain, so a trailing partial header is
		// ignored.
		while (position + OD_RECORD_HEADER_LENGTH <= data.length) {

			// Record 10 18 01 04 6C 02 00 00 gives index 0x1018, subindex 1, size 4 and value
			// 0x26C, and the next record starts 8 bytes later.
			int size = data[position + 3] & 0xff;
			OdEntry entry = new OdEntry(unsigned16(Arrays.asList(data), position), data[position + 2] & 0xff, size);
			Byte[] value = Arrays.copyOfRange(data, position + OD_RECORD_HEADER_LENGTH,
					position + OD_RECORD_HEADER_LENGTH + size);

			// A size of 0 gives the value 0, because converting no bytes yields 0.
			if (size <= Long.BYTES) {

				entry.setValue(uncheckedByteArrayToLongLowByteFirst(value));

			} else {

				// ISO-8859-1 maps every byte to one char, so any byte values decode without error.
				entry.setSValue(Optional.of(new String(toPrimitiveByteArray(value), StandardCharsets.ISO_8859_1)));
			}

			entries.add(entry);
			position += OD_RECORD_HEADER_LENGTH + size;
		}

		return entries;
	}
}
