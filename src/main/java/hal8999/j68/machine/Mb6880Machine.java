/*
 * Builds and runs one emulated machine on its own thread. The constructor picks one of four models
 * from which optional ROM paths the config holds, and each model gets its own memory class. A
 * pulse latch and a 65536-entry cell array are shared by the display and the memory, and the CPU
 * sequencer and debugger work over that same memory. execute loops until running is cleared: each
 * pass either steps through the debugger or runs the CPU directly, pacing by audio or by
 * throttling, and services sound and keys every 80486 accumulated cycles. The palette, screenshot,
 * memory-map and loader methods call awaitIdle before they touch the display or memory.
 */
package hal8999.j68.machine;

import app.stream.BreakPoints;
import app.stream.Sequencer;
import app.tape.MachineThread;
import app.tape.Printer;
import app.tape.SoundChannel;
import app.tape.TapeDataPort;
import hal8999.hexedit.IntChoice;
import hal8999.hexedit.Log;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.display.AttributeDisplay;
import hal8999.j68.display.BasicDisplay;
import hal8999.j68.display.Display;
import hal8999.j68.display.Peripheral;
import hal8999.j68.memory.MainMemory;
import hal8999.j68.memory.MemoryBus;
import hal8999.j68.memory.MemoryMap;
import hal8999.j68.memory.MemoryMap2;

import java.io.File;

/**
 * Emulated machine thread that selects one of four models from the configured ROMs, wires the
 * shared peripherals and runs the CPU in cycle chunks of 80486.
 */
