/*
 * Lets the user pick message recipients from the phone contacts, or type an address by hand when
 * there are none. The constructor waits until the contacts are loaded, fills a checkbox BubbleList
 * with one MenuItem per contact, and starts a TextInput search field. Key presses are posted
 * through EventDispatcher and handled later in handleKey, and typed text moves the selection to
 * the first matching name. A null currentView marks manual entry mode, which commandAction,
 * updateMenu and onTextChanged all test. Sending copies the checked tags and labels, plus any
 * typed address, into AppController's receiver vectors and starts the record's worker.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for picking message recipients from the contacts
 */
public class ContactPicker extends GameScreen implements CommandListener, StatusListener
{

	private TextItem searchEditor;
	private TextInput inputController;

	private Callback actionMenu;

	private ContactRecord record;
	private boolean pickMode;

	private BubbleList contactList;

	public ContactPicker(ContactRecord record, boolean pickMode)
	{

		this.record = record;
		this.pickMode = pickMode;

		//If the contacts were not preloaded in background 
		if (DeviceInfo.getBoolean("loadcontactsinbg") == false && AppController.phoneContacts == null
				&& DeviceInfo.getBoolean("nopim") == false)
		{
			startLoading(LocaleStrings.getString(141));
			// run is invoked directly, so this loading happens on the constructing thread before
			// the wait loop below.
			new ContactLoaderThread().run();
		}

		// Blocks until AppController.contactsLoaded is set, which also covers loading started elsewhere.
		while (AppController.contactsLoaded == false)
		{
			Thread.yield();
		}

		// A single entry with id "-1" carries an error message
		if (AppController.phoneContacts != null && AppController.phoneContacts.size() == 1)
		{
			// Entry layout: index 0 is the name (or here the error text), 1 the phone shown as
			// sub-label, 2 the value stored as the item tag.
			String[] entry = (String[]) AppController.phoneContacts.elementAt(0);
			if (entry[2].equals("-1"))
			{
				showMessage(entry[0]);
				// Emptying the vector leads to the empty state further down, so the user can type
				// an address instead.
				AppController.phoneContacts.removeAllElements();
			}
		}

		setCommandListener(this);

		//Don't show dividers
		showDivider = false;

		contactList = new BubbleList(false);
		contactList.labelOffsetX = -AppController.scaleX(85);
		contactList.labelOffsetY = 0;
		contactList.originX = 0;
		contactList.listTop = AppController.headerY;
		contactList.setImages(AppController.itemImage, null, AppController.itemOverlayImage);

		contactList.scrollEnabled = true;

		contactList.setListener(this);
		contactList.viewTop = AppController.headerY;
		contactList.viewBottom = AppController.contentBottom + AppController.scaleY(25);
		// The content height is the view span, for example viewBottom 300 and viewTop 40 give 260
		// starting at 40.
		contactList.setContentSize(contactList.viewBottom - contactList.viewTop, contactList.viewTop);
		currentView = contactList;

		if (AppController.phoneContacts != null)
		{
			for (int i = 0; i < AppController.phoneContacts.size(); i++)
			{
				String[] parts = (String[]) AppController.phoneContacts.elementAt(i);
				addContact(AppController.itemImage, AppController.markCommand, parts[0], parts[1], parts[2]);
			}
		}

		searchEditor = new TextItem(null);
		// The editor sits two font heights plus 4 pixels above the bottom of the forced screen
		// height.
		searchEditor.setPosition(contactList.originX, AppController.forcedHeight - 2 * searchEditor.getFontHeight() - 4);
		searchEditor.setSize(AppController.forcedWidth - 2 * contactList.originX, searchEditor.getFontHeight() + 4);
		searchEditor.setVerticalAlignment(Graphics.VCENTER);
		searchEditor.setText("");
		inputController = new TextInput(this, searchEditor);
		inputController.setMaxLength(20);
		inputController.start(true);

		actionMenu = new Callback(LocaleStrings.getString(32), Command.ITEM, 0);

		// updateMenu reads inputController's text and edits actionMenu, so both must exist before
		// this call.
		updateMenu();

		stopLoading();

		//If there are no contacts available 
		if (AppController.phoneContacts == null || AppController.phoneContacts.size() == 0)
		{
			setEmptyState(true);
		}
		else
		{
			setEmptyState(false);
			// The manual entry and back or OK commands are added to the action menu only when
			// there are contacts, since the empty state is already manual entry.
			actionMenu.addChild(AppController.manualEntryCommand);
			if (pickMode == true)
			{
				//Use the OK command...
				actionMenu.addChild(AppController.cmdOk);
			}
			else
			{
				//Back...
				actionMenu.addChild(AppController.backMenu);
			}
		}

	}

