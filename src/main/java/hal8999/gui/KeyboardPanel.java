/*
 * Turns a keyboard image into clickable keys. A map of rectangles and codes is loaded into a
 * `RectRegionIndex`, with one state per key, and any key whose state is non-zero is shaded. Mouse
 * press, release, drag and exit events become `onKeyPress`/`onKeyRelease` calls on a subclass.
 * Keys that share a tag are linked in a ring, so a subclass can check whether the rest of a group
 * is up. `loadLayout` can be called again; it rebuilds the key table and the state arrays.
 */
package hal8999.gui;

import hal8999.hexedit.ActionItems;
import hal8999.hexedit.Log;
import hal8999.hexedit.RectRegionIndex;

import hal8999.j68.display.Peripheral;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JPanel;

public abstract class KeyboardPanel extends JPanel implements MouseListener, MouseMotionListener {
	/**
	 * Half-transparent black, painted over every key whose state is non-zero.
	 */
	private static final Color overlayColor;
	static {
		overlayColor = new Color(0, 0, 0, 128);
	}
	private Image keyImage;
	private int width;
	private int height;
	private RectRegionIndex keyTable;
	/**
	 * Next key in the ring of keys that share a tag, built by `parseKeys`.
	 */
	private int[] groupParent;
	/**
	 * This class only reads it, in `mouseExited` and `mouseDragged`; -1 means no key is held.
	 */
	protected int pressedKey = -1;
	/**
	 * State per key index. `init` clears value 1, and `setKeyStates` writes 2 or 0;
	 * `paintComponent` shades any non-zero value.
	 */
	protected int[] keyStates;
	/**
	 * Maps a negative key code to a key index through slot `-1 - code`, so codes -1..-6 fill slots
	 * 0..5; -1 marks an empty slot.
	 */
	private int[] keyIndexByCode;
	protected EmulatorFrame frame;
	protected Peripheral keyHandler;
	/**
	 * The layout is loaded at once, so `keyStates` and `keyTable` exist before the first paint or
	 * mouse event.
	 */
	public KeyboardPanel(EmulatorFrame frame, Peripheral keyHandler, String defaultPrefix, String imagePath, Color backgroundColor) {
		this.frame = frame;
		this.keyHandler = keyHandler;
		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);
		addKeyListener(frame);
		addMouseListener(this);
		addMouseMotionListener(this);
		loadLayout(defaultPrefix, imagePath, backgroundColor);
	}
	/**
	 * The image comes from `imagePath` only when that is an existing regular file; otherwise the
	 * classpath resource `defaultPrefix` + ".png" is used. The map falls back on its own, so a
	 * custom image whose map file is missing uses the default map.
	 */
	public final void loadLayout(String defaultPrefix, String imagePath, Color backgroundColor) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		keyImage = null;
		String mapPath = null;
		File f;
		if((imagePath != null) && (f = new File(imagePath)).exists() && f.isFile()) {
			keyImage = ActionItems.loadImage(imagePath, this);
			mapPath = Log.replaceExtension(imagePath, ".map");
		}
		if(keyImage == null) {
			keyImage = ActionItems.waitForImage(toolkit.getImage(getClass().getResource(new StringBuffer().append(defaultPrefix).append(".png").toString())), this);
		}
		InputStream in = null;
		if(mapPath != null) {
			try {
				in = new FileInputStream(mapPath);
			} catch(FileNotFoundException ex1) {
			}
		}
		if(in == null) {
			in = getClass().getResourceAsStream(new StringBuffer().append(defaultPrefix).append(".map").toString());
		}
		parseKeys(in, backgroundColor);
	}
	/**
	 * Reads tab-separated lines. Lines starting with "//" are skipped, and lines starting with
	 * "##" print their next token to the log. Any other line gives x, y, width, height and a code
	 * read by `Long.decode`. Any parse error is logged and ends the read, keeping the keys already
	 * added.
	 */
	private void parseKeys(InputStream mapStream, Color backgroundColor) {
		width = keyImage.getWidth(null);
		height = keyImage.getHeight(null);
		// The table is created once, at the first image's size; later reloads only clear it.
		if(keyTable == null) {
			keyTable = new RectRegionIndex(width, height);
			keyIndexByCode = new int[6];
		} else {
			keyTable.clear();
		}
		Arrays.fill(keyIndexByCode, -1);
		BufferedReader in = null;
		try {
			String line;
			StringTokenizer st;
			in = new BufferedReader(new InputStreamReader(mapStream, "UTF-8"));
			int defaultX = 0;
			int defaultY = 0;
			while((line = in.readLine()) != null) {
				if((line.length() != 0) && (st = new StringTokenizer(line, "\t")).hasMoreTokens()) {
					String x = st.nextToken();
					if(x.startsWith("//")) {
						continue;
					} else if(x.startsWith("##")) {
						if(st.hasMoreTokens()) {
							Log.print(st.nextToken());
						}
						Log.print("\n");
						continue;
					}
					int xVal = Integer.parseInt(x);
					int yVal = Integer.parseInt(st.nextToken());
					int kWidth = Integer.parseInt(st.nextToken());
					int kHeight = Integer.parseInt(st.nextToken());
					long keyCode = Long.decode(st.nextToken());
					// A negative x or y places the key right after the previous one. Example: a
					// key at 10,20 of width 30, followed by -1 -1, lands at 40,20.
					if(xVal < 0) {
						xVal = defaultX;
					}
					if(yVal < 0) {
						yVal = defaultY;
					}
					int key = keyTable.add(xVal, yVal, kWidth, kHeight, keyCode, "TEST");
					int keyIndex;
					// Example: code -3 gives slot 2. Codes below -6 fall outside the 6 slots and
					// are not mapped.
					if(keyCode < 0 && (keyIndex = -1 - (int)keyCode) < keyIndexByCode.length) {
						keyIndexByCode[keyIndex] = key;
					}
					defaultX = xVal + kWidth;
					defaultY = yVal;
				}
			}
		} catch(IOException ioex) {
			Log.error("VKEY", ioex);
		} catch(NoSuchElementException ex2) {
			Log.error("VKEY", ex2);
		} catch(IndexOutOfBoundsException ex3) {
			Log.error("VKEY", ex3);
		} catch(NumberFormatException ex4) {
			Log.error("VKEY", ex4);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException ioex2) {
					Log.warn("VKEY", ioex2);
				}
			}
		}
		// Every reload starts all keys at state 0.
		int groupCount = keyTable.length();
		keyStates = new int[groupCount];
		groupParent = new int[groupCount];
		// Example: tags A,B,A,A at keys 0..3 give links 0→2, 2→3, 3→0 and 1→1.
		for(int i = 0; i < groupCount; i++) {
			groupParent[i] = i;  // a key alone in its group links to itself.
			long tag = keyTable.tagOf(i);
			boolean foundItem = false;
			for(int j = i + 1; j < groupCount; j++) {
				if(keyTable.tagOf(j) == tag) {
					groupParent[i] = j;  // link to the next key with the same tag.
					foundItem = true;
					break;
				}
			}
			if(foundItem) {
				continue;
			}
			for(int j = 0; j < i; j++) {
				if(keyTable.tagOf(j) == tag) {
					groupParent[i] = j;  // wrap around to the first key with the same tag.
					break;
				}
			}
		}
		setOpaque(true);
		setDoubleBuffered(false);
		enableInputMethods(false);
		// The panel is fixed to the image's exact size.
		Dimension size = new Dimension(width, height);
		setMaximumSize(size);
		setMinimumSize(size);
		setPreferredSize(size);
		setBackground(backgroundColor);
		repaint();
	}
	public final int getKeyWidth() {
		return width;
	}
	/**
	 * `keys` needs at least 6 entries, one per code slot. A mapped key gets 2 when true and 0 when
	 * false, replacing any state it had.
	 */
	public final void setKeyStates(boolean[] keys) {
		int keyIndex;
		for(int i = 0; i < 6; i++) {
			if((keyIndex = keyIndexByCode[i]) != -1) {
				keyStates[keyIndex] = keys[i] ? 2 : 0;
			}
		}
		repaint();
	}
	public final void init() {
		// Clear every key in state 1; keys set to 2 by setKeyStates stay.
		for(int i = 0; i < keyStates.length; i++) {
			if(keyStates[i] == 1) {
				keyStates[i] = 0;
			}
		}
		repaint();
	}
	/**
	 * When the subclass returns true, this skips the immediate repaint of the key's rectangle.
	 */
	private void pressKey(int key, boolean doubled) {
		if(onKeyPress(key, keyTable.tagOf(key), doubled)) return;
		paintImmediately(keyTable.rectAt(key));
	}
	protected abstract boolean onKeyPress(int index, long tag, boolean keyDoubled);
	private void releaseKey(int key, boolean doubled) {
		if(onKeyRelease(key, keyTable.tagOf(key), doubled)) return;
		paintImmediately(keyTable.rectAt(key));
	}
	protected abstract boolean onKeyRelease(int index, long tag, boolean keyDoubled);
	/**
	 * Walks the ring from the key's successor back to the key, so the key's own state is ignored.
	 * A key alone in its group always counts as released.
	 */
	protected final boolean isGroupReleased(int key) {
		for(int groupKey = groupParent[key]; groupKey != key; groupKey = groupParent[groupKey]) {
			if(keyStates[groupKey] != 0) return false;
		}
		return true;
	}
	/**
	 * Draws the image at its natural size, then shades only non-zero keys that meet the clip
	 * rectangle.
	 */
	protected final void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(keyImage, 0, 0, width, height, 0, 0, width, height, null);
		g.setColor(overlayColor);
		Rectangle clip = g.getClipBounds();
		Rectangle r;
		for(int i = 0; i < keyStates.length; i++) {
			if((keyStates[i] == 0) || ((r = keyTable.rectAt(i).intersection(clip)).isEmpty())) {
				continue;
			}
			g.fillRect(r.x, r.y, r.width, r.height);
		}
	}
	// MouseListener & MouseMotionListener.
	public final void mouseClicked(MouseEvent e) {
	}
	/**
	 * The second argument is true when `BUTTON1_MASK` is set in the modifiers. Presses outside
	 * every key are consumed without a call.
	 */
	public final void mousePressed(MouseEvent e) {
		int key = keyTable.indexAt(e.getX(), e.getY());
		if(key != -1) pressKey(key, (e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0);
		e.consume();
	}
	public final void mouseReleased(MouseEvent e) {
		int key = keyTable.indexAt(e.getX(), e.getY());
		if(key != -1) releaseKey(key, (e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0);
		e.consume();
	}
	public final void mouseEntered(MouseEvent e) {
	}
	public final void mouseExited(MouseEvent e) {
		// Releases the held key when the pointer leaves the panel, so it does not stay down.
		if(pressedKey != -1) releaseKey(pressedKey, (e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0);
		e.consume();
	}
	public final void mouseMoved(MouseEvent e) {
	}
	/**
	 * Moving off the held key releases it and presses the key under the pointer, if any. With no
	 * key held, dragging onto a key presses it.
	 */
	public final void mouseDragged(MouseEvent e) {
		int key;
		if(pressedKey != -1) {
			if((key = keyTable.indexAt(e.getX(), e.getY())) != pressedKey) {
				releaseKey(pressedKey, (e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0);
				if(key != -1) pressKey(key, (e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0);
			}
		} else if((key = keyTable.indexAt(e.getX(), e.getY())) != -1) {
			pressKey(key, (e.getModifiers() & MouseEvent.BUTTON1_MASK) > 0);
		}
		e.consume();
	}
}
