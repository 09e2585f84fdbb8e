import static org.junit.Assert.*;

import org.junit.Test;

/** The game map: new game, walking, battles, the openers, save and continue, leaving to the title. */
public class MapTest extends GameTest {
	static final String START = "\u5f00\u59cb\u65c5\u7a0b", CONTINUE = "\u7ee7\u7eed\u65c5\u7a0b";

	static Actor leader() {
		return GameState.party[0];
	}

	/** Holds key until the leader stops moving; returns after it stood still for 300 ms. */
	static void walkUntilStuck(int key) {
		GameCanvas.instance.keyPressed(key);
		// Stops once two samples 300 ms apart match. x*1000+y keeps positions apart while y stays
		// under 1000. The first pass compares against 0, so a leader at (0,0) returns at once.
		for (int last = -1, now = 0; last != now; sleep(300)) {
			last = now;
			now = leader().x * 1000 + leader().y;
		}
		GameCanvas.instance.keyReleased(key);
		sleep(60);
	}

	@Test
	public void newGameLoadsDefaultMap() {
		newGame();
		assertEquals(GameState.defaultScene, GameState.savedMapId);
		assertEquals("/map/town.map", GameState.sceneFile);
		assertNotNull(game().scene.tracks);
		assertEquals(95, leader().x);
		assertEquals(120, leader().y);
		assertEquals(GameState.sceneMusic, game().musicPlayer.currentMusic);
	}

	@Test
	public void walkStopsAtHitBoxAndFollowersTrail() {
		newGame();
		GameState.sceneEnemies = null; // no battle while walking
		GameState.addPartyMember(GameState.createPartyMember(1));
		Actor follower = GameState.party[1];
		GameCanvas.instance.keyPressed(LEFT);
		assertSoon("left of x 80", () -> leader().x < 80);
		GameCanvas.instance.keyReleased(LEFT);
		int x = leader().x;
		// town.map blocks (32,192)-(80,240): walking down stops above it
		walkUntilStuck(DOWN);
		assertEquals(x, leader().x);
		// 190 is as far down as the leader gets above the box, whose top is at y 192.
		assertEquals(190, leader().y);
		assertEquals(0, leader().facing);
		assertEquals(x, follower.x);
		// The follower trails straight above by 5 steps of followGap: with followGap 4 it stands
		// at y 170.
		assertEquals(190 - 5 * GameState.followGap, follower.y);
		// the map's edge holds too
		walkUntilStuck(LEFT);
		assertEquals(0, leader().x);
		assertEquals(1, leader().facing);
		assertEquals(1, game().state); // no battle where the scene has no enemies
		assertNotNull(get(GameState.class, "currentTip"));
	}

	@Test
	public void stepMeetsSceneEnemiesAndFleeReturnsToMap() {
		newGame();
		assertNotNull(GameState.sceneEnemies);
		// 3 % a step: walk up and down until a battle starts
		for (int i = 0; i < 40 && game().state == 1; i++) {
			hold(i % 2 == 0 ? DOWN : UP, 400);
		}
		assertEquals(2, game().state);
		BattleScene b = game().battleScene;
		assertSame(GameState.party, b.roles);
		assertTrue(game().inBattle);
		assertSoon("commands", () -> b.introState == 1 && b.battleState == 1 && b.menuState == 0);
		// Three steps right from the first command reach the flee command pressed below.
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(FIRE); // 逃跑
		assertSoon("back on the map", () -> game().state == 1);
		assertNull(game().battleScene);
		assertFalse(game().inBattle);
		assertEquals(GameState.sceneMusic, game().musicPlayer.currentMusic);
	}

	@Test
	public void fireSoftKeysAndTouchOpenTheMenu() {
		onMap();
		// 0 is no key here; it marks the touch press instead.
		int[] openers = { FIRE, SOFT_LEFT, BACK, 0 };
		for (int i = 0; i < openers.length; i++) {
			if (openers[i] == 0) {
				// The touch point lies 10 pixels in from the bottom right corner.
				GameCanvas.instance.pointerPressed(GameState.screenWidth - 10, GameState.screenHeight - 10); // cmcd
			} else {
				press(openers[i]);
			}
			assertSoon("menu open", () -> game().state == 3 && game().menu != null && game().menu.fadeDone);
			assertEquals(1, game().menu.sceneId);
			// Closing after each opener makes the next one start from the map.
			press(BACK);
			assertSoon("walking again", () -> game().state == 1 && game().menu == null);
		}
	}

