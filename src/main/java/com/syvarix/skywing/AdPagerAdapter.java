/*
 * A pager adapter for an advert carousel that makes one ImageView per URL when ViewPager asks for
 * a page and loads it through the supplied LazyImageLoader with an ad placeholder. The list is
 * kept by reference, not copied, so getCount follows later changes to it.
 */
package com.syvarix.skywing;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvarix.skywing.util.lazyicon.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AdPagerAdapter extends PagerAdapter {
	private List<String> imageUrls = new ArrayList<String>();
	private Context context;
	private LazyImageLoader imageLoader;
	
	public AdPagerAdapter(Context context, List<String> imageUrls,
								LazyImageLoader theImageLoader) {
		this.imageUrls = imageUrls;
		this.context = context;
		this.imageLoader = theImageLoader;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes notifyDataSetChanged drop and rebuild every page rather than keep
		// existing ones, so new URLs reach pages already on screen.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView mImageView = new ImageView(context);
		container.addView(mImageView);
		imageLoader.displayImageWithDefault(imageUrls.get(position),
				mImageView, R.drawable.ic_ads_default);
		return mImageView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
}
