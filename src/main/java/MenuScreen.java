/*
 * Runs the title sequence as a byte state machine driven by paint and by the key and pointer
 * handlers. start sets the intro state. loadResources, given this screen, loads animations, texts,
 * save flags and music, and raises fadeTarget from 0 to 100; paint uses that value to reveal the
 * intro image. Each frame, paint first advances the current state's animation or scroll and then
 * draws it, while keyPressed moves between the menu, help, about, settings, story, loading,
 * cutscene and exit confirmation. Handing over to the game sets GameCanvas.nextScreen to 4 and
 * creates a GameScreen if there is none. Key state is kept as bit masks shared by keyPressed,
 * keyReleased and updateScroll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Title screen state machine drawing event. Controls intro animation, main menu, story, loading, options.
 * 标题界面状态机绘制事件。控制片头动画、主菜单、剧情、载入、设置。
 */
public final class MenuScreen {

    /**
     * Title animation, created by loadResources and advanced by paint in the title states. It is
     * dropped when a key is pressed in the loading state.
     */
    private AnimatedFighter animation;
    /**
     * Current state, one of the STATE_ constants; STATE_NONE is set when control passes to the
     * game screen.
     */
    private byte state;
    private static byte STATE_NONE = 0;
    private static byte STATE_INTRO = 1;
    private static byte STATE_TITLE_ANIM = 2;
    private static byte STATE_TITLE_MENU = 3;
    private static byte STATE_HELP = 4;
    private static byte STATE_SETTINGS = 5;
    private static byte STATE_EMPTY = 6;
    private static byte STATE_STORY = 7;
    private static byte STATE_LOADING = 8;
    private static byte STATE_ABOUT = 9;
    private static byte STATE_EXIT_CONFIRM = 11;
    private static byte STATE_CUTSCENE = 10;
    /**
     * Cutscene played after the story. It is set to null once it ends or is skipped, and both
     * hand-off paths check for null, so the hand-off runs only once.
     */
    private AnimatedFighter cartoonAnimation;
    /**
     * Read by paint: the intro ends only once this is true and fadeLevel has reached 100.
     */
    boolean introDone = false;

    /**
     * Load progress from 0 to 100, raised in steps by loadResources; fadeLevel climbs toward it.
     */
    private byte fadeTarget;
    /**
     * Percentage of the red sword image's width that the intro clip reveals; it grows by 10 per
     * frame up to fadeTarget.
     */
    private byte fadeLevel;
    /**
     * Both sword images are loaded at construction and set to null when the intro ends.
     */
    Image swordImage = GraphicsUtil.loadImage("/sys/sword.ps");
    Image swordRedImage = GraphicsUtil.loadImage("/sys/swordred.ps");

    private Image returnImage;

    private Image startImage;

    /**
     * Index into visibleItems of the entry shown on the title menu; only one entry is drawn at a
     * time.
     */
    private byte selectedIndex;
    /**
     * Built by the constructor; loadResources copies the reference into visibleItems, so the menu
     * keys need that load to have run first.
     */
    private String[] menuItems;
    private String[] visibleItems;

    private String helpText;
    private String[] helpLines;

    /**
     * Holds one or two entries depending on whether music is allowed, indexed by settingsIndex.
     */
    private String[] settingsItems;
    private byte settingsIndex;

    private String storyText;
    private String[] storyLines;

    /**
     * Set by loadResources when the main save store exists. Without it, menu navigation skips the
     * save-dependent entry and confirming that entry does nothing.
     */
    boolean hasSave;
    private boolean hasTimeSave; 
    /**
     * Vertical offset of the help text, zero or negative, moved in steps of 4.
     */
    private short helpScroll;

    private short aboutScroll;
    private String aboutText;
    private String[] aboutLines;
    /**
     * Toggled between 0 and 5 every third canvas frame.
     */
    private byte blinkFrame;

    /**
     * Bit 1<<code is set for each mapped key pressed; a bit is cleared only by takeHeldKeys, and
     * only for keys also marked in releasedKeys.
     */
    private int heldKeys;
    /**
     * Keys released since the last takeHeldKeys call; that call applies them to heldKeys.
     */
    private int releasedKeys;
    private MusicPlayer music;
    /**
     * Baseline of the first story line; it starts at the screen height and decreases by
     * storyScrollSpeed each frame.
     */
    private short storyY;
    private short storyX;
    private byte storyScrollSpeed;
    /**
     * Negative total height of the story text; reaching it ends the story.
     */
    private short storyEndY;

