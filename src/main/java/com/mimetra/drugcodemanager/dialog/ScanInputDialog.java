/*
 * Collects one code from the user by typing, by generating a bill number, or by a hardware
 * scanner, and passes it to a listener. Callers use the static Input, which stores the title, old
 * value, input type and listener in static fields and then starts the activity. onCreate reads
 * those fields, so Input must run first. OK passes the old and new text to the listener's Process,
 * while Close ends the screen without calling it. The hardware scanner is opened in onResume and
 * released in onPause, so it is held only while this screen is in the foreground.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.BillUtil;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerFactory;

public class ScanInputDialog extends Activity {
    /**
     * These static fields are shared by every instance; each Input call overwrites them, and the
     * newest call wins.
     */
    static Activity activity;
    static String title;
    static String oldcode;
    static Integer inputType;
    EditText txtInputCode;
    ScannerFactory scannerDevice = null;
    static InputListener inputListener;

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Stores the arguments and then starts this activity from the caller's activity.
     */
    public static void Input(Activity activity, String title, String oldcode, Integer inputType, InputListener inputListener) {
        ScanInputDialog.activity = activity;
        ScanInputDialog.title = title;
        ScanInputDialog.oldcode = oldcode;
        ScanInputDialog.inputType = inputType;
        ScanInputDialog.inputListener = inputListener;

        activity.startActivity(new Intent(activity, ScanInputDialog.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
            setContentView(R.layout.input_code);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setContentView(R.layout.input_code);
        }
        ApplicationSetting.ScaleView(getWindow().getDecorView());
        TextView txt_title = findViewById(R.id.txt_title);
        txt_title.setText(title);

        Button btnOk = findViewById(R.id.input_btn_ok);
        Button btnClose = findViewById(R.id.input_btn_close);
        Button create_bill_number_button = findViewById(R.id.create_bill_number_button);
        create_bill_number_button.setVisibility(View.VISIBLE);
        txtInputCode = findViewById(R.id.txt_input_code);

        // Shows the old value so the user can edit it. The title also serves as the hint when the
        // field is emptied.
        txtInputCode.setText(oldcode);
        txtInputCode.setHint(title);

        // With a null inputType the layout's own input type is kept.
        if (inputType != null) {
            txtInputCode.setInputType(inputType);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before finish. Process gets both the old and the new value, and
                // it is called even when they are equal or the new one is empty.
                String newcode = txtInputCode.getText().toString();
                finish();
                inputListener.Process(v, oldcode, newcode);
                // Hides the soft keyboard through the field's window token after the listener
                // returns.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtInputCode.getWindowToken(), 0);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtInputCode.getWindowToken(), 0);
            }
        });

        create_bill_number_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the whole field with a generated bill number.
                txtInputCode.setText(BillUtil.getBillNumber());
            }
        });

        setFinishOnTouchOutside(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScannerInit();
    }

    private void ScannerInit() {
        // With the camera setting no hardware device is opened here. scannerDevice then stays
        // null, and ScannerRelease does nothing.
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
            return;
        }

        // Guard so a repeated onResume does not open a second device while one is held.
        if (scannerDevice == null) {
            scannerDevice = ScannerFactory.getInstance(ApplicationSetting.Scanner_Device_Name);
            if (scannerDevice != null) {
                if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
                    // Only this device name gets its own four-entry start and release command
                    // arrays, set before init.
                    scannerDevice.setInitCmd(new String[]{"24530D", "2443534E524D30320D", "2441730D", "24520D"});
                    scannerDevice.setReleaseCmd(new String[]{"24530D", "2443534E524D30300D", "2441730D", "24520D"});
                }
                scannerDevice.init(this);
                // The prompt and code settings are applied after init, on the device that is
                // already open.
                scannerDevice.setPromptConfig(0, false);
                scannerDevice.setPromptConfig(1, false);
                scannerDevice.setCodeConfig(15, true);
                scannerDevice.setCodeConfig(5, true);
                scannerDevice.addListener(new ScannerDeviceListener() {
                    @Override
                    public boolean ScanCode(String code) {
                        txtInputCode.setText(code);
                        SoundUtil.playPrompt(true);
                        return false;
                    }
                });
            } else {
                // On failure the factory's last error is shown. scannerDevice stays null, so the
                // next onResume tries again.
                SelfDialog.Prompt(this, ScannerFactory.getLastError());
            }
        }
    }

    /**
     * Stops before releasing, then sets the field to null so the next ScannerInit opens a fresh
     * device.
     */
    private void ScannerRelease() {
        if (scannerDevice != null) {
            scannerDevice.stop();
            scannerDevice.release();
            scannerDevice = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with ScannerInit in onResume; the device is released whenever this screen leaves
        // the foreground.
        ScannerRelease();
    }
}
