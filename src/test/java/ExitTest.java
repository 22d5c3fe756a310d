import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void exitClosesTheMidlet() throws Exception {
        // UP then FIRE on the menu picks the exit entry; joining threads[3] waits until it has
        // run.
        GameCanvas.changeState(GameCanvas.MENU);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Sprite.threads[3].join();
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DRAGON);
    }
}
