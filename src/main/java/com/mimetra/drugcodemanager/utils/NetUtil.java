/*
 * Checks connectivity through ConnectivityManager. checkNetWork returns a boolean, while
 * CheckNetworkState shows a dialog offering the wireless settings screen when neither Wi-Fi nor
 * mobile data is connected or connecting.
 */
package com.mimetra.drugcodemanager.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.mimetra.drugcodemanager.R;

public class NetUtil {

	//判断手机网络
	public static boolean checkNetWork(Context context)
	{
		boolean netWorkFlag =false;//判断网络是否可用的标志
		ConnectivityManager connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the flag stays false; an exception from the availability check
		// also yields false.
		if(connectivityManager.getActiveNetworkInfo() !=null)
			//判断网络是否可用
		{
			try{ 
			netWorkFlag =connectivityManager.getActiveNetworkInfo().isAvailable();
			}catch(Exception e){
				netWorkFlag=false;
				e.printStackTrace();
			}
		}
		return netWorkFlag;
	}

	/**
	 * Kept static so the button handlers created in showTips can close it. Each call to showTips
	 * replaces it with a new dialog.
	 */
	private static Dialog dialog;

	@SuppressWarnings("static-access")
	public static void CheckNetworkState(final Context context){
	    ConnectivityManager manager = (ConnectivityManager) context
	            .getSystemService(context.CONNECTIVITY_SERVICE);
	    // A device without a mobile radio has no mobile network info.
	    NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo.State gprs = mobile == null ? null : mobile.getState();
	    NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
	            .getState();
	    // A connecting state counts as online, so the dialog appears only when both networks are
	    // in some other state.
	    if (wifi==NetworkInfo.State.CONNECTED||wifi==NetworkInfo.State.CONNECTING) {
	        return;
	    }
	    if (gprs==NetworkInfo.State.CONNECTED||gprs==NetworkInfo.State.CONNECTING) {
	        return;
	    }
	    showTips(context);
	}

	//显示网络提示
	private static void showTips(final Context context) {
	    // The dialog keeps a reference to the given Context, which has to be one that can display
	    // a window, typically an Activity.
	    dialog = new Dialog(context, R.style.MyDialog);
	    dialog.setContentView(R.layout.toast_network_view);
	    Button set_button = (Button) dialog.findViewById(R.id.set_button);
	    set_button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            dialog.cancel();
	            dialog.dismiss();
	            // The dialog is closed before the system wireless settings screen is opened.
	            context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	        }
	    });
	    Button close_button = (Button) dialog.findViewById(R.id.close_button);
	    close_button.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            dialog.cancel();
	            dialog.dismiss();
	        }
	    });
	    dialog.show();
	}
}
