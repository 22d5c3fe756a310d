/*
 * Fight tests on a freshly played game: player shots from the projectile pool, damage to and from
 * enemies looked up by id, and the game-over path back to the menu. Actors are found with
 * Phone.actor, placed with Phone.place and driven by stepping 50 ms frames. Loops are bounded by
 * frame limits, so a missing behaviour ends the test instead of hanging it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest extends InGame {
    /**
     * Counts the shots in flight as the enabled actors among the world's first projectileCount
     * slots.
     */
    static int shotsInFlight() {
        int count = 0;
        for (int slot = 0; slot < Sprite2.world.projectileCount; slot++) {
            count += Sprite2.world.projectiles[slot].enabled ? 1 : 0;
        }
        return count;
    }

    @Test
    public void noAttackWithoutAWeaponThenHeldFireShootsFromThePool() {
        // Without a weapon, ten frames of held FIRE must leave every slot disabled.
        Phone.hold(Phone.FIRE, 10);
        assertEquals(0, shotsInFlight());
        Phone.takeWeapon();
        assertTrue(player.unlocked[0]);
        Phone.face(3);
        Sprite.canvas.keyPressed(Phone.FIRE);
        Phone.frames(3);
        Sprite.canvas.keyReleased(Phone.FIRE);
        // After three frames of FIRE the player is in state 1 with exactly one shot out.
        assertEquals(1, player.state);
        assertEquals(1, shotsInFlight());
        GameActor shot = world.projectiles[0];
        assertEquals(0, shot.group);
        int x = shot.worldX;
        Phone.frame();
        // Facing 3 is right, so the shot's x grows from one frame to the next.
        assertTrue("the shot flies the way the player faces", shot.worldX > x);
    }

    @Test
    public void shotsHurtAndKillTheChaser() {
        Phone.takeWeapon();
        GameActor chaser = Phone.actor(600);
        // Paused, the chaser stays in line with the shots while they hit it.
        chaser.paused = true;
        Phone.place(14, 20);
        Phone.face(3);
        Sprite.canvas.keyPressed(Phone.FIRE);
        // Stops as soon as the chaser is disabled, after at most 120 frames.
        for (int n = 0; n < 120 && chaser.enabled; n++) {
            Phone.frame();
        }
        Sprite.canvas.keyReleased(Phone.FIRE);
        assertTrue(chaser.health <= 0);
        // Unpaused, the dead chaser is expected to remove itself within 20 frames.
        chaser.paused = false;
        Phone.frames(20);
        assertFalse("the dead chaser is gone", chaser.enabled);
    }

    @Test
    public void theChaserSensesChargesAndHurtsThePlayer() {
        GameActor chaser = Phone.actor(600);
        Phone.place(16, 20);
        // Ends on the first lost heart, 3 to 2.
        for (int n = 0; n < 60 && player.health == 3; n++) {
            Phone.frame();
        }
        assertEquals(2, player.health);
        // Either the blink flag or player state 2 counts as the sign of the hit.
        assertTrue("blinks while invulnerable", player.blinking || player.state == 2);
        assertTrue(player.isInvulnerable());
    }

    @Test
    public void theFireThatClosesATextFiresNoShot() {
        Phone.takeWeapon();
        Phone.place(2, 14);
        Phone.face(0);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        // Each hold keeps FIRE down for three frames; the presses that page through the sign's
        // text must start no attack.
        for (int n = 0; n < 20 && (world.leftMsgActive || world.rightMsgActive); n++) {
            Phone.hold(Phone.FIRE, 3);
        }
        assertFalse(player.stopped);
        assertEquals(0, shotsInFlight());
    }

    @Test
    public void theShooterFiresOneShotAnAttackAtThePlayer() {
        // With the chaser disabled, only the shooter (601) can cost the heart.
        Phone.actor(600).enabled = false;
        Phone.place(24, 19);
        Phone.face(1);
        int shots = 0;
        for (int n = 0; n < 100 && player.health == 3; n++) {
            Phone.frame();
            // Keeps the most shots seen at once, which must stay at one.
            shots = Math.max(shots, shotsInFlight());
        }
        assertEquals(1, Phone.actor(601).facing);
        assertEquals(2, player.health);
        assertEquals("one shot, not a column", 1, shots);
    }

    @Test
    public void theTurretLosesBothPartsToFire() {
        GameActor turret = Phone.actor(610);
        Phone.actor(600).enabled = false;
        Phone.actor(601).enabled = false;
        Phone.frames(10);
        // After ten frames the turret is expected in state 5, before either part is hit.
        assertEquals(5, turret.state);
        for (int side = 0; side < 2; side++) {
            // Tiles 19 and 21 on row 16, one on each side of the turret, each shot upward.
            Phone.place(side == 0 ? 19 : 21, 16);
            Phone.face(0);
            Phone.press(Phone.FIRE);
            assertEquals(16, player.state);
            Phone.frames(40);
        }
        assertFalse(turret.hasLeft || turret.hasRight);
        // With both parts gone the turret is in state 9 and parts 611 and 612 are disabled.
        assertEquals(9, turret.state);
        assertFalse(Phone.actor(611).enabled || Phone.actor(612).enabled);
    }

    @Test
    public void noHealthLeftShowsGameOverThenTheMenu() {
        player.health = 1;
        Phone.place(15, 10);
        // Tile 15,10 is expected to cost the last heart; state 31 must come within 60 frames.
        Phone.until(31, 60);
        assertEquals(Sprite.readString(0x21FF0257), GameCanvas.messageLines[0]);
        assertFalse(GameCanvas.inputEnabled);
        int x = player.worldX;
        Phone.press(Phone.FIRE);
        // While game over shows, input is off and the player does not move.
        assertEquals("the world stands still", x, player.worldX);
        Phone.frames(20);
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.MENU, Sprite.screenState);
    }
}
