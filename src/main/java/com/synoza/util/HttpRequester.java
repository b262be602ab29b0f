/*
 * Sends one GET or POST request with URL-encoded form parameters and returns the response body as
 * text. It uses HttpsURLConnection for https URLs and HttpURLConnection otherwise. sendRequest
 * encodes the map, configures a connection for the method and sends the parameters as the body for
 * POST or as the query string for GET. It reads headers and body only on status 200. The URL,
 * connections, body and headers are instance fields reused across calls, so a later non-200
 * response leaves earlier results in place.
 */
package com.synoza.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequester {
    private final String tag = getClass().getName();
    /**
     * Starts empty, so a first call whose status is not 200 returns an empty string.
     */
    private String responseBody = "";
    private URL url;
    private Map<String, List<String>> responseHeaders;
    /**
     * Only one of con and httpsCon is opened per call, chosen by the URL scheme; the finally block
     * picks which to disconnect by the same test.
     */
    private HttpURLConnection con;
    private HttpsURLConnection httpsCon;

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both
     * streams; an empty stream gives an empty array.
     */
    private byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        while ((count = inputStream.read(data)) != -1)
            bos.write(data, 0, count);
        bos.close();
        inputStream.close();
        return bos.toByteArray();
    }

    /**
     * Null until a call has received a 200 response; it then holds those headers until another 200
     * replaces them.
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Keys and values must be Strings or the casts throw ClassCastException, and a null map throws
     * before the try block. Values are URL-encoded but keys are not, and a null value becomes
     * empty: keys a then b with values "x y" and null give a=x+y&b=, in the map's iteration order.
     */
    public String sendRequest(String requestUrl, String method, Map param)
            throws IOException {
        StringBuilder postBody = new StringBuilder();
        Iterator iterator = param.keySet().iterator();
        int i = 0;
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // i counts finished pairs, so & goes between pairs and never before the first.
            if (i != 0) {
                postBody.append("&");
            }
            String value = (String) param.get(key);
            postBody.append(key).append("=")
                    .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
            i++;
        }

        Log.d(tag, postBody.toString());

        try {
            // Method names are case-sensitive; only "POST" and "GET" are supported.
            if (method != null && method.equals("POST")) {
                url = new URL(requestUrl);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    httpsCon = (HttpsURLConnection) url.openConnection();
                    httpsCon.setRequestMethod("POST");
                    httpsCon.setDoInput(true);
                    httpsCon.setDoOutput(true);
                    httpsCon.setUseCaches(false);
                    httpsCon.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
                    httpsCon.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
                } else {
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
                    con.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
                }
            } else if (method != null && method.equals("GET")) {
                if (postBody.length() != 0)
                    requestUrl = requestUrl + "?" + postBody.toString();

                Log.d(tag, requestUrl);
                url = new URL(requestUrl);
                if (url.getProtocol().toLowerCase().equals("https")) {
                    httpsCon = (HttpsURLConnection) url.openConnection();
                    httpsCon.setRequestMethod("GET");
                    httpsCon.setDoInput(true);
                    httpsCon.setDoOutput(false);
                    httpsCon.setUseCaches(false);
                    httpsCon.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
                    httpsCon.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
                } else {
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setDoInput(true);
                    con.setDoOutput(false);
                    con.setUseCaches(false);
                    con.setReadTimeout(AppConstants.DOWNLOAD_TIMEOUT);
                    con.setConnectTimeout(AppConstants.CONNECT_TIMEOUT);
                }

            } else {
                throw new ProtocolException("Unsupported request method: " + method);
            }
            String parameters = postBody.toString();
            if (url.getProtocol().toLowerCase().equals("https")) {
                // For POST the encoded parameters are written to the request body before connect()
                // is called; a GET writes no body, which would turn it into a POST.
                if (httpsCon.getDoOutput()) {
                    DataOutputStream wr = new DataOutputStream(
                            httpsCon.getOutputStream());
                    // writeBytes keeps only the low eight bits of each char, which leaves the
                    // URL-encoded values intact since they are ASCII.
                    wr.writeBytes(parameters);
                }
                httpsCon.connect();

                // Any other status, 201 or 204 included, skips reading, leaving responseBody and
                // responseHeaders from the previous call.
                if (httpsCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseHeaders = httpsCon.getHeaderFields();
                    InputStream inputStream = httpsCon.getInputStream();
                    // Decoded with the platform default charset, not one taken from the response
                    // headers.
                    responseBody = new String(readStream(inputStream));
                }
            } else {

                if (con.getDoOutput()) {
                    DataOutputStream wr = new DataOutputStream(
                            con.getOutputStream());
                    wr.writeBytes(parameters);
                }
                con.connect();
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseHeaders = con.getHeaderFields();
                    InputStream inputStream = con.getInputStream();
                    responseBody = new String(readStream(inputStream));
                }
            }
        } catch (MalformedURLException e) {
            Log.w(tag, "URL is malformed");
            e.printStackTrace();
            throw e;

        } catch (ProtocolException e) {
            Log.w(tag, "URL is malformed");
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            Log.w(tag, "Some connection problem occured");
            e.printStackTrace();
            throw e;
        } finally {
            // Released on errors too; url is still null when a first call fails before setting it.
            if (url != null && url.getProtocol().toLowerCase().equals("https")) {
                httpsCon.disconnect();
            } else if (con != null) {
                con.disconnect();
            }
        }
        return responseBody;
    }
}
