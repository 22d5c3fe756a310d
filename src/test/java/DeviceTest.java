/*
 * Exercises the device layer: the splash thread and the menu, the Continue item, pausing and
 * resuming the frame loop and its music, and the developer keys.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class DeviceTest {
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void theSplashLoadsOnItsThreadThenTheMenuShows() throws Exception {
        // Clearing splash and splashStarted makes the next tick start thread 0 again.
        Sprite.splash = null;
        GameCanvas.splashStarted = false;
        GameCanvas.changeState(GameCanvas.SPLASH);
        Phone.frame();
        Thread loading = Sprite.threads[0];
        if (loading != null) {
            loading.join();
        }
        Phone.until(GameCanvas.MENU, 40);
        assertNotNull(Sprite.splash);
    }

    @Test
    public void continueIsOfferedOnlyAfterASave() {
        GameWorld world = Phone.play();
        world.saveState();
        world.unload();
        GameCanvas.changeState(GameCanvas.MENU);
        // With a save the menu has three items, so down then fire picks Continue, and
        // newGame(true) enters loading state 103.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("Continue", 103, Sprite.screenState);
        Sprite.deleteRecord(1);
        Phone.until(101, 40);
        Sprite2.world.unload();
        GameCanvas.changeState(GameCanvas.MENU);
        // Without the store only two items remain; the second is Exit, which starts thread 3 and
        // leaves the state on MENU.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("no Continue: the second item is Exit", GameCanvas.MENU, Sprite.screenState);
    }

    @Test
    public void pauseStopsTheLoopAndStartResumesIt() throws Exception {
        Phone.play();
        assertEquals(0x0B000100, Sprite.musicId);
        Sprite.midlet.startApp();
        Thread.sleep(300);
        int tick = Sprite.frameTick;
        assertTrue(Sprite.threads[4].isAlive());
        Thread loop = Sprite.threads[4];
        // The loop thread must end and the player must be closed; afterwards frameTick stays still
        // until startApp.
        Sprite.midlet.pauseApp();
        loop.join(1000);
        assertFalse(loop.isAlive());
        assertNull(Audio.player);
        tick = Sprite.frameTick;
        Thread.sleep(200);
        assertEquals(tick, Sprite.frameTick);
        Sprite.midlet.startApp();
        Thread.sleep(300);
        assertTrue(Sprite.frameTick > tick);
        assertEquals(0x0B000100, Sprite.musicId);
        // Stops the loop and the sound so that later tests start without a running frame thread.
        Sprite.pause(true);
    }

    @Test
    public void developerKeysToggleBoxesFreeMovementAndAllWeapons() {
        GameWorld world = Phone.play();
        GameActor player = world.player;
        // KEY_NUM1 does nothing while debugKeys is false; once it is on, each developer key
        // toggles its own setting.
        Phone.press(Canvas.KEY_NUM1);
        assertFalse("off in the game", world.showBounds);
        GameCanvas.debugKeys = true;
        Phone.press(Canvas.KEY_NUM1);
        assertTrue(world.showBounds);
        Phone.press(Canvas.KEY_NUM7);
        assertTrue(player.unlocked[3]);
        Phone.press(Canvas.KEY_NUM7);
        assertFalse(player.unlocked[3]);
        Phone.press(Canvas.KEY_NUM3);
        assertTrue(world.freeMove);
        Phone.place(1, 20);
        Phone.hold(Phone.LEFT, 10);
        // worldX is fixed point, so >> 10 gives pixels.
        assertTrue("through the wall", player.worldX >> 10 < 16);
        GameCanvas.debugKeys = false;
    }
}
