/*
 * Reads a dictionary data file whose header holds a table of segments, then serves single records
 * by id from one segment kept in memory at a time. loadHeader must run first: it opens the file
 * (as a resource when the path had a res: prefix), fills the segment tables, allocates the segment
 * buffer and, for an encrypted file, decodes and checks the protected block. loadEntry maps an id
 * to a segment by binary search, reads that segment into the buffer unless it is already there,
 * and leaves the record's start and length in entryOffset and entryLength for getString and
 * getBytes. These methods synchronize on one private lock because they share the stream, buffer
 * and position fields.
 */
package com.evnetor.memodict;

public final class DictDataFile {
   private FileHandler fh;
   private String path;
   private boolean fromResource;
   private boolean splitFiles;
   byte format;
   byte magic;
   byte flags;
   byte dataSource;
   String name;
   public int entryCount;
   public int recordCount;
   private int dataLength;
   private int bufferSize;
   /**
    * Per segment, the id just past its last record; ids below keys[0] are in segment 1, so the
    * last value is the record count.
    */
   public int[] keys = null;
   /**
    * Segment sizes when each segment is its own file, otherwise each segment's end offset counted
    * from the end of the header.
    */
   private int[] offsets = null;
   public String[] keywords = null;
   public byte[] metadata = null;
   public byte[] protectedBlock = null;
   public int[] values = null;
   byte[] buffer;
   /**
    * Position of the open stream within the single data file, used to decide whether to skip
    * forward or reopen.
    */
   private int readPos;
   /**
    * One-based number of the segment now in buffer, or -1 when none is, which forces the next
    * lookup to read.
    */
   private int lastSegment;
   /**
    * Start and length of the record found by the latest loadEntry, valid only while the lock is
    * held.
    */
   int entryOffset;
   int entryLength;
   boolean checksumOk;
   private boolean hasKeywords;
   boolean encrypted;
   boolean hasValues;
   private Object lock = new Object();

   public DictDataFile(String path) {
      this.fh = new FileHandler();
      this.path = path;
      // A res: prefix is stripped and the rest of the path is opened as a resource instead of a
      // file.
      if (this.path.startsWith("res:")) {
         this.fromResource = true;
         this.path = this.path.substring(4, this.path.length());
      } else {
         this.fromResource = false;
      }

      // A path ending in /dat0 names the first of several per-segment files; loadHeader may also
      // switch this on from the flags.
      if (this.path.toLowerCase().endsWith("/dat0")) {
         this.splitFiles = true;
      } else {
         this.splitFiles = false;
      }

      this.name = "";
      this.checksumOk = false;
      this.hasKeywords = false;
      this.encrypted = false;
      this.hasValues = false;
      this.buffer = null;
      this.lastSegment = -1;
   }

