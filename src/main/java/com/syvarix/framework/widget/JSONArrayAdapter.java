/*
 * Feeds a fastjson JSONArray to an AdapterView. Each new row is a JSONObjectListViewItem created
 * by reflection from the given class, and recycled rows reuse their holder through the view tag.
 * Every row is then filled from the JSONObject at its position. addAll and clear change the
 * backing array without notifying data-set observers.
 */
package com.syvarix.framework.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.injector.Injector;

public class JSONArrayAdapter extends BaseAdapter {
    
    protected JSONArray datas = new JSONArray();
    
    /**
     * Must name a JSONObjectListViewItem subclass with a no-argument constructor, because getView
     * builds it with newInstance and casts the result.
     */
    protected Class<?> view_item_class;
    
    protected Context  ctx;
    
    public JSONArrayAdapter(Context ctx, Class<?> view_item_class){
	this.ctx = ctx;
	this.view_item_class = view_item_class;
    }
    
    @Override
    public int getCount() {
	return datas.size();
    }

    @Override
    public Object getItem(int position) {
	return  datas.get(position);
    }

    @Override
    public long getItemId(int position) {
	// The id is the position itself, so ids shift whenever items are added or cleared.
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	JSONObjectListViewItem item = null;
	if (convertView == null) {
	    try {
		item = (JSONObjectListViewItem) view_item_class.newInstance();
		item.create(ctx);
		convertView = item.getConvertView();
	    } catch (Injector.InjectException e) {
		e.printStackTrace();
	    } catch (InstantiationException e) {
		e.printStackTrace();
	    } catch (IllegalAccessException e) {
		e.printStackTrace();
	    }
	} else {
	    // A recycled row already carries its holder as the view tag, so no new instance is built.
	    item  = (JSONObjectListViewItem) convertView.getTag();
	}
	item.setViews(getJSONObjectItemt(position));	
	return convertView;
    }

    public void addAll(JSONArray array) {
	datas.addAll(array);
    }
    
    public void clear(){
	datas.clear();
    }

    public JSONObject getJSONObjectItemt(int position){
	return datas.getJSONObject(position);	
    }

	/**
	 * Returns the live backing array, so edits made through it change what the adapter shows.
	 */
	public JSONArray getAll() {
		return datas;
	}
}
