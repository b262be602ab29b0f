// Stand-in for the picker library's FilePickerBuilder (scrambled names: b.a = getInstance,
// d = setMaxCount, c = setActivityTheme, e = sortDocumentsBy, b = pickPhoto, a = pickFile).
// It has no picker screens of its own: it starts the system's ACTION_GET_CONTENT chooser for
// result with the library's request codes (233 photos, 234 documents) and carries the max count,
// theme and sort order as extras. The answer comes back to onActivityResult as the library gives
// it: the chosen file paths as a String array list under SELECTED_PHOTOS / SELECTED_DOCS.
package t2;

import android.app.Activity;
import android.content.Intent;

import z2.b_2;

public class a_2 {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final String KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";
    public static final String EXTRA_MAX_COUNT = "EXTRA_PICKER_MAX_COUNT";
    public static final String EXTRA_THEME = "EXTRA_PICKER_THEME";
    public static final String EXTRA_SORT = "EXTRA_PICKER_SORT";

    private int maxCount = 9;
    private int themeResId;
    private b_2 sortType;

    /** The builder's companion object: a() hands out a fresh builder. */
    public static final class b {
        private b() {
        }

        public static a_2 a() {
            return new a_2();
        }
    }

    private a_2() {
    }

    /** setMaxCount */
    public a_2 d(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    /** setActivityTheme */
    public a_2 c(int themeResId) {
        this.themeResId = themeResId;
        return this;
    }

    /** sortDocumentsBy */
    public a_2 e(b_2 sortType) {
        this.sortType = sortType;
        return this;
    }

    /** pickPhoto: answers to requestCode 233 with SELECTED_PHOTOS. */
    public void b(Activity activity) {
        activity.startActivityForResult(buildIntent("image/*"), REQUEST_CODE_PHOTO);
    }

    /** pickFile: answers to requestCode 234 with SELECTED_DOCS. */
    public void a(Activity activity) {
        activity.startActivityForResult(buildIntent("*/*"), REQUEST_CODE_DOC);
    }

    private Intent buildIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        if (maxCount > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_THEME, themeResId);
        if (sortType != null) {
            intent.putExtra(EXTRA_SORT, sortType.name());
        }
        return intent;
    }
}
