import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A command that is also a menu: its children are shown as a cascading menu when it is the left
 * soft key command. The selection lives in the deepest open submenu.
 */
public class Callback extends Command {
    public boolean menuOpen = false;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean requiresLicense = false;
    /** Shown in a message first; the command runs when the message is closed. */
    public String confirmText = null;
    /** Shown in wait mode with ok and cancel. */
    public String promptText = null;
    public int cost, costType, costId;
    /** Second line of a list row. */
    public String subLabel = "";
    /**
     * Holds hidden children too; every index taken or returned by the public methods counts
     * visible children only.
     */
    private Vector children = new Vector();
    /**
     * An index among the visible children; it can go stale when visibility changes, so it is read
     * through selectedIndex.
     */
    private int selected = 0;

    public Callback(String label, int type, int priority) {
        super(label, type, priority);
    }

    public Callback(String label, int type, int priority, String confirmText) {
        super(label, type, priority);
        this.confirmText = confirmText;
    }

    public Callback(String label, int type, int priority, boolean requiresLicense) {
        super(label, type, priority);
        this.requiresLicense = requiresLicense;
    }

    public void addChild(Callback child) {
        children.addElement(child);
    }

    public void insert(Callback child, int index) {
        children.insertElementAt(child, index);
    }

    public void remove(Command child) {
        children.removeElement(child);
    }

    /** Counts the visible children. */
    public int getChildCount() {
        int n = 0;
        for (int i = 0; i < children.size(); i++) {
            if (((Callback) children.elementAt(i)).visible) n++;
        }
        return n;
    }

    /** Returns the visible child at index. */
    public Callback getChild(int index) {
        for (int i = 0; i < children.size(); i++) {
            Callback c = (Callback) children.elementAt(i);
            // index is counted down only on visible children, so hidden ones are skipped.
            if (c.visible && index-- == 0) return c;
        }
        return null;
    }

    private int selectedIndex() {
        int n = getChildCount();
        // Clamps to 0..n-1; with no visible child it ends at 0, and getChild(0) then returns null.
        if (selected >= n) selected = n - 1;
        if (selected < 0) selected = 0;
        return selected;
    }

    public boolean isSelected(int index) {
        return index == selectedIndex();
    }

    public Callback getSelectedChild() {
        return getChild(selectedIndex());
    }

    /** Selects the given child. */
    public void setSelectedChild(Callback child) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) == child) selected = i;
        }
    }

    /** The deepest open menu of the chain that starts here. */
    private Callback deepest() {
        Callback m = this;
        Callback c = m.getSelectedChild();
        // Descends only through selected children, so an open child that is not selected is never
        // reached.
        while (c != null && c.menuOpen) {
            m = c;
            c = m.getSelectedChild();
        }
        return m;
    }

    public void openMenu() {
        menuOpen = true;
    }

    /** Closes this menu and its open submenus. */
    public void closeMenu() {
        menuOpen = false;
        for (int i = 0; i < children.size(); i++) {
            Callback c = (Callback) children.elementAt(i);
            if (c.menuOpen) c.closeMenu();
        }
    }

    /**
     * Unlike collapse, the selections are kept for the next time the menus open.
     */
    public void reset() {
        closeMenu();
    }

    /** Closes everything and resets the selections. */
    public void collapse() {
        menuOpen = false;
        selected = 0;
        for (int i = 0; i < children.size(); i++) {
            ((Callback) children.elementAt(i)).collapse();
        }
    }

    /** Closes the deepest open submenu; the top menu stays open. */
    public void closeSubmenu() {
        Callback m = deepest();
        // Only the flag is cleared; the parent still selects this child, so the parent is now the
        // deepest menu.
        if (m != this) m.menuOpen = false;
    }

    public void selectNext() {
        Callback m = deepest();
        int n = m.getChildCount();
        // Wraps: with 3 visible children, index 2 goes to 0.
        if (n > 0) m.selected = (m.selectedIndex() + 1) % n;
    }

    public void selectPrevious() {
        Callback m = deepest();
        int n = m.getChildCount();
        // Adding n keeps the sum non-negative: index 0 with n = 3 gives (0 + 2) % 3 = 2.
        if (n > 0) m.selected = (m.selectedIndex() + n - 1) % n;
    }

    /**
     * Opens the selected child if it has children and returns null; otherwise returns the
     * selected child.
     */
    public Callback activateSelection() {
        Callback c = deepest().getSelectedChild();
        if (c != null && c.getChildCount() > 0) {
            // A newly opened submenu starts at its first child.
            c.selected = 0;
            c.menuOpen = true;
            return null;
        }
        // Null also when the deepest menu has no visible child.
        return c;
    }
}
