/*
 * Extracts a downloaded archive from the app cache into the files directory and reports the
 * outcome to a Handler as a message code. init must run before run or containsEntry, because it
 * sets the application, handler and size limit and creates the entry list. run picks full.zip
 * (after wiping the files directory) or else incremental.zip, checks free space, decrypts when a
 * sync secret is set, and calls unzip. unzip records the name of each extracted file, which
 * containsEntry later looks up. Entries that resolve outside the target directory are skipped
 * through isInside.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.FileCrypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

public class UnzipTask implements Runnable {

	public static final int UNZIP_OK = 0;

	public static final int UNZIP_NO_SPACE = 1;

	public static final int UNZIP_ERROR_UNZIP = 2;

	public static final int UNZIP_ERROR_NOZIP = 3;

	public static final int UNZIP_ERROR_DECODEZIP = 4;

	private AppdialogApplication application;

	/**
	 * Null disables the free-space check; otherwise it is the number of usable bytes that must be
	 * free before extraction starts.
	 */
	private Long expandSize;

	private Handler handler;

	/**
	 * Holds archive entry names exactly as stored, and only for regular files, never directories.
	 */
	private ArrayList unzippedEntries;

	private static final String LOG_TAG = "UnZipTask";

	// returns 1 if at least one file was extracted, otherwise UNZIP_ERROR_UNZIP
    public int unzip(File zipFilePath, File extractionPath) {

		ZipInputStream zin = null;
		FileOutputStream fos = null;
		try {

			boolean hasAtLeastOne = false;
			zin = new ZipInputStream(new FileInputStream(zipFilePath));
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				String entryName = entry.getName();
				if (entry.isDirectory()) {
					// Directory entry names end in a separator, so the last character is dropped,
					// for example "img/" becomes "img".
					entryName = entryName.substring(0, entryName.length() - 1);
					File newDir = new File(extractionPath + File.separator + entryName);
					if (isInside(extractionPath, newDir)) {
						newDir.mkdirs();
					} else {
						Log.w(LOG_TAG, "skipping entry outside extraction path: " + entryName);
					}
				} else {
					
					File newFile = new File(extractionPath + File.separator + entryName);
					if (!isInside(extractionPath, newFile)) {
						Log.w(LOG_TAG, "skipping entry outside extraction path: " + entryName);
						// A skipped entry's data is never read and no file is created for it.
						zin.closeEntry();
						continue;
					}
					try {
						// Failures here are ignored; if the parent still does not exist,
						// createNewFile throws and the whole archive ends as UNZIP_ERROR_UNZIP.
						newFile.getParentFile().mkdirs();
					} catch (Exception fileException) {
						// ignored
					}
					newFile.createNewFile();
	
					// Passing false truncates any existing file, so an incremental archive
					// overwrites files of the same name.
					fos = new FileOutputStream(newFile, false);
					int nBytes = -1;
					byte[] buf = new byte[1024];
					while ((nBytes = zin.read(buf)) != -1) {
						fos.write(buf, 0, nBytes);
						fos.flush();
					}
					fos.close();
					unzippedEntries.add(entryName);
					hasAtLeastOne = true;
				}
				zin.closeEntry();
			}
			zin.close();
			
			if (hasAtLeastOne) {
				Log.d(LOG_TAG, "unzip finish");
				// run tests for exactly 1 here, not for UNZIP_OK.
				return 1;
			} else {
				Log.d(LOG_TAG, "can not unzip");
				return UNZIP_ERROR_UNZIP;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return UNZIP_ERROR_UNZIP;
		} catch (IOException e) {
			e.printStackTrace();
			return UNZIP_ERROR_UNZIP;
		} finally {
			try {
				if (fos != null) fos.close();
				if (zin != null) zin.close();
			} catch (IOException e) {
				// ignored
			}
		}

	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
	 * stops a sibling from matching: with base "/data/files", "/data/files2/a" is rejected while
	 * "/data/files/a" passes.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	
	public boolean containsEntry(String filename) {
		return unzippedEntries.contains(filename);
	}
	
	public void init(AppdialogApplication application, Handler handler, Long expandSize) {
		this.application = application;
		this.handler = handler;
		this.expandSize = expandSize;
		this.unzippedEntries = new ArrayList();
	}

    @Override
	public void run() {

		// Every branch below sets msg.what before the message is sent.
		Message msg = new Message();

		// a full archive replaces all files, otherwise the incremental archive is used
        File zipCachePath = new File(application.getFileHelper().getCacheDir(), "full.zip");
		// A full archive clears the files directory first, so its contents replace everything;
		// incremental.zip is only tried when full.zip is absent.
		if (zipCachePath.exists()) {
			application.getFileHelper().clearFilesDir();
		} else {
			zipCachePath = new File(application.getFileHelper().getCacheDir(), "incremental.zip");
		}

		if (zipCachePath.exists()) {

			// Example: with expandSize 5000000 and 4000000 usable bytes the result is
			// UNZIP_NO_SPACE, and the archive is still deleted at the end.
			if ((expandSize == null) || (application.getFileHelper().getUsableSpace() >= expandSize)) {

                // delete old files.txt
                File oldFileList = new File(application.getFileHelper().getFilesDir(), "files.txt");
                if (oldFileList.exists()) {
                    oldFileList.delete();
                }

                try {

					//decrypt
                    File decryptedCachePath = zipCachePath;
                    // Without a sync secret the archive is read as a plain zip.
                    if (application != null && application.getSyncState() != null && application.getSyncState().getSecret() != null) {
                        FileCrypto.cryptFile(Cipher.DECRYPT_MODE, application.getSyncState().getSecret(), zipCachePath, decryptedCachePath, AppConstants.CRYPTO_IV.getBytes());
                    }

					//unzip
                    int unzipResult = unzip(decryptedCachePath, application.getFileHelper().getFilesDir());
					if (unzipResult == 1) {
						msg.what = UNZIP_OK;
					} else {
						msg.what = UNZIP_ERROR_UNZIP;
					}

				} catch (Exception e) {
                    // unzip turns its own I/O failures into UNZIP_ERROR_UNZIP, so this code mostly
                    // comes from decryption or unchecked exceptions.
                    Log.w(LOG_TAG, "Could not decode zip file");
					msg.what = UNZIP_ERROR_DECODEZIP;
				}

			} else {
				msg.what = UNZIP_NO_SPACE;
			}

		} else {
			// no zip file found
			msg.what = UNZIP_ERROR_NOZIP;
		}

		// The message goes out before the archive is deleted; deletion happens for every outcome,
		// including no space and failed extraction.
		handler.sendMessage(msg);
		zipCachePath.delete();

	}

}
