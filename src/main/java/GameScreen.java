/*
 * Base class for the application's screens, all of which draw on one shared static canvas and
 * react to its keys. Key presses enter through handleKey, which closes an open message popup, maps
 * digit shortcuts to image editor modes, drives the left softkey menu, or passes game actions to
 * the current view through handleAction. Chosen commands reach handleCommand, which applies
 * license, confirmation, cost and prompt checks and then either acts on known AppController
 * commands by identity or forwards the command to the command listener. Drawing runs drawChrome
 * and then drawContent. drawContent layers the text lines, view, page tabs, soft keys with any
 * open menu, progress bar and popup. The popup lines, progress values, fonts and header scrollers
 * are static, so they belong to whichever screen is current rather than to one instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for the application's screens.
 * <p>All screens share one canvas.</p>
 */
public abstract class GameScreen implements Presentable {
    /**
     * A single canvas serves every screen, so repaint and size calls from any instance reach the
     * same canvas, and showDisplay hands it to the screen that should receive its events.
     */
    private static final ScreenCanvas gameCanvas = new ScreenCanvas();
		protected CommandListener commandListener;
		boolean showHeader;
		boolean showDivider;
		/**
		 * Wrapped lines of the message popup. A non-null value means the popup is open, and the
		 * next key press only closes it.
		 */
		private static Vector itemList;
		/**
		 * Both fonts are static and are reassigned by every constructor, so the most recently
		 * created screen decides them for all screens.
		 */
		protected static Font mainFont;
		protected static Font boldFont;
		protected BubbleList currentView;
		protected boolean repaintNeeded = false;
		protected Callback leftCommand = null;
		protected Callback centerCommand = null;
		protected Callback rightCommand = null;
		/**
		 * Snapshot of the three soft key commands taken when leaving mode 0. setMode restores them
		 * when returning to mode 0.
		 */
		private Callback savedLeftCommand, savedCenterCommand, savedRightCommand;
		/**
		 * 0 is normal operation. 1 is the wait mode set by setMode, where the center key is ok,
		 * the right key is cancel and the status text replaces the header.
		 */
		private int mode;
		/**
		 * A value of 0 means no progress is shown. Any other value blocks key handling unless
		 * ignoreProgress is set, and drawContent draws the bar only for values 1 to 100.
		 */
		protected static int progress;
		protected static int progressMin = 0, progressMax = 100;
		/**
		 * 0 draws a bar growing from the left, as set by setProgress. 1 draws the moving segment
		 * used by addProgress.
		 */
		protected static int progressMode;
		private static MarqueeThread loadingThread;
		/** Determines if key presses are still handled while progress is set; the progress bar is then not drawn */
		protected boolean ignoreProgress = false;
		private static String progressText = null;
		private String statusText = "";
		/**
		 * The command waiting for the popup to close or for ok in wait mode. setMode overwrites it
		 * on every call, so setMode(0, null) clears it.
		 */
		private Callback pendingCommand;
		/**
		 * Page labels for drawPageIndicator; the cursor marks the current page.
		 */
		protected CircularVector pageTabs = null;
		private String topText = null, bottomText = null;
		/**
		 * Only one scroller per line exists at a time. setHeaderTexts stops and joins the old one
		 * before it may start a new one.
		 */
		private static RepeatTimer topScroller, bottomScroller;

    public GameScreen() {
        mainFont = AppController.getTitleFont();
        boldFont = AppController.getBoldFont();

        showHeader = true;
        showDivider = true;
        mode = 0;

        pageTabs = new CircularVector(false);
    }

    public void requestRepaint() {
        gameCanvas.repaint();
    }

    public void repaintRegion(int x, int y, int width, int height) {
        gameCanvas.repaint(x, y, width, height);
    }

    public void flushRepaints() {
        gameCanvas.serviceRepaints();
    }

    /**
     * MIDP's getGameAction may throw for a key code it cannot map, which is why the default branch
     * of handleKey catches exceptions around this call.
     */
    public int mapKeyCode(int keyCode) {
        return gameCanvas.getGameAction(keyCode);
    }

    public int getCanvasWidth() {
        return gameCanvas.getWidth();
    }

    public int getCanvasHeight() {
        return gameCanvas.getHeight();
    }

    public Displayable getDisplayable() {
        return gameCanvas;
    }

    public void showDisplay() {
        gameCanvas.attach(this);
    }

    protected static Canvas getCanvas() {
        return gameCanvas;
    }

	/**
	 * Set the command listener for this screen.
	 * @param cmdListener the command listener
	 */
	public void setCommandListener(CommandListener cmdListener) {
		commandListener = cmdListener;
	}

	/**
	 * Posts a key to the event dispatcher.
	 * @param key The key that generated the event.
	 */
	protected void notifyKey(int key) {
		// Posting hands the key to the dispatcher instead of handling it here.
		EventDispatcher.post(this, key);
	}

