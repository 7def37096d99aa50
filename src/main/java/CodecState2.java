/**
 * Marker reader state: the count of bytes skipped while looking for a marker.
 */
final class CodecState2 {
   int consumed;
}
