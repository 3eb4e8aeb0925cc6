/*
 * Loads the photo (material) list for a client and content ID from MaterialDao, makes sure the
 * matching image and thumbnail files exist on disk, and then lets concrete subclasses show the
 * list and the selected pictures. getMaterialData is the entry point. When the device is online
 * and the sync flag is set, it runs syncMaterial, then reDownloadFiles, then syncImages.
 * Otherwise, or once that chain succeeds, it runs checkThumbnails, which leads to syncThumbnail,
 * which calls the abstract showImagesFragment and showSelectedView. mMaterials is shared by every
 * step and shrinks when thumbnails cannot be obtained. Each failure goes through handleError,
 * which shows a dialog, reports to the tracker and calls errFire.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.MaterialDao;
import jp.co.lorvevio.android.magazine.fragment.MaterialImagesFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.download.DownloadFileTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadMaterialImageTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.Material;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 写真一覧表示Activityの基底クラス<br>
 * <p/>
 * <p/>
 * 写真一覧表示
 * </p>
 *
 */
public abstract class MaterialBaseActivity extends FirebaseAppCompatActivity {

    /**
     * イベント送信用Tracker
     */
    protected static final Tracker TRACKER;

    static {
        // Runs once when the class is loaded, so AsunaroApplication.getInstance() must already
        // return the application by the time any subclass is first touched; every instance shares
        // the same Tracker.
        final AsunaroApplication mApp = AsunaroApplication.getInstance();
        TRACKER = mApp.getDefaultTracker();
    }

    /**
     * Intentキー：クライアントD
     */
    public static final String EXTRA_KEY_CLT_ID = "extra_key_clt_id";
    /**
     * Intentキー：コンテンツID
     */
    public static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";

    /**
     * Intentキー：選択した写真リスト
     */
    public static final String EXTRA_KEY_SELECTED_PICS = "extra_key_selected_pics";

    /**
     * 写真のFragmentタグ
     */
    protected static final String TAG_IMAGES = "tag_images";
    /**
     * 写真ファイルの保存先
     */
    protected static String sImageDirPath;
    /**
     * サムネイル画像の保存先
     */
    protected static String sThumbnailDirPath;

    /**
     * Runs the thumbnail file checks off the UI thread and hands the list of materials that lack a
     * thumbnail to syncThumbnail on the UI thread; the Integer argument passed in by
     * checkThumbnails is not read.
     */
    private class CheckExistThumbnailTask extends AsyncTask<Integer, Void, List<Material>> {

        @Override
        protected List<Material> doInBackground(final Integer... params) {
            final List<Material> materials = new ArrayList<Material>();
            for (final Material material : mMaterials) {
                // A material goes into the result only when its thumbnail file is absent, so an
                // empty result means every listed material already has one.
                if (!checkExistThumbnail(material.getMaterialId())) {
                    materials.add(material);
                }
            }
            return materials;
        }

        @Override
        protected void onPostExecute(final List<Material> materials) {
            super.onPostExecute(materials);
            // onPostExecute runs on the UI thread, so syncThumbnail can show dialogs and update
            // fragments directly.
            syncThumbnail(materials);
        }
    }

    /**
     * クライアントID:D
     */
    protected int mCltId;
    /**
     * コンテンツID
     */
    protected int mContentId;
    /**
     * 写真リスト
     */
    protected List<Material> mMaterials;

    /**
     * 選択中写真リスト
     */
    protected ArrayList<SelectedPicture> mPicsList;

    /**
     * 写真の最大数
     */
    protected int mMaxPicCount;

