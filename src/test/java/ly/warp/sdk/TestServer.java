package ly.warp.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.models.CampaignList;
import ly.warp.sdk.io.models.CouponList;
import ly.warp.sdk.io.request.WarplyConsumerRequest;
import ly.warp.sdk.io.request.WarplyGetCampaignsRequest;
import ly.warp.sdk.io.request.WarplyLoginRequest;
import ly.warp.sdk.io.request.WarplyUserCouponsRequest;
import ly.warp.sdk.stubserver.StandInServer;
import ly.warp.sdk.utils.managers.WarplyManager;

/**
 * Test helper: starts the stand-in server (stubs/server) once per JVM on the port that the build passes in
 * {@code stub.port} (the port src/test/assets/warply.properties points BaseURL at), and waits for answers
 * that the SDK hands to Robolectric's paused main looper; also the calls that set up the seed account's data.
 */
public final class TestServer {

    private static final long TIMEOUT_MS = 10000;
    private static StandInServer sServer;

    private TestServer() {
    }

    /** The stand-in server, started on the first call; tests call {@code reset()} on it for a fresh seed. */
    public static synchronized StandInServer server() {
        if (sServer == null) {
            // Reads the port from the "stub.port" system property and falls back to 18080. A value
            // that is not a number fails here with NumberFormatException.
            sServer = StandInServer.start(Integer.parseInt(System.getProperty("stub.port", "18080")));
            // sServer is static and only set once under the class lock, so one server serves every
            // test in the JVM and stops when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(sServer::stop));
        }
        return sServer;
    }

    /** Idles the main looper until {@code done} holds; AssertionError after 10 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // The SDK's answers wait on the paused main looper until it is idled. The looper must
            // run before each check, or done could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The deadline is checked only after an idle and a check. A condition that already
            // holds returns even after the 10 s have passed.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + TIMEOUT_MS + " ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the runner still sees the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted");
            }
        }
    }

    /** Sends a WarplyManager call and waits for its answer; a failure ends the test. */
    public static <T> T call(Consumer<CallbackReceiver<T>> send) {
        AtomicReference<T> answer = new AtomicReference<>();
        send.accept(new CallbackReceiver<T>() {
            @Override
            public void onSuccess(T result) {
                answer.set(result);
            }

            @Override
            public void onFailure(int errorCode) {
                // The error is thrown from whichever thread delivers the failure. It only ends the
                // test if that thread is the one idling in await.
                throw new AssertionError("call failed with " + errorCode);
            }
        });
        // A null success result never counts as an answer, so a call that succeeds with null times
        // out after 10 s.
        await(() -> answer.get() != null);
        return answer.get();
    }

    /** Signs the seed account (stubs/server/seed.json) in through WarplyManager.login. */
    public static void signIn() {
        JSONObject login = call(r -> WarplyManager.login(new WarplyLoginRequest().setId("user@example.com").setPassword("secret"), r));
        // Only status 1 counts as signed in. A missing status reads as 0 through optInt and fails.
        if (login.optInt("status") != 1) throw new AssertionError("login answered " + login);
    }

    /** The consumer, the coupons with their couponsets and the campaigns, into WarplyManagerHelper's caches. */
    public static void fetchUserData() {
        // The type witness is needed because an implicitly typed lambda gives no T. Without it, r
        // would be CallbackReceiver<Object>. The model Consumer is spelled out because
        // java.util.function.Consumer is imported.
        TestServer.<ly.warp.sdk.io.models.Consumer>call(r -> WarplyManager.getConsumer(new WarplyConsumerRequest(), r));
        TestServer.<CouponList>call(r -> WarplyManager.getUserCouponsWithCouponsets(new WarplyUserCouponsRequest(), r));
        TestServer.<CampaignList>call(r -> WarplyManager.getCampaigns(new WarplyGetCampaignsRequest().setLanguage("en"), r));
    }
}
