/*
 * Collects single bytes in a 1024-byte array and hands each full block to the wrapped output
 * stream. closeStream writes out whatever remains, then flushes and closes the stream.
 */
package com.evnetor.memodict;

import java.io.OutputStream;

public final class ByteWriter {
  private OutputStream out;
  private byte[] buffer;
  private int bufferPos;
  private int bufferSize;

  public ByteWriter(OutputStream os, int size) {
    out = os;
    bufferSize = 1024;
    buffer = new byte[bufferSize];
    bufferPos = 0;
  }

  public final void writeByte(int b) {
    if (b > 128) {
      b -= 256;
    }

    buffer[bufferPos++] = (byte) b;
    
    // When the buffer fills, it is written out and restarted at zero. If the write fails, the
    // error is printed and the buffered bytes are not written.
    if (bufferPos == bufferSize) {
      try {
        out.write(buffer, 0, bufferPos);
      } catch (Exception e) {
        System.out.println("Error: " + e);
      }
      bufferPos = 0;
    }
  }

  public final void closeStream() {
    try {
      if (bufferPos > 0) {
        out.write(buffer, 0, bufferPos);
      }
      out.flush();
      out.close();

      buffer = null;
    } catch (Exception e) {
      System.out.println("Error: " + e);
    }
  }
}
