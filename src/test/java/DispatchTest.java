import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Signing in against a dispatch server that hangs up in the middle of a line, in place of the stub. */
public class DispatchTest {

    @Test
    public void aServerClosingMidLineEndsTheHandshake() throws Exception {
        try (ServerSocket dispatch = new ServerSocket(1863, 50, InetAddress.getLoopbackAddress())) {
            msn app = Phone.host();
            Phone.signIn(app, "alice@example.com", "alice123", 0);
            try (Socket s = dispatch.accept()) {
                s.getInputStream().read(new byte[64]);
                s.getOutputStream().write("VER 0 MSNP8".getBytes());
            }
            Thread.sleep(500);
            assertTrue(((StringBuffer) Phone.get(Phone.get(app, "handle"), "buffer")).length() < 100);
        }
    }
}
