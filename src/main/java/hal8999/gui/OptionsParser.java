/*
 * Configuration reader on top of ConfigLoader: tryParse fills the public fields from config lines
 * keyed WINDOW, SCREEN, LookAndFeel, MountMenuFG, MountMenuBG, ATTR:CPU#1, ATTR:CPU#2 and KEY:n,
 * returning false for any other id. resetOptions restores flag defaults and applyOption sets them
 * from command-line switches. A token starting with "//" ends a line's values. close clamps the
 * menu colours and drops the default bounds, so WINDOW or SCREEN lines with missing values must be
 * parsed before it.
 */
package hal8999.gui;

import app.tape.ConfigLoader;
import hal8999.hexedit.Log;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

public abstract class OptionsParser extends ConfigLoader
{
public int[] windowBounds, screenBounds;
public boolean fullScreen;
public String lookAndFeel;
public int mountMenuFg, mountMenuBg;
public String[] cpu1Attributes, cpu2Attributes;
public String[] keyboardImages;
public int[] keyboardColors;
public boolean showCursor;
public boolean escapeEnabled;
public int virtualKeyCode;
private int[] defaultWindow, defaultScreen;

public OptionsParser(final File configPath, final String cfgName, final String cmdName)
 {
  super(configPath, cfgName);
  windowBounds = new int[] {-100, 0, 0, 0, 0};
  screenBounds = new int[5];
  // Copies of the starting bounds, used for any missing value on a WINDOW or SCREEN line.
  defaultWindow = new int[] {windowBounds[0], windowBounds[1], windowBounds[2], windowBounds[3], windowBounds[4]};
  defaultScreen = new int[] {screenBounds[0], screenBounds[1], screenBounds[2], screenBounds[3], screenBounds[4]};
  fullScreen = false;
  mountMenuFg = -1;
  mountMenuBg = -1;
  showCursor = true;
  escapeEnabled = false;
  commandFile = new File(appPath, cmdName);
 }
public /* override */ boolean tryParse(String id, final StringTokenizer st)
 {
  if(id.equals("WINDOW"))
   {
    for(int i = 0; i < windowBounds.length; ++i)
     windowBounds[i] = st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//") ? Integer.parseInt(id) : defaultWindow[i];
    return true;
   }
  if(id.equals("SCREEN"))
   {
    for(int i = 0; i < screenBounds.length; ++i)
     screenBounds[i] = st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//") ? Integer.parseInt(id) : defaultScreen[i];
    return true;
   }
  if(id.equals("LookAndFeel"))
   {
    lookAndFeel = st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//") ? id : "";
    return true;
   }
  if(id.equals("MountMenuFG"))
   {
    // Integer.decode accepts decimal, 0x or # hex and leading-0 octal; no value gives -1.
    mountMenuFg = st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//") ? Integer.decode(id).intValue() : -1;
    return true;
   }
  if(id.equals("MountMenuBG"))
   {
    mountMenuBg = st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//") ? Integer.decode(id).intValue() : -1;
    return true;
   }
  if(id.startsWith("ATTR:"))
   {
    id = id.substring(5);
    String[] items = null;
    // Unknown ATTR ids are still reported as handled, so the line is consumed without effect.
    if(id.equals("CPU#1"))
     {
      if(cpu1Attributes == null)
       cpu1Attributes = new String[3];
      items = cpu1Attributes;
     }
    else
     if(id.equals("CPU#2"))
      {
       if(cpu2Attributes == null)
        cpu2Attributes = new String[3];
       items = cpu2Attributes;
      }
    if(items == null)
     return true;
    // Earlier values are cleared, then at most three tokens are kept, each passed through
    // Log.escape.
    Arrays.fill(items, null);
    for(int k = 0; st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//"); )
     {
      items[k++] = Log.escape(id);
      if(k == items.length)
       break;
     }
    return true;
   }
  if(id.startsWith("KEY:"))
   {
    int k;
    // keyboardImages and keyboardColors must be allocated before any KEY line is parsed; out-of-range
    // indexes are skipped.
    if((k = Log.parseIndex(id)) >= 0 && k < keyboardImages.length)
     {
      keyboardImages[k] = null;
      keyboardColors[k] = -1;
      while(st.hasMoreTokens() && !(id = st.nextToken()).startsWith("//"))
       if(id.startsWith("-bg="))
        {
         keyboardColors[k] = Log.getInt(id);
         // A background colour outside -1..0xffffff falls back to -1.
         if(keyboardColors[k] > 0xffffff || keyboardColors[k] < -1)
          keyboardColors[k] = -1;
        }
       else
        keyboardImages[k] = id;
     }
    return true;
   }
  return false;
 }
public /* override */ void resetOptions()
 {
  virtualKeyCode = Character.UNASSIGNED;
  fullScreen = false;
  showCursor = true;
  escapeEnabled = false;
 }
public /* override */ void applyOption(final String o)
 {
  if(o.equals("-full"))
   fullScreen = true;
  else if(o.equals("-cursor"))
   showCursor = false;
  else if(o.equals("-escape"))
   escapeEnabled = true;
  else if(o.startsWith("-vkey"))
   virtualKeyCode = Log.getInt(o);
 }
/**
 * Colours above 0xffffff become -1.
 */
protected final void close()
 {
  if(mountMenuFg > 0xffffff)
   mountMenuFg = -1;
  if(mountMenuBg > 0xffffff)
   mountMenuBg = -1;
  defaultWindow = null;
  defaultScreen = null;
 }
}
