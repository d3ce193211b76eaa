/*
 * A SourceDataLine that writes its data to the file named by j68.wav and makes writers wait on a
 * clock-driven play position; open throws LineUnavailableException when that property is unset.
 */
package stub;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the audio device (see WavMixerProvider): a line that "plays" at the
 * format's frame rate, blocking a writer that runs ahead of its buffer, and writes
 * every byte it plays into the WAV file named by the system property j68.wav.
 */
final class WavLine implements SourceDataLine {
	private AudioFormat format;
	private RandomAccessFile file;
	private int bufferSize;
	private long written;
	private long startNanos;
	private long startFrames;
	private boolean running;

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		String name = System.getProperty("j68.wav");
		if (name == null) throw new LineUnavailableException("j68.wav is not set");
		try {
			file = new RandomAccessFile(name, "rw");
			file.setLength(0);
			file.write(new byte[44]);
		} catch (IOException e) {
			throw new LineUnavailableException(e.toString());
		}
		this.format = format;
		this.bufferSize = Math.max(bufferSize, format.getFrameSize());
		written = 0;
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, (int)format.getFrameRate() * format.getFrameSize() / 2);
	}

	public void open() throws LineUnavailableException {
		open(new AudioFormat(44100, 16, 1, true, false));
	}

	public int write(byte[] data, int offset, int length) {
		int frameSize = format.getFrameSize();
		// A trailing partial frame is dropped, whereas the SourceDataLine contract throws
		// IllegalArgumentException for a length that is not a whole number of frames.
		length -= length % frameSize;
		try {
			while (running && written - played() * frameSize + length > bufferSize) {
				Thread.sleep(1);
			}
			file.write(data, offset, length);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		written += length;
		return length;
	}

	/** Frames played since the line was started. */
	private long played() {
		if (!running) return startFrames;
		long frames = startFrames + (long)((System.nanoTime() - startNanos) / 1e9 * format.getFrameRate());
		return Math.min(frames, written / format.getFrameSize());
	}

	public void start() {
		if (running) return;
		startNanos = System.nanoTime();
		running = true;
	}

	public void stop() {
		startFrames = played();
		running = false;
	}

	public void flush() {
		startFrames = written / format.getFrameSize();
		startNanos = System.nanoTime();
	}

	public void drain() {
		while (running && played() * format.getFrameSize() < written) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Finishes the WAV header with the sizes written. */
	public void close() {
		if (file == null) return;
		try {
			int channels = format.getChannels(), rate = (int)format.getSampleRate(), bits = format.getSampleSizeInBits();
			file.seek(0);
			file.writeBytes("RIFF");
			file.writeInt(Integer.reverseBytes((int)written + 36));
			file.writeBytes("WAVEfmt ");
			file.writeInt(Integer.reverseBytes(16));
			file.writeShort(Short.reverseBytes((short)1));
			file.writeShort(Short.reverseBytes((short)channels));
			file.writeInt(Integer.reverseBytes(rate));
			file.writeInt(Integer.reverseBytes(rate * format.getFrameSize()));
			file.writeShort(Short.reverseBytes((short)format.getFrameSize()));
			file.writeShort(Short.reverseBytes((short)bits));
			file.writeBytes("data");
			file.writeInt(Integer.reverseBytes((int)written));
			file.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		file = null;
		running = false;
	}

	public boolean isOpen() { return file != null; }
	public boolean isRunning() { return running; }
	public boolean isActive() { return running; }
	public AudioFormat getFormat() { return format; }
	public int getBufferSize() { return bufferSize; }
	public int available() { return (int)(bufferSize - (written - played() * format.getFrameSize())); }
	public int getFramePosition() { return (int)played(); }
	public long getLongFramePosition() { return played(); }
	public long getMicrosecondPosition() { return (long)(played() * 1e6 / format.getFrameRate()); }
	public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
	public Line.Info getLineInfo() { return WavMixer.SOURCE; }
	public Control[] getControls() { return new Control[0]; }
	public boolean isControlSupported(Control.Type type) { return false; }
	public Control getControl(Control.Type type) { throw new IllegalArgumentException(String.valueOf(type)); }
	/**
	 * Listeners are ignored, so no OPEN, START, STOP or CLOSE events are sent, unlike Java Sound
	 * lines.
	 */
	public void addLineListener(LineListener listener) { }
	public void removeLineListener(LineListener listener) { }
}
