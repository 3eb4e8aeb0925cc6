/*
 * Shows the stored royalty payment requests as a list of cards, or a no-data view when there are
 * none. onCreate reads the whole list once from the payment accessor into mList, then setLayout
 * either shows the empty view or binds mList to a ListView through the inner adapter, so the list
 * must be loaded before setLayout runs. The adapter builds each row from one RoyaltyPayment,
 * choosing background colour, status text and paid date from the payment's state, and formats the
 * requested amount with the default locale's number format. Rows are display-only, and the
 * action-bar home button logs an analytics event and returns to the home screen.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.RoyaltyPaymentAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.RoyaltyPayment;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.util.AppUtil;

public class RoyaltyPaymentHistoryActivity extends FirebaseAppCompatActivity
{
	private static final Logger LOGGER = Logger.getLogger(RoyaltyPaymentHistoryActivity.class,
																			false);
	private static final Tracker TRACKER;

	private List<RoyaltyPayment> mList;

	static
	{
		// Taken once, when the class is first loaded, from the application's default tracker;
		// every instance of this screen sends its events through this one object.
		TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
	}

	/***************************************************************************
	 * create intent.
	 * @param context
	 * @return created intent
	 ***************************************************************************/
	public static Intent createIntent(final Context context)
	{
		return new Intent(context, RoyaltyPaymentHistoryActivity.class);
	}

	/***************************************************************************
	 * onCreate
	 ***************************************************************************/
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.royalty_payment);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before setLayout, which calls isEmpty on mList; a null result from the accessor
		// would fail there.
		getRoyaltyPaymentList();

		setLayout();
	}

	/***************************************************************************
	 * get royalty payment list
	 ***************************************************************************/
	private void getRoyaltyPaymentList()
	{
		// Read synchronously inside onCreate; the list is not reloaded in onResume, so changes
		// made elsewhere appear only when the screen is created again.
		mList = RoyaltyPaymentAccessor.getWritable(getApplicationContext())
													.getRoyaltyPaymentList();
	}

	/***************************************************************************
	 * setLayout
	 ***************************************************************************/
	private void setLayout()
	{
		if(mList.isEmpty())
		{
			emptyLayout();
		}
		else
		{
			setListLayout();
		}
	}

	/***************************************************************************
	 * set emptyLayout
	 ***************************************************************************/
	private void emptyLayout()
	{
		// Exactly one of the two views is visible: the no-data view is shown and the list is
		// removed from layout entirely, not just hidden.
		findViewById(R.id.royalty_payment_no_data).setVisibility(View.VISIBLE);
		findViewById(R.id.royalty_payment_list).setVisibility(View.GONE);
	}

	/***************************************************************************
	 * setListLayout
	 ***************************************************************************/
	private void setListLayout()
	{
		// Resource id 0 is passed because getView inflates its own row layout and never relies on
		// the adapter's default resource.
		final RoyaltyPaymentHistoryAdapter adapter
							= new RoyaltyPaymentHistoryAdapter(getApplicationContext(), 0, mList);
		final ListView view = findViewById(R.id.royalty_payment_list);
		view.setAdapter(adapter);
	}

	/***************************************************************************
	 * get formatted price
	 * @param price
	 * @return formatted price
	 ***************************************************************************/
	private String getFormattedPrice(final int price)
	{
		// getInstance uses the default locale, so grouping follows the device setting; for example
		// 12345 becomes "12,345" in an English locale.
		final NumberFormat nf = NumberFormat.getInstance();

		return nf.format(price);
	}

	/***************************************************************************
	 * onOptionsItemSelected.
	 ***************************************************************************/
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		// Only the up button is handled, but every item returns true below, so all selections
		// count as consumed.
		if(id == android.R.id.home)
		{
			// back to home
			TRACKER.send(
					AnalyticsReport.event(
							Category.CATEGORY_CREATOR_INFO, Action.BACK_TO_TOP, "アクションバー"));
			AppUtil.backToHome(this);
		}

		return true;
	}

	/***************************************************************************
	 * onResume.
	 ***************************************************************************/
	@Override
	protected final void onResume()
	{
		super.onResume();
	}

	/***************************************************************************
	 * RoyaltyPaymentHistoryAdapter
	 ***************************************************************************/
	private class RoyaltyPaymentHistoryAdapter extends ArrayAdapter<RoyaltyPayment>
	{
		private LayoutInflater mInflater;

		/*************************************************************************
		 * RoyaltyPaymentHistoryAdapter
		 * @param context
		 * @param resource
		 * @param listItems
		 *************************************************************************/
		private RoyaltyPaymentHistoryAdapter(final Context context,
											final int resource,
											final List<RoyaltyPayment> listItems)
		{
			super(context, resource, listItems);
			// The inflater comes from the context handed in, which setListLayout supplies as the
			// application context.
			this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/*************************************************************************
		 * (non-Javadoc)
		 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 *************************************************************************/
		@Override
		public final View getView(final int position, final View convertView, final ViewGroup parent)
		{
			// Each call inflates a new row; with a null parent the row is not attached here and
			// the ListView attaches the returned view itself.
			final View view = this.mInflater.inflate(R.layout.royalty_payment_list_item, null);

			final CardView cardView = view.findViewById(R.id.royalty_payment_list_item_background);
			final TextView statusTextView = view.findViewById(R.id.royalty_payment_list_item_status);
			final TextView requestedTextView = view.findViewById(R.id.royalty_payment_list_item_requested);
			final TextView requestedDateTextView = view.findViewById(R.id.royalty_payment_list_item_requested_date);
			final TextView payedDateTextView = view.findViewById(R.id.royalty_payment_list_item_payed_date);

			final RoyaltyPayment item = getItem(position);

			// A null item returns the freshly inflated row with its layout defaults, skipping all
			// the binding below.
			if(CommonUtils.isNull(item))
			{
				return view;
			}

			// ステータス
			// 背景色
			if(item.inPayed())
			{
				// Checked first, so a payment for which both inPayed and isCanceled were true
				// would be shown as paid.
				cardView.setCardBackgroundColor(
						ContextCompat.getColor(
								getApplicationContext(), R.color.app_back_color));
				statusTextView.setText(getString(R.string.S4503));
				statusTextView.setTextColor(
						ContextCompat.getColor(
								getApplicationContext(), R.color.app_text_color_main));
				// Only paid rows show a paid date; the canceled and pending branches put "-" in
				// the same field.
				payedDateTextView.setText(
						AsunaroDateUtis.getLocalFormattedDateString(
								item.getPayedDate(), getString(R.string.order_history_browse_date_format)));
			}
			else if(item.isCanceled())
			{
				// Canceled rows get the gray background but keep the main text colour for their
				// status.
				cardView.setCardBackgroundColor(
						ContextCompat.getColor(
								getApplicationContext(), R.color.app_back_color_gray_4));
				statusTextView.setText(getString(R.string.S4508));
				statusTextView.setTextColor(
						ContextCompat.getColor(
								getApplicationContext(), R.color.app_text_color_main));
				payedDateTextView.setText("-");
			}
			else
			{
				// Any payment neither paid nor canceled lands here: normal background with its
				// status in red text.
				cardView.setCardBackgroundColor(
						ContextCompat.getColor(
								getApplicationContext(), R.color.app_back_color));
				statusTextView.setText(getString(R.string.S4502));
				statusTextView.setTextColor(
						ContextCompat.getColor(
								getApplicationContext(), R.color.app_text_color_red));
				payedDateTextView.setText("-");
			}

			// 申請額
			requestedTextView.setText(
					getString(R.string.S4504,
							getFormattedPrice(item.getRequested()))
			);

			// 申請日
			requestedDateTextView.setText(
					AsunaroDateUtis.getLocalFormattedDateString(
							item.getRequestedDate(), getString(R.string.order_history_browse_date_format)));

			return view;
		}

		/***************************************************************************
		 * isEnabled
		 * @param position
		 ***************************************************************************/
		@Override
		public final boolean isEnabled(final int position)
		{
			// Returning false for every position makes rows unclickable and unselectable, matching
			// the absence of any item click handling.
			return false;
		}
	}
}
