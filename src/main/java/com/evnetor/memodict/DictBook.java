/*
 * Loads one dictionary, word list or reading text from a path and serves its pages by index. The
 * constructor chooses a source by extension: .mbk and .txt/.lrc files are read fully into lines as
 * tagged strings, audio extensions only record the path, and any other path is opened as a
 * DictDataFile whose records are decoded on demand. The synchronized load methods write their
 * results into shared fields (pageText, pageHeading, pageBody, and the detail fields), so a caller
 * reads those fields right after the call that filled them. groupTitles and groupStarts map page
 * ranges to sections, and for timed text timeStamps maps times to line indices.
 */
package com.evnetor.memodict;

import java.util.Vector;

/**
 * 字典文件的内容
 */
public final class DictBook {

  public String path;
  /**
   * ' ' marks a failed load, 'a' an audio file, 'Z' an .mbk file and 'b' a text file; for other
   * paths it is the reader's format byte.
   */
  public char type;

  /**
   * Null for .mbk, text and audio paths and after a failed binary load, so methods that use it
   * only work on binary books.
   */
  public DictDataFile reader = null;
  
  public int pageCount;
  int groupTotal;
  /**
   * First page of the last titled group after group 0 in a 'b' book; getSectionStart and
   * getSectionEnd split the pages around it.
   */
  public int sectionIndex;
  int sectionGroup;
  
  String title;
  /**
   * Parallel to groupStarts: entry i is the title of the group whose first page is groupStarts[i].
   */
  String[] groupTitles;
  int[] groupStarts;
  
  /**
   * Scratch space for every decode in this class; it is allocated only on the binary path, and
   * loadPage keeps the title, heading and body in it back to back.
   */
  private char[] decodeBuffer;

  boolean hasIndex;
  boolean timed;
  boolean hasEntries;
  
  /**
   * True only after parseTextFile succeeds; close and loadPageDetails then treat the book like
   * type 'Z' and read from lines.
   */
  private boolean loaded;

  public byte lyricType;

  public String errorMessage = null;

  public DictBook(String path) {

    // The extension is matched on a lowercased copy, so ".MBK" or ".Lrc" take the same branches.
    String lowerpath = path.toLowerCase();
    if (lowerpath.endsWith(".mbk")) {
        // parseMbkFile sets every field it needs, so the return skips the binary setup below.
        parseMbkFile(path);
        return;
    } else if (lowerpath.endsWith(".txt") || lowerpath.endsWith(".lrc")) {
        parseTextFile(path);
        return;
    } else if (lowerpath.endsWith(".mp3") || lowerpath.endsWith(".amr") || lowerpath.endsWith(".wav") || lowerpath.endsWith(".aac")) {
        // Audio gets no reader and no lines; only the paths, type 'a' and timed are set.
        this.path = path;
        mediaPath = path;
        type = 'a';
        timed = true;
        return;
    }

    this.path = path;
    reader = new DictDataFile(this.path);

    String headerError;
    // loadHeader returns null on success or an error message, which is kept in errorMessage after
    // the reader is released.
    if ((headerError = reader.loadHeader(true)) != null) {
      if (reader != null) {
        reader.release();
        reader = null;
      }
      type = ' ';
      pageCount = 0;
      errorMessage = headerError;
      return;
    }
    pageCount = reader.recordCount;
    // The format byte becomes the type char, so 'B' and 'b' below are formats read from the
    // header.
    type = (char) reader.format;

    if (reader.metadata != null) {
        // The title is the UTF-16 string stored from byte 2 of the metadata block; a missing block
        // gives an empty title.
        title = DataUtil.readUtf16String(reader.metadata, 2);
    } else {
        title = "";
    }
    
    try {
        // If the buffer cannot be allocated, the book is reset to the same failed state as a
        // header error.
        decodeBuffer = new char[16384];
    } catch (OutOfMemoryError e) {
      decodeBuffer = null;
      reader.release();
      reader = null;
      type = ' ';
      pageCount = 0;
      MemoDict.log("[mdo]");
      errorMessage = e.toString();
      return;
    }
    
    hasIndex = false;
    timed = false;
    
    // Only formats 'B' and 'b' carry the index (0x20) and timing (0x40) flags and a group table.
    if (type == 'B' || type == 'b') {
        if ((reader.flags & 0x20) != 0) {
            hasIndex = true;
        }
        if ((reader.flags & 0x40) != 0) {
            timed = true;
        }
        parseIndex();
    }
    
    ready = true;
    indexed = true;
    hasEntries = true;
    tempText = "";
  }

