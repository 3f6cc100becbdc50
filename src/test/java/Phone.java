/*
 * Runs the msn MIDlet in MicroEmulator's headless host and drives it the way a user would. start
 * brings up the stub servers first and keeps them in stub. host launches the MIDlet on a daemon
 * thread and waits for its first screen. The screen helpers work on the display's current
 * Displayable, fire commands and list selections through DisplayAccess, and reach private fields
 * and the non-public getCommands by reflection. Every wait polls every 20 ms and fails after 10
 * seconds, naming the title of the screen shown at that moment.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless host, with the stub servers, and works its screens. */
class Phone {

    static MsnStub stub;

    static msn start() throws Exception {
        // Started before the MIDlet so that its connections find the servers already listening.
        stub = MsnStub.start("stubs/accounts.txt", "stubs/passport.jks");
        return host();
    }

    /** The MIDlet in the headless host, on whatever servers are listening. */
    static msn host() throws Exception {
        // --rms memory keeps the record stores in memory rather than on disk.
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "msn"}));
        host.setDaemon(true);
        host.start();
        // Both the MIDlet and its first screen must exist before the tests touch the display.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof msn && current() != null);
        return (msn) MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        // Null while no MIDlet is current, so the waits can poll before start-up or after Exit.
        MIDletAccess access = MIDletBridge.getCurrentMIDlet() == null ? null : MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        return access == null ? null : access.getDisplayAccess();
    }

    static Displayable current() {
        return display() == null ? null : display().getCurrent();
    }

    static Displayable shows(String title) throws InterruptedException {
        waitFor(() -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    static void type(String title, String text) throws InterruptedException {
        ((TextField) ((Form) shows(title)).get(0)).setString(text);
    }

    static void press(String label) throws Exception {
        // A one-element array lets the lambda hand back the command it found.
        Command[] found = new Command[1];
        waitFor(() -> (found[0] = command(label)) != null);
        display().commandAction(found[0], current());
    }

    static Command command(String label) {
        try {
            // Reflection reads the commands from the non-public getCommands; if no command has the
            // label, the result is null and press keeps waiting.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            for (Object c : (Vector) getCommands.invoke(current()))
                if (((Command) c).getLabel().equals(label)) return (Command) c;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /**
     * Sets the row, then fires SELECT_COMMAND as pressing the select key would.
     */
    static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** From the main menu, behind the licence check, signs in on the Sign In form. */
    static void signIn(msn app, String email, String password, int status) throws Exception {
        menu(app);
        select(0);
        shows("Sign In:");
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(email);
        ((TextField) form.get(1)).setString(password);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(status, true);
        press("Sign In");
    }

    /** The main menu, reached behind the licence check as the check itself would. */
    static void menu(msn app) throws Exception {
        // Calls MainMenu directly, skipping the licence check, then waits until the screen held in
        // the menu field is shown.
        app.MainMenu();
        Object menu = get(app, "menu");
        waitFor(() -> current() == menu);
    }

    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Vector online(Displayable panel) {
        return (Vector) get(panel, "onlineContacts");
    }

    static void key(int gameAction) throws InterruptedException {
        // The game action is mapped to this canvas's own key code, and the short sleep gives the
        // key handler time to run.
        display().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        Thread.sleep(50);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out on " + (current() == null ? null : current().getTitle()), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
