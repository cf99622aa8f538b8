package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Text resources: a UTF-8 file of one entry a line, the line number being the entry's index.
 */
public final class ResourceText {

    private ResourceText() {
    }

    public static String[] loadStrings(String path) {
        String text;
        try {
            // path must start with a character that is dropped here; loadBytes adds "/" again.
            text = new String(new ResourceLoader().loadBytes(path.substring(1)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Handles CRLF files: the '\r' before each '\n' is cut off.
            int cut = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(text.substring(start, cut));
            // A final newline adds no empty entry, but blank lines inside the file stay as empty
            // entries so the indices hold.
            start = end + 1;
        }
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    /** Replaces every occurrence of from in text with to; CLDC's String has no such method. */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        while ((found = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, found)).append(to);
            // Matches don't overlap, because the search resumes after each one, e.g. "aaa" with
            // "aa" replaced gives one replacement. from must not be empty, or start never
            // advances.
            start = found + from.length();
        }
        return result.append(text.substring(start)).toString();
    }
}
