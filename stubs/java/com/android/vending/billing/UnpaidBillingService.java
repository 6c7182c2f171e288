/*
 * Stand-in for the Play store's in-app billing service (a billing service that is not rebuilt).
 * It answers unpaid: nothing is owned, nothing is offered and nothing can be bought. A buy intent
 * opens the store's purchase flow (PurchaseFlow), which ends with nothing bought. Only code among
 * the tests (this package's owned list) can make it answer paid.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class UnpaidBillingService extends Service {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** Product ids owned; empty in the program. */
    static final List<String> owned = new ArrayList<>();

    private final Store store = new Store(this);

    @Override
    public IBinder onBind(Intent intent) {
        return store;
    }

    public static class Store extends IInAppBillingService.Stub {

        private final Context context;

        public Store(Context context) {
            this.context = context;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent flow = new Intent(context, PurchaseFlow.class);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }
    }

    /**
     * The store's purchase flow: no payment can be made on this machine, so it ends as a flow ends
     * with nothing bought (RESULT_CANCELED, billing unavailable).
     */
    public static class PurchaseFlow extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE));
            finish();
        }
    }
}
