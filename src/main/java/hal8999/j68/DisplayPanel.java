/*
 * Shows a 256x192 frame held in an int pixel buffer, scaled to the window, with an optional
 * overlay image on top. fillFrame or fillFrameFiltered first hands over the buffer and builds an
 * animated MemoryImageSource on it. Callers then write pixels, record changed points with
 * markDirty after clearDirty, and call showFrame, which pushes only the dirty rectangle to the
 * image and repaints it. clearScreen switches painting to one solid color until the next
 * showFrame. attach installs a peripheral that receives mouse presses and tooltip queries in
 * unscaled frame coordinates.
 */
package hal8999.j68;

import hal8999.gui.OptionsParser;
import hal8999.hexedit.Log;
import hal8999.hexedit.ImageWriter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

import hal8999.j68.display.Peripheral;

public final class DisplayPanel extends JPanel implements Peripheral, MouseListener {
	
	  ///////////////////////////
	 //// インスタンス・フィールド ////
	///////////////////////////
	
	private Container frame;
	private Image image;
	private MemoryImageSource source;
	/** 行バッファ。256*192 */
	private int[] pixels;
	/**
	 * Last color given to the surrounding container. showFrame resets the container only when the
	 * overscan color differs.
	 */
	private int backgroundColor = 0xffffffff;
	private int fillColor;
	private boolean solidFill; //フレーム全体を均等色で上書きする
	private int width;
	private int height;
	private float scale;
	private int dirtyLeft;
	private int dirtyTop;
	private int dirtyRight;
	private int dirtyBottom;
	/**
	 * Added to the dirty width and height so the rectangle reaches past the last marked point; set
	 * by clearDirty.
	 */
	private int dirtyPad; //ダーティ範囲調整
	private int dirtyPadY;
	private Image overlay; //重ね描きイメージ
	private int mouseFlags; //マウスリスナーの接続フラグ
	private Peripheral hoverTarget; //マウス操作の通知先
	
	/**
	 * 新しい画面描画を構築する。
	 */
	public DisplayPanel(MainFrame holder, OptionsParser settings) {
		frame = holder.getContentPane();
		setScale(settings.windowBounds[0]);
		setOpaque(true);
		setDoubleBuffered(false); //イメージを直接サーフェイスに書き込む
		enableInputMethods(false); //外部IMEは使用しない
		addKeyListener(holder);
	}
	
	  //////////////////
	 //// ディスプレイ ////
	//////////////////
	
	/**
	 * クライアントエリアのサイズを、指定の大きさに変更する。
	 * @param ratio サイズ百分率。100を指定すると通常の256x192になる。
	 */
	public final void setScale(int ratio) {
		// Integer math truncates: 133 gives 340x255 while scale stays 1.33.
		scale = ratio / 100.0F;
		width = 256 * ratio / 100;
		height = 192 * ratio / 100;
		setPreferredSize(new Dimension(width, height));
	}
	
	/**
	 * 重ね描きするイメージをセットする。{@code null} で重ね描きしない。
	 */
	public final void setOverlay(Image overlay) {
		this.overlay = overlay;
		paintImmediately(0, 0, width, height);
	}
	
	/**
	 * 行バッファからイメージソースを生成し、指定の色で画面を塗りつぶす。
	 * 行バッファはアプリケーションが管理する。
	 */
	public final void fillFrame(int[] buf, int color) {
		// fillColor is stored before setPixels so the new buffer is filled with it; clearScreen
		// then paints that color at once.
		fillColor = color;
		setPixels(buf, true);
		clearScreen(color);
	}
	
	/**
	 * 行バッファを塗りつぶさずにイメージソースを生成する。
	 */
	public final void fillFrameFiltered(int[] buf, int color, boolean filter) {
		fillColor = color;
		solidFill = false;
		setPixels(buf, false);
	}
	