  /**
   * 关闭当前字典文件
   */
  public final void close() {

    groupTitles = null;
    groupStarts = null;
    
    // In-memory books only drop their lines; binary books release the reader and the decode
    // buffer.
    if (type == 'Z' || loaded) {
        lines = null;
    } else {
        if (reader != null)
            reader.release();
        decodeBuffer = null;
    }
  }

  /**
   * 查找关键字索引对应的页码
   * @param key the keyword
   * @return the page id
   */
  public final int lookupIndex(String key) {
    
    // Case-insensitive two-stage search, so at least one keyword must exist: a negative index
    // fails. Example: keywords ["apple","mango","zebra"], key "kiwi": i=1 makes ib=1, then "kiwi"
    // > "apple" moves ia to 1, so the block is 1 and, with keys [100,250,400], the page search
    // runs over pages 100..249.
    String lowerKey = key.toLowerCase();

    int ia = 0;
    int ib = reader.entryCount - 1;

    while (true) {
      // ib takes i, not i-1, so the range shrinks to two adjacent slots and the check below picks
      // between them.
      int i = (ia + ib) >> 1;
      int compare = lowerKey.compareTo(reader.keywords[i]);
      if (compare < 0) {
        ib = i;
      } else {
        ia = i;
      }
      if (ia == ib) {
        break;
      }
      if (ia + 1 == ib) {
          if (lowerKey.compareTo(reader.keywords[ia]) > 0) {
              ia = ib;
          }
        break;
      }
    }

    int lastpage;
    if (ia == 0) {
      // Block 0 starts at page 0; block k covers pages keys[k-1] through keys[k]-1.
      lastpage = reader.keys[0] - 1;
    } else {
      lastpage = reader.keys[ia] - 1;
      ia = reader.keys[ia - 1];
    }

    int lastLoaded = 0;
    String oldword = "";
    String nextword = "";

    while (true) {
      // Second binary search over page titles, loading each probed title into pageText and
      // comparing it lowercased.
      int i = (ia + lastpage) >> 1;
      loadPageTitle(i);
      lastLoaded = i;
      int compare = lowerKey.compareTo(pageText.toLowerCase());
      if (compare < 0) {
        lastpage = i;
        nextword = pageText;
      } else {
        ia = i;
        oldword = pageText;
      }
      if (ia == lastpage) {
        break;
      }
      if (ia + 1 == lastpage) {
        // compare is from the last probe; a key above the lower title moves the result to the
        // upper page.
        if (compare > 0) {
            ia = lastpage;
        } else if (oldword.length() > 0 && nextword.length() > 0) {
            // When both neighbours were probed and the lower title starts with a different letter
            // than the key, the upper page is preferred.
            if (Character.toLowerCase(oldword.charAt(0)) != Character.toLowerCase(key.charAt(0))) {
                ia = lastpage;
            }
        }
        break;
      }
    }

    // 确保 pageText 对应返回的页码
    if (ia != lastLoaded) {
      // The last probe may have been a different page, and callers read pageText for the returned
      // index.
      loadPageTitle(ia);
    }

    return ia;
  }

  /**
   * Title, heading and body of the page last decoded by loadPage; loadPageTitle and lookupIndex
   * overwrite pageText alone.
   */
  String pageText;
  String pageHeading;
  String pageBody;

  /**
   * 加载索引对应内容
   * @param index the index id
   */
  public final synchronized void loadPage(int index) {

    // A record holds a title, a zero-terminated heading and a zero-terminated body; a negative
    // byte starts a two-byte character that decodeChar turns into one char.
    reader.loadEntry(index);
    int start = reader.entryOffset;
    int sublen = 0;
    int subind = 0;
    int substart = 0;
    int n;
    
    try {
      int j = 0;
      
      // Files with magic 0 or 1 store the title with a leading character count, later files end it
      // with a zero byte.
      if (reader.magic <= 1) {
          // The count is in characters, not bytes, since each two-byte character counts once.
          n = reader.buffer[start++];
          for (int i = 0; i < n; i++) {
              int ch;
              if ((ch = reader.buffer[start++]) < 0) {
                  ch = decodeChar(ch, reader.buffer[start++]);
              }
              decodeBuffer[j++] = (char) ch;
          }
      } else {
          int ch;
          while ((ch = reader.buffer[start++]) != 0) {
              if (ch < 0) {
                  ch = decodeChar(ch, reader.buffer[start++]);
              }
              decodeBuffer[j++] = (char) ch;
          }
      }
      
      pageText = new String(decodeBuffer, 0, j);
      substart = j;
      
      int ch;
      while ((ch = reader.buffer[start++]) != 0) {
        if (ch < 0) {
            ch = decodeChar(ch, reader.buffer[start++]);
        }
        decodeBuffer[j++] = (char) ch;
      }
      sublen = j - substart;
      
      subind = j;
      pageHeading = new String(decodeBuffer, substart, sublen);
      
      // Same decoding as above: positive bytes are single chars, negative ones take the following
      // byte too.
      while ((n = reader.buffer[start++]) != 0) {
          if (n > 0) {
              decodeBuffer[j++] = (char) n;
              continue;
          }
          decodeBuffer[j++] = (char) decodeChar(n, reader.buffer[start++]);
      }
      sublen = j - subind;
      pageBody = new String(decodeBuffer, subind, sublen);

      // 去标签
      if ((reader.flags & 0x10) == 0x10) {
          pageBody = stripTags(pageBody);
      }
    } catch (Exception e) {
      MemoDict.log("rl", e);
      pageText = "";
      pageHeading = "";
      pageBody = "";
    }
  }

