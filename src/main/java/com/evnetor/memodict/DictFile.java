/*
 * Loads one dictionary, lyric, subtitle or lesson file and then acts as both its data model and a
 * reading cursor. The constructor picks a loader by extension. .txt/.lrc, .srt and .mbk are parsed
 * into tagged text records in lineList, audio files only record their path, and any other file
 * goes through DictReader, whose byte buffer stays open so records are decoded on demand.
 * lookupWord, loadEntry, loadText and loadLineFields decode a record into the current* and line
 * fields, which callers read right after the call. The time lookups use timeStamps, which only
 * loadLrc fills, and findChapterIndex maps a record index to a chapter through chapterIndexes.
 */
package com.evnetor.memodict;

import java.util.Vector;

// 词典数据文件的读取与管理操作
public final class DictFile {

	/**
	 * Set only for reader-backed files; the text loaders set it to null and audio files never
	 * create one.
	 */
	public DictReader dataReader = null;

	// 文件类型：B/b/W/Z为可浏览的文件，a为音频文件，' '表示读取失败
	public char fileType;

	// 词条数
	public int entryCount;

	// 词典的章节信息
	int chapterCount;
	/**
	 * Parallel to chapterIndexes, which holds each chapter's first record index; findChapterIndex
	 * scans it in order, so the starts are expected to ascend.
	 */
	String[] chapterTitles;
	int[] chapterIndexes;

	// 当前所选择的行
	public int selectedIndex;

	// 当前所展示的记录行
	public int currentIndex;

	/**
	 * True for reader-backed, .srt and .mbk files; loadLrc sets it to false.
	 */
	public boolean showsTranslation;

	public String durationText;

	/**
	 * Set only at the end of a successful load, so it stays false when the reader or a text loader
	 * fails.
	 */
	public boolean isReady;

	/**
	 * Set by loadSrt and loadLrc; together with fileType 'Z' it sends release and loadLineFields
	 * to the lineList path instead of the reader.
	 */
	private boolean loaded;

	/**
	 * 词典文件的默认标题
	 */
	String defaultTitle;

	// 时间码与行号的对应表
	Vector timeStamps;

	// 章节内容是否可用
	boolean hasContent;

	public String filePath;

	/**
	 * 构造函数：读取和验证文件的数据
	 */
	public DictFile(String pathName) {

		// The extension test ignores case, but each loader still gets the path as given.
		String p = pathName.toLowerCase();

		if (p.endsWith(".txt") || p.endsWith(".lrc")) {
			this.loadLrc(pathName);
			return;
		}

		if (p.endsWith(".srt")) {
			this.loadSrt(pathName);
			return;
		}

		if (p.endsWith(".mbk")) {
			this.loadMbkFile(pathName);
			return;
		}

		// 数字音频文件
		if (p.endsWith(".mp3") || p.endsWith(".amr") || p.endsWith(".wav") || p.endsWith(".aac")) {
			// Audio files get no reader, no lineList and no chapters; only the path fields and
			// type 'a' are set.
			this.filePath = pathName;
			this.audioPath = pathName;
			this.fileType = 'a';
			this.containsAudio = true;
			return;
		}

		this.filePath = pathName;

		this.dataReader = new DictReader(this.filePath);
		// A null result means success; any other value is the error text kept in errorText.
		String msg = this.dataReader.load(true);
		if (msg != null) {
			// 如果有异常，则记录错误信息并返回
			if (this.dataReader != null) {
				this.dataReader.close();
				this.dataReader = null;
			}
			this.fileType = ' ';
			this.entryCount = 0;
			this.errorText = msg;
			return;
		}

		this.entryCount = this.dataReader.recordCount;
		// The reader's type value becomes fileType, and later branches test it for 'B', 'b' and
		// 'W'.
		this.fileType = (char) this.dataReader.type;

		// 获得文件的标题
		if (this.dataReader.titleData != null) {
			// The title string is read starting at offset 2 of titleData.
			this.defaultTitle = ByteUtil.readString(this.dataReader.titleData, 2);
		} else {
			this.defaultTitle = "";
		}

		// Every decoder writes into this buffer from index 0, so the decoded fields of one record
		// must fit in 16384 chars together.
		try {
			// 新建用于读取数据的缓冲区
			this.charBuffer = new char[0x4000]; // 16K
		} catch (OutOfMemoryError e) {
			this.charBuffer = null;
			this.dataReader.close();
			this.dataReader = null;
			this.fileType = ' ';
			this.entryCount = 0;
			MemoDict.log("[mdo]"); // out of memory
			this.errorText = e.toString();
			return;
		}

		this.flagOne = false;
		this.containsAudio = false;

		// Flag bit 0x20 sets flagOne and bit 0x40 sets containsAudio; both bits and the chapter
		// table are read only for these three types.
		if (this.fileType == 'B' || this.fileType == 'b' || this.fileType == 'W') {
			if ((this.dataReader.flags & 0x20) != 0) {
				this.flagOne = true;
			}

			if ((this.dataReader.flags & 0x40) != 0) {
				this.containsAudio = true;
			}

			// 解析该词典文件的章节标题信息
			this.parseChapters();
		}

		this.isReady = true;

		this.showsTranslation = true;

		this.hasContent = true;

		this.durationText = "";
		return;
	}

	/**
	 * 词典文件释放
	 */
	public final void release() {
		// Text-based files only drop their line list, while reader-backed files close the reader
		// and free the buffer. An audio file takes the else branch with a null reader, so nothing
		// is closed.
		this.chapterTitles = null;
		this.chapterIndexes = null;
		if (this.fileType == 'Z' || this.loaded) {
			this.lineList = null;
		} else {
			if (this.dataReader != null)
				this.dataReader.close();
			this.charBuffer = null;
		}
	}

