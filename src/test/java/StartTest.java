/*
 * Starts a new game from the menu and checks the loading state 103, the playing state 101, the
 * player as the first entity and the hearts drawn on the HUD.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void newGameLoadsTheFirstLevelWithThePlayerAndTheHud() {
        Phone.press(Phone.FIRE);
        assertEquals("loading", 103, Sprite.screenState);
        GameWorld world = Sprite2.world;
        Phone.until(101, 40);
        assertTrue("loading takes its phases", world.phase >= 9);
        assertEquals(0, world.stage);
        assertEquals(721, world.player.index);
        assertEquals(world.player, world.entities[0]);
        assertEquals(3, world.player.health);
        Phone.frame();
        assertTrue(world.textActive);
        // The pixel at 28,10 is red with three hearts and not red with two.
        assertEquals("the third heart", 0xff0000, Phone.pixel(28, 10));
        world.player.health = 2;
        Phone.frame();
        assertNotEquals(0xff0000, Phone.pixel(28, 10));
    }
}
