package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * テープのバイト列をそのまま並べた .cmt (レコーダが書くファイル) を、前後に
 * マーク音を付けた1レコードにする。
 */
public final class RawCmtConverter {

	public static final String getVersion() {
		return "Cmt2Cmt : Version 6.0.0";
	}

	public static String convertRawCmt(CassetteTapeCodec codec, File file, long start, long end)
		throws ToolException
	{
		long length = file.length();
		if (length == 0L) {
			throw new ToolException("Cmt2Cmt", "No Data / File Not Found", file);
		}
		if (start == -1L) {
			start = 0L;
		}
		if (end == -1L || end > length) {
			end = length;
		}
		if (end <= start) {
			throw new ToolException("Cmt2Cmt", "Illegal Parameter",
				"Start : "+start+"\nEnd : "+(end-1L), file);
		}
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			bis.skip(start);
			int[] prebuf = FormatDetector.newBuffer();
			int fmt_prev = codec.getFormat();
			codec.addTimingB(-1);
			codec.addTimingC(-1);
			codec.setFormat(-1);
			codec.startRecord("*CMT\t" + file.getName(), file.getParent(), start);
			for (long i = start; i < end; i++) {
				int b = bis.read();
				codec.write(b);
				if (i - start < prebuf.length) prebuf[(int)(i - start)] = b;
			}
			codec.finishRecord(FormatDetector.detectFormat(prebuf, (int)Math.min(prebuf.length, end - start),
				(int)(end - start), fmt_prev, file.getName()));
			codec.addTimingC(-1);
			codec.addTimingB(-1);
			codec.addTimingA(-1);
		} catch (IOException e) {
			throw new ToolException("Cmt2Cmt", e, file);
		} finally {
			codec.close();
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					Log.error("Cmt2Cmt", e);
				}
		}
		return "";
	}
}