	// 在词典中查询一个单词，如果不存在则返回最相近的单词所在的位置
	// 并将当前阅读指针设置为该位置
	public final int lookupWord(String w0) {
		// Two-stage binary search: it first finds a block in the sorted indexWords, then searches
		// the records inside that block by loading each probe with loadText.
		String lowerWord = w0.toLowerCase();
		int h, l, m, r;
		l = 0;
		h = this.dataReader.indexCount - 1;
		while (true) {
			// With indexWords ["b","d","f","h"] and the word "e": m=1 gives l=1, m=2 gives h=2,
			// and since "e" is greater than "d" the result is l=2.
			m = (l + h) >> 1;
			r = lowerWord.compareTo(this.dataReader.indexWords[m]);
			if (r < 0) {
				h = m;
			} else {
				l = m;
			}
			if (l == h) {
				break;
			}
			if (l + 1 == h) {
				// 如果当前字符和l相等，取l否则取h
				if (lowerWord.compareTo(this.dataReader.indexWords[l]) > 0) {
					l = h;
				}
				break;
			}
		}

		// 在前后两个索引之间找匹配的词条
		int n, n1, n2;
		// Block l covers records from indexPositions[l-1] up to indexPositions[l]-1, and block 0
		// starts at record 0.
		if (l == 0) {
			n2 = this.dataReader.indexPositions[0] - 1;
			n = n2;
			n1 = 0;
		} else {
			n2 = this.dataReader.indexPositions[l] - 1;
			n1 = this.dataReader.indexPositions[l - 1];
			n = n2;
		}

		String sPrev, sNext;
		sPrev = "";
		sNext = "";
		// Each probe leaves currentText at the probed record; sPrev and sNext keep the last texts
		// found below and above the word.
		while (true) {
			m = (n1 + n) >> 1;
			this.loadText(m);
			r = lowerWord.compareTo(this.currentText.toLowerCase());
			if (r < 0) {
				n = m;
				sNext = this.currentText;
			} else {
				n1 = m;
				sPrev = this.currentText;
			}
			if (n1 == n) {
				break;
			}
			// If the last probe was below the word, the upper record wins. Otherwise the first
			// letters decide: for the query "cab" with sPrev "byte" and sNext "cabin", 'b' differs
			// from 'c', so the "cabin" record is returned.
			if (n1 + 1 == n) {
				if (r > 0) {
					n1 = n;
				} else if (sPrev.length() > 0 && sNext.length() > 0) {
					// 前一词条的首字母与查询词不同时取后一词条
					char b1 = Character.toLowerCase(sPrev.charAt(0));
					char b2 = Character.toLowerCase(w0.charAt(0));
					if (b1 != b2) {
						n1 = n;
					}
				}
				break;
			}
		}
		if (n1 != m) {
			this.loadText(n1); // 否则文本内容和查询的结果就不一致了
		}
		return n1;
	}

	// 解密记录中的一个字节
	private int decryptByte(int i, int j) {
		// i is the record's start and j the absolute byte position; each byte is XORed with its
		// offset inside the record and then with 0x69. For example, 0x41 at offset 3 gives 0x42,
		// then 0x2B.
		byte byte1 = this.dataReader.data[j];
		int k = byte1 < 0 ? byte1 + 256 : byte1;
		k ^= j - i;
		k ^= 0x69;
		k &= 0xff;
		return k;
	}

	// 将两字节编码还原为字符
	private static int decodeChar(int i, int j) {
		// Callers pass a first byte of 0x80 or more, so the high byte 0x80..0xFF becomes
		// 0x20..0x9F. For example, 0x87 0x00 gives 0x2700, which is remapped to 0x0000, and 0xB0
		// 0xA1 gives 0x50A1 unchanged.
		if (i < 0) {
			i += 256;
		}
		if (j < 0) {
			j += 256;
		}
		i = ((i - 128 + 32) << 8) + j;
		if (i >= 0x2700 && i < 0x3000) {
			i -= 0x2700;
		} else if (i >= 0x3400 && i < 0x4E00) {
			i += 0xe700;
			i -= 0x3400;
		}
		return i;
	}

	// 读取词条的文字、笔记和详解字段
	public final synchronized void loadEntry(int ix) {
		// Reads three fields in a row (text, note, detail) into one buffer at growing offsets. In
		// version 1 and below the text starts with a character count; every other field ends with
		// a zero byte.
		this.dataReader.seek(ix);
		int p1 = this.dataReader.position;
		int p2 = 0;
		int c2 = 0;
		int cc = 0;
		int ct = 0;
		int ig = 0;
		int cr = 0;

		try {
			// 读取词条字段
			c2 = 0;
			if (this.dataReader.version <= 1) {
				// 首字节为字符数
				int i;
				p2 = this.dataReader.data[p1++];
				for (ig = 0; ig < p2; ig++) {
					i = this.dataReader.data[p1++];
					if (i < 0) {
						i += 256;
						i = decodeChar(i, this.dataReader.data[p1++]);
					}
					System.out.println(c2 + " " + i + " " + (char) i);
					this.charBuffer[c2++] = (char) i;
				}
			} else {
				byte byte2;
				while ((byte2 = this.dataReader.data[p1++]) != 0) {
					p2 = byte2;
					if (p2 < 0) {
						p2 += 256;
						p2 = decodeChar(p2, this.dataReader.data[p1++]);
					}
					this.charBuffer[c2++] = (char) p2;
				}
			}
			// The note is decoded right after the text in the same buffer, starting at index cc.
			this.currentText = new String(this.charBuffer, 0, c2);

			// 读取笔记内容
			cc = c2;
			while ((p2 = this.dataReader.data[p1++]) != 0) {
				if (p2 < 0) {
					p2 = decodeChar(p2, this.dataReader.data[p1++]);
				}
				this.charBuffer[c2++] = (char) p2;
			}
			this.currentNote = new String(this.charBuffer, cc, c2 - cc);

			// 读取词典内容
			ct = c2;
			// Positive bytes are single characters; a negative byte starts a two-byte character,
			// decoded inline with the same arithmetic as decodeChar.
			while ((p2 = this.dataReader.data[p1++]) != 0) {
				if (p2 > 0) {
					this.charBuffer[c2++] = (char) p2;
					continue;
				}
				p2 += 256;
				ig = this.dataReader.data[p1++];
				if (ig < 0) {
					ig += 256;
				}
				cr = p2 - 128;
				cr += 32;
				cr <<= 8;
				cr += ig;
				if (cr >= 0x2700 && cr < 0x3000) {
					cr -= 0x2700;
				} else if (cr >= 0x3400 && cr < 0x4E00) {
					// 映射到0xE700起的区域
					cr += 0xe700;
					cr -= 0x3400;
				}
				this.charBuffer[c2++] = (char) cr;
			}
			this.currentDetail = new String(this.charBuffer, ct, c2 - ct);

			// 如果存在html方式编码，进行解码处理
			if ((this.dataReader.flags & 0x10) == 16) {
				this.currentDetail = decodeHtml(this.currentDetail);
			}
		} catch (Exception e) {
			// Any decoding exception, such as running past the data or the buffer, blanks all
			// three fields so callers never see a partial entry.
			MemoDict.log("rl", e);
			this.currentText = "";
			this.currentNote = "";
			this.currentDetail = "";
		}

		return;
	}

