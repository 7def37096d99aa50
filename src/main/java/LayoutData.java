/**
 * Groups a count with arrays of x, y, width and height values.
 */
final class LayoutData {
	int count;
	int xs [];
	int ys [];
	int widths [];
	int heights [];
	
	void apply(DecodeContext ctx) {
	}
}
