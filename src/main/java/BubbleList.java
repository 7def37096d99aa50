/*
 * Keeps menu rows in a CircularVector whose cursor is the selection, paints them inside the band
 * viewTop..viewBottom at the origin listTop + scrollY, and turns key presses into cursor moves or
 * a command sent to the GameScreen listener. Rows enter through addItem and insertItem, which
 * derive rowPitch and track the minTop/maxBottom range the scrollbar is drawn from; that range is
 * only tracked while viewHeight is positive, so setContentSize has to come before the rows. Cursor
 * moves go through setSelectedIndex, which keeps the selected row on screen by changing scrollY in
 * whole rowPitch steps. The group helpers treat items sharing a groupId as a sub-list for
 * counting, checking, lookup by position and showing or hiding.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Vertical list of MenuItem rows over a CircularVector, with an optional clip rectangle, a highlight
 * fill and a scrollbar. scrollY is a non-positive offset added to listTop when painting and
 * hit-testing.
 */
public class BubbleList {
	/**
	 * The vector's cursor is the selection; key handling, painting and the group lookups all read
	 * it from here.
	 */
	protected CircularVector items;
	public int pictureOffsetX;
	public int originX;
	public int scrollY;
	/**
	 * -1 switches the row fill off; any value above -1 is used as the fill colour behind rows in
	 * paintItems.
	 */
	public int highlightColor = -1;
	public boolean pictureOnTop = false;
	/**
	 * When true, paintItems clips drawing to clipLeft..clipLeft+maxWidth across
	 * viewTop..viewBottom and restores the full screen clip afterwards.
	 */
	public boolean clipEnabled = false;
	protected GameScreen listener;
	public int scrollbarWidth = AppController.scrollbarWidth;
	public int scrollbarX;
	/**
	 * Stays -1 until a second item is added; every scroll step needs it positive, so a one-row
	 * list never changes scrollY.
	 */
	public int rowPitch;
	public static final Font smallFont;
	public static final int smallFontHeight;
	protected Image cornerImage;
	protected Image sideImage;
	protected Image overlayImage;
	/**
	 * In mode 1 key navigation skips items whose groupId is 0.
	 */
	public int mode;
	public static final Font largeFont;
	public static final int largeFontHeight;
	public int listTop;
	/**
	 * Stays -1 until setContentSize; while it is not positive, insertItem keeps no
	 * minTop/maxBottom and no scrollbar is painted.
	 */
	public int viewHeight;
	public int scrollbarY;
	public int pageTop;
	/**
	 * minTop and maxBottom are the smallest top and largest bottom over the inserted items, with
	 * minTop clamped to at least 0; they give the scrollbar its range.
	 */
	public int minTop;
	public int maxBottom;
	public int labelOffsetX;
	public int labelOffsetY;
	public int pageOffset;
	public int itemOffset;
	public int maxWidth;
	public int contentHeight;
	/**
	 * Handed to the cursor row's drawWithMode and set back to 0 whenever a key moves the cursor.
	 */
	public int labelScroll;
	public int pictureOffsetY;
	public int firstItemY;
	/**
	 * Starts at forcedWidth, which paintItems takes as the sign that the clip bounds have not been
	 * measured yet.
	 */
	public int clipLeft;
	public boolean scrollEnabled;
	public int totalHeight;
	public int labelClipRight;
	public int labelClipLeft;
	public int viewTop;
	public int viewBottom;
	public boolean visible;

	/**
	 * Leaves viewTop, viewBottom and listTop at 0 and viewHeight at -1, so the caller sets the
	 * view band and content size before rows are added.
	 */
	public BubbleList(final boolean circular) {
		// One pixel in from the right edge of the forced screen width, leaving room for the bar.
		this.scrollbarX = AppController.forcedWidth - this.scrollbarWidth - 1;
		this.rowPitch = -1;
		this.visible = true;
		this.viewHeight = -1;
		this.scrollbarY = -1;
		this.pageTop = -1;
		this.minTop = -1;
		this.maxBottom = -1;
		this.pageOffset = 0;
		this.itemOffset = 0;
		this.maxWidth = -1;
		this.contentHeight = -1;
		this.labelScroll = 0;
		this.pictureOffsetY = 0;
		this.clipLeft = AppController.forcedWidth;
		this.scrollEnabled = false;
		this.labelClipRight = -1;
		this.labelClipLeft = -1;
		this.items = new CircularVector(circular);
		this.viewTop = 0;
		this.viewBottom = 0;
	}

