/*
 * Runs an emulator on its own thread and lets other threads steer it. start() launches a thread
 * whose run() calls the subclass's execute(), and the loop parks itself in pause() when asked.
 * Commands that change reset, speed, keyboard, tape, printer or board state first call
 * awaitIdle(), which clears idleRequested and blocks until pause() has set idle. setSleep() or
 * resume() then raises idleRequested so pause() can return. channelReady[0] also holds the loop in
 * pause() while selectBoard() rebinds a sound channel.
 */
package app.tape;

import app.stream.BreakPoints;
import hal8999.hexedit.Log;
import hal8999.j68.display.Peripheral;

import java.io.File;

public abstract class MachineThread implements Runnable
{
	public static final void logPeripheral(Peripheral p)
	{
		// Looks up the marker text by the peripheral's id, so getId() must be a valid index into
		// BreakPoints.stateMarkers.
		Log.statusWithTitle((9), BreakPoints.stateMarkers[p.getId()], p.getRegisters(), true);
	}

	protected boolean boost;
	private boolean clearRamOnReset;

	protected int speedLevel;

	public KeyboardDriver keyboard;
	public TapeDeck tape;
	public Printer printer;
	protected SoundChannel sound;

	private int[][][] slotSettings;
	/**
	 * Channel 0 starts on board 0, and channels 1 and 2 start on no board (-1). getSetting() and
	 * setSetting() index slotSettings with this value, so a board must be selected first.
	 */
	private int[] selectedBoard = {0, -1, -1};
	/**
	 * Index 0 must be true for pause() to return; selectBoard() clears it while a channel is being
	 * rebound.
	 */
	private boolean[] channelReady;

	private int debugFlags;

	protected boolean running;
	/**
	 * Read by the emulation thread in pause() and written by callers: awaitIdle() clears it to
	 * hold the loop idle, and setSleep() sets it to let the loop leave.
	 */
	protected volatile boolean idleRequested;
	/**
	 * Set only by the emulation thread in pause(); awaitIdle() polls it to learn that the loop is
	 * parked.
	 */
	private volatile boolean idle;
	/**
	 * Delay that pause() waits between its two checks before leaving; setSleep() updates it.
	 */
	private int sleepMsec;

	//  ===============================================================
	public MachineThread(
		ConfigLoader config,
		SoundChannel sound)
	{
		clearRamOnReset = config.clearRam;
		boost = false;

		speedLevel = config.doublerSetting.current;

		this.sound = sound;

		slotSettings = config.slotSettings;
		channelReady = new boolean[] { true, true, true };

		debugFlags = config.debugSetting.current;

		// Starts true, so a pause() reached before any awaitIdle() returns after one sleepMsec
		// wait, provided channelReady[0] is true.
		idleRequested = true;
		sleepMsec = 10;
	}

	//  =======
	public final boolean reset()
	{
		// Uses the current clearRamOnReset, which toggleClearRam() flips without waiting for idle.
		return resetMachine(clearRamOnReset);
	}


	public final boolean resetMachine(boolean clearState)
	{
		// Returns false without doing anything while the loop is not marked running. Otherwise it
		// parks the loop, resets the parts and returns the debugger's reset result.
		if (!running) return false;

		// Parts are reset only once the loop is idle, so the emulation thread is not running them
		// at the same time.
		awaitIdle();
		resetParts(clearState);
		return debugger.reset();
	}
	protected abstract void resetParts(boolean clearState);


	//  =====================================
	/**
	 * Emulation thread stops.
	 */
	public final void exit()
	{
		// Parks the loop, then clears running and raises idleRequested so pause() can return. The
		// thread is then polled every 10 ms until it has died, and cleanup() runs in finally even
		// if the wait is interrupted.
		awaitIdle();
		running = false;
		idleRequested = true;
		try
		{
			while (isRunning()) Thread.sleep(10);
		}
		catch(InterruptedException e) { Log.warn(null, e); }
		finally { cleanup(); }
	}
	protected abstract void cleanup();


