/*
 * Draws an editable speech bubble: a rounded box with a 1-px frame, its text, and a triangular
 * tail toward pointX, pointY. A size change rebuilds the box images and calls updateTail, which
 * keeps the point outside the box and recomputes the tail triangle and its bounds; setPosition,
 * move and setPoint also route through updateTail. Text is held either by textView or, when
 * needsWrap says so, as character-wrapped lines, and setText chooses the path and resizes the box
 * to fit. showDialog opens a text box whose commands commandAction handles.
 */
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Speech bubble: a rounded box holding text, with a tail
 * pointing at (pointX, pointY).
 */
public class Sprite extends BoxWidget implements CommandListener {
    
    /**
     * Horizontal and vertical offset of content relative
     * to the border of the item.
     */
    public static final int padding = AppController.scaleX(6);
    
    /** Number shown in the title of the edit dialog. */
    public int count;
    
    /**
     * Holds and lays out the text while lines is null.
     */
    protected TextItem textView;
    private TextInputBox dialog;
    /**
     * Text from before the dialog opened, restored on cancel or back.
     */
    private String savedText;
    
    /**
     * Outer box, inner box 2 px smaller, and the tail triangle; paintBubble draws outer, tail,
     * inner in that order, so the inner box covers the tail's base inside the box.
     */
    public Image innerImage, bubbleImage, tailImage;
    private int lastDx=0, lastDy=0;
    /**
     * Bounding box of the tail triangle and the point, in the same coordinates as x and y.
     */
    public int tailTop, tailLeft, tailBottom, tailRight;
    public int pointX, pointY;
    private Font font=null;
    /**
     * null while textView holds the text; otherwise StringBuffers of wrapped text with nothing
     * added between them.
     */
    private Vector lines = null;
    
    public void setSize(int width, int height) {
        // Only a real size change rebuilds the images and shifts the point by the change; the tail
        // is recomputed in every case.
        if (width!=this.width || height!=this.height) {
            int dw = width-this.width, dh = height-this.height;
            super.setSize(width, height);
            updateTail(dw, dh);
            // The radius value grows as the box gets smaller: a shorter side of 40 gives 1000/20 =
            // 50.
            int radius = 1000/(Math.min(this.width, this.height)/2);
            bubbleImage = ImageComposer.createRoundRect(this.width, this.height, radius,
                    new GradientShader(-1),
                    new GradientShader(0xff000000),
                    new GradientShader(0));
            innerImage = ImageComposer.createRoundRect(this.width-2, this.height-2, radius,
                    new GradientShader(-1),
                    new GradientShader(-1),
                    new GradientShader(0));
        }
        
        updateTail(0, 0);
    }
    
    public void showDialog(boolean show) {
        if (show) {
            // Title is string 159 plus count, and the box starts with the current text.
            dialog = new TextInputBox(LocaleStrings.getString(159) + " " + count, getText(), 500, 0);
            dialog.addCommand(AppController.selectCommand);            
            dialog.addCommand(AppController.cancelCommand);
            dialog.setCommandListener(this);
            savedText = getText();
            AppController.pushScreen(dialog);
        }
    }
    
    public TextItem getTextView() {
        return textView;
    }
    
    public void commandAction(Command command, Displayable displayable) {
        // Select applies the typed text; every command closes the dialog; cancel or back also
        // restores savedText and passes cancel on to the image editor.
        if (command == AppController.selectCommand) {
            setText(dialog.getString());
        }        
        AppController.popScreen();
        if (command == AppController.cancelCommand || command == AppController.backMenu) {
            setText(savedText);
            AppController.imageEditor.commandAction(AppController.cancelCommand, null);
        }
    }
    
    private boolean needsWrap(String text) {
        try {
            // True when UTF-8 takes more than two bytes per character on average: "ab" gives 2
            // bytes against 4, false; three characters of three bytes each give 9 against 6, true.
            if (text.getBytes("UTF-8").length>2*text.length())
                return true;
            else
                return false;
        } catch (UnsupportedEncodingException ex) {
            return false;
        }
    }
    
