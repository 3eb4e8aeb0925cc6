/*
 * Lets the user place chosen photos or materials on a magazine's single-picture pages and set
 * autofill text options, then fits page layouts, runs autofill and saves the magazine. In create
 * mode it builds an empty magazine from a template id, and may restore stored JSON data. In edit
 * mode it starts from a passed magazine and keeps a deep copy as the baseline for change
 * detection. A list adapter mirrors the pages, a grid adapter shows the selected pictures, and
 * tapping a grid picture fills the framed page and advances the frame. Saving runs a confirm
 * dialog, a font check, a background thread for photos and autofill, a save task, then opens the
 * magazine browser.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.AutoLayoutImagesGridAdapter;
import jp.co.lorvevio.android.magazine.adapter.AutoLayoutListAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineAutoLayoutInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.dao.TemplateMetaDao;
import jp.co.lorvevio.android.magazine.fragment.AutoLayoutTextSettingsFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.task.CreateEmptyMagazineTask;
import jp.co.lorvevio.android.magazine.task.RestoreAutoLayoutDataTask;
import jp.co.lorvevio.android.magazine.task.SaveMagazineInfoTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.AutofillUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.AlbumFragmentDataSingleton;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePageAutoLayoutInfo;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 簡単フィルのメインActivity
 */
