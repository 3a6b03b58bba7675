/*
 * Drives both the login attempts and the live game stream, with state split between two threads.
 * beginLogin bumps a generation counter and starts a worker that runs the coordinator over
 * Transport; the worker publishes its result into a shared slot and updates the volatile status
 * text and key fields. On the game thread, tick takes that result, keeps it only if it still
 * matches the current generation, user and time, and wraps an accepted socket in Network_Base.
 * Later ticks drain every complete frame and decode it into ServerState, Config flags or mudclient
 * interfaces, then send a ping when one is due.
 */
package org.alredor.core.net;

import org.alredor.core.worldupdate.LiveWorldUpdateManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.core.Config;
import org.alredor.core.ORSCharacter;
import org.alredor.core.ServerState;
import org.alredor.core.buffers.RSBuffer_Bits;
import org.alredor.core.mudclient;
import org.alredor.core.soundPlayer;
import org.alredor.core.util.AlreDorClientLogger;
import org.alredor.core.util.AndroidHubLoginAttempt;
import org.alredor.core.util.AndroidHubLoginTransportCoordinator;
import org.alredor.core.util.AndroidHubLoginTransportIo;
import org.alredor.core.util.AndroidNetworkPathState;
import org.alredor.core.util.LoginSecurityRefreshState;
import org.alredor.core.util.PingSamplerState;
import org.alredor.core.util.ServerConfigurationRefreshFrame;

/**
 * The client's side of the game connection. Login runs the hub login transport on one worker
 * thread per attempt; its result is taken on the game thread by tick, which then reads every
 * complete packet that has arrived, applies it to mudclient's ServerState or hands it to
 * mudclient, and sends ping requests.
 *
 * Login: when no usable key is known (or the server's configuration frame showed another key), a
 * first connection sends KEY_REQUEST and reads the opcode-19 frame that carries the RSA key. The
 * login connection then sends LOGIN: a flags byte (1 reconnecting, 2 session takeover) and a
 * two-byte length with the RSA block, whose plain text is the byte 10, the username and the
 * password as strings. The server answers with one response byte; an accepted login keeps the
 * connection as the game stream.
 *
 * The server's host and port are the system properties alredor.server.host and
 * alredor.server.port.
 */
public class PacketHandler {
	/**
	 * Each attempt gets an absolute deadline of the monotonic clock plus 20 s; an attempt started
	 * at 5000 ms expires at 25000 ms.
	 */
	private static final long LOGIN_DEADLINE_MS = 20_000L;
	/**
	 * Passed to Socket.connect, which throws SocketTimeoutException if the connection is not made
	 * within 10 s.
	 */
	private static final int CONNECT_TIMEOUT_MS = 10_000;
	/**
	 * settleNetwork polls the network path at most about this long, in steps of SETTLE_STEP_MS, so
	 * about 30 polls at most.
	 */
	private static final long SETTLE_NETWORK_MS = 3_000L;
	private static final long SETTLE_STEP_MS = 100L;
	/**
	 * First plaintext byte of the RSA block; being nonzero, it keeps the block's leading byte from
	 * being lost when the bytes are turned into a positive BigInteger.
	 */
	private static final int RSA_BLOCK_MARKER = 10;
	/** Positions of the Config.S_* flags among the 41 flag bytes before the key. */
	private static final int FLAG_CUSTOM_LANDSCAPE = 0;
	private static final int FLAG_ITEMS_ON_DEATH_MENU = 1;
	private static final int FLAG_SPAWN_AUCTION_NPCS = 2;
	private static final int FLAG_QUEST_MENUS = 3;
	private static final int FLAG_SKILL_MENUS = 4;
	/**
	 * Only these six of the 41 flag bytes are read; the rest are skipped.
	 */
	private static final int FLAG_ZOOM_VIEW_TOGGLE = 5;

	private final mudclient mc;
	/**
	 * Shared with the login worker: the worker publishes its result here, and the game thread
	 * takes it in deliverLoginResult; isIoPending drives isLoginPending.
	 */
	private final AndroidHubLoginAttempt.PublishSlot slot = new AndroidHubLoginAttempt.PublishSlot();
	/**
	 * Closes the two kinds of stream an attempt can own: a raw login Socket or a Network_Base. Any
	 * other object is ignored.
	 */
	private final AndroidHubLoginAttempt.StreamCloser closer = new AndroidHubLoginAttempt.StreamCloser() {
		@Override
		public void close(Object stream) throws Exception {
			if (stream instanceof Socket) {
				((Socket) stream).close();
			} else if (stream instanceof Network_Base) {
				((Network_Base) stream).close();
			}
		}
	};
	/**
	 * Deadlines, network settling and pings all use this monotonic time, so changes to the wall
	 * clock do not move them.
	 */
	private final AndroidHubLoginTransportCoordinator.Clock clock = new AndroidHubLoginTransportCoordinator.Clock() {
		@Override
		public long nowMs() {
			return PingSamplerState.monotonicNowMs();
		}
	};
	private final Transport transport = new Transport();
	private final AndroidHubLoginTransportCoordinator coordinator = new AndroidHubLoginTransportCoordinator(transport);
	private final PingSamplerState pingState = new PingSamplerState();
	/**
	 * Reused for every received packet: byte 0 holds the opcode and the payload follows. Each
	 * packet overwrites the last, so apply must finish reading before the next readPacket.
	 */
	private final RSBuffer_Bits incoming = new RSBuffer_Bits(Network_Base.MAX_FRAME_LENGTH);

