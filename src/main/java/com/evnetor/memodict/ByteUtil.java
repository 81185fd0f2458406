package com.evnetor.memodict;

/**
 * DataUtil under the names DictFile, Interpreter, WordList and TaggedEntry call it by: the byte,
 * tag and time helpers, and a time stamp (time in microseconds, lineIndex the line it starts).
 */
public final class ByteUtil extends DataUtil {
  public long time;
  public int lineIndex;

  /**
   * Both pairs of fields get the same values, so time equals timeMicros and lineIndex equals
   * index.
   */
  public ByteUtil(long t, int i) {
    super(t, i);
    time = t;
    lineIndex = i;
  }

  /**
   * getTag and between are the same call: null when the tag is missing, "" when it is never
   * closed.
   */
  static String getTag(String text, String tag) {
    return extractTagValue(text, tag);
  }

  static String between(String text, String tag) {
    return extractTagValue(text, tag);
  }

  static long parseTime(String text) {
    return parseDuration(text);
  }

  static long startOf(String range) {
    return parseStartTime(range);
  }

  static long endOf(String range) {
    return parseEndTime(range);
  }

  /**
   * Unsigned little-endian 16 bits from data[pos] and data[pos + 1], so 0 to 65535.
   */
  static int readShort(byte[] data, int pos) {
    return readUnsignedShort(data, pos);
  }

  static int readInt(byte[] data, int pos) {
    return readInt32(data, pos);
  }

  static String readString(byte[] data, int pos) {
    return readUtf16String(data, pos);
  }

  /**
   * The last path segment, ignoring one trailing '/'; a path of one char or none is returned whole.
   */
  static String getFileTitle(String path) {
    int n = path.length();
    if (n <= 1)
      return path;
    if (path.charAt(n - 1) == '/')
      n--;
    // "/sd/a.txt" gives "a.txt", "/sd/dir/" gives "dir", and a path with no '/' is returned whole.
    return path.substring(path.lastIndexOf('/', n - 1) + 1, n);
  }

  /**
   * A subtitle line holding a CJK character is taken as the translation of the line above it.
   */
  static boolean isTranslationLine(String line) {
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      // Only U+3400 to U+9FBF counts, so a line of kana or Latin letters alone is not a
      // translation.
      if (ch >= '\u3400' && ch <= '\u9fbf')
        return true;
    }
    return false;
  }
}
