import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

/**
 * Every entry of the title menu. URLs handed to MIDlet.platformRequest are read where the
 * emulator reports them (Headless announces each request as a Message); the MIDlet has ended
 * when the emulator has dropped its context. A test that ends it is followed by a new start
 * through the emulator, as its launcher does.
 */
public class TitleEntriesTest extends GameTest {
	static final String REQUEST = "MIDlet requests that the device handle the following URL: ";
	/**
	 * Synchronized because the emulator's threads add while the test thread reads and clears.
	 */
	static final List<String> urls = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void listen() {
		// Only messages with the request prefix count; the URL is what follows it.
		Message.addListener((level, title, text, e) -> {
			if (text != null && text.startsWith(REQUEST)) {
				urls.add(text.substring(REQUEST.length()));
			}
		});
	}

	@Before
	public void running() {
		// A restart happens only when the previous test ended the MIDlet. Waiting for a new canvas
		// instance shows the start has run.
		if (ended()) {
			GameCanvas old = GameCanvas.instance;
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
			assertSoon("started again", () -> GameCanvas.instance != old && !ended());
		}
		// Each test sees only the requests it caused.
		urls.clear();
	}

	static boolean ended() {
		return MIDletBridge.getMIDletContext(GameMIDlet.self) == null;
	}

	/** A fresh title whose animation has run to its end. */
	static MenuScreen title() {
		GameMIDlet.self.showCover();
		GameState.resetGameState();
		MenuScreen t = GameCanvas.instance.menuScreen;
		assertSoon("title menu", () -> GameCanvas.screenState == 3 && num(t, "state") == 3);
		return t;
	}

	static String entry(MenuScreen t) {
		// Reads the menu's private fields by reflection.
		return ((String[]) get(t, "visibleItems"))[num(t, "selectedIndex")];
	}

	/** The labels RIGHT steps through from the first entry until it wraps. */
	static List<String> entries(MenuScreen t) {
		List<String> seen = new ArrayList<>();
		do {
			seen.add(entry(t));
			press(RIGHT);
		} while (num(t, "selectedIndex") != 0 && seen.size() < 12);
		return seen;
	}

	static void choose(MenuScreen t, String label) {
		// Steps at most 12 times; the assertion below reports a label that never came.
		for (int i = 0; i < 12 && !entry(t).equals(label); i++) {
			press(RIGHT);
		}
		assertEquals(label, entry(t));
		press(FIRE);
	}

	static String joined(String[] lines) {
		return String.join("", lines);
	}

	static void dropSave() {
		try {
			// Every test that needs no save starts from none.
			RecordStore.deleteRecordStore(GameState.saveStoreName);
		} catch (RecordStoreException e) {
			// there was none
		}
	}

	@Test
	public void loadingBarAnimationAndEntriesContinueOnlyWithSave() {
		dropSave();
		GameMIDlet.self.showCover();
		MenuScreen t = GameCanvas.instance.menuScreen;
		assertSoon("red sword part filled", () -> num(t, "state") == 1 && get(t, "swordRedImage") != null
				&& num(t, "fadeLevel") > 0 && num(t, "fadeLevel") < 100);
		// The pixel at (40,8) of the sword image must be fully transparent, alpha 0.
		int[] middle = new int[1]; // the sword drawn over the red fill lets it show
		GraphicsUtil.loadImage("/sys/sword.ps").getRGB(middle, 0, 1, 40, 8, 1, 1);
		assertEquals(0, middle[0] >>> 24);
		assertSoon("title animation", () -> num(t, "state") == 2);
		assertNull(get(t, "swordRedImage"));
		// unskipped, the animation runs to its last frame and the menu follows
		assertSoon("title menu", () -> num(t, "state") == 3);
		assertEquals(Arrays.asList("开始旅程", "游戏帮助", "游戏设置", "存档上传", "记录下载", "更多游戏", "关于我们", "退出游戏"), entries(t));
		// LEFT from the first entry wraps to the last.
		press(LEFT);
		assertEquals("退出游戏", entry(t));

		GameState.initNewGame();
		assertTrue(GameState.saveGame());
		// A new title is needed because the entries are picked when the title is built.
		MenuScreen saved = title();
		press(RIGHT);
		assertEquals("继续旅程", entry(saved));
		// Other tests expect no save.
		dropSave();
	}

