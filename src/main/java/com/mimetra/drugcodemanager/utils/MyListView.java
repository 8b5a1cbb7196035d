/*
 * Draws a vertical list by adding one child view per adapter item, with a divider view between
 * items, so the children always alternate item, divider, item. setAdapter registers an observer
 * whose onChanged calls updateView. updateView reuses existing children by passing them back to
 * the adapter's getView, appends new dividers and items, or trims from the end. Clicks are wired
 * only on newly added item views and report the item position to the listener set with
 * setOnItemClickListener.
 */
package com.mimetra.drugcodemanager.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
和ListView相同的ui
但不同于ListView，内部实现是一堆View，没有优化
适合项目很少，且变化频繁之类的少量项目集合
 */
public class MyListView extends LinearLayout {
	Context mContext;
    /**
     * -1 means no resource was set; getDivider then uses its transparent default.
     */
    private int dividerResource = -1;
    private AdapterView.OnItemClickListener onItemClickListener = null;

    public void setDividerResource(int dividerRes) {
        dividerResource = dividerRes;
    }

    /**
     * The default divider is transparent, fills the width and is 5 pixels tall. A custom resource
     * keeps the view's default layout parameters.
     */
    private ImageView getDivider() {
        ImageView divider = new ImageView(mContext);

        if (dividerResource == -1) {
            //默认透明分割
            divider.setBackgroundColor(Color.parseColor("#00000000"));
            ViewGroup.LayoutParams imgLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
            divider.setLayoutParams(imgLayoutParams);
        } else {
            divider.setBackgroundResource(dividerResource);
        }
        return divider;
    }
    
    public MyListView(Context context) {
        super(context);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private  Handler updateViewHandler;

    private void init(Context context) {
    	// The Handler binds to the thread that constructs the view, so the retries in updateView
    	// run on that thread.
    	updateViewHandler = new Handler();
    	mContext = context;
        setOrientation(VERTICAL);
        // Every adapter notifyDataSetChanged triggers a full updateView pass.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateView();
            }
        };

        //用于设计模式显示
        if (isInEditMode()) {
            // These two placeholder lines appear only in the layout editor preview, not at
            // runtime.
            editModeItem = new TextView(context);
            editModeItem.setText("Item 1");
            editModeItem.setTextColor(Color.BLACK);
            editModeItem.setTextSize(24);

            editModeSubItem = new TextView(context);
            editModeSubItem.setText("Sub Item 1");
            editModeSubItem.setTextColor(Color.BLACK);
            editModeSubItem.setTextSize(18);

            addView(editModeItem);
            addView(editModeSubItem);
        }

    }

    public void setAdapter(BaseAdapter adapter) {
        //没有考虑多次调用的情况
        baseAdapter = adapter;
        // The observer stays registered on the adapter; nothing here unregisters it.
        baseAdapter.registerDataSetObserver(dataSetObserver);
        updateView();
    }

    public BaseAdapter getAdapter() {
        return baseAdapter;
    }

    BaseAdapter baseAdapter;
    DataSetObserver dataSetObserver;
    TextView editModeItem;
    TextView editModeSubItem;

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private void SetOnItemClick(View view) {

        // When a listener is set, a click recolours the view and passes its position on; items
        // sit at every other child, between the dividers.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (onItemClickListener != null) {
                	view.setBackgroundColor(0xFFFFA31A);
                	// Worked example: with children item0, div, item1, div, item2, the view at
                	// child index 4 maps to position 4 / 2 = 2.
                	int position = indexOfChild(view) / 2;
                	onItemClickListener.onItemClick(null, view, position, baseAdapter.getItemId(position));
                }

            }
        });
    }
    //非线程安全
    int iEnter=0;
    /**
     * Syncs the child views to baseAdapter. It rebinds the first min(existing, adapter count)
     * items in place, then either appends dividers and items or removes trailing ones. Exceptions
     * are printed and swallowed.
     */
    private void updateView() {
    	try
    	{
    		// iEnter is a plain flag. If a pass is already running, the update is rescheduled on
    		// the handler instead of running nested.
    		if(iEnter!=0)
        	{
        		Runnable runnable = new Runnable() {
                    public void run() {
                        updateView();
                        //正在更新时，1s后再重试
                    }
                };
                updateViewHandler.postDelayed(runnable, 1000); 
                return;
        	}
        	// The finally block clears the flag on every path, including early returns and
        	// exceptions, so later updates are never blocked.
        	iEnter=1;
	        int iAdapterCount = baseAdapter.getCount();
	        // An empty adapter clears all children, both items and dividers.
	        if (iAdapterCount == 0) {
	            removeAllViews();
	            return;
	        }
	
	        int iHaveItemCount = 0;//LinearLayout已经bind过的item个数 item = barView + view
	
	        // Worked example: 5 children (view-bar-view-bar-view) gives 5 / 2 + 1 = 3 items
	        // already bound.
	        int iHaveChildCount = getChildCount();
	        if (iHaveChildCount == 0) {
	            //第一次？之前数据只有0项
	            iHaveItemCount = 0;
	        } else {
	            // view-bar-view-bar-view
	            iHaveItemCount = iHaveChildCount / 2 + 1;
	        }
	
	        //update
	        //需要新增的数目
	        int iAddItemCount = iAdapterCount - iHaveItemCount;
	
	
	        // A negative value means the adapter shrank and surplus views must be removed from the
	        // end.
	        if (iAddItemCount < 0) {
	            //update中减少项
	            try {
	                //验证这里是否出现序列不统一（bar-view？-bar-view-bar-view）
	                int iViewChild = getChildCount();
	                // Integer division rounds down, so equality means the child count is even,
	                // which breaks the expected alternating layout.
	                int iCheck = (iViewChild / 2) * 2;
	                if (iCheck == iViewChild && iViewChild != 0) {
	                    //should be view-(bar-view)*n, an odd count
	                    throw new Exception("not sync");
	                }
	                // Worked example: 3 bound items (5 children) shrinking to 2 gives
	                // removeViews(3, 2), which removes the divider at index 3 and the item at
	                // index 4, leaving 3 children.
	                removeViews(iAdapterCount * 2 - 1, -iAddItemCount * 2);
	                iHaveItemCount=iAdapterCount;
	
	            } catch (Exception ex) {
	                ex.printStackTrace();
	                removeAllViews();
	                iHaveItemCount = 0;
	                // On any inconsistency the list is rebuilt from nothing: every item is
	                // re-added as new, each with a fresh click handler.
	                iAddItemCount = baseAdapter.getCount();
	            }
	        }
	
	        // iAddItemCount>=0
	        for (int i = 0; i < iHaveItemCount; i++) {
	            //update中原有的不动
	            baseAdapter.getView(i, getChildAt(i * 2), this);
	        }
	        if (iAddItemCount > 0) {
	            //update中增加
	            for (int i = iHaveItemCount; i < iAdapterCount; i++) {
	
	                // A divider is added before each item except the first, which keeps the child
	                // count odd and the position math in the click handler correct.
	                if (i > 0) {
	                    //update中增加bar
	                    addView(getDivider());
	                }
	                //update中增加view
	                View itemView = baseAdapter.getView(i, null, this);
	                // Only views created here get a click handler. Views rebound in place keep the
	                // handler they already had.
	                SetOnItemClick(itemView);
	                addView(itemView);
	            }
	
	        }
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		iEnter=0;
    	}
    }
}
