/*
 * Starts an embedded Jetty server that serves the web application packaged in the same archive as
 * this class, at a port and context path taken from the command line, from the PORT environment
 * variable when VCAP_APPLICATION is set, or otherwise from the defaults. main settles the static
 * port and path fields first, and start then reads them for the connector, the context and the
 * browser URL. Once started, it opens the page in the desktop browser where supported and blocks
 * until the server stops.
 */
import java.awt.Desktop;
import java.net.URI;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public final class Launcher {

    private static final int DEFAULT_PORT = 8080;
    private static final int ERROR_EXIT_STATUS = 100;

    private static int port = DEFAULT_PORT;
    private static String path = "/mancenter";

    private Launcher() {
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            if (args[0].equals("--help") || args[0].equals("-help")) {
                printHelpAndExit();
            } else if (args.length == 2) {
                // A non-numeric port makes parseInt throw out of main before the server is built.
                port = Integer.parseInt(args[0]);
                path = args[1];
                // A leading slash is added when missing, so "mc" becomes "/mc".
                path = path.charAt(0) == '/' ? path : "/" + path;
            } else {
                printHelpAndExit();
            }
        } else if (System.getenv("VCAP_APPLICATION") != null) {
            port = Integer.parseInt(System.getenv("PORT"));
            path = "/";
        }
        start();
    }

    private static void printHelpAndExit() {
        System.out.println("Usage: java -jar mancenter-<version>.war [port] [path]");
        System.exit(-1);
    }

    private static void start() {
        System.out.println("Hazelcast Management Center starting on port " + port + " at path : " + path);

        Server webServer = new Server();

        Connector connector = new SelectChannelConnector();
        // One hour is 3,600,000 ms, which fits in an int.
        connector.setMaxIdleTime((int) TimeUnit.HOURS.toMillis(1));
        connector.setPort(port);
        webServer.setConnectors(new Connector[]{connector});

        WebAppContext webapp = new WebAppContext();
        webapp.setServer(webServer);
        webapp.setContextPath(path);
        ProtectionDomain protectionDomain = Launcher.class.getProtectionDomain();
        URL location = protectionDomain.getCodeSource().getLocation();
        // The code source location is the archive holding this class, so the running war serves
        // itself as the webapp.
        webapp.setWar(location.toExternalForm());
        webServer.setHandler(webapp);
        try {
            webServer.start();
            System.out.println("Hazelcast Management Center successfully started");
            if (Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(new URI("http://localhost:" + port + path));
                } catch (Exception e) {
                    System.out.println("Error while starting Browser : " + e.getMessage());
                }
            }
            // Blocks the main thread until the server stops, keeping the process alive.
            webServer.join();
        } catch (Exception e) {
            System.out.println("Error while starting Hazelcast Management Center : " + e.getMessage());
            System.exit(ERROR_EXIT_STATUS);
        }
    }

}
