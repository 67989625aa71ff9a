package com.mitatro.jmodbus;

import com.mitatro.rs232.ISerialPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Talks to one controller over either serial RTU or Modbus TCP. Public OD access methods are
 * synchronized so that a request and its reply never interleave with another thread's traffic on
 * the shared port or socket.
 */
public class Device {

	public enum ModbusIssue {
		Hardware, WrongVendor, FirmwareVersion, NoIssue
	}

	public static final int REOPEN_TIME = 10000;

	/**
	 * Flash status reported while the controller is still writing to flash.
	 */
	private static final int FLASH_CONTROL_WRITE = 0x12;
	private static final int ILLEGAL_FLASH_STATUS = -1;

	private static final long NANOJ_FLASH_SUCCESS = 0;
	private static final int NANOJ_UPLOAD_TIMEOUT = 10 * 1000;
	private static final int NANOJ_BLOCK_UPLOAD_DELAY = 500;

	private static final int DEFAULT_TCP_MODBUS_PORT = 502;
	private static final int CONNECTION_RETRIES = 3;

	private static final int OD_INDEX_IDENTITY_OBJECT = 0x1018;
	private static final int OD_SUBINDEX_VENDOR_ID = 1;
	private static final long VENDOR_ID_MITATRO = 0x26c;

	private static final int OD_INDEX_CONTROL_WORD = 0x6040;
	private static final int OD_SUBINDEX_CONTROL_WORD = 0;
	private static final int OD_LENGTH_CONTROLWORD = 2;

	/**
	 * Zero requests no fixed length; the reply's own data size is used.
	 */
	private static final int ANY_BYTE_LENGTH = 0;

	/**
	 * Error in writing data to flash
	 */
	protected static final long WRITE_FLASH_ERROR = 0x1;
	/**
	 * Invalid flash address.
	 */
	protected static final long INVALID_FLASH_ADDRESS_ERROR = 0x2;

	/**
	 * Stays TcpIp unless the serial constructor is used.
	 */
	private ModbusMessage.TransportType transportType = ModbusMessage.TransportType.TcpIp;

	private ISerialPort hardware;
	private int address;

	private String ipAddress;
	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;

	/**
	 * Does not connect; the socket is opened on the first transmission.
	 */
	public Device(String ipAddress) throws ModbusException {
		this.ipAddress = ipAddress;
	}

	public Device(int address, ISerialPort hardware) {
		this.address = address;
		this.hardware = hardware;
		transportType = ModbusMessage.TransportType.Rtu;
	}

	public synchronized String readString(int index, int subIndex) throws ModbusException {
		ModbusMessageBuilder m = ModbusMessageBuilder.modbusMessage().withAccess(ModbusUtil.AccessType.read)
				.withIndex(index).withSubIndex(subIndex);

		ModbusMessage mm = delegateTransmit(m);

		checkForErrorMessage(mm);

		return mm.getDataAsString();

	}

	/**
	 * Reads a value from the OD with the given index and subIndex and returns
	 * the value or throws an {@link ModbusException} if the reading operation
	 * fails.
	 * The length is the number of bytes to read e.g. 4 bytes will read and cast a
	 * 32 bit integer, two bytes will read a 16 bit value.
	 *
	 * @param index Index in the OD.
	 * @param subIndex Subindex in the OD.
	 * @param length Length of the value in bytes.
	 * @return Value to be read.
	 * @throws ModbusException
	 */
	public synchronized long readOd(int index, int subIndex, int length) throws ModbusException {
		ModbusMessageBuilder m = ModbusMessageBuilder.modbusMessage().withAccess(ModbusUtil.AccessType.read)
				.withIndex(index).withSubIndex(subIndex).withNumberOfDataAvailable(length);

		ModbusMessage mm = delegateTransmit(m);

		checkForErrorMessage(mm);

		return ModbusUtil.byteArrayToLongLowByteFirst(mm.getData());
	}

