/*
 * Checks FunctionSetActivity opened through SetActivity. Its retail list shows one checked row per
 * retail bill type, and the wholesale section is hidden. Unchecking the first row and pressing
 * back finishes the screen and stores the change. ApplicationSetting's in-use query then drops
 * that type, and a screen reopened after another app start shows the row unchecked.
 */
package com.mimetra.drugcodemanager.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;
import com.mimetra.drugcodemanager.bean.BillsTypeBean;
import com.mimetra.drugcodemanager.utils.ApplicationSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FunctionSetActivityTest {

    /** FunctionSetActivity as SetActivity's button opens it. */
    private static FunctionSetActivity openFunctionSet() {
        SetActivity set = SetActivityTest.openSet();
        set.findViewById(R.id.function_set_button).performClick();
        return AppHost.launch(AppHost.nextStarted(set));
    }

    @Test
    public void billTypesInUseAreSavedOnFinishAndOnlyThoseAreListedForStock() {
        AppHost.startApp();
        FunctionSetActivity functionSet = openFunctionSet();
        ListView retail = (ListView) functionSet.findViewById(R.id.retail_set_listview);
        // A null third argument counts every retail type, in use or not, which is what the list
        // shows.
        assertEquals(ApplicationSetting.getBillsTypes("零售", null, null).size(), retail.getAdapter().getCount());
        assertTrue(((CheckBox) functionSet.findViewById(R.id.retail_set_checkBox)).isChecked());
        // This build (yda01) is retail only.
        assertEquals(View.GONE, functionSet.findViewById(R.id.wholesale_set_head_layout).getVisibility());

        BillsTypeBean first = (BillsTypeBean) retail.getAdapter().getItem(0);
        CheckBox row = (CheckBox) retail.getChildAt(0).findViewById(R.id.check_function);
        assertEquals(first.display_name, row.getText().toString());
        assertTrue(row.isChecked());
        row.setChecked(false);
        functionSet.findViewById(R.id.back_button).performClick();
        assertTrue(functionSet.isFinishing());

        // StockActivity's query: the retail types in use.
        assertEquals(ApplicationSetting.getBillsTypes("零售", null, null).size() - 1,
                ApplicationSetting.getBillsTypes("零售", null, String.valueOf(true)).size());
        assertTrue(!ApplicationSetting.getBillsTypes("零售", null, String.valueOf(true)).containsKey(first.name));

        // A fresh app start and a newly opened screen read the unchecked state back from the
        // stored settings.
        AppHost.startApp();
        retail = (ListView) openFunctionSet().findViewById(R.id.retail_set_listview);
        assertEquals(false, ((CheckBox) retail.getChildAt(0).findViewById(R.id.check_function)).isChecked());
    }
}
