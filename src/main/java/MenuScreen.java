import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Start menu listing one row per contact record. Row i carries command 8 with value i + 1.
 */
public class MenuScreen extends GameScreen implements CommandListener {
	public MenuScreen() {
		this.mainFont = App.createFont();
		this.buildEntryList();
		this.history.addElement(Strings.getString(146));
		this.addCommands();
		this.setCommandListener(this);
	}

	public void commandAction(final Command command, final Displayable displayable) {
		if (command == App.exitCommand) {
			App.exit();
		}
	}

	/**
	 * Rebuilding on every start picks up contact changes made on other screens.
	 */
	public void onStart() {
		this.buildEntryList();
	}

	public void buildEntryList() {
		final MenuEntry[] array = new MenuEntry[App.contacts.size()];
		for (int i = 0; i < App.contacts.size(); ++i) {
			final ContactRecord contactRecord = App.contacts.get(i);
			String string = contactRecord.text;
			if (contactRecord.needsLogin) {
				// A trailing " *" marks contacts whose needsLogin is set.
				string += " *";
			}
			array[i] = new MenuEntry(string, 8, i + 1);
			switch (contactRecord.shareId) {
				case 12: {
					array[i].subLabel = Strings.getString(371);
					break;
				}
				case 13: {
					array[i].subLabel = Strings.getString(370);
					break;
				}
				case 11: {
					array[i].subLabel = Strings.getString(369);
					break;
				}
			}
		}
		this.currentView = new BubbleList(array);
		this.currentView.setListener(this);
	}

	public void addCommands() {
		this.setCommands(App.primaryCommand, App.secondaryCommand, App.exitCommand);
		this.setHeaderTexts(0, "", "");
	}

	public void updateContent() {
	}

	public void drawScreen(final Graphics graphics) {
		if (this.currentView == null) {
			return;
		}
		super.drawScreen(graphics);
		// The list index is used directly as a contacts index. This relies on the list being
		// rebuilt whenever contacts change.
		final ContactRecord contactRecord = App.contacts.get(this.currentView.getSelectedIndex());
		if (this.getProgress() == 0 && contactRecord.receiverPhone != null) {
			GameScreen.drawTitle(graphics, contactRecord.receiverPhone);
		}
		super.drawSoftKeys(graphics);
	}
}
