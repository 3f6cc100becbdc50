/*
 * Wraps text into lines with a LineEnumeration using the medium system font, joins them with
 * newlines and keeps the enumeration's line count.
 */
import javax.microedition.lcdui.Font;

public class wrapedString

   {

    private String text;
    private Font font;
    private int lineCount;

    public wrapedString( String text, int width)
       {
        this.text = "";
        this.lineCount = 0;
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // Wraps to the given width minus 24 pixels. Each line, including the last, gets a trailing
        // newline.
        LineEnumeration le = new LineEnumeration( font, text, width - 24);
        // Process the text line by line
        while ( le.hasMoreElements())
           {
            this.text = this.text + String.valueOf( le.nextElement());
            this.text = this.text + "\n";
            this.lineCount = le.lineNumber;
           }
       }

    public String returnString()
       {
        return text;
       }

    public int returnLines()
       {
        return lineCount;
       }

   }
