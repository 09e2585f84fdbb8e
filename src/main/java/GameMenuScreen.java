/*
 * Runs the in-game menu: a five-command bar across the top (items, equipment, fusion, shop,
 * system) and a body that changes with sceneId, including the dialog scene 14. Input handlers
 * called from outside change cursor, phase and slot fields, switchState loads the data and images
 * the new sceneId needs and then sets sceneLoaded, and paint reads those same fields every frame
 * to draw the bar and, once sceneLoaded is true, the scene body. Most edited state is shared
 * through GameState statics: held items, crystals with their flag column 7, equipment positions,
 * the bagSlots and bagCrystalIndex slot tables and money, while stat changes land in roles. Fusion
 * needs an order of calls: both crystal slots filled in sub-mode 3, fuseStones filling
 * fusionResult, then a yes in sub-mode 4 that removes the inputs and appends the result.
 * applyEquipBonus rebuilds bonus stats from scratch after every equip change.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏菜单界面类。
 * 负责游戏内菜单系统的显示和交互。
 * 管理角色状态查看、物品使用、装备与魔石、魔石合成、商店和系统菜单等功能。
 */
public final class GameMenuScreen {

    // -----------------------------------------------------------------------
    // 图片资源
    // -----------------------------------------------------------------------

    /** 白色数字图片 */
    private Image whiteNumberImage;

    /** 黑色数字图片 */
    private Image blackNumberImage;

    /** 命令菜单图片 */
    private Image commandMenuImage;
    /** 命令菜单图标数组（切割后） */
    private Image[] commandIcons;

    /** 箭头图片 */
    private Image arrowImage;
    /** 箭头图标数组（切割后） */
    private Image[] arrowIcons;

    /** 光标图片 */
    private Image cursorImage;

    /** 增减标记图片 */
    private Image addDelImage;

    /** 金币图片 */
    private Image coinImage;

    /** 光效图片 */
    private Image lightImage;

    /** 角色信息框图片 */
    private Image roleInfoImage;

    /** 选择框图片 */
    private Image selectImage;

    /** 菜单栏背景图片 */
    private Image menuSelectImage;

    /** 物品菜单框图片 */
    private Image itemMenuImage;

    /** 装备框图片 */
    private Image equipMenuImage;

    /** 物品选中框图片 */
    private Image itemSelectImage;

    /** 滚动条图片 */
    private Image rollBarImage;

    /** 魔石信息框图片 */
    private Image crystalInfoImage;

    /** 魔石信息图标数组（切割后） */
    private Image[] crystalIcons;

    /** 合成界面图片 */
    private Image compoundImage;

    /** 合成结果图片 */
    private Image compoundResultImage;

    /** 上下箭头图片 */
    private Image upDownImage;

    /** 物品图标数组 */
    private Image[] itemIconImages;

    /** 装备/魔石标题图片 */
    private Image zbmsImage;

    /** 收集进度图片 */
    private Image shoujiImage;

    // -----------------------------------------------------------------------
    // 过场动画
    // -----------------------------------------------------------------------

    /** 过场动画叠加图 */
    private Image overlayImage;

    /** 过场进度条图 */
    private Image progressBarImage;

    /** 过场加载是否完成 */
    boolean fadeDone = false;

    /** 加载进度（过场进度条的目标值） */
    private byte loadStage;

    /** 过场进度条当前显示进度（0-100） */
    private byte shownProgress;

    // -----------------------------------------------------------------------
    // 状态管理
    // -----------------------------------------------------------------------

    /** 合成界面当前激活的子模式 */
    private byte subMode;

    /** 合成界面待进入的子模式 */
    private byte pendingSubMode;

    /** 进入子界面时选中的命令 */
    private byte menuSelection;

    /** 命令菜单当前选中的命令（1-5） */
    private byte commandIndex;

    /** 菜单栏类型：1=主命令栏, 2=子界面命令栏 */
    private byte barKind;

    /** 合成界面阶段：1=选择子模式, 2=子模式进行中 */
    public byte subPhase;

    /** 装备界面阶段：1=选择装备/卸下, 2=选择槽位, 3=选择装备项 */
    public byte actionPhase;

    /** 已确认的装备操作（1=装备, 2=卸下） */
    private byte savedAction;

    /** 当前选中的装备操作 */
    private byte actionFlag;

    /** 装备界面选中的槽位索引 */
    private byte itemSlot;

    /** 装备界面槽位光标 */
    public byte cursorSaved;

    /** 当前界面标识 */
    public byte sceneId;

    /** 过场动画显示标志 */
    public static boolean showingOverlay;

    /** 系统菜单页面：0=功能菜单, 1=制作人员, 2=帮助 */
    public byte menuPage;

    // -----------------------------------------------------------------------
    // 商店相关
    // -----------------------------------------------------------------------

    /** 商店模式：0=买入, 1=卖出 */
    public byte shopMode;

    /** 商店界面阶段 */
    public byte shopStage;

    /** 确认选择（0=否, 1=是） */
    public byte confirmChoice;

    /** 合成界面当前选择的对象类型 */
    private byte subType;

    /** 合成界面槽位光标 */
    private byte actionIndex;

    // -----------------------------------------------------------------------
    // 合成界面槽位
    // -----------------------------------------------------------------------

    /** 第一魔石槽位内容（0=空） */
    private byte slotAKind;

    /** 第二魔石槽位内容（0=空） */
    private byte slotBKind;

    /** 第一魔石在魔石列表中的索引 */
    private short slotAIndex;

    /** 第二魔石在魔石列表中的索引 */
    private short slotBIndex;

    /** 辅助物品槽位内容（物品编号，0=空） */
    private byte slotCKind;

    /** 辅助物品在列表中的索引 */
    private byte slotCIndex;

    /** 辅助物品使用数量 */
    private short slotCValue;

    /** 魔石列表光标 */
    private short cursorIndexB;

    /** 合成结果魔石数据 */
    private short[] fusionResult;

    /** 合成槽位坐标 */
    private short[][] actionIconPos = {
        { 50, 70 }, { 84, 70 }, { 120, 70 }, { 178, 90 }
    };

    /** 合成结果界面的坐标 */
    private short[][] skillIconPos = {
        { 102, 213 }, { 132, 213 }, { 105, 185 }, { 192, 185 }
    };

    // -----------------------------------------------------------------------
    // 过渡动画 / 闪烁效果
    // -----------------------------------------------------------------------

    /** 合成结果界面的是/否选择 */
    private byte toggleIndex;

    /** 菜单切换转移表 */
    private byte[][] menuTransitions = null;

    /** 界面就绪标志 */
    public boolean menuReady;

    /** 资源加载完成标志 */
    private boolean sceneLoaded;

    /** 光标闪烁偏移A */
    private byte blinkOffsetA;

    /** 光标闪烁偏移B */
    private byte blinkOffsetB;

    /** 当前界面状态 */
    public byte screenState;

    // -----------------------------------------------------------------------
    // 技能数据
    // -----------------------------------------------------------------------

    /** 技能类型 */
    private byte[] skillTypes;
    /** 技能目标类型 */
    private byte[] skillAims;
    /** 技能MP消耗 */
    private short[] skillMp;
    /** 技能AP消耗 */
    private short[] skillAp;
    /** 技能影响范围 */
    private byte[] skillRange;
    /** 技能基础伤害 */
    private short[] skillDamage;
    /** 技能修正值 */
    private int[] skillRevise;

    // -----------------------------------------------------------------------
    // 物品 / 装备 / 魔石数据
    // -----------------------------------------------------------------------

    /** 可用魔石列表光标 */
    public byte healCursor;

    /** 物品列表光标 */
    public byte itemCursor;

    /** 物品列表滚动索引 */
    public byte scrollIndexA = 0;

    /** 装备列表滚动偏移 */
    private byte scrollOffsetA = 0;

    /** 可用魔石列表滚动偏移 */
    private byte healScroll = 0;

    /** 魔石列表滚动索引 */
    private short scrollIndexB = 0;

    /** 商店列表滚动索引 */
    public short shopScroll = 0;

    /** 装备名称数组 */
    private String[] equipNames;

    /** 装备效果说明 */
    private String[] equipEffectNotes;

    /** 装备购买价格 */
    private int[] equipBuyPrices;

    // -----------------------------------------------------------------------
    // 列表相关
    // -----------------------------------------------------------------------

    /** 装备列表光标 */
    public byte cursorIndexA;

    /** 系统菜单项文字 */
    public String[] systemMenuItems;

    /** 系统菜单光标 */
    public byte systemMenuCursor;

    /** 物品商店编号 */
    public byte itemShopPage;

    /** 商店界面命令光标 */
    public byte shopModeCursor;

    // -----------------------------------------------------------------------
    // 商店 / 交易数据
    // -----------------------------------------------------------------------

    /**
     * 商店商品列表。
     * 每项为 [类型(1=装备/2=物品/3=魔石), 索引, 价格...]
     */
    public int[][] shopItems;

    /** 交易数量 */
    public short shopQuantity;

    /** 商品的持有数量 */
    public short[] shopHeldCounts;

    /** 商店物品列表滚动偏移 */
    public byte shopCardScroll;

    /** 商店物品列表光标 */
    public byte shopCardCursor;

    /** 商店商品列表光标 */
    public short shopCursor;

    // -----------------------------------------------------------------------
    // 角色相关
    // -----------------------------------------------------------------------

    /** 角色数组 */
    public Actor[] roles;

    /** 当前选中角色索引 */
    public byte roleIndex;

    /** 装备价格 */
    public byte[] targetRoleIndices;

    // -----------------------------------------------------------------------
    // 坐标/布局
    // -----------------------------------------------------------------------

    /** 列表X坐标 */
    private short panelX;

    /** 列表Y坐标 */
    private short panelY;

    /** 存档完成提示显示标志 */
    public boolean saveDone;

    /** 存档完成提示计时器 */
    public byte saveTimer;

    /** 存档完成图片 */
    private Image saveBarImage;

    /** 制作人员文字 */
    private String[] staffLines;

    /** 帮助文字 */
    public String[] helpLines;

    /** 每页帮助文本行数 */
    public short helpLinesPerPage = (short) (240 / GraphicsUtil.font.getHeight());

    /** 帮助文本滚动偏移 */
    public short helpScroll;

    /** 魔石列表列数 */
    private byte colCountB = 1;
    /** 魔石列表行数 */
    private byte rowCountB = 5;
    /** 物品列表列数 */
    public byte colCountA = 1;
    /** 物品列表行数 */
    public byte rowCountA = 5;
    /** 物品名称的横向偏移 */
    private short nameOffset;

    /** 装备列表列数 */
    private byte colCountC = 1;
    /** 装备列表行数 */
    private byte rowCountC = 5;
    /** 装备名称的横向偏移 */
    private short priceOffset;
    /** 行间距 */
    private short rowHeight = 24;
    /** 商店列表行数 */
    public byte pageRowCount = 7;

    /** 白色（文字颜色） */
    private int whiteColor = 0xFFFFFF;
    /** 滚动文字X坐标 */
    public short textScrollX;
    /** 滚动延迟计数 */
    public short textScrollDelay = 10;

    /** 菜单栏Y坐标 */
    private short listY = 24;

    /** 菜单栏标题X坐标 */
    private short listX = 16;
    /** 角色数值X坐标 */
    private short statsX = 150;
    /** 角色数值Y坐标 */
    private short statsY = 66;
    /** 角色当前值X坐标 */
    private short statsValueX = 120;
    /**
     * Current HP (stats[3]), MP (stats[5]) and AP (stats[7]) are drawn at statsValueX with y equal
     * to statsValueY plus one, two and three statsRowGap steps, left of their maxima at statsX;
     * the row at statsY itself holds only stats[15].
     */
    private short statsValueY = 66;

    /** 角色数值行距 */
    private short statsRowGap = 18;
    /** 属性X坐标 */
    private short infoX = 219;
    /** 属性Y坐标 */
    private short infoY = 63;
    /**
     * Step between the five derived values drawn at infoX: attack at infoY, then defense, magic
     * attack, magic defense and crit rate 14 px apart, so crit sits at infoY + 56 = 119.
     * drawSlotCursor uses the same step so its arrows land beside these numbers.
     */
    private short infoRowGap = 14;

    /** 角色信息坐标 */
    private short levelX = 49;
    /**
     * levelX and levelY place stats[0] of the role passed into drawRoleInfo, in black digits,
     * while most other numbers on that panel come from roles[roleIndex].
     */
    private short levelY = 55;

    /**
     * Position of stats[2] of the role passed into drawRoleInfo, drawn right-aligned in white
     * digits.
     */
    private short nextExpX = 152;
    private short nextExpY = 51;
    /**
     * Position of stats[1]; it shares y 51 with stats[2] and ends 42 px to its left.
     */
    private short expX = 110;
    private short expY = 51;
    /** 角色信息框X坐标 */
    private short commandX = 2;

    /** 角色信息框Y坐标 */
    private short commandY = 42;
    /** 装备栏Y坐标 */
    private short bottomY = 140;

    /** 装备图标索引 */
    public static byte equipIconIndex;
    /** 物品图标索引 */
    public static byte catalystIconIndex;

    // -----------------------------------------------------------------------
    // 对话框与提示文字
    // -----------------------------------------------------------------------

    /** 对话框文字内容 */
    private String dialogText;
    /** 对话框选择结果 */
    private byte dialogChoice;
    /** 对话框码 */
    private byte dialogCode;
    /** 打开对话框前的界面 */
    private byte savedDialogMode;
    /** 对话框模式 */
    private byte dialogMode;
    /** 发送任务 */
    private ChargeTask sendTask;
    /** 合成所需SP */
    private short spCost;

    /** 提示文字显示标志 */
    private boolean toastShowing = false;

    /** 提示文字 */
    private String toastText = null;
    /** 提示文字计时器 */
    private short toastTimer;

    /**
     * These four keys are compared against SplashScreen.keyTable entries 14 to 17 at the start of
     * nearly every method; when a key does not match, that method returns without doing anything,
     * or returns null for the two static setters.
     */
    public static int checkKey14 = 59021;
    /**
     * Each method reads just one of the four entries, so a mismatch in one entry disables only the
     * methods that check that entry while methods guarded by the other entries keep working.
     */
    public static int checkKey15 = 57743;
    public static int checkKey16 = 52161;
    public static int checkKey17 = 39793;

    /** 主构造函数 */
    public GameMenuScreen() {
        // The menu starts on the main scene with the five-command bar (barKind 1) and the first
        // command highlighted. switchState is not called here, so sceneLoaded stays false and
        // paint draws no scene body until it runs.
        this.barKind = 1;
        this.commandIndex = 1;
        this.sceneId = 1;
        this.sceneLoaded = false;
        this.menuTransitions = null;

        // 切换表：[当前界面, 按键码, 目标界面]
        this.menuTransitions = new byte[14][];
        // Each row is {current scene, key code, target scene}; GraphicsUtil.findTransition looks a
        // row up for chooseMenu (key 8) and goBack (KEY_SOFT_RIGHT), and both callers act only
        // when it returns a target above 0. Scenes 3, 4 and 5 form a chain: confirm moves 3 to 4
        // to 5 and then back to 1, while soft-right from 5 goes to 4 and from 4 to 3.
        this.menuTransitions[0] = new byte[] { 2, KeyMapper.KEY_SOFT_RIGHT, 1 };
        this.menuTransitions[1] = new byte[] { 3, 8, 4 };
        this.menuTransitions[2] = new byte[] { 4, 8, 5 };
        this.menuTransitions[3] = new byte[] { 5, 8, 1 };
        this.menuTransitions[4] = new byte[] { 5, KeyMapper.KEY_SOFT_RIGHT, 4 };
        this.menuTransitions[5] = new byte[] { 4, KeyMapper.KEY_SOFT_RIGHT, 3 };
        // Soft-right from the fusion (10), equipment (8), system (9), shop (11), item (6) and
        // scene 2 screens returns to the main scene 1.
        this.menuTransitions[6] = new byte[] { 10, KeyMapper.KEY_SOFT_RIGHT, 1 };
        // Confirm on the item scene maps 6 back to 6, so chooseMenu reruns switchState for it,
        // reloading item data and resetting its panel position without changing scene. Scene 7
        // confirms to 1 and steps back to 6.
        this.menuTransitions[7] = new byte[] { 6, 8, 6 };
        this.menuTransitions[8] = new byte[] { 7, 8, 1 };
        this.menuTransitions[9] = new byte[] { 7, KeyMapper.KEY_SOFT_RIGHT, 6 };
        this.menuTransitions[10] = new byte[] { 6, KeyMapper.KEY_SOFT_RIGHT, 1 };
        this.menuTransitions[11] = new byte[] { 8, KeyMapper.KEY_SOFT_RIGHT, 1 };
        this.menuTransitions[12] = new byte[] { 9, KeyMapper.KEY_SOFT_RIGHT, 1 };
        this.menuTransitions[13] = new byte[] { 11, KeyMapper.KEY_SOFT_RIGHT, 1 };

        // Button 2 goes with the five-command bar and button 3 with a sub-screen bar; chooseMenu,
        // goBack and openCommandScreen keep that pairing whenever they change barKind.
        TouchButtons.setActiveButton(2);
        // refreshEquipState rebuilds crystal flag column 7 from bagCrystalIndex, so equipped
        // crystals are already flagged, and drawn greyed, when the first crystal list appears.
        this.loadImages();
        refreshEquipState();
    }

