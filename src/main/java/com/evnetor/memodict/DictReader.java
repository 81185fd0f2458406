package com.evnetor.memodict;

/**
 * DictDataFile under the names DictFile reads it by: the header fields after load, and the block
 * holding the record after seek.
 */
final class DictReader {
  private final DictDataFile file;
  byte[] data, titleData, header;
  String[] indexWords;
  int[] indexPositions;
  int position, recordLength, recordCount, indexCount;
  byte type, flags, version;
  boolean hasChapters, hasChapterTitles;

  DictReader(String path) {
    file = new DictDataFile(path);
  }

  /**
   * Returns null once the header is read, otherwise the error text.
   */
  final String load(boolean full) {
    // Fields are copied only when the header loads, so a failed load keeps the values from before.
    String error = file.loadHeader(full);
    if (error == null) {
      type = file.format;
      flags = file.flags;
      version = file.magic;
      recordCount = file.recordCount;
      indexCount = file.entryCount;
      indexWords = file.keywords;
      indexPositions = file.keys;
      titleData = file.metadata;
      header = file.protectedBlock;
      hasChapters = file.checksumOk;
      hasChapterTitles = file.encrypted;
      data = file.buffer;
    }
    return error;
  }

  /**
   * position and recordLength locate the record inside data, so all three are taken together after
   * each load.
   */
  final void seek(int id) {
    file.loadEntry(id);
    data = file.buffer;
    position = file.entryOffset;
    recordLength = file.entryLength;
  }

  final void close() {
    file.release();
    data = null;
  }
}
