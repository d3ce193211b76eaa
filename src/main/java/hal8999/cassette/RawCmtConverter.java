/*
 * Runs DatConverter.convertDat on the file range between codec calls with -1 (timing B, timing C
 * and format before; timing C, B and A after) and returns its result.
 */
package hal8999.cassette;

import hal8999.hexedit.ToolException;

import java.io.File;

/**
 * テープのバイト列をそのまま並べた .cmt (レコーダが書くファイル) を、前後に
 * マーク音を付けた1レコードにする。レコードは DatConverter が作る。
 */
public final class RawCmtConverter {

	public static final String getVersion() {
		return "Cmt2Cmt : Version 6.0.0";
	}

	public static String convertRawCmt(CassetteTapeCodec codec, File file, long start, long end)
		throws ToolException
	{
		codec.addTimingB(-1);
		codec.addTimingC(-1);
		codec.setFormat(-1);
		String result = DatConverter.convertDat(codec, file, start, end);
		codec.addTimingC(-1);
		codec.addTimingB(-1);
		codec.addTimingA(-1);
		return result;
	}
}
