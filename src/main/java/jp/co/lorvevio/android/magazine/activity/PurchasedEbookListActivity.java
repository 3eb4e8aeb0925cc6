/*
 * Lists the locally stored purchased ebooks and lets the user open or share each one as a PDF.
 * onCreate sets the layout and enables the up arrow, then starts a background task that reads
 * every ebook from EbookDao. On the main thread, onPostExecute then reports an error, shows the
 * empty view or installs the adapter. The adapter binds each row's cover, date and title and wires
 * four tap targets: three open the PDF with ACTION_VIEW and one sends it with ACTION_SEND. Both
 * actions log an analytics event.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.EbookDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Ebook;

/**
 *
 * <h2>PurchasedEbookListActivity</h2>
 * <h3>購入済みのEbook一覧を表示するアクティビティです。</h3>
 */
public class PurchasedEbookListActivity extends FirebaseAppCompatActivity {
	// =========================================================================
	// ●private static final
	// プロパティー
	/** ロガー */
	private static final Logger LOGGER = Logger.getLogger(PurchasedEbookListActivity.class, false);
	/** トラッカー */
	private static final Tracker TRACKER;
	static {
		// Resolved once, when the class loads, and shared by every instance and by the adapter's
		// click handlers.
		AsunaroApplication application = AsunaroApplication.getInstance();
		TRACKER = application.getDefaultTracker();
	}

	// =========================================================================
	// ●public static
	// メソッド
	/**
	 * このクラスのインテントを作成します。
	 * @param context コンテキスト
	 * @return このクラスのインテント
	 * @throws NullPointerException
	 *         渡したコンテキストがnullだった場合に終了します。
	 */
	public static Intent createIntent(Context context) {
		// No extras are added; the screen needs no input to build its list.
		Intent intent = new Intent(context, PurchasedEbookListActivity.class);
		return intent;
	}

	// =========================================================================
	// ●オーバーライドするメソッド
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before showList, because onPostExecute looks up the list view and
		// the empty view by id.
		setContentView(R.layout.purchased_ebook_list);
		makeLayout();
		showList();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void onResume() {
		super.onResume();
	}

