/*
 * Lazily loads a table of translations from the langs.lng resource, one key and translation per
 * line separated by a tab, and answers lookups by key. A read failure shows an error alert and
 * keeps whatever was loaded before it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class LanguageStrings {
   private static LanguageStrings instance = null;
   private Hashtable table = new Hashtable();

   private LanguageStrings() {
      InputStream in = this.getClass().getResourceAsStream("/langs.lng");

      try {
         ByteArrayOutputStream line = new ByteArrayOutputStream();

         int read;
         while((read = in.read()) != -1) {
            byte value = (byte)read;
            // Byte 10 ends a line; only lines ended this way are stored, each decoded by KeyTable
            // before it is split.
            if(read == 10) {
               String text = KeyTable.decode(line.toByteArray());
               Vector parts = KeyTable.split(text, '\t');
               String key = (String)parts.elementAt(0);
               String translation = (String)parts.elementAt(1);
               // Trimming drops surrounding spaces and a trailing carriage return from both parts.
               this.table.put(key.trim(), translation.trim());
               line.reset();
            } else {
               line.write(value);
            }
         }

         in.close();
      } catch (IOException e) {
         Session.getInstance().showAlert(AlertType.ERROR, 2, 2, e.getMessage());
      }
   }

   public final int size() {
      return this.table.size();
   }

   public static LanguageStrings getInstance() {
      if(instance == null) {
         instance = new LanguageStrings();
      }

      return instance;
   }

   public final Enumeration keys() {
      return this.table.keys();
   }

   public final String get(String key) {
      // Concatenating "" turns a null key into the string "null" instead of failing in
      // Hashtable.get.
      return (String)this.table.get(key + "");
   }
}
