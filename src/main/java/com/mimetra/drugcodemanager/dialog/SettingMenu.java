/*
 * Drop-down popup menu with five entries: drug-code query, settings, about, download and bar
 * scanner setup. The constructor inflates and scales the layout, then hides the scanner entry and
 * its divider when the scanner device is the camera and the build is not a test version. Each
 * entry is wired the same way: open a wait dialog, dismiss the popup, then start the target
 * activity. Callers either build an instance and call show, or use showMenu, which creates and
 * displays one in a single step below a given view.
 */
package com.mimetra.drugcodemanager.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.activity.AboutActivity;
import com.mimetra.drugcodemanager.activity.BarScannerSetActivity;
import com.mimetra.drugcodemanager.activity.DownloadActivity;
import com.mimetra.drugcodemanager.activity.DrugcodeQueryActivity;
import com.mimetra.drugcodemanager.activity.SetActivity;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

public class SettingMenu extends PopupWindow
{
    public SettingMenu(Activity context)
    {
        super(context);

        // Inflated with no parent, so the root's own layout params are not applied; the popup's
        // size comes from the wrap-content window layout mode set next.
        View view = LayoutInflater.from(context).inflate(R.layout.setting_popup_menu, null);
        ApplicationSetting.ScaleView(view);
        setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(view);
        setTouchable(true);
        setFocusable(true);
        // Focusable so the popup takes key input, and outside-touchable so it is informed of
        // touches beyond its window.
        setOutsideTouchable(true);

        // Returning false leaves every touch unconsumed, so the popup's normal touch handling
        // still runs.
        setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });

        LinearLayout drugcode_query_item_layout = (LinearLayout) view.findViewById(R.id.drugcode_query_item_layout);
        LinearLayout set_item = (LinearLayout) view.findViewById(R.id.setting_item_layout);
        LinearLayout about_item = (LinearLayout) view.findViewById(R.id.about_item_layout);
        LinearLayout download_item = (LinearLayout) view.findViewById(R.id.download_item_layout);
        LinearLayout barscanner_item = (LinearLayout) view.findViewById(R.id.barscanner_item_layout);

        ImageView barscanner_split_imageview = (ImageView) view.findViewById(R.id.barscanner_split_imageview);
        // Hides the divider image along with the entry so no stray separator remains; a test build
        // keeps the entry even when the device is the camera.
        if (ApplicationSetting.Scanner_Device_Name.equals("Camera") && !ApplicationSetting.isTestVersion)
        {
            barscanner_item.setVisibility(View.GONE);
            barscanner_split_imageview.setVisibility(View.GONE);
        }

        drugcode_query_item_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each entry shows the wait dialog first, so loading feedback appears while the
                // target activity starts; the other four entries repeat this same order.
                SelfDialog.WaitLoad(context);
                SettingMenu.this.dismiss();
                
                context.startActivity(new Intent(context, DrugcodeQueryActivity.class));
            }
        });

        set_item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelfDialog.WaitLoad(context);
                SettingMenu.this.dismiss();

                context.startActivity(new Intent(context, SetActivity.class));
            }
        });
        about_item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelfDialog.WaitLoad(context);
                SettingMenu.this.dismiss();

                context.startActivity(new Intent(context, AboutActivity.class));
            }
        });
        download_item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelfDialog.WaitLoad(context);
                SettingMenu.this.dismiss();
                
                context.startActivity(new Intent(context, DownloadActivity.class));
            }
        });
        barscanner_item.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SelfDialog.WaitLoad(context);
                SettingMenu.this.dismiss();
                
                context.startActivity(new Intent(context, BarScannerSetActivity.class));
            }
        });
    }

    /**
     * Places the menu directly under the anchor with no offset, unlike showMenu.
     */
    public void show(View anchor)
    {
        this.showAsDropDown(anchor);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y)
    {
        super.showAtLocation(parent, gravity, x, y);
    }

    /**
     * 显示popupWindow
     */
    public static void showMenu(Activity activity, View view)
    {
        // A fresh menu is built on every call, so nothing carries over between openings; it
        // appears 6 pixels below the given view.
        SettingMenu popupWindow =  new SettingMenu(activity);
        popupWindow.showAsDropDown(view, 0, 6);
    }

    
}
