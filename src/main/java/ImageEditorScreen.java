/*
 * Runs an image editing flow for the current frame of the comic document: choosing a background (a
 * colour, a camera picture or a photo file), applying a filter to the page image, picking,
 * placing, turning and ordering stickers, and laying out text sprites with movable pointers.
 * commandAction dispatches each command according to the current state, and setState builds the
 * view, header texts and soft-key commands of the state it enters. Some states chain on at once,
 * such as the bubble text state feeding itself a command. The returnToEdit and addMode flags, set
 * by showScreen, showInAddMode and enterMode, decide whether finishing a step leaves the screen or
 * goes on, and whether a sticker pick appends or replaces. handleAction maps the arrow keys to
 * moving, pointer dragging, turning, zooming or reordering, and drawScreen paints the frame, raw
 * pixel buffers or a preview to match the state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A GameScreen that is also its own CommandListener. Menus and panels are given this screen
 * through setListener, so their selections reach commandAction like soft-key commands do.
 */
public class ImageEditorScreen
        extends GameScreen
        implements CommandListener {

    /**
     * When true, completing or backing out of a step calls returnToMain and leaves the screen
     * instead of moving on in the flow. showScreen sets it, as do enterMode with setMainMode and
     * showInAddMode with fromOutside; onStart and leaveScreen clear it.
     */
    private boolean returnToEdit = false;
    /**
     * When true, the sticker grid opens at entry 0, entry 0 leaves without changes, and a chosen
     * sticker is appended instead of replacing the current one. It is cleared after each pick and
     * by onStart, leaveScreen and showScreen.
     */
    private boolean addMode = false;
    /**
     * State numbers are not consecutive, and showScreen and showInAddMode take them as raw ints
     * from callers, so renumbering changes what those callers open.
     */
    private static final int STATE_MAIN_MENU = 0;
    private static final int STATE_LOAD_IMAGE_MENU = 1;
    private static final int STATE_APPLYING_IMAGE_MENU = 2;
    private static final int STATE_BG_COLOR_MENU = 3;
    private static final int STATE_EDIT_LIST = 4;
    private static final int STATE_EDIT_IMAGE = 5;
    private static final int STATE_STICKER_GRID = 6;
    private static final int STATE_BUBBLE_TEXT = 7;
    private static final int STATE_LAYOUT_GRID = 8;
    private static final int STATE_MOVE_BUBBLE = 9;
    private static final int STATE_MOVE_MARKER = 10;
    /**
     * STATE_LOADING and STATE_APPLY_IMAGE are written straight into state, bypassing setState, for
     * as long as a decode or filter rebuild runs. drawScreen then paints raw pixels, and
     * commandAction ignores the remaining commands in them and in STATE_PREVIEW_SPRITE.
     */
    private static final int STATE_LOADING = 14;
    private static final int STATE_APPLY_IMAGE = 15;
    private static final int STATE_PREVIEW_SPRITE = 17;
    private static final int STATE_PHOTO_GRID = 13;
    private static final int STATE_MOVE_STICKER = 11;
    private static final int STATE_STICKER_STUDIO = 18;
    private static final int STATE_STICKERS_LIST = 19;
    private static final int STATE_ARRANGEMENT_CONFIRM = 20;
    /**
     * Changed through setState except for those short direct assignments, which each code path
     * restores or replaces with setState.
     */
    private int state;
    /**
     * The widget the current state works on: the page image (a StickerView) in the filter states,
     * a Sprite in the bubble and marker states, and the current sticker in the sticker states. The
     * casts in commandAction, handleAction and drawScreen depend on setState having loaded the
     * matching type.
     */
    private BoxWidget currentItem = null;
    /**
     * Index into the frame's overlays of the sprite being edited in the bubble flow. layoutItems
     * reuses it as a counter while it creates sprites and resets it to 0 first.
     */
    private int itemIndex = 0;
    /**
     * Rebuilt by initMenu every time the main menu state is entered, so it follows whether the
     * frame has a page or background colour.
     */
    private BubbleList menu;
    /**
     * The panels are public and recreated or reused by setState. They are set to null to drop
     * their images, and disposeCurrent stops the loader of whichever one is on screen.
     */
    public Panel editPanel = null;
    public Panel stickerPanel = null;
    public Panel layoutPanel = null;
    public Panel photoPanel = null;
    /**
     * Parsed from the "helpindex" setting and -1 when that setting is empty. A value of 20000
     * makes the refresh command leave the screen.
     */
    public int helpIndex = -1;
    /**
     * Non-null only while loadImage runs a full decode, so drawScreen can paint the decoder's
     * pixel buffer in the loading state.
     */
    private CodecHelper imageLoader;

    /**
     * Registers the screen as its own command listener, adds four tab titles with the first
     * selected, and reads the help index.
     */
    public ImageEditorScreen() {
        setCommandListener(this);

        pageTabs.addElement(LocaleStrings.getString(179));
        pageTabs.addElement(LocaleStrings.getString(173));
        pageTabs.addElement(LocaleStrings.getString(174));
        pageTabs.addElement(LocaleStrings.getString(171));
        pageTabs.setCursor(0);
        // An empty string means the setting is unset. A value that does not parse keeps helpIndex
        // at its initial -1.
        String value = AppController.getStringSetting("helpindex");
        if (!value.equals("")) {
            try {
                helpIndex = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                // keep the previous value
            }
        } else {
            helpIndex = -1;
        }
    }

    /**
     * The edit entry is offered only when the frame has a page image or a background colour, and
     * the open-file entry is dropped when the device flag "nofile" is set, giving one of four
     * menus of two to four entries.
     */
    private void initMenu() {
        if (AppController.comicDoc.getCurrentFrame() != null && (!AppController.comicDoc.getCurrentFrame().getPages().isEmpty()
                || AppController.comicDoc.getCurrentFrame().hasBackgroundColor)) {
            if (!DeviceInfo.getBoolean("nofile")) {
                menu = new BubbleList(new Callback[]{
                    AppController.editMenu,
                    AppController.cmdBackground,
                    AppController.cmdLoadImage,
                    AppController.cmdOpenFile
                });
            } else {
                menu = new BubbleList(new Callback[]{
                    AppController.editMenu,
                    AppController.cmdBackground,
                    AppController.cmdLoadImage
                });
            }
        } else if (!DeviceInfo.getBoolean("nofile")) {
            menu = new BubbleList(new Callback[]{
                AppController.cmdBackground,
                AppController.cmdLoadImage,
                AppController.cmdOpenFile
            });
        } else {
            menu = new BubbleList(new Callback[]{
                AppController.cmdBackground,
                AppController.cmdLoadImage
            });
        }
        menu.setListener(this);
        // Index 1 is the load-image entry in the menus without an edit entry. In the menus that
        // have one, the next check moves the selection to the edit entry at index 0.
        menu.setSelectedIndex(1);
        if (AppController.comicDoc.getCurrentFrame() != null && (!AppController.comicDoc.getCurrentFrame().getPages().isEmpty()
                || AppController.comicDoc.getCurrentFrame().hasBackgroundColor)) {
            menu.setSelectedIndex(0);
        }
    }

    /**
     * Resets the flags and the sticker and edit panels on every start. With no current frame it
     * returns before any state is entered, leaving the state as it was.
     */
    public void onStart() {
        addMode = false;
        returnToEdit = false;
        stickerPanel = null;
        editPanel = null;
        if (AppController.comicDoc.getCurrentFrame() == null) {
            return;
        }
        AppController.comicDoc.getCurrentFrame().resetAndSave();
        // With help screens switched off, helpIndex is forced to -1. Otherwise the saved value is
        // read again, and an empty or unparsable setting keeps whatever value helpIndex already
        // had.
        if (!AppController.showHelpScreens) {
            helpIndex = -1;
        } else {
            String value = AppController.getStringSetting("helpindex");
            if (!value.equals("")) {
                try {
                    helpIndex = Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    // keep the previous value
                }
            }
        }
        setState(STATE_MAIN_MENU);
    }

    public void returnToMain() {
        leaveScreen(false, true);
    }

    /**
     * Stops the visible panel's loader, saves the current frame's document and clears the flags
     * and panels before the optional pop. It expects a current frame, since the save is called on
     * it without a null check.
     */
    public void leaveScreen(boolean isBack, boolean popScreen) {
        disposeCurrent();
        AppController.comicDoc.getCurrentFrame().saveDocument(true);
        returnToEdit = false;
        addMode = false;
        stickerPanel = null;
        editPanel = null;
        if (popScreen) {
            AppController.popScreen();
        }
    }

    /**
     * Stops the background loader of the edit, sticker or layout panel when that panel is the
     * current view. Any other view is left as it is.
     */
    private void disposeCurrent() {
        if (currentView != null) {
            if (currentView == editPanel) {
                editPanel.stopLoader();
            } else if (currentView == stickerPanel) {
                stickerPanel.stopLoader();
            } else if (currentView == layoutPanel) {
                layoutPanel.stopLoader();
            }
        }
    }

    /**
     * Every command first stops the studio animation and any panel loader, so nothing keeps
     * running while the command switches state. Refresh and reload are handled in any state. The
     * rest is dispatched by state, and one repaint is requested at the end unless a branch returns
     * first.
     */
    public void commandAction(Command command, Displayable display) {
        if (state == STATE_STICKER_STUDIO) {
            ((StickerView) currentItem).stopAnimation();
        }
        disposeCurrent();
        // Refresh re-enters the current state only for the main menu, edit list, sticker grid and
        // layout grid. In any other state it has no effect beyond the help check.
        if (command == AppController.cmdRefresh) {
            switch (state) {
                case STATE_MAIN_MENU:
                    setState(STATE_MAIN_MENU);
                    break;
                case STATE_EDIT_LIST:
                    setState(STATE_EDIT_LIST);
                    break;
                case STATE_STICKER_GRID:
                    // Refreshing the sticker grid goes through the stickers list, which falls back
                    // to the sticker grid when there are fewer than two stickers.
                    setState(STATE_STICKERS_LIST);
                    break;
                case STATE_LAYOUT_GRID:
                    setState(STATE_LAYOUT_GRID);
                    break;
                default:
                    break;
            }
            if (helpIndex == 20000) {
                returnToMain();
            }
        } else if (command == AppController.cmdReload) {
            GameScreen.startLoading(LocaleStrings.getString(318));
            stickerPanel.clearSelection();
            GameScreen.stopLoading();
            refresh(); //rebuild list
        } else if (state == STATE_MAIN_MENU) {
            if (command == AppController.cmdBackground) {
                setState(STATE_BG_COLOR_MENU);
            } else if (command == AppController.editMenu && !(AppController.comicDoc.getCurrentFrame().getPages().isEmpty())) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_EDIT_LIST);
                }
            } else if (command == AppController.editMenu && (AppController.comicDoc.getCurrentFrame().getPages().isEmpty())) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            } else if (command == AppController.cmdLoadImage) {
                setState(STATE_LOAD_IMAGE_MENU);
            } else if (command == AppController.cmdOpenFile) {
                setState(STATE_PHOTO_GRID);
            } else if (command == AppController.backMenu) {
                leaveScreen(true, true);
                return;
            }
        } else if (state == STATE_LOAD_IMAGE_MENU) {
            if (command == AppController.cmdOk || command == AppController.cmdCapture) {
                // applyCapturedImage replaces the page with the captured picture. When the camera
                // gives no image, the flow falls back to the main menu. Either setState call
                // closes the camera, because setState closes it when leaving the load image state.
                if (applyCapturedImage()) {
                    setState(STATE_APPLYING_IMAGE_MENU);
                } else {
                    setState(STATE_MAIN_MENU);
                }
            } else if (command == AppController.backMenu) {
                AppController.cameraCapture.close();
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_APPLYING_IMAGE_MENU) {
            if (command == AppController.cmdDone || command == AppController.selectCommand) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_EDIT_LIST);
                }
            } else if (command == AppController.backMenu) {
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_BG_COLOR_MENU) {
            if (command == AppController.selectCommand) {
                // The chosen colour replaces any page image: pages are cleared, so later main
                // menus offer the edit entry through hasBackgroundColor alone, and the edit entry
                // leads to the stickers.
                AppController.comicDoc.getCurrentFrame().backgroundColor =
                        ((ColorPicker) currentView).selectedColor();
                AppController.comicDoc.getCurrentFrame().hasBackgroundColor = true;
                AppController.comicDoc.getCurrentFrame().getPages().removeAllElements();
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
                return;
            } else if (command == AppController.backMenu) {
                currentView = null;
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_PHOTO_GRID) {
            if (command == AppController.selectCommand || command == AppController.clickCommand) {
                // The selected entry's text is used as the file path. The photo panel's images are
                // released and the panel is dropped whether or not the load worked.
                boolean loaded = loadImage(photoPanel.getSelectedText());
                photoPanel.releaseImages();
                photoPanel = null;
                // A photo that could not be decoded leaves the editor as the back key does.
                setState(loaded ? STATE_EDIT_LIST : STATE_MAIN_MENU);
                return;
            } else if (command == AppController.backMenu) {
                photoPanel.releaseImages();
                photoPanel = null;
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_EDIT_LIST) {
            if (command == AppController.cmdOk || command == AppController.selectCommand) {
                // Each edit panel entry carries its filter name in its tag. A changed filter is
                // applied to the page and its preview rebuilt under the temporary apply state, so
                // repaints made during the rebuild draw the filter pixel buffer.
                String filterName = (String) editPanel.getSelected().tag;
                editPanel.stopLoader();
                currentView = null;
                if (!filterName.equals(((StickerView) currentItem).getFilterString())) {
                    ((StickerView) currentItem).setFilterString(filterName);
                    // render the preview while the filtered pixels are shown
                    state = STATE_APPLY_IMAGE;
                    ((StickerView) currentItem).rebuildPreview();
                    // The state is restored before the forced paint, so the flushed frame is drawn
                    // as the edit list.
                    state = STATE_EDIT_LIST;
                    requestRepaint();
                    flushRepaints();
                }
                // Any entry past index 0 opens the edit image state, where the arrows cycle
                // through filters. Index 0 ends filter editing and moves on to the stickers or
                // leaves.
                if (editPanel.getSelectedIndex() > 0) {
                    setState(STATE_EDIT_IMAGE);
                } else if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            } else if (command == AppController.backMenu) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_MAIN_MENU);
                }
            }
        } else if (state == STATE_EDIT_IMAGE) {
            if (command == AppController.cmdDone) {
                // Done releases the edit panel's images and asks for a collection before the
                // sticker step builds its own panel.
                editPanel.releaseImages();
                editPanel = null;
                System.gc();
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            } else if (command == AppController.backMenu) {
                // Going back creates a new edit panel, because setState builds one on every entry
                // to the edit list.
                setState(STATE_EDIT_LIST);
            }
        } else if (state == STATE_BUBBLE_TEXT) {
            if (command == AppController.cmdOk) {
                ((Sprite) currentItem).showDialog(true);
                setState(STATE_MOVE_BUBBLE);
            } else if (command == AppController.cmdPrevious) { //prev item
                // Stepping back past the first sprite (itemIndex -1) returns to the layout grid.
                // Otherwise the previous sprite is opened in its marker state.
                itemIndex--;
                if (itemIndex >= 0) {
                    currentItem = (Sprite) AppController.comicDoc.getCurrentFrame().getOverlays().elementAt(itemIndex);
                    setState(STATE_MOVE_MARKER);
                } else {
                    setState(STATE_LAYOUT_GRID);
                }
            }
        } else if (state == STATE_LAYOUT_GRID) {
            if (command == AppController.cmdOk || command == AppController.selectCommand) { //save
                // Confirming the stored layout keeps the existing sprites and restarts at the
                // first. A different layout clears all overlays and builds new ones, for example
                // choosing 5 after 4 replaces both sprites.
                if (AppController.comicDoc.getCurrentFrame().bubbleLayout == currentView.getSelectedIndex()) {
                    itemIndex = 0;
                } else {
                    AppController.comicDoc.getCurrentFrame().getOverlays().removeAllElements();
                    layoutItems(currentView.getSelectedIndex());
                    itemIndex = 0;
                }

                // When the layout produced no sprites, the layout panel is destroyed and the screen
                // is left.
                if (AppController.comicDoc.getCurrentFrame().getOverlays().size() > 0) {
                    setState(STATE_BUBBLE_TEXT);
                } else {
                    if (layoutPanel != null) {
                        layoutPanel.releaseImages();
                        layoutPanel = null;
                    }
                    returnToMain();
                }
            } else if (command == AppController.backMenu) { //cancel
                if (layoutPanel != null) {
                    layoutPanel.releaseImages();
                }
                layoutPanel = null;
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            }
        } else if (state == STATE_MOVE_BUBBLE) {
            if (command == AppController.cmdOk) {
                // Items whose index is not 4 go on to the marker step. An item with index 4 skips
                // it and advances to the next sprite.
                if (currentItem.index != 4) {
                    setState(STATE_MOVE_MARKER);
                } else {
                    itemIndex++;
                    // After the last sprite, itemIndex and the layout panel are reset only if the
                    // panel still exists, and then the screen is left.
                    if (itemIndex < AppController.comicDoc.getCurrentFrame().getOverlays().size()) {
                        setState(STATE_BUBBLE_TEXT);
                    } else {
                        if (layoutPanel != null) {
                            itemIndex = 0;
                            layoutPanel.releaseImages();
                            layoutPanel = null;
                        }
                        returnToMain();
                    }
                }
            } else if (command == AppController.backMenu) {
                setState(STATE_BUBBLE_TEXT);
            } else if (command == AppController.cmdPrevious) { //prev item
                itemIndex--;
                if (itemIndex >= 0) {
                    currentItem = (Sprite) AppController.comicDoc.getCurrentFrame().getOverlays().elementAt(itemIndex);
                    setState(STATE_MOVE_MARKER);
                } else {
                    setState(STATE_LAYOUT_GRID);
                }
            }
        } else if (state == STATE_MOVE_MARKER) {
            if (command == AppController.cmdOk) {
                // Confirming a marker finishes the current sprite. The next one is opened through
                // the bubble text state, or the screen is left after the last.
                itemIndex++;
                if (itemIndex < AppController.comicDoc.getCurrentFrame().getOverlays().size()) {
                    setState(STATE_BUBBLE_TEXT);
                } else {
                    if (layoutPanel != null) {
                        itemIndex = 0;
                        layoutPanel.releaseImages();
                        layoutPanel = null;
                    }
                    returnToMain();
                }
            } else if (command == AppController.backMenu) {
                // Going back from the marker returns to moving the same sprite's bubble.
                setState(STATE_MOVE_BUBBLE);
            }
        } else if (state != STATE_LOADING
                && state != STATE_APPLY_IMAGE
                && state != STATE_PREVIEW_SPRITE) {
            if (state == STATE_STICKER_GRID) {
                if (command == AppController.cmdOk || command == AppController.selectCommand) {
                    // Entry 0 of the sticker grid means no sticker. Outside add mode it
                    // removes the selected sticker.
                    if (stickerPanel.getSelectedIndex() == 0) {
                        // In add mode, entry 0 leaves without any change. Otherwise the sticker at
                        // the items cursor is removed, and the flow either leaves (returnToEdit)
                        // or goes on to the layout grid.
                        if (addMode) {
                            returnToMain();
                        } else if (returnToEdit == true) {
                            AppController.comicDoc.getCurrentFrame().getItems().removeEntry(AppController.comicDoc.getCurrentFrame().getItems().getCursor());
                            returnToMain();
                        } else {
                            AppController.comicDoc.getCurrentFrame().getItems().removeEntry(AppController.comicDoc.getCurrentFrame().getItems().getCursor());
                            setState(STATE_LAYOUT_GRID);
                        }
                    } else {
                        // Each sticker grid entry carries a StickerView in its tag. lastst is the
                        // frame's sticker at the items cursor, which may be null when there is
                        // none.
                        StickerView st = (StickerView) stickerPanel.getSelected().tag;
                        StickerView lastst = (StickerView) AppController.comicDoc.getCurrentFrame().getItems().getCurrent();

                        // Re-picking the sticker already in place, by id, keeps it and goes
                        // straight to positioning without re-inserting it.
                        if (!addMode && lastst != null && lastst.stickerId == st.stickerId) {
                            setState(STATE_MOVE_STICKER);
                            return;
                        }
                        int replaceId = -1;
                        if (!addMode) {
                            // Outside add mode the chosen sticker takes the removed one's
                            // index. In add mode replaceId stays -1, so the sticker is
                            // appended instead.
                            replaceId = AppController.comicDoc.getCurrentFrame().getItems().getCursor();
                            AppController.comicDoc.getCurrentFrame().getItems().removeEntry(AppController.comicDoc.getCurrentFrame().getItems().getCursor());
                        }
                        // addItemAt puts the new sticker at the removed one's position. addItem
                        // appends at the current size.
                        if (replaceId != -1) { //replace
                            addItemAt(replaceId, st);
                        } else {
                            addItem(st);
                        }
                        // Add mode is cleared after a pick, so later picks in this visit replace
                        // the current sticker.
                        addMode = false;
                        setState(STATE_MOVE_STICKER);
                    }
                } else if (command == AppController.deleteAllCommand || command == AppController.deleteLastCommand) {
                    // The delete tiles: every sticker of the frame, or the last one added.
                    SelectList stickers = AppController.comicDoc.getCurrentFrame().getItems();
                    // After the delete, the grid state is entered again, so setState re-reads the
                    // current sticker for its selection.
                    if (command == AppController.deleteAllCommand) {
                        stickers.removeAllElements();
                    } else {
                        stickers.removeEntry(stickers.size() - 1);
                    }
                    setState(STATE_STICKER_GRID);
                } else if (command == AppController.backMenu) {
                    // Going back from the grid with a page image sets currentItem to that page.
                    // Outside returnToEdit it opens the edit list. With returnToEdit, the stickers
                    // list opens when there are at least two stickers, and otherwise the screen is
                    // left.
                    if (AppController.comicDoc.getCurrentFrame().getPages().size() != 0) {
                        currentItem = (BoxWidget) AppController.comicDoc.getCurrentFrame().getPages().firstElement();
                        if (returnToEdit == true) {
                            if (AppController.comicDoc.getCurrentFrame().getItems().size() > 1) {
                                setState(STATE_STICKERS_LIST);
                            } else {
                                returnToMain();
                            }
                        } else {
                            setState(STATE_EDIT_LIST);
                        }
                    } else if (returnToEdit == true) {
                        if (AppController.comicDoc.getCurrentFrame().getItems().size() > 1) {
                            setState(STATE_STICKERS_LIST);
                        } else {
                            returnToMain();
                        }
                    } else {
                        setState(STATE_MAIN_MENU);
                    }
                }
            } else if (state == STATE_STICKERS_LIST) {
                // Selecting in the stickers list makes the sticker at the cursor current and opens
                // the grid to replace it.
                if (command == AppController.selectCommand) {
                    currentItem = (BoxWidget) AppController.comicDoc.getCurrentFrame().getItems().getCurrent();
                    setState(STATE_STICKER_GRID);
                } else if (command == AppController.backMenu) {
                    returnToMain();
                }
            } else if (state == STATE_MOVE_STICKER) {
                // Confirming a position goes on to the studio, where the arrows turn and zoom the
                // sticker. Back returns to the grid.
                if (command == AppController.cmdOk) {
                    setState(STATE_STICKER_STUDIO);
                } else if (command == AppController.backMenu) {
                    setState(STATE_STICKER_GRID);
                }
            } else if (state == STATE_STICKER_STUDIO) {
                // The animation started by the studio state is stopped before the state changes.
                // Two or more stickers lead to the arrangement step in both modes.
                if (command == AppController.cmdOk) {
                    ((StickerView) currentItem).stopAnimation();
                    if (returnToEdit == true) {
                        // With fewer than two stickers there is no order to arrange, so this goes
                        // on to the sticker grid again.
                        if (AppController.comicDoc.getCurrentFrame().getItems().size() < 2) {
                            // Here the screen is left. The add-sticker route below is taken only
                            // when returnToEdit is false.
                            returnToMain();
                        } else {
                            setState(STATE_ARRANGEMENT_CONFIRM);
                        }
                    } else if (AppController.comicDoc.getCurrentFrame().getItems().size() < 2) {
                        // handleCommand re-enters this listener while the screen is still in the
                        // studio state, where cmdAddSticker opens the sticker grid in add mode.
                        handleCommand(AppController.cmdAddSticker);
                    } else {
                        setState(STATE_ARRANGEMENT_CONFIRM);
                    }
                } else if (command == AppController.backMenu) {
                    ((StickerView) currentItem).stopAnimation();
                    setState(STATE_MOVE_STICKER);
                } else if (command == AppController.cmdAddSticker) {
                    // showInAddMode with fromOutside false clears returnToEdit, so after the
                    // sticker is added the flow goes on instead of leaving the screen.
                    showInAddMode(STATE_STICKER_GRID, false);
                } else if (command == AppController.cmdLayout) {
                    setState(STATE_LAYOUT_GRID);
                }
            } else if (state == STATE_ARRANGEMENT_CONFIRM) {
                // OK re-enters this listener with cmdAddSticker while still in this state, which
                // opens the sticker grid in add mode through the branch below.
                if (command == AppController.cmdOk) {
                    handleCommand(AppController.cmdAddSticker);
                } else if (command == AppController.backMenu) {
                    setState(STATE_STICKER_STUDIO);
                } else if (command == AppController.cmdAddSticker) {
                    showInAddMode(STATE_STICKER_GRID, false);
                } else if (command == AppController.cmdLayout) {
                    setState(STATE_LAYOUT_GRID);
                }
            }
        }
        // Each branch that does not return reaches this single repaint request.
        requestRepaint();
    }

    /**
     * Sets returnToEdit, so finishing the opened state leaves the screen again. scID is a raw
     * state number as defined by the constants above.
     */
    public void showScreen(int scID) {
        // Called from another screen (its options' tab entries), the editor comes on top of it.
        if (AppController.currentScreen() != this) AppController.showImageEditor();
        returnToEdit = true;
        addMode = false;
        setState(scID);
        AppController.repaintScreen();
    }

    /**
     * Sets add mode, so the next sticker pick appends a sticker without removing the selected
     * one.
     */
    public void showInAddMode(int newState, boolean fromOutside) {
        // fromOutside becomes returnToEdit, deciding whether the added sticker ends the visit or
        // the flow goes on.
        if (AppController.currentScreen() != this) AppController.showImageEditor();
        returnToEdit = fromOutside;
        addMode = true;
        setState(newState);
        AppController.repaintScreen();
    }

    /**
     * The camera check reads the old state, so it must run before the assignment. currentView
     * starts as null, and states that set no view get the frame painted by drawScreen.
     */
    private void setState(int s) {
        if (state == STATE_LOAD_IMAGE_MENU && AppController.cameraCapture != null) {
            AppController.cameraCapture.close();
        }
        state = s;
        currentView = null;
        switch (state) {
            case STATE_MAIN_MENU:
                setHeaderTexts(0, LocaleStrings.getString(185), null);
                initMenu();
                currentView = menu;
                setLeftRightCommands(AppController.optionsMenu, AppController.backMenu);
                break;
            case STATE_LOAD_IMAGE_MENU:
                currentView = null;
                // When the camera does not open, the main menu is entered recursively. That inner
                // call sees the load image state and closes the camera object.
                if (openCamera()) {
                    setHeaderTexts(0, null, null);
                    setCommands(null, AppController.cmdCapture, AppController.backMenu);
                    break;
                }
                setState(STATE_MAIN_MENU);
                break;
            case STATE_APPLYING_IMAGE_MENU:
                setHeaderTexts(0, LocaleStrings.getString(175), null);
                setCommands(AppController.optionsMenu, AppController.cmdDone, AppController.backMenu);
                break;
            case STATE_BG_COLOR_MENU:
                currentView = new ColorPicker();
                currentView.setListener(this);
                ((ColorPicker) currentView).buildPalette(AppController.comicDoc.getCurrentFrame().backgroundColor);
                setHeaderTexts(0, LocaleStrings.getString(3), null);
                setLeftRightCommands(AppController.optionsMenu, AppController.backMenu);
                break;
            case STATE_EDIT_LIST:
                setHeaderTexts(1, LocaleStrings.getString(183), null);
                // A new edit panel is made on each entry, with the page image (page 0) as its
                // background and the page's current filter selected. The frame must have a page
                // here, since elementAt(0) is read without a check.
                editPanel = new Panel(0);
                editPanel.setListener(this);
                currentView = editPanel;
                currentItem = (StickerView) AppController.comicDoc.getCurrentFrame().getPages().elementAt(0);
                editPanel.setBackground(((StickerView) currentItem).getSourceImage());
                editPanel.setSelectedIndex(ImageFilters.findFilterIndex(((StickerView) currentItem).getFilterString()));
                setLeftRightCommands(AppController.optionsMenu, AppController.backMenu);
                break;
            case STATE_EDIT_IMAGE:
                // The header shows the current filter name between arrow marks, telling the user
                // that left and right change it.
                setHeaderTexts(1, "",
                        "<   " + ImageFilters.getFilterName(editPanel.getSelectedIndex()) + "   >");
                setCommands(AppController.optionsMenu, AppController.cmdDone, AppController.backMenu);
                break;
            case STATE_STICKER_GRID: {
                setHeaderTexts(2, LocaleStrings.getString(186), null);
                setLeftRightCommands(AppController.optionsMenu, AppController.backMenu);
                // The sticker panel is built once and reused. refresh() and enterMode null it to
                // force a rebuild.
                if (stickerPanel == null) {
                    stickerPanel = new Panel(1);
                    stickerPanel.setListener(this);
                    stickerPanel.applyMode();
                }
                currentView = stickerPanel;

                // The frame's sticker at the items cursor, or null when the frame has none.
                StickerView st = (StickerView) AppController.comicDoc.getCurrentFrame().getItems().getCurrent();
                // In add mode, or with no sticker selected, the list starts at entry 0.
                // Otherwise it highlights the current sticker's id.
                if (st != null && !addMode) {
                    stickerPanel.selectById(st.stickerId);
                    break;
                }
                stickerPanel.setSelectedIndex(0);
                break;
            }
            case STATE_BUBBLE_TEXT:
                setHeaderTexts(3, "", null);
                // Loads sprite itemIndex from the overlays. An index outside the list would make
                // elementAt throw.
                currentItem = (BoxWidget) AppController.comicDoc.getCurrentFrame().getOverlays().elementAt(itemIndex);
                // The bubble text state has no screen of its own. It loads sprite itemIndex and
                // immediately re-enters commandAction with cmdOk, which marks the sprite selected
                // and moves on to STATE_MOVE_BUBBLE. itemIndex must be a valid sprite index on
                // entry.
                commandAction(AppController.cmdOk, null);
                break;
            case STATE_LAYOUT_GRID:
                setHeaderTexts(3, LocaleStrings.getString(182), null);
                // A new layout panel is made on each entry and is handed the stored layout number.
                layoutPanel = new Panel(2);
                layoutPanel.onKeyAction(AppController.comicDoc.getCurrentFrame().bubbleLayout);
                layoutPanel.setListener(this);
                currentView = layoutPanel;
                setLeftRightCommands(AppController.optionsMenu, AppController.backMenu);
                break;
            case STATE_MOVE_BUBBLE:
                setHeaderTexts(3, LocaleStrings.getString(176), null);
                setCommands(AppController.optionsMenu, AppController.cmdOk, AppController.backMenu);
                break;
            case STATE_MOVE_MARKER:
                setHeaderTexts(3, LocaleStrings.getString(177), null);
                setCommands(AppController.optionsMenu, AppController.cmdOk, AppController.backMenu);
                break;
            case STATE_MOVE_STICKER:
                setHeaderTexts(2, LocaleStrings.getString(178), null);
                // The sticker at the items cursor becomes the item that the arrow keys move.
                currentItem = (BoxWidget) AppController.comicDoc.getCurrentFrame().getItems().getCurrent();
                setCommands(AppController.optionsMenu, AppController.cmdOk, AppController.backMenu);
                break;
            case STATE_PHOTO_GRID:
                setHeaderTexts(0, LocaleStrings.getString(184), null);
                // A new photo panel is made on each entry. The photo grid sets no soft-key
                // commands of its own.
                photoPanel = new Panel(3);
                photoPanel.setListener(this);
                currentView = photoPanel;
                photoPanel.applyMode();
                break;
            case STATE_STICKER_STUDIO:
                setHeaderTexts(2, LocaleStrings.getString(189), null);
                currentItem = (BoxWidget) AppController.comicDoc.getCurrentFrame().getItems().getCurrent();
                ((StickerView) currentItem).startAnimation();
                setCommands(AppController.optionsMenu, AppController.cmdOk, AppController.backMenu);
                break;
            case STATE_STICKERS_LIST:
                // Items of size 0 or 1 skip the list. Selecting in the list opens the grid for the
                // sticker under the cursor.
                if (AppController.comicDoc.getCurrentFrame().getItems().size() < 2) {
                    // With fewer than two stickers there is nothing to choose between, so this
                    // goes straight to the sticker grid.
                    setState(STATE_STICKER_GRID);
                    return;
                }
                setHeaderTexts(2, LocaleStrings.getString(186), null);
                setCommands(AppController.optionsMenu, AppController.selectCommand, AppController.backMenu);
                // The cursor is reset to 0 on each entry, so the first sticker is highlighted.
                AppController.comicDoc.getCurrentFrame().getItems().setCursor(0);
                break;
            case STATE_ARRANGEMENT_CONFIRM:
                setHeaderTexts(2, LocaleStrings.getString(372), null);
                setCommands(AppController.optionsMenu, AppController.cmdOk, AppController.backMenu);
                break;
            default:
                // State numbers without a case, including the loading, apply and preview states,
                // get options and exit commands and no view.
                setLeftRightCommands(AppController.optionsMenu, AppController.exitCommand);
                break;
        }
        requestRepaint();
    }

    /**
     * A copy of st is inserted at position in the sticker list.
     * addItem passes the current size to append.
     */
    public void addItemAt(int position, StickerView st) {
        st.loadFullImage();
        AppController.comicDoc.getCurrentFrame().insertSticker(st, position);
        setProgress(-1, "");
        requestRepaint();
    }

    public void addItem(StickerView st) {
        addItemAt(AppController.comicDoc.getCurrentFrame().getItems().size(), st);
    }

    @Override
    protected void handleAction(int action, int repeat) {
        // FIRE always goes to the superclass first, whatever the state.
        if (action == Canvas.FIRE) {
            super.handleAction(action, repeat);
            return;
        }
        // In the move-bubble and move-sticker states the arrows move the current item by repeat
        // pixels.
        if (state == STATE_MOVE_BUBBLE || state == STATE_MOVE_STICKER) { //move selected item
            // Each arrow moves the item by repeat pixels on one axis. For example, UP with repeat
            // 3 moves it 3 pixels up.
            switch (action) {
                case Canvas.UP:
                    currentItem.move(0, -repeat);
                    break;
                case Canvas.LEFT:
                    currentItem.move(-repeat, 0);
                    break;
                case Canvas.RIGHT:
                    currentItem.move(repeat, 0);
                    break;
                case Canvas.DOWN:
                    currentItem.move(0, repeat);
                    break;
                default:
                    break;
            }
        } else if (state == STATE_MOVE_MARKER) {
            // In the marker state the arrows drag the sprite's pointer instead of the sprite, by
            // repeat pixels.
            switch (action) {
                case Canvas.UP:
                    ((Sprite) currentItem).updateTail(0, -repeat);
                    break;
                case Canvas.LEFT:
                    ((Sprite) currentItem).updateTail(-repeat, 0);
                    break;
                case Canvas.RIGHT:
                    ((Sprite) currentItem).updateTail(repeat, 0);
                    break;
                case Canvas.DOWN:
                    ((Sprite) currentItem).updateTail(0, repeat);
                    break;
                default:
                    break;
            }
        } else if (state == STATE_STICKER_STUDIO) {
            // UP and DOWN turn the sticker by plus or minus repeat. LEFT zooms by +repeat and
            // RIGHT by -repeat.
            switch (action) {
                case Canvas.UP:
                    ((StickerView) currentItem).rotate(repeat);
                    break;
                case Canvas.LEFT:
                    ((StickerView) currentItem).adjustZoom(repeat);
                    break;
                case Canvas.RIGHT:
                    ((StickerView) currentItem).adjustZoom(-repeat);
                    break;
                case Canvas.DOWN:
                    ((StickerView) currentItem).rotate(-repeat);
                    break;
                default:
                    break;
            }
        } else if (state == STATE_ARRANGEMENT_CONFIRM) {
            // UP and RIGHT lower the selected sticker in the stacking order. LEFT and DOWN raise
            // it.
            switch (action) {
                case Canvas.UP:
                case Canvas.RIGHT:
                    AppController.comicDoc.getCurrentFrame().lowerSelected();
                    break;
                case Canvas.LEFT:
                case Canvas.DOWN:
                    AppController.comicDoc.getCurrentFrame().raiseSelected();
                    break;
                default:
                    break;
            }
        } else if (state == STATE_EDIT_IMAGE) {
            switch (action) {
                case Canvas.LEFT: {
                    // Index 0 staying 0 after LEFT means the panel did not move, so the selection
                    // wraps to size()-2. With 6 entries, LEFT from 0 lands on 4, and entry 5 is
                    // never kept selected.
                    int previous = editPanel.getSelectedIndex();
                    editPanel.handleKey(Canvas.LEFT);
                    // wrap around from the first entry
                    if (previous == 0 && editPanel.getSelectedIndex() == 0) {
                        editPanel.setSelectedIndex(editPanel.size() - 2);
                    }
                    // The temporary apply state makes any repaint during the rebuild draw the
                    // filter pixel buffer. The edit state is restored before the header is
                    // updated.
                    state = STATE_APPLY_IMAGE;
                    ((StickerView) currentItem).setFilterString((String) editPanel.getSelected().tag);
                    ((StickerView) currentItem).rebuildPreview();
                    state = STATE_EDIT_IMAGE;
                    setHeaderTexts(1, "",
                            "<   " + ImageFilters.getFilterName(editPanel.getSelectedIndex()) + "   >");
                    // The first request is flushed so the new filter shows at once. The second
                    // queues another paint after the flush.
                    requestRepaint();
                    flushRepaints();
                    requestRepaint();
                    break;
                }
                case Canvas.RIGHT:
                    // RIGHT onto the last entry (size()-1) wraps to 0. With 6 entries, RIGHT from
                    // 4 goes to 5 and is turned into 0.
                    editPanel.handleKey(Canvas.RIGHT);
                    // wrap around from the last entry
                    if (editPanel.getSelectedIndex() == editPanel.size() - 1) {
                        editPanel.setSelectedIndex(0);
                    }
                    state = STATE_APPLY_IMAGE;
                    ((StickerView) currentItem).setFilterString((String) editPanel.getSelected().tag);
                    ((StickerView) currentItem).rebuildPreview();
                    state = STATE_EDIT_IMAGE;
                    setHeaderTexts(1, "",
                            "<   " + ImageFilters.getFilterName(editPanel.getSelectedIndex()) + "   >");
                    requestRepaint();
                    flushRepaints();
                    requestRepaint();
                    break;
                default:
                    break;
            }
        } else if (state == STATE_STICKER_GRID) {
            // The grid and the edit list let the superclass move their panel selection.
            super.handleAction(action, repeat);
        } else if (state == STATE_EDIT_LIST) {
            super.handleAction(action, repeat);
        } else if (state == STATE_STICKERS_LIST) {
            // LEFT and RIGHT step the frame's items cursor, which drawScreen shows by enabling all
            // items in this state.
            switch (action) {
                case Canvas.LEFT:
                    AppController.comicDoc.getCurrentFrame().getItems().previous();
                    break;
                case Canvas.RIGHT:
                    AppController.comicDoc.getCurrentFrame().getItems().next();
                    break;
                case Canvas.FIRE:
                    currentItem = (BoxWidget) AppController.comicDoc.getCurrentFrame().getItems().getCurrent();
                    setState(STATE_MOVE_STICKER);
                    break;
                default:
                    break;
            }
        } else if (currentView != null) {
            super.handleAction(action, repeat);
        }
        requestRepaint();
    }

    @Override
    protected void notifyKey(int keyCode) {
        EventDispatcher.post(this, keyCode);
    }

    public void handleKey(int keyCode) {
        switch (keyCode) {
            // Key -8 in the sticker grid triggers a reload through the menu command. In other
            // states it is ignored rather than passed on.
            case -8:
                if (state == STATE_STICKER_GRID) {
                    // The options menu's selection is moved to the reload entry, and the command
                    // is then issued as if chosen from it.
                    AppController.optionsMenu.setSelectedChild(AppController.cmdReload);
                    handleCommand(AppController.cmdReload);
                    return;
                }
                break;
            default:
                super.handleKey(keyCode);
                break;
        }
    }

    /**
     * The chrome is drawn first and the content last, with a state-dependent picture of the frame
     * between them.
     */
    public void drawScreen(Graphics g) {
        drawChrome(g);
        if (state == STATE_LOADING) { //progress
            // The decoder's pixel array is drawn with a stride of frameW at the frame origin while
            // the full decode runs.
            if (imageLoader != null && imageLoader.getPixels() != null) {
                g.drawRGB(imageLoader.getPixels(), 0, AppController.frameW, AppController.frameX,
                        AppController.frameY, AppController.frameW, AppController.frameH, false);
            }
        } else if (state == STATE_APPLY_IMAGE) {
            // During a filter rebuild the filter pixel buffer is shown, with the frame's layers
            // painted over it.
            if (ImageFilters.getPixelBuffer() != null) {
                g.drawRGB(ImageFilters.getPixelBuffer(), 0, AppController.frameW, AppController.frameX,
                        AppController.frameY, AppController.frameW, AppController.frameH, false);
                AppController.comicDoc.getCurrentFrame().paintLayers(g, AppController.frameX, AppController.frameY, false, true, true);
            }
        } else if (state == STATE_EDIT_IMAGE) {
            // In the edit image state the filtered preview is drawn at the frame origin, with the
            // layers over it.
            g.drawImage(((StickerView) currentItem).getPreviewImage(),
                    AppController.frameX,
                    AppController.frameY,
                    Graphics.TOP | Graphics.LEFT);

            AppController.comicDoc.getCurrentFrame().paintLayers(g,
                    AppController.frameX,
                    AppController.frameY,
                    false, true, true);
        } else if (state != STATE_LOAD_IMAGE_MENU && AppController.comicDoc.getCurrentFrame() != null && currentView == null) {
            // Items are enabled only for this paint, and only in the stickers list state. They are
            // disabled again right after, so the flag never outlives the paint.
            AppController.comicDoc.getCurrentFrame().setAllEnabled(state == STATE_STICKERS_LIST);
            AppController.comicDoc.getCurrentFrame().paintWithFlags(g, AppController.frameX,
                    AppController.frameY, true,
                    state != STATE_EDIT_IMAGE,
                    state != STATE_EDIT_IMAGE);
            AppController.comicDoc.getCurrentFrame().setAllEnabled(false);
        }

        g.setColor(0xFFFFFF);

        drawContent(g);
    }

    private boolean openCamera() {
        // The capture object is stored in AppController, so setState and enterMode can close it
        // when leaving the camera.
        AppController.cameraCapture = new CameraCapture(getCanvas());
        return AppController.cameraCapture.open();
    }

    private boolean applyCapturedImage() {
        Image picImg = AppController.cameraCapture.getImage();
        if (picImg == null) {
            return false;
        }
        // Scaled to cover the frame and cut to it, as a photo from a file is.
        scaleAndSetImage(picImg);
        // After a capture the soft keys become OK and retake.
        setLeftRightCommands(AppController.cmdOk, AppController.cmdRetake);
        AppController.repaintScreen();
        return true;
    }

    /**
     * Both branches end with the frame holding exactly one page, the given image, as currentItem.
     */
    public void setImage(Image img) {
        if (!AppController.comicDoc.getCurrentFrame().getPages().isEmpty()) {
            AppController.comicDoc.getCurrentFrame().getPages().removeAllElements();
            currentItem = null;
            currentItem = AppController.comicDoc.getCurrentFrame().addPage(img);
        } else {
            currentItem = AppController.comicDoc.getCurrentFrame().addPage(img);
        }
    }

    /**
     * sel 0 makes a plain Sprite, 1 a BubbleSprite and 2 a BorderedBox at the origin. Any other
     * sel adds nothing and leaves itemIndex unchanged.
     */
    private void addSprite(int sel, int cx,
            int cy,
            int w,
            int h,
            int ox,
            int oy,
            int labelIndex) {
        Sprite item = null;

        String name = AppController.comicDoc.getCurrentFrame().getLabel(labelIndex);
        switch (sel) {
            case 0:
                item = new Sprite();
                break;
            case 1:
                item = new BubbleSprite();
                break;
            case 2:
                item = new BorderedBox();
                item.setSize(w, h);
                item.setPosition(0, 0);
                break;
            default:
                return;
        }
        // Sprites are centred on (cx,cy) with the pointer at (cx+ox, cy+oy). On a 240 pixel frame,
        // layout 1 gives w 120, position (60,44) and pointer (135,105).
        if (sel < 2) {
            item.setSize(w, h);
            item.setPosition(cx - w / 2, cy - h / 2);
            item.pointX = cx + ox;
            item.pointY = cy + oy;
        }
        item.setText(name);
        AppController.comicDoc.getCurrentFrame().getOverlays().addElement(item);
        // count, the number in the text dialog title, runs within one layoutItems call from 1.
        itemIndex++;
        item.count = itemIndex;
    }

    /**
     * Layout numbers 1 to 8 map to sprite arrangements. Any other value adds no sprites but is
     * still stored as the layout. For example, with a 170 pixel frame, layout 6 places a plain
     * sprite centred at (42,20) and a framed one at (128,80).
     */
    public void layoutItems(int layout) {
        // Resetting first makes the counts of the new sprites start at 1.
        itemIndex = 0;
        // Sprites are half the frame width wide and 33 pixels high. Layouts 6 to 8 put one sprite
        // in each half, at heights 20 and 80.
        int w = AppController.frameW / 2;
        switch (layout) {
            case 1:
                addSprite(0, w, 60, w, 33, 15, 45, 0);
                break;
            case 2:
                addSprite(1, w, 60, w, 33, 15, 45, 0);
                break;
            case 3:
                addSprite(2, 0, 0, w, 33, 0, 0, 0);
                break;
            case 4:
                addSprite(2, 0, 0, w, 33, 0, 0, 0);
                addSprite(0, w, 60, w, 33, 15, 45, 1);
                break;
            case 5:
                addSprite(2, 0, 0, w, 33, 0, 0, 0);
                addSprite(1, w, 60, w, 33, 15, 45, 1);
                break;
            case 6:
                addSprite(0, w / 2, 20, w, 33, -15, 45, 0);
                addSprite(1, AppController.frameW - w / 2, 80, w, 33, 15, 45, 1);
                break;
            case 7:
                addSprite(0, w / 2, 20, w, 33, -15, 45, 0);
                addSprite(0, AppController.frameW - w / 2, 80, w, 33, 15, 45, 1);
                break;
            case 8:
                addSprite(1, w / 2, 20, w, 33, -15, 45, 0);
                addSprite(1, AppController.frameW - w / 2, 80, w, 33, 15, 45, 1);
                break;
            default:
                break;
        }
        // Stored even when no case matched, which lets the layout OK handler treat that value as
        // already applied.
        AppController.comicDoc.getCurrentFrame().bubbleLayout = layout;
    }

    public void updateContent() {
        // Recomputed on each call and hidden unless the condition below holds.
        AppController.cmdReload.visible = false;
        if (stickerPanel != null) {
            // The reload command is shown only past the first three entries of the sticker grid.
            if (state == STATE_STICKER_GRID && stickerPanel.getSelectedIndex() > 2) {
                AppController.cmdReload.visible = true;
            }
        }
    }

    /**
     * Dropping the grid or edit panel makes setState build a new one. Other states are re-entered
     * with the panels they already have.
     */
    public void refresh() {
        if (state == STATE_STICKER_GRID) {
            stickerPanel = null;
        } else if (state == STATE_EDIT_LIST) {
            editPanel = null;
        }
        setState(state);
    }

    public void enterMode(int mode,
            boolean setMainMode) {
        // Keys 1-4 pressed on another screen bring the editor on top of it.
        if (AppController.currentScreen() != this) AppController.showImageEditor();
        // Any open camera is closed, and all four panels are dropped, so the entered state builds
        // its panel fresh.
        if (AppController.cameraCapture != null) {
            AppController.cameraCapture.close();
        }
        editPanel = null;
        stickerPanel = null;
        layoutPanel = null;
        photoPanel = null;
        // setMainMode only sets returnToEdit and never clears it, so a false value keeps the
        // earlier setting.
        if (setMainMode) {
            returnToEdit = true;
        }
        switch (mode) {
            case 0:
                setState(STATE_MAIN_MENU);
                AppController.repaintScreen();
                return;
            case 1:
                // Mode 1 needs a page image. Without one, nothing changes and no repaint is
                // requested.
                if (AppController.comicDoc.getCurrentFrame().getPages().size() > 0) {
                    setState(STATE_EDIT_LIST);
                    AppController.repaintScreen();
                }
                return;
            case 2:
                addMode = false;
                setState(STATE_STICKERS_LIST);
                AppController.repaintScreen();
                return;
            case 3:
                setState(STATE_LAYOUT_GRID);
                AppController.repaintScreen();
                return;
            default:
                return;
        }
    }

    /**
     * The thumbnail is tried first because it is cheap. Only the placeholder or a null result
     * triggers the full scaled decode. Returns false when that decode fails.
     */
    public boolean loadImage(String fullPath) {
        Image img = ThumbExtractor.loadThumb(fullPath);
        if (img == AppController.placeholderImage || img == null) {
            System.gc();
            try {
                // The state is set directly so drawScreen shows the decoder's pixels. On success
                // it stays so until the caller's setState.
                state = STATE_LOADING;
                // This assumes currentView is not null at this point. When called from the photo
                // grid it is photoPanel.
                ((Panel) currentView).releaseImages();
                imageLoader = new CodecHelper();
                // The file is decoded scaled towards the frame size, with the helper exposing its
                // pixels while it decodes.
                img = FileNet.loadImageScaled(fullPath,
                        AppController.frameW,
                        AppController.frameH,
                        imageLoader);
                // The decoded image still goes through the cover-and-crop step, so it ends exactly
                // frame sized.
                scaleAndSetImage(img);
                imageLoader = null;
                System.gc();
            } catch (OutOfMemoryError omm) {
                System.out.println("OutOfMemoryError " + omm.getMessage());
                return false;
            } catch (Exception e2) {
                System.out.println("e2 " + e2.getClass().getName());
                System.out.println("e2 " + e2.getMessage());
                return false;
            }
        } else {
            // A usable thumbnail is used directly, with no full decode.
            scaleAndSetImage(img);
        }
        return true;
    }

    /**
     * Fits the image to exactly the frame size (frameW x frameH) by scaling it to cover the frame and
     * cropping the centre. A null image returns without touching the document; any exception is
     * logged and leaves the current items as they were.
     */
    public void scaleAndSetImage(Image img) {
        try {
            if (img == null) {
                return;
            }
            // An image already of frame size skips scaling and cropping.
            int w = img.getWidth();
            int h = img.getHeight();
            // scale to cover the frame, then crop the centre
            if (w != AppController.frameW || h != AppController.frameH) {
                int dw = AppController.frameW;
                int dh = AppController.frameH;
                // The axis that fits the frame stays at the frame size and the other keeps the
                // source aspect. On a 240x320 frame a 640x480 source gives dw = 640*320/480 = 426
                // and dh = 320, so the crop takes x from 93 to 333.
                if (w * AppController.frameH >= h * AppController.frameW) {
                    dw = (w * AppController.frameH) / h;
                } else {
                    // A portrait 480x800 source on a 240x320 frame gives dh = 800*240/480 = 400
                    // and dw = 240. The crop then starts at y = (400-320)/2 = 40.
                    dh = (h * AppController.frameW) / w;
                }

                // Both target sizes are at least the frame size, so the crop below always fits
                // inside the scaled image.
                img = ImageScaler.scale(img, dw, dh, 0, true);

                // The scaled image covers the frame on both axes, so the crop offsets are not
                // negative.
                if (img.getWidth() != AppController.frameW || img.getHeight() != AppController.frameH) {
                    img = Image.createImage(img,
                            (img.getWidth() - AppController.frameW) / 2,
                            (img.getHeight() - AppController.frameH) / 2,
                            AppController.frameW, AppController.frameH,
                            0);
                }
            }

            // The page list is replaced only after scaling and cropping have succeeded.
            AppController.comicDoc.getCurrentFrame().getPages().removeAllElements();

            // The new page becomes the current item, ready for the edit list that reads page 0.
            currentItem = AppController.comicDoc.getCurrentFrame().addPage(img);

        } catch (Exception e3) {
            System.out.println("e3 " + e3.getClass().getName());
            System.out.println("e3 " + e3.getMessage());
        }
    }
}
