import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class XmlListScreen extends GameScreen implements CommandListener {

	public XmlListScreen() {
		// Builds currentView before the commands are attached. commandAction calls it again after
		// a delete to refresh the list.
		onStart();

		setCommands(AppController.optionsMenu, null, AppController.exitCommand);
		setCommandListener(this);
		setLeftRightCommands(AppController.optionsMenu, AppController.exitCommand);

		pageTabs.addElement(LocaleStrings.getString(129));
		pageTabs.setCursor(0);
		setHeaderTexts(0, LocaleStrings.getString(128), null);
	}

	@Override
	public void updateContent() {
	}

	public void onStart() {
		String[] fileListing = null;

		// Read available project files
		try {
			fileListing = FileNet.listFiles(AppController.saveFolder, "xml");
		} catch (SecurityException e) {
			// On denied access the listing stays null, so the empty-list message follows this one.
			GameScreen.showMessage(LocaleStrings.getString(317));
		}

		// fill file list
		if (fileListing != null && fileListing.length != 0) {
			Callback[] callbacks = new Callback[fileListing.length];
			for (int i = 0; i < fileListing.length; i++) {
				// Every entry shares the same open callback; the selected item's tag decides which
				// file opens.
				callbacks[i] = AppController.openCommand;
			}
			currentView = new BubbleList(callbacks);
			currentView.setListener(this);

			// Item i is paired with fileListing[i], which relies on the list holding one item per
			// file in listing order.
			for (int i = 0; i < currentView.size(); i++) {
				MenuItem item = currentView.getItem(i);
				item.tag = AppController.saveFolder + fileListing[i];
				// label is the file name without its ".xml" extension
				item.label = fileListing[i].substring(0, fileListing[i].length() - 4);
			}
		} else {
			currentView = null;
			GameScreen.showMessage(LocaleStrings.getString(123));
		}
	}

	@Override
	protected void notifyKey(int keyCode) {
		// Post the event to the event dispatcher
		EventDispatcher.post(this, keyCode);
	}

	@Override
	public void handleKey(int keyCode) {
		// Delete handling
		if (keyCode == -8) {
			handleCommand(AppController.deleteProjectCommand);
		} else {
			super.handleKey(keyCode);
		}
	}

	// Handle commands
	public void commandAction(Command cmd, Displayable displayable) {
		// Delete command on project file; an empty list has nothing to delete
		if (cmd == AppController.deleteProjectCommand) {
			if (currentView == null) return;
			FileNet.deleteFile((String) currentView.getSelected().tag);
			// Re-reads the folder so the list matches what is left on disk. An emptied folder sets
			// currentView to null.
			onStart();
			requestRepaint();
		}
		// Open existing comic
		else if (cmd == AppController.openCommand) {
			if (ComicDocument.loadProject((String) currentView.getSelected().tag)) {
				AppController.popScreen(); // the list closes; the editor shows once on the stack
				if (AppController.currentScreen() != AppController.imageEditor)
					AppController.showImageEditor(); // if project loaded successfully - switch to
				AppController.imageEditor.enterMode(0, false); // the editor, without its start-up reset
			} else {
				GameScreen.showMessage(LocaleStrings.getString(120));
			}
		}
		// Quit command
		else if (cmd == AppController.exitCommand) {
			ComeksMIDlet.exit();
		}
	}
}