   /**
    * Returns null on success or an error message; with full false it stops after reading the name
    * and builds no tables.
    */
   final String loadHeader(boolean full) {
      synchronized(this.lock) {
         String path = this.path;

         try {
            String error;
            if (this.fromResource) {
               error = this.fh.openResource(path);
            } else {
               error = this.fh.open(path);
            }

            if (error != null) {
               return error;
            }

            // The leading byte selects the layout: 1 is the old layout, rejected with a message,
            // and only 74 or 106 are accepted.
            int version = this.fh.is.read();
            boolean oldFormat = false;
            if (version == 1) {
               oldFormat = true;
            } else if (version != 74 && version != 106) {
               return "文件" + path + "格式不对!";
            }

            if (oldFormat) {
               this.fh.close();
               this.buffer = null;
               System.gc();
               return "文件" + path + "是旧文件，请在晨星网站下载相应新的文件。\n";
            }

            this.fh.is.read();
            this.fh.is.read();
            this.format = (byte)this.fh.is.read();
            // The length covers the whole header including the eight bytes read so far, so only
            // dataLength - 8 more bytes follow.
            this.dataLength = this.fh.readInt();
            int pos = 0;
            byte[] header;
            if (!full) {
               // only the start of the header is needed to get the name
               byte[] start = new byte[18];
               this.fh.read(start, 0, 18);
               // The short at offset 16 gives the name size; adding 26 makes end equal 18 plus
               // that size, enough to reach the name.
               this.dataLength = 26 + DataUtil.readUnsignedShort(start, 16);
               header = new byte[this.dataLength];
               System.arraycopy(start, 0, header, 0, 18);
               pos = 18;
            } else {
               header = new byte[this.dataLength];
            }

            int end = this.dataLength - 8;

            int count;
            // read may return fewer bytes than asked, so it loops until a call returns the whole
            // remainder or the stream ends.
            while((count = this.fh.read(header, pos, end - pos)) >= 0 && count < end - pos) {
               pos += count;
            }

            this.magic = header[0];
            this.flags = header[1];
            this.dataSource = header[2];
            this.entryCount = DataUtil.readUnsignedShort(header, 4);
            // The buffer size is stored in units of 1024 bytes, so a stored 64 gives 65536 bytes.
            this.bufferSize = DataUtil.readUnsignedShort(header, 6) << 10;
            if ((this.flags & 1) != 0) {
               this.hasKeywords = true;
            }

            if ((this.flags & 2) != 0) {
               this.encrypted = true;
            }

            if ((this.flags & 8) != 0) {
               this.hasValues = true;
            }

            // A negative byte means bit 7 is set, which also marks a file split by segment.
            if (this.flags < 0) {
               this.splitFiles = true;
            }

            int offset = 8;
            int section = DataUtil.readUnsignedShort(header, 8);
            offset += 2;
            // Optional sections follow in a fixed order, each tagged by a short: 100 carries
            // metadata, 200 the protected block, and 300 is four bytes that are skipped.
            if (section == 100) {
               if (!full) {
                  this.name = DataUtil.readUtf16String(header, 16);
                  return null;
               }

               int length = DataUtil.readInt32(header, 10);
               this.metadata = new byte[length];
               System.arraycopy(header, 14, this.metadata, 0, length);
               offset = length + 14;
               section = DataUtil.readUnsignedShort(header, offset);
               offset += 2;
            }

            if (section == 200) {
               int length = DataUtil.readInt32(header, offset);
               offset += 4;
               this.protectedBlock = new byte[length];
               System.arraycopy(header, offset, this.protectedBlock, 0, length);
               offset += length;
               section = DataUtil.readUnsignedShort(header, offset);
               offset += 2;
            }

            if (section == 300) {
               offset += 4;
            }

            this.keys = new int[this.entryCount];
            this.offsets = new int[this.entryCount];
            if (this.hasKeywords) {
               this.keywords = new String[this.entryCount];
            }

            if (this.hasValues) {
               this.values = new int[this.entryCount];
            }

            // Each entry is a 4-byte key and a 4-byte offset, then, when flagged, a keyword as a
            // one-byte count of 2-byte characters, stored lower-cased, and a 4-byte value.
            for(int i = 0; i < this.entryCount; ++i) {
               this.keys[i] = DataUtil.readInt32(header, offset);
               offset += 4;
               this.offsets[i] = DataUtil.readInt32(header, offset);
               offset += 4;
               if (this.hasKeywords) {
                  int length = DataUtil.toUnsigned(header[offset++]);
                  char[] chars = new char[length];

                  for(int j = 0; j < length; ++j) {
                     int ch = DataUtil.readUnsignedShort(header, offset);
                     offset += 2;
                     chars[j] = (char)ch;
                  }

                  String keyword = new String(chars, 0, length);
                  this.keywords[i] = keyword.toLowerCase();
               }

               if (this.hasValues) {
                  this.values[i] = DataUtil.readInt32(header, offset);
                  offset += 4;
               }
            }

            this.recordCount = this.keys[this.entryCount - 1];
            // Split files are reopened per segment, so the header file is closed; otherwise the
            // stream stays open right after the header.
            if (this.splitFiles) {
               this.fh.close();
            } else {
               this.readPos = this.dataLength;
            }

            this.buffer = new byte[this.bufferSize];
         } catch (OutOfMemoryError e) {
            this.fh.close();
            this.buffer = null;
            System.gc();
            return "读取文件" + path + "时内存不够!\n" + e.toString();
         } catch (Exception e) {
            this.fh.close();
            this.buffer = null;
            System.gc();
            return "读取文件" + path + "错误!\n" + e.toString();
         }

         // The protected block is decoded in place only for formats 66 and 98 with the encrypted
         // flag, using the string at index 4 of MemoDict.instance.entries as key; with no key
         // checksumOk stays false.
         if ((this.format == 66 || this.format == 98) && this.encrypted) {
            String key = (String)MemoDict.instance.entries.elementAt(4);
            int keyLength = 0;
            if (key != null) {
               keyLength = key.length();
            }

            if (keyLength != 0) {
               // decode the protected block with the key and sum the decoded bytes
               int sum = 0;

               for(int i = 0; i < this.protectedBlock.length; ++i) {
                  int value;
                  if ((value = this.protectedBlock[i]) < 0) {
                     value += 256;
                  }

                  // Each byte is inverted, then XORed with its index and with the key character at
                  // that index modulo the key length, itself XORed with 0x79.
                  int decoded = ((255 - value) ^ i ^ (key.charAt(i % keyLength) ^ 0x79)) & 255;
                  sum += decoded;
                  if (decoded > 127) {
                     decoded -= 256;
                  }

                  this.protectedBlock[i] = (byte)decoded;
               }

               int checksumPos = this.protectedBlock.length - 32;
               int checksum = DataUtil.readUnsignedShort(this.protectedBlock, checksumPos);
               // The sum includes the two checksum bytes themselves, so they are subtracted before
               // comparing the low 16 bits.
               if (checksum == (sum - (checksum & 255) - (checksum >> 8 & 255) & 0xffff)) {
                  this.checksumOk = true;
               }
            }
         }

         System.gc();
         return null;
      }
   }