	/**
	 * Handles a pressed key.
	 * @param key The key that was pressed.
	 */
	public void handleKey(int key) {
		// Drop the keypress if a progress bar is being displayed.
		if (ignoreProgress == false) {
			// With progress shown, every key is dropped. This includes the key that would close a
			// popup, which is why showMessage calls stopLoading first.
			if (progress != 0) return;
		}

		// Close the message popup.
		if (itemList != null) {
			// Closing the popup consumes the key. When a confirmation is pending, the repaint is
			// flushed first so the popup disappears before messageCloseCommand resolves and runs
			// the pending command in handleCommand.
			itemList = null;
			requestRepaint();
			if (pendingCommand != null) {
				flushRepaints();
				handleCommand(AppController.messageCloseCommand);
			}
			return;
		}

		// Keys 1 to 4 are passed to the main screen.
		switch (key) {
			// Digits 1 to 4 put the image editor into modes 0 to 3, leaving wait mode first. The
			// second argument is true only when another screen is current.
			case Canvas.KEY_NUM1:
				if (mode != 0) setMode(0, null);
				AppController.imageEditor.enterMode(0, (AppController.currentScreen() == AppController.imageEditor ? false : true));
				return;
			case Canvas.KEY_NUM2:
				if (mode != 0) setMode(0, null);
				AppController.imageEditor.enterMode(1, (AppController.currentScreen() == AppController.imageEditor ? false : true));
				return;
			case Canvas.KEY_NUM3:
				if (mode != 0) setMode(0, null);
				AppController.imageEditor.enterMode(2, (AppController.currentScreen() == AppController.imageEditor ? false : true));
				return;
			case Canvas.KEY_NUM4:
				if (mode != 0) setMode(0, null);
				AppController.imageEditor.enterMode(3, (AppController.currentScreen() == AppController.imageEditor ? false : true));
				return;

			// Key code -11 runs the clear-key command, but only in normal mode and with a listener
			// attached.
			case -11:
				// Make sure that we have events to manage
				if ((commandListener != null) && (mode == 0)) handleCommand(AppController.clearKeyCommand);
				break;

			// Right softkey: close an open menu, else run the right command.
			case -7:
				// An open menu takes priority, so the right softkey only closes it and does not
				// run the right command.
				if ((leftCommand != null) && (leftCommand.menuOpen == true)) {
					leftCommand.closeMenu();
					requestRepaint();
					break;
				}

				if (rightCommand != null && commandListener != null) {
					handleCommand(rightCommand);
				}
				break;

			// Left softkey: run the menu selection, open the menu or run the left command.
			case -6:
				// Running a menu item can call setMode, which sets leftCommand to null in wait
				// mode. The menu is then collapsed through the saved left command instead.
				if ((leftCommand != null) && (commandListener != null)) {
					if (leftCommand.menuOpen == true) {
						Callback next = leftCommand.activateSelection();
						if (next != null) {
							handleCommand(next);
							if (leftCommand != null) {
								leftCommand.collapse();
							}
							else if (savedLeftCommand != null) {
								savedLeftCommand.collapse();
							}
						}
						else {
							requestRepaint();
						}
					}
					else if (leftCommand.menuOpen == false && leftCommand.getChildCount() > 0) {
						refreshMenu();
						leftCommand.openMenu();
					}
					else {
						handleCommand(leftCommand);
					}
					requestRepaint();
				}
				break;

			default:
				// Keys with no game action mapping are ignored.
				int gameAction;
				try {
					gameAction = mapKeyCode(key);
				}
				catch (Exception e) {
					return;
				}

				// While the menu is open, arrows and FIRE navigate it. RIGHT repaints only when
				// activateSelection returns null, and unlike FIRE it does not run a returned
				// command.
				if (leftCommand != null && leftCommand.menuOpen == true) {
					switch (gameAction) {
						case Canvas.UP:
							leftCommand.selectPrevious();
							requestRepaint();
							break;
						case Canvas.LEFT:
							leftCommand.closeSubmenu();
							requestRepaint();
							break;
						case Canvas.RIGHT:
							if (leftCommand.activateSelection() == null) {
								requestRepaint();
							}
							break;
						case Canvas.DOWN:
							leftCommand.selectNext();
							requestRepaint();
							break;
						case Canvas.FIRE:
							Callback next = leftCommand.activateSelection();
							if (next != null) {
								handleCommand(next);
								if (leftCommand != null) {
									leftCommand.collapse();
								}
								else if (savedLeftCommand != null) {
									savedLeftCommand.collapse();
								}
							}
							else {
								requestRepaint();
							}
							break;
						default:
							break;
					}
				}
				else {
					// A fresh press passes a count of 1, while a key repeat passes 15.
					handleAction(gameAction, 1);
				}
				break;
    }
}

	/**
	 * Handles a repeated key as a game action.
	 * @param keyCode the code of the key that is repeated.
	 */
	protected void handleKeyRepeat(int keyCode) {
		// Drop the keypress if a progress bar is being displayed.
		if (ignoreProgress == false) {
			if (progress != 0) return;
		}

		// Repeats never reach the softkey or menu logic; they go straight to handleAction as game
		// actions.
		handleAction(mapKeyCode(keyCode), 15);
	}

	/**
	 * Handles a released key; does nothing by default.
	 * @param keyCode the code of the key.
	 */
	protected void onKeyReleased(int keyCode) {}

