package voice.encoder;

/**
 * Stand-in for the sound-wave SDK's player, which is not served. It keeps the carrier frequencies
 * a caller gives it; nothing in the app plays through it yet.
 */
public class VoicePlayer {

    private int[] freqs = new int[0];

    public void setFreqs(int[] freqs) {
        this.freqs = freqs.clone();
    }
}
