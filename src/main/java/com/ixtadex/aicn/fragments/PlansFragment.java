/*
 * Builds the plan screen: header, background and drawer selection come from the shared section
 * helpers, then a row of numbered buttons appears when more than one plan is configured, and plan
 * 1 is loaded. Each load runs ImageCache.loadBitmap on a new background thread and passes the
 * bitmap back to the UI thread, where it goes into the single ZoomPanImage field. showPlan reads
 * activity and planImage from fields, so onCreateView must assign both before its first call.
 */
package com.ixtadex.aicn.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtadex.aicn.MainActivity;
import com.ixtadex.aicn.Classes.AnimatedFragment;
import com.ixtadex.aicn.Classes.AppUtils;
import com.ixtadex.aicn.Classes.GlobalPreferences;
import com.ixtadex.aicn.Classes.ImageCache;
import com.ixtadex.aicn.Classes.ViewStyler;
import com.ixtadex.aicn.Classes.ZoomPanImage;
import com.ixtadex.aicn.network.WebServiceClient;
import com.ixtadex.aicn.settings.Section;

import nl.recreatieapps.OasisPuntWest.R;

/**
 * Shows the park plan, zoomable and pannable. With more than one plan a numbered button per plan
 * switches between them.
 */
public class PlansFragment extends AnimatedFragment {
	private RelativeLayout rootView;
	private FragmentActivity activity;
	private ZoomPanImage planImage;

	public static final PlansFragment newInstance() {
		return new PlansFragment();
	}

	/**
	 * Plan images are "plan.jpg?app=<app id>&nr=<plan>"; the cache keys them on the app id
	 * (AppUtils.parseIdFromUrl). ZoomPanImage takes its view size when the bitmap is set and takes
	 * no null bitmap, so a failed load leaves the view as it is and the bitmap waits for layout.
	 */
	private void showPlan(int planNr) {
		// Built fresh on every call, with the plan number from 1 up to the stored plan count; plan
		// 2 gives a url ending in "&nr=2".
		final String url = "plan.jpg?app=" + WebServiceClient.appId + "&nr=" + planNr;
		// Each tap starts its own thread, so quick taps on different buttons can finish in any
		// order, and the plan whose load completes last is the one shown.
		new Thread() {
			@Override
			public void run() {
				final Bitmap bitmap = ImageCache.loadBitmap(activity, url);
				if (bitmap == null)
					return;
				// Views may only be changed on the UI thread, so the loaded bitmap is posted back
				// to it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A width of 0 means the view has not been laid out yet, as on the first
						// load started straight from onCreateView.
						if (planImage.getWidth() > 0) {
							planImage.setImageBitmap(bitmap);
						} else {
							planImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
								@Override
								public void onGlobalLayout() {
									// Removed before the bitmap is set so the listener runs once;
									// otherwise each later layout pass would set the bitmap again.
									planImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
									planImage.setImageBitmap(bitmap);
								}
							});
						}
					}
				});
			}
		}.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_plans, container, false);

		MainActivity.setupHeaderImage(activity, rootView);
		MainActivity.setupBackground(activity, rootView, Section.Plans);

		String title = StartFragment.sectionTitle(activity, Section.Plans);
		MainActivity.setDrawerSelection(activity, title);

		int cornerRadius = AppUtils.dpToPx(activity, getResources().getInteger(R.integer.rounded_corner_radius));
		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.global_alpha, outValue, true);
		float alpha = outValue.getFloat();

		int bgColor = GlobalPreferences.getBackgroundColor(activity);
		int textColor = GlobalPreferences.getTextColor(activity);
		int buttonBgColor = GlobalPreferences.getButtonBackgroundColor(activity);
		int buttonTextColor = GlobalPreferences.getButtonTextColor(activity);

		TextView headerText = (TextView) rootView.findViewById(R.id.fragment_plans_header_text);
		if (headerText != null) {
			headerText.setText(title);
			ViewStyler.applyTopCornerBackground(headerText, bgColor, textColor, cornerRadius, alpha);
		}

		planImage = (ZoomPanImage) rootView.findViewById(R.id.fragment_plans_image);

		int numberOfPlans = GlobalPreferences.getNumberOfPlans(activity);

		LinearLayout buttons = (LinearLayout) rootView.findViewById(R.id.fragment_plans_buttons);
		if (numberOfPlans > 1) {
			// Width 0 with weight 1 shares the row equally, so with 3 plans each button gets a
			// third of the width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			for (int i = 1; i <= numberOfPlans; i++) {
				// Copied to a final local so each click listener keeps its own plan number instead
				// of the loop counter.
				final int planNr = i;
				Button button = new Button(activity);
				button.setLayoutParams(params);
				ViewStyler.styleButton(button, buttonBgColor, buttonTextColor, alpha);
				button.setText(String.valueOf(planNr));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPlan(planNr);
					}
				});
				buttons.addView(button);
			}
		} else {
			// With one plan or none there is nothing to switch between, so the row takes no space.
			buttons.setVisibility(View.GONE);
		}

		// With zero plans nothing is loaded and the image view stays empty.
		if (numberOfPlans > 0)
			showPlan(1);

		return rootView;
	}
}
