/*
 * Shows a purchase dialog where the user picks one of six tablet plans, optionally enters a
 * voucher code, and hands the resulting product ID to the hosting activity through
 * PurchaseListener. At creation, the stored registration time and the current time decide whether
 * onResume offers the one-time options or the recurring subscriptions. onResume then lays out the
 * options and starts PurchaseLoadTask, which parses the stored purchase list on a background
 * thread. When the task finishes, refreshPurchaseOptions checks and disables owned plans, disables
 * conflicting ones and installs the click listeners. purchase() maps the checked, enabled box and
 * any voucher to a SKU and calls launchPurchase, except on the Mobily channel, where it only logs.
 */
package com.teldelin.activity.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teldelin.activity.feature.HelpFeatureActivity;
import com.teldelin.billing.PurchaseRecord;
import com.teldelin.tabletsecurity.R;
import com.teldelin.util.FontUtils;
import com.teldelin.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment that must be attached to an activity implementing PurchaseListener; its views
 * are bound in onCreateView, and the owned-purchase state is reloaded every time it resumes.
 */
public class PurchaseFragment extends DialogFragment {
	
	/**
	 * Host activity, cast in onAttach; purchase() calls launchPurchase on it, so it must be set
	 * before the purchase button is pressed.
	 */
	private PurchaseListener listener;
	
	/**
	 * Only dismissProgress uses it here: once the purchase list has loaded, a showing dialog is
	 * dismissed and the reference cleared.
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Because this is a field, a SKU chosen in one purchase() call stays set for later calls;
	 * purchase() treats null or empty as no purchasable option chosen.
	 */
	private String selectedSku;
	
	private TextView titleText;	
	
	/**
	 * Each label pairs with the check box of the same plan below; onResume and
	 * refreshPurchaseOptions show or hide a label together with its box.
	 */
	private TextView singleMonthlyText, singleAnnualText, singleOneTimeText, familyOneTimeText, familyMonthlyText, familyAnnualText;
	/**
	 * The six plan choices; refreshPurchaseOptions disables boxes for owned or conflicting plans,
	 * and purchase() only honours a box that is both checked and enabled.
	 */
	private CheckBox singleMonthlyBox, singleAnnualBox, singleOneTimeBox, familyOneTimeBox, familyMonthlyBox, familyAnnualBox;
	private Button helpButton, purchaseButton;
	private EditText voucherInput;
	private CheckBox voucherCheckBox;
	/* Area holding the subscription and one-time purchase options */
	private LinearLayout subscriptionArea;
	/**
	 * Tag of the inflated root view; onStart compares it with "layout-land" and
	 * "layout-sw600dp-land", so every layout variant needs a string tag or the cast and comparison
	 * there fail.
	 */
	private String layoutQualifier;
	
	/**
	 * Rebuilt by PurchaseLoadTask on its background thread and read on the UI thread by
	 * refreshPurchaseOptions once the task has finished.
	 */
	private List<PurchaseRecord> purchases;
	private String voucherCode; // The last voucher code that passed validation
	private boolean registeredBeforeNov2013 = false;
	
	/* Registered early enough to be offered the one-time tablet options */
	private boolean registeredBeforeOct2014 = false;
	
	/* Whether the one-time promotion period has ended */
	private boolean promoPeriodOver = true;
	
	/* Voucher code passed on with the purchase request */
	private String voucherForPurchase = null;
	
