/*
 * Stand-in for the motor controller: no controller exists on these machines, so this plain
 * stand-in plays one. It keeps an object dictionary in memory and computes every answer from the
 * request and that dictionary.
 */
package com.mitatro.standin;

import com.mitatro.jmodbus.ModbusUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Answers Modbus PDUs (the frame without address, checksum or MBAP header) as a controller would.
 *
 * <pre>
 * usage: tcp | serial /dev/ttyUSB&lt;n&gt; [--usb]
 *        [--vendor ID] [--old-firmware] [--failing-flash] [--program FILE]
 * </pre>
 */
public class StandInController {

	static final int PROGRAM_DATA = 0x1F50;
	static final int PROGRAM_CONTROL = 0x1F51;
	static final int FLASH_STATUS = 0x1F57;
	static final int BOOTLOADER = 0x2800;
	static final int SERVED_ARRAY = 0x2400;
	static final int REFUSED_ARRAY = 0x2500;

	private static final int BLOCK_SIZE = 1024;
	private static final int MAX_READ_FULL_DATA = 255;
	private static final int OPTIONAL_BYTES_MASK = 0x80 | 0x04 | 0x02;

	private static final int CONTROL_ERASE = 0x10;
	private static final int CONTROL_PREPARE = 0x11;
	private static final int CONTROL_WRITE = 0x12;

	private static final byte ILLEGAL_FUNCTION = 0x01;
	private static final byte ILLEGAL_DATA_ADDRESS = 0x02;
	private static final byte SUB_EXCEPTION_ABORT = 0x01;
	private static final int ABORT_OBJECT_MISSING = 0x06020000;

	/**
	 * Object dictionary, keyed by index &lt;&lt; 8 | subindex, values low byte first.
	 */
	private final NavigableMap<Integer, byte[]> od = new TreeMap<>();
	private final byte[] block = new byte[BLOCK_SIZE];
	private final ByteArrayOutputStream program = new ByteArrayOutputStream();
	private int blockEnd;
	private long flashResult;
	private Integer readFullCursor;
	private Path programFile;


	/**
	 * Builds the object dictionary.
	 *
	 * @param vendorId The vendor id at 0x1018 sub 1
	 * @param oldFirmware true for firmware older than 1646: it takes no NanoJ data
	 * @param failingFlash true if writing to flash fails
	 */
	public StandInController(long vendorId, boolean oldFirmware, boolean failingFlash) {

		put(0x1008, 0, "Stand-in motor controller".getBytes(StandardCharsets.ISO_8859_1));
		put(0x1018, 0, ModbusUtil.longToByteArray(4, 1));
		put(0x1018, 1, ModbusUtil.longToByteArray(vendorId, 4));
		put(0x1018, 2, ModbusUtil.longToByteArray(0x1646, 4));
		put(0x1018, 3, ModbusUtil.longToByteArray(0x10000, 4));
		put(0x1018, 4, ModbusUtil.longToByteArray(123456, 4));
		put(PROGRAM_CONTROL, 2, new byte[1]);
		put(FLASH_STATUS, 2, new byte[4]);
		put(BOOTLOADER, 0, ModbusUtil.longToByteArray(oldFirmware ? 1 : 2, 1));
		put(BOOTLOADER, 1, new byte[4]);
		put(0x6040, 0, new byte[2]);
		put(SERVED_ARRAY, 0, ModbusUtil.longToByteArray(64, 1));
		put(REFUSED_ARRAY, 0, ModbusUtil.longToByteArray(4, 1));

		for (int i = 1; i <= 64; i++) {

			put(SERVED_ARRAY, i, ModbusUtil.longToByteArray(1000 + i, 4));
		}

		for (int i = 1; i <= 4; i++) {

			put(REFUSED_ARRAY, i, ModbusUtil.longToByteArray(2000 + i, 4));
		}

		if (!oldFirmware) {

			od.put(PROGRAM_DATA << 8 | 2, new byte[0]);
		}

		flashResult = failingFlash ? 1 : 0;
	}


	private void put(int index, int subIndex, Byte[] value) {

		put(index, subIndex, ModbusUtil.toPrimitiveByteArray(value));
	}


	private void put(int index, int subIndex, byte[] value) {

		od.put(index << 8 | subIndex, value);
	}


	/**
	 * Answers one request.
	 *
	 * @param pdu The request, from the function code on
	 * @return The answer, from the function code on, or null when the controller restarts
	 * @throws IOException if the program cannot be written to its file
	 */
	public synchronized byte[] answer(byte[] pdu) throws IOException {

		byte functionCode = pdu[0];

		if (functionCode == ModbusUtil.FUNCTION_CODE_EIT && pdu.length >= 12) {

			return answerEit(pdu);

		} else if (functionCode == ModbusUtil.FUNCTION_CODE_READ_FULL_OD) {

			return answerReadFull(pdu, 0, 0xFFFFFF);

		} else if (functionCode == ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY && pdu.length >= 5) {

			int index = unsigned16(pdu, 3);
			return (index == REFUSED_ARRAY) ? new byte[] {(byte) (functionCode | 0x80), ILLEGAL_DATA_ADDRESS}
					: answerReadFull(pdu, index << 8, index << 8 | 0xFF);
		}

		return new byte[] {(byte) (functionCode | 0x80), ILLEGAL_FUNCTION};
	}