  /**
   * Filled by loadPageDetails; each stays null when the page has no such tag.
   */
  String timeTag;
  String lineTag;
  String original;
  String translation;
  String highlight;
  String extra;  

  /**
   * 加载索引详情数据
   * @param index the index id
   */
  public final synchronized void loadPageDetails(int index) {
    
    // Cleared first so tags missing from this page do not keep the previous page's values.
    timeTag = null;
    lineTag = null;
    original = null;
    translation = null;
    highlight = null;
    extra = null;
    
    if (type == 'Z' || loaded) {

        // An index past the end leaves every field null.
        if (index >= lines.size()) {
          return;
        }

        String line = (String) lines.elementAt(index);
        timeTag = DataUtil.extractTagValue(line, "<TIME=>");
        original = DataUtil.extractTagValue(line, "<ORG>");
        translation = DataUtil.extractTagValue(line, "<TRL>");
        extra = DataUtil.extractTagValue(line, "<EXT>");
        highlight = DataUtil.extractTagValue(line, "<HLT>");

    } else {
    
        // A binary detail record is a series of pairs of a tag byte and a zero-terminated string,
        // each byte passed through decodeByte with its offset from the record start.
        reader.loadEntry(index);

        int n, tag, base, index2;
        base = index2 = reader.entryOffset;
        int i = 0;

        try {
          // Pairs are read until entryLength bytes of the record have been used.
          while (index2 - reader.entryOffset < reader.entryLength) {

            tag = decodeByte(base, index2++);
            i = 0;

            while ((n = decodeByte(base, index2++)) != 0) {

              // Decoded values below 128 are single characters; larger ones combine with the next
              // byte in decodeChar.
              if (n < 128) {
                decodeBuffer[i++] = (char) n;
              } else {
                decodeBuffer[i++] = (char) decodeChar(n, decodeByte(base, index2++));
              }

            }
            
            String val = new String(decodeBuffer, 0, i);

            // Tags 5, 6, 7, 8, 9 and 11 fill fields; any other tag is read and dropped so the
            // position still advances.
            switch (tag) {

              case 5:
                  timeTag = val;
                  break;
                  
              case 6:
                  lineTag = val;
                  break;
                  
              case 7:
                  // Text books of type 'b' indent original and translation by two spaces.
                  if (type == 'b') {
                      original = "  " + val;
                  } else {
                      original = val;
                  }
                  break;

              case 8:
                  if (type == 'b') {
                      translation = "  " + val;
                  } else {
                      translation = val;
                  }
                  break;

              case 9:
                  highlight = val;
                  break;
                  
              case 11:
                  extra = val;
                  break;

            }
          }
        } catch (Exception e) {
            // On an exception, the fields decoded so far keep their values.
            MemoDict.log("rwi", e);
        }
    }
  }

  /**
   * 解码单个字节数据
   * @param base the base
   * @param pos the position
   * @return the decoded value
   */
  private int decodeByte(int base, int pos) {
      // Java binds minus before ^, so the byte is XORed with its offset pos-base and with 0x69.
      // Example: byte 0x6A at base+3 gives 0x6A^3 = 0x69, then ^0x69 = 0.
      int n;
      if ((n = reader.buffer[pos]) < 0) {
          n += 256;
      }
      return (((n ^ pos - base) ^ 0x69) & 0xff);
  }
  
  /**
   * 解码单个字符
   * @param n the int 1
   * @param k the int 2
   * @return the char
   */
  private static int decodeChar(int n, int k) {
      // Both bytes are made unsigned first. + binds before <<, so the code is ((n-128)+32)<<8 plus
      // k; lead 0xA7 with 0x41 gives 0x4741. Lead 0x87 gives 0x27xx, which the first range moves
      // down to 0x00xx.
      if (n < 0) {
          n += 256;
      }
      if (k < 0) {
          k += 256;
      }

      n = ((n - 128) + 32 << 8) + k;
      if (n >= 0x2700 && n < 0x3000) {
        n = n - 0x2700;
      } else if (n >= 0x3400 && n < 0x4e00) {
        n = n - 0x3400 + 0xe700;
      }
      return n;
  }