    /**
     * DBから写真リストを取得し表示<br>
     * 写真表示UIが表示中の場合は更新を行う。
     *
     * @throws AppException AppException
     */
    protected void getMaterialData() throws AppException {
        // 写真情報を取得する。
        mMaterials = MaterialDao.getWritable(getApplicationContext()).getMaterials(mCltId, mContentId);

        // A null result from the DAO is replaced with an empty list so later loops over mMaterials
        // do not need a null check.
        if (CommonUtils.isNull(mMaterials)) {
            //空の場合
            mMaterials = new ArrayList<Material>();
        }

        // 取得してきたデータに未保存のファイルがないか確認する。
        // ネットワーク通信している場合のみに行う。
        if (NetworkUtils.isConnected(getApplicationContext()) && AppUtil.getMaterialSyncFlag(
                getApplicationContext())) {
            //今までに１度もダウンロードしていない場合、もしくは画像の再ダウンロードが必要な場合
            syncMaterial();
        }
        else {
            //通常時
            // サムネイル画像をDLする。
            checkThumbnails();
        }
    }

    /**
     * サムネイルファイルを削除
     *
     * @param materials　写真情報
     */
    private void deleteThumbnails(final List<Material> materials) {
        for (final Material material : materials) {
            deleteThumbnail(material.getMaterialId());
        }
    }

    /**
     * サムネイルファイルを削除
     *
     * @param materialId　写真ID
     */
    private void deleteThumbnail(final int materialId) {
        // The file is named by the bare material ID inside sThumbnailDirPath, e.g. ID 42 gives
        // sThumbnailDirPath/42; the boolean from delete() is ignored, and the cache entry is then
        // dropped under the path that getThumbnailFilePath builds.
        final File f = new File(sThumbnailDirPath, String.valueOf(materialId));
        if (f.exists()) {
            f.delete();
        }
        ThumbnailCache.defaultThumbnailCache(getApplicationContext()).remove(getThumbnailFilePath(materialId));
    }

    /**
     * 写真ファイルを削除
     *
     * @param materials　写真情報
     */
    private void deleteImages(final List<Material> materials) {
        for (final Material material : materials) {
            deleteImage(material.getMaterialId());
        }
    }

    /**
     * 写真ファイルを削除
     *
     * @param materialId　写真ID
     */
    private void deleteImage(final int materialId) {
        // Same pattern as deleteThumbnail but for the original image under sImageDirPath, with the
        // cache key taken from getImageFilePath.
        final File f = new File(sImageDirPath, String.valueOf(materialId));
        if (f.exists()) {
            f.delete();
        }
        ThumbnailCache.defaultThumbnailCache(getApplicationContext()).remove(getImageFilePath(materialId));
    }

    /**
     * 写真情報を元に存在をチェックする。<br>
     * 存在しないファイルがあれば、サーバから取得する。<br>
     * 存在しない場合は、タスクを呼び出す。
     */
    private void checkThumbnails() {
        // The result of this task continues in syncThumbnail, so every caller's flow ends with the
        // fragment being shown or an error dialog.
        new CheckExistThumbnailTask().execute(0);
    }

    /**
     * サムネイル画像をチェック
     *
     * @param materialId　写真ID
     * @return 判定後サムネイル画像、あり:true、なし:false
     */
    private boolean checkExistThumbnail(final int materialId) {
        final File saveFile = new File(getThumbnailFilePath(materialId));
        return saveFile.exists();
    }

    /**
     * 写真ファイルをチェック
     *
     * @param materials　写真情報
     * @return 写真ファイルが存在する写真情報のリスト
     */
    private List<Material> checkExistImages(final List<Material> materials) {
        // Despite its name, failList collects the materials whose image file already exists;
        // materials with no file on disk are left out.
        final List<Material> failList = new ArrayList<Material>();
        for (final Material material : materials) {
            if (checkExistImage(material.getMaterialId())) {
                failList.add(material);
            }
        }
        return failList;
    }

    /**
     * 写真ファイルをチェック
     *
     * @param materialId　写真ID
     * @return 判定後写真ファイル、あり:true、なし:false
     */
    protected boolean checkExistImage(final int materialId) {
        final File saveFile = new File(getImageFilePath(materialId));
        return saveFile.exists();
    }

