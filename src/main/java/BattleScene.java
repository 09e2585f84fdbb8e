/*
 * Runs one turn-based battle on the canvas, from a loading screen through commands, animated
 * actions, damage, status effects, rewards and a revive prompt. init() reads positions, enemy
 * templates, skill tables and role animations from text resources, sorts every combatant by speed
 * into actionOrder and sets battleState to 1. paint() draws each frame and advances turnTimer
 * every second frame; when an action reaches 20 ticks it calls nextTurn(), which picks the next
 * actor, loads that actor's effect script and moves between states 2 and 3 until one side has no
 * HP left. HP is snapshotted at each action start so the pop-up numbers can show the change. Most
 * methods return early unless a static guard value equals the matching SplashScreen.keyTable
 * entry.
 */
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
	/**
	 * paint draws only the loading sword while this is 0, and sets it to 1 once startRequested is
	 * true and shownProgress has reached 100.
	 */
	public byte introState; // 0-载入动画 1-战斗中
	/**
	 * paint holds the loading screen, even at full progress, until this is true.
	 */
	boolean startRequested = false; // 载入完成后允许进入战斗
	/**
	 * init raises this in steps (0, 20, 30, 50, 70, 90, 100) as each loading stage finishes; paint
	 * moves shownProgress toward it.
	 */
	private byte progressTarget; // 载入进度
	private byte shownProgress; // 当前显示的载入进度
	/**
	 * Both sword images are loaded when the object is built and set to null when the intro ends.
	 */
	Image startImage = GraphicsUtil.loadImage("/sys/sword.ps");
	Image endImage = GraphicsUtil.loadImage("/sys/swordred.ps");
	private short screenWidth = GameState.screenWidth;
	private short screenHeight = GameState.screenHeight;
	/**
	 * nextTurn moves between 1, 2 and 3; updateBuffs sets 6 when poison ticked; nextTurn sets 8
	 * when every role has 0 HP, unless forceDefeat sends it straight to lose() and 5.
	 */
	public byte battleState; // 1-选择指令 2-我方行动 3-敌方行动 4-胜利 5-失败 6-持续伤害 7-游戏结束 8-复活询问
	/**
	 * drawInterface reads these values only while battleState is 1.
	 */
	public byte menuState; // 0-主菜单 1-选择攻击目标 2-选择魔石 21-选择魔石目标 3-选择道具 31-选择道具目标
	private Image battleMapImage; // 战斗场景背景图片
	private Image fingerImage; // 手指图片
	private Image bottomBarImage; // 底部菜单背景图片
	private Image costBarImage; // 消耗条图片
	private Image mpApLabelImage; // MP/AP标签图片
	private Image unselectedImage; // 未选择图片
	private Animation cursorAni; // 光标动画
	private byte cursorFrame; // 光标动画帧
	private Image smallIconImage; // 小图标图片
	private Image selectArrowImage; // 选择箭头图片
	private Image whiteNumberImage; // 白色数字图片
	private Image blackNumberImage; // 黑色数字图片
	private Image addDelImage; // 增加/删除图标
	private Image[] itemIcons; // 物品图标数组
	private short roleHeight; // 角色高度
	private Image topBarImage; // 状态栏图片
	private Image gameOverImage; // 游戏结束界面图片
	private Image[] enemyImages; // 敌人图片数组
	private String[] enemyTypeNames; // 全部敌人类型的名称
	/**
	 * One row per enemy: the template's data list followed by eight runtime slots. Index 0 is
	 * current HP, 10 the HP at the start of the current action, 11 the on-field flag, 12 and 13 an
	 * attack modifier and its remaining rounds, with 14/15 and 16/17 as two more value and round
	 * pairs.
	 */
	public int[][] enemyStats; // 敌人能力数值
	private String[] enemyNames; // 敌人名称数组
	private byte[][] dropItems; // 敌人掉落ID
	private byte[][] dropItemTypes; // 敌人掉落类型：1-魔石 2-装备 3-道具
	private short[][] dropRates; // 各敌人各物品的掉落率
	private String[] enemyImgNames; // 敌人图片名称数组
	private byte[][] enemySkills; // 敌人技能
	/**
	 * Seven [level, rounds] slots per enemy; slot 3 (curse) scales damage taken, 4 is poison and 5
	 * (silence) blocks enemy skills.
	 */
	private byte[][][] enemyBuffs; // 敌人身上的Buff 第一位是等级 第二位是持续回合
	private byte animTick; // 动画帧计数
	private boolean battleStarted = false; // 是否进入战斗
	public byte menuCursor; // 菜单光标位置
	/**
	 * Shared tick count for the running action; actSteps, effectSteps, headNums and
	 * damageFlashFrames all key their rows on its value.
	 */
	private int turnTimer; // 回合计时
	/**
	 * Per-target copies of enemy images with every non-transparent pixel turned opaque white,
	 * built in nextTurn and drawn on damage frames.
	 */
	private int[][] enemyFlashPixels; // 敌人闪烁像素
	private byte[] enemyShake; // 敌人抖动偏移
	private byte[] roleOffsetX; // 我方X偏移
	private byte[] roleOffsetY; // 我方Y偏移
	private short barLength = 56; // 状态条长度
	private short hpBarW; // HP条长度
	private short mpBarW; // MP条长度
	private short apBarW; // AP条长度
	private Timer flashTimer; // 闪烁定时器
	private byte bobOffset; // 光标上下浮动偏移
	public String[] settlementTexts; // 结算文本数组
	public short settlementIndex; // 当前结算文本
	public String[] loseTexts; // 失败文本数组
	public byte loseIndex; // 当前失败文本
	private byte enemyIndex; // 当前行动的敌人
	private byte targetRoleIndex; // 敌人攻击的我方目标
	/**
	 * Rows of [id, speed] sorted by descending speed; ids below 10 index roles and 10 + i indexes
	 * enemy i. turnIndex walks through it once per round.
	 */
	private short[][] actionOrder; // 行动顺序：[编号, 速度]，编号10以上为敌人
	byte enemyCount = 0; // 敌人数量
	/**
	 * Role ids in the same order as actionOrder; the menu starts with the first living role in
	 * this list.
	 */
	public byte[] turnOrder; // 我方行动顺序
	public byte currentRoleIndex; // 当前角色在行动顺序中的位置
	private short[] enemyX = null; // 敌人X坐标
	private short[] enemyY = null; // 敌人Y坐标
	private byte turnIndex; // 回合内的行动索引
	private short[] roleX; // 我方X坐标
	private short[] roleY; // 我方Y坐标
	public boolean initFlag;
	private boolean resetFlag;
	public Actor[] roles; // 角色
	public byte currentRole; // 当前角色
	private byte[] skillFileIds; // 技能脚本编号
	private byte[] skillDirections; // 技能动画方向 2-左右翻转
	public byte[] skillTypes; // 技能类型:1-魔攻 2-技攻 3-治疗 4-解状态 5-吸取 6-BUFF 7-连续施放 8-特殊
	public byte[] skillAim; // 技能目标: 1-敌人 2-我方
	public short[] skillMpCost; // 技能MP消耗
	public short[] skillApCost; // 技能AP消耗
	public byte[] skillRange; // 技能范围: 1-单体 2-全体
	private short[] skillDamage; // 技能伤害百分比
	private int[] skillRevise; // 技能修正值
	public byte selectedEnemy;
	private String[] enemySkillNames; // 敌人技能名称数组
	private byte[] enemySkillFiles; // 敌人技能脚本编号
	private byte[] enemySkillTypes; // 敌人技能类型
	private int[] enemySkillDamage; // 敌人技能数值
	public byte itemCursor; // 道具光标
	public byte itemScroll; // 道具滚动
	private String[] equipNames; // 装备名称数组
	private short[][] equipEffects; // 装备效果
	private byte enemyActType; // 敌人行动类型: 0-物攻 1-技能
	private byte enemySkillId; // 敌人技能ID
	private byte[] enemyIds; // 敌人模板ID
	public byte[] presetEnemies; // 预设敌人ID数组
	private byte[] roleDrawOrder; // 我方绘制顺序
	/**
	 * Rows of [tick, action, action frame, X progress %, X offset, Y progress %, Y offset] that
	 * move the acting role between itself and its first target.
	 */
	private byte[][] actSteps; // 动作步骤
	/**
	 * Rows of [tick, frame, X progress %, X offset, Y progress %, Y offset] for the effect
	 * animation, read by drawEffect.
	 */
	private byte[][] effectSteps; // 特效步骤
	/**
	 * Damage is applied one tick before the first row's tick, and death blinking is scheduled one
	 * tick after the last row's tick.
	 */
	private byte[][] headNums; // 弹出数字的时间点和垂直偏移
	private byte[] damageFlashFrames; // 受击闪烁的帧
	private Image actEffectImage; // 动作特效图片
	private AnimationPlayer actAnimPlayer; // 特效播放器
	/**
	 * Cleared by nextTurn at each action start so the damage of one action is applied once.
	 */
	private boolean damageApplied; // 伤害是否已结算
	private boolean blinkScheduled; // 死亡闪烁是否已安排
	public boolean rewardEnabled; // 任务奖励启用标志
	public byte columnCount = 2;
	private short colWidth = 75;
	private short rowHeight = 82;
	private int spareCounter = 0;
	private int textColor = 0xffffff; // 文本颜色
	/**
	 * Damage from enemy physical attacks piles up here while buffSlot is nonzero; the next player
	 * hit adds accumDamage × buffSlot and resets it. Example: buffSlot 2 and 30 damage taken add
	 * 60 to the next hit.
	 */
	private int accumDamage; // 累积受到的伤害
	private byte buffSlot; // 累积伤害的反击倍数
	/**
	 * Null when the bag holds no item of type 3.
	 */
	byte[] usableItemIdx; // 战斗时可用道具的GameState.items索引
	/**
	 * Each entry is the crystal id plus one; refreshCrystalSkills copies this array reference into
	 * roles[0].skills.
	 */
	byte[] crystalSkillIds; // 已装备魔石对应的技能ID
	private String actorText; // 角色动作文本
	private String enemyAttackText; // 敌人攻击动作文本
	private boolean actAnimating; // 动作动画是否正在进行
	private byte actPhase; // 动作阶段：1-我方行动 2-敌方行动
	private static byte PHASE_PLAYER = 1;
	private static byte PHASE_ENEMY = 2;
	/**
	 * While set during a player action, paint stops advancing turnTimer so the blink finishes
	 * before the action ends.
	 */
	public boolean deathBlinking; // 死亡闪烁进行中
	boolean tipShowing = false; // 提示信息显示标志
	String tipText; // 提示信息文本
	short tipTimer; // 提示显示剩余时间
	private short tipScrollX = 0; // 提示滚动坐标
	private boolean criticalHit; // 暴击标志
	private Image buffIconImage; // 状态图标图片
	private boolean attackPending = false;
	private boolean skillUsed = false; // 敌人技能已施放
	private short[] levelUpStats; // 升级显示数值
	private Image levelUpImage; // 升级显示图片
	private short[][] levelUpPos; // 升级数值显示坐标
	/**
	 * Set by a type 7 skill around its two nested useSkill calls so that those calls refund their
	 * MP and AP cost before deducting it.
	 */
	private boolean chainCast = false; // 连续施放时不消耗MP/AP
	/**
	 * Set by an enemy poison skill; updateBuffs subtracts it from roles[0] once per round while
	 * poison lasts.
	 */
	private int dotDamage; // 我方中毒每回合伤害
	private Image cloudCursorImage; // 云光标图片
	byte dialogChoice; // 对话框选择 0-是 1-否
	/**
	 * Set when a revive request is started; drawReviveDialog then shows a waiting line and
	 * confirmRevive ignores input.
	 */
	private boolean sending; // 是否正在发送
	/**
	 * Guard values: every method that reads one returns early, giving false, null or 0 where it
	 * has a result, unless the value equals the SplashScreen.keyTable entry at the same index.
	 */
	public static int guardKey0 = 57858;
	public static int guardKey1 = 22066;
	public static int guardKey2 = 13055;
	public static int guardKey3 = 57743;
	public static int guardKey4 = 11267;
	public static int guardKey5 = 36485;
	public static int guardKey6 = 555;
	public static int guardKey7 = 30005;

	/**
	 * Resets the active touch button to 0; the battle data is loaded later by init().
	 */
	public BattleScene() {
		TouchButtons.setActiveButton(0);
	}

	/**
	 * True when a battle can pick enemies, either from presetEnemies or from the scene's enemy
	 * list.
	 */
	public final boolean hasEnemySource() {
		if (guardKey2 != SplashScreen.keyTable[2])
			return false;
		if (presetEnemies == null && GameState.sceneEnemies == null) {
			return false;
		}
		return true;
	}

	/**
	 * Creates a TransitionTask bound to this scene and keeps no reference to it.
	 */
	public final void startLoading() {
		if (guardKey5 != SplashScreen.keyTable[5])
			return;
		new TransitionTask(this);
	}

	/**
	 * roles must be set before this runs, since nearly every step sizes arrays by roles.length.
	 * Returns false if an enemy template section is missing, leaving the arrays partly filled.
	 */
	public final boolean init() {
		if (guardKey2 != SplashScreen.keyTable[2])
			return false;
		// Requests a collection and waits 300 ms before the large reads below.
		System.gc();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		refreshUsableItems();
		refreshCrystalSkills();
		if (topBarImage == null)
			topBarImage = GraphicsUtil.loadImage("/battle/zd_tiao.ps");
		if (GameMIDlet.self.debug)
			System.out.println("\u6218\u6597\u573a\u666f\u521d\u59cb\u5316");

		progressTarget = 0;
		// Column width is four character widths plus 20 px of margins; with a 12 px character that
		// is 68, and a 176 px screen then fits 2 columns.
		colWidth = (short) (15 + (GraphicsUtil.font.stringWidth("\u5b57") << 2) + 5);
		columnCount = (byte) (GameState.screenWidth / colWidth);
		rowHeight = (short) (15 + (GraphicsUtil.font.stringWidth("\u5b57") << 2) + 15 + 12);
		progressTarget = 20;

		// 加载战斗背景图
		if (GameState.sceneBattleBack != null) {
			// Names that end in .png or .ps are used as full paths; any other name is looked up
			// under /battlemap/.
			if (GameState.sceneBattleBack.toLowerCase().endsWith(".png")
					|| GameState.sceneBattleBack.toLowerCase().endsWith(".ps")) {
				battleMapImage = GraphicsUtil.loadImage(GameState.sceneBattleBack);
			} else {
				battleMapImage = GraphicsUtil.loadImageFromDir(GameState.sceneBattleBack, "/battlemap/");
			}
		}
		progressTarget = 30;

		// Per-role pixel nudges, used when an enemy hit pushes a role aside.
		roleOffsetX = new byte[roles.length];
		roleOffsetY = new byte[roles.length];
		fingerImage = GraphicsUtil.loadImage("/battle/finger.ps");

		// 加载战斗位置
		String posText = GraphicsUtil.readText("/txt/battlepos.txt");
		String teamText = GraphicsUtil.getSection(posText, "team:", "teamEnd");
		String enemyPosText = GraphicsUtil.getSection(posText, "enemy:", "enemyEnd");

		roleX = new short[roles.length];
		roleY = new short[roles.length];
		roleDrawOrder = null;
		// battlepos.txt has one section per party size; for one role single values are read and
		// the draw order is {0}. Above four roles the coordinates stay zero and roleDrawOrder
		// stays null, so drawRoles draws no role.
		if (roles.length == 1) {
			String posText1 = GraphicsUtil.getSection(teamText, "amount1:", "amount1End");
			roleX[0] = GraphicsUtil.getShort(posText1, "x");
			roleY[0] = GraphicsUtil.getShort(posText1, "y");
			roleDrawOrder = new byte[] { 0 };
		} else if (roles.length == 2) {
			String posText1 = GraphicsUtil.getSection(teamText, "amount2:", "amount2End");
			roleX = GraphicsUtil.getShortArray(posText1, "x");
			roleY = GraphicsUtil.getShortArray(posText1, "y");
			roleDrawOrder = GraphicsUtil.getByteArray(posText1, "drawOrder");
		} else if (roles.length == 3) {
			String posText1 = GraphicsUtil.getSection(teamText, "amount3:", "amount3End");
			roleX = GraphicsUtil.getShortArray(posText1, "x");
			roleY = GraphicsUtil.getShortArray(posText1, "y");
			roleDrawOrder = GraphicsUtil.getByteArray(posText1, "drawOrder");
		} else if (roles.length == 4) {
			String posText1 = GraphicsUtil.getSection(teamText, "amount4:", "amount4End");
			roleX = GraphicsUtil.getShortArray(posText1, "x");
			roleY = GraphicsUtil.getShortArray(posText1, "y");
			roleDrawOrder = GraphicsUtil.getByteArray(posText1, "drawOrder");
		}
		Random rand = null;
		// Without a preset list the enemy count and the enemy templates are both rolled from the
		// scene data.
		if (presetEnemies == null) {
			rand = new Random();
			rand.setSeed(System.currentTimeMillis());
			// Dividing by 21474836 maps the absolute random value onto 0..100. Above 66 the full
			// scene count is used, 34..66 one fewer, 1..33 two fewer (each only while at least one
			// enemy remains), and exactly 0 gives one enemy; scene count 4 with a roll of 50 gives
			// 3.
			int value = Math.abs(rand.nextInt()) / 21474836;
			// 随机决定敌人数量
			if (value > 66) {
				enemyCount = GameState.sceneEnemyCount;
			} else if (value > 33) {
				if (GameState.sceneEnemyCount > 1) {
					enemyCount = (byte) (GameState.sceneEnemyCount - 1);
				} else
					enemyCount = GameState.sceneEnemyCount;
			} else if (value > 0) {
				if (GameState.sceneEnemyCount > 2) {
					enemyCount = (byte) (GameState.sceneEnemyCount - 2);
				} else
					enemyCount = GameState.sceneEnemyCount;
			} else {
				enemyCount = 1;
			}
		} else {
			enemyCount = (byte) presetEnemies.length;
		}
		// Enemy coordinates come from the section matching the count; a count outside 1..4 leaves
		// enemyX and enemyY null.
		if (enemyCount == 1) {
			String posText1 = GraphicsUtil.getSection(enemyPosText, "amount1:", "amount1End");
			enemyX = GraphicsUtil.getShortArray(posText1, "x");
			enemyY = GraphicsUtil.getShortArray(posText1, "y");
		} else if (enemyCount == 2) {
			String posText1 = GraphicsUtil.getSection(enemyPosText, "amount2:", "amount2End");
			enemyX = GraphicsUtil.getShortArray(posText1, "x");
			enemyY = GraphicsUtil.getShortArray(posText1, "y");
		} else if (enemyCount == 3) {
			String posText1 = GraphicsUtil.getSection(enemyPosText, "amount3:", "amount3End");
			enemyX = GraphicsUtil.getShortArray(posText1, "x");
			enemyY = GraphicsUtil.getShortArray(posText1, "y");
		} else if (enemyCount == 4) {
			String posText1 = GraphicsUtil.getSection(enemyPosText, "amount4:", "amount4End");
			enemyX = GraphicsUtil.getShortArray(posText1, "x");
			enemyY = GraphicsUtil.getShortArray(posText1, "y");
		}

		// 加载敌人数据
		String enemyText = GraphicsUtil.readText("/txt/enemy.txt");
		enemyTypeNames = GraphicsUtil.readStringList(enemyText, "enemyName:", "end", "=");

		// All per-enemy arrays are sized to enemyCount so index i always means the same enemy.
		enemyStats = new int[enemyCount][];
		enemyNames = new String[enemyCount];
		dropItems = new byte[enemyCount][];
		dropItemTypes = new byte[enemyCount][];
		dropRates = new short[enemyCount][];
		enemyImages = new Image[enemyCount];
		enemyImgNames = new String[enemyCount];
		enemySkills = new byte[enemyCount][];
		enemyShake = new byte[enemyCount];
		// Seven buff slots per enemy, each [level, remaining rounds], all starting at 0.
		enemyBuffs = new byte[enemyCount][7][2];
		enemyIds = new byte[enemyCount];
		progressTarget = 50;

		for (int i = 0; i < enemyCount; i++) {
			byte index = 0;
			if (presetEnemies == null) {
				// 从场景敌人列表中随机取一个
				int segment = Integer.MAX_VALUE / GameState.sceneEnemies.length;
				index = (byte) (Math.abs(rand.nextInt()) / segment);
				index = GameState.sceneEnemies[index];
			} else {
				index = presetEnemies[i];
			}

			// Templates are found by section markers built from the id, such as enemy5: …
			// enemy5End.
			String enemyText0 = GraphicsUtil.getSection(enemyText, "enemy" + index + ":", "enemy" + index + "End");
			if (enemyText0 == null) {
				return false;
			}
			enemyIds[i] = index;

			int[] enemyAbilities = GraphicsUtil.readIntList(enemyText0, "data:", "dataEnd", "=");
			// The extra 8 slots hold the runtime values described at enemyStats, written below and
			// during battle.
			enemyStats[i] = new int[enemyAbilities.length + 8];
			System.arraycopy(enemyAbilities, 0, enemyStats[i], 0, enemyAbilities.length);
			// 上一次的HP
			enemyStats[i][10] = enemyStats[i][0];
			// 标记为出场的敌人
			enemyStats[i][11] = 1;

			dropItems[i] = GraphicsUtil.getByteArray(enemyText0, "item");
			dropItemTypes[i] = GraphicsUtil.getByteArray(enemyText0, "itemtype");
			dropRates[i] = GraphicsUtil.getShortArray(enemyText0, "itemrnd");

			enemySkills[i] = GraphicsUtil.getByteList(enemyText0, "skill:", "end", "=");
			// The enemy skill tables are read once, when the first enemy with a skill list is
			// loaded.
			if (enemySkills[i] != null && enemySkillNames == null) {
				String enemySkillText = GraphicsUtil.readText("/txt/enemyskill.txt");
				enemySkillNames = GraphicsUtil.readStringList(enemySkillText, "skillName:", "end", "=");
				enemySkillFiles = GraphicsUtil.getByteList(enemySkillText, "skillFile:", "end", "=");
				enemySkillTypes = GraphicsUtil.getByteList(enemySkillText, "skillType:", "end", "=");
				enemySkillDamage = GraphicsUtil.readIntList(enemySkillText, "skillDamage:", "end", "=");
			}

			// enemyTypeNames is 1-based by template id, hence index - 1.
			enemyNames[i] = enemyTypeNames[index - 1];
			enemyImgNames[i] = GraphicsUtil.readString(enemyText0, "img");

			// 同名图片共用
			for (int j = 0; j < i; j++) {
				if (enemyImgNames[i].equals(enemyImgNames[j])) {
					enemyImages[i] = enemyImages[j];
				}
			}

			// Only names not seen earlier in this battle are loaded, so enemies sharing an image
			// file share one Image.
			if (enemyImages[i] == null) {
				enemyImages[i] = GraphicsUtil.loadImage(enemyImgNames[i]);
			}
		}
		progressTarget = 70;

		loadSkillData();
		GameState.loadCrystalData();

		// 加载角色战斗动画
		String actorText = GraphicsUtil.readText("/txt/actor.txt");
		for (int i = 0; i < roles.length; i++) {
			// The section is taken from the top of actor.txt without reference to i, so every role
			// reads the same actor: section.
			String actorText1 = GraphicsUtil.getSection(actorText, "actor:", "end");
			roles[i].battleAniName = GraphicsUtil.readString(actorText1, "battleAni");
			Actor role = roles[i];
			role.actAnimPlayerRef = null;
			// Names not ending in .png are sprite-library animations, cached in SpLibRegistry; a
			// .png name becomes a single-image player.
			if (!role.battleAniName.toLowerCase().endsWith(".png")) {
				String path = role.battleAniName;
				int level = role.stats[0];
				String spLibPath = "/battle/role/";
				Animation spLib = null;
				boolean refUsed = false;
				// Animations are cached in SpLibRegistry by file name and reused across battles until
				// release() clears the cache.
				for (int i1 = 0; SpLibRegistry.spLibs != null && i1 < SpLibRegistry.spLibs.length; i1++) {
					if (SpLibRegistry.spLibs[i1].fileName.equals(path)) {
						if (GameMIDlet.self.debug)
							System.out.println("\u91cd\u7528\u65e7\u7684spLib:" + path);
						spLib = SpLibRegistry.spLibs[i1];
						refUsed = true;
						break;
					}
				}
				if (!refUsed) {
					if (GameMIDlet.self.debug)
						System.out.println("\u751f\u6210\u65b0\u7684spLib:" + path);
					spLib = new Animation();
					spLib.load(path);
					// 武器图片随等级变化
					if (spLib.imageNames != null && !GameMIDlet.self.moreSleep) {
						// Slot 1 of the image list is swapped for a weapon image chosen by level:
						// level 27 gives 27 / 13 + 1 = 3, so dao_3.ps. The swap is skipped when
						// moreSleep is set.
						spLib.imageNames[1] = "dao_" + (level / 13 + 1) + ".ps";
					}
					spLib.loadImages(spLibPath);
					if (GameMIDlet.self.cutSpLibImg)
						spLib.cutImages();

					// The cache grows one entry at a time by copying into a new array that is one
					// longer, and the new library goes in the last slot.
					if (SpLibRegistry.spLibs == null) {
						SpLibRegistry.spLibs = new Animation[1];
					} else {
						Animation[] newCache = new Animation[SpLibRegistry.spLibs.length + 1];
						System.arraycopy(SpLibRegistry.spLibs, 0, newCache, 0, SpLibRegistry.spLibs.length);
						SpLibRegistry.spLibs = newCache;
					}
					SpLibRegistry.spLibs[SpLibRegistry.spLibs.length - 1] = spLib;
				}
				// Each role gets its own player even when the library is shared, so frame state is
				// per role.
				role.actAnimPlayerRef = new AnimationPlayer(spLib);
			} else
				role.actAnimPlayerRef = new AnimationPlayer(GraphicsUtil.loadImage(role.battleAniName), 0, 0);
		}

		// 根据角色速度和敌人速度排行动顺序
		actionOrder = new short[enemyCount + roles.length][2];
		// Role speed is stats[13] plus stats[23]; enemy speed below is enemyStats[5], and enemy
		// ids start at 10 to keep both kinds in one list.
		for (int i = 0; roles != null && i < roles.length; i++) {
			actionOrder[i][0] = (short) i;
			actionOrder[i][1] = (short) (roles[i].stats[13] + roles[i].stats[23]);
		}
		int begin = roles.length;
		for (int i = 0; i < enemyCount; i++) {
			actionOrder[begin + i][0] = (short) (10 + i);
			actionOrder[begin + i][1] = (short) enemyStats[i][5];
		}

		// After sorting, index 0 holds the fastest combatant.
		sortBySpeed(actionOrder);
		// Collects just the role ids from the sorted list, in speed order.
		turnOrder = new byte[roles.length];
		byte index = 0;
		for (int i = 0; i < actionOrder.length; i++) {
			if (actionOrder[i][0] < 10) {
				turnOrder[index] = (byte) actionOrder[i][0];
				index++;
			}
		}
		currentRoleIndex = 0;
		currentRole = turnOrder[currentRoleIndex];
		// If the fastest role is already down, the menu starts with the first living role in
		// turnOrder; if none lives, the first entry stays.
		if (roles[currentRole].stats[3] <= 0) {
			for (int i = 0; i < turnOrder.length; i++) {
				if (roles[turnOrder[i]].stats[3] > 0) {
					currentRoleIndex = (byte) i;
					currentRole = turnOrder[currentRoleIndex];
					break;
				}
			}
		}
		progressTarget = 90;

		initFlag = false;
		resetFlag = false;

		// Three font lines plus 5 px, never less than 64.
		roleHeight = (short) (GraphicsUtil.font.getHeight() * 3 + 5);
		if (roleHeight < 64)
			roleHeight = 64;
		if (GameMIDlet.self.debug)
			System.out.println("\u6218\u6597\u573a\u666f\u521d\u59cb\u5316\u5b8c\u6210");
		battleState = 1;

		// Battle music plays only with music enabled and a non-empty track name; the shared player
		// is created once and reused.
		if (GameMIDlet.self.playMusic && GameState.battleMusic != null && !GameState.battleMusic.equals("")) {
			if (GameCanvas.instance.game.musicPlayer == null) {
				GameCanvas.instance.game.musicPlayer = new MusicPlayer();
			}
			GameCanvas.instance.game.musicPlayer.load(GameState.battleMusic);
			GameCanvas.instance.game.musicPlayer.setVolume(GameState.inbattleVolume);
			GameCanvas.instance.game.musicPlayer.play();
		}

		progressTarget = 100;
		return true;
	}

	// 收集战斗中可用的道具
	public final void refreshUsableItems() {
		if (guardKey7 != SplashScreen.keyTable[7])
			return;
		GameState.loadItemData();
		byte amount = 0;
		byte[] indexes = null;
		// Walks the whole bag and keeps the bag indices of items whose type (itemTypes is indexed
		// by item id - 1) is 3. With items null the result is null.
		if (GameState.items != null) {
			indexes = new byte[GameState.items.length];
			for (int i = 0; i < GameState.items.length; i++) {
				if (GameState.itemTypes[GameState.items[i][0] - 1] == 3) {
					indexes[amount] = (byte) i;
					amount++;
				}
			}
		}
		if (amount > 0) {
			usableItemIdx = new byte[amount];
			for (int i = 0; i < amount; i++) {
				usableItemIdx[i] = indexes[i];
			}
		} else {
			usableItemIdx = null;
		}
	}

	// 收集已装备魔石对应的技能，78-80号魔石设定伤害反击倍数
	public final void refreshCrystalSkills() {
		if (guardKey4 != SplashScreen.keyTable[4])
			return;
		byte amount = 0;
		byte[] indexes = null;
		buffSlot = 0;
		if (GameState.bagCrystalIndex != null) {
			indexes = new byte[GameState.bagCrystalIndex.length];
			for (int i = 0; i < GameState.bagCrystalIndex.length; i++) {
				if (GameState.bagCrystalIndex[i] == -1)
					continue;
				// Crystals with an id below 77 give skill id crystal id + 1. Ids 78, 79 and 80 set
				// the counter multiplier to 1, 2 and 4, and the last such crystal in bag order
				// wins; id 77 adds nothing.
				if (GameState.crystals[GameState.bagCrystalIndex[i]][0] < 77) {
					indexes[amount] = (byte) (GameState.crystals[GameState.bagCrystalIndex[i]][0] + 1);
					amount++;
				} else if (GameState.crystals[GameState.bagCrystalIndex[i]][0] == 78) {
					buffSlot = 1;
				} else if (GameState.crystals[GameState.bagCrystalIndex[i]][0] == 79) {
					buffSlot = 2;
				} else if (GameState.crystals[GameState.bagCrystalIndex[i]][0] == 80) {
					buffSlot = 4;
				}
			}
		}
		if (amount > 0) {
			crystalSkillIds = new byte[amount];
			for (int i = 0; i < amount; i++) {
				crystalSkillIds[i] = indexes[i];
			}
		} else {
			crystalSkillIds = null;
		}
		// Only roles[0] receives the crystal skill list.
		roles[0].skills = crystalSkillIds;
	}

	/**
	 * Loads the skill tables once, while skillTypes is still null; every table is indexed by skill
	 * id - 1.
	 */
	private void loadSkillData() {
		if (guardKey6 != SplashScreen.keyTable[6])
			return;
		if (skillTypes == null) {
			String skillText = GraphicsUtil.readText("/txt/skill.txt");
			skillFileIds = GraphicsUtil.getByteList(skillText, "skillFile:", "end", "=");
			skillDirections = GraphicsUtil.getByteList(skillText, "skillDirection:", "end", "=");
			skillTypes = GraphicsUtil.getByteList(skillText, "skillType:", "end", "=");
			skillAim = GraphicsUtil.getByteList(skillText, "skillAim:", "end", "=");
			skillMpCost = GraphicsUtil.getShortList(skillText, "skillMP:", "end", "=");
			skillApCost = GraphicsUtil.getShortList(skillText, "skillAP:", "end", "=");
			skillRange = GraphicsUtil.getByteList(skillText, "skillRange:", "end", "=");
			skillDamage = GraphicsUtil.getShortList(skillText, "skillDamage:", "end", "=");
			skillRevise = GraphicsUtil.readIntList(skillText, "skillRevise:", "end", "=");
		}
	}

	/**
	 * Loads equipment names and effects once, while equipEffects is still null; both are indexed
	 * by equipment id - 1.
	 */
	private void loadEquipData() {
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		if (equipEffects == null) {
			String equipText = GraphicsUtil.readText("/txt/equip.txt");
			equipNames = GraphicsUtil.readStringList(equipText, "equipName:", "end", "=");
			equipEffects = GraphicsUtil.readShortTable(equipText, "equipEffect:", "end", "=");
		}
	}

	/**
	 * Clears the shared animation cache, the enemy images and each role's per-battle fields, and
	 * cancels the blink timer so no blink task keeps running after the battle.
	 */
	public final void release() {
		if (guardKey5 != SplashScreen.keyTable[5])
			return;
		battleStarted = false;
		SpLibRegistry.spLibs = null;
		enemyImages = null;
		for (int i = 0; roles != null && i < roles.length; i++) {
			roles[i].actAnimPlayerRef = null;
			roles[i].battleAniName = null;
			roles[i].actionType = 0;
			roles[i].targets = null;
			roles[i].selectedSkill = 0;
			roles[i].choosedItem = 0;
		}
		if (flashTimer != null) {
			flashTimer.cancel();
			flashTimer = null;
		}
		System.gc();
	}

	/**
	 * Called once per frame. Before the battle begins it draws only the loading screen; after that
	 * it advances action timers, draws the scene for the current battleState and finally the
	 * interface and tip line.
	 */
	public final void paint(Graphics g) {
		if (guardKey1 != SplashScreen.keyTable[1])
			return;
		// The loading screen blanks the whole canvas, then restricts drawing to the game area.
		if (introState == 0) {
			g.setColor(0x000000);
			g.setClip(0, 0, GameCanvas.instance.clipWidth, GameCanvas.instance.clipHeight);
			g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
			g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			g.setColor(0xffffff);
			// 红色剑按载入进度逐渐显示
			if (endImage != null) {
				// The clip width grows with shownProgress, revealing the red sword from left to right.
				// At 50, half of it shows.
				g.setClip(GameState.screenWidth / 2 - endImage.getWidth() / 2,
						GameState.screenHeight / 2 - endImage.getHeight() / 2,
						endImage.getWidth() * shownProgress / 100,
						endImage.getHeight());
				// The clip above grows with shownProgress, so the red sword is revealed from the
				// left while the plain sword is drawn over it afterwards.
				g.drawImage(endImage, GameState.screenWidth / 2, GameState.screenHeight / 2, g.VCENTER | g.HCENTER);
				g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
			}
			if (startImage != null) {
				g.drawImage(startImage, GameState.screenWidth / 2, GameState.screenHeight / 2, g.VCENTER | g.HCENTER);
			}

			// Displayed progress rises by at most 10 per frame and never passes the target: with
			// target 70 and 65 shown, it becomes 70.
			if (shownProgress < progressTarget) {
				shownProgress += 10;
				if (shownProgress > progressTarget) {
					shownProgress = progressTarget;
				}
			}
			// Leaving the intro drops both sword images and enables battle drawing.
			if (startRequested && shownProgress >= 100) {
				progressTarget = 0;
				shownProgress = 0;
				endImage = null;
				startImage = null;
				introState = 1;
				battleStarted = true;
			}
			// Each loading frame waits 30 ms.
			try {
				Thread.sleep(30);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			return;
		}

		if (!battleStarted) {
			return;
		}
		g.setColor(0x000000);
		g.setClip(0, 0, GameCanvas.instance.clipWidth, GameCanvas.instance.clipHeight);
		g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

		// 动作动画计时，结束后进入下一个行动
		if (GameCanvas.instance.frameCount % 2 == 0) {
			// On even frames only, the running action's timer advances; at 20 the action ends, a
			// short pause and collection run, and nextTurn starts the next actor.
			if (actAnimating) {
				if (actPhase == PHASE_PLAYER) {
					// 我方行动，死亡闪烁时暂停计时
					if (turnTimer >= 20) {
						// Ends the player action; while deathBlinking is set the timer is held, so
						// a blink can delay this indefinitely until BlinkTask clears it.
						actAnimating = false;
						pause();
						turnTimer = 0;
						turnIndex++;
						nextTurn();
					} else if (!deathBlinking) {
						turnTimer++;
					}
				} else if (actPhase == PHASE_ENEMY) {
					// 敌方行动
					if (turnTimer >= 20) {
						actAnimating = false;
						pause();
						turnTimer = 0;
						turnIndex++;
						nextTurn();
					} else {
						turnTimer++;
					}
				}
			}
		}
		// animTick drives looping role animations and wraps to 0 at 127; drawRole uses it modulo
		// the frame count.
		if (GameCanvas.instance.frameCount % 2 == 0) {
			animTick++;
			if (animTick >= 127)
				animTick = 0;
		}

		// Toggles a 3 px bob every third frame for the pointing finger and menu arrows.
		if (GameCanvas.instance.frameCount % 3 == 0) {
			if (bobOffset == 0) {
				bobOffset = 3;
			} else {
				bobOffset = 0;
			}
		}

		// The game-over screen draws no battle background.
		if (battleState != 7) {
			if (battleMapImage != null) {
				g.drawImage(battleMapImage, 0, 0, g.LEFT | g.TOP);
			}
		}

		switch (battleState) {
		case 1:
			drawEnemies(g);
			drawRoles(g);
			drawBuffs(g);
			break;

		case 2: // 我方行动
			drawEnemies(g);
			drawRoles(g);

			// Action effects are drawn only while the acting role is alive.
			if (battleStarted && roles[currentRole].stats[3] > 0) {
				if (GameMIDlet.self.useEnemyFlash) {
					// 受击帧上将敌人画成白色
					for (int i = 0; damageFlashFrames != null && i < damageFlashFrames.length; i++) {
						// On each listed damage frame, the white silhouettes built in nextTurn are
						// drawn over enemy targets at their shaken positions.
						if (damageFlashFrames[i] == turnTimer) {
							for (int j = 0; enemyFlashPixels != null && j < enemyFlashPixels.length; j++) {
								if (enemyFlashPixels[j] != null && roles[currentRole].targets[j] >= 10) {
									g.drawRGB(enemyFlashPixels[j], 0, enemyImages[roles[currentRole].targets[j] - 10].getWidth(),
											enemyX[roles[currentRole].targets[j] - 10] + enemyShake[roles[currentRole].targets[j] - 10]
													- enemyImages[roles[currentRole].targets[j] - 10].getWidth() / 2,
											enemyY[roles[currentRole].targets[j] - 10] - enemyImages[roles[currentRole].targets[j] - 10].getHeight(),
											enemyImages[roles[currentRole].targets[j] - 10].getWidth(),
											enemyImages[roles[currentRole].targets[j] - 10].getHeight(), true);
								}
							}
						}
					}
				} else if (roles[currentRole].targets[0] >= 10) {
					// 受击帧上抖动目标敌人
					for (int i = 0; damageFlashFrames != null && i < damageFlashFrames.length; i++) {
						// Without silhouettes, targets are shifted 3 px left on damage frames and
						// moved back one tick after the last damage frame.
						if (damageFlashFrames[i] == turnTimer) {
							for (int j = 0; j < roles[currentRole].targets.length; j++) {
								enemyShake[roles[currentRole].targets[j] - 10] = -3;
							}
						}
					}
					if (damageFlashFrames != null && turnTimer == damageFlashFrames[damageFlashFrames.length - 1] + 1) {
						// 停止抖动
						for (int i = 0; i < roles[currentRole].targets.length; i++) {
							enemyShake[roles[currentRole].targets[i] - 10] = 0;
						}
					}
				}

				// A single role target draws the effect from the caster to that role; several role
				// targets draw it on the caster; an enemy-aimed skill whose range is not 1 is
				// drawn at the screen centre; anything else goes toward the first enemy target.
				if (roles[currentRole].targets[0] < 10) {
					if (roles[currentRole].targets.length <= 1) {
						drawEffect(g, roleX[currentRole], roleY[currentRole], roleX[roles[currentRole].targets[0]],
								roleY[roles[currentRole].targets[0]]);
					} else {
						drawEffect(g, roleX[currentRole], roleY[currentRole], roleX[currentRole],
								roleY[currentRole]);
					}
				} else if (roles[currentRole].actionType == 1
						&& skillRange[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1] != 1) {
					// 全体魔法在屏幕中心释放
					drawEffect(g, roleX[currentRole], roleY[currentRole], screenWidth / 2, screenHeight / 2);
				} else {
					drawEffect(g, roleX[currentRole], roleY[currentRole], enemyX[roles[currentRole].targets[0] - 10],
							enemyY[roles[currentRole].targets[0] - 10]);
				}

				drawHeadNumbers(g, 1);

				// 显示魔石名称
				if (roles[currentRole].actionType == 1 && turnTimer >= 1 && turnTimer <= 6) {
					// The crystal name is shown on the top bar during ticks 1 to 6 of a skill
					// action.
					drawTopBar(g);
					g.setColor(textColor);
					g.drawString(GameState.crystalNames[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
							GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
				}

				// 在第一个弹出数字之前结算伤害
				if (headNums != null && turnTimer == headNums[0][0] - 1 && !damageApplied) {
					// Damage is settled once, one tick before the first pop-up number, so the
					// number shows the new HP against the snapshot.
					if (roles[currentRole].actionType == 0) {
						// 物理攻击
						int critRate = roles[targetRoleIndex].getCritRate();
						// The critical roll maps onto 0..1000 and is compared with getCritRate()
						// of roles[targetRoleIndex]; a rate of 50 gives about a 5% chance.
						Random criticalRand = new Random();
						criticalRand.setSeed(System.currentTimeMillis());
						int criticalChance = Math.abs(criticalRand.nextInt()) / 2147483;
						if (criticalChance <= critRate) {
							criticalHit = true;
						} else {
							criticalHit = false;
						}
						// Variation is 0..10, adding up to 10% to the damage.
						Random rand = new Random();
						int variation = Math.abs(rand.nextInt()) / 214748364;
						// Attack minus the target's enemyStats[3]; example: 50 - 20 = 30,
						// variation 7 adds 30 × 7 / 100 = 2 for 32, and a critical doubles it to
						// 64.
						int damage = roles[currentRole].getAttack() - enemyStats[roles[currentRole].targets[0] - 10][3];
						damage = damage * variation / 100 + damage;
						if (damage <= 0) {
							damage = 1;
						}
						if (criticalHit) {
							damage *= 2;
						}
						// Stored counter damage is added before curse scaling, so a curse also
						// scales that bonus.
						if (buffSlot != 0) {
							// 加上累积的伤害
							damage = damage + accumDamage * buffSlot;
							accumDamage = 0;
						}
						// Curse levels 1 to 3 raise damage to 125%, 150% or 175%.
						if (enemyBuffs[roles[currentRole].targets[0] - 10][3][0] != 0) {
							// 诅咒加伤
							damage = scaleByRate(damage, enemyBuffs[roles[currentRole].targets[0] - 10][3][0]);
						}
						// Player damage is capped at 9999 unless noDamageCap is set.
						if (!GameState.noDamageCap) {
							if (damage > 9999) {
								damage = 9999;
							}
						}
						enemyStats[roles[currentRole].targets[0] - 10][0] -= damage;
					} else if (roles[currentRole].actionType == 1) {
						// 魔石技能，沉默时无效
						if (roles[currentRole].buffs[5][0] == 0) {
							// Silence (buff slot 5) skips the skill silently; otherwise both MP
							// and AP must cover the cost or a tip explains which one is short.
							if (roles[currentRole].stats[5] >= skillMpCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1]) {
								if (roles[currentRole].stats[7] >= skillApCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1]) {
									boolean canUse = true;
									// Skill 33 spends money, so it also needs at least 1000 money
									// before it is used.
									if (roles[currentRole].skills[roles[currentRole].selectedSkill] == 33) {
										// 千金一掷需要1000金钱
										if (GameState.money < 1000) {
											canUse = false;
										}
									}
									if (canUse) {
										useSkill(roles[currentRole].skills[roles[currentRole].selectedSkill]);
									}
								} else {
									GameCanvas.instance.game.battleScene.tipText = "AP\u4e0d\u8db3";
									GameCanvas.instance.game.battleScene.tipTimer = 50;
									GameCanvas.instance.game.battleScene.tipShowing = true;
								}
							} else {
								GameCanvas.instance.game.battleScene.tipText = "MP\u4e0d\u8db3";
								GameCanvas.instance.game.battleScene.tipTimer = 50;
								GameCanvas.instance.game.battleScene.tipShowing = true;
							}
						}
					} else if (roles[currentRole].actionType == 2) {
						// 使用道具
						if (roles[currentRole].targets[0] < 10) {
							// Items on roles collect the target actors into an array and hand them
							// to GameState.useItem, and only when the bag entry's count is above
							// 0.
							if (GameMIDlet.self.debug) {
								System.out.println("roles[" + currentRole + "].choosedItem=" + roles[currentRole].choosedItem);
							}
							if (usableItemIdx != null && roles[currentRole].choosedItem < usableItemIdx.length) {
								if (GameState.items[usableItemIdx[roles[currentRole].choosedItem]][1] > 0) {
									System.out.println("\u9053\u5177" + GameState.items[usableItemIdx[roles[currentRole].choosedItem]][0]
											+ "\u7684\u6570\u91cf=" + GameState.items[usableItemIdx[roles[currentRole].choosedItem]][1]);
									Vector obVec = new Vector(1, 1);
									for (int i = 0; roles[currentRole].targets != null && i < roles[currentRole].targets.length; i++) {
										obVec.addElement(roles[roles[currentRole].targets[i]]);
									}
									if (obVec.size() > 0) {
										Actor[] targetRole = new Actor[obVec.size()];
										obVec.copyInto(targetRole);
										System.out.println("\u4f7f\u7528\u9053\u5177" + GameState.items[usableItemIdx[roles[currentRole].choosedItem]][0]);
										GameState.useItem(targetRole, GameState.items[usableItemIdx[roles[currentRole].choosedItem]][0]);
									}
								}
							}
							// The chosen item index is reset even if nothing was used.
							roles[currentRole].choosedItem = 0;
						} else if (roles[currentRole].targets[0] >= 10) {
							// Items aimed at an enemy pass that enemy's template id and the item
							// id to useItemOnEnemy.
							if (usableItemIdx != null && roles[currentRole].choosedItem < usableItemIdx.length) {
								if (GameState.items[usableItemIdx[roles[currentRole].choosedItem]][1] > 0) {
									useItemOnEnemy(enemyIds[roles[currentRole].targets[0] - 10],
											GameState.items[usableItemIdx[roles[currentRole].choosedItem]][0]);
								}
							}
							roles[currentRole].choosedItem = 0;
						}
					}
					damageApplied = true;
				}
				// 最后一个弹出数字之后，为被击倒的敌人安排闪烁
				if (headNums != null && turnTimer == headNums[headNums.length - 1][0] + 1 && !blinkScheduled) {
					// One tick after the last pop-up number, each enemy that lost HP in this
					// action and is at 0 or below gets a BlinkTask every 50 ms, and the action
					// timer is held until the blink ends.
					for (int i = 0; i < enemyStats.length; i++) {
						if (enemyStats[i][0] < enemyStats[i][10] && enemyStats[i][0] <= 0) {
							BlinkTask pw = new BlinkTask(this);
							pw.enemyStats = enemyStats[i];
							pw.index = (byte) i;
							// One Timer is shared by all blink tasks and is only cancelled in
							// release().
							if (flashTimer == null) {
								flashTimer = new Timer();
							}
							flashTimer.schedule(pw, 0, 50);
							deathBlinking = true;
						}
					}
					// Set even when no enemy died, so this check runs once per action.
					blinkScheduled = true;
				}
			}

			drawBuffs(g);
			break;

		case 3: // 敌方行动
			drawRoles(g);
			drawEnemies(g);

			// Enemy actions are drawn only for a living enemy; a dead one draws nothing here.
			if (battleStarted) {
				loadSkillData();
				if (enemyStats[enemyIndex][0] > 0) {
					// The enemy nudges 3 px at tick 1 and 5 px when it strikes at tick 2.
					if (turnTimer == 1) {
						enemyShake[enemyIndex] = 3;
					}

					// Physical attack timeline: damage at tick 2, the target role pushed 6 px for
					// ticks 3 to 7, and everything reset at tick 8.
					if (enemyActType == 0) {
						// 物理攻击
						if (turnTimer == 2 && !damageApplied) {
							enemyShake[enemyIndex] = 5;
							attackPending = false;
							Random rand = new Random();
							rand.setSeed(System.currentTimeMillis());
							int variation = Math.abs(rand.nextInt()) / 214748364;
							// Attack plus the attack modifier in slot 12, minus the role's
							// defense; example: (40 - 4) - 16 = 20.
							int damage = (enemyStats[enemyIndex][2] + enemyStats[enemyIndex][12]) - roles[targetRoleIndex].getDefense();
							damage = damage * variation / 100 + damage;
							// A cursed role takes double damage.
							if (roles[targetRoleIndex].buffs[3][0] != 0) {
								// 诅咒时伤害加倍
								damage = scaleByRate(damage, (byte) 4);
							}
							// The physical shield removes a quarter per shield level: 20 damage at
							// level 2 becomes 20 - 5 × 2 = 10.
							if (roles[targetRoleIndex].buffs[2][0] != 0) {
								// 物盾减伤
								damage -= damage / 4 * roles[targetRoleIndex].buffs[2][0];
							}
							if (damage <= 0) {
								damage = 1;
							}

							roles[targetRoleIndex].stats[3] -= damage;
							// Damage taken is stored for the counter bonus only while a counter
							// crystal is equipped.
							if (buffSlot != 0) {
								accumDamage += damage;
							}
							// HP is clamped at 0 so the wipe check in nextTurn sums no negatives.
							if (roles[targetRoleIndex].stats[3] < 0) {
								roles[targetRoleIndex].stats[3] = 0;
							}
							damageApplied = true;
						} else if (turnTimer >= 3 && turnTimer <= 7) {
							roleOffsetX[targetRoleIndex] = 6;
						} else if (turnTimer == 8) {
							enemyShake[enemyIndex] = 0;
							roleOffsetX[targetRoleIndex] = 0;
							roleOffsetY[targetRoleIndex] = 0;
						}

						drawEffect(g, enemyX[enemyIndex], enemyY[enemyIndex], roleX[targetRoleIndex],
								roleY[targetRoleIndex]);
					} else if (enemyActType == 1) {
						// 技能攻击
						if (turnTimer == 2 && !damageApplied) {
							// Enemy skills follow the same tick timeline; useSkill takes the enemy
							// branch because battleState is 3 here.
							enemyShake[enemyIndex] = 5;
							skillUsed = true;
							useSkill(enemySkillId);
							damageApplied = true;
						} else if (turnTimer >= 3 && turnTimer <= 7) {
							// The target is pushed only once the skill has fired.
							if (skillUsed) {
								roleOffsetX[targetRoleIndex] = 6;
							}
						} else if (turnTimer == 8) {
							enemyShake[enemyIndex] = 0;
							roleOffsetX[targetRoleIndex] = 0;
							roleOffsetY[targetRoleIndex] = 0;
						}

						if (skillUsed)
							drawEffect(g, enemyX[enemyIndex], enemyY[enemyIndex], roleX[targetRoleIndex],
									roleY[targetRoleIndex]);
					}

					// 显示敌人技能名称
					if (enemyActType == 1 && turnTimer >= 1 && turnTimer <= 6) {
						// The enemy skill name is shown on the top bar for ticks 1 to 6.
						drawTopBar(g);
						g.setColor(textColor);
						g.drawString(enemySkillNames[enemySkillId - 1], GameState.screenWidth / 2, 3,
								g.TOP | g.HCENTER);
					}

					drawHeadNumbers(g, 2);
				}
			}

			drawBuffs(g);
			break;

		case 4: // 胜利
			drawRoles(g);
			break;

		case 5: // 失败
			drawRoles(g);
			drawEnemies(g);
			break;
		// Shows the poison numbers from updateBuffs; the timer advances every frame here, and
		// after 20 frames startNewRound opens the next round.
		case 6: // 持续伤害
			drawEnemies(g);
			drawRoles(g);
			drawHeadNumbers(g, 1);
			drawBuffs(g);
			turnTimer++;
			if (turnTimer == 20) {
				startNewRound();
				turnTimer = 0;
			}
			break;

		case 7:
			if (gameOverImage == null) {
				gameOverImage = GraphicsUtil.loadImage("/sys/gameover.ps");
			}
			g.drawImage(gameOverImage, GameState.screenWidth >> 1, GameState.screenHeight >> 1, g.VCENTER | g.HCENTER);
			break;
		case 8:
			drawRoles(g);
			drawEnemies(g);
			drawReviveDialog(g);
			break;
		}

		// The interface and the tip line are skipped on the game-over screen.
		if (battleState != 7) {
			drawInterface(g);
			// 提示信息，过长时滚动显示
			if (battleStarted && tipShowing && tipText != null) {
				drawTopBar(g);
				g.setColor(textColor);
				// A tip wider than the screen scrolls left 1 px per frame; for a 300 px tip on a
				// 176 px screen it jumps back to the right edge once the offset passes -134.
				if (GraphicsUtil.font.stringWidth(tipText) > GameState.screenWidth) {
					g.drawString(tipText, tipScrollX, 3, g.TOP | g.LEFT);
					tipScrollX--;
					if (GraphicsUtil.font.stringWidth(tipText) - GameState.screenWidth + 10 < -tipScrollX) {
						tipScrollX = GameState.screenWidth;
					}
				} else
					g.drawString(tipText, GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
				// tipTimer counts frames; at 0 the tip is cleared and the scroll reset.
				tipTimer--;
				if (tipTimer <= 0) {
					tipShowing = false;
					tipText = null;
					tipScrollX = 0;
				}
			}
		}
	}

	/**
	 * Draws the top status strip centred at the top edge.
	 */
	private void drawTopBar(Graphics g) {
		if (guardKey2 != SplashScreen.keyTable[2])
			return;
		if (topBarImage != null) {
			g.drawImage(topBarImage, GameState.screenWidth >> 1, 0, g.TOP | g.HCENTER);
		}
	}

	/**
	 * Draws the bottom menu panel anchored to the bottom-left corner.
	 */
	private void drawBottomBar(Graphics g) {
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		g.drawImage(bottomBarImage, 0, GameState.screenHeight, g.BOTTOM | g.LEFT);
	}

	// 底部的HP/MP/AP数值、等级和状态条
	private void drawRoleStatus(Graphics g, Actor role) {
		// Draws roles[0]'s current and maximum HP, MP and AP, its level, and the three status
		// bars.
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		// Unless noCaps is set, HP above 999 is cut to 999 and the bonus stats[16] is lowered so
		// base plus bonus max HP stays at 999.
		if (!GameState.noCaps) {
			if (role.stats[3] > 999) {
				role.stats[3] = 999;
			}
			if (role.stats[4] + role.stats[16] > 999) {
				role.stats[16] = 999 - role.stats[4];
			}
		}
		// Maximum values are shown as base stat plus bonus (indices 16 to 18).
		GraphicsUtil.drawNumber(g, role.stats[3], 66, GameState.screenHeight - 48, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
		GraphicsUtil.drawNumber(g, role.stats[4] + role.stats[16], 94, GameState.screenHeight - 48, whiteNumberImage, 4, 5,
				g.TOP | g.RIGHT);
		GraphicsUtil.drawNumber(g, role.stats[5], 66, GameState.screenHeight - 32, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
		GraphicsUtil.drawNumber(g, role.stats[6] + role.stats[17], 94, GameState.screenHeight - 32, whiteNumberImage, 4, 5,
				g.TOP | g.RIGHT);
		GraphicsUtil.drawNumber(g, role.stats[7], 66, GameState.screenHeight - 16, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
		GraphicsUtil.drawNumber(g, role.stats[8] + role.stats[18], 94, GameState.screenHeight - 16, whiteNumberImage, 4, 5,
				g.TOP | g.RIGHT);
		GraphicsUtil.drawNumber(g, role.stats[0], GameState.screenWidth - 5, GameState.screenHeight - 68, whiteNumberImage, 4, 5,
				g.TOP | g.RIGHT);
		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

		// Bar width = current × 56 / maximum; 30 of 120 HP gives 14 px.
		hpBarW = (short) (role.stats[3] * barLength / (role.stats[4] + role.stats[16]));
		mpBarW = (short) (role.stats[5] * barLength / (role.stats[6] + role.stats[17]));
		apBarW = (short) (role.stats[7] * barLength / (role.stats[8] + role.stats[18]));
		// 用黑线盖住状态条的空缺部分
		g.setColor(0x000000);
		// The bar art is full length, so three black lines from 37 + width to 37 + 56 cover the
		// empty part: 14 px of HP covers x 51 to 93.
		if (hpBarW != barLength) {
			g.drawLine(37 + hpBarW, GameState.screenHeight - 40, 37 + barLength, GameState.screenHeight - 40);
			g.drawLine(37 + hpBarW, GameState.screenHeight - 39, 37 + barLength, GameState.screenHeight - 39);
			g.drawLine(37 + hpBarW, GameState.screenHeight - 38, 37 + barLength, GameState.screenHeight - 38);
		}
		if (mpBarW != barLength) {
			g.drawLine(37 + mpBarW, GameState.screenHeight - 24, 37 + barLength, GameState.screenHeight - 24);
			g.drawLine(37 + mpBarW, GameState.screenHeight - 23, 37 + barLength, GameState.screenHeight - 23);
			g.drawLine(37 + mpBarW, GameState.screenHeight - 22, 37 + barLength, GameState.screenHeight - 22);
		}
		if (apBarW != barLength) {
			g.drawLine(37 + apBarW, GameState.screenHeight - 8, 37 + barLength, GameState.screenHeight - 8);
			g.drawLine(37 + apBarW, GameState.screenHeight - 7, 37 + barLength, GameState.screenHeight - 7);
			g.drawLine(37 + apBarW, GameState.screenHeight - 6, 37 + barLength, GameState.screenHeight - 6);
		}
	}

	/**
	 * Requests a collection, then sleeps 200 ms with moreSleep set or 100 ms otherwise; it runs
	 * between actions and before script loads.
	 */
	private static void pause() {
		if (guardKey4 != SplashScreen.keyTable[4])
			return;
		System.gc();
		if (GameMIDlet.self.moreSleep) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	// 加载当前角色行动的动作和特效
	private void loadRoleAction() {
		// Loads the current role's action script (attack, skill or item) into actAnimPlayer and
		// the step tables; nextTurn calls it before switching to state 2.
		if (guardKey3 != SplashScreen.keyTable[3])
			return;
		pause();
		String attackText = null;
		// A normal attack takes attack: from the first actor: section of actor.txt, cached in
		// actorText, or attackDefault: when that is missing.
		if (roles[currentRole].actionType == 0) {
			if (actorText == null) {
				actorText = GraphicsUtil.readText("/txt/actor.txt");
			}
			String actorSection = GraphicsUtil.getSection(actorText, "actor:", "end");
			attackText = GraphicsUtil.getSection(actorSection, "attack:", "attackEnd");
			if (attackText == null) {
				attackText = GraphicsUtil.getSection(actorText, "attackDefault:", "attackDefaultEnd");
			}
		} else if (roles[currentRole].actionType == 1) {
			// A skill reads skillN.txt, where N is the skill's file id from skillFileIds.
			byte skillId = roles[currentRole].skills[roles[currentRole].selectedSkill];
			String actorText1 = GraphicsUtil.readText("/txt/skill" + skillFileIds[skillId - 1] + ".txt");
			attackText = GraphicsUtil.getSection(actorText1, "skill" + skillFileIds[skillId - 1] + ":", "skill" + skillFileIds[skillId - 1] + "End");
		} else if (roles[currentRole].actionType == 2) {
			String itemText = GraphicsUtil.readText("/txt/item.txt");
			// Item scripts are chosen by the item under itemCursor, falling back to
			// itemDefaultAni.
			short itemId = GameState.items[usableItemIdx[itemCursor]][0];
			attackText = GraphicsUtil.getSection(itemText, "item" + itemId + "Ani:", "item" + itemId + "AniEnd");
			if (attackText == null) {
				attackText = GraphicsUtil.getSection(itemText, "itemDefaultAni:", "itemDefaultAniEnd");
			}
		}

		// 加载动作特效
		boolean loadFlag = false;
		// loadFlag records whether the effect is a frame animation (.ani) instead of a single
		// image.
		Animation loadAni = null;
		String[] aniPack = GraphicsUtil.readStringArray(attackText, "actEffect");
		// Without an image effect of its own, the action shows none.
		actEffectImage = null;
		int aniW = GraphicsUtil.getInt(attackText, "actEffectWidth");
		int aniH = GraphicsUtil.getInt(attackText, "actEffectHeight");
		// The first actEffect entry is the effect file and the second the image directory used for
		// .ani effects.
		if (aniPack != null) {
			if (aniPack[0].toLowerCase().endsWith(".png") || aniPack[0].toLowerCase().endsWith(".ps")) {
				loadFlag = false;
				actEffectImage = GraphicsUtil.loadImage(aniPack[0]);
			} else if (aniPack[0].toLowerCase().endsWith(".ani")) {
				loadFlag = true;
				loadAni = new Animation();
				loadAni.load(aniPack[0]);
				loadAni.loadImages(aniPack[1]);
				if (roles[currentRole].actionType == 1) {
					byte skillId = roles[currentRole].skills[roles[currentRole].selectedSkill];
					// Skills with direction 2 play their effect mirrored.
					if (skillDirections[skillId - 1] == 2) {
						System.out.println("\u6280\u80fd" + skillId + "\u5de6\u53f3\u7ffb\u8f6c");
						loadAni.mirrored = true;
					} else
						System.out.println("\u6280\u80fd" + skillId + "\u4e0d\u7ffb\u8f6c");
				}
				if (GameMIDlet.self.cutSpLibImg)
					loadAni.cutImages();
			}
		}
		// Either way actAnimPlayer is replaced, so a script with no effect gives a player with a
		// null image.
		if (loadFlag) {
			actAnimPlayer = new AnimationPlayer(loadAni);
		} else
			actAnimPlayer = new AnimationPlayer(actEffectImage, aniW, aniH);

		// 加载动作步骤
		if (attackText != null) {
			// A skill script without an actStep table borrows the one in skill.txt.
			if (roles[currentRole].actionType == 1) {
				actSteps = GraphicsUtil.getByteTable(attackText, "actStep:", "actStepEnd", "=");
				effectSteps = GraphicsUtil.getByteTable(attackText, "effectStep:", "effectStepEnd", "=");
				headNums = GraphicsUtil.getByteTable(attackText, "headNum:", "headNumEnd", "=");
				damageFlashFrames = GraphicsUtil.getByteArray(attackText, "damageFlash");
				if (actSteps == null) {
					actSteps = GraphicsUtil.getByteTable(GraphicsUtil.readText("/txt/skill.txt"), "actStep:", "actStepEnd", "=");
				}
			} else {
				actSteps = GraphicsUtil.getByteTable(attackText, "actStep:", "actStepEnd", "=");
				effectSteps = GraphicsUtil.getByteTable(attackText, "effectStep:", "effectStepEnd", "=");
				headNums = GraphicsUtil.getByteTable(attackText, "headNum:", "headNumEnd", "=");
				damageFlashFrames = GraphicsUtil.getByteArray(attackText, "damageFlash");
			}
		}
		System.gc();
	}

	// 进入下一个行动，检查胜负
	public final void nextTurn() {
		// Starts the next action or ends the round, checking for a wiped side first. Actors that
		// cannot act call this method again with turnIndex + 1, so one call can walk several
		// entries of actionOrder.
		if (guardKey2 != SplashScreen.keyTable[2])
			return;
		// Resets the touch button and closes menus and dialogs before the next action.
		TouchButtons.setActiveButton(0);
		GameCanvas.instance.game.showMenu = false;
		GameCanvas.instance.game.inBattle = true;
		GameCanvas.instance.game.showDialog = false;
		this.menuState = 0;
		selectedEnemy = 0;

		// 检查我方是否还有存活角色
		int hpSum = 0;
		// Negative role HP is clamped to 0 while the party's total is summed.
		for (int i = 0; i < roles.length; i++) {
			if (roles[i].stats[3] < 0) {
				roles[i].stats[3] = 0;
			}
			hpSum += roles[i].stats[3];
		}
		if (hpSum <= 0) {
			// A wiped party goes to the revive prompt (state 8) unless forceDefeat sends it
			// straight to defeat.
			if (!GameCanvas.instance.game.forceDefeat) {
				// 询问是否复活
				sending = false;
				battleState = 8;
			} else {
				lose();
			}
			return;
		}

		// 检查敌人是否还有存活
		int enemyHpSum = 0;
		// Dead enemies are set to 0 HP and lose every buff before the total is checked.
		for (int i = 0; i < enemyStats.length; i++) {
			if (enemyStats[i][0] <= 0) {
				enemyStats[i][0] = 0;
				for (int j = 0; j < enemyBuffs[i].length; j++) {
					enemyBuffs[i][j][0] = 0;
					enemyBuffs[i][j][1] = 0;
				}
			}
			enemyHpSum += enemyStats[i][0];
		}
		// When no enemy has HP, the battle is won.
		if (enemyHpSum <= 0) {
			win();
			return;
		}

		// Per-action flags are reset here, at the start of every action.
		damageApplied = false;
		blinkScheduled = false;
		deathBlinking = false;
		skillUsed = false;
		enemyFlashPixels = null;
		attackPending = false;

		System.gc();
		// 记录当前HP和MP，用于显示变化量
		for (int i = 0; i < enemyStats.length; i++) {
			// Snapshots every HP and MP so drawHeadNumbers can show this action's difference.
			enemyStats[i][10] = enemyStats[i][0];
		}
		for (int i = 0; i < roles.length; i++) {
			roles[i].lastHp = roles[i].stats[3];
			roles[i].lastMp = roles[i].stats[5];
		}
		// When turnIndex has passed the last entry, the round is over and the else branch at the
		// end runs.
		if (turnIndex < actionOrder.length) {
			turnTimer = 0;
			if (actionOrder[turnIndex][0] < 10) {
				// 我方角色行动
				currentRole = (byte) actionOrder[turnIndex][0];
				// A dead role's entry is skipped.
				if (roles[currentRole].stats[3] > 0) {
					if (resetFlag) {
						roles[currentRole].actionType = 0;
						roles[currentRole].targets = new byte[] { 10 };
					}
					// A role with no targets is treated as action type 3 and passes its turn.
					if (roles[currentRole].targets == null) {
						roles[currentRole].actionType = 3;
						roles[currentRole].targets = new byte[] { 10 };
					}
					if (roles[currentRole].actionType != 3) {
						if (roles[currentRole].actionType == 0) {
							// 普通攻击只打一个敌人
							if (roles[currentRole].targets.length > 1) {
								// A normal attack hits one enemy: multiple targets shrink to enemy
								// 0, and a role target becomes enemy 0.
								roles[currentRole].targets = new byte[] { 10 };
							}
							if (roles[currentRole].targets.length == 1 && roles[currentRole].targets[0] < 10) {
								roles[currentRole].targets[0] = 10;
							}
						}

						// 目标已死时改打存活的敌人
						if (roles[currentRole].targets.length == 1 && roles[currentRole].targets[0] >= 10
								&& enemyStats[roles[currentRole].targets[0] - 10][0] <= 0) {
							// A dead single target is replaced by the living enemy with the
							// highest index; with enemies 0 and 2 alive it becomes 12.
							for (int i = 0; i < enemyCount; i++) {
								if (enemyStats[i][0] > 0) {
									roles[currentRole].targets[0] = (byte) (i + 10);
								}
							}
						}

						// 去掉已死的目标
						if (roles[currentRole].targets.length >= 1 && roles[currentRole].targets[0] >= 10) {
							// Rebuilds the target list keeping only living enemies.
							byte[] realTargets = null;
							for (int i = 0; i < roles[currentRole].targets.length; i++) {
								if (enemyStats[roles[currentRole].targets[i] - 10][0] > 0) {
									realTargets = GraphicsUtil.appendByte(realTargets, roles[currentRole].targets[i]);
								}
							}
							roles[currentRole].targets = realTargets;
						}
						// Enemy targets get white silhouettes first when useEnemyFlash is on; role
						// targets go straight to the script load.
						if (roles[currentRole].targets[0] >= 10) {
							if (GameMIDlet.self.useEnemyFlash) {
								// 生成受击时的白色剪影，同一图片共用
								enemyFlashPixels = new int[roles[currentRole].targets.length][];
								for (int i = 0; i < roles[currentRole].targets.length; i++) {
									// Targets whose enemies share an image file reuse the same
									// pixel array.
									for (int j = 0; j < i; j++) {
										if (enemyImgNames[roles[currentRole].targets[i] - 10].equals(enemyImgNames[roles[currentRole].targets[j] - 10])) {
											enemyFlashPixels[i] = enemyFlashPixels[j];
										}
									}
									if (enemyFlashPixels[i] == null) {
										enemyFlashPixels[i] = new int[enemyImages[roles[currentRole].targets[i] - 10].getWidth() * enemyImages[roles[currentRole].targets[i] - 10].getHeight()];
										enemyImages[roles[currentRole].targets[i] - 10].getRGB(enemyFlashPixels[i], 0,
												enemyImages[roles[currentRole].targets[i] - 10].getWidth(),
												0, 0, enemyImages[roles[currentRole].targets[i] - 10].getWidth(),
												enemyImages[roles[currentRole].targets[i] - 10].getHeight());
										for (int j = 0; j < enemyFlashPixels[i].length; j++) {
											// Any pixel with a nonzero alpha byte becomes opaque
											// white; fully transparent pixels stay transparent.
											if (enemyFlashPixels[i][j] >> 24 != 0) {
												enemyFlashPixels[i][j] = 0xffffffff;
											}
										}
									}
								}
							}

							// Loads the script, switches to state 2 and starts the action timer.
							loadRoleAction();
							battleState = 2;
							System.gc();
							startRoleAction();
						} else {
							enemyFlashPixels = null;
							loadRoleAction();
							battleState = 2;
							System.gc();
							startRoleAction();
						}
					} else {
						// A role that passes its turn advances straight to the next entry.
						turnIndex++;
						turnTimer = 0;
						nextTurn();
					}
				} else {
					turnIndex++;
					turnTimer = 0;
					nextTurn();
				}
			} else {
				// 敌人行动
				enemyFlashPixels = null;
				// Enemy ids in actionOrder are 10 + enemy index.
				enemyIndex = (byte) (actionOrder[turnIndex][0] - 10);
				if (enemyStats[enemyIndex][0] <= 0) {
					turnIndex++;
					turnTimer = 0;
					nextTurn();
				} else {
					// 随机选择我方目标
					Random rand = new Random();
					rand.setSeed(System.currentTimeMillis());
					// Picks a random role; with 3 roles segment is 715827882. A dead pick falls
					// back to the first living role.
					int segment = Integer.MAX_VALUE / roles.length;
					targetRoleIndex = (byte) (Math.abs(rand.nextInt()) / segment);

					if (roles[targetRoleIndex].stats[3] <= 0) {
						for (int i = 0; i < roles.length; i++) {
							if (roles[i].stats[3] > 0) {
								targetRoleIndex = (byte) i;
								break;
							}
						}
					}

					// 决定敌人攻击或使用技能
					if (enemySkills[enemyIndex] != null) {
						// Enemies with a skill list roll 0..100; below 25 they pick a random skill
						// from their list, but silence (slot 5) turns that back into a physical
						// attack.
						Random rnd = new Random();
						int chance = Math.abs(rnd.nextInt()) / 21474836;
						if (GameMIDlet.self.debug) {
							System.out.println("\u654c\u4eba\u6280\u80fd\u6982\u7387\u6570\u5b57=" + chance);
						}

						if (chance < 25) {
							int segment1 = Integer.MAX_VALUE / enemySkills[enemyIndex].length;
							int skillIdx = Math.abs(rnd.nextInt()) / segment1;
							enemySkillId = enemySkills[enemyIndex][skillIdx];
							if (enemyBuffs[enemyIndex][5][0] == 0) {
								enemyActType = 1;
								System.out.println("\u654c\u4eba\u4f7f\u7528\u6280\u80fd");
							} else {
								// 沉默时不能使用技能
								enemyActType = 0;
							}
						} else {
							enemyActType = 0;
						}
					} else {
						enemyActType = 0;
					}

					// 加载敌人动作
					pause();
					// Loads the enemy's script the same way loadRoleAction does for roles.
					String enemyActText = null;
					boolean loadFlag = false;
					Animation loadAni = null;
					if (enemyActType == 0) {
						// The physical attack script comes from attack: in enemy.txt and is cached
						// in enemyAttackText after the first read.
						if (enemyAttackText == null) {
							String actorTextFile = GraphicsUtil.readText("/txt/enemy.txt");
							enemyActText = GraphicsUtil.getSection(actorTextFile, "attack:", "attackEnd");
							enemyAttackText = enemyActText;
						} else {
							enemyActText = enemyAttackText;
						}
					} else if (enemyActType == 1) {
						// Enemy skill scripts use the file id from enemySkillFiles.
						String actorText1 = GraphicsUtil.readText("/txt/skill" + enemySkillFiles[enemySkillId - 1] + ".txt");
						enemyActText = GraphicsUtil.getSection(actorText1, "skill" + enemySkillFiles[enemySkillId - 1] + ":", "skill" + enemySkillFiles[enemySkillId - 1] + "End");
					}

					String[] aniPack = GraphicsUtil.readStringArray(enemyActText, "actEffect");
					actEffectImage = null;
					int aniW = GraphicsUtil.getInt(enemyActText, "actEffectWidth");
					int aniH = GraphicsUtil.getInt(enemyActText, "actEffectHeight");
					// An effect whose name is not .png or .ps is loaded as a frame animation.
					if (aniPack != null) {
						if (aniPack[0].toLowerCase().endsWith(".png") || aniPack[0].toLowerCase().endsWith(".ps")) {
							loadFlag = false;
							actEffectImage = GraphicsUtil.loadImage(aniPack[0]);
						} else {
							loadFlag = true;
							loadAni = new Animation();
							loadAni.load(aniPack[0]);
							loadAni.loadImages(aniPack[1]);
							// Enemy skill effects are mirrored when skillDirections at the skill's
							// file id - 1 equals 1.
							if (enemyActType == 1 && skillDirections[enemySkillFiles[enemySkillId - 1] - 1] == 1) {
								loadAni.mirrored = true;
							}
							if (GameMIDlet.self.cutSpLibImg)
								loadAni.cutImages();
						}
					}
					if (loadFlag) {
						actAnimPlayer = new AnimationPlayer(loadAni);
					} else
						actAnimPlayer = new AnimationPlayer(actEffectImage, aniW, aniH);

					// Enemy scripts set only effectSteps and headNums; actSteps is read only in
					// state 2, so the previous role's steps stay unused here.
					effectSteps = GraphicsUtil.getByteTable(enemyActText, "effectStep:", "effectStepEnd", "=");
					headNums = GraphicsUtil.getByteTable(enemyActText, "headNum:", "headNumEnd", "=");
					System.gc();
					if (GameMIDlet.self.moreSleep) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
					// State 3 starts the enemy timeline, and actAnimating lets paint advance it.
					battleState = 3;
					System.gc();

					if (enemyStats[enemyIndex][0] <= 0) {
						turnTimer = 0;
						turnIndex++;
						nextTurn();
					} else {
						turnTimer = 0;
						actPhase = PHASE_ENEMY;
						actAnimating = true;
					}
				}
			}
		} else {
			// 一轮结束
			refreshUsableItems();
			// At round end the usable item list is rebuilt, enemy modifiers count down and buffs
			// tick.
			updateEnemyRevise();
			updateBuffs();

			resetFlag = false;
			if (resetFlag) {
				turnIndex = 0;
				turnTimer = 0;
				nextTurn();
			} else {
				// 持续伤害时先播放伤害
				if (battleState == 6) {
					// When updateBuffs switched to state 6, the poison display runs first and
					// startNewRound opens the next round.
					return;
				}
				// Back to command input with the first living role in turnOrder.
				battleState = 1;
				menuState = 0;
				turnIndex = 0;
				turnTimer = 0;
				currentRoleIndex = 0;
				currentRole = turnOrder[currentRoleIndex];
				if (roles[currentRole].stats[3] <= 0) {
					for (int i = 0; i < turnOrder.length; i++) {
						if (roles[turnOrder[i]].stats[3] > 0) {
							currentRoleIndex = (byte) i;
							currentRole = turnOrder[currentRoleIndex];
							break;
						}
					}
				}
				menuCursor = 0;
			}
		}
	}

	// 回合结束时减少敌人能力修正的剩余回合
	private void updateEnemyRevise() {
		// For each living enemy, each [value, rounds] pair (12/13, 14/15, 16/17) counts its rounds
		// down and clears the value once they reach 0. Rounds set to 2 are lowered at the next two
		// round ends and the value is cleared at the third.
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		for (int i = 0; enemyStats != null && i < enemyStats.length; i++) {
			if (enemyStats[i][0] > 0) {
				// 攻击修正
				if (enemyStats[i][13] > 0) {
					enemyStats[i][13]--;
					System.out.println("\u653b\u51fb\u4fee\u6b63\u503c=" + enemyStats[i][12]);
					System.out.println("\u653b\u51fb\u4fee\u6b63\u5269\u4f59\u56de\u5408=" + enemyStats[i][13]);
				} else {
					enemyStats[i][12] = 0;
				}
				if (enemyStats[i][15] > 0) {
					enemyStats[i][15]--;
				} else {
					enemyStats[i][14] = 0;
				}
				if (enemyStats[i][17] > 0) {
					enemyStats[i][17]--;
				} else {
					enemyStats[i][16] = 0;
				}
			}
		}
	}

	/**
	 * Begins the player action timeline, or skips to the next actor if the role died in the
	 * meantime.
	 */
	private void startRoleAction() {
		if (guardKey7 != SplashScreen.keyTable[7])
			return;
		if (roles[currentRole].stats[3] > 0) {
			// 开始播放我方动作
			turnTimer = 0;
			actPhase = PHASE_PLAYER;
			actAnimating = true;
		} else {
			turnTimer = 0;
			turnIndex++;
			nextTurn();
		}
	}

	// 图标栏两侧的左右箭头，随光标浮动
	private void drawArrows(Graphics g, int posX1, int count) {
		// Draws the left and right halves of the 26×9 arrow image around a row of count icons
		// spaced 14 px apart.
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		if (selectArrowImage == null) {
			return;
		}
		// The bob moves both arrows 1 px outward.
		if (bobOffset == 0) {
			g.drawRegion(selectArrowImage, 0, 0, 13, 9, 0, posX1 - 10, GameState.screenHeight - 52, g.TOP | g.LEFT);
			g.drawRegion(selectArrowImage, 13, 0, 13, 9, 0, posX1 - 4 + count * 14, GameState.screenHeight - 52,
					g.TOP | g.LEFT);
		} else {
			g.drawRegion(selectArrowImage, 0, 0, 13, 9, 0, posX1 - 11, GameState.screenHeight - 52, g.TOP | g.LEFT);
			g.drawRegion(selectArrowImage, 13, 0, 13, 9, 0, posX1 - 3 + count * 14, GameState.screenHeight - 52,
					g.TOP | g.LEFT);
		}
	}

	// 绘制菜单和界面
	private void drawInterface(Graphics g) {
		// Draws the bottom panel, menu and selection hints for the current state; does nothing
		// before the battle starts.
		if (guardKey5 != SplashScreen.keyTable[5])
			return;
		if (!battleStarted) {
			return;
		}
		if (battleState == 1) {
			// The interface images are loaded the first time the command state is drawn.
			if (bottomBarImage == null) {
				System.gc();
				if (GameMIDlet.self.moreSleep) {
					try {
						Thread.sleep(400);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				bottomBarImage = GraphicsUtil.loadImage("/battle/zhandoujiemian.ps");
				costBarImage = GraphicsUtil.loadImage("/battle/xiaohao.ps");
				unselectedImage = GraphicsUtil.loadImage("/battle/weixuanzhong.ps");
				mpApLabelImage = GraphicsUtil.loadImage("/battle/mpap.ps");
				cursorAni = new Animation();
				cursorAni.load("/battle/xuanze.ani");
				selectArrowImage = GraphicsUtil.loadImage("/battle/lrjt.ps");
				cursorAni.loadImages("/battle/");
				smallIconImage = GraphicsUtil.loadImage("/battle/xiaotubiao.ps");
				addDelImage = GraphicsUtil.loadImage("/sys/adddel.ps");
				whiteNumberImage = GraphicsUtil.loadImage("/sys/white_number.ps");
				blackNumberImage = GraphicsUtil.loadImage("/sys/black_number.ps");
				// 切分物品图标
				if (itemIcons == null) {
					Image itemIconImage = GraphicsUtil.loadImage("/sys/item_icon.ps");
					// The icon sheet is cut into 13×13 tiles in row-major order, so tile (column
					// i, row j) is index i + j × columns; a 52×26 sheet gives 8 icons.
					byte amountX = (byte) (itemIconImage.getWidth() / 13);
					byte amountY = (byte) (itemIconImage.getHeight() / 13);
					itemIcons = new Image[amountX * amountY];
					for (int i = 0; i < amountX; i++) {
						for (int j = 0; j < amountY; j++) {
							itemIcons[i + j * amountX] = Image.createImage(itemIconImage, i * 13, j * 13, 13, 13, 0);
						}
					}
				}
			}
		}

		if (battleState == 1) {
			drawTopBar(g);
			drawBottomBar(g);
			// The status panel shows roles[0] only.
			drawRoleStatus(g, this.roles[0]);

			g.setColor(0x000000);
			String[] menuNames = { "\u653b\u51fb", "\u9b54\u77f3", "\u9053\u5177", "\u9003\u8dd1" };
			// Maps each menu entry to its 8 px column in the small icon strip.
			byte menuIndexes[] = { 2, 3, 1, 0 };
			if (menuState == 0) {
				g.setColor(textColor);
				g.drawString(menuNames[menuCursor], 122, GameState.screenHeight - 28, g.TOP | g.LEFT);
				if (roles[currentRole].stats[3] > 0) {
					g.drawString(roles[currentRole].name + "\u884c\u52a8\u4e2d", GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
				} else {
					g.drawString(roles[currentRole].name + "\u6b7b\u4ea1", GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
				}

				drawArrows(g, 110, menuNames.length);
				for (int i = 0; i < menuNames.length; i++) {
					if (i == menuCursor) {
						// The cursor animation returns its next frame, and a negative return
						// restarts it at 0.
						cursorFrame = (byte) cursorAni.draw(g, 0, cursorFrame, 117 + i * 14, GameState.screenHeight - 47);
						if (cursorFrame < 0) {
							cursorFrame = 0;
						}
					} else {
						g.drawImage(unselectedImage, 110 + i * 14, GameState.screenHeight - 54, g.LEFT | g.TOP);
					}
					g.drawRegion(smallIconImage, menuIndexes[i] << 3, 0, 8, 8, 0, 113 + i * 14, GameState.screenHeight - 51,
							g.LEFT | g.TOP);
				}

			} else if (menuState == 1) {
				// 选择攻击目标
				if (roles[currentRole].stats[3] > 0) {
					// During target selection a dead target moves to the first living enemy; if
					// none lives, no name or finger is drawn.
					boolean targetAlive = true;
					if (roles[currentRole].targets != null && roles[currentRole].targets[0] >= 10) {
						if (enemyStats[roles[currentRole].targets[0] - 10][0] <= 0) {
							targetAlive = false;
							for (int i = 0; i < enemyStats.length; i++) {
								if (enemyStats[i][0] > 0) {
									roles[currentRole].targets[0] = (byte) (i + 10);
									targetAlive = true;
									break;
								}
							}
						}

						if (targetAlive) {
							g.setColor(textColor);
							g.drawString(enemyNames[roles[currentRole].targets[0] - 10], GameState.screenWidth / 2, 3,
									g.TOP | g.HCENTER);
							g.drawImage(fingerImage, enemyX[roles[currentRole].targets[0] - 10],
									enemyY[roles[currentRole].targets[0] - 10]
											- enemyImages[roles[currentRole].targets[0] - 10].getHeight()
											+ bobOffset, g.BOTTOM | g.HCENTER);
						}
					}
				}
				drawArrows(g, 110, menuNames.length);
				for (int i = 0; i < menuNames.length; i++) {
					if (i == menuCursor) {
						cursorAni.draw(g, 0, cursorFrame, 117 + i * 14, GameState.screenHeight - 47);
					} else {
						g.drawImage(unselectedImage, 110 + i * 14, GameState.screenHeight - 54, g.LEFT | g.TOP);
					}
					g.drawRegion(smallIconImage, menuIndexes[i] << 3, 0, 8, 8, 0, 113 + i * 14, GameState.screenHeight - 51,
							g.LEFT | g.TOP);
				}
				g.setColor(textColor);
				g.drawString(menuNames[menuCursor], 122, GameState.screenHeight - 28, g.TOP | g.LEFT);
				// With scouting on roles[0], the target's HP is shown in the top-left corner.
				drawTargetHp(g);
			} else if (menuState == 2) {
				// 选择魔石
				loadSkillData();
				// Crystal selection shows the MP cost when it is nonzero, otherwise the AP cost;
				// the label sits higher on touch screens.
				if (roles[currentRole].skills != null) {
					g.drawImage(costBarImage, GameState.screenWidth - 3, GameState.screenHeight - 2, g.BOTTOM | g.RIGHT);
					// 显示MP或AP消耗
					if (skillMpCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1] != 0) {
						if (GameState.useTouchScreen) {
							g.drawRegion(mpApLabelImage, 0, 0, 14, 7, 0, GameState.screenWidth - 36, GameState.screenHeight - 38,
									g.TOP | g.LEFT);
							GraphicsUtil.drawNumber(g, skillMpCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 38, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
						} else {
							g.drawRegion(mpApLabelImage, 0, 0, 14, 7, 0, GameState.screenWidth - 36, GameState.screenHeight - 12,
									g.TOP | g.LEFT);
							GraphicsUtil.drawNumber(g, skillMpCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 12, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
						}
					} else if (skillApCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1] != 0) {
						if (GameState.useTouchScreen) {
							g.drawRegion(mpApLabelImage, 14, 0, 14, 7, 0, GameState.screenWidth - 36, GameState.screenHeight - 38,
									g.TOP | g.LEFT);
							GraphicsUtil.drawNumber(g, skillApCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 38, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
						} else {
							g.drawRegion(mpApLabelImage, 14, 0, 14, 7, 0, GameState.screenWidth - 36, GameState.screenHeight - 12,
									g.TOP | g.LEFT);
							GraphicsUtil.drawNumber(g, skillApCost[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
									GameState.screenWidth - 5, GameState.screenHeight - 12, whiteNumberImage, 4, 5, g.TOP | g.RIGHT);
						}
					}

					// 魔石图标
					int iconStartX2 = 84 + (116 - roles[currentRole].skills.length * 14) / 2;

					// Icons are centred in a 116 px area starting at x 84: 4 icons start at 84 +
					// (116 - 56) / 2 = 114.
					drawArrows(g, iconStartX2, roles[currentRole].skills.length);
					for (int i = 0; i < roles[currentRole].skills.length; i++) {
						if (i == roles[currentRole].selectedSkill) {
							cursorFrame = (byte) cursorAni.draw(g, 0, cursorFrame, iconStartX2 + 7 + i * 14, GameState.screenHeight - 47);
							if (cursorFrame < 0) {
								cursorFrame = 0;
							}
						} else {
							g.drawImage(unselectedImage, iconStartX2 + i * 14, GameState.screenHeight - 54, g.LEFT | g.TOP);
						}
						// The icon column is 2 + the crystal's type.
						g.drawRegion(smallIconImage, (2 + GameState.crystalTypes[roles[currentRole].skills[i] - 1]) << 3, 0, 8, 8, 0,
								iconStartX2 + 3 + i * 14, GameState.screenHeight - 51, g.LEFT | g.TOP);
					}
					g.setColor(textColor);
					g.drawString(GameState.crystalNotes[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
							GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
					g.drawString(GameState.crystalNames[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1], 122,
							GameState.screenHeight - 30, g.TOP | g.LEFT);
				}
			} else if (menuState == 21) {
				// 选择魔石目标
				if (roles[currentRole].skills != null) {
					// Skill aim 1 points at enemies and 2 at roles; the finger marks every
					// selected target.
					if (skillAim[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1] == 1) {
						// 敌方目标
						if (roles[currentRole].stats[3] > 0) {
							if (roles[currentRole].targets.length == 1) {
								if (roles[currentRole].targets[0] >= 10 && enemyStats[roles[currentRole].targets[0] - 10][0] <= 0) {
									for (int i = 0; i < enemyStats.length; i++) {
										if (enemyStats[i][0] > 0) {
											roles[currentRole].targets[0] = (byte) (i + 10);
											break;
										}
									}
								}

								g.setColor(textColor);
								g.drawString(enemyNames[roles[currentRole].targets[0] - 10], GameState.screenWidth / 2, 3,
										g.TOP | g.HCENTER);
							}
							for (int i = 0; i < roles[currentRole].targets.length; i++) {
								g.drawImage(fingerImage, enemyX[roles[currentRole].targets[i] - 10],
										enemyY[roles[currentRole].targets[i] - 10]
												- enemyImages[roles[currentRole].targets[i] - 10].getHeight()
												+ bobOffset, g.BOTTOM | g.HCENTER);
							}
						}
						drawTargetHp(g);
					} else if (skillAim[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1] == 2) {
						// 我方目标
						for (int i = 0; i < roles[currentRole].targets.length; i++) {
							g.drawImage(fingerImage, roleX[roles[currentRole].targets[i]],
									roleY[roles[currentRole].targets[i]] - roles[roles[currentRole].targets[i]].height
											+ bobOffset, g.BOTTOM | g.HCENTER);
						}
						g.setColor(textColor);
						g.drawString(GameState.crystalNotes[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1],
								GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
					}

					// 魔石图标
					int iconStartX2 = 84 + (116 - roles[currentRole].skills.length * 14) / 2;

					drawArrows(g, iconStartX2, roles[currentRole].skills.length);
					for (int i = 0; i < roles[currentRole].skills.length; i++) {
						if (i == roles[currentRole].selectedSkill) {
							cursorAni.draw(g, 0, cursorFrame, iconStartX2 + 7 + i * 14, GameState.screenHeight - 47);
						} else {
							g.drawImage(unselectedImage, iconStartX2 + i * 14, GameState.screenHeight - 54, g.LEFT | g.TOP);
						}
						g.drawRegion(smallIconImage, (2 + GameState.crystalTypes[roles[currentRole].skills[i] - 1]) << 3,
								0, 8, 8, 0, iconStartX2 + 3 + i * 14, GameState.screenHeight - 51, g.LEFT | g.TOP);
					}
					g.setColor(textColor);
					g.drawString(GameState.crystalNames[roles[currentRole].skills[roles[currentRole].selectedSkill] - 1], 122,
							GameState.screenHeight - 30, g.TOP | g.LEFT);
				}
			} else if (menuState == 3) {
				// 选择道具
				GameState.loadItemData();
				if (usableItemIdx != null) {
					if (usableItemIdx.length > 5) {
						// More than five items show a five-slot window starting at itemScroll.
						drawArrows(g, 107, 5);
						for (int i = 0; i < 5; i++) {
							if (i + itemScroll == itemCursor) {
								cursorFrame = (byte) cursorAni.draw(g, 0, cursorFrame, 114 + i * 14, GameState.screenHeight - 47);
								if (cursorFrame < 0) {
									cursorFrame = 0;
								}
							} else {
								g.drawImage(unselectedImage, 107 + i * 14, GameState.screenHeight - 54, g.LEFT | g.TOP);
							}
							g.drawRegion(smallIconImage, 72, 0, 8, 8, 0, 110 + i * 14, GameState.screenHeight - 51,
									g.LEFT | g.TOP);
						}
					} else {
						int iconStartX2 = 84 + (116 - usableItemIdx.length * 14) / 2;

						drawArrows(g, iconStartX2, usableItemIdx.length);
						for (int i = 0; i < usableItemIdx.length; i++) {
							if (i == itemCursor) {
								cursorFrame = (byte) cursorAni.draw(g, 0, cursorFrame, iconStartX2 + 7 + i * 14, GameState.screenHeight - 47);
								if (cursorFrame < 0) {
									cursorFrame = 0;
								}
							} else {
								g.drawImage(unselectedImage, iconStartX2 + i * 14, GameState.screenHeight - 54, g.LEFT | g.TOP);
							}
							g.drawRegion(smallIconImage, 72, 0, 8, 8, 0, iconStartX2 + 3 + i * 14, GameState.screenHeight - 51,
									g.LEFT | g.TOP);
						}
					}
					g.setColor(textColor);
					// The top bar describes the item under the cursor, and its name, icon and
					// count sit in the bottom panel.
					g.drawString(GameState.itemNotes[GameState.items[usableItemIdx[itemCursor]][0] - 1],
							GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);

					g.drawString(GameState.itemNames[GameState.items[usableItemIdx[itemCursor]][0] - 1], 122,
							GameState.screenHeight - 30, g.TOP | g.LEFT);
					g.drawImage(itemIcons[GameState.itemIcons[GameState.items[usableItemIdx[itemCursor]][0] - 1]], 107,
							GameState.screenHeight - 26, g.LEFT | g.TOP);
					// 道具数量
					g.drawRegion(addDelImage, 14, 0, 7, 7, 0,
							122 + GraphicsUtil.font.stringWidth(
									GameState.itemNames[GameState.items[usableItemIdx[itemCursor]][0] - 1]),
							GameState.screenHeight - 24, g.LEFT | g.TOP);
					GraphicsUtil.drawNumber(g, GameState.items[usableItemIdx[itemCursor]][1],
							122 + GraphicsUtil.font.stringWidth(
									GameState.itemNames[GameState.items[usableItemIdx[itemCursor]][0] - 1]) + 10,
							GameState.screenHeight - 24, whiteNumberImage, 4, 5, g.LEFT | g.TOP);
				}
			} else if (menuState == 31) {
				// 选择道具目标
				if (roles[currentRole].targets[0] < 10) {
					// An item aimed at a role points the finger at that role and shows the item's
					// note; an enemy target is handled like skill targeting.
					g.setColor(textColor);
					g.drawImage(fingerImage, roleX[roles[currentRole].targets[0]],
							roleY[roles[currentRole].targets[0]] - roles[roles[currentRole].targets[0]].height
									+ bobOffset, g.BOTTOM | g.HCENTER);

					g.drawString(GameState.itemNotes[GameState.items[usableItemIdx[itemCursor]][0] - 1],
							GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
				} else if (roles[currentRole].targets[0] >= 10 && roles[currentRole].stats[3] > 0) {
					if (roles[currentRole].targets.length == 1) {
						if (roles[currentRole].targets[0] >= 10 && enemyStats[roles[currentRole].targets[0] - 10][0] <= 0) {
							for (int i = 0; i < enemyStats.length; i++) {
								if (enemyStats[i][0] > 0) {
									roles[currentRole].targets[0] = (byte) (i + 10);
									break;
								}
							}
						}

						g.setColor(textColor);
						g.drawString(enemyNames[roles[currentRole].targets[0] - 10], GameState.screenWidth / 2, 3,
								g.TOP | g.HCENTER);
					}
					for (int i = 0; i < roles[currentRole].targets.length; i++) {
						g.setColor(textColor);
						g.drawImage(fingerImage, enemyX[roles[currentRole].targets[i] - 10],
								enemyY[roles[currentRole].targets[i] - 10]
										- enemyImages[roles[currentRole].targets[i] - 10].getHeight()
										+ bobOffset, g.BOTTOM | g.HCENTER);
					}
				}
			}

		} else if (battleState == 4) {
			// 胜利结算
			drawTopBar(g);
			// Victory shows one settlement text at a time, indexed by settlementIndex.
			g.setColor(textColor);
			if (settlementTexts != null && settlementIndex < settlementTexts.length) {
				// The marker entry that levelUp adds when moreSleep is off draws the level-up
				// panel instead of a text line.
				if (settlementTexts[settlementIndex].equals("\u5347\u7ea7")) {
					drawLevelUp(g);
				} else {
					g.drawString(settlementTexts[settlementIndex], GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
				}
			} else {
				if (GameMIDlet.self.debug)
					System.out.println("wininfo\u4e3a\u7a7a");
			}
		} else if (battleState == 5) {
			// 失败
			drawTopBar(g);
			g.setColor(0x000000);
			// Defeat shows loseTexts one at a time, indexed by loseIndex.
			if (loseTexts != null && loseIndex < loseTexts.length) {
				g.setColor(textColor);
				g.drawString(loseTexts[loseIndex], GameState.screenWidth / 2, 3, g.TOP | g.HCENTER);
			} else {
				if (GameMIDlet.self.debug)
					System.out.println("loseInfo\u4e3a\u7a7a");
			}

		} else if (battleState == 2) {
			// During actions and poison display, only the bottom panel and status are drawn.
			drawBottomBar(g);
			drawRoleStatus(g, this.roles[0]);
		} else if (battleState == 3) {
			drawBottomBar(g);
			drawRoleStatus(g, this.roles[0]);
		} else if (battleState == 6) {
			drawBottomBar(g);
			drawRoleStatus(g, this.roles[0]);
		}
	}

	// 升级数值面板
	private void drawLevelUp(Graphics g) {
		// Draws the level-up panel centred on screen with the numbers from the latest level
		// gained.
		if (guardKey3 != SplashScreen.keyTable[3])
			return;
		// Nothing is drawn until levelUp has filled both arrays.
		if (levelUpStats == null || levelUpPos == null)
			return;
		if (levelUpImage == null) {
			levelUpImage = GraphicsUtil.loadImage("/battle/lvup.ps");
		}
		int left = (GameState.screenWidth >> 1) - (levelUpImage.getWidth() >> 1);
		int top = (GameState.screenHeight >> 1) - (levelUpImage.getHeight() >> 1);
		g.drawImage(levelUpImage, left, top, g.TOP | g.LEFT);
		// 前两项是升级前后的等级
		GraphicsUtil.drawNumber(g, levelUpStats[0], left + levelUpPos[0][0], top + levelUpPos[0][1], whiteNumberImage, 4,
				5, g.TOP | g.LEFT);
		// The first two numbers (old and new level) use white digits and the stat gains use black,
		// each at its levelUpPos offset from the panel's top-left corner.
		GraphicsUtil.drawNumber(g, levelUpStats[1], left + levelUpPos[1][0], top + levelUpPos[1][1], whiteNumberImage, 4,
				5, g.TOP | g.LEFT);
		for (int i2 = 2; i2 < levelUpStats.length; i2++) {
			GraphicsUtil.drawNumber(g, levelUpStats[i2], left + levelUpPos[i2][0], top + levelUpPos[i2][1], blackNumberImage, 4,
					5, g.TOP | g.LEFT);
		}
	}

	private void drawRoles(Graphics g) {
		if (guardKey7 != SplashScreen.keyTable[7])
			return;
		if (!battleStarted) {
			return;
		}
		// On victory, living roles loop action 9 and dead ones action 7, in drawing order.
		if (battleState == 4) {
			for (int i = 0; i < roleDrawOrder.length; i++) {
				if (roles[roleDrawOrder[i]].stats[3] > 0) {
					// 胜利动作
					roles[roleDrawOrder[i]].actAnimPlayerRef.setAction(9);
					roles[roleDrawOrder[i]].actAnimPlayerRef.setFrame(animTick % roles[roleDrawOrder[i]].actAnimPlayerRef.frameCount);
					roles[roleDrawOrder[i]].actAnimPlayerRef.draw(g, roleX[roleDrawOrder[i]], roleY[roleDrawOrder[i]]);
				} else {
					// 死亡动作
					roles[roleDrawOrder[i]].actAnimPlayerRef.setAction(7);
					roles[roleDrawOrder[i]].actAnimPlayerRef.setFrame(animTick % roles[roleDrawOrder[i]].actAnimPlayerRef.frameCount);
					roles[roleDrawOrder[i]].actAnimPlayerRef.draw(g, roleX[roleDrawOrder[i]], roleY[roleDrawOrder[i]]);
				}
			}
		} else {
			for (int i = 0; roleDrawOrder != null && i < roleDrawOrder.length; i++) {
				// Only the role acting in state 2 follows actSteps; every other role is drawn by
				// drawRole.
				boolean skillActive = (battleState == 2 && roleDrawOrder[i] == currentRole);
				if (skillActive) {
					for (int j = 0; actSteps != null && j < actSteps.length; j++) {
						// A role is drawn only on ticks that have a step row, and drawn standing
						// again once turnTimer passes the last row.
						if (actSteps[j][0] == turnTimer) {
							// 步骤：[帧, 动作, 动作帧, X进度%, X偏移, Y进度%, Y偏移]，动作0为站立
							byte aniIdx = actSteps[j][1];
							byte actionFrame = actSteps[j][2];
							byte progressX = actSteps[j][3];
							byte animOffsetX = actSteps[j][4];
							byte progressY = actSteps[j][5];
							byte animOffsetY = actSteps[j][6];
							if (aniIdx == 0) {
								drawRole(g, roleDrawOrder[i]);
							} else {
								int startX;
								int startY;
								int endX;
								int endY;
								// The path runs from the role to its first role target, or to the
								// horizontal centre of its first enemy target.
								if (this.roles[currentRole].targets[0] < 10) {
									startX = roleX[currentRole];
									startY = roleY[currentRole];
									endX = roleX[this.roles[currentRole].targets[0]];
									endY = roleY[this.roles[currentRole].targets[0]];
								} else {
									startX = roleX[currentRole];
									startY = roleY[currentRole];
									endX = enemyX[this.roles[currentRole].targets[0] - 10]
											+ enemyImages[this.roles[currentRole].targets[0] - 10].getWidth() / 2;
									endY = enemyY[this.roles[currentRole].targets[0] - 10];
								}
								roles[currentRole].actAnimPlayerRef.setAction(aniIdx);
								roles[currentRole].actAnimPlayerRef.setFrame(actionFrame);
								// Position = start + (end - start) × progress / 100 + offset; from
								// 40 to 140 at 50% with offset -10 gives 80.
								roles[currentRole].actAnimPlayerRef.draw(g, startX + (endX - startX) * progressX / 100 + animOffsetX,
										startY + (endY - startY) * progressY / 100 + animOffsetY);
							}
						}
					}

					if (actSteps == null) {
						drawRole(g, roleDrawOrder[i]);
					} else if (turnTimer > actSteps[actSteps.length - 1][0]) {
						drawRole(g, roleDrawOrder[i]);
					}
				} else
					drawRole(g, roleDrawOrder[i]);
			}
		}
	}

	/**
	 * Draws a role standing (action 0) or dead (action 7) and records the first frame's height in
	 * roles[index].height, which places the finger and pop-up numbers.
	 */
	private void drawRole(Graphics g, int index) {
		if (guardKey4 != SplashScreen.keyTable[4])
			return;
		if (roles[index].stats[3] > 0) {
			// 站立
			roles[index].actAnimPlayerRef.setAction(0);
			roles[index].actAnimPlayerRef.setFrame(animTick % roles[index].actAnimPlayerRef.frameCount);
			roles[index].actAnimPlayerRef.draw(g, roleX[index] + roleOffsetX[index], roleY[index] + roleOffsetY[index]);
			// The stored height comes from the frame rectangle, so single-image players without an
			// animation keep their old height.
			short[] dim = roles[index].actAnimPlayerRef.animation == null ? null : roles[index].actAnimPlayerRef.animation.getFrameRect(0, 0, 0, 0, 0);
			if (dim != null)
				roles[index].height = dim[3];
		} else {
			// 死亡
			roles[index].actAnimPlayerRef.setAction(7);
			roles[index].actAnimPlayerRef.setFrame(animTick % roles[index].actAnimPlayerRef.frameCount);
			roles[index].actAnimPlayerRef.draw(g, roleX[index], roleY[index]);
			short[] dim = roles[index].actAnimPlayerRef.animation == null ? null : roles[index].actAnimPlayerRef.animation.getFrameRect(7, 0, 0, 0, 0);
			if (dim != null)
				roles[index].height = dim[3];
		}
	}

	private void drawBuffs(Graphics g) {
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		byte buffnum = 0;
		// Enemy buffs appear in a left column only while a target is being chosen.
		if (battleState == 1 && (menuState == 21 || menuState == 1)) {
			if (roles[currentRole].targets != null && roles[currentRole].targets[0] >= 10
					&& enemyStats[roles[currentRole].targets[0] - 10][0] > 0) {
				for (byte j = 0; j < enemyBuffs[roles[currentRole].targets[0] - 10].length; j++) {
					// 目标敌人的BUFF显示在左上角
					if (enemyBuffs[roles[currentRole].targets[0] - 10][j][0] != 0) {
						if (topBarImage == null) {
							drawBuffIcon(g, j, 2, GraphicsUtil.font.getHeight() + 2 + buffnum * 12);
						} else {
							// Icons stack 12 px apart below the top bar, or below one font line
							// when there is no top bar.
							drawBuffIcon(g, j, 2, topBarImage.getHeight() + 2 + buffnum * 12);
						}
						buffnum++;
					}
				}
			}
		}
		buffnum = 0;
		// roles[0]'s buffs are listed in a right-hand column.
		if (this.roles[0].buffs != null) {
			for (byte j = 0; j < this.roles[0].buffs.length; j++) {
				// 我方的BUFF显示在右上角
				if (this.roles[0].buffs[j][0] != 0) {
					if (topBarImage == null) {
						drawBuffIcon(g, j, GameState.screenWidth - 12, GraphicsUtil.font.getHeight() + 2 + buffnum * 12);
					} else {
						drawBuffIcon(g, j, GameState.screenWidth - 12, topBarImage.getHeight() + 2 + buffnum * 12);
					}
					buffnum++;
				}
			}
		}
	}

	private void drawBuffIcon(Graphics g, byte num, int x, int y) {
		if (guardKey1 != SplashScreen.keyTable[1])
			return;
		// Each of slots 0 to 5 maps to one 10×10 cell of the buff sheet; other slot numbers draw
		// nothing.
		if (buffIconImage == null) {
			buffIconImage = GraphicsUtil.loadImage("/battle/buff.ps");
		}
		switch (num) {
		case 0:
			g.drawRegion(buffIconImage, 30, 0, 10, 10, 0, x, y, g.TOP | g.LEFT);
			break;
		case 1:
			g.drawRegion(buffIconImage, 50, 0, 10, 10, 0, x, y, g.TOP | g.LEFT);
			break;
		case 2:
			g.drawRegion(buffIconImage, 40, 0, 10, 10, 0, x, y, g.TOP | g.LEFT);
			break;
		case 3:
			g.drawRegion(buffIconImage, 0, 0, 10, 10, 0, x, y, g.TOP | g.LEFT);
			break;
		case 4:
			g.drawRegion(buffIconImage, 10, 0, 10, 10, 0, x, y, g.TOP | g.LEFT);
			break;
		case 5:
			g.drawRegion(buffIconImage, 20, 0, 10, 10, 0, x, y, g.TOP | g.LEFT);
			break;
		}
	}

	// 持续伤害播放完后开始新一轮
	private void startNewRound() {
		// Ends the poison display: checks for victory, then returns to command input like the end
		// of a round.
		if (guardKey2 != SplashScreen.keyTable[2])
			return;
		int hpSum = 0;
		for (int i = 0; i < enemyStats.length; i++) {
			if (enemyStats[i][0] <= 0) {
				enemyStats[i][0] = 0;
				for (int j = 0; j < enemyBuffs[i].length; j++) {
					enemyBuffs[i][j][0] = 0;
					enemyBuffs[i][j][1] = 0;
				}
			}
			hpSum += enemyStats[i][0];
		}
		if (hpSum <= 0) {
			win();
			return;
		}

		// Resets the round and selects the first living role in turnOrder.
		battleState = 1;
		menuState = 0;
		turnIndex = 0;
		turnTimer = 0;
		currentRoleIndex = 0;
		currentRole = turnOrder[currentRoleIndex];
		if (roles[currentRole].stats[3] <= 0) {
			for (int i = 0; i < turnOrder.length; i++) {
				if (roles[turnOrder[i]].stats[3] > 0) {
					currentRoleIndex = (byte) i;
					currentRole = turnOrder[currentRoleIndex];
					break;
				}
			}
		}
		menuCursor = 0;
	}

	// 按特效步骤在起点和终点之间绘制特效
	private void drawEffect(Graphics g, int fromX, int fromY, int toX, int toY) {
		// Draws the effect for every effectSteps row matching turnTimer, so one tick may draw
		// several copies.
		if (guardKey6 != SplashScreen.keyTable[6])
			return;
		if (actAnimPlayer == null)
			return;
		for (int i = 0; effectSteps != null && i < effectSteps.length; i++) {
			if (effectSteps[i][0] == turnTimer) {
				byte effectFrame = effectSteps[i][1];
				byte progressX = effectSteps[i][2];
				byte offsetX = effectSteps[i][3];
				byte progressY = effectSteps[i][4];
				byte offsetY = effectSteps[i][5];
				actAnimPlayer.setFrame(effectFrame);
				// Interpolates between the two points like drawRoles: position = from + (to -
				// from) × progress / 100 + offset.
				actAnimPlayer.draw(g, fromX + (toX - fromX) * progressX / 100 + offsetX,
						fromY + (toY - fromY) * progressY / 100 + offsetY);
			}
		}
	}

	// 弹出HP/MP变化数字，1-我方行动 2-敌方行动
	private void drawHeadNumbers(Graphics g, int effectType) {
		// Shows the HP and MP differences against the snapshot taken in nextTurn at each headNums
		// tick, with the row's vertical offset.
		if (guardKey6 != SplashScreen.keyTable[6])
			return;
		for (int i = 0; headNums != null && i < headNums.length; i++) {
			if (headNums[i][0] == turnTimer) {
				byte explodeY = headNums[i][1];
				// After a player action, enemy HP losses are red, or yellow after a critical, and
				// role HP gains and losses and MP gains are shown.
				if (effectType == 1) {
					for (int j = 0; j < enemyStats.length; j++) {
						// An exception for one enemy is printed and the loop continues with the
						// next.
						try {
							if (enemyStats[j][0] < enemyStats[j][10]) {
								// 暴击为黄色
								if (this.criticalHit) {
									g.setColor(0xffff00);
								} else {
									g.setColor(0xff0000);
								}
								if (enemyImages[j] != null) {
									g.drawString(String.valueOf(enemyStats[j][0] - enemyStats[j][10]), enemyX[j],
											enemyY[j] - enemyImages[j].getHeight() + explodeY, g.BOTTOM | g.HCENTER);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					for (int j = 0; j < this.roles.length; j++) {
						if (this.roles[j].stats[3] > this.roles[j].lastHp) {
							g.setColor(0x00ff00);
							g.drawString("+" + String.valueOf(this.roles[j].stats[3] - this.roles[j].lastHp), roleX[j],
									roleY[j] - this.roles[j].height + explodeY, g.BOTTOM | g.HCENTER);
						} else if (this.roles[j].stats[3] < this.roles[j].lastHp) {
							g.setColor(0xff0000);
							g.drawString(String.valueOf(this.roles[j].stats[3] - this.roles[j].lastHp), roleX[j],
									roleY[j] - this.roles[j].height + explodeY, g.BOTTOM | g.HCENTER);
						}
						if (this.roles[j].stats[5] > this.roles[j].lastMp) {
							g.setColor(0x00f0ff);
							g.drawString("+" + String.valueOf(this.roles[j].stats[5] - this.roles[j].lastMp), roleX[j],
									roleY[j] - this.roles[j].height + explodeY, g.BOTTOM | g.HCENTER);
						}
					}
				}
				// After an enemy action, enemy heals are shown in green; role gains sit 10 px
				// lower than losses, and MP losses are shown too.
				if (effectType == 2) {
					for (int j = 0; j < enemyStats.length; j++) {
						if (enemyStats[j][0] > enemyStats[j][10]) {
							g.setColor(0x00ff00);
							g.drawString("+" + String.valueOf(enemyStats[j][0] - enemyStats[j][10]), enemyX[j],
									enemyY[j] - enemyImages[j].getHeight() + explodeY, g.BOTTOM | g.HCENTER);
						}
					}
					for (int j = 0; j < this.roles.length; j++) {
						if (this.roles[j].stats[3] > this.roles[j].lastHp) {
							g.setColor(0x00ff00);
							g.drawString("+" + String.valueOf(this.roles[j].stats[3] - this.roles[j].lastHp), roleX[j],
									roleY[j] - this.roles[j].height + 10 + explodeY, g.BOTTOM | g.HCENTER);
						} else if (this.roles[j].stats[3] < this.roles[j].lastHp) {
							g.setColor(0xff0000);
							g.drawString(String.valueOf(this.roles[j].stats[3] - this.roles[j].lastHp), roleX[j],
									roleY[j] - this.roles[j].height + explodeY, g.BOTTOM | g.HCENTER);
						}
						if (this.roles[j].stats[5] > this.roles[j].lastMp) {
							g.setColor(0x00f0ff);
							g.drawString("+" + String.valueOf(this.roles[j].stats[5] - this.roles[j].lastMp), roleX[j],
									roleY[j] - this.roles[j].height + 10 + explodeY, g.BOTTOM | g.HCENTER);
						} else if (this.roles[j].stats[5] < this.roles[j].lastMp) {
							g.setColor(0x00f0ff);
							g.drawString(String.valueOf(this.roles[j].stats[5] - this.roles[j].lastMp), roleX[j],
									roleY[j] - this.roles[j].height + explodeY, g.BOTTOM | g.HCENTER);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws enemies whose on-field flag (slot 11) is 1, shifted by their shake offset and anchored
	 * at their bottom centre.
	 */
	private void drawEnemies(Graphics g) {
		if (guardKey4 != SplashScreen.keyTable[4])
			return;
		if (!battleStarted) {
			return;
		}
		for (int i = 0; enemyStats != null && i < enemyStats.length; i++) {
			if (enemyStats[i][11] == 1 && enemyImages[i] != null) {
				g.drawImage(enemyImages[i], enemyX[i] + enemyShake[i], enemyY[i], g.BOTTOM | g.HCENTER);
			}
		}
	}

	// 有侦查状态时在左上角显示目标剩余HP
	private void drawTargetHp(Graphics g) {
		// When buff slot 6 of roles[0] is 1, shows the HP of roles[0]'s first target in the
		// top-left, shown as at most 99999.
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		if (roles[0].buffs[6][0] == 1 && enemyStats != null) {
			if (enemyStats[roles[0].targets[0] - 10][0] > 99999) {
				if (topBarImage == null) {
					GraphicsUtil.drawNumber(g, 99999, 5, GraphicsUtil.font.getHeight() + 1,
							whiteNumberImage, 4, 5, g.TOP | g.LEFT);
				} else {
					GraphicsUtil.drawNumber(g, 99999, 5, topBarImage.getHeight() + 1,
							whiteNumberImage, 4, 5, g.TOP | g.LEFT);
				}
			} else {
				if (topBarImage == null) {
					GraphicsUtil.drawNumber(g, enemyStats[roles[0].targets[0] - 10][0], 5, GraphicsUtil.font.getHeight() + 1,
							whiteNumberImage, 4, 5, g.TOP | g.LEFT);
				} else {
					GraphicsUtil.drawNumber(g, enemyStats[roles[0].targets[0] - 10][0], 5, topBarImage.getHeight() + 1,
							whiteNumberImage, 4, 5, g.TOP | g.LEFT);
				}
			}
		}
	}

	/**
	 * Moves the command cursor left through the four entries, wrapping from 0 to 3.
	 */
	public final void prevMenu() {
		if (guardKey6 != SplashScreen.keyTable[6])
			return;
		if (menuCursor <= 0) {
			menuCursor = 3;
		} else {
			menuCursor--;
		}
	}

	/**
	 * Moves the command cursor right, wrapping from 3 to 0.
	 */
	public final void nextMenu() {
		if (guardKey1 != SplashScreen.keyTable[1])
			return;
		if (menuCursor >= 3) {
			menuCursor = 0;
		} else {
			menuCursor++;
		}
	}

	// 战斗胜利，结算经验、金钱和掉落
	private void win() {
		// Builds the victory results: rewards, level-ups, crystal growth, errand prizes and drops,
		// stored as settlementTexts for state 4.
		if (guardKey7 != SplashScreen.keyTable[7])
			return;
		// Battle music stops and the victory track plays once when one is configured.
		if (GameMIDlet.self.playMusic) {
			GameCanvas.instance.game.stopMusic();
			if (GameState.winMusic != null && !GameState.winMusic.equals("")) {
				if (GameCanvas.instance.game.musicPlayer == null) {
					GameCanvas.instance.game.musicPlayer = new MusicPlayer();
				}
				GameCanvas.instance.game.musicPlayer.load(GameState.winMusic);
				GameCanvas.instance.game.musicPlayer.playOnce(1);
				GameCanvas.instance.game.musicPlayer.setVolume(GameState.winVolume);
				GameCanvas.instance.game.musicPlayer.play();
			}
		}
		Vector resultVector = new Vector();
		int totalExp = 0;
		int totalGold = 0;
		int totalCrystalExp = 0;
		int totalSkillPoints = 0;

		// Rewards are summed over every enemy of the battle.
		for (int i = 0; enemyStats != null && i < enemyStats.length; i++) {
			totalExp += enemyStats[i][7];
			totalGold += enemyStats[i][6];
			totalCrystalExp += enemyStats[i][8];
			totalSkillPoints += enemyStats[i][9];
		}
		System.out.println("GameState.inEXPMultiple:" + GameState.ticks);
		System.out.println("GameState.expMultiple:" + GameState.level);
		// While bonus battles remain, experience and crystal experience are multiplied by
		// GameState.level and one battle is used up.
		if (GameState.ticks > 0) {
			GameState.ticks--;
			totalExp *= GameState.level;
			totalCrystalExp *= GameState.level;
		}
		resultVector.addElement(new String("\u6218\u6597\u80dc\u5229"));
		resultVector.addElement(new String("\u83b7\u5f97\u7ecf\u9a8c\u503c" + totalExp));
		resultVector.addElement(new String("\u83b7\u5f97\u9b54\u77f3\u7ecf\u9a8c\u503c" + totalCrystalExp));
		int prizeGold = 0;

		loadSkillData();
		GameState.loadItemData();
		for (int i = 0; i < this.roles.length; i++) {
			// Only living roles receive SP, experience, level-ups and buff clearing.
			if (this.roles[i].stats[3] > 0) {
				this.roles[i].stats[15] += totalSkillPoints;
				resultVector.addElement(new String("\u83b7\u5f97SP" + totalSkillPoints));
				// Experience is gained only below the level cap held in levelCap. SP is always
				// granted.
				if (this.roles[i].stats[0] < GameState.levelCap) {
					this.roles[i].stats[1] += totalExp;
				}
				// Experience is added before levelUp checks the threshold.
				levelUp((byte) i, resultVector);

				for (int j = 0; j < this.roles[i].buffs.length; j++) {
					this.roles[i].buffs[j][0] = 0;
					this.roles[i].buffs[j][1] = 0;
				}
				// Buffs are cleared and equipment bonuses recomputed after any level change.
				GameMenuScreen.applyEquipBonus(this.roles[i]);
			}
		}

		// Crystal experience goes to the bag's equipped crystals, not per role.
		addCrystalExp(totalCrystalExp, resultVector);

		// Copies the updated roles back to the party.
		GameState.syncMembers(this.roles);
		// 任务奖励
		if (GameState.mode != 0 && this.rewardEnabled) {
			if (GameCanvas.instance.game.errandMenu == null) {
				return;
			}
			// Errand prizes are listed by type; money is shown and slot or level-cap prizes are
			// listed only when GameState.mapUns for this mode is 0.
			if (ErrandMenu.prizeData != null) {
				for (int i1 = 0; i1 < ErrandMenu.prizeData.length; i1++) {
					String reward = null;
					if (ErrandMenu.prizeData[i1][0].equals("\u6539\u53d8\u91d1\u94b1")) {
						prizeGold = Integer.parseInt(ErrandMenu.prizeData[i1][1]);
					} else if (ErrandMenu.prizeData[i1][0].equals("\u83b7\u53d6\u9053\u5177")) {
						GameState.loadItemData();
						reward = GameState.itemNames[Integer.parseInt(ErrandMenu.prizeData[i1][1]) - 1];
					} else if (ErrandMenu.prizeData[i1][0].equals("\u83b7\u53d6\u88c5\u5907")) {
						loadEquipData();
						reward = equipNames[Integer.parseInt(ErrandMenu.prizeData[i1][1]) - 1];
					} else if (ErrandMenu.prizeData[i1][0].equals("\u83b7\u53d6\u9b54\u77f3")) {
						GameState.loadCrystalData();
						reward = GameState.crystalNames[Integer.parseInt(ErrandMenu.prizeData[i1][1]) - 1];
					} else if (ErrandMenu.prizeData[i1][0].equals("\u88c5\u5907\u680f\u589e\u52a0")) {
						if (GameState.mapUns[GameState.mode - 1] == 0) {
							resultVector.addElement(new String("\u88c5\u5907\u680f\u589e\u52a0"));
						}
					} else if (ErrandMenu.prizeData[i1][0].equals("\u9b54\u77f3\u680f\u589e\u52a0")) {
						if (GameState.mapUns[GameState.mode - 1] == 0) {
							resultVector.addElement(new String("\u9b54\u77f3\u680f\u589e\u52a0"));
						}
					} else if (ErrandMenu.prizeData[i1][0].equals("\u7b49\u7ea7\u7a81\u7834")
							&& GameState.mapUns[GameState.mode - 1] == 0) {
						short levelRequirement = (short) Integer.parseInt(ErrandMenu.prizeData[i1][1]);
						if (GameState.levelCap < levelRequirement) {
							resultVector.addElement(new String("\u7b49\u7ea7\u7a81\u7834" + levelRequirement));
						}
					}
					if (reward != null)
						resultVector.addElement(new String("\u83b7\u5f97" + reward));
				}
			}
		}

		// The shown gold includes the errand money prize, while only the battle gold is added
		// below.
		resultVector.addElement(new String("\u83b7\u5f97\u91d1\u5e01" + (totalGold + prizeGold)));

		// The errand's money prize is only shown here; ErrandMenu.applyPrizes pays it.
		GameState.money += totalGold;
		// 掉落物品
		Random rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		// Each drop slot rolls 0..1000 and drops when the roll is at most its rate; a slot without
		// a rate always drops.
		for (int i = 0; dropItems != null && i < dropItems.length; i++) {
			for (int j1 = 0; dropItems[i] != null && j1 < dropItems[i].length; j1++) {
				boolean shouldDrop = true;
				if (dropRates[i] != null && j1 < dropRates[i].length) {
					short dropRate = dropRates[i][j1];
					int randomValue = Math.abs(rand.nextInt()) / 2147483;
					shouldDrop = randomValue <= dropRate;
				}

				if (shouldDrop) {
					boolean got = false;
					String dropName = "";
					// Type 1 is a crystal, 2 equipment and 3 an item, each added to the bag.
					switch (dropItemTypes[i][j1]) {
					case 1: // 魔石
						GameState.loadCrystalData();
						dropName = GameState.crystalNames[dropItems[i][j1] - 1];
						GameState.addCrystal(dropItems[i][j1] - 1);
						break;
					case 2: // 装备
						loadEquipData();
						dropName = equipNames[dropItems[i][j1] - 1];
						GameState.addRecruit(dropItems[i][j1]);
						break;
					case 3: // 道具
						GameState.loadItemData();
						dropName = GameState.itemNames[dropItems[i][j1] - 1];
						GameState.addItem(dropItems[i][j1], 1);
						break;
					}
					// A drop already listed under the same name is not listed again, though it is
					// still added to the bag.
					for (int i2 = 0; i2 < resultVector.size(); i2++) {
						if (((String) resultVector.elementAt(i2)).equals("\u83b7\u5f97" + dropName)) {
							got = true;
						}
					}
					if (!got)
						resultVector.addElement(new String("\u83b7\u5f97" + dropName));
				}
			}
		}
		// When one to five bonus battles remain, a notice shows the multiplier and the count.
		if (GameState.ticks > 0 && GameState.ticks < 6) {
			resultVector.addElement(new String(GameState.level + "\u500d\u7ecf\u9a8c\u5269\u4f59" + GameState.ticks + "\u573a"));
		}

		if (resultVector.size() > 0) {
			settlementTexts = new String[resultVector.size()];
			resultVector.copyInto(settlementTexts);
		}
		// Settlement starts at the first text, and state 4 shows it.
		settlementIndex = 0;
		battleState = 4;
	}

	// 经验足够时连续升级
	private void levelUp(byte charIndex, Vector resultVector) {
		// Raises the role's level as long as its experience reaches the next requirement, adding
		// stat gains from the shape template chosen for its level range.
		if (guardKey1 != SplashScreen.keyTable[1])
			return;

		String levelUpText = GraphicsUtil.readText("/txt/levelup.txt");
		// Row 0 holds triples of [min level, max level, shape], and the last triple whose range
		// contains the level is used.
		short levelUpData[][] = GraphicsUtil.readShortTable(levelUpText, "shape:", "shapeend", "=");
		short shapeIndex = 1;
		while (this.roles[charIndex].stats[1] >= this.roles[charIndex].stats[2]) {
			// 按等级区间选择成长模板
			for (int i = 0; i < levelUpData[0].length; i += 3) {
				if (this.roles[charIndex].stats[0] >= levelUpData[0][i] && this.roles[charIndex].stats[0] <= levelUpData[0][i + 1]) {
					shapeIndex = levelUpData[0][i + 2];
				}
			}
			String actorTemplateText0 = GraphicsUtil.getSection(levelUpText, "shape" + shapeIndex + ":", "shape" + shapeIndex + "end");
			// Experience is set to the requirement, so any excess over it is dropped.
			this.roles[charIndex].stats[1] = this.roles[charIndex].stats[2];
			this.roles[charIndex].stats[0]++;
			// The next requirement is 10 × L² + 80 × L for the new level L: reaching level 4 sets
			// it to 160 + 320 = 480.
			this.roles[charIndex].stats[2] = 10 * this.roles[charIndex].stats[0] * this.roles[charIndex].stats[0] + 80 * this.roles[charIndex].stats[0];
			this.roles[charIndex].stats[4] += GraphicsUtil.getInt(actorTemplateText0, "HP");
			// HP, MP and AP are refilled to base plus bonus after the gains.
			this.roles[charIndex].stats[3] = this.roles[charIndex].stats[4] + this.roles[charIndex].stats[16];
			this.roles[charIndex].stats[6] += GraphicsUtil.getInt(actorTemplateText0, "MP");
			this.roles[charIndex].stats[5] = this.roles[charIndex].stats[6] + this.roles[charIndex].stats[17];
			this.roles[charIndex].stats[8] += GraphicsUtil.getInt(actorTemplateText0, "AP");
			this.roles[charIndex].stats[7] = this.roles[charIndex].stats[8] + this.roles[charIndex].stats[18];
			this.roles[charIndex].stats[9] += GraphicsUtil.getInt(actorTemplateText0, "STR");
			this.roles[charIndex].stats[10] += GraphicsUtil.getInt(actorTemplateText0, "DEX");
			this.roles[charIndex].stats[11] += GraphicsUtil.getInt(actorTemplateText0, "MAG");
			this.roles[charIndex].stats[12] += GraphicsUtil.getInt(actorTemplateText0, "INT");
			this.roles[charIndex].stats[13] += GraphicsUtil.getInt(actorTemplateText0, "SPEED");
			this.roles[charIndex].stats[14] += GraphicsUtil.getInt(actorTemplateText0, "CRI");

			// 升级面板显示的数值
			levelUpStats = new short[10];
			// Overwritten at every level gained, so the panel shows only the last one.
			levelUpStats[0] = (short) (this.roles[charIndex].stats[0] - 1);
			levelUpStats[1] = (short) this.roles[charIndex].stats[0];
			levelUpStats[2] = GraphicsUtil.getShort(actorTemplateText0, "HP");
			levelUpStats[3] = GraphicsUtil.getShort(actorTemplateText0, "MP");
			levelUpStats[4] = GraphicsUtil.getShort(actorTemplateText0, "AP");
			levelUpStats[5] = GraphicsUtil.getShort(actorTemplateText0, "STR");
			levelUpStats[6] = GraphicsUtil.getShort(actorTemplateText0, "DEX");
			levelUpStats[7] = GraphicsUtil.getShort(actorTemplateText0, "MAG");
			levelUpStats[8] = GraphicsUtil.getShort(actorTemplateText0, "INT");
			levelUpStats[9] = GraphicsUtil.getShort(actorTemplateText0, "CRI");

			levelUpPos = GraphicsUtil.readShortTable(levelUpText, "zuobiao:", "zuobiaoEnd", "=");
			resultVector.addElement(new String(this.roles[charIndex].name + "\u5347\u7ea7\u5230" + this.roles[charIndex].stats[0] + "\u7ea7"));
			// Without moreSleep the panel marker is listed; with it, the gains are listed as text
			// lines.
			if (!GameMIDlet.self.moreSleep) {
				resultVector.addElement(new String("\u5347\u7ea7"));
			} else {
				resultVector.addElement(new String("\u751f\u547d\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "HP")));
				resultVector.addElement(new String("\u9b54\u6cd5\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "MP")));
				resultVector.addElement(new String("\u6280\u529b\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "AP")));
				resultVector.addElement(new String("\u529b\u91cf\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "STR")));
				resultVector.addElement(new String("\u654f\u6377\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "DEX")));
				resultVector.addElement(new String("\u9b54\u529b\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "MAG")));
				resultVector.addElement(new String("\u667a\u529b\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "INT")));
				resultVector.addElement(new String("\u66b4\u51fb\u7387\u589e\u52a0" + GraphicsUtil.getInt(actorTemplateText0, "CRI")));
			}
		}
	}

	// 魔石经验平分给已装备的魔石
	private static void addCrystalExp(int exp, Vector resultVector) {
		// Splits crystal experience evenly over equipped crystals; growth needs the flag in slot 7
		// and a level below 5.
		if (guardKey3 != SplashScreen.keyTable[3])
			return;

		// Experience needed to leave levels 1 to 4.
		short levelRequirements[] = { 200, 400, 700, 1100 };

		int count = 0;
		if (GameState.bagCrystalIndex != null) {
			for (int i = 0; i < GameState.bagCrystalIndex.length; i++) {
				if (GameState.bagCrystalIndex[i] != -1) {
					count++;
				}
			}
			if (count == 0) {
				System.out.println("\u89d2\u8272\u672a\u88c5\u5907\u4efb\u4f55\u9b54\u77f3\u65e0\u9b54\u77f3\u7ecf\u9a8c");
			} else {
				// Integer share: 300 experience over 2 crystals gives 150 each.
				int expPerCrystal = exp / count;
				for (int i = 0; i < GameState.bagCrystalIndex.length; i++) {
					if (GameState.bagCrystalIndex[i] != -1) {
						if (GameState.crystals[GameState.bagCrystalIndex[i]][7] == 1) {
							if (GameState.crystals[GameState.bagCrystalIndex[i]][1] < 5) {
								// The gain is the growth factor in slot 8 × share / 20: factor 10
								// and share 150 give 75.
								GameState.crystals[GameState.bagCrystalIndex[i]][6] += GameState.crystals[GameState.bagCrystalIndex[i]][8] * expPerCrystal
										/ 20;
								// At the threshold, experience is set to exactly the threshold and
								// the level rises by one, so one battle raises a crystal at most
								// one level; slot 4 grows by slot 5.
								if (GameState.crystals[GameState.bagCrystalIndex[i]][6] >= levelRequirements
										[GameState.crystals[GameState.bagCrystalIndex[i]][1] - 1]) {
									GameState.crystals[GameState.bagCrystalIndex[i]][6] = levelRequirements
											[GameState.crystals[GameState.bagCrystalIndex[i]][1] - 1];
									GameState.crystals[GameState.bagCrystalIndex[i]][1]++;
									GameState.crystals[GameState.bagCrystalIndex[i]][4] += GameState.crystals
											[GameState.bagCrystalIndex[i]][5];
									resultVector.addElement(new String(GameState.crystalNames[GameState.crystals[GameState.bagCrystalIndex[i]][0]] + "\u5230"
											+ GameState.crystals[GameState.bagCrystalIndex[i]][1] + "\u7ea7"));
								}
							} else
								resultVector.addElement(
										new String(GameState.crystalNames[GameState.crystals[GameState.bagCrystalIndex[i]][0]] + "\u5df2\u9876\u7ea7"));
						}
					}
				}
			}
		}
	}

	// 按速度从高到低排序（希尔排序）
	private void sortBySpeed(short[][] list) {
		// Orders rows by speed (column 1) from highest to lowest with shrinking gaps, using
		// indices shifted by one; the last gap-1 pass is an insertion pass, so [5, 9, 7] becomes
		// [9, 7, 5].
		if (guardKey6 != SplashScreen.keyTable[6])
			return;
		int n = list.length + 1;
		for (int gap = n / 2; gap > 0; gap /= 2) {
			for (int i = gap; i < n; i++) {
				for (int j = i - gap; j >= gap; j -= gap) {
					// sign is 1 only when the earlier row is slower, so equal speeds are not
					// swapped.
					int sign = list[j - 1][1] < list[j + gap - 1][1] ? 1 : list[j - 1][1] > list[j + gap - 1][1] ? -1 : 0;
					if (sign > 0) {
						short[] temp = list[j - 1];
						list[j - 1] = list[j + gap - 1];
						list[j + gap - 1] = temp;
					} else {
						// 已有序，结束本次插入
						j = 0;
					}
				}
			}
		}
	}

	/**
	 * Applies an item used on an enemy; the effect is chosen by the item's name, and enemyID is
	 * used only in debug output.
	 */
	private void useItemOnEnemy(int enemyID, int itemID) {
		if (guardKey4 != SplashScreen.keyTable[4])
			return;
		GameState.loadItemData();
		if (GameState.itemNames[itemID - 1].equals("\u624b\u96f7")) {
			if (GameMIDlet.self.debug)
				System.out.println("\u5bf9\u654c\u4eba" + enemyID + "\u624b\u96f7");
			// 所有敌人减少5%的HP
			for (int j = 0; j < enemyStats.length; j++) {
				if (enemyStats[j][0] > 0) {
					// Takes 5% of each living enemy's current HP: 250 loses 12, leaving 238.
					enemyStats[j][0] -= enemyStats[j][0] * 5 / 100;
					if (enemyStats[j][0] < 0) {
						enemyStats[j][0] = 0;
					}
				}
			}
		} else if (GameState.itemNames[itemID - 1].equals("\u50ac\u6cea\u5f39")) {
			if (GameMIDlet.self.debug)
				System.out.println("\u5bf9\u654c\u4eba" + enemyID + "\u50ac\u6cea\u5f39");
			// 所有敌人攻击降低10%，持续2回合
			for (int j = 0; j < enemyStats.length; j++) {
				if (enemyStats[j][0] > 0) {
					// Lowers each living enemy's attack by 10% for 2 rounds unless a modifier is
					// already active: attack 45 gives -4.
					if (enemyStats[j][12] == 0) {
						enemyStats[j][12] = -(enemyStats[j][2]) * 10 / 100;
						enemyStats[j][13] = 2;
					}
				}
			}
		}
		// Only items of type 3 are consumed here, as GameState.useItem does for items used on roles.
		if (GameState.itemTypes[itemID - 1] == 3) {
			// Removes one item of that id from the bag.
			GameState.removeItem(itemID, 1);
		}
	}

	// 施放技能：我方行动时为魔石技能，敌方行动时为敌人技能
	private void useSkill(int s) {
		// Applies skill s (1-based): in state 2 a crystal skill of the current role, in state 3 an
		// enemy skill.
		if (guardKey3 != SplashScreen.keyTable[3])
			return;
		if (battleState == 2) {
			String skillname = GameState.crystalNames[s - 1];
			System.out.println("\u4f7f\u7528" + skillname);

			// During a chained cast the cost is refunded first, so the deduction below leaves MP
			// and AP unchanged.
			if (this.chainCast) {
				this.roles[currentRole].stats[5] += skillMpCost[s - 1];
				this.roles[currentRole].stats[7] += skillApCost[s - 1];
			}
			// The cost is checked again here because a chained skill reaches this point without
			// the check in paint.
			if (this.roles[currentRole].stats[5] >= skillMpCost[s - 1] && this.roles[currentRole].stats[7] >= skillApCost[s - 1]) {
				this.roles[currentRole].stats[5] -= skillMpCost[s - 1];
				this.roles[currentRole].stats[7] -= skillApCost[s - 1];

				// The critical roll works as for normal attacks: 0..1000 against getCritRate() of
				// roles[targetRoleIndex].
				int critRate = this.roles[targetRoleIndex].getCritRate();
				Random rand2 = new Random();
				rand2.setSeed(System.currentTimeMillis());
				int criticalChance = Math.abs(rand2.nextInt()) / 2147483;
				if (criticalChance <= critRate) {
					this.criticalHit = true;
				} else {
					this.criticalHit = false;
				}

				Random rand1 = new Random();
				int variation = Math.abs(rand1.nextInt()) / 214748364;
				// Types: 1 magic attack, 2 skill attack, 3 heal, 4 cleanse, 5 drain, 6 buff or
				// debuff, 7 chained cast, 8 special.
				switch (skillTypes[s - 1]) {
				case 1:
					// 魔法攻击
					if (skillAim[s - 1] == 1) {
						if (skillRange[s - 1] == 1) {
							// Magic attack × skillDamage% + revise, plus 0..10%, ×2 on a critical,
							// then minus magic defense with a minimum of 1: 80 × 150 / 100 + 10 =
							// 130, variation 5 gives 136, and defense 30 leaves 106.
							int damage = this.roles[currentRole].getMagicAttack() * skillDamage[s - 1] / 100 + skillRevise[s - 1];
							damage = damage * variation / 100 + damage;
							if (this.criticalHit) {
								damage = damage * 2;
							}
							System.out.println("damage" + skillDamage[s - 1]);
							System.out.println("revise" + skillRevise[s - 1]);
							System.out.println("\u4f24\u5bb3\u524d" + damage);
							System.out.println("\u602a\u7269MDEF" + enemyStats[roles[currentRole].targets[0] - 10][4]);

							if (damage <= enemyStats[roles[currentRole].targets[0] - 10][4]) {
								damage = 1;
							} else {
								damage = damage - enemyStats[roles[currentRole].targets[0] - 10][4];
							}
							if (buffSlot != 0) {
								damage = damage + accumDamage * buffSlot;
							}
							if (enemyBuffs[roles[currentRole].targets[0] - 10][3][0] != 0) {
								damage = scaleByRate(damage, enemyBuffs[roles[currentRole].targets[0] - 10][3][0]);
							}
							if (!GameState.noDamageCap) {
								if (damage > 9999) {
									damage = 9999;
								}
							}
							System.out.println("\u5177\u4f53\u4f24\u5bb3" + damage);
							enemyStats[roles[currentRole].targets[0] - 10][0] -= damage;

						} else if (skillRange[s - 1] == 2) {
							// Area range hits every enemy, including those already at 0 HP; the
							// stored counter bonus is added to each hit.
							for (int i = 0; enemyStats != null && i < enemyStats.length; i++) {
								int damage = this.roles[currentRole].getMagicAttack() * skillDamage[s - 1] / 100 + skillRevise[s - 1];
								damage = damage * variation / 100 + damage;
								if (this.criticalHit) {
									damage = damage * 2;
								}
								if (damage <= enemyStats[i][4]) {
									damage = 1;
								} else {
									damage = damage - enemyStats[i][4];
								}
								if (buffSlot != 0) {
									damage = damage + accumDamage * buffSlot;
								}
								if (enemyBuffs[i][3][0] != 0) {
									damage = scaleByRate(damage, enemyBuffs[i][3][0]);
								}
								if (!GameState.noDamageCap) {
									if (damage > 9999) {
										damage = 9999;
									}
								}
								enemyStats[i][0] -= damage;
							}
						}
						// Counter damage is used up after the skill.
						if (buffSlot != 0) {
							accumDamage = 0;
						}
					}
					break;
				case 2:
					// 技能攻击
					if (skillAim[s - 1] == 1) {
						if (skillRange[s - 1] == 1) {
							int damage = this.roles[currentRole].getAttack() * skillDamage[s - 1] / 100 + skillRevise[s - 1];
							damage = damage * variation / 100 + damage;
							if (this.criticalHit) {
								damage = damage * 2;
							}
							// Skills with file id 8 ignore defense; others subtract enemy defense
							// with a minimum of 1.
							if (skillFileIds[s - 1] != 8) {
								if (damage <= enemyStats[roles[currentRole].targets[0] - 10][3]) {
									damage = 1;
								} else {
									damage = damage - enemyStats[roles[currentRole].targets[0] - 10][3];
								}
							}
							if (buffSlot != 0) {
								damage = damage + accumDamage * buffSlot;
							}
							if (enemyBuffs[roles[currentRole].targets[0] - 10][3][0] != 0) {
								damage = scaleByRate(damage, enemyBuffs[roles[currentRole].targets[0] - 10][3][0]);
							}
							if (!GameState.noDamageCap) {
								if (damage > 9999) {
									damage = 9999;
								}
							}
							enemyStats[roles[currentRole].targets[0] - 10][0] -= damage;

						} else if (skillRange[s - 1] == 2) {
							for (int i = 0; enemyStats != null && i < enemyStats.length; i++) {
								int damage = this.roles[currentRole].getAttack() * skillDamage[s - 1] / 100 + skillRevise[s - 1];
								damage = damage * variation / 100 + damage;
								if (this.criticalHit) {
									damage = damage * 2;
								}
								if (skillFileIds[s - 1] != 8) {
									if (damage <= enemyStats[i][3]) {
										damage = 1;
									} else {
										damage = damage - enemyStats[i][3];
									}
								}
								if (buffSlot != 0) {
									damage = damage + accumDamage * buffSlot;
								}
								if (enemyBuffs[i][3][0] != 0) {
									damage = scaleByRate(damage, enemyBuffs[i][3][0]);
								}
								if (!GameState.noDamageCap) {
									if (damage > 9999) {
										damage = 9999;
									}
								}
								enemyStats[i][0] -= damage;
							}
						}
						if (buffSlot != 0) {
							accumDamage = 0;
						}
					}
					break;
				case 3:
					// 治疗
					if (skillAim[s - 1] == 2 && skillRange[s - 1] == 1) {
						// Heals the acting role by (attack + magic) × skillDamage / 200 + revise:
						// 40 + 60 at 100% with revise 5 heals 55.
						int healAmount = (this.roles[currentRole].getAttack() + this.roles[currentRole].getMagicAttack())
								* skillDamage[s - 1] / 200 + skillRevise[s - 1];
						healAmount = healAmount * variation / 100 + healAmount;
						System.out.println("damage" + skillDamage[s - 1]);
						System.out.println("revise" + skillRevise[s - 1]);
						System.out.println("\u56de\u8840\u91cf" + healAmount);

						if (this.roles[currentRole].stats[3] + healAmount > this.roles[currentRole].stats[4] + this.roles[currentRole].stats[16]) {
							this.roles[currentRole].stats[3] = this.roles[currentRole].stats[4] + this.roles[currentRole].stats[16];
						} else {
							this.roles[currentRole].stats[3] += healAmount;
						}
						// Unless noCaps, HP is held at 999 and the max HP bonus trimmed to match.
						if (!GameState.noCaps && this.roles[currentRole].stats[3] > 999) {
							this.roles[currentRole].stats[3] = 999;
							if (this.roles[currentRole].stats[4] + this.roles[currentRole].stats[16] > 0) {
								this.roles[currentRole].stats[16] = 999 - this.roles[currentRole].stats[4];
							}
						}
					}
					this.criticalHit = false;
					break;
				case 4:
					// 解除状态
					if (skillAim[s - 1] == 2 && skillRange[s - 1] == 1) {
						// Skills are matched by name or by id: 68 clears poison, 69 curse and 70
						// both.
						if (skillname.equals("\u9a71\u6bd2\u672f") || s == 68) {
							this.roles[currentRole].buffs[4][0] = 0;
							this.roles[currentRole].buffs[4][1] = 0;
						} else if (skillname.equals("\u9a71\u5492\u672f") || s == 69) {
							this.roles[currentRole].buffs[3][0] = 0;
							this.roles[currentRole].buffs[3][1] = 0;
						} else if (skillname.equals("\u51c0\u5316\u672f") || s == 70) {
							this.roles[currentRole].buffs[4][0] = 0;
							this.roles[currentRole].buffs[4][1] = 0;
							this.roles[currentRole].buffs[3][0] = 0;
							this.roles[currentRole].buffs[3][1] = 0;
						}
					}
					this.criticalHit = false;
					break;
				case 5:
					// 吸取HP或MP
					if (skillAim[s - 1] == 1) {
						// Drain damage is computed like single magic attack; ids 57 to 59 move HP
						// from the enemy to the role and 60 to 62 add MP to the role.
						if (skillRange[s - 1] == 1) {
							int damage = this.roles[currentRole].getMagicAttack() * skillDamage[s - 1] / 100 + skillRevise[s - 1];
							damage = damage * variation / 100 + damage;
							if (damage <= enemyStats[roles[currentRole].targets[0] - 10][4]) {
								damage = 1;
							} else {
								damage = damage - enemyStats[roles[currentRole].targets[0] - 10][4];
							}
							if (buffSlot != 0) {
								damage = damage + accumDamage * buffSlot;
							}
							if (enemyBuffs[roles[currentRole].targets[0] - 10][3][0] != 0) {
								damage = scaleByRate(damage, enemyBuffs[roles[currentRole].targets[0] - 10][3][0]);
							}
							if (!GameState.noDamageCap) {
								if (damage > 9999) {
									damage = 9999;
								}
							}
							if (s == 57 || s == 58 || s == 59) {
								// 吸取HP
								enemyStats[roles[currentRole].targets[0] - 10][0] -= damage;
								// Healing from the drain stops at the role's maximum HP.
								if (this.roles[currentRole].stats[3] + damage > this.roles[currentRole].stats[4] + this.roles[currentRole].stats[16]) {
									this.roles[currentRole].stats[3] = this.roles[currentRole].stats[4] + this.roles[currentRole].stats[16];
								} else {
									this.roles[currentRole].stats[3] += damage;
								}
								if (!GameState.noCaps) {
									if (this.roles[currentRole].stats[3] > 999) {
										this.roles[currentRole].stats[3] = 999;
									}
									if (this.roles[currentRole].stats[4] + this.roles[currentRole].stats[16] > 999) {
										this.roles[currentRole].stats[16] = 999 - this.roles[currentRole].stats[4];
									}
								}
							} else if (s == 60 || s == 61 || s == 62) {
								// 吸取MP
								if (this.roles[currentRole].stats[5] + damage > this.roles[currentRole].stats[6] + this.roles[currentRole].stats[17]) {
									this.roles[currentRole].stats[5] = this.roles[currentRole].stats[6] + this.roles[currentRole].stats[17];
								} else {
									this.roles[currentRole].stats[5] += damage;
								}
							}
						}
						if (buffSlot != 0) {
							accumDamage = 0;
						}
					}
					this.criticalHit = false;
					break;
				case 6:
					// BUFF
					if (skillAim[s - 1] == 2) {
						// Shields set slot 2 (physical) or 1 (magic) to level 1 to 3 with
						// skillRevise as rounds; id 77 sets both to 3.
						if (skillRange[s - 1] == 1) {
							// 物盾为2号，魔盾为1号
							if (skillname.equals("\u521d\u7ea7\u7269\u76fe") || s == 71) {
								this.roles[currentRole].buffs[2][0] = 1;
								this.roles[currentRole].buffs[2][1] = (byte) skillRevise[s - 1];
							} else if (skillname.equals("\u521d\u7ea7\u9b54\u76fe") || s == 72) {
								this.roles[currentRole].buffs[1][0] = 1;
								this.roles[currentRole].buffs[1][1] = (byte) skillRevise[s - 1];
							} else if (skillname.equals("\u4e2d\u7ea7\u7269\u76fe") || s == 73) {
								this.roles[currentRole].buffs[2][0] = 2;
								this.roles[currentRole].buffs[2][1] = (byte) skillRevise[s - 1];
							} else if (skillname.equals("\u4e2d\u7ea7\u9b54\u76fe") || s == 74) {
								this.roles[currentRole].buffs[1][0] = 2;
								this.roles[currentRole].buffs[1][1] = (byte) skillRevise[s - 1];
							} else if (skillname.equals("\u9ad8\u7ea7\u7269\u76fe") || s == 75) {
								this.roles[currentRole].buffs[2][0] = 3;
								this.roles[currentRole].buffs[2][1] = (byte) skillRevise[s - 1];
							} else if (skillname.equals("\u9ad8\u7ea7\u9b54\u76fe") || s == 76) {
								this.roles[currentRole].buffs[1][0] = 3;
								this.roles[currentRole].buffs[1][1] = (byte) skillRevise[s - 1];
							} else if (skillname.equals("\u795e\u5723\u62a4\u76fe") || s == 77) {
								this.roles[currentRole].buffs[2][0] = 3;
								this.roles[currentRole].buffs[2][1] = (byte) skillRevise[s - 1];
								this.roles[currentRole].buffs[1][0] = 3;
								this.roles[currentRole].buffs[1][1] = (byte) skillRevise[s - 1];
							}
						}
					} else if (skillAim[s - 1] == 1 && skillRange[s - 1] == 1) {
						// 中毒为4号，诅咒为3号，沉默为5号
						if (skillname.equals("\u521d\u7ea7\u731b\u6bd2") || s == 10) {
							// Poison (ids 10 to 12) lasts 2 rounds; curse (13 to 15) and silence
							// (16) last skillRevise rounds.
							this.enemyBuffs[roles[currentRole].targets[0] - 10][4][0] = 1;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][4][1] = 2;
						} else if (skillname.equals("\u4e2d\u7ea7\u731b\u6bd2") || s == 11) {
							this.enemyBuffs[roles[currentRole].targets[0] - 10][4][0] = 2;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][4][1] = 2;
						} else if (skillname.equals("\u9ad8\u7ea7\u731b\u6bd2") || s == 12) {
							this.enemyBuffs[roles[currentRole].targets[0] - 10][4][0] = 3;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][4][1] = 2;
						} else if (skillname.equals("\u521d\u7ea7\u8bc5\u5492") || s == 13) {
							this.enemyBuffs[roles[currentRole].targets[0] - 10][3][0] = 1;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][3][1] = (byte) skillRevise[s - 1];
						} else if (skillname.equals("\u4e2d\u7ea7\u8bc5\u5492") || s == 14) {
							this.enemyBuffs[roles[currentRole].targets[0] - 10][3][0] = 2;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][3][1] = (byte) skillRevise[s - 1];
						} else if (skillname.equals("\u9ad8\u7ea7\u8bc5\u5492") || s == 15) {
							this.enemyBuffs[roles[currentRole].targets[0] - 10][3][0] = 3;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][3][1] = (byte) skillRevise[s - 1];
						} else if (skillname.equals("\u6c89\u9ed8\u672f") || s == 16) {
							this.enemyBuffs[roles[currentRole].targets[0] - 10][5][0] = 1;
							this.enemyBuffs[roles[currentRole].targets[0] - 10][5][1] = (byte) skillRevise[s - 1];
						}
					}
					this.criticalHit = false;
					break;
				case 7:
					// 连续施放两个技能
					if (skillAim[s - 1] == 1) {
						// A chained cast fires the two skill ids stored in this skill's damage and
						// revise entries, or in its damage and range entries when aimed at allies.
						if (skillRange[s - 1] == 1) {
							chainCast = true;
							useSkill(skillDamage[s - 1]);
							useSkill(skillRevise[s - 1]);
							chainCast = false;
						}
						break;
					}
					if (skillAim[s - 1] == 2) {
						chainCast = true;
						useSkill(skillDamage[s - 1]);
						useSkill(skillRange[s - 1]);
						chainCast = false;
					}
					break;
				case 8:
					if (!skillname.equals("\u5077\u7a83") && s != 32) {
						// 千金一掷：花费1000金钱攻击全体
						if ((skillname.equals("\u5343\u91d1\u4e00\u63b7") || s == 33) && skillAim[s - 1] == 1
								&& skillRange[s - 1] == 2 && GameState.money >= 1000) {
							// Skill 33 deals attack × skillDamage% + revise minus defense to every
							// enemy, then costs 1000 money.
							for (int i = 0; enemyStats != null && i < enemyStats.length; i++) {
								int damage = this.roles[currentRole].getAttack() * skillDamage[s - 1] / 100 + skillRevise[s - 1];
								if (damage <= enemyStats[i][3]) {
									damage = 1;
								} else {
									damage = damage - enemyStats[i][3];
								}
								enemyStats[i][0] -= damage;
							}
							GameState.money -= 1000;
						}
					} else {
						// 偷窃：先尝试偷物品，失败再偷钱
						boolean has = false;
						// Stealing tries drop slots in order until one succeeds, then tries money,
						// and shows a tip either way.
						byte eNum = (byte) (roles[currentRole].targets[0] - 10);
						int pLv = this.roles[0].stats[0];
						int eLv = enemyStats[eNum][5];
						Random rand = new Random();
						rand.setSeed(System.currentTimeMillis());
						for (int j = 0; dropItems[eNum] != null && j < dropItems[eNum].length; j++) {
							if (!has) {
								// Item chance on a 0..1000 scale: pLv × (10000 / eLv) × drop rate
								// / ((pLv + eLv) × 1000); levels 10 and 10 with rate 500 give 250,
								// about 25%.
								int rate = pLv * (10000 / eLv) * dropRates[eNum][j] / ((pLv + eLv) * 1000);
								int dice = Math.abs(rand.nextInt()) / 2147483;
								System.out.println("\u5077\u5230\u7269\u54c1" + j + "\u7684\u51e0\u7387\uff1a" + rate + "\u968f\u673a\u6570\uff1a" + dice);
								if (rate > dice) {
									has = true;
									switch (dropItemTypes[eNum][j]) {
									case 1:
										GameState.loadCrystalData();
										GameState.addCrystal(dropItems[eNum][j] - 1);
										this.tipShowing = true;
										this.tipText = "\u5077\u5230" + GameState.crystalNames[dropItems[eNum][j] - 1];
										this.tipTimer = 50;
										break;
									case 2:
										loadEquipData();
										GameState.addRecruit(dropItems[eNum][j]);
										this.tipShowing = true;
										this.tipText = "\u5077\u5230" + equipNames[dropItems[eNum][j] - 1];
										this.tipTimer = 50;
										break;
									case 3:
										GameState.loadItemData();
										GameState.addItem(dropItems[eNum][j], 1);
										this.tipShowing = true;
										this.tipText = "\u5077\u5230" + GameState.itemNames[dropItems[eNum][j] - 1];
										this.tipTimer = 50;
										break;
									}
								}
							}
						}
						if (!has) {
							// Money chance is pLv × 100 / (pLv + eLv) against a 0..100 roll: 10
							// against 10 gives 50%.
							int rate = pLv * 100 / (pLv + enemyStats[eNum][5]);
							int dice = Math.abs(rand.nextInt()) / 21474836;
							System.out.println("\u5077\u5230\u94b1\u7684\u51e0\u7387:" + rate + "% \u968f\u673a\u6570\uff1a" + dice);
							if (rate > dice) {
								has = true;
								// The stolen share is 20% to 50% of the enemy's gold: 35% of 80
								// gives 28.
								int dice2 = 20 + Math.abs(rand.nextInt()) / 71582788;
								int get = enemyStats[eNum][6] * dice2 / 100;
								System.out.println("\u5077\u5230" + dice2 + "%\u7684\u94b1" + get);
								GameState.money += get;
								this.tipShowing = true;
								this.tipText = "\u5077\u5230" + get + "\u5143";
								this.tipTimer = 50;
							}
						}
						if (!has) {
							this.tipShowing = true;
							this.tipText = "\u5077\u7a83\u5931\u8d25";
							this.tipTimer = 50;
						}
					}
					// Special skills also use up stored counter damage.
					if (buffSlot != 0) {
						accumDamage = 0;
					}
					this.criticalHit = false;
					break;
				}

				// Skill 24 also costs its MP again, takes a quarter of the target's HP and heals
				// the role by that amount, up to base max HP (stats[4]).
				if (skillname.equals("\u65e0\u53cc\u5996\u59ec") || s == 24) {
					// 削减目标四分之一HP并吸收
					this.roles[currentRole].stats[5] -= skillMpCost[s - 1];
					int damage = enemyStats[roles[currentRole].targets[0] - 10][0];
					enemyStats[roles[currentRole].targets[0] - 10][0] -= enemyStats[roles[currentRole].targets[0] - 10][0] / 4;
					if (enemyStats[roles[currentRole].targets[0] - 10][0] < 0) {
						enemyStats[roles[currentRole].targets[0] - 10][0] = 0;
					}
					if (damage > enemyStats[roles[currentRole].targets[0] - 10][0]) {
						this.roles[currentRole].stats[3] += damage - enemyStats[roles[currentRole].targets[0] - 10][0];
						if (this.roles[currentRole].stats[3] > this.roles[currentRole].stats[4]) {
							this.roles[currentRole].stats[3] = this.roles[currentRole].stats[4];
						}
					}
				}
			}
		} else if (battleState == 3) {
			// Enemy skills affect roles[0]; the skill name becomes the tip text.
			String skillName = enemySkillNames[s - 1];
			System.out.println("\u654c\u4eba\u4f7f\u7528" + skillName);
			this.tipText = skillName;
			if (this.enemySkillTypes[s - 1] == 1) {
				// 魔法伤害，魔盾减伤
				Random rand1 = new Random();
				// Without Math.abs the variation is -10..10, so enemy skill damage can fall or
				// rise by up to 10%.
				int variation = rand1.nextInt() / 214748364;
				int damage = enemySkillDamage[s - 1] + enemySkillDamage[s - 1] * variation / 100 - roles[0].getMagicDefense();
				if (roles[0].buffs[3][0] != 0) {
					damage = scaleByRate(damage, (byte) 4);
				}
				// The magic shield leaves 3/4, 1/2 or 1/4 of the damage for levels 1 to 3: 80
				// becomes 60, 40 or 20.
				switch (roles[0].buffs[1][0]) {
				case 1:
					damage -= damage >> 2;
					break;
				case 2:
					damage = damage >> 1;
					break;
				case 3:
					damage = damage >> 2;
					break;
				}
				if (damage <= 0) {
					damage = 1;
				}
				this.roles[0].stats[3] -= damage;

			} else if (this.enemySkillTypes[s - 1] == 2) {
				// 物理伤害，物盾减伤
				Random rand1 = new Random();
				int variation = rand1.nextInt() / 214748364;
				// Physical skills use defense and the physical shield in the same way.
				int damage = enemySkillDamage[s - 1] + enemySkillDamage[s - 1] * variation / 100 - roles[0].getDefense();
				if (roles[0].buffs[3][0] != 0) {
					damage = scaleByRate(damage, (byte) 4);
				}
				switch (roles[0].buffs[2][0]) {
				case 1:
					damage -= damage >> 2;
					break;
				case 2:
					damage = damage >> 1;
					break;
				case 3:
					damage = damage >> 2;
					break;
				}
				if (damage <= 0) {
					damage = 1;
				}
				this.roles[0].stats[3] -= damage;

			} else if (this.enemySkillTypes[s - 1] == 3) {
				// 诅咒，装备防护时无效
				boolean canAfflict = true;
				// Curse is blocked when any equipped bag slot holds equipment id 4 or 5; silence
				// checks 4 or 7 and poison 4 or 6.
				if (GameState.bagSlots != null) {
					for (int i = 0; i < GameState.bagSlots.length; i++) {
						if (GameState.bagSlots[i] != -1) {
							if (GameState.recruitedIds[GameState.bagSlots[i]] == 5 || GameState.recruitedIds[GameState.bagSlots[i]] == 4) {
								canAfflict = false;
							}
						}
					}
				}
				if (canAfflict) {
					this.roles[0].buffs[3][0] = 1;
					// The curse lasts as many rounds as the skill's value.
					this.roles[0].buffs[3][1] = (byte) this.enemySkillDamage[s - 1];
				}
			} else if (this.enemySkillTypes[s - 1] == 4) {
				// 沉默，装备防护时无效
				boolean canAfflict = true;
				if (GameState.bagSlots != null) {
					for (int i = 0; i < GameState.bagSlots.length; i++) {
						if (GameState.bagSlots[i] != -1) {
							if (GameState.recruitedIds[GameState.bagSlots[i]] == 7 || GameState.recruitedIds[GameState.bagSlots[i]] == 4) {
								canAfflict = false;
							}
						}
					}
				}
				if (canAfflict) {
					this.roles[0].buffs[5][0] = 1;
					this.roles[0].buffs[5][1] = (byte) this.enemySkillDamage[s - 1];
				}
			} else if (this.enemySkillTypes[s - 1] == 5) {
				// 中毒，装备防护时无效
				boolean canAfflict = true;
				if (GameState.bagSlots != null) {
					for (int i = 0; i < GameState.bagSlots.length; i++) {
						if (GameState.bagSlots[i] != -1) {
							if (GameState.recruitedIds[GameState.bagSlots[i]] == 6 || GameState.recruitedIds[GameState.bagSlots[i]] == 4) {
								canAfflict = false;
							}
						}
					}
				}
				if (canAfflict) {
					this.roles[0].buffs[4][0] = 1;
					// Poison lasts 10 rounds and deals the skill's value per round.
					this.roles[0].buffs[4][1] = 10;
					this.dotDamage = enemySkillDamage[s - 1];
				}
			} else if (this.enemySkillTypes[s - 1] == 6) {
				// 敌人回复HP
				Random rand1 = new Random();
				int variation = rand1.nextInt() / 214748364;

				// Enemy heals add at least 1 HP.
				int heal = enemySkillDamage[s - 1] + enemySkillDamage[s - 1] * variation / 100;
				if (heal <= 0) {
					heal = 1;
				}
				this.enemyStats[enemyIndex][0] += heal;
			} else if (this.enemySkillTypes[s - 1] == 7) {
				// HP降为1
				this.roles[0].stats[3] = 1;
			}
		}
	}

	// 存活敌人的目标编号
	public final byte[] getAliveEnemies() {
		// Returns the target ids (10 + index) of living enemies in index order; empty when none
		// lives.
		if (guardKey6 != SplashScreen.keyTable[6])
			return null;
		int count = 0;
		for (int i = 0; i < enemyStats.length; i++) {
			if (enemyStats[i][0] > 0) {
				count++;
			}
		}
		byte[] values = new byte[count];
		byte index = 0;
		for (int i = 0; i < enemyStats.length; i++) {
			if (enemyStats[i][0] > 0) {
				values[index] = (byte) (i + 10);
				index++;
			}
		}
		return values;
	}

	/**
	 * Scales value for levels 1 to 4 to 125%, 150%, 175% or 200%: 40 becomes 50, 60, 70 or 80. Any
	 * other level returns 0.
	 */
	private static int scaleByRate(int value, byte multiplier) {
		if (guardKey5 != SplashScreen.keyTable[5])
			return 0;
		int result = 0;
		switch (multiplier) {
		case 1:
			result = value * 125 / 100;
			break;
		case 2:
			result = value * 150 / 100;
			break;
		case 3:
			result = value * 175 / 100;
			break;
		case 4:
			result = value << 1;
			break;
		}
		return result;
	}

	// 回合结束时结算BUFF：中毒伤害和持续回合
	private void updateBuffs() {
		// Runs at round end: poison on enemies and on roles[0] deals damage, every other buff
		// counts down, and any poison tick switches to state 6 to show it.
		if (guardKey0 != SplashScreen.keyTable[0])
			return;
		for (int i = 0; enemyBuffs != null && i < enemyBuffs.length; i++) {
			for (int j = 0; j < enemyBuffs[i].length; j++) {
				if (enemyBuffs[i][j][0] != 0) {
					if (j == 4) {
						// 中毒
						byte poisonLevel = enemyBuffs[i][j][0];
						// Enemy poison levels 1 to 3 use the rows of skill ids 10 to 12 with the
						// current role's magic attack.
						loadSkillData();
						int damage = 0;
						Random rand1 = new Random();
						rand1.setSeed(System.currentTimeMillis());
						int variation = Math.abs(rand1.nextInt()) / 214748364;
						switch (poisonLevel) {
						case 1:
							damage = this.roles[currentRole].getMagicAttack() * skillDamage[9] / 100 + skillRevise[9];
							damage = damage * variation / 100 + damage;
							break;
						case 2:
							damage = this.roles[currentRole].getMagicAttack() * skillDamage[10] / 100 + skillRevise[10];
							damage = damage * variation / 100 + damage;
							break;
						case 3:
							damage = this.roles[currentRole].getMagicAttack() * skillDamage[11] / 100 + skillRevise[11];
							damage = damage * variation / 100 + damage;
							break;
						}
						// A cursed enemy takes curse-scaled poison damage.
						if (enemyBuffs[i][3][0] != 0) {
							damage = scaleByRate(damage, enemyBuffs[i][3][0]);
						}

						if (!GameState.noDamageCap) {
							if (damage > 9999) {
								damage = 9999;
							}
						}
						// 中毒不会致死
						if (damage >= enemyStats[i][0]) {
							// Poison never kills: it stops at 1 HP, and an enemy at 1 HP takes 0.
							damage = enemyStats[i][0] - 1;
						}
						enemyStats[i][0] -= damage;
						// While rounds remain they count down and the display state is set; at 0
						// the poison is removed without damage shown.
						if (enemyBuffs[i][j][1] > 0) {
							enemyBuffs[i][j][1]--;
							System.out.println("\u654c\u519b" + i + " " + j + "\u53f7BUFF\u6bd2\u53bb " + damage + " \u70b9\u4f24\u5bb3 \u6301\u7eed\u56de\u5408\u51cf\u5c11");
							this.criticalHit = false;
							this.battleState = 6;
						} else {
							enemyBuffs[i][j][0] = 0;
							System.out.println("\u654c\u519b" + i + " " + j + "\u53f7BUFF\u6301\u7eed\u56de\u5408\u7ed3\u675f");
						}
					} else {
						if (enemyBuffs[i][j][1] > 0) {
							enemyBuffs[i][j][1]--;
							System.out.println("\u654c\u519b" + i + " " + j + "\u53f7BUFF\u6301\u7eed\u56de\u5408\u51cf\u5c11");
						} else {
							enemyBuffs[i][j][0] = 0;
							System.out.println("\u654c\u519b" + i + " " + j + "\u53f7BUFF\u6301\u7eed\u56de\u5408\u7ed3\u675f");
						}
					}
				}
			}
		}
		// Only slots 1 to 5 of roles[0] are ticked here.
		for (byte i = 1; i < 6; i++) {
			int newDotDamage = this.dotDamage;
			if (roles[0].buffs[i][0] != 0) {
				if (i == 4) {
					// 我方中毒，不会致死
					if (roles[0].buffs[3][0] != 0) {
						// A cursed role takes double poison damage.
						newDotDamage = scaleByRate(dotDamage, (byte) 4);
					}
					if (newDotDamage <= 0) {
						newDotDamage = 1;
					}
					// Role poison also stops at 1 HP; at 1 HP it deals 0.
					if (newDotDamage >= roles[0].stats[3]) {
						newDotDamage = roles[0].stats[3] - 1;
					}
					roles[0].stats[3] -= newDotDamage;
					// Role poison counts down from 10 and is cleared at 0.
					roles[0].buffs[4][1]--;
					if (roles[0].buffs[4][1] == 0) {
						roles[0].buffs[4][0] = 0;
					}
					battleState = 6;
				} else {
					// Other role buffs count down while rounds remain and clear once they are at
					// 0.
					if (roles[0].buffs[i][1] > 0) {
						roles[0].buffs[i][1]--;
					} else {
						roles[0].buffs[i][0] = 0;
					}
				}
			}
		}
	}

	// 战斗失败
	public final void lose() {
		// Switches to the defeat state with its texts and saves the party.
		if (guardKey5 != SplashScreen.keyTable[5])
			return;

		// Battle music stops; the defeat track plays once when one is configured and music is on.
		if (GameMIDlet.self.allowMusic) {
			GameCanvas.instance.game.stopMusic();
			if (GameMIDlet.self.playMusic && GameState.loseMusic != null && !GameState.loseMusic.equals("")) {
				if (GameCanvas.instance.game.musicPlayer == null) {
					GameCanvas.instance.game.musicPlayer = new MusicPlayer();
				}
				GameCanvas.instance.game.musicPlayer.load(GameState.loseMusic);
				GameCanvas.instance.game.musicPlayer.playOnce(1);
				GameCanvas.instance.game.musicPlayer.setVolume(GameState.loseVolume);
				GameCanvas.instance.game.musicPlayer.play();
			}
		}

		// Errand modes add two more lines after the defeat message.
		if (GameState.mode == 0) {
			loseTexts = new String[] { "\u6218\u6597\u5931\u8d25" };
		} else
			loseTexts = new String[] { "\u6218\u6597\u5931\u8d25", "\u4efb\u52a1\u672a\u80fd\u5b8c\u6210", "\u81ea\u52a8\u56de\u57ce" };
		loseIndex = 0;
		battleState = 5;
		GameState.syncMembers(roles);
	}

	// 全灭时询问是否复活
	private void drawReviveDialog(Graphics g) {
		// Draws the revive question; while a request is being sent, only the waiting line is
		// shown.
		if (guardKey7 != SplashScreen.keyTable[7])
			return;
		if (sending) {
			g.setColor(textColor);
			g.drawString("\u53d1\u9001\u4e2d...", GameState.screenWidth >> 1, GameState.screenHeight >> 1, g.TOP | g.HCENTER);
			return;
		}
		if (cloudCursorImage == null) {
			cloudCursorImage = GraphicsUtil.loadImage("/sys/cloudCursor.ps");
		}
		byte lineOfTextsLen;
		short windowY;
		String warrning;
		short windowHeight;
		String[] lineOfTexts;
		// Item 21 in the bag selects its own question; otherwise chargeTexts[2] is shown.
		if (GameState.countItem(21) > 0) {
			warrning = "\u662f\u5426\u4f7f\u7528\u51e4\u51f0\u4e4b\u5c3e";
			lineOfTexts = GraphicsUtil.wrapText(warrning, GameState.screenWidth - 15);
			lineOfTextsLen = (byte) (lineOfTexts.length + 1);
			// Height holds the wrapped lines plus one for the options and 10 px padding: 2 lines
			// at 12 px give 46, centred at y 81 on a 208 px screen.
			windowHeight = (short) (GraphicsUtil.font.getHeight() * lineOfTextsLen + 10);
			windowY = (short) (GameState.screenHeight - windowHeight >> 1);
		} else {
			warrning = GameState.chargeTexts[2];
			lineOfTexts = GraphicsUtil.wrapText(warrning, GameState.screenWidth - 15);
			lineOfTextsLen = (byte) (lineOfTexts.length + 1);
			windowHeight = (short) (GraphicsUtil.font.getHeight() * lineOfTextsLen + 10);
			windowY = (short) (GameState.screenHeight - windowHeight >> 1);
		}

		// 对话框背景和边框
		g.setColor(0x005bb2);
		g.fillRoundRect(0, windowY, GameState.screenWidth, windowHeight, 6, 6);
		g.setColor(204, 207, 239);
		g.drawRoundRect(0, windowY, GameState.screenWidth, windowHeight, 6, 6);
		g.drawRoundRect(0 + 1, windowY + 1, GameState.screenWidth, windowHeight, 6, 6);
		g.setColor(textColor);
		for (byte i = 0; i < lineOfTexts.length; i++) {
			g.drawString(lineOfTexts[i], GameState.screenWidth >> 1, windowY + 5 + GraphicsUtil.font.getHeight() * i,
					g.TOP | g.HCENTER);
		}
		short optionY = (short) (windowY + 5 + GraphicsUtil.font.getHeight() * lineOfTexts.length);

		// Yes and No sit at one and three quarters of the width, and the cursor is drawn 10 px
		// left of the chosen option.
		g.drawString("\u662f", 0 + (GameState.screenWidth >> 2), optionY, g.TOP | g.HCENTER);
		g.drawString("\u5426", GameState.screenWidth - (GameState.screenWidth >> 2), optionY, g.TOP | g.HCENTER);
		switch (dialogChoice) {
		case 0:
			g.drawImage(cloudCursorImage, 0 + (GameState.screenWidth >> 2) - 10, optionY + 4, g.TOP | g.RIGHT);
			break;
		case 1:
			g.drawImage(cloudCursorImage, GameState.screenWidth - (GameState.screenWidth >> 2) - 10, optionY + 4,
					g.TOP | g.RIGHT);
			break;
		}
	}

	// 复活对话框确认
	public final void confirmRevive() {
		// Applies the revive choice; ignored while a request is being sent.
		if (guardKey3 != SplashScreen.keyTable[3])
			return;
		if (sending)
			return;
		switch (dialogChoice) {
		case 0:
			if (GameState.countItem(21) > 0) {
				// 使用道具复活
				roles[0].stats[3] = roles[0].stats[4] + roles[0].stats[16];
				// Yes with item 21 restores roles[0] to full HP, uses one item and restarts the
				// round.
				GameState.removeItem(21, 1);
				battleState = 1;
				resumeRound();
			} else {
				// Without the item a ChargeTask of type 3 is started and the dialog waits.
				sending = true;
				ChargeTask match = new ChargeTask();
				match.type = 3;
				match.start();
			}
			break;
		case 1:
			// No ends the battle as a defeat.
			lose();
			break;
		}
	}

	// 复活后清除状态并重新开始回合
	public final void resumeRound() {
		// Clears roles[0]'s buffs and returns to command input at the start of the round.
		if (guardKey6 != SplashScreen.keyTable[6])
			return;
		for (int i2 = 0; i2 < this.roles[0].buffs.length; i2++) {
			this.roles[0].buffs[i2][0] = 0;
			this.roles[0].buffs[i2][1] = 0;
		}

		resetFlag = false;
		if (resetFlag) {
			turnIndex = 0;
			turnTimer = 0;
			nextTurn();
		} else {
			// The round starts over with the first living role in turnOrder.
			battleState = 1;
			menuState = 0;
			turnIndex = 0;
			turnTimer = 0;
			currentRoleIndex = 0;
			currentRole = turnOrder[currentRoleIndex];
			if (roles[currentRole].stats[3] <= 0) {
				for (int i = 0; i < turnOrder.length; i++) {
					if (roles[turnOrder[i]].stats[3] > 0) {
						currentRoleIndex = (byte) i;
						currentRole = turnOrder[currentRoleIndex];
						break;
					}
				}
			}
			menuCursor = 0;
		}
	}

	/**
	 * Gives other classes the enemy image array of a scene.
	 */
	static Image[] getEnemyImages(BattleScene e) {
		if (guardKey6 != SplashScreen.keyTable[6])
			return null;
		return e.enemyImages;
	}
}
