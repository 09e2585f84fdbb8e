/*
 * Holds the game's whole mutable state as static fields, along with the routines that build,
 * change, save and restore it. initNewGame builds a fresh game from /txt/actor.txt.
 * restoreSavedGame and resetParty instead call loadGame to fill the fields from an RMS record
 * store, then rebuild party from partyIds through createPartyMember and addPartyMember. Item,
 * crystal, recruit, member and event lists grow and shrink by copying into new arrays, and
 * saveGame writes them all in one fixed binary order that loadGame reads back. Every method first
 * compares integrityTokenA or integrityTokenB with SplashScreen.keyTable[18] or [19], and on a
 * mismatch it does nothing or returns 0, false or null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All members are static, so every screen reads and writes this one shared copy of the game's
 * progress, and no instance is needed.
 */
public final class GameState {
	/**
	 * screenWidth and screenHeight set the clip rectangle in drawTip, and screenWidth is also the
	 * x where a new tip starts scrolling.
	 */
	public static short screenWidth = 240;
	public static short screenHeight = 320;
	// 当前章节
	public static byte chapter = 1;
	// 当前场景文件（记录了当前剧情所属章节,要读的具体脚本）
	public static String sceneFile;
	/**
	 * Written into the save only while mode is 0. Otherwise saveGame stores 9, and loadGame forces
	 * 9 when the stored mode is non-zero.
	 */
	public static byte savedMapId;
	// 当前场景上的敌人数据
	public static byte[] sceneEnemies;
	// 当前场景上的敌人数量
	public static byte sceneEnemyCount;
	// 当前场景地图是否允许飞行
	public static boolean sceneAllowFly;
	/**
	 * sceneMusic and sceneBattleBack are set by loadScene from the "music:" and "battleBack:"
	 * lists, picking entry regions-1.
	 */
	public static String sceneMusic;
	public static String sceneBattleBack;
	// 当前上场队员
	public static Actor[] party;
	// 上场队员数据（队员ID编号）
	public static byte[] partyIds;
	// 道具（编号,数量）
	public static short[][] items;
	/**
	 * A new game fills this from the "equip:" section of actor.txt. addRecruit appends to it (up
	 * to 100 entries), and removeRecruit removes by position.
	 */
	public static short[] recruitedIds;
	/**
	 * Reset to 0 by initNewGame, restoreSavedGame and resetParty. It is not part of the saved
	 * record.
	 */
	public static byte saveLock;
	/**
	 * Fixed at 15 by the static block. computeFollowGap divides it by the walking step size.
	 */
	private static byte followDistance;
	// 是否允许绕过999上限限制
	public static boolean noCaps;
    public static boolean noDamageCap;
	/**
	 * bagSize and equipSlots give the array lengths that initNewGame uses when bagCrystalIndex or
	 * bagSlots is still null. initNewGame resets both at its end, and both are saved and loaded as
	 * single bytes.
	 */
	public static byte bagSize = 2;
	public static byte equipSlots = 1;
	// 带着的随身宝
	public static short[] bagCrystalIndex;
	// 英雄行囊
	public static byte[] bagSlots;
	/**
	 * Saved with a one-byte length followed by its raw bytes. Cleared by resetGameState.
	 */
	public static byte[] itemIds;
	// 开关A
	public static short[] switchesA;
	// 开关B
	public static short[] switchesB;
	/**
	 * switchesC and switchesD are saved like switchesA and switchesB: a one-byte count, then one
	 * short per entry.
	 */
	public static short[] switchesC;
	public static short[] switchesD;
	/**
	 * One row per equipment id (row equipId-1). Column 0 is the effect kind and column 1 its
	 * parameter. Read lazily from equip.txt by the first getEquipEffect or getEquipParam call.
	 */
	private static short[][] equipEffects;
	/**
	 * Rows are picked by the parameter of an effect-6 equipment, not by equipment id. Read lazily
	 * by getEquipAddSub.
	 */
	private static short[][] equipAddSub;
	// 游戏过程中已触发过的，不可重复执行的事件列表
	public static short[] triggeredEvents;
	/**
	 * roleNames is indexed by roleId-1 in createPartyMember, so loadSceneAndRoleData must have
	 * filled it before any member is created.
	 */
	public static String[] roleNames;
	public static String[] roleFaces;
	public static String[][] roleBodies;
	public static String[] roleSmallBodies;
	public static String[] roleFlyBodies;
	public static String[] roleSmallFlyBodies;
	/**
	 * One record per role, matched by kind == roleId. syncMembers points each record's values at
	 * the actor's own stats array, so later stat changes show up here without another sync.
	 */
	public static DataRecord[] members;

	// 战斗音乐音量
	public static int inbattleVolume = 100;
	/**
	 * Set from the "battleMusic:" section of scene.txt by loadSceneAndRoleData.
	 */
	public static int winVolume = 100;
	public static int loseVolume = 100;

	/**
	 * The item tables are all indexed by itemId-1 and are filled together, once, by loadItemData.
	 */
	public static String[] itemNames;
	public static byte[] itemTypes;
	public static byte[] itemTargets;
	public static String[] itemNotes;
	public static int[] itemBuyPrices;
	public static byte[] itemIcons;
	/**
	 * loadScene reads this from scene.txt only while it is still 0, so a value restored by
	 * loadGame is kept.
	 */
	public static short liveBackScene;

	/**
	 * loadScene uses mode 0 to take enemies from scene.txt, and any other value to take
	 * ErrandMenu.enemyData. loadGame always leaves it at 0.
	 */
	public static byte mode;
	/**
	 * True for any positive useTouchScreen value in config.txt.
	 */
	public static boolean useTouchScreen;
	/**
	 * One byte per map cell. getMapExploredPercent counts every non-zero byte as explored.
	 */
	public static byte[] mapUns;
	/**
	 * 82 entries, indexed by the 0-based crystal id. addCrystal sets an entry to 1 and nothing in
	 * this class clears it.
	 */
	private static byte[] crystalUnlocked;
	/**
	 * Raised by raiseLevel, which stops at 50.
	 */
	public static byte level;
	// 每回合的收入
	public static int moneyIncome;
	/**
	 * Set to 30 whenever raiseLevel runs. Saved and loaded as one byte.
	 */
	public static byte ticks;
	// 等级上限
	public static short levelCap = 30;
	/**
	 * Cleared by resetGameState and carried through the save record as its last byte.
	 */
	public static byte subMode = 0;
	/**
	 * Saved with a one-byte count after mapUns.
	 */
	public static byte[] flagsExt;
	/**
	 * The crystal tables are indexed by the 0-based crystal id and filled together, once, by
	 * loadCrystalData.
	 */
	public static String[] crystalNames;
	public static byte[] crystalTypes;
	public static byte[] crystalSeries;
	/**
	 * crystalBase and crystalSub are read by addCrystal. crystalSub row columns 0, 1 and 2 give
	 * the sub value and the inclusive random range.
	 */
	private static byte[][] crystalBase;
	private static short[][] crystalSub;
	public static String[] crystalNotes;
	public static int[] crystalBuyPrices;
	public static byte[][] compoundCrystals;
	public static byte[][] seriesList;
	public static short[] healCrystalIndices;
	public static byte[] shopCardIndices;
	public static byte[] catalystItemIndices;


	// 反破解标记-检测字段值是否被篡改
	public static int integrityTokenA = 28005;
	// 反破解标记-检测字段值是否被篡改
	public static int integrityTokenB = 54727;

