/*
 * Wraps a single JSR-75 file connection that is opened for either reading or writing. The open
 * methods return null on success or an error message, and close releases whatever streams and
 * connection are held. The static helpers work without an instance: they check that a file exists,
 * list a directory with directories before files, and probe the MemoDict folder. That probe writes
 * the speech and example data paths it finds into MemoDict's static fields.
 */
package com.evnetor.memodict;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileHandler {
  /**
   * The current connection, used by fileSize and released by close. Opening again replaces the
   * reference.
   */
  private FileConnection fileConnection = null;

  InputStream is = null;

  OutputStream os = null;

  /**
   * Opens read-only with an input stream. On failure, close releases anything partly opened, and
   * the message carries the file name and the exception text.
   */
  final String open(String fileName) {
    try {
      fileConnection = (FileConnection) Connector.open(fileName, Connector.READ);
      is = fileConnection.openInputStream();
    } catch (Exception e) {
      close();
      fileConnection = null;
      is = null;
      return "\u6253\u5f00\u6587\u4ef6" + fileName + "\u9519\u8bef!\n" + e.toString();
    }

    return null;
  }

  /**
   * A mode containing 'w' writes and any other mode reads, with the same null-or-message result as
   * open.
   */
  final String openFileWithMode(String fileName, String mode) {
    boolean write = mode.indexOf('w') >= 0;
    try {
      if (write) {
        // Write mode opens read-write and creates the file first, because openOutputStream needs
        // an existing file; an existing file is emptied, so no old bytes stay after the new ones.
        fileConnection = (FileConnection) Connector.open(fileName);

        if (!fileConnection.exists()) {
          fileConnection.create();
        } else {
          fileConnection.truncate(0);
        }

        os = fileConnection.openOutputStream();
      } else {
        fileConnection = (FileConnection) Connector.open(fileName, Connector.READ);

        is = fileConnection.openInputStream();
      }
    } catch (Exception e) {
      close();
      fileConnection = null;
      is = null;
      os = null;
      return "\u6253\u5f00\u6587\u4ef6" + fileName + "\u9519\u8bef!\n" + e.toString();
    }

    return null;
  }

  /**
   * Reads from the class's resources instead of the file system. It always returns null, so a
   * missing resource only shows up as a null stream in later reads.
   */
  final String openResource(String fileName) {

    is = this.getClass().getResourceAsStream(fileName);
    return null;
  }

  /**
   * Needs a stream from a prior open; returns the byte count, or -1 at end of stream.
   */
  final int read(byte[] data, int offset, int length) throws java.io.IOException {
    return is.read(data, offset, length);
  }

  /**
   * Little-endian, so bytes 01 00 00 00 give 1. If any read throws, the result stays 0.
   */
  final int readInt() {
    int result = 0;
    try {
      result = DataUtil.toUnsigned(is.read()) | (DataUtil.toUnsigned(is.read()) << 8)
          | (DataUtil.toUnsigned(is.read()) << 16) | (DataUtil.toUnsigned(is.read()) << 24);
    } catch (Exception e) {
    }
    return result;
  }

  /**
   * Output is flushed before closing so buffered bytes reach the file. Each close swallows its own
   * exception so the remaining resources are still released, and the streams are nulled so a
   * repeated call skips them.
   */
  final void close() {
    if (is != null) {
      try {
        is.close();
      } catch (Exception e) {
      }

      is = null;
    }

    if (os != null) {
      try {
        os.flush();
        os.close();
      } catch (Exception e) {
      }

      os = null;
    }

    if (fileConnection != null) {
      try {
        fileConnection.close();
      } catch (Exception e) {
        fileConnection = null;
      }
    }
  }

  /**
   * Returns null when the file exists, a does-not-exist message when it doesn't, or an open-error
   * message.
   */
  static String checkFileExists(String fileName) {
    try {
      FileConnection fileCon = (FileConnection) Connector.open(fileName, Connector.READ);
      if (fileCon.exists()) {
        fileCon.close();
        return null;
      } else {
        fileCon.close();
        return "\u6587\u4ef6" + fileName + "\u4e0d\u5b58\u5728!";
      }
    } catch (Exception e) {
      return "\u6253\u5f00\u6587\u4ef6" + fileName + "\u9519\u8bef!\n" + e.toString();
    }
  }

  /**
   * Needs a connection from open or openFileWithMode.
   */
  final long fileSize() throws java.io.IOException {
    return fileConnection.fileSize();
  }

  /**
   * Both paths are cleared first, so a failed check never leaves a path from an earlier folder. A
   * missing folder, a SecurityException and any other failure each get their own message.
   * Otherwise it returns null after the probes below.
   */
  static final String checkMemoDictFolder(String dirName) {
    MemoDict.speechPath = null;
    MemoDict.examplePath = null;

    try {
      FileConnection fileCon = (FileConnection) Connector.open(dirName, Connector.READ);
      if (!fileCon.exists()) {
        fileCon.close();
        return "\u672a\u627e\u5230MemoDict\u6587\u4ef6\u5939\uff0c\u8bf7\u5728\u5b58\u50a8\u5361\u4e0a\u5efa\u7acb\u540d\u79f0\u4e3aMemoDict\u7684\u6587\u4ef6\u5939\uff0c\u7136\u540e\u5728\u8bbe\u7f6e->\u83dc\u5355->\u6587\u4ef6\u7ba1\u7406\u4e2d\u8bbe\u7f6eMemoDict\u6587\u4ef6\u5939\u3002";
      }

      fileCon.close();
    } catch (SecurityException e) {
      return "\u65e0\u6cd5\u8bbf\u95ee\u6587\u4ef6,\u8bf7\u68c0\u67e5\u662f\u5426\u8bbe\u7f6e\u597dMemoDict\u7a0b\u5e8f\u7684\u6587\u4ef6\u8bbf\u95ee\u6743\u9650\u3002\n\u9519\u8bef:"
          + e.toString();
    } catch (Exception e) {
      return "\u6587\u4ef6\u5939\u8bbf\u95ee\u9519\u8bef\uff0c\u8bf7\u5728\u8bbe\u7f6e->\u6587\u4ef6\u7ba1\u7406\u4e2d\u8bbe\u7f6e\u597dMemoDict\u6587\u4ef6\u5939\u3002\n\u9519\u8bef:"
          + e.toString();
    }

    // search voice path
    if (MemoDict.speechPath == null) {
      try {
        // A voice/ directory wins over voice.dat, and for the directory the path points at its
        // dat0 entry. A failed probe just leaves the path null and is not reported.
        FileConnection fileCon = (FileConnection) Connector.open(dirName + "voice/", Connector.READ);
        if (fileCon.exists()) {
          MemoDict.speechPath = dirName + "voice/dat0";
        }
        fileCon.close();
      } catch (Exception e) {
      }
    }

    if (MemoDict.speechPath == null) {
      try {
        FileConnection fileCon = (FileConnection) Connector.open(dirName + "voice.dat", Connector.READ);
        if (fileCon.exists()) {
          MemoDict.speechPath = dirName + "voice.dat";
        }
        fileCon.close();
      } catch (Exception e) {
      }
    }

    // search example path
    if (MemoDict.examplePath == null) {
      try {
        // Same order as for voice: the example/ directory's dat0 first, then example.dat.
        FileConnection fileCon = (FileConnection) Connector.open(dirName + "example/", Connector.READ);
        if (fileCon.exists()) {
          MemoDict.examplePath = dirName + "example/dat0";
        }
        fileCon.close();
      } catch (Exception e) {
      }
    }

    if (MemoDict.examplePath == null) {
      try {
        FileConnection fileCon = (FileConnection) Connector.open(dirName + "example.dat", Connector.READ);
        if (fileCon.exists()) {
          MemoDict.examplePath = dirName + "example.dat";
        }
        fileCon.close();
      } catch (Exception e) {
      }
    }

    return null;
  }

  /**
   * Returns null on any failure. "/" lists the file system roots with no ".." entry; any other
   * path is opened under MemoDict.rootPath and gets ".." first.
   */
  static final Vector listDirectory(String currDir) {
    FileConnection fileCon = null;
    Vector list = new Vector();
    int index = 0;
    Enumeration en = null;
    try {
      if ("/".equals(currDir)) {
        // list the roots of the file system
        en = FileSystemRegistry.listRoots();
      } else {
        fileCon = (FileConnection) Connector.open(MemoDict.rootPath + currDir);
        en = fileCon.list();
        list.addElement("..");
        index++;
      }
      while (en.hasMoreElements()) {
        String fileName = (String) en.nextElement();
        // Directories are inserted at index, so they sit after earlier directories but ahead of
        // all files, each group keeping listing order. For example, a.txt, b/, c.txt, d/ gives ..,
        // b/, d/, a.txt, c.txt.
        if (fileName.charAt(fileName.length() - 1) == '/') {
          // This is a directory
          if (index >= list.size()) {
            list.addElement(fileName);
          } else {
            list.insertElementAt(fileName, index);
          }
          index++;
        } else {
          // This is a file
          list.addElement(fileName);
        }
      }

      if (null != fileCon)
        fileCon.close();
    } catch (Exception ioe) {
      return null;
    }
    return list;
  }

}
