/*
 * Asks the sync server, on a background thread, whether the installed app content is current, and
 * keeps the answer in this object. startSync hands a SyncRunnable the AppConfig; it sends a GET
 * request with app identity, last-sync stamps and optional OTP, nonce, lazy-load and slow-line
 * values, stores any "nonces" cookie, and passes the response XML to XmlParser.parseSyncResponse,
 * which fills these fields through the setters. The runnable then maps the parsed fields to one
 * STATE_ constant and posts MSG_DONE, which SyncStateHandler turns into STATE_SYNCSTATEREADY on
 * the application. If the state is STATE_ERROR, the runnable then sends a report through the
 * application's error reporter.
 */
package com.synoza.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SyncState {

	private String app, type, size, date, uuid, url, landingPage, path,
			script, sha1, full, expandSize, force, error, secret;
	private static final String LOG_TAG = "SyncState";
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds this
	 * SyncState, so MSG_DONE is handled on that thread and not on the sync thread.
	 */
	private final SyncStateHandler handler;

	// message codes:
	public static final int MSG_DONE = 0;

	// sync states:
	public static final int STATE_PENDING = 0, STATE_INSYNC = 1,
			STATE_NEEDSYNC = 2, STATE_OFFLINE = 3, STATE_ERROR = 4,
			STATE_SOCKETERROR = 5;

	private AppdialogApplication application;
	/**
	 * Starts as STATE_PENDING and is written by the sync thread, so readers should wait for
	 * MSG_DONE before trusting it.
	 */
	private int state;

	public SyncState(AppdialogApplication app) {
		application = app;
		this.state = STATE_PENDING;
		handler = new SyncStateHandler(app);
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setExpandSize(String expandSize) {
		this.expandSize = expandSize;
	}

	public void setForce(String force) {
		this.force = force;
	}

	public void setFull(String full) {
		this.full = full;
	}

	public void setLandingPage(String landingPage) {
		this.landingPage = landingPage;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setSha1(String sha1) {
		this.sha1 = sha1;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getError() {
		return error;
	}

	/**
	 * Yields null both for a missing tag and for non-numeric text such as "12kb".
	 */
	public Long getExpandSize() {
		Long ret = null;
		try {
			ret = Long.parseLong(this.expandSize);
		} catch (Exception ignored) {}
		return ret;
	}

	public String getForce() {
		return force;
	}

	public String getLandingPage() {
		return landingPage;
	}

	public String getPath() {
		return path;
	}

	public String getScript() {
		return script;
	}

	public String getSecret() {
		return secret;
	}

	public String getSha1() {
		return sha1;
	}

	/**
	 * Unlike getExpandSize, non-numeric text throws NumberFormatException here; inside run that
	 * reaches the general catch and ends as STATE_ERROR.
	 */
	public Long getSize() {
		if (size == null)
			return null;
		return Long.parseLong(size);
	}

	public int getState() {
		return state;
	}

	/**
	 * Each call starts a new thread that writes into this same object; only error is cleared in
	 * run, so other fields keep an earlier response's values unless the new response sets them.
	 */
	public void startSync(AppConfig info, String syncMode) {

        SyncRunnable run = new SyncRunnable();
        run.init(SyncState.this, info, syncMode);
        Thread t = new Thread(run, "syncState");
		t.start();
	}

	public String getType() {
		return type;
	}

	private static class SyncStateHandler extends Handler {

		/**
		 * A weak reference does not keep the application from being collected, so handleMessage
		 * checks for null before use.
		 */
		private final WeakReference applicationRef;

		public SyncStateHandler(AppdialogApplication application) {
			applicationRef = new WeakReference(application);
		}

		@Override
		public void handleMessage(Message msg) {
			AppdialogApplication application = (AppdialogApplication) applicationRef
					.get();
			if (application != null && msg.what == MSG_DONE) {
				// tell the application that the sync check has finished
				application.changeState(AppdialogApplication.STATE_SYNCSTATEREADY);
			}
		}
	}

	/**
	 * As an inner class, its setState, getType and getError calls reach the enclosing SyncState,
	 * which is the same object startSync passes as owner to the parser.
	 */
	private final class SyncRunnable implements Runnable {
		private SyncState owner;
		private AppConfig info;
		private String syncMode;

		public void init(SyncState owner, AppConfig info, String syncMode) {
			this.owner = owner;
			this.info = info;
			this.syncMode = syncMode;
		}

		@Override
		public void run() {
			// Cleared first so that after parsing, a non-null error can only come from this
			// response or this run's exception.
			setError(null);
			HashMap<String, String> params = new HashMap<>();
			String result = "";
			if (NetworkUtils.isNetworkAvailable(application)) {

				try {
					// save server ts before running SyncState
					DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
					// Stamp is 14 digits in yyyyMMddHHmmss form in UTC, taken before the request,
					// so it is saved even if the request later fails.
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					String date = df.format(new Date());
					if (application != null) {
						application.setLastSync(date);
					}

					HttpRequester req = new HttpRequester();
					params.put("app", info.getApp());
					params.put("app_version", "6.6");

                    params.put("lfsync", info.getFull());
                    params.put("lsync", info.getDate());
                    // remembers the currently installed App.config from local
                    // info.xml
                    params.put("uuid", info.getUuid());
                    params.put("os_version", AppConstants.VALUE_OS_VERSION);
                    params.put("os_lang", Locale.getDefault().getLanguage());

                    params.put("token", application.getFcmToken());

                    if (syncMode != null) {
                        params.put("sync_mode", syncMode);
                    }
                    // The otp value is sent only when the application's config has an OTP key; it
                    // is the TOTP password derived from that key.
                    if (application != null && application.getAppConfig() != null && application.getAppConfig().getOtpKey() != null) {
						String sOTPToken = "" + application.getOtpGenerator().getTotpPassword(
								application.getAppConfig().getOtpKey());
						params.put("otp", sOTPToken);

					}

					if (application != null) {
						String nonce = application.loadNonce();
						// An empty stored nonce is treated like none and the parameter is left
						// out.
						if (nonce != null && !nonce.equals("")) {
							params.put("nonce", nonce);
						}
					}

					// Only the values "all" and "nonhtml" are forwarded; any other lazyload text
					// sends no lazy_load parameter.
					if (info != null && info.getLazyLoad() != null
							&& (info.getLazyLoad().equals("all") || info.getLazyLoad().equals("nonhtml"))) {
						params.put("lazy_load", info.getLazyLoad());
					}

					// Any connection other than Wi-Fi is reported to the server as line=slow.
					if (!NetworkUtils.isWifiConnected(application)) {
						params.put("line", "slow");
					}

					String app_url = null;
					if (application != null)
						app_url = application.getAppUrl();
					else
						app_url = "https://sync.vendor.example/app/app.php";
					result = req.sendRequest(app_url, "GET", params);

					// save the cookie response:
					if (application != null
							&& req.getResponseHeaders() != null
							&& req.getResponseHeaders().containsKey(
									"Set-Cookie")) {
						// Each Set-Cookie that begins with "nonces=" is cut at the first ";" and
						// URL-decoded, e.g. "nonces=a%2Cb; Path=/" gives "a%2Cb", then "a,b",
						// which is stored with saveNonces.
						for (String cookie : req.getResponseHeaders().get(
								"Set-Cookie")) {
							if (cookie != null) {
								int len = "nonces=".length();
								if (cookie.indexOf("nonces=") == 0) {
									String nonce = cookie.substring(len);
									if (nonce != null) {
										if (nonce.indexOf(";") >= 0) {
											nonce = nonce.substring(0,
													nonce.indexOf(";"));
										}
										nonce = URLDecoder.decode(nonce,
												"UTF-8");

										application.saveNonces(nonce);
									}
								}
							}
						}
					}

					InputStream is = new ByteArrayInputStream(result.getBytes());

					// the response carries a secret, so only its size is logged
					Log.d(LOG_TAG, "Server response received, length: " + result.length());
					// parse server's response:
					XmlParser.parseSyncResponse(owner, is, "response");

					// Order matters: an error tag wins over everything; type "nop" (any case)
					// means in sync; "full" or "incremental" need a size, e.g. type "Full" with
					// size "2048" gives STATE_NEEDSYNC, while "full" without size falls through to
					// STATE_ERROR.
					if (getError() != null) {
						setState(STATE_ERROR);
					} else if (getType() != null
							&& getType().toLowerCase().equals("nop")) {
						setState(STATE_INSYNC);
					} else if (getType() != null
							&& (getType().toLowerCase().equals("full") || getType()
									.toLowerCase().equals("incremental"))
							&& getSize() != null) {
						setState(STATE_NEEDSYNC);
					} else {
						setState(STATE_ERROR);
					}

				} catch (SocketTimeoutException | SocketException e) {
					// Socket failures get their own state and no error text, so they are not sent
					// as error reports.
					setState(STATE_SOCKETERROR);
				} catch (Exception e) {

					e.printStackTrace();
					String msg = e.getMessage();
					Log.e(LOG_TAG, (msg == null ? "Could not get error message"
							: msg));
					setState(STATE_ERROR);
					// The stack trace replaces error so that the report built below carries it.
					error = Log.getStackTraceString(e);

				}
			} else {
				// With no network no request is made, params stays empty and no report is sent.
				setState(STATE_OFFLINE);
			}
			// The completion message is posted before the report is built, so the application may
			// read the state while reporting is still running.
			final Message m = new Message();
			m.what = MSG_DONE;
			handler.sendMessage(m);
			if (getState() == STATE_ERROR) {
				// The report includes the raw response without its secret and every request
				// parameter except otp and nonce.
				String crashLog = "Sync State failed:\n"
						+ result.replaceAll("(?s)<secret>.*?</secret>", "<secret/>") + "\n";
				for (Map.Entry<String, String> o : params.entrySet()) {
					if (!o.getKey().equals("otp") && !o.getKey().equals("nonce")) {
						crashLog += o.getKey() + "=" + o.getValue() + "\n";
					}
				}
				crashLog += getError() + "\n";
				application.errorReporter.reportError(crashLog);
			}
		}
	}

}
