/*
 * Picks the charset for reading a URL connection's response from its Content-Type header, falling
 * back to a caller-supplied default.
 */
package com.eldevan.quotes.wallpaper;

import java.net.URLConnection;

final class ContentCharsetResolver {
    // Returns the charset of the Content-Type header if present, else the given
    // default.
    static String resolveCharset(URLConnection contentConnection, String defaultCharset) {
        if (contentConnection != null) {
            String charset = null;
            String contentType = contentConnection.getContentType();
            if (contentType != null) {
                // Header parameters are split on ';' and trimmed, and the first one starting with
                // "charset=" in any letter case wins: "text/html; Charset=UTF-8" yields "UTF-8".
                String[] values = contentType.split(";");
                for (String value : values) {
                    value = value.trim();
                    if (value.toLowerCase().startsWith("charset=")) {
                        charset = value.substring("charset=".length());
                        break;
                    }
                }
            }

            // An empty value such as "charset=" counts as absent, so the default is returned.
            if (charset != null && !"".equals(charset)) {
                return charset;
            }
        }

        return defaultCharset;
    }
}
