/*
 * Runs Device over Modbus RTU through SerialPortJssc on socat pty pairs, with StandInController at
 * the far end, and feeds SPI bytes to the far end by hand. Each test links its own port name,
 * /dev/ttyUSB41 to 44.
 */
package com.mitatro.rs232;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.jmodbus.Device;
import com.mitatro.standin.PtyPair;
import com.mitatro.standin.StandInController;

import java.io.Closeable;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Modbus RTU through SerialPortJssc on a socat pty pair, with the stand-in controller on its far
 * end, and SPI frames written on the far end by the test.
 */
class SerialPortJsscTest {

	private static final int RX_TIMEOUT_MS = 500;


	private static SerialPortJssc open(String portName, boolean isUsbDevice, SerialPortJssc.ProtocolType type)
			throws Exception {

		SerialPortJssc port = new SerialPortJssc(portName, isUsbDevice, type);
		// These are the same settings as in ReadController: 115200 baud, 8 data bits, 1 stop bit
		// and no parity.
		port.open(ISerialPort.Baudrate.BAUD_115200, ISerialPort.DataBits.BITS_8, ISerialPort.StopBits.STOP_1,
				ISerialPort.ParityBit.PARITY_NONE, RX_TIMEOUT_MS);
		return port;
	}


	@Test
	void readsAndWritesOverRtu() throws Exception {

		try (Closeable standIn = StandInController.start("serial", "/dev/ttyUSB41")) {

			// A new SerialPortJssc is not open before open() is called.
			assertFalse(new SerialPortJssc("/dev/ttyUSB41", false, SerialPortJssc.ProtocolType.Modbus).isOpen());
			SerialPortJssc port = open("/dev/ttyUSB41", false, SerialPortJssc.ProtocolType.Modbus);
			// Every Device here uses address 5.
			Device device = new Device(5, port);

			assertFalse(device.writeOd(0x6040, 0, 2, 0x0102));
			assertEquals(0x0102, device.readOd(0x6040, 0, 2));
			assertEquals(0x0102, device.readOd(0x6040, 0));
			assertEquals("Stand-in motor controller", device.readString(0x1008, 0));
			port.close();
			assertFalse(port.isOpen());
		}
	}


	@Test
	void readsAndWritesAsUsbDevice() throws Exception {

		try (Closeable standIn = StandInController.start("serial", "/dev/ttyUSB42", "--usb")) {

			SerialPortJssc port = new SerialPortJssc("/dev/ttyUSB42", true, SerialPortJssc.ProtocolType.Modbus);
			// This overload takes the baud rate as a plain int, and here it uses even parity.
			port.open(115200, ISerialPort.DataBits.BITS_8, ISerialPort.StopBits.STOP_1,
					ISerialPort.ParityBit.PARITY_EVEN, RX_TIMEOUT_MS);
			Device device = new Device(5, port);

			assertFalse(device.writeOd(0x6040, 0, 2, 0x0304));
			assertEquals(0x0304, device.readOd(0x6040, 0, 2));
			port.close();
		}
	}


	@Test
	void restartFindsThePortAgainInThePortList() throws Exception {

		try (Closeable standIn = StandInController.start("serial", "/dev/ttyUSB43")) {

			// The socat link must appear among the names from SerialPortListWrapper, which
			// ReadController checks to choose the serial path.
			assertTrue(Arrays.asList(SerialPortListWrapper.getComPortNames()).contains("/dev/ttyUSB43"));

			SerialPortJssc port = open("/dev/ttyUSB43", false, SerialPortJssc.ProtocolType.Modbus);
			Device device = new Device(5, port);

			// On default firmware (0x2800 sub 0 holds 2) the restart stores "rst1", while old
			// firmware in DeviceTcpTest ends with "boot".
			assertTrue(device.restartController(200));
			assertEquals("rst1", device.readString(0x2800, 1));
			port.close();
		}
	}


	@Test
	void spiFrameIsReturnedOnlyWhenWhole() throws Exception {

		try (PtyPair pty = new PtyPair("/dev/ttyUSB44")) {

			SerialPortJssc port = open("/dev/ttyUSB44", false, SerialPortJssc.ProtocolType.Spi);
			// receive blocks, so it runs on another thread while the test writes to the far end.
			CompletableFuture<byte[]> frame = CompletableFuture.supplyAsync(() -> {
				try {
					return port.receive();
				} catch (Exception e) {
					// A Supplier cannot throw checked exceptions, so they are wrapped.
					throw new IllegalStateException(e);
				}
			});

			// With 00 03 in bytes 2 and 3 the frame here is seven bytes: after these five the
			// future is still pending, and after the next two it completes with all seven.
			pty.getFarEnd().writeBytes(new byte[] {0x01, 0x02, 0x00, 0x03, 0x0A});
			// The pause gives receive time to take in the first five bytes before the check. It
			// stays under the 500 ms passed to open.
			Thread.sleep(200);
			assertFalse(frame.isDone());

			pty.getFarEnd().writeBytes(new byte[] {0x0B, 0x0C});
			assertArrayEquals(new byte[] {0x01, 0x02, 0x00, 0x03, 0x0A, 0x0B, 0x0C}, frame.get());
			port.close();
		}
	}
}
