/*
 * Guards the application behind a licence code kept in the MIDP record store named after the
 * application. initRecordStore pads the store to eight records so later getRecord and setRecord
 * calls on fixed ids find one, and needActivating reads byte 0 of record 1. The two forms create
 * the text fields that sendCode and submitCode read, so each form must be built before its send
 * runs. Both sends go through request, which makes one HTTP GET and counts only a reply starting
 * with OK as success; a successful submit then writes byte 1 into record 1.
 */
package QMobileEngine;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * The licence check. A code is asked for by email and checked by the licence server;
 * record 1 of the application's record store remembers an accepted code.
 */
public class Activation {

	private static final String SERVER = "http://www.chatapp.example/activate";

	private String appName;
	private TextField emailField;
	public TextField cf2;
	public boolean getCodeStatus = false;

	public Activation(String appName) {
		this.appName = appName;
	}

	// Records 1 to 8 must exist for setRecord and getRecord
	public void initRecordStore() {
		try {
			RecordStore rs = RecordStore.openRecordStore(appName, true);
			// Record ids start at 1, so on an empty store eight adds create ids 1 to 8, and a
			// store that already has some records only gets the missing ones.
			while (rs.getNumRecords() < 8) {
				rs.addRecord(new byte[0], 0, 0);
			}
			rs.closeRecordStore();
		} catch (Exception e) { System.out.println(e); }
	}

	// True once the licence server has accepted a code
	public boolean needActivating() {
		try {
			RecordStore rs = RecordStore.openRecordStore(appName, true);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data != null && data.length > 0 && data[0] == 1;
		} catch (Exception e) { System.out.println(e); }
		// Reached when the store or record 1 cannot be read, so any failure counts as no accepted
		// code.
		return false;
	}

	public Form activationForm() {
		Form form = new Form(appName + " Activation");
		form.append(new StringItem("", "Please enter your activation code, or choose Get Code to have one sent to you."));
		cf2 = new TextField("Code:", "", 32, TextField.ANY);
		form.append(cf2);
		form.addCommand(new Command("Submit Code", Command.SCREEN, 1));
		form.addCommand(new Command("Get Code", Command.SCREEN, 2));
		form.addCommand(new Command("Exit", Command.EXIT, 3));
		return form;
	}

	public Form getCodeForm() {
		Form form = new Form("Get Code");
		emailField = new TextField("Email:", "", 100, TextField.EMAILADDR);
		form.append(emailField);
		form.addCommand(new Command("Get Code", Command.SCREEN, 1));
		form.addCommand(new Command("Back", Command.BACK, 2));
		return form;
	}

	public void sendCode() {
		request("getcode&email=" + emailField.getString().trim());
	}

	public boolean submitCode() {
		// The record is written only after the server answers OK; a failed write is printed and
		// true is still returned.
		if (!request("submit&code=" + cf2.getString().trim())) return false;
		try {
			RecordStore rs = RecordStore.openRecordStore(appName, true);
			// setRecord needs record 1 to exist already, which initRecordStore provides.
			rs.setRecord(1, new byte[] { 1 }, 0, 1);
			rs.closeRecordStore();
		} catch (Exception e) { System.out.println(e); }
		return true;
	}

	// True when the server answers OK
	private boolean request(String query) {
		try {
			// The email or code goes into the query trimmed but otherwise as typed.
			HttpConnection hc = (HttpConnection) Connector.open(SERVER + "?app=" + appName + "&action=" + query);
			boolean ok = false;
			// Any status other than 200 leaves ok false without reading the body.
			if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
				InputStream in = hc.openInputStream();
				// Only the first two bytes are checked, so a body such as OKAY also counts; on an
				// empty body read returns -1 and the first test fails.
				ok = in.read() == 'O' && in.read() == 'K';
				in.close();
			}
			hc.close();
			return ok;
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}
}