	// 读取当前条目的文本字段
	public final synchronized void loadText(int ix) {
		// Decodes only the first field of the record; lookupWord calls this for every probe.
		// Unlike loadEntry it has no exception handler.
		int i1;
		int l1, p1, p2, c2, ig;

		this.dataReader.seek(ix);

		p1 = this.dataReader.position;
		p2 = 0;
		c2 = 0;
		ig = 0;
		i1 = 0;
		l1 = 0;

		if (this.dataReader.version <= 1) {
			// 首字节为字符数
			p2 = this.dataReader.data[p1++];
			for (ig = 0; ig < p2; ig++) {
				i1 = this.dataReader.data[p1++];
				if (i1 >= 0) {
					this.charBuffer[c2++] = (char) i1;
				} else {
					l1 = this.dataReader.data[p1++];
					this.charBuffer[c2++] = (char) decodeChar(i1, l1);
				}
			}
		} else {
			byte b2;
			// 读取到\0为止
			while ((b2 = this.dataReader.data[p1++]) != 0) {
				i1 = b2;
				if (i1 >= 0) {
					this.charBuffer[c2++] = (char) i1;
				} else {
					l1 = this.dataReader.data[p1++];
					this.charBuffer[c2++] = (char) decodeChar(i1, l1);
				}
			}
		}

		if (c2 == 0) {
			this.currentText = "";
		} else {
			this.currentText = new String(this.charBuffer, 0, c2);
		}
		return;
	}

	public final void setCurrentIndex(int value) {
		this.currentIndex = value;
	}

	public final int getCurrentIndex() {
		return this.currentIndex;
	}

	public final void setSelectedIndex(int value) {
		this.selectedIndex = value;
	}

	public final int getSplitIndex() {
		int idx = 0;

		// Gives splitIndex only for 'b' files while isReady is false and both flagOne and hasSplit
		// are set; every other case returns 0.
		if (this.fileType == 'b') {
			if (!this.isReady) {
				if (this.flagOne && this.hasSplit) {
					idx = this.splitIndex;
				} else {
					idx = 0;
				}
			}
		}
		return idx;
	}

	public final int getEntryCount() {
		// For a ready 'b' file with flagOne and a split chapter, the visible count stops at the
		// split: entryCount 500 and splitIndex 300 give 300.
		int idx = this.entryCount;

		if (this.fileType == 'b') {
			if (this.isReady && this.flagOne && this.hasSplit) {
				idx = this.splitIndex;
			}
		}
		return idx;
	}

	/**
	 * 对HTML格式的数据进行解码：去掉标记，<br>换行，转换音标和转义字符
	 *
	 * @param s
	 * @return
	 */
	private static String decodeHtml(String s) {
		// Two passes. The first removes tags, turns <br> into a newline, converts text after a
		// phonetic-marker tag with MemoDict.convertPhonetic and cuts the string at a '<' with no
		// closing '>'. The second replaces three entities.
		int i0, i1, i2, i3;

		i0 = 0;
		// i0 is where the search resumes; after a tag is removed the text shifts left, so the scan
		// resumes at the same index i1.
		while (i0 < s.length() && (i1 = s.indexOf('<', i0)) >= 0) {
			i2 = s.indexOf('>', i1 + 1);
			if (i2 < 0) {
				s = s.substring(0, i1);
				break;
			}
			String s1 = s.substring(i1 + 1, i2);
			if (s1.toLowerCase().compareTo("br") == 0) {
				s = s.substring(0, i1) + "\n" + s.substring(i2 + 1, s.length());
				i0 = i1 + 1;
				continue;
			}
			if (s1.indexOf("Kingsoft Phonetic") >= 0) {
				// The converted span runs to the next '<'; if there is none, only the tag is
				// dropped and scanning stops.
				i3 = s.indexOf('<', i2 + 1);
				if (i3 < 0) {
					s = s.substring(0, i1) + s.substring(i2 + 1, s.length());
					break;
				}
				String s2 = MemoDict.convertPhonetic(s.substring(i2 + 1, i3));
				s = s.substring(0, i1) + s2 + s.substring(i3, s.length());
				i0 = i1 + s2.length() - 1;
				continue;
			}
			s = s.substring(0, i1) + s.substring(i2 + 1, s.length());
			i0 = i1;
		}

		// 处理转义字符
		// &gt;代替>，&lt;代替<，&amp;代替&
		i0 = 0;
		// Only gt, lt and amp are replaced. Because scanning resumes after the inserted character,
		// "&amp;lt;" becomes "&lt;" and not "<".
		while (i0 < s.length() && (i1 = s.indexOf('&', i0)) >= 0 && (i2 = s.indexOf(';', i1 + 1)) >= 0) {
			String s1 = s.substring(i1 + 1, i2);
			if (s1.compareTo("gt") == 0) {
				s = s.substring(0, i1) + ">" + s.substring(i2 + 1, s.length());
				i0 = i1 + 1;
				continue;
			}
			if (s1.compareTo("lt") == 0) {
				s = s.substring(0, i1) + "<" + s.substring(i2 + 1, s.length());
				i0 = i1 + 1;
				continue;
			}
			if (s1.compareTo("amp") == 0) {
				s = s.substring(0, i1) + "&" + s.substring(i2 + 1, s.length());
				i0 = i1 + 1;
				continue;
			}
			i0 = i2 + 1;
		}

		return s;
	}

