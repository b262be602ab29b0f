/*
 * Tests the page bridge's location, SMS, recording-permission and phone-number calls on a page
 * opened by PageTestBase. The app first shows its own rationale dialog, then asks Android.
 * answerPermission plays Android's part: it grants or denies in the shadow application and
 * delivers the result to the activity. Location fixes come from the shadowed LocationManager,
 * addresses from the AddressBook shadow, and SMS sending relies on the telephony binder that
 * smsService registers. Each test reads the app's answer from the last script posted to the page,
 * in the form callback(answer).
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IInterface;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * AddressBook replaces Geocoder for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationSmsTest.AddressBook.class)
public class LocationSmsTest extends PageTestBase {

    /**
     * Host part: the geocoding service. Robolectric's ShadowGeocoder keeps its answer per Geocoder
     * object, and the app makes a new one for each fix, so the address is kept here for all.
     */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Static, so every Geocoder object sees it; tests that geocode set it before the fix
         * arrives.
         */
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) web.getSystemService(Context.LOCATION_SERVICE);
    }

    private void providers(boolean gps, boolean network) {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
    }

    /** Android's part of a permission request: the user's answer reaches the activity. */
    private void answerPermission(int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        // The request code is asserted, so a test fails rather than answering a different request.
        assertEquals(requestCode, request.requestCode);
        if (grant) {
            // The answer is also recorded in the application, so later permission checks by the
            // app agree with it.
            shadowOf(host.app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(host.app).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same result.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        web.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Lets the app's result handling run before the test checks the answer.
        idle();
    }

    private Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Android's telephony service: SmsManager asks it for the subscription when dividing a text. */
    private static void smsService() throws Exception {
        Class iSms = Class.forName("com.android.internal.telephony.ISms");
        // A proxy answers every ISms call with 0, 0L, false or null according to the return type,
        // and asBinder with a new Binder, so SmsManager's subscription lookup gets a plain
        // default.
        Object service = Proxy.newProxyInstance(iSms.getClassLoader(), new Class[]{iSms}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (method.getName().equals("asBinder")) return new Binder();
            // The (Object) cast keeps the conditional a reference type, so the null branch is
            // returned as null instead of being unboxed.
            return type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? (Object) false : null;
        });
        ShadowServiceManager.addBinderService("isms", iSms, (IInterface) service);
    }

    @Test
    public void locationAskedGrantedAndOneFixGeocoded() throws Exception {
        open();
        providers(true, true);
        send("getIsAbleToLocate", new JSONObject(), "located");
        // Without the permission, the app first shows its rationale; only the rationale's positive
        // button leads to Android's request.
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(web.getString(R.string.location_permission_rationale), shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(WebViewActivity.MY_LOCATION_PERMISSIONS, true);
        assertEquals("located('{\"isAbleToLocate\":\"Y\"}')", lastScript());

        Address address = new Address(Locale.GERMANY);
        address.setAddressLine(0, "Marienplatz 1, 80331 M\u00fcnchen");
        AddressBook.addresses = Collections.singletonList(address);
        send("getLocationData", new JSONObject(), "gotLocation");
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.137, 11.575));
        idle();
        String script = lastScript();
        assertTrue(script, script.startsWith("gotLocation(JSON.stringify("));
        // 27 is the length of "gotLocation(JSON.stringify(", and the last 2 characters are "))".
        // What remains is a JSON object whose location field is itself a JSON string, parsed again
        // below.
        JSONObject answer = new JSONObject(script.substring(27, script.length() - 2));
        JSONObject location = new JSONObject(answer.getString("location"));
        assertEquals(48.137, location.getDouble("latitude"), 1e-9);
        assertEquals(11.575, location.getDouble("longitude"), 1e-9);
        assertEquals("Marienplatz 1, 80331 M\u00fcnchen", location.getString("desc"));
        // One fix answers the call, after which no listener is left.
        assertTrue("listening stops after one fix", shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void smsAllowedThenSentInParts() throws Exception {
        open();
        smsService();
        bridge().isSMSAllowed("smsAllowed");
        idle();
        answerPermission(WebViewActivity.MY_SMS_PERMISSIONS, true);
        assertEquals("smsAllowed(true)", lastScript());

        // 20 characters repeated 10 times gives 200. The test expects these split into two parts
        // that join back to the text, with one sent intent per part.
        String text = "Hello from the app. ".repeat(10);
        // sendSMS answers Y at once; the toast follows after idle.
        assertEquals("Y", bridge().sendSMS("+491701234567", text));
        idle();
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("+491701234567", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals(2, sent.getSentIntents().size());
        assertEquals(web.getString(R.string.sms_success, "+491701234567"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationAnsweredAtOnceWithoutProviderOrWithPermission() throws Exception {
        open();
        // With both providers off, the answer is N at once.
        providers(false, false);
        send("getIsAbleToLocate", new JSONObject(), "located");
        assertEquals("located('{\"isAbleToLocate\":\"N\"}')", lastScript());

        providers(false, true);
        // With a provider on and the permission already held, the answer is Y, with no rationale
        // and no request.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        send("getIsAbleToLocate", new JSONObject(), "located");
        assertEquals("located('{\"isAbleToLocate\":\"Y\"}')", lastScript());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(web).getLastRequestedPermission());
    }

    @Test
    public void locationRefusalAnswersNoAndIsRemembered() throws Exception {
        open();
        send("getIsAbleToLocate", new JSONObject(), "located");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(WebViewActivity.MY_LOCATION_PERMISSIONS, false);
        assertEquals("located('{\"isAbleToLocate\":\"N\"}')", lastScript());

        // Cleared so the check below sees only what the second call shows.
        ShadowAlertDialog.reset();
        send("getIsAbleToLocate", new JSONObject(), "askedAgain");
        // The refusal is kept: the second call answers N without asking again.
        assertEquals("askedAgain('{\"isAbleToLocate\":\"N\"}')", lastScript());
        assertNull("no second rationale", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void networkFixIsAcceptedWhenGpsIsOff() throws Exception {
        open();
        providers(false, true);
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // No address found leaves desc empty.
        AddressBook.addresses = Collections.emptyList();
        send("getLocationData", new JSONObject(), "gotLocation");
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.52, 13.405));
        idle();
        // The location arrives as a JSON string inside the answer, with longitude before latitude.
        assertEquals("gotLocation(JSON.stringify({\"location\":\"{\\\"longitude\\\":13.405,\\\"latitude\\\":52.52,\\\"desc\\\":\\\"\\\"}\"}))", lastScript());
    }

    @Test
    public void smsRefusedAnswersFalseAndSendingFails() throws Exception {
        open();
        smsService();
        bridge().isSMSAllowed("smsAllowed");
        idle();
        answerPermission(WebViewActivity.MY_SMS_PERMISSIONS, false);
        assertEquals("smsAllowed(false)", lastScript());

        // Without the permission nothing is sent, sendSMS answers N, and the failure toast names
        // the number.
        assertEquals("N", bridge().sendSMS("+491701234567", "Hello"));
        idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        assertEquals(web.getString(R.string.sms_failure, "+491701234567"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordingPermissionAskedThenRefusedOrGranted() throws Exception {
        open();
        bridge().getRecordingPermission("recording");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(WebViewActivity.MY_RECORDING_PERMISSIONS, false);
        assertEquals("recording('{\"recordingPermission\":\"N\"}')", lastScript());

        // Unlike location, a refusal here does not stop the next call from showing the rationale
        // and asking again.
        bridge().getRecordingPermission("recording");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(WebViewActivity.MY_RECORDING_PERMISSIONS, true);
        assertEquals("recording('{\"recordingPermission\":\"Y\"}')", lastScript());
    }

    @Test
    public void phoneNumberReachesTheCallback() throws Exception {
        open();
        shadowOf((TelephonyManager) web.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+491701234567");
        bridge().getPhoneNo("gotPhone");
        idle();
        assertEquals("gotPhone(JSON.stringify({\"phoneNo\":\"+491701234567\"}))", lastScript());
    }
}
