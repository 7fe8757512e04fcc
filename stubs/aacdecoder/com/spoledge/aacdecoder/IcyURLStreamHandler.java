/*
 * Stand-in for the AAC decoder library's handler of icy:// addresses (no registry serves that
 * library). It opens the address as plain HTTP over a socket, which also reads servers that
 * answer "ICY 200 OK" instead of an HTTP status line.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(final URL url) {
        return new URLConnection(url) {
            private InputStream input;

            @Override
            public void connect() throws IOException {
                if (input != null) {
                    return;
                }
                int port = url.getPort() == -1 ? 80 : url.getPort();
                Socket socket = new Socket(url.getHost(), port);
                String path = url.getFile().isEmpty() ? "/" : url.getFile();
                OutputStream out = socket.getOutputStream();
                out.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                input = new BufferedInputStream(socket.getInputStream());
                // skip the status line and the headers, up to the empty line
                int current, lineLength = 0;
                // Headers are dropped, so getHeaderField gives null here; the library's connection
                // keeps them.
                while ((current = input.read()) != -1) {
                    if (current == '\n') {
                        if (lineLength == 0) {
                            break;
                        }
                        lineLength = 0;
                    } else if (current != '\r') {
                        lineLength++;
                    }
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return input;
            }
        };
    }
}
