/*
 * Manages the one stub API server for this JVM and talks to it over HTTP at the app's API host.
 * start reuses a server that already answers /_state/, otherwise launches stubs/ApiServer.java
 * with the running JDK's java and polls until it answers. Either way start then posts /_reset/, so
 * every caller begins from the seed data. start and stop lock the class, so concurrent calls
 * cannot launch two processes.
 */
package ir.pellafen.del;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

/**
 * Starts the API server replacement in stubs/ once for this JVM (port 80; the JVM's hosts file
 * points the app's host names here), resets its data, and reads what it holds.
 */
public class StubServer {
    private static Process process;

    public static synchronized void start() throws Exception {
        if (!answers()) {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // The server binds to whatever address this JVM resolves the API host to, so requests
            // below reach it.
            String address = InetAddress.getByName("api.app.example").getHostAddress();
            process = new ProcessBuilder(java, "stubs/ApiServer.java", "80", "stubs/seed.txt", address).inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
            // Up to 150 polls 200 ms apart, about 30 seconds; if it never answers, the reset
            // request below throws.
            for (int i = 0; i < 150 && !answers(); i++) {
                Thread.sleep(200);
            }
        }
        request("POST", "/_reset/");
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    /** What the server holds, as its /_state/ JSON. */
    public static String state() throws Exception {
        return request("GET", "/_state/");
    }

    private static boolean answers() {
        try {
            state();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.app.example" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(2000);
        // getInputStream throws for an error status as well as for a refused connection, so
        // answers() counts either as not answering.
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return output.toString("UTF-8");
        }
    }
}
