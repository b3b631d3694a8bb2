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
    public final void putStrings(String key, String english, String german,
            String spanish, String italian) {
        strings.put(key, new LocaleEntry(english, german, spanish, italian));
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
        int start, end;
        try {
            values = readResource(res);
            if (values == null) {
                return 1;
            }
            // Fill table
            start = 0;
            // Each record is key;english;german;spanish;italian ending in CR. Example:
            // "hi;Hello;Hallo;Hola;Ciao\r\n" stores key "hi". The LF after the CR becomes the
            // first character of the next key and is stripped below.
            String key;
            String english, german, spanish, italian;

            // Get keys
            do {
                // Find key value
                end = values.indexOf(';', start);
                key = values.substring(start, end);
                // Get values
                start = end + 1;
                end = values.indexOf(';', start);
                english = values.substring(start, end);
                start = end + 1;
                end = values.indexOf(';', start);
                german = values.substring(start, end);
                start = end + 1;
                end = values.indexOf(';', start);
                spanish = values.substring(start, end);
                start = end + 1;
                end = values.indexOf('\r', start);
                italian = values.substring(start, end);
                start = end + 1;
                // Up to two leading line-break characters are removed from the key.
                if ((key.charAt(0) == '\n') || (key.charAt(0) == '\r')) {
                    key = key.substring(1);
                }
                if ((key.charAt(0) == '\n') || (key.charAt(0) == '\r')) {
                    key = key.substring(1);
                }
                putStrings(key, english, german, spanish, italian);
            } while (start < values.length() - 1);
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
        private final String english, german, spanish, italian;

        LocaleEntry(String english_, String german_, String spanish_, String italian_) {
            english = english_;
            german = german_;
            spanish = spanish_;
            italian = italian_;
        }

        String get(int index) {
            switch (index) {
            case 0:
                return english;
            case 1:
                return german;
            case 2:
                return spanish;
            case 3:
                return italian;
            }
            // Any index outside 0..3 gives this marker.
            return new String("!wI!");
        }
    }

}
