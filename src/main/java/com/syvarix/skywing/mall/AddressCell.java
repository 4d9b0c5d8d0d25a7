/*
 * Renders one address row from the cell_address layout: setViews casts the adapter's item to a
 * JSONObject and passes it to bindData.
 */
package com.syvarix.skywing.mall;

import com.alibaba.fastjson.JSONObject;
import com.syvarix.framework.injector.LayoutInjector;
import com.syvarix.framework.widget.ListCellView;
import com.syvarix.skywing.R;

@LayoutInjector(id = R.layout.cell_address)
public class AddressCell extends ListCellView {

	@Override
	public void setViews(Object data) {
		bindData((JSONObject) data);
	}
	
	public void bindData(JSONObject data) {

	}
}
