/*
 * Signs Alice in once with Bob online, then runs five tests in name order on the same panel. They
 * cover contacts moving between the online and offline vectors as other Peer users sign in, change
 * status and sign out; Alice's name and status reaching Bob; adding and being added; and removing
 * and blocking the selected contact. The last test uses panels built directly, with no connection,
 * to check that selection and scrolling stay inside the lists. Later tests depend on earlier ones,
 * for example Carol being offline and Bob seeing Alice as Away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Presence, names, statuses and the lists, through msnHandle against the stub network, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {

    static msnPanel panel;
    static Peer bob;

    @BeforeClass
    public static void signIn() throws Exception {
        msn app = Phone.start();
        bob = Peer.signIn("bob@example.com", "bob123", "NLN");
        Phone.signIn(app, "alice@example.com", "alice123", 0);
        Phone.waitFor(() -> Phone.current() instanceof msnPanel && Phone.online(Phone.current()).size() == 1);
        panel = (msnPanel) Phone.current();
        bob.expect("NLN NLN alice@example.com");
    }

    @Test
    public void a_contactsSigningInChangingAndSigningOutMove() throws Exception {
        Peer carol = Peer.signIn("carol@example.com", "carol123", "NLN");
        // Carol joins the online vector and leaves the offline one, which started with two
        // contacts.
        Phone.waitFor(() -> online().size() == 2 && panel.offlineContacts.size() == 1);
        carol.send("CHG 3 AWY 0");
        // Carol sorts after Bob, so she is at index 1.
        Phone.waitFor(() -> ((Contact) online().elementAt(1)).status == Contact.AWAY);
        carol.send("OUT");
        Phone.waitFor(() -> online().size() == 1 && panel.offlineContacts.size() == 2);
        // A contact that goes back offline has status 0.
        assertEquals(0, ((Contact) panel.offlineContacts.elementAt(0)).status);
    }

    @Test
    public void b_changeNameAndStatusShowHereAndToOthers() throws Exception {
        Phone.press("Change Name");
        Phone.type("Change Nick Name", "Alice Liddell");
        Phone.press("Change");
        Phone.waitFor(() -> "Alice Liddell".equals(Phone.get(panel, "nick")));
        // Bob's NLN line ends with the new name, its space encoded as %20.
        assertTrue(bob.expect("NLN NLN alice@example.com").endsWith("Alice%20Liddell"));
        Phone.press("Change Status");
        Phone.shows("Status:");
        // Row 4 of the status list is Away, which Bob then sees as AWY.
        Phone.select(4);
        Phone.waitFor(() -> "Away".equals(Phone.get(panel, "status")));
        bob.expect("NLN AWY alice@example.com");
    }

    @Test
    public void c_addContactAndBeingAdded() throws Exception {
        Peer eve = Peer.signIn("eve@example.com", "eve123", "NLN");
        Phone.press("Add Contact");
        Phone.type("Add Contact", "eve@example.com");
        Phone.press("Add");
        // Eve is sent an ADD on her RL list, and Alice's panel then lists Eve online after Bob.
        eve.expect("ADD 0 RL");
        Phone.waitFor(() -> online().size() == 2 && ((Contact) online().elementAt(1)).email.equals("eve@example.com"));

        Peer frank = Peer.signIn("frank@example.com", "frank123", "NLN");
        frank.send("ADD 5 FL alice@example.com alice 0");
        Phone.shows("Add Contact");
        assertEquals("frank@example.com has added you to theircontact list.", ((StringItem) ((Form) Phone.current()).get(0)).getText());
        Phone.press("Accept");
        // Accept sets the stub account's list value for Frank to 11; Deny further down only
        // returns to the panel.
        Phone.waitFor(() -> Phone.stub.accounts.get("alice@example.com").lists.get("frank@example.com") == 11);
        Phone.waitFor(() -> Phone.current() == panel);

        eve.send("ADD 6 FL alice@example.com alice 0");
        Phone.shows("Add Contact");
        Phone.press("Deny");
        Phone.waitFor(() -> Phone.current() == panel);
    }

    @Test
    public void d_removeAndBlockFollowTheSelection() throws Exception {
        // Two Down presses from Bob select Carol, and Remove Contact acts on that selection.
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
        assertEquals("carol@example.com", panel.getSelectedEmail());
        Phone.press("Remove Contact");
        // The stub's list value for Carol drops to 10, and she leaves the offline vector.
        Phone.waitFor(() -> Phone.stub.accounts.get("alice@example.com").lists.get("carol@example.com") == 10);
        assertEquals(1, panel.offlineContacts.size());

        Phone.key(Canvas.UP);
        Phone.key(Canvas.UP);
        assertEquals("bob@example.com", panel.getSelectedEmail());
        Phone.press("Block/Unblock Contact");
        // Blocking makes Bob see Alice go offline through FLN. Unblocking brings back her Away
        // status from test b, and the BL bit in the stub is clear again.
        Phone.waitFor(() -> panel.getSelectedBlocked());
        bob.expect("FLN alice@example.com");
        Phone.press("Block/Unblock Contact");
        Phone.waitFor(() -> !panel.getSelectedBlocked());
        bob.expect("NLN AWY alice@example.com");
        assertFalse((Phone.stub.accounts.get("alice@example.com").lists.get("bob@example.com") & MsnStub.BL) != 0);
    }

    @Test
    public void e_theSelectionAndTheScrollKeepToTheLists() throws Exception {
        // The panels built here have no app behind them; connecting is cleared as a finished
        // sign-in would clear it.
        msnPanel list = new msnPanel(null, "Online");
        list.connecting = false;
        for (int i = 0; i < 7; i++) {
            list.offlineContacts.addElement(new Contact("On", i + "@x", Contact.OFFLINE));
            // setTheirStatus with NLN moves each contact from offline to online, so off@x, added
            // next, is the only offline row.
            list.setTheirStatus(i + "@x", "NLN", "On");
        }
        list.offlineContacts.addElement(new Contact("Off", "off@x", Contact.OFFLINE));
        // Eight Down presses over eight rows end on off@x, the last row, and do not run past it.
        for (int i = 0; i < 8; i++) list.keyPressed(list.getKeyCode(Canvas.DOWN));
        assertEquals("off@x", list.getSelectedEmail());
        Image screen = Image.createImage(list.getWidth(), list.getHeight());
        list.paint(screen.getGraphics());
        // After the scroll, painting still puts 0x24FF00 somewhere in column 1.
        assertTrue(ChatTest.has(screen, 1, 0x24FF00));

        msnPanel noneOnline = new msnPanel(null, "Online");
        noneOnline.offlineContacts.addElement(new Contact("Off", "off@x", Contact.OFFLINE));
        // With no one online, Down then Up still settles on the only offline contact.
        noneOnline.keyPressed(noneOnline.getKeyCode(Canvas.DOWN));
        noneOnline.keyPressed(noneOnline.getKeyCode(Canvas.UP));
        assertEquals("off@x", noneOnline.getSelectedEmail());
    }

    static Vector online() {
        return Phone.online(panel);
    }
}
