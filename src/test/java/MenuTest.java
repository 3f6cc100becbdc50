/*
 * Walks the main menu, which Phone.menu opens directly rather than through activation. Items 1 to
 * 3 open settings, instructions and credits, and each Back returns to the activation form because
 * the licence record is unset. Saved settings are read back on a second visit. After saveProfile,
 * the sign-in form from item 0 shows the saved email and an empty password field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The main menu's screens, behind the licence check. */
public class MenuTest {

    @Test
    public void settingsInstructionsCreditsAndTheSavedNameWithoutThePassword() throws Exception {
        msn app = Phone.start();
        Phone.menu(app);
        Phone.select(1);
        Form settings = (Form) Phone.shows("Q-MSN Version 2.0");
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(4, true);
        Phone.press("Save");
        Phone.waitFor(() -> Phone.current() != settings);
        Phone.menu(app);
        Phone.select(1);
        Form again = (Form) Phone.shows("Q-MSN Version 2.0");
        assertEquals(0, ((ChoiceGroup) again.get(0)).getSelectedIndex());
        assertEquals(4, ((ChoiceGroup) again.get(1)).getSelectedIndex());
        back(app);
        Phone.select(2);
        assertTrue(((StringItem) ((Form) Phone.shows("Instructions")).get(0)).getText().startsWith("Instructions:"));
        back(app);
        Phone.select(3);
        Form credits = (Form) Phone.shows("Q-MSN Version 2.0");
        assertTrue(((StringItem) credits.get(0)).getText().startsWith("Q-MSN 2.0"));
        back(app);
        app.saveProfile("carol@example.com", "carol123");
        Phone.select(0);
        Form signIn = (Form) Phone.shows("Sign In:");
        assertEquals("carol@example.com", ((TextField) signIn.get(0)).getString());
        assertEquals("", ((TextField) signIn.get(1)).getString());
    }

    /** Back returns to the licence check while the program is not activated. */
    static void back(msn app) throws Exception {
        // Each Back lands on the activation form, so the menu is opened again before the next item
        // is chosen.
        Phone.press("Back");
        Phone.shows("Q-MSN Activation");
        Phone.menu(app);
    }
}
