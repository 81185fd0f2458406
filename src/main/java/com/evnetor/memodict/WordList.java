/*
 * Builds a study order either for a built-in group or for a user list file. For a built-in group,
 * loadGroup reads a membership bitmap into raw: four header bytes, with the word count in bytes
 * 2-3, then one bit per dictionary word. For a list, a DictFile supplies the entries, and their
 * type codes sit in decoded. buildOrder must run after loading. It counts words by type, fills
 * order forward, reversed, shuffled or shuffled per page, and sets pageCount, which pageOf and
 * pageStart rely on.
 */
package com.evnetor.memodict;

import java.io.InputStream;
import java.util.Random;

public final class WordList
{
    private byte[]     raw;
    public byte[]      decoded;
    /**
     * Word indexes in study order, replaced on each buildOrder call.
     */
    public short[]     order;
    /**
     * Words in the current group per type bucket. Buckets 0 to 4 match the low three flag bits,
     * and bucket 5 takes values 5 to 7.
     */
    public int[]       typeCounts;
    /**
     * The same buckets counted over the whole dictionary by countTypes.
     */
    public int[]       totalCounts;
    /**
     * Grows by twice the bucket number for each word, so a bucket-3 word adds 6.
     */
    private int        byteSize;

    public int         wordCount;
    public int         pageSize;
    public int         pageCount;
    public int         wordPosition;
    /**
     * 0 is forward, 1 reversed, 2 shuffled, and 3 shuffled within each page.
     */
    public byte        orderMode;
    /**
     * Seeds both shuffles, so the same seed reproduces the same order.
     */
    public int         seed;
    DictFile           list;
    public String      listPath;

    public WordList()
    {
        this.raw         = null;
        this.typeCounts  = new int[6];
        this.totalCounts = new int[6];
        this.byteSize    = 0;
        for (int i = 0; i < this.typeCounts.length; i ++)
        	this.typeCounts[i] = 0;

        this.pageSize    = 50;
        this.wordPosition = 0;
        this.orderMode   = 0;
        this.seed        = 0;
    }
    
    /**
     * Returns -1 for a negative index, a missing list path, or a list whose fileType is a space,
     * and 0 otherwise. Read errors on a built-in group are only logged, and 0 still comes back.
     */
    final int loadGroup (int groupIndex)
    {
    	if (groupIndex < 0) return -1;

    	// 99 selects the user's own list file
    	if (groupIndex == 99)
    	{
    		if (this.listPath == null) return -1;

    		this.list    = new DictFile (this.listPath);
    		if (this.list.fileType == ' ')
    		{
        		this.list = null;
        		return -1;
    		}
    		
    		// Four header bytes plus one bit per entry, rounded up: 1000 entries need 4 + 125 =
    		// 129 bytes.
    		int size     = 4 + ((this.list.entryCount + 7) >> 3);

    		this.raw     = new byte[size];
    		this.decoded = new byte[this.list.entryCount];
    		
    		MemoDict.onListOpened();
    		return 0;
    	}
    	else
    	{
    		// Choosing a built-in group releases any open list, so getName, buildOrder and the
    		// page methods take the bitmap path.
    		if (this.list != null)
    		{
    			this.list.release();
    			this.list = null;
    		}
    		
    		int size = 4 + ((MemoDict.dictionary.entryCount + 7) >> 3);
    		
    		this.raw = new byte [size];
    		// Group n comes from the resource "/raw/g" followed by n, for example "/raw/g3".
    		InputStream is = MemoDict.openResource("/raw/g" + groupIndex);
    		try
    		{
    			is.read (this.raw);
    			is.close();
    		}
    		catch (Exception ex)
    		{
    			MemoDict.logError("rl", ex);
    		}
    		return 0;
    	}
    }
    
    /**
     * Opens the list at an explicit path like loadGroup's list branch, but without the fileType
     * check or a return code.
     */
    final void open (String path)
    {
		this.list    = new DictFile (path);
		int size     = 4 + ((this.list.entryCount + 7) >> 3);
		this.raw     = new byte[size];
		this.decoded = new byte[this.list.entryCount];

		MemoDict.onListOpened();
    }
    
    final String getName ()
    {
    	// With no list open, the name is the one whose id matches the current group, or "" if none
    	// does.
    	if (this.list == null)
    	{
    		for (int i = 0 ; i < MemoDict.groupIds.length ; i ++)
    			if (MemoDict.currentGroup == MemoDict.groupIds[i])
    				return MemoDict.groupNames[i];
    		return "";
    	}
    	else
    	{
    		return this.list.defaultTitle;
    	}
    }

