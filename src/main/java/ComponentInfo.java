/**
 * One image component of a scan: its DC and AC table ids, whether its data is needed, and its
 * scaled block size (coefficients are kept only when it is above 1).
 */
final class ComponentInfo {
   int dcTableId;
   int acTableId;
   int scanLimit;
   boolean dataNeeded;
}
