/*
 * Shows a dialog as soon as the activity is created, with its text and link taken from the
 * starting intent's extras. The dialog cannot be dismissed with back or an outside tap, so the
 * activity ends only through a button.
 */
package com.sylefen.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to upgrade: "Upgrade" opens DOWNLOAD_URL, "No" (only when NO_BUTTON_OPTION is
 * true) closes the screen.
 */
public class UpgradeDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(intent.getStringExtra("CUSTOM_MESSAGE"));
		// Without the No button, Upgrade is the only way out of this screen.
		builder.setCancelable(false);
		builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The starter must supply DOWNLOAD_URL; Uri.parse throws on null.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("DOWNLOAD_URL"))));
				finish();
			}
		});
		if (intent.getBooleanExtra("NO_BUTTON_OPTION", false)) {
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		builder.show();
	}
}
