import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LineEnumeration
    implements Enumeration
 {

// What font is this being written in?
   private Font font;

// We need a handle on the string
      private String text;

// It needs to know how wide our screen is
      private int maxWidth;

// Keep track of the position we're up to in the string
      private int position;

// Save the length of the string
      private int length;

// We maintain an offset that is the position that we've actually got up to
// because we'll be jumping backwards so we can't use the same marker
      private int offset = 0;

      int lineNumber = 1;

      public LineEnumeration(Font font, String text, int maxWidth)
    {
        this.font = font;
        this.text = text;
        this.maxWidth = maxWidth;
        length = text.length();
      }

// It has more elements while
// the position is before the end of the text
   public boolean hasMoreElements()
    {
      // Empty text yields no lines, since position 0 is not below 0.
      if (position < length)
        return true;
      else
        return false;
    }

   public Object nextElement()
    {
      // Any failure while cutting a line, index errors included, is rethrown as
      // NoSuchElementException, as Enumeration callers expect.
      try
       {
// We start with an empty substring and enlarge it until it won't fit anymore
         int index = position;
         int lasti = -1;
         // stringWidth measures only the characters before index, so the loop stops at the first
         // index whose preceding text is wider than maxWidth.
         while ((index < length) && ((font.stringWidth(text.substring(position, index))) <= maxWidth))
           {
// We're only interested in places where the text can break up words i.e. spaces and newlines
             if (this.text.charAt(index) == ' ')
               {
                 lasti = index;
               }
             else if (this.text.charAt(index) == '\n')
               { lasti = index;
                 // A newline ends the line at once, even if more text would fit.
                 break;
               }
             index++;
         }
// If we've reached the end of the text then just get it
         if (index == length)
           {
             position = index;
           }
// Otherwise the line is full
         else
// If the only break found is at the start of the line, step over it
         if (lasti == position)
           {
             position++;
           }
// No break was found, so cut the word before the character that passes the width
         else if (lasti < position)
           {
             position = index - 1;
           }
// We found a space further than where we started
         else
           {
             position = lasti;
           }
         String s = text.substring(offset, position);
         offset = position;
         // A space or newline at the cut is skipped so the next line does not start with it.
         // Position and offset advance together so they stay equal.
         if ((text.length() > offset) && ((text.charAt(offset) == ' ') || (text.charAt(offset) == '\n')))
           {
             lineNumber++;
             position++;
             offset++;
           }
         return s;
         }
       catch (Exception ex)
        {
          throw new NoSuchElementException(ex.getMessage());
        }
    }

   public int writeTo(Graphics g, int x, int y, Font f)
    {
         // Lines are spaced one pixel more than the font height. The returned y is just below the
         // last line drawn.
         int i = f.getHeight() + 1;
         // Drawing continues from the current position, so call reset first to draw the whole text
         // again.
         while (hasMoreElements())
          {
// nextElement returns the next line that fits the width
           g.drawString(String.valueOf(nextElement()), x, y, Graphics.TOP|Graphics.LEFT);
           y += i;
          }
         return y;
    }

   public void reset()
    {
        offset = 0;
        position = 0;
    }
 }
