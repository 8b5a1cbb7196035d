/*
 * Shows the page named by the "url" argument in a WebView and exposes a javaBridge object to its
 * JavaScript. A page calls jbExecuteAction, which hands the work to the WebView's Handler; that
 * step starts a worker thread, runs WebJavaBridge.runJavaBridgeAction, and sends the result back
 * by calling the page's callback function. Device events reach the page through the function name
 * stored by setEventFunction. All Java-to-page traffic goes through sendJavaScript, which runs the
 * code as a javascript: URL on the UI thread.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewFragment extends Fragment implements WebJavaBridge.OnJavaBridgeListener
{
	/**
	 * Created once and kept across view recreation; onDestroyView only detaches it, so the same
	 * page state is returned again.
	 */
	WebView webview;
	
	public javaBridge jb = null;	//设备接口
	protected ProgressDialog spinnerDialog = null;
	
	//获取主界面句柄
	protected Activity getKKMain()
	{
		return this.getActivity();
	}
	
	/**
	 * Returns an empty string when there are no arguments or no "url" entry, and loadUrl then does
	 * nothing.
	 */
	private String getUrl() {
		Bundle args = getArguments();
		if(args!=null)
		{
			CharSequence url =  args.getCharSequence("url");
			if(url!=null)
				return url.toString();
		}
		return "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		
		final Activity kkmain = this.getKKMain();
		LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if(webview==null)
		{
			webview = new WebView(kkmain);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setBuiltInZoomControls(true);
			
			WebViewClient wvclient = this.new ChildBrowserClient(kkmain);
			webview.setWebViewClient(wvclient);
			webview.setWebChromeClient(this.new ChildChromeClient(kkmain));
			webview.setId(5);
			webview.setInitialScale(0);
			webview.setLayoutParams(wvParams);
			webview.requestFocus();
			webview.requestFocusFromTouch();
			// bindBrowser replaces this instance right away, and the replacement is the one
			// registered with the page.
			jb = new javaBridge(getKKMain(),webview);
			bindBrowser(webview);
			loadUrl(getUrl());
		}
		return webview;
	}
	
	@Override
	public void onDestroyView() {
		if (webview != null) {
	        // A View can have only one parent, so it is detached here; otherwise adding the reused
	        // WebView to a new container would throw IllegalStateException.
	        ViewGroup parentViewGroup = (ViewGroup)(webview.getParent());
	        if (parentViewGroup != null) {
	            parentViewGroup.removeView(webview);
	        }
	    }
		super.onDestroyView();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState); 
        // Without this call onCreateOptionsMenu is not invoked and the refresh item never appears.
        setHasOptionsMenu(true); 
	}
	
	/**
	 * Any open dialog is dismissed first so that only one is shown at a time. The dialog is
	 * indeterminate and cancelable, and cancelling clears the field so spinnerStop skips it.
	 */
	public void spinnerStart(String title, String message) {
        if (spinnerDialog != null) {
            spinnerDialog.dismiss();
            spinnerDialog = null;
        }

        final WebviewFragment fragment = this;
        
        spinnerDialog = ProgressDialog.show(this.getActivity(), title , message, true, true,
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    fragment.spinnerDialog = null;
                }
        });
    }

    public void spinnerStop() {
        if (spinnerDialog != null) {
            spinnerDialog.dismiss();
            spinnerDialog = null;
        }
    }
    
    public class ChildBrowserClient extends WebViewClient {
        private Activity ctx;

        public ChildBrowserClient(Activity mContext) {
            this.ctx = mContext;
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	System.out.println(String.format("onPageStarted(%s)",url));
            super.onPageStarted(view, url, favicon);
        }
        
        public void onPageFinished(WebView view, String url) {
            
        	// Each finished page stops the spinner and receives deviceInfo again, because a new
        	// page starts without the global set earlier.
        	WebviewFragment.this.spinnerStop();
            System.out.println(String.format("onPageFinished : %s",url));
            if(WebviewFragment.this.jb!=null)
    			WebviewFragment.this.sendJavaScript(String.format("deviceInfo=%s;",WebviewFragment.this.jb.getDeviceInfo()));
            super.onPageFinished(view, url);
        }
        
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	System.out.println(String.format("onReceivedError(%d,%s,%s)",errorCode,description,failingUrl));
        }
        
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
        	super.onScaleChanged(view, oldScale, newScale);
        }
        
        /**
         * Returning true drops the navigation. A link is followed only when its scheme and
         * authority both equal those of the fragment's url, for example same scheme with host a
         * against host b is dropped.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println(String.format("shouldOverrideUrlLoading(%s)",url));
            // pages reach javaBridge, so a link off the site of the fragment's url is not followed
            Uri to = Uri.parse(url), own = Uri.parse(WebviewFragment.this.getUrl());
            if(!TextUtils.equals(to.getScheme(),own.getScheme()) || !TextUtils.equals(to.getAuthority(),own.getAuthority()))
                return true;
            return super.shouldOverrideUrlLoading(view, url);
        }
	}
    
    public class ChildChromeClient extends WebChromeClient {

        private Activity ctx;

        public ChildChromeClient(Activity mContext) {
        	this.ctx = mContext;
        }
	}
    
    /**
     * Does nothing without an attached Activity or with a null or empty url; otherwise the spinner
     * and the load both run on the UI thread.
     */
    public void loadUrl(String url)
    {
    	Activity me = getKKMain();
		if(me!=null)
		{
			if(url!=null && !url.isEmpty())
			{
				me.runOnUiThread(new Runnable(){
					public void run() {
						String loading = "请稍后,正在加载...";
						if(loading!=null)
						{
							String title="",message="正在加载...";
							if(loading.length()>0)
							{
								// The loading text splits at its first comma: "请稍后,正在加载..." has a
								// comma at index 3, giving title "请稍后" and message "正在加载...". A
								// comma at index 0 or no comma leaves the whole text as the
								// message.
								int comma = loading.indexOf(',');
								if(comma>0)
								{
									title  = loading.substring(0,comma);
									message = loading.substring(comma+1);
								}else{
									message  = loading;
								}
							}
							WebviewFragment.this.spinnerStart(title, message);
						}
						
						Runnable run = new Runnable() {
				    		public void run()
				    		{
				    			try {
				    				synchronized(this){wait(30000);}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
				    		}
				    	};
				    	
						Thread thread = new Thread(run);
						thread.start();
						WebviewFragment.this.webview.loadUrl(url);
					}
				});
			}
		}
    }
    
    /**
     * Adds a refresh item that shows the spinner and reloads the page; onPageFinished dismisses
     * the spinner afterwards.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	MenuItem m = menu.add("刷新");
    	m.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem paramAnonymousMenuItem) {
				WebviewFragment.this.spinnerStart("请稍后", "正在载入...");
				if(WebviewFragment.this.jb!=null)
					WebviewFragment.this.jb.setEventFunction("");
				WebviewFragment.this.webview.reload();
				return true;
			}
    	});
    }
    
    /**
     * Sets deviceInfo on the page and registers the bridge under the name "javaBridge", so page
     * scripts call javaBridge.jbExecuteAction and the other annotated methods.
     */
    private void bindBrowser(WebView appView) {
		jb = new javaBridge(getKKMain(),appView);
		//设置默认值
		sendJavaScript(String.format("deviceInfo=%s;",jb.getDeviceInfo()));
		appView.addJavascriptInterface(jb, "javaBridge");
	}

    @Override
	public void onDeviceEvent(int _code, String args) {
		// The event code becomes uppercase hex without a prefix, so 0x6000 becomes '6000' and
		// 0x10001 becomes '10001'.
		String code = String.format("%X", _code);
		if(jb==null)
			jb = new javaBridge(getKKMain(),webview);
		if(jb.mEventFunc!=null){
			String para;
			// A null or empty args becomes "{}"; any other text is inserted unquoted, so it must
			// be a JavaScript expression.
			if(args==null || args.equals(""))
				para = "{}";
			else
				para = args;
			//true,eventCode,EventParam
			sendJavaScript(String.format("%s(true,'%s',%s);", jb.mEventFunc,code,para));
		}else{
			System.out.printf("Device Event has no func:%s\r\n",args);
		}
	}

    @Override
	public void onSendJavaScript(String jscode) {
		this.sendJavaScript(jscode);
	}

	/**
	 * Line breaks are removed because the code runs as one javascript: URL. jscode must not be
	 * null. Callers may use any thread, since the load is moved to the UI thread and skipped when
	 * the fragment has no Activity or WebView.
	 */
	public void sendJavaScript(String jscode)
	{
		jscode = jscode.replaceAll("\r\n","");
		jscode = jscode.replaceAll("\r","");
		jscode = jscode.replaceAll("\n","");
		System.out.printf("exec js:%s\r\n",jscode);
		final String jsCopy = jscode;
		Activity me = this.getKKMain();
		if(me!=null)
		{
			me.runOnUiThread(new Runnable(){
				public void run() {
					if(webview!=null)
						webview.loadUrl(String.format("javascript:%s", jsCopy));
				}
			});
		}
	}
	
	/**
	 * Implemented by plugin classes that WebJavaBridge loads; the returned object goes straight to
	 * the page callback, and its optional keep key becomes the callback's first argument.
	 */
	public interface OnJavaBridgePlugin
	{
		public abstract JSONObject onExecute(String action,JSONObject args,String callbackId);
	}

	final class javaBridge{
		private static final String LOG_TAG = "javaScriptGap";
		/**
		 * A Handler built without a Looper binds to the constructing thread's looper. Bridge
		 * methods run on a WebView background thread, so their posts move the work to that looper.
		 */
		private Handler mHandler = new Handler();
		private Context mCtx= null;
		private WebView mAppView = null;
		
		private String mEventFunc = null;

		public javaBridge(Context ctx,WebView appView)
		{
			mCtx = ctx;
			mAppView = appView;
		}
		
		/**
		 * args must be JSON object text. The plugin runs on a new thread so the handler's thread
		 * is not blocked. The page then gets callbackId(keep, result): with "keep":"true" the call
		 * becomes cb(true,{...}), and a missing keep becomes false.
		 */
		@JavascriptInterface
		public void jbExecuteAction(final String _class,final String action,final String args,final String callbackId)
		{
			mHandler.post(new Runnable(){
				public void run()
				{
					Runnable run = new Runnable() {
			    		public void run()
			    		{
			    			try {
			    				JSONObject obj = new JSONObject(args);
			    				System.out.printf("调用jbExecuteAction(%s,%s,%s)\r\n",action,obj.toString(),callbackId);
			    				JSONObject result = WebJavaBridge.runJavaBridgeAction((Activity)mCtx,_class, action, obj, callbackId);
			    				String keep = result.optString("keep");
			    				if(keep.isEmpty())
			    					keep = "false";
			    				sendJavaScript(String.format("%s(%s,%s);",callbackId,keep,result.toString()));
			    			} catch (JSONException e) {
								e.printStackTrace();
								// A parse or JSON error still calls the callback, with false and
								// the error text inside double quotes.
								sendJavaScript(String.format("%s(false,{success:false,message:\"%s\"});",callbackId,e.getLocalizedMessage(),args));
							}
			    		}
			    	};  
			    	
			    	Thread thread = new Thread(run);  
			    	thread.start(); 
				}
			});
		}

		@JavascriptInterface
		public void openUrl(String _url,boolean _keep,String _callbackId)
		{
			getKKMain();
			mHandler.post(new Runnable(){
				public void run() {
					new JSONObject();
				}
			});
		}

		/*
		 * 获取设备信息
		 */
		@JavascriptInterface
		public String getDeviceInfo()
		{
			JSONObject  result = new JSONObject();
			String version = "1.0";
			String uuid;
			if(mCtx==null)
				uuid = "";
			else
				uuid = Settings.Secure.getString(mCtx.getContentResolver(), "android_id");
			try {
				result.put("version", version);
				result.put("uuid", uuid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			System.out.printf("%s\r\n",result.toString());
			return result.toString();
		}
		
		/**
		 * Stores the name of the page function that onDeviceEvent calls, as fn(true,'code',args).
		 * The assignment runs on the handler's thread.
		 */
		@JavascriptInterface
		public void setEventFunction(String event) {
			mHandler.post(new Runnable(){
				public void run()
				{
					mEventFunc = event;
				}
			});
		}
	}
}
