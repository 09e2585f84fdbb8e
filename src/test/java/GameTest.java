import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game behind the anti-crack check (BehindSplash) once per test JVM in MicroEmulator
 * without a window, and drives it with raw key codes as the emulator hands them on.
 */
public abstract class GameTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -6, SOFT_LEFT = -7;

	@BeforeClass
	public static void startGame() {
		if (GameCanvas.instance == null) {
			Headless.main(new String[] {"--usesystemclassloader", "BehindSplash"});
		}
		assertSoon("title shown", () -> GameCanvas.screenState == 3 && GameCanvas.instance.menuScreen != null);
	}

	static GameScreen game() {
		return GameCanvas.instance.game;
	}

	/** Back to the title menu, then the title entry `label` with FIRE. */
	static void chooseOnTitle(String label) {
		if (GameCanvas.screenState != 3) {
			// on the event thread, as 离开游戏 does, so no map paint runs meanwhile
			GameMIDlet.disp.callSerially(() -> {
				GameMIDlet.self.showCover();
				GameState.resetGameState();
			});
		}
		assertSoon("title", () -> GameCanvas.screenState == 3 && GameCanvas.instance.menuScreen != null);
		MenuScreen title = GameCanvas.instance.menuScreen;
		assertSoon("title animation", () -> num(title, "state") >= 2);
		if (num(title, "state") == 2) {
			press(FIRE);
		}
		assertSoon("title menu", () -> num(title, "state") == 3);
		for (int i = 0; i < 9 && !label.equals(((String[]) get(title, "visibleItems"))[num(title, "selectedIndex")]); i++) {
			press(RIGHT);
		}
		press(FIRE);
	}

	/** 开始旅程: story (FIRE held speeds it up), kaishi page (any key), cartoon (FIRE skips), the map. */
	static GameScreen newGame() {
		chooseOnTitle("\u5f00\u59cb\u65c5\u7a0b");
		MenuScreen title = GameCanvas.instance.menuScreen;
		GameCanvas.instance.keyPressed(FIRE);
		assertSoon("story over", () -> num(title, "state") == 8);
		GameCanvas.instance.keyReleased(FIRE);
		press(FIRE);
		assertSoon("cartoon", () -> num(title, "state") == 10);
		press(FIRE);
		assertSoon("map", () -> GameCanvas.screenState == 4 && game() != null && game().mode == 2 && game().state == 1);
		return game();
	}

	/** Map play outside an errand as a test left it (an open menu is stepped out of), or a new game. */
	static GameScreen onMap() {
		for (int i = 0; i < 6 && game() != null && game().state == 3 && game().menu != null; i++) {
			press(BACK);
		}
		if (GameCanvas.screenState != 4 || game() == null || game().mode != 2 || game().state != 1 || GameState.mode != 0) {
			newGame();
		}
		return game();
	}

	static void press(int key) {
		GameCanvas.instance.keyPressed(key);
		sleep(60);
		GameCanvas.instance.keyReleased(key);
		sleep(60);
	}

	static void hold(int key, int ms) {
		GameCanvas.instance.keyPressed(key);
		sleep(ms);
		GameCanvas.instance.keyReleased(key);
		sleep(60);
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static boolean soon(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; sleep(20)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	static void assertSoon(String what, BooleanSupplier condition) {
		if (!soon(condition)) {
			throw new AssertionError("not reached: " + what);
		}
	}

	/** Reads a field of the game's own classes, private ones included. */
	static Object get(Object owner, String name) {
		try {
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int num(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}
}
