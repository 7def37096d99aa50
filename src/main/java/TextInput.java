/*
 * Multi-tap keypad entry over a TextItem that holds and paints the text. keyPressed turns digit,
 * star and pound presses into inserted or cycled characters from keyLabels. A thread started by
 * start(true) calls updateTimers every 200 ms: it commits a pending character after one idle
 * second and blinks the caret, and with the plusfromlongzero setting it turns a held 0 into '+'.
 * Text changes go through setText, which notifies the host; caretPos changes need updateCursor to
 * refresh the cached caret pixels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TextInput implements Runnable
{

    /**
     * True while the last multi-character key can still cycle; the 1000 ms timeout clears it.
     */
    protected boolean commitPending = false;
    protected boolean cursorVisible = false;
    protected boolean cursorHeld = false;
    private long lastBlinkTime;
    private int caretPos;
    private int cursorX;
    private int cursorY;
    private int cursorHeight;
    private int lastKeyCode;
    long lastKeyTime;
    private int tapIndex;
    /**
     * Static, so the latest setNumericMode call holds for every TextInput; indices 0 to 9 are the
     * digit keys, 10 is star and 11 is pound.
     */
    private static String keyLabels[];
    private boolean numericMode = false;
    /**
     * 0 means no limit.
     */
    private int maxLength = 0;
    private TextItem textModel;
    protected final Object lock;
    private boolean running = false;
    private Thread thread = null;
    private StatusListener host;
    /**
     * Key whose hold can become '+'; cleared by resetKey or once the '+' is written.
     */
    private int lastKeyPressed = -1;

    public TextInput(StatusListener host, TextItem textModel)
    {
        this.host = host;
        setNumericMode(false);
        lock = new Object();
        this.textModel = textModel;
        // The caret is drawn 3 pixels shorter than the font height.
        cursorHeight = this.textModel.getFontHeight() - 3;
    }

    public void setNumericMode(boolean numericMode)
    {
        this.numericMode = numericMode;
        if (this.numericMode)
        {
        	// With plusfromlongzero, plus comes from holding 0, so star carries only '*'.
        	if (DeviceInfo.getBoolean("plusfromlongzero"))
        	{
        		keyLabels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#" };	
        	}
        	else
        	{
        		keyLabels = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*+", "#" };
        	}                
        }
        else
        {
            keyLabels = new String[] { " 0", ".,-?!'@:;/()1", "abcåä2",
                    "defé3", "ghi4", "jkl5", "mnoö6", "pqrsß7",
                    "tuvü8", "wxyz9", ".,!?:/@_-+", " " };
        }
    }

    public void setMaxLength(int maxLength)
    {
        this.maxLength = maxLength;
    }

    /**
     * Puts the shown caret at the end of the text; -500 in lastKeyCode marks no pending key, so
     * the next press inserts. With running false no thread starts and updateTimers does nothing.
     */
    public void start(boolean running)
    {
        this.running = running;
        cursorVisible = true;
        setCaretPos(textModel.getLength());
        updateCursor();
        lastKeyCode = -500;
        if (!running)
        {
            thread = null;
        }
        else
        {
            thread = new Thread(this);
            thread.start();
        }

    }

    public void setText(String value)
    {
        textModel.setText(value);
        host.onTextChanged(value);
    }

    public String getText()
    {
        return textModel.getText();
    }

    /**
     * Splices text in at pos and passes the whole new string through setText; the caret is not
     * moved here.
     */
    public void insertText(String text, int pos)
    {
        String source = textModel.getText();
        String firstPart = "";
        if (pos >= 0)
        {
            firstPart = source.substring(0, pos);
        }
        String secondPart = source.substring(pos);
        setText(firstPart + text + secondPart);
    }

    public void backspace()
    {
        if (!(textModel.getText().length() > 0) || !(caretPos > 0))
        {
            return;
        }
        else
        {
            deleteRange(caretPos - 1, 1);
            caretPos--;
            updateCursor();
            return;
        }
    }

    /**
     * Swaps the single character at pos for text; "ab" with "c" at 1 gives "ac".
     */
    public void replaceChar(String text, int pos)
    {
        String source = textModel.getText();
        String firstPart = "";
        if (pos >= 0)
        {
            firstPart = source.substring(0, pos);
        }
        String secondPart = source.substring(pos + 1);
        setText(firstPart + text + secondPart);
    }

    /**
     * A negative pos is ignored; otherwise count characters from pos are dropped.
     */
    public void deleteRange(int pos, int count)
    {
        if (pos < 0)
        {
            return;
        }
        else
        {
            String source = textModel.getText();
            String firstPart = source.substring(0, pos);
            String secondPart = source.substring(pos + count);
            setText(firstPart + secondPart);
            return;
        }
    }

    public void setCaretPos(int pos)
    {
        caretPos = pos;
        updateCursor();
    }

    public void paint(Graphics g)
    {
        textModel.paint(g);
        if (cursorVisible)
        {
            g.setColor(255, 0, 0);
            g.drawLine(cursorX, cursorY, cursorX, cursorY + cursorHeight);
            g.drawLine(cursorX + 1, cursorY, cursorX + 1, cursorY
                    + cursorHeight);
        }
    }

    public synchronized boolean updateTimers()
    {
        boolean dirty = false;
        if (!running)
        {
            return false;
        }

        long now = System.currentTimeMillis();

        //Plus from long zero
        if (DeviceInfo.getBoolean("plusfromlongzero"))
        {
	        // In numeric mode a 0 press still tracked after 500 ms, with no resetKey in between,
	        // replaces the character before the caret with '+'.
	        if (lastKeyPressed == Canvas.KEY_NUM0 && numericMode && now - lastKeyTime > 500)
	        {
	        	replaceChar("" + '+', caretPos - 1);	        	
	        	lastKeyPressed = -1;
	        	lastKeyTime = System.currentTimeMillis();
	        	return false;
	        }
        }

        if (commitPending)
        {
            // After one idle second the pending character is committed: the tap cycle resets and
            // the caret shows and blinks again.
            if (now - lastKeyTime > 1000)
            {
                dirty = true;
                lastKeyCode = -500;
                commitPending = false;
                tapIndex = 0;
                updateCursor();
                cursorHeld = false;
            }
        }
        //		 toggle cursor visibility when cursor blink timer expires
        if (now - lastBlinkTime > 500)
        {
            // The caret toggles every 500 ms unless a pending tap holds it hidden; either way a
            // repaint is reported.
            lastBlinkTime = now;
            if (!cursorHeld)
            {
                cursorVisible = !cursorVisible;
            }
            dirty = true;
        }
        return dirty;
    }
    
    // resets the key tracked for the long-zero plus
    public void resetKey(int keyCode)
    {
    	lastKeyPressed = -1;
    }

    public synchronized boolean keyPressed(int keyCode)
    {
        System.out.println("Text editor keyPressed: "+keyCode);
        System.out.println("Canvas.KEY_NUM0: "+Canvas.KEY_NUM0);
        System.out.println("Canvas.KEY_NUM9: "+Canvas.KEY_NUM9);

        lastKeyPressed = keyCode;
        
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
        {
            // At the limit a tap that only cycles the pending last character is still taken.
            if (maxLength > 0 && textModel.getText().length() >= maxLength && !(commitPending && keyCode == lastKeyCode))
            {
                return false;
            }
            else
            {   
                String chars;

                // KEY_NUM0..KEY_NUM9 are consecutive codes, so the subtraction gives the keyLabels
                // index.
                if (keyCode == Canvas.KEY_STAR) chars = keyLabels[10];
                else if (keyCode == Canvas.KEY_POUND) chars = keyLabels[11];
                else chars = keyLabels[keyCode - Canvas.KEY_NUM0];
               
                int len = chars.length();

                if (len == 1)
                {
                    // A single-character key never cycles: with lastKeyCode at -1, each press
                    // inserts a new character.
                    lastKeyCode = -1;
                }
                lastKeyTime = System.currentTimeMillis();
                // The same key within the timeout cycles the character before the caret; in text
                // mode, presses of 2 give a, b, c, å, ä, 2, then a again.
                if (keyCode == lastKeyCode)
                {
                	System.out.println("HEre1");
                    tapIndex++;
                    if (tapIndex >= len)
                    {
                        tapIndex = 0;
                    }
                    replaceChar("" + chars.charAt(tapIndex), caretPos - 1);
                }
                else
                {
                	System.out.println("HEre2");
                    tapIndex = 0;
                    insertText(chars.charAt(tapIndex) + "", caretPos);
                    caretPos++;
                    updateCursor();
                }
                // A key with several characters starts the pending state that hides the cursor
                // until the timeout commits the character; a single-character key commits at once.
                if (len == 1)
                {
                    cursorHeld = false;
                    cursorVisible = true;
                    commitPending = false;
                    host.onInputUpdated();
                }
                else
                {
                    cursorHeld = true;
                    cursorVisible = false;
                    commitPending = true;
                    host.onInputUpdated();
                }
            }
        }
        // backspace key
        if (keyCode == -8)
        {
            backspace();
        }
        // Recorded for every key, so any different key, -8 included, ends a tap cycle.
        lastKeyCode = keyCode;
        return true;
    }

    public void run()
    {
        AppController.activeThreads++;
        while (running)
        {
            // The host is notified on every tick, and a second time when updateTimers reports a
            // change.
            host.onInputUpdated();
            if (updateTimers())
            {
                host.onInputUpdated();
            }
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
            }
        }
        AppController.activeThreads--;
    }

    private void updateCursor()
    {
        cursorX = textModel.x + textModel.getCharOffset(caretPos);
        if (textModel.getAlignment() == Graphics.HCENTER)
        {
            // Centred text starts at half the spare width; a 100-pixel box holding 60 pixels of
            // text shifts the caret right by 20.
            cursorX += textModel.width / 2 - textModel.getWidth() / 2;
        }
        if (cursorX > 0)
        {
            // The 2-pixel caret spans cursorX and cursorX+1, so this puts it one pixel left of the
            // offset, except at the left edge.
            cursorX -= 1;
        }
        // The vertical offset comes from getCaretY at the caret position.
        cursorY = textModel.y + textModel.getCaretY(caretPos);
    }

    public void moveCaretLeft()
    {
        // Moving left from the start wraps to the end of the text, and moveCaretRight wraps from
        // the end back to 0.
        if (caretPos > 0)
        {
            caretPos--;
        }
        else
        {
            caretPos = textModel.getLength();
        }
        updateCursor();
    }

    public void moveCaretRight()
    {
        if (caretPos < textModel.getLength())
        {
            caretPos++;
        }
        else
        {
            caretPos = 0;
        }
        updateCursor();
    }
}