    private byte defaultSpacing = 50;
    private byte spacing = 50;
    private boolean storyStarted;

    /**
     * Initialize menu screen and assemble menu entries.
     * 初始化标题界面、拼装菜单项。
     */
    public MenuScreen() {
        // Builds the entries in display order. Optional entries are added only when their flags
        // are set, so positions vary and entries are later matched by text, not by index.
        Vector v = new Vector();
        v.addElement("\u5f00\u59cb\u65c5\u7a0b");
        v.addElement("\u7ee7\u7eed\u65c5\u7a0b");
        v.addElement("\u6e38\u620f\u5e2e\u52a9");
        // The settings entry and its music toggle exist only when music is allowed; otherwise the
        // settings list holds just the return entry.
        if (GameMIDlet.self.allowMusic) {
            v.addElement("\u6e38\u620f\u8bbe\u7f6e");
            settingsItems = new String[]{"\u97f3\u4e50\u5f00\u5173", "\u8fd4\u56de"};
        } else {
            settingsItems = new String[]{"\u8fd4\u56de"};
        }
        if (GameState.hasArchiveUpload) {
            v.addElement("\u5b58\u6863\u4e0a\u4f20");
        }
        if (GameState.hasDownloadRecord) {
            v.addElement("\u8bb0\u5f55\u4e0b\u8f7d");
        }
        // The notice text becomes an entry unless it ends with the marker character.
        if (!GameState.noticeText.endsWith("无")) {
            v.addElement(GameState.noticeText.toString());
        }
        v.addElement("\u5173\u4e8e\u6211\u4eec");
        v.addElement("\u9000\u51fa\u6e38\u620f");
        System.out.println(new StringBuffer().append("v.size()=").append(v.size()).toString());
        // Copies the Vector into an array of the same size, e.g. five entries when music is not
        // allowed, no optional flag is set and the notice ends with the marker.
        int n = v.size();
        menuItems = new String[n];
        for (int i = 0; i < n; i++) {
            menuItems[i] = v.elementAt(i).toString();
        }
    }

    /**
     * Launch resource preloading, switch to intro state.
     * 启动资源预载，转入片头状态。
     */
    public final void start() {
        // The loader receives this screen; while the state is intro, paint reveals the sword image
        // as fadeTarget rises.
        new ScreenLoader(this);
        state = STATE_INTRO;    //进入片头
    } 

    /**
     * Adjust story scroll speed and help/about scrolling from held keys.
     * 根据按住的按键调整剧情滚动速度及帮助/关于页面的滚动。
     */
    private void updateScroll()
    { 
        // In the story, holding the key with mask 0x100 (code 8) or 64 (code 6) raises the speed
        // from 1 to 10 pixels per frame, or from 10 to 40 on the model string checked here.
        if (state == STATE_STORY) {
            // Each takeHeldKeys call also drops released keys, so the second test sees the mask
            // left by the first.
            if ((takeHeldKeys() & 0x100) != 0 || (takeHeldKeys() & 64) != 0) {
                if (GameMIDlet.self.model.equals("N7370")) {
                    storyScrollSpeed = 40;
                } else {
                    storyScrollSpeed = 10;
                }
                return;
            } else {
                if (GameMIDlet.self.model.equals("N7370")) {
                    storyScrollSpeed = 10;
                } else {
                    storyScrollSpeed = 1;
                }
                return;
            }

        }
        if (state == STATE_HELP) { 
            // Mask 2 is code 1; scrolling up stops at offset 0.
            if ((takeHeldKeys() & 2) != 0) {//上
                if (helpScroll < 0) {
                    helpScroll += 4;
                }
                return;
            }
            if ((takeHeldKeys() & 64) != 0) { //下
                // Scrolls down only while the text bottom (one font height, plus 5, plus all
                // lines, plus the offset) lies below the screen. With h 12, 30 lines and height
                // 208 the bottom starts at 377, and the offset stops at -172, where the bottom is
                // 205.
                if (GraphicsUtil.font.getHeight() + 5 + GraphicsUtil.font.getHeight() * helpLines.length + helpScroll > GameState.screenHeight) {
                    helpScroll -= 4;
                }
            }
            return;
        }
        // About scrolls with the same keys and limits as help.
        if (state == STATE_ABOUT) {
            if ((takeHeldKeys() & 2) != 0) {//上
                if (aboutScroll < 0) {
                    aboutScroll += 4;
                }
            } else if ((takeHeldKeys() & 64) != 0) { //下
                if (GraphicsUtil.font.getHeight() + 5 + GraphicsUtil.font.getHeight() * aboutLines.length + aboutScroll > GameState.screenHeight) {
                    aboutScroll -= 4;
                }
            }
        }

    }

