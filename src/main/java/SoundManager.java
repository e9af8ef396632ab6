/**
 * Keeps one static volume: setVolume sets it, getVolume reads it, and loadSound replaces it with
 * each new player's starting level.
 */
public final class SoundManager {
    private static int volume;

    public static SoundPlayer loadSound(String key) {
        SoundPlayer sp = new SoundPlayer();
        sp.load(key);
        volume = sp.volume;
        return sp;
    }

    public static void setVolume(int vol) {
        volume = vol;
    }

    public static int getVolume() {
        return volume;
    }
}
