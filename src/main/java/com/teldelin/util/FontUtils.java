package com.teldelin.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelin.tabletsecurity.R;

import java.util.Locale;

/**
 * Each typeface is loaded from assets on first use and then kept in a static field for the life of
 * the process.
 */
public class FontUtils {

    private static Typeface boldTypeface;
    private static Typeface lightTypeface;
    private static Typeface mediumTypeface;



    public static void applyNeoTechFont(Context context, View rootView) {

        // boldTypeface holds the medium-weight file, not a bold one.
        if (null == boldTypeface) {
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "neo_tech_medium.otf");
        }
        // Apply the font to all the TextViews in the main view
        applyTypefaceWithPadding(rootView, boldTypeface);
    }

    public static void applyArabicLightFont(Context context, View rootView) {
        // mediumTypeface holds the Arabic light file.
        if (null == mediumTypeface) {
            mediumTypeface = Typeface.createFromAsset(context.getAssets(), "helvetica_neue_lt_arabic_light.ttf");
        }

        applyArabicLightTypeface(rootView,mediumTypeface);
    }

    public static void applyArabicBoldFont(Context context, View rootView) {
        // lightTypeface holds the Arabic bold file.
        if (null == lightTypeface) {
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "helvetica_neue_lt_arabic_bold.ttf");
        }


        applyArabicBoldTypeface(rootView,lightTypeface);
    }



    public static void applyArabicLightForPartner(Context context, View rootView) {
        String channelName = context.getResources().getString(R.string.channelName);
        // Acts only when channelName matches this value (ignoring case) and the default locale
        // language is "ar"; otherwise no view is changed.
        if (channelName.equalsIgnoreCase("Mobily")) {
            String language =  Locale.getDefault().getLanguage();
            if (language.equals("ar")) {
                applyArabicLightFont(context,rootView);
            }
        }
    }

    public static void applyArabicBoldForPartner(Context context, View rootView) {
        String channelName = context.getResources().getString(R.string.channelName);
        if (channelName.equalsIgnoreCase("Mobily")) {
            String language =  Locale.getDefault().getLanguage();
            if (language.equals("ar")) {
                applyArabicBoldFont(context,rootView);
            }
        }
    }

    public static void applyPartnerFont(Context context, View rootView) {
        String channelName = context.getResources().getString(R.string.channelName);
        // Both language branches apply the same font, so only the channel check matters. Other
        // channels are left unchanged.
        if (channelName.equalsIgnoreCase("Mobily")) {
            String language =  Locale.getDefault().getLanguage();
            if (language.equals("ar")) {
                applyNeoTechFont(context,rootView);
            } else {
                applyNeoTechFont(context,rootView);
            }
        }
    }


    /*
     * Recursively loop through the views and apply the specified type to
     * them.
     */
    private static void applyTypefaceWithPadding(View v, Typeface face) {
        // If this is a ViewGroup (such as a LinearLayout) then we need to
        // loop through the child views
        if (v instanceof ViewGroup) {
            // Only leaf TextViews (Buttons and EditTexts included) are styled. Padding replaces
            // any layout padding with raw pixels, not dp: 10 left and right, 0 top and bottom.
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypefaceWithPadding(group.getChildAt(i), face);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(face);
            ((TextView) v).setPadding(10,0,10,0);
        }
    }



    /*
     * Recursively loop through the views and apply the specified type to
     * them.
     */
    private static void applyArabicLightTypeface(View v, Typeface face) {
        // If this is a ViewGroup (such as a LinearLayout) then we need to
        // loop through the child views
        if (v instanceof ViewGroup) {
            // Light variant: line spacing multiplier 0.8 and padding of 10 left and right, -12 top
            // and 8 bottom, in pixels.
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyArabicLightTypeface(group.getChildAt(i), face);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(face);
            ((TextView) v).setLineSpacing(0,0.8f);
            ((TextView) v).setPadding(10,-12,10,8);
        }
    }

    /*
     * Recursively loop through the views and apply the specified type to
     * them.
     */
    private static void applyArabicBoldTypeface(View v, Typeface face) {
        // If this is a ViewGroup (such as a LinearLayout) then we need to
        // loop through the child views
        if (v instanceof ViewGroup) {
            // Bold variant: line spacing multiplier 1 and padding of 10 left and right, -12 top
            // and 2 bottom, in pixels.
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyArabicBoldTypeface(group.getChildAt(i), face);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(face);
            ((TextView) v).setLineSpacing(0,1f);
            ((TextView) v).setPadding(10,-12,10,2);
        }
    }

}