	//  =============
	/**
	 * Ask the emulation loop to go idle and wait for it.
	 */
	private static final int IDLE_SLEEP = 10;

	/**
	 * Returns at once when not running. Otherwise it has no timeout and blocks until the emulation
	 * thread reaches pause(), checking every IDLE_SLEEP ms. An interrupt ends the wait early with
	 * a warning, so the loop may not yet be idle.
	 */
	public final void awaitIdle()
	{
		if (!running) return;

		idleRequested = false;
		try
		{
			while (!idle) { Thread.sleep(IDLE_SLEEP); }
		}
		catch(InterruptedException e) { Log.warn(null, e); }
	}


	//  ============================
	/**
	 *	Leave the idle state.
	 */
	public final void resume()
	{
		// Stores a 10 ms leave delay and raises idleRequested through setSleep().
		setSleep(IDLE_SLEEP);
	}


	//  ======================
	public final void setSleep(int msec)
	{
		sleepMsec = msec;
		// The delay is stored in all cases. idleRequested is raised only when running, when the
		// debugger is not stopped and when it is not already raised, so a stopped debugger keeps
		// the loop idle.
		if (!running || debugger.isStopped() || idleRequested) return;
		idleRequested = true;
	}


	//  ======================================
	/**
	 *	Stay idle until the emulation is resumed.
	 */
	protected final void pause()
		throws InterruptedException
	{
		// Tape and printer files are closed before going idle.
		if (tape != null)
			tape.close();

		if (printer != null)
			printer.close();

		// idle is set before handleBreak(), so a waiting awaitIdle() can return while the break is
		// handled.
		idle = true;
		debugger.handleBreak();

		while (true)
		{
			// Both conditions are checked twice, sleepMsec apart, so a request withdrawn or a
			// board rebind begun in that gap keeps the loop parked. With sleepMsec 10, the loop
			// leaves no sooner than 10 ms after both first hold.
			if (idleRequested && channelReady[0])
			{
				Thread.sleep(sleepMsec);
				if (idleRequested && channelReady[0])
				{
					idle = false;
					return;
				}
			}
			Thread.sleep(IDLE_SLEEP);
		}
	}


	//  ======================================
	/**
	 *	While idle, report the emulator state; otherwise go idle
	 *	if the emulator asks for it.
	 */
	public final boolean checkIdle()
	{
		// While idle, the result is the debugger's active state. While running, a pending debugger
		// request parks the loop before true is returned.
		if (idle) return debugger.isActive();

		if (debugger.isPending())
			awaitIdle();
		return true;
	}


	public final boolean isBreakPoint(int address)
	{
		return debugger.isBreakPoint(address);
	}


	//  =====================================
	/**
	 *	Step command of the tracer: while stopped, run in the given step
	 *	mode; while running, mode 0 stops at the next instruction.
	 *
	 *	@return	: true if the emulator is to stop
	 */
	public final boolean singleStep(int mode)
	{
		return debugger.trapWithCode(mode);
	}

	/**
	 *	Run/Break command: a stopped emulator runs on, a running one stops.
	 *
	 *	@return	: true if the emulator is to stop
	 */
	public final boolean runOrBreak()
	{
		// A paused debugger gets -1 so it runs on; any other state gets 0 so it stops at the next
		// instruction.
		return debugger.trapWithCode(debugger.isPaused() ? -1 : 0);
	}


	//  =====================================================================
	/**
	 * Set requested speed.
	 *
	 * @param	level : requested speed level
	 */
	public final int setSpeed(int level)
	{
		// The new level is stored only once the loop is idle, and is returned as given.
		awaitIdle();
		return speedLevel = level;
	}


	//  ==========
	public final boolean toggleBoost()
	{
		awaitIdle();
		return (boost = !boost);
	}


	public final boolean toggleClearRam()
	{
		return (clearRamOnReset = !clearRamOnReset);
	}