    /**
     * Handle keys for intro skipping, menu selection, and pagination.
     * 处理片头跳过、菜单选择与翻页等按键逻辑。
     */
    protected final void keyPressed(int keyCode) {
        // KeyMapper codes drive each state, and code 8 confirms in most of them. At the end, the
        // mapped code also feeds the held-key mask.
        int mapped = KeyMapper.mapKey(keyCode);
        // Confirm skips the title animation, rewinding it to action 0 facing 1 before the menu
        // appears.
        if (state == STATE_TITLE_ANIM) {
            switch (mapped) {
                case 8:
                {
                    if (animation != null) {
                        animation.setFacing(1);
                        animation.setAction(0);
                    }
                    state = STATE_TITLE_MENU;  //标题动画结束状态
                    break;
                }
            }
        } else if (state == STATE_TITLE_MENU) {
            switch (mapped) {
                // Code 2 steps back, wrapping from the first entry to the last. If it lands on the
                // save-dependent entry with no save, it steps once more, e.g. from index 2 to 1
                // and then 0.
                case 2: {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        if (!visibleItems[selectedIndex].equals("\u7ee7\u7eed\u65c5\u7a0b") ? false : !hasSave) //隐藏继续游戏
                        {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                            } else {
                                selectedIndex = (byte) (visibleItems.length - 1);
                            }
                        }
                    } else {
                        selectedIndex = (byte) (visibleItems.length - 1); // 翻到最后选项
                    }
                    break;
                }
                // Code 5 mirrors code 2 forward, wrapping to 0; with no save, a step from index 0
                // skips index 1 and lands on 2.
                case 5: {
                    if (selectedIndex < visibleItems.length - 1) {
                        selectedIndex++;
                        if (!visibleItems[selectedIndex].equals("\u7ee7\u7eed\u65c5\u7a0b") ? false : !hasSave) {
                            if (selectedIndex < visibleItems.length - 1) {
                                selectedIndex++;
                            } else {
                                selectedIndex = 0;
                            }
                        }
                    } else {
                        selectedIndex = 0; //翻到第一个选项
                    }
                    break;
                }
                case 8: {
                    // Starting a new journey resets the story scroll: the text begins at the
                    // screen bottom and ends after moving up its full height, e.g. 20 lines of 12
                    // pixels end at -240.
                    if (visibleItems[selectedIndex].equals("\u5f00\u59cb\u65c5\u7a0b")) {
                        storyScrollSpeed = 1;
                        storyX = 5;
                        storyY = GameState.screenHeight;
                        storyEndY = (short) (-(storyLines.length * GraphicsUtil.font.getHeight()));
                        state = STATE_STORY; //剧情状态
                        storyStarted = false;
                    } else if (visibleItems[selectedIndex].equals("\u7ee7\u7eed\u65c5\u7a0b")) {
                        
                        // Without a save the entry does nothing and the state stays on the menu.
                        if (hasSave) { //判断是否存在游戏存档
                            // Music is released and the scene cleared before the saved state is
                            // restored and savedMapId is entered.
                            state = STATE_NONE;
                            GameCanvas.nextScreen = 4;
                            if (music != null) {
                                music.pause();
                                music.release();
                                music = null;
                            }
                            if (GameCanvas.instance.game == null) {
                                System.out.println("CONTINUE");
                                GameCanvas.instance.game = new GameScreen();
                            }
                            GameScreen gs = GameCanvas.instance.game;

                            GameCanvas.instance.game.scene = null;
                            GameState.restoreSavedGame();
                            gs.enter(GameState.savedMapId);
                        }
                    } else if (visibleItems[selectedIndex].equals("\u65f6\u5149\u65c5\u884c")) { // 时光旅行
                        // Requires the win save found by loadResources. It resets the party
                        // instead of restoring the save, then enters savedMapId.
                        if (hasTimeSave) {
                            state = STATE_NONE;
                            GameCanvas.nextScreen = 4;
                            if (GameCanvas.instance.game == null) {
                                GameCanvas.instance.game = new GameScreen();
                            }
                            GameScreen gs = GameCanvas.instance.game;

                            GameCanvas.instance.game.scene = null;
                            GameState.resetParty();
                            gs.enter(GameState.savedMapId);
                        }
                    } else if (visibleItems[selectedIndex].equals("\u6e38\u620f\u5e2e\u52a9")) {
                        state = STATE_HELP;  //跳转帮助
                    } else if (visibleItems[selectedIndex].equals("\u5173\u4e8e\u6211\u4eec")) {
                        state = STATE_ABOUT;
                    } else if (visibleItems[selectedIndex].equals("\u6e38\u620f\u8bbe\u7f6e")) {
                        state = STATE_SETTINGS;
                    } else if (visibleItems[selectedIndex].equals("\u9000\u51fa\u6e38\u620f")) {
                        // Exit mode 1 shows a confirmation page; any other mode destroys the
                        // MIDlet at once.
                        if (GameState.exitMode == 1) {
                            state = STATE_EXIT_CONFIRM;
                        } else {
                            try {
                                GameMIDlet.self.destroyApp(true);
                            } catch (MIDletStateChangeException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }        
                    else if (visibleItems[selectedIndex].equals("\u5b58\u6863\u4e0a\u4f20")) {
                        // Upload and download both open the account screen and then set the net
                        // menu's pending mode, 5 or 6.
                        GameMIDlet.self.showAccountScreen();
                        GameCanvas.instance.netMenu.pendingMode = 5;
                    } else if (visibleItems[selectedIndex].equals("\u8bb0\u5f55\u4e0b\u8f7d")) {
                        GameMIDlet.self.showAccountScreen();
                        GameCanvas.instance.netMenu.pendingMode = 6;
                    } else {
                        // Any entry not matched above, such as the notice, opens homeUrl.
                        GameMIDlet.self.openUrl(GameState.homeUrl);
                    }        
                    break;
                }
            }
        } else if (state == STATE_HELP) {
            // Only the right soft key leaves help; scrolling goes through the held-key mask
            // instead.
            if (mapped == KeyMapper.KEY_SOFT_RIGHT) {
                state = STATE_TITLE_MENU;//右软键返回
            }
        } else if (state == STATE_ABOUT) {
            if (mapped == KeyMapper.KEY_SOFT_RIGHT) {
                state = STATE_TITLE_MENU;//右软键返回
            }
        } else if (state == STATE_SETTINGS) {
            if (mapped == 8) {
                // Confirming the music entry flips playMusic. Turning it on creates the player if
                // needed and replays the title track at inbattleVolume; turning it off pauses and
                // releases the player.
                if (settingsItems[settingsIndex].equals("\u97F3\u4E50\u5F00\u5173")) {
                    GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
                    if (GameMIDlet.self.playMusic) {
                        if (music == null) {
                            music = new MusicPlayer();
                        }
                        music.load("/music/title.mid");
                        music.setVolume(GameState.inbattleVolume);
                        music.play();
                    } else {
                        music.pause();
                        music.release();
                    }
                } else if (settingsItems[settingsIndex].equals("\u8FD4\u56DE")) {
                    state = STATE_TITLE_MENU;
                }
            } else if (mapped == KeyMapper.KEY_SOFT_RIGHT) {
                state = STATE_TITLE_MENU;
            } else if (mapped == 1) {
                // Codes 1 and 6 move the settings selection without wrapping.
                if (settingsIndex > 0) {
                    settingsIndex--;
                }
            } else if (mapped == 6 && settingsIndex < settingsItems.length - 1) {
                settingsIndex++;
            }
        } else if (state == STATE_LOADING) {
            // Any key press here, mapped or not, drops the title animation, releases music and
            // starts the cutscene from action 0.
            animation = null;
            
            if (GameMIDlet.self.debug) {
                System.out.println("准备载入新游戏");
            }
            
            
            if (music != null) {
                music.pause();
                music.release();
                music = null;
            }
            state = STATE_CUTSCENE;
            if (cartoonAnimation != null) {
                cartoonAnimation.setFacing(1);
                cartoonAnimation.setAction(0);
            }
        } else if (state == STATE_CUTSCENE) {
            // Confirm skips the cutscene; paint runs the same hand-off when the cutscene reaches
            // its last frame.
            if (cartoonAnimation != null && mapped == 8) {
                cartoonAnimation = null;
                // Garbage collection and a 200 ms pause run before the game screen is created; the
                // screen is initialized only when newly made.
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                GameCanvas.nextScreen = 4;
                if (GameCanvas.instance.game == null) {
                    GameCanvas.instance.game = new GameScreen();
                    GameCanvas.instance.game.init();
                }
            }
        } else if (state == STATE_EXIT_CONFIRM) {
            if (mapped == KeyMapper.KEY_SOFT_LEFT) {
                try {
                    GameMIDlet.self.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            } else if (mapped == KeyMapper.KEY_SOFT_RIGHT) {
                GameMIDlet.self.openUrl(GameState.exitUrl);
                try {
                    GameMIDlet.self.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Records the press as bit 1<<code, e.g. code 6 gives 64, and clears any pending release
        // of that key. The call below then applies pending releases of other keys.
        if (mapped != 0) {
            int keyBit = 1 << mapped;
            heldKeys |= keyBit;
            releasedKeys &= ~keyBit;
            takeHeldKeys();
        }
    }

    /**
     * Update key release state.
     * 更新抬起按键状态。
     */
    protected final void keyReleased(int keyCode) {
        int mapped;
        // Marks the key released; its bit stays in heldKeys until the next takeHeldKeys call, so a
        // quick tap between frames is still seen once.
        if ((mapped = KeyMapper.mapKey(keyCode)) != 0) {
            releasedKeys |= 1 << mapped;
            takeHeldKeys();
        }
    }

    /**
     * Snapshot and reset current key state.
     * 快照并清空当前按键状态。
     */
    private int takeHeldKeys() {
        // Returns the mask from before clearing, so a key pressed and released since the last call
        // reads as held this once, e.g. held 64 and released 64 returns 64 and leaves 0.
        int keys = heldKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        return keys;
    }

    /**
     * Draw and animate menu screen contents based on state.
     * 根据状态绘制并动画化标题页内容。
     */
    public final void paint(Graphics g) {
        // Scroll speeds and offsets update before drawing; help and about call this again below,
        // so their offset can move twice per frame.
        updateScroll(); //卷屏逻辑
        if (GameCanvas.instance.frameCount % 3 == 0) { // 过渡
            if (blinkFrame == 0) {
                blinkFrame = 5;
            } else {
                blinkFrame = 0;
            }
        }
        // The first pass advances the state: the title animation steps every third frame until its
        // last frame, then rewinds and shows the menu.
        if (state == STATE_TITLE_ANIM) {
            if (animation != null) {
                if (animation.getFrameIndex() < animation.getFrameCount(animation.getAction()) - 1) {
                    if (GameCanvas.instance.frameCount % 3 == 0) {
                        animation.advanceFrame();
                    }
                } else {
                    animation.setFacing(1);
                    animation.setAction(0);
                    state = STATE_TITLE_MENU; //进入标题菜单
                }
            }
        } else if (state == STATE_TITLE_MENU) {
            // On the menu the animation keeps stepping every third frame, so animation must be
            // non-null here.
            if (GameCanvas.instance.frameCount % 3 == 0) {
                animation.advanceFrame();
            }
        } else if (state == STATE_EMPTY) {
        } else if (state == STATE_STORY) { // 剧情动画
            // The story moves up by storyScrollSpeed pixels per frame and hands over to loading
            // when storyY reaches storyEndY.
            storyY -= storyScrollSpeed; //滚动行数
            if (storyY <= storyEndY) {
                state = STATE_LOADING; //剧情结束，自动进入下个状态
            }
        } else if (state == STATE_CUTSCENE) { //播放过场动画，结束后进入游戏
            // When the cutscene reaches its last frame, the same hand-off as the confirm key runs.
            if (cartoonAnimation != null) {
                if (cartoonAnimation.getFrameIndex() < cartoonAnimation.getFrameCount(cartoonAnimation.getAction()) - 1) {
                    if (GameCanvas.instance.frameCount % 3 == 0) {
                        cartoonAnimation.advanceFrame();
                    }
                } else {
                    cartoonAnimation = null;
                    System.gc();
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    GameCanvas.nextScreen = 4;
                    if (GameCanvas.instance.game == null) {
                        GameCanvas.instance.game = new GameScreen();
                        GameCanvas.instance.game.init();
                    }
                }
            }
        }

        // The second pass draws: the whole canvas clip is cleared to black, then drawing is
        // limited to the game screen area.
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.instance.clipWidth, GameCanvas.instance.clipHeight);
        g.fillRect(0, 0, GameCanvas.instance.clipWidth, GameCanvas.instance.clipHeight);
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight); // 设置绘制界限
        int i = 0;
        if (state == STATE_INTRO) {
            if (swordRedImage != null) {
                // The clip width is the image width times fadeLevel/100, e.g. 24 of 80 pixels at
                // level 30, so the red image appears left to right. The plain image is then drawn
                // unclipped; anchor 3 centres both.
                g.setClip(GameState.screenWidth / 2 - swordRedImage.getWidth() / 2, GameState.screenHeight / 2 - swordRedImage.getHeight() / 2, swordRedImage.getWidth() * fadeLevel / 100, swordRedImage.getHeight());
                g.drawImage(swordRedImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            }
            if (swordImage != null) {
                g.drawImage(swordImage, GameState.screenWidth / 2, GameState.screenHeight / 2, 3);
            }
            // fadeLevel climbs 10 per frame and is clamped to fadeTarget, so it never passes the
            // load progress.
            if (fadeLevel < fadeTarget) {
                fadeLevel += 10; //加10转场动画，红色剑
                if (fadeLevel > fadeTarget) {
                    fadeLevel = fadeTarget; //回归动画
                }
            }
            // Leaving the intro resets the fade and drops both sword images.
            if (introDone && fadeLevel >= 100) { // 仅在图片加载/淡入完成后才进入菜单
                fadeTarget = 0;
                fadeLevel = 0;
                swordRedImage = null;
                swordImage = null;
                state = STATE_TITLE_ANIM;
            }
        } else if (state == STATE_TITLE_ANIM) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight); //精灵状态标题界面播放
            if (animation != null) {
                animation.x = (short) (GameState.screenWidth / 2);
                animation.y = (short) (GameState.screenHeight / 2);
                animation.draw(g);
            }
        } else if (state == STATE_TITLE_MENU) //标题播放结束状态
        {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            if (animation != null) {
                animation.x = (short) (GameState.screenWidth / 2);
                animation.y = (short) (GameState.screenHeight / 2);
                animation.draw(g);
            }
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            int h = GraphicsUtil.font.getHeight();
            // Only the selected entry is drawn, 48 pixels below centre for width 128, 62 for 176,
            // and 109 otherwise; anchor 17 is top with horizontal centre.
            if (GameState.screenWidth == 128) {
                GraphicsUtil.drawHighlightText(g, visibleItems[selectedIndex], GameState.screenWidth / 2, GameState.screenHeight / 2 + 48, 6871284, 535632, 17);
            } else if (GameState.screenWidth == 176) {
                GraphicsUtil.drawHighlightText(g, visibleItems[selectedIndex], GameState.screenWidth / 2, GameState.screenHeight / 2 + 62, 6871284, 535632, 17);
            } else if (GameState.screenWidth == 240) {
                GraphicsUtil.drawHighlightText(g, visibleItems[selectedIndex], GameState.screenWidth / 2, GameState.screenHeight / 2 + 109, 6871284, 535632, 17);
            } else {
                GraphicsUtil.drawHighlightText(g, visibleItems[selectedIndex], GameState.screenWidth / 2, GameState.screenHeight / 2 + 109, 6871284, 535632, 17);
            }
        } else if (state == STATE_HELP) { // 帮助
            updateScroll(); //独立的滚动函数
            g.setColor(0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0xFFFF00);
            g.drawString("\u6e38\u620f\u5e2e\u52a9", GameState.screenWidth / 2, 3 + helpScroll, 17); //标题
            g.setColor(0xFFFFFF);
            int h = GraphicsUtil.font.getHeight();
            for (i = 0; helpLines != null && i < helpLines.length; i++) {
                // Line i is drawn top-left at h+5+h*i plus the offset, below the title drawn at 3
                // plus the offset.
                g.drawString(helpLines[i], 5, h + 5 + h * i + helpScroll, 20);
            }

            if (GameState.useTouchScreen) //触屏图片
            {
                // The return image is loaded on the first frame and drawn from the next one on,
                // anchored bottom-left (36).
                if (returnImage == null) {
                    returnImage = GraphicsUtil.loadImage("/sys/return.ps");

                } else {
                    g.drawImage(returnImage, 2, GameState.screenHeight, 36);
                }
            }
        } else if (state == STATE_ABOUT) {
            updateScroll();
            g.setColor(0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0xFFFF00);
            g.drawString("\u5173\u4e8e\u6211\u4eec", GameState.screenWidth / 2, 3 + aboutScroll, 17);
            g.setColor(0xFFFFFF);
            int h = GraphicsUtil.font.getHeight();
            for (i = 0; aboutLines != null && i < aboutLines.length; i++) {
                g.drawString(aboutLines[i], 5, h + 5 + h * i + aboutScroll, 20);
            }
            if (GameState.useTouchScreen) {
                if (returnImage == null) {
                    returnImage = GraphicsUtil.loadImage("/sys/return.ps");
                } else {
                    g.drawImage(returnImage, 2, GameState.screenHeight, 36);
                }
            }
        } else if (state == STATE_SETTINGS) {
            g.setColor(0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setColor(0xFFFF00);
            g.drawString("\u6e38\u620f\u8bbe\u7f6e", GameState.screenWidth / 2, 3, 17);
            for (i = 0; settingsItems != null && i < settingsItems.length; i++) {
                if (settingsIndex == i) {
                    g.setColor(0xFFFF00);
                } else {
                    g.setColor(0xFFFFFF);
                }
                // Entries start two font heights above the centre, one row each; anchor 33 is
                // bottom with horizontal centre.
                g.drawString(settingsItems[i], GameState.screenWidth / 2, GameState.screenHeight / 2 - (GraphicsUtil.fontHeight << 1) + GraphicsUtil.fontHeight * i, 33);
                if (GameMIDlet.self.allowMusic) {
                    g.setColor(0xFFFFFF);
                    // The on/off label sits beside the first row, shifted by the width of a fixed
                    // label, and is drawn again on each pass of the loop.
                    g.drawString(GameMIDlet.self.playMusic ? "\u5F00" : "\u5173", GameState.screenWidth / 2 + GraphicsUtil.font.stringWidth("\u58F0\u97F3\u5F00\u5173"), GameState.screenHeight / 2 - (GraphicsUtil.fontHeight << 1), 33);
                }
            }
            if (GameState.useTouchScreen) {
                if (returnImage == null) {
                    returnImage = GraphicsUtil.loadImage("/sys/return.ps");
                } else {
                    g.drawImage(returnImage, 2, GameState.screenHeight, 36);
                }
            }
        } else if (state == STATE_EMPTY) {
        } else if (state == STATE_STORY) {
            updateScroll();
            g.setColor(0);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
            int h = GraphicsUtil.font.getHeight();
            g.setColor(0xFFFFFF);
            for (i = 0; storyLines != null && i < storyLines.length; i++) {
                // Lines are bottom-anchored at storyY + h*i, so the block scrolls up from the
                // screen bottom.
                g.drawString(storyLines[i], storyX, storyY + h * i, 36);
            }
        } else if (state == STATE_LOADING) {
            // The start image is loaded on the first loading frame and drawn from the next one on,
            // bottom-centred one font height above the screen bottom.
            if (startImage == null) {
                startImage = GraphicsUtil.loadImage("/sys/kaishi.ps");
            } else {
                g.drawImage(startImage, GameState.screenWidth / 2, GameState.screenHeight - GraphicsUtil.fontHeight, 33);
            }
        } else if (state == STATE_CUTSCENE) {
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            if (cartoonAnimation != null) {
                cartoonAnimation.x = (short) (GameState.screenWidth / 2);
                cartoonAnimation.y = (short) (GameState.screenHeight / 2);
                cartoonAnimation.draw(g);
            }
        } else if (state == STATE_EXIT_CONFIRM) {
            g.setColor(0xFFFFFF);

            // The message is wrapped to the width minus 15 and centred vertically: its height is
            // (lines+1)*h+10, e.g. 3 lines of 12 give 58 and a top of 75 on a 208-pixel screen.
            String[] lines = GraphicsUtil.wrapText(GameState.exitMessage, GameState.screenWidth - 15);
            short th = (short) ((byte) (lines.length + 1) * GraphicsUtil.font.getHeight() + 10);
            short ty = (short) ((GameState.screenHeight - th) >> 1);
            g.setColor(0xFFFFFF);
            for (i = 0; i < lines.length; i++) {
                g.drawString(lines[i], GameState.screenWidth >> 1, ty + 5 + GraphicsUtil.font.getHeight() * i, 17);
            }

            // Soft-key labels go at bottom-left and bottom-right (anchor 40), matching the
            // soft-key and tap handling.
            g.drawString("\u9000\u51fa", 2, GameState.screenHeight - 2, 36);
            g.drawString("\u786E\u8ba4", GameState.screenWidth - 2, GameState.screenHeight - 2, 40);
        }
    }

    /**
     * 处理触摸点击：离开帮助/关于/设置页面，或回应退出确认。
     */
    public final void pointerPressed(int x, int y) {
        // Any tap leaves help, about or settings.
        if (state == STATE_HELP || state == STATE_ABOUT || state == STATE_SETTINGS) {
            state = STATE_TITLE_MENU;
        } else if (state == STATE_EXIT_CONFIRM) {
            // Taps count only in the bottom strip one font height tall, within 36 pixels of either
            // side: the left exits, the right opens exitUrl and then exits. Other taps are
            // ignored.
            if (x < 36 && y > GameState.screenHeight - GraphicsUtil.font.getHeight()) {
                try {
                    GameMIDlet.self.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            } else if (x > GameState.screenWidth - 36 && y > GameState.screenHeight - GraphicsUtil.font.getHeight()) {
                GameMIDlet.self.openUrl(GameState.exitUrl);
                try {
                    GameMIDlet.self.destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Load animations, texts, save flags and title music.
     * 载入动画、文本、存档标记及标题音乐。
     */
    static void loadResources(MenuScreen menu) {
        // Static so that a loader can fill a given screen; fadeTarget rises to 30, 70, 90 and 100
        // as stages finish, pacing the intro reveal.
        menu.fadeTarget = 0;
        Animation animation = new Animation();
        animation.load("/start/start.ani");
        menu.fadeTarget = 30;
        animation.loadImages("/start/");
        // Images are cut only when the cutSpLibImg flag is set, for both animations.
        if (GameMIDlet.self.cutSpLibImg) {
            animation.cutImages();
        }
        menu.animation = new AnimatedFighter();
        menu.animation.setAnimation(animation);
        menu.animation.x = (short) (GameState.screenWidth / 2);
        menu.animation.y = (short) (GameState.screenHeight / 2);
        Animation cartoonAnim = new Animation(); //预载剧情动画资源
        cartoonAnim.load("/start/cartoon.ani");
        cartoonAnim.loadImages("/start/");
        if (GameMIDlet.self.cutSpLibImg) {
            cartoonAnim.cutImages();
        }
        menu.cartoonAnimation = new AnimatedFighter();
        menu.cartoonAnimation.setAnimation(cartoonAnim);
        menu.cartoonAnimation.x = (short) (GameState.screenWidth / 2);
        menu.cartoonAnimation.y = (short) (GameState.screenHeight / 2);
        menu.fadeTarget = 70;
        // The story text between its markers is wrapped to the width minus 10 at CRLF; the source
        // strings are set to null once wrapped.
        menu.storyText = GraphicsUtil.getSection(GraphicsUtil.readText("/txt/story.txt"), "startStory:", "startStoryEnd");
        menu.storyLines = GraphicsUtil.wrapText(menu.storyText, "\r\n", GameState.screenWidth - 10); //自动换行
        menu.storyText = null;
        String aboutFile = GraphicsUtil.readText("/txt/about.txt");
        menu.helpText = GraphicsUtil.getSection(aboutFile, "help:", "helpEnd");
        menu.helpLines = GraphicsUtil.wrapText(menu.helpText, "\r\n", GameState.screenWidth - 10);
        menu.helpText = null;
        // The about text comes from GameState, while help and tips come from the about file.
        menu.aboutText = GameState.aboutSource;
        menu.aboutLines = GraphicsUtil.wrapText(menu.aboutText, "\r\n", GameState.screenWidth - 10);
        menu.aboutText = null;
        GameState.tips = GraphicsUtil.readStringList(aboutFile, "rollInfo:", "rollInfoEnd", "=");
        menu.fadeTarget = 90;
        // Check existence of saves.
        // 判断是否有存档
        menu.hasSave = false;
        menu.hasTimeSave = false;
        // A matching store name sets hasSave or hasTimeSave; a null list leaves both false.
        String[] stores = RecordStore.listRecordStores();
        {
            for (int si = 0; stores != null && si < stores.length; si++) {
                if (stores[si].equals(GameState.saveStoreName)) {
                    menu.hasSave = true;
                }
                if (stores[si].equals(GameState.winSaveName)) {
                    menu.hasTimeSave = true;
                }
            }
        }

        // visibleItems shares the menuItems array; menu navigation depends on this assignment.
        menu.visibleItems = menu.menuItems;
        // Title music starts only if enabled, reusing an existing player.
        if (GameMIDlet.self.playMusic) { // 播放主菜单背景音乐
            if (menu.music == null) {
                menu.music = new MusicPlayer();
            }
            menu.music.load("/music/title.mid");
            menu.music.setVolume(GameState.inbattleVolume);
            menu.music.play();
        }
        // 100 is set last, so the intro reveal completes only after everything above has loaded.
        menu.fadeTarget = 100;
    }
}
