/*
 * Checks the company search screen against two corporations written to the local store. The
 * screen's title comes from the searchTitle_str extra. An empty key and a key that matches nothing
 * each give their own prompt, and an id key lists the one matching company. The empty-back button
 * returns result code 1 with an empty company name.
 */
package com.mimetra.drugcodemanager.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.mimetra.drugcodemanager.AppHost;
import com.mimetra.drugcodemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.mimetra.drugcodemanager.activity.BillSteps.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchCompanyActivityTest {

    @Test
    public void searchesTheLocalCorporationsByNameOrIdOrReturnsNone() {
        // AsyncTasks run at once on the calling thread, so the search result is in place without
        // waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHost.startApp();
        // The arguments are name and id pairs: C001 is 示例医药有限公司 and C002 is 东方药业.
        BillSteps.fillCorporations("示例医药有限公司", "C001", "东方药业", "C002");
        SearchCompanyActivity search = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SearchCompanyActivity.class)
                .putExtra("searchTitle_str", "查询供货单位").putExtra("searchLable_str", "供货单位名称"));
        assertEquals("查询供货单位", text(search, R.id.title_textview));
        EditText key = search.findViewById(R.id.searchKey_edit);

        search.findViewById(R.id.search_button).performClick();
        assertEquals("请输入搜索关键字", AppHost.promptText());
        key.setText("无此单位");
        search.findViewById(R.id.search_button).performClick();
        assertEquals("暂无匹配信息", AppHost.promptText());

        // The key C002 matches only the second corporation by its id; BillSteps.idle lets the list
        // fill before it is read.
        key.setText("C002");
        search.findViewById(R.id.search_button).performClick();
        BillSteps.idle();
        ListView list = search.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("东方药业", text(list.getAdapter().getView(0, null, list), R.id.auto_textview));

        // The empty-back button returns result code 1 with an empty companyName extra, not a
        // chosen company.
        search.findViewById(R.id.back_empty_button).performClick();
        assertEquals(1, shadowOf(search).getResultCode());
        assertEquals("", shadowOf(search).getResultIntent().getStringExtra("companyName"));
    }
}
