/*
 * Stand-in for the servers that Q-MSN talks to and that can't be had: a small MSNP8 server
 * (dispatch on port 1863, notification server, switchboard), the Passport nexus and login
 * pages over https (port 443) and the maker's licence server over http (port 80), which
 * refuses every code request and every code. Accounts, their lists and the client id and key
 * come from the data file given as the first argument. stubs/hosts points the host names at
 * this machine; stubs/passport.jks holds the certificate for the Passport host names.
 *
 * Run: java stubs/server/MsnStub.java stubs/accounts.txt stubs/passport.jks
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MsnStub {

    static final int FL = 1, AL = 2, BL = 4, RL = 8;

    static class Account {
        String email, password, nick;
        Map<String, Integer> lists = new LinkedHashMap<>();
        int version;
        Ns online;      // the notification connection, once signed in
        String status;  // null until the first CHG
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> tickets = new HashMap<>();
    final Map<String, Object[]> cookies = new HashMap<>(); // cookie -> {email, session or null}
    final Map<String, List<Sb>> sessions = new HashMap<>();
    final List<String> licenceRequests = new Vector<>();
    String clientId, clientKey;
    final InetAddress here = InetAddress.getLoopbackAddress();
    ServerSocket ns, sb;
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/accounts.txt", args.length > 1 ? args[1] : "stubs/passport.jks");
        System.out.println("MsnStub ready");
    }

    public static MsnStub start(String data, String keyStore) throws Exception {
        MsnStub stub = new MsnStub();
        stub.load(data);
        stub.ns = new ServerSocket(0, 50, stub.here);
        stub.sb = new ServerSocket(0, 50, stub.here);
        ServerSocket dispatch = new ServerSocket(1863, 50, stub.here);
        stub.accept(dispatch, s -> stub.new Dispatch(s));
        stub.accept(stub.ns, s -> stub.new Ns(s));
        stub.accept(stub.sb, s -> stub.new Sb(s));
        stub.startHttp(keyStore);
        return stub;
    }

    // Lines: "client-id ID", "client-key KEY", or "email password nick contact=lists ..."
    void load(String file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].isEmpty() || f[0].startsWith("#")) continue;
                if (f[0].equals("client-id")) { clientId = f[1]; continue; }
                if (f[0].equals("client-key")) { clientKey = f[1]; continue; }
                Account a = new Account();
                a.email = f[0]; a.password = f[1]; a.nick = f[2];
                for (int i = 3; i < f.length; i++) {
                    String[] kv = f[i].split("=");
                    a.lists.put(kv[0], Integer.parseInt(kv[1]));
                }
                accounts.put(a.email, a);
            }
        }
    }

    interface Handler { Conn make(Socket s) throws IOException; }

    void accept(ServerSocket server, Handler handler) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread c = new Thread(handler.make(server.accept()));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** One client connection, read line by line; a MSG or QRY payload follows its line. */
    abstract class Conn implements Runnable {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        String email;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        synchronized void send(String text) {
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) { close(); }
        }

        void line(String text) { send(text + "\r\n"); }

        String readLine() throws IOException {
            StringBuilder s = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return null;
                if (c != '\r') s.append((char) c);
            }
            return s.toString();
        }

        String readPayload(int length) throws IOException {
            byte[] b = in.readNBytes(length);
            return new String(b, StandardCharsets.UTF_8);
        }

        void close() {
            try { socket.close(); } catch (IOException e) { }
        }

        public void run() {
            try {
                for (String line; (line = readLine()) != null; ) {
                    String[] f = line.split(" ");
                    synchronized (MsnStub.this) {
                        if (!command(f, line)) break;
                    }
                }
            } catch (Exception e) {
                System.out.println("MsnStub: " + e);
            }
            close();
            synchronized (MsnStub.this) { closed(); }
        }

        // False ends the connection
        abstract boolean command(String[] f, String line) throws IOException;

        void closed() { }
    }

    boolean versions(Conn c, String[] f) {
        // Answers every VER with MSNP8 CVR0 whatever versions the client offered, whereas a real
        // server picks one from the client's list and answers 0 when it supports none.
        if (f[0].equals("VER")) c.line("VER " + f[1] + " MSNP8 CVR0");
        else if (f[0].equals("CVR")) c.line("CVR " + f[1] + " 5.0.0544 5.0.0544 5.0.0544 http://download http://download");
        else return false;
        return true;
    }

    class Dispatch extends Conn {
        Dispatch(Socket s) throws IOException { super(s); }

        boolean command(String[] f, String line) {
            if (versions(this, f)) return true;
            if (f[0].equals("USR")) {
                String address = here.getHostAddress() + ":" + ns.getLocalPort();
                line("XFR " + f[1] + " NS " + address + " 0 " + here.getHostAddress() + ":1863");
            }
            return !f[0].equals("OUT");
        }
    }

    class Ns extends Conn {
        Account me;
        String challenge; // sent once, after the first CHG

        Ns(Socket s) throws IOException { super(s); }

        boolean command(String[] f, String line) throws IOException {
            if (versions(this, f)) return true;
            String cmd = f[0], trid = f.length > 1 ? f[1] : "0";
            if (cmd.equals("USR") && f[3].equals("I")) {
                email = f[4];
                line("USR " + trid + " TWN S lc=1033,id=507,tw=40,fs=1,ru=http%3A%2F%2Fmessenger%2Emsn%2Ecom,ct=" + System.currentTimeMillis() / 1000 + ",kpp=1,kv=5,ver=2.1.0173.1,tpf=" + hex(16));
            } else if (cmd.equals("USR") && f[3].equals("S")) {
                Account a = accounts.get(email);
                if (a == null || !email.equals(tickets.remove(f[4]))) {
                    line("911 " + trid);
                    return false;
                }
                if (a.online != null) {
                    a.online.line("OUT OTH");
                    a.online.me = null;
                    a.online.close();
                }
                me = a;
                a.online = this;
                a.status = null;
                // The USR OK is the whole reply here; a real MSNP8 notification server follows it
                // with an initial profile MSG from Hotmail.
                line("USR " + trid + " OK " + a.email + " " + a.nick + " 1 0");
            } else if (me == null) {
                return false;
            } else if (cmd.equals("SYN")) {
                // Sends only LST lines and reports zero groups, whereas a real MSNP8 server also
                // sends GTC, BLP and LSG lines and adds group ids to forward-list LST lines.
                line("SYN " + trid + " " + me.version + " " + me.lists.size() + " 0");
                for (Map.Entry<String, Integer> e : me.lists.entrySet())
                    line("LST " + e.getKey() + " " + nick(e.getKey()) + " " + e.getValue());
            } else if (cmd.equals("CHG")) {
                me.status = f[2];
                line(line);
                for (Map.Entry<String, Integer> e : me.lists.entrySet()) {
                    Account c = accounts.get(e.getKey());
                    if ((e.getValue() & FL) != 0 && c != null && visible(c, me))
                        line("ILN " + trid + " " + c.status + " " + c.email + " " + c.nick);
                }
                tellWatchers(me);
                if (challenge == null) {
                    challenge = String.valueOf(Math.abs(random.nextLong()));
                    line("CHL 0 " + challenge);
                }
            } else if (cmd.equals("QRY")) {
                String answer = readPayload(Integer.parseInt(f[3]));
                if (!f[2].equals(clientId) || !answer.equals(hex(md5(challenge + clientKey)))) return false;
                line("QRY " + trid);
            } else if (cmd.equals("REA")) {
                me.nick = f[3];
                line(line);
                tellWatchers(me);
            } else if (cmd.equals("ADD")) {
                String list = f[2], who = f[3];
                Account c = accounts.get(who);
                if (c == null) {
                    line("205 " + trid);
                    return true;
                }
                change(me, who, bit(list), true);
                line("ADD " + trid + " " + list + " " + me.version + " " + who + " " + c.nick);
                if (list.equals("FL")) {
                    change(c, me.email, RL, true);
                    if (c.online != null) c.online.line("ADD 0 RL " + c.version + " " + me.email + " " + me.nick);
                    if (visible(c, me)) line("ILN " + trid + " " + c.status + " " + c.email + " " + c.nick);
                }
                if (list.equals("BL")) tellWatchers(me);
            } else if (cmd.equals("REM")) {
                String list = f[2], who = f[3];
                change(me, who, bit(list), false);
                line("REM " + trid + " " + list + " " + me.version + " " + who);
                Account c = accounts.get(who);
                if (list.equals("FL") && c != null) {
                    change(c, me.email, RL, false);
                    if (c.online != null) c.online.line("REM 0 RL " + c.version + " " + me.email);
                }
                if (list.equals("BL")) tellWatchers(me);
            } else if (cmd.equals("XFR")) {
                String cookie = hex(8);
                cookies.put(cookie, new Object[] { me.email, null });
                line("XFR " + trid + " SB " + here.getHostAddress() + ":" + sb.getLocalPort() + " CKI " + cookie);
            } else if (cmd.equals("OUT")) {
                return false;
            }
            return true;
        }

        void closed() {
            if (me != null && me.online == this) {
                me.online = null;
                me.status = null;
                tellWatchers(me);
            }
        }
    }

    static int bit(String list) {
        return list.equals("FL") ? FL : list.equals("AL") ? AL : list.equals("BL") ? BL : RL;
    }

    void change(Account a, String who, int bit, boolean add) {
        int lists = a.lists.getOrDefault(who, 0);
        lists = add ? lists | bit : lists & ~bit;
        if (lists == 0) a.lists.remove(who);
        else a.lists.put(who, lists);
        a.version++;
    }

    String nick(String email) {
        Account a = accounts.get(email);
        return a == null ? email : a.nick;
    }

    // Whether watcher sees account a online: signed in, not hidden, and not on a's BL
    boolean visible(Account a, Account watcher) {
        return a.online != null && a.status != null && !a.status.equals("HDN")
            && (a.lists.getOrDefault(watcher.email, 0) & BL) == 0;
    }

    // NLN, or FLN when a can't be seen, to each signed-in user who has a on the FL
    void tellWatchers(Account a) {
        for (Account w : accounts.values()) {
            if (w == a || w.online == null || w.status == null || (w.lists.getOrDefault(a.email, 0) & FL) == 0) continue;
            if (visible(a, w)) w.online.line("NLN " + a.status + " " + a.email + " " + a.nick);
            else w.online.line("FLN " + a.email);
        }
    }

    class Sb extends Conn {
        String session, nick;

        Sb(Socket s) throws IOException { super(s); }

        boolean command(String[] f, String line) throws IOException {
            String cmd = f[0], trid = f.length > 1 ? f[1] : "0";
            if (cmd.equals("USR") || cmd.equals("ANS")) {
                Object[] c = cookies.remove(f[3]);
                if (c == null || !c[0].equals(f[2])) {
                    line("911 " + trid);
                    return false;
                }
                email = f[2];
                nick = nick(email);
                if (cmd.equals("USR")) {
                    session = hex(4);
                    sessions.put(session, new ArrayList<>());
                    sessions.get(session).add(this);
                    line("USR " + trid + " OK " + email + " " + nick);
                    return true;
                }
                session = (String) c[1];
                List<Sb> others = sessions.get(session);
                if (others == null) return false;
                int i = 1;
                for (Sb o : others) line("IRO " + trid + " " + i++ + " " + others.size() + " " + o.email + " " + o.nick);
                line("ANS " + trid + " OK");
                for (Sb o : others) o.line("JOI " + email + " " + nick);
                others.add(this);
            } else if (session == null) {
                return false;
            } else if (cmd.equals("CAL")) {
                Account callee = accounts.get(f[2]);
                if (callee == null || !visible(callee, accounts.get(email))) {
                    line("217 " + trid);
                    return true;
                }
                String cookie = hex(8);
                cookies.put(cookie, new Object[] { callee.email, session });
                line("CAL " + trid + " RINGING " + session);
                callee.online.line("RNG " + session + " " + here.getHostAddress() + ":" + sb.getLocalPort() + " CKI " + cookie + " " + email + " " + nick);
            } else if (cmd.equals("MSG")) {
                String payload = readPayload(Integer.parseInt(f[3]));
                int length = payload.getBytes(StandardCharsets.UTF_8).length;
                for (Sb o : sessions.get(session))
                    if (o != this) o.send("MSG " + email + " " + nick + " " + length + "\r\n" + payload);
            } else if (cmd.equals("OUT")) {
                return false;
            }
            return true;
        }

        void closed() {
            List<Sb> members = session == null ? null : sessions.get(session);
            if (members == null) return;
            members.remove(this);
            for (Sb o : members) o.line("BYE " + email);
            if (members.isEmpty()) sessions.remove(session);
        }
    }

    static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    void startHttp(String keyStore) throws Exception {
        HttpServer licence = HttpServer.create(new InetSocketAddress(here, 80), 0);
        licence.createContext("/", x -> {
            licenceRequests.add(x.getRequestURI().toString());
            reply(x, 403, "REFUSED");
        });
        licence.start();

        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer passport = HttpsServer.create(new InetSocketAddress(here, 443), 0);
        passport.setHttpsConfigurator(new HttpsConfigurator(ssl));
        passport.createContext("/rdr/pprdr.asp", x -> {
            x.getResponseHeaders().add("PassportURLs", "DARealm=Passport.Net,DALogin=login.passport.com/login2.srf,DAReg=login.passport.com/reg.srf");
            reply(x, 200, "");
        });
        passport.createContext("/login2.srf", x -> {
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            String email = field(auth, "sign-in="), password = field(auth, "pwd=");
            Account a = accounts.get(email);
            synchronized (this) {
                if (a != null && a.password.equals(password)) {
                    String ticket = "t=" + hex(16) + "&p=" + hex(16);
                    tickets.put(ticket, email);
                    x.getResponseHeaders().add("Authentication-Info", "Passport1.4 da-status=success,tname=MSPAuth,from-PP='" + ticket + "',ru=http://messenger.msn.com");
                    reply(x, 200, "");
                    return;
                }
            }
            // A failed login is a bare 401, whereas the real Passport login server also sends a
            // WWW-Authenticate header carrying da-status=failed.
            reply(x, 401, "");
        });
        passport.start();
    }

    static String field(String header, String name) {
        int start = header.indexOf(name);
        if (start < 0) return "";
        start += name.length();
        int end = header.indexOf(',', start);
        return header.substring(start, end < 0 ? header.length() : end);
    }

    static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head && b.length > 0) x.getResponseBody().write(b);
        x.close();
    }
}
