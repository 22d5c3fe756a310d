import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music player: one MIDI player at a time. Where the phone has no sound, playing fails quietly.
 */
public class Audio {
    static Player player;

    static void play(byte[] data, boolean loop) {
        // Closing the old player first keeps at most one alive, so passing null data simply stops
        // the music.
        shutdown();
        if (data == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // A loop count of -1 repeats without end; 1 plays the tune once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable error) {
            shutdown();
        }
    }

    // Stops and closes the player; safe to call twice.
    static void shutdown() {
        Player current = player;
        player = null;
        if (current != null) {
            try {
                current.close();
            } catch (Throwable error) {
            }
        }
    }
}
