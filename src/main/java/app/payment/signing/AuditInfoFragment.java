/*
 * Shows a payment's audit trail as a list of rows with user, status, event and time. onCreateView
 * inflates a ListView without dividers and binds it to an anonymous adapter that reads the public
 * payment field on every call. The fragment keeps no copy of the data, and both the row count and
 * each row's text come straight from the payment's audit accessors.
 */
package app.payment.signing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPayment;

import app.util.ViewUtils;

/**
 * Lists the audit entries of payment. With no payment the list is empty. Setting payment after the
 * view exists needs adapter.notifyDataSetChanged() to show rows.
 */
public class AuditInfoFragment extends Fragment {
    /**
     * Shared with the adapter, so replacing it changes what getCount and getView return on their
     * next call.
     */
    public TbPayment payment;

    /**
     * Assigned in onCreateView, so it stays null until the view has been created.
     */
    public BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);

        listView.setDivider(null);

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                if (payment != null) {
                    return payment.getNumberOfAuditInfos();
                }
                return 0;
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
            public View getView(int position, View view, ViewGroup parentView) {
                // Reuses a recycled row when the ListView passes one, and inflates
                // list_item_audit_info only when none is available.
                if (view == null) {
                    view = ViewUtils.inflate(parentView, R.layout.list_item_audit_info,
                            parentView, false);
                }

                // Covers the case where payment became null after getCount returned a positive
                // count; the row is then returned unfilled and an error is logged.
                if (payment != null) {
                    TextView user = view.findViewById(R.id.audit_info_user_textView);
                    TextView status = view.findViewById(R.id.audit_info_status_textView);
                    TextView event = view.findViewById(R.id.audit_info_event_textView);
                    TextView date = view.findViewById(R.id.audit_info_date_textView);

                    user.setText(payment.getUserOfAuditInfo(position));
                    // Status and time are formatted with the parent view's Context.
                    status.setText(payment.getLocalizedStatusOfAuditInfo(position, parentView.getContext()));
                    event.setText(payment.getEventOfAuditInfo(position));
                    date.setText(payment.getFormattedTimeOfAuditInfo(position, parentView.getContext()));
                } else {
                    TbLog.logError("Audit info requested at position " + position + ", but no payment is present.");
                }

                return view;
            }
        };
        listView.setAdapter(adapter);
        return listView;
    }
}
