/*
 * Plays a tape as a sample stream and records CPU output back to a file. Playback returns
 * cmtStream samples only while the motor runs, refreshing the status every tenth of a second.
 * shapeSignal fills the waveform tables with the monitor volume in the high byte and bit 7 set on
 * the high half of each cycle. For recording, write measures the samples between level changes and
 * edge turns each half-period into bits and bytes, appending every complete byte to the record
 * file. setMotor clears the demodulator state.
 */
package hal8999.j68.machine;

import app.tape.TapeDeck;
import hal8999.cassette.CassetteTapeCodec;
import hal8999.hexedit.Log;
import hal8999.j68.EmulatorConfig;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * カセットテープレコーダ。
 * <p>
 * 再生は、テープの内容を 1200Hz/2400Hz の波形 (カンザスシティ方式) にして1サンプルずつ返す。
 * 下位バイトのビット7が CPU の 0xEE80 で読む信号、上位バイトがモニター音になる。
 * 録音は、モーターが回っている間に CPU が 0xEE80 のビット0に書いた波形を 300 ボーとして
 * 復調し、そのバイトを .cmt ファイルに書く。
 */
public final class TapeRecorder extends TapeDeck {
	private final int sampleRate;
	private boolean motor;
	/** モニター音の大きさ */
	private int amplitude;

	  ////////////////
	 //// 録音 ////
	////////////////

	private String openedPath;
	/** 2400Hz と 1200Hz の半周期を分けるサンプル数 */
	private final int threshold;
	private int level = -1;
	private int halfLength;
	/** スタートビットの前に続いた短い半周期の数 */
	private int markRun;
	private int skip;
	private int bitCount = -1;
	private int shifter;

	public TapeRecorder(EmulatorConfig config) {
		super(config, 0);
		sampleRate = config.soundSettings[1];
		// At 48000 Hz, the threshold is 15 samples, between the 10-sample half-period of 2400 Hz
		// and the 20-sample half-period of 1200 Hz.
		threshold = sampleRate / 3200;
		int bitLength = sampleRate / 1200;
		decodeTables = CassetteTapeCodec.createTables(bitLength, bitLength / 2, bitLength / 4);
		shapeSignal(0);
	}

	/**
	 * モニター音の大きさ (0-5) で波形テーブルを作り直し、録音のモニター音の大きさを返す。
	 */
	public final int shapeSignal(int level) {
		// Level 5 gives 32768, level 1 gives 2048, and level 0 gives silence.
		amplitude = level > 0 ? 32768 >>> (5 - level) : 0;
		int[][] tables = decodeTables;
		// 1200 ボーの 0 は 1200Hz 1周期、1 は 2400Hz 2周期。x2 はその倍の速さ。
		wave(tables[0], 1);
		wave(tables[1], 2);
		wave(tables[2], 1);
		wave(tables[3], 1);
		wave(tables[4], 2);
		wave(tables[5], 1);
		CassetteTapeCodec.fillTables(tables);
		return amplitude;
	}

	private void wave(int[] table, int cycles) {
		// Bit 7 is always set on the high half, so the CPU signal is still present when the
		// monitor volume is 0.
		int high = (amplitude & 0xFF00) | 0x80;
		for (int i = 0; i < table.length; i++) {
			// With a 40-entry table and 2 cycles, i*4/40 steps through 0 to 3, and the odd steps
			// are the low halves.
			table[i] = ((i * cycles * 2 / table.length) & 1) == 0 ? high : 0;
		}
	}

	/** 1サンプルを返す。止まっているか、テープがなければ 0。 */
	public final int read() {
		if (!motor || paused || cmtStream == null) return 0;
		// 1/10 秒ごとにタイトルとブロックの表示を更新する
		if (++counter >= sampleRate / 10) {
			counter = 0;
			printStatus();
		}
		return cmtStream.read();
	}

	/** CPU が書いたビット0の1サンプルを録音する。 */
	public final void write(int bit) {
		if (recordPath == null) return;
		halfLength++;
		if (bit == level) return;
		// The first edge after a motor change has level -1, so no half-period length is judged for
		// it.
		if (level >= 0) edge(halfLength < threshold);
		level = bit;
		halfLength = 0;
	}

	/**
	 * 半周期ごとの復調。1 は短い半周期 16 個、0 は長い半周期 8 個。
	 * 短い半周期が 16 個以上続いた後の長い半周期をスタートビットとし、
	 * 8 ビットを下位から集める。ストップビット (短い半周期) が続いたときだけ書く。
	 */
	private void edge(boolean shortHalf) {
		if (skip > 0) {
			skip--;
			return;
		}
		if (bitCount < 0) {
			if (shortHalf) {
				markRun++;
			} else {
				// A long half after at least 16 short ones is taken as the start bit; skip passes
				// over its other 7 long halves.
				if (markRun >= 16) {
					bitCount = 0;
					shifter = 0;
					skip = 7;
				}
				markRun = 0;
			}
			return;
		}
		if (bitCount == 8) {
			// Only a short half after 8 data bits, which is a stop bit, lets the byte be written.
			// markRun starts at 1 so that the stop bit counts toward the next mark.
			if (shortHalf) record(shifter);
			bitCount = -1;
			markRun = shortHalf ? 1 : 0;
			return;
		}
		shifter |= (shortHalf ? 1 : 0) << bitCount;
		// The rest of the bit is skipped: 15 more short halves for a 1, or 7 more long halves for
		// a 0.
		skip = shortHalf ? 15 : 7;
		bitCount++;
	}

	private void record(int value) {
		try {
			if (recordFile == null) {
				recordFile = new RandomAccessFile(recordPath, "rw");
				// 選び直したファイルは初めから、それ以外は続きに書く
				if (!recordPath.equals(openedPath)) recordFile.setLength(0);
				openedPath = recordPath;
				// Seeking to the end makes every write an append.
				recordFile.seek(recordFile.length());
				printRecordLine();
			}
			recordFile.write(value);
		} catch (IOException e) {
			Log.error("CMT[RECORDER]", e);
		}
	}

	public final void setMotor(boolean on) {
		motor = on;
		// Clearing the decoder stops a half-decoded byte from carrying over a motor stop.
		level = -1;
		bitCount = -1;
		skip = 0;
		markRun = 0;
		setPlaying(on);
	}

	public final void reset() {
		super.reset();
		setMotor(false);
	}
}
