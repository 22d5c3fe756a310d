/*
 * Fights the dragon through the game's own input and frame loop, then checks its health bar, the
 * ending screen and the return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BossTest extends InGame {
    @Before
    public void takeWeapon() {
        Phone.takeWeapon();
    }

    @Test
    public void beatingTheDragonShowsTheEndingThenTheMenu() {
        world = Phone.travel(35, 15);
        boolean lowBar = false;
        GameActor dragon = Phone.actor(900), bar = Phone.actor(901);
        int fullBar = bar.seq.index;
        assertEquals(6, dragon.health);
        Sprite.canvas.keyPressed(Phone.FIRE);
        // Each frame the player is healed, unstopped, placed 60 px below the dragon with facing 0,
        // and fire is pressed again, so the dragon's health is what ends the loop; 2000 frames is
        // the cap.
        for (int n = 0; n < 2000 && Sprite.screenState == 101; n++) {
            world.player.health = 3;
            world.player.stopped = false;
            world.player.setPosition(dragon.worldX >> 10, (dragon.worldY >> 10) + 60);
            world.player.setFacing(0);
            Phone.frame();
            Phone.closeTexts(world);
            Sprite.canvas.keyPressed(Phone.FIRE);
            lowBar |= bar.state == 1 && bar.enabled && bar.seq.index != fullBar;
        }
        Sprite.canvas.keyReleased(Phone.FIRE);
        assertEquals(0, dragon.health);
        assertTrue("the bar showed the dragon's low health", lowBar);
        assertFalse(bar.enabled);
        assertEquals(43, Sprite.screenState);
        // The ending accepts fire only after 1500 ms of state time, so frames pass before the
        // press.
        Phone.frames(40);
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.MENU, Sprite.screenState);
    }
}
