/*
 * Lets the user pick gallery pictures up to a maximum count and hands the selection back to the
 * caller as an activity result. Callers build the launch intent with one of the createIntent
 * overloads. onCreate reads those extras, or the saved bundle after recreation, and stops with an
 * error if the maximum is not positive; otherwise it wires the buttons, the count label, the
 * selected-picture strip and the directory list. Every selection change goes through
 * addPictureToList or removePictureFromList, which keep mPicsList, the image grid, the strip and
 * the count label in step. Sorting runs in a background task that replaces mPicsList and rebuilds
 * the strip. Leaving through OK or onClickMaterial sets RESULT_OK with the list attached.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.fragment.AlbumDirectoryFragment;
import jp.co.lorvevio.android.magazine.fragment.AlbumImagesFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.SortSelectedPicturesTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.view.SelectedPictureView;
import jp.co.lorvevio.android.magazine.vo.Bucket;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

public class AlbumActivity extends AlbumBaseActivity
        implements AlbumDirectoryFragment.OnClickDirectoryListener
        , AlbumImagesFragment.OnClickThumbnailListener
        , SelectedPictureView.OnPictureDeletedListener
{
    /** Extra Key ：選択された写真リスト */
    private static final String EXTRA_KEY_SELECTED_PICS = "extra_key_selected_pics";

    /** Extra Key ：画像の最大選択枚数 */
    private static final String EXTRA_KEY_MAX_PIC_COUNT = "extra_key_max_pic_count";

    /** Extra Key ：Sort 可否*/
    private static final String EXTRA_KEY_ALLOW_SORT = "extra_key_allow_sort";

    /**
     * Key under which the result intent returned by createReturnIntent carries the selected list;
     * the caller reads the list back from it.
     */
    public static final String EXTRA_KEY_RETURN_PICS = "extra_key_return_pics";

    /** Return extra */
    public final static String ACTION_KEY_CHANGE = "action_key_change";
    /**
     * These two actions tell the caller which way the screen was left: FINISH comes from the OK
     * button, CHANGE from onClickMaterial.
     */
    public final static String ACTION_KEY_FINISH = "action_key_finish";

    /**
     * Controls whether the sort button is active; it defaults to true when neither the intent nor
     * the saved bundle holds the key.
     */
    private boolean mAllowSort;

    /**
     * The action marks the exit path, and the extra is the current mPicsList as it stands at the
     * moment the screen finishes.
     */
    private Intent createReturnIntent(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_KEY_RETURN_PICS, mPicsList);
        return intent;
    }

    /**
     * Starts the screen with an empty selection; the list is still a real ArrayList, so the later
     * contains and add calls work on it.
     */
    public static Intent createIntent(Context context, int maxPicCount, int cltId, int contentId, boolean allowSort) {
        ArrayList<SelectedPicture> picsList = new ArrayList<>();
        return createIntent(context, maxPicCount, picsList, cltId, contentId, allowSort);
    }

    /**
     * Intentの生成 選択された写真
     *
     * @param context   Context
     * @param maxPicCount 画像の最大選択枚数
     * @param pic         選択された写真
     * @return アルバムを選択するIntent
     */
    public static Intent createIntent(Context context, int maxPicCount, SelectedPicture pic, int cltId, int contentId, boolean allowSort) {
        // Wraps the single picture in a mutable one-element list so that later add and remove
        // calls on mPicsList are allowed.
        ArrayList<SelectedPicture> selectedPicList = new ArrayList<>(Arrays.asList(pic));
        return createIntent(context, maxPicCount, selectedPicList, cltId, contentId, allowSort);
    }

    /**
     * Intentの生成 選択された写真リスト
     *
     * @param context   Context
     * @param maxPicCount 画像の最大選択枚数
     * @param picsList    選択された写真リスト
     * @return 選択されたまま遷移するIntent
     */
    public static Intent createIntent(Context context, int maxPicCount, ArrayList<SelectedPicture> picsList, int cltId, int contentId, boolean allowSort) {
        // The list travels as a Serializable extra and is read back with getSerializableExtra in
        // onCreate. Values missing from the intent fall back to 0, 0, 0 and true there.
        Intent intent = new Intent(context, AlbumActivity.class);
        intent.putExtra(EXTRA_KEY_MAX_PIC_COUNT, maxPicCount);
        intent.putExtra(EXTRA_KEY_SELECTED_PICS, picsList);
        intent.putExtra(EXTRA_KEY_CLT_ID, cltId);
        intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
        intent.putExtra(EXTRA_KEY_ALLOW_SORT, allowSort);
        return intent;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_album);

        // インテントから値を取得
        if (!CommonUtils.isNull(savedInstanceState)) {
            // After recreation, the bundle written by onSaveInstanceState under the same keys
            // takes precedence over the launch intent, so pictures added, removed or re-sorted
            // since launch are kept.
            mMaxPicCount = savedInstanceState.getInt(EXTRA_KEY_MAX_PIC_COUNT);
            mPicsList = (ArrayList) savedInstanceState.getSerializable(EXTRA_KEY_SELECTED_PICS);
            mCltId = savedInstanceState.getInt(EXTRA_KEY_CLT_ID, 0);
            mContentId = savedInstanceState.getInt(EXTRA_KEY_CONTENT_ID, 0);
            mAllowSort = savedInstanceState.getBoolean(EXTRA_KEY_ALLOW_SORT, true);
        } else {
            // First launch. A missing max count becomes 0, which the check below rejects.
            mMaxPicCount = getIntent().getIntExtra(EXTRA_KEY_MAX_PIC_COUNT, 0);
            mPicsList = (ArrayList) getIntent().getSerializableExtra(EXTRA_KEY_SELECTED_PICS);
            mCltId = getIntent().getIntExtra(EXTRA_KEY_CLT_ID, 0);
            mContentId = getIntent().getIntExtra(EXTRA_KEY_CONTENT_ID, 0);
            mAllowSort = getIntent().getBooleanExtra(EXTRA_KEY_ALLOW_SORT, true);
        }

        // A zero or negative maximum shows ErrMsg with the terminate flag set, and returns before
        // any view or fragment is set up.
        if (mMaxPicCount <= 0) {
            handleError(
                    R.string.ErrMsg,
                    new AppException(ErrorCode.E013201), true
            );
            return;
        }

        // setButton runs after makeLayout, so mAllowSort decides the sort button's final
        // visibility. For example, max 1 with allowSort true is hidden by makeLayout and then made
        // visible again by setButton.
        makeLayout();

        setButton();

        // The count label and strip are filled from the list restored above. The directory list
        // always opens with canSort false.
        updateCountView();

        showSelectedView();

        showAlbumDirectoryFragment(false);

    }

    private void makeLayout() {
        if (mMaxPicCount == 1) {
            findViewById(R.id.album_selected_sort).setVisibility(View.GONE);
        } else {
            findViewById(R.id.album_selected_sort).setVisibility(View.VISIBLE);
        }
    }

    private void showSelectedView() {
        SelectedPictureView view = findViewById(R.id.album_selected_container);
        view.setDeletedListener(this);
        view.addPictures(mPicsList);
    }

    /**
     * The on-screen back button uses the same back() as the system back key, but falls through to
     * finish() directly instead of the default back handling.
     */
    private void setButton() {
        View btnBack = findViewById(R.id.album_back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!back()) {
                    finish();
                }
            }
        });

        final View btnOk = findViewById(R.id.album_ok_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishSelect();
            }
        });

        // When sorting is not allowed, the button becomes INVISIBLE, so it keeps its layout space,
        // and loses its click listener.
        if (mAllowSort) {
            findViewById(R.id.album_selected_sort).setVisibility(View.VISIBLE);
            findViewById(R.id.album_selected_sort).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortListDialog();
                }
            });
        } else {
            findViewById(R.id.album_selected_sort).setVisibility(View.INVISIBLE);
            findViewById(R.id.album_selected_sort).setOnClickListener(null);
        }
    }

    /**
     * Loops because the list may hold several equal entries; contains and remove depend on
     * SelectedPicture.equals. Then the grid, the strip and the count label are updated.
     */
    private void removePictureFromList(SelectedPicture pic) {
        // 同一の写真も削除
        while (mPicsList.contains(pic)) {
            mPicsList.remove(pic);
        }
        deletePictureFromFragment(pic);
        deletePictureFromView(pic);
        updateCountView();
    }

    /**
     * This first capacity check gives immediate feedback before the background color-space check
     * starts. For example, with max 3 and 3 already chosen, S3214 is shown and nothing else
     * happens.
     */
    private void addPictureToList(SelectedPicture pic) {
        if (mMaxPicCount <= mPicsList.size()) {
            AppUtil.createInfoDialog(this, getString(R.string.S3214)).show();
            return;
        }
        // The color-space check runs against the blacklist loaded in the base onCreate, and its
        // result arrives later. Taps can change the list meanwhile, so the duplicate and capacity
        // checks are repeated. For example, two quick taps on one picture add it only once.
        pic.checkColorSpaceInBackground(getApplicationContext(), mColorProfileBlacklist, (valid) -> {
            if (valid) {
                if (mPicsList.contains(pic)) {
                    return;
                }
                if (mMaxPicCount <= mPicsList.size()) {
                    AppUtil.createInfoDialog(this, getString(R.string.S3214)).show();
                    return;
                }
                mPicsList.add(pic);
                addPictureToFragment(pic);
                addPictureToView(pic);
                updateCountView();
            } else {
                // A picture whose color space fails the check is not added, and S3227 is shown
                // instead.
                AppUtil.createInfoDialog(this, getString(R.string.S3227)).show();
            }
        });
    }

    /**
     * Records the maximum and the chosen count in the analytics label, then returns the list with
     * the FINISH action.
     */
    private void finishSelect() {
        TRACKER.send(
                AnalyticsReport.event(
                        Category.CATEGORY_MULTIPLE_ALBUM,
                        Action.FINISH_MULTIPLE_SELECT,
                        "画像選択数：" + mMaxPicCount + "枚中" + mPicsList.size() + "枚"
                )
        );
        setResult(RESULT_OK, createReturnIntent(ACTION_KEY_FINISH));
        finish();
    }

    /**
     * The tapped row index is passed straight on as the sort type. Per the comments, 0 is oldest
     * first, 1 newest first and 2 selection order, so the order of the R.array.S3219 entries must
     * match these codes.
     */
    private void showSortListDialog() {
        String[] sortList = getResources().getStringArray(R.array.S3219);
        new MaterialDialog.Builder(this)
                .title(R.string.S3218)
                .items(sortList)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence charSequence) {
                        switch (which) {
                            case 0:
                                // 古い順にする
                                sortByOld();
                                break;
                            case 1:
                                // 新しい順にする
                                sortByNew();
                                break;
                            case 2:
                                // 選択順にする
                                sortBySelected();
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Each sortBy method only sends its analytics label and then calls doSort with its matching
     * sort code.
     */
    private void sortByOld() {
        TRACKER.send(
                AnalyticsReport.event(
                        Category.CATEGORY_MULTIPLE_ALBUM,
                        Action.MULTIPLE_SORT,
                        "古い順"
                )
        );
        doSort(0);
    }

    private void sortByNew() {
        TRACKER.send(
                AnalyticsReport.event(
                        Category.CATEGORY_MULTIPLE_ALBUM,
                        Action.MULTIPLE_SORT,
                        "新しい順"
                )
        );
        doSort(1);
    }

    private void sortBySelected() {
        TRACKER.send(
                AnalyticsReport.event(
                        Category.CATEGORY_MULTIPLE_ALBUM,
                        Action.MULTIPLE_SORT,
                        "選択順"
                )
        );
        doSort(2);
    }

    /**
     * Shows a progress dialog and runs SortSelectedPicturesTask on mPicsList with the code. On
     * success the sorted result replaces the list and the strip is cleared and refilled. On
     * failure the list is left untouched and ErrMsg is shown.
     */
    private void doSort(int sortType) {
        ProgressDialog progressDialog = AppUtil.createProgressDialog(
                this,
                getString(R.string.ProgressDialogMessage)
        );
        progressDialog.show();

        new SortSelectedPicturesTask(mPicsList, new EventListener<List<SelectedPicture>>() {
            @Override
            public void onSuccess(List<SelectedPicture> result) {
                progressDialog.dismiss();
                // The cast requires the task to deliver an ArrayList; any other List type would
                // throw ClassCastException here.
                mPicsList = (ArrayList) result;
                SelectedPictureView view = findViewById(R.id.album_selected_container);
                view.deletePictures();
                view.addPictures(mPicsList);
            }

            @Override
            public void onFailed(BaseAppException e) {
                progressDialog.dismiss();
                AppUtil.createInfoDialog(AlbumActivity.this, getString(R.string.ErrMsg)).show();
            }
        }).execute(sortType);
    }

    /**
     * Choosing Yes finishes without calling setResult, so the caller gets no selection list
     * through this path; No just closes the dialog.
     */
    private void showFinishDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3216)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        finish();
                    }
                })
                .negativeText(R.string.No)
                .show();
    }

    /**
     * Formats S3208 with the current count and the maximum, for example "2" and "5" when two of
     * five allowed pictures are chosen.
     */
    private void updateCountView() {
        TextView countView = findViewById(R.id.album_count);
        String countViewStr = getString(R.string.S3208, String.valueOf(mPicsList.size()),
                String.valueOf(mMaxPicCount));
        countView.setText(countViewStr);
    }

    private void addPictureToView(@NonNull SelectedPicture pic) {
        SelectedPictureView view = findViewById(R.id.album_selected_container);
        view.addPicture(pic);
    }

    private void deletePictureFromView(@NonNull SelectedPicture pic) {
        SelectedPictureView view = findViewById(R.id.album_selected_container);
        view.deletePicture(pic);
    }

    /**
     * Opening a directory shows its images with no last-selected picture.
     */
    @Override
    public final void onClickDirectory(Bucket directory) {
        showAlbumImagesFragment(directory, null);
    }

    // ----------------- //
    // OnClickListeners
    // ----------------- //

    /**
     * ステップ画像を選択した時の処理
     *
     * @param pic 選択された素材の情報
     */
    @Override
    public final void onClickThumbnail(SelectedPicture pic) {
        // nullの場合は何もしない
        if (CommonUtils.isNull(pic)) {
        } else {
            // A thumbnail tap toggles the picture: if absent it is added, subject to the capacity
            // and color checks; if present, every equal copy is removed.
            if (!mPicsList.contains(pic)) {
                // リストに追加
                addPictureToList(pic);
            } else {
                // 削除
                removePictureFromList(pic);
            }
        }
    }

    /**
     * Returns the current selection with the CHANGE action instead of FINISH, so the caller can
     * tell this exit apart.
     */
    @Override
    public void onClickMaterial() {
        TRACKER.send(
                AnalyticsReport.event(
                        Category.CATEGORY_MY_ALBUM,
                        Action.SELECT_MATERIAL,
                        "-"
                )
        );
        setResult(RESULT_OK, createReturnIntent(ACTION_KEY_CHANGE));
        finish();
    }

    @Override
    public void onClickDirectoryErrTracking(Throwable e) {
        TRACKER.send(Report.exception(e));
    }

    @Override
    public void onClickOtherGallery() {
    }

    // ----------------- //
    // onPicDeleted
    // ----------------- //

    /**
     * エリアで選択された写真を削除した時に呼ばれる
     *
     * @param pic 選択された写真
     */
    @Override
    public final void onPicDeleted(SelectedPicture pic) {
        // ぬるになった場合はなにもしない
        if (CommonUtils.isNull(pic)) {
            return;
        }

        // A deletion from the strip for a picture no longer in the list is ignored; otherwise it
        // takes the same removal path as a thumbnail tap.
        if (!mPicsList.contains(pic)) {
            // なにもしない
            return;
        }
        // 選択リストから削除
        removePictureFromList(pic);

    }

    // ----------------- //
    // SavedInstanceState
    // ----------------- //

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that onCreate reads back when the bundle is non-null.
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_KEY_SELECTED_PICS, mPicsList);
        outState.putInt(EXTRA_KEY_MAX_PIC_COUNT, mMaxPicCount);
        outState.putInt(EXTRA_KEY_CLT_ID, mCltId);
        outState.putInt(EXTRA_KEY_CONTENT_ID, mContentId);
        outState.putBoolean(EXTRA_KEY_ALLOW_SORT, mAllowSort);
    }

    // ----------------- //
    // common methods
    // ----------------- //

    @Override
    public final void onBackPressed() {
        // The default back behaviour runs only when neither album fragment occupies the container.
        if (!back()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when it handled the key. On the directory list it asks to confirm leaving; on
     * an image grid it goes back to the directory list, which rescans MediaStore. It returns false
     * for anything else in R.id.album_fragment.
     */
    private boolean back() {
        if (getSupportFragmentManager().findFragmentById(R.id.album_fragment)
                instanceof AlbumDirectoryFragment) {

            showFinishDialog();
            return true;

        } else if (getSupportFragmentManager().findFragmentById(R.id.album_fragment)
                instanceof AlbumImagesFragment) {

            showAlbumDirectoryFragment(false);
            return true;
        }
        return false;
    }

}
