/*
 * Converts values to and from a tagged binary format on Data streams: writeObject emits a version
 * byte, a null flag and, for non-null values, a one-byte type tag followed by that type's payload,
 * and readObject consumes the same layout to rebuild the value. Containers (Object arrays,
 * Hashtable, Vector, Stack) are written by recursing on each element, so nested structures come
 * back in the order they were written. Application objects implementing SerializableItem are named
 * by class, created reflectively through serializableClass, then fill themselves with readFrom,
 * which must consume exactly what their writeTo produced. The tags chosen in writeObject and the
 * cases in readObject must stay in step, or data written by one side cannot be read by the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ObjectSerializer {

    private ObjectSerializer() {}

    /**
     * Resolves a class name read from the stream and accepts it only if it implements
     * SerializableItem, so the reader never instantiates any other class; a name that cannot be
     * loaded is reported as an IOException carrying the original exception text.
     */
    private static Class serializableClass(String className) throws IOException {
        Class cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IOException(e.toString());
        }
        if (!SerializableItem.class.isAssignableFrom(cls))
            throw new IOException("Not a serializable item: " + className);
        return cls;
    }
    
    /**
     * Every record starts with version byte 1 and the null flag, and a null value stops there.
     * Branches are tested in order, so SerializableItem arrays are matched before the general
     * Object[] branch.
     */
    public static void writeObject(Object obj, DataOutputStream sr) throws IOException {
        sr.writeByte(1);
        sr.writeBoolean(obj == null);

        if (obj == null)
            return;

        if (obj instanceof SerializableItem) {
            sr.writeByte(0);
            sr.writeUTF(obj.getClass().getName());
            ((SerializableItem) obj).writeTo(sr);
        } else
            if (obj instanceof SerializableItem[]) {
                sr.writeByte(1);
                {
                    String namestr = obj.getClass().getName();
                    // Strips the JVM array prefix and trailing semicolon from the element type,
                    // e.g. "[LShape;" becomes "Shape".
                    sr.writeUTF(namestr.substring(namestr.lastIndexOf('[') + 2, namestr.length() - 1));
                }
                SerializableItem[] array = (SerializableItem[]) obj;
                SerializableItem item;
                Class iclass;
                Class pclass = null;
                sr.writeInt(array.length);
                Hashtable classTable = new Hashtable();
                byte cID = 0, pID = 0;
                byte cr = 0;
                int ilength = array.length;
                for (int i = 0; i < ilength; i++) {
                    item = array[i];
                    // A null element is written as class index -1, with no item data.
                    if (item == null) {
                        sr.writeByte(-1);
                        continue;
                    }
                    iclass = item.getClass();
                    // pID is the ID of the class most recently added to the table, so a run of
                    // items of that class writes its ID without a table lookup.
                    if (iclass == pclass) {
                        sr.writeByte(pID);
                    } else {
                        Byte classID = (Byte) classTable.get(iclass);
                        if (classID != null) {
                            sr.writeByte(classID.byteValue());
                        } else {
                            // First occurrence of a class writes marker 0 and its name, and the
                            // class takes the next ID starting at 1. Example: items of classes A,
                            // B, A are written as 0 "A", 0 "B", 1, each followed by that item's
                            // data; the reader appends A then B to its table, so index 1 maps back
                            // to A.
                            sr.writeByte(0);
                            cr++;
                            sr.writeUTF(iclass.getName());
                            pclass = iclass;
                            cID = cr;
                            pID = cID;
                            classTable.put(iclass, new Byte(cID));
                        }
                    }
                    // The item's data directly follows its class marker; the reader depends on
                    // this interleaving to know where each item starts.
                    item.writeTo(sr);
                }
            } else
                if (obj instanceof Object[] && !(obj instanceof String[])) {
                    sr.writeByte(2);
                    Object[] array = (Object[]) obj;
                    int length = array.length;
                    sr.writeInt(length);
                    for (int i = 0; i < length; i++)
                        writeObject(array[i], sr);
                } else
                    if (obj instanceof Byte) {
                        sr.writeByte(3);
                        sr.writeByte(((Byte) obj).byteValue());
                    } else if (obj instanceof Short) {
                        sr.writeByte(4);
                        sr.writeShort(((Short) obj).shortValue());
                    } else if (obj instanceof Integer) {
                        sr.writeByte(5);
                        sr.writeInt(((Integer) obj).intValue());
                    } else if (obj instanceof Long) {
                        sr.writeByte(6);
                        sr.writeLong(((Long) obj).longValue());
                    } else if (obj instanceof String) {
                        sr.writeByte(9);
                        sr.writeUTF((String) obj);
                    } else if (obj instanceof StringBuffer) {
                        sr.writeByte(10);
                        sr.writeUTF(((StringBuffer) obj).toString());
                    } else if (obj instanceof Character) {
                        sr.writeByte(11);
                        sr.writeChar(((Character) obj).charValue());
                    } else if (obj instanceof Boolean) {
                        sr.writeByte(12);
                        sr.writeBoolean(((Boolean) obj).booleanValue());
                    } else if (obj instanceof Date) {
                        sr.writeByte(13);
                        sr.writeLong(((Date) obj).getTime());
                    } else if (obj instanceof Calendar) {
                        sr.writeByte(14);
                        // Only the instant in milliseconds is written; time zone and other
                        // calendar settings are not part of the record.
                        sr.writeLong(((Calendar) obj).getTime().getTime());
                    }
                    else if (obj instanceof Random) {
                        // Only the tag is written, with no seed or state, so the reader gets a
                        // newly created generator.
                        sr.writeByte(15);
                    } else if (obj instanceof Hashtable) {
                        sr.writeByte(16);
                        Hashtable map = (Hashtable) obj;
                        sr.writeInt(map.size());
                        for (Enumeration keys = map.keys(); keys.hasMoreElements();) {
                            Object key = keys.nextElement();
                            writeObject(key, sr);
                            writeObject(map.get(key), sr);
                        }
                    } else if ((obj instanceof Stack) || (obj instanceof Vector)) {
                        if (obj instanceof Stack)
                            sr.writeByte(17);
                        else
                            sr.writeByte(18);
                        Vector vector = (Vector) obj;
                        int size = vector.size();
                        sr.writeInt(size);
                        for (int i = 0; i < size; i++)
                            writeObject(vector.elementAt(i), sr);
                    } else if (obj instanceof Image) {
                        sr.writeByte(19);
                        Image image = (Image) obj;
                        // Format byte 0 marks raw pixel data; readObject also accepts a non-zero
                        // format holding length-prefixed encoded image bytes.
                        sr.writeByte(0);
                        int width = image.getWidth();
                        int height = image.getHeight();
                        sr.writeInt(width);
                        sr.writeInt(height);
                        // One ARGB int per pixel, row by row with scan length equal to width; a
                        // 2x3 image writes 6 ints, 24 bytes, after its dimensions.
                        int[] pixels = new int[width * height];
                        image.getRGB(pixels, 0, width, 0, 0, width, height);
                        for (int i = 0; i < pixels.length; i++)
                            sr.writeInt(pixels[i]);
                    } else if (obj instanceof Font) {
                        sr.writeByte(20);
                        Font font = (Font) obj;
                        sr.writeInt(font.getFace());
                        sr.writeInt(font.getStyle());
                        sr.writeInt(font.getSize());
                    } else if (obj instanceof Command) {
                        sr.writeByte(21);
                        Command command = (Command) obj;
                        sr.writeInt(command.getCommandType());
                        sr.writeInt(command.getPriority());
                        // The reader passes label, type and priority in the Command constructor's
                        // order, which differs from this write order.
                        sr.writeUTF(command.getLabel());
                    } else if (obj instanceof byte[]) {
                        sr.writeByte(22);
                        byte[] array = (byte[]) obj;
                        sr.writeInt(array.length);
                        // Written as one block after its length; the reader fills it with
                        // readFully.
                        sr.write(array, 0, array.length);
                    } else if (obj instanceof short[]) {
                        sr.writeByte( 23);
                        short[] array = (short[]) obj;
                        sr.writeInt( array.length);
                        for (int i = 0; i < array.length; i++)
                            sr.writeShort( array[ i]);
                    } else if (obj instanceof int[]) {
                        sr.writeByte( 24);
                        int[] array = (int[]) obj;
                        sr.writeInt( array.length);
                        for (int i = 0; i < array.length; i++)
                            sr.writeInt( array[ i]);
                    } else if (obj instanceof long[]) {
                        sr.writeByte( 25);
                        long[] array = (long[]) obj;
                        sr.writeInt(array.length);
                        for (int i = 0; i < array.length; i++)
                            sr.writeLong( array[ i]);
                    } else if (obj instanceof char[]) {
                        sr.writeByte( 28);
                        char[] array = (char[]) obj;
                        sr.writeInt( array.length);
                        for (int i = 0; i < array.length; i++)
                            sr.writeChar( array[ i]);
                    } else if (obj instanceof boolean[]) {
                        sr.writeByte( 29);
                        boolean[] array = (boolean[]) obj;
                        sr.writeInt( array.length);
                        for (int i = 0; i < array.length; i++)
                            sr.writeBoolean( array[ i]);
                    } else
                        if (obj instanceof String[]) {
                            sr.writeByte( 30);
                            String[] array = (String[]) obj;
                            sr.writeInt( array.length);
                            for (int i = 0; i < array.length; i++)
                                sr.writeUTF( array[ i]);
                        } else {
                            // By the time this throws, the version byte and null flag have already
                            // gone to the stream.
                            throw new IOException("Cannot serialize " + obj.getClass().getName());
                        }
    }

    /**
     * Reads version, null flag and tag in the order writeObject wrote them; nested values inside
     * containers are read through recursive calls, and an unrecognised tag throws.
     */
    public static Object readObject(DataInputStream sr) throws IOException {
        byte version = sr.readByte();
        // Nothing versioning so far :-)
        boolean nullObject = sr.readBoolean();
        if (nullObject)
            return null;

        Object obj;
        byte objectType = sr.readByte();
        switch (objectType) {
            case 0: {
                String className = sr.readUTF();
                obj = null;

                // Instantiation needs an accessible no-argument constructor; any failure there is
                // rethrown as an IOException with the original exception text.
                Class cls = serializableClass(className);
                try {
                    obj = (SerializableItem) cls.newInstance();
                } catch (Exception e) {
                    throw new IOException( e.toString());
                }
                ((SerializableItem) obj).readFrom(sr);
                break;
            }
            case 1: {
                String className = sr.readUTF();
                int nitems = sr.readInt();
                // Slots whose class index is -1 are skipped and stay null, matching the null
                // elements on the writing side.
                SerializableItem[] array = new SerializableItem[nitems];
                int initSize = 7;
                // Holds classes in first-seen order so that index k maps to classTable[k - 1]; it
                // starts at min(nitems, 7) entries and grows by 7 whenever a new class would not
                // fit.
                Class[] classTable = new Class[Math.min(nitems, initSize)];
                byte cli = 0;
                for (int i = 0; i < array.length; i++) {
                    byte classIndex = sr.readByte();
                    Class iclass;
                    if (classIndex == -1) {
                        continue;
                    } else if (classIndex == 0) {
                        String itemClassName = sr.readUTF();
                        iclass = serializableClass(itemClassName);
                        if (cli >= classTable.length) {
                            Class[] resizeTmp = new Class[classTable.length + initSize];
                            System.arraycopy( classTable,
                                              0,
                                              resizeTmp,
                                              0,
                                              classTable.length);
                            classTable = resizeTmp;
                        }
                        classTable[cli] = iclass;
                        cli = (byte)(cli + 1);
                    } else {
                        // Indices greater than the number of classes read so far, or negative
                        // other than -1, are rejected before the table is indexed.
                        if (classIndex < 1 || classIndex > cli)
                            throw new IOException("Unknown class index: " + classIndex);
                        iclass = classTable[classIndex - 1];
                    }
                    try {
                        SerializableItem item = (SerializableItem) iclass.newInstance();
                        item.readFrom(sr);
                        array[i] = item;
                    } catch (Exception e) {
                        throw new IOException( e.toString());
                    }
                }
                return array;
            }
            case 2: {
                // Each element is a full record, so it may itself be null or any supported type.
                Object[] array = new Object[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = readObject( sr);
                return array;
            }
            case 3:
                obj = new Byte(sr.readByte());
                break;
            case 4:
                obj = new Short(sr.readShort());
                break;
            case 5:
                obj = new Integer(sr.readInt());
                break;
            case 6:
                obj = new Long(sr.readLong());
                break;
            case 9:
                obj = sr.readUTF();
                break;
            case 10:
                obj = new StringBuffer(sr.readUTF());
                break;
            case 11:
                obj = new Character(sr.readChar());
                break;
            case 12:
                obj = new Boolean(sr.readBoolean());
                break;
            case 13:
                obj = new Date(sr.readLong());
                break;
            case 14: {
                // Rebuilt in the reader's default calendar and time zone, set to the stored
                // instant.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(sr.readLong()));
                obj = calendar;
            }
            break;
            case 15: {
                obj = new Random();
            }
            break;
            case 16: {
                int size = sr.readInt();
                // Java evaluates arguments left to right, so the key record is read before its
                // value, matching the writer's key-then-value order.
                Hashtable map = new Hashtable(size);
                for (int i = 0; i < size; i++)
                    map.put( readObject( sr), readObject( sr));
                obj = map;
                break;
            }
            case 17:
            case 18: {
                int size = sr.readInt();
                Vector v;
                // Tag 17 rebuilds a Stack; tag 18 a Vector presized to the element count.
                if (objectType == 17)
                    v = new Stack();
                else
                    v = new Vector(size);
                for (int i = 0; i < size; i++)
                    v.addElement(readObject( sr));
                obj = v;
                break;
            }
            case 19: {
                byte format = sr.readByte();
                if (format == 0) {
                    int width = sr.readInt();
                    int height = sr.readInt();
                    int[] pixels = new int[width * height];
                    for (int i = 0; i < pixels.length; i++)
                        pixels[i] = sr.readInt();
                    // processAlpha is true so the alpha byte of each stored ARGB pixel is kept.
                    obj = Image.createRGBImage(pixels, width, height, true);
                } else {
                    // Non-zero format: an int length, then that many encoded image bytes decoded
                    // by Image.createImage.
                    int pngSize = sr.readInt();
                    byte[] datas = new byte[pngSize];
                    sr.readFully(datas);
                    obj = Image.createImage(datas, 0, pngSize);
                }
                break;
            }
            case 20: {
                int face = sr.readInt();
                int style = sr.readInt();
                int size = sr.readInt();
                obj = Font.getFont(face, style, size);
                break;
            }

            case 21: {
                int type = sr.readInt();
                int priority = sr.readInt();
                String label = sr.readUTF();
                obj = new Command(label, type, priority);
                break;
            }
            case 22: {
                // Length-prefixed arrays read the length first, then exactly that many elements,
                // mirroring the writer.
                byte[] array = new byte[sr.readInt()];
                sr.readFully(array);
                obj = array;
                break;
            }
            case 23: {
                short[] array = new short[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = sr.readShort();
                obj = array;
                break;
            }
            case 24: {
                int[] array = new int[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = sr.readInt();
                obj = array;
                break;
            }
            case 25: {
                long[] array = new long[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = sr.readLong();
                obj = array;
                break;
            }
            case 28: {
                char[] array = new char[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = sr.readChar();
                obj = array;
                break;
            }
            case 29: {
                boolean[] array = new boolean[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = sr.readBoolean();
                obj = array;
                break;
            }
            case 30: {
                String[] array = new String[sr.readInt()];
                for (int i = 0; i < array.length; i++)
                    array[i] = sr.readUTF();
                obj = array;
                break;
            }
            default:
                throw new IOException("Unknown type: " + objectType);
        }
        return obj;
    }

}
