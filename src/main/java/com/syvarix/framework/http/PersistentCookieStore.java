/*
 * Each operation loads the whole cookie set into a fresh BasicCookieStore, changes it and writes
 * it back as one serialized Cookie array. Methods are synchronized on the instance, so two stores
 * on the same file are not serialized against each other.
 */
package com.syvarix.framework.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvarix.framework.io.SerializeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Cookies kept in the SharedPreferences "CookiePrefsFile", read on every call, so they outlive the
 * process and clearing that file (sign-out) empties every store at once.
 */
public class PersistentCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "CookiePrefsFile";
	private static final String COOKIES = "cookies";

	private final SharedPreferences cookiePrefs;

	public PersistentCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
	}

	private BasicCookieStore load() {
		BasicCookieStore store = new BasicCookieStore();
		// Anything that does not deserialize to a Cookie array yields an empty store.
		Object saved = SerializeHelper.deserialize(cookiePrefs.getString(COOKIES, ""));
		if (saved instanceof Cookie[]) {
			// BasicCookieStore replaces an equal cookie (same name, domain and path) and skips
			// cookies already expired, so expired entries drop out on load.
			store.addCookies((Cookie[]) saved);
		}
		return store;
	}

	private void save(BasicCookieStore store) {
		List<Cookie> cookies = store.getCookies();
		// commit writes synchronously, so the next load, in this or another instance, sees the
		// change.
		cookiePrefs.edit().putString(COOKIES, SerializeHelper.serialize(cookies.toArray(new Cookie[cookies.size()])))
				.commit();
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		BasicCookieStore store = load();
		store.addCookie(cookie);
		save(store);
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(load().getCookies());
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		BasicCookieStore store = load();
		boolean cleared = store.clearExpired(date);
		// Preferences are rewritten only when something was removed.
		if (cleared)
			save(store);
		return cleared;
	}

	@Override
	public synchronized void clear() {
		// Removing the key empties the set for every store reading this file.
		cookiePrefs.edit().remove(COOKIES).commit();
	}
}