	/**
	 * Set only when the path is an audio file.
	 */
	public String audioPath;

	String currentText;

	String currentNote;

	String currentDetail;

	/**
	 * Allocated only for reader-backed files; the text loaders never create it.
	 */
	private char[] charBuffer;

	/**
	 * Record index where the last titled chapter after the first one starts, in a 'b' reader file.
	 */
	public int splitIndex;

	// 文件格式标记，.lrc文件或含<AUDIO>行时为2
	public byte format;

	public int repeatMode;

	public int lineCount;

	/**
	 * 文件标志位0x20
	 */
	boolean flagOne;

	/**
	 * 该变量指向词典文件是否包含音频
	 */
	boolean containsAudio;

	/**
	 * For text-based formats, one string per record holding tags such as <TIME=...>, <ORG> and
	 * <TRL>.
	 */
	Vector lineList;

	/**
	 * 分割处的章节号
	 */
	int splitPage;

	boolean hasSplit;

	/**
	 * 读取文件时出现的错误信息
	 */
	public String errorText = null;

	// 根据播放时间查找对应的行
	final int findLineByTime(long l) {
		int i = this.timeStamps.size() - 1;

		for (int k = 0; k < this.timeStamps.size(); k++) {
			if (l >= ((ByteUtil) this.timeStamps.elementAt(k)).time) {
				continue;
			}
			if (k == 0) {
				i = 0;
			} else {
				i = k - 1;
			}
			break;
		}
		return ((ByteUtil) this.timeStamps.elementAt(i)).lineIndex;
	}

	final long getTimeForIndex(int i) {
		// Time of the stamp on line i, or of the stamp before it when i falls between stamps. With
		// the stamps above, i=5 gives 5000, and i past the last stamped line gives 0.
		for (int count = 0; count < this.timeStamps.size(); count++) {
			ByteUtil dl = (ByteUtil) this.timeStamps.elementAt(count);
			if (i == dl.lineIndex) {
				return dl.time;
			}
			if (i < dl.lineIndex) {
				if (count > 0) {
					dl = (ByteUtil) this.timeStamps.elementAt(count - 1);
				}
				return dl.time;
			}
		}
		return 0;
	}

	// 查找该行之后下一个时间码的时间
	final long findTimeAfterIndex(int i) {
		// First stamp time on a later line, or -1 when there is none or the list is null.
		if (this.timeStamps != null) {
			for (int j = 0; j < this.timeStamps.size(); j++) {
				ByteUtil dl = (ByteUtil) this.timeStamps.elementAt(j);
				if (i < dl.lineIndex) {
					return dl.time;
				}
			}
		}
		return -1;
	}

	final int findPrevIndex(int i) {
		int j = this.timeStamps.size() - 1;

		for (int k = 0; k < this.timeStamps.size(); k++) {
			if (i >= ((ByteUtil) this.timeStamps.elementAt(k)).lineIndex) {
				continue;
			}
			if (k == 0) {
				j = 0;
			} else {
				j = k - 1;
			}
			break;
		}
		return ((ByteUtil) this.timeStamps.elementAt(j)).lineIndex;
	}

	final int findEndIndex(int i) {
		// Last line of the segment that contains i: the next stamp's line minus one (i=5 gives 6),
		// or the last list line when no stamp follows.
		int k = -1;
		for (int j = 0; j < this.timeStamps.size(); j++) {
			if (i >= ((ByteUtil) this.timeStamps.elementAt(j)).lineIndex) {
				continue;
			}
			k = j;
			break;
		}
		if (k >= 0) {
			return ((ByteUtil) this.timeStamps.elementAt(k)).lineIndex - 1;
		}
		return this.lineList.size() - 1;
	}

	final int findIndexTwoBack(int i) {
		int i2 = this.timeStamps.size() - 2;
		if (i2 < 0) {
			i2 = 0;
		}
		int j = 0;
		while (j < this.timeStamps.size()) {
			if (i >= ((ByteUtil) this.timeStamps.elementAt(j)).lineIndex) {
				j++;
			} else if (j < 2) {
				i2 = 0;
				break;
			} else {
				i2 = j - 2;
				break;
			}
		}
		return ((ByteUtil) this.timeStamps.elementAt(i2)).lineIndex;
	}

	final int findNextTagIndex(int i) {
		// Line of the first stamp after i, or the last stamp's line when none follows; i=5 gives 7
		// and i=8 also gives 7.
		int j = this.timeStamps.size() - 1;
		for (int k = 0; k < this.timeStamps.size(); k++) {
			if (i >= ((ByteUtil) this.timeStamps.elementAt(k)).lineIndex) {
				continue;
			}
			j = k;
			break;
		}
		return ((ByteUtil) this.timeStamps.elementAt(j)).lineIndex;
	}

