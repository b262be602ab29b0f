/*
 * Drives the page's file chooser and image viewer through the web view activity, then checks what
 * lands in the upload folder and which script the page gets back. Helpers build source files in a
 * gallery folder and expose them as content URIs that the resolver can open. A chooser is started
 * with showFileChooser and answered in one of two ways: as the system picker (an Intent with data
 * or ClipData) or as a library result (a list of paths under a key). Each pick must be answered
 * after choose, because answer is matched to the started request; copies are then read from the
 * upload directory by name.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import appserver.AppServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends PageTestBase {
    /**
     * One byte over five mebibytes, so a file of this length is refused with the "5 MB" size hint.
     */
    private static final long OVER_LIMIT = 5 * 1024 * 1024L + 1;

    /** A file in the gallery, outside the app's folders. */
    private File file(String name) {
        // The folder sits under the app's files directory but outside its upload directory, so a
        // copy found in the upload folder proves the chooser wrote it.
        File dir = new File(host.app.getFilesDir(), "gallery");
        dir.mkdirs();
        return new File(dir, name);
    }

    private File jpeg(String name, int width, int height, int orientation) throws IOException {
        File file = file(name);
        // The EXIF tag is written after the pixels, so the stored bitmap keeps the given width and
        // height while the tag says how it should be turned.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private File sized(String name, long length) throws IOException {
        File file = file(name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength makes a file of exactly this many bytes without writing content: 0 gives
            // an empty file, OVER_LIMIT one byte past the limit.
            raf.setLength(length);
        }
        return file;
    }

    /** The picker's answer: a content URI (name and size from a provider, the bytes from the resolver). */
    private Uri picked(File file) {
        Uri uri = FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".fileprovider", file);
        // The resolver reads the bytes through this supplier, which opens a new stream each time
        // it is asked; the checked IOException is wrapped because the supplier cannot throw it.
        shadowOf(web.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    private Intent clip(File... files) {
        // The first file creates the clip and the rest are added as items, so at least one file is
        // required.
        ClipData clip = ClipData.newUri(web.getContentResolver(), "picked", picked(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(picked(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    private ShadowActivity.IntentForResult choose(String mode, String resizeTo, int maxFiles) throws Exception {
        // maxFiles becomes the picker's limit; resizeTo is left out when null, and images are then
        // copied unscaled.
        JSONObject params = new JSONObject().put("mode", mode).put("maxFiles", maxFiles);
        if (resizeTo != null) {
            params.put("resizeTo", resizeTo);
        }
        send("showFileChooser", params, "picked");
        // The request the chooser started, to be passed to answer; null if the command started
        // nothing.
        return shadowOf(web).getNextStartedActivityForResult();
    }

    private void answer(ShadowActivity.IntentForResult request, Intent result) {
        // Delivers the result to the intent that was started, then idles so the copy and the page
        // script finish before the assertions.
        shadowOf(web).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    private void libraryAnswer(int requestCode, String key, File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
        }
        // Delivered straight to onActivityResult with the given request code and no started
        // request behind it, carrying the absolute paths as a string list under key.
        shadowOf(web).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putStringArrayListExtra(key, paths));
        idle();
    }

    private File upload(String name) {
        return new File(host.app.getFileHelper().getUploadDir(), name);
    }

    private static String size(File image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so the result is the stored bitmap's width and height, such
        // as "300x400".
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    /** The script that hands the page its picked files: the JSON text as one string literal. */
    private static String pickedScript(String json) {
        // JSONObject.quote escapes the inner quotes, so the page receives one string that it
        // parses itself.
        return "picked(" + JSONObject.quote(json) + ");";
    }

    /**
     * Answers null when no dialog has been shown yet.
     */
    private String alertMessage() {
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void photoPickedScaledUprightAndHandedToPage() throws Exception {
        open();
        // The bitmap is stored as 800x600 with a 90-degree orientation tag.
        File photo = jpeg("photo.jpg", 800, 600, ExifInterface.ORIENTATION_ROTATE_90);
        ShadowActivity.IntentForResult request = choose("image", "400", 1);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.intent.getAction());
        answer(request, new Intent().setData(picked(photo)));

        assertEquals(pickedScript("{\"filePath\":\"photo.jpg\", \"fileType\":\"image/jpeg\"}"), lastScript());
        // 800 wide scaled to 400 gives 400x300, and turning it upright swaps that to 300x400.
        assertEquals("scaled to 400 wide, then turned upright", "300x400", size(upload("photo.jpg")));
    }

    @Test
    public void imageShownFromFilesDirAndShared() throws Exception {
        open();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png",
                new File(host.app.getFileHelper().getFilesDir(), "chart.png"));
        send("showImage", new JSONObject().put("image", "chart.png"), null);
        Intent shown = nextStarted();
        assertEquals(ImageViewActivity.class.getName(), shown.getComponent().getClassName());
        Activity viewer = host.start(shown);
        ImageView image = viewer.findViewById(R.id.imageView);
        // The viewer loads the image asynchronously; this polls up to 100 times, 50 ms each, until
        // a bitmap is set.
        for (int i = 0; i < 100 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            host.run(50);
        }
        assertTrue(image.getDrawable() instanceof BitmapDrawable);

        viewer.findViewById(R.id.action_share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(host.app.getPackageName() + ".fileprovider", stream.getAuthority());
        // The shared URI goes through the app's FileProvider and must open to a decodable image.
        assertTrue(BitmapFactory.decodeStream(viewer.getContentResolver().openInputStream(stream)) != null);
    }

    // ---- rules the chooser rests on ----

    @Test
    public void photoPickerCountsAndSmallImagesCopiedAsTheyAre() throws Exception {
        open();
        // This first request is never answered; only its maximum count is checked.
        assertEquals(5, choose("image", "400", 5).intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        ShadowActivity.IntentForResult request = choose("image", "400", 10);
        assertEquals(10, request.intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

        File small = jpeg("small.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
        File other = jpeg("other.jpg", 200, 100, ExifInterface.ORIENTATION_NORMAL);
        // Both images are 400 wide or less, so they are copied byte for byte and answered as an
        // array in pick order.
        answer(request, clip(small, other));
        assertEquals(pickedScript("[{\"filePath\":\"small.jpg\", \"fileType\":\"image/jpeg\"}, "
                + "{\"filePath\":\"other.jpg\", \"fileType\":\"image/jpeg\"}]"), lastScript());
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(upload("small.jpg").toPath()));
    }

    @Test
    public void documentsCopiedUnlessTooLargeOrEmpty() throws Exception {
        open();
        ShadowActivity.IntentForResult request = choose("file", null, 3);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        File pdf = sized("report.pdf", 1000);
        Files.writeString(file("notes.txt").toPath(), "hello");
        answer(request, clip(pdf, file("notes.txt")));
        assertEquals(pickedScript("[{\"filePath\":\"report.pdf\", \"fileType\":\"application/pdf\"}, "
                + "{\"filePath\":\"notes.txt\", \"fileType\":\"text/plain\"}]"), lastScript());
        assertEquals(1000, upload("report.pdf").length());

        // Five MB plus one byte is refused with the size hint, and a zero-length file with its own
        // message.
        answer(choose("file", null, 1), new Intent().setData(picked(sized("huge.zip", OVER_LIMIT))));
        assertEquals(web.getString(R.string.filechooser_size_error_hint, "5 MB"), alertMessage());
        answer(choose("file", null, 1), new Intent().setData(picked(sized("empty.txt", 0))));
        assertEquals(web.getString(R.string.filechooser_size_error_zero), alertMessage());
        assertFalse(upload("huge.zip").exists() || upload("empty.txt").exists());
        // Only the first, successful pick produced a script; the refused picks copy nothing and
        // call back nothing.
        assertEquals(1, page.scripts().size());
    }

    @Test
    public void libraryResultsScaledWithExifOrRefused() throws Exception {
        open();
        choose("image", "400", 5);
        File big = jpeg("big.jpg", 1000, 500, ExifInterface.ORIENTATION_ROTATE_90);
        File small = jpeg("small.jpg", 300, 200, ExifInterface.ORIENTATION_NORMAL);
        // The paths arrive as a library result, not through the picker intent; the key names the
        // kind of selection.
        libraryAnswer(233, "SELECTED_PHOTOS", big, small);
        assertEquals(pickedScript("[{\"filePath\":\"big.jpg\", \"fileType\":\"image/jpeg\"}, "
                + "{\"filePath\":\"small.jpg\", \"fileType\":\"image/jpeg\"}]"), lastScript());
        // 1000x500 scaled to 400 wide is 400x200, and the stored bounds read as 200x400.
        assertEquals("200x400", size(upload("big.jpg")));
        // The copy still carries the source's orientation value,
        // ExifInterface.ORIENTATION_ROTATE_90.
        assertEquals("6", new ExifInterface(upload("big.jpg").getAbsolutePath()).getAttribute(ExifInterface.TAG_ORIENTATION));
        assertArrayEquals(Files.readAllBytes(small.toPath()), Files.readAllBytes(upload("small.jpg").toPath()));

        libraryAnswer(234, "SELECTED_DOCS", sized("huge.pdf", OVER_LIMIT));
        assertEquals(web.getString(R.string.filechooser_size_error_hint, "5 MB"), alertMessage());
        libraryAnswer(234, "SELECTED_DOCS", sized("empty.pdf", 0));
        assertEquals(web.getString(R.string.filechooser_size_error_zero), alertMessage());
        assertFalse(upload("huge.pdf").exists() || upload("empty.pdf").exists());
        assertEquals(1, page.scripts().size());
    }

    @Test
    public void missingImageShownFromServerOnlyWhenOnline() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        AppServer server = new AppServer(content);
        // Port 0 lets the system pick a free port; the finally block stops the server even when an
        // assertion fails.
        server.start(0);
        try {
            open(server.getServerName());
            send("showImage", new JSONObject().put("image", "remote.png"), null);
            Intent shown = nextStarted();
            // remote.png is not in the files directory, so the viewer is given a server file URL,
            // with uuid and otp empty.
            assertEquals(server.getAppUrl() + "?action=file&app=sampleapp&uuid=&otp=&id=remote.png", shown.getStringExtra("url"));
            // The file is written after the intent is built but before the viewer starts, so it
            // exists when the viewer requests it.
            ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "png", new File(content, "remote.png"));
            Activity viewer = host.start(shown);
            // Polls up to 100 times, 50 ms each, until the server has recorded a file request.
            for (int i = 0; i < 100 && server.getRequests("file").isEmpty(); i++) {
                host.run(50);
            }
            assertEquals("remote.png", server.getRequests("file").get(0).param("id"));

            offline();
            send("showImage", new JSONObject().put("image", "other.png"), null);
            // When offline, a missing image starts no viewer.
            assertNull(nextStarted());
        } finally {
            server.stop();
        }
    }

    @Test
    public void namesWithQuotesReachThePageIntact() throws Exception {
        open();
        Files.writeString(file("Tom's \"notes\".txt").toPath(), "hello");
        answer(choose("file", null, 1), new Intent().setData(picked(file("Tom's \"notes\".txt"))));
        String script = lastScript();
        // Drops "picked(" and the trailing ");", reads the quoted literal back into a string, then
        // parses that string as JSON, so both kinds of quote survive two levels of escaping.
        String value = (String) new JSONTokener(script.substring("picked(".length(), script.length() - 2)).nextValue();
        assertEquals("Tom's \"notes\".txt", new JSONObject(value).getString("filePath"));
    }

    @Test
    public void photoPickedWithoutMaximumSizeCopiedAsItIs() throws Exception {
        open();
        File photo = jpeg("large.jpg", 800, 600, ExifInterface.ORIENTATION_NORMAL);
        // Without resizeTo, the 800x600 photo is copied byte for byte.
        answer(choose("image", null, 1), new Intent().setData(picked(photo)));
        assertEquals(pickedScript("{\"filePath\":\"large.jpg\", \"fileType\":\"image/jpeg\"}"), lastScript());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(upload("large.jpg").toPath()));
    }
}
