/**
 * reset only calls CodecHelper.clear, whatever arguments it receives.
 */
final class ResetHelper {
	int[] values = new int[4];

	void reset(DecodeContext c, boolean full) {
		CodecHelper.clear();
	}
}
