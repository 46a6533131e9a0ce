package com.garsadex.vpn.client.service.utils.network;

import com.garsadex.vpn.client.service.setting.SettingCache;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the raw HTTP response that the native request returns: status line, headers and body.
 * The cookies it sets (TWFID and the others) go into HttpConnect's cookie list for the current gateway.
 */
public class HttpResponseParser {
    private int statusCode = -1;
    private String location;
    private int contentLength;

    public void load(byte[] response) throws IOException {
        int end = headerEnd(response);
        parseHeaders(new String(response, 0, end, StandardCharsets.ISO_8859_1));
        contentLength = response.length - Math.min(response.length, end + 4);
    }

    public String parseBody(String response) throws IOException {
        return parseHttpHeader(response);
    }

    /** Parses the header of the response and returns its body. */
    public String parseHttpHeader(String response) throws IOException {
        int end = response.indexOf("\r\n\r\n");
        if (end < 0) {
            throw new IOException("no end of HTTP header");
        }
        parseHeaders(response.substring(0, end));
        String body = response.substring(end + 4);
        contentLength = body.getBytes(StandardCharsets.UTF_8).length;
        return body;
    }

    private static int headerEnd(byte[] response) throws IOException {
        for (int i = 0; i + 3 < response.length; i++) {
            if (response[i] == '\r' && response[i + 1] == '\n' && response[i + 2] == '\r' && response[i + 3] == '\n') {
                return i;
            }
        }
        throw new IOException("no end of HTTP header");
    }

    private void parseHeaders(String header) throws IOException {
        String[] lines = header.split("\r\n");
        String[] status = lines[0].split(" ");
        if (status.length < 2 || !status[0].startsWith("HTTP/")) {
            throw new IOException("bad status line: " + lines[0]);
        }
        try {
            statusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            throw new IOException("bad status code: " + lines[0]);
        }
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = lines[i].substring(0, colon).trim();
            String value = lines[i].substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Location")) {
                location = value;
            } else if (name.equalsIgnoreCase("Set-Cookie")) {
                String pair = value.split(";")[0];
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    new HttpConnect().setCookie((String) SettingCache.getInstance().getGlobal("global_host"),
                            pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getLocation() {
        return location;
    }

    public int getContentLength() {
        return contentLength;
    }
}
