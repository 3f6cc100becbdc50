/*
 * Drives one running midlet through a rejected password, a sign-in with a busy contact online, the
 * server challenge, a sign-in of the same account elsewhere, and a blocked contact followed by
 * sign-out. The tests share the static app and peer and depend on the screens and connections each
 * earlier test leaves, so the letter prefixes fix their order. Anything that arrives over the
 * network is polled with Phone.waitFor rather than read once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Signing in and out through msnHandle against the stub network, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

    /**
     * Static because JUnit makes a new instance for each test method, and every later test reuses
     * this one running midlet.
     */
    static msn app;
    static Peer bob;

    @Test
    public void a_wrongPasswordReturnsToTheFormWithTheError() throws Exception {
        app = Phone.start();
        Phone.signIn(app, "alice@example.com", "wrong", 0);
        assertEquals("You have enterted an incorrect Username/Password.", signInMessage());
    }

    @Test
    public void b_signInShowsNickStatusAndContactsOnlineFirst() throws Exception {
        // Signed in before the app, with status BSY, so the app finds this contact already online
        // and busy.
        bob = Peer.signIn("bob@example.com", "bob123", "BSY");
        Phone.signIn(app, "alice@example.com", "alice123", 2);
        Phone.waitFor(() -> Phone.current() instanceof msnPanel);
        msnPanel panel = (msnPanel) Phone.current();
        // The panel shows before sign-in has finished, so the nick is checked only after
        // connecting has dropped.
        Phone.waitFor(() -> !panel.connecting && "Alice".equals(Phone.get(panel, "nick")));
        assertEquals("Busy", Phone.get(panel, "status"));
        Phone.waitFor(() -> Phone.online(panel).size() == 1);
        Contact online = (Contact) Phone.online(panel).elementAt(0);
        assertEquals("bob@example.com", online.email);
        assertEquals(Contact.BUSY, online.status);
        assertEquals(2, panel.offlineContacts.size());
        assertEquals(5, Phone.get(panel, "visibleRows"));
        // The stub relays the app's status change to watchers as "NLN status email nick", so the
        // line has to end with the app's nick.
        assertTrue(bob.expect("NLN BSY alice@example.com").endsWith("Alice"));
    }

    @Test
    public void c_theChallengeIsAnsweredAndTheConnectionStays() throws Exception {
        Phone.waitFor(() -> ((String) Phone.get(Phone.stub.accounts.get("alice@example.com").online, "challenge")) != null);
        // Leaves time for the app's QRY answer; a wrong answer makes the stub end the connection
        // and clear online.
        Thread.sleep(500);
        assertTrue(Phone.stub.accounts.get("alice@example.com").online != null);
    }

    @Test
    public void d_signingInElsewhereShowsTheForm() throws Exception {
        // Signing in the same account again makes the stub send OUT OTH to the app's connection
        // and close it.
        Peer.signIn("alice@example.com", "alice123", "NLN");
        assertEquals("You have been logged in at another location.", signInMessage());
    }

    @Test
    public void e_blockedContactsAreListedBlockedAndSignOutSendsOutAndEnds() throws Exception {
        Phone.signIn(app, "carol@example.com", "carol123", 0);
        Phone.waitFor(() -> Phone.current() instanceof msnPanel && Phone.online(Phone.current()).size() == 2);
        Contact frank = (Contact) Phone.online(Phone.current()).elementAt(1);
        assertEquals("frank@example.com", frank.email);
        assertTrue(frank.getBlocked());
        // Sending OUT ends this peer's connection, so the stub sends FLN to its watchers and the
        // app's online count falls to one.
        Peer.signIn("frank@example.com", "frank123", "NLN").send("OUT");
        Phone.waitFor(() -> Phone.online(Phone.current()).size() == 1);
        Peer.signIn("frank@example.com", "frank123", "NLN");
        Phone.waitFor(() -> Phone.online(Phone.current()).size() == 2);
        assertTrue(((Contact) Phone.online(Phone.current()).elementAt(1)).getBlocked());
        Phone.press("Sign Out");
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof msn));
        Phone.waitFor(() -> Phone.stub.accounts.get("carol@example.com").online == null);
    }

    static String signInMessage() throws Exception {
        Phone.waitFor(() -> { Displayable now = Phone.current(); return now instanceof Form && ((Form) now).size() == 4; });
        return ((StringItem) ((Form) Phone.current()).get(3)).getText();
    }
}
