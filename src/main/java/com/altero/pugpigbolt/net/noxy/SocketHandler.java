/*
 * Serves one accepted local HTTP connection on a pool thread. run parses the request from the
 * socket and either answers at once (a 500 for an unparsable request, or the built-in favicon) or
 * asks the app downloader for the resource and returns. The downloader's callback runs
 * handleAsyncResponse, which writes the downloaded response back over the same socket with
 * rewritten cache headers, or an error page when nothing usable came back. The socket is closed
 * after a response or error is written, and logFinish reports the time since construction under
 * the handler's hex id.
 */
package com.altero.pugpigbolt.net.noxy;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.NoxyOfflineErrorHelper;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;
import okhttp3.ResponseBody;

class SocketHandler implements Runnable {
    /**
     * Null until run has parsed the input, which is why every log line checks it.
     */
    private HTTPRequest request;
    private final Socket socket;
    private final String baseURL;
    private final String id;
    private final Date started;

    SocketHandler(Socket socket, String baseURL) {
        this.socket = socket;
        this.baseURL = baseURL;
        // hashCode is not overridden here, so the id is the instance's identity hash in hex, used
        // to tie log lines together.
        id = Integer.toHexString(hashCode());
        started = new Date();
    }

    @Override
    public void run() {
        try {
            InputStream input = socket.getInputStream();
            request = new HTTPRequest(input, baseURL);
            // A parse failure gets a 500 carrying the parser's message, and the downloader is
            // never contacted.
            if (request.errorMessage != null) {
                write500(request.errorMessage);
                closeSocket();
                logFinish();
                return;
            }
            App.getLog().d("Socket %s: Request %s", id, request != null ? request.requestURI : "");

            // Favicon requests never reach the downloader; the fixed bytes go out with a cache
            // lifetime of 31536000 seconds, which is 365 days.
            if (request.requestURI.endsWith("/favicon.ico")) {
                byte[] data = WebServer.FAVICON_ICO;
                String contentLength = String.format(Locale.US, "Content-Length: %s\n", data.length);
                String headers =
                    "HTTP/1.1 200 OK\n" +
                    "Cache-Control: max-age=31536000\n" +
                    contentLength +
                    "\n";
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                response.write(headers.getBytes(StandardCharsets.UTF_8));
                response.write(data);

                OutputStream output = socket.getOutputStream();
                output.write(response.toByteArray());
                output.flush();

                closeSocket();
                logFinish();
                return;
            }
            // The same handler is passed twice to asyncResponse; compareAndSet lets only the first
            // call write to the socket, and any later call does nothing.
            final AtomicBoolean sent = new AtomicBoolean(false);
            IRunnableWith<Response> handler = new IRunnableWith<Response>() {
                @Override public void run(Response response) {
                    if (sent.compareAndSet(false, true)) {
                        handleAsyncResponse(response);
                    }
                }
            };
            // The socket is left open here; handleAsyncResponse closes it once the callback
            // arrives.
            App.getDownloader().asyncResponse(request.requestURI, 2000L, handler, handler);

        } catch (Exception e) {
            // Any failure before the hand-off closes the connection without writing a response.
            App.getLog().w("Socket %s: Failed to handle request: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
            closeSocket();
        }
    }

    private void handleAsyncResponse(Response response) {
        try {
            App.getLog().d("Socket %s: Response %s", id, response == null ? "( )" : response.code());

            // A missing response or a 504 gives a 404 "Unavailable" when the device is online,
            // otherwise the offline page from NoxyOfflineErrorHelper; the finally block still
            // closes the socket after this return.
            if (response == null || response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                if (App.getDevice().isConnected()) {
                    write404("Unavailable");
                }
                else {
                    writeFAIL();
                }
                logFinish();
                return;
            }

            StringBuilder header = new StringBuilder();
            // A 200 with message "OK" gives the status line "HTTP/1.1 200 OK".
            header.append(String.format(Locale.US, "HTTP/1.1 %s %s\n", response.code(), response.message()));

            // Content-Length and Cache-Control are not copied: the length is written again only if
            // it parses as an int, and the cache policy is replaced below. header(name) returns
            // the last value, so a header repeated upstream is written once.
            int contentLength = -1;
            for (String name : response.headers().names()) {
                if (name != null) {
                    if (name.toLowerCase().equals("content-length")) {
                        try {
                            // An unparsable value leaves contentLength at -1, so no Content-Length
                            // line is sent.
                            contentLength = Integer.parseInt(response.header(name));
                        } catch(NumberFormatException e) { }
                    } else if (!name.toLowerCase().equals("cache-control")) {
                        header.append(String.format(Locale.US, "%s: %s\n", name, response.header(name)));
                    }
                }
            }

            header.append("Cache-Control: no-cache, no-store, must-revalidate\n");
            if (contentLength != -1) {
                header.append(String.format(Locale.US, "Content-Length: %s\n", contentLength));
            }

            header.append("\n");

            ResponseBody body = response.body();
            // Nothing has been written yet, so a 500 can still be sent; the finally block then
            // closes the socket.
            if (body == null) {
                App.getLog().w("Socket %s: Failed to get response body: %s", id, request != null ? request.requestURI : "");
                write500("Failed to get response body");
                return;
            }

            OutputStream output = socket.getOutputStream();
            InputStream input = body.byteStream();

            output.write(header.toString().getBytes(StandardCharsets.UTF_8));

            try {
                int bytesRead = -1;
                int totalBytesRead = 0;
                byte[] buffer = new byte[2048];
                // Copies the body in chunks of up to 2048 bytes while counting the total.
                while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                    totalBytesRead += bytesRead;
                    output.write(buffer, 0, bytesRead);
                }
                // The check runs after the body has been written; with Content-Length 5000 and
                // 4096 bytes streamed, the IOException is caught below, logged, and the socket
                // closed.
                if (contentLength != -1 && totalBytesRead != contentLength) {
                    throw new IOException("Content-Length (" + contentLength + ") and stream length (" + totalBytesRead + ") disagree");
                }

            } finally {
                body.close();
                input.close();
            }

            output.flush();
            // The finally block still runs, closing the response and the socket.
            return;

        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to handle request: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        } finally {
            try {
                if (response != null && response.body() != null) {
                    response.close();
                }
            } catch (Exception e) {
                App.getLog().w("Socket %s: Failed to close response: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
            }
            closeSocket();
        }

        // Reached only after an exception was caught, since every other path returns inside the
        // try.
        logFinish();
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to close socket: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        }
    }

