/**
 * Groups an index with visible, selected and dirty flags.
 */
final class ItemState {
	int index;
	boolean visible;
	boolean selected;
	boolean dirty;
}
