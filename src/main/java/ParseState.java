//  Information about the current frame decoding. 		
final class ParseState
{
    int mode;
    int[] counts;
    int pos;
    int len;
    int[][] tables;
    
    /**
     * Only mode 0 is accepted, and it sets state.mode to 1; len and pos are reset to 0 in every case,
     * including after an error report.
     */
    void reset(DecodeContext context, int mode) {
    	ParseState state = context.frameInfo;
    	switch(mode) {
    		case 0:
    			if (context.unsupportedStream) {
    				CodecHelper.reportError("ERROR_NOT_IMPLEMENTED");
    				break;
    			}
    			state.mode = 1;
    			break;
    		default:
    		    CodecHelper.reportInvalidState();
    	}
    	
    	state.len=0;

    	state.pos = 0;
    }
}
