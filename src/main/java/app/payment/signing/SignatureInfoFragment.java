/*
 * Lists the signature records of one payment, one row per record showing signatory, signature
 * type, timestamp and authorisation level. The adapter reads the public payment field on every
 * call. A caller therefore sets payment and then notifies adapter to show new data. While payment
 * is null, getCount returns 0 and the list has no rows.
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

import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPayment;

public class SignatureInfoFragment extends Fragment {
    public BaseAdapter adapter;

    public TbPayment payment;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ListView listView = (ListView) layoutInflater.inflate(R.layout.fragment_list, viewGroup, false);
        // Only the divider drawable is removed here; the divider height is not changed.
        listView.setDivider(null);
        this.adapter = new BaseAdapter() {
            @Override // BaseAdapter
            public int getCount() {
                if (SignatureInfoFragment.this.payment != null) {
                    return SignatureInfoFragment.this.payment.getNumberOfSignatureInfos();
                }
                return 0;
            }

            @Override // BaseAdapter
            public Object getItem(int i) {
                return null;
            }

            @Override // BaseAdapter
            public long getItemId(int i) {
                return 0;
            }

            @Override // BaseAdapter
            public View getView(int position, View view, ViewGroup parent) {
                // A reused row is not cleared first. When a payment is present, all four texts are
                // overwritten.
                if (view == null) {
                    view = ViewUtils.inflate(parent, R.layout.list_item_signature_info, parent, false);
                }
                if (SignatureInfoFragment.this.payment != null) {
                    ((TextView) view.findViewById(R.id.signature_info_user_textView)).setText(SignatureInfoFragment.this.payment.getSignatoryOfSignatureInfo(position));
                    ((TextView) view.findViewById(R.id.signature_info_type_textView)).setText(SignatureInfoFragment.this.payment.getSignatureTypeOfSignatureInfo(position));
                    ((TextView) view.findViewById(R.id.signature_info_date_textView)).setText(SignatureInfoFragment.this.payment.getFormattedTimestampOfSignatureInfo(position));
                    ((TextView) view.findViewById(R.id.signature_info_authorisation)).setText(SignatureInfoFragment.this.payment.getAuthorisationLevelOfSignatureInfo(position));
                } else {
                    // With a null payment getCount is 0, so this branch runs only if payment
                    // becomes null after the count was taken. The row is then returned with its
                    // old texts.
                    TbLog.logError("Signature info requested at position " + position + ", but no payment is present.");
                }
                return view;
            }
        };
        listView.setAdapter(this.adapter);
        return listView;
    }
}
