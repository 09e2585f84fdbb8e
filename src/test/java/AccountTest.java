import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.RecordStoreImpl;

/**
 * The account screen and the server jobs (register, log in, upload, download, coins, services,
 * payment), run against the loopback stand-in (stubs/GameServerStub) with two accounts.
 */
public class AccountTest extends GameTest {
	static GameServerStub server;
	static String serverHost;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new GameServerStub();
		serverHost = "127.0.0.1:" + server.start(0);
		GameState.serverHost = serverHost;
		server.add("alice", "alicepw1", "");
		// bob has a phone number; alice has an empty one.
		server.add("bob", "bobpass1", "13800000000");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void registerGivesUserIdAndFormRefusesBadInput() {
		titleEntry("存档上传");
		press(DOWN);
		press(FIRE);
		assertSoon("register form", () -> "用户注册".equals(shownTitle()));
		// The request count is taken before the invalid submits, so an equal count afterwards
		// proves the form checks sent nothing.
		int requests = server.requests;
		fill("carol", "carolpw1", "carolpw2");
		command("注册");
		assertSoon("两次密码不同", () -> shown() instanceof Alert && "两次密码不同".equals(((Alert) shown()).getString()));
		fill("", "carolpw1", "carolpw1");
		command("注册");
		assertSoon("用户名不能为空", () -> shown() instanceof Alert && "用户名不能为空".equals(((Alert) shown()).getString()));
		assertEquals("the form's checks send nothing", requests, server.requests);
		fill("carol", "carolpw1", "carolpw1");
		command("注册");
		awaitForm("注册成功");
		assertEquals(server.account("carol").id, AccountScreen.userId);
		assertTrue(formText().contains("您的用户ID是:" + AccountScreen.userId));
	}

	@Test
	public void loginByIdThenByNameFromTitleBothLeadToUpload() {
		titleEntry("存档上传");
		press(FIRE);
		login(1, server.account("bob").id, "bobpass1");
		awaitForm("游戏记录上传");
		assertEquals("bob", AccountScreen.userName);
		command("返回");
		press(FIRE);
		login(0, "alice", "alicepw1");
		awaitForm("游戏记录上传");
		assertEquals(server.account("alice").id, AccountScreen.userId);
	}

	@Test
	public void uploadStoresTheSaveAndClosesIt() throws Exception {
		toMap();
		GameState.money = 2468;
		GameState.saveGame();
		byte[] save = localSave();
		titleEntry("存档上传");
		press(FIRE);
		login(0, "alice", "alicepw1");
		awaitForm("游戏记录上传");
		command("确定");
		awaitForm("上传成功");
		// Reaches the emulator's store table by reflection, since the RMS API cannot tell whether
		// a store was left open.
		RecordStoreImpl store = (RecordStoreImpl) ((Hashtable<?, ?>) get(MIDletBridge.getRecordStoreManager(), "recordStores")).get(GameState.saveStoreName);
		assertFalse("the save store is left closed", store.isOpen());
		command("确定");
		assertSoon("back at the title", () -> GameCanvas.screenState == 3 && shown() == GameCanvas.instance);
		assertArrayEquals(save, server.account("alice").save);
	}

	@Test
	public void downloadWritesALongSaveThatContinueRestores() throws Exception {
		toMap();
		GameState.money = 4321;
		GameState.bagSize = 4;
		// 40 crystals make the save long enough to hold 1024 bytes or more, which is asserted
		// below.
		for (int i = 0; i < 40; i++) {
			GameState.addCrystal(i);
		}
		int crystals = GameState.crystals.length;
		GameState.saveGame();
		byte[] save = localSave();
		assertTrue("a save of 1024 bytes or more", save.length >= 1024);
		server.account("bob").save = save;
		GameState.money = 7;
		GameState.bagSize = 2;
		// The local state is overwritten and saved, so only the download can restore the earlier
		// values.
		GameState.crystals = null;
		GameState.saveGame();
		titleEntry("记录下载");
		press(FIRE);
		login(0, "bob", "bobpass1");
		awaitForm("游戏记录下载");
		command("确定");
		awaitForm("下载成功");
		assertArrayEquals(save, localSave());
		command("确定");
		assertSoon("back at the title", () -> GameCanvas.screenState == 3);
		choose("继续旅程");
		assertSoon("restored on the map", () -> GameCanvas.screenState == 4 && GameCanvas.instance.game.mode == 2);
		assertEquals(4321, GameState.money);
		assertEquals(crystals, GameState.crystals.length);
		assertEquals(4, GameState.bagSize);
	}

