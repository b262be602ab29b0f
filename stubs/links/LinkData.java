// Stand-in for Play in-app review's ReviewInfo: the opaque token handed from requestLinkData
// (requestReviewFlow) to launch (launchReviewFlow). There is no store here, so it carries nothing.
package links;

public final class LinkData {

    LinkData() {
    }
}
