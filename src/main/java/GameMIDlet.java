import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet. The first startApp shows the splash, whose check starts the game through _a_a and
 * _b_b; the flags below are set by GameState.loadConfig from /txt/config.txt.
 */
public class GameMIDlet extends MIDlet {
	public static GameMIDlet self;
	public static Display disp;

	public boolean debug, cutMapImg, cutSpLibImg, cutImg, useBackLayerCache, cacheFullScene, useEnemyFlash,
			unloadBeforeBattle, clearBackLayerCache, moreSleep, alowDebug, useAreaCopy, allowMusic,
			notUseMusicClose, playMusic;
	// Never null: KeyMapper compares it on every key.
	public String model = "";

	public GameMIDlet() {
		self = this;
		disp = Display.getDisplay(this);
	}

	protected void startApp() {
		// The splash constructor sets SplashScreen.midlet, so only the first call makes a splash;
		// a second splash would decode keyTable again. Later calls show the game again.
		if (SplashScreen.midlet != this) {
			new SplashScreen(this).startThread();
			return;
		}
		Displayable d = SplashScreen.currentNonCanvas();
		// A non-canvas screen the splash still has is shown again in preference to the canvas.
		disp.setCurrent(d != null ? d : GameCanvas.instance);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (GameCanvas.instance != null) {
			// Nulling the thread makes the canvas loop exit at its next check.
			GameCanvas.instance.thread = null;
		}
		notifyDestroyed();
	}

	/** Called by the splash once its check has passed. */
	public void _a_a() {
		// Order matters: config, then scene and role data, then the canvas, whose constructor sets
		// GameCanvas.instance for _b_b.
		GameState.loadConfig();
		GameState.loadSceneAndRoleData();
		new GameCanvas();
	}

	/** Called by the splash after _a_a: the title screen, then the canvas loop (started once). */
	public void _b_b() {
		showCover();
		disp.setCurrent(GameCanvas.instance);
		// _b_b may run more than once; only one loop thread is ever started.
		if (GameCanvas.instance.thread == null) {
			GameCanvas.instance.thread = new Thread(GameCanvas.instance);
			GameCanvas.instance.thread.start();
		}
	}

	/** Drops the running game and shows the title screen. */
	public void showCover() {
		// With game null, returning to screen 4 needs a new GameScreen.
		GameCanvas.instance.game = null;
		GameCanvas.instance.menuScreen = new MenuScreen();
		GameCanvas.instance.menuScreen.start();
		// The canvas loop applies the switch on its next frame.
		GameCanvas.nextScreen = 3;
	}

	/** Opens the account screen from the title; callers set its pendingMode right after. */
	public void showAccountScreen() {
		// The argument is the opening screen's number: 3 here, 4 from GameScreen.
		GameCanvas.instance.netMenu = new AccountScreen((byte) 3);
		GameCanvas.nextScreen = 5;
	}

	public void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}
}