    private void logFinish() {
        // Milliseconds since construction divided by 1000, so 1500 ms logs as 1.5.
        float duration = (new Date().getTime() - started.getTime()) / 1000.0F;
        App.getLog().d("Socket %s: Duration=%ss %s", id, duration, request != null ? request.requestURI : "");
    }

    private void write500(String response) {
        write("HTTP/1.1 500 Internal Server Error", response);
    }

    private void write404(String response) {
        write("HTTP/1.1 404 Not Found", response);
    }

    private void writeFAIL() {
        NoxyOfflineErrorHelper noxyOfflineErrorHelper = new NoxyOfflineErrorHelper();

        write(noxyOfflineErrorHelper.getHeader(), noxyOfflineErrorHelper.getBody());
    }

    /**
     * Writes the header text and a newline, then the body and a newline when body is non-null;
     * failures are only logged, and callers close the socket themselves.
     */
    private void write(String header, String body) {
        App.getLog().d("Socket %s: Write error: %s %s %s", id, header.trim(), body != null ? body.trim() : "", request != null ? request.requestURI : "");

        try {
            StringBuilder response = new StringBuilder();
            response.append(header).append("\n");

            if (body != null) {
                response.append(body).append("\n");
            }

            OutputStream output = socket.getOutputStream();

            output.write(response.toString().getBytes(StandardCharsets.UTF_8));

            output.flush();
        } catch (Exception e) {
            App.getLog().w("Socket %s: Failed to write error: %s %s", id, e.getLocalizedMessage(), request != null ? request.requestURI : "");
        }
    }
}
