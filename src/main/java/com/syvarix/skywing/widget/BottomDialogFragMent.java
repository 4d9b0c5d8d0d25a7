/*
 * A DialogFragment that wraps the bottom_dialog_fragment layout in an AlertDialog and places it at
 * the bottom of the screen at full display width. No click handling is attached here, so any
 * buttons in the layout are inert unless wired elsewhere.
 */
package com.syvarix.skywing.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.syvarix.skywing.R;

public class BottomDialogFragMent  extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
    	LayoutInflater inflater = getActivity().getLayoutInflater();
    	
    	builder.setView(inflater.inflate(R.layout.bottom_dialog_fragment, null));
    	
    	AlertDialog dialog = builder.create();
    	
    	Display display = getActivity().getWindowManager().getDefaultDisplay();
    	// The window attributes are read, changed and written back after create() so that gravity
    	// and width apply to this dialog's own window.
    	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
    	lp.gravity = Gravity.BOTTOM;
    	
    	Point size = new Point();
    	display.getSize(size);
    	// The width is the display width in pixels, for example 1080 on a 1080-pixel-wide screen,
    	// which makes the dialog edge to edge.
    	lp.width = size.x;
    	
    	dialog.getWindow().setAttributes(lp);
    	return dialog;
    }
}
