import org.junit.Before;

/** Test base: a new game, its first text read, the player free to move. */
abstract class InGame {
    GameWorld world;
    GameActor player;

    @Before
    public void play() throws Exception {
        Phone.start();
        world = Phone.play();
        player = world.player;
    }
}
