/*
 * Holds an ordered list of ContactRecord sharing options. populateDefaults rebuilds it with fixed
 * entries, skipping the MMS entry when the nomms device flag is set and both file entries when
 * nofile is set. getItem returns null for any index outside the list, including negatives.
 */
import java.util.Vector;

/**
 * Provides the list of sharing options
 */
public class MenuModel
{

	private Vector items = new Vector();

	public int getCount()
	{
		return items.size();
	}

	public ContactRecord getItem(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return (ContactRecord) items.elementAt(index);
	}

	public void clear()
	{
		items.removeAllElements();
	}

	public void populateDefaults()
	{
		// A fresh vector replaces the old one, so repeated calls never duplicate entries.
		items = new Vector();

		ContactRecord r = new ContactRecord();
		r.text = LocaleStrings.getString(356);
		r.shareId = 11;
		r.description = LocaleStrings.getString(385);
		r.needsLogin = true;
		r.sendToReceivers = true;
		items.addElement(r);

		r = new ContactRecord();
		r.text = LocaleStrings.getString(359);
		r.shareId = 13;
		r.description = "photoshare.example, FaceBook...";
		r.needsLogin = true;
		r.uploadAsTemplate = true;
		items.addElement(r);

		r = new ContactRecord();
		r.text = LocaleStrings.getString(360);
		r.description = "photoshare.example, FaceBook...";
		r.shareId = 12;
		r.needsLogin = true;
		items.addElement(r);

		//Add the MMS service
		if (DeviceInfo.getBoolean("nomms") == false)
		{
			r = new ContactRecord();
			r.text = LocaleStrings.getString(329);
			r.shareId = 3;
			r.sendToReceivers = true;
			items.addElement(r);
		}

		r = new ContactRecord();
		r.text = LocaleStrings.getString(355);
		r.shareId = 10;
		r.sendSenderEmail = true;
		r.sendReceiverEmail = true;
		items.addElement(r);

		//File sharing...
		if (DeviceInfo.getBoolean("nofile") == false)
		{

			r = new ContactRecord();
			r.text = LocaleStrings.getString(357);
			r.shareId = 1;
			r.sendStripTitle = true;

			r.hasError = true;
			items.addElement(r);

			r = new ContactRecord();
			r.text = LocaleStrings.getString(358);
			r.shareId = 2;
			r.sendStripTitle = true;
			r.busy = true;
			items.addElement(r);
		}
	}

}
