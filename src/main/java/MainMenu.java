/*
 * Runs the game's front end on a J2ME Canvas: splash and intro screens, a set of list menus,
 * scrollable text pages and the title screen. `run` is a blocking loop on the caller's thread that
 * turns key state (written by `pressKey`/`releaseKey`) into menu actions with auto-repeat, and
 * calls `refreshFrame` so the canvas paints via `paintMenu`. Menu state is shared instance fields:
 * `menuType`/`menuItems` pick the list, and `savedType`/`savedIndex` remember one parent level for
 * the back key. A text page is drawn over the list while `inTextView` is set. Choices write into
 * `GameData`, and leaving the menu hands control back through `GameCanvas.leaveMenu`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu {
    /**
     * Screen geometry shared by all drawing code; the static block sets a 128x128 default and
     * `updateScreenSize` replaces it with the canvas size.
     */
    static int screenHeight;
    static int halfHeight;
    static int quarterHeight;
    static int screenWidth;
    static int halfWidth;

    static GameCanvas game;
    int bgColor;
    int savedBgColor;
    boolean running;
    int contentHeight;

    static Assets resources;
    static Font font;

    /**
     * Colour used for all label and page text.
     */
    static int textColor;   // main text color
    /**
     * When set, `run` opens the second text page straight away and then clears the flag.
     */
    static boolean showCredits;
    static boolean debugMode;
    static boolean keepLevel;

    /**
     * Value of `game.gameActive` saved when a text page opens and put back when it closes.
     */
    boolean savedGameActive;

    // menu layout size/scroll
    int viewHeight;
    /**
     * Scrollbar track length in pixels, recomputed on every text-page paint.
     */
    int scrollTrackLength;
    int scrollTrackMax;
    int minThumbHeight;

    // images used by the menu
    Image backImage;
    Image headerImage;

    // flags set by hidden key sequences on a text page, applied when the menu closes
    boolean codeVerticalControl;
    boolean codeGodMode;
    boolean codeDebugMode;

    /**
     * Set by '#' on the second text page; the next digit key consumes it.
     */
    boolean hashPressed;
    /**
     * Key code currently held; 0 means no key, and the repeat loop in `run` only acts while it is
     * non-zero.
     */
    int keyCode;
    /**
     * False from a key press until `processKey` has handled that key once; `releaseKey` uses it so
     * a quick tap is not lost.
     */
    boolean inputReady;
    /**
     * Set when a key is released before it was processed; `updateKey` then clears the key after
     * that single action.
     */
    boolean releasePending;
    /**
     * Set by a fresh press so the repeat wait in `run` is cut short and the first repeat uses the
     * long delay.
     */
    boolean repeatStop;
    /**
     * Rows that fit on screen in the last paint; pressing up from the first entry uses it to
     * scroll the last entry to the bottom.
     */
    int visibleItems;

    /**
     * True when the last text-page paint reached the end of the text; down-scrolling stops then.
     */
    boolean textEndShown;
    /**
     * Makes `paintTextPage` draw the header image on its next call only.
     */
    boolean needsRedraw;
    static Image titleImage;

    /**
     * While true, keys go to the text page and `paintMenu` draws the page instead of the list.
     */
    boolean inTextView;
    static boolean firstLaunch = true;

    /**
     * Text resource keys indexed by `pageIndex`: 0 and 1 come from main-menu entries 4 and 5, and
     * 2 is the intro page.
     */
    private String[] pageKeys;

    int pageIndex;

    /**
     * Full-screen image used during the splash sequence; while it is non-null, `paintMenu` draws
     * only it and the footer.
     */
    Image splashImage;

    /**
     * Wrapped text of the open page; index 0 is the title, body lines start at 1.
     */
    String[] textLines;
    String[] menuItems;

    /**
     * Screen row of the selected entry from the last paint, -1 when it was not drawn, or
     * `rowLimit` when the next entry was clipped below it.
     */
    int selectedRow;

    /**
     * Forces the next paint to recompute `menuWidth` and `contentHeight` from the labels.
     */
    boolean layoutDirty;

    int menuWidth;
    Image itemIcon;
    int selectedIndex;
    int savedIndex;
    /**
     * Marker stored in `selectedRow` that tells the down key to scroll one row.
     */
    int rowLimit;
    Image selectedItemIcon;

    /**
     * Current list: -1, 0, 2, 3, 4 and 5 are used; types other than 5 read their labels from
     * `GameCanvas.strings[10 + type]`.
     */
    int menuType;
    /**
     * Parent list for the back key; one level deep, because every `loadMenu` call overwrites it
     * with the list being left.
     */
    int savedType;

    /**
     * Number of rows the list is scrolled up by.
     */
    int scrollOffset;

    Image footerImage;
    /**
     * Y of the footer image's bottom edge while it slides up during the first-launch splash.
     */
    int footerY;

    Image paperTexture;
    /**
     * Wait before the next key repeat, counted in 3 ms sleep steps; `longDelay` follows a fresh
     * press and `shortDelay` follows each repeat.
     */
    long repeatDelay;
    long longDelay;
    long shortDelay;
    int headerHeight;
    int scrollTop;
    int padding;

    /**
     * Lets new games keep the chosen level and lists every level in the level menu; set by a
     * hidden key sequence.
     */
    static boolean allLevelsUnlocked;
    /**
     * Keeps `paintMenu` from drawing the menu until `run` has finished the splash screens.
     */
    boolean active;
    int scrollBarWidth;
    /**
     * Left edge for icon rows; each paint moves it 64 pixels left, from `iconStartX` (off screen
     * at the right) to its lower limit.
     */
    int iconX;
    int iconMaxX;
    int iconStartX;
    int scrollBarGap;

    /**
     * Height of the closing bars drawn over a text page; `paintSlide` shrinks it by 16 each frame.
     */
    int slideOffset;

    static {
        textColor = 0;
        screenWidth = 128;
        screenHeight = 128;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        quarterHeight = halfHeight >> 1;
        allLevelsUnlocked = false;
        showCredits = false;
    }

    /**
     * Sets the starting layout and timing values and reads the real screen size from the canvas,
     * which must be stored in the static `game` first.
     */
    public MainMenu(GameCanvas game) {
        pageKeys = new String[]{"HELP", "CREDITS", "INTRO", ""};
        pageIndex = 0;

        inTextView = false;
        layoutDirty = true;
        rowLimit = 100;
        selectedRow = scrollOffset = 0;
        active = false;

        bgColor = -1;
        menuWidth = 10;
        visibleItems = 1;

        footerY = screenHeight;
        slideOffset = 0;
        scrollBarGap = 1;
        headerHeight = 0;
        viewHeight = screenHeight;
        scrollBarWidth = 4;

        padding = 4;
        scrollTop = 1;
        textEndShown = false;
        needsRedraw = true;

        minThumbHeight = 2;
        scrollTrackLength = 100;
        scrollTrackMax = 100;

        codeVerticalControl = codeGodMode = codeDebugMode = false;
        hashPressed = false;

        menuType = 0;
        selectedIndex = savedIndex = 0;
        savedType = 3;

        repeatDelay = 7L;
        longDelay = 70L;
        shortDelay = 20L;
        running = false;
        inputReady = false;
        releasePending = false;
        repeatStop = false;

        MainMenu.game = game;
        updateScreenSize();

        GameCanvas.stayOnLevel = false;
    }

    /**
     * Ends the `run` loop so the game starts; saved data is reloaded first, and clearing
     * `menuItems` makes `processKey` ignore keys from then on.
     */
    private final void closeMenu() {
        running = false;
        GameData.load();
        menuItems = null;
    }

    /**
     * Must run before any drawing, since the paint methods use `resources` and `font`.
     */
    public static final void init() {
        resources = Assets.getInstance();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Draws the title screen with its logo, using the title string from row 1 of
     * `GameCanvas.strings`.
     */
    public static final void drawTitle(Graphics graphics) {
        drawTitleText(graphics, GameCanvas.strings[1][0], true);
    }

    /**
     * Records a new key for the `run` loop; a zero delay with `repeatStop` set makes the loop act
     * on it at once, then wait the long delay before repeating.
     */
    protected final void pressKey(int keyCode) {
        this.keyCode = keyCode;
        inputReady = false;
        repeatDelay = 0L;
        repeatStop = true;
    }

    /**
     * If the key was already handled, it is cleared now; otherwise it is kept until it has acted
     * once, so a tap shorter than one frame still counts.
     */
    protected final void releaseKey() {
        if (inputReady) keyCode = 0;
        else releasePending = true;

        repeatDelay = 0L;
        repeatStop = false;
    }

    /**
     * Acts on `keyCode` for the current list; it runs once per repeat step, so navigation keys
     * move again while held, but `updateKey` clears the select and back keys.
     */
    private void processKey() {
        inputReady = true;
        if (inTextView) {
            handleTextPageKey();
            return;
        }

        if (menuItems == null) {
            return;
        }

        // Codes -7 and '#' go back, -6, -5 and '5' select, and the other two groups move down or
        // up through the list.
        switch (keyCode) {
            case -7:
            case Canvas.KEY_POUND:
                // `loadMenu` overwrites `savedIndex`, so the parent's selection is read first and
                // put back after the switch.
                if (menuType != 0) {
                    int parentIndex = savedIndex;
                    loadMenu(savedType);
                    selectedIndex = parentIndex; // restoring previous menu
                    return;
                }
                // Back on the main list stops both this loop and the game loop.
                running = false;
                game.running = false;
                return;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Per-list handling of select; types -1 and 4 and the main list continue to the
                // main-entry switch below, and the rest return from inside.
                switch (menuType) {
                    case -1:
                    // Starting a game: progress is reset, and entry 1 below then closes the menu
                    // so play begins.
                    case 4:
                        resetGame();
                        selectedIndex = 1;
                        break;

                    case 0:
                        break;

                    case 2:
                        switch (selectedIndex) {
                            case 0:
                                GameData.soundEnabled = !GameData.soundEnabled; // toggle sound
                                // Writes the new flag to storage without changing the stored
                                // level.
                                preserveSettings();
                                if (GameData.soundEnabled) playMusicIfEnabled();
                                else GameCanvas.closeSound();
                                break;

                            case 1:
                                GameData.vibrationEnabled = !GameData.vibrationEnabled; // toggle vibration
                                preserveSettings();
                                break;

                            case 2:
                                int parentIndex = savedIndex;
                                loadMenu(savedType);
                                selectedIndex = parentIndex;
                                break;

                            default:
                                break;
                        }
                        return;

                    // Startup sound question: either answer sets sound and then shows the main
                    // list with the intro page over it.
                    case 3:
                        switch (selectedIndex) {
                            case 0:
                                GameData.soundEnabled = true;
                                playMusicIfEnabled();
                                openMainMenu();
                                return;

                            case 1:
                                GameData.soundEnabled = false;
                                GameCanvas.closeSound();
                                openMainMenu();
                                return;

                            default:
                                return;
                        }

                    // Level list: entry i starts level i+1. `allLevelsUnlocked` is forced true
                    // during `resetGame` so that level survives the reset, then put back. Example:
                    // selecting entry 2 starts level 3.
                    case 5: {
                        GameData.level = selectedIndex + 1;
                        boolean wasNewGame = allLevelsUnlocked;
                        allLevelsUnlocked = true;
                        resetGame();
                        allLevelsUnlocked = wasNewGame;
                        closeMenu();
                        return;
                    }

                    default:
                        return;
                }

                // main menu entries; a game reset above continues here with the second entry
                switch (selectedIndex) {
                    case 0:
                        // With all levels unlocked, a new game first shows list 4, where up and
                        // down choose the level; otherwise list -1 asks to confirm.
                        if (allLevelsUnlocked) {
                            loadMenu(4);
                            if (GameData.level < 1)
                                GameData.level = 1;
                        } else {
                            loadMenu(-1);
                        }
                        break;

                    case 1:
                        closeMenu();
                        break;

                    case 2:
                        loadMenu(5);
                        break;

                    case 3:
                        loadMenu(2);
                        break;

                    case 4:
                    case 5:
                        // Entries 4 and 5 open text pages 0 and 1.
                        pageIndex = selectedIndex - 4;
                        openTextPage();
                        break;

                    case 6:
                        running = false;
                        game.running = false;
                        break;

                    default:
                        break;
                }
                return;

            case -4:
            case -2:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // Down moves one entry and scrolls when the selected row was the last drawn before
                // a clipped row; past the end it wraps to the top with no scroll.
                if (selectedIndex < menuItems.length - 1) {
                    selectedIndex++;
                    if (selectedRow == rowLimit) scrollOffset++;
                } else {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }

                // Entry 1 of the main list is skipped while there is nothing to continue.
                if (selectedIndex == 1 && menuType == 0 && !canContinue()) selectedIndex++;

                // In list 4 moving also changes the start level, up to `GameCanvas.maxDepth`, and
                // that level is shown in the labels.
                if (menuType == 4 && GameData.level < GameCanvas.maxDepth)
                    GameData.level++;
                break;

            case -3:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
                // Up wraps from the first entry to the last and scrolls so it sits in the bottom
                // visible row. Example: 7 entries with 4 visible gives `scrollOffset` 6 - 3 = 3.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedRow == 0) scrollOffset--;
                } else {
                    selectedIndex = menuItems.length - 1;
                    scrollOffset = selectedIndex - (visibleItems - 1);
                }

                if (selectedIndex == 1 && menuType == 0 && !canContinue()) selectedIndex--;

                // In list 4 the level goes down, but not below 1.
                if (menuType == 4 && GameData.level > 1)
                    GameData.level--;
                break;

            default:
                break;
        }
    }

    /**
     * Processes the current key and clears keys that act only once.
     */

    private final void updateKey() {
        processKey();

        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_POUND:
            case Canvas.KEY_NUM5:
                keyCode = 0;
                break;
            default:

                break;
        }

        // Completes a release that came before the key was processed, so a short tap acts once and
        // then stops.
        if (releasePending) {
            keyCode = 0;
            releasePending = false;
            repeatDelay = 0L;
        }
    }


    /**
     * Handle keys while showing a text page.
     */

    private final void handleTextPageKey() {
        // on the second page, '#' followed by a digit sets a hidden flag
        if (pageIndex == 1 && keyCode != 0) {
            switch (keyCode) {
                case Canvas.KEY_POUND:
                    hashPressed = true;
                    break;
                case Canvas.KEY_NUM2:
                    if (hashPressed) allLevelsUnlocked = true;
                    hashPressed = false;
                    break;
                case Canvas.KEY_NUM7:
                    if (hashPressed) codeVerticalControl = true;
                    hashPressed = false;
                    break;
                case Canvas.KEY_NUM8:
                    if (hashPressed) codeGodMode = true;
                    hashPressed = false;
                    break;
                case Canvas.KEY_NUM9:
                    if (hashPressed) codeDebugMode = true;
                    hashPressed = false;
                    break;
                default:
                    hashPressed = false;
                    break;
            }
        }

        // '#' closes most pages, but on the second page it only starts a sequence; -7, -6, -5 and
        // '5' always close.
        switch (keyCode) {
            case Canvas.KEY_POUND:
                if (pageIndex == 1) {
                    break;
                }
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                closeTextPage();
                return;
            default:
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (!textEndShown) {
                    scrollTop++;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (scrollTop > 1) {
                    scrollTop--;
                }
        }

    }

    /**
     * Saves the sound choice, shows the main list and opens the intro page over it. The selection
     * starts on Continue when a saved game exists, and the main list is its own parent.
     */
    private final void openMainMenu() {
        preserveSettings();

        loadMenu(0);
        pageIndex = 2;
        openTextPage();
        selectedIndex = 0;
        if (canContinue()) selectedIndex = 1;

        savedType = menuType;
        savedIndex = selectedIndex;
    }

    /**
     * Switches to list `type` and marks the current list as its parent. A missing or empty label
     * set, or any exception, leaves the list unchanged, but `savedType` and `savedIndex` are
     * overwritten anyway.
     */
    private final void loadMenu(int type) {
        savedType = menuType;
        savedIndex = selectedIndex;
        int startIndex = 0;
        String[] labels;
        try {
            // Level list: a label per reachable level, with the selection starting at the current
            // level. Example: level 3 with 5 levels reached gives labels 1..5 and selection 2.
            if (type == 5) {
                int visibleDepth = GameData.level;
                int n;
                // With no level in memory the stored level is read for the starting selection, and
                // the in-memory level is put back afterwards.
                if (visibleDepth < 1) {
                    n = GameData.level;
                    GameData.load();
                    visibleDepth = GameData.level;
                    GameData.level = n;
                }

                if (visibleDepth < 1) visibleDepth = 1;

                n = GameData.maxLevelReached;
                // The unlock flag lists every level up to `GameCanvas.maxDepth` instead of the
                // highest one reached.
                if (allLevelsUnlocked) n = GameCanvas.maxDepth;

                if (n < 1) return;

                labels = new String[n];

                for (int i = 0; i < n; ++i) labels[i] = GameCanvas.strings[14][0] + String.valueOf(i + 1);

                startIndex = visibleDepth - 1;
            } else {
                labels = GameCanvas.strings[10 + type];
            }

            if (labels == null) return;
            if (labels.length < 1) return;
        } catch (Exception ex) {
            return;
        }

        menuItems = labels;
        menuType = type;
        // A new list always starts unscrolled, needs a new layout, and slides its icons in again
        // from the right.
        selectedIndex = startIndex;
        scrollOffset = 0;
        layoutDirty = true;
        iconX = iconStartX;
    }

    /**
     * Draw title/game-name screen and current depth when available.
     */

    public static final void drawTitleText(Graphics graphics, String text, boolean withLogo) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int lineStep = resources.fontHeight() + 3;
        int textY = 2;

        if (withLogo) {
            boolean useFallbackLogo = true;

            try {
                // `titleImage` is static, so this image is loaded once; when it and the level
                // intro draw without error, the method returns here.
                if (titleImage == null) titleImage = GameData.loadImage("/il0.png");

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(titleImage, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
                textY = -100;
                useFallbackLogo = false;
                game.drawLevelIntro(graphics);

                return;
            } catch (Exception ex) {
                game.showTitle = false;
                if (useFallbackLogo) {
                    try {
                        if (titleImage == null) titleImage = GameData.loadImage("/or_f.png");

                        // A logo shorter than a third of the screen is centred in that third.
                        // Example: screen 128 and logo 20 gives (42 - 20) >> 1 = 11.
                        if (titleImage.getHeight() < screenHeight / 3) {
                            textY = screenHeight / 3 - titleImage.getHeight() >> 1;
                        }

                        graphics.drawImage(titleImage, halfWidth, textY, Graphics.TOP | Graphics.HCENTER);
                        textY += titleImage.getHeight() + 3;

                        // Text sits at least one line step above the middle of the screen.
                        // Example: logo at 11 with height 20 ends at 34, and with a 12-pixel font
                        // it moves down to 64 - 15 = 49.
                        if (textY < halfHeight - lineStep) textY = halfHeight - lineStep;

                        // The fallback logo is dropped after each use, so the next call tries the
                        // first title image again.
                        titleImage = null;
                    } catch (Exception ex2) {
                    }
                }
            }
        } else {
            textY = halfHeight + lineStep;
        }

        graphics.setColor(textColor);
        graphics.setFont(font);

        // Two passes: the given text, then the level label (empty below level 1); without the logo
        // only the first line is drawn. Each line is centred by halving the space left around it.
        for (int i = 0; i < 2; ++i) {
            if (i == 1) {
                textY += lineStep;
                text = GameCanvas.strings[1][1] + String.valueOf(GameData.level);
                if (GameData.level < 1) text = "";
            }

            int textX = screenWidth - resources.stringWidth(text) >> 1;
            if (withLogo || i < 1)
                resources.drawString(graphics, text, textX, textY, Graphics.TOP | Graphics.LEFT);
        }

        if (!withLogo) graphics.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Starts the canvas music track on a loop, but only when sound is on.
     */
    private static void playMusicIfEnabled() {
        if (GameData.soundEnabled)
            GameCanvas.playTrack(GameCanvas.musicTrack, true);
    }

    /**
     * Starts a fresh run: stored data is reloaded but the in-memory level is kept, and it becomes
     * 1 unless levels are unlocked. Progress, bonus, score and settings from index 10 on are
     * zeroed and then saved.
     */
    private static void resetGame() {
        game.requestRedraw();
        game.gameActive = false;
        int level = GameData.level;
        GameData.load();
        GameData.level = level;

        if (!allLevelsUnlocked || GameData.level < 1) GameData.level = 1;

        GameData.progress = 0;
        GameData.bonus = 0;
        GameCanvas.playerScore = 0;

        for (int i = 10; i < GameData.settings.length; i++) {
            GameData.settings[i] = 0;
        }

        GameData.save();
    }

    /**
     * Runs the full menu/intro flow and returns when the player leaves the menu.
     */
    public final void run() {
        active = false;  // menu starts hidden
        boolean wasFirstLaunch = firstLaunch;

        if (firstLaunch) {
            game.gameActive = false;

            try {
                bgColor = 0;                // black background
                // First splash: image on a black background for 1.5 s; a load failure just skips
                // it.
                splashImage = GameData.loadImage("/lp.png");

                refreshFrame();
                Thread.sleep(1500L);
            } catch (Exception ex) {
            }

            try {
                splashImage = null;
                boolean loading = true;
                // The resource name grows by one 'a' after each failure, and once it is three
                // characters long the next failure leaves through the outer catch.
                String resourceName = "lz";

                while (loading) {
                    try {
                        // A three-byte header is read first; its first two bytes, joined by
                        // `GameCanvas.combineBytes`, and its third give the arguments for the
                        // second read, and the image is decoded from that block after its first
                        // three bytes.
                        byte[] header = GameData.assets.readBytes(resourceName, 3);
                        byte[] data = GameData.assets.readBytes(resourceName,
                                3 + GameCanvas.combineBytes(header[0], header[1]), header[2] - 3);

                        splashImage = Image.createImage(data, 3, data.length - 3);
                        loading = false;
                    } catch (Exception ex) {
                        if (resourceName.length() < 3) {
                            resourceName = resourceName + "a";
                            continue;
                        }
                        textColor = screenWidth / 0;    // deliberately throws to abort the intro
                    }
                }

                bgColor = 16777215;         // white background
                refreshFrame();
                Thread.sleep(2500L);
            } catch (Exception ex) {
                // If the second splash cannot be shown, both the menu and the game stop.
                this.running = false;
                game.running = false;
                return;
            }

            game.gameActive = false;
            // On first launch no level is selected and sound is off until the sound question is
            // answered.
            GameData.level = 0;
            GameData.soundEnabled = false;
        } else {
            playMusicIfEnabled();
        }

        if (firstLaunch) {
            try {
                splashImage = null;
                bgColor = 0;

                // The logo is drawn once into an off-screen image so `paintMenu` can draw it as a
                // plain splash.
                splashImage = Image.createImage(screenWidth, screenHeight);
                Graphics graphics = splashImage.getGraphics();
                graphics.drawImage(GameData.loadImage("/or.png"), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                refreshFrame();
                Thread.sleep(1000L);

                // The footer starts fully below the screen (bottom-anchored at height + its own
                // height) and rises a quarter of its height per frame. Example: footer 20 on a 128
                // screen moves 148, 143, 138, 133, 128.
                footerImage = GameData.loadImage("/or_f.png");
                footerY = screenHeight + footerImage.getHeight();
                int targetY = screenHeight;
                int step = footerImage.getHeight() / 4;
                if (step < 1) {
                    step = 1;
                }

                while (footerY > targetY) {
                    refreshFrame();
                    Thread.sleep(7L);
                    footerY -= step;      // slide footer upward
                }

                // Snaps the footer to the bottom edge when the last step went past it.
                if (footerY < targetY) {
                    footerY = targetY;
                }

                refreshFrame();
                Thread.sleep(2000L);
            } catch (Exception ex1) {
            }
        }

        footerImage = null;

        try {
            splashImage = null;
            bgColor = 0;

            // This image stays as the menu background (`backImage`); the pause happens only on
            // first launch.
            splashImage = Image.createImage(screenWidth, screenHeight);
            Graphics graphics = splashImage.getGraphics();
            graphics.drawImage(GameData.loadImage("/or1.png"), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            refreshFrame();
            if (firstLaunch) {
                Thread.sleep(1000L);
            }
        } catch (Exception ex0) {
        }

        // -1 makes `paintMenu` skip its plain background fill.
        bgColor = -1;
        this.backImage = splashImage;
        splashImage = null;
        firstLaunch = false;

        if (paperTexture == null) {
            try {
                paperTexture = GameData.loadImage("/p.png");
            } catch (Exception ex2) {
            }
        }

        // Icons are loaded once and kept until the menu closes; `iconMaxX` right-aligns them, and
        // they slide in from `iconStartX`.
        if (itemIcon == null) {
            try {
                itemIcon = GameData.loadImage("/mi.png");
                iconStartX = screenWidth;
                iconMaxX = screenWidth - itemIcon.getWidth();
                iconX = iconStartX;     // item icons slide in from the right
                selectedItemIcon = GameData.loadImage("/mi1.png");
            } catch (Exception ex) {
            }
        }

        // First launch opens the sound question (list 3); later calls open the main list with
        // Continue (entry 1) selected.
        int startMenu = 0;
        if (wasFirstLaunch) {
            startMenu = 3;
        }

        loadMenu(startMenu);

        savedType = startMenu;
        if (!wasFirstLaunch) {
            selectedIndex = 1;
        }

        keyCode = 0;
        this.running = true;
        active = true;          // show menu

        if (showCredits) {
            pageIndex = 1;
            openTextPage();
            showCredits = false;
        }

        // input handling
        long before = 0L;

        // Key repeat: `repeatDelay` counts 3 ms sleep steps still to wait, less the time already
        // used since the last action. Example: after a fresh press the delay is 70 (about 210 ms);
        // if a frame took 67 ms, (210 - 67) / 3 = 47 steps remain.
        while (this.running) {
            try {
                if (keyCode != 0) {
                    long current = System.currentTimeMillis();
                    long dt = current - before;

                    if (dt >= repeatDelay * 3L) {
                        repeatDelay = 0L;
                    } else {
                        repeatDelay = (repeatDelay * 3L - dt) / 3L;
                    }

                    for (int i = 0; i < repeatDelay; ++i) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception ex) {
                        }

                        // Releasing the key or a new press ends the wait early.
                        if (keyCode == 0 || repeatStop) {
                            break;
                        }
                    }

                    if (keyCode != 0) {
                        updateKey();
                    }

                    repeatDelay = shortDelay;
                    if (repeatStop) {
                        repeatStop = false;
                        repeatDelay = longDelay;
                    }

                    before = System.currentTimeMillis();
                }

                refreshFrame();
                Thread.sleep(3L);
            } catch (Exception ex) {
            }
        }

        // Flags gathered on the text page reach the game only when the menu closes.
        if (codeVerticalControl) {
            GameCanvas.verticalControl = true;
        }
        if (codeGodMode) {
            GameCanvas.godMode = true;
        }
        if (codeDebugMode) {
            debugMode = true;
        }

        // Lists, pages and images are released before control returns to the canvas.
        textLines = null; // clear menu data
        menuItems = null;

        splashImage = null;
        this.backImage = null;

        itemIcon = null;
        selectedItemIcon = null;

        GameCanvas.leaveMenu();
    }

    /**
     * Paints one frame synchronously and pads it to at least 64 ms, so the menu runs at about 15
     * frames per second at most.
     */
    private static void refreshFrame() {
        if (game != null) {
            try {
                long start = System.currentTimeMillis();
                game.repaint();
                game.serviceRepaints();

                long end = System.currentTimeMillis();
                long deltaTime = end - start;
                long targetFrameTime = 64L; // minimum frame time
                if (deltaTime < targetFrameTime) {
                    Thread.sleep(targetFrameTime - deltaTime);
                }
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Reads the canvas size; everything positioned from the half and quarter values depends on
     * this.
     */
    static void updateScreenSize() {
        screenWidth = game.getWidth();
        screenHeight = game.getHeight();

        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        quarterHeight = halfHeight >> 1;
    }

    /**
     * Draws menu background, footer, text page, and menu items.
     */

    public final void paintMenu(Graphics graphics) {
        try {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            if (bgColor >= 0) {
                graphics.setColor(bgColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (splashImage != null) {
                graphics.drawImage(splashImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
                if (footerImage != null) {
                    graphics.drawImage(footerImage, halfWidth, footerY, Graphics.BOTTOM | Graphics.HCENTER);
                }
                return;
            }

            if (!active) return;

            graphics.setFont(font);
            if (inTextView) {
                paintTextPage(graphics);
                paintSlide(graphics);
                return;
            }

            if (menuItems == null) return;

            int textOffsetY = 3;
            int textPadding = 3;
            int rowHeight = resources.fontHeight() + 6;
            int rowGap = 5;

            // Icon rows take the icon's height with no gap, and the text is centred on the icon
            // using the font's ascent. Example: row 24, font 14 with descent 3 gives ((24 - 11) >>
            // 1) - 3 = 3.
            if (itemIcon != null) {
                rowHeight = itemIcon.getHeight();
                int descent = resources.fontDescent;
                textOffsetY = (rowHeight - (resources.fontHeight() - descent) >> 1) - descent;
                textPadding = 8;
                rowGap = 0;
            }

            int drawnRows = 0;
            // Rows start 10 pixels down and move up one row pitch per scrolled row, so `listTop`
            // is always 10 and arrows are 6 pixels tall.
            int rowY = 10 - scrollOffset * (rowHeight + rowGap);
            int listTop = rowY + scrollOffset * (rowHeight + rowGap);
            int arrowLength = listTop - 0 - 3 - 1;
            boolean clipped = false;

            String[] settingValues = null;
            // Settings list: the first two labels get a value string from row 8 (index 0 when the
            // option is on, 1 when off); the last entry gets none.
            if (menuType == 2) {
                settingValues = new String[2];
                int valueIndex = 1;
                if (GameData.soundEnabled) {
                    valueIndex = 0;
                }

                settingValues[0] = GameCanvas.strings[8][valueIndex];
                valueIndex = 1;
                if (GameData.vibrationEnabled) {
                    valueIndex = 0;
                }

                settingValues[1] = GameCanvas.strings[8][valueIndex];
            }

            // Width is the widest label plus padding on both sides, with one extra character of
            // room in the settings list so a longer value still fits.
            if (layoutDirty) {
                int maxWidth = 1;
                int layoutY = rowY;
                for (int i = 0; i < menuItems.length; i++) {
                    String label = menuItems[i];
                    if (menuType == 2 && i < menuItems.length - 1) {
                        label = label + settingValues[i];
                    }

                    if (menuType == 4) {
                        label = label + GameData.level;
                    }

                    int width = resources.stringWidth(label) + 2 * textPadding;
                    if (menuType == 2) {
                        width += resources.stringWidth("\u042b");
                    }

                    if (maxWidth < width) {
                        maxWidth = width;
                    }

                    layoutY += rowHeight + rowGap;
                }

                contentHeight = layoutY;
                menuWidth = maxWidth;
                layoutDirty = false;
            }

            // For the sound question, a band of at least 80 pixels is kept under the list, limited
            // by the bottom bar and a quarter-screen margin. `GameCanvas.demoOffsetY` becomes the
            // distance from the band's bottom to the screen's bottom, never negative, and the band
            // is cleared when that changes.
            if (menuType == 3 && contentHeight < screenHeight) {
                int oldDemoOffsetY = GameCanvas.demoOffsetY;
                int barHeight = resources.fontHeight() + 1 + 2;
                int bottom = screenHeight - barHeight - 2;
                int maxBottom = bottom;
                int top = contentHeight;
                if (top < quarterHeight) {
                    contentHeight = quarterHeight;
                }

                if (bottom > screenHeight - quarterHeight) {
                    bottom = screenHeight - quarterHeight;
                }

                if (bottom - top < 80) {
                    bottom = top + 80;
                }

                if (bottom > maxBottom) {
                    bottom = maxBottom;
                    top -= bottom - maxBottom;
                }

                if (top < contentHeight) {
                    top = contentHeight;
                }

                GameCanvas.demoOffsetY = screenHeight - bottom;
                if (bottom - top < 80) {
                    GameCanvas.demoOffsetY -= 80 - (bottom - contentHeight);
                }

                if (GameCanvas.demoOffsetY < 0) {
                    GameCanvas.demoOffsetY = 0;
                }

                if (GameCanvas.demoOffsetY != oldDemoOffsetY) {
                    graphics.setColor(0);
                    graphics.fillRect(0, top, screenWidth, bottom - top);
                }

                drawCurtain(graphics, top + 2, bottom - 3);
                if (screenHeight - bottom >= quarterHeight) {
                    graphics.setColor(0);
                }
            }

            if (backImage != null) {
                graphics.drawImage(backImage, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            int lastVisibleY = listTop;
            int firstRowY = rowY;
            int row = 0;
            selectedRow = -1;
            int itemWidth = menuWidth;
            int itemX = halfWidth - (itemWidth >> 1);
            // Icon rows slide left 64 pixels per frame, but each row sits 32 pixels further right,
            // so lower rows arrive later. Example: width 128 with a 100-pixel icon: the second
            // frame puts row 0 at 28 (clamped), row 1 at 32 and row 2 at 64.
            if (itemIcon != null) {
                menuWidth = itemIcon.getWidth();
                itemWidth = menuWidth;
                itemX = iconX;
                int minIconX = iconMaxX - 64 * menuItems.length;
                iconX -= 64;
                if (iconX < minIconX) {
                    iconX = minIconX;
                }
            }

            visibleItems = 0;
            boolean iconsSettled = true;

            for (int i = 0; i < menuItems.length; i++) {
                String label = menuItems[i];
                if (menuType == 2 && i < menuItems.length - 1) {
                    label = label + settingValues[i];
                }

                if (menuType == 4) {
                    label = label + GameData.level;
                }

                // with icons at most four rows are drawn
                boolean canDraw = !(itemIcon != null && drawnRows >= 4);
                if (rowY >= 0 && rowY < screenHeight - rowHeight && canDraw) {
                    visibleItems++;
                    lastVisibleY = rowY;
                    drawnRows++;
                    if (itemIcon != null) {
                        itemX = iconX + i * 32;
                        if (itemX < iconMaxX) {
                            itemX = iconMaxX;
                        }

                        // Arrows wait until every drawn icon has reached its final spot.
                        if (itemX > iconMaxX) {
                            iconsSettled = false;
                        }

                        if (i == selectedIndex) {
                            selectedRow = row;
                            graphics.drawImage(selectedItemIcon, itemX, rowY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.drawImage(itemIcon, itemX, rowY, Graphics.TOP | Graphics.LEFT);
                        }

                        graphics.setColor(textColor);
                        resources.drawString(graphics, label, itemX + textPadding, rowY + textOffsetY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setColor(58623);
                        // Main entry 1 is drawn in another colour when there is no game to
                        // continue.
                        if (i == 1 && menuType == 0 && !canContinue()) {
                            graphics.setColor(15000804);
                        }

                        if (i == selectedIndex) {
                            graphics.setColor(16737123);
                            selectedRow = row;
                        }

                        graphics.fillRect(itemX, rowY, itemWidth, rowHeight);
                        graphics.setColor(4001);
                        if (i == selectedIndex) {
                            graphics.setColor(6160384);
                        }

                        graphics.drawRect(itemX, rowY, itemWidth - 1, rowHeight - 1);
                        graphics.setColor(textColor);
                        resources.drawString(graphics, label, halfWidth, rowY + textOffsetY, Graphics.TOP | Graphics.HCENTER);
                    }

                    row++;
                } else {
                    clipped = true;
                    // The selected row was the last drawn before a clipped one, so the down key is
                    // told to scroll.
                    if (row > 0 && selectedRow == row - 1) {
                        selectedRow = rowLimit;
                    }

                    // A selected entry off screen moves `scrollOffset` one row toward it per frame
                    // until it shows.
                    if (i == selectedIndex) {
                        if (rowY <= 0) {
                            scrollOffset--;
                        } else {
                            scrollOffset++;
                        }
                    }
                }

                rowY += rowHeight + rowGap;
            }

            // The up arrow is bright when rows are scrolled off the top, and the down arrow when
            // rows remain below the last visible one; `rowY` has moved one pitch past the last
            // row.
            if (clipped && iconsSettled) {
                drawScrollArrow(graphics, listTop - 3, arrowLength, listTop > firstRowY, false);
                drawScrollArrow(graphics, lastVisibleY + rowHeight + 3, arrowLength, rowY - rowHeight - rowGap > lastVisibleY, true);
            }

            int barHeight = resources.fontHeight() + 1 + 2;
            int barTextY = screenHeight - barHeight + 1;
            graphics.setColor(14908160);
            // The right label is hidden on the sound question; the main list shows entry 5 of row
            // 11 there instead of entry 1.
            boolean showRight = menuType != 3;

            graphics.fillRect(0, screenHeight - barHeight, resources.stringWidth(GameCanvas.strings[11][0]) + 3, barHeight);
            String rightLabel = GameCanvas.strings[11][1];
            if (menuType == 0) {
                rightLabel = GameCanvas.strings[11][5];
            }

            int rightWidth = resources.stringWidth(rightLabel) + 3;
            if (showRight) {
                graphics.fillRect(screenWidth - rightWidth, screenHeight - barHeight, rightWidth, barHeight);
            }

            graphics.setColor(5516544);
            graphics.drawRect(0, screenHeight - barHeight, resources.stringWidth(GameCanvas.strings[11][0]) + 3 - 1, barHeight - 1);
            if (showRight) {
                graphics.drawRect(screenWidth - rightWidth, screenHeight - barHeight, rightWidth - 1, barHeight - 1);
            }

            graphics.setColor(textColor);
            resources.drawString(graphics, GameCanvas.strings[11][0], 2, barTextY, Graphics.TOP | Graphics.LEFT);
            if (showRight) {
                resources.drawString(graphics, rightLabel, screenWidth - 1, barTextY, Graphics.TOP | Graphics.RIGHT);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draw one text page with header image, title, soft keys and scrollbar.
     */

    private final void paintTextPage(Graphics graphics) {
        if (headerImage != null) {
            headerHeight = headerImage.getHeight();
            // The header is drawn only on the first paint after opening (or while the closing bars
            // run), since later paints draw below it.
            if (needsRedraw) {
                if (headerImage.getWidth() < screenWidth) {
                    graphics.setColor(6684514);
                    graphics.fillRect(0, 0, screenWidth, headerHeight);
                }

                graphics.drawImage(headerImage, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
            }

            needsRedraw = false;
        }

        // `translate` adds to the current offset, so the old offset is removed first to put the
        // origin exactly `headerHeight` pixels down.
        graphics.translate(-graphics.getTranslateX(), headerHeight - graphics.getTranslateY());

        try {
            int pageHeight = screenHeight - headerHeight;
            if (pageHeight > viewHeight) {
                pageHeight = viewHeight;
            }

            int pageWidth = screenWidth;
            int lineHeight = resources.fontHeight() + 1;
            int barHeight = lineHeight + 2;
            int lineY = barHeight + 2;
            int textBottom = pageHeight - lineY;
            textEndShown = true;
            int shownLines = 0;
            int lastLine = textLines.length - 1;
            int barSpace = barHeight + 1;
            scrollTrackLength = pageHeight - barSpace - barSpace;
            scrollTrackMax = scrollTrackLength;
            int titleBarHeight = barSpace - 1;

            if (graphics != null) {
                graphics.setColor(126, 63, 0);
                graphics.fillRect(0, 0, screenWidth, pageHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, titleBarHeight);
                if (paperTexture != null) {
                    graphics.drawImage(paperTexture, 1, titleBarHeight - paperTexture.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }

                graphics.fillRect(0, pageHeight - titleBarHeight, screenWidth, titleBarHeight);
                graphics.setColor(255, 252, 0);
                graphics.drawLine(0, titleBarHeight - 1, screenWidth - 1, titleBarHeight - 1);
                graphics.drawLine(0, pageHeight - titleBarHeight, screenWidth - 1, pageHeight - titleBarHeight);
                graphics.setColor(textColor);

                // first line of the page is its title
                int titleY = titleBarHeight - resources.fontHeight() >> 1;
                resources.drawString(graphics, textLines[0], halfWidth, titleY, Graphics.TOP | Graphics.HCENTER);
                // The intro page's right label is string 4 of row 11; other pages use string 3.
                int rightKey = 3;
                if (pageIndex == 2) {
                    rightKey++;
                }

                int softKeyY = pageHeight - titleBarHeight + titleY + 1;
                resources.drawString(graphics, GameCanvas.strings[11][2], 1, softKeyY, Graphics.TOP | Graphics.LEFT);
                resources.drawString(graphics, GameCanvas.strings[11][rightKey], screenWidth - 1, softKeyY, Graphics.TOP | Graphics.RIGHT);
            }

            int trackTop = titleBarHeight + 1;

            // Drawing starts at `scrollTop` and stops once the next line would reach the bottom
            // bar; stopping early means more text remains.
            for (int line = scrollTop; line < textLines.length; line++) {
                int lineX = padding;
                if (graphics != null) {
                    char first = '\0';

                    try {
                        first = textLines[line].charAt(0);
                    } catch (Exception ex0) {
                    }

                    // '/' right-aligns and '|' centres the rest of the line
                    int anchor = Graphics.LEFT;
                    boolean plain = true;
                    switch (first) {
                        case '/':
                            // The marker character is not drawn: only the rest of the line goes to
                            // `drawSubstring`.
                            anchor = Graphics.RIGHT;
                            lineX = pageWidth - 1;
                            plain = false;
                            break;
                        case '|':
                            anchor = Graphics.HCENTER;
                            lineX = (pageWidth - padding >> 1) + padding;
                            plain = false;
                            break;
                        default:
                            break;
                    }

                    if (plain) {
                        resources.drawString(graphics, textLines[line], lineX, lineY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        resources.drawSubstring(graphics, textLines[line], 1, textLines[line].length() - 1, lineX, lineY, anchor | Graphics.TOP);
                    }
                }

                shownLines++;
                lineY += lineHeight;
                if (lineY > textBottom - lineHeight) {
                    textEndShown = false;
                    break;
                }
            }

            // A free row left below the last line counts as shown, so a short page fills the
            // thumb.
            if (lineY <= textBottom - lineHeight) {
                shownLines++;
            }

            int scrolled = scrollTop - 1;
            boolean fitsAll = false;
            if (lastLine <= 0) {
                lastLine = 1;
                fitsAll = true;
            }

            // Thumb length is track length times shown lines over body lines, and its position is
            // the free track times scrolled lines over hidden lines. Example: track 80, 30 lines,
            // 10 shown: thumb 26, and 5 lines scrolled gives 54 * 5 / 20 = 13.
            int thumbHeight = scrollTrackLength * shownLines / lastLine;
            if (thumbHeight < minThumbHeight) {
                thumbHeight = minThumbHeight;
            }

            if (thumbHeight > scrollTrackLength) {
                thumbHeight = scrollTrackLength;
            }

            int hiddenLines = lastLine - shownLines;
            if (hiddenLines <= 0) {
                hiddenLines = 1;
                fitsAll = true;
            }

            int thumbRange = scrollTrackMax - thumbHeight;
            int thumbY = thumbRange * scrolled / hiddenLines;
            // A page that fits, or has only a title, shows a full thumb at the top.
            if (fitsAll) {
                thumbHeight = scrollTrackLength;
                thumbY = 0;
            }

            if (thumbY < 0) {
                thumbY = 0;
            }

            if (thumbY > thumbRange) {
                thumbY = thumbRange;
            }

            graphics.setColor(0);
            graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap, trackTop, scrollBarWidth - 1, scrollTrackLength - 1);
            graphics.setColor(65535);
            graphics.fillRect(screenWidth - scrollBarWidth - scrollBarGap, trackTop + thumbY + 1, scrollBarWidth, thumbHeight - 2);
            graphics.setColor(4144959);
            graphics.drawRect(screenWidth - scrollBarWidth - scrollBarGap, trackTop, scrollBarWidth - 1, scrollTrackLength - 1);
        } catch (Exception ex0) {
        }


        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
    }

    /**
     * Load a text page and prepare it for display.
     */

    private void openTextPage() {
        boolean skipLoad = false;
        String pageText = null;

        try {
            pageText = GameData.assets.getString(pageKeys[pageIndex]);

            if (pageText == null) skipLoad = true;

            else if (pageText.length() < 1) skipLoad = true;

        } catch (Exception ex) {
            skipLoad = true;
        }

        if (!skipLoad) {
            needsRedraw = true;
            int textWidth = screenWidth - 2 * padding - scrollBarWidth - scrollBarGap - 1;
            textLines = GameData.wrapText(pageText, resources, textWidth, true);
            scrollTop = 1;
            inTextView = true;

            keyCode = 0;

            savedGameActive = game.gameActive;
            savedBgColor = bgColor;

            game.gameActive = false;
            bgColor = -1;
            headerHeight = 0;
            viewHeight = screenHeight;
            headerImage = null;

            // The intro page gets a header image; if it fails to load, the game flag is restored
            // at once and the page uses only the top half of the screen.
            if (pageIndex == 2) {
                headerHeight = screenHeight >> 1;

                try {
                    headerImage = GameData.loadImage("/il.png"); // header image
                    headerHeight = headerImage.getHeight();
                } catch (Exception ex) {
                    game.gameActive = savedGameActive;
                    headerHeight = 0;
                    viewHeight = screenHeight >> 1;
                }

            }
        }
    }

    /**
     * Restores what `openTextPage` saved and clears the key, so the closing key does not also act
     * on the list.
     */
    private void closeTextPage() {
        headerImage = null;
        textLines = null;

        inTextView = false;
        keyCode = 0;
        game.gameActive = savedGameActive;
        bgColor = savedBgColor;
    }

    /**
     * Draws a centred triangle twice as wide as it is long; an up arrow is placed so its base ends
     * at `y`.
     */
    private final void drawScrollArrow(Graphics graphics, int y, int length,
                                       boolean canScroll, boolean downward) {
        if (canScroll) {
            graphics.setColor(10223442);    // brighter arrow color
        } else {
            graphics.setColor(35346);       // darker arrow color
        }

        int arrowY = y;
        if (!downward) {
            arrowY -= length;
        }
        drawTriangle(graphics, halfWidth, arrowY, length << 1, length, downward);
    }

    /**
     * Each frame draws bars `slideOffset` pixels deep from the top and bottom, capped at half the
     * screen, shrinking by 16 until the page is fully uncovered; the header is redrawn each time.
     */
    private final void paintSlide(Graphics graphics) {
        if (slideOffset <= 0) {
            return;
        }

        if (slideOffset > halfHeight) {
            slideOffset = halfHeight;
        }

        drawCurtain(graphics, slideOffset, screenHeight - slideOffset);
        slideOffset -= 16;
        needsRedraw = true;
    }

    /**
     * Draw the top and bottom menu curtains (letterbox black bars).
     */

    private static void drawCurtain(Graphics graphics, int top, int bottom) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, top);                     // top bar
        graphics.fillRect(0, bottom, screenWidth, screenHeight - bottom); // bottom bar

        if (top < bottom) {
            graphics.setColor(10977024);                                      // shadow lines
            graphics.drawLine(0, top - 4, screenWidth - 1, top - 4);
            graphics.drawLine(0, top + 2 - 4, screenWidth - 1, top + 2 - 4);
            graphics.drawLine(0, bottom - 1 + 4, screenWidth - 1, bottom - 1 + 4);
            graphics.drawLine(0, bottom - 3 + 4, screenWidth - 1, bottom - 3 + 4);
            graphics.setColor(16761344);                                     // highlight lines
            graphics.drawLine(0, top + 1 - 4, screenWidth - 1, top + 1 - 4);
            graphics.drawLine(0, bottom - 2 + 4, screenWidth - 1, bottom - 2 + 4);
        }
    }

    /**
     * Draw a triangle out of horizontal lines: narrowing downwards when pointDown is set,
     * otherwise widening downwards from a single pixel.
     */

    private static void drawTriangle(Graphics graphics, int startX, int startY, int width, int height, boolean pointDown) {
        if (pointDown) {
            startX -= width >> 1;                // move half width
        }

        int slope = width / height;
        if (slope < 1) {
            slope = 1;
        }

        int halfSlope = slope >> 1;
        if (halfSlope < 1) {
            halfSlope = 1;
        }

        int widthStep = halfSlope * 2;
        int xStep = -halfSlope;
        if (pointDown) {
            xStep = -xStep;
            widthStep = -widthStep;
        } else {
            width = 1;
        }

        for (int y = startY; y < startY + height; y++) {
            graphics.drawLine(startX, y, startX + width - 1, y);
            startX += xStep;
            width += widthStep;
        }

    }

    /**
     * Check if a saved game exists (used to enable/disable continue option).
     */

    private static boolean canContinue() {
        if (GameData.level <= 1 && GameData.progress == 0) return false;
        else return true;
    }


    /**
     * Reloads stored data, copies in the current sound, vibration and hint flags, and saves. The
     * in-memory level is put back only after saving, so the stored level stays as it was loaded.
     */
    private static void preserveSettings() {
        boolean soundEnabled = GameData.soundEnabled;
        boolean vibrationEnabled = GameData.vibrationEnabled;
        boolean hintsEnabled = GameData.hintsEnabled;
        int level = GameData.level;
        GameData.load();
        GameData.soundEnabled = soundEnabled;
        GameData.vibrationEnabled = vibrationEnabled;
        GameData.hintsEnabled = hintsEnabled;
        GameData.save();
        GameData.level = level;
    }
}
