package co.garlador.garlador;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.garlador.garlador.stub.SharingApiServer;

/**
 * The build's first check: start builds the one SDK instance and a second start reuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class GarladorStartTest {
    private SharingApiServer server;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = SharingApiServer.start("demo:k1:secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startBuildsOneInstance() {
        Application app = RuntimeEnvironment.getApplication();
        GarladorConfig config = new GarladorConfig().apiUrl(server.url());

        Garlador garlador = Garlador.start(app, "demo:k1:secret", config);

        assertNotNull(garlador);
        assertSame(garlador, Garlador.getInstance());
        assertSame(garlador, Garlador.start(app, "demo:k1:secret", config));
    }
}
