/*
 * Builds the settings screen as a collapsible list. Headers sit in group 0 and carry their group
 * id as tag, and checkbox items fill groups 1 (language), 3 (font size), 4 (memory card) and 5
 * (crash reports). On first start it loads device info and resources, shows only the language and
 * crash-report groups, and applies the settings as soon as a language is picked. Leaving through
 * the back command runs onStart. onStart reads each group's selected index, applies and saves the
 * values, and reloads resources when the language or the crash-report mode changed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class SettingsScreen extends GameScreen implements CommandListener
{
    private int initialLocaleIndex;
    
	public SettingsScreen(boolean startup)
	{
		ignoreProgress = true;
		
		if(startup) //only on first start
		{
			// These run before any string is read below, so device info and resources are in place
			// on first start.
			DeviceInfo.load(getCanvasWidth(), getCanvasHeight());
            AppController.init();
			AppController.reloadResources(false);
		}
		
		setCommandListener(this);
		
		showDivider = false;
		String initialLanguage = "";
		String existingLanguage = (String)AppController.getSetting("locale_str");
		if(existingLanguage != null) initialLanguage = existingLanguage;
		
		//on first start only an exit command, otherwise back and cancel
		if (startup)
			setLeftRightCommands(null, AppController.exitCommand); //left disabled on first start
		else
			setLeftRightCommands(AppController.backMenu, AppController.cancelCommand);

		pageTabs.addElement(LocaleStrings.getString(42));

        // Only tags in the Locales application property that match a known language become items,
        // in the property's order.
        String[] languageTags = AppController.split(ComeksMIDlet.instance.getAppProperty("Locales"), ",");
		
		currentView = new BubbleList(false);
		currentView.scrollEnabled = true;
		currentView.labelOffsetX = -AppController.scaleX(85);
		currentView.originX = 0;
		currentView.listTop = AppController.contentTop;
		currentView.setContentSize(AppController.contentHeight, currentView.listTop);
		currentView.setListener(this);
		currentView.pictureOffsetX = 0;
		currentView.pictureOffsetY = 0;
		currentView.viewTop = currentView.listTop;
		currentView.viewBottom = AppController.forcedHeight - AppController.scaleY(20);
		currentView.labelClipLeft = AppController.forcedWidth/2+currentView.labelOffsetX;
		currentView.labelClipRight = AppController.forcedWidth/2+AppController.bulletIcon.getWidth()/2;
		
		// The Integer tag is the id of the group this header opens and closes.
		addItem(AppController.bulletIcon, AppController.toggleCommand, LocaleStrings.getString(204) + ":", new Integer(1), 0);
		
		String lcode;
		String lname = "";

		for(int l=0; l<languageTags.length; l++)
		{
			lcode = "";
			if(languageTags[l].equals("en")) { lcode = "en"; lname = "English"; }
			else if(languageTags[l].equals("fi")) { lcode = "fi"; lname = "Suomi"; }
			else if(languageTags[l].equals("fr")) { lcode = "fr"; lname = "Français"; }
			else if(languageTags[l].equals("de")) { lcode = "de"; lname = "Deutsch"; }
			else if(languageTags[l].equals("it")) { lcode = "it"; lname = "Italiano"; }
			else if(languageTags[l].equals("es")) { lcode = "es"; lname = "Español"; }
			else if(languageTags[l].equals("zh")) { lcode = "zh"; lname = "中文"; }
			else if(languageTags[l].equals("zs")) { lcode = "zs"; lname = "中文 (Simp. Chinese)"; } //Simplified Chinese
			else if(languageTags[l].equals("zt")) { lcode = "zt"; lname = "中文 (Trad. Chinese)"; } //Traditional Chinese
			else continue;
			
			// The tag is the language code, which onStart turns into /code.loc and saves.
			addItem(AppController.bulletIcon, AppController.selectCommand, lname, lcode, 1);
		}

		// Selects the first item added, the language header.
		currentView.setSelectedIndex(0);
		// The first language is the default when no saved language matches.
		currentView.selectGroupItem(1, 0);
	
	
		for(int l=0; l<currentView.countGroup(1); l++)
		{
			// The match uses the item's tag, so unrecognised tags that were skipped do not shift it.
			if(initialLanguage != null && initialLanguage.length() > 1 && initialLanguage.equals(currentView.getGroupItem(1, l).tag))
				currentView.selectGroupItem(1, l);
		}

		// Remembered so that onStart can tell whether another language was picked.
		initialLocaleIndex = currentView.findGroupSelectedIndex(1);

        //Font selection
        if (!startup)
        {
            String[] fontsizenames = { LocaleStrings.getString(220),
                    LocaleStrings.getString(206),
                    LocaleStrings.getString(205) };
            addItem(AppController.bulletIcon, AppController.toggleCommand, LocaleStrings.getString(195) + ":", new Integer(3), 0);
            
            for(int i=0; i<fontsizenames.length; i++)
                addItem(AppController.bulletIcon, AppController.selectCommand,  fontsizenames[i], fontsizenames[i], 3);
            
            // Any other font path selects the middle item.
            if(AppController.fontPath.equals("/small_10pt.bmf")) currentView.selectGroupItem(3, 0);
            else if(AppController.fontPath.equals("/large_18pt.bmf")) currentView.selectGroupItem(3, 2);
            else currentView.selectGroupItem(3, 1); //default
        }
		
		//Memory card preference selection
		if(!startup) {
			addItem(AppController.bulletIcon, AppController.toggleCommand, LocaleStrings.getString(217) + ":", new Integer(4), 0);
			
			addItem(AppController.bulletIcon, AppController.selectCommand, LocaleStrings.getString(211), null, 4);
			addItem(AppController.bulletIcon, AppController.selectCommand, LocaleStrings.getString(207), null, 4);
			
			// The stored preference is used directly as the item index, the same index onStart
			// saves.
			currentView.selectGroupItem(4, AppController.preferMemCard);
		}
		else
		{
			// On startup the language group is opened straight away and the item after the
			// header selected.
			toggleCurrentItem(); //open the selected group
			currentView.setSelectedIndex(1);
		}
		
		//"Send crash reports" selection
		addItem(AppController.bulletIcon, AppController.toggleCommand, LocaleStrings.getString(316) + ":", new Integer(5), 0);
		addItem(AppController.bulletIcon, AppController.selectCommand, LocaleStrings.getString(315), null, 5);
		addItem(AppController.bulletIcon, AppController.selectCommand, LocaleStrings.getString(314), null, 5);	
		// A tvValue of 1000 checks item 0, and any other value checks item 1. In onStart, item 0
		// turns the mode on.
		if(AppController.tvValue == 1000)
			currentView.selectGroupItem(5, 0);
		else
			currentView.selectGroupItem(5, 1);

	}
	
	private void toggleCurrentItem()
	{
		// Finds the selected header's position among the headers, then toggles the group named by
		// its Integer tag.
		int i = currentView.groupIndexOfSelected(0);
		MenuItem mi = currentView.getGroupItem(0, i);
		
		// A true result shows the expanded icon and points the arrow up, and false restores the
		// collapsed look.
		if(currentView.toggleGroup((Integer)mi.tag))
		{
			currentView.getGroupItem(0, i).picture = AppController.expandedIcon;
			if(currentView.getGroupItem(0, i).hasArrow) currentView.getGroupItem(0, i).arrowUp = true;
		}
		else
		{
			currentView.getGroupItem(0, i).picture = AppController.collapsedIcon;
			if(currentView.getGroupItem(0, i).hasArrow) currentView.getGroupItem(0, i).arrowUp = false;
		}
		
		requestRepaint();
	}

	public void commandAction(Command c, Displayable d) 
	{
		if(c == AppController.toggleCommand)
		{
			toggleCurrentItem();
		}
		
		// Flips the check on the selected item. onStart later reads each group through
		// findGroupSelectedIndex.
		if(c == AppController.selectCommand)
		{
			//the crash report setting cannot be changed in this mode
			if(currentView.getSelected().groupId == 5 && AppController.tvValue == 0) {
				GameScreen.showMessage(LocaleStrings.getString(311));
				return;
			}

				
			//Toggle selected radio button in the group
			currentView.getSelected().setChecked(!currentView.getSelected().isChecked());
			requestRepaint();
			// On first start (no left command) choosing the language applies it and goes on.
			if(leftCommand == null) commandAction(AppController.backMenu, d);
			
		}
		else if(c == AppController.backMenu)
		{
			// onStart must run first, because it reads the selections from this screen's list
			// before closeSettings is called.
			onStart();
			AppController.closeSettings();
			// The editor beneath takes the commands a reload (buildMenus(true)) made anew.
			if(AppController.currentScreen() instanceof ImageEditorScreen)
				AppController.imageEditor.refresh();
		}
		else if(c == AppController.cancelCommand)
		{
			// Cancel leaves without reading or saving any selection.
			AppController.popScreen();
		}
		else if(c == AppController.exitCommand)
		{
			ComeksMIDlet.exit();
		}
		
		
	}

	/**
	 * Places each new item below the one it follows, taking that item's center y. A header goes
	 * under the last header, a group's first item goes under the last header added, and later
	 * items go under the group's last item. With a 20-pixel bullet icon and scaleY(3) of 3, the
	 * first header sits at 23, its items at 43 and 63, and the next header at 46.
	 */
	public void addItem(Image image, Callback selectedAction, String name, Object data, int groupid)
	{
		int groupCount = currentView.countGroup(groupid);
		int headerCount = currentView.countGroup(0);
		
		int y;
		
		if(groupid == 0 && groupCount == 0)
			y = AppController.bulletIcon.getHeight();
		else if(groupid > 0 && groupCount == 0)
			y = currentView.getGroupItem(0, headerCount-1).getCenterY() + AppController.bulletIcon.getHeight();
		else
			y = currentView.getGroupItem(groupid, groupCount-1).getCenterY() + AppController.bulletIcon.getHeight();
		
		if(groupid == 0)
			y += AppController.scaleY(3);

		MenuItem mi = new MenuItem(currentView, image, null, null, AppController.forcedWidth/2, y, selectedAction, name);
		
		if(groupid == 0)
		{
			mi.hasArrow = true;
			mi.picture = AppController.collapsedIcon;
			mi.tag = data;
			currentView.mode++;
		}
		else
		{
			// Group items start hidden and unchecked.
			mi.visible = false;
			mi.showCheckbox = true;
			mi.setChecked(false);
			mi.groupId = groupid;
			mi.tag = data;
			mi.picture = AppController.lastBranchIcon;
		}
		
		currentView.addItem(mi);
		
		// The previous item gets the branch icon when it belongs to a group, so only a group's
		// last item keeps lastBranchIcon. A header before the new item keeps its own picture.
		if(currentView.size() > 1 && groupid != 0)
		{
			MenuItem predecessor = currentView.getItem(currentView.size()-2);
			if(predecessor != null && predecessor.groupId != 0)
				predecessor.picture = AppController.branchIcon;
		}
	}
	
	public void onStart()
	{
		// If the language fails to load, the exception is dropped and neither localeCode nor
		// locchanged changes.
		String localestring = (String)currentView.getGroupSelected(1).tag;
		boolean locchanged = false;
		try {
			LocaleStrings.loadFromResource("/"+localestring+".loc");
			locchanged = initialLocaleIndex != currentView.findGroupSelectedIndex(1);
			AppController.localeCode = localestring;
		} catch(IOException e) {
		} catch (NullPointerException npe) {
			
		}
		
		// Group 2 is never built on this screen; the stored value is then kept.
		if(currentView.findGroupSelectedIndex(2) == 1)
			AppController.showHelpScreens = true; //true=show help screens
		else if(currentView.findGroupSelectedIndex(2) == 0)
			AppController.showHelpScreens = false; //false=don't show help screens
		
		if(currentView.findGroupSelectedIndex(3) == 0)
			AppController.fontPath = "/small_10pt.bmf"; //Small size
		else if(currentView.findGroupSelectedIndex(3) == 1)
			AppController.fontPath = "/medium_145pt.bmf"; //Medium size
		else if(currentView.findGroupSelectedIndex(3) == 2)
			AppController.fontPath = "/large_18pt.bmf"; //Large size
		
		AppController.preferMemCard = new Integer(currentView.findGroupSelectedIndex(4));

		try
		{
			// Each value is saved under its own key. An exception stops the remaining saves and
			// the crash-report switch, and is then ignored.
			AutoSaveStore s = new AutoSaveStore();
			s.save(AppController.localeCode, "locale_str");
			if(AppController.showHelpScreens)
				s.save("1", "showhelpscreens"); //1=true, 0=false
			else
				s.save("0", "showhelpscreens");
			
			s.save(AppController.fontPath, "font");
			
			s.save(AppController.preferMemCard, "prefer_mem_card");
			
			//crash reports: 0=send, 1=don't send
			int dIndex = currentView.findGroupSelectedIndex(5);
			// The mode is switched only when the choice differs from tvEnabled. A switch forces
			// the resource reload below, just as a language change does.
			if(dIndex == 0 && !AppController.tvEnabled)
			{
				AppController.setTvMode(true);
				locchanged = true;
			}
			else if(dIndex == 1 && AppController.tvEnabled)
			{
				AppController.setTvMode(false);
				locchanged = true;
			}
		} catch(Exception e)
		{
		}

		if(locchanged)
		{
			AppController.reloadResources(true);
		}
	}

	protected void notifyKey(int key)
	{
		// With a dispatcher running, the key is queued for its thread; otherwise it is handled at
		// once on the caller's thread.
		if(AppController.eventDispatcher != null)
			EventDispatcher.post(this, key);
		else
			handleKey(key);
	}

	public void updateContent() {
	}

}
