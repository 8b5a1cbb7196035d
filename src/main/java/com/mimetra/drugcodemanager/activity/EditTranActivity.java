/*
 * Pairs a drug number (16 or 20 characters) with a 13-character EAN13 code on a scan server,
 * through lookup, insert and delete requests. The form is filled from intent extras, from typed
 * digits, from camera scans or from an external scanner device. Buttons, digit keys and scans all
 * end in SendCommand, which stops scanning, tests the connection, sends a TranCodeBean tagged with
 * a work mode, and shows the reply fields with a message and a sound. startScan and stopScan share
 * isStartScan and scannerDevice, and the hardware scanner is created when the window gains focus
 * and released when it loses it. ApplicationSetting.Scanner_Device_Name picks the layout and
 * orientation, and decides between the camera view and the draggable scan button.
 */
package com.mimetra.drugcodemanager.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.mimetra.scannerfactory.ScannerDeviceListener;
import com.mimetra.scannerfactory.ScannerFactory;
import com.mimetra.scannernet.bean.TranCodeBean;
import com.mimetra.scannernet.listener.TestConnectListener;
import com.mimetra.scannernet.listener.TranCodeListener;
import com.mimetra.scannernet.service.PackClient;
import com.mimetra.scannernet.service.TranCodeService;
import net.sourceforge.zbar.Symbol;

public class EditTranActivity extends Activity {

	private Button back_button;
	private Button delete_button;
	private Button submit_button;
	private EditText drug_number_edittext;
	private EditText ean13_edittext;
	private TextView send_result_textview;

	private TextView codeLevel_editview;
	private TextView authorized_no_editview;
	private TextView drug_name_editview;
	private TextView manufacture_editview;

	private LinearLayout list_layout; // 查询显示结果layout

	private PackClient client = PackClient.getInstance();
	/**
	 * Set by startScan and cleared by stopScan; onWindowFocusChanged reads it so the scan button
	 * is not shown again while a scan is running.
	 */
	private boolean isStartScan = false;
	private boolean bHasFocus = true;

	/****
	 * start 摄像头
	 **/
	private ScanView scanView;
	private Button btn_cancel;
	private LinearLayout layout_camera_scanview;
	private LinearLayout layout_scan_stop;
	private CheckBox chk_full_view;
	private CheckBox chk_open_torch;
	private CheckBox chk_close_preview;
	int containerWidth; // 控件显示宽度;
	int containerHeight; // 控件显示高度;
	private LinearLayout scan_start_right_layout; // 按钮布局控件

