package com.altero.pugpigbolt.net.noxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads one request's line and headers from the socket. requestURI is the requested path on the
 * content server (baseURL + path); errorMessage is set instead when the request is unusable.
 */
class HTTPRequest {
    String requestURI;
    String errorMessage;

    HTTPRequest(InputStream input, String baseURL) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();
        String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
        if (parts.length < 2 || !parts[1].startsWith("/")) {
            errorMessage = "Malformed request: " + requestLine;
            return;
        }
        if (!parts[0].equals("GET") && !parts[0].equals("HEAD")) {
            errorMessage = "Unsupported method " + parts[0];
            return;
        }
        // The headers are read off the socket but not used: the downloader makes its own request.
        String header;
        do {
            header = reader.readLine();
        } while (header != null && !header.isEmpty());
        requestURI = baseURL + parts[1];
    }
}
