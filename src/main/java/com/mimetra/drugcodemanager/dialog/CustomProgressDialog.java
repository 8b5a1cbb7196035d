/*
 * Builds the wait dialog from a fixed style and layout and centres it in its window. setMessage
 * finds its text view only after setContentView, so use createDialog. On a dialog without that
 * layout, setMessage changes nothing and still returns the dialog for chaining.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;

/**
 * The wait dialog: a turning image with a message under it.
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog customProgressDialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		customProgressDialog.setContentView(R.layout.customprogressdialog);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return customProgressDialog;
	}

	/**
	 * Shows the message under the image.
	 */
	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}
}
