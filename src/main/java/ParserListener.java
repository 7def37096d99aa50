import java.util.Hashtable;

/**
 * Callbacks of XmlParser: one start call per element (the attributes are never null), one text
 * call per run of character data, one end call per element (also for self-closing ones).
 */
public interface ParserListener {
    /**
     * XmlParser passes a new Hashtable per element, from String names to decoded String values.
     */
    public void onStartElement(String name, Hashtable attributes);
    public void onText(String text);
    public void onEndElement(String name);
}
