/*
 * Wraps one lcdui Image and holds the engine's shared statics. Resources are read by 32-bit id
 * from /res/ through a one-entry byte cache. Archetypes are parsed into three arrays indexed by
 * archetype (images, frame data, animations) that Transition reads. Saves go to MIDP record stores
 * named DRAGON plus a number. initDevice must run first to set the display, canvas and font.
 * startThread runs the midlet on a new thread, with threadArg naming the kind. runWorker is the
 * frame loop: while running is true, it calls GameCanvas.tick and paints about every 50 ms.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * An image, and the engine's statics: resources by id, archetypes, the record store,
 * sound, the clip stack, the device, the threads and the main loop.
 */
public class Sprite {
    // Resource id: type in the high byte, index in the low 16 bits; the file is /res/ and the id in 8 hex digits.
    static final int ARCHETYPE_BASE = 0x41000000;
    static final int SPLASH_ID = 0x02000214;

    static DRAGON midlet;
    static Display display;
    static GameCanvas canvas;
    static CustomFont mainFont;
    static Sprite splash;

    static int canvasWidth, canvasHeight;
    static int screenState;
    static int frameTick;
    static int musicId;
    static int pendingStart;
    static int resultCode;
    static boolean menuOpen;
    static boolean loadPending, areaChosen;
    static int chosenArea;
    // flags[2]: this is the demo, which ends past level demoGameLimit
    static boolean[] flags = {false, false, true};
    static int demoGameLimit = 2;

    /**
     * threadArg tells a newly started thread its kind; threads keeps the last Thread started for
     * each of the five kinds.
     */
    static int platformBusy, threadArg;
    static Object[] threadParams = new Object[1];
    static Thread[] threads = new Thread[5];
    /**
     * Written by pause and resume and read by the frame loop on another thread, hence volatile.
     */
    static volatile boolean running;

    /**
     * Indexed by archetype, with room for 32; a non-null archAnims entry marks an archetype as
     * loaded.
     */
    static Sprite[][] archImages = new Sprite[32][];
    // per frame: dx, dy, box mask, then boxes 0..7 as x, y, w, h
    static short[][][] archFrames = new short[32][][];
    // per animation: frame, ms, frame, ms, ...
    static short[][][] archAnims = new short[32][][];

    /**
     * A one-entry cache: repeated reads of the same id return the same array, so callers must not
     * modify what readResource returns.
     */
    private static int cachedId;
    private static byte[] cachedBytes;
    /**
     * Up to eight saved clip rectangles as x, y, width, height; clipDepth counts the entries in
     * use.
     */
    private static int[][] clips = new int[8][4];
    static int clipDepth;

    Image image;

