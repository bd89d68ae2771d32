/*
 * Sets up shared library state once at startup. It keeps the given context, initializes
 * RuntimeTools and ImageManager, and creates a five-thread pool that it tries to install as
 * AsyncTask's default executor through reflection. getAppContext and getExecutor need init to have
 * run first.
 */
package com.ll.library;

import android.content.Context;

import com.ll.library.module.ImageManager;
import com.ll.library.runtime.RuntimeTools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LibraryInit {

	private static Context ctx;
	private static final int THREAD_POOL_COUNT = 5;
	private static ExecutorService executor;

	/**
	 * 1、注入RuntimeTools类
	 * 2、初始化线程池，并将它注入到AsyncTask中
	 * 3、初始化ImageManager
	 * @param context
	 */
	public static void init(Context context) {
		ctx = context;
		RuntimeTools.Init(ctx);
		// The pool must exist before setDefaultExecutor runs, because that method hands
		// getExecutor() to AsyncTask.
		executor = Executors.newFixedThreadPool(THREAD_POOL_COUNT);
		setDefaultExecutor();
		ImageManager.Init(context);
	}

	public static Context getAppContext(){
		return ctx.getApplicationContext();
	}

	public static void setDefaultExecutor() {
		try {
			Class<?> cls = Class.forName("android.os.AsyncTask");
			Method method_set = cls.getMethod("setDefaultExecutor", Executor.class);
			method_set.setAccessible(true);
			Field f = cls.getField("THREAD_POOL_EXECUTOR");
			f.setAccessible(true);
			method_set.invoke(null, getExecutor());//设置自己的线程池给异步使用

		} catch (Exception e) {
			// If the reflection fails, the error is only printed and AsyncTask keeps its own
			// default executor.
			e.printStackTrace();
		}
	}

	public static Executor getExecutor() {
		return executor;
	}
}
