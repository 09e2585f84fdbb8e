import java.util.Vector;

// Routes key and pointer input to the currently open in-game menu page.
public final class KeyHandler
{
	/**
	 * Drops the menu reference before the first gc so the menu page can be collected, then clears
	 * cached resources. The game state becomes 1 only after the pause, so the main loop does not
	 * leave the menu until cleanup is done. Always returns true.
	 */
	private static boolean returnToMenu()
	{
		AppContext.instance.game.menu = null;
		System.gc();
		AppContext.instance.game.releaseMenu();
		ResourceCache.clear();
		AppContext.instance.game.menuFrame = 0;
		AppContext.instance.game.menuTick = 0;
		TouchButtons.setActiveButton(1);
		System.gc();
		try
		{
			Thread.sleep(200L);
		}
		catch (InterruptedException exception)
		{
			exception.printStackTrace();
		}
		AppContext.instance.game.state = 1;
		return true;
	}

	/**
	 * Key input is handled only while mode is 2 and state is 3, the open menu. The raw code is
	 * mapped first, and every branch below compares mapped values.
	 */
	public static void handleKeyPress(int keyCode)
	{
		int key = KeyMapper.mapKey(keyCode);
		if (AppContext.instance.game.mode == 2 && AppContext.instance.game.state == 3)
		{
			// A null menu in menu state is recovered by dropping back to state 1 rather than
			// dereferencing it.
			if (AppContext.instance.game.menu == null)
			{
				AppContext.instance.game.state = 1;
				return;
			}
			switch (AppContext.instance.game.menu.page)
			{
			// Page 9 uses menuPage 0 for the option list, 1 and 2 for full-screen subpages. Back
			// from a subpage returns to the list; back from the list closes the menu.
			case 9:
				// System options are matched by their label text
				if (key == 8)
				{
					// Options are matched by their label text, so changing a label string here or
					// where options is filled breaks the match silently.
					if (AppContext.instance.game.menu.options[AppContext.instance.game.menu.optionIndex].equals("\u50a8\u5b58\u8fdb\u5ea6"))
					{
						// A save starts only when saveState is 0, so repeated presses during a
						// save are ignored. The message stays up for 8 timer steps.
						if (GameData.saveState == 0)
						{
							GameData.save();
							AppContext.instance.game.menu.messageTimer = 8;
							AppContext.instance.game.menu.messageVisible = true;
						}
					}
					else if (AppContext.instance.game.menu.options[AppContext.instance.game.menu.optionIndex].equals("\u97f3\u4e50\u5f00\u5173"))
					{
						// The flag is flipped first, and music then starts or stops to match the
						// new value.
						GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
						if (GameMIDlet.self.playMusic)
						{
							AppContext.instance.game.startMusic();
						}
						else
						{
							AppContext.instance.game.stopMusic();
						}
					}
					else if (AppContext.instance.game.menu.options[AppContext.instance.game.menu.optionIndex].equals("\u5236\u4f5c\u4eba\u5458"))
					{
						AppContext.instance.game.menu.menuPage = 1;
					}
					else if (AppContext.instance.game.menu.options[AppContext.instance.game.menu.optionIndex].equals("\u6e38\u620f\u5e2e\u52a9"))
					{
						AppContext.instance.game.menu.menuPage = 2;
					}
					else if (AppContext.instance.game.menu.options[AppContext.instance.game.menu.optionIndex].equals("\u79bb\u5f00\u6e38\u620f"))
					{
						// Setting state 0 first takes the game out of menu state before the pause
						// and the cover screen. Game data is reset last, after the cover is shown.
						AppContext.instance.game.state = 0;
						System.gc();
						try
						{
							Thread.sleep(300L);
						}
						catch (InterruptedException exception)
						{
							exception.printStackTrace();
						}
						if (AppContext.instance.game.soundPlayer != null)
						{
							AppContext.instance.game.soundPlayer.stop();
						}
						GameMIDlet.self.showCover();
						GameData.reset();
					}
				}
				else if (key == KeyMapper.backKey)
				{
					if (AppContext.instance.game.menu.menuPage != 1 && AppContext.instance.game.menu.menuPage != 2)
					{
						AppContext.instance.game.menu.close();
					}
					else
					{
						AppContext.instance.game.menu.menuPage = 0;
					}
				}
				else if (key == 1)
				{
					// On the help subpage, up and down scroll text instead of moving the option
					// cursor.
					if (AppContext.instance.game.menu.menuPage == 2)
					{
						if (AppContext.instance.game.menu.helpScroll > 0)
						{
							AppContext.instance.game.menu.helpScroll--;
						}
					}
					else if (AppContext.instance.game.menu.optionIndex > 0)
					{
						AppContext.instance.game.menu.optionIndex--;
					}
				}
				else if (key == 6)
				{
					if (AppContext.instance.game.menu.menuPage == 2)
					{
						// Scrolling stops once the last page of help is shown. For example, 20
						// lines with 8 per page allow helpScroll 0 to 12.
						if (AppContext.instance.game.menu.helpScroll < AppContext.instance.game.menu.helpLines.length - AppContext.instance.game.menu.helpPageLines)
						{
							AppContext.instance.game.menu.helpScroll++;
						}
					}
					else if (AppContext.instance.game.menu.optionIndex < AppContext.instance.game.menu.options.length - 1)
					{
						AppContext.instance.game.menu.optionIndex++;
					}
				}
				return;
			// Page 14 hands every key to the dialog.
			case 14:
				AppContext.instance.game.menu.onDialogKey(key);
				return;
			// Pages 12, 5 and 4 ignore keys.
			case 12:
				return;
			case 5:
				return;
			case 4:
				return;
			case 1:
				// Back leaves the menu through the shared cleanup, then resets the selection and
				// resumes play.
				if (key == KeyMapper.backKey)
				{
					returnToMenu();
					AppContext.instance.game.setSelection(0);
					AppContext.instance.game.resume();
					System.gc();
					try
					{
						Thread.sleep(300L);
					}
					catch (InterruptedException exception)
					{
						exception.printStackTrace();
					}
				}
				else if (key == 2)
				{
					AppContext.instance.game.menu.selectPrevious();
				}
				else if (key == 5)
				{
					AppContext.instance.game.menu.selectNext();
				}
				else if (key == 8)
				{
					AppContext.instance.game.menu.confirmSelection();
				}
				return;
			case 2:
				// Keys are ignored unless subState is 1.
				if (AppContext.instance.game.menu.subState != 1)
				{
					return;
				}
				if (key == 8)
				{
					AppContext.instance.game.menu.openSelected();
					return;
				}
				if (key == KeyMapper.backKey)
				{
					AppContext.instance.game.menu.close();
					return;
				}
				// Key 6 is consumed with no effect.
				if (key == 6)
				{
					return;
				}
				if (key == 2)
				{
					// Changing role clamps at both ends and resets the item cursor, so it never
					// indexes past the new role's list.
					if (AppContext.instance.game.menu.roleIndex > 0)
					{
						GameMenu menu = AppContext.instance.game.menu;
						menu.roleIndex -= 1;
						AppContext.instance.game.menu.itemCursor = 0;
					}
				}
				else if (key == 5 && AppContext.instance.game.menu.roleIndex < AppContext.instance.game.menu.roles.length - 1)
				{
					GameMenu menu = AppContext.instance.game.menu;
					menu.roleIndex += 1;
					AppContext.instance.game.menu.itemCursor = 0;
				}
				return;
			case 3:
				if (key == 8)
				{
					// A role whose stats[3] is zero or less cannot be opened.
					if (AppContext.instance.game.menu.roles[AppContext.instance.game.menu.roleIndex].stats[3] <= 0)
					{
						return;
					}
					AppContext.instance.game.menu.openSelected();
				}
				else if (key == KeyMapper.backKey)
				{
					AppContext.instance.game.menu.close();
				}
				else if (key == 1)
				{
					// Unlike page 2, up and down here wrap: up from 0 goes to the last role, and
					// down from the last goes to 0.
					if (AppContext.instance.game.menu.roleIndex > 0)
					{
						GameMenu menu = AppContext.instance.game.menu;
						menu.roleIndex -= 1;
					}
					else
					{
						AppContext.instance.game.menu.roleIndex = (byte) (AppContext.instance.game.menu.roles.length - 1);
					}
				}
				else if (key == 6)
				{
					if (AppContext.instance.game.menu.roleIndex < AppContext.instance.game.menu.roles.length - 1)
					{
						GameMenu menu = AppContext.instance.game.menu;
						++menu.roleIndex;
					}
					else
					{
						AppContext.instance.game.menu.roleIndex = 0;
					}
				}
				return;
			case 10:
				// subPhase 1 is the entry list and 2 is an open entry. Any other phase ignores
				// keys.
				if (AppContext.instance.game.menu.subPhase == 1)
				{
					if (key == KeyMapper.backKey)
					{
						AppContext.instance.game.menu.close();
						return;
					}
					if (key == 2)
					{
						AppContext.instance.game.menu.previousEntry();
						return;
					}
					if (key == 5)
					{
						AppContext.instance.game.menu.nextEntry();
						return;
					}
					if (key == 8)
					{
						AppContext.instance.game.menu.openEntry();
						return;
					}
				}
				else
				{
					if (AppContext.instance.game.menu.subPhase != 2)
					{
						return;
					}
					if (key == KeyMapper.backKey)
					{
						AppContext.instance.game.menu.closeEntry();
						return;
					}
					if (key == 1)
					{
						AppContext.instance.game.menu.entryUp();
						return;
					}
					if (key == 6)
					{
						AppContext.instance.game.menu.entryDown();
						return;
					}
					if (key == 2)
					{
						AppContext.instance.game.menu.entryLeft();
						return;
					}
					if (key == 5)
					{
						AppContext.instance.game.menu.entryRight();
						return;
					}
					if (key == 8)
					{
						AppContext.instance.game.menu.confirmEntry();
						return;
					}
				}
				return;
			case 8:
				// statusTab 1 is the tab bar, 2 the slot grid and 3 the equipment list.
				if (AppContext.instance.game.menu.statusTab != 1)
				{
					if (AppContext.instance.game.menu.statusTab == 2)
					{
						if (key == 8)
						{
							AppContext.instance.game.menu.confirmSlot();
						}
						else if (key == KeyMapper.backKey)
						{
							AppContext.instance.game.menu.closeSlots();
						}
						else if (key == 2)
						{
							// Slots run 0 to 7. Left and right wrap across all eight.
							if (AppContext.instance.game.menu.cursorSaved > 0)
							{
								GameMenu menu = AppContext.instance.game.menu;
								menu.cursorSaved -= 1;
							}
							else
							{
								AppContext.instance.game.menu.cursorSaved = 7;
							}
						}
						else if (key == 5)
						{
							if (AppContext.instance.game.menu.cursorSaved < 7)
							{
								GameMenu menu = AppContext.instance.game.menu;
								++menu.cursorSaved;
							}
							else
							{
								AppContext.instance.game.menu.cursorSaved = 0;
							}
						}
						else if (key == 1)
						{
							// Up snaps to slot 0 from slot 3 or above, and down snaps to slot 3
							// from below 3, jumping between the first slot and slot 3.
							if (AppContext.instance.game.menu.cursorSaved >= 3)
							{
								AppContext.instance.game.menu.cursorSaved = 0;
							}
						}
						else if (key == 6 && AppContext.instance.game.menu.cursorSaved < 3)
						{
							AppContext.instance.game.menu.cursorSaved = 3;
						}
					}
					else if (AppContext.instance.game.menu.statusTab == 3)
					{
						if (key == 8)
						{
							AppContext.instance.game.menu.equipOrUnequip((short) AppContext.instance.game.menu.cursorIndexA);
						}
						else if (key == KeyMapper.backKey)
						{
							AppContext.instance.game.menu.closeEquipList();
						}
						else if (key == 2)
						{
							AppContext.instance.game.menu.equipCursorLeft();
						}
						else if (key == 5)
						{
							AppContext.instance.game.menu.equipCursorRight();
						}
						else if (key == 1)
						{
							AppContext.instance.game.menu.equipCursorUp();
						}
						else if (key == 6)
						{
							AppContext.instance.game.menu.equipCursorDown();
						}
					}
				}
				else if (key == 8)
				{
					AppContext.instance.game.menu.openTab();
				}
				else if (key == KeyMapper.backKey)
				{
					AppContext.instance.game.menu.close();
				}
				else if (key == 2)
				{
					// Left and right both call switchTab, so the direction does not matter.
					AppContext.instance.game.menu.switchTab();
				}
				else if (key == 5)
				{
					AppContext.instance.game.menu.switchTab();
				}
				// Any key on this page restarts the scrolling text from its start.
				AppContext.instance.game.menu.textScrollX = 0;
				AppContext.instance.game.menu.textScrollDelay = 0;
				return;
			case 11:
				// The shop has stages: 0 picks the mode, 1 the item list, 2 the quantity and 3 a
				// yes/no confirm.
				if (AppContext.instance.game.menu.equipStage == 0)
				{
					if (key == 8)
					{
						AppContext.instance.game.menu.equipStage = 1;
						// The chosen index becomes shopMode; 0 is handled as buying and 1 as
						// selling below.
						AppContext.instance.game.menu.shopMode = AppContext.instance.game.menu.compoundIndex;
						AppContext.instance.game.menu.compoundScroll = 0;
						AppContext.instance.game.menu.compoundCursor = 0;
					}
					else if (key == KeyMapper.backKey)
					{
						AppContext.instance.game.menu.close();
					}
					else if (key == 2)
					{
						// compoundIndex only takes 0 or 1, and left and right both toggle it.
						if (AppContext.instance.game.menu.compoundIndex == 0)
						{
							AppContext.instance.game.menu.compoundIndex = 1;
						}
						else
						{
							AppContext.instance.game.menu.compoundIndex = 0;
						}
					}
					else if (key == 5)
					{
						if (AppContext.instance.game.menu.compoundIndex == 0)
						{
							AppContext.instance.game.menu.compoundIndex = 1;
						}
						else
						{
							AppContext.instance.game.menu.compoundIndex = 0;
						}
					}
				}
				else if (AppContext.instance.game.menu.equipStage == 1)
				{
					if (key == 8)
					{
						// In buy mode the list holds indices into GameData.items, and column 0 of
						// that row picks the shop page to load.
						if (AppContext.instance.game.menu.shopMode == 0)
						{
							GameMenu menu = AppContext.instance.game.menu;
							short cursor = (short) AppContext.instance.game.menu.compoundCursor;
							menu.itemShopPage = (byte) GameData.items[GameData.spareBufferA[cursor]][0];
							menu.loadShopData();
							menu.shopQuantity = 1;
							menu.equipStage = 2;
						}
						else
						{
							AppContext.instance.game.menu.loadShopData();
							AppContext.instance.game.menu.equipStage = 2;
							AppContext.instance.game.menu.shopQuantity = 1;
						}
					}
					else if (key == KeyMapper.backKey)
					{
						GameMenu menu = AppContext.instance.game.menu;
						// Back restores the mode highlight from shopMode so stage 0 shows the mode
						// just left.
						menu.compoundIndex = menu.shopMode;
						menu.equipStage = 0;
						menu.shopCursor = 0;
					}
					else if (key == 1)
					{
						if (GameData.spareBufferA != null)
						{
							if (AppContext.instance.game.menu.compoundCursor > 0)
							{
								GameMenu menu = AppContext.instance.game.menu;
								menu.compoundCursor -= 1;
							}
							else
							{
								AppContext.instance.game.menu.compoundCursor = 0;
							}
							// The window scrolls up one row once the cursor moves above its top.
							if (AppContext.instance.game.menu.compoundScroll > AppContext.instance.game.menu.compoundCursor && AppContext.instance.game.menu.compoundScroll > 0)
							{
								GameMenu menu = AppContext.instance.game.menu;
								menu.compoundScroll -= 1;
							}
						}
					}
					else if (key == 6 && GameData.spareBufferA != null)
					{
						if (AppContext.instance.game.menu.compoundCursor < GameData.spareBufferA.length - 1)
						{
							GameMenu menu = AppContext.instance.game.menu;
							menu.compoundCursor += 1;
						}
						else
						{
							AppContext.instance.game.menu.compoundCursor = (byte) (GameData.spareBufferA.length - 1);
						}
						// The window scrolls down one row when the cursor lands on a page
						// boundary, but never past the last full page. For example, with
						// pageRowCount 5 and 12 entries, moving the cursor from 4 to 5 gives (5 -
						// 0) % 5 == 0, so scroll goes to 1; scroll never exceeds 7.
						if ((AppContext.instance.game.menu.compoundCursor - AppContext.instance.game.menu.compoundScroll) % AppContext.instance.game.menu.pageRowCount == 0 && AppContext.instance.game.menu.compoundScroll < GameData.spareBufferA.length - AppContext.instance.game.menu.pageRowCount)
						{
							GameMenu menu = AppContext.instance.game.menu;
							menu.compoundScroll += 1;
						}
					}
				}
				else if (AppContext.instance.game.menu.equipStage == 2)
				{
					if (key == 8)
					{
						if (AppContext.instance.game.menu.shopItems == null)
						{
							return;
						}
						// A trade needs a quantity of at least 1 and a cursor inside the item
						// list. The shop stays in stage 2 afterwards for further trades.
						if (AppContext.instance.game.menu.shopQuantity > 0 && AppContext.instance.game.menu.shopCursor < AppContext.instance.game.menu.shopItems.length)
						{
							if (AppContext.instance.game.menu.shopMode == 0)
							{
								AppContext.instance.game.menu.buyItem();
							}
							else if (AppContext.instance.game.menu.shopMode == 1)
							{
								AppContext.instance.game.menu.sellItem();
							}
							AppContext.instance.game.menu.equipStage = 2;
							AppContext.instance.game.menu.confirmChoice = 0;
						}
					}
					else if (key == KeyMapper.backKey)
					{
						AppContext.instance.game.menu.equipStage = 1;
						AppContext.instance.game.menu.compoundScroll = 0;
						AppContext.instance.game.menu.compoundCursor = 0;
						AppContext.instance.game.menu.goldCounter = 0;
						AppContext.instance.game.menu.shopCursor = 0;
						// Leaving the quantity stage resets both lists' cursors and scroll and
						// rebuilds the item index list, so it reflects what was just bought or
						// sold.
						GameMenu.collectItemIndices();
					}
					else if (key == 1)
					{
						if (AppContext.instance.game.menu.shopItems == null)
						{
							return;
						}
						if (AppContext.instance.game.menu.shopCursor > 0)
						{
							GameMenu menu = AppContext.instance.game.menu;
							--menu.shopCursor;
							// Moving to another item resets the quantity to 1, because the old
							// amount may not be affordable or owned for the new item.
							AppContext.instance.game.menu.shopQuantity = 1;
						}
						if (AppContext.instance.game.menu.goldCounter > AppContext.instance.game.menu.shopCursor && AppContext.instance.game.menu.goldCounter > 0)
						{
							GameMenu menu = AppContext.instance.game.menu;
							menu.goldCounter -= 1;
						}
					}
					else if (key == 6)
					{
						if (AppContext.instance.game.menu.shopItems == null)
						{
							return;
						}
						if (AppContext.instance.game.menu.shopCursor < AppContext.instance.game.menu.shopItems.length - 1)
						{
							GameMenu menu = AppContext.instance.game.menu;
							++menu.shopCursor;
							AppContext.instance.game.menu.shopQuantity = 1;
						}
						// Same page-boundary scroll rule as the stage 1 list, with goldCounter as
						// the window's top row.
						if ((AppContext.instance.game.menu.shopCursor - AppContext.instance.game.menu.goldCounter) % AppContext.instance.game.menu.pageRowCount == 0 && AppContext.instance.game.menu.goldCounter < AppContext.instance.game.menu.shopItems.length - AppContext.instance.game.menu.pageRowCount)
						{
							GameMenu menu = AppContext.instance.game.menu;
							++menu.goldCounter;
						}
					}
					else if (key == 2)
					{
						if (AppContext.instance.game.menu.shopItems == null)
						{
							return;
						}
						if (AppContext.instance.game.menu.shopQuantity > 1)
						{
							GameMenu menu = AppContext.instance.game.menu;
							menu.shopQuantity -= 1;
						}
					}
					else if (key == 5)
					{
						if (AppContext.instance.game.menu.shopItems == null)
						{
							return;
						}
						if (AppContext.instance.game.menu.shopMode == 0)
						{
							// Buying caps the quantity at 99 and at what money covers, with the
							// price in column 2. For example, price 30 and money 100 allow up to
							// 3.
							if ((AppContext.instance.game.menu.shopQuantity + 1) * AppContext.instance.game.menu.shopItems[AppContext.instance.game.menu.shopCursor][2] <= GameData.money && AppContext.instance.game.menu.shopQuantity < 99)
							{
								GameMenu menu = AppContext.instance.game.menu;
								++menu.shopQuantity;
							}
						}
						else if (AppContext.instance.game.menu.shopMode == 1 && AppContext.instance.game.menu.shopQuantity < AppContext.instance.game.menu.shopRevise[AppContext.instance.game.menu.shopCursor] && AppContext.instance.game.menu.shopQuantity < 99)
						{
							GameMenu menu = AppContext.instance.game.menu;
							++menu.shopQuantity;
						}
					}
				}
				else if (AppContext.instance.game.menu.equipStage == 3)
				{
					if (AppContext.instance.game.menu.shopItems == null)
					{
						return;
					}
					if (key == 8)
					{
						// The trade runs only when confirmChoice is 1. Either answer returns to
						// stage 2.
						if (AppContext.instance.game.menu.confirmChoice == 1)
						{
							if (AppContext.instance.game.menu.shopMode == 0)
							{
								AppContext.instance.game.menu.buyItem();
							}
							else if (AppContext.instance.game.menu.shopMode == 1)
							{
								AppContext.instance.game.menu.sellItem();
							}
							AppContext.instance.game.menu.equipStage = 2;
							AppContext.instance.game.menu.confirmChoice = 0;
						}
						else
						{
							AppContext.instance.game.menu.equipStage = 2;
						}
					}
					else if (key == KeyMapper.backKey)
					{
						AppContext.instance.game.menu.equipStage = 2;
					}
					else if (key == 2)
					{
						// Left selects 1 and right selects 0.
						AppContext.instance.game.menu.confirmChoice = 1;
					}
					else if (key == 5)
					{
						AppContext.instance.game.menu.confirmChoice = 0;
					}
				}
				return;
			case 7:
				if (key == 8)
				{
					if (GameData.items != null)
					{
						// equipPrices holds role indices. They are turned into Role objects, and
						// an empty or null selection passes null targets.
						Vector selectedRoles = new Vector();
						for (int i = 0; AppContext.instance.game.menu.equipPrices != null && i < AppContext.instance.game.menu.equipPrices.length; ++i)
						{
							selectedRoles.addElement(AppContext.instance.game.menu.roles[AppContext.instance.game.menu.equipPrices[i]]);
						}
						Role[] targets = null;
						if (selectedRoles.size() > 0)
						{
							targets = new Role[selectedRoles.size()];
							selectedRoles.copyInto(targets);
						}
						AppContext.instance.game.menu.setRoles(targets, GameData.items[AppContext.instance.game.menu.itemCursorA][0]);
						AppContext.instance.game.menu.openSelected();
					}
				}
				else if (key == KeyMapper.backKey)
				{
					AppContext.instance.game.menu.close();
				}
				else if (key == 1)
				{
					// Up and down move the target only when exactly one role is selected, clamped
					// to the roles list.
					if (AppContext.instance.game.menu.equipPrices != null && AppContext.instance.game.menu.equipPrices.length == 1 && AppContext.instance.game.menu.equipPrices[0] > 0)
					{
						byte[] selection = AppContext.instance.game.menu.equipPrices;
						selection[0] = (byte) (selection[0] - 1);
					}
				}
				else if (key == 6 && AppContext.instance.game.menu.equipPrices != null && AppContext.instance.game.menu.equipPrices.length == 1 && AppContext.instance.game.menu.equipPrices[0] < AppContext.instance.game.menu.roles.length - 1)
				{
					byte[] selection = AppContext.instance.game.menu.equipPrices;
					selection[0] = (byte) (selection[0] + 1);
				}
				return;
			case 6:
				if (key == 8)
				{
					// An item is usable only if its count in column 1 is positive, its id is
					// within itemNames, and its type is 3. Ids are 1-based, hence the -1 into
					// itemTypes.
					if (GameData.items != null && GameData.items[AppContext.instance.game.menu.itemCursorA][1] > 0 && GameData.items[AppContext.instance.game.menu.itemCursorA][0] <= GameData.itemNames.length && GameData.itemTypes[GameData.items[AppContext.instance.game.menu.itemCursorA][0] - 1] == 3)
					{
						// Targeting starts from the first role as a single selection.
						AppContext.instance.game.menu.equipPrices = new byte[]
						{ 0 };
						Vector selectedRoles = new Vector();
						for (int i = 0; AppContext.instance.game.menu.equipPrices != null && i < AppContext.instance.game.menu.equipPrices.length; ++i)
						{
							selectedRoles.addElement(AppContext.instance.game.menu.roles[AppContext.instance.game.menu.equipPrices[i]]);
						}
						Role[] targets = null;
						if (selectedRoles.size() > 0)
						{
							targets = new Role[selectedRoles.size()];
							selectedRoles.copyInto(targets);
						}
						AppContext.instance.game.menu.setRoles(targets, GameData.items[AppContext.instance.game.menu.itemCursorA][0]);
					}
				}
				else if (key == KeyMapper.backKey)
				{
					AppContext.instance.game.menu.close();
				}
				else if (key == 2)
				{
					// Items form a grid with two per row: left works only from an odd index and
					// right only from an even one, so the cursor stays within its row.
					if (GameData.items != null && AppContext.instance.game.menu.itemCursorA % 2 != 0)
					{
						GameMenu menu = AppContext.instance.game.menu;
						--menu.itemCursorA;
					}
				}
				else if (key == 5)
				{
					if (GameData.items != null && AppContext.instance.game.menu.itemCursorA < GameData.items.length - 1 && AppContext.instance.game.menu.itemCursorA % 2 == 0)
					{
						GameMenu menu = AppContext.instance.game.menu;
						++menu.itemCursorA;
					}
				}
				else if (key == 1)
				{
					if (GameData.items != null)
					{
						// Up and down move a whole row of colCountA and clamp to the first or last
						// item.
						if (AppContext.instance.game.menu.itemCursorA - AppContext.instance.game.menu.colCountA >= 0)
						{
							GameMenu menu = AppContext.instance.game.menu;
							menu.itemCursorA -= AppContext.instance.game.menu.colCountA;
						}
						else
						{
							AppContext.instance.game.menu.itemCursorA = 0;
						}
					}
					if (AppContext.instance.game.menu.scrollIndexA > AppContext.instance.game.menu.itemCursorA && AppContext.instance.game.menu.scrollIndexA > 0)
					{
						GameMenu menu = AppContext.instance.game.menu;
						menu.scrollIndexA -= 1;
					}
				}
				else if (key == 6)
				{
					if (GameData.items != null)
					{
						if (AppContext.instance.game.menu.itemCursorA + AppContext.instance.game.menu.colCountA <= GameData.items.length - 1)
						{
							GameMenu menu = AppContext.instance.game.menu;
							menu.itemCursorA += AppContext.instance.game.menu.colCountA;
						}
						else
						{
							AppContext.instance.game.menu.itemCursorA = (byte) (GameData.items.length - 1);
						}
					}
					// The window scrolls by one when the cursor reaches a multiple of a full page
					// of rowCountA * colCountA past its top, never beyond the last full page.
					if (GameData.items != null && (AppContext.instance.game.menu.itemCursorA - AppContext.instance.game.menu.scrollIndexA) % (AppContext.instance.game.menu.rowCountA * AppContext.instance.game.menu.colCountA) == 0 && AppContext.instance.game.menu.scrollIndexA < GameData.items.length - AppContext.instance.game.menu.rowCountA * AppContext.instance.game.menu.colCountA)
					{
						GameMenu menu = AppContext.instance.game.menu;
						menu.scrollIndexA += 1;
					}
				}
				// Any key on this page restarts the scrolling text from its start.
				AppContext.instance.game.menu.textScrollX = 0;
				AppContext.instance.game.menu.textScrollDelay = 0;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Touch input follows the same menu-state guard as key input. Area type 3 exits the menu and
	 * type 2 acts as back.
	 */
	public static void handlePointerPress(int x, int y)
	{
		if (AppContext.instance.game.mode == 2 && AppContext.instance.game.state == 3)
		{
			MessageEntry area = TouchButtons.findArea(x, y);
			if (area == null)
			{
				return;
			}
			if (area.type == 3)
			{
				// After the shared cleanup, the menu state is reset a second time to the same
				// final values, with state 1 and button 1.
				returnToMenu();
				AppContext.instance.game.setSelection(0);
				AppContext.instance.game.resume();
				System.gc();
				try
				{
					Thread.sleep(300L);
				}
				catch (InterruptedException exception)
				{
					exception.printStackTrace();
				}
				AppContext.instance.game.menu = null;
				ResourceCache.clear();
				System.gc();
				AppContext.instance.game.releaseMenu();
				AppContext.instance.game.menuFrame = 0;
				AppContext.instance.game.menuTick = 0;
				AppContext.instance.game.setSelection(0);
				AppContext.instance.game.state = 1;
				TouchButtons.setActiveButton(1);
			}
			else if (area.type == 2)
			{
				switch (AppContext.instance.game.menu.page)
				{
				case 8:
					// On page 8, back from subState 7 steps to 6 instead of closing.
					if (AppContext.instance.game.menu.subState == 7)
					{
						AppContext.instance.game.menu.subState = 6;
					}
					else
					{
						AppContext.instance.game.menu.close();
					}
					return;
				case 9:
					if (AppContext.instance.game.menu.menuPage != 1 && AppContext.instance.game.menu.menuPage != 2)
					{
						AppContext.instance.game.menu.close();
					}
					else
					{
						AppContext.instance.game.menu.menuPage = 0;
					}
					return;
				default:
					AppContext.instance.game.menu.close();
				}
			}
		}
	}
}