    public void setText(String text) {        
        // Wrapped text sizes the box from its lines; otherwise textView's size plus padding on
        // every side sets it.
        if (needsWrap(text)) {
            wrapText(text);
        } else {
            lines = null;
            textView.setText(text);
            setSize(textView.getWidth() + 2*padding,
                    textView.getHeight()  + 2*padding);
        }
    }
    
    public String getText() {
        // Joining the lines gives back the original string, since wrapText splits without adding
        // characters.
        if (lines!=null) {
            String s = "";
            for(int i=0; i<lines.size(); ++i)
                s += ((StringBuffer)lines.elementAt(i)).toString();
            return s;
        } else
            return textView.getText();
    }   
    
    private void wrapText(String text) {
        // Splits by character, not by word, against width-2*padding of the current box; a null or
        // empty string leaves lines and size unchanged.
        if (text==null || text.length()<1) return;
        
        lines = new Vector();
        if (font==null) font = AppController.getTitleFont();
        StringBuffer line = new StringBuffer();
        int maxW = width-2*padding;
        for(int i=0; i<text.length(); ++i) {
            line.append(text.charAt(i));
            int lineW = font.stringWidth(line.toString());
            // On overflow the last character moves to the next line; if that happens on the final
            // character, that character becomes a line of its own.
            if (lineW>maxW || i==text.length()-1) {
                StringBuffer nextLine = new StringBuffer();
                if (lineW>maxW) {
                    nextLine.append( line.charAt(line.length()-1) );
                    line.deleteCharAt(line.length()-1);
                }
                lines.addElement(line);
                if (i==text.length()-1 && nextLine.length()>0)
                    lines.addElement(nextLine);
                line = nextLine;
            }
        }
        // Width follows the first line and each line adds 4 px of spacing: three lines with a
        // 16-px font and padding 6 give 3*20+12 = 72.
        setSize(font.stringWidth(((StringBuffer)lines.elementAt(0)).toString())+2*padding, lines.size()*(4+font.getHeight())+2*padding);
    }
    
    protected void paintText(Graphics g, int dx, int dy) {
        if (lines!=null) {
            g.setColor(0x000000);
            g.setFont(font);
            // Every line starts at the left edge that centres the first line, so shorter later
            // lines stay left-aligned under it.
            int firstWidth = font.stringWidth(((StringBuffer)lines.elementAt(0)).toString());
            for(int i=0; i<lines.size(); ++i)
                AppController.drawText(g, ((StringBuffer)lines.elementAt(i)).toString(), x+width/2-firstWidth/2+dx, y+i*(4+font.getHeight())+padding+dy,
                        Graphics.LEFT | Graphics.TOP);
        } else
            textView.paintAt(g, dx, dy);
    }
    
    protected void paintTail(Graphics g, int dx, int dy) {
        if (tailImage!=null)
            g.drawImage(tailImage, tailLeft+dx, tailTop+dy, Graphics.LEFT | Graphics.TOP);
    }
    
