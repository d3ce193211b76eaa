/*
 * Turns a fixed-size N80 memory image into two monitor-format records: a built-in loader placed at
 * address 60008, then the image itself at 0x8000 through 0xFF3F. convertN80 checks the size, opens
 * the file, closes the codec and stream in every case, and adds the file name to ToolExceptions.
 * writeN80 frames each record as length-prefixed blocks, each followed by a checksum of the
 * inverted bytes, and ends each record with a zero-length block. It also sets timing marks before,
 * between and after the two records.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class N80Converter {
	
	// N80ローダ
	
	private static final int[] n80_loader = {
		0x01, 0x31, 0x00, 0x00, 0x21, 0xc7, 0xea, 0x11,
		0x40, 0xff, 0x01, 0x37, 0x00, 0xed, 0xb0, 0x3a,
		0x66, 0xea, 0xe6, 0x07, 0xf6, 0x0c, 0x32, 0x65,
		0xff, 0xd3, 0x30, 0xdb, 0x40, 0xe6, 0x04, 0x28,
		0xfa, 0xcd, 0x14, 0x0d, 0x3e, 0x4e, 0xd3, 0x21,
		0x3e, 0x14, 0xd3, 0x21, 0xdb, 0x20, 0xdb, 0x21,
		0xe6, 0x02, 0x28, 0xfa, 0xdb, 0x21, 0xe6, 0x30,
		0x20, 0xe7, 0xdb, 0x20, 0xfe, 0x3a, 0x20, 0xe1,
		0xcd, 0x9e, 0x5f, 0x67, 0x4f, 0xcd, 0x9e, 0x5f,
		0x6f, 0x81, 0x4f, 0xcd, 0x9e, 0x5f, 0x81, 0xca,
		0x40, 0xff, 0xc3, 0x5f, 0xff, 0x00, 0x00, 0x00,
		0x47, 0x45, 0x41, 0x36, 0x39, 0x0d, 0x00, 0xcd,
		0x9e, 0x5f, 0xfe, 0x3a, 0x20, 0x18, 0xcd, 0x9e,
		0x5f, 0x47, 0x4f, 0xa7, 0x28, 0x11, 0xcd, 0x9e,
		0x5f, 0x77, 0x81, 0x4f, 0x23, 0x05, 0x20, 0xf6,
		0xcd, 0x9e, 0x5f, 0x81, 0x28, 0xe1, 0x37, 0xf5,
		0xcd, 0x82, 0x0c, 0x3e, 0xff, 0xe6, 0xf7, 0xf6,
		0x04, 0xd3, 0x30, 0xf1, 0xda, 0x5e, 0x5c, 0xed,
		0x7b, 0x3e, 0xff, 0xc3, 0x3d, 0xff
	};
	
	/**
	 * Exclusive end address of the loader: 60008 plus its 150 bytes, which is 60158.
	 */
	private static final int n80_loader_end = 60008 + n80_loader.length;
	
	// 諸情報
	
	public static final String getVersion() {
		return "N802Cmt : Version 6.0.0";
	}
	
	// メイン処理
	
	public static String convertN80(CassetteTapeCodec codec, File file)
		throws ToolException
	{
		String result = "";
		
		// 32576 is exactly 65344 - 32768, the number of bytes the second record's loop reads.
		if (file.length() != 32576L)
			throw new ToolException("N802Cmt", "Bad N80 File", file);
		
		String path = file.getParent();
		String name = file.getName();
		
		// N80ラベル生成
		name = "*N80\t"+name;
		
		BufferedInputStream bis = null;
		
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			result = writeN80(codec, bis, name, path);
		} catch (IOException e) {
			throw new ToolException("N802Cmt", e, file);
		} catch (ToolException e) {
			throw new ToolException(e, file);		// ファイル名追加
		} finally {
			codec.close();
			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
					Log.error("N802Cmt", e);
				}
		}
		
		return result;
	}
	
	// 記録
	
	private static String writeN80(CassetteTapeCodec codec, BufferedInputStream bis, String name, String path) throws IOException, ToolException {
		String info = "";
		
		codec.addTimingB(-1);
		codec.addTimingC(-1);
		
		// N80ローダ記録
		String n = "//\t(N80IPL)";
		codec.setFormat(0x30 | 2);
		codec.startRecord(n, null, -1L);
		// 開始アドレスとチェックサム
		codec.write(':');
		codec.write(0xEA);
		codec.write('h');
		codec.write(0xAE);
		
		int idx = 0;
		int pos = 0;
		// pos is set inside each pass before it advances i, and the 150-byte loader fits in a
		// single block.
		for (int i = 60008; i < n80_loader_end; i += pos) {
			int l = n80_loader_end - i;
			pos = (l > 255) ? 255 : l;
			codec.write(':');
			codec.write(pos);
			
			int s = 0;
			for (int j = 0; j < pos; j++) {
				int x = n80_loader[idx++];
				// For a byte, x ^ 0xFF equals 255 - x, so this checksum is the same as the one in
				// writeIpl.
				s += (x ^ 0xFF);
				codec.write(x);
			}
			
			codec.write(s & 0xFF);
		}
		
		codec.write(':');
		codec.write(0x00);
		codec.write(0x00);
		
		String fmt = "MONITOR:IPL.N80";
		int fmtflag = 0x30 | 2;
		String header = CassetteTapeCodec.describeRange(60008, n80_loader_end);
		fmt = CassetteTapeCodec.appendFormatWith(fmt, fmtflag, header);
		codec.finishRecord(fmt);
		
		codec.addTimingC(-1);
		codec.addTimingB(-1);
		codec.addTimingC(-1);
		
		// N80ファイル記録
		codec.startRecord(name, path, -1L);
		// 開始アドレスとチェックサム
		codec.write(':');
		// Header for the image: address 0x8000, then 0x80, so 0x80 + 0x00 + 0x80 = 0x100, which is
		// zero in the low byte.
		int addr = 0x8000;
		codec.write(addr >> 8);
		codec.write(addr & 0xFF);
		codec.write(0x80);
		// The 32576 bytes go out as 127 full blocks of 255 and a last block of 191.
		for (int i = 32768; i < 65344; i += pos) {
			int l = 65344 - i;
			pos = (l > 255) ? 255 : l;
			codec.write(':');
			codec.write(pos);
			
			int s = 0;
			for (int j = 0; j < pos; j++) {
				int x = bis.read();
				s += (x ^ 0xFF);
				codec.write(x);
			}
			
			codec.write(s & 0xFF);
		}
		
		codec.write(':');
		codec.write(0x00);
		codec.write(0x00);
		
		fmt = "MONITOR";
		fmtflag = 0x30 | 2;
		// The range text is given directly, and 0xFF3F is the last address, 65344 - 1.
		header = CassetteTapeCodec.bracket("8000-FF3F");
		fmt = CassetteTapeCodec.appendFormatWith(fmt, fmtflag, header);
		codec.finishRecord(fmt);
		
		codec.addTimingC(-1);
		codec.addTimingB(-1);
		codec.addTimingA(-1);
		
		info = "[IPL.N80+N80]";
		return info;
	}
}
