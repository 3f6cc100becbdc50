/**
 * Holds one conversation line as a nick, a colour code and the message text; the nick and colour
 * can be changed after construction, but the message text cannot.
 */
public class ConvoMessage
 {
   private String nick;
   private int colour;
   private String message;

   public ConvoMessage(String n, int c, String m)
    {
      this.nick = n;
      this.message = m;
      this.colour = c;
    }

   public String getNick()
    {
      return this.nick;
    }

   public int getColour()
    {
      return this.colour;
    }

   public String getMessage()
    {
      return this.message;
    }

   public void setNick(String nick)
    {
      this.nick = nick;
    }

   public void setColour(int c)
    {
      this.colour = c;
    }
 }
