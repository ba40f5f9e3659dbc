/*
 * Starts an HTTPS server on the given host and port, using a TLS context built from the bundled
 * server keystore, registers the shared handlers and then shows the tray icon. The keystore is
 * loaded once, when the class initializes. Errors while creating or starting the server are
 * printed and the method returns, while errors while configuring a connection end the process.
 */
package agu.security.app;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class LocalHttpsServer {

    private static LocalKeyStore ks = new LocalKeyStore("/resources/server.jks");

    public static void startServer(String host, int portNumber) {
        try {
            InetSocketAddress address = new InetSocketAddress(host, portNumber);
            HttpsServer server = HttpsServer.create(address, 0);

            SSLContext sslctx = SSLContext.getInstance("TLS");
            // Key managers supply the server certificate and trust managers come from the same
            // keystore; null keeps the default random source. If the keystore failed to load, the
            // factories are null, and the call throws into the catch below.
            sslctx.init(
                    ks.getKeyManagerFactory().getKeyManagers(),
                    ks.getTrustManagerFactory().getTrustManagers(),
                    null);

            server.setHttpsConfigurator(new HttpsConfigurator( sslctx ) {

                @Override
                public void configure( HttpsParameters params ) {

                    try {
                        SSLContext c = SSLContext.getDefault();
                        SSLEngine engine = c.createSSLEngine();

                        params.setNeedClientAuth( false );
                        params.setCipherSuites( engine.getEnabledCipherSuites() );
                        params.setProtocols( engine.getEnabledProtocols() );
                        params.setSSLParameters( c.getDefaultSSLParameters() );
                    } catch(Exception ex) {
                        System.err.println("Failed to start up server 1.3...");
                        System.err.println(ex.getMessage());
                        // Exits with status -1, stopping the whole process and not just this
                        // connection.
                        System.exit(-1);
                    }
                }
            });

            LocalHttpHandlers.createContext(server);

            server.setExecutor(null);
            server.start();
            System.out.println("Starting https server. Port (" + host + ":" + portNumber + ")...");

            LocalTrayIcon.startTrayIcon();
        } catch(Exception ex) {
            System.err.println("Failed to start up server 1.3...");
            System.err.println(ex.getMessage());
        }
    }

}
