import java.util.Vector;

/**
 * Vector with a cursor. When circular, stepping past either end wraps around; otherwise the cursor
 * stops at the ends.
 */
public class CircularVector extends Vector {
    protected int cursor = 0;
    protected boolean circular;

    public CircularVector(boolean circular) {
        this.circular = circular;
    }

    public int getCursor() {
        return cursor;
    }

    /** An index out of range (also -1 on an empty list) is clamped, so the cursor stays valid. */
    public void setCursor(int index) {
        // On an empty list, size() - 1 is -1 and is then raised to 0, so the cursor is 0 and
        // getCurrent returns null.
        if (index >= size()) index = size() - 1;
        if (index < 0) index = 0;
        cursor = index;
    }

    /** Returns the element at the cursor, or null when there is none. */
    public Object getCurrent() {
        // Direct Vector calls such as add or removeElementAt do not move the cursor, so it can lie
        // outside the list here.
        if (cursor < 0 || cursor >= size()) return null;
        return elementAt(cursor);
    }

    public void next() {
        if (size() == 0) return;
        if (cursor + 1 < size()) cursor++;
        else if (circular) cursor = 0;
    }

    public void previous() {
        if (size() == 0) return;
        if (cursor > 0) cursor--;
        else if (circular) cursor = size() - 1;
    }

    public void next(int steps) {
        // Steps one at a time, so a wrap can happen in the middle; zero or negative steps do
        // nothing.
        for (int i = 0; i < steps; i++) next();
    }

    public void previous(int steps) {
        for (int i = 0; i < steps; i++) previous();
    }

    /** Removes the element at index; the cursor keeps pointing at the same element where it can. */
    public void removeEntry(int index) {
        if (index < 0 || index >= size()) return;
        removeElementAt(index);
        // Removing before the cursor shifts it back; removing at the cursor leaves it on the next
        // element, or on the new last one.
        if (cursor > index) cursor--;
        setCursor(cursor);
    }

    /** Moves the element at the cursor one place towards the end; the cursor follows it. */
    public void moveCurrentForward() {
        if (cursor + 1 >= size()) return;
        Object o = elementAt(cursor);
        removeElementAt(cursor);
        // Example: [a, b, c] with cursor 0 becomes [b, a, c] with cursor 1.
        insertElementAt(o, cursor + 1);
        setCursor(cursor + 1);
    }

    /** Moves the element at the cursor one place towards the start; the cursor follows it. */
    public void moveCurrentBackward() {
        // The size check also covers a cursor left outside the list by direct Vector calls.
        if (cursor <= 0 || cursor >= size()) return;
        Object o = elementAt(cursor);
        removeElementAt(cursor);
        insertElementAt(o, cursor - 1);
        setCursor(cursor - 1);
    }

    public void removeAllElements() {
        super.removeAllElements();
        // Only this removal resets the cursor; other Vector removals leave it as it was.
        cursor = 0;
    }
}
