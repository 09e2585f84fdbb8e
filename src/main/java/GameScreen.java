import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The running game (screen 4): the map with the walking party, and the overlays opened from it,
 * the in-game menu, the errand list and battles. mode 1 loading, 2 running; state 0 stopped,
 * 1 map, 2 battle, 3 in-game menu (keys go to KeyHandler), 4 errand list.
 */
public final class GameScreen {
	// Entry point of the errand map being entered (set by ErrandMenu.switchScene).
	public static byte nextScene;

	public GameMenuScreen menu;
	public ErrandMenu errandMenu;
	public BattleScene battleScene;
	public MusicPlayer musicPlayer;
	public MapDataLoader scene;
	public byte state, mode;
	public byte menuFrame, menuTick;
	public boolean showMenu, inBattle, showDialog, forceDefeat;

	private static final byte STEP = 5;
	// Facing 0 down, 1 left, 2 right, 3 up: the mapped key and the move of each.
	private static final byte[] DIR_KEYS = { 6, 2, 5, 1 };
	private static final byte[] DIR_X = { 0, -1, 1, 0 };
	private static final byte[] DIR_Y = { 1, 0, 0, -1 };
	private static final byte FLEE = 0, WIN = 1, LOSE = 2;

	private Image[] tiles;
	private int mapWidth, mapHeight;
	// Held direction keys, bit (1 << mapped code).
	private int keys;
	private final Random random = new Random();

	/** New game: the start party on the default scene. */
	public void init() {
		GameState.initNewGame();
		loadMap(GameState.defaultScene);
	}

	/** After a save is restored: its map, the leader where the save left it. */
	public void enter(byte mapId) {
		loadMap(mapId);
		// With no record, the leader stays at the entry point that loadMap set.
		DataRecord r = GameState.party == null ? null : GameState.findMember(GameState.party[0].roleId);
		if (r != null) {
			place(r.posX, r.posY, r.flags);
		}
	}

