/*
 * Each test builds a fresh ApiClient against a local server, records every listener call as a
 * short string in one blocking queue, and asserts on both those strings and the statuses the
 * server logged. The queue lets the test thread wait for calls that arrive from the client's
 * worker threads, and a short poll that returns null shows that nothing was heard. Setup resets
 * the SDK before each test, and teardown restores the Hawk time offset and stops every server the
 * test started, so no state carries into the next test.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import co.garlador.garlador.stub.SharingApiServer;
import co.garlador.garlador.stub.SharingApiServer.ReceivedRequest;

/**
 * The API client against the sharing API server's stand-in: Hawk signing and its clock-skew
 * retry, refused signatures, unreadable answers, and the retry rules of share and media uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * The client always signs with this key; a test that gives its server a different key gets
     * signatures the server refuses.
     */
    private static final String KEY = "demo:k1:secret";

    /**
     * Written from worker threads and read by the test thread, hence a thread-safe blocking queue.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    /**
     * Every server a test starts is added here, so tearDown stops it even when an assertion fails
     * midway.
     */
    private final List<AutoCloseable> servers = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        context = RuntimeEnvironment.getApplication();
        ComponentFactory.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        // The offset is static, so a test that moves it would otherwise skew the signatures of the
        // next test.
        HawkSigner.setServerTimeOffsetMs(0);
        for (AutoCloseable server : servers) {
            server.close();
        }
    }

    @Test
    public void skewedClockIsCorrectedFromTheHawkChallengeAndRetried() throws Exception {
        SharingApiServer server = stubServer(KEY);
        ApiClient client = client(KEY, server.url());
        // Shifting the offset back by one hour (3600 × 1000 ms) puts the first request's timestamp
        // far from the server's clock, which the 401 then 200 pair below depends on.
        HawkSigner.setServerTimeOffsetMs(-3600 * 1000L);

        client.uploadEvents(Collections.<ShareEvent>emptyList(), true);

        assertEquals("[401, 200]", statuses(server.await("POST", "/events", 2, 10000)));
        // After the retry the offset lies within five seconds of zero, so the hour of skew was
        // corrected, not kept.
        assertTrue(Math.abs(HawkSigner.getServerTimeOffsetMs()) < 5000);
        String referral = next();
        // The referral code is heard before the events count, so the two next() calls read them in
        // that order.
        assertTrue(referral, referral.matches("referral [A-Za-z0-9]{8}"));
        assertEquals("events sent 0", next());
    }

    @Test
    public void badSignatureIsRefusedAndNotRetried() throws Exception {
        SharingApiServer server = stubServer("demo:k1:another-secret");
        ApiClient client = client(KEY, server.url());

        client.uploadEvents(Collections.singletonList(new ShareEvent("session-started", "s1")), true);

        List<ReceivedRequest> requests = server.await("POST", "/events", 1, 10000);
        assertEquals("[401]", statuses(requests));
        // Half a second without a listener call, plus a single logged request and no stored event,
        // show that the 401 was neither retried nor counted as sent.
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(1, server.requests().size());
        assertTrue(server.events().isEmpty());
    }

    @Test
    public void unreadableAnswersAreIgnored() throws Exception {
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        garbage.createContext("/", exchange -> {
            // Truncated JSON under a 200 status makes every answer a parse failure while the
            // request itself succeeds.
            byte[] body = "{\"referralCode\": [not json".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        garbage.start();
        servers.add(() -> garbage.stop(0));
        // The port is read after start because binding to port 0 lets the system pick a free one.
        ApiClient client = client(KEY, "http://127.0.0.1:" + garbage.getAddress().getPort());

        client.uploadShare(new Share(null, null, new ReferralCode(null, "wxyz")));
        client.uploadEvents(Collections.<ShareEvent>emptyList(), true);

        // The events were taken, so they count as sent; nothing else of either answer is used.
        assertEquals("events sent 0", next());
        // Nor of a share id too short to hold a user id.
        client.handleShareUpload(ComponentFactory.getInstance().getGson().fromJson("{\"data\":{\"id\":\"abc\"}}", ShareResponse.class));
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shareUploadFailingWithAServerErrorIsSentAgainAndWithAClientErrorIsNot() throws Exception {
        SharingApiServer server = stubServer(KEY);
        ApiClient client = client(KEY, server.url());
        // Only the next shares request fails, so the client's second attempt meets a 200.
        server.failNext("/shares", 503, 1);

        client.uploadShare(new Share(null, null, new ReferralCode(null, "wxyz")));

        assertEquals("[503, 200]", statuses(server.await("POST", "/shares", 2, 10000)));
        String referral = next();
        assertEquals("shares updated [wxyz]", next());
        // The stored share id is the user id followed by the local share id; a user id ABC with
        // share wxyz would give ABCwxyz.
        String userId = referral.substring("referral ".length());
        assertEquals(userId + "wxyz", server.shares().get(0).get("id").getAsString());

        server.failNext("/shares", 400, 1);
        client.uploadShare(new Share(null, null, new ReferralCode(null, "abcd")));
        server.await("POST", "/shares", 3, 10000);
        // The 400 answer gives no listener call, and the final list of statuses shows that no
        // further attempt followed it.
        assertNull(heard.poll(500, TimeUnit.MILLISECONDS));
        assertEquals("[503, 200, 400]", statuses(server.await("POST", "/shares", 0, 0)));
    }

    private SharingApiServer stubServer(String apiKey) throws Exception {
        SharingApiServer server = SharingApiServer.start(apiKey);
        servers.add(server::stop);
        return server;
    }

    private ApiClient client(String apiKey, String url) {
        // A cache directory per URL keeps the HTTP caches of different test servers apart.
        ApiClient client = new ApiClient(ApiKey.fromString(apiKey), new AppInfo(context), url,
                "co.garlador.test", "1.0", null, null, new File(context.getCacheDir(), "http-" + url.hashCode()));
        client.setShareListener(new ShareListener() {
            @Override
            public void onReferralCode(String referralCode) {
                heard.add("referral " + referralCode);
            }

            @Override
            public void onSentShareOpened(SentShareOpenedEvent event) {
                heard.add("sent opened " + event.getReceiverUserId());
            }

            @Override
            public void onReceivedShareOpened(ReceivedShareOpenedEvent event) {
                heard.add("received opened " + event.getSenderUserId());
            }
        });
        // Each listener writes its own prefix into heard, so one queue keeps the order of calls
        // across all three listeners.
        client.setEventListener(events -> heard.add("events sent " + events.size()));
        client.setShareUpdateListener(new ShareUpdateListener() {
            @Override
            public void onSharesUpdated(List<Share> shares) {
                List<String> ids = new ArrayList<>();
                for (Share share : shares) {
                    ids.add(share.getShareId());
                }
                heard.add("shares updated " + ids);
            }

            @Override
            public void onSharesCreated(List<Share> shares) {
                heard.add("shares created " + shares.size());
            }
        });
        return client;
    }

    /**
     * Waits up to ten seconds and fails the test with a message instead of returning null.
     */
    private String next() throws InterruptedException {
        String call = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull("no listener call", call);
        return call;
    }

    private static String statuses(List<ReceivedRequest> requests) {
        List<Integer> statuses = new ArrayList<>();
        for (ReceivedRequest request : requests) {
            statuses.add(request.status);
        }
        return statuses.toString();
    }
}
