/*
 * Shows an 18 by 12 grid of colors as one prerendered image, with a movable cursor item on top,
 * and reports the color under the cursor. The constructor fills three channel tables that run
 * through a hue cycle followed by a gray tail. colorAt picks a table entry for each column and
 * shifts it lighter or darker for each row. buildPalette must run before paint or handleKey, since
 * it creates both the swatch image and the cursor. selectedColor reads the color back through the
 * same colorAt that painted the cell.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ColorPicker extends BubbleList {
    private int columns = 18;
    private int rows = 12;

    private int selectedRow = 0;
    private int selectedColumn = 0;

    //spec-array fields
    int gridSize = columns; //all color gradients have this many steps (horizontally), except for grayscale gradient.
    /**
     * With gridSize 18 this is 117 entries: six hue segments of 18 (indices 0 to 107) plus a
     * half-length tail.
     */
    int tableSize = 13*gridSize/2; //entire spec takes up this many cells.


    private Image swatchImage = null;
    private MenuItem cursorItem;

    int cellHeight;
    int cellWidth;

    int [] redTable;
    int [] greenTable;
    int [] blueTable;

    public ColorPicker() {
        super(false);

        setContentSize(AppController.contentHeight, AppController.contentTop);


        viewTop = AppController.contentTop;
        viewBottom = AppController.contentBottom;

        listTop = AppController.contentTop;

        // The height and width are divided by one more than the row and column counts, so the grid
        // leaves spare space. With 18 columns the width is divided by 19, and buildPalette centres
        // the narrower image.
        cellHeight = AppController.contentHeight /(rows+1);
        cellWidth = AppController.forcedWidth/(columns+1);

        redTable = new int [tableSize];
        greenTable = new int [tableSize];
        blueTable = new int[tableSize];

        // Each pass writes entry i of every segment for all three channels. Descending writes such
        // as 2*gridSize - i fill the falling ramps from their high end, so redTable[2*gridSize -
        // i] covers indices 36 down to 19 as i runs from 0 to 17.
        for(int i=0; i<gridSize; i++) {
            redTable[i +2*gridSize] = 0;
            redTable[i +3*gridSize] = 0;

            redTable[2*gridSize -i] = i*255/gridSize;
            redTable[i +4*gridSize] = i*255/gridSize;

            redTable[i +0*gridSize] = 255;
            redTable[6*gridSize -i] = 255;

            greenTable[i +4*gridSize] = 0;
            greenTable[i +5*gridSize] = 0;

            greenTable[i +0*gridSize] = i*255/gridSize;
            greenTable[4*gridSize -i] = i*255/gridSize;

            greenTable[i +1*gridSize] = 255;
            greenTable[i +2*gridSize] = 255;

            blueTable[i +0*gridSize] = 0;
            blueTable[i +1*gridSize] = 0;

            blueTable[i +2*gridSize] = i*255/gridSize;
            blueTable[6*gridSize -i] = i*255/gridSize;

            blueTable[i +3*gridSize] = 255;
            blueTable[i +4*gridSize] = 255;


            //Grayscale spectrum category
            if (i<gridSize) {
                // The i/2 lets the 18 passes land on the nine tail slots 107 to 115, two passes
                // each. Each slot's later write comes after that pass's hue writes, so all nine
                // slots end as mid-gray 127.
                redTable[(i/2)+6*gridSize -1] = 127;
                greenTable[(i/2)+6*gridSize -1] = 127;
                blueTable[(i/2)+6*gridSize -1] = 127;
            }
        }
    }

    private int colorAt(int column, int row) {
        //mirror the columns
        column = columns - column - 1;

        // With 12 rows this is (row+1)*39 - 255. That gives -216 for row 0, which lightens, up to
        // 213 for row 11, which darkens. Applied to gray 127, row 0 clamps to 255 and row 11
        // clamps to 0.
        int cval = (row+1)*(510/(rows+1)) - 255; //brightness offset of this row

        // Scales the mirrored column 0..17 onto the 117 entries. For example, mirrored column 17
        // gives 117*17/18 = 110, which lies inside the gray tail.
        int r = redTable[tableSize*column/columns] - cval;
        int g = greenTable[tableSize*column/columns] - cval;
        int b = blueTable[tableSize*column/columns] - cval;

        if (r < 0) r = 0;
        if (r > 255) r = 255;
        if (g < 0) g = 0;
        if (g > 255) g = 255;
        if (b < 0) b = 0;
        if (b > 255) b = 255;

        return (r << 8) | (g << 16) | (b << 0);
    }

    public void buildPalette(int color) {
        clear();

        // The image is exactly the grid's size, so the width left over from the constructor's
        // division becomes an even margin through originX.
        swatchImage = Image.createImage(columns * cellWidth, rows * cellHeight);
        originX = (AppController.forcedWidth-swatchImage.getWidth())/2;
        Graphics g = swatchImage.getGraphics();
        g.setColor(255, 0, 0);
        g.fillRect(0, 0, swatchImage.getWidth(), swatchImage.getHeight());

        for (int y=0; y < rows; y++)
            for (int x=0; x < columns; x++) {
                g.setColor(colorAt(x, y));
                g.fillRect(x * cellWidth, y * cellHeight, cellWidth, cellHeight);
            }

        // The cursor is a cell-sized frame with a smaller rounded rectangle laid over it at offset
        // 2,2, which leaves a border.
        Image cursorImg = ImageComposer.overlay(
           ImageComposer.createRoundRect(cellWidth,cellHeight,0,
            new GradientShader(0xFFFF7F00),
            new GradientShader(0xFF000000),
            new GradientShader(0xFF000000)),
           ImageComposer.createRoundRect(cellWidth-4,cellHeight-4,100,
            new GradientShader(0xFF000000),
            new GradientShader(0xCCFF7F00),
            new GradientShader(0x00000000)), 2, 2);
        // cursorItem exists only after buildPalette, so handleKey must not run before it.
        cursorItem = new MenuItem(this, cursorImg, null, null, cellWidth/2, cellHeight/2, AppController.selectCommand, "");

        // As a list item, the cursor is drawn by the inherited paint.
        addItem(cursorItem);
    }

    public void paint(Graphics g) {
        // The swatch is drawn first so that super.paint puts the cursor on top. swatchImage stays
        // null until buildPalette runs.
        g.drawImage(swatchImage, originX, listTop, 0);
        super.paint(g);
    }

    public void handleKey(int k) {
        switch(k) {
            case Canvas.LEFT:
                selectedColumn--;
                break;
            case Canvas.RIGHT:
                selectedColumn++;
                break;
            case Canvas.UP:
                selectedRow--;
                break;
            case Canvas.DOWN:
                selectedRow++;
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                // FIRE and 5 also reach the wrap code below, which leaves the selection as it was.
                notifyAction();
        }
        // Wraps both ways. LEFT from column 0 gives -1 + 18 = 17, and RIGHT from 17 gives 18 % 18
        // = 0. Rows wrap the same way with 12.
        if (selectedColumn < 0) selectedColumn += columns;
        if (selectedRow < 0) selectedRow += rows;
        selectedColumn %= columns;
        selectedRow %= rows;

        cursorItem.setCenterX(selectedColumn*cellWidth);
        cursorItem.setCenterY(selectedRow*cellHeight);
    }

    public int selectedColor() {
        // Because this reuses colorAt, the result matches the painted cell at the current row and
        // column.
        return colorAt(selectedColumn, selectedRow);
    }
}
