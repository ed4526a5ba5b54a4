/*
 * Fragment base class whose custom transition animations set the shared MainActivity.navigating
 * flag to true when they start and back to false when they end. It also gives subclasses a
 * dp-to-pixel conversion.
 */
package com.ixtadex.aicn.Classes;

import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixtadex.aicn.MainActivity;

public class AnimatedFragment extends android.support.v4.app.Fragment {
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// No custom animation was set, e.g. for fragments restored with their activity.
		if (nextAnim == 0)
			return null;
		Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				MainActivity.navigating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				MainActivity.navigating = false;
			}
		});
		
		return anim;
	}
	
	/**
	 * Scales by the screen's horizontal dpi over the default density of 160, not by the density
	 * bucket. For example, xdpi 320 and value 10 give round(2.0 * 10) = 20 px. The fragment must
	 * be attached, because getActivity() is dereferenced.
	 */
	protected int dpToPx(int value) {
		return Math.round((getActivity().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT) * value);
	}
}
