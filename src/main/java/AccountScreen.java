/*
 * Runs the in-game account and unlock screens in two halves: a canvas state machine (drawScreen,
 * handleKey, pointerPressed) and LCDUI forms (showPage, commandAction, itemStateChanged) for
 * login, registration and server results. The byte state picks what drawScreen paints and how
 * handleKey reacts, and step picks which form page showPage builds and what the confirm command
 * does next. Confirming a form copies the entered values into static fields, shows the connecting
 * page and calls MsgServerThread.connect with a request code, while canvas-side SMS unlocks start
 * a ChargeTask instead. User name, password and user id persist in a one-record RMS store, read by
 * the constructor and rewritten by saveUserData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Listens both to form commands and to item changes, so the same instance must be set as command
 * listener and item state listener on the form it builds.
 */
public final class AccountScreen implements CommandListener, ItemStateListener {
    private Form form;
    /**
     * Both command fields start non-null because showPage always calls removeCommand on the
     * current instances before building a page; showPage replaces these objects, so commandAction
     * compares against whichever instances were added last.
     */
    private Command backCommand = new Command("返回", 2, 1); // 首次showPage会先removeCommand,模拟器不接受null
    private Command confirmCommand = new Command("确定", 8, 1);
    private TextField inputField;
    private TextField passwordField;
    private TextField confirmField;
    private TextField phoneField;
    private ChoiceGroup loginModeGroup;
    /**
     * Bit mask of held mapped keys, one bit per key value from KeyMapper.mapKey; handleKeyRelease
     * clears bits from it.
     */
    private int heldKeys;
    private int releasedKeys;

    /**
     * Set only by the constructor: 1 when entered with type 3, 2 with type 4, otherwise 0; it
     * decides which canvas screen the soft-right key and touch exit return to, and whether the
     * confirm pages honour soft-right.
     */
    byte mode;
    /**
     * When non-zero, the back command leaves state untouched instead of resetting it to the main
     * menu.
     */
    byte pendingMode;
    /**
     * 0 means login by user name, 1 by user id; it mirrors the selected index of loginModeGroup.
     */
    private byte loginType;
    /**
     * Canvas page: 1 main menu, 2 login/register menu, 3 paid services, 4 SMS unlock menu, 5
     * unlock confirm, 6 paid spend confirm, 7 success, 8 sending, 9 charge detail, 10 failure, as
     * painted by drawScreen.
     */
    byte state;
    /**
     * Where states 7 and 10 return on a key press; it holds 3 or 4 depending on which branch of
     * the main menu was taken.
     */
    private byte nextState;
    /**
     * Form page shown by showPage and the key into commandAction's confirm switch, so it must
     * always match the page currently on screen.
     */
    byte step;

    /**
     * Request code passed to MsgServerThread.connect; static, so the last value stays visible to
     * every instance.
     */
    private static short requestCode = 0;
    /**
     * Each row is {service type, cost}; type indexes the label list in drawScreen and cost is
     * compared with coins before spending. Null means nothing is on offer.
     */
    public static int[][] services;
    private Image coinImage;
    private Image numberImage;

    /**
     * One entry, or two when paid services are enabled; its length bounds selection in state 1 and
     * drives the menu layout.
     */
    private String[] menuItems;
    private String[] userMenuItems = {"登陆", "注册"};
    byte selection;

    public static String announcement;
    public static String userId;
    public static String gameCode = "TOH";
    static String userName = "";
    static String password = "";
    static String confirmPassword = "";
    static String phone = "";
    public static int coins;
    public static int payType;
    /**
     * 1-based index into GameState.chargeTexts and detailTexts, set from the SMS menu selection; 0
     * after a cancel.
     */
    public static int recordIndex;
    public static int payAmount;
    public boolean requestPending;
    public static String errorMessage = "";
    public static short userLevel;
    public static short requiredLevel;
    public static String retryHint;
    private static String recordStoreName = "TalesOfHeroUser";
    private boolean tipFinished;
    /**
     * Pixels the current tip has moved left; resetting it to 0 restarts the scroll from the right
     * edge.
     */
    int scrollX = 0;
    private int scrollRepeatsDone = 0;
    private long lastTipTime;
    /**
     * Milliseconds between the end of one rotating tip and the start of the next.
     */
    private long tipInterval = 5000;
    private String[] tips = {"您可以用收费来换取游戏当中的服务（武器、装备或其它），赶紧登陆吧", "您可以去蓝海wap网http://wap.portal.example发帖获得收费或者查看您的用户ID号"};
    private int scrollSpeed = 2;
    private int scrollRepeats = 1;
    String currentTip;
    private boolean tipShowing;
    private int tipIndex;

