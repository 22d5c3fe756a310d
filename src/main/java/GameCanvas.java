/*
 * Turns key events into bit masks and drives every screen outside the map, one frame at a time.
 * keyPressed and keyReleased run on the event thread and record bits in held, latched and
 * doubleLatched under the GameCanvas class lock. tick is called once per frame by the main loop.
 * It moves the latched bits into pressed and doubled and clears them, so a press is seen for one
 * frame even if the key is already up. tick then advances Sprite.screenState, and paint draws the
 * same state. Play states 101, 103 and 104 and the message box (31) hand the work to
 * Sprite2.world.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: the keys, and per frame the screens around the world
 * (splash, menu, loading, play, game-over box, ending, demo end).
 */
public class GameCanvas extends Canvas {
    static final int SPLASH = 0;
    static final int MENU = 1;
    static final int TITLE = 0x21FF0258;
    /**
     * Three consecutive string ids: paint adds 0, 1 or 2 to this, and the demo-end screen reuses
     * MENU_TEXTS + 2 for its second option.
     */
    static final int MENU_TEXTS = 0x21FF025A; // New game, Continue, Exit
    static final int DEMO_END = 0x21FF025D;
    static final int BUY = 0x21FF025E;
    static final int THE_END = 0x21FF025F;

    // A build-time switch: the developer keys 512, 1024 and 8192
    static boolean debugKeys = false;

    /**
     * held tracks the keys that are down now; pressed and doubled are this frame's snapshot,
     * rewritten by tick every frame.
     */
    static int held, pressed, doubled;
    /**
     * Filled by key events between frames and emptied by tick; lastKey and lastKeyTime remember
     * the previous press for double-tap detection.
     */
    private static int latched, doubleLatched, lastKey;
    private static long lastKeyTime;
    /**
     * While false, isPressed, isHeld and isDoubleTapped all answer false; the message box state
     * turns it back on after 800 ms.
     */
    static boolean inputEnabled = true;

    /**
     * The message box reads only element 0, through openMessage.
     */
    static String[] messageLines = new String[1];
    /**
     * The message box text starts one line above height * messageScale / messageScaleBase, so
     * messageScaleBase must not be zero when state 31 paints.
     */
    static int messageScale, messageScaleBase;
    static int scriptStep;
    static int endingTimer;

    /**
     * Milliseconds since the last changeState, grown by each tick's delta; the splash, message box
     * and ending screens use it as a delay.
     */
    static int stateTime;
    static int menuItem;
    /**
     * Set by the menu tick and read by paint: 3 when store 1 holds a save, else 2.
     */
    static int menuItems;
    static boolean splashStarted;
    /**
     * Wrapped form of messageLines[0]; state 31 paints it without a null check, so openMessage
     * must run before that state is shown.
     */
    private static char[][] message;
    private static Random random = new Random();

    GameCanvas() {
        setFullScreenMode(true);
    }

    static boolean isPressed(int mask) {
        return inputEnabled && (pressed & mask) != 0;
    }

    static boolean isHeld(int mask) {
        // Also counts a key pressed and released within the same frame, since pressed still
        // carries its bit.
        return inputEnabled && ((held | pressed) & mask) != 0;
    }

    static boolean isDoubleTapped(int mask) {
        return inputEnabled && (doubled & mask) != 0;
    }

    // A number in [min, max).
    static int randomInt(int min, int max) {
        // max must be greater than min, because Random.nextInt throws on a bound of zero or less;
        // randomInt(3, 5) gives 3 or 4.
        return min + random.nextInt(max - min);
    }

    /**
     * Also puts menuItem back to 0, so every menu opens on its first item, for example Buy on the
     * demo-end screen.
     */
    static void changeState(int state) {
        Sprite.screenState = state;
        stateTime = 0;
        menuItem = 0;
    }

    // Lays out messageLines[0] for the message box of state 31.
    static void openMessage() {
        // The wrap width leaves 8 pixels on each side: the box paint draws starts at x 4, and the
        // text has 4 more pixels of padding.
        message = Sprite.mainFont.wrapText(messageLines[0], Sprite.canvasWidth - 16);
    }

