/*
 * Draws a contact-list screen on a Canvas and keeps two Vectors of Contact entries: one for online
 * contacts and one for offline contacts. setTheirStatus applies presence codes to a contact, moves
 * it between the two lists and re-sorts the list it lands in, so the binary searches on the next
 * update still work. The selection is a pair: a group (online or offline) and an index into that
 * group's list. keyPressed moves this pair and shifts shared scroll counters, and paint, the
 * getSelected methods and removeContact all read the same pair. Error text builds up in one buffer
 * that is mirrored into a TextBox.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.jscience.math.MathFP;

public class msnPanel extends Canvas

   {
    private int width;
    private int height;
    /**
     * Full nick as last passed to updateNick. paint draws displayNick instead, which is the
     * truncated copy.
     */
    private String nick = "Loading...";
    private String displayNick = "Loading...";
    private Image logoImage;
    private Image onlineIcon;
    private Image offlineIcon;
    private Image busyIcon;
    private Image awayIcon;
    private Image onPhoneIcon;
    private Image brbIcon;
    private Image idleIcon;
    private Image lunchIcon;
    private Image blockedIcon;
    /**
     * Package-visible. Whenever setTheirStatus adds to this list, it sorts the whole list again.
     */
    Vector offlineContacts;
    private Vector onlineContacts;
    private String status = "Online";
    private msnHandle handle;
    /**
     * While this is true, paint draws connectingMessage in place of the contact list.
     */
    boolean connecting = true;
    String connectingMessage = "Connecting Now...";
    private Font font;
    /**
     * Both scroll counters are always changed together in keyPressed, so they hold the same value.
     * paint uses onlineScroll as the first online row and offlineScroll minus the online count as
     * the first offline row.
     */
    private int onlineScroll = 0;
    private int offlineScroll = 0;
    /**
     * Index into onlineContacts or offlineContacts, whichever selectedGroup names.
     */
    int selectedIndex = 0;
    private int selectedGroup = 0; // 0 = online, 1 = offline
    /**
     * The constructor replaces this default with a value computed from the screen width.
     */
    private int visibleRows = 6;
    /**
     * The constructor replaces this default with a character count measured against the screen
     * width.
     */
    int maxNickLength = 24;
    // Error Box
    private StringBuffer errorBuffer;
    /**
     * Created with room for 5000 characters; error() resizes it to fit the buffer.
     */
    private TextBox errorBox;

    public msnPanel(msnHandle handle, String status)
       {
        super();
        width = getWidth();
        height = getHeight();
        errorBuffer = new StringBuffer();
        this.handle = handle;
        this.status = status;
        font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The TextBox starts with empty title and text.
        errorBox = new TextBox( "", "", 5000, TextField.ANY);
        // Load Images
        try
           {
            // Images load in order, so a failure at any file leaves that icon and every later one
            // null. The exception is only printed.
            logoImage = Image.createImage("/msn.png");
            onlineIcon = Image.createImage("/online.png");
            offlineIcon = Image.createImage("/offline.png");
            busyIcon = Image.createImage("/busy.png");
            awayIcon = Image.createImage("/away.png");
            onPhoneIcon = Image.createImage("/onPhone.png");
            brbIcon = Image.createImage("/brb.png");
            idleIcon = Image.createImage("/idle.png");
            lunchIcon = Image.createImage("/lunch.png");
            blockedIcon = Image.createImage("/block.png");
           }
        catch ( Exception e)
           {
            System.out.println(e);
           }
        // Determine how many rows can fit.
        long fp176 = MathFP.toFP("176");
        // Scales 6 rows per 176 pixels of width in fixed point, then drops one row. Example: width
        // 176 gives 6, then 5; width 240 gives about 8.18, so 8, then 7.
        long fp6 = MathFP.toFP("6");
        long fpWidth = MathFP.toFP( width);
        long divided = MathFP.div( fp6, fp176);
        long mul = MathFP.mul( divided, fpWidth);
        visibleRows = ( int )MathFP.toLong(mul);
        visibleRows--;
        // Initializes the contact lists
        offlineContacts = new Vector();
        onlineContacts = new Vector();

        // Grows a string of wide 'M' characters until it is at least as wide as the screen, then
        // uses its length as the nick limit. Narrower characters therefore fit, and the limit is
        // never below 25.
        String initString = "MMMMMMMMMMMMMMMMMMMMMMMMM";
        while( font.stringWidth(initString) < width)
           {
            initString += "M";
           }
        maxNickLength = initString.length();

        repaint();
       }

    public void updateNick( String nick)
       {
        this.nick = nick;
        displayNick = this.nick;
        // Nicks longer than 19 characters become their first 19 characters plus "...", which is 22
        // characters in all.
        if( this.nick.length() > 19)
           {
            displayNick = this.nick.substring( 0, 19);
            displayNick = displayNick + "...";
           }
        repaint();
       }

    /**
     * Maps a presence code prefix to a label. A string matching no code is kept as it is, and HDN
     * is shown as "Offline". No repaint is requested here, so the label appears on the next paint.
     */
    public void updateStatus( String status)
       {
        this.status = status;
        if( this.status.startsWith("NLN"))
           {
            this.status = "Online";
           }
        if( this.status.startsWith("AWY"))
           {
            this.status = "Away";
           }
        if( this.status.startsWith("HDN"))
           {
            this.status = "Offline";
           }
        if( this.status.startsWith("BRB"))
           {
            this.status = "Brb";
           }
        if( this.status.startsWith("LUN"))
           {
            this.status = "At Lunch";
           }
        if( this.status.startsWith("PHN"))
           {
            this.status = "On Phone";
           }
        if( this.status.startsWith("BSY"))
           {
            this.status = "Busy";
           }
        if( this.status.startsWith("IDL"))
           {
            this.status = "Idle";
           }
       }

    // Sets a contacts status
    public void setTheirStatus( String email, String status, String theirNick)
       {
        // Any exception inside is only printed, and the repaint below still runs.
        try
           {
            boolean online = false;
            // Searches online list
            Contact temp = new Contact( theirNick, email, Contact.ONLINE);
            // The search key is built from the nick and email passed in; an index of -1 is taken
            // to mean the contact is not in the online list.
            int index = Contact.binarySearchContacts( onlineContacts, temp);
            if( index != -1)
               {
                online = true;
               }
            // Check group online
            if( online == true)
               {
                Contact contact = ( Contact )onlineContacts.elementAt( index);
                // Each code is checked on its own. BLK and UNBLK only change the blocked flag and
                // leave the status as it was, and "UNBLK" does not start with "BLK", so the two
                // never both apply.
                if( status.startsWith("NLN"))
                   {
                    contact.status = Contact.ONLINE;
                   }
                if( status.startsWith("AWY"))
                   {
                    contact.status = Contact.AWAY;
                   }
                if( status.startsWith("BRB"))
                   {
                    contact.status = Contact.BRB;
                   }
                if( status.startsWith("LUN"))
                   {
                    contact.status = Contact.LUNCH;
                   }
                if( status.startsWith("PHN"))
                   {
                    contact.status = Contact.ON_PHONE;
                   }
                if( status.startsWith("BSY"))
                   {
                    contact.status = Contact.BUSY;
                   }
                if( status.startsWith("BLK"))
                   {
                    contact.setBlocked( true);
                   }
                if( status.startsWith("UNBLK"))
                   {
                    contact.setBlocked( false);
                   }
                if( status.startsWith("IDL"))
                   {
                    contact.status = Contact.IDLE;
                   }
                // Checks if Contact has gone offline
                if( status.startsWith("FLN"))
                   {
                    // OFFLINE is the status paint() draws with the offline icon. The offline list
                    // is re-sorted so later binary searches on it still hold.
                    contact.status = Contact.OFFLINE;
                    onlineContacts.removeElementAt(index);
                    offlineContacts.addElement( contact);
                    Contact.sortContacts( offlineContacts, 0, offlineContacts.size() - 1);
                   }
                else
                   {
                    onlineContacts.setElementAt( contact, index);
                   }
               }
            else
               {
                // This branch expects the contact to be in the offline list. If it is in neither
                // list, elementAt(-1) throws, and the catch leaves both lists unchanged.
                index = Contact.binarySearchContacts( offlineContacts, temp);
                // The blocked flag is read before the entry is removed, because the new Contact
                // below starts out unblocked.
                boolean blocked = (( Contact )offlineContacts.elementAt( index)).getBlocked();
                offlineContacts.removeElementAt(index);
                // A fresh Contact is built; it keeps the blocked flag of the entry it replaces.
                Contact contact = new Contact( theirNick, email, Contact.ONLINE);
                contact.setBlocked( blocked);
                // Any code not matched below leaves the new entry at ONLINE, and it still joins
                // the online list.
                if( status.startsWith("NLN"))
                   {
                    contact.status = Contact.ONLINE;
                   }
                if( status.startsWith("AWY"))
                   {
                    contact.status = Contact.AWAY;
                   }
                if( status.startsWith("BRB"))
                   {
                    contact.status = Contact.BRB;
                   }
                if( status.startsWith("LUN"))
                   {
                    contact.status = Contact.LUNCH;
                   }
                if( status.startsWith("PHN"))
                   {
                    contact.status = Contact.ON_PHONE;
                   }
                if( status.startsWith("BSY"))
                   {
                    contact.status = Contact.BUSY;
                   }
                if( status.startsWith("BLK"))
                   {
                    contact.setBlocked( true);
                   }
                if( status.startsWith("UNBLK"))
                   {
                    contact.setBlocked( false);
                   }
                if( status.startsWith("IDL"))
                   {
                    contact.status = Contact.IDLE;
                   }
                onlineContacts.addElement( contact);
                // The entry is appended at the end, so the whole list is sorted again to keep
                // binary search valid.
                Contact.sortContacts( onlineContacts, 0, onlineContacts.size() - 1);
               }

           }
        catch( Exception e)
           {
            System.out.println ( e);
           }
        repaint();
       }


    protected void keyPressed( int keyCode)
       {
        // Checks for Fire
        if( getGameAction( keyCode) == Canvas.FIRE)
           {
            // FIRE only calls into the handle; the selection and scroll are not changed here.
            handle.startSwitchBored();
           }
        // Checks for Up
        if( getGameAction( keyCode) == Canvas.UP)
           {
            // Checks to see if moving up would put us
            // back in Online contacts
            if( selectedIndex - 1 < 0 && selectedGroup == 1 && onlineContacts.size() > 0)
               {
                // Moving up from the first offline row jumps to the last online row. The scroll
                // counters are not changed on this jump.
                selectedGroup = 0;
                selectedIndex = onlineContacts.size() - 1;
               }
            // Checks to see if it would go out of bounds
            else if( selectedIndex - 1 < 0)
               {
                // Do nothing
               }
            else
               {
                // Checks if scroll is required
                if( selectedIndex > visibleRows && selectedGroup == 0)
                   {
                    onlineScroll--;
                    offlineScroll--;
                   }
                // For the offline group, the row position counts the online rows above it.
                // Example: with visibleRows 5, 3 online contacts and offline index 4, 4 + 3 = 7 >
                // 5, so moving up scrolls back by one.
                if( selectedIndex + onlineContacts.size() > visibleRows && selectedGroup == 1)
                   {
                    onlineScroll--;
                    offlineScroll--;
                   }
                selectedIndex--;
               }
            repaint();
           }
        // Checks for Down
        if( getGameAction( keyCode) == Canvas.DOWN)
           {
            // Moves to the next selection
            selectedIndex++;
            // Moves down from online list to offline list
            if( selectedIndex >= onlineContacts.size() && selectedGroup == 0)
               {
                // Moving down past the last online row moves the selection to offline index 0
                // without changing scroll.
                selectedIndex = 0;
                selectedGroup = 1;
               }
            // Checks to see if it would go out of bounds
            else if( selectedIndex >= offlineContacts.size() && selectedGroup == 1)
               {
                // At the last offline row the increment is undone, so the selection stays put.
                selectedIndex--;
               }
            else
               {
                // Checks if scroll is required
                if( selectedIndex > visibleRows && selectedGroup == 0)
                   {
                    // The index has already been incremented here. Example: with visibleRows 5,
                    // moving from online index 5 to 6 raises both counters to 1.
                    onlineScroll++;
                    offlineScroll++;
                   }
                if( selectedIndex + onlineContacts.size() > visibleRows && selectedGroup == 1)
                   {
                    onlineScroll++;
                    offlineScroll++;
                   }
               }
            repaint();
           }
       }

    /**
     * The selection must point at an existing entry of its group; otherwise elementAt throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getSelectedEmail()
       {
        if( selectedGroup == 0)
           {
            return ((Contact)onlineContacts.elementAt(selectedIndex)).email;
           }
        else if( selectedGroup == 1)
           {
            return ((Contact)offlineContacts.elementAt(selectedIndex)).email;
           }
        else
           {
            return "";
           }
       }

    /**
     * Reads the status through the same group and index pair as getSelectedEmail, and has the same
     * precondition.
     */
    public int getSelectedStatus()
       {
        if( selectedGroup == 0)
           {
            return ((Contact)onlineContacts.elementAt(selectedIndex)).status;
           }
        else if( selectedGroup == 1)
           {
            return ((Contact)offlineContacts.elementAt(selectedIndex)).status;
           }
        else
           {
            return -1;
           }
       }

    /**
     * Reads the blocked field directly, whereas setTheirStatus uses the accessors.
     */
    public boolean getSelectedBlocked()
       {
        if( selectedGroup == 0)
           {
            return ((Contact)onlineContacts.elementAt(selectedIndex)).blocked;
           }
        else if( selectedGroup == 1)
           {
            return ((Contact)offlineContacts.elementAt(selectedIndex)).blocked;
           }
        else
           {
            return false;
           }
       }

    /**
     * The list is chosen by the current selectedGroup, not by the caller. The selection and scroll
     * are left unchanged and no repaint is requested.
     */
    public void removeContact( int index)
       {
        if( selectedGroup == 0)
           {
            onlineContacts.removeElementAt( index);
           }
        if( selectedGroup == 1)
           {
            offlineContacts.removeElementAt( index);
           }
       }

    /**
     * Messages are appended with no separator, so callers must supply their own line breaks.
     */
    public void error( String error)
       {
        errorBuffer.append( error);
        try
           {
            // The maximum size is raised to the full buffer length before setting the text, so the
            // content can grow past the initial 5000 characters. The buffer keeps the message even
            // if this step throws.
            errorBox.setMaxSize( errorBuffer.length());
            errorBox.setString( errorBuffer.toString());
           }
        catch( Exception e)
           {
            System.out.println( e);
            e.printStackTrace();
           }
       }

    public void paint( Graphics g)
       {
        g.setFont(font);
        // Clear
        g.setColor( 0xFFFFFF);
        g.fillRect( 0, 0, width, height);
        // Paint Logo
        g.drawImage( logoImage, 2, 2, 0);
        // Paint Nick
        g.setColor( 0x000000);
        // Drawn at x 34, to the right of the logo drawn at x 2.
        g.drawString( displayNick + " (" + status + ")", 34, 10, 0);
        // Divider Line
        g.setColor( 0x009CFF);
        // Divider at y 30 separates the header from the list area, which starts at y 35.
        g.drawLine( 0, 30, width, 30);
        // Border
        g.drawRect( 0, 0, width - 1, height - 1);

        // CONTACT LIST
        g.setColor( 0x000000);
        if( connecting)
           {
            g.drawString( connectingMessage, 2, 35, 0);
           }
        else
           {
            g.drawString( "Contacts:", 2, 36, 0);
            // Draw ONLINE CONTACTS
            int i = 20 + 35;
            // Offline rows continue below the last online row. The online loop starts at the scroll
            // offset; the offline loop skips only the rows of the offset that pass the online list.
            for( int x = onlineScroll; x < onlineContacts.size(); x++)
               {
                // Rows are 20 pixels apart starting at y 55. The icon goes at x 4 and the name at
                // x 20.
                Contact contact = ( Contact )onlineContacts.elementAt(x);
                if( contact.status == Contact.ONLINE)
                   {
                    g.drawImage( onlineIcon, 4, i + 1, 0);
                   }
                else if( contact.status == Contact.BUSY)
                   {
                    g.drawImage( busyIcon, 4, i + 1, 0);
                   }
                else if( contact.status == Contact.ON_PHONE)
                   {
                    g.drawImage( onPhoneIcon, 4, i + 1, 0);
                   }
                else if( contact. status == Contact.BRB)
                   {
                    g.drawImage( brbIcon, 4, i + 1, 0);
                   }
                else if( contact.status == Contact.LUNCH)
                   {
                    g.drawImage( lunchIcon, 4, i + 1, 0);
                   }
                else if( contact.status == Contact.AWAY)
                   {
                    g.drawImage( awayIcon, 4, i + 1, 0);
                   }
                else if( contact.status == Contact.IDLE)
                   {
                    g.drawImage( idleIcon, 4, i + 1, 0);
                   }
                // The blocked icon is drawn after the status icon at the same spot, so it covers
                // it.
                if( contact.getBlocked())
                   {
                    g.drawImage( blockedIcon, 4, i + 1, 0);
                   }

                g.setColor( 0x000000);
                g.drawString( processString( contact.name), 20, i, 0);
                // The 19-pixel-high highlight box is drawn only on the row matching both the
                // selected index and the group.
                if( x == selectedIndex && selectedGroup == 0)
                   {
                    g.setColor( 0x24FF00);
                    g.drawRect( 1, i - 2, width - 6, 19);
                   }
                i += 20;
               }
            // Draw OFFLINE CONTACTS
            for( int x = Math.max( 0, offlineScroll - onlineContacts.size()); x < offlineContacts.size(); x++)
               {
                // Example: with scroll 4 and 3 online contacts, the offline list starts at index
                // 1.
                Contact contact = ( Contact )offlineContacts.elementAt(x);
                // Offline entries get an icon only for status OFFLINE or ONLINE. Any other status
                // draws just the name.
                if( contact.status == Contact.OFFLINE)
                   {
                    g.drawImage( offlineIcon, 4, i + 1, 0);
                   }
                else if( contact.status == Contact.ONLINE)
                   {
                    g.drawImage( onlineIcon, 4, i + 1, 0);
                   }
                g.setColor( 0x000000);
                g.drawString( processString( contact.name), 20, i, 0);
                // Same highlight as for online rows, but only when the offline group is selected.
                if( x == selectedIndex && selectedGroup == 1)
                   {
                    g.setColor( 0x24FF00);
                    g.drawRect( 1, i - 2, width - 6, 19);
                   }
                i += 20;
               }
           }

       }


    // Truncates strings longer than maxNickLength
    public String processString( String string)
       {
        // Truncated results are maxNickLength characters plus "...".
        if ( string.length() > maxNickLength )
           {
            String temp = string.substring( 0, maxNickLength);
            return temp + "...";
           }
        else
           {
            return string;
           }
       }




   }
