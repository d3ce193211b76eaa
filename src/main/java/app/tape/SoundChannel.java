package app.tape;

import hal8999.hexedit.IntChoice;
import hal8999.hexedit.Log;
import hal8999.j68.device.NullBoard;
import hal8999.j68.device.PrinterBoard;
import hal8999.j68.display.Peripheral;

public abstract class SoundChannel
{
	/**
	 * Each label's bar count equals its index, so a menu index maps straight to a level from 0 to
	 * 5.
	 */
	private static String[] levelLabels = {
		"0 :",
		"1 : #",
		"2 : ##",
		"3 : ###",
		"4 : ####",
		"5 : #####",
	};

	//  ====================
	/**
	 *  Create the menu listing available sound line playback levels.
	 *
	 *  @param	kind      : 0 for the level bars, 1 for the level names
	 *
	 *  @return			  : menu, or null for any other value
	 */
	public static final IntChoice createLevelMenu(int kind)
	{
		// Any kind other than 0 or 1 leaves this null and the caller gets no menu.
		IntChoice menu = null;
		switch (kind)
		{
			case 0:
				// Six labels, so the default selection is index 3.
				menu = new IntChoice(levelLabels, levelLabels.length / 2);
				break;

			case 1:
				menu = new IntChoice(new String[]
				      { "none",
					    "Level 1",
					    "Level 2",
					    "Level 3",
					    "Level 4",
					    "Level 5" }, 0);
				break;
		}
		return menu;
	}


	//  ======================
	/**
	 *  Measure the time elapsed while performing a fixed number
	 *  of little 'nap' periods.
	 *
	 *  @param	intTime	: Thread sleep time requested by driver control loop
	 *
	 *  @return			: average elapsed msec per nap (at least 1)
	 */
	private static final int measureSleepRatio(int intTime)
	{
		// Stays 0 if the sleeps are interrupted, which the clamp below turns into 1.
		float ratio = 0;
		try
		{
			float cycles = 10;

			 //  Try to grant sleep time 10 times ...
			long time = System.currentTimeMillis();
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			Thread.sleep(intTime);
			 //  Note elapsed time
			long newTime = System.currentTimeMillis();
			// Ten naps under 100 msec means each nap averages under 10 msec, too coarse for the
			// millisecond clock, so a longer run of 50 naps is timed instead.
			if (newTime - time < 100)
			{
				 //  Too short to measure, extend the measurement to 50 naps
				cycles = 50;
				time = System.currentTimeMillis();
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);
				Thread.sleep(intTime);

				newTime = System.currentTimeMillis();
			}

			// Example: 50 naps taking 600 msec give a ratio of 12; a fractional result is
			// truncated on return.
			ratio = (newTime - time) / cycles;
		}
		catch(InterruptedException e) { Log.warn("SoundIF", e); }

		 //  Avoid odd cases
		if (ratio < 1) ratio = 1;

		// The result is at least 1, so callers may divide by it or multiply with it without
		// getting zero.
		return (int) ratio;
	}


	//  ---------------------------------------------------------------

	 //  Audio frequency divider table
	protected int[] stepTable = new int[10];
	protected int stepIndex = 1;
	protected int stepLength;
	protected int state;

	protected int baseRate;
	protected boolean enabled;

	protected TapeDataPort relay;
	protected Peripheral board1;
	protected Peripheral board2;

	public SoundChannel(ConfigLoader config, int frameCycles)
	{
		baseRate = config.soundSettings[1];

		smoothMsec = config.smoothFactor;
	Log.info("SoundIF", "SMOOTH = " + smoothMsec + "msec");
		silentMsec = config.silentThreshold;
	Log.info("SoundIF", "SILENT = " + silentMsec + "msec");

		// Cycles per audio sample, scaled by 64. Example: 1000 frame cycles at a base rate of
		// 32000 give 64000 / 32000 = 2.0.
		float cps = (float) (frameCycles << 6) / baseRate;
		int prev = 0;
		float time = 0;
		// Each entry is the whole-cycle gap between successive sample boundaries, so fractional
		// parts accumulate across the ten entries instead of being lost on every step.
		for (int i = 0; i < stepTable.length; i++)
		{
			time += cps;
			stepTable[i] = (int) (time - prev);
			prev = (int) time;
		}
		// The first interval is taken now, so advance() starts reading the table at index 1,
		// matching the initial stepIndex.
		stepLength = stepTable[0];

		 //  Set maximum throttling
		frameCycles = ((frameCycles * 30) / 600) << 6;
		chunkCycles = frameCycles;
		// Twice the chunk is the default sleep threshold whenever there is no calibration margin.
		chunkCycles2 = chunkCycles << 1;
	}

