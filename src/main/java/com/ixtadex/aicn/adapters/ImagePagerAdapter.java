/*
 * Feeds a ViewPager with one full-bleed ImageView per URL. Each page's view is also its key
 * object, so creation, removal and identity checks all work on that same ImageView.
 */
package com.ixtadex.aicn.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtadex.aicn.Classes.AsyncImageLoader;

public class ImagePagerAdapter extends PagerAdapter {
	
	Activity activity;
	
	private String[] imageUrls;
	
	public ImagePagerAdapter(Activity activity, String[] imageUrls) {
		this.activity = activity;
		this.imageUrls = imageUrls;
	}

	@Override
	public int getCount() {
		return imageUrls.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		ImageView ivSlide = new ImageView(activity);
		ivSlide.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image is loaded through AsyncImageLoader, so the page is added before its picture is
		// set.
		AsyncImageLoader.loadImageInto(activity, ivSlide, imageUrls[position]);
		container.addView(ivSlide, 0);
		return ivSlide;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches by identity because instantiateItem returns the view itself as the key.
		return view == object;
	}

}
