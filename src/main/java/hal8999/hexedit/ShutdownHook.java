/*
 * A Thread whose run method only calls requestExit on the frame given at construction.
 */
package hal8999.hexedit;

import hal8999.gui.EmulatorFrame;

/**
 * JVM の終了時に、画面を通して後始末をする。
 */
public final class ShutdownHook extends Thread {
	private EmulatorFrame frame;

	public ShutdownHook(EmulatorFrame frame) {
		this.frame = frame;
	}

	public final void run() {
		frame.requestExit();
	}
}
