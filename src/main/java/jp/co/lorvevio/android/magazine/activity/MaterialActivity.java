/*
 * An Android screen where the user picks up to a maximum number of material pictures and hands the
 * selection back to the screen that opened it. On start it takes the limit and the current
 * selection from saved state or from the launch Intent built by createIntent, builds the layout,
 * and then loads material data through getMaterialData. Tapping a material toggles its entry in
 * mPicsList and updates the selected-picture strip, the images fragment and the count. The sort
 * button runs a background SortSelectedPicturesTask and redraws the strip with its result. Back
 * and OK both finish with RESULT_OK and the list, told apart only by the Intent action.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.fragment.MaterialImagesFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.SortSelectedPicturesTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.view.SelectedPictureView;
import jp.co.lorvevio.android.magazine.vo.Material;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * The Class MaterialActivity.
 */
public class MaterialActivity extends MaterialBaseActivity implements SelectedPictureView.OnPictureDeletedListener,
        MaterialImagesFragment.OnClickMaterialListener {

    /**
     * ロガー.
     */
    private static final Logger LOGGER = Logger.getLogger(MaterialActivity.class, false);

    /**
     * 最大選択数.
     */
    private static final String EXTRA_KEY_MAX_PIC_COUNT = "extra_key_max_pic_count";

    /**
     * アクション：キー選択変更.
     */
    public static final String ACTION_KEY_CHANGE = "action_key_change";

    /**
     * アクション：キー選択完了.
     */
    public static final String ACTION_KEY_FINISH = "action_key_finish";

    /**
     * 伝達キー：キー選択の画像リスト.
     */
    public static final String EXTRA_KEY_RETURN_PICS = "extra_key_return_pics";

    /**
     * Returns a new Intent object to start another activity.
     * @param context
     *            the context.
     * @param maxPicCount
     *            最大選択数.
     * @param selectedPics
     *            全体設定中の選択画像リスト.
     * @param client
     *            クライアントID.
     * @param content
     *            コンテンツID.
     * @return an Intent object to start this activity.
     */
    public static Intent createIntent(Context context, int maxPicCount, List<SelectedPicture> selectedPics,
            int client, int content) {
        // Client and content IDs go under literal keys, while the max count uses a constant;
        // getData reads the same literals, so the keys must change together.
        Intent intent = new Intent(context, MaterialActivity.class);
        intent.putExtra("extra_key_clt_id", client);
        intent.putExtra("extra_key_content_id", content);
        intent.putExtra(EXTRA_KEY_MAX_PIC_COUNT, maxPicCount);
        // The cast requires the caller to pass an ArrayList or null; any other List implementation
        // throws ClassCastException here.
        intent.putExtra("extra_key_selected_pics", (ArrayList<SelectedPicture>) selectedPics);
        return intent;
    }

    /**
     * 戻り値のIntentを作成する.
     * @param action
     *            the action.
     * @return Intent
     */
    private Intent createReturnIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        // The caller reads the selection under EXTRA_KEY_RETURN_PICS whichever action is set.
        intent.putExtra(EXTRA_KEY_RETURN_PICS, mPicsList);
        return intent;
    }
    @Override
    protected final void onCreate(Bundle savedInstanceState){
        // getData must run before makeLayout, because makeLayout reads mMaxPicCount to decide
        // whether the sort button is shown.
        super.onCreate(savedInstanceState);
        // 前画面(Intent)から情報を受け取る.
        getData(savedInstanceState);
        // レイアウトを構築する.
        makeLayout();

        // A failure while loading material data goes to handleError with the same arguments used
        // for an invalid max count in getData.
        try {
            getMaterialData();
        } catch (AppException e) {
            handleError(R.string.ErrMsg, e, true);
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // メンバ変数を保存する
        outState.putInt(EXTRA_KEY_MAX_PIC_COUNT, mMaxPicCount);
        // These keys match the Intent keys, so getData reads either source with the same names.
        outState.putSerializable("extra_key_selected_pics", mPicsList);
    }

    @Override
    public final void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);
        // メンバ変数を復元する
        mMaxPicCount = saveInstanceState.getInt(EXTRA_KEY_MAX_PIC_COUNT);
        // Android calls this after onCreate, so it overwrites, from the same bundle, the values
        // getData already read.
        mPicsList = (ArrayList<SelectedPicture>)saveInstanceState.getSerializable("extra_key_selected_pics");
    }

    /**
     * 必要情報を受け取る.
     * @param savedInstanceState
     *            the saved instance state.
     */
    private void getData(Bundle savedInstanceState) {
        sThumbnailDirPath = getThumbnailDirPath();
        sImageDirPath = getImageDirPath();
        // On recreation the saved values win over the Intent, so changes made on this screen
        // survive instead of reverting to the caller's list; client and content IDs always come
        // from the Intent.
        if(!CommonUtils.isNull(savedInstanceState)) {
            mMaxPicCount = savedInstanceState.getInt(EXTRA_KEY_MAX_PIC_COUNT);
            mPicsList = (ArrayList<SelectedPicture>) savedInstanceState.getSerializable("extra_key_selected_pics");
        } else {
            // A missing extra defaults to 0, which the check below treats as an error.
            mMaxPicCount = getIntent().getIntExtra(EXTRA_KEY_MAX_PIC_COUNT, 0);
            mPicsList = (ArrayList<SelectedPicture>) getIntent().getSerializableExtra("extra_key_selected_pics");
        }
        mCltId = getIntent().getIntExtra("extra_key_clt_id", 0);
        mContentId = getIntent().getIntExtra("extra_key_content_id", 0);
        if(mMaxPicCount <= 0) {
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E014101), true);
            return;
        }
        // A missing list becomes empty so that the later contains, add and remove calls have a
        // list to work on.
        if(CommonUtils.isNull(mPicsList)) {
            mPicsList = new ArrayList<SelectedPicture>();
        }
    }

    /**
     * レイアウトを構築する.
     */
    private void makeLayout() {
        setContentView(R.layout.my_album);
        updateCountView();
        setButton();

        // With a limit of 1 there is nothing to reorder, so the sort button is hidden.
        if(mMaxPicCount == 1) {
            // 選択が1件の場合はソートは不要
            findViewById(R.id.album_selected_sort).setVisibility(View.GONE);
        } else {
            findViewById(R.id.album_selected_sort).setVisibility(View.VISIBLE);
        }
    }

    /**
     * ボタン設定を行う.
     */
    private void setButton() {
        findViewById(R.id.album_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.album_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSelect();
            }
        });
        findViewById(R.id.album_selected_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortListDialog();
            }
        });
    }

    @Override
    protected void showSelectedView() {
        // Registering this activity routes deletions made in the strip back to onPicDeleted.
        SelectedPictureView pictureView = (SelectedPictureView) findViewById(R.id.album_selected_container);
        pictureView.setDeletedListener(MaterialActivity.this);
        pictureView.addPictures(mPicsList);
    }

    /**
     * 画像を表示に追加する.
     * @param picture
     *            SelectedPicture.
     */
    private void addPictureToView(SelectedPicture picture) {
        SelectedPictureView pictureView = (SelectedPictureView) findViewById(R.id.album_selected_container);
        pictureView.addPicture(picture);
    }

    /**
     * 画像を表示から削除する.
     * @param picture
     *            SelectedPicture.
     */
    private void deletePictureFromView(SelectedPicture picture) {
        SelectedPictureView pictureView = (SelectedPictureView) findViewById(R.id.album_selected_container);
        pictureView.deletePicture(picture);
    }

    @Override
    protected void showImagesFragment() {
        // The fragment is replaced, not added, under the tag "tag_images", and gets the current
        // materials and selection.
        getSupportFragmentManager().beginTransaction().replace(R.id.album_fragment,
                MaterialImagesFragment.newInstance(mMaterials, mPicsList, null), "tag_images").commit();
    }

    @Override
    protected void addPictureToList(int materialId) {
        // リストに選択状態を追加する.
        SelectedPicture selectedPicture = createSelectedPicture(materialId);
        // The list is updated first, so the view, the fragment and the count all work from the new
        // selection.
        mPicsList.add(selectedPicture);
        // 表示追加
        addPictureToView(selectedPicture);
        // 素材通知
        addPictureToFragment(selectedPicture);
        // 選択枚数変更通知
        updateCountView();
    }

    @Override
    protected void back() {
        // Back still reports RESULT_OK with the current list; the caller tells it apart from OK
        // only by ACTION_KEY_CHANGE versus ACTION_KEY_FINISH.
        setResult(RESULT_OK, createReturnIntent(ACTION_KEY_CHANGE));
        finish();
    }

    /**
     * 選択画面を完了する.
     */
    private void finishSelect() {

        // 解析ログ－マルチ選択：画像選択完了
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_MULTIPLE_MATERIAL,
                Action.FINISH_MULTIPLE_SELECT, "画像選択数：" + mMaxPicCount + "枚中" + nowPicCount() + "枚"));

        // The analytics label above records limit and count; for example a limit of 5 with 3
        // chosen gives "画像選択数：5枚中3枚".
        setResult(RESULT_OK, createReturnIntent(ACTION_KEY_FINISH));
        finish();
    }

    @Override
    public final void onClickMaterial(Material material) {
        // マテリアルIDから同素材か確認する
        SelectedPicture picture = createSelectedPicture(material.getMaterialId());
        // The lookup relies on SelectedPicture equality for a picture built from the material ID,
        // so tapping an already selected material deselects it. For example, with a limit of 3 and
        // 3 chosen, tapping a new material only shows the S3222 dialog, while tapping a chosen one
        // still removes it.
        if (!mPicsList.contains(picture)) {
            // 最大枚数を超えるようなら、追加しない
            if (mMaxPicCount <= nowPicCount()) {
                AppUtil.createInfoDialog(MaterialActivity.this, getString(R.string.S3222)).show();
                return;
            }
            // 既存の場合は、通信を行うことなく既存のリストに追加
            if (checkExistImage(material.getMaterialId())) {
                addPictureToList(material.getMaterialId());
                return;
            }
            // 元画像を取得する
            syncOriginalImage(material);
            return;
        }
        // List.remove drops only the first equal element, so the loop clears every duplicate of
        // this picture.
        while (mPicsList.contains(picture)) {
            // 素材中の複数素材を削除し、選択の解除を行う
            mPicsList.remove(picture);
        }
        deletePictureFromView(picture);
        deletePictureFromFragment(picture);
        updateCountView();
    }

    @Override
    public final void onPicDeleted(SelectedPicture deletePicture) {
        // Null or unknown pictures are ignored, so repeated callbacks do nothing.
        if(CommonUtils.isNull(deletePicture)) {
            return;
        }
        // リストに選択状態を追加されているかを確認
        if(!mPicsList.contains(deletePicture)) {
            return;
        }
        // リストから選択状態を削除
        while (mPicsList.contains(deletePicture)) {
            mPicsList.remove(deletePicture);
        }
        // Unlike onClickMaterial, this does not touch the strip; only the fragment and the count
        // are updated.
        deletePictureFromFragment(deletePicture);
        updateCountView();
    }

    /**
     * ソート選択ダイアログを表示する.
     */
    private void showSortListDialog() {

        String[] items = getResources().getStringArray(R.array.S3219);

        MaterialDialog sortListDialog = new MaterialDialog.Builder(this)
                .title(R.string.S3218)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence
                            s1) {
                        // The index follows the order of the S3219 array: 0 oldest first, 1 newest
                        // first, 2 selection order; any other index does nothing, so the array and
                        // these cases must stay in the same order.
                        switch (i) {
                        case 0:
                            sortByOld();
                            break;
                        case 1:
                            sortByNew();
                            break;
                        case 2:
                            sortBySelected();
                            break;
                        default:
                            break;
                        }
                    }
                }).build();
        sortListDialog.show();
    }

    /**
     * 古い順にソートする.
     */
    private void sortByOld() {
        // 解析ログ－マルチ選択：古い順でソート
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_MULTIPLE_MATERIAL,
                Action.MULTIPLE_SORT, "古い順"));
        // The sort type numbers 0, 1 and 2 are passed unchanged to the task through execute.
        doSort(0);
    }
    /**
     * 新しい順にソートする.
     */
    private void sortByNew() {
        // 解析ログ－マルチ選択：新しい順でソート
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_MULTIPLE_MATERIAL,
                Action.MULTIPLE_SORT, "新しい順"));
        doSort(1);
    }
    /**
     * 選択順にソートする.
     */
    private void sortBySelected() {
        // 解析ログ－マルチ選択：選択順でソート
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_MULTIPLE_MATERIAL,
                Action.MULTIPLE_SORT, "選択順"));
        doSort(2);
    }

    /**
     * ソートを実行する.
     * @param sortType
     *            the sort type.
     */
    private void doSort(int sortType) {
        // Both callbacks dismiss the dialog, so it stays up until the task reports back.
        final ProgressDialog progress = AppUtil.createProgressDialog(MaterialActivity.this,
                getString(R.string.ProgressDialogMessage));
        progress.show();
        SortSelectedPicturesTask task = new SortSelectedPicturesTask(mPicsList,
                new EventListener<List<SelectedPicture>>() {
                    @Override
                    public void onSuccess(List<SelectedPicture> result) {
                        progress.dismiss();
                        // The cast assumes the task returns an ArrayList; the strip is emptied and
                        // refilled from the new list, and the fragment is not told.
                        mPicsList = (ArrayList<SelectedPicture>) result;
                        SelectedPictureView pictureView = (SelectedPictureView) findViewById(R
                                .id.album_selected_container);
                        pictureView.deletePictures();
                        pictureView.addPictures(mPicsList);
                    }
                    @Override
                    public void onFailed(BaseAppException exception) {
                        progress.dismiss();
                        // On failure mPicsList and the strip stay as they were, and only an error
                        // dialog is shown.
                        AppUtil.createInfoDialog(MaterialActivity.this, getString(R.string.ErrMsg)).show();
                    }
                });
        task.execute(sortType);
    }
}
