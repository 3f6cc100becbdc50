/*
 * Checks that Contact.sortContacts, which sorts a vector in place over an inclusive index range,
 * orders contacts by email. The inputs are shuffled, already sorted, reversed and repeated, plus
 * one contact and none, where the range 0 to -1 is empty. sorted returns the emails in their final
 * order, joined by spaces.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class ContactTest {

    static String sorted(String... emails) {
        Vector contacts = new Vector();
        for (String email : emails) contacts.addElement(new Contact(email.toUpperCase(), email, Contact.OFFLINE));
        Contact.sortContacts(contacts, 0, contacts.size() - 1);
        StringBuilder order = new StringBuilder();
        for (Object c : contacts) order.append(((Contact) c).email).append(' ');
        return order.toString().trim();
    }

    @Test
    public void contactsSortByEmailWhateverTheirOrderOrRepeats() {
        assertEquals("a@x b@x c@x", sorted("c@x", "a@x", "b@x"));
        assertEquals("a@x b@x c@x d@x", sorted("a@x", "b@x", "c@x", "d@x"));
        assertEquals("a@x b@x c@x d@x", sorted("d@x", "c@x", "b@x", "a@x"));
        assertEquals("a@x a@x b@x b@x c@x", sorted("b@x", "a@x", "c@x", "a@x", "b@x"));
        assertEquals("e@x", sorted("e@x"));
        assertEquals("", sorted());
    }
}
