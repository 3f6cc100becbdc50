import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Signing in and out through msnHandle against the stub network, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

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
        bob = Peer.signIn("bob@example.com", "bob123", "BSY");
        Phone.signIn(app, "alice@example.com", "alice123", 2);
        Phone.waitFor(() -> Phone.current() instanceof msnPanel);
        msnPanel panel = (msnPanel) Phone.current();
        Phone.waitFor(() -> !panel.connecting && "Alice".equals(get(panel, "nick")));
        assertEquals("Busy", get(panel, "status"));
        Phone.waitFor(() -> ((Vector) get(panel, "onlineContacts")).size() == 1);
        Contact online = (Contact) ((Vector) get(panel, "onlineContacts")).elementAt(0);
        assertEquals("bob@example.com", online.email);
        assertEquals(Contact.BUSY, online.status);
        assertEquals(2, panel.offlineContacts.size());
        assertEquals(5, get(panel, "visibleRows"));
        assertTrue(bob.expect("NLN BSY alice@example.com").endsWith("Alice"));
    }

    @Test
    public void c_theChallengeIsAnsweredAndTheConnectionStays() throws Exception {
        Phone.waitFor(() -> ((String) get(Phone.stub.accounts.get("alice@example.com").online, "challenge")) != null);
        Thread.sleep(500);
        assertTrue(Phone.stub.accounts.get("alice@example.com").online != null);
    }

    @Test
    public void d_signingInElsewhereShowsTheForm() throws Exception {
        Peer.signIn("alice@example.com", "alice123", "NLN");
        assertEquals("You have been logged in at another location.", signInMessage());
    }

    @Test
    public void e_blockedContactsAreListedBlockedAndSignOutSendsOutAndEnds() throws Exception {
        Phone.signIn(app, "carol@example.com", "carol123", 0);
        Phone.waitFor(() -> Phone.current() instanceof msnPanel && ((Vector) get(Phone.current(), "onlineContacts")).size() == 2);
        Contact frank = (Contact) ((Vector) get(Phone.current(), "onlineContacts")).elementAt(1);
        assertEquals("frank@example.com", frank.email);
        assertTrue(frank.getBlocked());
        Phone.press("Sign Out");
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof msn));
        Phone.waitFor(() -> Phone.stub.accounts.get("carol@example.com").online == null);
    }

    static String signInMessage() throws Exception {
        Phone.waitFor(() -> Phone.current() instanceof Form && ((Form) Phone.current()).size() == 4);
        return ((StringItem) ((Form) Phone.current()).get(3)).getText();
    }

    static Object get(Object owner, String name) {
        try {
            return Phone.get(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
