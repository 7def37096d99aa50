import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class XmlListScreen extends GameScreen implements CommandListener {

	public XmlListScreen() {
		onStart();

		setCommands(AppController.leftCommand, null, AppController.exitCommand);
		setCommandListener(this);
		setLeftRightCommands(AppController.leftCommand, AppController.exitCommand);

		history.addElement(LocaleStrings.getString(129));
		history.select(0);
		setHeaderTexts(0, LocaleStrings.getString(128), null);
	}

	@Override
	public void updateContent() {
	}

	@Override
	public void onStart() {
		String[] fileListing = null;

		// Read available project files
		try {
			fileListing = FileNet.listFiles(AppController.projectDir, "xml");
		} catch (SecurityException e) {
			GameScreen.showMessage(LocaleStrings.getString(317));
		}

		// fill file list
		if (fileListing != null && fileListing.length != 0) {
			Callback[] callbacks = new Callback[fileListing.length];
			for (int i = 0; i < fileListing.length; i++) {
				callbacks[i] = AppController.openCommand;
			}
			fileList = new BubbleList(callbacks);
			fileList.setListener(this);

			for (int i = 0; i < fileList.size(); i++) {
				MenuItem item = fileList.getItem(i);
				item.tag = AppController.projectDir + fileListing[i];
				// label is the file name without its ".xml" extension
				item.label = fileListing[i].substring(0, fileListing[i].length() - 4);
			}
		} else {
			fileList = null;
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
			handleCommand(AppController.deleteCommand);
		} else {
			super.handleKey(keyCode);
		}
	}

	// Handle commands
	public void commandAction(Command cmd, Displayable displayable) {
		// Delete command on project file
		if (cmd == AppController.deleteCommand) {
			FileNet.deleteFile((String) fileList.getSelected().tag);
			onStart();
			requestRepaint();
		}
		// Open existing comic
		else if (cmd == AppController.openCommand) {
			if (ComicDocument.loadProject((String) fileList.getSelected().tag)) {
				AppController.openEditor(); // if project loaded successfully - switch to
											// the editor
			} else {
				GameScreen.showMessage(LocaleStrings.getString(120));
			}
		}
		// Quit command
		else if (cmd == AppController.exitCommand) {
			AppController.exit();
		}
	}
}
