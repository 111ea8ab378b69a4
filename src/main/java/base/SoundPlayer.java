/*
 * Wraps one MIDP media Player that loops a resource from /sound/. play replaces any earlier
 * player, resume starts a prefetched one and stop halts a running one. Each of these does nothing
 * while the player is null. Volume setting and resume also require GameCanvas.selectedItem to be
 * above zero.
 */
package base;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    public Player player;

    private VolumeControl volumeControl;

    public static boolean soundEnabled = false;

    public final void play(String soundfile, String type, int loopIndex) {
        // Any earlier player is closed first, so at most one is held at a time.
        release();

        StringBuffer path;
        (path = new StringBuffer()).append("/sound/");
        path.append(soundfile);

        InputStream stream = this.getClass().getResourceAsStream(path.toString());

        // Failures are printed and the player is released, so it stays null and the volume below
        // is skipped.
        try {
            this.player = Manager.createPlayer(stream, type);
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats the clip indefinitely.
            this.player.setLoopCount(-1);
        } catch (Exception e) {
            e.printStackTrace();
            release();
        }

        int musicOn = GameCanvas.selectedItem;

        if (player != null) {
            // The level of 60 is applied only when sound is on; otherwise the player keeps its
            // default volume.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (musicOn > 0) {
                volumeControl.setLevel(60);
            }
        }

    }

    public final void stop() {
        // Only a running player is stopped.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException t) {
                t.printStackTrace();
            }
        }
    }

    public final void resume() {
        // This starts a player that is prepared but not running, and only while sound is on.
        if (GameCanvas.selectedItem != 0 && player != null && player.getState() == Player.PREFETCHED) {
            try {
                player.stop();
                player.start();
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }
    }

    public final void release() {

        if (player == null) {
            return;
        }

        // close frees the player's resources, and nulling the field makes the null checks in later
        // calls skip it.
        player.close();
        player = null;
    }

}
