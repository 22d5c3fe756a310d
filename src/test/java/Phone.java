import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: the MIDlet started in MicroEmulator's headless phone, its loop stopped, frames stepped by the test. */
class Phone {
    /**
     * Raw key codes as given to keyPressed; WEAPON is the pound key.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, WEAPON = Canvas.KEY_POUND;
    static String requested;
    static Image image;
    static Graphics screen;

    static void start() throws Exception {
        // The emulator starts once per JVM; later calls only stop the loop and reset the state.
        if (Sprite.midlet == null) {
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final FontManager fonts = new J2SEFontManager();
            Common emulator = new Common(new EmulatorContext() {
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
                // Records the URL and returns false, so no request leaves the test.
                public boolean platformRequest(String url) { requested = url; return false; }
            });
            // "--rms memory" keeps records in memory for this JVM only.
            emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--propertiesjad", "src/main/jad/DRAGON.jad", "DRAGON")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.initMIDlet(true);
            // The MIDlet's loop thread appears in threads[4] once it runs.
            while (Sprite.threads[4] == null) {
                Thread.sleep(10);
            }
            // Off-screen image of 176 by 220 that frame paints into and pixel reads.
            image = Image.createImage(176, 220);
            screen = image.getGraphics();
        }
        Thread loop = Sprite.threads[4];
        // The loop is paused and joined so only the test steps frames, with no race against it.
        Sprite.pause(true);
        if (loop != null) {
            loop.join();
        }
        while (Sprite.platformBusy > 0) {
            Thread.sleep(10);
        }
        GameCanvas.inputEnabled = true;
        GameCanvas.changeState(GameCanvas.MENU);
    }

    /** One frame of 50 ms: the loop's work, then a paint. */
    static void frame() {
        // frameTick is advanced by hand because the loop that would advance it is stopped.
        Sprite.frameTick += 50;
        Sprite.canvas.tick(50);
        Sprite.canvas.paint(screen);
    }

    /** The colour the last frame painted at a point. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xffffff;
    }

    static void frames(int count) {
        for (int n = 0; n < count; n++) {
            frame();
        }
    }

    static void press(int key) {
        Sprite.canvas.keyPressed(key);
        frame();
        Sprite.canvas.keyReleased(key);
    }

    static void hold(int key, int count) {
        Sprite.canvas.keyPressed(key);
        frames(count);
        Sprite.canvas.keyReleased(key);
        // One more frame so the release is seen.
        frame();
    }

    /** Runs frames until the state is reached; fails after the limit. */
    static void until(int state, int limit) {
        for (int n = 0; n < limit && Sprite.screenState != state; n++) {
            frame();
        }
        if (Sprite.screenState != state) {
            throw new AssertionError("state " + Sprite.screenState + ", not " + state);
        }
    }

    /** From the menu: New game, then frames until the level plays. */
    static GameWorld newGame() {
        // Deleting the save makes New game start clean and lets SaveTest see no saved data first.
        Sprite.deleteRecord(1);
        GameCanvas.changeState(GameCanvas.MENU);
        press(FIRE);
        // 101 is the playing state; the 40-frame limit fails a load that stalls.
        until(101, 40);
        return Sprite2.world;
    }

    /** Closes the open text boxes with FIRE. */
    static void closeTexts(GameWorld world) {
        for (int n = 0; n < 20 && (world.textActive || world.leftMsgActive || world.rightMsgActive); n++) {
            press(FIRE);
        }
    }

    /** A new game with the start's text closed and the script done with the player. */
    static GameWorld play() {
        GameWorld world = newGame();
        frame();
        closeTexts(world);
        frames(2);
        return world;
    }

    /** Walks onto the weapon beside the start. */
    static void takeWeapon() {
        place(5, 20);
        hold(RIGHT, 8);
        frames(12);
    }

    /** Turns the player to a facing (0 up, 1 down, 2 left, 3 right) without a step. */
    static void face(int facing) {
        Sprite2.world.player.setFacing(facing);
        Sprite2.world.player.setState(0);
        frame();
    }

    /** Stands on a travel pad and waits until the next level plays. */
    static GameWorld travel(int tx, int ty) {
        place(tx, ty);
        // 103 is loading; the pad must start it within 10 frames.
        until(103, 10);
        until(101, 40);
        frame();
        return Sprite2.world;
    }

    static GameActor actor(int id) {
        return Sprite2.world.findEntityById(id);
    }

    /** Puts the player on a tile, as the map's anchors place things. */
    static void place(int tx, int ty) {
        // Tile (5, 20) becomes pixel (88, 334).
        placeAt(tx * 16 + 8, ty * 16 + 14);
    }

    static void placeAt(int x, int y) {
        GameActor player = Sprite2.world.player;
        player.setPosition(x, y);
        // Boxes follow the new position before the frame, so collision sees where the player now
        // is.
        player.syncBoxes();
        frame();
    }
}
