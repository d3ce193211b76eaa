/*
 * Entry point. It scans the arguments: -version and -help are flags, -twins is accepted and
 * ignored, other dash options are warned about, and any other argument becomes the config file,
 * with the last one winning. After printing the banner it exits if version or help was requested.
 * Otherwise, when no file was given, it uses _j68.cfg if readable or else j68.cfg, then opens a
 * MainFrame with an EmulatorConfig.
 */
package hal8999.j68;

import hal8999.hexedit.Log;

import java.io.File;
import java.io.IOException;

/**
 * MB-6880ファミリエミュレータ起動クラス。
 */
public final class j68 {

	public static final String VERSION = Log.pad("Release 1b9", 13) + Log.pad("(Ver. 1.b.13)", 13);
	
	public static void main(String[] args) {
		// Error output goes to standard output, so both streams appear together.
		System.setErr(System.out);
		/* セットアップ･オプション */
		boolean helpRequested = false;
		boolean versionReport = false;
		/* 実行データ */
		File configFile = null;
		/* セットアップ */
		for (int i = 0; i < args.length; i ++) {
			if (args[i].startsWith("-")) {
				if (args[i].equals("-version")) {
					versionReport = true;
				} else if (args[i].equals("-help")) {
					helpRequested = true;
				} else if (args[i].equals("-twins")) {
					/* 受け付けるが何もしない */
				} else {
					Log.warn(args[i], "Unknown Option");
				}
				continue;
			}
			try {
				configFile = new File(args[i]).getCanonicalFile();
			} catch (IOException e) {
				Log.error(null, e);
			}
		}
		Log.init();
		Log.println("+----------------------------------------------+");
		Log.println("|        j68 - MB-6880 Series Emulator         |");
		Log.println("|          " + VERSION + "          |");
		Log.println("|    Copyright (c)2016-2017 Jane Q. Example    |");
		Log.println("+----------------------------------------------+");
		/* ヘルプの表示 */
		if (helpRequested) {
			Log.println("");
			Log.println("usage : java -jar [-java options] j68.jar [cfg] [-options]");
			Log.println("");
			Log.println("\tcfg\t\tcfg FileName (default : j68.cfg)");
			Log.println("\t-version\tShow Version");
			Log.println("\t-help\t\tShow This Document");
		}
		/* 表示のみ有効時の終了 */
		if (versionReport || helpRequested) {
			System.exit(1);
		}
		/* 本番 */
		try {
			if (configFile == null && !(configFile = new File("_j68.cfg").getCanonicalFile()).canRead()) {
				configFile = new File("j68.cfg").getCanonicalFile();
			}
		} catch (IOException e) {
			Log.error(null, e);
		}
		MainFrame frame = new MainFrame(new EmulatorConfig(
				configFile, "/res/relay"));
		frame.setVisible(true);
		frame.repack();
	}
	
	private j68() {
	}
}
