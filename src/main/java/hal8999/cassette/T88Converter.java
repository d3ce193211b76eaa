/*
 * Reads a T88 tape image and replays its tags into the codec: timing tags become timing marks, and
 * each data tag becomes one record whose format comes from the tag's flag bytes and
 * FormatDetector. convertT88 checks the file size and range. parseT88 checks a 4-byte signature,
 * skips to the start offset, and walks tags made of a 2-byte id and a 2-byte size until the end
 * tag. bpos tracks the file offset so that each record knows where its data began, and any early
 * end of file aborts with a Bad T88 File error.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class T88Converter {
	
	// 諸情報
	
	static {
		String[] info = {
			getVersion(), FormatDetector.getVersion()
		};
	}
	
	public static final String getVersion() {
		return "T882Cmt : Version 6.3.0";
	}
	
	// メイン処理
	
	private static void fail(String detail) throws ToolException {
		throw new ToolException("T882Cmt", detail);
	}
	
	public static String convertT88(CassetteTapeCodec codec, File file, long start, long end)
		throws ToolException
	{
		String result = "";
		
		long length = file.length();
		if (length < 24L) {
			throw new ToolException("T882Cmt", "No Data / File Not Found", file);
		}
		
		// 範囲チェック
		if (start < 24L) {
			start = 24L;
		}
		if (end == -1L) {
			end = length;
		}
		if (end > length) {
			end = length;
		}
		if (end <= start) {
			throw new ToolException("T882Cmt", "Illegal Parameter",
				"Start : "+start+"\nEnd : "+(end-1L), file);
		}
		
		String path = file.getParent();
		String name = file.getName();
		
		// パース
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			result = parseT88(codec, bis, start, name, path);
		} catch (IOException e) {
			throw new ToolException("T882Cmt", e, file);
		} catch (ToolException e) {
			throw new ToolException(e, file);
		} finally {
			codec.close();
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					Log.error("T882Cmt", e);
				}
		}
		
		return result;
	}
	
	// T88パース処理
	
	private static String parseT88(CassetteTapeCodec codec, BufferedInputStream bis, long bpos,
			String name, String path) throws ToolException, IOException {
		String info = "";
		
		long dlen = 0L;
		int dcount = 0;
		int[] prebuf = FormatDetector.newBuffer();
		
		boolean valid = true;
		if (readLittleEndian(bis, 4) == 0x382D4350) {
			// The four signature bytes are already consumed, hence bpos - 4.
			if (!skipExact(bis, bpos - 4L)) {
				valid = false;
			}
		} else {
			valid = false;
		}
		
		if (valid) {
			for ( ; ; ) {
				// ヘッダ読み込み
				int id = readLittleEndian(bis, 2);
				if (id == -1) {
					// EOF
					valid = false;
					break;
				}
				bpos += 2L;
				int dtsize = readLittleEndian(bis, 2);
				if (dtsize == -1) {
					// EOF
					valid = false;
					break;
				}
				bpos += 2L;
				if (id == 0x0000) {
					// CMTブロック終了
					if (dlen == 0L) {
						fail("No CMT Data");
					}
					break;
				} else if ((id == 0x0100) || (id == 0x0102) || (id == 0x0103)) {
					// タイミング設定
					if (!skipExact(bis, 4L)) {
						valid = false;
						break;
					}
					int rate = readLittleEndian(bis, 4);
					if (rate == -1) {
						// EOF
						valid = false;
						break;
					}
					
					// Rates of 47 or less are read but dropped. 0x0102 sets timing B, 0x0103 sets
					// timing C, and 0x0100 sets timing A.
					if (rate > 47) {
						if (id == 0x0102) {
							codec.addTimingB(rate);
						} else if (id == 0x0103) {
							codec.addTimingC(rate);
						} else {
							codec.addTimingA(rate);
						}
					}
					bpos += dtsize;
				} else if (id == 0x0101) {
					// データ記録
					if (!skipExact(bis, 4L)) {
						valid = false;
						break;
					}
					if (!skipExact(bis, 4L)) {
						valid = false;
						break;
					}
					int bnum = readLittleEndian(bis, 2);
					if (bnum == -1) {
						// EOF
						valid = false;
						break;
					}
					int ws = bis.read();
					if (ws == -1) {
						// EOF
						valid = false;
						break;
					}
					int format = 0;
					
					// フォーマット判定
					if ((ws & 0x30) == 0x30) {
						if ((ws & 0x40) == 0x40) {
							format |= 0x200;
						} else {
							format |= 0x100;
						}
					}
					
					switch (ws & 0xC) {
						case 4:
							format |= 0x10;
							break;
						case 8:
							format |= 0x20;
							break;
						case 12:
							format |= 0x30;
							break;
					}
					
					int se = bis.read();
					if (se == -1) {
						// EOF
						valid = false;
						break;
					}
					
					if ((se & 1) == 1) {
						format |= 4;
					} else {
						format |= 2;
					}
					
					// 12 is the 4 + 4 + 2 + 1 + 1 bytes after the tag header, so fstart is the
					// file offset of the first data byte.
					long fstart = bpos + 12L;
					codec.setFormat(format);
					codec.startRecord(name, path, fstart);
					int bufpos = 0;
					for (int i = 0; i < bnum; i++) {
						int b = bis.read();
						if (b == -1) {
							valid = false;
							break;
						}
						codec.write(b);
						// prebuf is shared by all data tags, but bufpos restarts at zero, so only
						// this tag's first bytes are counted for the detector.
						if (bufpos < prebuf.length) prebuf[bufpos++] = b;
						dlen++;
					}
					if (!valid) break;
					
					dcount++;
					codec.finishRecord(FormatDetector.detectFormat(prebuf, bufpos, bnum, format, "DataTag#"+Log.padNumber(dcount, 3)));
					bpos = fstart + bnum;
				} else {
					// その他のタグは読み飛ばし
					if (!skipExact(bis, dtsize)) {
						valid = false;
						break;
					}
					bpos += dtsize;
				}
			}
		}
		
		if (!valid) {
			fail("Bad T88 File");
		}
		
		return info;
	}
	
	/**
	 * Reads one byte at a time and returns false on an early end of file; an amount of zero or
	 * less succeeds at once.
	 */
	private static boolean skipExact(BufferedInputStream bis, long amount) throws IOException {
		for (long i = 0L; i < amount; i++) {
			int x = bis.read();
			if (x == -1) return false;
		}
		return true;
	}
	
	/**
	 * Byte i is shifted left by 8*i, so 0x01 then 0x02 gives 0x0201. An end of file at any byte
	 * returns -1.
	 */
	private static int readLittleEndian(BufferedInputStream bis, int len) throws IOException {
		int val = 0;
		for (int i = 0; i < len; i++) {
			int b = bis.read();
			if (b == -1) return -1;
			b <<= (i << 3);
			val |= b;
		}
		return val;
	}
}
