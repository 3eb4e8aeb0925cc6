/*
 * Lists template categories for a set of product types and, when one is tapped, opens the template
 * picker for that category. onCreate starts a category sync first: with no network it goes to
 * handleNetworkError, otherwise TemplateDao syncs and, on success, the categories are re-read from
 * the database and the list is drawn again. The product types come from the saved instance state
 * when it holds them, otherwise from the launching intent, as one string turned into a list by
 * AppUtil. The list is first drawn with the empty category list set in onCreate and replaced when
 * the success callback calls showDisplay.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.FourfacebookSelectCategoryAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class SelectFourfaceCategoryActivity extends SelectTemplateBaseActivity
{
	/**
	 * Key used both for the launching intent's extra and for the saved-instance-state lookup of
	 * the product type string.
	 */
	public static final String EXTRA_KEY_PRODUCT_TYPE = "extra_key_product_type";

	private static final Tracker TRACKER;

	private static final Logger LOGGER;

	static
	{
		TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

		LOGGER = Logger.getLogger(SelectFourfaceCategoryActivity.class, false);
	}

	/**
	 * Starts as an empty list in onCreate and is swapped for the database result after a
	 * successful sync; the click listener indexes whichever list is current.
	 */
	private List<TemplateCategory> mCategory;

	private List<Integer> mProductTypes = new ArrayList<Integer>();


	/***************************************************************************
	 * set argument
	 * @param context Base context
	 * @param productType product type
	 * @return Intent
	 ***************************************************************************/
	public static Intent createIntent(final Context context,
			final String productType)
	{
		final Intent intent = new Intent(context, SelectFourfaceCategoryActivity.class);
		// Product types travel as a single string; AppUtil.convertStringToList turns it back into
		// a list in onCreate.
		intent.putExtra(SelectFourfaceCategoryActivity.EXTRA_KEY_PRODUCT_TYPE, productType);

		return intent;
	}

	/** 空のカテゴリを除くかフラグ */
	private boolean mNeedEmptyCategory = true;

	/***************************************************************************
	 * on create
	 ***************************************************************************/
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Set before syncCategory so showDisplay always has a non-null list, even while the sync
		// is still pending.
		mCategory = new ArrayList<TemplateCategory>();

		try
		{
			syncCategory();
		}
		catch(final AppException e)
		{
			// 想定外のエラー
			TRACKER.send(Report.exception(e));
			errFire(e);
			// Relaunches this screen with the product types from the launching intent.
			startActivity(SelectFourfaceCategoryActivity.createIntent(this,
					this.getIntent().getStringExtra(EXTRA_KEY_PRODUCT_TYPE)));
			finish();
		}

		// When the saved bundle holds the key it takes priority over the intent, so a recreated
		// activity keeps those product types.
		if(!CommonUtils.isNull(savedInstanceState) && savedInstanceState.containsKey(EXTRA_KEY_PRODUCT_TYPE))
		{
			this.mProductTypes = AppUtil.convertStringToList(savedInstanceState.getString(EXTRA_KEY_PRODUCT_TYPE));
		}
		else
		{
			this.mProductTypes =
					AppUtil.convertStringToList(this.getIntent().getStringExtra(EXTRA_KEY_PRODUCT_TYPE));
		}

		// Draws with whatever mCategory holds at this moment; a successful sync later draws the
		// screen again.
		showDisplay();
	}

	/***************************************************************************
	 * showDisplay
	 ***************************************************************************/
	private void showDisplay()
	{
		// setContentView runs on every call, so each refresh rebuilds the whole view tree and a
		// new adapter.
		setContentView(R.layout.fourface_select_category);

		final ListView selectCategoryListView = (ListView) findViewById(
				R.id.fourface_select_category);
		final FourfacebookSelectCategoryAdapter adapter =
				new FourfacebookSelectCategoryAdapter(this,
						R.layout.fourface_select_category_item, this.mCategory,
						new FourfacebookSelectCategoryAdapter.FourfacebookSelectCategoryAdapterListener()
						{

							@Override
							public void onClickItem(final int position)
							{
								// Sends the product types back as a string together with the
								// tapped category's id, looked up by position in mCategory.
								startActivity(
										SelectTemplateActivity.createIntent(getApplicationContext(),
												AppUtil.convertListToString(mProductTypes),
												mCategory.get(position).getId()));
							}

						});

		selectCategoryListView.setVisibility(View.VISIBLE);
		selectCategoryListView.setAdapter(adapter);
	}


	/***************************************************************************
	 * getTemplateDataFromDB
	 ***************************************************************************/
	@Override
	protected void getTemplateDataFromDB()
			throws AppException
	{
		// Overrides the base hook so that a database reload refreshes the category list held by
		// this screen.
		mCategory = getCategoryFromDB();
	}

	/***************************************************************************
	 * getCategoryFromDB
	 * @return List<TemplateCategory>
	 * @throws AppException
	 ***************************************************************************/
	private List<TemplateCategory> getCategoryFromDB()
			throws AppException
	{
		final TemplateDao templateDao =
				TemplateDao.getWritable(getApplicationContext());

		// mNeedEmptyCategory is never changed in this class, so this query always receives true.
		return templateDao.getAllCategory(this.mProductTypes, this.mNeedEmptyCategory);
	}


	/***************************************************************************
	 * syncCategory
	 ***************************************************************************/
	private void syncCategory()
			throws AppException
	{
		LOGGER.d("sync category");
		// Progress is shown before the network check; within this class dismissProgress is called
		// only from the success callback's finally block.
		showProgress(getString(R.string.S3342));

		if(!NetworkUtils.isConnected(getApplicationContext()))
		{
			handleNetworkError(true);
			return;
		}

		final TemplateDao templateDao =
				TemplateDao.getWritable(getApplicationContext());

		// Success reloads and redraws; both onFailed variants go through handleError with a retry
		// flag of true, and a Volley error sends the user back to the top screen.
		templateDao.syncCategoryData(new NetworkEventListener<Void>()
		{
			@Override
			public void onSuccessful(final Void response)
			{
				LOGGER.d("sync category success");

				try
				{
					getTemplateDataFromDB();
					showDisplay();
				}
				catch(final AppException e)
				{
					// 想定外のエラー
					TRACKER.send(Report.exception(e));
					errFire(e);
				}
				finally
				{
					// Runs whether the reload succeeds or throws, so the progress indicator closes
					// in both cases.
					dismissProgress();
				}
			}

			@Override
			public void onFailed(final BaseAppException e)
			{
				LOGGER.d("sync category failed");

				handleError(R.string.ErrMsg, e, true);
			}

			@Override
			public void onFailed()
			{
				// 想定外のエラー
				handleError(
						R.string.ErrMsg,
						new AppException(ErrorCode.E013306),
						true);
			}

			@Override
			public void onVolleyError()
			{
				// 想定外のエラー
				handleErrorToTop(
						R.string.ErrMsg,
						new AppException(ErrorCode.E013315));
			}

		});
	}



	/***************************************************************************
	 * handleNetworkError
	 * @param showError
	 ***************************************************************************/
	private void handleNetworkError(final boolean showError)
	{
		// Created up front so the same error code reaches whichever handler runs, including the
		// fallback in the catch block.
		final AppException e = new AppException(ErrorCode.E013301);

		try
		{
			final boolean isTemplateSynced = AppUtil.getTemplateSyncedFlag(
					getApplicationContext(), mClientContent.getClientId(), mClientContent.getContentId());
			final boolean isFirstTemplateSynce = TemplateDao.getWritable(
					getApplicationContext()).isFirstTemplateSync(
							mClientContent.getClientId(), mClientContent.getContentId());

			// Example: synced flag true and first-sync false with showError true shows NetworkErr
			// and stays on this screen; with showError false nothing is reported.
			if(!isTemplateSynced || isFirstTemplateSynce)
			{
				// 未同期の場合かテンプレの同期を承認して初めて同期する場合は、
				// トップ画面へ戻す
				handleErrorToTop(R.string.NetworkErr, e);
			}
			else if(showError)
			{
				// エラーを表示する
				handleError(R.string.NetworkErr, e, false);
			}
		}
		catch(final AppException e1)
		{
			// 想定外のエラー
			handleErrorToTop(R.string.NetworkErr, e);
			// The original network error goes to handleErrorToTop, while the lookup failure is
			// what gets reported to analytics.
			TRACKER.send(Report.exception(e1));
			errFire(e1);
		}
	}

	/***************************************************************************
	 * onOptionsItemSelected.
	 ***************************************************************************/
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item)
	{
		final int id = item.getItemId();
		if(id == android.R.id.home)
		{
			// back to home
			TRACKER.send(
					AnalyticsReport.event(
							Category.CATEGORY_FOURFACEBOOK_CREATE, Action.BACK_TO_TOP, "アクションバー"));
			AppUtil.backToHome(this);
		}

		return true;
	}


	/**
	 * This hook and the two after it are left empty; this screen only lists categories and takes
	 * no action on these template events.
	 */
	@Override
	protected void afterSyncTemplate(final TemplateData templateData)
	{
		// 処理なし
	}


	@Override
	protected void refusedSyncTemplate(final TemplateData templateData)
	{
		// 処理なし
	}


	@Override
	protected void templateDeleted()
	{
		// 処理なし
	}
}
