/*
 * Fills a caller-supplied capability table from parse events of a device description, matching
 * make and model keys against DeviceInfo.platform. As the events stream in, default elements go
 * into one table and each group's entries into a table stored by name. A matching make and then a
 * matching model open the states in which capability elements are written directly. When that
 * model or make closes, or devices closes with nothing applied, applyDefaults fills only the keys
 * still missing. Groups are looked up by name at the moment a make or model starts, so a group has
 * to appear in the document before the element that names it.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public class DeviceCapabilityParser implements ParserListener {
   private boolean inMake = false;
   private boolean inModel = false;
   /**
    * Once true, later make elements are ignored and the close of devices does not apply a second
    * time.
    */
   private boolean applied = false;
   private Hashtable capabilities;
   private Hashtable defaults;
   private Hashtable groupCaps;
   private Hashtable groupTable;
   private Hashtable groups;
   /**
    * Recorded from the matching make and model; both stay empty strings if nothing matched.
    */
   public String makeGroup = "";
   public String modelKey = "";

   public DeviceCapabilityParser(Hashtable capabilities) {
      this.capabilities = capabilities;
      this.defaults = new Hashtable();
      this.groups = new Hashtable();
   }

   public void onText(String text) {
   }

   public void onEndElement(String element) {
      // && binds tighter than ||, so this fires either on the close of a matched model, or on the
      // close of devices if nothing was applied earlier. That second case gives an unmatched
      // platform the defaults alone.
      if (this.inMake && this.inModel && element.equals("model") || !this.applied && element.equals("devices")) {
         this.inMake = false;
         this.inModel = false;
         this.applyDefaults();
         this.applied = true;
      } else if (this.inMake && !this.inModel && element.equals("make")) {
         this.inMake = false;
         this.inModel = false;
         this.applyDefaults();
         this.applied = true;
      } else if (element.equals("groups")) {
         this.groupTable = null;
         this.groupCaps = null;
      }

   }

   /**
    * Precedence follows from each pass filling only keys still null: explicit capabilities win,
    * then the model group, then the make group, then the defaults.
    */
   private void applyDefaults() {
      String key;
      Enumeration keys;
      if (this.groupTable != null) {
         keys = this.groupTable.keys();

         while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            if (this.capabilities.get(key) == null) {
               this.capabilities.put(key, this.groupTable.get(key));
            }
         }
      }

      if (this.groupCaps != null) {
         keys = this.groupCaps.keys();

         while(keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            if (this.capabilities.get(key) == null) {
               this.capabilities.put(key, this.groupCaps.get(key));
            }
         }
      }

      keys = this.defaults.keys();

      while(keys.hasMoreElements()) {
         key = (String)keys.nextElement();
         if (this.capabilities.get(key) == null) {
            this.capabilities.put(key, this.defaults.get(key));
         }
      }

   }

   public void onStartElement(String element, Hashtable attributes) {
      if (element.equals("default")) {
         if (attributes.containsKey("name") && attributes.containsKey("value")) {
            this.defaults.put(attributes.get("name"), attributes.get("value"));
         }
      } else if (element.equals("group") && attributes.containsKey("name")) {
         this.groupTable = new Hashtable();
         this.groups.put(attributes.get("name"), this.groupTable);
      } else if (element.equals("groupcapa") && attributes.containsKey("name") && attributes.containsKey("value")) {
         // Adds to the group opened most recently, so a groupcapa needs a preceding group element
         // or groupTable is null.
         this.groupTable.put(attributes.get("name"), attributes.get("value"));
      } else if (!this.applied && element.equals("make") && attributes.containsKey("key")) {
         // Matching is case-insensitive by substring, so a short key can match several platform
         // strings; the first match sets the state, and none after it is applied.
         if (DeviceInfo.platform.toLowerCase().indexOf(((String)attributes.get("key")).toLowerCase()) > -1) {
            this.inMake = true;
            if (attributes.containsKey("group")) {
               this.makeGroup = (String)attributes.get("group");
               // Is null when the named group was not defined earlier; applyDefaults skips a null
               // table.
               this.groupCaps = (Hashtable)this.groups.get(attributes.get("group"));
            }
         }
      } else if (this.inMake && element.equals("model") && attributes.containsKey("key")) {
         if (DeviceInfo.platform.toLowerCase().indexOf(((String)attributes.get("key")).toLowerCase()) > -1) {
            this.inModel = true;
            this.modelKey = (String)attributes.get("key");
            if (attributes.containsKey("group")) {
               // Replaces the model group only when the model names one; otherwise groupTable
               // keeps its current value, which is null once groups has closed.
               this.groupTable = (Hashtable)this.groups.get(attributes.get("group"));
            }
         }
      } else if (this.inMake && this.inModel && element.equals("capability") && attributes.containsKey("name") && attributes.containsKey("value")) {
         // A repeated capability name overwrites the earlier value, and defaults never replace
         // these entries later.
         this.capabilities.put(attributes.get("name"), attributes.get("value"));
      }

   }
}
