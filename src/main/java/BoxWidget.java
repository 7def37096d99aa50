/**
 * Holds a rectangle as both edges (x, y, right, bottom) and size (width, height), plus an index
 * and enabled and focus flags; move, setPosition and setSize each update the edges so that right
 * minus x stays equal to width.
 */
public abstract class BoxWidget {
    public int x = 20;
    public int y = 20;
    public int right = 80;
    public int bottom = 65;
    /**
     * Field initializers run in order, so width starts as 80 minus 20, giving 60, and height as
     * 45.
     */
    public int width = this.right - this.x;
    public int height = this.bottom - this.y;
    public int index;
    protected boolean enabled = false;
    protected boolean focused = false;

    public void move(int dx, int dy) {
        this.x += dx;
        this.right += dx;
        this.y += dy;
        this.bottom += dy;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.right = x + this.width;
        this.y = y;
        this.bottom = y + this.height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.right = this.x + width;
        this.bottom = this.y + height;
    }

    public int getIndex() {
        return this.index;
    }

    public void setFocused(boolean focus) {
        this.focused = focus;
    }
}