  /**
   * 加载索引标题
   * @param index the index id
   */
  public final synchronized void loadPageTitle(int index) {

    // Decodes only the title, as loadPage does, with no catch, so a decode error reaches the
    // caller.
    reader.loadEntry(index);
    int start = reader.entryOffset;
    int i = 0;
    int j = 0;
    
    if (reader.magic <= 1) {
        int n = reader.buffer[start++];
        for (i = 0; i < n; i++) {
            int ch;
            if ((ch = reader.buffer[start++]) < 0) {
                ch = decodeChar(ch, reader.buffer[start++]);
            }
            decodeBuffer[j++] = (char) ch;
        }
    } else {
        int ch;
        while ((ch = reader.buffer[start++]) != 0) {
            if (ch < 0) {
                ch = decodeChar(ch, reader.buffer[start++]);
            }
            decodeBuffer[j++] = (char) ch;
        }
    }

    if (j == 0) {
        pageText = "";
    } else {
        pageText = new String(decodeBuffer, 0, j);
    }
    
  }

  public final void setCurrentPage(int index) {
      currentPage = index;
  }
  
  public final int getCurrentPage() {
      return currentPage;
  }

  /**
   * 当前选中的索引id
   */
  public int selectedPage;

  public final void setSelectedPage(int index) {
      selectedPage = index;
  }

  /**
   * Only 'b' books are split: with sectionIndex 40 and 100 pages, ready gives pages 0..40 and not
   * ready gives 40..100, when the book has an index.
   */
  public final int getSectionStart() {
    int i = 0;

    if (type == 'b') {
        i = !ready && hasIndex ? sectionIndex : 0;
    }

    return i;
  }

  public final int getSectionEnd() {
    int end = pageCount;

    if (type == 'b') {
        end = ready && hasIndex ? sectionIndex : pageCount;
    }

    return end;
  }
  
  /**
   * Set true at the end of the binary, .mbk and text load paths, and read by the section range
   * methods.
   */
  public boolean ready;
  /**
   * 表示是否有索引列表
   */
  public boolean indexed;
  public String tempText;
  
  /**
   * First pass removes markup. Example "a<b>x</b><br>y": "<b>" and "</b>" are cut, "<br>" (any
   * case) becomes a newline, giving "ax\ny". A '<' with no '>' cuts the rest of the string.
   */
  private static String stripTags(String val) {

      int i, j, k;

      i = 0;

      while (i < val.length()) {
          if ((j = val.indexOf('<', i)) < 0) {
              break;
          }
          if ((k = val.indexOf('>', j + 1)) < 0) {
              val = val.substring(0, j);
              break;
          }
          String tag = val.substring(j + 1, k);

          if (tag.toLowerCase().compareTo("br") == 0) {
              val = val.substring(0, j) + "\n" + val.substring(k + 1, val.length());
              // Scanning resumes after the inserted newline so it is not scanned again.
              i = j + 1;
          } else if (tag.indexOf("Kingsoft Phonetic") >= 0) {
              int l;
              if ((l = val.indexOf('<', k + 1)) < 0) {
                  val = val.substring(0, j) + val.substring(k + 1, val.length());
                  break;
              }

              String ph = MemoDict.convertPhonetic(val.substring(k + 1, l));
              val = val.substring(0, j) + ph + val.substring(l, val.length());
              i = j + ph.length() - 1;
          } else {
              val = val.substring(0, j) + val.substring(k + 1, val.length());
              // Removing the tag moves the following text to position j, so scanning restarts
              // there.
              i = j;
          }
      }

      i = 0;
      
      // Second pass: only &gt;, &lt; and &amp; are replaced. Other entities stay as they are and
      // scanning resumes after their ';'.
      while (i < val.length()) {
          if ((j = val.indexOf('&', i)) < 0) {
              break;
          }
          // An '&' with no later ';' ends the pass and leaves the rest unchanged.
          if ((k = val.indexOf(';', j + 1)) < 0) {
              break;
          }
          String tag = val.substring(j + 1, k);

          if (tag.compareTo("gt") == 0) {
              val = val.substring(0, j) + ">" + val.substring(k + 1, val.length());
              // Scanning resumes after the inserted char, so "&amp;lt;" becomes "&lt;" rather than
              // "<".
              i = j + 1;
          } else if (tag.compareTo("lt") == 0) {
              val = val.substring(0, j) + "<" + val.substring(k + 1, val.length());
              i = j + 1;
          } else if (tag.compareTo("amp") == 0) {
              val = val.substring(0, j) + "&" + val.substring(k + 1, val.length());
              i = j + 1;
          } else {
              i = k + 1;
          }
      }

      return val;
  }

