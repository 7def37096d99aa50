/*
 * Loads device capability properties at startup and derives the screen size the application lays
 * out for. load takes the XML from a saved setting, or, if none is saved, downloads it for the
 * platform string while a progress form is shown. It then parses the XML into a fresh table, which
 * replaces the current one only when it yields at least one entry. getProperty, getInt and
 * getBoolean all read that shared table, so they rely on load having run.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class DeviceInfo {
    public static int forcedWidth;
    public static int forcedHeight;

    //Native Device information
    public static String platform = "Unknown";
    public static String deviceName = "Unknown";
    private static Hashtable props;

    public static void load(int screenWidth, int screenHeight)
    {
        props = new Hashtable();
        DeviceCapabilityParser parser;

        platform = System.getProperty("microedition.platform");
        parser = new DeviceCapabilityParser(props);
        // A saved copy skips the download entirely.
        String deviceXml = AppController.getStringSetting("deviceinfo");

        try {
            if(deviceXml == null || deviceXml.equals("")) {
                //Load from web
                Form f = new Form("Comeks");
                f.append(LocaleStrings.getString(384));
                // progressGauge is created only on the download path, and the catch blocks below
                // relabel it.
                progressGauge = new Gauge("", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
                f.append(progressGauge);
                AppController.getDisplay().setCurrent(f);

                deviceXml = FileNet.fetchText(AppController.deviceInfoUrl+ "?platform=" + platform, false);
                progressGauge.setLabel(LocaleStrings.getString(383));
            }
        } catch(SecurityException e) {
            progressGauge.setLabel(LocaleStrings.getString(317));
        } catch(IOException e) {
            progressGauge.setLabel(LocaleStrings.getString(77));
        } finally {
            //If we have a database, parse it
            if(deviceXml != null && deviceXml.length() > 0)
            {
                // Parsing into a separate table keeps the earlier properties if the XML yields
                // nothing or fails to parse.
                Hashtable newprops = new Hashtable();
                InputStreamReader reader;
                reader = new InputStreamReader(new ByteArrayInputStream(deviceXml.getBytes()));
                try {
                    parser = new DeviceCapabilityParser(newprops);
                    XmlParser xmlParser = new XmlParser(parser);
                    xmlParser.parse(reader);

                    if(newprops.size() > 0)
                    {
                        //If the parsing went ok, commit it to persistent storage
                        props = newprops;
                        // props is already replaced here, so getBoolean reads the new data. The
                        // XML is stored for later starts only when it names a model or sets
                        // workswithmakeonly to true.
                        if(!parser.modelKey.equals("") || getBoolean("workswithmakeonly"))
                            AppController.saveSetting("deviceinfo", deviceXml);
                    }
                } catch(IOException e) { }
            }
        }

        // With no XML, this reads the first parser, which never parsed anything.
        deviceName = parser.makeGroup + " " + parser.modelKey;

        // A missing, non-numeric or non-positive override falls back to the real canvas size,
        // because getInt gives 0 for any failure.
        forcedHeight = getInt("forceheight");
        if(forcedHeight < 1)
            forcedHeight = screenHeight;
        forcedWidth = getInt("forcewidth");
        if(forcedWidth < 1)
            forcedWidth = screenWidth;
    }

    public static String getProperty(String key) {
        return (String)props.get(key);
    }

    public static int getInt(String key) {
        try {
            // Any failure yields 0, including a missing key, whose null value parseInt rejects.
            return Integer.parseInt(getProperty(key));
        } catch(Exception e) {
            return 0;
        }
    }

    public static boolean getBoolean(String key)
    {
        try {
            // Only the exact string true counts. A missing key fails on null, and that failure is
            // caught as false.
            return (getProperty(key).equals("true"));
        } catch(Exception e) {
            return false;
        }
    }

    public static Gauge progressGauge;
}
