/*
 * Draws the startup splash and routes key presses to the owning StartupLoader. drawScreen paints
 * either the StartupLoader.pendingImages strings or the centred logo, then a progress bar when
 * progress is positive, the wrapped message and soft-key labels that depend on owner.safeMode, and
 * marks owner.splashPainted. notifyKey switches owner.safeMode on with key 0 and, in safe mode,
 * deletes stored data or restores through StartupLoader.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen shown during startup; the soft keys either exit or start the safe mode.
 */
public class LoadingScreen extends GameScreen {
    private Image logo;
    int width;
    int height;
    String statusText2;
    Vector lines;
    Font font;
    private final StartupLoader owner;

    protected LoadingScreen(StartupLoader owner,Image logo) {
    	this.owner = owner;
    	statusText2=null;
    	width=AppController.forcedWidth;
        height=AppController.forcedHeight;
        // The message is wrapped once, at construction, to the screen width minus 20 pixels.
        lines = AppController.wrapText(LocaleStrings.getString(379), AppController.getTitleFont(), width-20);
        this.logo=logo;
        progress=0;
        this.font = AppController.getTitleFont();
    }
	
    public void drawScreen(Graphics g) {
	   	g.setFont(font);
		g.setColor(0);
		g.fillRect(0,0,width,height);

		if (StartupLoader.pendingImages != null) {
			g.setColor(16777215);
            for (int x = 0; x < StartupLoader.pendingImages.size(); ++x) {
                String str = (String)StartupLoader.pendingImages.elementAt(x);
                if (str != null) {
                    g.drawString(str, width / 2, 30 + x * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
            }
		} else {
	       	g.drawImage(logo,width/2,height/2-AppController.scaleX(15),Graphics.HCENTER | Graphics.VCENTER);
		}
		
		if(progress>0){
			g.setColor(16777215);
			// The fill scales progress 0..100 to the inner width; at width 240 and progress 50 it
			// is 50*230/100 = 115 pixels.
			g.fillRect(5,20,progress*(width-10)/100,5);
			g.drawRect(5,20,width-10,5);
		}
		
		// Rows start below the logo's lower half, one font height apart, even when the
		// pendingImages strings were drawn in its place.
		for(int row = 0; row < lines.size(); row++) {
			String line = (String)lines.elementAt(row);
			if(line != null)
				g.drawString(line,width/2,height/2 + logo.getHeight()/2  + row*font.getHeight(),Graphics.TOP|Graphics.HCENTER);
		}		
		// Set on every paint, so the owner can see that the splash has been shown.
		owner.splashPainted = true;

    	g.setColor(16777215);
        if (!owner.safeMode) {
    		AppController.drawText(g,LocaleStrings.getString(21),width-5,height-5,Graphics.BASELINE|Graphics.RIGHT);
    		} else {
    		AppController.drawText(g,LocaleStrings.getString(70),width/2,AppController.headerY,Graphics.HCENTER|Graphics.TOP);
    		AppController.drawText(g,LocaleStrings.getString(61),5,height-5,Graphics.BASELINE|Graphics.LEFT);
    		AppController.drawText(g,LocaleStrings.getString(29),width-5,height-5,Graphics.BASELINE|Graphics.RIGHT);
    	}
    }

    protected void notifyKey(int keyCode) {
    	// -6 and -7 are the left and right soft keys
    	if (!owner.safeMode) {
    		if (keyCode == -7) {
    			ComeksMIDlet.exit();
    			} else if (keyCode == Canvas.KEY_NUM0) {
    			owner.safeMode = true;
    		}
    		} else {
    		// In safe mode the left soft key deletes stored data and the right one restores; any
    		// exception from the restore is swallowed.
    		if (keyCode == -6) {
    			owner.deleteStoredData();
    			} else if (keyCode == -7) {
    			try {
					StartupLoader.restoreFrom(owner);
				} catch (Exception ex) {
				}
    		}
    	}
    }
	    
	public void updateContent() {
    }
	
    public void showProgress(int percent) {
		setProgress( percent , "");
    }
}
