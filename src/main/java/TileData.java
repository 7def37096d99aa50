/**
 * Holds a depth and four coordinate values.
 */
final class TileData {
	int depth;
	int coords [] = new int[4];
}
