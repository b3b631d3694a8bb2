/*
 * Stand-in for the PC program that receives a photo sent from FunnyEffects over Bluetooth. It
 * registers a btspp service on the local (here: BlueCove's emulated) radio, answers the phone's
 * handshake byte 1 with 1, reads the 8-byte header (0x50 0x41 0x57 0xB4 and the big-endian payload
 * length), writes exactly that many payload bytes to the file named by its argument, and prints the
 * byte count and the image size and effect that the payload (a saved DataPack) holds.
 *
 * Run: java -Dbluecove.stack=emulator PhotoReceiver received.bin
 */
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class PhotoReceiver {

	/** Service class of the receiver; the phone finds it through the RFCOMM protocol UUID. */
	static final String SERVICE_UUID = "46554E4E594546464543545350433031";

	/** The phone drops the last character of the service name it shows. */
	static final String SERVICE_NAME = "FunnyEffects PC ";

	private static final byte[] MAGIC = { 0x50, 0x41, 0x57, (byte) 0xB4 };

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: PhotoReceiver <output file>");
			System.exit(2);
		}
		StreamConnectionNotifier service = (StreamConnectionNotifier) Connector
				.open("btspp://localhost:" + SERVICE_UUID + ";name=" + SERVICE_NAME);
		System.out.println("Waiting on " + LocalDevice.getLocalDevice().getBluetoothAddress());
		StreamConnection connection = service.acceptAndOpen();
		try {
			byte[] payload = receive(connection);
			FileOutputStream file = new FileOutputStream(args[0]);
			file.write(payload);
			file.close();
			System.out.println("Received " + payload.length + " bytes: " + describe(payload));
		} finally {
			connection.close();
			service.close();
		}
	}

	/** Runs the phone's protocol on one connection and gives the payload. */
	static byte[] receive(StreamConnection connection) throws IOException {
		DataInputStream in = connection.openDataInputStream();
		OutputStream out = connection.openOutputStream();
		int b;
		// The phone repeats the handshake byte until it reads the answer; every 1 is answered.
		while ((b = in.read()) == 1) {
			out.write(1);
			out.flush();
		}
		byte[] header = new byte[4];
		header[0] = (byte) b;
		in.readFully(header, 1, 3);
		for (int i = 0; i < MAGIC.length; i++) {
			if (header[i] != MAGIC[i]) {
				throw new IOException("not a photo header");
			}
		}
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		return payload;
	}

	/** Reads the saved DataPack: "imgw", "imgh", the image and the "effect" string. */
	static String describe(byte[] payload) throws IOException {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
		String[] found = new String[3];
		readItems(in, payload.length, found);
		return "image " + found[0] + "x" + found[1] + ", effect " + found[2];
	}

	private static void readItems(DataInputStream in, int length, String[] found) throws IOException {
		int end = in.available() - length;
		while (in.available() > end) {
			int type = in.read();
			String name = readString(in);
			if (type == 1) {
				String value = readString(in);
				if (name.equals("effect")) {
					found[2] = value;
				}
			} else if (type == 2) {
				int w = in.readUnsignedShort();
				int h = in.readUnsignedShort();
				in.skipBytes(w * h * 3);
				found[0] = "" + w;
				found[1] = "" + h;
			} else if (type == 3) {
				readItems(in, in.readInt(), found);
			} else if (type == 4) {
				in.readInt();
			} else if (type == 5) {
				in.read();
			} else {
				throw new IOException("unknown item type " + type);
			}
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		byte[] chars = new byte[in.readUnsignedShort()];
		in.readFully(chars);
		return new String(chars, "ISO-8859-1");
	}
}
