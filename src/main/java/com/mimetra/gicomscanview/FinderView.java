/*
 * Draws the scanner overlay: a dim mask around a scan rectangle chosen by ScanSetting's finder
 * mode, a border drawable, a line sweeping down the rectangle, an optional cross over a found
 * code, and error text. onMeasure stores the view size and lays out the rectangles.
 * getScanImageRect picks the matching crop of the preview image and stores the image-to-view
 * scales that drawFinderCross later uses to place the cross. Redraws are posted every 30 ms while
 * the line moves, and colors are read again from ScanSetting at each draw.
 */
package com.mimetra.gicomscanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

class FinderView extends View {
	private static final long ANIMATION_DELAY = 30L;
	private Drawable scanBorder;
	private Drawable scanLine;
	private int lineHeight;
	private boolean bMoveLine = false;
	private boolean bShowCross = false;
	private Rect topRect = new Rect();
	private Rect bottomRect = new Rect();
	private Rect rightRect = new Rect();
	private Rect leftRect = new Rect();
	private Rect middleRect = new Rect();
	private Rect lineRect= new Rect();
	/**
	 * Preview-image to view scale factors set by getScanImageRect; they stay 1 until it runs, so
	 * drawFinderCross places the cross correctly only after that call.
	 */
	private float wScale = 1;
	private float hScale = 1;
	private Paint finderCrossPaint;
	private Paint finderMaskPaint;
	private Paint errMsgPaint;
	private int finderMaskColor = ScanSetting.getFinderViewMaskColor();
	private int finderCrossColor = ScanSetting.getFinderCrossColor();
	private boolean bShowError = false;
	private String errMsg = null;
	private int measuredWidth;
	private int measuredHeight;
	/**
	 * Mode read at construction; SetFinderMode refreshes it when ScanSetting changes.
	 */
	private int FinderMode = ScanSetting.getFinderViewMode();
	/**
	 * View-space rectangle of the cross, written by drawFinderCross and widened in onDraw.
	 */
	private Rect bdRect=new Rect();
	
	public FinderView(Context context) {
		super(context);
		init(context);
	}

	public FinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public void ShowError(String errMsg) {
		this.errMsg = errMsg;
		// A null message clears the text but posts no redraw, so the text goes away at the next
		// draw.
		if (this.errMsg != null)
			postInvalidateDelayed(ANIMATION_DELAY, middleRect.left,
					middleRect.top, middleRect.right, middleRect.bottom);
	}
	public void SetMoveLine(boolean bEnable) {
		bMoveLine = bEnable;
		// Enabling hides the cross and posts the first frame; onDraw keeps posting while the flag
		// stays set, so disabling ends the loop at the next draw.
		if (bMoveLine) {
			bShowCross = false;
			//每个ANIMATION_DELAY(30ms)刷新
			postInvalidateDelayed(ANIMATION_DELAY, middleRect.left,
					middleRect.top, middleRect.right, middleRect.bottom);
		}
	}

	private void setFinderPaint() {
		// Compared at each draw, so a color change in ScanSetting shows on the next frame; the
		// error text shares the cross color.
		if (finderCrossColor != ScanSetting.getFinderCrossColor()) {
			finderCrossColor = ScanSetting.getFinderCrossColor();
			errMsgPaint.setColor(finderCrossColor);
			finderCrossPaint.setColor(finderCrossColor);
		}
		if (finderMaskColor != ScanSetting.getFinderViewMaskColor()) {
			finderMaskColor = ScanSetting.getFinderViewMaskColor();
			finderMaskPaint.setColor(finderMaskColor);
		}
	}
	
	//修改扫描框
	public void SetFinderMode() {
		// Acts only when the mode has changed: it recomputes the rectangles, moves the camera
		// focus area to match, and redraws.
		if (FinderMode != ScanSetting.getFinderViewMode()) {
			FinderMode = ScanSetting.getFinderViewMode();
			SetFinderRect();
			CameraPreview.setFocusArea();
			//每个ANIMATION_DELAY(30ms)刷新
			postInvalidateDelayed(ANIMATION_DELAY, middleRect.left,
					middleRect.top, middleRect.right, middleRect.bottom);
		}
	}
	