    /**
     * 写真情報を同期する。
     */
    private void syncMaterial() {
        // The dialog is shown before the asynchronous server sync, and each callback below
        // dismisses it before reporting an error or moving on.
        final ProgressDialog progress = AppUtil.createProgressDialog(MaterialBaseActivity.this,
                getString(R.string.ProgressDialogMessage));
        progress.show();
        MaterialDao.getWritable(getApplicationContext())
                .syncMaterialInfo(mCltId, mContentId, new NetworkEventListener<List<Integer>>() {

                    @Override
                    public void onVolleyError() {
                        // サーバエラー
                        progress.dismiss();
                        // A Volley error maps to E014103 and the argument-less onFailed maps to
                        // E014102; in both cases finishAfterClose is true, so the activity closes
                        // once the dialog is dismissed.
                        handleError(R.string.ErrMsg, new AppException(ErrorCode.E014103), true);
                    }

                    @Override
                    public void onSuccessful(final List<Integer> removeList) {
                        // The removeList argument is not used here; mMaterials is reloaded from
                        // the database, and a null result is again replaced with an empty list.
                        final MaterialDao dao = MaterialDao.getWritable(getApplicationContext());
                        try {
                            mMaterials = dao.getMaterials(mCltId, mContentId);
                            if (CommonUtils.isNull(mMaterials)) {
                                mMaterials = new ArrayList<Material>();
                            }
                        }
                        catch (final AppException e) {
                            progress.dismiss();
                            handleError(R.string.ErrMsg, e, true);
                            // Returning here skips reDownloadFiles, so when the reload fails no
                            // files are touched.
                            return;
                        }
                        // The sync dialog is closed before reDownloadFiles, because syncImages may
                        // open its own progress dialog.
                        progress.dismiss();
                        // リスナ成功
                        try {
                            reDownloadFiles();
                        }
                        catch (final AppException e) {
                            handleError(R.string.ErrMsg, e, true);
                        }
                    }

                    @Override
                    public void onFailed(final BaseAppException e) {
                        // リスナ失敗
                        progress.dismiss();
                        handleError(R.string.ErrMsg, e, true);
                    }

                    @Override
                    public void onFailed() {
                        progress.dismiss();
                        handleError(R.string.ErrMsg, new AppException(ErrorCode.E014102), true);
                    }
                });
    }

    /**
     * 写真ファイルを同期する。
     *
     * @param materials　写真情報
     */
    private void syncImages(final List<Material> materials) {
        // An empty list means nothing needs downloading, so the sync flag is cleared; in the
        // offline branch below the flag stays set, so the next getMaterialData call retries the
        // sync.
        if (materials.isEmpty()) {
            // 写真が無い場合
            AppUtil.saveMaterialSyncFlag(getApplicationContext(), false);
            checkThumbnails();
            return;
        }
        if (NetworkUtils.isConnected(getApplicationContext()) == false) {
            // ネットワークが繋がっていない場合
            checkThumbnails();
            return;
        }

        final ProgressDialog progress = AppUtil.createProgressDialog(MaterialBaseActivity.this,
                getString(R.string.ProgressDialogMessage));
        progress.show();
        final DownloadMaterialImageTask task = new DownloadMaterialImageTask(false, materials,
                new DownloadMaterialImageTask.DownloadMaterialThumbnailListener() {

                    @Override
                    public void onSuccess(final List<Material> successList, final List<Material> failList) {
                        // 成功
                        final MaterialDao dao = MaterialDao.getWritable(getApplicationContext());
                        try {
                            // A failure to record the successes is reported without finishing the
                            // activity, and the flag is still cleared below; entries in failList
                            // are not recorded.
                            dao.saveReDownloadedList(successList);
                        }
                        catch (final AppException e) {
                            handleError(R.string.ErrMsg, e, false);
                        }

                        // フラグを下す
                        AppUtil.saveMaterialSyncFlag(getApplicationContext(), false);

                        progress.dismiss();
                        checkThumbnails();
                    }

                    @Override
                    public void onFailed(final BaseAppException e) {
                        // 失敗
                        progress.dismiss();
                        handleError(R.string.ErrMsg, e, true);
                    }
                });
        // The download target is the image directory, matching the false passed to the
        // constructor; syncThumbnail pairs true with the thumbnail directory.
        task.execute(sImageDirPath);
    }