    /**
     * 加载技能数据表
     */
    private void loadSkillData() {
        // Reads skill.txt once; after the first call skillTypes is non-null and the method returns
        // at once. Every array is indexed by skill id minus 1, where confirmAction takes the skill
        // id as a crystal's kind plus 1, so kind 0 reads entry 0.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        if (this.skillTypes == null) {
            String skillText;
            GraphicsUtil.getByteList(skillText = GraphicsUtil.readText("/txt/skill.txt"), "skillFile:", "end", "=");
            GraphicsUtil.getByteList(skillText, "skillDirection:", "end", "=");
            // Each list is parsed from a labelled section ending at "end"; confirmAction checks
            // type, aim, range, MP cost and AP cost from these arrays and computes the heal amount
            // from skillDamage and skillRevise.
            this.skillTypes = GraphicsUtil.getByteList(skillText, "skillType:", "end", "=");
            this.skillAims = GraphicsUtil.getByteList(skillText, "skillAim:", "end", "=");
            this.skillMp = GraphicsUtil.getShortList(skillText, "skillMP:", "end", "=");
            this.skillAp = GraphicsUtil.getShortList(skillText, "skillAP:", "end", "=");
            this.skillRange = GraphicsUtil.getByteList(skillText, "skillRange:", "end", "=");
            this.skillDamage = GraphicsUtil.getShortList(skillText, "skillDamage:", "end", "=");
            this.skillRevise = GraphicsUtil.readIntList(skillText, "skillRevise:", "end", "=");
        }
    }

    /**
     * 加载装备名称与属性数据表
     */
    private void loadEquipData() {
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        // equipNames doubles as the loaded flag, so equip.txt is parsed once. The three arrays
        // share one index, equipment id minus 1, which is how recruitedIds entries and buy-mode
        // shop rows address them.
        if (this.equipNames == null) {
            if (GameMIDlet.self.debug) {
                System.out.println("读取装备数据");
            }
            String equipText = GraphicsUtil.readText("/txt/equip.txt");
            this.equipNames = GraphicsUtil.readStringList(equipText, "equipName:", "end", "=");
            this.equipEffectNotes = GraphicsUtil.readStringList(equipText, "equipEffectNote:", "end", "=");
            // Buy prices feed both shop modes: loadShopData uses them directly for buy rows and
            // divides them by 50 for sell rows.
            this.equipBuyPrices = GraphicsUtil.readIntList(equipText, "equipBuyPrice:", "end", "=");
            if (GameMIDlet.self.debug) {
                System.out.println("读取装备数据完毕");
            }
        }
    }

    /**
     * 加载商店数据表
     */
    public final void loadShopData() {
        // Rebuilds shopItems for the current shopMode and then shopHeldCounts. Buy rows have three
        // columns (type, 1-based id, unit price); sell rows have four (type, id or list position,
        // held count, unit sell price). Cursor and scroll return to the top on each call,
        // including the reload that follows every sale.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        if (GameMIDlet.self.debug) {
            System.out.println("读取商店数据");
        }

        this.shopCursor = 0;
        this.shopScroll = 0;
        // Buy mode reads the section named by itemShopPage, for example "itemShop2:" when
        // itemShopPage is 2. When parseIntTable gives null, shopItems keeps whatever rows it held
        // before.
        if (this.shopMode == 0) {
            int[][] data;
            if ((data = GraphicsUtil.parseIntTable(GraphicsUtil.readText("/txt/shop.txt"), "itemShop" + this.itemShopPage + ":", "end", "=")) != null) {
                this.shopItems = new int[data.length][3];
                for (int i = 0; i < data.length; i++) {
                    this.shopItems[i][0] = data[i][0];
                    this.shopItems[i][1] = data[i][1];
                    // Column 2 takes the unit price from the table for the row's type, indexed by
                    // id minus 1; a type other than 1 to 3 keeps price 0.
                    switch (this.shopItems[i][0]) {
                        case 1: // 装备
                            this.shopItems[i][2] = this.equipBuyPrices[this.shopItems[i][1] - 1];
                            break;
                        case 2: // 物品
                            this.shopItems[i][2] = GameState.itemBuyPrices[this.shopItems[i][1] - 1];
                            break;
                        case 3: // 魔石
                            this.shopItems[i][2] = GameState.crystalBuyPrices[this.shopItems[i][1] - 1];
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (this.shopMode == 1) {
            // Sell rows are appended in three groups: held items, then crystals, then equipment,
            // so every item row comes before every crystal row, which sellItem relies on when it
            // counts crystal positions.
            this.shopItems = null;
            if (GameState.items != null) {
                short count = 0;
                // Items of type 4 or 5 are left out. Each kept row stores the item id, the held
                // count and a sell price of one fiftieth of the buy price, rounded down; a buy
                // price of 250 sells for 5, one of 40 for 0.
                int[][] data = new int[GameState.items.length][4];
                for (int i = 0; i < GameState.items.length; i++) {
                    if (GameState.itemTypes[GameState.items[i][0] - 1] != 4 && GameState.itemTypes[GameState.items[i][0] - 1] != 5) {
                        data[count][0] = 2;
                        data[count][1] = GameState.items[i][0];
                        data[count][2] = GameState.items[i][1];
                        data[count][3] = GameState.itemBuyPrices[data[count][1] - 1] / 50;
                        count++;
                    }
                }
                // The buffer was sized for every held item; only the first count rows are copied,
                // so when nothing qualifies shopItems becomes a zero-length array, not null.
                this.shopItems = new int[count][4];
                System.arraycopy(data, 0, this.shopItems, 0, count);
            }
            // Crystal rows use the crystal's position in GameState.crystals as column 1, not its
            // kind, so paint and sellItem index crystals with it directly; the count is 1 and the
            // price reads crystalBuyPrices at the crystal's kind value.
            if (GameState.crystals != null) {
                short crystalIndex = 0;
                int[][] data;
                short offset;
                if (this.shopItems != null) {
                    data = new int[this.shopItems.length + GameState.crystals.length][4];
                    System.arraycopy(this.shopItems, 0, data, 0, this.shopItems.length);
                    offset = (short) this.shopItems.length;
                } else {
                    data = new int[GameState.crystals.length][4];
                    offset = 0;
                }
                // Starting at offset keeps the rows copied from the item group; crystalIndex
                // counts 0, 1, 2 over the crystals as i walks the new tail.
                for (int i = offset; i < data.length; i++) {
                    data[i][0] = 3;
                    data[i][1] = crystalIndex;
                    data[i][2] = 1;
                    data[i][3] = GameState.crystalBuyPrices[GameState.crystals[crystalIndex][0]] / 50;
                    crystalIndex++;
                }
                this.shopItems = data;
            }
            // Equipment rows store the position in recruitedIds, and the price looks up
            // equipBuyPrices with the id found there minus 1. sellItem and paint compare that
            // position with bagSlots to spot equipped pieces.
            if (GameState.recruitedIds != null) {
                short equipIndex = 0;
                int[][] data;
                short offset;
                if (this.shopItems != null) {
                    data = new int[this.shopItems.length + GameState.recruitedIds.length][4];
                    System.arraycopy(this.shopItems, 0, data, 0, this.shopItems.length);
                    offset = (short) this.shopItems.length;
                } else {
                    data = new int[GameState.recruitedIds.length][4];
                    offset = 0;
                }
                for (int i = offset; i < data.length; i++) {
                    data[i][0] = 1;
                    data[i][1] = equipIndex;
                    data[i][2] = 1;
                    data[i][3] = this.equipBuyPrices[GameState.recruitedIds[equipIndex] - 1] / 50;
                    equipIndex++;
                }
                this.shopItems = data;
            }
        }

        // Holdings are recomputed for the new rows in either mode, so shopHeldCounts has one entry
        // per row whenever shopItems is non-null.
        this.countShopHoldings(this.shopItems);
        // Because the cursor was just reset to 0, this clamp fires only for an empty list; it then
        // sets shopCursor to -1, which paint's sell-mode total checks before indexing.
        if (this.shopItems != null && this.shopCursor > this.shopItems.length - 1) {
            this.shopCursor = (byte) (this.shopItems.length - 1);
            if (this.shopScroll > 0) {
                --this.shopScroll;
            }
        }

        if (GameMIDlet.self.debug) {
            System.out.println("读取商店数据完毕");
        }
    }

    /**
     * 记录商店列表中各商品的持有数量
     */
    private void countShopHoldings(int[][] items) {
        // Fills one count per shop row. Item rows (type 2) get the held count of the matching
        // entry in GameState.items, a later duplicate entry overwriting an earlier one and an
        // unheld item left at 0; every equipment or crystal row gets 1. A null list returns early
        // and leaves the previous counts in place.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        if (items == null) {
            return;
        }
        this.shopHeldCounts = new short[items.length];
        // Only modes 0 and 1 fill counts; any other mode leaves the freshly allocated array all
        // zeros.
        if (this.shopMode == 0 || this.shopMode == 1) {
            for (int i = 0; i < items.length; i++) {
                if (items[i][0] == 2) {
                    for (int j = 0; GameState.items != null && j < GameState.items.length; j++) {
                        if (GameState.items[j][0] == items[i][1]) {
                            this.shopHeldCounts[i] = GameState.items[j][1];
                        }
                    }
                } else {
                    this.shopHeldCounts[i] = 1;
                }
            }
        }
    }

    /**
     * 加载各种图片资源
     */
    private void loadImages() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Both digit sheets are used by GraphicsUtil.drawNumber throughout: black on the role
        // panel, white elsewhere.
        this.whiteNumberImage = GraphicsUtil.loadImage("/sys/white_number.ps");
        this.blackNumberImage = GraphicsUtil.loadImage("/sys/black_number.ps");
        // The cursor is loaded only when absent; the other images here are reloaded on every call.
        if (this.cursorImage == null) {
            this.cursorImage = GraphicsUtil.loadImage("/sys/cloudCursor.ps");
        }

        this.commandMenuImage = GraphicsUtil.loadImage("/sys/command_menu.ps");
        // With cutImg the command strip is split into fourteen 24x12 icons at x = i * 24 and the
        // strip released; paint then draws commandIcons[i], and otherwise draws the same region
        // from the strip, so icon 7 equals the region at x 168 and icon 12 the one at x 288.
        if (GameMIDlet.self.cutImg) {
            this.commandIcons = new Image[14];

            for (int i = 0; i < 14; i++) {
                this.commandIcons[i] = Image.createImage(commandMenuImage, i * 24, 0, 24, 12, Sprite.TRANS_NONE); // 横向排列
            }

            this.commandMenuImage = null;
        }

        this.arrowImage = GraphicsUtil.loadImage("/sys/arrow.ps");
        if (GameMIDlet.self.cutImg) {
            // The array has four entries: the two 11x7 frames of the strip, then the first frame
            // rotated 90 and 270 degrees.
            this.arrowIcons = new Image[4];

            for (int i = 0; i < 2; i++) {
                this.arrowIcons[i] = Image.createImage(arrowImage, i * 11, 0, 11, 7, Sprite.TRANS_NONE);
            }

            this.arrowIcons[2] = Image.createImage(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90);
            this.arrowIcons[3] = Image.createImage(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270);
            this.arrowImage = null;
        }

        this.addDelImage = GraphicsUtil.loadImage("/sys/adddel.ps"); // 增减标志
        GraphicsUtil.loadImage("/sys/equip_using.ps");
    }

    /**
     * 切换界面状态，根据sceneId加载对应资源
     */
    public final void switchState() {
        // Loads whatever the current sceneId needs and resets that scene's cursors. sceneLoaded is false
        // while loading and becomes true only at the end, and paint draws the scene body only
        // while sceneLoaded is true. Any image loaded here is reused on later visits because each load is
        // guarded by a null check.
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        // Collecting before loading frees memory held by images dropped earlier, such as the
        // overlay images paint releases.
        System.gc();
        sceneLoaded = false;
        GraphicsUtil.font.stringWidth("字");

        // nameOffset splits the spare width evenly around colCountA columns of item rows, each 15
        // px of icon plus four characters plus 30; with a 240-wide screen, 12-px characters and
        // one column that is (240 - 93) / 2 = 73. priceOffset does the same for equipment rows
        // without the 30, giving (240 - 63) / 2 = 88.
        this.nameOffset = (short) ((GameState.screenWidth - (15 + (GraphicsUtil.font.stringWidth("字") << 2) + 30) * this.colCountA) / (this.colCountA + 1));
        this.priceOffset = (short) ((GameState.screenWidth - (15 + (GraphicsUtil.font.stringWidth("字") << 2)) * this.colCountC) / (this.colCountC + 1));
        switch (sceneId) {
            case 1:
                // 主菜单
                if (lightImage == null) {
                    // paint draws lightImage on every scene once menuReady is set, and this case
                    // is the only place that loads it.
                    lightImage = GraphicsUtil.loadImage("/sys/light.ps");
                }

                // loadStage is the target value for the overlay progress bar; paint moves
                // shownProgress toward it in steps of 10, so it rises as each group of images finishes
                // loading.
                loadStage = 0;
                if (this.roleInfoImage == null) {
                    this.roleInfoImage = GraphicsUtil.loadImage("/sys/role_info.ps");
                }

                if (selectImage == null) {
                    this.selectImage = GraphicsUtil.loadImage("/sys/select.ps"); // 选取框
                }

                if (this.menuSelectImage == null) {
                    this.menuSelectImage = GraphicsUtil.loadImage("/sys/menu_select.ps");
                }

                // loadStage marks progress after each group: 30 after the panel and bar frames, 40
                // after the list frames, 50 after the two title images, 60 after the icon sheet,
                // 90 after the data tables and 100 at the end.
                loadStage = 30;
                if (this.equipMenuImage == null) {
                    equipMenuImage = GraphicsUtil.loadImage("/sys/equip_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }

                if (this.itemMenuImage == null) {
                    itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                loadStage = 40;
                if (zbmsImage == null) {
                    zbmsImage = GraphicsUtil.loadImage("/sys/zbms.ps");
                }

                if (shoujiImage == null) {
                    shoujiImage = GraphicsUtil.loadImage("/sys/shouji.ps");
                }

                loadStage = 50;
                if (this.itemIconImages == null) {
                    Image image = GraphicsUtil.loadImage("/sys/item_icon.ps");
                    // The icon sheet is cut into 13x13 cells stored row by row, index = column +
                    // row * columns; a sheet 65 px wide has 5 columns, so the cell in column 2 of
                    // row 1 is index 7. Partial cells at the right or bottom edge are dropped by
                    // the integer division.
                    byte columns = (byte) (image.getWidth() / 13);
                    byte rows = (byte) (image.getHeight() / 13);
                    this.itemIconImages = new Image[columns * rows];

                    for (int id = 0; id < columns; id++) {
                        for (int i = 0; i < rows; i++) {
                            this.itemIconImages[id + i * columns] = Image.createImage(image, id * 13, i * 13, 13, 13, Sprite.TRANS_NONE);
                        }
                    }
                }

                loadStage = 60;
                // Equipment, crystal and item tables are loaded before the main scene draws names
                // and icons from them.
                loadEquipData();
                GameState.loadCrystalData();
                GameState.loadItemData();
                loadStage = 90;
                // The main scene resets healCursor and roleIndex so drawRoleInfo starts on
                // roles[0], and moves the panel to 168, 54.
                screenState = 1;
                healCursor = 0;
                roleIndex = 0;
                this.panelX = 168;
                this.panelY = 54;
                loadStage = 100;
                break;

            case 3:
                // Scene 3 only resets the role and crystal cursors; it loads nothing.
                roleIndex = 0;
                healCursor = 0;
                break;

            case 4:
                // Scene 4 needs the skill tables and the list images; its list starts at 10, 136.
                this.loadSkillData();
                if (this.itemMenuImage == null) {
                    this.itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    this.itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }

                if (this.rollBarImage == null) {
                    this.rollBarImage = GraphicsUtil.loadImage("/sys/roll_bar.ps");
                }

                this.panelX = 10;
                this.panelY = 136;
                break;

            case 6:
                // 道具界面
                GameState.loadItemData();
                // Each list scene loads the row frame, the highlighted row frame and the scroll
                // bar only when missing, since several scenes share them.
                if (this.itemMenuImage == null) {
                    this.itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    this.itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }

                if (this.rollBarImage == null) {
                    this.rollBarImage = GraphicsUtil.loadImage("/sys/roll_bar.ps");
                }

                // Lists in the item, equipment and fusion scenes start at x 0, y 140, the same y
                // as bottomY, where drawScrollBar places their bar.
                this.panelX = 0;
                this.panelY = 140;
                break;

            case 8:
                // 装备界面
                loadEquipData();
                // Entering the equipment scene resets it to phase 1 with equip (actionFlag 1)
                // highlighted, the slot cursor on slot 0 and the list scrolled to the top.
                GameState.loadCrystalData();
                this.actionPhase = 1;
                this.actionFlag = 1;
                this.scrollOffsetA = 0;
                this.cursorSaved = 0;
                if (this.itemMenuImage == null) {
                    this.itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    this.itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }

                if (this.rollBarImage == null) {
                    this.rollBarImage = GraphicsUtil.loadImage("/sys/roll_bar.ps");
                }

                // The up/down arrow sheet is loaded only here, for the stat comparison arrows
                // drawn by drawSlotCursor.
                if (this.upDownImage == null) {
                    this.upDownImage = GraphicsUtil.loadImage("/sys/up_down.ps");
                }

                this.roleIndex = 0;
                this.cursorIndexA = 0;
                this.panelX = 0;
                this.panelY = 140;
                this.screenState = 6;
                break;
            case 9:
                // 系统菜单
                if (this.staffLines == null) {
                    String aboutText = GraphicsUtil.readText("/txt/about.txt");
                    // Both text blocks are read from about.txt once and wrapped to the screen
                    // width minus 10. The staff text is stored in staffLines.
                    this.staffLines = GraphicsUtil.wrapText(GraphicsUtil.getSection(aboutText, "staff:", "staffEnd"), "\r\n", GameState.screenWidth - 10);
                    this.helpLines = GraphicsUtil.wrapText(GraphicsUtil.getSection(aboutText, "help:", "helpEnd"), "\r\n", GameState.screenWidth - 10);
                }

                // When music is not allowed, the music toggle entry is left out, so every index
                // after the first shifts down by one. Because systemMenuItems is built only once,
                // changing allowMusic later does not rebuild the list.
                if (GameMIDlet.self.allowMusic) {
                    if (this.systemMenuItems == null) {
                        this.systemMenuItems = new String[] { "储存进度", "音乐开关", "制作人员", "游戏帮助", "离开游戏" };
                    }
                } else if (this.systemMenuItems == null) {
                    this.systemMenuItems = new String[] { "储存进度", "制作人员", "游戏帮助", "离开游戏" };
                }

                if (this.itemMenuImage == null) {
                    itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }
                break;
            case 10: {
                // 合成界面
                GameState.loadCrystalData();
                GameState.loadItemData();

                // Collects the positions of crystals whose kind id + 1 is between 63 and 67. The
                // result goes into GameState.healCrystalIndices, which the subMode-1 list draws and uses.
                // healCrystalIndices is null when no crystal matches, never a zero-length array.
                short count = 0;
                if (GameState.crystals != null) {
                    short[] indices = new short[GameState.crystals.length];

                    for (short i = 0; i < GameState.crystals.length; i++) {
                        switch (GameState.crystals[i][0] + 1) {
                            case 63:
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                                indices[count] = i;
                                ++count;
                                break;
                            default:
                                break;
                        }
                    }
                    if (count != 0) {
                        GameState.healCrystalIndices = new short[count];
                        System.arraycopy(indices, 0, GameState.healCrystalIndices, 0, count);
                    } else {
                        GameState.healCrystalIndices = null;
                    }
                } else {
                    GameState.healCrystalIndices = null;
                }

                // Rebuilds GameState.catalystItemIndices, the positions of held type-2 items,
                // which the item slot list and fuseStones read.
                collectCatalystItemIndices();

                if (this.itemMenuImage == null) {
                    this.itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    this.itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }

                if (this.rollBarImage == null) {
                    this.rollBarImage = GraphicsUtil.loadImage("/sys/roll_bar.ps");
                }

                if (this.compoundImage == null) {
                    this.compoundImage = GraphicsUtil.loadImage("/sys/compound.ps");
                }

                if (this.compoundResultImage == null) {
                    this.compoundResultImage = GraphicsUtil.loadImage("/sys/compound_result.ps");
                }

                // Fusion opens in subPhase 1, the sub-mode picker, with pendingSubMode 1
                // preselected; enterSubMenu commits the choice.
                subPhase = 1;
                pendingSubMode = 1;
                panelX = 0;
                panelY = 140;
                break;
            }
            case 11:
                // 商店界面
                if (this.itemMenuImage == null) {
                    this.itemMenuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
                }

                if (this.itemSelectImage == null) {
                    this.itemSelectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
                }
                if (this.rollBarImage == null) {
                    this.rollBarImage = GraphicsUtil.loadImage("/sys/roll_bar.ps");
                }

                GameState.loadItemData();
                GameState.loadCrystalData();
                loadEquipData();
                // Builds GameState.shopCardIndices, the positions of held type-5 items listed in
                // shop stages 0 and 1.
                collectShopCardIndices();
                // The shop opens at stage 0 with the mode cursor on the first of the two shop
                // options.
                shopStage = 0;
                shopModeCursor = 0;
                break;

            case 13:
                GameState.loadItemData();
                loadEquipData();
                // Scene 13 starts with subType 2 and both crystal slot indices at -1; paint
                // returns without drawing a body for this scene.
                this.subType = 2;
                this.slotAIndex = -1;
                this.slotBIndex = -1;
                this.panelX = 20;
                this.panelY = (short) (GraphicsUtil.font.getHeight() + 16);
                GraphicsUtil.font.getHeight();
                break;
            default:
                break;
        }

        // sceneLoaded is set last, so paint cannot draw this scene with half-loaded resources.
        System.gc();
        sceneLoaded = true;
    }

    /**
     * 渲染主菜单/子菜单界面
     */
    public final void paint(Graphics g) {
        // Draws one frame. During the overlay it draws only the progress screen and sleeps;
        // otherwise it draws the two light strips, the command bar for scenes 1 to 11, and then,
        // when sceneLoaded is true, the body for sceneId. Drawing also advances state: the blink
        // offsets, the save banner timer, the toast timer and the scrolling note position.
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        if (!this.menuReady) {
            return;
        }
        // The overlay covers the whole canvas in black first, using the canvas's own clip size,
        // then narrows the clip back to the game area.
        if (showingOverlay) {
            // --- 过场动画绘制 ---
            g.setColor(0);
            g.setClip(0, 0, GameCanvas.instance.clipWidth, GameCanvas.instance.clipHeight);
            g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0xFFFFFF);
            // The clip width is shownProgress percent of the bar's width, so with a 200-px bar and
            // shownProgress 40 only the left 80 px show.
            if (this.progressBarImage != null) {
                // 按当前进度裁剪显示进度条
                g.setClip(GameState.screenWidth / 2 - this.progressBarImage.getWidth() / 2, GameState.screenHeight / 2 - this.progressBarImage.getHeight() / 2, this.progressBarImage.getWidth() * this.shownProgress / 100, this.progressBarImage.getHeight());
                g.drawImage(this.progressBarImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            }

            if (this.overlayImage != null) {
                g.drawImage(this.overlayImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
            }

            // shownProgress climbs 10 per frame toward loadStage and never passes it; from 40
            // toward a target of 45 it becomes 50 and is clamped to 45.
            if (this.shownProgress < this.loadStage) {
                this.shownProgress += 10;
                if (this.shownProgress > this.loadStage) {
                    this.shownProgress = this.loadStage;
                }
            }

            // The overlay ends only after fadeDone has been set elsewhere and the bar has reached
            // 100; the two overlay images are released and both progress values zeroed for the
            // next transition.
            if (this.fadeDone && this.shownProgress >= 100) {
                // --- 过场动画完成 ---
                this.loadStage = 0;
                this.shownProgress = 0;
                this.progressBarImage = null;
                this.overlayImage = null;
                showingOverlay = false;
                menuReady = true;
            }

            // Every overlay frame sleeps 60 ms and returns, so nothing else is drawn until the
            // overlay ends.
            try {
                Thread.sleep(60L);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
        if (!menuReady) {
            return;
        }

        // --- 闪烁效果更新（4帧间隔） ---
        if (GameCanvas.instance.frameCount % 4 == 0) {
            // Every fourth frame blinkOffsetA toggles between 0 and 3 and blinkOffsetB between 0
            // and 2; cursors add A to nudge sideways and drawSlotCursor adds B to bob its arrows.
            if (this.blinkOffsetA == 0) {
                this.blinkOffsetA = 3;
            } else {
                this.blinkOffsetA = 0;
            }

            if (this.blinkOffsetB == 0) {
                this.blinkOffsetB = 2;
            } else {
                this.blinkOffsetB = 0;
            }
        }

        // Anchor 17 is horizontal centre plus top, so both light strips are centred, one at y 9
        // and one at y 290.
        g.drawImage(lightImage, GameState.screenWidth >> 1, 9, 17);
        g.drawImage(lightImage, GameState.screenWidth >> 1, 290, 17);

        // Only scenes 1 to 11 draw the bar, so scenes 12 to 14, including the dialog, show only
        // the lights and their body.
        if (this.sceneId >= 1 && this.sceneId <= 11) {
            if (this.menuSelectImage != null) {
                // The bar background is tiled every 44 px across the width, then 3-px end caps cut
                // from x 44 and x 50 of the same image cover both edges.
                for (int x = 0; x < GameState.screenWidth; x += 44) {
                    g.drawImage(this.menuSelectImage, x, this.listY - 4, 20);
                }

                g.drawRegion(this.menuSelectImage, 44, 0, 3, 20, 0, 0, this.listY - 4, 20);
                g.drawRegion(this.menuSelectImage, 50, 0, 3, 20, 0, GameState.screenWidth - 3, this.listY - 4, 20);
            }

            if (this.barKind == 1) {
                // In the five-command layout, dividers are drawn at each fifth of the width, x =
                // 48, 96, 144 and 192 on a 240-wide screen.
                short columnWidth = (short) (GameState.screenWidth / 5);

                for (int x = 1; x < 5; ++x) {
                    g.drawRegion(this.menuSelectImage, 47, 0, 3, 20, 0, x * columnWidth, this.listY - 4, 20);
                }

                for (int x = 0; x < 5; ++x) {
                    // Icons are spaced by (width - 115) / 6; on a 240-wide screen that is 20,
                    // putting the five icons at x 20, 64, 108, 152 and 196.
                    int spacing = (GameState.screenWidth - 115) / 6;
                    if (GameMIDlet.self.cutImg) {
                        g.drawImage(this.commandIcons[x], (x + 1) * spacing + x * 24, this.listY, 20);
                    } else {
                        g.drawRegion(this.commandMenuImage, x * 24, 0, 24, 12, Sprite.TRANS_NONE, (x + 1) * spacing + x * 24, this.listY, 20);
                    }
                }

                // The highlight frame steps by (width - 56) / 4, which is 46 on a 240-wide screen,
                // and the chosen command's icon is redrawn inside it listX (16) px in.
                int state = (GameState.screenWidth - 56) / 4;
                switch (this.commandIndex) {
                    case 1: // 道具
                        g.drawImage(this.selectImage, 0, 0, 20);
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[0], this.listX, this.listY, 20);
                        } else {
                            g.drawRegion(this.commandMenuImage, 0, 0, 24, 12, Sprite.TRANS_NONE, this.listX, this.listY, 20);
                        }
                        break;
                    case 2: // 装备
                        g.drawImage(this.selectImage, state, 0, 20);
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[1], state + this.listX, this.listY, 20);
                        } else {
                            g.drawRegion(this.commandMenuImage, 24, 0, 24, 12, Sprite.TRANS_NONE, state + this.listX, this.listY, 20);
                        }
                        break;
                    case 3: // 合成
                        g.drawImage(this.selectImage, state * 2, 0, 20);
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[2], state * 2 + this.listX, this.listY, 20);
                        } else {
                            g.drawRegion(this.commandMenuImage, 48, 0, 24, 12, Sprite.TRANS_NONE, state * 2 + this.listX, this.listY, 20);
                        }
                        break;
                    case 4: // 商店
                        g.drawImage(this.selectImage, state * 3, 0, 20);
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[3], state * 3 + this.listX, this.listY, 20);
                        } else {
                            g.drawRegion(this.commandMenuImage, 72, 0, 24, 12, Sprite.TRANS_NONE, state * 3 + this.listX, this.listY, 20);
                        }
                        break;
                    case 5: // 系统
                        g.drawImage(this.selectImage, state * 4, 0, 20);
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[4], state * 4 + this.listX, this.listY, 20);
                        } else {
                            g.drawRegion(this.commandMenuImage, 96, 0, 24, 12, Sprite.TRANS_NONE, state * 4 + this.listX, this.listY, 20);
                        }
                        break;
                    default:
                        break;
                }
            } else if (this.barKind == 2) {
                // A sub-screen bar keeps the highlight frame at the left with the command's own
                // icon inside, and lists that command's options to its right with the cursor.
                g.drawImage(this.selectImage, 0, 0, 20);
                int state;
                switch (this.commandIndex) {
                    case 1:
                        // The item scene shows a single option centred in the space right of the
                        // frame: (240 - 44) >> 1 = 98, so the icon sits at 142 on a 240-wide
                        // screen.
                        state = GameState.screenWidth - 44 >> 1;
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[0], this.listX, this.listY, 20);
                            g.drawImage(this.commandIcons[7], state + 44, this.listY, 17);
                        } else {
                            g.drawRegion(this.commandMenuImage, 0, 0, 24, 12, Sprite.TRANS_NONE, this.listX, this.listY, 20);
                            g.drawRegion(this.commandMenuImage, 168, 0, 24, 12, Sprite.TRANS_NONE, state + 44, this.listY, 20);
                        }

                        g.drawImage(this.cursorImage, state + 44 - 12, this.listY + 1, 24);
                        break;
                    case 2:
                        // Equipment options sit at 44 + state and 44 + 2 * state, 109 and 174 on a
                        // 240-wide screen; in phase 1 the blinking cursor follows actionFlag 1 or
                        // 2, and in phases 2 and 3 it stays on savedAction without blinking.
                        state = (GameState.screenWidth - 44) / 3;
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[1], this.listX, this.listY, 20);
                            g.drawImage(this.commandIcons[1], state + 44, this.listY, 17);
                            g.drawImage(this.commandIcons[12], 44 + state * 2, this.listY, 17);
                            if (this.actionPhase == 1) {
                                g.drawImage(this.cursorImage, 44 + state * this.actionFlag + this.blinkOffsetA - 12, this.listY + 1, 24);
                            } else if (this.actionPhase == 2 || this.actionPhase == 3) {
                                g.drawImage(this.cursorImage, 44 + state * this.savedAction - 12, this.listY + 1, 24);
                            }
                        } else {
                            g.drawRegion(this.commandMenuImage, 24, 0, 24, 12, Sprite.TRANS_NONE, this.listX, this.listY, 20);
                            g.drawRegion(this.commandMenuImage, 24, 0, 24, 12, Sprite.TRANS_NONE, state + 44, this.listY, 17);
                            g.drawRegion(this.commandMenuImage, 288, 0, 24, 12, Sprite.TRANS_NONE, 44 + state * 2, this.listY, 17);
                            if (this.actionPhase == 1) {
                                g.drawImage(this.cursorImage, 44 + state * this.actionFlag + this.blinkOffsetA - 12, this.listY + 1, 24);
                            } else if (this.actionPhase == 2 || this.actionPhase == 3) {
                                g.drawImage(this.cursorImage, 44 + state * this.savedAction - 12, this.listY + 1, 24);
                            }
                        }
                        break;
                    case 3:
                        // Fusion shows icons 7 and 8 as its two sub-modes, at positions x - 6,
                        // that is 1 and 2. In subPhase 1 the blinking cursor follows
                        // pendingSubMode; afterwards a fixed cursor marks the sub-mode in use.
                        state = (GameState.screenWidth - 44) / 3;
                        if (GameMIDlet.self.cutImg) {
                            for (int x = 7; x < 9; ++x) {
                                g.drawImage(this.commandIcons[x], 44 + state * (x - 6), this.listY, 17);
                                if (this.subPhase == 1) {
                                    if (x - 6 == this.pendingSubMode) {
                                        g.drawImage(this.cursorImage, 44 + state * (x - 6) + this.blinkOffsetA - 12, this.listY + 1, 24);
                                    }
                                } else if (this.subMode == 1) {
                                    g.drawImage(this.cursorImage, state + 44 - 12, this.listY + 1, 24);
                                } else {
                                    g.drawImage(this.cursorImage, 44 + (state << 1) - 12, this.listY + 1, 24);
                                }
                            }

                            g.drawImage(this.commandIcons[2], this.listX, this.listY, 20);
                        } else {
                            for (int x = 7; x < 9; ++x) {
                                g.drawRegion(this.commandMenuImage, x * 24, 0, 24, 12, Sprite.TRANS_NONE, 44 + state * (x - 6), this.listY, 17);
                                if (this.subPhase == 1) {
                                    if (x - 6 == this.pendingSubMode) {
                                        g.drawImage(this.cursorImage, 44 + state * (x - 6) + this.blinkOffsetA - 12, this.listY + 1, 24);
                                    }
                                } else if (x - 6 == this.subMode) {
                                    g.drawImage(this.cursorImage, 44 + state * (x - 6) - 12, this.listY + 1, 24);
                                }
                            }

                            g.drawRegion(this.commandMenuImage, 48, 0, 24, 12, Sprite.TRANS_NONE, this.listX, this.listY, 20);
                        }
                        break;
                    case 4:
                        state = (GameState.screenWidth - 44) / 3;
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[3], this.listX, this.listY, 20);
                            g.drawImage(this.commandIcons[5], state + 44, this.listY, 17);
                            g.drawImage(this.commandIcons[6], 44 + state * 2, this.listY, 17);
                            if (this.shopStage == 0) {
                                // Before a shop mode is chosen (shopStage 0) the cursor follows
                                // shopModeCursor and blinks. Once a mode is chosen it stays on
                                // shopMode.
                                g.drawImage(this.cursorImage, 44 + state * (this.shopModeCursor + 1) + this.blinkOffsetA - 8, this.listY + 1, 24);
                            } else {
                                g.drawImage(this.cursorImage, 44 + state * (this.shopMode + 1) - 8, this.listY + 1, 24);
                            }
                        } else {
                            g.drawRegion(this.commandMenuImage, 72, 0, 24, 12, Sprite.TRANS_NONE, this.listX, this.listY, 20);
                            g.drawRegion(this.commandMenuImage, 120, 0, 24, 12, Sprite.TRANS_NONE, state + 44, this.listY, 17);
                            g.drawRegion(this.commandMenuImage, 144, 0, 24, 12, Sprite.TRANS_NONE, 44 + state * 2, this.listY, 17);
                            if (this.shopStage == 0) {
                                g.drawImage(this.cursorImage, 44 + state * (this.shopModeCursor + 1) + this.blinkOffsetA - 8, this.listY + 1, 24);
                            } else {
                                g.drawImage(this.cursorImage, 44 + state * (this.shopMode + 1) - 8, this.listY + 1, 24);
                            }
                        }
                        break;
                    case 5:
                        // The system scene has one option, centred like the item scene's, with a
                        // fixed cursor.
                        state = GameState.screenWidth - 44 >> 1;
                        if (GameMIDlet.self.cutImg) {
                            g.drawImage(this.commandIcons[4], this.listX, this.listY, 20);
                            g.drawImage(this.commandIcons[13], state + 44, this.listY, 17);
                            g.drawImage(this.cursorImage, state + 44 - 8, this.listY + 1, 24);
                        } else {
                            g.drawRegion(this.commandMenuImage, 96, 0, 24, 12, Sprite.TRANS_NONE, this.listX, this.listY, 20);
                            g.drawRegion(this.commandMenuImage, 312, 0, 24, 12, Sprite.TRANS_NONE, state + 44, this.listY, 20);
                            g.drawImage(this.cursorImage, state + 44 - 8, this.listY + 1, 24);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The body is drawn only after switchState has finished loading; until then the frame
        // shows just the lights and the bar.
        if (this.sceneLoaded) {
            switch (this.sceneId) {
                case 1:
                    // The main scene shows roles[roleIndex], the equipment and crystal slots, a
                    // collection panel with two percentages and the money counter.
                    drawRoleInfo(g, this.roles[this.roleIndex]);
                    this.drawSlotBar(g);
                    g.drawImage(this.shoujiImage, GameState.screenWidth >> 1, this.bottomY + 50, 17);
                    // The two numbers are the percentages of errands done and crystal kinds held.
                    GraphicsUtil.drawNumber(g, GameState.getMapExploredPercent(), 106, this.bottomY + 62, this.whiteNumberImage, 4, 5, 24);
                    GraphicsUtil.drawNumber(g, GameState.getCrystalCollectedPercent(), 212, this.bottomY + 62, this.whiteNumberImage, 4, 5, 24);
                    // On touch screens the money counter is drawn 20 px higher, at height - 36
                    // instead of height - 16.
                    if (GameState.useTouchScreen) {
                        drawCoin(g, GameState.screenWidth - 60, GameState.screenHeight - 36);
                        return;
                    }
                    drawCoin(g, GameState.screenWidth - 60, GameState.screenHeight - 16);
                    return;
                case 2:
                    return;
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                    return;
                case 6:
                    // The clip is reset because drawScrollBar and drawScrollingText may have left
                    // it changed on the previous frame.
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    drawRoleInfo(g, this.roles[0]);

                    // scrollIndexA is the first visible list index; row i shows item scrollIndexA
                    // + i and gets the highlighted frame when that equals itemCursor. With
                    // colCountA at its initial 1, the inner loop runs once per row.
                    for (int i = 0; i < this.rowCountA; ++i) {
                        for (int j = 0; j < this.colCountA; ++j) {
                            g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                            if (this.itemCursor == this.scrollIndexA + i) {
                                g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                            }

                            // Rows are filled only while itemCursor and the row's index both fall
                            // inside GameState.items.
                            if (GameState.items != null && this.itemCursor < GameState.items.length && this.scrollIndexA + i < GameState.items.length) {
                                // An item id larger than the name table shows a placeholder name
                                // instead of indexing past the table.
                                if (GameState.items[this.scrollIndexA + i][0] <= GameState.itemNames.length) {
                                    g.setColor(this.whiteColor);
                                    g.drawString(GameState.itemNames[GameState.items[this.scrollIndexA + i][0] - 1], this.panelX + this.nameOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                    // After the 13-px icon comes the name, a 7x7 mark cut from x
                                    // 14 of addDelImage 2 px past the name, and the held count 10
                                    // px past the name; a 48-px name puts the mark at panelX +
                                    // nameOffset + 65 and the count at + 73.
                                    g.drawImage(this.itemIconImages[GameState.itemIcons[GameState.items[this.scrollIndexA + i][0] - 1]], this.panelX + this.nameOffset, this.panelY + 4 + i * this.rowHeight, 20);
                                    g.drawRegion(this.addDelImage, 14, 0, 7, 7, 0, this.panelX + 15 + this.nameOffset + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[this.scrollIndexA + i][0] - 1]) + 2, this.panelY + 7 + i * this.rowHeight, 20);
                                    GraphicsUtil.drawNumber(g, GameState.items[this.scrollIndexA + i][1], this.panelX + 15 + this.nameOffset + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[this.scrollIndexA + i][0] - 1]) + 10, this.panelY + 8 + i * this.rowHeight, this.whiteNumberImage, 4, 5, 20);
                                } else {
                                    g.drawString("未知物品", this.panelX + this.nameOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                }
                            }

                            if (this.itemCursor == this.scrollIndexA + i) {
                                g.drawImage(this.cursorImage, this.panelX + this.nameOffset - 15 + this.blinkOffsetA, this.panelY + 6 + i * this.rowHeight, 20);
                            }
                        }
                    }

                    // 16777215 is 0xFFFFFF, the same white as whiteColor.
                    g.setColor(16777215);
                    if (GameState.items != null) {
                        if (this.itemCursor < GameState.items.length) {
                            // The note for the item under the cursor runs along the bottom edge
                            // and scrolls when wider than the screen.
                            drawScrollingText(g, GameState.itemNotes[GameState.items[this.itemCursor][0] - 1], GameState.screenHeight - 4);
                        }
                        // The thumb reflects the full item count and the first visible index; a
                        // missing list passes total 0 and gets a full-length thumb.
                        drawScrollBar(g, (short) this.rowCountA, GameState.items.length, this.scrollIndexA);
                        return;
                    }
                    drawScrollBar(g, (short) this.rowCountA, 0, 0);
                    return;
                case 7:
                    return;
                case 8:
                    g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                    drawRoleInfo(g, this.roles[0]);
                    // Phase 1 shows the slot bar; phase 2 adds a cursor over one slot and that
                    // slot's detail row; phase 3 replaces the bar with a list for the chosen slot.
                    if (this.actionPhase == 1) {
                        this.drawSlotBar(g);
                    } else if (this.actionPhase == 2) {
                        this.drawSlotBar(g);
                        // cursorSaved 0 to 2 are the three equipment slots in the top row and 3 to
                        // 7 the five crystal slots below, both at x = 62 + column * 28; slot 5 is
                        // column 2 of the bottom row at x 118.
                        if (this.cursorSaved >= 3 && this.cursorSaved < 8) {
                            g.drawImage(this.cursorImage, 62 + (this.cursorSaved - 3) * 28 + this.blinkOffsetA, this.bottomY + 34, 24);
                        } else if (this.cursorSaved < 3) {
                            g.drawImage(this.cursorImage, 62 + this.cursorSaved * 28 + this.blinkOffsetA, this.bottomY + 10, 24);
                        }

                        // The detail row sits just below the slot bar, at bottomY + 49.
                        g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.bottomY + 49, 17);
                        if (this.cursorSaved >= 3 && this.cursorSaved < 8) {
                            // A crystal slot shows details only when bagCrystalIndex holds a
                            // crystal there rather than -1.
                            if (GameState.bagCrystalIndex != null && this.cursorSaved - 3 < GameState.bagCrystalIndex.length && GameState.bagCrystalIndex[this.cursorSaved - 3] >= 0) {
                                drawMagicStone(g, GameState.crystals[GameState.bagCrystalIndex[this.cursorSaved - 3]], 6, this.bottomY + 51);
                                g.setColor(this.whiteColor);
                                drawScrollingText(g, GameState.crystalNotes[GameState.crystals[GameState.bagCrystalIndex[this.cursorSaved - 3]][0]], GameState.screenHeight - 4);
                            }
                        } else if (this.cursorSaved >= 0 && this.cursorSaved < 3 && GameState.bagSlots != null && this.cursorSaved < GameState.bagSlots.length && GameState.bagSlots[this.cursorSaved] >= 0) {
                            g.setColor(this.whiteColor);
                            g.drawString(this.equipNames[GameState.recruitedIds[GameState.bagSlots[this.cursorSaved]] - 1], this.panelX + this.priceOffset + 15, this.bottomY + 51, 20);
                            g.drawImage(this.itemIconImages[equipIconIndex], this.panelX + this.priceOffset, this.panelY + 54, 20);
                            g.setColor(this.whiteColor);
                            drawScrollingText(g, this.equipEffectNotes[GameState.recruitedIds[GameState.bagSlots[this.cursorSaved]] - 1], GameState.screenHeight - 4);
                        }
                    } else if (this.actionPhase == 3) {
                        // itemSlot, copied from the slot cursor in equipSelected, picks the list:
                        // equipment for slots 0 to 2, crystals for 3 to 7.
                        if (this.itemSlot >= 0 && this.itemSlot < 3) {
                            for (int i = 0; i < this.rowCountC; ++i) {
                                for (int j = 0; j < this.colCountC; ++j) {
                                    g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    if (this.cursorIndexA == this.scrollOffsetA + i) {
                                        g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    }

                                    // Equipment rows use scrollOffsetA as the first visible index
                                    // and cursorIndexA as the selection.
                                    if (GameState.recruitedIds != null && this.cursorIndexA < GameState.recruitedIds.length && this.scrollOffsetA + i < GameState.recruitedIds.length) {
                                        if (GameState.recruitedIds[this.scrollOffsetA + i] <= this.equipNames.length) {
                                            g.setColor(this.whiteColor);
                                            g.drawString(this.equipNames[GameState.recruitedIds[this.scrollOffsetA + i] - 1], this.panelX + this.priceOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                            if (GameMIDlet.self.cutImg) {
                                                g.drawImage(this.itemIconImages[equipIconIndex], this.panelX + this.priceOffset, this.panelY + 4 + i * this.rowHeight, 20);
                                            } else {
                                                g.drawImage(this.itemIconImages[equipIconIndex], this.panelX + this.priceOffset, this.panelY + 4 + i * this.rowHeight, 20);
                                            }
                                        } else {
                                            g.setColor(this.whiteColor);
                                            g.drawString("未知装备", this.panelX + this.priceOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                        }
                                    }

                                    if (this.cursorIndexA == this.scrollOffsetA + i) {
                                        g.drawImage(this.cursorImage, this.panelX + this.priceOffset - 15 + this.blinkOffsetA, this.panelY + 6 + i * this.rowHeight, 20);
                                    }
                                }
                            }

                            g.setColor(this.whiteColor);
                            // The effect note and thumb follow cursorIndexA; an empty list draws
                            // only a full-length thumb.
                            if (GameState.recruitedIds != null && GameState.recruitedIds.length > 0) {
                                drawScrollingText(g, this.equipEffectNotes[GameState.recruitedIds[this.cursorIndexA] - 1], GameState.screenHeight - 4);
                                drawScrollBar(g, (short) this.rowCountC, GameState.recruitedIds.length, this.scrollOffsetA);
                            } else {
                                drawScrollBar(g, (short) this.rowCountC, 0, 0);
                            }
                        } else if (this.itemSlot >= 3 && this.itemSlot < 8) {
                            // Crystal rows use scrollIndexB and cursorIndexB; drawMagicStone greys
                            // a crystal whose flag column 7 is 1, so crystals already in a slot
                            // show dimmed here.
                            for (int i = 0; i < this.rowCountB; ++i) {
                                for (int j = 0; j < this.colCountB; ++j) {
                                    g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    if (this.cursorIndexB == this.scrollIndexB + i) {
                                        g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    }

                                    if (GameState.crystals != null && this.cursorIndexB < GameState.crystals.length && this.scrollIndexB + i < GameState.crystals.length) {
                                        if (GameState.crystals[this.scrollIndexB + i][0] <= GameState.crystalNames.length) {
                                            drawMagicStone(g, GameState.crystals[this.scrollIndexB + i], 6, this.panelY + i * this.rowHeight);
                                        } else {
                                            g.setColor(this.whiteColor);
                                            g.drawString("未知魔石", this.panelX + this.priceOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                        }
                                    }

                                    if (this.cursorIndexB == this.scrollIndexB + i) {
                                        // Crystal rows start at x 6, so the cursor sits at the
                                        // left edge, offset only by the blink.
                                        g.drawImage(this.cursorImage, this.blinkOffsetA, this.panelY + 6 + i * this.rowHeight, 20);
                                    }
                                }
                            }

                            g.setColor(this.whiteColor);
                            if (GameState.crystals != null && this.cursorIndexB < GameState.crystals.length) {
                                drawScrollingText(g, GameState.crystalNotes[GameState.crystals[this.cursorIndexB][0]], GameState.screenHeight - 4);
                                drawScrollBar(g, (short) this.rowCountB, GameState.crystals.length, this.scrollIndexB);
                            } else {
                                drawScrollBar(g, (short) this.rowCountB, 0, 0);
                            }
                        }
                    }

                    // 比较选中项与已装备项，显示属性升降箭头
                    if (this.sceneId == 8 && this.actionPhase == 3) {
                        // With an equipment list open, arrows compare the highlighted piece
                        // against the one in the chosen slot. An empty slot counts every effect of
                        // the highlighted piece as a gain: effect 3 marks the four rows at infoX,
                        // 4 and 5 mark the crit row (attribute 14 falls to drawSlotCursor's
                        // default), and 6 marks the three maximum rows.
                        if (this.itemSlot >= 0 && this.itemSlot < 3) {
                            if (GameState.bagSlots != null && GameState.bagSlots.length > 0) {
                                if (GameState.bagSlots[this.itemSlot] == -1) {
                                    if (GameState.recruitedIds != null && GameState.recruitedIds.length > 0) {
                                        short equipId = GameState.recruitedIds[this.cursorIndexA];
                                        switch (GameState.getEquipEffect(equipId)) {
                                            case 3:
                                                this.drawSlotCursor(g, (short) 1, true);
                                                this.drawSlotCursor(g, (short) 2, true);
                                                this.drawSlotCursor(g, (short) 3, true);
                                                this.drawSlotCursor(g, (short) 4, true);
                                                break;
                                            case 4:
                                                this.drawSlotCursor(g, (short) 14, true);
                                                break;
                                            case 5:
                                                this.drawSlotCursor(g, (short) 14, true);
                                                break;
                                            case 6:
                                                this.drawSlotCursor(g, (short) 5, true);
                                                this.drawSlotCursor(g, (short) 6, true);
                                                this.drawSlotCursor(g, (short) 7, true);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else if (GameState.recruitedIds != null && GameState.recruitedIds.length > 0) {
                                    // equippedId is the id held at the recruitedIds position
                                    // stored in the slot.
                                    short curId = GameState.recruitedIds[this.cursorIndexA];
                                    short equippedId = GameState.recruitedIds[GameState.bagSlots[this.itemSlot]];
                                    int effect;
                                    // Same effect: the larger parameter decides the arrow
                                    // direction and equal parameters draw nothing; param 5 against
                                    // an equipped param 8 under effect 3 draws four down arrows.
                                    // Different effects: up arrows for the new effect's rows and
                                    // down arrows for the old one's.
                                    if ((effect = GameState.getEquipEffect(curId)) == GameState.getEquipEffect(equippedId)) {
                                        switch (effect) {
                                            case 3:
                                                if (GameState.getEquipParam(curId) < GameState.getEquipParam(equippedId)) {
                                                    this.drawSlotCursor(g, (short) 1, false);
                                                    this.drawSlotCursor(g, (short) 2, false);
                                                    this.drawSlotCursor(g, (short) 3, false);
                                                    this.drawSlotCursor(g, (short) 4, false);
                                                } else if (GameState.getEquipParam(curId) > GameState.getEquipParam(equippedId)) {
                                                    this.drawSlotCursor(g, (short) 1, true);
                                                    this.drawSlotCursor(g, (short) 2, true);
                                                    this.drawSlotCursor(g, (short) 3, true);
                                                    this.drawSlotCursor(g, (short) 4, true);
                                                }
                                                break;
                                            case 4:
                                            case 5:
                                                if (GameState.getEquipParam(curId) < GameState.getEquipParam(equippedId)) {
                                                    this.drawSlotCursor(g, (short) 14, false);
                                                } else if (GameState.getEquipParam(curId) > GameState.getEquipParam(equippedId)) {
                                                    this.drawSlotCursor(g, (short) 14, true);
                                                }
                                                break;
                                            case 6: {
                                                // Effect 6 compares only element 0 of each bonus
                                                // array and marks all three maximum rows with that
                                                // result.
                                                short[] curA = GameState.getEquipAddSub(curId);
                                                short[] oldA = GameState.getEquipAddSub(equippedId);
                                                if (curA[0] < oldA[0]) {
                                                    this.drawSlotCursor(g, (short) 5, false);
                                                    this.drawSlotCursor(g, (short) 6, false);
                                                    this.drawSlotCursor(g, (short) 7, false);
                                                } else if (curA[0] > oldA[0]) {
                                                    this.drawSlotCursor(g, (short) 5, true);
                                                    this.drawSlotCursor(g, (short) 6, true);
                                                    this.drawSlotCursor(g, (short) 7, true);
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    } else {
                                        switch (effect) {
                                            case 3:
                                                this.drawSlotCursor(g, (short) 1, true);
                                                this.drawSlotCursor(g, (short) 2, true);
                                                this.drawSlotCursor(g, (short) 3, true);
                                                this.drawSlotCursor(g, (short) 4, true);
                                                break;
                                            case 4:
                                                this.drawSlotCursor(g, (short) 14, true);
                                                break;
                                            case 5:
                                                this.drawSlotCursor(g, (short) 14, true);
                                                break;
                                            case 6:
                                                this.drawSlotCursor(g, (short) 5, true);
                                                this.drawSlotCursor(g, (short) 6, true);
                                                this.drawSlotCursor(g, (short) 7, true);
                                                break;
                                            default:
                                                break;
                                        }

                                        switch (GameState.getEquipEffect(equippedId)) {
                                            case 3:
                                                this.drawSlotCursor(g, (short) 1, false);
                                                this.drawSlotCursor(g, (short) 2, false);
                                                this.drawSlotCursor(g, (short) 3, false);
                                                this.drawSlotCursor(g, (short) 4, false);
                                                break;
                                            case 4:
                                                this.drawSlotCursor(g, (short) 14, false);
                                                break;
                                            case 5:
                                                this.drawSlotCursor(g, (short) 14, false);
                                                break;
                                            case 6:
                                                this.drawSlotCursor(g, (short) 5, false);
                                                this.drawSlotCursor(g, (short) 6, false);
                                                this.drawSlotCursor(g, (short) 7, false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        } else if (this.itemSlot >= 3 && this.itemSlot < 8 && GameState.bagCrystalIndex != null
                                && GameState.crystals != null && GameState.crystals.length > 0) {
                            // Crystals compare by attribute type (column 3) and value (column 4);
                            // drawSlotCursor maps types 1 to 4 to the info rows and 5 to 7 to the
                            // maximum rows, matching where applyEquipBonus adds them. An empty
                            // slot draws one up arrow, equal types compare values, and different
                            // types draw up for the new type and down for the old.
                            if (GameState.bagCrystalIndex[this.itemSlot - 3] == -1) {
                                this.drawSlotCursor(g, GameState.crystals[this.cursorIndexB][3], true);
                            } else if (GameState.crystals[this.cursorIndexB][3] == GameState.crystals[GameState.bagCrystalIndex[this.itemSlot - 3]][3]) {
                                if (GameState.crystals[this.cursorIndexB][4] > GameState.crystals[GameState.bagCrystalIndex[this.itemSlot - 3]][4]) {
                                    this.drawSlotCursor(g, GameState.crystals[this.cursorIndexB][3], true);
                                } else if (GameState.crystals[this.cursorIndexB][4] < GameState.crystals[GameState.bagCrystalIndex[this.itemSlot - 3]][4]) {
                                    this.drawSlotCursor(g, GameState.crystals[this.cursorIndexB][3], false);
                                }
                            } else {
                                this.drawSlotCursor(g, GameState.crystals[this.cursorIndexB][3], true);
                                this.drawSlotCursor(g, GameState.crystals[GameState.bagCrystalIndex[this.itemSlot - 3]][3], false);
                            }
                        }
                    }
                    return;
                case 9:
                    if (this.menuPage == 0) { // 功能菜单
                        // The menu block is centred in a 240-px band below the bar: with 5 entries
                        // top = (240 - 120) / 2 + 42 = 102, with 4 entries 114; rows are 24 px
                        // apart.
                        short top = (short) ((240 - this.systemMenuItems.length * 24) / 2 + 42);

                        for (int i = 0; this.systemMenuItems != null && i < this.systemMenuItems.length; i++) {
                            if (i == this.systemMenuCursor) {
                                g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                                // While saveLock is nonzero the save entry is drawn grey; it is
                                // found by its text, so its position in the list does not matter.
                                if (GameState.saveLock != 0) {
                                    if (this.systemMenuItems[i].equals("储存进度")) {
                                        g.setColor(180, 180, 180);
                                    } else {
                                        g.setColor(this.whiteColor);
                                    }
                                } else {
                                    g.setColor(this.whiteColor);
                                }

                                g.drawString(this.systemMenuItems[i], GameState.screenWidth / 2, top + i * 24, 17);
                            } else {
                                g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                                if (GameState.saveLock != 0) {
                                    if (this.systemMenuItems[i].equals("储存进度")) {
                                        g.setColor(180, 180, 180);
                                    } else {
                                        g.setColor(this.whiteColor);
                                    }
                                } else {
                                    g.setColor(this.whiteColor);
                                }

                                g.drawString(this.systemMenuItems[i], GameState.screenWidth / 2, top + i * 24, 17);
                            }

                            // The on/off word for music is drawn on row 1, which is the music
                            // entry only when allowMusic kept it in the list; it is redrawn at the
                            // same place on each pass of the loop.
                            if (GameMIDlet.self.allowMusic) {
                                g.setColor(this.whiteColor);
                                g.drawString(GameMIDlet.self.playMusic ? "开" : "关", GameState.screenWidth / 2 + GraphicsUtil.font.stringWidth("声音开"), top + 24, 17);
                            }
                        }

                        if (this.cursorImage != null) {
                            // The cursor sits two characters' width left of centre, on the row of
                            // systemMenuCursor.
                            g.drawImage(this.cursorImage, GameState.screenWidth / 2 - GraphicsUtil.font.stringWidth("储存") + this.blinkOffsetA, top + this.systemMenuCursor * 24 + 4, 24);
                        }

                        // saveDone shows a banner for saveTimer frames, loading its image on first
                        // use and releasing it when the count reaches 0; a saveTimer of 30 shows
                        // it for 30 frames.
                        if (this.saveDone) {
                            if (this.saveBarImage == null) {
                                this.saveBarImage = GraphicsUtil.loadImage("/sys/savebar_ok.ps");
                            }

                            if (this.saveBarImage != null) {
                                g.drawImage(this.saveBarImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                            }

                            --this.saveTimer;
                            if (this.saveTimer <= 0) {
                                this.saveDone = false;
                                this.saveBarImage = null;
                            }
                        }
                        return;
                    }

                    if (this.menuPage == 1) { // 制作人员
                        // The credits are centred in the height left after 30 px: top = (height -
                        // 30 - lines * fontHeight) / 2 + 20. Even-numbered lines are drawn
                        // highlighted and odd ones plain.
                        short top = (short) ((GameState.screenHeight - 30 - this.staffLines.length * GraphicsUtil.fontHeight) / 2 + 20);

                        for (int i = 0; i < this.staffLines.length; i++) {
                            if (i % 2 == 0) {
                                GraphicsUtil.drawHighlightText(g, this.staffLines[i], GameState.screenWidth / 2, top + GraphicsUtil.fontHeight * i, 14902310, 16777215, 17);
                            } else {
                                g.setColor(this.whiteColor);
                                g.drawString(this.staffLines[i], GameState.screenWidth / 2, top + GraphicsUtil.fontHeight * i, 17);
                            }
                        }
                        return;
                    }

                    if (this.menuPage == 2) { // 帮助
                        // helpLinesPerPage lines are drawn from helpScroll starting at y 42, and
                        // lines past the end are skipped. setColor(int) keeps only the low 24
                        // bits, so 268435455 draws white.
                        for (int i = 0; i < this.helpLinesPerPage; i++) {
                            if (this.helpScroll + i < this.helpLines.length) {
                                g.setColor(268435455);
                                g.drawString(this.helpLines[this.helpScroll + i], 5, 42 + GraphicsUtil.font.getHeight() * i, 20);
                            }
                        }
                        return;
                    }
                    break;
                case 10: // 合成
                    // In the picker phase the list below previews the highlighted sub-mode without
                    // a cursor: sub-mode 2 lists every crystal, sub-mode 1 only the heal crystals.
                    // The thumb is drawn at position 0.
                    if (this.subPhase == 1) {
                        drawRoleInfo(g, this.roles[0]);
                        if (this.pendingSubMode == 2) {
                            for (int i = 0; i < this.rowCountB; ++i) {
                                for (int j = 0; j < this.colCountB; ++j) {
                                    g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    if (GameState.crystals != null && this.scrollIndexB + i < GameState.crystals.length) {
                                        drawMagicStone(g, GameState.crystals[this.scrollIndexB + i], 6, this.panelY + i * this.rowHeight);
                                    }
                                }
                            }

                            if (GameState.crystals != null) {
                                drawScrollBar(g, (short) this.rowCountB, GameState.crystals.length, 0);
                                return;
                            }
                            drawScrollBar(g, (short) this.rowCountB, 0, 0);
                            return;
                        }
                        if (this.pendingSubMode == 1) {
                            for (int i = 0; i < this.rowCountB; ++i) {
                                for (int j = 0; j < this.colCountB; ++j) {
                                    g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    if (GameState.healCrystalIndices != null && this.scrollIndexB + i < GameState.healCrystalIndices.length) {
                                        drawMagicStone(g, GameState.crystals[GameState.healCrystalIndices[this.scrollIndexB + i]], 6, this.panelY + i * this.rowHeight);
                                    }
                                }
                            }

                            if (GameState.healCrystalIndices != null) {
                                drawScrollBar(g, (short) this.rowCountB, GameState.healCrystalIndices.length, 0);
                                return;
                            }
                            drawScrollBar(g, (short) this.rowCountB, 0, 0);
                            return;
                        }
                        break;
                    }
                    if (this.subPhase == 2) {
                        // Sub-mode 1 lists the heal crystals; healScroll is the first visible row
                        // and healCursor the chosen one, whose skill confirmAction casts.
                        if (this.subMode == 1) {
                            drawRoleInfo(g, this.roles[0]);

                            for (int i = 0; i < this.rowCountB; ++i) {
                                for (int j = 0; j < this.colCountB; ++j) {
                                    if (this.healScroll + i == this.healCursor) {
                                        g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    } else {
                                        g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    }

                                    if (GameState.healCrystalIndices != null && this.healScroll + i < GameState.healCrystalIndices.length) {
                                        drawMagicStone(g, GameState.crystals[GameState.healCrystalIndices[this.healScroll + i]], 6, this.panelY + i * this.rowHeight);
                                    }

                                    if (this.healScroll + i == this.healCursor) {
                                        g.drawImage(this.cursorImage, this.blinkOffsetA, this.panelY + 6 + i * this.rowHeight, 20);
                                    }
                                }
                            }

                            if (GameState.healCrystalIndices != null) {
                                // healCrystalIndices is non-null only when it has at least one entry, so
                                // healCursor 0 is always a valid index here.
                                drawScrollingText(g, GameState.crystalNotes[GameState.crystals[GameState.healCrystalIndices[this.healCursor]][0]], GameState.screenHeight - 4);
                                drawScrollBar(g, (short) this.rowCountB, GameState.healCrystalIndices.length, this.healScroll);
                                return;
                            }
                            drawScrollBar(g, (short) this.rowCountB, 0, 0);
                            return;
                        }
                        if (this.subMode == 2) {
                            // Sub-mode 2 shows the fusion panel with its slots; actionIndex 0 to 3
                            // moves a blinking cursor over the two crystal slots, the item slot
                            // and the result. At actionIndex 2 the list below previews catalyst
                            // items, otherwise all crystals.
                            g.drawImage(this.compoundImage, this.commandX + 1, this.commandY, 20);
                            drawCompoundSlots(g);
                            if (this.actionIndex == 2) {
                                for (int i = 0; i < this.rowCountB; ++i) {
                                    for (int j = 0; j < this.colCountB; ++j) {
                                        g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                        if (GameState.catalystItemIndices != null && this.scrollIndexA + i < GameState.catalystItemIndices.length) {
                                            g.setColor(this.whiteColor);
                                            g.drawString(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][0] - 1], this.panelX + this.nameOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                            g.drawImage(this.itemIconImages[catalystIconIndex], this.panelX + this.nameOffset, this.panelY + 4 + i * this.rowHeight, 20);
                                            g.drawRegion(this.addDelImage, 14, 0, 7, 7, 0,
                                                    this.panelX + 15 + this.nameOffset
                                                    + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][0] - 1]) + 2,
                                                    this.panelY + 7 + i * this.rowHeight, 20);
                                            GraphicsUtil.drawNumber(g, GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][1],
                                                    this.panelX + 15 + this.nameOffset
                                                    + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][0] - 1]) + 10,
                                                    this.panelY + 8 + i * this.rowHeight, this.whiteNumberImage, 4, 5, 20);
                                        }
                                    }
                                }
                                // An actionIndex past the four slot positions is reset to 0
                                // instead of being drawn.
                                if (this.actionIndex < this.actionIconPos.length) {
                                    g.drawImage(this.cursorImage, this.actionIconPos[this.actionIndex][0] + this.blinkOffsetA, this.actionIconPos[this.actionIndex][1], 24);
                                } else {
                                    this.actionIndex = 0;
                                }
                                if (GameState.catalystItemIndices != null) {
                                    // The note follows itemCursor, an index into
                                    // catalystItemIndices.
                                    drawScrollingText(g, GameState.itemNotes[GameState.items[GameState.catalystItemIndices[this.itemCursor]][0] - 1], GameState.screenHeight - 4);
                                    drawScrollBar(g, (short) this.rowCountB, GameState.catalystItemIndices.length, this.scrollIndexA);
                                    return;
                                }
                                drawScrollBar(g, (short) this.rowCountB, 0, 0);
                                return;
                            }
                            for (int i = 0; i < this.rowCountB; ++i) {
                                for (int j = 0; j < this.colCountB; ++j) {
                                    g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    if (GameState.crystals != null && this.scrollIndexB + i < GameState.crystals.length) {
                                        drawMagicStone(g, GameState.crystals[this.scrollIndexB + i], 6, this.panelY + i * this.rowHeight);
                                    }
                                }
                            }
                            if (this.actionIndex < this.actionIconPos.length) {
                                g.drawImage(this.cursorImage, this.actionIconPos[this.actionIndex][0] + this.blinkOffsetA, this.actionIconPos[this.actionIndex][1], 24);
                            } else {
                                this.actionIndex = 0;
                            }
                            if (GameState.crystals != null && GameState.crystals.length > 0) {
                                drawScrollingText(g, GameState.crystalNotes[GameState.crystals[this.cursorIndexB][0]], GameState.screenHeight - 4);
                                drawScrollBar(g, (short) this.rowCountB, GameState.crystals.length, this.scrollIndexB);
                                return;
                            }
                            drawScrollBar(g, (short) this.rowCountB, 0, 0);
                            return;
                        }
                        if (this.subMode == 3) {
                            // Sub-mode 3 picks the content for one slot: subType 4 lists catalyst
                            // items with a quantity beside the highlighted row, subTypes 2 and 3
                            // list crystals for the first or second slot. The slot cursor stops
                            // blinking to show which slot is being filled.
                            g.drawImage(this.compoundImage, this.commandX + 1, this.commandY, 20);
                            drawCompoundSlots(g);
                            if (this.subType == 4) {
                                for (int i = 0; i < this.rowCountB; ++i) {
                                    for (int j = 0; j < this.colCountB; ++j) {
                                        if (this.scrollIndexA + i == this.itemCursor) {
                                            g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                        } else {
                                            g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                        }
                                        if (GameState.catalystItemIndices != null && this.scrollIndexA + i < GameState.catalystItemIndices.length) {
                                            g.setColor(this.whiteColor);
                                            g.drawString(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][0] - 1], this.panelX + this.nameOffset + 15, this.panelY + i * this.rowHeight + 1, 20);
                                            g.drawImage(this.itemIconImages[catalystIconIndex], this.panelX + this.nameOffset, this.panelY + 4 + i * this.rowHeight, 20);
                                            g.drawRegion(this.addDelImage, 14, 0, 7, 7, 0,
                                                    this.panelX + 15 + this.nameOffset
                                                    + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][0] - 1]) + 2,
                                                    this.panelY + 7 + i * this.rowHeight, 20);
                                            GraphicsUtil.drawNumber(g, GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][1],
                                                    this.panelX + 15 + this.nameOffset
                                                    + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.scrollIndexA + i]][0] - 1]) + 10,
                                                    this.panelY + 8 + i * this.rowHeight, this.whiteNumberImage, 4, 5, 20);
                                            if (this.scrollIndexA + i == this.itemCursor) {
                                                // Anchor 24 is top plus right, so the chosen
                                                // quantity ends 18 px from the right edge.
                                                GraphicsUtil.drawNumber(g, this.shopQuantity, GameState.screenWidth - 18, this.panelY + i * 24 + 8, this.whiteNumberImage, 4, 5, 24);
                                            }
                                        }
                                        if (this.scrollIndexA + i == this.itemCursor) {
                                            g.drawImage(this.cursorImage, this.blinkOffsetA, this.panelY + 6 + i * this.rowHeight, 20);
                                        }
                                    }
                                }
                                if (this.actionIndex < this.actionIconPos.length) {
                                    g.drawImage(this.cursorImage, this.actionIconPos[this.actionIndex][0], this.actionIconPos[this.actionIndex][1], 24);
                                } else {
                                    this.actionIndex = 0;
                                }
                                if (GameState.catalystItemIndices != null) {
                                    drawScrollingText(g, GameState.itemNotes[GameState.items[GameState.catalystItemIndices[this.itemCursor]][0] - 1], GameState.screenHeight - 4);
                                    drawScrollBar(g, (short) this.rowCountB, GameState.catalystItemIndices.length, this.scrollIndexA);
                                    return;
                                }
                                drawScrollBar(g, (short) this.rowCountB, 0, 0);
                                return;
                            }
                            for (int i = 0; i < this.rowCountB; ++i) {
                                for (int j = 0; j < this.colCountB; ++j) {
                                    if (this.scrollIndexB + i == this.cursorIndexB) {
                                        g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    } else {
                                        g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, this.panelY + i * this.rowHeight, 17);
                                    }
                                    if (GameState.crystals != null && this.scrollIndexB + i < GameState.crystals.length) {
                                        drawMagicStone(g, GameState.crystals[this.scrollIndexB + i], 6, this.panelY + i * this.rowHeight);
                                    }
                                    if (this.scrollIndexB + i == this.cursorIndexB) {
                                        g.drawImage(this.cursorImage, this.blinkOffsetA, this.panelY + 6 + i * this.rowHeight, 20);
                                    }
                                }
                            }
                            if (this.actionIndex < this.actionIconPos.length) {
                                g.drawImage(this.cursorImage, this.actionIconPos[this.actionIndex][0], this.actionIconPos[this.actionIndex][1], 24);
                            } else {
                                this.actionIndex = 0;
                            }
                            if (GameState.crystals != null && GameState.crystals.length > 0) {
                                drawScrollingText(g, GameState.crystalNotes[GameState.crystals[this.cursorIndexB][0]], GameState.screenHeight - 4);
                                drawScrollBar(g, (short) this.rowCountB, GameState.crystals.length, this.scrollIndexB);
                                return;
                            }
                            drawScrollBar(g, (short) this.rowCountB, 0, 0);
                            return;
                        }
                        if (this.subMode == 4) {
                            // Sub-mode 4 overlays the result panel at panelY on top of the fusion
                            // panel.
                            g.drawImage(this.compoundImage, this.commandX + 1, this.commandY, 20);
                            g.drawImage(this.compoundResultImage, 0, this.panelY, 20);
                            drawCompoundSlots(g);
                            // In the result view, a fixed cursor marks the result slot and a
                            // blinking cursor marks yes (toggleIndex 0) or no (toggleIndex 1). The
                            // role's SP (stats[15]) and the SP cost are shown side by side.
                            g.drawImage(this.cursorImage, this.actionIconPos[3][0], this.actionIconPos[3][1], 24);
                            g.drawImage(this.cursorImage, this.skillIconPos[this.toggleIndex][0] + this.blinkOffsetA, this.skillIconPos[this.toggleIndex][1], 20);
                            GraphicsUtil.drawNumber(g, this.roles[0].stats[15], this.skillIconPos[2][0], this.skillIconPos[2][1], this.whiteNumberImage, 4, 5, 24);
                            GraphicsUtil.drawNumber(g, this.spCost, this.skillIconPos[3][0], this.skillIconPos[3][1], this.whiteNumberImage, 4, 5, 24);
                            return;
                        }
                    }
                    break;
                case 11: { // 商店
                    // Shop stage 0 lists held shop cards without a cursor while the bar's mode
                    // cursor is active; stage 1 adds a list cursor at shopCardCursor.
                    if (this.shopStage == 0) {
                        // With pageRowCount 7 the shop list starts at (240 - 168) / 2 + 42 = 78;
                        // each row is 24 px.
                        short top = (short) ((240 - this.pageRowCount * 24) / 2 + 42);

                        for (int i = 0; i < this.pageRowCount; i++) {
                            g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            if (GameState.shopCardIndices != null && this.shopCardScroll + i < GameState.shopCardIndices.length) {
                                g.setColor(this.whiteColor);
                                g.drawString(GameState.itemNames[GameState.items[GameState.shopCardIndices[this.shopCardScroll + i]][0] - 1], GameState.screenWidth >> 1, top + i * 24, 17);
                            }
                        }

                        if (GameState.shopCardIndices != null) {
                            drawScrollBar(g, (short) this.pageRowCount, GameState.shopCardIndices.length, 0);
                            // When shopCardIndices is non-null, this leaves the switch with break;
                            // otherwise it returns.
                            break;
                        }
                        drawScrollBar(g, (short) this.pageRowCount, 0, 0);
                        return;
                    }

                    if (this.shopStage == 1) {
                        short top = (short) ((240 - this.pageRowCount * 24) / 2 + 42);

                        for (int i = 0; i < this.pageRowCount; i++) {
                            // shopCardScroll is the first visible card and shopCardCursor the
                            // chosen one.
                            if (this.shopCardScroll + i == this.shopCardCursor) {
                                g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            } else {
                                g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            }

                            if (GameState.shopCardIndices != null && this.shopCardScroll + i < GameState.shopCardIndices.length) {
                                g.setColor(this.whiteColor);
                                g.drawString(GameState.itemNames[GameState.items[GameState.shopCardIndices[this.shopCardScroll + i]][0] - 1], GameState.screenWidth >> 1, top + i * 24, 17);
                            }

                            if (this.shopCardScroll + i == this.shopCardCursor) {
                                g.drawImage(this.cursorImage, (GameState.screenWidth >> 1) - 30 + this.blinkOffsetA, top + i * 24 + 4, 24);
                            }
                        }

                        if (GameState.shopCardIndices != null && this.shopCardCursor < GameState.shopCardIndices.length) {
                            drawScrollBar(g, (short) this.pageRowCount, GameState.shopCardIndices.length, this.shopCardScroll);
                            break;
                        }
                        drawScrollBar(g, (short) this.pageRowCount, 0, 0);
                        return;
                    }

                    // Stages 2 and 3 list goods with the money counter at the top right; stage 3
                    // adds the yes/no prompt.
                    if (this.shopStage != 2 && this.shopStage != 3) {
                        break;
                    }

                    short top = (short) ((240 - this.pageRowCount * 24) / 2 + 42);
                    g.setColor(this.whiteColor);
                    drawCoin(g, GameState.screenWidth - 60, 3);
                    // The clip is set to a fixed 240x320 area rather than the screen size.
                    g.setClip(0, 0, 240, 320);
                    // Buy rows hold 1-based ids for all three types, so names, icons and notes
                    // index their tables with id minus 1; a crystal's icon comes from its type in
                    // crystalTypes.
                    if (this.shopMode == 0) {
                        for (int i = 0; i < this.pageRowCount; ++i) {
                            if (this.shopScroll + i == this.shopCursor) {
                                g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            } else {
                                g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            }

                            if (this.shopItems != null && this.shopScroll + i < this.shopItems.length) {
                                g.setColor(this.whiteColor);
                                switch (this.shopItems[this.shopScroll + i][0]) {
                                    case 1: // 装备
                                        g.drawString(this.equipNames[this.shopItems[this.shopScroll + i][1] - 1], 28, top + i * 24, 20);
                                        g.drawImage(this.itemIconImages[equipIconIndex], 23, top + 4 + i * 24, 24);
                                        break;
                                    case 2: // 物品
                                        g.drawString(GameState.itemNames[this.shopItems[this.shopScroll + i][1] - 1], 28, top + i * 24, 20);
                                        g.drawImage(this.itemIconImages[GameState.itemIcons[this.shopItems[this.shopScroll + i][1] - 1]], 23, top + 4 + i * 24, 24);
                                        break;
                                    case 3: // 魔石
                                        g.drawString(GameState.crystalNames[this.shopItems[this.shopScroll + i][1] - 1], 28, top + i * 24, 20);
                                        g.drawImage(this.itemIconImages[GameState.crystalTypes[this.shopItems[this.shopScroll + i][1] - 1] - 1], 23, top + 4 + i * 24, 24);
                                        break;
                                    default:
                                        break;
                                }

                                if (this.shopScroll + i == this.shopCursor) {
                                    // The chosen quantity is drawn only on item rows.
                                    if (this.shopItems[this.shopScroll + i][0] == 2) {
                                        GraphicsUtil.drawNumber(g, this.shopQuantity, GameState.screenWidth - 18, top + i * 24 + 6, this.whiteNumberImage, 4, 5, 24);
                                    }

                                    // The item note is hidden during the yes/no prompt (shopStage
                                    // 3). In buy mode an item's note has the number already held
                                    // appended in parentheses.
                                    if (this.shopStage != 3 && this.shopItems[this.shopCursor][0] < 4) {
                                        // countText adds the held count, for example "(3)", only
                                        // in buy mode and only when at least one is held; it is
                                        // appended only to item notes.
                                        String countText = "";
                                        if (this.shopMode == 0 && this.shopHeldCounts[this.shopCursor] > 0) {
                                            countText = "(" + this.shopHeldCounts[this.shopCursor] + ")";
                                        }

                                        g.setColor(this.whiteColor);
                                        if (this.shopItems[this.shopCursor][1] > 0) {
                                            switch (this.shopItems[this.shopCursor][0]) {
                                                case 1:
                                                    drawScrollingText(g, this.equipEffectNotes[this.shopItems[this.shopCursor][1] - 1], GameState.screenHeight - 4);
                                                    break;
                                                case 2:
                                                    drawScrollingText(g, GameState.itemNotes[this.shopItems[this.shopCursor][1] - 1] + countText, GameState.screenHeight - 4);
                                                    break;
                                                case 3:
                                                    drawScrollingText(g, GameState.crystalNotes[this.shopItems[this.shopCursor][1] - 1], GameState.screenHeight - 4);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (this.shopItems != null && this.shopCursor < this.shopItems.length) {
                            drawScrollBar(g, (short) this.pageRowCount, this.shopItems.length, this.shopScroll);
                        } else {
                            drawScrollBar(g, (short) this.pageRowCount, 0, 0);
                        }
                    } else if (this.shopMode == 1) {
                        // Sell rows mix ids and positions: equipment and crystal rows hold
                        // positions in recruitedIds and GameState.crystals, item rows hold item
                        // ids.
                        for (int i = 0; i < this.pageRowCount; ++i) {
                            if (this.shopScroll + i == this.shopCursor) {
                                g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            } else {
                                g.drawImage(this.itemMenuImage, GameState.screenWidth >> 1, top + i * 24 - 2, 17);
                            }

                            if (this.shopItems != null && this.shopScroll + i < this.shopItems.length) {
                                g.setColor(this.whiteColor);
                                switch (this.shopItems[this.shopScroll + i][0]) {
                                    case 1: {
                                        // Equipment whose recruitedIds position sits in any
                                        // equipment slot is drawn grey, the same check sellItem
                                        // uses to refuse the sale.
                                        boolean unequipped = true;
                                        if (GameState.bagSlots != null) {
                                            for (int k = 0; k < GameState.bagSlots.length; ++k) {
                                                if (GameState.bagSlots[k] == this.shopItems[this.shopScroll + i][1]) {
                                                    unequipped = false;
                                                }
                                            }
                                        }

                                        if (!unequipped) {
                                            g.setColor(160, 160, 160);
                                        }

                                        g.drawString(this.equipNames[GameState.recruitedIds[this.shopItems[this.shopScroll + i][1]] - 1], 28, top + i * 24, 20);
                                        g.drawImage(this.itemIconImages[equipIconIndex], 23, top + 4 + i * 24, 24);
                                        g.setColor(this.whiteColor);
                                        break;
                                    }
                                    case 2:
                                        g.drawString(GameState.itemNames[this.shopItems[this.shopScroll + i][1] - 1], 28, top + i * 24, 20);
                                        g.drawImage(this.itemIconImages[GameState.itemIcons[this.shopItems[this.shopScroll + i][1] - 1]], 23, top + 4 + i * 24, 24);
                                        g.drawRegion(this.addDelImage, 14, 0, 7, 7, 0, 30 + GraphicsUtil.font.stringWidth(GameState.itemNames[this.shopItems[this.shopScroll + i][1] - 1]), top + i * 24 + 6, 20);
                                        GraphicsUtil.drawNumber(g, this.shopHeldCounts[this.shopScroll + i], 30 + GraphicsUtil.font.stringWidth(GameState.itemNames[this.shopItems[this.shopScroll + i][1] - 1]) + 10, top + 7 + i * 24, this.whiteNumberImage, 4, 5, 20);
                                        break;
                                    case 3:
                                        // drawMagicStone greys crystals with flag column 7 set
                                        // because shopMode is 1, marking the equipped ones.
                                        drawMagicStone(g, GameState.crystals[this.shopItems[this.shopScroll + i][1]], 6, top + i * 24);
                                        break;
                                    default:
                                        break;
                                }

                                if (this.shopScroll + i == this.shopCursor) {
                                    if (this.shopItems[this.shopScroll + i][0] == 2) {
                                        GraphicsUtil.drawNumber(g, this.shopQuantity, GameState.screenWidth - 18, top + 6 + i * 24, this.whiteNumberImage, 4, 5, 24);
                                    }

                                    if (this.shopStage != 3 && this.shopItems[this.shopCursor][0] < 4) {
                                        String countText = "";
                                        // Rows whose column 1 is negative get "(非卖品)" appended to
                                        // their note; countText stays empty in sell mode.
                                        if (this.shopItems[this.shopCursor][1] > -1) {
                                            switch (this.shopItems[this.shopCursor][0]) {
                                                case 1:
                                                    drawScrollingText(g, this.equipEffectNotes[GameState.recruitedIds[this.shopItems[this.shopCursor][1]] - 1] + countText, GameState.screenHeight - 4);
                                                    break;
                                                case 2:
                                                    drawScrollingText(g, GameState.itemNotes[this.shopItems[this.shopCursor][1] - 1] + countText, GameState.screenHeight - 4);
                                                    break;
                                                case 3:
                                                    drawScrollingText(g, GameState.crystalNotes[GameState.crystals[this.shopItems[this.shopCursor][1]][0]] + countText, GameState.screenHeight - 4);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            switch (this.shopItems[this.shopCursor][0]) {
                                                case 1:
                                                    drawScrollingText(g, this.equipEffectNotes[GameState.recruitedIds[this.shopItems[this.shopCursor][1]] - 1] + "(非卖品)" + countText, GameState.screenHeight - 4);
                                                    break;
                                                case 2:
                                                    drawScrollingText(g, GameState.itemNotes[this.shopItems[this.shopCursor][1] - 1] + "(非卖品)" + countText, GameState.screenHeight - 4);
                                                    break;
                                                case 3:
                                                    drawScrollingText(g, GameState.crystalNotes[GameState.crystals[this.shopItems[this.shopCursor][1]][0]] + "(非卖品)" + countText, GameState.screenHeight - 4);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (this.shopItems != null && this.shopCursor < this.shopItems.length) {
                            drawScrollBar(g, (short) this.pageRowCount, this.shopItems.length, this.shopScroll);
                        } else {
                            drawScrollBar(g, (short) this.pageRowCount, 0, 0);
                        }
                    }

                    g.setColor(this.whiteColor);
                    // The total is unit price times quantity: buy mode uses column 2, sell mode
                    // column 3; a unit price of 120 with quantity 3 shows 总价:360.
                    if (this.shopMode == 0) {
                        if (this.shopItems != null) {
                            g.drawString("总价:" + this.shopItems[this.shopCursor][2] * this.shopQuantity, GameState.screenWidth - 3, GameState.screenHeight - GraphicsUtil.font.getHeight() - 6, 40);
                        }
                    } else if (this.shopMode == 1 && this.shopItems != null && this.shopCursor >= 0) {
                        g.drawString("总价:" + this.shopItems[this.shopCursor][3] * this.shopQuantity, GameState.screenWidth - 3, GameState.screenHeight - GraphicsUtil.font.getHeight() - 6, 40);
                    }

                    // Stage 3 repeats the total in a question and shows 是 and 否; confirmChoice 1
                    // highlights 是 with the cursor beside it, any other value highlights 否.
                    if (this.shopStage == 3) {
                        if (this.shopMode == 0) {
                            g.drawString("一共" + this.shopItems[this.shopCursor][2] * this.shopQuantity + "元,是否买入？", 7, GameState.screenHeight - 22, 20);
                        } else if (this.shopMode == 1) {
                            g.drawString("一共" + this.shopItems[this.shopCursor][3] * this.shopQuantity + "元,是否卖出？", 7, GameState.screenHeight - 22, 20);
                        }

                        if (this.confirmChoice == 1) {
                            GraphicsUtil.drawHighlightText(g, "是", GameState.screenWidth - 22, GameState.screenHeight - 45, 14902310, 16777215, 40);
                            g.setColor(this.whiteColor);
                            g.drawString("否", GameState.screenWidth - 2, GameState.screenHeight - 45, 40);
                            g.drawImage(this.cursorImage, GameState.screenWidth - 22 - 15 + this.blinkOffsetA, GameState.screenHeight - 45, 40);
                            break;
                        }
                        g.setColor(this.whiteColor);
                        g.drawString("是", GameState.screenWidth - 22, GameState.screenHeight - 45, 40);
                        GraphicsUtil.drawHighlightText(g, "否", GameState.screenWidth - 2, GameState.screenHeight - 45, 14902310, 16777215, 40);
                        g.drawImage(this.cursorImage, GameState.screenWidth - 2 - 15 + this.blinkOffsetA, GameState.screenHeight - 45, 40);
                    }
                    return;
                }
                case 12:
                    return;
                case 13:
                    return;
                case 14:
                    // Scene 14 is the dialog scene that showDialog switches to; it replaces the
                    // body entirely.
                    drawMessageBox(g);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绘制消息框（弹窗对话）
     */
    private void drawMessageBox(Graphics g) {
        // Draws the dialog over the whole screen: a filled background, a rounded title bar 19 px
        // tall with a centred caption, and a rounded body box below it, then the content for
        // dialogMode. Nothing is drawn while dialogText is null.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        if (this.dialogText != null) {
            g.setColor(9293818);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0, 91, 178);
            g.fillRoundRect(0, 0, GameState.screenWidth, 19, 8, 8);
            g.setColor(204, 207, 239);
            g.drawRoundRect(0, 0, GameState.screenWidth, 19, 8, 8);
            g.setColor(0, 91, 178);
            g.fillRoundRect(0, 21, GameState.screenWidth, GameState.screenHeight - 19, 8, 8);
            g.setColor(204, 207, 239);
            g.drawRoundRect(0, 21, GameState.screenWidth, GameState.screenHeight - 19, 8, 8);
            g.setColor(16777215);
            g.drawString("短信破解", GameState.screenWidth >> 1, 1, 17);

            switch (this.dialogMode) {
                case 1: {
                    // Mode 1 wraps the text to the width minus 15 and reserves one extra line for
                    // the choice; with 3 lines and a 16-px font on a 320-high screen the block is
                    // 74 px tall and starts at (320 - 74) >> 1 = 123.
                    String[] lines = GraphicsUtil.wrapText(this.dialogText, GameState.screenWidth - 15);
                    byte lineCount = (byte) (lines.length + 1);
                    short boxHeight = (short) (lineCount * GraphicsUtil.font.getHeight() + 10);
                    short top = (short) (GameState.screenHeight - boxHeight >> 1);
                    g.setColor(16777215);

                    for (byte i = 0; i < lines.length; ++i) {
                        g.drawString(lines[i], GameState.screenWidth >> 1, top + 5 + GraphicsUtil.font.getHeight() * i, 17);
                    }

                    short y = (short) (top + 5 + GraphicsUtil.font.getHeight() * lines.length);
                    // dialogChoice 0 highlights 是 at one quarter of the width and 1 highlights 否
                    // at three quarters; onDialogKey sets them with keys 2 and 5.
                    if (this.dialogChoice == 0) {
                        g.drawString("否", GameState.screenWidth - (GameState.screenWidth >> 2), y, 17);
                        GraphicsUtil.drawHighlightText(g, "是", GameState.screenWidth >> 2, y, 14902310, 16777215, 17);
                    } else if (this.dialogChoice == 1) {
                        g.drawString("是", GameState.screenWidth >> 2, y, 17);
                        GraphicsUtil.drawHighlightText(g, "否", GameState.screenWidth - (GameState.screenWidth >> 2), y, 14902310, 16777215, 17);
                    }
                    break;
                }
                case 2:
                    // Modes 2 and 3 show a single centred line: mode 2 is set while sending, mode
                    // 3 by showMessage.
                    g.setColor(16777215);
                    g.drawString(this.dialogText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17);
                    break;
                case 3:
                    g.setColor(16777215);
                    g.drawString(this.dialogText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示提示文字
     */
    public final void showMessage(String text) {
        // Sets the text and mode 3, which closes on any nonzero key. sceneId and savedDialogMode
        // are left alone, so the message shows only while sceneId is already 14, and closing
        // returns to whatever savedDialogMode holds.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        this.dialogText = text;
        this.dialogMode = 3;
    }

    /**
     * 显示发送确认对话框
     */
    private void showDialog(byte code) {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Code 8 reuses the first text, the same one as code 1; other codes pick chargeTexts[code
        // - 1], so 4 shows entry 3 and 5 shows entry 4.
        if (code == 8) {
            this.dialogText = GameState.chargeTexts[0];
        } else {
            this.dialogText = GameState.chargeTexts[code - 1];
        }

        // The current scene is saved so closeDialog can return to it, and sceneId 14 makes paint
        // draw the dialog. dialogChoice is not reset here, but closeDialog sets it to 0, so a
        // dialog opened after a close starts on 是.
        this.dialogCode = code;
        this.savedDialogMode = this.sceneId;
        this.sceneId = 14;
        this.dialogMode = 1;
    }

    /**
     * 关闭对话框并恢复状态
     */
    private void closeDialog() {
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        // Restores the saved scene and clears every dialog field, including the reference to the
        // send task.
        this.sceneId = this.savedDialogMode;
        this.savedDialogMode = 0;
        this.dialogChoice = 0;
        this.dialogCode = 0;
        this.dialogMode = 0;
        this.dialogText = null;
        this.sendTask = null;
        System.gc();
    }

    /**
     * 处理对话框按键
     */
    public final void onDialogKey(int key) {
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        // Only modes 1 and 3 take keys; mode 2, the sending state, ignores all input.
        switch (this.dialogMode) {
            case 1:
                if (key == 2) {
                    this.dialogChoice = 0;
                    return;
                }
                if (key == 5) {
                    this.dialogChoice = 1;
                    return;
                }
                // Confirming 是 starts a ChargeTask typed with the dialog code and shows the
                // sending text in mode 2; confirming 否 closes the dialog.
                if (key == 8) {
                    if (this.dialogChoice == 0) {
                        this.dialogText = "发送中...";
                        this.sendTask = new ChargeTask();
                        this.sendTask.type = this.dialogCode;
                        this.sendTask.start();
                        this.dialogMode = 2;
                        return;
                    }
                    if (this.dialogChoice == 1) {
                        this.closeDialog();
                        return;
                    }
                }
                break;
            case 3:
                // In mode 3 any nonzero key dismisses the message.
                if (key != 0) {
                    this.closeDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制合成界面的槽位内容
     */
    private void drawCompoundSlots(Graphics g) {
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        // Draws the detail row for the slot under actionIndex in sub-mode 2, or the result row in
        // sub-mode 4, then the icons of every filled slot at actionIconPos, with the result icon
        // 20 px up and left of the result position.
        if (this.subMode == 2) {
            if (this.actionIndex == 0) {
                if (this.slotAKind > 0) {
                    // 临时取消选中标记，使魔石以正常颜色显示
                    GameState.crystals[this.slotAIndex][7] = 0;
                    // The flag goes back to 1 right after drawing because a slotted crystal stays
                    // flagged until it is replaced or resetSelection clears it.
                    drawMagicStone(g, GameState.crystals[this.slotAIndex], 6, this.commandY + 66);
                    GameState.crystals[this.slotAIndex][7] = 1;
                }
            } else if (this.actionIndex == 1) {
                if (this.slotBKind > 0) {
                    GameState.crystals[this.slotBIndex][7] = 0;
                    drawMagicStone(g, GameState.crystals[this.slotBIndex], 6, this.commandY + 66);
                    GameState.crystals[this.slotBIndex][7] = 1;
                }
            } else if (this.actionIndex == 2 && this.slotCKind > 0) {
                g.setColor(this.whiteColor);
                // The item slot's details are read from the stored slotCIndex, which fusion
                // uses too.
                g.drawString(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.slotCIndex]][0] - 1], this.panelX + this.nameOffset + 15, this.commandY + 66, 20);
                g.drawImage(this.itemIconImages[GameState.itemIcons[GameState.items[GameState.catalystItemIndices[this.slotCIndex]][0] - 1]], this.panelX + this.nameOffset, this.commandY + 66 + 4, 20);
                g.drawRegion(this.addDelImage, 14, 0, 7, 7, Sprite.TRANS_NONE, this.panelX + 15 + this.nameOffset + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.slotCIndex]][0] - 1]) + 2, this.commandY + 66 + 7, 20);
                // The number shown is slotCValue, the quantity chosen for fusion, not the held
                // count.
                GraphicsUtil.drawNumber(g, this.slotCValue, this.panelX + 15 + this.nameOffset + GraphicsUtil.font.stringWidth(GameState.itemNames[GameState.items[GameState.catalystItemIndices[this.slotCIndex]][0] - 1]) + 10, this.commandY + 66 + 8, this.whiteNumberImage, 4, 5, 20);
            }
        } else if (this.subMode == 4 && this.fusionResult != null) {
            drawMagicStone(g, this.fusionResult, 6, this.commandY + 66);
        }

        // A kind greater than 0 marks a filled slot, since confirmAction stores kind + 1; the icon
        // is looked up through the crystal's type in crystalTypes.
        if (this.slotAKind > 0) {
            g.drawImage(this.itemIconImages[GameState.crystalTypes[GameState.crystals[this.slotAIndex][0]] - 1], this.actionIconPos[0][0], this.actionIconPos[0][1], 20);
        }

        if (this.slotBKind > 0) {
            g.drawImage(this.itemIconImages[GameState.crystalTypes[GameState.crystals[this.slotBIndex][0]] - 1], this.actionIconPos[1][0], this.actionIconPos[1][1], 20);
        }

        if (this.slotCKind > 0) {
            g.drawImage(this.itemIconImages[GameState.itemIcons[GameState.items[GameState.catalystItemIndices[this.slotCIndex]][0] - 1]], this.actionIconPos[2][0], this.actionIconPos[2][1], 20);
        }

        // The result icon follows fusionResult, which fuseStones fills as soon as both crystal
        // slots are set and a yes in sub-mode 4 clears.
        if (this.fusionResult != null) {
            g.drawImage(this.itemIconImages[GameState.crystalTypes[this.fusionResult[0]] - 1], this.actionIconPos[3][0] - 20, this.actionIconPos[3][1] - 20, 20);
        }
    }

    /**
     * 绘制装备栏与魔石栏
     */
    private void drawSlotBar(Graphics g) {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Draws two highlighted rows at bottomY + 1 and + 25 with their title labels, three
        // equipment frames above and five crystal frames below, each 28 px apart from x 60, and an
        // icon 3 px inside each frame whose slot holds something. Slot 2 of either row has its
        // frame at x 116 and its icon at 119.
        g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.bottomY + 1, 17);
        g.drawImage(this.itemSelectImage, GameState.screenWidth >> 1, this.bottomY + 25, 17);
        g.drawRegion(this.zbmsImage, 24, 0, 24, 12, Sprite.TRANS_NONE, 15, this.bottomY + 7, 20);
        g.drawRegion(this.zbmsImage, 0, 0, 24, 12, Sprite.TRANS_NONE, 15, this.bottomY + 31, 20);

        for (int i = 0; i < 3; ++i) {
            g.drawRegion(this.equipMenuImage, 21, 0, 21, 19, Sprite.TRANS_NONE, 60 + i * 28, this.bottomY + 3, 20);
        }

        for (int i = 0; i < 5; ++i) {
            g.drawRegion(this.equipMenuImage, 0, 0, 21, 19, Sprite.TRANS_NONE, 60 + i * 28, this.bottomY + 27, 20);
        }

        // -1 marks an empty slot in both tables; every equipment piece uses the same icon,
        // equipIconIndex.
        if (GameState.bagSlots != null) {
            for (int i = 0; i < GameState.bagSlots.length; ++i) {
                if (GameState.bagSlots[i] != -1) {
                    g.drawImage(this.itemIconImages[equipIconIndex], 63 + i * 28, this.bottomY + 7, 20);
                }
            }
        }

        if (GameState.bagCrystalIndex != null) {
            for (int i = 0; i < GameState.bagCrystalIndex.length; ++i) {
                if (GameState.bagCrystalIndex[i] != -1) {
                    g.drawImage(this.itemIconImages[GameState.crystalTypes[GameState.crystals[GameState.bagCrystalIndex[i]][0]] - 1], 63 + i * 28, this.bottomY + 31, 20);
                }
            }
        }
    }

    /**
     * 在属性旁绘制升降箭头
     */
    private void drawSlotCursor(Graphics g, short attribute, boolean up) {
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        // Maps attribute to a row: 1 to 4 are the info rows at infoY + (attribute - 1) *
        // infoRowGap, 5 to 7 the maximum rows at statsY + (attribute - 4) * statsRowGap, any other
        // value the fifth info row. Up arrows come from x 5 of the sheet and rise by blinkOffsetB,
        // down arrows from x 0 and sink; attribute 6 up is drawn at y 66 + 36 - 2 = 100 while the
        // blink is on.
        switch (attribute) {
            case 1:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.infoX, this.infoY - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.infoX, this.infoY + this.blinkOffsetB, 20);
                return;
            case 2:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.infoX, this.infoY + this.infoRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.infoX, this.infoY + this.infoRowGap + this.blinkOffsetB, 20);
                return;
            case 3:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.infoX, this.infoY + 2 * this.infoRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.infoX, this.infoY + 2 * this.infoRowGap + this.blinkOffsetB, 20);
                return;
            case 4:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.infoX, this.infoY + 3 * this.infoRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.infoX, this.infoY + 3 * this.infoRowGap + this.blinkOffsetB, 20);
                return;
            case 5:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.statsX, this.statsY + this.statsRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.statsX, this.statsY + this.statsRowGap + this.blinkOffsetB, 20);
                return;
            case 6:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.statsX, this.statsY + 2 * this.statsRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.statsX, this.statsY + 2 * this.statsRowGap + this.blinkOffsetB, 20);
                return;
            case 7:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.statsX, this.statsY + 3 * this.statsRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.statsX, this.statsY + 3 * this.statsRowGap + this.blinkOffsetB, 20);
                return;
            default:
                if (up) {
                    g.drawRegion(this.upDownImage, 5, 0, 5, 5, 0, this.infoX, this.infoY + 4 * this.infoRowGap - this.blinkOffsetB, 20);
                    return;
                }
                g.drawRegion(this.upDownImage, 0, 0, 5, 5, 0, this.infoX, this.infoY + 4 * this.infoRowGap + this.blinkOffsetB, 20);
                return;
        }
    }

    /**
     * 绘制一行魔石信息
     */
    private void drawMagicStone(Graphics g, short[] stone, int x, int y) {
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        // Loads the crystal label sheet on first use; with cutImg it is split into nine 30x7
        // labels and the sheet released, and without it the same regions are cut at draw time,
        // label i at x i * 30.
        if (this.crystalInfoImage == null) {
            this.crystalInfoImage = GraphicsUtil.loadImage("/sys/crystal_info.ps");
            if (GameMIDlet.self.cutImg) {
                this.crystalIcons = new Image[9];
                for (int i = 0; i < this.crystalIcons.length; i++) {
                    this.crystalIcons[i] = Image.createImage(this.crystalInfoImage, i * 30, 0, 30, 7, 0);
                }
                this.crystalInfoImage = null;
            }
        }
        // A kind beyond the name table shows a placeholder name and the first icon.
        if (stone[0] <= GameState.crystalNames.length) {
            // Outside selection lists the name is drawn white. In equipment phase 3, the sell
            // list, the all-crystal preview and fusion sub-modes 2 and 3, a crystal with flag
            // column 7 set is drawn grey to show it is taken.
            if (this.actionPhase != 3 && this.shopMode != 1 && this.pendingSubMode != 2 && this.subMode != 2 && this.subMode != 3) {
                g.setColor(this.whiteColor);
            } else if (stone[7] == 1) {
                g.setColor(160, 160, 160);
            } else {
                g.setColor(this.whiteColor);
            }
            g.drawString(GameState.crystalNames[stone[0]], 26, y + 1, 20);
            if (GameMIDlet.self.cutImg) {
                g.drawImage(this.itemIconImages[GameState.crystalTypes[stone[0]] - 1], 10, y + 4, 20);
                // Each row shows the name, the type icon, two fixed labels with the numbers
                // stone[1] and stone[2], and the label for attribute type stone[3] with value
                // stone[4]; numbers are right-aligned (anchor 24).
                g.drawImage(this.crystalIcons[0], 129, y + 8, 24);
                g.drawImage(this.crystalIcons[8], 155, y + 8, 24);
                g.drawImage(this.crystalIcons[stone[3]], 205, y + 8, 24);
                GraphicsUtil.drawNumber(g, stone[1], 121, y + 8, this.whiteNumberImage, 4, 5, 24);
                GraphicsUtil.drawNumber(g, stone[2], 166, y + 8, this.whiteNumberImage, 4, 5, 24);
                GraphicsUtil.drawNumber(g, stone[4], 226, y + 8, this.whiteNumberImage, 4, 5, 24);
                return;
            }
            g.drawImage(this.itemIconImages[GameState.crystalTypes[stone[0]] - 1], 10, y + 4, 20);
            g.drawRegion(this.crystalInfoImage, 0, 0, 30, 7, 0, 129, y + 8, 24);
            g.drawRegion(this.crystalInfoImage, 240, 0, 30, 7, 0, 155, y + 8, 24);
            g.drawRegion(this.crystalInfoImage, stone[3] * 30, 0, 30, 7, 0, 205, y + 8, 24);
            GraphicsUtil.drawNumber(g, stone[1], 126, y + 8, this.whiteNumberImage, 4, 5, 24);
            GraphicsUtil.drawNumber(g, stone[2], 171, y + 8, this.whiteNumberImage, 4, 5, 24);
            GraphicsUtil.drawNumber(g, stone[4], 231, y + 8, this.whiteNumberImage, 4, 5, 24);
            return;
        }
        g.setColor(this.whiteColor);
        g.drawString("未知魔石", 26, y + 1, 20);
        g.drawImage(this.itemIconImages[0], 10, y + 4, 20);
    }

    /**
     * 绘制列表滚动条
     */
    private void drawScrollBar(Graphics g, short rows, int total, int top) {
        // Chooses a layout by the row count passed: the list row counts (all 5 initially) draw a
        // 106-px track from bottomY, the shop page count (7) draws a centred track of rows * 24 -
        // 18 px, and any other count draws nothing. The thumb uses integer percent arithmetic on
        // the visible share.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        if (rows != this.rowCountA && rows != this.rowCountC && rows != this.rowCountB) {
            if (rows == this.pageRowCount) {
                short listTop = (short) ((240 - rows * 24) / 2 + 42);
                g.drawImage(this.rollBarImage, GameState.screenWidth - 8, listTop, 20);
                // The bar image is drawn a second time bottom-aligned under a clip so the two
                // copies join into one track as tall as the page.
                g.setClip(GameState.screenWidth - 8, listTop + rows * 24 - this.rollBarImage.getHeight() + 7, this.rollBarImage.getWidth(), this.rollBarImage.getHeight());
                g.drawImage(this.rollBarImage, GameState.screenWidth - 8, listTop + rows * 24 - 4, 36);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                int barLength;
                int barTop;
                // Example: 7 rows of 20 goods gives a 150-px track and a thumb 35 percent long, 35
                // * 150 / 100 = 52 px, and at first row 3 a top of 15 * 150 / 100 + 7 = 29. A
                // thumb that would run past the track is shortened to end at its bottom.
                if (total <= rows) {
                    barLength = rows * 24 - 18;
                    barTop = 7;
                } else {
                    barLength = rows * 100 / total * (rows * 24 - 18) / 100;
                    if ((barTop = top * 100 / total * (rows * 24 - 18) / 100 + 7) - 7 + barLength > rows * 24 - 18) {
                        barLength = rows * 24 - 18 + 7 - barTop;
                    }
                }
                g.setColor(68, 254, 251);
                g.fillRect(GameState.screenWidth - 6, listTop + barTop, 3, barLength);
            }
            return;
        }
        g.drawImage(this.rollBarImage, GameState.screenWidth - 8, this.bottomY, 20);
        int barLength;
        int barTop;
        // With 5 rows of 12 entries the thumb is 41 * 106 / 100 = 43 px; at first row 7 it starts
        // at 58 * 106 / 100 + 7 = 68 and ends at 111, inside the track; a thumb reaching past 113
        // is cut to end there.
        if (total <= rows) {
            barLength = 106;
            barTop = 7;
        } else {
            barLength = rows * 100 / total * 106 / 100;
            if ((barTop = top * 100 / total * 106 / 100 + 7) - 7 + barLength > 106) {
                barLength = 113 - barTop;
            }
        }
        g.setColor(68, 254, 251);
        g.fillRect(GameState.screenWidth - 6, this.bottomY + barTop, 3, barLength);
    }

    /**
     * 绘制金币数量
     */
    private void drawCoin(Graphics g, int x, int y) {
        // Loads the coin image on first use and draws money right-aligned 50 px right of the coin.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        if (this.coinImage == null) {
            this.coinImage = GraphicsUtil.loadImage("/sys/coin.ps");
        }
        g.drawImage(this.coinImage, x, y, 20);
        GraphicsUtil.drawNumber(g, GameState.money, x + 50, y + 3, this.whiteNumberImage, 4, 5, 24);
    }

    /**
     * 绘制角色信息框
     */
    private void drawRoleInfo(Graphics g, Actor role) {
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        g.drawImage(this.roleInfoImage, this.commandX, this.commandY, 20);
        // Unless noCaps is set, HP (stats[3]) and max HP plus bonus (stats[4] + stats[16]) are
        // clamped to 999 here, changing the role's values while drawing. The clamp applies to the
        // role at roleIndex, which may not be the role passed in.
        if (!GameState.noCaps) {
            if (this.roles[this.roleIndex].stats[3] > 999) {
                this.roles[this.roleIndex].stats[3] = 999;
            }
            if (this.roles[this.roleIndex].stats[4] + this.roles[this.roleIndex].stats[16] > 999) {
                this.roles[this.roleIndex].stats[16] = 999 - this.roles[this.roleIndex].stats[4];
            }
        }
        // The level block uses the role passed in, stats 0 to 2; every other number comes from
        // roles[roleIndex]. Maxima are base plus bonus (stats[4] + [16], [6] + [17], [8] + [18])
        // drawn at statsX, current values beside them at statsValueX, and the five derived values
        // from Actor at infoX.
        GraphicsUtil.drawNumber(g, role.stats[0], this.levelX, this.levelY, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, role.stats[1], this.expX, this.expY, this.whiteNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, role.stats[2], this.nextExpX, this.nextExpY, this.whiteNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[15], this.statsX, this.statsY, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[4] + this.roles[this.roleIndex].stats[16], this.statsX, this.statsY + this.statsRowGap, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[3], this.statsValueX, this.statsValueY + this.statsRowGap, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[6] + this.roles[this.roleIndex].stats[17], this.statsX, this.statsY + (this.statsRowGap << 1), this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[5], this.statsValueX, this.statsValueY + (this.statsRowGap << 1), this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[8] + this.roles[this.roleIndex].stats[18], this.statsX, this.statsY + this.statsRowGap * 3, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].stats[7], this.statsValueX, this.statsValueY + this.statsRowGap * 3, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].getAttack(), this.infoX, this.infoY, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].getDefense(), this.infoX, this.infoY + this.infoRowGap, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].getMagicAttack(), this.infoX, this.infoY + (this.infoRowGap << 1), this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].getMagicDefense(), this.infoX, this.infoY + this.infoRowGap * 3, this.blackNumberImage, 4, 5, 24);
        GraphicsUtil.drawNumber(g, this.roles[this.roleIndex].getCritRate(), this.infoX, this.infoY + (this.infoRowGap << 2), this.blackNumberImage, 4, 5, 24);
    }

    /**
     * 进入当前命令对应的子界面
     */
    public final void openCommandScreen() {
        // Opens the scene for the highlighted command: 1 items (6), 2 equipment (8), 3 fusion
        // (10), 4 shop (11), 5 system (9). sceneLoaded goes false first so paint skips the body
        // until switchState, called last, finishes. A commandIndex outside 1 to 5 keeps the old
        // sceneId but still switches to the sub-screen bar.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        this.sceneLoaded = false;
        this.menuSelection = this.commandIndex;
        this.barKind = 2;
        switch (this.menuSelection) {
            case 1:
                this.sceneId = 6;
                break;
            case 2:
                this.sceneId = 8;
                break;
            case 3:
                this.sceneId = 10;
                break;
            case 4:
                this.sceneId = 11;
                break;
            case 5:
                this.sceneId = 9;
                break;
            default:
                break;
        }

        TouchButtons.setActiveButton(3);
        this.switchState();
    }

    /**
     * 按确认键切换界面
     */
    public final void chooseMenu() {
        // Moves along the confirm (key 8) rows of menuTransitions; the target decides the bar
        // layout and touch buttons before switchState loads it. When the lookup gives 0 or less
        // nothing changes.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        byte target;
        if ((target = GraphicsUtil.findTransition(this.menuTransitions, this.sceneId, 8)) > 0) {
            this.sceneLoaded = false;
            this.sceneId = target;
            if (this.sceneId == 1) {
                this.barKind = 1;
                TouchButtons.setActiveButton(2);
            } else {
                this.barKind = 2;
                TouchButtons.setActiveButton(3);
            }

            switchState();
        }
    }

    /**
     * 返回上级菜单
     */
    public final void goBack() {
        // Clears subMode, pendingSubMode, shopMode and actionPhase before the lookup, even when no
        // soft-right row matches, so pressing back leaves those phases reset in every case.
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        byte target = GraphicsUtil.findTransition(this.menuTransitions, this.sceneId, KeyMapper.KEY_SOFT_RIGHT);
        this.subMode = 0;
        this.pendingSubMode = 0;
        this.shopMode = 0;
        this.actionPhase = 0;
        if (target > 0) {
            this.sceneLoaded = false;
            this.sceneId = target;
            if (this.sceneId == 1) {
                this.barKind = 1;
                TouchButtons.setActiveButton(2);
            } else {
                this.barKind = 2;
                TouchButtons.setActiveButton(3);
            }

            this.switchState();
        }
    }

    /**
     * 向右切换命令
     */
    public final void nextColumn() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Cycles the command forward through 1 to 5, wrapping from 5 to 1.
        if (this.commandIndex < 5) {
            ++this.commandIndex;
            return;
        }
        this.commandIndex = 1;
    }

    /**
     * 向左切换命令
     */
    public final void prevColumn() {
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        // Cycles the command backward, wrapping from 1 to 5.
        if (this.commandIndex > 1) {
            --this.commandIndex;
            return;
        }
        this.commandIndex = 5;
    }

    /**
     * 切换到下一个合成子模式
     */
    public final void nextSubMode() {
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        // Alternates pendingSubMode between the two fusion sub-modes, wrapping from 2 back to 1.
        if (this.pendingSubMode < 2) {
            ++this.pendingSubMode;
            return;
        }
        this.pendingSubMode = 1;
    }

    /**
     * 切换到上一个合成子模式
     */
    public final void prevSubMode() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Steps pendingSubMode back, wrapping from 1 to 2.
        if (this.pendingSubMode > 1) {
            --this.pendingSubMode;
            return;
        }
        this.pendingSubMode = 2;
    }

    /**
     * 切换装备/卸下
     */
    public final void toggleSide() {
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        // Flips between equip (1) and unequip (2); any other value, such as the 0 that
        // saveSelection leaves, becomes 1.
        if (this.actionFlag == 1) {
            actionFlag = 2;
            return;
        }
        actionFlag = 1;
    }

    /**
     * 向上移动
     */
    public final void moveUp() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Moves the cursor of the active fusion list up one row, scrolling when it goes above the
        // first visible row. Sub-mode 2 ignores it because slot choice uses left and right. Moving
        // in the catalyst list resets the chosen quantity to 1.
        if (this.subMode == 1) {
            if (this.healCursor > 0) {
                --this.healCursor;
            }
            if (this.healCursor < this.healScroll && this.healScroll > 0) {
                --this.healScroll;
            }
        } else if (this.subMode == 2) {
            return;
        } else if (this.subMode == 3) {
            if (this.subType == 4) {
                if (this.itemCursor > 0) {
                    --this.itemCursor;
                }
                if (this.itemCursor < this.scrollIndexA && this.scrollIndexA > 0) {
                    --this.scrollIndexA;
                }
                this.shopQuantity = 1;
                return;
            }
            if (this.cursorIndexB > 0) {
                --this.cursorIndexB;
            }
            if (this.cursorIndexB < this.scrollIndexB && this.scrollIndexB > 0) {
                --this.scrollIndexB;
            }
        }
    }

    /**
     * 向下移动
     */
    public final void moveDown() {
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        // The list scrolls by one when the cursor's distance from the first visible row is a
        // multiple of the page size and more entries remain below; with 5 rows, stepping from 4 to
        // 5 at scroll 0 gives 5 % 5 = 0 and scroll 1, after which each further step scrolls.
        if (this.subMode == 1) {
            if (GameState.healCrystalIndices != null) {
                if (this.healCursor < GameState.healCrystalIndices.length - 1) {
                    ++this.healCursor;
                }
                if ((this.healCursor - this.healScroll) % (this.rowCountB * this.colCountB) == 0 && this.healScroll < GameState.healCrystalIndices.length - this.rowCountB * this.colCountB) {
                    ++this.healScroll;
                }
            }
        } else if (this.subMode == 2) {
            return;
        } else if (this.subMode == 3) {
            if (this.subType == 4) {
                if (GameState.catalystItemIndices != null) {
                    if (this.itemCursor < GameState.catalystItemIndices.length - 1) {
                        ++this.itemCursor;
                    }
                    if ((this.itemCursor - this.scrollIndexA) % (this.rowCountB * this.colCountB) == 0 && this.scrollIndexA < GameState.catalystItemIndices.length - this.rowCountB * this.colCountB) {
                        ++this.scrollIndexA;
                    }
                }
                this.shopQuantity = 1;
                return;
            }
            if (GameState.crystals != null) {
                if (this.cursorIndexB < GameState.crystals.length - 1) {
                    ++this.cursorIndexB;
                }
                if ((this.cursorIndexB - this.scrollIndexB) % (this.rowCountB * this.colCountB) == 0 && this.scrollIndexB < GameState.crystals.length - this.rowCountB * this.colCountB) {
                    ++this.scrollIndexB;
                }
            }
        }
    }

    /**
     * 向左移动
     */
    public final void moveLeft() {
        // In sub-mode 2 it steps actionIndex left through the four slots, wrapping from 0 to 3; in
        // sub-mode 3 it lowers the catalyst quantity down to 1; in sub-mode 4 it flips between yes
        // and no.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        if (this.subMode == 1) {
            return;
        }
        if (this.subMode == 2) {
            if (this.actionIndex > 0) {
                --this.actionIndex;
                return;
            }
            this.actionIndex = (byte) (this.actionIconPos.length - 1);
            return;
        }
        if (this.subMode == 3) {
            if (this.subType == 4 && GameState.catalystItemIndices != null && this.shopQuantity > 1) {
                --this.shopQuantity;
            }
        } else if (this.subMode == 4) {
            if (this.toggleIndex == 0) {
                this.toggleIndex = 1;
                return;
            }
            this.toggleIndex = 0;
        }
    }

    /**
     * 向右移动
     */
    public final void moveRight() {
        // Mirror of moveLeft; the catalyst quantity rises up to the held count of the highlighted
        // item and at most 99.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        if (this.subMode == 1) {
            return;
        }
        if (this.subMode == 2) {
            if (this.actionIndex < this.actionIconPos.length - 1) {
                ++this.actionIndex;
                return;
            }
            this.actionIndex = 0;
            return;
        }
        if (this.subMode == 3) {
            if (this.subType == 4 && GameState.catalystItemIndices != null && this.shopQuantity < GameState.items[GameState.catalystItemIndices[this.itemCursor]][1] && this.shopQuantity < 99) {
                ++this.shopQuantity;
            }
        } else if (this.subMode == 4) {
            if (this.toggleIndex == 1) {
                this.toggleIndex = 0;
                return;
            }
            this.toggleIndex = 1;
        }
    }

    /**
     * 确认操作
     */
    public final void confirmAction() {
        // Acts on the current fusion sub-mode: 1 casts the highlighted heal crystal's skill on
        // roles[0], 2 opens the slot under actionIndex or shows the result, 3 fills a slot, 4
        // applies or declines the fusion result.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        if (this.subMode == 1) {
            if (GameState.healCrystalIndices != null) {
                // The skill id is the crystal's kind plus 1; the name lookup subtracts the 1
                // again.
                int skillId = GameState.crystals[GameState.healCrystalIndices[this.healCursor]][0] + 1;
                this.loadSkillData();
                GameState.syncMembers(GameState.party);
                String skillName = GameState.crystalNames[skillId - 1];
                System.out.println("使用" + skillName);
                // roleIndex is forced to 0, so the heal targets the first role whichever role was
                // shown before.
                this.roleIndex = 0;
                // 0-10 的随机浮动百分比
                int variance = Math.abs(new Random().nextInt()) / 214748364;
                // The heal happens only for a type-3 skill that targets mode 2 with range 1, and
                // only when the role has enough MP (stats[5]) and AP (stats[7]). Otherwise nothing
                // is spent.
                if (this.skillTypes[skillId - 1] == 3 && this.roles[this.roleIndex].stats[5] >= this.skillMp[skillId - 1]
                        && this.roles[this.roleIndex].stats[7] >= this.skillAp[skillId - 1] && this.skillAims[skillId - 1] == 2 && this.skillRange[skillId - 1] == 1) {
                    // Example: stats[9] 40 and stats[11] 60 with damage 150 give 100 * 150 / 200 =
                    // 75, plus revise 20 = 95; a variance of 6 adds 95 * 6 / 100 = 5 for a heal of
                    // 100.
                    int baseHeal = (this.roles[this.roleIndex].stats[9] + this.roles[this.roleIndex].stats[11]) * this.skillDamage[skillId - 1] / 200 + this.skillRevise[skillId - 1];
                    int heal = baseHeal * variance / 100 + baseHeal;
                    System.out.println("damage" + this.skillDamage[skillId - 1]);
                    System.out.println("revise" + this.skillRevise[skillId - 1]);
                    System.out.println("回血量" + heal);
                    // Healing stops at the maximum, base plus bonus; the MP and AP costs are then
                    // paid even if HP was already full.
                    if (this.roles[this.roleIndex].stats[3] + heal > this.roles[this.roleIndex].stats[4] + this.roles[this.roleIndex].stats[16]) {
                        this.roles[this.roleIndex].stats[3] = this.roles[this.roleIndex].stats[4] + this.roles[this.roleIndex].stats[16];
                    } else {
                        this.roles[this.roleIndex].stats[3] += heal;
                    }

                    this.roles[this.roleIndex].stats[5] -= this.skillMp[skillId - 1];
                    this.roles[this.roleIndex].stats[7] -= this.skillAp[skillId - 1];
                    if (!GameState.noCaps) {
                        if (this.roles[this.roleIndex].stats[3] > 999) {
                            this.roles[this.roleIndex].stats[3] = 999;
                        }

                        if (this.roles[this.roleIndex].stats[4] + this.roles[this.roleIndex].stats[16] > 999) {
                            this.roles[this.roleIndex].stats[16] = 999 - this.roles[this.roleIndex].stats[4];
                        }
                    }
                }
            }
            return;
        }
        if (this.subMode == 2) {
            // Slots 0 and 1 open the crystal list for the first or second crystal, slot 2 opens
            // the catalyst list with quantity 1, and slot 3 shows the result only when both
            // crystal slots are filled.
            switch (this.actionIndex) {
                case 0:
                    this.subType = 2;
                    this.subMode = 3;
                    return;
                case 1:
                    this.subType = 3;
                    this.subMode = 3;
                    return;
                case 2:
                    this.subType = 4;
                    this.subMode = 3;
                    this.shopQuantity = 1;
                    return;
                case 3:
                    if (this.slotAKind > 0 && this.slotBKind > 0) {
                        // fusionResult is recomputed with the current slots before the result view
                        // opens, and toggleIndex 0 starts on yes.
                        this.fuseStones(this.slotAIndex, this.slotBIndex, (short) this.slotCIndex, this.slotCValue);
                        this.subType = 5;
                        this.subMode = 4;
                        this.toggleIndex = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.subMode == 3) {
            if (GameState.crystals != null) {
                switch (this.subType) {
                    case 2:
                        // Only a crystal with flag column 7 at 0 can be chosen, so an equipped
                        // crystal or the one in the other slot is refused. The previous occupant's
                        // flag is cleared before the new one is set, and the kind is stored plus 1
                        // so kind 0 still reads as filled.
                        if (GameState.crystals[this.cursorIndexB][7] == 0) {
                            if (this.slotAKind != 0) {
                                GameState.crystals[this.slotAIndex][7] = 0;
                            }

                            this.slotAIndex = this.cursorIndexB;
                            GameState.crystals[this.slotAIndex][7] = 1;
                            this.slotAKind = (byte) (GameState.crystals[this.cursorIndexB][0] + 1);
                            // returnFromSub takes sub-mode 3 back to 2; the preview is refreshed
                            // as soon as both crystal slots are filled.
                            returnFromSub();
                            if (this.slotAKind > 0 && this.slotBKind > 0) {
                                this.fuseStones(this.slotAIndex, this.slotBIndex, (short) this.slotCIndex, this.slotCValue);
                                return;
                            }
                        }
                        break;
                    case 3:
                        // The second slot also refuses the crystal already in the first slot,
                        // checked by index.
                        if (GameState.crystals[this.cursorIndexB][7] == 0 && (this.slotAKind == 0 || this.slotAIndex != this.cursorIndexB)) {
                            if (this.slotBKind != 0) {
                                GameState.crystals[this.slotBIndex][7] = 0;
                            }

                            this.slotBIndex = this.cursorIndexB;
                            GameState.crystals[this.slotBIndex][7] = 1;
                            this.slotBKind = (byte) (GameState.crystals[this.cursorIndexB][0] + 1);
                            returnFromSub();
                            if (this.slotAKind > 0 && this.slotBKind > 0) {
                                this.fuseStones(this.slotAIndex, this.slotBIndex, (short) this.slotCIndex, this.slotCValue);
                                return;
                            }
                        }
                        break;
                    case 4:
                        if (GameState.catalystItemIndices != null) {
                            // The item slot stores its position in catalystItemIndices, the item
                            // id and the chosen quantity; fuseStones reads the item through that
                            // position.
                            this.slotCIndex = this.itemCursor;
                            this.slotCKind = (byte) GameState.items[GameState.catalystItemIndices[this.itemCursor]][0];
                            this.slotCValue = this.shopQuantity;
                            returnFromSub();
                            if (this.slotAKind > 0 && this.slotBKind > 0) {
                                this.fuseStones(this.slotAIndex, this.slotBIndex, (short) this.slotCIndex, this.slotCValue);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (this.subMode == 4) {
            if (this.toggleIndex == 0) {
                // Too little SP leaves everything in place and stays on the result view with a
                // toast.
                if (this.roles[0].stats[15] < this.spCost) {
                    showToast("SP不足!", (short) 50);
                    return;
                }
                // The catalyst is consumed first, by id and quantity.
                if (this.slotCKind > 0) {
                    GameState.removeItem(this.slotCKind, this.slotCValue);
                }

                // 先移除索引较大的魔石，避免索引错位
                if (this.slotAIndex < this.slotBIndex) {
                    // Example: slot A at 2 and slot B at 5 removes 5 then 2; removing 2 first
                    // would shift the second crystal to 4 and remove the wrong one.
                    GameState.removeCrystal(this.slotBIndex);
                    GameState.removeCrystal(this.slotAIndex);
                    // Zeroing the kinds before resetSelection keeps it from clearing flag column 7
                    // at indices that now belong to other crystals.
                    this.slotAKind = 0;
                    this.slotBKind = 0;
                } else {
                    GameState.removeCrystal(this.slotAIndex);
                    GameState.removeCrystal(this.slotBIndex);
                    this.slotAKind = 0;
                    this.slotBKind = 0;
                }

                // The result is appended as a new crystal of kind fusionResult[0], and columns 1
                // to 6 are copied onto that last entry.
                GameState.addCrystal(this.fusionResult[0]);
                GameState.crystals[GameState.crystals.length - 1][1] = this.fusionResult[1];
                GameState.crystals[GameState.crystals.length - 1][2] = this.fusionResult[2];
                GameState.crystals[GameState.crystals.length - 1][3] = this.fusionResult[3];
                GameState.crystals[GameState.crystals.length - 1][4] = this.fusionResult[4];
                GameState.crystals[GameState.crystals.length - 1][5] = this.fusionResult[5];
                GameState.crystals[GameState.crystals.length - 1][6] = this.fusionResult[6];
                this.fusionResult = null;
                // SP is paid, catalyst positions are rebuilt because the item list may have
                // shrunk, and the fusion slots are cleared.
                this.roles[0].stats[15] -= this.spCost;
                collectCatalystItemIndices();
                this.resetSelection();
            }

            // Both yes and no return to sub-mode 2; after no, the slots and the result stay as
            // they were.
            this.returnFromSub();
        }
    }

    /**
     * 向上滚动
     */
    public final void scrollUp() {
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        // Moves the equipment-scene list cursor up by one column count (one row with a single
        // column), stopping at 0, and scrolls up when the cursor leaves the visible page. itemSlot
        // 0 to 2 moves the equipment list, 3 to 7 the crystal list.
        if (this.itemSlot >= 0 && this.itemSlot < 3) {
            if (GameState.recruitedIds != null) {
                if (this.cursorIndexA - this.colCountC >= 0) {
                    this.cursorIndexA -= this.colCountC;
                } else {
                    this.cursorIndexA = 0;
                }

                if (this.scrollOffsetA > this.cursorIndexA && this.scrollOffsetA > 0) {
                    --this.scrollOffsetA;
                }
            }
        } else if (this.itemSlot >= 3 && this.itemSlot < 8 && GameState.crystals != null) {
            if (this.cursorIndexB - this.colCountB >= 0) {
                this.cursorIndexB -= this.colCountB;
            } else {
                this.cursorIndexB = 0;
            }

            if (this.scrollIndexB > this.cursorIndexB && this.scrollIndexB > 0) {
                --this.scrollIndexB;
            }
        }
    }

    /**
     * 向下滚动
     */
    public final void scrollDown() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Moves down by one column count, clamping to the last entry, and scrolls with the same
        // multiple-of-page rule as moveDown.
        if (this.itemSlot >= 0 && this.itemSlot < 3) {
            if (GameState.recruitedIds != null && GameState.recruitedIds.length > 0) {
                if (this.cursorIndexA + this.colCountC <= GameState.recruitedIds.length - 1) {
                    this.cursorIndexA += this.colCountC;
                } else {
                    this.cursorIndexA = (byte) (GameState.recruitedIds.length - 1);
                }

                if ((this.cursorIndexA - this.scrollOffsetA) % (this.rowCountC * this.colCountC) == 0 && this.scrollOffsetA < GameState.recruitedIds.length - this.rowCountC * this.colCountC) {
                    ++this.scrollOffsetA;
                }
            }
        } else if (this.itemSlot >= 3 && this.itemSlot < 8 && GameState.crystals != null && GameState.crystals.length > 0) {
            if (this.cursorIndexB + this.colCountB <= GameState.crystals.length - 1) {
                this.cursorIndexB += this.colCountB;
            } else {
                this.cursorIndexB = (byte) (GameState.crystals.length - 1);
            }

            if ((this.cursorIndexB - this.scrollIndexB) % (this.rowCountB * this.colCountB) == 0 && this.scrollIndexB < GameState.crystals.length - this.rowCountB * this.colCountB) {
                ++this.scrollIndexB;
            }
        }
    }

    /**
     * For a two-column list, moves from an odd index to the even one before it; even indices stay.
     * With one column this steps back one entry only from odd positions.
     */
    public final void prevPage() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        if (this.itemSlot >= 0 && this.itemSlot < 3) {
            if (GameState.recruitedIds != null && this.cursorIndexA % 2 != 0) {
                --this.cursorIndexA;
            }
        } else if (this.itemSlot >= 3 && this.itemSlot < 8 && GameState.crystals != null && this.cursorIndexB % 2 != 0) {
            --this.cursorIndexB;
        }
    }

    /**
     * Moves from an even index to the odd one after it when one exists; odd indices stay.
     */
    public final void nextPage() {
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        if (this.itemSlot >= 0 && this.itemSlot < 3) {
            if (GameState.recruitedIds != null && this.cursorIndexA < GameState.recruitedIds.length - 1 && this.cursorIndexA % 2 == 0) {
                ++this.cursorIndexA;
            }
        } else if (this.itemSlot >= 3 && this.itemSlot < 8 && GameState.crystals != null && this.cursorIndexB < GameState.crystals.length - 1 && this.cursorIndexB % 2 == 0) {
            ++this.cursorIndexB;
        }
    }

    /**
     * 进入子菜单
     */
    public final void enterSubMenu() {
        // Commits the highlighted fusion sub-mode, resets every list cursor, scroll and the
        // quantity, and switches to subPhase 2; entering sub-mode 2 also clears the fusion slots
        // and their crystal flags.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        this.subMode = this.pendingSubMode;
        this.pendingSubMode = 0;
        this.healCursor = 0;
        this.healScroll = 0;
        this.cursorIndexB = 0;
        this.scrollIndexB = 0;
        this.itemCursor = 0;
        this.scrollIndexA = 0;
        this.shopQuantity = 1;
        this.subPhase = 2;
        if (this.subMode == 2) {
            this.resetSelection();
        }
    }

    /**
     * 从子菜单返回
     */
    public final void returnFromSub() {
        // Steps back one level: sub-modes 3 and 4 return to the fusion panel (2) with quantity 1;
        // 1 and 2 return to the picker with that sub-mode preselected and the slots cleared; any
        // other value does nothing.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        if (this.subMode == 3) {
            this.subMode = 2;
            this.shopQuantity = 1;
            return;
        }
        if (this.subMode != 2 && this.subMode != 1) {
            if (this.subMode == 4) {
                this.subMode = 2;
                this.shopQuantity = 1;
            }
            return;
        }
        this.pendingSubMode = this.subMode;
        this.subMode = 0;
        this.subPhase = 1;
        this.resetSelection();
    }

    /**
     * 确认装备/卸下操作
     */
    public final void saveSelection() {
        // Locks in the equip or unequip choice and moves to phase 2 with the slot cursor on slot
        // 0; restoreSelection brings the choice back if the player steps out.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        this.savedAction = this.actionFlag;
        this.actionFlag = 0;
        this.actionPhase = 2;
        this.cursorSaved = 0;
    }

    /**
     * 对选中槽位执行装备/卸下
     */
    public final void equipSelected() {
        // Equipping opens the list for the chosen slot only if the slot is unlocked: slots 0 to 2
        // need an index below equipSlots, slots 3 to 7 below 3 + bagSize, and a locked slot opens
        // dialog 4 or 5. With bagSize 2, crystal slots 3 and 4 open and slot 5 shows dialog 5.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        if (this.savedAction == 1) {
            if (this.cursorSaved < 3) {
                if (this.cursorSaved < GameState.equipSlots) {
                    this.itemSlot = this.cursorSaved;
                    this.actionPhase = 3;
                    return;
                }
                this.showDialog((byte) 4);
                return;
            }

            if (this.cursorSaved <= 7) {
                if (this.cursorSaved < 3 + GameState.bagSize) {
                    this.itemSlot = this.cursorSaved;
                    this.actionPhase = 3;
                    return;
                }
                this.showDialog((byte) 5);
                return;
            }
        } else if (this.savedAction == 2) {
            // Unequipping acts at once on a filled slot and does nothing on an empty one.
            if (this.cursorSaved >= 0 && this.cursorSaved < 3) {
                if (GameState.bagSlots != null && this.cursorSaved < GameState.bagSlots.length && GameState.bagSlots[this.cursorSaved] >= 0) {
                    this.itemSlot = this.cursorSaved;
                    this.equipOrUnequip((short) GameState.bagSlots[this.itemSlot]);
                    return;
                }
            } else if (this.cursorSaved >= 3 && this.cursorSaved < 8 && GameState.bagCrystalIndex != null && this.cursorSaved - 3 < GameState.bagCrystalIndex.length && GameState.bagCrystalIndex[this.cursorSaved - 3] >= 0) {
                this.itemSlot = this.cursorSaved;
                this.equipOrUnequip(GameState.bagCrystalIndex[this.itemSlot - 3]);
                return;
            }
        } else {
            System.out.println("无效装备指令");
        }
    }

    /**
     * 返回装备/卸下选择
     */
    public final void restoreSelection() {
        // Returns from phase 2 to phase 1 with the saved choice highlighted again.
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        this.actionFlag = this.savedAction;
        this.savedAction = 0;
        this.actionPhase = 1;
    }

    /**
     * 返回槽位选择
     */
    public final void saveCursor() {
        // Returns from the list (phase 3) to slot selection with the cursor back on the slot that
        // opened it.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        this.cursorSaved = this.itemSlot;
        this.itemSlot = 0;
        this.actionPhase = 2;
    }

    /**
     * 收集类型为2的物品索引
     */
    private static void collectCatalystItemIndices() {
        // Records the positions of held type-2 items; the result is null, never empty, when none
        // is held.
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        byte count = 0;
        if (GameState.items != null) {
            byte[] buffer = new byte[GameState.items.length];

            for (byte i = 0; i < GameState.items.length; ++i) {
                if (GameState.itemTypes[GameState.items[i][0] - 1] == 2) {
                    buffer[count] = i;
                    ++count;
                }
            }

            if (count != 0) {
                GameState.catalystItemIndices = new byte[count];
                System.arraycopy(buffer, 0, GameState.catalystItemIndices, 0, count);
                return;
            }
            GameState.catalystItemIndices = null;
            return;
        }
        GameState.catalystItemIndices = null;
    }

    /**
     * 收集类型为5的物品索引
     */
    public static void collectShopCardIndices() {
        // Loads item types first if needed, then records positions of held type-5 items; null
        // stands for none.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        byte count = 0;
        if (GameState.items != null) {
            if (GameState.itemTypes == null) {
                GameState.loadItemData();
            }

            byte[] buffer = new byte[GameState.items.length];

            for (byte i = 0; i < GameState.items.length; ++i) {
                if (GameState.itemTypes[GameState.items[i][0] - 1] == 5) {
                    buffer[count] = i;
                    ++count;
                }
            }

            if (count != 0) {
                GameState.shopCardIndices = new byte[count];
                System.arraycopy(buffer, 0, GameState.shopCardIndices, 0, count);
                return;
            }
            GameState.shopCardIndices = null;
            return;
        }
        GameState.shopCardIndices = null;
    }

    /**
     * 计算两颗魔石融合后的结果
     */
    private void fuseStones(short slotA, short slotB, short slotC, short slotCValue) {
        // Computes fusionResult and spCost without changing any crystal; the cost starts at 100.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        this.spCost = 100;
        // The series of each crystal (1-based) indexes seriesList to get the new series.
        byte series = GameState.seriesList[GameState.crystalSeries[GameState.crystals[slotA][0]] - 1][GameState.crystalSeries[GameState.crystals[slotB][0]] - 1];
        System.out.println("魔石一系别:" + GameState.crystalSeries[GameState.crystals[slotA][0]]);
        System.out.println("魔石二系别:" + GameState.crystalSeries[GameState.crystals[slotB][0]]);
        System.out.println("新魔石系别:" + series);
        int base;
        // base is the larger column 2 of the two crystals, the first one winning ties; each
        // crystal whose column 1 is 5 adds 1 while base is below 10. Example: 3 and 5 with the
        // first crystal's column 1 at 5 give base 6.
        if (GameState.crystals[slotA][2] <= GameState.crystals[slotB][2] && GameState.crystals[slotA][2] < GameState.crystals[slotB][2]) {
            base = GameState.crystals[slotB][2];
        } else {
            base = GameState.crystals[slotA][2];
        }

        if (GameState.crystals[slotA][1] == 5 && base < 10) {
            ++base;
        }

        if (GameState.crystals[slotB][1] == 5 && base < 10) {
            ++base;
        }

        System.out.println("魔石一基数:" + GameState.crystals[slotA][2]);
        System.out.println("魔石二基数:" + GameState.crystals[slotB][2]);
        System.out.println("新魔石基数:" + base);
        // The cost so far is 100 + base * 10, which is 160 for base 6.
        this.spCost += base * 10;
        // For example, with series 2 and base 4 this reads compoundCrystals[1][3] and subtracts 1,
        // giving a 0-based crystal id.
        int newId = GameState.compoundCrystals[series - 1][base - 1] - 1;
        System.out.println("新魔石编号:" + newId);
        short newKind;
        short extra;
        // When the result's kind equals one input's kind, columns 1 and 6 come from that input,
        // the first one checked first; otherwise they start at 1 and 0.
        if (newId == GameState.crystals[slotA][0]) {
            newKind = GameState.crystals[slotA][1];
            extra = GameState.crystals[slotA][6];
        } else if (newId == GameState.crystals[slotB][0]) {
            newKind = GameState.crystals[slotB][1];
            extra = GameState.crystals[slotB][6];
        } else {
            newKind = 1;
            extra = 0;
        }

        short attribute;
        // The attribute type comes from the crystal with the larger column 4, the first on ties,
        // and the values add: 40 and 30 give 70, and spCost rises by 70.
        if (GameState.crystals[slotA][4] <= GameState.crystals[slotB][4] && GameState.crystals[slotA][4] < GameState.crystals[slotB][4]) {
            attribute = GameState.crystals[slotB][3];
        } else {
            attribute = GameState.crystals[slotA][3];
        }

        int value = GameState.crystals[slotA][4] + GameState.crystals[slotB][4];
        this.spCost += value;
        // A catalyst item with id 2 to 8 forces attribute type 1 to 7; any catalyst adds 10 value
        // and 110 SP per unit, so quantity 2 adds 20 value and 220 SP. Continuing the example: 160
        // + 70 + 220 = 450 SP.
        if (this.slotCKind > 0) {
            // 使用英雄道具时改变魔石属性
            switch (GameState.items[GameState.catalystItemIndices[slotC]][0]) {
                case 2:
                    attribute = 1;
                    System.out.println("使用英雄之力");
                    break;
                case 3:
                    attribute = 2;
                    System.out.println("使用英雄之敏");
                    break;
                case 4:
                    attribute = 3;
                    System.out.println("使用英雄之魔");
                    break;
                case 5:
                    attribute = 4;
                    System.out.println("使用英雄之智");
                    break;
                case 6:
                    attribute = 5;
                    System.out.println("使用英雄之血");
                    break;
                case 7:
                    attribute = 6;
                    System.out.println("使用英雄之魂");
                    break;
                case 8:
                    attribute = 7;
                    System.out.println("使用英雄之灵");
                    break;
                default:
                    break;
            }

            value += slotCValue * 10;
            this.spCost += slotCValue * 110;
        }

        // value is capped at 999 before being stored in a short.
        if (value >= 999) {
            value = 999;
        }

        // Column 5 is the average of both inputs, rounded down; columns 7 and 8 stay 0, so the
        // result starts unflagged.
        int average = (GameState.crystals[slotA][5] + GameState.crystals[slotB][5]) / 2;
        this.fusionResult = new short[9];
        this.fusionResult[0] = (short) newId;
        this.fusionResult[1] = (short) newKind;
        this.fusionResult[2] = (short) base;
        this.fusionResult[3] = (short) attribute;
        this.fusionResult[4] = (short) value;
        this.fusionResult[5] = (short) average;
        this.fusionResult[6] = (short) extra;
    }

    /**
     * 装备/卸下魔石
     */
    private void equipStone(short stoneIndex) {
        // Creates five empty crystal slots on first use. Equipping refuses a crystal already in
        // any slot, otherwise sets its flag, stores it in slot itemSlot - 3 and returns to phase
        // 2; unequipping clears flag and slot. Both recompute roles[0]'s bonuses.
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        int notEquipped = 1;
        if (GameState.bagCrystalIndex == null) {
            GameState.bagCrystalIndex = new short[5];

            for (byte i = 0; i < GameState.bagCrystalIndex.length; ++i) {
                GameState.bagCrystalIndex[i] = -1;
            }
        }

        if (this.savedAction == 1) {
            for (int i = 0; i < GameState.bagCrystalIndex.length; ++i) {
                if (GameState.bagCrystalIndex[i] == stoneIndex) {
                    notEquipped = 0;
                }
            }

            if (GameState.crystals != null && GameState.crystals.length > 0 && notEquipped != 0) {
                GameState.crystals[stoneIndex][7] = 1;
                GameState.bagCrystalIndex[this.itemSlot - 3] = stoneIndex;
                this.actionPhase = 2;
                System.out.println("装备" + (this.itemSlot - 3) + "魔石" + GameState.crystalNames[GameState.crystals[stoneIndex][0]]);
                applyEquipBonus(this.roles[0]);
                return;
            }
        } else {
            if (this.savedAction == 2) {
                GameState.crystals[stoneIndex][7] = 0;
                GameState.bagCrystalIndex[this.itemSlot - 3] = -1;
                this.actionPhase = 2;
                System.out.println("卸下" + (this.itemSlot - 3) + "魔石" + GameState.crystalNames[GameState.crystals[stoneIndex][0]]);
                applyEquipBonus(this.roles[0]);
                return;
            }
            System.out.println("无效装备指令");
        }
    }

    /**
     * 根据已装备的魔石刷新魔石的装备标记
     */
    private static void refreshEquipState() {
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        // Clears flag column 7 on every crystal, then sets it for each crystal in a crystal slot,
        // so flags set by fusion slot choices are cleared too.
        if (GameState.bagCrystalIndex != null && GameState.crystals != null) {
            for (int i = 0; i < GameState.crystals.length; ++i) {
                GameState.crystals[i][7] = 0;
            }

            for (int i = 0; i < GameState.bagCrystalIndex.length; ++i) {
                if (GameState.bagCrystalIndex[i] != -1) {
                    GameState.crystals[GameState.bagCrystalIndex[i]][7] = 1;
                }
            }
        }
    }

    /**
     * 对当前槽位装备/卸下装备或魔石
     */
    public final void equipOrUnequip(short itemIndex) {
        // For slots 0 to 2, creates three empty equipment slots on first use and stores itemIndex,
        // a recruitedIds position, in the slot unless that position is already equipped elsewhere;
        // unequip stores -1. Slots 3 to 7 go to equipStone, with the crystal list cursor when
        // equipping and the slot's crystal when unequipping. Flags are rebuilt afterwards.
        if (checkKey14 != SplashScreen.keyTable[14]) return;
        int notEquipped = 1;
        if (this.itemSlot >= 0 && this.itemSlot < 3) {
            if (GameState.bagSlots == null) {
                GameState.bagSlots = new byte[3];

                for (byte i = 0; i < GameState.bagSlots.length; ++i) {
                    GameState.bagSlots[i] = -1;
                }
            }

            if (this.savedAction == 1) {
                for (int i = 0; i < GameState.bagSlots.length; ++i) {
                    if (GameState.bagSlots[i] == itemIndex) {
                        notEquipped = 0;
                    }
                }

                if (GameState.recruitedIds != null && GameState.recruitedIds.length > 0 && notEquipped != 0) {
                    GameState.bagSlots[this.itemSlot] = (byte) itemIndex;
                    this.actionPhase = 2;
                    System.out.println("装备" + this.itemSlot + "号装备:" + this.equipNames[GameState.recruitedIds[itemIndex] - 1]);
                }
            } else if (this.savedAction == 2) {
                GameState.bagSlots[this.itemSlot] = -1;
                this.actionPhase = 2;
                System.out.println("卸下" + this.itemSlot + "号装备:" + this.equipNames[GameState.recruitedIds[itemIndex] - 1]);
            } else {
                System.out.println("无效装备指令");
            }

            // Bonuses are recomputed even when the equip was refused, which leaves them as they
            // were.
            applyEquipBonus(this.roles[0]);
        } else if (this.itemSlot >= 3 && this.itemSlot < 8) {
            if (this.savedAction == 1) {
                this.equipStone(this.cursorIndexB);
            } else if (this.savedAction == 2) {
                this.equipStone(itemIndex);
            }
        }

        refreshEquipState();
    }

    /**
     * 应用装备加成到角色属性
     */
    public static void applyEquipBonus(Actor role) {
        // Rebuilds every bonus from scratch: stats 16 to 24 and both global cap flags are cleared,
        // then crystals and equipment in the slots add theirs, so calling it twice gives the same
        // result.
        if (checkKey15 != SplashScreen.keyTable[15]) return;
        role.stats[16] = 0;
        role.stats[17] = 0;
        role.stats[18] = 0;
        role.stats[19] = 0;
        role.stats[20] = 0;
        role.stats[21] = 0;
        role.stats[22] = 0;
        role.stats[23] = 0;
        role.stats[24] = 0;
        GameState.noCaps = false;
        GameState.noDamageCap = false;
        if (GameState.bagCrystalIndex != null) {
            for (int i = 0; i < GameState.bagCrystalIndex.length; ++i) {
                if (GameState.bagCrystalIndex[i] != -1) {
                    // Crystal attribute types map to bonuses: 1 to 4 go to stats 19 to 22, and 5
                    // to 7 go to stats 16 to 18.
                    switch (GameState.crystals[GameState.bagCrystalIndex[i]][3]) {
                        case 1:
                            role.stats[19] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        case 2:
                            role.stats[20] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        case 3:
                            role.stats[21] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        case 4:
                            role.stats[22] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        case 5:
                            role.stats[16] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        case 6:
                            role.stats[17] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        case 7:
                            role.stats[18] += GameState.crystals[GameState.bagCrystalIndex[i]][4];
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // buffs is created as seven pairs on first use so equipment effects can clear or set
        // entries.
        if (role.buffs == null) {
            role.buffs = new byte[7][2];
        }

        if (GameState.bagSlots != null) {
            for (int i = 0; i < GameState.bagSlots.length; ++i) {
                if (GameState.bagSlots[i] != -1) {
                    // Each filled equipment slot is read through its recruitedIds position to get
                    // the id whose effect and parameter apply.
                    short id = GameState.recruitedIds[GameState.bagSlots[i]];
                    // Equipment effects: 1 sets the global flags for ids 1 to 3, 2 clears status
                    // entries, 3 adds to all four attributes, 4 and 5 add to stats[24] (5 also
                    // sets status entry 6), and 6 adds the pair to max HP, MP and AP.
                    switch (GameState.getEquipEffect(id)) {
                        case 1:
                            if (id == 1) {
                                GameState.noCaps = true;
                                GameState.noDamageCap = true;
                            } else if (id == 2) {
                                GameState.noCaps = true;
                            } else if (id == 3) {
                                GameState.noDamageCap = true;
                            }
                            break;
                        case 2:
                            // Param 1 falls through into param 2, clearing entries 5, 4 and 3;
                            // param 2 clears 3, param 3 clears 4 and param 4 clears 5.
                            switch (GameState.getEquipParam(id)) {
                                case 1:
                                    role.buffs[5][0] = 0;
                                    role.buffs[5][1] = 0;
                                    role.buffs[4][0] = 0;
                                    role.buffs[4][1] = 0;
                                case 2:
                                    role.buffs[3][0] = 0;
                                    role.buffs[3][1] = 0;
                                    break;
                                case 3:
                                    role.buffs[4][0] = 0;
                                    role.buffs[4][1] = 0;
                                    break;
                                case 4:
                                    role.buffs[5][0] = 0;
                                    role.buffs[5][1] = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            role.stats[19] += GameState.getEquipParam(id);
                            role.stats[20] += GameState.getEquipParam(id);
                            role.stats[21] += GameState.getEquipParam(id);
                            role.stats[22] += GameState.getEquipParam(id);
                            break;
                        case 4:
                            role.stats[24] += GameState.getEquipParam(id);
                            break;
                        case 5:
                            role.stats[24] += GameState.getEquipParam(id);
                            role.buffs[6][0] = 1;
                            role.buffs[6][1] = -1;
                            break;
                        case 6: {
                            short[] addSub = GameState.getEquipAddSub(id);
                            role.stats[16] += addSub[0];
                            role.stats[17] += addSub[1];
                            role.stats[18] += addSub[2];
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // Current HP, MP and AP are cut down to the new maxima; HP 300 with base 280 and no bonus
        // becomes 280.
        if (role.stats[3] > role.stats[4] + role.stats[16]) {
            role.stats[3] = role.stats[4] + role.stats[16];
        }

        if (role.stats[5] > role.stats[6] + role.stats[17]) {
            role.stats[5] = role.stats[6] + role.stats[17];
        }

        if (role.stats[7] > role.stats[8] + role.stats[18]) {
            role.stats[7] = role.stats[8] + role.stats[18];
        }

        // The 999 limit applies unless an equipped effect-1 piece with id 1 or 2 just set noCaps.
        if (!GameState.noCaps) {
            if (role.stats[3] > 999) {
                role.stats[3] = 999;
            }

            if (role.stats[4] + role.stats[16] > 999) {
                role.stats[16] = 999 - role.stats[4];
            }
        }
    }

    /**
     * 清空合成界面的选择
     */
    private void resetSelection() {
        // Clears the slot flags while slotAIndex and slotBIndex still point at the slotted
        // crystals, then empties all three slots, the cursors and the result.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        this.subType = 0;
        this.actionIndex = 0;
        this.cursorIndexB = 0;
        this.scrollIndexB = 0;
        this.itemCursor = 0;
        this.scrollIndexA = 0;
        this.shopQuantity = 1;
        if (this.slotAKind != 0) {
            GameState.crystals[this.slotAIndex][7] = 0;
        }

        if (this.slotBKind != 0) {
            GameState.crystals[this.slotBIndex][7] = 0;
        }

        this.slotAKind = 0;
        this.slotAIndex = 0;
        this.slotBKind = 0;
        this.slotBIndex = 0;
        this.slotCKind = 0;
        this.slotCIndex = 0;
        this.slotCValue = 0;
        this.fusionResult = null;
    }

    /**
     * 对指定角色使用物品并修正列表光标
     */
    public final void useItemOn(Actor[] roles, int roleIndex) {
        // After GameState.useItem the list may have shrunk; the cursor is clamped to the last
        // entry with the view scrolled back one, and set to -1 when no items remain.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        GameState.useItem(roles, roleIndex);
        if (GameState.items != null) {
            if (this.itemCursor > GameState.items.length - 1) {
                this.itemCursor = (byte) (GameState.items.length - 1);
                if (this.scrollIndexA > 0) {
                    --this.scrollIndexA;
                }
            }
        } else {
            this.itemCursor = -1;
        }

        GameState.syncMembers(roles);
    }

    /**
     * 买入商品
     */
    public final void buyItem() {
        // Buys shopQuantity units of the highlighted row when money covers unit price times
        // quantity; 30 each for 4 units costs 120. Too little money opens dialog 8 instead.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        if (this.shopMode == 0) {
            int buyPrice = this.shopItems[this.shopCursor][2] * this.shopQuantity;
            if (GameState.money >= buyPrice) {
                int itemId = this.shopItems[this.shopCursor][1];
                switch (this.shopItems[this.shopCursor][0]) {
                    case 1:
                        // 装备
                        for (int i = 0; i < this.shopQuantity; ++i) {
                            // Equipment is added one unit per call.
                            GameState.addRecruit(itemId);
                        }
                        break;
                    case 2:
                        // 物品
                        GameState.addItem(itemId, this.shopQuantity);
                        break;
                    case 3:
                        // 魔石
                        for (int i = 0; i < this.shopQuantity; ++i) {
                            // Buy rows hold 1-based crystal ids, while addCrystal takes the
                            // 0-based kind, as fusionResult[0] is, hence the minus 1.
                            GameState.addCrystal(itemId - 1);
                        }
                        break;
                    default:
                        break;
                }

                // After paying, the quantity resets and held counts are recounted so the note
                // shows the new total.
                GameState.money -= buyPrice;
                this.shopQuantity = 1;
                this.countShopHoldings(this.shopItems);
                this.showToast("破解成功!", (short) 50);
                return;
            }

            this.showDialog((byte) 8);
        }
    }

    /**
     * 卖出商品
     */
    public final void sellItem() {
        // Sells shopQuantity units of the highlighted row for its sell price times quantity.
        // Equipped equipment and equipped crystals are refused, paying nothing and keeping the
        // list; any other sale rebuilds the list, which returns the cursor to the top.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        int canRemove = 1;
        if (this.shopMode == 1) {
            int sellback = this.shopItems[this.shopCursor][3] * this.shopQuantity;
            int itemId = this.shopItems[this.shopCursor][1];
            switch (this.shopItems[this.shopCursor][0]) {
                case 1: // 装备，已装备的不能卖
                    if (GameState.bagSlots != null) {
                        for (int i = 0; i < GameState.bagSlots.length; ++i) {
                            if (GameState.bagSlots[i] == itemId) {
                                canRemove = 0;
                            }
                        }
                    }

                    if (canRemove != 0) {
                        // Equipment is removed by its recruitedIds position.
                        GameState.removeRecruit(itemId);
                    }
                    break;
                case 2: // 物品
                    // Items are removed by id and quantity; item rows exist only for held items.
                    GameState.removeItem(itemId, this.shopQuantity);
                    break;
                case 3: { // 魔石，已装备的不能卖
                    // 商品列表中魔石之前的非魔石项不计入魔石索引
                    int crystalIndex = this.shopCursor;
                    // Counts the non-crystal rows above the cursor and subtracts them; with the
                    // cursor on row 5 and three item rows above, the crystal is number 2. Since
                    // sell rows list items before crystals, this matches the position stored in
                    // column 1.
                    for (int i = 0; i < this.shopCursor; ++i) {
                        if (this.shopItems[i][0] != 3) {
                            --crystalIndex;
                        }
                    }

                    // An equipped crystal is detected by comparing bagCrystalIndex with that same
                    // position.
                    if (GameState.bagCrystalIndex != null) {
                        for (int i = 0; i < GameState.bagCrystalIndex.length; ++i) {
                            if (GameState.bagCrystalIndex[i] == itemId) {
                                canRemove = 0;
                            }
                        }
                    }

                    if (canRemove != 0) {
                        GameState.removeCrystal(crystalIndex);
                    }
                    break;
                }
                default:
                    break;
            }

            if (canRemove != 0) {
                GameState.money += sellback;
                this.shopQuantity = 1;
                this.loadShopData();
            }
        }
    }

    /**
     * 显示底部提示文字（固定显示50帧）
     */
    private void showToast(String msg, short duration) {
        // Shows msg in place of the bottom note for 50 calls of drawScrollingText; the countdown
        // advances only while a screen draws a note.
        if (checkKey16 != SplashScreen.keyTable[16]) return;
        this.toastShowing = true;
        this.toastText = msg;
        this.toastTimer = 50;
    }

    /**
     * 绘制底部说明文字，过长时滚动显示；有提示文字时优先显示提示
     */
    private void drawScrollingText(Graphics g, String text, int y) {
        if (checkKey17 != SplashScreen.keyTable[17]) return;
        // A pending toast replaces the note and counts down once per call, clearing itself at 0.
        if (this.toastShowing) {
            if (this.toastText != null) {
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.drawString(this.toastText, GameState.screenWidth >> 1, y, 33);
                --this.toastTimer;
                if (this.toastTimer == 0) {
                    this.toastShowing = false;
                    this.toastText = null;
                    return;
                }
            }
        } else {
            // Notes wider than the screen wait 10 frames, then slide left 1 px per frame; once
            // fully off the left edge they restart at the right edge with the wait reset. With a
            // 240-wide screen and a 300-px note the restart comes when textScrollX reaches -306.
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(this.whiteColor);
            g.drawString(text, 6 + this.textScrollX, y, 36);
            if (6 + GraphicsUtil.font.stringWidth(text) > GameState.screenWidth) {
                if (this.textScrollDelay < 10) {
                    ++this.textScrollDelay;
                    return;
                }

                --this.textScrollX;
                if (6 + this.textScrollX + GraphicsUtil.font.stringWidth(text) <= 0) {
                    this.textScrollX = GameState.screenWidth;
                    this.textScrollDelay = 0;
                    return;
                }
            } else {
                // Short notes are pinned at x 6; textScrollX is shared by every note, so a short
                // note shown after a long one snaps back to 0 after the wait.
                if (this.textScrollDelay < 10) {
                    ++this.textScrollDelay;
                    return;
                }

                if (this.textScrollX < 0) {
                    this.textScrollX = 0;
                    this.textScrollDelay = 0;
                }
            }
        }
    }

    /**
     * Gives paint the image drawn centred over the progress bar during the overlay; paint releases
     * it when the overlay ends.
     */
    static Image setOverlayImage(GameMenuScreen screen, Image image) {
        if (checkKey16 != SplashScreen.keyTable[16]) return null;
        screen.overlayImage = image;
        return image;
    }

    /**
     * Gives paint the progress bar image, which it reveals left to right as shownProgress rises.
     */
    static Image setProgressBarImage(GameMenuScreen screen, Image image) {
        if (checkKey17 != SplashScreen.keyTable[17]) return null;
        screen.progressBarImage = image;
        return image;
    }
}
