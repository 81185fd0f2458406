/*
 * Holds static device settings that initialize fills in from the MIDlet, and it must run before
 * the other methods are called. initialize stores the Display, probes by class name for a file
 * connection API, and classifies the platform from microedition.platform. It also reads an IMEI
 * from a list of system properties and chooses the key map, key labels, Nokia keyboard layout and
 * base directory. Afterwards, mapKeyCode translates raw key codes (Nokia QWERTY scan codes among
 * them), and mapGameAction turns codes into action numbers. signalFeedback and setKeypadLights
 * drive the lights based on the platform found.
 */
package com.evnetor.memodict;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PlatformHelper {

  private static Display display;
  /**
   * Stays 0 when no platform name matches. mapKeyCode and signalFeedback branch on this value.
   */
  public static byte platform;
  public static String imei = null;
  /**
   * 0 when none of the three probed classes exists; otherwise 1 to 3 in probe order.
   */
  public static byte fileApiType;
  public static String fileApiName;
  public static String baseDir;
  public static boolean lightsEnabled = false;
  public static boolean deviceControlAvailable = false;
  public static boolean usesFlashBacklight = false;

  /**
   * One label string per key. initialize copies one of these arrays into keyLabels.
   */
  private static String[] t9Letters = {"1.- ", "2abc", "3def", "4ghi", "5jkl", "6mno", "7pqrs", "8tuv", "9wxyz"};
  private static String[] qwertyLetters = {"1q1 ", "2w2", "3e3", "4r4", "5t5", "6y6", "7u7", "8i8", "9o9", "0p0", "\uFF0Dd-", "-d-", "+f+", "#h#", "*j*"};
  private static String[] altQwertyLetters = {"1r1", "2t2", "3y3", "*u*", "4f4", "5g5", "6h6", "#j#", "7v7", "8b8", "9n9", "0m0"};
  public static String[] keyLabels;

  // pairs of key code and action
  public static int[] keyMap = null;
  /**
   * Key codes may repeat. An earlier pair with a negative action is used only for typing input;
   * for example, 42 gives -12 for typing and 13 otherwise.
   */
  public static int[] keyMapDefault = {
    0, 21, 0, 22, 8, -12, -8, -12,
    50, 1, 56, 2, 52, 3, 54, 4, 53, 5,
    55, 33, 57, 34, 49, 31, 51, 32,
    42, -12, 42, 13, 48, -15, 48, 14, 35, 16};

  public static int[] keyMapAlt = {
    0, 21, 0, 22, 8, -12, -8, -12,
    50, 1, 56, 2, 52, 3, 54, 4, 53, 5,
    55, 31, 57, 32, 49, 33, 51, 34,
    42, -12, 42, 13, 35, -15, 35, 14, 48, 16};

  /**
   * Chosen for 4x10 Nokia keyboards. It adds letter key codes, so both 50 and 116 give action 1.
   */
  public static int[] keyMapLimited4x10 = {
    0, 21, 0, 22, 8, -12, -8, -12,
    50, 1, 116, 1, 56, 2, 98, 2, 52, 3, 102, 3, 54, 4, 104, 4, 53, 5, 103, 5,
    55, 33, 118, 33, 57, 34, 110, 34, 49, 31, 114, 31, 51, 32, 121, 32,
    42, 13, 117, 13, 112, 13,
    48, -15, 48, 14, 109, 14, 44, -15,
    35, 16, 106, 16, 108, 16};

  public static int[] keyMapLimited3x11 = {
    0, 21, 0, 22, 8, -12, -8, -12,
    101, 1, 120, 2, 115, 3, 102, 4, 100, 5,
    55, 31, 119, 31, 57, 32, 114, 32, 122, 33, 99, 34,
    42, -12, 42, 13, 112, 13,
    35, -15, 35, 14, 46, -15, 44, -15, 65292, -15,
    109, 14, 108, 16};

  private static char[] keyboardLayout = null;
  /**
   * Read in triples by mapNokiaScancode: element 0 is compared with the scan code, element 1 is
   * the plain key code, and element 2 is the function-key code.
   */
  private static char[] layout4x10 = {
      0x0051, 0x0071, '\"',// 'qQ"
      0x0057, 0x0077, '(', // 'wW('
      0x0045, 0x0065, ')', // 'eE)'
      '1', 'r', '1',
      '2', 't', '2',
      '3', 'y', '3',
      '*', 'u', '*', 
      0x0049, 0x0069, '+', // 'iI+'
      0x004F, 0x006F, '=', // 'oO='
      0x0050, 0x0070, 0x3001, // 'pP、'
      0x0041, 0x0061, 'a', // 'aAa'
      0x0053, 0x0073, 's', // 'sSs'
      0x0044, 0x0064, 'd', // 'dDd'
      '4', 'f', '4',
      '5', 'g', '5',
      '6', 'h', '6',
      0x007F, 'j', '#', // DEL, 'jJ#'
      0x004B, 0x006B, 0x002D, // 'kK-'
      0x004C, 0x006C, 0x0027, // 'lL\''
      0x005A, 0x007A, 'z', // 'zZz'
      0x0058, 0x0078, 'x', // 'xXx'
      0x0043, 0x0063, 'c', // 'cCc'
      '7', 'v', '7',
      '8', 'b', '8',
      '9', 'n', '9',
      '0', 0x006d, '0', // 'mM0'
      'y', ',', ';',
      'z', '.', ':',
      '}', '@', '/',
      '~', '?', '!'};

  private static char[] layout3x11 = {
      0x0051, 0x0071, '1', // 'qQ1'
      0x0057, 0x0077, '2', // 'wW2'
      0x0045, 0x0065, '3', // 'eE3'
      0x0052, 0x0072, '4', // 'rR4'
      0x0054, 0x0074, '5', // 'tT5'
      0x0059, 0x0079, '6', // 'yY6'
          
      0x0055, 0x0075, '7', // 'uU7'
      0x0049, 0x0069, '8', // 'iI8'
      0x004F, 0x006F, '9', // 'oO9'
      0x0050, 0x0070, '0', // 'pP0'
      0x0041, 0x0061, '@', // 'aA@'
      0x0053, 0x0073, '/', // 'sS/'

      0x0044, 0x0064, '-', // 'dD-'
      0x0046, 0x0066, '+', // 'fF+'
      0x0047, 0x0067, '=', // 'gG='
      0x0048, 0x0068, '#', // 'hH#'
      0x004A, 0x006A, '*', // 'jJ*'
      0x004B, 0x006B, ';', // 'kK;'

      0x004C, 0x006C, ':', // 'lL:'
      0x005A, 0x007A, '(', // 'zZ('
      0x0058, 0x0078, ')', // 'xX)'
      0x0043, 0x0063, '%', // 'cC%'
      0x0056, 0x0076, '&', // 'vV&'
      0x0042, 0x0062, '\"', // 'bB\"'

      0x004E, 0x006e, '?', // 'nN?'
      0x004D, 0x006d, '!'};// 'mM!'

  /**
   * Tried in order. The loop stops at the first property whose value has at least eight
   * characters.
   */
  private static String[] imeiProperties = {
    "phone.imei",
    "device.imei",
    "com.motorola.imei",
    "com.nokia.mid.imei",
    "com.sonyericsson.imei",
    "com.samsung.imei",
    "IMEI",
    "IMSI"};

  /**
   * These fields are static, so creating an instance after initialize clears the directory and
   * light flags that initialize set.
   */
  public PlatformHelper() {
    baseDir = "";
    lightsEnabled = false;
    deviceControlAvailable = false;
    usesFlashBacklight = false;
  }

  public static void initialize(MIDlet midlet) {
    display = Display.getDisplay(midlet);

    // search for file api
    fileApiType = 0;
    fileApiName = "";

    // Probes the javax.microedition.io.file API first, then two Motorola packages. The first class
    // found fixes fileApiType and fileApiName.
    try {
      Class.forName("javax.microedition.io.file.FileConnection");
      fileApiType = 1;
      // For type 1, fileApiName holds the API version property.
      fileApiName = System.getProperty("microedition.io.file.FileConnection.version");
    } catch (ClassNotFoundException e) {
    }

    if (fileApiType == 0) {
      try {
        Class.forName("com.motorola.io.file.FileConnection");
        fileApiType = 2;
        fileApiName = "com.motorola.io.file";
      } catch (ClassNotFoundException ex) {
      }
    }

    if (fileApiType == 0) {
      try {
        Class.forName("com.motorola.io.FileConnection");
        fileApiType = 3;
        fileApiName = "com.motorola.io";
      } catch (ClassNotFoundException ex) {
      }
    }

    // determine platform: 2 Nokia, 3 Sony Ericsson, 9 Jbed, 10 emulator
    platform = 0;
    try {
      // A missing property throws inside the try, leaving platform at 0. Nokia and Sony may appear
      // anywhere in the name, Jbed only as a prefix, and the emulator is recognised by the _wtk
      // suffix.
      String platformName = System.getProperty("microedition.platform").toLowerCase();

      if (platformName.indexOf("nokia") >= 0) {
        platform = 2;
      } else if (platformName.indexOf("sony") >= 0) {
        platform = 3;
      } else if (platformName.startsWith("jbed")) {
        platform = 9;
      } else if (platformName.endsWith("_wtk")) {
        platform = 10;
      }
    } catch (Exception e) {
    }

    // get imei.
    for (int i = 0; i < imeiProperties.length; i++) {
      try {
        imei = System.getProperty(imeiProperties[i]);
      } catch (Exception ex) {
        imei = null;
      }

      if (imei != null && imei.length() >= 8) {
        break;
      }
    }

    if (imei == null) {
      imei = "";
    }

    // These are the defaults; only the Nokia branch below can replace them.
    keyMap = keyMapDefault;
    keyLabels = t9Letters;
    // try to set keyboard layout
    if (platform == 2) {
      baseDir = "file:///E:/MemoDict/";
      String platformName = System.getProperty("microedition.platform").toLowerCase();
      int idx;
      String[] models4x10 = {"e5", "e6", "e61", "e61i", "e62", "e63", "e71", "e71x", "e71i", "e72", "e73", "6760s", "6790"};
      String[] models3x11 = {"n97", "n900", "5730", "6820", "9300", "9500", "e70", "e7"};

      boolean found = false;
      if (platformName.startsWith("nokia")) {
        // The model name lies between the "nokia" prefix and the first '-' or '/'. For example,
        // "nokian97/..." gives "n97".
        idx = platformName.indexOf("-", 5);
        if (idx < 0) {
          idx = platformName.length();
        }

        int idx2 = platformName.indexOf("/", 5);
        if (idx2 < 0) {
          idx2 = platformName.length();
        }

        if (idx2 < idx) {
          idx = idx2;
        }

        platformName = platformName.substring(5, idx).toLowerCase();

        // Exact model matches take priority over the keyboard-type property. 4x10 models also
        // switch to the alternative labels.
        for (int i = 0; i < models4x10.length; i++) {
          if (platformName.compareTo(models4x10[i]) == 0) {
            found = true;
            keyMap = keyMapLimited4x10;
            keyboardLayout = layout4x10;

            keyLabels = altQwertyLetters;
            break;
          }
        }

        if (!found) {
          for (int i = 0; i < models3x11.length; i++) {
            if (platformName.compareTo(models3x11[i]) == 0) {
              found = true;
              keyMap = keyMapLimited3x11;
              keyLabels = qwertyLetters;

              keyboardLayout = layout3x11;

              // The E70 gets the 3x11 map and layout but keeps the T9 labels.
              if (platformName.compareTo("e70") == 0) {
                keyLabels = t9Letters;
              } else {
                keyLabels = qwertyLetters;
              }

              break;
            }
          }
        }

        if (!found) {
          // In this fallback, the property sets only the layout and key map, so keyLabels stays at
          // t9Letters.
          String keyboardType = System.getProperty("com.nokia.keyboard.type");
          if (keyboardType != null) {
            if (keyboardType.compareTo("LimitedKeyboard4x10") == 0) {
              keyboardLayout = layout4x10;
              keyMap = keyMapLimited4x10;
            } else if (keyboardType.compareTo("LimitedKeyboard3x11") == 0) {
              keyboardLayout = layout3x11;
              keyMap = keyMapLimited3x11;
            }
          }
        }
      }

      // If the DeviceControl class is present, signalFeedback may call it on Nokia.
      try {
        Class.forName("com.nokia.mid.ui.DeviceControl");
        lightsEnabled = true;
        deviceControlAvailable = true;
      } catch (ClassNotFoundException ex) {
        deviceControlAvailable = false;
      }
      usesFlashBacklight = false;
    } else if (platform == 3) {
      baseDir = "file:///e:/MSSEMC/Media files/other/MemoDict/";
      lightsEnabled = true;
      // replace the key codes of the first two entries
      keyMap[0] = -36;
      keyMap[2] = -37;
      usesFlashBacklight = true;
    } else if (platform == 10) {
      baseDir = "file:///root1/MemoDict/";
      usesFlashBacklight = true;
    }
  }

  public static void showScreen(Displayable displayable) {
    display.setCurrent(displayable);
  }

  /**
   * A nonzero level either sets the Nokia lights to MemoDict.backlightLevel, when DeviceControl is
   * available, or flashes the backlight for 1000 ms on Sony Ericsson and any unlisted platform.
   * Platforms 1 and 4 do nothing.
   */
  public static void signalFeedback(int lightLevel) {
    switch (platform) {
      case 1:
        break;
      case 2:
        if (deviceControlAvailable && lightLevel != 0) {
          DeviceControl.setLights(0, MemoDict.backlightLevel);
        }
        break;
      case 3:
        if (lightLevel != 0) {
          display.flashBacklight(1000);
        }
        break;
      case 4:
        break;
      default:
        if (lightLevel != 0) {
          display.flashBacklight(1000);
        }
        break;
    }
  }

  /**
   * Level 0 is raised to 1 before it is passed on.
   */
  public static void setKeypadLights(int level) {
    if (level == 0) {
      level = 1;
    }
    DeviceControl.setLights(0, level);
  }

  /**
   * Nokia key codes are translated only when initialize chose a keyboard layout. Every other code
   * is returned unchanged, apart from the Jbed range.
   */
  public static int mapKeyCode(int keyCode) {
    int mappedKey = keyCode;
    if (platform == 2) {
      if (keyboardLayout != null) {
        mappedKey = mapNokiaScancode(keyCode);
      }
    } else if (platform == 9) {
      // ignore key codes 193 to 196 on Jbed
      if (keyCode >= 193 && keyCode <= 196) {
        return 0;
      }
    }

    return mappedKey;
  }

  /**
   * Scans the key code/action pairs in keyMap. A match with an action of zero or above ends the
   * search. A negative match is kept, but without typing input the search continues for a later
   * pair. If no pair produces a nonzero action, the Canvas game action is used, then a fixed set
   * of key codes. Example with keyMapDefault: key 42 returns 13 normally and 12 for typing input,
   * and key 8 returns 12 in both cases.
   */
  public static int mapGameAction(Canvas canvas, int keyCode, boolean typingInput) {
    int action = 0;

    for (int i = 0; i < keyMap.length; i += 2) {
      if (keyCode == keyMap[i]) {
        action = keyMap[i + 1];

        // typingInput accepts the first match even if its action is negative.
        if (action >= 0 || typingInput) {
          break;
        }
      }
    }

    if (action == 0) {
      int gameAction;
      try {
        gameAction = canvas.getGameAction(keyCode);
      } catch (Exception ex) {
        gameAction = 0;
      }

      // map the game action to the action codes 1 to 7
      switch (gameAction) {
        case Canvas.UP:
          action = 1;
          break;
        case Canvas.DOWN:
          action = 2;
          break;
        case Canvas.LEFT:
          action = 3;
          break;
        case Canvas.RIGHT:
          action = 4;
          break;
        case Canvas.FIRE:
          // On a fire action, key codes -6 and -7 give 6 and 7, matching the default branch below;
          // any other fire key gives 5.
          if (keyCode == -6) {
            action = 6;
          } else if (keyCode == -7) {
            action = 7;
          } else {
            action = 5;
          }
          break;
        default:
          // Keys without a game action: -21 and -6 give 6, -22 and -7 give 7, and 10 gives 5. Any
          // other key leaves 0.
          switch (keyCode) {
            case -22:
              action = 7;
              break;
            case -21:
              action = 6;
              break;
            case -7:
              action = 7;
              break;
            case -6:
              action = 6;
              break;
            case 10:
              action = 5;
              break;
            default:
              break;
          }
          break;
      }
    }

    // Negative actions kept from keyMap come back positive, so -12 returns as 12.
    return Math.abs(action);
  }

  /**
   * Reads the scan code and modifier mask from Nokia system properties. A missing or non-numeric
   * value throws NumberFormatException and leaves 0, and a zero scan code returns the key code
   * unchanged.
   */
  private static int mapNokiaScancode(int keyCode) {
    // only this key code is translated through the scan code
    if (keyCode != 0x2460) {
      return keyCode;
    }

    int scanCode = 0;
    int modifiers = 0;

    try {
      scanCode = Integer.parseInt(System.getProperty("com.nokia.key.scancode"));
      modifiers = Integer.parseInt(System.getProperty("com.nokia.key.modifier"));
    } catch (NumberFormatException e) {
    }

    if (scanCode == 0) {
      return keyCode;
    }

    // Both bits of a mask must be set for the state to count. The function state is checked before
    // shift.
    boolean shiftState = ((modifiers & 0x0500) == 0x0500);
    boolean functionState = ((modifiers & 0x3000) == 0x3000);

    // Example with layout4x10: scan code 0x51 gives 'q' plain, 'Q' with shift and '"' with
    // function. For the entry 'y', ',' and ';', shift gives ';' because ',' is not lower case.
    int len = keyboardLayout.length;
    for (int i = 0; i < len; i += 3) {
      if (scanCode == keyboardLayout[i]) {
        if (functionState) {
          keyCode = keyboardLayout[i + 2];
        } else if (shiftState) {
          keyCode = keyboardLayout[i + 1];

          if (Character.isLowerCase((char) keyCode)) {
            keyCode = Character.toUpperCase((char) keyCode);
          } else {
            keyCode = keyboardLayout[i + 2];
          }
        } else {
          keyCode = keyboardLayout[i + 1];
        }

        return keyCode;
      }
    }

    // If no triple matches the scan code, the original key code is returned.
    return keyCode;
  }
}
