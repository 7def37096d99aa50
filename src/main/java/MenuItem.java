/*
 * Represents one row of a BubbleList: images, labels, a check state and a position kept as a
 * centre point. drawItem paints in layers, namely the picture below or above the rest, an icon
 * chosen by mode, labels clipped to the owner's bounds, a checkbox or arrow, then the owner's
 * overlay. Size comes from the first non-null image in a fixed order, and position setters take an
 * edge and store the centre. Items sharing a positive groupId behave as radio buttons through
 * setChecked.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuItem
{

	public Image icon;
	public Image selectedIcon;
	public Image picture;

	/**
	 * Stored as the centre; setCenterX and setCenterY convert from an edge.
	 */
	private int centerX;
	private int centerY;

	public boolean hasArrow = false;
	public boolean arrowUp = false;

	private boolean checked = false;

	public boolean showCheckbox = false;

	/**
	 * Zero means an independent checkbox; a positive value links items in the same owner.
	 */
	public int groupId = 0;

	/**
	 * Supplies shared images, offsets, clip bounds and the scroll flag; drawing, sizing and
	 * grouping read it.
	 */
	private BubbleList owner = null;

	public String label = "";
	public String subLabel = "";
	public Font font;
	/**
	 * 1 selects the small font, 2 the large one, 3 the font field; other values leave the graphics
	 * font unchanged, and 0 also switches to the two-line layout.
	 */
	public int fontIndex = 1;
	public boolean visible = true;
	public boolean centered = false;

	private Callback item;

	/**
	 * ContactPicker stores the contact's number here.
	 */
	public Object tag;

	public MenuItem(BubbleList owner, Image icon, Image selectedIcon, Image picture, int xl, int yl, Callback item,
			String customText)
	{
		this.owner = owner;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
		this.picture = picture;
		this.centerX = xl;
		this.centerY = yl;
		this.item = item;

		// customText overrides the callback label; with both null the label stays empty.
		if (this.item != null)
			this.label = item.getLabel();

		if (customText != null)
			this.label = customText;
	}

	public Callback getItem()
	{
		return item;
	}

	private void applyFont(Graphics g)
	{
		if (this.fontIndex == 1)
		{
			g.setFont(BubbleList.smallFont);
		}
		else if (this.fontIndex == 2)
		{
			g.setFont(BubbleList.largeFont);
		}
		else if (this.fontIndex == 3)
		{
			g.setFont(font);
		}

	}

	/*
	 * Draws the item in its normal state with the given horizontal scroll
	 */
	public void drawWithMode(Graphics g, int xl, int yl, int scroll)
	{
		drawItem(g, xl, yl, scroll, 0);
	}

	/*
	 * Draws the item; mode 0 is the normal and mode 1 the selected state
	 */
	public void drawItem(Graphics g, int xl, int yl, int scroll, int mode)
	{
		if (visible == false)
			return;
		applyFont(g);

		if (this.picture != null && owner.pictureOnTop == false)
		{
			drawImage(g, owner.pictureOffsetX + xl, owner.pictureOffsetY + yl, this.picture);
		}

		// Mode 0 uses the own icon, else the owner's corner image; mode 1 the selected icon, else
		// the owner's side image; other modes draw none.
		if (mode == 0 && this.icon != null)
		{
			drawImage(g, xl, yl, this.icon);
		}
		else if (mode == 0 && owner.cornerImage != null)
		{
			drawImage(g, xl, yl, owner.cornerImage);
		}
		else if (mode == 1 && this.selectedIcon != null)
		{
			drawImage(g, xl, yl, this.selectedIcon);
		}
		else if (mode == 1 && owner.sideImage != null)
		{
			drawImage(g, xl, yl, owner.sideImage);
		}

		// Labels are drawn only when the owner has scrolling enabled.
		if (owner.scrollEnabled == true)
		{
			if (mode == 0)
				g.setColor(0xffffff);
			else if (mode == 1)
				g.setColor(0xffffff);

			applyFont(g);
			// The current clip is saved so it can be restored after the label clip.
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			// Two-line layout: the label ends at the centre line and the sub-label, in the large
			// font, starts there.
			if (subLabel.length() >= 1 || label.length() <= 0 || fontIndex == 0)
			{
				if (fontIndex != 0 && label.length() > 0)
					AppController.drawText(g, label, xl + getCenterX() + owner.labelOffsetX - scroll, yl + centerY - g.getFont()
							.getHeight(), Graphics.LEFT | Graphics.TOP);

				g.setFont(BubbleList.largeFont);
				// A bound of -1 on either side disables label clipping.
				if (owner.labelClipLeft > -1 && owner.labelClipRight > -1)
					g.setClip(owner.labelClipLeft, cy, owner.labelClipRight - owner.labelClipLeft, ch);
				if (centered)
					AppController.drawText(g, subLabel, xl + getCenterX(), yl + centerY, Graphics.HCENTER | Graphics.TOP);
				else
					AppController.drawText(g, subLabel, xl + getCenterX() + owner.labelOffsetX - scroll, yl + centerY,
							Graphics.LEFT | Graphics.TOP);
				g.setClip(cx, cy, cw, ch);
			}
			else
			{
				// Single line: half the baseline above the centre, shifted by the owner's
				// labelOffsetY; scroll moves left-aligned text, centred text ignores it.
				int ty = yl + centerY - g.getFont().getBaselinePosition() / 2 + owner.labelOffsetY;

				if (owner.labelClipLeft > -1 && owner.labelClipRight > -1)
					g.setClip(owner.labelClipLeft, cy, owner.labelClipRight - owner.labelClipLeft, ch);

				if (centered)
					AppController.drawText(g, label, xl + getCenterX(), ty, Graphics.HCENTER | Graphics.TOP);
				else
					AppController.drawText(g, label, xl + getCenterX() + owner.labelOffsetX - scroll, ty,
							Graphics.LEFT | Graphics.TOP);
				g.setClip(cx, cy, cw, ch);
			}
		}

		if (this.picture != null && owner.pictureOnTop == true)
		{
			drawImage(g, owner.pictureOffsetX + xl, owner.pictureOffsetY + yl, this.picture);
		}

		drawIndicator(g, xl, yl);

		if (owner.overlayImage != null)
			drawImage(g, xl, yl, owner.overlayImage);
	}

	/*
	 * Draws the item in its selected state
	 */
	public void draw(Graphics g, int xl, int yl)
	{
		drawItem(g, xl, yl, 0, 1);
	}

	private void drawImage(Graphics g, int xl, int yl, Image image)
	{
		if (image == null)
			return;

		// All images are centred on the item centre offset by the drawing origin.
		g.drawImage(image, xl + centerX, yl + centerY, Graphics.VCENTER | Graphics.HCENTER);
	}

	private void drawIndicator(Graphics g, int xl, int yl)
	{
		xl = xl + AppController.scaleX(7);

		if (showCheckbox)
		{
			int size = AppController.scaleX(7);
			// For scaleX(7) = 7 and an item spanning 0 to 40, py is 13, so the 14-pixel box covers
			// 13 to 27 around centre 20.
			int py = (getTop() + getBottom()) / 2 - size;

			//Rectangle around the checkbox
			g.setColor(0xffffff);
			g.fillRect(xl + size + 3, yl + py, 2 * size, 2 * size);

			g.setColor(0);
			g.drawRect(xl + size + 3, yl + py, 2 * size, 2 * size);

			if (checked)
			{
				//Draw the X
				g.setColor(0);
				// The cross joins opposite corners of the box.
				g.drawLine(xl + size + 3, yl + py, xl + 3 * size + 3, yl + py + 2 * size);
				g.drawLine(xl + size + 3, yl + py + 2 * size, xl + 3 * size + 3, yl + py);
			}
		}
		else if (hasArrow)
		{
			int size = AppController.scaleX(7);
			int py = (getTop() + getBottom()) / 2 - size;

			if (arrowUp)
			{
				//Up arrow
				g.setColor(0xffffff);
				g.fillTriangle(xl + size, yl + py + 2 * size, xl + 3 * size, yl + py + 2 * size, xl + 2 * size, yl + py);
				g.setColor(0);
				g.drawLine(xl + size, yl + py + 2 * size, xl + 3 * size, yl + py + 2 * size);
				g.drawLine(xl + 2 * size, yl + py, xl + 3 * size, yl + py + 2 * size);
				g.drawLine(xl + 2 * size, yl + py, xl + size, yl + py + 2 * size);
			}
			else
			{
				//Down arrow
				g.setColor(0xffffff);
				g.fillTriangle(xl + size, yl + py, xl + 3 * size, yl + py, xl + 2 * size, yl + py + 2 * size);
				g.setColor(0);
				g.drawLine(xl + size, yl + py, xl + 3 * size, yl + py);
				g.drawLine(xl + 2 * size, yl + py + 2 * size, xl + 3 * size, yl + py);
				g.drawLine(xl + 2 * size, yl + py + 2 * size, xl + size, yl + py);
			}
		}
	}

	/**
	 * Width, like height below, is taken from the first non-null of icon, selected icon, owner
	 * corner, owner side, picture; 0 when none.
	 */
	public int getWidth()
	{
		if (this.icon != null)
		{
			return this.icon.getWidth();
		}
		if (this.selectedIcon != null)
		{
			return this.selectedIcon.getWidth();
		}
		if (owner.cornerImage != null)
		{
			return owner.cornerImage.getWidth();
		}
		if (owner.sideImage != null)
		{
			return owner.sideImage.getWidth();
		}
		if (this.picture != null)
		{
			return this.picture.getWidth();
		}
		return 0;
	}

	public int getHeight()
	{
		if (this.icon != null)
		{
			return this.icon.getHeight();
		}
		if (this.selectedIcon != null)
		{
			return this.selectedIcon.getHeight();
		}
		if (owner.cornerImage != null)
		{
			return owner.cornerImage.getHeight();
		}
		if (owner.sideImage != null)
		{
			return owner.sideImage.getHeight();
		}
		if (this.picture != null)
		{
			return this.picture.getHeight();
		}
		return 0;
	}

	public void setCenterX(int xl)
	{
		centerX = xl + getWidth() / 2;
	}

	public void setCenterY(int yl)
	{
		centerY = yl + getHeight() / 2;
	}

	public int getLeft()
	{
		return centerX - getWidth() / 2;
	}

	public int getCenterX()
	{
		return centerX;
	}

	public int getCenterY()
	{
		return centerY;
	}

	public int getTop()
	{
		// Integer halving: a 41-pixel image centred at 20 reports top 0 and bottom 40.
		return centerY - getHeight() / 2;
	}

	public int getBottom()
	{
		return centerY + getHeight() / 2;
	}

	public void setChecked(boolean checked)
	{
		// In a group, unchecking is ignored and checking first clears every member with the same
		// id.
		if (groupId > 0)
		{
			if (!checked)
				return;

			//Reset all with this ID
			for (int i = 0; i < owner.size(); i++)
			{
				MenuItem other = owner.getItem(i);
				if (other != null && other.groupId == groupId)
					other.checked = false;
			}
		}
		this.checked = checked;
	}

	public boolean isChecked()
	{
		return this.checked;
	}

}
