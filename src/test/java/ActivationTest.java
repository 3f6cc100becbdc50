/*
 * Drives the licence screens against the stub licence server. Get Code sends one getcode request
 * carrying the typed email and returns to the activation form. Submit Code sends the typed code,
 * and the activation form stays up. Exit then ends the msn MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ActivationTest {

    @Test
    public void theLicenceCheckGuardsTheMenuAndItsServerRefuses() throws Exception {
        Phone.start();
        Phone.shows("Q-MSN Activation");
        Phone.press("Get Code");
        Phone.shows("Get Code");
        ((TextField) ((Form) Phone.current()).get(0)).setString("me@example.com");
        Phone.press("Get Code");
        Phone.shows("Q-MSN Activation");
        assertEquals(1, Phone.stub.licenceRequests.size());
        assertTrue(Phone.stub.licenceRequests.get(0).contains("getcode&email=me@example.com"));

        ((TextField) ((Form) Phone.current()).get(1)).setString("ABCD-1234");
        Phone.press("Submit Code");
        Phone.shows("Q-MSN Activation");
        assertTrue(Phone.stub.licenceRequests.get(1).contains("submit&code=ABCD-1234"));

        Phone.press("Exit");
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof msn));
    }
}
