/*
 * Copies a byte range of a file into one cassette record through the codec, and picks the record's
 * format from its first bytes. convertDat checks and clamps the range, opens the file, and closes
 * both the codec and the stream whether or not writing succeeds. writeDat starts the record, reads
 * past the bytes before the range, streams the range into the codec, and finishes the record with
 * the format FormatDetector chooses.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class DatConverter {
	
	// 諸情報
	
	static {
		String[] info = {
			getVersion(), FormatDetector.getVersion()
		};
	}
	
	public static final String getVersion() {
		return "Dat2Cmt : Version 6.0.0";
	}
	
	public static String convertDat(CassetteTapeCodec codec, File file, long start, long end)
		throws ToolException
	{
		String result = "";
		
		long length = file.length();
		if (length == 0L) {
			throw new ToolException("Dat2Cmt", "No Data / File Not Found", file);
		}
		
		// A bound of -1 means the file edge, and an end past the file is cut back, so a 100-byte
		// file given -1 and -1 becomes 0 to 100. The error text shows end-1, the last byte.
		if (start == -1L) {
			start = 0L;
		}
		if (end == -1L) {
			end = length;
		}
		if (end > length) {
			end = length;
		}
		if (end <= start) {
			throw new ToolException("Dat2Cmt", "Illegal Parameter",
				"Start : "+start+"\nEnd : "+(end-1L), file);
		}
		
		String path = file.getParent();
		String name = file.getName();
		
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			result = writeDat(codec, bis, start, end, name, path);
		} catch (IOException e) {
			throw new ToolException("Dat2Cmt", e, file);
		} finally {
			codec.close();
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					Log.error("Dat2Cmt", e);
				}
		}
		
		return result;
	}
	
	private static String writeDat(CassetteTapeCodec codec, BufferedInputStream bis, long start,
			long end, String name, String path) throws IOException {
		String info = "";
		
		// The format is read before startRecord, so the detector receives the codec's setting as
		// it stood before this record.
		int fmt_prev = codec.getFormat();
		
		// ヘッダ部記録
		String title = name;
		if (!name.toLowerCase().endsWith(".cmt")) {
			title = "*CMT\t"+name;
		}
		codec.startRecord(title, path, start);
		
		// フォーマット判定用バッファ
		int[] prebuf = FormatDetector.newBuffer();
		int posbuf = 0;
		
		// 空読み
		for (long i = 0L; i < start; i++) {
			bis.read();
		}
		
		// データ部記録
		for (long i = start; i < end; i++) {
			int b = bis.read();
			codec.write(b);
			if (posbuf < prebuf.length) prebuf[posbuf++] = b;
		}
		
		codec.finishRecord(FormatDetector.detectFormat(prebuf, posbuf, (int)(end - start), fmt_prev, name));
		
		return info;
	}
}
