/*
 * Turns a character stream into listener calls in one pass, with one character of lookahead held
 * in pushedBack. parse drives the loop: it gathers text and decoded entities into a buffer, and on
 * each '<' hands off to the declaration, start-tag or end-tag reader. Pending text is flushed
 * before every element call, so the listener gets text and element events in document order. The
 * name and entity readers push back the character that ended them, and read returns that character
 * before asking the reader again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Small XML reader that passes elements and text to a ParserListener. The text between two tags
 * is delivered in one call, entity-decoded; runs of only whitespace are dropped. Declarations,
 * processing instructions, comments and DOCTYPE are skipped, CDATA is kept as text. Exceptions
 * thrown by the listener pass through; malformed input throws IOException.
 */
public class XmlParser {
    private ParserListener listener;
    private Reader reader;
    /**
     * One character of lookahead, or -2 when empty; -2 is used because -1 already means end of
     * input.
     */
    private int pushedBack;
    private boolean atEnd;

    public XmlParser(ParserListener listener) {
        this.listener = listener;
    }

    public void parse(InputStream in) throws IOException {
        parse(new InputStreamReader(in, "UTF-8"));
    }

    public void parse(Reader r) throws IOException {
        reader = r;
        // Clearing the lookahead and the end flag lets one parser be run again on a new reader.
        pushedBack = -2;
        atEnd = false;
        StringBuffer text = new StringBuffer();
        int c;
        // The end of input is allowed only here, between tokens; inside tags, comments or CDATA,
        // next throws instead.
        while ((c = read()) != -1) {
            if (c == '&') {
                readEntity(text);
            } else if (c != '<') {
                text.append((char) c);
            } else {
                c = next();
                if (c == '!') {
                    readDeclaration(text);
                } else if (c == '?') {
                    readTo("?>");
                } else if (c == '/') {
                    flushText(text);
                    // readName leaves the character after the name pushed back, so skipSpace sees
                    // it first: "</a >" passes, "</a x>" throws.
                    listener.onEndElement(readName(next()));
                    c = skipSpace();
                    if (c != '>')
                        throw new IOException("XML: '>' expected");
                } else {
                    flushText(text);
                    readStartTag(c);
                }
            }
        }
        flushText(text);
    }

    private void flushText(StringBuffer text) {
        if (text.length() == 0)
            return;
        String s = text.toString();
        text.setLength(0);
        // The buffer is emptied even when the text is dropped, so whitespace between tags never
        // joins the next run; kept text is passed on untrimmed.
        if (s.trim().length() > 0)
            listener.onText(s);
    }

    /** Comment, CDATA section or DOCTYPE, after "<!". */
    private void readDeclaration(StringBuffer text) throws IOException {
        int c = next();
        if (c == '-') {
            if (next() != '-')
                throw new IOException("XML: bad comment");
            readTo("-->");
        } else if (c == '[') {
            for (int i = 0; i < 6; i++) {
                if (next() != "CDATA[".charAt(i))
                    throw new IOException("XML: bad CDATA");
            }
            // CDATA content joins the same text buffer without entity decoding, so
            // "a<![CDATA[&lt;]]>b" gives one text call "a&lt;b".
            text.append(readTo("]]>"));
        } else {
            // Counting brackets keeps a '>' inside an internal subset, as in [<!ENTITY x "y">],
            // from ending the DOCTYPE; c starts at the first character after "<!".
            int depth = 0;
            while (c != '>' || depth > 0) {
                if (c == '[')
                    depth++;
                else if (c == ']')
                    depth--;
                c = next();
            }
        }
    }

