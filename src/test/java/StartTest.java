import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void newGameWarpsIntoTheFirstLevel() {
        GameWorld world = Phone.newGame();
        assertEquals(0, world.stage);
        assertEquals(Phone.class.getName(), Phone.class.getName());
        assertNotNull(world.player);
        assertEquals(3, world.player.timer);
        assertTrue(world.textActive);
    }
}
