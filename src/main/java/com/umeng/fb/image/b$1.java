/*
 * Runs b.c with the captured context, uri and tag on a background thread; when it returns true, it
 * posts a message with what set to 4 and the tag as obj to FeedbackFragment.c(). The Object-typed
 * overrides only cast and forward to the typed methods.
 */
package com.umeng.fb.image;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;

import com.umeng.fb.fragment.FeedbackFragment;

final class b$1 extends AsyncTask {
	final Context a;
	final String c;
	final Uri b_3;

	b$1(Context context, Uri uri, String tag) {
		this.a = context;
		this.b_3 = uri;
		this.c = tag;
	}

	protected Boolean a(Void as[]) {
		return Boolean.valueOf(b.c(a, b_3, c));
	}

	protected void a(Boolean aBoolean) {
		// A false result posts nothing.
		if (aBoolean.booleanValue()) {
			Message message = new Message();
			message.what = 4;
			message.obj = c;
			FeedbackFragment.c().sendMessage(message);
		}
	}

	@Override
	protected void onPostExecute(Object obj) {
		a((Boolean) obj);
	}

	@Override
	protected Object doInBackground(Object aobj[]) {
		return a((Void[]) aobj);
	}
}