	public abstract	File loadPalette(int type, File fullPath);
	public abstract	int selectPalette(int setting);
	public abstract void saveScreenshot(File dir);


	public final Peripheral getKeyboard() { return keyboard; }

	public final void releaseKeys()
	{
		keyboard.reset(true);
	}

	public final File openKeymap(int type, File file)
	{
		awaitIdle();
		// The keymap, typer file and typed text are handed to the keyboard only after the loop is
		// idle.
		return keyboard.loadKeymap(type, file);
	}

	public final String touchPanelName()
	{
		return keyboard.getPanelName();
	}

	public final File openTyperFile(File file)
	{
		awaitIdle();
		return keyboard.loadTyperFile(file);
	}

	public final void typeText(String text)
	{
		awaitIdle();
		keyboard.typeString(text);
	}

	public final void setTyperMode(int mode)
	{
		keyboard.setTyperMode(mode);
	}

	public final boolean toggleAutoBlaster()
	{
		return keyboard.toggleAutoBlaster();
	}


	public final void seekTape(int id)
	{
		awaitIdle();
		tape.seekBlock(id);
	}

	public final boolean setBlasterRate(int id)
	{
		return keyboard.enableRepeat(id);
	}


	public final File openTapeFile(File file)
	{
		awaitIdle();
		return tape.openTape(file, 1);
	}

	public final File openRecorderFile(File file)
	{
		awaitIdle();
		return tape.openRecordFile(file);
	}

	public final String tapeFileName(boolean full)
	{
		return tape.getFileName(full);
	}

	public final String[] tapeTitles()
	{
		return tape.getTitles();
	}

	public final void toggleTapePaused()
	{
		tape.togglePaused();
	}

	public final boolean togglePauseMode()
	{
		return tape.toggleMonitor();
	}


	public final File openPaperFile(File file)
	{
		awaitIdle();
		return printer.setPaperFile(file);
	}


	public final String paperName()
	{
		Printer p = printer;
		// Returns only the last name part of the paper path, or null when no paper file is set.
		return (p.paperPath == null)
			? null
			: new File(p.paperPath).getName();
	}


	public final String tapeMapName(int type)
	{
		// Type 0 gives the tape keymap name, 1 gives the panel name, and any other value gives
		// null.
		switch (type)
		{
			case 0: return tape.getKeymapName();

			case 1: return tape.getPanelName();
		}
		return null;
	}


	//  ==========================
	/** Select the board used by a channel.
	 *
	 *	@param	channel	: channel number
	 *	@param	board	: board index, -1 for none
	 *
	 *	@return			: true if nothing had to change
	 */
	public final boolean selectBoard(int channel, int board)
	{
		// A board of -1, or the board already in use, returns true without waiting for idle.
		if (board == -1) return true;
		if (board == selectedBoard[channel]) return true;

		awaitIdle();
		boolean[] ready = this.channelReady;
		// ready aliases channelReady, so both lines clear flags in the same array. With
		// channelReady[0] false, pause() cannot return while the sound channel is rebound.
		this.channelReady[channel] = false;
		ready[0] = false;
		selectedBoard[channel] = board;
		sound.bindChannel(channel, board, slotSettings[channel][board]);
		this.channelReady[channel] = true;
		// For channel 1 or 2, 3 - channel is the other channel, so index 0 ends up mirroring the
		// other channel's flag; for example, channel 1 copies channelReady[2].
		this.channelReady[0] = this.channelReady[3 - channel];
		return false;
	}

	public final void setSetting(int channel, int slot, int value)
	{
		// Writes into the settings array of the channel's current board, so the value is passed
		// again when selectBoard() rebinds that board, and then sends it to the sound channel.
		slotSettings[channel][selectedBoard[channel]][slot] = value;
		sound.setSlot(channel, slot, value);
	}

	public final int getSetting(int channel, int slot)
	{
		return slotSettings[channel][selectedBoard[channel]][slot];
	}

