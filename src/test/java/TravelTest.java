/*
 * Travel tests step onto pads that load other levels. Returning must restore the player's position
 * and each level's changed actors. The shaft level scrolls the view and the player upward and runs
 * only once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TravelTest extends InGame {
    @Test
    public void padsLeadToOtherLevelsAndBackToWhatWasLeft() {
        Phone.actor(302).setState(1);
        // A moved block and an opened gate show whether the level's changes survive leaving it.
        Phone.actor(300).setPosition(40, 40);
        world = Phone.travel(35, 15);
        assertEquals(2, world.stage);
        assertEquals(0, world.lastStage);
        assertNotNull(Phone.actor(900));
        world = Phone.travel(2, 18);
        assertEquals(0, world.stage);
        // Back on the pad's own tile: 35*16+8 = 568 px.
        assertEquals(35 * 16 + 8, world.player.worldX >> 10);
        assertEquals("the gate stays open", 1, Phone.actor(302).state);
        assertEquals("the block stays moved", 40, Phone.actor(300).worldX >> 10);
        assertTrue("the start's trigger fired before", Phone.actor(721) != null && !world.textActive);
    }

    @Test
    public void theShaftsScrollerCarriesTheViewAndThePlayerUpToTheWayBack() {
        world = Phone.travel(31, 15);
        assertEquals(1, world.stage);
        assertEquals(2, world.lastStage);
        assertTrue(world.player.flying);
        Phone.closeTexts(world);
        int y = world.player.worldY, view = world.viewY;
        Phone.frames(20);
        assertTrue(world.viewY < view);
        assertTrue(world.player.worldY < y);
        GameActor rock = Phone.actor(710);
        for (int n = 0; n < 600 && world.stage == 1; n++) {
            // Health is topped up below 2 so the rocks cannot end the game during up to 600
            // frames.
            if (world.player.health < 2) {
                world.player.health = 3;
            }
            Phone.frame();
            Phone.closeTexts(world);
        }
        assertEquals(1, rock.state);
        Phone.until(101, 40);
        assertEquals(0, Sprite2.world.stage);
        assertFalse(Sprite2.world.player.flying);
        world = Sprite2.world;
        Phone.place(31, 15);
        Phone.frames(20);
        // Standing on the pad again for 20 frames leaves the world in stage 0.
        assertEquals("the shaft is a one-way event", 0, Sprite2.world.stage);
        int x = world.player.worldX;
        Phone.hold(Phone.RIGHT, 4);
        assertTrue("the player is free to walk", world.player.worldX > x);
    }

    @Test
    public void aRockFallsOnThePlayer() {
        world = Phone.travel(31, 15);
        Phone.closeTexts(world);
        GameActor rock = Phone.actor(712);
        // 40 px straight below rock 712, with view and scroll set 10 px above the rock so it is on
        // screen.
        world.player.setPosition(rock.worldX >> 10, (rock.worldY >> 10) + 40);
        world.viewY = world.scrollY = (rock.worldY >> 10) - 10;
        for (int n = 0; n < 40 && world.player.health == 3; n++) {
            Phone.frame();
        }
        assertEquals(2, world.player.health);
    }
}
