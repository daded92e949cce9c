/*
 * Runs MainActivity under Robolectric and checks four things: its start screen, the camera
 * preview, scanning badges against the PassId Main table, and uploading the scan queue. Each test
 * builds the activity and drives it through Phone's helpers. scan hands a barcode to the activity
 * and idles the main looper, and send taps sendButton, confirms and waits for a toast. The tests
 * then read views, toasts, DatabaseHelper rows and the records an AttendanceServer collected.
 * launchWithPeople adds two people to Main after launch, and LiveToneGenerators replaces
 * ToneGenerator so a test can count the generators that have not been released.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.sqlite.SQLiteDatabase;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.AttendanceServer;

/**
 * Robolectric gives each test a fresh application and data folder, so each test starts with an
 * empty scan queue.
 */
@RunWith(RobolectricTestRunner.class)
// With Conscrypt as first provider, the JDK's TLS server in stubs/ cannot start a handshake.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {

    /**
     * The count label's prefix; the tests append the expected number, as in COUNT + 1 for one
     * queued scan.
     */
    private static final String COUNT = "عدد السجلات جاهزة للرفع : ";
    /**
     * String.matches needs the whole timestamp to fit: a four-digit year, then two-digit month,
     * day, hour, minute and second, joined by dashes, a space and colons.
     */
    private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

    @Test
    public void startShowsQueueCountAndSpinnersAndAsksForCamera() {
        // No camera permission is granted here, so the test expects a permission request and an
        // empty preview.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(COUNT + 0, Phone.text(activity, R.id.countText));
        Spinner shift = activity.findViewById(R.id.shiftSpinner);
        assertEquals(2, shift.getCount());
        assertEquals("الأولى", shift.getItemAtPosition(0));
        // assertSame requires the selected item's text view to carry the very Typeface object that
        // getFont returns, not just an equal one.
        assertSame(ResourcesCompat.getFont(activity, R.font.droid),
                ((TextView) shift.getSelectedView().findViewById(R.id.spinner_text)).getTypeface());
        assertEquals("الثانية", shift.getItemAtPosition(1));
        Spinner period = activity.findViewById(R.id.checkPeriodSpinner);
        assertEquals(3, period.getCount());
        assertEquals("الفترة الأولى", period.getItemAtPosition(0));
        assertEquals("الفترة الثانية", period.getItemAtPosition(1));
        assertEquals("الفترة الثالثة", period.getItemAtPosition(2));
        // Only the FLAG_KEEP_SCREEN_ON bit is tested, so other window flags may be set as well.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.previewView)).getChildCount());
    }

    @Test
    public void startsBackCameraPreviewWhenPermissionGranted() throws Exception {
        // This has to run before the activity is built, so the activity sees the granted
        // permission and camera "0" when it starts.
        Phone.grantCameraWithBackCamera();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup preview = activity.findViewById(R.id.previewView);
        // The preview's child appears after launch rather than during it, so waitFor pumps the
        // looper up to 500 times at 20 ms, about ten seconds.
        Phone.waitFor(() -> preview.getChildCount() > 0);
        assertTrue(preview.getChildCount() > 0);
    }

    @Test
    @Config(shadows = LiveToneGenerators.class)
    public void scanQueuesBadgeFoundInMainAndRejectsOthers() throws Exception {
        // The counter is static and outlives earlier tests, so it is zeroed first.
        LiveToneGenerators.live = 0;
        MainActivity activity = launchWithPeople();
        ((Spinner) activity.findViewById(R.id.shiftSpinner)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.checkPeriodSpinner)).setSelection(2);

        // The test expects "T100_2" to show in full but to match the person with PassId T100, and
        // the spinner positions 1 and 2 to be queued as their texts.
        Phone.scan(activity, "T100_2");

        assertEquals("T100_2", Phone.text(activity, R.id.barcodeText));
        assertEquals("الاسم الكامل: Sara Ali", Phone.text(activity, R.id.fullNameText));
        assertEquals("المهنة: Nurse", Phone.text(activity, R.id.professionText));
        assertEquals("الدولة: Egypt", Phone.text(activity, R.id.countryText));
        assertEquals("المندوب: Agent 5", Phone.text(activity, R.id.agentText));
        assertEquals(COUNT + 1, Phone.text(activity, R.id.countText));
        List<YourDataModel> queued = new DatabaseHelper(activity).getAllData();
        assertEquals(1, queued.size());
        assertEquals("T100_2", queued.get(0).barcode);
        assertEquals("الثانية", queued.get(0).shift);
        assertEquals("الفترة الثالثة", queued.get(0).checkPeriod);
        assertTrue(queued.get(0).timestamp.matches(TIME));

        // X999 is not in Main: the test expects a toast, no new row and an unchanged count of 1.
        Phone.scan(activity, "X999");

        assertEquals("الباركود غير موجود في القاعدة المحلية", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DatabaseHelper(activity).getRowCount());
        assertEquals(COUNT + 1, Phone.text(activity, R.id.countText));

        Phone.scan(activity, "T200");

        assertEquals(COUNT + 2, Phone.text(activity, R.id.countText));
        // After three scans exactly one generator remains unreleased, and two tones were played in
        // all.
        assertEquals(1, LiveToneGenerators.live);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void sendUploadsQueueToServerAndEmptiesIt() throws Exception {
        // The server is created before the activity and stopped in finally, so port 443 is freed
        // even when an assert fails.
        AttendanceServer server = new AttendanceServer();
        try {
            MainActivity activity = launchWithPeople();
            // Scanned with both spinners at position 0.
            Phone.scan(activity, "T100_1");
            ((Spinner) activity.findViewById(R.id.shiftSpinner)).setSelection(1);
            ((Spinner) activity.findViewById(R.id.checkPeriodSpinner)).setSelection(1);
            Phone.scan(activity, "T200");

            Phone.send(activity);

            assertEquals("تم إرسال كل البيانات وتفريغ قاعدة البيانات",
                    ShadowToast.getTextOfLatestToast());
            // The server keys records by the badge part of the barcode, so "T100_1" arrives as
            // T100. Spinner positions 0 and 0 become shift "1" and field check1, and positions 1
            // and 1 for T200 become shift "2" and check2.
            Map<String, String> first = server.records.get("T100");
            assertEquals("1", first.get("shift"));
            assertTrue(first.get("check1").matches(TIME));
            Map<String, String> second = server.records.get("T200");
            assertEquals("2", second.get("shift"));
            assertTrue(second.get("check2").matches(TIME));
            // Comparing whole key sets shows that each upload sent only shift and the single check
            // field of its period.
            assertEquals(Set.of("shift", "check1"), first.keySet());
            assertEquals(Set.of("shift", "check2"), second.keySet());
            assertEquals(2, server.records.size());
            assertEquals(0, new DatabaseHelper(activity).getRowCount());
            assertEquals(COUNT + 0, Phone.text(activity, R.id.countText));
            assertEquals("", Phone.text(activity, R.id.barcodeText));
        } finally {
            server.stop();
        }
    }

    @Test
    public void sendKeepsQueueWithoutNetworkOrServer() throws Exception {
        // No AttendanceServer runs in this test, so the second send cannot reach a server.
        MainActivity activity = launchWithPeople();
        Phone.scan(activity, "T100");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network makes the app see no connection; the earlier value is kept so it
        // can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Phone.send(activity);

        assertEquals("لا يوجد اتصال بالإنترنت", ShadowToast.getTextOfLatestToast());
        // With no network there is no confirmation dialog, so Phone.send returns right after the
        // click.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // The network is back but nothing listens, so the upload fails and the row stays queued.
        Phone.send(activity);

        assertEquals("فشل في إرسال بعض البيانات", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DatabaseHelper(activity).getRowCount());
        assertEquals(COUNT + 1, Phone.text(activity, R.id.countText));
    }

    /** Counts tone generators that are made and not yet released. */
    @Implements(ToneGenerator.class)
    public static class LiveToneGenerators extends ShadowToneGenerator {
        static int live;

        @Implementation
        protected void __constructor__(int streamType, int volume) {
            // Replaces the real constructor, so the stream type and volume arguments are ignored.
            live++;
        }

        @Implementation
        protected void release() {
            live--;
        }
    }

    /** Launches MainActivity and puts two people into the copied Main table. */
    private static MainActivity launchWithPeople() {
        // Launch comes first, so the Main table of the copied database exists before rows go in.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (SQLiteDatabase db = new LocalDatabaseHelper(activity).getWritableDatabase()) {
            // Bound arguments fill the columns in the listed order; the PassId values T100 and
            // T200 are what the scans in the tests look up.
            db.execSQL("INSERT INTO Main (fullname, jop, BankRes, PassId, cid) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{"Sara Ali", "Nurse", "Egypt", "T100", "Agent 5"});
            db.execSQL("INSERT INTO Main (fullname, jop, BankRes, PassId, cid) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{"Omar Said", "Driver", "Sudan", "T200", "Agent 9"});
        }
        return activity;
    }
}