	/**
	 * 开始游戏
	 */
	public static void initNewGame() {
        // The token check comes before any allocation, so a mismatch leaves all state as it was.
        if (SplashScreen.keyTable[18] != integrityTokenA) {
			return;
		}
		if (GameMIDlet.self.debug) {
			System.out.println("读取新游戏数据");
		}
		if(GameMIDlet.self.model.equals("L6")||
                   GameMIDlet.self.model.equals("L7")||
                   GameMIDlet.self.model.equals("E398")||
                   GameMIDlet.self.model.equals("N6230i")||
                   GameMIDlet.self.model.equals("K1")) {
		// These device models get a 24-cell explore map. Every other model uses ErrandMenu.errandCount
		// cells.
		mapUns = new byte[24];
		} else {
		mapUns = new byte[ErrandMenu.errandCount];
		}
		// 82 slots, matching the crystal ids that addCrystal marks through
		// crystalUnlocked[crystalId].
		crystalUnlocked = new byte[82];
        //游戏载入初始默认队员数据
		byte[] partyTeam = new byte[] { 1 };

		GameState.saveLock = 0;
		// 加入默认队员
		for (int i = 0; i < partyTeam.length; i++) {
			// addPartyMember appends to whatever party already holds, so party should be null here
			// (as resetGameState leaves it) for role 1 to become party[0].
			GameState.addPartyMember(GameState.createPartyMember(partyTeam[i]));
		}
		// 默认使用第1章的剧情进行游戏
		GameState.chapter = 1;

        //开启新游戏时主角道具
        String itemStr = GraphicsUtil.readText("/txt/actor.txt");
        // Each row is an (item id, count) pair, the layout addItem, removeItem and countItem
        // expect.
        items = GraphicsUtil.readShortTable(itemStr, "item:", "end", "=");
		recruitedIds = GraphicsUtil.getShortList(itemStr, "equip:","end", "=");
		// 初始获得的随身宝(编号从1开始)
		byte[] itemData = GraphicsUtil.getByteList(itemStr, "crystal:","end", "=");
		// Clearing crystals makes the first addCrystal start a new one-row array. The file lists
		// 1-based ids, hence the -1.
		crystals = null;
		// 默认新游戏导入玩家拥有的随身宝
		for (int i = 0; i < itemData.length; i++) {
			GameState.addCrystal(itemData[i] - 1);
		}

		//默认随身宝随身携带
		if (bagSlots == null) {
			bagSlots = new byte[equipSlots];
		}
		for (int i = 0; i < bagSlots.length; i++) {
			bagSlots[i] = -1;
		}
		if (bagCrystalIndex == null) {
			bagCrystalIndex = new short[bagSize];
		}

		for (int i = 0; i < bagCrystalIndex.length; i++) {
			bagCrystalIndex[i] = -1;
		}

		// The "bag:" list holds 1-based crystal ids. For bag position j, the crystal row k whose
		// id+1 matches is stored there and flagged in column 7. For example, bag value 3 matches a
		// row with crystals[k][0] == 2. If several rows match, the last one wins.
		byte[] bs2 = GraphicsUtil.getByteList(itemStr, "bag:", "end", "=");
		if (bs2 != null) {
			for (int j = 0; j < bs2.length; j++) {
				for (int k = 0; k < crystals.length; k++) {
					if (bs2[j] == crystals[k][0] + 1) {
						bagCrystalIndex[j] = (byte) k;
						crystals[k][7] = 1;
					}
				}
			}
		}
		// Equipment bonuses are computed first, so that stats 16, 17 and 18 hold the extra HP, MP
		// and SP. Those are then added onto the current values in stats 3, 5 and 7 so a new hero
		// starts full.
		GameMenuScreen.applyEquipBonus(party[0]);
		//装备获得的增益值
		if (party[0].stats[16] >= 0) {
			party[0].stats[3] = party[0].stats[3] + party[0].stats[16];
		}
		if (party[0].stats[17] >= 0) {
			party[0].stats[5] = party[0].stats[5] + party[0].stats[17];
		}
		if (party[0].stats[18] >= 0) {
			party[0].stats[7] = party[0].stats[7] + party[0].stats[18];
		}
		money = GraphicsUtil.getInt(itemStr, "money");
		//设置默认每回合的收入
		moneyIncome = 10000;

        //等级
		level = 1;
        if (GameMIDlet.self.debug) {
			System.out.println("读取新游戏数据完成");
        }

		// The slot counts are reset only after the bag arrays are sized above. A later new game
		// therefore reuses arrays sized from whatever these held before.
		party[0].hasSpecialItem = false;
		equipSlots = 1;
		bagSize = 2;
    }
	/**
	 * 读取存档进度
	 */
	public static void restoreSavedGame() {
        // Uses the B token, while resetParty uses the A token. The rest of the path is the same
        // apart from the special-item flag.
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		saveLock = 0;

		// The result of loadGame is not checked. The loop below uses whatever partyIds holds
		// afterwards.
		loadGame(saveStoreName);

		// 加入默认队员
		for (int i = 0; i < partyIds.length; i++) {
			addPartyMember(createPartyMember(partyIds[i]));
		}
		GameMenuScreen.applyEquipBonus(party[0]);

		party[0].hasSpecialItem = false;
        // hasSpecialItem is true exactly when an item row with id 38 is held, which is the same id
        // that addItem watches for.
        if (items != null) {
            for (int j = 0; j < items.length; j++) {
                if (items[j][0] == 38) {
					party[0].hasSpecialItem = true;
				}
			}
		}
	}

	/**
	 * Same reload as restoreSavedGame, except that the leader is always marked as holding the
	 * special item.
	 */
	public static void resetParty() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		saveLock = 0;

		loadGame(saveStoreName);

