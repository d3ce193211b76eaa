package app.tape;

import app.stream.BreakPoints;
import hal8999.hexedit.Log;
import hal8999.j68.display.Peripheral;

import java.io.File;

public abstract class MachineThread implements Runnable
{
	public static final void logPeripheral(Peripheral p)
	{
		Log.statusWithTitle((9), BreakPoints.stateMarkers[p.getId()], p.getTitle(), true);
	}

	protected boolean paused;
	private boolean autoStart;

	protected int speedLevel;

	public KeyboardDriver media;
	public TapeDeck keymap;
	public Printer storage;
	protected SoundChannel controller;

	private int[][][] settingsTable;
	/**
	 * Index 0 is unused by selectBoard; -1 marks a channel with no board chosen yet.
	 */
	private int[] selectedIndex = {0, -1, -1};
	private boolean[] channelReady;

	private int debugFlags;

	protected boolean running;
	protected volatile boolean idleRequested;
	private volatile boolean idle;
	private int sleepMsec;

	//  ===============================================================
	public MachineThread(
		ConfigLoader config,
		SoundChannel controller)
	{
		autoStart = config.clearOnLoad;
		paused = false;

		speedLevel = config.doublerSetting.current;

		this.controller = controller;

		settingsTable = config.settingGrid;
		// Slot 0 is the combined readiness that pause() waits on before leaving idle.
		channelReady = new boolean[] { true, true, true };

		debugFlags = config.defaultSetting.current;

		idleRequested = true;
		sleepMsec = 10;
	}

	//  =======
	public final boolean reset()
	{
		return resetMachine(autoStart);
	}


	public final boolean resetMachine(boolean clearState)
	{
		if (!running) return false;

		awaitIdle();
		applyDebug(clearState);
		return emulator.reset();
	}
	protected abstract void applyDebug(boolean clearState);