	@Test
	public void keyOneOpensErrandsKeyThreeTheAccountScreen() {
		onMap();
		press('1');
		assertSoon("errand list", () -> game().state == 4 && game().errandMenu != null && game().errandMenu.state == 1);
		press(BACK);
		assertSoon("walking again", () -> game().state == 1 && game().errandMenu == null);
		press('3');
		assertSoon("account screen", () -> GameCanvas.screenState == 5 && GameCanvas.instance.netMenu != null);
		assertEquals(2, num(GameCanvas.instance.netMenu, "mode"));
		press(BACK);
		assertSoon("map again", () -> GameCanvas.screenState == 4 && game().state == 1);
		// After the account screen, the touch button must still open the menu.
		GameCanvas.instance.pointerPressed(GameState.screenWidth - 10, GameState.screenHeight - 10);
		assertSoon("menu by the touch button", () -> game().state == 3 && game().menu != null);
	}

	/** FIRE opens the in-game menu, LEFT wraps to 系统, FIRE shows its list. */
	static GameMenuScreen openSystemPage() {
		press(FIRE);
		assertSoon("menu open", () -> game().state == 3 && game().menu != null && game().menu.fadeDone);
		GameMenuScreen menu = game().menu;
		press(LEFT);
		press(FIRE);
		assertSoon("system page", () -> menu.sceneId == 9 && menu.systemMenuItems != null);
		return menu;
	}

	@Test
	public void continueRestoresTheSavedSpot() {
		onMap();
		GameState.sceneEnemies = null;
		hold(RIGHT, 300);
		hold(UP, 300);
		int x = leader().x, y = leader().y;
		// The restore check below would pass trivially if the leader had stayed on the start spot.
		assertFalse(x == 95 && y == 120);
		GameMenuScreen menu = openSystemPage();
		press(FIRE); // 储存进度
		assertTrue(menu.saveDone);
		chooseOnTitle(CONTINUE);
		assertSoon("map", () -> GameCanvas.screenState == 4 && game() != null && game().mode == 2 && game().state == 1);
		assertEquals(x, leader().x);
		assertEquals(y, leader().y);
		// 3 is the facing left by the last hold, UP.
		assertEquals(3, leader().facing);
		assertEquals(GameState.defaultScene, GameState.savedMapId);
	}

	@Test
	public void saveDuringAnErrandContinuesAtTheTownEntry() {
		onMap();
		GameState.sceneEnemies = null;
		hold(RIGHT, 300);
		assertFalse(leader().x == 95 && leader().y == 120);
		GameState.mode = 1; // errand 1 running, as ErrandMenu.switchScene sets it
		openSystemPage();
		press(FIRE); // 储存进度
		chooseOnTitle(CONTINUE);
		assertSoon("map", () -> GameCanvas.screenState == 4 && game() != null && game().mode == 2 && game().state == 1);
		assertEquals(0, GameState.mode);
		// The spot walked to is dropped: continuing gives map 9 and the start spot 95,120.
		assertEquals(9, GameState.savedMapId);
		assertEquals(95, leader().x);
		assertEquals(120, leader().y);
	}

	@Test
	public void leaveGameThenNewGameStartsFresh() {
		onMap();
		GameState.sceneEnemies = null;
		// Read before the +500, so the fresh game must give the file's amount.
		int money = GraphicsUtil.getInt(GraphicsUtil.readText("/txt/actor.txt"), "money");
		GameState.money += 500;
		GameState.addPartyMember(GameState.createPartyMember(1));
		hold(RIGHT, 300);
		GameMenuScreen menu = openSystemPage();
		// Four steps down from the first system entry reach the leave entry. The label check makes
		// a reordered list fail here instead of pressing another entry.
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		assertEquals("\u79bb\u5f00\u6e38\u620f", menu.systemMenuItems[menu.systemMenuCursor]);
		GameMIDlet.disp.callSerially(() -> press(FIRE)); // 离开游戏, between map paints as on a handset
		assertSoon("title", () -> GameCanvas.screenState == 3 && game() == null);
		assertEquals("no touch button on the title", 0, num(TouchButtons.class, "activeButton"));
		assertNull(GameState.party);
		newGame();
		// The member added above is gone: a new game has only the leader.
		assertEquals(1, GameState.party.length);
		assertEquals(95, leader().x);
		assertEquals(120, leader().y);
		assertEquals(money, GameState.money);
	}
}
