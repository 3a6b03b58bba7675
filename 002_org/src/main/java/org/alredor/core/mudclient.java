/*
 * The game core. One game thread runs run(): it loads the definitions behind the loading screen,
 * creates the 2D surface, then loops one frame every 20 ms. Each frame drains the input the UI
 * thread queued (keys, login taps, the host's editor queue), reads the server through the packet
 * handler, handles the pending click, draws the login screen or the game screen into the surface,
 * and hands the pixels to the platform port. The game world itself is not drawn: the game screen
 * shows a plain backdrop with the status icons, the chat box, its input line and the message
 * tabs. Windows that later parts of the client join keep only their open/closed state here, so
 * every hit test for them misses until they are drawn.
 */
package org.alredor.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.alredor.core.editor.CoordinateContract;
import org.alredor.core.editor.EditorOverlayHud;
import org.alredor.core.editor.EditorStrokeAckBridge;
import org.alredor.core.editor.FloorAutoLevelSupport;
import org.alredor.core.editor.LandscapeEditorManager;
import org.alredor.core.editor.LandscapeEditorUI;
import org.alredor.core.graphics.three.World;
import org.alredor.core.worldupdate.LiveWorldUpdateManager;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.model.Sprite;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.enumerations.MessageTab;
import org.alredor.core.enumerations.MessageType;
import org.alredor.core.graphics.gui.InputXPrompt;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.multiclient.ClientPort;
import org.alredor.core.net.PacketHandler;
import org.alredor.core.util.AlreDorClientLogger;
import org.alredor.core.util.AndroidWorldFramePresentationGate;
import org.alredor.core.util.ChatTextUnicode;
import org.alredor.core.util.PingSamplerState;

public class mudclient implements Runnable {

	/**
	 * What the platform host does around the game: its per-frame work on the game thread, and
	 * what follows a login result, a lost connection or a failed start.
	 */
	public interface Host {
		void onFrame();

		void onLoginAccepted();

		void onLoginFailed(int responseCode, String message, boolean credentialsRejected);

		void onConnectionLost(String reason);

		void onStartupFailed(String stage, Throwable throwable);
	}

	public static ClientPort clientPort;
	public static boolean optionSoundDisabled;
	public static Map<String, File> soundCache = new HashMap<String, File>();

	private static final int GAME_WIDTH = 512;
	private static final int GAME_HEIGHT = 334;
	/** The message tab bar takes the 12 rows below the game height. */
	private static final int TAB_BAR_HEIGHT = 12;
	private static final int FRAME_MS = 20;
	private static final int MAX_LOGIN_FIELD_LENGTH = 20;
	private static final int MAX_CHAT_HISTORY = 100;
	private static final int CHAT_LINES = 5;

	// Login screen layout.
	private static final int LOGIN_BOX_X = 176;
	private static final int LOGIN_BOX_W = 200;
	private static final int LOGIN_BOX_H = 24;
	private static final int LOGIN_USER_Y = 120;
	private static final int LOGIN_PASS_Y = 156;
	private static final int LOGIN_BUTTON_X = 206;
	private static final int LOGIN_BUTTON_Y = 196;
	private static final int LOGIN_BUTTON_W = 100;
	private static final int LOGIN_BUTTON_H = 26;

	// Game screen layout.
	private static final int CHAT_TOP = 250;
	private static final int CHAT_INPUT_Y = 316;
	private static final int SETTINGS_X = 448;
	private static final int SETTINGS_Y = 24;
	private static final int SETTINGS_W = 60;
	private static final int SETTINGS_H = 16;

	public final ServerState serverState = new ServerState();
	/** The same array object as serverState.equipped. */
	public final ItemDef[] equippedItems = serverState.equipped;
	public final PacketHandler packetHandler = new PacketHandler(this);
	public volatile Host host;

	// Written on the UI thread by InputImpl, read by the game loop.
	public volatile int mouseX;
	public volatile int mouseY;
	public volatile int currentMouseButtonDown;
	public volatile int lastMouseButtonDown;
	public volatile int mouseButtonClick;
	public volatile int lastMouseAction;
	public volatile boolean keyLeft, keyRight, keyUp, keyDown, pageUp, pageDown;
	public volatile boolean interlace;
	public volatile boolean topMouseMenuVisible;
	public volatile int showUiTab;
	public volatile MessageTab messageTabSelected = MessageTab.ALL;
	public volatile String inputTextCurrent = "";
	public volatile String inputTextFinal = "";
	public volatile String chatMessageInput = "";
	public volatile String chatMessageInputCommit = "";
	public volatile InputXAction inputX_Action = InputXAction.ACT_0;

	// Windows joined by later parts of the client; until then only their state exists.
	public ClientWindow settingsInterface = new ClientWindow();
	public ClientWindow questGuideInterface = new ClientWindow();
	public ClientWindow krampusPouchInterface = new ClientWindow();
	public ClientWindow npcDatabaseInterface = new ClientWindow();
	public ClientWindow groundItemFilterInterface = new ClientWindow();
	public ClientWindow commandCenterInterface = new ClientWindow();
	public ClientWindow lotteryInterface = new ClientWindow();
	public ClientWindow communityChestInterface = new ClientWindow();
	public ClientWindow eventTalismanInterface = new ClientWindow();
	public ClientWindow eventRewardInterface = new ClientWindow();
	public ClientWindow fightArenaInterface = new ClientWindow();
	public ClientWindow milestonesInterface = new ClientWindow();
	public ClientWindow collectionsInterface = new ClientWindow();
	public ClientWindow highscoresInterface = new ClientWindow();
	public ClientWindow riftAnchorTeleportInterface = new ClientWindow();
	public ClientWindow riftAnchorConfigureInterface = new ClientWindow();
	public ClientWindow skillsInterface = new ClientWindow();
	public ClientWindow auctionHouse = new ClientWindow();
	public ClientWindow skillGuideInterface = new ClientWindow();
	public ClientWindow experienceConfigInterface = new ClientWindow();
	public ClientWindow ironmanInterface = new ClientWindow();
	public ClientWindow achievementInterface = new ClientWindow();
	public ClientWindow doSkillInterface = new ClientWindow();
	public ClientWindow territorySignupInterface = new ClientWindow();
	public ClientWindow lostOnDeathInterface = new ClientWindow();
	/** Created once the game screen is up; InputImpl takes a non-null list as "game UI ready". */
	public volatile ClientWindow onlineList;
	public final Clan clan = new Clan();
	public final Party party = new Party();