	//  =====================================
	/**
	 * Emulation thread stops.
	 */
	public final void exit()
	{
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

	public final void awaitIdle()
	{
		// The emulation loop runs only while running is set, so there is nothing to wait for
		// without it.
		if (!running) return;

		// False here signals the loop to go idle; pause() sets idle and waits until this turns
		// true again.
		idleRequested = false;
		try
		{
			// Blocks the caller until the loop reaches pause(); interruption only logs and returns
			// without the loop being idle.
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
		setSleep(IDLE_SLEEP);
	}


	//  ======================
	public final void setSleep(int msec)
	{
		sleepMsec = msec;
		// The new sleep time is kept even when the flag is not raised.
		if (!running || emulator.isStopped() || idleRequested) return;
		idleRequested = true;
	}


	//  ======================================
	/**
	 *	Stay idle until the emulation is resumed.
	 */
	protected final void pause()
		throws InterruptedException
	{
		if (keymap != null)
			keymap.close();

		if (storage != null)
			storage.close();

		idle = true;
		emulator.handleBreak();

		while (true)
		{
			if (idleRequested && channelReady[0])
			{
				// Checks twice with a sleep in between so a board change started during the wait
				// keeps the loop idle.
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
		if (idle) return emulator.isActive();

		if (emulator.isPending())
			awaitIdle();
		return true;
	}


	public final boolean isBreakPoint(int address)
	{
		return emulator.isBreakPoint(address);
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
		return emulator.trapWithCode(mode);
	}

	/**
	 *	Run/Break command: a stopped emulator runs on, a running one stops.
	 *
	 *	@return	: true if the emulator is to stop
	 */
	public final boolean isDone()
	{
		return emulator.trapWithCode(emulator.isPaused() ? -1 : 0);
	}


	//  =====================================================================
	/**
	 * Set requested speed.
	 *
	 * @param	level : requested speed level
	 */
	public final int setSpeed(int level)
	{
		awaitIdle();
		return speedLevel = level;
	}


	//  ==========
	public final boolean toggleHalt()
	{
		awaitIdle();
		return (paused = !paused);
	}


	public final boolean toggleAuto()
	{
		return (autoStart = !autoStart);
	}


	public abstract	File resolveFile(int type, File fullPath);
	public abstract	int settingValue(int setting);
	public abstract void setStorage(File storagePath);


	public final Peripheral getMedia() { return media; }

	public final void ejectMedia()
	{
		media.reset(true);
	}

	public final File openMedia(int type, File file)
	{
		awaitIdle();
		return media.loadKeymap(type, file);
	}

	public final String mediaName()
	{
		return media.getMapName();
	}

	public final File saveMedia(File file)
	{
		awaitIdle();
		return media.loadTable(file);
	}

	public final void setMediaText(String text)
	{
		awaitIdle();
		media.typeString(text);
	}

	public final void setMediaMode(int mode)
	{
		media.setLanguage(mode);
	}

	public final boolean isMediaReady()
	{
		return media.toggleAutoBlaster();
	}


	public final void setMediaIndex(int id)
	{
		awaitIdle();
		keymap.seekBlock(id);
	}

	public final boolean mediaReady(int id)
	{
		return media.enableRepeat(id);
	}


	public final File openDeckFile(File file)
	{
		awaitIdle();
		return keymap.openTape(file, 1);
	}

	public final File saveDeckFile(File file)
	{
		awaitIdle();
		return keymap.openRecordFile(file);
	}

	public final String deckStatus(boolean full)
	{
		return keymap.getFileName(full);
	}

	public final String[] deckNames()
	{
		return keymap.getTrackNames();
	}

	public final void rewindDeck()
	{
		keymap.togglePaused();
	}

	public final boolean isSaving()
	{
		return keymap.toggleMonitor();
	}


	public final File openStorage(File file)
	{
		awaitIdle();
		return storage.setPaperFile(file);
	}


	public final String storageName()
	{
		Printer p = storage;
		return (p.paperPath == null)
			? null
			: new File(p.paperPath).getName();
	}


	public final String keymapName(int type)
	{
		switch (type)
		{
			case 0: return keymap.getKeymapName();

			case 1: return keymap.getPanelName();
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
		// A board index of -1 or the current board changes nothing.
		if (board == -1) return true;
		if (board == selectedIndex[channel]) return true;

		awaitIdle();
		boolean[] ready = this.channelReady;
		// Both the channel and the combined slot are cleared before binding, so pause() will not
		// resume during the swap.
		this.channelReady[channel] = false;
		ready[0] = false;
		selectedIndex[channel] = board;
		controller.bindChannel(channel, board, settingsTable[channel][board]);
		this.channelReady[channel] = true;
		// The combined flag follows the other channel: channel 1 looks at slot 2 and channel 2 at
		// slot 1. Only 1 and 2 are valid here.
		this.channelReady[0] = this.channelReady[3 - channel];
		return false;
	}

	public final void setSetting(int channel, int setting, int value)
	{
		settingsTable[channel][selectedIndex[channel]][setting] = value;
		controller.writeValue(channel, setting, value);
	}

	public final int getSetting(int channel, int setting)
	{
		return settingsTable[channel][selectedIndex[channel]][setting];
	}

	public final String settingLabel(int mode, int value)
	{
		return controller.labelFor(mode, value);
	}

	public final String channelText(int channel, String text)
	{
		if (text != null) return text;
		return controller.channelText(channel);
	}

	public final void setLevel(int level)
	{
		controller.setLevel(level);
	}

	public boolean hasPatch()
	{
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
		// True when the flag bit is currently set; a set bit means the feature is off, so the
		// toggle enables it.
		boolean enable = ((debugFlags ^ flag) & flag) == 0;

		 //  Specific cases
		switch (offset)
		{
			case 0: enable = applyFlag(0, enable); break;

			case 1: enable = applyFlag(1, enable); break;

			case 2: emulator.setDebug(enable); break;

			case 3: media.setDebug(enable); break;

			default: enable = applyOption(offset, enable);
		}

		// A cleared bit records the feature as on, the inverse of the usual mask sense.
		if (enable) debugFlags &= ~flag;
		else debugFlags |= flag;

		return enable;
	}
	protected abstract boolean applyOption(int n, boolean enable);


	public abstract File keymapFile(File basePath);
	public abstract File loadFile(File basePath);

	public final File openEmulatorFile(File file)
	{
		return emulator.loadBreakPoints(file);
	}

	public final String emulatorName()
	{
		return emulator.getFileName();
	}


	// ==========
	private boolean applyFlag(int offset, boolean enable)
	{
		boolean notifyMips = emulator.setTagFlag(offset, enable);

		if (emulator.hasChanged())
		{
			awaitIdle();
			emulator.resumeFromStop();
		}
		return notifyMips;
	}


	//  =======
	public final void emulatorMode(int type)
	{
		emulator.runCommand(type);
	}

	public final BreakPoints getEmulator() { return emulator; }

	//  ======================================================================

	//  ==========================================
	protected BreakPoints emulator;
	//  ==========================================


	//  ===========================================
	/**
	 *	Pass the two label tables to the emulator.
	 *
	 * @param	instructionNames : labels of table 0
	 * @param	sourceNames		 : labels of table 1
	 */
	public final void setLabels(String[] instructionNames, String[] sourceNames)
	{
		emulator.setTargetStrings(0, instructionNames);
		emulator.setTargetStrings(1, sourceNames);
	}


	private Thread thread;


	//  =============
	private boolean isRunning()
	{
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
		// Only one loop thread is created while an earlier one is still alive.
		if (isRunning()) return;
		(thread = new Thread(this)).start();
	}

	 /**
	  * This method is run by the thread.
	  */
	public final void run()
	{
		execute();
	}

	//  ====================================
	/**
	 * Method called by run() method, to be implemented in execution
	 * thread loop.
	 */
	protected abstract void execute();
}
