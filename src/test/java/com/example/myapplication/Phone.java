package com.example.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import stubs.AttendanceServer;

/**
 * The phone's stand-in: runs MainActivity in Robolectric with a back camera, camera permission
 * and ML Kit set up as on a device, and the attendance server's stand-in up. A person types a
 * barcode value to scan it (it enters the app where ML Kit hands over a decoded value),
 * "shift N" or "period N" to choose a spinner item, "send" to tap sendButton and confirm, "quit"
 * to stop. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
// With Conscrypt as first provider, the JDK's TLS server in stubs/ cannot start a handshake.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Phone {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AttendanceServer server = new AttendanceServer();
        grantCameraWithBackCamera();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        show(activity);
        while ((line = in.readLine()) != null && !line.equals("quit")) {
            if (line.equals("send")) {
                send(activity);
            } else if (line.startsWith("shift ") || line.startsWith("period ")) {
                Spinner spinner = activity.findViewById(line.startsWith("shift ")
                        ? R.id.shiftSpinner : R.id.checkPeriodSpinner);
                spinner.setSelection(Integer.parseInt(line.replaceAll("\\D", "")) - 1);
            } else if (!line.isEmpty()) {
                scan(activity, line);
            }
            show(activity);
        }
        server.stop();
    }

    private static void show(MainActivity activity) {
        for (int id : new int[]{R.id.barcodeText, R.id.fullNameText, R.id.professionText,
                R.id.countryText, R.id.agentText, R.id.countText}) {
            System.out.println(text(activity, id));
        }
        System.out.println("shift: " + ((Spinner) activity.findViewById(R.id.shiftSpinner))
                .getSelectedItem() + ", period: " + ((Spinner) activity.findViewById(
                R.id.checkPeriodSpinner)).getSelectedItem());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        System.out.println("> barcode, shift N, period N, send or quit");
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the phone has at start once camera permission is granted. */
    static void grantCameraWithBackCamera() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING,
                CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
        shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
                        .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                        .build());
        shadowOf(application.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        Robolectric.setupContentProvider(MlKitInitProvider.class);
    }

    /** Hands a decoded value to the app where ML Kit's success listener would. */
    static void scan(MainActivity activity, String barcode) throws Exception {
        Method onBarcodeDetected = MainActivity.class.getDeclaredMethod("onBarcodeDetected",
                String.class);
        onBarcodeDetected.setAccessible(true);
        onBarcodeDetected.invoke(activity, barcode);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps sendButton, confirms when asked and waits for the upload to end. */
    static void send(MainActivity activity) throws Exception {
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        activity.findViewById(R.id.sendButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm == null) {
            return;
        }
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Runs the main looper until done holds or ten seconds have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