    /**
     * サムネイルを同期する。<br>
     * サムネイルが無い場合や、ネットワークエラーの場合に、写真情報とサムネイルの同期を行う。
     *
     * @param materials　写真情報
     */
    private void syncThumbnail(final List<Material> materials) {
        // An empty list means every material already has a thumbnail, so the views are shown at
        // once without any download.
        if (materials.isEmpty()) {
            // サムネイルが無い場合
            showImagesFragment();
            showSelectedView();
            return;
        }

        if (NetworkUtils.isConnected(getApplicationContext()) == false) {
            // ネットワークが繋がっていない場合
            removeMaterials(materials);
            showImagesFragment();
            showSelectedView();
            return;
        }

        final ProgressDialog progress = AppUtil.createProgressDialog(MaterialBaseActivity.this,
                getString(R.string.ProgressDialogMessage));
        progress.show();
        final DownloadMaterialImageTask task = new DownloadMaterialImageTask(true, materials,
                new DownloadMaterialImageTask.DownloadMaterialThumbnailListener() {

                    @Override
                    public void onSuccess(final List<Material> successList, final List<Material> failList) {
                        // 成功
                        // 失敗分のみ表示からは除外する。
                        progress.dismiss();
                        // Only the materials whose thumbnail download failed are dropped, e.g. a
                        // request for IDs 5 and 6 where only 6 fails leaves 5 in mMaterials.
                        removeMaterials(failList);
                        showImagesFragment();
                        showSelectedView();
                    }

                    @Override
                    public void onFailed(final BaseAppException e) {
                        // 失敗
                        progress.dismiss();
                        handleError(R.string.ErrMsg, e, true);
                    }
                });
        task.execute(sThumbnailDirPath);

    }

