package hal8999.j68.device;

import hal8999.j68.display.Peripheral;

/**
 * プリンタ・インタフェイス。0xE802 に書いた文字が InputLatch を通して用紙ファイルへ出る。
 */
public final class PrinterBoard implements Peripheral {

	/** @param variant ボードの種類。0 だけがある。 */
	public PrinterBoard(byte variant) {
	}

	/**
	 * The variant is ignored; every instance gives this same text.
	 */
	public final String describe() {
		return "Printer I/F";
	}
}
