import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * This class allows the application to read localized strings from a language-specific
 * resource file.
 */
public final class LocaleStrings
{
   // <summary>
   // The loaded locale strings
   // </summary>
   private static short[][] indexTable;
   private static String [][] stringTable;
   private static String[] strings;

   // <summary>
   // Text before and after the parameter of each formatted entry
   // </summary>
   private static String[] prefixes;
   private static String[] suffixes;

   private static boolean loaded = false;
   private static boolean loadFailed = false; //only if we tried and failed to load already

   public static String localeUrl = null;
   public static String localeVersion = null;
   public static String localeAuthor = null;
   public static String localeName = null;

   public static String languageName = "English";
   public static String languageCode = "en";
   public static String missingText = "?";

   public static char minusSign = '-';
   public static char zeroDigit = '0';

   public static char decimalSeparator = '.';
   public static char altDecimalSeparator = '.';
   public static char groupSeparator = ',';
   public static char percentSign = '%';
   public static char permilleSign = '\u2030';

   /// <summary>
   /// Loads the strings of the device locale, falling back to the language part and then to English.
   /// </summary>
   private static void loadDefault()
   {
      // Fallback order: full locale (e.g. "en-US"), its two-letter language, then English.
      try
      {
         InputStream stream = null;
         String deviceLocale = System.getProperty("microedition.locale");
         if (deviceLocale != null)
         {
            String filename = "/" + deviceLocale + ".loc";
            // filename.getClass() is String, so the resource path is resolved from the root via
            // the leading "/".
            stream = filename.getClass().getResourceAsStream(filename);
            if (stream == null && deviceLocale.length() > 2)
            {
                filename = "/" + deviceLocale.substring(0, 2) + ".loc";
                stream = filename.getClass().getResourceAsStream(filename);
            }
         }

         if (stream == null)
         {
            String filename = "/en.loc";
            stream = filename.getClass().getResourceAsStream(filename);
         }

         if (stream != null)
         {
            try
            {
               readFrom(new DataInputStream(stream));
            }
            finally
            {
               stream.close();
            }
            loaded = true;
            loadFailed = false;
         }
         else
         {
            loadFailed = true;
         }
      }
      catch (Exception ex)
      {
         loadFailed = true;
      }
   }

   /// <summary>
   /// Returns the localized string at the given index.
   /// </summary>
   /// <returns></returns>
   public static final String getString(int place)
   {
       // A failed load is retried on every call while loaded is false; failure returns an empty
       // string rather than throwing.
       if (!loaded)
       {
           loadDefault();
           if (loadFailed)
               return "";
       }
       // No range check: an index outside the loaded file throws.
       return strings[place];
   }

   /// <summary>
   /// Returns the entry's prefix, the parameter and the entry's suffix joined together.
   /// </summary>
   /// <param name="place">Item ordinal</param>
   /// <param name="param">Parameter to format</param>
   /// <returns></returns>
   public static final String getFormatted(int place, String param)
   {
       if (!loaded)
       {
           loadDefault();
           if (loadFailed)
               return "";
       }
       // prefixes and suffixes are the text before and after the parameter for entry place.
       return prefixes[place] + param + suffixes[place];
   }

   public static void loadFromResource(String filename) throws IOException {
       InputStream in = filename.getClass().getResourceAsStream(filename);
       if(in != null)
           try {
               readFrom(new DataInputStream(in));
           } finally {
               in.close();
           }
       else
           throw new IOException();
   }

   /**
    * This functions reads the locale data from a resource pointed by
    * the reader
    * @param rs
    * @throws IOException
    */
   public static void readFrom(DataInput rs) throws IOException {
      // File order is fixed: strings, key/value pairs, string tables with index bytes, language
      // info, number symbols, missing-text marker, then optional author block.
      try {
          int l;

          l = rs.readInt();
          String[] strings_temp = new String[l];
          for (int i = 0; i < l; ++i)
              strings_temp[i] = rs.readUTF();

          // Each section replaces its field as soon as it is read, so a later read failure leaves
          // earlier sections from the new file mixed with older ones.
          strings = strings_temp;

          l = rs.readInt();
          String[] prefixes_temp = new String[l];
          String[] suffixes_temp = new String[l];
          for (int i = 0; i < l; ++i)
          {
              prefixes_temp[i] = rs.readUTF();
              suffixes_temp[i] = rs.readUTF();
          }

          prefixes = prefixes_temp;
          suffixes = suffixes_temp;

          l = rs.readInt();
          String[][] stringTable_temp = new String[l][];
          short[][] indexTable_temp = new short[l][];
          for (int i = 0; i < l; ++i)
          {
              // Up to 255 entries per table; the index list holds one fewer byte than strings.
              int liLength = rs.readUnsignedByte();
              String[] loc_temp = new String[liLength];

              for (int j = 0; j < liLength; ++j)
              {
                  loc_temp[j] = rs.readUTF();
              }

              // A zero-length table makes this size -1 and throws, which is rethrown as
              // IOException below.
              short[] ix_temp = new short[liLength -1];
              for (int j = 0; j < liLength -1; ++j)
              {
                  ix_temp[j] = (short)rs.readUnsignedByte();
              }

              stringTable_temp[i] = loc_temp;
              indexTable_temp[i] = ix_temp;

          }

          indexTable = indexTable_temp;
          stringTable = stringTable_temp;

          languageCode = rs.readUTF();
          languageName = rs.readUTF();
          minusSign = rs.readChar();
          zeroDigit = rs.readChar();
          decimalSeparator = rs.readChar();
          altDecimalSeparator = rs.readChar();
          groupSeparator = rs.readChar();
          percentSign = rs.readChar();
          permilleSign = rs.readChar();
          missingText = rs.readUTF();

          String tmpname = rs.readUTF();
          // An empty name means the file has no author, version or URL entries, and those fields
          // are cleared.
          if (tmpname.length() > 0)
          {
              localeName = tmpname;
              localeAuthor = rs.readUTF();
              localeVersion = rs.readUTF();
              localeUrl = rs.readUTF();
          }
          else
          {
              localeName = null;
              localeAuthor = null;
              localeVersion = null;
              localeUrl = null;
          }
          loaded = true;
          loadFailed = false;
      } catch (IOException e)
      {
          throw e;
      } catch(Exception e)
      {
          // Every other failure is turned into IOException so callers handle one type.
          throw new IOException(e.toString());
      }
   }
}
