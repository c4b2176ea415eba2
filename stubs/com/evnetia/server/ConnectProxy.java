/*
 * Part of the document server stand-in: an HTTP proxy on 127.0.0.1 for the outside HTTPS services the app calls by a
 * fixed address (Administration's connection test asks https://www.howsmyssl.com/a/check). It answers CONNECT
 * host:port itself, as a TLS-inspecting proxy does: it ends the client's TLS with a certificate for that host
 * issued by the stand-in CA (ServerCertificate), which the host trusts, and hands the requests to the stand-in's
 * HTTP port, which answers them (DocumentServer.tlsCheck). Clients reach it through the host's proxy settings
 * (https.proxyHost/https.proxyPort), not through app code. Nothing is forwarded to the outside.
 */
package com.evnetia.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

final class ConnectProxy {
    private final ServerSocket listener;
    private final int target; // the stand-in's HTTP port
    private final Map<String, SSLContext> contexts = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    /** The client's TLS session of each tunnel, by the local port of its connection to the stand-in. */
    final Map<Integer, SSLSession> sessions = new ConcurrentHashMap<>();

    ConnectProxy(int port, int target) throws IOException {
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.target = target;
        start(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    open.add(client);
                    start(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    int getPort() {
        return listener.getLocalPort();
    }

    void stop() {
        close(listener);
        for (Socket s : open) {
            close(s);
        }
    }

    private void tunnel(Socket client) {
        Socket upstream = null;
        try {
            InputStream in = client.getInputStream();
            String[] request = line(in).split(" ");
            while (!line(in).isEmpty()) { // headers
            }
            OutputStream out = client.getOutputStream();
            if (request.length < 3 || !request[0].equals("CONNECT") || request[1].lastIndexOf(':') < 0) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String host = request[1].substring(0, request[1].lastIndexOf(':'));
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            SSLContext context = contexts.get(host);
            if (context == null) {
                context = ServerCertificate.context(host);
                contexts.put(host, context);
            }
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(client, host, client.getPort(), true);
            open.add(tls);
            tls.setUseClientMode(false);
            tls.startHandshake();
            upstream = new Socket(InetAddress.getLoopbackAddress(), target);
            open.add(upstream);
            sessions.put(upstream.getLocalPort(), tls.getSession());
            Socket up = upstream;
            start(() -> pump(up, tls));
            pump(tls, upstream);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // the client went away or refused the handshake
        } finally {
            if (upstream != null) {
                sessions.remove(upstream.getLocalPort());
                close(upstream);
            }
            close(client);
        }
    }

    private void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("Connection closed");
            }
            if (c != '\r') {
                b.append((char) c);
            }
        }
        return b.toString();
    }

    private void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException ignore) {
        }
        open.remove(c);
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "stand-in proxy");
        t.setDaemon(true);
        t.start();
    }
}
