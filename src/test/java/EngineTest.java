/*
 * Exercises engine pieces one at a time against the running MIDlet: animation timing and box
 * mirroring in Transition, resource lookup, the record store, the clip stack and text wrapping,
 * key edges in GameCanvas, and map collision through the player actor. Each test starts from
 * Phone.start(), which brings the headless phone up once and returns it to the menu. Static engine
 * state, such as the clip depth or the input flag, carries between tests unless a test sets it
 * back.
 */
import static org.junit.Assert.*;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

public class EngineTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void oneShotAnimationsEndAfterTheirLengthAndLoopsNever() {
        Transition attack = new Transition(6, 0);
        attack.setFrameAnim(3, false, 0);
        // The three-frame one-shot animation ends exactly at time 250: 249 reports unfinished and
        // 250 finished, so the boundary itself counts as the end.
        attack.time = 249;
        assertFalse(attack.isFinished());
        attack.time = 250;
        assertTrue(attack.isFinished());
        attack.restart();
        assertFalse(attack.isFinished());
        attack.skipToEnd();
        assertTrue("skipToEnd jumps to the end", attack.isFinished());
        // A looping animation never finishes, even at a time far past any frame's length.
        attack.setFrameAnim(0, true, 0);
        attack.time = 100000;
        assertFalse(attack.isFinished());
        // An id with no sprite data is expected to count as finished at once and to have no layout
        // (-1).
        Transition missing = new Transition(31, 0);
        missing.setFrame(0);
        assertTrue(missing.isFinished());
        assertEquals(-1, missing.setLayout(0));
    }

    @Test
    public void boxesAndBoundsMirrorWithTheFrame() {
        Transition attack = new Transition(6, 0);
        attack.setFrameAnim(5, false, 0);
        assertEquals(0, attack.setLayout(0));
        // Read as x, y, width, height: mirroring maps x to -(x + width), so -(8 + 4) = -12 in the
        // next step.
        assertArrayEquals(new int[] {8, -10, 4, 4, 0, 0}, Transition.layout);
        // The last argument 2 selects the mirrored frame; results land in the static
        // Transition.layout shared by every instance.
        attack.setFrameAnim(5, false, 2);
        attack.setLayout(0);
        assertEquals(-12, Transition.layout[0]);
        // A failed lookup returns -1 and leaves the static array as the previous call wrote it.
        assertEquals("no body box: the layout stays", -1, attack.setLayout(1));
        assertEquals(-12, Transition.layout[0]);
        Transition box = new Transition(17, 0);
        box.setFrame(0);
        box.loadBounds();
        assertArrayEquals(new int[] {0, -58, 150, -2, 150, 56}, Transition.bounds);
        box.setFrameAnim(0, false, 2);
        box.loadBounds();
        // Bounds mirror by the same rule as boxes: -(0 + 150) = -150.
        assertEquals(-150, Transition.bounds[0]);
    }

    @Test
    public void resourcesAreFoundByIdAndMissingOnesAreEmpty() {
        assertEquals("DRAGON", Sprite.readString(0x21FF0258));
        // Unknown ids give an empty string or a null stream instead of an exception.
        assertEquals("", Sprite.readString(0x21FF7777));
        assertNull(Sprite.openResourceStream(0x7F000000));
        assertEquals(3, Sprite.readIntSet(0x251A0223).length);
        // A sprite built from no image reports width 1.
        assertEquals(0, new Sprite(null).getWidth() - 1);
        int[] codes = {1, 3, 5};
        // The range -1 to 2 covers indices 0 to 2 of the three codes; a key inside the range but
        // absent, or below it, gives a negative result, as does the empty range -1 to -1.
        assertEquals(0, Sprite.binarySearch(codes, 1, -1, 2));
        assertEquals(2, Sprite.binarySearch(codes, 5, -1, 2));
        assertTrue(Sprite.binarySearch(codes, 4, -1, 2) < 0);
        assertTrue(Sprite.binarySearch(codes, 0, -1, 2) < 0);
        assertTrue(Sprite.binarySearch(new int[0], 1, -1, -1) < 0);
    }

    @Test
    public void theRecordStoreKeepsOneRecordAndThrowsWhenItIsMissing() throws Exception {
        // Deleting first keeps the test independent of any record 7 left by an earlier run.
        Sprite.deleteRecord(7);
        assertFalse(Sprite.hasSavedData(7));
        try {
            Sprite.readRecord(7, 1);
            fail();
        } catch (IOException expected) {
        }
        Sprite.writeRecord(7, 1, new byte[] {1, 2});
        // A second write to the same record replaces the first, so only {3} is read back.
        Sprite.writeRecord(7, 1, new byte[] {3});
        assertArrayEquals(new byte[] {3}, Sprite.readRecord(7, 1));
        assertTrue(Sprite.hasSavedData(7));
        Sprite.deleteRecord(7);
        assertFalse(Sprite.hasSavedData(7));
    }

    @Test
    public void theClipStackRestoresAndSurvivesPushesThatAreNeverPopped() {
        Graphics g = Phone.screen;
        g.setClip(1, 2, 30, 40);
        Sprite.pushClip(g);
        g.setClip(0, 0, 5, 5);
        Sprite.popClip(g);
        assertEquals(30, g.getClipWidth());
        // Twenty pushes then twenty-five pops: the five extra pops must leave the depth at zero,
        // not below.
        for (int n = 0; n < 20; n++) {
            Sprite.pushClip(g);
        }
        for (int n = 0; n < 25; n++) {
            Sprite.popClip(g);
        }
        assertEquals(0, Sprite.clipDepth);
        GameWorld world = Phone.play();
        // In this state the map is expected to draw nothing, yet still balance its own push and
        // pop of the clip.
        Sprite.screenState = 104;
        g.setClip(1, 2, 30, 40);
        world.map.paint(g);
        assertEquals("the map draws nothing in state 104 and restores the clip", 30, g.getClipWidth());
        assertEquals(0, Sprite.clipDepth);
    }

    @Test
    public void aPressLastsOneFrameAHoldLastsAndTwoQuickPressesAreADoubleTap() throws Exception {
        GameCanvas canvas = Sprite.canvas;
        canvas.keyPressed(Phone.LEFT);
        canvas.keyReleased(Phone.LEFT);
        canvas.tick(50);
        // Pressed and released before one tick, a tap still shows as both pressed and held for
        // that tick; 0x40 is the mask read for LEFT.
        assertTrue("a quick tap is seen", GameCanvas.isPressed(0x40) && GameCanvas.isHeld(0x40));
        canvas.tick(50);
        assertFalse(GameCanvas.isPressed(0x40) || GameCanvas.isHeld(0x40));
        canvas.keyPressed(Phone.LEFT);
        canvas.tick(50);
        assertTrue(GameCanvas.isDoubleTapped(0x40));
        canvas.tick(50);
        // A key still down stays held on later ticks, while the pressed and double-tap edges last
        // a single tick.
        assertTrue(GameCanvas.isHeld(0x40));
        assertFalse(GameCanvas.isPressed(0x40) || GameCanvas.isDoubleTapped(0x40));
        canvas.keyReleased(Phone.LEFT);
        // 320 ms between presses is expected to exceed the double-tap window.
        Thread.sleep(320);
        canvas.keyPressed(Phone.LEFT);
        canvas.tick(50);
        assertFalse("too slow for a double tap", GameCanvas.isDoubleTapped(0x40));
        canvas.keyReleased(Phone.LEFT);
        // With input off, a FIRE press (mask 0x10) registers nothing; the static flag is set back
        // on for later tests.
        GameCanvas.inputEnabled = false;
        canvas.keyPressed(Phone.FIRE);
        canvas.tick(50);
        assertFalse(GameCanvas.isPressed(0x10) || GameCanvas.isHeld(0x10));
        canvas.keyReleased(Phone.FIRE);
        GameCanvas.inputEnabled = true;
        assertTrue(GameCanvas.randomInt(3, 4) == 3);
    }

    @Test
    public void collisionReadsTheMapsOwnRowsNotTheScreensColumns() {
        GameActor player = Phone.play().player;
        // Map pixels with 16-pixel tiles, plus 4 to land inside a tile; column 27 lies past the
        // 176-pixel screen, so the lookup must use the map's own row width.
        assertEquals("a wall past the first screen", 0, player.tileAt(27 * 16 + 4, 15 * 16 + 4));
        assertEquals(-1, player.tileAt(28 * 16 + 4, 15 * 16 + 4));
        assertEquals("ice", 2, player.tileAt(5 * 16, 18 * 16 + 4));
        assertEquals("the last row", 0, player.tileAt(38 * 16, 23 * 16 + 4));
    }

    @Test
    public void wrappedTextBreaksAtSpacesWithinTheWidthAndAtNewLines() {
        CustomFont font = Sprite.mainFont;
        // The width of "aa b" cannot fit "aa bb", so the first line breaks at the space; the
        // newline forces a third line.
        char[][] lines = font.wrapText("aa bb\ncc", font.stringWidth("aa b"));
        assertEquals(3, lines[1].length);
        // Row 0 holds the characters; rows 1 and 2 hold each line's start and end index into it.
        assertEquals("aa", new String(lines[0], lines[1][0], lines[2][0]));
        assertEquals("bb", new String(lines[0], lines[1][1], lines[2][1]));
        assertEquals("cc", new String(lines[0], lines[1][2], lines[2][2]));
        lines = font.wrapText("aa bbbb", font.stringWidth("aa bb"));
        // Row 3 holds each line's width: "aa" alone, without the space or the word moved to the
        // next line.
        assertEquals("the width of the line, not of the word moved on", font.charsWidth("aa".toCharArray()), lines[3][0]);
    }
}
