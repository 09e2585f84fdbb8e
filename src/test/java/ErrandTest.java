import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The errand list opened with '1' on the map: its three levels and back, a locked errand whose pay
 * prompt the billing stand-in answers unpaid, the errand map, and its battle's end.
 */
public class ErrandTest extends GameTest {
	static final int KEY_1 = 49;

	static ErrandMenu openList(GameScreen game) {
		press(KEY_1);
		assertSoon("errand list", () -> game.state == 4 && game.errandMenu != null && game.errandMenu.state == 1);
		return game.errandMenu;
	}

	/** Opens 清剿史莱姆 (errand 1, first row) and accepts it. */
	static void enterErrand1(GameScreen game) {
		openList(game);
		press(FIRE);
		press(FIRE);
		assertSoon("errand map", () -> game.state == 1 && game.mode == 2 && GameState.mode == 1);
	}

	/** Walks the errand map until a battle starts and returns it once it takes commands. */
	static BattleScene battle(GameScreen game) {
		for (int i = 0; game.state == 1 && i < 60; i++) {
			hold(i % 2 == 0 ? RIGHT : LEFT, 300);
		}
		BattleScene b = game.battleScene;
		assertNotNull("battle started", b);
		assertSoon("battle ready", () -> b.introState == 1 && b.battleState == 1);
		return b;
	}

	/** Attacks (FIRE on 攻击, FIRE on the target) until the battle reaches the given state. */
	static void fightUntil(BattleScene b, int battleState) {
		for (long end = System.currentTimeMillis() + 20000; b.battleState != battleState && System.currentTimeMillis() < end;) {
			if (b.battleState == 1) {
				press(FIRE);
			} else {
				sleep(30);
			}
		}
		assertEquals(battleState, b.battleState);
	}

	/** FIRE through the result pages until the battle ends. */
	static void pageOut(GameScreen game) {
		for (int i = 0; game.state == 2 && i < 40; i++) {
			press(FIRE);
		}
		assertEquals(1, game.state);
	}

	@Test
	public void listHasThreeLevelsAndBackStepsOut() {
		GameScreen game = onMap();
		ErrandMenu e = openList(game);
		press(UP);
		assertEquals(0, num(e, "cursor"));
		press(DOWN);
		press(DOWN);
		assertEquals(2, num(e, "cursor"));
		press(FIRE); // 更多任务 → errandMenu1
		assertEquals(2, e.state);
		assertEquals(0, num(e, "cursor"));
		press(DOWN);
		press(FIRE); // 远方委托 → errandMenu2
		assertEquals(3, e.state);
		// A pay prompt opened from level 3 and left again must not keep back on level 3.
		press(FIRE);
		assertEquals(5, e.state);
		press(BACK);
		assertEquals(3, e.state);
		press(BACK);
		assertEquals(2, e.state);
		press(BACK);
		assertEquals(1, e.state);
		press(BACK);
		assertNull(game.errandMenu);
		assertEquals(1, game.state);
	}

	@Test
	public void lockedErrandStaysLockedWhenUnpaid() {
		GameScreen game = onMap();
		ErrandMenu e = openList(game);
		press(DOWN); // 讨伐巨狼, errand 2, lock flag 1
		press(FIRE);
		assertEquals(5, e.state);
		assertEquals(GameState.chargeTexts[6] + "讨伐巨狼", get(e, "messageText"));
		press(RIGHT); // 否
		press(FIRE);
		assertEquals(1, e.state);
		press(DOWN);
		press(FIRE);
		assertEquals(5, e.state);
		press(FIRE); // 是: the charge goes out and the stand-in answers unpaid
		assertEquals(6, e.state);
		assertSoon("unpaid answer", () -> e.state == 7);
		assertEquals("发送不成功!", get(e, "messageText"));
		press(FIRE);
		assertEquals(1, e.state);
		assertEquals(0, num(e, "pendingErrandId"));
		for (int i = 0; GameState.flagsExt != null && i < GameState.flagsExt.length; i++) {
			assertNotEquals(2, GameState.flagsExt[i]);
		}
		press(DOWN);
		press(FIRE);
		assertEquals("still locked", 5, e.state);
	}

	@Test
	public void acceptedErrandLoadsItsMapAndEnemies() {
		GameScreen game = onMap();
		ErrandMenu e = openList(game);
		press(FIRE); // 清剿史莱姆
		assertEquals(4, e.state);
		press(DOWN); // 否
		press(FIRE);
		assertEquals(1, e.state);
		assertEquals(0, GameState.mode);
		press(FIRE);
		press(FIRE); // 是
		assertSoon("errand map", () -> game.state == 1 && game.mode == 2 && GameState.mode == 1);
		assertEquals("/map/field.map", GameState.sceneFile);
		assertArrayEquals(new byte[] {1, 1}, GameState.sceneEnemies);
		assertSame(ErrandMenu.enemyData, GameState.sceneEnemies);
		// The list stays shut during the errand: its battle's win needs this errandMenu.
		press(KEY_1);
		assertEquals(1, game.state);
		assertSame(e, game.errandMenu);
	}

	@Test
	public void wonErrandPaysPrizesOnceAndSlotFirstTimeOnly() {
		GameScreen game = newGame();
		for (int run = 1; run <= 2; run++) {
			enterErrand1(game);
			BattleScene b = battle(game);
			int gold = 0;
			// one enemy left with 1 HP: one attack wins
			for (int i = 0; i < b.enemyStats.length; i++) {
				gold += b.enemyStats[i][6];
				b.enemyStats[i][0] = i == 0 ? 1 : 0;
			}
			int money = GameState.money, potions = GameState.countItem(3), bag = GameState.bagSize;
			int crystals = GameState.crystals == null ? 0 : GameState.crystals.length;
			fightUntil(b, 4);
			pageOut(game);
			assertEquals(money + gold + 200, GameState.money);
			assertEquals(potions + 1, GameState.countItem(3));
			assertEquals(crystals + 1, GameState.crystals.length);
			assertEquals(1, GameState.crystals[crystals][0]); // crystal 2, 0-based
			assertEquals("crystal slot on run " + run, run == 1 ? bag + 1 : bag, GameState.bagSize);
			assertEquals(1, GameState.mapUns[0]);
			assertEquals(0, GameState.mode);
			assertEquals("/map/town.map", GameState.sceneFile);
		}
	}

	@Test
	public void lostErrandReturnsToTownUnpaid() {
		GameScreen game = onMap();
		enterErrand1(game);
		BattleScene b = battle(game);
		// one enemy left, strong enough to knock out the party at 1 HP
		for (int i = 0; i < b.enemyStats.length; i++) {
			b.enemyStats[i][0] = i == 0 ? b.enemyStats[i][0] : 0;
			b.enemyStats[i][2] = 999;
		}
		for (Actor r : b.roles) {
			r.stats[3] = 1;
		}
		int potions = GameState.countItem(3), done = GameState.mapUns[0];
		fightUntil(b, 8); // wiped out: the revive prompt
		press(RIGHT); // 否
		press(FIRE);
		assertEquals(5, b.battleState);
		pageOut(game);
		assertEquals(0, GameState.mode);
		assertEquals(done, GameState.mapUns[0]);
		assertEquals(potions, GameState.countItem(3));
		assertEquals("/map/town.map", GameState.sceneFile);
	}
}