	/**
	 * 读取当前条目的各个字段
	 */
	public final synchronized void loadLineFields(int offset) {
		// All six fields are cleared first, so any field missing from the record stays null.
		this.timeLabel = null;
		this.originalText = null;
		this.originalLine = null;
		this.translatedLine = null;
		this.highlightText = null;
		this.extraText = null;

		// 二进制词典直接解密读取记录数据
		if ((this.fileType != 'Z') && !this.loaded) {
			this.dataReader.seek(offset);

			int p0 = this.dataReader.position;
			int p1 = this.dataReader.position;
			int p2;
			int i;

			try {
				// A record is a run of fields, each a type byte followed by zero-terminated
				// characters. Every byte is decrypted relative to the record start p0, and the
				// loop stops once recordLength bytes are consumed.
				while (p1 - this.dataReader.position < this.dataReader.recordLength) {
					int fieldType = this.decryptByte(p0, p1++);
					p2 = 0;
					while ((i = this.decryptByte(p0, p1++)) != 0) {
						if (i >= 0x80) {
							i = decodeChar(i, this.decryptByte(p0, p1++));
						}
						this.charBuffer[p2++] = (char) i;
					}
					String s = new String(this.charBuffer, 0, p2);
					// Field types 5 to 9 and 11 are kept; any other type is decoded and dropped.
					switch (fieldType) {
					case 5:
						this.timeLabel = s;
						break;
					case 6:
						this.originalText = s;
						break;
					case 7:
						// 'b' files indent the original and translated lines by two spaces.
						if (this.fileType == 'b') {
							this.originalLine = "  " + s;
						} else {
							this.originalLine = s;
						}
						break;
					case 8:
						if (this.fileType == 'b') {
							this.translatedLine = "  " + s;
						} else {
							this.translatedLine = s;
						}
						break;
					case 9:
						this.highlightText = s;
						break;
					case 11:
						this.extraText = s;
						break;
					}
				}
			} catch (Exception e) {
				// The error is only logged; fields decoded before the failure keep their values.
				MemoDict.log("rwi", e);
			}
			return;
		}

		// 文本文件从行列表中取出各字段
		if (offset >= this.lineList.size()) {
			return;
		}
		String sNotation;

		sNotation = (String) this.lineList.elementAt(offset);
		this.timeLabel = ByteUtil.getTag(sNotation, "<TIME=>");
		this.originalLine = ByteUtil.getTag(sNotation, "<ORG>");
		this.translatedLine = ByteUtil.getTag(sNotation, "<TRL>");
		this.extraText = ByteUtil.getTag(sNotation, "<EXT>");
		this.highlightText = ByteUtil.getTag(sNotation, "<HLT>");
	}

	String timeLabel;

	String originalText;

	String originalLine;

	String translatedLine;

	String highlightText;

	String extraText;

	/**
	 * 读取一个.mbk文件
	 * 
	 * @param fileName
	 */
	private void loadMbkFile(String fileName) {
		String s, s0, s1;
		int ci, ck;
		// Groups lines into records that end at a blank line, a title line or the end of the file.
		// Records with a <TIME= tag become lines; the others become chapters tagged <IDX=ck>,
		// where ck is the index the next timed record will get.
		FileSource fr = new FileSource();
		LineReader lr;
		Vector tmp;
		boolean recordEnds;

		this.lineList = new Vector();
		tmp = new Vector();

		try {
			fr.open(fileName);
			lr = new LineReader(fr.input, 1024);
		} catch (Exception e) {
			fr.close();
			// On an open failure only the type is set to ' '; the constructor then returns with no
			// lines and isReady false.
			this.fileType = ' ';
			return;
		}

		ck = 0;
		StringBuffer sb = new StringBuffer();

		while (true) {
			s = lr.readLine();
			s0 = (s != null ? s : "");
			// 遇到空行、标题行或文件结束时结束当前记录
			recordEnds = false;
			if (s == null) {
				recordEnds = true;
			} else if (s.length() == 0) {
				recordEnds = true;
			} else if (s.indexOf("<TITLE=") >= 0) {
				// A title line is appended to the current record before ending it, so the title
				// stays with the lines above it.
				sb.append(s0);
				recordEnds = true;
			}
			if (recordEnds) {
				s0 = sb.toString();
				// 没有时间码的记录作为章节信息
				if (s0.indexOf("<TIME=") < 0) {
					tmp.addElement(s0 + "<IDX=" + ck + ">");
				} else {
					this.lineList.addElement(s0);
					ck++;
				}
				// 如果文件读取完了，则跳出大循环
				if (s == null) {
					break;
				}
				sb = new StringBuffer();
			} else {
				if (sb.length() != 0) {
					sb.append("\n");
				}
				sb.append(s0);
			}
		}

		// 将每条记录的结束时间设为下一条带时间码记录的起始时间
		int t1 = -1, k1;

		// Turns each timed record's <TIME=a> into <TIME=a-b>, where b is the start of the next
		// timed record. For example, 00:01 and 00:05 make the first <TIME=00:01-00:05>; the last
		// timed record keeps a single time.
		for (ci = 0; ci < this.lineList.size(); ci++) {
			s0 = (String) this.lineList.elementAt(ci);
			s1 = ByteUtil.getTag(s0, "<TIME=>");
			if (s1 != null && s1.length() != 0) {
				if (t1 < 0) {
					t1 = ci;
				} else {
					s = (String) this.lineList.elementAt(t1);
					// k1 points just past "<TIME=" and k2 at its closing '>', so the rebuilt
					// string keeps the text on both sides.
					k1 = s.indexOf("<TIME=");
					k1 += 6;
					int k2 = s.indexOf(">", k1);
					String s2 = ByteUtil.getTag(s, "<TIME=>");
					String s3 = s.substring(0, k1) + s2 + "-" + s1 + s.substring(k2, s.length());
					this.lineList.setElementAt(s3, t1);
					t1 = ci;
				}
			}
		}

		// 去掉最后的<EOS>记录
		if (this.lineList.size() > 0) {
			// Only the final record is checked for an <EOS=...> tag.
			s1 = ByteUtil.getTag((String) this.lineList.elementAt(this.lineList.size() - 1), "<EOS=>");
			if (s1 != null) {
				this.lineList.removeElementAt(this.lineList.size() - 1);
			}
		}

		// 导入章节标题的信息
		this.chapterCount = tmp.size();
		this.chapterTitles = new String[this.chapterCount];
		this.chapterIndexes = new int[this.chapterCount];

		int iIdx;
		for (iIdx = 0; iIdx < this.chapterCount; iIdx++) {
			s = (String) tmp.elementAt(iIdx);
			String sChpTag = ByteUtil.getTag(s, "<CHP=>"); // 章标识
			String sChpTitle = ByteUtil.getTag(s, "<TITLE=>"); // 章标题
			String sChpIdx = ByteUtil.getTag(s, "<IDX=>");
			ck = 0;
			if (sChpIdx != null) {
				try {
					ck = Integer.parseInt(sChpIdx);
				} catch (Exception e) {
				}
			}

			String sChpName = "";
			if (sChpTitle != null) {
				sChpName = sChpTitle;
			}
			if (sChpTag != null) {
				sChpName += sChpTag;
			}
			this.chapterTitles[iIdx] = sChpName;
			this.chapterIndexes[iIdx] = ck;
		}

		// This format gets type 'Z' but leaves loaded false; release and loadLineFields still take
		// the lineList path because they test for 'Z'.
		this.fileType = 'Z';
		this.dataReader = null;
		this.filePath = fileName;
		this.entryCount = this.lineList.size();

		try {
			lr.close();
			fr.close();
		} catch (Exception e) {
		}

		this.isReady = true;
		this.showsTranslation = true;
		this.flagOne = true;
		this.containsAudio = true;

		this.durationText = "";
		return;
	}

