/*
 * Sends one HTTP request on its own thread: a GET, or a POST of the body. It decodes up to 1024
 * response bytes as UTF-8 and keeps the content of the TranslatedText element, or the error text.
 * The result goes into MemoDict.secondaryText, then translating is cleared and the display may
 * refresh. MemoDict.connectMode is shared between runs: it picks a direct or proxied connection
 * and remembers which one last worked.
 */
package com.evnetor.memodict;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpThread extends Thread {

  /**
   * A null body means GET; otherwise the body is posted as UTF-8.
   */
  private String url, body;

  public HttpThread(String _url, String _body) {
    url = _url;
    body = _body;
  }

  public final void run() {
    HttpConnection conn = null;
    String errMsg = "", resp = "";
    InputStream is = null;
    byte[] buf = new byte[1024];
    int count = 0;
    int retryCount = 0;
    do {
      // Modes 1 and -1 connect directly, while 2 and -2 go through MemoDict.proxy. A negative
      // value marks a mode that has already succeeded.
      if (MemoDict.connectMode == 0)
        MemoDict.connectMode = 1;

      boolean useProxy = MemoDict.connectMode == 2 || MemoDict.connectMode == -2;

      errMsg = "";
      try {
        byte postData[] = null;
        if (body != null)
          postData = body.getBytes("UTF-8");

        if (!useProxy) {
          conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
          if (body == null)
            conn.setRequestMethod(HttpConnection.GET);
          else {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Language", "en-US,en");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            OutputStream os = conn.openOutputStream();
            os.write(postData);

            if (os != null)
              os.close();
          }

          int rcode = conn.getResponseCode();
          if (rcode != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP response code: " + rcode);
          }
        } else {
          int start = url.indexOf("://"), pathStart = url.indexOf("/", start + 3);
          conn = (HttpConnection) Connector.open("http://" + MemoDict.proxy + url.substring(pathStart, url.length()),
              Connector.READ_WRITE, true);
          if (body == null)
            conn.setRequestMethod(HttpConnection.GET);
          else {
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("X-Online-Host", "api.microsofttranslator.com");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));

            OutputStream os = conn.openOutputStream();
            os.write(postData);

            if (os != null)
              os.close();
          }

          int rcode = conn.getResponseCode();
          if (rcode != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP response code: " + rcode);
          }
        }

        is = conn.openInputStream();
        int ch;
        count = 0;
        // The whole stream is read, but only the first 1024 bytes are kept.
        while ((ch = is.read()) != -1) {
          if (count < 1024)
            buf[count++] = (byte) ch;
        }
      } catch (Exception e) {
        errMsg = e.toString();
      } finally {
        try {
          if (is != null)
            is.close();
          if (conn != null)
            conn.close();
        } catch (Exception e) {
        }
        resp = "";
        try {
          resp = (errMsg.length() == 0) ? decodeUtf8(buf, count) : errMsg;
        } catch (Exception e) {
        }

        if (errMsg.length() == 0) {
          // A body carrying both cache directives is requested again. The fifth such response is
          // accepted as it is.
          if (resp.indexOf("max-age=0") > 0 && resp.indexOf("must-revalidate") > 0) {
            retryCount++;
            if (retryCount < 5)
              continue;
          }
          // success
          if (MemoDict.connectMode > 0)
            MemoDict.connectMode = -MemoDict.connectMode;
        } else {
          // On error the next mode is tried. A remembered direct mode -1 goes to 0, which the loop
          // turns into 1, then to 2 (proxy). If 2 also fails, the mode is reset to 0 and the error
          // text becomes the result.
          if (MemoDict.connectMode < 2) {
            MemoDict.connectMode++;
            continue;
          }

          MemoDict.connectMode = 0; // start over from the first mode
        }

        if (errMsg.length() == 0) {
          // If the opening tag, its '>' or the closing tag is missing, the whole response is kept.
          int start = resp.indexOf("<TranslatedText"), end = resp.indexOf(">", start + 1), end2 = resp.indexOf(
              "</TranslatedText>", end + 1);
          if (start >= 0 && end > 0 && end2 > 0)
            resp = resp.substring(end + 1, end2);
        }

        MemoDict.secondaryText = resp;

        MemoDict.translating = false;

        // Only a current table with layoutType 13 is redrawn.
        if (MemoDict.currentTable != null && MemoDict.currentTable.layoutType == 13) {
          MemoDict.updateDisplay();
        }

        break;
      }
    } while (true);
  }

  /**
   * Decodes one-, two- and three-byte sequences after an optional BOM, so C3 A9 gives U+00E9. Any
   * lead byte that is not 110xxxxx is read as three bytes, and a sequence cut off at the end is
   * dropped.
   */
  private static String decodeUtf8(byte[] data, int len) {
    StringBuffer result = new StringBuffer();
    int i = 0;
    if (len >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
      // Skip the UTF-8 BOM
      i = 3;
    }
    while (i < len) {
      int c = data[i];
      if (c < 0) {
        c += 256;
      }
      int c1;
      if (c < 0x80) {
        c1 = c;
      } else {
        i++;
        if (i >= len) {
          // Truncated sequence at the end
          break;
        }
        int cont1 = data[i];
        if (cont1 < 0) {
          cont1 += 256;
        }
        if ((c & 0xE0) == 0xC0) {
          // 2-byte sequence
          c1 = (c & 31) << 6;
          c1 |= cont1 & 63;
        } else {
          i++;
          if (i >= len) {
            // Truncated sequence at the end
            break;
          }
          int cont2 = data[i];
          if (cont2 < 0) {
            cont2 += 256;
          }
          // 3-byte sequence
          c1 = (c & 15) << 12;
          c1 |= (cont1 & 63) << 6;
          c1 |= cont2 & 63;
        }
      }
      result.append((char) c1);
      i++;
    }
    return result.toString();
  }

}
