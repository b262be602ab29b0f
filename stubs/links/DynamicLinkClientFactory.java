// Stand-in for Play in-app review's ReviewManagerFactory.
package links;

import android.content.Context;

public final class DynamicLinkClientFactory {

    private DynamicLinkClientFactory() {
    }

    public static DynamicLinkClient create(Context context) {
        return new DynamicLinkClient();
    }
}
