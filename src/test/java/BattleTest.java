import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Battles as GameScreen starts them on the map (its startBattle, as a step with the random chance
 * does): commands, enemy turns, win and defeat, keys as the user presses them.
 */
public class BattleTest extends GameTest {

	/** A new game on its first map, as the title hands it over after the cutscene. */
	static GameScreen newGame() {
		GameScreen old = GameCanvas.instance.game;
		if (old != null && old.battleScene != null) {
			old.battleScene.release();
		}
		GameState.resetGameState();
		GameScreen game = new GameScreen();
		game.init();
		GameCanvas.instance.game = game;
		GameCanvas.nextScreen = 4;
		assertSoon("map", () -> GameCanvas.screenState == 4 && game.mode == 2 && game.state == 1);
		return game;
	}

	/** Starts a battle as a step on the map does. */
	static BattleScene meet(GameScreen game) {
		try {
			Method m = GameScreen.class.getDeclaredMethod("startBattle");
			m.setAccessible(true);
			m.invoke(game);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		return game.battleScene;
	}

	/** A battle, once loaded and showing the command bar. */
	static BattleScene fight(GameScreen game) {
		BattleScene b = meet(game);
		assertSoon("commands", () -> b.introState == 1 && b.battleState == 1);
		return b;
	}

	/** A battle against two enemies; a battle against one is fled and met again. */
	static BattleScene battle(GameScreen game) {
		for (int i = 0; i < 20; i++) {
			BattleScene b = fight(game);
			if (b.enemyStats.length == 2) {
				return b;
			}
			press(LEFT);
			press(FIRE);
			assertSoon("fled", () -> game.state == 1);
		}
		throw new AssertionError("no battle with two enemies");
	}

	/** Puts the owned crystal of the given id into the second crystal slot. */
	static void equipCrystal(int id) {
		short[][] c = GameState.crystals;
		int row = c.length - 1;
		while (c[row][0] != id - 1) {
			row--;
		}
		GameState.bagCrystalIndex[1] = (short) row;
		c[row][7] = 1;
	}

	static Actor role() {
		return GameState.party[0];
	}

	/** Attacks with 1 HP left against enemies that cannot fall, until the revive prompt. */
	static void die(BattleScene b) {
		for (int[] e : b.enemyStats) {
			e[0] = 9999;
		}
		role().stats[3] = 1;
		press(FIRE);
		press(FIRE);
		assertSoon("revive prompt", () -> b.battleState == 8);
	}

	@Test
	public void loadingThenCommandBar() {
		GameScreen game = newGame();
		BattleScene b = meet(game);
		assertEquals(2, game.state);
		assertEquals("loading bar first", 0, b.introState);
		press(RIGHT);
		assertEquals("keys wait for the fight", 0, b.menuCursor);
		assertSoon("commands", () -> b.introState == 1 && b.battleState == 1);
		press(RIGHT);
		assertEquals("魔石", 1, b.menuCursor);
		press(FIRE);
		assertEquals(2, b.menuState);
		press(RIGHT);
		assertEquals(1, role().selectedSkill);
		press(BACK);
		assertEquals(0, b.menuState);
		press(RIGHT);
		press(FIRE);
		assertEquals("道具", 3, b.menuState);
		press(BACK);
		assertEquals(0, b.menuState);
		press(LEFT);
		press(LEFT);
		press(LEFT);
		assertEquals("wraps to 逃跑", 3, b.menuCursor);
	}

	@Test
	public void attackLowersTheChosenEnemysHp() {
		BattleScene b = battle(newGame());
		press(FIRE);
		assertEquals(1, b.menuState);
		assertArrayEquals(new byte[] { 10 }, role().targets);
		press(RIGHT);
		assertArrayEquals(new byte[] { 11 }, role().targets);
		int other = b.enemyStats[0][0];
		press(FIRE);
		// the number shown is the fall from the HP noted before the action
		assertSoon("hit shown", () -> b.battleState == 2 && b.enemyStats[1][0] < b.enemyStats[1][10]);
		assertEquals(other, b.enemyStats[0][0]);
	}

	@Test
	public void crystalSkillPaysMp() {
		BattleScene b = battle(newGame());
		int mp = role().stats[5], hp = b.enemyStats[1][0];
		press(RIGHT);
		press(FIRE);
		assertEquals("火石", 1, role().skills[role().selectedSkill]);
		press(FIRE);
		assertEquals(21, b.menuState);
		press(DOWN);
		assertArrayEquals(new byte[] { 11 }, role().targets);
		press(FIRE);
		assertSoon("cast", () -> b.enemyStats[1][0] < hp);
		assertEquals(mp - b.skillMpCost[0], role().stats[5]);
	}

	@Test
	public void skillWithoutEnoughMpCastsNothing() {
		BattleScene b = battle(newGame());
		int mp = b.skillMpCost[0] - 1, hp0 = b.enemyStats[0][0], hp1 = b.enemyStats[1][0];
		role().stats[5] = mp;
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		// the tip comes at the tick the skill would hit
		assertSoon("tip", () -> "MP不足".equals(b.tipText));
		assertEquals(mp, role().stats[5]);
		assertEquals(hp0, b.enemyStats[0][0]);
		assertEquals(hp1, b.enemyStats[1][0]);
	}

	@Test
	public void itemUsedOnTheRole() {
		BattleScene b = fight(newGame());
		role().stats[3] = 100;
		int count = GameState.countItem(1);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		assertEquals(3, b.menuState);
		assertEquals("小型药剂", 1, GameState.items[b.usableItemIdx[b.itemCursor]][0]);
		press(FIRE);
		assertArrayEquals(new byte[] { 0 }, role().targets);
		press(FIRE);
		assertSoon("used", () -> GameState.countItem(1) == count - 1);
		assertEquals("healed to the maximum", role().stats[4] + role().stats[16], role().stats[3]);
		// thrown at an enemy, it is used up as well
		assertSoon("commands again", () -> b.battleState == 1 && b.menuState == 0);
		press(RIGHT);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		press(RIGHT);
		assertArrayEquals(new byte[] { 10 }, role().targets);
		press(FIRE);
		assertSoon("used on the enemy", () -> GameState.countItem(1) == count - 2);
	}

	@Test
	public void fleeEndsWithoutRewardOrStatuses() {
		GameScreen game = newGame();
		fight(game);
		int money = GameState.money, exp = role().stats[1];
		role().buffs[4][0] = 1;
		role().buffs[4][1] = 10;
		press(LEFT);
		press(FIRE);
		assertEquals(1, game.state);
		assertEquals("the poison ends with the battle", 0, role().buffs[4][1]);
		assertNull(game.battleScene);
		assertFalse(game.inBattle);
		assertEquals(money, GameState.money);
		assertEquals(exp, role().stats[1]);
	}

	@Test
	public void enemiesActAndPoisonTicks() {
		BattleScene b = fight(newGame());
		role().buffs[4][0] = 1;
		role().buffs[4][1] = 10;
		press(FIRE);
		press(FIRE);
		assertSoon("an enemy acts", () -> b.battleState == 3);
		assertSoon("poison ticks", () -> b.battleState == 6);
		assertEquals(9, role().buffs[4][1]);
		// the tick takes 1 HP (5 after 毒雾), so more than 1 lost means the enemies hit or poisoned
		assertTrue(role().stats[3] < role().stats[4] + role().stats[16] - 1);
	}

	@Test
	public void winPaysLevelsUpAndTheGainsStay() {
		GameScreen game = newGame();
		equipCrystal(2);
		BattleScene b = battle(game);
		short[][] rates = (short[][]) get(b, "dropRates");
		byte[][] drops = (byte[][]) get(b, "dropItems");
		int gold = 0, potions = GameState.countItem(drops[0][0]);
		for (int i = 0; i < 2; i++) {
			b.enemyStats[i][0] = 1;
			gold += b.enemyStats[i][6];
			Arrays.fill(rates[i], (short) 1000);
		}
		int money = GameState.money, level = role().stats[0], ap = role().stats[7];
		// 风石 hits all enemies and costs AP
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		assertEquals("风石", 2, role().skills[role().selectedSkill]);
		press(FIRE);
		assertArrayEquals(new byte[] { 10, 11 }, role().targets);
		press(FIRE);
		assertSoon("AP paid", () -> role().stats[7] == ap - b.skillApCost[1]);
		assertSoon("won", () -> b.battleState == 4);
		List<String> texts = Arrays.asList(b.settlementTexts);
		assertEquals("战斗胜利", texts.get(0));
		assertTrue(texts.toString(), texts.contains("亚瑟升级到" + (level + 1) + "级"));
		assertTrue(texts.contains("获得金币" + gold));
		assertTrue(texts.contains("获得" + GameState.itemNames[drops[0][0] - 1]));
		for (String t : texts) {
			if (t.equals("升级")) {
				assertEquals("new level on the panel", level + 1, ((short[]) get(b, "levelUpStats"))[1]);
			}
			assertEquals(4, b.battleState);
			press(FIRE);
		}
		assertEquals(1, game.state);
		assertNull(game.battleScene);
		assertEquals(level + 1, role().stats[0]);
		assertEquals(money + gold, GameState.money);
		assertTrue(GameState.countItem(drops[0][0]) > potions);
	}

	@Test
	public void defeatRevivesWithPhoenixTailThenUnpaidSmsLosesTheErrand() {
		GameScreen game = newGame();
		press('1');
		assertSoon("errand list", () -> game.state == 4 && game.errandMenu.state == 1);
		press(FIRE);
		press(FIRE);
		assertSoon("errand map", () -> game.state == 1 && GameState.mode == 1);
		BattleScene b = fight(game);
		die(b);
		short[] lying = role().actAnimPlayerRef.animation.getFrameRect(7, 0, 0, 0, 0);
		assertSoon("dead role measured lying", () -> role().height == lying[3]);
		press(RIGHT);
		assertEquals("否", 1, b.dialogChoice);
		press(LEFT);
		assertEquals("是", 0, b.dialogChoice);
		press(FIRE);
		assertEquals("revived", 1, b.battleState);
		assertEquals(role().stats[4] + role().stats[16], role().stats[3]);
		assertEquals(0, GameState.countItem(21));
		die(b);
		int money = GameState.money;
		press(FIRE);
		assertSoon("SMS revive unpaid, battle lost", () -> b.battleState == 5);
		assertArrayEquals(new String[] { "战斗失败", "任务未能完成", "自动回城" }, b.loseTexts);
		press(FIRE);
		press(FIRE);
		assertEquals(5, b.battleState);
		press(FIRE);
		assertSoon("town", () -> game.state == 1 && game.mode == 2);
		assertEquals(0, GameState.mode);
		assertEquals(GameState.liveBackScene, GameState.savedMapId);
		assertEquals(money / 2, GameState.money);
		assertEquals(role().stats[4], role().stats[3]);
	}

	/** HP drain (skill 57) heals the caster without raising its maximum HP. */
	@Test
	public void hpDrainKeepsMaximumHp() {
		GameScreen game = newGame();
		GameState.addCrystal(56);
		equipCrystal(57);
		BattleScene b = fight(game);
		assertArrayEquals(new byte[] { 1, 57 }, role().skills);
		int bonus = role().stats[16];
		role().stats[3] = 100;
		press(RIGHT);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(FIRE);
		assertSoon("drained", () -> b.battleState == 2 && role().stats[3] > role().lastHp);
		assertEquals(bonus, role().stats[16]);
	}
}
