/**
 * Marker reader state: the count of bytes skipped while looking for a marker.
 */
final class MarkerReaderState {
   /**
    * Grows by one per skipped data byte and by two per FF 00 pair in JpegUtil.resetRestart.
    */
   int consumed;
}
