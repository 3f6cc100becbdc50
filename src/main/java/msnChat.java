/*
 * Runs one chat conversation: a Canvas that opens its own socket to the given host, speaks the
 * protocol on a background thread, and draws received messages as a scrolling list. One
 * constructor answers an invitation with ANS and the session id; the other starts a conversation
 * with USR and then CAL to destEmail. Both end by starting run(). run() moves socket bytes into
 * pending, nextCommand cuts complete commands off it, and MSG text is wrapped, stored in messages
 * as Parser strings and painted from line0 downward. The alert sound plays on its own thread
 * through a shared Player, which playerUpdate, stopPlayer and resetPlayer release.
 */
import QMobileEngine.Sound;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public class msnChat extends Canvas implements Runnable, PlayerListener{

	int width;
	private int height;
    Player player;
	InputStream inputStream;
	private InputStream socketIn;
	OutputStream socketOut;
	/**
	 * Holds the command run() is handling at the moment.
	 */
	private String buffer = "";
	/**
	 * Each byte is appended as one char, so multi-byte UTF-8 stays one char per byte and MSG byte
	 * counts match string lengths.
	 */
	private String pending = ""; // Read but not yet handled
	private String[] inData;
	private String lastMessageSent = "";
	
    // Local Variables
    private String sessionID, serverHost, cookie, localEmail, destEmail;
    // Variables
	private String[] lines; //Observed lines
    /**
     * This is an index into messages, not a text line: paint and linesOnScreen start from this
     * message.
     */
    int line0 = 0; //Initial line
    TextBox composeBox;
    private Font f;
	private int xOffset;
    /**
     * Besides letters and digits, encodeURL passes these characters through unescaped.
     */
    private static String safeChars = "-_.!~*'()\"";
    private boolean outgoing = false;
    private int soundStatus = 1;
    /**
     * Lets the anonymous sound Runnable register this canvas as the PlayerListener.
     */
    msnChat self;
    wrapedString txt;
    // Received messages
    Vector messages;
    /**
     * Hex colour from record 4, read once in each constructor.
     */
    String textColor = "000000";
    boolean byeReceived = false;    
	Command cSend;
    private Sound sound;
    
    ScrollPaneUI m_scroller;
    /**
     * Rows of text that fit on screen; set by workOutHowManyLinesCanFit.
     */
    int nLines;
    /**
     * Wrapped lines of all messages plus one nickname line each.
     */
    int nTotalLines = 0;
    /**
     * Lines added since the view last jumped; compared with nLines to decide when to scroll.
     */
    int line1 = 0;
    
	/**
	 * Starts the reader thread last, so every field is set before run() uses it.
	 */
	public msnChat(String sessionID, String host, String cookie, String email, Display d) {		
		
        // Text Colour
        textColor = msnChat.getColourStatus();
        
        // Screen Size                
        width = getWidth();
        height = getHeight();

        // Messages Vector
        messages = new Vector();

        // Local Variables
        this.sessionID = sessionID;
        serverHost = host;
        this.cookie = cookie;
        localEmail = email;

        // Set Fonts
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        repaint();

        // Compose Box
        addCommand(new Command("Compose Message", Command.ITEM, 1));

        // Send Message
		cSend = new Command("Send Message", Command.ITEM, 1);

		// Global Variable
		self = this;
        
        // Sound
        sound = new Sound("Q-MSN");
        // Replaces the default of 1 with the stored sound setting.
        soundStatus = sound.getSoundStatus();

        // Scroller        
        m_scroller = new ScrollPaneUI(5, height - 2);

        // Number of lines that fit on the screen
        workOutHowManyLinesCanFit();

        Thread t = new Thread(this);
        t.start();
		
    }

	/**
	 * Same setup as the other constructor but with a medium font and no session id; outgoing makes
	 * run() send USR and CAL instead of ANS.
	 */
	public msnChat(String host, String cookie, String email, String destEmail, Display d, boolean ready) {      
		
        outgoing = true;
        
        // Text Colour
        textColor = msnChat.getColourStatus();
        
        // Screen Size
        width = getWidth();
        height = getHeight();

        // Messages Vector
        messages = new Vector();

        // Local Variables
        serverHost = host;
        this.cookie = cookie;
        localEmail = email;
        this.destEmail = destEmail;

        // Set Fonts
        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        repaint();

        // Compose Box
        addCommand(new Command("Compose Message", Command.ITEM, 1));        

		// Global Variable
		self = this;
        
		// Send Message
		cSend = new Command("Send Message", Command.ITEM, 1);
        
        // Sound
        sound = new Sound("Q-MSN");
        soundStatus = sound.getSoundStatus();

        // Scroller        
        m_scroller = new ScrollPaneUI(5, height - 2);

        // Number of lines that fit on the screen
        workOutHowManyLinesCanFit();

        Thread t = new Thread(this);
        t.start();
		
    }

    /**
     * Integer division plus 3 pixels of spacing per row: a height of 200 with a 13-pixel font
     * gives 200 / 16 = 12 rows.
     */
    public void workOutHowManyLinesCanFit() {
        // work out how many lines fit into the screen
        nLines = height/ (f.getHeight()+3);
    }
    
    /**
     * Each Down or Up press moves line0 by one whole message. Down stops once the scroller is at
     * the bottom, and Up stops at message 0.
     */
    protected void keyPressed(int keyCode) {

        // Down Key
        if( (getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8) && !m_scroller.isScrollerAtBottom()) {
            line0 = line0 + 1;

            // Passes true only when the text from line0 onward fits within nLines.
            if(linesOnScreen()<= nLines) {
                m_scroller.positionScroller(line0, nTotalLines, nLines, true);
            } else {
                m_scroller.positionScroller(line0, nTotalLines, nLines, false);
            }           
        }

        // Up Key
        if( (getGameAction(keyCode) == UP || keyCode == KEY_NUM2) && (line0-1) >= 0) {
            line0 = line0 - 1;
            m_scroller.positionScroller(line0, nTotalLines, nLines, false);
        }

        repaint();
    }

    /**
     * Counts the body lines of each message from line0 onward; nickname lines are not counted. It
     * also overwrites the shared lines field.
     */
    public int linesOnScreen() {
        int lineCount = 0;
        for (int j=this.line0; j<messages.size(); j++) {
            String message = (String)messages.elementAt(j);
            String msg = Parser.getElement(message, "<Message>", "</Message>");
            this.lines = split(msg, "\n");
            for (int i = 0; i < lines.length; i++) {
				lineCount++;
			}
        }
        return lineCount;
    }
    
	/**
	 * Any exception, including a failed connect or a closed socket, ends the loop and the thread
	 * after printing a trace.
	 */
	public void run() {

		try {
            
			SocketConnection dstSocket;
            dstSocket = (SocketConnection)Connector.open("socket://"+this.serverHost);
			// A nonzero value turns keep-alive on.
			dstSocket.setSocketOption(SocketConnection.KEEPALIVE, 5);

			this.socketIn = dstSocket.openInputStream();
			this.socketOut = dstSocket.openOutputStream();

			// Startup of a conversation
			// If invited, send ANS, else (if starting a conversation) send USR + CAL
			if (this.outgoing == false) {                                
                // Transaction id 1, then the local address, the cookie and the session id.
                socketOut.write(("ANS 1 "+localEmail+" "+cookie+" "+sessionID+"\r\n").getBytes());
                socketOut.flush();
			}

			if (this.outgoing == true) {
                // USR takes transaction id 1 and CAL takes 2; both are flushed before the first
                // read.
                socketOut.write(("USR 1 "+localEmail+" "+cookie+"\r\n").getBytes());
                socketOut.flush();
                socketOut.write(("CAL 2 "+destEmail+"\r\n").getBytes());
				socketOut.flush();
			}
            
			while(true) {
				// Reads only what available() reports, so the thread never blocks on read; when
				// nothing is waiting the loop sleeps 1 ms.
				while (socketIn.available() > 0) {
					// Read
					int b = socketIn.read();   
                    pending = pending + (char)b;
				}
				// Handles every complete command already in pending before reading more bytes.
				while((buffer = nextCommand()).equals("") == false) {
					// IRO (Contact Started)
					if (buffer.startsWith("IRO")) {						
						// Repaint
						repaint();
					}
					// MSG (Message Received)
					if(buffer.startsWith("MSG")) {
                        inData = split(buffer, "\r\n");                                                
                        String[] msgHeader = split(inData[0], " ");
                        // The third header token is the sender's nick; chopString shortens it and
                        // appends " says:".
                        String nick = msgHeader.length > 2 ? msgHeader[2] : "";
                        nick = chopString(nick);
                        // Depending on the messages content type
                        if (inData.length > 2 && inData[2].startsWith("Content-Type: text/plain; charset=UTF-8")) {                                                        
                            // The text is every line after the headers' blank line
                            String[] text = split(buffer.substring(buffer.indexOf("\r\n\r\n") + 4), "\r\n");
                            lastMessageSent = text[0];
                            for (int k = 1; k < text.length; k++) lastMessageSent = lastMessageSent + "\n" + text[k];
							txt = new wrapedString(lastMessageSent, width);
                            // The extra line is for the nickname.
                            nTotalLines = nTotalLines + txt.returnLines() + 1;
                            line1 = line1 + txt.returnLines() + 1;
                            String colour = "000000";
                            try {
                                // Takes the fourth space-separated token of the format line, the
                                // part after '=', and then the part before ';'. For "X: a=1; b=2;
                                // CO=0000ff;" that gives "0000ff"; any failure keeps "000000".
                                colour = split(split(inData[3], " ")[3], "=")[1];								
								colour = split(colour, ";")[0];
                            } catch (Exception ex) { }
                            // Add Message
                            addMessage(nick, colour, this.txt.returnString());
                            // Check for Scroll
                            if (line1 > nLines) {
                                line0 = messages.size()-1;
                                line1 = txt.returnLines();
                            }
                            // Snap the scroll bar                            
                            m_scroller.snapToBottom();
        					// Play Sound
        					if (this.soundStatus == 1) {
        					 // The sound plays on its own thread, so the socket loop is not held
        					 // up; stopPlayer first frees any previous player.
        					 Thread newThread = new Thread(new Runnable() {
                                public void run() {									
        							try {
        								stopPlayer();
        								inputStream = getClass().getResourceAsStream("/msg.wav");
        								player = Manager.createPlayer(inputStream, "audio/x-wav");
        								player.addPlayerListener(self);
        								player.realize();
        								player.getControl("VideoControl");
        									player.prefetch();
        									player.start();
        								} catch (Throwable t) {
        									// Any failure just drops the player and stream
        									// references.
        									resetPlayer();
        								}
                                }});
        					   newThread.start();
        					}
                        }                        
					}
					// Replies with CAL to the address in the second field, which calls that
					// contact back into this session.
					if (buffer.startsWith("BYE")) {
						this.byeReceived = true;
						String[] bye = split(buffer, " ");
						if (bye.length > 1) {
							String email = bye[1].trim();
							String byeMessage = "CAL 2 " + email + "\r\n";
							socketOut.write(byeMessage.getBytes());
							socketOut.flush();
						}
					}
				}
				buffer = "";
				try {
					Thread.sleep(1);
				} catch (Exception e) { System.out.println(e); e.printStackTrace(); }
			}
		} catch (Exception e) { System.out.println(e); e.printStackTrace(); }
	}
    
    // Takes the first whole command off pending: a line, and for MSG the payload whose length
    // in bytes ends it. "" while none has fully arrived.
    private String nextCommand() {
        // indexOf returns -1 when there is no CRLF, making end 1, which the check below turns into
        // "".
        int end = pending.indexOf("\r\n") + 2;
        if (end < 2) return "";
        // For MSG, the last header token is the payload length. For "MSG a b 5\r\nhello", end is
        // 11 + 5 = 16, so 16 chars must have arrived.
        if (pending.startsWith("MSG")) {
            String[] header = split(pending.substring(0, end - 2), " ");
            end = end + Integer.parseInt(header[header.length - 1]);
            if (pending.length() < end) return "";
        }
        String command = pending.substring(0, end);
        pending = pending.substring(end);
        return command;
    }

    /**
     * Shared by msn.settings and both constructors. Any failure, including an empty record read as
     * null, returns "000000".
     */
    public static String getColourStatus() {
        String colour = "000000";        
        try {
			RecordStore rs = RecordStore.openRecordStore("Q-MSN", true );
			byte[] colorData = rs.getRecord(4);
			colour = new String(colorData);
			rs.closeRecordStore();
		} catch (Exception e) {
            System.out.println("Colour Error 1");
            System.out.println(e); e.printStackTrace(); 
        }
        return colour;
    }
    
    public void addMessage(String nick, String colour, String message) {
		
		// MSN sends colour codes with red and blue swapped,
		// so swap them back
		colour = fixColour(colour);
		
		// URLDecode
		nick = URLdecode(nick);
        
        message = Parser.createMessage(nick, colour, message);
        messages.addElement(message);
        // Repaint
        repaint();
    }

	/**
	 * Reverses the three hex pairs: "0000FF" becomes "FF0000". Input shorter than six chars gives
	 * "000000", and chars beyond six are ignored.
	 */
	public String fixColour(String colour) {
		String fixedColour = "000000";
		if (colour.length()>=6) {
			String b1 = colour.substring(0, 2);
			String b2 = colour.substring(2, 4);
			String b3 = colour.substring(4, 6);
			fixedColour = b3 + b2 + b1;
		}
		return fixedColour;
	}
    
    /**
     * Fills the background white, draws a blue border and puts the scrollbar at x = width - 6.
     * Each message from line0 draws its nickname in grey, then its lines in the message colour,
     * with y moving down by font height + 3 before each line.
     */
    public void paint(Graphics g) {
		try {
			int y = 4, i = 0;
			g.setFont(f);
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,width,height);
            g.setColor(0x004EFF);
            g.drawRect(0,0,width-1,height-1);			
			g.setColor(0x000000);
			xOffset = 5;

            // Draw ScrollBar
            g.drawImage(m_scroller.returnComponent(), width-6, 1, Graphics.TOP | Graphics.LEFT);

            for(int j=this.line0; j<messages.size(); j++) {
                // Take the formatted messages and format again...
                String message = (String)messages.elementAt(j);
                String nickname = Parser.getElement(message, "<Nickname>", "</Nickname>");
                String colour = Parser.getElement(message, "<Colour>", "</Colour>");
                String msg = Parser.getElement(message, "<Message>", "</Message>");
                // Draw...
                g.setColor(0x6D6D6D);
                g.drawString(nickname, xOffset, y, Graphics.TOP|Graphics.LEFT);
                this.lines = split(msg, "\n");				                
				// Set colour from the message Colour
				g.setColor(Integer.parseInt(colour, 16));
				// Draw the message
                for (i = 0; i < lines.length; i++) {
					y += f.getHeight()+3;
					g.drawString(lines[i], xOffset, y, Graphics.TOP|Graphics.LEFT);
				}
			}
        } catch (Exception e) { System.out.println(e); }
	}
    
	// Chops a string based on the canvas width
	public String chopString(String label) {
		// A label wider than the canvas loses its last six characters and gains "..."; every
		// result ends with " says:".
		String newLabel = label;
        if (f.stringWidth(label) > width) {
			// Chop Message
			int l = label.length();
			// Subtract a few characters
			l = l - 6;
			// Set new label
			newLabel = label.substring(0, l) + "...";
		}
        newLabel = newLabel + " says:";
		return newLabel;
	}

	// Divide a string based on a string token
	private static String[] split(String original, String separator) {
		// Splits on a literal separator and always returns at least one element. split("a b", " ")
		// gives ["a", "b"], and a trailing separator leaves a final "".
		Vector nodes = new Vector();
		int index = original.indexOf(separator);
		while(index >= 0) {
			nodes.addElement( original.substring(0, index) );
			original = original.substring(index + separator.length());
			index = original.indexOf(separator);
		}
		nodes.addElement( original );
		String[] result = new String[ nodes.size() ];
		if( nodes.size() > 0 ) {
			for(int loop = 0; loop < nodes.size(); loop++)
				result[loop] = (String)nodes.elementAt( loop );
		}
		return result;
	}
	
    /**
     * Maps 0 to 9 to '0' to '9', and 10 to 15 to 'A' to 'F'.
     */
    private static char hexDigit(int num) {
        if (num < 10) {
            return (char)('0'+num);
		}
        return (char)('A'+(num-10));
	}
    
    /**
     * Turns "%41" into the char 0x41. A '%' that is not followed by two hex digits is copied as it
     * is.
     */
    public static String URLdecode(String str) {
		StringBuffer result = new StringBuffer();
		int l = str.length();
		for (int i = 0; i < l; ++i) {
			char c = str.charAt(i);
			if (c == '%' && i+2 < l) {
				char c1 = str.charAt(i+1);
				char c2 = str.charAt(i+2);
				if (Hex.isHexit(c1) && Hex.isHexit(c2)) {
					result.append( (char) ((Hex.hexit(c1) << 4) + Hex.hexit(c2)) );
					i += 2;
				} else
					result.append( c );
			} else
				result.append( c );
		}
		return result.toString();
	}
	
    /**
     * Keeps letters, digits and safeChars; every other char becomes '%' plus two hex digits of its
     * low byte, so a space becomes "%20".
     */
    public static String encodeURL(String s) {
        StringBuffer result = new StringBuffer();
        int l = s.length();
        for (int i = 0; i < l; ++i) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
                result.append( c );
            else if (safeChars.indexOf(c) >= 0)
                result.append( c );
            else {
                result.append( '%' );
                result.append( hexDigit((c & 0xf0) >> 4) );
                result.append( hexDigit(c & 0x0f) );
            }
        }
        return result.toString();
    }
	
	// Sound Effects
	public void playerUpdate(Player player, String event, Object eventData) {
		// Stop it from looping...
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			// At the end of playback the player is released, so the sound plays once.
			try {
				stopPlayer();
			} catch (MediaException e) { }
			resetPlayer();
		}
	}
	
	/**
	 * Steps the player down through its states in turn: stop, then deallocate, then close. Each
	 * check reads the state again, so a started player goes through all three steps.
	 */
	final void stopPlayer() throws MediaException {
		
		if (player != null) {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
			}
			if (player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
				player.close();
			}
		}		

		player = null;
		// The stream is closed after the player; a null stream throws, which the catch ignores.
		try {
			this.inputStream.close();
			this.inputStream = null;
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Drops the player reference without stopping or closing it, and closes the stream if one is
	 * set.
	 */
	final void resetPlayer(){
		try {
			this.player = null;
			this.inputStream.close();
			this.inputStream = null;
		} catch (Exception e) {
		}
	}	
}
