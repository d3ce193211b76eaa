package stub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the audio device: a Java Sound mixer whose output line writes what it
 * receives to the WAV file named by the system property j68.wav, at the pace a real
 * device would play it. Registered through META-INF/services; not part of j68.jar.
 */
public final class WavMixerProvider extends MixerProvider {
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {WavMixer.INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !info.equals(WavMixer.INFO)) throw new IllegalArgumentException(String.valueOf(info));
		return new WavMixer();
	}
}
