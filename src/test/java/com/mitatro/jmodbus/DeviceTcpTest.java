package com.mitatro.jmodbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitatro.standin.StandInController;

import java.io.Closeable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of a Device over Modbus TCP, against the stand-in controller on 127.0.0.1.
 */
class DeviceTcpTest {

	private static final String LOCALHOST = "127.0.0.1";

	@TempDir
	Path temp;


	@Test
	void readsAndWritesOdEntries() throws Exception {

		try (Closeable standIn = StandInController.start("tcp")) {

			Device device = new Device(LOCALHOST);

			// writeOd gives false here, where the object exists, and true further down for 0x1234,
			// which the dictionary lacks.
			assertFalse(device.writeOd(0x6040, 0, 2, 0x1234));
			assertEquals(0x1234, device.readOd(0x6040, 0, 2));
			// Without a length, readOd still returns the two-byte value.
			assertEquals(0x1234, device.readOd(0x6040, 0));
			assertEquals("Stand-in motor controller", device.readString(0x1008, 0));

			// A missing object yields a ModbusException that holds the error answer.
			ModbusException e = assertThrows(ModbusException.class, () -> device.readOd(0x1234, 0, 4));
			assertTrue(e.getModbusMessage().get().isError());
			assertTrue(device.writeOd(0x1234, 0, 4, 1));
			device.closeTcpConnection();
		}
	}


	@Test
	void readsTheFullOdAcrossSeveralAnswers() throws Exception {

		try (Closeable standIn = StandInController.start("tcp")) {

			List<OdEntry> entries = new Device(LOCALHOST).readFullOd();

			// 82 is every default object in key order: 0x1008 first, then 0x1018 subs 0 to 4 with
			// vendor 0x26C at position 2, and 0x6040 last. The 65 eight-byte records of 0x2400
			// alone exceed the 255 data bytes of one answer.
			assertEquals(82, entries.size());
			assertEquals(Optional.of("Stand-in motor controller"), entries.get(0).getSValue());
			assertEquals(0x6040, entries.get(81).getIndex());
			assertEquals(Optional.of(0x26CL), entries.get(2).getlValue());
		}
	}


	@Test
	void readsArraysByBlockOrEntryByEntry() throws Exception {

		try (Closeable standIn = StandInController.start("tcp")) {

			Device device = new Device(LOCALHOST);
			// 0x2400 comes as sub 0 (the count 64) and subs 1 to 64, the last holding 1000 + 64.
			// For 0x2500 the controller answers illegal data address, yet the count 4 and the
			// values 2001 to 2004 still arrive.
			List<OdEntry> served = device.readFullArray(0x2400);
			List<OdEntry> refused = device.readFullArray(0x2500);

			assertEquals(65, served.size());
			assertEquals(Optional.of(1064L), served.get(64).getlValue());
			assertEquals(5, refused.size());
			assertEquals(Optional.of(4L), refused.get(0).getlValue());
			assertEquals(Optional.of(2004L), refused.get(4).getlValue());
		}
	}


	@Test
	void uploadsANanoJProgramBlockByBlock() throws Exception {

		// Seed 1 fixes the bytes. 2500 bytes need three 1024-byte blocks, and the file written at
		// each flash write must match them exactly.
		byte[] program = new byte[2500];
		new Random(1).nextBytes(program);
		Path stored = temp.resolve("program.bin");

		try (Closeable standIn = StandInController.start("tcp", "--program", stored.toString())) {

			new Device(LOCALHOST).transmitFile(program);
		}

		assertArrayEquals(program, Files.readAllBytes(stored));
	}


	@Test
	void uploadFailsOnOldFirmwareAndOnFlashErrors() throws Exception {

		try (Closeable standIn = StandInController.start("tcp", "--old-firmware")) {

			// With --old-firmware there is no 0x1F50 sub 2. With --failing-flash, 0x1F57 sub 2
			// reads 1 after the write command, and the upload fails with the message below.
			assertThrows(FirmwareNotSupportedException.class, () -> new Device(LOCALHOST).transmitFile(new byte[10]));
		}

		try (Closeable standIn = StandInController.start("tcp", "--failing-flash")) {

			ModbusException e = assertThrows(ModbusException.class,
					() -> new Device(LOCALHOST).transmitFile(new byte[10]));
			assertEquals("Controller returned with: An error occurred while writing to flash.", e.getMessage());
		}
	}


	@Test
	void testsTheLink() throws Exception {

		// With no listener the result is Hardware, and vendor 0x123 instead of the default 0x26C
		// gives WrongVendor.
		assertEquals(Device.ModbusIssue.Hardware, new Device(LOCALHOST).testTransmission());

		try (Closeable standIn = StandInController.start("tcp")) {

			assertEquals(Device.ModbusIssue.NoIssue, new Device(LOCALHOST).testTransmission());
		}

		try (Closeable standIn = StandInController.start("tcp", "--vendor", "0x123")) {

			assertEquals(Device.ModbusIssue.WrongVendor, new Device(LOCALHOST).testTransmission());
		}
	}


	@Test
	@SuppressWarnings("deprecation")
	void oldFirmwareRestartsWithBoot() throws Exception {

		try (Closeable standIn = StandInController.start("tcp", "--old-firmware")) {

			Device device = new Device(LOCALHOST);

			// Both restart commands are stored at 0x2800 sub 1 before StandInController returns
			// null instead of an answer, which is why they can be read back. Without an argument
			// the command is "rst1"; with 100 on old firmware it is "boot".
			device.restartController();
			assertEquals("rst1", device.readString(0x2800, 1));

			assertTrue(device.restartController(100));
			assertEquals("boot", device.readString(0x2800, 1));
		}
	}
}
