/*
 * Connects to one controller and prints the link test result, the vendor id from 0x1018 sub 1, the
 * name from 0x1008 and every object dictionary entry. The first argument picks the link. A listed
 * port name gives serial RTU at 115200 baud, 8 data bits, one stop bit and no parity. Anything
 * else is used as a TCP address. The same link is closed at the end.
 */
package com.mitatro.jmodbus.example;

import com.mitatro.jmodbus.Device;
import com.mitatro.jmodbus.OdEntry;
import com.mitatro.rs232.ISerialPort;
import com.mitatro.rs232.SerialPortJssc;
import com.mitatro.rs232.SerialPortListWrapper;

import java.util.Arrays;

/**
 * The library's example: tests the link to a controller, reads its vendor id and name, and lists
 * its object dictionary.
 *
 * <pre>
 * usage: &lt;IP address&gt; | &lt;serial port&gt; [--usb]
 * </pre>
 */
public class ReadController {

	public static void main(String[] args) throws Exception {

		SerialPortJssc port = null;
		Device device;

		// A name that is not in the port list is always taken as an IP address, even if it was
		// meant as a port.
		if (Arrays.asList(SerialPortListWrapper.getComPortNames()).contains(args[0])) {

			boolean usb = args.length > 1 && args[1].equals("--usb");
			port = new SerialPortJssc(args[0], usb, SerialPortJssc.ProtocolType.Modbus);
			port.open(ISerialPort.Baudrate.BAUD_115200, ISerialPort.DataBits.BITS_8, ISerialPort.StopBits.STOP_1,
					ISerialPort.ParityBit.PARITY_NONE, 500);
			device = new Device(1, port);

		} else {

			device = new Device(args[0]);
		}

		System.out.println("Link: " + device.testTransmission());
		System.out.println(String.format("Vendor id: 0x%X", device.readOd(0x1018, 1, 4)));
		System.out.println("Device name: " + device.readString(0x1008, 0));

		for (OdEntry entry : device.readFullOd()) {

			System.out.println(entry);
		}

		// port is set only on the serial path, so null here means the TCP link is the one to
		// close.
		if (port != null) {

			port.close();

		} else {

			device.closeTcpConnection();
		}
	}
}
