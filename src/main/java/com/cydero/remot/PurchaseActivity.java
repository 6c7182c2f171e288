/*
 * Drives the upgrade screen. onCreate requires an account email, then hands the item query to
 * prepareBillingService. The query fetches feature rows and a product from the app's server, looks
 * up the store price for that product, and only then enables the upgrade button. A click starts
 * the store purchase flow with request code 1001. onActivityResult sends the order to the server
 * on a background thread, checks the purchase token, and on success marks the user pro and closes.
 * Work from background threads reaches the UI through the handler h.
 */
package com.cydero.remot;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydero.remot.controller.ApiConnect;
import com.cydero.remot.controller.ErrorUtils;
import com.cydero.remot.controller.HttpConnectionUtils;
import com.cydero.remot.controller.Utils;
import com.cydero.remot.model.ApiCallback;
import com.cydero.remot.model.ConfirmPopupInterface;
import com.cydero.remot.model.GeneralException;
import com.cydero.remot.model.Globals;
import com.cydero.remot.model.IDialogComm;
import com.cydero.remot.model.PurchaseResponse;
import com.cydero.remot.model.PurchaseResponseRow;
import com.cydero.remot.model.Sku;
import com.cydero.remot.ui.AppIcons;
import com.cydero.remot.ui.material.MaterialDrawable;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends BaseActivity {
	
	ViewGroup upgradeButton;
	TextView yearSubtitle;
	TextView yearTitle;
	LinearLayout content;
	TextView trial;
	
	/**
	 * Starts with only an id, set in onCreate. On a server reply it is replaced by the server's
	 * sku, and then its price is overwritten with the store's price.
	 */
	Sku iapSku = new Sku();
	/**
	 * Regenerated on each initPurchase call and sent with the buy request.
	 */
	String payload = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView();
		initLayout();
		
		// Fallback id used until the server reply replaces iapSku.
		iapSku.id = "remote_iap_pro1";
		
		String email = ApplicationContext.getEmail(this);

		// The popup closes the screen on either button. The return also skips billing setup, so
		// the upgrade button never gets a click listener.
		if(email == null || email.trim().length() == 0) {
			showPopupMessage("You need a valid Google account to upgrade", getString(R.string.error), new ConfirmPopupInterface() {
				
				@Override
				public void ok() {
					finish();
				}
				
				public void cancel() {
					super.cancel();
					finish();
				};
			});
			return;
		}
		
		// Dismissed by showIapSkus or by an error path.
		showLoading();
		
		// The dialog opens while loading continues behind it. Agreeing clears the private flag and
		// keeps the screen, and declining closes it.
		if(ApplicationContext.isPrivateUser()) {
			String msg = getString(R.string.privacy_upgrade);
			
			showPopupOkCancel(msg, getString(R.string.information), new IDialogComm() {
				
				@Override
				public boolean ok() {
					ApplicationContext.setPrivateUser(false);
					return true;
				}
				
				@Override
				public boolean cancel() {
					finish();
					return true;
				}
			}, false, getString(R.string.privacy_agree), getString(R.string.privacy_dont_agree), false);
		}
		
		// getAvailableIapItems calls billingService, so the fetch is passed to
		// prepareBillingService rather than run here.
		Runnable iapRunnable = new Runnable() {
			
			@Override
			public void run() {
				getAvailableIapItems();
			}
		};
		
		upgradeButton.setPadding(0, 0, 0, 0);
		// The price is written later into yearSubtitle by showIapSkus.
		yearTitle.setText("UPGRADE - ");
		
		prepareBillingService(iapRunnable);
		
		findViewById(R.id.licenseKey).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToLicenseScreen();
			}
		});
		
		findViewById(R.id.licenseAnymote).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToLicenseAnyMote();
			}
		});
	}
	
	/**
	 * finish removes this screen, so going back from the next one skips it.
	 */
	private void goToLicenseAnyMote() {
		Intent i = new Intent(this, AddIrBlasterActivity.class);
		startActivity(i);
		finish();
	}
	
	private void goToLicenseScreen() {
		Intent i = new Intent(this, LicenseActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Posts the device id, email and listing flags to the server, builds one row per returned
	 * entry, and then asks the billing service for details of the returned sku. Both the server
	 * error and the store failure end in an error popup.
	 */
	private void getAvailableIapItems() {
		
		log("getting available IAP");
		
		TypeReference<PurchaseResponse> typeRef = new TypeReference<PurchaseResponse>() {};
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("udid", ApplicationContext.getUDID());
		params.put("email", ApplicationContext.getEmail(PurchaseActivity.this));
		// If the extra is absent, the map holds a null value for this key.
		params.put("visit_source", getIntent().getStringExtra("visit_source"));
		params.put("listStyle", "true");
		params.put("type", "iap");
		params.put("has_gestures", "true");
		
		ApiConnect.retrieveAndParse(Globals.SUBSCRIPTION_ITEMS, params, typeRef,
				new ApiCallback<PurchaseResponse>() {

					@Override
					public void onError(GeneralException ex) {
						dismissLoading();
						showPopupMessage(
								ErrorUtils.retrieveMessageFromErr(ex),
								getString(R.string.err_title_err), null);
					}

					@Override
					public void onSuccess(final PurchaseResponse resp) {
						
						buildUiRows(resp);
						
						// Replaces the whole sku object, including the id set in onCreate.
						iapSku = resp.iap;
						
						log("iap sku from our serv: " + iapSku.id);
						log("iap price from our serv: " + iapSku.price);
						
						//fetch price from marketplace
						ArrayList<String> skuList = new ArrayList<String> ();
						skuList.add(iapSku.id);
						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
								
						try {
							// Billing API version 3, queried for the "inapp" type with a
							// one-element id list.
							Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
							
							int response = skuDetails.getInt("RESPONSE_CODE");
							
							log("iap response code: " + response);
							
							// Only response code 0 leads to showIapSkus. Other codes are only
							// logged.
							if (response == 0) {
								ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
								log("iap resp list size: " + responseList.size());
								
								// Each entry overwrites the price. With one requested id, the last
								// entry's price is the one shown.
								for (String thisResponse : responseList) {
									log("IAP obj: " + thisResponse);
									JSONObject object = new JSONObject(thisResponse);
									String price = object.getString("price");
									iapSku.price = price;
									
									log("price downloaded: " + iapSku.price);
								}
								
								// showIapSkus touches views, so it runs through h instead of on
								// the callback's thread.
								h.post(new Runnable() {
									
									@Override
									public void run() {
										showIapSkus();
									}
								});
							}
							
						} catch (Exception e) {
							// Reached by a failed remote call, unparsable details, or a detail
							// missing "price".
							e.printStackTrace();
							dismissLoading();
							showPopupMessage(ErrorUtils.retrieveMessageFromErr(new GeneralException(GeneralException.STRANGE_ERROR)),
									getString(R.string.err_title_err), null);
						}
					}
				});
	}
	
	public void buildUiRows(PurchaseResponse resp) {
		for (PurchaseResponseRow row : resp.rows) {
			buildRow(row);
		}
	}
	
	/**
	 * Inflates one purchase_row. Rows with an icon name get a regular font and a glyph. Rows
	 * without one become thin-font headings with no icon.
	 */
	private void buildRow(PurchaseResponseRow rowData) {
		LinearLayout row = (LinearLayout) inflater.inflate(R.layout.purchase_row, null);
		
		TextView icon = (TextView) row.findViewById(R.id.icon);
		TextView text = (TextView) row.findViewById(R.id.text);
		
		text.setText(rowData.text);
		
		if(rowData.icon != null && rowData.icon.length() > 0) {
			text.setTypeface(FONT_REGULAR);
			// A default glyph set first, so it stays if the reflective lookup below fails.
			AppIcons.setIcon(icon, "\uf107");
			
			// the row's icon names a static field of AppIcons
			try {
				Field f = AppIcons.class.getField(rowData.icon);
				// The field is static, so the argument to get is ignored. For an icon of "X", the
				// row shows AppIcons.X's toString.
				AppIcons.setIcon(icon, f.get(rowData.icon).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		} else {
			text.setTypeface(FONT_THIN);
			icon.setVisibility(View.GONE);
			// Top padding of 20 versus 10 on the other sides sets headings apart from the item
			// above.
			text.setPadding(ApplicationContext.toPx(10), ApplicationContext.toPx(20), ApplicationContext.toPx(10), ApplicationContext.toPx(10));
		}
		
		content.addView(row);
	}

	/**
	 * Runs through h after the store price arrives, and is the only place the upgrade button gets
	 * a listener.
	 */
	public void showIapSkus() {
		dismissLoading();
		
		log("price set: " + iapSku.price);
		yearSubtitle.setText(iapSku.price);
		
		upgradeButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads iapSku.id at click time, so it uses the server's id rather than the
				// onCreate fallback.
				initPurchase(iapSku.id);
			}
		});
	}
	
	public void initPurchase(String id) {

		Random rand = new SecureRandom();
		// Produces text such as "0.5", the decimal form of a double in [0, 1).
		payload = "" + rand.nextDouble();

		try {
			Bundle buyIntentBundle = billingService.getBuyIntent(3,
					getPackageName(), id, "inapp", payload);
			// A missing BUY_INTENT or a billing failure lands in the catch, which only prints the
			// exception. No dialog is shown.
			PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
					.getParcelable("BUY_INTENT");
			// Request code 1001 is the value onActivityResult checks.
			startIntentSenderForResult(pendingIntent.getIntentSender(), 1001,
					new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results for other request codes are ignored here.
		if (requestCode == 1001) {

			// Null data is treated as a cancel before the loading view is shown.
			if(data == null) {
				Toast.makeText(this, "Purchase cancelled.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			showLoading();
			
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

			log("purchaseData: " + purchaseData);
			log("response code: " + data.getIntExtra("RESPONSE_CODE", 0));
			
			if (resultCode == RESULT_OK) {

				try {
					JSONObject jo = new JSONObject(purchaseData);
					
					final String orderId = jo.getString("orderId");
					
					final String productId = jo.getString("productId");
					
					final String purchaseToken = jo.getString("purchaseToken");
					
					// Final so the background thread below can capture it.
					final HashMap<String, String> params = new HashMap<String, String>();
					params.put("orderId", orderId);
					params.put("productId", productId);
					params.put("visit_source", getIntent().getStringExtra("visit_source"));
					params.put("purchaseToken", purchaseToken);
					params.put("udid", ApplicationContext.getUDID());
					params.put("email", ApplicationContext.getEmail(PurchaseActivity.this));
					
					// Both server calls run off the UI thread, and their UI effects are posted
					// through h.
					Thread t = new Thread() {
						public void run() {
							
							//add subs
							try {
							    @SuppressWarnings("unused")
								String str = HttpConnectionUtils.doPost(params, Globals.ADD_SUBSCRIPTION);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// verify the purchase token with our server
							try {
								
								// Shadows the outer map, so only the token is sent for the check.
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("token", purchaseToken);
								
			                    String str = HttpConnectionUtils.doPost(params, Globals.IAP_CHECK);
								
			                    try {
									final JSONObject obj = new JSONObject(str);

									// A reply that is not JSON or lacks "status" is caught below
									// and only printed.
									if (obj.getString("status").equals("success")) {
										ApplicationContext.demo = false;
										
										// Stored in preferences so the pro state survives a
										// restart, while the demo flag covers the running process.
										putStringToPreff("permanently_pro", "true");
										
										h.post(new Runnable() {
											
											public void run() {
												dismissLoading();
												
												Toast.makeText(PurchaseActivity.this, "Thank you!", Toast.LENGTH_SHORT).show();
												
												finish();
												return;
											};
										});
										
									} else {
										h.post(new Runnable() {
											
											@Override
											public void run() {
												dismissLoading();
												try {
													// A reply without "message" throws into the catch
													// and shows the generic text.
													String message = obj.getString("message");
													
													// an empty message falls through to the generic error text
													if(message == null || message.trim().length() == 0) {
														message = null;
														message.toString();
													}
													
													showPopupMessage(message, getString(R.string.error), null);
												} catch (Exception e) {
													showPopupMessage("An error occured validating your purchase. If you believe your order was valid, please send us an email at support@remote.example to get activated manually.", getString(R.string.error), null);
												}
											}
										});
									}
									
								} catch(Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					};
					
					t.start();
					
				} catch (JSONException e) {
					// Raised when the purchase data is not JSON or lacks orderId, productId or
					// purchaseToken.
					showPopupMessage("Smart IR Remote could not read the purchase information sent back by Google. Please restart the app and you should automatically be activated. If that doesn't happen, please send us an email at support@remote.example.", getString(R.string.error), null);
					
					e.printStackTrace();
				}
				
			} else {
				// A non-OK result with data present still counts as a cancel.
				dismissLoading();
				Toast.makeText(this, "Purchase cancelled.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void setContentView() {
		setContentView(R.layout.purchase);
	}
	
	/**
	 * Must run after setContentView because it looks up views from the purchase layout. onCreate
	 * later uses these fields.
	 */
	private void initLayout() {
		trial = (TextView) findViewById(R.id.trial);
		upgradeButton = (ViewGroup) findViewById(R.id.yearly);
		content = (LinearLayout) findViewById(R.id.content);
		
		yearTitle = (TextView) findViewById(R.id.yearTitle);
		yearSubtitle = (TextView) findViewById(R.id.yearSubtitle);
		
		yearTitle.setTypeface(tf_bold);
		
		setHasActionBar(true);
		enableActionBarSimple(Utils.ucWords(getResources().getString(R.string.upgrade_title)));
		changeActionBarMenuType(BaseActivity.ACTION_BAR.ARROW_LEFT);
		
		actionBarMenuIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		MaterialDrawable upgradeBg = new MaterialDrawable(this, "r");
		upgradeBg.setTheme(ApplicationContext.getApplicationExecGreen());
		
	    // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    	upgradeButton.setBackgroundDrawable(upgradeBg);
	    } else {
	    	upgradeButton.setBackground(upgradeBg);
	    }
	}
	
	
}