    /**
     * 写真表示画面で写真を選択した場合に原本画像を取得する際に使用する。
     *
     * @param material materialオブジェクト
     */
    protected void syncOriginalImage(final Material material) {
        // Offline, this shows a non-finishing network dialog and a toast and returns, so the
        // picture is not added to the selection.
        if (NetworkUtils.isConnected(getApplicationContext()) == false) {
            // ネットワークが繋がっていない場合
            showNetWorkErrDialog(false);
            Toast.makeText(getApplicationContext(), R.string.PhotoErrMsg, Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog progress = AppUtil.createProgressDialog(MaterialBaseActivity.this,
                getString(R.string.ProgressDialogMessage));
        progress.show();

        // URL
        final String url = material.getImageUrl();
        // 写真保存先
        final String dir = sImageDirPath;
        // ファイル保存先
        final String file = sImageDirPath + "/" + String.valueOf(material.getMaterialId());

        // The file path is built by string concatenation, e.g. material ID 42 is saved as
        // sImageDirPath + "/42", while checkExistImage looks it up through getImageFilePath.
        final DownloadFileTask task = new DownloadFileTask(url, dir, file, new EventListener<Void>() {

            // A successful download is checked again on disk; only when the file exists is the
            // picture added to the selection and marked as re-downloaded, and otherwise E014104 is
            // reported without closing the activity.
            @Override
            public void onSuccess(final Void result) {
                // 成功
                if (checkExistImage(material.getMaterialId())) {
                    addPictureToList(material.getMaterialId());
                    final MaterialDao dao = MaterialDao.getWritable(getApplicationContext());
                    try {
                        dao.saveReDownloaded(material);
                    }
                    catch (final AppException e) {
                        handleError(R.string.ErrMsg, e, false);
                    }
                    progress.dismiss();
                }
                else {
                    progress.dismiss();
                    handleError(R.string.PhotoErrMsg, new AppException(ErrorCode.E014104), false);
                }
            }

            @Override
            public void onFailed(final BaseAppException e) {
                progress.dismiss();
                handleError(R.string.PhotoErrMsg, e, false);
            }
        });
        task.execute("");
    }

    /**
     * 写真ファイルを再ダウンロードする
     *
     * @throws AppException AppException
     */
    private void reDownloadFiles() throws AppException {
        // Example: if the re-download list holds IDs 1, 2 and 3 and image files exist only for 1
        // and 3, the thumbnails of all three are deleted, images 1 and 3 are deleted, and
        // syncImages downloads 1 and 3 again.
        final MaterialDao dao = MaterialDao.getWritable(getApplicationContext());
        // 写真ファイル再ダウンロードリストを取得
        final List<Material> materials = dao.getRequiredReDownloadList();

        final List<Material> failList = checkExistImages(materials);
        deleteThumbnails(materials);
        deleteImages(failList);
        syncImages(failList);
    }

    /**
     * 一覧から写真情報を削除する。
     *
     * @param materials　写真情報
     */
    private void removeMaterials(final List<Material> materials) {
        // Each material passed in is compared by ID against mMaterials, and matching entries are
        // removed from the shared list in place.
        for (final Material material : materials) {
            for (int i = 0; i < mMaterials.size(); i++) {
                final Material m = mMaterials.get(i);
                if (m.getMaterialId() == material.getMaterialId()) {
                    mMaterials.remove(i);
                }
            }
        }
    }

    /**
     * サムネイル保存先を返す。
     *
     * @return サムネイル保存先
     */
    protected String getThumbnailDirPath() {
        // These path getters only compute locations from AppUtil and never check whether the files
        // or directories exist.
        return AppUtil.getSaveMaterialThumbnailDirPath(getApplicationContext()).getPath();
    }

    /**
     * 写真ファイルの保存先を返す。
     *
     * @return 写真ファイルの保存先
     */
    protected String getImageDirPath() {
        return AppUtil.getSaveMaterialOriginalDirPath(getApplicationContext()).getPath();
    }

    /**
     * サムネイル保存先のパスを取得 （存在チェックなし）
     *
     * @param materialId 写真ID
     * @return サムネイル保存先のパス
     */
    protected String getThumbnailFilePath(final int materialId) {
        return AppUtil.getSaveMaterialThumbnailFilePath(getApplicationContext(), materialId).getPath();
    }

    /**
     * 写真ファイル保存先のパスを取得 （存在チェックなし）
     *
     * @param materialId 写真ID
     * @return 写真ファイル保存先のパス
     */
    protected String getImageFilePath(final int materialId) {
        return AppUtil.getSaveMaterialOriginalFilePath(getApplicationContext(), materialId).getPath();
    }

    /**
     * Pictureオブジェクトを生成する。
     *
     * @param materialId　写真ID
     * @return Pictureオブジェクト
     */
    protected SelectedPicture createSelectedPicture(final int materialId) {
        // The modified and selected dates each come from their own call to the current clock, so
        // they can differ by a millisecond.
        final SelectedPicture padPicture = new SelectedPicture();
        padPicture.setMaterialId(materialId);
        padPicture.setModifiedDate(System.currentTimeMillis());
        padPicture.setSelectedDate(System.currentTimeMillis());
        return padPicture;
    }

    /**
     * Fragmentに写真を追加する。
     *
     * @param picture Pictureオブジェクト
     */
    protected void addPictureToFragment(final SelectedPicture picture) {
        // The fragment is checked by container ID but fetched by TAG_IMAGES, so it must be
        // registered under both; if the container holds no MaterialImagesFragment, the call does
        // nothing.
        if (!(getSupportFragmentManager().findFragmentById(R.id.album_fragment) instanceof MaterialImagesFragment)) {
            // Fregmentが無い場合
            return;
        }
        final MaterialImagesFragment fragment = (MaterialImagesFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_IMAGES);

        fragment.addImage(picture);
    }

    /**
     * Fregmentに写真をセットする。
     *
     * @param picture Pictureオブジェクト
     */
    protected void deletePictureFromFragment(final SelectedPicture picture) {
        if (!(getSupportFragmentManager().findFragmentById(R.id.album_fragment) instanceof MaterialImagesFragment)) {
            // Fregmentが無い場合
            return;
        }
        final MaterialImagesFragment fragment = (MaterialImagesFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_IMAGES);
        // A null picture hides the frame through the no-argument hideFrameImage; otherwise only
        // that picture's frame is hidden and the picture is removed from the fragment.
        if (CommonUtils.isNull(picture)) {
            fragment.hideFrameImage();
        }
        else {
            fragment.hideFrameImage(picture);
            fragment.deleteImage(picture);
        }
    }

    /**
     * 選択数表示更新<br>
     * <br>
     */
    protected void updateCountView() {

        final TextView countView = findViewById(R.id.album_count);
        // Example: with 3 non-null entries in mPicsList and mMaxPicCount of 10, the string S3221
        // is formatted with "3" and "10".
        countView.setText(getString(R.string.S3221, String.valueOf(nowPicCount()), String.valueOf(mMaxPicCount)));

    }

    /**
     * 選択された画像数を取得する。
     *
     * @return 選択された画像数
     */
    protected int nowPicCount() {
        // Only non-null entries count, so mPicsList can hold empty slots; for example, [a, null,
        // b] counts as 2.
        int size = 0;
        for (int i = 0; i < mPicsList.size(); i++) {
            if (!CommonUtils.isNull(mPicsList.get(i))) {
                size++;
            }
        }

        return size;
    }

    /**
     * 画像の選択を切り替え。
     * 
     * @param materialId
     *            画像ID
     */
    protected abstract void addPictureToList(final int materialId);

    /**
     * 写真選択画面を表示する。
     */
    protected abstract void showImagesFragment();

    /**
     * 選択した画像をFragmentに表示する。
     */
    protected abstract void showSelectedView();

    /**
     * 戻るボタンが押された場合。
     */
    protected abstract void back();

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public final void onBackPressed() {
        // This method is final, so subclasses handle the back button only by implementing back().
        back();
    }

    /*
     * (非 Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onResume()
     */
    @Override
    protected final void onResume() {
        // Declared final, so subclasses cannot add their own onResume logic.
        super.onResume();
    }

    /**
     * ネットワーク接続エラーダイアログ表示
     * 
     * @param finish
     *            true:activityを終了する、false:activityを終了しない
     */
    protected void showNetWorkErrDialog(final boolean finish) {
        // ダイアログ生成
        new MaterialDialog.Builder(this).title(R.string.InfoDialogTitle)
                .content(R.string.NetworkErr)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The positive button always closes the dialog; the activity is finished
                        // only when the captured finish flag is true.
                        if (finish) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * 処理中のエラー処理<br>
     * エラーメッセージダイアログを表示する。<br>
     * Track送信を行う。
     *
     * @param titleResId エラーダイアログに表示するタイトルのリソースID
     * @param e 発生した例外
     * @param finishAfterClose エラーダイアログが閉じられたときにActivityを終了する場合、<br>
     *                         そのフラグを渡す。
     */
    protected void handleError(final int titleResId, final BaseAppException e, final boolean finishAfterClose) {
        // エラーダイアログ表示
        AppUtil.showAlertDialog(this, getString(titleResId), e, finishAfterClose);

        // Track送信
        TRACKER.send(Report.exception(e));

        // Firebaseにエラーログ送信
        errFire(e);

    }

}
