/*
 * Lets the user fill a magazine page's picture slots, or a fixed number of template slots, with
 * materials, and returns the choice to the caller. The two createIntent factories set an Intent
 * action that selects the mode, and getData reads it again to decide where the slot count comes
 * from. mPicsList holds one entry per slot, with null for an empty slot. Each tap keeps that list,
 * the EditSelectedPictureView slot strip and the MaterialImagesFragment tile grid in step. Back
 * and OK both finish with RESULT_OK through EditActivity.createResultIntent.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.fragment.MaterialImagesFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.view.EditSelectedPictureView;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.Material;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 業務複数枚画像選択用アクティビティ.
 */
public class EditMaterialActivity extends MaterialBaseActivity implements
		EditSelectedPictureView.OnPicViewListener,
		MaterialImagesFragment.OnClickMaterialListener {

	/**
	 * 複数枚画像選択用アクティビティ生成用インテントを取得する.
	 * 
	 * @param context
	 *            コンテキスト.
	 * @param cltId
	 *            レイアウトテンプレートID.
	 * @param contentId
	 *            コンテンツID.
	 * @param magazinePage
	 *            画像編集の対象ページ.
	 * @param index
	 *            画像編集の対象index.
	 * @param picList
	 *            選択済み画像リスト.
	 * @return インテント.
	 */
	public static Intent createIntent(Context context, int cltId, int contentId,
			MagazinePage magazinePage,
			int index, List<SelectedPicture> picList) {
		// Page mode sends no maximum count, because getData takes it from the page's picture
		// count.
		Intent intent = new Intent(context, EditMaterialActivity.class);
		intent.putExtra("extra_key_clt_id", cltId);
		intent.putExtra("extra_key_content_id", contentId);
		intent.putExtra(EXTRA_KEY_MAGAZINE_PAGE, magazinePage);
		intent.putExtra(EXTRA_KEY_PICTURE_INDEX, index);
		// The cast means the caller must pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		intent.putExtra("extra_key_selected_pics", (ArrayList<SelectedPicture>) picList);

		// getData and showSelectedView's inputs depend on this action: only this exact value means
		// page mode.
		intent.setAction(ACTION_EDIT_FOR_PAGE);
		return intent;
	}

	/**
	 * 業務複数枚画像選択用アクティビティ生成用インテントを取得する.
	 * <p>
	 * 固定枚数のテンプレ用
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト.
	 * @param cltId
	 *            レイアウトテンプレートID.
	 * @param contentId
	 *            コンテンツID.
	 * @param index
	 *            画像編集の対象index.
	 * @param maxPictureCount
	 *            最大画像選択数.
	 * @param picList
	 *            選択済み画像リスト.
	 * @return インテント.
	 */
	public static Intent createIntent(Context context, int cltId, int contentId,
			int index, int maxPictureCount, List<SelectedPicture> picList) {
		// Fixed-count mode sends no page, so the maximum count must come from this intent's extra.
		Intent intent = new Intent(context, EditMaterialActivity.class);
		intent.putExtra("extra_key_clt_id", cltId);
		intent.putExtra("extra_key_content_id", contentId);
		intent.putExtra(EXTRA_KEY_PICTURE_INDEX, index);
		intent.putExtra(EXTRA_KEY_MAX_PIC_COUNT, maxPictureCount);
		intent.putExtra("extra_key_selected_pics", (ArrayList<SelectedPicture>) picList);

		// getData treats any action other than ACTION_EDIT_FOR_PAGE as fixed-count mode.
		intent.setAction(ACTION_EDIT_FOURFACE);
		return intent;
	}

	/**
	 * ログ.
	 */
	private static final Logger LOGGER = Logger.getLogger(EditMaterialActivity.class, false);

	/**
	 * Actionタグ：業務複数枚画像選択モード用.
	 */
	private static final String ACTION_EDIT_FOR_PAGE = "action_edit_for_page";

	/**
	 * Actionタグ：固定枚数テンプレ用.
	 */
	private static final String ACTION_EDIT_FOURFACE = "action_edit_fourface";

	/**
	 *複数枚画像選択アクティビティ生成用エクストラキー：選択された雑誌のページ.
	 */
	public static final String EXTRA_KEY_MAGAZINE_PAGE = "extra_key_magazine_page";

	/*
	 * 複数枚画像選択アクティビティ生成用エクストラキー：選択された画像のインデックス.
	 */
	public static final String EXTRA_KEY_PICTURE_INDEX = "extra_key_picture_index";

	/**
	 * 複数枚画像選択アクティビティ生成用エクストラキー：複数枚選択可能な画像の最大数.
	 */
	private static final String EXTRA_KEY_MAX_PIC_COUNT = "extra_key_max_pic_count";

	/**
	 * 選択された場所のページ.
	 */
	private MagazinePage mCurrentPage;

	/**
	 * 選択された場所のインデックス.
	 */
	private int mIndex;

	/* (非 Javadoc)
	 * 作成時の処理.
	 * 
	 * @param savedInstanceState Bundle.
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// getData runs first so the mode, index, count and list are set before the layout is built
		// and materials are loaded.
		super.onCreate(savedInstanceState);

		// Intentからのデータ取得
		getData(savedInstanceState);

		// レイアウトを作る
		this.makeLayout();

		// A failure while loading materials is reported through handleError, the same way getData
		// reports a bad count.
		try {
			// 素材データ取得
			this.getMaterialData();
		} catch (AppException e) {
			// エラー処理
			this.handleError(R.string.ErrMsg, e, true);
		}
	}

	/**
	 * Intentからデータを取得する.
	 * 
	 * @param savedInstanceState
	 *            Bundle.
	 */
	private void getData(Bundle savedInstanceState) {
		sThumbnailDirPath = getThumbnailDirPath();
		sImageDirPath = getImageDirPath();

		if (!CommonUtils.isNull(savedInstanceState)) {
			// SavedInstanceStateからデータを取得
			if (ACTION_EDIT_FOR_PAGE.equals(this.getIntent().getAction())) {
				// 業務複数枚選択用
				mCurrentPage = (MagazinePage) savedInstanceState
						.getSerializable(EXTRA_KEY_MAGAZINE_PAGE);
			} else {
				// 固定枚数テンプレ用
				mMaxPicCount = savedInstanceState.getInt(
						EXTRA_KEY_MAX_PIC_COUNT);
			}
			// When restored from a bundle, a missing index reads as 0, while the intent path below
			// defaults to -1.
			mIndex = savedInstanceState.getInt(EXTRA_KEY_PICTURE_INDEX);
			mPicsList = (ArrayList<SelectedPicture>) savedInstanceState
					.getSerializable("extra_key_selected_pics");

			mCltId = savedInstanceState.getInt("extra_key_clt_id", 0);
			mContentId = savedInstanceState.getInt("extra_key_content_id", 0);
		} else {
			// Intentからデータを取得
			if (ACTION_EDIT_FOR_PAGE.equals(this.getIntent().getAction())) {
				// 業務複数枚選択用
				mCurrentPage = (MagazinePage) this.getIntent()
						.getSerializableExtra(EXTRA_KEY_MAGAZINE_PAGE);
			} else {
				// 固定枚数テンプレ用
				mMaxPicCount = this.getIntent()
						.getIntExtra(EXTRA_KEY_MAX_PIC_COUNT, 0);
			}
			// -1 means no slot is chosen, and showSelectedView then falls back to the first empty
			// slot.
			mIndex = this.getIntent()
					.getIntExtra(EXTRA_KEY_PICTURE_INDEX, -1);
			mPicsList = (ArrayList<SelectedPicture>) this.getIntent()
					.getSerializableExtra("extra_key_selected_pics");
		}

		// Whichever branch ran above, the template and content ids are finally always taken from
		// the launching intent.
		mCltId = this.getIntent().getIntExtra("extra_key_clt_id", 0);
		mContentId = this.getIntent().getIntExtra("extra_key_content_id", 0);

		// In page mode the page's picture count overrides any count read earlier, so a saved count
		// is ignored here.
		if (ACTION_EDIT_FOR_PAGE.equals(this.getIntent().getAction())) {
			// 業務複数枚選択用のみ最大枚数を雑誌ページから取得する
			mMaxPicCount = mCurrentPage.getPictureCount();
		}

		// A count of zero or less stops the screen with E014101. For example, a fixed-count intent
		// without the max-count extra reads 0.
		if (mMaxPicCount <= 0) {
			// 最大枚数が0以下の場合はエラー
			ErrorCode errCode = ErrorCode.E014101;
			this.handleError(R.string.ErrMsg, new AppException(errCode), true);
		} else {
			// With no list supplied, page mode builds one entry per slot. A page with 3 slots
			// where only the second holds a picture gives [null, pic, null]. Fixed-count mode
			// keeps an empty list that grows through addPictureToList.
			if (CommonUtils.isNull(mPicsList)) {
				mPicsList = new ArrayList<SelectedPicture>();

				if (ACTION_EDIT_FOR_PAGE.equals(
						this.getIntent().getAction())) {
					for (int index = 0; index < mMaxPicCount; index++) {
						// 画像がセットされているますの選択状態を表すSelectedPictureを取得
						SelectedPicture pic =
								getSelectedPictureFromMagazinePicture(
										mCurrentPage.getPicture(index));

						mPicsList.add(pic);
					}
				}
			}
		}
	}

	/**
	 * 業務複数枚選択モードの場合に、
	 * 本クラスから子フラグメントへ送るListSelectedPictureを作る為の
	 * 雑誌ページ選択状態を引数のMagazinePictureから取得する.
	 * 
	 * @param pic MagazinePicture.
	 * 
	 * @return 選択状態を表すSelectedPicture. 画像がない場合はnull.
	 */
	private SelectedPicture getSelectedPictureFromMagazinePicture(
			MagazinePicture pic) {
		// Returning null marks an empty slot; the rest of the class treats a null entry as empty,
		// for example indexOf(null) in showSelectedView.
		if (!pic.hasPicture()) {
			return null;
		}

		SelectedPicture selectedPicture = new SelectedPicture();

		// A material keeps its material id; any other picture keeps its resource id through setId.
		if (pic.getMode() == MagazinePicture.Mode.MATERIAL) {
			selectedPicture.setMaterialId(pic.getMaterialId());
		} else {
			selectedPicture.setId(pic.getResId());
		}

		return selectedPicture;
	}

	/**
	 * 画面のレイアウトを作る.
	 */
	private void makeLayout() {
		this.setContentView(R.layout.edit_album);
		this.updateCountView();
		this.setButton();
	}

	/**
	 * ボタンのセット.
	 */
	private void setButton() {
		// Both buttons finish the activity with RESULT_OK; only the result action and the returned
		// index differ.
		View backButton = findViewById(R.id.album_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		View okButton = findViewById(R.id.album_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelect();
			}
		});
	}

	/* (非 Javadoc)
	 * 選択済み画像の表示.
	 */
	@Override
	protected void showSelectedView() {
		EditSelectedPictureView pictureView = (EditSelectedPictureView)
				this.findViewById(R.id.album_selected_container);

		// A valid index is selected directly. Otherwise the first null slot is selected, or -1
		// when no slot is empty, including an empty fixed-count list.
		if (mIndex >= 0 && mIndex < mMaxPicCount) {
			pictureView.setCurrentIndex(mIndex);
		} else {
			// インデックスが範囲外のときは最初の空きを選択する
			pictureView.setCurrentIndex(mPicsList.indexOf(null));
		}

		pictureView.setPictures(mPicsList);
		pictureView.setOnPicViewListener(this);
	}

	/**
	 * 表示中の画像にSelectedPictureをセットする.
	 * 
	 * @param pic
	 *            画像.
	 */
	private void addPictureToView(SelectedPicture pic) {
		EditSelectedPictureView pictureView = (EditSelectedPictureView)
				this.findViewById(R.id.album_selected_container);

		// indexOf picks the first slot equal to pic, so if an equal picture already sits in an
		// earlier slot, that earlier slot is selected.
		pictureView.setCurrentIndex(mPicsList.indexOf(pic));
		pictureView.updatePicture(pic);

		// mIndex follows the view's selection after the update.
		mIndex = pictureView.getCurrentIndex();
	}

	/**
	 * 表示中の画像からSelectedPictureを削除する.
	 * 
	 * @param currentIndex
	 *            雑誌中での選択済み画像の場所のindex値.
	 */
	private void deletePictureFromView(int currentIndex) {
		EditSelectedPictureView pictureView = (EditSelectedPictureView)
				this.findViewById(R.id.album_selected_container);

		pictureView.setCurrentIndex(currentIndex);
		// The view gets a picture created with id -1 as its empty placeholder, while mPicsList
		// holds null for the same slot.
		pictureView.updatePicture(createSelectedPicture(-1));
	}

	/**
	 * 画像一覧フラグメントを表示する.
	 */
	@Override
	protected void showImagesFragment() {
		// The fragment pre-selects a tile only when the current slot holds a material; for any
		// other slot itemId stays null.
		SelectedPicture picture = null;
		Integer itemId = null;
		if (mIndex >= 0 && mIndex < mPicsList.size()) {
			picture = mPicsList.get(mIndex);
		}
		if (!CommonUtils.isNull(picture) && picture.getMode() == SelectedPicture.Mode.MATERIAL) {
			itemId = picture.getMaterialId();
		}

		// The "tag_images" tag is what changeFrameFromFragment later uses to find this fragment.
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.album_fragment,
						MaterialImagesFragment.newInstance(
								mMaterials, mPicsList, itemId), "tag_images")
				.commit();
	}

	/**
	 * 画像をリストに追加する.
	 * 
	 * @param materialId
	 *            materialID.
	 */
	@Override
	protected void addPictureToList(int materialId) {
		EditSelectedPictureView pictureView = (EditSelectedPictureView)
				this.findViewById(R.id.album_selected_container);
		// The target slot comes from the view's current selection, not from the stored mIndex.
		mIndex = pictureView.getCurrentIndex();

		SelectedPicture pic = this.createSelectedPicture(materialId);
		boolean inList = mIndex >= 0 && mIndex < mPicsList.size();
		// Replacing a non-material picture first clears its tile in the fragment; a replaced
		// material is not cleared here.
		if (inList && !CommonUtils.isNull(mPicsList.get(mIndex))) {
			SelectedPicture oldPic = mPicsList.get(mIndex);
			if (oldPic.getMode() != SelectedPicture.Mode.MATERIAL) {
				// 素材以外の画像はフラグメントのタイルの選択を解除する
				deletePictureFromFragment(oldPic);
			}
		}
		// An in-range index overwrites its slot; otherwise the picture is appended. For example,
		// an empty fixed-count list with index -1 gets it at position 0.
		if (inList) {
			mPicsList.set(mIndex, pic);
		} else {
			mPicsList.add(pic);
		}

		// The view, the fragment and the count label are updated in that order, after the list has
		// changed.
		addPictureToView(pic);
		addPictureToFragment(pic);

		this.updateCountView();
	}

	/**
	 * フレームを変更する.
	 */
	private void changeFrameFromFragment(SelectedPicture selectedPicture) {
		// This returns quietly when the fragment container holds some other fragment, so the cast
		// below only runs on MaterialImagesFragment.
		if (!(this.getSupportFragmentManager()
				.findFragmentById(R.id.album_fragment) instanceof MaterialImagesFragment)) {
			return;
		}

		((MaterialImagesFragment) this.getSupportFragmentManager()
				.findFragmentByTag("tag_images"))
						.showFrameImage(selectedPicture);
	}

	/* (非 Javadoc)
	 * マイアルバム選択画面へ行く.
	 */
	@Override
	protected void back() {
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MATERIAL,
				Action.SELECT_MY_ALBUM, "-"));

		// Back returns the current slot index with the my-album action, whereas finishSelect
		// returns index 0 with the normal action.
		setResult(Activity.RESULT_OK, EditActivity.createResultIntent(mPicsList, mIndex, "action_m_myalbum"));
		finish();
	}

	/**
	 * マルチ画像選択モード終了.
	 */
	private void finishSelect() {
		// The label reads, for example, "画像選択数：4枚中3枚" when the maximum is 4 and 3 slots are
		// filled.
		TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MATERIAL,
				Action.FINISH_MULTIPLE_SELECT,
				"画像選択数：" + mMaxPicCount + "枚中" + nowPicCount() + "枚"));

		setResult(Activity.RESULT_OK, EditActivity.createResultIntent(mPicsList, 0, "action_m_normal"));
		finish();
	}

	/* (非 Javadoc)
	 * リストアイテムクリック.
	 */
	@Override
	public final void onClickMaterial(Material material) {
		// contains compares a freshly created SelectedPicture, so detection rests on
		// SelectedPicture equality, not on identity.
		SelectedPicture pic = createSelectedPicture(material.getMaterialId());

		if (!mPicsList.contains(pic)) {
			// 未選択の画像を押した場合.
			EditSelectedPictureView pictureView =
					(EditSelectedPictureView) this
							.findViewById(R.id.album_selected_container);
			mIndex = pictureView.getCurrentIndex();
			// The limit dialog appears only when every allowed slot is used and no slot is
			// selected; with a slot selected, the new pick replaces it.
			if (mMaxPicCount <= nowPicCount() && mIndex == -1) {
				// 選択可能数の最大数を超えているときのみ
				AppUtil.createInfoDialog(
						this, this.getString(R.string.S3222)).show();
				return;
			}
			// When checkExistImage reports the image present it is added at once; otherwise the
			// material goes to syncOriginalImage instead.
			if (checkExistImage(material.getMaterialId())) {
				addPictureToList(material.getMaterialId());
			} else {
				syncOriginalImage(material);
			}
		} else {
			// すでに選択済み画像を押下した場合.

			ArrayList<Integer> indexList = new ArrayList<Integer>();
			// This empties every slot holding the material. For example, [A, B, A] with A tapped
			// becomes [null, B, null], with indexList [0, 2].
			while (mPicsList.contains(pic)) {
				// 画像が複数枚選択されているときのみ複数回削除処理を行う
				int rmIndex = mPicsList.indexOf(pic);

				if (rmIndex < 0) {
					break;
				}
				indexList.add(rmIndex);
				mPicsList.set(rmIndex, null);
			}

			// The fragment tile is cleared once, then each emptied slot is cleared in the view.
			deletePictureFromFragment(pic);

			for (int i = 0; i < indexList.size(); i++) {
				deletePictureFromView(indexList.get(i));
			}

			this.updateCountView();

			EditSelectedPictureView pictureView =
					(EditSelectedPictureView) this
							.findViewById(R.id.album_selected_container);
			// The view's selection may have moved while slots were cleared, so mIndex is read back
			// from it.
			mIndex = pictureView.getCurrentIndex();
		}
	}

	/* (非 Javadoc)
	 * ビューのタイルクリック(リストからの選択解除).
	 */
	@Override
	public final void onPicDeleted(int index) {
		// mIndex is updated even when the slot turns out to be empty and the method returns early.
		mIndex = index;

		// index must lie within mPicsList; get throws IndexOutOfBoundsException otherwise.
		SelectedPicture pic = mPicsList.get(index);
		if (CommonUtils.isNull(pic)) {
			return;
		}

		mPicsList.set(index, null);

		deletePictureFromFragment(pic);

		this.updateCountView();
	}

	/* (非 Javadoc)
	 * ビューのタイルクリック(フレーム切替).
	 */
	@Override
	public final void onPicImage(int index) {
		mIndex = index;

		SelectedPicture pic;

		if (CommonUtils.isNull(mPicsList.get(index))) {
			pic = null;
		} else {
			pic = mPicsList.get(index);
		}
		// An empty slot, or one without a picture, clears the fragment's selection through a null
		// argument; a filled slot makes the fragment show its frame.
		if (CommonUtils.isNull(pic) || !pic.hasPicture()) {
			deletePictureFromFragment(null);
		} else {
			changeFrameFromFragment(pic);
		}
	}

	/* (非 Javadoc)
	 * 状態保存.
	 */
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		// Both mode fields are saved whatever the mode. The template and content ids are not
		// saved, because getData always rereads them from the intent.
		super.onSaveInstanceState(outState);

		// 業務複数枚選択用
		outState.putSerializable(EXTRA_KEY_MAGAZINE_PAGE, mCurrentPage);
		// 固定枚数テンプレ用
		outState.putSerializable(EXTRA_KEY_MAX_PIC_COUNT, mMaxPicCount);
		outState.putInt(EXTRA_KEY_PICTURE_INDEX, mIndex);
		outState.putSerializable("extra_key_selected_pics", mPicsList);
	}

	/* (非 Javadoc)
	 * 状態復元.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onCreate, so these values overwrite what getData set, including
		// the page-mode maximum count.
		super.onRestoreInstanceState(savedInstanceState);

		// 業務複数枚選択用
		mCurrentPage =
				(MagazinePage) savedInstanceState
						.getSerializable(EXTRA_KEY_MAGAZINE_PAGE);
		// 固定枚数テンプレ用
		mMaxPicCount = savedInstanceState.getInt(EXTRA_KEY_MAX_PIC_COUNT);
		mIndex = savedInstanceState.getInt(EXTRA_KEY_PICTURE_INDEX);
		mPicsList =
				(ArrayList<SelectedPicture>) savedInstanceState
						.getSerializable("extra_key_selected_pics");
	}

}
