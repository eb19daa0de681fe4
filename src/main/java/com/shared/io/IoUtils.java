/*
 * Blocking read helpers that throw EOFException when the stream ends early.
 */
package com.shared.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    public static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            // read may return fewer bytes than asked for, so the loop repeats until length reaches
            // zero.
            int count = stream.read(buffer, offset, length);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
            length -= count;
        }
    }

    //reads an HTTP response's head, byte by byte so that nothing after it is taken
    public static String readResponse(InputStream stream) throws IOException {
        StringBuilder response = new StringBuilder();
        while (!response.toString().endsWith("\r\n\r\n")) {
            int c = stream.read();
            if (c < 0) {
                throw new EOFException();
            }
            // Each byte becomes one char, so non-ASCII bytes are not decoded as UTF-8.
            response.append((char) c);
        }
        // Drops the closing blank line: "HTTP/1.1 200 OK\r\n\r\n" returns "HTTP/1.1 200 OK".
        return response.substring(0, response.length() - 4);
    }
}
