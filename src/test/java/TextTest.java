/*
 * Checks the URL-style escaping of nicks in both directions and the tag layout that Parser writes
 * and reads chat lines with.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules that nicks and chat lines rest on. */
public class TextTest {

    @Test
    public void nicksEncodeAndDecodeAndLeaveBrokenEscapesAlone() {
        assertEquals("Alice%20%26%20Bob!", msnHandle.encodeURL("Alice & Bob!"));
        assertEquals("Alice & Bob!", msnHandle.URLdecode("Alice%20%26%20Bob!"));
        // %e9 becomes é, while %zz and a trailing %4 stay as written.
        assertEquals("caf\u00e9 %zz %4", msnChat.URLdecode("caf%e9 %zz %4"));
    }

    @Test
    public void chatLinesKeepTheirPartsAndAMissingPartIsEmpty() {
        String line = Parser.createMessage("Bob says:", "ff0000", "hi\nthere");
        assertEquals("hi\nthere", Parser.getElement(line, "<Message>", "</Message>"));
        assertEquals("ff0000", Parser.getElement(line, "<Colour>", "</Colour>"));
        // When the closing tag is missing, getElement gives the empty string, not the rest of the
        // line.
        assertEquals("", Parser.getElement("<Colour>ff0000", "<Colour>", "</Colour>"));
    }
}
