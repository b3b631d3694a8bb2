package ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A multi locale string table.
 */
public class LocaleStrings {
    protected int language;
    protected Hashtable strings;

    /**
     * Class constructor.
     */
    public LocaleStrings() {
        super();

        String lang = new String("English");
        language = 0;
        strings = new Hashtable();
        // Subclasses fill the table here, before the locale picks the language.
        onInit();

        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "";
        }
        setLanguage(0);
        if (locale.startsWith("de")) {
            setLanguage(1);
        }
        if (locale.startsWith("es")) {
            setLanguage(2);
        }
        if (locale.startsWith("it")) {
            setLanguage(3);
        }
    }

    /**
     * Sets the current language in use.
     * 
     * @param lang
     *            the new language.
     */
    public final void setLanguage(int lang) {
        // Values above 3 wrap to 0 and negatives wrap to 3, so the index always stays within 0..3.
        if (lang > 3) {
            lang = 0;
        }
        if (lang < 0) {
            lang = 3;
        }
        language = lang;
    }

    /**
     * Retrieves a String according to the current Language.
     */
    public final String getString(String key) {
        LocaleEntry ls;
        ls = (LocaleEntry) strings.get(key);
        if (ls == null) {
            // A missing key gives a visible marker such as "!NF:title!" rather than null.
            return new String("!NF:" + key + "!");
        } else {
            return ls.get(language);
        }
    }

    /**
     * Puts a key and all its values in the table.
     */
    public final void putStrings(String key, String english_, String german,
            String spanish, String italian) {
        strings.put(key, new LocaleEntry(english_, german, spanish, italian));
    }

    public void onInit() {
        // Start initializing your string table here
    }

    /**
     * Loads a string definition resource from plain text. Returns 0 on
     * success and 1 on failure.
     */
    public final int load(String res) {
        String values;
        int i1, i2;
        try {
            values = readResource(res);
            if (values == null) {
                return 1;
            }
            // Fill table
            i1 = 0;
            // Each record is key;english;german;spanish;italian ending in CR. Example:
            // "hi;Hello;Hallo;Hola;Ciao\r\n" stores key "hi". The LF after the CR becomes the
            // first character of the next key and is stripped below.
            String key;
            String str1, str2, str3, str4;

            // Get keys
            do {
                // Find key value
                i2 = values.indexOf(';', i1);
                key = values.substring(i1, i2);
                // Get values
                i1 = i2 + 1;
                i2 = values.indexOf(';', i1);
                str1 = values.substring(i1, i2);
                i1 = i2 + 1;
                i2 = values.indexOf(';', i1);
                str2 = values.substring(i1, i2);
                i1 = i2 + 1;
                i2 = values.indexOf(';', i1);
                str3 = values.substring(i1, i2);
                i1 = i2 + 1;
                i2 = values.indexOf('\r', i1);
                str4 = values.substring(i1, i2);
                i1 = i2 + 1;
                // Up to two leading line-break characters are removed from the key.
                if ((key.charAt(0) == '\n') || (key.charAt(0) == '\r')) {
                    key = key.substring(1);
                }
                if ((key.charAt(0) == '\n') || (key.charAt(0) == '\r')) {
                    key = key.substring(1);
                }
                putStrings(key, str1, str2, str3, str4);
            } while (i1 < values.length() - 1);
        } catch (Exception e) {
            // Any parse error, such as a record without a final CR, returns 1. Records stored
            // before the error stay in the table.
            return 1;
        }
        return 0;
    }

    /**
     * Reads a plain text resource file and returns an string with file
     * content.
     */
    protected final String readResource(String resourceName) {
        String data = null;
        InputStream in;
        int n;
        byte[] buf = null;
        try {
            in = getClass().getResourceAsStream(resourceName);
            // Reads until the end of the stream, as available() may report less than the whole
            // file. A missing resource ends in the catch and yields null. ISO-8859-1 maps each
            // byte to exactly one char.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            buf = new byte[256];
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
            // File is read - now convert it to string
            data = new String(out.toByteArray(), "ISO-8859-1");
            // Close resource stream
            in.close();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * A multi locale string entry.
     */
    private static final class LocaleEntry {
        private final String l1, l2, l3, l4;

        LocaleEntry(String l1_, String l2_, String l3_, String l4_) {
            l1 = l1_;
            l2 = l2_;
            l3 = l3_;
            l4 = l4_;
        }

        String get(int index) {
            switch (index) {
            case 0:
                return l1;
            case 1:
                return l2;
            case 2:
                return l3;
            case 3:
                return l4;
            }
            // Any index outside 0..3 gives this marker.
            return new String("!wI!");
        }
    }

}
