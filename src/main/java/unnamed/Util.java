/*
 * Static helpers for a 240×320 MIDP screen: image loading, text wrapping and splitting, record
 * store persistence, stream string reading, integer math, date formatting and drawing. The drawing
 * helpers go through drawTransformedRegion, which clips to the drawn box and restores the caller's
 * clip. drawPanel and drawDialog build a framed box from GameLoop.diaImages, and drawDialog then
 * draws GameLoop.gameScreen's tip text with per-character colors.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import base.GameLoop;
import base.GameScene;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Util {
  private static Random random = new Random();

  /**
   * Appends ".png" only when format is true and the path lacks it, so "/ui/a" becomes "/ui/a.png";
   * any failure, including a missing resource, returns null instead of throwing.
   */
  public static Image loadImage(String path, boolean format) {
    try {
      if ((format) && (path.indexOf(".png") == -1)) {
        path = path + ".png";
      }
      return Image.createImage(path);
    } catch (Exception e) {
    }
    return null;
  }

  public static Image loadImage(String path) {
    return loadImage(path, true);
  }

  /**
   * Greedy character wrap: with width 0 lines break only at '|'; otherwise a line also breaks when
   * the next character would exceed width pixels, and that character starts the next line. '|' is
   * never kept, and the last line is always added, so an empty string gives one empty line; width
   * 0 and "ab|c" give ["ab", "c"].
   */
  public static String[] wrapText(Font font, String string, int width) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < string.length(); i++) {
      if (width == 0) {
        if (string.charAt(i) == '|') {
          lines.addElement(line.toString());
          line.delete(0, line.toString().length());
          if (string.charAt(i) != '|') {
            line.append(string.charAt(i));
          }
        } else {
          line.append(string.charAt(i));
        }
      } else if ((font.stringWidth(line.toString() + string.charAt(i)) <= width) && (string.charAt(i) != '|')) {
        line.append(string.charAt(i));
      } else {
        lines.addElement(line.toString());
        line.delete(0, line.toString().length());
        if (string.charAt(i) != '|') {
          line.append(string.charAt(i));
        }
      }
    }
    lines.addElement(line.toString());
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /**
   * Splits on each occurrence of pattern, with pos counting the pattern characters matched so far;
   * empty pieces are dropped. Null or empty input or pattern returns a one-element array holding
   * string, and no pieces at all returns null.
   */
  public static String[] split(String string, String pattern) 
  { 
  if ((string == null) || (string.length() <= 0) || (pattern == null) || (pattern.length() <= 0)) {
      return new String[] { string };
    }

    int pos = 0; int start = 0;
    int length = string.length();
  int len = pattern.length() - 1;
    Vector result = new Vector();

    for (int i = 0; i < length; i++) {
      if (string.charAt(i) == pattern.charAt(pos)) {
        if (pos < len)
          pos++;
        else
        {
          // Text before a completed match is kept only if non-empty: "a,,b" with "," keeps "a" at
          // i=1, skips the empty piece at i=2, and the tail adds "b".
          if (start <  i - len)
            result.addElement(string.substring(start, i - len));
          start = i + 1;
          pos = 0;
        }

      }
      else if (string.charAt(i) == pattern.charAt(0)) {
        // A mismatch that equals the first pattern character restarts the match at one matched
        // character, not zero.
        pos = 1;
      } else
        pos = 0;
    }
    if (start < length) { //添加余下的字符
      result.addElement(string.substring(start));
    }
    
    if (result.isEmpty()) return null;
    String[] res = new String[result.size()];
    for (int i = 0; i < result.size(); i++)
      res[i] = ((String)result.elementAt(i));
    return res;
  }

  /**
   * Writes bytes as record recordId, creating the store if needed; an existing id is overwritten
   * in place. For an id not yet reached, each lower id that loadRecord cannot read gets a one-byte
   * placeholder before the data is appended with the next id, e.g. on an empty store with recordId
   * 3 placeholders take ids 1 and 2 and the data gets 3.
   */
  public static void saveRecord(byte[] bytes, String recordName, int recordId) {
    RecordStore record = null;
    try {
      record = RecordStore.openRecordStore(recordName, true);
      if (record.getNextRecordID() <= recordId) {
        if (recordId > 1) {
          byte[] buffer = new byte[1];
          for (int i = 1; i < recordId; i++) {
            byte[] temp = loadRecord(recordName, i);
            if (temp == null) {
              record.addRecord(buffer, 0, buffer.length);
            }
          }
        }
        record.addRecord(bytes, 0, bytes.length);
      } else {
        record.setRecord(recordId, bytes, 0, bytes.length);
      }
      record.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      try { if (record != null) record.closeRecordStore(); } catch (Exception ignore) { }
    }
  }

  /**
   * Opens the store without creating it, so a missing store or record both yield null; finally
   * closes the store even when getRecord fails.
   */
  public static byte[] loadRecord(String recordName, int recordId) {
    byte[] temp = null;
    RecordStore record;
    try {
      record = RecordStore.openRecordStore(recordName, false);
      try {
        temp = record.getRecord(recordId);
      } finally {
        record.closeRecordStore();
      }
    } catch (Exception e) {
    }
    return temp;
  }

  /**
   * listRecordStores gives null when no store exists, which returns false.
   */
  public static boolean hasRecordStore(String name) {
    String stores[] = RecordStore.listRecordStores();
    if (stores == null) return false; 
    boolean exist = false; 
    for (int i = stores.length - 1; i >= 0; i--) 
    { 
      if (stores[i].equals(name)) 
      { 
        exist = true; 
        break; 
      } 
    } 
    return exist;
  }

  /**
   * Draws white text, skipping empty text; text must not be null.
   */
  public static void drawString(Graphics g, String text, int x, int y, int anchor) {
    if (text.length() > 0) {
      g.setColor(0xFFFFFF);
      g.drawString(text, x, y, anchor);
    }
  }

  /**
   * Draws a w×h source region at the destination's top-left (anchor 0) with a Sprite transform
   * code; codes above 7 fall back to 0. Codes 4 to 7 turn the region a quarter turn, so the clip
   * box becomes h×w.
   */
  public static void drawTransformedRegion(Graphics g, Image image, int x_dest, int y_dest, int x_src, int y_src, int w, int h, int transform) {
    try {
      if (transform > 7)
      {
        transform = 0;
      }
      int clipX =g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      if (transform < 4)
      {
      g.setClip(x_dest, y_dest, w, h);
      }
      else
      {
        g.setClip(x_dest, y_dest, h, w);
      }
      g.drawRegion(image, x_src, y_src, w, h, transform, x_dest, y_dest, 0);
     g.setClip(clipX, clipY, clipWidth, clipHeight);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses a strip with glyphs 0–9 side by side, each w wide: digit d is cut from x = d*w. E.g. 305
   * with w=8 cuts x 24, 0, 40 and draws them at x, x+8, x+16.
   */
  public static void drawNumber(Graphics g, Image image, int x, int y, int number, int w, int h) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(number);
    int length = buffer.length();
    for (int i = 0; i < length; i++)
      drawTransformedRegion(g, image, x + i * w, y, (buffer.charAt(i) - 48) * w, 0, w, h, 0);
  }

  /**
   * Left and right labels sit 10 px from their screen edge and one font height plus 5 px above the
   * bottom of the 320 px screen.
   */
  public static void drawSoftKeys(Graphics g, String strMid, String strLeft, String strRight, boolean bright, int leftX, int leftY, int midX, int midY, Font font, int width, int height, int horzSpacing)
  {
    if (strLeft != null) {
      drawString(g, strLeft, 10, 320 - font.getHeight() - 5, 0);
    }
    if (strRight != null) {
      drawString(g, strRight, 240 - font.stringWidth(strRight) - 10, 320 - font.getHeight() - 5, 0);
    }
    if (strMid != null)
      drawString(g, strMid, 240 - font.stringWidth(strMid) >> 1, 320 - font.getHeight() >> 1, 0);
  }

  /**
   * Returns a value in [min, max]; a reversed range returns min.
   */
  public static int randomInt(int min, int max)
  {
    if (min > max) return min;
    // Shifting left then unsigned right clears the sign bit before the modulo; min 3, max 5 takes
    // the value mod 3 plus 3, giving 3, 4 or 5.
    return (random.nextInt() << 1 >>> 1) % (max - min + 1) + min;
  }

  /**
   * Reads an unsigned 16-bit count, then that many two-byte chars.
   */
  public static String readString(DataInputStream dis) throws IOException
  {
    int length = dis.readUnsignedShort();
    StringBuffer buffer = new StringBuffer(length);
    for (int i = 0; i < length; i++)
      buffer.append(dis.readChar());
    return buffer.toString();
  }

  /**
   * Reads a signed 16-bit byte count and decodes that many bytes as UTF-8; any failure, such as a
   * negative count or end of stream, is printed and yields an empty string.
   */
  public static String readUtf8String(DataInputStream dis)
  {
    try {
      short shortValue = dis.readShort();
      byte[] buffer = new byte[shortValue];
      for (int i = 0; i < buffer.length; i++)
      {
        buffer[i] = dis.readByte();
      }
      return new String(buffer, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
    }

    return new String("");
  }

  /**
   * Swaps 0 with 1 and 2 with 3; other values come back unchanged.
   */
  public static int swapDirection(int direction)
  {
    switch (direction)
    {
    case 0:
      direction = 1;
      break;
    case 1:
      direction = 0;
      break;
    case 2:
      direction = 3;
      break;
    case 3:
      direction = 2;
    }

    return direction;
  }

  /**
   * Draws only when corner image diaImages[0] is loaded: dark border lines, a 2 px light stripe
   * and an inner dark line, each running between the corners, then a solid fill and four corners.
   * The clip is reset to the full screen first so an earlier clip cannot cut the frame.
   */
  public static void drawPanel(Graphics g, int x, int y, int w, int h)
  {
    g.setClip(0, 0, 240, 320);
    if (GameLoop.diaImages[0] != null)
    {
      g.setColor(0x2C674C);
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y, x + w - GameLoop.diaImages[0].getWidth(), y);
      g.drawLine(x, y + GameLoop.diaImages[0].getHeight(), x, y + h - GameLoop.diaImages[0].getHeight());
      g.drawLine(x + w - 1, y + GameLoop.diaImages[0].getHeight(), x + w - 1, y + h - GameLoop.diaImages[0].getHeight());
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y + h - 1, x + w - GameLoop.diaImages[0].getWidth(), y + h - 1);

      g.setColor(0x88D3E3);
      g.fillRect(x + GameLoop.diaImages[0].getWidth(), y + 1, w - 2 * GameLoop.diaImages[0].getWidth(), 2);
      g.fillRect(x + 1, y + GameLoop.diaImages[0].getHeight(), 2, h - 2 * GameLoop.diaImages[0].getHeight());

      g.fillRect(x + w - 3, y + GameLoop.diaImages[0].getHeight(), 2, h - 2 * GameLoop.diaImages[0].getHeight());
      g.fillRect(x + GameLoop.diaImages[0].getWidth(), y + h - 3, w - 2 * GameLoop.diaImages[0].getWidth(), 2);
      g.setColor(0x2C674C);
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y + 3, x + w - GameLoop.diaImages[0].getWidth(), y + 3);
      g.drawLine(x + 3, y + GameLoop.diaImages[0].getHeight(), x + 3, y + h - GameLoop.diaImages[0].getHeight());

      g.drawLine(x + w - 4, y + GameLoop.diaImages[0].getHeight(), x + w - 4, y + h - GameLoop.diaImages[0].getHeight());
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y + h - 4, x + w - GameLoop.diaImages[0].getWidth(), y + h - 4);

      // The fill is clipped 4 px inside the border; w/18+1 columns of 18 px tiles overshoot and
      // the clip trims them, e.g. w=100 uses 6 columns covering 108 px.
      g.setClip(x + 4, y + 4, w - 8, h - 8);

      for (int i = 0; i < w / 18 + 1; i++)
      {
        for (int j = 0; j < h / 18 + 1; j++)
        {
          g.setColor(0x2A140E);
          g.fillRect(x + 4 + i * 18, y + 4 + j * 18, 18, 18);
        }
      }

      g.setClip(0, 0, 240, 320);
      // One corner image serves all four corners via transform codes 0, 5, 1 and 7; the top-right
      // x uses the height because code 5 turns it a quarter turn.
      drawTransformedRegion(g, GameLoop.diaImages[0], x, y, 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 0);
      drawTransformedRegion(g, GameLoop.diaImages[0], x + w - GameLoop.diaImages[0].getHeight(), y, 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 5);

      drawTransformedRegion(g, GameLoop.diaImages[0], x, y + h - GameLoop.diaImages[0].getHeight(), 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 1);
      drawTransformedRegion(g, GameLoop.diaImages[0], x + w - GameLoop.diaImages[0].getWidth(), y + h - GameLoop.diaImages[0].getHeight(), 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 7);
    }
  }

  /**
   * Same frame as drawPanel, but tiled with diaImages[1], with diaImages[3] as the top-left corner
   * one pixel higher and pointer diaImages[2] drawn at (fnX, fnY) with transform downOrUp. The tip
   * text is drawn even when frame images are missing, and the clip is left on the text area.
   */
  public static void drawDialog(Graphics g, int x, int y, int w, int h, int downOrUp, int fnX, int fnY)
  {
    g.setClip(0, 0, 240, 320);
    if (GameLoop.diaImages[0] != null)
    {
      g.setColor(0x2C674C);
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y, x + w - GameLoop.diaImages[0].getWidth(), y);
      g.drawLine(x, y + GameLoop.diaImages[0].getHeight(), x, y + h - GameLoop.diaImages[0].getHeight());
      g.drawLine(x + w - 1, y + GameLoop.diaImages[0].getHeight(), x + w - 1, y + h - GameLoop.diaImages[0].getHeight());
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y + h - 1, x + w - GameLoop.diaImages[0].getWidth(), y + h - 1);

      g.setColor(0x88D3E3);
      g.fillRect(x + GameLoop.diaImages[0].getWidth(), y + 1, w - 2 * GameLoop.diaImages[0].getWidth(), 2);
      g.fillRect(x + 1, y + GameLoop.diaImages[0].getHeight(), 2, h - 2 * GameLoop.diaImages[0].getHeight());

      g.fillRect(x + w - 3, y + GameLoop.diaImages[0].getHeight(), 2, h - 2 * GameLoop.diaImages[0].getHeight());
      g.fillRect(x + GameLoop.diaImages[0].getWidth(), y + h - 3, w - 2 * GameLoop.diaImages[0].getWidth(), 2);
      g.setColor(0x2C674C);
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y + 3, x + w - GameLoop.diaImages[0].getWidth(), y + 3);
      g.drawLine(x + 3, y + GameLoop.diaImages[0].getHeight(), x + 3, y + h - GameLoop.diaImages[0].getHeight());

      g.drawLine(x + w - 4, y + GameLoop.diaImages[0].getHeight(), x + w - 4, y + h - GameLoop.diaImages[0].getHeight());
      g.drawLine(x + GameLoop.diaImages[0].getWidth(), y + h - 4, x + w - GameLoop.diaImages[0].getWidth(), y + h - 4);

      g.setClip(x + 4, y + 4, w - 8, h - 8);

      for (int i = 0; i < w / 18 + 1; i++)
      {
        for (int j = 0; j < h / 18 + 1; j++)
        {
          g.drawImage(GameLoop.diaImages[1], x + 4 + i * 18, y + 4 + j * 18, 0);
        }
      }

      g.setClip(0, 0, 240, 320);
      drawTransformedRegion(g, GameLoop.diaImages[3], x, y - 1, 0, 0, GameLoop.diaImages[3].getWidth(), GameLoop.diaImages[3].getHeight(), 0);
      drawTransformedRegion(g, GameLoop.diaImages[0], x + w - GameLoop.diaImages[0].getHeight(), y, 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 5);

      drawTransformedRegion(g, GameLoop.diaImages[0], x, y + h - GameLoop.diaImages[0].getHeight(), 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 1);
      drawTransformedRegion(g, GameLoop.diaImages[0], x + w - GameLoop.diaImages[0].getWidth(), y + h - GameLoop.diaImages[0].getHeight(), 0, 0, GameLoop.diaImages[0].getWidth(), GameLoop.diaImages[0].getHeight(), 7);
      drawTransformedRegion(g, GameLoop.diaImages[2], fnX, fnY, 0, 0, GameLoop.diaImages[2].getWidth(), GameLoop.diaImages[2].getHeight(), downOrUp);
    }

    if ( GameLoop.gameScreen.tipLines != null)
    {
      // Only two text lines from menuScroll show; characters sit on a fixed wideCharWidth grid
      // indented half a character.
      g.setClip(x + 4 + (UiConstants.wideCharWidth >> 1), y + 4, 240, 2 * UiConstants.fontHeight);
      for (int i = GameScene.menuScroll; i < GameLoop.gameScreen.tipLines.length; i++)
      {
        for (int j = 0; j < GameLoop.gameScreen.tipLines[i].length(); j++)
        {
          boolean isTitle = false;
          int index = 0;
          // A full-width colon after the first character marks a titled line: earlier characters
          // take the color picked by tipIcon, white for an unlisted one, and the colon is grey.
          if (((index = GameLoop.gameScreen.tipLines[i].indexOf("：")) != -1) && (index > 0))
          {
            isTitle = true;
          }

          if ((isTitle) && (j < index))
            switch (GameLoop.gameScreen.tipIcon)
            {
            case '红':
              g.setColor(0xF8246F);
              break;
            case '绿':
              g.setColor(65280);
              break;
            case '蓝':
              g.setColor(579837);
              break;
            case '黄':
              g.setColor(16776960);
              break;
            default:
              g.setColor(16777215);
            }
          else if ((isTitle) && (j == index))
          {
            g.setColor(0xCAC3BD);
          }
          else
          {
          g.setColor(0xFFFFFF);
            // Otherwise white unless a tipColors entry {kind, start, length} covers the offset
            // across all lines (earlier line lengths plus j): kinds 0–4 red, 5 green, 6 yellow,
            // later entries overriding. With lines "ab","cd", 'd' has offset 3, so {5, 3, 1} makes
            // it green.
            if ((GameLoop.gameScreen.tipColors != null) && (GameLoop.gameScreen.tipColors.length > 0))
            {
              for (int k = 0; k < GameLoop.gameScreen.tipColors.length; k++) {
                index = 0;
                for (int m = 0; m < i; m++) {
                  index += GameLoop.gameScreen.tipLines[m].length();
                }
                index += j;
                if ((index >= GameLoop.gameScreen.tipColors[k][1]) && (index < GameLoop.gameScreen.tipColors[k][1] + GameLoop.gameScreen.tipColors[k][2])) {
                  switch (GameLoop.gameScreen.tipColors[k][0]) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                    g.setColor(16711680);
                    break;
                  case 5:
                    g.setColor(65280);
                    break;
                  case 6:
                    g.setColor(16776960);
                  }
                }
              }
            }
          }

          g.drawChar(GameLoop.gameScreen.tipLines[i].charAt(j), x + 4 + (UiConstants.wideCharWidth >> 1) + j * UiConstants.wideCharWidth, y + 4 + (i - GameScene.menuScroll) * UiConstants.fontHeight, 0);
        }
      }
    }
  }

  // integer square root, computed bit by bit
  public static long isqrt(long a)
  {
    long res = 0L;
    // one starts at 4^31, the largest power of four in a long, and shrinks by four each round; the
    // result is floor(sqrt(a)), and a negative a gives 0.
    long one = 4611686018427387904L;
    while (one > 0L) {
      if (a >= res + one) {
        a -= res + one;
        res = (res >> 1) + one;
      } else {
        res >>= 1;
      }
      one >>= 2;
    }
    return res; } 
  /**
   * Euclidean distance rounded down, e.g. (0,0) to (3,4) gives 5.
   */
  public static int distance(int x1, int y1, int x2, int y2) { int x = x1 - x2;
    int y = y1 - y2;
    return (int)isqrt(x * x + y * y);
  }

  /**
   * Counts digits for 0 to 65534; negatives and values from 65535 up give 0.
   */
  public static int digitCount(int n)
  {
    int ret = 0;
    if ((n >= 0) && (n < 10)) ret = 1;
    else if ((n >= 10) && (n < 100)) ret = 2;
    else if ((n >= 100) && (n < 1000)) ret = 3;
    else if ((n >= 1000) && (n < 10000)) ret = 4;
    else if ((n >= 10000) && (n < 65535)) ret = 5;

    return ret;
  }

  /**
   * Formats a millisecond time in the default zone as month-day hour:minute:second with no zero
   * padding, e.g. "3-7 9:5:2".
   */
  public static String formatDateTime(long lDate)
  {
    Date d = new Date(lDate); 
    TimeZone tz = TimeZone.getDefault(); 
    Calendar cal = Calendar.getInstance(tz); 
    cal.setTime(d); 

    StringBuffer dateTimeSB = new StringBuffer();
    // Months count from 0, hence the +1.
    dateTimeSB.append(cal.get(Calendar.MONTH) + 1);
    dateTimeSB.append("-");
    dateTimeSB.append(cal.get(Calendar.DAY_OF_MONTH));
    dateTimeSB.append(" ");
    dateTimeSB.append(cal.get(Calendar.HOUR_OF_DAY));
    dateTimeSB.append(":");
    dateTimeSB.append(cal.get(Calendar.MINUTE));
    dateTimeSB.append(":");
    dateTimeSB.append(cal.get(Calendar.SECOND));
    return dateTimeSB.toString();
  }

  /**
   * Fills the whole 240×320 screen with black.
   */
  public static void clearScreen(Graphics g, int color)
  {
    color = 0;
    g.setColor(color);
    g.fillRect(0, 0, 240, 320);
  }
}
