/*
 * Builds a CassetteTapeCodec from a tape image file, choosing a converter by file extension. A
 * .cas file is handed straight to its converter. Every other type first gets a header printed. A
 * .bin file goes through convertFile, which reads a byte range and passes it to writeMonitor.
 * writeMonitor emits one monitor-format record: an address block, data blocks of up to 255 bytes
 * each with a checksum, and a zero-length end block, with timing marks before and after.
 */
package hal8999.j68.machine;

import hal8999.cassette.BasConverter;
import hal8999.cassette.CasConverter;
import hal8999.cassette.CassetteTapeCodec;
import hal8999.cassette.ConverterHeaders;
import hal8999.cassette.N80Converter;
import hal8999.cassette.RawCmtConverter;
import hal8999.cassette.T88Converter;
import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * テープのファイルを読み込んで CassetteTapeCodec にする。
 * Bin2Cmt はバイナリをモニターの形式 (':' アドレス チェックサム、':' 長さ データ サム …
 * ':' 0 0) の1レコードにする。
 */
public final class BinImporter {

	/** ファイルの種類 (拡張子) ごとの変換で、テープ1本を作る。 */
	public static CassetteTapeCodec loadFile(File file, String entry) throws ToolException {
		CassetteTapeCodec codec = new CassetteTapeCodec();
		// The name is lowercased so the extension tests ignore case.
		String name = file.getName().toLowerCase();
		// A .cas file returns here, before printHeader, so it gets no header.
		if (name.endsWith(".cas")) {
			CasConverter.convertCas(codec, file, entry);
			return codec;
		}
		ConverterHeaders.printHeader(codec, file.getPath(), file);
		if (name.endsWith(".bin")) {
			// Passing -1 for start, end and load address means the whole file, read with its
			// 4-byte address header; a null name means the file's own name is used.
			convertFile(codec, file, -1, -1, -1, null);
		} else if (name.endsWith(".bas")) {
			BasConverter.convertBas(codec, file, -1, null, -1, false);
		} else if (name.endsWith(".n80")) {
			N80Converter.convertN80(codec, file);
		} else if (name.endsWith(".t88")) {
			T88Converter.convertT88(codec, file, -1, -1);
		} else {
			// Any other extension, or none, is treated as a raw cmt image.
			RawCmtConverter.convertRawCmt(codec, file, -1, -1);
		}
		return codec;
	}

	/**
	 * ファイルの start から end の手前までを loadAddress に読むレコードにする。
	 * loadAddress が -1 なら、先頭4バイトが開始と終了のアドレス (下位が先) のバイナリ
	 * (メモリエディタの .bin と同じ) として読む。
	 */
	public static String convertFile(CassetteTapeCodec codec, File file, long start, long end,
			int loadAddress, String name) throws ToolException {
		long length = file.length();
		// File.length also returns 0 for a file that does not exist, so that case is reported here
		// as well.
		if (length == 0L) {
			throw new ToolException("Bin2Cmt", "No Data / File Not Found", file);
		}
		if (start == -1L) start = 0L;
		// The end is exclusive and is clamped to the file length. For example, a start of -1 and
		// an end of -1 on a 100-byte file give the range 0 to 100.
		if (end == -1L || end > length) end = length;
		if (end <= start) {
			// The message shows end - 1, which is the last byte that would be included.
			throw new ToolException("Bin2Cmt", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end - 1L), file);
		}
		if (name == null) name = file.getName();
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			in.skip(start);
			if (loadAddress == -1) {
				// Both header words are little-endian: the bytes 0x00 0x20 give 0x2000.
				int first = in.read() | (in.read() << 8);
				int last = in.read() | (in.read() << 8);
				loadAddress = first;
				// The data length is last - first, and the file length still caps it. Example:
				// first 0x2000, last 0x2100 and start 0 give end 0x104 and start 4, which reads
				// 0x100 bytes.
				end = Math.min(end, start + 4 + last - first);
				start += 4;
				// This rejects a header whose last is not above first, or a file too short to hold
				// any data after the header.
				if (end <= start) {
					throw new ToolException("Bin2Cmt", "Illegal Parameter", "Start : 0x" + Log.toHex(first, 2)
						+ "\nEnd : 0x" + Log.toHex(last, 2), file);
				}
			}
			int[] data = new int[(int)(end - start)];
			for (int i = 0; i < data.length; i++) data[i] = in.read() & 0xFF;
			// The load address is masked to 16 bits before it goes into the record.
			writeMonitor(codec, data, loadAddress & 0xFFFF, "*BIN\t" + file.getName(), file.getParent(), name);
		} catch (IOException e) {
			throw new ToolException("Bin2Cmt", e, file);
		} finally {
			// The codec is closed in finally, so it is closed even when a ToolException is thrown.
			codec.close();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.error("Bin2Cmt", e);
				}
			}
		}
		return "[" + name + "]";
	}

	/**
	 * Writes the monitor record. Every block checksum is chosen so that the block's bytes after
	 * the ':' sum to 0 modulo 256.
	 */
	private static void writeMonitor(CassetteTapeCodec codec, int[] data, int address, String title,
			String path, String name) {
		codec.addTimingB(-1);
		codec.addTimingC(-1);
		codec.setFormat(-1);
		codec.startRecord(title, path, -1L);
		codec.write(':');
		codec.write(address >> 8);
		codec.write(address & 0xFF);
		// For address 0x2000: (0x20 + 0x2000) gives 0x2020, and its negation & 0xFF is 0xE0; then
		// 0x20 + 0x00 + 0xE0 = 0x100, which is 0 modulo 256.
		codec.write(-((address >> 8) + address) & 0xFF);
		for (int pos = 0; pos < data.length; ) {
			// The count must fit in one byte, so 600 bytes become blocks of 255, 255 and 90.
			int count = Math.min(255, data.length - pos);
			// The sum starts from the count, so the checksum covers the length byte as well as the
			// data.
			int sum = count;
			codec.write(':');
			codec.write(count);
			for (int i = 0; i < count; i++) {
				codec.write(data[pos]);
				sum += data[pos++];
			}
			codec.write(-sum & 0xFF);
		}
		// A block with length 0 and checksum 0 marks the end of the record.
		codec.write(':');
		codec.write(0);
		codec.write(0);
		codec.finishRecord(CassetteTapeCodec.appendFormatWith("MONITOR", -1,
			CassetteTapeCodec.describeRange(address, address + data.length)) + CassetteTapeCodec.bracket(name));
		// The closing timing marks are the opening ones in reverse order, plus mark A.
		codec.addTimingC(-1);
		codec.addTimingB(-1);
		codec.addTimingA(-1);
	}
}
