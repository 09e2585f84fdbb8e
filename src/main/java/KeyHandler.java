/*
 * Turns raw key codes and touch points into actions on the in-game menu, the GameMenuScreen held
 * in GameCanvas.instance.game.menu. Both entry points act only while the game's mode is 2 and its
 * state is 3. handleKeyPress maps the key through KeyMapper, then picks a branch by the menu's
 * sceneId and, inside a scene, by sub-state fields such as menuPage, subPhase, actionPhase or
 * shopStage. Most branches only move a cursor or call a menu method. leaveMenu tears the menu down
 * and sets state 1, which is how both the key path and the touch path return to play.
 */
import java.util.Vector;

// Routes key and pointer input to the currently open in-game menu page.
public final class KeyHandler
{
	/**
	 * Clears the menu reference, then releases the menu and empties ResourceCache, with a gc
	 * request before and after. It resets the frame and tick counters to 0 and makes touch button
	 * 1 active. The 200 ms pause runs on the calling thread; if that thread is interrupted, the
	 * trace is printed and the teardown still completes. The result is always true, and the
	 * callers shown ignore it.
	 */
	private static boolean leaveMenu()
	{
		GameCanvas.instance.game.menu = null;
		System.gc();
		GameCanvas.instance.game.releaseMenu();
		ResourceCache.clear();
		GameCanvas.instance.game.menuFrame = 0;
		GameCanvas.instance.game.menuTick = 0;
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
		// State 1 is set last, after the pause. Both entry points need state 3, so once this runs,
		// menu keys and touches are ignored.
		GameCanvas.instance.game.state = 1;
		return true;
	}