//  ============================================================
////////

	protected int smoothMsec;
	private int silentMsec;

	private int chunkCycles;
	private int chunkCycles2;
	private int pendingCycles;
	private int calibrate;
	private int calibrateCycles;
	 //  Accumulated cycles that trigger a sleep
	private int limitCycles;


	 //  Timing control data

	private long[] pastTime = new long[5];
	private int[] pastCycles = new int[5];
	private long lastTime;
	private int counter;
	private int index;


	//  ====================================
	/**
	 *	Bind the <em>TapeDataPort</em> used by this channel.
	 */
	public final void setRelay(TapeDataPort relay)
	{
		this.relay = relay;
	}

	//  ==========
	/**
	 *	Reset the <b>TapeDataPort</b> state, then this channel.
	 */
	public final void resetRelay()
	{
		// Assumes setRelay() has already bound a port; otherwise this dereferences null.
		relay.mode = TapeDataPort.MODE_IDLE;
		relay.running = false;

		relay.readValue		= 0;
		relay.writeValue	= 0;
		relay.writeByte = 0;

		reset();
	}

	//  ============
	/**
	 *	This method is called by <em>resetRelay()</em> to
	 *	specifically initialize a sound channel adapter.
	 */
	protected abstract void reset();


	//  ===========
	public abstract void exit();


	//  ===========
	public abstract void flush();


	//	==========
	public abstract boolean isBusy();


	//	=========
	public abstract int read(int c);


	//  =======
	public abstract void execute()
		throws InterruptedException;


	//  ==========
	/**
	 *	Initialize internal state before a new execution loop.
	 *
	 *	@param	isNewExec : true to reset the channel instead
	 *						of calibrating the throttling
	 */
	public final void start(boolean isNewExec)
	{
		if (!isNewExec)
		{
			// The naps use silentMsec, the same duration throttle() sleeps for, so calibrate
			// measures the actual cost of one throttling sleep.
			calibrate = measureSleepRatio(silentMsec);
			calibrateCycles = calibrate * chunkCycles;
			limitCycles = chunkCycles2;

			// The five timestamps are seeded 50 msec apart and ending now, so the first speed
			// checks see a plausible history rather than zero times.
			lastTime = pastTime[4] = System.currentTimeMillis();
			long time = pastTime[4];
			for (int i = 4; i > 0; )
				pastTime[--i] = time -= 50;
			pendingCycles = counter = index = 0;
		}
		else
		{
			// A new execution resets the adapter and the sample phase but keeps the calibration
			// and throttle history from the previous start(false).
			reset();
			state = 0;
		}
	}


	//  ===========
	/** Step the relay data lines according to the CPU execution
	 *  time and the audio data rate.
	 *
	 *  @param	cycles : the number of emulated cycles executed in last step
	 *
	 *  @return	: the given number of cycles
	 */
	public final int advance(int cycles)
	{
		state += cycles;
		// One call can emit several samples when cycles exceeds a step; any leftover carries over
		// to the next call in state.
		while (state >= stepLength)
		{
			relay.nextSample();

			state -= stepLength;
			stepLength = stepTable[stepIndex];
			// Wraps over the ten-entry table so the fractional sample timing repeats every ten
			// samples.
			stepIndex = (stepIndex + 1) % stepTable.length;
		}

		pendingCycles += cycles;
		return cycles;
	}


	//  ====================
	/** Sleep for a time if too many emulation steps are accumulated.
	 */
	public final void throttle(boolean disable)
		throws InterruptedException
	{
		if (!disable)
		{
			// Each slept chunk pays off limitCycles, so emulation cannot run more than that many
			// cycles ahead per sleep.
			while (pendingCycles >= limitCycles)
			{
				Thread.sleep(silentMsec);
				pendingCycles -= limitCycles;
			}

		}
		else return;

		 //  Adjust the throttling accordingly to the runtime speed.

		if (++counter == 30)
		{
			lastTime = System.currentTimeMillis();
			// Elapsed time since the slot's timestamp from five windows ago, less the margin
			// already credited to that slot, spread over five.
			int delta = (int) (lastTime - pastTime[index] - pastCycles[index]) / 5;
			int margin = 50 - delta;

			pastTime[index] = lastTime;
			pastCycles[index] = 0;
			index = (index + 1) % 5;

			if (margin >= calibrate)
			{
				// A larger margin gives a smaller limit and so more frequent sleeps; since margin
				// is at least calibrate, the limit never goes above chunkCycles.
				limitCycles = calibrateCycles / margin;
				for (int i = 0; i < 5; i++)
					pastCycles[i] += margin;
			}
			else limitCycles = chunkCycles2;
			counter = 0;
		}
	}


	public final boolean isEnabled() { return enabled; }


	//	==========
	public abstract void setLevel(int state);


	//  ==================================
	/**
	 *	Write a value to a slot of the selected channel,
	 *	if it is supported.
	 *
	 *	@param	channel		: channel to write
	 *	@param	slot		: bank to set
	 *	@param	value		: value to write
	 */
	public final void setSlot(int channel, int slot, int value)
	{
		// Only channel 0 reaches the relay; slot is passed on as the bank and any other channel
		// is ignored.
		switch (channel)
		{
			case 0: relay.setBank(slot, value); break;
		}
	}



	//  =========================================
	/** Return a short text label corresponding to a selected
	 *  <em>TapeDataPort</em> register state.
	 *
	 *  @param	channel		: programmable channel
	 *	@param	slot		: selected register
	 *
	 *	@return				: short text label describing the state, or null
	 */
	public final String slotLabel(int channel, int slot)
	{
		switch (channel)
		{
			case 0:
				switch (slot)
				{
					case 0: return "BEEP";

					case 1: return "CMT Monitor";

					default: return null;
				}

			default:
			return null;
		}
	}


	//  ================================
	/** Get the textual representation of
	 *  a given channel configuration state.
	 *
	 *  @return	the current channel configuration
	 */
	public final String channelText(int channel)
	{
		switch (channel)
		{
			case 0: return "SYS : == NC ==";

			// board1 and board2 stay null until bindChannel() has run for that channel.
			case 1: return board1.describe();

			case 2: return board2.describe();

			default: return null;
		}
	}


	//  ====================
	/** Toggle the relay tone emission.
	 *
	 *  @return	: the new emission state (true==play, false==mute)
	 */
	public final boolean toggleRelaySound()
	{
		return relay.tonePlay = !relay.tonePlay;
	}


	//  ========================
	/** Create the peripheral board of a physical channel.
	 *
	 *  @param	channel		: 1/2
	 */
	public final void bindChannel(int channel, int board, int[] settings)
	{
		Peripheral p;

		if (channel == 1)
		{
			// Channel 1 always gets a printer board and every other value gets a null board;
			// board and settings are not used here.
			relay.printerBoard = new PrinterBoard((byte) 0);
			p = relay.printerBoard;
		}
		else
		{
			relay.nullBoard = new NullBoard((byte) 0);
			relay.printerLatch.mode = 2;
			p = relay.nullBoard;

		}
		// Channel 1 fills board1 and anything else fills board2, in step with the board chosen
		// above.
		if (channel == 1) board1 = p; else board2 = p;
	}
}