	private volatile MudClientGraphics surface;
	private InputXPrompt inputXPrompt;
	private volatile boolean running = true;
	private volatile boolean loggedIn;

	private final ConcurrentLinkedQueue<Integer> pendingKeys = new ConcurrentLinkedQueue<Integer>();
	private final PointerTapQueue loginTaps = new PointerTapQueue();
	private final RapidGroundTakeTapState rapidGroundTake = new RapidGroundTakeTapState();

	// Login state. The field numbers are the keyboard contexts: 1 username, 2 password.
	private volatile String loginUser = "";
	private volatile String loginPass = "";
	private volatile int loginField = 1;
	private volatile String loginMessage = "";
	private volatile boolean loginRequested;
	private volatile boolean reconnectRequested;
	private volatile boolean exitRequested;
	/** True from an accepted login until the player or the app ends the session. */
	private volatile boolean sessionWanted;

	private final List<ChatLine> chatHistory = new ArrayList<ChatLine>();
	private int messageScroll;

	private static final class ChatLine {
		final String text;
		final int colour;
		final MessageTab tab;

		ChatLine(String text, int colour, MessageTab tab) {
			this.text = text;
			this.colour = colour;
			this.tab = tab;
		}
	}

	// --- Game thread --------------------------------------------------------------------------