    /**
     * Entry type 3 opens the login/register menu in mode 1, type 4 opens the main menu in mode 2;
     * any other value leaves mode and state at 0, which no canvas page handles.
     */
    public AccountScreen(byte entryType) {
        if (entryType == 3) {
            mode = 1;
            state = 2;
        } else if (entryType == 4) {
            mode = 2;
            state = 1;
        }
        // With paid services off the main menu has one item, so selection can never reach the
        // branch that opens the login/register menu.
        if (GameState.paidServiceEnabled == 1) {
            menuItems = new String[]{"破解服务", "收费服务"};
        } else {
            menuItems = new String[]{"破解服务"};
        }

        RecordStore rs = null;
        RecordEnumeration re = null;
        byte[] raw = null;

        // Load the saved user name, password and user id, if any
        try {
            // Opening with create set to false throws RecordStoreNotFoundException on first run;
            // it is caught below, raw stays null and the static credentials keep their defaults.
            rs = RecordStore.openRecordStore(recordStoreName, false);
            re = rs.enumerateRecords(null, null, false);
            // Only the first enumerated record is read; saveUserData recreates the store each time
            // so it never holds more than one record.
            if (re.hasNextElement()) {
                int i = re.nextRecordId();
                raw = rs.getRecord(i);
            }
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        if (raw != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream dis = new DataInputStream(bais);
            try {
                // The read order user name, password, user id must match the write order in
                // saveUserData, since readUTF takes length-prefixed strings in sequence.
                userName = dis.readUTF();
                password = dis.readUTF();
                userId = dis.readUTF();
                // The store is closed here only after all three strings are read; when no record
                // was found this block is skipped.
                rs.closeRecordStore();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreFullException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        TouchButtons.setActiveButton(2);
    }

    /**
     * Maps the raw key through KeyMapper and acts on the current state; every branch either moves
     * selection within its page or changes state, and drawScreen reflects the change on the next
     * paint.
     */
    protected final void handleKey(int key) {
        int gameKey = KeyMapper.mapKey(key);
        switch (state) {
            case 1:
                // Mapped key 8 acts on the highlighted item: item 0 goes to the SMS unlock menu,
                // the other to login/register, and nextState records which list states 7 and 10
                // should return to.
                if (gameKey == 8) {
                    if (selection == 0) {
                        selection = 0;
                        state = 4;
                        nextState = 4;
                    } else {
                        selection = 0;
                        state = 2;
                        nextState = 3;
                    }
                } else if (gameKey == 1) {
                    selection = 0;
                } else if (gameKey == 6) {
                    // Clamped at the last index, so with two items selection stops at 1.
                    if (selection < menuItems.length - 1) {
                        selection += 1;
                    }
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT) {
                    TouchButtons.setActiveButton(1);
                    GameMIDlet.disp.setCurrent(GameCanvas.instance);
                    GameCanvas.nextScreen = 4;
                }
                break;
            case 2:
                if (gameKey == 8) {
                    // Selection 0 builds a fresh login form, 1 a registration form; a new Form is
                    // created each time so showPage always starts from a titled, empty form.
                    if (selection == 0) {
                        step = 1;
                        this.form = new Form("用户登入");
                        showPage(step);
                    } else {
                        step = 2;
                        this.form = new Form("用户注册");
                        showPage(step);
                    }
                } else if (gameKey == 1) {
                    selection = 0;
                } else if (gameKey == 6) {
                    selection = 1;
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT) {
                    if (mode == 1) {
                        GameMIDlet.disp.setCurrent(GameCanvas.instance);
                        GameCanvas.nextScreen = 3;
                    } else if (mode == 2) {
                        GameMIDlet.disp.setCurrent(GameCanvas.instance);
                        GameCanvas.nextScreen = 4;
                    }
                }
                break;
            case 3:
                if (gameKey == 8) {
                    // Spending is gated in order: user level, then the use limit on
                    // GameState.subMode, then whether any service exists, then whether coins cover
                    // the cost. Example: coins 50 and services[selection] = {1, 30} set payType 1,
                    // payAmount 30 and open the confirm page, state 6.
                    if (userLevel >= requiredLevel) {
                        if (GameState.subMode >= 2) {
                            // Setting currentTip with scrollX at 0 makes drawScreen scroll this
                            // message in place of the rotating tips.
                            currentTip = "此游戏限制收费功能只可使用2次";
                            scrollX = 0;
                        } else if (services == null) {
                            // no service has been offered yet
                            break;
                        } else if (coins >= services[selection][1]) {
                            payType = services[selection][0];
                            payAmount = services[selection][1];
                            selection = 0;
                            state = 6;
                        } else {
                            currentTip = "收费不足!";
                            scrollX = 0;
                        }
                    } else {
                        currentTip = new StringBuffer().append("您的蓝海社区用户等级:").append(userLevel).append("级,当前破解所需的用户等级").append(requiredLevel).append("级,请多多参与蓝海wap网活动来提升等级!").toString();
                        scrollX = 0;
                    }
                } else if (gameKey == 1) {
                    if (selection > 0) {
                        --selection;
                    }
                } else if (gameKey == 6) {
                    // The null check comes first because services may be unset while this page is
                    // open.
                    if (services != null && selection < services.length - 1) {
                        ++selection;
                    }
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT) {
                    selection = 0;
                    state = 2;
                }
                break;
            case 4:
                if (gameKey == 8) {
                    // Selection 0 or 1 becomes recordIndex 1 or 2, which states 5 and 9 use minus
                    // one to index the text tables.
                    recordIndex = selection + 1;
                    selection = 0;
                    state = 5;
                } else if (gameKey == 1) {
                    selection = 0;
                } else if (gameKey == 6) {
                    selection = 1;
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT && mode == 2) {
                    selection = 0;
                    state = 1;
                }
                break;
            case 5:
                if (gameKey == 8) {
                    // Selection 0 moves on to the charge detail page (state 9); selection 1
                    // cancels, clears recordIndex and goes back to the SMS menu.
                    if (selection == 0) {
                        selection = 0;
                        state = 9;
                    } else {
                        selection = 0;
                        recordIndex = 0;
                        state = 4;
                    }
                } else if (gameKey == 2) {
                    selection = 0;
                } else if (gameKey == 5) {
                    selection = 1;
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT && mode == 2) {
                    selection = 0;
                    state = 4;
                }
                break;
            case 6:
                if (gameKey == 8) {
                    if (selection == 0) {
                        // Request 6 spends coins on the chosen service; state 8 shows the sending
                        // page and showPage puts the form for the current step on screen before
                        // connect is called.
                        requestCode = 6;
                        state = 8;
                        MsgServerThread msgServerThread = new MsgServerThread();
                        showPage(step);
                        msgServerThread.connect(requestCode);
                    } else {
                        selection = 0;
                        recordIndex = 0;
                        state = 3;
                    }
                } else if (gameKey == 2) {
                    selection = 0;
                } else if (gameKey == 5) {
                    selection = 1;
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT && mode == 2) {
                    selection = 0;
                    state = 3;
                }
                break;
            case 7:
            case 10:
                // Any mapped key other than 0 leaves the result page for the list recorded in
                // nextState; if nextState is neither 3 nor 4 only selection is reset.
                if (gameKey != 0) {
                    if (nextState == 3) {
                        state = 3;
                        nextState = 3;
                    } else if (nextState == 4) {
                        state = 4;
                        nextState = 4;
                    }
                    selection = 0;
                }
                break;
            case 9:
                if (gameKey == 8) {
                    if (selection == 0) {
                        // The task type is the 1-based recordIndex chosen on the SMS menu; state 8
                        // shows the sending page while it runs.
                        ChargeTask chargeTask = new ChargeTask();
                        chargeTask.type = (byte)recordIndex;
                        chargeTask.start();
                        state = 8;
                    } else {
                        selection = 0;
                        recordIndex = 0;
                        state = 4;
                    }
                } else if (gameKey == 2) {
                    selection = 0;
                } else if (gameKey == 5) {
                    selection = 1;
                } else if (gameKey == KeyMapper.KEY_SOFT_RIGHT && mode == 2) {
                    selection = 0;
                    state = 4;
                }
        }
    }

    /**
     * The back command returns to the canvas and resets selection, step and nextState; the confirm
     * command validates or advances according to step, usually by showing the connecting page and
     * starting a request.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            // Goes back to the touch button set 2 and drops any pending request flag so the canvas
            // screen starts clean.
            AccountScreen accountScreen = this;
            TouchButtons.setActiveButton(2);
            accountScreen.requestPending = false;
            accountScreen.selection = 0;
            accountScreen.step = 0;
            accountScreen.nextState = 0;
            // The menu state is reset only when no pendingMode is set; otherwise the canvas
            // resumes the state it was in.
            if (accountScreen.pendingMode == 0) {
                accountScreen.state = 1;
            }
            GameMIDlet.disp.setCurrent(GameCanvas.instance);
            // The items are removed after the canvas is made current, so the next showPage starts
            // from an empty form.
            accountScreen.form.deleteAll();
        } else if (command == this.confirmCommand) {
            switch (step) {
                case 1:
                    // The password field exists on both login variants and is read first; the
                    // second field depends on loginType.
                    AccountScreen.password = passwordField.getString();
                    if (loginType == 0) {
                        AccountScreen.userName = inputField.getString();
                        // The TextField limits give the upper bounds (14 for the name, 20 for the
                        // password), so these checks only enforce the lower ones. Example: name
                        // "ab" with password "123456" fails on length and shows the 3~14 message.
                        if (!AccountScreen.userName.equals("") && !AccountScreen.password.equals("") && AccountScreen.userName.length() >= 3 && AccountScreen.password.length() >= 6) {
                            step = 7;
                            requestCode = 1;
                            MsgServerThread msgServerThread2 = new MsgServerThread();
                            showPage(step);
                            msgServerThread2.connect(requestCode);
                        } else {
                            // The alert text follows the same order as the checks, so only the
                            // first failing rule is reported.
                            final Alert alert = new Alert("警告", null, null, AlertType.INFO);
                            if (AccountScreen.userName.equals("")) {
                                alert.setString("用户名不能为空");
                            } else if (AccountScreen.password.equals("")) {
                                alert.setString("密码不能为空");
                            } else if (AccountScreen.userName.length() < 3) {
                                alert.setString("请输入3~14位用户名");
                            } else if (AccountScreen.password.length() < 6) {
                                alert.setString("请输入6~20位密码");
                            }
                            alert.setTimeout(3000);
                            GameMIDlet.disp.setCurrent(alert);
                        }
                    } else if (loginType == 1) {
                        // Login by id uses request code 8 and has no minimum length for the id,
                        // only that it is not empty.
                        AccountScreen.userId = inputField.getString();
                        if (!AccountScreen.userId.equals("") && !AccountScreen.password.equals("") && AccountScreen.password.length() >= 6) {
                            step = 7;
                            requestCode = 8;
                            MsgServerThread msgServerThread4 = new MsgServerThread();
                            showPage(step);
                            msgServerThread4.connect(requestCode);
                        } else {
                            final Alert alert = new Alert("警告", null, null, AlertType.INFO);
                            if (AccountScreen.userId.equals("")) {
                                alert.setString("用户ID不能为空");
                            } else if (AccountScreen.password.equals("")) {
                                alert.setString("密码不能为空");
                            } else if (AccountScreen.password.length() < 6) {
                                alert.setString("请输入6~20位密码");
                            }
                            alert.setTimeout(3000);
                            GameMIDlet.disp.setCurrent(alert);
                        }
                    }
                    break;
                case 2:
                    AccountScreen.userName = inputField.getString();
                    AccountScreen.password = passwordField.getString();
                    AccountScreen.confirmPassword = confirmField.getString();
                    AccountScreen.phone = phoneField.getString();
                    // The phone number is stored but never checked, so registration proceeds with
                    // it empty.
                    if (AccountScreen.userName.equals("") || AccountScreen.password.equals("") || AccountScreen.confirmPassword.equals("") || !AccountScreen.password.equals(AccountScreen.confirmPassword) || AccountScreen.userName.length() < 3 || AccountScreen.password.length() < 6 || AccountScreen.confirmPassword.length() < 6) {
                        final Alert alert = new Alert("警告", null, null, AlertType.INFO);
                        if (AccountScreen.userName.equals("")) {
                            alert.setString("用户名不能为空");
                        } else if (AccountScreen.password.equals("")) {
                            alert.setString("密码不能为空");
                        } else if (AccountScreen.confirmPassword.equals("")) {
                            alert.setString("确认密码不能为空");
                        } else if (AccountScreen.userName.length() < 3) {
                            alert.setString("请输入3~14位用户名");
                        } else if (AccountScreen.password.length() < 6) {
                            alert.setString("请输入6~20位密码");
                        } else if (AccountScreen.confirmPassword.length() < 6) {
                            alert.setString("请输入6~20位密码");
                        } else if (!AccountScreen.password.equals(AccountScreen.confirmPassword)) {
                            alert.setString("两次密码不同");
                        }
                        alert.setTimeout(3000);
                        GameMIDlet.disp.setCurrent(alert);
                    } else {
                        // Request 4 registers the entered name, password and phone.
                        step = 7;
                        requestCode = 4;
                        MsgServerThread msgServerThread5 = new MsgServerThread();
                        showPage(step);
                        msgServerThread5.connect(requestCode);
                    }
                    break;
                case 5:
                    // Confirm on the upload page sends request 2; on the download page, below,
                    // request 3.
                    step = 7;
                    requestCode = 2;
                    MsgServerThread msgServerThread6 = new MsgServerThread();
                    showPage(step);
                    msgServerThread6.connect(requestCode);
                    break;
                case 6:
                    step = 7;
                    requestCode = 3;
                    MsgServerThread msgServerThread7 = new MsgServerThread();
                    showPage(step);
                    msgServerThread7.connect(requestCode);
                    break;
                case 8:
                    // The announcement page advances locally to the login success page without a
                    // request.
                    step = 9;
                    showPage(step);
                    break;
                case 9:
                    // Confirm on the login success page sends request 5 and on the coins page
                    // request 7.
                    step = 7;
                    requestCode = 5;
                    MsgServerThread msgServerThread8 = new MsgServerThread();
                    showPage(step);
                    msgServerThread8.connect(requestCode);
                    break;
                case 11:
                    step = 7;
                    requestCode = 7;
                    MsgServerThread msgServerThread9 = new MsgServerThread();
                    showPage(step);
                    msgServerThread9.connect(requestCode);
                    break;
                case 12:
                // Upload and download success pages hand control back to canvas screen 3.
                case 13:
                    GameMIDlet.disp.setCurrent(GameCanvas.instance);
                    GameCanvas.nextScreen = 3;
            }
        }
    }

    /**
     * Only a change to the login mode group matters: the form is rebuilt with the group plus a
     * name or id field and a password field.
     */
    public final void itemStateChanged(Item item) {
        if (item.equals(loginModeGroup)) {
            loginType = (byte)loginModeGroup.getSelectedIndex();
            form.deleteAll();
            form.append(loginModeGroup);
            switch (loginType) {
                case 0:
                    // The fields are refilled from the static values, so text typed but not yet
                    // confirmed is lost when the mode changes; the id field uses the numeric
                    // constraint, the password field the password constraint.
                    inputField = new TextField("用户名", AccountScreen.userName, 14, 0);
                    passwordField = new TextField("密码", AccountScreen.password, 20, 65536);
                    form.append(inputField);
                    form.append(passwordField);
                    break;
                case 1:
                    inputField = new TextField("用户ID", AccountScreen.userId, 14, 2);
                    passwordField = new TextField("密码", AccountScreen.password, 20, 65536);
                    form.append(inputField);
                    form.append(passwordField);
            }
        }
    }

    // Clears the released key from the held-key mask
    protected final void handleKeyRelease(int keyCode) {
        int gameKey;
        if ((gameKey = KeyMapper.mapKey(keyCode)) != 0) {
            // Example: mapped key 8 sets bit 256 in releasedKeys, clears that bit from heldKeys,
            // then releasedKeys goes back to 0; mapped key 0 is ignored.
            releasedKeys |= 1 << gameKey;
            heldKeys &= ~releasedKeys;
            releasedKeys = 0;
        }
    }

    public final void pointerPressed(int pointerX, int pointerY) {
        // Any touch while the spend confirm page is shown switches to button set 2 and resets
        // loginType to name login.
        if (this.state == 6) {
            TouchButtons.setActiveButton(2);
            this.loginType = 0;
        }
        TouchArea entry = TouchButtons.findArea(pointerX, pointerY);
        if (entry != null) {
            // Area type 3 leaves for the canvas screen chosen by mode, synchronized on the canvas
            // so nextScreen and the display change together; type 2 returns to the main menu.
            if (entry.type == 3) {
                synchronized (GameCanvas.instance) {
                    if (this.mode == 1) {
                        GameMIDlet.disp.setCurrent(GameCanvas.instance);
                        GameCanvas.nextScreen = 3;
                    } else if (this.mode == 2) {
                        GameMIDlet.disp.setCurrent(GameCanvas.instance);
                        GameCanvas.nextScreen = 4;
                    }
                }
                TouchButtons.setActiveButton(1);
            } else if (entry.type == 2) {
                this.state = 1;
                this.step = 0;
                this.selection = 0;
                TouchButtons.setActiveButton(2);
            }
        }
    }

    /**
     * Clears the form and both commands, then builds the requested page and makes the form
     * current; the builder for each page creates fresh command objects so commandAction's identity
     * checks match what is on the form.
     */
    public final void showPage(byte page) {
        try {
            this.form.deleteAll();
            // Removing the current instances is why the command fields must never be null.
            this.form.removeCommand(this.confirmCommand);
            this.form.removeCommand(backCommand);
            switch (page) {
                case 1:
                    // The choice group type 1 is an exclusive list; login by name is preselected
                    // to match loginType 0.
                    this.loginModeGroup = new ChoiceGroup("请选择登陆方式", 1);
                    this.loginModeGroup.append("用户名登陆", null);
                    this.loginModeGroup.append("用户ID登陆", null);
                    this.loginType = 0;
                    this.form.append(this.loginModeGroup);
                    this.inputField = new TextField("用户名", AccountScreen.userName, 14, 0);
                    this.passwordField = new TextField("密码", AccountScreen.password, 20, 65536);
                    this.confirmCommand = new Command("确定", 8, 1);
                    backCommand = new Command("返回", 2, 1);
                    this.form.append(this.inputField);
                    this.form.append(this.passwordField);
                    this.form.addCommand(this.confirmCommand);
                    this.form.addCommand(backCommand);
                    // Only the login page registers as item state listener, since only it has the
                    // login mode group.
                    this.form.setItemStateListener(this);
                    break;
                case 2:
                    this.inputField = new TextField("用户名", AccountScreen.userName, 14, 0);
                    this.passwordField = new TextField("密码", AccountScreen.password, 20, 65536);
                    this.confirmField = new TextField("确认密码", AccountScreen.confirmPassword, 20, 65536);
                    // Phone field limited to 11 characters with the phone number constraint.
                    this.phoneField = new TextField("手机号码", AccountScreen.phone, 11, 3);
                    this.confirmCommand = new Command("注册", 8, 1);
                    backCommand = new Command("返回", 2, 1);
                    this.form.append(this.inputField);
                    this.form.append(this.passwordField);
                    this.form.append(this.confirmField);
                    this.form.append(this.phoneField);
                    this.form.append("输入手机号码可获得注册积分奖励");
                    this.form.addCommand(this.confirmCommand);
                    this.form.addCommand(backCommand);
                    break;
                case 3:
                    // Pages reached after a successful server exchange (3, 5, 6, 8, 9) first
                    // persist the current credentials so the next run can prefill them.
                    saveUserData();
                    this.form.setTitle("注册成功");
                    this.form.append(new StringBuffer().append("您的用户ID是:").append(AccountScreen.userId).append(",返回到登陆界面登陆").toString());
                    // Pages 3, 7 and 10 create a new confirm command but add only the back
                    // command, so back is the only action on them.
                    this.confirmCommand = new Command("返回", 2, 1);
                    this.form.addCommand(backCommand);
                    break;
                // Page 4 and unknown pages show an empty form with no commands.
                case 4:
                default:
                    break;
                case 5:
                    saveUserData();
                    this.form.setTitle("游戏记录上传");
                    this.confirmCommand = new Command("确定", 8, 1);
                    backCommand = new Command("返回", 2, 1);
                    // The old group's entries are cleared before a new group replaces it; the new
                    // group is created with a title but no entries.
                    if (this.loginModeGroup != null) {
                        this.loginModeGroup.deleteAll();
                    }
                    this.loginModeGroup = new ChoiceGroup(new StringBuffer().append("欢迎您").append(AccountScreen.userName).append(",确认要上传的记录点吗？").toString(), 1);
                    this.form.append(this.loginModeGroup);
                    this.form.addCommand(this.confirmCommand);
                    this.form.addCommand(backCommand);
                    break;
                case 6:
                    saveUserData();
                    this.form.setTitle("游戏记录下载");
                    if (this.loginModeGroup != null) {
                        this.loginModeGroup.deleteAll();
                    }
                    this.loginModeGroup = new ChoiceGroup(new StringBuffer().append("欢迎您").append(AccountScreen.userName).append(",确认要覆盖的记录点吗？").toString(), 1);
                    this.confirmCommand = new Command("确定", 8, 1);
                    backCommand = new Command("返回", 2, 1);
                    this.form.append(this.loginModeGroup);
                    this.form.addCommand(this.confirmCommand);
                    this.form.addCommand(backCommand);
                    break;
                case 7:
                    this.form.setTitle("连接中");
                    this.form.append("请等待");
                    this.confirmCommand = new Command("返回", 2, 1);
                    this.form.addCommand(backCommand);
                    break;
                case 8:
                    saveUserData();
                    this.confirmCommand = new Command("确定", 8, 1);
                    this.form.setTitle("最新公告");
                    // The announcement text is set outside this code before page 8 is shown.
                    this.form.append(AccountScreen.announcement);
                    this.form.addCommand(this.confirmCommand);
                    break;
                case 9:
                    saveUserData();
                    this.confirmCommand = new Command("确定", 8, 1);
                    this.form.setTitle("登陆成功");
                    this.form.append(new StringBuffer().append("欢迎“").append(AccountScreen.userName).append("”,您的用户ID是:").append(AccountScreen.userId).append(",您的蓝海社区用户等级:").append(AccountScreen.userLevel).append(",是否查看当前收费？").toString());
                    this.form.addCommand(this.confirmCommand);
                    break;
                case 10:
                    this.form.setTitle("连接失败");
                    this.form.append(AccountScreen.errorMessage);
                    // The failure page shows the server error plus a retry hint appended to the
                    // fixed prompt.
                    this.form.append(new StringBuffer().append("请返回重请尝试").append(AccountScreen.retryHint).toString());
                    this.confirmCommand = new Command("返回", 2, 1);
                    this.form.addCommand(backCommand);
                    break;
                case 11:
                    this.confirmCommand = new Command("确定", 8, 1);
                    this.form.setTitle("当前收费");
                    this.form.append(new StringBuffer().append("收费:").append(AccountScreen.coins).append(",是否查看服务？").toString());
                    this.form.addCommand(this.confirmCommand);
                    break;
                case 12:
                    this.confirmCommand = new Command("确定", 8, 1);
                    this.form.setTitle("上传成功");
                    this.form.append("您已成功上传游戏记录!");
                    this.form.addCommand(this.confirmCommand);
                    break;
                case 13:
                    this.confirmCommand = new Command("确定", 8, 1);
                    this.form.setTitle("下载成功");
                    this.form.append("您已成功下载游戏记录!");
                    this.form.addCommand(this.confirmCommand);
            }
            // The listener is set after every page, including the empty default page.
            this.form.setCommandListener(this);
            GameMIDlet.disp.setCurrent(this.form);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Replaces the stored record with the current user name, password and user id
    private static void saveUserData() {
        // Deletes and recreates the store so it holds exactly one record; the constructor reads
        // only the first record.
        RecordStore rs = null;
        try {
            // Opening with create set to true before deleting keeps deleteRecordStore from failing
            // with not-found on the first save.
            rs = RecordStore.openRecordStore(recordStoreName, true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(recordStoreName);
            rs = RecordStore.openRecordStore(recordStoreName, true);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Written in the same order the constructor reads them; writeUTF stores each as a
            // length-prefixed modified UTF-8 string.
            dos.writeUTF(AccountScreen.userName);
            dos.writeUTF(AccountScreen.password);
            dos.writeUTF(AccountScreen.userId);
            byte[] b = baos.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints the canvas page for the current state: a background, a 19-pixel title bar and a body
     * box from y 21, then the page content. Anchor 17 is horizontal centre plus top, 20 is left
     * plus top.
     */
    public final void drawScreen(Graphics graphics) {
        int w = GameState.screenWidth;
        int h = GameState.screenHeight;
        graphics.setColor(9293818);
        graphics.fillRect(0, 0, w, h);
        graphics.setColor(0, 91, 178);
        graphics.fillRoundRect(0, 0, w, 19, 8, 8);
        graphics.setColor(204, 207, 239);
        graphics.drawRoundRect(0, 0, w, 19, 8, 8);
        graphics.setColor(0, 91, 178);
        int y = 21;
        graphics.fillRoundRect(0, y, w, h - 19, 8, 8);
        graphics.setColor(204, 207, 239);
        graphics.drawRoundRect(0, y, w, h - 19, 8, 8);
        int startY;
        switch (this.state) {
            case 1:
                graphics.setColor(16777215);
                graphics.drawString("超级体验", w >> 1, 1, 17);
                // Centres the list vertically, leaving two font heights for the title area.
                // Example: h 208, font height 16, two items: (208 - 64 - 10 - 3) / 2 + 32 = 97, so
                // rows sit at 97 and 123 with a step of font height plus 10.
                startY = (h - (menuItems.length + 2) * GraphicsUtil.fontHeight - (menuItems.length - 1) * 10 - 3) / 2 + 2 * GraphicsUtil.fontHeight;
                for (int i = 0; i < menuItems.length; ++i) {
                    if (i == this.selection) {
                        // The selected row is drawn highlighted and the loop skips the plain draw
                        // for it.
                        GraphicsUtil.drawHighlightText(graphics, menuItems[i], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 14902310, 16777215, 17);
                        continue;
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(menuItems[i], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 17);
                }
                break;
            case 2:
                graphics.setColor(16777215);
                graphics.drawString("用户信息", w >> 1, 1, 17);
                startY = (h - (userMenuItems.length + 2) * GraphicsUtil.fontHeight - (userMenuItems.length - 1) * 10 - 3) / 2 + 2 * GraphicsUtil.fontHeight;
                for (int i = 0; i < userMenuItems.length; ++i) {
                    if (i == this.selection) {
                        GraphicsUtil.drawHighlightText(graphics, userMenuItems[i], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 14902310, 16777215, 17);
                        continue;
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(userMenuItems[i], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 17);
                }
                break;
            case 3:
                graphics.setColor(16777215);
                graphics.drawString("激情收费", w >> 1, 1, 17);
                // Images are loaded once on first paint of this page and reused afterwards.
                if (coinImage == null) {
                    coinImage = GraphicsUtil.loadImage("/sys/coin.ps");
                }
                if (this.numberImage == null) {
                    this.numberImage = GraphicsUtil.loadImage("/sys/white_number.ps");
                }
                // The label index is the service type: types 1 and 2 have text, type 0 and types 3
                // to 11 have empty labels, and types 12 and above fall through to the unknown
                // label.
                String[] items = new String[]{"", new StringBuffer().append("破解").append(GameState.moneyIncome).append("金币").toString(), new StringBuffer().append("破解").append(GameState.level + 1).append("倍经验").toString(), "", "", "", "", "", "", "", "", ""};
                if (services == null) {
                    graphics.drawString("暂无服务", w >> 1, h >> 1, 17);
                } else {
                    startY = (h - (services.length + 2) * GraphicsUtil.fontHeight - (services.length - 1) * 10 - 3) / 2 + 2 * GraphicsUtil.fontHeight;
                    for (int i = 0; i < services.length; ++i) {
                        if (services[i][0] < items.length) {
                            if (i == this.selection) {
                                GraphicsUtil.drawHighlightText(graphics, items[services[i][0]], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 14902310, 16777215, 17);
                            } else {
                                graphics.setColor(16777215);
                                graphics.drawString(items[services[i][0]], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 17);
                            }
                        } else {
                            graphics.setColor(16777215);
                            graphics.drawString("未知功能", w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 17);
                        }
                        // The service cost is drawn right-aligned near the right edge on every
                        // row, whatever its label.
                        GraphicsUtil.drawNumber(graphics, services[i][1], w - 20, startY + i * (GraphicsUtil.fontHeight + 10) + (GraphicsUtil.fontHeight - 5) / 2, numberImage, 4, 5, 24);
                    }
                }
                // Scroll the current tip across the title area, then wait before picking the next one
                if (this.tips != null) {
                    // lastTipTime starts at 0, so the first paint already qualifies; tipIndex is
                    // incremented before the modulo, so the first tip shown is the second in the
                    // list.
                    if (System.currentTimeMillis() - lastTipTime > tipInterval && !tipShowing) {
                        tipIndex = ++this.tipIndex % tips.length;
                        tipShowing = true;
                        currentTip = tips[tipIndex];
                    }
                    // A message set by handleKey uses this same slot; once the interval has passed
                    // with no tip showing, the rotation replaces it.
                    if (currentTip != null) {
                        String text = currentTip;
                        int x = w;
                        y = 21;
                        int speed = this.scrollSpeed;
                        int repeats = this.scrollRepeats;
                        int scrollSpeed = speed;
                        int scrollStartX = x;
                        int scrollY = y;
                        String scrollText = text;
                        Graphics g2 = graphics;
                        AccountScreen accountScreen = this;
                        int scrollWidth = GraphicsUtil.font.stringWidth(scrollText);
                        // Each paint moves the text scrollSpeed pixels left from the right edge.
                        // Example: w 176, text width 300: after 239 paints scrollX is 478, past
                        // 476, so one pass is counted and the text restarts.
                        accountScreen.scrollX += scrollSpeed;
                        boolean scrollComplete = true;
                        // While passes remain the text is drawn and the tip stays; once
                        // scrollRepeatsDone reaches scrollRepeats, scrollComplete stays true and
                        // the tip is cleared.
                        if (accountScreen.scrollRepeatsDone < repeats) {
                            if (accountScreen.scrollX > w + scrollWidth) {
                                ++accountScreen.scrollRepeatsDone;
                                accountScreen.scrollX = 0;
                                scrollComplete = false;
                            } else {
                                scrollStartX = scrollStartX - accountScreen.scrollX;
                                g2.setColor(16777215);
                                g2.drawString(scrollText, scrollStartX, scrollY, 20);
                                scrollComplete = false;
                            }
                        }
                        tipFinished = scrollComplete;
                        // Clearing resets the scroll counters and timestamps the end, so the next
                        // tip waits tipInterval from here.
                        if (tipFinished) {
                            currentTip = null;
                            tipFinished = false;
                            scrollRepeatsDone = 0;
                            scrollX = 0;
                            tipShowing = false;
                            lastTipTime = System.currentTimeMillis();
                        }
                    }
                }
                graphics.drawImage(coinImage, w - 60, h - 13, 20);
                // The coin balance is drawn bottom-right next to the coin image on every paint of
                // this page.
                GraphicsUtil.drawNumber(graphics, AccountScreen.coins, w - 10, h - 10, numberImage, 4, 5, 24);
                break;
            case 4:
                graphics.setColor(16777215);
                graphics.drawString("短信破解", w >> 1, 1, 17);
                // Labels are rebuilt on each paint so they follow the current income and level.
                String[] shortMessageMenuItems = new String[]{new StringBuffer().append("破解").append(GameState.moneyIncome).append("金币").toString(), new StringBuffer().append("破解").append(GameState.level + 1).append("倍经验").toString()};
                startY = (h - (shortMessageMenuItems.length + 2) * GraphicsUtil.fontHeight - (shortMessageMenuItems.length - 1) * 10 - 3) / 2 + 2 * GraphicsUtil.fontHeight;
                for (int i = 0; i < shortMessageMenuItems.length; ++i) {
                    if (i == this.selection) {
                        GraphicsUtil.drawHighlightText(graphics, shortMessageMenuItems[i], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 14902310, 16777215, 17);
                        continue;
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(shortMessageMenuItems[i], w >> 1, startY + i * (GraphicsUtil.fontHeight + 10), 17);
                }
                break;
            case 5:
                graphics.setColor(16777215);
                graphics.drawString("确认破解", w >> 1, 1, 17);
                // recordIndex is 1 or 2 here, set on the SMS menu, so it is shifted down by one to
                // index the text table.
                String[] confirmSectionLines = GraphicsUtil.wrapText(GameState.chargeTexts[recordIndex - 1], w - 15);
                int confirmSectionHeight = (byte) (confirmSectionLines.length + 1);
                // Box height is lines plus one for the yes/no row, times the font height, plus 10.
                // The minus binds tighter than the shift, so y is (h - box) / 2. Example: h 208,
                // font height 16, three lines: box 74, y 67, text rows at 72, 88 and 104, yes/no
                // at 120.
                int confirmBoxHeight = (short) (GraphicsUtil.font.getHeight() * confirmSectionHeight + 10);
                y = (short) (h - confirmBoxHeight >> 1);
                graphics.setColor(16777215);
                for (int i = 0; i < confirmSectionLines.length; ++i) {
                    graphics.drawString(confirmSectionLines[i], w >> 1, y + 5 + GraphicsUtil.font.getHeight() * i, 17);
                }
                y = (short) (y + 5 + GraphicsUtil.font.getHeight() * confirmSectionLines.length);
                // Yes sits at a quarter of the width and no at three quarters; selection 0
                // highlights yes, 1 highlights no.
                if (selection == 0) {
                    graphics.drawString("否", w - (w >> 2), y, 17);
                    GraphicsUtil.drawHighlightText(graphics, "是", w >> 2, y, 14902310, 16777215, 17);
                } else if (selection == 1) {
                    graphics.drawString("是", w >> 2, y, 17);
                    GraphicsUtil.drawHighlightText(graphics, "否", w - (w >> 2), y, 14902310, 16777215, 17);
                }
                break;
            case 6:
                graphics.setColor(16777215);
                graphics.drawString("确认破解", w >> 1, 1, 17);
                String payText = null;
                // Only pay types 2 (experience) and 1 (gold) produce a prompt; the amount shown is
                // the cost copied from the chosen service row.
                if (payType == 2) {
                    payText = new StringBuffer().append("是否花费").append(payAmount).append("乐币破解").append(GameState.level + 1).append("倍经验?").toString();
                } else if (payType == 1) {
                    payText = new StringBuffer().append("是否花费").append(payAmount).append("乐币破解").append(GameState.moneyIncome).append("金币?").toString();
                }
                String[] payLines = GraphicsUtil.wrapText(payText, w - 15);
                int payLineCount = (byte) (payLines.length + 1);
                int payBoxHeight = (short) (GraphicsUtil.font.getHeight() * payLineCount + 10);
                y = (short) (h - payBoxHeight >> 1);
                graphics.setColor(16777215);
                for (int i = 0; i < payLines.length; ++i) {
                    graphics.drawString(payLines[i], w >> 1, y + 5 + GraphicsUtil.font.getHeight() * i, 17);
                }
                y = (short) (y + 5 + GraphicsUtil.font.getHeight() * payLines.length);
                if (selection == 0) {
                    graphics.drawString("否", w - (w >> 2), y, 17);
                    GraphicsUtil.drawHighlightText(graphics, "是", w >> 2, y, 14902310, 16777215, 17);
                } else if (selection == 1) {
                    graphics.drawString("是", w >> 2, y, 17);
                    GraphicsUtil.drawHighlightText(graphics, "否", w - (w >> 2), y, 14902310, 16777215, 17);
                }
                break;
            case 7:
                graphics.setColor(16777215);
                graphics.drawString("恭喜你!", w >> 1, 1, 17);
                graphics.drawString("破解成功!", w >> 1, h >> 1, 17);
                graphics.drawString("按任意键继续游戏.", w >> 1, (h >> 1) + GraphicsUtil.font.getHeight(), 17);
                break;
            case 8:
                graphics.setColor(16777215);
                graphics.drawString("破解发送", w >> 1, 1, 17);
                graphics.drawString("发送中..", w >> 1, h >> 1, 17);
                break;
            case 9:
                graphics.setColor(16777215);
                graphics.drawString("收费明细", w >> 1, 1, 17);
                // Uses the same 1-based recordIndex and box layout as the unlock confirm page, but
                // with the detail text table.
                String[] detailSectionLines = GraphicsUtil.wrapText(GameState.detailTexts[recordIndex - 1], w - 15);
                int detailSectionHeight = (byte) (detailSectionLines.length + 1);
                int detailBoxHeight = (short) (GraphicsUtil.font.getHeight() * detailSectionHeight + 10);
                y = (short) (h - detailBoxHeight >> 1);
                graphics.setColor(16777215);
                for (int i = 0; i < detailSectionLines.length; ++i) {
                    graphics.drawString(detailSectionLines[i], w >> 1, y + 5 + GraphicsUtil.font.getHeight() * i, 17);
                }
                y = (short) (y + 5 + GraphicsUtil.font.getHeight() * detailSectionLines.length);
                if (selection == 0) {
                    graphics.drawString("否", w - (w >> 2), y, 17);
                    GraphicsUtil.drawHighlightText(graphics, "是", w >> 2, y, 14902310, 16777215, 17);
                } else if (selection == 1) {
                    graphics.drawString("是", w >> 2, y, 17);
                    GraphicsUtil.drawHighlightText(graphics, "否", w - (w >> 2), y, 14902310, 16777215, 17);
                }
                break;
            case 10:
                graphics.setColor(16777215);
                graphics.drawString("很遗憾!", w >> 1, 1, 17);
                graphics.drawString("破解失败!", w >> 1, h >> 1, 17);
                graphics.drawString("请检查手机设置.", w >> 1, (h >> 1) + GraphicsUtil.font.getHeight(), 17);
                break;
        }
    }
}
