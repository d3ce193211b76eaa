package hal8999.j68;

import hal8999.hexedit.IntChoice;
import hal8999.hexedit.Log;
import hal8999.gui.OptionsParser;
import hal8999.j68.display.Display;
import hal8999.j68.machine.KeyMatrix;
import hal8999.j68.machine.Mb6880Machine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * エミュレータ用設定オプション構文解釈機。
 */
public final class EmulatorConfig extends OptionsParser {
	
	public boolean autoStart;
	public IntChoice board;
	public boolean useCache = true;
	/** 指定されたリソースの入力ストリーム */
	public InputStream romStream;
	
	/**
	 * 設定オプションを生成する。
	 */
	public EmulatorConfig(File cls, String boards) {
		super(cls, "j68cfg", "./j68.cmd");
		Display.initialize();
		/* 既定のファイル名を用意する */
		trackNames = new String[] {
			"MB-6880.MON.ROM", //R_68
			"MB-6880.BAS.ROM", //R_80
			"MB-6880.FON", //FONT
			null, null, null, null
		};
		doublerSetting = Mb6880Machine.createProfile(8);
		defaultSetting = Mb6880Machine.createProfile(9);
		lowSetting = new IntChoice(new String[] {
			"== Null Board =="
		}, 0);
		highSetting = new IntChoice(new String[] {
			"== Null Board =="
		}, 0);
		settingGrid = new int[][][] {
			new int[1][4],
			new int[lowSetting.labels.length][4],
			new int[highSetting.labels.length][4]
		};
		canonicalFiles[1] = new File(appPath, "./display/default.rgb");
		typerSetting = KeyMatrix.createSetting(0);
		spareSettingB = KeyMatrix.createSetting(5);
		/* キーボードカスタマイズ設定を用意する */
		keyLabels = new String[3];
		keyColors = new int[keyLabels.length];
		Arrays.fill(keyColors, -1);
		romStream = getClass().getResourceAsStream(boards);
		load(cls, "BUS", "PRN");
	}
	
	public final boolean tryParse(String str, StringTokenizer tokenizer) {
		/* MODE の指定 */
		if (str.equals("MODE")) {
			int addressLimit;
			if (!tokenizer.hasMoreTokens()) {
				// No value, or a trailing comment, means the full 20-bit limit 0xfffff.
				addressLimit = 0xfffff;
			} else {
				String addressString = tokenizer.nextToken();
				if (addressString.startsWith("//")) {
					addressLimit = 0xfffff;
				} else {
					// Integer.decode accepts hex such as 0x8000; the mask keeps only the low 20
					// bits.
					addressLimit = 0xfffff & Integer.decode(addressString).intValue();
				}
			}
			maskLimit = addressLimit;
			return true;
		}
		/* ENHANCE の指定 */
		if (str.equals("ENHANCE")) {
			int index;
			if (!tokenizer.hasMoreTokens()) {
				index = 0;
			} else {
				String indexString = tokenizer.nextToken();
				if (indexString.startsWith("//")) {
					index = 0;
				} else {
					index = Integer.decode(indexString).intValue();
				}
			}
			firstIndex = index;
			return true;
		}
		return super.tryParse(str, tokenizer);
	}
	
	public final void resetOptions() {
		super.resetOptions();
	}
	
	public final void applyOption(String str) {
		/* -noise は無視する */
		if (str.equals("-noise")) return;
		/* BUS の選択 */
		if (str.startsWith("-bus")) {
			lowSetting.select(Log.getInt(str));
			return;
		}
		/* PRN の選択 */
		if (str.startsWith("-prn")) {
			highSetting.select(Log.getInt(str));
			return;
		}
		super.applyOption(str);
	}
	
	protected final void parseLine(String str, StringTokenizer tokenizer, String[] defaultNames)
			throws IOException {
		int setting = -1;
		if (str.equals("R_68")) setting = 0;
		else if (str.equals("R_80")) setting = 1;
		else if (str.equals("FONT")) setting = 2;
		else if (str.equals("R_EX")) setting = 3;
		else if (str.equals("R_L2")) setting = 4;
		else if (str.equals("R_81")) setting = 5;
		else if (str.equals("R_85")) setting = 6;
		/* 構文が違う場合 */
		if (setting == -1) return;
		if (tokenizer.hasMoreTokens()) {
			String romName = tokenizer.nextToken();
			if (!romName.startsWith("//")) {
				trackNames[setting] = Log.resolvePath(appPath, romName);
				String romStamp;
				if (tokenizer.hasMoreTokens() && !(romStamp = tokenizer.nextToken())
						.startsWith("//")) {
					// The second token is read only when it is not a comment, and decoded as a
					// long stamp.
					trackStamps[setting] = Long.decode(romStamp);
					return;
				}
				trackStamps[setting] = 0L;
				return;
			}
		}
		// A missing or commented-out name reverts to the default name and clears the stamp.
		trackNames[setting] = defaultNames[setting];
		trackStamps[setting] = 0L;
	}
}
