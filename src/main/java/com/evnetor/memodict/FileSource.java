package com.evnetor.memodict;

import java.io.IOException;
import java.io.InputStream;

/**
 * FileHandler for the text readers of DictFile, whose open throws where FileHandler's returns its
 * message.
 */
final class FileSource {
  private final FileHandler handler = new FileHandler();
  InputStream input;

  final void open(String fileName) throws IOException {
    String error = handler.open(fileName);
    if (error != null)
      throw new IOException(error);
    // input is the handler's stream; close through this class so the connection is closed too.
    input = handler.is;
  }

  final void close() {
    handler.close();
    input = null;
  }
}
