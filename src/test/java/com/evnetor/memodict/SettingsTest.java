package com.evnetor.memodict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Settings changed in the running app are kept in the record store and read back at the next
 * start: each start is a JVM of its own running the real MIDlet headless with file records.
 */
public class SettingsTest {
    /**
     * The navigation and soft key codes the canvas takes; the profile test passes the same codes
     * as strings.
     */
    static final int DOWN = -2, LEFT = -3, FIRE = -5, RIGHT_SOFT = -7;

    /** Types the text into the editor on the display and takes it with its OK command. */
    static void type(String text) throws Exception {
        Displayable box = MemoDict.display.getCurrent();
        ((TextBox) box).setString(text);
        // Displayable offers no public way to read its commands or its listener, so both are
        // reached by reflection; if the emulator renames either member, this throws
        // NoSuchMethodException or NoSuchFieldException.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Field listener = Displayable.class.getDeclaredField("listener");
        listener.setAccessible(true);
        Vector v = (Vector) commands.invoke(box);
        // Every OK command on the box is sent, not just the first.
        for (int i = 0; i < v.size(); i++)
            if (((Command) v.elementAt(i)).getCommandType() == Command.OK)
                ((CommandListener) listener.get(box)).commandAction((Command) v.elementAt(i), box);
    }

    /**
     * One start of the app in this JVM: presses the keys (T:text types into the editor), then
     * prints the settings, the profile and whether the page shown holds the trial message.
     */
    public static void main(String[] args) throws Exception {
        Phone.start(true);
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("T:")) {
                // The editor can come up a little after the key that opens it; without the pause,
                // the cast in type can meet the canvas and throw ClassCastException.
                Thread.sleep(200);
                type(args[i].substring(2));
                continue;
            }
            // Every argument not starting with T: must be a whole key code; anything else throws
            // here, no result line is printed and start returns null.
            int code = Integer.parseInt(args[i]);
            MemoDict.screen.keyPressed(code);
            MemoDict.screen.keyReleased(code);
        }
        // The page counts as limited if any row's text equals the trial message.
        boolean limited = false;
        for (int i = 0; i < MemoDict.currentTable.cells.size(); i++)
            limited |= MemoDict.limitMessage.equals(MemoDict.currentTable.itemText(i));
        // The parent compares this line as a whole. The colours print without leading zeros, so
        // 0xff0000 gives ff0000.
        System.out.println("settings " + MemoDict.styleIndex + " " + MemoDict.volume + " "
                + Integer.toHexString(MemoDict.customColors[0]) + " " + Integer.toHexString(MemoDict.themeColors3[0]));
        System.out.println("profile " + MemoDict.profileName + "|" + MemoDict.instance.entries.elementAt(4) + "|"
                + MemoDict.isRegistered() + "|" + limited);
        // Ends the JVM whatever threads the app left running; start waits for this end.
        System.exit(0);
    }

    static String start(File home, int[] keys) throws Exception {
        String[] args = new String[keys.length];
        for (int i = 0; i < keys.length; i++)
            args[i] = "" + keys[i];
        // Integer keys become their decimal strings, and the settings line is the one read back.
        return start(home, args, "settings ");
    }

    static String start(File home, String[] keys, String what) throws Exception {
        // Five fixed words come before the keys: java, user.home, -cp, the class path and this
        // class.
        String[] command = new String[5 + keys.length];
        command[0] = System.getProperty("java.home") + "/bin/java";
        // The emulator's records and files live under .microemulator in this home, so each test's
        // folder keeps its own store across starts.
        command[1] = "-Duser.home=" + home.getAbsolutePath();
        command[2] = "-cp";
        command[3] = System.getProperty("java.class.path");
        command[4] = SettingsTest.class.getName();
        for (int i = 0; i < keys.length; i++)
            command[5 + i] = keys[i];
        // stderr is merged into stdout, so one reader drains everything and the child cannot stall
        // on a full error pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String line, result = null;
        // Output is read to the end and the last line with the prefix wins; with no such line the
        // result is null.
        while ((line = out.readLine()) != null)
            if (line.startsWith(what))
                result = line;
        p.waitFor();
        return result;
    }

    @Test
    public void styleColourAndVolumeAreKeptAcrossARestart() throws Exception {
        File home = new File("target/settings-home");
        File rms = new File(home, ".microemulator/suite-null/MemoDict.rs");
        // With no store, the first start must show the defaults. A failed delete of a missing file
        // is harmless.
        rms.delete();
        home.mkdirs();
        assertEquals("settings 0 80 ffffff ffffff", start(home, new int[0]));
        // Deleted again, so any store found after the key run was written by that run.
        rms.delete();
        // Settings; the fourth style (own colours); its first colour row opens the colour page,
        // whose fifth row (ff0000) is taken; the volume slider one step down; back home.
        int[] keys = {DOWN, DOWN, DOWN, DOWN, DOWN, FIRE,
                DOWN, DOWN, DOWN, DOWN, DOWN, FIRE,
                DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE,
                DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, LEFT,
                RIGHT_SOFT};
        // The volume drops from 80 to 70, so one step of the slider is 10.
        assertEquals("settings 3 70 ff0000 ff0000", start(home, keys));
        assertTrue(rms.exists());
        // A start with no keys only reads, so it proves that all four values came from the store.
        assertEquals("settings 3 70 ff0000 ff0000", start(home, new int[0]));
    }

    @Test
    public void theProfileIsKeptAcrossARestartAndAMadeUpCodeLeavesTheTrialLimit() throws Exception {
        File home = new File("target/profile-home");
        // The store is cleared so that no earlier registration decides the result.
        new File(home, ".microemulator/suite-null/MemoDict.rs").delete();
        home.mkdirs();
        // Help; its menu, the registration page; the name row and the code row through the
        // editor; the menu's about page takes them.
        String[] keys = {"-2", "-2", "-2", "-2", "-2", "-2", "-5", "-6", "-5",
                "-2", "-2", "-5", "T:Tom", "-2", "-2", "-2", "-2", "-5", "T:ABCD-1234", "-6", "-2", "-5"};
        // The name and code are stored as typed, but a made-up code leaves isRegistered false.
        assertEquals("profile Tom|ABCD-1234|false|false", start(home, keys, "profile "));
        // After a restart: the dictionary, its eleventh word (dog, past the trial's a to c).
        String[] lookUp = {"-5", "-2", "-2", "-2", "-2", "-2", "-2", "-2", "-2", "-2", "-2", "-2", "-5"};
        // The profile survives the restart, and a word past the trial range still brings the limit
        // message.
        assertEquals("profile Tom|ABCD-1234|false|true", start(home, lookUp, "profile "));
    }
}
