/*
 * Runs the camera preview behind a SurfaceView, with one camera, its parameters and the preview
 * flag held in static fields that every instance shares. The surface callbacks drive the
 * lifecycle: surfaceCreated opens the camera, surfaceChanged sets orientation and display and
 * starts preview when asked, and surfaceDestroyed releases it. Public do* wrappers take a static
 * lock and call private static helpers, which do the camera work, catch its exceptions and return
 * false on failure. A screen on/off receiver pauses and resumes preview, and a polling thread
 * turns keep-screen-on off after a delay set by keepScreenOnDelay.
 */
package com.mimetra.gicomscanview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;

class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
	/**
	 * Counts constructed views; each view copies the count into strCreate and prints it in its log
	 * lines.
	 */
	static int iCreateBase=0;
	/**
	 * Generation counter for camera opens; a view records its number in iCameraOpen so that only
	 * the latest opener releases the shared camera.
	 */
	static int iCameraOpenBase=0; 
	private static Object lockObj=new Object();//同步信号量
	private static Camera mCamera=null;//Camera Object
	public static boolean isPreview=false;//是否在预览
	public static String errMsg=null;
	/**
	 * Last parameter set applied to the camera; the helpers edit and reapply this same object, and
	 * releaseCamera clears it.
	 */
	private static Camera.Parameters saveParameters=null;
	/**
	 * Derived in setCamera from the camera's maximum zoom and kept at least 1.
	 */
	private static int zoom_step=1;
	/**
	 * Set by doStartPreview and cleared by doStopPreview; surfaceChanged and the screen-on
	 * receiver read it to decide whether to start preview again.
	 */
	private boolean needPreview=false;// 是否需要预览
	/**
	 * True after this view opens the camera and cleared by its first release attempt, so repeated
	 * destroy callbacks release at most once.
	 */
	private boolean needRelease=true;//是否需要释放摄像头
	private Camera.PreviewCallback previewCB=null;
	String strCreate="0";int iCameraOpen=0;
	boolean isTaskRun = true;
	BroadcastReceiver screenReceiver=null;
	IntentFilter filter=null;
	long endtime=0;
	Handler mHandler;Context context;

	/**
	 * Polls every 100 ms. An endtime of 0 means no timeout is pending. The view call is posted to
	 * mHandler, which runs on the thread that built the view; it resets endtime to 0 there, so each
	 * timeout turns keep-screen-on off once.
	 */
	Runnable keepScreenOnTask = new Runnable() {
	    @Override
	    public void run() 
	    { 
	      System.out.println("keepScreenOnThread start");
	      while(isTaskRun)
	      {
	    	 try{
	    		 Thread.sleep(100);
	    	 }catch(Exception ex){ex.printStackTrace();}
	         try{
	        	 if(System.currentTimeMillis()>=endtime&&endtime!=0)
	        	 {
	        		 System.out.println("keepScreenOnThread enter do false");
	        		 mHandler.post(new Runnable() {
			             @Override
			             public void run() {
			            	 // Checked again on the view's thread, where keepScreenOnDelay runs, so
			            	 // a delay set after the poller's check stands.
			            	 if(System.currentTimeMillis()<endtime||endtime==0)return;
			            	 endtime=0;
			            	 System.out.println("keepScreenOnThread mHandler do false");
			            	 setKeepScreenOn(false);
			             }
	        		 });
	        	 }
	           }catch(Exception ex){ex.printStackTrace();}
	      }
	      System.out.println("keepScreenOnThread stop");
	    }
	 };
	/**
	 * Started in the constructor; onAttachedToWindow builds a new thread because a finished Java
	 * thread cannot be started again.
	 */
	Thread keepScreenOnThread = new Thread(keepScreenOnTask);
	
	@SuppressWarnings("deprecation")
	public CameraPreview(Context context,Camera.PreviewCallback pCallback) {
		super(context);
		this.context=context;
		iCreateBase+=1;
		strCreate=String.valueOf(iCreateBase);
		previewCB=pCallback;
		getHolder().addCallback(this);
		mHandler=new Handler();
		
		keepScreenOnThread.start();
		//监听亮屏/黑屏广播
		filter = new IntentFilter();  
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		screenReceiver = new BroadcastReceiver() {   
			@Override   public void onReceive(Context context, Intent intent) { 
				System.out.println("BroadcastReceiver onReceive action=" + intent.getAction());
				String action = intent.getAction();       
				// Screen off only pauses preview and leaves needPreview set, so screen on resumes
				// it with the callback given at construction.
				if(Intent.ACTION_SCREEN_ON.equals(action))
				{   
					if(needPreview)startPreview(previewCB);
				}else if(Intent.ACTION_SCREEN_OFF.equals(action))
				{          
					stopPreview();
				}   
			}
		};
		this.context.registerReceiver(screenReceiver, filter);
	}
	
	public int getZoom_step(){
		return zoom_step;
	}
	/**
	 * Keeps the screen on for the given seconds; for example, second=5 sets endtime to now plus
	 * 5000 ms, and the poller switches it off within about 100 ms after that. A later call moves
	 * endtime forward.
	 */
	public void keepScreenOnDelay(int second)
	{
		setKeepScreenOn(true);
		endtime=System.currentTimeMillis()+second*1000;
		System.out.println("new keepSceenOnDelay:"+String.valueOf(endtime));
	}
	@Override  
	protected void onDetachedFromWindow(){  
	  super.onDetachedFromWindow();  
	  // Ends the poller loop once its current sleep finishes.
	  isTaskRun = false;
	  // Unregisters the receiver registered in the constructor or on the last re-attach.
	  if(screenReceiver!=null)context.unregisterReceiver(screenReceiver);
	  System.out.println("onDetachedFromWindow:"+strCreate);
	}  
	@Override
	protected void onAttachedToWindow(){
	  super.onAttachedToWindow();
	  // After a detach, a re-attached view gets a new poller and its receiver back.
	  if(!isTaskRun){
		  isTaskRun = true;
		  keepScreenOnThread = new Thread(keepScreenOnTask);
		  keepScreenOnThread.start();
		  context.registerReceiver(screenReceiver, filter);
	  }
	}
	private boolean doGetCamera()
	{
		synchronized(lockObj)
		{
			// Each open bumps the shared counter; for example, view A opens (A=1) and then view B
			// opens (B=2), so A's later surfaceDestroyed skips the release and B's does it.
			iCameraOpenBase+=1;
			iCameraOpen=iCameraOpenBase;
			needRelease=true;
			return getCamera();
		}
	}
	public boolean doStartPreview()
	{
		synchronized(lockObj){
			// Set before starting, so the request stands even when startPreview fails with no
			// camera, and surfaceChanged or screen on can start it later.
			needPreview=true;
			return startPreview(previewCB);	
		}
	}
	public boolean doStopPreview()
	{
		synchronized(lockObj){
			needPreview=false;
			return stopPreview();	
		}
	}	
	public boolean doSetHolder(SurfaceHolder surfaceHolder,int screenorientation)
	{
		synchronized(lockObj)
		{
			return setHolder(surfaceHolder,screenorientation);	
		}
	}
	public boolean doReleaseCamera()
	{
		synchronized(lockObj)
		{
			if(needRelease)
			{
				needRelease=false;
				// Releases only if no other view opened the camera after this one; otherwise the
				// newer owner keeps it and this returns false.
				if(iCameraOpen==iCameraOpenBase)return releaseCamera();
			}
			return false;
		}
	}
	public boolean doAutoFocus(Camera.AutoFocusCallback autoFocusCB)
	{
		synchronized(lockObj)
		{
			// Returns true whenever a camera exists, but asks for focus only while preview runs;
			// an exception returns false.
			if(mCamera != null)
			try
			{
				if(isPreview)mCamera.autoFocus(autoFocusCB);
				return true;
			}catch(Exception ex){ex.printStackTrace();}
			return false;
		}
	}
	public Camera.Parameters getParameters()
	{
		// Returns the shared cached object without taking the lock; it is null while no camera is
		// open.
		return saveParameters;
	}
	public boolean setParameters(Camera.Parameters parameters)
	{
		synchronized(lockObj)
		{
			if(mCamera != null)
			try{
					mCamera.setParameters(parameters);
					// Cached only after the camera accepts the parameters.
					saveParameters=parameters;
					return true;
			}catch(Exception ex){ex.printStackTrace();}
			return false;
		}
	}
	/**
	 * Returns degrees for setDisplayOrientation: 90 at natural orientation, and each 90-degree
	 * step of display rotation lowers it by 90 modulo 360, with 90 as the fallback.
	 */
	private int getCurrentRotation()
	{
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);  
		int rotation = wm.getDefaultDisplay().getRotation();
		System.out.println(String.format("rotation = %d", rotation));

		switch(rotation)
		{
		case Surface.ROTATION_0:
			return 90;
		case Surface.ROTATION_90:
			return 0;
		case Surface.ROTATION_180:
			return 270;
		case Surface.ROTATION_270:
			return 180;
		}
		return 90;
	}
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		doGetCamera();
		System.out.println("surfaceCreated:"+strCreate);
	}
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
	{
		System.out.println("surfaceChanged:"+strCreate);
		if(surfaceHolder.getSurface()==null)return;//预览无效 
		int orientation=getCurrentRotation();
		doSetHolder(surfaceHolder, orientation);
		// Starts preview after an explicit doStartPreview, or when ScanSetting asks for preview
		// always.
		if(needPreview||ScanSetting.getAlwaysPreview())
		{
			doStartPreview();	
		}
	}
	public void surfaceDestroyed(SurfaceHolder surfaceHolder)
	{
		System.out.println("surfaceDestroyed:"+strCreate);
		doReleaseCamera();
	}
	private static boolean getCamera()
	{
		try{
			// Reuses an open camera, so a second view shares it. A new camera has its parameters
			// read first, then is configured and gets its focus areas, since both helpers edit
			// saveParameters.
			if(mCamera==null)
			{
				mCamera=Camera.open();
				saveParameters=mCamera.getParameters();
				setCamera();
				setFocusArea();
				errMsg=null;
				System.out.println("getCamera new true");
			}else System.out.println("getCamera old true");
			return true;
		}
		catch(Exception ex){mCamera=null;errMsg="摄像头初始化失败";System.out.println("getCamera false:"+ex.toString());}
		return false;
	}
	public static boolean setFocusArea()
	{
		final int MY_DISPLAY_RANGE = 1000;
		try{
			if(mCamera != null)
			{
				// Camera area coordinates span -1000 to 1000 across the frame. Finder modes shrink
				// the area to the scan region: mode 1 gives -500..500 both ways, mode 3 gives full
				// width by -250..250, and mode 0 or any other keeps the whole frame.
				Rect mDisplayRect = new Rect(-MY_DISPLAY_RANGE,-MY_DISPLAY_RANGE,MY_DISPLAY_RANGE,MY_DISPLAY_RANGE);
				switch(ScanSetting.getFinderViewMode())
				{
					case 1:
						mDisplayRect.set(-MY_DISPLAY_RANGE/2,-MY_DISPLAY_RANGE/2,MY_DISPLAY_RANGE/2,MY_DISPLAY_RANGE/2);
						break;
					case 2:
						mDisplayRect.set(-MY_DISPLAY_RANGE,-MY_DISPLAY_RANGE/2,MY_DISPLAY_RANGE,MY_DISPLAY_RANGE/2);
						break;
					case 3:
						mDisplayRect.set(-MY_DISPLAY_RANGE,-MY_DISPLAY_RANGE/4,MY_DISPLAY_RANGE,MY_DISPLAY_RANGE/4);
						break;
					case 4:
						mDisplayRect.set(-MY_DISPLAY_RANGE/2,-MY_DISPLAY_RANGE/4,MY_DISPLAY_RANGE/2,MY_DISPLAY_RANGE/4);
						break;
				}
				ArrayList<Camera.Area> focusArea = new ArrayList<Camera.Area>();
				focusArea.add(new Camera.Area(mDisplayRect, 1000));
				Camera.Parameters parameters = saveParameters;
				if(parameters==null)return false;
				// Each area is applied only where the camera supports at least one; the same
				// region, with weight 1000, drives both focus and metering.
				if (parameters.getMaxNumFocusAreas()>0){parameters.setFocusAreas(focusArea);}
				if (parameters.getMaxNumMeteringAreas()>0) {parameters.setMeteringAreas(focusArea);}
				mCamera.setParameters(parameters);
				saveParameters=parameters; 
				return true;
			}else System.out.println("setFocusArea on mCamera is null");
		}catch(Exception ex){System.out.println("setFocusArea err:"+ex.toString());}
		return false;
	}
	private static boolean setCamera()
	{
		try
		{	
			if(mCamera != null)
			{	
				Camera.Parameters parameters = saveParameters;
				if(parameters==null)return false;
				// Mode 1 takes the last listed preview size and mode 2 the first; any other mode
				// keeps the camera's default.
				switch(ScanSetting.getPreviewSizeMode())
				{
				case 1:
					Camera.Size size = parameters.getSupportedPreviewSizes().get(parameters.getSupportedPreviewSizes().size()-1);
					parameters.setPreviewSize(size.width, size.height);
					break;
				case 2:
					Camera.Size size2 = parameters.getSupportedPreviewSizes().get(0);
					parameters.setPreviewSize(size2.width, size2.height);
					break;
				}
				// For example, maxZoom 99 gives step 3, while maxZoom 20 gives 0, which is raised
				// to 1.
				zoom_step=parameters.getMaxZoom()/30;
				if(zoom_step<1)zoom_step=1;
				if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				mCamera.setParameters(parameters);
				saveParameters=parameters;	
				return true;
			}
		}catch(Exception ex){System.out.println("setCamera Err:"+ex.toString());}
		return false;
	}
	private static boolean setHolder(SurfaceHolder surfaceHolder,int screenorientation)
	{
		try
		{
			// Returns false when there is no camera, for example when opening failed in
			// surfaceCreated.
			if(mCamera != null)
			{
				mCamera.setDisplayOrientation(screenorientation);
				mCamera.setPreviewDisplay(surfaceHolder);
				return true;
			}
		}catch(Exception ex){ex.printStackTrace();}
		return false;
	}
	private static boolean startPreview(Camera.PreviewCallback previewCB)
	{
		try
		{	
			if(mCamera != null)
			{
				// A running preview is stopped with its callback cleared before the new callback
				// goes in, so calling this again swaps callbacks.
				if(isPreview)
				{
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
				mCamera.setPreviewCallback(previewCB); 
				mCamera.startPreview();
				isPreview=true;
				System.out.println("startPreview");
				return true;
			}
		}catch(Exception ex){ex.printStackTrace();}
		return false;
	}
	private static boolean stopPreview()
	{
		try
		{ 
			// Does nothing and returns false unless preview is running; the finally block still
			// clears isPreview.
			if(mCamera != null&&isPreview)
			{
				isPreview=false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();
				Camera.Parameters parameters = saveParameters;
				if(parameters==null)return false;
				try{
				// After stopping, turns the flash off when the camera supports off and it is not
				// already off; an error here leaves the true result unchanged.
				if(parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF)&&
						parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)==false)
				{
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(parameters);
					saveParameters=parameters;
				}}catch(Exception ex){ex.printStackTrace();}
				System.out.println("stopPreview");
				return true;
			}
		}catch(Exception ex){ex.printStackTrace();}
		finally{isPreview=false;}
		return false;
	}
	private static boolean releaseCamera()
	{	
		try
		{
			if(mCamera != null)
			{
				if(isPreview)
				{
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
				}
				mCamera.release();
				return true;
			}
		}catch(Exception ex){ex.printStackTrace();} finally{
			// Static state is reset even when release throws, so the next getCamera opens a fresh
			// camera.
			mCamera = null;
			isPreview = false;
			errMsg=null;
			saveParameters=null;
		}
		return false;
	}

}
