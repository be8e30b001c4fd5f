/*
 * Shows the promotions held in USER_INFO.promotions and runs the action for each one. A header
 * containing "sponsor" opens a dialog of offer walls, and a header containing "rate" asks the user
 * to rate the app and then requests an unlock through HerokuManager. A tap on an offer wall goes
 * from MakeAdsListDialog, through currentSelected, to GoSponsorAds, which opens the Tapjoy,
 * SponsorPay or SupersonicAds wall named by the entry's selector. When a wall closes or returns a
 * result, RefreshCoins fetches the balance and stores it in the PREF_ACCOUNT_BALANCE preference.
 * Application bind and unbind follow onStart and onStop, and the offer wall flow also calls them.
 */
package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lcsky.SVProgressHUD;

public class ActivityPromotion extends ActionBarActivity {
	private static final String TAG = "Promotion";
	
	/**
	 * Request code for the SponsorPay offer wall activity; onActivityResult refreshes coins only
	 * when this code comes back.
	 */
	final private static int OFFERWALL_REQUEST_CODE = 10001;
	
	Context mContext;
	protected Application mApplication;
	
	/**
	 * Headers copied in the same order as USER_INFO.promotions, so a row position in the main list
	 * is also an index into USER_INFO.promotions.
	 */
	ArrayList<String> promotions;
	/**
	 * Titles of the promotion whose dialog is open. The list is cleared and refilled each time a
	 * dialog is built rather than replaced.
	 */
	ArrayList<String> dialogPromotions;
	ListView promotionList;
	/**
	 * Kept in a field so the dialog's own row click handler can dismiss it.
	 */
	AlertDialog promotionDialog;
	
	PromotionListAdapter promotionListAdapter;
	
	/**
	 * Stays null until SupersonicadsOpen runs, so the lifecycle methods below forward to it only
	 * after a SupersonicAds wall has been opened.
	 */
	SSAPublisher ssaPub;
	
	String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	String TAPJOY_APP_SECRET = "YOUR_TAPJOY_APP_SECRET";

	String SUPERSONICADS_APP_KEY = "YOUR_SUPERSONICADS_APP_KEY";
	
	String FYBER_APP_ID = "YOUR_FYBER_APP_ID";
	String FYBER_SECURETY_TOKEN = "YOUR_FYBER_SECURITY_TOKEN";
	
	/**
	 * Result of SponsorPay.start; once it is non-null, later opens skip the start call.
	 */
	String fyberToken;
	