	/**
	 * The buffer is handed to MemoryImageSource with scan width 256, so it needs at least 256*192
	 * ints. Animation lets later newPixels calls push changes written to it.
	 */
	private void setPixels(int[] buf, boolean redraw) {
		pixels = buf;
		if (redraw) Arrays.fill(buf, fillColor); //指定の色で塗りつぶす
		source = new MemoryImageSource(256, 192, buf, 0, 256);
		source.setAnimated(true);
		image = createImage(source);
	}
	
	public final void exit() {
		image.flush();
	}
	
	/**
	 * 単色で画面を塗りつぶす。
	 * @param color RGB変換済みの色。0x##RRGGBB。
	 */
	public final void clearScreen(int color) {
		// The container background follows the fill color, and solid mode holds until the next
		// showFrame.
		frame.setBackground(new Color(backgroundColor = color));
		fillColor = color;
		solidFill = true; //単色で描画する
		paintImmediately(0, 0, width, height);
	}
	
	/**
	 * ダーティ範囲をリセットする。
	 */
	public final void clearDirty() {
		dirtyPad = 8; //8ドットの余白を追加する
		dirtyPadY = 1; //下方向に1ドット広く
		// The bounds start inverted so the first markDirty sets both sides; showFrame treats right
		// < left as nothing dirty.
		dirtyLeft = 256;
		dirtyRight = 0;
		dirtyTop = 192;
		dirtyBottom = 0;
	}
	
	/**
	 * 範囲のダーティマークをつける。
	 * @param x 横位置。
	 * @param y 縦位置。
	 */
	public final void markDirty(int x, int y) {
		// Left, right and top widen to include the point, but bottom takes the latest y. The
		// rectangle therefore reaches the lowest row only when that row is marked last.
		if (x < dirtyLeft)  dirtyLeft  = x;
		if (x > dirtyRight) dirtyRight = x;
		if (y < dirtyTop) dirtyTop = y;
		dirtyBottom = y;
	}
	
	/**
	 * フレーム内のダーティエリアに相当するイメージを生成し、リペイントさせる。
	 * @param overscanColor 境界の色。
	 */
	public final void showFrame(int overscanColor) {
		if (overscanColor != backgroundColor) {
			frame.setBackground(new Color(backgroundColor = overscanColor));
		}
		if (dirtyRight < dirtyLeft) return; //ダーティ範囲なし
		/* ダーティ範囲を切り出す */
		int leftPixel = dirtyLeft;
		int topPixel = dirtyTop;
		// Points marked from x 10 to 20 and y 5 to 7 give a rectangle at (10,5) of 18x3 after the
		// padding of 8 and 1.
		int pixelWidth = dirtyRight + dirtyPad - dirtyLeft;
		int pixelHeight = dirtyBottom + dirtyPadY - dirtyTop;
		/* 差分イメージを作成する */
		source.newPixels(leftPixel, topPixel, pixelWidth, pixelHeight);
		solidFill = false; //単色フレーム状態を解除する
		// Scaled repaints map the same rectangle: at scale 2.0 the example repaints at (20,10)
		// with size 36x6.
		if (scale == 1.0F) {
			paintImmediately(leftPixel, topPixel, pixelWidth, pixelHeight);
			return;
		}
		/* 拡大後の矩形へ投影する */
		paintImmediately((int)(leftPixel * scale), (int)(topPixel * scale),
				(int)(pixelWidth * scale), (int)(pixelHeight * scale));
	}
	
	  //////////////
	 //// 通知 ////
	//////////////
	
	/** バックグラウンド色をセットする。 */
	public final void setBorderColor(int color) {
		backgroundColor = color;
		Color borderColor = new Color(color);
		frame.setBackground(borderColor);
		setBackground(borderColor);
	}
	
	/**
	 * 不透明にしたバックグラウンド色をセットする。
	 * @param refreshRate 色。
	 */
	public final void setOpaqueBorderColor(int color) {
		backgroundColor = color;
		Color opaqueColor = new Color(0xFF000000 | color);
		frame.setBackground(opaqueColor);
		setBackground(opaqueColor);
	}
	
