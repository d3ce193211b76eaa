/*
 * A Peripheral whose only behavior is a fixed describe text. The variant argument is ignored.
 */
package hal8999.j68.device;

import hal8999.j68.display.Peripheral;

/**
 * 何もつながっていない拡張ボード。
 */
public final class NullBoard implements Peripheral {

	/** @param variant ボードの種類。0 だけがある。 */
	public NullBoard(byte variant) {
	}

	public final String describe() {
		return "== Null Board ==";
	}
}
