/*
 * Implements OkHttp's Interceptor by returning whatever the rest of the chain produces, so any
 * IOException from proceed reaches the caller.
 */
package com.tk.android.fbsmart.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends each request on unchanged.
 */
public final class RequestInterceptor implements Interceptor {

	@Override
	public Response intercept(Chain chain) throws IOException {
		return chain.proceed(chain.request());
	}
}
