/*
 * Part of the stand-in for the motor controller: its two links, Modbus TCP on 127.0.0.1 port 502
 * and Modbus RTU on the far end of a socat pty pair.
 */
package com.mitatro.standin;

import com.mitatro.jmodbus.ModbusUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * The links over which the stand-in controller answers.
 */
public class StandInLink {

	private static final int MODBUS_TCP_PORT = 502;
	private static final int MBAP_LENGTH = 7;
	/**
	 * A request frame ends after 20 ms with no new byte, whatever the baud rate; the Modbus RTU
	 * standard instead ends a frame after a silence of 3.5 character times.
	 */
	private static final int FRAME_GAP_MS = 20;
	private static final byte ASCII_CHAR_N = 'N';
	private static final byte ASCII_CHAR_T = 'T';


	private static Thread startDaemon(Runnable runnable) {

		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}


	/**
	 * Modbus TCP on 127.0.0.1 port 502. A restart closes the connection.
	 */
	static class Tcp implements Closeable {

		private final StandInController controller;
		private final ServerSocket server = new ServerSocket();
		private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
		private final Thread acceptor;


		Tcp(StandInController controller) throws IOException {

			this.controller = controller;
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), MODBUS_TCP_PORT));
			acceptor = startDaemon(this::acceptConnections);
		}


		private void acceptConnections() {

			try {
				while (true) {

					Socket socket = server.accept();
					connections.add(socket);
					startDaemon(() -> serve(socket));
				}
			} catch (IOException closed) {
				// the stand-in was stopped
			}
		}


		private void serve(Socket socket) {

			try (Socket s = socket) {

				DataInputStream input = new DataInputStream(s.getInputStream());

				while (true) {

					byte[] header = new byte[MBAP_LENGTH];
					input.readFully(header);
					byte[] pdu = new byte[ModbusUtil.byteArrayTo16BitIntegerHighByteFirst(
							Arrays.copyOfRange(header, 4, 6)) - 1];
					input.readFully(pdu);
					byte[] answer = controller.answer(pdu);

					if (answer == null) {

						return;
					}

					byte[] frame = Arrays.copyOf(header, MBAP_LENGTH + answer.length);
					frame[4] = ModbusUtil.getHighByte(answer.length + 1);
					frame[5] = ModbusUtil.getLowByte(answer.length + 1);
					System.arraycopy(answer, 0, frame, MBAP_LENGTH, answer.length);
					s.getOutputStream().write(frame);
				}
			} catch (IOException | RuntimeException e) {
				// the connection ends
			} finally {
				connections.remove(socket);
			}
		}


		@Override
		public void close() throws IOException {

			server.close();

			for (Socket socket : connections) {

				socket.close();
			}

			try {
				// the port is free only once the accepting thread has left
				acceptor.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}


	/**
	 * Modbus RTU on the far end of a pty pair; a frame ends when no byte follows for a moment. A
	 * restart leaves the request unanswered.
	 */
	static class Serial implements Closeable {

		private final StandInController controller;
		private final PtyPair pty;
		private final boolean usb;
		private volatile boolean running = true;


		Serial(StandInController controller, String portName, boolean usb) throws IOException {

			this.controller = controller;
			this.usb = usb;
			pty = new PtyPair(portName);
			startDaemon(this::serve);
		}


		private void serve() {

			SerialPort farEnd = pty.getFarEnd();
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			long lastByte = 0;

			while (running) {

				try {
					int count = farEnd.getInputBufferBytesCount();

					if (count > 0) {

						frame.write(farEnd.readBytes(count));
						lastByte = System.currentTimeMillis();

					} else if (frame.size() > 0 && System.currentTimeMillis() - lastByte >= FRAME_GAP_MS) {

						byte[] answer = answer(frame.toByteArray());
						frame.reset();

						if (answer != null) {

							farEnd.writeBytes(answer);
						}

					} else {

						Thread.sleep(1);
					}
				} catch (SerialPortException | IOException | RuntimeException e) {
					frame.reset();
				} catch (InterruptedException e) {
					return;
				}
			}
		}


		private byte[] answer(byte[] frame) throws IOException {

			if (usb) {

				if (frame.length < 4 || frame[0] != ASCII_CHAR_N || frame[1] != ASCII_CHAR_T) {

					return null;
				}

				frame = Arrays.copyOfRange(frame, 4, frame.length);
			}

			if (frame.length < 4 || !Arrays.equals(crc(frame, frame.length - 2),
					Arrays.copyOfRange(frame, frame.length - 2, frame.length))) {

				return null;
			}

			// The request is answered whatever address its first byte holds, and the answer
			// repeats that address; a Modbus RTU slave under the standard answers only its own
			// address and sends no answer to the broadcast address 0.
			byte[] answer = controller.answer(Arrays.copyOfRange(frame, 1, frame.length - 2));

			if (answer == null) {

				return null;
			}

			byte[] reply = new byte[answer.length + 3];
			reply[0] = frame[0];
			System.arraycopy(answer, 0, reply, 1, answer.length);
			System.arraycopy(crc(reply, reply.length - 2), 0, reply, reply.length - 2, 2);

			if (!usb) {

				return reply;
			}

			byte[] usbReply = new byte[reply.length + 4];
			usbReply[0] = ASCII_CHAR_N;
			usbReply[1] = ASCII_CHAR_T;
			usbReply[2] = ModbusUtil.getHighByte(reply.length);
			usbReply[3] = ModbusUtil.getLowByte(reply.length);
			System.arraycopy(reply, 0, usbReply, 4, reply.length);
			return usbReply;
		}


		private static byte[] crc(byte[] frame, int length) {

			return ModbusUtil.calculateCRC(ModbusUtil.toObjectByteArray(frame), 0, length);
		}


		@Override
		public void close() {

			running = false;
			pty.close();
		}
	}
}