   /**
    * Drops the tables and buffer and closes the stream; keywords and values are kept.
    */
   public final void release() {
      synchronized(this.lock) {
         this.fh.close();
         this.keys = null;
         this.offsets = null;
         this.metadata = null;
         this.protectedBlock = null;
         this.buffer = null;
      }
   }

   public final void loadEntry(int id) {
      synchronized(this.lock) {
         try {
            // binary search for the segment holding the id
            int low = 0;
            int high = this.entryCount - 1;

            while(true) {
               // Narrows to the first key greater than id. With keys 100, 250, 400 and id 120, mid
               // 1 sets high to 1, then since 120 is at least 100 low becomes 1, giving segment 2.
               int mid = low + high >> 1;
               if (id - this.keys[mid] < 0) {
                  high = mid;
               } else {
                  low = mid;
               }

               if (low == high) {
                  break;
               }

               if (low + 1 != high) {
                  continue;
               }

               if (id - this.keys[low] >= 0) {
                  low = high;
               }
               break;
            }

            int segment = low + 1;
            int base;
            if (low > 0) {
               base = this.keys[low - 1];
            } else {
               base = 0;
            }

            // Each record has a 2-byte start in a table at the front of the segment; id 120 with
            // base 100 reads the table at bytes 40 and 41.
            int index = (id - base) << 1;
            boolean reload = true;
            if (this.lastSegment >= 0 && this.lastSegment == segment) {
               reload = false;
            }

            if (reload) {
               int position = 0;
               int length;
               if (this.splitFiles) {
                  // Here offsets hold each segment's own size; below they are cumulative, so with
                  // offsets 3000 and 7000 segment 2 is 4000 bytes starting 3000 bytes after the
                  // header.
                  length = this.offsets[segment - 1];
               } else {
                  if (segment == 1) {
                     length = this.offsets[0];
                     position = this.dataLength;
                  } else {
                     length = this.offsets[segment - 1] - this.offsets[segment - 2];
                     position = this.dataLength + this.offsets[segment - 2];
                  }

                  // The stream can only move forward, so an earlier position needs the file closed
                  // and reopened from byte 0.
                  if (position < this.readPos) {
                     this.fh.close();
                  }
               }

               if (this.splitFiles || position < this.readPos) {
                  String file;
                  if (this.splitFiles) {
                     // Segment files are named from the header path: name.jyb gives name.2.dat for
                     // segment 2, and a path ending in dat0 gives dat2.
                     if (this.path.toLowerCase().endsWith(".jyb")) {
                        file = this.path.substring(0, this.path.length() - 4) + "." + segment + ".dat";
                     } else {
                        file = this.path.substring(0, this.path.length() - 1) + segment;
                     }
                  } else {
                     file = this.path;
                  }

                  if (this.fromResource) {
                     this.fh.openResource(file);
                  } else {
                     this.fh.open(file);
                  }

                  this.readPos = 0;
               }

               if (!this.splitFiles && position > this.readPos) {
                  long left = position - this.readPos;
                  long skipped;
                  // skip may move less than asked, so it repeats until the gap is covered or
                  // nothing more is skipped.
                  while(left > 0 && (skipped = this.fh.is.skip(left)) > 0) {
                     left -= skipped;
                  }
               }

               int done = 0;

               int count;
               while((count = this.fh.read(this.buffer, done, length - done)) >= 0 && count < length - done) {
                  done += count;
               }

               this.readPos = position + length;
               this.lastSegment = segment;
            }

            // The next record's start, read little-endian at index + 2, marks this record's end; 0
            // there stands for 65536, which 16 bits cannot hold.
            this.entryOffset = DataUtil.toUnsigned(this.buffer[index]) | DataUtil.toUnsigned(this.buffer[index + 1]) << 8;
            int end = DataUtil.toUnsigned(this.buffer[index + 2]) | DataUtil.toUnsigned(this.buffer[index + 3]) << 8;
            if (end == 0) {
               end = 65536;
            }

            this.entryLength = end - this.entryOffset;
            if (reload && this.splitFiles) {
               this.fh.close();
            }
         } catch (Exception e) {
            // On any failure the result is an empty record and the cached segment is forgotten, so
            // the next call reads again.
            this.entryLength = 0;
            this.lastSegment = -1;
            MemoDict.log("ri", e);
         }

      }
   }

