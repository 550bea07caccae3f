/*
 * Parses one request as lines of "name:value" ending at an empty line, and stores them in a header
 * map read through getHeader.
 */
package com.car.control.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class Request {
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * Splitting with limit 2 keeps later colons in the value: "TIPS:a:b" stores TIPS as "a:b". A
     * line without a colon throws RuntimeException, and a repeated name keeps its last value.
     */
    static Request parse(InputStream in, byte[] buf) throws IOException {
        Request req = new Request();
        Map<String, String> headers = req.headers;
        for (;;) {
            String line = readLine(in, buf);
            // A blank line ends the request; a blank first line gives an empty header map.
            if (line.equals(""))
                break;

            String[] arr = line.split(":", 2);
            if (arr.length != 2) {
                throw new RuntimeException("Bad header line:" + line);
            }
            Log.d("NetRequest", arr[0] + "=" + arr[1]);
            headers.put(arr[0], arr[1]);
        }
        return req;
    }

    /**
     * Reads bytes up to '\n', which is excluded; a carriage return before it stays in the text.
     */
    static final String readLine(InputStream in, byte[] buf) throws IOException {
        int pos = 0;
        int b;
        try {
            while (((b = in.read()) != -1) && (b != '\n')) {
                buf[pos] = (byte) b;
                pos++;
            }
            // End of stream, even partway through a line, raises IOException, and any partial line
            // is discarded.
            if (b == -1) {
                Log.d("NetRequest", "throw exception");
                throw new IOException("socket error");// like socket broken
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Logs the whole buffer for diagnosis, then rethrows the same exception.
            Log.w("NetRequest", "Header length is too large:" + e
                    + "\r\n" + new String(buf, 0, buf.length, "UTF-8") );
            throw e;
        }
        return new String(buf, 0, pos, "UTF-8");
    }

    @Override
    public String toString() { // for dumping
        StringBuffer sb = new StringBuffer(256);
        Map<String, String> headers = this.headers;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            sb.append(entry.getKey()).append(":").append(entry.getValue())
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * Returns defValue when the header is absent; present values are returned as stored,
     * untrimmed.
     */
    public String getHeader(String name, String defValue) {
        String r = headers.get(name);
        return r != null ? r : defValue;
    }
}
