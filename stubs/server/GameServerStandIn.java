/*
 * Stands in for the game's server (TCP game connection) and its web endpoints (HTTP), for
 * running and testing the client on one machine. Written from the client's own code: the framing
 * and opcodes of org.alredor.core.net, the configuration frame that
 * org.alredor.core.util.ServerConfigurationRefreshFrame checks, and the login that
 * org.alredor.core.net.PacketHandler sends. No game logic.
 *
 * Run: java stubs/server/GameServerStandIn.java [gamePort] [webRoot] [httpPort]
 *      (defaults 43594, stubs/server/web, 8080; both listen on 127.0.0.1 only)
 *
 * Game connection: every packet is [length hi][length lo][opcode][payload], the length counting
 * the whole frame. Numbers are big-endian; a string is a two-byte length and UTF-8 bytes.
 *  - KEY_REQUEST (19) is answered with the configuration frame (opcode 19): server name, welcome
 *    name, 39 bytes, welcome text, 2 bytes, logo id, 41 flag bytes, RSA exponent and modulus in
 *    decimal, 3 bytes. The RSA key is made at start. Flag bytes 0..5 are, in order,
 *    S_WANT_CUSTOM_LANDSCAPE, S_ITEMS_ON_DEATH_MENU, S_SPAWN_AUCTION_NPCS, S_WANT_QUEST_MENUS,
 *    S_WANT_SKILL_MENUS, S_ZOOM_VIEW_TOGGLE.
 *  - LOGIN (0): flags byte, two-byte length, RSA block (byte 10, username, password). Answered
 *    with one byte: 0 accepted, 3 invalid username or password (an empty password). An accepted
 *    connection gets the configuration frame and the state set so far, then every packet the
 *    client sends is printed.
 *
 * Console: a line without a leading '/' is sent as a server text message ("\n" = line break).
 * Commands (sent at once and again to each new login):
 *   /inv ID AMOUNT ...            inventory (up to 30 pairs; no pairs = empty)
 *   /bank ID AMOUNT ...           bank contents
 *   /equip SLOT ID ...            worn items by slot 0..13
 *   /stat INDEX CURRENT BASE [XP] one stat
 *   /quest ID STAGE NAME...       a quest's stage (below 0 done, 0 not started) and name
 *   /detail QUEST KEY VALUE       a quest detail flag
 *   /qp POINTS                    quest points
 *   /guide ID TITLE | WHO | WHERE | REQUIREMENT; ... | REWARD; ...
 *                                 a quest's guide text (opcode 8)
 *   /skillguide INDEX NAME | item|npc ID ROW NAME = REQUIREMENTS; ...
 *                                 a skill's name and guide rows (opcode 9)
 *   /name ACCOUNT [DISPLAY...]    the local player's names
 *   /rank GROUP                   the local player's group (0 owner, 1 admin, 2 super mod,
 *                                 3 mod, 5 dev, 7 event mod, 8 player mod, 9 tester, 10 user)
 *   /account DAYS IP STATUS...    the account's last login, days ago (-1 first login, 0 today), its IP,
 *                                 and subscription status, e.g. gold (opcode 174)
 *   /pos X Z                      the local player's position
 *   /players NAME[:GROUP] ...     other players in view
 *   /npcs ID X Y ...              NPCs in view
 *   /ground ID AMOUNT X Y ...     ground items in view
 *   /zoom ZOOM                    the camera zoom saved for the player (opcode 237; the client's
 *                                 zoom saves, opcode 236, set it too and are echoed)
 *   /sound NAME                   plays NAME.wav from the client's sound cache (opcode 204, not replayed)
 *   /pouch OPEN KILLS ID:AMOUNT[:L] ...  pouch slots (opcode 171, not replayed): open 1/0, boss kills
 *                                 (-1 unknown), up to 5 slots, ID -1 empty, L locked
 *   /lootroll ROLL ITEM AMOUNT SECONDS STATE [WINNER]  a party loot roll (opcode 172, not replayed;
 *                                 state 4 closes the popup)
 *   /quickgear loc OBJECT X Y | snap SELECTED SLOTS CAPACITY MASK ID:AMOUNT ... | close
 *                                 quick gear kits (opcode 173, not replayed)
 *   /flag INDEX 0|1               one of the 41 configuration flag bytes (resends the frame)
 *   /worldupdate REVISION ZIPFILE [UUID]  a live world update (opcode 47, not replayed): schema 1,
 *                                 revision (i64), uuid, type "LANDSCAPE", payload length (i32),
 *                                 payload SHA-256 hex, collision 0, relocation 0, min client
 *                                 version 0 (i16), then the zip of sector entries ("h0x52y52")
 *   /help
 *
 * HTTP: each request is answered from the file webRoot/METHOD/PATH, or webRoot/METHOD/PATH@ACTION
 * when the request names an action (query parameter, form field or JSON field "action") and that
 * file exists; 404 otherwise. Every request is printed with its body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServerStandIn {
	// Opcodes, as in org.alredor.core.net.Opcodes.
	static final int OUT_LOGIN = 0, OUT_KEY_REQUEST = 19, OUT_COMMAND = 38, OUT_PING = 67, OUT_LOGOUT = 102,
		OUT_QUICK_GEAR = 112, OUT_CLIENT_SETTING = 62, OUT_CAMERA_ZOOM = 236, OUT_CHAT = 216, OUT_INTERFACE = 199,
		OUT_ITEM_COMMAND = 90;
	static final int IN_QUEST_STAGE = 5, IN_QUEST_DETAIL = 6, IN_QUEST_POINTS = 7, IN_QUEST_GUIDE = 8, IN_SKILL_GUIDE = 9, IN_CONFIGURATION = 19,
		IN_LOCAL_PLAYER = 25, IN_POSITION = 26, IN_PLAYERS = 27, IN_BANK = 42, IN_INVENTORY = 53,
		IN_EQUIPMENT = 54, IN_PING_REPLY = 67, IN_NPCS = 79, IN_GROUND_ITEMS = 99, IN_MESSAGE = 131,
		IN_STAT = 159, IN_WORLD_UPDATE = 47, IN_CAMERA_ZOOM = 237, IN_PLAY_SOUND = 204,
		IN_KRAMPUS_POUCH = 171, IN_PARTY_LOOT_ROLL = 172, IN_QUICK_GEAR = 173, IN_ACCOUNT_DETAILS = 174;
	static final int RESPONSE_ACCEPTED = 0, RESPONSE_INVALID_CREDENTIALS = 3;

	final BigInteger exponent;
	final BigInteger modulus;
	final BigInteger privateExponent;
	final byte[] flags = new byte[41];
	/** Last packet of each kind set on the console, replayed to every new login. */
	final Map<String, byte[]> state = new LinkedHashMap<String, byte[]>();
	final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	final ServerSocket gameSocket;
	String accountName = "";
	String displayName = "";
	int group = 10;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 43594;
		File webRoot = new File(args.length > 1 ? args[1] : "stubs/server/web");
		int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
		GameServerStandIn server = new GameServerStandIn(port);
		int httpBound = server.serveHttp(httpPort, webRoot);
		println("Game server on 127.0.0.1:" + server.gameSocket.getLocalPort() + ", HTTP on 127.0.0.1:" + httpBound
			+ " from " + webRoot.getPath() + "; /help lists the commands");
		new Thread(server::acceptLoop, "accept").start();
		server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		System.exit(0);
	}

	GameServerStandIn(int port) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		exponent = ((RSAPublicKey) pair.getPublic()).getPublicExponent();
		modulus = ((RSAPublicKey) pair.getPublic()).getModulus();
		privateExponent = ((RSAPrivateKey) pair.getPrivate()).getPrivateExponent();
		gameSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	static synchronized void println(String line) {
		System.out.println(line);
		System.out.flush();
	}

	void acceptLoop() {
		while (!gameSocket.isClosed()) {
			try {
				Socket socket = gameSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "client-" + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				if (!gameSocket.isClosed()) {
					println("accept failed: " + e);
				}
			}
		}
	}

	// ---- game connection ----

	final class Session {
		final Socket socket;
		final OutputStream out;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException e) {
				println("send failed: " + e.getMessage());
			}
		}
	}

	void serve(Socket socket) {
		Session session = null;
		String who = socket.getRemoteSocketAddress().toString();
		try {
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			session = new Session(socket);
			for (;;) {
				int length;
				try {
					length = in.readUnsignedShort();
				} catch (IOException end) {
					break;
				}
				byte[] packet = new byte[length - 2];
				in.readFully(packet);
				Reader r = new Reader(packet);
				int opcode = r.u8();
				if (opcode == OUT_KEY_REQUEST) {
					println("[" + who + "] key request");
					session.send(configurationFrame());
				} else if (opcode == OUT_LOGIN) {
					if (!login(session, r, who)) {
						break;
					}
				} else if (sessions.contains(session)) {
					print(session, opcode, r, who);
				} else {
					println("[" + who + "] packet " + opcode + " before login; closing");
					break;
				}
			}
		} catch (Exception e) {
			println("[" + who + "] " + e);
		} finally {
			if (session != null && sessions.remove(session)) {
				println("[" + who + "] disconnected");
			}
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	boolean login(Session session, Reader r, String who) {
		int loginFlags = r.u8();
		byte[] block = r.bytes(r.u16());
		Reader plain = new Reader(new BigInteger(1, block).modPow(privateExponent, modulus).toByteArray());
		if (plain.u8() != 10) {
			println("[" + who + "] login block does not decrypt; closing");
			return false;
		}
		String user = plain.string();
		String pass = plain.string();
		boolean accepted = !pass.isEmpty();
		println("[" + who + "] login user=" + user + " reconnecting=" + ((loginFlags & 1) != 0)
			+ (accepted ? " accepted" : " rejected: empty password"));
		session.send(new byte[] {(byte) (accepted ? RESPONSE_ACCEPTED : RESPONSE_INVALID_CREDENTIALS)});
		if (!accepted) {
			return false;
		}
		sessions.add(session);
		session.send(configurationFrame());
		if (!accountName.isEmpty()) {
			session.send(localPlayerFrame());
		}
		synchronized (state) {
			for (byte[] frame : state.values()) {
				session.send(frame);
			}
		}
		return true;
	}

	void print(Session session, int opcode, Reader r, String who) {
		String text;
		switch (opcode) {
			case OUT_COMMAND:
				text = "command ::" + r.string();
				break;
			case OUT_CHAT:
				text = "chat: " + r.string();
				break;
			case OUT_PING: {
				int sequence = r.i32();
				session.send(frame(IN_PING_REPLY, new Writer().i32(sequence)));
				text = "ping " + sequence;
				break;
			}
			case OUT_ITEM_COMMAND:
				text = "item command slot " + r.u16();
				break;
			case OUT_LOGOUT:
				text = "logout";
				break;
			case OUT_QUICK_GEAR: {
				String[] actions = {"close", "select", "clear", "save", "load"};
				int action = r.u8();
				text = "quick gear " + (action < actions.length ? actions[action] : "action " + action) + " slot " + r.u8();
				break;
			}
			case OUT_CLIENT_SETTING:
				text = "setting " + r.string() + " = " + r.string();
				break;
			case OUT_INTERFACE:
				text = interfaceAction(r);
				break;
			case OUT_CAMERA_ZOOM: {
				// Kept like a console setting: echoed now and sent again at each login.
				int zoom = r.u16();
				set("zoom", frame(IN_CAMERA_ZOOM, new Writer().i16(zoom)));
				text = "camera zoom " + zoom + " saved";
				break;
			}
			default:
				text = "opcode " + opcode + " payload " + r.hexRest();
		}
		println("[" + who + "] " + text);
	}

	static String interfaceAction(Reader r) {
		int kind = r.u8();
		if (kind == 15) {
			String[] actions = {"close", "withdraw", "deposit", "empty", "alerts", "keep-1"};
			int action = r.u8();
			String text = "pouch " + (action < actions.length ? actions[action] : "action " + action);
			if (action == 1) {
				text += " slot " + r.i32() + " amount " + r.i32();
			} else if (action == 2) {
				text += " inventory index " + r.i32() + " amount " + r.i32();
			} else if (action == 4) {
				text += " " + (r.i32() != 0 ? "on" : "off");
			}
			return text;
		}
		if (kind == 0x0C) {
			int vote = r.u8();
			return "loot roll " + (vote == 0x0A ? "want" : vote == 0x0B ? "pass" : "vote " + vote) + " roll " + r.i32();
		}
		return "interface " + kind + " payload " + r.hexRest();
	}

	byte[] configurationFrame() {
		Writer w = new Writer();
		w.line("Stand-in").line("Stand-in");
		w.raw(new byte[39]);
		w.line("Welcome");
		w.raw(new byte[2]);
		w.line("0");
		synchronized (flags) {
			w.raw(flags.clone());
		}
		w.line(exponent.toString()).line(modulus.toString());
		w.raw(new byte[3]);
		return frame(IN_CONFIGURATION, w);
	}

	byte[] localPlayerFrame() {
		return frame(IN_LOCAL_PLAYER, new Writer().string(accountName).string(displayName).u8(group));
	}

	static byte[] frame(int opcode, Writer payload) {
		byte[] body = payload.toBytes();
		int length = body.length + 3;
		byte[] frame = new byte[length];
		frame[0] = (byte) (length >> 8);
		frame[1] = (byte) length;
		frame[2] = (byte) opcode;
		System.arraycopy(body, 0, frame, 3, body.length);
		return frame;
	}

	void broadcast(byte[] frame) {
		for (Session session : sessions) {
			session.send(frame);
		}
	}

	/** Keeps the frame for later logins and sends it to everyone logged in. */
	void set(String key, byte[] frame) {
		synchronized (state) {
			state.put(key, frame);
		}
		broadcast(frame);
	}

	// ---- console ----

	void console(BufferedReader input) throws IOException {
		String line;
		while ((line = input.readLine()) != null) {
			try {
				if (line.startsWith("/")) {
					command(line.trim().split("\\s+"));
				} else if (!line.isEmpty()) {
					broadcast(frame(IN_MESSAGE, new Writer().string(line.replace("\\n", "\n"))));
					println("message sent to " + sessions.size() + " client(s)");
				}
			} catch (RuntimeException e) {
				println("bad command: " + e + " (/help lists the commands)");
			}
		}
	}

	void command(String[] a) {
		switch (a[0]) {
			case "/inv": {
				Writer w = new Writer().u8((a.length - 1) / 2);
				for (int i = 1; i + 1 < a.length; i += 2) {
					w.i16(Integer.parseInt(a[i])).i64(Long.parseLong(a[i + 1]));
				}
				set("inv", frame(IN_INVENTORY, w));
				break;
			}
			case "/bank": {
				Writer w = new Writer().i16((a.length - 1) / 2);
				for (int i = 1; i + 1 < a.length; i += 2) {
					w.i16(Integer.parseInt(a[i])).i64(Long.parseLong(a[i + 1]));
				}
				set("bank", frame(IN_BANK, w));
				break;
			}
			case "/equip": {
				int[] slots = new int[14];
				java.util.Arrays.fill(slots, -1);
				for (int i = 1; i + 1 < a.length; i += 2) {
					slots[Integer.parseInt(a[i])] = Integer.parseInt(a[i + 1]);
				}
				Writer w = new Writer().u8(slots.length);
				for (int id : slots) {
					w.i16(id);
				}
				set("equip", frame(IN_EQUIPMENT, w));
				break;
			}
			case "/stat":
				set("stat:" + a[1], frame(IN_STAT, new Writer().u8(Integer.parseInt(a[1])).u8(Integer.parseInt(a[2]))
					.u8(Integer.parseInt(a[3])).i32(a.length > 4 ? Integer.parseInt(a[4]) : 0)));
				break;
			case "/quest":
				set("quest:" + a[1], frame(IN_QUEST_STAGE, new Writer().i16(Integer.parseInt(a[1]))
					.i32(Integer.parseInt(a[2])).string(join(a, 3))));
				break;
			case "/detail":
				set("detail:" + a[1] + ":" + a[2], frame(IN_QUEST_DETAIL, new Writer().i16(Integer.parseInt(a[1]))
					.string(a[2]).i32(Integer.parseInt(a[3]))));
				break;
			case "/qp":
				set("qp", frame(IN_QUEST_POINTS, new Writer().i16(Integer.parseInt(a[1]))));
				break;
			case "/guide": {
				String[] parts = join(a, 2).split("\\|", -1);
				Writer w = new Writer().i16(Integer.parseInt(a[1])).string(part(parts, 0)).string(part(parts, 1))
					.string(part(parts, 2));
				for (int field = 3; field <= 4; field++) {
					String[] items = part(parts, field).isEmpty() ? new String[0] : part(parts, field).split("\\s*;\\s*");
					w.u8(items.length);
					for (String item : items) {
						w.string(item);
					}
				}
				set("guide:" + a[1], frame(IN_QUEST_GUIDE, w));
				break;
			}
			case "/skillguide": {
				String[] parts = join(a, 2).split("\\|", 2);
				String[] rows = parts.length < 2 || parts[1].trim().isEmpty() ? new String[0] : parts[1].trim().split("\\s*;\\s*");
				Writer w = new Writer().u8(Integer.parseInt(a[1])).string(parts[0].trim()).u8(rows.length);
				for (String row : rows) {
					String[] f = row.split("\\s+", 3);
					String[] text = f[2].split("\\s*=\\s*", 2);
					w.u8(f[0].equals("npc") ? 1 : 0).i16(Integer.parseInt(f[1])).string(text[0].trim())
						.string(text.length > 1 ? text[1].trim() : "");
				}
				set("skillguide:" + a[1], frame(IN_SKILL_GUIDE, w));
				break;
			}
			case "/name":
				accountName = a[1];
				displayName = a.length > 2 ? join(a, 2) : a[1];
				set("player", localPlayerFrame());
				break;
			case "/rank":
				group = Integer.parseInt(a[1]);
				set("player", localPlayerFrame());
				break;
			case "/account":
				set("account", frame(IN_ACCOUNT_DETAILS, new Writer().i32(Integer.parseInt(a[1])).string(a[2]).string(join(a, 3))));
				break;
			case "/pos":
				set("pos", frame(IN_POSITION, new Writer().i16(Integer.parseInt(a[1])).i16(Integer.parseInt(a[2]))));
				break;
			case "/players": {
				Writer w = new Writer().i16(a.length - 1);
				for (int i = 1; i < a.length; i++) {
					String[] parts = a[i].split(":");
					w.string(parts[0]).u8(parts.length > 1 ? Integer.parseInt(parts[1]) : 10);
				}
				set("players", frame(IN_PLAYERS, w));
				break;
			}
			case "/npcs": {
				Writer w = new Writer().i16((a.length - 1) / 3);
				for (int i = 1; i + 2 < a.length; i += 3) {
					w.i16(Integer.parseInt(a[i])).i16(Integer.parseInt(a[i + 1])).i16(Integer.parseInt(a[i + 2]));
				}
				set("npcs", frame(IN_NPCS, w));
				break;
			}
			case "/ground": {
				Writer w = new Writer().i16((a.length - 1) / 4);
				for (int i = 1; i + 3 < a.length; i += 4) {
					w.i16(Integer.parseInt(a[i])).i64(Long.parseLong(a[i + 1])).i16(Integer.parseInt(a[i + 2]))
						.i16(Integer.parseInt(a[i + 3]));
				}
				set("ground", frame(IN_GROUND_ITEMS, w));
				break;
			}
			case "/flag":
				synchronized (flags) {
					flags[Integer.parseInt(a[1])] = (byte) Integer.parseInt(a[2]);
				}
				broadcast(configurationFrame());
				break;
			case "/worldupdate": {
				byte[] zip;
				try {
					zip = Files.readAllBytes(new File(a[2]).toPath());
				} catch (IOException e) {
					println("cannot read " + a[2] + ": " + e.getMessage());
					return;
				}
				String sha;
				try {
					sha = String.format("%064x", new BigInteger(1, java.security.MessageDigest.getInstance("SHA-256").digest(zip)));
				} catch (java.security.NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				}
				broadcast(frame(IN_WORLD_UPDATE, new Writer().u8(1).i64(Long.parseLong(a[1]))
					.string(a.length > 3 ? a[3] : "update-" + a[1]).string("LANDSCAPE").i32(zip.length).string(sha)
					.u8(0).u8(0).i16(0).raw(zip)));
				break;
			}
			case "/zoom":
				set("zoom", frame(IN_CAMERA_ZOOM, new Writer().i16(Integer.parseInt(a[1]))));
				break;
			case "/pouch": {
				Writer w = new Writer().u8(Integer.parseInt(a[1])).u8(a.length - 3);
				for (int i = 3; i < a.length; i++) {
					String[] f = a[i].split(":");
					w.i16(Integer.parseInt(f[0])).i32(Integer.parseInt(f[1])).u8(f.length > 2 && f[2].equals("L") ? 1 : 0);
				}
				broadcast(frame(IN_KRAMPUS_POUCH, w.i32(Integer.parseInt(a[2]))));
				break;
			}
			case "/lootroll":
				broadcast(frame(IN_PARTY_LOOT_ROLL, new Writer().i32(Integer.parseInt(a[1])).i16(Integer.parseInt(a[2]))
					.i32(Integer.parseInt(a[3])).u8(Integer.parseInt(a[4])).u8(Integer.parseInt(a[5]))
					.string(a.length > 6 ? join(a, 6) : "")));
				break;
			case "/quickgear": {
				Writer w = new Writer();
				if (a[1].equals("loc")) {
					w.u8(0).i16(Integer.parseInt(a[2])).i16(Integer.parseInt(a[3])).i16(Integer.parseInt(a[4]));
				} else if (a[1].equals("snap")) {
					w.u8(1).u8(Integer.parseInt(a[2])).u8(Integer.parseInt(a[3])).u8(Integer.parseInt(a[4]))
						.i32(Integer.parseInt(a[5])).u8(a.length - 6);
					for (int i = 6; i < a.length; i++) {
						String[] f = a[i].split(":");
						w.i16(Integer.parseInt(f[0])).i64(Long.parseLong(f[1]));
					}
				} else {
					w.u8(2);
				}
				broadcast(frame(IN_QUICK_GEAR, w));
				break;
			}
			case "/sound":
				broadcast(frame(IN_PLAY_SOUND, new Writer().string(a[1])));
				break;
			case "/help":
				println("/inv ID AMOUNT ... | /bank ID AMOUNT ... | /equip SLOT ID ... | /stat INDEX CURRENT BASE [XP]"
					+ " | /quest ID STAGE NAME | /detail QUEST KEY VALUE | /qp POINTS | /guide ID TITLE | WHO | WHERE | REQ; ... | REWARD; ..."
					+ " | /skillguide INDEX NAME | item|npc ID NAME = REQUIREMENTS; ... | /name ACCOUNT [DISPLAY]"
					+ " | /rank GROUP | /account DAYS IP STATUS | /pos X Z | /players NAME[:GROUP] ... | /npcs ID X Y ... | /ground ID AMOUNT X Y ..."
					+ " | /zoom ZOOM | /sound NAME | /pouch OPEN KILLS ID:AMOUNT[:L] ... | /lootroll ROLL ITEM AMOUNT SECONDS STATE [WINNER]"
					+ " | /quickgear loc OBJECT X Y | snap SELECTED SLOTS CAPACITY MASK ID:AMOUNT ... | close"
					+ " | /flag INDEX 0|1 | /worldupdate REVISION ZIPFILE [UUID] | any other line: server message (\\n = line break)");
				return;
			default:
				println("unknown command " + a[0] + " (/help lists the commands)");
				return;
		}
		println("sent to " + sessions.size() + " client(s)");
	}

	static String part(String[] parts, int index) {
		return index < parts.length ? parts[index].trim() : "";
	}

	static String join(String[] a, int from) {
		return String.join(" ", java.util.Arrays.asList(a).subList(from, a.length));
	}

	// ---- HTTP ----

	/** Returns the port listened on (port 0 picks a free one). */
	int serveHttp(int port, File webRoot) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", exchange -> {
			try {
				answer(exchange, webRoot);
			} catch (Exception e) {
				println("HTTP error: " + e);
			} finally {
				exchange.close();
			}
		});
		http.start();
		return http.getAddress().getPort();
	}

	static final Pattern JSON_ACTION = Pattern.compile("\"action\"\\s*:\\s*\"([^\"]*)\"");

	static void answer(HttpExchange exchange, File webRoot) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if ("application/octet-stream".equals(exchange.getRequestHeaders().getFirst("Content-Type")) && body.indexOf('\n') >= 0) {
			body = body.substring(0, body.indexOf('\n')) + " (+ binary)";
		}
		String action = formField(query, "action");
		if (action == null) {
			Matcher m = JSON_ACTION.matcher(body);
			action = m.find() ? m.group(1) : formField(body, "action");
		}
		File file = new File(webRoot, method + path);
		if (action != null) {
			File withAction = new File(webRoot, method + path + "@" + action);
			if (withAction.isFile()) {
				file = withAction;
			}
		}
		int status = file.isFile() ? 200 : 404;
		println("HTTP " + method + " " + path + (query != null ? "?" + query : "") + (action != null ? " action=" + action : "")
			+ (auth != null ? " " + auth : "") + " -> " + status + " " + file.getPath() + (body.isEmpty() ? "" : "\n  body: " + body));
		byte[] reply = status == 200 ? Files.readAllBytes(file.toPath())
			: ("not found: " + method + " " + path).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? contentType(path) : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, reply.length);
		exchange.getResponseBody().write(reply);
	}

	static String formField(String encoded, String name) {
		if (encoded == null || encoded.startsWith("{")) {
			return null;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".gif")) return "image/gif";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".html")) return "text/html; charset=UTF-8";
		if (p.endsWith(".txt")) return "text/plain; charset=UTF-8";
		return "application/json; charset=UTF-8";
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	// ---- packet fields ----

	static final class Writer {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Writer u8(int v) {
			out.write(v);
			return this;
		}

		Writer i16(int v) {
			return u8(v >> 8).u8(v);
		}

		Writer i32(int v) {
			return i16(v >> 16).i16(v);
		}

		Writer i64(long v) {
			return i32((int) (v >> 32)).i32((int) v);
		}

		Writer raw(byte[] bytes) {
			out.write(bytes, 0, bytes.length);
			return this;
		}

		Writer string(String s) {
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			return i16(bytes.length).raw(bytes);
		}

		/** A configuration-frame field: ASCII text ended by '\n'. */
		Writer line(String s) {
			return raw((s + "\n").getBytes(StandardCharsets.US_ASCII));
		}

		byte[] toBytes() {
			return out.toByteArray();
		}
	}

	static final class Reader {
		final byte[] data;
		int offset;

		Reader(byte[] data) {
			this.data = data;
		}

		int u8() {
			return data[offset++] & 0xFF;
		}

		int u16() {
			return (u8() << 8) | u8();
		}

		int i32() {
			return (u16() << 16) | u16();
		}

		byte[] bytes(int n) {
			byte[] b = java.util.Arrays.copyOfRange(data, offset, offset + n);
			offset += n;
			return b;
		}

		String string() {
			return new String(bytes(u16()), StandardCharsets.UTF_8);
		}

		String hexRest() {
			StringBuilder sb = new StringBuilder();
			while (offset < data.length) {
				sb.append(String.format("%02x", u8()));
			}
			return sb.length() == 0 ? "(none)" : sb.toString();
		}
	}
}
