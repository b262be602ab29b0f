package com.synoza.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.TextView;

import com.synoza.appdialog.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

/**
 * App configuration, loaded from "info.xml" file. The object is used to
 * pass parameters to the HTTP request.
 */
public class AppConfig {

	/**
	 * All values are kept as the raw strings read from info.xml; numeric getters parse them on
	 * demand instead of at load time.
	 */
	private String app, full, date, url, gcm,type,uuid,
			path,serverProtocol,serverName,serverPath,serverFile,socketServerUrl,socketServerPath,user,otpKey
			,offlineRetention,autoRefresh,autoRefreshSilent,wakeupRefresh, askUmts, askWifi, maxUploadSize, lang, lazyLoad;
	/**
	 * Defaults to false and only setHideSoftButtons can turn it on, so a missing tag means "show
	 * buttons".
	 */
	private boolean hideSoftButtons;
	private static final String LOG_TAG = "ServerXMLInfo";

	/**
	 * returns App configuration object from local file "info.xml", which was
	 * loaded from Web-Server, or from assets if the local file could not be
	 * parsed. Returns null if the local file does not exist.
	 *
	 * @param context - application context.
	 * @return - App configuration options.
	 */
	public static AppConfig loadFromFile(Context context, File appDirectory) {
		AppConfig info = null;
		try {
			List<AppConfig> list;
			// read config from local file (downloaded from Web-Server):
			File f = new File(appDirectory, "info.xml");
			if (f.exists()) {
				Log.d(LOG_TAG, "local info.xml exists");
				try (InputStream is = new FileInputStream(f)) {
					list = XmlParser.parseInfoList(is, "info");
				}
				// A null list means parsing yielded no document start; any parse exception skips
				// this and is caught below, returning null.
				if (list == null) {
					// try loading config from assets:
					try (InputStream is = context.getAssets().open("app/info.xml", AssetManager.ACCESS_STREAMING)) {
						// parse file info.xml:
						list = XmlParser.parseInfoList(is, "info");
					}
					// Throws IndexOutOfBounds when the asset file has no info element; the catch
					// below then makes the method return null.
					info = list.get(0);
					Log.d(LOG_TAG, "local assert info: " + list.toString());
				} else {
					// Only the first info element is used; later ones in the same file are
					// ignored.
					info = list.get(0);
				}
				Log.d(LOG_TAG, "local info: " + list.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the local file is missing or any read or parse step throws.
		return info;
	}

	/**
	 * returns App configuration object from assets folder.
	 *
	 * @param context - application context.
	 * @return - App configuration options.
	 */
	public static AppConfig loadFromAssets(Context context) {
		AppConfig info = null;
		try {
			List<AppConfig> list;
			// read config from assets:
			try (InputStream is = context.getAssets().open("app/info.xml")) {
				// parse file info.xml:
				list = XmlParser.parseInfoList(is, "info");
			}
			// An empty list or a null list from the parser ends in the catch, so callers must
			// handle a null result.
			info = list.get(0);
			Log.d(LOG_TAG, "local assert info: " + list.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public void setAskUmts(String askUmts) {
		this.askUmts = askUmts;
	}

	public void setAskWifi(String askWifi) {
		this.askWifi = askWifi;
	}

	public void setAutoRefresh(String autoRefresh) {
		this.autoRefresh=autoRefresh;
	}

	public void setAutoRefreshSilent(String autoRefreshSilent) {
		this.autoRefreshSilent=autoRefreshSilent;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setGcm(String gcm) {
		this.gcm = gcm;
	}

	public void setHideSoftButtons(String hideSoftButtons){
		// Only the exact lowercase "true" enables it, and a later "false" tag never resets an
		// earlier true.
		if (hideSoftButtons != null && hideSoftButtons.equals("true")) {
			this.hideSoftButtons = true;
		}
	}

	public void setLang(String lang) { this.lang = lang; }

	public void setLazyLoad(String _lazyLoad){
		lazyLoad=_lazyLoad;
	}

	public void setFull(String full) {
		this.full = full;
	}

	public void setMaxUploadSize(String s) {
		maxUploadSize = s;
	}

	public void setOfflineRetention(String offlineRetention){
		this.offlineRetention=offlineRetention;
	}

	public void setOtpKey(String otpKey){
		this.otpKey=otpKey;
	}

	public void setPath(String path){
		this.path=path;
	}

	public void setServerFile(String serverFile){
		this.serverFile=serverFile;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setServerPath(String serverPath){
		this.serverPath=serverPath;
	}

	public void setServerProtocol(String serverProtocol){
		this.serverProtocol=serverProtocol;
	}

	public void setSocketServerPath(String socketServerPath){
		this.socketServerPath=socketServerPath;
	}

	public void setSocketServerUrl(String socketServerUrl){
		this.socketServerUrl=socketServerUrl;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUser(String user){
		this.user=user;
	}

	/**
	 * @return - String "app"
	 */
	public String getApp() {
		return app;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Returns null, not an exception, for a missing or non-numeric value; the other Long getters
	 * follow the same rule.
	 */
	public Long getAskUmts(){
		Long ret=null;
		try{
			ret=Long.parseLong(askUmts);
		}catch (Exception ignored){}
		return ret;
	}

	public void setWakeupRefresh(String wakeupRefresh){
		this.wakeupRefresh=wakeupRefresh;
	}
	public Long getAskWifi(){
		Long ret=null;
		try{
			ret=Long.parseLong(askWifi);
		}catch (Exception ignored){}
		return ret;
	}

	public Long getAutoRefresh(){
		Long ret = null;
		try {
			ret = Long.parseLong(autoRefresh);
		} catch (Exception ignored){}
		return ret;
	}
	public String getAutoRefreshSilent(){
		return autoRefreshSilent;
	}
	public Long getAutoRefreshSilentValue(){
		Long ret = null;
		try {
			ret = Long.parseLong(autoRefreshSilent);
		} catch (Exception ignored){}
		return ret;
	}
	/**
	 * @return - String "date"
	 */
	public String getDate() {
		return date;
	}

	/**
	 * @return - String "gcm"
	 */
	public String getGcm() {
		return gcm;
	}

	public boolean isHideSoftButtons(){ return hideSoftButtons; }

	public String getLang() { return lang; }

	public String getLazyLoad(){ return lazyLoad; }

	/**
	 * @return - String "full"
	 */
	public String getFull() {
		return full;
	}

	/**
	 * returns App configuration object from local file "info.xml", which was
	 * loaded from Web-Server or from assets if local file does not exist yet
	 * and shows copy_asset_files text on appMsg textfield.
	 *
	 * @param context - application context.
	 * @return - App configuration options.
	 */
	public AppConfig loadFromFileOrAssetsShowing(Context context,
			File appDirectory, TextView appMsg) {
		AppConfig info = null;
		try {
			List<AppConfig> list;
			// read config from local file (downloaded from Web-Server):
			File f = new File(appDirectory, "info.xml");
			if (f.exists()) {
				Log.d(LOG_TAG, "local info.xml exist");
				try (InputStream is = new FileInputStream(f)) {
					list = XmlParser.parseInfoList(is, "info");
				}
				// Same fallback as loadFromFile: an unparsable local file falls back to the
				// bundled asset.
				if (list == null) {
					// try loading config from assets:
					try (InputStream is = context.getAssets().open("app/info.xml", AssetManager.ACCESS_STREAMING)) {
						// parse file info.xml:
						list = XmlParser.parseInfoList(is, "info");
					}
					info = list.get(0);
					Log.d(LOG_TAG, "local assert infor: " + list.toString());
				} else {
					info = list.get(0);
				}
				Log.d(LOG_TAG, "local infor: " + list.toString());
			} else {
				// try loading config from assets:
				try (InputStream is = context.getAssets().open("app/info.xml")) {
					// parse file info.xml:
					list = XmlParser.parseInfoList(is, "info");
				}
				info = list.get(0);
				Log.d(LOG_TAG, "local assert infor: " + list.toString());
				// appMsg may be null when no UI is attached.
				if (appMsg!=null){
					appMsg.setText(R.string.copy_asset_files);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public Long getMaxUploadSize() {
		Long ret=null;
		try{
			ret=Long.parseLong(maxUploadSize);
		}catch (Exception ignored){}
		return ret;
	}

	public String getOfflineRetention(){
		return  offlineRetention;
	}

	public Long getOfflineRetentionValue(){
		Long ret=null;
		try{
			ret=Long.parseLong(offlineRetention);
		}catch (Exception ignored){}
		return ret;
	}
	public String getOtpKey(){
		return  otpKey;
	}
	public String getServerFile() {
		return serverFile;
	}
	public String getServerName() {
		return serverName;
	}

	public String getServerPath() {
		return serverPath;
	}

	@Override
	public String toString(){
		// Leaves out most server and refresh fields, so this string is not a full dump of the
		// config.
		return path + "\n" +type+"\n" +date+"\n" +uuid+"\n" +app+"\n" +full+"\n" +url+"\n" +gcm+"\n" +user+"\n" +offlineRetention;
	}

	public String getServerProtocol(){ return serverProtocol; }

	public String getSocketServerPath(){
		return socketServerPath;
	}
	public String getSocketServerUrl(){ return socketServerUrl; }

	/**
	 * @return - String "user"
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return - String "uuid"
	 */
	public String getUuid() {
		return uuid;
	}

	public Long getWakeupRefresh(){
		Long ret=null;
		try{
			ret=Long.parseLong(wakeupRefresh);
		}catch (Exception ignored){}
		return ret;
	}
}
