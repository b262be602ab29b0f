// Stand-in for Play in-app review's ReviewException: the failure of a review-flow task.
package links;

public class DynamicLinkError extends Exception {
    private final int errorCode;

    public DynamicLinkError(int errorCode) {
        super("Review flow error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
