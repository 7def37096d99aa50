/**
 * Base of a scan's entropy decoder: the working bit-reader window, the working DC predictors, and
 * whether the data ran into a marker before the scan ended.
 */
abstract class Filter {
   BufferState model = new BufferState();
   TileData symbols = new TileData();
   boolean restartPending;
}