    public void updateTail(int dx, int dy) {        
        // Moves the point by dx, dy, then rebuilds the tail: a triangle from the point to two base
        // points dp either side of the box centre, at right angles to the centre-to-point line.
        pointX = pointX + dx;
        pointY = pointY + dy;
        
        // A point that lands inside the box is pushed just outside along the movement: to
        // x+width+1 or x for dx, to y+height+1 or y for dy.
        if (pointX>x && pointY>y && pointX<=x+width && pointY<=y+height) {
            if (dx>0) pointX = x+width+1;
            else
            if (dx<0) pointX = x;         
            if (dy>0) pointY = y+height+1;
            else
            if (dy<0) pointY = y;            
        }
        
        int xc = x+width/2;
        int yc = y+height/2;
        int xdiff = xc-pointX;
        int ydiff = yc-pointY;
        int dist = MathUtil.sqrt(xdiff*xdiff + ydiff*ydiff);
                
        // Base half-width is 15, capped at a third of the width and of the height.
        int dp = 15;
        if (dp>width/3) dp=width/3;
        if (dp>height/3) dp=height/3;
        
        int x1, y1, x2, y2;
        // Example: box 120x40 with centre (60, 20) and point (60, 80) gives dp 13, dist 60, base
        // points (47, 20) and (73, 20), and bounds left 47, right 73, top 20, bottom 80.
        x1 = xc + dp*(yc-pointY)/dist;
        y1 = yc - dp*(xc-pointX)/dist;
        x2 = xc - dp*(yc-pointY)/dist;
        y2 = yc + dp*(xc-pointX)/dist;
        
        tailLeft=x1;
        tailRight=x1;
        if (x2<tailLeft)
            tailLeft=x2;
        else
        if (x2>tailRight) tailRight=x2;
                        
        if (pointX<tailLeft)
            tailLeft=pointX;
        else
        if (pointX>tailRight) tailRight=pointX;
        
        tailTop=y1;
        tailBottom=y1;
        if (y2<tailTop)
            tailTop=y2;
        else
        if (y2>tailBottom) tailBottom=y2;
        
        if (pointY<tailTop)
            tailTop=pointY;
        else            
        if (pointY>tailBottom) tailBottom=pointY;
                
        // Triangle coordinates are relative to tailLeft, tailTop, where paintTail draws the image.
        if (xdiff!=lastDx || ydiff!=lastDy)
        tailImage = ImageComposer.createTriangle(
                pointX - tailLeft,
                pointY - tailTop, 
                x1 - tailLeft, 
                y1 - tailTop, 
                x2 - tailLeft,
                y2 - tailTop,
                new GradientShader(-1),
                0xff000000);
        
    }
    
    public void setPosition(int xt, int yt) {
        super.setPosition(xt, yt);
        textView.setPosition(xt + padding,
                yt + padding);        
        // The point is shifted by xt and yt themselves, not by the change of position.
        updateTail(xt, yt);
    }
    
    public void move(int dx, int dy) {
        super.move(dx, dy);
        textView.move(dx, dy);
        // The point moves with the box, so the tail keeps its shape.
        updateTail(dx, dy);
    }
    
    public void setPoint(int px, int py) {
        // Stores the point one less in each axis and lets updateTail add 1 back, so it ends at
        // (px, py); a point inside the box is pushed past the right and bottom edges.
        pointX = px-1;
        pointY = py-1;
        
        updateTail(1, 1);
    }
    
    /**
     * Default bubble three eighths of the screen wide at scaled (20, 20), with the point then
     * shifted by x and y+3*height/2.
     */
    public Sprite() {
        super();
        index=2;
        textView = new TextItem(AppController.fontPath);
        textView.setAlignment(Graphics.HCENTER);
        textView.minWidth = AppController.scaleX(120) - 2*padding;
        textView.minHeight = AppController.scaleY(30) - 2*padding;
        textView.setText("");
        setSize(AppController.forcedWidth*3/8, AppController.scaleY(33));
        setPosition( AppController.scaleX(20), AppController.scaleY(20));
        updateTail(x, y+3*height/2);
    }
        
    public Sprite(int x, int y,
                  int width, int height,
                  int px, int py) {
        super();
        index=2;
        textView = new TextItem(AppController.fontPath);
        textView.setAlignment(Graphics.HCENTER);
        textView.minWidth = AppController.scaleX(120) - 2*padding;
        textView.minHeight = AppController.scaleY(30) - 2*padding;
        textView.setText("");
        // Size and position come first so setPoint checks the point against the final box.
        setSize(width, height);
        setPosition(x, y);
        setPoint(px, py);
    }
        
    public void paintBubble(Graphics g, int dx, int dy) {
        if (bubbleImage!=null)
            g.drawImage(bubbleImage, x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
        paintTail(g, dx, dy);
        if (innerImage!=null)
            g.drawImage(innerImage, x + 1 + dx, y + 1 + dy, Graphics.LEFT | Graphics.TOP);
    }
    
    public void paintAt(Graphics g, int dx, int dy) {
        paintBubble(g, dx, dy);
        paintText(g, dx, dy);
    }
}
