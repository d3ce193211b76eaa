package hal8999.j68.machine;

import app.stream.StatusFlags;

/**
 * CPU の割り込み要求線。
 * NMI は BREAK キーなどのパルスで立ち、CPU が受け付けると消える。
 * 0xEEC0 への書き込みのビット7で NMI の受け付けを止められる。
 */
public final class PulseLatch extends StatusFlags {
	/** 割り込み要求 (レベル、CC の I で禁止) */
	public static final int IRQ = 0x01;
	/** ノンマスカブル割り込み (パルス) */
	public static final int NMI = 0x02;

	/** 次の命令に足す待ちサイクル数 */
	public int delayTicks;
	/**
	 * NMI is accepted until it is turned off.
	 */
	private boolean enabled = true;

	public final void pulse() {
		addFlags(NMI);
	}

	/** 受け付けられていない NMI を取り消す。 */
	public final void clearPending() {
		removeFlags(NMI);
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** CPU から見た要求。NMI は受け付けが許されている間だけ見える。 */
	public final int getStatus() {
		// A held-back NMI stays pending and is taken as soon as it is enabled again.
		return enabled ? super.getStatus() : super.getStatus() & ~NMI;
	}
}
