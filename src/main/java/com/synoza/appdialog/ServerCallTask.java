/*
 * Sends one POST to the app server on a worker thread and reports the outcome to a Handler as a
 * Message whose what is RESULT_OK, RESULT_ERROR or RESULT_HTTP_NOT_FOUND. One of the setup methods
 * must be called before run, because run reads the app, handler, params and files they store. When
 * files is set the body is multipart, with the first file followed by the form fields; otherwise
 * it is a URL-encoded form. The response is split by headers: Set-Cookie fills nonces, message and
 * script, and Content-Type picks a debug log, a JSON or JavaScript body, a file download named by
 * Content-Disposition, or XML parsed into the SyncState that the getters expose.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.AppConstants;
import com.synoza.util.NetworkUtils;
import com.synoza.util.FileUtils;
import com.synoza.util.SyncState;
import com.synoza.util.XmlParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * run never clears script, message, jsonResult or redirectUrl, so a value from an earlier run on
 * the same instance stays unless that run overwrites it.
 */
public class ServerCallTask implements Runnable {

	/**
	 * Decoded value of the "message=" cookie; stays null when the response sets no such cookie.
	 */
	private String message = null;
	/**
	 * Only files[0] is sent; its path is taken as relative to the upload directory.
	 */
	private String[] files = null;
	/**
	 * Values of Message.what sent to the handler; each run sends exactly one of them before it
	 * returns.
	 */
	public static final int RESULT_OK = 1;
	public static final int RESULT_ERROR = 99;
	public static final int RESULT_HTTP_NOT_FOUND = 98;

	private final String logTag = getClass().getName();
	/**
	 * Location header of the last response, null when absent; redirects are not followed, so a 301
	 * or 302 is returned to run with this header intact.
	 */
	private String redirectUrl;
	/**
	 * Created fresh by each setup method; run sets it to null for debug, JSON, JavaScript and
	 * download responses, so only an XML response leaves it filled.
	 */
	private SyncState store;
	private String callName;
	private String script;
	private String params;
	private Handler handler;
	private AppdialogApplication app;
	/**
	 * Null unless setupWithUrl was used; when set it replaces the app URL, and the form path then
	 * leaves out nonce and one-time password.
	 */
	private String externalUrl = null;
	private String jsonResult;

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; the added
	 * separator stops a sibling such as "/a/bc/x" from matching base "/a/b". Example: base "/a/b"
	 * and file "/a/b/../c" give "/a/c", which does not start with "/a/b/", so the result is false;
	 * the base directory itself is also not inside.
	 */
	private static boolean isInsideDir(File file, File baseDir) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Lines are joined without their line breaks, so "a\nb" comes back as "ab"; a read error is
	 * logged and rethrown, while a failure on close is only logged.
	 */
	private String readStream(HttpURLConnection con) throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStream is = null;

