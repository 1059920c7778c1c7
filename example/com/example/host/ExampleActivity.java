package com.example.host;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanviza.LanviZa;

/**
 * The host app's one screen. It starts the SDK against the server it is given; "Check out" makes
 * the SDK's public calls a host app makes while the user works, and "Finish" stops the SDK.
 */
public class ExampleActivity extends Activity {
	public static final String EXTRA_SERVER = "server";
	public static final String EXTRA_APP_TOKEN = "appToken";

	Button checkOutButton;
	Button finishButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The server is set before begin. Both values come from the launching intent and are null
		// when it lacks that extra.
		LanviZa.setServerUrl(getIntent().getStringExtra(EXTRA_SERVER));
		LanviZa.begin(this, getIntent().getStringExtra(EXTRA_APP_TOKEN));

		checkOutButton = new Button(this);
		checkOutButton.setText("Check out");
		// These are the calls a host makes mid-session. The launcher clicks this only once the SDK
		// reports a session URL.
		checkOutButton.setOnClickListener(v -> {
			LanviZa.setCurrentScreen("Checkout");
			LanviZa.addEvent("checkout_tapped");
			LanviZa.setUserId("user-42");
			LanviZa.setAttribute("plan", "pro");
			LanviZa.sendFeedback("Checking out was quick.");
		});
		finishButton = new Button(this);
		finishButton.setText("Finish");
		finishButton.setOnClickListener(v -> {
			// The SDK is stopped before the screen finishes. The launcher then waits for the stop
			// event this produces.
			LanviZa.stop();
			finish();
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(checkOutButton);
		layout.addView(finishButton);
		setContentView(layout);
	}
}