	@Test
	public void helpShowsWrappedTextScrollsAndBackReturns() {
		MenuScreen t = title();
		choose(t, "游戏帮助");
		assertEquals(4, num(t, "state"));
		String[] lines = (String[]) get(t, "helpLines");
		String help = GraphicsUtil.getSection(GraphicsUtil.readText("/txt/about.txt"), "help:", "helpEnd");
		// Wrapping may only split the text. Joined again, the lines must equal it with the line
		// breaks removed.
		assertEquals(help.replace("\r\n", ""), joined(lines));
		for (String line : lines) {
			assertTrue(line, GraphicsUtil.font.stringWidth(line) <= GameState.screenWidth - 10);
		}
		// DOWN held scrolls until the last line is on the screen, UP back to the top; the screen
		// is made shorter than the text, whose line count depends on the machine's fonts
		int h = GraphicsUtil.font.getHeight(), height = GameState.screenHeight;
		// A screen exactly as tall as the text cannot also hold the top offset, so the text must
		// scroll. With h 12 and 20 lines it is 240.
		GameState.screenHeight = (short) (h * lines.length);
		try {
			hold(DOWN, 800);
			assertTrue(num(t, "helpScroll") < 0);
			// The last line ends on the screen. With h 12, 20 lines and height 240, the scroll
			// must be -17 or less.
			assertTrue(h + 5 + h * lines.length + num(t, "helpScroll") <= GameState.screenHeight);
			hold(UP, 800);
			assertEquals(0, num(t, "helpScroll"));
		} finally {
			// Restored even on failure so later tests keep the real height.
			GameState.screenHeight = (short) height;
		}
		press(BACK);
		assertEquals(3, num(t, "state"));
	}

	@Test
	public void aboutShowsItsSettingScrollsAndTouchReturns() {
		String about = GameState.aboutSource;
		assertTrue(about.contains("版本:1.0"));
		StringBuilder longer = new StringBuilder(about);
		// Thirty more lines make the text longer than the screen, so DOWN has something to scroll.
		for (int i = 1; i <= 30; i++) {
			longer.append("第").append(i).append("行\r\n");
		}
		GameState.aboutSource = longer.toString();
		try {
			MenuScreen t = title();
			choose(t, "关于我们");
			assertEquals(9, num(t, "state"));
			assertEquals(GameState.aboutSource.replace("\r\n", ""), joined((String[]) get(t, "aboutLines")));
			hold(DOWN, 300);
			assertTrue(num(t, "aboutScroll") < 0);
			// A touch anywhere, here the middle, returns to the menu.
			GameCanvas.instance.pointerPressed(GameState.screenWidth / 2, GameState.screenHeight / 2);
			assertEquals(3, num(t, "state"));
		} finally {
			GameState.aboutSource = about;
		}
	}

	@Test
	public void settingsMusicSwitchAndReturn() {
		MenuScreen t = title();
		assertTrue(GameMIDlet.self.playMusic);
		choose(t, "游戏设置");
		assertEquals(5, num(t, "state"));
		// Each FIRE flips both the setting and the playing state.
		press(FIRE);
		assertFalse(GameMIDlet.self.playMusic);
		assertFalse((Boolean) get(get(t, "music"), "playing"));
		press(FIRE);
		assertTrue(GameMIDlet.self.playMusic);
		assertTrue((Boolean) get(get(t, "music"), "playing"));
		// the volume is set through the new player's own control
		assertSame(get(get(t, "music"), "player"), get(get(get(t, "music"), "volumeControl"), "this$0"));
		// DOWN moves to the return entry.
		press(DOWN);
		press(FIRE);
		assertEquals(3, num(t, "state"));
	}

	@Test
	public void noticeOpensHomeUrl() {
		MenuScreen t = title();
		choose(t, GameState.noticeText);
		assertSoon("home page requested", () -> urls.contains(GameState.homeUrl));
		assertEquals("http://127.0.0.1/home", GameState.homeUrl);
		assertEquals(3, num(t, "state"));
	}