	/**
	 * Builds one plate row per command, laid out one plate height apart and centred vertically
	 * when they don't fill the view.
	 */
	public BubbleList(final Callback[] commands) {
		this.scrollbarX = AppController.forcedWidth - this.scrollbarWidth - 1;
		this.rowPitch = -1;
		this.visible = true;
		this.viewHeight = -1;
		this.scrollbarY = -1;
		this.pageTop = -1;
		this.minTop = -1;
		this.maxBottom = -1;
		this.pageOffset = 0;
		this.itemOffset = 0;
		this.maxWidth = -1;
		this.contentHeight = -1;
		this.labelScroll = 0;
		this.pictureOffsetY = 0;
		this.clipLeft = AppController.forcedWidth;
		this.scrollEnabled = false;
		this.labelClipRight = -1;
		this.labelClipLeft = -1;
		this.clipEnabled = true;
		this.items = new CircularVector(true);
		this.originX = 0;
		this.listTop = AppController.contentTop;
		this.viewTop = AppController.contentTop;
		this.viewBottom = AppController.contentBottom;
		final int height = AppController.plateImage.getHeight();
		// The content height is rounded down to whole plates: for a 300-pixel view and a 44-pixel
		// plate, 300 / 44 = 6 and 6 * 44 = 264. It is set before any row is added so insertItem
		// tracks the bounds.
		this.setContentSize(this.contentHeight = (this.viewBottom - this.viewTop) / height * height, AppController.contentTop);
		this.scrollEnabled = true;
		this.labelOffsetX = -AppController.scaleX(105);
		this.labelOffsetY = -2;
		for (int i = 0; i < commands.length; ++i) {
			// The y argument grows by one plate height per row: h/2 for the first, 3h/2 for the
			// second, and so on.
			final MenuItem menuItem = new MenuItem(this, AppController.plateImage, null, null, AppController.forcedWidth / 2, (this.items.size() + 1) * height - height / 2, commands[i], null);
			menuItem.subLabel = commands[i].subLabel;
			if (commands.length > 1) {
				if (i == 0) {
					menuItem.picture = AppController.topRowImage;
				}
				else if (i < commands.length - 1) {
					menuItem.picture = AppController.middleRowImage;
				}
				else {
					menuItem.picture = AppController.bottomRowImage;
					if (menuItem.getBottom() < this.contentHeight) {
						// Centres the rows by moving listTop down half of the unused space; a last
						// row ending at 132 in a 300-pixel view adds (300 - 132) / 2 = 84.
						this.listTop += (this.viewBottom - this.viewTop - menuItem.getBottom()) / 2;
					}
				}
			}
			else {
				// A single row gets no row picture and is centred in the same way.
				menuItem.picture = null;
				if (menuItem.getBottom() < this.contentHeight) {
					this.listTop += (this.viewBottom - this.viewTop - menuItem.getBottom()) / 2;
				}
			}
			// Added before it is measured, so the second add sets rowPitch from the first two
			// tops.
			this.addItem(menuItem);
			if (i == 0) {
				this.firstItemY = menuItem.getTop();
			}
			if (menuItem.getWidth() > this.maxWidth) {
				this.maxWidth = menuItem.getWidth();
			}
			if (menuItem.getLeft() < this.clipLeft) {
				this.clipLeft = menuItem.getLeft();
			}
			this.totalHeight += menuItem.getHeight();
		}
		// totalHeight is capped at the view height, so it never reports more than one screen of
		// rows.
		if (this.totalHeight > this.viewHeight) {
			this.totalHeight = this.viewHeight;
		}
	}

	public void setImages(final Image cornerImage, final Image sideImage, final Image overlayImage) {
		this.overlayImage = overlayImage;
		this.sideImage = sideImage;
		this.cornerImage = cornerImage;
	}

	public void setListener(final GameScreen listener) {
		this.listener = listener;
	}

	public int size() {
		return this.items.size();
	}

