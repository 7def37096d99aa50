/*
 * Lists SMS services fetched from smsServiceUrl for the SMS centre from AppController.getSmsCenter
 * and the current locale, and sends the chosen service's keyword to its number. The constructor
 * parses the reply into items tagged with title, number and keyword, and commandAction reads those
 * tags when the click command arrives. A failure shows a localized message and returns before the
 * page tab and commands are set.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SmsServiceListScreen extends GameScreen implements CommandListener {
            
    public SmsServiceListScreen() {         
        String serviceList;
        
        try {
            String serviceCenter = AppController.getSmsCenter();                        
            // A leading '+' is dropped before the number goes into the query.
            if (serviceCenter.startsWith("+")) serviceCenter = serviceCenter.substring(1);
                                                            
            serviceList = FileNet.fetchText(AppController.smsServiceUrl + "?smsc=" + serviceCenter +
                "&locale=" + AppController.localeCode);
            GameScreen.setProgress(-1, "");
        } catch (SecurityException ex) {                    
            GameScreen.setProgress(-1, "");
            GameScreen.showMessage(LocaleStrings.getString(317));
            return;
        } catch (IOException ex) {
            GameScreen.setProgress(-1, "");
            String message = ex.getMessage();            
            System.out.println("MSg: " + message);
            // An IOException whose message is "-3" returns without a message; others show string
            // 320.
            if (!"-3".equals(message))
                GameScreen.showMessage(LocaleStrings.getString(320));
            return;
        } catch (Exception ex) {
            GameScreen.setProgress(-1, "");
            GameScreen.showMessage(LocaleStrings.getString(320));
            return;
        }
        
        if (serviceList==null) {
            GameScreen.showMessage(LocaleStrings.getString(320));  
            return;
        }
        // Reply format: entries separated by '|', each "title,number,keyword", e.g.
        // "A,100,KEY|B,200,GO" gives two items.
        serviceEntries = AppController.split(serviceList, "|");
        // One click command per entry, so every item reports clickCommand to commandAction.
        Callback[] commands = new Callback[serviceEntries.length];
        for (int i=0; i<serviceEntries.length; ++i) {
            commands[i] = AppController.clickCommand;
        }
        
        // An empty reply shows string 376 but still builds the empty screen.
        if (serviceEntries.length==0) { 
            GameScreen.showMessage(LocaleStrings.getString(376));  
        }
        
        currentView = new BubbleList(commands);
        currentView.setListener(this);
        for (int i=0; i<currentView.size(); ++i) {
            String fields[] = AppController.split(serviceEntries[i], ",");
            // An entry without exactly three fields stops construction before the page tabs and commands
            // are set.
            if (fields.length!=3) {
                GameScreen.showMessage(LocaleStrings.getString(320)); 
                return;
            }            
            MenuItem bubbleItem = currentView.getItem(i);                        
            Hashtable prop = new Hashtable();
            prop.put("title", fields[0]);
            prop.put("number", fields[1]);
            prop.put("keyword", fields[2]);
            
            bubbleItem.tag = prop;
            bubbleItem.label = fields[0];
        }   
    
        pageTabs.addElement(LocaleStrings.getString(332));
        setCommands(AppController.optionsMenu, null, AppController.backMenu);
        setCommandListener(this);
    }
    
    public void updateContent() {                
    }
    
    /**
     * Raw entry strings from the fetch; null if the constructor returned before parsing.
     */
    public String[] serviceEntries;
    
    public void commandAction(Command command, Displayable displayable) {
        if (command == AppController.clickCommand) {   

            Hashtable prop = (Hashtable)currentView.getSelected().tag;            
            // On success the screen is popped before the confirmation (336) is shown; on failure
            // (335) the list stays open for another try.
            if (AppController.sendSms((String)prop.get("number"), (String)prop.get("keyword"))) {                
                AppController.popScreen();
                GameScreen.showMessage(LocaleStrings.getString(336));                
            } else {
                GameScreen.showMessage(LocaleStrings.getString(335));                
            }
        } else if (command == AppController.backMenu) {
            AppController.popScreen();            
        }
    }
}
