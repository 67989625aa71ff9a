/*
 * Checks the byte layouts that ModbusMessageBuilder produces and ModbusMessage decodes for RTU,
 * TCP and USB. It also checks the frame lengths ModbusUtil reports while bytes arrive one at a
 * time, the parsing of read-full answers, and the split of a file into transfer blocks. Frames are
 * written out byte by byte.
 */
package com.mitatro.jmodbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The frame rules that ModbusUtil carries, through ModbusMessageBuilder and ModbusMessage as
 * Device uses them.
 */
class ModbusFrameTest {

	/**
	 * Taking ints lets frames be written as 0xBF and the like; the cast keeps the low eight bits.
	 */
	private static byte[] bytes(int... values) {

		byte[] retVal = new byte[values.length];

		for (int i = 0; i < values.length; i++) {

			retVal[i] = (byte) values[i];
		}

		return retVal;
	}


	/** Appends the RTU checksum, computed by the library. */
	private static byte[] withCrc(byte[] frame) {

		// The checksum comes from calculateCRC itself, so these frames test the decoder against
		// the library rather than CRC values; BF F0 below is the one fixed checksum.
		byte[] crc = ModbusUtil.calculateCRC(ModbusUtil.toObjectByteArray(frame), 0, frame.length);
		byte[] retVal = Arrays.copyOf(frame, frame.length + 2);
		retVal[frame.length] = crc[0];
		retVal[frame.length + 1] = crc[1];
		return retVal;
	}


	private static ModbusMessage rtuAnswer(byte[] frame) throws ModbusException {

		return new ModbusMessage(frame, ModbusUtil.Direction.Response, ModbusMessage.TransportType.Rtu);
	}


