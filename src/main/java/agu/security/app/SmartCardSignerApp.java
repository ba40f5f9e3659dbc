/*
 * Entry point that starts the HTTPS server on the loopback address at a fixed port, so only
 * clients on the same machine can connect; the version string is also shown by the tray icon.
 */
package agu.security.app;

public class SmartCardSignerApp {

    public final static String IP_HOST_ADDRES = "127.0.0.1";
    public final static int    IP_PORT_NUMBER = 27325;

    public final static String VERSAO_SOFTWARE = "1.3";

	public static final boolean DEBUG = false;
	
    public static void main(String[] args) {

        LocalHttpsServer.startServer(IP_HOST_ADDRES, IP_PORT_NUMBER);

    }

}
