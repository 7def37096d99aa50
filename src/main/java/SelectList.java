/**
 * Circular list of widgets in which only the item at the cursor is focused.
 */
public class SelectList extends CircularVector {

    public SelectList() {
        super(true);
    }

    public BoxWidget getItem(int position) {
        return (BoxWidget)elementAt(position);
    }

    public void setCursor(int newIndex) {
        super.setCursor(newIndex);
        // Every item is updated so that exactly the item at newIndex has focus.
        for(int i=0;i < size();i++) getItem(i).setFocused(i==newIndex);
    }
    
    /** Stepping moves the focus with the cursor (the sticker chooser's left and right keys). */
    public void next() {
        super.next();
        setCursor(cursor);
    }

    public void previous() {
        super.previous();
        setCursor(cursor);
    }

    public void addItem(BoxWidget item)
    {
        super.addElement(item);
        setCursor(size() - 1);
    }

    /**
     * The new item takes the index position, so it lands before the item that was there, and it
     * gets focus.
     */
    public void insertItem(BoxWidget item, int position)
    {
        super.insertElementAt(item, position);
        setCursor(position);
    }
}
