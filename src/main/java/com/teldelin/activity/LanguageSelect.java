/*
 * Lets the user choose English or Arabic and stores the choice under COMMAND_LANGUAGE in the
 * private "monitor" preferences file. onCreate reads the stored value to pre-check one radio
 * button. Both buttons' click listeners route to onLanguageOptionClicked, which writes the new
 * value.
 */
package com.teldelin.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;

public class LanguageSelect extends FontActivity {
	String language;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithFont(R.layout.language);
		TextView headingTextView = (TextView) findViewById(R.id.text1);
		FontUtils.applyArabicBoldForPartner(LanguageSelect.this,headingTextView);
		RadioButton englishRadiButton = (RadioButton) findViewById(R.id.languageRadioButtonEnglish);
		RadioButton arabicRadiButton = (RadioButton) findViewById(R.id.languageRadioButtonArabic);
		SharedPreferences preferences = getSharedPreferences("monitor", 0);
		// With nothing stored, the default is ENGLISH. A stored value that matches neither ARABIC
		// nor ENGLISH leaves both buttons as the layout inflated them.
		language = preferences.getString("COMMAND_LANGUAGE","ENGLISH");
		if(language.equalsIgnoreCase("ARABIC")){
			arabicRadiButton.setChecked(true);
			englishRadiButton.setChecked(false);
			}
		if(language.equalsIgnoreCase("ENGLISH")){
			arabicRadiButton.setChecked(false);
			englishRadiButton.setChecked(true);
		}
		
		arabicRadiButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLanguageOptionClicked(v);
					
				}
			});
		
		englishRadiButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onLanguageOptionClicked(v);
						
					}
				});
		
	}

	/**
	 * Writes only when the clicked button is checked after the click, so a click that leaves it
	 * unchecked saves nothing. The view must be a RadioButton or the cast throws.
	 */
	private void onLanguageOptionClicked(View view) {

		// Is the button now checked?
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.languageRadioButtonArabic:
			if (checked)
				saveArabicLanguage();
			break;
		case R.id.languageRadioButtonEnglish:
			if (checked)
				saveEnglishLanguage();
			break;
		}
	}

	private void saveArabicLanguage() {
		SharedPreferences preference = getSharedPreferences("monitor", 0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("COMMAND_LANGUAGE", "ARABIC");

		// commit writes synchronously and returns whether it succeeded; the result is ignored
		// here.
		editor.commit();
	}

	private void saveEnglishLanguage() {
		SharedPreferences preference = getSharedPreferences("monitor", 0);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString("COMMAND_LANGUAGE", "ENGLISH");

		editor.commit();
	}
}
