/*
 * Lets an object write its state to, and read it from, data streams.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface SerializableItem {
	public void writeTo(DataOutputStream output);
	public void readFrom(DataInputStream input);
}
