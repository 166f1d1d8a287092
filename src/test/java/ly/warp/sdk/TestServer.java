package ly.warp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import ly.warp.sdk.stubserver.StandInServer;

/**
 * Test helper: starts the stand-in server (stubs/server) once per JVM on the port that the build passes in
 * {@code stub.port} (the port src/test/assets/warply.properties points BaseURL at), and waits for answers
 * that the SDK hands to Robolectric's paused main looper.
 */
public final class TestServer {

    private static final long TIMEOUT_MS = 10000;
    private static StandInServer sServer;

    private TestServer() {
    }

    /** The stand-in server, started on the first call; tests call {@code reset()} on it for a fresh seed. */
    public static synchronized StandInServer server() {
        if (sServer == null) {
            sServer = StandInServer.start(Integer.parseInt(System.getProperty("stub.port", "18080")));
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::stop));
        }
        return sServer;
    }

    /** Idles the main looper until {@code done} holds; AssertionError after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + TIMEOUT_MS + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted");
            }
        }
    }
}
