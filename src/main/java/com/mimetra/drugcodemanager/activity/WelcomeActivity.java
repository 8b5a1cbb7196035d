/*
 * First-run guide: each image under the assets folder "img" becomes one ViewPager page, with a
 * matching row of dots below. currentIndex tracks the page whose dot is white. onPageSelected
 * moves that highlight through setCurDot, which also shows the start button only on the last page.
 * The start button opens login and finishes this activity.
 */
package com.mimetra.drugcodemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.adapter.ViewPagerAdapter;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;
import com.mimetra.drugcodemanager.utils.FormatTools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	private ViewPagerAdapter vpAdapter;
	private ViewPager vp;
	private List<View> views;
	private Button startApp_button;

	private AssetManager assets;
	private String[] imgArray;
	/**
	 * Shared by every page image and dot; both wrap their content.
	 */
	LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ApplicationSetting.Scanner_Device_Name.equals("LK1180")){
			setContentView(R.layout.activity_welcome);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	//横屏
		}else{
			setContentView(R.layout.activity_welcome);
		}

		startApp_button = (Button) findViewById(R.id.startApp_button);
		startApp_button.setOnClickListener(this);

		assets = this.getAssets();

		views = new ArrayList<View>();
		try {
			// Pages follow the order that assets.list returns. An IOException ends the loop,
			// leaving only the pages built before it.
			imgArray = assets.list("img");
			FormatTools tools = FormatTools.getInstance();
			for (int i = 0; i < imgArray.length; i++) {
				ImageView iv = new ImageView(this);

				InputStream inputStream = assets.open("img/" + imgArray[i]);
				Drawable drawable = tools.InputStream2Drawable(inputStream);
				iv.setLayoutParams(mParams);

				iv.setBackgroundDrawable(drawable);

				views.add(iv);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		vp = (ViewPager) findViewById(R.id.viewpager);
		vpAdapter = new ViewPagerAdapter(views);
		vp.setAdapter(vpAdapter);
		vp.setOnPageChangeListener(this);

		initDots();
	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		// One dot per image. The dots are created first and then read back by child index, so dot
		// i matches page i only while ll holds no other children before them.
		dots = new ImageView[imgArray.length];

		for (int i = 0; i < imgArray.length; i++) {
			ImageView imgview = new ImageView(this);

			imgview.setImageResource(R.drawable.dark_dot);
			imgview.setLayoutParams(mParams);

			ll.addView(imgview);
		}

		for (int i = 0; i < imgArray.length; i++) {
			dots[i] = (ImageView) ll.getChildAt(i);

			dots[i].setEnabled(true);// 都设为灰色
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);// 设置位置tag，方便取出与当前位置对应
			dots[i].setImageResource(R.drawable.dark_dot);
		}

		currentIndex = 0;
		// The disabled state marks the selected dot; page 0 starts selected.
		dots[currentIndex].setEnabled(false);// 设置为白色，即选中状态
		dots[currentIndex].setImageResource(R.drawable.white_dot);
	}

	private ImageView[] dots;

	private int currentIndex;// 当前图片的索引号

	/**
	 * Ignores out-of-range positions; otherwise it switches the pager to that page.
	 */
	private void setCurView(int position) {
		if (position < 0 || position >= imgArray.length) {
			return;
		}

		vp.setCurrentItem(position);
	}

	private void setCurDot(int position) {
		// Returns early on an invalid or unchanged position, so the old dot is reset only on a
		// real change. Example with three images: selecting page 2 shows the start button, turns
		// the previous dot dark and turns dot 2 white.
		if (position < 0 || position > imgArray.length - 1 || currentIndex == position) {
			return;
		}

		System.out.println(position + "_" + (imgArray.length - 1) + "_" + currentIndex);
		
		
		if (position == imgArray.length - 1) {
			startApp_button.setVisibility(View.VISIBLE);
		} else {
			startApp_button.setVisibility(View.GONE);
		}

		dots[currentIndex].setImageResource(R.drawable.dark_dot);
		dots[currentIndex].setEnabled(true);

		currentIndex = position;

		dots[position].setEnabled(false);
		dots[position].setImageResource(R.drawable.white_dot);
	}

	// 当滑动状态改变时调用
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	// 当前页面被滑动时调用
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	// 当新的页面被选中时调用
	@Override
	public void onPageSelected(int position) {
		// 设置底部小点选中状态
		setCurDot(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.startApp_button:
			// finish removes the guide from the back stack, so pressing back in login does not
			// return here.
			startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
			finish();
			break;

		default:
			break;
		}
	}
}
