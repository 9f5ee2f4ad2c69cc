/*
 * Handles a billing-status command. It restarts feature monitoring and saves the whole payload as
 * the billing status whenever it has an "isSub" key. When that payload marks a subscription with a
 * product id and MonitorHelper reported no active subscription, it also sends one purchase to
 * Firebase Analytics and one to Tune. Both receive the same price, category and coupon, all
 * derived from the product id. Tracking errors are swallowed, so the caller never sees them.
 */
package com.teldelin.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teldelin.service.FeatureMonitorService;
import com.teldelin.util.Logger;
import com.teldelin.util.MonitorHelper;
import com.tune.ITune;
import com.tune.Tune;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UpdateBillingCommand implements Command {

    @Override
    public void execute(JSONObject jsonObject, Context context) {
        Logger.log("UpdateBillingCommand", " START :: UpdateBillingCommand.execute(): "+jsonObject.toString());

        Logger.log("UpdateBillingCommand", "UpdateBillingCommand: now need to restart billing status");

        // Monitoring is restarted on every call, even when the payload lacks "isSub" and nothing
        // else below runs.
        FeatureMonitorService.startMonitoring(context);

        // update billing prefs
        SharedPreferences prefs = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Queried before the new status is stored below; the purchase is only tracked when this is
        // false.
        boolean bHasActiveSubscription = MonitorHelper.hasActiveSubscription(context);

        // Without an "isSub" key nothing is stored or tracked. With it, the full JSON text is
        // stored, not just the flag.
        if(jsonObject != null && jsonObject.has("isSub")){

            editor.putString("billingStatus", jsonObject.toString());

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so the status is kept even if tracking later fails.
            editor.apply();

            Logger.log("UpdateBillingCommand", "UpdateBillingCommand: Billing status:  "+jsonObject.toString());

            try{
                //only track the purchase if there is no active subscription yet
                if(!bHasActiveSubscription && jsonObject.getBoolean("isSub") && jsonObject.has("productId")) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    Bundle params = new Bundle();
                    String itemCategory = "subscriptions";
                    String productId = jsonObject.getString("productId");
                    // Any id containing "onetime" is reported under the category "one_time"; all
                    // others stay "subscriptions".
                    if(productId != null && productId.contains("onetime")) {
                        itemCategory = "one_time";
                    }

                    // These defaults apply to ids that match no case: value 3.99 and a
                    // single-space coupon. For example, "single_annual_3499" sets 34.99 and keeps
                    // the space, while "single_annual_3499_10$_off" sets 24.99 and uses the id
                    // itself as the coupon.
                    double itemValue = 3.99;
                    String itemCouponCode = " ";
                    if(productId != null){
                        // The null check above guards this switch, since switching on a null
                        // string throws.
                        switch (productId){
                            case "family_monthly_0799":
                                itemValue = 3.99; itemCouponCode = productId; break;
                            case "family_annual_6999":
                                itemValue = 34.99; itemCouponCode = productId; break;
                            case "single_annual_3499":
                                itemValue = 34.99; break;
                            case "single_annual_3499_10$_off":
                                itemValue = 24.99; itemCouponCode = productId; break;
                            case "single_annual_3499_10percent_off":
                                itemValue = 31.49; itemCouponCode = productId; break;
                            case "single_annual_3499_30percent_off":
                                itemValue = 24.49; itemCouponCode = productId; break;
                            case "family_annual_6999_10percent_off":
                                itemValue = 31.49; itemCouponCode = productId; break;
                            case "family_annual_6999_30percent_off":
                                itemValue = 24.49; itemCouponCode = productId; break;

                            case "single_onetime_alldevice_6995":
                                itemValue = 69.99; break;
                            case "single_onetime_alldevice_6995_10dollar_off":
                                itemValue = 59.99; itemCouponCode = productId; break;
                            case "single_onetime_alldevice_6995_30perent_off":
                                itemValue = 48.99; itemCouponCode = productId; break;
                            case "single_onetime_alldevice_6995_10perent_off":
                                itemValue = 62.99; itemCouponCode = productId; break;

                            case "family_onetime_alldevice_13995":
                                itemValue = 69.99; itemCouponCode = productId; break;

                            case "family_onetime_alldevice_13995_10percent_off":
                                itemValue = 62.99; itemCouponCode = productId; break;

                            case "family_onetime_alldevice_13995_30percent_off":
                                itemValue = 48.99; itemCouponCode = productId; break;


                        }
                    }

                    // These Firebase parameters share the id, category, coupon and value with the
                    // Tune event below, and both report in USD.
                    params.putString("item_id", productId);
                    params.putString("item_category", itemCategory);
                    params.putString("coupon", itemCouponCode);
                    params.putString("source", "server");
                    params.putDouble("value", itemValue);
                    params.putString("currency", "USD");

                    // run firebase analytics
                    mFirebaseAnalytics.logEvent("ecommerce_purchase", params);

                    //TUNE
                    ITune instance = Tune.getInstance();
                    // Tune gets a single item of quantity 1, carrying "server", the category and
                    // the coupon as its three attributes.
                    TuneEventItem tuneEventItem = new TuneEventItem(productId).withQuantity(1)
                            .withAttribute1("server")
                            .withAttribute2(itemCategory)
                            .withAttribute3(itemCouponCode);
                    List<TuneEventItem> tuneEventItemList = new ArrayList<>();
                    tuneEventItemList.add(tuneEventItem);
                    // The event revenue is the same itemValue sent to Firebase, so both services
                    // report the same amount for one purchase.
                    TuneEvent purchaseEvent = new TuneEvent("purchase")
                            .withEventItems(tuneEventItemList)
                            .withRevenue(itemValue)
                            .withCurrencyCode("USD");
                    instance.measureEvent(purchaseEvent);
                } else if(jsonObject.getBoolean("isSub")){
                    // already active or no product id: nothing to track
                } else {
                    // ignore: if user has no subscription
                }
            } catch (Exception e){
                //ignore
            }
        }
    }
}
