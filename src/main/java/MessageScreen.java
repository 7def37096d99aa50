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

	/**
	 * Each call replaces the shown view with a new text screen for the message.
	 */
	public void showMessage2(String message)
	{
		messageForm = new TextListScreen(message, this);
		currentView = messageForm;
		setHeaderTexts(0, null, null);
		requestRepaint();
	}

	/**
	 * Add a history entry to the view
	 */
	public void addItem(String item)
	{
		history.addElement(item);
	}

	/**
	 * Remove a history entry
	 */
	public void removeItem(int offset)
	{
		history.removeEntry(offset);
	}

}
