/*
 * Shows a dialog near the top of the screen that the user cannot cancel. It has a title, a task
 * line, a scrolling log, a two-level progress bar and a close button that starts hidden. Callers
 * may set the scale with setMax and then call update repeatedly. Each update changes only the
 * parts whose arguments are given, appends log text (red for warnings) and turns raw counts into a
 * percent of the bar's 0–100 range. The close button appears only when update asks for it. Its
 * click dismisses the dialog and then runs any listener set through setCloseClickListener.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

public class ProgressDialog extends Dialog {
    TextView title_textview;
    TextView task_textview;
    EditText result_textview;
    ProgressBar progressBar;
    Button close_button;
    View.OnClickListener closeClickListener = null;
    /**
     * Divisors for the primary and secondary progress. They start at 100, so raw values count as
     * percents until setMax is called.
     */
    int max1;
    int max2;

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.progress_view);
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.TOP;
        // With TOP gravity, y moves the window 100 down from the top edge.
        lp.y = 100;
        dialogWindow.setAttributes(lp);
        ApplicationSetting.ScaleView(getWindow().getDecorView());

        close_button = (Button) findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, so the listener runs after the dialog is gone.
                dismiss();
                if (closeClickListener != null) {
                    closeClickListener.onClick(v);
                }
            }
        });

        title_textview = (TextView) findViewById(R.id.title_textview);
        task_textview = (TextView) findViewById(R.id.task_textview);
        result_textview = (EditText) findViewById(R.id.result_textview);
        result_textview.setMovementMethod(ScrollingMovementMethod.getInstance());
        result_textview.setText("");
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setMax(100);
        max1 = 100;
        max2 = 100;
        // The button stays hidden until update is called with showClose true. Together with
        // setCancelable(false), the user cannot close the dialog before then.
        close_button.setVisibility(View.GONE);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Non-positive maxima are clamped to 1 so the divisions in update never divide by zero. For
     * example, setMax(0, 50) gives max1 = 1 and max2 = 50.
     */
    public void setMax(int m1, int m2) {
        max1 = m1;
        if (max1 <= 0)
            max1 = 1;

        max2 = m2;
        if (max2 <= 0)
            max2 = 1;
    }

    public void setCloseClickListener(View.OnClickListener listener) {
        closeClickListener = listener;
    }

    /**
     * A null title or task leaves that text unchanged. A null or empty result appends nothing, and
     * isWarning is read only when there is result text. A null progress leaves that bar level
     * unchanged.
     */
    public void update(String title_text, String task_text, String result_text,
                       Boolean isWarning, Integer progress1, Integer progress2, boolean showClose) {
        if (title_text != null)
            title_textview.setText(title_text);

        if (task_text != null)
            task_textview.setText(task_text);

        // Appends rather than replaces, so the log builds up across calls.
        if (result_text != null && result_text.length() != 0) {
            if (isWarning) {
                SpannableString ss = new SpannableString(result_text);
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0,
                        result_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result_textview.append(ss);
            } else {
                result_textview.append(result_text);
            }
            // Moves the caret to the end so the view scrolls to the newest text.
            result_textview.setSelection(result_textview.length(), result_textview.length());
        }

        if (progress1 != null) {
            // Integer percent, truncated. For example, progress1 = 30 and max1 = 120 give
            // 30*100/120 = 25. progress1*100 must fit in an int.
            progressBar.setProgress(progress1 * 100 / max1);
        }

        if (progress2 != null) {
            // Same scaling as the primary bar, using max2. For example, 45 of 90 gives 45*100/90 =
            // 50.
            progressBar.setSecondaryProgress(progress2 * 100 / max2);
        }

        if (showClose) {
            close_button.setVisibility(View.VISIBLE);
            // With no listener the dialog also becomes cancelable, so Back can close it. With a
            // listener it stays non-cancelable, so closing goes through the button and the
            // listener runs.
            if (closeClickListener == null)
                setCancelable(true);
        } else {
            // Hiding the button does not undo an earlier setCancelable(true).
            close_button.setVisibility(View.GONE);
        }
    }
}