	/**
	 * Needs every record to carry <TIME=from-to>. A record whose start is not later than the
	 * previous start is removed, and the same index is checked again. Otherwise the previous
	 * record's end becomes this start, so 00:01.000-00:03.000 followed by 00:02.500-... ends at
	 * 00:02.500.
	 */
	private void mergeTimeTags() {
		String str1, str2;
		String s, sNext;
		int iStart, iEnd;
		long entryStart;

		int idx = 1;
		while (idx < this.lineList.size()) {
			// 当前记录的起始时间要大于前一条的起始时间，否则删除
			str1 = (String) this.lineList.elementAt(idx);

			iStart = str1.indexOf("<TIME=");
			iEnd = str1.indexOf("-", iStart + 6);
			sNext = str1.substring(iStart + 6, iEnd);

			entryStart = ByteUtil.parseTime(sNext);

			// 取得前一条记录的起始时间
			str2 = (String) this.lineList.elementAt(idx - 1);

			iStart = str2.indexOf("<TIME=");
			iEnd = str2.indexOf("-", iStart + 6);
			int iEnd2 = str2.indexOf(">", iEnd + 1);
			s = str2.substring(iStart + 6, iEnd);

			long prevStart = ByteUtil.parseTime(s);

			if (entryStart <= prevStart) {
				this.lineList.removeElementAt(idx);
			} else {
				// 前一条的结束时间改为当前记录的起始时间
				s = str2.substring(0, iEnd + 1) + sNext + str2.substring(iEnd2);
				this.lineList.setElementAt(s, idx - 1);
				idx++;
			}
		}
	}

	/**
	 * 将.srt文件转换成词典对象
	 * 
	 * @param fileName
	 * @return 错误信息，成功时为null
	 */
	private String loadSrt(String fileName) {
		// Returns an error message or null, but the constructor ignores the result and this method
		// never sets errorText.
		FileSource fr = new FileSource();
		LineReader lr;
		int iStatus = 0;
		String sLine;
		int iStart, iOffset;
		String sFrom, sTo;
		String sTime0 = "", sOrg = "", sTL = "";
		Vector tmp;

		this.lineList = new Vector();
		tmp = new Vector();

		try {
			fr.open(fileName);
			lr = new LineReader(fr.input, 1024);
		} catch (Exception e) {
			fr.close();
			this.fileType = ' ';
			return "读取文件" + fileName + "错误!\n" + e.toString();
		}

		this.timeStamps = null;
		iOffset = 0;

		try {
			while ((sLine = lr.readLine()) != null) {
				if (iStatus == 0) {
					if (sLine.length() == 0) {
						continue;
					}
					// State 0 waits for a line with "-->" after column 0. State 1 turns it into a
					// time tag. State 2 collects text until a blank line or the file's end, which
					// adds the entry.
					iOffset = sLine.indexOf("-->");
					// A line whose "-->" is missing or at column 0, such as a cue number, is
					// skipped.
					if (iOffset <= 0) {
						continue;
					}
					iStatus = 1;
				}
				if (iStatus == 1) {
					// The timing line is handled in the same pass that detected it: "00:00:01,500
					// --> 00:00:04,000" becomes <TIME=00:00:01.500-00:00:04.000>.
					iStart = sLine.indexOf("-->");
					// 时间中的逗号换成小数点
					sFrom = sLine.substring(0, iStart).trim();
					sFrom = sFrom.replace(',', '.');
					sTo = sLine.substring(iStart + 3).trim();
					sTo = sTo.replace(',', '.');

					sTime0 = "<TIME=" + sFrom + "-" + sTo + ">";
					iStatus = 2;
					sOrg = "";
					sTL = "";
				} else {
					if (sLine.length() == 0) {
						// A blank line closes the cue. The closing tags are written with a
						// backslash, and each text line keeps its trailing newline.
						sLine = sTime0 + "\n<ORG>" + sOrg + "<\\ORG>\n<TRL>" + sTL + "<\\TRL>";
						this.lineList.addElement(sLine);
						iStatus = 0;
						continue;
					}
					// ByteUtil.isTranslationLine decides whether each text line goes to the
					// translation or the original part.
					if (ByteUtil.isTranslationLine(sLine)) {
						sTL += sLine + "\n";
					} else {
						sOrg += sLine + "\n";
					}
				}
			}
			// Adds a final cue that was not followed by a blank line.
			if (iStatus == 2) {
				this.lineList.addElement(sTime0 + "\n<ORG>" + sOrg + "<\\ORG>\n<TRL>" + sTL + "<\\TRL>");
			}

			// 合并相邻字幕的时间码
			this.mergeTimeTags();

			// 导入章节标题的信息
			this.chapterCount = tmp.size();
			if (this.chapterCount > 0) {
				this.chapterTitles = new String[this.chapterCount];
				this.chapterIndexes = new int[this.chapterCount];

				int iIdx;
				for (iIdx = 0; iIdx < this.chapterCount; iIdx++) {
					sLine = (String) tmp.elementAt(iIdx);
					String sChpTag = ByteUtil.getTag(sLine, "<CHP=>"); // 章标识
					String sChpTitle = ByteUtil.getTag(sLine, "<TITLE=>"); // 章标题
					String sChpIdx = ByteUtil.getTag(sLine, "<IDX=>");
					int iCurrent = 0;
					if (sChpIdx != null) {
						try {
							iCurrent = Integer.parseInt(sChpIdx);
						} catch (Exception e) {
						}
					}

					String sChpName = "";
					if (sChpTitle != null) {
						sChpName = sChpTitle;
						this.defaultTitle = sChpTitle;
					}
					if (sChpTag != null) {
						sChpName += sChpTag;
					}
					this.chapterTitles[iIdx] = sChpName;
					this.chapterIndexes[iIdx] = iCurrent;
				}
			} else {
				// 默认取词典文件之名称
				this.defaultTitle = ByteUtil.getFileTitle(fileName);
			}

			this.fileType = 'Z';
			this.dataReader = null;
			this.filePath = fileName;
			this.entryCount = this.lineList.size();

		} catch (OutOfMemoryError e) {
			// Running out of memory returns at once, so isReady stays false and type, lines and
			// title are left as they were.
			return "读取文件" + fileName + "时内存不够!\n" + e.toString();
		}

		try {
			lr.close();
			fr.close();
		} catch (Exception e) {
		}

		this.isReady = true;
		this.showsTranslation = true;
		this.flagOne = true;
		this.containsAudio = true;
		// Setting loaded makes release and loadLineFields use lineList for this file.
		this.loaded = true;

		this.durationText = "";

		if (this.chapterCount > 0) {
			this.hasContent = true;
		}

		// 文件读入完成
		return null;
	}

