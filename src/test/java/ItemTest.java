/*
 * Item tests: containers on known tiles are shot open from below and the player walks up into what
 * they held, then counts, hearts or weapon unlocks are checked. A script that waits for a count is
 * driven by setting the count directly. The weapon is taken first so the shots can fire.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ItemTest extends InGame {
    @Before
    public void takeWeapon() {
        Phone.takeWeapon();
    }

    /** Shoots the container on a tile from the tile below, then walks up into what it held. */
    GameActor open(int tx, int ty) {
        GameActor container = null;
        for (int slot = 0; slot < world.entityCount; slot++) {
            GameActor actor = world.entities[slot];
            // Positions keep 10 fraction bits, so >> 10 gives pixels, matched to the same anchor
            // Phone.place uses: tx*16+8, ty*16+14. The last match wins; with none, container stays
            // null and the first assertion throws.
            if (actor.type == 3 && actor.worldX >> 10 == tx * 16 + 8 && actor.worldY >> 10 == ty * 16 + 14) {
                container = actor;
            }
        }
        Phone.place(tx, ty + 1);
        Phone.face(0);
        Phone.hold(Phone.FIRE, 8);
        Phone.frames(10);
        assertEquals("the container opened", 2, container.state);
        Phone.hold(Phone.UP, 20);
        Phone.frames(12);
        assertFalse("the item was taken", container.enabled);
        return container;
    }

    @Test
    public void aContainerRevealsAnItemThatCountsOnTheHud() {
        // The product with 0 adds nothing but makes open run inside the assertion; Java reads
        // itemAnimations[5] first, left to right, and it must be 7.
        assertEquals(2 + 5, world.itemAnimations[5] + 0 * open(10, 16).seq.index);
        assertEquals(1, player.counts[0]);
        assertEquals(0, player.slots[0]);
    }

    @Test
    public void theHeartRaisesTheHearts() {
        open(2, 16);
        assertEquals(4, player.maxHealth);
        assertEquals(4, player.health);
    }

    @Test
    public void aWeaponItemUnlocksAWeaponThatTheWeaponKeySelects() {
        open(4, 16);
        assertTrue(player.unlocked[1]);
        Phone.press(Phone.WEAPON);
        assertEquals(1, player.variant);
        Phone.press(Phone.WEAPON);
        // With only weapons 0 and 1 unlocked, the next press passes over the locked ones back to
        // 0.
        assertEquals("locked weapons are skipped", 0, player.variant);
    }

    @Test
    public void aScriptWaitsForACountThenTakesTheItem() {
        Phone.place(36, 2);
        Phone.face(0);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertTrue(world.textActive);
        Phone.closeTexts(world);
        Phone.frames(3);
        assertFalse("waits for the gem", world.textActive);
        // One of item 0 in slot 0 is what the script waits for; it then takes the item, leaving
        // count 0 and slot -1.
        player.counts[0] = 1;
        player.slots[0] = 0;
        Phone.frames(2);
        assertTrue(world.textActive);
        assertEquals(0, player.counts[0]);
        assertEquals(-1, player.slots[0]);
    }
}