	/**
	 * Input is mapped once by KeyMapper.mapKey and then compared with small codes. 8 confirms and
	 * KEY_SOFT_RIGHT backs out. 1 and 6 step backward and forward through vertical lists, and 2
	 * and 5 step through horizontal choices. Keys outside mode 2 and state 3 are dropped.
	 */
	public static void handleKeyPress(int keyCode)
	{
		int key = KeyMapper.mapKey(keyCode);
		if (GameCanvas.instance.game.mode == 2 && GameCanvas.instance.game.state == 3)
		{
			// With no menu object, the state falls back to 1 and nothing is dispatched, so a null
			// menu is never read below.
			if (GameCanvas.instance.game.menu == null)
			{
				GameCanvas.instance.game.state = 1;
				return;
			}
			// Every case returns on its own. Scenes 12, 5 and 4, and any sceneId not listed, take
			// no key input here.
			switch (GameCanvas.instance.game.menu.sceneId)
			{
			case 9:
				// System options are matched by their label text
				if (key == 8)
				{
					// Each branch compares the entry under systemMenuCursor with a fixed label
					// string. If an entry in systemMenuItems stops matching its label exactly,
					// that option does nothing when confirmed. This first label triggers a save.
					if (GameCanvas.instance.game.menu.systemMenuItems[GameCanvas.instance.game.menu.systemMenuCursor].equals("\u50a8\u5b58\u8fdb\u5ea6"))
					{
						// A save starts only when saveLock is 0 (saving not locked). The
						// message stays up for 8 timer steps.
						if (GameState.saveLock == 0)
						{
							GameState.saveGame();
							GameCanvas.instance.game.menu.saveTimer = 8;
							GameCanvas.instance.game.menu.saveDone = true;
						}
					}
					else if (GameCanvas.instance.game.menu.systemMenuItems[GameCanvas.instance.game.menu.systemMenuCursor].equals("\u97f3\u4e50\u5f00\u5173"))
					{
						// The playMusic flag is flipped first, and music is then started or
						// stopped to match the new value.
						GameMIDlet.self.playMusic = !GameMIDlet.self.playMusic;
						if (GameMIDlet.self.playMusic)
						{
							GameCanvas.instance.game.startMusic();
						}
						else
						{
							GameCanvas.instance.game.stopMusic();
						}
					}
					else if (GameCanvas.instance.game.menu.systemMenuItems[GameCanvas.instance.game.menu.systemMenuCursor].equals("\u5236\u4f5c\u4eba\u5458"))
					{
						// menuPage 1 and 2 are sub-pages of this scene. Soft right returns from
						// either one to page 0, and page 2 is the page that helpScroll scrolls.
						GameCanvas.instance.game.menu.menuPage = 1;
					}
					else if (GameCanvas.instance.game.menu.systemMenuItems[GameCanvas.instance.game.menu.systemMenuCursor].equals("\u6e38\u620f\u5e2e\u52a9"))
					{
						GameCanvas.instance.game.menu.menuPage = 2;
					}
					else if (GameCanvas.instance.game.menu.systemMenuItems[GameCanvas.instance.game.menu.systemMenuCursor].equals("\u79bb\u5f00\u6e38\u620f"))
					{
						// Leaving the game sets state 0 before the 300 ms pause. The music player
						// is paused and released only if one exists. The cover is then shown and
						// the game state reset.
						GameCanvas.instance.game.state = 0;
						System.gc();
						try
						{
							Thread.sleep(300L);
						}
						catch (InterruptedException exception)
						{
							exception.printStackTrace();
						}
						if (GameCanvas.instance.game.musicPlayer != null)
						{
							GameCanvas.instance.game.musicPlayer.pause();
							GameCanvas.instance.game.musicPlayer.release();
						}
						GameMIDlet.self.showCover();
						GameState.resetGameState();
					}
				}
				else if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					// On page 0, soft right leaves the scene through goBack. On pages 1 and 2, it
					// only returns to page 0.
					if (GameCanvas.instance.game.menu.menuPage != 1 && GameCanvas.instance.game.menu.menuPage != 2)
					{
						GameCanvas.instance.game.menu.goBack();
					}
					else
					{
						GameCanvas.instance.game.menu.menuPage = 0;
					}
				}
				else if (key == 1)
				{
					// On the help page, this key scrolls the text back and stops at 0. On other
					// pages it moves systemMenuCursor, which also stops at 0 and does not wrap.
					if (GameCanvas.instance.game.menu.menuPage == 2)
					{
						if (GameCanvas.instance.game.menu.helpScroll > 0)
						{
							GameCanvas.instance.game.menu.helpScroll--;
						}
					}
					else if (GameCanvas.instance.game.menu.systemMenuCursor > 0)
					{
						GameCanvas.instance.game.menu.systemMenuCursor--;
					}
				}
				else if (key == 6)
				{
					if (GameCanvas.instance.game.menu.menuPage == 2)
					{
						// The scroll stops at helpLines.length - helpLinesPerPage, the top line of
						// the last full page. For example, 20 lines at 6 per page allow helpScroll
						// from 0 to 14. With fewer lines than one page, the bound is negative and
						// no scrolling happens.
						if (GameCanvas.instance.game.menu.helpScroll < GameCanvas.instance.game.menu.helpLines.length - GameCanvas.instance.game.menu.helpLinesPerPage)
						{
							GameCanvas.instance.game.menu.helpScroll++;
						}
					}
					else if (GameCanvas.instance.game.menu.systemMenuCursor < GameCanvas.instance.game.menu.systemMenuItems.length - 1)
					{
						// The cursor stops on the last entry and does not wrap.
						GameCanvas.instance.game.menu.systemMenuCursor++;
					}
				}
				return;
			case 14:
				// The dialog scene receives the mapped key as it is and handles it itself.
				GameCanvas.instance.game.menu.onDialogKey(key);
				return;
			case 12:
				return;
			case 5:
				return;
			case 4:
				return;
			case 1:
				// Soft right closes the whole menu: leaveMenu sets state 1, held keys are cleared,
				// the game resumes, and another 300 ms pause follows. Keys 2 and 5 call prevColumn
				// and nextColumn, and confirm opens the command screen.
				if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					leaveMenu();
					GameCanvas.instance.game.setHeldKeys(0);
					GameCanvas.instance.game.resume();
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
					GameCanvas.instance.game.menu.prevColumn();
				}
				else if (key == 5)
				{
					GameCanvas.instance.game.menu.nextColumn();
				}
				else if (key == 8)
				{
					GameCanvas.instance.game.menu.openCommandScreen();
				}
				return;
			case 2:
				// Scene 2 takes keys only while screenState is 1. Key 6 is swallowed with no
				// effect.
				if (GameCanvas.instance.game.menu.screenState != 1)
				{
					return;
				}
				if (key == 8)
				{
					GameCanvas.instance.game.menu.chooseMenu();
					return;
				}
				if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					GameCanvas.instance.game.menu.goBack();
					return;
				}
				if (key == 6)
				{
					return;
				}
				if (key == 2)
				{
					// roleIndex stops at 0 and at roles.length - 1. Each successful move resets
					// healCursor to 0 for the new role.
					if (GameCanvas.instance.game.menu.roleIndex > 0)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						menu.roleIndex -= 1;
						GameCanvas.instance.game.menu.healCursor = 0;
					}
				}
				else if (key == 5 && GameCanvas.instance.game.menu.roleIndex < GameCanvas.instance.game.menu.roles.length - 1)
				{
					GameMenuScreen menu = GameCanvas.instance.game.menu;
					menu.roleIndex += 1;
					GameCanvas.instance.game.menu.healCursor = 0;
				}
				return;
			case 3:
				if (key == 8)
				{
					// Confirm goes ahead only when stats[3] of the selected role is above 0. At 0
					// or below, the key does nothing.
					if (GameCanvas.instance.game.menu.roles[GameCanvas.instance.game.menu.roleIndex].stats[3] <= 0)
					{
						return;
					}
					GameCanvas.instance.game.menu.chooseMenu();
				}
				else if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					GameCanvas.instance.game.menu.goBack();
				}
				else if (key == 1)
				{
					// Up and down wrap in this scene. From 0, up jumps to the last role, and from
					// the last role, down returns to 0. For example, with 3 roles, up from index 0
					// gives 2.
					if (GameCanvas.instance.game.menu.roleIndex > 0)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						menu.roleIndex -= 1;
					}
					else
					{
						GameCanvas.instance.game.menu.roleIndex = (byte) (GameCanvas.instance.game.menu.roles.length - 1);
					}
				}
				else if (key == 6)
				{
					if (GameCanvas.instance.game.menu.roleIndex < GameCanvas.instance.game.menu.roles.length - 1)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						++menu.roleIndex;
					}
					else
					{
						GameCanvas.instance.game.menu.roleIndex = 0;
					}
				}
				return;
			case 10:
				// subPhase 1 pages between sub-modes and enters one with confirm. subPhase 2 moves
				// inside the sub-mode, confirms actions, and backs out through returnFromSub
				// rather than goBack. Any other subPhase ignores keys.
				if (GameCanvas.instance.game.menu.subPhase == 1)
				{
					if (key == KeyMapper.KEY_SOFT_RIGHT)
					{
						GameCanvas.instance.game.menu.goBack();
						return;
					}
					if (key == 2)
					{
						GameCanvas.instance.game.menu.prevSubMode();
						return;
					}
					if (key == 5)
					{
						GameCanvas.instance.game.menu.nextSubMode();
						return;
					}
					if (key == 8)
					{
						GameCanvas.instance.game.menu.enterSubMenu();
						return;
					}
				}
				else
				{
					if (GameCanvas.instance.game.menu.subPhase != 2)
					{
						return;
					}
					if (key == KeyMapper.KEY_SOFT_RIGHT)
					{
						GameCanvas.instance.game.menu.returnFromSub();
						return;
					}
					if (key == 1)
					{
						GameCanvas.instance.game.menu.moveUp();
						return;
					}
					if (key == 6)
					{
						GameCanvas.instance.game.menu.moveDown();
						return;
					}
					if (key == 2)
					{
						GameCanvas.instance.game.menu.moveLeft();
						return;
					}
					if (key == 5)
					{
						GameCanvas.instance.game.menu.moveRight();
						return;
					}
					if (key == 8)
					{
						GameCanvas.instance.game.menu.confirmAction();
						return;
					}
				}
				return;
			case 8:
				// actionPhase 2 and 3 are handled in this block, and actionPhase 1 by the final
				// else-if chain. Any other phase ignores keys but still gets the text-scroll reset
				// at the end.
				if (GameCanvas.instance.game.menu.actionPhase != 1)
				{
					if (GameCanvas.instance.game.menu.actionPhase == 2)
					{
						if (key == 8)
						{
							GameCanvas.instance.game.menu.equipSelected();
						}
						else if (key == KeyMapper.KEY_SOFT_RIGHT)
						{
							GameCanvas.instance.game.menu.restoreSelection();
						}
						else if (key == 2)
						{
							// In phase 2, cursorSaved covers slots 0 to 7. Left and right wrap: 0
							// left becomes 7, and 7 right becomes 0. Up jumps from any slot at 3
							// or above to 0, and down jumps from any slot below 3 to 3.
							if (GameCanvas.instance.game.menu.cursorSaved > 0)
							{
								GameMenuScreen menu = GameCanvas.instance.game.menu;
								menu.cursorSaved -= 1;
							}
							else
							{
								GameCanvas.instance.game.menu.cursorSaved = 7;
							}
						}
						else if (key == 5)
						{
							if (GameCanvas.instance.game.menu.cursorSaved < 7)
							{
								GameMenuScreen menu = GameCanvas.instance.game.menu;
								++menu.cursorSaved;
							}
							else
							{
								GameCanvas.instance.game.menu.cursorSaved = 0;
							}
						}
						else if (key == 1)
						{
							if (GameCanvas.instance.game.menu.cursorSaved >= 3)
							{
								GameCanvas.instance.game.menu.cursorSaved = 0;
							}
						}
						else if (key == 6 && GameCanvas.instance.game.menu.cursorSaved < 3)
						{
							GameCanvas.instance.game.menu.cursorSaved = 3;
						}
					}
					else if (GameCanvas.instance.game.menu.actionPhase == 3)
					{
						if (key == 8)
						{
							// cursorIndexA is narrowed to short before it is passed to
							// equipOrUnequip.
							GameCanvas.instance.game.menu.equipOrUnequip((short) GameCanvas.instance.game.menu.cursorIndexA);
						}
						else if (key == KeyMapper.KEY_SOFT_RIGHT)
						{
							GameCanvas.instance.game.menu.saveCursor();
						}
						else if (key == 2)
						{
							GameCanvas.instance.game.menu.prevPage();
						}
						else if (key == 5)
						{
							GameCanvas.instance.game.menu.nextPage();
						}
						else if (key == 1)
						{
							GameCanvas.instance.game.menu.scrollUp();
						}
						else if (key == 6)
						{
							GameCanvas.instance.game.menu.scrollDown();
						}
					}
				}
				else if (key == 8)
				{
					GameCanvas.instance.game.menu.saveSelection();
				}
				else if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					GameCanvas.instance.game.menu.goBack();
				}
				else if (key == 2)
				{
					// Left and right both call toggleSide, so in phase 1 they have the same
					// effect.
					GameCanvas.instance.game.menu.toggleSide();
				}
				else if (key == 5)
				{
					GameCanvas.instance.game.menu.toggleSide();
				}
				// Reset after every key in this scene, whether or not the key changed anything, so
				// the text scroll offset and its delay restart from 0.
				GameCanvas.instance.game.menu.textScrollX = 0;
				GameCanvas.instance.game.menu.textScrollDelay = 0;
				return;
			case 11:
				// The shop runs through stages. Stage 0 picks a mode with shopModeCursor, stage 1
				// picks an entry from GameState.shopCardIndices, stage 2 picks an item and a
				// quantity, and stage 3 asks for confirmation. Confirm in stage 0 copies the
				// cursor into shopMode and resets the stage 1 list to its top.
				if (GameCanvas.instance.game.menu.shopStage == 0)
				{
					if (key == 8)
					{
						GameCanvas.instance.game.menu.shopStage = 1;
						GameCanvas.instance.game.menu.shopMode = GameCanvas.instance.game.menu.shopModeCursor;
						GameCanvas.instance.game.menu.shopCardScroll = 0;
						GameCanvas.instance.game.menu.shopCardCursor = 0;
					}
					else if (key == KeyMapper.KEY_SOFT_RIGHT)
					{
						GameCanvas.instance.game.menu.goBack();
					}
					else if (key == 2)
					{
						// shopModeCursor only takes 0 or 1, and left and right both toggle it.
						if (GameCanvas.instance.game.menu.shopModeCursor == 0)
						{
							GameCanvas.instance.game.menu.shopModeCursor = 1;
						}
						else
						{
							GameCanvas.instance.game.menu.shopModeCursor = 0;
						}
					}
					else if (key == 5)
					{
						if (GameCanvas.instance.game.menu.shopModeCursor == 0)
						{
							GameCanvas.instance.game.menu.shopModeCursor = 1;
						}
						else
						{
							GameCanvas.instance.game.menu.shopModeCursor = 0;
						}
					}
				}
				else if (GameCanvas.instance.game.menu.shopStage == 1)
				{
					if (key == 8)
					{
						// In buy mode the list holds indices into GameState.items, and column 0 of
						// that row picks the shop page to load.
						if (GameCanvas.instance.game.menu.shopMode == 0)
						{
							// If the index list is null, confirm does nothing and the shop stays
							// in stage 1.
							if (GameState.shopCardIndices == null)
							{
								return;
							}
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							short cursor = (short) GameCanvas.instance.game.menu.shopCardCursor;
							menu.itemShopPage = (byte) GameState.items[GameState.shopCardIndices[cursor]][0];
							menu.loadShopData();
							menu.shopQuantity = 1;
							menu.shopStage = 2;
						}
						else
						{
							// In the other mode, itemShopPage is left as it is before loadShopData
							// runs, and the quantity starts at 1.
							GameCanvas.instance.game.menu.loadShopData();
							GameCanvas.instance.game.menu.shopStage = 2;
							GameCanvas.instance.game.menu.shopQuantity = 1;
						}
					}
					else if (key == KeyMapper.KEY_SOFT_RIGHT)
					{
						// Soft right returns to stage 0 with the mode cursor put back on the last
						// chosen mode. shopCursor is also reset to 0.
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						menu.shopModeCursor = menu.shopMode;
						menu.shopStage = 0;
						menu.shopCursor = 0;
					}
					else if (key == 1)
					{
						if (GameState.shopCardIndices != null)
						{
							// The cursor stops at 0. The window scrolls up one row only when the
							// cursor has moved above the window's top row.
							if (GameCanvas.instance.game.menu.shopCardCursor > 0)
							{
								GameMenuScreen menu = GameCanvas.instance.game.menu;
								menu.shopCardCursor -= 1;
							}
							else
							{
								GameCanvas.instance.game.menu.shopCardCursor = 0;
							}
							if (GameCanvas.instance.game.menu.shopCardScroll > GameCanvas.instance.game.menu.shopCardCursor && GameCanvas.instance.game.menu.shopCardScroll > 0)
							{
								GameMenuScreen menu = GameCanvas.instance.game.menu;
								menu.shopCardScroll -= 1;
							}
						}
					}
					else if (key == 6 && GameState.shopCardIndices != null)
					{
						// The cursor stops on the last index. shopCardScroll advances by one when
						// the cursor's distance from the window top is a multiple of pageRowCount,
						// and never past length - pageRowCount. For example, with pageRowCount 4,
						// scroll 0 and 10 entries, moving down to index 4 gives (4 - 0) % 4 == 0,
						// so scroll becomes 1.
						if (GameCanvas.instance.game.menu.shopCardCursor < GameState.shopCardIndices.length - 1)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							menu.shopCardCursor += 1;
						}
						else
						{
							GameCanvas.instance.game.menu.shopCardCursor = (byte) (GameState.shopCardIndices.length - 1);
						}
						if ((GameCanvas.instance.game.menu.shopCardCursor - GameCanvas.instance.game.menu.shopCardScroll) % GameCanvas.instance.game.menu.pageRowCount == 0 && GameCanvas.instance.game.menu.shopCardScroll < GameState.shopCardIndices.length - GameCanvas.instance.game.menu.pageRowCount)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							menu.shopCardScroll += 1;
						}
					}
				}
				else if (GameCanvas.instance.game.menu.shopStage == 2)
				{
					if (key == 8)
					{
						if (GameCanvas.instance.game.menu.shopItems == null)
						{
							return;
						}
						// A trade needs a quantity of at least 1 and a cursor inside the item
						// list. It is asked for in the yes/no stage 3, which trades and comes back
						// to stage 2 for further trades.
						if (GameCanvas.instance.game.menu.shopQuantity > 0 && GameCanvas.instance.game.menu.shopCursor >= 0 && GameCanvas.instance.game.menu.shopCursor < GameCanvas.instance.game.menu.shopItems.length)
						{
							GameCanvas.instance.game.menu.shopStage = 3;
							GameCanvas.instance.game.menu.confirmChoice = 0;
						}
					}
					else if (key == KeyMapper.KEY_SOFT_RIGHT)
					{
						// Going back to stage 1 resets both lists' cursors and scroll positions
						// and rebuilds the index list with collectShopCardIndices.
						GameCanvas.instance.game.menu.shopStage = 1;
						GameCanvas.instance.game.menu.shopCardScroll = 0;
						GameCanvas.instance.game.menu.shopCardCursor = 0;
						GameCanvas.instance.game.menu.shopScroll = 0;
						GameCanvas.instance.game.menu.shopCursor = 0;
						GameMenuScreen.collectShopCardIndices();
					}
					else if (key == 1)
					{
						if (GameCanvas.instance.game.menu.shopItems == null)
						{
							return;
						}
						// The cursor stops at 0, and each successful move resets shopQuantity to
						// 1.
						if (GameCanvas.instance.game.menu.shopCursor > 0)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							--menu.shopCursor;
							GameCanvas.instance.game.menu.shopQuantity = 1;
						}
						if (GameCanvas.instance.game.menu.shopScroll > GameCanvas.instance.game.menu.shopCursor && GameCanvas.instance.game.menu.shopScroll > 0)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							menu.shopScroll -= 1;
						}
					}
					else if (key == 6)
					{
						if (GameCanvas.instance.game.menu.shopItems == null)
						{
							return;
						}
						if (GameCanvas.instance.game.menu.shopCursor < GameCanvas.instance.game.menu.shopItems.length - 1)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							// Moving down also resets shopQuantity to 1, and the cursor stops on
							// the last item.
							++menu.shopCursor;
							GameCanvas.instance.game.menu.shopQuantity = 1;
						}
						// Same page-boundary scroll rule as the stage 1 list, with shopScroll as
						// the window's top row.
						if ((GameCanvas.instance.game.menu.shopCursor - GameCanvas.instance.game.menu.shopScroll) % GameCanvas.instance.game.menu.pageRowCount == 0 && GameCanvas.instance.game.menu.shopScroll < GameCanvas.instance.game.menu.shopItems.length - GameCanvas.instance.game.menu.pageRowCount)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							++menu.shopScroll;
						}
					}
					else if (key == 2)
					{
						if (GameCanvas.instance.game.menu.shopItems == null)
						{
							return;
						}
						// The quantity never drops below 1.
						if (GameCanvas.instance.game.menu.shopQuantity > 1)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							menu.shopQuantity -= 1;
						}
					}
					else if (key == 5)
					{
						if (GameCanvas.instance.game.menu.shopItems == null)
						{
							return;
						}
						// In buy mode, the quantity is capped by money and by 99. In sell mode, it
						// cannot pass shopHeldCounts at the cursor or 99.
						if (GameCanvas.instance.game.menu.shopMode == 0)
						{
							// Column 2 of the item row is multiplied by the next quantity and
							// compared with GameState.money. For example, at 30 per unit with 100
							// money, the quantity can go 1, 2, 3 but not 4, since 4 * 30 = 120.
							if ((GameCanvas.instance.game.menu.shopQuantity + 1) * GameCanvas.instance.game.menu.shopItems[GameCanvas.instance.game.menu.shopCursor][2] <= GameState.money && GameCanvas.instance.game.menu.shopQuantity < 99)
							{
								GameMenuScreen menu = GameCanvas.instance.game.menu;
								++menu.shopQuantity;
							}
						}
						else if (GameCanvas.instance.game.menu.shopMode == 1 && GameCanvas.instance.game.menu.shopCursor >= 0 && GameCanvas.instance.game.menu.shopQuantity < GameCanvas.instance.game.menu.shopHeldCounts[GameCanvas.instance.game.menu.shopCursor] && GameCanvas.instance.game.menu.shopQuantity < 99)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							++menu.shopQuantity;
						}
					}
				}
				else if (GameCanvas.instance.game.menu.shopStage == 3)
				{
					if (GameCanvas.instance.game.menu.shopItems == null)
					{
						return;
					}
					if (key == 8)
					{
						// Only confirmChoice 1 trades, calling buyItem or sellItem according to
						// shopMode. Any other value just goes back. Either way the shop returns to
						// stage 2, and after a trade confirmChoice is reset to the non-trading
						// value 0.
						if (GameCanvas.instance.game.menu.confirmChoice == 1)
						{
							if (GameCanvas.instance.game.menu.shopMode == 0)
							{
								GameCanvas.instance.game.menu.buyItem();
							}
							else if (GameCanvas.instance.game.menu.shopMode == 1)
							{
								GameCanvas.instance.game.menu.sellItem();
							}
							GameCanvas.instance.game.menu.shopStage = 2;
							GameCanvas.instance.game.menu.confirmChoice = 0;
						}
						else
						{
							GameCanvas.instance.game.menu.shopStage = 2;
						}
					}
					else if (key == KeyMapper.KEY_SOFT_RIGHT)
					{
						GameCanvas.instance.game.menu.shopStage = 2;
					}
					else if (key == 2)
					{
						// Left selects 1, which trades on confirm. Right selects 0, which cancels.
						GameCanvas.instance.game.menu.confirmChoice = 1;
					}
					else if (key == 5)
					{
						GameCanvas.instance.game.menu.confirmChoice = 0;
					}
				}
				return;
			case 7:
				if (key == 8)
				{
					if (GameState.items != null)
					{
						// targetRoleIndices holds role indices. They are turned into Role objects, and
						// an empty or null selection passes null targets.
						Vector selectedRoles = new Vector();
						for (int i = 0; GameCanvas.instance.game.menu.targetRoleIndices != null && i < GameCanvas.instance.game.menu.targetRoleIndices.length; ++i)
						{
							selectedRoles.addElement(GameCanvas.instance.game.menu.roles[GameCanvas.instance.game.menu.targetRoleIndices[i]]);
						}
						Actor[] targets = null;
						if (selectedRoles.size() > 0)
						{
							targets = new Actor[selectedRoles.size()];
							selectedRoles.copyInto(targets);
						}
						// The item id from column 0 of the row under itemCursor is used on the
						// targets, and chooseMenu then runs. Nothing happens when GameState.items
						// is null.
						GameCanvas.instance.game.menu.useItemOn(targets, GameState.items[GameCanvas.instance.game.menu.itemCursor][0]);
						GameCanvas.instance.game.menu.chooseMenu();
					}
				}
				else if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					GameCanvas.instance.game.menu.goBack();
				}
				else if (key == 1)
				{
					// Up and down change the target only when exactly one role is selected. They
					// step its index between 0 and roles.length - 1 without wrapping, and
					// multi-role selections ignore them.
					if (GameCanvas.instance.game.menu.targetRoleIndices != null && GameCanvas.instance.game.menu.targetRoleIndices.length == 1 && GameCanvas.instance.game.menu.targetRoleIndices[0] > 0)
					{
						byte[] selection = GameCanvas.instance.game.menu.targetRoleIndices;
						selection[0] = (byte) (selection[0] - 1);
					}
				}
				else if (key == 6 && GameCanvas.instance.game.menu.targetRoleIndices != null && GameCanvas.instance.game.menu.targetRoleIndices.length == 1 && GameCanvas.instance.game.menu.targetRoleIndices[0] < GameCanvas.instance.game.menu.roles.length - 1)
				{
					byte[] selection = GameCanvas.instance.game.menu.targetRoleIndices;
					selection[0] = (byte) (selection[0] + 1);
				}
				return;
			case 6:
				if (key == 8)
				{
					// Confirm needs a cursor inside the list, a count above 0 in column 1, an item
					// id in column 0 no larger than itemNames.length, and an itemTypes entry of 3
					// for that id. Item ids are 1-based, so id n reads itemTypes[n - 1].
					if (GameState.items != null && GameCanvas.instance.game.menu.itemCursor < GameState.items.length && GameState.items[GameCanvas.instance.game.menu.itemCursor][1] > 0 && GameState.items[GameCanvas.instance.game.menu.itemCursor][0] <= GameState.itemNames.length && GameState.itemTypes[GameState.items[GameCanvas.instance.game.menu.itemCursor][0] - 1] == 3)
					{
						// The selection is replaced with role 0 alone, so the loop below always
						// yields a single target: the first role. This also overwrites
						// targetRoleIndices, which scene 7 reads.
						GameCanvas.instance.game.menu.targetRoleIndices = new byte[]
						{ 0 };
						Vector selectedRoles = new Vector();
						for (int i = 0; GameCanvas.instance.game.menu.targetRoleIndices != null && i < GameCanvas.instance.game.menu.targetRoleIndices.length; ++i)
						{
							selectedRoles.addElement(GameCanvas.instance.game.menu.roles[GameCanvas.instance.game.menu.targetRoleIndices[i]]);
						}
						Actor[] targets = null;
						if (selectedRoles.size() > 0)
						{
							targets = new Actor[selectedRoles.size()];
							selectedRoles.copyInto(targets);
						}
						GameCanvas.instance.game.menu.useItemOn(targets, GameState.items[GameCanvas.instance.game.menu.itemCursor][0]);
					}
				}
				else if (key == KeyMapper.KEY_SOFT_RIGHT)
				{
					GameCanvas.instance.game.menu.goBack();
				}
				else if (key == 2)
				{
					// Left and right use index parity, treating items as two per row. Left moves
					// only from an odd index, and right only from an even index that is not the
					// last. For example, right from index 4 goes to 5, while right from 5 does
					// nothing.
					if (GameState.items != null && GameCanvas.instance.game.menu.itemCursor % 2 != 0)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						--menu.itemCursor;
					}
				}
				else if (key == 5)
				{
					if (GameState.items != null && GameCanvas.instance.game.menu.itemCursor < GameState.items.length - 1 && GameCanvas.instance.game.menu.itemCursor % 2 == 0)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						++menu.itemCursor;
					}
				}
				else if (key == 1)
				{
					if (GameState.items != null)
					{
						// Up moves back by colCountA, one whole row, and clamps to 0 when that
						// would go below zero. The window then scrolls up a step if the cursor is
						// now above its top.
						if (GameCanvas.instance.game.menu.itemCursor - GameCanvas.instance.game.menu.colCountA >= 0)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							menu.itemCursor -= GameCanvas.instance.game.menu.colCountA;
						}
						else
						{
							GameCanvas.instance.game.menu.itemCursor = 0;
						}
					}
					if (GameCanvas.instance.game.menu.scrollIndexA > GameCanvas.instance.game.menu.itemCursor && GameCanvas.instance.game.menu.scrollIndexA > 0)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						menu.scrollIndexA -= 1;
					}
				}
				else if (key == 6)
				{
					if (GameState.items != null)
					{
						// Down moves forward one row, or clamps to the last item when a full row
						// step would run past the end.
						if (GameCanvas.instance.game.menu.itemCursor + GameCanvas.instance.game.menu.colCountA <= GameState.items.length - 1)
						{
							GameMenuScreen menu = GameCanvas.instance.game.menu;
							menu.itemCursor += GameCanvas.instance.game.menu.colCountA;
						}
						else
						{
							GameCanvas.instance.game.menu.itemCursor = (byte) (GameState.items.length - 1);
						}
					}
					// scrollIndexA advances by one when the cursor's offset from it is a multiple
					// of rowCountA * colCountA, the cells on one page. It stops at items.length
					// minus that count. For example, 3 rows of 2 give 6 cells, so with scroll 0
					// and enough items, the cursor reaching index 6 moves scroll to 1.
					if (GameState.items != null && (GameCanvas.instance.game.menu.itemCursor - GameCanvas.instance.game.menu.scrollIndexA) % (GameCanvas.instance.game.menu.rowCountA * GameCanvas.instance.game.menu.colCountA) == 0 && GameCanvas.instance.game.menu.scrollIndexA < GameState.items.length - GameCanvas.instance.game.menu.rowCountA * GameCanvas.instance.game.menu.colCountA)
					{
						GameMenuScreen menu = GameCanvas.instance.game.menu;
						menu.scrollIndexA += 1;
					}
				}
				// As in scene 8, the horizontal text scroll and its delay restart after every key
				// in this scene.
				GameCanvas.instance.game.menu.textScrollX = 0;
				GameCanvas.instance.game.menu.textScrollDelay = 0;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Touches count only in mode 2 with state 3, and only inside a TouchArea found by
	 * TouchButtons.findArea. Area type 3 closes the whole menu, type 2 acts as back for the
	 * current scene, and other types do nothing here.
	 */
	public static void handlePointerPress(int x, int y)
	{
		if (GameCanvas.instance.game.mode == 2 && GameCanvas.instance.game.state == 3)
		{
			TouchArea area = TouchButtons.findArea(x, y);
			if (area == null)
			{
				return;
			}
			if (area.type == 3)
			{
				// The menu closes the same way as scene 1's soft right. After the pause, the
				// teardown steps run again, leaving no held keys, state 1 and touch button 1
				// active.
				leaveMenu();
				GameCanvas.instance.game.setHeldKeys(0);
				GameCanvas.instance.game.resume();
				System.gc();
				try
				{
					Thread.sleep(300L);
				}
				catch (InterruptedException exception)
				{
					exception.printStackTrace();
				}
				GameCanvas.instance.game.menu = null;
				ResourceCache.clear();
				System.gc();
				GameCanvas.instance.game.releaseMenu();
				GameCanvas.instance.game.menuFrame = 0;
				GameCanvas.instance.game.menuTick = 0;
				GameCanvas.instance.game.setHeldKeys(0);
				GameCanvas.instance.game.state = 1;
				TouchButtons.setActiveButton(1);
			}
			else if (area.type == 2)
			{
				// In scene 8, a screenState of 7 drops back to 6 instead of leaving the scene.
				// Scene 9 returns from its sub-pages the same way soft right does. All other
				// scenes call goBack.
				switch (GameCanvas.instance.game.menu.sceneId)
				{
				case 8:
					if (GameCanvas.instance.game.menu.screenState == 7)
					{
						GameCanvas.instance.game.menu.screenState = 6;
					}
					else
					{
						GameCanvas.instance.game.menu.goBack();
					}
					return;
				case 9:
					if (GameCanvas.instance.game.menu.menuPage != 1 && GameCanvas.instance.game.menu.menuPage != 2)
					{
						GameCanvas.instance.game.menu.goBack();
					}
					else
					{
						GameCanvas.instance.game.menu.menuPage = 0;
					}
					return;
				default:
					GameCanvas.instance.game.menu.goBack();
				}
			}
		}
	}
}
