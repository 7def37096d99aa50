/*
 * Shows one list row per record of AppController.menuModel and reports the exit command. Records
 * needing login get " *" after their text, and share ids 11, 12 and 13 pick a sub-label. The list
 * is rebuilt on each start, and while drawing, the selected row's record supplies a description
 * line.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Start menu listing one row per contact record. Row i carries command ITEM with value i + 1.
 */
public class MenuScreen extends GameScreen implements CommandListener {
	public MenuScreen() {
		this.mainFont = AppController.getTitleFont();
		this.buildEntryList();
		this.pageTabs.addElement(LocaleStrings.getString(146));
		this.addCommands();
		this.setCommandListener(this);
	}

	public void commandAction(final Command command, final Displayable displayable) {
		// Only the exit command is handled here; row commands go through the list's listener.
		if (command == AppController.exitCommand) {
			ComeksMIDlet.exit();
		}
	}

	public void onStart() {
		// A new list replaces the old one, so its cursor and scroll offset are not kept.
		this.buildEntryList();
	}

	public void buildEntryList() {
		final Callback[] entries = new Callback[AppController.menuModel.getCount()];
		for (int i = 0; i < AppController.menuModel.getCount(); ++i) {
			final ContactRecord contactRecord = AppController.menuModel.getItem(i);
			String label = contactRecord.text;
			if (contactRecord.needsLogin) {
				label += " *";
			}
			entries[i] = new Callback(label, Command.ITEM, i + 1);
			// Other share ids leave the row without a sub-label.
			switch (contactRecord.shareId) {
				case 12: {
					entries[i].subLabel = LocaleStrings.getString(371);
					break;
				}
				case 13: {
					entries[i].subLabel = LocaleStrings.getString(370);
					break;
				}
				case 11: {
					entries[i].subLabel = LocaleStrings.getString(369);
					break;
				}
			}
		}
		this.currentView = new BubbleList(entries);
		this.currentView.setListener(this);
	}

	public void addCommands() {
		this.setCommands(AppController.optionsMenu, AppController.secondaryCommand, AppController.exitCommand);
		this.setHeaderTexts(0, "", "");
	}

	public void updateContent() {
	}

	// Shown again (e.g. when the editor is left): takes the commands a forced buildMenus made anew.
	public void showDisplay() {
		this.addCommands();
		super.showDisplay();
	}

	public void drawScreen(final Graphics graphics) {
		if (this.currentView == null) {
			return;
		}
		super.drawScreen(graphics);
		// The row index is used as the menuModel index, which holds because rows are built in
		// record order.
		final ContactRecord contactRecord = AppController.menuModel.getItem(this.currentView.getSelectedIndex());
		// The description line is shown only while no progress is running.
		if (this.getProgress() == 0 && contactRecord.description != null) {
			GameScreen.drawTopLine(graphics, contactRecord.description);
		}
		super.drawSoftKeys(graphics);
	}
}
