/*
 * Plays a 500 ms accelerating scale animation on a view, either growing it from nothing to full
 * size or shrinking it to nothing. Both directions pivot on the middle of the view's bottom edge.
 * An optional listener is attached to the scale animation inside an AnimationSet.
 */
package com.mimetra.drugcodemanager.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class ScaleAnimationHelper {
	Context con;
	ScaleAnimation myAnimation_Scale;
	public ScaleAnimationHelper(Context con) {
		this.con = con;
	}

	public void ScaleOutAnimation(View v,Animation.AnimationListener al){
		// Scales from 0 to full size on both axes, pivoting at half the view's width and its full
		// height, which is the middle of the bottom edge.
		myAnimation_Scale = new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1.0f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		// The listener is attached to the inner scale animation rather than the set.
		if(al!=null)
			myAnimation_Scale.setAnimationListener(al);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(myAnimation_Scale);
		// A duration set on the set is pushed to its children, so this 500 ms governs the scale.
		animationSet.setDuration(500);
		v.startAnimation(animationSet);
	}
	public void ScaleInAnimation(View v,Animation.AnimationListener al){
		
		// Mirrors ScaleOutAnimation, running from 1 to 0 around the same pivot.
		myAnimation_Scale = new ScaleAnimation(1f,0f,1f,0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,1.0f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		if(al!=null)
			myAnimation_Scale.setAnimationListener(al);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(myAnimation_Scale);
		animationSet.setDuration(500);
		v.startAnimation(animationSet);
	}
}
