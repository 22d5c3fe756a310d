/*
 * Checks that going past the demo's last level opens the demo-end screen and loads nothing. It
 * then checks that Buy hands the purchase link to thread kind 2 and the MIDlet stops being
 * current.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ends the MIDlet, so it runs in a JVM of its own. */
public class DemoEndTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void pastTheDemosLastLevelTheDemoEndsAndBuyOpensThePurchaseLink() throws Exception {
        GameWorld world = Phone.play();
        Phone.place(36, 21);
        assertEquals(102, Sprite.screenState);
        Phone.frames(5);
        assertEquals("nothing loads", 0, world.stage);
        // changeState left menuItem at 0, so fire picks Buy.
        Phone.press(Phone.FIRE);
        Sprite.threads[2].join();
        assertEquals(Sprite.midlet.getAppProperty("DRAGON-Buy-URL"), Phone.requested);
        assertNotNull(Phone.requested);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DRAGON);
    }
}
