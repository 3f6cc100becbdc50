/*
 * Builds the Instructions screen, a form titled Instructions that holds the given text in one
 * unlabelled item.
 */
package QMobileEngine;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The Instructions screen.
 */
public class Instructions {

	public Form InstructionsView(String text) {
		Form form = new Form("Instructions");
		form.append(new StringItem("", text));
		return form;
	}
}