    final void buildOrder ()
    {
		// A zero page size is reset to 50, so the page count and the per-page shuffle never divide
		// or step by zero.
		if (this.pageSize == 0) this.pageSize = 50;
		
		if (this.list != null)
			this.wordCount = this.list.entryCount;
		else
			this.wordCount = ByteUtil.readUnsignedShort (this.raw, 2);

		short[] order = new short[this.wordCount];

        for (int i = 0; i < 6; i++)
			this.typeCounts[i] = 0;

		this.byteSize = 0;
		
		if (this.list == null)
		{
	        int placedCount = 0;
	        int bit       = 1;
	        int idx       = 4;
	
			// one bit per dictionary word marks membership in the group
			for (int i = 0 ; i < MemoDict.wordFlags.length; i ++)
			{
				byte code = this.raw[idx];

				if ((code & bit) != 0)
				{
					// The low three flag bits pick the bucket; values 5 to 7 share bucket 5.
					switch (MemoDict.wordFlags[i] & 0x07)
					{
					case 0:
						this.typeCounts[0] ++;
						break;
	
					case 1:
						this.typeCounts[1] ++;
						this.byteSize  += 2;
						break;
	
					case 2:
						this.typeCounts[2] ++;
						this.byteSize  += 4;
						break;
	
					case 3:
						this.typeCounts[3] ++;
						this.byteSize    += 6;
						break;
	
					case 4:
						this.typeCounts[4] ++;
						this.byteSize    += 8;
						break;
	
					default:
						this.typeCounts[5] ++;
						this.byteSize    += 10;
						break;
					}
	
					if (this.orderMode == 1)
					{
						// Reverse mode fills from the end, so the first member lands at
						// order[wordCount - 1].
						order[(this.wordCount - placedCount - 1)] = (short)i;
						placedCount ++;
					}
					else
					{
						order[placedCount++] = (short)i;
					}
				}
	
				if (bit == 128)
				{
					bit = 1;
					idx ++;
				}
				else
				{
					bit <<= 1;
				}
			}
			
			// Rounds up: 120 words at 50 per page give 3 pages.
			this.pageCount = (this.wordCount + this.pageSize - 1) / this.pageSize;
		}
		else
		{
			int placedCount = 0;

			for (int i = 0 ; i < this.wordCount ; i ++)
			{
				// Every list entry is a member; its type comes from decoded.
				byte subType = this.decoded[i];

				switch (subType & 0x07)
				{
				case 0:
					this.typeCounts[0] ++;
					break;

				case 1:
					this.typeCounts[1] ++;
					this.byteSize  += 2;
					break;

				case 2:
					this.typeCounts[2] ++;
					this.byteSize  += 4;
					break;

				case 3:
					this.typeCounts[3] ++;
					this.byteSize    += 6;
					break;

				case 4:
					this.typeCounts[4] ++;
					this.byteSize    += 8;
					break;

				default:
					this.typeCounts[5] ++;
					this.byteSize    += 10;
					break;
				}

				if (this.orderMode == 1)
				{
					order[(this.wordCount - placedCount - 1)] = (short)i;
					placedCount ++;
				}
				else
				{
					order[placedCount++] = (short)i;
				}
			}

			// A list with no <WORDLIST> or <LIST> tags is one group under the file's name.
			if (this.list.chapterCount == 0)
			{
				// Two equal titles and two zero start indexes make one chapter starting at entry
				// 0, so pageCount becomes 1.
				this.list.chapterTitles  = new String[] {this.list.defaultTitle, this.list.defaultTitle};
				this.list.chapterIndexes = new int[2];
				this.list.chapterCount   = 2;
			}

			// Slot 0 is not a page, so pages run from 1 to chapterCount - 1.
			this.pageCount = this.list.chapterCount - 1;
		}
		
		if (this.orderMode == 2)
		{
			Random rnd = new Random(this.seed);

			for (int i = 0 ; i < this.wordCount ; i ++)
			{
				// swap order[i] and order[j]
				int j = Math.abs (rnd.nextInt() % this.wordCount);

				int tmpIndex = order[i];
				order[i]     = order[j];
				order[j]     = (short)tmpIndex;
			}
		}
		else if (this.orderMode == 3)
		{
			Random rnd = new Random(this.seed);

			for (int i = 0 ; i < this.wordCount ; i += this.pageSize)
			{
				int count = this.pageSize;
				// The last page may be shorter: 120 words at 50 per page shuffle groups of 50, 50
				// and then 20.
				if (i + count > this.wordCount)
					count = this.wordCount - i;

				// shuffle words between [i and i + count]
				for (int j = i ; j < (i + count)  ; j ++)
				{
					// k stays inside the current page, so no word moves to another page.
					int k = i + Math.abs (rnd.nextInt() % count);

					// swap order[j] and order[k]
					int tmpIndex = order[j];
					order[j]     = order[k];
					order[k]     = (short)tmpIndex;
				}
			}
		}

		this.order = order;
    }

    /**
     * Counts every dictionary word into totalCounts, using the same buckets as buildOrder and
     * ignoring group membership.
     */
    final void countTypes()
    {
        for (int i = 0 ; i < 6 ; i ++)
        	this.totalCounts[i] = 0;

        for (int i = 0; i < MemoDict.wordFlags.length; ++i)
        {
            switch (MemoDict.wordFlags[i] & 0x07)
            {
            case 0:
            	this.totalCounts[0] ++;
                break;

            case 1:
            	this.totalCounts[1] ++;
                break;

            case 2:
            	this.totalCounts[2] ++;
                break;

            case 3:
            	this.totalCounts[3] ++;
                break;

            case 4:
            	this.totalCounts[4] ++;
                break;

            default:
            	this.totalCounts[5] ++;
                break;
            }
        }
    }
    
    final String getListName (int i)
    {
		if (this.list == null)
		{
			// Built-in groups have no chapter titles and are named by number.
			return "List " + i;
		}
		else
		{
    		return this.list.chapterTitles[i];
		}
    }
    
    final int pageOf (int i)
    {
    	if (this.list == null)
    	{
    		if (this.pageSize == 1) return i + 1;
    		
    		// Pages are numbered from 1: at 50 per page, word 120 is on page 3.
    		return i / this.pageSize + 1;
    	}
    	else
    	{
    		// Scans chapters from the last one down and returns the first whose start is at or
    		// below i. An i before every start falls back to page 1.
    		for (int k = this.pageCount ; k > 0 ; k --)
    			if (i >= this.list.chapterIndexes[k])
    				return k;
    		return 1;
    	}
    }
    
    final int pageStart (int p)
    {
    	if (this.list == null)
    	{
    		// Inverse of pageOf: page 3 at 50 per page starts at word 100.
    		return (p - 1) * this.pageSize;
    	}
    	else
    	{
    		return this.list.chapterIndexes[p];
    	}
    }
}
