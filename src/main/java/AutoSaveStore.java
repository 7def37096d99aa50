import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Settings and saved data by key: each key is a record store of its own, holding one record with
 * the value written by ObjectSerializer.
 */
public class AutoSaveStore {

    /**
     * The value is serialized before the store is opened, so a serialization failure leaves the
     * stored record untouched.
     */
    public void save(Object value, String key) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectSerializer.writeObject(value, new DataOutputStream(bytes));
        byte[] data = bytes.toByteArray();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(key, true);
            // The first record of a record store always has the id 1.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch (RecordStoreException e) {
            // Callers see only IOException; the record store exception survives as its message
            // text.
            throw new IOException(e.toString());
        } finally {
            // Runs on every path, so a failed write or read never leaves the store open.
            close(store);
        }
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public Object load(String key) throws IOException {
        RecordStore store = null;
        try {
            // false: loading a key that was never saved does not create an empty store for it.
            store = RecordStore.openRecordStore(key, false);
            if (store.getNumRecords() == 0)
                return null;
            byte[] data = store.getRecord(1);
            return ObjectSerializer.readObject(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (RecordStoreNotFoundException e) {
            // A missing store counts the same as an empty one: nothing is stored.
            return null;
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        } finally {
            close(store);
        }
    }

    public void deleteRecord(String key) throws IOException {
        try {
            // The whole store of the key goes; a key with no store raises
            // RecordStoreNotFoundException, a RecordStoreException, so it also ends as
            // IOException.
            RecordStore.deleteRecordStore(key);
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Close failures are dropped so they cannot replace the result or the exception of the caller.
     */
    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
