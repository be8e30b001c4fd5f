/*
 * Shows a pull-to-refresh list of coin packs and sells them through in-app billing, checked by a
 * remote server. onCreate copies USER_INFO.products into mProductInfos and starts billing setup. A
 * worker thread builds the row-name list and attaches the adapter, which draws position 0 with the
 * free-coin layout and position n from product n-1. A tap fetches a purchase key from
 * HerokuManager, and that key becomes the developer payload of the billing flow. A finished
 * purchase is checked against that payload, consumed, then validated on the server, whose coin
 * count is saved to preferences and shown in tvShopCoins.
 */
package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsabex.IABUtil.IabHelper;
import com.dalsabex.IABUtil.IabResult;
import com.dalsabex.IABUtil.Inventory;
import com.dalsabex.IABUtil.Purchase;
import com.dalsabex.IABUtil.SkuDetails;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.lcsky.SVProgressHUD;

public class ActivityShop extends ActionBarActivity {

	private static final String TAG = "Shop";

	protected Application mApplication;
	/**
	 * Billing helper; null after onDestroy, and each billing callback checks that to stop once the
	 * activity is gone.
	 */
	IabHelper mHelper;

	/**
	 * Coin packs copied from USER_INFO.products; the inventory query writes store prices into
	 * these same Product objects, which the adapter reads.
	 */
	ArrayList<Product> mProductInfos;
	/**
	 * Row keys for the list: the promotion title first when there is one, then each product id;
	 * taps are matched back to products by these strings.
	 */
	ArrayList<String> list;
	
	PullToRefreshListView listView;
	StableArrayAdapter adapter;
	
	Context mContext;
	TextView tvShopCoins;
	
	/**
	 * Request code handed to launchPurchaseFlow so handleActivityResult can pick out the billing
	 * result.
	 */
	static final int RC_REQUEST = 10001;

