/*
 * Shows the logical payments of one payment as a paged list and opens a detail screen when a
 * loaded row is tapped. The adapter reads rows from the payment field. When a row's entry is still
 * null, the adapter calls getMoreLogicalPayments, which builds a webservice request for the
 * 32-entry page holding that position and hands the response to responseReceiver. The fragment
 * never fills payment, paymentMode, bankParameterIndex, physicalPaymentIndex or responseReceiver
 * itself, so whoever creates it must set these public fields.
 */
package app.payment.signing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.ViewUtils;
import app.session.SessionState;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbLogicalPayment;
import com.allevel.tembanking.tlib.TbPayment;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.LogicalPaymentActivity;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;

public class LogicalPaymentListFragment extends Fragment {

    /**
     * Both this and adapter are created in onCreateView and stay null until the view exists.
     */
    public ListView listView;
    public BaseAdapter adapter;

    /**
     * Read without a null check in getMoreLogicalPayments, so it must be set before any unloaded
     * row is drawn.
     */
    public PhysicalPaymentActivity.PaymentMode paymentMode;
    /**
     * Forwarded to the detail activity. In ordinal-4 mode it also selects the bank passed to the
     * page request.
     */
    public int bankParameterIndex;
    /**
     * Only forwarded to the detail activity as an intent extra.
     */
    public int physicalPaymentIndex;

    /**
     * Supplies the row count and entries. While it is null, getCount returns 0 and the list is
     * empty.
     */
    public TbPayment payment;

    /**
     * Attached to every operation that getMoreLogicalPayments submits, so page responses arrive
     * here.
     */
    public TbResponseReceiver responseReceiver;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        // Inflated with attachToRoot false because the framework attaches the returned view
        // itself.
        this.listView = (ListView) layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
        this.listView.setDivider(null);
        this.listView.setDividerHeight(0);

