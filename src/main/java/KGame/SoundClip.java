package KGame;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/** A short MIDI sound: load("Fly", n) reads /Fly.mid and plays it n times. Failures stay silent. */
public class SoundClip implements PlayerListener {

    private Player player;

    public SoundClip() {
    }

    public void load(String name, int count) {
        try {
            InputStream in = SoundClip.class.getResourceAsStream("/" + name + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            // MMAPI loop count: -1 loops forever, and 0 throws, which leaves the clip silent.
            player.setLoopCount(count);
            player.addPlayerListener(this);
        } catch (Throwable e) {
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Throwable e) {
        }
    }

    /** Frees the player once it has played. */
    public void playerUpdate(Player p, String event, Object data) {
        if (END_OF_MEDIA.equals(event)) {
            // Once closed, later play() calls fail inside their try and stay silent until load
            // runs again.
            p.close();
        }
    }
}