public class AutoLayoutActivity extends BrowseTemplateBaseActivity implements
		AutoLayoutTextSettingsFragment.AutoLayoutTextSettingsFragmentListener {

	private static final Logger LOGGER = Logger.getLogger(AutoLayoutActivity.class, false);

	/**
	 * Shared analytics tracker; error reports and navigation events from every flow in this
	 * activity go through it.
	 */
	private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

	/**
	 * Intent action that selects create mode; getCommonData compares the incoming action with it
	 * to set mIsNewCreate.
	 */
	private static final String ACTION_CREATE = "action_create";

	/**
	 * Intent action set for edit mode; any action other than the create action is treated as edit.
	 */
	private static final String ACTION_EDIT = "action_edit";

	/**
	 * Request codes for the album and material pickers; onActivityResult uses them to read the
	 * returned picture list and to switch to the other picker when asked.
	 */
	private static final int REQUEST_CODE_ALBUM = 0;

	private static final int REQUEST_CODE_MATERIAL = 1;

	/**
	 * These keys serve both as intent extras and as keys in the saved instance state bundle.
	 */
	private static final String EXTRA_KEY_MAGAZINE = "extra_key_magazine";

	private static final String EXTRA_KEY_TMP_MAGAZINE = "extra_key_tmp_magazine";

	private static final String EXTRA_KEY_TEMPLATE = "extra_key_template";

	private static final String EXTRA_KEY_SELECTED_PICTURES = "extra_key_selected_pictures";

	private static final String EXTRA_KEY_PAGE_COLUMN_SIZE = "extra_key_page_column_size";

	private static final String EXTRA_KEY_PAGE_LIST = "extra_key_page_list";

	private static final String EXTRA_KEY_TEMPLATE_ID = "extra_key_template_id";

	private static final String EXTRA_KEY_CLIENT_ID = "extra_key_client_id";

	private static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";

	/**
	 * Saved-state key for mIsNewCreate; it is only written to the bundle, never to an intent.
	 */
	private static final String EXTRA_KEY_FIRST_CREATE = "extra_key_first_create";

	private static final String EXTRA_KEY_START_PAGE_INDEX = "extra_key_start_page_index";

	/**
	 * Tag given to the text settings fragment when it replaces the contents of the fragment
	 * container.
	 */
	protected static final String FRAGMENT_TAG_TEXT = "tag_text";

	/**
	 * Intent for create mode: only the template id is passed, the magazine is built later by
	 * CreateEmptyMagazineTask, and the start page is always 0.
	 */
	public static Intent createIntent(Context context, String templateId, int clientId, int contentId) {
		Intent intent = new Intent(context, AutoLayoutActivity.class);
		intent.putExtra(EXTRA_KEY_TEMPLATE_ID, templateId);
		intent.putExtra(EXTRA_KEY_CLIENT_ID, clientId);
		intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
		intent.putExtra(EXTRA_KEY_START_PAGE_INDEX, 0);
		intent.setAction(ACTION_CREATE);
		return intent;
	}

	/**
	 * Intent for edit mode: carries the whole serializable magazine, and startPageIndex is the
	 * page the browser opens at after saving.
	 */
	public static Intent createIntent(Context context, Magazine magazine, int clientId, int contentId,
			int startPageIndex) {
		Intent intent = new Intent(context, AutoLayoutActivity.class);
		intent.putExtra(EXTRA_KEY_MAGAZINE, magazine);
		intent.putExtra(EXTRA_KEY_CLIENT_ID, clientId);
		intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
		intent.putExtra(EXTRA_KEY_START_PAGE_INDEX, startPageIndex);
		intent.setAction(ACTION_EDIT);
		return intent;
	}

	/**
	 * Client and content ids read from the intent and passed on to the album and material pickers.
	 */
	private int mClientId;

	private int mContentId;

	/**
	 * Page index handed to the magazine browser after saving.
	 */
	private int mStartPageIndex;

	/**
	 * True in create mode; it decides the empty-magazine or passed-magazine path, the toolbar
	 * label, font sync, restore-data saving and full or partial saving.
	 */
	private boolean mIsNewCreate;
	
	/**
	 * Working magazine that edits, photo placement and autofill all write into.
	 */
	private Magazine mMagazine;
	
	/**
	 * Deep copy taken at edit start and used as the baseline for autofill flag and text changes;
	 * it stays null in create mode, and every read of it is behind a check of mIsNewCreate.
	 */
	private Magazine mTmpMagazine;

	private TemplateData mTemplate;

    /**
     * Pictures offered in the picker grid; each one is flagged in use while some single-picture
     * page holds it.
     */
    private ArrayList<SelectedPicture> mSelectedPictures;

	private int[] mPageColumnSize;
	
	/**
	 * Number of pages with exactly one picture frame; it is passed to the pickers and shown as the
	 * total in the confirm message.
	 */
	private int mMaxPicCount;

	/**
	 * Index of the page that currently carries the frame; a tapped grid picture goes onto this
	 * page.
	 */
	private int mCurrentPage = 0;

	/**
	 * One entry per magazine page: view type 0 for no picture frame, 1 for exactly one, 2 for more
	 * than one, and only type 1 entries hold a picture.
	 */
	private ArrayList<MagazinePageAutoLayoutInfo> mPageList;

	private AutofillUtil mAutofillUtil;

	/**
	 * Running restore-data task or null; restoreAutoLayoutData uses it to keep at most one such
	 * task running.
	 */
	private RestoreAutoLayoutDataTask mRestoreTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Without writable external storage the error dialog is shown with finishing, and no setup
		// runs.
		if (!DeviceUtils.isExternalStorageWriteable()) {
			handleError(R.string.S3301, new AppException(ErrorCode.E015401), true);
			return;
		}

		// A recreated activity takes everything from the saved bundle and uses neither the intent
		// nor the create task.
		if (!CommonUtils.isNull(savedInstanceState)) {
			getInstanceRestoreData(savedInstanceState);
			init();
		} else {
			try {
				getCommonData();
				// Create mode clears the album data singleton and builds the magazine
				// asynchronously; init then runs from the task callback, not here.
				if (mIsNewCreate) {
					AlbumFragmentDataSingleton.deleteInstance();
					createEmptyMagazine();
				} else {
					// The template must be loaded before AutofillUtil is built, and the baseline
					// copy is taken after setAutofillTextData has run on the magazine, so the
					// baseline includes whatever that call sets.
					mMagazine = (Magazine)getIntent().getSerializableExtra(EXTRA_KEY_MAGAZINE);
					mTemplate = getTemplateData();
					mAutofillUtil = new AutofillUtil(getApplicationContext(), mTemplate);
					mAutofillUtil.setAutofillTextData(mMagazine);
					mTmpMagazine = AppUtil.deepcopy(mMagazine);
					// Passing true collects the pictures already on the pages into
					// mSelectedPictures.
					getPagePhotoData(true);
					init();
				}
			} catch (AppException ex) {
				handleError(R.string.ErrMsg, ex, true);
			}
		}
	}

	/**
	 * Keeps the progress dialog up until the task reports back. On success it loads the template
	 * and seeds the author string from the create navigation default, using an empty string when
	 * that default is empty. It then offers to restore stored data, or starts with no pictures and
	 * opens the album at once.
	 */
	private void createEmptyMagazine() {
		showProgress();

		new CreateEmptyMagazineTask(getApplicationContext(), new EventListener<Magazine>() {

			@Override
			public void onSuccess(Magazine magazine) {
				dismissProgress();
				mMagazine = magazine;
		    	try {
					mTemplate = getTemplateData();
					mAutofillUtil = new AutofillUtil(getApplicationContext(), mTemplate);

					if (mTemplate.hasCreateNavi() && mTemplate.getCreateNaviData().hasAuthor()) {
						String authorDefaultText = mTemplate.getCreateNaviData().getAuthorDefaultText();
						mMagazine.getAutofillSettings().setAuthorString((CommonUtils.isEmpty(authorDefaultText)) ? "" : authorDefaultText);
					}

					if (hasJsonRestoreData(mTemplate.getTemplateId())) {
						showConfirmRestoreData();
					} else {
						initByEmptyData();
						execAlbum(mSelectedPictures);
					}
				} catch (AppException ex) {
					handleError(R.string.ErrMsg, ex, true);
				}
			}

			@Override
			public void onFailed(BaseAppException ex) {
				dismissProgress();
				handleError(R.string.ErrMsg, ex, true);
			}
		}).execute(getIntent().getStringExtra(EXTRA_KEY_TEMPLATE_ID));
	}

	/**
	 * Starts with no selected pictures; getPagePhotoData(false) builds the page list without
	 * touching the selection.
	 */
	private void initByEmptyData() {
		mSelectedPictures = new ArrayList<>();
		getPagePhotoData(false);
		init();
	}

	/**
	 * Order matters: mMaxPicCount must be set before any button can open the album, and the grid
	 * adapter must exist before setListLayout, whose last step reads the grid adapter to set the
	 * highlight.
	 */
	private void init() {
		getPageConf();
		mMaxPicCount = getMaxPictureCount();
		setButton();
		setGridLayout();
		setListLayout();
		hideFragment();
	}

    private boolean hasJsonRestoreData(String templateId) {
		return MagazineAutoLayoutInfo.hasJsonRestoreData(getApplicationContext(), templateId);
	}

	/**
	 * Yes restores the stored data and runs init. If that restore throws, or on No, the template's
	 * stored data is deleted and the screen starts empty.
	 */
	private void showConfirmRestoreData() {
		new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle).content(R.string.S5431)
		.positiveText(R.string.Yes).onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				try {
					AutoLayoutActivity.this.getJsonRestoreData();
					AutoLayoutActivity.this.init();
				} catch (AppException ex) {
					MagazineAutoLayoutInfo.deleteJsonRestoreData(getApplicationContext(), mMagazine.getTemplateId());
					initByEmptyData();
				}
			}
		}).negativeText(R.string.No).onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				MagazineAutoLayoutInfo.deleteJsonRestoreData(getApplicationContext(), mMagazine.getTemplateId());
				initByEmptyData();
			}
		}).build().show();
	}

	/**
	 * getPagePhotoData(false) rebuilds the page list from the restored magazine first, so a
	 * missing saved page list still leaves a usable one.
	 */
	private void getInstanceRestoreData(Bundle savedInstanceState) {
		mMagazine = (Magazine)savedInstanceState.getSerializable(EXTRA_KEY_MAGAZINE);
		mTmpMagazine = (Magazine)savedInstanceState.getSerializable(EXTRA_KEY_TMP_MAGAZINE);
		mTemplate = (TemplateData)savedInstanceState.getSerializable(EXTRA_KEY_TEMPLATE);
		mClientId = savedInstanceState.getInt(EXTRA_KEY_CLIENT_ID, 0);
		mContentId = savedInstanceState.getInt(EXTRA_KEY_CONTENT_ID, 0);
		mSelectedPictures = (ArrayList<SelectedPicture>)savedInstanceState.getSerializable(EXTRA_KEY_SELECTED_PICTURES);
		mPageColumnSize = savedInstanceState.getIntArray(EXTRA_KEY_PAGE_COLUMN_SIZE);
		mStartPageIndex = savedInstanceState.getInt(EXTRA_KEY_START_PAGE_INDEX, 0);
		mIsNewCreate = savedInstanceState.getBoolean(EXTRA_KEY_FIRST_CREATE);
		getPagePhotoData(false);
		// The pictures placed on the pages are kept, once the page list has been built.
		ArrayList<MagazinePageAutoLayoutInfo> pageList = (ArrayList<MagazinePageAutoLayoutInfo>)savedInstanceState.getSerializable(EXTRA_KEY_PAGE_LIST);
		if (!CommonUtils.isNull(pageList)) {
			mPageList = pageList;
		}
		mAutofillUtil = new AutofillUtil(getApplicationContext(), mTemplate);
	}

	/**
	 * Client id, content id and start page default to 0 when missing.
	 */
	private void getCommonData() {
		mIsNewCreate = ACTION_CREATE.equals(getIntent().getAction());
		mClientId = getIntent().getIntExtra(EXTRA_KEY_CLIENT_ID, 0);
		mContentId = getIntent().getIntExtra(EXTRA_KEY_CONTENT_ID, 0);
		mStartPageIndex = getIntent().getIntExtra(EXTRA_KEY_START_PAGE_INDEX, 0);
		mPageColumnSize = getPageColumnSize();
	}

	/**
	 * Loads the stored data into the magazine, rebuilds the page list and reads back the stored
	 * selection. Each restored page with a picture is flagged modified, because setPhotos only
	 * writes modified single-picture pages into the magazine. A thrown AppException reaches the
	 * dialog handler, which then drops the stored data.
	 */
	private void getJsonRestoreData() throws AppException {
		MagazineAutoLayoutInfo data = new MagazineAutoLayoutInfo();
		data.setRestoreMagazineData(getApplicationContext(), mMagazine);
		getPagePhotoData(false);
		mSelectedPictures = data.getRestoreSelectedPicturesData(getApplicationContext(), mMagazine.getTemplateId());

		// autolayout_dataから復元したpageListはmSelectedPictureを見ないので必要
		for (MagazinePageAutoLayoutInfo mpal : mPageList) {
			if (!mpal.hasPicture()) {
				continue;
			}

			mpal.setModified(true);
			if (contains(mSelectedPictures, mpal.getPicture())) {
				int index = mSelectedPictures.indexOf(mpal.getPicture());
				mSelectedPictures.get(index).setInUse(true);
			}
		}
	}

	/**
	 * Counts pages with exactly one picture frame; pages with picture counts 0, 1, 2, 1 give 2.
	 */
	private int getMaxPictureCount() {
		int cnt = 0;
		for (MagazinePage page : mMagazine.getAllPage()) {
			if (page.getPictureCount() == 1) {
				cnt++;
			}
		}
		return cnt;
	}

	/**
	 * mCurrentPage is not saved and restarts at 0 after recreation, and mAutofillUtil is rebuilt
	 * from the saved template.
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_KEY_MAGAZINE, mMagazine);
		outState.putSerializable(EXTRA_KEY_TMP_MAGAZINE, mTmpMagazine);
		outState.putSerializable(EXTRA_KEY_TEMPLATE, mTemplate);
		outState.putInt(EXTRA_KEY_CLIENT_ID, mClientId);
		outState.putInt(EXTRA_KEY_CONTENT_ID, mContentId);
		outState.putSerializable(EXTRA_KEY_SELECTED_PICTURES, mSelectedPictures);
		outState.putSerializable(EXTRA_KEY_PAGE_LIST, mPageList);
		outState.putIntArray(EXTRA_KEY_PAGE_COLUMN_SIZE,  mPageColumnSize);
		outState.putInt(EXTRA_KEY_START_PAGE_INDEX, mStartPageIndex);
		outState.putBoolean(EXTRA_KEY_FIRST_CREATE, mIsNewCreate);
	}

	/**
	 * Looks the template up by the magazine's template id, so mMagazine must be set first.
	 */
	private TemplateData getTemplateData() throws AppException {
		TemplateDao dao = TemplateDao.getWritable(getApplicationContext());

		TemplateData template = dao.getTemplateDataById(mMagazine.getTemplateId());
		return template;
	}

	/**
	 * The third constructor argument marks the entry whose index equals mCurrentPage. With
	 * isFirstStart true, mSelectedPictures is replaced by the distinct usable pictures found, in
	 * page order, each flagged in use.
	 */
	private void getPagePhotoData(boolean isFirstStart) {
		ArrayList<MagazinePageAutoLayoutInfo> pageList = new ArrayList<>(mMagazine.getPageNum());
		ArrayList<SelectedPicture> pictures = new ArrayList<>();

		List<MagazinePage> allPage = mMagazine.getAllPage();
		for (int i = 0; i < allPage.size(); i++) {
			MagazinePage page = allPage.get(i);

			int cnt = page.getPictureCount();

			if (cnt == 0) {
				pageList.add(new MagazinePageAutoLayoutInfo(0,
						null, (i == mCurrentPage)));
			} else if (1 < cnt) {
				pageList.add(new MagazinePageAutoLayoutInfo(2,
						null, (i == mCurrentPage)));
			} else {
				MagazinePicture mp = page.getPicture(0);
				if (!mp.hasPicture()) {
					pageList.add(new MagazinePageAutoLayoutInfo(1,
							null, (i == mCurrentPage)));
				} else {
					SelectedPicture pic = new SelectedPicture();
					// ID mode keeps the resource id and, when present, the photo date; any other
					// mode is taken as a material.
					if (mp.getMode() == MagazinePicture.Mode.ID) {
						pic.setId(mp.getResId());
						if (!CommonUtils.isNull(mp.getPhotoDate())) {
							pic.setModifiedDate(mp.getPhotoDate());
						}
					} else {
						pic.setMaterialId(mp.getMaterialId());
					}
					MagazinePageAutoLayoutInfo mpal = new MagazinePageAutoLayoutInfo(1,
							pic, (i == mCurrentPage));
					// A picture that can no longer be used still gets an entry, but with its
					// picture cleared, so the page shows as empty.
					if (!pic.canUsePicture(getApplicationContext())) {
						mpal.unsetPicture();
						pageList.add(mpal);
					} else {
						pageList.add(mpal);
						// Duplicates are skipped, so a picture used on two pages appears once in
						// the selection.
						if (isFirstStart && !contains(pictures, pic)) {
							pic.setInUse(true);
							pictures.add(pic);
						}
					}
				}
			}
		}

		mPageList = pageList;
		if (isFirstStart) {
			mSelectedPictures = pictures;
		}
	}

	/**
	 * Null-safe membership test that relies on SelectedPicture.equals through List.contains.
	 */
	private boolean contains(List<SelectedPicture> list, SelectedPicture pic) {
		return (!CommonUtils.isNull(pic) && list.contains(pic));
	}

	/**
	 * True when some single-picture page holds a picture equal to pic; false for null.
	 */
	private boolean containsInPage(SelectedPicture pic) {
		if (CommonUtils.isNull(pic)) {
			return false;
		}

		for (MagazinePageAutoLayoutInfo mpal : mPageList) {
			if (mpal.getPageViewType() != 1 || !mpal.hasPicture()) {
				continue;
			}

			if (pic.equals(mpal.getPicture())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clears each single-picture page whose picture has dropped out of mSelectedPictures, then
	 * refreshes the list and resyncs mPageList. Returns the number of cleared pages, e.g. 2 when a
	 * removed picture sat on two pages.
	 */
	private int updatePagePictureSelection() {
		ListView list = (ListView)findViewById(R.id.auto_layout_list);
		AutoLayoutListAdapter adapter = (AutoLayoutListAdapter)list.getAdapter();

		int cnt = 0;
		for (int i = 0; i < mPageList.size(); i++) {
			MagazinePageAutoLayoutInfo mpal = mPageList.get(i);
			if (mpal.getPageViewType() != 1 || CommonUtils.isNull(mpal.getPicture())) {
				continue;
			}

			if (!contains(mSelectedPictures, mpal.getPicture())) {
				adapter.unsetPicture(i);
				cnt++;
			}
		}

		adapter.notifyDataSetChanged();
		updatePageListInfo();

		return cnt;
	}

	/**
	 * Both columns are 35% of the display width, truncated: a 1080 pixel display gives {378, 378}.
	 */
	private int[] getPageColumnSize() {
		int displayWidth = AppUtil.getDisplayWidth(this);
		int width = (int)(displayWidth * 0.35);
		int[] pageColumnSize = new int[] {width, width};

		return pageColumnSize;
	}

	/**
	 * Runs only when online and the template's page configuration needs download. The sync is
	 * asynchronous, so init carries on meanwhile; success does nothing and failure is reported
	 * without a dialog.
	 */
	private void getPageConf() {
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			return;
		}

		if (shouldDLPageConf(mTemplate)) {
			syncPageConfFile(mTemplate.getTemplateId(), new EventListener<Void>() {
				@Override
				public void onSuccess(Void result) {
				}

				@Override
				public void onFailed(BaseAppException ex) {
					TRACKER.send(Report.exception(ex));
					errFire(ex);
				}
			});
		}

	}

	private void setButton() {
		findViewById(R.id.auto_layout_add_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				execAlbum(mSelectedPictures);
			}
		});
		findViewById(R.id.auto_layout_picture_area_open_close_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openClosePicArea();
			}
		});
		findViewById(R.id.auto_layout_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextSettingsFragment();
			}
		});

		// The toolbar label depends on the mode, and its click starts the save flow for
		// mStartPageIndex.
		TextView toolbarText = (TextView)findViewById(R.id.toolbar_button);
		toolbarText.setText((mIsNewCreate) ? R.string.S5401 : R.string.S5402);

		toolbarText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showConfirmCreateMagazineDialog(mStartPageIndex);
			}
		});
	}

	/**
	 * Creates a new grid adapter over the current mSelectedPictures; onActivityResult calls this
	 * again after the selection changes.
	 */
	private void setGridLayout() {
		AutoLayoutImagesGridAdapter adapter = new AutoLayoutImagesGridAdapter(getApplicationContext(),
				0, mSelectedPictures,
				new AutoLayoutImagesGridAdapter.AutoLayoutImagesGridAdapterListener() {

			// setPagePictureFrame runs before mCurrentPage changes because it reads mCurrentPage
			// as the page losing the frame.
			@Override
			public void onClicked(final SelectedPicture pic) {
				updatePageListPicture(mCurrentPage, pic);

				final ListView list = (ListView)findViewById(R.id.auto_layout_list);
				AutoLayoutListAdapter adapter = (AutoLayoutListAdapter)list.getAdapter();

				final int nextEmptyColum = adapter.getNextTargetColumnIndex(mCurrentPage);

				setPagePictureFrame(nextEmptyColum);
				mCurrentPage = nextEmptyColum;

				final int selection = adapter.getSelectionIndex(mCurrentPage);

				list.smoothScrollToPosition(selection);

				updatePageListInfo();

				// In-use flags are recomputed for all pictures, because placing pic may have
				// replaced a picture that is now on no page.
				for (SelectedPicture picture : mSelectedPictures) {
					picture.setInUse(containsInPage(picture));
				}

				setSelectedViewFrame(pic);

				// pic stays highlighted unless the newly framed page is empty, in which case the
				// highlight is cleared.
				if (!mPageList.get(mCurrentPage).hasPicture()) {
					clearSelectedViewFrame();
				}

				// In create mode each placement is also saved as restore data.
				if (mIsNewCreate) {
					restoreAutoLayoutData();
				}
			}
		});

		GridView grid = (GridView)findViewById(R.id.auto_layout_picture_grid);
		grid.setAdapter(adapter);
		grid.setEmptyView(findViewById(R.id.auto_layout_picture_grid_empty));
	}

	private void setListLayout() {
		AutoLayoutListAdapter adapter = new AutoLayoutListAdapter(getApplicationContext(), 0, mPageList, mPageColumnSize,
				mTemplate.getBinding(), new AutoLayoutListAdapter.AutoLayoutListAdapterListener() {

			@Override
			public void onClickPhotoPage(final int pageIndex) {
				openPicArea();

				if (mCurrentPage == pageIndex) {
					return;
				}

				setPagePictureFrame(pageIndex);
				mCurrentPage = pageIndex;

				if (mPageList.get(mCurrentPage).hasPicture()) {
					SelectedPicture pic = mPageList.get(mCurrentPage).getPicture();
					setSelectedViewFrame(pic);
				} else {
					clearSelectedViewFrame();
				}
			}

			@Override
			public void onClickNoPhoto() {
				new MaterialDialog.Builder(AutoLayoutActivity.this)
				.title(R.string.InfoDialogTitle).content(R.string.S5405).positiveText(R.string.OK).show();
			}

			// Multi-picture pages can't be filled here: create mode only informs, and edit mode
			// offers to go straight to saving with that page as the start page.
			@Override
			public void onClickMultiPhoto(final int pageIndex) {
				if (mIsNewCreate) {
					new MaterialDialog.Builder(AutoLayoutActivity.this)
					.title(R.string.InfoDialogTitle).content(R.string.S5408).positiveText(R.string.OK).show();
				} else {
					new MaterialDialog.Builder(AutoLayoutActivity.this)
					.title(R.string.InfoDialogTitle)
					.content(R.string.S5409).positiveText(R.string.OK).onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							startCreateMagazine(pageIndex);
						}
					}).negativeText(R.string.Cancel).show();
				}
			}
		});

		final ListView list = (ListView)findViewById(R.id.auto_layout_list);
		list.setAdapter(adapter);


		AutoLayoutListAdapter list_adapter = (AutoLayoutListAdapter)list.getAdapter();

		// On first layout the frame moves from mCurrentPage to the adapter's next target page.
		final int nextEmptyColum = list_adapter.getNextTargetColumnIndex(mCurrentPage);

		setPagePictureFrame(nextEmptyColum);
		mCurrentPage = nextEmptyColum;

		int selection = list_adapter.getSelectionIndex(mCurrentPage);
		// One row above the target is shown when possible: selection 4 scrolls to row 3, and
		// selection 0 stays 0 instead of going to -1.
		list.setSelection(selection == 0 ? selection :  selection - 1);

		if (mPageList.get(mCurrentPage).hasPicture()) {
			setSelectedViewFrame(mPageList.get(mCurrentPage).getPicture());
		} else {
			clearSelectedViewFrame();
		}
	}

	/**
	 * Moves the grid highlight to pic and redraws only the old and new cells by calling getView
	 * with their existing child views, found by subtracting the first visible position; -1 means
	 * no cell.
	 */
	private void setSelectedViewFrame(SelectedPicture pic) {

		GridView grid = (GridView)findViewById(R.id.auto_layout_picture_grid);
		AutoLayoutImagesGridAdapter adapter = (AutoLayoutImagesGridAdapter)grid.getAdapter();
		int current = adapter.getCurrentIndex();
		int next = adapter.getPosition(pic);
		adapter.setCurrentIndex(next);

		int offset = grid.getFirstVisiblePosition();
		if (current != -1) {
			adapter.getView(current, grid.getChildAt(current - offset), grid);
		}
		if (next != -1) {
			adapter.getView(next, grid.getChildAt(next - offset), grid);
		}
	}

	/**
	 * Same partial redraw as setSelectedViewFrame, but it only clears the old cell and sets the
	 * index to -1.
	 */
	private void clearSelectedViewFrame() {
		GridView grid = (GridView)findViewById(R.id.auto_layout_picture_grid);
		AutoLayoutImagesGridAdapter adapter = (AutoLayoutImagesGridAdapter)grid.getAdapter();
		int current = adapter.getCurrentIndex();
		adapter.setCurrentIndex(-1);

		int offset = grid.getFirstVisiblePosition();
		if (current != -1) {
			adapter.getView(current, grid.getChildAt(current - offset), grid);
		}
	}

	/**
	 * Moves the page frame from mCurrentPage to next, so callers must call it before updating
	 * mCurrentPage. Page indexes are mapped to list rows by getSelectionIndex, and only rows
	 * within the list's count are redrawn.
	 */
	private void setPagePictureFrame(int next) {
		ListView list = (ListView)findViewById(R.id.auto_layout_list);
		AutoLayoutListAdapter adapter = (AutoLayoutListAdapter)list.getAdapter();

		adapter.setFrame(next, mCurrentPage);

		int previous = adapter.getSelectionIndex(mCurrentPage);
		next = adapter.getSelectionIndex(next);
		int offset = list.getFirstVisiblePosition();

		if (previous >= 0 & previous < list.getCount()) {
			adapter.getView(previous, list.getChildAt(previous - offset), list);
		}

		if (next >= 0 & next < list.getCount()) {
			adapter.getView(next, list.getChildAt(next - offset), list);
		}
	}

	/**
	 * Sets the picture on mCurrentPage through the adapter and redraws the row holding page; the
	 * only caller passes mCurrentPage as page.
	 */
	private void updatePageListPicture(int page, SelectedPicture pictuure) {

		ListView list = (ListView)findViewById(R.id.auto_layout_list);
		AutoLayoutListAdapter adapter = (AutoLayoutListAdapter)list.getAdapter();

		adapter.updatePicture(mCurrentPage, pictuure);

		final int selection = adapter.getSelectionIndex(page);
		final int offset = list.getFirstVisiblePosition();

		if (selection >= 0 & selection < list.getCount()) {
			adapter.getView(selection, list.getChildAt(selection - offset), list);
		}
	}

	/**
	 * Only hides the container; the fragment stays attached, which lets showTextSettingsFragment
	 * and back find it again.
	 */
	private void hideFragment() {
		findViewById(R.id.auto_layout_fragment).setVisibility(View.GONE);
	}

	/**
	 * An existing text settings fragment is refreshed and shown again, so the analytics event is
	 * sent only when a new fragment is created.
	 */
	private void showTextSettingsFragment() {
		FragmentManager manager = getSupportFragmentManager();

		if (!CommonUtils.isNull(manager.findFragmentById(R.id.auto_layout_fragment))
				&& manager.findFragmentById(R.id.auto_layout_fragment) instanceof AutoLayoutTextSettingsFragment) {
			((AutoLayoutTextSettingsFragment)manager.findFragmentById(R.id.auto_layout_fragment)).viewRefresh();
			findViewById(R.id.auto_layout_fragment).setVisibility(View.VISIBLE);
			return;
		} else {
			replaceFragment(getTextSettingsFragment(), FRAGMENT_TAG_TEXT);

			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_AUTO_LAYOUT, Action.MOVE_TO_AUTO_FILL_SETTINGS,
					"テンプレートID：" + mMagazine.getTemplateId()));
		}
	}

	private AutoLayoutTextSettingsFragment getTextSettingsFragment() {
		return AutoLayoutTextSettingsFragment.newInstance(mTemplate, mMagazine);
	}

	private void replaceFragment(Fragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction().replace(R.id.auto_layout_fragment, fragment, tag).commit();
		// The container is made visible here because hideFragment only sets it to GONE.
		findViewById(R.id.auto_layout_fragment).setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the album with the current selection and the single-picture page count; the result
	 * comes back in onActivityResult.
	 */
	private void execAlbum(ArrayList<SelectedPicture> selectedPictures) {
		startActivityForResult(AlbumActivity.createIntent(getApplicationContext(), mMaxPicCount,
				selectedPictures, mClientId, mContentId, false), REQUEST_CODE_ALBUM);

		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_AUTO_LAYOUT, Action.CHANGE_PIC,
				"テンプレートID：" + mMagazine.getTemplateId()));
	}

	private void execMaterial(ArrayList<SelectedPicture> selectedPictures) {
		startActivityForResult(MaterialActivity.createIntent(getApplicationContext(), mMaxPicCount,
				selectedPictures, mClientId, mContentId), REQUEST_CODE_MATERIAL);
	}

	private void openClosePicArea() {
		if (findViewById(R.id.auto_layout_picture_area).getVisibility() == View.GONE) {
			openPicArea();
		} else {
			closePicArea();
		}
	}

	private void openPicArea() {
		View picArea = findViewById(R.id.auto_layout_picture_area);
		ImageView iconView = (ImageView) findViewById(R.id.auto_layout_picture_area_open_close_icon);
		picArea.setVisibility(View.VISIBLE);
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.edit_pic_menu_close));
	}

	private void closePicArea() {
		View picArea = findViewById(R.id.auto_layout_picture_area);
		ImageView iconView = (ImageView)findViewById(R.id.auto_layout_picture_area_open_close_icon);
		picArea.setVisibility(View.GONE);
		iconView.setImageDrawable(getResources().getDrawable(R.drawable.edit_pic_menu_open));
	}

	/**
	 * Cancelled pickers leave everything unchanged. A returned list with the change action goes to
	 * the other picker instead of being applied; otherwise it becomes the selection, the grid is
	 * rebuilt, pages holding dropped pictures are cleared, and create mode saves restore data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		ArrayList<SelectedPicture> pictures = mSelectedPictures;
		switch (requestCode) {
		case REQUEST_CODE_ALBUM:
			pictures = (ArrayList<SelectedPicture>)data.
			getSerializableExtra("extra_key_return_pics");
			if (!CommonUtils.isNull(data.getAction())) {
				if (data.getAction().equals("action_key_change")) {
					execMaterial(pictures);
					return;
				}
			}
			break;
		case REQUEST_CODE_MATERIAL:
			pictures = (ArrayList<SelectedPicture>)data.
			getSerializableExtra("extra_key_return_pics");
			if (!CommonUtils.isNull(data.getAction())) {
				if (data.getAction().equals("action_key_change")) {
					execAlbum(pictures);
					return;
				}
			}
			break;
		// Any other request code keeps the current selection but still rebuilds the grid.
		default:
			break;
		}

		mSelectedPictures = pictures;
		setGridLayout();

		updatePagePictureSelection();

		if (mIsNewCreate) {
			restoreAutoLayoutData();
		}
	}

	@Override
	protected void handleError(int messageId, BaseAppException ex, boolean isFinish) {
		// The alert finishes the activity when isFinish is true; the exception is reported in
		// either case.
		AppUtil.showAlertDialog(AutoLayoutActivity.this, getString(messageId), ex, isFinish);
		TRACKER.send(Report.exception(ex));
		errFire(ex);
	}

	private void showConfirmCreateMagazineDialog(final int pageIndex) {
		new MaterialDialog.Builder(this)
		.title(R.string.S5432).content(makeConfirmCreateMessage()).positiveText(R.string.OK)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				checkFont(pageIndex);
			}
		}).negativeText(R.string.Cancel).show();
	}

	/**
	 * Appends a label resource and its value for each setting. Title and subtitle show the on
	 * label when marked specified, else their stored string. The spine line appears only when the
	 * magazine has a spine. The last line counts filled single-picture pages against mMaxPicCount,
	 * e.g. 3 and 5.
	 */
	private String makeConfirmCreateMessage() {
		String on = getString(R.string.S5439);
		String off = getString(R.string.S5441);
		String printed = getString(R.string.S5444);

		Magazine.AutofillSettings autofillSetting = mMagazine.getAutofillSettings();
		Magazine.SpineSettings spineSetting = mMagazine.getSpineSettings();

		String message = "";

		message += getString(R.string.S5433);
		message += (autofillSetting.isAutofillPhotoDate()) ? on : off;

		message += getString(R.string.S5434);
		message += (autofillSetting.isAutofillNombre()) ? on : off;

		message += getString(R.string.S5435);
		message += (autofillSetting.isTitleSpecified()) ? on : autofillSetting.getTitleString();

		message += getString(R.string.S5436);
		message += (autofillSetting.isSubtitleSpecified()) ? on : autofillSetting.getSubtitleString();

		if (!CommonUtils.isNull(mMagazine.getSpine())) {
			message += getString(R.string.S5447);
			message += (spineSetting.isSpinePrint()) ? printed : off;
		}

		message += getString(R.string.S5437);
		message += autofillSetting.getAuthorString();

		int cnt = 0;
		for (MagazinePageAutoLayoutInfo mpal : mPageList) {
			if (mpal.getPageViewType() != 1 || !mpal.hasPicture()) {
				continue;
			}
			cnt++;
		}

		message += getString(R.string.S5438, String.valueOf(cnt), String.valueOf(mMaxPicCount));

		return message;
	}

	/**
	 * Only create mode with a connection syncs font data first; a failed sync is reported and the
	 * save still proceeds.
	 */
	private void checkFont(final int pageIndex) {
		if (mIsNewCreate && NetworkUtils.isConnected(getApplicationContext())) {
			showProgress();
			syncFontData(mTemplate.getCltId(), mTemplate.getContentId(), new EventListener<Void>() {
				@Override
				public void onSuccess(Void result) {
					checkMissingFont(pageIndex);
				}

				@Override
				public void onFailed(BaseAppException ex) {
					dismissProgress();
					TRACKER.send(Report.exception(ex));
					errFire(ex);
					startCreateMagazine(pageIndex);
				}
			});
		} else {
			startCreateMagazine(pageIndex);
		}
	}

	/**
	 * A null list means no font is missing and the save goes on; otherwise the user is asked to
	 * download. A failed check is reported and the save goes on.
	 */
	private void checkMissingFont(final int pageIndex) {
		showProgress();

		checkMissingFont(mMagazine.getTemplateId(), new EventListener<List<Font>>() {

			@Override
			public void onSuccess(List<Font> targets) {
				dismissProgress();
				if (CommonUtils.isNull(targets)) {
					startCreateMagazine(pageIndex);
				} else {
					showConfirmDownloadFontDialog(targets, pageIndex);
				}
			}

			@Override
			public void onFailed(BaseAppException ex) {
				dismissProgress();
				TRACKER.send(Report.exception(ex));
				errFire(ex);
				startCreateMagazine(pageIndex);
			}
		});
	}


	/**
	 * Each font goes on its own line with a leading bullet. Declining leads to the same dialog as
	 * a failed download.
	 */
	private void showConfirmDownloadFontDialog(final List<Font> targets, final int pageIndex) {
		String fontNames = "";
		for(Font font : targets) {
			fontNames += "・" + font.getFontName() + "\n";
		}

		new MaterialDialog.Builder(this)
		.title(R.string.InfoDialogTitle).content(getString(R.string.S0408, fontNames)).positiveText(R.string.Yes)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				downloadFont(targets, pageIndex);
			}
		}).negativeText(R.string.No).onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				showFailedDownloadFontDialog(pageIndex);
			}
		}).show();
	}

	/**
	 * Not cancelable, so the user must choose: OK saves with the missing fonts, Cancel stops the
	 * save.
	 */
	private void showFailedDownloadFontDialog(final int pageIndex) {
		new MaterialDialog.Builder(this)
		.title(R.string.InfoDialogTitle).content(R.string.S0409).positiveText(R.string.OK)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				startCreateMagazine(pageIndex);
			}
		}).negativeText(R.string.Cancel).cancelable(false).show();
	}

	private void downloadFont(List<Font> targets, final int pageIndex) {

		showProgress();

		downloadFontData(targets, new EventListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				dismissProgress();
				startCreateMagazine(pageIndex);
			}

			@Override
			public void onFailed(final BaseAppException ex) {
				dismissProgress();
				showFailedDownloadFontDialog(pageIndex);
			}
		});
	}

	/**
	 * New magazines get an id and label first, and updatePageListInfo refreshes mPageList from the
	 * adapter before the background thread reads it.
	 */
	private void startCreateMagazine(final int pageIndex) {
		if (mIsNewCreate) {
			setNewMagazineInfo();
		}

		updatePageListInfo();
		showProgress();

		setPhotosAndDoAutofill(new EventListener<List<Integer>>() {
			@Override
			public void onSuccess(List<Integer> updatedPage) {
				saveMagazineAndFinish(pageIndex, updatedPage);
			}

			@Override
			public void onFailed(BaseAppException ex) {
				dismissProgress();
				handleError(R.string.ErrMsg, ex, true);
			}
		});
	}

	/**
	 * The work runs on a plain background thread, and the listener is called on the UI thread.
	 * A new magazine reports null instead of a page list, because every page of it is new.
	 */
	private void setPhotosAndDoAutofill(final EventListener<List<Integer>> listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Photos are placed first, so autofill works on the pages setPhotos has just
					// swapped in.
					List<Integer> pageChanged = setPhotos();
					doAutoFill();

					if (!mIsNewCreate) {
						// Edit mode adds the pages whose text differs from the baseline copy.
						pageChanged.addAll(mAutofillUtil.checkTextUpdatedPage(mTmpMagazine, mMagazine));
					}

					// Duplicates are removed and the indexes sorted, e.g. [5, 2, 5, 3] becomes [2,
					// 3, 5].
					final List<Integer> ret = (mIsNewCreate) ? null : mergeList(pageChanged);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(ret);
						}
					});
				} catch (final AppException | IllegalTemplateException ex) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.onFailed(ex);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Create mode saves the whole magazine. Edit mode skips the save when no autofill flag and no
	 * page changed, and just opens the browser with the current magazine; otherwise only the
	 * changed pages go to the save task.
	 */
	private void saveMagazineAndFinish(final int pageIndex, final List<Integer> updatedPage) {
		EventListener<Magazine> saveListener = new EventListener<Magazine>() {

			@Override
			public void onSuccess(final Magazine magazine) {
				dismissProgress();
				
				// After a successful create, the stored restore data for the template is deleted.
				if (mIsNewCreate) {
					MagazineAutoLayoutInfo.deleteJsonRestoreData(getApplicationContext(), mMagazine.getTemplateId());
				}

				startActivity(BrowseMagazineActivity.createIntent(getApplicationContext(),
						magazine, pageIndex, "select_temp", updatedPage));

				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_AUTO_LAYOUT, Action.MOVE_TO_BROWSE_MAG,
						"テンプレートID：" + magazine.getTemplateId()));

				finishThisActivity();
			}

			@Override
			public void onFailed(BaseAppException ex) {
				dismissProgress();
				// A failed save shows the error without finishing, so the user stays on this
				// screen.
				handleError(R.string.ErrMsg, ex, false);
			}
		};

		if (mIsNewCreate) {
			new SaveMagazineInfoTask(getApplicationContext(), saveListener).execute(mMagazine);
		} else {
			if (!updatedAutofillSettings() && (CommonUtils.isNull(updatedPage) || updatedPage.isEmpty())) {
				dismissProgress();
				startActivity(BrowseMagazineActivity.createIntent(getApplicationContext(),
						mMagazine, pageIndex, "select_temp"));
			} else {
				new SaveMagazineInfoTask(getApplicationContext(), updatedPage, saveListener).execute(mMagazine);
			}
		}
	}

	/**
	 * Runs doKantanFill, then the nombre, photo date, start and end date, title and subtitle
	 * fills. For nombre and photo date the baseline decides: on to off deletes them, off to on
	 * fills with true, and anything else, create mode included, fills with false.
	 */
	private void doAutoFill() throws AppException {
		mAutofillUtil.doKantanFill(mMagazine);

		if (!mIsNewCreate && mTmpMagazine.getAutofillSettings().isAutofillNombre()
				&& !mMagazine.getAutofillSettings().isAutofillNombre()) {
			mAutofillUtil.deleteNombre(mMagazine);
		} else if (!mIsNewCreate && !mTmpMagazine.getAutofillSettings().isAutofillNombre()
				&& mMagazine.getAutofillSettings().isAutofillNombre()) {
			mAutofillUtil.doNombreFill(mMagazine, true);
		} else {
			mAutofillUtil.doNombreFill(mMagazine, false);
		}

		if (!mIsNewCreate && mTmpMagazine.getAutofillSettings().isAutofillPhotoDate()
				&& !mMagazine.getAutofillSettings().isAutofillPhotoDate()) {
			mAutofillUtil.deletePhotoDate(mMagazine);
		} else if (!mIsNewCreate && !mTmpMagazine.getAutofillSettings().isAutofillPhotoDate()
				&& mMagazine.getAutofillSettings().isAutofillPhotoDate()) {
			mAutofillUtil.doPhotoDateFill(mMagazine, true);
		} else {
			mAutofillUtil.doPhotoDateFill(mMagazine, false);
		}

		mAutofillUtil.doStartEndDateFill(mMagazine);

		// Title and subtitle pass true only when switched from unspecified to specified since the
		// baseline.
		if (!mIsNewCreate && !mTmpMagazine.getAutofillSettings().isTitleSpecified()
				&& mMagazine.getAutofillSettings().isTitleSpecified()) {
			mAutofillUtil.doTitleFill(mMagazine, true);
		} else {
			mAutofillUtil.doTitleFill(mMagazine, false);
		}

		if (!mIsNewCreate && !mTmpMagazine.getAutofillSettings().isSubtitleSpecified()
				&& mMagazine.getAutofillSettings().isSubtitleSpecified()) {
			mAutofillUtil.doSubtitleFill(mMagazine, true);
		} else {
			mAutofillUtil.doSubtitleFill(mMagazine, false);
		}

		// A template without a title in its create navigation leaves the spine as it is.
		if (!mAutofillUtil.hasTitleInTemplate()) {
			return;
		}

		// titleIndex holds a page index then a text index; that title text is copied to the spine
		// only when hasAndPrintSpine is true.
		int[] titleIndex = mTemplate.getCreateNaviData().getTitleIndex();

		MagazineText title = mMagazine.getPage(titleIndex[0]).getText(titleIndex[1]);

		if (mMagazine.hasAndPrintSpine()) {
			mMagazine.getSpine().setContent(title.getText());
		}
	}

	/**
	 * Edit mode gives true when the photo date, nombre, title, subtitle or spine print flag
	 * differs from the baseline; create mode always gives false. Text contents are not compared
	 * here.
	 */
	private boolean updatedAutofillSettings() {
		if (mIsNewCreate) {
			return false;
		}

		Magazine.AutofillSettings tmp = mTmpMagazine.getAutofillSettings();
		Magazine.AutofillSettings tempNew = mMagazine.getAutofillSettings();

		Magazine.SpineSettings tmpSpine = mTmpMagazine.getSpineSettings();
		Magazine.SpineSettings tempSpine = mMagazine.getSpineSettings();

		if (tmp.isAutofillPhotoDate() != tempNew.isAutofillPhotoDate()) {
			return true;
		}
		if (tmp.isAutofillNombre() != tempNew.isAutofillNombre()) {
			return true;
		}
		if (tmp.isTitleSpecified() != tempNew.isTitleSpecified()) {
			return true;
		}
		if (tmp.isSubtitleSpecified() != tempNew.isSubtitleSpecified()) {
			return true;
		}
		if (tmpSpine.isSpinePrint() != tempSpine.isSpinePrint()) {
			return true;
		}
		return false;
	}

	private List<Integer> mergeList(List<Integer> pageChanged) {
		List<Integer> ret = new ArrayList<Integer>(new LinkedHashSet<Integer>(pageChanged));
		Collections.sort(ret);

		return ret;
	}

	/**
	 * Points mPageList at the adapter's list, which is where picture edits made through the
	 * adapter end up.
	 */
	private void updatePageListInfo() {
		ListView list =(ListView)findViewById(R.id.auto_layout_list);
		AutoLayoutListAdapter adapter = (AutoLayoutListAdapter)list.getAdapter();

		mPageList = (ArrayList<MagazinePageAutoLayoutInfo>)adapter.getList();
	}

	private void setNewMagazineInfo() {
		// The id is the current time in milliseconds as a string, and the label is today's date in
		// the default locale's date format.
		mMagazine.setId(String.valueOf(System.currentTimeMillis()));
		String magName = DateFormat.getDateInstance().format(new Date());
		mMagazine.setLabel(magName);
	}

	/**
	 * For each modified single-picture page, picks the template page for that index whose single
	 * frame aspect is closest to the picture's, swaps it in and fills the frame; pages with an
	 * unusable picture get their frame cleared. Both cases add the index to the returned list.
	 */
	private List<Integer> setPhotos() throws AppException, IllegalTemplateException {
		List<Integer> pageChanged = new ArrayList<Integer>();

		TemplateMetaDao metaDao = new TemplateMetaDao(getApplicationContext());

		for (int i = 0; i < mPageList.size(); i++) {
			MagazinePageAutoLayoutInfo info = mPageList.get(i);
			if (info.getPageViewType() != 1 || !info.isModified()) {
				continue;
			}

			SelectedPicture pic = info.getPicture();
			if (pic.hasPicture() && pic.canUsePicture(getApplicationContext())) {

				List<MagazinePage> filterdPages = metaDao.getAllMagazinePagesForIndex(mMagazine.getTemplateId(), 1.0f, i);

				//動的に画像サイズ取得

				int[] sampleBmpSize = null;

				sampleBmpSize = pic.getBitmapSize(getApplicationContext(), mMagazine.getReduceRatio());
				
				int exifDegree = ImageUtil.getExifDegree(getApplicationContext(),pic.getId());
				// The aspect is the second size value over the first, e.g. {400, 300} gives 0.75;
				// an EXIF rotation of 90 or 270 inverts it to about 1.33.
				float picAspect = (float)sampleBmpSize[1] / (float)sampleBmpSize[0];
				if (exifDegree == 90 || exifDegree == 270) {
					picAspect = (float)sampleBmpSize[0] / (float)sampleBmpSize[1];
				}

				//一番近似のページ
				MagazinePage bestPage = mMagazine.getPage(i);
				float minAspectDiff = Math.abs(picAspect - bestPage.getPicture(0).getAspect());

				// Only a strictly smaller difference replaces the current best, so the magazine's
				// own page wins ties.
				for (MagazinePage filterdPage : filterdPages) {
					if (filterdPage.getPictureCount() != 1) {
						continue;
					}
					float rectAspect = filterdPage.getPicture(0).getAspect();
					float diff = Math.abs(picAspect - rectAspect);
					if (diff < minAspectDiff) {
						minAspectDiff = diff;
						bestPage = filterdPage;
					}
				}

				// The chosen page replaces page i in the magazine, so the frame below is read from
				// that page.
				mMagazine.getAllPage().set(i, bestPage);

				MagazinePicture mp = mMagazine.getPage(i).getPicture(0);

				if (pic.getMode() == SelectedPicture.Mode.MATERIAL) {
					mp.setMaterialId(pic.getMaterialId(), true);
				} else {
					mp.setResId(pic.getId(), pic.getModifiedDate(), exifDegree, true);
				}

				sampleBmpSize = mp.getBitmapSize(getApplicationContext(), mMagazine.getReduceRatio());
				// A default scale from the frame rect and EXIF degree is set only when the frame
				// has no scale yet.
				if (CommonUtils.isNull(mp.getScale())) {
					float scale = ImageUtil.calculateDefaultScale(
							sampleBmpSize[0], sampleBmpSize[1], mp.getRect(), mp.getExifDegree());
					mp.setScale(scale);
				}
				pageChanged.add(i);
			} else {
				mMagazine.getPage(i).getPicture(0).unsetPicture();
				pageChanged.add(i);
			}
		}

		return pageChanged;
	}

	@Override
	public void onSubmitted(Magazine magazine) {
		// The text settings fragment hands back the edited magazine, which replaces the working
		// one; create mode then saves restore data.
		mMagazine = magazine;
		hideFragment();

		if (mIsNewCreate) {
			restoreAutoLayoutData();
		}
	}

	@Override
	public void onCancelled() {
		hideFragment();
	}

	@Override
	public void onErrorOccurred(final BaseAppException ex) {
		hideFragment();
		// Errors in the fragment close it and show an error dialog that finishes the activity.
		handleError(R.string.ErrMsg, ex, true);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every menu item without acting on it.
		return true;
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * backボタンを押した場合
	 */
	private void back() {
		FragmentManager manager = getSupportFragmentManager();
		// A visible text settings fragment is closed first; otherwise edit mode asks before
		// leaving, and create mode uses the default back handling.
		if (findViewById(R.id.auto_layout_fragment).getVisibility() != View.GONE
				&& !CommonUtils.isNull(manager.findFragmentById(R.id.auto_layout_fragment))
				&& manager.findFragmentById(R.id.auto_layout_fragment) instanceof AutoLayoutTextSettingsFragment) {
			hideFragment();
		} else {
			
			if (!mIsNewCreate) {
				showConfirmFinishDialog();
				return;
			}
			
			super.onBackPressed();
		}
	}

	private void showConfirmFinishDialog() {
		new MaterialDialog.Builder(this)
		.title(R.string.InfoDialogTitle).content(R.string.S5427).positiveText(R.string.Yes)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				// Leaves without saving, after releasing the adapters and caches.
				finishThisActivity();
			}
		}).negativeText(R.string.No).show();
	}

	/**
	 * Saves the current page list, autofill and spine settings and selection as restore data for
	 * the template. A call while a task is running is dropped, not queued; a failed save deletes
	 * the stored data.
	 */
	private void restoreAutoLayoutData() {

		if (!CommonUtils.isNull(mRestoreTask)) {
			return;
		}

		mRestoreTask = new RestoreAutoLayoutDataTask(getApplicationContext(), mTemplate.getTemplateId(), mPageList,
				mMagazine.getAutofillSettings(), mMagazine.getSpineSettings(),
				mSelectedPictures, new EventListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				mRestoreTask = null;
			}

			@Override
			public void onFailed(BaseAppException ex) {
				mRestoreTask = null;
				MagazineAutoLayoutInfo.deleteJsonRestoreData(getApplicationContext(), mTemplate.getTemplateId());
			}
		});

		mRestoreTask.execute();
	}


	private void finishThisActivity() {
		// Empties and detaches both adapters before nulling the fields, then clears the thumbnail
		// cache, requests garbage collection and finishes.
		GridView grid = (GridView) findViewById(R.id.auto_layout_picture_grid);
		AutoLayoutImagesGridAdapter gridAdapter = ((AutoLayoutImagesGridAdapter)grid.getAdapter());
		gridAdapter.deleteAll();
		grid.setAdapter(null);

		ListView list = (ListView)findViewById(R.id.auto_layout_list);
		AutoLayoutListAdapter listAdapter = ((AutoLayoutListAdapter)list.getAdapter());
		listAdapter.deleteAll();
		list.setAdapter(null);

		mMagazine = null;
		mTemplate = null;
		mSelectedPictures = null;
		mPageList = null;
		mAutofillUtil = null;
		mRestoreTask = null;

		ThumbnailCache.defaultThumbnailCache(getApplicationContext()).deleteAll();

		System.gc();
		finish();
	}
}