    private void readStartTag(int c) throws IOException {
        String name = readName(c);
        Hashtable attributes = new Hashtable();
        while (true) {
            c = skipSpace();
            if (c == '>') {
                listener.onStartElement(name, attributes);
                return;
            }
            if (c == '/') {
                if (next() != '>')
                    throw new IOException("XML: '>' expected");
                listener.onStartElement(name, attributes);
                listener.onEndElement(name);
                return;
            }
            String key = readName(c);
            // readName stops at '=', so "a=" gives the key "a"; a tag like "<x =1>" yields an
            // empty key and is rejected.
            if (key.length() == 0 || skipSpace() != '=')
                throw new IOException("XML: '=' expected after " + key);
            int quote = skipSpace();
            if (quote != '"' && quote != '\'')
                throw new IOException("XML: missing quote");
            StringBuffer value = new StringBuffer();
            while ((c = next()) != quote) {
                if (c == '&')
                    readEntity(value);
                else
                    value.append((char) c);
            }
            // A repeated attribute overwrites the earlier value, so the last one wins.
            attributes.put(key, value.toString());
        }
    }

    /** Reads a tag or attribute name starting with c; the character after it is pushed back. */
    private String readName(int c) throws IOException {
        StringBuffer b = new StringBuffer();
        while (c != '>' && c != '/' && c != '=' && c > ' ') {
            b.append((char) c);
            c = next();
        }
        pushedBack = c;
        return b.toString();
    }

    /** Decodes an entity after '&'; an unknown or unfinished one is kept as written. */
    private void readEntity(StringBuffer out) throws IOException {
        StringBuffer b = new StringBuffer();
        int c = read();
        // At most ten name characters are taken; an eleventh ends the loop without ';', so the
        // entity is kept as written and that character is pushed back.
        while (c != -1 && c != ';' && b.length() < 10
                && (c == '#' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
            b.append((char) c);
            c = read();
        }
        String e = b.toString();
        int ch = -1;
        if (c == ';') {
            if (e.equals("lt"))
                ch = '<';
            else if (e.equals("gt"))
                ch = '>';
            else if (e.equals("amp"))
                ch = '&';
            else if (e.equals("quot"))
                ch = '"';
            else if (e.equals("apos"))
                ch = '\'';
            else if (e.startsWith("#")) {
                // "#x41" and "#65" both give 'A'; a number that does not parse falls through to
                // the written form.
                try {
                    if (e.startsWith("#x") || e.startsWith("#X"))
                        ch = Integer.parseInt(e.substring(2), 16);
                    else
                        ch = Integer.parseInt(e.substring(1));
                } catch (NumberFormatException ex) {
                    ch = -1;
                }
            }
        }
        if (ch >= 0) {
            out.append((char) ch);
            return;
        }
        // For "& b" this appends "&" and pushes back the space, so the text reads on unchanged; at
        // end of input nothing is pushed back.
        out.append('&').append(e);
        if (c == ';')
            out.append(';');
        else if (c != -1)
            pushedBack = c;
    }

    /** Reads up to and including end; returns what came before it. */
    private String readTo(String end) throws IOException {
        StringBuffer b = new StringBuffer();
        int n = end.length();
        while (true) {
            // The end string is matched against the buffer's tail after each character, so "x-->"
            // returns "x", and "--->" still ends at the right place and returns "-".
            b.append((char) next());
            int at = b.length() - n;
            boolean found = at >= 0;
            for (int i = 0; found && i < n; i++)
                found = b.charAt(at + i) == end.charAt(i);
            if (found) {
                b.setLength(at);
                return b.toString();
            }
        }
    }

    private int skipSpace() throws IOException {
        int c = next();
        // Any control character counts as space here, as it does in readName.
        while (c <= ' ')
            c = next();
        return c;
    }

    /** The next character; the end of input here is an error. */
    private int next() throws IOException {
        int c = read();
        if (c == -1)
            throw new IOException("XML: unexpected end of input");
        return c;
    }

    /** The next character or -1; the reader is not read again after its end. */
    private int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        // Once the reader has returned -1 it is not asked again; every later read gives -1 at
        // once.
        if (atEnd)
            return -1;
        int c = reader.read();
        if (c == -1)
            atEnd = true;
        return c;
    }
}