	public final String slotLabel(int channel, int slot)
	{
		return sound.slotLabel(channel, slot);
	}

	public final String channelText(int channel, String text)
	{
		if (text != null) return text;
		return sound.channelText(channel);
	}

	public final void setSmoothLevel(int level)
	{
		sound.setLevel(level);
	}

	public boolean hasPrinterBoard()
	{
		// Reports no printer board by default; subclasses may override this.
		return false;
	}

	//  ==========================
	/** Toggle the specified debug flag.
	 * Properly update the flag tracking word.
	 *
	 *	@param	offset	: bit number of the flag
	 */
	public final boolean toggleDebug(int offset)
	{
		int flag = 1 << offset;
		// enable is true when the flag's bit is currently set. With offset 2, flag is 4:
		// debugFlags 4 gives (0 & 4) == 0, so true, and debugFlags 0 gives 4, so false. A set bit
		// thus means the feature is off.
		boolean enable = ((debugFlags ^ flag) & flag) == 0;

		 //  Specific cases
		switch (offset)
		{
			case 0: enable = applyTraceFlag(0, enable); break;

			case 1: enable = applyTraceFlag(1, enable); break;

			case 2: debugger.setDebug(enable); break;

			case 3: keyboard.setDebug(enable); break;

			default: enable = applyDebugOption(offset, enable);
		}

		// The bit follows the final enable, which for offsets 0, 1 and above 3 is the handler's
		// return value rather than the requested one. Enabling clears the bit and disabling sets
		// it.
		if (enable) debugFlags &= ~flag;
		else debugFlags |= flag;

		return enable;
	}
	protected abstract boolean applyDebugOption(int n, boolean enable);


	public abstract File loadSrec(File basePath);
	public abstract File loadHex(File basePath);

	public final File openTracerFile(File file)
	{
		return debugger.loadBreakPoints(file);
	}

	public final String tracerFileName()
	{
		return debugger.getFileName();
	}


	// ==========
	private boolean applyTraceFlag(int offset, boolean enable)
	{
		// When the debugger reports a change, the loop is parked and the debugger resumes from its
		// stop. The setTraceFlag() result is returned either way.
		boolean notifyMips = debugger.setTraceFlag(offset, enable);

		if (debugger.hasChanged())
		{
			awaitIdle();
			debugger.resumeFromStop();
		}
		return notifyMips;
	}


	//  =======
	public final void runCommandBlock(int type)
	{
		debugger.runCommand(type);
	}

	public final BreakPoints getDebugger() { return debugger; }

	//  ======================================================================

	//  ==========================================
	protected BreakPoints debugger;
	//  ==========================================


	//  ===========================================
	/**
	 *	Pass the console attributes of the two CPUs to the debugger.
	 *
	 * @param	cpu1Attributes : ATTR:CPU#1
	 * @param	cpu2Attributes : ATTR:CPU#2
	 */
	public final void setConsoleAttributes(String[] cpu1Attributes, String[] cpu2Attributes)
	{
		// Index 0 is CPU #1 and index 1 is CPU #2.
		debugger.setConsoleAttributes(0, cpu1Attributes);
		debugger.setConsoleAttributes(1, cpu2Attributes);
	}


	private Thread thread;


	//  =============
	private boolean isRunning()
	{
		// A thread that was never started or has already ended counts as not running.
		if (thread == null || !thread.isAlive())
			return false;
		return true;
	}


	//  ============
	/**
	 * Start instruction loop, if it has not been started.
	 */
	public final void start()
	{
		// A second call while the thread is alive does nothing; otherwise a new thread is created.
		if (isRunning()) return;
		(thread = new Thread(this)).start();
	}

	 /**
	  * This method is run by the thread.
	  */
	public final void run()
	{
		// The thread body is just the subclass's execute().
		execute();
	}

	//  ====================================
	/**
	 * Method called by run() method, to be implemented in execution
	 * thread loop.
	 */
	protected abstract void execute();
}
