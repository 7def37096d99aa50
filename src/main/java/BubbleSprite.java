import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class BubbleSprite extends Sprite
{

	final int minRadius = 5;
	final int maxRadius = 12;
	// Together TOP | LEFT until the first move
	private int anchorY = Graphics.TOP;
	/**
	 * anchorX and anchorY start at the Graphics LEFT and TOP values, so paintTail
	 * anchors top-left until updateTail picks a side.
	 */
	private int anchorX = Graphics.LEFT;

	private int padX = 0;
	private int padY = 0;

	private int dirX = 1;
	private int dirY = 1;

	public BubbleSprite()
	{
		super();
		index = 3;

		// The 14 pixel pad leaves room for edge bubbles, which are drawn centred on the body edge
		// and stick out by their radius.
		padX = 14;
		padY = 14;
	}

	/**
	 * Creates a bubble with an empty text label at the given position, its trail pointing at (px, py).
	 */
	public BubbleSprite(int x, int y, int bodyWidth, int bodyHeight, int px, int py)
	{
		super();
		index = 3;

		//Text item
		textView = new TextItem(AppController.fontPath);
		textView.setAlignment(Graphics.HCENTER);
		textView.minWidth = AppController.scaleX(120) - 2 * padding;
		textView.minHeight = AppController.scaleY(30) - 2 * padding;
		textView.setText("");

		// The pad is set before setSize builds the edge pattern with it.
		this.padX = 14;
		this.padY = 14;

		setSize(bodyWidth, bodyHeight);

		setPosition(x, y);

		setPoint(px, py);

	}

	public void paintAt(Graphics g, int dx, int dy)
	{
		paintTail(g, dx, dy);

		g.drawImage(bubbleImage, x - padX + dx, y - padY + dy, Graphics.TOP | Graphics.LEFT);

		super.paintText(g, dx, dy);

	}

	public void updateTail(int px, int py)
	{
		pointX += px;
		pointY += py;

		// The trail points from the body's centre to the accumulated target, so repeated moves add
		// up rather than replace each other.
		int myCenterX = x + width / 2;
		int myCenterY = y + height / 2;

		int dx = (pointX - myCenterX);
		int dy = (pointY - myCenterY);

		// A negative offset flips the anchor to RIGHT or BOTTOM so the trail image grows away from
		// the centre towards the target.
		if (dx < 0)
		{
			anchorX = Graphics.RIGHT;
			dirX = -1;
		}
		else
		{
			anchorX = Graphics.LEFT;
			dirX = 1;
		}

		if (dy < 0)
		{
			anchorY = Graphics.BOTTOM;
			dirY = -1;
		}
		else
		{
			anchorY = Graphics.TOP;
			dirY = 1;
		}

		dx = Math.abs(dx);
		dy = Math.abs(dy);

		int l = MathUtil.sqrt(dx * dx + dy * dy);
		// With zero distance there is no direction and no trail, so the previous pattern image is
		// kept.
		if (l < 1)
			return;

		int minR = minRadius;
		int interval = maxRadius;
		// There is one trail step per (minR + interval) pixels plus 3; for example a 170 pixel
		// distance gives 3 + 170 / 17 = 13 steps.
		int steps = 3 + l / (minR + interval);

		// Bodies under 50 by 50 use smaller bubbles and a fixed five-step trail.
		if (height < 50 && width < 50)
		{
			minR = 3;
			interval = maxRadius - 3;
			steps = 5;
		}

		// The canvas is padded by interval on every side so the offset circles below stay inside
		// it.
		ImageComposer.begin(dx + 2 * interval, dy + 2 * interval);

		int x = 0;
		int y = 0;

		// Trail of shrinking bubbles from the body towards the target
		for (int i = 3; i < steps; ++i)
		{
			// The radius shrinks linearly towards minR as i nears steps; with steps 13, i = 3 gives
			// 5 + 12 * 10 / 13 = 14.
			int r = minR + (interval * (steps - i)) / steps;

			if (dirY > 0)
				y = (dy * i) / steps - r / 2 + interval;
			else
				y = dy - ((dy * i) / steps + r / 2) + interval;

			if (dirX > 0)
				x = (dx * i) / steps - r / 2 + interval;
			else
				x = dx - ((dx * i) / steps + r / 2) + interval;

			// Each bubble is a dark disc with a lighter disc 2 pixels smaller on top, which leaves
			// a 1 pixel outline.
			ImageComposer.setColors(new GradientShader(0xff000000), new GradientShader(0xff000000), new GradientShader(0x000));
			ImageComposer.drawRoundRect(r, r, 100, x, y);

			ImageComposer.setColors(new GradientShader(0xffffffff), new GradientShader(0xffffffff), new GradientShader(0x000));

			ImageComposer.drawRoundRect(r - 2, r - 2, 100, x + 1, y + 1);

		}

		tailImage = ImageComposer.finish();
	}

	public void paintTail(Graphics g, int bx, int by)
	{
		if (tailImage != null)
			g.drawImage(tailImage, x + width / 2 - dirX * maxRadius + bx, y + height / 2 - dirY * maxRadius + by,
					anchorY | anchorX);
	}

	public void setSize(int iw, int ih)
	{
		super.setSize(iw, ih);

		int minR = minRadius;
		int interval = maxRadius;

		if (iw < 50 && ih < 50)
		{
			minR = minRadius;
			interval = maxRadius - 5;
		}

		// A fixed seed makes the edge bubbles come out the same every time the pattern is rebuilt.
		Random ran = new Random(2);

		ImageComposer.begin(width + 2 * padX, height + 2 * padY);

		int top = padX;
		int bottom = padX + height;
		int right = padX + width;
		int left = padX;

		// Bubbles along the top and bottom edges
		for (int i = 0; i < 2; i++)
		{
			int x = 0;
			int y = 0;
			if (i == 0)
			{
				y = top;
			}
			else
			{
				y = bottom;
			}

			while (x < width)
			{
				// Math.abs keeps the modulus non-negative, so r stays in [minR, interval).
				int r = minR + (Math.abs(ran.nextInt()) % (interval - minR));
				// The last bubble is shrunk to fit the edge, and one under 3 pixels is dropped,
				// which also ends the loop.
				if (x + 2 * r > width)
					r = (width - x) / 2;
				if (r < 3)
					break;
				ImageComposer.setColors(new GradientShader(0xff000000), new GradientShader(0xff000000), new GradientShader(0x000));
				ImageComposer.drawRoundRect(2 * r, 2 * r, 100, padX + x, y - r);
				ImageComposer.setColors(new GradientShader(0xffffffff), new GradientShader(0xffffffff), new GradientShader(0x000));

				ImageComposer.drawRoundRect(2 * r - 2, 2 * r - 2, 100, padX + x + 1, y - r + 1);

				x += 2 * r;
				// Full-size bubbles overlap their neighbour by 3 pixels so the edge reads as one
				// line.
				if (r >= minR)
					x -= 3;
			}
		}

		// Bubbles along the left and right edges
		for (int i = 0; i < 2; i++)
		{
			int x = 0;
			int y = 0;
			if (i == 0)
			{
				x = left;
			}
			else
			{
				x = right;
			}

			while (y < height)
			{
				int r = minR + (Math.abs(ran.nextInt()) % (interval - minR));
				if (y + 2 * r > height)
					r = (height - y) / 2;
				if (r < 3)
					break;
				ImageComposer.setColors(new GradientShader(0xff000000), new GradientShader(0xff000000), new GradientShader(0x000));
				ImageComposer.drawRoundRect(2 * r, 2 * r, 100, x - r, padY + y);

				ImageComposer.setColors(new GradientShader(0xffffffff), new GradientShader(0xffffffff), new GradientShader(0x000));

				ImageComposer.drawRoundRect(2 * r - 2, 2 * r - 2, 100, x - r + 1, padY + y + 1);
				y += 2 * r;
				if (r >= minR)
					y -= 3;
			}
		}

		// The body rectangle is filled last so it covers the inner halves of the edge bubbles.
		ImageComposer.fillRect(padX, padY, width - 1, height - 1);
		bubbleImage = ImageComposer.finish();
		innerImage = ImageComposer.createImage(1, 1, 2, 2, new GradientShader(0x00000000));

	}
}