	/**
	 * 读取.lrc或.txt文件，建立时间戳索引和章节信息
	 * 
	 * @param fileName
	 * @return 错误信息，成功时为null
	 */
	private String loadLrc(String fileName) {
		// Each input line becomes one record "<ORG>text<\ORG>", except for <WORDLIST>/<LIST> lines
		// and skipped tag lines. A bracketed time tag becomes a stamp that points at the index of
		// the record about to be added.
		FileSource fr = new FileSource();
		LineReader lr;
		String s, s1;
		Vector tmp;
		long lTime = 0;
		int iLrc = 0, iCurrentIndex, p1;
		boolean bAddStamp;

		this.lineList = new Vector();
		tmp = new Vector();

		try {
			// 打开文件
			fr.open(fileName);
			lr = new LineReader(fr.input, 1024);
		} catch (Exception e) {
			fr.close();
			this.fileType = ' ';
			return "读取文件" + fileName + "错误!\n" + e.toString();
		}

		// 判断文件扩展名是否为lrc
		if (fileName.toLowerCase().endsWith(".lrc")) {
			// .lrc files get format 2 and duplicate-stamp suppression from the start; a .txt file
			// gets format 2 only from its first <AUDIO> line on, so earlier lines are not parsed
			// for brackets.
			this.format = 2;
			iLrc = 1;
		}

		this.timeStamps = new Vector();
		iCurrentIndex = 0;

		// 逐行导入文件
		try {
			while ((s = lr.readLine()) != null) {
				if (s.startsWith("<AUDIO>")) {
					this.format = 2;
					continue;
				}

				// 分析行首的[]标签
				if (this.format == 2 && s.startsWith("[")) {
					p1 = s.indexOf("]", 1);
					if (p1 < 0) {
						p1 = s.length();
					}
					s1 = s.substring(1, p1).trim();
					if (s1.length() > 0) {
						// 不是时间码的标签行整行跳过
						if (s1.indexOf(":") < 0 || !Character.isDigit(s1.charAt(0))) {
							continue;
						}
						// .lrc文件中和前一个时间码相同的时间码忽略
						lTime = ByteUtil.parseTime(s1);
						bAddStamp = true;
						if (iLrc != 0) {
							if (this.timeStamps.size() > 0) {
								ByteUtil dl = (ByteUtil) this.timeStamps.elementAt(this.timeStamps.size() - 1);
								// Only the stamp just before is compared, and only in .lrc files.
								if (lTime == dl.time) {
									bAddStamp = false;
								}
							}
						}
						if (bAddStamp) {
							ByteUtil dl = new ByteUtil(lTime, iCurrentIndex);
							this.timeStamps.addElement(dl);
						}
						// The text after ']' is kept as the line, so each stamp points to the line
						// index it precedes. A tag with no ']' leaves an empty line.
						s = p1 < s.length() ? s.substring(p1 + 1) : "";
					}
				}

				// <TITLE> and <CHP> lines register a chapter at the current index and stay as
				// visible lines without their prefix; <WORDLIST> and <LIST> lines register a
				// chapter only.
				if (s.startsWith("<TITLE>")) {
					s = s.substring(7, s.length());
					tmp.addElement("<TITLE=" + s + "><IDX=" + iCurrentIndex + ">");
				} else if (s.startsWith("<CHP>")) {
					s = s.substring(5, s.length());
					tmp.addElement("<CHP=" + s + "><IDX=" + iCurrentIndex + ">");
				} else if (s.startsWith("<WORDLIST>")) {
					s1 = s.substring(10, s.length());
					tmp.addElement("<TITLE=" + s1 + "><IDX=" + iCurrentIndex + ">");
					continue;
				} else if (s.startsWith("<LIST>")) {
					s1 = s.substring(6, s.length());
					tmp.addElement("<CHP=" + s1 + "><IDX=" + iCurrentIndex + ">");
					continue;
				}

				if (s.length() == 0) {
					// An empty line is stored as "\n" so the record still has text.
					s = "\n";
				}
				this.lineList.addElement("<ORG>" + s + "<\\ORG>");
				iCurrentIndex++;
			}

			// 导入章节标题的信息
			this.chapterCount = tmp.size();
			if (this.chapterCount > 0) {
				this.chapterTitles = new String[this.chapterCount];
				this.chapterIndexes = new int[this.chapterCount];

				for (int k = 0; k < this.chapterCount; k++) {
					s = (String) tmp.elementAt(k);
					String sChpTag = ByteUtil.getTag(s, "<CHP=>"); // 章标识
					String sChpTitle = ByteUtil.getTag(s, "<TITLE=>"); // 章标题
					String sChpIdx = ByteUtil.getTag(s, "<IDX=>");
					int iCurrent = 0;
					if (sChpIdx != null) {
						try {
							iCurrent = Integer.parseInt(sChpIdx);
						} catch (Exception e) {
						}
					}

					String sChpName = "";
					if (sChpTitle != null) {
						sChpName = sChpTitle;
						// When several titles exist, defaultTitle ends up as the last one.
						this.defaultTitle = sChpTitle;
					}
					if (sChpTag != null) {
						sChpName += sChpTag;
					}
					this.chapterTitles[k] = sChpName;
					this.chapterIndexes[k] = iCurrent;
				}
			} else {
				// 默认取词典文件之名称
				this.defaultTitle = ByteUtil.getFileTitle(fileName);
			}

			// Type 'b' with flagOne false, so getEntryCount and getSplitIndex never apply a split
			// to these files.
			this.fileType = 'b';
			this.dataReader = null;
			this.filePath = fileName;
			this.entryCount = this.lineList.size();
		} catch (OutOfMemoryError e) {
			return "读取文件" + fileName + "时内存不够!\n" + e.toString();
		}

		try {
			lr.close();
			fr.close();
		} catch (Exception e) {
		}

		this.isReady = true;
		this.showsTranslation = false;
		this.flagOne = false;
		// format is nonzero only for .lrc files or after an <AUDIO> line.
		if (this.format > 0) {
			this.containsAudio = true;
		} else {
			this.containsAudio = false;
		}
		this.loaded = true;

		this.durationText = "";

		if (this.chapterCount > 0) {
			this.hasContent = true;
		}

		// 如果无时间戳记录，时间查找表应无意义
		if (this.timeStamps.size() == 0) {
			// Only findTimeAfterIndex checks for null; the other time lookups need a non-null
			// list.
			this.timeStamps = null;
		}

		return null;
	}

