package za.co.tornerix.juicer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans one code and returns its text to the caller under "SCAN_RESULT" with RESULT_OK.
 */
public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String mLogs = "myLogsJuicer";
    private ZXingScannerView mScannerView;
    private Context context;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_qr_code_scanner);
        context  = this;

        mScannerView = new ZXingScannerView(context);   // Programmatically initialize the scanner view
        // Replaces the layout set above, so the scanner view is what is shown.
        setContentView(mScannerView); // Set the scanner view as the content view

        // The camera permission is checked at runtime only from API 23; request code 105 is passed
        // on with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d (mLogs, "QrCodeScannerActivity:onCreate:CAMERA Permission OK: ");
            } else {
                Log.w (mLogs, "QrCodeScannerActivity:onCreate: REQUEST CAMERA_PERMISSION");
                StaticMethods.requestPermission(this, Manifest.permission.CAMERA, StaticMethods.REQUEST_CAMERA);
            }
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // The camera starts only while the permission is held (granted at install below API 23),
        // and the check is repeated on every resume.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
        {
            if(mScannerView==null)
            {
                mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view

                setContentView(mScannerView); // Set the scanner view as the content view
            }

            // The handler is registered before the camera starts so the first result is
            // delivered here.
            mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
            mScannerView.startCamera();          // Start camera on resume
        }
        else
        {
            StaticMethods.requestPermission(this, Manifest.permission.CAMERA, StaticMethods.REQUEST_CAMERA);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is free for other apps while this screen is covered; onResume starts it again
        mScannerView.stopCamera();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawString) {
        String rawResult = rawString.getText();
        Log.d("QRCodeScanner", rawResult); // Prints scan results
        Log.d("QRCodeScanner", rawString.getBarcodeFormat().toString()); // Prints the scan format
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCAN_RESULT",rawResult);
        setResult(Activity.RESULT_OK,returnIntent);
        // Finishes after the first result, so one launch yields at most one scan.
        finish();
    }
}
