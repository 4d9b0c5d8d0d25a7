// Stand-in for the Cardboard SDK (com.google.vrtoolkit.cardboard): the activity that shows a
// stereo view.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
	private CardboardView cardboardView;

	public void setCardboardView(CardboardView view) {
		cardboardView = view;
	}
}