	/**
	 * Changed only on the game thread, by beginLogin and cancelLogin; a published result whose
	 * attempt carries an older generation is dropped.
	 */
	private long generation;
	private String loginUser = "";
	/**
	 * Written by the login worker and read by the game thread, hence volatile.
	 */
	private volatile String loginStatusText = "";
	/** The login key in use; read by the login worker. */
	private volatile BigInteger loginExponent;
	private volatile BigInteger loginModulus;
	/**
	 * Non-null only from an accepted login until closeConnection.
	 */
	private Network_Base clientStream;
	private boolean loggedIn;
	/**
	 * -1 when the next frame's two-byte header has not been read yet. Otherwise it is the length
	 * of a frame whose header was consumed but whose body has not fully arrived; it is kept across
	 * ticks so the header is not read twice.
	 */
	private int pendingFrameLength = -1;
	/**
	 * Counts applied packets for the packet log.
	 */
	private int packetCount;

	public PacketHandler(mudclient mc) {
		this.mc = mc;
	}

	/** The live game stream, or null while not connected. */
	public Network_Base getClientStream() {
		return clientStream;
	}

	public PingSamplerState getPingState() {
		return pingState;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isLoginPending() {
		return slot.isIoPending();
	}

	public String getLoginStatusText() {
		return isLoginPending() ? loginStatusText : "";
	}

	/** Game thread: starts a login attempt, replacing any attempt still running. */
	public void beginLogin(String user, String pass, boolean reconnecting) {
		// Any live game stream is dropped without a logout packet before the new attempt starts.
		closeConnection(false);
		// Bumping the generation makes a result from any earlier attempt undeliverable.
		generation++;
		loginUser = user == null ? "" : user;
		loginStatusText = reconnecting ? "Reconnecting..." : "Connecting to server...";
		final AndroidHubLoginAttempt attempt = new AndroidHubLoginAttempt(generation, user, pass, reconnecting, false,
			clock.nowMs() + LOGIN_DEADLINE_MS);
		slot.begin(attempt, closer);
		// One daemon thread per attempt, so a stuck login never keeps the process alive; it is
		// named after the attempt's id for the logs.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				coordinator.run(attempt);
			}
		}, "hub-login-" + attempt.operationId());
		worker.setDaemon(true);
		worker.start();
	}

	public void cancelLogin() {
		// Bumping first means a result already published before the cancel is still dropped at the
		// next tick.
		generation++;
		slot.cancelActive(closer);
	}

	/** Game thread, every frame. */
	public void tick() {
		// Read once per tick, so the login check and the ping use the same time.
		long now = clock.nowMs();
		deliverLoginResult(now);
		// Kept as a local because lostConnection, or a handler called from apply, may clear or
		// replace clientStream.
		Network_Base stream = clientStream;
		if (stream == null) {
			return;
		}
		try {
			// Stops draining as soon as anything called during apply has closed or replaced the
			// stream.
			while (clientStream == stream && readPacket(stream, now)) {
				packetCount++;
			}
		} catch (IOException e) {
			AlreDorClientLogger.disconnect("Game stream read failed", e);
			lostConnection(e.getMessage() != null ? e.getMessage() : "Connection lost");
			return;
		}
		if (clientStream != stream) {
			return;
		}
		// isDisconnected turns true only once no buffered byte is left, so packets received before
		// the close are applied first.
		if (stream.isDisconnected()) {
			lostConnection(stream.getFailure());
			return;
		}
		if (loggedIn) {
			// A negative sequence means no ping is due this tick; otherwise the sequence is sent
			// and later matched by PING_REPLY.
			int sequence = pingState.beginV2Request(now);
			if (sequence >= 0) {
				stream.newPacket(Opcodes.Out.PING.getOpcode());
				stream.bufferBits.putInt(sequence);
				stream.finishPacket();
			}
		}
	}

	/** A typed command, without its leading "::". */
	public void sendCommand(String commandWithoutColons) {
		sendText(Opcodes.Out.COMMAND, commandWithoutColons);
	}

	public void sendCameraZoom(int zoom) {
		// Offline, the zoom is silently not sent.
		Network_Base stream = clientStream;
		if (stream == null) {
			return;
		}
		stream.newPacket(Opcodes.Out.CAMERA_ZOOM.getOpcode());
		stream.bufferBits.putShort(zoom);
		stream.finishPacket();
	}

	public void sendChat(String text) {
		sendText(Opcodes.Out.CHAT, text);
	}

	/** A settings action's new value, saved to the player's account by the server. */
	public void sendClientSetting(String key, String value) {
		Network_Base stream = clientStream;
		if (stream == null || key == null || value == null) {
			return;
		}
		stream.newPacket(Opcodes.Out.CLIENT_SETTING.getOpcode());
		stream.bufferBits.putString(key);
		stream.bufferBits.putString(value);
		stream.finishPacket();
	}

	private void sendText(Opcodes.Out opcode, String text) {
		Network_Base stream = clientStream;
		if (stream == null || text == null) {
			return;
		}
		stream.newPacket(opcode.getOpcode());
		stream.bufferBits.putString(text);
		stream.finishPacket();
	}

	/** Closes the game stream, telling the server first when sendLogout is set. */
	public void closeConnection(boolean sendLogout) {
		// The fields are cleared before the stream is closed, so a later tick sees no stream. The
		// logout frame is written first; finishPacket records a write failure instead of throwing.
		Network_Base stream = clientStream;
		clientStream = null;
		loggedIn = false;
		pendingFrameLength = -1;
		pingState.clear();
		if (stream != null) {
			if (sendLogout) {
				stream.newPacket(Opcodes.Out.LOGOUT.getOpcode());
				stream.finishPacket();
			}
			stream.close();
		}
	}

	private void lostConnection(String reason) {
		// No logout is sent because the connection is already gone.
		closeConnection(false);
		AlreDorClientLogger.disconnect("Disconnected: " + reason);
		mc.onDisconnected(reason);
	}

	private void deliverLoginResult(long now) {
		AndroidHubLoginAttempt.Result result = slot.takePublished(generation, loginUser, now);
		if (result == null) {
			return;
		}
		// takePublished does not check the attempt, so a result for an older attempt or one
		// past its deadline is dropped here and its stream closed.
		if (!result.canDeliverToGameThread(generation, loginUser, now)) {
			closeQuietly(result.loginStream);
			return;
		}
		// The key is stored even when the login itself failed, so the next attempt can reuse a key
		// that was fetched; storing it also clears the refresh flag set by a changed configuration
		// key.
		if (result.hasLoginKey()) {
			loginExponent = result.loginKeyExponent;
			loginModulus = result.loginKeyModulus;
			LoginSecurityRefreshState.clearRefreshRequired();
		}
		// A non-response kind (timeout, key fetch failure, cancel, other) has no server code, so
		// -1 is reported.
		if (result.kind != AndroidHubLoginAttempt.Result.KIND_RESPONSE) {
			closeQuietly(result.loginStream);
			AlreDorClientLogger.network("Login failed kind=" + result.kind + " detail=" + result.detail);
			mc.onLoginFailed(-1, describeFailureKind(result), false);
			return;
		}
		int code = result.loginResponse;
		AlreDorClientLogger.network("Login response " + code + ": " + AlreDorClientLogger.describeLoginResponse(code));
		// A rejected code, or a stream that is not a Socket, closes it. The third argument is true
		// only for response code 3.
		if (!isAccepted(code) || !(result.loginStream instanceof Socket)) {
			closeQuietly(result.loginStream);
			mc.onLoginFailed(code, AlreDorClientLogger.describeLoginResponse(code), code == 3);
			return;
		}
		try {
			// Network_Base starts its reader thread at once; this stream becomes the game stream.
			clientStream = new Network_Base((Socket) result.loginStream);
		} catch (IOException e) {
			closeQuietly(result.loginStream);
			mc.onLoginFailed(-1, AndroidHubLoginTransportCoordinator.describeTransportFailureMessage(e), false);
			return;
		}
		loggedIn = true;
		pendingFrameLength = -1;
		ServerState state = mc.serverState;
		// The state is reset, and the local player is seeded with the locked username until a
		// LOCAL_PLAYER packet fills in the real names.
		state.reset();
		state.localPlayer = new ORSCharacter();
		state.localPlayer.accountName = result.lockedUser;
		state.localPlayer.displayName = result.lockedUser;
		pingState.beginSession(now);
		mc.onLoginAccepted();
	}

	private static boolean isAccepted(int code) {
		// Codes 0 to 2 are accepted, and so is any non-negative code with bit 64 set: 3 is
		// rejected, 64 and 66 are accepted. -1 has bit 64 set in two's complement but fails code
		// >= 0.
		return code >= 0 && (code <= 2 || (code & 64) != 0);
	}

	private static String describeFailureKind(AndroidHubLoginAttempt.Result result) {
		switch (result.kind) {
			case AndroidHubLoginAttempt.Result.KIND_TIMEOUT:
				return "Server did not respond \u2014 press Retry, then Login";
			case AndroidHubLoginAttempt.Result.KIND_RSA_REFRESH_FAILED:
				return "Could not get the login key from the server \u2014 press Retry";
			case AndroidHubLoginAttempt.Result.KIND_CANCELLED:
				return "Login cancelled";
			default:
				// With an empty detail a generic message is shown.
				return result.detail.isEmpty() ? "Unable to log in. Please try again." : result.detail;
		}
	}

	/**
	 * Errors are ignored because the stream is being discarded anyway.
	 */
	private void closeQuietly(Object stream) {
		if (stream == null) {
			return;
		}
		try {
			closer.close(stream);
		} catch (Throwable ignored) {
		}
	}

	/** Reads and applies one packet when it has fully arrived; false when none is complete. */
	private boolean readPacket(Network_Base stream, long now) throws IOException {
		if (pendingFrameLength < 0) {
			// The header is read only when both bytes are present, so readUnsignedByte cannot
			// block the game thread.
			if (stream.available() < 2) {
				return false;
			}
			int length = (stream.readUnsignedByte() << 8) | stream.readUnsignedByte();
			// The length counts the whole frame, header included, so 3 is the smallest frame: two
			// length bytes and an opcode.
			if (length < 3 || length > Network_Base.MAX_FRAME_LENGTH) {
				throw new IOException("Invalid packet length " + length);
			}
			pendingFrameLength = length;
		}
		// Opcode and payload.
		int packetLength = pendingFrameLength - 2;
		// The body is read only when all of it is buffered; otherwise pendingFrameLength keeps the
		// header for the next tick.
		if (stream.available() < packetLength) {
			return false;
		}
		pendingFrameLength = -1;
		int opcode = stream.readUnsignedByte();
		Opcodes.In type = Opcodes.In.byOpcode(opcode);
		AlreDorClientLogger.packetIn(opcode, packetLength, type == null ? null : type.name(), packetCount);
		// The validator reads this frame's bytes from the stream itself, so the generic read below
		// is skipped.
		if (type == Opcodes.In.SERVER_CONFIGURATION) {
			applyConfiguration(stream, packetLength);
			return true;
		}
		// With the opcode at index 0, the payload fills indices 1 to packetLength - 1 and
		// packetEnd equals packetLength; for a 7-byte frame that is indices 1 to 4 and packetEnd
		// 5.
		incoming.dataBuffer[0] = (byte) opcode;
		stream.read(incoming.dataBuffer, 1, packetLength - 1);
		incoming.offset = 1;
		incoming.packetEnd = packetLength;
		// An unknown packet's bytes are still consumed, so the stream stays aligned on the next
		// frame.
		if (type == null) {
			AlreDorClientLogger.warn("Unknown packet opcode " + opcode + " length " + packetLength);
			return true;
		}
		apply(type, now);
		return true;
	}

	private void applyConfiguration(Network_Base stream, int packetLength) {
		ServerConfigurationRefreshFrame.LoginKey key;
		try {
			key = ServerConfigurationRefreshFrame.readAndValidate(stream, packetLength, incoming);
		} catch (IOException e) {
			// The frame's bytes have all been read, so the stream stays in step; the flags keep
			// their values.
			AlreDorClientLogger.network("Server configuration frame rejected", e);
			return;
		}
		ConfigurationFields fields = ConfigurationFields.parse(incoming.dataBuffer, packetLength);
		// A key that differs from the one in use marks a refresh, which
		// Transport.requiresRsaRefresh reports at the next login. The flags below are applied
		// either way.
		if (!key.matches(loginExponent, loginModulus)) {
			AlreDorClientLogger.warn("Server login key changed; the next login fetches it again");
			LoginSecurityRefreshState.markRefreshRequired();
		}
		byte[] data = incoming.dataBuffer;
		int flags = fields.flagsOffset;
		// Any nonzero flag byte means true.
		Config.S_WANT_CUSTOM_LANDSCAPE = data[flags + FLAG_CUSTOM_LANDSCAPE] != 0;
		Config.S_ITEMS_ON_DEATH_MENU = data[flags + FLAG_ITEMS_ON_DEATH_MENU] != 0;
		Config.S_SPAWN_AUCTION_NPCS = data[flags + FLAG_SPAWN_AUCTION_NPCS] != 0;
		Config.S_WANT_QUEST_MENUS = data[flags + FLAG_QUEST_MENUS] != 0;
		Config.S_WANT_SKILL_MENUS = data[flags + FLAG_SKILL_MENUS] != 0;
		Config.S_ZOOM_VIEW_TOGGLE = data[flags + FLAG_ZOOM_VIEW_TOGGLE] != 0;
	}

	private void apply(Opcodes.In type, long now) {
		// Each getter advances in.offset, so fields must be read in wire order.
		RSBuffer_Bits in = incoming;
		ServerState state = mc.serverState;
		switch (type) {
			case SERVER_MESSAGE:
				mc.handleServerMessage(in.getString());
				break;
			case CAMERA_ZOOM:
				mc.receiveServerZoom(in.getShort() & 0xFFFF);
				break;
			case PLAY_SOUND:
				soundPlayer.playSoundFile(in.getString());
				break;
			case PING_REPLY:
				pingState.acknowledgeV2(in.getInt(), now);
				break;
			case INVENTORY: {
				// The count is clamped to the inventory's size. The array is cleared first, so
				// slots past count are null.
				int count = Math.min(in.getUnsignedByte(), ServerState.INVENTORY_SIZE);
				Arrays.fill(state.inventory, null);
				for (int i = 0; i < count; i++) {
					Item item = new Item();
					item.setItemDef(in.getShort());
					item.setAmount(in.getLong());
					state.inventory[i] = item;
				}
				state.inventoryCount = count;
				// worldRevision is bumped whenever the inventory, equipment, position, NPCs or
				// ground items change.
				state.worldRevision++;
				break;
			}
			case EQUIPMENT: {
				int count = in.getUnsignedByte();
				Arrays.fill(state.equipped, null);
				for (int slot = 0; slot < count; slot++) {
					int id = in.getShort();
					// Ids past the slot count and negative ids leave the slot empty.
					if (slot < ServerState.EQUIPMENT_SLOTS && id >= 0) {
						state.equipped[slot] = EntityHandler.getItemDef(id);
					}
				}
				state.worldRevision++;
				break;
			}
			case BANK: {
				// Masking makes the count unsigned, from 0 to 65535.
				int count = in.getShort() & 0xFFFF;
				int[] ids = new int[count];
				long[] amounts = new long[count];
				for (int i = 0; i < count; i++) {
					ids[i] = in.getShort();
					amounts[i] = in.getLong();
				}
				state.bank.setSnapshot(ids, amounts, count);
				break;
			}
			case STAT: {
				int stat = in.getUnsignedByte();
				int current = in.getUnsignedByte();
				int base = in.getUnsignedByte();
				int experience = in.getInt();
				// Stat indexes past MAX_STATS are read but not stored.
				if (stat < ServerState.MAX_STATS) {
					state.statCurrent[stat] = current;
					state.statBase[stat] = base;
					state.statExperience[stat] = experience;
				}
				break;
			}
			case QUEST_STAGE: {
				int quest = in.getShort();
				int stage = in.getInt();
				String name = in.getString();
				// Quest ids outside 0 to MAX_QUESTS - 1 are read but not stored.
				if (quest >= 0 && quest < ServerState.MAX_QUESTS) {
					state.questStage[quest] = stage;
					state.questNames[quest] = name;
				}
				break;
			}
			case QUEST_DETAIL: {
				int quest = in.getShort();
				String key = in.getString();
				// The int is read inside the call, after the quest id and key, matching wire
				// order.
				state.setQuestDetail(quest, key, in.getInt());
				break;
			}
			case QUEST_POINTS:
				state.questPoints = in.getShort();
				break;
			case QUEST_GUIDE: {
				int quest = in.getShort();
				String title = in.getString();
				String startWho = in.getString();
				String startWhere = in.getString();
				String[] requirements = new String[in.getUnsignedByte()];
				for (int i = 0; i < requirements.length; i++) {
					requirements[i] = in.getString();
				}
				String[] rewards = new String[in.getUnsignedByte()];
				for (int i = 0; i < rewards.length; i++) {
					rewards[i] = in.getString();
				}
				state.questGuides.put(quest, new ServerState.QuestGuideText(title, startWho, startWhere, requirements, rewards));
				break;
			}
			case SKILL_GUIDE: {
				int stat = in.getUnsignedByte();
				String name = in.getString();
				int count = in.getUnsignedByte();
				java.util.List<ServerState.SkillGuideRow> rows = new java.util.ArrayList<ServerState.SkillGuideRow>();
				for (int i = 0; i < count; i++) {
					boolean npc = in.getUnsignedByte() == 1;
					int id = in.getShort();
					// Java evaluates arguments left to right, so the two strings are read as name,
					// then requirements.
					rows.add(new ServerState.SkillGuideRow(npc, id, in.getString(), in.getString()));
				}
				if (stat < ServerState.MAX_STATS) {
					state.skillNames[stat] = name;
					state.skillGuides.put(stat, rows);
				}
				break;
			}
			case LOCAL_PLAYER: {
				// The existing local player is reused, keeping fields set elsewhere, such as at
				// login.
				ORSCharacter player = state.localPlayer != null ? state.localPlayer : new ORSCharacter();
				player.accountName = in.getString();
				player.displayName = in.getString();
				player.groupID = in.getUnsignedByte();
				state.localPlayer = player;
				break;
			}
			case ACCOUNT_DETAILS:
				state.lastLoggedInDays = in.getInt();
				state.lastLoggedInIp = in.getString();
				state.subscriptionStatus = in.getString();
				break;
			case POSITION:
				state.localX = in.getShort();
				state.localZ = in.getShort();
				state.worldRevision++;
				break;
			case PLAYERS: {
				// The player list is replaced wholesale; each player's display name is set to the
				// account name.
				int count = in.getShort() & 0xFFFF;
				state.players.clear();
				for (int i = 0; i < count; i++) {
					ORSCharacter player = new ORSCharacter();
					player.accountName = in.getString();
					player.displayName = player.accountName;
					player.groupID = in.getUnsignedByte();
					state.players.add(player);
				}
				break;
			}
			case NPCS: {
				int count = in.getShort() & 0xFFFF;
				state.npcs.clear();
				for (int i = 0; i < count; i++) {
					state.npcs.add(new ServerState.ViewNpc(in.getShort(), in.getShort(), in.getShort()));
				}
				state.worldRevision++;
				break;
			}
			case GROUND_ITEMS: {
				int count = in.getShort() & 0xFFFF;
				state.groundItems.clear();
				for (int i = 0; i < count; i++) {
					int id = in.getShort();
					long amount = in.getLong();
					// Id and amount are read into locals first, so the two shorts that follow are
					// read after them.
					state.groundItems.add(new ServerState.GroundItem(id, amount, in.getShort(), in.getShort()));
				}
				state.worldRevision++;
				break;
			}
			case KRAMPUS_POUCH: {
				boolean open = in.getUnsignedByte() != 0;
				int slots = in.getUnsignedByte();
				int[] ids = new int[slots];
				int[] amounts = new int[slots];
				boolean[] locked = new boolean[slots];
				for (int i = 0; i < slots; i++) {
					ids[i] = in.getShort();
					amounts[i] = in.getInt();
					locked[i] = in.getUnsignedByte() != 0;
				}
				// The trailing int is read only after every slot.
				mc.krampusPouchInterface.applyPacket(open, ids, amounts, locked, in.getInt());
				break;
			}
			case PARTY_LOOT_ROLL:
				// Arguments are evaluated left to right, matching the wire order: int, short, int,
				// byte, byte, string.
				mc.partyLootRollInterface.open(in.getInt(), in.getShort(), in.getInt(), in.getUnsignedByte(),
					in.getUnsignedByte(), in.getString());
				break;
			case QUICK_GEAR: {
				int kind = in.getUnsignedByte();
				// Any kind other than 0 or 1 closes the interface.
				if (kind == 0) {
					mc.quickGearInterface.applyLocation(in.getShort(), in.getShort(), in.getShort());
				} else if (kind == 1) {
					int selected = in.getUnsignedByte();
					int slotCount = in.getUnsignedByte();
					int capacity = in.getUnsignedByte();
					int occupied = in.getInt();
					Item[] items = new Item[in.getUnsignedByte()];
					for (int i = 0; i < items.length; i++) {
						items[i] = new Item();
						items[i].setItemDef(in.getShort());
						items[i].setAmount(in.getLong());
					}
					mc.quickGearInterface.applySnapshot(selected, slotCount, capacity, occupied, items, items.length);
				} else {
					mc.quickGearInterface.serverClose();
				}
				break;
			}
			case WORLD_UPDATE: {
				LiveWorldUpdateManager.Announcement announcement = new LiveWorldUpdateManager.Announcement(
					in.getUnsignedByte(), in.getLong(), in.getString(), in.getString(), in.getInt(), in.getString(),
					in.getUnsignedByte() != 0, in.getUnsignedByte() != 0, in.getShort());
				// The bytes after the announcement's fields are copied out because incoming is
				// overwritten by the next packet.
				mc.onWorldUpdate(announcement, Arrays.copyOfRange(in.dataBuffer, in.offset, in.packetEnd));
				break;
			}
			default:
				break;
		}
	}

	/** Host of the game server: system property alredor.server.host. */
	static String serverHost() {
		return System.getProperty("alredor.server.host", "game.example");
	}

	static int serverPort() {
		// Falls back to port 43594 when alredor.server.port is unset.
		return Integer.getInteger("alredor.server.port", 43594);
	}

	/**
	 * Opens a socket to the game server owned by the attempt. It is registered before it connects,
	 * so a cancel closes it even while connecting; null when the attempt was cancelled.
	 */
	private Socket openAndRegister(AndroidHubLoginAttempt attempt) throws IOException {
		Socket socket = new Socket();
		// A false return means the attempt was already cancelled, so no connection is made.
		if (!attempt.registerOwnedStream(socket, closer)) {
			return null;
		}
		// The binder needs an unconnected socket, so binding comes before connect.
		AndroidActiveNetworkBinder.bindBeforeConnect(socket);
		socket.connect(new InetSocketAddress(serverHost(), serverPort()), CONNECT_TIMEOUT_MS);
		// Disables Nagle's algorithm so small frames are sent without waiting.
		socket.setTcpNoDelay(true);
		return socket;
	}

	/** Frames the packet built in buffer from offset 2 on and writes it to the socket. */
	private static void writeFrame(Socket socket, RSBuffer_Bits buffer) throws IOException {
		// The length includes the two header bytes: a KEY_REQUEST has offset 3 after its opcode,
		// so its header is 0x00 0x03.
		int length = buffer.offset;
		buffer.dataBuffer[0] = (byte) (length >> 8);
		buffer.dataBuffer[1] = (byte) length;
		OutputStream out = socket.getOutputStream();
		out.write(buffer.dataBuffer, 0, length);
		out.flush();
		AlreDorClientLogger.packetOut(buffer.dataBuffer[2] & 0xFF, length);
	}

	/** The login transport's I/O, run on the login worker. */
	private final class Transport implements AndroidHubLoginTransportCoordinator.Dependencies,
			AndroidHubLoginTransportIo.RsaRefreshSteps {

		@Override
		public AndroidHubLoginTransportCoordinator.Clock clock() {
			return clock;
		}

		@Override
		public AndroidHubLoginAttempt.PublishSlot slot() {
			return slot;
		}

		@Override
		public AndroidHubLoginAttempt.StreamCloser closer() {
			return closer;
		}

		@Override
		public BigInteger defaultRsaExponent() {
			return loginExponent;
		}

		@Override
		public BigInteger defaultRsaModulus() {
			return loginModulus;
		}

		@Override
		public boolean requiresRsaRefresh(BigInteger exponent, BigInteger modulus) {
			// A refresh is needed when no usable key is known or a configuration frame showed
			// another key.
			return !LoginSecurityRefreshState.hasUsableKey(exponent, modulus)
				|| LoginSecurityRefreshState.isRefreshRequired();
		}

		@Override
		public AndroidHubLoginTransportCoordinator.LoginKeySnapshot fetchLoginKey(AndroidHubLoginAttempt attempt) {
			loginStatusText = "Fetching login key...";
			return AndroidHubLoginTransportIo.fetchLoginKey(attempt, clock, closer, this);
		}

		@Override
		public Object openLoginStream(AndroidHubLoginAttempt attempt) throws Exception {
			loginStatusText = "Connecting to server...";
			return openAndRegister(attempt);
		}

		@Override
		public void writeLoginPacket(Object stream, AndroidHubLoginAttempt attempt, BigInteger exponent,
				BigInteger modulus) throws Exception {
			RSBuffer_Bits block = new RSBuffer_Bits(Network_Base.MAX_FRAME_LENGTH);
			block.putByte(RSA_BLOCK_MARKER);
			block.putString(attempt.lockedUser());
			block.putString(attempt.lockedPass());
			// BigInteger(1, ...) reads the bytes as a positive number. toByteArray may add a
			// leading sign byte, so the encrypted length can exceed the modulus's byte length; it
			// is sent as a short.
			byte[] encrypted = new BigInteger(1, Arrays.copyOf(block.dataBuffer, block.offset))
				.modPow(exponent, modulus).toByteArray();
			RSBuffer_Bits packet = new RSBuffer_Bits(Network_Base.MAX_FRAME_LENGTH);
			packet.offset = 2;
			packet.putByte(Opcodes.Out.LOGIN.getOpcode());
			// Bit 0 is set for a reconnect and bit 1 for a session takeover.
			packet.putByte((attempt.reconnecting() ? 1 : 0) | (attempt.forceSessionTakeover() ? 2 : 0));
			packet.putShort(encrypted.length);
			packet.putBytes(encrypted);
			writeFrame((Socket) stream, packet);
		}

		@Override
		public void markLoginSent(AndroidHubLoginAttempt attempt) {
			loginStatusText = "Logging in...";
			AlreDorClientLogger.network("Login sent op=" + attempt.operationId() + " user=" + attempt.lockedUser());
		}

		@Override
		public int readLoginResponse(Object stream, AndroidHubLoginAttempt attempt) throws Exception {
			return AndroidHubLoginTransportIo.waitForLoginResponseByte(
				AndroidHubLoginTransportIo.fromSocketInput((Socket) stream), attempt, clock);
		}

		@Override
		public void settleNetwork(AndroidHubLoginAttempt attempt) {
			// Waits until Android's network path has stayed the same for a short while, so a login
			// right after a network switch does not go out on the old path.
			long until = clock.nowMs() + SETTLE_NETWORK_MS;
			// Returns once the path's generation stays the same across one 100 ms step. If it
			// changed at 50 ms, the first poll records the new value and the poll at 200 ms
			// returns. Otherwise it stops on cancel, expiry or after 3 s.
			long seen = AndroidNetworkPathState.generation();
			do {
				try {
					Thread.sleep(SETTLE_STEP_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// The interrupt flag is restored so the coordinator can still see it.
					return;
				}
				long now = AndroidNetworkPathState.generation();
				if (now == seen) {
					return;
				}
				seen = now;
			} while (!attempt.isCancelledOrExpired(clock.nowMs()) && clock.nowMs() < until);
		}

		@Override
		public void logTransportFailure(Throwable error) {
			AlreDorClientLogger.network("Login transport failed", error);
		}

		@Override
		public void logTransportFatal(Throwable error) {
			AlreDorClientLogger.error("Login transport failed", error);
		}

		@Override
		public String describeFailure(Throwable error) {
			return AndroidHubLoginTransportCoordinator.describeTransportFailureMessage(error);
		}

		@Override
		public Object openAndRegister(AndroidHubLoginAttempt attempt) throws Exception {
			return PacketHandler.this.openAndRegister(attempt);
		}

		@Override
		public void sendKeyRequest(Object stream) throws Exception {
			// Eight bytes hold the header and the opcode.
			RSBuffer_Bits packet = new RSBuffer_Bits(8);
			packet.offset = 2;
			packet.putByte(Opcodes.Out.KEY_REQUEST.getOpcode());
			writeFrame((Socket) stream, packet);
		}

		@Override
		public AndroidHubLoginTransportIo.ByteStream asByteStream(Object stream) {
			return AndroidHubLoginTransportIo.fromSocketInput((Socket) stream);
		}

		@Override
		public AndroidHubLoginTransportCoordinator.LoginKeySnapshot validateKeyBuffer(byte[] response, int length)
				throws Exception {
			// The frame is checked by the same validator the game stream uses.
			Network_Base frame = new Network_Base(new ByteArrayInputStream(response, 1, length - 1),
				new ByteArrayOutputStream());
			RSBuffer_Bits buffer = new RSBuffer_Bits(Network_Base.MAX_FRAME_LENGTH);
			ServerConfigurationRefreshFrame.LoginKey key = ServerConfigurationRefreshFrame.readAndValidate(frame, length, buffer);
			ConfigurationFields fields = ConfigurationFields.parse(buffer.dataBuffer, length);
			// The validator's key and the walked fields must agree; otherwise the key is rejected.
			if (!key.matches(fields.exponent, fields.modulus)) {
				throw new IOException("Server configuration key could not be read");
			}
			return new AndroidHubLoginTransportCoordinator.LoginKeySnapshot(fields.exponent, fields.modulus);
		}

		@Override
		public void onFailure(Exception e) {
			AlreDorClientLogger.network("Login key refresh failed", e);
		}
	}

	/**
	 * Where the 41 flag bytes start in a configuration frame that has passed validation, and the
	 * key it carries. Walks the fields in the order ServerConfigurationRefreshFrame checks them.
	 */
	private static final class ConfigurationFields {
		int flagsOffset;
		BigInteger exponent;
		BigInteger modulus;

		static ConfigurationFields parse(byte[] frame, int length) {
			ConfigurationFields fields = new ConfigurationFields();
			// Starts at 1 to skip the opcode at index 0 of the validated buffer, then steps over
			// the fields before the flags in frame order.
			int offset = 1;
			offset = skipLine(frame, offset);
			offset = skipLine(frame, offset);
			offset += 39;
			offset = skipLine(frame, offset);
			offset += 2;
			offset = skipLine(frame, offset);
			fields.flagsOffset = offset;
			offset += 41;
			int end = skipLine(frame, offset);
			// end - offset - 1 drops the newline: "65537\n" at offset 100 gives end 106 and a
			// 5-character number.
			fields.exponent = new BigInteger(new String(frame, offset, end - offset - 1, StandardCharsets.US_ASCII));
			offset = end;
			end = skipLine(frame, offset);
			fields.modulus = new BigInteger(new String(frame, offset, end - offset - 1, StandardCharsets.US_ASCII));
			return fields;
		}

		private static int skipLine(byte[] frame, int offset) {
			// Scans to the byte after the next newline; the frame has passed validation before any
			// field is walked.
			while (frame[offset] != '\n') {
				offset++;
			}
			return offset + 1;
		}
	}
}
