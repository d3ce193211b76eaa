/*
 * A Mixer offering one line type, 16-bit signed little-endian PCM, as a new WavLine for each
 * getLine call.
 */
package stub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the audio device (see WavMixerProvider): offers one kind of line, a
 * SourceDataLine of 16-bit signed little-endian PCM, played into a WAV file.
 */
final class WavMixer implements Mixer {
	static final Mixer.Info INFO = new Mixer.Info("j68 WAV file", "j68 stubs", "Audio device stand-in", "1") { };
	static final DataLine.Info SOURCE = new DataLine.Info(SourceDataLine.class, new AudioFormat(
		AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
		AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

	public Mixer.Info getMixerInfo() { return INFO; }
	public Line.Info[] getSourceLineInfo() { return new Line.Info[] {SOURCE}; }
	public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
	public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
	public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
	public boolean isLineSupported(Line.Info info) { return info.matches(SOURCE); }

	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (!isLineSupported(info)) throw new IllegalArgumentException(String.valueOf(info));
		return new WavLine();
	}

	public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
	public Line[] getSourceLines() { return new Line[0]; }
	public Line[] getTargetLines() { return new Line[0]; }
	public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
	public void unsynchronize(Line[] lines) { }
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
	public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
	/**
	 * open and close do nothing and isOpen stays true, unlike a Java Sound mixer.
	 */
	public void open() { }
	public void close() { }
	public boolean isOpen() { return true; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type type) { return false; }
	public Control getControl(Control.Type type) { throw new IllegalArgumentException(String.valueOf(type)); }
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}
