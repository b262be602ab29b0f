/*
 * Wraps an input stream in an Android ExifInterface so callers can read image metadata tags from
 * it.
 */
package com.synoza.appdialog;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper {

    public static ExifInterface getExif(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
    
}
