/*
 * Shows a full-screen GameView and keeps the application context in a static field, which
 * getContext returns to code without its own context.
 */
package com.torrenix.testapp.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class GameViewActivity extends Activity {
	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(new GameView(this));
	}

	static Context getContext() {
		return context;
	}
}
