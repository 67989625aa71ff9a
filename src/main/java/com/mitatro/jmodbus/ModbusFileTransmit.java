package com.mitatro.jmodbus;

import static com.mitatro.jmodbus.ModbusUtil.FUNCTION_CODE_EIT;
import static com.mitatro.jmodbus.ModbusUtil.SUBFUNCTION_EIT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import com.mitatro.jmodbus.ModbusUtil.AccessType;

/**
 * 
 * Takes Data and packs it in message packages that can be transmitted.
 *
 */
public class ModbusFileTransmit {
	private static final long RESET_1_COMMAND = 0x31747372;
	private static final long BOOT_COMMAND = 0x746F6F62;// "boot"
	private static final int MAX_BLOCK_SIZE = 1024; // Maximum block size. File is divided into this
	private static final int MESSAGE_DATA_SIZE = 240; // Maximum number of bytes used per message
	/**
	 * Evaluates to ceil(1024 / 240) = 5: four full 240-byte messages (960 bytes) plus one of 64
	 * bytes fill a full block.
	 */
	private static final int TRANSMITS_PER_BLOCK = new Double((Math.ceil((double) MAX_BLOCK_SIZE
		/ (double) MESSAGE_DATA_SIZE))).intValue(); // How many data messages are sent per transfer block

	/**
	 * Splits the data into blocks of data messages
	 * 
	 * @param file
	 *            the data to transmit
	 * @return one list of message builders per block
	 */
	public static List<List<ModbusMessageBuilder>> getMessageBuilders(byte[] file) {
		// Rounds up, so a 2500-byte file gives 3 blocks, the last holding 452 bytes. An empty file
		// gives 0 blocks and an empty list.
		int numberOfBlocks = new Double(Math.ceil(((double) file.length) / ((double) MAX_BLOCK_SIZE))).intValue();
		int startPointer = 0;
		int endPointer = MESSAGE_DATA_SIZE;

		// This is what we'll return
		List<List<ModbusMessageBuilder>> retList = new ArrayList<>();
		// Loop through every block and split it into messages
		for (int blockNumber = 0; blockNumber < numberOfBlocks; blockNumber++) {
			// Currently processed block is added to the retList
			List<ModbusMessageBuilder> blockList = new ArrayList<>();
			retList.add(blockList);
			// Update pointers for the further loop
			startPointer = blockNumber * MAX_BLOCK_SIZE;
			endPointer = startPointer + MESSAGE_DATA_SIZE;
			// Trims the first message of a block that ends before 240 bytes. For a 100-byte file
			// this gives one message of bytes 0 to 100.
			int firstMessageEnd = Math.min(startPointer + MESSAGE_DATA_SIZE, file.length);

			if (endPointer >= firstMessageEnd) {
				endPointer = firstMessageEnd;
			}

			// Loop through the block and add the resulting message builders into blockList
			for (int transactionNumber = 0; transactionNumber < TRANSMITS_PER_BLOCK; transactionNumber++) {
				ModbusMessageBuilder dataMessageBuilder = generateDataMessageBuilder();
				dataMessageBuilder.withData(Arrays.copyOfRange(file, startPointer, endPointer));
				// Counter byte numbers the messages within the block
				dataMessageBuilder.withCounterByte(Optional.of(new Byte((byte) (transactionNumber & 0xFF))));
				// Amount of data in this message
				dataMessageBuilder.withNumberOfDataAvailable(endPointer - startPointer);
				// The address is the offset inside the current block. For example, file offset
				// 2288 becomes 240.
				dataMessageBuilder.withStartingAddress(startPointer % MAX_BLOCK_SIZE);

				// More data follows in this block
				if (endPointer < (MAX_BLOCK_SIZE * (blockNumber + 1)) && endPointer < (file.length)) {
					// Sent as 0xA1 while more messages follow in this block.
					dataMessageBuilder.withProtocolOptions((byte) (0xA0 | 0x01));
					blockList.add(dataMessageBuilder);
				} else { // End of block or file is reached, finish the transmit
					// Sent as 0x21 for the last message of a block or of the file.
					dataMessageBuilder.withProtocolOptions((byte) (0x20 | 0x01));

					blockList.add(dataMessageBuilder);
					// Leaves the block as soon as its closing message is queued, so no empty
					// message follows.
					break;
				}
				startPointer = endPointer;
				endPointer = startPointer + MESSAGE_DATA_SIZE;
				// The next slice must stop at the block boundary or at the file end. This makes
				// the fifth slice of a full block 960 to 1024.
				int blockEnd = Math.min(MAX_BLOCK_SIZE * (blockNumber + 1), file.length);

				if (endPointer >= blockEnd) {
					endPointer = blockEnd;
				}
			}
		}
		return retList;
	}

