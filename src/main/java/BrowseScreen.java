/*
 * Browses a tree of sticker pages, keeping one StickerList per opened level in pageStack, whose
 * top is the page on screen. openPage loads a list for the chosen item and pushes it; the back
 * command pops it, or closes the screen at the root. A page whose list has images is shown as a
 * single-image preview, marked by currentView being null, while other pages are wrapped in a Panel
 * menu. drawScreen, onStart and updateCommands all read the top list's cursor item.
 */
import java.util.EmptyStackException;
import java.util.Stack;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrowseScreen extends GameScreen implements CommandListener {
    /**
     * Menu built from the top list when it has no images; preview mode sets currentView to null
     * but leaves this pointing at the last panel.
     */
    private Panel currentList;
    /**
     * One StickerList per opened level; size 1 means the root page is showing, size 0 means
     * nothing has loaded yet.
     */
    public Stack pageStack;

    public BrowseScreen() {
        this.showHeader = true;
        this.pageStack = new Stack();
        setCommandListener(this);
        this.pageTabs.addElement(LocaleStrings.getString(24));
        this.pageTabs.setCursor(0);
    }

    public boolean showMainMenu() {
        if (!openPage(null)) {
            return false;
        }
        onStart();
        return true;
    }

    public boolean openPage(StickerItem selectedItem) {
        requestRepaint();
        flushRepaints();

        StickerList newList = new StickerList();

        if (newList.loadStickerPack(selectedItem)) {
            GameScreen.setProgress(75, LocaleStrings.getString(193));
            newList.setCursor(0);

            // Lists with images switch to preview mode: a null currentView is what handleAction,
            // drawScreen, onStart and updateCommands test.
            if (newList.hasImages()) {
                this.currentView = null;
            } else {
                // The top level gets two extra folder entries.
                if (this.pageStack.size() == 0) {
                    StickerItem item = new StickerItem();
                    item.name = LocaleStrings.getString(299);
                    item.cropWidth = 1;
                    item.userFolder = 1;
                    item.image = AppController.folderIcon;
                    newList.insertElementAt(item, 0);

                    StickerItem item2 = new StickerItem();
                    item2.name = LocaleStrings.getString(301);
                    item2.cropWidth = 1;
                    item2.userFolder = 2;
                    item2.image = AppController.folderIcon;
                    newList.insertElementAt(item2, 1);
                }

                this.currentList = new Panel(newList);
                this.currentList.applyMode();
                this.currentList.setListener(this);
                this.currentView = this.currentList;
            }

            // Pushing before updateCommands and onStart matters, since both read the new page
            // through currentPage, which peeks at the stack.
            this.pageStack.push(newList);

            updateCommands();
            onStart();
            GameScreen.stopLoading();
            return true;
        } else {
            GameScreen.stopLoading();
            newList.removeAllElements();
            if (newList.errorMessage != null) {
                // Unauthorized: forget the stored credentials.
                if (newList.errorCode == HttpConnection.HTTP_UNAUTHORIZED) {
                    AppController.phoneNumber = null;
                    AppController.saveSetting("phonenumber", null);
                    AppController.password = null;
                    AppController.saveSetting("password", null);
                }
                GameScreen.showMessage(newList.errorMessage);
            }
            return false;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == AppController.backMenu) {
            // At the root there is no level to return to, so the whole screen is popped instead.
            if (this.pageStack.size() == 1) {
                AppController.popScreen();
                return;
            }
            // An EmptyStackException, raised by pop when nothing has loaded, ends the command
            // silently.
            try {
                this.pageStack.pop();
                StickerList list = (StickerList) this.pageStack.peek();
                this.currentList = new Panel(list);
                this.currentList.applyMode();
                this.currentList.setListener(this);
                this.currentView = this.currentList;
                updateCommands();
                onStart();
                requestRepaint();
            } catch (EmptyStackException e) {
                return;
            }
        } else if (c == AppController.paidCommand || c == AppController.freeCommand) {
            // Progress runs up to 100 in equal steps: with 4 items it reads 25, 50, 75 and 100,
            // each being (i + 1) * 100 / size with integer division. An empty list skips the loop,
            // so no division by zero occurs.
            StickerList list2 = currentPageList();
            GameScreen.setProgress(1, LocaleStrings.getString(297));
            for (int i = 0; i < list2.size(); i++) {
                StickerItem item = (StickerItem) list2.elementAt(i);
                StickerView.saveSticker(item.imageBytes, item.scaledBytes, item.posX);
                GameScreen.setProgress(((i + 1) * 100) / list2.size(), LocaleStrings.getString(297));
            }
            // After saving, the screen is popped and, if the image editor is then on top, it is
            // refreshed.
            GameScreen.setProgress(-1, "");
            AppController.popScreen();
            if (AppController.currentScreen() == AppController.imageEditor) {
                AppController.imageEditor.refresh();
            }
        } else if (this.currentView == null) {
            return;
        } else {
            openPage((StickerItem) this.currentList.getSelected().tag);
            requestRepaint();
        }
    }

    /**
     * In preview mode, LEFT and RIGHT step through images; otherwise the panel moves and its
     * selection is copied to the list.
     */
    protected void handleAction(int keyAction, int repeatCount) {
        if (this.currentView == null) {
            switch (keyAction) {
                case Canvas.LEFT:
                    currentPageList().previous();
                    requestRepaint();
                    break;
                case Canvas.RIGHT:
                    currentPageList().next();
                    requestRepaint();
                    break;
                default:
                    super.handleAction(keyAction, repeatCount);
                    break;
            }
        } else {
            super.handleAction(keyAction, repeatCount);
            // The copy matters because currentPage, and through it the header set by onStart,
            // reads the list's cursor rather than the panel's selection.
            currentPageList().setCursor(this.currentList.getSelectedIndex());
        }
        onStart();
    }

    public void drawScreen(Graphics g) {
        StickerList grid = currentPageList();
        if (grid == null) {
            return;
        }
        super.drawScreen(g);

        if (this.currentView == null) {
            StickerItem current = grid.currentItem();
            Image preview = current.scaledImage;
            if (preview != null) {
                // White fill of the frame area, then the scaled image centred in it; an item
                // without a scaled image gets neither.
                g.setColor(16777215);
                g.fillRect(AppController.frameX, AppController.frameY, AppController.frameW, AppController.frameH);
                g.drawImage(preview, AppController.frameX + (AppController.frameW / 2), AppController.frameY + (AppController.frameH / 2), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        drawContent(g);

        String folderPath = "/";

        for (int i = 0; i < this.pageStack.size() - 1; i++) {
            String folderName = ((StickerList) this.pageStack.elementAt(i)).currentItem().name;
            folderPath = new StringBuffer().append(folderPath).append(folderName).append("/").toString();
        }

        Font font = AppController.getTitleFont();
        g.setFont(font);
        // Cost text is string 298 unless alpha is positive, in which case it reads the alpha
        // count, a space and string 377; anchor 17 is Graphics.TOP | Graphics.HCENTER.
        if (this.currentView == null) {
            g.setColor(16744192);
            StickerItem currentItem = currentPage();
            String displayText = LocaleStrings.getString(298);
            if (currentItem.alpha > 0) {
                displayText = new StringBuffer().append(currentItem.alpha).append(" ").append(LocaleStrings.getString(377)).toString();
            }
            AppController.drawText(g, displayText, AppController.forcedWidth / 2, AppController.frameY, 17);
        } else {
            g.setColor(16744192);
            // Each grid item gets its own label at its horizontal centre and top edge shifted by
            // the scroll offset; the cast below requires currentView to be a BubbleList.
            for (int i2 = 0; i2 < this.currentView.size(); i2++) {
                MenuItem item = this.currentView.getItem(i2);
                int itemX = this.currentView.originX + item.getCenterX();
                int itemY = this.currentView.listTop + item.getTop() + ((BubbleList) this.currentView).scrollY;
                StickerItem gridItem = (StickerItem) item.tag;
                String itemText = LocaleStrings.getString(298);
                if (gridItem.alpha > 0) {
                    itemText = new StringBuffer().append(gridItem.alpha).append(" ").append(LocaleStrings.getString(377)).toString();
                }
                if (gridItem.cropWidth == 1) {
                    itemText = null;
                }
                // Labels starting at or below the bottom of the visible view are skipped.
                if (itemText != null && itemY < this.currentView.scrollbarY + this.currentView.viewHeight) {
                    AppController.drawText(g, itemText, itemX, itemY + 1, 17);
                }
            }
        }
    }

    /**
     * Sets the header from the top page's cursor item: in preview mode its name plus a 1-based
     * position, so cursor 2 of 7 items shows 3/7; for cropWidth 2 its name and width with string
     * 294; otherwise just the name. Does nothing with an empty stack.
     */
    private void onStart() {
        StickerItem current = currentPage();
        if (current == null) {
            return;
        }
        if (this.currentView == null) {
            StringBuffer s = new StringBuffer();
            s.append(current.name).append(", ").append(LocaleStrings.getString(174)).append(" ").append(currentPageList().getCursor() + 1).append("/").append(currentPageList().size());
            setHeaderTexts(0, "", s.toString());
        } else if (current.cropWidth == 2) {
            StringBuffer s = new StringBuffer();
            s.append(current.name).append(", ").append(current.width).append(" ").append(LocaleStrings.getString(294));
            setHeaderTexts(0, "", s.toString());
        } else {
            setHeaderTexts(0, "", current.name);
        }
    }

    /**
     * Preview mode offers the paid command priced from the current item, alpha as cost and height
     * as costId, when that cost is positive, otherwise the free command; menu pages offer the open
     * command. Every branch that sets commands pairs it with back.
     */
    private void updateCommands() {
        if (this.currentView == null) {
            StickerItem current = currentPage();
            if (current == null) {
                return;
            }
            AppController.paidCommand.cost = current.alpha;
            AppController.paidCommand.costType = 1;
            AppController.paidCommand.costId = current.height;
            if (AppController.paidCommand.cost > 0) {
                setCommands((Callback) null, AppController.paidCommand, AppController.backMenu);
            } else {
                setCommands((Callback) null, AppController.freeCommand, AppController.backMenu);
            }
        } else {
            setCommands((Callback) null, AppController.openCommand, AppController.backMenu);
        }
    }

    public void updateContent() {
    }

    /**
     * Returns null instead of throwing when the stack is empty, which drawScreen checks before
     * drawing.
     */
    public StickerList currentPageList() {
        StickerList ans = null;
        try {
            ans = (StickerList) this.pageStack.peek();
        } catch (EmptyStackException e) {
        }
        return ans;
    }

    /**
     * The item under the top list's cursor, or null with an empty stack; onStart and
     * updateCommands stop on null.
     */
    public StickerItem currentPage() {
        StickerList list = null;
        try {
            list = (StickerList) this.pageStack.peek();
        } catch (EmptyStackException e) {
        }
        if (list == null) {
            return null;
        }
        return list.currentItem();
    }
}
