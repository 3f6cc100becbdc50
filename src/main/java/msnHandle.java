import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class msnHandle implements Runnable, CommandListener {

	private StringBuffer buffer;
	private String line = "";
	private String notificationHost = "";
	private String nick = "";
	private String selfEmail = "";
	private msnPanel panel;
	private String statusCode;
	private String email;
	private String nickName;
	private InputStream input;
	private OutputStream output;
	private MD5 md5 = new MD5(null);
	private Display display;
	private TextField nickField;
	private TextField contactField;
	private Command changeNameCommand;
	private Command changeStatusCommand;
	private Command addOkCommand;
	private Command openConversationsCommand;
	private Command acceptCommand;
	private Command denyCommand;
	private List statusList;
	private List conversationList;
	private String myStatus;
	private Vector chats;
	private int chatIndex = 0;
	private static String unreservedChars = "-_.!~*'()\"";
	private Command backCommand;
	private Command closeCommand;
	private Command contactListCommand;
	private String loginName;
	private String password;
	private msn app;
	private String[] statusLabels;
	private String[] statusCodes;
	private int statusIndex = 0;
	private SocketConnection socket = null;
	private boolean authDone = false;
	private String pendingAdd = "";
	private msnChat activeChat;

	public msnHandle(Display display, String loginName, String password, msn app, int statusIndex) {

		this.app = app;
		this.chats = new Vector();
		this.loginName = loginName;
		this.password = password;
		this.statusIndex = statusIndex;
		this.selfEmail = this.loginName;
		this.display = display;
		statusLabels = new String[]{"Online", "No Activity", "Busy", "Brb", "Away", "On Phone", "Gone to \t\tLunch", "Appear Offline"};
		this.panel = new msnPanel(this, statusLabels[statusIndex]);
		this.buffer = new StringBuffer();
		display.setCurrent(this.panel);
		this.backCommand = new Command("Back", Command.ITEM, 1);
		this.conversationList = new List("Open Converstations", List.IMPLICIT);
		this.conversationList.addCommand(this.backCommand);
		this.conversationList.setCommandListener(this);
		this.contactListCommand = new Command("Contact List", Command.ITEM, 1);
		this.openConversationsCommand = new Command("Open Conversations", Command.ITEM, 1);
		this.changeNameCommand = new Command("Change Name", Command.ITEM, 1);
		this.changeStatusCommand = new Command("Change Status", Command.ITEM, 1);
		Command addContact = new Command("Add Contact", Command.ITEM, 1);
		Command removeContact = new Command("Remove Contact", Command.ITEM, 1);
		Command blockCommand = new Command("Block/Unblock Contact", Command.ITEM, 1);
		Command startConversation = new Command("Start Conversation", Command.ITEM, 1);
		this.closeCommand = new Command("Close Conversation", Command.ITEM, 1);
		Command signOut = new Command("Sign Out", Command.ITEM, 1);
		this.panel.addCommand(startConversation);
		this.panel.addCommand(this.openConversationsCommand);
		this.panel.addCommand(this.changeNameCommand);
		this.panel.addCommand(this.changeStatusCommand);
		this.panel.addCommand(blockCommand);
		this.panel.addCommand(addContact);
		this.panel.addCommand(removeContact);
		this.panel.addCommand(signOut);
		this.panel.setCommandListener(this);
		this.myStatus = "NLN";
		this.statusCodes = new String[]{"NLN", "IDL", "BSY", "BRB", "AWY", "PHN", "LUN", "HDN"};
		new Thread(this).start();
	}

	public void run() {
		this.getNotificationServer();
	}

	public void getNotificationServer() {
		try {
			this.socket = (SocketConnection) Connector.open("socket://messenger.hotmail.com:1863", Connector.READ_WRITE);
			this.socket.setSocketOption(SocketConnection.DELAY, 0);
			this.input = this.socket.openInputStream();
			this.output = this.socket.openOutputStream();
			int ch = 0;
			this.output.write("VER 0 MSNP8 CVR0\r\n".getBytes());
			this.output.flush();
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			this.buffer.delete(0, this.buffer.length());
			this.output.write(("CVR 2 0x0409 win 4.10 i386 MSNMSGR 5.0.0544 MSMSGS " + this.selfEmail + "\r\n").getBytes());
			this.output.flush();
			ch = 0;
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			this.buffer.delete(0, this.buffer.length());
			this.output.write(("USR 3 TWN I " + this.selfEmail + "\r\n").getBytes());
			this.output.flush();
			ch = 0;
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			this.notificationHost = split(this.buffer.toString(), " ")[3];
			this.buffer.delete(0, this.buffer.length());
			this.input.close();
			this.output.close();
			this.socket.close();
		} catch (Exception ioe) {
			System.out.println(ioe);
		}
		this.notificationLogin();
	}

	public void notificationLogin() {
		try {
			int ch = 0;
			this.socket = (SocketConnection) Connector.open("socket://" + this.notificationHost);
			this.socket.setSocketOption(SocketConnection.DELAY, 0);
			this.input = this.socket.openDataInputStream();
			this.output = this.socket.openOutputStream();
			this.output.write("VER 1 MSNP8 CVR0\r\n".getBytes());
			this.output.flush();
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			this.buffer.delete(0, this.buffer.length());
			this.output.write(("CVR 2 0x0409 win 4.10 i386 MSNMSGR 5.0.0544 MSMSGS " + this.selfEmail + "\r\n").getBytes());
			this.output.flush();
			ch = 0;
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			this.buffer.delete(0, this.buffer.length());
			this.output.write(("USR 3 TWN I " + this.selfEmail + "\r\n").getBytes());
			this.output.flush();
			ch = 0;
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			String[] lineSplit = split(this.buffer.toString(), " ");
			String auth = this.authenticate(lineSplit[4].trim());
			while (this.authDone != true) {
				try {
					Thread.sleep(1L);
				} catch (Exception e) {
					System.out.println(e);
				}
			}
			this.panel.connectingMessage = "Authenticating...";
			this.panel.repaint();
			if (auth.equals("wrongpass")) {
				this.output.close();
				this.input.close();
				this.socket.close();
				this.app.signInInfo(true);
			}
			if (auth.equals("") || auth.equals("wrongpass")) {
				return;
			}
			this.buffer.delete(0, this.buffer.length());
			this.output.write(("USR 4 TWN S " + auth + "\r\n").getBytes());
			this.output.flush();
			ch = 0;
			while (ch != '\n' && ch != -1) {
				ch = this.input.read();
				this.buffer.append((char) ch);
			}
			this.nick = split(this.buffer.toString(), " ")[4];
			this.panel.updateNick(URLdecode(this.nick));
			this.buffer.delete(0, this.buffer.length());
			this.output.write("SYN 1 0\r\n".getBytes());
			this.output.flush();
			ch = 0;
			int lstCount = 0;
			int synCount = -1;
			this.panel.connecting = false;
			while (ch != -1) {
				while ((ch = this.input.read()) != -1) {
					this.buffer.append((char) ch);
					if (ch == '\n') {
						break;
					}
				}
				this.line = this.buffer.toString();
				if (this.line.startsWith("SYN")) {
					String[] synSplit = split(this.line, " ");
					synCount = Integer.parseInt(synSplit[3].trim());
					// An empty list sends no LST, so the status is set here
					if (synCount == 0) {
						this.output.write(("CHG 12 " + this.statusCodes[this.statusIndex].trim() + " 0\r\n").getBytes());
						this.output.flush();
					}
				}
				if (this.line.startsWith("ILN")) {
					try {
						String[] ilnSplit = split(this.line, " ");
						String status = ilnSplit[2];
						String mail = ilnSplit[3];
						String nick = ilnSplit[4];
						nick = URLdecode(nick);
						this.panel.setTheirStatus(mail.trim(), status.trim(), nick.trim());
					} catch (Exception e) {
						System.out.println(e);
					}
				}
				if (this.line.startsWith("NLN")) {
					try {
						String[] nlnSplit = split(this.line, " ");
						String status = nlnSplit[1];
						String mail = nlnSplit[2];
						String nick = nlnSplit[3];
						nick = URLdecode(nick);
						this.panel.setTheirStatus(mail.trim(), status.trim(), nick.trim());
					} catch (Exception e) {
						System.out.println(e);
					}
				}
				if (this.line.startsWith("CHL")) {
					String challenge = split(this.line, " ")[2];
					challenge = challenge.trim();
					String hash = challenge + "YOUR_CLIENT_KEY";
					this.md5.update(hash.getBytes());
					byte[] inputByte = this.md5.doFinal();
					this.output.write("QRY 1049 YOUR_CLIENT_ID 32\r\n".getBytes());
					this.output.write(MD5.toHex(inputByte).getBytes());
					this.output.flush();
				}
				if (this.line.startsWith("FLN")) {
					this.statusCode = "FLN";
					this.email = split(this.line, " ")[1];
					this.panel.setTheirStatus(this.email.trim(), this.statusCode, "");
				}
				if (this.line.startsWith("LST")) {
					try {
						String[] lstSplit = split(this.line, " ");
						if (lstSplit[3].startsWith("11") || lstSplit[3].startsWith("3") || lstSplit[3].startsWith("9")) {
							this.nickName = lstSplit[2];
							this.email = lstSplit[1];
							this.nickName = URLdecode(this.nickName);
							Contact newContact = new Contact(this.nickName.trim(), this.email.trim(), Contact.OFFLINE);
							this.panel.offlineContacts.addElement(newContact);
						}
						if (lstSplit[3].startsWith("13")) {
							this.nickName = lstSplit[2];
							this.email = lstSplit[1];
							this.nickName = URLdecode(this.nickName);
							this.panel.offlineContacts.addElement(new Contact(this.nickName, this.email, Contact.OFFLINE));
							this.panel.setTheirStatus(this.email, "BLK", this.nickName);
						}
					} catch (Exception exc) {
					}
					++lstCount;
					if (lstCount == synCount) {
						this.output.write(("CHG 12 " + this.statusCodes[this.statusIndex].trim() + " 0\r\n").getBytes());
						this.output.flush();
					}
				}
				if (this.line.startsWith("OUT")) {
					this.app.loggedOut(true);
				}
				if (this.line.startsWith("XFR")) {
					boolean alreadyOpen = false;
					for (int i = 0; i < this.conversationList.size(); ++i) {
						String name = this.conversationList.getString(i);
						if (name.startsWith(this.email)) {
							alreadyOpen = true;
							this.chatIndex = i;
						}
					}
					String[] xfrSplit = split(this.line, " ");
					String host = xfrSplit[3];
					String cookie = xfrSplit[5];
					cookie = cookie.trim();
					this.email = this.panel.getSelectedEmail();
					this.email = this.email.trim();
					msnChat myChat = new msnChat(host, cookie, this.selfEmail, this.email, this.display, true);
					myChat.addCommand(this.contactListCommand);
					myChat.addCommand(this.openConversationsCommand);
					myChat.addCommand(this.closeCommand);
					myChat.setCommandListener(this);
					if (alreadyOpen == false) {
						this.conversationList.append(URLdecode(this.email), null);
						this.chats.addElement(myChat);
						this.chatIndex = this.chats.size() - 1;
					} else {
						myChat.messages = ((msnChat) this.chats.elementAt(this.chatIndex)).messages;
						this.chats.setElementAt(myChat, this.chatIndex);
					}
					this.display.setCurrent(myChat);
				}
				if (this.line.startsWith("ADD")) {
					String[] splitStr = split(this.line, " ");
					if (splitStr[2].startsWith("20")) {
						this.panel.setTheirStatus(splitStr[4], "FLN", splitStr[4]);
					}
					if (splitStr[2].startsWith("RL")) {
						this.pendingAdd = splitStr[4].trim();
						this.acceptAdd(splitStr[4].trim());
					}
				}
				if (this.line.startsWith("REM")) {
					String[] splitStr = split(this.line, " ");
					this.email = splitStr[4].trim();
					if (splitStr[1].startsWith("27")) {
						if (splitStr[2].startsWith("BL")) {
							this.output.write(("ADD 29 AL " + splitStr[4].trim() + " " + splitStr[4].trim() + "\r\n").getBytes());
							this.output.flush();
							this.panel.setTheirStatus(splitStr[4].trim(), "UNBLK", "");
						}
						if (splitStr[2].startsWith("AL")) {
							this.output.write(("ADD 29 BL " + splitStr[4].trim() + " " + splitStr[4].trim() + "\r\n").getBytes());
							this.output.flush();
							this.panel.setTheirStatus(splitStr[4].trim(), "BLK", "");
						}
					}
				}
				if (this.line.startsWith("RNG")) {
					String[] ringSplit = split(this.line, " ");
					String sessionID = ringSplit[1];
					String address = ringSplit[2];
					String theirMail = ringSplit[5];
					String cookie = ringSplit[4];
					msnChat myChat = new msnChat(sessionID, address, cookie, this.selfEmail, this.display);
					myChat.addCommand(this.contactListCommand);
					myChat.addCommand(this.openConversationsCommand);
					myChat.addCommand(this.closeCommand);
					myChat.setCommandListener(this);
					for (int i = 0; i < this.conversationList.size(); ++i) {
						String username = this.conversationList.getString(i);
						if (username.equals(theirMail)) {
							this.conversationList.delete(i);
							this.chats.removeElementAt(i--);
						}
					}
					this.conversationList.append(URLdecode(theirMail), null);
					this.chats.addElement(myChat);
					this.chatIndex = this.chats.size() - 1;
					this.display.setCurrent(myChat);
				}
				this.panel.repaint();
				this.output.flush();
				this.line = "";
				this.buffer.delete(0, this.buffer.length());
			}
		} catch (Exception e2) {
			System.out.println(e2);
			this.panel.error(e2.getMessage());
		}
	}

	public String authenticate(String challenge) {
		String address = "";
		try {
			this.buffer.delete(0, this.buffer.length());
			String pplogin = "https://nexus.passport.com/rdr/pprdr.asp";
			HttpConnection hc = (HttpConnection) Connector.open(pplogin);
			hc.getResponseCode();
			address = split(hc.getHeaderField("PassportURLs"), ",")[1];
			address = split(address, "=")[1];
		} catch (Exception e) {
			System.out.println(e);
		}
		try {
			String login = "https://" + address;
			HttpConnection hc = (HttpConnection) Connector.open(login);
			hc.setRequestMethod("HEAD");
			hc.setRequestProperty("Authorization", "Passport1.4 OrgVerb=GET,OrgURL=http%3A%2F%2Fmessenger%2Emsn%2Ecom,sign-in=" + this.loginName.trim() + ",pwd=" + this.password.trim() + ", " + challenge.trim());
			hc.setRequestProperty("Host", "login.passport.com");
			hc.setRequestProperty("Content-Type", "application/octet-stream");
			hc.getResponseCode();
			hc.getResponseMessage();
			String token = hc.getHeaderField("Authentication-Info");
			this.authDone = true;
			if (token == null) {
				return "wrongpass";
			}
			return split(token, "'")[1];
		} catch (Exception e2) {
			System.out.println(e2);
			this.authDone = true;
			return "";
		}
	}

	public void commandAction(Command c, Displayable d) {
		String label = c.getLabel();
		if (label.equals("Back")) {
			this.display.setCurrent(this.panel);
		}
		if (label.equals("Contact List")) {
			this.display.setCurrent(this.panel);
		}
		if (label.equals("Open Conversations")) {
			this.display.setCurrent(this.conversationList);
		}
		if (label.equals("Remove Contact")) {
			try {
				this.email = this.panel.getSelectedEmail();
				int selectedIndex = this.panel.selectedIndex;
				this.output.write(("REM 27 FL " + this.email + "\r\n").getBytes());
				this.output.flush();
				this.panel.removeContact(selectedIndex);
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
		}
		if (label.equals("Sign Out")) {
			try {
				this.output.write("OUT\r\n".getBytes());
				this.output.flush();
				this.input.close();
				this.output.close();
				this.socket.close();
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
			this.app.destroyApp(true);
		}
		if (label.equals("Add Contact")) {
			Form addForm = new Form("Add Contact");
			addForm.setCommandListener(this);
			Command backCommand = new Command("Back", Command.ITEM, 1);
			this.addOkCommand = new Command("Add", Command.ITEM, 0);
			this.contactField = new TextField("Contact's Email:", "", 50, TextField.ANY);
			addForm.append(this.contactField);
			addForm.addCommand(backCommand);
			addForm.addCommand(this.addOkCommand);
			this.display.setCurrent(addForm);
		}
		if (label.equals("Change Name")) {
			Form nickForm = new Form("Change Nick Name");
			nickForm.setCommandListener(this);
			Command backCommand = new Command("Back", Command.ITEM, 0);
			this.changeNameCommand = new Command("Change", Command.ITEM, 1);
			this.nickField = new TextField("Enter Nick Name:", URLdecode(this.nick), 50, TextField.ANY);
			nickForm.append(this.nickField);
			nickForm.addCommand(backCommand);
			nickForm.addCommand(this.changeNameCommand);
			this.display.setCurrent(nickForm);
		}
		if (label.equals("Change Status")) {
			Command backCommand = new Command("Back", Command.ITEM, 0);
			this.changeStatusCommand = new Command("Change", Command.ITEM, 1);
			this.statusList = new List("Status:", List.IMPLICIT, this.statusLabels, null);
			this.statusList.setCommandListener(this);
			this.statusList.addCommand(backCommand);
			this.statusList.addCommand(this.changeStatusCommand);
			this.display.setCurrent(this.statusList);
		}
		if (d.equals(this.conversationList) && c == List.SELECT_COMMAND) {
			List cur = (List) d;
			this.chatIndex = cur.getSelectedIndex();
			msnChat chat = (msnChat) this.chats.elementAt(this.chatIndex);
			this.display.setCurrent(chat);
		}
		if (c == this.backCommand) {
			this.display.setCurrent(this.panel);
		}
		if (d.equals(this.statusList) && c == List.SELECT_COMMAND) {
			List cur = (List) d;
			int index = cur.getSelectedIndex();
			if (index == 0) {
				this.myStatus = "NLN";
			}
			if (index == 1) {
				this.myStatus = "IDL";
			}
			if (index == 2) {
				this.myStatus = "BSY";
			}
			if (index == 3) {
				this.myStatus = "BRB";
			}
			if (index == 4) {
				this.myStatus = "AWY";
			}
			if (index == 5) {
				this.myStatus = "PHN";
			}
			if (index == 6) {
				this.myStatus = "LUN";
			}
			if (index == 7) {
				this.myStatus = "HDN";
			}
			try {
				this.panel.updateStatus(this.myStatus);
				this.output.write(("CHG 12 " + this.myStatus + " 0\r\n").getBytes());
				this.output.flush();
				this.display.setCurrent(this.panel);
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
		}
		if (label.equals("Close Conversation")) {
			try {
				msnChat chat = (msnChat) this.chats.elementAt(this.chatIndex);
				chat.socketOut.write("OUT\r\n".getBytes());
				chat.socketOut.flush();
				this.chats.removeElementAt(this.chatIndex);
				this.conversationList.delete(this.chatIndex);
				this.display.setCurrent(this.panel);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		if (label.equals("Block/Unblock Contact")) {
			try {
				this.email = this.panel.getSelectedEmail();
				boolean isBlocked = this.panel.getSelectedBlocked();
				if (isBlocked) {
					this.output.write(("REM 27 BL " + this.email.trim() + "\r\n").getBytes());
					this.output.flush();
				} else {
					this.output.write(("REM 27 AL " + this.email.trim() + "\r\n").getBytes());
					this.output.flush();
				}
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
		}
		if (label.equals("Compose Message")) {
			this.activeChat = (msnChat) this.chats.elementAt(this.chatIndex);
			this.activeChat.composeBox = new TextBox("Type your message", "", 256, TextField.ANY);
			this.activeChat.composeBox.addCommand(this.activeChat.cSend);
			this.activeChat.composeBox.setCommandListener(this);
			this.display.setCurrent(this.activeChat.composeBox);
		}
		if (label.equals("Start Conversation")) {
			this.startSwitchBored();
		}
		if (this.activeChat != null && c == this.activeChat.cSend) {
			String type = "MIME-Version: 1.0\r\n";
			type += "Content-Type: text/plain; charset=UTF-8\r\n";
			type += "X-MMS-IM-Format: FN=Arial; EF=; CO=" + this.activeChat.textColor + "; CS=0; PF=22\r\n";
			type += "\r\n";
			type += this.activeChat.composeBox.getString().trim();
			String message = "MSG 4 U " + utf8(type).length + "\r\n";
			message += "MIME-Version: 1.0\r\n";
			message += "Content-Type: text/plain; charset=UTF-8\r\n";
			message += "X-MMS-IM-Format: FN=Arial; EF=; CO=" + this.activeChat.textColor + "; CS=0; PF=22\r\n";
			message += "\r\n";
			message += this.activeChat.composeBox.getString().trim();
			this.activeChat.txt = new wrapedString(this.activeChat.composeBox.getString(), this.activeChat.width);
			this.activeChat.nTotalLines = this.activeChat.nTotalLines + this.activeChat.txt.returnLines() + 1;
			this.activeChat.line1 = this.activeChat.line1 + this.activeChat.txt.returnLines() + 1;
			this.activeChat.addMessage(this.activeChat.chopString(this.nick), this.activeChat.textColor, this.activeChat.txt.returnString());
			if (this.activeChat.line1 > this.activeChat.nLines) {
				this.activeChat.line0 = this.activeChat.messages.size() - 1;
				this.activeChat.line1 = this.activeChat.txt.returnLines();
			}
			this.activeChat.m_scroller.snapToBottom();
			try {
				this.activeChat.socketOut.write(utf8(message));
				this.activeChat.socketOut.flush();
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
			this.display.setCurrent(this.activeChat);
		}
		if (c == this.changeNameCommand) {
			try {
				this.nick = this.nickField.getString();
				this.nick = encodeURL(this.nick);
				this.output.write(("REA 101 " + this.selfEmail + " " + this.nick + "\r\n").getBytes());
				this.output.flush();
				this.panel.updateNick(URLdecode(this.nick));
				this.display.setCurrent(this.panel);
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
		}
		if (c == this.acceptCommand) {
			try {
				this.output.write(("ADD 29 AL " + this.pendingAdd + " " + this.pendingAdd + "\r\n").getBytes());
				this.output.flush();
				this.output.write(("ADD 30 FL " + this.pendingAdd + " " + this.pendingAdd + " 0\r\n").getBytes());
				this.output.flush();
				this.panel.repaint();
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
			this.display.setCurrent(this.panel);
		}
		if (c == this.denyCommand) {
			this.display.setCurrent(this.panel);
		}
		if (c == this.addOkCommand) {
			try {
				String contact = this.contactField.getString();
				Contact newContact = new Contact(contact, contact, Contact.OFFLINE);
				this.output.write(("ADD 20 AL " + contact + " " + contact + "\r\n").getBytes());
				this.output.flush();
				this.output.write(("ADD 21 FL " + contact + " " + contact + " 0\r\n").getBytes());
				this.output.flush();
				this.panel.offlineContacts.addElement(newContact);
				this.panel.repaint();
				this.display.setCurrent(this.panel);
			} catch (Exception ioe) {
				System.out.println(ioe);
			}
		}
	}

	public void startSwitchBored() {
		if (this.panel.getSelectedStatus() != 0) {
			this.email = this.panel.getSelectedEmail();
			boolean pleaseAdd = true;
			for (int r = 0; r < this.conversationList.size(); ++r) {
				String username = this.conversationList.getString(r);
				if (username.equals(this.email)) {
					pleaseAdd = false;
					this.chatIndex = r;
				}
			}
			if (pleaseAdd) {
				try {
					this.output.write("XFR 15 SB\r\n".getBytes());
					this.output.flush();
				} catch (Exception ioe) {
					System.out.println(ioe);
				}
			} else {
				this.activeChat = (msnChat) this.chats.elementAt(this.chatIndex);
				if (this.activeChat.byeReceived) {
					try {
						this.output.write("XFR 15 SB\r\n".getBytes());
						this.output.flush();
					} catch (Exception ioe) {
						System.out.println(ioe);
					}
				} else {
					this.display.setCurrent(this.activeChat);
				}
			}
		}
	}

	public void acceptAdd(String email) {
		Form acceptForm = new Form("Add Contact");
		acceptForm.setCommandListener(this);
		StringItem mainItem = new StringItem("", email + " has added you to their" + "contact list.");
		this.denyCommand = new Command("Deny", Command.ITEM, 0);
		this.acceptCommand = new Command("Accept", Command.ITEM, 1);
		acceptForm.append(mainItem);
		acceptForm.addCommand(this.denyCommand);
		acceptForm.addCommand(this.acceptCommand);
		this.display.setCurrent(acceptForm);
	}

	private String[] split(String original, String separator) {
		try {
			Vector nodes = new Vector();
			int index = original.indexOf(separator);
			while (index >= 0) {
				nodes.addElement(original.substring(0, index));
				original = original.substring(index + separator.length());
				index = original.indexOf(separator);
			}
			nodes.addElement(original);
			String[] result = new String[nodes.size()];
			if (nodes.size() > 0) {
				for (int i = 0; i < nodes.size(); ++i) {
					result[i] = (String) nodes.elementAt(i);
				}
			}
			return result;
		} catch (Exception exc) {
			this.panel.error(exc.getMessage());
			return null;
		}
	}

	// The header of a message names UTF-8
	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (Exception e) {
			return text.getBytes();
		}
	}

	private static char hexDigit(int i) {
		if (i < 10) {
			return (char) ('0' + i);
		}
		return (char) ('A' + (i - 10));
	}

	public static String URLdecode(String s) {
		StringBuffer result = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);
			if (ch == '%' && i + 2 < len) {
				char ch2 = s.charAt(i + 1);
				char ch3 = s.charAt(i + 2);
				if (Hex.isHexit(ch2) && Hex.isHexit(ch3)) {
					result.append((char) ((Hex.hexit(ch2) << 4) + Hex.hexit(ch3)));
					i += 2;
				} else {
					result.append(ch);
				}
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}

	public static String encodeURL(String s) {
		StringBuffer result = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);
			if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')) {
				if (unreservedChars.indexOf(ch) >= 0) {
					result.append(ch);
				} else {
					result.append('%');
					result.append(hexDigit((ch & 0xF0) >> 4));
					result.append(hexDigit(ch & 0x0F));
				}
			} else {
				result.append(ch);
			}
		}
		return result.toString();
	}
}
