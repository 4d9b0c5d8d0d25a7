/*
 * A PopupWindow that spans the full width of the default display, sizes its height to the content
 * of bottom_dialog_fragment, and dismisses itself from its cancel button. The caller chooses where
 * it is shown, since no position is set here.
 */
package com.syvarix.skywing.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.syvarix.skywing.R;

public class BottomDialog extends PopupWindow {
	
	private View contentView;

	public BottomDialog(Activity activity) {
		 LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
		 contentView = inflater.inflate(R.layout.bottom_dialog_fragment, null);  
		 
		 // The width is the default display's width in pixels, read once when the window is built,
		 // so later rotation does not resize it.
		 int w = activity.getWindowManager().getDefaultDisplay().getWidth();  

		// 设置弹出窗体的View  
        this.setContentView(contentView);  
        // 设置弹出窗体的宽  
        this.setWidth(w);  
        // 设置弹出窗体的高  
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);  
        // 设置弹出窗体可点击  
        this.setFocusable(true);  
        this.setOutsideTouchable(true);  
       
        Button cancelTxt = (Button)contentView.findViewById(R.id.bottom_dialog_cancel);  
        // 取消按钮  
        cancelTxt.setOnClickListener(new View.OnClickListener() {  
            public void onClick(View v) {  
                // 销毁弹出框  
                dismiss();  
            }  
        });  
	}
}