  /**
   * Only encrypted books hold a group table; others get a single group named after the book title
   * and starting at page 0.
   */
  private synchronized void parseIndex() {

      int index;
      int i, j;

      // With a bad checksum, groupTitles stays null and the section fields keep their earlier
      // values.
      if (!reader.checksumOk) {
          return;
      }

      sectionGroup = 0;
      sectionIndex = 0;
      
      if (reader.encrypted) {

          // The table starts at byte 34 of the protected block with a two-byte group count; each
          // group is a UTF-16 string taking 2 bytes of length plus 2 bytes per char.
          index = 34;
          groupTotal = DataUtil.readUnsignedShort(reader.protectedBlock, index);
          index += 2;
          groupTitles = new String[groupTotal];
          groupStarts = new int[groupTotal];

          String value;
          for (i = 0; i < groupTotal; i++) {

              value = DataUtil.readUtf16String(reader.protectedBlock, index);
              index += 2 + (value.length() << 1);

              // 如果是按照阅读分组, sectionIndex=段落开始页面
              String chp = DataUtil.extractTagValue(value, "<CHP=>");
              String title = DataUtil.extractTagValue(value, "<TITLE=>");
              String tmp = DataUtil.extractTagValue(value, "<IDX=>");
              j = 0;
              // A missing or unparsable IDX leaves the group start at page 0.
              if (tmp != null) {
                  try {
                      j = Integer.parseInt(tmp);
                  } catch (Exception e) {}
              }

              tmp = "";
              if (title != null) {
                  // In 'b' books each titled group after the first moves the section split, so the
                  // last such group wins.
                  if (i > 0 && type == 'b') {
                      sectionGroup = i;
                      sectionIndex = j;
                  }
                  tmp = title;
              }

              if (chp != null) {
                  tmp = tmp + chp;
              }

              groupTitles[i] = tmp;

              groupStarts[i] = j;

          }

      } else {

          // 没有分组信息时, 整个文件作为一组
          groupTotal = 1;
          groupTitles = new String[groupTotal];
          groupStarts = new int[groupTotal];
          groupTitles[0] = title;
          groupStarts[0] = 0;
      }

  }

  /**
   * Assumes groupStarts ascends. With starts [0,10,25]: idx 12 stops at 25 and returns 1, idx 10
   * returns 1 by equality, idx 30 falls through to 2. With no groups it returns -1.
   */
  final int findGroup(int idx) {

      int i;

      for (i = 0; i < groupTotal; i++) {
          if (idx < groupStarts[i]) {
              if (i > 0) {
                  return i - 1;
              } else {
                  return i;
              }
          } else if (idx == groupStarts[i]) {
              return i;
          }
      }

      return groupTotal - 1;
  }

