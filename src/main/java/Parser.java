/**
 * A chat line is kept as one string of <Nickname>, <Colour> and <Message> elements.
 */
public class Parser {

	public static String createMessage(String nick, String colour, String message) {
		return "<Nickname>" + nick + "</Nickname><Colour>" + colour + "</Colour><Message>" + message + "</Message>";
	}

	// The text between open and the first close after it, or "" when either is missing
	public static String getElement(String text, String open, String close) {
		int start = text.indexOf(open);
		if (start < 0) return "";
		start += open.length();
		int end = text.indexOf(close, start);
		if (end < 0) return "";
		return text.substring(start, end);
	}
}