        // The anonymous adapter reads the outer payment field on each call. Replacing payment and
        // calling notifyDataSetChanged therefore changes what is shown without a new adapter.
        this.adapter = new BaseAdapter() {
            @Override// BaseAdapter
            public int getCount() {
                if (payment != null) {
                    return payment.getNumberOfLogicalPayments();
                } else {
                    return 0;
                }
            }

            @Override// BaseAdapter
            public Object getItem(int i) {
                return null;
            }

            @Override// BaseAdapter
            public long getItemId(int i) {
                return 0;
            }

            @Override// BaseAdapter
            public View getView(int position, View convertView, ViewGroup container) {

                // A recycled row keeps its previous texts and visibility. Each branch below
                // rewrites every text it uses, and the loaded branch sets visibility both ways.
                View view = convertView;
                if (view == null) {
                    view = ViewUtils.inflate(container, R.layout.list_item_logical_payment, container, false);
                }

                if (payment != null) {
                    TbLogicalPayment item = payment.getLogicalPayment(position);
                    // A null entry means this position's page has not been loaded yet. Its page is
                    // requested and the row's texts are cleared.
                    if (item != null) {
                        ((TextView) view.findViewById(R.id.logical_payment_account_identifier_textView)).setText(item.getOriginatorAccountIdentifier());
                        ((TextView) view.findViewById(R.id.logical_payment_due_date_textView)).setText(getResources().getString(R.string.Payment_DueDateFormatted_Android, new Object[]{item.getLocalizedDueTime(container.getContext())}));
                        // While not all transactions are fetched, the count and amount views are
                        // hidden. INVISIBLE keeps their layout space in the row.
                        if (payment.isNotAllTransactionsFetched()) {
                            view.findViewById(R.id.logical_payment_number_of_transactions_textView).setVisibility(View.INVISIBLE);
                            view.findViewById(R.id.logical_payment_amount_textView).setVisibility(View.INVISIBLE);
                        } else {
                            view.findViewById(R.id.logical_payment_number_of_transactions_textView).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.logical_payment_amount_textView).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.logical_payment_number_of_transactions_textView)).setText(getResources().getString(R.string.Payment_NumberOfTransactionsFormatted, new Object[]{item.getNumberOfTransactions()}));
                            ((TextView) view.findViewById(R.id.logical_payment_amount_textView)).setText(item.getFormattedAmountWithOptionalCurrency());
                        }
                    } else {
                        ((TextView) view.findViewById(R.id.logical_payment_account_identifier_textView)).setText("");
                        ((TextView) view.findViewById(R.id.logical_payment_due_date_textView)).setText("");
                        ((TextView) view.findViewById(R.id.logical_payment_number_of_transactions_textView)).setText("");
                        ((TextView) view.findViewById(R.id.logical_payment_amount_textView)).setText("");
                        // get next logical payments
                        LogicalPaymentListFragment.this.getMoreLogicalPayments(position, view);
                    }
                }
                return view;
            }
        };
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override// AdapterView.OnItemClickListener
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // A tap on a row whose entry is not loaded yet only logs, so the detail screen
                // never opens on a placeholder.
                if (LogicalPaymentListFragment.this.payment != null && LogicalPaymentListFragment.this.payment.getLogicalPayment(position) != null) {
                    Intent intent = new Intent(view.getContext(), LogicalPaymentActivity.class);
                    // Only the mode, the indices and the confidentiality flag go into the intent;
                    // the payment object itself is not passed.
                    intent.putExtra("paymentMode", LogicalPaymentListFragment.this.paymentMode);
                    intent.putExtra("bankParameterIndex", LogicalPaymentListFragment.this.bankParameterIndex);
                    intent.putExtra("physicalPaymentIndex", LogicalPaymentListFragment.this.physicalPaymentIndex);
                    intent.putExtra("logicalPaymentIndex", position);
                    intent.putExtra("isConfidential", LogicalPaymentListFragment.this.payment.isConfidential());
                    // start the activity through the hosting activity; without an attached host
                    // an IllegalStateException is thrown.
                    LogicalPaymentListFragment.this.startActivity(intent);
                    // Returning here skips the not-yet-fetched log line below.
                    return;
                }
                TbLog.logInfo("User tapped on a logical payment which hasn't been fetched yet (pos=" + position + ").");
            }
        });
        return this.listView;
    }

    /**
     * Sends a request for the 32-entry page that contains position. It is called from getView each
     * time an unloaded row is drawn, so several rows of one page can each submit a request for the
     * same fromIndex.
     */
    public final void getMoreLogicalPayments(int position, View view) {
        // Integer division rounds down to the page start. For example, position 70 gives 70/32 = 2
        // and fromIndex 64, so entries 64 to 95 are requested.
        int fromIndex =   (position / 32) * 32;
        // Branches on the enum's declaration order. Reordering the PaymentMode constants changes
        // which request is sent. Both card-reader modes (0 and 5) page the marked signable.
        int modeOrdinal = this.paymentMode.ordinal();
        WebserviceOperation operation;
        if (modeOrdinal == 0 || modeOrdinal == 5) {
            operation = SessionState.getCommunicator().createGetSignableOperation(32, fromIndex);

        } else if (modeOrdinal == 1 || modeOrdinal == 2 || modeOrdinal == 3) {
            // Ordinals 1 to 3 share the plain logical-payments request built from the payment.
            operation = SessionState.getCommunicator().createGetLogicalPaymentsOperation(this.payment, 32, fromIndex);

        } else if (modeOrdinal == 4) {
            // Ordinal 4 first looks up the bank by bankParameterIndex and passes it together with
            // the payment.
            TbVeuBank veuBank = SessionState.getCommunicator().getModel().getVeuBank(this.bankParameterIndex);
            operation = SessionState.getCommunicator().createVeuGetLogicalPaymentsOperation(this.payment, veuBank, 32, fromIndex);
        } else {
            // Any other ordinal logs and returns before a receiver is set, so no request is sent.
            TbLog.logError("Unhandled mode: " + this.paymentMode);
            return;
        }
        // The receiver must be set before submitting, or the response would not reach
        // responseReceiver.
        operation.receiver =  this.responseReceiver;
        ViewUtils.submitOperation(operation);
    }

}
