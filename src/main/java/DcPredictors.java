/**
 * Holds a depth and the last DC value of each of up to four components.
 */
final class DcPredictors {
	int depth;
	/**
	 * Four slots: a component index of 4 or more throws ArrayIndexOutOfBoundsException.
	 */
	int lastDc [] = new int[4];
}
