// Stand-in for the Umeng feedback SDK (com.umeng.fb.image): keeps the images picked for a
// feedback message. The b$1 task calls c off the UI thread.
package com.umeng.fb.image;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class b {
	/** Copies the picked image under the name tag; true when it is stored. */
	static boolean c(Context context, Uri uri, String tag) {
		File dir = context.getDir("umeng_fb_images", Context.MODE_PRIVATE);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return false;
			}
			out = new FileOutputStream(new File(dir, tag));
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException | SecurityException e) {
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ignored) {
			}
		}
	}
}
