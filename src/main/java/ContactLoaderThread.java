/*
 * Reads the device's contact list on a low-priority thread and builds the shared contact rows,
 * inserting each phone number so the rows stay sorted by lowercased name. Two shared values
 * coordinate with the rest of the app: activeThreads is raised for the whole of run, and
 * contactsLoaded is false while loading and true at the end, whether loading worked, failed or PIM
 * is absent. A contact's name comes from its formatted name or from its given and family parts.
 * Each number's display text may carry an attribute label and is shortened to fit the list width.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Background thread that fills AppController.phoneContacts with {name, display value, raw number} rows, one
 * per phone number, and sets AppController.contactsLoaded when finished.
 */
public class ContactLoaderThread extends Thread {

	public ContactLoaderThread() {
		setPriority(Thread.MIN_PRIORITY);
	}

	public void run() {
		// contactsLoaded is cleared before anything else, so readers polling it never see a
		// half-built list as finished.
		AppController.activeThreads++;
		AppController.contactsLoaded = false;
		// PIM support is detected only by the presence of this system property; without it
		// phoneContacts is left as it was.
		boolean supported = (System.getProperty("microedition.pim.version") != null);
		if (supported) {
			int foundContacts = 0;
			ContactList pimList = null;
			StringBuffer buffer = new StringBuffer();
			Font smallFont = AppController.getTitleFont();
			// The shared Vector is replaced at the start and filled in place, so other threads can
			// see a partial list until contactsLoaded turns true.
			AppController.phoneContacts = new Vector();
			PIM pim = PIM.getInstance();
			try {

				pimList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, 
						PIM.READ_ONLY);

				if (pimList != null) {
					int i = 0;
					for (Enumeration cards = pimList.items(); cards.hasMoreElements();) {
						i++;
						Contact contact = (Contact) cards.nextElement();
						// One buffer is reused for every contact's name, so it must be emptied
						// before each contact.
						buffer.delete(0, buffer.length());

						if (pimList.isSupportedField(Contact.FORMATTED_NAME)) {
							if (contact.countValues(Contact.FORMATTED_NAME) > 0) {
								buffer.append(contact.getString(
										Contact.FORMATTED_NAME,0));
							}
						} else {
							// The structured NAME field is used only when the list has no
							// FORMATTED_NAME field, and each part is read only if the list
							// supports that array element.
							if (pimList.isSupportedField(Contact.NAME)) {
								if(contact.countValues(Contact.NAME) > 0) {
									String[] nameFields = contact.getStringArray(
											Contact.NAME, 0);
									String given = null;
									String family = null;
									if (pimList.isSupportedArrayElement(Contact.NAME, 
											Contact.NAME_FAMILY)) {
										family = nameFields[Contact.NAME_FAMILY];
									}
									if (pimList.isSupportedArrayElement(Contact.NAME, 
											Contact.NAME_GIVEN)) {
										given = nameFields[Contact.NAME_GIVEN];
									}

									// Given adds 2 and family adds 1. For example, given "Ann"
									// with no family gives 2 and the name "Ann", and both give 3
									// and "Ann Lee". With neither part the name stays empty.
									switch(((given != null)?2:0) + (family!=null?1:0)) {
									case 1: // Only family
										buffer.append(family);
										break;
									case 2: // Only given
										buffer.append(given);
										break;
									case 3: // Both
										buffer.append(given + " " + family);
										break;
									default:
										break;
									}
								}
							}
						}
						if (buffer != null 
								&& pimList.isSupportedField(Contact.TEL)) {
							// Contacts without any phone number produce no rows.
							if (contact.countValues(Contact.TEL) > 0) {
								for (int phoneCt = 0;
										phoneCt < contact.countValues(
												Contact.TEL); phoneCt++) {
									int attributes = contact.getAttributes(
											Contact.TEL, phoneCt);
									String phone = 
											contact.getString(Contact.TEL, phoneCt);
									StringBuffer out = new StringBuffer(phone);
									// The attribute label is added only when the contact has more
									// than one number, so the numbers can be told apart. If the
									// label lookup throws, the bare number is kept.
									if (contact.countValues(Contact.TEL) > 1) {
										try {
											out.append(" (" + pimList.getAttributeLabel(attributes) + ")");
										} catch (Exception e) {
										}
									}

									// shorten the entry until it fits the list width
									int maxWidth = AppController.scaleX(190);
									// If the text is too wide, trailing characters are dropped
									// until the text plus "..." fits, and then "..." is appended.
									// A long "5551234567 (mobile)" might end up as "5551234567
									// (mo...".
									if (smallFont.stringWidth(out.toString()) > maxWidth) {
										do {
											try {
												out.deleteCharAt(out.length() - 1);
											} catch (Exception e) {
											}
										} while (smallFont.stringWidth(out.toString() + "...") > maxWidth);
										out.append("...");
									}
									if (phone != null) {
										// keep the list sorted by name
										int insertPos = -1;
										String displayableName = buffer.toString();
										String displayableValue = out.toString();
										// The scan runs from the end and stops at the last row
										// whose lowercased name sorts strictly before the new one;
										// the row goes right after it, or at index 0 if none does.
										// For rows "anna","bob", a new "Bob" stops at "anna" and
										// goes at index 1, ahead of the equal "bob".
										for (int j = AppController.phoneContacts.size() - 1; j >= 0; j--) {
											String nameToCompare = 
													displayableName.toLowerCase();
											String elementString = 
													((String[]) AppController.phoneContacts.elementAt(j))[0]
															.toLowerCase();
											if (nameToCompare.compareTo(elementString) > 0) {
												insertPos = j;
												break;
											}
										}
										AppController.phoneContacts.insertElementAt(
												new String [] {displayableName, displayableValue, phone},
												(insertPos + 1));
									}
								}

								foundContacts++;
							}
						}
					}
				}
			} catch (Exception e) {
				// On any failure one row is appended with the localized message 302 and "-1" as
				// its number. Rows added before the failure stay in the list.
				AppController.phoneContacts.addElement(
						new String [] {LocaleStrings.getString(302),null, "-1"});
			} finally {
				// The list is closed in finally so it is released on success and on failure alike;
				// close errors are ignored.
				if (pimList != null) {
					try { pimList.close(); } catch (Exception e) {}
				}
			}
		}

		// Both flags are updated even when PIM is unsupported or reading failed.
		AppController.contactsLoaded = true;
		AppController.activeThreads--;
	}

}
