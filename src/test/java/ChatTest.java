/*
 * One sign-in as Alice in signIn serves four tests that must run in name order, because each one
 * relies on what the one before left: the panel, Bob's notification connection, Bob's chat session
 * opened in test a, and Dave's opened in test c. Peer objects play the other users. They read the
 * lines the app sends and write the replies a switchboard would carry, while Phone presses keys
 * and commands and waits on the app's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Conversations through msnHandle and msnChat against the stub network, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    static msnPanel panel;
    static Peer bob, bobChat, daveChat;
    static msnChat chat;

    static msn app;

    @BeforeClass
    public static void signIn() throws Exception {
        app = Phone.start();
        // With settings index 0 saved, test b's incoming message starts the speaker once; test c
        // saves index 1 before Dave's messages, and the count stays at 1.
        saveSettings(0);
        bob = Peer.signIn("bob@example.com", "bob123", "NLN");
        Phone.signIn(app, "alice@example.com", "alice123", 0);
        // connecting turns false when sign-in on the panel is done.
        Phone.waitFor(() -> Phone.current() instanceof msnPanel && !((msnPanel) Phone.current()).connecting);
        panel = (msnPanel) Phone.current();
        // Bob's connection sees Alice come online, which shows that her sign-in reached the stub
        // server.
        bob.expect("NLN NLN alice@example.com");
    }

    @Test
    public void a_startConversationWithAnOnlineContactOnly() throws Exception {
        // Down moves the selection off Bob, the only online contact, so FIRE on that row opens
        // nothing and the panel stays current.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Thread.sleep(300);
        assertTrue(Phone.current() == panel);
        Phone.key(Canvas.UP);
        Phone.press("Start Conversation");
        Phone.waitFor(() -> Phone.current() instanceof msnChat);
        chat = (msnChat) Phone.current();
        // The RNG fields are used by position: 1 is the session id, 2 the host:port Bob joins on,
        // 4 the auth string he answers with, and 5 the caller's email.
        String[] ring = bob.expect("RNG").split(" ");
        assertEquals("alice@example.com", ring[5]);
        bobChat = new Peer(ring[2]);
        bobChat.send("ANS 1 bob@example.com " + ring[4] + " " + ring[1]);
        // IRO 1 1 1 lists Alice as the first of one participant already in the session.
        bobChat.expect("IRO 1 1 1 alice@example.com");
    }

    @Test
    public void b_messagesGoOutAndComeInWrappedInTheirColourWithSound() throws Exception {
        Phone.press("Compose Message");
        ((TextBox) Phone.shows("Type your message")).setString("hello bob, \u00e7a va?");
        Phone.press("Send Message");
        String sent = bobChat.expect("MSG alice@example.com Alice");
        // The format header carries CO=FF0000, and the text follows the blank line that ends the
        // headers.
        assertTrue(sent.contains("CO=FF0000;") && sent.endsWith("\r\n\r\nhello bob, \u00e7a va?"));
        Phone.waitFor(() -> Phone.current() == chat);

        String text = "the quick brown fox jumps over the lazy dog and keeps running far away";
        // Four copies, about 280 characters, are long enough that the chat must wrap them over
        // several lines.
        text = text + " " + text + " " + text + " " + text;
        String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n"
            + "X-MMS-IM-Format: FN=Arial; EF=; CO=0000ff; CS=0; PF=22\r\n\r\n" + text;
        // payload.length() counts characters, which here equals the byte count because the payload
        // is ASCII.
        bobChat.send("MSG 2 N " + payload.length() + "\r\n" + payload);
        Phone.waitFor(() -> chat.messages.size() == 2);
        String received = (String) chat.messages.elementAt(1);
        assertEquals("Bob says:", Parser.getElement(received, "<Nickname>", "</Nickname>"));
        // The stored colour is ff0000 although Bob's header says 0000ff, so the colour kept with
        // the line does not come from the incoming header.
        assertEquals("ff0000", Parser.getElement(received, "<Colour>", "</Colour>"));
        String wrapped = Parser.getElement(received, "<Message>", "</Message>");
        assertEquals(text, wrapped.trim().replace('\n', ' '));
        // Wrapping turns spaces into newlines: turning them back gives the sent text, and a
        // newline inside the trimmed text shows that at least one wrap happened.
        assertTrue(wrapped.trim().indexOf('\n') > 0);
        Phone.waitFor(() -> Speaker.started == 1);

        // line0 is the first visible line. After the long message it is 1, Up moves it to 0, and
        // the raw key 8 moves it back down.
        assertEquals(1, chat.line0);
        Phone.key(Canvas.UP);
        Phone.waitFor(() -> chat.line0 == 0);
        Phone.display().keyPressed(Canvas.KEY_NUM8);
        Phone.waitFor(() -> chat.line0 == 1);

        Image screen = Image.createImage(chat.getWidth(), chat.getHeight());
        chat.paint(screen.getGraphics());
        // Some pixel in column 5 has the red kept with the lines, and one near the right edge has
        // the thumb colour that ScrollPaneUI paints.
        assertTrue(has(screen, 5, 0xFF0000));
        assertTrue(has(screen, chat.getWidth() - 4, 0x004EFF));
    }

    @Test
    public void c_beingCalledOpensAChatListedInOpenConversations() throws Exception {
        Peer dave = Peer.signIn("dave@example.com", "dave123", "NLN");
        dave.send("XFR 3 SB");
        // Dave asks for a switchboard. In the reply, field 3 is its host:port and field 5 the auth
        // string he signs in with.
        String[] xfr = dave.expect("XFR 3 SB").split(" ");
        daveChat = new Peer(xfr[3]);
        daveChat.send("USR 1 dave@example.com " + xfr[5]);
        // Saved before Dave calls, so the chat his call opens, and its messages, run with settings
        // index 1.
        saveSettings(1);
        daveChat.send("CAL 2 alice@example.com");
        daveChat.expect("JOI alice@example.com");
        Phone.waitFor(() -> Phone.current() instanceof msnChat && Phone.current() != chat);
        String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nhi";
        daveChat.send("MSG 2 N " + payload.length() + "\r\n" + payload);
        msnChat daves = (msnChat) Phone.current();
        Phone.waitFor(() -> daves.messages.size() == 1);
        // A command that arrives with another, or in two parts, is read whole; every line of a message shows
        String first = fromDave("line one\r\nline two"), second = fromDave("k");
        // The session list for Dave's switchboard holds his connection first and the one to Alice
        // second, so writing on toAlice sends straight to the app.
        MsnStub.Sb toAlice = null;
        for (java.util.List<MsnStub.Sb> session : Phone.stub.sessions.values())
            if (session.get(0).email.equals("dave@example.com")) toAlice = session.get(1);
        // The first message arrives together with the first 40 characters of the second, and the
        // rest comes 100 ms later, so the reader must split one read and join two.
        toAlice.send(first + second.substring(0, 40));
        Thread.sleep(100);
        toAlice.send(second.substring(40));
        Phone.waitFor(() -> daves.messages.size() == 3);
        // Each CRLF-ended line of the text is shown ending in a single newline, the last line
        // included.
        assertEquals("line one\nline two\n", Parser.getElement((String) daves.messages.elementAt(1), "<Message>", "</Message>"));
        assertEquals("k\n", Parser.getElement((String) daves.messages.elementAt(2), "<Message>", "</Message>"));
        Thread.sleep(300);
        // With index 1 saved, Dave's messages do not start the speaker again.
        assertEquals(1, Speaker.started);
        Phone.press("Open Conversations");
        javax.microedition.lcdui.List open = (javax.microedition.lcdui.List) Phone.shows("Open Converstations");
        // Bob's chat comes first and Dave's second.
        assertEquals(2, open.size());
        assertEquals("dave@example.com", open.getString(1));
    }

    @Test
    public void d_switchChatsAndClose() throws Exception {
        // Back leaves the conversations list; with Bob still selected, Start Conversation returns
        // to his existing chat object.
        Phone.press("Back");
        Phone.press("Start Conversation");
        Phone.waitFor(() -> Phone.current() == chat);
        Phone.press("Open Conversations");
        Phone.shows("Open Converstations");
        // Row 0 is Bob's chat, reached here from a chat and further down from the panel.
        Phone.select(0);
        Phone.waitFor(() -> Phone.current() == chat);
        Phone.press("Contact List");
        Phone.waitFor(() -> Phone.current() == panel);
        Phone.press("Open Conversations");
        Phone.shows("Open Converstations");
        Phone.select(0);
        // Closing Bob's chat sends BYE on his session and brings back the panel.
        Phone.press("Close Conversation");
        bobChat.expect("BYE alice@example.com");
        Phone.waitFor(() -> Phone.current() == panel);
    }

    /**
     * Opens the settings form through item 1 of the main menu. The first choice group gets the
     * given index, and the second always gets index 3.
     */
    static void saveSettings(int sound) throws Exception {
        Phone.menu(app);
        Phone.select(1);
        Form settings = (Form) Phone.shows("Q-MSN Version 2.0");
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(sound, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(3, true);
        Phone.press("Save");
    }

    /**
     * Builds the MSG line as the switchboard forwards it, with the sender's email and name; the
     * count is in characters, which equals bytes for ASCII text.
     */
    static String fromDave(String text) {
        String payload = "MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + text;
        return "MSG dave@example.com Dave " + payload.length() + "\r\n" + payload;
    }

    /**
     * Scans one pixel column, leaving out the top and bottom rows, and compares only the RGB part,
     * because getRGB puts alpha in the top byte.
     */
    static boolean has(Image image, int x, int colour) {
        int[] column = new int[image.getHeight() - 2];
        image.getRGB(column, 0, 1, x, 1, 1, column.length);
        for (int pixel : column) if ((pixel & 0xFFFFFF) == colour) return true;
        return false;
    }
}
