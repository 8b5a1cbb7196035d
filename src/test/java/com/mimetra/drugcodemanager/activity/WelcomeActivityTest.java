/*
 * Robolectric test of WelcomeActivity's paging. It checks that the ViewPager adapter and the
 * indicator LinearLayout each hold one entry per image in the img asset folder. It checks that the
 * start button shows only on the last page, and that clicking it starts LoginActivity.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void onePagePerImageAndTheStartButtonOnTheLastOpensLogin() throws Exception {
        Intent welcome = AppHost.startApp();
        WelcomeActivity activity = AppHost.launch(welcome);
        // The page count comes from the asset folder itself, so adding or removing an image
        // changes what the test expects instead of breaking it.
        int pages = activity.getAssets().list("img").length;
        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewpager);
        View startButton = activity.findViewById(R.id.startApp_button);

        assertEquals(pages, viewPager.getAdapter().getCount());
        assertEquals(pages, ((LinearLayout) activity.findViewById(R.id.ll)).getChildCount());
        assertEquals(View.GONE, startButton.getVisibility());

        // The button is shown on the last page and hidden again on page 0, so its visibility must
        // follow the current page rather than switch on once.
        viewPager.setCurrentItem(pages - 1);
        assertEquals(View.VISIBLE, startButton.getVisibility());
        viewPager.setCurrentItem(0);
        assertEquals(View.GONE, startButton.getVisibility());

        viewPager.setCurrentItem(pages - 1);
        startButton.performClick();
        // nextStarted gives the intent the welcome activity started after the click, and only its
        // target class is compared.
        assertEquals(LoginActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());
    }
}
