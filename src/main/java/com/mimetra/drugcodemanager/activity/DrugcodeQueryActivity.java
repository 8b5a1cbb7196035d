/*
 * Looks up a drug code that is typed, read by the camera ScanView or read by a hardware scanner,
 * then fetches a web page for it and fills the detail views from text found in that page. Every
 * input path ends in CheckScanCode, which accepts only trimmed codes of 16 or 20 characters and
 * starts GetHttp on a background thread. GetHttp posts either ShowOk or ShowError back to the UI
 * thread. ShowOk walks the HTML with getContentValue in page order, and decodeUTF8,
 * replaceQueryInfo and replaceValidDate format some fields. The hardware scanner is built in
 * ScannerInit on resume and on focus gain and dropped in ScannerRelease on pause and on focus
 * loss, with scannerDevice null meaning none is open.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.dialog.SelfDialog;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.SoundUtil;
import com.mimetra.gicomscanview.ScanListener;
import com.mimetra.gicomscanview.ScanSetting;
import com.mimetra.gicomscanview.ScanView;
import com.mimetra.ibs.pack.Bytebuffer;
import com.mimetra.ibs.util.StringWrapper;
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerFactory;
import net.sourceforge.zbar.Symbol;

import java.io.InputStream;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DrugcodeQueryActivity extends Activity implements
		View.OnClickListener {

	private Button back_button;
	private Button back_home_button;

	private Button scan_button;

	/**
	 * Connect and socket timeout for the query request, in milliseconds, applied in GetHttp.
	 */
	private int timeout = 10000;

	private EditText drugcode_edittext;

	private TextView error_textview;
	private LinearLayout druginfo_layout;
	private TextView drug_name_textview;
	private TextView manufacture_textview;
	private TextView currnt_status_textview;
	private TextView queryinfo_textview;
	private TextView batchinfo_textview;
	private TextView manufacture_date_textview;
	private TextView valid_date_textview;
	private TextView dosage_code_textview;
	private TextView dosage_spec_textview;
	private TextView dosage_unit_textview;
	private TextView package_unit_textview;
	private TextView package_spec_textview;
	private TextView drug_type_textview;
	private TextView authorized_no_textview;
	private TextView authorized_no_date_textview;

	private LinearLayout layout_camera_scanview;
	private LinearLayout layout_scan_stop;

	private ScanView scanView;
	private Button btn_cancel;
	private CheckBox chk_full_view;
	private CheckBox chk_open_torch;
	private CheckBox chk_close_preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both branches load the same layout; only the LK1180 device also locks the screen to
		// landscape.
		if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			setContentView(R.layout.activity_drugcode_query);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_drugcode_query);
		}

		TextView title = (TextView) findViewById(R.id.title_textview);
		title.setText("药品流向查询");
		// Scaling runs on the decor view after the title is set, before initComponent looks up and
		// hides child views.
		ApplicationSetting.ScaleView(this.getWindow().getDecorView());

		initComponent();
	}

	private void initComponent() {
		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);
		back_home_button = (Button) findViewById(R.id.back_home_button);
		back_home_button.setVisibility(View.INVISIBLE);
		drugcode_edittext = (EditText) findViewById(R.id.drugcode_edittext);
		drugcode_edittext
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView view, int actionId,
							KeyEvent event) {
						boolean result = false;
						// A null event comes from an IME action such as Done; a hardware Enter
						// counts only on key-down, so the key-up of the same press does not query
						// a second time.
						if (event == null
								|| (event.getAction() == KeyEvent.ACTION_DOWN && event
										.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							String code = drugcode_edittext.getText()
									.toString();
							CheckScanCode(code);
							result = true;
						}
						return result;
					}
				});

		druginfo_layout = (LinearLayout) findViewById(R.id.druginfo_layout);
		error_textview = (TextView) findViewById(R.id.error_textview);
		// Both the status line and the result panel start hidden; CheckScanCode, ShowError and
		// ShowOk decide which one shows.
		error_textview.setVisibility(View.GONE);
		druginfo_layout.setVisibility(View.GONE);

		drug_name_textview = (TextView) findViewById(R.id.drug_name_textview);
		manufacture_textview = (TextView) findViewById(R.id.manufacture_textview);
		currnt_status_textview = (TextView) findViewById(R.id.currnt_status_textview);
		queryinfo_textview = (TextView) findViewById(R.id.queryinfo_textview);
		batchinfo_textview = (TextView) findViewById(R.id.batchinfo_textview);
		manufacture_date_textview = (TextView) findViewById(R.id.manufacture_date_textview);
		valid_date_textview = (TextView) findViewById(R.id.valid_date_textview);
		dosage_code_textview = (TextView) findViewById(R.id.dosage_code_textview);
		dosage_spec_textview = (TextView) findViewById(R.id.dosage_spec_textview);
		dosage_unit_textview = (TextView) findViewById(R.id.dosage_unit_textview);
		package_unit_textview = (TextView) findViewById(R.id.package_unit_textview);
		package_spec_textview = (TextView) findViewById(R.id.package_spec_textview);
		drug_type_textview = (TextView) findViewById(R.id.drug_type_textview);
		authorized_no_textview = (TextView) findViewById(R.id.authorized_no_textview);
		authorized_no_date_textview = (TextView) findViewById(R.id.authorized_no_date_textview);
		
		initScanview();
	}

	private void initScanview() {
		scan_button = (Button) findViewById(R.id.scan_button);
		// The scan button starts invisible for non-LK1180 devices and is made visible later in
		// onWindowFocusChanged; LK1180 never shows it.
		if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			scan_button.setVisibility(View.INVISIBLE);
			scan_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startScan();
				}
			});
		} else {
			scan_button.setVisibility(View.GONE);
		}

		layout_camera_scanview = (LinearLayout) findViewById(R.id.layout_camera_scanview);
		layout_camera_scanview.setVisibility(View.GONE);
		layout_scan_stop = (LinearLayout) findViewById(R.id.layout_scan_stop);
		layout_scan_stop.setVisibility(View.GONE);

		scanView = (ScanView) findViewById(R.id.scan_view);
		// Only camera mode keeps the ScanView; for any other device it is removed from its
		// container at the end of this method.
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {

			ScanSetting.setFocusTime(2000);
			ScanSetting.setPlayPromptBeep(false);
			ScanSetting.setPlayPromptVibrator(false);

			// only Code 128 is decoded
			ScanSetting.setCodeTypeEnable(false);
			ScanSetting.setCodeTypeEnable(Symbol.CODE128, true);
			ScanSetting.setQuality(5);
			ScanSetting.setAsyncDecode(false);
			
			scanView.addScanListener(new ScanListener() {
				@Override
				public boolean ScanCode(String code, int type) {
					boolean result = false;
					// The camera listener claims a read only for Code 128 symbols of 16 or 20
					// characters; returning false for anything else leaves the read unhandled.
					if ((code.length() == 16 || code.length() == 20)
							&& type == Symbol.CODE128) {
						CheckScanCode(code);
						scanView.keepScreenOnDelay(30);
						result = true;
					}
					return result;
				}
			});
			btn_cancel = (Button) findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					stopScan();
				}
			});

			chk_full_view = (CheckBox) findViewById(R.id.chk_full_view);
			// Finder mode 0 goes with the full-view box checked and mode 3 with it unchecked, both
			// here and in the listener, so the saved setting and the scanner mode stay in step.
			if (ApplicationSetting.getScanFullView()) {
				ScanSetting.setFinderViewMode(0);
				chk_full_view.setChecked(true);
			} else {
				ScanSetting.setFinderViewMode(3);
				chk_full_view.setChecked(false);
			}

			chk_open_torch = (CheckBox) findViewById(R.id.chk_open_torch);
			chk_open_torch.setChecked(ScanSetting.getOpenTorch());
			chk_full_view
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							if (isChecked) {
								ScanSetting
										.setFinderViewMode(0);
							} else {
								ScanSetting
										.setFinderViewMode(3);
							}
							ApplicationSetting.setScanFullView(isChecked);
						}
					});
			chk_open_torch
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							ScanSetting.setOpenTorch(isChecked);
						}
					});

			chk_close_preview = (CheckBox) findViewById(R.id.chk_close_preview);
			chk_close_preview.setChecked(ApplicationSetting.getClosePreview());
			if (ApplicationSetting.getClosePreview()) {
				// When the preview was closed in an earlier session, the container is shrunk to 1
				// pixel at startup; the height to restore comes from ApplicationSetting.
				LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview
						.getLayoutParams();
				paras.height = 1;
				layout_camera_scanview.setLayoutParams(paras);
			}

			chk_close_preview
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton view,
								boolean isChecked) {
							if (isChecked) {
								LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview
										.getLayoutParams();
								// The current height is saved before shrinking to 1 pixel so that
								// unchecking can put it back from ApplicationSetting.
								ApplicationSetting.setPreviewHeight(paras.height);
								paras.height = 1;
								layout_camera_scanview.setLayoutParams(paras);
							} else {
								LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview
										.getLayoutParams();
								paras.height = ApplicationSetting.getPreviewHeight();
								layout_camera_scanview.setLayoutParams(paras);
							}
							ApplicationSetting.setClosePreview(isChecked);
						}
					});
		} else {
			layout_camera_scanview.removeView(scanView);
		}
	}

	/**
	 * The scan is stopped first on every call, even for a rejected code, so the camera or device
	 * is idle while a query runs or a prompt is shown.
	 */
	private void CheckScanCode(String code) {
		stopScan();
		code = code.trim();
		if (code.length() == 16 || code.length() == 20) {
			drugcode_edittext.setText(code);

			// The URL template gets a 15-character random string and the URL-encoded code; the
			// random value is new on each call.
			String strUrl = String
					.format(ApplicationSetting.DrugcodeQueryUrl,
							getRandom(), Uri.encode(code));
			// The wait prompt stays open until ShowOk or ShowError closes it.
			SelfDialog.WaitPrompt(this, "正在查询药监码信息....");

			error_textview.setText("正在查询药监码信息....");
			error_textview.setVisibility(View.VISIBLE);
			druginfo_layout.setVisibility(View.GONE);

			GetHttp(strUrl);
		} else {
			SelfDialog.Prompt(this, "药监码长度错误");
		}
	}

	/**
	 * Called on the UI thread from GetHttp with "status-reason" text, or with the fixed 2000 code
	 * when the request threw.
	 */
	private void ShowError(String error) {
		SelfDialog.CloseWaitPrompt();
		error_textview.setText("查询失败:" + error);
		error_textview.setVisibility(View.VISIBLE);
		druginfo_layout.setVisibility(View.GONE);
	}

	/**
	 * Each lookup starts where the previous match ended, so fields must be read in the order the
	 * page prints them. When a key is missing, getContentValue returns -1 and the next search
	 * starts again from the top of the page.
	 */
	private void ShowOk(String strContent) {
		SelfDialog.CloseWaitPrompt();
		
		String strKey = "";
		String strValue = "";
		
		int iPosition = 0;
		StringWrapper value = new StringWrapper();
		value.setValue("");
		
		strKey = "<div id=\"errorflag\">";
		strValue = "</div>";
		iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
		// A non-empty error flag is shown as it stands; the result panel stays hidden, since
		// CheckScanCode hid it and the status line is still visible.
		if( value.getValue().length() > 0) {
			error_textview.setText(value.getValue());
		} else {
			strKey = "<div id=\"chanpinmingcheng\">";
			strValue = "</div>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			drug_name_textview.setText(value.getValue());
			
			strKey = "<div id=\"shengchanqiye\">";
			strValue = "</div>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			manufacture_textview.setText(value.getValue());
			
			// A missing name or manufacturer ends the parse with a fixed message, leaving the
			// status line visible and the result panel hidden.
			if( drug_name_textview.getText().toString().length() == 0 ||
					manufacture_textview.getText().toString().length() == 0) {
				error_textview.setText("未获得该药品的信息，请仔细核对，如果扫描不正确，请重新扫描或手动输入。如果扫描正确，但该码仍不存在，请联系相关监管部门。");
				return;
			}

			strKey = "&queryInfo=";
			strValue = ".';";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			// This field is percent-encoded inside a script string, so it is decoded and
			// reformatted only when found.
			if( value.getValue().length() > 0) {
				value.setValue(decodeUTF8(value.getValue()));
				value.setValue(replaceQueryInfo(value.getValue()));
			}			
			queryinfo_textview.setText(value.getValue());
			
			strKey = "<h3>药品当前的状态信息</h3>";
			strValue = "</div>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			currnt_status_textview.setText(value.getValue());
			
			strKey = "生产批次:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			batchinfo_textview.setText(value.getValue());
			
			strKey = "生产日期:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			manufacture_date_textview.setText(value.getValue());
			
			strKey = ">有效期至:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			// The expiry value is expected as compact digits and is rewritten with year, month and
			// day markers before display.
			value.setValue(replaceValidDate(value.getValue()));
			valid_date_textview.setText(value.getValue());
			
			strKey = "剂型代码:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			dosage_code_textview.setText(value.getValue());
			
			strKey = "制剂规格:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			dosage_spec_textview.setText(value.getValue());
			
			strKey = "剂型单位:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			dosage_unit_textview.setText(value.getValue());
			
			strKey = "包装单位:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			package_unit_textview.setText(value.getValue());
			
			strKey = "包装规格:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			package_spec_textview.setText(value.getValue());
			
			strKey = "药品类别:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			drug_type_textview.setText(value.getValue());
			
			strKey = "批准文号:";
			strValue = "</h3>";
			iPosition = getContentValue(strContent, iPosition, strKey, strValue, value);
			authorized_no_textview.setText(value.getValue());
			
			strKey = "批准文号有效期:";
			strValue = "</h3>";
			// This is the last field, so the returned position is not needed.
			getContentValue(strContent, iPosition, strKey, strValue, value);
			authorized_no_date_textview.setText(value.getValue());
			
			// Only a full parse reaches this point and swaps the status line for the result panel.
			error_textview.setVisibility(View.GONE);
			druginfo_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a 15-character string by joining random ints until the string is longer than 15
	 * characters. Negative ints add a '-'. For example, "-1234567890" (11) plus "987654321" gives
	 * 20 characters, cut to "-12345678909876".
	 */
	private String getRandom() {

		String strRandom = "";

		Random random = new Random();
		do {
			strRandom += Integer.toString(random.nextInt());
		} while (strRandom.length() <= 15);

		return strRandom.substring(0, 15);
	}

	/**
	 * Runs the request on a new thread because network calls may not run on the UI thread; views
	 * are touched only through runOnUiThread.
	 */
	private void GetHttp(final String url) {
		SoundUtil.playPrompt(true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final DefaultHttpClient client = new DefaultHttpClient();
					final HttpUriRequest get = new HttpGet(url);

					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeout);
					HttpConnectionParams.setSoTimeout(httpParameters, timeout);

					get.setParams(httpParameters);

					final HttpResponse response = client.execute(get);

					final int iStatus = response.getStatusLine()
							.getStatusCode();
					final String strError = response.getStatusLine()
							.getReasonPhrase();

					// Any status other than 200 is shown as "code-reason" and the body is not
					// read.
					if (iStatus != 200) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ShowError(Integer.toString(iStatus) + "-"
										+ strError);
							}
						});
					} else {
						InputStream is = response.getEntity().getContent();
						Bytebuffer buffer = new Bytebuffer(4096);
						byte[] bytes = new byte[1024];

						int ret = is.read(bytes);

						// Reads until read returns -1 or 0; every chunk is appended so the page is
						// decoded as UTF-8 once, never split mid-character.
						while (ret > 0) {
							buffer.append(bytes, 0, ret);
							ret = is.read(bytes);
						}

						bytes = buffer.getByteArray();
						final String strContent = new String(bytes, 0, bytes.length,
								"utf-8");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ShowOk(strContent);
							}
						});
					}
					// The client is made per query: its connection and stream go with it.
					client.getConnectionManager().shutdown();
				} catch (final Exception ex) {
					ex.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ShowError(Integer.toString(2000) + "-请检查互联网网络连接");
						}
					});
				}
			}
		}).start();
	}

	private boolean bHasFocus = true;
	/**
	 * True between startScan and stopScan; it keeps a focus change from showing the scan button
	 * while a camera scan is running.
	 */
	private boolean isStartScan = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		bHasFocus = hasFocus;

		// Gaining focus opens the hardware scanner and losing it releases it, so the device is
		// held only while this screen is in front.
		if (hasFocus) {
			if (isStartScan == false) {
				if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
					scan_button.setVisibility(View.VISIBLE);
				} else {
					scan_button.setVisibility(View.GONE);
				}
			}
			ScannerInit();
		} else {
			ScannerRelease();
		}
	}

	/**
	 * Camera mode shows the preview and its controls and hides the button. Other devices ensure
	 * the scanner is open before starting it, since it may have been released when focus was lost.
	 */
	private void startScan() {
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			layout_camera_scanview.setVisibility(View.VISIBLE);
			layout_scan_stop.setVisibility(View.VISIBLE);
			scan_button.setVisibility(View.GONE);
			scanView.Start();
		} else {
			ScannerInit();
			if (scannerDevice != null) {
				scannerDevice.start();
			}
		}
		isStartScan = true;
	}

	/**
	 * Also called from CheckScanCode after each read, so a camera scan ends once one code is
	 * accepted.
	 */
	private void stopScan() {
		isStartScan = false;
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			scanView.Stop();
			layout_camera_scanview.setVisibility(View.GONE);
			layout_scan_stop.setVisibility(View.GONE);
			scan_button.setVisibility(View.VISIBLE);
		} else {
			if (scannerDevice != null) {
				scannerDevice.stop();
			}
		}
	}

	protected void onResume() {
		super.onResume();
		ScannerInit();
	}

	private ScannerFactory scannerDevice;

	/**
	 * Returns early in camera mode or when a scanner is already open, so the calls from onResume
	 * and from focus gain do not create two instances.
	 */
	private void ScannerInit() {
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			return;
		}
		if (scannerDevice != null) {
			return;
		}
		scannerDevice = ScannerFactory
				.getInstance(ApplicationSetting.Scanner_Device_Name);
		if (scannerDevice != null) {
			// The LK1180 needs its command strings set before init; the release strings are kept
			// by the scanner for its own release.
			if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
				scannerDevice
						.setInitCmd(new String[] { "24530D",
								"2443534E524D30320D", "2441730D", "24520D" });
				scannerDevice
						.setReleaseCmd(new String[] { "24530D",
								"2443534E524D30300D", "2441730D", "24520D" });
			}
			// A failed init leaves scannerDevice non-null, so later ScannerInit calls return early
			// until ScannerRelease clears it.
			if (!scannerDevice.init(this)) {
				Toast.makeText(this, ScannerFactory.getLastError(),
						Toast.LENGTH_LONG).show();
			} else {
				// Prompt sound and code type settings are applied only after a successful init.
				scannerDevice.setPromptConfig(0,
						false);
				scannerDevice.setPromptConfig(1,
						false);

				scannerDevice.setCodeConfig(5, false);
				scannerDevice.setCodeConfig(1, false);
				scannerDevice.setCodeConfig(15, true);

				scannerDevice.addListener(new ScannerDeviceListener() {
					@Override
					public boolean ScanCode(String code) {
						// Hardware reads are trimmed and length-checked here as well as in
						// CheckScanCode; other lengths return false and are ignored without a
						// prompt.
						code = code.trim();
						boolean result = false;
						if (code.length() == 16 || code.length() == 20) {
							CheckScanCode(code);
							scannerDevice.keepScreenOnDelay(30,
									drugcode_edittext);
							result = true;
						}
						return result;
					}
				});
			}
		} else {
			// A toast, not a prompt: closing a prompt gives the focus back, which would call this
			// again and show it again.
			Toast.makeText(this, ScannerFactory.getLastError(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops, releases and nulls the scanner so the next ScannerInit builds a fresh one.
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
		ScannerRelease();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			Back_fun();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the loading prompt before finish; the Back key and the back button both come here.
	 */
	private void Back_fun() {
		SelfDialog.WaitLoad(this);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Back_fun();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_drugcode_query, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed but does nothing.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Finds strKey at or after iPosition, takes the trimmed text up to the next strValueEnd, and
	 * returns the index just past that end marker, or -1 when either marker is missing (value is
	 * then ""). For example, in "ab:X</h3>" with key "b:" it finds the key at 1 and the end at 4,
	 * so the value is "X" and the result is 9.
	 */
	private int getContentValue(
			String strContent,
			int iPosition,
			String strKey,
			String strValueEnd,
			StringWrapper value) {
		value.setValue("");

		int result = -1;
		int iIndexKey = strContent.indexOf(strKey, iPosition);
		if( iIndexKey >= 0 ) {
			int valueStart = iIndexKey + strKey.length();

			int iIndexValueEnd = strContent.indexOf(strValueEnd, valueStart);
			if( iIndexValueEnd >= 0) {
				String strValue = strContent.substring(
						valueStart, iIndexValueEnd ).trim();
				value.setValue(strValue);
				result = iIndexValueEnd + strValueEnd.length();
			}
		}
		return result;
	}

	/**
	 * Percent-decodes a string: consecutive %XX bytes are collected and decoded together as UTF-8
	 * when a plain character or the end of the string is reached, so multi-byte characters come
	 * out whole. For example, "%E4%B8%AD1" gives one character followed by "1". A '+' is kept as
	 * it is.
	 */
	private String decodeUTF8(String strValue)
	{
		String strResult = "";
		
		Bytebuffer list = new Bytebuffer(1024);
		String aStr;
		byte aByte;
		byte[] bytes;
		
		int i;
		try {
			for( i = 0; i < strValue.length(); i++) {
				aStr = strValue.substring(i, i+1);
				
				if( !aStr.equals("%") ) {
					if( list.getLength() > 0) {
						bytes = list.getByteArray();
						strResult += new String(bytes, 0, bytes.length, "utf-8");
						list = new Bytebuffer(1024);
					}
					strResult += aStr;
					continue;
				}
				
				try {
					// A bad or cut-off %XX drops that byte through the inner catch, and the index
					// still skips two characters.
					aByte = (byte)Integer.parseInt(strValue.substring(i+1, i+3), 16);
					
					list.append(aByte);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				i+=2;
			}
			if( list.getLength() > 0) {
				bytes = list.getByteArray();
				strResult += new String(bytes, 0, bytes.length, "utf-8");
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strResult;
	}
	
	/**
	 * Keeps the text up to and including the first "日" when it is not at index 0, shortens the
	 * label, then turns each '.' and ',' into a line break.
	 */
	private String replaceQueryInfo(String info) {
		int iIndex = info.indexOf("日");
		if( iIndex > 0 ) {
			info = info.substring(0, iIndex + 1);
		}
		info = info.replace("首次查询的时间是:", "首次查询:");
		info = info.replace('.', '\n');
		info = info.replace(',', '\n');
		return info;
	}

	/**
	 * Splits a digit date into year, month and day: "20151231" becomes "2015年12月31日". Fewer than 4
	 * characters give "", and 5 characters give the year only.
	 */
	private String replaceValidDate(String info) {
		String newInfo = "";
		
		if( info.length() >= 4) {
			newInfo = info.substring(0, 4) + "年";
		}
		if( info.length() >= 6) {
			newInfo = newInfo + info.substring(4, 6) + "月";
		}		
		if( info.length() >= 8) {
			newInfo = newInfo + info.substring(6, 8) + "日";
		}
		return newInfo;
	}
}
