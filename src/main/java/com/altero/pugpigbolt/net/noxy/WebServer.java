/*
 * Runs a small HTTP server bound to the local host address on its own thread, passing each
 * accepted connection, with the remote base URL, to a SocketHandler in a thread pool. startServer
 * launches run and blocks on a latch until run has either published localBaseURL or given up
 * binding, so the URL can be read as soon as it returns. stopServer clears the flag that the
 * accept loop checks.
 */
package com.altero.pugpigbolt.net.noxy;

import android.util.Base64;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebServer implements Runnable {
    /**
     * Bytes that SocketHandler returns for any path ending in /favicon.ico, decoded once when the
     * class loads.
     */
    static final byte[] FAVICON_ICO = Base64.decode(
        "AAABAAEAEBACAAEAAQCwAAAAFgAAACgAAAAQAAAAIAAAAAEAAQAAAAAAgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA////" +
        "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD//wAA" +
        "//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA//8AAP//AAD//wAA",
        Base64.NO_WRAP
    );

    /**
     * The requested port; run overwrites it with the system-chosen port when the requested one
     * cannot be bound.
     */
    public int port;
    private String localBaseURL;
    private AtomicBoolean serverRunning = new AtomicBoolean();
    /**
     * Counted down exactly once per run, on whichever path run leaves setup by.
     */
    private CountDownLatch serverStarted = new CountDownLatch(1);
    private final String remoteBaseURL;

    public WebServer(int port, String remoteBaseURL) {
        this.port = port;
        this.remoteBaseURL = remoteBaseURL;
    }

    @Override
    public void run() {
        InetAddress address = null;
        try {
            address = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            App.getLog().d("Web Server couldn't find localhost...");
        }

        if(address == null) {
            serverStarted.countDown();
            return;
        }

        ServerSocket serverSocket = null;
        try {
            // Tries the requested port with a backlog of 50; port 0 below asks the system for any
            // free port, and that number is stored back in port.
            serverSocket = new ServerSocket(port, 50, address);
        } catch (IOException e) {
            App.getLog().d("Web Server couldn't bind port %d: %s", port, e);
        }

        if (serverSocket == null) {
            try {
                serverSocket = new ServerSocket(0, 50, address);
                port = serverSocket.getLocalPort();
            } catch (IOException e) {
                App.getLog().d("Web Server couldn't bind any free port: %s", e);
            }
        }

        if(serverSocket == null) {
            serverStarted.countDown();
            return;
        }

        try {
            LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();

            // With an unbounded queue the pool keeps poolSize threads and queues further
            // connections instead of growing toward poolSize * 16; on 4 processors, 4 connections
            // are served at once.
            int poolSize = Runtime.getRuntime().availableProcessors();

            final ThreadPoolExecutor pool = new ThreadPoolExecutor(poolSize, poolSize * 16, 1L, TimeUnit.SECONDS, queue);

            synchronized (this) {
                localBaseURL = String.format(Locale.US, "http://%s:%s", "localhost", port);
            }

            App.getLog().i("Listening for %s/* (pool %s)", localBaseURL, poolSize);

            // startServer waits on this latch. On success it is counted down only after localBaseURL
            // is set.
            serverStarted.countDown();

            // The flag is read only after accept returns, so after stopServer the loop ends once
            // one more connection has been accepted and queued.
            while (serverRunning.get()) {
                try {
                    pool.execute(new SocketHandler(serverSocket.accept(), remoteBaseURL));
                } catch (Exception e) {
                    App.getLog().w("Failed to handle socket: %s", e.getLocalizedMessage());
                }
            }
            // Connections already accepted are still served; the workers end after them.
            pool.shutdown();
        } catch(Exception e) {
            App.getLog().w("Failed to bind to socket: %s", e.getLocalizedMessage());
        } finally {
            // Frees the port once the server has stopped.
            try {
                serverSocket.close();
            } catch (IOException e) { }
        }
    }

    public String getLocalBaseURL() {
        return localBaseURL;
    }

    public WebServer startServer() {
        // Set before the thread starts so the accept loop's first check sees true.
        serverRunning.set(true);

        Thread webServerThread = new Thread(this);
        webServerThread.start();

        // Waiting again after an interrupt keeps the server from being returned before its URL
        // exists, or before run has given up without one.
        for (;;) {
            App.getLog().w("Waiting for web server startup");
            try {
                serverStarted.await();
            } catch (InterruptedException e) {
                App.getLog().w("Web server startup interrupted: %s", e.getLocalizedMessage());
            }
            synchronized (this) {
                // A zero count also covers the failure paths, where the URL stays null; the server
                // is returned either way, so callers should check getLocalBaseURL.
                if (getLocalBaseURL() != null || serverStarted.getCount() == 0) {
                    break;
                }
            }
        }

        App.getLog().w("Web server started");

        return this;
    }

    public void stopServer() {
        // Only clears the flag; it neither closes the listening socket nor waits for run to
        // finish.
        serverRunning.set(false);
    }
}
