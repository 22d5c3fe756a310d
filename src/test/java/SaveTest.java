/*
 * Saving tests: resting at a spot heals and writes record 1, and Continue from the menu rebuilds
 * the player, the level's state and the texts already read from that record. Walking out of the
 * level also writes the record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest extends InGame {
    @Test
    public void restingHealsAndSavesAndContinueBringsTheGameBack() {
        Phone.takeWeapon();
        player.counts[2] = 3;
        player.slots[0] = 2;
        // Gate 302 is changed before saving so the reload can show the change was kept.
        Phone.actor(302).setState(1);
        player.health = 1;
        assertFalse(Sprite.hasSavedData(1));
        Phone.place(11, 14);
        Phone.face(0);
        Phone.press(Phone.FIRE);
        assertEquals(3, player.health);
        Phone.frames(20);
        assertTrue(world.textActive);
        assertEquals(Sprite.readString(0x21FF0259), world.textString);
        assertTrue(Sprite.hasSavedData(1));
        Phone.closeTexts(world);
        Phone.frames(2);
        assertFalse(player.stopped);

        // Unloading forces Continue to rebuild the world from the record instead of reusing it.
        Sprite2.world.unload();
        GameCanvas.changeState(GameCanvas.MENU);
        // DOWN then FIRE picks the menu entry below New game.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.until(101, 40);
        GameWorld resumed = Sprite2.world;
        assertNotSame(world, resumed);
        assertEquals(0, resumed.stage);
        // 11*16+8 = 184 px, the resting spot's x.
        assertEquals(11 * 16 + 8, resumed.player.worldX >> 10);
        assertEquals(3, resumed.player.maxHealth);
        assertTrue(resumed.player.unlocked[0]);
        assertEquals(3, resumed.player.counts[2]);
        assertEquals(2, resumed.player.slots[0]);
        assertEquals("the level's changed state", 1, Phone.actor(302).state);
        assertFalse("the start's text was read", Phone.actor(721) == null || resumed.textActive);
    }

    @Test
    public void theWayOutSavesOnItsOwn() {
        Phone.place(26, 19);
        Phone.hold(Phone.RIGHT, 20);
        assertTrue(Sprite.hasSavedData(1));
    }
}
