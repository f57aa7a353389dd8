/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package com.belnebex.wpchanger;

import android.app.Application;

public class WpChangerApplication extends Application {
	public WpChangerApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