	@Test
	public void downloadWithoutUploadFailsAndKeepsTheLocalSave() throws Exception {
		toMap();
		GameState.saveGame();
		byte[] save = localSave();
		// dave never uploads, so the server holds no save for him.
		server.add("dave", "davepw11", "");
		titleEntry("记录下载");
		press(FIRE);
		login(0, "dave", "davepw11");
		awaitForm("游戏记录下载");
		command("确定");
		awaitForm("连接失败");
		assertArrayEquals(save, localSave());
	}

	@Test
	public void gameAccountShowsCoinsAndServices() {
		openGameAccount();
		press(DOWN);
		press(FIRE);
		press(FIRE);
		login(0, "alice", "alicepw1");
		awaitForm("登陆成功");
		assertTrue(formText().contains(server.account("alice").id));
		command("确定");
		awaitForm("当前收费");
		assertTrue(formText().contains("收费:" + server.account("alice").coins));
		command("确定");
		assertSoon("service list", () -> shown() == GameCanvas.instance && account().state == 3);
		assertArrayEquals(server.services, AccountScreen.services);
		assertEquals(server.account("alice").coins, AccountScreen.coins);
	}

	@Test
	public void paymentIsRefusedAndNothingUnlocks() {
		openGameAccount();
		press(DOWN);
		press(FIRE);
		press(FIRE);
		login(0, "bob", "bobpass1");
		awaitForm("登陆成功");
		command("确定");
		awaitForm("当前收费");
		command("确定");
		assertSoon("service list", () -> shown() == GameCanvas.instance && account().state == 3);
		// Captured before paying so each value can be shown unchanged after the refusal.
		int money = GameState.money, income = GameState.moneyIncome, uses = GameState.subMode, coins = server.account("bob").coins;
		press(FIRE);
		assertEquals("确认破解", 6, account().state);
		press(FIRE);
		assertSoon("refused, the list again", () -> account().state == 3 && "发送不成功!".equals(account().currentTip));
		assertFalse(account().requestPending);
		assertEquals(0, AccountScreen.payType);
		assertEquals(uses, GameState.subMode);
		assertEquals(money, GameState.money);
		assertEquals(income, GameState.moneyIncome);
		assertEquals(coins, server.account("bob").coins);
	}

	@Test
	public void smsServiceAnswersUnpaid() {
		openGameAccount();
		int income = GameState.moneyIncome;
		press(FIRE);
		assertEquals("短信破解", 4, account().state);
		press(FIRE);
		assertEquals("确认破解", 5, account().state);
		press(FIRE);
		assertEquals("收费明细", 9, account().state);
		press(FIRE);
		assertEquals("发送中", 8, account().state);
		assertSoon("破解失败", () -> account().state == 10);
		press(FIRE);
		assertEquals(4, account().state);
		assertEquals(income, GameState.moneyIncome);
	}

	@Test
	public void wrongPasswordThenStoppedServerShowTheirOwnFailures() throws Exception {
		titleEntry("存档上传");
		press(FIRE);
		login(0, "alice", "wrongpw1");
		awaitForm("连接失败");
		assertTrue(formText().contains("用户名或密码错误"));
		command("返回");
		// Binding and closing a loopback socket yields a port with no listener, so connecting
		// there fails with ConnectException.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		GameState.serverHost = "127.0.0.1:" + closed.getLocalPort();
		try {
			press(FIRE);
			login(0, "alice", "alicepw1");
			awaitForm("连接失败");
			assertTrue(AccountScreen.retryHint, AccountScreen.retryHint.contains("ConnectException"));
			assertFalse(formText().contains("用户名或密码错误"));
			command("返回");
			assertSoon("the account screen again", () -> shown() == GameCanvas.instance && account().state == 2);
		} finally {
			GameState.serverHost = serverHost;
		}
	}

	@Test
	public void backReturnsToTitleOrMap() {
		titleEntry("记录下载");
		MenuScreen title = GameCanvas.instance.menuScreen;
		press(BACK);
		assertSoon("title", () -> GameCanvas.screenState == 3 && GameCanvas.instance.menuScreen == title);
		assertEquals("no touch button on the title", 0, num(TouchButtons.class, "activeButton"));
		openGameAccount();
		press(BACK);
		assertSoon("map", () -> GameCanvas.screenState == 4 && GameCanvas.instance.netMenu == null);
		assertEquals(1, GameCanvas.instance.game.state);
	}

	// --- driving the title, the map and the account forms ---

	static AccountScreen account() {
		return GameCanvas.instance.netMenu;
	}

	static Displayable shown() {
		return GameMIDlet.disp.getCurrent();
	}

	static String shownTitle() {
		Displayable d = shown();
		return d == null ? null : d.getTitle();
	}