	/**
	 * Reads a value from the OD with the given index and subIndex and returns
	 * the value or throws an {@link ModbusException} if the reading operation
	 * fails.
	 * No length is requested, the value is taken from whatever data the reply contains.
	 *
	 * @param index Index in the OD.
	 * @param subIndex Subindex in the OD.
	 * @return The value to be read.
	 * @throws ModbusException
	 */
	public synchronized long readOd(int index, int subIndex) throws ModbusException {
		ModbusMessageBuilder m = ModbusMessageBuilder.modbusMessage().withAccess(ModbusUtil.AccessType.read)
				.withIndex(index).withSubIndex(subIndex)
				.withNumberOfDataAvailable(ANY_BYTE_LENGTH);

		ModbusMessage mm = delegateTransmit(m);

		checkForErrorMessage(mm);

		// No length was requested, so the reply is converted without a length check.
		return ModbusUtil.uncheckedByteArrayToLongLowByteFirst(mm.getData());
	}

	/**
	 * Writes a value with the given length to a given position in the OD that
	 * is specified with index and subIndex.
	 *
	 * @param index Index in the OD.
	 * @param subIndex Subindex in the OD.
	 * @param length Length of the data to be written in bytes.
	 * @param value Value to write.
	 * @return True if the device answered with an error, otherwise false.
	 * @throws ModbusException When an error occurs during communication.
	 */
	public synchronized boolean writeOd(int index, int subIndex, int length, long value) throws ModbusException {
		Byte[] data = ModbusUtil.longToByteArray(value, length);
		ModbusMessageBuilder m = ModbusMessageBuilder.modbusMessage()
				.withAccess(ModbusUtil.AccessType.write).withIndex(index).withSubIndex(subIndex)
				.withNumberOfDataAvailable(length).withData(data);

		ModbusMessage mm = delegateTransmit(m);

		// A device error is returned, not thrown. Only communication failures throw.
		return mm.isError();
	}

	public synchronized ArrayList<OdEntry> readFullOd() throws ModbusException {
		ArrayList<OdEntry> list = new ArrayList<>();
		ModbusMessageBuilder messageBuilder = ModbusMessageBuilder.modbusMessage().withFunctionCode(ModbusUtil.FUNCTION_CODE_READ_FULL_OD)
				.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_START_MESSAGE);

		ModbusMessage answer = delegateTransmit(messageBuilder);

		if (!answer.isError()) {
			list.addAll(ModbusUtil.parseReadFullOdMessage(answer.getData()));
		}

		// The first error answer ends the listing; it is not reported as a failure.
		do {

			// The builder is reused, so the function code (and index for arrays) stays the same.
			// Only the MEI type switches to "next".
			messageBuilder.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_NEXT_MESSAGE);

			answer = delegateTransmit(messageBuilder);

