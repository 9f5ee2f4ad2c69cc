package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.bo.Billing;
import com.teldelin.bo.PurchaseRequest;
import com.teldelin.bo.PurchaseRequestDetails;
import com.teldelin.util.Logger;

import org.json.JSONObject;

public class PurchaseCommand implements Command {

	@Override
	public void execute(JSONObject jsono, Context context) {
		Logger.log("purchase", "UpdatePurchaseCommand.execute(): " +jsono.toString());
		try {
			Gson mapper = new Gson();
			PurchaseRequest purchaseRequest = mapper.fromJson(jsono.toString(), PurchaseRequest.class);	

			PurchaseRequestDetails purchaseDetails = purchaseRequest.getData();
			
			if (purchaseRequest!=null && purchaseDetails!=null && purchaseDetails.getProductId()!=null &&
					purchaseDetails.getProductId().length()>0 && purchaseDetails.getPurchaseState().equalsIgnoreCase("0")) { //Updating as paid
				
				Billing billing = new Billing();
				billing.setIsSub(true);
				billing.setIsNewTrail(false);
				billing.setIsTrail(false);
				billing.setIsTrailExp(false);
				billing.setProductId(purchaseDetails.getProductId());
				billing.setPurchaseTimeMillis(purchaseDetails.getPurchaseTimeMillis());
				
				SharedPreferences billingPref = context.getSharedPreferences("billing", 0);
				SharedPreferences.Editor editor = billingPref.edit();
				editor.putString("billingStatus", mapper.toJson(billing));
				editor.apply();
				Logger.log("purchase", "Billing status is updated:  " +mapper.toJson(billing));

                // Obtain the FirebaseAnalytics instance.
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle eventRequestItem = new Bundle();
				String type = "subscriptions";
                String pid = purchaseDetails.getProductId();
				if(pid!=null && pid.contains("onetime")){
					type = "one_time";
				}
				String coupon = " ";

                double value = 24.49;
				if(pid!=null) {
					switch (pid) {
						case "single_onetime_alldevice_6995":
							value = 69.99;
							break;
						case "single_onetime_alldevice_6995_10perent_off":
							coupon = pid;
							value = 62.99;
							break;
						case "single_onetime_alldevice_6995_30perent_off":
							coupon = pid;
							value = 48.99;
							break;
						case "single_annual_3499":
							value = 34.99;
							break;
						case "single_annual_3499_10$_off":
							coupon = pid;
							value = 24.99;
							break;
						case "single_annual_3499_10percent_off":
							coupon = pid;
							value = 31.49;
							break;
						case "single_onetime_alldevice_6995_10dollar_off":
							coupon = pid;
							value = 59.99;
							break;
						case "single_annual_3499_30percent_off":
							coupon = pid;
							value = 24.49;
							break;
						case "family_monthly_0799":
							coupon = pid;
							value = 3.99;
							break;
						case "family_annual_6999":
							coupon = pid;
							value = 34.99;
							break;
						case "family_annual_6999_10percent_off":
							coupon = pid;
							value = 31.49;
							break;
						case "family_onetime_alldevice_13995":
							coupon = pid;
							value = 69.99;
							break;
						case "family_onetime_alldevice_13995_10percent_off":
							coupon = pid;
							value = 62.99;
							break;
						case "family_onetime_alldevice_13995_30percent_off":
							coupon = pid;
							value = 48.99;
							break;

						case "family_annual_6999_30percent_off":
							coupon = pid;
							value = 24.49;
							break;

						default:
							value = 3.99;
					}
				}
				else{
					value = 3.99;
				}

                eventRequestItem.putString(FirebaseAnalytics.Param.ITEM_ID, pid);
                eventRequestItem.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, type);
                eventRequestItem.putString(FirebaseAnalytics.Param.COUPON, coupon);
                eventRequestItem.putString("source", "non_kid_app");
                eventRequestItem.putDouble(FirebaseAnalytics.Param.VALUE, value);
                eventRequestItem.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
			}
		} catch (Exception ex) {
			Logger.log("purchase", " Exception in UpdatePurchaseCommand.execute(): " +ex.getMessage());
		}

	}
	

}
