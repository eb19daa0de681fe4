/*
 * Robolectric unit tests for two protocol helpers. The first checks that OptionMap parses and
 * re-serialises URL-encoded option lines. The second checks that TunnelClient accepts or refuses
 * an HTTP proxy's reply.
 */
package net.syverio.vpn_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Test
    public void optionMapParsesAndSerialisesUrlEncodedValuesAndStarsEmptyOnes() {
        // Values are URL-decoded: '+' becomes a space, %3A a colon, %25 a percent sign. The last
        // line has no colon and must not make the parse throw.
        OptionMap options = OptionMap.parse("compression: true\nmessage: hello+world%3A+50%25\nno value line\n");
        assertEquals("true", options.get("compression", "*"));
        assertEquals("hello world: 50%", options.get("message", "*"));
        assertEquals("default", options.get("show-ads", "default"));
        // A value of only a space reads back as "*" whatever default is given, and must still do
        // so after the round trip below.
        options.put("empty", " ");
        assertEquals("*", options.get("empty", "default"));

        OptionMap again = OptionMap.parse(options.toString());
        assertEquals("hello world: 50%", again.get("message", "*"));
        assertEquals("*", again.get("empty", "default"));
        assertEquals("true", again.get("compression", "*"));
    }

    @Test
    public void proxyReplyOtherThan200IsRefusedWithItsReasonAndNothingAfterTheHeadIsRead() throws IOException {
        // The stream holds the reply's head followed by the tunnel's first bytes.
        // checkProxyResponse must stop at the blank line, so that "TLS" is still unread.
        InputStream accepted = stream("HTTP/1.1 200 Connection established\r\n\r\nTLS");
        TunnelClient.checkProxyResponse(accepted);
        assertEquals("TLS", new String(accepted.readAllBytes()));
        try {
            TunnelClient.checkProxyResponse(stream("HTTP/1.1 403 Forbidden\r\n\r\n"));
            fail("a 403 reply was accepted");
        } catch (IOException e) {
            // The message is the fixed prefix followed by the reason phrase that comes after the
            // status code.
            assertEquals("HTTP Proxy Error: Forbidden", e.getMessage());
        }
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }
}