			if (!answer.isError()) {
				list.addAll(ModbusUtil.parseReadFullOdMessage(answer.getData()));
			}

		} while (!answer.isError());

		return list;
	}

	public synchronized List<OdEntry> readFullArray(int index) throws ModbusException {
		List<OdEntry> list = new ArrayList<>();
		ModbusMessageBuilder messageBuilder = ModbusMessageBuilder.modbusMessage().withFunctionCode(ModbusUtil.FUNCTION_CODE_READ_FULL_ARRAY)
				.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_START_MESSAGE).withIndex(index).withData(new Byte[0]);

		ModbusMessage answer = delegateTransmit(messageBuilder);

		// If the device rejects the block read, the array is read entry by entry instead.
		if (answer.isError()) {
			return readFullArrayManually(index);
		} else {
			list.addAll(ModbusUtil.parseReadFullOdMessage(answer.getData()));
		}

		do {

			messageBuilder.withMeiType(ModbusUtil.SUBFUNCTION_READ_ALL_NEXT_MESSAGE);

			answer = delegateTransmit(messageBuilder);

			if (!answer.isError()) {
				list.addAll(ModbusUtil.parseReadFullOdMessage(answer.getData()));
			}

		} while (!answer.isError());

		return list;
	}

	synchronized List<OdEntry> readFullArrayManually(int index) throws ModbusException {
		List<OdEntry> list = new ArrayList<>();
		// Subindex 0 holds the highest subindex. A value of 3 reads subindexes 1 to 3, giving 4
		// entries in all.
		long maxSubIndex = readOd(index, 0);

		OdEntry first = new OdEntry(index, 0, 1);
		first.setValue(maxSubIndex);
		list.add(first);

		for (int i = 1; i <= maxSubIndex; i++) {
			// Every element is recorded with length 4, whatever its real size on the device.
			OdEntry entry = new OdEntry(index, i, 4);
			entry.setValue(readOd(index, i));
			list.add(entry);
		}

		return list;
	}

	/**
	 * Transmits a file with the given data to the controller and
	 * throws an exception if the transmission fails.
	 *
	 * @param nanoJData The NanoJ data to upload.
	 * @throws ModbusException Thrown on any kind of error.
	 */
	public synchronized void transmitFile(byte[] nanoJData) throws ModbusException, FirmwareNotSupportedException {

		// Order matters: erase, restart and wait 10 s, then prepare. Prepare is retried because
		// the controller is still coming back up. Data is sent last.
		sendDeleteFlashMessage();
		restartController(REOPEN_TIME);
		sendPrepareFlashMessage();
		sendDataToFlash(nanoJData);
	}

	public synchronized ModbusIssue testTransmission() {
		try {
			// A failed read closes the TCP socket so the next attempt reconnects from scratch.
			long vendorId = readOd(OD_INDEX_IDENTITY_OBJECT, OD_SUBINDEX_VENDOR_ID, 4);
			if (vendorId != VENDOR_ID_MITATRO) {
				return ModbusIssue.WrongVendor;
			}
		} catch (ModbusException e) {
			if (transportType == ModbusMessage.TransportType.TcpIp) {
				closeTcpConnection();
			}
			return ModbusIssue.Hardware;
		}

		try {
			// also test if firmware version is supported
			long ctrlWord = readOd(OD_INDEX_CONTROL_WORD, OD_SUBINDEX_CONTROL_WORD, OD_LENGTH_CONTROLWORD);
			// Writes back the value just read, so the device state is unchanged.
			writeOd(OD_INDEX_CONTROL_WORD, OD_SUBINDEX_CONTROL_WORD, OD_LENGTH_CONTROLWORD, ctrlWord);
		} catch (ModbusException e) {
			if (transportType == ModbusMessage.TransportType.TcpIp) {
				closeTcpConnection();
			}
			return ModbusIssue.FirmwareVersion;
		}

		return ModbusIssue.NoIssue;
	}

	private void sendDeleteFlashMessage() throws ModbusException {
		ModbusMessageBuilder deleteFlashMessageBuilder = ModbusFileTransmit.getDeleteFlashMessageBuilder();
		ModbusMessage answer = delegateTransmit(deleteFlashMessageBuilder);
		if (answer.isError()) {
			throw new ModbusException("Error erase flash, answer was: " + answer.toString());
		}

	}

	/**
	 * Restarts the attached controller.
	 *
	 * @param delayMs Delay in milliseconds before the serial hardware is tried
	 *            to reopen.
	 * @return True if restart was successful, otherwise false.
	 * @throws ModbusException If the firmware check fails or the waiting is interrupted.
	 */
	public boolean restartController(int delayMs) throws ModbusException {
		ModbusMessageBuilder restartControllerBuilder;
		// The restart message depends on the firmware, detected by an extra OD read.
		if (isPre1646FW()) {
			restartControllerBuilder = ModbusFileTransmit.getOldRestartControllerMessageBuilder();
		} else {
			restartControllerBuilder = ModbusFileTransmit.getRestartControllerMessageBuilder();
		}

		try {
			delegateTransmit(restartControllerBuilder);
		} catch (ModbusException ignored) {
			// the controller may restart without replying
		}

		// Serial: reopen the port after the delay and report whether it is open. TCP: drop the
		// socket so the next transmit reconnects, and report success after the wait.
		if (hardware != null) {
			hardware.closeAndReopen(delayMs);
			return hardware.isOpen();
		} else {
			closeTcpConnection();
			try {
				Thread.sleep(delayMs);
				return true;
			} catch (InterruptedException e) {
				throw new ModbusException("Waiting was interrupted", e);
			}
		}
	}

	/**
	 * Checks if the controller runs on a pre 1646 FW.
	 *
	 * @return true if the controller runs on a FW before 1646.
	 * @throws ModbusException If the value cannot be read.
	 */
	private boolean isPre1646FW() throws ModbusException {
		// At most 1 at subindex 0 of 0x2800 marks firmware older than 1646.
		long len = readOd(0x2800, 0);
		return len <= 1;
	}

	/**
	 * Closing the socket also closes its streams. The fields keep their references, and
	 * openTcpConnection replaces them once the socket is closed.
	 */
	public void closeTcpConnection() {
		try {
			if (socket != null && !socket.isClosed())
				socket.close();
			if (output != null)
				output.close();
			if (input != null)
				input.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Restarts the attached controller.
	 */
	@Deprecated
	public void restartController() {
		// Always sends the newer restart message, with no firmware check and no reopen.
		ModbusMessageBuilder restartControllerBuilder = ModbusFileTransmit.getRestartControllerMessageBuilder();

		try {
			delegateTransmit(restartControllerBuilder);
		} catch (Exception ignored) {
			// ignored on purpose, see comment in {@link Device#restartController(int)}
		}
	}

	/**
	 * Clears the data collected by the serial hardware.
	 */
	public void clearCollectedData() {
		// Only for a serial device; with the TCP constructor hardware is null.
		hardware.clearCollectedData();
	}

	/**
	 * An error answer to the very first data message means the firmware cannot take NanoJ uploads.
	 * Any later error is a plain transfer failure. Each block is followed by a write-to-flash
	 * command and a wait until it is stored.
	 */
	private void sendDataToFlash(byte[] nanoJData) throws ModbusException, FirmwareNotSupportedException {
		List<List<ModbusMessageBuilder>> messageList = ModbusFileTransmit.getMessageBuilders(nanoJData);
		boolean firstMessage = true;

		for (List<ModbusMessageBuilder> blockList : messageList) {
			for (ModbusMessageBuilder modbusMessageBuilder : blockList) {
				ModbusMessage answer = delegateTransmit(modbusMessageBuilder);
				if (answer.isError()) {
					if (firstMessage) {
						throw new FirmwareNotSupportedException("Firmware doesn't support the upload of NanoJ programs.");
					} else {
						throw new ModbusException("Error transmitting data, answer was: " + answer.toString());
					}
				}

				firstMessage = false;
			}

			ModbusMessageBuilder writeDataToFlashBuilder = ModbusFileTransmit.getWriteDataToFlashMessage();
			ModbusMessage answer = delegateTransmit(writeDataToFlashBuilder);
			if (answer.isError())
				throw new ModbusException("Error writing data to flash, answer was: " + answer.toString());

			blockUntilUploadedChunkIsStored();
		}
	}

	/**
	 * Checks and blocks while the device is busy writing data to flash.
	 * If there was an error while saving to flash or the device is not ready before the timeout has reached
	 * a {@link ModbusException} is thrown.
	 *
	 * @throws ModbusException On error or timeout.
	 */
	private void blockUntilUploadedChunkIsStored() throws ModbusException {
		// We will poll the OD in an extra thread until
		// the flashing is complete (or the timeout has been reached).
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// Polling runs on its own thread so the wait can be bounded by a timeout. The calling
		// thread still holds the device lock from transmitFile, so no other synchronized call can
		// interleave with the polls.
		Future<Long> pollingHandle = executor.submit(new Callable<Long>() {
			@Override
			public Long call() throws Exception {
				long status = ILLEGAL_FLASH_STATUS;
				do {
					ModbusMessageBuilder readFlashStatusBuilder = ModbusFileTransmit.getReadFlashStatusMessage();
					ModbusMessage answer = delegateTransmit(readFlashStatusBuilder);

					// A valid status reply carries exactly 4 data bytes.
					if (answer.isError() || answer.getDataLength() != 4)
						throw new ModbusException("Error reading flash status, answer was: " + answer.toString());

					// The sleep follows every read, including the last one. Each poll therefore
					// costs at least 500 ms, and about 20 polls fit into the 10 s timeout.
					try {
						Thread.sleep(NANOJ_BLOCK_UPLOAD_DELAY);
					} catch (InterruptedException e) {
						throw new ModbusException("Interrupted while waiting for NanoJ upload to succeed.");
					}
					status = ModbusUtil.byteArrayToLongLowByteFirst(answer.getData());
				} while (status == FLASH_CONTROL_WRITE); // while still flashing

				return status;
			}
		});

		// After polling the OD entry we can check the result:
		try {
			// Status 0 means success, 1 a write error and 2 an invalid address. Any other value is
			// reported as unknown.
			Long status = pollingHandle.get(NANOJ_UPLOAD_TIMEOUT, TimeUnit.MILLISECONDS);
			if (status == WRITE_FLASH_ERROR)
				throw new ModbusException("Controller returned with: An error occurred while writing to flash.");
			else if (status == INVALID_FLASH_ADDRESS_ERROR)
				throw new ModbusException("Controller returned with: Invalid flash address.");
			else if (status != NANOJ_FLASH_SUCCESS)
				throw new ModbusException("Controller returned with: Unknown error occurred while writing to flash.");

		} catch (InterruptedException | TimeoutException e) {
			throw new ModbusException("Unable to store uploaded chunk in flash.", e);
		} catch (ExecutionException e) {
			// Unwraps a ModbusException thrown by the poller, so callers see its original message.
			if (e.getCause() instanceof ModbusException)
				throw (ModbusException) e.getCause();
			else
				throw new ModbusException("Unknown error occurred while writing to flash.", e.getCause());
		} finally {
			// Interrupts a poller still sleeping after a timeout, so it does not keep talking to
			// the device.
			executor.shutdownNow();
		}
	}

	/**
	 * Sends the prepare flash message, retrying until the controller answers after the restart.
	 *
	 * @throws ModbusException
	 */
	private void sendPrepareFlashMessage() throws ModbusException {
		// Each attempt waits 2 s first. Only thrown communication errors count toward the limit of
		// 3. Error answers just retry without counting.
		boolean flashIsUnavailable = true;
		int timeoutCounter = 0;
		ModbusMessage answer = null;
		do {
			waitSomeTime(2000);
			ModbusMessageBuilder prepareFlashMessageBuilder = ModbusFileTransmit.getPrepareFlashMessage();
			try {
				answer = delegateTransmit(prepareFlashMessageBuilder);
			} catch (ModbusException ignore) {
				timeoutCounter++;
			}
			if (answer != null && !answer.isError())
				flashIsUnavailable = false;

			if (timeoutCounter >= CONNECTION_RETRIES) {
				throw new ModbusException("The controller did not came up after restart.");
			}
		} while (flashIsUnavailable);
	}

	/**
	 * Waits for the given time.
	 *
	 * @param timeInMs Time in milliseconds to wait.
	 * @throws ModbusException If the waiting is interrupted.
	 */
	private static void waitSomeTime(int timeInMs) throws ModbusException {
		try {
			Thread.sleep(timeInMs);
		} catch (InterruptedException ignored) {
			throw new ModbusException("Interrupt in timeout");
		}
	}

	/**
	 * Send byte array to controller
	 *
	 * @param mm message to transmit.
	 * @return the response.
	 */
	private ModbusMessage transmitRtuMessage(ModbusMessage mm) throws ModbusException {
		try {
			hardware.send(mm.toByteArray());
		} catch (ModbusException e) {
			throw new ModbusException("Problem transmitting message.", e);
		}

		byte[] result;
		try {
			result = hardware.receive();
		} catch (ModbusException | TimeoutException e) {
			throw new ModbusException("Problem receiving message", e);
		}
		return new ModbusMessage(result, ModbusUtil.Direction.Response, ModbusMessage.TransportType.Rtu);
	}

	/**
	 * Send byte array to controller
	 *
	 * @param mm message to transmit.
	 * @return the response.
	 */
	private ModbusMessage transmitTcpMessage(ModbusMessage mm) throws ModbusException {
		// The socket is opened lazily. A failed write closes it so the next call reconnects, and
		// only the message text of the IOException is kept.
		try {
			openTcpConnection();
			output.write(mm.toByteArray());
			output.flush();
		} catch (IOException e) {
			closeTcpConnection();
			throw new ModbusException(e.getMessage());
		}

		// task.get has no timeout of its own, so the TcpReader alone bounds how long a reply is
		// awaited.
		ExecutorService service = Executors.newFixedThreadPool(1);
		Future<List<Byte>> task = service.submit(new TcpReader(input, 1000));
		List<Byte> data = null;
		boolean success = false;

		try {
			data = task.get();
			success = true;
		} catch (InterruptedException ex) {
			throw new ModbusException("Interrupted", ex);
		} catch (ExecutionException ex) {
			throw new ModbusException("Failed to receive data from socket", ex);
		} finally {
			// Runs even when the read threw. With success false it only closes the connection on
			// empty data, and the original exception propagates.
			service.shutdownNow();
			checkForErrors(data, success);
		}

		return new ModbusMessage(ModbusUtil.toPrimitiveByteArray(data), ModbusUtil.Direction.Response, ModbusMessage.TransportType.TcpIp);
	}

	/**
	 * Checks the received data and closes the connection if there is none.
	 *
	 * @param data The data to check.
	 * @param success false if retrieving the data failed.
	 * @throws ModbusException If the data was retrieved without failure but is null or empty.
	 */
	public void checkForErrors(List<Byte> data, boolean success) throws ModbusException {
		// Empty or missing data closes the socket so the next request reconnects. It throws only
		// when the read itself completed.
		if (data == null || data.isEmpty()) {
			closeTcpConnection();
			if (success)
				throw new ModbusException("Timeout.");
		}
	}

	public void openTcpConnection() throws IOException {
		if (socket != null && !socket.isClosed()) {
			return; // Socket already open for communication.
		}

		// Standard Modbus TCP port, with keep-alive on the long-lived connection.
		socket = new Socket(ipAddress, DEFAULT_TCP_MODBUS_PORT);
		socket.setKeepAlive(true);
		input = new DataInputStream(socket.getInputStream());
		output = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Only RTU frames carry the slave address. TCP frames go to the connected socket.
	 */
	private ModbusMessage delegateTransmit(ModbusMessageBuilder modbusMessageBuilder) throws ModbusException {
		ModbusMessage answer = null;
		ModbusMessage mm = null;

		if (transportType == ModbusMessage.TransportType.Rtu) {
			mm = modbusMessageBuilder.withTransportType(ModbusMessage.TransportType.Rtu).withAddress(this.address)
					.build();

			answer = transmitRtuMessage(mm);
		} else {
			mm = modbusMessageBuilder.withTransportType(ModbusMessage.TransportType.TcpIp).build();

			answer = transmitTcpMessage(mm);
		}

		return answer;
	}

	/**
	 * Turns an error reply into an exception listing its data bytes in hex, e.g. bytes 1 and 10
	 * give "[0x01 0x0A ]". The reply is attached, so callers can inspect it.
	 */
	private static void checkForErrorMessage(ModbusMessage mm) throws ModbusException {
		if (mm.isError()) {
			StringBuilder sb = new StringBuilder("The request returned an error with the bytes [");
			for (Byte b : mm.getData()) {
				sb.append(String.format("0x%02X ", b));
			}
			sb.append("]");
			throw new ModbusException(sb.toString(), mm);
		}
	}
}