		try {
			is = new BufferedInputStream(con.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			while ((inputLine = br.readLine()) != null) {
				sb.append(inputLine);
			}
		} catch (Exception e) {
			Log.i(logTag, "Error reading InputStream");
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.i(logTag, "Error closing InputStream");
			}
		}
		return sb.toString();
	}

	/**
	 * Getter for the name
	 * 
	 * @return call name
	 */
	public String getCallName() {
		return this.callName;
	}

	/**
	 * Getter for the JavaScript Code from response
	 * 
	 * @return Javascript
	 */
	public String getScript() {
		return script;
	}

	/**
	 * Getter for the JSON Result from response
	 * 
	 * @return JSON Result
	 */
	public String getJsonResult() {
		return this.jsonResult;
	}

	/**
	 * Getter for the Redirect from response
	 * 
	 * @return Redirect
	 */
	public String getRedirectUrl() {
		return redirectUrl;
	}

	/**
	 * Getter for the Message from response
	 * 
	 * @return Message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Getter for the SyncState defined
	 * 
	 * @return SyncState defined
	 */
	public SyncState getStore() {
		return store;
	}

	/**
	 * @param appdialogApp
	 *            application instance
	 * @param handler
	 *            receives the result message
	 * @param params
	 *            request parameters
	 * @param callName
	 *            name of the call
	 *
	 */
	public void setup(AppdialogApplication appdialogApp, Handler handler, String params, String callName) {
		this.app = appdialogApp;
		this.handler = handler;
		this.params = params;
		this.callName = callName;
		this.store = new SyncState(appdialogApp);
	}

	/**
	 * @param appdialogApp
	 *            application instance
	 * @param handler
	 *            receives the result message
	 * @param externalUrl
	 *            server to call instead of the app's url; when set, no nonce or one-time password
	 *            is sent
	 * @param params
	 *            request parameters
	 * @param callName
	 *            name of the call
	 *
	 */
	public void setupWithUrl(AppdialogApplication appdialogApp, Handler handler, String externalUrl, String params,
			String callName) {
		this.app = appdialogApp;
		this.handler = handler;
		this.externalUrl = externalUrl;
		this.params = params;
		this.callName = callName;
		this.store = new SyncState(appdialogApp);
	}

	/**
	 * @param appdialogApp
	 *            application instance
	 * @param handler
	 *            receives the result message
	 * @param params
	 *            request parameters
	 * @param files
	 *            to be sent to the server
	 * @param callName
	 *            of the function
	 * 
	 */
	public void setupWithFiles(AppdialogApplication appdialogApp, Handler handler, String params, String[] files,
			String callName) {
		this.app = appdialogApp;
		this.handler = handler;
		this.params = params;
		this.files = files;
		this.callName = callName;
		this.store = new SyncState(appdialogApp);
	}

	/**
	 * Every path through this method sends one message to the handler and then returns; streams
	 * opened for a download are closed again in the final block even when the copy succeeded.
	 */
	@Override
	public void run() {
		// this does operation that should not run on the visible GUI thread,
		// for example a remote web service call.
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			if (app == null) {
				Log.w(logTag, "CallServer with empty appdialogApplication");
			}
			// The URL is chosen in order: externalUrl, then the app URL, then the fixed default.
			String url = this.externalUrl;
			if (url == null && app != null) {
				url = app.getAppUrl();
			} else if (url == null) {
				url = "https://sync.example/app/app.php";
			}
			URL serverUrl = new URL(url);
			HttpURLConnection client = null;

			// Only the scheme chooses the cast; url is never null here (the page's url, the app's url
			// or the default above), and a URL shorter than 8 characters throws and lands in the
			// outer catch.
			if (url != null && url.substring(0, 8).equals("https://")) {
				client = (HttpsURLConnection) serverUrl.openConnection();
			} else {
				client = (HttpURLConnection) serverUrl.openConnection();
			}
			client.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
			client.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
			client.setRequestMethod("POST");
			client.setDoInput(true);
			client.setDoOutput(true);
			// Keeps redirect responses visible here, so the multipart check below can accept 301
			// and 302 and the Location header can be stored.
			client.setInstanceFollowRedirects(false);

			// multipart in case of file upload
			if (files != null) {
				client.setUseCaches(false);
				// A HashMap gives no fixed order, so the form fields may appear in any order in
				// the body; each key still appears at most once.
				Map<String, String> mp = new HashMap<>();
				mp.put("app", app.getAppConfig().getApp());
				mp.put("uuid", app.getAppConfig().getUuid());
				mp.put("action", "servercall");
				mp.put("app_version", "6.6");
				mp.put("os_version", AppConstants.VALUE_OS_VERSION);
				mp.put("os_lang", Locale.getDefault().getLanguage());
				// Unlike the form path, nonce and one-time password are added here even when
				// externalUrl is set.
				String nonce = app.loadNonce();
				if (nonce != null && !nonce.equals("")) {
					mp.put("nonce", nonce);
				}
				if (app != null && app.getAppConfig() != null && app.getAppConfig().getOtpKey() != null) {
					mp.put("otp", "" + app.getOtpGenerator().getTotpPassword(app.getAppConfig().getOtpKey()));
				}
				// lazy_load is sent only for the values "all" and "nonhtml"; any other value is
				// left out.
				if ((app != null) && (app.getAppConfig() != null) && (app.getAppConfig().getLazyLoad() != null) &&
						(app.getAppConfig().getLazyLoad().equals("all") || app.getAppConfig().getLazyLoad().equals("nonhtml"))) {
					mp.put("lazy_load", app.getAppConfig().getLazyLoad());
				}
				// Without Wi-Fi the server is told the line is slow.
				if (NetworkUtils.isWifiConnected(app) == false) {
					mp.put("line", "slow");
				}
				if (params != null) {
					mp.put("params", params);
				}

				String filename = files[0];
				File fileToCopy = new File(filename);

				// check file name in request
				Boolean isImage = false;
				String fileName = fileToCopy.getName();
				if (fileName.contains(".png") || fileName.contains(".jpg") || fileName.contains(".jpeg")) {
					isImage = true;
				}

				String crlf = "\r\n";
				String twoHyphens = "--";
				// The boundary wraps the current time in asterisks, and it must not occur in the
				// file or field data, or the server would split the body there.
				String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

				// extract actual file name
				String[] splitted = filename.split("/");
				int end = splitted.length - 1;

				// open the file for reading
				FileInputStream inputStream = null;
				DataOutputStream request = null;
				try {
					inputStream = new FileInputStream(app.getFileHelper().getUploadDir() + "/" + fileToCopy);

					// setup request headers for the request
					client.setRequestProperty("Connection", "Keep-Alive");
					client.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
					client.setRequestProperty("Content-Type",
							"multipart/form-data;charset=utf-8; boundary=" + boundary);

					// open writing stream
					request = new DataOutputStream(client.getOutputStream());
					request.writeBytes(twoHyphens + boundary + crlf);
					request.writeBytes("Content-Disposition: form-data; name=\"" +
							fileName + "\"" + "; filename=\"" + splitted[end] +
							"\"" + crlf);
					request.writeBytes(crlf);

					// Each chunk is the smaller of available() and 1 MB, so a 3 MB file is sent in
					// three reads of 1 MB.
					int maxBufferSize = 1024 * 1024; // 1MB
					int bytesAvailable = inputStream.available();
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);

					// write the file content into the request
					byte[] buffer = new byte[bufferSize];
					int bytesRead = inputStream.read(buffer, 0, bufferSize);
					while (bytesRead > 0) {
						request.write(buffer, 0, bytesRead);
						bytesAvailable = inputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
						bytesRead = inputStream.read(buffer, 0, bufferSize);
					}
					inputStream.close();

					// send multipart form data necesssary after file data
					request.writeBytes("\r\n");

					// set the second parameters
					BufferedWriter writer = null;
					// writeBytes drops the high byte of each char, so field values go through this
					// UTF-8 writer instead.
					writer = new BufferedWriter(new OutputStreamWriter(
							request, "UTF-8"));
					for (String key : mp.keySet()) {
						String value = mp.get(key);
						writer.write(twoHyphens + boundary + crlf);
						writer.write("Content-Disposition: form-data; name=\"" + key + "\"" + crlf);
						writer.write(crlf);
						writer.write(value);
						writer.write(crlf);
					}
					// The writer must be flushed before the closing boundary is written straight
					// to request; otherwise buffered field text would land after it.
					writer.flush();

					// set multipart boundary at the end
					request.writeBytes(twoHyphens + boundary + twoHyphens +
							crlf);
					request.flush();
					request.close();

					client.connect();

					// Only 200, 302 and 301 continue; any other code sends RESULT_ERROR, reports
					// it when an error reporter exists, and returns.
					if (HttpURLConnection.HTTP_OK != client.getResponseCode() &&
							HttpURLConnection.HTTP_MOVED_TEMP != client.getResponseCode() &&
							HttpURLConnection.HTTP_MOVED_PERM != client.getResponseCode()) {
						client.disconnect();
						Log.w(logTag, "got non-200/non-301/non-301 from multipart http: " + client.getResponseCode());
						Message msg = new Message();
						msg.what = ServerCallTask.RESULT_ERROR;
						handler.sendMessage(msg);
						if (app.errorReporter != null) {
							app.errorReporter.reportError(
									"HTTP multipart error, server responded with " +
											client.getResponseCode());
						}
						return;
					}
				} catch (Exception e) {
					client.disconnect();
					Log.w(logTag, "got error from multipart http: " + e.getLocalizedMessage());
					Message msg = new Message();
					msg.what = ServerCallTask.RESULT_ERROR;
					handler.sendMessage(msg);
					if (app.errorReporter != null) {
						StringWriter errorTrace = new StringWriter();
						e.printStackTrace(new PrintWriter(errorTrace));
						String trace = errorTrace.toString();
						app.errorReporter.reportError("HTTP multipart error " + trace);
					}
					return;
				} finally {
					try {
						if (inputStream != null) inputStream.close();
						if (request != null) request.close();
					} catch (IOException e) {
						Log.i(logTag, "Error closing upload streams");
					}
				}
			} else {
				// Uri.Builder encodes each pair, and getEncodedQuery yields a body such as
				// "action=servercall&app=...&params=..." that is written as the POST body.
				Uri.Builder builder = new Uri.Builder().
						appendQueryParameter("action", "servercall");
				builder.appendQueryParameter("app", app.getAppConfig().getApp());
				builder.appendQueryParameter("uuid", app.getAppConfig().getUuid());
				builder.appendQueryParameter("app_version", "6.6");
				builder.appendQueryParameter("os_version", AppConstants.VALUE_OS_VERSION);
				builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
				// With an external url set, nonce and one-time password are left out; the multipart
				// path always sends them.
				if (externalUrl == null) {
					String nonce = app.loadNonce();
					if (nonce != null && !nonce.equals("")) {
						builder.appendQueryParameter("nonce", nonce);
					}
					if (app != null && app.getAppConfig() != null && app.getAppConfig().getOtpKey() != null) {
						builder.appendQueryParameter("otp", "" + app.getOtpGenerator().getTotpPassword(app.getAppConfig().getOtpKey()));
					}
				}
				if ((app != null) && (app.getAppConfig() != null) && (app.getAppConfig().getLazyLoad() != null) &&
						(app.getAppConfig().getLazyLoad().equals("all") || app.getAppConfig().getLazyLoad().equals("nonhtml"))) {
					builder.appendQueryParameter("lazy_load", app.getAppConfig().getLazyLoad());
				}
				if (NetworkUtils.isWifiConnected(app) == false) {
					builder.appendQueryParameter("line", "slow");
				}
				if (params != null) {
					builder.appendQueryParameter("params", params);
				}

				String query = builder.build().getEncodedQuery();
				OutputStream os = client.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				client.connect();
			}

			// The multipart path has already returned on any code other than 200, 301 or 302, so a
			// 404 reaches this branch only from the form path.
			if (client.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				client.disconnect();
				Log.d(logTag, "got 404 from http");
				Message msg = new Message();
				msg.what = ServerCallTask.RESULT_HTTP_NOT_FOUND;
				handler.sendMessage(msg);
				return;
			}
			String contentType = client.getHeaderField("Content-Type");
			String contentDisp = client.getHeaderField("Content-Disposition");
			redirectUrl = client.getHeaderField("Location");
			String fileName = null;
			// The file name follows "filename=", up to a ";" and without quotes; the check uses > 0,
			// so a header that starts with "filename=" yields no file.
			if (contentDisp != null && contentDisp.indexOf("filename=") > 0) {
				fileName = contentDisp.substring(contentDisp.indexOf("filename=") + 9);
				fileName = fileName.split(";")[0].replace("\"", "").trim();
			}
			// Only cookies whose text starts with the name count; the value runs to the first ";"
			// and is URL-decoded, so "message=Saved%20ok; Path=/" gives "Saved ok". Nonces are
			// handed to the app; message and script stay in this task.
			if (app != null && client.getHeaderFields().containsKey("Set-Cookie")) {
				List<String> cookies = client.getHeaderFields().get("Set-Cookie");
				for (String cookie : cookies) {
					if (cookie.indexOf("nonces=") == 0) {
						String noncesVal = cookie.substring(7);
						if (noncesVal.contains(";")) {
							noncesVal = noncesVal.substring(0, noncesVal.indexOf(";"));
						}
						noncesVal = URLDecoder.decode(noncesVal, "UTF-8");
						app.saveNonces(noncesVal);
					} else if (cookie.indexOf("message=") == 0) {
						String messageVal = cookie.substring(8);
						if (messageVal.contains(";")) {
							messageVal = messageVal.substring(0, messageVal.indexOf(";"));
						}
						message = URLDecoder.decode(messageVal, "UTF-8");
					} else if (cookie.indexOf("script=") == 0) {
						String jsVal = cookie.substring(7);
						if (jsVal.contains(";")) {
							jsVal = jsVal.substring(0, jsVal.indexOf(";"));
						}
						script = URLDecoder.decode(jsVal, "UTF-8");
					}
				}
			}

			// Content-Type is compared as a whole string, so "application/json; charset=utf-8"
			// matches none of the first two branches and falls through to the download or XML
			// branch.
			if (contentType != null && contentType.equals("application/debug")) {
				// The debug body is only logged; the run still ends with RESULT_OK.
				this.store = null;
				String responseString = readStream(client);
				Log.d(logTag, "Server response: " + responseString);
				client.disconnect();
			} else if (contentType != null &&
					(contentType.equals("application/json") || contentType.equals("application/javascript"))) {
				this.store = null;
				// Lines are joined without breaks; a JavaScript body replaces any script taken
				// from the cookie.
				BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
				StringBuilder buffer = new StringBuilder();

				try {
					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}

					if (contentType.equals("application/json")) {
						this.jsonResult = buffer.toString();
					} else {
						this.script = buffer.toString();
					}
					client.disconnect();
				} catch (Exception e) {
					client.disconnect();
					Message msg = new Message();
					msg.what = ServerCallTask.RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
			} else if (fileName != null) {
				this.store = null;
				int contentLength = client.getContentLength();
				File file;
				File baseDir;
				// A name with ".zip" after its first character, such as "data.zip", is saved in
				// the cache directory, unpacked into the files directory and then deleted; any
				// other name is saved straight into the files directory.
				if (fileName.indexOf(".zip") > 0) {
					file = new File(app.getFileHelper().getCacheDir(), fileName);
					baseDir = new File(app.getFileHelper().getCacheDir(), ".");
				} else {
					file = new File(app.getFileHelper().getFilesDir(), fileName);
					baseDir = new File(app.getFileHelper().getFilesDir(), ".");
				}
				// Rejects a name that resolves outside the chosen directory, such as "../x",
				// before any file is created.
				if (!isInsideDir(file, baseDir)) {
					client.disconnect();
					Log.w(logTag, "download file name outside target directory: " + fileName);
					Message msg = new Message();
					msg.what = ServerCallTask.RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
				is = new BufferedInputStream(client.getInputStream(), 10240);

				if (!file.exists()) {
					file.createNewFile();
				}

				// false truncates an existing file, so an older file of the same name is
				// overwritten.
				fos = new FileOutputStream(file, false);

				byte[] data = new byte[4096];
				int len;
				while ((len = is.read(data)) != -1) {
					fos.write(data, 0, len);
				}
				client.disconnect();
				is.close();
				fos.close();
				Log.d(logTag, "downloading finish");
				// Both checks run after the whole body is written; a failing check sends
				// RESULT_ERROR and returns before any unzip.
				if (file.length() > AppConstants.AVAILABLE_SPACE) {
					Message msg = new Message();
					msg.what = ServerCallTask.RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
				// getContentLength returns -1 when the length is unknown, and then only the space
				// check applies.
				if (contentLength > 0 && file.length() != contentLength) {
					Message msg = new Message();
					msg.what = ServerCallTask.RESULT_ERROR;
					handler.sendMessage(msg);
					return;
				}
				if (fileName.indexOf(".zip") > 0) {
					FileUtils.unzip(file, app.getFileHelper().getFilesDir());
					file.delete();
				}
			} else {
				// Any other response is read as XML with root element "response" into store; a
				// parse error lands in the outer catch.
				InputStream input = client.getInputStream();
				XmlParser.parseSyncResponse(this.store, input, "response");
				client.disconnect();
			}
			Message msg = new Message();
			msg.what = ServerCallTask.RESULT_OK;
			handler.sendMessage(msg);
		} catch (Exception e) {
			// Any failure, including a malformed URL or XML parse error, ends in RESULT_ERROR; the
			// error is reported when there is an app to report it.
			Message msg = new Message();
			msg.what = ServerCallTask.RESULT_ERROR;
			Log.w(logTag, "got error in callserver: " + e.getLocalizedMessage());
			handler.sendMessage(msg);
			if (app != null && app.errorReporter != null) {
				StringWriter errorTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(errorTrace));
				String trace = errorTrace.toString();
				app.errorReporter.reportError("XML error " + trace);
			}
		} finally {
			try {
				if (is != null) is.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				Log.i(logTag, "Error closing download streams");
			}
		}
	}
}
