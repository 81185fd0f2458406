/*
 * Holds the study details of one word and fills most of them from a newline-separated text block
 * whose lines begin with fixed labels.
 */
package com.evnetor.memodict;

import java.util.Vector;

public final class WordDetail
{
    String  word;
    String  phonetic;
    String  remark;
    String  level;
    String  tip;
    String  synonyms;
    String  antonyms;
    Vector  examples;
    
    public WordDetail ()
    {
        phonetic = "";
        remark   = "";
        level    = "";
        tip      = "";
        synonyms = "";
        antonyms = "";
        examples = new Vector();
    }
    
    /**
     * Resets the parsed fields, leaving word and remark alone, then splits str on '\n'. A final
     * line without a newline is still taken, so "a\nb" yields "a" and "b".
     */
    final void parse (String str)
    {
        this.phonetic = "";
        this.level    = "";
        this.tip      = "";
        this.synonyms = "";
        this.antonyms = "";
        this.examples = new Vector();

        // Null or empty input leaves every reset field empty.
        if (str == null)
            return;

        if (str.length() == 0)
            return;

        int     lastIndex = 0;
        String  line;
        boolean inExp     = false;
        
        for (int k = 0; k < str.length(); k ++)
        {
            if (str.charAt(k) == '\n')
            {
                line = str.substring(lastIndex, k);
            }
            else if (k == str.length() - 1)
            {
                // last line
                line = str.substring(lastIndex, k + 1);
            }
            else
                continue;
            lastIndex = k + 1;
            
            // The label's length is cut off the line: three characters for the shorter labels and
            // four for the longer ones. Any spaces after the colon stay in the value.
            if (line.startsWith("音标:"))
                this.phonetic = line.substring(3, line.length());
            else if (line.startsWith("分级:"))
                this.level = line.substring(3, line.length());
            else if (line.startsWith("巧记:"))
                this.tip = line.substring(3, line.length());
            else if (line.startsWith("同义词:"))
                this.synonyms = line.substring(4, line.length());
            else if (line.startsWith("反义词:"))
                this.antonyms = line.substring(4, line.length());
            else if (line.startsWith("例句:"))
                inExp = true;
            else if (inExp)
            {
                // Once the example heading has been seen, every later line without a known label
                // is an example, blank lines included.
                this.examples.addElement(line);
            }
            else
            {
            	// Unlabelled lines before the heading are reported unless they are blank.
            	if (line.length() != 0)
                	System.out.println("Error: Example " + line);
            }
        }
    }
}
