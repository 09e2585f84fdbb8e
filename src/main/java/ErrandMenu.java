/*
 * Shows a nested errand list that paint draws while active is set, with state choosing the screen:
 * 1 to 3 are list levels, 4 is an errand detail with a yes/no choice in subCursor, 5 is a yes/no
 * prompt, and 6 and 7 are single text lines. The first active paint loads the top list and the
 * images. After that, cursorUp, cursorDown, confirm and cancel move through the levels. Confirm
 * reads each row's byte triple to open a sublist, prompt for a locked errand, or load an errand
 * file into static fields. switchScene and applyPrizes read those statics, linked through
 * GameState.mode and GameState.mapUns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ErrandMenu {
   private Image lightImage;
   private Image selectImage;
   private Image menuImage;
   private Image cursorImage;
   private Image doneImage;
   private Image rollBarImage;
   public static byte errandCount = 56;
   /**
    * Chosen option in state 5: 0 highlights the first choice and 1 the second; any other value
    * draws neither choice.
    */
   public byte selectedOption;
   private String messageText;
   /**
    * Id of the locked errand behind the state-5 prompt. 0 means none, so saveRewardState appends
    * nothing, and resetPrompt sets it back to 0.
    */
   private byte pendingErrandId;
   /**
    * Name lists are static, so they outlive the instance; releaseResources nulls them together
    * with the row tables.
    */
   private static String[] level1Names;
   private static String[] level2Names;
   private static String[] level3Names;
   private static String errandNote;
   /**
    * Errand map command: entry 0 is the command text, entry 1 the map id passed to loadMap, and
    * entry 2 the next scene, both parsed as bytes.
    */
   private static String[] mapData;
   public static byte[] enemyData;
   public static byte bossId;
   public static byte bossPos;
   /**
    * Prize rows as [kind, value] pairs, consumed in order by applyPrizes.
    */
   public static String[][] prizeData;
   /**
    * Errand id of the open detail view; switchScene copies it into GameState.mode.
    */
   private byte pendingDetailId;
   /**
    * Rows per page; each row is 24 px high, and drawErrandList and drawScrollBar both lay out from
    * this count.
    */
   private byte visibleRows = 8;
   private byte scrollTop;
   /**
    * Each row is [kind, id, lock]: kind 1 opens the sublist file for id, kind 2 is an errand whose
    * file is named by id, and lock 1 marks an errand that needs its id in GameState.flagsExt.
    */
   private byte[][] level1Data;
   private byte[][] level2Data;
   private byte[][] level3Data;
   /**
    * Absolute index into the current level's list, not a screen row; the visible row is cursor
    * minus scrollTop.
    */
   private byte cursor;
   public byte state;
   /**
    * State that cancel and resetPrompt return to; cancel sets it to -1 after climbing a level.
    */
   public byte previousState;
   public byte subCursor;
   public boolean active;
   private boolean loaded = false;
   /**
    * White, as 0xFFFFFF RGB.
    */
   private int textColor = 16777215;
   /**
    * Horizontal nudge of the cursor image, alternating between 0 and 3 px to make it blink.
    */
   private byte blinkOffset;

   public ErrandMenu() {
      TouchButtons.setActiveButton(2);
   }

   /**
    * Runs only the "换场景2" entry of `mapData`; it sets the mode from the pending detail id before
    * the map loads, and that value is what applyPrizes later uses to index `GameState.mapUns`.
    */
   public static void switchScene() {
      if (mapData[0].equals("换场景2")) {
         GameState.mode = GameCanvas.instance.game.errandMenu.pendingDetailId;
         GameScreen.nextScene = Byte.parseByte(mapData[2]);
         GameCanvas.instance.game.loadMap(Byte.parseByte(mapData[1]));
         MemoryReleaser.release();
         GameCanvas.instance.game.setHeldKeys(0);
         GameCanvas.instance.game.resume();
      }

      // The collection and 200 ms pause run whether or not the scene was switched.
      System.gc();

      try {
         Thread.sleep(200L);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   public final void paint(Graphics g) {
      if (this.active) {
         // The first active frame only loads and draws nothing; drawing starts on the next frame.
         if (!this.loaded) {
            this.cursor = 0;
            // State must be 1 before loadErrand, because loadErrand picks which level arrays to
            // fill from state.
            this.state = 1;
            this.loadErrand("/txt/errandMenu.txt", (byte)1);
            // Each image loads only while its field is null, so a second load pass reuses what is
            // already held.
            if (this.lightImage == null) {
               this.lightImage = GraphicsUtil.loadImage("/sys/light.ps");
            }

            if (this.menuImage == null) {
               this.menuImage = GraphicsUtil.loadImage("/sys/item_menu.ps");
            }

            if (this.selectImage == null) {
               this.selectImage = GraphicsUtil.loadImage("/sys/item_select.ps");
            }

            if (this.cursorImage == null) {
               this.cursorImage = GraphicsUtil.loadImage("/sys/cloudCursor.ps");
            }

            if (this.doneImage == null) {
               this.doneImage = GraphicsUtil.loadImage("/sys/wancheng.ps");
            }

            if (this.rollBarImage == null) {
               this.rollBarImage = GraphicsUtil.loadImage("/sys/roll_bar.ps");
            }

            TouchButtons.setActiveButton(2);
            this.loaded = true;
         } else {
            // Every fourth frame flips blinkOffset, so the cursor image moves 3 px back and forth.
            if (GameCanvas.instance.frameCount % 4 == 0) {
               if (this.blinkOffset == 0) {
                  this.blinkOffset = 3;
               } else {
                  this.blinkOffset = 0;
               }
            }
            // Anchor 17 is HCENTER|TOP, which centres the light image horizontally at the given y.
            g.drawImage(lightImage, GameState.screenWidth >> 1, 9, 17);
            g.drawImage(lightImage, GameState.screenWidth >> 1, 179, 17);
            switch(this.state) {
            case 1:
               // A level with a null name list falls to break and draws nothing.
               if (level1Names != null) {
                  this.drawErrandList(level1Names, level1Data, g);
                  this.drawScrollBar(g, (short)this.visibleRows, level1Names.length, this.scrollTop);
                  return;
               }
               break;
            case 2:
               if (level2Names != null) {
                  this.drawErrandList(level2Names, level2Data, g);
                  this.drawScrollBar(g, (short)this.visibleRows, level2Names.length, this.scrollTop);
                  return;
               }
               break;
            case 3:
               if (level3Names != null) {
                  this.drawErrandList(level3Names, level3Data, g);
                  this.drawScrollBar(g, (short)this.visibleRows, level3Names.length, this.scrollTop);
                  return;
               }
               break;
            case 4:
               String text = errandNote;
               // One extra row is counted for the options line, with 5 px padding above and below.
               // Shift binds looser than minus, so boxY is (screenHeight - boxH) / 2. For example,
               // 3 lines with a 16 px font give boxH 74, and on a 320 px screen boxY is 123.
               String[] lines = GraphicsUtil.wrapText(text, GameState.screenWidth - 15);
               byte lineCount = (byte)(lines.length + 1);
               short boxH = (short)(lineCount * GraphicsUtil.font.getHeight() + 10);
               short boxY = (short)(GameState.screenHeight - boxH >> 1);
               g.setColor(0, 91, 178);
               g.fillRoundRect(0, boxY, GameState.screenWidth, boxH, 6, 6);
               g.setColor(204, 207, 239);
               g.drawRoundRect(0, boxY, GameState.screenWidth, boxH, 6, 6);
               // A second outline one pixel lower and to the right thickens the border.
               g.drawRoundRect(1, boxY + 1, GameState.screenWidth, boxH, 6, 6);
               g.setColor(this.textColor);

               int optY;
               for(int i = 0; i < lines.length; ++i) {
                  g.drawString(lines[i], GameState.screenWidth >> 1, boxY + 5 + GraphicsUtil.font.getHeight() * i, 17);
               }

               // The options go on the row after the last text line, centred at one quarter and
               // three quarters of the width.
               optY = boxY + 5 + GraphicsUtil.font.getHeight() * lines.length;
               g.drawString("是", 0 + (GameState.screenWidth >> 2), optY, 17);
               g.drawString("否", GameState.screenWidth - (GameState.screenWidth >> 2), optY, 17);
               switch(this.subCursor) {
               case 0:
                  // Anchor 24 is RIGHT|TOP, so the cursor ends 10 px left of the option's centre,
                  // shifted by the blink offset.
                  g.drawImage(this.cursorImage, 0 + (GameState.screenWidth >> 2) - 10 + this.blinkOffset, optY + 4, 24);
                  return;
               case 1:
                  g.drawImage(this.cursorImage, GameState.screenWidth - (GameState.screenWidth >> 2) - 10 + this.blinkOffset, optY + 4, 24);
                  return;
               default:
                  return;
               }
            case 5:
               // Reuses the locals declared in case 4, which share the switch's scope; unlike
               // state 4, no box is filled behind the text.
               lines = GraphicsUtil.wrapText(this.messageText, GameState.screenWidth - 15);
               lineCount = (byte)(lines.length + 1);
               boxH = (short)(lineCount * GraphicsUtil.font.getHeight() + 10);
               boxY = (short)(GameState.screenHeight - boxH >> 1);
               g.setColor(16777215);

               for(int i = 0; i < lines.length; ++i) {
                  g.drawString(lines[i], GameState.screenWidth >> 1, boxY + 5 + GraphicsUtil.font.getHeight() * i, 17);
               }

               optY = boxY + 5 + GraphicsUtil.font.getHeight() * lines.length;
               if (this.selectedOption == 0) {
                  g.drawString("否", GameState.screenWidth - (GameState.screenWidth >> 2), optY, 17);
                  GraphicsUtil.drawHighlightText(g, "是", GameState.screenWidth >> 2, optY, 14902310, 16777215, 17);
                  return;
               }

               if (this.selectedOption == 1) {
                  g.drawString("是", GameState.screenWidth >> 2, optY, 17);
                  GraphicsUtil.drawHighlightText(g, "否", GameState.screenWidth - (GameState.screenWidth >> 2), optY, 14902310, 16777215, 17);
                  return;
               }
               break;
            case 6:
               g.setColor(this.textColor);
               g.drawString("发送中...", GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17);
               return;
            case 7:
               g.setColor(this.textColor);
               g.drawString(this.messageText, GameState.screenWidth >> 1, GameState.screenHeight >> 1, 17);
               return;
            default:
               return;
            }

         }
      }
   }

   /**
    * The slider's position and length follow scrollIndex and rows as a share of total; the caller
    * passes scrollTop.
    */
   private void drawScrollBar(Graphics g, short rows, int total, int scrollIndex) {
      int rollBarY = 0;
      int sliderH = 0;
      // Same origin as drawErrandList, so the bar lines up with the rows. With 8 rows, (240 - 192)
      // / 2 + 30 = 54.
      short startY = (short)((240 - rows * 24) / 2 + 30);
      // The track image is drawn three times under different clip rectangles to build the bar's
      // top, middle and bottom.
      g.drawImage(this.rollBarImage, GameState.screenWidth - 8, startY, 20);
      g.setClip(GameState.screenWidth - 8, (rows * 24 - this.rollBarImage.getWidth()) / 2, this.rollBarImage.getWidth(), this.rollBarImage.getHeight() - 12);
      g.drawImage(this.rollBarImage, GameState.screenWidth - 8, (rows * 24 - this.rollBarImage.getWidth()) / 2 - 6, 20);
      g.setClip(GameState.screenWidth - 8, startY + rows * 24 - this.rollBarImage.getHeight() + 7, this.rollBarImage.getWidth(), this.rollBarImage.getHeight());
      g.drawImage(this.rollBarImage, GameState.screenWidth - 8, startY + rows * 24 - 4, 36);
      // Resets the clip to the whole screen so later drawing is not cut off.
      g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
      // When every row fits on one page, the slider fills the whole track: rows*24 - 18 px long,
      // starting 7 px below the top.
      if (total <= rows) {
         sliderH = rows * 24 - 18;
         rollBarY = 7;
      } else {
         // Integer percentages. With 8 rows, 20 items and scrollIndex 6, the track is 174 px:
         // sliderH = 40 * 174 / 100 = 69 and rollBarY = 30 * 174 / 100 + 7 = 59. The check below
         // trims the slider when its end would pass the track end.
         sliderH = 100 * rows / total * (rows * 24 - 18) / 100;
         rollBarY = 100 * scrollIndex / total * (rows * 24 - 18) / 100 + 7;
         if (rollBarY - 7 + sliderH > rows * 24 - 18) {
            sliderH = rows * 24 - 18 + 7 - rollBarY;
         }
      }

      g.setColor(68, 254, 251);
      g.fillRect(GameState.screenWidth - 6, startY + rollBarY, 3, sliderH);
   }

   private void drawErrandList(String[] names, byte[][] data, Graphics g) {
      if (names != null) {
         short startY = (short)((240 - this.visibleRows * 24) / 2 + 30);

         // A background is drawn for every visible slot even past the list end, so short lists
         // show empty slots; names are drawn only for indexes inside the list.
         for(int i = 0; i < this.visibleRows; ++i) {
            if (this.scrollTop + i == this.cursor) {
               g.drawImage(this.selectImage, GameState.screenWidth >> 1, startY + i * 24 - 2, 17);
            } else {
               g.drawImage(this.menuImage, GameState.screenWidth >> 1, startY + i * 24 - 2, 17);
            }

            if (this.scrollTop + i < names.length) {
               // A locked row whose id is not in flagsExt is drawn grey.
               if (data[this.scrollTop + i][2] == 1 && !isRewarded(data[this.scrollTop + i][1])) {
                  g.setColor(160, 160, 160);
                  g.drawString(names[this.scrollTop + i], GameState.screenWidth >> 1, startY + i * 24, 17);
               } else {
                  g.setColor(this.textColor);
                  g.drawString(names[this.scrollTop + i], GameState.screenWidth >> 1, startY + i * 24, 17);
               }

               if (this.scrollTop + i == this.cursor) {
                  // The right-anchored cursor sits at the left edge of the centred name.
                  g.drawImage(this.cursorImage, (GameState.screenWidth >> 1) - GraphicsUtil.font.stringWidth(names[this.scrollTop + i]) / 2 + this.blinkOffset, startY + i * 24 + 4, 24);
               }

               // Errand ids are 1-based into mapUns: id 5 checks mapUns[4]. The mark shows once
               // applyPrizes has set that entry to 1.
               if (GameState.mapUns != null && data != null && data[this.scrollTop + i][0] == 2 && GameState.mapUns[data[this.scrollTop + i][1] - 1] == 1) {
                  g.drawImage(this.doneImage, GameState.screenWidth - 11, startY + i * 24 + (this.menuImage.getHeight() - this.doneImage.getHeight()) / 2, 24);
               }
            }
         }

      }
   }

   /**
    * Linear search of GameState.flagsExt; a null array counts as no errand rewarded.
    */
   private static boolean isRewarded(byte errandId) {
      if (GameState.flagsExt == null) {
         return false;
      } else {
         for(int i = 0; i < GameState.flagsExt.length; ++i) {
            if (errandId == GameState.flagsExt[i]) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Appends the prompted errand's id to flagsExt, which unlocks it for isRewarded. This leaves
    * pendingErrandId set; resetPrompt clears it.
    */
   public final void saveRewardState() {
      if (this.pendingErrandId != 0) {
         GameState.flagsExt = GraphicsUtil.appendByte(GameState.flagsExt, this.pendingErrandId);
      }

   }

   private void showErrandMessage(String name) {
      // Message text is the seventh charge text followed by the errand name. The current state is
      // saved so resetPrompt can return to it.
      this.messageText = GameState.chargeTexts[6] + name;
      this.previousState = this.state;
      this.state = 5;
   }

   /**
    * Switches to the single-line message screen and leaves previousState as it is.
    */
   public final void showText(String text) {
      this.messageText = text;
      this.state = 7;
      System.out.println("aaa");
   }

   /**
    * Closes the state-5 prompt: it clears the pending id and choice and returns to the saved
    * state.
    */
   public final void resetPrompt() {
      this.pendingErrandId = 0;
      this.selectedOption = 0;
      this.state = this.previousState;
      this.messageText = null;
   }

   /**
    * Cancel in state 1 calls this before dropping the game's reference to the menu.
    */
   public final void releaseResources() {
      this.lightImage = null;
      this.menuImage = null;
      this.selectImage = null;
      this.cursorImage = null;
      this.doneImage = null;
      this.rollBarImage = null;
      level1Names = null;
      level2Names = null;
      level3Names = null;
      this.level1Data = null;
      this.level2Data = null;
      this.level3Data = null;
      this.messageText = null;
      System.gc();
   }

   /**
    * fileType 1 fills the list arrays for the current state, which callers set before calling.
    * fileType 2 loads one errand's detail into the statics and resets the yes/no choice to 0. A
    * null path, any other fileType, or a state outside 1 to 3 with fileType 1 loads nothing.
    */
   private void loadErrand(String path, byte fileType) {
      if (path != null) {
         String content;
         if (fileType == 1) {
            content = GraphicsUtil.readText(path);
            switch(this.state) {
            case 1:
               level1Names = GraphicsUtil.readStringList(content, "errandName:", "end", "=");
               this.level1Data = GraphicsUtil.getByteTable(content, "errandFile:", "end", "=");
               break;
            case 2:
               level2Names = GraphicsUtil.readStringList(content, "errandName:", "end", "=");
               this.level2Data = GraphicsUtil.getByteTable(content, "errandFile:", "end", "=");
               break;
            case 3:
               level3Names = GraphicsUtil.readStringList(content, "errandName:", "end", "=");
               this.level3Data = GraphicsUtil.getByteTable(content, "errandFile:", "end", "=");
            }
         } else if (fileType == 2) {
            content = GraphicsUtil.readText(path);
            errandNote = GraphicsUtil.readString(content, "errandNote");
            mapData = GraphicsUtil.readStringArray(content, "map");
            enemyData = GraphicsUtil.getByteArray(content, "enemy");
            bossId = GraphicsUtil.readByte(content, "boss");
            bossPos = GraphicsUtil.readByte(content, "bosspos");
            prizeData = GraphicsUtil.readStringTable(content, "prize:", "prizeEnd", "=");
            this.subCursor = 0;
         }

      }
   }

   public final void cursorUp() {
      switch(this.state) {
      case 1:
      case 2:
      case 3:
         // The cursor stops at 0. scrollTop follows once the cursor rises above the first visible
         // row.
         if (this.cursor > 0) {
            --this.cursor;
         }

         if (this.scrollTop > this.cursor && this.scrollTop > 0) {
            --this.scrollTop;
         }
         break;
      // In the detail view, up and down both toggle the yes/no choice.
      case 4:
         if (this.subCursor == 0) {
            this.subCursor = 1;
            return;
         }

         this.subCursor = 0;
      }

   }

   public final void cursorDown() {
      switch(this.state) {
      case 1:
         if (this.cursor < level1Names.length - 1) {
            ++this.cursor;
         }

         // Scrolls when the cursor reaches the row just below the page, unless the last page is
         // showing. With 8 rows, scrollTop 0 and cursor moving from 7 to 8, (8 - 0) % 8 is 0, so
         // scrollTop becomes 1 as long as the list is longer than 9.
         if ((this.cursor - this.scrollTop) % this.visibleRows == 0 && this.scrollTop < level1Names.length - this.visibleRows) {
            ++this.scrollTop;
         }
         break;
      case 2:
         if (this.cursor < level2Names.length - 1) {
            ++this.cursor;
         }

         if ((this.cursor - this.scrollTop) % this.visibleRows == 0 && this.scrollTop < level2Names.length - this.visibleRows) {
            ++this.scrollTop;
         }
         break;
      case 3:
         if (this.cursor < level3Names.length - 1) {
            ++this.cursor;
         }

         if ((this.cursor - this.scrollTop) % this.visibleRows == 0 && this.scrollTop < level3Names.length - this.visibleRows) {
            ++this.scrollTop;
         }
         break;
      case 4:
         if (this.subCursor == 0) {
            this.subCursor = 1;
            break;
         }

         this.subCursor = 0;
      }

   }

   public final void confirm() {
      switch(this.state) {
      case 1:
         // Kind 1 opens the sublist file "/txt/errandMenu" + id + ".txt" as level 2. State is set
         // first so loadErrand fills the level 2 arrays.
         if (level1Data[this.cursor][0] == 1) {
            this.previousState = this.state;
            this.state = 2;
            this.loadErrand("/txt/errandMenu" + level1Data[this.cursor][1] + ".txt", (byte)1);
         } else if (level1Data[this.cursor][0] == 2) {
            // A locked errand not yet in flagsExt goes to the state-5 prompt. Otherwise, as for
            // unlocked errands, "/txt/errand" + id + ".txt" loads into the detail view; id 12
            // gives "/txt/errand12.txt".
            if (level1Data[this.cursor][2] == 1) {
               if (!isRewarded(level1Data[this.cursor][1])) {
                  this.showErrandMessage(level1Names[this.cursor]);
                  this.pendingErrandId = level1Data[this.cursor][1];
               } else {
                  this.previousState = this.state;
                  this.state = 4;
                  this.loadErrand("/txt/errand" + level1Data[this.cursor][1] + ".txt", (byte)2);
                  this.pendingDetailId = level1Data[this.cursor][1];
               }
            } else {
               this.previousState = this.state;
               this.state = 4;
               this.loadErrand("/txt/errand" + level1Data[this.cursor][1] + ".txt", (byte)2);
               this.pendingDetailId = level1Data[this.cursor][1];
            }
         }

         TouchButtons.setActiveButton(3);
         break;
      case 2:
         if (level2Data[this.cursor][0] == 1) {
            this.previousState = this.state;
            this.state = 3;
            this.loadErrand("/txt/errandMenu" + level2Data[this.cursor][1] + ".txt", (byte)1);
         } else if (level2Data[this.cursor][0] == 2) {
            if (level2Data[this.cursor][2] == 1) {
               if (!isRewarded(level2Data[this.cursor][1])) {
                  this.showErrandMessage(level2Names[this.cursor]);
                  this.pendingErrandId = level2Data[this.cursor][1];
               } else {
                  this.previousState = this.state;
                  this.state = 4;
                  this.loadErrand("/txt/errand" + level2Data[this.cursor][1] + ".txt", (byte)2);
                  this.pendingDetailId = level2Data[this.cursor][1];
               }
            } else {
               this.previousState = this.state;
               this.state = 4;
               this.loadErrand("/txt/errand" + level2Data[this.cursor][1] + ".txt", (byte)2);
               this.pendingDetailId = level2Data[this.cursor][1];
            }
         }

         TouchButtons.setActiveButton(3);
         break;
      case 3:
         // Level 3 handles only kind 2 rows; a kind 1 row here does nothing.
         if (level3Data[this.cursor][0] == 2) {
            if (level3Data[this.cursor][2] == 1) {
               if (!isRewarded(level3Data[this.cursor][1])) {
                  this.showErrandMessage(level3Names[this.cursor]);
                  this.pendingErrandId = level3Data[this.cursor][1];
               } else {
                  this.previousState = this.state;
                  this.state = 4;
                  this.loadErrand("/txt/errand" + level3Data[this.cursor][1] + ".txt", (byte)2);
                  this.pendingDetailId = level3Data[this.cursor][1];
               }
            } else {
               this.previousState = this.state;
               this.state = 4;
               this.loadErrand("/txt/errand" + level3Data[this.cursor][1] + ".txt", (byte)2);
               this.pendingDetailId = level3Data[this.cursor][1];
            }
         }

         TouchButtons.setActiveButton(3);
         break;
      // In the detail view, confirm only sets the active touch button and does not read subCursor.
      case 4:
         TouchButtons.setActiveButton(3);
      }

      // Every confirm restarts the cursor and scroll at the top, so a newly opened list starts at
      // row 0.
      this.cursor = 0;
      this.scrollTop = 0;
   }

   public final void cancel() {
      switch(this.state) {
      // At the top level, cancel resumes the game, frees this menu's resources and clears the
      // game's menu field, so the menu must not be used after this.
      case 1:
         MemoryReleaser.release();
         TouchButtons.setActiveButton(1);
         GameCanvas.instance.game.setHeldKeys(0);
         GameCanvas.instance.game.resume();
         GameCanvas.instance.game.errandMenu.releaseResources();
         GameCanvas.instance.game.errandMenu = null;
         break;
      case 2:
         this.state = 1;
         this.previousState = -1;
         TouchButtons.setActiveButton(2);
         break;
      case 3:
         this.state = 2;
         break;
      case 4:
         // Returns from the detail view only when a level was saved; after that, previousState is
         // -1.
         if (this.previousState > 0) {
            this.state = this.previousState;
            this.previousState = -1;
         }

         TouchButtons.setActiveButton(3);
      }

      this.cursor = 0;
      this.scrollTop = 0;
      System.gc();
   }

   /**
    * GameState.mode must hold the 1-based errand id set by switchScene, because mapUns is indexed
    * at mode - 1. Kinds guarded by that mapUns entry apply only while it is 0. At the end the
    * errand is marked done and mode is cleared.
    */
   public static void applyPrizes() {
      if (prizeData == null) {
         return;
      } else {
         // 逐条发放任务奖励
         for(int i = 0; i < prizeData.length; ++i) {
            if (prizeData[i][0].equals("获取道具")) {
               GameState.addItem(Integer.parseInt(prizeData[i][1]), 1);
            } else if (prizeData[i][0].equals("获取装备")) {
               GameState.addRecruit(Integer.parseInt(prizeData[i][1]));
            } else if (prizeData[i][0].equals("获取魔石")) {
               // The crystal value is passed one lower than it is written.
               GameState.addCrystal(Integer.parseInt(prizeData[i][1]) - 1);
            } else if (prizeData[i][0].equals("改变金钱")) {
               // Money changes can be negative; the total is clamped at 0.
               GameState.money += Integer.parseInt(prizeData[i][1]);
               if (GameState.money < 0) {
                  GameState.money = 0;
               }
            } else if (prizeData[i][0].equals("装备栏增加")) {
               if (GameState.mapUns[GameState.mode - 1] == 0) {
                  // The equipment bar grows only up to 3 slots. Old entries are copied and the
                  // last new slot is set to -1; for example, 2 slots plus 1 gives 3, with
                  // bagSlots[2] = -1.
                  byte addedSlots = Byte.parseByte(prizeData[i][1]);
                  byte[] tmpItems = GameState.bagSlots;
                  if (GameState.equipSlots + addedSlots <= 3) {
                     GameState.equipSlots = (byte)(GameState.equipSlots + addedSlots);
                     GameState.bagSlots = new byte[GameState.equipSlots];
                     System.arraycopy(tmpItems, 0, GameState.bagSlots, 0, tmpItems.length);
                     GameState.bagSlots[GameState.bagSlots.length - 1] = -1;
                  } else {
                     System.out.println("装备栏数已到最大");
                  }
               } else {
                  System.out.println("该任务已奖励过");
               }
            } else if (prizeData[i][0].equals("魔石栏增加")) {
               if (GameState.mapUns[GameState.mode - 1] == 0) {
                  // The crystal bar grows by the given count when bagSize is 5 or less; old
                  // indexes are copied and the last new entry is set to -1.
                  byte addedSlots = Byte.parseByte(prizeData[i][1]);
                  short[] tmpCrystal = GameState.bagCrystalIndex;
                  if (GameState.bagSize <= 5) {
                     GameState.bagSize = (byte)(GameState.bagSize + addedSlots);
                     GameState.bagCrystalIndex = new short[GameState.bagSize];
                     System.arraycopy(tmpCrystal, 0, GameState.bagCrystalIndex, 0, tmpCrystal.length);
                     GameState.bagCrystalIndex[GameState.bagCrystalIndex.length - 1] = -1;
                  } else {
                     System.out.println("魔石栏数已到最大");
                  }
               } else {
                  System.out.println("该任务已奖励过");
               }
            } else if (prizeData[i][0].equals("等级突破") && GameState.mapUns[GameState.mode - 1] == 0) {
               // The level cap only rises; a lower value leaves it unchanged.
               short newCap = (short)Integer.parseInt(prizeData[i][1]);
               if (GameState.levelCap < newCap) {
                  GameState.levelCap = newCap;
               }
            }
         }

         GameState.mapUns[GameState.mode - 1] = 1;
         GameState.mode = 0;
      }
   }
}
