/*
 * Pull-parses XML into configuration and sync-response objects. parseInfoList creates an AppConfig
 * at each start of rootTag, routes the text of known child elements into its setters, and appends
 * the object to a list at the matching end tag. parseSyncResponse instead writes every known
 * element, wherever it sits, into one SyncState supplied by the caller. Unknown elements are
 * skipped; both methods read the stream as UTF-8 and pass IOException and XmlPullParserException
 * up to the caller.
 */
package com.synoza.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for "info.xml" files and for the server's sync response.
 * Object AppConfig holds the app configuration.
 * Object SyncState holds information for Sync state.
 */

public abstract class XmlParser {

	/**
	 * The list is created at START_DOCUMENT, so a document without any rootTag element yields an
	 * empty list rather than null.
	 */
	public static List<AppConfig> parseInfoList(InputStream xml, String rootTag) throws IOException, XmlPullParserException {
		AppConfig result = null;
		List<AppConfig> list = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xml, "UTF-8");
		// parse file info.xml:
		int type = parser.getEventType();
		String name;
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (rootTag != null && rootTag.equals(name)) {
						// A further start of rootTag before its end tag replaces the object being
						// filled, and the earlier one is never added.
						result = new AppConfig();
					}
					// Elements outside a rootTag block are ignored because result is null there.
					if (result != null) {
						if ("path".equals(name)) {
							// nextText leaves the parser on the element's END_TAG and throws
							// XmlPullParserException if the element holds child elements.
							result.setPath(parser.nextText());
						} else if ("uuid".equals(name)) {
							result.setUuid(parser.nextText());
						} else if ("date".equals(name)) {
							result.setDate(parser.nextText());
						} else if ("type".equals(name)) {
							result.setType(parser.nextText());
						} else if ("full".equals(name)) {
							result.setFull(parser.nextText());
						} else if ("app".equals(name)) {
							result.setApp(parser.nextText());
						} else if ("url".equals(name)) {
							result.setUrl(parser.nextText());
						} else if ("gcm".equals(name)) {
							result.setGcm(parser.nextText());
						} else if ("askumts".equals(name)) {
							result.setAskUmts(parser.nextText());
						} else if ("askwifi".equals(name)) {
							result.setAskWifi(parser.nextText());
						} else if ("autorefresh".equals(name)) {
							result.setAutoRefresh(parser.nextText());
						} else if ("autorefreshsilent".equals(name)) {
							result.setAutoRefreshSilent(parser.nextText());
						} else if ("wakeuprefresh".equals(name)) {
							result.setWakeupRefresh(parser.nextText());
						} else if ("lazyload".equals(name)) {
							result.setLazyLoad(parser.nextText());
						} else if ("serverprotocol".equals(name)) {
							result.setServerProtocol(parser.nextText());
						} else if ("servername".equals(name)) {
							result.setServerName(parser.nextText());
						} else if ("serverpath".equals(name)) {
							result.setServerPath(parser.nextText());
						} else if ("serverfile".equals(name)) {
							result.setServerFile(parser.nextText());
						} else if ("socketserverurl".equals(name)) {
							result.setSocketServerUrl(parser.nextText());
						} else if ("socketserverpath".equals(name)) {
							result.setSocketServerPath(parser.nextText());
						} else if ("user".equals(name)) {
							result.setUser(parser.nextText());
						} else if ("offlineretention".equals(name)) {
							result.setOfflineRetention(parser.nextText());
						} else if ("otpkey".equals(name)) {
							result.setOtpKey(parser.nextText());
						} else if ("hidesoftbuttons".equals(name)) {
							// Only the text "true" sets the flag; "false", "TRUE" or an empty
							// element leave it false.
							result.setHideSoftButtons(parser.nextText());
						} else if ("maxuploadsize".equals(name)) {
							result.setMaxUploadSize(parser.nextText());
						} else if ("lang".equals(name)) {
							result.setLang(parser.nextText());
						}
					}
					break;
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<>();
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					if (rootTag != null && rootTag.equals(name)) {
						// Each closed rootTag block adds one entry, e.g. two <info> blocks give a
						// list of two, of which the loaders in AppConfig use index 0.
						list.add(result);
						result = null;
					}
			}
			type = parser.next();
		}
		return list;
	}

	/**
	 * Fields are only set, never cleared, so a tag missing from this response leaves the
	 * SyncState's earlier value in place; a null result parses the whole document and discards it.
	 */
	public static void parseSyncResponse(SyncState result, InputStream xml, String rootTag) throws IOException, XmlPullParserException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xml, "UTF-8");
		// parse server's response:
		int type = parser.getEventType();
		String name;
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					// The root tag has no effect here; a tag repeated anywhere in the document
					// overwrites the earlier value.
					if (rootTag != null && rootTag.equals(name)) {
						// do nothing;
					}
					if (result != null) {
						if ("size".equals(name)) {
							result.setSize(parser.nextText());
						} else if ("path".equals(name)) {
							result.setPath(parser.nextText());
						} else if ("uuid".equals(name)) {
							result.setUuid(parser.nextText());
						} else if ("date".equals(name)) {
							result.setDate(parser.nextText());
						} else if ("sha1".equals(name)) {
							result.setSha1(parser.nextText());
						} else if ("type".equals(name)) {
							result.setType(parser.nextText());
						} else if ("full".equals(name)) {
							result.setFull(parser.nextText());
						} else if ("app".equals(name)) {
							result.setApp(parser.nextText());
						} else if ("url".equals(name)) {
							result.setUrl(parser.nextText());
						} else if ("expandsize".equals(name)) {
							result.setExpandSize(parser.nextText());
						} else if ("landingpage".equals(name)) {
							result.setLandingPage(parser.nextText());
						} else if ("script".equals(name)) {
							result.setScript(parser.nextText());
						} else if ("force".equals(name)) {
							result.setForce(parser.nextText());
						} else if ("error".equals(name)) {
							// A non-null error makes the caller's runnable choose STATE_ERROR
							// regardless of type or size.
							result.setError(parser.nextText());
						} else if ("secret".equals(name)) {
							result.setSecret(parser.nextText());
						}
					}
					break;
			}
			type = parser.next();
		}
	}
}