	/**
	 * UP and DOWN move the cursor up and down. FIRE and KEY_NUM5 fire the selected item's command.
	 * After a move, scrollY shifts by one rowPitch when the cursor left the view.
	 */
	public void handleKey(final int key) {
		// Kept so the cursor can go back here when no selectable item is found.
		final int selectedIndex = this.getSelectedIndex();
		switch (key) {
			case Canvas.UP:
			case Canvas.DOWN: {
				// With fewer than two items there is nowhere to move, and the scroll adjustment
				// below is skipped as well.
				if (this.size() < 2) {
					return;
				}
				int steps = 0;
				MenuItem current;
				// skip hidden items; go back to the old cursor if none is selectable
				do {
					if (key == Canvas.UP) {
						this.scrollUp();
					}
					else {
						this.scrollDown();
					}
					current = this.getSelected();
					++steps;
				} while (steps < this.items.size() && (!current.visible || (this.mode == 1 && current.groupId == 0)));
				if (!current.visible || (this.mode == 1 && current.groupId == 0)) {
					// Restored with setCursor directly, so scrollY keeps whatever the intermediate
					// moves set.
					this.items.setCursor(selectedIndex);
				}
				this.labelScroll = 0;
				break;
			}
			case Canvas.FIRE:
			case Canvas.KEY_NUM5: {
				// FIRE and KEY_NUM5 send the current row's command to the listener.
				this.notifyAction();
				break;
			}
		}
		// rowPitch, the gap between row tops, is taken from the first two items, so it is only
		// positive once two or more rows exist.
		if (this.isSelectedOutOfView() && this.rowPitch > 0) {
			switch (key) {
				case Canvas.UP:
				case Canvas.LEFT: {
					if (this.isSelectedOutOfView()) {
						// Adding rowPitch moves the rows down the screen and subtracting moves
						// them up.
						this.scrollY += this.rowPitch;
						break;
					}
					break;
				}
				case Canvas.RIGHT:
				case Canvas.DOWN: {
					if (this.isSelectedOutOfView()) {
						this.scrollY -= this.rowPitch;
						break;
					}
					break;
				}
			}
		}
	}

	public void insertItem(final MenuItem menuItem, final int index) {
		// Bounds are rescanned over every item on each insert; they only grow, and clear leaves
		// them, rowPitch and scrollY unchanged.
		this.items.insertElementAt(menuItem, index);
		if (this.viewHeight > 0) {
			for (int i = 0; i < this.items.size(); ++i) {
				if (((MenuItem)this.items.elementAt(i)).getBottom() > this.maxBottom) {
					this.maxBottom = ((MenuItem)this.items.elementAt(i)).getBottom();
				}
				// A negative minTop marks it as not yet set, so the first item always sets it.
				if (((MenuItem)this.items.elementAt(i)).getTop() < this.minTop || this.minTop < 0) {
					this.minTop = ((MenuItem)this.items.elementAt(i)).getTop();
				}
				if (this.minTop < 0) {
					this.minTop = 0;
				}
			}
		}
	}

	public void addItem(final MenuItem menuItem) {
		// On the second add, rowPitch becomes the gap between the two item tops, for example 21 - 7
		// = 14.
		if (this.size() == 1 && this.rowPitch < 0) {
			this.rowPitch = menuItem.getTop() - this.getItem(0).getTop();
		}
		this.insertItem(menuItem, this.size());
	}

	public void clear() {
		this.items.removeAllElements();
	}

	public void paint(final Graphics graphics) {
		// Rows are painted relative to listTop shifted by the scroll offset, the same origin
		// isSelectedOutOfView uses.
		this.paintItems(graphics, this.originX, this.listTop + this.scrollY);
	}