  /**
   * First pass splits the file into blocks ended by a blank line, the end of file, or a line
   * holding "<TITLE=" (appended before the block closes). Blocks with "<TIME=" become pages; the
   * rest become group chunks tagged with the number of pages read so far.
   */
  private void parseMbkFile(String path) {
    
      lines = new Vector();
      Vector chunks = new Vector();
      
      FileHandler file = new FileHandler();

      LineReader bufferedReader;

      try {
          file.open(path);
          bufferedReader = new LineReader(file.is, 1024);
      } catch (Exception e) {
          // An open failure leaves type ' ' and an empty lines vector.
          file.close();
          type = ' ';
          return;
      }

      StringBuffer buf = new StringBuffer();
      int n = 0;
      
      while (true) {
          
          String line = null;
          boolean flag = false;
          
          if ((line = bufferedReader.readLine()) == null) {
              flag = true;
          } else if (line.length() == 0) {
              // 已经收集好一页数据
              flag = true;
          } else if (line.indexOf("<TITLE=") >= 0) {
              // 找到下一个标题, 说明这一页已经结束
              buf.append(line);
              flag = true;
          }
          
          if (flag) {
              // 已经收集好一页数据
              String val = buf.toString();
              if (val.indexOf("<TIME=") < 0) {
                  // 分组信息, 加上页码标记
                  chunks.addElement(val + "<IDX=" + n + ">");
              } else {
                  // 普通内容加到lines
                  lines.addElement(val);
                  // 页码
                  n++;
              }
              
              if (line != null) {
                  buf = new StringBuffer();
              } else {
                  // 结束, 开始第二次遍历
                  break;
              }
          } else {
              // 一直累积, 直到遇到空行或标题行
              if (buf.length() != 0) {
                  buf.append("\n");
              }
              buf.append(line);
          }
      }

      // 第二次遍历, 合并时间戳
      int timeIdx = -1;
      
      String tmp;
      
      // Second pass chains times: each page with a non-empty TIME takes the next timed page's time
      // as its end, so "<TIME=1:00>" before "<TIME=1:05>" becomes "<TIME=1:00-1:05>"; the last
      // timed page keeps a single value.
      for (int i = 0; i < lines.size(); i++) {
          String val = (String) lines.elementAt(i);
          if ((tmp = DataUtil.extractTagValue(val, "<TIME=>")) != null) {
              // 时间戳是 <TIME=时间> 中时间信息
              if (tmp.length() != 0) {
                  if (timeIdx < 0) {
                      // 第一个合法的时间戳, 记录它的位置
                      timeIdx = i;
                  } else {
                      // 合并两行, <TIME=开始时间-结束时间>
                      val = (String) lines.elementAt(timeIdx);
                      String s1 = DataUtil.extractTagValue(val, "<TIME=>");
                      int st = val.indexOf("<TIME=");
                      int en = val.indexOf(">", st + 6);
                      // st+6 is just past "<TIME=" and en is its closing '>', so only the value
                      // between them is replaced.
                      val = val.substring(0, st + 6) + s1 + "-" + tmp + val.substring(en, val.length());
                      lines.setElementAt(val, timeIdx);
                      timeIdx = i;
                  }
              }
          }
      }

      // 去掉结束标记 <EOS=...>
      if (lines.size() > 0 && (tmp = DataUtil.extractTagValue((String) lines.elementAt(lines.size() - 1), "<EOS=>")) != null) {
          lines.removeElementAt(lines.size() - 1);
      }
      
      // 按照分组整理列表
      groupTotal = chunks.size();
      groupTitles = new String[groupTotal];
      groupStarts = new int[groupTotal];

      for (int i = 0; i < groupTotal; i++) {
        String value = (String) chunks.elementAt(i);
        // 按照阅读分组
        // <CHP=title><TITLE=value><IDX=0>
        String chp = DataUtil.extractTagValue(value, "<CHP=>"); // 分组标题
        String title = DataUtil.extractTagValue(value, "<TITLE=>"); // 文件标题
        String indexTag = DataUtil.extractTagValue(value, "<IDX=>"); // 分组标记
        int j = 0;
        if (indexTag != null) {
            try {
              j = Integer.parseInt(indexTag);
            } catch (Exception e) {}
        }

        tmp = "";
        if (title != null) {
            tmp = title;
        }

        if (chp != null) {
          tmp = tmp + chp;
        }

        groupTitles[i] = tmp;

        groupStarts[i] = j;

      }

      // Type 'Z' makes close and loadPageDetails read from lines instead of a reader.
      type = 'Z';
      reader = null;
      this.path = path;
      pageCount = lines.size();
      
      try {
          bufferedReader.close();
          file.close();
      } catch (Exception e) {}

      ready = true;
      indexed = true;
      hasIndex = true;
      timed = true;
      tempText = "";
  }
  
  /**
   * DataUtil pairs of time and line index in the order read, or null when the file had no time
   * tags.
   */
  Vector timeStamps;
  