	/**
	 * Request code for ActivityPromotion; when it returns, the balance label is reread from
	 * preferences.
	 */
	int ACTIVITY_PROMOTION = 10000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);
		mApplication = (Application) getApplicationContext();
		mContext = this;

		// InitShop runs first so tvShopCoins exists before ChangeCoins is reached from the worker
		// thread.
		InitShop();
		// Products are loaded when absent; the copy below needs USER_INFO.products non-null, since
		// the ArrayList copy constructor throws on null.
		if ( USER_INFO.products == null) {
			UTILS.LoadPolicy();
		}
		mProductInfos = new ArrayList<Product>(USER_INFO.products);
		// Billing setup is asynchronous; its inventory query later reads mProductInfos and
		// notifies the adapter.
		InitInAppBilling();
		
		SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_loading), true);
		// The list is built off the UI thread while the loading HUD is shown; LoadShopCoinInfos
		// dismisses it.
		Thread thread = new Thread() {
			public void run() {
				LoadShopCoinInfos();
				
				InitShopCoinList();
			}
		};
		thread.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binding in onStart and unbinding in onStop keep the Application calls paired while the
		// shop is visible.
		mApplication.bind();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mApplication.unbind();
	}
	
	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		Log.d(TAG, "Destroy helper");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    // The helper gets first claim on every result; only results it does not handle reach the
	    // superclass and the promotion check.
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {            
			super.onActivityResult(requestCode, resultCode, data);
	    	if ( requestCode == ACTIVITY_PROMOTION )
	    	{
	    		ChangeCoins();
	    	}
	    }            
	    else {
	        Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }    		    
	}
	
	private void InitShop()
	{
		Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_shop);
		setSupportActionBar(actionBarToolBar);
		
		tvShopCoins = (TextView)findViewById(R.id.tv_shop_coin);
	}
	
	private void LoadShopCoinInfos()
	{
		// Clears the HUD shown by onCreate before the list is built.
		SVProgressHUD.dismiss(mContext);
		
		list = new ArrayList<String>();
		
		if ( mProductInfos == null) {
			UTILS.MakeToast(mContext, getResources().getString(R.string.error_network_not_reachable));
		} else {
			// The promotion title goes at index 0 only when at least one promotion exists; with
			// products A and B the list is [title, A, B], otherwise [A, B].
			if ( USER_INFO.promotions != null && USER_INFO.promotions.size() > 0 )
			{
				list.add(USER_INFO.promotionTitle);
			}
			
			for(int i = 0; i < mProductInfos.size(); i++) {
				list.add(mProductInfos.get(i).id);
				Log.d( TAG, "ID : " + mProductInfos.get(i).id );
			}
		}
	}
	
	private void InitShopCoinList()
	{
		// ListView
		listView = (PullToRefreshListView) findViewById(R.id.lv_coin_list);
		
	    // A pull stamps the last-updated label with the current date and time, then GetRefreshTask
	    // re-keys the adapter on the UI thread.
	    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
	        @Override
	        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
	
	            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
	                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	
	            // Update the LastUpdatedLabel
	            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
	
	            // Do work to refresh the list here.
	            new GetRefreshTask().execute();
	        }
	    });
		
	    
		// The adapter keeps the same product list object, so prices written into those Product
		// objects show after notifyDataSetChanged.
		adapter = new StableArrayAdapter(this,
		        R.layout.shop_coin_row, list, mProductInfos);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// Check progress status
				if ( SVProgressHUD.getEnabled() == true ) return;
				
				// Taps are ignored while any HUD is visible, so a tap during loading or billing
				// starts nothing.
				String name = (String) parent.getItemAtPosition(position);
				String msg = "";
				for (Product p : mProductInfos) {
				    if ( p.id.equals(name) ) {
				    	msg = p.desc;
				    	break;
				    }
				}
				
				// The promotion row opens ActivityPromotion for a result instead of starting a
				// purchase.
				if ( name.equals(USER_INFO.promotionTitle) )
				{
					Intent i = new Intent(mContext, ActivityPromotion.class);
			        startActivityForResult(i, ACTIVITY_PROMOTION);
					
					return;
				}
				
				// A store SKU is the package name, a dot, then the product id; the inventory query
				// and price update build SKUs the same way, so all three must agree.
				String sku = getPackageName() + "." + name;
				GetPurchaseKey(sku);
			}
		});
		
		ChangeCoins();
	}
	
	private void ChangeCoins()
	{
		// Read coin from pref
		SharedPreferences sf = getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);
		// The balance is stored as a string; a missing key reads as 0, and a non-numeric value
		// would make parseInt throw.
		int coins = Integer.parseInt(sf.getString("PREF_ACCOUNT_BALANCE", "0"));

		tvShopCoins.setTextColor(getResources().getColor(R.color.color_yellow01) );
		// %,d groups digits by the default locale, so 12500 shows as "12,500 " followed by the
		// coins string.
		tvShopCoins.setText( String.format("%,d " + getResources().getString(R.string.coins) , coins) );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar home button closes the shop.
				finish();
				
				bResult = true;
				break;
			default:
				bResult = super.onOptionsItemSelected(item);
				break;
		}
		
		return bResult;
	}

	/**
	 * Creates the helper and, once setup succeeds, asks for the inventory of every product SKU so
	 * store prices can be shown.
	 */
	private void InitInAppBilling()
	{
		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = 
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAld9fwn2uluuRdET5yFtHIZjDW5KfL5ptTOU2tMTuoRPvEAvLKGtbAxxekdcaURf76JVY28tt/+P40Iw+uzesz+YfjokyuTWNLJqB2wdRJlosAGpaFisu3hYGQ0JC+hvhpiwckWiF1O9Nkb5TrKnr4IyzYxJazWEsXEp3S5m2FH0k+Ckzonexg4C7gLw1kFF27ABLh6xHcICi1eHvG49m202oozTyl8qGets7HmwkptXAimro3rqAdqHwpkVS8MSDrtyCqnUXjkCwS/g7558UUkRDaxNp9zMqfh6Yg0PPrbQ6bv5MkthzLBWWjKN7xHVxwaAD2X2o0w4eN65p/eVi5QIDAQAB";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		Log.d(TAG, "Starting setup.");

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				
				// On setup failure no inventory is queried, so no store prices are filled in.
				if ( !result.isSuccess() ) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}
				
				// Have we been disposed of in the meantime? If so, quit.
				if ( mHelper == null ) return;

				// IABUtil is set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				
				List<String> products = new ArrayList<String>();
				
				for (Product product : mProductInfos) {
					String sku = getPackageName() + "." + product.id;
					products.add(sku);
				}
				
				// mGotInventoryListener receives the inventory and copies prices into the
				// products.
				mHelper.queryInventoryAsync(true, products, mGotInventoryListener);
			}
		});

	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			// Is it a failure?
			
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
				
			// Update product prices
			if ( mProductInfos != null && mProductInfos.size() >= 0 )
			{
				// Each product whose SKU has store details gets that price string; products
				// without details keep their previous price.
				for (Product product : mProductInfos) {
					String sku = getPackageName() + "." + product.id;
					SkuDetails pSSkuDetail = inventory.getSkuDetails(sku);
					if ( pSSkuDetail != null ) {
						Log.d(TAG, pSSkuDetail.getSku() +", Price : " + pSSkuDetail.getPrice() );
						product.price = pSSkuDetail.getPrice();
					}
				}
				
				// Redraws the rows so getView reads the new prices.
				adapter.notifyDataSetChanged();
			}
		}
	};


	// Fetches a purchase key from the server, then starts the purchase flow
	private void GetPurchaseKey(final String productId) {
		// This HUD also blocks further taps until the server replies.
		SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_billing), true);
		
		Thread thread = new Thread() {

			public void run() {
				// The network call runs on its own thread; onComplete dismisses the HUD and
				// reports errors through alert, which posts to the UI thread.
				HerokuManager.instance().GetPurchaseKey(productId, new HerokuManager.OnCompleteListener() {
					
					@Override
					public void onComplete(boolean bSuccess, JSONObject object) {
						SVProgressHUD.dismiss(mContext);
						
						if ( !bSuccess ) {
							if ( object != null ) {
								// On failure the server's error.message is shown when a body came
								// back, otherwise a fixed message.
								alert( object.optJSONObject("error").optString("message") );
							} else {
								alert("Error : Purchase key" );
							}
						} else {
							// On success data.key becomes the developer payload of the purchase.
							String key = object.optJSONObject("data").optString("key");
							PurchaseItem(productId, key);
						}
					}
				});
			}
		};
		thread.start();
	}
	
	/**
	 * Static, so it holds the payload of the latest purchase launch, which verifyDeveloperPayload
	 * compares against when the billing result arrives.
	 */
	private static String mPayload;
	private void PurchaseItem( String item, String key )
	{
		// If the helper is gone, setup is restarted and no purchase is launched, so the user must
		// tap again.
		if ( mHelper == null )
		{
			InitInAppBilling();
		}
		else
		{
			mPayload = key;
			// The result comes back through onActivityResult with RC_REQUEST, then reaches
			// mPurchaseFinishedListener.
			mHelper.launchPurchaseFlow(this, item, RC_REQUEST,
					mPurchaseFinishedListener, mPayload);
		}
	}


	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// A purchase passes only when its payload equals the key from the most recent
		// GetPurchaseKey call.
		String payload = p.getDeveloperPayload();

		return payload.equals(mPayload);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// Have we been disposed of in the meantime? If so, quit.
			if ( mHelper == null ) return;

			// Failures and payload mismatches stop here; only a verified purchase is consumed.
			if ( result.isFailure() ) {
				complain("Error purchasing: " + result);
				return;
			}
			
			if ( !verifyDeveloperPayload(purchase) ) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");
			// Consuming lets the same coin pack be bought again; server validation happens only
			// after consumption succeeds.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(final Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				// Consumed; validate the receipt on the server, which returns the new coin balance
				Log.d(TAG, "Consumption successful. Provisioning.");
				
			    // Receipt fields from the consumed purchase are packed into a JSON object for the
			    // server.
			    Map<String, Object> data = new HashMap<String, Object>();
			    data.put("orderId",  purchase.getOrderId() );
			    data.put("packageName", purchase.getPackageName() );
			    data.put("productId", purchase.getSku() );
			    data.put("purchaseTime", purchase.getPurchaseTime() );
			    data.put("purchaseState", purchase.getPurchaseState() );
			    data.put("purchaseToken", purchase.getToken() );
		    	final JSONObject info = new JSONObject(data);
		    	
		    	// The developer payload, which is the purchase key, is sent along with the
		    	// receipt.
		    	final String key = purchase.getDeveloperPayload();
		    	SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_billing), true);
		    	Thread thread = new Thread() {
		    		public void run() {
		    			HerokuManager.instance().ValidatePurchaseWithReceipt(key,  info, new HerokuManager.OnCompleteListener() {

		    				@Override
		    				public void onComplete(boolean bSuccess, JSONObject object) {
		    					// The HUD dismissal is posted to the UI thread.
		    					runOnUiThread(new Runnable() {

		    						@Override
		    						public void run() {
		    							SVProgressHUD.dismiss(mContext);
		    						}
		    					});
		    					// Update current coin
		    					if ( !bSuccess ) {
		    						if ( object != null ) {
		    							alert( object.optJSONObject("error").optString("message") );
		    						} else {
		    							alert("Error : Validation error" );
		    						}
		    					} else {
		    						Log.d(TAG, "Success to purchase validation : " + object );
		    						// data.coins is stored as the whole balance, overwriting
		    						// PREF_ACCOUNT_BALANCE; a missing value reads as 0.
		    						int coins = object.optJSONObject("data").optInt("coins");
		    						UTILS.SetPreference(mContext, "PREF_ACCOUNT_BALANCE", String.valueOf( coins ));

		    						// The toast and the label refresh run on the UI thread.
		    						runOnUiThread(new Runnable() {
		    							@Override
		    							public void run() {
		    								UTILS.MakeToast(mContext, getResources().getString(R.string.dialog_purchase_success) );
		    								ChangeCoins(); 
		    							}
		    						});
		    					}
		    				}
		    			});
		    		}
		    	};
		    	thread.start();
			}
			else {
				complain("Error while consuming: " + result);
			}
			
			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Logs the detail but shows the user only a generic purchase-error string.
	 */
	void complain(String message) {
		Log.e(TAG, "**** InAppBilling Error: " + message);
		alert( getResources().getString(R.string.error_item_purchase) );
	}

	/**
	 * Callable from any thread; the dialog is built and shown on the UI thread.
	 */
	void alert(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
				bld.setMessage(message);
				bld.setNeutralButton(android.R.string.ok, null);
				Log.d(TAG, "Showing alert dialog: " + message);
				bld.create().show();
			}
		});
	}
	
	/**
	 * Adapter over the row-name list whose item ids are each name's index from construction or the
	 * last refreshItems; for [title, a, b] the ids are 0, 1, 2, and a repeated name takes its
	 * later index.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
		Context mContext;
		List<Product> mProductInfos;
		
		public StableArrayAdapter(Context context, int textViewResourceId,
				List<String> objects, List<Product> productInfos) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
			mContext = context;
			mProductInfos = productInfos;
		}
		
		/**
		 * Rebuilds the id map and swaps the product list; the adapter's displayed strings are not
		 * replaced.
		 */
		public void refreshItems( List<String> objects, List<Product> productInfos ) 
		{
			mIdMap.clear();
			mProductInfos = productInfos;

			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View rowView = convertView;
			ViewHolder viewHolder;
			
			// Position 0 is always inflated fresh with the free-coin layout and never reuses
			// convertView, so it has no holder tag.
			if ( position == 0 )
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.shop_free_coin_row, null);
			} else 
			{
				// reuse views
				if (rowView == null || rowView.getTag() == null) {
					LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = inflater.inflate(R.layout.shop_coin_row, null);
					// configure view holder
					viewHolder = new ViewHolder();
					viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tv_shop_name);
					viewHolder.tvDesc = (TextView) rowView.findViewById(R.id.tv_shop_desc);
					viewHolder.tvPrice = (TextView) rowView.findViewById(R.id.tv_shop_price);
					viewHolder.ivPicture = (ImageView) rowView.findViewById(R.id.iv_shop_image);
					rowView.setTag(viewHolder);
				}
				
				// fill data
				viewHolder = (ViewHolder) rowView.getTag();
				
				// Row n shows product n-1 because row 0 is the free-coin row; position 2 reads
				// mProductInfos.get(1).
				viewHolder.tvTitle.setText(mProductInfos.get(position-1).coins + " " + getResources().getString(R.string.text_coin) );
				viewHolder.tvDesc.setText(mProductInfos.get(position-1).desc);
				viewHolder.tvPrice.setText(mProductInfos.get(position-1).price);
			}

			return rowView;
		}		
		
		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			// Returns the index recorded for the row's name in mIdMap.
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/**
	 * doInBackground does no work; onPostExecute re-keys the adapter, redraws it and ends the pull
	 * animation on the UI thread.
	 */
	private class GetRefreshTask extends AsyncTask<Void, Void, String[]> {

		@Override
	    protected String[] doInBackground(Void... params) {
			return null;
	    }

		@Override
	    protected void onPostExecute(String[] result) {
	    	// Call onRefreshComplete when the list has been refreshed.
	    	adapter.refreshItems(list, mProductInfos);
	    	adapter.notifyDataSetChanged();
	    	listView.onRefreshComplete();

	        super.onPostExecute(result);
	    }
	}

	/**
	 * Caches a product row's child views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
        public TextView tvTitle;
        public TextView tvDesc;
        public TextView tvPrice;
        public ImageView ivPicture;
    }

}
