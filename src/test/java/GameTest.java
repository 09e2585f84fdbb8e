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
