package tr.net.lorlabex.instagramanalysis;

import org.junit.rules.ExternalResource;

import standin.InstagramServer;

/** Runs the Instagram stand-in around each test, on a fresh app. */
public class StandIn extends ExternalResource {

    private InstagramServer server;

    public InstagramServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = Browser.startStandIn();
    }

    @Override
    protected void after() {
        server.stop();
    }
}
