/*
 * Starts a plain HTTP server on the given host and port with the shared handlers, then shows the
 * tray icon; any failure is printed, and the method returns without showing the icon.
 */
package agu.security.app;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class LocalHttpServer {

    public static void startServer(String host, int portNumber) {
        try {
            InetSocketAddress address = new InetSocketAddress(host, portNumber);
            HttpServer server = HttpServer.create(address, 0);

            LocalHttpHandlers.createContext(server);

            // A null executor makes the server use its default implementation, which runs handlers
            // on the thread created by start().
            server.setExecutor(null);
            server.start();
            System.out.println("Starting http server. Port (" + host + ":" + portNumber + ")...");

            LocalTrayIcon.startTrayIcon();

        } catch(Exception ex) {
            System.err.println(ex.getMessage());
            System.err.println("Failed to start up server...");
        }
    }

}