	/**
	 * x and y are the paint origin. Non-cursor items are drawn only when fully inside
	 * viewTop..viewBottom. The cursor item is drawn last so it sits above the others.
	 */
	private void paintItems(final Graphics graphics, final int x, final int y) {
		if (this.items.size() == 0) {
			return;
		}
		final int cursor = this.items.getCursor();
		if (this.clipEnabled) {
			// Measured once, on the first paint, when the constructor used did not measure the
			// rows.
			if (this.clipLeft == AppController.forcedWidth) {
				for (int i = 0; i < this.items.size(); ++i) {
					final MenuItem menuItem = (MenuItem)this.items.elementAt(i);
					if (menuItem.getWidth() > this.maxWidth) {
						this.maxWidth = menuItem.getWidth();
					}
					if (menuItem.getLeft() < this.clipLeft) {
						this.clipLeft = menuItem.getLeft();
					}
				}
			}
			graphics.setClip(this.clipLeft, this.viewTop, this.maxWidth, this.viewBottom - this.viewTop);
		}
		for (int j = 0; j < this.items.size(); ++j) {
			final MenuItem menuItem = (MenuItem)this.items.elementAt(j);
			// Other rows are drawn only when wholly inside the view band; a partly visible row is
			// left out.
			if (j != cursor && y + menuItem.getTop() >= this.viewTop && y + menuItem.getTop() + menuItem.getHeight() <= this.viewBottom) {
				// Rows showing the disabled plate get no fill.
				if (this.highlightColor > -1 && menuItem.picture != AppController.plateDisabled) {
					graphics.setColor(this.highlightColor);
					// The fill is one pixel shorter at top and bottom than the row.
					graphics.fillRect(x + menuItem.getLeft(), y + menuItem.getTop() + 1, menuItem.getWidth(), menuItem.getHeight() - 2);
				}
				menuItem.draw(graphics, x, y);
			}
		}
		final MenuItem cursorItem = (MenuItem)this.items.elementAt(cursor);
		if (cursor >= 0 && cursor < this.items.size()) {
			if (this.highlightColor > -1 && cursorItem.picture != AppController.plateDisabled) {
				graphics.setColor(this.highlightColor);
				graphics.fillRect(x + cursorItem.getLeft(), y + cursorItem.getTop() + 1, cursorItem.getWidth(), cursorItem.getHeight() - 2);
			}
			cursorItem.drawWithMode(graphics, x, y, this.labelScroll);
		}
		if (this.clipEnabled) {
			// The clip is set back to the whole screen so later drawing isn't cut.
			graphics.setClip(0, 0, AppController.forcedWidth, AppController.forcedHeight);
		}
		if (this.viewHeight > 0 && this.needsScrollbar()) {
			// 16777215 is 0xFFFFFF, white in RGB.
			graphics.setColor(16777215);
			graphics.drawRect(this.scrollbarX - 1, this.scrollbarY, this.scrollbarWidth, this.viewHeight);
			// The thumb starts at viewHeight * scrolled / (maxBottom - minTop) and is viewHeight *
			// viewHeight / maxBottom + 1 long; with viewHeight 264, maxBottom 528, minTop 0 and
			// 132 pixels scrolled, it starts at 66 and is 133 long, which ends before 264.
			if (this.viewHeight * (this.viewTop - y) / (this.maxBottom - this.minTop) + (this.viewHeight * this.viewHeight / this.maxBottom + 1) < this.viewHeight) {
				graphics.fillRect(this.scrollbarX - 1, this.scrollbarY + this.viewHeight * (this.viewTop - y) / (this.maxBottom - this.minTop), this.scrollbarWidth, this.viewHeight * this.viewHeight / this.maxBottom + 1);
			}
			else {
				// When the thumb would pass the bottom of the bar, it is drawn from its start down
				// to the end of the bar instead.
				graphics.fillRect(this.scrollbarX - 1, this.scrollbarY + this.viewHeight * (this.viewTop - y) / (this.maxBottom - this.minTop), this.scrollbarWidth, this.viewHeight - this.viewHeight * (this.viewTop - y) / (this.maxBottom - this.minTop));
			}
		}
	}

	/**
	 * Moving goes through setSelectedIndex, which sets the cursor and re-scrolls it into view.
	 */
	public void scrollDown() {
		this.items.next();
		this.setSelectedIndex(this.items.getCursor());
	}

	public void scrollUp() {
		this.items.previous();
		this.setSelectedIndex(this.items.getCursor());
	}

	public int getSelectedIndex() {
		return this.items.getCursor();
	}

	public MenuItem getSelected() {
		return (MenuItem)this.items.getCurrent();
	}

	/**
	 * Sets the cursor, then resets scrollY to 0 and steps up one rowPitch at a time, at most size()
	 * times, until the cursor row is visible.
	 */
	public void setSelectedIndex(final int cursor) {
		// Starting over from scrollY 0 each time places the row at the first rowPitch step that
		// shows it; with rowPitch 14 a row needing 28 pixels of scrolling ends at scrollY -28.
		this.items.setCursor(cursor);
		if (this.isSelectedOutOfView() && this.rowPitch > 0) {
			this.scrollY = 0;
			for (int i = 0; i < this.items.size(); ++i) {
				if (!this.isSelectedOutOfView()) {
					break;
				}
				this.scrollY -= this.rowPitch;
			}
		}
	}

	public MenuItem getItem(final int index) {
		// Indexes outside 0..size()-1 give null.
		if (index >= 0 && index < this.items.size()) {
			return (MenuItem)this.items.elementAt(index);
		}
		return null;
	}

	public int countMarked() {
		int count = 0;
		for (int i = 0; i < this.items.size(); ++i) {
			if (this.getItem(i).isChecked()) {
				++count;
			}
		}
		return count;
	}

