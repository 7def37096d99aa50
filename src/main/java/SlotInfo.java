/**
 * Decoder stage held by DecodeContext; this fragment of the decoder gives it no members.
 */
final class SlotInfo {
}