	/**
	 * Passes a game action to the current view, or runs the center command on FIRE.
	 * @param keyAction Key action code for key that was pressed.
	 * @param pressedCount Count passed by the caller; not used here.
	 */
	protected void handleAction(int keyAction, int pressedCount) {
		// In normal mode with a view, every action goes to the view. In wait mode, or without a
		// view, only FIRE does anything, running the center command, which is the ok command in
		// wait mode.
		if (getMode() != 1 && currentView != null) {
			currentView.handleKey(keyAction);
			requestRepaint();
		}
		else {
			if (keyAction == Canvas.FIRE) {
				if ((centerCommand != null) && (commandListener != null)) {
					handleCommand(centerCommand);
				}
			}
		}
	}
	/**
	 * Set the left and right commands; the center command is cleared.
	 * <p>Typically the labels are rendered as soft keys on the
	 * device.</p>
	 * @param leftCmd The command to use for the left soft key.
	 * @param rightCmd The command to use for the right soft key.
	 */
	public void setLeftRightCommands(Callback leftCmd, Callback rightCmd) {
		setCommands(leftCmd, null, rightCmd);
	}
	/**
	 * Replaces all three soft key commands. While in wait mode, a later setMode(0) overwrites them
	 * with the snapshot taken on entry.
	 */
	public void setCommands(Callback leftCmd, Callback centerCmd, Callback rightCmd) {
		leftCommand = leftCmd;
		centerCommand = centerCmd;
		rightCommand = rightCmd;
	}
	/**
	 * Called by refreshMenu just before the left menu opens, so subclasses can adjust their menu
	 * entries.
	 */
	public abstract void updateContent();
	/**
	 * The checks run in a fixed order: close menu, license, confirmation text, cost, prompt, then
	 * resolution of ok or message close, then dispatch by identity. For example, a command with
	 * cost 5 enters wait mode showing the cost. FIRE then runs rotateMenu, which takes the pending
	 * command and fetches credits. On failure it returns to mode 0 and stops. On success it
	 * restores mode 0 and falls through to dispatch the pending command itself without re-checking
	 * it.
	 */
	public void handleCommand(Callback command) {
		if (leftCommand != null && leftCommand.menuOpen == true) {
			leftCommand.closeMenu();
		}

		// A command requiring a license shows message 311 and stops when TV mode is off.
		if (command.requiresLicense && AppController.tvEnabled == false) {
			showMessage(LocaleStrings.getString(311));
			return;
		}

		// Commands with a confirmation text show it first and run when the message is closed.
		if (command.confirmText != null && command.confirmText.length() > 0) {
			// The command is parked as pending. When the popup is closed by a key, handleKey calls
			// this method with messageCloseCommand to resume it.
			pendingCommand = command;
			showMessage(command.confirmText);
			return;
		}
		// A cost or a prompt switches to wait mode with this command pending. The ok command later
		// brings it back through the branch below.
		if (command.cost > 0) {
			setMode(1, command);
			return;
		}
		if (command.promptText != null) {
			setMode(1, command);
			return;
		}

		// Both the ok command and the message close command swap in the pending command. A pending
		// command with a cost is not run when only a message closed.
		if (command == AppController.rotateMenu || command == AppController.messageCloseCommand) {
			if (command == AppController.messageCloseCommand) {
				itemList = null;
				requestRepaint();
				if (pendingCommand.cost > 0) {
					return;
				}
			}
			command = pendingCommand;
			pendingCommand = null;
			if (command.cost > 0 && AppController.fetchCredits(command.costType, command.costId) == false) {
				setMode(0, null);
				return;
			}
			setMode(0, null);
		}

		else if (command == AppController.cancelCommand) {
			// Cancel restores the saved soft keys, clears the pending command and informs the
			// listener.
			setMode(0, null);
			commandListener.commandAction(AppController.cancelCommand, null);
			return;
		}

		// The current frame is reset and saved, then the app goes home if no frame is used any
		// more, or to the preview otherwise.
		if (command == AppController.moveFrameMenu) {
			AppController.comicDoc.getCurrentFrame().resetAndSave();
			if (AppController.comicDoc.getUsedFrameCount() == 0) {
				AppController.showHome();
			}
			else {
				AppController.showPreview();
			}
		}
		else if (command == AppController.homeCommand) {
			AppController.showHome();
		}

		else if (command == AppController.storeCommand) {
			AppController.imageEditor.leaveScreen(true, true);
		}
		else if (command == AppController.settingsCommand) {
			AppController.showSettingsDefault();
		}

		else if (command == AppController.mainTabCommand) {
			AppController.imageEditor.showScreen(0);
		}

		else if (command == AppController.editTabCommand) {
			// The edit tab opens only when the current frame has pages, which matches the enabled
			// flag set in refreshMenu.
			if (AppController.comicDoc.getCurrentFrame().getPages().size() > 0) {
				AppController.imageEditor.showScreen(4);
			}
		}

		else if (command == AppController.stickersTabCommand) {
			AppController.imageEditor.showScreen(19);
		}

		else if (command == AppController.layoutTabCommand) {
			AppController.imageEditor.showScreen(8);
		}

		else if (command == AppController.syncCommand) {
			// Any preview selection or image editor screen is left before synchronizing, and
			// synchronization runs only when the document is unsaved.
			if (AppController.currentScreen() instanceof PreviewCanvas) {
				((PreviewCanvas) AppController.currentScreen()).leaveSelection();
			}
			if (AppController.currentScreen() == AppController.imageEditor) {
				AppController.imageEditor.leaveScreen(true, false);
			}
			if (!AppController.comicDoc.saved) {
				AppController.synchronize();
			}
		}
		else if (command == AppController.addStickerCommand) {
			showMessage(LocaleStrings.getString(381));
			AppController.imageEditor.showInAddMode(6, true);
		}

		else if (command == AppController.helpCommand) {
			AppController.showHelp();
		}
		else if (command == AppController.openProjectCommand) {
			AppController.showXmlList();
		}
		else if (command == AppController.deleteFrameMenu) {
			AppController.showPreview();
		}
		else if (command == AppController.panMenu) {
			AppController.friendContact.requested = true;
			AppController.friendContact.start(true, null);
		}
		else if (command == AppController.frameAltMenu) {
			AppController.uploadContact.requested = true;
			AppController.uploadContact.start(true, null);
		}

		else if (command == AppController.friendStatusCommand) {
			AppController.friendStatusContact.reset();
		}
		else if (command == AppController.frameSetMenu) {
			AppController.templateContact.reset();
		}
		else if (command == AppController.frameCopyMenu) {
			AppController.loginContact.reset();
		}

		else if (command == AppController.hintMenu) {
			// Ask the server for the cost, then run the purchase command with it.
			HttpProgressInputStream con = FileNet.fetch(AppController.priceUrl + "?type=0&id=0");
			int connectionStatus = con.getResponseCode();
			if (connectionStatus == -3
				|| connectionStatus == 200) {

				setProgress(-1, "");
				String tmp = con.readAsString();
				try {
					tmp = tmp.trim();
					int defID = Integer.parseInt(tmp);
					AppController.tipMenu.cost = defID;
					AppController.tipMenu.costType = 0;
					AppController.tipMenu.costId = 0;

					if (command == AppController.hintMenu) {
						showMessage(LocaleStrings.getFormatted(5, tmp));
					}
					handleCommand(AppController.tipMenu);
				}
				catch (Exception e) {}
			}
			else {
				showMessage(LocaleStrings.getString(77));
			}
		}

		else if (command == AppController.tipMenu) {
			// After the purchase, TV mode is switched on and an open preview is shown again.
			AppController.setTvMode(true);

			if (AppController.currentScreen() instanceof PreviewCanvas) {
				AppController.showPreview();
			}
			showMessage(LocaleStrings.getString(368));
		}

		else if (command == AppController.browseCommand) {
			AppController.refresh();
		}
		else if (command == AppController.newDocumentCommand) {
			AppController.reset();
		}
		else if (command == AppController.frameLoadMenu) {
			AppController.clear();
		}
		else if (command == AppController.loginCommand) {
			// Without a valid user name and password, show the account form first.
			if (AppController.phoneNumber == null || AppController.phoneNumber.length() < 3
				|| AppController.password == null || AppController.password.length() < 5) {

				AppController.friendContact.start(true, AppController.loginCommand);
				return;
			}
			AppController.login();
		}

		else if (command == AppController.infoCommand) {
			showMessage(LocaleStrings.getString(379));
		}
		else if (command == AppController.updateCommand) {
			AppController.update();
		}

		else if (command == AppController.exitCommand) {
			// Store the main screen before quitting.
			if (AppController.currentScreen() == AppController.imageEditor) {
				AppController.imageEditor.leaveScreen(true, false);
			}
			ComeksMIDlet.quit();
		}
		else if (command.getPriority() > 0) {
			// The priority holds the record index plus one.
			int recordIndex = command.getPriority() - 1;
			ContactRecord record = AppController.menuModel.getItem(recordIndex);
			// Records of kind 13 ask first when there is more than one frame.
			if (record.shareId == 13 && AppController.comicDoc.getUsedFrameCount() > 1 && command.promptText == null) {
				command.promptText = LocaleStrings.getString(309);
				handleCommand(command);
				return;
			}
			else {
				command.promptText = null;
			}
			record.reset();
		}
		else {
			// Any command not matched above goes to the listener, which must be set at this point.
			commandListener.commandAction(command, null);
		}
	}
	// Updates the menu entries before the left menu is opened.
	private void refreshMenu() {
		// The store entry is removed and then re-inserted at the top only on the image editor
		// screen, so it appears in the menu at most once.
		AppController.editTabCommand.enabled = (AppController.comicDoc.getCurrentFrame().getPages().size() > 0);

		AppController.optionsMenu.remove(AppController.storeCommand);
		if (AppController.currentScreen() == AppController.imageEditor) {
			AppController.optionsMenu.insert(AppController.storeCommand, 0);
		}
		AppController.resumeCommand.enabled = false;

		updateContent();
	}
	public void drawScreen(Graphics g) {
		// The chrome is drawn first so the content, soft keys and popups paint over its background
		// fills.
		drawChrome(g);
		drawContent(g);
	}
	public void drawViewBackground(Graphics g) {
		g.setColor(0x131313);
		g.fillRect(AppController.viewX, AppController.contentTop, AppController.viewWidth, AppController.contentHeight);
	}
	public void drawChrome(Graphics g) {
		g.setFont(mainFont);

		// The header fill covers the areas around the content area and the band below it in the
		// background color.
		if (showHeader == true) {
			g.setColor(0x131313);
			g.fillRect(0, 0, AppController.forcedWidth, AppController.contentTop);
			g.fillRect(0, AppController.contentTop, AppController.viewX, AppController.contentTop + AppController.contentHeight);
			g.fillRect(AppController.viewX + AppController.viewWidth, AppController.contentTop, AppController.viewX, AppController.forcedWidth);

			g.setColor(0x131313);
			g.fillRect(0, AppController.contentTop + AppController.contentHeight, AppController.forcedWidth, AppController.forcedHeight - AppController.contentTop - AppController.contentHeight);
		}

		if (showDivider == true) {
			// Divider line.
			g.setColor(0x666666);
			// The divider is 2 pixels high at footerTop, inset by scaleX(15) on each side. The
			// progress bar reuses exactly this track.
			g.fillRect(AppController.scaleX(15), AppController.footerTop, AppController.forcedWidth - 2 * AppController.scaleX(15), 2);
		}

		if (currentView != null) {
			drawViewBackground(g);
		}
	}