	/**
	 * Get command that deletes the flash (Starts the flash controller operation)
	 */
	static ModbusMessageBuilder getDeleteFlashMessageBuilder() {
		ModbusMessageBuilder deleteFlashMessageBuilder = ModbusMessageBuilder.modbusMessage().withAccess(AccessType.write)
			.withMeiType(SUBFUNCTION_EIT).withFunctionCode(FUNCTION_CODE_EIT).withIndex(0x1F51).withSubIndex(2).withNodeId(1);
		deleteFlashMessageBuilder.withStartingAddress(0);
		deleteFlashMessageBuilder.withData(new byte[] {0x10});
		deleteFlashMessageBuilder.withNumberOfDataAvailable(1);
		return deleteFlashMessageBuilder;
	}

	/**
	 * Get command that will restart the controller
	 */
	static ModbusMessageBuilder getRestartControllerMessageBuilder() {
		// The four command bytes go to object 0x2800 sub 1. Their count becomes the data length.
		return createRebootCommand(ModbusUtil.longToByteArray(RESET_1_COMMAND, 4));
	}

	/**
	 * raw implementation to reboot old controllers
	 */
	static ModbusMessageBuilder getOldRestartControllerMessageBuilder() {
		return createRebootCommand(ModbusUtil.longToByteArray(BOOT_COMMAND, 4));
	}

	protected static ModbusMessageBuilder createRebootCommand(Byte[] data) {
		ModbusMessageBuilder rebootMessageBuilder = ModbusMessageBuilder.modbusMessage().withAccess(AccessType.write)
			.withMeiType(SUBFUNCTION_EIT).withFunctionCode(FUNCTION_CODE_EIT).withIndex(0x2800).withSubIndex(1)
			.withNodeId(1);
		rebootMessageBuilder.withStartingAddress(0);
		rebootMessageBuilder.withData(data);
		// The data length always follows the array passed in, whatever its size.
		rebootMessageBuilder.withNumberOfDataAvailable(data.length);
		return rebootMessageBuilder;
	}

	/**
	 * Get command that prepares the flash for programming
	 */
	static ModbusMessageBuilder getPrepareFlashMessage() {
		ModbusMessageBuilder prepareFlashMessageBuilder = ModbusMessageBuilder.modbusMessage().withAccess(AccessType.write)
			.withMeiType(SUBFUNCTION_EIT).withFunctionCode(FUNCTION_CODE_EIT).withIndex(0x1F51).withSubIndex(2).withNodeId(1);
		prepareFlashMessageBuilder.withStartingAddress(0);
		// This differs from the delete and write-to-flash commands only in this one byte written
		// to 0x1F51 sub 2.
		prepareFlashMessageBuilder.withData(new byte[] {0x11});
		prepareFlashMessageBuilder.withNumberOfDataAvailable(1);

		return prepareFlashMessageBuilder;
	}

	/**
	 * Get command that writes the transmitted data into the flash memory
	 */
	public static ModbusMessageBuilder getWriteDataToFlashMessage() {
		ModbusMessageBuilder writeDataMessageBuilder = ModbusMessageBuilder.modbusMessage().withAccess(AccessType.write)
			.withMeiType(SUBFUNCTION_EIT).withFunctionCode(FUNCTION_CODE_EIT).withIndex(0x1F51).withSubIndex(2).withNodeId(1);
		writeDataMessageBuilder.withStartingAddress(0);
		writeDataMessageBuilder.withData(new byte[] {0x12});
		writeDataMessageBuilder.withNumberOfDataAvailable(1);
		return writeDataMessageBuilder;

	}

	/**
	 * Creates a builder for a data message to object 0x1F50
	 */
	private static ModbusMessageBuilder generateDataMessageBuilder() {
		// Callers still have to set the data, counter, length, address and protocol options.
		ModbusMessageBuilder dataMessageBuilder = ModbusMessageBuilder.modbusMessage().withAccess(AccessType.write)
			.withMeiType(SUBFUNCTION_EIT).withFunctionCode(FUNCTION_CODE_EIT).withIndex(0x1F50).withSubIndex(2)
			.withNodeId(1);
		return dataMessageBuilder;
	}

	/**
	 * Get a message object that can be used to poll for the flash operation being done.
	 */
	public static ModbusMessageBuilder getReadFlashStatusMessage() {
		ModbusMessageBuilder readFlashStatusMessageBuilder = ModbusMessageBuilder.modbusMessage().withAccess(AccessType.read)
			.withMeiType(SUBFUNCTION_EIT).withFunctionCode(FUNCTION_CODE_EIT).withIndex(0x1F57).withSubIndex(2).withNodeId(1);
		readFlashStatusMessageBuilder.withStartingAddress(0);
		// This read sends no payload and sets no data length.
		readFlashStatusMessageBuilder.withData(new byte[] {});
		return readFlashStatusMessageBuilder;
	}
}
