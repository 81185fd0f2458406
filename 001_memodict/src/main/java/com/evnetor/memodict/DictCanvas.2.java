package com.evnetor.memodict;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class DictCanvas extends Canvas implements Runnable {
    boolean active;
    private int state;
    private long lastTime;
    int dragStartX;
    int dragStartY;
    int width;
    int height;
    int offset;
    private boolean busy;
    private final MemoDict memoDict;	

	/**
	 * Builds the content widget for the current screenMode. The result is always
	 * MemoDict.content(), which is replaced by an error widget if anything throws.
	 */
	public final synchronized Widget buildScreen() {
        try {
            MemoDict.screenId();
            DictFile dictfile;
            if(MemoDict.screenMode == 1) dictfile = MemoDict.currentDict();
            else dictfile = MemoDict.mainDict;
            
            WordDetail worddetail = new WordDetail();
            int colors[];
            switch(MemoDict.colorScheme()) {
            	case 0: 
            		colors = MemoDict.palette0;
            		break;
            	case 1: 
            		colors = MemoDict.palette1;
            		break;
            	case 2: 
            		colors = MemoDict.palette2;
            		break;
            	default: 
            		colors = MemoDict.palette3;
            		break;
            }
            // The content height starts at the canvas height. The toolbar takes four line spacings
            // (lineSpacing 5 removes 20) plus the title when dockMode is 1, and the button bar
            // takes its own height.
            this.updateBoundsFor(MemoDict.dockMode != 0);
            int k = this.height;
            if(this.memoDict.hasToolbar())
            {
                if(MemoDict.dockMode == 1) k -= MemoDict.titleHeight();
                k -= MemoDict.lineSpacing() << 2;
            }
            if(MemoDict.showButtonBar()) k -= MemoDict.buttonBarHeight();
            MemoDict.setContent(null);
            MemoDict.setContent(new Widget("", MemoDict.screenId(), this.dragStartX, this.dragStartY, 
            				this.width, k, MemoDict.lineHeight(), 
            				MemoDict.colorScheme(), 0, 0x66));
            MemoDict.content().selectable = false;
            MemoDict.content().scrollable = true;
            MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
            if((MemoDict.screenMode == 2) && (MemoDict.dictIndex < 0))
            {
                MemoDict.buttonBar = null;
                MemoDict.content().addText("未找到词库文件，请在菜单中重新选择词库。");
                MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
                return MemoDict.content();
            }
            if((MemoDict.screenMode == 3) && (MemoDict.reviewCount <= 0))
            {
                MemoDict.buttonBar = null;
                MemoDict.reviewCount = 0;
                MemoDict.content().addText("当前没有需要复习的词汇");
                MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
                return MemoDict.content();
            }
            if((MemoDict.screenMode == 4) && (MemoDict.sheetType() == 2))
            {
                Section section;
                if((section = (Section)MemoDict.sections().elementAt(MemoDict.sectionIndex())).index <= 0)
                {
                    MemoDict.buttonBar = null;
                    MemoDict.content().addText("没有内容");
                    MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
                    return MemoDict.content();
                }
                worddetail.word = MemoDict.currentWord.word;
                if(MemoDict.wordExtras().length() > 0) worddetail.parse(MemoDict.wordExtras());
                if(MemoDict.currentWord.phonetic.length() > 0) worddetail.phonetic = MemoDict.currentWord.phonetic;
                if(MemoDict.currentWord.remark.length() > 0) worddetail.remark = MemoDict.currentWord.remark;
            } else
            if((MemoDict.screenMode == 2) && (MemoDict.wordList.source != null))
            {
                worddetail.word = MemoDict.currentWord.word;
                worddetail.phonetic = MemoDict.currentWord.phonetic;
                worddetail.remark = MemoDict.currentWord.remark;
                if(MemoDict.wordExtras().length() > 0) worddetail.parse(MemoDict.wordExtras());
            } else
            {
                worddetail.word = dictfile.currentText;
                worddetail.remark = dictfile.currentDetail;
                if(MemoDict.wordExtras().length() > 0) worddetail.parse(MemoDict.wordExtras());
            }
            // bit 1: word, bit 2: phonetic, bit 4: definition
            int l;
            if(((MemoDict.screenMode == 2) || (MemoDict.screenMode == 3) || 
            				(MemoDict.screenMode == 4))
            				&& MemoDict.isQuizMode())
            {
                // quizType 0 shows word and phonetic (3), any other type shows only the definition
                // (4).
                if(MemoDict.quizType() == 0) l = 3;
                else l = 4;
            } else
            {
                l = 7;
            }
            if(l == 0) l = 7;
            // Only the first matching branch runs, but each one clears just the phonetic bit
            // (0xfd).
            if(MemoDict.hideLetters() && (dictfile.currentText.length() > MemoDict.shownLetters()) && !MemoDict.isQuizMode()) l &= 0xfd;
            
            else
            if((MemoDict.screenMode == 1) && (MemoDict.currentDict().fileType == 'D')) l &= 0xfd;
            
            else
            if(((MemoDict.screenMode == 2) || (MemoDict.screenMode == 3) || 
            				(MemoDict.screenMode == 4))
            				&& MemoDict.isQuizMode()
            				&& (MemoDict.quizPhonetic() == 0)) l &= 0xfd;
            // An empty or missing word ends the screen here. The charAt(0) calls further down rely
            // on the word being non-empty.
            if(worddetail.word == null)
            {
                MemoDict.content().addLine("(没有单词)", colors[1]);
                return MemoDict.content();
            }
            if(worddetail.word.length() == 0)
            {
                MemoDict.content().addLine("(没有单词)", colors[1]);
                return MemoDict.content();
            }
            if((l & 1) != 0)
            {
                StringBuffer word;
                word = new StringBuffer(worddetail.word);
                // Outside quiz mode, letters from shownLetters on become underscores. "apple" with
                // shownLetters 2 gives "ap___".
                if(MemoDict.hideLetters() && !MemoDict.isQuizMode()) for(int i = MemoDict.shownLetters(); i < word.length(); i++) word.setCharAt(i, '_');
                int j = this.memoDict.indentLevel();
				int pref = this.memoDict.indentWidth(j);
				for(int i = 0; i < pref; i++) word.insert(0, '\ufa00');
				int w = MemoDict.wordFont().getHeight();

                MemoDict.content().addWord(word.toString(), MemoDict.wordRenderer(), w, colors[5]);

                int cellPhoto = -1;
                // This is the index the sound icon will take, read before it is added.
                int cellSound = MemoDict.content().cellCount(); 

                // The icon id follows the word font height: under 24 uses 5, under 32 uses 6,
                // under 48 uses 7, otherwise 8. The picture icons below use 1 to 4 the same way.
                if (w < 24) MemoDict.content().addIcon(5, w, w);
                else if (w < 32) MemoDict.content().addIcon(6, w, w);
                else if (w < 48) MemoDict.content().addIcon(7, w, w);
                else MemoDict.content().addIcon(8, w, w);
                
                if (((dictfile.fileType == 'J') && (dictfile.currentIndex >= 0)) || 
                		((dictfile.fileType == 'D') && (MemoDict.pictureIndex() >= 0))) {
                	if (MemoDict.showPictures()) {
                		cellPhoto = MemoDict.content().cellCount(); 
                		if (w < 24) MemoDict.content().addIcon(1, w, w);
                		else if (w < 32) MemoDict.content().addIcon(2, w, w);
                		else if (w < 48) MemoDict.content().addIcon(3, w, w);
                		else MemoDict.content().addIcon(4, w, w);                		
                	}
                }
                // icons are right-aligned, the picture icon outermost
                int ileft = MemoDict.content().width - MemoDict.content().margin - w / 8;

                int itop = 0;
                // Worked layout: content width 240, margin 4, w 24 gives ileft 233. A 24-wide
                // photo goes at 209, the sound icon at 206 - 24 = 182.
                if (cellPhoto >= 0) {
                	TableCell cl = (TableCell)MemoDict.content().cells.elementAt(cellPhoto);
                	cl.left = ileft - cl.width;
                	ileft = cl.left - w / 8;
                	itop = cl.top; 
                }
                if (cellSound >= 0){
                	TableCell cl = (TableCell)MemoDict.content().cells.elementAt(cellSound);
                	cl.left = ileft - cl.width;
                	int left = cl.left;
                	if (cellPhoto >= 0) {
                		// With a photo present, the sound icon takes the photo's top so both sit
                		// on one row.
                		cl.top = itop; 
                	}
                }   

           }

			// Two pronunciations are separated by ';'. With both flags set the whole string is
			// shown. With one flag set only that side is shown: "a;b" with the first flag gives
			// "/a/". Without ';' the whole string is shown.
			if (((l & 2) != 0) && worddetail.phonetic.length() > 0){
				if ((MemoDict.showFirstPhonetic() != 0) || (MemoDict.showSecondPhonetic() != 0)) {
					if((MemoDict.showFirstPhonetic() != 0) && (MemoDict.showSecondPhonetic() != 0))  {
						MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + worddetail.phonetic + "/"), colors[6]);
					} else {
						if((MemoDict.showFirstPhonetic() != 0) || (MemoDict.showSecondPhonetic() != 0)) {
							String spho = worddetail.phonetic;
							int i = spho.indexOf(";");
							if (i < 0) MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + spho + "/"), colors[6]);
							else if (MemoDict.showFirstPhonetic() != 0) MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + spho.substring(0, i) + "/"), colors[6]);
							else MemoDict.content().addPhonetic(MemoDict.phoneticText("/" + spho.substring(i+1) + "/"), colors[6]);
						}	
					}
					// The style applies to the last cell, which is the phonetic just added.
					TableCell cl = (TableCell)MemoDict.content().cells.elementAt(MemoDict.content().cells.size() - 1);
					cl.style = 0x15;
				}
			}
            if((l & 4) != 0)
            {
                // When this comparison exceeds charLimit, limitMessage replaces the definition.
                if((Character.toLowerCase(worddetail.word.charAt(0)) + 230) > MemoDict.charLimit())
                    MemoDict.content().addLine(MemoDict.limitMessage, colors[1]);
                else
                if((MemoDict.screenMode == 1) && (MemoDict.currentDict().fileType == 'D')) MemoDict.content().addLine(this.memoDict.formatText(worddetail.remark), colors[7]);
                else
                    MemoDict.content().addLine(worddetail.remark, colors[7]);
            }
            // Choice screens select by cell instead of scrolling; the first choice cell index is
            // recorded.
            if(MemoDict.multipleChoice() && MemoDict.isQuizMode())
            {
                MemoDict.content().selectable = true;
                MemoDict.content().scrollable = false;
                MemoDict.setChoiceStart(MemoDict.content().cellCount());
                // Choices are rebuilt only when stale, so redrawing the same screen keeps the same
                // options and answer slot.
                if(MemoDict.choicesStale())
                {
                    int choiceStyle;
                    if(MemoDict.screenMode == 2) choiceStyle = MemoDict.choiceStyleTest();
                    else
                    if(MemoDict.screenMode == 3) choiceStyle = MemoDict.choiceStyleReview();
                    else choiceStyle = MemoDict.choiceStyleEdit();
                    for(int i = 0; i < 4; i++)
                    {
                        MemoDict.choiceWords()[i] = null;
                        MemoDict.choiceRemarks()[i] = null;
                    }

					// the right answer goes to a random slot, the others are random words
					int idx = Math.abs(MemoDict.random().nextInt() % 4);

                    if (MemoDict.screenMode == 4) {
                    	MemoDict.choiceWords()[idx] = MemoDict.currentWord.word;
                    	MemoDict.choiceRemarks()[idx] = MemoDict.currentWord.remark;						
                    } else if ((MemoDict.screenMode == 2) && (MemoDict.wordList.source != null)) {
                        MemoDict.choiceWords()[idx] = MemoDict.currentWord.word;
                        MemoDict.choiceRemarks()[idx] = MemoDict.currentWord.remark;
                    } else {
                    	MemoDict.choiceWords()[idx] = MemoDict.mainDict.currentText;
                    	MemoDict.choiceRemarks()[idx] = MemoDict.mainDict.currentDetail;
                    }
                    MemoDict.setAnswer(idx);
                    for(int i = 0; i < 4; i++)
                    {
                    	if (i != MemoDict.answer()) {
	                        // A wordList.count of zero throws here and ends on the error screen.
	                        // loadWord overwrites currentWord, which is why the current word is
	                        // reloaded after the loop.
	                        idx = Math.abs(MemoDict.random().nextInt() % MemoDict.wordList.count);
	                        short wordIds[] = MemoDict.wordList.wordIds;
	                        this.memoDict.loadWord(wordIds[idx]);
	                        MemoDict.choiceWords()[i] = MemoDict.currentWord.word;
	                        MemoDict.choiceRemarks()[i] = MemoDict.currentWord.remark;
                    	}
                        // choiceStyle 0 shows definitions as the options, any other value shows
                        // words.
                        if(choiceStyle == 0) MemoDict.showRemarks()[i] = true;
                        else MemoDict.showRemarks()[i] = false;
                    }
                    MemoDict.setInput("");
                    // Reload the word on display, since picking the distractors replaced
                    // currentWord.
                    int i = this.memoDict.currentWordIndex();
                    if(i >= 0) this.memoDict.loadWord(i);
                }
                for(int i = 0; i < 4; i++)
					if (MemoDict.showRemarks()[i]) MemoDict.content().addChoice(MemoDict.choiceRemarks()[i], colors[7]);
					else MemoDict.content().addChoice(MemoDict.choiceWords()[i], colors[5]);

                // The stale flag is cleared only after the choice cells exist, so the saved
                // selection can be applied to them.
                if(MemoDict.choicesStale())
                {
                    MemoDict.setChoicesStale(false);
                    MemoDict.content().select(MemoDict.selectedChoice());
                }
            }
           // && binds tighter than ||, so this reads as (modes 2 to 4 with tips or examples
           // enabled) or (mode 1, not searching, showing the main dictionary).
           if (((MemoDict.screenMode == 2) || (MemoDict.screenMode == 3) || 
            		(MemoDict.screenMode == 4)) 
				&& ((MemoDict.showTips() != 0) || (MemoDict.showExamples() != 0)) ||
            		((MemoDict.screenMode == 1) 
            		&& (!MemoDict.isSearching()) && (MemoDict.currentDict() == MemoDict.mainDict)))
            {
                if((Character.toLowerCase(worddetail.word.charAt(0)) + MemoDict.extrasLimit()) <= 0)
                {
                    Vector examples = worddetail.examples;
					int nexample = examples.size();
					boolean showtip = false;
					boolean showexample = false;

					// Mode 1 always shows tips and never a single chosen example.
					if (MemoDict.screenMode == 1) {
						showtip = true;
					} else {
						if (MemoDict.showTips() != 0) showtip = true;	
						if (MemoDict.showExamples() != 0) showexample = true;	
					}
					if (!MemoDict.isQuizMode()) {
		                if (MemoDict.screenMode == 1 && MemoDict.currentDict() == MemoDict.mainDict)
					 		if (worddetail.level.length() > 0)  {
				                MemoDict.content().addText("[" + worddetail.level + "]");
							}
		                if (worddetail.tip.length() > 0 && showtip) {
		                    MemoDict.content().addLine("巧记:", colors[1]);
		                    MemoDict.content().addLine(worddetail.tip, colors[9]);
		                }
		                if (nexample > 0) {
		                	MemoDict.content().addLine("例句:", colors[1]);
							// examples are stored as sentence/translation pairs
							int ex = MemoDict.exampleIndex() << 1;
							// The pair must be complete: with exampleIndex 1, ex is 2 and at least
							// 4 entries are needed.
							if (showexample && (ex + 1 < nexample)) {
								MemoDict.content().addLine((String)(examples.elementAt(ex)), colors[12]);
								MemoDict.content().addLine((String)(examples.elementAt(ex+1)), colors[13]);
							}
							if (showtip) {
								for(int i = 0; i < nexample; i++) {
									// Skip the pair already shown above. The rest alternate
									// colours by position, sentences at even indexes and
									// translations at odd ones.
									if (showexample && ((i == ex) || (i == ex+1))) continue;
									String apstr = (String)examples.elementAt(i);
									if (i % 2 == 0) MemoDict.content().addLine(apstr, colors[12]);
									else MemoDict.content().addLine(apstr, colors[13]);
								}
							}
		                }
		                if((worddetail.synonyms.length() > 0) && showtip) {
		                    MemoDict.content().addLine("同义词:", colors[1]);
		                    MemoDict.content().addLine(worddetail.synonyms, colors[10]);
		                }
		                if((worddetail.antonyms.length() > 0) && showtip) {
		                    MemoDict.content().addLine("反义词:", colors[1]);
		                    MemoDict.content().addLine(worddetail.antonyms, colors[11]);
		                }
	            	} else {
						if (nexample > 0 && showexample) {
		                	// Examples come in pairs, so nexample >> 1 is the pair count; with 6
		                	// entries the index is 0 to 2. A single entry makes this a division by
		                	// zero, which the catch below turns into the error screen.
		                	MemoDict.setExampleIndex(Math.abs(MemoDict.random().nextInt() % (nexample >> 1)));
							int ex = MemoDict.exampleIndex() << 1;
		                	MemoDict.content().addLine("例句:", colors[1]);
							String apstr;
							// When the word is shown the sentence is given, otherwise its
							// translation, so the example does not reveal the answer.
							if ((l & 1) != 0) {
								apstr = (String)(examples.elementAt(ex));
								MemoDict.content().addLine(apstr, colors[12]);
							} else { 
								apstr = (String)(examples.elementAt(ex+1));
								MemoDict.content().addLine(apstr, colors[13]);
							}
						}	
	            	}
                }
            }
            // Reference text is added only outside quiz mode, for non-'J' dictionaries, and when
            // the flag for the current mode is set.
            if((MemoDict.currentDict().fileType != 'J') && (!MemoDict.isQuizMode())
                    && (((MemoDict.screenMode == 2) && (MemoDict.refInTest() != 0)) || 
    					((MemoDict.screenMode == 3) && (MemoDict.refInReview() != 0)) ||
    					((MemoDict.screenMode == 4) && (MemoDict.sheetType() == 2) 
    										 && (MemoDict.refInEdit() != 0))))
                if(MemoDict.referenceText().length() > 0)
                {
                    MemoDict.content().addLine("[" + MemoDict.currentDict().name + "]", colors[1]);
                    MemoDict.content().addLine(this.memoDict.formatText(MemoDict.referenceText()), colors[7]);
                }
            refreshButtons();
        }
        catch(Exception exception)
        {
            // The error screen uses the full canvas height and leaves buttonBar as it was.
            MemoDict.logError("gw", exception);
            exception.printStackTrace();
            this.updateBounds();
            MemoDict.setContent(null);
            MemoDict.setContent(new Widget("", MemoDict.screenId(), this.dragStartX, this.dragStartY, this.width, this.height, MemoDict.lineHeight(), MemoDict.colorScheme(), 0, 0x66));
            MemoDict.content().addText("错误!");
            MemoDict.content().setLabels(MemoDict.leftLabel(), MemoDict.rightLabel());
        }
        return MemoDict.content();
    }
	/**
	 * Rebuilds the button bar, or sets it to null when the bar is hidden.
	 */
	private void refreshButtons() {

   		if(MemoDict.showButtonBar()) {
			this.updateBoundsFor(MemoDict.dockMode != 0);
			// barPosition 0 places the bar just above the title area at the screen bottom. Any
			// other value places it at the bottom of the canvas bounds.
			if (MemoDict.barPosition == 0) {
	            MemoDict.buttonBar = new Widget("", MemoDict.screenId(), 0, 
	            		(MemoDict.screenHeight - MemoDict.titleHeight()) - MemoDict.buttonBarHeight(),
	            		MemoDict.screenWidth, MemoDict.buttonBarHeight(), MemoDict.buttonFont().getHeight(), MemoDict.colorScheme(), 0, 0x23);
           	} else {
	            MemoDict.buttonBar = new Widget("", MemoDict.screenId(), 0, this.dragStartY + this.height - MemoDict.buttonBarHeight(), 
							MemoDict.screenWidth, MemoDict.buttonBarHeight(), 
	            		MemoDict.buttonFont().getHeight(), MemoDict.colorScheme(), 0, 0x23);
           	}

            if(
            		((MemoDict.screenMode == 2) && (MemoDict.testButtons() == 5)) 
            		|| ((MemoDict.screenMode == 3) && (MemoDict.reviewButtons() == 5)) 
            		|| ((MemoDict.screenMode == 4) && (MemoDict.editButtons() == 5))
            	)
            {
                // Two buttons share the width less one gap: buttonsWidth 200 and gap 10 give 95
                // each. The right one is placed buttonsRight in from the screen edge.
                int i = (MemoDict.buttonsWidth() - MemoDict.buttonGap()) / 2;
                int j = MemoDict.buttonsLeft();
                int l = (MemoDict.screenWidth - i) - MemoDict.buttonsRight();
                int top = MemoDict.buttonsTop();
                int buttonHeight = (MemoDict.buttonBarHeight() - MemoDict.buttonsTop()) - MemoDict.buttonsBottom();
                if (MemoDict.isQuizMode()) {
                	int idx;
                	if ((idx = this.memoDict.currentWordIndex()) >= 0) {
                    	// The low three bits of the word state choose which label pair is shown.
                    	if (((int)MemoDict.wordStates[idx] & 7) < 3)                	
                    		{
                    			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "认识", 0x1f, j, top, i, buttonHeight);
                    			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "不认识", 0x20, l, top, i, buttonHeight);
                    		}
                    	else {
                			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "记得", 0x1f, j, top, i, buttonHeight);
                			MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "不记得", 0x20, l, top, i, buttonHeight);
                    	}
                	}
					// The rating is reset in quiz mode even when no word index is found.
					MemoDict.setRating(0);
                } else
                	if (MemoDict.answerStyle() == 1) {
                		MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "正确", 0x1f, j, top, i, buttonHeight);
                		MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "错误", 0x20, l, top, i, buttonHeight);
                	} else {
	                	// The single button spans both halves and the gap: 95 + 10 + 95 = 200.
	                	MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "下一个", 0x21, j, top, (i + MemoDict.buttonGap()) + i , buttonHeight);
	                }
            } else
            {
                int j = MemoDict.buttonsLeft();
                int top = MemoDict.buttonsTop();
                int buttonHeight = (MemoDict.buttonBarHeight() - MemoDict.buttonsTop()) - MemoDict.buttonsBottom();
                if(MemoDict.isQuizMode()) 
	                MemoDict.buttonBar.addButton(MemoDict.buttonFont(), "查看", 0x28, j, top, MemoDict.buttonsWidth(), buttonHeight);
                else {
	                // five rating buttons side by side
	                int cellWidth = (MemoDict.buttonsWidth() - (MemoDict.buttonSpacing() << 2)) / 5;
	                for(int i = 0; i < 5; i++)  {
	                	int x = j + (cellWidth + MemoDict.buttonSpacing()) * i;
	                	if(MemoDict.useRateLabels()) {
	                		String s1 = MemoDict.rateLabels()[i];
	                		MemoDict.buttonBar.addButton(MemoDict.symbolFont(), s1, 0x29 + i, x, top, cellWidth, buttonHeight);
	                	} else { 
		                	String s1 = (new StringBuffer()).append("").append(i + 1).toString();
		                	MemoDict.buttonBar.addButton(MemoDict.buttonFont(), s1, 0x29 + i, x, top, cellWidth, buttonHeight);
	                	}
                	}
                }
            }
            MemoDict.buttonBar.contentHeight += MemoDict.buttonBarHeight();
            MemoDict.buttonBar.setLabels("", "");
            MemoDict.buttonBar.select(-1);
        } else
        {
            MemoDict.buttonBar = null;
        }
	}

    /**
     * Static access to the private owner field.
     */
    static MemoDict getOwner(DictCanvas canvas) {
        return canvas.memoDict;
    }
}
