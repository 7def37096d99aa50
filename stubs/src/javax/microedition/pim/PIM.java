// Stand-in for the PIM API (JSR 75) of the phone. The contact list is read from the text file named
// by the system property "stubs.contacts": one contact a line, "name;number;number...", lines
// starting with '#' skipped. Without the property or the file, opening the list fails.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM() {
            // Ignores listType and mode, while JSR 75 throws IllegalArgumentException for an
            // invalid list type or mode.
            public PIMList openPIMList(int listType, int mode) throws PIMException {
                String file = System.getProperty("stubs.contacts");
                if (file == null) throw new PIMException("no contacts");
                final Vector contacts = new Vector();
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if (line.trim().length() > 0 && !line.startsWith("#")) contacts.addElement(new FileContact(line.split(";")));
                    }
                    in.close();
                } catch (IOException e) {
                    throw new PIMException(e.getMessage());
                }
                return new ContactList() {
                    public Enumeration items() {
                        return contacts.elements();
                    }

                    public boolean isSupportedField(int field) {
                        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
                    }

                    public boolean isSupportedArrayElement(int field, int element) {
                        return false;
                    }

                    public String getAttributeLabel(int attribute) {
                        return "tel";
                    }

                    // Does nothing, while in JSR 75 a closed list throws PIMException when used
                    // again.
                    public void close() {
                    }
                };
            }
        };
    }

    public abstract PIMList openPIMList(int listType, int mode) throws PIMException;

    static class FileContact implements Contact {
        private final String[] fields;

        FileContact(String[] fields) {
            this.fields = fields;
        }

        public int countValues(int field) {
            return field == FORMATTED_NAME ? 1 : field == TEL ? fields.length - 1 : 0;
        }

        public String getString(int field, int index) {
            return (field == FORMATTED_NAME ? fields[0] : fields[index + 1]).trim();
        }

        /**
         * Always null in this stub, while JSR 75 returns the field's string array.
         */
        public String[] getStringArray(int field, int index) {
            return null;
        }

        public int getAttributes(int field, int index) {
            return 0;
        }
    }
}
