import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu opened from the map: command bar, items, equipment, compound, shop and system
 * pages. Tests that count items, crystals or money start a new game (start data: actor.txt; the
 * shop card, item 6, sells shop.txt itemShop6).
 */
public class GameMenuTest extends GameTest {
	static GameMenuScreen menu() {
		return game().menu;
	}

	static Actor hero() {
		return GameState.party[0];
	}

	/** A key to the menu, which KeyHandler serves at once. */
	static void key(int k) {
		GameCanvas.instance.keyPressed(k);
		GameCanvas.instance.keyReleased(k);
	}

	static MenuScreen titleMenu() {
		assertSoon("title", () -> GameCanvas.screenState == 3 && GameCanvas.instance.menuScreen != null);
		MenuScreen title = GameCanvas.instance.menuScreen;
		assertSoon("title animation", () -> num(title, "state") == 2);
		press(FIRE);
		assertSoon("title menu", () -> num(title, "state") == 3);
		return title;
	}

	/** FIRE on the map opens the menu; it takes keys once its loading overlay is done. */
	static GameMenuScreen openMenu() {
		press(FIRE);
		assertSoon("menu", () -> game().state == 3 && menu() != null && (Boolean) get(menu(), "sceneLoaded")
				&& !GameMenuScreen.showingOverlay);
		return menu();
	}

	/** Opens command 1..5 of the bar (RIGHT from 道具). */
	static GameMenuScreen openCommand(int command) {
		GameMenuScreen m = openMenu();
		for (int i = 1; i < command; i++) {
			key(RIGHT);
		}
		key(FIRE);
		return m;
	}

	/** Paints the page shown into an image, so a fault in drawing it fails the test. */
	static void paintMenu() {
		menu().paint(Image.createImage(GameState.screenWidth, GameState.screenHeight).getGraphics());
	}

	/** A purchase dialog: 是 sends the charge, the stand-in answers unpaid, any key closes it. */
	static void chargeRefused(GameMenuScreen m, int page) {
		assertEquals(14, m.sceneId);
		paintMenu();
		key(FIRE);
		assertSoon("charge answered", () -> num(m, "dialogMode") == 3 && "发送不成功!".equals(get(m, "dialogText")));
		key(FIRE);
		assertEquals(page, m.sceneId);
	}

	@Test
	public void commandBarEntersPagesAndLeaves() {
		onMap();
		GameMenuScreen m = openMenu();
		assertEquals(1, m.sceneId);
		paintMenu(); // status page: stats, slots, collection numbers, money
		key(LEFT);
		assertEquals(5, num(m, "commandIndex"));
		key(RIGHT);
		key(RIGHT);
		assertEquals(2, num(m, "commandIndex"));
		key(FIRE);
		assertEquals(8, m.sceneId);
		key(BACK);
		assertEquals(1, m.sceneId);
		key(BACK);
		assertSoon("back on the map", () -> game().state == 1 && menu() == null);
		int x = hero().x;
		GameState.sceneEnemies = null; // no battle while walking
		hold(LEFT, 300);
		assertNotEquals("walks again", x, hero().x);

		openMenu();
		GameCanvas.instance.pointerPressed(GameState.screenWidth - 10, GameState.screenHeight - 10);
		assertSoon("closed by touch", () -> game().state == 1 && menu() == null);
	}

	@Test
	public void itemUseHealsAndUsesUp() {
		newGame();
		hero().stats[3] = 10;
		hero().stats[5] = 1;
		GameMenuScreen m = openCommand(1);
		assertEquals(6, m.sceneId);
		paintMenu();
		key(FIRE); // 小型药剂 x5: +200 HP up to the maximum
		assertEquals(hero().stats[4] + hero().stats[16], hero().stats[3]);
		assertEquals(4, GameState.countItem(1));
		key(DOWN);
		key(DOWN); // 小回春剂 x2: +50 MP
		for (int left = 1; left >= 0; left--) {
			hero().stats[5] = 1;
			key(FIRE);
			assertTrue(hero().stats[5] > 1);
			assertEquals(left, GameState.countItem(4));
		}
		assertEquals("the used-up row is gone", 5, GameState.items.length);
	}

	@Test
	public void itemsThatCannotBeUsedChangeNothing() {
		newGame();
		hero().stats[3] = 10;
		hero().stats[5] = 1;
		GameMenuScreen m = openCommand(1);
		key(DOWN);
		key(DOWN);
		key(RIGHT); // 英雄之力: a fusion catalyst, not usable
		assertEquals(2, GameState.items[m.itemCursor][0]);
		key(FIRE);
		assertEquals(1, GameState.countItem(2));
		key(LEFT); // 小回春剂, its row at count 0
		GameState.items[m.itemCursor][1] = 0;
		key(FIRE);
		assertEquals(1, hero().stats[5]);
		assertEquals(6, GameState.items.length);
		GameState.useItem(GameState.party, 4);
		assertEquals(10, hero().stats[3]);
		assertEquals(1, hero().stats[5]);
		assertEquals(6, GameState.items.length);
	}

