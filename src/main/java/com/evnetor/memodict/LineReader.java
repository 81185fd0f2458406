/*
 * Reads text one line at a time from a byte stream through a 1024-byte buffer and returns each
 * line as a String. On the first call, the first byte decides how the whole stream is decoded. A
 * first byte of 255, 254 or 239 is taken as a byte-order mark and selects encoding 1 (UTF-16
 * little-endian), 2 (big-endian) or 3 (UTF-8). Any other first byte selects encoding 0, which
 * treats the input as single ASCII bytes or GBK byte pairs. atStart and encoding persist across
 * readLine calls, so the choice is made only once per stream.
 */
package com.evnetor.memodict;

import java.io.InputStream;

public final class LineReader {
  private InputStream input;
  private byte[] buffer;
  private int bufferPos;
  private int bufferLimit;
  private int bufferSize;
  private boolean atStart;
  private int encoding;

  public LineReader(InputStream is, int size) {
    input = is;
    bufferSize = 1024;
    buffer = new byte[bufferSize];
    bufferPos = 0;
    bufferLimit = 0;
    encoding = -1;
    atStart = true;
  }

  /**
   * Returns the next byte as a value from 0 to 255 and refills the buffer once it is used up. When
   * a refill read returns 0 or less, the method returns -1.
   */
  private int readByte() {
    int value;
    if (bufferPos >= bufferLimit) {
      try {
        bufferLimit = input.read(buffer, 0, bufferSize);
        bufferPos = 0;
      } catch (Exception e) {
        System.out.println("Error: " + e);
      }

      if (bufferLimit <= 0) {
        return -1;
      }
    }

    // Java bytes are signed, so adding 256 restores the unsigned value; for example, -17 becomes
    // 239.
    value = buffer[bufferPos++];
    if (value < 0) {
      value += 256;
    }

    return value;
  }

  public final void close() {
    try {
      input.close();
      buffer = null;
    } catch (Exception e) {
      System.out.println("Error: " + e);
    }
  }

