/*
 * Queues a call to setMarker or setProperty on a Peripheral so that it runs later on the AWT event
 * dispatch thread, not on the calling thread.
 */
package hal8999.hexedit;

import java.awt.EventQueue;

import hal8999.j68.display.Peripheral;

/**
 * 画面の更新を、イベントディスパッチスレッドで後から行わせる。
 */
public final class DialogState {

	/** 後から {@code target.setMarker(marker)} を呼ぶ。 */
	public static void post(final Peripheral target, final int marker) {
		// invokeLater returns at once, so the change is not yet visible when post returns.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				target.setMarker(marker);
			}
		});
	}

	/** 後から {@code target.setProperty(name, value)} を呼ぶ。 */
	public static void post(final Peripheral target, final int name, final Object value) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				target.setProperty(name, value);
			}
		});
	}

	private DialogState() {
	}
}
