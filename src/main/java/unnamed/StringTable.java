/*
 * Lazily created singleton that maps numeric string ids to localized text read from a
 * tab-separated resource chosen by the locale. reload swaps in a fresh table and pushes the common
 * labels to the theme and the roster screen.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class StringTable {
    private static StringTable instance = null;
    private Hashtable table = new Hashtable();

    public final void reload() {
        this.table = new Hashtable();
        // The table must be refilled before the label lookups that follow read it.
        this.loadFile("/common", Config.locale);
        Theme.cancelLabel = this.getString(18);
        Theme.selectLabel = this.getString(38);
        Theme.actionsLabel = this.getString(36);
        Theme.menuLabel = this.getString(37);
        Labels.shared.setText(this.getString(37));
        RosterScreen.getInstance().refreshLabels();
    }

    private void loadFile(String dir, String locale) {
        String file = locale.trim();
        // The resource name is dir, a dot and the trimmed locale, e.g. "/common.en" for locale
        // "en".
        InputStream in = this.getClass().getResourceAsStream((new StringBuffer()).append(dir).append(".").append(file).toString());

        try {
            ByteArrayOutputStream line = new ByteArrayOutputStream();

            int b;
            while ((b = in.read()) != -1) {
                byte value = (byte) b;
                // Each LF ends a line whose first tab-separated field is the id and whose second
                // is the text; a last line without LF is not stored.
                if (b == 10) {
                    String lineText = KeyTable.decode(line.toByteArray());
                    Vector parts = KeyTable.split(lineText, '\t');
                    Object id = parts.elementAt(0);
                    Object text = parts.elementAt(1);
                    this.table.put(id, text);
                    line.reset();
                } else {
                    line.write(value);
                }
            }

            in.close();
        } catch (IOException io) {
            // A read failure shows an error alert, and entries read before it are kept.
            Session.getInstance().showAlert(AlertType.ERROR, 2, 2, io.getMessage());
        }

    }

    private StringTable(String dir, String locale) {
        this.loadFile(dir, locale);
    }

    /**
     * Only the first call's arguments take effect; later calls return the same instance.
     */
    private static StringTable getOrCreate(String dir, String locale) {
        if (instance == null) {
            instance = new StringTable(dir, locale);
        }

        return instance;
    }

    public static StringTable getInstance() {
        return getOrCreate("/common", Config.locale);
    }

    public final String getString(int id) {
        String str = ((new StringBuffer()).append("").append(id)).toString();
        // Ids are looked up as decimal strings; an unknown id makes get return null and trim throw
        // NullPointerException.
        return ((String) this.table.get(str)).trim();
    }
}
