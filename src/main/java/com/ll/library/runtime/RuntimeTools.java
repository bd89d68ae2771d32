/*
 * Keeps an application context set by Init and answers two questions: is the caller on the main
 * thread, and is a network connected. When no context is passed in, the stored one is used.
 */
package com.ll.library.runtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

/**
 * 运行时工具: 线程判断, 网络状态
 */
public final class RuntimeTools {

	private static Context ctx;

	private RuntimeTools() {
	}

	/**
	 * 由LibraryInit注入应用上下文
	 */
	public static void Init(Context context) {
		// The application context is stored instead of the given one, so an Activity passed here
		// is not held; only when it has none is the given context kept.
		ctx = context == null ? null : context.getApplicationContext();
		if (ctx == null) {
			ctx = context;
		}
	}

	/**
	 * 当前线程是否为主线程
	 */
	public static boolean RunInMainThread(Context context) {
		Looper main = context != null ? context.getMainLooper() : Looper.getMainLooper();
		return Looper.myLooper() == main;
	}

	/**
	 * 是否有可用网络; 无法判断时(无服务或无权限)按可用处理
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			context = ctx;
		}
		if (context == null) {
			return true;
		}
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return true;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			e.printStackTrace();
			return true;
		}
	}
}
