// Stand-in for the picker library's FilePickerConst: the request codes the picker answers to and
// the result keys under which it hands back the chosen file paths.
package droidninja.filepicker;

public final class FilePickerConst {
    public static final int REQUEST_CODE_PHOTO = 233;
    public static final int REQUEST_CODE_DOC = 234;
    public static final String KEY_SELECTED_MEDIA = "SELECTED_PHOTOS";
    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    private FilePickerConst() {
    }
}