    /**
     * Digit keys are matched before game actions, so 2, 4, 5, 6 and 8 always give the same bits
     * whatever game action the phone assigns them. Other keys go through getGameAction, whose
     * fire, right, left, down and up give the same bits as 5, 6, 4, 8 and 2. An unmapped key gives
     * 0, and an exception from getGameAction also ends at 0.
     */
    static int keyBit(Canvas canvas, int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                return 512;
            case KEY_NUM3:
                return 1024;
            case KEY_NUM7:
                return 8192;
            case KEY_POUND:
                return 0x100000;
            case KEY_NUM5:
                return 0x10;
            case KEY_NUM6:
                return 0x20;
            case KEY_NUM4:
                return 0x40;
            case KEY_NUM8:
                return 0x80;
            case KEY_NUM2:
                return 0x100;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case FIRE:
                    return 0x10;
                case RIGHT:
                    return 0x20;
                case LEFT:
                    return 0x40;
                case DOWN:
                    return 0x80;
                case UP:
                    return 0x100;
            }
        } catch (Exception error) {
        }
        return 0;
    }

    /**
     * A second press of the same bit within 300 ms also sets its double-tap bit. For example, 5
     * pressed at 1000 ms and again at 1250 ms puts 0x10 in doubled on the next tick; a second
     * press at 1400 ms would not.
     */
    protected void keyPressed(int keyCode) {
        int bit = keyBit(this, keyCode);
        long now = System.currentTimeMillis();
        synchronized (GameCanvas.class) {
            held |= bit;
            latched |= bit;
            if (bit == lastKey && now - lastKeyTime < 300) {
                doubleLatched |= bit;
            }
        }
        lastKey = bit;
        lastKeyTime = now;
    }

    protected void keyReleased(int keyCode) {
        // Clears only held, so a press latched earlier in the same frame still reaches pressed.
        held &= ~keyBit(this, keyCode);
    }

    /**
     * Keeps the shared size in Sprite in step whenever the canvas changes size, for example after
     * setFullScreenMode.
     */
    protected void sizeChanged(int width, int height) {
        Sprite.canvasWidth = width;
        Sprite.canvasHeight = height;
    }

    // One frame of the current screen.
    void tick(int delta) {
        // The copy and the clear happen under the lock keyPressed uses, so a press that arrives
        // between them cannot be lost.
        synchronized (GameCanvas.class) {
            pressed = latched;
            doubled = doubleLatched;
            latched = 0;
            doubleLatched = 0;
        }
        stateTime += delta;
        switch (Sprite.screenState) {
            case SPLASH:
                // splashStarted stops thread 0 from being started again on later frames. The menu
                // opens only once Sprite.splash is set, so a slow load holds the splash past 1500
                // ms.
                if (!splashStarted) {
                    splashStarted = true;
                    Sprite.startThread(0);
                }
                if (Sprite.splash != null && (stateTime > 1500 || isPressed(0x10))) {
                    changeState(MENU);
                }
                break;
            case MENU: {
                // Recounted every frame, so a save or a deleted store shows at once. Up wraps
                // around: with 3 items, up from item 0 gives (0 + 2) % 3 = 2.
                int items = menuItems = Sprite.hasSavedData(1) ? 3 : 2;
                if (isPressed(0x100)) {
                    menuItem = (menuItem + items - 1) % items;
                } else if (isPressed(0x80)) {
                    menuItem = (menuItem + 1) % items;
                } else if (isPressed(0x10)) {
                    // The last item is the one labelled Exit and starts thread kind 3. Any other
                    // item is New game or Continue, and item 1 can only reach this branch as
                    // Continue, so newGame resumes exactly then.
                    if (menuItem == items - 1) {
                        Sprite.startThread(3);
                    } else {
                        newGame(menuItem == 1);
                    }
                }
                break;
            }
            case 103:
                Sprite2.world.runPhase(delta);
                break;
            case 101:
            case 104:
                Sprite2.world.update(delta);
                break;
            case 102:
                // Up or down toggles between Buy (0) and the second option (1).
                if (isPressed(0x100 | 0x80)) {
                    menuItem = 1 - menuItem;
                } else if (isPressed(0x10)) {
                    if (menuItem == 0) {
                        // The purchase link reaches thread kind 2 through threadParams[0]; a
                        // missing application property leaves null there.
                        Sprite.threadParams[0] = Sprite.midlet.getAppProperty("DRAGON-Buy-URL");
                        Sprite.startThread(2);
                    } else {
                        Sprite.startThread(3);
                    }
                }
                break;
            case 31:
                // Once input is off, it returns after 800 ms of state time; because of the else,
                // the frame that turns it back on still ignores fire.
                if (!inputEnabled && stateTime > 800) {
                    inputEnabled = true;
                } else if (isPressed(0x10)) {
                    backToMenu();
                }
                break;
            case 43:
                endingTimer += delta;
                // Fire is ignored for the first 1500 ms of the ending; endingTimer counts up
                // alongside.
                if (stateTime > 1500 && isPressed(0x10)) {
                    backToMenu();
                }
                break;
        }
    }

    static void newGame(boolean resume) {
        // loadPending carries the Continue choice into the new world and is set before init runs.
        Sprite.loadPending = resume;
        new GameWorld().init();
    }

    static void backToMenu() {
        // Zeroing musicId stops Sprite.resume from restarting the tune once the world is gone.
        Audio.shutdown();
        Sprite.musicId = 0;
        Sprite2.world.unload();
        changeState(MENU);
    }

    protected void paint(Graphics g) {
        // Resets the clip stack every frame, so a push left unpopped in one frame cannot carry
        // into the next.
        Sprite.clipDepth = 0;
        int width = Sprite.canvasWidth;
        int height = Sprite.canvasHeight;
        CustomFont font = Sprite.mainFont;
        switch (Sprite.screenState) {
            case SPLASH:
                Sprite.fillScreen(g, 0);
                if (Sprite.splash != null) {
                    Sprite.splash.drawAnchored(g, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                font.drawStringAligned(g, Sprite.readString(TITLE), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case MENU: {
                Sprite.fillScreen(g, 0x000040);
                font.drawStringAligned(g, Sprite.readString(TITLE), width >> 1, height >> 2, Graphics.HCENTER | Graphics.TOP);
                for (int item = 0; item < menuItems; item++) {
                    // With three items, item k shows MENU_TEXTS + k. With two, the second item
                    // shows MENU_TEXTS + 2, so the choices read New game and Exit.
                    int text = MENU_TEXTS + (menuItems == 3 || item == 0 ? item : 2);
                    // Items sit two line heights apart from mid-height: with height 320 and a line
                    // height of 12, y is 160, 184 and 208.
                    drawOption(g, Sprite.readString(text), (height >> 1) + item * 2 * font.getLineHeight(), item == menuItem);
                }
                break;
            }
            case 103:
                Sprite2.world.paintLoading(g);
                break;
            case 101:
            case 104:
                Sprite2.world.paint(g);
                break;
            case 102:
                Sprite.fillScreen(g, 0x400000);
                drawLines(g, font.wrapText(Sprite.readString(DEMO_END), width - 16), height >> 3);
                drawOption(g, Sprite.readString(BUY), height * 5 / 8, menuItem == 0);
                drawOption(g, Sprite.readString(MENU_TEXTS + 2), height * 5 / 8 + 2 * font.getLineHeight(), menuItem == 1);
                break;
            case 31: {
                Sprite2.world.paint(g);
                // For example, with height 320, messageScale 3, messageScaleBase 4 and a line
                // height of 12, the text starts at 228 and the black box at 224.
                int top = height * messageScale / messageScaleBase - font.getLineHeight();
                g.setColor(0);
                // The box grows with the wrapped line count, with 4 pixels of margin on every
                // side.
                g.fillRect(4, top - 4, width - 8, message[1].length * font.getLineHeight() + 8);
                drawLines(g, message, top);
                break;
            }
            case 43:
                Sprite.fillScreen(g, 0);
                drawLines(g, font.wrapText(Sprite.readString(THE_END), width - 16), height / 3);
                break;
        }
    }

    static void drawOption(Graphics g, String text, int y, boolean selected) {
        CustomFont font = Sprite.mainFont;
        int x = Sprite.canvasWidth >> 1;
        if (selected) {
            g.setColor(0x808080);
            // The highlight extends 4 pixels beyond the text on the left and right, and 2 pixels
            // above and below.
            g.fillRect(x - (font.stringWidth(text) >> 1) - 4, y - 2, font.stringWidth(text) + 8, font.getLineHeight() + 4);
        }
        font.drawStringAligned(g, text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    // Draws wrapped lines (CustomFont.wrapText), each centred, from y down.
    static void drawLines(Graphics g, char[][] lines, int y) {
        CustomFont font = Sprite.mainFont;
        // lines[1].length is the line count. Each line's entries from lines[1] and lines[2] are
        // passed with the shared characters in lines[0], clipped to the whole screen.
        for (int line = 0; line < lines[1].length; line++) {
            font.drawCharsClipped(g, lines[0], lines[1][line], lines[2][line], Sprite.canvasWidth >> 1, y, 0, 0,
                    Sprite.canvasWidth, Sprite.canvasHeight, Graphics.HCENTER | Graphics.TOP);
            y += font.getLineHeight();
        }
    }
}