   /**
    * Calls loadEntry and reads its results under the same lock, which Java lets the thread take
    * again, so no other call can replace the buffer in between. Returns an empty string for a
    * missing or failed record.
    */
   public final String getString(int id) {
      synchronized(this.lock) {
         try {
            this.loadEntry(id);
            if (this.entryLength == 0) {
               return "";
            }

            char[] chars = new char[this.entryLength >> 1];
            int i = 0;

            // each character is stored little-endian and masked with 0x7149 and its position
            while(i < this.entryLength - 1) {
               int ch = DataUtil.toUnsigned(this.buffer[this.entryOffset + i])
                  + (DataUtil.toUnsigned(this.buffer[this.entryOffset + i + 1]) << 8);
               // The position i is the byte offset within the record, so character n is unmasked
               // with 0x7149 ^ 2n; an odd last byte is dropped.
               chars[i >> 1] = (char)(ch ^ 0x7149 ^ i);
               i += 2;
            }

            return new String(chars, 0, this.entryLength >> 1).trim();
         } catch (OutOfMemoryError e) {
            MemoDict.log("rso", e);
            return "";
         } catch (Exception e) {
            MemoDict.log("rs", e);
            return "";
         }
      }
   }

   /**
    * Returns a copy of the record's raw bytes, or null when the record is empty or reading fails.
    */
   public final byte[] getBytes(int id) {
      synchronized(this.lock) {
         try {
            this.loadEntry(id);
            if (this.entryLength == 0) {
               return null;
            }

            byte[] bytes = new byte[this.entryLength];
            System.arraycopy(this.buffer, this.entryOffset, bytes, 0, this.entryLength);
            return bytes;
         } catch (OutOfMemoryError e) {
            MemoDict.log("rbo", e);
            return null;
         } catch (Exception e) {
            MemoDict.log("rb", e);
            return null;
         }
      }
   }
}
