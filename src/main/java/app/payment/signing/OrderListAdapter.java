/*
 * Adapter for a paged order list that draws its rows from the session model, or in ordinal-3 mode
 * from a VEU bank, according to listMode. getCount and getSelectedCount pick the model counter for
 * the mode. getView sets each row's background from its selection state, binds the order through
 * bindOrderView and, when that order is still null, submits a request for the 32-order page
 * containing it. The hosting activity receives that response, so context must be a
 * PaymentListActivity whenever an unloaded row is drawn, or the cast in getView throws.
 */
package app.payment.signing;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.util.ViewUtils;
import app.session.SessionState;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbOrder;
import com.allevel.tembanking.tlib.TbPayment;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.PaymentListActivity;
import com.allevel.tembanking.ui.main.PaymentListActivity.ListMode;
import com.allevel.tembanking.widget.VerticalBarView;

public class OrderListAdapter extends BaseAdapter {
    /**
     * getCount, getView and getSelectedCount branch on this field's ordinal, while bindOrderView
     * compares it against the named constants.
     */
    public ListMode listMode;
    /**
     * Supplies colours and strings, and is cast to PaymentListActivity in getView.
     */
    public Context context;

    /**
     * Required in VEU mode, as the constructor checks, and read by getCount, getSelectedCount and
     * the selection check in getView. Rows themselves are fetched from a bank looked up again by
     * bankParameterIndex.
     */
    public TbVeuBank veuBank;

