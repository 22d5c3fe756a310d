/*
 * Script tests start from a new game with its first text still open, unlike InGame. They check
 * text paging, two-sided dialogue with titles, a scene that pans the camera, moves actors and
 * changes the music, and a script command run directly on a layer.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ScriptTest {
    GameWorld world;
    GameActor player;

    @Before
    public void start() throws Exception {
        Phone.start();
        world = Phone.newGame();
        player = world.player;
    }

    @Test
    public void theStartsTextBoxHoldsThePlayerUntilFirePagesItAway() {
        Phone.frame();
        assertTrue(world.textActive);
        assertTrue(player.stopped);
        // More lines than one page holds, so FIRE shows a second page and lineScroll moves by
        // pageLines.
        assertTrue(world.lineCount > world.pageLines);
        Phone.press(Phone.FIRE);
        assertTrue("the second page", world.textActive);
        assertEquals(world.pageLines, world.lineScroll);
        Phone.closeTexts(world);
        Phone.frames(2);
        assertFalse(world.textActive);
        assertFalse(player.stopped);
    }

    @Test
    public void theSignSpeaksLeftThenRightWithTitles() {
        Phone.frame();
        Phone.closeTexts(world);
        Phone.frames(2);
        Phone.place(2, 14);
        Phone.face(0);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertTrue(world.leftMsgActive);
        assertEquals("Sign", world.textTitle);
        Phone.press(Phone.FIRE);
        Phone.frame();
        assertTrue(world.rightMsgActive);
        assertFalse(world.leftMsgActive);
        assertEquals("Hero", world.textTitle);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertFalse(world.rightMsgActive);
        assertFalse(player.stopped);
    }

    @Test
    public void aSceneMovesTheCameraAndTheActorsAndChangesTheMusic() {
        Phone.frame();
        Phone.closeTexts(world);
        Phone.frames(2);
        GameActor hermit = Phone.actor(500);
        int pose = hermit.seq.index;
        Phone.place(19, 14);
        // Walking up from 19,14 starts the scene, which stops the player.
        Phone.hold(Phone.UP, 16);
        assertTrue(player.stopped);
        Phone.frames(20);
        // The view centres the hermit on the 176-pixel screen: 16*16+8 = 264, minus 88 gives 176.
        assertEquals("the camera panned to the hermit", 16 * 16 + 8 - 88, world.viewX);
        assertEquals(pose + 1, hermit.seq.index);
        assertTrue(world.leftMsgActive);
        assertEquals("Hermit", world.textTitle);
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        // The hermit's y plus 1 must lie within 1 of 94, so 92 to 94 px.
        assertEquals("the hermit moved", 5 * 16 + 14, (hermit.worldY >> 10) + 1, 1);
        assertEquals(0x0B000104, Sprite.musicId);
        for (int n = 0; n < 100 && !world.rightMsgActive; n++) {
            Phone.frame();
        }
        // 10*16+14+16 = 190 px.
        assertEquals("the player walked to the gap, then a step down", 10 * 16 + 14 + 16, player.worldY >> 10);
        assertEquals(world.player, world.cameraTarget);
        assertEquals("the hero's own reply", Sprite.readString(0x21FF0112), world.rightText);
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertFalse(player.stopped);
    }

    @Test
    public void aScriptHoldsAnActorInPlace() {
        int layer = world.findLayerById(20);
        // Replaces layer 20's script with the single command {30, 500} and length 1, then enters
        // the layer so the command runs at once.
        world.layerScripts[layer] = new short[][] {{30, 500}};
        world.layerLength[layer] = 1;
        world.enterLayer(layer);
        assertTrue(Phone.actor(500).paused);
    }
}