	public void loadMap(byte mapId) {
		mode = 1;
		scene = new MapDataLoader();
		tiles = null;
		// If the scene does not load, scene keeps its defaults and the map size below falls back
		// to the screen.
		if (GameState.loadScene(mapId)) {
			scene.setDataFilepath(GameState.sceneFile);
			scene.load();
			// Tile images are named relative to the map file.
			String dir = GameState.sceneFile.substring(0, GameState.sceneFile.lastIndexOf('/') + 1);
			tiles = new Image[scene.records == null ? 0 : scene.records.length];
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = GraphicsUtil.loadImage(dir + scene.records[i].name);
			}
		}
		// The spot GameState also uses for errand saves.
		scene.entryX = 95;
		scene.entryY = 120;
		scene.viewMode = 1;
		// A map with no tile size counts as one screen, so the bounds and view clamps still work.
		mapWidth = scene.tileColumns * scene.tileWidth > 0 ? scene.tileColumns * scene.tileWidth : GameState.screenWidth;
		mapHeight = scene.tileRows * scene.tileHeight > 0 ? scene.tileRows * scene.tileHeight : GameState.screenHeight;
		// Only maps entered outside an errand (GameState.mode 0) are recorded in savedMapId.
		if (GameState.mode == 0) {
			GameState.savedMapId = mapId;
		}
		// The gap depends on STEP and must be known before place() sizes the trail.
		GameState.computeFollowGap(STEP);
		place(scene.entryX, scene.entryY, 0);
		startMusic();
		// Keys held during loading are forgotten, so the party does not start walking on arrival.
		keys = 0;
		TouchButtons.setActiveButton(1);
		state = 1;
		// mode 2 comes last: the canvas paints the map only when everything above is set.
		mode = 2;
	}

	private void place(int x, int y, int facing) {
		if (GameState.party == null) {
			return;
		}
		Actor leader = GameState.party[0];
		leader.x = (short) x;
		leader.y = (short) y;
		leader.setFacing(facing);
		// The whole trail is set to the new spot, so followers start on the leader instead of at
		// the old map's positions.
		leader.refreshTrail();
		GameState.updateFollowers();
	}

	/** Resets the held keys (callers pass 0); state is left alone. */
	public void setHeldKeys(int keys) {
		this.keys = keys;
	}

	/** Back to map play after an overlay. */
	public void resume() {
		state = 1;
		TouchButtons.setActiveButton(1);
	}

	public void releaseMenu() {
		menu = null;
	}

	public void startMusic() {
		// Always stops first, so a scene change never leaves the old track playing, even with
		// music off.
		stopMusic();
		if (GameMIDlet.self.playMusic && GameState.sceneMusic != null && !GameState.sceneMusic.equals("")) {
			if (musicPlayer == null) {
				musicPlayer = new MusicPlayer();
			}
			musicPlayer.load(GameState.sceneMusic);
			musicPlayer.play();
		}
	}

	public void stopMusic() {
		if (musicPlayer != null) {
			musicPlayer.pause();
			musicPlayer.release();
		}
	}

	public void paint(Graphics g) {
		if (state == 3) {
			// KeyHandler nulls menu 200 ms before state becomes 1.
			if (menu != null) {
				menu.paint(g);
			}
			return;
		}
		if (state == 2) {
			if (battleScene != null) {
				battleScene.paint(g);
			}
			return;
		}
		if (state == 1) {
			// Movement is driven from paint, one step per canvas frame at most.
			walk();
		}
		drawMap(g);
		if (state == 4 && errandMenu != null) {
			errandMenu.paint(g);
		}
	}

	/** One map frame: the held direction turns the leader and moves it STEP px if free. */
	private void walk() {
		Actor leader = GameState.party == null ? null : GameState.party[0];
		if (leader == null) {
			return;
		}
		GameState.pickTip();
		int d = 0;
		// The first held direction in the order down, left, right, up wins.
		while (d < 4 && (keys & (1 << DIR_KEYS[d])) == 0) {
			d++;
		}
		if (d == 4) {
			return;
		}
		// The leader turns even when the step is blocked.
		if (leader.facing != d) {
			leader.setFacing(d);
		}
		// frameDelay must be at least 1 or this divides by zero.
		if (GameCanvas.instance.frameCount % leader.frameDelay == 0) {
			leader.advanceFrame();
		}
		int x = leader.x + DIR_X[d] * STEP;
		int y = leader.y + DIR_Y[d] * STEP;
		// Only the target feet point is tested, against the map bounds and every hit box.
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || blocked(x, y)) {
			return;
		}
		leader.x = (short) x;
		leader.y = (short) y;
		// The oldest trail row is reused as the new row 0.
		short[][] trail = leader.trail;
		if (trail != null) {
			short[] row = trail[trail.length - 1];
			// Shifting by one row keeps follower i, who reads row i * followGap, that many steps
			// behind the leader.
			System.arraycopy(trail, 0, trail, 1, trail.length - 1);
			row[0] = leader.x;
			row[1] = leader.y;
			row[2] = leader.facing;
			trail[0] = row;
		}
		GameState.updateFollowers();
		// Each step on a scene with enemies has a 3 % chance of a battle.
		if (GameState.sceneEnemies != null && GameState.sceneEnemies.length > 0 && GameState.sceneEnemyCount > 0
				&& Math.abs(random.nextInt()) % 100 < 3) {
			startBattle();
		}
	}

	private boolean blocked(int x, int y) {
		HitBox[][] boxes = scene.hitBoxes;
		for (int i = 0; boxes != null && i < boxes.length; i++) {
			for (int j = 0; j < boxes[i].length; j++) {
				HitBox b = boxes[i][j];
				// Boxes are half-open: the right and bottom edges are walkable.
				if (x >= b.left && x < b.right && y >= b.top && y < b.bottom) {
					return true;
				}
			}
		}
		return false;
	}

	/** Tiles (layer by layer), the party, then the tip line; the view follows the leader. */
	private void drawMap(Graphics g) {
		Actor[] party = GameState.party;
		int vx = 0, vy = 0;
		if (party != null) {
			// The view centres on the leader, clamped to the map. On a map smaller than the screen
			// it stays at 0.
			vx = Math.max(0, Math.min(party[0].x - GameState.screenWidth / 2, mapWidth - GameState.screenWidth));
			vy = Math.max(0, Math.min(party[0].y - GameState.screenHeight / 2, mapHeight - GameState.screenHeight));
		}
		if (scene != null && scene.tracks != null && scene.frames != null) {
			for (int i = 0; i < scene.tracks.length; i++) {
				for (int j = 0; j < scene.tracks[i].length; j++) {
					TrackKey k = scene.tracks[i][j];
					if (k.frame < 0 || k.frame >= scene.frames.length) {
						continue;
					}
					FrameInfo f = scene.frames[k.frame];
					Image img = f.sheet >= 0 && f.sheet < tiles.length ? tiles[f.sheet] : null;
					int x = k.column * scene.tileWidth - vx;
					int y = k.row * scene.tileHeight - vy;
					// Clips outside their sheet or wholly off screen are skipped, so drawRegion
					// never gets an out-of-bounds source.
					if (img == null || f.srcX < 0 || f.srcY < 0 || f.srcWidth <= 0 || f.srcHeight <= 0
							|| f.srcX + f.srcWidth > img.getWidth() || f.srcY + f.srcHeight > img.getHeight()
							|| x >= GameState.screenWidth || y >= GameState.screenHeight || x + f.srcWidth <= 0 || y + f.srcHeight <= 0) {
						continue;
					}
					// Sprite transforms: 2 mirror, 1 vertical flip (mirror + rot180), 3 both (rot180).
					g.drawRegion(img, f.srcX, f.srcY, f.srcWidth, f.srcHeight, (f.mirrorX != 0 ? 2 : 0) | (f.mirrorY != 0 ? 1 : 0),
							x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Actors are in map coordinates; the translate moves them into view space and is undone
		// right after.
		g.translate(-vx, -vy);
		// Followers first, so the leader stays on top.
		for (int i = party == null ? -1 : party.length - 1; i >= 0; i--) {
			party[i].draw(g);
		}
		g.translate(vx, vy);
		if (scene != null) {
			GameState.drawTip(g);
		}
	}

	private void openMenu() {
		keys = 0;
		menu = new GameMenuScreen();
		// The menu works on the live party array.
		menu.roles = GameState.party;
		// GameMenuScreen.paint returns at once without menuReady, overlay included.
		menu.menuReady = true;
		GameMenuScreen.showingOverlay = true;
		new LoaderThread(menu);
		// From here GameCanvas routes keys and touches to KeyHandler.
		state = 3;
	}

	private void startBattle() {
		stopMusic();
		keys = 0;
		BattleScene b = new BattleScene();
		b.roles = GameState.party;
		b.presetEnemies = null;
		// An errand battle is one fought while GameState.mode is not 0; endBattle leaves the
		// errand on it.
		b.rewardEnabled = GameState.mode != 0;
		battleScene = b;
		if (b.hasEnemySource()) {
			b.startLoading();
		}
		inBattle = true;
		state = 2;
	}

	private void endBattle(byte result) {
		// Read before release, since battleScene is dropped next.
		boolean errand = battleScene.rewardEnabled && result != FLEE;
		battleScene.release();
		battleScene = null;
		inBattle = false;
		// Statuses end with the battle, whatever its result, as win() clears them.
		for (int i = 0; i < GameState.party.length; i++) {
			for (int j = 0; j < GameState.party[i].buffs.length; j++) {
				GameState.party[i].buffs[j][0] = 0;
				GameState.party[i].buffs[j][1] = 0;
			}
		}
		// The defeat penalty applies whether or not this was an errand.
		if (result == LOSE) {
			GameState.penalizeDefeat();
		}
		if (errand) {
			// An errand ends with its battle: prizes on a win, then back to town either way.
			if (result == WIN && GameState.mode != 0) {
				ErrandMenu.applyPrizes();
			}
			// mode is cleared before loadMap, so the town map is recorded in savedMapId.
			GameState.mode = 0;
			loadMap((byte) GameState.liveBackScene);
		} else {
			state = 1;
			startMusic();
			TouchButtons.setActiveButton(1);
		}
	}

	public void keyPressed(int keyCode) {
		if (mode != 2) {
			return;
		}
		int k = KeyMapper.mapKey(keyCode);
		if (state == 1) {
			// Codes 1, 2, 5, 6 are up, left, right, down, as in DIR_KEYS.
			if (k == 1 || k == 2 || k == 5 || k == 6) {
				// Held as bits, so several directions can be down at once; walk picks one.
				keys |= 1 << k;
			} else if (k == 8 || k == KeyMapper.KEY_SOFT_LEFT || k == KeyMapper.KEY_SOFT_RIGHT) {
				openMenu();
			} else if (k == '1' && GameState.mode == 0) {
				// Not during an errand: BattleScene.win needs its errandMenu, which closing the
				// list would drop.
				keys = 0;
				errandMenu = new ErrandMenu();
				errandMenu.active = true;
				state = 4;
			} else if (k == '3') {
				// The account screen opens with 4 as the caller, and the game object is kept.
				GameCanvas.instance.netMenu = new AccountScreen((byte) 4);
				GameCanvas.nextScreen = 5;
			}
		} else if (state == 2 && battleScene != null) {
			battleKey(battleScene, k);
		} else if (state == 4 && errandMenu != null) {
			errandKey(errandMenu, k);
		}
	}

	public void keyReleased(int keyCode) {
		int k = KeyMapper.mapKey(keyCode);
		// Only codes 1 to 30 fit the held-key mask; others are ignored.
		if (k > 0 && k < 31) {
			keys &= ~(1 << k);
		}
	}

	public void pointerPressed(int x, int y) {
		TouchArea area = TouchButtons.findArea(x, y);
		// Touches are ignored while a map loads or outside any button area.
		if (mode != 2 || area == null) {
			return;
		}
		if (state == 1 && area.type == 1) {
			openMenu();
		} else if (state == 4 && errandMenu != null && (area.type == 2 || area.type == 3)) {
			errandKey(errandMenu, KeyMapper.KEY_SOFT_RIGHT);
		}
	}

	private void errandKey(ErrandMenu e, int k) {
		if (e.state == 6) {
			return; // sending
		}
		if (e.state == 7) {
			e.resetPrompt();
		} else if (k == KeyMapper.KEY_SOFT_RIGHT && e.state != 5) {
			e.cancel();
		} else if (e.state == 5) {
			// Pay prompt for a locked errand: 是 (0) sends the charge, 否 (1) or back closes it
			// (cancel() has no case for it).
			if (k == 2 || k == 5) {
				// Two options, so XOR toggles between 0 and 1.
				e.selectedOption ^= 1;
			} else if (k == 8 && e.selectedOption == 0) {
				// State 6 ignores keys until the charge task reports back.
				e.state = 6;
				ChargeTask task = new ChargeTask();
				task.type = 7;
				task.start();
			} else if (k == 8 || k == KeyMapper.KEY_SOFT_RIGHT) {
				e.resetPrompt();
			}
		} else if (k == 1) {
			e.cursorUp();
		} else if (k == 6) {
			e.cursorDown();
		} else if (k == 8 && e.state == 4) {
			if (e.subCursor == 0) {
				ErrandMenu.switchScene();
			} else {
				e.cancel();
			}
		} else if (k == 8) {
			e.confirm();
		}
	}

	/** Battle keys: commands and targets (battleState 1), result pages (4, 5), revive prompt (8). */
	private void battleKey(BattleScene b, int k) {
		// Keys are ignored while introState is 0.
		if (b.introState == 0) {
			return;
		}
		if (b.battleState == 4 && k == 8) {
			// Each confirm shows the next page; past the last page, or with none, the battle ends.
			if (b.settlementTexts == null || ++b.settlementIndex >= b.settlementTexts.length) {
				endBattle(WIN);
			}
		} else if (b.battleState == 5 && k == 8) {
			if (b.loseTexts == null || ++b.loseIndex >= b.loseTexts.length) {
				endBattle(LOSE);
			}
		} else if (b.battleState == 8) {
			if (k == 2 || k == 5) {
				b.dialogChoice ^= 1;
			} else if (k == 8) {
				b.confirmRevive();
			}
		} else if (b.battleState == 1) {
			commandKey(b, b.roles[b.currentRole], k);
		}
	}

	/** menuState 0 commands; 2 crystal skill, 3 item; 1, 21, 31 the target of attack, skill, item. */
	private void commandKey(BattleScene b, Actor r, int k) {
		int m = b.menuState;
		if (m == 0) {
			if (k == 2) {
				b.prevMenu();
			} else if (k == 5) {
				b.nextMenu();
			} else if (k == 8 && b.menuCursor == 0) {
				// An attack starts on the first living enemy, or on 10 (enemy 0) if none is alive.
				r.targets = first(targetPool(b, false, true));
				b.menuState = 1;
			} else if (k == 8 && b.menuCursor == 1 && r.skills != null) {
				r.selectedSkill = 0;
				b.menuState = 2;
			} else if (k == 8 && b.menuCursor == 2 && b.usableItemIdx != null) {
				b.itemCursor = 0;
				b.itemScroll = 0;
				b.menuState = 3;
			} else if (k == 8 && b.menuCursor == 3) {
				endBattle(FLEE);
			}
			return;
		}
		if (k == KeyMapper.KEY_SOFT_RIGHT) {
			// Back from a target step returns to its list (21 to 2, 31 to 3); from 1, 2 or 3 it
			// returns to the commands.
			b.menuState = (byte) (m > 10 ? m / 10 : 0);
			return;
		}
		// Up and left move back; right and down move forward.
		int d = k == 1 || k == 2 ? -1 : k == 5 || k == 6 ? 1 : 0;
		if (m == 2) {
			if (d != 0) {
				r.selectedSkill = (byte) wrap(r.selectedSkill + d, r.skills.length);
			} else if (k == 8) {
				// Skill ids are 1-based, while skillAim and skillRange are 0-based.
				int s = r.skills[r.selectedSkill] - 1;
				// Aim 2 targets allies only; any other aim targets enemies only.
				byte[] pool = targetPool(b, b.skillAim[s] == 2, b.skillAim[s] != 2);
				// Range 2 takes the whole pool. A single ally target starts on the acting role.
				r.targets = b.skillRange[s] == 2 ? pool : b.skillAim[s] == 2 ? new byte[] { b.currentRole } : first(pool);
				b.menuState = 21;
			}
		} else if (m == 3) {
			if (d != 0) {
				b.itemCursor = (byte) wrap(b.itemCursor + d, b.usableItemIdx.length);
				// The bar shows a window of 5 items from itemScroll.
				if (b.itemCursor < b.itemScroll) {
					b.itemScroll = b.itemCursor;
				} else if (b.itemCursor >= b.itemScroll + 5) {
					// Cursor 7 with scroll 2 moves scroll to 3, keeping items 3 to 7 on show.
					b.itemScroll = (byte) (b.itemCursor - 4);
				}
			} else if (k == 8) {
				// This is the index in the usable list, not an item id.
				r.choosedItem = b.itemCursor;
				r.targets = new byte[] { b.currentRole };
				b.menuState = 31;
			}
		} else if (d != 0 && r.targets.length == 1) {
			byte[] pool = m == 1 ? targetPool(b, false, true)
					: m == 31 ? targetPool(b, true, true) : targetPool(b, r.targets[0] < 10, r.targets[0] >= 10);
			int i = 0;
			// If the target is not found, i ends at pool.length. In a pool of 4, forward then
			// lands on index 1 and back on index 3.
			while (i < pool.length && pool[i] != r.targets[0]) {
				i++;
			}
			if (pool.length > 0) {
				r.targets = new byte[] { pool[wrap(i + d, pool.length)] };
			}
		} else if (k == 8) {
			// Command chosen: the next living role chooses, or the round starts.
			r.actionType = (byte) (m == 1 ? 0 : m / 10 - 1);
			b.menuState = 0;
			b.menuCursor = 0;
			do {
				b.currentRoleIndex++;
			} while (b.currentRoleIndex < b.turnOrder.length && b.roles[b.turnOrder[b.currentRoleIndex]].stats[3] <= 0);
			if (b.currentRoleIndex < b.turnOrder.length) {
				b.currentRole = b.turnOrder[b.currentRoleIndex];
			} else {
				// Every living role has chosen, so the round begins.
				b.nextTurn();
			}
		}
	}

	/** Target codes: party indexes, then living enemies as 10 + index. */
	private static byte[] targetPool(BattleScene b, boolean allies, boolean enemies) {
		byte[] alive = enemies ? b.getAliveEnemies() : null;
		int n = allies ? b.roles.length : 0;
		byte[] pool = new byte[n + (alive == null ? 0 : alive.length)];
		for (int i = 0; i < n; i++) {
			pool[i] = (byte) i;
		}
		if (alive != null) {
			System.arraycopy(alive, 0, pool, n, alive.length);
		}
		return pool;
	}

	private static byte[] first(byte[] pool) {
		// An empty pool yields 10, which is enemy 0.
		return new byte[] { pool.length > 0 ? pool[0] : 10 };
	}

	private static int wrap(int i, int n) {
		// Negative i wraps too: wrap(-1, 5) is 4. n must be above 0.
		return (i % n + n) % n;
	}
}