	/**
	 * 从词典文件头读取章节标题
	 */
	private synchronized void parseChapters() {
		// Chapter strings in the header start after a count short at offset 34. Each takes a
		// 2-byte length plus two bytes per character, so "<CHP=1>" moves the offset by 16.
		String s0;
		String cTitle, chapterTag, chapterName, indexTag;
		int iOffset;
		DictReader dr = this.dataReader;

		// 如果文件没有章节信息，则不提供
		if (!dr.hasChapters) {
			return;
		}

		int cIndex = 0;
		this.splitPage = 0;
		this.splitIndex = 0;
		this.hasSplit = false;
		if (dr.hasChapterTitles) {
			iOffset = 34;
			this.chapterCount = ByteUtil.readShort(dr.header, iOffset);
			iOffset += 2;

			this.chapterTitles = new String[this.chapterCount];
			this.chapterIndexes = new int[this.chapterCount];

			for (int iIdx = 0; iIdx < this.chapterCount; iIdx++) {
				s0 = ByteUtil.readString(dr.header, iOffset);
				iOffset += 2 + (s0.length() << 1);
				chapterTag = ByteUtil.getTag(s0, "<CHP=>"); // 章标识
				cTitle = ByteUtil.getTag(s0, "<TITLE=>"); // 章标题
				indexTag = ByteUtil.getTag(s0, "<IDX=>");
				cIndex = 0;
				if (indexTag != null) {
					try {
						cIndex = Integer.parseInt(indexTag);
					} catch (Exception e) {
					}
				}

				chapterName = "";
				if (cTitle != null) {
					chapterName = cTitle;
					// 仅在b类型文件上记录为分割条目
					if (iIdx > 0 && this.fileType == 'b') {
						this.splitPage = iIdx;
						this.splitIndex = cIndex;
						this.hasSplit = true;
					}
				}
				if (chapterTag != null) {
					chapterName += chapterTag;
				}
				this.chapterTitles[iIdx] = chapterName;
				this.chapterIndexes[iIdx] = cIndex;
			}
		} else {
			// 没有章节标题时以文件标题作为唯一章节
			this.chapterCount = 1;
			this.chapterTitles = new String[this.chapterCount];
			this.chapterIndexes = new int[this.chapterCount];

			// This depends on the constructor having set defaultTitle before calling
			// parseChapters.
			this.chapterTitles[0] = this.defaultTitle;
			this.chapterIndexes[0] = 0;
		}

		return;
	}

	/**
	 * 根据索引找到匹配的章节标题号
	 * 
	 * @return
	 */
	final int findChapterIndex(int cCursor) {
		int ci;
		// Returns the last chapter whose start is at or before the cursor. With starts 0, 10 and
		// 25, cursor 12 gives 1 and cursor 30 gives 2. A cursor before the first start gives 0,
		// and with no chapters the result is -1.
		for (ci = 0; ci < this.chapterCount; ci++) {
			if (cCursor < this.chapterIndexes[ci]) {
				return (ci > 0 ? ci - 1 : ci);
			} else if (cCursor == this.chapterIndexes[ci]) {
				return ci;
			}
		}
		return (this.chapterCount - 1);
	}

}