  // 打开文本格式字典
  private String parseTextFile(String path) {
      
      int n;
      int i;
      
      lines = new Vector();
      Vector chunks = new Vector();
      FileHandler file = new FileHandler();

      LineReader bufferedReader;

      try {
          file.open(path);
          bufferedReader = new LineReader(file.is, 1024);
      } catch (Exception e) {

          file.close();
          type = ' ';
          return "读取文件" + path + "错误!\n" + e.toString();
      }

      // .lrc files start in lyric mode; other text files switch to it at an "<AUDIO>" line.
      if (path.toLowerCase().endsWith(".lrc")) {
          lyricType = 2;
      }
      
      boolean isLrc = path.toLowerCase().endsWith(".lrc");
      
      timeStamps = new Vector();

      i = 0;

      try {
          while (true) {

              String val = bufferedReader.readLine();
              if (val == null) {
                  break;
              }

              if (val.startsWith("<AUDIO>")) {

                  lyricType = 2;
                  continue;

              } else if (lyricType == 2 && val.startsWith("[")) {

                  if ((n = val.indexOf("]", 1)) < 0) {
                      n = val.length();
                  }
                  String time = val.substring(1, n).trim();

                  if (time.length() > 0) {
                      // Bracket content counts as a time only if it contains ':' and starts with a
                      // digit; other bracketed lines are skipped whole, while empty brackets keep
                      // the line unchanged.
                      if (time.indexOf(":") >= 0 && Character.isDigit(time.charAt(0))) {
                          long timeStamp = DataUtil.parseDuration(time);
                          boolean skip = false;
                          if (isLrc) {
                              // 过滤重复时间标签
                              if (timeStamps.size() > 0) {
                                  DataUtil key = (DataUtil) timeStamps.elementAt(timeStamps.size() - 1);
                                  // In .lrc files a time equal to the previous one is not
                                  // recorded, but its text is still added as a line.
                                  if (timeStamp == key.timeMicros) {
                                      skip = true;
                                  }
                              }
                          }
                          if (!skip) {
                              // 收集所有时间标签, 保存在timeStamps
                              timeStamps.addElement(new DataUtil(timeStamp, i));
                          }
                          // Without ']', n equals the length and the text becomes empty.
                          val = n < val.length() ? val.substring(n + 1) : "";
                      } else {
                          // 不是时间标签的行跳过
                          continue;
                      }
                  }
              }

              // <TITLE> and <CHP> start a group and keep their text as a line; <WORDLIST> and
              // <LIST> start a group without adding a line.
              if (val.startsWith("<TITLE>")) {

                  val = val.substring(7, val.length());
                  chunks.addElement("<TITLE=" + val + "><IDX=" + i + ">");

              } else if (val.startsWith("<CHP>")) {

                  val = val.substring(5, val.length());
                  chunks.addElement("<CHP=" + val + "><IDX=" + i + ">");
                  
              } else if (val.startsWith("<WORDLIST>")) {

                  val = val.substring(10, val.length());
                  chunks.addElement("<TITLE=" + val + "><IDX=" + i + ">");
                  continue;

              } else if (val.startsWith("<LIST>")) {

                  val = val.substring(6, val.length());
                  chunks.addElement("<CHP=" + val + "><IDX=" + i + ">");
                  continue;

              }

              if (val.length() == 0) {
                  val = "\n";
              }

              // Wrapping in ORG tags lets loadPageDetails return the text as the original.
              lines.addElement("<ORG>" + val + "<\\ORG>");

              i++;
          }

          groupTotal = chunks.size();
          if (groupTotal > 0) {

              String tmp;
              
              groupTitles = new String[groupTotal];
              groupStarts = new int[groupTotal];

              // 按照分组整理列表
              for (i = 0; i < groupTotal; i++) {
                  String value = (String) chunks.elementAt(i);
                  // 按照阅读分组
                  // <CHP=title><TITLE=value><IDX=0>
                  String chp = DataUtil.extractTagValue(value, "<CHP=>"); // 分组标题
                  String title = DataUtil.extractTagValue(value, "<TITLE=>"); // 文件标题
                  String indexTag = DataUtil.extractTagValue(value, "<IDX=>"); // 分组标记

                  n = 0;
                  if (indexTag != null) {
                      try {
                          n = Integer.parseInt(indexTag);
                      } catch (Exception e) {}
                  }

                  tmp = "";
                  if (title != null) {
                      tmp = title;
                      // With several TITLE groups, the book title ends up as the last one.
                      this.title = title;
                  }

                  if (chp != null) {
                      tmp = tmp + chp;
                  }

                  groupTitles[i] = tmp;

                  groupStarts[i] = n;
              }
          } else {
              // Without groups the title is the last path segment, ignoring one trailing '/':
              // "/books/a.txt" gives lastIndexOf('/', 11) = 6 and "a.txt".
              String filename = path;
              n = filename.length();
              if (n <= 1) {
                  title = filename;
              } else {
                  if (filename.charAt(n - 1) == '/') {
                      n--;
                  }
                  title = filename.substring(filename.lastIndexOf('/', n - 1) + 1, n);
              }
          }

          type = 'b';
          reader = null;
          this.path = path;
          pageCount = lines.size();
          
      } catch (OutOfMemoryError e) {
          // On running out of memory the message is returned before ready and loaded are set.
          return "读取文件" + path + "时内存不够!\n" + e.toString();
      }

      try {
          bufferedReader.close();
          file.close();
      } catch (Exception e) {}

      ready = true;
      indexed = false;
      hasIndex = false;

      if (lyricType > 0) {
          timed = true;
      } else {
          timed = false;
      }
      
      loaded = true;
      tempText = "";

      // hasEntries is set only when the text declared groups.
      if (groupTotal > 0) {
        hasEntries = true;
      }
      
      // Afterwards the time lookups below need a non-null, non-empty list; only getNextTime checks
      // for null.
      if (timeStamps.size() == 0) {
          timeStamps = null;
      }

      return null;
  }

