/*
 * Keeps the application's shared state in static fields and runs its start-up, screen navigation,
 * menus, composed images, settings and a few network and SMS calls. `setDisplay` must come first,
 * because `pushScreen` and `popScreen` call `display.setCurrent`. `init` then runs `layoutScreen`,
 * `initFolders`, the settings reads, `buildMenus` and the start of the event dispatcher, in that
 * order. `buildImages` and `buildThumbnails` draw with sizes that `layoutScreen` computes, so they
 * depend on it having run. Screens move through a stack of at most four `Presentable`s. Settings
 * are read and written through a new `AutoSaveStore` on each call, and any failure is reported as
 * null or false.
 */
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class AppController extends DeviceInfo {
    /**
     * Frames per document. `init` and `setTvMode` set it from the `framecount` property when
     * `tvEnabled` is true, falling back to 6 below 1; otherwise it is 1.
     */
    public static int frameCount = 6;
    /**
     * Cleared and repopulated by `init` and `showMenuScreen`. Its record count, taken inside
     * `buildMenus`, sets the priorities of `saveProjectCommand` and `exportJpegsCommand`, so it
     * must be populated before `buildMenus` runs.
     */
    public static final MenuModel menuModel = new MenuModel();
    public static final StoryTagHandler storyHandler = new StoryTagHandler();
    /**
     * True only when `tvValue` equals 1000. `tvValue` comes from the `tv` setting, is 0 when that
     * setting is absent, and `setTvMode` writes 1000 or 100 to it.
     */
    public static boolean tvEnabled;
    public static int tvValue;
    /**
     * True only when the `showhelpscreens` setting is a String that parses to 1; a value that does
     * not parse leaves it false.
     */
    public static boolean showHelpScreens = false;
    /**
     * Each Callback is a new object made in `buildMenus`. A forced rebuild replaces every one of
     * them, so any screen still holding an older reference keeps the old object and its old label.
     */
    public static Callback exitCommand;
    public static Callback backMenu;
    public static Callback zoomMenu;
    public static Callback rotateMenu;
    public static Callback selectCommand;
    public static Callback shareMenu;
    public static Callback cancelCommand;
    public static Callback helpMenu;
    public static Callback aboutMenu;
    public static Callback printMenu;
    public static Callback sendMenu;
    public static Callback exitMenu;
    public static Callback settingsCommand;
    public static Callback editMenu;
    public static Callback resetMenu;
    public static Callback helpCommand;
    public static Callback deleteFrameMenu;
    public static Callback moveMenu;
    public static Callback copyMenu;
    public static Callback flipMenu;
    public static Callback moveFrameMenu;
    public static Callback homeCommand;
    public static Callback undoMenu;
    public static Callback redoMenu;
    public static Callback cropAllMenu;
    public static Callback layerMenu;
    public static Callback textColorMenu;
    public static Callback fontMenu;
    public static Callback layerOrderMenu;
    public static Callback outlineMenu;
    public static Callback shadowMenu;
    public static Callback opacityMenu;
    public static Callback newDocumentCommand;
    public static Callback deleteProjectCommand;
    public static Callback optionsMenu;
    public static Callback pageCountMenu;
    public static Callback sliderMenu;
    public static Callback infoCommand;
    public static Callback zoomOutMenu;
    public static Callback panMenu;
    public static Callback syncCommand;
    public static Callback saveProjectCommand;
    public static Callback exportJpegsCommand;
    public static Callback frameSetMenu;
    public static Callback frameCopyMenu;
    public static Callback friendStatusCommand;
    public static Callback mainTabCommand;
    public static Callback editTabCommand;
    public static Callback stickersTabCommand;
    public static Callback addStickerCommand;
    public static Callback browseCommand;
    public static Callback updateCommand;
    public static Callback layoutTabCommand;
    public static Callback frameTopMenu;
    public static Callback frameEditMenu;
    public static Callback frameMainMenu;
    public static Callback frameOptionMenu;
    public static Callback openProjectCommand;
    public static Callback frameSaveMenu;
    public static Callback frameLoadMenu;
    public static Callback frameAltMenu;
    public static Callback deleteAllCommand;
    public static Callback soundMenu;
    public static Callback lightMenu;
    public static Callback nightMenu;
    public static Callback hintMenu;
    public static Callback tipMenu;
    /**
     * Made in `init`, each with its own shareId and flags; `uploadContact` and `loginContact`
     * share shareId 9 and differ only in their flags.
     */
    public static ContactRecord sendContact;
    public static ContactRecord friendStatusContact;
    public static ContactRecord friendContact;
    public static ContactRecord uploadContact;
    public static ContactRecord templateContact;
    public static ContactRecord loginContact;
    /**
     * Vector of Integer sticker ids kept under the `comeks_stickers` setting. On first run four
     * default ids are stored.
     */
    public static Vector stickers;
    public static String fontPath;
    /**
     * Divisor used by `scaleRounded`, changed only through `setScale`. Being shared, the last
     * value set stays in force for every later caller.
     */
    private static int scaleDivisor = 10;
    /**
     * The layout metrics from here through `footerTop` are computed by `layoutScreen`, which
     * `init` runs before anything reads them.
     */
    public static int contentTop;
    public static int contentBottom;
    public static int contentHeight;
    public static int frameY;
    public static int frameW;
    public static int frameH;
    public static int frameX;
    public static int pageMarginY;
    public static int headerY;
    public static int gap;
    public static int thumbW;
    public static int thumbH;
    public static int colCount;
    public static int rowCount;
    public static int gridAreaH;
    public static int sidePad;
    public static int cellPad;
    public static int cellW;
    public static int cellH;
    public static int bottomY;
    /**
     * Set to 0 by most `show*` methods and to `scaleY(15)` by `showPreview`.
     */
    public static int mode;
    public static int footerTop;
    /**
     * These images are composed by `buildImages` and `buildThumbnails` and stay null until those
     * run.
     */
    public static Image addTileImage;
    public static Image plateImage;
    public static Image plateDisabled;
    public static Image bottomRowImage;
    public static Image middleRowImage;
    public static Image topRowImage;
    public static Image welcomeImage;
    public static Image orangeButtonImage;
    public static Image aboutImage2;
    public static Image darkButtonImage;
    public static Image gradientImage;
    public static Image shadowImage;
    public static Image shadowImage2;
    public static Image tabImage;
    public static Image greyTabImage;
    public static Image greyRingImage;
    public static Image orangeRingImage;
    /**
     * `loadImageResource` returns null when the resource is missing, so this icon and the other
     * final icons below may be null.
     */
    public static final Image folderIcon = loadImageResource("/folder_icon.png");
    public static String phoneNumber;
    public static String password;
    public static String senderName;
    public static String senderEmail;
    public static Vector pageVectors;
    public static Vector pageVectors2;
    public static String recipientName;
    public static String untitledName = "Untitled";
    public static Display display;
    /**
     * `pushScreen` keeps at most four entries by dropping the oldest from the bottom, so Back can
     * return at most three screens.
     */
    public static Stack screenStack = new Stack();
    /**
     * Null until `newDocument` or `setTvMode` makes a document; `setTvMode`, `synchronize`,
     * `showMenuScreen` and `openImageEditor` dereference it.
     */
    public static ComicDocument comicDoc = null;
    public static ImageEditorScreen imageEditor;
    public static CameraCapture cameraCapture;
    public static String stripPrefix = "comeks_strip_";
    public static String frameBgPrefix = "frame_background_";
    public static int[] pixelBuffer;
    public static int[] scratchBuffer;
    public static boolean filterLocked = false;
    public static String[] galleryFolders;
    public static boolean flagD = false;
    public static String saveFolder;
    public static String cameraFolder;
    public static String shareFolder;
    public static String exportFolder;
    public static String tempFolder;
    public static String backupFolder;
    public static String stickerFolder;
    public static String templateFolder;
    public static String creditsUrl;
    public static String balanceUrl;
    public static String helpUrl;
    public static String updateUrl;
    public static int tvCounter = 0;
    /**
     * One dispatcher thread. `init` creates and starts a new one, with a fresh `eventQueue`, only
     * when none exists or the old one has stopped running.
     */
    public static EventDispatcher eventDispatcher;
    public static boolean inputLocked = false;
    public static Vector eventQueue;
    public static Vector phoneContacts = null;
    public static boolean contactsLoaded = true;
    /**
     * Upper-case hexadecimal digits, where index n holds the digit for the value n.
     */
    public static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Default frame background colour, replaced by the `frame_bg` setting when `init` finds one.
     */
    public static int frameBgColor = 16777215;
    public static String localeCode = "";
    /**
     * Index into `galleryFolders`. `init` clamps it to 0..1 and then below
     * `galleryFolders.length`.
     */
    public static Integer preferMemCard = new Integer(1);
    public static String stickerQuery;
    /**
     * Pixel offsets read from application properties in `init`; `drawTextFit` adds one of them to
     * y, chosen by the anchor.
     */
    public static int drawTopOffset;
    public static int drawCenterOffset;
    public static int drawBottomOffset;
    /**
     * Start-up stage counter; it holds the last stage `init` reached, 16 when start-up finished.
     */
    public static int initStep = 0;
    // Commands the screens name that have no *Menu pair; built in buildMenus like the others.
    public static Callback cmdOk;
    public static Callback messageCloseCommand;
    public static Callback clearKeyCommand;
    public static Callback loginCommand;
    public static Callback storeCommand;
    public static Callback resumeCommand;
    public static Callback deleteLastCommand;
    public static Callback cmdBackground;
    public static Callback cmdLoadImage;
    public static Callback cmdOpenFile;
    public static Callback cmdCapture;
    public static Callback cmdRetake;
    public static Callback cmdDone;
    public static Callback cmdPrevious;
    public static Callback cmdAddSticker;
    public static Callback cmdLayout;
    public static Callback cmdRefresh;
    public static Callback cmdReload;
    public static Callback cmdPlay;
    public static Callback cmdNext;
    public static Callback sendCommand;
    public static Callback markCommand;
    public static Callback unselectCommand;
    public static Callback manualEntryCommand;
    public static Callback toggleCommand;
    public static Callback paidCommand;
    public static Callback freeCommand;
    public static Callback openCommand;
    public static Callback secondaryCommand;
    public static Callback clickCommand;
    // Server addresses; set by ComeksMIDlet from the application properties (JAD).
    public static String deviceInfoUrl;
    public static String baseUrl;
    public static String uploadUrl;
    public static String postUrl;
    public static String priceUrl;
    public static String smsServiceUrl;
    public static int viewX;
    public static int viewWidth;
    public static int topLineY;
    public static int pageTabsX;
    public static int pageTabsY;
    public static int scrollbarWidth;
    public static int originX;
    public static int rowY;
    public static int minRowY;
    public static boolean editing = true;
    public static Object previewPending = null;
    public static boolean previewEnabled = false;
    public static int activeThreads = 0;
    public static Vector receiverPhones;
    public static Vector receiverNames;
    public static String receiverEmail;
    public static String stripTitle;
    public static Image placeholderImage = null;
    public static final Image bulletIcon = loadImageResource("/bullet_icon.png");
    public static final Image collapsedIcon = loadImageResource("/collapsed_icon.png");
    public static final Image expandedIcon = loadImageResource("/expanded_icon.png");
    public static final Image branchIcon = loadImageResource("/branch_icon.png");
    public static final Image lastBranchIcon = loadImageResource("/last_branch_icon.png");
    public static final Image itemImage = loadImageResource("/item_icon.png");
    public static final Image itemOverlayImage = loadImageResource("/item_overlay_icon.png");
    public static final Image packIcon = loadImageResource("/pack_icon.png");

    /**
     * Runs startup in a fixed order. Each stage bumps initStep so a failure can be traced to a
     * stage. layoutScreen must run before anything that uses thumbW or thumbH, such as the sticker
     * query. initFolders must run before the preferMemCard clamp, which reads galleryFolders.
     */
    public static void init() {
        drawTopOffset = getInt("drawstringtopoffset");
        drawCenterOffset = getInt("drawstringvcenteroffset");
        drawBottomOffset = getInt("drawstringbottomoffset");
        initStep = 1;
        layoutScreen();
        initStep = 2;
        initFolders();
        initStep = 3;
        tvEnabled = false;
        // `getSetting` returns null both for a missing key and for a store failure, so either case
        // gives `tvValue` 0 and TV mode off.
        Integer modeSetting = (Integer)getSetting("tv");
        if (modeSetting != null) {
            tvValue = modeSetting.intValue();
            tvEnabled = tvValue == 1000;
        } else {
            tvEnabled = false;
            tvValue = 0;
        }
        initStep = 4;
        // `tvEnabled` and `tvValue` are settled here, before `buildMenus`, because `buildMenus`
        // adds `moveFrameMenu` only when `tvEnabled` is true and creates `hintMenu` only when
        // `tvValue` is 0.
        if (tvEnabled) {
            frameCount = getInt("framecount");
            if (frameCount < 1) {
                frameCount = 6;
            }
        } else {
            frameCount = 1;
        }
        initStep = 5;
        Integer frameColor = (Integer)getSetting("frame_bg");
        if (frameColor != null) {
            frameBgColor = frameColor.intValue();
        }
        initStep = 6;
        initStep = 7;
        // Populated before `buildMenus` because that method reads `menuModel.getCount()` for two
        // command priorities.
        menuModel.clear();
        menuModel.populateDefaults();
        initStep = 8;
        // Passing false builds the menus only if exitCommand is still null, so a second init keeps
        // the existing Callback objects.
        buildMenus(false);
        initStep = 9;
        fontPath = (String)getSetting("font");
        if (fontPath == null) {
            fontPath = "/medium_145pt.bmf";
        }
        initStep = 10;
        // Example: a stored 5 becomes 1; with only one gallery folder, 1 is not below the length
        // 1, so it drops to 0.
        preferMemCard = (Integer)getSetting("prefer_mem_card");
        if (preferMemCard == null) {
            preferMemCard = new Integer(0);
        }
        if (preferMemCard.intValue() < 0) {
            preferMemCard = new Integer(0);
        }
        if (preferMemCard.intValue() > 1) {
            preferMemCard = new Integer(1);
        }
        if (galleryFolders != null && galleryFolders.length <= preferMemCard.intValue()) {
            preferMemCard = new Integer(galleryFolders.length - 1);
        }
        initStep = 11;
        String showHelp = (String)getSetting("showhelpscreens");
        showHelpScreens = false;
        if (showHelp != null) {
            try {
                if (Integer.parseInt(showHelp) == 1) {
                    showHelpScreens = true;
                }
            } catch (Exception e) {}
        }
        initStep = 12;
        // On first run the setting is absent, so the defaults are written back at once and later
        // runs read the stored Vector.
        stickers = (Vector)getSetting("comeks_stickers");
        if (stickers == null) {
            stickers = new Vector();
            int[] defaultStickers = {78, 113, 114, 115};
            for (int i = 0; i < defaultStickers.length; i++) {
                stickers.addElement(new Integer(defaultStickers[i]));
            }
            saveSetting("comeks_stickers", stickers);
        }
        initStep = 13;
        // One dispatcher thread and its key queue: a second init (start-up runs it twice) keeps
        // them, else the thread waits on a queue that no key reaches.
        if (eventDispatcher == null || !eventDispatcher.running) {
            eventQueue = new Vector();
            inputLocked = false;
            eventDispatcher = new EventDispatcher();
            eventDispatcher.start();
        }
        initStep = 14;
        // Query suffix built from the thumbnail size and locale. For example, thumbW 75, thumbH 88
        // and an empty `localeCode` give `&wi=75&he=88&loc=`. It needs `layoutScreen` to have set
        // thumbW and thumbH.
        stickerQuery = new StringBuffer().append("&wi=").append(thumbW).append("&he=").append(thumbH).append("&loc=").append(localeCode).toString();
        // Contacts are loaded on a background thread only when `nopim` is false and
        // `loadcontactsinbg` is true.
        if (!getBoolean("nopim") && getBoolean("loadcontactsinbg")) {
            new ContactLoaderThread().start();
        }
        initStep = 15;
        // `getStringSetting` gives an empty string, never null, when the key is missing or not a
        // String.
        phoneNumber = getStringSetting("phonenumber");
        password = getStringSetting("password");
        sendContact = new ContactRecord();
        sendContact.shareId = 6;
        sendContact.notifyOnFinish = true;
        sendContact.sendToReceivers = true;
        friendStatusContact = new ContactRecord();
        friendStatusContact.shareId = 7;
        friendStatusContact.needsLogin = true;
        friendContact = new ContactRecord();
        friendContact.shareId = 8;
        friendContact.needsLogin = true;
        friendContact.isRunning = true;
        uploadContact = new ContactRecord();
        uploadContact.shareId = 9;
        uploadContact.formOnly = true;
        templateContact = new ContactRecord();
        templateContact.shareId = 5;
        templateContact.sendToReceivers = true;
        loginContact = new ContactRecord();
        loginContact.shareId = 9;
        loginContact.checkFriendStatus = true;
        initStep = 16;
    }

    /**
     * Switches TV mode, stores the choice and rebuilds the menus with force, so `moveFrameMenu`
     * joins or leaves `frameOptionMenu`. Afterwards `tvValue` is 1000 or 100, never 0, so a later
     * `buildMenus` neither recreates `hintMenu` nor adds it to `optionsMenu`.
     */
    public static void setTvMode(boolean on) {
        tvEnabled = on;
        if (tvEnabled) {
            tvValue = 1000;
        } else {
            tvValue = 100;
        }
        saveSetting("tv", new Integer(tvValue));
        buildMenus(true);
        // The editor is refreshed only when it is the screen on top; otherwise it is left as it
        // is.
        if (currentScreen() == imageEditor) {
            imageEditor.refresh();
        }
        if (on) {
            // As in init, a value below 1 falls back to 6.
            frameCount = getInt("framecount");
            if (frameCount < 1) {
                frameCount = 6;
            }
        } else {
            frameCount = 1;
        }
        // Only frame 0 survives the mode switch: a fresh ComicDocument receives it and every other
        // frame is dropped. `comicDoc` must not be null here.
        Document frame = comicDoc.getFrame(0);
        comicDoc = new ComicDocument();
        comicDoc.replaceFrame(frame, 0);
        comicDoc.setCurrentIndex(0);
    }

    public static void setDisplay(Display d) {
        display = d;
    }

    /**
     * Returns null when no Display has been set or when the stack is empty; otherwise it returns
     * the top entry without removing it.
     */
    public static Presentable currentScreen() {
        if (display == null) {
            return null;
        }
        try {
            return (Presentable)screenStack.peek();
        } catch (EmptyStackException e) {
            return null;
        }
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * Pushes the screen and trims the stack from the bottom; for example, a fifth push drops the
     * first screen. A GameScreen is shown and repainted before it becomes current. This needs
     * `setDisplay` to have run.
     */
    public static void pushScreen(Presentable screen) {
        screenStack.push(screen);
        while (screenStack.size() > 4) {
            screenStack.removeElementAt(0);
        }
        if (screen instanceof GameScreen) {
            ((GameScreen)screen).showDisplay();
            ((GameScreen)screen).requestRepaint();
            ((GameScreen)screen).flushRepaints();
        }
        display.setCurrent(screen.getDisplayable());
    }

    /**
     * Pops the top screen and shows the one beneath it. If the stack is empty, or becomes empty
     * after the pop, the exception is caught and the display keeps showing the popped screen.
     */
    public static void popScreen() {
        try {
            screenStack.pop();
            Presentable screen = (Presentable)screenStack.peek();
            if (screen instanceof GameScreen) {
                ((GameScreen)screen).showDisplay();
                ((GameScreen)screen).requestRepaint();
                ((GameScreen)screen).flushRepaints();
            }
            display.setCurrent(screen.getDisplayable());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The picker is pushed only when it has at least one service entry; otherwise nothing changes
     * on screen.
     */
    public static void showPicker() {
        SmsServiceListScreen picker = new SmsServiceListScreen();
        if (picker.serviceEntries != null && picker.serviceEntries.length > 0) {
            pushScreen(picker);
        }
    }

    public static void newDocument() {
        comicDoc = new ComicDocument();
        comicDoc.setCurrentIndex(0);
        openImageEditor();
    }

    public static void showImageEditor() {
        mode = 0;
        pushScreen(imageEditor);
    }

    /**
     * Creates the editor the first time it is needed and pushes it only when it is not already on
     * top. `onStart` runs on every call, even without a push.
     */
    public static void openImageEditor() {
        if (imageEditor == null) {
            imageEditor = new ImageEditorScreen();
        }
        mode = 0;
        comicDoc.saved = true;
        // A new comic made in the editor keeps one editor on the stack (Back then shows home).
        if (currentScreen() != imageEditor) {
            pushScreen(imageEditor);
        }
        imageEditor.onStart();
    }

    /**
     * Shows localized text 118 with one item labelled from `helpCommand`, so `buildMenus` must
     * have run first.
     */
    public static void showMessageScreen() {
        mode = 0;
        MessageScreen message = new MessageScreen();
        message.showText(LocaleStrings.getString(118));
        message.addItem(helpCommand.getLabel());
        pushScreen(message);
    }

    /**
     * When `showMainMenu` returns false no BrowseScreen is pushed and the editor is asked for
     * screen 6 instead, which needs `imageEditor` to exist.
     */
    public static void showBrowse() {
        mode = 0;
        BrowseScreen browse = new BrowseScreen();
        if (browse.showMainMenu()) {
            pushScreen(browse);
        } else {
            imageEditor.showScreen(6);
        }
    }

    /**
     * Same flow as `showBrowse`: it pushes a BrowseScreen when `showMainMenu` succeeds and
     * otherwise asks the editor for screen 6.
     */
    public static void showCrop() {
        mode = 0;
        BrowseScreen crop = new BrowseScreen();
        if (crop.showMainMenu()) {
            pushScreen(crop);
        } else {
            imageEditor.showScreen(6);
        }
    }

    /**
     * `menuModel` is cleared and repopulated before the new MenuScreen starts, so every visit
     * rebuilds the menu records from their defaults.
     */
    public static void showMenuScreen() {
        mode = 0;
        int nonEmptyPages = 0;
        for (int i = 0; i < comicDoc.getFrameCount(); i++) {
            Document frame = comicDoc.getFrame(i);
            if (!frame.isEmpty()) {
                nonEmptyPages++;
            }
        }
        MenuScreen menu = new MenuScreen();
        menuModel.clear();
        menuModel.populateDefaults();
        menu.onStart();
        pushScreen(menu);
    }

    public static void showXmlList() {
        mode = 0;
        pushScreen(new XmlListScreen());
    }

    /**
     * `mode` becomes `scaleY(15)`; for example, a 320-pixel-high screen gives 15 and a
     * 208-pixel-high screen gives 9.
     */
    public static void showPreview() {
        mode = scaleY(15);
        PreviewCanvas preview = new PreviewCanvas();
        preview.layoutItems();
        pushScreen(preview);
    }

    public static void showSettingsDefault() {
        showSettings(false);
    }

    /**
     * A garbage collection runs before the settings screen is built. After the push the screen is
     * repainted and flushed so it draws at once.
     */
    public static void showSettings(boolean returnToEditor) {
        System.gc();
        SettingsScreen settings = new SettingsScreen(returnToEditor);
        pushScreen(settings);
        settings.requestRepaint();
        settings.flushRepaints();
    }

    // The start menu (MenuScreen) is the home screen.
    public static void showHome() {
        showMenuScreen();
    }

    // Leaves the settings screen for the screen beneath it.
    public static void closeSettings() {
        popScreen();
    }

    public static void showHelp() {
        showMessageScreen();
    }

    public static void startPreview() {
        showPreview();
    }

    // Stores the frame being edited, with its autosave.
    public static void synchronize() {
        comicDoc.getCurrentFrame().saveDocument(true);
        comicDoc.saved = true;
    }

    public static void refresh() {
        showBrowse();
    }

    public static void reset() {
        newDocument();
    }

    public static void clear() {
        showPicker();
    }

    public static void login() {
        loginContact.reset();
    }

    /**
     * Asks the platform to open `updateUrl`; any exception shows localized message 77 instead.
     */
    public static void update() {
        try {
            ComeksMIDlet.midlet.platformRequest(updateUrl);
        } catch (Exception e) {
            GameScreen.showMessage(LocaleStrings.getString(77));
        }
    }

    /**
     * Rebuilds the menus (all of them when force is set) and the composed images, after a language
     * or mode change.
     */
    public static void reloadResources(boolean force) {
        buildMenus(force);
        buildImages();
        buildThumbnails();
    }

    /**
     * True only for non-null arguments with a non-empty prefix that starts the number. For
     * example, `("+44123", "+44")` gives true and an empty prefix gives false.
     */
    public static boolean matchesNumber(String number, String prefix) {
        return number != null && prefix != null && prefix.length() > 0 && number.startsWith(prefix);
    }

    /**
     * Repaints the top screen only when it is a GameScreen; other screens and an empty stack are
     * left alone.
     */
    public static void repaintScreen() {
        Presentable screen = currentScreen();
        if (screen instanceof GameScreen) {
            ((GameScreen)screen).requestRepaint();
            ((GameScreen)screen).flushRepaints();
        }
    }

    /**
     * Without force it returns as soon as `exitCommand` exists. With force every Callback is made
     * again from the current locale strings. Children are created before the `addChild` calls that
     * attach them, and `optionsMenu` is assembled last.
     */
    public static void buildMenus(boolean force) {
        if (!force && exitCommand != null) {
            return;
        }
        exitCommand = new Callback(LocaleStrings.getString(21), Command.EXIT, 0, LocaleStrings.getString(305));
        backMenu = new Callback(LocaleStrings.getString(7), Command.BACK, 0);
        zoomMenu = new Callback(LocaleStrings.getString(16), Command.ITEM, 0);
        rotateMenu = new Callback(LocaleStrings.getString(4), Command.ITEM, 0);
        selectCommand = new Callback(LocaleStrings.getString(39), Command.ITEM, 0);
        shareMenu = new Callback(LocaleStrings.getString(18), Command.ITEM, 0);
        cancelCommand = new Callback(LocaleStrings.getString(9), Command.ITEM, 0);
        helpMenu = new Callback(LocaleStrings.getString(41), Command.ITEM, 0);
        aboutMenu = new Callback(LocaleStrings.getString(38), Command.ITEM, 0);
        printMenu = new Callback(LocaleStrings.getString(28), Command.ITEM, 0);
        exitMenu = new Callback(LocaleStrings.getString(53), Command.ITEM, 0);
        sendMenu = new Callback(LocaleStrings.getString(8), Command.ITEM, 0);
        settingsCommand = new Callback(LocaleStrings.getString(307), Command.ITEM, 0);
        editMenu = new Callback(LocaleStrings.getString(10), Command.ITEM, 0);
        resetMenu = new Callback(LocaleStrings.getString(56), Command.ITEM, 0);
        homeCommand = new Callback(LocaleStrings.getString(31), Command.ITEM, 0);
        undoMenu = new Callback(LocaleStrings.getString(167), Command.ITEM, 0);
        redoMenu = new Callback(LocaleStrings.getString(181), Command.ITEM, 0);
        helpCommand = new Callback(LocaleStrings.getString(25), Command.ITEM, 0);
        deleteFrameMenu = new Callback(LocaleStrings.getString(5), 8, 0, true);
        moveMenu = new Callback(LocaleStrings.getString(19), Command.ITEM, 0);
        copyMenu = new Callback(LocaleStrings.getString(26), Command.ITEM, 0);
        flipMenu = new Callback(LocaleStrings.getString(50), Command.ITEM, 0);
        moveFrameMenu = new Callback(LocaleStrings.getString(14), Command.ITEM, 0, LocaleStrings.getString(69));
        soundMenu = new Callback(LocaleStrings.getString(22), Command.ITEM, 0);
        lightMenu = new Callback(LocaleStrings.getString(34), Command.ITEM, 0);
        nightMenu = new Callback(LocaleStrings.getString(57), Command.ITEM, 0);
        cropAllMenu = new Callback(LocaleStrings.getString(330), Command.ITEM, 0);
        layerMenu = new Callback(LocaleStrings.getString(59), Command.ITEM, 0);
        textColorMenu = new Callback(LocaleStrings.getString(60), Command.ITEM, 0);
        fontMenu = new Callback(LocaleStrings.getString(20), Command.ITEM, 0);
        layerOrderMenu = new Callback(LocaleStrings.getString(331), Command.ITEM, 0);
        outlineMenu = new Callback(LocaleStrings.getString(61), Command.ITEM, 0);
        shadowMenu = new Callback(LocaleStrings.getString(29), Command.ITEM, 0);
        opacityMenu = new Callback(LocaleStrings.getString(52), Command.ITEM, 0);
        newDocumentCommand = new Callback(LocaleStrings.getString(15), Command.ITEM, 0, LocaleStrings.getString(67));
        deleteProjectCommand = new Callback("", Command.ITEM, 0, LocaleStrings.getString(65));
        optionsMenu = new Callback(LocaleStrings.getString(32), Command.ITEM, 0);
        pageCountMenu = new Callback(LocaleStrings.getString(364), Command.ITEM, 0);
        sliderMenu = new Callback(LocaleStrings.getString(219), Command.ITEM, 0);
        infoCommand = new Callback(LocaleStrings.getString(373), Command.ITEM, 0);
        zoomOutMenu = new Callback(LocaleStrings.getString(374), Command.ITEM, 0);
        panMenu = new Callback(LocaleStrings.getString(352), Command.ITEM, 0);
        syncCommand = new Callback(LocaleStrings.getString(361), Command.ITEM, 0);
        // Priorities sit one apart. For example, a model with 5 records gives 4 for saving the
        // project and 5 for exporting.
        saveProjectCommand = new Callback(LocaleStrings.getString(357), Command.ITEM, menuModel.getCount() - 1);
        exportJpegsCommand = new Callback(LocaleStrings.getString(358), Command.ITEM, menuModel.getCount() - 0);
        frameSetMenu = new Callback(LocaleStrings.getString(6), Command.ITEM, 0);
        frameCopyMenu = new Callback(LocaleStrings.getString(339), Command.ITEM, 0);
        friendStatusCommand = new Callback(LocaleStrings.getString(55), Command.ITEM, 0);
        // The four tab commands carry a leading number, from "1 " to "4 ", before their localized
        // label.
        mainTabCommand = new Callback(new StringBuffer().append("1 ").append(LocaleStrings.getString(179)).toString(), Command.ITEM, 0);
        editTabCommand = new Callback(new StringBuffer().append("2 ").append(LocaleStrings.getString(173)).toString(), Command.ITEM, 0);
        stickersTabCommand = new Callback(new StringBuffer().append("3 ").append(LocaleStrings.getString(174)).toString(), Command.ITEM, 0);
        layoutTabCommand = new Callback(new StringBuffer().append("4 ").append(LocaleStrings.getString(171)).toString(), Command.ITEM, 0);
        frameEditMenu = new Callback(LocaleStrings.getString(378), Command.ITEM, 0);
        frameEditMenu.addChild(newDocumentCommand);
        // Their priorities point at MenuModel's last two records (save project, export JPEGs),
        // which MenuModel leaves out on "nofile" devices.
        if (!getBoolean("nofile")) {
            frameEditMenu.addChild(saveProjectCommand);
            frameEditMenu.addChild(exportJpegsCommand);
        }
        frameEditMenu.addChild(homeCommand);
        frameEditMenu.addChild(settingsCommand);
        frameEditMenu.addChild(helpCommand);
        frameEditMenu.addChild(infoCommand);
        frameMainMenu = new Callback(LocaleStrings.getString(199), Command.ITEM, 0);
        frameMainMenu.addChild(friendStatusCommand);
        frameMainMenu.addChild(frameSetMenu);
        frameMainMenu.addChild(frameCopyMenu);
        frameOptionMenu = new Callback(LocaleStrings.getString(18), Command.ITEM, 0);
        frameOptionMenu.addChild(mainTabCommand);
        frameOptionMenu.addChild(editTabCommand);
        frameOptionMenu.addChild(stickersTabCommand);
        frameOptionMenu.addChild(layoutTabCommand);
        frameOptionMenu.addChild(deleteFrameMenu);
        // `moveFrameMenu` is added only in TV mode, so it is absent from the frame options
        // otherwise.
        if (tvEnabled) {
            frameOptionMenu.addChild(moveFrameMenu);
        }
        addStickerCommand = new Callback(LocaleStrings.getString(306), Command.ITEM, 0);
        browseCommand = new Callback(LocaleStrings.getString(24), Command.ITEM, 0);
        updateCommand = new Callback(LocaleStrings.getString(262), Command.ITEM, 0);
        openProjectCommand = new Callback(LocaleStrings.getString(13), Command.ITEM, 0, LocaleStrings.getString(63));
        deleteAllCommand = new Callback("", Command.ITEM, 0, LocaleStrings.getString(382));
        frameSaveMenu = new Callback(LocaleStrings.getString(294), Command.ITEM, 0);
        frameSaveMenu.addChild(addStickerCommand);
        frameSaveMenu.addChild(browseCommand);
        frameSaveMenu.addChild(updateCommand);
        frameSaveMenu.addChild(openProjectCommand);
        frameLoadMenu = new Callback(LocaleStrings.getString(332), Command.ITEM, 0);
        frameAltMenu = new Callback(LocaleStrings.getString(337), Command.ITEM, 0);
        frameTopMenu = new Callback(LocaleStrings.getString(375), Command.ITEM, 0);
        frameTopMenu.addChild(syncCommand);
        frameTopMenu.addChild(panMenu);
        frameTopMenu.addChild(frameAltMenu);
        // `hintMenu` is created only when `tvValue` is 0; otherwise it keeps whatever value it had
        // before, which may be null.
        if (tvValue == 0) {
            hintMenu = new Callback(LocaleStrings.getString(308), 8, 0);
        }
        tipMenu = new Callback(LocaleStrings.getString(308), 8, 0);
        // No label is known for these; label 4 is the OK text drawn for the popup (GameScreen).
        cmdOk = new Callback(LocaleStrings.getString(4), Command.ITEM, 0);
        messageCloseCommand = new Callback("", Command.ITEM, 0);
        clearKeyCommand = new Callback("", Command.ITEM, 0);
        loginCommand = new Callback("", Command.ITEM, 0);
        storeCommand = new Callback("", Command.ITEM, 0);
        resumeCommand = new Callback("", Command.ITEM, 0);
        deleteLastCommand = new Callback("", Command.ITEM, 0);
        cmdBackground = new Callback("", Command.ITEM, 0);
        cmdLoadImage = new Callback("", Command.ITEM, 0);
        cmdOpenFile = new Callback("", Command.ITEM, 0);
        cmdCapture = new Callback("", Command.ITEM, 0);
        cmdRetake = new Callback("", Command.ITEM, 0);
        cmdDone = new Callback("", Command.ITEM, 0);
        cmdPrevious = new Callback("", Command.ITEM, 0);
        cmdAddSticker = new Callback("", Command.ITEM, 0);
        cmdLayout = new Callback("", Command.ITEM, 0);
        cmdRefresh = new Callback("", Command.ITEM, 0);
        cmdReload = new Callback("", Command.ITEM, 0);
        cmdPlay = new Callback("", Command.ITEM, 0);
        cmdNext = new Callback("", Command.ITEM, 0);
        sendCommand = new Callback("", Command.ITEM, 0);
        markCommand = new Callback("", Command.ITEM, 0);
        unselectCommand = new Callback("", Command.ITEM, 0);
        manualEntryCommand = new Callback("", Command.ITEM, 0);
        toggleCommand = new Callback("", Command.ITEM, 0);
        paidCommand = new Callback("", Command.ITEM, 0);
        freeCommand = new Callback("", Command.ITEM, 0);
        openCommand = new Callback("", Command.ITEM, 0);
        secondaryCommand = new Callback("", Command.ITEM, 0);
        clickCommand = new Callback("", Command.ITEM, 0);
        // `resumeCommand` starts disabled each time the menus are built.
        resumeCommand.enabled = false;
        optionsMenu.addChild(frameEditMenu);
        optionsMenu.addChild(frameOptionMenu);
        optionsMenu.addChild(frameSaveMenu);
        optionsMenu.addChild(frameMainMenu);
        optionsMenu.addChild(frameTopMenu);
        // Uses the same `tvValue` test as the `hintMenu` creation above, so a `hintMenu` is added
        // only on a build that created one.
        if (tvValue == 0) {
            optionsMenu.addChild(hintMenu);
        }
        optionsMenu.addChild(frameLoadMenu);
        // exitCommand is added last, so it is always the final child of optionsMenu.
        optionsMenu.addChild(exitCommand);
    }

    /**
     * Composes the plate and row images once. Later calls, including those from `reloadResources`,
     * return at once while `plateImage` exists. Each image is built by `begin`, then colour and
     * drawing calls, then `finish`, in that order. The method is synchronized, so two threads
     * calling it run one at a time.
     */
    public static synchronized void buildImages() {
        if (plateImage != null) {
            return;
        }
        // With divisor 10 and a 240-pixel-wide screen, `scaleRounded(2210)` is 221 and
        // `scaleRounded(2110)` is 211.
        setScale(10);
        int borderThickness = 60;
        ImageComposer.begin(scaleRounded(2210), scaleY(24));
        ImageComposer.setColors(new GradientShader(-41216), new GradientShader(-41216), new GradientShader(16736000));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(24), borderThickness, 0, 0);
        ImageComposer.setColors(new GradientShader(-1140870567, -1996523727, 0, 12, 90), new GradientShader(16736000), new GradientShader(16736000));
        ImageComposer.drawRoundRect(scaleRounded(2110), scaleY(12), borderThickness, 5, 0);
        plateImage = ImageComposer.finish();
        ImageComposer.begin(scaleRounded(2210), scaleY(24));
        ImageComposer.setColors(new GradientShader(-8947849), new GradientShader(-8947849), new GradientShader(7829367));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(24), borderThickness, 0, 0);
        ImageComposer.setColors(new GradientShader(-1146443094, -2005436553, 0, 12, 90), new GradientShader(-2005436553), new GradientShader(7829367));
        ImageComposer.drawRoundRect(scaleRounded(2110), scaleY(12), borderThickness, 5, 0);
        plateDisabled = ImageComposer.finish();
        setScale(10);
        ImageComposer.begin(scaleRounded(2210), scaleY(24));
        ImageComposer.setColors(new GradientShader(-8947849), new GradientShader(-8947849), new GradientShader(0));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(24), borderThickness, 0, 0);
        ImageComposer.setColors(new GradientShader(-8947849), new GradientShader(-8947849), new GradientShader(-8947849));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(13), 0, 0, scaleY(12));
        ImageComposer.setColors(new GradientShader(-1146443094, -2005436553, 0, 12, 90), new GradientShader(-2005436553), new GradientShader(7829367));
        ImageComposer.drawRoundRect(scaleRounded(2110), scaleY(12), borderThickness, scaleRounded(50), 0);
        topRowImage = ImageComposer.finish();
        ImageComposer.begin(scaleRounded(2210), scaleY(24));
        ImageComposer.setColors(new GradientShader(-8947849), new GradientShader(-8947849), new GradientShader(7829367));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(24), borderThickness, 0, 0);
        ImageComposer.setColors(new GradientShader(-8947849), new GradientShader(-8947849), new GradientShader(-8947849));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(12), 0, 0, 0);
        bottomRowImage = ImageComposer.finish();
        ImageComposer.begin(scaleRounded(2210), scaleY(24));
        ImageComposer.setColors(new GradientShader(-8947849), new GradientShader(-8947849), new GradientShader(-8947849));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(24), 0, 0, 0);
        middleRowImage = ImageComposer.finish();
        // The divisor stays 40 after this method returns; `buildThumbnails` sets it back to 10
        // before its own `scaleRounded` calls.
        setScale(40);
        // The gradient strip is as wide as the screen and `contentTop` high, so it needs
        // `layoutScreen` to have run.
        ImageComposer.begin(forcedWidth, contentTop);
        ImageComposer.setGradient(new GradientShader(-10658467, -16777216, 0, contentTop / 2, 90));
        ImageComposer.fillBackground();
        ImageComposer.setColors(new GradientShader(-5066062), new GradientShader(-5066062), new GradientShader(11711154));
        gradientImage = ImageComposer.finish();
        System.gc();
    }

    /**
     * Rebuilds every thumbnail-sized image on each call, after making sure `buildImages` has
     * produced `plateImage`. The sizes come from thumbW, thumbH, `forcedWidth` and the title font
     * height.
     */
    public static void buildThumbnails() {
        if (plateImage == null) {
            buildImages();
        }
        setScale(10);
        ImageComposer.begin(forcedWidth, scaleY(24));
        ImageComposer.setBackground(new GradientShader(-15527149));
        // Centres the plate horizontally on a strip as wide as the screen.
        ImageComposer.drawImage(plateImage, (forcedWidth - plateImage.getWidth()) / 2, 0);
        welcomeImage = ImageComposer.finish();
        Image outerRing = ImageComposer.createRoundRect(thumbW, thumbH, 30, new GradientShader(-33024), new GradientShader(-33024), new GradientShader(-15527149));
        Image innerRing = ImageComposer.createRoundRect(thumbW - 6, thumbH - 6, 20, new GradientShader(-16777216), new GradientShader(-855671040), new GradientShader(0));
        // The inner shape is 6 pixels smaller in each dimension. At a width of 240,
        // `scaleRounded(30)` is 3, which leaves an equal 3-pixel ring on every side.
        orangeRingImage = ImageComposer.overlay(outerRing, innerRing, scaleRounded(30), scaleRounded(30));
        outerRing = ImageComposer.createRoundRect(thumbW, thumbH, 30, new GradientShader(-10066330), new GradientShader(-10066330), new GradientShader(-15527149));
        innerRing = ImageComposer.createRoundRect(thumbW - 6, thumbH - 6, 20, new GradientShader(-16777216), new GradientShader(-865704346), new GradientShader(0));
        greyRingImage = ImageComposer.overlay(outerRing, innerRing, scaleRounded(30), scaleRounded(30));
        ImageComposer.begin(thumbW, thumbH);
        ImageComposer.setColors(new GradientShader(0), new GradientShader(0), new GradientShader(872415231));
        ImageComposer.drawRoundRect(scaleRounded(2000), scaleRounded(1200), 100, scaleRounded(-1200), scaleRounded(-600));
        ImageComposer.fillRegion(new GradientShader(872415231), scaleRounded(0), scaleRounded(600), scaleRounded(770), scaleRounded(200));
        Image rect = ImageComposer.finish();
        shadowImage2 = ImageComposer.blend(rect, greyRingImage, scaleRounded(0), scaleRounded(0));
        shadowImage = ImageComposer.blend(rect, orangeRingImage, scaleRounded(0), scaleRounded(0));
        // The strip is one title-font line plus 2 pixels high and is drawn at the foot of a
        // thumbnail. For example, thumbH 88 and a font height of 14 put it at y 72, so it ends at
        // row 88.
        Image greyTabStrip = ImageComposer.createRoundRect(thumbW, getTitleFont().getHeight() + 2, 90, new GradientShader(-10066330), new GradientShader(-10066330), new GradientShader(-15527149));
        ImageComposer.begin(thumbW, thumbH);
        ImageComposer.drawImage(greyTabStrip, 0, thumbH - 2 - getTitleFont().getHeight());
        greyTabImage = ImageComposer.finish();
        Image orangeTabStrip = ImageComposer.createRoundRect(thumbW, getTitleFont().getHeight() + 2, 90, new GradientShader(-33024), new GradientShader(-33024), new GradientShader(-15527149));
        ImageComposer.begin(thumbW, thumbH);
        ImageComposer.drawImage(orangeTabStrip, 0, thumbH - 2 - getTitleFont().getHeight());
        tabImage = ImageComposer.finish();
        Image iconBack = ImageComposer.createRoundRect(scaleRounded(400), scaleRounded(400), 100, new GradientShader(-10066330), new GradientShader(-10066330), new GradientShader(6710886));
        Image diagonalBar = ImageScaler.transform(ImageComposer.createRoundRect(scaleRounded(320), scaleRounded(40), 80, new GradientShader(-65281), new GradientShader(-65281), new GradientShader(-16777216)), new ImageScaler(), scaleRounded(350), scaleRounded(50), 45, true, true);
        // Stacks three images: the orange square sits inside the grey back at offset
        // `scaleRounded(40)`, and the transformed bar sits on the square at `scaleRounded(10)`.
        Image tileIcon = ImageComposer.overlay(iconBack, ImageComposer.overlay(ImageComposer.createRoundRect(scaleRounded(320), scaleRounded(320), 100, new GradientShader(-33024), new GradientShader(-33024), new GradientShader(16744192)), diagonalBar, scaleRounded(10), scaleRounded(10)), scaleRounded(40), scaleRounded(40));
        ImageComposer.begin(thumbW, thumbH);
        // Centres the finished icon inside a thumbnail-sized image to make the add tile.
        ImageComposer.drawImage(tileIcon, (thumbW - tileIcon.getWidth()) / 2, (thumbH - tileIcon.getHeight()) / 2);
        addTileImage = ImageComposer.finish();
        ImageComposer.begin(scaleRounded(2210), scaleY(40));
        ImageComposer.setColors(new GradientShader(-12632257), new GradientShader(-12632257), new GradientShader(0));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(40), 100, 0, 0);
        ImageComposer.setColors(new GradientShader(-41216), new GradientShader(-41216), new GradientShader(16736000));
        ImageComposer.drawRoundRect(scaleRounded(2140), scaleY(34), 100, 3, 3);
        ImageComposer.setColors(new GradientShader(-1140870567, -1996523727, 0, 12, 90), new GradientShader(16736000), new GradientShader(16736000));
        ImageComposer.drawRoundRect(scaleRounded(2060), scaleY(20), 100, 7, 2);
        orangeButtonImage = ImageComposer.finish();
        // Centres the orange button on a strip as wide as the screen, in the same way as
        // `welcomeImage`.
        ImageComposer.begin(forcedWidth, scaleY(40));
        ImageComposer.setBackground(new GradientShader(-15527149));
        ImageComposer.drawImage(orangeButtonImage, (forcedWidth - orangeButtonImage.getWidth()) / 2, 0);
        aboutImage2 = ImageComposer.finish();
        ImageComposer.begin(scaleRounded(2210), scaleY(36));
        ImageComposer.setColors(new GradientShader(-12632257), new GradientShader(-12632257), new GradientShader(0));
        ImageComposer.drawRoundRect(scaleRounded(2210), scaleY(36), 100, 0, 0);
        ImageComposer.setColors(new GradientShader(-16777216), new GradientShader(-16777216), new GradientShader(0));
        ImageComposer.drawRoundRect(scaleRounded(2160), scaleY(31), 100, 2, 2);
        ImageComposer.setColors(new GradientShader(865704345, -16777216, 0, scaleRounded(80), 90), new GradientShader(0), new GradientShader(0));
        ImageComposer.drawRoundRect(scaleRounded(2060), scaleY(18), 100, 7, 1);
        darkButtonImage = ImageComposer.finish();
        System.gc();
    }

    // Horizontal scale of value, divided by the current scale divisor and rounded
    public static int scaleRounded(int value) {
        // Rounds the scaled value up only when the remainder is more than half the divisor. For
        // example, with width 128 and divisor 10, `scaleX(2210)` is 1178, remainder 8, giving 118.
        // A remainder of exactly 5 rounds down.
        if (scaleX(value) % scaleDivisor > scaleDivisor / 2) {
            return scaleX(value) / scaleDivisor + 1;
        }
        return scaleX(value) / scaleDivisor;
    }

    public static void setScale(int scale) {
        scaleDivisor = scale;
    }

    /**
     * Scales against a 240-pixel reference width with integer division. For example, a 176-pixel
     * width gives `scaleX(5)` = 880/240 = 3.
     */
    public static int scaleX(int value) {
        return forcedWidth * value / 240;
    }

    /**
     * Scales against a 320-pixel reference height. For example, `forcedHeight` 208 gives
     * `scaleY(24)` = 4992/320 = 15.
     */
    public static int scaleY(int value) {
        return forcedHeight * value / 320;
    }

    /**
     * The small plain proportional font; its height differs between devices, and `layoutScreen`
     * and `buildThumbnails` size rows from it.
     */
    public static Font getTitleFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static Font getBoldFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    /**
     * A missing or unreadable resource makes `Image.createImage` throw IOException, which is
     * turned into a null result.
     */
    public static Image loadImageResource(String resourcePath) {
        Image loaded = null;
        try {
            loaded = Image.createImage(resourcePath);
        } catch (IOException e) {
            loaded = null;
        }
        return loaded;
    }

    public static void showError(String message) {
        GameScreen.showMessage(message);
    }

    /**
     * Stores one value under its key in a fresh AutoSaveStore. Any exception is swallowed and
     * reported only as false.
     */
    public static boolean saveSetting(String key, Object value) {
        try {
            AutoSaveStore store = new AutoSaveStore();
            store.save(value, key);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the stored String, or an empty string when the value is missing, failed to load or
     * is of another type.
     */
    public static String getStringSetting(String key) {
        Object value = getSetting(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String)value;
        }
        return "";
    }

    /**
     * Loads one key from a fresh AutoSaveStore. Any failure gives null, the same result as a
     * missing key.
     */
    public static Object getSetting(String key) {
        try {
            AutoSaveStore store = new AutoSaveStore();
            return store.load(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Derives every layout metric from the screen size and title font. For example, at 240×320
     * with a 14-pixel font: headerY 16, contentTop 20, bottomY 292, contentBottom 288, frameY 69,
     * thumbW 75, thumbH 88 and cellW 73. The frame is a fixed 170×170, centred horizontally.
     */
    public static void layoutScreen() {
        frameW = 170;
        frameH = 170;
        frameX = (forcedWidth - frameW) / 2;
        pageMarginY = scaleX(5);
        mode = 0;
        sidePad = scaleX(3);
        switch (forcedHeight) {
            default: {
                headerY = getTitleFont().getHeight() + 2;
                contentTop = headerY + 4;
                bottomY = forcedHeight - 2 * getTitleFont().getHeight();
                footerTop = bottomY - 2;
                contentBottom = footerTop - 2;
                break;
            }
            // Screens exactly 208 pixels high get no header gap and 1-pixel spacing. The case is
            // last, so the missing `break` lets nothing fall through.
            case 208: {
                headerY = 0;
                contentTop = headerY + 1;
                bottomY = forcedHeight - 2 * getTitleFont().getHeight() + 1;
                footerTop = bottomY - 1;
                contentBottom = footerTop - 1;
            }
        }
        contentHeight = contentBottom - contentTop;
        viewX = sidePad;
        viewWidth = forcedWidth - 2 * viewX;
        topLineY = 0;
        pageTabsX = 0;
        pageTabsY = headerY;
        scrollbarWidth = scaleX(4);
        minRowY = contentTop;
        rowY = contentTop + scaleY(15);
        frameY = contentTop + (contentHeight - frameH) / 2;
        gap = 2;
        originX = sidePad + gap;
        gridAreaH = bottomY - headerY - 2 * gap;
        colCount = 3;
        rowCount = 3;
        // Three columns across the width after the side padding and four gaps, and three rows in
        // the grid height. Each thumbnail is clamped to the frame size.
        thumbW = (forcedWidth - 2 * sidePad - (colCount + 1) * gap) / colCount;
        thumbH = (gridAreaH - (rowCount + 1) * gap) / rowCount;
        if (thumbW > frameW) {
            thumbW = frameW;
        }
        if (thumbH > frameH) {
            thumbH = frameH;
        }
        cellPad = 6;
        // `cellPad` 6 takes 20 pixels in all; a 240-pixel width gives cells (240-20)/3 = 73 wide,
        // and `cellH` uses the width too, so cells are square.
        cellW = (forcedWidth - (4 * cellPad - 4)) / 3;
        cellH = (forcedWidth - (4 * cellPad - 4)) / 3;
    }

    /**
     * Gallery folders come from the `galleryfolders` property, split on spaces, or default to the
     * photos folder. Only the first entry is resolved: when it starts with "fileconn" it is
     * replaced by the system property of that name.
     */
    private static void initFolders() {
        if (getProperty("galleryfolders") == null) {
            galleryFolders = new String[1];
            galleryFolders[0] = "fileconn.dir.photos";
        } else {
            galleryFolders = split(getProperty("galleryfolders"), " ");
        }
        if (galleryFolders.length > 0 && galleryFolders[0].startsWith("fileconn")) {
            galleryFolders[0] = System.getProperty(galleryFolders[0]);
        }
        // The save folder falls back to the first gallery folder. A "fileconn" name is resolved
        // through system properties; if that gives null, the `savefoldernoprivate` property is
        // used and resolved the same way.
        saveFolder = getProperty("savefolder");
        if (saveFolder == null) {
            saveFolder = galleryFolders[0];
        } else if (saveFolder.startsWith("fileconn")) {
            saveFolder = System.getProperty(saveFolder);
            if (saveFolder == null) {
                saveFolder = getProperty("savefoldernoprivate");
                if (saveFolder.startsWith("fileconn")) {
                    saveFolder = System.getProperty(saveFolder);
                }
            }
        }
    }

    public static int getBottomY() {
        return bottomY;
    }

    /**
     * Fits the text to the full screen width.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawTextFit(g, text, x, y, anchor, forcedWidth);
    }

    // Truncates the text with "..." to fit maxWidth and applies the device-specific vertical offset for the anchor
    public static void drawTextFit(Graphics g, String text, int x, int y, int anchor, int maxWidth) {
        String fitted = text;
        Font font = g.getFont();
        // Removes one character at a time until the remainder plus "..." fits. For example, "Hello
        // world" in too narrow a space may end up as "Hello w...".
        if (font.stringWidth(fitted) > maxWidth) {
            do {
                fitted = fitted.substring(0, fitted.length() - 1);
            } while (font.stringWidth(new StringBuffer().append(fitted).append("...").toString()) > maxWidth);
            fitted = new StringBuffer().append(fitted).append("...").toString() ;
        }
        // TOP, or anchor 0, uses the top offset; BOTTOM or BASELINE uses the bottom offset; any
        // other anchor, such as VCENTER, uses the centre offset.
        if ((anchor & Graphics.TOP) != 0 || anchor == 0) {
            g.drawString(fitted, x, y + drawTopOffset, anchor);
        } else if ((anchor & Graphics.BOTTOM) != 0 || (anchor & Graphics.BASELINE) != 0) {
            g.drawString(fitted, x, y + drawBottomOffset, anchor);
        } else {
            g.drawString(fitted, x, y + drawCenterOffset, anchor);
        }
    }

    public static boolean sendSms(String to, String body) {
        if (!to.startsWith("sms")) {
            to = new StringBuffer().append("sms://").append(to).toString() ;
        }
        MessageConnection conn = null;
        try {
            conn = (MessageConnection)Connector.open(to);
            TextMessage msg = (TextMessage)conn.newMessage("text", to);
            msg.setPayloadText(body);
            conn.send(msg);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (conn != null) conn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Requests credits for the given type and product id. An IOException whose message is "-3"
     * shows nothing, "401" shows text 163 and any other message shows text 320. A
     * SecurityException shows text 317.
     */
    public static boolean fetchCredits(int type, int productId) {
        String response;
        try {
            response = FileNet.fetchText(new StringBuffer().append(creditsUrl).append("?type=").append(type).append("&id=").append(productId).toString());
            GameScreen.stopLoading();
        } catch (SecurityException e) {
            GameScreen.showMessage(LocaleStrings.getString(317));
            return false;
        } catch (IOException e) {
            GameScreen.stopLoading();
            if (!"-3".equals(e.getMessage())) {
                if ("401".equals(e.getMessage())) {
                    GameScreen.showMessage(LocaleStrings.getString(163));
                } else {
                    GameScreen.showMessage(LocaleStrings.getString(320));
                }
            }
            return false;
        } catch (Exception e) {
            GameScreen.stopLoading();
            return false;
        }
        GameScreen.stopLoading();
        if (response != null) {
            // For example, "Credits_Left:12" splits into "Credits_Left" and "12", shows formatted
            // text 0 with 12 and returns true. A value with another colon yields three parts and
            // falls through to text 291.
            if (response.startsWith("Credits_Left:")) {
                String[] parts = split(response, ":");
                if (parts.length == 2) {
                    try {
                        GameScreen.showMessage(LocaleStrings.getFormatted(0, parts[1]));
                        return true;
                    } catch (Exception ex) {
                        GameScreen.showMessage(new StringBuffer().append(LocaleStrings.getString(291)).append(" ").append(parts[1]).toString());
                        return false;
                    }
                }
            } else if (response.startsWith("Error:")) {
                String[] parts = split(response, ":");
                if (parts.length == 2) {
                    showPicker();
                    GameScreen.showMessage(new StringBuffer().append(LocaleStrings.getString(291)).append(" ").append(parts[1]).toString());
                    return false;
                }
            }
        }
        GameScreen.showMessage(LocaleStrings.getString(291));
        return false;
    }

    /**
     * Uses the same reply format and error codes as `fetchCredits`. It shows formatted text 1 on
     * success and text 320 for any reply it cannot parse.
     */
    public static void fetchBalance() {
        String response;
        try {
            response = FileNet.fetchText(balanceUrl);
        } catch (SecurityException e) {
            GameScreen.showMessage(LocaleStrings.getString(317));
            return;
        } catch (IOException e) {
            GameScreen.stopLoading();
            if (!"-3".equals(e.getMessage())) {
                if ("401".equals(e.getMessage())) {
                    GameScreen.showMessage(LocaleStrings.getString(163));
                } else {
                    GameScreen.showMessage(LocaleStrings.getString(77));
                }
            }
            return;
        } catch (Exception e) {
            GameScreen.stopLoading();
            return;
        }
        if (response != null && response.startsWith("Credits_Left:")) {
            String[] parts = split(response, ":");
            if (parts.length == 2) {
                try {
                    GameScreen.showMessage(LocaleStrings.getFormatted(1, parts[1]));
                    return;
                } catch (Exception ex) {
                    GameScreen.showMessage(LocaleStrings.getString(320));
                    return;
                }
            }
        }
        GameScreen.showMessage(LocaleStrings.getString(320));
    }

    /**
     * Wraps words greedily. A word that does not fit after the current line starts a new line.
     * Characters are then added one by one, so a word wider than `maxWidth` is broken mid-word. A
     * newline or U+2029 also ends a line. Every line is trimmed. Because `split` drops empty
     * tokens, runs of spaces collapse to one.
     */
    public static Vector wrapText(String text, Font font, int maxWidth) {
        String[] words = split(text, " ");
        Vector lines = new Vector();
        StringBuffer current = new StringBuffer();
        String last = null;
        for (int i = 0; i < words.length; i++) {
            String next;
            // For example, when "hello world" fits but "hello world again" does not, the lines are
            // "hello world" and "again".
            if (font.stringWidth(new StringBuffer().append(current.toString()).append(" ").append(words[i]).toString()) > maxWidth) {
                if (current.length() == 0) {
                    next = words[i];
                } else {
                    lines.addElement(current.toString().trim());
                    current.delete(0, current.length());
                    next = words[i] ;
                }
            } else {
                next = new StringBuffer().append(" ").append(words[i]).toString() ;
            }
            if (next != null && next.length() > 0) {
                for (int j = 0; j < next.length(); j++) {
                    char ch = next.charAt(j);
                    switch (ch) {
                        case '\n': 
                        case '\u2029': {
                            lines.addElement(current.toString().trim());
                            current.delete(0, current.length());
                            break;
                        }
                        default: {
                            if (font.stringWidth(new StringBuffer().append(current.toString()).append(ch).toString()) > maxWidth) {
                                lines.addElement(current.toString().trim());
                                current.delete(0, current.length());
                                current.append(ch);
                                break;
                            }
                            current.append(ch);
                            break;
                        }
                    }
                }
            }
        }
        if (current.length() > 0) {
            lines.addElement(current.toString().trim());
        }
        return lines;
    }

    /**
     * Null or empty input gives an empty array. Separators at the start and repeated separators
     * produce no empty tokens. Tokens before a separator are trimmed, but the final token is kept
     * as found. For example, `("a: b", ":")` gives "a" and " b".
     */
    public static String[] split(String source, String separator) {
        if (source == null || source.length() == 0) {
            return new String[0];
        }
        String input = source.trim();
        Vector tokens = new Vector();
        while (input != null && input.length() > 0) {
            int idx;
            String token;
            if ((idx = input.indexOf(separator)) > 0 && (token = input.substring(0, idx).trim()).length() > 0) {
                tokens.addElement(token);
            }
            if (input.length() <= 0) continue;
            if ((idx = input.indexOf(separator)) < 0) {
                if (input.trim().length() > 0) {
                    tokens.addElement(input);
                }
                input = "";
                continue;
            }
            if (idx + separator.length() < input.length()) {
                input = input.substring(idx + separator.length(), input.length());
                continue;
            }
            input = "";
        }
        String[] result = new String[tokens.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String)tokens.elementAt(i);
        }
        return result;
    }

    /**
     * Reads the SMS centre from the WMA system property and falls back to a fixed default when the
     * property is missing or empty.
     */
    public static String getSmsCenter() {
        String smsCenter = System.getProperty("wireless.messaging.sms.smsc");
        if (smsCenter == null || smsCenter.length() < 1) {
            smsCenter = "+4412345678";
        }
        return smsCenter;
    }
}