	protected void drawProgress(Graphics g) {
		if (ignoreProgress) return;

		g.setColor(0xFF8000);

		// Mode 0 draws a proportional bar. With a track of 200 pixels, progress 50 fills 100
		// pixels.
		if (progressMode == 0) {
			g.fillRect(AppController.scaleX(15), AppController.footerTop, progress * (AppController.forcedWidth - 2 * AppController.scaleX(15)) / 100, 2);
		}
		else if (progressMode == 1) {
			// Mode 1 moves a segment along the track. Below 20 it grows from the left; above 80 it
			// shrinks toward the right end; in between, a segment 20% of the track wide slides
			// along. On a 200 pixel track, progress 50 places it at inset plus 30*200/80 = 75,
			// with a width of 40.
			if (progress < 20) {
				g.fillRect(AppController.scaleX(15), AppController.footerTop, progress * (AppController.forcedWidth - 2 * AppController.scaleX(15)) / 100, 2);
			}
			else if (progress > 80) {
				g.fillRect(AppController.scaleX(15) + (progress - 20) * (AppController.forcedWidth - 2 * AppController.scaleX(15)) / 80, AppController.footerTop, -(progress - 100) * (AppController.forcedWidth - 2 * AppController.scaleX(15)) / 80 + 1, 2);
			}
			else {
				g.fillRect(AppController.scaleX(15) + (progress - 20) * (AppController.forcedWidth - 2 * AppController.scaleX(15)) / 80, AppController.footerTop, 20 * (AppController.forcedWidth - 2 * AppController.scaleX(15)) / 100, 2);
			}
		}

		// Show the progress text on the bottom text line.
		if (progressText != null) {
			// The progress text replaces the bottom header line. drawTextLines also hides the
			// bottom text while progress is shown.
			g.setFont(AppController.getTitleFont());
			// Cover-up old text.
			g.setColor(0x131313);
			g.fillRect(0, AppController.getBottomY(), AppController.forcedWidth, mainFont.getHeight());
			// Insert new text.
			g.setColor(0xFF8000);
			AppController.drawText(g, progressText, AppController.forcedWidth / 2, AppController.getBottomY(), Graphics.HCENTER | Graphics.TOP);
		}
	}

