/*
 * Models the relay's data lines one audio sample at a time. SoundChannel.advance() calls
 * nextSample(), which sums the current level, tape input or output data and a relay tone into one
 * value. writeBit(), readBit() and setRunning() set the mode, the level and the motor that
 * nextSample() then acts on. The constructor loads the tone table and the two banks.
 */
package app.tape;

import hal8999.j68.EmulatorConfig;
import hal8999.j68.device.NullBoard;
import hal8999.j68.device.PrinterBoard;
import hal8999.j68.machine.BinImporter;
import hal8999.j68.machine.InputLatch;
import hal8999.j68.machine.TapeRecorder;
import hal8999.hexedit.Log;

/**
 *  Tape machine (CMT) relay and its data lines.
 */

public final class TapeDataPort
{
//  ========================
	 //  Level table bank
	public static final int BANK_AUDIO = 0;

	 //  Operating modes
	public static final int MODE_IDLE	= -1;
	public static final int MODE_IN		= 0;	//  Tape to memory
	public static final int MODE_OUT	= 1;	//  Memory to tape


	 //  -------------------------------------------
	 //  Controlled peripherals
	 //  -------------------------------------------

	public BinImporter importer;

	public InputLatch printerLatch;


	public NullBoard nullBoard;
	public PrinterBoard printerBoard;

	public int sampleRate;
	public int outputLevel;

	/**
	 * Holds 32 levels, chosen by bits 1-5 of writeBit()'s argument.
	 */
	private int[] bankValues = new int[32];
	private int bankIndex;
	/**
	 * Set through bank 1; used as writeValue when a 0 bit is written.
	 */
	private int pendingValue;

	public int dataValue;

	 //  Tape emulation
	public TapeRecorder recorder;

	public boolean running;
	public int mode = MODE_IDLE;
	public int writeValue;
	public int writeByte;
	public int readValue;

	 //  Relay tone playback
	public boolean tonePlay;
	public boolean toneActive;
	public int toneIndex;
	public int toneLimit;
	public int toneStep;
	public int[] toneTable;

//  ------------------------------------------------------

	//  ==================
	/**
	 *  Advance one sample and place the results on the data lines
	 *
	 *	@return	: the DataLines value to keep in memory
	 */
	public final int nextSample()
	{
		 //  Input/output
		int value = dataValue;
		if (mode == MODE_IN)
		{
			// The low byte becomes readValue and the high byte is added to the line; for example,
			// 0x1234 gives readValue 0x34 and adds 0x1200.
			int data = recorder.read();
			readValue = data & 0xff;
			value += (data & 0xff00);
		}
		else if (mode == MODE_OUT)
		{
			recorder.write(writeByte);
			value += writeValue;
		}

		 //	Sound playback
		if (toneActive)
		{
			value += toneTable[toneIndex];
			toneIndex += toneStep;
			// Stops once the index reaches toneLimit; with toneStep 2, half the table plays in 256
			// samples.
			toneActive = (toneIndex < toneLimit);
		}

		return value;
	}


	//  ====================================================
	/**
	 *  Set the value held by the specified data bank.
	 *
	 *	@param	bank : the bank to set
	 *	@param	value: the desired value
	 */
	public final void setBank(int bank, int value)
	{
		 //  Initialize the level table
		switch (bank)
		{
			case BANK_AUDIO:
				int[] bankValues = this.bankValues;

				int gap = value;
				// For values 1 to 5: value 5 gives 32768 / 32 = 1024 per step, so entries run from
				// 31744 at index 0 down to 0 at index 31. Value 0 gives all zeros.
				if (value > 0) gap = 32768 >>> (5 - value);
				gap /= bankValues.length;
				for (int i = 0; i < bankValues.length; i++)
					bankValues[i] = gap * (bankValues.length - i - 1);
				// Refreshes the current level so the new table takes effect without waiting for
				// writeBit().
				dataValue = bankValues[bankIndex];
				break;

			case 1:
				pendingValue = recorder.shapeSignal(value);
				break;
		}
	}


	//  ================================================================
	public TapeDataPort(
		EmulatorConfig config,
		BinImporter importer, InputLatch printerLatch,
		TapeRecorder recorder)
	{
		sampleRate = config.soundSettings[1];

		// These are the settings for channel 0, board 0: element 0 is the audio level and element
		// 1 is the value passed to bank 1.
		int[] spec = config.slotSettings[0][0];

		this.importer = importer;

		this.printerLatch = printerLatch;

		 //  Defaults
		setBank(0,	  spec[0]);

		running = false;
		mode = MODE_IDLE;

		this.recorder = recorder;

		// Bank 1 calls recorder.shapeSignal(), so this call must come after recorder is set.
		setBank(1, spec[1]);

		tonePlay = config.relaySound;

		 //  Load the wave form data.
		toneTable = new int[1024];

		java.io.BufferedInputStream toneStream = null;
		try
		{
			toneStream = new java.io.BufferedInputStream(config.relayStream);
			// Each model's table starts 1024 bytes further into the stream. Each byte is read as
			// signed and shifted left 4, so 0xFF gives -16.
			toneStream.skip(1024 * config.model);
			for (int i = 0; i < 1024; i++)
			{
				toneTable[i] = (((byte) toneStream.read()) << 4);
			}
		}
		catch (java.io.IOException e)
		{
			Log.error("RELAY", e);
		}
		finally
		{
			try
			{
				if (toneStream != null) toneStream.close();
			}
			catch (java.io.IOException e) { Log.warn("RELAY", e); }
		}
		// Above 24000 Hz every entry is played, otherwise every other one, so half the table lasts
		// a similar time.
		toneStep = (sampleRate > 24000) ? 1 : 2;
	}


	public final void setRunning(boolean state)
	{
		// Repeating the current state changes nothing, not even the tone.
		if (running == state) return;
		toneActive = tonePlay;
		// Starting plays the first half of the tone table, and stopping plays the second.
		if (running = state)
		{
			toneIndex = 0;
			toneLimit = 512;
		}
		else
		{
			toneIndex = 512;
			toneLimit = 1024;
		}
		mode = MODE_IDLE;

		writeByte = 0;
		readValue = 0;
		writeValue = 0;

		recorder.setMotor(state);
	}


	public final int readBit()
	{
		if (running)
		{
			mode = MODE_IN;
			return readValue;
		}
		// With the motor off, the line reads 0x80.
		return 0x80;
	}

	public final void writeBit(int bit)
	{
		if (running)
		{
			// Bit 0 is the data bit: 0 puts pendingValue on the line, and 1 puts nothing.
			writeValue = ((writeByte = bit & 1) == 0) ? pendingValue : 0;
			mode = MODE_OUT;
		}

		// The level index is updated even with the motor off; for example, 0x0B gives index 5.
		dataValue = bankValues[bankIndex = ((bit >>> 1) & 0x1f)];
	}
}
