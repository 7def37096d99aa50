/*
 * Shows a text message as the only view, with a single back command that pops the screen. Each
 * showText call builds a new TextListScreen, and addItem and removeItem edit the page tabs
 * directly.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MessageScreen extends GameScreen implements CommandListener
{

	private TextListScreen messageForm;

	public MessageScreen()
	{
		setCommandListener(this);
		setLeftRightCommands(null, AppController.backMenu);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == AppController.backMenu)
			AppController.popScreen();
	}

	public void updateContent()
	{
	}

	public void showText(String message)
	{
		messageForm = new TextListScreen(message, this);
		currentView = messageForm;
		setHeaderTexts(0, null, null);
		requestRepaint();
	}

	/**
	 * Add a page tab to the view
	 */
	public void addItem(String item)
	{
		pageTabs.addElement(item);
	}

	/**
	 * Remove a page tab
	 */
	public void removeItem(int offset)
	{
		pageTabs.removeEntry(offset);
	}

}