	@Test
	void rtuReadRequestCarriesItsChecksum() throws ModbusException {

		byte[] request = ModbusMessageBuilder.modbusMessage().withAccess(ModbusUtil.AccessType.read)
				.withIndex(0x1018).withSubIndex(1).withNumberOfDataAvailable(4)
				.withTransportType(ModbusMessage.TransportType.Rtu).withAddress(5).build().toByteArray();

		// The bytes are address 5, function 0x2B, MEI 0x0D and options 0. Index 10 18 and subindex
		// 1 come later, and the requested length 4 sits in the two bytes before the low-byte-first
		// checksum.
		assertArrayEquals(bytes(0x05, 0x2B, 0x0D, 0x00, 0x00, 0x01, 0x10, 0x18, 0x01, 0x00, 0x00, 0x00, 0x04,
				0xBF, 0xF0), request);

		// Without a transport type the frame is RTU, and printing it keeps the address
		ModbusMessage untyped = ModbusMessageBuilder.modbusMessage().withFunctionCode(ModbusUtil.FUNCTION_CODE_READ_FULL_OD)
				.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_START_MESSAGE).withAddress(7).build();
		untyped.toString();
		// The frame holds address, function and MEI type only, then the checksum.
		assertArrayEquals(withCrc(bytes(0x07, 0x41, 0x01)), untyped.toByteArray());
	}


	@Test
	void answersAreDecoded() throws ModbusException {

		// RTU with a counter byte, which shifts every following field by one
		ModbusMessage rtu = rtuAnswer(withCrc(bytes(0x05, 0x2B, 0x0D, 0x80, 0x00, 0x07, 0x01, 0x10, 0x18, 0x01,
				0x00, 0x00, 0x00, 0x04, 0x6C, 0x02, 0x00, 0x00)));

		assertEquals(Optional.of((byte) 7), rtu.getCounterByte());
		assertEquals(0x1018, rtu.getIndex());
		assertEquals((byte) 1, rtu.getSubIndex());
		// The data 6C 02 00 00 is low byte first, so it reads as 0x26C.
		assertEquals(0x26C, ModbusUtil.byteArrayToLongLowByteFirst(rtu.getData()));

		// TCP: the MBAP header takes the place of the address, its length counts the unit id
		ModbusMessage tcp = new ModbusMessage(bytes(0x00, 0x01, 0x00, 0x00, 0x00, 0x0F, 0x00, 0x2B, 0x0D, 0x00,
				0x00, 0x01, 0x60, 0x60, 0x00, 0x00, 0x00, 0x00, 0x02, 0x34, 0x12),
				ModbusUtil.Direction.Response, ModbusMessage.TransportType.TcpIp);

		assertEquals(0x6060, tcp.getIndex());
		// The data 34 12 reads low byte first as 0x1234.
		assertEquals(0x1234, ModbusUtil.byteArrayToLongLowByteFirst(tcp.getData()));

		// USB: the 'N','T' header and its length are stripped before the RTU frame is read
		byte[] frame = withCrc(bytes(0x05, 0x2B, 0x0D, 0x00, 0x00, 0x01, 0x60, 0x60, 0x00, 0x00, 0x00, 0x00,
				0x01, 0x2A));
		byte[] usb = new byte[frame.length + 4];
		// The header length, high byte first, counts the whole RTU frame including its checksum.
		System.arraycopy(bytes('N', 'T', 0, frame.length), 0, usb, 0, 4);
		System.arraycopy(frame, 0, usb, 4, frame.length);

		assertEquals(0x2A, ModbusUtil.byteArrayToLongLowByteFirst(rtuAnswer(usb).getData()));
	}


	@Test
	void damagedFramesAreRejected() {

		byte[] frame = withCrc(bytes(0x05, 0x2B, 0x0D, 0x00, 0x00, 0x01, 0x60, 0x60, 0x00, 0x00, 0x00, 0x00,
				0x01, 0x2A));
		// Byte 13 is the single data byte 0x2A, so changing it leaves the checksum stale.
		frame[13] = 0x2B;

		assertThrows(IllegalArgumentException.class, () -> rtuAnswer(frame));
		// Here the MBAP length says 9 while only three bytes follow it.
		assertThrows(ModbusException.class, () -> new ModbusMessage(bytes(0x00, 0x01, 0x00, 0x00, 0x00, 0x09,
				0x00, 0xAB, 0x02), ModbusUtil.Direction.Response, ModbusMessage.TransportType.TcpIp));
	}


	@Test
	void extendedErrorAnswerCarriesSubExceptionAndData() throws ModbusException {

		// Length 00 05 counts sub-exception 2 and four data bytes, which read low byte first as
		// 0x06020000.
		ModbusMessage error = rtuAnswer(withCrc(bytes(0x05, 0xAB, 0xFF, 0x00, 0x05, 0x02, 0x00, 0x00, 0x02,
				0x06)));

		assertEquals(true, error.isError());
		assertEquals(Optional.of(ModbusUtil.EXTENDED_EXCEPTION), error.getExceptionCode());
		assertEquals(Optional.of((byte) 2), error.getMeiType());
		assertEquals(0x06020000, ModbusUtil.byteArrayToLongLowByteFirst(error.getData()));
	}


	/** Feeds the frame one byte at a time, as SerialPortJssc collects it. */
	private static void assertTakenOnlyWhenWhole(byte[] frame, boolean isUsbDevice) {

		List<Byte> collected = new ArrayList<>();

		for (byte b : frame) {

			collected.add(b);
			// A known length that is larger than what was collected counts as not taken, such as 5
			// after the first four bytes of a standard error answer.
			boolean taken = ModbusUtil.calculateMessageLength(collected, isUsbDevice).equals(Optional.of(collected.size()));
			assertEquals(collected.size() == frame.length, taken, "after " + collected.size() + " bytes");
		}
	}


	@Test
	void messageLengthIsKnownOnlyWhenTheFrameIsWhole() throws ModbusException {

		ModbusMessage answer = ModbusMessageBuilder.modbusMessage().withAccess(ModbusUtil.AccessType.read)
				.withIndex(0x1F50).withSubIndex(2).withCounterByte(Optional.of((byte) 3))
				.withProtocolOptions((byte) 0x80).withNumberOfDataAvailable(3).withData(bytes(1, 2, 3))
				.withTransportType(ModbusMessage.TransportType.Rtu).withAddress(5).build();
		byte[] eit = answer.toByteArray();

		// The whole lengths are 13 + 1 counter byte + 3 + 2 = 19 for the EIT answer and 5 for the
		// standard error. They are 5 + 3 + 2 = 10 for the extended error, 4 + 2 + 2 = 8 for
		// read-full, and 4 + 19 = 23 for USB.
		assertTakenOnlyWhenWhole(eit, false);
		assertTakenOnlyWhenWhole(withCrc(bytes(0x05, 0xAB, 0x02)), false);
		assertTakenOnlyWhenWhole(withCrc(bytes(0x05, 0xAB, 0xFF, 0x00, 0x03, 0x02, 0x11, 0x22)), false);
		assertTakenOnlyWhenWhole(withCrc(bytes(0x05, 0x41, 0x01, 0x02, 0xAA, 0xBB)), false);

		byte[] usb = new byte[eit.length + 4];
		System.arraycopy(bytes('N', 'T', 0, eit.length), 0, usb, 0, 4);
		System.arraycopy(eit, 0, usb, 4, eit.length);
		assertTakenOnlyWhenWhole(usb, true);
	}


	@Test
	void readFullOdAnswerHoldsNumbersAndTexts() throws ModbusException {

		// The count 0x15 = 21 covers an 8-byte record with a 4-byte value and a 13-byte record
		// with a 9-byte text.
		ModbusMessage answer = rtuAnswer(withCrc(bytes(0x05, 0x41, 0x01, 0x15,
				0x10, 0x18, 0x01, 0x04, 0x6C, 0x02, 0x00, 0x00,
				0x10, 0x08, 0x00, 0x09, 'S', 't', 'a', 'n', 'd', '-', 'i', 'n', '!')));

		List<OdEntry> entries = ModbusUtil.parseReadFullOdMessage(answer.getData());

		assertEquals(2, entries.size());
		assertEquals(0x1018, entries.get(0).getIndex());
		assertEquals(1, entries.get(0).getSubIndex());
		assertEquals(Optional.of(0x26CL), entries.get(0).getlValue());
		assertEquals(0x1008, entries.get(1).getIndex());
		assertEquals(Optional.of("Stand-in!"), entries.get(1).getSValue());
	}


	@Test
	void fileIsSplitIntoBlocksOfDataMessages() {

		byte[] file = new byte[2500];

		for (int i = 0; i < file.length; i++) {

			file[i] = (byte) (i / 7);
		}

		List<List<ModbusMessageBuilder>> blocks = ModbusFileTransmit.getMessageBuilders(file);

		// 2500 bytes give blocks of 1024, 1024 and 452. At 240 bytes a message, a full block is 4
		// × 240 + 64, which is five messages, and the last block is 240 + 212, which is two.
		assertEquals(3, blocks.size());
		assertEquals(Arrays.asList(5, 5, 2), Arrays.asList(blocks.get(0).size(), blocks.get(1).size(),
				blocks.get(2).size()));

		// [block, message, counter byte, starting address, number of bytes, protocol options, first file byte]
		int[][] expected = {
			{1, 3, 3, 720, 240, 0xA1, 1024 + 720},
			{0, 4, 4, 960, 64, 0x21, 960},
			{2, 1, 1, 240, 212, 0x21, 2048 + 240}};

		// In these rows the counter byte is the message's place in its block, the starting address
		// is 240 times that place, and the first data byte is file[block × 1024 + address].
		// Options are 0xA1, with flag 0x80, inside a block, and 0x21 on the last message of blocks
		// 0 and 2, which still carry a counter byte.
		for (int[] e : expected) {

			ModbusMessage message = blocks.get(e[0]).get(e[1]).build();

			assertEquals(Optional.of((byte) e[2]), message.getCounterByte());
			assertEquals(Optional.of(e[3]), message.getStartingAddress());
			assertEquals(e[4], message.getNumberOfDataAvailable());
			assertEquals(e[4], message.getDataLength());
			assertEquals((byte) e[5], message.getProtocolOptions());
			assertEquals(file[e[6]], message.getData()[0]);
		}
	}
}
