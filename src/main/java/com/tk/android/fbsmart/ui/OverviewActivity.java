/*
 * Main screen, listing one card per device row from the content provider and rebuilding the list
 * whenever the event bus reports updated data. On creation it shows at most one welcome,
 * release-note or rating dialog chosen from first-run flags and a run counter. It also connects
 * pull-to-refresh and the bulk-action button to RefreshService and binds the Play billing service.
 * While resumed it is registered on the bus, so refresh start and finish events toggle the spinner
 * and refresh menu item, and service errors open an error dialog. Purchase state lives in the
 * preference p, which the billing check writes and a completed purchase sets; when p is false and
 * there are more than 450 temperature readings, a limitation dialog is shown.
 */
package com.tk.android.fbsmart.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.b.i;
import android.support.v4.b.j;
import android.support.v4.b.u;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.a.e;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.b.a.h;
import com.tk.android.fbsmart.R;
import com.tk.android.fbsmart.bus.EventBus;
import com.tk.android.fbsmart.bus.events.DataUpdatedEvent;
import com.tk.android.fbsmart.bus.events.DialogDismissedEvent;
import com.tk.android.fbsmart.resources.LocalizedString;
import com.tk.android.fbsmart.bus.events.RefreshFinishedEvent;
import com.tk.android.fbsmart.bus.events.RefreshStartedEvent;
import com.tk.android.fbsmart.provider.device.DeviceCursor;
import com.tk.android.fbsmart.provider.device.DeviceQueryBuilder;
import com.tk.android.fbsmart.provider.temperature.TemperatureReadingQuery;
import com.tk.android.fbsmart.service.RefreshService;