	public synchronized void drawFinderCross(Rect bdRect,int rotation) {
		if(ScanSetting.getShowFinderCross()){
			// Maps a rectangle from preview-image coordinates to view coordinates for the given
			// rotation. For example, at 90 with unit scales and width 1080, (100,200,300,400)
			// becomes (680,100,880,300), because image y runs right to left across the view. Any
			// other rotation keeps the last rectangle but still shows the cross.
			switch(rotation)
			{
			case 0:
				this.bdRect.set((int) (bdRect.left * wScale), (int) (bdRect.top * hScale),
					(int) (bdRect.right * wScale), (int) (bdRect.bottom * hScale));
				break;
			case 90:
				this.bdRect.set(measuredWidth - (int) (bdRect.bottom * wScale), (int) (bdRect.left * hScale),
						measuredWidth - (int) (bdRect.top * wScale), (int) (bdRect.right * hScale));
				break;
			case 180:
				this.bdRect.set(measuredWidth - (int) (bdRect.right * wScale), measuredHeight - (int) (bdRect.bottom * hScale),
						measuredWidth - (int) (bdRect.left * wScale), measuredHeight - (int) (bdRect.top * hScale));
				break;
			case 270:
				this.bdRect.set((int) (bdRect.top * wScale), measuredHeight - (int) (bdRect.right * hScale),
						(int) (bdRect.bottom * wScale), measuredHeight - (int) (bdRect.left * hScale));
				break;
			}
			bShowCross = true;
			//每个ANIMATION_DELAY(30ms)刷新
			postInvalidateDelayed(ANIMATION_DELAY, middleRect.left,
					middleRect.top, middleRect.right, middleRect.bottom);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {		
		super.onDraw(canvas);
		setFinderPaint();
		canvas.drawRect(leftRect, finderMaskPaint);
		canvas.drawRect(topRect, finderMaskPaint);
		canvas.drawRect(rightRect, finderMaskPaint);
		canvas.drawRect(bottomRect, finderMaskPaint);
		if (bShowCross) {
			// Pads the cross to at least 50 px each way so that a tiny code still gets a visible
			// mark; this edits bdRect in place.
			if(bdRect.width()<50)bdRect.right=bdRect.left+50;
			if(bdRect.height()<50)bdRect.bottom=bdRect.top+50;
			canvas.drawLine(bdRect.left, bdRect.top + bdRect.height() / 2, bdRect.right, bdRect.top + bdRect.height() / 2, finderCrossPaint);
			canvas.drawLine(bdRect.left + bdRect.width() / 2, bdRect.top, bdRect.left + bdRect.width() / 2, bdRect.bottom, finderCrossPaint);
		}
		if (errMsg != null) {
			canvas.drawText(errMsg, 0, measuredHeight / 2, errMsgPaint);
		}
		scanBorder.setBounds(middleRect);
		scanBorder.draw(canvas);
		//不断推进lineRect走完middleRect的位置
		if(lineRect.bottom<middleRect.bottom)
		{
			scanLine.setBounds(lineRect);
			lineRect.top+=lineHeight*2;
			lineRect.bottom+=lineHeight*2;
		}
		else {
			//return to header
			lineRect.set(middleRect);
			lineRect.bottom=lineRect.top+lineHeight;
			scanLine.setBounds(lineRect);
		}
		scanLine.draw(canvas);
		
		if (bMoveLine) {
			postInvalidateDelayed(ANIMATION_DELAY, middleRect.left, middleRect.top, middleRect.right, middleRect.bottom);	
		}
	}
	private void init(Context context) {
		scanBorder = context.getResources().getDrawable(R.drawable.scan_border);
		scanLine = context.getResources().getDrawable(R.drawable.scan_line);
		finderCrossPaint = new Paint(Paint.DITHER_FLAG);//定义画笔(防抖动模式)
		finderCrossPaint.setStyle(Paint.Style.STROKE);
		finderCrossPaint.setStrokeWidth(5);
		finderCrossPaint.setColor(finderCrossColor);
		
		finderMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//定义画笔(抗锯齿模式)
		finderMaskPaint.setColor(finderMaskColor);

		errMsgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//定义画笔(抗锯齿模式)
		errMsgPaint.setColor(finderCrossColor);
		errMsgPaint.setTextSize(24);
		
		bdRect.set(0, 0, 0, 0);
		// This 6 px height also sets the sweep step in onDraw.
		lineHeight=6;
		
	}
	//指定的扫描区域(预览图片大小w,h 布局窗口大小measured)
	public Rect getScanImageRect(int w, int h, int rotation) {
		Rect rect = new Rect();
		
		// At rotation 90 or 270 the image is turned, so image height maps to view width. For
		// example, mode 1 on a 1920x1080 image returns (480,270,1440,810).
		if(rotation==90||rotation==270)
		{
			wScale = (float) measuredWidth / h;
			hScale = (float) measuredHeight / w;
		}else 
		{
			wScale = (float) measuredWidth / w;
			hScale = (float) measuredHeight / h;
		}
		switch (FinderMode) {
		// 全屏找码为默认值
		case 0:
			rect.set(0, 0, w, h);
			break;
		// 屏幕中间一半大小
		case 1:
			rect.set(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
			break;
		// 屏幕中间长带
		case 2:
			// When rotated, the horizontal band on screen is a vertical band in the image, hence
			// w/4..3w/4 at full height.
			if(rotation==90||rotation==270)
			{
				rect.set(w / 4, 0, w * 3 / 4, h);
			}else
				rect.set(0, h / 4, w, h * 3 / 4);
			break;
		case 3:
			if(rotation==90||rotation==270)
			{
				rect.set(w *3/ 8, 0, w *5/ 8, h);
			}else
				rect.set(0, h * 3 / 8, w, h * 5 / 8);
			break;
		// 屏幕中间方框
		case 4:
			if(rotation==90||rotation==270)
			{
				rect.set(w / 5, h / 5, w * 4 / 5, h * 4 / 5);
			}else
				rect.set(w / 5, h * 1 / 5, w * 4 / 5, h * 4 / 5);
			break;
		default:
			rect.set(0, 0, w, h);
			break;
		}
		return rect;
	}
	//布局窗口的绘制区域(measuredWidth&&measuredHeight)
	private void SetFinderRect() {
		// Inset between the mask edge and the border; for example, mode 1 on a 1080x1920 view
		// gives middleRect (275,485,805,1435).
		int rectpad = 5;
		switch (FinderMode) {
		// 全屏找码为默认值
		case 0:
			middleRect.set(rectpad, rectpad, measuredWidth - rectpad,
					measuredHeight - rectpad);
			break;
		// 屏幕中间一半大小
		case 1:
			middleRect.set(measuredWidth / 4 + rectpad, measuredHeight / 4
					+ rectpad, measuredWidth * 3 / 4 - rectpad,
					measuredHeight * 3 / 4 - rectpad);
			break;
		// 屏幕中间长带
		case 2:
			middleRect.set(rectpad, measuredHeight / 4 + rectpad,
					measuredWidth - rectpad, measuredHeight * 3 / 4 - rectpad);
			break;
		case 3:
			middleRect.set(rectpad, measuredHeight *3/ 8 + rectpad,
					measuredWidth - rectpad, measuredHeight *5/ 8 - rectpad);
			break;
		// 屏幕中间方框
		case 4:
			middleRect.set(measuredWidth / 5 + rectpad, measuredHeight * 1 / 5
					+ rectpad, measuredWidth * 4 / 5 - rectpad,
					measuredHeight * 4 / 5 - rectpad);
			break;
		default:
			middleRect.set(rectpad, rectpad, measuredWidth - rectpad,
					measuredHeight - rectpad);
			break;
		}
		
		lineRect.set(
				middleRect.left,
				middleRect.top + middleRect.height() / 2,
				middleRect.right,
				middleRect.top + middleRect.height() / 2+lineHeight);
		// The side masks cover only middleRect's rows, while top and bottom cover the full width,
		// so the four fill the area outside it without overlap.
		leftRect.set(0, middleRect.top, middleRect.left, middleRect.bottom);
		topRect.set(0, 0, measuredWidth, middleRect.top);
		rightRect.set(middleRect.right, middleRect.top, measuredWidth,
				middleRect.bottom);
		bottomRect.set(0, middleRect.bottom, measuredWidth, measuredHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Takes the sizes straight from the measure specs, then lays out the rectangles again for
		// the new size.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		SetFinderRect();
		System.out.println(String.format(
				"finderview onMeasure measuredWidth=%d measuredHeight=%d",
				measuredWidth, measuredHeight));
	}

}
