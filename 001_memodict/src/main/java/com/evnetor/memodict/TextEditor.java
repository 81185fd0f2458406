package com.evnetor.memodict;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The phone's text editor over the canvas: OK hands the text to MemoDict.editDone, Back drops it.
 */
final class TextEditor extends TextBox implements CommandListener {
    private final char kind;
    final Command ok = new Command("\u786e\u5b9a", Command.OK, 1);

    TextEditor(char kind, String title, String text) {
        super(title, text, 256, TextField.ANY);
        this.kind = kind;
        addCommand(ok);
        addCommand(new Command("\u8fd4\u56de", Command.BACK, 2));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok)
            MemoDict.editDone(kind, getString());
        MemoDict.display.setCurrent(MemoDict.screen);
        MemoDict.screen.markDirty();
    }
}
