/*
 * Runs page-requested actions on plugin classes found by name in the com.zaltator.plugins package.
 * runJavaBridgeAction resolves the class from the tag, and pluginManager.getPlugin returns a
 * cached or newly built instance. onPluginExec then hands the action to the instance's
 * OnJavaBridgePlugin.onExecute. Each step starts from a JSON result whose success key is false and
 * keeps it when a step fails.
 */
package com.zaltator.plugins;

import android.app.Activity;
import android.support.v4.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/*JavaBridge:
 * 负责插件的加载，管理，调用
 * 
 */
public class WebJavaBridge {

	public void WebJavaBridge(){

	}

	/**
	 * Keeps the default result unless the wrapped object implements OnJavaBridgePlugin; otherwise
	 * the plugin's returned object replaces it whole, so the plugin must set success itself.
	 */
	static public JSONObject onPluginExec(Object plugin,String action,JSONObject args,String callbackId)
	{
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			if(plugin!=null)
			{
				if(plugin instanceof pluginManager.pluginInfo)
				{
					pluginManager.pluginInfo pi = (pluginManager.pluginInfo)plugin;
					if(pi.plugin instanceof WebviewFragment.OnJavaBridgePlugin) {
						WebviewFragment.OnJavaBridgePlugin jbp = (WebviewFragment.OnJavaBridgePlugin)pi.plugin;
						result = jbp.onExecute(action,args,callbackId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The tag is both the cache key and the simple class name, so tag "Foo" loads
	 * com.zaltator.plugins.Foo. A missing class adds the exception text under the message key.
	 */
	static public JSONObject runJavaBridgeAction(Activity ctx,String tag,String action,JSONObject args,String callbackId)
	{
		JSONObject result = new JSONObject();
		try {
			result.put("success", false);
			try {
				pluginManager.pluginInfo plugin = pluginManager.getPlugin(ctx,tag,Class.forName(String.format("com.zaltator.plugins.%s",tag)));
				if(null!=plugin)
					result = onPluginExec(plugin, action, args, callbackId);
				System.out.printf("Plugin return :%s\r\n",result.toString(2));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				result.put("message", e.getLocalizedMessage());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Holds one process-wide cache shared by every caller; getPlugin is synchronized because calls
	 * arrive on separate worker threads.
	 */
	static class pluginManager
	{
		static class pluginInfo{
			String tag=null;
			Object plugin=null;
			/**
			 * Set after construction and compared by reference to decide whether the cached
			 * instance is reused.
			 */
			Activity ctx=null;
			pluginInfo(String _tag,Object _plugin)
			{
				tag = _tag;
				plugin = _plugin;
			}
		}

		private static ArrayList<pluginInfo> plugins = new ArrayList<pluginInfo>();
		public static synchronized pluginInfo getPlugin(Activity ctx,String tag,Class plugin)
		{
			// Removing and then breaking at once keeps the loop from advancing its iterator after
			// the list changed, which would throw ConcurrentModificationException.
			for(pluginInfo pp : plugins){
				if(pp.tag.equalsIgnoreCase(tag)) {
					// A different Activity drops the old instance, and a new one is built for the
					// caller's Activity.
					if(pp.ctx==ctx)
						return pp;
					plugins.remove(pp);
					break;
				}
			}
			final Class[] classS = { Activity.class };
			final Object[] objS = { ctx };
			pluginInfo pp = null;
			try {
				// The plugin class needs a public constructor taking exactly one Activity;
				// otherwise the error is printed and null is returned.
				Constructor ctor = plugin.getConstructor(classS);
				try {
					Object ret = ctor.newInstance(objS);
					pp = new pluginInfo(tag,ret);
					pp.ctx = ctx;
					plugins.add(pp);
				} catch (java.lang.InstantiationException e) {
					e.printStackTrace();
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Fragment.InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return pp;
		}
	}

	public interface OnJavaBridgeListener
	{
		public abstract void onDeviceEvent(int eventCode, String args);
		public abstract void onSendJavaScript(String jscode);
	}
}