	/**
	 * The empty state hides the list and switches input to numeric for entering an address by
	 * hand; the page tab shows a matching prompt.
	 */
	private void setEmptyState(boolean empty)
	{
		// Tabs are cleared first so exactly one prompt tab is shown in either state.
		pageTabs.removeAllElements();
		if (empty == true)
		{
			// A null view both hides the list and tells the other methods that the typed text is
			// an address.
			currentView = null;
			inputController.setText("");
			inputController.setCaretPos(0);
			inputController.setNumericMode(true);

			pageTabs.addElement(LocaleStrings.getString(20));

		}
		else
		{
			currentView = contactList;
			inputController.setNumericMode(false);
			inputController.setText("");
			inputController.setCaretPos(0);
			// Identity comparison with AppController.sendContact chooses between the two tab
			// prompts.
			if (record == AppController.sendContact)
				pageTabs.addElement(LocaleStrings.getString(293));
			else
				pageTabs.addElement(LocaleStrings.getString(133));
		}
	}

	public void drawScreen(Graphics g)
	{
		drawChrome(g);

		g.setColor(0xff131313);
		g.fillRect(0, contactList.viewTop, AppController.forcedWidth, contactList.viewBottom);

		// The search field is painted only in mode 0.
		if (getMode() == 0)
			inputController.paint(g);

		drawContent(g);
	}

	public void commandAction(Command command, Displayable source)
	{

		if (command == AppController.sendCommand)
		{
			// Fresh vectors replace any receivers from an earlier send.
			AppController.receiverPhones = new Vector();
			AppController.receiverNames = new Vector();

			for (int i = 0; i < contactList.size(); i++)
			{
				if (contactList.getItem(i).isChecked() == true)
				{
					// The tag holds the contact's third field, the label its name.
					AppController.receiverPhones.addElement(contactList.getItem(i).tag);
					AppController.receiverNames.addElement(contactList.getItem(i).label);
				}
			}

			//In case of a manually entered address
			if (currentView == null && inputController.getText() != null)
			{
				AppController.receiverPhones.addElement(inputController.getText());
				AppController.receiverNames.addElement("Unknown");
			}

			//Start the selected option...
			if (record != null)
			{
				// start(false) pairs with the start(true) from the constructor, before the screen
				// is popped and the worker started; with a null record only the receiver vectors
				// are filled.
				inputController.start(false);

				AppController.popScreen();
				record.startWorker();
			}
		}
		else if (command == AppController.markCommand)
		{
			//Toggle the mark of the selected item
			contactList.getSelected().setChecked(!contactList.getSelected().isChecked());
			// The menu is rebuilt because the send entry and the select or unselect label depend
			// on the marks.
			updateMenu();
			requestRepaint();
		}
		else if (command == AppController.manualEntryCommand)
		{
			setEmptyState(true);
		}
		else if (command == AppController.backMenu || command == AppController.cmdOk)
		{
			//When in text entry mode...
			if (currentView == null && contactList.size() > 0)
			{
				//reset going back
				setEmptyState(false);
			}
			else
			{
				inputController.start(false);
				AppController.popScreen();
			}
		}

		// A separate if rather than else-if, so the clear command is checked after the other
		// branches.
		if (command == AppController.clearKeyCommand)
			inputController.backspace();
	}

	protected void onKeyReleased(int keyCode)
	{
		// Key releases go to the text input only when the left command menu is not open.
		if (leftCommand == null || leftCommand.menuOpen == false)
		{
			inputController.resetKey(keyCode);
		}
	}

	/**
	 * Notification of key events. Overrides Screen.
	 */
	protected void notifyKey(int keyCode)
	{
		// Handling is deferred: the dispatcher later calls handleKey with the same code.
		EventDispatcher.post(this, keyCode);
	}

