/*
 * Shows the comic's frames either as a thumbnail list or, in selection mode, as a grid, and slides
 * between frames with a background animation. layoutItems gives each used frame a grid offset and
 * grows the content size, then may enter selection mode; drawScreen paints that grid shifted by
 * scrollX and scrollY. In selection mode, left and right keys start a thread that runs run, which
 * changes the document's current frame and eases the scroll from the old frame's offset to the new
 * one over 900 ms. leaveSelection waits until the animating flag clears, and updateCommands picks
 * the soft keys from the mode and the selection.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class PreviewCanvas extends GameScreen implements Runnable, CommandListener {

	private ThumbnailGridScreen listModel;
	private boolean selectMode;

	public PreviewCanvas() {
		showDivider = false;

		spacing = AppController.scaleY(12);
		listModel = new ThumbnailGridScreen();
		listModel.setContentSize(-1, -1);
		currentView = listModel;
		currentView.setListener(this);
		// The list starts one spacing above rowY, but is clamped so it never sits above minRowY.
		currentView.listTop = AppController.rowY - spacing;
		if (currentView.listTop < AppController.minRowY)
			currentView.listTop = AppController.minRowY;
		updateCommands();
		setCommandListener(this);

		selectMode = false;
		pageTabs.addElement(LocaleStrings.getString(134));
		pageTabs.setCursor(0);
	}

	public void commandAction(final Command c, final Displayable d) {
		if (c == AppController.cmdRefresh) {
			updateCommands();
		} else if (c == AppController.cmdDone) {
			updateCommands();
			// Pops the screen only when the current frame is empty or removeEmptyFrame returns
			// true.
			if (!AppController.comicDoc.getCurrentFrame().isEmpty() && !AppController.comicDoc.removeEmptyFrame())
				return;
			AppController.popScreen();
		} else if (c == AppController.cmdPlay && !AppController.editing) {
			// Play animation (in current view mode)
			if (selectMode)
				leaveSelection();
			AppController.popScreen();
		} else if (c == AppController.cmdPlay && AppController.editing) {
			// Toggle view mode
			if (!selectMode) {
				enterSelection();
			} else { // selectMode
				leaveSelection();
				AppController.popScreen();
			}
		} else if (c == AppController.selectCommand) {
			// Preview current frame
			if (currentView.getSelectedIndex() < AppController.comicDoc.getFrameCount())
				AppController.comicDoc.setCurrentIndex(currentView.getSelectedIndex());
			if (selectMode)
				leaveSelection();
			AppController.popScreen();
		} else if (c == AppController.exitCommand || c == AppController.backMenu) {
			AppController.popScreen();
		} else if (c == AppController.editMenu) {
			if (selectMode) {
				leaveSelection();
			} else if (AppController.previewPending != null) {
				AppController.startPreview();
			}
		} else if (c == AppController.cancelCommand) {
			leaveSelection();
		} else if (c == AppController.exitCommand) {
			ComeksMIDlet.quit();
		}
		// Back in the editor: its main menu for the frame now current.
		if (AppController.currentScreen() == AppController.imageEditor)
			AppController.imageEditor.enterMode(0, false);
	}

	public void updateContent() {
	}

	public void drawScreen(final Graphics g) {
		if (selectMode) {
			if (AppController.comicDoc.getUsedFrameCount() > 1) {
				// The position header is only shown when more than one frame is in use.
				setHeaderTexts(0, "", "<  " + LocaleStrings.getString(197) + " "
						+ (currentView.getSelectedIndex() + 1) + "  >");
			}
			drawChrome(g);
			// The white selection box reaches one spacing past the grid on the left and top;
			// contentWidth already holds the trailing spacing of the last column.
			selX = AppController.originX - spacing - scrollX;
			selRight = selX + contentWidth + spacing;
			selY = AppController.rowY - scrollY - spacing;
			selBottom = selY + contentHeight + spacing;
			// Drawing is clipped to the band of the thumbnail row plus margin and spacing.
			g.setClip(0, AppController.rowY - spacing, AppController.forcedWidth, AppController.thumbH
					+ margin + spacing);
			// The grey shadow is offset 3 pixels to the right of and below the white box.
			final int shadowSize = 3;
			g.setColor(0x707070);
			g.fillRect(selRight, selY + shadowSize, shadowSize, selBottom
					- selY);
			g.fillRect(selX + shadowSize, selBottom, selRight - selX,
					shadowSize);
			g.setColor(0xFFFFFF);
			g.fillRect(selX, selY, selRight - selX, selBottom - selY);
			int clipY, clipTop, clipBottom, offsetX, offsetY, cellW, cellH;
			clipY = AppController.rowY - margin + spacing;
			clipBottom = AppController.rowY + AppController.thumbH + margin + spacing / 2;
			cellW = AppController.thumbW;
			cellH = AppController.thumbH;
			// Frames above this line are cropped
			clipTop = clipY - spacing;

			// One offscreen image of thumbnail size is reused for every frame, then copied out
			// region by region.
			Image imageBuffer = Image.createImage(AppController.thumbW, AppController.thumbH);
			Graphics bufferGraphics = imageBuffer.getGraphics();
			for (int i = 0; i < AppController.comicDoc.getUsedFrameCount(); i++) {
				final Document frame = AppController.comicDoc.getFrame(i);

				offsetX = AppController.originX + frame.offsetX - scrollX;
				offsetY = clipTop + margin + frame.offsetY - scrollY;

				// topCrop is how far the cell runs past clipBottom, and botCrop how far it starts
				// above clipTop; with clipTop 100, offsetY 90, cellH 50 and clipBottom 200,
				// botCrop is 10 and source rows 10 to 50 are drawn at y 100.
				int topCrop = (offsetY + cellH > clipBottom ? offsetY + cellH
						- clipBottom : 0);
				int botCrop = (offsetY < clipTop ? clipTop - offsetY : 0);
				if (cellH + 2 * borderWidth - topCrop - botCrop > 0) {
					// Draw the border before the frame
					int subX = (offsetY - borderWidth + botCrop < clipTop ? clipTop
							- (offsetY - borderWidth + botCrop) : 0);
					g.setColor(0);
					g.fillRect(offsetX - borderWidth, offsetY - borderWidth
							+ botCrop + subX, cellW + 2 * borderWidth, cellH
							+ 2 * borderWidth - topCrop - botCrop - subX);
				}
				
				if (frame != null && cellH - topCrop - botCrop > 0) {
					// Draw the image
					try {
						// A frame that throws while painting is skipped, so the remaining frames
						// are still drawn.
						frame.paint(bufferGraphics, 0, 0);
						g.drawRegion(imageBuffer, 
							// x_src, y_src, width, height
							0, botCrop, cellW, cellH - topCrop - botCrop,
							// transform, x_dest, y_dest, anchor
							Sprite.TRANS_NONE, offsetX, offsetY
								+ botCrop, 0);
					} catch (Exception e) {}
				}
			}

			g.setClip(0, 0, AppController.forcedWidth, AppController.forcedHeight);
			// currentView is cleared so that drawContent skips the list, then restored for key and
			// layout handling.
			currentView = null;
			drawContent(g);
			drawSoftKeys(g);
			currentView = listModel;
			return;
		}
		if (getMode() != 0) {
			(listModel.getItem(listModel.size() - 1)).visible = false;
		}
		super.drawScreen(g);
		if (listModel.size() > 0)
			(listModel.getItem(listModel.size() - 1)).visible = true;
	}

	int spacing;
	int selX, selY, selRight, selBottom;
	
	int margin = AppController.scaleX(30);
	int scrollX;
	int scrollY;
	int contentWidth;
	int contentHeight;
	int scrollDirection = 0;
	int borderWidth = AppController.scaleX(3);
	boolean stopRequested = false;
	boolean animating = false;
	private void enterSelection() {
		// The scroll starts at the selected frame's grid offset, which puts that frame at the
		// origin.
		scrollX = AppController.comicDoc.getFrame(currentView.getSelectedIndex()).offsetX;
		scrollY = AppController.comicDoc.getFrame(currentView.getSelectedIndex()).offsetY;
		selectMode = true;
		updateCommands();
		requestRepaint();
	}

	void leaveSelection() {
		// Wait for a running animation to finish
		while (animating)
			Thread.yield();
		selectMode = false;
		updateCommands();
		requestRepaint();
	}

	protected void notifyKey(int keyCode) {
		EventDispatcher.post(this, keyCode);
	}

	public void handleKey(final int keyCode) {
		// Key code -8 is sent straight to the help command.
		if (keyCode == -8) { // Pause key
			handleCommand(AppController.helpCommand);
			return;
		}
		if (selectMode) {
			final int action = mapKeyCode(keyCode);
			// Directional keys only move frames while the left menu is closed; the
			// numeric keys 4, 6, 2 and 8 are excluded and go to normal handling.
			if ((leftCommand == null || !leftCommand.menuOpen) && action == Canvas.LEFT
					&& keyCode != Canvas.KEY_NUM4) {
				startMoveBack();
				return;
			} else if ((leftCommand == null || !leftCommand.menuOpen) && 
				action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
				startMoveForward();
				return;
			} else if ((leftCommand == null || !leftCommand.menuOpen) && action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
				return;
			} else if ((leftCommand == null || !leftCommand.menuOpen) && 
				action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
				return;
			}
		}
		super.handleKey(keyCode);

		if (getMode() == 0) {
			updateCommands();
		}
	}

	private void startMoveBack() {
		// Ignored while an animation thread is alive, outside selection mode, while a scroll is
		// running, or with fewer than two used frames.
		if (animThread != null && animThread.isAlive())
			return;
		if (!selectMode || scrollDirection != 0 || AppController.comicDoc.getUsedFrameCount() < 2)
			return;

		movingBack = true;
		movingForward = false;

		try {
			// animThread is set before start, so the next key press already sees a live thread.
			Thread thread = animThread = new Thread(this);
			stopRequested = false;
			thread.start();
		} catch (Exception e) {
			return;
		}

	}

	private void startMoveForward() {
		if (animThread != null && animThread.isAlive())
			return;
		if (!selectMode || scrollDirection != 0 || AppController.comicDoc.getUsedFrameCount() < 2)
			return;

		movingForward = true;
		movingBack = false;

		Thread thread = animThread = new Thread(this);
		stopRequested = false;
		thread.start();
	}

	Thread animThread;
	boolean movingBack;
	boolean movingForward;

	// Scroll position at the start of the animation.
	int fromX, fromY;
	// The destination of scrollX or scrollY. Final scroll position.
	int toX, toY;
	long animEndTime;
	public void run() {

		// activeThreads is raised here and lowered after the loop, bracketing the animation.
		AppController.activeThreads++;
		animating = true;

		while (!stopRequested) {
			if (stopRequested) {
				scrollDirection = 0;
				break;
			}

			// Change frame and scrolling destination
			if (movingBack) {
				// This branch steps to the previous index and wraps from 0 to the last used frame.
				movingBack = false;
				try {
					fromX = AppController.comicDoc.getCurrentFrame().offsetX;
					fromY = AppController.comicDoc.getCurrentFrame().offsetY;
				} catch (Exception e) {
				}
				// The scroll direction lets the loop below know that a move is running until
				// animEndTime.
				scrollDirection = -1;
				if (AppController.comicDoc.getCurrentIndex() > 0)
					AppController.comicDoc.previousFrame();
				else
					AppController.comicDoc.setCurrentIndex(AppController.comicDoc.getUsedFrameCount() - 1);
				try {
					listModel.setSelectedIndex(AppController.comicDoc.getCurrentIndex());
					toX = AppController.comicDoc.getCurrentFrame().offsetX;
					toY = AppController.comicDoc.getCurrentFrame().offsetY;
				} catch (Exception e) {
				}
				animEndTime = System.currentTimeMillis() + 900L;
			}
			if (movingForward) {
				movingForward = false;
				try {
					fromX = AppController.comicDoc.getCurrentFrame().offsetX;
					fromY = AppController.comicDoc.getCurrentFrame().offsetY;
				} catch (Exception e) {
				}
				scrollDirection = 1;
				if (AppController.comicDoc.getCurrentIndex() < AppController.comicDoc.getUsedFrameCount() - 1)
					AppController.comicDoc.nextFrame();
				else
					AppController.comicDoc.setCurrentIndex(0);
				try {
					listModel.setSelectedIndex(AppController.comicDoc.getCurrentIndex());
					toX = AppController.comicDoc.getCurrentFrame().offsetX;
					toY = AppController.comicDoc.getCurrentFrame().offsetY;
				} catch (Exception e) {
				}
				animEndTime = System.currentTimeMillis() + 900L;
			}

			// Advance scrolling
			if (scrollDirection != 0) {
				// Elapsed time is 900 minus the time left; with 450 ms left the elapsed time is
				// 450, halfway, and easeInOut returns the midpoint.
				scrollX = easeInOut((int) (900L - (animEndTime
						- System.currentTimeMillis())), fromX,
						toX, 900L);
				scrollY = easeInOut((int) (900L - (animEndTime
						- System.currentTimeMillis())), fromY,
						toY, 900L);
			}
			switch (scrollDirection) {
			case -1: // Previous
				if (System.currentTimeMillis() >= animEndTime) {
					scrollDirection = 0;
					scrollX = toX;
					scrollY = toY;
					requestRepaint();
					flushRepaints();
				}
				break;
			// A direction of 0 ends the loop: after the target is reached it is set to 0, and the
			// next pass after the sleep stops; a run with no move pending stops on its first pass.
			case 0:
				stopRequested = true;
				break;
			case 1: // Next
				if (System.currentTimeMillis() >= animEndTime) {
					scrollDirection = 0;
					scrollX = toX;
					scrollY = toY;
					requestRepaint();
					flushRepaints();
				}
				break;
			}

			if (scrollDirection != 0) {
				requestRepaint();
				flushRepaints();
			}

			// Pause between animation steps
			if (!stopRequested)
				try {
					// The 120 ms pause gives about eight steps per 900 ms slide.
					Thread.sleep(120);
				} catch (InterruptedException e) {
				}
		}

		animating = false;
		AppController.activeThreads--;
	}
	
	// Cubic ease-in-out from startValue to endValue over duration
	static int easeInOut(
		long currentTime, long startValue, long endValue, long duration) {
		// Time is doubled. The first half follows a cubic curve scaled to half the distance, and
		// the second half mirrors it around the midpoint: with start 0, end 100 and duration 900,
		// time 225 gives 6 and time 675 gives 100 minus 6, so 94.
		currentTime *= 2;
		if (currentTime <= duration) {
			return (int)(startValue + (endValue - startValue) * currentTime * currentTime * 
						currentTime / (duration * duration * duration) / 2);
		} else {
			return (int)(startValue + endValue 
				- easeInOut(duration - currentTime / 2, startValue, endValue, duration));
		}
	}

	public void layoutItems() {
		listModel.layoutCells();
		updateCommands();

		for (int i = 0; i < AppController.comicDoc.getUsedFrameCount(); i++) {
			// Frames are laid out three per row; index 4 gets column 1 and row 1, so both offsets
			// are one thumbnail size plus spacing.
			int col = i % 3;
			int row = i / 3;
			AppController.comicDoc.getFrame(i).offsetX = col * (AppController.thumbW + spacing);
			AppController.comicDoc.getFrame(i).offsetY = row * (AppController.thumbH + spacing);
			// contentWidth and contentHeight only grow here, so they keep the largest extent
			// reached.
			if (AppController.comicDoc.getFrame(i).offsetX + AppController.thumbW + spacing > contentWidth) {
				contentWidth = AppController.comicDoc.getFrame(i).offsetX + AppController.thumbW + spacing;
			}
			if (AppController.comicDoc.getFrame(i).offsetY + AppController.thumbH + spacing > contentHeight) {
				contentHeight = AppController.comicDoc.getFrame(i).offsetY + AppController.thumbH + spacing;
			}
		}
		listModel.setSelectedIndex(AppController.comicDoc.getCurrentIndex());
		updateCommands();

		// Selection mode opens at once when not editing, or when there is only one frame.
		if (!AppController.editing || AppController.frameCount == 1) {
			enterSelection();
		}
		requestRepaint();
	}

	private void updateCommands() {
		if (selectMode) {
			// In selection mode the middle and right keys depend only on editing; outside it they
			// depend on the selected entry.
			if (AppController.editing)
				setCommands(AppController.optionsMenu, AppController.selectCommand, AppController.editMenu);
			else
				setCommands(AppController.optionsMenu, AppController.cmdNext, AppController.exitCommand);
			return;
		} else {
			setHeaderTexts(0, null, null);
		}
		// The last list entry gets back, an empty current frame gets select, more than one frame
		// gets play, and anything else gets select.
		if (listModel.getSelectedIndex() == listModel.size() - 1) {
			setCommands(AppController.optionsMenu, AppController.backMenu, null);
		} else if (AppController.comicDoc.getCurrentFrame().isEmpty()) {
			setCommands(AppController.optionsMenu, AppController.selectCommand, null);
		} else if (AppController.frameCount > 1) {
			setCommands(AppController.optionsMenu, AppController.cmdPlay, null);
		} else {
			setCommands(AppController.optionsMenu, AppController.selectCommand, null);
		}
	}
}
