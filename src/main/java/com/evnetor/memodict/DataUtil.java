/*
 * Parses and formats durations held in microseconds, splits "start-end" time ranges, cuts tag
 * values out of a text line, and reads little-endian unsigned integers and length-prefixed UTF-16
 * strings from byte arrays. Duration text has the form [[h:]m:]s[.fraction], and parseStartTime
 * and parseEndTime both hand their half of a range to parseDuration. The instance fields only pair
 * a time with an index; none of the static helpers read them.
 */
package com.evnetor.memodict;

public class DataUtil {
  public DataUtil() {
  }

  public DataUtil(long t, int i) {
    timeMicros = t;
    index = i;
  }

  public long timeMicros;
  public int index;

  /**
   * Reads the fields right to left and sums milliseconds, then scales to microseconds. For
   * "1:02:05.5": fraction "5" gives 500, "05" gives 5000, "02" gives 120000 and "1" gives 3600000,
   * so the result is 3,725,500,000 us. An empty string gives 0.
   */
  public static long parseDuration(String str) {
    long result = 0;

    int endIndex = str.length();
    if (endIndex == 0)
      return 0;

    int beginIndex = str.lastIndexOf('.');
    if (beginIndex >= 0) {
      String msec = str.substring(beginIndex + 1, endIndex);
      try {
        // One or two fraction digits are scaled to milliseconds, so ".5" is 500 and ".05" is 50.
        // Three or more digits are taken as milliseconds as they stand.
        switch (msec.length()) {
        case 1:
          result = Integer.parseInt(msec) * 100;
          break;
        case 2:
          result = Integer.parseInt(msec) * 10;
          break;
        default:
          result = Integer.parseInt(msec);
          break;
        }
      } catch (Exception e) {
      }

    } else
      beginIndex = endIndex;

    // With no '.', beginIndex is the string length, so the whole text is read as colon fields. A
    // leading '.' gives 0 here and leaves only the fraction. Any field that fails to parse adds
    // nothing.
    if (beginIndex != 0) {
      endIndex = beginIndex;
      beginIndex = str.lastIndexOf(':', endIndex - 1);
      String sec = str.substring(beginIndex + 1, endIndex);
      try {
        result += Integer.parseInt(sec) * 1000;
      } catch (Exception e) {
      }

      if (beginIndex > 0) {
        endIndex = beginIndex;
        beginIndex = str.lastIndexOf(':', endIndex - 1);
        String min = str.substring(beginIndex + 1, endIndex);
        try {
          result += Integer.parseInt(min) * 60000l;
        } catch (Exception e) {
        }

        if (beginIndex > 0) {
          endIndex = beginIndex;
          beginIndex = 0;
          String hour = str.substring(beginIndex, endIndex);
          try {
            result += Integer.parseInt(hour) * 3600000l;
          } catch (Exception e) {
          }
        }
      }
    }

    result *= 1000; // ms to us

    return result;
  }

  /**
   * Takes microseconds; 3725000000 gives "1:02:05".
   */
  public static String formatDuration(long timeMicros) {
    String str = "";

    // Fractions of a second are dropped. Minutes and seconds are zero-padded only after a leading
    // field, so 65,000,000 gives "1:05" and 0 gives "0:00".
    int s = (int) (timeMicros / 1000); // to ms
    s /= 1000; // to s
    int second = s % 60;
    int minute = (s / 60) % 60;
    int hour = (s / (60 * 60));
    if (hour > 0)
      str += hour + ":";
    if (minute >= 10)
      str += minute + ":";
    else if (minute > 0) {
      if (str.length() > 0)
        str += "0" + minute + ":";
      else
        str = minute + ":";
    } else {
      if (str.length() > 0)
        str += "00:";
      else
        str = "0:";
    }

    if (second >= 10)
      str += second + "";
    else if (second > 0)
      str += "0" + second;
    else
      str += "00";

    return str;
  }

  /**
   * Parses the text before the first '-', so "0:10-0:15.5" gives 10,000,000 us. Text with no '-',
   * or with '-' at position 0, is parsed whole.
   */
  static long parseStartTime(String timeText) {
    String startTime = null;
    int pos = timeText.indexOf('-');
    if (pos > 0)
      startTime = timeText.substring(0, pos);
    else
      startTime = timeText;

    if (startTime == null)
      return 0;
    if (startTime.length() == 0)
      return 0;

    return parseDuration(startTime);
  }

  /**
   * Parses the text after the first '-', so "0:10-0:15.5" gives 15,500,000 us. No '-', or nothing
   * after it, gives 0.
   */
  static long parseEndTime(String timeText) {
    String endTime = null;
    int pos = timeText.indexOf('-');
    if (pos >= 0)
      endTime = timeText.substring(pos + 1, timeText.length());
    else
      return 0;

    if (endTime == null)
      return 0;
    if (endTime.length() == 0)
      return 0;

    return parseDuration(endTime);
  }

  /**
   * The tag minus its last character is searched for. If that ends in "=", the value runs to the
   * next '>'. Otherwise one character after the name is skipped and the value runs to "<\" plus
   * the tag without its first character. For tag "<b>" the end marker is "<\b>". Returns null if
   * the name is absent and "" if the end marker is absent.
   */
  static String extractTagValue(String line, String tag) {
    int pos;
    String tagName = tag.substring(0, tag.length() - 1);
    if ((pos = line.indexOf(tagName)) < 0)
      return null;
    String endStr;
    int start;
    if (tagName.endsWith("=")) {
      endStr = ">";
      start = pos + tagName.length();
    } else {
      endStr = "<\\" + tag.substring(1, tag.length());
      start = pos + tagName.length() + 1;
    }
    int pos2 = line.indexOf(endStr, pos + tagName.length());
    if (pos2 < 0)
      return "";

    return line.substring(start, pos2);
  }

  /**
   * Maps the signed range -128..-1 onto 128..255 and leaves 0..127 as they are.
   */
  static int toUnsigned(byte b) {
    if (b >= 0)
      return b;
    return b + 256;
  }

  static int toUnsigned(int b) {
    if (b >= 0)
      return b;
    return b + 256;
  }

  /**
   * Little-endian: bytes 0x34, 0x12 give 0x1234.
   */
  static int readUnsignedShort(byte[] data, int pos) {
    return toUnsigned(data[pos++]) | (toUnsigned(data[pos++]) << 8);
  }

  /**
   * Little-endian. A high byte of 0x80 or more makes the int negative.
   */
  static int readInt32(byte[] data, int pos) {
    return toUnsigned(data[pos++]) | (toUnsigned(data[pos++]) << 8) | (toUnsigned(data[pos++]) << 16)
        | (toUnsigned(data[pos++]) << 24);
  }

  /**
   * A two-byte little-endian byte count comes first, followed by UTF-16LE code units. A count of 0
   * gives "". With an odd count the last byte is not read.
   */
  static String readUtf16String(byte[] data, int pos) {
    int len = readUnsignedShort(data, pos);
    if (len == 0)
      return "";
    char[] buf = new char[len >> 1];
    pos += 2;
    for (int i = 0; i < len - 1; i += 2)
      buf[i >> 1] = (char) (toUnsigned(data[pos + i]) + (toUnsigned(data[pos + i + 1]) << 8));
    return new String(buf, 0, len >> 1);
  }
}