public final class Mb6880Machine
extends MachineThread {
    /**
     * Set by attach and handed to the display on every outer pass of execute. cleanup nulls it, so
     * the palette methods check for null before using it.
     */
    private Peripheral panel;
    private Peripheral touchListener;
    private PulseLatch latch;
    private MemoryBus memory;
    private Display display;
    private TapeRecorder recorder;
    private InputLatch printerLatch;
    private KeyMatrix keyMatrix;
    private Sequencer cpu;
    private BinImporter importer;
    /**
     * Holds 0 to 3, fixed by the constructor through selectModel, and also used as the
     * createProfile argument.
     */
    private int model;
    /**
     * True between a RESET press and the next pressSystemKey call. resetParts also clears it.
     */
    private boolean resetHeld;
    /**
     * A bit set flipped by toggleBit. Nothing else in this class reads it.
     */
    private int keyMask;
    /**
     * Starts as sound.isEnabled() and is overwritten with sound.isBusy() on each outer pass of
     * execute, so isAudioEnabled reports the latest pass.
     */
    private boolean audioEnabled;
    /**
     * Cycles left over after the last 80486-cycle service. It always stays non-negative because
     * only whole chunks are subtracted.
     */
    private int cycleDebt;
    /**
     * Copied once in the constructor, so later config changes do not affect the power-on check.
     */
    private int powerFailChance;
    /**
     * Cleared after the first outer pass of execute. Nothing sets it back, so the power-on check
     * runs once per instance.
     */
    private boolean firstRun = true;

    /**
     * Cases 0 to 3 (the model numbers) share one seven-entry choice with all-null labels and the
     * value 1048575, which is twenty set bits. Any n outside 0 to 3, 8, 9 and 10 returns null.
     */
    public static final IntChoice createProfile(int n) {
        IntChoice board = null;
        switch (n) {
            case 8: {
                board = new IntChoice(new String[]{"x1/4", "x1/2", "x1", "x2", "x4", "x8", "x16", "x32", "x64"}, -2, 0);
                break;
            }
            case 10: {
                board = new IntChoice();
                break;
            }
            case 9: {
                board = new IntChoice(new String[]{"Debug : Main CPU [#1]", null, "Trace : DEBUGGER - Register", "Trace : GUI Thread - Keycode", "Trace : (MEMORY)", "Trace : (VIDEO)", "Trace : (SOUND)", null}, null, 255);
                break;
            }
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                board = new IntChoice(new String[]{null, null, null, null, null, null, null}, null, 1048575);
                break;
            }
        }
        return board;
    }

    /**
     * Records the model in the config. Clearing RAM on reset is the default only for model 3, the
     * variant selected when ROM 6 (R_85) is configured.
     */
    private static int selectModel(EmulatorConfig config, int n) {
        // The values are written into config, so the rest of construction and any later reader of
        // the config see the chosen model.
        config.model = n;
        config.defaultClearRam = n == 3;
        return n;
    }

    /**
     * Construction order matters. The latch, recorder, printer, printer latch and importer must
     * exist before any branch, because the tape port and memory receive them. The CPU can only be
     * built after a memory class is chosen.
     */
    public Mb6880Machine(EmulatorConfig config, SoundChannel sound) {
        super(config, sound);
        // These sizes are set before the branch, so all four models use 256 by 192.
        config.displayWidth = 256;
        config.displayHeight = 192;
        this.latch = new PulseLatch();
        this.recorder = new TapeRecorder(config);
        this.printer = new Printer(2573);
        // The InputLatch constructor stores itself as the printer's owner, so this printer is
        // bound to this latch.
        this.printerLatch = new InputLatch(this.printer);
        TapeDataPort port = null;
        this.importer = new BinImporter();
        BasicDisplay basicDisplay = null;
        // One array is passed to both the display and the memory of the chosen model, so both work
        // on the same 65536 cells.
        int[] cells = new int[65536];
        // the model is chosen by which of the optional ROMs are configured
        if (config.romPaths[6] == null) {
            // ROM 6 wins regardless of the others. Without it, ROM 5 selects model 2, then ROM 4
            // selects model 1, and with none of them model 0 is used.
            if (config.romPaths[5] == null) {
                if (config.romPaths[4] == null) {
                    this.model = Mb6880Machine.selectModel(config, 0);
                    // A name already present in the config is kept, so only an unset name gets the
                    // model default.
                    if (config.systemName == null) {
                        config.systemName = "MB-6880";
                    }
                    config.board = Mb6880Machine.createProfile(this.model);
                    // OR-ing in 65535 forces the low 16 bits on before select. For example, a
                    // maskLimit of 0 reaches select as 65535.
                    config.maskLimit = config.board.select(config.maskLimit | 65535);
                    config.lockSetting = KeyMatrix.createSetting(1);
                    port = new TapeDataPort(config, this.importer, this.printerLatch, this.recorder);
                    this.keyMatrix = new KeyMatrix(config, this);
                    // The assignment and the cast happen in one expression, so the field holds the
                    // display while the memory constructor gets the concrete BasicDisplay type.
                    basicDisplay = (BasicDisplay)(this.display = new BasicDisplay(config, this.latch, cells));
                    this.memory = new MemoryBus(config, this.latch, cells, basicDisplay, this.keyMatrix, this.printerLatch, port);
                } else {
                    this.model = Mb6880Machine.selectModel(config, 1);
                    if (config.systemName == null) {
                        config.systemName = "MB-6880L2";
                    }
                    config.board = Mb6880Machine.createProfile(this.model);
                    config.maskLimit = config.board.select(config.maskLimit | 65535);
                    config.lockSetting = KeyMatrix.createSetting(2);
                    port = new TapeDataPort(config, this.importer, this.printerLatch, this.recorder);
                    this.keyMatrix = new KeyMatrix(config, this);
                    basicDisplay = (BasicDisplay)(this.display = new BasicDisplay(config, this.latch, cells));
                    // Models 0 to 2 share BasicDisplay and differ only in the settings and memory
                    // class: MemoryBus, MemoryMap2 or MainMemory.
                    this.memory = new MemoryMap2(config, this.latch, cells, basicDisplay, this.keyMatrix, this.printerLatch, port);
                }
            } else {
                this.model = Mb6880Machine.selectModel(config, 2);
                if (config.systemName == null) {
                    config.systemName = "MB-6881";
                }
                config.board = Mb6880Machine.createProfile(this.model);
                config.maskLimit = config.board.select(config.maskLimit | 65535);
                config.lockSetting = KeyMatrix.createSetting(3);
                // Only model 2 fills the typer and blaster settings. In the other models they
                // keep whatever the config already held.
                config.typerSetting = KeyMatrix.createSetting(0);
                config.blasterSetting = KeyMatrix.createSetting(5);
                port = new TapeDataPort(config, this.importer, this.printerLatch, this.recorder);
                this.keyMatrix = new KeyMatrix(config, this);
                basicDisplay = (BasicDisplay)(this.display = new BasicDisplay(config, this.latch, cells));
                this.memory = new MainMemory(config, this.latch, cells, basicDisplay, this.keyMatrix, this.printerLatch, port);
            }
        } else {
            this.model = Mb6880Machine.selectModel(config, 3);
            if (config.systemName == null) {
                config.systemName = "MB-6885";
            }
            config.board = Mb6880Machine.createProfile(this.model);
            config.maskLimit = config.board.select(config.maskLimit | 65535);
            config.lockSetting = KeyMatrix.createSetting(4);
            port = new TapeDataPort(config, this.importer, this.printerLatch, this.recorder);
            this.keyMatrix = new KeyMatrix(config, this);
            // Only model 3 builds an AttributeDisplay, and its memory class MemoryMap receives
            // that type.
            AttributeDisplay attributeDisplay = new AttributeDisplay(config, this.latch, cells);
            this.display = attributeDisplay;
            this.memory = new MemoryMap(config, this.latch, cells, attributeDisplay, this.keyMatrix, this.printerLatch, port);
        }
        this.powerFailChance = config.powerFailChance;
        // The CPU is built over the same latch the display and memory received, and over whichever
        // memory class the branch chose.
        this.cpu = new Sequencer(this.latch, this.memory);
        this.audioEnabled = this.sound.isEnabled();
        // The tape port built in the branch becomes the sound relay, so port must be non-null
        // here. Every branch assigns it.
        this.sound.setRelay(port);
        this.selectBoard(1, 0);
        this.selectBoard(2, 0);
        // The debugger wraps the same CPU and memory, so breakpoints and memory views act on the
        // running machine's state.
        this.debugger = new BreakPoints(this.cpu, this.memory, "j86", "HD46800 ");
        // These are the inherited keyboard and tape fields, set to the key matrix and recorder
        // built above.
        this.keyboard = this.keyMatrix;
        this.tape = this.recorder;
        // The model's own default for clearing RAM on reset (MB-6885) joins the OPTION -clear flag.
        if (config.defaultClearRam && !config.clearRam) config.clearRam = this.toggleClearRam();
    }

    /**
     * A focused panel receives the color as its muted state, and an unfocused one receives it as
     * its border. The panel and the touch-panel listener are kept for the run loop.
     */
    public final void attach(Peripheral panel, Peripheral touchListener, boolean focused) {
        // getColor receives the focused flag in both calls, so the color itself can differ with
        // focus.
        if (focused) {
            panel.setOpaqueBorderColor(this.display.getColor(focused));
        } else {
            panel.setBorderColor(this.display.getColor(focused));
        }
        // The stored references are read by execute at its next start and its next outer pass, not
        // immediately.
        this.panel = panel;
        this.touchListener = touchListener;
    }

    /**
     * Clearing resetHeld here lets pressSystemKey treat the next call as a normal press rather than
     * a resume. Memory is initialized last, after the display, clock, CPU and sound state are reset.
     */
    protected final void resetParts(boolean hardReset) {
        // The log line comes first, so a reset shows up in the log even if a later step throws.
        Log.println("RESET");
        this.resetHeld = false;
        // The key matrix is deactivated before the display and CPU reset.
        this.keyMatrix.setActive(false);
        this.display.refresh(hardReset);
        this.recorder.reset();
        this.cpu.reset();
        this.sound.resetRelay();
        this.memory.initMemory(hardReset);
    }

    /**
     * After cleanup, execute hands a null panel to the display and connects a null touch listener
     * until attach is called again.
     */
    protected final void cleanup() {
        this.panel = null;
        this.touchListener = null;
    }

    /**
     * The boost flag and speed level are read once per outer iteration, so a change made mid-chunk
     * takes effect at the next chunk. cycleDebt carries leftover cycles across iterations, so
     * servicing stays on an 80486-cycle grid.
     */
    protected final void execute() {
        // running is set before the loop, so pressSystemKey starts acting once execute begins.
        this.running = true;
        // The touch listener is connected once per execute call, not once per pass, so a later
        // attach takes effect only on the next execute.
        this.keyMatrix.connect(this.touchListener);
        try {
            while (this.running) {
                int executedCycles;
                boolean boostNow = this.boost;
                int level = this.speedLevel;
                // The value returned by start chooses between single steps through the debugger
                // and direct CPU execution for the whole pass.
                boolean debugging = this.debugger.start();
                // simulated power-on reset, which fails with the configured chance in percent
                if (this.firstRun) {
                    // The check is a percentage. A chance of 0 never fails, 100 always fails, and
                    // 25 fails when the random value is below 0.25. A failed check only skips
                    // cpu.reset.
                    if (Math.random() * 100.0 < this.powerFailChance) {
                        Log.info("PowerON-RESET", "Failed");
                    } else {
                        this.cpu.reset();
                    }
                    this.firstRun = false;
                }
                // The current panel is handed to the display on every pass, so a panel set or
                // cleared between passes is picked up here.
                this.display.attach(this.panel);
                // Sound is only kept active while the sound channel reports busy. Otherwise the
                // throttled path below paces execution.
                this.audioEnabled = this.sound.isBusy();
                // every 80486 cycles the sound channel and the key matrix are serviced once
                if (debugging) {
                    if (this.audioEnabled && !boostNow) {
                        // A service owed from the previous pass is paid at once. For example, a
                        // debt of 80500 services once and leaves 14 to carry on.
                        executedCycles = this.cycleDebt;
                        if (executedCycles >= 80486) {
                            executedCycles -= 80486;
                            this.sound.execute();
                            this.keyMatrix.tick();
                        }
                        if (level == 0) {
                            while (true) {
                                // Each step's cycle count passes through display.advance and then
                                // sound.read, and the returned value is added to the count. At
                                // level 0 the count is used unscaled.
                                executedCycles += this.sound.read(this.display.advance(this.debugger.debugStep()));
                                // The debug loop ends when the debugger pauses or idleRequested is
                                // false. The check comes before the service, so the cycles of the
                                // final step go into cycleDebt.
                                if (this.debugger.isPaused() || !this.idleRequested) {
                                    break;
                                }
                                if (executedCycles >= 80486) {
                                    executedCycles -= 80486;
                                    this.sound.execute();
                                    this.keyMatrix.tick();
                                }
                            }
                        } else {
                            if (level < 0) {
                                int shift = -level;
                                while (true) {
                                    // A negative level shifts left by its magnitude. At level -2 a
                                    // step of 6 cycles counts as 24, so a chunk fills in fewer
                                    // steps.
                                    executedCycles += this.sound.read(this.display.advance(this.debugger.debugStep() << shift));
                                    if (this.debugger.isPaused() || !this.idleRequested) {
                                        break;
                                    }
                                    if (executedCycles >= 80486) {
                                        executedCycles -= 80486;
                                        this.sound.execute();
                                        this.keyMatrix.tick();
                                    }
                                }
                            } else {
                                while (true) {
                                    // A positive level shifts right, unsigned. At level 3 a step
                                    // of 20 cycles counts as 2, and any step under 8 cycles counts
                                    // as 0.
                                    executedCycles += this.sound.read(this.display.advance(this.debugger.debugStep() >>> level));
                                    if (this.debugger.isPaused() || !this.idleRequested) {
                                        break;
                                    }
                                    if (executedCycles >= 80486) {
                                        executedCycles -= 80486;
                                        this.sound.execute();
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        }
                        // The remainder is stored so the next pass resumes on the same 80486-cycle
                        // grid.
                        this.cycleDebt = executedCycles;
                    } else {
                        // Without audio the sound channel paces time itself. In boost mode the
                        // boostNow flag is passed, so it neither calibrates nor sleeps.
                        this.sound.start(boostNow);
                        executedCycles = this.cycleDebt;
                        if (executedCycles >= 80486) {
                            executedCycles -= 80486;
                            // Here throttle takes the place of sound.execute as the per-chunk
                            // service, and boostNow is passed to it.
                            this.sound.throttle(boostNow);
                            this.keyMatrix.tick();
                        }
                        if (level == 0) {
                            while (true) {
                                // sound.advance takes the place of sound.read in the throttled
                                // path. The scaling by level is the same as in the audio path.
                                executedCycles += this.sound.advance(this.display.advance(this.debugger.debugStep()));
                                if (this.debugger.isPaused() || !this.idleRequested) {
                                    break;
                                }
                                if (executedCycles >= 80486) {
                                    executedCycles -= 80486;
                                    this.sound.throttle(boostNow);
                                    this.keyMatrix.tick();
                                }
                            }
                        } else {
                            if (level < 0) {
                                int shift = -level;
                                while (true) {
                                    executedCycles += this.sound.advance(this.display.advance(this.debugger.debugStep() << shift));
                                    if (this.debugger.isPaused() || !this.idleRequested) {
                                        break;
                                    }
                                    if (executedCycles >= 80486) {
                                        executedCycles -= 80486;
                                        this.sound.throttle(boostNow);
                                        this.keyMatrix.tick();
                                    }
                                }
                            } else {
                                while (true) {
                                    executedCycles += this.sound.advance(this.display.advance(this.debugger.debugStep() >>> level));
                                    if (this.debugger.isPaused() || !this.idleRequested) {
                                        break;
                                    }
                                    if (executedCycles >= 80486) {
                                        executedCycles -= 80486;
                                        this.sound.throttle(boostNow);
                                        this.keyMatrix.tick();
                                    }
                                }
                            }
                        }
                        this.cycleDebt = executedCycles;
                    }
                    // Only the debug path clears idleRequested. The direct paths below run only
                    // while it is true and stop once another thread clears it.
                    this.idleRequested = false;
                } else if (this.audioEnabled && !boostNow) {
                    // This path runs the CPU directly with audio pacing, and services come in
                    // whole chunks rather than after each step.
                    executedCycles = this.cycleDebt;
                    if (executedCycles >= 80486) {
                        executedCycles -= 80486;
                        this.sound.execute();
                        this.keyMatrix.tick();
                    }
                    if (level == 0) {
                        // The do-while runs at least one instruction and keeps going until 80486
                        // cycles are reached, then services once. For example, 80000 plus an
                        // 600-cycle instruction gives 80600, one service, and 114 carried on.
                        while (this.idleRequested) {
                            do {
                                executedCycles += this.sound.read(this.display.advance(this.cpu.execute()));
                            } while (executedCycles < 80486);
                            executedCycles -= 80486;
                            this.sound.execute();
                            this.keyMatrix.tick();
                        }
                    } else if (level < 0) {
                        int shift = -level;
                        while (this.idleRequested) {
                            do {
                                // The same left shift as in the debug path. A level of -1 doubles
                                // each counted cycle.
                                executedCycles += this.sound.read(this.display.advance(this.cpu.execute() << shift));
                            } while (executedCycles < 80486);
                            executedCycles -= 80486;
                            this.sound.execute();
                            this.keyMatrix.tick();
                        }
                    } else {
                        while (this.idleRequested) {
                            do {
                                // The same unsigned right shift as in the debug path. At level 2,
                                // an instruction of 3 cycles counts as 0.
                                executedCycles += this.sound.read(this.display.advance(this.cpu.execute() >>> level));
                            } while (executedCycles < 80486);
                            executedCycles -= 80486;
                            this.sound.execute();
                            this.keyMatrix.tick();
                        }
                    }
                    // The chunk loop exits only after a service, so what is stored is the
                    // overshoot of the last chunk.
                    this.cycleDebt = executedCycles;
                } else {
                    // This is the throttled direct path, used when audio is off or boost is on. It
                    // mirrors the audio path above but calls advance and throttle.
                    this.sound.start(boostNow);
                    executedCycles = this.cycleDebt;
                    if (executedCycles >= 80486) {
                        executedCycles -= 80486;
                        this.sound.throttle(boostNow);
                        this.keyMatrix.tick();
                    }
                    if (level == 0) {
                        while (this.idleRequested) {
                            do {
                                executedCycles += this.sound.advance(this.display.advance(this.cpu.execute()));
                            } while (executedCycles < 80486);
                            executedCycles -= 80486;
                            this.sound.throttle(boostNow);
                            this.keyMatrix.tick();
                        }
                    } else if (level < 0) {
                        int shift = -level;
                        while (this.idleRequested) {
                            do {
                                executedCycles += this.sound.advance(this.display.advance(this.cpu.execute() << shift));
                            } while (executedCycles < 80486);
                            executedCycles -= 80486;
                            this.sound.throttle(boostNow);
                            this.keyMatrix.tick();
                        }
                    } else {
                        while (this.idleRequested) {
                            do {
                                executedCycles += this.sound.advance(this.display.advance(this.cpu.execute() >>> level));
                            } while (executedCycles < 80486);
                            executedCycles -= 80486;
                            this.sound.throttle(boostNow);
                            this.keyMatrix.tick();
                        }
                    }
                    this.cycleDebt = executedCycles;
                }
                // Buffered sound is flushed before the thread pauses, at the end of every outer
                // pass.
                this.sound.flush();
                this.pause();
            }
        }
        catch (InterruptedException e) {
            // Interruption ends the thread. The finally block still shuts down the sound channel,
            // display and key matrix.
            Log.error(null, e);
            return;
        }
        finally {
            // Shutdown runs in this order: sound, then display, then key matrix. It happens
            // whether the loop ended by interrupt, by an exception, or by running turning false.
            this.sound.exit();
            this.display.exit();
            this.keyMatrix.exit();
        }
    }

    /**
     * Returns the value of the latest outer pass of execute, or the constructor's initial value if
     * execute has not run.
     */
    public final boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    /**
     * The BREAK and RESET keys. This works as a two-state switch. While resetHeld is set, any call
     * resumes after a soft reset: RESET clears pending pulses, and otherwise CPU mode is forced to
     * true. RESET pressed down enters resetHeld, and BREAK only sets the CPU mode.
     */
    public final void pressSystemKey(boolean down, boolean reset) {
        // Before execute has set running, every key press is ignored, including a release that
        // would otherwise resume.
        if (!this.running) {
            return;
        }
        // While held, the down flag is not checked, so a press and a release both resume.
        if (this.resetHeld) {
            if (reset) {
                this.latch.clearPending();
            } else {
                this.memory.setCpuMode(true);
            }
            // resetMachine is called with false, and then resume restarts the thread that
            // awaitIdle stopped when RESET was pressed.
            this.resetMachine(false);
            this.resume();
        } else if (down && reset) {
            this.resetHeld = true;
            // resetHeld is set before awaitIdle, so a call that arrives while waiting already
            // takes the resume branch.
            this.awaitIdle();
        } else if (!reset) {
            // BREAK passes down straight through, so releasing it sets CPU mode back to false. A
            // RESET release when nothing is held falls through and does nothing.
            this.memory.setCpuMode(down);
        }
    }

    public final boolean toggleBit(int n) {
        // Java masks the shift count to its low five bits, so n of 35 flips the same bit as n of
        // 3.
        this.keyMask ^= 1 << n;
        // Returns true when the bit is now clear. Starting from 0 with n of 3, the first call
        // gives keyMask 8 and false, and the second gives 0 and true.
        return (this.keyMask & 1 << n) == 0;
    }

    public final File loadPalette(int n, File file) {
        // The thread is brought to idle before the display's palette changes, so no pass reads it
        // mid-change.
        this.awaitIdle();
        // The display's return value replaces the argument, so the caller gets whatever file the
        // display reports.
        file = this.display.loadPalette(n, file);
        // While stopped, the panel border is refreshed with getColor(false), the unfocused color.
        // While running, it is left to the display.
        if (!this.running && this.panel != null) {
            this.panel.setBorderColor(this.display.getColor(this.running));
        }
        return file;
    }

    /**
     * Follows the same rule as loadPalette. The argument is returned unchanged.
     */
    public final int selectPalette(int n) {
        this.awaitIdle();
        this.display.selectPalette(n);
        if (!this.running && this.panel != null) {
            this.panel.setBorderColor(this.display.getColor(this.running));
        }
        return n;
    }

    public final void saveScreenshot(File file) {
        // The screenshot is taken only after awaitIdle returns, so it shows a frame between
        // passes.
        this.awaitIdle();
        this.display.saveScreenshot(file);
    }

    public final boolean toggleRelaySound() {
        return this.sound.toggleRelaySound();
    }

    /**
     * The printer latch is built by every model, so this answers true unconditionally.
     */
    public final boolean hasPrinterBoard() {
        return true;
    }

    /**
     * Only option 4 has an effect, turning the memory trace flag on or off. The given flag is
     * returned as is for every n.
     */
    protected final boolean applyDebugOption(int n, boolean enabled) {
        switch (n) {
            case 4: {
                Log.setFlag("Memory[TRACE]", enabled);
                break;
            }
        }
        return enabled;
    }

    public final void showDebugNotice() {
        // The notice is logged under the key Debug:1 after the thread goes idle. Memory and the
        // display are not touched.
        this.awaitIdle();
        Log.info("Debug:1", "\u30c7\u30d0\u30c3\u30ac(\u30e1\u30e2\u30ea\u30a8\u30c7\u30a3\u30bf)\u3092\u3054\u5229\u7528\u304f\u3060\u3055\u3044");
    }

    public final void dumpMemoryMap() {
        this.awaitIdle();
        MemoryBus bus = this.memory;
        Log.println("MemoryMap :");
        Log.info(" -- address --", Log.pad("---- read ----", 16) + "---- write ----");
        int start = 0;
        // Each region runs from the previous bound up to its own bound minus one. For example,
        // bounds of 0x40 and 0x80 print 0x00-0x3F and 0x40-0x7F.
        for (int i = 0; i < bus.regionBounds.length; ++i) {
            int end = bus.regionBounds[i];
            Log.info(" 0x" + Log.toHex(start, 2) + "-0x" + Log.toHex(end - 1, 2), Log.pad(bus.getRegionName(bus.regionAt(start)), 16) + bus.getRegionName(bus.regionAt(start)));
            start = end;
        }
    }

    public final File loadHex(File file) {
        this.awaitIdle();
        // A 65536-entry buffer covers the full 16-bit address range. It goes to readView, then to
        // the loader, then to writeView.
        int[] image = new int[65536];
        this.memory.readView(image, 0);
        // the result carries the start address in the low 16 bits and the length above them
        int result = BreakPoints.loadHex(null, file, image, 0);
        // For example, a result of 0x00200100 passes start 0x0100 and length 0x20 to writeView.
        this.memory.writeView(0, image, result & 65535, result >>> 16);
        // The stop broadcast comes after the image is written back, so the debugger is told only
        // after memory has changed.
        this.debugger.broadcastStop();
        return file;
    }

    /**
     * Works like loadHex, but reads S-record input instead of hex. The packed result is split
     * the same way.
     */
    public final File loadSrec(File file) {
        this.awaitIdle();
        int[] workspace = new int[65536];
        this.memory.readView(workspace, 0);
        // The same buffer that readView was given goes to the S-record loader, and the loader's
        // packed result decides the range handed to writeView.
        int size = BreakPoints.loadSrec(null, file, workspace, 0);
        this.memory.writeView(0, workspace, size & 65535, size >>> 16);
        this.debugger.broadcastStop();
        return file;
    }
}
