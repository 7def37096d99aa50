/*
 * Checks stored settings and the XML reader on one installed phone. A device database is stored as
 * the deviceinfo setting and resolved for the emulated platform name. Settings of each value kind
 * are written and read back. The parser's events and errors are compared with expected text. setUp
 * must run first: the install gives the record stores, and the platform property picks the make
 * and model that the first test expects.
 */
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class StorageTest {

    /**
     * Each property read by the first test is placed at a different level. nopim is set in both
     * the model and its group; framecount is set at every level; hasclearkey is only in the make's
     * group; nofile is in the make's group and the defaults; savefolder is only a default, with an
     * escaped ampersand. OldPhone (99) and the Other make (100) also set forceheight, so only 208
     * shows that TestPhone was picked.
     */
    static final String DEVICES = "<?xml version=\"1.0\"?>\n<!-- device db -->\n<devices>\n"
        + " <default name=\"framecount\" value=\"6\"/><default name=\"nofile\" value=\"true\"/>\n"
        + " <default name=\"savefolder\" value=\"a &amp; b\"/><default name=\"forcewidth\" value=\"0\"/>\n"
        + " <groups>\n"
        + "  <group name=\"emu\"><groupcapa name=\"hasclearkey\" value=\"true\"/><groupcapa name=\"nofile\" value=\"false\"/>"
        + "<groupcapa name=\"framecount\" value=\"4\"/></group>\n"
        + "  <group name='emu2'><groupcapa name='framecount' value='3'/><groupcapa name='nopim' value='true'/></group>\n"
        + " </groups>\n"
        + " <make key=\"Other\"><model key=\"Other\"><capability name=\"forceheight\" value=\"100\"/></model></make>\n"
        + " <make key=\"microemulator\" group=\"emu\">\n"
        + "  <model key=\"OldPhone\" group=\"emu2\"><capability name=\"forceheight\" value=\"99\"/></model>\n"
        + "  <model key=\"TestPhone\" group=\"emu2\">\n"
        + "   <capability name=\"nopim\" value=\"false\"/>\n   <capability name=\"forceheight\" value=\"208\"/>\n"
        + "  </model>\n </make>\n</devices>\n";

    /** An item of the stored kind that writes itself. */
    public static class Note implements SerializableItem {
        String text;

        /**
         * writeTo and readFrom must agree on one format, here a single modified-UTF string; the
         * IOException is rethrown unchecked because these methods declare no checked exception.
         */
        public void writeTo(java.io.DataOutputStream out) {
            try {
                out.writeUTF(text);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void readFrom(java.io.DataInputStream in) {
            try {
                text = in.readUTF();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void setUp() {
        Phone.install();
        // Set after the install; DeviceInfo.load reads it, and the first test expects it to select
        // the TestPhone model under the microemulator make.
        System.setProperty("microedition.platform", "MicroEmulator TestPhone");
    }

    @Test
    public void deviceInfoResolvesModelThenGroupsThenDefaults() {
        assertTrue(AppController.saveSetting("deviceinfo", DEVICES));
        DeviceInfo.load(240, 320);
        assertEquals("false", DeviceInfo.getProperty("nopim"));    // model capability over model group
        assertEquals(3, DeviceInfo.getInt("framecount"));           // model group over make group and default
        assertTrue(DeviceInfo.getBoolean("hasclearkey"));           // make group
        assertFalse(DeviceInfo.getBoolean("nofile"));               // make group over default
        assertEquals("a & b", DeviceInfo.getProperty("savefolder")); // default
        assertEquals(208, DeviceInfo.forcedHeight);
        // The default forcewidth of 0 is expected to leave the passed screen width, 240, in place.
        assertEquals(240, DeviceInfo.forcedWidth);
        assertEquals("emu TestPhone", DeviceInfo.deviceName);
    }

    @Test
    public void malformedStoredDeviceInfoFallsBackToScreenSize() {
        // The value's closing quote is missing, so the document cannot be parsed; load is then
        // expected to keep the passed height (320), and unknown integer properties read as 0.
        assertTrue(AppController.saveSetting("deviceinfo", "<devices><default name=\"forceheight\" value=\"208/>"));
        DeviceInfo.load(240, 320);
        assertEquals(320, DeviceInfo.forcedHeight);
        assertEquals(0, DeviceInfo.getInt("forceheight"));
    }

    @Test
    public void settingsOfEachKindReadBack() throws IOException {
        Vector ids = new Vector();
        ids.addElement(new Integer(78));
        ids.addElement(new Integer(113));
        // 3000 bytes with a non-zero last byte, so a read that cut the record short would fail the
        // array comparison.
        byte[] png = new byte[3000];
        png[2999] = 7;
        assertTrue(AppController.saveSetting("font", "/small_10pt.bmf"));
        assertTrue(AppController.saveSetting("tv", new Integer(100)));
        assertTrue(AppController.saveSetting("comeks_stickers", ids));
        assertTrue(AppController.saveSetting("sticker_113_preview.png", png));
        assertTrue(AppController.saveSetting("tv", new Integer(1000)));     // overwrite
        // A null value is accepted, and reading that key back is expected to give null.
        assertTrue(AppController.saveSetting("password", null));

        assertEquals("/small_10pt.bmf", AppController.getStringSetting("font"));
        assertEquals(new Integer(1000), AppController.getSetting("tv"));
        assertEquals(ids, AppController.getSetting("comeks_stickers"));
        assertArrayEquals(png, (byte[]) AppController.getSetting("sticker_113_preview.png"));
        assertNull(AppController.getSetting("password"));
        // A setting that holds an Integer is expected to read as the empty string through
        // getStringSetting.
        assertEquals("", AppController.getStringSetting("tv"));

        Note note = new Note();
        note.text = "kept";
        assertTrue(AppController.saveSetting("notes", new SerializableItem[] { note, null }));   // an item array with a gap
        SerializableItem[] notes = (SerializableItem[]) AppController.getSetting("notes");
        assertEquals("kept", ((Note) notes[0]).text);
        // The gap in the item array must come back as null, not as an empty item.
        assertNull(notes[1]);

        new AutoSaveStore().deleteRecord("font");
        assertEquals("", AppController.getStringSetting("font"));
        // A second delete of the same key must fail with IOException rather than pass silently.
        try {
            new AutoSaveStore().deleteRecord("font");
            fail("deleting a missing record");
        } catch (IOException e) {
        }
    }

    @Test
    public void parserDeliversOneTextRunAndEndsSelfClosingTags() throws IOException {
        final StringBuffer log = new StringBuffer();
        new XmlParser(new ParserListener() {
            public void onStartElement(String name, Hashtable a) { log.append("<" + name + a.get("k") + ">"); }
            public void onText(String text) { log.append("[" + text + "]"); }
            public void onEndElement(String name) { log.append("</" + name + ">"); }
        }).parse(new StringReader("<p k = 'x&quot;'>a&lt;b\r\n<![CDATA[<c>]]>&#65;&#x42;&nbsp;</p> <e/>"));
        // Trace of the expected log: &quot; in the attribute becomes a quote, and spaces around =
        // are allowed. Everything from a&lt;b to &nbsp; arrives as one onText call, with &lt;
        // decoded, the CRLF and CDATA kept raw, &#65; and &#x42; decoded to A and B, and the
        // unknown &nbsp; kept as written. The space before <e/> gives no event, and <e/> gives a
        // start without k (null) and then an end.
        assertEquals("<px\">[a<b\r\n<c>AB&nbsp;]</p><enull></e>", log.toString());
    }

    @Test
    public void listenerExceptionsPassThrough() throws IOException {
        try {
            // A groupcapa with no enclosing group is expected to throw NullPointerException inside
            // the listener, and the parser must let it out unwrapped.
            new XmlParser(new DeviceCapabilityParser(new Hashtable())).parse(new StringReader("<groupcapa name=\"a\" value=\"b\"/>"));
            fail("no exception");
        } catch (NullPointerException e) {
        }
    }

    @Test
    public void malformedXmlIsIOException() {
        // In order: an unclosed quote, an unquoted value, an unfinished tag, an unterminated
        // comment, an attribute without a value, an unfinished end tag, and unterminated CDATA.
        String[] bad = { "<a b=\"1>", "<a b=1/>", "<a", "<a><!-- x", "<a b></a>", "</a", "<![CDATA[x" };
        for (int i = 0; i < bad.length; i++) {
            try {
                new XmlParser(new DeviceCapabilityParser(new Hashtable())).parse(new StringReader(bad[i]));
                fail(bad[i]);
            } catch (IOException e) {
            }
        }
    }
}
