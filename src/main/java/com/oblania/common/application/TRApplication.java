package com.oblania.common.application;

import android.app.Application;
import android.content.Context;

/**
 * The application object. It keeps itself in a static field when created, so code without a
 * Context at hand (settings, services) can reach one through getContext().
 */
public class TRApplication extends Application {

	private static TRApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/** The running application; null before onCreate. */
	public static Context getContext() {
		return instance;
	}
}