	@Test
	public void exitModeZeroEndsAtOnce() {
		// With exitMode 0, leaving asks nothing and requests no page.
		GameState.exitMode = 0;
		choose(title(), "退出游戏");
		assertSoon("MIDlet ended", TitleEntriesTest::ended);
		assertTrue(urls.isEmpty());
	}

	@Test
	public void exitConfirmLeftSoftKeyQuits() {
		GameState.exitMode = 1;
		MenuScreen t = title();
		choose(t, "退出游戏");
		assertEquals(11, num(t, "state"));
		assertEquals("确定离开游戏吗?", GameState.exitMessage);
		// FIRE on the question does not quit; only a soft key does.
		press(FIRE);
		assertFalse(ended());
		press(SOFT_LEFT);
		assertSoon("MIDlet ended", TitleEntriesTest::ended);
		// Gives a late page request time to arrive before checking that none came.
		sleep(200);
		assertTrue(urls.isEmpty());
	}

	@Test
	public void exitConfirmRightSoftKeyOpensExitUrlThenQuits() {
		GameState.exitMode = 1;
		MenuScreen t = title();
		choose(t, "退出游戏");
		// BACK is the right soft key here. It requests the exit page, then ends the MIDlet.
		press(BACK);
		assertSoon("exit page requested", () -> urls.contains(GameState.exitUrl));
		assertEquals("http://127.0.0.1/exit", GameState.exitUrl);
		assertSoon("MIDlet ended", TitleEntriesTest::ended);
	}

	@Test
	public void startRunsStoryKaishiCartoonIntoTheGame() {
		MenuScreen t = title();
		choose(t, "开始旅程");
		assertEquals(7, num(t, "state"));
		assertTrue(Arrays.asList((String[]) get(t, "storyLines")).contains("很久以前,魔物横行大地."));
		// at 1 pixel a frame the crawl would outlast soon(); FIRE held runs it at 10
		GameCanvas.instance.keyPressed(FIRE);
		assertSoon("kaishi image", () -> num(t, "state") == 8);
		GameCanvas.instance.keyReleased(FIRE);
		// Read after the release: the speed stays at 10.
		assertEquals(10, num(t, "storyScrollSpeed"));
		assertSoon("kaishi loaded", () -> get(t, "startImage") != null);
		// any key leaves the kaishi image; FIRE straight after skips the cartoon (it plays ~0.5 s)
		GameCanvas.instance.keyPressed(LEFT);
		assertEquals(10, num(t, "state"));
		assertNotNull(get(t, "cartoonAnimation"));
		// Must come within the cartoon's ~0.5 s, or the game starts without the skip.
		GameCanvas.instance.keyPressed(FIRE);
		assertNull(get(t, "cartoonAnimation"));
		assertNotNull(GameCanvas.instance.game);
		assertNotNull(GameState.party);
		assertSoon("game screen", () -> GameCanvas.screenState == 4);
	}

	@Test
	public void archiveEntriesOpenTheAccountScreen() {
		choose(title(), "存档上传");
		assertSoon("account screen", () -> GameCanvas.screenState == 5);
		assertEquals(5, GameCanvas.instance.netMenu.pendingMode);
		// A fresh title between the two, so the second choice starts from the menu.
		choose(title(), "记录下载");
		assertSoon("account screen", () -> GameCanvas.screenState == 5);
		assertEquals(6, GameCanvas.instance.netMenu.pendingMode);
	}

	@Test
	public void settingsDecideWhichEntriesShow() {
		GameState.hasArchiveUpload = false;
		GameState.hasDownloadRecord = false;
		// With this notice text the notice entry is left out, as the list below shows.
		GameState.noticeText = "更多游戏无";
		GameMIDlet.self.allowMusic = false;
		try {
			assertEquals(Arrays.asList("开始旅程", "游戏帮助", "关于我们", "退出游戏"), entries(title()));
		} finally {
			// Reads the config again so later tests get the settings changed above back.
			GameState.loadConfig();
		}
	}
}