	/** A fresh title menu, then the entry with this text; from 存档上传/记录下载 the account screen. */
	static void titleEntry(String text) {
		GameState.resetGameState();
		GameMIDlet.self.showCover();
		GameMIDlet.disp.setCurrent(GameCanvas.instance);
		MenuScreen title = GameCanvas.instance.menuScreen;
		assertSoon("title animation", () -> num(title, "state") == 2);
		press(FIRE);
		assertSoon("title menu", () -> num(title, "state") == 3);
		choose(text);
		if (text.equals("存档上传") || text.equals("记录下载")) {
			assertSoon("account screen", () -> GameCanvas.screenState == 5 && account().state == 2);
		}
	}

	/** Moves the title selection to the entry with this text and selects it. */
	static void choose(String text) {
		MenuScreen title = GameCanvas.instance.menuScreen;
		String[] items = (String[]) get(title, "visibleItems");
		// Bounded by the item count, so a missing entry fails the assert below instead of looping
		// forever.
		for (int i = 0; i < items.length && !items[num(title, "selectedIndex")].equals(text); i++) {
			press(RIGHT);
		}
		assertEquals(text, items[num(title, "selectedIndex")]);
		press(FIRE);
	}

	/** A new game through the title (the story hurried with FIRE held), on the map. */
	static void toMap() {
		titleEntry("开始旅程");
		MenuScreen title = GameCanvas.instance.menuScreen;
		// Pressed without a release, FIRE stays held through the story; it is released once state
		// 8 is reached.
		GameCanvas.instance.keyPressed(FIRE);
		assertSoon("story over", () -> num(title, "state") == 8);
		GameCanvas.instance.keyReleased(FIRE);
		press(FIRE);
		press(FIRE);
		assertSoon("on the map", () -> GameCanvas.screenState == 4 && GameCanvas.instance.game != null
				&& GameCanvas.instance.game.mode == 2 && GameCanvas.instance.game.state == 1);
	}

	/** Key '3' on the map: 超级体验. */
	static void openGameAccount() {
		toMap();
		press('3');
		assertSoon("超级体验", () -> GameCanvas.screenState == 5 && account().mode == 2 && account().state == 1);
	}

	/** On the login form: the mode (0 by name, 1 by id) as the user picks it, then the fields and 确定. */
	static void login(int byId, String user, String password) {
		assertSoon("login form", () -> "用户登入".equals(shownTitle()));
		if (byId == 1) { // 用户名登陆 is the form's first choice
			ChoiceGroup mode = (ChoiceGroup) get(account(), "loginModeGroup");
			// In MIDP, changes made by the application do not notify the ItemStateListener, so the
			// user's change is replayed by hand.
			mode.setSelectedIndex(1, true);
			account().itemStateChanged(mode);
		}
		((TextField) get(account(), "inputField")).setString(user);
		((TextField) get(account(), "passwordField")).setString(password);
		command("确定");
	}

	static void fill(String name, String password, String confirm) {
		((TextField) get(account(), "inputField")).setString(name);
		((TextField) get(account(), "passwordField")).setString(password);
		((TextField) get(account(), "confirmField")).setString(confirm);
	}

	/** Fires the command with this label on the account form through the form's own listener. */
	static void command(String label) {
		Form form = (Form) get(account(), "form");
		// getCommands and getCommandListener are not public, so they are reached through call.
		for (Object c : (Vector<?>) call(form, "getCommands")) {
			if (((Command) c).getLabel().equals(label)) {
				((CommandListener) call(form, "getCommandListener")).commandAction((Command) c, form);
				return;
			}
		}
		fail("no command " + label + " on " + form.getTitle());
	}

	static Object call(Displayable d, String method) {
		try {
			// Looked up on Displayable, where these methods are declared, not on the runtime
			// subclass; setAccessible lifts the access check.
			Method m = Displayable.class.getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(d);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for the form with this title, the request finished (busy cleared). */
	static void awaitForm(String title) {
		// Also waits for requestPending to clear, so the reply has been handled and not just the
		// title shown.
		assertSoon(title, () -> title.equals(shownTitle()) && !account().requestPending);
	}

	static String formText() {
		Form form = (Form) shown();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			// A StringItem contributes its text; any other item contributes only its label.
			b.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel()).append('\n');
		}
		return b.toString();
	}

	static byte[] localSave() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(GameState.saveStoreName, false);
		try {
			// Opened with createIfNecessary false, so a missing store throws. The save is the
			// first record the enumeration yields.
			return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
		} finally {
			// Closed in finally so the test never leaves the store open for the game.
			rs.closeRecordStore();
		}
	}
}