  // 查找时间所在行的索引
  final int lookupIndexByTime(long time) {

      int pos = timeStamps.size() - 1, line, i;

      for (i = 0; i < timeStamps.size(); i++) {
          DataUtil key = (DataUtil) timeStamps.elementAt(i);
          if (time >= key.timeMicros) {
              continue;
          }
          if (i == 0) {
              pos = 0;
          } else {
              pos = i - 1;
          }
          break;
      }

      line = ((DataUtil) timeStamps.elementAt(pos)).index;

      return line;
  }
  
  final long getTimeOfIndex(int idx) {
      
      DataUtil key;
      int i;
      
      // Returns the time of the entry at idx or of the nearest earlier one. With lines [0,3,7] and
      // times [0,5000,9000]: idx 5 gives 5000, while idx 8, past the last entry's line, gives 0.
      for (i = 0; i < timeStamps.size(); i++) {
          
          key = (DataUtil) timeStamps.elementAt(i);
          if (idx == key.index) {
              return key.timeMicros;
          }
          if (idx < key.index) {
              if (i > 0) {
                  key = (DataUtil) timeStamps.elementAt(i - 1);
              }
              return key.timeMicros;
          }
      }
      
      return 0;
  }
  
  final long getNextTime(int idx) {
      
      DataUtil key;
      int i;
      
      if (timeStamps != null) {
          // First entry on a later line: idx 3 gives 9000, idx 7 gives -1.
          for (i = 0; i < timeStamps.size(); i++) {

              key = (DataUtil) timeStamps.elementAt(i);
              if (idx < key.index) {
                  return key.timeMicros;
              }
          }
      }
      
      return -1;
  }
  
  final int getStartLine(int idx) {
      
      // Returns the first line of the timed span holding idx, using the same scan as
      // lookupIndexByTime but by line: with lines [0,3,7], idx 5 gives 3 and idx 9 gives 7.
      int pos = timeStamps.size() - 1, line, i;

      for (i = 0; i < timeStamps.size(); i++) {
          DataUtil key = (DataUtil) timeStamps.elementAt(i);
          if (idx >= key.index) {
              continue;
          }
          if (i == 0) {
              pos = 0;
          } else {
              pos = i - 1;
          }
          break;
      }

      line = ((DataUtil) timeStamps.elementAt(pos)).index;

      return line;
  }
  
  final int getEndLine(int idx) {
      
      // The span ends just before the next entry's line, or at the last line when none follows:
      // with lines [0,3,7], idx 5 gives 6.
      int pos = -1, line, i;

      for (i = 0; i < timeStamps.size(); i++) {
          DataUtil key = (DataUtil) timeStamps.elementAt(i);
          if (idx < key.index) {
              pos = i;
              break;
          }
      }

      if (pos >= 0) {
          line = ((DataUtil) timeStamps.elementAt(pos)).index - 1;
      } else {
          line = lines.size() - 1;
      }
      
      return line;
  }
  
  final int getLineTwoBack(int idx) {
      
      // One entry earlier than getStartLine, clamped at the first entry: with lines [0,3,7], idx 5
      // gives 0 and idx 9 gives 3.
      int pos = timeStamps.size() - 2, line, i;
      
      if (pos < 0) {
          pos = 0;
      }

      for (i = 0; i < timeStamps.size(); i++) {
          DataUtil key = (DataUtil) timeStamps.elementAt(i);
          if (idx >= key.index) {
              continue;
          }
          if (i < 2) {
              pos = 0;
          } else {
              pos = i - 2;
          }
          break;
      }

      line = ((DataUtil) timeStamps.elementAt(pos)).index;

      return line;
  }
  
  final int getLineOfIndex(int idx) {

      DataUtil key;
      int i;
      
      i = timeStamps.size() - 1;
      // Returns the line of the first entry after idx, or of the last entry if none: with lines
      // [0,3,7], idx 5 gives 7 and idx 9 also gives 7.
      for (int pos = 0; pos < timeStamps.size(); pos++) {

          key = (DataUtil) timeStamps.elementAt(pos);
          if (idx < key.index) {
              i = pos;
              break;
          }
      }

      return ((DataUtil) timeStamps.elementAt(i)).index;
  }

  /**
   * Tagged strings, one per page, for .mbk and text books; binary books decode pages from the
   * reader instead.
   */
  Vector lines;
  
  /**
   * Set here only for audio paths.
   */
  public String mediaPath;

  public int currentPage;
  public int defaultPage;
  public int pageMark;

}
