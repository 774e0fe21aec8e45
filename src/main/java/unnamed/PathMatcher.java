/*
 * One interceptor entry: requests to https://appassets.androidplatform.net/offline/... are served
 * by the handler from the app's assets.
 */
package unnamed;

public final class PathMatcher {
    public final String authority = "appassets.androidplatform.net";
    public final String path = "/offline/";
    public final AssetPathHandler handler;

    public PathMatcher(AssetPathHandler handler) {
        this.handler = handler;
    }
}