	/**
	 * Handle key event on the UI thread.
	 */
	public void handleKey(int keyCode)
	{

		// An open menu consumes every key, bypassing the text input.
		if (leftCommand != null && leftCommand.menuOpen == true)
		{
			super.handleKey(keyCode);
			return;
		}

		// Keys the input does not consume, other than digits, may move the caret; any exception
		// from key mapping is swallowed.
		if (inputController.keyPressed(keyCode) == false)
		{
			if (keyCode < '0' || keyCode > '9')
			{
				try
				{
					switch (mapKeyCode(keyCode))
					{
					case Canvas.LEFT:
						inputController.moveCaretLeft();
						requestRepaint();
						break;
					case Canvas.RIGHT:
						inputController.moveCaretRight();
						requestRepaint();
						break;
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		//Digits are left to the text input
		if (keyCode < '0' || keyCode > '9')
			super.handleKey(keyCode);

		// Runs after every key because both the text and the selection can change the commands.
		updateMenu();
	}

	public void addContact(Image image, Callback command, String name, String phone, String number)
	{
		// Items are centred horizontally at half the forced width; y is fixed below by stacking.
		MenuItem item = new MenuItem(contactList, null, null, null, AppController.forcedWidth / 2, 0, command, name);
		item.showCheckbox = true;
		item.setChecked(false);
		item.tag = number;
		item.label = name;
		item.subLabel = phone;

		//Offset the y coordinate to put them beneath each other...
		if (contactList.size() < 1)
		{
			// setCenterY takes a top edge, so with height 40 the first item gets centre 20 and
			// spans 0 to 40.
			item.setCenterY(0);
		}
		else
		{
			// Each item starts one pixel below the previous bottom, for example the second gets
			// setCenterY(41), centre 61, top 41.
			item.setCenterY(contactList.getItem(contactList.size() - 1).getBottom() + 1);
		}

		contactList.addItem(item);
	}

	public void onInputUpdated()
	{
		requestRepaint();
	}

	public void onTextChanged(String text)
	{
		//Jump to the first contact whose name starts with the typed text
		if (currentView != null)
		{
			for (int i = 0; i < contactList.size(); i++)
			{
				// Matching is case-insensitive on the name prefix; an empty text matches the first
				// contact.
				if (contactList.getItem(i).label.toLowerCase().startsWith(text.toLowerCase()))
				{
					contactList.setSelectedIndex(i);
					// Scrolling by the negative top puts the matched item at the top of the view;
					// returning here skips updateMenu.
					contactList.scrollY = -contactList.getSelected().getTop();
					return;
				}
			}

			// With no match the list goes back to its first item and zero scroll.
			contactList.setSelectedIndex(0);
			contactList.scrollY = 0;
		}

		updateMenu();
	}

	public void updateMenu()
	{
		Callback backCommand = AppController.backMenu;
		// In pick mode OK takes the place of back in every branch that uses backCommand.
		if (pickMode)
		{
			backCommand = AppController.cmdOk;
		}

		// Three cases: no contacts, manual entry over a contact list, or browsing the list; the
		// last two imply a non-empty list, so getSelected is used only there.
		if (contactList.size() == 0)
		{
			//Just back
			if (inputController.getText().length() == 0)
			{
				setLeftRightCommands(null, backCommand);
			}
			else
			{
				//Depends on if the clear key is available 
				if (DeviceInfo.getBoolean("hasclearkey") == false)
					setCommands(backCommand, AppController.sendCommand, AppController.clearKeyCommand);
				else
					setCommands(null, AppController.sendCommand, backCommand);
			}
		}
		else if (currentView == null)
		{
			//Use either back or next
			if (inputController.getText().length() <= 0 && contactList.countMarked() <= 0)
			{
				setCommands(null, null, AppController.backMenu);
			}
			else
			{
				if (DeviceInfo.getBoolean("hasclearkey") == false && inputController.getText().length() > 0)
					setCommands(backCommand, AppController.sendCommand, AppController.clearKeyCommand);
				else
					setCommands(null, AppController.sendCommand, backCommand);
			}
		}
		else
		{
			//Use either back or next
			Callback selectCommand = AppController.selectCommand;
			// The middle command reads unselect when the selected item is already checked.
			if (contactList.getSelected().isChecked())
				selectCommand = AppController.unselectCommand;

			// Send is offered in the action menu only while at least one contact is marked.
			if (contactList.countMarked() > 0)
				actionMenu.insert(AppController.sendCommand, 0);
			else
				actionMenu.remove(AppController.sendCommand);

			// Without a hardware clear key, a clear command replaces back while text is present.
			if (DeviceInfo.getBoolean("hasclearkey") == false)
			{
				if (inputController.getText().length() == 0)
					setCommands(actionMenu, selectCommand, backCommand);
				else
					setCommands(actionMenu, selectCommand, AppController.clearKeyCommand);
			}
			else
				setCommands(actionMenu, selectCommand, backCommand);
		}
	}

	public void updateContent()
	{
	}

}
