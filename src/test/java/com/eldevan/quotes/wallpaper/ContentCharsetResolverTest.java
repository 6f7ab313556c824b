/*
 * Checks that ContentCharsetResolver takes the charset parameter of a connection's content type
 * and otherwise returns the given default. The cases cover an unrelated content encoding, a
 * capitalised parameter name, an empty value, no parameter, no content type and a null connection.
 */
package com.eldevan.quotes.wallpaper;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContentCharsetResolverTest {
    private static URLConnection connection(String encoding, String type) throws Exception {
        final Map<String, String> headers = new HashMap<>();
        headers.put("content-encoding", encoding);
        headers.put("content-type", type);
        // A URLConnection that never connects and answers headers only from the map, looked up by
        // exact lower-case name.
        return new URLConnection(new URL("http://localhost/")) {
            @Override public void connect() { }

            @Override public String getHeaderField(String name) {
                return headers.get(name);
            }
        };
    }

    @Test
    public void charsetThenDefaultNeverTheContentEncoding() throws Exception {
        assertEquals("UTF-8", ContentCharsetResolver.resolveCharset(connection("gzip", "text/html; charset=UTF-8"), "d"));
        assertEquals("ISO-8859-1", ContentCharsetResolver.resolveCharset(connection(null, "text/html; Charset=ISO-8859-1"), "d"));
        assertEquals("d", ContentCharsetResolver.resolveCharset(connection(null, "text/html; charset="), "d"));
        assertEquals("d", ContentCharsetResolver.resolveCharset(connection(null, "text/html"), "d"));
        assertEquals("d", ContentCharsetResolver.resolveCharset(connection(null, null), "d"));
        assertEquals("d", ContentCharsetResolver.resolveCharset(null, "d"));
    }
}
