/*
 * Feeds a ViewPager one ImageView per drawable resource id, with each image set as that view's
 * background. The views are built once in the constructor and reused: instantiateItem adds the
 * cached view and returns it as the page key, and destroyItem removes that same view. The page
 * count always equals the number of ids.
 */
package com.syvarix.skywing.login;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class GuidePageAdapter  extends PagerAdapter {
	private List<View> views = new ArrayList<View>();  
    private Activity activity;  
    private Integer[] imageResIds = new Integer[]{};  
      
	/**
	 * Builds one view per id in array order, so an empty array gives zero pages.
	 */
	public GuidePageAdapter(Activity context, Integer[] ids) {
		this.activity = context;  
        this.imageResIds = ids;  
       
        for(Integer id :imageResIds) { 
        	ImageView view = new ImageView(context);
        	view.setBackgroundResource(id);
        	views.add(view); 
        }  
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager)container).removeView(views.get(position));
	}


	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		return super.getItemPosition(object);
	}

	/**
	 * Returns the view itself as the key, which is why isViewFromObject compares by identity.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		View view = views.get(position);
		((ViewPager)container).addView(view);
		return view;
	}


	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	/**
	 * Returning null saves nothing, and restoreState ignores whatever it is given.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}

}
