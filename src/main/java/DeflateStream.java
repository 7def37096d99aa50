/**
 * Holds the input and output windows of one compression stream and hands the work to a Deflater
 * made by one of the init methods. An init call must come first: deflate and deflateEnd return -2
 * while no Deflater is held, and deflateEnd drops it again. flushOutput moves the Deflater's
 * pending bytes into outputBuffer, and read copies bytes out of inputBuffer; both advance the
 * positions and running totals.
 */
public final class DeflateStream {
  Deflater state;

  String entryName;

  int mode;

  long totalRead;
  long totalWritten;

  byte[] inputBuffer;
  int inputPos, inputRemaining;
  byte[] outputBuffer;
  int outputPos, outputRemaining;
  
  DeflateStream() { }

  int initDefault(int level) {
    return initWindow(level, 15);
  }

  int initWindow(int level, int w) {
    return initRaw(level, w, false);
  }

	/**
	 * noWrap passes the window size negated to the deflater init.
	 */
	int initRaw(int level, int w, boolean noWrap) {
    state = new Deflater();
    return state.init(this, level, noWrap ? -w : w);
	}

  int deflate(int flush) {
    if (state == null) {
      return -2;
    }
    return state.process(this, flush);
  }

  int deflateEnd() {
    if (state == null) {
      return -2;
    }
    int ret = state.finish();
    state = null;
    return ret;
  }

	void flushOutput() {
		// Copies the smaller of the pending count and the free output space; for example, 10
		// pending with 4 free moves 4 and leaves 6 for a later call.
		int len = state.pendingCount;
		if (len > outputRemaining)
			len = outputRemaining;
		if (len == 0)
			return;
		if (state.pendingBuffer.length > state.pendingPos 
				&& outputBuffer.length > outputPos 
				&& state.pendingBuffer.length >= (state.pendingPos + len)
				&& outputBuffer.length < (outputPos + len))
			;
		System.arraycopy(state.pendingBuffer, state.pendingPos,
				outputBuffer, outputPos, len);
		outputPos += len;
		state.pendingPos += len;
		totalWritten += len;
		outputRemaining -= len;
		
		state.pendingCount -= len;
		// Once drained, pending data restarts at the front of the pending buffer.
		if (state.pendingCount == 0) {
			state.pendingPos = 0;
		}
  }

  /**
   * Takes at most inputRemaining bytes; while noHeader is 0 the copied input is also added to the
   * running checksum before the copy.
   */
  int read(byte[] dest, int off, int len) {
    int length = inputRemaining < len ? inputRemaining : len;
    if (length == 0)
      return 0;
    inputRemaining -= length;
    if (state.noHeader == 0)
      checksum = adler.update(checksum, inputBuffer, inputPos, length);
    System.arraycopy(inputBuffer, inputPos, dest, off, length);
    inputPos += length;
    totalRead += length;
    return length;
  }

  long checksum;
  Adler32Checksum adler = new Adler32Checksum();
}
