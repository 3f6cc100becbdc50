/*
 * Plays another user of the stub network over plain sockets. A daemon thread reads each connection
 * byte by byte into lines. For a MSG line it also reads the byte count given in the last field and
 * adds that payload after CRLF, and it adds CLOSED when the stream ends. signIn goes through the
 * sign-in steps: the dispatch server hands over a notification server, whose challenge goes with
 * the password to the HTTPS login, and the ticket that comes back completes USR before the status
 * is set. expect scans forward from its last match, so each line is returned once at most.
 */
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/** Another user of the stub network, on a plain socket; a MSG line carries its payload after CRLF. */
class Peer {

    final Socket socket;
    final OutputStream out;
    final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index just past the last line that expect returned; earlier lines are never matched again.
     */
    int seen = 0;

    Peer(String address) throws IOException {
        String[] hostPort = address.split(":");
        socket = new Socket(hostPort[0], Integer.parseInt(hostPort[1].trim()));
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(() -> {
            try {
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    // Each byte becomes one char, so command lines are read as single-byte text,
                    // while MSG payloads below are decoded as UTF-8.
                    if (c != '\n') { line.append((char) c); continue; }
                    String text = line.toString().trim();
                    if (text.startsWith("MSG")) {
                        String[] f = text.split(" ");
                        // The last field of a MSG line is the payload length in bytes; exactly
                        // that many are read before the next line starts.
                        text += "\r\n" + new String(in.readNBytes(Integer.parseInt(f[f.length - 1])), StandardCharsets.UTF_8);
                    }
                    lines.add(text);
                    line.setLength(0);
                }
            } catch (IOException e) { }
            // Marks the end of the stream, whether it was closed or failed.
            lines.add("CLOSED");
        });
        reader.setDaemon(true);
        reader.start();
    }

    static Peer signIn(String email, String password, String status) throws Exception {
        Peer dispatch = new Peer("messenger.hotmail.com:1863");
        dispatch.send("USR 3 TWN I " + email);
        // Field 3 of the XFR reply is the host:port of the server to continue on.
        Peer ns = new Peer(dispatch.expect("XFR").split(" ")[3]);
        dispatch.socket.close();
        ns.send("USR 3 TWN I " + email);
        // Field 4 of the challenge line is passed to the login request.
        String challenge = ns.expect("USR 3 TWN S").split(" ")[4];
        HttpsURLConnection login = (HttpsURLConnection) new URL("https://login.passport.com/login2.srf").openConnection();
        login.setRequestProperty("Authorization", "Passport1.4 OrgVerb=GET,sign-in=" + email + ",pwd=" + password + "," + challenge);
        // The ticket is the text between the first pair of single quotes in Authentication-Info.
        ns.send("USR 4 TWN S " + login.getHeaderField("Authentication-Info").split("'")[1]);
        ns.expect("USR 4 OK");
        ns.send("SYN 1 0");
        ns.send("CHG 2 " + status + " 0");
        // Waits for the CHL line before the Peer is handed back.
        ns.expect("CHL");
        return ns;
    }

    void send(String text) throws IOException {
        // MSG text is sent as given because it already holds its payload after CRLF; other
        // commands get CRLF added.
        out.write((text + (text.startsWith("MSG") ? "" : "\r\n")).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** The next line, after those already expected, that starts with prefix. */
    String expect(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            for (int i = seen; i < lines.size(); i++) {
                if (lines.get(i).startsWith(prefix)) {
                    seen = i + 1;
                    return lines.get(i);
                }
            }
            // After 10 seconds without a match the assertion fails and lists every line read.
            assertTrue("no " + prefix + " in " + lines, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
