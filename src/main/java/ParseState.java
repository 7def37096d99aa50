//  Information about the current frame decoding. 		
final class ParseState
{
    int mode;
    int[] counts;
    int pos;
    int len;
    int[][] tables;
    
    /**
     * Only mode 0 is accepted, and it sets p.mode to 1; len and pos are reset to 0 in every case,
     * including after an error report.
     */
    void reset(DecodeContext h, int mode) {
    	ParseState p = h.frameInfo;
    	switch(mode) {
    		case 0:
    			if (h.unsupportedStream) {
    				CodecHelper.reportError("ERROR_NOT_IMPLEMENTED");
    				break;
    			}
    			p.mode = 1;
    			break;
    		default:
    		    CodecHelper.reportInvalidState();
    	}
    	
    	p.len=0;

    	p.pos = 0;
    }
}