	@Test
	public void equipAndUnequipChangeStatsAndLockedSlotsStayLocked() {
		newGame();
		GameMenuScreen m = openCommand(2);
		assertEquals(8, m.sceneId);
		paintMenu();
		int str = hero().stats[19];
		key(FIRE); // 装备 → slot grid
		key(FIRE); // equipment slot 0 → list
		key(FIRE); // 铁剑: all four attributes +5
		assertEquals(0, GameState.bagSlots[0]);
		assertEquals(str + 5, hero().stats[19]);
		key(RIGHT); // equipment slot 1 is locked: SMS charge, unpaid
		key(FIRE);
		chargeRefused(m, 8);
		assertEquals(1, GameState.equipSlots);

		key(BACK);
		key(RIGHT); // 卸下
		key(FIRE);
		key(FIRE); // equipment slot 0
		assertEquals(-1, GameState.bagSlots[0]);
		assertEquals(str, hero().stats[19]);
		key(DOWN); // crystal slot 0 holds 火石
		int[] before = hero().stats.clone();
		key(FIRE);
		assertEquals(-1, GameState.bagCrystalIndex[0]);
		assertFalse(Arrays.equals(before, hero().stats));

		key(BACK);
		key(LEFT); // 装备
		key(FIRE);
		key(DOWN);
		key(FIRE); // crystal slot 0 → crystal list
		key(DOWN); // 风石
		paintMenu();
		key(FIRE);
		assertEquals(1, GameState.bagCrystalIndex[0]);
		assertEquals(1, GameState.crystals[1][7]);
		key(RIGHT);
		key(RIGHT); // crystal slot 2 is locked
		key(FIRE);
		chargeRefused(m, 8);
		assertEquals(2, GameState.bagSize);
		assertEquals(2, GameState.bagCrystalIndex.length);
	}