	/* Help button for purchase options */
	public void help(View v)
	{
		// Opens HelpFeatureActivity with the purchase help title passed as the "featureName"
		// extra.
		Bundle bundle = new Bundle();
		Resources resources = getResources();
		bundle.putString("featureName",resources.getStringArray(R.array.featurehelpItem)[9]); // 9 represents Purchase operation
		Intent intent = new Intent().setClass(getActivity(), HelpFeatureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/* The fragment communicates purchase requests to the parent activity */
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The cast fails at attach time if the host lacks PurchaseListener, instead of later, when
		// a purchase is launched.
		try {
            listener = (PurchaseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement RequestPurchaseListener");
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        setStyle(STYLE_NO_TITLE, R.style.MyDialogBackground);
        
        // Reads the "monitor" preferences; a missing registration time defaults to 0, which is
        // below both cut-offs, so such an install counts as registered early for both flags.
        SharedPreferences preferences = getActivity().getSharedPreferences("monitor", Activity.MODE_PRIVATE);
        /* Registration and promotion cut-off timestamps, in milliseconds */
        long registrationTime = preferences.getLong("registrationTimeMillis", 0);
        if(registrationTime < 1384121191053L)
        	registeredBeforeNov2013 = true;
        
        if(registrationTime < 1412899200000L)
        	registeredBeforeOct2014 = true;
        
        // Evaluated once, at creation, so an open dialog keeps its promotion state across the
        // cut-off until the fragment is created again.
        if(System.currentTimeMillis() < 1417392000000L)
        	promoPeriodOver = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/* Do not allow the user to dismiss the purchase dialog by touching outside. */
		getDialog().setCanceledOnTouchOutside(false);
		
		View view = inflater.inflate(R.layout.purchase, container, false);
		titleText = (TextView) view.findViewById(R.id.text1);
		
		FontUtils.applyPartnerFont(getActivity(), titleText);
		
		helpButton = (Button) view.findViewById(R.id.help);
		// Both click handlers delegate to public methods that take the clicked view, so help() and
		// purchase() can also be called directly.
		helpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				help(v);
			}
		});
		
		purchaseButton = (Button) view.findViewById(R.id.purchase);
		purchaseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				purchase(v);
			}
		});
		
		FontUtils.applyPartnerFont(getActivity(), purchaseButton);
		
		// Pairing by plan: ipt1 with sub1 (single monthly), ipt2 with sub2 (single annual), ipt3
		// with sub3 (single one-time), ipt4 with sub4 (family one-time), and sub5Text and sub6Text
		// with sub5 and sub6.
		singleMonthlyText = (TextView) view.findViewById(R.id.ipt1);
		singleAnnualText = (TextView) view.findViewById(R.id.ipt2);
		singleOneTimeText = (TextView) view.findViewById(R.id.ipt3);
		
		familyOneTimeText = (TextView) view.findViewById(R.id.ipt4);
		familyMonthlyText = (TextView) view.findViewById(R.id.sub5Text);
		familyAnnualText = (TextView) view.findViewById(R.id.sub6Text);
		
		/* Tablet purchase options */
		singleMonthlyBox = (CheckBox) view.findViewById(R.id.sub1);
		singleAnnualBox = (CheckBox) view.findViewById(R.id.sub2);
		singleOneTimeBox = (CheckBox) view.findViewById(R.id.sub3);
		familyOneTimeBox = (CheckBox) view.findViewById(R.id.sub4);
		familyMonthlyBox = (CheckBox) view.findViewById(R.id.sub5);
		familyAnnualBox = (CheckBox) view.findViewById(R.id.sub6);
		
		LinearLayout oneTimePaymentArea = (LinearLayout) view.findViewById(R.id.oneTimeFeeLayout);
		
		subscriptionArea = (LinearLayout) view.findViewById(R.id.phoneSubsArea);
		voucherInput = (EditText) view.findViewById(R.id.voucherCode);
		voucherCheckBox = (CheckBox) view.findViewById(R.id.purchaseVoucherCheckBox);
		TextView subHeadText = (TextView) view.findViewById(R.id.purchaseSubHeadText);
		
		/* The layout's tag identifies which layout variant was inflated */
		layoutQualifier = (String) view.getTag();
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the option layout and the purchase reload are redone each time
		// the dialog returns to the foreground.
		titleText.setText(R.string.subscribe);

		// The voucher controls are hidden on every resume, yet purchase() still reads the voucher
		// box's checked and enabled state.
		voucherInput.setVisibility(View.GONE);
		voucherCheckBox.setVisibility(View.GONE);
		
		/* One-time tablet options are offered only to early users during the promotion period */
		if(registeredBeforeOct2014 && !promoPeriodOver)
		{
			// Example: with a registration time of 0 and the current time before the promotion
			// cut-off, only the single and family one-time options stay visible and all four
			// recurring plans are hidden.
			subscriptionArea.setVisibility(View.VISIBLE);
			
			singleOneTimeText.setText(getString(R.string.tabletPurchaseDescription));
			familyOneTimeText.setText(getString(R.string.tabletPurchaseDescriptionFamily));
			
			singleOneTimeText.setVisibility(View.VISIBLE);
			familyOneTimeText.setVisibility(View.VISIBLE);
			singleOneTimeBox.setVisibility(View.VISIBLE);
			familyOneTimeBox.setVisibility(View.VISIBLE);
			
			/* Hide auto-renewing subscriptions */
			singleMonthlyText.setVisibility(View.GONE);
			singleAnnualText.setVisibility(View.GONE);
			familyMonthlyText.setVisibility(View.GONE);
			familyAnnualText.setVisibility(View.GONE);
			
			singleMonthlyBox.setVisibility(View.GONE);
			singleAnnualBox.setVisibility(View.GONE);
			familyMonthlyBox.setVisibility(View.GONE);
			familyAnnualBox.setVisibility(View.GONE);
		}
		else
		{
			// Reached when the user registered after the cut-off or the promotion has ended. The
			// one-time pair is hidden here, but refreshPurchaseOptions shows an owned one-time
			// option again.
			subscriptionArea.setVisibility(View.VISIBLE);
			
			/* No one-time payment options */
			singleOneTimeText.setVisibility(View.GONE);
			familyOneTimeText.setVisibility(View.GONE);
			singleOneTimeBox.setVisibility(View.GONE);
			familyOneTimeBox.setVisibility(View.GONE);
			
			subscriptionArea.setVisibility(View.VISIBLE);
			
			singleMonthlyText.setText(getString(R.string.singleMonthlySubTab));
			singleAnnualText.setText(getString(R.string.singleAnnualSubTab));
			familyMonthlyText.setText(getString(R.string.familyMonthlySubTab));
			familyAnnualText.setText(getString(R.string.familyAnnualSubTab));
		}
		
		/* Load pre-existing purchases made, if any.
		 * Do asynchronous mode, to enable graying out the options.
		 */
		PurchaseLoadTask purchaseLoadTask = new PurchaseLoadTask();
		// The task's onPostExecute calls refreshPurchaseOptions, so owned plans are only marked
		// after the stored list has been parsed; until then every box is unchecked as last left.
		purchaseLoadTask.execute();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
		// getDialog() is null when the fragment is not shown as a dialog, and then no window
		// sizing applies.
		if (getDialog() == null)
	        return;
	   
		DisplayMetrics metrics = new DisplayMetrics();
		int dialogWidth, dialogHeight;
	    // The metrics are read on each start, so the size follows the current orientation and
	    // screen.
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    /* Size the dialog relative to the screen, depending on the inflated layout variant */
	    if(layoutQualifier.equalsIgnoreCase("layout-land"))
	    {
	    	// Phone landscape uses 90% both ways: a 1920 by 1080 screen gives 1728 by 972.
	    	dialogWidth = (int) ((float) metrics.widthPixels * 0.9F);
		    dialogHeight = (int) ((float) metrics.heightPixels * 0.9F);
		    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	    }
	    else if(layoutQualifier.equalsIgnoreCase("layout-sw600dp-land"))
	    {
	    	// Large-screen landscape narrows the width to 80%: 2560 by 1600 gives 2048 by 1440.
	    	dialogWidth = (int) ((float) metrics.widthPixels * 0.8F);
		    dialogHeight = (int) ((float) metrics.heightPixels * 0.9F);
		    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	    }
	    else
	    {	
	    	// Any other tag, portrait variants included, uses 70%: 1080 by 1920 gives 756 by 1344.
	    	dialogWidth = (int) ((float) metrics.widthPixels * 0.7F);
		    dialogHeight = (int) ((float) metrics.heightPixels * 0.7F);
		    getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	    }

	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily"))
			return;
	}
	
	public void purchase(View v)
	{
		// This local shadows the voucherCode field; the field is only replaced once a code has
		// been accepted below.
		String voucherCode = "";
		// Starts true, so a voucher passes unless a plan-specific branch below rejects it.
		boolean voucherCodeValid = true;
		
		/* Map the selected option to its SKU */
		if(singleOneTimeBox.isChecked() && singleOneTimeBox.isEnabled())
		{	// Single user one time payment
			selectedSku = "tablet_single_onetime_2998";
		}
		else if(familyOneTimeBox.isChecked() && familyOneTimeBox.isEnabled())
		{
			selectedSku = "tablet_family_onetime_5998";
		}
		else if(singleMonthlyBox.isChecked() && singleMonthlyBox.isEnabled())
		{
			selectedSku = "tablet_single_monthly_0199";
		}
		else if(singleAnnualBox.isChecked() && singleAnnualBox.isEnabled())
		{
			selectedSku = "tablet_single_annual_1499";
		}
		else if(familyMonthlyBox.isChecked() && familyMonthlyBox.isEnabled())
		{
			selectedSku = "tablet_family_monthly_0398";
		}
		else if(familyAnnualBox.isChecked() && familyAnnualBox.isEnabled())
		{	// Family plan
			selectedSku = "tablet_family_annual_2998";
		}
		
		// Codes are upper-cased before matching, so input case does not matter.
		if(voucherCheckBox.isChecked() && voucherCheckBox.isEnabled())
		{
			// An empty field yields an empty code, which no list below accepts, so it is rejected
			// when a single plan is selected but passes for family plans.
			voucherCode = (voucherInput != null && voucherInput.getText().length() > 0) ? voucherInput.getText().toString().toUpperCase() : "";
			
			/* A voucher code replaces the selected SKU with a discounted one */
			if(voucherCode.equals("SCMGX2") || voucherCode.equals("PUXMG2") || voucherCode.equals("PFLMG2") || voucherCode.equals("RSVMG2"))
			{
				// These two code groups replace the SKU whichever box is checked, because they are
				// tested before any plan-specific list.
				selectedSku = "one_time_2499_unmanaged";
			}
			else if(voucherCode.equals("PCMGX8"))
			{
				selectedSku = "one_time_1499_unmanaged";
			}
			else if(singleMonthlyBox.isChecked() && singleMonthlyBox.isEnabled())
			{
				// Example: with the monthly box selected, input "spcm1z" becomes "SPCM1Z", matches
				// here and selects single_monthly_0399. In this list the triple-letter groups
				// match anywhere in the code, whereas the annual and one-time lists require them
				// as a prefix.
				if(voucherCode.equals("MSUB1PC") || voucherCode.equals("MMGSM1") || voucherCode.equals("SPCM1Z") || voucherCode.equals("SPCM1V") || voucherCode.equals("SPCM1G") 
						|| voucherCode.equals("SPCM1H") || voucherCode.equals("SPCM1R") || voucherCode.equals("SPCM1B") || voucherCode.equals("SPCM1J") 
						|| voucherCode.equals("SPCM1P") || voucherCode.equals("PCJF1Z") || voucherCode.equals("PCJF1V") || voucherCode.equals("PCJF1G") 
						|| voucherCode.equals("PCJF1H") || voucherCode.equals("PCJF1R") || voucherCode.equals("PCJF1B") || voucherCode.contains("AAA") 
						|| voucherCode.contains("BBB") || voucherCode.contains("CCC") || voucherCode.contains("DDD") || voucherCode.contains("EEE") 
						|| voucherCode.contains("FFF") || voucherCode.equals("PCJF1J") ||voucherCode.equals("PCJF1P") || voucherCode.equals("PCJF1T")
						|| voucherCode.equals("PCJF1K"))
				{
					selectedSku = "single_monthly_0399";
				}
				else
					voucherCodeValid = false;
			}
			else if(singleAnnualBox.isChecked() && singleAnnualBox.isEnabled())
			{
				// Three tiers map codes to different discounted annual SKUs; the first tier that
				// matches decides.
				if(voucherCode.equals("SPCY1B") || voucherCode.equals("SPCY1J") || voucherCode.equals("SPCY1P") 
						|| voucherCode.equals("PCJF1Z") || voucherCode.equals("PCJF1V") || voucherCode.equals("PCJF1G") 
						|| voucherCode.equals("PCJF1H") || voucherCode.equals("PCJF1R") || voucherCode.equals("PCJF1B") 
						|| voucherCode.startsWith("AAA") || voucherCode.startsWith("BBB") || voucherCode.startsWith("CCC") 
						|| voucherCode.startsWith("DDD") || voucherCode.startsWith("EEE") || voucherCode.startsWith("FFF") 
						|| voucherCode.startsWith("GGG") || voucherCode.startsWith("HHH") || voucherCode.startsWith("MMM")
						|| voucherCode.equals("PCJF1J") ||voucherCode.equals("PCJF1P") || voucherCode.equals("PCJF1T")
						|| voucherCode.equals("PCJF1K"))
				{	// 10% discount
					selectedSku = "single_annual_3499_10percent_off";
				}
				else if(voucherCode.equals("ASUB1PC") || voucherCode.equals("MMGSY1") || voucherCode.equals("SPCY1Z") || voucherCode.equals("SPCY1V"))
				{	// 30% discount
					selectedSku = "single_annual_3499_30percent_off";
				}
				else if(voucherCode.equals("SPCY1G") || voucherCode.equals("SPCY1H") || voucherCode.equals("SPCY1R"))
				{	// 10 dollar discount
					selectedSku = "single_annual_3499_10$_off";
				}
				else
					voucherCodeValid = false;
			}
			else if(singleOneTimeBox.isChecked() && singleOneTimeBox.isEnabled())
			{
				// The same three-tier scheme applies to the single one-time plan, each tier giving
				// its own discounted one-time SKU.
				if(voucherCode.equals("LPCB1B") || voucherCode.equals("LPCB1J") || voucherCode.equals("LPCB1P") 
						|| voucherCode.equals("PCJF1Z") || voucherCode.equals("PCJF1V") || voucherCode.equals("PCJF1G") 
						|| voucherCode.equals("PCJF1H") || voucherCode.equals("PCJF1R") || voucherCode.equals("PCJF1B") 
						|| voucherCode.startsWith("AAA") || voucherCode.startsWith("BBB") || voucherCode.startsWith("CCC") 
						|| voucherCode.startsWith("DDD") || voucherCode.startsWith("EEE") || voucherCode.startsWith("FFF") 
						|| voucherCode.startsWith("GGG") || voucherCode.startsWith("HHH") || voucherCode.startsWith("MMM")
						|| voucherCode.equals("PCJF1J") ||voucherCode.equals("PCJF1P") || voucherCode.equals("PCJF1T")
						|| voucherCode.equals("PCJF1K"))
				{	// 10% discount
					selectedSku = "single_one_time_4999_10percent_off";
				}
				else if(voucherCode.equals("LBUY1PC") || voucherCode.equals("MMGP1") || voucherCode.equals("LPCB1Z") || voucherCode.equals("LPCB1V"))
				{	// 30% discount
					selectedSku = "single_one_time_4999_30percent_off";
				}
				else if(voucherCode.equals("LPCB1G") 
						|| voucherCode.equals("LPCB1H") || voucherCode.equals("LPCB1R"))
				{	// 10 dollar discount
					selectedSku = "single_one_time_4999_10$_off";
				}
				else
					voucherCodeValid = false;
			}
			else
				voucherCodeValid = true;
			
			// A rejected code stops here, before anything is launched; selectedSku may already
			// hold the plain plan SKU chosen above.
			if(!voucherCodeValid)
			{
				Toast.makeText(getActivity(), "Error: The code is invalid.", Toast.LENGTH_LONG).show();
				return;
			}
			else
				this.voucherCode = voucherCode;
		}
		else {
			Logger.log("PurchaseFragment", "Voucher code is not checked");
		}
		
		// The SKU here is either freshly chosen above or left over from an earlier call.
		if(selectedSku != null && selectedSku.length() > 0)
		{	// If some purchase option was pressed
			// For the Mobily channel nothing is launched; only a log line is written.
			if(getResources().getString(R.string.channelName).equalsIgnoreCase("Mobily"))
			{
				Logger.log("PurchaseFragment", "Billing through MObily channel");
			}
			else
			{
				Logger.log("PurchaseFragment", "Billing through Google checkout");
				// Pass on the stored voucher code with the purchase.
				voucherForPurchase = this.voucherCode;
				
				/* One-time options are in-app products, the rest are subscriptions */
				if(singleOneTimeBox.isChecked()
						|| familyOneTimeBox.isChecked())
					listener.launchPurchase(selectedSku, voucherForPurchase, "inapp", 1849);
				else
					listener.launchPurchase(selectedSku, voucherForPurchase, "subs", 1849);
			}
		}
		else if(singleMonthlyBox.isChecked() || singleAnnualBox.isChecked() || singleOneTimeBox.isChecked() || familyOneTimeBox.isChecked() 
				|| familyMonthlyBox.isChecked() || familyAnnualBox.isChecked())
		{
			Toast.makeText(getActivity(), getText(R.string.alreadySubscribed), Toast.LENGTH_LONG).show();
			return;
		}
		else
		{	// No option was pressed
			Toast.makeText(getActivity(), getText(R.string.pleaseChoseItemToPurchase), Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	/**
	 * Does nothing when no dialog is showing; because the reference is cleared, a second call is a
	 * no-op.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Fills purchases from the stored purchase list. The String parameters and result are not
	 * used, and doInBackground returns null.
	 */
	private class PurchaseLoadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			JSONObject jsonObject = new JSONObject();
			Context context = getActivity().getApplicationContext();
			// Reads from the "billing" preferences of the application context.
			SharedPreferences sharedPreferences = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
			
			try {			
				/* Read the stored purchase list */				
				jsonObject = new JSONObject(sharedPreferences.getString("purchaseList", ""));
				/* PurchaseTracker keeps the latest purchase as one object */
				if (!jsonObject.has("purchase") && jsonObject.has("productId"))
					jsonObject = new JSONObject().put("purchase", new JSONArray().put(jsonObject));
			}catch(Exception e)
			{
				// If parsing fails, jsonObject keeps the empty object created above, no "purchase"
				// key is found, and purchases stays empty.
				e.printStackTrace();
			}

			// A new list on each run, so records from an earlier load are not carried over.
			purchases = new ArrayList<PurchaseRecord>();

			Logger.log("PurchaseFragment","PurchaseFrag: get purchase response is:" + jsonObject.toString());

			if(jsonObject.has("purchase"))
			{
				try {
					JSONArray items = jsonObject.getJSONArray("purchase");

					// Each item needs string values for productId and purchaseState; a missing key
					// throws, which ends the loop and keeps only the items added before it.
					for (int i = 0; i < items.length(); i++) {

						PurchaseRecord purchaseRecord = new PurchaseRecord();
						JSONObject jsonObject1 = (JSONObject) items.get(i);

						purchaseRecord.setProductId(jsonObject1.getString("productId"));
						purchaseRecord.setPurchaseState(jsonObject1.getString("purchaseState"));
						
						purchases.add(purchaseRecord);
					}      
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}


		@Override
		protected void onPreExecute() {							
			super.onPreExecute();

		}


		@Override
		protected void onPostExecute(String results) {
			super.onPostExecute(results);

			// onPostExecute runs on the UI thread, which the view changes in
			// refreshPurchaseOptions need.
			refreshPurchaseOptions();
			dismissProgress();
		}
	}
	
	// Refresh list of available items
	private void refreshPurchaseOptions()
	{
		/* Mark already purchased products as checked and disabled */
		singleMonthlyBox.setChecked(false);
		singleAnnualBox.setChecked(false);
		singleOneTimeBox.setChecked(false);
		familyOneTimeBox.setChecked(false);
		familyMonthlyBox.setChecked(false);
		familyAnnualBox.setChecked(false);
		
		PurchaseRecord purchase;
		// A record counts as owned only with purchaseState "0". Branches are tested in order and a
		// record marks at most one box. Example: "tablet_family_annual_2998" fails the monthly
		// tests (no "month"), the single annual test (no "single") and the one-time tests, then
		// matches the family annual branch.
		if(purchases!=null)
			if(purchases.size() > 0)
				for(int i=0 ; i<purchases.size(); i+=1)
				{
					purchase = purchases.get(i);
					if(purchase.getPurchaseState()!=null && purchase.getPurchaseState().equalsIgnoreCase("0") && purchase.getProductId()!=null && purchase.getProductId().contains("month") && purchase.getProductId().contains("tablet") && purchase.getProductId().contains("single"))
					{
						singleMonthlyBox.setEnabled(false);
						singleMonthlyBox.setChecked(true);
					}
					else if(purchase.getPurchaseState()!=null && purchase.getPurchaseState().equalsIgnoreCase("0") && purchase.getProductId()!=null && purchase.getProductId().contains("annual") && purchase.getProductId().contains("tablet") && purchase.getProductId().contains("single"))
					{
						singleAnnualBox.setEnabled(false);
						singleAnnualBox.setChecked(true);
					}
					else if(purchase.getPurchaseState()!=null && purchase.getPurchaseState().equalsIgnoreCase("0") && purchase.getProductId()!=null && (purchase.getProductId().contains("onetime_999") || purchase.getProductId().contains("tablet_onetime_999")))
					{
						singleOneTimeBox.setEnabled(false);
						singleOneTimeBox.setChecked(true);
						singleOneTimeBox.setVisibility(View.VISIBLE);
						singleOneTimeText.setVisibility(View.VISIBLE);
					}
					else if(purchase.getPurchaseState()!=null && purchase.getPurchaseState().equalsIgnoreCase("0") && purchase.getProductId()!=null && (purchase.getProductId().contains("onetime_family_1998") 
							|| purchase.getProductId().contains("tablet_onetime_family_1998")))
					{
						familyOneTimeBox.setEnabled(false);
						familyOneTimeBox.setChecked(true);
						familyOneTimeBox.setVisibility(View.VISIBLE);
						familyOneTimeText.setVisibility(View.VISIBLE);
					}
					else if(purchase.getPurchaseState()!=null && purchase.getPurchaseState().equalsIgnoreCase("0") && purchase.getProductId()!=null && purchase.getProductId().contains("month") && purchase.getProductId().contains("tablet") && purchase.getProductId().contains("family"))
					{
						familyMonthlyBox.setEnabled(false);
						familyMonthlyBox.setChecked(true);
					}
					else if(purchase.getPurchaseState()!=null && purchase.getPurchaseState().equalsIgnoreCase("0") && purchase.getProductId()!=null && purchase.getProductId().contains("annual") && purchase.getProductId().contains("tablet") && purchase.getProductId().contains("family"))
					{
						familyAnnualBox.setEnabled(false);
						familyAnnualBox.setChecked(true);
					}
				}
		
		// Owning one single subscription blocks buying the other; owning both leaves both disabled
		// from the loop above.
		if(singleMonthlyBox.isChecked() && singleAnnualBox.isChecked() == false)
			singleAnnualBox.setEnabled(false);
		if(singleAnnualBox.isChecked() && singleMonthlyBox.isChecked() == false)
			singleMonthlyBox.setEnabled(false);
		// Example: owning family monthly disables single monthly, single annual and family annual,
		// and leaves both one-time boxes as they were.
		if(familyMonthlyBox.isChecked())
		{
			singleMonthlyBox.setEnabled(false);
			singleAnnualBox.setEnabled(false);
			familyAnnualBox.setEnabled(false);
		}
		if(familyAnnualBox.isChecked())
		{
			singleMonthlyBox.setEnabled(false);
			singleAnnualBox.setEnabled(false);
			familyMonthlyBox.setEnabled(false);
		}

		// An owned single one-time plan without the family one blocks the family one-time and the
		// single subscriptions; family subscriptions stay available.
		if(singleOneTimeBox.isChecked() && familyOneTimeBox.isChecked() == false)
		{
			familyOneTimeBox.setEnabled(false);
			
			/* Disable recurring single user payments too */
			singleMonthlyBox.setEnabled(false);
			singleAnnualBox.setEnabled(false);
		}
		// An owned family one-time plan without the single one blocks every other option.
		if(familyOneTimeBox.isChecked() && singleOneTimeBox.isChecked() == false)
		{
			singleOneTimeBox.setEnabled(false);
			
			/* Disable recurring payments for single user too */
			if(singleMonthlyBox.isEnabled()) singleMonthlyBox.setEnabled(false);
			if(singleAnnualBox.isEnabled()) singleAnnualBox.setEnabled(false);
			
			/* And for family too. */
			if(familyMonthlyBox.isEnabled()) familyMonthlyBox.setEnabled(false);
			if(familyAnnualBox.isEnabled()) familyAnnualBox.setEnabled(false);
		}
		
		/* Checking one option unchecks the other enabled options */
		singleMonthlyBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checked = (CheckBox) v;
				if(checked.isChecked())
				{
					if(singleAnnualBox.isEnabled()) singleAnnualBox.setChecked(false);
					if(singleOneTimeBox.isEnabled()) singleOneTimeBox.setChecked(false);
					if(familyOneTimeBox.isEnabled()) familyOneTimeBox.setChecked(false);
					if(familyMonthlyBox.isEnabled()) familyMonthlyBox.setChecked(false);
					if(familyAnnualBox.isEnabled()) familyAnnualBox.setChecked(false);
				}
			}
		});
		singleAnnualBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checked = (CheckBox) v;
				if(checked.isChecked())
				{
					if(singleMonthlyBox.isEnabled()) singleMonthlyBox.setChecked(false);
					if(singleOneTimeBox.isEnabled()) singleOneTimeBox.setChecked(false);
					if(familyOneTimeBox.isEnabled()) familyOneTimeBox.setChecked(false);
					if(familyMonthlyBox.isEnabled()) familyMonthlyBox.setChecked(false);
					if(familyAnnualBox.isEnabled()) familyAnnualBox.setChecked(false);
				}
			}
		});
		singleOneTimeBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checked = (CheckBox) v;
				if(checked.isChecked())
				{
					if(singleMonthlyBox.isEnabled()) singleMonthlyBox.setChecked(false);
					if(singleAnnualBox.isEnabled()) singleAnnualBox.setChecked(false);
					if(familyOneTimeBox.isEnabled()) familyOneTimeBox.setChecked(false);
					if(familyMonthlyBox.isEnabled()) familyMonthlyBox.setChecked(false);
					if(familyAnnualBox.isEnabled()) familyAnnualBox.setChecked(false);
				}
			}
		});
		
		familyOneTimeBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checked = (CheckBox) v;
				if(checked.isChecked())
				{
					if(singleMonthlyBox.isEnabled()) singleMonthlyBox.setChecked(false);
					if(singleAnnualBox.isEnabled()) singleAnnualBox.setChecked(false);
					if(singleOneTimeBox.isEnabled()) singleOneTimeBox.setChecked(false);
					if(familyMonthlyBox.isEnabled()) familyMonthlyBox.setChecked(false);
					if(familyAnnualBox.isEnabled()) familyAnnualBox.setChecked(false);
				}
			}
		});
		
		/* Family subscriptions also remind the user to cancel existing individual subscriptions */
		familyMonthlyBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checked = (CheckBox) v;
				if(checked.isChecked())
				{
					if(singleMonthlyBox.isEnabled()) singleMonthlyBox.setChecked(false);
					if(singleAnnualBox.isEnabled()) singleAnnualBox.setChecked(false);
					if(singleOneTimeBox.isEnabled()) singleOneTimeBox.setChecked(false);
					if(familyOneTimeBox.isEnabled()) familyOneTimeBox.setChecked(false);
					if(familyAnnualBox.isEnabled()) familyAnnualBox.setChecked(false);
					
					// The reminder appears when any single plan is owned, which shows as a box
					// that is both disabled and checked.
					if(singleMonthlyBox.isEnabled() == false && singleMonthlyBox.isChecked()
							|| singleAnnualBox.isEnabled() == false && singleAnnualBox.isChecked()
							|| singleOneTimeBox.isEnabled() == false && singleOneTimeBox.isChecked())
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dontForgetToCancelIndidualSubscriptions), Toast.LENGTH_LONG).show();
				}
			}
		});
		
		familyAnnualBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox checked = (CheckBox) v;
				if(checked.isChecked())
				{
					if(singleMonthlyBox.isEnabled()) singleMonthlyBox.setChecked(false);
					if(singleAnnualBox.isEnabled()) singleAnnualBox.setChecked(false);
					if(singleOneTimeBox.isEnabled()) singleOneTimeBox.setChecked(false);
					if(familyOneTimeBox.isEnabled()) familyOneTimeBox.setChecked(false);
					if(familyMonthlyBox.isEnabled()) familyMonthlyBox.setChecked(false);
					
					// Same owned-single-plan test and reminder as for the family monthly box.
					if(singleMonthlyBox.isEnabled() == false && singleMonthlyBox.isChecked()
							|| singleAnnualBox.isEnabled() == false && singleAnnualBox.isChecked()
							|| singleOneTimeBox.isEnabled() == false && singleOneTimeBox.isChecked())
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.dontForgetToCancelIndidualSubscriptions), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Implemented by the host activity. It receives the chosen SKU, the last accepted voucher code
	 * or null, "inapp" for one-time options or "subs" otherwise, and the request code.
	 */
	public interface PurchaseListener{
		void launchPurchase(String requestItem, String voucherCode, String itemType, int requestCode);
	}
}
