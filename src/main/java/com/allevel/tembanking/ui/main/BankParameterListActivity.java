package com.allevel.tembanking.ui.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.guard.ThemeColors;
import app.ui.guard.ListType;
import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.payment.signing.BankParameterRefreshRunnable;
import app.payment.signing.HideBankParameterListRunnable;
import app.payment.signing.HideParameterViewsRunnable;
import app.payment.signing.ShowBankParameterEmptyRunnable;
import app.util.ViewUtils;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.WebserviceOperation;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BankParameterListActivity extends LoggedInActivity
	implements NavigationView.OnNavigationItemSelectedListener, TbResponseReceiver {

	/**
	 * Single thread, so delayed polls run one at a time off the UI thread. It is shut down in
	 * onDestroy, so queued polls never fire for a destroyed activity.
	 */
	public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	// UI elements
	public TextView emptyTitleTextView;
	public TextView emptyDescriptionTextView;
	public ImageView emptyStateImageView;
	public SwipeRefreshLayout swipeRefreshLayout;
	public ProgressBar progressBar;
	public TextView networkTextView;

	/**
	 * Listen for refresh requests by pull to refresh to request the bank parameters from the server again.
	 */
	public SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Request the VEU bank parameters again
			TbLog.logDebug("Used pull to refresh");

			WebserviceOperation operation = SessionState.getCommunicator().createVeuStartOperation();
			operation.receiver = BankParameterListActivity.this;
			ViewUtils.submitOperation(operation);
		}
	};

	public BaseAdapter tableViewAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return SessionState.getCommunicator().getModel().getNumberOfVeuBanks();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Rows are recycled. One-time setup happens only for newly inflated views, and
			// everything below is reset for every position.
			if( view == null ) {
				view = ViewUtils.inflate(parent, R.layout.list_item_physical_payment, parent, false);

				// Hide the traffic light indicator and tint the loading indicator
				view.findViewById(R.id.physical_payment_traffic_light).setVisibility(View.INVISIBLE);
				((ProgressBar) view.findViewById(R.id.loading_progress_view)).getIndeterminateDrawable()
					.setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);
			}

			TbVeuBank parameter = SessionState.getCommunicator().getModel().getVeuBank(position);
			TextView fileIdentifierTextView = (TextView) view.findViewById(R.id.physical_payment_file_identifier_textView);
			TextView amountTextView = (TextView) view.findViewById(R.id.physical_payment_amount_textView);
			TextView creationDateTextView = (TextView) view.findViewById(R.id.physical_payment_creation_date_textView);
			TextView statusTextView = (TextView) view.findViewById(R.id.physical_payment_order_type_textView);

			// Reuses the physical payment row layout: the file identifier shows the bank name, the
			// amount shows the bank code and the creation date shows the client name.
			fileIdentifierTextView.setText(parameter.getBankName());
			amountTextView.setText(parameter.getBankCode());
			creationDateTextView.setText(parameter.getBankParameterClientName());
			// Default text is the enum name. The switch overwrites it for the four known statuses.
			statusTextView.setText(parameter.getLoadingStatus().toString());
			switch (parameter.getLoadingStatus()) {
				case PENDING:
					view.findViewById(R.id.loading_progress_view).setVisibility(View.VISIBLE);

					statusTextView.setText(R.string.BankParameter_StatusPending);
					break;
				case FINISHED:
					view.findViewById(R.id.loading_progress_view).setVisibility(View.INVISIBLE);

					int numberOfOrders = parameter.getNumberOfOrders();
					statusTextView.setText(getString(R.string.BankParameter_PaymentNumberFormatted, numberOfOrders));
					break;
				case ERROR:
					statusTextView.setText(R.string.BankParameter_StatusError);
					view.findViewById(R.id.loading_progress_view).setVisibility(View.INVISIBLE);
					break;
				case NOT_FOUND:
					statusTextView.setText(R.string.BankParameter_StatusNotFound);
					view.findViewById(R.id.loading_progress_view).setVisibility(View.INVISIBLE);
					break;
			}

			return view;
		}
	};

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// When tapped, show the list of payments of the VEU, but only if its loading is finished
			TbVeuBank veu = SessionState.getCommunicator().getModel().getVeuBank(position);
			// Only FINISHED entries open. PENDING, ERROR and NOT_FOUND taps are ignored.
			if (veu.getLoadingStatus() != TbVeuBank.Status.FINISHED) {
				TbLog.logInfo("User tapped bank parameter which hasn't completed loading yet.");
				return;
			}

			// A finished entry with 0 orders has nothing to list, so no screen is opened.
			if (veu.getNumberOfOrders() != 0) {
				Intent paymentListIntent = new Intent(BankParameterListActivity.this, PaymentListActivity.class);
				paymentListIntent.putExtra("paymentListMode", PaymentListActivity.ListMode.VEU);
				// The position is passed as an index into the same model list of VEU banks.
				paymentListIntent.putExtra("bankParameterIndex", position);
				startActivity(paymentListIntent);
			} else
				TbLog.logInfo("User tapped bank parameter which doesn't contain any payments.");
		}
	};

	// ------------------------------------------------------------------------
	// Activity lifecycle
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When locked, this returns before setContentView, so all view fields stay null.
		if( locked )
			return;

		setContentView(R.layout.activity_payment_list);

		// Theming
		findViewById(R.id.app_bar).setBackgroundColor(ThemeColors.primaryColor);
		Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
		tb.setBackgroundColor(ThemeColors.secondaryColor);
		tb.setTitleTextColor(ThemeColors.infoColor);
		getWindow().setStatusBarColor(ThemeColors.dividerColor);

		AppUtils.storeAppState(ListType.LIST_VEU);

		// Setup customized action bar
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);

		// Show a button to return to dashboard.
		myToolbar.setNavigationIcon(R.mipmap.ic_launcher);
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Configure the action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		progressBar = (ProgressBar) findViewById(R.id.payment_list_network_progressBar);
		// Tints the spinner opaque mid-grey, matching the row loading indicators.
		progressBar.getIndeterminateDrawable().setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);
		networkTextView = (TextView) findViewById(R.id.payment_list_network_textView);
		emptyTitleTextView = (TextView) findViewById(R.id.payment_list_emptyState_title_textView);
		emptyTitleTextView.setText(R.string.EmptyState_Bankparameter_Title);
		emptyDescriptionTextView = (TextView) findViewById(R.id.payment_list_emptyState_description_textView);
		emptyDescriptionTextView.setText(R.string.EmptyState_Bankparameter_Description);
		emptyStateImageView = (ImageView) findViewById(R.id.payment_list_emptyState_imageView);
		emptyStateImageView.setImageResource(R.drawable.empty_state_icon);

		// By default, hide all views. Only the ProgressBar is shown temporarily.
		// Either the bank parameter list or the empty state view will be shown.
		runOnUiThread(new HideParameterViewsRunnable(this));

		// Shown right after hiding all views, so only the progress indicator is visible until a
		// response or error arrives.
		showProgress();

		// Setup PullToRefresh mechanism
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
		swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

		// A null bundle means first creation. On recreation the model is kept instead of cleared
		// and re-requested.
		if (savedInstanceState == null) {
			// First time the list is opened.
			TbLog.logInfo("VEU was just selected. Reset bank parameters and perform GetBankParametersRequest.");

			// Clearing first makes the list adapter report 0 rows until the start response
			// arrives.
			SessionState.getCommunicator().getModel().clearVeuBanks();

			WebserviceOperation operation = SessionState.getCommunicator().createVeuStartOperation();
			operation.receiver = this;
			ViewUtils.submitOperation(operation);
		} else {
			// Opened from third view
			TbLog.logInfo("User went back from a payment.");

			// Polls queued by the previous instance died with its scheduler. Restart polling only
			// if something is still PENDING.
			if( hasPendingBankParameters() )
				scheduleLoadingStatusPoll();
		}

		ListView paymentsListView = (ListView) findViewById(R.id.payments_listView);
		paymentsListView.setAdapter(tableViewAdapter);
		paymentsListView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Delegate request to navigating to the selected drawer menu item.
		AppUtils.navigateToItem(item.getItemId(), this);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public void onBackPressed() {
		// Return to dashboard.
		Intent dashboardIntent = new Intent(this, DashboardActivity.class);
		// CLEAR_TOP brings an existing dashboard forward and drops the activities above it.
		// finish() also removes this one.
		dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(dashboardIntent);

		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		scheduler.shutdownNow();
	}

	/**
	 * Re-download the list of bank parameters if none are loaded.
	 */
	@Override
	public void onResume() {
		super.onResume();

		TbLog.logDebug("Returned to BankParameterListActivity.");

		// An empty model means nothing is loaded yet or the list was cleared, so the bank
		// parameters are requested again.
		if (SessionState.getCommunicator().getModel().getNumberOfVeuBanks() == 0) {
			showProgress();

			WebserviceOperation operation = SessionState.getCommunicator().createVeuStartOperation();
			operation.receiver = BankParameterListActivity.this;
			ViewUtils.submitOperation(operation);
		}
	}

	// ------------------------------------------------------------------------
	// Web Service communication
	// ------------------------------------------------------------------------

	// Called for successful requests.
	@Override
	public void receivedResponseForRequest(WebserviceOperation operation) {
		// UI changes below go through runOnUiThread because this callback may arrive on a
		// background thread.
		if (operation.getType() == WebserviceOperation.Type.VEU_START) {
			TbLog.logInfo(
				"Received available bank parameters. " +
				"Show them and begin polling for loading status."
			);

			// Update the UI with the received bank parameters and stop the refresh indicator.
			runOnUiThread(new HideBankParameterListRunnable(this));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					swipeRefreshLayout.setRefreshing(false);
				}
			});
			runOnUiThread(new BankParameterRefreshRunnable(this));

			// Begin polling for the loading status after 3 seconds.
			scheduleLoadingStatusPoll();
		} else if (operation.getType() == WebserviceOperation.Type.VEU_LOADING_STATUS) {
			// Loading status successfully received.
			// Update list of bank parameters and continue polling if necessary.
			TbLog.logInfo(
				"Received bank parameter loading status updates: " +
				"if there are any pending bank parameters remaining, poll again."
			);

			runOnUiThread(new BankParameterRefreshRunnable(this));

			if( hasPendingBankParameters() )
				// At least one bank parameter is still loading. Initiate a new request after 3 seconds.
				scheduleLoadingStatusPoll();
		} else {
			TbLog.logError("Unhandled response: " + operation);
		}
	}

	// Called for any error during a request.
	@Override
	public void errorForRequest(WebserviceOperation operation, String title, String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new HideBankParameterListRunnable(BankParameterListActivity.this));
				swipeRefreshLayout.setRefreshing(false);

				AlertDialog.Builder builder = new AlertDialog.Builder(BankParameterListActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);

				// Retry the failed request.
				builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Views are hidden and progress shown before retrying, so the next
						// response or error decides what becomes visible.
						runOnUiThread(new HideParameterViewsRunnable(BankParameterListActivity.this));
						showProgress();
						SessionState.getCommunicator().getClient().retryFailed();
					}
				});

				// Cancel request and update display to show the most recent results.
				builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new HideBankParameterListRunnable(BankParameterListActivity.this));

						// The empty state appears only when nothing was ever loaded. Otherwise the
						// earlier results stay visible.
						if (SessionState.getCommunicator().getModel().getNumberOfVeuBanks() == 0) {
							// Show the empty state
							runOnUiThread(new ShowBankParameterEmptyRunnable(BankParameterListActivity.this));
						}

						SessionState.getCommunicator().getClient().clearFailed();
					}
				});

				// Not cancelable, so the user must pick Retry or Cancel. Back or an outside touch
				// cannot dismiss the dialog with the request unresolved.
				builder.setCancelable(false);

				AlertDialog alert = builder.create();
				alert.show();
				// Applied after show(), since the dialog's buttons are only created then.
				ThemeColors.styleAlertDialogTitle(alert);
			}
		});
	}

	/**
	 * Determine if any bank parameter is still loading, which is the case
	 * if at least one bank parameter has status PENDING.
	 *
	 * @return Whether any bank parameter has status PENDING.
	 */
	public final boolean hasPendingBankParameters() {
		// The count is re-read on every pass. An empty model returns false, so no poll is
		// scheduled.
		for (int i = 0; i < SessionState.getCommunicator().getModel().getNumberOfVeuBanks(); i++) {
			TbVeuBank bankParameter = SessionState.getCommunicator().getModel().getVeuBank(i);

			if (bankParameter.getLoadingStatus() == TbVeuBank.Status.PENDING) {
				TbLog.logInfo("Found at least one bank parameter with status PENDING.");
				return true;
			}
		}

		TbLog.logInfo("No more pending bank parameter.");
		return false;
	}

	/**
	 * Schedule new request to update loading status of all bank parameters.
	 */
	public final void scheduleLoadingStatusPoll() {
		Runnable pollTask = new Runnable() {
			@Override
			public void run() {
				WebserviceOperation operation =
					SessionState.getCommunicator().createVeuLoadingStatusOperation();
				operation.receiver = BankParameterListActivity.this;
				ViewUtils.submitOperation(operation);
			}
		};

		// One-shot delay, not a periodic task. Repetition only comes from the response handler
		// scheduling again.
		try {
			scheduler.schedule(pollTask, 3, TimeUnit.SECONDS);
		} catch (RejectedExecutionException e) {
			// A response that arrived after onDestroy shut the scheduler down: no more polls.
		}
	}

	/**
	 * Show the progress indicator while the list of bank parameters is being loaded.
	 */
	public final void showProgress() {
		// Posted to the UI thread because it is also called from onCreate and dialog callbacks,
		// and may be reached from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
				networkTextView.setVisibility(View.VISIBLE);
			}
		});
	}
}
