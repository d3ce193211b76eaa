/*
 * Emulator configuration built on OptionsParser. The constructor fills in default ROM names,
 * choice lists and setting profiles before load reads the config file, so the file's entries
 * replace these defaults. tryParse adds the MODE and ENHANCE keywords, and parseLine maps seven
 * ROM keywords to slots 0 to 6. applyOption handles -bus and -prn and ignores -noise, passing
 * everything else to the superclass. A value token starting with // counts as absent.
 */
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
	
	public boolean defaultClearRam;
	public IntChoice board;
	public boolean relaySound = true;
	/** 指定されたリソースの入力ストリーム */
	public InputStream relayStream;
	
	/**
	 * 設定オプションを生成する。
	 */
	public EmulatorConfig(File configFile, String relayResource) {
		super(configFile, "j68cfg", "./j68.cmd");
		Display.initialize();
		/* 既定のファイル名を用意する */
		romPaths = new String[] {
			"MB-6880.MON.ROM", //R_68
			"MB-6880.BAS.ROM", //R_80
			"MB-6880.FON", //FONT
			null, null, null, null
		};
		doublerSetting = Mb6880Machine.createProfile(8);
		debugSetting = Mb6880Machine.createProfile(9);
		busSetting = new IntChoice(new String[] {
			"== Null Board =="
		}, 0);
		printerSetting = new IntChoice(new String[] {
			"== Null Board =="
		}, 0);
		// One slot table per choice list, each row holding four ints, sized by the label counts of
		// the lists created just above.
		slotSettings = new int[][][] {
			new int[1][4],
			new int[busSetting.labels.length][4],
			new int[printerSetting.labels.length][4]
		};
		crtFiles[1] = new File(appPath, "./display/default.rgb");
		typerSetting = KeyMatrix.createSetting(0);
		blasterSetting = KeyMatrix.createSetting(5);
		/* キーボードカスタマイズ設定を用意する */
		keyboardImages = new String[3];
		keyboardColors = new int[keyboardImages.length];
		Arrays.fill(keyboardColors, -1);
		// The resource is looked up relative to this class; the stream is null when the resource
		// does not exist.
		relayStream = getClass().getResourceAsStream(relayResource);
		// Runs last so parsed values replace the defaults set above.
		load(configFile, "BUS", "PRN");
	}
	
	public final boolean tryParse(String str, StringTokenizer tokenizer) {
		/* MODE の指定 */
		if (str.equals("MODE")) {
			int addressLimit;
			if (!tokenizer.hasMoreTokens()) {
				addressLimit = 0xfffff;
			} else {
				String addressString = tokenizer.nextToken();
				if (addressString.startsWith("//")) {
					addressLimit = 0xfffff;
				} else {
					// Only the low 20 bits are kept: "0x123456" gives 0x23456, and a missing or
					// commented value gives 0xfffff. Integer.decode throws NumberFormatException
					// on text that is not a number.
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
			ramMode = index;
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
			busSetting.select(Log.getInt(str));
			return;
		}
		/* PRN の選択 */
		if (str.startsWith("-prn")) {
			printerSetting.select(Log.getInt(str));
			return;
		}
		super.applyOption(str);
	}
	
	protected final void parseLine(String str, StringTokenizer tokenizer, String[] defaultRomPaths)
			throws IOException {
		int rom = -1;
		if (str.equals("R_68")) rom = 0;
		else if (str.equals("R_80")) rom = 1;
		else if (str.equals("FONT")) rom = 2;
		else if (str.equals("R_EX")) rom = 3;
		else if (str.equals("R_L2")) rom = 4;
		else if (str.equals("R_81")) rom = 5;
		else if (str.equals("R_85")) rom = 6;
		/* 構文が違う場合 */
		if (rom == -1) return;
		// A path token is resolved against appPath, and an optional second token sets the skip;
		// for example, "R_80 bas.rom 0x10" stores skip 16.
		if (tokenizer.hasMoreTokens()) {
			String romPath = tokenizer.nextToken();
			if (!romPath.startsWith("//")) {
				romPaths[rom] = Log.resolvePath(appPath, romPath);
				String romSkip;
				if (tokenizer.hasMoreTokens() && !(romSkip = tokenizer.nextToken())
						.startsWith("//")) {
					// The second token is read only when it is not a comment, and decoded as a
					// long skip.
					romSkips[rom] = Long.decode(romSkip);
					return;
				}
				romSkips[rom] = 0L;
				return;
			}
		}
		// A missing or commented-out name reverts to the default name and clears the skip.
		romPaths[rom] = defaultRomPaths[rom];
		romSkips[rom] = 0L;
	}
}
