/*
 * Runs the phone chat client's start-up and menus. startApp asks the Activation helper whether a
 * code is still needed, then shows either its activation form or the icon menu. commandAction is
 * the one listener for the screens built here and picks its branch by the command's label text, so
 * every screen reports back through it. Sound, message colour and the last user name live in the
 * record store named by appName, at fixed record ids that msnChat also reads. Signing in passes
 * the display, the typed credentials, the chosen status index and this MIDlet to a new msnHandle.
 */
import QMobileEngine.Activation;
import QMobileEngine.Instructions;

import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class msn extends MIDlet implements CommandListener {

    /**
     * Used as the record store name, the icon file name, the ticker text and form titles; msnChat
     * opens the store by the same literal, so the two must stay equal.
     */
    private String appName = "Q-MSN";
    private Display d;
    private ChoiceGroup choices;
    private Command cBack;
	/**
	 * Replaced on every MainMenu call; commandAction spots menu selections by comparing the
	 * event's displayable with this reference.
	 */
	private static List menu;
    private Ticker ticker;
	
    private Image img, imgCredits, imgOffline, imgSpeak;
    private Image imgBlack, imgRed, imgGreen, imgBlue, imgYellow, imgPink;
	/**
	 * 1 means sound on, anything else off. It starts at 0 and is only set by Save, so the settings
	 * form preselects Off until Save runs during this session.
	 */
	private int soundOn;
	private Random rand;
	private Activation activation;

    /**
     * The order of these names fixes the index handed to msnHandle.
     */
    private String[] statusNames = null;
    private Form activationForm;
    private TextField txtUsername;
    private TextField txtPassword;
    private String username = "";
    private String password = "";
    private msnHandle handle;
	private ChoiceGroup statusChoice;
    private ChoiceGroup colour;
    /**
     * Holds activation.needActivating(); false sends startApp and the Back command to the
     * activation form, true sends them to the menu.
     */
    private boolean needsActivation;
    
    /**
     * The images load inside one try, so a failing image leaves it and every image after it null;
     * List and ChoiceGroup take a null image as no icon.
     */
    public msn() {
        try {
			
            // Menu icons
            img = Image.createImage("/"+appName+".png");
            imgCredits = Image.createImage("/credits.png");
            imgOffline = Image.createImage("/off.png");
            imgSpeak = Image.createImage("/speak.png");

            // Msn Chat Colours
            imgBlack = Image.createImage("/black.png");
            imgRed = Image.createImage("/red.png");
            imgGreen = Image.createImage("/green.png");
            imgBlue = Image.createImage("/blue.png");
            imgYellow = Image.createImage("/yellow.png");
            imgPink = Image.createImage("/pink.png");
            
        } catch (Exception exc) { System.out.println(exc); }

        // The same Display is later handed to msnHandle.
        d = Display.getDisplay(this);
        // One Back command is shared by every form; its handling is keyed on the label, not on the
        // form it came from.
        cBack = new Command("Back", Command.ITEM, 2);
        rand = new Random();

    }   
    
    /**
     * The label tests are separate ifs rather than else-ifs, so each command runs only the branch
     * whose label matches, and menu selections are checked last by identity. For example, "Exit"
     * reaches destroyApp.
     */
    public void commandAction(Command c, Displayable displayable) {
		
		String label = c.getLabel();        
        // Activate
        if (label.equals("Submit Code")) {
            // Only a true result moves on to the menu; on false the current screen stays up.
            if (activation.submitCode()) {           
                MainMenu();
            }
        }       
		// MSN
		if(label.equals("Sign In")) {
            // The user name is stored before the connection is tried, so the next sign-in form is
            // prefilled even if the login fails.
            saveProfile(txtUsername.getString(), txtPassword.getString());            
            // Status
            int statusIndex = statusChoice.getSelectedIndex();            
			handle = new msnHandle(d, txtUsername.getString(), txtPassword.getString(), this, statusIndex);
		}
        if (label.equals("Exit")) destroyApp(true);
        if (label.equals("Get Code")) {
            // getCodeStatus is the toggle for this command: the first press shows the code form
            // and sets it, the second sends the code, clears it and returns to the activation
            // form.
            if (!activation.getCodeStatus) {
                Form main = activation.getCodeForm();
                main.setCommandListener(this);
                d.setCurrent(main);             
                activation.getCodeStatus = true;
            } else { 
                 activation.sendCode(); 
                 activation.getCodeStatus = false;
                 d.setCurrent(activationForm);
            }
        }       
        // compareTo returning 0 matches the same labels that equals would.
        if (label.compareTo("Back")==0) { 
            if (needsActivation == false) d.setCurrent(activationForm);
            else MainMenu();
        }
        // Save Settings
        if (label.equals("Save")) {
			// Sound			
			int soundStatus = 0;
            // Index 0 is "On", as appended in settings().
            if (choices.getSelectedIndex() == 0) {
				soundOn = 1;
                soundStatus = 1;
			} else 
				soundOn = 0;                
            // This table must agree with the lookup in settings(): Red is index 1 and saves
            // "0000FF", which settings maps back to index 1. With no selection the code stays
            // empty.
            String colourCode = "";
            switch (colour.getSelectedIndex()) {
                case 0: colourCode = "000000"; break;
                case 1: colourCode = "0000FF"; break;
                case 2: colourCode = "00FF00"; break;
                case 3: colourCode = "FF0000"; break;
                case 4: colourCode = "00FFFF"; break;
                case 5: colourCode = "FF00FF"; break;
            }
			try {
				// setRecord only overwrites existing ids, so records 3 and 4 must already exist;
				// an absent id throws, which skips the remaining writes and is printed here.
				RecordStore rs = RecordStore.openRecordStore(appName, true );
				// Only the first byte is used: 1 for on, 0 for off.
				byte[] data = new byte[8];					
                data[0] = (byte)soundStatus;		
                // Colour
                byte[] colourData = colourCode.getBytes();
				rs.setRecord(3, data, 0, data.length);
                rs.setRecord(4, colourData, 0, colourData.length);
                rs.closeRecordStore();
			} catch (Exception e) { 
				System.out.println(e);
				e.printStackTrace();
			}
			// The menu comes back whether or not the save succeeded.
			MainMenu();			
        }                
        if (displayable.equals(menu)) {
            // Selecting an entry of an IMPLICIT List arrives as List.SELECT_COMMAND.
            if (c == List.SELECT_COMMAND) {
                if (displayable.equals(menu)) {
                    // Indexes follow the append order in MainMenu: 0 Sign On, 1 Settings, 2
                    // Instructions, 3 Credits, 4 Exit.
                    int selected = ((List)displayable).getSelectedIndex();
                    if (selected == 0) signInInfo(false);
                    if (selected == 1) settings();
                    if (selected == 2) {
                        StringBuffer instructions = new StringBuffer();
                        instructions.append("Instructions:\n\n");
                        instructions.append("Please ensure that you have a working ");
                        instructions.append("mobile");
                        instructions.append(" internet connection before attempting");
                        instructions.append(" to use Q-MSN.\n\n");
                        instructions.append("Your online contacts will be ");
                        instructions.append("displayed at the top of the list.");
                        instructions.append(" Next to the contacts list will be an");
                        instructions.append(" icon indicating their status.\n\n");
                        instructions.append("Icon/Status:\n");
                        instructions.append("Blue Circle/Online\n");
                        instructions.append("Red Circle/Busy\n");
                        instructions.append("Orange Circle/Away\n");
                        instructions.append("Purple Circle/Be Right Back\n");
                        instructions.append("Green Circle/Idle\n");
                        instructions.append("Phone/On Phone\n");
                        instructions.append("Pizza/Out To Lunch\n");
                        instructions.append("Grey/Offline\n\n");
                        instructions.append("Multiple Conversations can be accessed");
                        instructions.append(" via the 'Open Conversations' list.\n\n");
                        instructions.append("Email support@chatapp.example if you need");
                        instructions.append(" any assistance.\n\n");
                        instructions.append("Enjoy using Q-MSN.\n\n");                        
                        // The Instructions helper builds the form; cBack and this listener are
                        // added so Back takes the Back branch above.
                        Instructions i = new Instructions();
                        Form v = i.InstructionsView(instructions.toString());
                        v.addCommand(cBack); 
                        v.setCommandListener(this); 
                        d.setCurrent(v);
                    }
                    if (selected == 3) credits();               
                    if (selected == 4) destroyApp(true);
                }
            }
        }		
    }

    /**
     * Builds a new List and Ticker on each call. settings() and credits() reuse this ticker, and a
     * null ticker is accepted as none.
     */
    public void MainMenu() {
        // Ticker
        ticker = new Ticker(appName);
        // IMPLICIT makes picking an entry fire SELECT_COMMAND straight away, with no separate OK
        // command.
        menu = new List(appName, Choice.IMPLICIT);
        menu.append("Sign On", img);
        menu.append("Settings", imgSpeak);
        menu.append("Instructions", imgCredits);
        menu.append("Credits", imgCredits);
        menu.append("Exit", imgOffline);

        menu.setTicker(ticker);
        menu.setCommandListener(this);
        d.setCurrent(menu);
    }    	    

    public void startApp() {   
        // initRecordStore runs before needActivating, which reads from the store.
        activation = new Activation(this.appName);
        activation.initRecordStore();
        needsActivation = activation.needActivating();
		// On the activation path the colour is reset to "000000" and records 7 and 8 are emptied,
		// so no earlier profile carries over.
		if (needsActivation == false) {
			try {
				RecordStore rs = RecordStore.openRecordStore(appName, true );
                String colourCode = "000000";
                byte[] colourData = colourCode.getBytes();
                byte[] empty = "".getBytes();
                
                // Colour
                rs.setRecord(4, colourData, 0, colourData.length);      
				// Username
                rs.setRecord(7, empty, 0, empty.length);
                // Password
                rs.setRecord(8, empty, 0, empty.length);
                rs.closeRecordStore();
			} catch (Exception e) { System.out.println(e); e.printStackTrace(); }
            activationForm = activation.activationForm();
            activationForm.setCommandListener(this);   
            d.setCurrent(activationForm);
            // Focus the code field on non-Nokia devices
            try {
                // If the property is null, startsWith throws; the catch then leaves focus where it
                // is.
                String platform = System.getProperty("microedition.platform");
                if (!platform.startsWith("Nokia")) {
									d.setCurrentItem(activation.cf2);
								}
            } catch (Exception e) {	System.out.println(e); }
		} else
			MainMenu();
	}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
		
        // Only signals the end to the application manager; nothing the MIDlet started is closed
        // here.
        notifyDestroyed();
        
    }

    public void signOut() {
        
        // Return to main menu
        MainMenu();
     
    }
    
    /**
     * The choices and colour fields are set here and read by Save, so Save works only after this
     * form has been built.
     */
    public void settings() {     
        
        Form main = new Form(appName + " Version 2.0");
        main.setCommandListener(this);
        Command cSave = new Command("Save", Command.ITEM, 1);
        
        // Sound Settings
        choices = new ChoiceGroup("Sound:", Choice.EXCLUSIVE);
        choices.append("On", null);
        choices.append("Off", null);
        if (soundOn == 1) {
            choices.setSelectedIndex(0,true);
        } else {
            choices.setSelectedIndex(1,true);
        }
        
        // Colour Settings
        colour = new ChoiceGroup("Message Colour:", Choice.EXCLUSIVE);
        colour.append("Black", imgBlack);
        colour.append("Red", imgRed);
        colour.append("Green", imgGreen);
        colour.append("Blue", imgBlue);
        colour.append("Yellow", imgYellow);
        colour.append("Pink", imgPink);
        // Reads record 4 through msnChat; any value not listed, including an empty one, preselects
        // Pink (index 5).
        String currentColour = msnChat.getColourStatus();
        if (currentColour.equals("000000")) {
            colour.setSelectedIndex(0,true);
        } else if (currentColour.equals("0000FF")) {
            colour.setSelectedIndex(1,true);
        } else if (currentColour.equals("00FF00")) {
            colour.setSelectedIndex(2,true);
        } else if (currentColour.equals("FF0000")) {
            colour.setSelectedIndex(3,true);
        } else if (currentColour.equals("00FFFF")) {
            colour.setSelectedIndex(4,true);
        } else {
            colour.setSelectedIndex(5,true);
        }
        
        main.append(choices);            
        main.append(colour);
        
        // Add Options
        main.addCommand(cBack);
        main.addCommand(cSave);
        
        main.setTicker(ticker);
        d.setCurrent(main);
        
    }
    
    public void credits() {
        Form main = new Form(appName + " Version 2.0");
        main.setCommandListener(this);
        main.append(new StringItem("","Q-MSN 2.0\n\nBy Jordan Ellis\nWebsite: http://www.chatapp.example\n©2006 Jordan Ellis"));                
        main.addCommand(cBack);
        main.setTicker(ticker);
        d.setCurrent(main);
    }
    
    /**
     * The text fields start from the cached username and password, then getProfile replaces them
     * with the stored values; error adds the wrong-credentials note.
     */
    public void signInInfo(boolean error) {
        Form signIn = new Form("Sign In:");    
        // TxtFields
        txtUsername = new TextField("Username: ", username, 100, TextField.ANY);
        txtPassword = new TextField("Password: ", password, 100, TextField.ANY);
        // Get Profile
        getProfile();            
        // Hide Password Field	
        txtPassword.setConstraints(TextField.PASSWORD);
        Command cSignIn = new Command("Sign In", Command.ITEM, 0);
        // Status
        statusNames = new String[] { "Online", "No Activity", "Busy", "Be Right Back", "Away", "On Phone", "Gone to Lunch", "Appear Offline" };
        statusChoice = new ChoiceGroup("Status:", Choice.POPUP, statusNames, null);            
        // Add Options
        signIn.addCommand(cSignIn);
        signIn.addCommand(this.cBack);
        signIn.setCommandListener(this);
        // Add Fields
        signIn.append(txtUsername);
        signIn.append(txtPassword);	
        signIn.append(statusChoice);
        if (error == true) {			
            signIn.append(new StringItem("","You have enterted an incorrect Username/Password.", Item.PLAIN));
        }
        // Display Form
        d.setCurrent(signIn);
    }

    /**
     * Same form as signInInfo, but without getProfile, so it shows the cached values; error adds a
     * note that the account signed in elsewhere.
     */
    public void loggedOut(boolean error) {
        Form signIn = new Form("Sign In:");    
        // TxtFields
        txtUsername = new TextField("Username: ", username, 100, TextField.ANY);
        txtPassword = new TextField("Password: ", password, 100, TextField.ANY);
        // Hide Password Field	
        txtPassword.setConstraints(TextField.PASSWORD);
        Command cSignIn = new Command("Sign In", Command.ITEM, 0);
        // Status
        statusNames = new String[] { "Online", "No Activity", "Busy", "Be Right Back", "Away", "On Phone", "Gone to Lunch", "Appear Offline" };
        statusChoice = new ChoiceGroup("Status:", Choice.POPUP, statusNames, null);            
        // Add Options
        signIn.addCommand(cSignIn);
        signIn.addCommand(this.cBack);
        signIn.setCommandListener(this);
        // Add Fields
        signIn.append(txtUsername);
        signIn.append(txtPassword);	
        signIn.append(statusChoice);
        if (error == true) {			
            signIn.append(new StringItem("","You have been logged in at another location.", Item.PLAIN));
        }
        // Display Form
        d.setCurrent(signIn);
    }    
    
    // Save Profile
	public void saveProfile(String u, String p) {
        // Writes the name to record 7 and a zero-length array to record 8.
        try {
			RecordStore rs = RecordStore.openRecordStore(appName, true );
			// getBytes uses the platform default encoding, the same one getProfile decodes with.
			byte[] username = u.getBytes();
			// The password is not kept on the phone: it is typed at each sign-in
			byte[] password = new byte[0];
			rs.setRecord(7, username, 0, username.length);
			rs.setRecord(8, password, 0, password.length);
			rs.closeRecordStore();
		} catch (Exception e) { System.out.println(e); e.printStackTrace(); }
    }    

    /**
     * Copies records 7 and 8 into the cached fields and the sign-in text fields.
     */
    public void getProfile() {
        try {
            RecordStore rs = RecordStore.openRecordStore(appName, true );            
            // Username
            byte[] userNameData = rs.getRecord(7);
            String userName = new String(userNameData);
            this.username = userName;                        
            // Password
            byte[] passwordData = rs.getRecord(8);
            // A record with no data comes back as null, which is mapped to an empty password here.
            String password = passwordData == null ? "" : new String(passwordData);
            this.password = password;
            rs.closeRecordStore();
            txtUsername.setString(username);
            txtPassword.setString(password);
        } catch (Exception e) { System.out.println(e); e.printStackTrace(); }
    }
    
    /**
     * Returns a value from lower to upper inclusive: the remainder is made non-negative and added
     * to lower. For rand(1, 6) with nextInt() = -13: -13 % 6 = -1, flipped to 1, giving 2.
     */
    public int rand(int lower, int upper) {
		int rand = this.rand.nextInt() % (upper-lower+1);
		if (rand < 0)
			rand = -rand;
		return lower + rand;
	}
    
}
