/*
 * Lets the user pick any of three base-data files (product, corporation, operator) and starts
 * their download. onCreate picks a layout by scanner device name and wires the three boxes to one
 * shared listener that writes their checked count into a TextView and keeps a total box in step.
 * The total box's own listener checks or unchecks all three. That count text is the shared state:
 * download_files reads it to refuse an empty choice, then registers through RegisterService and
 * passes the three checked states to IbsService.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.listener.InputListener;
import com.mimetra.drugcodemanager.service.IbsService;
import com.mimetra.drugcodemanager.service.RegisterService;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {

	private Button back_button;
	private Button back_home_button;

	CheckBox product_file_checkbox;
	CheckBox corporation_file_checkbox;
	CheckBox operator_file_checkbox;
	CheckBox total_file_checkbox;

	Button download_files_button;

	TextView total_files_select_count_textview;

	/**
	 * Recounts all three boxes on every change rather than adding or subtracting one, so the
	 * result does not depend on the order of events. Example: product and operator checked gives
	 * 2, and the total box is unchecked.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
			int select_count = 0;
			if (product_file_checkbox.isChecked()) {
				select_count++;
			}

			if (corporation_file_checkbox.isChecked()) {
				select_count++;
			}

			if (operator_file_checkbox.isChecked()) {
				select_count++;
			}

			total_files_select_count_textview.setText(String
					.valueOf(select_count));

			// The total box is checked only while all three are. Unchecking one of three unchecks
			// it; its listener then leaves the other two as they are.
			if (select_count < 3) {
				total_file_checkbox.setChecked(false);
			} else if (select_count == 3) {
				total_file_checkbox.setChecked(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The LK1180 device gets its own layout and a fixed landscape orientation; every other
		// device name gets the default layout.
		if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			setContentView(R.layout.activity_download_lk);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_download);
		}

		((TextView) findViewById(R.id.title_textview)).setText("基础数据下载");
		Button back_home_button = (Button) findViewById(R.id.back_home_button);
		back_home_button.setVisibility(View.INVISIBLE);

		ApplicationSetting.ScaleView(this.getWindow().getDecorView());

		back_button = (Button) this.findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		back_home_button = (Button) this.findViewById(R.id.back_home_button);
		back_home_button.setOnClickListener(this);
		back_home_button.setVisibility(View.INVISIBLE);

		product_file_checkbox = (CheckBox) this
				.findViewById(R.id.product_file_checkbox);
		product_file_checkbox.setOnCheckedChangeListener(onCheckedChangeListener);

		corporation_file_checkbox = (CheckBox) this
				.findViewById(R.id.corporation_file_checkbox);
		corporation_file_checkbox.setOnCheckedChangeListener(onCheckedChangeListener);

		operator_file_checkbox = (CheckBox) this
				.findViewById(R.id.operator_file_checkbox);
		operator_file_checkbox.setOnCheckedChangeListener(onCheckedChangeListener);

		total_files_select_count_textview = (TextView) this
				.findViewById(R.id.total_files_select_count_textview);
		// The count is written only when a box changes, so until then this 3 stands.
		// download_files then treats the untouched screen as a non-empty selection.
		total_files_select_count_textview.setText("3");

		total_file_checkbox = (CheckBox) this
				.findViewById(R.id.total_file_checkbox);
		total_file_checkbox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton compoundButton,
							boolean isChecked) {
						// Unchecked by the shared listener because one of three was unchecked:
						// the count is below 3 already and the other boxes stay.
						if (!isChecked && !total_files_select_count_textview.getText().toString().equals("3"))
							return;
						// Each setChecked that changes a box fires the shared listener, which
						// recounts and sets the total box to the state it already has, so the two
						// listeners do not loop.
						product_file_checkbox.setChecked(isChecked);
						corporation_file_checkbox.setChecked(isChecked);
						operator_file_checkbox.setChecked(isChecked);

						// Written here as well because setChecked fires no listener for a box
						// already in the requested state, so the shared listener may not have run.
						if (isChecked) {
							total_files_select_count_textview.setText("3");
						} else {
							total_files_select_count_textview.setText("0");
						}
					}
				});

		download_files_button = (Button) this
				.findViewById(R.id.download_files_button);
		download_files_button.setOnClickListener(this);
	}

	private void download_files() {

		// The count text, not the boxes, decides whether anything is selected.
		if (total_files_select_count_textview.getText().toString()
				.equals("0")) {
			SelfDialog.Prompt(this, "请选择需要下载的文件");
		} else {
			// The download runs only when the callback's newcode is "0"; any other value ends here
			// with nothing downloaded. The box states are read when the callback runs, not when
			// the button was pressed.
			RegisterService.autoRegisterSync(this, new InputListener() {
				
				@Override
				public void Process(View view, String oldcode, String newcode) {
					if (newcode.equals("0")) {
						IbsService service = new IbsService();
						service.downloadFile(DownloadActivity.this, product_file_checkbox.isChecked(), corporation_file_checkbox.isChecked(), operator_file_checkbox.isChecked());
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_download, menu);
		return true;
	}

	public void onClick(View view) {
		// back_home_button is given this listener but has no case, so its clicks fall to default
		// and do nothing.
		switch (view.getId()) {
		case R.id.back_button:
			Back_fun();
			break;
		case R.id.download_files_button:
			download_files();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the waiting dialog from SelfDialog and then closes the activity.
	 */
	private void Back_fun() {
		SelfDialog.WaitLoad(this);
		finish();
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back_fun runs first and the key is then still passed to super, so the default key
		// handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			Back_fun();
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed with no action; other items go to super.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
