/*
 * Shows one image full screen in a zoomable PhotoView, loaded by Glide from a local path or a
 * remote url given as intent extras, with buttons to close or share it. Sharing re-encodes the
 * bitmap currently shown as a PNG in the sync directory and offers it to other apps through a
 * FileProvider content URI. The application field is set in onCreate and is needed by
 * saveSharedImage, so sharing only works after onCreate has run.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.load.engine.GlideException;
import com.github.chrisbanes.photoview.PhotoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The App Image View Activity
 */
public class ImageViewActivity extends Activity {
    /**
     * Set in onCreate; supplies the sync directory for the saved image and the context for
     * building the FileProvider URI.
     */
    private AppdialogApplication application;

    /**
     * Returns null when the view does not hold a BitmapDrawable or when writing fails. The file
     * name is fixed, so each share overwrites the previous file.
     */
    public File saveSharedImage(ImageView imageView) {
        File returnedFile = null;

        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            try {
                returnedFile = new File(application.getFileHelper().getSyncDir(), "appdialog - SharedImage.png");
                FileOutputStream out = new FileOutputStream(returnedFile);
                // PNG is lossless, so Android ignores the quality value of 90 here.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                // Cleared so the caller shows a toast instead of sharing a half-written file.
                returnedFile = null;
            }
        }
        return returnedFile;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        application = (AppdialogApplication) getApplication();
        application.addActivity(this);
        PhotoView imageView = (PhotoView) findViewById(R.id.imageView);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.imageProgressBar);

        // When both extras are present, "file" wins and "url" is ignored.
        String file = getIntent().getStringExtra("file");
        String url = getIntent().getStringExtra("url");

        ImageButton exitBtn = (ImageButton) findViewById(R.id.action_exit);
        ImageButton shareBtn = (ImageButton) findViewById(R.id.action_share);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageViewActivity.this.finish();
            }
        });
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareItem(v);
            }
        });
        RequestBuilder<Drawable> requestBuilder;
        if (file != null) {
            // A local file needs no spinner and no listener, so the share button keeps whatever
            // visibility the layout gives it.
            progressBar.setVisibility(View.GONE);
            RequestOptions requestOptions = new RequestOptions();

            requestBuilder = Glide.with(this).load(file).apply(requestOptions);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            RequestOptions requestOptions = new RequestOptions().placeholder(R.mipmap.ic_launcher_square);
            // The spinner is hidden on success and on failure, but the share button is only shown
            // on success. Returning false lets Glide go on and put the image or the error state
            // into the view.
            requestBuilder = Glide.with(this).load(url).apply(requestOptions).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target target,
                                               DataSource dataSource, boolean first) {
                    progressBar.setVisibility(View.GONE);
                    shareBtn.setVisibility(View.VISIBLE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                            Target target, boolean first) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            });
        }
        // Starts the load; the view is filled asynchronously, so nothing after this line can rely
        // on the image being present.
        requestBuilder.into(imageView);
    }

    /**
     * Saves the displayed bitmap, builds an ACTION_SEND intent that carries its content URI as
     * both data and EXTRA_STREAM, and opens a chooser. If saving returned null, a toast is shown
     * instead.
     */
    public void onShareItem(View v) {
        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        File sharedImage = saveSharedImage(imageView);
        if (sharedImage != null) {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_SEND);
            // These grant flags apply to the URI in the intent, so the chosen app can open the
            // content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Uri uri = FileProvider.getUriForFile(application, application.getPackageName() + ".fileprovider", sharedImage);
            i.setDataAndType(uri, "image/*");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            // Lists every activity that could receive the send and grants each package access to
            // the file.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i,
                    PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.grantUriPermission(packageName, Uri.fromFile(sharedImage), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // Passing null leaves the chooser with its default title.
            startActivity(Intent.createChooser(i, null));
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
        }
    }
}
