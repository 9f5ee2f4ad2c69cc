/*
 * Base activity whose two helpers call setContentView and then pass the window's decor view to
 * FontUtils, so the font calls reach every view just inflated.
 */
package com.teldelin.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;

public class FontActivity extends Activity {

	public void setContentViewWithNeoTechFont(View view) {
		setContentView(view);
		FontUtils.applyPartnerFont(this, (ViewGroup) this.getWindow().getDecorView());
	}

	public void setContentViewWithFont(int resourceId) {
		setContentView(resourceId);
		FontUtils.applyArabicLightForPartner(this, (ViewGroup)
				this.getWindow().getDecorView());
		// The extra font call on the title bar happens only when the channelName string is
		// "Mobily", in any case; a layout without titleBarAppName is skipped.
		if (getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily")) {
			TextView textView = (TextView) findViewById(R.id.titleBarAppName);
			if (textView != null) {
				FontUtils.applyNeoTechFont(FontActivity.this, textView);
			}
		}

	}

	
}