	private byte[] answerEit(byte[] pdu) throws IOException {

		boolean write = (pdu[2] & 0x01) == 0x01;
		int announced = Integer.bitCount(pdu[2] & OPTIONAL_BYTES_MASK);
		int optional = announced;

		// The frame's length tells whether a counter byte stands there that the options do not announce
		if (write && 12 + optional + unsigned16(pdu, 10 + optional) != pdu.length) {

			optional++;
		}

		int nodeId = 4 + optional;
		int key = unsigned16(pdu, nodeId + 1) << 8 | (pdu[nodeId + 3] & 0xFF);
		byte[] value = od.get(key);

		if (value == null) {

			byte[] abort = ModbusUtil.toPrimitiveByteArray(ModbusUtil.longToByteArray(ABORT_OBJECT_MISSING, 4));
			return new byte[] {(byte) (pdu[0] | 0x80), ModbusUtil.EXTENDED_EXCEPTION, 0, 5, SUB_EXCEPTION_ABORT,
					abort[0], abort[1], abort[2], abort[3]};
		}

		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(pdu, 0, 4 + announced);
		answer.write(pdu, nodeId, 6);

		if (write) {

			byte[] data = Arrays.copyOfRange(pdu, nodeId + 8, pdu.length);
			value = new byte[0];

			if (key == (PROGRAM_DATA << 8 | 2)) {

				int start = unsigned16(pdu, nodeId + 4);
				System.arraycopy(data, 0, block, start, data.length);
				blockEnd = Math.max(blockEnd, start + data.length);

			} else {

				od.put(key, data);
			}

			if (key == (PROGRAM_CONTROL << 8 | 2) && data.length > 0) {

				control(data[0]);
			}

			if (key == (BOOTLOADER << 8 | 1)) {

				String command = new String(data, StandardCharsets.ISO_8859_1);

				if (command.equals("rst1") || command.equals("boot")) {

					return null;
				}
			}

		} else if (key == (FLASH_STATUS << 8 | 2) && value[0] == CONTROL_WRITE) {

			od.put(key, ModbusUtil.toPrimitiveByteArray(ModbusUtil.longToByteArray(flashResult, 4)));
		}

		answer.write(ModbusUtil.getHighByte(value.length));
		answer.write(ModbusUtil.getLowByte(value.length));
		answer.write(value, 0, value.length);
		return answer.toByteArray();
	}


	private void control(byte command) throws IOException {

		if (command == CONTROL_ERASE) {

			program.reset();

		} else if (command == CONTROL_PREPARE) {

			blockEnd = 0;

		} else if (command == CONTROL_WRITE) {

			program.write(block, 0, blockEnd);
			blockEnd = 0;
			put(FLASH_STATUS, 2, ModbusUtil.longToByteArray(CONTROL_WRITE, 4));
		}

		if (programFile != null) {

			Files.write(programFile, program.toByteArray());
		}
	}


	/**
	 * The start message lists from the first key of the range, each next message goes on where
	 * the last answer ended, at most 255 data bytes an answer; past the last entry comes an error.
	 */
	private byte[] answerReadFull(byte[] pdu, int firstKey, int lastKey) {

		if (pdu[1] == ModbusUtil.SUBFUNCTION_READ_ALL_START_MESSAGE) {

			readFullCursor = firstKey;
		}

		ByteArrayOutputStream records = new ByteArrayOutputStream();

		if (readFullCursor != null && readFullCursor <= lastKey) {

			for (Integer key : od.subMap(readFullCursor, true, lastKey, true).keySet()) {

				byte[] value = od.get(key);

				if (records.size() + 4 + value.length > MAX_READ_FULL_DATA) {

					break;
				}

				records.write(key >> 16);
				records.write(key >> 8);
				records.write(key);
				records.write(value.length);
				records.write(value, 0, value.length);
				readFullCursor = key + 1;
			}
		}

		if (records.size() == 0) {

			readFullCursor = null;
			return new byte[] {(byte) (pdu[0] | 0x80), ILLEGAL_DATA_ADDRESS};
		}

		byte[] answer = new byte[3 + records.size()];
		answer[0] = pdu[0];
		answer[1] = pdu[1];
		answer[2] = (byte) records.size();
		System.arraycopy(records.toByteArray(), 0, answer, 3, records.size());
		return answer;
	}


	private static int unsigned16(byte[] data, int position) {

		return ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(Arrays.copyOfRange(data, position, position + 2));
	}


	/**
	 * Starts a stand-in controller as the arguments say.
	 *
	 * @param args See the usage in the class comment
	 * @return The running link; closing it stops the stand-in
	 * @throws IOException if the link cannot be opened
	 */
	public static Closeable start(String... args) throws IOException {

		long vendorId = 0x26c;
		boolean oldFirmware = false;
		boolean failingFlash = false;
		boolean usb = false;
		Path programFile = null;

		for (int i = 0; i < args.length; i++) {

			switch (args[i]) {
			case "--vendor":
				vendorId = Long.decode(args[++i]);
				break;
			case "--old-firmware":
				oldFirmware = true;
				break;
			case "--failing-flash":
				failingFlash = true;
				break;
			case "--program":
				programFile = Paths.get(args[++i]);
				break;
			case "--usb":
				usb = true;
				break;
			default:
				break;
			}
		}

		StandInController controller = new StandInController(vendorId, oldFirmware, failingFlash);
		controller.programFile = programFile;

		if (args.length > 0 && args[0].equals("tcp")) {

			return new StandInLink.Tcp(controller);

		} else if (args.length > 1 && args[0].equals("serial")) {

			return new StandInLink.Serial(controller, args[1], usb);
		}

		throw new IllegalArgumentException("usage: tcp | serial /dev/ttyUSB<n> [--usb] "
				+ "[--vendor ID] [--old-firmware] [--failing-flash] [--program FILE]");
	}


	public static void main(String[] args) throws Exception {

		Closeable link = start(args);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				link.close();
			} catch (IOException ignored) {
				// the process ends anyway
			}
		}));
		System.out.println("Stand-in controller running; stop it with Ctrl+C.");
		Thread.currentThread().join();
	}
}