	@Test
	public void compoundHealsAndFusesTwoCrystals() {
		newGame();
		hero().stats[3] = 10;
		GameMenuScreen m = openCommand(3);
		assertEquals(10, m.sceneId);
		paintMenu();
		int mp = hero().stats[5];
		key(FIRE); // 1: healing crystals, 愈石
		key(FIRE);
		assertTrue(hero().stats[3] > 10);
		assertEquals(mp - 5, hero().stats[5]);
		key(BACK);
		key(RIGHT); // 2: fusion
		key(FIRE);
		key(FIRE); // crystal A list
		key(DOWN); // 风石 (火石 is in a crystal slot)
		key(FIRE);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT); // the result with one crystal only: nothing
		key(FIRE);
		assertNull(get(m, "fusionResult"));
		assertEquals(4, GameState.crystals.length);
		key(LEFT);
		key(LEFT); // crystal B list
		key(FIRE);
		key(DOWN); // 土石
		key(FIRE);
		key(RIGHT); // catalyst 英雄之力 x1
		key(FIRE);
		key(FIRE);
		key(RIGHT);
		key(FIRE); // preview
		short[] preview = (short[]) get(m, "fusionResult");
		assertEquals(4, num(m, "subMode"));
		paintMenu();
		// series of 风石, 土石 (1, 1) → SeriesList 1; base 2 → compoundCrystal[0][1] = crystal 3
		assertEquals(2, preview[0]);
		assertEquals(1, preview[3]); // 英雄之力 sets attribute 1
		int sp = hero().stats[15];
		int cost = num(m, "spCost");
		key(FIRE); // 是
		assertEquals(sp - cost, hero().stats[15]);
		assertEquals(3, GameState.crystals.length);
		assertEquals(2, GameState.crystals[2][0]);
		assertEquals(preview[4], GameState.crystals[2][4]);
		assertEquals(0, GameState.countItem(2));
	}

	@Test
	public void shopBuysSellsAndAsksForChargeWhenShort() {
		newGame();
		GameMenuScreen m = openCommand(4);
		assertEquals(11, m.sceneId);
		paintMenu();
		key(FIRE); // 买
		key(FIRE); // shop card 商店卡
		assertEquals(8, m.shopItems.length);
		paintMenu();
		key(RIGHT); // 2 x 小型药剂 at 50
		key(FIRE); // asks first, 否 chosen
		assertEquals(3, m.shopStage);
		paintMenu();
		key(FIRE);
		assertEquals(2, m.shopStage);
		assertEquals(500, GameState.money);
		key(FIRE);
		key(LEFT); // 是
		key(FIRE);
		assertEquals(400, GameState.money);
		assertEquals(7, GameState.countItem(1));
		for (int i = 0; i < 5; i++) {
			key(DOWN);
		}
		key(FIRE); // 皮甲 at 2000: SMS charge, unpaid
		key(LEFT);
		key(FIRE);
		chargeRefused(m, 11);
		assertEquals(400, GameState.money);
		assertEquals(2, GameState.recruitedIds.length);

		key(BACK);
		key(BACK);
		key(RIGHT); // 卖
		key(FIRE);
		key(FIRE);
		paintMenu();
		key(DOWN); // 中型药剂, bought at 150, sells at 3
		key(FIRE);
		key(BACK); // 否 by back
		assertEquals(400, GameState.money);
		key(FIRE);
		key(LEFT);
		key(FIRE);
		assertEquals(403, GameState.money);
		assertEquals(1, GameState.countItem(3));
	}

	@Test
	public void shopQuantityAndCrystalRows() {
		newGame();
		GameMenuScreen m = openCommand(4);
		key(FIRE);
		key(FIRE);
		for (int i = 0; i < 12; i++) {
			key(RIGHT);
		}
		assertEquals("what 500 covers at 50", 10, m.shopQuantity);
		for (int i = 0; i < 7; i++) {
			key(DOWN);
		}
		// a crystal row draws the icon of its own kind, the last kind (愈石) included
		assertEquals(63, m.shopItems[m.shopCursor][1]);
		paintMenu();
		key(FIRE); // 愈石 at 500
		key(LEFT);
		key(FIRE);
		assertEquals(0, GameState.money);
		assertEquals(62, GameState.crystals[4][0]);
	}

	@Test
	public void shopWithoutCardOrWaresDrawsAndTakesKeys() {
		newGame();
		// one potion and nothing else to sell: no shop card, all crystals and equipment sold
		GameState.items = new short[][] {{1, 1}};
		GameState.crystals = new short[0][9];
		GameState.recruitedIds = new short[0];
		Arrays.fill(GameState.bagCrystalIndex, (short) -1);
		GameMenuScreen m = openCommand(4);
		paintMenu();
		key(FIRE); // 买: no card to choose
		paintMenu();
		key(FIRE);
		assertEquals(1, m.shopStage);
		key(BACK);
		key(RIGHT); // 卖
		key(FIRE);
		key(FIRE);
		key(FIRE);
		key(LEFT);
		key(FIRE); // the potion sold, the list is empty
		assertEquals(501, GameState.money);
		paintMenu();
		key(RIGHT);
		key(FIRE);
		assertEquals(2, m.shopStage);
		paintMenu();
	}

	@Test
	public void itemPageAfterTheShopShortenedItsList() {
		newGame();
		GameMenuScreen m = openCommand(1);
		for (int i = 0; i < 5; i++) {
			key(DOWN);
		}
		assertEquals(5, m.itemCursor); // 凤凰之尾, the last row
		key(BACK);
		for (int i = 1; i < 4; i++) {
			key(RIGHT);
		}
		key(FIRE); // 商店
		key(RIGHT); // 卖
		key(FIRE);
		key(FIRE);
		key(DOWN); // both 中型药剂
		key(RIGHT);
		key(FIRE);
		key(LEFT);
		key(FIRE);
		assertEquals(5, GameState.items.length);
		key(BACK);
		key(BACK);
		key(BACK);
		for (int i = 1; i < 4; i++) {
			key(LEFT);
		}
		key(FIRE); // 道具
		assertEquals(6, m.sceneId);
		paintMenu();
		key(FIRE);
		key(UP);
		assertEquals(4, m.itemCursor);
		paintMenu();
	}

	@Test
	public void crystalSlotWithNoCrystalsHeld() {
		newGame();
		GameState.crystals = null;
		Arrays.fill(GameState.bagCrystalIndex, (short) -1);
		GameMenuScreen m = openCommand(2);
		key(FIRE); // 装备
		key(DOWN); // crystal slot 0
		key(FIRE); // its empty list
		paintMenu();
		key(FIRE);
		assertEquals(-1, GameState.bagCrystalIndex[0]);
		assertNull(GameState.crystals);
	}

	@Test
	public void systemSavesTogglesMusicShowsTextsAndLeaves() {
		newGame();
		GameState.money = 321;
		GameMenuScreen m = openCommand(5);
		assertEquals(9, m.sceneId);
		paintMenu();
		key(FIRE); // 储存进度
		assertTrue(m.saveDone);
		boolean music = GameMIDlet.self.playMusic;
		key(DOWN); // 音乐开关
		key(FIRE);
		assertEquals(!music, GameMIDlet.self.playMusic);
		key(FIRE);
		assertEquals(music, GameMIDlet.self.playMusic);
		for (int page = 1; page <= 2; page++) { // 制作人员, 游戏帮助
			key(DOWN);
			key(FIRE);
			assertEquals(page, m.menuPage);
			paintMenu();
			key(BACK);
			assertEquals(0, m.menuPage);
		}
		key(DOWN); // 离开游戏
		key(FIRE);
		assertSoon("title", () -> GameCanvas.screenState == 3 && game() == null);

		MenuScreen title = titleMenu();
		assertTrue("the save is found", title.hasSave);
		key(RIGHT); // 继续旅程
		key(FIRE);
		assertSoon("map", () -> game() != null && game().mode == 2 && game().state == 1);
		assertEquals(321, GameState.money);
	}

	@Test
	public void saveIsRefusedWhileLocked() {
		onMap();
		GameState.saveLock = 1;
		GameMenuScreen m = openCommand(5);
		paintMenu(); // 储存进度 drawn grey
		key(FIRE);
		assertFalse(m.saveDone);
		GameState.saveLock = 0;
	}
}