  public final String readLine () {
    int eof = 0;
    StringBuffer buffer = new StringBuffer();
    char unicodeCharacter = 0;
    
    while (true) {
      int firstByte = readByte();
      if (firstByte == -1) {
        eof = 1;
        break;
      }

      // Each mark consumes one or two further bytes. continue then starts decoding at the byte
      // after the mark.
      if (atStart) {
        if (firstByte == 255) {
          readByte();
          encoding = 1;
          atStart = false;
          continue;
        } else if (firstByte == 254) {
          readByte();
          encoding = 2;
          atStart = false;
          continue;
        } else if (firstByte == 239) {
          readByte();
          readByte();
          encoding = 3;
          atStart = false;
          continue;
        }

        // With no mark, the first byte falls through and is decoded as ordinary data under
        // encoding 0.
        if (encoding < 0) {
          encoding = 0;
        }

        atStart = false;
      }

      if (encoding == 0) {
        if (firstByte < 128) {
          unicodeCharacter = (char) firstByte;
        } else {
          int secondByte = readByte();
          if (secondByte == -1) {
            eof = 1;
            break;
          }

          // On the platform-charset path, both bytes are turned back into signed form and decoded
          // as GBK. If decoding fails, the character becomes a space.
          if (MemoDict.useGbkCharset) {
            String str = null;

            byte[] b = new byte[2];
            try {
              if (firstByte < 128) {
                b[0] = (byte) firstByte;
              } else {
                b[0] = (byte) (firstByte - 256);
              }

              if (secondByte < 128) {
                b[1] = (byte) secondByte;
              } else {
                b[1] = (byte) (secondByte - 256);
              }

              str = new String(b, "GBK");
              unicodeCharacter = str.charAt(0);
            } catch (Exception e) {
              unicodeCharacter = (char) 0x20;
            }
          } else {
            // Loading is tried while gbkTableStatus is 0. From the check below, only a negative
            // status lets MemoDict.gbkTable be used; zero or positive yields a space.
            if (MemoDict.gbkTableStatus == 0) {
              MemoDict.loadGbkTable();
            }

            if (MemoDict.gbkTableStatus >= 0) {
              unicodeCharacter = (char) 0x20;
            } else {
              int lb = secondByte;
              int hb = firstByte;
              int pos = -1;
              // compute the entry index of the byte pair in the lookup table
              if (lb >= 0xa1 && hb >= 0xa1 && hb <= 0xa9) {
                // Each lead-byte range maps to its own block of entries, with 94, 191 or 97 trail
                // bytes per row. Example: hb 0xB0 with lb 0xA1 gives (0)*94 + 0 + 846 = 846.
                pos = (hb - 0xa1) * 94 + lb - 0xa1;
              } else if (lb >= 0xa1 && hb >= 0xb0 && hb <= 0xf7) {
                pos = (hb - 0xb0) * 94 + lb - 0xa1 + 846;
              } else if (hb >= 0x81 && hb <= 0xa0) {
                pos = (hb - 0x81) * 191 + lb - 0x40 + 7614;
              } else if (hb >= 0xaa && hb <= 0xfe) {
                pos = (hb - 0xaa) * 97 + lb - 0x40 + 13726;
              } else if (hb >= 0xa8 && hb <= 0xa9) {
                pos = (hb - 0xa8) * 97 + lb - 0x40 + 21971;
              }

  
              // Each table entry takes two bytes, high byte first, so entry 846 is read from bytes
              // 1692 and 1693. A pair that matched no range keeps pos at -1, which becomes -2
              // here; the range check then turns it into a space.
              pos <<= 1;
              if (pos >= 0 && pos + 1 < MemoDict.gbkTable.length) {
                unicodeCharacter = (char) (((MemoDict.gbkTable[pos] & 0xff) << 8) | (MemoDict.gbkTable[pos + 1] & 0xff));
              } else {
                unicodeCharacter = (char) 0x20;
              }
            }
          }
        }
      } else if (encoding == 1 || encoding == 2) {
        int secondByte = readByte();
        if (secondByte == -1) {
          eof = 1;
          break;
        }

        if (encoding == 1) {
          // Bytes 0x41 0x00 decode to 'A' under encoding 1; the same 'A' needs 0x00 0x41 under
          // encoding 2.
          unicodeCharacter = (char) (firstByte | (secondByte << 8));
        } else if (encoding == 2) {
          unicodeCharacter = (char) (secondByte | (firstByte << 8));
        }
      } else {
        if (firstByte < 128) {
          unicodeCharacter = (char) firstByte;
        } else {
          int secondByte = readByte();
          if (secondByte == -1) {
            eof = 1;
            break;
          }

          // A lead byte of the form 110xxxxx takes one continuation byte, and any other byte of
          // 128 or above is decoded as a three-byte sequence. Example: 0xC3 0xA9 gives (3 << 6) |
          // 0x29 = 0xE9.
          if ((firstByte & 0xE0) == 0xC0) {
            unicodeCharacter = (char) (((firstByte & 0x1F) << 6) | (secondByte & 0x3F));
          } else {
            int thirdByte = readByte();
            if (thirdByte == -1) {
              eof = 1;
              break;
            }

            unicodeCharacter = (char) (((firstByte & 0xF) << 12) | ((secondByte & 0x3F) << 6) | (thirdByte & 0x3F));
          }
        }
      }

      // A line feed ends the line and is not stored. U+FEFF is dropped wherever it appears in the
      // text.
      if (unicodeCharacter == 0x0a) {
        break;
      } else if (unicodeCharacter != 0xFEFF) {
        buffer.append(unicodeCharacter);
      }
    }

    // null is returned only when input ends with nothing collected. A final line without a line
    // feed is still returned, and an empty line followed by more input returns "".
    if (eof != 0 && buffer.length() == 0) {
      return null;
    }

    // A trailing carriage return is removed, so CRLF lines come back the same as LF lines.
    if (buffer.length() > 0) {
      unicodeCharacter = buffer.charAt(buffer.length() - 1);
      if (unicodeCharacter == '\r') {
        buffer.deleteCharAt(buffer.length() - 1);
      }
    }

    return buffer.toString();
  }
}