	/**
	 * Index of the promotion whose offer wall dialog is open; -1 means none, and GoSponsorAds
	 * ignores taps in that state.
	 */
	int currentSelected = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promotion);
		mApplication = (Application) getApplicationContext();
		mContext = this;
		
		InitPromotion();
		InitPromotionData();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the unbind in onStop; GoSponsorAds and RefreshCoins add a second bind and
		// unbind pair around an offer wall visit.
		mApplication.bind();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mApplication.unbind();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (ssaPub != null) {
            ssaPub.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ssaPub != null) {
            ssaPub.onPause(this);
        }
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ssaPub != null) {
            ssaPub.release(this);
        }
    }
	
	private void InitPromotion() {
		Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_promotions);
		setSupportActionBar(actionBarToolBar);
	}
	
	private void InitPromotionData() {
		promotions = new ArrayList<String>();
		
		// The loop below walks USER_INFO.promotions, so the policy is loaded first when the list
		// has not been set yet.
		if ( USER_INFO.promotions == null) {
			UTILS.LoadPolicy();
		}
		
		for ( Promotion p : USER_INFO.promotions) {
			promotions.add(p.header);
		}
		
		promotionListAdapter = new PromotionListAdapter(mContext, promotions);
		promotionList = (ListView) findViewById(R.id.lv_promotion_list);
		
		promotionList.setAdapter(promotionListAdapter);
		promotionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// PromotionListAdapter.getItem returns the header String, and the match is a
				// lowercase substring test, so a header such as "Sponsor Offers" takes the first
				// branch.
				String promotionId = (String) parent.getItemAtPosition(position);
				if ( promotionId.toLowerCase().contains("sponsor") ) {
					MakeAdsListDialog(position);
				} else if ( promotionId.toLowerCase().contains("rate") ) {
					// The rate dialog shows only the first PromotionData of the tapped promotion.
					String title = USER_INFO.promotions.get(position).promotionDatas.get(0).title;
					String detail = USER_INFO.promotions.get(position).promotionDatas.get(0).detail;
					
					new AlertDialog.Builder(mContext)
					.setTitle(title)
					.setMessage(detail)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 // Tries the store app's market scheme first; if no activity can
							 // handle it, the same package id is opened as a web page instead.
							 Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
							 Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
							 try {
							     startActivity(goToMarket);
							 } catch (ActivityNotFoundException e) {
							     startActivity(new Intent(Intent.ACTION_VIEW,
							         Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
							 }
							 
							 // The unlock request runs off the UI thread. The id comes from the
							 // clicked row's promotion.
							 new Thread() {
								 public void run() {
									 // The id is found again by matching the header, taking the
									 // first match; it stays empty when no header matches.
									 String id = "";
									 for ( Promotion p : USER_INFO.promotions)
									 	if ( p.header.equals(promotionId) ) {
									 		id = p.promotionDatas.get(0).id;
									 		break;
									 	}
									 
									 HerokuManager.instance().UnlockPromotion(id,  new HerokuManager.OnCompleteListener() {
										@Override
										public void onComplete(boolean bSuccess, JSONObject object) {
											if ( bSuccess ) {
												Log.d(TAG, "unlock promotion response Success : " + object);
												
												String message = null;
												try {
													// refresh coins
													int coins = object.getJSONObject("data").optInt("coins");
													UTILS.SetPreference(Application.getAppContext(), "PREF_ACCOUNT_BALANCE", String.valueOf(coins));
													
													message = object.getJSONObject("data").optString("message");
												} catch (JSONException e) {
													e.printStackTrace();
												}
												
												if ( message != null )
													UTILS.MakeAlert(mContext, message);
											}
										}
									});
								 }
							 }.start();
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
				}
			}
		});
	}
	
	/**
	 * Fills dialogPromotions with the titles of one promotion's entries and shows them in a plain
	 * ListView dialog. The index is recorded so that a later tap can find the chosen
	 * PromotionData.
	 */
	private void MakeAdsListDialog(int promotionIdx) {
		if ( dialogPromotions == null )
			dialogPromotions = new ArrayList<String>();
		else
			dialogPromotions.clear();
		
		for ( PromotionData promotionData : USER_INFO.promotions.get(promotionIdx).promotionDatas) {
			dialogPromotions.add(promotionData.title);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		ListView list = new ListView(mContext);
		list.setAdapter(new PromotionListDialogAdapter(mContext, dialogPromotions));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before the wall opens, so it is not left under the wall.
				if ( promotionDialog.isShowing() )
					promotionDialog.dismiss();
					
				GoSponsorAds(position);
			}
		});
		
		builder.setView(list);
		promotionDialog = builder.create();
		promotionDialog.show();
		
		// Set after show(), which is safe because a row tap can only arrive after the dialog is
		// visible.
		currentSelected = promotionIdx;
	}

	
	/**
	 * Checks the selector in a fixed order: tapjoy, then fyber, then supersonicads. A selector
	 * matching none still calls bind and resets currentSelected. Tapjoy and SupersonicAds show a
	 * progress HUD that their own callbacks dismiss; SponsorPay shows none.
	 */
	private void GoSponsorAds(int adsIdx) {
		if ( currentSelected >= 0 ) {
			PromotionData selectedPromotion = USER_INFO.promotions.get(currentSelected).promotionDatas.get(adsIdx);
			// This bind is later matched by the unbind at the start of RefreshCoins, which runs
			// when a wall closes.
			mApplication.bind();
			
			if ( selectedPromotion.selector.toLowerCase().contains("tapjoy") ) {
				SVProgressHUD.showInView(this, getResources().getString(R.string.progress_loading), true);
				TapjoyOpen();
			} else if ( selectedPromotion.selector.toLowerCase().contains("fyber") ) {
				SponsorPayOpen();
			} else if ( selectedPromotion.selector.toLowerCase().contains("supersonicads")) {
				SVProgressHUD.showInView(this, getResources().getString(R.string.progress_loading), true);
				SupersonicadsOpen();
			}
			
			currentSelected = -1;
		}
	}
	
	private void SupersonicadsOpen() {
		String userId = USER_INFO.id;
		String appKey = SUPERSONICADS_APP_KEY;
		
		// Returns without opening the wall when there is no key or no user id.
		if ( appKey.equals("") || userId == null)
			return;
		
		// Assigning ssaPub here is what switches on the onResume, onPause and onDestroy
		// forwarding.
		ssaPub = SSAFactory.getPublisherInstance(this);
		ssaPub.showOfferWall(appKey, userId, null, mSupersonicadsListener);
	}

	private OnOfferWallListener mSupersonicadsListener = new OnOfferWallListener() {
		@Override
        public void onOWShowSuccess() { 
            Log.d(TAG, "Supersonic ads onOWShowSuccess");
            SVProgressHUD.dismiss(mContext);
        }
        public void onOWShowFail(String error) { 
        	Log.d(TAG, "Supersonic ads onOWShowFail " + error);
        }
        // Only logs the credit; the balance is refreshed when the wall closes instead.
        public boolean onOWAdCredited(int credits, int totalCredits, boolean timeWindow) { 
        	Log.d(TAG, "Supersonic ads onOWAdCredited " + credits + ", " + totalCredits + ", " + timeWindow);
            return false;
        }
        public void onGetOWCreditsFailed(String error) { 
        	Log.d(TAG, "Supersonic ads onGetOWCreditsFailed " + error);
        }
        public void onOWAdClosed() { 
        	Log.d(TAG, "Supersonic ads onOWAdClosed");
        	// Closing the SupersonicAds wall is the point at which the coin balance is fetched
        	// again.
        	RefreshCoins();
        }
        public void onOWGeneric(String params, String msg) { 
        	Log.d(TAG, "Supersonic ads onOWGeneric " + params + ", " + msg);
        }
    };
    
	private void SponsorPayOpen() {
		String appId = FYBER_APP_ID;
		String securityToken = FYBER_SECURETY_TOKEN;
		
		if ( USER_INFO.id != null && !appId.equals("") && !securityToken.equals("") ) {
			try {
				// SponsorPay.start runs at most once per activity instance; later opens reuse the
				// stored token.
				if ( fyberToken == null )
					fyberToken = SponsorPay.start(appId, USER_INFO.id, securityToken, this);
				
				Log.d(TAG, "Start Fyber : " + fyberToken);
				
				Intent offerWallIntent = SponsorPayPublisher.getIntentForOfferWallActivity
		        (
		          getApplicationContext(),
		          true
		        );
				startActivityForResult(offerWallIntent, OFFERWALL_REQUEST_CODE);
			} catch (RuntimeException e) {
				Log.d(TAG, String.valueOf(e.getLocalizedMessage()));
			}
		}
	}

	private void TapjoyOpen() {
		String userId = USER_INFO.id;
		String app_id = TAPJOY_APP_ID;
		String app_secret = TAPJOY_APP_SECRET;
		
		if ( app_id.equals("") || userId == null || app_secret.equals("")) return;

		// The user id goes to Tapjoy in the connect flags, along with SDK logging.
		Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
		connectFlags.put("enable_logging", "true");
		Log.d(TAG, "Tapjoy user id : " + USER_INFO.id);
		connectFlags.put("user_id", USER_INFO.id);
		TapjoyConnect.requestTapjoyConnect(getApplicationContext(), app_id, app_secret, connectFlags, new TapjoyConnectNotifier() {

			@Override
			public void connectSuccess() {
				Log.i(TAG, "The Connect call succeeded ");
				
				// Offers are shown first and then the view notifier is registered, so closing the
				// offer view triggers RefreshCoins.
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
				
				TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(mTapjoyViewNotifier);
				
				SVProgressHUD.dismiss(mContext);
			}

			@Override
			public void connectFail() {
				Log.i(TAG, "The connect call failed");
				// On failure the user gets a toast and the loading HUD from GoSponsorAds is
				// dismissed.
				UTILS.MakeToast(mContext, "Failed to connect to tapjoy. Please try later.");
				SVProgressHUD.dismiss(mContext);
			}
		});
	}
	
	private TapjoyViewNotifier mTapjoyViewNotifier = new TapjoyViewNotifier()
	{

		@Override
		public void viewWillClose(int viewType) {
			
		}

		@Override
		public void viewDidClose(int viewType) {
			RefreshCoins();
		}

		@Override
		public void viewWillOpen(int viewType) {
			
		}

		@Override
		public void viewDidOpen(int viewType) {
			
		}
	};
	
	private void FinishPromotion() {
		// The HUD is dismissed only when it reports itself enabled, before the activity finishes.
		if ( SVProgressHUD.getEnabled() ) {
			SVProgressHUD.dismiss(mContext);
		}
		
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			// Handle item selection
		if ( item.getItemId() == android.R.id.home) {
			FinishPromotion();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Only the SponsorPay offer wall result triggers a refresh; other request codes are only
		// logged.
		if ( requestCode == OFFERWALL_REQUEST_CODE ) {
			RefreshCoins();
		}
	}
	
	/**
	 * Ends the wall visit with unbind, shows a refresh HUD, and on a background thread waits 2000
	 * ms before calling FetchUserdata("coins", USER_INFO.lastMessageId). The callback dismisses
	 * the HUD whether or not the call succeeded, and it stores the balance only on success. An
	 * interrupted sleep is printed and the fetch still runs.
	 */
	private void RefreshCoins() {
		mApplication.unbind();
		
		SVProgressHUD.showInView(this, getResources().getString(R.string.progress_refresh), true);
		new Thread() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				HerokuManager.instance().FetchUserdata("coins", USER_INFO.lastMessageId, new HerokuManager.OnCompleteListener() {
					@Override
					public void onComplete(boolean bSuccess, JSONObject object) {
						Log.d(TAG, "Refresh coin response Success : " + bSuccess);
						SVProgressHUD.dismiss(mContext);
						if ( bSuccess ) {
							Log.d(TAG, "Refresh coin response Success : " + object);
							
							try {
								// refresh coins
								int coins = object.getJSONObject("data").optInt("coins");
								UTILS.SetPreference(Application.getAppContext(), "PREF_ACCOUNT_BALANCE", String.valueOf(coins));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		}.start();
	}
	
    /**
     * Adapter for the offer wall dialog. getItem returns the position rather than the title, which
     * is enough because the click handler uses only the position.
     */
    private static class PromotionListDialogAdapter extends BaseAdapter {
    	private LayoutInflater inflator;
    	private List<String> promotions;
    	private Context mContext;

        public PromotionListDialogAdapter(Context context, List<String> promotions) {
        	mContext = context;
        	inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.promotions = promotions;
        }

        @Override
        public int getCount() {
        	return promotions.size();
        }

        @Override
        public Object getItem(int position) {
        	return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MainListHolder mHolder;
            View v = convertView;
            // Rows are inflated once and their TextView is cached in the tag holder; recycled
            // views reuse that holder.
            if (convertView == null) {
                mHolder = new MainListHolder();
                v = inflator.inflate(R.layout.promotion_dialog_row, null);
                mHolder.text = (TextView) v.findViewById(R.id.tv_promotion_dialog_row);
                v.setTag(mHolder);

            } else
                mHolder = (MainListHolder) v.getTag();

            mHolder.text.setText(promotions.get(position));
            // Padding and style are set on every bind, so a recycled row looks the same as a new
            // one.
            mHolder.text.setPadding(20, 20, 20, 20);
            mHolder.text.setGravity(Gravity.LEFT);
            mHolder.text.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
            return v;
        }
 
        class MainListHolder {
            private TextView text;
        }
    }
	
	/**
	 * Adapter for the main list. getItem returns the header String, which the main list's click
	 * handler casts and matches.
	 */
	private static class PromotionListAdapter extends ArrayAdapter<String> {
    	private LayoutInflater inflator;
    	private List<String> promotions;
    	private Context mContext;

        public PromotionListAdapter(Context context, List<String> promotions) {
        	// The superclass gets the same list and layout, but getView below does its own
        	// inflation, and getCount and getItem read the list directly.
        	super(context, R.layout.promotion_dialog_row, promotions);
        	mContext = context;
        	inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	this.promotions = promotions;
        }

        @Override
        public int getCount() {
        	return promotions.size();
        }

        @Override
        public String getItem(int position) {
        	return promotions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MainListHolder mHolder;
            View v = convertView;
            if (convertView == null) {
                mHolder = new MainListHolder();
                v = inflator.inflate(R.layout.promotion_dialog_row, null);
                mHolder.text = (TextView) v.findViewById(R.id.tv_promotion_dialog_row);
                v.setTag(mHolder);

            } else
                mHolder = (MainListHolder) v.getTag();

            mHolder.text.setText(promotions.get(position));
            mHolder.text.setPadding(20, 20, 20, 20);
            return v;
        }
 
        class MainListHolder {
            private TextView text;
        }
    }
}
