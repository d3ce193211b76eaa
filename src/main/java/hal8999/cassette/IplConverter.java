/*
 * Wraps a parsed IPL string in a fixed prefix and writes it as one monitor-format record at
 * address 60008, split into length-prefixed, checksummed blocks. convertIpl validates and parses
 * the string. writeIpl frames the bytes and sets the timing marks before and after the record.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

public final class IplConverter {
	
	// IPLローダ
	
	private static final int[] ipl_prefix = {
		0x01, 0x00, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x01, 0x01, 0x79, 0x09, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x61, 0x75, 0x74, 0x6f,
		0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x67, 0x6f, 0x20, 0x74,
		0x6f, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x6c, 0x69, 0x73, 0x74,
		0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x72, 0x75, 0x6e, 0x0d
	};
	
	// 諸情報
	
	public static final String getVersion() {
		return "Ipl2Cmt : Version 6.0.0";
	}
	
	// メイン処理
	
	public static String convertIpl(CassetteTapeCodec codec, String ipl) throws ToolException {
		String result = "";
		
		if ((ipl == null) || (ipl.length() == 0)) {
			throw new ToolException("Ipl2Cmt", "No Data", "IPL String Not Found");
		}
		
		// IPL パース
		int[] body = null;
		try {
			// A null result here is reported as the string being too long.
			body = Log.toBytes(ipl, 91, -1);
		} catch (NumberFormatException e) {
			throw new ToolException("Ipl2Cmt", e);
		}
		
		if (body == null) {
			throw new ToolException("Ipl2Cmt", "IPL String Too Long", "IPL : "+ipl);
		}
		
		// IPL記録
		ipl = "*IPL\t"+ipl;
		result = writeIpl(codec, body, ipl);
		
		return result;
	}
	
	// 記録
	
	private static String writeIpl(CassetteTapeCodec codec, int[] data, String message) {
		String info = "";
		
		// The extra element stays zero and is sent as a trailing byte. With the 88-byte prefix and
		// 10 parsed bytes, len is 99 and end is 60106, the inclusive last address.
		int len = ipl_prefix.length + data.length + 1;
		int end = 60008 + len - 1;
		
		int[] data2 = new int[len];
		
		System.arraycopy(data, 0, data2, ipl_prefix.length, data.length);
		System.arraycopy(ipl_prefix, 0, data2, 0, ipl_prefix.length);
		
		codec.addTimingB(-1);
		codec.addTimingC(-1);
		
		codec.setFormat(0x30 | 2);
		codec.startRecord(message, null, -1L);
		// 開始アドレスとチェックサム
		codec.write(':');
		codec.write(0xEA);
		codec.write('h');
		codec.write(0xAE);
		
		int cnt = 0;
		while (len > 0) {
			int i = (len > 255) ? 255 : len;
			codec.write(':');
			codec.write(i);
			
			int s = 0;
			for (int j = 0; j < i; j++) {
				int x = data2[cnt];
				codec.write(x);
				// The checksum sums 255 minus each data byte and leaves out the count byte. For
				// example, bytes 0x01 and 0x00 give 254 + 255 = 509, written as 0xFD.
				s += 255 - x;
				cnt++;
			}
			
			codec.write(s & 0xFF);
			
			len -= i;
		}
		
		// A block of length zero closes the data.
		codec.write(':');
		codec.write(0x00);
		codec.write(0x00);
		
		String fmt = "MONITOR:IPL/N";
		int fmtflag = 0x30 | 2;
		String header = CassetteTapeCodec.describeRange(60008, end);
		fmt = CassetteTapeCodec.appendFormatWith(fmt, fmtflag, header);
		codec.finishRecord(fmt);
		
		codec.addTimingC(-1);
		codec.addTimingB(-1);
		codec.addTimingA(-1);
		
		info = "[IPL/N]";
		return info;
	}
}
