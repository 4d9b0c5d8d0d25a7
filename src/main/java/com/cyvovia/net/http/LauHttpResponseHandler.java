/*
 * An Android Handler subclass for HTTP responses, adding no members.
 */
package com.cyvovia.net.http;

import android.os.Handler;

public class LauHttpResponseHandler extends Handler{
}