	/**
	 * Created lazily by ScannerInit and set back to null by ScannerRelease, so a null value means
	 * no hardware scanner is currently held.
	 */
	private ScannerFactory scannerDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_tran);

		// The device name picks the layout; for LK1180 the screen is also locked to landscape.
		if (ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			setContentView(R.layout.activity_edit_tran_lk);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_edit_tran);
		}
		// Runs after the final setContentView so the scaling applies to the view tree that is
		// actually displayed.
		ApplicationSetting.ScaleView(this.getWindow().getDecorView());

		back_button = (Button) findViewById(R.id.back_button);
		back_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyBackFun();
			}
		});

		delete_button = (Button) findViewById(R.id.delete_button);
		delete_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SendCommand(TranCodeBean.WORK_MODE_DELETE_EAN13);
			}
		});

		submit_button = (Button) findViewById(R.id.submit_button);
		submit_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SendCommand(TranCodeBean.WORK_MODE_INSERT_EAN13);
			}
		});

		ean13_edittext = (EditText) findViewById(R.id.ean13_edittext);

		codeLevel_editview = (TextView) findViewById(R.id.codeLevel_editview);
		authorized_no_editview = (TextView) findViewById(R.id.authorized_no_editview);
		drug_name_editview = (TextView) findViewById(R.id.drug_name_editview);
		manufacture_editview = (TextView) findViewById(R.id.manufacture_editview);

		this.list_layout = (LinearLayout) findViewById(R.id.list_layout);
		send_result_textview = (TextView) findViewById(R.id.send_result_textview);

		// Must run before the intent extras are read below, because it looks up list_layout and
		// the scan widgets that later handlers use.
		initScanview(); // 摄像头相关控件初始化
		
		drug_number_edittext = (EditText) findViewById(R.id.drug_number_edittext);
		Intent intent = getIntent();
		String strScanCode = getIntentString(intent, "scanCode");
		// A 16- or 20-character scan code goes to the drug number field and a 13-character one to
		// EAN13; any other length is ignored.
		if (strScanCode.length() == 16 || strScanCode.length() == 20)
			drug_number_edittext.setText(strScanCode);
		else if (strScanCode.length() == 13)
			ean13_edittext.setText(strScanCode);

		String strTranCode = getIntentString(intent, "tranCode");
		// Runs after the scanCode check, so a 13-character tranCode replaces a 13-character
		// scanCode in the EAN13 field.
		if (strTranCode.length() == 13)
			ean13_edittext.setText(strTranCode);

		codeLevel_editview
				.setText(getIntentString(intent, "code_level"));
		authorized_no_editview.setText(getIntentString(intent,
				"authorized_no"));
		drug_name_editview
				.setText(getIntentString(intent, "drug_name"));
		manufacture_editview.setText(getIntentString(intent,
				"manufacturing_enterprise"));
		// Missing extras come back as "" from getIntentString, so each setText here clears the
		// field rather than failing.
		send_result_textview.setText(getIntentString(intent, "err_msg"));

		OnKeyListener drugNumberKeyListener = new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-up of digits 0–9 is checked; by then the EditText has handled the
				// key-down, so the text already holds the new digit.
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() >= KeyEvent.KEYCODE_0
						&& event.getKeyCode() <= KeyEvent.KEYCODE_9) {
					String strCode = drug_number_edittext.getText().toString();
					int length = strCode.length();
					// The length test is evaluated first, so substring(0, 1) never runs on an
					// empty string. For example, 16 characters starting with "1" or 20 starting
					// with "8" trigger a lookup; 16 starting with "8" does not.
					if ((length == 16 && strCode.substring(0, 1).equals("1"))
							|| (length == 20 && strCode.substring(0, 1)
									.equals("8"))) {
						SendCommand(TranCodeBean.WORK_MODE_ASK_INFO_DRUG_NUMBER);
					}
				}
				// Returning false leaves the key event to the EditText, so typing still works
				// normally.
				return false;
			}
		};
		drug_number_edittext.setOnKeyListener(drugNumberKeyListener);

		OnKeyListener ean13KeyListener = new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() >= KeyEvent.KEYCODE_0
						&& event.getKeyCode() <= KeyEvent.KEYCODE_9) {
					String strCode = ean13_edittext.getText().toString();
					// A lookup fires as soon as the 13th digit is released; further digits make
					// the length 14 and stop triggering.
					if (strCode.length() == 13) {
						SendCommand(TranCodeBean.WORK_MODE_ASK_INFO_EAN13);
					}
				}
				return false;
			}
		};
		ean13_edittext.setOnKeyListener(ean13KeyListener);

	}

	/**
	 * Sets up the scan button, the camera preview and the camera listeners according to the
	 * configured device name. Without the Camera device, the ScanView is removed from its layout.
	 */
	private void initScanview() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// These are full display pixels, not the parent's size; the drag clamping and edge
		// snapping in scan_button_touch measure against them.
		containerHeight = dm.heightPixels;
		containerWidth = dm.widthPixels;
		list_layout = (LinearLayout) findViewById(R.id.list_layout);

		scan_start_right_layout = (LinearLayout) findViewById(R.id.scan_start_right_layout);
		if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
			// The button starts invisible and only becomes visible in onWindowFocusChanged, after
			// layout, when getWidth is meaningful for positioning.
			scan_start_right_layout.setVisibility(View.INVISIBLE);
			scan_start_right_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startScan();
				}
			});

			// The touch listener decides whether a gesture counts as a drag; a short press falls
			// through to this click listener and starts a scan.
			scan_start_right_layout.setOnTouchListener(scan_button_touch);
		} else {
			scan_start_right_layout.setVisibility(View.GONE);

		}

		layout_camera_scanview = (LinearLayout) findViewById(R.id.layout_camera_scanview);
		layout_camera_scanview.setVisibility(View.GONE);

		layout_scan_stop = (LinearLayout) findViewById(R.id.layout_scan_stop);
		layout_scan_stop.setVisibility(View.GONE);

		scanView = (ScanView) findViewById(R.id.scan_view);

		// Camera decoding is narrowed to CODE128 and EAN13 only: every code type is disabled
		// first, then these two are enabled.
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			ScanSetting.setFocusTime(2000);
			ScanSetting.setPlayPromptBeep(false); // 设置扫码后不播放提示音
			ScanSetting.setPlayPromptVibrator(false); // 设置扫码后不提示振动
			ScanSetting.setCodeTypeEnable(false); // 设置所有码制为不允许识别
			ScanSetting.setCodeTypeEnable(Symbol.CODE128, true); // 允许识别128码
			ScanSetting.setCodeTypeEnable(Symbol.EAN13, true); // 允许识别EAN码
			ScanSetting.setQuality(5);
			ScanSetting.setAsyncDecode(false); // 同步解码
			scanView.addScanListener(new ScanListener() {
				@Override
				public boolean ScanCode(String drug_number, int code_type) {
					// Null or blank decodes return false; any non-empty trimmed text is routed by
					// CheckScanCode and reported as handled by returning true.
					if (drug_number != null) {
						drug_number = drug_number.trim();
						if (drug_number.length() != 0) {
							CheckScanCode(drug_number);
							scanView.keepScreenOnDelay(30);
							return true;
						}
					}
					return false;
				}
			});

			btn_cancel = (Button) findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					stopScan();
				}
			});

			chk_full_view = (CheckBox) findViewById(R.id.chk_full_view);
			// The finder mode is kept at 0 or 3 to match the checkbox. Any stored value other than
			// 0 is rewritten to 3 so that an unchecked box and the setting agree.
			if (ScanSetting.getFinderViewMode() == 0)
				chk_full_view.setChecked(true);
			else {
				ScanSetting.setFinderViewMode(3);
				chk_full_view.setChecked(false);
			}

			chk_open_torch = (CheckBox) findViewById(R.id.chk_open_torch);
			chk_open_torch.setChecked(ScanSetting.getOpenTorch());
			chk_full_view
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								ScanSetting.setFinderViewMode(0);
							} else {
								ScanSetting.setFinderViewMode(3);
							}
						}
					});

			chk_open_torch
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							ScanSetting.setOpenTorch(isChecked); // 设置是否打开闪光灯
						}
					});

			chk_close_preview = (CheckBox) findViewById(R.id.chk_close_preview);
			chk_close_preview.setChecked(ApplicationSetting
					.getClosePreview());

			// A closed preview is shrunk to a height of 1 rather than hidden.
			if (ApplicationSetting.getClosePreview()) {
				LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview
						.getLayoutParams();
				paras.height = 1;
				layout_camera_scanview.setLayoutParams(paras);
			}

			chk_close_preview
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview
										.getLayoutParams();
								// The current height must be saved before it is overwritten with
								// 1; otherwise unchecking would restore a height of 1.
								ApplicationSetting
										.setPreviewHeight(paras.height);
								paras.height = 1;
								layout_camera_scanview.setLayoutParams(paras);
							} else {
								LinearLayout.LayoutParams paras = (LinearLayout.LayoutParams) layout_camera_scanview
										.getLayoutParams();
								paras.height = ApplicationSetting
										.getPreviewHeight();
								layout_camera_scanview.setLayoutParams(paras);
							}

							ApplicationSetting
									.setClosePreview(isChecked);
						}
					});

		} else {
			layout_camera_scanview.removeView(scanView);
		}
	}

	/**
	 * Converts a missing extra to "", so callers can call length() and setText without null
	 * checks.
	 */
	private String getIntentString(Intent intent, String name) {
		String tmp = intent.getStringExtra(name);
		if (tmp == null)
			tmp = "";
		return tmp;
	}

	/**
	 * Any length other than 13 is treated as a drug number. For example, a 20-character scan fills
	 * drug_number_edittext and asks for its EAN13, while a 13-character scan fills ean13_edittext.
	 */
	private void CheckScanCode(String strCode) {
		if (strCode.length() == 13) {
			ean13_edittext.setText(strCode);
			SendCommand(TranCodeBean.WORK_MODE_ASK_INFO_EAN13);
		} else {
			drug_number_edittext.setText(strCode);
			SendCommand(TranCodeBean.WORK_MODE_ASK_INFO_DRUG_NUMBER);
		}
	}

	/**
	 * The camera path shows the preview and stop bar, hides the scan button and moves the list
	 * back to x = 0. Other devices are initialised if needed and started. isStartScan becomes true
	 * even when no device could be created.
	 */
	private void startScan() {
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {

			layout_camera_scanview.setVisibility(View.VISIBLE);
			layout_scan_stop.setVisibility(View.VISIBLE);
			scan_start_right_layout.setVisibility(View.GONE);
			list_layout.setX(0);
			scanView.Start();

		} else {
			ScannerInit();
			if (scannerDevice != null)
				scannerDevice.start();
		}
		isStartScan = true;
	}

	/**
	 * Clears isStartScan before touching views. In camera mode it puts the button back at the
	 * stored side: on the left, the button sits at x = 0 and the list shifts right by the button
	 * width; on the right, the button sits at containerWidth minus its width and the list at 0.
	 */
	private void stopScan() {

		isStartScan = false;
		if (ApplicationSetting.Scanner_Device_Name.equals("Camera")) {

			scanView.Stop();
			layout_camera_scanview.setVisibility(View.GONE);
			layout_scan_stop.setVisibility(View.GONE);
			scan_start_right_layout.setVisibility(View.VISIBLE);

			if (ApplicationSetting.getScanButtonPosition().equals("left")) {
				scan_start_right_layout.setX(0);
				list_layout.setX(scan_start_right_layout.getWidth());
			} else {
				scan_start_right_layout.setX(containerWidth
						- scan_start_right_layout.getWidth());
				list_layout.setX(0);
			}
		} else {
			if (scannerDevice != null)
				scannerDevice.stop();
		}

	}

	/**
	 * Does nothing for the camera or when a device already exists, so repeated focus gains reuse
	 * one scanner. The LK1180 also gets command sequences for init and release before init is
	 * called.
	 */
	private void ScannerInit() {
		if (!ApplicationSetting.Scanner_Device_Name.equals("Camera")) {
			if (scannerDevice == null) {
				scannerDevice = ScannerFactory
						.getInstance(ApplicationSetting.Scanner_Device_Name);
				if (scannerDevice != null) {
					if (ApplicationSetting.Scanner_Device_Name
							.equals("LK1180")) {
						scannerDevice.setInitCmd(new String []{"24530D", "2443534E524D30320D", "2441730D", "24520D"});
						scannerDevice.setReleaseCmd(new String []{"24530D", "2443534E524D30300D", "2441730D", "24520D"});					}
					// If init fails, the error is shown and the device object is kept; no listener
					// or config is added to it.
					if (!scannerDevice.init(this))
						Toast.makeText(this, ScannerFactory.getLastError(),
								Toast.LENGTH_LONG).show();
					else {
						scannerDevice.setPromptConfig(0, false);
						scannerDevice.setPromptConfig(1, false);
						scannerDevice.setCodeConfig(0, true);
						// The scanner may report codes off the UI thread, so the view updates are
						// posted with runOnUiThread. Blank codes return false without posting
						// anything.
						scannerDevice.addListener(new ScannerDeviceListener() {
							@Override
							public boolean ScanCode(final String drug_number) {
								if (drug_number != null) {
									String strCode = drug_number.trim();
									if (strCode.length() != 0) {
										EditTranActivity.this
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														CheckScanCode(strCode);
														scannerDevice
																.keepScreenOnDelay(
																		30,
																		send_result_textview);
													}
												});
										return true;
									}
								}
								return false;
							}
						});
					}
				} else
					// A toast, not a prompt: closing a prompt gives the focus back, which would
					// call this again and show it again.
					Toast.makeText(this, ScannerFactory.getLastError(),
							Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stops the device before releasing it, then drops the reference so the next ScannerInit
	 * builds a fresh one.
	 */
	private void ScannerRelease() {
		if (scannerDevice != null) {
			scannerDevice.stop();
			scannerDevice.release();
			scannerDevice = null;
		}
	}

	/**
	 * Gaining focus shows or hides the scan button by device and acquires the scanner; losing
	 * focus, for example when a dialog or another app comes forward, releases it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		bHasFocus = hasFocus;
		if (hasFocus) {
			if (!isStartScan) {
				if (!ApplicationSetting.Scanner_Device_Name.equals("LK1180")) {
					scan_start_right_layout.setVisibility(View.VISIBLE);

					if (ApplicationSetting.getScanButtonPosition().equals(
							"left")) {
						scan_start_right_layout.setX(0);
						// Only the left placement is set here; for the right placement the button
						// keeps its current x.
						list_layout.setX(scan_start_right_layout.getWidth());
					}
				} else {
					scan_start_right_layout.setVisibility(View.GONE);
				}
			}
			ScannerInit();
		} else
			ScannerRelease();
	}

	/**
	 * Stops scanning first, then runs the calls on worker threads, whose answers come back to
	 * the UI thread. If the connection test fails, it returns before any input is disabled.
	 */
	private void SendCommand(final String work_mode) {
		// Any running camera or device scan is stopped before the request, so a scan arriving
		// mid-request does not start a second one.
		stopScan();
		TranCodeService.TestConnect(this, new TestConnectListener() {
			@Override
			public void Process(int iConnectRet, String strConnectError, String strWhatSock) {
				if (iConnectRet < 0) {
					send_result_textview.setText("与扫码服务器未建立连接\n请检查网络和连线");
					SoundUtil.PlayConnectFail();
					return;
				}

				// The request carries the text of both fields as they are at send time, and the
				// delete and insert messages below echo those sent values rather than the reply's.
				final TranCodeBean sendBean = new TranCodeBean();
				// The submit button and both inputs stay disabled until the reply arrives, which
				// stops the fields from changing during the request.
				submit_button.setEnabled(false);
				drug_number_edittext.setEnabled(false);
				ean13_edittext.setEnabled(false);
				sendBean.drug_number = drug_number_edittext.getText().toString();
				sendBean.ean13 = ean13_edittext.getText().toString();
				sendBean.work_mode = work_mode;
				send_result_textview.setText("正在上送...");
				TranCodeService.SendTranCode(EditTranActivity.this, sendBean, new TranCodeListener() {
					@Override
					public void Process(int iRetCode, String strLastError, TranCodeBean receiveBean) {
						try {
							// A negative code is a transport or service error. The return still
							// passes through finally, so the inputs are re-enabled.
							if (iRetCode < 0) {
								send_result_textview.setText(strLastError);
								SoundUtil.PlayException();
								return;
							}

							// The four info fields are overwritten from the reply for every work
							// mode, including insert and delete.
							codeLevel_editview.setText(receiveBean.code_level);
							authorized_no_editview
									.setText(receiveBean.authorized_no);
							drug_name_editview.setText(receiveBean.drug_name);
							manufacture_editview.setText(receiveBean.manufacture);

							String strMsg = "";
							// Each work mode has its own success text and sound. The two query
							// modes also tell RET_MODE_NO_TRAN_CODE apart from other failures, and
							// any unrecognised mode gets a generic result.
							if (work_mode.equals(TranCodeBean.WORK_MODE_ASK_INFO_DRUG_NUMBER)) {
								if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
									strMsg = "查询成功\n对应商品码:" + receiveBean.ean13;
									SoundUtil.PlayHaveTranData(true);

								} else if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_NO_TRAN_CODE)) {
									SoundUtil.PlayNoTranData(true);
									strMsg = "查询成功\n无对应的商品码";
								} else {
									SoundUtil.playPrompt(false);
									strMsg = "查询失败\n"
											+ receiveBean.err_msg;
								}
							} else if (work_mode.equals(TranCodeBean.WORK_MODE_ASK_INFO_EAN13)) {
								if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
									strMsg = "查询成功\n对应药监码前缀:\n"
											+ receiveBean.drug_number;
									SoundUtil.PlayHaveTranData(true);

								} else if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_NO_TRAN_CODE)) {
									SoundUtil.PlayNoTranData(true);
									strMsg = "查询成功\n无对应的药监码";
								} else {
									SoundUtil.playPrompt(false);
									strMsg = "查询失败\n"
											+ receiveBean.err_msg;
								}
							} else if (work_mode.equals(TranCodeBean.WORK_MODE_DELETE_EAN13)) {
								if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
									strMsg = "删除成功\n药监码:"
											+ sendBean.drug_number + "\n商品码:"
											+ sendBean.ean13;
									SoundUtil.playPrompt(true);
								} else {
									SoundUtil.playPrompt(false);
									strMsg = "删除失败\n"
											+ receiveBean.err_msg;
								}
							} else if (work_mode.equals(TranCodeBean.WORK_MODE_INSERT_EAN13)) {
								if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
									strMsg = "增加成功\n药监码:"
											+ sendBean.drug_number + "\n商品码:"
											+ sendBean.ean13;
									SoundUtil.playPrompt(true);
								} else {
									SoundUtil.playPrompt(false);
									strMsg = "增加失败\n"
											+ receiveBean.err_msg;
								}
							} else {
								if (receiveBean.ret_mode.equals(TranCodeBean.RET_MODE_OK)) {
									strMsg = "成功";
									SoundUtil.playPrompt(true);
								} else {
									SoundUtil.playPrompt(false);
									strMsg = "失败\n" + receiveBean.err_msg;
								}
							}
							send_result_textview.setText(strMsg);

						} catch (Exception ex) {
							SoundUtil.PlayException();
							send_result_textview.setText("处理返回数据异常:" + ex.toString());

						} finally {
							// Runs on every path through the callback, so a failed or malformed
							// reply never leaves the form disabled.
							submit_button.setEnabled(true);
							drug_number_edittext.setEnabled(true);
							ean13_edittext.setEnabled(true);
						}
					}
				});
			}
		});

	}

	private void MyBackFun() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on back or home and still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_HOME) {
			MyBackFun();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Drag state shared across touch events: last holds the previous raw touch point, begin_last
	 * the press point, and original the button position at press.
	 */
	float lastX;
	float lastY;
	float begin_lastX;
	float begin_lastY;
	float originalX;
	float originalY;
	/**
	 * Drags the scan button sideways and snaps it to the nearer screen edge on release. A gesture
	 * that moves 30 px or less horizontally is left to the click listener.
	 */
	private OnTouchListener scan_button_touch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, final MotionEvent event) {
			final LinearLayout myView = (LinearLayout) v;
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				begin_lastX = lastX = event.getRawX();
				begin_lastY = lastY = event.getRawY();
				originalX = myView.getX(); // 获取自定义按钮的x坐标
				originalY = myView.getY(); // 获取自定义按钮的y坐标
				break;
			case MotionEvent.ACTION_MOVE: {
				// The deltas are measured from the previous event, not from the press, so each
				// move shifts the button by the last step only.
				float dx = lastX - event.getRawX(); // 获取x坐标方向的位移
				float dy = lastY - event.getRawY(); // 获取y坐标方向的位移
				float y = myView.getY() - dy; // 计算偏移后的y坐标
				float x = myView.getX() - dx; // 计算偏移后的x坐标

				// x is clamped to [0, containerWidth − width]; y is computed the same way, but the
				// animation below holds the vertical position at originalY.
				if (y < 0) {
					y = 0; // 如果计算后的y坐标小于0，则手动设置y坐标的偏移量为0
				} else if (y > (containerHeight - myView.getHeight())) { // 如果计算后的右下角y坐标超过父控件的高度
					y = containerHeight - myView.getHeight(); // 如果计算后的y坐标超过最大高度，则手动设置y坐标的偏移量为屏幕高度减去控件高度
				}

				if (x < 0) { // 如果计算后的x坐标小于0
					x = 0; // 手动设置x坐标的偏移量为0
				} else if (x > (containerWidth - myView.getWidth())) { // 如果计算后的右下角x坐标超过父控件的宽度
					x = containerWidth - myView.getWidth(); // 如果计算后的x坐标超过最大宽度，则手动设置x坐标的偏移量为屏幕宽度减去控件宽
				}

				ObjectAnimator moveY = ObjectAnimator.ofFloat(myView, "y",
						new float[] { myView.getY(), originalY });
				ObjectAnimator moveX = ObjectAnimator.ofFloat(myView, "x",
						new float[] { myView.getX(), x });
				AnimatorSet set = new AnimatorSet();
				set.playTogether(moveX, moveY);
				// A zero duration makes the animator set the position at once, so the button
				// tracks the finger without lag.
				set.setDuration(0);
				set.start();

				lastX = event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
				lastY = event.getRawY(); // 获取触摸事件触摸位置的原始Y坐标
				// Returning false lets the view keep its own pressed and click handling during the
				// move.
				return false;
			}
			case MotionEvent.ACTION_UP:
				float cX = myView.getX();
				float newX = event.getRawX();
				// The threshold is measured against the press point, so a drag that returns near
				// where it began still counts as a click.
				float dX = Math.abs(newX - begin_lastX);
				if (dX > 30) {
					myView.setPressed(false);

					int right_width = scan_start_right_layout.getWidth();
					// Snapping picks the side by current x. With containerWidth 720 and a 100-px
					// button, x = 300 is below 360 and snaps left (button at 0, list at 100). At x
					// = 500 it snaps right, to 620.
					if (cX < containerWidth / 2) {
						// left
						ObjectAnimator moveY = ObjectAnimator.ofFloat(
								myView, "y", new float[] { myView.getY(),
										originalY });
						ObjectAnimator moveX = ObjectAnimator.ofFloat(
								myView, "x",
								new float[] { myView.getX(), 0 });

						final AnimatorSet set = new AnimatorSet();
						set.playTogether(moveX, moveY);
						set.setDuration(0);
						set.start();

						list_layout.setX(right_width);

						// The chosen side is stored so stopScan and onWindowFocusChanged place the
						// button the same way later.
						ApplicationSetting
								.setScanButtonPosition("left");
					} else {
						// right

						ObjectAnimator moveY = ObjectAnimator.ofFloat(
								myView, "y", new float[] { myView.getY(),
										originalY });
						ObjectAnimator moveX = ObjectAnimator
								.ofFloat(
										myView,
										"x",
										new float[] {
												myView.getX(),
												containerWidth
														- myView.getWidth() });
						final AnimatorSet set = new AnimatorSet();
						set.playTogether(moveX, moveY);
						set.setDuration(0);
						set.start();

						list_layout.setX(0);

						ApplicationSetting
								.setScanButtonPosition("right");
					}
					// Consuming the release stops the click listener from also starting a scan
					// after a drag.
					return true;
				}
			}
			return false;
		}
	};

}