		// 加入默认队员
		for (int i = 0; i < partyIds.length; i++) {
			addPartyMember(createPartyMember(partyIds[i]));
		}
		GameMenuScreen.applyEquipBonus(party[0]);
        party[0].hasSpecialItem = true;
	}

	/**
	 * Reads the battle music names and volumes from scene.txt, and the role names and body
	 * resources from role.txt. createPartyMember depends on roleNames being set here.
	 */
	public static void loadSceneAndRoleData() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        String sceneTxt = GraphicsUtil.readText("/txt/scene.txt");
		defaultScene = GraphicsUtil.readByte(sceneTxt, "default");
		String battleMusicInfo = GraphicsUtil.getSection(sceneTxt, "battleMusic:", "end");
		battleMusic = GraphicsUtil.readString(battleMusicInfo, "inbattle");
		winMusic = GraphicsUtil.readString(battleMusicInfo, "win");
		loseMusic = GraphicsUtil.readString(battleMusicInfo, "lose");

		inbattleVolume = GraphicsUtil.getInt(battleMusicInfo, "inbattleVolume");
		winVolume = GraphicsUtil.getInt(battleMusicInfo, "winVolume");
		loseVolume = GraphicsUtil.getInt(battleMusicInfo, "loseVolume");

		String roleTxt = GraphicsUtil.readText("/txt/role.txt");
		roleNames = GraphicsUtil.readStringList(roleTxt, "roleName:", "end", "=");
		roleFaces = GraphicsUtil.readStringList(roleTxt, "roleFace:", "end", "=");
		roleBodies = GraphicsUtil.readStringTable(roleTxt, "roleBody:", "roleBodyEnd", "=");
		roleFlyBodies = GraphicsUtil.readStringArray(roleTxt, "roleFlyBody");
		roleSmallBodies = GraphicsUtil.readStringArray(roleTxt, "roleSmallBody");
		roleSmallFlyBodies = GraphicsUtil.readStringArray(roleTxt, "roleSmallFlyBody");
    }

	public static void loadConfig() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        // Each switch in config.txt becomes true only when its value is exactly 1. Any other
        // value, or a missing key, gives false.
        String configText = GraphicsUtil.readText("/txt/config.txt");
        byte cutMapImgStr = GraphicsUtil.readByte(configText, "cutMapImg");
		byte cutSpLibImgStr = GraphicsUtil.readByte(configText, "cutSpLibImg");
		byte cutImgStr = GraphicsUtil.readByte(configText, "cutImg");
		byte useBackLayerCacheStr = GraphicsUtil.readByte(configText, "useBackLayerCache");
		byte cacheFullSceneStr = GraphicsUtil.readByte(configText, "cacheFullScene");
		byte useEnemyFlashStr = GraphicsUtil.readByte(configText, "useEnemyFlash");
		byte unloadBeforeBattleStr = GraphicsUtil.readByte(configText, "unloadBeforeBattle");
		byte clearBackLayerCacheStr = GraphicsUtil.readByte(configText, "clearBackLayerCache");
		byte moreSleepStr = GraphicsUtil.readByte(configText, "moreSleep");
		byte alowDebugStr = GraphicsUtil.readByte(configText, "alowDebug");

		byte useAreaCopyStr = GraphicsUtil.readByte(configText, "useAreaCopy");
		byte useMusicStr = GraphicsUtil.readByte(configText, "allowMusic");
		byte noMusicCloseStr = GraphicsUtil.readByte(configText, "notUseMusicClose");
		String model = GraphicsUtil.readString(configText, "model");

		GameMIDlet.self.cutMapImg = cutMapImgStr == 1;
		GameMIDlet.self.cutSpLibImg = cutSpLibImgStr == 1;
		GameMIDlet.self.cutImg = cutImgStr == 1;
		GameMIDlet.self.useBackLayerCache = useBackLayerCacheStr == 1;
		GameMIDlet.self.cacheFullScene = cacheFullSceneStr == 1;
		GameMIDlet.self.useEnemyFlash = useEnemyFlashStr == 1;
		GameMIDlet.self.unloadBeforeBattle = unloadBeforeBattleStr == 1;
		GameMIDlet.self.clearBackLayerCache = clearBackLayerCacheStr == 1;
		GameMIDlet.self.moreSleep = moreSleepStr == 1;
		GameMIDlet.self.alowDebug = alowDebugStr == 1;
		GameMIDlet.self.useAreaCopy = useAreaCopyStr == 1;
		GameMIDlet.self.allowMusic = useMusicStr == 1;
		GameMIDlet.self.notUseMusicClose = noMusicCloseStr == 1;
		GameMIDlet.self.model = model;
		// Music playback starts enabled exactly when allowMusic is set. A save can later override
		// playMusic through loadGame.
		if(GameMIDlet.self.allowMusic) {
		GameMIDlet.self.playMusic = true;
		}else{
		GameMIDlet.self.playMusic = false;
		}
		byte useTouchScreenStr = GraphicsUtil.readByte(configText, "useTouchScreen");
		useTouchScreen = (useTouchScreenStr > 0);
		// 服务器地址与标题、收费设置
		serverHost = GraphicsUtil.readString(configText, "serverHost");
		serverPath = GraphicsUtil.readString(configText, "serverPath");
		paidServiceEnabled = GraphicsUtil.readByte(configText, "paidServiceEnabled");
		hasArchiveUpload = GraphicsUtil.readByte(configText, "hasArchiveUpload") == 1;
		hasDownloadRecord = GraphicsUtil.readByte(configText, "hasDownloadRecord") == 1;
		noticeText = GraphicsUtil.readString(configText, "noticeText");
		homeUrl = GraphicsUtil.readString(configText, "homeUrl");
		exitUrl = GraphicsUtil.readString(configText, "exitUrl");
		exitMode = GraphicsUtil.readByte(configText, "exitMode");
		exitMessage = GraphicsUtil.readString(configText, "exitMessage");
		aboutSource = GraphicsUtil.getSection(configText, "aboutSource:", "aboutSourceEnd");
		chargeTexts = GraphicsUtil.readStringList(configText, "chargeTexts:", "end", "=");
		detailTexts = GraphicsUtil.readStringList(configText, "detailTexts:", "end", "=");
		if (GameMIDlet.self.debug) {
			System.out.println("cutMapImg=" + GameMIDlet.self.cutMapImg);
			System.out.println("cutSpLibImg=" + GameMIDlet.self.cutSpLibImg);
			System.out.println("cutImg=" + GameMIDlet.self.cutImg);
			System.out.println("useBackLayerCache=" + GameMIDlet.self.useBackLayerCache);
			System.out.println("cacheFullScene=" + GameMIDlet.self.cacheFullScene);
			System.out.println("useEnemyFlash=" + GameMIDlet.self.useEnemyFlash);
			System.out.println("unloadBeforeBattle=" + GameMIDlet.self.unloadBeforeBattle);
			System.out.println("clearBackLayerCache=" + GameMIDlet.self.clearBackLayerCache);
			System.out.println("moreSleep=" + GameMIDlet.self.moreSleep);
			System.out.println("useAreaCopy=" + GameMIDlet.self.useAreaCopy);
			System.out.println("alowDebug=" + GameMIDlet.self.alowDebug);
			System.out.println("allowMusic=" + GameMIDlet.self.allowMusic);
		}
		System.gc();

        // 读取键位设置
		String keySetTxt = GraphicsUtil.readText("/txt/keyset.txt");
		byte tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "上");
		if (tmp != 0) KeyMapper.KEY_UP = tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "下");
		if (tmp != 0) KeyMapper.KEY_DOWN = tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "左");
		if (tmp != 0) KeyMapper.KEY_LEFT = tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "右");
		if (tmp != 0) KeyMapper.KEY_RIGHT = tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "确定");
		if (tmp != 0) KeyMapper.KEY_FIRE = tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "左软");
		if (tmp != 0) KeyMapper.KEY_SOFT_LEFT = tmp;
		tmp = GraphicsUtil.readByte(keySetTxt, "右软");
		if (tmp != 0) KeyMapper.KEY_SOFT_RIGHT = tmp;
		System.gc();
    }

	// 默认场景
	public static byte defaultScene;

	// config.txt 中的服务器地址、标题菜单与收费提示设置
	public static String serverHost, serverPath, noticeText, homeUrl, exitUrl, exitMessage, aboutSource;
	public static byte paidServiceEnabled, exitMode;
	public static boolean hasArchiveUpload, hasDownloadRecord;
	public static String[] chargeTexts, detailTexts;

	// 是否读取过非通关存档
	public static boolean loadedFromOtherSave;

	public static String battleMusic = null;
	public static String winMusic = null;
	public static String loseMusic = null;

	public static String saveStoreName = "TalesOfHero";
	/**
	 * loadGame compares the store name against this, and any other name sets loadedFromOtherSave.
	 */
	public static String winSaveName = "TalesOfHeroWin";

    //加载地区流程数据
	public static boolean loadScene(int regions) {
		// regions is 1-based. The "scene<N>File" section gives the script, with the
		// "phase<chapter>" key preferred over "phaseAll". For example, regions 2 in chapter 3
		// first tries phase3 inside scene2File. With no script at all the method returns false,
		// leaving sceneFile and sceneEnemies null.
		if (integrityTokenB != SplashScreen.keyTable[19]) {
            return false;
		}
		sceneFile = null;
		sceneEnemies = null;
		String scenePhases = GraphicsUtil.readText("/txt/scene.txt");
		String sceneSection = GraphicsUtil.getSection(scenePhases, "scene" + regions + "File", "scene" + regions + "FileEnd");
		sceneFile = GraphicsUtil.readString(sceneSection, "phase" + chapter);
		if (sceneFile == null) {
			sceneFile = GraphicsUtil.readString(sceneSection, "phaseAll");
		}
		if (sceneFile == null) {
			return false;
		}

		// In mode 0, the enemy row regions-1 comes from the "sceneEnemy:" table. In any other
		// mode, the shared ErrandMenu.enemyData array is used as is.
		if (mode == 0) {
			byte[][] scenes = GraphicsUtil.getByteTable(scenePhases, "sceneEnemy:", "end", "=");
			sceneEnemies = scenes[regions - 1];
		} else {
			sceneEnemies = ErrandMenu.enemyData;
		}
		// The count, fly flag, music and battle backdrop lists are all indexed by regions-1. Each
		// list needs an entry for every region.
		byte[] bs = GraphicsUtil.getByteList(scenePhases, "sceneEnemyCount:", "end", "=");
		sceneEnemyCount = bs[regions - 1];

		int[] ins = GraphicsUtil.readIntList(scenePhases, "allowFly:", "end", "=");
		sceneAllowFly = ins[regions - 1] == 1;

		String[] strs = GraphicsUtil.readStringList(scenePhases, "music:", "end", "=");
		sceneMusic = strs[regions - 1];

		strs = GraphicsUtil.readStringList(scenePhases, "battleBack:", "end", "=");
		sceneBattleBack = strs[regions - 1];

        // liveBackScene and liveBackPos are only defaulted while zero, so values already restored
        // from a save or set earlier win.
        if (liveBackScene == 0) {
			liveBackScene = GraphicsUtil.getShort(scenePhases, "liveBackScene");
		}
        if (liveBackPos == 0) {
			liveBackPos = GraphicsUtil.readByte(scenePhases, "liveBackPos");
		}

        worldMapScene = GraphicsUtil.getShort(scenePhases, "worldmap");
		return true;
	}

	public static short worldMapScene;
	/**
	 * Number of trail steps between followers. It is set by computeFollowGap and read by
	 * updateFollowers.
	 */
	public static byte followGap;
	public static int money;

    /**
     * Pays the current income, raises it by 2000 while it is under 100000, then saves. Starting
     * from the 10000 set by initNewGame, income stops growing after 45 calls, at exactly 100000.
     */
    public static void earnIncome() {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		money = money +moneyIncome;
        if (moneyIncome < 100000){//收入持续累计
        moneyIncome = moneyIncome + 2000;
		}
		saveGame();
	}
	//升级
    public static void raiseLevel() {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		// Each call sets ticks to 30 and raises level by one up to 50, then writes a save.
		ticks = 30;
		if (level < 50) {
			level += 1;
		}
		saveGame();
    }

	public static byte liveBackPos;

    static {
		// followGap starts at 0. Until computeFollowGap runs, updateFollowers puts every follower
		// on trail entry 0.
		followDistance = 15;
		followGap = 0;
	}

	/**
	 * Stacks are capped at 99. For example, 95 held plus 10 added gives 99, and a first pickup of
	 * 150 stores 99. Picking up id 38 also marks the leader, so party must already exist. The
	 * change is not saved here.
	 */
	public static void addItem(int itemId, int count) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		if (itemId == 38) {
			party[0].hasSpecialItem = true;
		}
		if (items == null) {
			items = new short[1][2];
			items[0][0] = (short) itemId;
			items[0][1] = (short) (count > 99 ? 99 : count);
			return;
		}
		boolean bl2 = false;
		for (int i = 0; items != null && i < items.length; ++i) {
			if (items[i][0] != itemId) {
				continue;
			}
			if (items[i][1] + count > 99) {
				items[i][1] = 99;
			} else {
				items[i][1] += count;
			}
			bl2 = true;
			break;
		}
		if (!bl2) {
			if (count > 99) {
				count = 99;
			}
			short[][] ss = new short[items.length + 1][2];
			System.arraycopy(items, 0, ss, 0, items.length);
			ss[ss.length - 1][0] = (short) itemId;
			ss[ss.length - 1][1] = (short) count;
			items = ss;
		}
	}

	public static void removeItem(int itemId, int count) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		if (items == null) {
			return;
		}
		// count is drawn from each matching row in turn until it is used up. For example, rows
		// (5,3) and (5,4) with 5 removed become (5,0) and (5,2).
		for (int i = 0; count > 0 && i < items.length; ++i) {
			if (items[i][0] != itemId) {
				continue;
			}
			if (items[i][1] >= count) {
				items[i][1] -= count;
				count = 0;
				continue;
			}
			count -= items[i][1];
			items[i][1] = 0;
		}
		// Empty rows are dropped walking from the end, so removing a row never shifts a row that
		// has yet to be checked.
		int i = items.length - 1;
        while (i >= 0) {
			if (items[i][1] <= 0) {
				items = GraphicsUtil.removeRowAt(items, i);
			}
			--i;
		}
	}

	/**
	 * Duplicates are allowed. Once 100 entries exist, further ids are ignored silently.
	 */
	public static void addRecruit(int scriptIds) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        if (recruitedIds == null) {
			recruitedIds = new short[1];
			recruitedIds[0] = (short) scriptIds;
			return;
		}
		if (recruitedIds.length < 100) {
			short[] ss = new short[recruitedIds.length + 1];
			System.arraycopy(recruitedIds, 0, ss, 0, recruitedIds.length);
			ss[ss.length - 1] = (short) scriptIds;
			recruitedIds = ss;
		}
    }

	public static void removeRecruit(int scriptIds) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		// scriptIds is used as a position here. bagSlots entries above it drop by one so they keep
		// naming the same entries after the removal shifts the list. For example, removing
		// position 2 turns {4,1} into {3,1}.
		if (bagSlots != null) {
			for (int i = 0; i < bagSlots.length; ++i) {
				if (bagSlots[i] <= scriptIds) {
					continue;
				}
				--bagSlots[i];
			}
		}
		recruitedIds = GraphicsUtil.removeShortAt(recruitedIds, scriptIds);
	}

	/**
	 * Matches by object identity, not by roleId. Only the exact Actor instances in party count.
	 */
	public static boolean isPartyMember(Entity actor) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return false;
		}
		int i = 0;
        while (party != null && i < party.length) {
			if (actor == party[i]) {
				return true;
			}
			++i;
		}
		return false;
	}

	private static void healHp(Actor actor, int health) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// HP is capped at the base maximum (stats[4]) plus the equipment bonus (stats[16]).
		actor.stats[3] = actor.stats[3] + health;
		if (actor.stats[3] > actor.stats[4] + actor.stats[16]) {
			actor.stats[3] = actor.stats[4] + actor.stats[16];
		}
        // Unless noCaps is set, HP is also held to 999, and the bonus is trimmed so the maximum
        // plus bonus stays at 999. For example, base 900 with bonus 200 leaves bonus 99.
        if (!noCaps) {
			if (actor.stats[3] > 999) {
				actor.stats[3] = 999;
			}
			if (actor.stats[4] + actor.stats[16] > 999) {
				actor.stats[16] = 999 - actor.stats[4];
			}
		}
	}

	private static void healMp(Actor actor, int mp) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		// MP is capped at stats[6] plus bonus stats[17]. Unlike healHp, there is no 999 limit.
		actor.stats[5] = actor.stats[5] + mp;
		if (actor.stats[5] > actor.stats[6] + actor.stats[17]) {
			actor.stats[5] = actor.stats[6] + actor.stats[17];
		}
	}

	private static void healSp(Actor actor, int sp) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// SP is capped at stats[8] plus bonus stats[18], with no 999 limit.
		actor.stats[7] = actor.stats[7] + sp;
		if (actor.stats[7] > actor.stats[8] + actor.stats[18]) {
			actor.stats[7] = actor.stats[8] + actor.stats[18];
		}
	}

	public static void loadItemData() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// Loaded only once, while itemNames is null. All later calls reuse the arrays.
		if (itemNames == null) {
			String itemStr = GraphicsUtil.readText("/txt/item.txt");
			itemNames = GraphicsUtil.readStringList(itemStr, "itemName:", "end", "=");
			itemTypes = GraphicsUtil.getByteList(itemStr, "itemType:", "end", "=");
			itemTargets = GraphicsUtil.getByteList(itemStr, "itemTarget:", "end", "=");
			itemNotes = GraphicsUtil.readStringList(itemStr, "itemNote:", "end", "=");
			itemBuyPrices = GraphicsUtil.readIntList(itemStr, "itemBuyPrice:", "end", "=");
			// The section is read but its result is not kept.
			GraphicsUtil.getSection(itemStr, "itemDefaultAni:", "itemDefaultAniEnd");
			itemIcons = GraphicsUtil.getByteList(itemStr, "icon:", "end", "=");
			GameMenuScreen.equipIconIndex = GraphicsUtil.readByte(itemStr, "equipIcon");
			GameMenuScreen.catalystIconIndex = GraphicsUtil.readByte(itemStr, "cuihuaIcon");
		}

	}

	/**
	 * itemId is 1-based. Only held items act, and the effect is picked by matching the item's name
	 * string from item.txt. Only team[0] is affected, and only while its HP (stats[3]) is above 0.
	 */
	public static void useItem(Actor[] team, int itemId) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		int count = countItem(itemId);

		if (count > 0) {
			loadItemData();
			if (itemNames[itemId - 1].equals("小型药剂")) {
					if (team[0].stats[3] > 0) {
						healHp(team[0], 200);
					}
			} else if (itemNames[itemId - 1].equals("中型药剂")) {
					if (team[0].stats[3] > 0) {
						healHp(team[0], 600);
					}
			} else if (itemNames[itemId - 1].equals("大型药剂")) {
					if (team[0].stats[3] > 0) {
						healHp(team[0], 2000);
					}
			} else if (itemNames[itemId - 1].equals("极效药剂")) {
					if (team[0].stats[3] > 0) {
						healHp(team[0], 8000);
					}
			} else if (itemNames[itemId - 1].equals("圣灵药")) {
					if (team[0].stats[3] > 0) {
						healHp(team[0], 10000);
						healMp(team[0], 10000);
						healSp(team[0], 10000);
					}
			} else if (itemNames[itemId - 1].equals("小回春剂")) {
					if (team[0].stats[3] > 0) {
						healMp(team[0], 50);
					}
			} else if (itemNames[itemId - 1].equals("中回春剂")) {
					if (team[0].stats[3] > 0) {
						// Restores half of the full MP pool. For example, base 80 plus bonus 20
						// gives 50. The larger variant below restores the whole pool, and healMp's
						// cap trims any excess.
						int mp = (team[0].stats[6] + team[0].stats[17]) / 2;
						healMp(team[0], mp);
					}
			} else if (itemNames[itemId - 1].equals("大回春剂")) {
					if (team[0].stats[3] > 0) {
						int mp = team[0].stats[6] + team[0].stats[17];
						healMp(team[0],mp);
					}
			} else if (itemNames[itemId - 1].equals("小瓶晶水")) {
					if (team[0].stats[3] > 0) {
						healSp(team[0], 30);
					}
			} else if (itemNames[itemId - 1].equals("中瓶晶水")) {
					if (team[0].stats[3] > 0) {
						int sp = (team[0].stats[8] + team[0].stats[18]) / 2;
						healSp(team[0], sp);
                    }
			} else if (itemNames[itemId - 1].equals("大瓶晶水")) {
					if (team[0].stats[3] > 0) {
						int sp = team[0].stats[8] + team[0].stats[18];
						healSp(team[0], sp);
					}
			} else if (itemNames[itemId - 1].equals("净化之水")) {
					if (team[0].stats[3] > 0) {
						// Clears both columns of buff rows 5, 3 and 4.
						team[0].buffs[5][0] = 0;
						team[0].buffs[5][1] = 0;
						team[0].buffs[3][0] = 0;
						team[0].buffs[3][1] = 0;
						team[0].buffs[4][0] = 0;
						team[0].buffs[4][1] = 0;
					}
            } else if (itemNames[itemId - 1].equals("魔光精华")) {
				if (team[0].stats[3] > 0) {
					team[0].stats[15] += 2000;
				}
            } else if (itemNames[itemId - 1].equals("兴奋剂")) {
				if (team[0].stats[3] > 0) {
					// Bonuses are recomputed first so stats 19 to 22 hold fresh equipment values.
					// Each then rises by half of base plus bonus. For example, base 40 and bonus
					// 10 gives 10+25 = 35. The stronger version below adds the full sum instead,
					// giving 60.
					GameMenuScreen.applyEquipBonus(team[0]);
					team[0].stats[19]	+= (team[0].stats[9] + team[0].stats[19]) / 2;
					team[0].stats[20] += (team[0].stats[10] + team[0].stats[20]) / 2;
					team[0].stats[21] += (team[0].stats[11] + team[0].stats[21]) / 2;
					team[0].stats[22] += (team[0].stats[12] + team[0].stats[22]) / 2;
					team[0].buffs[0][0] = 1;
				}
            } else if (itemNames[itemId - 1].equals("超兴奋剂")) {
				if (team[0].stats[3] > 0) {
					GameMenuScreen.applyEquipBonus(team[0]);
					team[0].stats[19]	+= team[0].stats[9] + team[0].stats[19];
					team[0].stats[20] += team[0].stats[10] + team[0].stats[20];
					team[0].stats[21] += team[0].stats[11] + team[0].stats[21];
					team[0].stats[22] += team[0].stats[12] + team[0].stats[22];
					team[0].buffs[0][0] = 1;
				}

			}
            // Only type-3 items are used up. The count drops even when HP was 0 and no effect
            // applied.
            if (itemTypes[itemId - 1] == 3) {
				System.out.println("道具"+itemId+"减少1个");
				removeItem(itemId, 1);
			} else {
				System.out.println("道具"+itemId+"不减少");
            }
		}
	}

	public static int countItem(int itemId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return 0;
		}
		int total = 0;
		// Adds up every row with the id, skipping null rows, so split stacks count together.
		for (int idx = 0; items != null && idx < items.length; idx++) {
			if (items[idx] == null) {
				continue;
			}
			if (items[idx][0] == itemId) {
				total += items[idx][1];
			}
		}
		return total;
	}

	public static Actor[] getParty() {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return null;
		}
		return party;
	}

	public static int getEquipEffect(int equipId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return 0;
		}
		// equipId is 1-based, and 0 or below means no equipment and gives 0. The effect table is
		// loaded on first use.
		if (equipId <= 0) {
			return 0;
		}
        if (equipEffects == null) {
			String equipStr = GraphicsUtil.readText("/txt/equip.txt");
			equipEffects = GraphicsUtil.readShortTable(equipStr, "equipEffect:", "end", "=");
		}
		return equipEffects[equipId - 1][0];
	}

	public static int getEquipParam(int equipId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return 0;
		}
		if (equipId <= 0) {
			return 0;
		}
        // Same lazy load as getEquipEffect, but returns column 1, the effect parameter.
        if (equipEffects == null) {
			String equipStr = GraphicsUtil.readText("/txt/equip.txt");
			equipEffects = GraphicsUtil.readShortTable(equipStr, "equipEffect:", "end", "=");
		}
		return equipEffects[equipId - 1][1];
	}

	public static short[] getEquipAddSub(int equipId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return null;
		}
		if (equipId <= 0) {
			return null;
		}
        if (equipAddSub == null) {
			String equipStr = GraphicsUtil.readText("/txt/equip.txt");
			equipAddSub = GraphicsUtil.readShortTable(equipStr, "equipAddSub:", "end", "=");
		}
		// Only effect kind 6 has an add/sub row. Its parameter is a 0-based row index, so
		// equipment whose row is (6,2) returns equipAddSub[2]. Other kinds give null.
		switch (getEquipEffect(equipId)) {
		case 6:
			return equipAddSub[getEquipParam(equipId)];
		}

		return null;
	}

	public static void addEvent(int scriptId) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
		// Ids of 0 or below are refused, which keeps 0 from being recorded as a finished event.
		if (scriptId > 0) {
			if (GameMIDlet.self.debug) {
				System.out.println("加入id=" + scriptId + "的结束事件");
			}
            triggeredEvents = GraphicsUtil.appendShort(triggeredEvents, scriptId);
        } else if (GameMIDlet.self.debug) {
			System.out.println("不能加入id=0的事件");
		}
	}

	public static boolean hasEvent(int scriptId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return false;
		}
		// Looks up scriptId among the recorded finished events.
		if (GraphicsUtil.containsShort(triggeredEvents, scriptId)) {
			return true;
		}
		return false;
	}

    public static Actor createPartyMember(int roleId) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return null;
		}
		Actor role = null;
		String roleInfo = GraphicsUtil.readText("/txt/role.txt");
		// The roleBody table is re-read from role.txt on every call. Row roleId-1 gives the
		// resource in column 0, and two further columns feed the constructor or animation lookup.
		String[][] roleData = GraphicsUtil.readStringTable(roleInfo, "roleBody:", "end", "=");
		// Column 0 of the roleBody row chooses how the actor is built. .png and .ps files give a
		// plain Actor, and .ani files give an AnimatedFighter. roleId is 1-based.
		if (roleData[roleId - 1][0].toLowerCase().endsWith(".png")||roleData[roleId - 1][0].toLowerCase().endsWith(".ps")) {
			role = new Actor(GraphicsUtil.loadImage(roleData[roleId - 1][0]), Integer
					.parseInt(roleData[roleId - 1][1]), Integer
					.parseInt(roleData[roleId - 1][2]));
			role.setActive(true);
		}else if (roleData[roleId - 1][0].toLowerCase().endsWith(".ani")) {
            Animation aniSpLib = SpLibRegistry.getSpLib(roleData[roleId - 1][0], roleData[roleId - 1][1]);
			role = new AnimatedFighter();
			((AnimatedFighter)role).setAnimation(aniSpLib);//载入Animation资源
			((AnimatedFighter)role).setActive(true);
        } else if (GameMIDlet.self.debug) {
			System.out.println("未知的精灵图片格式："+roleData[roleId - 1][0]);
		}
		if (role == null) role = new Actor(); // an unknown body format joins without a picture
		// Whichever branch ran, the actor starts on action 0. It is named from roleNames and
		// placed on side 1, then its stats are loaded.
		role.setAction(0);

		role.roleId = (byte) roleId;
        role.name = roleNames[role.roleId - 1];
		role.side = 1;
		loadMemberStats(role);
		return role;
	}

    public static void loadMemberStats(Actor member) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        // Stats come from the in-memory members record when one exists, which is how saved stats
        // survive a reload. Otherwise they come from actor.txt's baseInfo list.
        String roleText = GraphicsUtil.readText("/txt/actor.txt");
		String record = GraphicsUtil.getSection(roleText, "actor:", "actorend");
		if (record != null) {
            DataRecord meta = findMember(member.roleId);
			if (meta != null) {
				if (GameMIDlet.self.debug) {
					System.out.println("角色" + member.roleId + "从内存数据里获得");
				}
                // The member shares the record's array, so the record and the actor stay in step.
                member.stats = (meta.values);
                if (member.roleId == 1) {
					member.roleType = 1;
                } else {
					member.roleType = 2;
				}
			} else {
				if (GameMIDlet.self.debug) {
					System.out.println("角色" + member.roleId + "从文本数据里获得");
				}
				// baseInfo values are copied into a fresh 25-slot array. Slots past the list
				// length stay 0, and a new 7x2 buff table is created.
				int[] baseStats = GraphicsUtil.readIntList(record, "baseInfo:", "end", "=");

				member.stats = new int[25];
				System.arraycopy(baseStats, 0, member.stats, 0, baseStats.length);
				member.buffs = new byte[7][2];
				if (member.roleId == 1) {
					member.roleType = 1;
				} else {
					member.roleType = 2;
				}
			}
			// 清除临时增益值
            member.stats[16] = member.stats[17] = member.stats[18] = 0;
			member.stats[19] = member.stats[20] = member.stats[21] = member.stats[22] = member.stats[23] = member.stats[24] = 0;
			// Registering the member here creates its members record the first time the role is
			// seen.
			syncMembers(new Actor[] { member });
		}
	}

	public static void addPartyMember(Actor member) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        // The party array grows by one slot, and the new member is always placed last.
        if (party == null) {
			party = new Actor[1];
		} else {
			Actor[] ss = new Actor[party.length + 1];
			System.arraycopy(party, 0, ss, 0, party.length);
			party = ss;
		}
		party[party.length - 1] = member;

        if (member.stats == null) {
			loadMemberStats(member);
		}
		member.prepare();
		member.standalone = false;
		// The leader's trail is created on the first add and refreshed on later adds.
		// updateFollowers then reads it to place followers.
		if (party[0].trail == null) {
			party[0].createTrail();

		} else {
			party[0].refreshTrail();

		}
		updateFollowers();
		// partyIds gets the role only once, so rebuilding a loaded party from partyIds does not
		// duplicate entries.
		if (!GraphicsUtil.containsByte(partyIds, member.roleId)) {
			partyIds = GraphicsUtil.appendByte(partyIds, member.roleId);
		}
	}

	public static void removePartyMember(int roleId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// Matches by roleId. Members after the removed one shift one place left, and the array is
		// then cut by one, which also drops a member that was already last.
		for (int i = 0; i < party.length; i++) {
			if (party[i].roleId == roleId) {
				Actor member = party[i];
				boolean shifting = false;
				// 后面的队员依次前移
				for (int j = 0; party != null && j < party.length; j++) {
					if (shifting) {
						if (j < party.length - 1) {
							party[j] = party[j + 1];
						} else {
							party[j] = null;
						}
					} else if (party[j] == member && j < party.length - 1) {
						party[j] = party[j + 1];
						shifting = true;
					}
				}
				Actor[] ss = new Actor[party.length - 1];
				System.arraycopy(party, 0, ss, 0, party.length - 1);
				party = ss;
				// The new leader's trail is refreshed. The removed actor is reset to action 0 at
				// the scene entry point and its id is dropped from partyIds.
				ss[0].refreshTrail();
				member.setAction(0);
				member.originX = GameCanvas.instance.game.scene.entryX;
				member.originY = GameCanvas.instance.game.scene.entryY;
				for (int j = 0; j < partyIds.length; j++) {
					if (partyIds[j] == member.roleId) {
						partyIds = GraphicsUtil.removeByteAt(partyIds, j);
						break;
					}
				}
				System.gc();
				return;
			}
		}
	}

	public static void updateFollowers() {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return;
		}
        // Follower n (counting from 1) copies x, y and facing from trail entry n*followGap. With
        // followGap 4, the first follower reads entry 4 and the second entry 8.
        int followIdx = 0;
		short[][] history = party[0].trail;
		for (int i = 0; party != null && i < party.length; i++) {
			if (i == 0) {
				continue;//跟随主角
			}
			party[i].x = history[(followIdx + 1) * followGap][0];
			party[i].y = history[(followIdx + 1) * followGap][1];
			party[i].setFacing(history[(followIdx + 1) * followGap][2]);
			// Follower animation advances only on frames that are a multiple of that follower's
			// frameDelay.
			if (GameCanvas.instance.game != null && GameCanvas.instance.frameCount
					% party[i].frameDelay == 0)
				party[i].advanceFrame();
			followIdx++;
		}
	}

	/**
	 * Clears story flags, events, party, items, recruits, money and member records. Crystals, bag
	 * arrays, map and crystal progress, level and income are left as they are.
	 */
	public static void resetGameState() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		subMode = 0;
		mode = 0;
		itemIds = null;
		switchesA = null;
		switchesB = null;
		triggeredEvents = null;
		switchesC = null;
		switchesD = null;
		partyIds = null;
		party = null;
		items = null;
		recruitedIds = null;
		money = 0;
		members = null;
	}

	/**
	 * followGap is the number of trail steps that spans followDistance at the given step size.
	 */
	public static void computeFollowGap(byte stepSize) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        // This is a rounding-up division of followDistance (15). For example, a stepSize of 4 gives 3
        // remainder 3, so followGap is 4, and a stepSize of 5 gives exactly 3.
        byte base = (byte) (followDistance / stepSize);
		int w = 0;
		byte rem = (byte) (followDistance % stepSize);
		if (rem <= 0) {
			w = 0;
		} else {
			w = 1;
		}
		followGap = (byte) (base + w);
	}

	public static DataRecord findMember(int id) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return null;
		}
		// Linear search on kind. Gives null when members is null or no record has that id.
		for (int item = 0; members != null && item < members.length; item++) {
			if (members[item].kind == id) {
				return members[item];
			}
		}
		return null;
	}

	public static void syncMembers(Actor[] team) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
        boolean exists = false;
		// An existing record is pointed at the actor's stats array. A missing role with roleId
		// above 0 gets a new record that also holds the actor's current position and facing.
		for (int m = 0; team != null && m < team.length; m++) {
			System.out.println("更新角色" + team[m].roleId + "的状态数据");
			exists = false;
			for (int slot = 0; members != null && slot < members.length; slot++) {
				if (members[slot].kind == team[m].roleId) {
					exists = true;
					members[slot].values = (team[m].stats);
					System.out.println("技能=" + GraphicsUtil.arrayToString(null));
					break;
				}
			}
			if (!exists) {
				if (team[m].roleId > 0) {
					System.out.println("添加人物");
					if (members == null) {
						members = new DataRecord[1];
					} else {
						DataRecord[] ss = new DataRecord[members.length + 1];
						System.arraycopy(members, 0, ss, 0, members.length);
						members = ss;
					}
					members[members.length - 1] = new DataRecord();
					members[members.length - 1].kind = team[m].roleId;
					members[members.length - 1].values = (team[m].stats);
					members[members.length - 1].posX = team[m].x;
					members[members.length - 1].posY = team[m].y;
					members[members.length - 1].flags = team[m].facing;
					System.out.println("技能=" + GraphicsUtil.arrayToString(null));
				}
			}
		}
	}

	/**
	 * 保存游戏
	 */
	public static boolean saveGame() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return false;
		}
		// Syncing first makes members carry the party's current stats into the record.
		syncMembers(party);
		RecordStore store = null;
		byte partyCount = 0;
		int flagCount = 0;
		try {
			// Opening, closing, deleting and recreating the store leaves it empty, so the record
			// added below is the only one. loadGame reads that record as the first it enumerates.
			store = RecordStore.openRecordStore(saveStoreName, true);
			store.closeRecordStore();
			RecordStore.deleteRecordStore(saveStoreName);
			store = RecordStore.openRecordStore(saveStoreName, true);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try {
			// The write order is the file format. loadGame reads the same fields in the same
			// order, so any change must be made in both methods.
			dos.writeByte(chapter);
            if(GameState.mode == 0) {
			dos.writeByte(savedMapId);
			}else {
			// Saves made outside mode 0 store savedMapId as 9. loadGame also forces 9 whenever the
			// stored mode is non-zero.
			dos.writeByte(9);
			}
			// 需要存储音乐配置选项
			dos.writeByte(GameMIDlet.self.playMusic ? 1 : 0);
			// Lists use a one-byte count, except crystals, recruitedIds and bagCrystalIndex, which
			// use a short count. loadGame reads counts with the signed readByte, so a one-byte
			// count reads back as intended only up to 127.
			flagCount = itemIds != null ? itemIds.length : 0;
			dos.writeByte(flagCount);
			if (flagCount > 0) {
				dos.write(itemIds);
			}
			flagCount = switchesA != null ? switchesA.length : 0;
			dos.writeByte(flagCount);
			if (flagCount > 0) {
				for (int f = 0; f < flagCount; f++) {
					dos.writeShort(switchesA[f]);
				}
			}
			flagCount = switchesB != null ? switchesB.length : 0;
			dos.writeByte(flagCount);
			if (flagCount > 0) {
				for (int f = 0; f < flagCount; f++) {
					dos.writeShort(switchesB[f]);
				}
			}
			flagCount = triggeredEvents != null ? triggeredEvents.length : 0;
			dos.writeByte(flagCount);
			if (flagCount > 0) {
				for (int m = 0; m < flagCount; m++) {
					dos.writeShort(triggeredEvents[m]);
				}
			}
			flagCount = switchesC != null ? switchesC.length : 0;
			dos.writeByte(flagCount);
			if (flagCount > 0) {
				for (int n = 0; n < flagCount; n++) {
					dos.writeShort(switchesC[n]);
				}
			}
			flagCount = switchesD != null ? switchesD.length : 0;
			dos.writeByte(flagCount);
			if (flagCount > 0) {
				for (int n = 0; n < flagCount; n++) {
					dos.writeShort(switchesD[n]);
				}
			}
			// partyIds is written without a null check, so a party must exist before saving.
			dos.writeByte(partyIds.length);
			dos.write(partyIds);
			if (items != null) {
				dos.writeByte(items.length);
				for (int idx = 0; idx < items.length; idx++) {
					// Each item row is stored as a one-byte id followed by a short count.
					dos.writeByte(items[idx][0]);
					dos.writeShort(items[idx][1]);
				}
			} else {
				dos.writeByte(0);
			}

            // Negative money is replaced by 99999 before writing. loadGame applies the same rule
            // on reading.
            if (money < 0) {
				money = 99999;
			}

            dos.writeInt(money);
			// Each crystal row is written in full. loadGame reads rows of 9 shorts, the width
			// addCrystal builds.
			dos.writeShort(crystals != null ? crystals.length : 0);
			for (int m = 0; crystals != null && m < crystals.length; m++) {
				for (int n = 0; n < crystals[m].length; n++) {
					dos.writeShort(crystals[m][n]);
				}
			}
			dos.writeShort(recruitedIds != null ? recruitedIds.length : 0);
			for (int m = 0; recruitedIds != null && m < recruitedIds.length; m++) {
				dos.writeShort(recruitedIds[m]);
			}
			dos.writeShort(bagCrystalIndex != null ? bagCrystalIndex.length : 0);
			for (int m = 0; bagCrystalIndex != null && m < bagCrystalIndex.length; m++) {
				dos.writeShort(bagCrystalIndex[m]);
			}
			partyCount = bagSlots != null ? (byte) bagSlots.length : 0;
			dos.writeByte(partyCount);
			for (int m = 0; bagSlots != null && m < bagSlots.length; m++) {
				dos.writeByte(bagSlots[m]);
			}
			partyCount = crystalUnlocked != null ? (byte) crystalUnlocked.length : 0;
			dos.writeByte(partyCount);
			for (int m = 0; crystalUnlocked != null && m < crystalUnlocked.length; m++) {
				dos.writeByte(crystalUnlocked[m]);
			}
			partyCount = mapUns != null ? (byte) mapUns.length : 0;
			dos.writeByte(partyCount);
			for (int m = 0; mapUns != null && m < mapUns.length; m++) {
				dos.writeByte(mapUns[m]);
			}

			partyCount = flagsExt != null ? (byte) flagsExt.length : 0;
			dos.writeByte(partyCount);
			for (int m = 0; flagsExt != null && m < flagsExt.length; m++) {
				dos.writeByte(flagsExt[m]);
			}
            dos.writeByte(mode);
			dos.writeShort(levelCap);

            // Each member record is stored as kind, value count, the int values, then x and y as
            // shorts and facing as a byte.
            partyCount = members != null ? (byte) members.length : 0;
			dos.writeByte(partyCount);//写入角色存档数
			for (int m = 0; members != null && m < members.length; m++) {
				dos.writeByte(members[m].kind);
				System.out.println("写队员id=" + members[m].kind);
				dos.writeByte(members[m].values.length);
				for (int n = 0; n < members[m].values.length; n++) {
					dos.writeInt(members[m].values[n]);
				}

				// 储存队长当前的坐标（主角位置）
				if (members[m].kind == party[0].roleId) {
                    if (mode == 0) {
						members[m].posX = party[0].x;
						members[m].posY = party[0].y;
					} else {
						members[m].posX = 95;
						members[m].posY = 120;
					}
					members[m].flags = party[0].facing;
				}

				dos.writeShort(members[m].posX);
				dos.writeShort(members[m].posY);
				dos.writeByte(members[m].flags);
			}
            // The trailing bytes and ints must stay in this order to match the end of loadGame.
            dos.writeByte(level);
			dos.writeByte(ticks);
			dos.writeInt(moneyIncome);
			dos.writeByte(bagSize);
			dos.writeByte(equipSlots);
			dos.writeShort(liveBackScene);
			dos.writeByte(liveBackPos);
			dos.writeByte(subMode);

            byte[] data = bos.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return false;
	}

    /**
     * Opens the store without creating it and reads its first record. A missing store or an empty
     * store returns false and leaves all fields as they were.
     */
    private static boolean loadGame(String str) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return false;
		}
        // 尝试读档
		RecordStore store = null;
		RecordEnumeration re = null;
		byte[] data = null;

        int partyCount = 0;
		byte expCount = 0;
		try {
			store = RecordStore.openRecordStore(str, false);
			re = store.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				data = store.getRecord(re.nextRecordId());
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

		if (data != null) {
			// 恢复存储的数据
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteStream);
			try {

				chapter = in.readByte();
				savedMapId = in.readByte();
                // 读取音乐配置
				GameMIDlet.self.playMusic = in.readByte() == 1;

                // For these byte-counted lists, a count of 0 does not clear the field, so a list
                // from earlier play is kept. The short-counted lists and the byte lists from
                // bagSlots onward are always reallocated.
                partyCount = in.readByte();
				if (partyCount > 0) {
					itemIds = new byte[partyCount];
					for (int i = 0; i < partyCount; i++) {
						itemIds[i] = in.readByte();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					switchesA = new short[partyCount];
					for (int i = 0; i < partyCount; i++) {
						switchesA[i] = in.readShort();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					switchesB = new short[partyCount];
					for (int i = 0; i < partyCount; i++) {
						switchesB[i] = in.readShort();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					triggeredEvents = new short[partyCount];
					for (int i = 0; i < partyCount; i++) {
						triggeredEvents[i] = in.readShort();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					switchesC = new short[partyCount];
					for (int i = 0; i < partyCount; i++) {
						switchesC[i] = in.readShort();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					switchesD = new short[partyCount];
					for (int i = 0; i < partyCount; i++) {
						switchesD[i] = in.readShort();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					partyIds = new byte[partyCount];
					for (int i = 0; i < partyIds.length; i++) {
						partyIds[i] = in.readByte();
					}
				}
				partyCount = in.readByte();
				if (partyCount > 0) {
					items = new short[partyCount][2];
					for (int i = 0; i < items.length; i++) {
						items[i][0] = in.readByte();
						items[i][1] = in.readShort();
					}
				}

				money = in.readInt();
				if (money < 0) {
					money = 99999;
				}
				partyCount = in.readShort();
				// Rows are read back 9 shorts wide, matching the width addCrystal builds.
				crystals = new short[partyCount][9];
                for (int k = 0; crystals != null && k < crystals.length; k++) {
					for (int n = 0; n < crystals[k].length; n++) {
						crystals[k][n] = in.readShort();
					}
				}
				partyCount = in.readShort();
				recruitedIds = new short[partyCount];
				for (int k = 0; recruitedIds != null && k < recruitedIds.length; k++) {
					recruitedIds[k] = in.readShort();
				}
				partyCount = in.readShort();
				bagCrystalIndex = new short[partyCount];
				for (int k = 0; bagCrystalIndex != null && k < bagCrystalIndex.length; k++) {
					bagCrystalIndex[k] = in.readShort();
				}

				partyCount = in.readByte();
				bagSlots = new byte[partyCount];
				for (int k = 0; bagSlots != null && k < bagSlots.length; k++) {
					bagSlots[k] = in.readByte();
				}

				partyCount = in.readByte();
				crystalUnlocked = new byte[partyCount];
				for (int k = 0; crystalUnlocked != null && k < crystalUnlocked.length; k++) {
					crystalUnlocked[k] = in.readByte();
				}

				// 读取地图解锁数据
				partyCount = in.readByte();
				mapUns = new byte[partyCount];
				for (int k = 0; mapUns != null && k < mapUns.length; k++) {
					mapUns[k] = in.readByte();
				}

                partyCount = in.readByte();
				flagsExt = new byte[partyCount];
				for (int k = 0; flagsExt != null && k < flagsExt.length; k++) {
					flagsExt[k] = in.readByte();
				}

                GameState.mode = in.readByte();
				levelCap = in.readShort();

                // A zero member count keeps the old members array. A record with a zero value
                // count gets no values array.
                partyCount = in.readByte();
				if (partyCount > 0) {
					members = null;

					members = new DataRecord[partyCount];
					for (int k = 0; members != null && k < members.length; k++) {
						members[k] = new DataRecord();
						members[k].kind = in.readByte();
						expCount = in.readByte();
						if (expCount > 0) {
							members[k].values = new int[expCount];
							for (int j = 0; j < expCount; j++) {
								members[k].values[j] = in.readInt();
							}
						}
						members[k].posX = in.readShort();
						members[k].posY = in.readShort();
						members[k].flags = in.readByte();
					}
				}
				level = in.readByte();
				ticks = in.readByte();
				moneyIncome = in.readInt();
				bagSize = in.readByte();
				equipSlots = in.readByte();
				liveBackScene = in.readShort();
				liveBackPos = in.readByte();
				subMode = in.readByte();
                // Saves made outside mode 0 come back on map 9, with the first record's position
                // set to (95,120) and mode reset to 0.
                if (GameState.mode != 0) {
					savedMapId = 9;
					members[0].posX = 95;
					members[0].posY = 120;
					GameState.mode = 0;
            }
				store.closeRecordStore();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
				return false;
			} catch (RecordStoreException e) {
				e.printStackTrace();
				return false;
			}
			// Any store other than the win save marks loadedFromOtherSave. Nothing here ever
			// resets it to false.
			if (!str.equals(winSaveName))
				loadedFromOtherSave = true;
            return true;
		} else {
			return false;
		}
	}

	public static void penalizeDefeat() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
        }
		// Integer halving, so 15 becomes 7. HP and MP are refilled to the base maxima in stats[4]
		// and stats[6], without the equipment bonuses.
		money = money / 2;
        for (int i = 0; party != null && i < party.length; i++) {
			if (party[i].stats != null) {
				party[i].stats[3] = party[i].stats[4];
				party[i].stats[5] = party[i].stats[6];
			}
		}
	}

	/**
	 * One row of 9 shorts per owned crystal. Column 0 is the 0-based crystal id, 2 and 3 come from
	 * the base and sub tables, 4 and 5 hold the same random roll, and 8 starts at 20. Column 7 is
	 * set to 1 by initNewGame for crystals placed in the starting bag.
	 */
	public static short[][] crystals;

	public static boolean hasRecruit(int scriptId) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return false;
		}
		// Linear search for an exact id match. Null or empty recruitedIds gives false.
		for (int idx = 0; recruitedIds != null && idx < recruitedIds.length; idx++) {
			if (recruitedIds[idx] == scriptId) {
				return true;
			}
		}
		return false;
	}

	public static void loadCrystalData() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// Loaded only once, while crystalNames is null.
		if (crystalNames == null) {
			String crystalStr = GraphicsUtil.readText("/txt/crystal.txt");
			crystalNames = GraphicsUtil.readStringList(crystalStr, "crystalName:", "end", "=");
			crystalTypes = GraphicsUtil.getByteList(crystalStr, "crystalType:", "end", "=");
			crystalSeries = GraphicsUtil.getByteList(crystalStr, "crystalSeries:", "end", "=");
			crystalBase = GraphicsUtil.getByteTable(crystalStr, "crystalBase:", "end", "=");
			crystalSub = GraphicsUtil.readShortTable(crystalStr, "crystalSub:", "end", "=");
			crystalNotes = GraphicsUtil.readStringList(crystalStr, "crystalNote:", "end", "=");
			crystalBuyPrices = GraphicsUtil.readIntList(crystalStr, "crystalBuyPrice:", "end", "=");
			compoundCrystals = GraphicsUtil.getByteTable(crystalStr, "compoundCrystal:", "end", "=");
			seriesList = GraphicsUtil.getByteTable(crystalStr, "SeriesList:", "end", "=");
		}
	}
	/**
	 * crystalId is 0-based and indexes every crystal table. A sub value of 0 is replaced by a
	 * random 1 to 7. Columns 4 and 5 get one roll from the crystalSub range.
	 */
	public static void addCrystal(int crystalId) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		loadCrystalData();
		if (crystals == null) {
			crystals = new short[1][9];
			crystals[0][0] = (short) crystalId;
			crystals[0][1] = 1;
			crystals[0][2] = crystalBase[crystalId][0];
			crystals[0][3] = crystalSub[crystalId][0];
			if (crystals[0][3] == 0) {
				int idx = randomInRange(1, 7);
				crystals[0][3] = (short) idx;
			}
			int slot = randomInRange(crystalSub[crystalId][1], crystalSub[crystalId][2]);
			crystals[0][4] = (short) slot;
			crystals[0][5] = (short) slot;
			crystals[0][6] = 0;
			crystals[0][7] = 0;
			crystals[0][8] = 20;
        } else {
			// The list stops growing at 255 rows. The crystal is still marked in crystalUnlocked
			// below even when it was not added.
			if (crystals.length < 255) {
				short[][] ss = new short[crystals.length + 1][9];
				System.arraycopy(crystals, 0, ss, 0, crystals.length);
				ss[ss.length - 1][0] = (short) crystalId;
				ss[ss.length - 1][1] = 1;
				ss[ss.length - 1][2] = crystalBase[crystalId][0];
				ss[ss.length - 1][3] = crystalSub[crystalId][0];
                if (ss[ss.length - 1][3] == 0) {
					int idx = randomInRange(1, 7);
					ss[ss.length - 1][3] = (short) idx;
				}
				int slot = randomInRange(crystalSub[crystalId][1], crystalSub[crystalId][2]);
				ss[ss.length - 1][4] = (short) slot;
				ss[ss.length - 1][5] = (short) slot;
				ss[ss.length - 1][6] = 0;
				ss[ss.length - 1][7] = 0;
				ss[ss.length - 1][8] = 20;
                crystals = ss;
            }
        }
		crystalUnlocked[crystalId] = 1;
	}

	private static Random random = new Random();

	private static int randomInRange(int min, int max) {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return 0;
		}
		// The remainder can be negative, and abs folds it back into range. For example, min 1 and
		// max 7 gives a remainder from -6 to 6, abs 0 to 6, and a result of 1 to 7 inclusive.
		int i = Math.abs(random.nextInt() % (max - min + 1)) + min;
		return i;
	}

	public static void removeCrystal(int idx) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// Bag indices above idx drop by one so they keep naming the same crystals after the row is
		// removed and later rows shift up.
		if (bagCrystalIndex != null) {
			for (int i = 0; i < bagCrystalIndex.length; i++) {
				if (bagCrystalIndex[i] <= idx) {
					continue;
				}
				--bagCrystalIndex[i];
			}
		}
		crystals = GraphicsUtil.removeRowAt(crystals, idx);
	}

	public static int getMapExploredPercent() {
        if (integrityTokenB != SplashScreen.keyTable[19]) {
			return 0;
		}
        int count = 0;
		if (mapUns == null) {
			return 0;
		}
		for (int idx = 0; idx < mapUns.length; idx++) {
			if (mapUns[idx] != 0) {
				count++;
			}
		}
		// Integer percentage of non-zero cells. For example, 6 of 24 cells gives 25.
		int ratio = count * 100 / mapUns.length;
		return ratio;
	}

	public static int getCrystalCollectedPercent() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return 0;
		}
		int count = 0;
		if (crystalUnlocked == null) {
			return 0;
		}
		for (int idx = 0; idx < crystalUnlocked.length; idx++) {
			if (crystalUnlocked[idx] != 0) {
				count++;
			}
		}
		// Same integer percentage over the 82 crystal flags. For example, 41 unlocked gives 50.
		int ratio = count * 100 / crystalUnlocked.length;
		return ratio;
	}

	public static String[] tips;
	private static String currentTip;
	private static short tipX;

	public static void pickTip() {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		// A new tip is chosen only when none is scrolling. It starts at the right screen edge.
		if (currentTip == null && tips != null) {
			Random rnd = new Random(System.currentTimeMillis());
			int idx = Math.abs(rnd.nextInt()) % tips.length;
			currentTip = tips[idx];
			tipX = screenWidth;
        }
    }

	public static void drawTip(Graphics g) {
        if (integrityTokenA != SplashScreen.keyTable[18]) {
			return;
		}
		if (currentTip != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
            // In view mode 2 the tip is drawn three font lines plus 12 pixels down, and otherwise
            // 2 pixels from the top.
            if (GameCanvas.instance.game.scene.viewMode == 2) {
				g.drawString(currentTip, tipX, GraphicsUtil.font.getHeight() * 3 + 12, Graphics.TOP | Graphics.LEFT);
            } else {
				g.drawString(currentTip, tipX, 2, Graphics.TOP | Graphics.LEFT);
			}
			// Moves 3 pixels left per call. The tip is dropped once it is fully off the left edge.
			// For example, a 60-pixel tip starting at 240 ends at -63, after which pickTip may
			// choose another.
			tipX = (short) (tipX - 3);
			if (tipX < 0 && Math.abs(tipX) > GraphicsUtil.font.stringWidth(currentTip)) {
				currentTip = null;
				tipX = screenWidth;
			}
		}
	}

}