    /**
     * Bytes that do not decode, or null, leave a 1 by 1 image, so drawing and size queries still
     * work.
     */
    Sprite(byte[] data) {
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception error) {
            image = Image.createImage(1, 1);
        }
    }

    void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    void drawAnchored(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    void drawTransformed(Graphics g, int x, int y, int transform) {
        // The whole image is drawn with the given lcdui transform and anchored at its top-left
        // corner after transforming.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

    int getWidth() {
        return image.getWidth();
    }

    int getHeight() {
        return image.getHeight();
    }

    // Resources

    static byte[] readResource(int id) {
        if (id == cachedId && cachedBytes != null) {
            return cachedBytes;
        }
        // For example, id 0x02000214 reads /res/02000214; a missing file returns null and leaves
        // the cache as it was.
        InputStream in = Sprite.class.getResourceAsStream("/res/" + hex(id));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // Reads 1 KB at a time until read returns -1 at the end of the stream.
            for (int read; (read = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, read);
            }
            in.close();
            // Only a complete read replaces the cache; an IOException leaves the previous entry in
            // place.
            cachedId = id;
            cachedBytes = out.toByteArray();
            return cachedBytes;
        } catch (IOException error) {
            return null;
        }
    }

    /**
     * Left-pads to 8 digits, so 0x214 becomes 00000214; negative ids already give 8 digits.
     */
    static String hex(int id) {
        String digits = Integer.toHexString(id);
        while (digits.length() < 8) {
            digits = "0" + digits;
        }
        return digits;
    }

    static DataInputStream openResourceStream(int id) {
        byte[] data = readResource(id);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    // An int set: u16 count, then count s32 values.
    static int[] readIntSet(int id) {
        // A missing resource or data that ends too early throws, and the catch turns that into an
        // empty array.
        try {
            DataInputStream in = openResourceStream(id);
            int[] values = new int[in.readUnsignedShort()];
            for (int index = 0; index < values.length; index++) {
                values[index] = in.readInt();
            }
            return values;
        } catch (Exception error) {
            return new int[0];
        }
    }

    static String readString(int id) {
        try {
            // A missing resource makes new String throw on null, so the answer is the empty
            // string.
            return new String(readResource(id), "UTF-8");
        } catch (Exception error) {
            return "";
        }
    }

    // lo is exclusive, hi inclusive; answers the index of key, or -1.
    static int binarySearch(int[] values, int key, int lo, int hi) {
        // The values must be in ascending order; to search a whole array, pass lo -1 and hi length
        // - 1. Example with {2, 5, 9} and key 9: middle 0 gives lo 0, middle 1 gives lo 1, the
        // loop stops, values[2] is 9, and the answer is 2.
        while (hi - lo > 1) {
            int middle = (lo + hi) >>> 1;
            if (values[middle] < key) {
                lo = middle;
            } else {
                hi = middle;
            }
        }
        // hi > lo rejects an empty range, where values[hi] could be outside the array.
        return hi > lo && hi >= 0 && values[hi] == key ? hi : -1;
    }

    /**
     * cachedId is kept, but the null check makes the next read of that id load the file again.
     */
    static void clearResourceCache() {
        cachedBytes = null;
    }

    static void collectGarbage() {
        System.gc();
    }

    // Archetypes: u8 frames { s32 image, s16 dx, dy, u8 boxes { u8 slot, s16 x, y, w, h } },
    // u8 anims { u8 steps { u8 frame, s16 ms } }
    static void loadArchetype(int arch, int character) {
        // A loaded archetype returns at once; only unloadArchetype allows the file to be read
        // again.
        if (archAnims[arch] != null) {
            return;
        }
        Sprite[] images = new Sprite[0];
        short[][] frames = new short[0][];
        short[][] anims = new short[0][];
        try {
            DataInputStream in = openResourceStream(ARCHETYPE_BASE + arch);
            int[] imageIds = new int[in.readUnsignedByte()];
            images = new Sprite[imageIds.length];
            // 35 shorts per frame: dx, dy, the box mask, then 8 boxes of 4 values.
            frames = new short[imageIds.length][35];
            for (int frame = 0; frame < imageIds.length; frame++) {
                imageIds[frame] = in.readInt();
                // A frame that names an image id used by an earlier frame shares that Sprite
                // instead of decoding the image again.
                for (int other = 0; other < frame && images[frame] == null; other++) {
                    if (imageIds[other] == imageIds[frame]) {
                        images[frame] = images[other];
                    }
                }
                if (images[frame] == null) {
                    images[frame] = new Sprite(readResource(imageIds[frame]));
                }
                frames[frame][0] = in.readShort();
                frames[frame][1] = in.readShort();
                for (int boxes = in.readUnsignedByte(); boxes > 0; boxes--) {
                    int slot = in.readUnsignedByte();
                    // Slot k sets bit k of the mask and fills shorts 3 + 4k to 6 + 4k: slot 2 adds
                    // 4 to the mask and writes indexes 11 to 14.
                    frames[frame][2] |= 1 << slot;
                    for (int k = 0; k < 4; k++) {
                        frames[frame][3 + slot * 4 + k] = in.readShort();
                    }
                }
            }
            anims = new short[in.readUnsignedByte()][];
            for (int anim = 0; anim < anims.length; anim++) {
                anims[anim] = new short[in.readUnsignedByte() * 2];
                for (int step = 0; step < anims[anim].length; step += 2) {
                    // The frame index is stored as an unsigned byte; the duration in ms is a
                    // signed short.
                    anims[anim][step] = (short) in.readUnsignedByte();
                    anims[anim][step + 1] = in.readShort();
                }
            }
        } catch (Exception error) {
            // a missing archetype stays empty and draws nothing
        }
        // Assigned even after a failure, so the archetype counts as loaded and is not read again;
        // when there is no resource, all three arrays are empty.
        archImages[arch] = images;
        archFrames[arch] = frames;
        archAnims[arch] = anims;
    }

    static void unloadArchetype(int arch, int character) {
        archImages[arch] = null;
        archFrames[arch] = null;
        archAnims[arch] = null;
    }

    // Record store: one store per number, named DRAGON and the number

    static void writeRecord(int store, int record, byte[] data) {
        try {
            // Opening with create true makes the store if it is missing. RMS numbers records from
            // 1, so a record number beyond the count appends instead: record 1 in a new store is
            // added and gets id 1. Any failure is dropped.
            RecordStore records = RecordStore.openRecordStore("DRAGON" + store, true);
            try {
                if (records.getNumRecords() < record) {
                    records.addRecord(data, 0, data.length);
                } else {
                    records.setRecord(record, data, 0, data.length);
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception error) {
        }
    }

    /**
     * Throws IOException for a missing store, a missing record, or a record with no data, since
     * getRecord gives null for an empty record.
     */
    static byte[] readRecord(int store, int record) throws IOException {
        try {
            RecordStore records = RecordStore.openRecordStore("DRAGON" + store, false);
            byte[] data;
            try {
                data = records.getRecord(record);
            } finally {
                records.closeRecordStore();
            }
            if (data != null) {
                return data;
            }
        } catch (Exception error) {
        }
        throw new IOException("no record " + record + " in store " + store);
    }

    static boolean hasSavedData(int store) {
        try {
            RecordStore records = RecordStore.openRecordStore("DRAGON" + store, false);
            // Any record at all counts as a save. A missing store answers false, because
            // openRecordStore throws when create is false.
            boolean found = records.getNumRecords() >= 1;
            records.closeRecordStore();
            return found;
        } catch (Exception error) {
            return false;
        }
    }

    static void deleteRecord(int store) {
        try {
            // Deletes the whole store, so hasSavedData answers false for it afterwards.
            RecordStore.deleteRecordStore("DRAGON" + store);
        } catch (Exception error) {
        }
    }

    // Drawing

    static void pushClip(Graphics g) {
        // Past eight levels the push is dropped while popClip still pops, so pushes and pops must
        // pair and nest no deeper than eight.
        if (clipDepth < clips.length) {
            int[] clip = clips[clipDepth++];
            clip[0] = g.getClipX();
            clip[1] = g.getClipY();
            clip[2] = g.getClipWidth();
            clip[3] = g.getClipHeight();
        }
    }

    static void popClip(Graphics g) {
        if (clipDepth > 0) {
            int[] clip = clips[--clipDepth];
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
    }

    static void fillScreen(Graphics g, int rgb) {
        // Sets the clip to the full canvas first, which also discards any clip set after earlier
        // pushes.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(rgb);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    // A triangle of half-width size, pointing up (dir 0) or down (dir 1), placed by an lcdui anchor.
    static void drawScrollArrow(Graphics g, int x, int y, int size, int anchor, int dir) {
        // Example: y 100 and size 6 with a BOTTOM anchor gives top 94; pointing up (dir 0), the
        // tip is at 94 and the base at 100.
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - size : y;
        int tip = dir == 0 ? top : top + size;
        int base = dir == 0 ? top + size : top;
        g.setColor(0xffffff);
        g.fillTriangle(x, tip, x - size, base, x + size, base);
    }

    // Sound

    static void playSound(int id, boolean loop) {
        // A missing resource passes null, which stops the current tune and plays nothing.
        Audio.play(readResource(id), loop);
    }

    // Clears the key presses of this frame, and the keys still held, once a text has been closed.
    static void clearKeys(int mask) {
        // Uses the lock shared with keyPressed and tick, so the change cannot interleave with the
        // per-frame snapshot.
        synchronized (GameCanvas.class) {
            GameCanvas.pressed &= ~mask;
            GameCanvas.held &= ~mask;
        }
    }

    // Device, threads and the main loop

    static GameCanvas initDevice() {
        display = Display.getDisplay(midlet);
        canvas = new GameCanvas();
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        mainFont = new CustomFont(0xFFFFFFFFFFFF0008L);
        return canvas;
    }

    static void startThread(int kind) {
        // The kind reaches the new thread only through the shared threadArg; threads[kind] is
        // replaced with the new Thread.
        threadArg = kind;
        threads[kind] = new Thread(midlet);
        threads[kind].start();
    }

    static void pause(boolean stopSound) {
        // The frame loop sees running false at its next check and returns, so the loop thread ends
        // within one frame.
        running = false;
        if (stopSound) {
            Audio.shutdown();
        }
    }

    static void resume() {
        running = true;
        // A new loop thread starts only when none is alive, so calling resume twice does not run
        // two loops.
        if (threads[4] == null || !threads[4].isAlive()) {
            startThread(4);
        }
        // Music restarts only in the play states, and only if a tune was chosen; backToMenu zeroes
        // musicId.
        if ((screenState == 101 || screenState == 104) && musicId != 0) {
            playSound(musicId, true);
        }
    }

    static void loadSplashFrames() {
        splash = new Sprite(readResource(SPLASH_ID));
    }

    static void runWorker() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Clamped to 1..100 ms: a 250 ms stall counts as 100, and two frames in the same
            // millisecond count as 1.
            int delta = (int) Math.min(100, Math.max(1, now - last));
            last = now;
            frameTick += delta;
            canvas.tick(delta);
            canvas.repaint();
            canvas.serviceRepaints();
            // Aims at 50 ms per frame: a frame that took 12 ms sleeps 38, and one that took 60 ms
            // still sleeps 5.
            sleep(Math.max(5, 50 - (int) (System.currentTimeMillis() - now)));
        }
    }

    static void sleep(int ms) {
        try {
            // An interrupt only ends the sleep early; the loop goes on.
            Thread.sleep(ms);
        } catch (InterruptedException error) {
        }
    }
}
