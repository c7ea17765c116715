/*
 * Feeds the search-result list. The row count and each row's transaction come from the session
 * model's search results, so the adapter keeps no rows of its own. A row whose transaction is
 * loaded shows counterpart, purpose and an amount coloured by sign. A row the model returns null
 * for shows shimmer placeholders and submits a search request for the 32-entry page that holds it,
 * and the hosting AccountListActivity receives that operation's result.
 */
package app.ui.accounts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ui.guard.ThemeColors;
import app.session.SessionState;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbAccount;
import com.allevel.tembanking.tlib.TbAccountStatementTransaction;
import com.allevel.tembanking.tlib.TbMoney;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.accountInformation.AccountListActivity;

import app.util.ViewUtils;

public class StatementAdapter extends BaseAdapter {
    /**
     * Must be an AccountListActivity, because getView casts it to receive the page requests.
     */
    public Context context;
    /**
     * The search text and the account are passed unchanged into every page request.
     */
    public String searchText;
    public TbAccount account;

    @Override
    public int getCount() {
        // The row count comes straight from the model, so positions the model has no transaction
        // for are still rows and are drawn as placeholders.
        return SessionState.getCommunicator().getModel().getNumberOfSearchResultTransactions();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        // Recycled rows come back as they were last drawn, which is why each branch below resets
        // the texts, colours and visibilities it depends on.
        if(view == null)
        {
            view = ViewUtils.inflate(viewGroup, R.layout.list_item_account_statement, viewGroup, false);
        }

        ShimmerFrameLayout shimmerCounterpart = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container_counterpart);
        ShimmerFrameLayout shimmerPurpose = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container_transaction_purpose);
        ShimmerFrameLayout shimmerAmount = (ShimmerFrameLayout) view.findViewById(R.id.shimmer_view_container_transaction_amount);

        TbAccountStatementTransaction transaction = SessionState.getCommunicator().getModel().getSearchResultTransaction(position);

        if(transaction != null)
        {
            // With an empty counterpart name the purpose takes its place, so the row then shows
            // the purpose in both text views.
            if(transaction.getCounterpartName().isEmpty())

            {
                ( (TextView) view.findViewById(R.id.account_statement_transaction_counterpart_textView)).setText(transaction.getPurpose());
            }
            else
            {
                ( (TextView) view.findViewById(R.id.account_statement_transaction_counterpart_textView)).setText(transaction.getCounterpartName());
            }

            ( (TextView) view.findViewById(R.id.account_statement_transaction_purpose_textView)).setText(transaction.getPurpose());

            TbMoney money = transaction.getMoney();
            if(money != null)
            {
                // A negative amount gets the error colour, and any other amount gets the success
                // colour.
                if(money.isNegative())
                {
                    ((TextView) view.findViewById(R.id.account_statement_transaction_amount_textView)).setTextColor(ThemeColors.errorColor);

                }
                else
                {
                    ((TextView) view.findViewById(R.id.account_statement_transaction_amount_textView)).setTextColor(ThemeColors.successColor);
                }
                ((TextView) view.findViewById(R.id.account_statement_transaction_amount_textView)).setText(money.getLocalizedAmountWithCurrency());

            }
            else
            {
                ((TextView) view.findViewById(R.id.account_statement_transaction_amount_textView)).setText("");
            }
            // Interim entries override all three colours, including the amount's sign colour. The
            // else branch resets only counterpart and purpose, because the amount colour was
            // already set above.
            if(transaction.isInterimStatement())
            {
                ((TextView) view.findViewById(R.id.account_statement_transaction_amount_textView)).setTextColor(ThemeColors.interimColor);
                ( (TextView)view.findViewById(R.id.account_statement_transaction_counterpart_textView)).setTextColor(ThemeColors.interimColor);
                ( (TextView)view.findViewById(R.id.account_statement_transaction_purpose_textView)).setTextColor(ThemeColors.interimColor);

            }
            else
            {
                ((TextView) view.findViewById(R.id.account_statement_transaction_counterpart_textView)).setTextColor(ThemeColors.textColor);
                ((TextView)view.findViewById(R.id.account_statement_transaction_purpose_textView)).setTextColor(ThemeColors.textColor);

            }
            // A loaded row hides the shimmer and shows the text, undoing a placeholder state that
            // a recycled row may still carry.
            shimmerCounterpart.setVisibility(View.GONE);
            shimmerPurpose.setVisibility(View.GONE);
            shimmerAmount.setVisibility(View.GONE);

            view.findViewById(R.id.account_statement_transaction_counterpart_textView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.account_statement_transaction_purpose_textView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.account_statement_transaction_amount_textView).setVisibility(View.VISIBLE);
        }
        else
        {
            view.findViewById(R.id.shimmer_view_container_counterpart).setBackgroundColor(ThemeColors.shimmerColor);
            view.findViewById(R.id.shimmer_view_container_transaction_purpose).setBackgroundColor(ThemeColors.shimmerColor);
            view.findViewById(R.id.shimmer_view_container_transaction_amount).setBackgroundColor(ThemeColors.shimmerColor);

            // INVISIBLE rather than GONE keeps the text views' layout space while the shimmer
            // shows in their place.
            view.findViewById(R.id.account_statement_transaction_counterpart_textView).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.account_statement_transaction_purpose_textView).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.account_statement_transaction_amount_textView).setVisibility(View.INVISIBLE);

            shimmerCounterpart.setVisibility(View.VISIBLE);
            shimmerPurpose.setVisibility(View.VISIBLE);
            shimmerAmount.setVisibility(View.VISIBLE);

            // load the page of search results that contains this position
            int pageSize = 32;
            // Integer division rounds down to the page start. Position 70 gives 70 / 32 = 2, then
            // 2 * 32 = 64, so entries 64 to 95 are requested.
            int pageSkip = position / pageSize * pageSize;
            WebserviceOperation operation = SessionState.getCommunicator().createSearchInAccountStatementsOperation(account, searchText, pageSize, pageSkip);
            // The cast throws ClassCastException if the adapter was built with any other kind of
            // context.
            operation.receiver = (AccountListActivity) context;
            ViewUtils.submitOperation(operation);
        }


        return view;
    }

    public StatementAdapter(Context context, TbAccount account, String searchText) {

        this.context = context;
        this.account = account;
        this.searchText = searchText;
    }

}
