package app.tape;

import hal8999.hexedit.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Sound channel that plays the relay's data lines through a javax.sound.sampled
 * SourceDataLine, 16-bit signed samples at the SOUND rate.
 * <p>
 * SOUND gives the line buffer in msec, the sample rate and the number of channels (1 or 2).
 * While a line is open the blocking write paces the emulation; without one the channel is
 * silent, isBusy() is false and the machine throttles itself.
 */
public final class AudioChannel extends SoundChannel
{
	private SourceDataLine line;
	private final int channels;
	private final int bytesPerMsec;

	 //  Samples gathered since the last hand-over to the line
	final byte[] chunk;
	int count;
	 //  Bytes gathered before they are handed to the line
	int chunkLimit;

	//  =======================================================
	public AudioChannel(ConfigLoader config, int frameCycles)
	{
		super(config, frameCycles);

		int rate = config.soundSettings[1];
		channels = (config.soundSettings[2] == 2) ? 2 : 1;
		// Example: 44100 Hz stereo gives 44100*2*2/1000 = 176 bytes. The integer division drops
		// the fraction.
		bytesPerMsec = rate * 2 * channels / 1000;
		 //  Room for the largest smoothing level plus one service
		chunk = new byte[bytesPerMsec * (smoothMsec * 5 + 20)];

		AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
		try
		{
			line = AudioSystem.getSourceDataLine(format);
			// The line buffer size is given in bytes: SOUND msec times bytesPerMsec.
			line.open(format, bytesPerMsec * config.soundSettings[0]);
			line.start();
			enabled = true;
		}
		catch (LineUnavailableException e) { line = null; Log.warn("SoundIF", e); }
		catch (IllegalArgumentException e) { line = null; Log.warn("SoundIF", e); }
		catch (SecurityException e) { line = null; Log.warn("SoundIF", e); }

		setLevel(config.smoothSetting.current);
	}


	//  ============
	/**
	 *	Smooth Patch: level 0 hands each service's samples to the line at once,
	 *	level n gathers n * SMOOTH msec first.
	 */
	public final void setLevel(int level)
	{
		// At least 1, so level 0 hands over whenever any sample has been gathered.
		chunkLimit = Math.max(1, level * smoothMsec * bytesPerMsec);
	}


	//  ===========================
	/**
	 *	Step the data lines like advance(), keeping each sample.
	 */
	public final int read(int cycles)
	{
		state += cycles;
		// stepLength is the cycle count of one sample. The table cycles its lengths so that a
		// fractional rate averages out.
		while (state >= stepLength)
		{
			put(relay.nextSample());

			state -= stepLength;
			stepLength = stepTable[stepIndex];
			stepIndex = (stepIndex + 1) % stepTable.length;
		}
		return cycles;
	}

	private void put(int sample)
	{
		// The chunk is handed over before a whole frame would overflow it, so frames are never
		// split.
		if (count + channels * 2 > chunk.length) handOver();

		 //  Clipped to 16 bits, little endian
		if (sample > 32767) sample = 32767;
		else if (sample < -32768) sample = -32768;
		for (int i = 0; i < channels; i++)
		{
			// The same sample goes to every channel, low byte first.
			chunk[count++] = (byte) sample;
			chunk[count++] = (byte) (sample >> 8);
		}
	}

	private void handOver()
	{
		// The blocking write paces the emulation. Without a line, samples are dropped.
		if (line != null && count > 0) line.write(chunk, 0, count);
		count = 0;
	}


	//  =======
	public final void execute()
	{
		if (count >= chunkLimit) handOver();
	}

	public final void flush()
	{
		handOver();
	}

	public final boolean isBusy()
	{
		return line != null;
	}

	protected final void reset()
	{
		count = 0;
		// Also discards whatever the line still has queued.
		if (line != null) line.flush();
	}

	public final void exit()
	{
		if (line == null) return;
		line.stop();
		line.close();
		line = null;
	}
}
