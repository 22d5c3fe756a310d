/*
 * Drives the game through Phone's simulated key holds, presses and frame steps, then checks the
 * player and camera fields set up by InGame. Positions are fixed-point with ten fraction bits, so
 * shifting right by 10 gives pixels and dividing by 16 gives a tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends InGame {
    @Test
    public void theKeysTurnAndMoveThePlayerUntilAWallStopsIt() {
        Phone.place(3, 20);
        int x = player.worldX;
        Phone.hold(Phone.RIGHT, 10);
        assertEquals(3, player.facing);
        // 10 << 10 is ten pixels in fixed point, so ten frames of holding right must carry the
        // player further than that.
        assertTrue(player.worldX > x + (10 << 10));
        Phone.hold(Phone.LEFT, 60);
        assertEquals(2, player.facing);
        assertTrue("the wall at x < 16 stops the player", player.worldX >> 10 >= 16);
        Phone.hold(Phone.UP, 3);
        assertEquals(0, player.facing);
    }

    @Test
    public void iceSlidesThePlayerOnUntilItEnds() {
        Phone.place(3, 17);
        Phone.hold(Phone.DOWN, 2);
        assertEquals(10, player.state);
        Phone.frames(15);
        assertEquals(0, player.state);
        assertEquals("slid past the ice row", 19, (player.worldY >> 10) / 16);
    }

    @Test
    public void theCameraFollowsThePlayerInsideTheMap() {
        Phone.place(14, 19);
        Phone.hold(Phone.RIGHT, 80);
        assertTrue(world.viewX > 0);
        // Until it is clamped, the camera keeps the player 88 pixels from the view's left edge.
        assertEquals((player.worldX >> 10) - 88, world.viewX);
        Phone.place(37, 19);
        Phone.frames(10);
        // A 40-tile map of 16-pixel tiles is 640 pixels wide, and subtracting the 176-pixel view
        // width stops the camera at 464.
        assertEquals("held at the map's right edge", 40 * 16 - 176, world.viewX);
        assertEquals(24 * 16 - 220, world.viewY);
    }

    @Test
    public void aDoubleTapDashesWhereThePlayerFlies() {
        Phone.hold(Phone.RIGHT, 1);
        assertNotEquals("no dash on foot", 8, player.state);
        world = Phone.travel(31, 15);
        assertEquals(1, world.stage);
        Phone.closeTexts(world);
        Phone.frames(2);
        int x = player.worldX;
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(8, player.state);
        Phone.frames(20);
        assertTrue(player.worldX - x >= 60 << 10);
    }
}