	/**
	 * 画面イメージをファイルとして保存する。
	 * @param outputFile 保存ファイル。
	 */
	public final void saveImage(File outputFile) {
		Log.showFile("ScreenShot", outputFile);
		ImageWriter.write(outputFile, pixels);
	}
	
	  ////////////////////
	 //// マウス ////
	////////////////////
	
	/**
	 * 通知先からツールチップテキストを取得する。
	 * @return ツールチップテキスト。{@code null} で表示しない。
	 */
	public final String getToolTipText(MouseEvent evt) {
		if (hoverTarget == null) return null;
		// Mouse positions are divided by scale to get frame pixels; at scale 1.5, (150,90) becomes
		// (100,60).
		if (scale == 1.0F) {
			return hoverTarget.touchText(evt.getX(), evt.getY());
		}
		return hoverTarget.touchText((int)(evt.getX() / scale),
				(int)(evt.getY() / scale));
	}
	
	  ////////////////////
	 //// ディスプレイ・パネル ////
	////////////////////
	
	protected final void paintComponent(Graphics g) {
		// Without an image, only the panel background is painted. In solid mode a fillColor
		// rectangle is painted; otherwise the 256x192 image is stretched to width by height. The
		// overlay, when set, is stretched the same way on top.
		if (image == null) {
			super.paintComponent(g);
			if (overlay == null) return; //背景のみ
		} else if (solidFill) {
			g.setColor(new Color(fillColor));
			g.fillRect(0, 0, width, height);
			if (overlay == null) return;
		} else {
			g.drawImage(image, 0, 0, width, height,
					0, 0, 256, 192, null);
			if (overlay == null) return;
		}
		g.drawImage(overlay, 0, 0, width, height, 0, 0, 256, 192, null);
	}
	
	/**
	 * マウスリスナーの接続状態を設定する。
	 * @param set {@code true} でリスナーを接続する。
	 */
	private void setMouseEnabled(boolean set) {
		/* フラグが変更されるか調べる */
		int nextFlags = set ? (mouseFlags | 1) : (mouseFlags & (~1));
		if ((nextFlags & 1) == (mouseFlags & 1)) {
			return; //変更されていないので何もしない
		}
		/* リスナーの切断／接続を実行し、状態を記録する */
		if (nextFlags == 0) {
			removeMouseListener(this);
		} else if (mouseFlags == 0) {
			addMouseListener(this);
		}
		mouseFlags = nextFlags;
	}
	
	/** 未使用 */
	public final void mouseExited(MouseEvent evt) {
	}
	
	/** 未使用 */
	public final void mouseEntered(MouseEvent evt) {
	}
	
	/** 未使用 */
	public final void mouseReleased(MouseEvent evt) {
	}
	
	/** 未使用 */
	public final void mouseClicked(MouseEvent evt) {
	}
	
	/** 押された位置を通知先に伝える。 */
	public final void mousePressed(MouseEvent evt) {
		if (hoverTarget == null) return; //通知先がない
		if (scale == 1.0F) {
			hoverTarget.touch(evt.getX(), evt.getY());
			return;
		}
		hoverTarget.touch((int)(evt.getX() / scale), (int)(evt.getY() / scale));
	}
	
	/**
	 * @param device マウス操作の通知先。 {@code null} で解除する。
	 */
	public final void attach(Peripheral device) {
		/* 無効化する */
		if (device == null) {
			setMouseEnabled(false);
			setToolTipText(null);
			hoverTarget = null;
			return;
		}
		/* リスナーを有効化する */
		hoverTarget = device;
		// Any non-null tooltip text, even empty, registers the panel so getToolTipText is
		// consulted on hover.
		setMouseEnabled(true);
		/* ツールチップテクストの使用を宣言 */
		setToolTipText("");
	}
}
