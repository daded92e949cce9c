/*
 * Scans barcodes with the back camera, looks each one up in a local SQLite table, and stores
 * recognized codes with the chosen shift, check period and a timestamp for later upload. CameraX
 * sends frames to an analyzer on one background executor, and ML Kit decodes them. Each new value
 * goes to onBarcodeDetected, which checks the table, fills the person labels, saves a record and
 * vibrates and beeps. The send button checks connectivity, asks for confirmation, then posts the
 * stored records one by one on a worker thread. The store is emptied only when every post
 * succeeds.
 */
package com.example.myapplication;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Surface that the CameraX Preview use case draws into; its surface provider is attached in
     * startCamera.
     */
    private PreviewView previewView;
    /**
     * Shows the last detected raw value. The send button only offers an upload while this text is
     * non-empty.
     */
    private TextView barcodeText;
    private TextView fullNameText;
    private TextView professionText;
    private TextView countryText;
    private TextView agentText;
    private TextView countText;
    /**
     * Single-thread executor that runs the image analyzer, so frames are analyzed one at a time
     * off the main thread; shut down in onDestroy.
     */
    private ExecutorService cameraExecutor;
    private Spinner shiftSpinner;
    private Spinner checkPeriodSpinner;
    /**
     * Raw value of the last code acted on. A frame whose value equals it is ignored, so holding
     * one code in view records it once; the upload resets it to "" so any code counts as new
     * afterwards.
     */
    private String lastBarcode = null;
    /**
     * Helper for the table of scanned records awaiting upload: insertData, getRowCount, getAllData
     * and clearAllData are called on it.
     */
    private DatabaseHelper dbHelper;
    /**
     * Helper for the reference table that the lookups query by PassId.
     */
    private LocalDatabaseHelper localDatabaseHelper;

    private ProgressDialog progressDialog;
    /**
     * Created on the first recognized scan and reused, so it stays null until a code is found.
     */
    private ToneGenerator toneGen;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        countText = findViewById(R.id.countText);
        // Keeps the display awake while the activity is visible so scanning is not cut off by
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // countText is assigned just above because updateLocalCount writes to it.
        updateLocalCount();
        previewView = findViewById(R.id.previewView);
        barcodeText = findViewById(R.id.barcodeText);

        fullNameText = findViewById(R.id.fullNameText);
        professionText = findViewById(R.id.professionText);
        countryText = findViewById(R.id.countryText);
        agentText = findViewById(R.id.agentText);

        cameraExecutor = Executors.newSingleThreadExecutor();



        shiftSpinner = findViewById(R.id.shiftSpinner);

        checkPeriodSpinner = findViewById(R.id.checkPeriodSpinner);

        // Runs before either helper is constructed, so the database copy step has finished before
        // anything opens a database.
        DatabaseCopier.copyDatabase(this);

        localDatabaseHelper = new LocalDatabaseHelper(this);

        // Initialize the database helper
        dbHelper = new DatabaseHelper(this);

        setupShiftSpinner();

        setupCheckPeriodSpinner();

        // With the permission already granted the camera starts at once; otherwise the request is
        // made and onRequestPermissionsResult starts the camera when the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST_CODE);
        }

        CardView sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(v -> {

            // Checked on every tap, before the confirmation dialog, so no upload starts while the
            // device reports no connected network.
            if (!isInternetAvailable()) {
                Toast.makeText(this, "لا يوجد اتصال بالإنترنت", Toast.LENGTH_SHORT).show();
                return;
            }
            String barcode = barcodeText.getText().toString();
            // An empty label means nothing has been scanned since launch or since the last
            // successful upload, so the tap does nothing.
            if (!barcode.isEmpty()) {
                confirmBeforeSendingData();
            }
        });

    }

    /**
     * Fills the four person labels from the reference row whose PassId matches the code, or sets
     * them to dashes when no row matches. Any exception is only printed, which leaves the labels
     * as they were. The cursor and database are closed in finally on every path.
     */
    private void getInfoFromDb(String barcode){

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = localDatabaseHelper.getReadableDatabase();
            // Only the part before the first underscore is the key: "A123_2" is looked up as
            // "A123". A code without an underscore is used whole.
            if (barcode.contains("_")) {
                String[] parts = barcode.split("_");
                barcode = parts[0];
            }
                String query = "SELECT fullname, jop, BankRes, cid FROM main WHERE PassId = ?";
                cursor = db.rawQuery(query, new String[]{barcode});
                // Only the first matching row is read. Columns come back in the SELECT order, so
                // indices 0 to 3 map to fullname, jop, BankRes and cid.
                if (cursor.moveToFirst()) {
                    String fullName = cursor.getString(0);
                    String profession = cursor.getString(1);
                    String country = cursor.getString(2);
                    String agent = cursor.getString(3);

                    runOnUiThread(() -> {
                        fullNameText.setText("الاسم الكامل: " + fullName);
                        professionText.setText("المهنة: " + profession);
                        countryText.setText("الدولة: " + country);
                        agentText.setText("المندوب: " + agent);
                    });

                }
                else {
                    runOnUiThread(() -> {
                        fullNameText.setText("الاسم الكامل: -");
                        professionText.setText("المهنة: -");
                        countryText.setText("الدولة: -");
                        agentText.setText("المندوب: -");
                    });
                }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }

        }
    }

    /**
     * Returns column 3 of the first row whose PassId matches the code, after the same underscore
     * split as getInfoFromDb, or null when no row matches. There is no catch, so a query failure
     * goes to the caller; the finally block still closes the cursor and database.
     */
    private String searchBarcodeInLocalDB(String barcode) {
        SQLiteDatabase db = localDatabaseHelper.openDatabase();
        Cursor cursor = null;
        String passId = null;
        try {
            String query = "SELECT * FROM Main WHERE PassId = ?";
            if (barcode.contains("_")) {
                String[] parts = barcode.split("_");
                barcode = parts[0];
            }
                cursor = db.rawQuery(query, new String[]{barcode});
                if (cursor.moveToFirst()) {
                    // With SELECT * the index follows the table's column order, not the query
                    // text. A non-null result is all onBarcodeDetected needs to treat the code as
                    // known.
                    passId = cursor.getString(3);

                }
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return passId; // null إذا لم يتم العثور على الباركود
    }

    @SuppressLint("SetTextI18n")
    private void updateLocalCount() {
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        int count = dbHelper.getRowCount();
        dbHelper.close();

        runOnUiThread(() -> {
            countText.setText("عدد السجلات جاهزة للرفع : " + count);
        });
    }


    private boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo means there is no active network, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    /**
     * Labels are stored as-is in each record, and sendDataToServerSync matches these exact strings
     * to choose shift 1 or 2. Any text change here must also be made in that switch.
     */
    private void setupShiftSpinner() {
        String[] shifts = {"الأولى", "الثانية"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, shifts) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.spinner_text);


                // Loads the bundled font on every getView call and applies it to the spinner_text
                // view inside the item layout.
                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.droid);
                textView.setTypeface(typeface);

                return view;
            }

            @NonNull
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.spinner_text);


                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.droid);
                textView.setTypeface(typeface);

                return view;
            }


        };

        shiftSpinner.setAdapter(adapter);
    }



    /**
     * Same custom-font adapter as the shift spinner. The three labels must match the cases in
     * sendDataToServerSync that map them to check1, check2 and check3.
     */
    private void setupCheckPeriodSpinner() {

        String[] checkPeriods = {"الفترة الأولى", "الفترة الثانية","الفترة الثالثة"};
        ArrayAdapter<String> checkPeriodAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_item, checkPeriods) {


            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.spinner_text);


                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.droid);
                textView.setTypeface(typeface);

                return view;

            }



            @NonNull
            @Override
            public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = view.findViewById(R.id.spinner_text);


                Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.droid);
                textView.setTypeface(typeface);

                return view;

            }




        };
        checkPeriodSpinner.setAdapter(checkPeriodAdapter);
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor once the provider future completes, so get() does
        // not block and use cases are bound on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Asks for 1280x720 analysis frames; CameraX may choose the nearest size the
                // device supports.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .build();

                BarcodeScanner scanner = BarcodeScanning.getClient();

                // Each frame is converted with its rotation so ML Kit sees it upright. The proxy
                // is closed in the complete listener, after success or failure, because
                // ImageAnalysis does not deliver the next frame until the current one is closed.
                imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    @SuppressLint("UnsafeOptInUsageError")
                    Image mediaImage = imageProxy.getImage();
                    if (mediaImage != null) {
                        InputImage image = InputImage.fromMediaImage(mediaImage,
                                imageProxy.getImageInfo().getRotationDegrees());

                        scanner.process(image)
                                .addOnSuccessListener(barcodes -> {
                                    for (Barcode barcodeObj : barcodes) {
                                        String barcodeValue = barcodeObj.getRawValue();

                                        // Takes the first non-null value in the frame that differs
                                        // from lastBarcode and stops there, so a frame with
                                        // several codes records at most one.
                                        if (barcodeValue != null && !barcodeValue.equals(lastBarcode)) {
                                            lastBarcode = barcodeValue;

                                            runOnUiThread(() -> {
                                                onBarcodeDetected(barcodeValue);
                                            });

                                            updateLocalCount();
                                            break;
                                        }
                                    }
                                })
                                .addOnCompleteListener(task -> imageProxy.close());
                    }
                });

                CameraSelector cameraSelector =
                        new CameraSelector.Builder()
                                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                                .build();

                // Unbinds anything bound before, so a second call, such as after the permission
                // result, does not bind the same use cases twice.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(
                        this, cameraSelector, preview, imageAnalysis);

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denied permission or an empty result, for example a dismissed dialog, leaves the
        // camera unstarted with no message.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the analyzer thread and frees the tone generator's native audio resources.
        cameraExecutor.shutdown();
        if (toneGen != null) {
            toneGen.release();
            toneGen = null;
        }
    }

    /**
     * Runs on the UI thread, reads the spinner choices at the moment of the scan, and acts only
     * when the code exists in the reference table. A known code fills the labels, is saved with
     * the current shift and period, and gets 150 ms of vibration and a 150 ms beep. An unknown
     * code only shows a toast and is not saved.
     */
    private void onBarcodeDetected(String barcode) {

        runOnUiThread(() -> {

            barcodeText.setText(barcode);

            // Get selected data
            String shift = shiftSpinner.getSelectedItem().toString();
            String checkPeriod = checkPeriodSpinner.getSelectedItem().toString();


            String passId = searchBarcodeInLocalDB(barcode);

            if (passId != null) {
                getInfoFromDb(barcode); // جلب البيانات من SQLite حسب PassId
                // The full raw value is stored, suffix included; the part after the underscore is
                // dropped only when the record is sent.
                saveBarcodeLocally(barcode, shift, checkPeriod);
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // API 26 and above need a VibrationEffect; older versions use the
                    // duration-only call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(150);
                    }
                }

                // One generator serves every scan; it is released in onDestroy.
                if (toneGen == null) {
                    toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                }
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            } else {
                Toast.makeText(this, "الباركود غير موجود في القاعدة المحلية", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stamps the record with local time in the pattern yyyy-MM-dd HH:mm:ss. Locale.US keeps the
     * digits ASCII whatever the device language, so the sent value has a fixed 19-character form.
     * A successful insert refreshes the pending count; a failed one shows a toast.
     */
    private void saveBarcodeLocally(String barcode, String shift, String check) {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String timestamp = sdf.format(new Date());

        YourDataModel data = new YourDataModel(barcode, shift, check, timestamp);

        boolean inserted = dbHelper.insertData(data);
        if (inserted) {

            updateLocalCount();
        } else {
            Toast.makeText(this, "فشل في حفظ البيانات محليًا", Toast.LENGTH_SHORT).show();
        }
    }


    // Network Functions
    private void sendAllLocalDataToServer() {
        // إعداد شريط التقدم
        progressDialog = new ProgressDialog(this);
        // Fixed 0 to 100 bar that cannot be cancelled, so the user cannot leave the dialog while
        // the worker thread is sending.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("جاري الإرسال...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
            progressDialog.show();

        new Thread(() -> {
            // The worker thread opens its own helper and closes it at the end, after both
            // outcomes.
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            List<YourDataModel> allData = dbHelper.getAllData();
            int total = allData.size();
            int progressCounter = 0;
            boolean allSuccess = true;

            for (YourDataModel item : allData) {
                boolean success = sendDataToServerSync(item); // دالة متزامنة ترجع true عند النجاح
                if (!success) {
                    allSuccess = false;
                    // The first failed record stops the loop. No rows are cleared in that case, so
                    // records sent before the failure stay stored and go again with the next
                    // upload.
                    break; // أوقف الإرسال إذا فشل أي سجل
                }
                    // تحديث شريط التقدم
                progressCounter++;
                // Dividing by a float keeps the fraction before truncation: after 3 of 8 records
                // it is 0.375 × 100 = 37.5, shown as 37. With an empty store the loop never runs,
                // so there is no division by zero, and allSuccess stays true.
                int progress = (int) ((progressCounter / (float) total) * 100);
                runOnUiThread(() -> progressDialog.setProgress(progress));
            }

            if (allSuccess) {
                // Rows are cleared only when every record got HTTP 200. The UI then resets the
                // count, the last-code guard, the barcode label and the person labels.
                dbHelper.clearAllData();
                runOnUiThread(() -> {
                    updateLocalCount();
                    lastBarcode = "";
                    barcodeText.setText("");
                    Toast.makeText(this, "تم إرسال كل البيانات وتفريغ قاعدة البيانات", Toast.LENGTH_SHORT).show();

                    progressDialog.dismiss();

                        fullNameText.setText("الاسم الكامل: -");
                        professionText.setText("المهنة: -");
                        countryText.setText("الدولة: -");
                        agentText.setText("المندوب: -");



                });
            } else {
                runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(this, "فشل في إرسال بعض البيانات", Toast.LENGTH_SHORT).show();
                });
            }
            dbHelper.close();
        }).start();

    }


    private void confirmBeforeSendingData() {
        // Cancel closes the dialog with no action; only OK starts the upload.
        new AlertDialog.Builder(this)
                .setTitle("تأكيد رفع البيانات")
                .setMessage("هل تريد رفع البيانات إلى الخادم؟\n\nتأكد من عدم انقطاع الإنترنت أو مقاطعة التطبيق أثناء الإرسال.")
                .setPositiveButton("موافق", (dialog, which) -> {
                    sendAllLocalDataToServer(); // بعد الموافقة يتم تنفيذ الإرسال
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }


    /**
     * Sends one record as a form-encoded POST and returns true only for HTTP 200. Other status
     * codes, including other 2xx codes, and any exception return false.
     */
    private boolean sendDataToServerSync(YourDataModel item) {
        HttpURLConnection conn = null;
        try {
            String time = item.timestamp;
            String barcode = item.barcode;
            String shift = item.shift;
            String checkPeriod = item.checkPeriod;

                // تحديد اسم حقل الوقت بناءً على الفترة المحددة
                String timeFieldName;
                // Chooses which server field gets the timestamp. A label that matches no case
                // falls back to check1.
                switch (checkPeriod) {
                    case "الفترة الأولى":
                        timeFieldName = "check1"; // قيمة الفترة الأولى
                        break;
                    case "الفترة الثانية":
                        timeFieldName = "check2"; // قيمة الفترة الثانية
                        break;
                    case "الفترة الثالثة":
                        timeFieldName = "check3";
                        break;
                    default:
                        timeFieldName = "check1"; // قيمة افتراضية
                        break;
                }

            String shiftNumber;
            // Turns the stored shift label into "1" or "2"; an unmatched label is sent as "1".
            switch (shift) {
                case "الأولى":
                    shiftNumber = "1";
                    break;
                case "الثانية":
                    shiftNumber = "2";
                    break;
                default:
                    shiftNumber = "1";
                    break;
            }

            URL url = new URL("https://www.attendance-server.example/insert_or_update.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Same underscore split as the local lookups, so the server receives the same key that
            // was found in the reference table.
            if (barcode.contains("_")) {
                String[] parts = barcode.split("_");
                barcode = parts[0];
            }

                // Example: barcode "A123_2", second shift, third period gives
                // N=A123&shift=2&check3= followed by the encoded timestamp. URLEncoder turns the
                // space into "+" and each colon into %3A.
                String postParams ="N=" + URLEncoder.encode(barcode,  "UTF-8") +
                "&shift=" + URLEncoder.encode(shiftNumber, "UTF-8") +
                "&"+timeFieldName+"=" + URLEncoder.encode(time, "UTF-8");

                OutputStream os = conn.getOutputStream();
                os.write(postParams.getBytes());
                os.flush();
                os.close();



                // Reading the response code is what sends the request and waits for the server's
                // answer.
                return conn.getResponseCode() == HttpURLConnection.HTTP_OK;

        } catch (Exception e) {
            e.printStackTrace();
            return false; // فشل الإرسال
        } finally {
            // Closes the connection, and with it the request stream, whether or not the send
            // succeeded.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
