/**
 * Base of a scan's entropy decoder: the working bit-reader window, the working DC predictors, and
 * whether the data ran into a marker before the scan ended.
 */
abstract class EntropyDecoder {
   BufferState workingWindow = new BufferState();
   DcPredictors workingPredictors = new DcPredictors();
   /**
    * Set when the data ran into a marker before the scan ended.
    */
   boolean restartPending;
}
