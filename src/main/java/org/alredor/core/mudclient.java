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
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import org.alredor.core.editor.CoordinateContract;
import org.alredor.core.editor.EditorActionRunner;
import org.alredor.core.editor.EditorMode;
import org.alredor.core.editor.EditorOverlayHud;
import org.alredor.core.editor.EditorSelectionSet;
import org.alredor.core.editor.EditorStrokeAckBridge;
import org.alredor.core.editor.FloorAutoLevelSupport;
import org.alredor.core.editor.LandscapeEditorManager;
import org.alredor.core.editor.LandscapeEditorUI;
import org.alredor.core.editor.UIEditorState;
import org.alredor.core.graphics.three.World;
import org.alredor.core.worldupdate.LiveWorldUpdateManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.alredor.client.entityhandling.EntityHandler;
import org.alredor.client.entityhandling.defs.ItemDef;
import org.alredor.client.entityhandling.instances.Item;
import org.alredor.client.model.Sprite;
import org.alredor.core.enumerations.InputXAction;
import org.alredor.core.enumerations.MessageTab;
import org.alredor.core.enumerations.MessageType;
import org.alredor.core.graphics.gui.InputXPrompt;
import org.alredor.core.graphics.two.MudClientGraphics;
import org.alredor.core.multiclient.ClientPort;
import org.alredor.core.net.PacketHandler;
import org.alredor.core.util.AlreDorClientLogger;
import org.alredor.core.util.AndroidReferenceCameraZoom;
import org.alredor.core.util.AndroidReferenceZoomPersistence;
import org.alredor.core.util.AndroidWorldFramePresentationGate;
import org.alredor.core.util.ChatTextUnicode;
import org.alredor.core.util.MouseButtonSettingState;
import org.alredor.core.util.SoundSettingState;
import org.alredor.core.util.WelcomeScreenPrefs;
import org.alredor.core.settings.SettingsCatalog;
import org.alredor.core.util.PingSamplerState;
import org.alredor.interfaces.misc.QuestGuideInterface;
import org.alredor.interfaces.misc.SettingsInterface;
import org.alredor.interfaces.misc.QuestGuideRuntime;
import org.alredor.interfaces.misc.QuestTargetGlow;
import org.alredor.interfaces.misc.QuestTracker;
import org.alredor.interfaces.misc.SkillGuideInterface;
import org.alredor.client.entityhandling.defs.NPCDef;
import org.alredor.core.enumerations.MenuItemAction;
import org.alredor.core.graphics.gui.Menu;
import org.alredor.core.net.Network_Base;
import org.alredor.core.net.Opcodes;
import org.alredor.core.util.GroundItemVisibilityPreset;
import org.alredor.core.util.MembershipDiamond;
import org.alredor.core.util.MembershipTwoTone;
import org.alredor.core.util.PlayerDisplayName;
import org.alredor.interfaces.misc.CollectionsInterface;
import org.alredor.interfaces.misc.DoubleExpHud;
import org.alredor.interfaces.misc.EventRewardInterface;
import org.alredor.interfaces.misc.GlobalEventsInterface;
import org.alredor.interfaces.misc.GroundItemFilterInterface;
import org.alredor.interfaces.misc.KrampusPouchInterface;
import org.alredor.interfaces.misc.MilestonesInterface;
import org.alredor.interfaces.misc.NpcDatabaseInterface;
import org.alredor.interfaces.misc.QuickGearInterface;
import org.alredor.interfaces.misc.RiftAnchorFunctionKeys;
import org.alredor.interfaces.misc.RiftAnchorQuickTeleportsInterface;
import org.alredor.interfaces.misc.RivalryInterface;
import org.alredor.interfaces.misc.party.PartyLootRollInterface;
import org.alredor.core.staff.CommandGrantManager;
import org.alredor.core.staff.CommandGrantUI;
import org.alredor.core.util.ChatNameAutocomplete;
import org.alredor.core.util.ChatUrlSupport;
import org.alredor.core.util.WelcomeNews;
import org.alredor.core.util.WelcomeScreenPrefs;
import org.alredor.core.util.WelcomeUpdatesViewer;
import org.alredor.interfaces.misc.AccountInterface;
import org.alredor.interfaces.misc.CommandCenterInterface;
import org.alredor.interfaces.misc.SupportInterface;
import org.alredor.client.entityhandling.defs.GuiPartDef;
import org.alredor.interfaces.misc.BoxingInterface;
import org.alredor.interfaces.misc.BoxingSetupInterface;
import org.alredor.interfaces.misc.CommunityChestInterface;
import org.alredor.interfaces.misc.DeathmatchInterface;
import org.alredor.interfaces.misc.EventTalismanInterface;
import org.alredor.interfaces.misc.FightArenaInterface;
import org.alredor.interfaces.misc.FightArenaSetupInterface;
import org.alredor.interfaces.misc.FightCountdownOverlay;
import org.alredor.interfaces.misc.LotteryInterface;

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

		/** The player or the app ended the session. */
		void onLoggedOut();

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
	private static final AtomicIntegerFieldUpdater<mudclient> MOUSE_CLICK =
		AtomicIntegerFieldUpdater.newUpdater(mudclient.class, "mouseButtonClick");
	private static final AtomicIntegerFieldUpdater<mudclient> MOUSE_X =
		AtomicIntegerFieldUpdater.newUpdater(mudclient.class, "mouseX");
	private static final AtomicIntegerFieldUpdater<mudclient> MOUSE_Y =
		AtomicIntegerFieldUpdater.newUpdater(mudclient.class, "mouseY");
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
	public SettingsInterface settingsInterface;
	public QuestGuideInterface questGuideInterface;
	public KrampusPouchInterface krampusPouchInterface;
	public NpcDatabaseInterface npcDatabaseInterface;
	public volatile GroundItemFilterInterface groundItemFilterInterface;
	public CommandCenterInterface commandCenterInterface;
	public LotteryInterface lotteryInterface;
	public CommunityChestInterface communityChestInterface;
	public EventTalismanInterface eventTalismanInterface;
	public EventRewardInterface eventRewardInterface;
	public FightArenaInterface fightArenaInterface;
	public MilestonesInterface milestonesInterface;
	public CollectionsInterface collectionsInterface;
	public ClientWindow highscoresInterface = new ClientWindow();
	public RiftAnchorTeleportWindow riftAnchorTeleportInterface;
	public ClientWindow riftAnchorConfigureInterface = new ClientWindow();
	public ClientWindow skillsInterface = new ClientWindow();
	public ClientWindow auctionHouse = new ClientWindow();
	public SkillGuideInterface skillGuideInterface;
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
		loadSoundCache();
		EntityHandler.load();
		clientPort.showLoadingProgress(80, "Starting game");
		MudClientGraphics graphics = new MudClientGraphics(GAME_WIDTH, GAME_HEIGHT + TAB_BAR_HEIGHT);
		inputXPrompt = new InputXPrompt(this);
		surface = graphics;
		startQuestMenus();
		startSettings();
		startAccountSupportPanels();
		startMinigameWindows();
		startMinigames2Windows();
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
			if (h != null) {
				h.onLoggedOut();
			}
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
		// A tap goes to what was on screen when it landed, before a reply opens another window.
		if (mouseButtonClick != 0 && !settingsTakesClick()) {
			handleClick(mouseX, mouseY);
			mouseButtonClick = 0;
		}
		packetHandler.tick();
		updateCamera();
		updateQuestTracking();
		if (packetHandler.isLoginPending()) {
			loginMessage = packetHandler.getLoginStatusText();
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
		welcomeCheckPending = true;
		resetQuestMenus();
		applyStoredSettings();
		resetMinigameWindows();
		messageTabSelected = MessageTab.ALL;
		chatMessageInput = "";
		chatMessageInputCommit = "";
		rememberSavedLogin();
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
		if (settingsTakesClick()) {
			settingsInterface.close();
		}
		loggedIn = false;
		onlineList = null;
		resetQuestMenus();
		resetMinigameWindows();
		resetMinigames2Windows();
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
		if (savedLoginTap(x, y)) {
			return;
		}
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
		if (loggedIn && settingsInterface != null && settingsInterface.keyDown(key)) {
			return;
		}
		if (loggedIn && handleEditorKey(key)) {
			return;
		}
		if (loggedIn && accountSupportTakeKey(key)) {
			return;
		}
		if (loggedIn && questMenusTakeKey(key)) {
			return;
		}
		if (loggedIn && minigamesTakeKey(key)) {
			return;
		}
		if (loggedIn && minigames2TakeKey(key)) {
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
		drawSavedLogins(g);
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

	// --- Saved logins beside the login fields (playauth-login) -------------------------------------

	private static final int SAVED_LOGIN_SLOTS = 15;
	private static final int SAVED_LOGIN_X = 388;
	private static final int SAVED_LOGIN_Y = 120;
	private static final int SAVED_LOGIN_W = 108;
	private static final int SAVED_LOGIN_BAR_W = 8;
	private static final int SAVED_LOGIN_ROW_H = 16;
	private static final int SAVED_LOGIN_ROWS = 6;
	private final String[] savedLoginNames = new String[SAVED_LOGIN_SLOTS];
	private final String[] savedLoginPasswords = new String[SAVED_LOGIN_SLOTS];
	private volatile SecureSavedLoginVault.Protector savedLoginProtector;
	private volatile File savedLoginDir;
	private volatile boolean savedLoginLoaded;
	private int savedLoginSelected = -1;
	private volatile int savedLoginScroll;
	private volatile boolean savedLoginScrollbarDrag;

	/** The host's vault of remembered logins; read on the game thread when the login screen shows. */
	public void setSavedLoginVault(SecureSavedLoginVault.Protector protector, File dir) {
		savedLoginDir = dir;
		savedLoginProtector = protector;
		savedLoginLoaded = false;
	}

	private void loadSavedLogins() {
		if (!savedLoginLoaded) {
			savedLoginLoaded = true;
			savedLoginSelected = SecureSavedLoginVault.load(savedLoginDir, savedLoginProtector, savedLoginNames,
				savedLoginPasswords).selectedSlot;
		}
	}

	private int savedLoginRowCount() {
		return SavedLoginDisplayLayout.displaySlotCount(savedLoginNames, SAVED_LOGIN_SLOTS);
	}

	private int savedLoginMaxScroll() {
		return Math.max(0, savedLoginRowCount() - SAVED_LOGIN_ROWS);
	}

	private void drawSavedLogins(MudClientGraphics g) {
		if (!androidIsSavedLoginHubOpen()) {
			return;
		}
		loadSavedLogins();
		int count = savedLoginRowCount();
		g.drawString("Saved logins:", SAVED_LOGIN_X, SAVED_LOGIN_Y - 4, 0xFFFFFF, 1);
		g.drawBox(SAVED_LOGIN_X, SAVED_LOGIN_Y, SAVED_LOGIN_W + SAVED_LOGIN_BAR_W, SAVED_LOGIN_ROWS * SAVED_LOGIN_ROW_H,
			0x202020);
		for (int row = 0; row < SAVED_LOGIN_ROWS && savedLoginScroll + row < count; row++) {
			int slot = savedLoginScroll + row;
			int y = SAVED_LOGIN_Y + row * SAVED_LOGIN_ROW_H;
			String name = savedLoginNames[slot] == null ? "" : savedLoginNames[slot].trim();
			if (slot == savedLoginSelected) {
				g.drawBox(SAVED_LOGIN_X, y, SAVED_LOGIN_W, SAVED_LOGIN_ROW_H, 0x3A3A5A);
			}
			g.drawString(name.length() > 0 ? name : "(empty)", SAVED_LOGIN_X + 4, y + 13,
				name.length() > 0 ? 0xFFFFFF : 0x808080, 1);
		}
		g.drawBoxBorder(SAVED_LOGIN_X, SAVED_LOGIN_W + SAVED_LOGIN_BAR_W, SAVED_LOGIN_Y,
			SAVED_LOGIN_ROWS * SAVED_LOGIN_ROW_H, 0x808080);
		if (count > SAVED_LOGIN_ROWS) {
			int track = SAVED_LOGIN_ROWS * SAVED_LOGIN_ROW_H;
			int thumb = track * SAVED_LOGIN_ROWS / count;
			g.drawBox(SAVED_LOGIN_X + SAVED_LOGIN_W, SAVED_LOGIN_Y + (track - thumb) * savedLoginScroll / savedLoginMaxScroll(),
				SAVED_LOGIN_BAR_W, thumb, 0xC0C0C0);
		}
	}

	/** A tap on a row fills the fields from that slot; an empty slot clears them for a new login. */
	private boolean savedLoginTap(int x, int y) {
		if (!androidIsSavedLoginHubScrollHit(x, y)) {
			return false;
		}
		int slot = savedLoginScroll + (y - SAVED_LOGIN_Y) / SAVED_LOGIN_ROW_H;
		if (slot < savedLoginRowCount()) {
			savedLoginSelected = slot;
			loginUser = savedLoginNames[slot] == null ? "" : savedLoginNames[slot].trim();
			loginPass = savedLoginPasswords[slot] == null ? "" : savedLoginPasswords[slot];
			loginField = loginUser.length() == 0 ? 1 : 2;
		}
		return true;
	}

	/** An accepted login is stored in its account's slot, else the first free one. */
	private void rememberSavedLogin() {
		if (savedLoginProtector == null) {
			return;
		}
		loadSavedLogins();
		int slot = SavedLoginSlotSelector.select(savedLoginNames, loginUser);
		if (slot < 0) {
			return;
		}
		savedLoginNames[slot] = loginUser.trim();
		savedLoginPasswords[slot] = loginPass;
		savedLoginSelected = slot;
		SecureSavedLoginVault.save(savedLoginDir, savedLoginProtector, savedLoginNames, savedLoginPasswords, slot);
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
		// The HUD under every window: ground labels and the Items button.
		if (groundItemFilterInterface != null) {
			drawGroundItems(g);
			drawInventory(g);
		}
		drawEditor();
		drawQuestMenus(g);
		drawAccountSupportPanels();
		drawMinigameWindows();
		drawMinigames2Windows(g);
		drawSettings();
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
			drawChatText(g, ChatUrlSupport.colorizeUrls(line.text), 4, y, line.colour);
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
			return PlayerDisplayName.format(player.displayName);
		}
		return PlayerDisplayName.format(loginUser);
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
		if (minigamesTakeClick(x, y)) {
			return;
		}
		if (minigames2TakeClick(x, y)) {
			return;
		}
		if (accountSupportTakeClick(x, y)) {
			return;
		}
		if (questMenusTakeClick(x, y)) {
			return;
		}
		if (y >= GAME_HEIGHT) {
			MessageTab tab = MessageTab.lookup(x / (GAME_WIDTH / MessageTab.COUNT));
			if (openAccountSupportTab(tab)) {
				return;
			}
			if (tab != null) {
				messageTabSelected = tab;
				messageScroll = 0;
			}
			return;
		}
		if (openChatLinkAt(x, y)) {
			return;
		}
		if (inside(x, y, SETTINGS_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H)) {
			settingsInterface.open();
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
		takePublishResult(text);
		if (routeAccountSupportMessage(text)) {
			return;
		}
		// Windows that read marked replies ("@@name:v1@@...") take them here once they join.
		if (minigamesTakeMessage(text)) {
			return;
		}
		if (minigames2TakeMessage(text)) {
			return;
		}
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
		if (settingsTakesClick()) {
			settingsInterface.scrollBy(amount);
			return;
		}
		if (loggedIn && minigamesTakeScroll(amount)) {
			return;
		}
		if (loggedIn && minigames2TakeScroll(amount)) {
			return;
		}
		if (accountSupportTakeScroll(amount)) {
			return;
		}
		if (questMenusTakeScroll(amount)) {
			return;
		}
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
		minigamesTakeInputX(action, text, true);
		minigames2TakeInputX(action, text);
	}

	public void onInputXCancelled(InputXAction action) {
		inputX_Action = InputXAction.ACT_0;
		clientPort.closeKeyboard();
		minigamesTakeInputX(action, null, false);
	}

	// --- Quest guide, quest tracker and skill menus ---------------------------------

	/** showUiTab values of the two side lists. */
	private static final int UI_TAB_SKILLS = 1;
	private static final int UI_TAB_QUESTS = 2;
	private static final int SKILLS_BUTTON_Y = 44;
	private static final int QUESTS_BUTTON_Y = 64;
	private static final int UI_TAB_X = GAME_WIDTH - 200;
	private static final int UI_TAB_Y = 84;
	private static final int UI_TAB_W = 196;
	private static final int UI_TAB_H = CHAT_TOP - UI_TAB_Y - 2;
	private static final int UI_TAB_ROW = 12;
	/** Floors are folded into the world y in steps of this many tiles. */
	private static final int PLANE_HEIGHT = 944;

	/** Quest shown in the guide, or -1. */
	private int questGuideId = -1;
	/** Quest stages as last seen by the tracker joins, by quest id. */
	private final int[] seenQuestStage = new int[ServerState.MAX_QUESTS];
	private int uiTabScroll;
	/** The click handed to the quest and skill windows this frame (1 = left click, 0 = none). */
	private int windowMouseClick;
	private final Properties accountSettings = new Properties();
	private File accountSettingsFile;

	private void startQuestMenus() {
		QuestGuideRuntime.bind(this);
		QuestGuideRuntime.TRACKER.setPreferenceStore(new QuestTracker.PreferenceStore() {
			@Override
			public String loadTrackedQuestId() {
				return loadAccountScopedClientSetting("quest_tracker_quest", "");
			}

			@Override
			public boolean loadManualUntrack() {
				return "1".equals(loadAccountScopedClientSetting("quest_tracker_manual_untrack", "0"));
			}

			@Override
			public boolean loadCuesEnabled() {
				return !"0".equals(loadAccountScopedClientSetting("quest_tracker_cues", "1"));
			}

			@Override
			public void saveTrackedQuestId(String questId) {
				saveAccountScopedClientSettingLocally("quest_tracker_quest", questId);
			}

			@Override
			public void saveManualUntrack(boolean manualUntrack) {
				saveAccountScopedClientSettingLocally("quest_tracker_manual_untrack", manualUntrack ? "1" : "0");
			}

			@Override
			public void saveCuesEnabled(boolean cuesEnabled) {
				saveAccountScopedClientSettingLocally("quest_tracker_cues", cuesEnabled ? "1" : "0");
			}
		});
		questGuideInterface = new QuestGuideInterface(this);
		skillGuideInterface = new SkillGuideInterface(this);
	}

	/** At login and logout: a new session restores tracking again once the quest list arrives. */
	private void resetQuestMenus() {
		QuestGuideRuntime.TRACKER.resetSession();
		if (questGuideInterface != null) {
			questGuideInterface.setVisible(false);
			skillGuideInterface.setVisible(false);
		}
		questGuideId = -1;
		showUiTab = 0;
		uiTabScroll = 0;
		Arrays.fill(seenQuestStage, 0);
	}

	/** Each frame: restores or picks the tracked quest as stages arrive, and refreshes its cues. */
	private void updateQuestTracking() {
		if (!loggedIn || questGuideInterface == null) {
			return;
		}
		boolean listKnown = false;
		for (String name : serverState.questNames) {
			if (name != null) {
				listKnown = true;
				break;
			}
		}
		if (!listKnown) {
			return;
		}
		QuestTracker tracker = QuestGuideRuntime.TRACKER;
		int[] stages = serverState.questStage;
		boolean changed = tracker.bootstrapGuidanceIfNeeded(stages);
		for (int id = 0; id < stages.length; id++) {
			int before = seenQuestStage[id];
			int now = stages[id];
			if (now == before) {
				continue;
			}
			seenQuestStage[id] = now;
			if (now > 0 && before <= 0) {
				changed |= tracker.offerAutoTrack(id, now);
			} else if (now <= 0 && id == tracker.getTrackedQuestId()) {
				tracker.onTrackedQuestInactive(stages);
				changed = true;
			}
		}
		int tracked = tracker.getTrackedQuestId();
		if (tracked >= 0 && tracked < stages.length) {
			tracker.refresh(stages[tracked], QuestGuideRuntime.DETAILS, QuestGuideRuntime.DETAILS.getRevision(),
				getRequestedPlane());
		}
		if (changed) {
			questGuideInterface.onTrackedObjectiveChanged();
		}
	}

	/** The Skills and Quests buttons, the open side list, then the quest and skill windows. */
	private void drawQuestMenus(MudClientGraphics g) {
		drawButton(g, SETTINGS_X, SKILLS_BUTTON_Y, SETTINGS_W, SETTINGS_H, "Skills");
		drawButton(g, SETTINGS_X, QUESTS_BUTTON_Y, SETTINGS_W, SETTINGS_H, "Quests");
		if (showUiTab == UI_TAB_SKILLS || showUiTab == UI_TAB_QUESTS) {
			g.drawBoxAlpha(UI_TAB_X, UI_TAB_Y, UI_TAB_W, UI_TAB_H, 0x202030, 200);
			g.drawBoxBorder(UI_TAB_X, UI_TAB_W, UI_TAB_Y, UI_TAB_H, 0x808080);
			List<Integer> ids = uiTabIds();
			int rows = UI_TAB_H / UI_TAB_ROW;
			for (int row = 0; row < rows && uiTabScroll + row < ids.size(); row++) {
				int id = ids.get(uiTabScroll + row);
				int y = UI_TAB_Y + (row + 1) * UI_TAB_ROW - 1;
				if (showUiTab == UI_TAB_QUESTS) {
					int stage = serverState.questStage[id];
					g.drawString(serverState.questNames[id], UI_TAB_X + 4, y,
						stage < 0 ? 0x00FF00 : stage > 0 ? 0xFFFF00 : 0xFF0000, 1);
				} else {
					g.drawString(serverState.skillNames[id] + ": " + serverState.statCurrent[id] + "/"
						+ serverState.statBase[id], UI_TAB_X + 4, y, 0xFFFFFF, 1);
				}
			}
		}
		if (skillGuideInterface != null && skillGuideInterface.isVisible()) {
			skillGuideInterface.onRender();
		}
		if (questGuideInterface != null && questGuideInterface.isVisible()) {
			questGuideInterface.onRender(g);
		}
		windowMouseClick = 0;
	}

	/** Quest ids with a name, or stat indexes with a skill name, in id order. */
	private List<Integer> uiTabIds() {
		List<Integer> ids = new ArrayList<Integer>();
		String[] names = showUiTab == UI_TAB_QUESTS ? serverState.questNames : serverState.skillNames;
		for (int id = 0; id < names.length; id++) {
			if (names[id] != null) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * The quest and skill windows take clicks left of the side panels while open; the buttons
	 * toggle the side lists, and a name in a list opens its guide. True when the click was taken.
	 */
	private boolean questMenusTakeClick(int x, int y) {
		boolean windowOpen = questGuideInterface != null
			&& (questGuideInterface.isVisible() || skillGuideInterface.isVisible());
		if (windowOpen && (x < GAME_WIDTH - 204 || questGuideInterface.contains(x, y)) && y < GAME_HEIGHT) {
			windowMouseClick = 1;
			return true;
		}
		if (inside(x, y, SETTINGS_X, SKILLS_BUTTON_Y, SETTINGS_W, SETTINGS_H)
			|| inside(x, y, SETTINGS_X, QUESTS_BUTTON_Y, SETTINGS_W, SETTINGS_H)) {
			int tab = y < QUESTS_BUTTON_Y ? UI_TAB_SKILLS : UI_TAB_QUESTS;
			showUiTab = showUiTab == tab ? 0 : tab;
			uiTabScroll = 0;
			return true;
		}
		if ((showUiTab != UI_TAB_SKILLS && showUiTab != UI_TAB_QUESTS)
			|| !inside(x, y, UI_TAB_X, UI_TAB_Y, UI_TAB_W, UI_TAB_H)) {
			return false;
		}
		List<Integer> ids = uiTabIds();
		int index = uiTabScroll + (y - UI_TAB_Y) / UI_TAB_ROW;
		if (index >= ids.size() || questGuideInterface == null) {
			return true;
		}
		int id = ids.get(index);
		if (showUiTab == UI_TAB_QUESTS && Config.S_WANT_QUEST_MENUS) {
			skillGuideInterface.setVisible(false);
			questGuideId = id;
			questGuideInterface.setVisible(true);
		} else if (showUiTab == UI_TAB_SKILLS && Config.S_WANT_SKILL_MENUS) {
			questGuideInterface.setVisible(false);
			skillGuideInterface.open(serverState.skillNames[id], serverState.skillGuides.get(id));
		}
		return true;
	}

	/** Esc for the open quest or skill window; true when taken. */
	private boolean questMenusTakeKey(int key) {
		return questGuideInterface != null
			&& (questGuideInterface.keyDown(key) || skillGuideInterface.keyDown(key));
	}

	/** The wheel over an open window or side list; true when taken. */
	private boolean questMenusTakeScroll(int amount) {
		if (!loggedIn || questGuideInterface == null) {
			return false;
		}
		if ((mouseX < GAME_WIDTH - 204 || questGuideInterface.contains(mouseX, mouseY)) && mouseY < GAME_HEIGHT) {
			if (questGuideInterface.isVisible()) {
				questGuideInterface.questGuide.scrollList(questGuideInterface.questGuideScroll, amount);
				return true;
			}
			if (skillGuideInterface.isVisible()) {
				skillGuideInterface.panel.scrollList(skillGuideInterface.list, amount);
				return true;
			}
		}
		if ((showUiTab == UI_TAB_SKILLS || showUiTab == UI_TAB_QUESTS)
			&& inside(mouseX, mouseY, UI_TAB_X, UI_TAB_Y, UI_TAB_W, UI_TAB_H)) {
			int max = Math.max(0, uiTabIds().size() - UI_TAB_H / UI_TAB_ROW);
			uiTabScroll = Math.max(0, Math.min(max, uiTabScroll + amount));
			return true;
		}
		return false;
	}

	public int getMouseClick() {
		return windowMouseClick;
	}

	/** 0 takes the click: the windows that read mouseButtonClick no longer see it, nor does the next frame. */
	public void setMouseClick(int click) {
		windowMouseClick = click;
		if (click == 0) {
			mouseButtonClick = 0;
		}
	}

	public int getMouseButtonDown() {
		return currentMouseButtonDown;
	}

	/** The press edge; a tap leaves none, so the click handed to the windows this frame stands in. */
	public int getLastMouseDown() {
		return lastMouseButtonDown != 0 ? lastMouseButtonDown : windowMouseClick;
	}

	public int getQuestGuideId() {
		return questGuideId;
	}

	/** The shown quest's stage: below 0 completed, 0 not started, above 0 in progress. */
	public int getQuestGuideProgress() {
		return questGuideId >= 0 && questGuideId < ServerState.MAX_QUESTS ? serverState.questStage[questGuideId] : 0;
	}

	private ServerState.QuestGuideText questGuideText() {
		return serverState.questGuides.get(questGuideId);
	}

	public String getQuestGuideChosen() {
		ServerState.QuestGuideText text = questGuideText();
		if (text != null && text.title.length() > 0) {
			return text.title;
		}
		String name = questGuideId >= 0 && questGuideId < ServerState.MAX_QUESTS ? serverState.questNames[questGuideId] : null;
		return name == null ? "" : name;
	}

	public String getQuestGuideStartWho() {
		ServerState.QuestGuideText text = questGuideText();
		return text == null ? "" : text.startWho;
	}

	public String getQuestGuideStartWhere() {
		ServerState.QuestGuideText text = questGuideText();
		return text == null ? "" : text.startWhere;
	}

	public String[] getQuestGuideRequirement() {
		ServerState.QuestGuideText text = questGuideText();
		return text == null ? new String[0] : text.requirements;
	}

	public String[] getQuestGuideReward() {
		ServerState.QuestGuideText text = questGuideText();
		return text == null ? new String[0] : text.rewards;
	}

	/** Integer.MIN_VALUE when no quest has that name. */
	public int getQuestStageByName(String questName) {
		return serverState.getQuestStageByName(questName);
	}

	public int getQuestPoints() {
		return serverState.questPoints;
	}

	/** By stat index; null where the server has named no skill. */
	public String[] getSkillNamesLong() {
		return serverState.skillNames;
	}

	public int getPlayerStatBase(int statIndex) {
		return statIndex >= 0 && statIndex < ServerState.MAX_STATS ? serverState.statBase[statIndex] : 0;
	}

	/** The player's floor: 0 ground, 1 and 2 upstairs, 3 underground. */
	public int getRequestedPlane() {
		return Math.max(0, serverState.localZ) / PLANE_HEIGHT;
	}

	public void trackQuest(int questId) {
		QuestGuideRuntime.TRACKER.track(questId);
	}

	public void untrackQuest() {
		QuestGuideRuntime.TRACKER.untrack();
	}

	/** Glows an inventory slot holding the tracked quest's target item while its cues are on. */
	private void drawQuestGlowOnSlot(MudClientGraphics g, int itemId, int x, int y, int w, int h) {
		QuestTracker tracker = QuestGuideRuntime.TRACKER;
		if (tracker.getActiveGlow().matchesInventoryItem(itemId) || tracker.getSecondaryGlow().matchesInventoryItem(itemId)) {
			g.drawBoxAlpha(x, y, w, h, QuestTargetGlow.GLOW_COLOUR, 96);
			g.drawBoxBorder(x, w, y, h, QuestTargetGlow.GLOW_COLOUR);
		}
	}

	/** Used inventory slots. */
	public int getInventoryItemCount() {
		return serverState.inventoryCount;
	}

	/** Item id in that slot, or -1. */
	public int getInventoryItemID(int slot) {
		Item item = slot >= 0 && slot < ServerState.INVENTORY_SIZE ? serverState.inventory[slot] : null;
		return item == null ? -1 : item.getCatalogID();
	}

	/** Total amount of that item id in the inventory. */
	public int getInventoryCount(int itemId) {
		return getInventoryCount(itemId, true);
	}

	/** As getInventoryCount(int); without includeWorn, slots marked as worn are left out. */
	public int getInventoryCount(int itemId, boolean includeWorn) {
		long total = 0;
		for (int slot = 0; slot < serverState.inventoryCount; slot++) {
			Item item = serverState.inventory[slot];
			if (item != null && item.getCatalogID() == itemId && (includeWorn || !item.getEquipped())) {
				total += item.getAmount();
			}
		}
		return (int) Math.min(Integer.MAX_VALUE, total);
	}

	public Sprite spriteSelect(ItemDef def) {
		return surface == null ? null : surface.spriteSelect(def);
	}

	/** A setting of the logged-in account, kept in a file in the cache folder. */
	public String loadAccountScopedClientSetting(String key, String fallback) {
		loadAccountSettings();
		String value = accountSettings.getProperty(key);
		return value == null ? fallback : value;
	}

	/** Stores the setting on this device only. */
	public void saveAccountScopedClientSettingLocally(String key, String value) {
		File file = loadAccountSettings();
		accountSettings.setProperty(key, value == null ? "" : value);
		try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
			accountSettings.store(out, null);
		} catch (java.io.IOException e) {
			AlreDorClientLogger.warn("Could not save account settings: " + e.getMessage());
		}
	}

	/** Reads the logged-in account's settings file when the account changed. */
	private File loadAccountSettings() {
		ORSCharacter player = serverState.localPlayer;
		String account = player == null || player.accountName == null ? "" : player.accountName;
		File file = new File(Config.F_CACHE_DIR,
			"account-settings-" + account.toLowerCase(java.util.Locale.ENGLISH).replaceAll("[^a-z0-9_-]", "_") + ".properties");
		if (!file.equals(accountSettingsFile)) {
			accountSettingsFile = file;
			accountSettings.clear();
			if (file.isFile()) {
				try (java.io.InputStream in = new java.io.FileInputStream(file)) {
					accountSettings.load(in);
				} catch (java.io.IOException e) {
					AlreDorClientLogger.warn("Could not read account settings: " + e.getMessage());
				}
			}
		}
		return file;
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
		return riftAnchorFunctionKeys != null && riftAnchorFunctionKeys.handleFunctionKey(slot, down);
	}

	public boolean isSharedPromptTextInputActive() {
		return false;
	}

	public boolean isSocialMessageInputActive() {
		InputXPrompt prompt = inputXPrompt;
		return loggedIn && (prompt == null || !prompt.isVisible()) && !settingsTakesClick()
			&& (lotteryInterface == null || !lotteryInterface.hasTextFocus()) && !accountSupportHasTextFocus()
			&& !minigames2HasTextFocus() && !LandscapeEditorManager.getInstance().isEditorActive();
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
		if (!loggedIn || y < CHAT_INPUT_Y || y >= GAME_HEIGHT || androidIsStaffOverlayPanelAt(x, y) || minigames2ModalVisible() || minigameModalVisible()) {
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
		return androidHasKrampusPouchActionMenuVisible() && krampusPouchInterface.queueAndroidActionMenuRelease(x, y);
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
		return fightArenaInterface != null && fightArenaInterface.consumeEventStartCloseClick(mouseX, mouseY);
	}

	// --- Hit tests of parts not drawn yet -------------------------------------------------------

	public boolean androidIsStaffOverlayPanelAt(int x, int y) {
		return LandscapeEditorManager.getInstance().isEditorActive()
			&& LandscapeEditorUI.getInstance().isMouseOverPanel(x, y) || accountSupportPanelAt(x, y);
	}

	/** A press on the editor panel's header starts its drag where it lands; true when it did. */
	public boolean androidBeginEditorPanelDrag(int x, int y) {
		return LandscapeEditorUI.getInstance().beginHeaderDrag(x, y);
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
		return androidIsSavedLoginHubOpen() && inside(x, y, SAVED_LOGIN_X, SAVED_LOGIN_Y, SAVED_LOGIN_W,
			SAVED_LOGIN_ROWS * SAVED_LOGIN_ROW_H);
	}

	public boolean androidIsAuctionScrollableListHit(int x, int y) {
		return false;
	}

	public boolean androidIsGroundItemFilterScrollableListHit(int x, int y) {
		return groundItemFilterInterface != null && groundItemFilterInterface.containsActiveScrollableList(x, y);
	}

	public boolean androidIsCommunityChestScrollableListHit(int x, int y) {
		return communityChestInterface != null && communityChestInterface.containsActiveScrollableList(x, y);
	}

	public boolean androidIsRiftAnchorScrollableListHit(int x, int y) {
		return riftAnchorQuickInterface != null && riftAnchorQuickInterface.isVisible() && riftAnchorQuickInterface.containsPoint(x, y);
	}

	public boolean androidIsFightArenaTimerHit(int x, int y) {
		return fightArenaInterface != null && fightArenaInterface.isEventStartTimerHit(x, y);
	}

	public boolean androidIsDoubleExpHudHit(int x, int y) {
		return doubleExpHud != null && doubleExpHud.contains(x, y);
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
		return communityChestInterface != null && communityChestInterface.isVisible();
	}

	public boolean androidIsRiftAnchorOpen() {
		return riftAnchorTeleportInterface != null && (riftAnchorTeleportInterface.isVisible()
			|| riftAnchorConfigureInterface.isVisible() || riftAnchorQuickInterface.isVisible());
	}

	public boolean androidIsSavedLoginHubOpen() {
		return !loggedIn && surface != null && savedLoginProtector != null
			&& !"On".equals(loadClientSettingValue("hide_login", "Off"));
	}

	public boolean androidIsScrollableServerMessageOpen() {
		return false;
	}

	public boolean androidIsAuctionOpen() {
		return auctionHouse.isVisible();
	}

	public boolean androidIsGroundItemFilterOpen() {
		return groundItemFilterInterface != null && groundItemFilterInterface.isVisible();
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
		return krampusPouchInterface != null && krampusPouchInterface.isVisible() && krampusPouchInterface.isActionMenuOpen();
	}

	public boolean androidInputXOwnsPointer() {
		InputXPrompt prompt = inputXPrompt;
		return prompt != null && prompt.isVisible();
	}

	public boolean androidFightArenaSetupCapturesPointer() {
		return fightArenaSetupInterface != null && fightArenaSetupInterface.isVisible();
	}

	// --- Drags and pointer relays of parts not drawn yet ----------------------------------------

	public void scrollSavedLoginHub(int amount) {
		savedLoginScroll = Math.max(0, Math.min(savedLoginScroll + amount, savedLoginMaxScroll()));
	}

	public boolean beginSavedLoginHubScrollbarDrag(int x, int y) {
		savedLoginScrollbarDrag = androidIsSavedLoginHubOpen() && savedLoginMaxScroll() > 0
			&& inside(x, y, SAVED_LOGIN_X + SAVED_LOGIN_W, SAVED_LOGIN_Y, SAVED_LOGIN_BAR_W,
				SAVED_LOGIN_ROWS * SAVED_LOGIN_ROW_H);
		updateSavedLoginHubScrollbarDrag(x, y);
		return savedLoginScrollbarDrag;
	}

	public void updateSavedLoginHubScrollbarDrag(int x, int y) {
		if (savedLoginScrollbarDrag) {
			int track = SAVED_LOGIN_ROWS * SAVED_LOGIN_ROW_H;
			savedLoginScroll = Math.max(0, Math.min(savedLoginMaxScroll(),
				(y - SAVED_LOGIN_Y) * (savedLoginMaxScroll() + 1) / track));
		}
	}

	public boolean finishSavedLoginHubScrollbarDrag() {
		boolean dragged = savedLoginScrollbarDrag;
		savedLoginScrollbarDrag = false;
		return dragged;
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
		if (fightArenaSetupInterface != null) {
			fightArenaSetupInterface.androidPointerDown(x, y);
		}
	}

	public void androidFightArenaSetupPointerMove(int x, int y) {
		if (fightArenaSetupInterface != null) {
			fightArenaSetupInterface.androidPointerMove(x, y);
		}
	}

	public void androidFightArenaSetupPointerUp(int x, int y) {
		if (fightArenaSetupInterface != null) {
			fightArenaSetupInterface.androidPointerUp(x, y);
		}
	}

	public void androidFightArenaSetupPointerCancel() {
		if (fightArenaSetupInterface != null) {
			fightArenaSetupInterface.androidPointerCancel();
		}
	}

	public void androidFightArenaTimerPointerDown(int x, int y) {
		if (fightArenaInterface != null) {
			fightArenaInterface.androidEventStartTimerPointerDown(x, y);
		}
	}

	public void androidFightArenaTimerPointerMove(int x, int y) {
		if (fightArenaInterface != null) {
			fightArenaInterface.androidEventStartTimerPointerMove(x, y);
		}
	}

	public void androidFightArenaTimerPointerUp(int x, int y) {
		if (fightArenaInterface != null) {
			fightArenaInterface.androidEventStartTimerPointerUp(x, y);
		}
	}

	public void androidFightArenaTimerPointerCancel() {
		if (fightArenaInterface != null) {
			fightArenaInterface.androidEventStartTimerPointerCancel();
		}
	}

	public void androidDoubleExpHudPointerDown(int x, int y) {
		doubleExpHud.androidPointerDown(x, y);
	}

	public void androidDoubleExpHudPointerMove(int x, int y) {
		doubleExpHud.androidPointerMove(this, x, y);
	}

	public void androidDoubleExpHudPointerUp(int x, int y) {
		doubleExpHud.androidPointerUp(this, x, y);
	}

	public void androidDoubleExpHudPointerCancel() {
		doubleExpHud.androidPointerCancel();
	}

	// --- Camera, zoom persistence and sounds ------------------------------------------
	// The world is not drawn, so the camera's zoom and rotation are state only: a pinch and swipes
	// change them, the zoom is saved to the server and taken back from its echo after a login.

	private static final int CAMERA_ZOOM_MIN = 400;
	private static final int CAMERA_ZOOM_MAX = 1600;
	private static final int CAMERA_ZOOM_DEFAULT = 750;
	/** Camera distance; a spread of the fingers makes it smaller (zooms in). */
	volatile int cameraZoom = CAMERA_ZOOM_DEFAULT;
	/** Camera yaw, 0..255. */
	volatile int cameraRotation;
	private volatile boolean pinchZooming;
	private final AndroidReferenceZoomPersistence zoomPersistence = new AndroidReferenceZoomPersistence();

	public boolean androidBeginPinchZoom(boolean referenceSteps) {
		pinchZooming = loggedIn;
		return pinchZooming;
	}

	public void androidApplyReferencePinchZoomFactor(double factor) {
		if (!pinchZooming) {
			return;
		}
		int zoom = (int) AndroidReferenceCameraZoom.applyFactor(cameraZoom, factor, false, CAMERA_ZOOM_MIN, CAMERA_ZOOM_MAX);
		if (zoom != cameraZoom) {
			cameraZoom = zoom;
			synchronized (zoomPersistence) {
				zoomPersistence.noteLocalZoom(zoom, System.currentTimeMillis());
			}
		}
	}

	public void androidEndPinchZoom() {
		pinchZooming = false;
	}

	public void androidDragCameraRotation(int units) {
		cameraRotation = (cameraRotation + units) & 0xFF;
	}

	/** Game thread, each frame: held rotate keys turn the camera; a settled zoom is saved. */
	private void updateCamera() {
		if (keyLeft) {
			cameraRotation = (cameraRotation + 2) & 0xFF;
		}
		if (keyRight) {
			cameraRotation = (cameraRotation - 2) & 0xFF;
		}
		int save;
		synchronized (zoomPersistence) {
			save = zoomPersistence.pollSave(System.currentTimeMillis(), loggedIn);
		}
		if (save != AndroidReferenceZoomPersistence.NO_SAVE) {
			packetHandler.sendCameraZoom(save);
		}
	}

	/** The zoom the server holds for the player, sent after a login and as the echo of a save. */
	public void receiveServerZoom(int zoom) {
		int result;
		synchronized (zoomPersistence) {
			result = zoomPersistence.receiveServerZoom(zoom);
		}
		if (result == AndroidReferenceZoomPersistence.APPLY_SERVER_VALUE) {
			cameraZoom = Math.max(CAMERA_ZOOM_MIN, Math.min(CAMERA_ZOOM_MAX, zoom));
		}
	}

	/** The sound cache: the .wav files in the client's cache folder, by file name. */
	private static void loadSoundCache() {
		File[] files = new File(Config.F_CACHE_DIR).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(".wav")) {
				soundCache.put(file.getName(), file);
			}
		}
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
		storeSetting("android_hold", String.valueOf(osConfig.longPressDelayMillis));
	}

	public int[] getRightClickMenuDelayOptions() {
		return RightClickMenuDelay.values();
	}

	// --- Settings window and the client settings store -------------------------------

	/** Desktop window scale; the Android build always draws at 1. */
	public static float newRenderingScalar = 1.0F;
	/** Device-wide settings, kept in one file in the cache folder. */
	private static final Properties clientSettings = new Properties();
	private static File clientSettingsFile;
	/** Values that go to the server; created from the saved values at each login. */
	private SoundSettingState soundSetting = new SoundSettingState(false);
	private MouseButtonSettingState mouseButtonSetting = new MouseButtonSettingState(false);

	private void startSettings() {
		settingsInterface = new SettingsInterface(this);
	}

	/** While the settings window is open it takes every click, key and wheel turn. */
	private boolean settingsTakesClick() {
		return loggedIn && settingsInterface != null && settingsInterface.isVisible();
	}

	/** Drawn over the game screen; its draw() resolves this frame's click. */
	private void drawSettings() {
		if (settingsTakesClick()) {
			settingsInterface.draw();
			mouseButtonClick = 0;
		}
	}

	public static String loadClientSettingValue(String key, String fallback) {
		synchronized (clientSettings) {
			loadClientSettings();
			String value = clientSettings.getProperty(key);
			return value == null ? fallback : value;
		}
	}

	public static void saveClientSettingValue(String key, String value) {
		synchronized (clientSettings) {
			File file = loadClientSettings();
			clientSettings.setProperty(key, value == null ? "" : value);
			try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
				clientSettings.store(out, null);
			} catch (IOException e) {
				AlreDorClientLogger.warn("Could not save client settings: " + e.getMessage());
			}
		}
	}

	/** Reads the device settings file when the cache folder changed. */
	private static File loadClientSettings() {
		File file = new File(Config.F_CACHE_DIR, "client-settings.properties");
		if (!file.equals(clientSettingsFile)) {
			clientSettingsFile = file;
			clientSettings.clear();
			if (file.isFile()) {
				try (InputStream in = new java.io.FileInputStream(file)) {
					clientSettings.load(in);
				} catch (IOException e) {
					AlreDorClientLogger.warn("Could not read client settings: " + e.getMessage());
				}
			}
		}
		return file;
	}

	/** Stores the setting for the account on this device and saves it to the account on the server. */
	public void saveAccountScopedClientSetting(String key, String value) {
		saveAccountScopedClientSettingLocally(key, value);
		noteAccountSettingSaved(key);
		packetHandler.sendClientSetting(key, value == null ? "" : value);
	}

	/** Desktop-only keys and the login screen's key live on the device; the rest with the account. */
	private static boolean isDeviceSetting(String key) {
		return key.startsWith("scaling") || "hide_login".equals(key);
	}

	private String storedSetting(String key, String fallback) {
		return isDeviceSetting(key) ? loadClientSettingValue(key, fallback) : loadAccountScopedClientSetting(key, fallback);
	}

	/** Saves a changed value; unchanged values are not sent again. */
	private void storeSetting(String key, String value) {
		if (value.equals(storedSetting(key, SettingsCatalog.isCycled(key) ? SettingsCatalog.defaultValue(key) : null))) {
			return;
		}
		if (isDeviceSetting(key)) {
			saveClientSettingValue(key, value);
		} else {
			saveAccountScopedClientSetting(key, value);
		}
	}

	/** At login: the saved values of the account take effect. */
	private void applyStoredSettings() {
		soundSetting = new SoundSettingState("Off".equals(storedSetting("sound", "On")));
		optionSoundDisabled = soundSetting.isDisabled();
		mouseButtonSetting = new MouseButtonSettingState("One-button".equals(storedSetting("mouse_buttons", "")));
		int hold = RightClickMenuDelay.defaultValue();
		try {
			hold = Integer.parseInt(storedSetting("android_hold", String.valueOf(hold)));
		} catch (NumberFormatException ignored) {
		}
		osConfig.longPressDelayMillis = RightClickMenuDelay.normalize(hold);
		for (String key : new String[] {"android_hold_choose", "android_scroll", "android_rotate", "android_volume",
			"view_quality"}) {
			applySetting(key, getSettingsActionValue(key));
		}
		try {
			newRenderingScalar = Float.parseFloat(storedSetting("scaling", "1.0"));
		} catch (NumberFormatException ignored) {
			newRenderingScalar = 1.0F;
		}
	}

	/** Hands a value to the part of the client that reads it. */
	private void applySetting(String key, String value) {
		switch (key) {
			case "android_hold_choose":
				osConfig.C_HOLD_AND_CHOOSE = "On".equals(value);
				break;
			case "android_scroll":
				osConfig.C_SWIPE_TO_SCROLL_MODE = "Off".equals(value) ? 0 : "Reverse".equals(value) ? 2 : 1;
				break;
			case "android_rotate":
				osConfig.C_SWIPE_TO_ROTATE_MODE = "Reverse".equals(value) ? 2 : 1;
				break;
			case "android_volume":
				osConfig.C_VOLUME_FUNCTION = "Rotate".equals(value) ? 0 : "Zoom".equals(value) ? 1 : 2;
				break;
			case "view_quality":
				clientPort.setCrispRendering("Crisp".equals(value));
				break;
			default:
				break;
		}
	}

	public String getSettingsActionValue(String key) {
		switch (key) {
			case "sound":
				return soundSetting.isDisabled() ? "Off" : "On";
			case "mouse_buttons":
				return mouseButtonSetting.isOneButton() ? "One-button" : "Two-button";
			case "android_hold":
				return RightClickMenuDelay.label(getRightClickMenuDelayMillis());
			case "scaling":
			case "scaling_up":
			case "scaling_down":
				return String.format(java.util.Locale.ENGLISH, "%.1fx", newRenderingScalar);
			case "welcome_screen":
				return WelcomeScreenPrefs.settingsValueLabel(storedSetting("welcome_screen_mode", WelcomeScreenPrefs.MODE_ALWAYS),
					welcomeSnoozeUntil(), System.currentTimeMillis());
			case "xp_selected_skill":
				return storedSetting("xp_selected_skill", serverState.skillNames[0] == null ? "None" : serverState.skillNames[0]);
			case "inventory_lock_help":
				return "Hold 0.5 s";
			case "lottery_notices":
				return lotteryInterface.areNoticesEnabled() ? "On" : "Off";
			case "online_players":
				return "View";
			case "leave_party":
				return "Leave";
			case "logout":
				return "Logout";
			case "xp_reset":
			case "reset_fight_arena_timer":
				return "Reset";
			case "show_fight_arena_timer":
				return "Show";
			default:
				if (SettingsCatalog.isCycled(key)) {
					return storedSetting(key, SettingsCatalog.defaultValue(key));
				}
				return key.startsWith("open_") || "items_on_death".equals(key) || "report_abuse".equals(key)
					|| "support_hub".equals(key) || "account_portal".equals(key) ? "Open" : "";
		}
	}

	private long welcomeSnoozeUntil() {
		try {
			return Long.parseLong(storedSetting("welcome_screen_snooze_until", "0"));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public boolean isSettingsActionAvailable(String key) {
		switch (key) {
			case "scaling":
			case "scaling_up":
			case "scaling_down":
			case "scaling_type":
				return supportsDesktopScale();
			case "open_world_map":
			case "open_highscores":
			case "online_players":
			case "xp_selected_skill":
				// The client has no world map, highscores, online list or skill choice window.
				return false;
			case "leave_party":
				// The client keeps no party membership yet.
				return false;
			case "items_on_death":
			case "lost_on_death_size":
				return Config.S_ITEMS_ON_DEATH_MENU;
			default:
				return !key.startsWith("android_") || Config.isAndroid();
		}
	}

	/** A row or button of the settings window: cycles and saves the value, or opens its tool. */
	public void activateSettingsAction(String key) {
		long now = System.currentTimeMillis();
		switch (key) {
			case "sound":
				if (soundSetting.requestToggle(now)) {
					optionSoundDisabled = soundSetting.isDisabled();
					storeSetting(key, getSettingsActionValue(key));
				}
				return;
			case "mouse_buttons":
				if (mouseButtonSetting.requestToggle(now)) {
					storeSetting(key, getSettingsActionValue(key));
				}
				return;
			case "lottery_notices":
				// The lottery window shows the new value from the server's next lottery reply.
				sendCommandString("lotterymsg " + (lotteryInterface.areNoticesEnabled() ? "off" : "on"));
				return;
			case "scaling_up":
			case "scaling_down":
				newRenderingScalar = Math.max(1.0F, Math.min(3.0F, newRenderingScalar + ("scaling_up".equals(key) ? 0.5F : -0.5F)));
				storeSetting("scaling", String.valueOf(newRenderingScalar));
				return;
			case "welcome_screen": {
				WelcomeScreenPrefs.CycleResult next = WelcomeScreenPrefs.nextCycle(
					storedSetting("welcome_screen_mode", WelcomeScreenPrefs.MODE_ALWAYS), welcomeSnoozeUntil(), now);
				storeSetting("welcome_screen_snooze_until", String.valueOf(next.snoozeDurationMs > 0 ? now + next.snoozeDurationMs : 0L));
				storeSetting("welcome_screen_mode", next.mode);
				return;
			}
			// Tools: each opens its window (the windows joined by their parts take it from here).
			case "open_collections": collectionsInterface.open(); return;
			case "open_milestones": milestonesInterface.open(); return;
			case "open_lottery": sendCommandString("lotteryhelp native"); return;
			case "open_highscores": highscoresInterface.open(); return;
			case "open_npc_database": npcDatabaseInterface.open(); return;
			case "open_ground_filter": groundItemFilterInterface.open(); return;
			case "items_on_death": lostOnDeathInterface.open(); return;
			case "xp_selected_skill": experienceConfigInterface.open(); return;
			case "show_fight_arena_timer": fightArenaInterface.showEventStartTimer(); return;
			case "reset_fight_arena_timer": fightArenaInterface.resetEventStartLayout(); return;
			case "online_players": onlineList.open(); return;
			case "support_hub": openSupportHub(); return;
			case "report_abuse": openPlayerReport(""); return;
			case "account_portal": openAccountPortal(); return;
			case "logout": closeSocketForAppExit(); return;
			default:
				if (SettingsCatalog.isCycled(key)) {
					String value = SettingsCatalog.next(key, getSettingsActionValue(key));
					storeSetting(key, value);
					applySetting(key, value);
				}
		}
	}

	/** Restores the defaults of one settings page (its key, e.g. "display", "xp_overlays"). */
	public void resetSettingsCategory(String category) {
		for (String key : SettingsCatalog.categoryKeys(category)) {
			resetSetting(key);
		}
	}

	/** Restores every category except the protected Android controls. */
	public void resetAllSettingsCategoriesExceptAndroid() {
		for (String key : SettingsCatalog.keysExceptAndroid()) {
			resetSetting(key);
		}
	}

	private void resetSetting(String key) {
		long now = System.currentTimeMillis();
		switch (key) {
			case "sound":
				if (soundSetting.isDisabled() && soundSetting.requestToggle(now)) {
					optionSoundDisabled = false;
					storeSetting(key, "On");
				}
				return;
			case "mouse_buttons":
				if (mouseButtonSetting.isOneButton() && mouseButtonSetting.requestToggle(now)) {
					storeSetting(key, "Two-button");
				}
				return;
			case "android_hold":
				setRightClickMenuDelayMillis(RightClickMenuDelay.defaultValue());
				return;
			case "scaling":
				newRenderingScalar = 1.0F;
				storeSetting(key, "1.0");
				return;
			case "welcome_screen":
				storeSetting("welcome_screen_snooze_until", "0");
				storeSetting("welcome_screen_mode", WelcomeScreenPrefs.MODE_ALWAYS);
				return;
			case "lottery_notices":
				if (!lotteryInterface.areNoticesEnabled()) {
					sendCommandString("lotterymsg on");
				}
				return;
			case "xp_selected_skill":
				return;
			default:
				storeSetting(key, SettingsCatalog.defaultValue(key));
				applySetting(key, SettingsCatalog.defaultValue(key));
		}
	}

	public String[] getGameResolutionOptions() {
		return SettingsCatalog.values("game_resolution");
	}

	public void setGameResolution(String option) {
		for (String known : getGameResolutionOptions()) {
			if (known.equalsIgnoreCase(option)) {
				storeSetting("game_resolution", known);
			}
		}
	}

	/** Desktop window scaling; the Android build has a game resolution instead. */
	public boolean supportsDesktopScale() {
		return !Config.isAndroid();
	}


	private static boolean inside(int x, int y, int left, int top, int w, int h) {
		return x >= left && x < left + w && y >= top && y < top + h;
	}

	// ---- Event and minigame windows ----

	public FightCountdownOverlay fightCountdownOverlay;
	public volatile BoxingInterface boxingInterface;
	public BoxingSetupInterface boxingSetupInterface;
	public FightArenaSetupInterface fightArenaSetupInterface;
	public DeathmatchInterface deathmatchInterface;
	/** The player the server reported, refreshed each frame from serverState. */
	public ORSCharacter localPlayer;
	/** A click that landed on a minigame window, and where; the windows handle it while drawn. */
	private int minigameClick;
	private int minigameClickX;
	private int minigameClickY;
	/** Rules locks reported by the boxing and fight arena snapshots: 0 none, 1 gear rules, 2 fists. */
	private int boxingRulesLockMode;
	private boolean boxingMagicLocked;
	private boolean boxingCombatLocked;
	private int fightArenaRulesLockMode;
	private boolean fightArenaFistsOnly;
	private boolean fightArenaVisualStandard;

	private void startMinigameWindows() {
		fightCountdownOverlay = new FightCountdownOverlay(this);
		boxingSetupInterface = new BoxingSetupInterface(this);
		fightArenaInterface = new FightArenaInterface(this);
		fightArenaSetupInterface = new FightArenaSetupInterface(this);
		deathmatchInterface = new DeathmatchInterface(this);
		communityChestInterface = new CommunityChestInterface(this);
		lotteryInterface = new LotteryInterface(this);
		eventTalismanInterface = new EventTalismanInterface(this);
		// Last: the main thread's touch checks take this one as the sign that all are there.
		boxingInterface = new BoxingInterface(this);
	}

	/** At logout and relog: every window closes and the fight HUDs and rules locks reset. */
	private void resetMinigameWindows() {
		if (boxingInterface == null) {
			return;
		}
		boxingInterface.close();
		boxingSetupInterface.close();
		fightArenaInterface.close();
		fightArenaSetupInterface.close();
		deathmatchInterface.close();
		communityChestInterface.close();
		lotteryInterface.close();
		// Its close also resets the device's pointer input: only for a window that was open.
		if (eventTalismanInterface.isVisible()) {
			eventTalismanInterface.close();
		}
		fightCountdownOverlay.clear();
		boxingInterface.clearEventStartCountdown();
		fightArenaInterface.clearEventStartSessionVisibility();
		setBoxingRulesLockMode(0);
		setFightArenaRulesLockMode(0);
		minigameClick = 0;
	}

	/** A marked reply for one of the minigame windows; true when a window took it. */
	private boolean minigamesTakeMessage(String text) {
		if (boxingInterface == null) {
			return false;
		}
		if (text.startsWith("@@fightcountdown:v1@@")) {
			return fightCountdownOverlay.applyServerMessage(text);
		}
		if (text.startsWith("@@boxingstartcd:v1@@")) {
			return boxingInterface.applyStartCountdownMessage(text);
		}
		if (text.startsWith("@@fightarenastartcd:v1@@")) {
			return fightArenaInterface.applyStartCountdownMessage(text);
		}
		if (text.startsWith("@@boxingsetup:v1@@")) {
			boxingSetupInterface.applyServerMessage(text);
		} else if (text.startsWith("@@boxing:v1@@")) {
			boxingInterface.applyServerMessage(text);
		} else if (text.startsWith("@@fightarenasetup:v1@@") || text.startsWith("@@fightarenasetup:v2@@")
			|| text.startsWith("@@deathmatchsetup:v1@@") || text.startsWith("@@wreesetup:v1@@")) {
			fightArenaSetupInterface.applyServerMessage(text);
		} else if (text.startsWith("@@fightarena:v1@@")) {
			fightArenaInterface.applyServerMessage(text);
		} else if (text.startsWith("@@deathmatch:v1@@") || text.startsWith("@@deathmatch:v2@@")) {
			return deathmatchInterface.applyServerMessage(text);
		} else if (text.startsWith("@@communitychest:v1@@") || text.startsWith("@@communitychest:v2@@")
			|| text.startsWith("@@communitychest:v3@@")) {
			communityChestInterface.applyServerMessage(text);
		} else if (text.startsWith("@@lottery:v1@@")) {
			lotteryInterface.applyServerMessage(text);
		} else if (text.startsWith("@@eventtalisman:v1@@")) {
			eventTalismanInterface.applyServerMessage(text);
		} else {
			return false;
		}
		return true;
	}

	private boolean minigameModalVisible() {
		return boxingInterface != null && (deathmatchInterface.isVisible() || fightArenaSetupInterface.isVisible()
			|| boxingSetupInterface.isVisible() || communityChestInterface.isVisible() || lotteryInterface.isVisible()
			|| eventTalismanInterface.isVisible() || fightArenaInterface.isVisible() || boxingInterface.isVisible());
	}

	/** A click on an open minigame window or the fight arena timer tile is kept for their draw. */
	private boolean minigamesTakeClick(int x, int y) {
		if (boxingInterface == null || !(minigameModalVisible() || fightArenaInterface.isEventStartTimerHit(x, y))) {
			return false;
		}
		minigameClick = mouseButtonClick;
		minigameClickX = x;
		minigameClickY = y;
		return true;
	}

	/**
	 * Puts back the click that a window pass lent to its windows, unless the input thread set a
	 * new one meanwhile.
	 */
	private void restoreClick(int lent, int pending) {
		int now = mouseButtonClick;
		if (now == 0 || now == lent) {
			MOUSE_CLICK.compareAndSet(this, now, pending);
		}
	}

	/** Each frame, after the HUD and before the prompt; the windows handle this frame's click. */
	private void drawMinigameWindows() {
		if (boxingInterface == null) {
			return;
		}
		localPlayer = serverState.localPlayer;
		minigamesTakeHeldKeys();
		int click = minigameClick;
		minigameClick = 0;
		int pending = mouseButtonClick;
		// The windows read the pointer while drawn; a click is handed on where it was taken, even
		// if the next finger is already down elsewhere.
		int liveX = click != 0 ? MOUSE_X.getAndSet(this, minigameClickX) : 0;
		int liveY = click != 0 ? MOUSE_Y.getAndSet(this, minigameClickY) : 0;
		// The hubs draw first; a window opened over them takes the click.
		boolean above = deathmatchInterface.isVisible() || fightArenaSetupInterface.isVisible()
			|| boxingSetupInterface.isVisible() || communityChestInterface.isVisible() || lotteryInterface.isVisible()
			|| eventTalismanInterface.isVisible();
		windowMouseClick = above ? 0 : click;
		fightArenaInterface.draw();
		boxingInterface.draw();
		fightCountdownOverlay.draw();
		// Of the windows drawn over them, the last one open is on top and alone takes the click.
		int top = eventTalismanInterface.isVisible() ? 5 : lotteryInterface.isVisible() ? 4
			: communityChestInterface.isVisible() ? 3 : boxingSetupInterface.isVisible() ? 2
			: fightArenaSetupInterface.isVisible() ? 1 : 0;
		lendClick(click, top == 0);
		deathmatchInterface.draw();
		lendClick(click, top == 1);
		fightArenaSetupInterface.draw();
		lendClick(click, top == 2);
		boxingSetupInterface.draw();
		lendClick(click, top == 3);
		communityChestInterface.draw();
		lendClick(click, top == 4);
		lotteryInterface.draw();
		lendClick(click, top == 5);
		eventTalismanInterface.draw();
		windowMouseClick = 0;
		if (click != 0) {
			restoreClick(click, pending);
			MOUSE_X.compareAndSet(this, minigameClickX, liveX);
			MOUSE_Y.compareAndSet(this, minigameClickY, liveY);
		}
	}

	/**
	 * Lottery and the talisman read the click from mouseButtonClick, the others through
	 * getMouseClick. Without a click to hand on, mouseButtonClick is left alone, so a tap the
	 * input thread writes meanwhile is kept.
	 */
	private void lendClick(int click, boolean top) {
		windowMouseClick = top ? click : 0;
		if (click != 0) {
			mouseButtonClick = windowMouseClick;
		}
	}

	/** Keys for the open minigame windows; true when one took the key. */
	private boolean minigamesTakeKey(int key) {
		if (boxingInterface == null) {
			return false;
		}
		if (lotteryInterface.hasTextFocus()) {
			lotteryInterface.keyDown(key);
			// The staff fields keep only what LotteryAmountInput allows (digits, one '.', a suffix).
			lotteryInterface.replaceFocusedAmountText(lotteryInterface.getFocusedAmountText());
			return true;
		}
		return eventTalismanInterface.keyDown(key) || communityChestInterface.keyDown(key)
			|| lotteryInterface.keyDown(key) || deathmatchInterface.keyDown(key)
			|| fightArenaSetupInterface.keyDown(key) || boxingSetupInterface.keyDown(key)
			|| fightArenaInterface.keyDown(key) || boxingInterface.keyDown(key);
	}

	/**
	 * The arrow and page keys InputImpl holds as flags reach the open minigame windows once per
	 * press: 38/40 and 33/34, or 1004/1005 for the deathmatch window.
	 */
	private void minigamesTakeHeldKeys() {
		if (!minigameModalVisible() || settingsTakesClick()) {
			return;
		}
		if (keyUp) {
			keyUp = false;
			if (!minigamesTakeKey(38)) {
				deathmatchInterface.keyDown(1004);
			}
		}
		if (keyDown) {
			keyDown = false;
			if (!minigamesTakeKey(40)) {
				deathmatchInterface.keyDown(1005);
			}
		}
		if (pageUp) {
			pageUp = false;
			minigamesTakeKey(33);
		}
		if (pageDown) {
			pageDown = false;
			minigamesTakeKey(34);
		}
	}

	/** The wheel for the topmost open minigame window; true when one took it. */
	private boolean minigamesTakeScroll(int amount) {
		if (boxingInterface == null) {
			return false;
		}
		if (eventTalismanInterface.isVisible()) {
			eventTalismanInterface.scrollBy(amount);
		} else if (lotteryInterface.isVisible()) {
			lotteryInterface.scrollBy(amount);
		} else if (communityChestInterface.isVisible()) {
			communityChestInterface.scrollBy(amount);
		} else if (deathmatchInterface.isVisible()) {
			deathmatchInterface.scrollBy(amount);
		} else if (fightArenaInterface.isVisible()) {
			fightArenaInterface.scrollBy(amount);
		} else if (boxingInterface.isVisible()) {
			boxingInterface.scrollBy(amount);
		} else {
			return false;
		}
		return true;
	}

	/** The InputX prompt of a minigame window ended; true when the action was one of theirs. */
	private boolean minigamesTakeInputX(InputXAction action, String text, boolean entered) {
		if (action == InputXAction.BOXING_PRIZE_AMOUNT) {
			if (entered) {
				boxingSetupInterface.onCustomAmountEntered(InputXPrompt.parseAmount(text));
			} else {
				boxingSetupInterface.onCustomAmountCancelled();
			}
		} else if (action == InputXAction.FIGHT_ARENA_PRIZE_AMOUNT) {
			if (entered) {
				fightArenaSetupInterface.onCustomAmountEntered(InputXPrompt.parseAmount(text));
			} else {
				fightArenaSetupInterface.onCustomAmountCancelled();
			}
		} else if (action == InputXAction.EVENT_TALISMAN_FORM) {
			if (entered) {
				eventTalismanInterface.onFormFieldEntered(text);
			} else {
				eventTalismanInterface.onFormFieldCancelled();
			}
		} else {
			return false;
		}
		return true;
	}

	/** Item in that inventory slot, or null. */
	public Item getInventoryItem(int slot) {
		return slot >= 0 && slot < ServerState.INVENTORY_SIZE ? serverState.inventory[slot] : null;
	}

	public long getInventoryItemAmountLong(int slot) {
		Item item = getInventoryItem(slot);
		return item == null ? 0L : item.getAmount();
	}

	/** The name this client logged in with. */
	public String getUsername() {
		return loginUser.trim();
	}

	public Sprite spriteSelect(GuiPartDef def) {
		return surface == null ? null : surface.spriteSelect(def);
	}

	/** A duel-style dialog (the deathmatch window) is open. */
	public boolean isDuelDialogOpen() {
		return deathmatchInterface != null && deathmatchInterface.isVisible();
	}

	/** A full-window modal opened: the fight arena tile and setup drop any touch they held. */
	public void releaseFightPrepOverlaysForModal() {
		if (fightArenaInterface != null) {
			fightArenaInterface.androidEventStartTimerPointerCancel();
			fightArenaSetupInterface.androidPointerCancel();
		}
	}

	/** The fight countdown is hidden while a window or the prompt is open. */
	public boolean hasModalUiBlockingFightCountdown() {
		return minigameModalVisible() || androidInputXOwnsPointer();
	}

	/** Back/Escape first closes the soft keyboard of the chat input. */
	public boolean isDeathmatchBackBlockedByChat() {
		return osConfig.F_SHOWING_KEYBOARD;
	}

	/** The current right press belongs to a HUD drag; no right-click menu is drawn here. */
	public void beginDesktopHudRightGrab() {
	}

	public void setBoxingRulesLockMode(int mode) {
		setBoxingRulesLockMode(mode, false, false);
	}

	public void setBoxingRulesLockMode(int mode, boolean magicLocked, boolean combatLocked) {
		boxingRulesLockMode = mode;
		boxingMagicLocked = mode != 0 && magicLocked;
		boxingCombatLocked = mode != 0 && combatLocked;
	}

	public void setFightArenaRulesLockMode(int mode) {
		setFightArenaRulesLockMode(mode, false, false);
	}

	public void setFightArenaRulesLockMode(int mode, boolean fistsOnly, boolean visualStandard) {
		fightArenaRulesLockMode = mode;
		fightArenaFistsOnly = mode != 0 && fistsOnly;
		fightArenaVisualStandard = mode != 0 && visualStandard;
	}

	// ---- end of event and minigame windows ----

	// ---- Account panel, support hub, command center, command grants, welcome news ----

	public volatile SupportInterface supportInterface;
	public AccountInterface accountInterface;
	public WelcomeUpdatesViewer welcomeUpdatesViewer;
	/** A click taken for an open account/support window, handed to its draw this frame. */
	private boolean accountSupportClick;
	/** The message tab shown before the Account or Support tab opened its panel. */
	private MessageTab tabBeforeAccountSupport = MessageTab.ALL;
	/** Names offered by Tab in chat, and the next match to pick. */
	private int chatNameCycleIndex;
	private String chatNameCycleText = "";
	/** Set at login; the welcome screen is decided once the account is known. */
	private boolean welcomeCheckPending;
	private boolean welcomeVisible;
	private static final int WELCOME_X = 96;
	private static final int WELCOME_Y = 40;
	private static final int WELCOME_W = 320;
	private static final int WELCOME_H = 190;

	private void startAccountSupportPanels() {
		accountInterface = new AccountInterface(this);
		commandCenterInterface = new CommandCenterInterface(this);
		welcomeUpdatesViewer = new WelcomeUpdatesViewer(this);
		// Last: the main thread's touch checks take this one as the sign that all are there.
		supportInterface = new SupportInterface(this);
	}

	private boolean accountSupportPanelOpen() {
		return supportInterface != null && (welcomeVisible || welcomeUpdatesViewer.isVisible()
			|| supportInterface.isVisible() || accountInterface.isVisible() || commandCenterInterface.isVisible());
	}

	/** The account, support or grant window under a point: a drag there scrolls it. */
	private boolean accountSupportPanelAt(int x, int y) {
		return supportInterface != null && (supportInterface.containsPoint(x, y) || accountInterface.containsPoint(x, y)
			|| CommandGrantUI.getInstance().isMouseOverPanel(x, y));
	}

	/** While one of these windows types into a field, the chat line does not take the keys. */
	private boolean accountSupportHasTextFocus() {
		return supportInterface != null && (supportInterface.blocksChatInput() || supportInterface.hasTextFocus()
			|| accountInterface.hasTextFocus() || commandCenterInterface.hasTextFocus()
			|| CommandGrantManager.getInstance().isSearchFocused());
	}

	/** A click: the grant panel takes its own; an open window keeps the rest for its draw. */
	private boolean accountSupportTakeClick(int x, int y) {
		if (supportInterface == null) {
			return false;
		}
		if (CommandGrantUI.getInstance().handleMouseClick(this, x, y)) {
			return true;
		}
		if (isMessageTabBarHit(x, y) || !accountSupportPanelOpen()) {
			return false;
		}
		if (welcomeVisible && !welcomeUpdatesViewer.isVisible()) {
			welcomeClick(x, y);
			return true;
		}
		accountSupportClick = true;
		return true;
	}

	/** The Account and Support tabs open their panels; another tab closes them. */
	private boolean openAccountSupportTab(MessageTab tab) {
		if (supportInterface == null || tab == null) {
			return false;
		}
		if (tab != MessageTab.ACCOUNT && tab != MessageTab.SUPPORT) {
			accountInterface.close();
			supportInterface.close();
			return false;
		}
		if (messageTabSelected != MessageTab.ACCOUNT && messageTabSelected != MessageTab.SUPPORT) {
			tabBeforeAccountSupport = messageTabSelected;
		}
		messageTabSelected = tab;
		if (tab == MessageTab.ACCOUNT) {
			accountInterface.open();
		} else {
			supportInterface.openHub();
		}
		return true;
	}

	private void drawAccountSupportPanels() {
		if (supportInterface == null) {
			return;
		}
		if (welcomeCheckPending && serverState.localPlayer != null) {
			welcomeCheckPending = false;
			showWelcomeIfDue();
		}
		boolean click = accountSupportClick;
		accountSupportClick = false;
		// The windows see only the click taken for them; a tap arriving meanwhile waits its turn.
		int pending = MOUSE_CLICK.getAndSet(this, click ? 1 : 0);
		if (welcomeVisible) {
			drawWelcome();
		}
		welcomeUpdatesViewer.draw();
		supportInterface.draw();
		accountInterface.draw();
		if (commandCenterInterface.isVisible()) {
			commandCenterInterface.draw();
		}
		if (currentMouseButtonDown == 0) {
			CommandGrantUI.getInstance().handleMouseUp();
		}
		CommandGrantUI.getInstance().draw(this);
		restoreClick(click ? 1 : 0, pending);
	}

	/** Keys for the open windows, then Tab name completion in chat; true when taken. */
	private boolean accountSupportTakeKey(int key) {
		if (supportInterface == null) {
			return false;
		}
		if (welcomeUpdatesViewer.keyDown(key)) {
			return true;
		}
		if (welcomeVisible && key == 27) {
			welcomeVisible = false;
			return true;
		}
		if (supportInterface.isVisible()) {
			// Support keeps every key while open.
			supportInterface.keyDown(key);
			return true;
		}
		if (accountInterface.keyDown(key) || commandCenterInterface.isVisible() && commandCenterInterface.keyDown(key)
			|| CommandGrantUI.getInstance().keyDown(key)) {
			return true;
		}
		if (key == 9 && isSocialMessageInputActive()) {
			completeChatName();
			return true;
		}
		return false;
	}

	private boolean accountSupportTakeScroll(int amount) {
		if (supportInterface == null) {
			return false;
		}
		if (welcomeUpdatesViewer.isVisible()) {
			welcomeUpdatesViewer.scrollBy(amount);
		} else if (supportInterface.isVisible()) {
			supportInterface.scrollBy(amount);
		} else if (accountInterface.isVisible()) {
			accountInterface.scrollBy(amount);
		} else if (commandCenterInterface.isVisible()) {
			commandCenterInterface.scrollBy(amount);
		} else if (CommandGrantUI.getInstance().isMouseOverPanel(mouseX, mouseY)) {
			CommandGrantManager.getInstance().scrollBy(amount);
		} else {
			return false;
		}
		return true;
	}

	/** Marked replies go to their window; other lines also feed the staff tools' replies. */
	private boolean routeAccountSupportMessage(String text) {
		if (supportInterface == null) {
			return false;
		}
		if (text.startsWith("@@support:v1@@")) {
			supportInterface.applyServerMessage(text);
			return true;
		}
		if (text.startsWith("@@cmdcenter:v1@@")) {
			commandCenterInterface.applyServerMessage(text);
			return true;
		}
		if (text.startsWith("@@grantui:v1@@")) {
			CommandGrantManager.getInstance().applyServerSnapshot(text);
			return true;
		}
		accountInterface.onStaffCommandFeed(text);
		return false;
	}

	/** Tab in chat completes the word before the cursor from the names in view; again cycles. */
	private void completeChatName() {
		List<String> names = new ArrayList<String>();
		for (ORSCharacter p : new ArrayList<ORSCharacter>(serverState.players)) {
			if (p != null && p.displayName != null && p.displayName.length() > 0) {
				names.add(p.displayName);
			}
		}
		String text = chatMessageInput;
		if (!text.equals(chatNameCycleText)) {
			chatNameCycleIndex = 0;
		}
		ChatNameAutocomplete.CompletionResult result = ChatNameAutocomplete.complete(text, names, chatNameCycleIndex,
			false, text.startsWith("::"));
		if (result == null || result.newText == null) {
			return;
		}
		chatNameCycleIndex = result.selectedIndex + 1;
		chatMessageInput = result.newText;
		chatNameCycleText = result.newText;
		clientPort.refreshDirectChatInputFromGame();
	}

	/** A tap on a link in the chat box: confirm, then open it. */
	private boolean openChatLinkAt(int x, int y) {
		if (y < CHAT_TOP || y >= CHAT_INPUT_Y) {
			return false;
		}
		List<ChatLine> lines = linesFor(messageTabSelected);
		int row = (CHAT_INPUT_Y - 4 + 3 - y) / 12;
		int index = lines.size() - messageScroll - 1 - row;
		if (row < 0 || row >= CHAT_LINES || index < 0 || index >= lines.size()) {
			return false;
		}
		final MudClientGraphics g = surface;
		String url = ChatUrlSupport.urlAtPixel(ChatUrlSupport.colorizeUrls(lines.get(index).text), 4, x, new ChatUrlSupport.StringWidthMeasure() {
			@Override
			public int width(String text) {
				return g.stringWidth(1, text);
			}
		});
		if (url == null || ChatUrlSupport.prepareConfirmableUrl(url) == null) {
			return false;
		}
		ChatUrlSupport.tryOpenSafe(url);
		return true;
	}

	// Welcome screen: shown after login as the account's welcome_screen setting says.

	private void showWelcomeIfDue() {
		long now = System.currentTimeMillis();
		String mode = loadAccountScopedClientSetting("welcome_screen_mode", "always");
		long snooze = parseLong(loadAccountScopedClientSetting("welcome_screen_snooze_until", "0"));
		String day = loadAccountScopedClientSetting("welcome_screen_last_day", "");
		if (!WelcomeScreenPrefs.shouldShow(mode, snooze, day, false, now)) {
			return;
		}
		saveAccountScopedClientSettingLocally("welcome_screen_last_day", WelcomeScreenPrefs.localDayKey(now));
		welcomeVisible = true;
		WelcomeNews.requestIfNeeded(clientPort);
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0L;
		}
	}

	private void drawWelcome() {
		MudClientGraphics g = surface;
		g.drawBoxAlpha(WELCOME_X, WELCOME_Y, WELCOME_W, WELCOME_H, 0x101828, 230);
		g.drawBoxBorder(WELCOME_X, WELCOME_W, WELCOME_Y, WELCOME_H, 0xC0C0C0);
		g.drawColoredStringCentered(WELCOME_X + WELCOME_W / 2, "Welcome, " + playerName(), 0xFFFF00, 0, 1,
			WELCOME_Y + 16);
		g.drawColoredStringCentered(WELCOME_X + WELCOME_W / 2, "Latest news", 0xFFFFFF, 0, 1, WELCOME_Y + 34);
		int state = WelcomeNews.getState();
		List<WelcomeNews.Item> items = WelcomeNews.getItems();
		if (state == WelcomeNews.STATE_READY) {
			for (int i = 0; i < items.size() && i < 3; i++) {
				WelcomeNews.Item item = items.get(i);
				int top = WELCOME_Y + 42 + i * 34;
				g.drawBox(WELCOME_X + 8, top, WELCOME_W - 16, 30, 0x26324A);
				g.drawString(item.title + (item.date.length() > 0 ? "  (" + item.date + ")" : ""), WELCOME_X + 12,
					top + 12, 0xFFFFFF, 1);
				g.drawString(item.summary, WELCOME_X + 12, top + 25, 0xB0B0B0, 0);
			}
		} else {
			g.drawColoredStringCentered(WELCOME_X + WELCOME_W / 2,
				state == WelcomeNews.STATE_LOADING ? "Loading news..." : "News is temporarily unavailable.", 0xB0B0B0,
				0, 1, WELCOME_Y + 80);
		}
		int by = WELCOME_Y + WELCOME_H - 26;
		drawButton(g, WELCOME_X + 8, by, 96, 18, "All Updates");
		drawButton(g, WELCOME_X + 112, by, 96, 18, "Membership");
		drawButton(g, WELCOME_X + 216, by, 96, 18, "Play");
	}

	private void welcomeClick(int x, int y) {
		int by = WELCOME_Y + WELCOME_H - 26;
		if (inside(x, y, WELCOME_X + 8, by, 96, 18)) {
			welcomeUpdatesViewer.open();
		} else if (inside(x, y, WELCOME_X + 112, by, 96, 18)) {
			WelcomeNews.openFixed(WelcomeNews.SUBSCRIPTION_URL);
		} else if (inside(x, y, WELCOME_X + 216, by, 96, 18)) {
			welcomeVisible = false;
		} else if (WelcomeNews.getState() == WelcomeNews.STATE_READY && x >= WELCOME_X + 8 && x < WELCOME_X + WELCOME_W - 8
			&& y >= WELCOME_Y + 42) {
			int i = (y - WELCOME_Y - 42) / 34;
			List<WelcomeNews.Item> items = WelcomeNews.getItems();
			if (i < 3 && i < items.size() && (y - WELCOME_Y - 42) % 34 < 30) {
				welcomeUpdatesViewer.openAt(i);
			}
		}
	}

	// Members the account, support and command windows call.

	/** The chat tab strip: panels leave clicks there to the tabs. */
	public boolean isMessageTabBarHit(int x, int y) {
		return androidIsMessageTabBarHit(x, y);
	}

	/** Game y above the soft keyboard; 0 when the keyboard covers nothing of the game. */
	public int androidGetKeyboardSafeBottom() {
		return 0;
	}

	public int getPlayerCount() {
		return serverState.players.size();
	}

	public ORSCharacter getPlayer(int index) {
		List<ORSCharacter> players = serverState.players;
		return index >= 0 && index < players.size() ? players.get(index) : null;
	}

	/** Online when the name is the local player or a player in view; else Offline. */
	public String resolveStaffTargetPresence(String name) {
		String wanted = name == null ? "" : name.trim().replace('_', ' ');
		List<ORSCharacter> all = new ArrayList<ORSCharacter>(serverState.players);
		all.add(serverState.localPlayer);
		for (ORSCharacter p : all) {
			if (p != null && (wanted.equalsIgnoreCase(p.displayName) || wanted.equalsIgnoreCase(p.accountName))) {
				return "Online";
			}
		}
		return "Offline";
	}

	public void setMessageEntryText(String text) {
		chatMessageInput = text == null ? "" : text;
		clientPort.refreshDirectChatInputFromGame();
	}

	/** Leaves "::text" in the chat line and opens the keyboard for the player to finish it. */
	public void prefillChatCommandFromAccount(String text) {
		setMessageEntryText("::" + (text == null ? "" : text));
		clientPort.drawKeyboard();
	}

	public void requestLogoutFromAccountPanel() {
		closeSocketForAppExit();
	}

	/** The Account or Support panel closed: the chat shows the tab it showed before. */
	public void onAccountOrSupportPanelClosed() {
		if (accountInterface.isVisible() || supportInterface.isVisible()) {
			return;
		}
		if (messageTabSelected == MessageTab.ACCOUNT || messageTabSelected == MessageTab.SUPPORT) {
			messageTabSelected = tabBeforeAccountSupport;
		}
	}

	public void openSupportHubFromAccount() {
		messageTabSelected = MessageTab.SUPPORT;
		supportInterface.openHub();
	}

	public void openSupportMyTicketsFromAccount() {
		messageTabSelected = MessageTab.SUPPORT;
		supportInterface.openMyTickets();
	}

	public void openSupportMyMutesFromAccount() {
		messageTabSelected = MessageTab.SUPPORT;
		supportInterface.openMyMutes();
	}

	public void openSupportStaffQueueFromAccount() {
		messageTabSelected = MessageTab.SUPPORT;
		supportInterface.openStaffQueue();
	}

	public void openOnlinePlayersFromAccount() {
		ClientWindow list = onlineList;
		if (list != null) {
			list.visible = true;
		}
	}

	public void openCommandGrantPanelFromAccount() {
		CommandGrantManager.getInstance().open(true);
	}

	public void openMoreSettingsFromAccountPanel() {
		settingsInterface.open();
	}

	/** The Settings action support_hub. */
	public void openSupportHub() {
		openAccountSupportTab(MessageTab.SUPPORT);
	}

	/** The Settings action account_portal. */
	public void openAccountPortal() {
		openAccountSupportTab(MessageTab.ACCOUNT);
	}

	/** The Settings action report_abuse. */
	public void openPlayerReport(String target) {
		openAccountSupportTab(MessageTab.SUPPORT);
		supportInterface.openPlayerReport(target == null ? "" : target);
	}

	public String getSupportSyncToken() {
		String token = supportInterface == null ? null : supportInterface.getManager().getSyncToken();
		return token == null ? "" : token;
	}

	/** Without a token, asks the server quietly for the support snapshot that carries one. */
	public void ensureSupportSyncTokenFromAccount() {
		if (getSupportSyncToken().length() == 0) {
			sendCommandString("support native");
		}
	}

	public String getWelcomeSubscriptionStatus() {
		return serverState.subscriptionStatus;
	}

	public String getWelcomeLastLoggedInIp() {
		return serverState.lastLoggedInIp;
	}

	public int getWelcomeLastLoggedInDays() {
		return serverState.lastLoggedInDays;
	}
	// ---- end of account panel, support hub, command center ----

	// ---- Ground items, NPC database, rivalry, pouch, rift anchor, collections and event windows ----

	public RivalryInterface rivalryInterface;
	public RiftAnchorQuickTeleportsInterface riftAnchorQuickInterface;
	public RiftAnchorFunctionKeys riftAnchorFunctionKeys;
	public DoubleExpHud doubleExpHud;
	public QuickGearInterface quickGearInterface;
	public GlobalEventsInterface globalEventsInterface;
	public PartyLootRollInterface partyLootRollInterface;
	private static final int GROUND_MENU = 0;
	private static final int INVENTORY_MENU = 1;
	private static final int INVENTORY_BUTTON_X = SETTINGS_X - 64;
	private static final int INVENTORY_X = 4;
	private static final int INVENTORY_Y = 24;
	private static final int INVENTORY_COLUMNS = 6;
	private static final int INVENTORY_CELL_W = 34;
	private static final int INVENTORY_CELL_H = 26;
	/** Pixels per tile on the backdrop, as the editor maps clicks around the player. */
	private static final int TILE_PIXELS = 8;
	private int groundItemVisibilityPreset = GroundItemVisibilityPreset.SHOW_ALL;
	/** A click that landed on one of these windows; they handle it while drawn. */
	private int minigames2Click;
	private boolean inventoryOpen;
	/** Ground item labels drawn this frame: item id, x, y, width, height. */
	private final List<int[]> groundItemLabels = new ArrayList<int[]>();
	private int seenGroundRevision = -1;
	private String groundFilterAccount;
	private Menu itemMenu;
	private int itemMenuKind;
	private int itemMenuX;
	private int itemMenuY;
	private int itemMenuItemId;
	private int itemMenuSlot;
	/** Account settings saved this frame; the windows hear the confirmation on the next frame. */
	private final ConcurrentLinkedQueue<String> confirmedAccountSettings = new ConcurrentLinkedQueue<String>();

	private void startMinigames2Windows() {
		npcDatabaseInterface = new NpcDatabaseInterface(this);
		rivalryInterface = new RivalryInterface(this);
		krampusPouchInterface = new KrampusPouchInterface(this);
		riftAnchorTeleportInterface = new RiftAnchorTeleportWindow();
		riftAnchorQuickInterface = new RiftAnchorQuickTeleportsInterface(this);
		riftAnchorFunctionKeys = new RiftAnchorFunctionKeys(this);
		collectionsInterface = new CollectionsInterface(this);
		eventRewardInterface = new EventRewardInterface(this);
		milestonesInterface = new MilestonesInterface(this);
		quickGearInterface = new QuickGearInterface(this);
		globalEventsInterface = new GlobalEventsInterface(this);
		partyLootRollInterface = new PartyLootRollInterface(this);
		doubleExpHud = new DoubleExpHud();
		// Last: the other threads take this one as the sign that all of them are there.
		groundItemFilterInterface = new GroundItemFilterInterface(this);
	}

	/** At logout: the windows close, the menus go. */
	private void resetMinigames2Windows() {
		if (groundItemFilterInterface == null) {
			return;
		}
		groundItemFilterInterface.close();
		npcDatabaseInterface.close();
		rivalryInterface.close();
		krampusPouchInterface.close();
		riftAnchorQuickInterface.close();
		collectionsInterface.close();
		eventRewardInterface.close();
		milestonesInterface.close();
		quickGearInterface.closeLocal();
		globalEventsInterface.close();
		partyLootRollInterface.close();
		itemMenu = null;
		inventoryOpen = false;
		minigames2Click = 0;
		groundFilterAccount = null;
	}

	public void openGroundItemFilter() {
		groundItemFilterInterface.open();
	}

	public void openNpcDatabase() {
		npcDatabaseInterface.open();
	}

	public void openCollections() {
		collectionsInterface.open();
	}

	public void openMilestones() {
		milestonesInterface.open();
	}

	/** A marked reply for one of these windows; true when one took it. */
	private boolean minigames2TakeMessage(String text) {
		if (groundItemFilterInterface == null) {
			return false;
		}
		if (text.startsWith("@@npcdb:")) {
			if (!groundItemFilterInterface.applyNpcDatabaseServerMessage(text)) {
				npcDatabaseInterface.applyServerMessage(text);
			}
		} else if (text.startsWith("@@rivalry:v1@@")) {
			rivalryInterface.applyServerMessage(text);
		} else if (text.startsWith("@@collections:")) {
			collectionsInterface.applyServerMessage(text);
		} else if (text.startsWith("@@milestones:")) {
			milestonesInterface.applyServerMessage(text);
		} else if (text.startsWith("@@eventreward:v1@@")) {
			eventRewardInterface.applyServerMessage(text);
		} else if (text.startsWith("@@events:v1@@")) {
			globalEventsInterface.applyServerMessage(text);
		} else if (text.startsWith(RiftAnchorQuickTeleportsInterface.END_MARKER)) {
			riftAnchorQuickInterface.closeFromServer();
		} else if (text.startsWith(RiftAnchorQuickTeleportsInterface.MARKER)) {
			riftAnchorQuickInterface.applyServerMessage(text);
		} else {
			return doubleExpHud.applyServerMessage(text);
		}
		return true;
	}

	private boolean minigames2ModalVisible() {
		return groundItemFilterInterface != null && (groundItemFilterInterface.isVisible()
			|| npcDatabaseInterface.isVisible() || rivalryInterface.isVisible() || krampusPouchInterface.isVisible()
			|| riftAnchorQuickInterface.isVisible() || collectionsInterface.isVisible()
			|| eventRewardInterface.isVisible() || milestonesInterface.isVisible() || quickGearInterface.isVisible()
			|| globalEventsInterface.isVisible() || partyLootRollInterface.isVisible());
	}

	/**
	 * A click on an open window or the double-XP bubble is kept for their draw; otherwise the
	 * item menu, the inventory and the ground item labels take it. True when taken.
	 */
	private boolean minigames2TakeClick(int x, int y) {
		if (groundItemFilterInterface == null) {
			return false;
		}
		int click = mouseButtonClick;
		if (minigames2ModalVisible() || doubleExpHud.contains(x, y)) {
			minigames2Click = click;
			return true;
		}
		if (itemMenu != null) {
			chooseItemMenuRow(itemMenu.handleClick(x, itemMenuX, itemMenuY, y));
			itemMenu = null;
			return true;
		}
		if (inside(x, y, INVENTORY_BUTTON_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H)) {
			inventoryOpen = !inventoryOpen;
			return true;
		}
		int slot = inventorySlotAt(x, y);
		if (slot >= 0) {
			Item item = serverState.inventory[slot];
			if (item != null && KrampusPouchInterface.isPouchItemId(item.getCatalogID())) {
				if (click == 2) {
					openItemMenu(INVENTORY_MENU, item.getCatalogID(), slot, x, y);
				} else {
					openPouchFromInventory(slot);
				}
			}
			return true;
		}
		if (click == 2) {
			for (int i = groundItemLabels.size() - 1; i >= 0; i--) {
				int[] label = groundItemLabels.get(i);
				if (inside(x, y, label[1], label[2], label[3], label[4])) {
					openItemMenu(GROUND_MENU, label[0], -1, x, y);
					return true;
				}
			}
		}
		return false;
	}

	private int inventorySlotAt(int x, int y) {
		if (!inventoryOpen || x < INVENTORY_X || y < INVENTORY_Y) {
			return -1;
		}
		int column = (x - INVENTORY_X) / INVENTORY_CELL_W;
		int row = (y - INVENTORY_Y) / INVENTORY_CELL_H;
		int slot = row * INVENTORY_COLUMNS + column;
		return column < INVENTORY_COLUMNS && slot < ServerState.INVENTORY_SIZE ? slot : -1;
	}

	private void openItemMenu(int kind, int itemId, int slot, int x, int y) {
		ItemDef def = EntityHandler.getItemDef(itemId);
		String name = "@lre@" + (def == null ? "Item " + itemId : def.getName());
		Menu menu = new Menu(surface, 1, null);
		if (kind == GROUND_MENU) {
			menu.addItem(MenuItemAction.CANCEL, name, "Show");
			menu.addItem(MenuItemAction.CANCEL, name, "Hide");
			menu.addItem(MenuItemAction.CANCEL, name, "Highlight");
		} else {
			menu.addItem(MenuItemAction.CANCEL, name, "Open");
		}
		menu.addItem(MenuItemAction.CANCEL, "", "Cancel");
		itemMenu = menu;
		itemMenuKind = kind;
		itemMenuItemId = itemId;
		itemMenuSlot = slot;
		itemMenuX = Math.max(0, Math.min(GAME_WIDTH - menu.getWidth(), x - menu.getWidth() / 2));
		itemMenuY = Math.max(0, Math.min(GAME_HEIGHT - menu.getHeight(), y));
	}

	private void chooseItemMenuRow(int row) {
		if (itemMenuKind == INVENTORY_MENU) {
			if (row == 0) {
				openPouchFromInventory(itemMenuSlot);
			}
			return;
		}
		int action;
		if (row == 0) {
			action = GroundItemFilterInterface.worldActionShow();
		} else if (row == 1) {
			action = GroundItemFilterInterface.worldActionHide();
		} else if (row == 2) {
			action = GroundItemFilterInterface.worldActionHighlight();
		} else {
			return;
		}
		String message = groundItemFilterInterface.applyWorldMenuAction(itemMenuItemId, false, action);
		if (message != null) {
			showMessage(false, null, message, MessageType.GAME, 0, null);
		}
	}

	/** The pouch's "open": the open packet that answers the item command shows the panel. */
	private void openPouchFromInventory(int slot) {
		krampusPouchInterface.noteUserOpenRequest();
		Network_Base stream = packetHandler.getClientStream();
		if (stream == null) {
			return;
		}
		stream.newPacket(Opcodes.Out.ITEM_COMMAND.getOpcode());
		stream.bufferBits.putShort(slot);
		stream.finishPacket();
	}

	/**
	 * A long press or a secondary button leaves only the right press edge, no click; on a ground
	 * label or the pouch it opens the item menu as a right click does.
	 */
	private void takeMinigames2RightPress() {
		if (lastMouseButtonDown != 2 || mouseButtonClick != 0 || itemMenu != null || minigames2ModalVisible()) {
			return;
		}
		mouseButtonClick = 2;
		if (minigames2TakeClick(mouseX, mouseY)) {
			lastMouseButtonDown = 0;
		}
		mouseButtonClick = 0;
	}

	/** Each frame, after the HUD and before the prompt; the windows handle this frame's click. */
	private void drawMinigames2Windows(MudClientGraphics g) {
		if (groundItemFilterInterface == null) {
			return;
		}
		String confirmed;
		while ((confirmed = confirmedAccountSettings.poll()) != null) {
			onAccountSettingConfirmed(confirmed);
		}
		reloadGroundFilterOnAccountChange();
		takeMinigames2RightPress();
		int click = minigames2Click;
		minigames2Click = 0;
		windowMouseClick = click;
		int pending = MOUSE_CLICK.getAndSet(this, click);
		if (!Config.isAndroid() && doubleExpHud.handleInput(this)) {
			mouseButtonClick = 0;
			click = 0;
		}
		// The last one open is on top and alone takes the click.
		int top = partyLootRollInterface.isVisible() ? 10 : krampusPouchInterface.isVisible() ? 9
			: quickGearInterface.isVisible() ? 8 : riftAnchorQuickInterface.isVisible() ? 7
			: globalEventsInterface.isVisible() ? 6 : eventRewardInterface.isVisible() ? 5
			: milestonesInterface.isVisible() ? 4 : collectionsInterface.isVisible() ? 3
			: rivalryInterface.isVisible() ? 2 : groundItemFilterInterface.isVisible() ? 1
			: npcDatabaseInterface.isVisible() ? 0 : 11;
		lendClick(click, top == 0);
		npcDatabaseInterface.draw();
		lendClick(click, top == 1);
		groundItemFilterInterface.draw();
		lendClick(click, top == 2);
		if (rivalryInterface.isVisible()) {
			rivalryInterface.draw();
		}
		lendClick(click, top == 3);
		if (collectionsInterface.isVisible()) {
			collectionsInterface.draw();
		}
		lendClick(click, top == 4);
		if (milestonesInterface.isVisible()) {
			milestonesInterface.draw();
		}
		lendClick(click, top == 5);
		eventRewardInterface.draw();
		lendClick(click, top == 6);
		globalEventsInterface.draw();
		lendClick(click, top == 7);
		riftAnchorQuickInterface.draw();
		lendClick(click, top == 8);
		quickGearInterface.draw();
		lendClick(click, top == 9);
		krampusPouchInterface.processFrame();
		krampusPouchInterface.onRender();
		lendClick(click, top == 10);
		partyLootRollInterface.processFrame();
		partyLootRollInterface.onRender();
		lendClick(click, top == 11);
		doubleExpHud.draw(this);
		if (itemMenu != null) {
			itemMenu.render(itemMenuY, itemMenuX, mouseY, (byte) -12, mouseX);
		}
		windowMouseClick = 0;
		restoreClick(click, pending);
	}

	/**
	 * Ground items in view as labels around the player, 8 pixels a tile: hidden items are left
	 * out, highlighted names take the filter's colour, and each new batch feeds the Recent tab.
	 */
	private void drawGroundItems(MudClientGraphics g) {
		List<ServerState.GroundItem> items = new ArrayList<ServerState.GroundItem>(serverState.groundItems);
		boolean fresh = serverState.worldRevision != seenGroundRevision;
		seenGroundRevision = serverState.worldRevision;
		groundItemLabels.clear();
		for (ServerState.GroundItem item : items) {
			if (fresh) {
				groundItemFilterInterface.noteRecentGroundItem(item.id, false);
			}
			if (groundItemFilterInterface.isItemHidden(item.id, false)) {
				continue;
			}
			int x = GAME_WIDTH / 2 + (item.x - serverState.localX) * TILE_PIXELS;
			int y = GAME_HEIGHT / 2 + (item.y - serverState.localZ) * TILE_PIXELS;
			if (x < 0 || x >= GAME_WIDTH || y < 12 || y >= CHAT_TOP) {
				continue;
			}
			ItemDef def = EntityHandler.getItemDef(item.id);
			String name = (def == null ? "Item " + item.id : def.getName()) + (item.amount > 1 ? " (" + item.amount + ")" : "");
			int width = g.stringWidth(1, name);
			int colour = groundItemFilterInterface.isItemHighlighted(item.id, false)
				? groundItemFilterInterface.highlightLabelColor() : 0xFF9040;
			g.drawString(name, x - width / 2, y, colour, 1);
			groundItemLabels.add(new int[] {item.id, x - width / 2, y - 12, width, 14});
		}
	}

	/** The inventory tab: the Items button and, while open, the slots the server sent. */
	private void drawInventory(MudClientGraphics g) {
		drawButton(g, INVENTORY_BUTTON_X, SETTINGS_Y, SETTINGS_W, SETTINGS_H, "Items");
		if (!inventoryOpen) {
			return;
		}
		int rows = (ServerState.INVENTORY_SIZE + INVENTORY_COLUMNS - 1) / INVENTORY_COLUMNS;
		g.drawBoxAlpha(INVENTORY_X, INVENTORY_Y, INVENTORY_COLUMNS * INVENTORY_CELL_W, rows * INVENTORY_CELL_H,
			0x202030, 200);
		for (int slot = 0; slot < ServerState.INVENTORY_SIZE; slot++) {
			int x = INVENTORY_X + (slot % INVENTORY_COLUMNS) * INVENTORY_CELL_W;
			int y = INVENTORY_Y + (slot / INVENTORY_COLUMNS) * INVENTORY_CELL_H;
			g.drawBoxBorder(x, INVENTORY_CELL_W, y, INVENTORY_CELL_H, 0x606070);
			Item item = serverState.inventory[slot];
			ItemDef def = item == null ? null : item.getItemDef();
			if (def == null) {
				continue;
			}
			drawQuestGlowOnSlot(g, def.id, x, y, INVENTORY_CELL_W, INVENTORY_CELL_H);
			g.drawSpriteClipping(spriteSelect(def), x + 1, y + 1, INVENTORY_CELL_W - 2, INVENTORY_CELL_H - 2,
				def.getPictureMask(), 0, def.getBlueMask(), false, 0, 1);
			if (item.getAmount() > 1) {
				g.drawString(String.valueOf(item.getAmount()), x + 2, y + 10, 0xFFFF00, 0);
			}
		}
	}

	/** Keys for the open windows; true when one took the key. */
	private boolean minigames2TakeKey(int key) {
		if (groundItemFilterInterface == null) {
			return false;
		}
		if (quickGearInterface.isVisible() && key == 27) {
			quickGearInterface.closeLocal();
			return true;
		}
		return groundItemFilterInterface.keyDown(key) || npcDatabaseInterface.keyDown(key)
			|| (rivalryInterface.isVisible() && rivalryInterface.keyDown(key))
			|| (collectionsInterface.isVisible() && collectionsInterface.keyDown(key))
			|| (milestonesInterface.isVisible() && milestonesInterface.keyDown(key))
			|| (eventRewardInterface.isVisible() && eventRewardInterface.keyDown(key))
			|| (globalEventsInterface.isVisible() && globalEventsInterface.keyDown(key))
			|| (riftAnchorQuickInterface.isVisible() && riftAnchorQuickInterface.keyDown(key));
	}

	/** A window with a text box in focus keeps typed text out of the chat line. */
	private boolean minigames2HasTextFocus() {
		return groundItemFilterInterface != null && (groundItemFilterInterface.hasTextFocus()
			|| npcDatabaseInterface.hasTextFocus() || rivalryInterface.hasTextFocus()
			|| collectionsInterface.hasTextFocus() || milestonesInterface.hasTextFocus());
	}

	/** The wheel for the topmost open window; true when one took it. */
	private boolean minigames2TakeScroll(int amount) {
		if (groundItemFilterInterface == null) {
			return false;
		}
		if (groundItemFilterInterface.isVisible()) {
			groundItemFilterInterface.scrollBy(amount);
		} else if (npcDatabaseInterface.isVisible()) {
			npcDatabaseInterface.scrollBy(amount);
		} else if (rivalryInterface.isVisible()) {
			rivalryInterface.scrollBy(amount);
		} else if (collectionsInterface.isVisible()) {
			collectionsInterface.scrollBy(amount);
		} else if (milestonesInterface.isVisible()) {
			milestonesInterface.scrollBy(amount);
		} else if (eventRewardInterface.isVisible()) {
			eventRewardInterface.scrollBy(amount);
		} else if (riftAnchorQuickInterface.isVisible()) {
			riftAnchorQuickInterface.scrollBy(amount);
		} else {
			return false;
		}
		return true;
	}

	/** The pouch's amount prompt ended; true when the action was the pouch's. */
	private boolean minigames2TakeInputX(InputXAction action, String text) {
		if (action != InputXAction.KRAMPUS_POUCH_DEPOSIT && action != InputXAction.KRAMPUS_POUCH_WITHDRAW) {
			return false;
		}
		inputX_Action = InputXAction.ACT_0;
		krampusPouchInterface.completeAmountPrompt(InputXPrompt.parseAmount(text),
			action == InputXAction.KRAMPUS_POUCH_DEPOSIT);
		return true;
	}

	/** A new account's filter and bubble position load once the server names the player. */
	private void reloadGroundFilterOnAccountChange() {
		ORSCharacter player = serverState.localPlayer;
		String account = player == null || player.accountName == null ? "" : player.accountName;
		if (account.equals(groundFilterAccount)) {
			return;
		}
		groundFilterAccount = account;
		groundItemFilterInterface.reloadForCurrentAccount();
		doubleExpHud.applyAccountPosition(this, loadAccountScopedClientSetting("double_exp_bubble_position_v1", ""));
	}

	/** Queues the saved key; it is confirmed to the windows on the next frame. */
	private void noteAccountSettingSaved(String key) {
		if (key != null && (key.startsWith("ground_item_filter_") || key.equals("interface_theme_ground_filter_v1"))) {
			confirmedAccountSettings.add(key);
		}
	}

	private void onAccountSettingConfirmed(String key) {
		if (key.startsWith("ground_item_filter_")) {
			groundItemFilterInterface.reloadFromPersistedIfClean(key);
		} else {
			groundItemFilterInterface.applyThemeSettingFromServer(loadAccountScopedClientSetting(key, "arctic"));
		}
	}

	public void activateExactGroundItemFilterMode() {
		groundItemVisibilityPreset = GroundItemVisibilityPreset.EXACT_FILTER;
	}

	public void ensureShowAllGroundItemsPreset() {
		groundItemVisibilityPreset = GroundItemVisibilityPreset.SHOW_ALL;
	}

	public boolean isBroadGroundItemPresetActive() {
		return GroundItemVisibilityPreset.isBroad(groundItemVisibilityPreset);
	}

	public int getGroundItemVisibilityPreset() {
		return groundItemVisibilityPreset;
	}

	/** Inventory slots; empty slots are null. */
	public Item[] getInventory() {
		return serverState.inventory;
	}

	/** An NPC portrait: its name in a framed box, as the world's models are not drawn. */
	public void drawNPCDef(NPCDef def, int x, int y, int w, int h) {
		MudClientGraphics g = surface;
		if (g == null || def == null) {
			return;
		}
		g.drawBox(x, y, w, h, 0x303848);
		g.drawBoxBorder(x, w, y, h, 0x8090A0);
		g.drawWrappedCenteredString(def.getName(), x + w / 2, y + h / 2, w - 4, 1, 0xFFFFFF, true);
	}

	public void endDesktopHudRightGrab() {
	}

	/** There is no top HUD menu bar. */
	public int getHudMenuBarX() {
		return 0;
	}

	public int getHudMenuBarY() {
		return 0;
	}

	public int getHudMenuBarWidth() {
		return 0;
	}

	public int getHudMenuBarHeight() {
		return 0;
	}

	/**
	 * A chat box line: "@#RRGGBB@" switches colour, "#gpl#" draws the membership diamond and text
	 * after "#twt#" is gold above the glyphs' middle and platinum below.
	 */
	private void drawChatText(MudClientGraphics g, String text, int x, int y, int colour) {
		boolean twoTone = false;
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			String token = i < text.length() ? chatStyleTokenAt(text, i) : null;
			if (token == null && i < text.length()) {
				continue;
			}
			String piece = text.substring(start, i);
			if (twoTone) {
				int split = MembershipTwoTone.splitFromBaseline(y, g.fontHeight(1) - 2);
				g.setClip(0, g.width2, split, 0);
				g.drawString(piece, x, y, MembershipTwoTone.TOP_COLOR, 1);
				g.setClip(0, g.width2, g.height2, split);
				g.drawString(piece, x, y, MembershipTwoTone.BOTTOM_COLOR, 1);
				g.setClip(0, g.width2, g.height2, 0);
			} else {
				g.drawString(piece, x, y, colour, 1);
			}
			x += g.stringWidth(1, piece);
			if (token == null) {
				return;
			}
			if (token.equals(MembershipDiamond.MARKER)) {
				for (int dy = 0; dy < MembershipDiamond.HEIGHT; dy++) {
					for (int dx = 0; dx < MembershipDiamond.WIDTH; dx++) {
						int rgb = MembershipDiamond.colorAt(dx, dy);
						if (rgb >= 0) {
							g.drawBox(x + dx, y - MembershipDiamond.HEIGHT + 1 + dy, 1, 1, rgb);
						}
					}
				}
				x += MembershipDiamond.WIDTH + MembershipDiamond.GAP;
			} else if (token.equals(MembershipTwoTone.MARKER)) {
				twoTone = true;
			} else {
				colour = Integer.parseInt(token.substring(2, 8), 16);
			}
			i += token.length() - 1;
			start = i + 1;
		}
	}

	private static String chatStyleTokenAt(String s, int i) {
		if (s.startsWith(MembershipDiamond.MARKER, i)) {
			return MembershipDiamond.MARKER;
		}
		if (s.startsWith(MembershipTwoTone.MARKER, i)) {
			return MembershipTwoTone.MARKER;
		}
		if (s.startsWith("@#", i) && i + 9 <= s.length() && s.charAt(i + 8) == '@'
			&& s.substring(i + 2, i + 8).matches("[0-9A-Fa-f]{6}")) {
			return s.substring(i, i + 9);
		}
		return null;
	}

	// ---- Landscape editor and live world updates ----

	/** Android KEYCODE_F11 and KEYCODE_K. */
	public static final int KEY_F11 = 141;
	private static final int KEY_K = 39;

	/** The landscape held around the player; editor previews and live updates rebuild it. */
	public final World world = new World();
	private volatile boolean landscapeReloadRequested;
	private int landscapeSectionX = -1;
	private int landscapeSectionZ = -1;
	private LiveWorldUpdateManager.Announcement pendingWorldUpdate;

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

	/** Edit captures are support evidence: they go with the support sync token; empty leaves them off. */
	public String getEvidenceSessionToken() {
		return getSupportSyncToken();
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
		List<EditorSelectionSet.SelectedEntity> on = entitiesOnTile(x, z);
		for (EditorSelectionSet.SelectedEntity entity : on) {
			sendCommandString(at + entity.kind.toLowerCase(Locale.ENGLISH) + " 0 " + entity.id);
		}
		if (on.isEmpty()) {
			sendCommandString(at + "object 0 -1");
		}
	}

	/** The NPCs, then the ground items, that the client holds on a tile. */
	private List<EditorSelectionSet.SelectedEntity> entitiesOnTile(int x, int z) {
		List<EditorSelectionSet.SelectedEntity> on = new ArrayList<EditorSelectionSet.SelectedEntity>();
		for (ServerState.ViewNpc npc : new ArrayList<ServerState.ViewNpc>(serverState.npcs)) {
			if (npc.x == x && npc.y == z) {
				on.add(new EditorSelectionSet.SelectedEntity("NPC", npc.id, x, z, 0, null));
			}
		}
		for (ServerState.GroundItem item : new ArrayList<ServerState.GroundItem>(serverState.groundItems)) {
			if (item.x == x && item.y == z) {
				on.add(new EditorSelectionSet.SelectedEntity("ITEM", item.id, x, z, 0, null));
			}
		}
		return on;
	}

	/**
	 * MOVE-mode click: with nothing held, picks up the first NPC or ground item seen on the tile;
	 * with one held, moves it to the tile.
	 */
	public void editorMoveAt(int x, int z) {
		LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();
		if (mgr.hasPickedUpEntity()) {
			EditorActionRunner.moveHeldEntityTo(this, mgr, x, z);
			return;
		}
		List<EditorSelectionSet.SelectedEntity> on = entitiesOnTile(x, z);
		if (!on.isEmpty()) {
			EditorSelectionSet.SelectedEntity entity = on.get(0);
			mgr.setPickedUpEntity(EditorMode.valueOf(entity.kind), entity.id, null, x, z, entity.dir);
		}
	}

	/**
	 * Multi-select click: toggles the NPCs and ground items seen on the tile in the selection; a
	 * tile with none is a box corner, and the next such click closes the box.
	 */
	public void editorSelectAt(int x, int z) {
		LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();
		EditorSelectionSet set = mgr.getSelectionSet();
		if (set.isBoxSelecting()) {
			set.updateBox(x, z);
			EditorActionRunner.fillBoxSelection(this, mgr);
			return;
		}
		List<EditorSelectionSet.SelectedEntity> on = entitiesOnTile(x, z);
		for (EditorSelectionSet.SelectedEntity entity : on) {
			set.toggle(entity);
		}
		boolean found = !on.isEmpty();
		if (!found) {
			set.beginBox(x, z);
		}
		showMessage(false, null, found ? "@cya@[Editor] Selected " + set.size() + "."
			: "@cya@[Editor] Box corner " + x + "," + z + " - click the opposite corner.", MessageType.GAME, 0, null);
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
			// A copy cut short would be taken for the whole archive at every later start.
			target.delete();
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

	/** The publish result, a server message "[PUBLISH ok ...]" or "[PUBLISH fail ...]", sets the editor state. */
	private static void takePublishResult(String text) {
		if (text.contains("[PUBLISH ok")) {
			LandscapeEditorManager.getInstance().setUiState(UIEditorState.PUBLISHED);
		} else if (text.contains("[PUBLISH fail")) {
			LandscapeEditorManager.getInstance().setUiState(UIEditorState.FAILED_ROLLED_BACK);
		}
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
				if (mgr.isEditorActive()) {
					ensureSupportSyncTokenFromAccount();
				}
				return true;
			}
			return false;
		}
		if (!mgr.isEditorActive()) {
			return false;
		}
		if (key == 11) {
			mgr.getCommandPalette().toggle();
			return true;
		}
		if (EditorOverlayHud.handlePaletteKey(this, mgr, key)) {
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
		if (mgr.getClipboard().isEntityPasteMode()) {
			EditorActionRunner.pasteEntityStamp(this, mgr, worldX, worldZ);
		} else if (mgr.isPendingSelectionMove()) {
			EditorActionRunner.moveSelectionTo(this, mgr, worldX, worldZ);
		} else {
			LandscapeEditorUI.getInstance().executePlacementAtWorld(this, worldX, worldZ);
		}
		return true;
	}

	private void drawEditor() {
		LandscapeEditorManager mgr = LandscapeEditorManager.getInstance();
		if (mgr.isEditorActive()) {
			if (currentMouseButtonDown == 0) {
				LandscapeEditorUI.getInstance().handleMouseUp();
			}
			LandscapeEditorUI.getInstance().draw(this);
			EditorOverlayHud.drawAll(this, mgr);
		}
	}
	// ---- end of landscape editor ----
}
