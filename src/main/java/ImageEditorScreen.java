import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageEditorScreen
        extends GameScreen
        implements CommandListener {

    private boolean returnToEdit = false;
    private boolean replaceMode = false;
    private static final int STATE_MAIN_MENU = 0;
    private static final int STATE_LOAD_IMAGE_MENU = 1;
    private static final int STATE_APPLYING_IMAGE_MENU = 2;
    private static final int STATE_BG_COLOR_MENU = 3;
    private static final int STATE_EDIT_LIST = 4;
    private static final int STATE_EDIT_IMAGE = 5;
    private static final int STATE_FILTERS_LIST = 6;
    private static final int STATE_ZOOM_LAYOUT = 7;
    private static final int STATE_ZOOM_CELL = 8;
    private static final int STATE_MOVE_CELL = 9;
    private static final int STATE_MOVE_MARKER = 10;
    private static final int STATE_LOADING = 14;
    private static final int STATE_APPLY_IMAGE = 15;
    private static final int STATE_PREVIEW_SPRITE = 17;
    private static final int STATE_ROTATE_EDITOR = 13;
    private static final int STATE_STICKER_CONFIRM = 11;
    private static final int STATE_STICKER_STUDIO = 18;
    private static final int STATE_STICKERS_LIST = 19;
    private static final int STATE_ARRANGEMENT_CONFIRM = 20;
    private int state;
    private BoxWidget currentItem = null;
    private int itemIndex = 0;
    private BubbleList menu;
    public Panel editPanel = null;
    public Panel listPanel = null;
    public Panel zoomPanel = null;
    public Panel rotatePanel = null;
    public int helpIndex = -1;
    private CodecHelper imageLoader;

    public ImageEditorScreen() {
        setCommandListener(this);

        history.addElement(LocaleStrings.getString(179));
        history.addElement(LocaleStrings.getString(173));
        history.addElement(LocaleStrings.getString(174));
        history.addElement(LocaleStrings.getString(171));
        history.setSelectedIndex(0);
        // An empty setting leaves help disabled (-1). A value that does not parse keeps the
        // field's initial -1.
        String sKey = AppController.getSetting("helpindex");
        if (!sKey.equals("")) {
            try {
                helpIndex = Integer.parseInt(sKey);
            } catch (NumberFormatException nfe) {
                // keep the previous value
            }
        } else {
            helpIndex = -1;
        }
    }

    private void initMenu() {
        if (AppController.session.getDocument() != null && (!AppController.session.getDocument().getItems().isEmpty()
                || AppController.session.getDocument().hasBgColor)) {
            if (!DeviceInfo.getBoolean("nofile")) {
                menu = new BubbleList(new Callback[]{
                    AppController.cmdEdit,
                    AppController.cmdBackground,
                    AppController.cmdLoadImage,
                    AppController.cmdOpenFile
                });
            } else {
                menu = new BubbleList(new Callback[]{
                    AppController.cmdEdit,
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
        // Index 1 is preselected, which is Load image when the document has content and Load image
        // otherwise. When there is content, selection 0 (Edit) overrides it.
        menu.setSelectedIndex(1);
        if (AppController.session.getDocument() != null && (!AppController.session.getDocument().getItems().isEmpty()
                || AppController.session.getDocument().hasBgColor)) {
            menu.setSelectedIndex(0);
        }
    }

    public void onStart() {
        replaceMode = false;
        returnToEdit = false;
        listPanel = null;
        editPanel = null;
        if (AppController.session.getDocument() == null) {
            return;
        }
        AppController.session.getDocument().reset();
        // When help is skipped, the stored index is ignored.
        if (AppController.skipHelp) {
            helpIndex = -1;
        } else {
            String sKey = AppController.getSetting("helpindex");
            if (!sKey.equals("")) {
                try {
                    helpIndex = Integer.parseInt(sKey);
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

    public void leaveScreen(boolean isBack, boolean bAnimation) {
        disposeCurrent();
        AppController.session.getDocument().release(true);
        returnToEdit = false;
        replaceMode = false;
        listPanel = null;
        editPanel = null;
        if (bAnimation) {
            AppController.goBack();
        }
    }

    private void disposeCurrent() {
        if (currentView != null) {
            if (currentView == editPanel) {
                editPanel.release();
            } else if (currentView == listPanel) {
                listPanel.release();
            } else if (currentView == zoomPanel) {
                zoomPanel.release();
            }
        }
    }

    /**
     * This is the central state machine. Each branch handles only the commands relevant to the
     * current state, and every path ends with a repaint unless it returns early.
     */
    public void commandAction(Command next, Displayable display) {
        // The sticker animation is stopped before any command is handled, so leaving the studio by
        // any route never leaves it running.
        if (state == STATE_STICKER_STUDIO) {
            ((StickerView) currentItem).stopAnimation();
        }
        disposeCurrent();
        if (next == AppController.cmdRefresh) {
            switch (state) {
                case STATE_MAIN_MENU:
                    setState(STATE_MAIN_MENU);
                    break;
                case STATE_EDIT_LIST:
                    setState(STATE_EDIT_LIST);
                    break;
                case STATE_FILTERS_LIST:
                    // Refreshing the filters list goes through the stickers list, which falls back
                    // to the filters list when there are fewer than two stickers.
                    setState(STATE_STICKERS_LIST);
                    break;
                case STATE_ZOOM_CELL:
                    setState(STATE_ZOOM_CELL);
                    break;
                default:
                    break;
            }
            // A helpIndex of 20000 makes a refresh also leave the screen.
            if (helpIndex == 20000) {
                returnToMain();
            }
        } else if (next == AppController.cmdReload) {
            GameScreen.startLoading(LocaleStrings.getString(318));
            listPanel.reload();
            GameScreen.stopLoading();
            refresh(); //rebuild list
        } else if (state == STATE_MAIN_MENU) {
            if (next == AppController.cmdBackground) {
                setState(STATE_BG_COLOR_MENU);
            } else if (next == AppController.cmdEdit && !(AppController.session.getDocument().getItems().isEmpty())) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_EDIT_LIST);
                }
            } else if (next == AppController.cmdEdit && (AppController.session.getDocument().getItems().isEmpty())) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            } else if (next == AppController.cmdLoadImage) {
                setState(STATE_LOAD_IMAGE_MENU);
            } else if (next == AppController.cmdOpenFile) {
                setState(STATE_ROTATE_EDITOR);
            } else if (next == AppController.cmdBack) {
                leaveScreen(true, true);
                return;
            }
        } else if (state == STATE_LOAD_IMAGE_MENU) {
            if (next == AppController.cmdOk || next == AppController.cmdCapture) {
                if (applyPickedImage()) {
                    setState(STATE_APPLYING_IMAGE_MENU);
                } else {
                    setState(STATE_MAIN_MENU);
                }
            } else if (next == AppController.cmdBack) {
                AppController.picker.close();
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_APPLYING_IMAGE_MENU) {
            if (next == AppController.cmdDone || next == AppController.cmdSelect) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_EDIT_LIST);
                }
            } else if (next == AppController.cmdBack) {
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_BG_COLOR_MENU) {
            if (next == AppController.cmdSelect) {
                AppController.session.getDocument().bgColor =
                        ((ColorPicker) currentView).selectedColor();
                AppController.session.getDocument().hasBgColor = true;
                // Choosing a background colour clears all document items, so a colour and an image
                // never coexist.
                AppController.session.getDocument().getItems().removeAllElements();
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
                // This returns early to skip the trailing requestRepaint, because the next state
                // has already repainted.
                return;
            } else if (next == AppController.cmdBack) {
                currentView = null;
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_ROTATE_EDITOR) {
            if (next == AppController.cmdSelect) {
                loadImage(rotatePanel.getSelectedPath());
                rotatePanel.destroy();
                rotatePanel = null;
                setState(STATE_EDIT_LIST);
                return;
            } else if (next == AppController.cmdBack) {
                rotatePanel.destroy();
                rotatePanel = null;
                setState(STATE_MAIN_MENU);
            }
        } else if (state == STATE_EDIT_LIST) {
            if (next == AppController.cmdOk) {
                String filterName = (String) editPanel.getSelectedEntry().value;
                editPanel.commit();
                currentView = null;
                if (!filterName.equals(((StickerView) currentItem).getSourcePath())) {
                    ((StickerView) currentItem).setSourcePath(filterName);
                    // render the preview while the filtered pixels are shown
                    state = STATE_APPLY_IMAGE;
                    ((StickerView) currentItem).rebuildPreview();
                    state = STATE_EDIT_LIST;
                    requestRepaint();
                    // flushRepaints forces the updated preview onto the screen before the next
                    // state's setup runs.
                    flushRepaints();
                }
                // Index 0 in the edit panel means no filter, which finishes editing. Any other
                // index opens the per-filter preview.
                if (editPanel.getSelectedIndex() > 0) {
                    setState(STATE_EDIT_IMAGE);
                } else if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            } else if (next == AppController.cmdBack) {
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_MAIN_MENU);
                }
            }
        } else if (state == STATE_EDIT_IMAGE) {
            if (next == AppController.cmdDone) {
                editPanel.destroy();
                editPanel = null;
                System.gc();
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            } else if (next == AppController.cmdBack) {
                setState(STATE_EDIT_LIST);
            }
        } else if (state == STATE_ZOOM_LAYOUT) {
            if (next == AppController.cmdOk) {
                ((Sprite) currentItem).setSelected(true);
                setState(STATE_MOVE_CELL);
            } else if (next == AppController.cmdPrevious) { //prev item
                itemIndex--;
                // Stepping back past the first sprite returns to layout selection.
                if (itemIndex >= 0) {
                    currentItem = (Sprite) AppController.session.getDocument().getSprites().getAt(itemIndex);
                    setState(STATE_MOVE_MARKER);
                } else {
                    setState(STATE_ZOOM_CELL);
                }
            }
        } else if (state == STATE_ZOOM_CELL) {
            if (next == AppController.cmdOk || next == AppController.cmdSelect) { //save
                // If the layout is unchanged, the existing sprites are kept and only the walk
                // through them restarts. Otherwise they are rebuilt from the new layout number.
                if (AppController.session.getDocument().layout == currentView.getSelectedIndex()) {
                    itemIndex = 0;
                } else {
                    AppController.session.getDocument().getSprites().removeAllElements();
                    layoutItems(currentView.getSelectedIndex());
                    itemIndex = 0;
                }

                // When the layout produced no sprites, the zoom panel is destroyed and the screen
                // is left.
                if (AppController.session.getDocument().getSprites().size() > 0) {
                    setState(STATE_ZOOM_LAYOUT);
                } else {
                    if (zoomPanel != null) {
                        zoomPanel.destroy();
                        zoomPanel = null;
                    }
                    returnToMain();
                }
            } else if (next == AppController.cmdBack) { //cancel
                if (zoomPanel != null) {
                    zoomPanel.destroy();
                }
                zoomPanel = null;
                if (returnToEdit == true) {
                    returnToMain();
                } else {
                    setState(STATE_STICKERS_LIST);
                }
            }
        } else if (state == STATE_MOVE_CELL) {
            if (next == AppController.cmdOk) {
                // Only sprites whose index is not 4 go on to the marker step. Index 4 goes
                // straight to the next sprite.
                if (currentItem.index != 4) {
                    setState(STATE_MOVE_MARKER);
                } else {
                    itemIndex++;
                    // After the last sprite, itemIndex and the zoom panel are reset only if the
                    // panel still exists, and then the screen is left.
                    if (itemIndex < AppController.session.getDocument().getSprites().size()) {
                        setState(STATE_ZOOM_LAYOUT);
                    } else {
                        if (zoomPanel != null) {
                            itemIndex = 0;
                            zoomPanel.destroy();
                            zoomPanel = null;
                        }
                        returnToMain();
                    }
                }
            } else if (next == AppController.cmdBack) {
                setState(STATE_ZOOM_LAYOUT);
            } else if (next == AppController.cmdPrevious) { //prev item
                itemIndex--;
                if (itemIndex >= 0) {
                    currentItem = (Sprite) AppController.session.getDocument().getSprites().getAt(itemIndex);
                    setState(STATE_MOVE_MARKER);
                } else {
                    setState(STATE_ZOOM_CELL);
                }
            }
        } else if (state == STATE_MOVE_MARKER) {
            if (next == AppController.cmdOk) {
                itemIndex++;
                if (itemIndex < AppController.session.getDocument().getSprites().size()) {
                    setState(STATE_ZOOM_LAYOUT);
                } else {
                    if (zoomPanel != null) {
                        itemIndex = 0;
                        zoomPanel.destroy();
                        zoomPanel = null;
                    }
                    returnToMain();
                }
            } else if (next == AppController.cmdBack) {
                setState(STATE_MOVE_CELL);
            }
        } else if (state != STATE_LOADING
                && state != STATE_APPLY_IMAGE
                && state != STATE_PREVIEW_SPRITE) {
            if (state == STATE_FILTERS_LIST) {
                if (next == AppController.cmdOk || next == AppController.cmdSelect) {
                    // Entry 0 of the filters list means no sticker. Outside replace mode it
                    // removes the selected sticker.
                    if (listPanel.getSelectedIndex() == 0) {
                        if (replaceMode) {
                            returnToMain();
                        } else if (returnToEdit == true) {
                            AppController.session.getDocument().getStickers().removeSelected();
                            returnToMain();
                        } else {
                            AppController.session.getDocument().getStickers().removeSelected();
                            setState(STATE_ZOOM_CELL);
                        }
                    } else {
                        StickerView st = (StickerView) listPanel.getSelectedEntry().value;
                        StickerView lastst = (StickerView) AppController.session.getDocument().getStickers().getSelected();

                        // Picking the same sticker that is already selected skips the replace and
                        // goes straight to positioning.
                        if (!replaceMode && lastst != null && lastst.stickerId == st.stickerId) {
                            setState(STATE_STICKER_CONFIRM);
                            return;
                        }
                        int replaceId = -1;
                        if (!replaceMode) {
                            // Outside replace mode the chosen sticker takes the removed one's
                            // index. In replace mode replaceId stays -1, so the sticker is
                            // appended instead.
                            replaceId = AppController.session.getDocument().getStickers().getSelectedIndex();
                            AppController.session.getDocument().getStickers().removeSelected();
                        }
                        if (replaceId != -1) { //replace
                            addItemAt(replaceId, st);
                        } else {
                            addItem(st);
                        }
                        replaceMode = false;
                        setState(STATE_STICKER_CONFIRM);
                    }
                } else if (next == AppController.cmdBack) {
                    if (AppController.session.getDocument().getItems().size() != 0) {
                        currentItem = (BoxWidget) AppController.session.getDocument().getItems().firstElement();
                        if (returnToEdit == true) {
                            if (AppController.session.getDocument().getStickers().size() > 1) {
                                setState(STATE_STICKERS_LIST);
                            } else {
                                returnToMain();
                            }
                        } else {
                            setState(STATE_EDIT_LIST);
                        }
                    } else if (returnToEdit == true) {
                        if (AppController.session.getDocument().getStickers().size() > 1) {
                            setState(STATE_STICKERS_LIST);
                        } else {
                            returnToMain();
                        }
                    } else {
                        setState(STATE_MAIN_MENU);
                    }
                }
            } else if (state == STATE_STICKERS_LIST) {
                if (next == AppController.cmdSelect) {
                    currentItem = (BoxWidget) AppController.session.getDocument().getStickers().getSelected();
                    setState(STATE_FILTERS_LIST);
                } else if (next == AppController.cmdBack) {
                    returnToMain();
                }
            } else if (state == STATE_STICKER_CONFIRM) {
                if (next == AppController.cmdOk) {
                    setState(STATE_STICKER_STUDIO);
                } else if (next == AppController.cmdBack) {
                    setState(STATE_FILTERS_LIST);
                }
            } else if (state == STATE_STICKER_STUDIO) {
                if (next == AppController.cmdOk) {
                    ((StickerView) currentItem).stopAnimation();
                    if (returnToEdit == true) {
                        // With fewer than two stickers there is no order to arrange, so this goes
                        // on to the filters list again.
                        if (AppController.session.getDocument().getStickers().size() < 2) {
                            returnToMain();
                        } else {
                            setState(STATE_ARRANGEMENT_CONFIRM);
                        }
                    } else if (AppController.session.getDocument().getStickers().size() < 2) {
                        // handleCommand re-enters this listener while the screen is still in the
                        // studio state, where cmdFilters opens the filters list in replace mode.
                        handleCommand(AppController.cmdFilters);
                    } else {
                        setState(STATE_ARRANGEMENT_CONFIRM);
                    }
                } else if (next == AppController.cmdBack) {
                    ((StickerView) currentItem).stopAnimation();
                    setState(STATE_STICKER_CONFIRM);
                } else if (next == AppController.cmdFilters) {
                    showWithFlag(STATE_FILTERS_LIST, false);
                } else if (next == AppController.cmdLayout) {
                    setState(STATE_ZOOM_CELL);
                }
            } else if (state == STATE_ARRANGEMENT_CONFIRM) {
                if (next == AppController.cmdOk) {
                    handleCommand(AppController.cmdFilters);
                } else if (next == AppController.cmdBack) {
                    setState(STATE_STICKER_STUDIO);
                } else if (next == AppController.cmdFilters) {
                    showWithFlag(STATE_FILTERS_LIST, false);
                } else if (next == AppController.cmdLayout) {
                    setState(STATE_ZOOM_CELL);
                }
            }
        }
        requestRepaint();
    }

    /**
     * Entering from outside sets returnToEdit, so finishing a step leaves the screen instead of
     * continuing the flow.
     */
    public void showScreen(int scID) {
        returnToEdit = true;
        replaceMode = false;
        setState(scID);
        AppController.repaintScreen();
    }

    /**
     * Sets replace mode, so the next filter pick appends a sticker without removing the selected
     * one.
     */
    public void showWithFlag(int flag, boolean from_mailer) {
        returnToEdit = from_mailer;
        replaceMode = true;
        setState(flag);
        AppController.repaintScreen();
    }

    private void setState(int s) {
        // Leaving the load-image state always closes the camera, whatever the next state is.
        if (state == STATE_LOAD_IMAGE_MENU && AppController.picker != null) {
            AppController.picker.close();
        }
        state = s;
        currentView = null;
        switch (state) {
            case STATE_MAIN_MENU:
                setHeaderTexts(0, LocaleStrings.getString(185), null);
                initMenu();
                currentView = menu;
                setLeftRightCommands(AppController.cmdMenu, AppController.cmdBack);
                break;
            case STATE_LOAD_IMAGE_MENU:
                currentView = null;
                if (openPicker()) {
                    setHeaderTexts(0, null, null);
                    setCommands(null, AppController.cmdCapture, AppController.cmdBack);
                    break;
                }
                // If the camera cannot be opened, this falls back to the main menu through a
                // recursive setState.
                setState(STATE_MAIN_MENU);
                break;
            case STATE_APPLYING_IMAGE_MENU:
                setHeaderTexts(0, LocaleStrings.getString(175), null);
                setCommands(AppController.cmdMenu, AppController.cmdDone, AppController.cmdBack);
                break;
            case STATE_BG_COLOR_MENU:
                currentView = new ColorPicker();
                currentView.setListener(this);
                ((ColorPicker) currentView).buildPalette(AppController.session.getDocument().bgColor);
                setHeaderTexts(0, LocaleStrings.getString(3), null);
                setLeftRightCommands(AppController.cmdMenu, AppController.cmdBack);
                break;
            case STATE_EDIT_LIST:
                setHeaderTexts(1, LocaleStrings.getString(183), null);
                editPanel = new Panel(0);
                editPanel.setListener(this);
                currentView = editPanel;
                // This assumes the document holds at least one item and that item 0 is a
                // StickerView.
                currentItem = (StickerView) AppController.session.getDocument().getItems().elementAt(0);
                editPanel.setImage(((StickerView) currentItem).getSourceImage());
                editPanel.setSelectedIndex(ImageFilters.findFilterIndex(((StickerView) currentItem).getSourcePath()));
                setLeftRightCommands(AppController.cmdMenu, AppController.cmdBack);
                break;
            case STATE_EDIT_IMAGE:
                setHeaderTexts(1, "",
                        "<   " + ImageFilters.getFilterName(editPanel.getSelectedIndex()) + "   >");
                setCommands(AppController.cmdMenu, AppController.cmdDone, AppController.cmdBack);
                break;
            case STATE_FILTERS_LIST: {
                setHeaderTexts(2, LocaleStrings.getString(186), null);
                setLeftRightCommands(AppController.cmdMenu, AppController.cmdBack);
                // The list panel is built once and reused. refresh() and enterMode null it to
                // force a rebuild.
                if (listPanel == null) {
                    listPanel = new Panel(1);
                    listPanel.setListener(this);
                    listPanel.loadItems();
                }
                currentView = listPanel;

                StickerView st = (StickerView) AppController.session.getDocument().getStickers().getSelected();
                // In replace mode, or with no sticker selected, the list starts at entry 0.
                // Otherwise it highlights the current sticker's id.
                if (st != null && !replaceMode) {
                    listPanel.selectById(st.stickerId);
                    break;
                }
                listPanel.setSelectedIndex(0);
                break;
            }
            case STATE_ZOOM_LAYOUT:
                setHeaderTexts(3, "", null);
                currentItem = (BoxWidget) AppController.session.getDocument().getSprites().elementAt(itemIndex);
                // The zoom layout state has no screen of its own. It loads sprite itemIndex and
                // immediately re-enters commandAction with cmdOk, which marks the sprite selected
                // and moves on to STATE_MOVE_CELL. itemIndex must be a valid sprite index on
                // entry.
                commandAction(AppController.cmdOk, null);
                break;
            case STATE_ZOOM_CELL:
                setHeaderTexts(3, LocaleStrings.getString(182), null);
                zoomPanel = new Panel(2);
                zoomPanel.setSelectedValue(AppController.session.getDocument().layout);
                zoomPanel.setListener(this);
                currentView = zoomPanel;
                setLeftRightCommands(AppController.cmdMenu, AppController.cmdBack);
                break;
            case STATE_MOVE_CELL:
                setHeaderTexts(3, LocaleStrings.getString(176), null);
                setCommands(AppController.cmdMenu, AppController.cmdOk, AppController.cmdBack);
                break;
            case STATE_MOVE_MARKER:
                setHeaderTexts(3, LocaleStrings.getString(177), null);
                setCommands(AppController.cmdMenu, AppController.cmdOk, AppController.cmdBack);
                break;
            case STATE_STICKER_CONFIRM:
                setHeaderTexts(2, LocaleStrings.getString(178), null);
                currentItem = (BoxWidget) AppController.session.getDocument().getStickers().getSelected();
                setCommands(AppController.cmdMenu, AppController.cmdOk, AppController.cmdBack);
                break;
            case STATE_ROTATE_EDITOR:
                setHeaderTexts(0, LocaleStrings.getString(184), null);
                rotatePanel = new Panel(3);
                rotatePanel.setListener(this);
                currentView = rotatePanel;
                rotatePanel.loadItems();
                break;
            case STATE_STICKER_STUDIO:
                setHeaderTexts(2, LocaleStrings.getString(189), null);
                currentItem = (BoxWidget) AppController.session.getDocument().getStickers().getSelected();
                ((StickerView) currentItem).startAnimation();
                setCommands(AppController.cmdMenu, AppController.cmdOk, AppController.cmdBack);
                break;
            case STATE_STICKERS_LIST:
                if (AppController.session.getDocument().getStickers().size() < 2) {
                    // With fewer than two stickers there is nothing to choose between, so this
                    // goes straight to the filters list.
                    setState(STATE_FILTERS_LIST);
                    return;
                }
                setHeaderTexts(2, LocaleStrings.getString(186), null);
                setCommands(AppController.cmdMenu, AppController.cmdSelect, AppController.cmdBack);
                // The sticker selection is always reset to the first sticker on entry.
                AppController.session.getDocument().getStickers().select(0);
                break;
            case STATE_ARRANGEMENT_CONFIRM:
                setHeaderTexts(2, LocaleStrings.getString(372), null);
                setCommands(AppController.cmdMenu, AppController.cmdOk, AppController.cmdBack);
                break;
            default:
                setLeftRightCommands(AppController.cmdMenu, AppController.cmdExit);
                break;
        }
        requestRepaint();
    }

    /**
     * Despite the parameter name, colorIndex is the insertion position in the sticker list.
     * addItem passes the current size to append.
     */
    public void addItemAt(int colorIndex, StickerView st) {
        st.prepare();
        AppController.session.getDocument().insertSticker(st, colorIndex);
        setProgress(-1, "");
        requestRepaint();
    }

    public void addItem(StickerView st) {
        addItemAt(AppController.session.getDocument().getStickers().size(), st);
    }

    @Override
    protected void handleAction(int action, int repeat) {
        // Action 8 always goes to the superclass first, whatever the state.
        if (action == 8) {
            super.handleAction(action, repeat);
            return;
        }
        // In the move-cell and sticker-confirm states the arrows move the current item by repeat
        // pixels. Actions 1, 2, 5 and 6 are up, left, right and down.
        if (state == STATE_MOVE_CELL || state == STATE_STICKER_CONFIRM) { //move selected item
            switch (action) {
                case 1:
                    currentItem.move(0, repeat * -1);
                    break;
                case 2:
                    currentItem.move(repeat * -1, 0);
                    break;
                case 5:
                    currentItem.move(repeat * 1, 0);
                    break;
                case 6:
                    currentItem.move(0, repeat * 1);
                    break;
                default:
                    break;
            }
        } else if (state == STATE_MOVE_MARKER) {
            switch (action) {
                case 1:
                    ((Sprite) currentItem).moveMarker(0, repeat * -1);
                    break;
                case 2:
                    ((Sprite) currentItem).moveMarker(repeat * -1, 0);
                    break;
                case 5:
                    ((Sprite) currentItem).moveMarker(repeat * 1, 0);
                    break;
                case 6:
                    ((Sprite) currentItem).moveMarker(0, repeat * 1);
                    break;
                default:
                    break;
            }
        } else if (state == STATE_STICKER_STUDIO) {
            switch (action) {
                case 1:
                    ((StickerView) currentItem).rotate(repeat * 1);
                    break;
                case 2:
                    ((StickerView) currentItem).adjustZoom(repeat * 1);
                    break;
                case 5:
                    ((StickerView) currentItem).adjustZoom(repeat * -1);
                    break;
                case 6:
                    ((StickerView) currentItem).rotate(repeat * -1);
                    break;
                default:
                    break;
            }
        } else if (state == STATE_ARRANGEMENT_CONFIRM) {
            switch (action) {
                // Both up and right move the selected sticker backward in the order. Left and down
                // move it forward.
                case 1:
                case 5:
                    AppController.session.getDocument().moveBackward();
                    break;
                case 2:
                case 6:
                    AppController.session.getDocument().moveForward();
                    break;
                default:
                    break;
            }
        } else if (state == STATE_EDIT_IMAGE) {
            switch (action) {
                case 2: {
                    int previous = editPanel.getSelectedIndex();
                    editPanel.navigate(2);
                    // wrap around from the first entry
                    if (previous == 0 && editPanel.getSelectedIndex() == 0) {
                        editPanel.setSelectedIndex(editPanel.getCount() - 2);
                    }
                    // This is the same temporary state trick as in commandAction, so repaints
                    // during the filter rebuild show ImageFilters' pixel buffer.
                    state = STATE_APPLY_IMAGE;
                    ((StickerView) currentItem).setSourcePath((String) editPanel.getSelectedEntry().value);
                    ((StickerView) currentItem).rebuildPreview();
                    state = STATE_EDIT_IMAGE;
                    setHeaderTexts(1, "",
                            "<   " + ImageFilters.getFilterName(editPanel.getSelectedIndex()) + "   >");
                    requestRepaint();
                    flushRepaints();
                    // The second requestRepaint queues one more frame after the flush so the
                    // header text change is shown.
                    requestRepaint();
                    break;
                }
                case 5:
                    editPanel.navigate(5);
                    // wrap around from the last entry
                    if (editPanel.getSelectedIndex() == editPanel.getCount() - 1) {
                        editPanel.setSelectedIndex(0);
                    }
                    state = STATE_APPLY_IMAGE;
                    ((StickerView) currentItem).setSourcePath((String) editPanel.getSelectedEntry().value);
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
        } else if (state == STATE_FILTERS_LIST) {
            super.handleAction(action, repeat);
        } else if (state == STATE_EDIT_LIST) {
            super.handleAction(action, repeat);
        } else if (state == STATE_STICKERS_LIST) {
            switch (action) {
                case 2:
                    AppController.session.getDocument().getStickers().selectPrevious();
                    break;
                case 5:
                    AppController.session.getDocument().getStickers().selectNext();
                    break;
                case 8:
                    currentItem = (BoxWidget) AppController.session.getDocument().getStickers().getSelected();
                    setState(STATE_STICKER_CONFIRM);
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
            // Key -8 in the filters list triggers a reload through the menu command. In other
            // states it is ignored rather than passed on.
            case -8:
                if (state == STATE_FILTERS_LIST) {
                    AppController.cmdMenu.setActive(AppController.cmdReload);
                    handleCommand(AppController.cmdReload);
                    return;
                }
                break;
            default:
                super.handleKey(keyCode);
                break;
        }
    }

    public void drawScreen(Graphics g) {
        drawChrome(g);
        if (state == STATE_LOADING) { //progress
            if (imageLoader != null && imageLoader.getPixels() != null) {
                g.drawRGB(imageLoader.getPixels(), 0, AppController.screenWidth, AppController.originX,
                        AppController.originY, AppController.screenWidth, AppController.screenHeight, false);
            }
        } else if (state == STATE_APPLY_IMAGE) {
            if (ImageFilters.getPixelBuffer() != null) {
                g.drawRGB(ImageFilters.getPixelBuffer(), 0, AppController.screenWidth, AppController.originX,
                        AppController.originY, AppController.screenWidth, AppController.screenHeight, false);
                AppController.session.getDocument().drawOverlay(g, AppController.originX, AppController.originY, false, true, true);
            }
        } else if (state == STATE_EDIT_IMAGE) {
            g.drawImage(((StickerView) currentItem).getPreviewImage(),
                    AppController.originX,
                    AppController.originY,
                    20);

            AppController.session.getDocument().drawOverlay(g,
                    AppController.originX,
                    AppController.originY,
                    false, true, true);
        } else if (state != STATE_LOAD_IMAGE_MENU && AppController.session.getDocument() != null && currentView == null) {
            AppController.session.getDocument().setHighlight(state == STATE_STICKERS_LIST);
            AppController.session.getDocument().draw(g, AppController.originX,
                    AppController.originY, true,
                    state != STATE_EDIT_IMAGE,
                    state != STATE_EDIT_IMAGE);
            AppController.session.getDocument().setHighlight(false);
        }

        g.setColor(0xFFFFFF);

        drawContent(g);
    }

    private boolean openPicker() {
        AppController.picker = new CameraCapture(getCanvas());
        return AppController.picker.open();
    }

    private boolean applyPickedImage() {
        // A null image means nothing was captured, and the caller returns to the main menu.
        Image picImg = AppController.picker.getImage();
        if (picImg == null) {
            return false;
        }
        setImage(picImg);
        setLeftRightCommands(AppController.cmdOk, AppController.cmdRetake);
        AppController.repaintScreen();
        return true;
    }

    public void setImage(Image img) {
        // Any existing items are removed so the captured image becomes the only base item.
        if (!AppController.session.getDocument().getItems().isEmpty()) {
            AppController.session.getDocument().getItems().removeAllElements();
            currentItem = null;
            currentItem = AppController.session.getDocument().addImage(img);
        } else {
            currentItem = AppController.session.getDocument().addImage(img);
        }
    }

    /**
     * sel chooses the sprite kind: 0 plain, 1 framed, 2 banner. Banners fill from (0,0) with no
     * marker. The others are centred on (cx,cy) with the marker offset by (ox,oy). Any other sel
     * adds nothing.
     */
    private void addSprite(int sel, int cx,
            int cy,
            int w,
            int h,
            int ox,
            int oy,
            int n0) {
        Sprite item = null;
        int idx = n0;

        String name = AppController.session.getDocument().getSpriteName(idx);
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
        if (sel < 2) {
            item.setSize(w, h);
            item.setPosition(cx - w / 2, cy - h / 2);
            item.markerX = cx + ox;
            item.markerY = cy + oy;
        }
        item.setName(name);
        AppController.session.getDocument().getSprites().addElement(item);
        // stickerId is the running count within one layoutItems call, so ids start at 1.
        itemIndex++;
        item.stickerId = itemIndex;
    }

    /**
     * Layout numbers 1 to 8 map to sprite arrangements. Any other value adds no sprites but is
     * still stored as the layout. For example, with a 240 pixel screen, layout 6 places a plain
     * sprite centred at (60,20) and a framed one at (180,80).
     */
    public void layoutItems(int cols) {
        itemIndex = 0;
        int w;
        w = AppController.screenWidth / 2;
        switch (cols) {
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
                addSprite(1, AppController.screenWidth - w / 2, 80, w, 33, 15, 45, 1);
                break;
            case 7:
                addSprite(0, w / 2, 20, w, 33, -15, 45, 0);
                addSprite(0, AppController.screenWidth - w / 2, 80, w, 33, 15, 45, 1);
                break;
            case 8:
                addSprite(1, w / 2, 20, w, 33, -15, 45, 0);
                addSprite(1, AppController.screenWidth - w / 2, 80, w, 33, 15, 45, 1);
                break;
            default:
                break;
        }
        AppController.session.getDocument().layout = cols;
    }

    public void updateContent() {
        AppController.cmdReload.visible = false;
        if (listPanel != null) {
            // The reload command is shown only past the first three entries of the filters list.
            if (state == STATE_FILTERS_LIST && listPanel.getSelectedIndex() > 2) {
                AppController.cmdReload.visible = true;
            }
        }
    }

    /**
     * Dropping the list or edit panel before re-entering the same state forces setState to rebuild
     * it.
     */
    public void refresh() {
        if (state == STATE_FILTERS_LIST) {
            listPanel = null;
        } else if (state == STATE_EDIT_LIST) {
            editPanel = null;
        }
        setState(state);
    }

    /**
     * Mode 0 opens the main menu, 1 the edit list (only if there are items), 2 the stickers list
     * and 3 the layout picker. All panels are dropped first, so each mode starts fresh.
     */
    public void enterMode(int mode,
            boolean setMainMode) {
        if (AppController.picker != null) {
            AppController.picker.close();
        }
        editPanel = null;
        listPanel = null;
        zoomPanel = null;
        rotatePanel = null;
        if (setMainMode) {
            returnToEdit = true;
        }
        switch (mode) {
            case 0:
                setState(STATE_MAIN_MENU);
                AppController.repaintScreen();
                return;
            case 1:
                if (AppController.session.getDocument().getItems().size() > 0) {
                    setState(STATE_EDIT_LIST);
                    AppController.repaintScreen();
                }
                return;
            case 2:
                replaceMode = false;
                setState(STATE_STICKERS_LIST);
                AppController.repaintScreen();
                return;
            case 3:
                setState(STATE_ZOOM_CELL);
                AppController.repaintScreen();
                return;
            default:
                return;
        }
    }

    /**
     * The thumbnail is tried first because it is cheap. Only the placeholder or a null result
     * triggers the full scaled decode.
     */
    public void loadImage(String fullPath) {
        Image img = ThumbExtractor.loadThumb(fullPath);
        if (img == AppController.placeholderImage || img == null) {
            System.gc();
            try {
                // The state is set directly rather than through setState, so drawScreen paints
                // imageLoader's partial pixels while the decode runs.
                state = STATE_LOADING;
                // This assumes currentView is not null at this point. When called from the rotate
                // editor it is rotatePanel.
                currentView.destroy();
                imageLoader = new CodecHelper();
                img = FileNet.loadImageScaled(fullPath,
                        AppController.screenWidth,
                        AppController.screenHeight,
                        imageLoader);
                scaleAndSetImage(img);
                imageLoader = null;
                System.gc();
            } catch (OutOfMemoryError omm) {
                System.out.println("OutOfMemoryError " + omm.getMessage());
                return;
            } catch (Exception e2) {
                System.out.println("e2 " + e2.getClass().getName());
                System.out.println("e2 " + e2.getMessage());
                return;
            }
        } else {
            scaleAndSetImage(img);
        }
    }

    /**
     * Fits the image to exactly screenWidth x screenHeight by scaling it to cover the screen and
     * cropping the centre. A null image returns without touching the document; any exception is
     * logged and leaves the current items as they were.
     */
    public void scaleAndSetImage(Image img) {
        try {
            if (img == null) {
                return;
            }
            int w = img.getWidth();
            int h = img.getHeight();
            // scale to cover the screen, then crop the centre
            if (w != AppController.screenWidth || h != AppController.screenHeight) {
                int dw = AppController.screenWidth;
                int dh = AppController.screenHeight;
                // Only one axis is scaled off the source aspect; the other stays at the screen
                // size. On a 240x320 screen a 640x480 source gives dw = 640*240/480 = 320 and dh =
                // 320, so the crop takes x from 40 to 280.
                if (w >= h) {
                    dw = (w * AppController.screenWidth) / h;
                } else {
                    // A portrait 480x640 source on a 240x320 screen gives dh = 640*320/480 = 426
                    // and dw = 240. The crop then starts at y = (426-320)/2 = 53.
                    dh = (h * AppController.screenHeight) / w;
                }

                img = ImageScaler.scale(img, dw, dh, 0, true);

                // The crop assumes the scaled image is at least as large as the screen on both
                // axes. If the source aspect makes dw or dh fall below the screen size, the
                // offsets go negative.
                if (img.getWidth() != AppController.screenWidth || img.getHeight() != AppController.screenHeight) {
                    img = Image.createImage(img,
                            (img.getWidth() - AppController.screenWidth) / 2,
                            (img.getHeight() - AppController.screenHeight) / 2,
                            AppController.screenWidth, AppController.screenHeight,
                            0);
                }
            }

            // The document holds a single base image, so the old items are cleared before the new
            // one is added.
            AppController.session.getDocument().getItems().removeAllElements();

            currentItem = AppController.session.getDocument().addImage(img);

        } catch (Exception e3) {
            System.out.println("e3 " + e3.getClass().getName());
            System.out.println("e3 " + e3.getMessage());
        }
    }
}
