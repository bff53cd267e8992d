package tr.net.lorlabex.instagramanalysis.entitygson;

/**
 * A graphql edge: the user sits under "node".
 */
public class InstagramUserWrapper {

    private InstagramUserV3 node;

    public InstagramUserV3 getNode() {
        return node;
    }
}
