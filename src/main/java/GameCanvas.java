import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas. Screens: 3 title (menuScreen), 4 game (game), 5 account (netMenu). The loop
 * switches to nextScreen, then paints one frame every 50 ms; input goes to the current screen.
 */
public class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static byte nextScreen, screenState;

	public GameScreen game;
	public AccountScreen netMenu;
	public MenuScreen menuScreen;
	// Physical canvas size; the game draws in GameState.screenWidth x screenHeight.
	public int clipWidth, clipHeight;
	public int frameCount;
	// The loop runs while this is its thread (GameMIDlet starts and stops it).
	Thread thread;

	public GameCanvas() {
		instance = this;
		setFullScreenMode(true);
		clipWidth = getWidth();
		clipHeight = getHeight();
	}

	public void run() {
		// destroyApp nulls thread, which ends the loop after the current frame.
		while (thread == Thread.currentThread()) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				// nextScreen may be set from any thread; the switch takes effect only here, once
				// per frame.
				if (nextScreen != screenState) {
					// The title survives a visit to the account screen, not the start of a game.
					if (screenState == 3 && nextScreen == 4) {
						menuScreen = null;
					}
					// Leaving the account screen always drops it; each visit builds a new one.
					if (screenState == 5) {
						netMenu = null;
					}
					// The title draws and handles its own return button.
					if (nextScreen == 3) {
						TouchButtons.setActiveButton(0);
					}
					screenState = nextScreen;
				}
			}
			frameCount++;
			repaint();
			// serviceRepaints waits for paint, so drawing counts toward the 50 ms frame.
			serviceRepaints();
			// A 30 ms frame sleeps 20 ms. A frame over 50 ms still sleeps 1 ms so other threads
			// can run.
			long left = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(left > 0 ? left : 1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	protected void paint(Graphics g) {
		// Copied to locals because the loop thread may null these fields while paint runs.
		MenuScreen title = menuScreen;
		GameScreen gs = game;
		AccountScreen account = netMenu;
		g.setColor(0);
		// The whole physical canvas is blacked first, then drawing is clipped to the game area, so
		// any extra canvas space stays black.
		g.setClip(0, 0, clipWidth, clipHeight);
		g.fillRect(0, 0, clipWidth, clipHeight);
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		if (screenState == 3 && title != null) {
			title.paint(g);
		} else if (screenState == 4) {
			// Callers switch to 4 before the game exists or while a map loads.
			if (gs != null && gs.mode == 2) {
				gs.paint(g);
			} else {
				g.setColor(0xFFFFFF);
				g.drawString("载入中...", GameState.screenWidth / 2, GameState.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (screenState == 5 && account != null) {
			account.drawScreen(g);
		}
		// The clip is reset because the screen may have changed it before the buttons draw.
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
		TouchButtons.drawButtons(g);
	}

	// Input goes to the screen shown; the loop may drop a screen meanwhile, hence the locals.
	protected void keyPressed(int keyCode) {
		MenuScreen title = menuScreen;
		GameScreen gs = game;
		AccountScreen account = netMenu;
		if (screenState == 3 && title != null) {
			title.keyPressed(keyCode);
		} else if (screenState == 4 && gs != null) {
			// KeyHandler serves the in-game menu (state 3) and reads game itself.
			if (gs.state == 3) {
				KeyHandler.handleKeyPress(keyCode);
			} else {
				gs.keyPressed(keyCode);
			}
		} else if (screenState == 5 && account != null) {
			account.handleKey(keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		MenuScreen title = menuScreen;
		GameScreen gs = game;
		AccountScreen account = netMenu;
		if (screenState == 3 && title != null) {
			title.keyReleased(keyCode);
		} else if (screenState == 4 && gs != null) {
			gs.keyReleased(keyCode);
		} else if (screenState == 5 && account != null) {
			account.handleKeyRelease(keyCode);
		}
	}

	protected void pointerPressed(int x, int y) {
		MenuScreen title = menuScreen;
		GameScreen gs = game;
		AccountScreen account = netMenu;
		if (screenState == 3 && title != null) {
			title.pointerPressed(x, y);
		} else if (screenState == 4 && gs != null) {
			if (gs.state == 3) {
				KeyHandler.handlePointerPress(x, y);
			} else {
				gs.pointerPressed(x, y);
			}
		} else if (screenState == 5 && account != null) {
			account.pointerPressed(x, y);
		}
	}

	protected void sizeChanged(int w, int h) {
		// Only the black fill follows the new size; the game area stays screenWidth x
		// screenHeight.
		clipWidth = w;
		clipHeight = h;
	}
}
