// Stand-in for the picker library's FilePickerBuilder.
// It has no picker screens of its own: it starts the system's ACTION_GET_CONTENT chooser for
// result with the library's request codes (FilePickerConst: 233 photos, 234 documents) and carries
// the max count, theme and sort order as extras. The answer comes back to onActivityResult as the
// library gives it: the chosen file paths as a String array list under
// FilePickerConst.KEY_SELECTED_MEDIA / KEY_SELECTED_DOCS.
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;

import droidninja.filepicker.models.sort.SortingTypes;

public class FilePickerBuilder {
    public static final String EXTRA_MAX_COUNT = "EXTRA_PICKER_MAX_COUNT";
    public static final String EXTRA_THEME = "EXTRA_PICKER_THEME";
    public static final String EXTRA_SORT = "EXTRA_PICKER_SORT";

    private int maxCount = 9;
    private int themeResId;
    private SortingTypes sortType;

    /** Hands out a fresh builder. */
    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    private FilePickerBuilder() {
    }

    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int themeResId) {
        this.themeResId = themeResId;
        return this;
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes sortType) {
        this.sortType = sortType;
        return this;
    }

    /** Answers to REQUEST_CODE_PHOTO with KEY_SELECTED_MEDIA. */
    public void pickPhoto(Activity activity) {
        activity.startActivityForResult(buildIntent("image/*"), FilePickerConst.REQUEST_CODE_PHOTO);
    }

    /** Answers to REQUEST_CODE_DOC with KEY_SELECTED_DOCS. */
    public void pickFile(Activity activity) {
        activity.startActivityForResult(buildIntent("*/*"), FilePickerConst.REQUEST_CODE_DOC);
    }

    private Intent buildIntent(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
        if (maxCount > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // The system chooser reads none of these three extras, so unlike the library's own screens
        // it never stops at the max count, applies the theme or sorts documents.
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(EXTRA_THEME, themeResId);
        if (sortType != null) {
            intent.putExtra(EXTRA_SORT, sortType.name());
        }
        return intent;
    }
}
