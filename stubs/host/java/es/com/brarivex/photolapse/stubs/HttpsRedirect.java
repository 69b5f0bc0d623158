/*
 * Stand-in (test host only) for the network route to the cloud services: https requests to
 * api.dropboxapi.com, content.dropboxapi.com and www.googleapis.com go to the local CloudServer
 * over plain http instead, so the Dropbox and Drive clients are built exactly as the app builds them.
 */
package es.com.brarivex.photolapse.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class HttpsRedirect {

    /**
     * The JVM takes one factory only, while every Robolectric sandbox loads this class again: the
     * flag and the port live in System properties, which all sandboxes share.
     */
    private static final String INSTALLED = "photolapse.stubs.https.installed";
    private static final String PORT = "photolapse.stubs.https.port";
    private static final List<String> HOSTS =
            Arrays.asList("api.dropboxapi.com", "content.dropboxapi.com", "www.googleapis.com");

    private HttpsRedirect() {
    }

    /** Sends the cloud hosts to the loopback address at this port from now on. */
    public static void install(int port) {
        synchronized (System.getProperties()) {
            System.setProperty(PORT, String.valueOf(port));
            if (System.getProperty(INSTALLED) != null) {
                return;
            }
            // Made before the factory is set, so it holds the JDK's own https handler; a URL built
            // against it as context inherits that handler.
            final URL jdkHttps;
            try {
                jdkHttps = new URL("https://localhost/");
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            final URLStreamHandler handler = new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return target(u).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return target(u).openConnection(p);
                }

                private URL target(URL u) throws MalformedURLException {
                    if (HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT))) {
                        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                                Integer.parseInt(System.getProperty(PORT)), u.getFile());
                    }
                    return new URL(jdkHttps, u.toExternalForm());
                }
            };
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // null: the JDK's handler for every other protocol
                    return "https".equalsIgnoreCase(protocol) ? handler : null;
                }
            });
            System.setProperty(INSTALLED, "true");
        }
    }
}
