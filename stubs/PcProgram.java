/*
 * Stand-in of the mouse's PC program, the program on a PC that commands the gaming mouse and that
 * MouseHUD is the phone screen of. It is not that program: it holds a small mouse model in memory
 * (8 physical buttons and 4 virtual keys, 5 profiles, 4 DPI levels) and speaks the protocol as
 * FullscreenActivity reads and writes it:
 *   UDP 42291  discovery 'c' -> answer to the sender's port 42292 with name and PIN; gyro 'b' packets
 *   TCP 42290  info stream: text tables, then mouse info (kind 3); a connection that sends a 100-byte
 *              0x63 packet instead is a MouseMove
 *   TCP 42292  one 200-byte command a connection; the new mouse info goes out on the info stream
 * It prints one line for each packet or command it gets.
 * Run: java stubs/PcProgram.java [name] [pin]
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PcProgram {
	static final int INFO_PORT = 42290, UDP_PORT = 42291, COMMAND_PORT = 42292, APP_PORT = 42292;
	static final int BUTTONS = 12, PHYSICAL = 8;

	final String name;
	final int pin;
	/** Every line printed, for whoever runs the stand-in in-process. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	// the mouse model
	public int profile = 0, dpiLevel = 0, dynaDpiFlag = 0, reportRate = 1000;
	public final int[] dpiX = {16, 32, 64, 128}, dpiY = {16, 32, 64, 128};
	final String[] profileNames = {"Office", "Game", "Design", "Media", "Travel"};
	final int[] profileColors = {0x40C0FF, 0xFF4040, 0x40FF40, 0xFFC040, 0xC080FF};
	/** Original function of each button: type, op1, op2, op3. */
	final byte[][] original = {{4, 1, 0, 0}, {4, 2, 0, 0}, {4, 4, 0, 0}, {4, 8, 0, 0}, {4, 16, 0, 0},
			{15, -1, 0, 0}, {4, 0, 1, 0}, {4, 0, -1, 0}, {5, 0, 4, 0}, {5, 0, 5, 0}, {5, 0, 40, 0}, {5, 0, 41, 0}};
	/** Function set on each button of each profile (type 0: the original one). */
	public final byte[][][] function = new byte[5][BUTTONS][4];

	private ServerSocket infoServer, commandServer;
	private DatagramSocket udp;
	private volatile OutputStream info;

	public PcProgram(String name, int pin) {
		this.name = name;
		this.pin = pin;
	}

	public static void main(String[] args) throws IOException {
		new PcProgram(args.length > 0 ? args[0] : "PC", args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
	}

	public PcProgram start() throws IOException {
		infoServer = new ServerSocket(INFO_PORT);
		commandServer = new ServerSocket(COMMAND_PORT);
		udp = new DatagramSocket(UDP_PORT);
		thread(this::acceptInfo);
		thread(this::acceptCommands);
		thread(this::receiveUdp);
		print("listening as " + name + (pin != 0 ? " with PIN" : ""));
		return this;
	}

	public void close() throws IOException {
		infoServer.close();
		commandServer.close();
		udp.close();
		if (info != null)
			info.close();
	}

	interface Loop {
		void run() throws Exception;
	}

	private static void thread(Loop loop) {
		new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				// a closed socket ends its loop
			}
		}).start();
	}

	void print(String line) {
		System.out.println(line);
		log.add(line);
	}

	private void acceptInfo() throws IOException {
		while (true) {
			Socket sock = infoServer.accept();
			thread(() -> serveInfo(sock));
		}
	}

	/** A MouseMove writes its packet at once; the app's info stream never writes. */
	private void serveInfo(Socket sock) throws IOException {
		byte[] packet = new byte[100];
		sock.setSoTimeout(300);
		try {
			new DataInputStream(sock.getInputStream()).readFully(packet);
			if (packet[2] == 0x63)
				print("move " + le16(packet, 4) + " " + le16(packet, 6));
			sock.close();
			return;
		} catch (SocketTimeoutException e) {
			sock.setSoTimeout(0);
		}
		print("app connected from " + sock.getInetAddress().getHostAddress());
		info = sock.getOutputStream();
		sendTables();
		sendMouseInfo();
	}

	private void acceptCommands() throws IOException {
		while (true) {
			try (Socket sock = commandServer.accept()) {
				byte[] c = new byte[200];
				new DataInputStream(sock.getInputStream()).readFully(c);
				command(c);
			} catch (IOException e) {
				if (commandServer.isClosed())
					throw e;
			}
		}
	}

	/** Applies a command; the mouse info goes out again when the model changed. */
	void command(byte[] c) throws IOException {
		if (c[0] != 0x0c || c[1] != 0x12)
			return;
		byte[] before = mouseInfo();
		switch (c[2]) {
		case 1:
			dpiLevel = c[3] & 3;
			print("command 1: DPI level " + dpiLevel);
			break;
		case 2:
			profile = Math.floorMod(c[3], 5);
			print("command 2: profile " + profile);
			break;
		case 3:
			dpiX[c[3] & 3] = c[4] & 0xFF;
			dpiY[c[3] & 3] = c[5] & 0xFF;
			print("command 3: DPI " + (c[3] & 3) + " X " + (c[4] & 0xFF) + " Y " + (c[5] & 0xFF));
			break;
		case 4:
			function[c[3] % 5][c[4] % BUTTONS] = new byte[] {c[5], c[6], c[7], c[8]};
			print("command 4: profile " + c[3] + " button " + c[4] + " type " + (c[5] & 0xFF) + " op " + (c[6] & 0xFF) + " " + (c[7] & 0xFF) + " " + (c[8] & 0xFF));
			break;
		case 0x0d:
			function[c[3] % 5][c[4] % BUTTONS] = new byte[] {0x0d, c[5], c[6], 0};
			print("command 13: profile " + c[3] + " button " + c[4] + " macro " + ((c[5] & 0xFF) | (c[6] & 0xFF) << 8)
					+ " parent " + ((c[7] & 0xFF) | (c[8] & 0xFF) << 8));
			break;
		case 0x0a:
			print(String.format("command 10: virtual keys 0x%06x", (c[3] & 0xFF) | (c[4] & 0xFF) << 8 | (c[5] & 0xFF) << 16));
			return;
		default:
			print("command " + c[2] + ": unknown");
			return;
		}
		if (!Arrays.equals(before, mouseInfo()))
			sendMouseInfo();
	}

	private void receiveUdp() throws IOException {
		byte[] buf = new byte[100];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			udp.receive(p);
			if (buf[0] == 'c') {
				print("discovery from " + p.getAddress().getHostAddress());
				byte[] answer = new byte[100];
				text(answer, 3, name, 32);
				answer[96] = (byte) pin;
				answer[97] = (byte) (pin >> 8);
				udp.send(new DatagramPacket(answer, answer.length, p.getAddress(), APP_PORT));
			} else if (buf[0] == 'b')
				print("gyro " + le16(buf, 2) + " " + le16(buf, 4));
		}
	}

	/** A signed 16-bit little-endian number, as MouseMove and the gyro packets carry x and y. */
	static short le16(byte[] p, int at) {
		return (short) ((p[at] & 0xFF) | (p[at + 1] << 8));
	}

	/** UTF-16LE text, cut to fit max bytes with a terminating zero. */
	static void text(byte[] p, int at, String s, int max) {
		byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
		System.arraycopy(b, 0, p, at, Math.min(b.length, max - 2));
	}

	static byte[] packet(int kind, int sub) {
		byte[] p = new byte[400];
		p[0] = 12;
		p[1] = 18;
		p[2] = (byte) kind;
		p[3] = (byte) sub;
		return p;
	}

	/** Writes a packet on the info stream. */
	public synchronized void send(byte[] p) throws IOException {
		if (info != null)
			info.write(p);
	}

	/** Numbered texts: valid, index, text, one entry every size bytes from 4. */
	private void sendIndexed(int sub, int size, String[] texts) throws IOException {
		byte[] p = packet(0, sub);
		for (int i = 0, n = 0; i < texts.length; i++)
			if (texts[i] != null) {
				p[4 + n * size] = 1;
				p[5 + n * size] = (byte) i;
				text(p, 6 + n * size, texts[i], size - 2);
				n++;
			}
		send(p);
	}

	private void sendPairs(int sub, int from, int[][] pairs) throws IOException {
		byte[] p = packet(0, sub);
		p[4] = (byte) pairs.length;
		for (int i = 0; i < pairs.length; i++) {
			p[from + i * 2] = (byte) pairs[i][0];
			p[from + i * 2 + 1] = (byte) pairs[i][1];
		}
		send(p);
	}

	private void sendMacro(int type, int id, int parent, String key, String name) throws IOException {
		byte[] p = packet(0, 10);
		p[4] = (byte) type;
		p[5] = (byte) id;
		p[6] = (byte) (id >> 8);
		p[7] = (byte) parent;
		p[8] = (byte) (parent >> 8);
		text(p, 10, key, 310);
		text(p, 320, name, 80);
		send(p);
	}

	void sendTables() throws IOException {
		int[] keyCodes = {4, 5, 6, 7, 30, 40, 41, 43, 44, 58};
		String[] keyNames = {"A", "B", "C", "D", "1", "Enter", "Esc", "Tab", "Space", "F1"};
		byte[] p = packet(0, 1);
		for (int i = 0; i < 10; i++) {
			p[4 + i * 37] = (byte) keyCodes[i];
			text(p, 5 + i * 37, keyNames[i], 36);
		}
		send(p);
		int[] mediaCodes = {547, 404, 402, 387, 226, 234, 233, 205, 181, 182};
		String[] mediaNames = {"Home page", "My computer", "Calculator", "Media player", "Mute", "Volume down",
				"Volume up", "Play/Pause", "Next track", "Previous track"};
		p = packet(0, 2);
		for (int i = 0; i < 10; i++) {
			p[4 + i * 38] = (byte) mediaCodes[i];
			p[5 + i * 38] = (byte) (mediaCodes[i] >> 8);
			text(p, 6 + i * 38, mediaNames[i], 36);
		}
		send(p);
		sendIndexed(3, 76, new String[] {"Default", "Disable", null, null, "Mouse", "Keyboard", "Multimedia"});
		sendIndexed(4, 38, new String[] {"Left button", "Right button", "Middle button", "Back", "Forward",
				"Wheel up", "Wheel down", "Tilt left", "Tilt right"});
		sendPairs(5, 5, new int[][] {{0, 4}, {0, 5}, {1, 6}, {0, 40}, {0, 41}, {4, 43}, {0, 44}, {0, 58}});
		sendIndexed(6, 38, new String[] {"Mouse", "Keyboard", "Advanced", "Macro", "User Macro", "Macro (mouse)", "Circle"});
		int[] functionKeys = {29 << 24, 30 << 24, 31 << 24, 0x14505000, 0x0fff0000, 0x0f00ff00, 15 << 24, 21 << 24, 18 << 24};
		String[] functionNames = {"Circle keys", "Circle keys (hold)", "Circle keys (back)", "Fire key", "DPI up",
				"DPI down", "DPI X/Y", "Profile cycle", "Sensor switch"};
		p = packet(0, 7);
		for (int i = 0; i < 9; i++) {
			for (int b = 0; b < 4; b++)
				p[4 + i * 40 + b] = (byte) (functionKeys[i] >> (24 - 8 * b));
			text(p, 8 + i * 40, functionNames[i], 36);
		}
		send(p);
		String[] messages = {"OK", "Cancel", "Button function", "Virtual key", "Not connected", "Exit MouseHUD?",
				"Disconnect from PC?", "PIN", "Wrong PIN"};
		p = packet(0, 8);
		for (int i = 0; i < 9; i++)
			text(p, 4 + i * 42, messages[i], 42);
		send(p);
		sendPairs(9, 6, new int[][] {{0, 4}, {0, 5}, {0, 6}});
		send(packet(0, 11));
		sendMacro(255, 1, 0, "Macros", "Macros");
		sendMacro(1, 2, 1, "Macros\\Copy", "Copy");
		sendMacro(1, 3, 1, "Macros\\Triple click", "Triple click");
	}

	void sendMouseInfo() throws IOException {
		send(mouseInfo());
	}

	/** Mouse info, kind 3, of the current profile. */
	public byte[] mouseInfo() {
		byte[] p = packet(3, reportRate);
		p[4] = (byte) (reportRate >> 8);
		p[5] = 3;
		p[6] = PHYSICAL;
		p[7] = (byte) profile;
		p[10] = (byte) (profileColors[profile] >> 16);
		p[11] = (byte) (profileColors[profile] >> 8);
		p[12] = (byte) profileColors[profile];
		text(p, 13, profileNames[profile], 26);
		p[99] = (byte) dpiLevel;
		p[100] = (byte) 200;
		for (int i = 0; i < 4; i++) {
			p[101 + i * 2] = (byte) dpiX[i];
			p[102 + i * 2] = (byte) dpiY[i];
		}
		p[111] = (byte) dynaDpiFlag;
		p[112] = 4;
		for (int i = 0; i < BUTTONS; i++) {
			System.arraycopy(function[profile][i], 0, p, 113 + i * 8, 4);
			System.arraycopy(original[i], 0, p, 117 + i * 8, 4);
			p[350 + i] = (byte) i;
		}
		p[388] = BUTTONS;
		p[389] = BUTTONS;
		p[393] = 6;
		p[394] = 7;
		return p;
	}
}
