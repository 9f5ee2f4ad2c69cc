package com.teldelin.blockscreen;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.teldelin.safebrowser.SafeBrowserActivity;

/**
 * Launches the block screen.
 * 
 *
 */
public class BlockScreenLauncher {
	
	public static void hideBlockScreen(Context context) {
	}

	public static void openBlockScreen(Context context) {
		Intent i = new Intent(context,SafeBrowserActivity.class);
		i.putExtra("launched_from_other_browser_block_screen", true);


		try {
			// Any exception from the launch is caught here, so the caller never sees a failure.
			context.startActivity(i);
		}
		catch (Exception e) {
			Toast.makeText(context.getApplicationContext(), "Error: please enable web filtering first.", Toast.LENGTH_LONG).show();
		}

	}
}
