/*
 * Wraps one MMAPI Player built from a named resource, trying name.mid first and then name.wav, and
 * keeps its VolumeControl for level changes. load must run before any other method, since each of
 * them uses the player or control it sets.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player = null;
    private Control[] controls;
    private VolumeControl volumeControl;
    int volume;

    public final void loopForever() {
        // A loop count of -1 makes the player repeat indefinitely.
        this.player.setLoopCount(-1);
    }

    /**
     * If neither resource exists the player is created from a null stream, and if the player
     * offers no VolumeControl, volumeControl stays null and setLevel throws.
     */
    public final void load(String name) {
        String path = new StringBuffer().append(name).append(".mid").toString();
        InputStream input = getClass().getResourceAsStream(path);
        byte soundType = 0;

        // Fall back to a wave file when no MIDI resource exists
        if (input == null) {
            path = new StringBuffer().append(name).append(".wav").toString();
            input = getClass().getResourceAsStream(path);
            soundType = 1;
        }
        try {
            switch (soundType) {
                case 0:
                    this.player = Manager.createPlayer(input, "audio/midi");
                    break;
                default:
                    this.player = Manager.createPlayer(input, "audio/x-wav");
                    break;
            }
            // The player is realized before its controls are requested, because MMAPI rejects
            // control queries on an unrealized player.
            this.player.realize();
            this.controls = ((Controllable) this.player).getControls();
            // A player that lists no controls may still give its volume control by name.
            if (this.controls == null) {
                this.controls = new Control[] {((Controllable) this.player).getControl("VolumeControl")};
            }
            // If there are several volume controls, the last one in the list is kept.
            for (int k = 0; k < this.controls.length; k++) {
                if ((this.controls[k] instanceof VolumeControl)) {
                    this.volumeControl = ((VolumeControl) this.controls[k]);
                }
            }
            // Every load starts at level 50 on VolumeControl's 0 to 100 scale, and SoundManager
            // copies that as its volume.
            this.volume = 50;
            this.volumeControl.setLevel(this.volume);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void play() {
        try {
            // prefetch comes before start; any failure, including an unloaded player, is printed
            // rather than thrown.
            this.player.prefetch();
            this.player.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public final void setVolume(int vol) {
        this.volume = vol;
        // vol is passed to setLevel as given; VolumeControl clamps it into 0 to 100, while this
        // field keeps the raw value.
        this.volumeControl.setLevel(this.volume);
    }

    public final void stop() {
        try {
            this.player.stop();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