  /**
   * Draws nothing unless the current screen is a GameScreen in mode 0 with no progress, so the
   * status and progress texts are not overwritten.
   */
  public static void drawTopLine(Graphics g, String text) {
		Presentable current = AppController.currentScreen();
		if (current instanceof GameScreen)  {
			int mode = ((GameScreen) current).mode;

			if (progress == 0 && mode == 0) {
				g.setFont(mainFont);
				// Cover-up old text.
				g.setColor(0x131313);
				g.fillRect(0, AppController.topLineY, AppController.forcedWidth, AppController.getTitleFont().getHeight());
				// Insert new text.
				g.setColor(0xFFFFFF);
				AppController.drawText(g, text, AppController.forcedWidth / 2, AppController.topLineY, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public static void drawBottomLine(Graphics g, String text) {
		Presentable current = AppController.currentScreen();
		if (current instanceof GameScreen) {
			int mode = ((GameScreen) current).mode;

			if (progress == 0 && mode == 0) {
				g.setFont(mainFont);
				// Cover-up old text.
				g.setColor(0x131313);
				g.fillRect(0, AppController.getBottomY(), AppController.forcedWidth, AppController.getTitleFont().getHeight());
				// Insert new text.
				g.setColor(0xFFFFFF);
				AppController.drawText(g, text, AppController.forcedWidth / 2, AppController.getBottomY(), Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

  public void drawTextLines(Graphics g) {
		// In wait mode the status text replaces the header lines.
		if (mode == 1 && itemList == null) {
			g.setColor(0xFF8000);
			g.setFont(mainFont);
			AppController.drawText(g, statusText, AppController.forcedWidth / 2, AppController.topLineY, Graphics.HCENTER | Graphics.TOP);
		}
		else if (itemList == null) {
			// Texts are centered about this x, shifted by their scroll offset.
			int center = AppController.forcedWidth / 2;

			g.setColor(0xFFFFFF);
			if (topText != null) {
				int offset = 0;
				// The scroller's elapsed value shifts the centered text left, so a growing value
				// scrolls the text across the screen.
				if (topScroller != null) offset = topScroller.elapsed;

				g.setColor(0x131313);
				g.fillRect(0, AppController.topLineY, AppController.forcedWidth, AppController.getTitleFont().getHeight());
				g.setColor(0xFFFFFF);
				g.setFont(mainFont);
				AppController.drawText(g, topText, center - offset, AppController.topLineY, Graphics.HCENTER | Graphics.TOP);
			}

			// The bottom text is hidden while progress is shown.
			if (progress == 0 && bottomText != null) {
				int offset = 0;
				if (bottomScroller != null) offset = bottomScroller.elapsed;

				g.setColor(0x131313);
				g.fillRect(0, AppController.getBottomY(), AppController.forcedWidth, AppController.getTitleFont().getHeight());
				g.setColor(0xFFFFFF);
				g.setFont(mainFont);
				AppController.drawText(g, bottomText, center - offset, AppController.getBottomY(), Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Tabs are laid out left to right from pageTabsX, each padded by 10 pixels. Only the current
	 * tab shows its label, prefixed by its number when there are several. With 3 tabs and the
	 * cursor on 1, the tabs read "1", "2 label" and "3". y is the text bottom, so the rounded
	 * boxes are drawn above it.
	 */
	public void drawPageIndicator(Graphics g) {
		String label = (String) pageTabs.getCurrent();

		if (label != null) {
			label = label.trim();
			int x = AppController.pageTabsX;
			int y = AppController.pageTabsY;
			g.setFont(boldFont);

			int h = boldFont.getHeight();
			for (int i = 0; i < pageTabs.size(); i++) {
				int tabX = x;
				x += 10;
				if (pageTabs.getCursor() == i) {
					if (pageTabs.size() > 1) {
						label = "" + (i + 1) + " " + label;
					}
					x += boldFont.stringWidth(label) + 10;

					g.setColor(0x000000);
					g.fillRoundRect(tabX + 3, y - h - 1, x - tabX - 6, h, h / 2, h / 2);
					g.setColor(0xFFFFFF);

					AppController.drawText(g, label, tabX + 10, y,
						Graphics.LEFT | Graphics.BOTTOM);
				}
				else {
					x += boldFont.stringWidth("" + (i + 1)) + 10;
					g.setColor(0x000000);
					g.fillRoundRect(tabX + 3, y - h - 1, x - tabX - 6, h, h / 2, h / 2);
					g.setColor(0x666666);

					AppController.drawText(g, "" + (i + 1), tabX + 10, y,
						Graphics.LEFT | Graphics.BOTTOM);
				}

				g.drawRoundRect(tabX + 3, y - h - 1, x - tabX - 6, h, h / 2, h / 2);
			}
		}
	}

  public void drawSoftKeys(Graphics g) {
		// Set the default command labels
		String leftLabel = "";
		String centerLabel = "";
		String rightLabel = "";
		if (leftCommand != null) leftLabel = leftCommand.getLabel();
		// Center label: the center command, or the select label when the view has a selection.
		if (centerCommand != null) centerLabel = centerCommand.getLabel();
		else if (currentView != null && currentView.getSelected() != null) centerLabel = AppController.selectCommand.getLabel();
		if (rightCommand != null) rightLabel = rightCommand.getLabel();

		// Let the menu system take control of the labels.
		if (leftCommand != null && leftCommand.menuOpen == true) {
			drawMenu(g, leftCommand, 0, -1, 0);

			leftLabel = LocaleStrings.getString(39);
			centerLabel = LocaleStrings.getString(39);
			rightLabel = LocaleStrings.getString(9);
		}
		// Replace the right label while loading.
		if (FileNet.isLoading()) {
			rightLabel = LocaleStrings.getString(9);
		}

		g.setColor(0x131313);
		g.fillRect(0, AppController.forcedHeight - mainFont.getHeight(), AppController.forcedWidth, mainFont.getHeight());

		g.setFont(mainFont);

		// Dim the labels while progress text or a message is shown.
		if ((mode != 1 && progressText != null && progressText.length() > 0)
			|| (itemList != null && itemList.size() > 0)) {

			g.setColor(0x666666);
		}
		else {
			g.setColor(0xFFFFFF);
		}
		AppController.drawText(g, leftLabel, AppController.scaleX(5), AppController.forcedHeight - AppController.scaleY(5), Graphics.LEFT | Graphics.BASELINE);

		// Keep the right label bright while loading.
		int c = g.getColor();
		if (FileNet.isLoading()) {
			g.setColor(0xFFFFFF);
		}
		AppController.drawText(g, rightLabel, AppController.forcedWidth - AppController.scaleX(5), AppController.forcedHeight - AppController.scaleY(5), Graphics.RIGHT | Graphics.BASELINE);
		g.setColor(c);

		// While a message is shown, the center label is replaced.
		g.setFont(boldFont);
		// While a popup is open, the center label is replaced by string 4.
		if (itemList != null && itemList.size() > 0) {
			g.setColor(0xFFFFFF);
			AppController.drawText(g, LocaleStrings.getString(4), AppController.forcedWidth / 2, AppController.forcedHeight - AppController.scaleY(5), Graphics.HCENTER | Graphics.BASELINE);
		}
		else {
			AppController.drawText(g, centerLabel, AppController.forcedWidth / 2, AppController.forcedHeight - AppController.scaleY(5), Graphics.HCENTER | Graphics.BASELINE);
		}
	}

	/**
	 * Draws a menu and, recursively, its open submenus. A root menu sits just above the softkey
	 * row. Its width is the widest label plus 3h/4, clamped to the screen width, and its left edge
	 * starts h/2 left of x, clamped to 0 and to the right edge. With 4 items and h = 15, the
	 * height is 61 and the root top is forcedHeight - 76.
	 */
	private static void drawMenu(Graphics g, Callback menu, int level, int y, int x) {
		if (menu.menuOpen == false) return;

		int n = menu.getChildCount();
		int h = mainFont.getHeight() + 1;
		int mh = n * h + 1;
		int mw = 0;
		int my = AppController.forcedHeight - mh - h;

		int openItemY = 0;
		int mx = 0;
		int w;

		g.setFont(mainFont);
		g.setColor(0xFFFFFF);

		for (int i = n - 1; i >= 0; i--) {
			w = mainFont.stringWidth(menu.getChild(i).getLabel());
			if (w > mw) {
				mw = w;
			}
		}

		// Pad the widest label.
		mw += 3 * h / 4;

		mx = x - h / 2;
		mx = (mx < 0 ? 0 : mx);

		if (mw > AppController.forcedWidth) mw = AppController.forcedWidth;

		// Make sure the menu is inside the margins.
		if (mx + mw > AppController.forcedWidth) mx = AppController.forcedWidth - mw;

		// A sub-menu starts at its parent item.
		if (y > -1) {
			my = y + 2;
		}

		// Don't let a large menu cut into the softkey area.
		if (my + mh > AppController.forcedHeight - h) {
			my = AppController.forcedHeight - h - mh - 2;
		}

		g.fillRect(mx, my, mw, mh);
		g.setColor(0x000000);
		g.drawRect(mx, my, mw - 1, mh - 1);

		for (int i = 0; i < n; i++) {
			Callback s = menu.getChild(i);

			// The selected row gets an orange highlight with white text. Other rows are black when
			// enabled, except the hint item, which is red, and grey when disabled.
			if (menu.isSelected(i) == true) {
				g.setColor(0xFF8000);
				g.fillRect(mx + 1, my + 1, mw - 2, h - 1);
				g.setColor(0xCF3F00);
				g.drawRect(mx + 1, my + 1, mw - 3, h - 2);

				// The selected command is rendered using a different color for contrast.
				g.setColor(0xFFFFFF);
			}
			else {
				if (s.enabled == true) {
					if (s == AppController.hintMenu) {
						g.setColor(0xFF0000);
					}
					else {
						g.setColor(0x000000);
					}
				}
				else {
					g.setColor(0x999999);
				}
			}

			// The label is fitted to the menu width minus the padding added to the widest label.
			AppController.drawTextFit(g, s.getLabel(), mx + h / 4, my, 0, mw - 3 * h / 4);

			// Draw an arrow for items with a sub-menu.
			if (s.getChildCount() > 0) {
				// Items with children get a right-pointing triangle of size h/5 near the right
				// edge, and the row of an open child is remembered for placing its submenu.
				w = my + h / 2;
				int ds = h / 5;
				g.fillTriangle(mx + mw - ds - ds / 2 - 3, w - ds + 1, mx + mw - ds / 2 - 3, w + 1, mx + mw - ds - ds / 2 - 3, w + ds + 1);

				if (s.menuOpen == true) {
					openItemY = my;
				}
			}

			my += h;
		}

		// Recursion follows only the selected child, one level deeper per open submenu.
		if (menu.getSelectedChild().menuOpen == true) {
			drawMenu(g, menu.getSelectedChild(), level + 1, openItemY, mx + mw);
		}
	}

	/**
	 * The layers are drawn in order: text lines, view, page tabs, divider, soft keys with any
	 * menu, progress bar, and last the popup, which covers everything.
	 */
	public void drawContent(Graphics g) {
		g.setFont(boldFont);
		drawTextLines(g);

		g.setFont(boldFont);
		if (currentView != null) {
			currentView.paint(g);
		}

		g.setColor(0xFFFFFF);
		drawPageIndicator(g);

		if (showDivider == true) {
			// Divider line.
			g.setColor(0x666666);
			g.fillRect(AppController.scaleX(15), AppController.footerTop, AppController.forcedWidth - 2 * AppController.scaleX(15), 2);
		}

		drawSoftKeys(g);

		// Draw the progress bar while progress is set.
		if (progress > 0 && progress <= 100) {
			drawProgress(g);
		}

		// The message popup is drawn over everything else.
		if (itemList != null && itemList.size() > 0) {
			drawItemList(g);
		}
	}

  /**
   * Commands are snapshotted only when leaving mode 0 and restored only when entering mode 0 from
   * another mode. Repeated calls with mode 1 therefore keep the first snapshot. Every call
   * replaces the pending command and clears progress.
   */
  private void setMode(int mode, Callback command) {

		pendingCommand = command;

		if (this.mode == 0) {
			savedLeftCommand = leftCommand;
			savedCenterCommand = centerCommand;
			savedRightCommand = rightCommand;
		}
		else if (mode == 0) {
			leftCommand = savedLeftCommand;
			centerCommand = savedCenterCommand;
			rightCommand = savedRightCommand;
		}

		// Wait mode shows only ok and cancel.
		if (mode == 1) {
			// Wait mode needs a non-null command, because its cost or prompt becomes the status
			// text shown by drawTextLines.
			leftCommand = null;

			// Ok, and cancel buttons.
			centerCommand = AppController.rotateMenu;
			rightCommand = AppController.cancelCommand;

			// Status text: the cost, or else the prompt text.
			if (command.cost > 0) {
				statusText = LocaleStrings.getFormatted(2, "" + command.cost);
			}
			else {
				statusText = command.promptText;
			}
		}

		// Reset progress.
		progress = 0;
		this.mode = mode;
		requestRepaint();
	}

  public int getMode() { return this.mode; }

	/**
	 * Set the header texts. A text that is too long to fit
	 * is scrolled by a timer; otherwise it is centered.
	 */
	public void setHeaderTexts(int pageIndex, String topText, String bottomText) {
		pageTabs.setCursor(pageIndex);

		this.topText = topText;
		if (topText != null) {
			int insetX = (AppController.forcedWidth - mainFont.stringWidth(topText)) / 2;
			int limitX = -insetX;

			if (topScroller != null) {
				topScroller.running = false;
				topScroller.interrupt();
				try {
					topScroller.join();
					topScroller = null;
				}
				catch (InterruptedException e) {}
			}
			if (insetX < 0) {
				topScroller = new RepeatTimer(insetX, limitX);
				topScroller.screen = this;
				topScroller.start();
			}
		}

		this.bottomText = bottomText;
		if (bottomText != null) {
			int insetX = (AppController.forcedWidth - mainFont.stringWidth(bottomText)) / 2;
			int limitX = mainFont.stringWidth(bottomText) + AppController.forcedWidth / 2;

			if (bottomScroller != null) {
				bottomScroller.running = false;
				bottomScroller.interrupt();
				try {
					bottomScroller.join();
					bottomScroller = null;
				}
				catch (InterruptedException e) {}
			}
			if (insetX < 0) {
				bottomScroller = new RepeatTimer(insetX, limitX);
				bottomScroller.screen = this;
				bottomScroller.start();
			}
		}
	}

	public static int getProgress() {
		return progress;
	}

	/**
	 * A negative value resets progress, text and the min/max range. Otherwise the value is capped
	 * at 100 and scaled into the range. With min 20 and max 60, a value of 50 gives 20 + 50*40/100
	 * = 40. Any open menu is closed and the repaint is forced immediately.
	 */
	public static void setProgress(int absoluteValue, String text) {
		progressMode = 0;
		if (absoluteValue < 0) {
			progress = 0;
			progressText = "";
			progressMin = 0;
			progressMax = 100;
		}
		else {
			if (absoluteValue > 100) absoluteValue = 100;
			progress = progressMin + absoluteValue * (progressMax - progressMin) / 100;
			progressText = text;
		}

		if (AppController.currentScreen() instanceof GameScreen) {
			GameScreen s = (GameScreen) AppController.currentScreen();
			if (s.leftCommand != null) {
				s.leftCommand.closeMenu();
			}
			s.requestRepaint();
			s.flushRepaints();
		}
	}

	/**
	 * Switches to the moving-segment style and wraps past 100. For example, 95 + 10 gives 105,
	 * which becomes 5, while exactly 100 stays 100.
	 */
	public static void addProgress(int value, String text) {
		progressMode = 1;
		progress += value;
		if (progress > 100) {
			progress %= 100;
		}
		progressText = text;

		if (AppController.currentScreen() instanceof GameScreen) {
			GameScreen s = (GameScreen) AppController.currentScreen();
			if (s.leftCommand != null) {
				s.leftCommand.closeMenu();
			}
			s.requestRepaint();
			s.flushRepaints();
		}
	}

	/**
	 * Only one marquee thread runs at a time, so a call while one is running is ignored, text
	 * included.
	 */
	public static void startLoading(String text) {
		if (loadingThread != null && loadingThread.running) {
			return;
		}
		loadingThread = new MarqueeThread(text);
		loadingThread.start();
	}

	/**
	 * Progress is cleared before the thread is halted and joined, and the screen is then repainted
	 * at once.
	 */
	public static void stopLoading() {
		setProgress(-1, "");
		if (loadingThread != null) {
			loadingThread.halt();
			try {
				loadingThread.join();
			}
			catch (InterruptedException e) {}
		}
		loadingThread = null;
		if (AppController.currentScreen() instanceof GameScreen) {
			GameScreen s = (GameScreen) AppController.currentScreen();
			s.requestRepaint();
			s.flushRepaints();
		}
	}
	/**
	 * Both bounds are clamped to 0..100. Their order relative to each other is not checked.
	 */
	public static void setProgressMin(int value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 100) {
			value = 100;
		}
		progressMin = value;
	}
	public static void setProgressMax(int value) {
		if (value < 0) {
			value = 0;
		}
		if (value > 100) {
			value = 100;
		}
		progressMax = value;
	}

	/**
	 * The box is n + 1 lines tall and centered vertically. When half its height exceeds half the
	 * screen, it is shifted down by the difference. With a 320 pixel screen, 20 pixel lines and 19
	 * lines, the box is 400 tall and the offset is 40, so its top lands at 0.
	 */
	public void drawItemList(Graphics g) {
		int margin = AppController.scaleX(5), wrapWidth = AppController.forcedWidth - margin * 4;
		int offset;
		g.setColor(255, 255, 255);
		g.setFont(boldFont);
		offset = 0;
		// Move a popup taller than half the screen down.
		if (((itemList.size() + 1) * boldFont.getHeight()) / 2 > AppController.forcedHeight / 2) {
			offset = (((itemList.size() + 1) * boldFont.getHeight()) / 2 - AppController.forcedHeight / 2);
		}
		g.setColor(85, 85, 85);
		g.fillRoundRect(margin, (AppController.forcedHeight / 2 - ((itemList.size() + 1) * boldFont.getHeight()) / 2 + offset), margin + wrapWidth, boldFont.getHeight() * (itemList.size() + 1), 10, 10);
		g.setColor(127, 127, 127);
		g.drawRoundRect(margin, (AppController.forcedHeight / 2 - ((itemList.size() + 1) * boldFont.getHeight()) / 2 + offset), margin + wrapWidth, boldFont.getHeight() * (itemList.size() + 1), 10, 10);
		g.setColor(255, 255, 255);
		for (int i = 0; i < itemList.size(); i++) {
			if (itemList.elementAt(i) != null) {
				// Each line's y is the screen center minus half the text block plus i line
				// heights, and null entries leave their row empty.
				AppController.drawText(g, (String) itemList.elementAt(i), AppController.forcedWidth / 2, (AppController.forcedHeight / 2) - itemList.size() * boldFont.getHeight() / 2 + i * boldFont.getHeight() + offset, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Shows a popup message to the user.
	 * <p>The text is wrapped to the popup width.</p>
	 * @param msg The text to show in the popup area.
	 */
	public static void showMessage(String msg) {
		// Progress is stopped first because handleKey drops every key while progress is non-zero,
		// which would leave the popup impossible to close.
		if (msg == null || msg.length() == 0) return;

		stopLoading();

		int margin = AppController.scaleX(5), wrapWidth = AppController.forcedWidth - margin * 4;
		// The wrap width leaves four margins of scaleX(5), matching the width drawItemList uses
		// for the box.
		itemList = AppController.wrapText(msg, AppController.getBoldFont(), wrapWidth);

		GameScreen screen = null;
		if (AppController.currentScreen() instanceof GameScreen) screen = (GameScreen) AppController.currentScreen();
		if (screen != null) {
			screen.requestRepaint();
			screen.flushRepaints();
		}
	}

	/**
	 * Sets the progress text and returns it.
	 */
	static String setProgressText(String text) {
		progressText = text;
		return text;
	}

}