	@Override
	public void run() {
		try {
			startGame();
		} catch (Throwable t) {
			AlreDorClientLogger.error("Client startup failed", t);
			clientPort.drawLoadingError();
			Host h = host;
			if (h != null) {
				h.onStartupFailed("load", t);
			}
			return;
		}
		while (running) {
			long start = System.currentTimeMillis();
			try {
				frame();
			} catch (RuntimeException e) {
				AlreDorClientLogger.error("Frame failed", e);
			}
			long left = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(1L, left));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Ends the game loop after the current frame. */
	public void stop() {
		running = false;
	}

	private void startGame() {
		clientPort.drawLoading(0);
		clientPort.showLoadingProgress(10, "Loading client files");
		Config.F_CACHE_DIR = clientPort.getCacheLocation();
		installLandscapeArchive();
		EntityHandler.load();
		clientPort.showLoadingProgress(80, "Starting game");
		MudClientGraphics graphics = new MudClientGraphics(GAME_WIDTH, GAME_HEIGHT + TAB_BAR_HEIGHT);
		inputXPrompt = new InputXPrompt(this);
		surface = graphics;
		clientPort.showLoadingProgress(100, "Starting game");
	}

	private void frame() {
		Host h = host;
		if (h != null) {
			h.onFrame();
		}
		PointerTapQueue.Tap tap;
		while ((tap = loginTaps.poll()) != null) {
			handleLoginTap(tap.x, tap.y);
		}
		Integer key;
		while ((key = pendingKeys.poll()) != null) {
			processKey(key);
		}
		if (exitRequested) {
			exitRequested = false;
			packetHandler.closeConnection(true);
			leaveGame("Disconnected");
		}
		if (loginRequested) {
			loginRequested = false;
			startLogin(false);
		}
		if (reconnectRequested) {
			reconnectRequested = false;
			if (sessionWanted && !packetHandler.isLoginPending()) {
				startLogin(true);
			}
		}
		packetHandler.tick();
		if (packetHandler.isLoginPending()) {
			loginMessage = packetHandler.getLoginStatusText();
		}
		if (mouseButtonClick != 0) {
			handleClick(mouseX, mouseY);
			mouseButtonClick = 0;
		}
		String commit = chatMessageInputCommit;
		if (commit.length() > 0) {
			chatMessageInputCommit = "";
			submitChat(commit);
		}
		if (loggedIn) {
			updateLandscape();
			drawGame();
		} else {
			drawLogin();
		}
		clientPort.draw();
	}

	// --- Login ---------------------------------------------------------------------------------

	/** Fills the login fields and logs in on the next frame (the hub's Play). */
	public void requestLogin(String user, String pass) {
		loginUser = user == null ? "" : user;
		loginPass = pass == null ? "" : pass;
		loginField = 2;
		loginRequested = true;
	}

	/** The device changed network: a wanted session logs in again. */
	public void requestReconnect() {
		reconnectRequested = true;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	private void startLogin(boolean reconnecting) {
		if (loginUser.trim().length() == 0) {
			loginMessage = "Please enter your username";
			return;
		}
		loginMessage = reconnecting ? "Reconnecting..." : "Connecting to server...";
		clientPort.closeKeyboard();
		packetHandler.beginLogin(loginUser.trim(), loginPass, reconnecting);
	}

	/** Called by the packet handler on the game thread. */
	public void onLoginAccepted() {
		loggedIn = true;
		sessionWanted = true;
		loginMessage = "";
		onlineList = new ClientWindow();
		messageTabSelected = MessageTab.ALL;
		chatMessageInput = "";
		chatMessageInputCommit = "";
		Host h = host;
		if (h != null) {
			h.onLoginAccepted();
		}
	}

	public void onLoginFailed(int responseCode, String message, boolean credentialsRejected) {
		loginMessage = message == null ? "Login failed" : message;
		if (credentialsRejected) {
			loginPass = "";
			loginField = 2;
		}
		Host h = host;
		if (h != null) {
			h.onLoginFailed(responseCode, loginMessage, credentialsRejected);
		}
	}

	public void onDisconnected(String reason) {
		leaveGame(reason == null || reason.length() == 0 ? "Connection lost" : reason);
		Host h = host;
		if (h != null) {
			h.onConnectionLost(loginMessage);
		}
	}

	private void leaveGame(String message) {
		loggedIn = false;
		onlineList = null;
		loginMessage = message;
		if (inputXPrompt != null && inputXPrompt.isVisible()) {
			inputXPrompt.handleKey(27);
		}
	}

	/** Closes the connection without any UI; the session is not resumed. */
	public void closeSocketForAppExit() {
		sessionWanted = false;
		exitRequested = true;
	}

	public void androidDiscardDetachedEditorText() {
		chatMessageInput = "";
		chatMessageInputCommit = "";
	}

	private void handleLoginTap(int x, int y) {
		if (inside(x, y, LOGIN_BOX_X, LOGIN_USER_Y, LOGIN_BOX_W, LOGIN_BOX_H)) {
			loginField = 1;
			clientPort.drawKeyboard();
		} else if (inside(x, y, LOGIN_BOX_X, LOGIN_PASS_Y, LOGIN_BOX_W, LOGIN_BOX_H)) {
			loginField = 2;
			clientPort.drawKeyboard();
		} else if (inside(x, y, LOGIN_BUTTON_X, LOGIN_BUTTON_Y, LOGIN_BUTTON_W, LOGIN_BUTTON_H)) {
			if (!packetHandler.isLoginPending()) {
				startLogin(false);
			}
		}
	}

	private void processKey(int key) {
		if (inputXPrompt != null && inputXPrompt.isVisible()) {
			inputXPrompt.handleKey(key);
			return;
		}
		if (loggedIn && handleEditorKey(key)) {
			return;
		}
		if (loggedIn) {
			// Chat text is mirrored into chatMessageInput by the input layer; Back only closes
			// the keyboard.
			if (key == 27) {
				clientPort.closeKeyboard();
			}
			return;
		}
		if (key == 8) {
			if (loginField == 1 && loginUser.length() > 0) {
				loginUser = loginUser.substring(0, loginUser.length() - 1);
			} else if (loginField == 2 && loginPass.length() > 0) {
				loginPass = loginPass.substring(0, loginPass.length() - 1);
			}
		} else if (key == 9) {
			loginField = loginField == 1 ? 2 : 1;
		} else if (key == 10 || key == 13) {
			if (loginField == 1) {
				loginField = 2;
				clientPort.drawKeyboard();
			} else if (!packetHandler.isLoginPending()) {
				startLogin(false);
			}
		} else if (key >= 32 && key < 127) {
			if (loginField == 1 && loginUser.length() < MAX_LOGIN_FIELD_LENGTH) {
				loginUser = loginUser + (char) key;
			} else if (loginField == 2 && loginPass.length() < MAX_LOGIN_FIELD_LENGTH) {
				loginPass = loginPass + (char) key;
			}
		}
	}

	private void drawLogin() {
		MudClientGraphics g = surface;
		g.setClip(0, g.width2, g.height2, 0);
		g.drawBox(0, 0, g.width2, g.height2, 0x000000);
		g.drawColoredStringCentered(GAME_WIDTH / 2, "AlreDor", 0xFFFFFF, 0, 5, 70);
		drawLoginField(g, "Username:", loginUser, LOGIN_USER_Y, loginField == 1);
		drawLoginField(g, "Password:", mask(loginPass), LOGIN_PASS_Y, loginField == 2);
		drawButton(g, LOGIN_BUTTON_X, LOGIN_BUTTON_Y, LOGIN_BUTTON_W, LOGIN_BUTTON_H, "Login");
		if (loginMessage.length() > 0) {
			g.drawColoredStringCentered(GAME_WIDTH / 2, loginMessage, 0xFFFF00, 0, 1, 250);
		}
	}

	private void drawLoginField(MudClientGraphics g, String label, String text, int y, boolean focused) {
		g.drawString(label, LOGIN_BOX_X - 84, y + 17, 0xFFFFFF, 1);
		g.drawBox(LOGIN_BOX_X, y, LOGIN_BOX_W, LOGIN_BOX_H, 0x202020);
		g.drawBoxBorder(LOGIN_BOX_X, LOGIN_BOX_W, y, LOGIN_BOX_H, focused ? 0xFFFF00 : 0x808080);
		g.drawString(text + (focused ? "*" : ""), LOGIN_BOX_X + 5, y + 17, 0xFFFFFF, 1);
	}

	private static String mask(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			out.append('*');
		}
		return out.toString();
	}

	// --- Game screen ---------------------------------------------------------------------------

	private void drawGame() {
		MudClientGraphics g = surface;
		g.setClip(0, g.width2, g.height2, 0);
		// The world is not drawn; a plain backdrop stands where it would show.
		g.drawBox(0, 0, GAME_WIDTH, GAME_HEIGHT, 0x23402B);
		drawStatusIcons(g);
		drawButton(g, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H, "Settings");
		drawChatBox(g);
		drawMessageTabs(g);
		drawEditor();
		InputXPrompt prompt = inputXPrompt;
		if (prompt != null && prompt.isVisible()) {
			prompt.draw(g);
		}
	}

	private void drawStatusIcons(MudClientGraphics g) {
		int x = GAME_WIDTH - 4;
		Sprite battery = clientPort.getBattery(batteryLevel());
		if (battery != null) {
			x -= battery.getWidth();
			g.drawSprite(battery, x, 4);
			x -= 4;
		}
		Sprite network = clientPort.getConnectivity(connectivityType());
		if (network != null) {
			x -= network.getWidth();
			g.drawSprite(network, x, 4);
		}
	}

	/** 0 empty, 1..6 bars, 7 full, 8 charging. */
	private int batteryLevel() {
		if (clientPort.getBatteryCharging()) {
			return 8;
		}
		int percent = clientPort.getBatteryPercent();
		if (percent >= 95) {
			return 7;
		}
		if (percent < 5) {
			return 0;
		}
		return 1 + (percent - 5) * 6 / 90;
	}

	/** 0 none, 1 cellular, 2 wifi. */
	private int connectivityType() {
		String text = clientPort.getConnectivityText();
		if (text == null) {
			return 0;
		}
		String lower = text.toLowerCase(java.util.Locale.ENGLISH);
		if (lower.contains("wifi")) {
			return 2;
		}
		if (lower.contains("mobile")) {
			return 1;
		}
		return 0;
	}

	private void drawChatBox(MudClientGraphics g) {
		g.drawBoxAlpha(0, CHAT_TOP, GAME_WIDTH, GAME_HEIGHT - CHAT_TOP, 0x000000, 128);
		List<ChatLine> lines = linesFor(messageTabSelected);
		int end = lines.size() - messageScroll;
		int y = CHAT_INPUT_Y - 4;
		for (int i = end - 1; i >= 0 && i >= end - CHAT_LINES; i--) {
			ChatLine line = lines.get(i);
			g.drawString(line.text, 4, y, line.colour, 1);
			y -= 12;
		}
		g.drawLineHoriz(0, CHAT_INPUT_Y, GAME_WIDTH, 0x808080);
		g.drawString(playerName() + ": " + chatMessageInput + "*", 4, CHAT_INPUT_Y + 14, 0x00FFFF, 1);
	}

	private void drawMessageTabs(MudClientGraphics g) {
		int width = GAME_WIDTH / MessageTab.COUNT;
		for (MessageTab tab : MessageTab.values()) {
			int x = tab.getRsID() * width;
			boolean selected = tab == messageTabSelected;
			g.drawBox(x, GAME_HEIGHT, width, TAB_BAR_HEIGHT, selected ? 0x505078 : 0x202030);
			g.drawBoxBorder(x, width, GAME_HEIGHT, TAB_BAR_HEIGHT, 0x808080);
			g.drawColoredStringCentered(x + width / 2, tabLabel(tab), selected ? 0xFFFF00 : 0xFFFFFF, 0, 0,
				GAME_HEIGHT + 10);
		}
	}

	private static String tabLabel(MessageTab tab) {
		String name = tab.name();
		return name.charAt(0) + name.substring(1).toLowerCase(java.util.Locale.ENGLISH);
	}

	private String playerName() {
		ORSCharacter player = serverState.localPlayer;
		if (player != null && player.displayName != null && player.displayName.length() > 0) {
			return player.displayName;
		}
		return loginUser;
	}

	private void drawButton(MudClientGraphics g, int x, int y, int w, int h, String label) {
		g.drawBox(x, y, w, h, 0x3A3A5A);
		g.drawBoxBorder(x, w, y, h, 0xC0C0C0);
		g.drawColoredStringCentered(x + w / 2, label, 0xFFFFFF, 0, 1, y + h / 2 + 5);
	}

	private void handleClick(int x, int y) {
		if (!loggedIn) {
			return;
		}
		InputXPrompt prompt = inputXPrompt;
		if (prompt != null && prompt.isVisible()) {
			prompt.handleClick(x, y);
			return;
		}
		if (editorClick(x, y)) {
			return;
		}
		if (y >= GAME_HEIGHT) {
			MessageTab tab = MessageTab.lookup(x / (GAME_WIDTH / MessageTab.COUNT));
			if (tab != null) {
				messageTabSelected = tab;
				messageScroll = 0;
			}
			return;
		}
		if (inside(x, y, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H)) {
			// The settings window is opened here once it joins the client.
			return;
		}
	}

	private void submitChat(String text) {
		String message = text.trim();
		if (message.length() == 0 || !loggedIn) {
			return;
		}
		if (message.startsWith("::")) {
			packetHandler.sendCommand(message.substring(2));
		} else {
			packetHandler.sendChat(message);
			addChatLine(playerName() + ": " + message, MessageType.CHAT.getColour(), MessageTab.CHAT);
		}
		clientPort.closeKeyboard();
	}

	/** A server text message: windows take those carrying their marker, the chat box the rest. */
	public void handleServerMessage(String text) {
		if (text == null) {
			return;
		}
		if (EditorStrokeAckBridge.consumeIfStrokeAck(this, text)) {
			return;
		}
		// Windows that read marked replies ("@@name:v1@@...") take them here once they join.
		showMessage(false, null, text, MessageType.GAME, 0, null);
	}

	public void showMessage(boolean crownEnabled, String sender, String text, MessageType type, int iconSprite,
							String formerName) {
		String line = sender == null ? text : sender + ": " + text;
		for (String part : line.split("\n")) {
			addChatLine(part, type.getColour(), type.getTab());
		}
	}

	private void addChatLine(String text, int colour, MessageTab tab) {
		synchronized (chatHistory) {
			chatHistory.add(new ChatLine(text, colour, tab));
			if (chatHistory.size() > MAX_CHAT_HISTORY) {
				chatHistory.remove(0);
			}
		}
	}

	private List<ChatLine> linesFor(MessageTab tab) {
		List<ChatLine> out = new ArrayList<ChatLine>();
		synchronized (chatHistory) {
			for (ChatLine line : chatHistory) {
				if (tab == MessageTab.ALL || line.tab == tab) {
					out.add(line);
				}
			}
		}
		return out;
	}

	public void runMessageScroll(int amount) {
		int max = Math.max(0, linesFor(messageTabSelected).size() - CHAT_LINES);
		messageScroll = Math.max(0, Math.min(max, messageScroll - amount));
	}

	public boolean hasScroll(MessageTab tab) {
		return loggedIn && linesFor(tab).size() > CHAT_LINES;
	}

	public void runScroll(int amount) {
		if (LandscapeEditorManager.getInstance().isEditorActive()
			&& LandscapeEditorUI.getInstance().isMouseOverList(mouseX, mouseY)) {
			LandscapeEditorManager.getInstance().scrollBy(amount);
			return;
		}
		if (loggedIn && mouseY >= CHAT_TOP && mouseY < GAME_HEIGHT) {
			runMessageScroll(amount);
		}
	}

	// --- Shared amount prompt ------------------------------------------------------------------

	public void showItemModX(String[] lines, InputXAction action, boolean numeric) {
		showItemModX(lines, action, numeric, "");
	}

	public void showItemModX(String[] lines, InputXAction action, boolean numeric, String preset) {
		inputX_Action = action;
		inputXPrompt.show(lines, action, numeric, preset);
		clientPort.drawKeyboard();
	}

	public void onInputXEntered(InputXAction action, String text) {
		// The window that opened the prompt takes the value here once it joins the client.
		inputX_Action = InputXAction.ACT_0;
		clientPort.closeKeyboard();
	}

	public void onInputXCancelled(InputXAction action) {
		inputX_Action = InputXAction.ACT_0;
		clientPort.closeKeyboard();
	}

	// --- Surface -------------------------------------------------------------------------------

	public MudClientGraphics getSurface() {
		return surface;
	}

	public int getGameWidth() {
		return GAME_WIDTH;
	}

	public int getGameHeight() {
		return GAME_HEIGHT;
	}

	public int getActiveLogicalSurfaceWidth() {
		MudClientGraphics g = surface;
		return g == null ? GAME_WIDTH : g.width2;
	}

	public int getActiveLogicalSurfaceHeight() {
		MudClientGraphics g = surface;
		return g == null ? GAME_HEIGHT + TAB_BAR_HEIGHT : g.height2;
	}

	public int getMouseX() {
		return mouseX;
	}

	public int getMouseY() {
		return mouseY;
	}

	/** The world is not drawn, so every frame is a non-world frame. */
	public AndroidWorldFramePresentationGate.Tag androidStampWorldFrameProducer() {
		return AndroidWorldFramePresentationGate.Tag.nonWorld();
	}

	public void androidNotifyWorldFramePresented(AndroidWorldFramePresentationGate.Tag tag) {
	}

	public void pausePingTelemetryForAndroid() {
		PingSamplerState ping = packetHandler.getPingState();
		if (ping != null) {
			ping.pause();
		}
	}

	public Bank getBank() {
		return serverState.bank;
	}

	public boolean isShowDialogBank() {
		return false;
	}

	// --- Keys and text -------------------------------------------------------------------------

	/** UI thread: queues the key for the game thread. 8 delete, 10 enter, 27 back. */
	public void handleKeyPress(byte marker, int key) {
		lastMouseAction = 0;
		pendingKeys.add(key);
	}

	public boolean handleRiftFunctionKeySlot(int slot, boolean down) {
		return false;
	}

	public boolean isSharedPromptTextInputActive() {
		return false;
	}

	public boolean isSocialMessageInputActive() {
		InputXPrompt prompt = inputXPrompt;
		return loggedIn && (prompt == null || !prompt.isVisible());
	}

	public String getCurrentMessageEntryText() {
		return loggedIn ? chatMessageInput : null;
	}

	/** 1 login username, 2 login password, 6 main chat. */
	public int androidGetKeyboardOwnerContext() {
		return loggedIn ? 6 : loginField;
	}

	public int androidGetDirectInputContext() {
		return androidIsDirectChatInputActive() ? androidGetKeyboardOwnerContext() : 0;
	}

	/** The login fields and the chat line are edited directly by the keyboard. */
	public boolean androidIsDirectChatInputActive() {
		if (!loggedIn) {
			return surface != null && !packetHandler.isLoginPending();
		}
		return isSocialMessageInputActive();
	}

	public boolean androidIsStrictAmountInputActive() {
		InputXPrompt prompt = inputXPrompt;
		return prompt != null && prompt.isVisible();
	}

	public boolean androidIsPersistentDirectTextInputActive() {
		return loggedIn && androidIsDirectChatInputActive();
	}

	public String androidGetDirectChatInputText() {
		if (!loggedIn) {
			return loginField == 1 ? loginUser : loginPass;
		}
		return chatMessageInput;
	}

	public String androidCleanDirectChatInput(CharSequence text) {
		if (text == null) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		String value = text.toString();
		if (!loggedIn) {
			for (int i = 0; i < value.length() && out.length() < MAX_LOGIN_FIELD_LENGTH; i++) {
				char c = value.charAt(i);
				if (c >= 32 && c < 127) {
					out.append(c);
				}
			}
			return out.toString();
		}
		for (int offset = 0; offset < value.length();) {
			int cp = value.codePointAt(offset);
			offset += Character.charCount(cp);
			if (ChatTextUnicode.isAllowedChatCodePoint(cp)) {
				out.appendCodePoint(cp);
			}
		}
		String cleaned = out.toString();
		while (ChatTextUnicode.graphemeCount(cleaned) > ChatTextUnicode.MAX_PUBLIC_CHAT_GRAPHEMES) {
			cleaned = ChatTextUnicode.deleteLastGrapheme(cleaned);
		}
		return cleaned;
	}

	public boolean androidReplaceDirectChatInputAlreadyClean(CharSequence text) {
		String value = text == null ? "" : text.toString();
		if (!loggedIn) {
			if (loginField == 1) {
				loginUser = value;
			} else {
				loginPass = value;
			}
			return true;
		}
		if (!isSocialMessageInputActive()) {
			return false;
		}
		chatMessageInput = value;
		return true;
	}

	// --- Taps ----------------------------------------------------------------------------------

	/** On the login screen every tap goes to the login fields and button. */
	public boolean enqueueLoginPointerTapIfActive(int x, int y) {
		if (loggedIn || surface == null) {
			return false;
		}
		loginTaps.offer(x, y);
		return true;
	}

	/** The chat input line opens the keyboard. */
	public boolean androidHandleExplicitKeyboardButtonTap(int x, int y) {
		if (!loggedIn || y < CHAT_INPUT_Y || y >= GAME_HEIGHT) {
			return false;
		}
		clientPort.drawKeyboard();
		return true;
	}

	/** The message tabs, the chat input line and the settings button take taps where they land. */
	public boolean androidIsDirectTapUi(int x, int y) {
		return loggedIn && (y >= CHAT_INPUT_Y || inside(x, y, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H));
	}

	public boolean androidIsMessageTabBarHit(int x, int y) {
		return loggedIn && y >= GAME_HEIGHT;
	}

	public boolean captureRapidGroundTakeTap(int action, int x, int y) {
		return rapidGroundTake.capture(action, x, y, System.currentTimeMillis());
	}

	public boolean queueAndroidTopMenuRelease(int x, int y) {
		return false;
	}

	public void androidPrepareMinimapNavigationTap(int x, int y) {
	}

	public void androidPrepareMessageTabNavigationTap(int x, int y) {
	}

	public boolean androidOpenFriendMessageIfHit(int x, int y) {
		return false;
	}

	public boolean androidOpenFriendAddPromptIfHit(int x, int y) {
		return false;
	}

	public boolean queueAndroidPrayerTapIfHit(int x, int y) {
		return false;
	}

	public boolean tryConsumeFightArenaStartCountdownCloseClick() {
		return false;
	}

	// --- Hit tests of parts not drawn yet -------------------------------------------------------

	public boolean androidIsStaffOverlayPanelAt(int x, int y) {
		return LandscapeEditorManager.getInstance().isEditorActive()
			&& LandscapeEditorUI.getInstance().isMouseOverPanel(x, y);
	}

	public boolean androidIsTradeItemActionArea(int x, int y) {
		return false;
	}

	public boolean androidIsCustomWorldMapSearchResultsHit(int x, int y) {
		return false;
	}

	public boolean androidIsCustomWorldMapLegendHit(int x, int y) {
		return false;
	}

	public boolean androidIsScrollableServerMessageContentHit(int x, int y) {
		return false;
	}

	public boolean androidIsSavedLoginHubScrollHit(int x, int y) {
		return false;
	}

	public boolean androidIsAuctionScrollableListHit(int x, int y) {
		return false;
	}

	public boolean androidIsGroundItemFilterScrollableListHit(int x, int y) {
		return false;
	}

	public boolean androidIsCommunityChestScrollableListHit(int x, int y) {
		return false;
	}

	public boolean androidIsRiftAnchorScrollableListHit(int x, int y) {
		return false;
	}

	public boolean androidIsFightArenaTimerHit(int x, int y) {
		return false;
	}

	public boolean androidIsDoubleExpHudHit(int x, int y) {
		return false;
	}

	public int androidInventorySlotAt(int x, int y) {
		return -1;
	}

	public boolean androidIsNpcDialogueMenuOpen() {
		return false;
	}

	public boolean androidIsCustomWorldMapOpen() {
		return false;
	}

	public boolean androidIsCommunityChestOpen() {
		return communityChestInterface.isVisible();
	}

	public boolean androidIsRiftAnchorOpen() {
		return riftAnchorTeleportInterface.isVisible();
	}

	public boolean androidIsSavedLoginHubOpen() {
		return false;
	}

	public boolean androidIsScrollableServerMessageOpen() {
		return false;
	}

	public boolean androidIsAuctionOpen() {
		return auctionHouse.isVisible();
	}

	public boolean androidIsGroundItemFilterOpen() {
		return groundItemFilterInterface.isVisible();
	}

	public boolean androidIsDuelModalOpen() {
		return false;
	}

	public boolean androidHasHoldChooseMenuVisible() {
		return false;
	}

	public boolean androidHasTradeOrDuelAmountMenuVisible() {
		return false;
	}

	public boolean androidHasKrampusPouchActionMenuVisible() {
		return false;
	}

	public boolean androidInputXOwnsPointer() {
		InputXPrompt prompt = inputXPrompt;
		return prompt != null && prompt.isVisible();
	}

	public boolean androidFightArenaSetupCapturesPointer() {
		return false;
	}

	// --- Drags and pointer relays of parts not drawn yet ----------------------------------------

	public void scrollSavedLoginHub(int amount) {
	}

	public boolean beginSavedLoginHubScrollbarDrag(int x, int y) {
		return false;
	}

	public void updateSavedLoginHubScrollbarDrag(int x, int y) {
	}

	public boolean finishSavedLoginHubScrollbarDrag() {
		return false;
	}

	public boolean beginRiftAnchorScrollbarDrag(int x, int y) {
		return false;
	}

	public void updateRiftAnchorScrollbarDrag(int x, int y) {
	}

	public boolean finishRiftAnchorScrollbarDrag() {
		return false;
	}

	public boolean beginAndroidInventoryLockHold(int x, int y) {
		return false;
	}

	public boolean updateAndroidInventoryLockHold(int x, int y) {
		return false;
	}

	public boolean finishAndroidInventoryLockHold() {
		return false;
	}

	public void cancelAndroidInventoryLockHold() {
	}

	public void androidScrollCustomWorldMapSearchResults(int amount) {
	}

	public void androidScrollCustomWorldMapLegend(int amount) {
	}

	public void androidFightArenaSetupPointerDown(int x, int y) {
	}

	public void androidFightArenaSetupPointerMove(int x, int y) {
	}

	public void androidFightArenaSetupPointerUp(int x, int y) {
	}

	public void androidFightArenaSetupPointerCancel() {
	}

	public void androidFightArenaTimerPointerDown(int x, int y) {
	}

	public void androidFightArenaTimerPointerMove(int x, int y) {
	}

	public void androidFightArenaTimerPointerUp(int x, int y) {
	}

	public void androidFightArenaTimerPointerCancel() {
	}

	public void androidDoubleExpHudPointerDown(int x, int y) {
	}

	public void androidDoubleExpHudPointerMove(int x, int y) {
	}

	public void androidDoubleExpHudPointerUp(int x, int y) {
	}

	public void androidDoubleExpHudPointerCancel() {
	}

	// --- Camera (the world is not drawn, so there is no camera to move) --------------------------

	public boolean androidBeginPinchZoom(boolean referenceSteps) {
		return false;
	}

	public void androidApplyReferencePinchZoomFactor(double factor) {
	}

	public void androidEndPinchZoom() {
	}

	public void androidDragCameraRotation(int units) {
	}

	public boolean canRotateCameraBehindLockedInventory(int x, int y) {
		return false;
	}

	public boolean useCustomCameraControls() {
		return false;
	}

	// --- Settings ------------------------------------------------------------------------------

	public int getRightClickMenuDelayMillis() {
		return osConfig.longPressDelayMillis;
	}

	public void setRightClickMenuDelayMillis(int delayMs) {
		osConfig.longPressDelayMillis = RightClickMenuDelay.normalize(delayMs);
	}

	public int[] getRightClickMenuDelayOptions() {
		return RightClickMenuDelay.values();
	}

	private static boolean inside(int x, int y, int left, int top, int w, int h) {
		return x >= left && x < left + w && y >= top && y < top + h;
	}

	// ---- Landscape editor and live world updates (issue 11) ----

	/** Android KEYCODE_F11 and KEYCODE_K. */
	public static final int KEY_F11 = 141;
	private static final int KEY_K = 39;

	/** The landscape held around the player; editor previews and live updates rebuild it. */
	public final World world = new World();
	private volatile boolean landscapeReloadRequested;
	private int landscapeSectionX = -1;
	private int landscapeSectionZ = -1;
	private LiveWorldUpdateManager.Announcement pendingWorldUpdate;
	/** Token that enables edit captures; null leaves them off. */
	private volatile String evidenceSessionToken;

	public int getOurPlayerWorldX() {
		return serverState.localX;
	}

	/** World Z including plane * 944. */
	public int getOurPlayerWorldZ() {
		return serverState.localZ;
	}

	public ORSCharacter getLocalPlayer() {
		return serverState.localPlayer;
	}

	/** The same as typing ::text. */
	public void sendCommandString(String text) {
		packetHandler.sendCommand(text);
	}

	public String getEvidenceSessionToken() {
		return evidenceSessionToken;
	}

	/** Asks for one terrain rebuild; requests within a frame are coalesced. */
	public void requestLandscapePreviewReload() {
		landscapeReloadRequested = true;
	}

	public void reloadLandscapePreview() {
		requestLandscapePreviewReload();
	}

	/** Raise/lower preview: every vertex of the footprint moves by signedDelta. */
	public void applyLocalElevationPreview(int x, int z, int size, int signedDelta) {
		int[] b = FloorAutoLevelSupport.vertexBoundsCentered(x, z, size);
		for (int tx = b[0]; tx <= b[2]; tx++) {
			for (int tz = b[1]; tz <= b[3]; tz++) {
				int h = FloorAutoLevelSupport.sampleTile(this, tx, tz).elev + signedDelta;
				setPreviewElevation(tx, tz, h);
			}
		}
		requestLandscapePreviewReload();
	}

	/**
	 * Flatten preview. With toClicked the footprint moves toward the clicked tile's height by at
	 * most value per call; otherwise it is set to value.
	 */
	public void applyLocalElevationAbsolute(int x, int z, int size, int value, boolean toClicked) {
		int target = toClicked ? FloorAutoLevelSupport.sampleTile(this, x, z).elev : value;
		int[] b = FloorAutoLevelSupport.vertexBoundsCentered(x, z, size);
		for (int tx = b[0]; tx <= b[2]; tx++) {
			for (int tz = b[1]; tz <= b[3]; tz++) {
				int h = FloorAutoLevelSupport.sampleTile(this, tx, tz).elev;
				if (toClicked) {
					h += Math.max(-value, Math.min(value, target - h));
				} else {
					h = target;
				}
				setPreviewElevation(tx, tz, h);
			}
		}
		requestLandscapePreviewReload();
	}

	/** Smooth preview: every vertex takes the mean of its 3 x 3 neighbourhood. */
	public void applyLocalElevationSmooth(int x, int z, int size) {
		int[] b = FloorAutoLevelSupport.vertexBoundsCentered(x, z, size);
		int w = b[2] - b[0] + 1;
		int d = b[3] - b[1] + 1;
		int[] heights = new int[w * d];
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < d; j++) {
				int sum = 0;
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						sum += FloorAutoLevelSupport.sampleTile(this, b[0] + i + dx, b[1] + j + dz).elev;
					}
				}
				heights[i * d + j] = sum / 9;
			}
		}
		for (int i = 0; i < w; i++) {
			for (int j = 0; j < d; j++) {
				setPreviewElevation(b[0] + i, b[1] + j, heights[i * d + j]);
			}
		}
		requestLandscapePreviewReload();
	}

	private static void setPreviewElevation(int x, int worldZ, int h) {
		World.setCustomElevation(x, CoordinateContract.toPlaneLocalZ(worldZ), CoordinateContract.toPlane(worldZ),
			Math.max(0, Math.min(255, h)));
	}

	/** Hides the roof of one tile (z includes the plane) and rebuilds at once. */
	public void applyLocalRoofClear(int x, int z) {
		World.setCustomRoofClear(x, CoordinateContract.toPlaneLocalZ(z), CoordinateContract.toPlane(z));
		world.rebuild();
	}

	/**
	 * REMOVE-mode click: asks the server to remove the NPCs and ground items seen on the tile, or
	 * else the scenery or boundary there (id -1: whatever stands on it).
	 */
	public void editorLeftClickRemoveAt(int x, int z, int plane) {
		if (!LandscapeEditorManager.getInstance().isLeftClickRemoveAllowed()) {
			return;
		}
		String at = "removeloc " + x + " " + z + " " + plane + " ";
		boolean sent = false;
		for (ServerState.ViewNpc npc : new ArrayList<ServerState.ViewNpc>(serverState.npcs)) {
			if (npc.x == x && npc.y == z) {
				sendCommandString(at + "npc 0 " + npc.id);
				sent = true;
			}
		}
		for (ServerState.GroundItem item : new ArrayList<ServerState.GroundItem>(serverState.groundItems)) {
			if (item.x == x && item.y == z) {
				sendCommandString(at + "item 0 " + item.id);
				sent = true;
			}
		}
		if (!sent) {
			sendCommandString(at + "object 0 -1");
		}
	}

	/** Copies the shipped landscape archive into the cache the archive manager reads. */
	private static void installLandscapeArchive() {
		File target = new File(Config.F_CACHE_DIR, "video" + File.separator + "Authentic_Landscape.orsc");
		if (target.isFile()) {
			return;
		}
		try (InputStream in = mudclient.class.getResourceAsStream("/res/Authentic_Landscape.orsc")) {
			if (in == null) {
				return;
			}
			target.getParentFile().mkdirs();
			Files.copy(in, target.toPath());
		} catch (IOException e) {
			AlreDorClientLogger.error("Could not install the landscape archive", e);
		}
	}

	/** Each frame: keeps the held landscape around the player and rebuilds it once if asked. */
	public void updateLandscape() {
		int x = getOurPlayerWorldX();
		int z = getOurPlayerWorldZ();
		boolean moved = x / 48 != landscapeSectionX / 48 || z / 48 != landscapeSectionZ / 48 || landscapeSectionX < 0;
		if (moved) {
			landscapeSectionX = x;
			landscapeSectionZ = z;
			landscapeReloadRequested = false;
			world.loadSection(x, z);
		} else if (landscapeReloadRequested) {
			landscapeReloadRequested = false;
			world.rebuild();
		}
		if (pendingWorldUpdate != null
			&& LiveWorldUpdateManager.getInstance().isSafePoint(true, landscapeSectionX >= 0, false, false)) {
			LiveWorldUpdateManager.Announcement ann = pendingWorldUpdate;
			pendingWorldUpdate = null;
			LiveWorldUpdateManager.AckStatus status = LiveWorldUpdateManager.getInstance().commitPreparedUpdate();
			world.rebuild();
			sendWorldUpdateAck(ann, status);
		}
	}

	/** A world update from the server: announcement plus zipped sectors, committed at a safe point. */
	public void onWorldUpdate(LiveWorldUpdateManager.Announcement ann, byte[] payload) {
		LiveWorldUpdateManager live = LiveWorldUpdateManager.getInstance();
		LiveWorldUpdateManager.AckStatus status = live.handleAnnouncement(ann);
		if (status == LiveWorldUpdateManager.AckStatus.WORLD_UPDATE_READY) {
			if (live.prepareUpdate(ann, payload) != null) {
				pendingWorldUpdate = ann;
			} else {
				status = LiveWorldUpdateManager.AckStatus.WORLD_UPDATE_REJECTED;
			}
		}
		sendWorldUpdateAck(ann, status);
	}

	private void sendWorldUpdateAck(LiveWorldUpdateManager.Announcement ann, LiveWorldUpdateManager.AckStatus status) {
		sendCommandString("worldupdateack " + ann.getTransactionUuid() + " " + status.name());
	}

	/**
	 * Raw device keys the character path cannot carry: F11 toggles the editor for staff, Ctrl+K
	 * reaches the editor as key 11. True when taken.
	 */
	public boolean handleEditorRawKey(int keyCode, boolean ctrl) {
		if (keyCode == KEY_F11) {
			return handleEditorKey(KEY_F11);
		}
		return ctrl && keyCode == KEY_K && handleEditorKey(11);
	}

	/** Editor keys; true when the editor took the key (then it must not reach chat). */
	public boolean handleEditorKey(int key) {
		LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();
		if (key == KEY_F11) {
			ORSCharacter me = serverState.localPlayer;
			if (me != null && me.isStaff()) {
				mgr.toggleEditor();
				return true;
			}
			return false;
		}
		if (!mgr.isEditorActive()) {
			return false;
		}
		if (EditorOverlayHud.handlePaletteKey(this, mgr, key)) {
			return true;
		}
		if (key == 11) {
			mgr.getCommandPalette().toggle();
			return true;
		}
		return LandscapeEditorUI.getInstance().keyDown(this, key);
	}

	/** Editor click; true when the panel or a placement took it. */
	private boolean editorClick(int x, int y) {
		LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();
		if (!mgr.isEditorActive()) {
			return false;
		}
		if (LandscapeEditorUI.getInstance().handleMouseClick(this, x, y)) {
			return true;
		}
		if (y >= getGameHeight()) {
			return false;
		}
		// No 3D view to pick from: the game area maps 1:1 around the player, 8 pixels a tile.
		int worldX = getOurPlayerWorldX() + (x - getGameWidth() / 2) / 8;
		int worldZ = getOurPlayerWorldZ() + (y - getGameHeight() / 2) / 8;
		if (!CoordinateContract.isValidWorldCoordinate(worldX, worldZ)) {
			return false;
		}
		LandscapeEditorUI.getInstance().executePlacementAtWorld(this, worldX, worldZ);
		return true;
	}

	private void drawEditor() {
		LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();
		if (mgr.isEditorActive()) {
			if (lastMouseButtonDown == 0) {
				LandscapeEditorUI.getInstance().handleMouseUp();
			}
			LandscapeEditorUI.getInstance().draw(this);
			EditorOverlayHud.drawAll(this, mgr);
		}
	}
	// ---- end of landscape editor ----
}