	// =========================================================================
	// ●メソッド
	/**
	 * レイアウトを構築します。
	 */
	private void makeLayout() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * 画面を構築します。
	 */
	private void showList() {
		// The DAO read runs off the main thread, and views are touched only in onPostExecute,
		// which runs on the main thread.
		new AsyncTask<Object, Object, List<Ebook>>() {

			// Written in doInBackground and read in onPostExecute; AsyncTask makes writes from the
			// background step visible to the post-execute step.
			private BaseAppException mException;

			@Override
			protected List<Ebook> doInBackground(Object... params) {
				List<Ebook> list = null;
				EbookDao ebookDao = EbookDao.getWritable(getApplicationContext());
				try {
					// Only AppException is recorded. When it is caught, list stays null and the
					// error path below is taken.
					list = ebookDao.get();
				} catch (AppException e) {
					mException = e;
				} finally {
					ebookDao.close();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Ebook> ebooks) {
				// An error takes priority: the list is left without an adapter, and false is
				// passed as the backToHome flag.
				if (!CommonUtils.isNull(mException)) {
					handleException(mException, AppSettings.getString(getApplicationContext(),
							R.string.ErrMsg), false);
					return;
				}

				// リスト
				ListView listView = (ListView)findViewById(R.id.purchased_ebook_list);
				// データなし
				if (CommonUtils.isNull(ebooks) || ebooks.isEmpty()) {
					// With no adapter set, the ListView treats itself as empty and shows this
					// view; a null list and an empty list are handled the same way.
					listView.setEmptyView(findViewById(R.id.purchased_ebook_list_empty));
					return;
				}
				listView.setAdapter(new PurchasedEbookListAdapter(getApplicationContext(), ebooks));
			}
		}.execute();
	}

	/** エラー処理 */
	private void handleException(BaseAppException e, String msg, boolean backToHome) {
		// Runs in order: analytics report, errFire, debug log, then the alert dialog that shows
		// msg to the user.
		TRACKER.send(Report.exception(e));
		errFire(e);
		LOGGER.d(e.getMessage());
		AppUtil.showAlertDialog(this, msg, e, backToHome);
	}

	// =========================================================================
	// ●内部クラス
	/**
	 * Ebookリストアダプタです。
	 *
	 */
	private class PurchasedEbookListAdapter extends ArrayAdapter<Ebook> {
		private final Context mContext;
		private final LayoutInflater mInflater;

		/**
		 * このクラスの新しいインスタンスを作成します。
		 *
		 * @param context
		 *            コンテキスト。
		 * @param list
		 *            項目のリスト。
		 * @throws NullPointerException
		 *             渡した引数がnullだった場合に終了します。
		 */
		private PurchasedEbookListAdapter(Context context, List<Ebook> list) {
			// Resource id 0 is passed because getView inflates its own row layout instead of the
			// ArrayAdapter default.
			super(context, 0 , list);
			mContext = context;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean isEnabled(int position) {
			// Every row is enabled, so none are drawn or treated as separators.
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// When getChildViewHolder returns null, a new row is inflated and its child views are
			// collected into a SparseArray keyed by their own ids.
			SparseArray<View> holder = getChildViewHolder(convertView);
			if (CommonUtils.isNull(holder)) {
				// With a non-null root, inflate attaches the row to that root and returns the
				// root. convertView is therefore a new FrameLayout wrapping the row, and
				// findViewById on it searches the row.
				convertView = mInflater.inflate(R.layout.purchased_ebook_list_item, new FrameLayout(getApplicationContext()));

				holder = new SparseArray<View>();
				holder.append(R.id.purchased_ebook_list_item_container, convertView.findViewById(R.id.purchased_ebook_list_item_container));
				holder.append(R.id.purchased_ebook_list_item_image, convertView.findViewById(R.id.purchased_ebook_list_item_image));
				holder.append(R.id.purchased_ebook_list_item_description_date, convertView.findViewById(R.id.purchased_ebook_list_item_description_date));
				holder.append(R.id.purchased_ebook_list_item_description_title, convertView.findViewById(R.id.purchased_ebook_list_item_description_title));
				holder.append(R.id.purchased_ebook_list_item_action_open, convertView.findViewById(R.id.purchased_ebook_list_item_action_open));
				holder.append(R.id.purchased_ebook_list_item_action_share, convertView.findViewById(R.id.purchased_ebook_list_item_action_share));
			}

			// A null item leaves the row unbound and without click listeners.
			final Ebook ebook = (Ebook)getItem(position);
			if (CommonUtils.isNull(ebook)) {
				return convertView;
			}


			// デフォルト画素
			Resources res = PurchasedEbookListActivity.this.getResources();
			Bitmap defImg = BitmapFactory.decodeResource(res, R.drawable.square_img_gray, null);

			ImageView imageView = (ImageView)holder.get(R.id.purchased_ebook_list_item_image);
			
			BitmapFactory.Options imageOpt = new BitmapFactory.Options();
			// A sample size of 4 decodes a quarter of the width and height. For example, an
			// 800x1200 cover becomes 200x300, and at 2 bytes per pixel in RGB_565 it takes 120000
			// bytes.
			imageOpt.inSampleSize = 4; 
			imageOpt.inPreferredConfig = Bitmap.Config.RGB_565;

			// The cover is read from the file path of the ebook's cover URI, with the sampling
			// options above.
			UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap ubm = new UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap(ebook.getCoverImageUri(mContext).getPath() ,  imageOpt);
			
	        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(mContext, ubm, imageView, defImg);
			
			//作成日を書式設定して表示

			String date = AsunaroDateUtis.getLocalFormattedDateString(ebook.getCreatedDate(), AppSettings.getString(mContext, R.string.ebook_browse_date_format));
			((TextView)holder.get(R.id.purchased_ebook_list_item_description_date)).setText(AppSettings.getString(mContext, R.string.S2603, date));
			((TextView)holder.get(R.id.purchased_ebook_list_item_description_title)).setText(AppSettings.getString(mContext, R.string.S2604, ebook.getTitle()));

			// Listeners are set again on every bind so that each one captures this row's ebook.
			// The container, the image and the open button all lead to openPDF.
			View container = holder.get(R.id.purchased_ebook_list_item_container);
			container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPDF(ebook);
				}
			});
			
			View image = holder.get(R.id.purchased_ebook_list_item_image);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPDF(ebook);
				}
			});
			
			View openBtn = holder.get(R.id.purchased_ebook_list_item_action_open);
			openBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openPDF(ebook);
				}
			});

			View shareBtn = holder.get(R.id.purchased_ebook_list_item_action_share);
			shareBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.setType("application/pdf");
					// The share URI is sent as EXTRA_STREAM, and the grant flags let the receiving
					// app read and write that URI.
					sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, ebook.getEbookFileShareUri(getApplicationContext()));
					sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivity(sendIntent);
					// The event is sent after startActivity, so it is not logged if starting the
					// share throws.
					TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PURCHASED_EBOOK_LIST, Action.SHARE_EBOOK, "-"));
				}
			});

			return convertView;
		}

		/**
		 * Uses the same share URI as sharing, typed application/pdf, so any PDF viewer that
		 * accepts the grant flags can open it.
		 */
		private void openPDF(Ebook ebook) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(ebook.getEbookFileShareUri(getApplicationContext()), "application/pdf");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivity(intent);
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PURCHASED_EBOOK_LIST, Action.OPEN_EBOOK, "-"));
		}
		
		/**
		 * 子ビューホルダーを取得します。
		 *
		 * @param convertView
		 *            古いビュー。
		 * @return 子ビューホルダー。
		 */
		private SparseArray<View> getChildViewHolder(View convertView) {
			// A null convertView yields null, which makes getView inflate a new row; otherwise the
			// holder is whatever the view's tag contains.
			SparseArray<View> holder = null;
			if (!CommonUtils.isNull(convertView)) {
				holder = (SparseArray<View>)convertView.getTag();
			}
			return holder;
		}
	}

	/**
	 * ActionBar処理の追加
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		// Every item returns true and so counts as consumed, but only the home item logs an event
		// and returns to the home screen.
		if (item.getItemId() == android.R.id.home) {
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_PURCHASED_EBOOK_LIST, Action.BACK_TO_TOP, "アクションバー"));
		    AppUtil.backToHome(this);
		}
		return true;
	}
}
