package stubs.server;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server once per test JVM, before the app of the first test starts, and
 * makes one request to it there, so that the JDK's TLS classes are set up before Robolectric
 * adds its own security providers.
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://assets.example/").openConnection();
        connection.getResponseCode();
        connection.disconnect();
    }
}