    @Override
    public int getCount() {

        // Counts are list totals rather than loaded entries, so a position can have no order yet;
        // getView handles that null.
        int modeOrdinal = this.listMode.ordinal();
        if (modeOrdinal == 0) {
            return SessionState.getCommunicator().getModel().getNumberOfOrdersToBeSigned();
        }
        if (modeOrdinal == 1) {
            return SessionState.getCommunicator().getModel().getNumberOfOrdersToBeSent();
        }
        if (modeOrdinal == 2) {
            return SessionState.getCommunicator().getModel().getNumberOfOrdersTransmitted();
        }
        if (modeOrdinal == 3) {
            return this.veuBank.getNumberOfOrders();
        }
        // An unknown ordinal logs and yields an empty list.
        TbLog.logError("unhandled mode: " + this.listMode);
        return 0;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override// BaseAdapter
    public View getView(int position, View view, ViewGroup container) {
        WebserviceOperation operation;
        TbOrder order;
        View inflate = view;
        if (inflate == null) {
            inflate = ViewUtils.inflate(container, R.layout.list_item_physical_payment, container, false);
            // The progress view is hidden only when a row is first inflated; recycled rows keep
            // its previous state.
            inflate.findViewById(R.id.loading_progress_view).setVisibility(View.INVISIBLE);
        }
        // New and recycled rows take their background from the selection state of the current mode.
        int selectResId = this.listMode.ordinal();
        if (selectResId != 0) {
            if (selectResId == 1) {
                if (SessionState.getCommunicator().getModel().isOrderToBeSentSelected(position)) {
                    // selectResId is reused here to hold a colour: LTGRAY when the order is
                    // selected, otherwise 0, which is fully transparent.
                    selectResId = Color.LTGRAY;
                } else {
                    selectResId = 0;
                }
                inflate.setBackgroundColor(selectResId);
            } else if (selectResId == 2) {
                // Ordinal 2 sets no background, so these rows keep the layout's default.
                TbLog.logError("Transmitted list does not offer selection");
            } else if (selectResId == 3) {
                // Ordinal 3 reads the selection from the veuBank field given to the constructor.
                if (this.veuBank.isOrderSelected(position)) {
                    selectResId = Color.LTGRAY;
                } else {
                    selectResId = 0;
                }
                inflate.setBackgroundColor(selectResId);
            }

        } else {
            if (SessionState.getCommunicator().getModel().isOrderToBeSignedSelected(position)) {
                selectResId = Color.LTGRAY;
            } else {
                selectResId = 0;
            }
            inflate.setBackgroundColor(selectResId);
        }

        // Page start for a missing order. For example, position 45 gives 45/32 = 1 and offset 32,
        // which covers orders 32 to 63.
        int position_offset = (position / 32) * 32;
        int modeOrdinal = this.listMode.ordinal();
        // Each branch binds first, so a missing order shows a cleared placeholder, and returns
        // early when the order exists. Only the null case goes on to submit a request.
        if (modeOrdinal == 0) {
            order = SessionState.getCommunicator().getModel().getOrderToBeSigned(position);
            bindOrderView(inflate, order);
            if (order != null) {
                return inflate;
            }
            operation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SIGN, 32, position_offset, true);

        } else if (modeOrdinal == 1) {
            order = SessionState.getCommunicator().getModel().getOrderToBeSent(position);
            bindOrderView(inflate, order);
            if (order != null) {
                return inflate;
            }
            operation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.SEND, 32, position_offset, true);
        } else if (modeOrdinal == 2) {
            order = SessionState.getCommunicator().getModel().getOrderTransmitted(position);
            bindOrderView(inflate, order);
            if (order != null) {
                return inflate;
            }
            operation = SessionState.getCommunicator().createGetOrdersOperation(Tembanking.OrderList.TRANSMITTED, 32, position_offset, true);
        } else if (modeOrdinal == 3) {
            // The bank comes from the activity's bankParameterIndex, not from the veuBank field.
            TbVeuBank veu_bank = SessionState.getCommunicator().getModel().getVeuBank(((PaymentListActivity) context).bankParameterIndex);
            order = veu_bank.getOrder(position);
            bindOrderView(inflate, order);
            if (order != null) {
                return inflate;
            }
            operation = SessionState.getCommunicator().createVeuGetOrdersOperation(veu_bank, 32, position_offset);
        } else {
            // An unknown ordinal returns the row without binding, so a recycled row keeps its old
            // contents.
            return inflate;
        }
        // Each page request reports to the hosting activity; the cast throws if context is not a
        // PaymentListActivity.
        operation.receiver = (PaymentListActivity) context;
        ViewUtils.submitOperation(operation);
        return inflate;
    }

    public OrderListAdapter(Context context, ListMode listMode, TbVeuBank bankParameter) {
        // Only VEU mode needs a bank; every other mode accepts a null bankParameter.
        if (listMode != ListMode.VEU || bankParameter != null) {
            this.context = context;
            this.listMode = listMode;
            this.veuBank = bankParameter;
            return;
        }
        throw new IllegalArgumentException("Argument 'bankParameter' must not be null for list mode VEU.");
    }

    /**
     * Returns the number of selected orders for the current mode. Transmitted mode logs and
     * returns 0, and unknown modes return 0 without logging.
     */
    public int getSelectedCount() {
        int modeOrdinal = this.listMode.ordinal();
        if (modeOrdinal == 0) {
            return SessionState.getCommunicator().getModel().getSelectedOrdersToBeSignedCount();
        }
        if (modeOrdinal == 1) {
            return SessionState.getCommunicator().getModel().getSelectedOrdersToBeSentCount();
        }
        if (modeOrdinal == 2) {
            TbLog.logError("Transmitted list does not offer selection.");
            return 0;
        } else if (modeOrdinal != 3) {
            return 0;
        } else {
            return veuBank.getSelectedOrdersCount();
        }
    }

    /**
     * Fills a row from an order or clears it. For an order, the amount is shown only when the
     * order is a TbPayment. The indicator bar shows as follows: in SEND mode only for send-allowed
     * orders; in TRANSMITTED mode only for payments, coloured from their state; in other modes for
     * marked or sign-allowed orders, with marked taking precedence. Each coloured case returns
     * early.
     */
    public final void bindOrderView(View view, TbOrder order) {
        // When no order is given, the texts are emptied; outside VEU mode the placeholder is also
        // grey.
        if (order != null) {
            TbPayment payment = order instanceof TbPayment ? (TbPayment) order : null;
            view.findViewById(R.id.cardView_layout).setVisibility(View.VISIBLE);
            // The card is made visible and white because a recycled row may have been greyed as a
            // placeholder.
            view.findViewById(R.id.cardView_layout).setBackgroundColor(this.context.getColor(R.color.colorWhite));

            ((TextView) view.findViewById(R.id.physical_payment_file_identifier_textView)).setText(order.getFileIdentifier());
            if (payment != null) {
                view.findViewById(R.id.physical_payment_amount_textView).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.physical_payment_amount_textView)).setText(payment.getFormattedAmountWithOptionalCurrency());
            } else {
                view.findViewById(R.id.physical_payment_amount_textView).setVisibility(View.INVISIBLE);
            }
            ((TextView) view.findViewById(R.id.physical_payment_creation_date_textView)).setText(this.context.getString(R.string.Payment_CreationDateFormatted_Android, new Object[]{order.getFormattedCreationTime()}));
            ((TextView) view.findViewById(R.id.physical_payment_order_type_textView)).setText(order.getLocalizedOrderType());
            if (this.listMode != ListMode.TRANSMITTED) {
                if (this.listMode == ListMode.SEND) {
                    if (order.isSendAllowed()) {
                        view.findViewById(R.id.physical_payment_traffic_light).setVisibility(View.VISIBLE);
                        ((VerticalBarView) view.findViewById(R.id.physical_payment_traffic_light)).setColor(-7566196);
                        return;
                    }
                } else if (order.isMarked()) {
                    view.findViewById(R.id.physical_payment_traffic_light).setVisibility(View.VISIBLE);
                    ((VerticalBarView) view.findViewById(R.id.physical_payment_traffic_light)).setColor(-16738858);
                    return;
                } else if (order.isSignAllowed()) {
                    view.findViewById(R.id.physical_payment_traffic_light).setVisibility(View.VISIBLE);
                    ((VerticalBarView) view.findViewById(R.id.physical_payment_traffic_light)).setColor(-7566196);
                    return;
                }
            } else if (payment != null) {
                view.findViewById(R.id.physical_payment_traffic_light).setVisibility(View.VISIBLE);
                ((VerticalBarView) view.findViewById(R.id.physical_payment_traffic_light)).setColorFromPaymentState(payment.getPaymentsStateEnum());
                return;
            }
        } else {
            if (this.listMode != ListMode.VEU) {
                view.findViewById(R.id.cardView_layout).setBackgroundColor(this.context.getColor(R.color.colorLightGray));
            }
            ((TextView) view.findViewById(R.id.physical_payment_file_identifier_textView)).setText("");
            ((TextView) view.findViewById(R.id.physical_payment_amount_textView)).setText("");
            ((TextView) view.findViewById(R.id.physical_payment_creation_date_textView)).setText("");
            ((TextView) view.findViewById(R.id.physical_payment_order_type_textView)).setText("");
        }
        // Reached by the null case and by every order whose mode condition did not colour the bar,
        // for example an order in SEND mode that is not send-allowed.
        view.findViewById(R.id.physical_payment_traffic_light).setVisibility(View.INVISIBLE);
    }
}
