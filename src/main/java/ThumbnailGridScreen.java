/*
 * Shows the comic document's frames as a grid of thumbnails, three to a row, followed by a button
 * below them. layoutCells builds the cells and must run before paint, which reads the last frame
 * cell's bottom. paint fills a white background, numbers the empty frames and outlines every cell,
 * the selected one in orange. Keys move the selection and keep the document's current index on the
 * selected frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThumbnailGridScreen extends BubbleList {
    /**
     * Blank image shared by every cell whose frame has no page image; created once, at the cell
     * size of the first call that needs it.
     */
    private static Image cellImage = null;

    public ThumbnailGridScreen() {
        super(false);
        setContentSize(-1, -1);
        this.viewTop = 0;
        this.viewBottom = AppController.forcedHeight;
        this.scrollEnabled = true;
    }

    public void paint(Graphics g) {
        g.setColor(16777215);
        // With a device framecount of 1 the background spans only the frame area, otherwise the
        // full width; either way it reaches 5 pixels below the last frame cell.
        if (DeviceInfo.getInt("framecount") == 1) {
            g.fillRect(AppController.frameX, this.listTop, AppController.frameW, getItem(AppController.frameCount - 1).getBottom() + 5);
        } else {
            g.fillRect(0, this.listTop, AppController.forcedWidth, getItem(AppController.frameCount - 1).getBottom() + 5);
        }
        super.paint(g);
        Font selectedFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(selectedFont);
        for (int i = 0; i < AppController.frameCount; i++) {
            g.setColor(6710886);
            MenuItem item = getItem(i);
            // Empty cells show their number.
            if (AppController.comicDoc.getFrame(i).isEmpty()) {
                AppController.drawText(g, new StringBuffer().append("").append(i + 1).toString(), this.originX + item.getLeft() + (item.getWidth() / 2), (this.listTop + item.getCenterY()) - (selectedFont.getBaselinePosition() / 2), Graphics.TOP | Graphics.HCENTER);
            }
            if (getSelectedIndex() == i) {
                g.setColor(16744192);
            } else {
                g.setColor(0);
            }
            // Two rectangles one pixel apart give a 2-pixel outline.
            g.drawRect(this.originX + item.getLeft(), this.listTop + item.getTop(), item.getWidth(), item.getHeight());
            g.drawRect((this.originX + item.getLeft()) - 1, (this.listTop + item.getTop()) - 1, item.getWidth() + 2, item.getHeight() + 2);
        }
    }

    public void handleKey(int keyCode) {
        switch (keyCode) {
            // UP and DOWN move three items, one row of the grid.
            case Canvas.UP:
                this.items.previous(3);
                break;
            case Canvas.LEFT:
                this.items.previous();
                break;
            case Canvas.RIGHT:
                this.items.next();
                break;
            case Canvas.DOWN:
                this.items.next(3);
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                notifyAction();
                break;
            default:
                break;
        }
        // An index outside the document's frames leaves the current index unchanged.
        int index = getSelectedIndex();
        if (index >= 0 && index < AppController.comicDoc.getFrameCount()) {
            AppController.comicDoc.setCurrentIndex(index);
        }
    }

    public void layoutCells() {
        clear();
        int cellWidth = AppController.thumbW;
        int cellHeight = AppController.thumbH;
        // Three cells per row.
        for (int i = 0; i < AppController.frameCount; i++) {
            // Cell centres: with gap 4 and width 50, cell 4 sits in column 1 at x = 2 + 54 + 25 =
            // 81; rows use i / 3 and the height the same way.
            int cellX = (AppController.gap / 2) + (((AppController.gap + cellWidth) * (i % 3)) + (cellWidth / 2));
            int cellY = (AppController.gap / 2) + (((AppController.gap + cellHeight) * (i / 3)) + (cellHeight / 2));
            if (DeviceInfo.getInt("framecount") == 1) {
                cellX += AppController.frameX;
            }
            Document frame = AppController.comicDoc.getFrame(i);
            Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            // Each used frame's own picture, drawn afresh whenever the preview opens.
            if (!frame.isEmpty()) {
                frame.renderImage(cellWidth, cellHeight);
            }
            Image img = frame.pageImage;
            if (img == null) {
                if (cellImage == null) {
                    cellImage = Image.createImage(cellWidth, cellHeight);
                }
                img = cellImage;
            }
            MenuItem item;
            // While editing, empty frames get the select command and used ones play; otherwise
            // every cell goes back.
            if (AppController.editing) {
                if (frame.isEmpty()) {
                    item = new MenuItem(this, null, null, img, cellX, cellY, AppController.selectCommand, "");
                } else {
                    item = new MenuItem(this, null, null, img, cellX, cellY, AppController.cmdPlay, "");
                }
            } else {
                item = new MenuItem(this, null, null, img, cellX, cellY, AppController.backMenu, "");
            }
            item.font = labelFont;
            item.fontIndex = 3;
            addItem(item);
        }
        // The button is centred horizontally and placed below the last frame cell by its own
        // height plus scaleY(2).
        MenuItem addButton = new MenuItem(this, AppController.darkButtonImage, AppController.orangeButtonImage, null, AppController.forcedWidth / 2, getItem(AppController.frameCount - 1).getBottom() + AppController.orangeButtonImage.getHeight() + AppController.scaleY(2), AppController.backMenu, null);
        addItem(addButton);
        this.labelOffsetX = -(BubbleList.smallFont.stringWidth(addButton.label) / 2);
    }
}