	public void notifyAction() {
		// Without a listener the action is dropped; any exception from handleCommand is printed
		// and not passed on.
		final MenuItem menuItem = (MenuItem)this.items.getCurrent();
		if (this.listener != null) {
			try {
				this.listener.handleCommand(menuItem.getItem());
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public boolean isSelectedOutOfView() {
		// Screen position is the item's top or bottom plus listTop and scrollY; out of view means
		// the bottom is below viewBottom or the top is above viewTop.
		return this.items.size() != 0 && (((MenuItem)this.items.getCurrent()).getBottom() + this.listTop + this.scrollY > this.viewBottom || ((MenuItem)this.items.getCurrent()).getTop() + this.listTop + this.scrollY < this.viewTop);
	}

	public boolean needsScrollbar() {
		// Compares the lowest row bottom with viewHeight.
		return this.items.size() != 0 && this.maxBottom > this.viewHeight;
	}

	public void setContentSize(final int viewHeight, final int scrollbarY) {
		this.viewHeight = viewHeight;
		this.scrollbarY = scrollbarY;
	}

	/**
	 * Returns the position inside the group of the first checked member: members at list indices
	 * 2, 5 and 7 with index 7 checked give 2; -1 when none is checked.
	 */
	public int findGroupSelectedIndex(final int groupId) {
		int groupIndex = 0;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				if (item.isChecked()) {
					return groupIndex;
				}
				++groupIndex;
			}
		}
		return -1;
	}

	public MenuItem getGroupSelected(final int groupId) {
		int groupIndex = 0;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				if (item.isChecked()) {
					return item;
				}
				++groupIndex;
			}
		}
		return null;
	}

	/**
	 * position counts only members of the group, so 0 is its first member; past the end gives
	 * null.
	 */
	public MenuItem getGroupItem(final int groupId, final int position) {
		int groupIndex = 0;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				if (groupIndex == position) {
					return item;
				}
				++groupIndex;
			}
		}
		return null;
	}

	public int countGroup(final int groupId) {
		int count = 0;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Checks the position-th member of the group without unchecking the others, and always returns -1.
	 */
	public int selectGroupItem(final int groupId, final int position) {
		int groupIndex = 0;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				if (groupIndex == position) {
					item.setChecked(true);
				}
				++groupIndex;
			}
		}
		return -1;
	}

	public boolean toggleGroup(final int groupId) {
		// Both ends are measured before any visibility or position changes.
		final int groupStartY = this.groupStartY(groupId);
		final int groupEndY = this.groupEndY(groupId);
		boolean shown = false;
		boolean found = false;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				if (!found) {
					found = true;
					// The first member decides the direction: if it was hidden the whole group is
					// shown, otherwise hidden.
					shown = !item.visible;
				}
				item.visible = shown;
			}
			else if (item != null && found) {
				if (shown) {
					// Only rows after the first member move; each gets getTop plus or minus the
					// group span passed to setCenterY, down when shown and up when hidden.
					item.setCenterY(item.getTop() + (groupEndY - groupStartY));
				}
				else {
					item.setCenterY(item.getTop() - (groupEndY - groupStartY));
				}
			}
		}
		return shown;
	}

	/**
	 * Gives the cursor's position within the group, or -1 when the cursor row is not a member.
	 */
	public int groupIndexOfSelected(final int groupId) {
		int groupIndex = 0;
		for (int i = 0; i < this.size(); ++i) {
			final MenuItem item = this.getItem(i);
			if (item != null && item.groupId == groupId) {
				if (this.getSelectedIndex() == i) {
					return groupIndex;
				}
				++groupIndex;
			}
		}
		return -1;
	}

	/**
	 * An empty group gives -1 here and in groupEndY.
	 */
	public int groupStartY(final int groupId) {
		if (this.countGroup(groupId) == 0) {
			return -1;
		}
		return this.getGroupItem(groupId, 0).getTop();
	}

	public int groupEndY(final int groupId) {
		final int countGroup = this.countGroup(groupId);
		if (countGroup == 0) {
			return -1;
		}
		return this.getGroupItem(groupId, countGroup - 1).getBottom();
	}

	static {
		// Both fonts are the title font, so the two heights are equal.
		smallFont = AppController.getTitleFont();
		largeFont = AppController.getTitleFont();
		smallFontHeight = BubbleList.smallFont.getHeight();
		largeFontHeight = BubbleList.largeFont.getHeight();
	}
}
