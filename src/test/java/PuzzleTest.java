/*
 * Puzzle tests on the first level: a carried block on its spot, a switch, pressure plates hit in
 * order, a lift, a pit and a breakable wall, each checked through actor states after stepped
 * frames. Every test first takes the weapon. shootUp fires upward from a tile, then waits ten
 * frames for the hit to land.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PuzzleTest extends InGame {
    @Before
    public void takeWeapon() {
        Phone.takeWeapon();
    }

    void shootUp(int tx, int ty) {
        Phone.place(tx, ty);
        Phone.face(0);
        Phone.hold(Phone.FIRE, 6);
        Phone.frames(10);
    }

    @Test
    public void theBlockOnItsSpotOpensAGateAndTakingItBackClosesIt() {
        GameActor block = Phone.actor(300), spot = Phone.actor(301), gate = Phone.actor(302);
        Phone.place(2, 9);
        // Four frames right reach block 300; FIRE picks it up, and the block is disabled while
        // carried.
        Phone.hold(Phone.RIGHT, 4);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals("carrying", 8, player.state);
        assertFalse(block.enabled);
        assertEquals(block.slotId, world.getCarriedIndex());
        // A pixel spot beside the target, facing right; the carry state is set again because face
        // resets the state to 0.
        Phone.placeAt(139, 158);
        Phone.face(3);
        player.setState(8);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals(1, spot.state);
        assertEquals(spot.worldX, block.worldX);
        assertEquals(-1, world.getCarriedIndex());
        // The gate is in state 2 while its text shows and settles in state 1 after.
        assertEquals("the gate opens", 2, gate.state);
        Phone.closeTexts(world);
        Phone.frames(10);
        assertEquals(1, gate.state);
        Phone.placeAt(152, 156);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        assertEquals("carrying it again", 8, player.state);
        assertEquals(0, spot.state);
        assertEquals("the gate closed", 0, gate.state);
        // Closed again, the gate is active, which the switch test treats as solid.
        assertTrue(gate.active);
    }

    @Test
    public void theSwitchOpensItsGate() {
        GameActor sw = Phone.actor(303), gate = Phone.actor(304);
        Phone.place(5, 12);
        // Weapon 2 is unlocked and selected directly, without picking it up.
        player.unlocked[2] = true;
        player.variant = 2;
        shootUp(6, 7);
        assertEquals(1, sw.state);
        assertTrue("a switch that is on is solid", sw.active);
        Phone.closeTexts(world);
        Phone.frames(10);
        assertEquals(1, gate.state);
        assertFalse(gate.active);
    }

    @Test
    public void platesCountOnlyInTheRightOrder() {
        GameActor gate = Phone.actor(308);
        // Plate 7 first is out of order: a text tells the player and plate 307 resets to 0.
        shootUp(7, 3);
        assertTrue("the wrong order is told", world.textActive);
        Phone.closeTexts(world);
        Phone.frames(2);
        assertEquals("and the plates reset", 0, Phone.actor(307).state);
        assertEquals(0, gate.state);
        // Plates 5, 6 and 7 on row 3 are actors 305 to 307.
        for (int plate = 5; plate <= 7; plate++) {
            shootUp(plate, 3);
            assertEquals(1, Phone.actor(300 + plate).state);
        }
        Phone.closeTexts(world);
        Phone.frames(2);
        assertEquals(2, gate.state);
        assertEquals(1, Phone.actor(305).state);
    }

    @Test
    public void theLiftCarriesThePlayerToAWarpThatLeadsThroughTheWall() {
        GameActor lift = Phone.actor(502);
        Phone.place(24, 11);
        Phone.hold(Phone.UP, 8);
        Phone.frames(80);
        // The lift stops at row 7's anchor, 7*16+14 = 126 px, and the player must be above
        // 11*16-40 = 136 px.
        assertEquals(7 * 16 + 14, lift.worldY >> 10);
        assertTrue("the player rode along", player.worldY >> 10 < 11 * 16 - 40);
        Phone.hold(Phone.UP, 2);
        // Pressing up on the lift puts the player in state 5 until the warp ends and state 0
        // returns.
        assertEquals(5, player.state);
        Phone.frames(20);
        assertEquals(0, player.state);
        // Above 4*16 = 64 px, which is beyond the wall.
        assertTrue("above the wall", player.worldY >> 10 < 4 * 16);
        int y = player.worldY;
        Phone.hold(Phone.UP, 4);
        assertTrue("and free to walk", player.worldY < y);
    }

    @Test
    public void thePitCostsAHeartAndPutsThePlayerBack() {
        Phone.place(17, 11);
        Phone.hold(Phone.UP, 20);
        Phone.frames(30);
        assertEquals(2, player.health);
        assertEquals(0, player.state);
        // Back below row 9's anchor, 9*16+14 = 158 px.
        assertTrue("back below the pit", player.worldY >> 10 > 9 * 16 + 14);
    }

    @Test
    public void onlyTheFourthWeaponBreaksTheWall() {
        GameActor wall = Phone.actor(503);
        Phone.place(25, 7);
        Phone.face(3);
        Phone.hold(Phone.FIRE, 6);
        Phone.frames(10);
        // Weapon 0 leaves the wall standing.
        assertTrue(wall.enabled);
        player.unlocked[3] = true;
        player.variant = 3;
        Phone.hold(Phone.FIRE, 6);
        Phone.frames(20);
        assertFalse(wall.enabled);
        Phone.hold(Phone.RIGHT, 30);
        // Past 28*16 = 448 px once the wall is gone.
        assertTrue("the way east is open", player.worldX >> 10 > 28 * 16);
    }
}