import it.gmariotti.cardslib.library.recyclerview.view.CardRecyclerView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class OverviewActivity extends DrawerActivity {

	/**
	 * Set only after the options menu is inflated; until then the refresh event handlers change
	 * nothing.
	 */
	private MenuItem refreshItem;
	private Button controlAllButton;
	private CardView buyCard;
	/**
	 * Set by onActivityResult after a verified purchase and consumed once in onPostResume.
	 */
	private boolean purchased = false;
	
	/**
	 * True only after the first-ever welcome dialog, so onDialogDismissed opens settings just that
	 * once.
	 */
	private boolean welcomeDialogPending = false;
	/**
	 * Set on every onStart and cleared when loadCards starts an automatic refresh, so auto-refresh
	 * happens at most once per start, not on every data update.
	 */
	private boolean refreshOnResume = false;
	
	private SwipeRefreshLayout swipeRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		a(toolbar);

		// 1 is the number given to the home entry in DrawerActivity.
		setupDrawer(toolbar, 1);
		
        setTitle(getString(R.string.alldevices));
		
		// With readAgain false, defaults are written only if they were never applied before, so
		// values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		// Counts creations of this activity, which include recreation after a configuration
		// change.
		int runs = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getInt("runCount", 0) + 1;
		boolean firstRun = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRun", true);
		boolean firstRunv4 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv4", true);
		boolean firstRunv8 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv8", true);
		boolean firstRunv9 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv9", true);
		boolean firstRunv10 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv10", true);
		boolean firstRunv11 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv11", true);
		boolean firstRunv12 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv12", true);
		boolean firstRunv13 = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("firstRunv13", true);

		// All flags are cleared before a dialog is chosen. A fresh install with firstRun true
		// therefore sees only the welcome dialog, and the v4 to v13 notes are skipped for good.
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRun", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv4", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv8", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv9", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv10", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv11", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv12", false).commit();
		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("firstRunv13", false).commit();

		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putInt("runCount", runs).commit();

		// Only the first true flag in this order shows a dialog. The rating prompt appears only on
		// runs 4, 10, 50 and 100, and only when no release dialog is due.
		if(firstRun) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitle), getString(R.string.welcomemsg), 0).a(d(), "dialog");
			welcomeDialogPending = true;
		} else if(firstRunv4) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv4), 0).a(d(), "dialog");
		} else if(firstRunv8) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv8), 0).a(d(), "dialog");
		} else if(firstRunv9) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv9), 0).a(d(), "dialog");
		} else if(firstRunv10) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv10), 0).a(d(), "dialog");
		} else if(firstRunv11) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv11), 0).a(d(), "dialog");
		} else if(firstRunv12) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv12), 0).a(d(), "dialog");
		} else if(firstRunv13) {
			MessageDialogFragment.newInstance(getString(R.string.welcometitlev4), getString(R.string.welcomemsgv13), 0).a(d(), "dialog");
		} else if(runs == 4 || runs == 10 || runs == 50 || runs == 100) {
			MessageDialogFragment.newInstance(getString(R.string.pleaseratetitle), getString(R.string.pleaseratemsg), 0).a(d(), "dialog");
		}
		
		buyCard = (CardView) findViewById(R.id.cardBuyApplication);
		buyCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            Bundle buyIntentBundle = null;
	            // A random request number is stored as req before the billing call, so
	            // onActivityResult can compare the returned payload with
	            // FULLVERSION_PURCHASE_PAYLOAD_PRE plus req.
	            Random r = new SecureRandom();

	            try {
	            	long req = r.nextLong();
	    			PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putLong("req", req).commit();
	            	buyIntentBundle = mService.getBuyIntent(3, getPackageName(), "fullversion", "inapp", FULLVERSION_PURCHASE_PAYLOAD_PRE+req);
				} catch (RemoteException e) {
					e.printStackTrace();
					// After a RemoteException the bundle stays null, so the null check below
					// reports error 902 as well.
					onErrorInService(new LocalizedString(OverviewActivity.this, R.string.error_purchase, 900+1));
				}
	            if(buyIntentBundle == null) {
					onErrorInService(new LocalizedString(OverviewActivity.this, R.string.error_purchase, 900+2));
	            } else {
	            	int response = buyIntentBundle.getInt("RESPONSE_CODE");
	            	// Codes 0 and 1 go on to the purchase flow; any higher code is shown offset,
	            	// e.g. 7 becomes error 997.
	            	if (response > 1) {
	            		// the billing response code is reported offset by 990
	    				onErrorInService(new LocalizedString(OverviewActivity.this, R.string.error_purchase, 990+response));
	    			} else {
	    				PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
	    	            try {
							// Request code 942 is what onActivityResult matches. The three zeros
							// are the flags mask, flags values and extra flags.
							startIntentSenderForResult(pendingIntent.getIntentSender(), 942,
							        new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							        Integer.valueOf(0));
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							onErrorInService(new LocalizedString(OverviewActivity.this, R.string.error_purchase, 900+3));
						}
	    			}
	            } 
			}
		});

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swipeRefresh.setColorSchemeResources(R.color.colorAccent);
		// Pull-to-refresh only starts the service; the spinner is switched by the
		// RefreshStartedEvent and RefreshFinishedEvent handlers.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				RefreshService.start(OverviewActivity.this);
			}
		});

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binds the Play Store billing service by explicit package. If binding fails, p is set to
		// false, so onPostResume applies the database limit.
		boolean serviceBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		if(!serviceBound){
			PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("p", false).commit();
		}
		
		controlAllButton = (Button) findViewById(R.id.btnControlAll);
		controlAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				e.a_2 builder = new e.a_2(OverviewActivity.this);
				builder.a(getString(R.string.titleBulkAction));

				// The list positions 0 to 3 built here are the which values the click handler
				// below tests.
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(OverviewActivity.this, android.R.layout.select_dialog_item);
				arrayAdapter.add(getString(R.string.all_thermostates_warm));
				arrayAdapter.add(getString(R.string.all_thermostates_cold));
				arrayAdapter.add(getString(R.string.all_switches_on));
				arrayAdapter.add(getString(R.string.all_switches_off));
				
				builder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.a(arrayAdapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							// The stored int is multiplied by 10 before it is sent, e.g. 21
							// becomes 210. A missing preference sends 0.
							int wt = (PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getInt("pref_warmtemperature", 0));
							wt = wt * 10;
							RefreshService.startWithTargetTemperature(OverviewActivity.this, wt, "ALL_THERMOSTATES");
						} else if(which == 1) {
							int ct = (PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getInt("pref_coldtemperature", 0));
							ct = ct * 10;
							RefreshService.startWithTargetTemperature(OverviewActivity.this, ct, "ALL_THERMOSTATES");
						} else if(which == 2) {
							// Switch actions target ALL_OUTLETS and temperature actions target
							// ALL_THERMOSTATES.
							RefreshService.startWithTargetSwitchState(OverviewActivity.this, true, "ALL_OUTLETS");
						} else if(which == 3) {
							RefreshService.startWithTargetSwitchState(OverviewActivity.this, false, "ALL_OUTLETS");
						}
					}
				});
				builder.c();
			}
		});

    }
	
	public static final class MessageDialogFragment extends i {

		/**
		 * A null header marks an error dialog: b() then titles it with the error string plus index
		 * and adds a send button. The index is used only in that case.
		 */
		public static MessageDialogFragment newInstance(String header, String msg, int index) {
			MessageDialogFragment f = new MessageDialogFragment();
	        Bundle args = new Bundle();
	        args.putCharSequence("msg", msg);
	        args.putCharSequence("header", header);
	        args.putInt("id", index);
	        f.e(args);

	        return f;
	    }
		
		@Override
		public Dialog b() {
			String message = r.getString("msg");
			String header = r.getString("header");
			final int index = r.getInt("id");
			// E.g. a null header with index 905 gives the title error string followed by 905, and
			// the send button passes 905 to SettingsFragment's debug-info dialog.
			final boolean error = (header == null);
			if(error) {
				header = g().getString(R.string.error)+" "+index;
			}
			e.a_2 builder = new e.a_2(f())
		            .a(header)
		            .b(Html.fromHtml(message))
		            .a(android.R.string.ok, new DialogInterface.OnClickListener() {
		            	   @Override
		            	   public void onClick(DialogInterface dialog, int which) {
		            		   // Only the OK button posts DialogDismissedEvent, and that event is
		            		   // what lets OverviewActivity open settings after the welcome
		            		   // dialog.
		            		   EventBus.getBus().c(new DialogDismissedEvent());
		                       MessageDialogFragment.this.a(false);
		            	   }
		            	   });
			if(error) {
				builder.b(R.string.sendemail, new DialogInterface.OnClickListener() {
	            	   @Override
	            	   public void onClick(DialogInterface dialog, int which) {
	            		   SettingsFragment.showDebugInfoDialog(f(), index);
	            	   }
	            	   });
			}
		            
			return builder.b();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		refreshItem = menu.findItem(R.id.action_refresh);
		return true;
	}

	/**
	 * Rebuilds the whole card list on each call: one DeviceCard per device identifier, put into a
	 * new adapter. It then starts one automatic refresh if pref_refreshonactivityresume is on,
	 * refreshOnResume is still set and no refresh is running.
	 */
	private void loadCards() {
		List<it.gmariotti.cardslib.library.a.a_2> cards = new ArrayList<it.gmariotti.cardslib.library.a.a_2>();

		DeviceCursor c = new DeviceQueryBuilder().queryDevices(getContentResolver());
		while(c.moveToNext()) {
			it.gmariotti.cardslib.library.a.a_2 card = new DeviceCard(OverviewActivity.this, getContentResolver(), c.getIdentifier());
			cards.add(card);
		}
		c.close();

		it.gmariotti.cardslib.library.recyclerview.a.b adapter = new it.gmariotti.cardslib.library.recyclerview.a.b(OverviewActivity.this, cards);
		CardRecyclerView recyclerView = (CardRecyclerView) findViewById(R.id.carddemo_recyclerview);
		recyclerView.setHasFixedSize(false);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (recyclerView != null){
            recyclerView.setAdapter(adapter);
        }

		if(PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("pref_refreshonactivityresume", false)) {
			if(refreshOnResume && !RefreshService.isRunning) {
				// Cleared before starting, so later loadCards calls in the same start, such as
				// those from onDatabaseUpdated, don't start another refresh.
				refreshOnResume = false;
				RefreshService.start(OverviewActivity.this);
			}
		}
	}

	@h
	public void onDatabaseUpdated(DataUpdatedEvent ev) {
		loadCards();
	}

	@h
	public void onErrorInService(LocalizedString error) {
		String message = error.text;
		u ft = d().a();
		j prev = d().a("dialog");
		if (prev != null) {
			ft.a(prev);
		}
		ft.a();
		ft.b();
		MessageDialogFragment.newInstance(null, message, error.index).a(d(), "dialog");

		EventBus.getBus().c(new RefreshFinishedEvent());
	}

	@h
	public void onUpdateInProgress(RefreshStartedEvent ev) {
		// Does nothing until both the swipe layout and the menu item exist.
		if(swipeRefresh != null && refreshItem != null) {
			swipeRefresh.setRefreshing(true);
			refreshItem.setEnabled(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		// The refresh item starts the service; the item is disabled again once RefreshStartedEvent
		// arrives.
		if( item.getItemId() == R.id.action_refresh ) {
			RefreshService.start(OverviewActivity.this);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@h
	public void onUpdateFinishedEvent(RefreshFinishedEvent ev) {
		if(swipeRefresh != null && refreshItem != null) {
			swipeRefresh.setRefreshing(false);
			refreshItem.setEnabled(true);
		}
	} 
	
	@h
	public void onDialogDismissed(DialogDismissedEvent ev) {
		if(welcomeDialogPending) {
			welcomeDialogPending = false;
			Intent i = new Intent(OverviewActivity.this, SettingsActivity.class);
			startActivity(i);
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Registers on the bus before re-posting RefreshStartedEvent, so a refresh that is already
	    // running shows its spinner again. loadCards then reloads the cards, because data events
	    // posted while paused were not delivered here.
	    EventBus.getBus().a(this);
	    
	    if(RefreshService.isRunning) {
	    	EventBus.getBus().c(new RefreshStartedEvent());
	    }
	    
	    loadCards();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume, so the first loadCards after the screen becomes visible
		// may start an auto-refresh.
		refreshOnResume = true;
	}
	
	@Override
	protected void onPause() {
	    // Unregistered while paused; events posted in that time are not delivered to this
	    // activity.
	    EventBus.getBus().b(this);
	    super.onPause();
	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected. Each connection starts a
	 * purchase check.
	 */
	private IInAppBillingService mService;
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       new CheckFullVersionTask().execute();
	   }
	};

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Unbinds only when a service was delivered; after a disconnect mService is null and the
	    // unbind is skipped.
	    if (mService != null) {
	        unbindService(mServiceConn);
	    }
	}

	/**
	 * Prefix of the developer payload; the stored req is appended, e.g. the prefix followed by
	 * 12345.
	 */
	private final String FULLVERSION_PURCHASE_PAYLOAD_PRE = "fullversion_purchase";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles only request 942 from the buy card; results other than RESULT_OK are ignored
		// without a message. A purchase counts only if productId is fullversion and the payload
		// equals the prefix plus the stored req.
		if (requestCode == 942) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String developerPayload = jo.getString("developerPayload");
					// The number stored when the buy flow started.
					Long req = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getLong("req", 0);

					if(sku.equals("fullversion") && developerPayload.equals(FULLVERSION_PURCHASE_PAYLOAD_PRE+req)) {
						// Only flags success. onPostResume runs after this result, then shows the
						// dialog and saves p.
						purchased = true;
					} else {
						// Error 905 means the product or payload did not match; 904 below means
						// the purchase data was not valid JSON.
						onErrorInService(new LocalizedString(OverviewActivity.this, R.string.error_purchase, 900+5));
					}
				} catch (JSONException e) {
					onErrorInService(new LocalizedString(OverviewActivity.this, R.string.error_purchase, 900+4));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queries owned in-app items in the background, then stores the answer in p and shows or hides
	 * the buy card to match.
	 */
	private final class CheckFullVersionTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Returns false on a RemoteException, a null bundle or a non-zero response code. Otherwise
         * it returns true as soon as any owned SKU equals fullversion, using index i across the
         * three parallel lists.
         */
        private Boolean queryFullVersionPurchased() {

            Bundle ownedItems = null;
			try {
				ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
			} catch (RemoteException e1) {
				return false;
			}
            if(ownedItems == null) {
            	return false;
            } 
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
               ArrayList<String> ownedSkus =
                  ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
               ArrayList<String>  purchaseDataList =
                  ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
               ArrayList<String>  signatureList =
                  ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

               for (int i = 0; i < purchaseDataList.size(); ++i) {
                  String purchaseData = purchaseDataList.get(i);
                  String signature = signatureList.get(i);
                  String sku = ownedSkus.get(i);

            	  if(sku.equals("fullversion")) {
            		  return true;
            	  }
               }
            }
            return false;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            return queryFullVersionPurchased();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	new StringBuilder("CheckFullVersionTask onPostExecute with result ").append(result);
    		// p is overwritten on every check, so a false result also clears a purchase stored
    		// earlier.
    		PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("p", result).commit();
        	if(result) {
        		buyCard.setVisibility(View.GONE);
        	} else {
        		buyCard.setVisibility(View.VISIBLE);
        	}
        }
    }

	/**
	 * A fresh purchase wins: it hides the card, saves p, shows the thank-you dialog once and
	 * returns before the other checks. Otherwise it re-runs the purchase check when billing is
	 * connected. The limit check then reads the current p, which that asynchronous task has not
	 * yet updated.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		if(purchased) {
			buyCard.setVisibility(View.GONE);
			PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit().putBoolean("p", true).commit();
			MessageDialogFragment.newInstance(getString(R.string.purchasedtitle), getString(R.string.purchasedmsg), 0).a(d(), "dialog");
			purchased = false;
			return;
		}
		
		if(mService != null) {
    		new CheckFullVersionTask().execute();
		}
		
		if(!PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).getBoolean("p", false)) {
			long count = new TemperatureReadingQuery().count(getContentResolver());
			if(count > 450) {
				MessageDialogFragment.newInstance(getString(R.string.dblimitationtitle), getString(R.string.dblimitationmsg), 0).a(d(), "dialog");
			}
		}
	}

}
