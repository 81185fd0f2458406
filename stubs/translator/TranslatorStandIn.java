/*
 * A stand-in for the Microsoft Translator V2 TranslateArray service that HttpThread posts to (the
 * real service can't be had here). A small HTTP server on the loopback address only: it parses the
 * SOAP TranslateArrayRequest (From, To, each <string> of Texts) and answers an
 * ArrayOfTranslateArrayResponse whose TranslatedText is the request's own text put word by word
 * into the target language from the small word list WORDS below; a word the list lacks stays as
 * it is. Any path is answered, so it serves as both the translator and the carrier proxy.
 *
 * Start (from the project root; the port, 0 for a free one, is printed as "port N"):
 *     java stubs/translator/TranslatorStandIn.java 8090
 * Not part of the MIDlet: the build leaves stubs/translator out.
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class TranslatorStandIn {

    // The language codes of the columns, then one word a column per row.
    static final String[] LANGS = {"en", "zh-CHS", "zh-CHT", "ja", "fr", "de"};
    static final String[][] WORDS = {
        {"hello", "你好", "你好", "こんにちは", "bonjour", "hallo"},
        {"world", "世界", "世界", "世界", "monde", "welt"},
        {"good", "好", "好", "良い", "bon", "gut"},
        {"morning", "早上", "早上", "朝", "matin", "morgen"},
        {"water", "水", "水", "水", "eau", "wasser"},
        {"book", "书", "書", "本", "livre", "buch"},
        {"i", "我", "我", "私", "je", "ich"},
        {"love", "爱", "愛", "愛", "aime", "liebe"},
        {"you", "你", "你", "あなた", "tu", "du"},
        {"read", "读", "讀", "読む", "lis", "lese"},
    };

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try {
                    answer(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
        System.out.println("port " + server.getAddress().getPort());
        System.out.flush();
    }

    /**
     * No app ID or access token is checked here, unlike the real service, which refuses requests
     * without one.
     */
    static void answer(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;)
            buf.write(c);
        String req = new String(buf.toByteArray(), "UTF-8");
        String from = element(req, "From", 0), to = element(req, "To", 0);
        int code = 200;
        StringBuffer out = new StringBuffer();
        if (from == null || to == null || req.indexOf("<TranslateArrayRequest>") < 0) {
            code = 400;
            out.append("TranslateArrayRequest with From and To expected");
        } else {
            out.append("<ArrayOfTranslateArrayResponse xmlns=\"http://schemas.datacontract.org/2004/07/"
                    + "Microsoft.MT.Web.Service.V2\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">");
            for (int at = req.indexOf("<Texts>"); (at = req.indexOf("<string", at + 1)) >= 0;) {
                String text = unescape(element(req, "string", at));
                out.append("<TranslateArrayResponse><From>" + from + "</From><TranslatedText>"
                        + escape(translate(text, from, to)) + "</TranslatedText></TranslateArrayResponse>");
            }
            out.append("</ArrayOfTranslateArrayResponse>");
        }
        System.out.println(code + " " + from + "->" + to + " " + req.length() + " chars");
        byte[] body = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", code == 200 ? "text/xml; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    /** The text of the first element called name at or after from, or null. */
    static String element(String xml, String name, int from) {
        int start = xml.indexOf("<" + name, from);
        if (start < 0)
            return null;
        int open = xml.indexOf('>', start), end = xml.indexOf("</" + name + ">", open);
        return open < 0 || end < 0 ? null : xml.substring(open + 1, end);
    }

    static int column(String lang) {
        for (int i = 0; i < LANGS.length; i++)
            if (LANGS[i].equalsIgnoreCase(lang))
                return i;
        return -1;
    }

    static boolean cjk(char c) {
        return c >= '\u3040' && c <= '\u9fff';
    }

    /**
     * Splits the text into words (runs of letters, or the longest listed word at a CJK character)
     * and puts each listed one into the target column; the rest stay as they are.
     */
    static String translate(String text, String from, String to) {
        int f = column(from), t = column(to);
        boolean spaced = !(to.startsWith("zh") || to.equals("ja") || to.equals("ko"));
        StringBuffer out = new StringBuffer();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = i + 1;
            if (cjk(c)) {
                for (int r = 0; f >= 0 && r < WORDS.length; r++)
                    if (text.startsWith(WORDS[r][f], i) && i + WORDS[r][f].length() > end)
                        end = i + WORDS[r][f].length();
            } else if (Character.isLetterOrDigit(c)) {
                while (end < text.length() && Character.isLetterOrDigit(text.charAt(end)) && !cjk(text.charAt(end)))
                    end++;
            } else {
                if (!Character.isWhitespace(c)) {
                    if (spaced && i > 0 && Character.isWhitespace(text.charAt(i - 1)) && out.length() > 0)
                        out.append(' ');
                    out.append(c);
                }
                i++;
                continue;
            }
            String word = text.substring(i, end);
            for (int r = 0; f >= 0 && t >= 0 && r < WORDS.length; r++)
                if (WORDS[r][f].equalsIgnoreCase(word)) {
                    word = WORDS[r][t];
                    break;
                }
            if (spaced && out.length() > 0)
                out.append(' ');
            out.append(word);
            i = end;
        }
        return out.toString();
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
