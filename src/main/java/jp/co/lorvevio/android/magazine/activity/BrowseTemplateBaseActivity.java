/*
 * Supplies template-browsing screens with shared helpers. They decide whether a template's page
 * configuration must be fetched, sync page configuration and font data, find which fonts a
 * template lacks, download those fonts and their thumbnails, and show progress and error dialogs.
 * The Font list that checkMissingFont delivers has the shape downloadFontData takes as its
 * targets. That download saves the fonts through FontDao and then fetches thumbnails to per-font
 * file paths. Results reach callers only through EventListener callbacks. Failures go to the
 * shared static Tracker and to errFire, and one lazily created progress dialog is reused across
 * calls.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.FontDao;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.CheckFontExistTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadFontTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadThumbnailsTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class BrowseTemplateBaseActivity extends FirebaseAppCompatActivity {

    private static final Logger LOGGER = Logger.getLogger(BrowseTemplateActivity.class, false);
    private static final Tracker TRACKER;

    static {
        // getInstance is called only for its effect before the default tracker is read; its return
        // value is discarded.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * Stays null until the first showProgress call, then the same dialog is reused.
     */
    private ProgressDialog mProgress;

    /**
     * ページ設定ファイルをダウンロードするか判定します。<br>
     * ページ設定ファイルをまだ持っておらず、かつ、ページ設定ファイルマスターがある場合、trueを返します。
     *
     * @param tmpl テンプレートのデータ
     * @return ページ設定ファイルチェック結果
     */
    protected boolean shouldDLPageConf(TemplateData tmpl) {
        TemplatePageConfDao dao =
                new TemplatePageConfDao(this.getApplicationContext());
        // Both conditions must hold, so a template that already has a local page configuration
        // gives false whether or not a master exists.
        return !dao.hasPageConf(tmpl.getTemplateId()) && tmpl.hasPageConfMaster();
    }

    /**
     * テンプレートのページ設定ファイルを同期します。<br>
     *
     * @param templateId テンプレートID
     * @param listener イベントリスナー
     */
    protected void syncPageConfFile(String templateId, EventListener<Void> listener) {
        TemplatePageConfDao dao =
                new TemplatePageConfDao(this.getApplicationContext());
        dao.syncPageConfFile(templateId, listener);
    }

    /**
     * フォント情報をサーバ上のマスターと同期します。<br>
     *
     * @param start 同期開始位置
     * @param limit 同期上限数
     * @param listener イベントリスナー
     */
    protected void syncFontData(int start, int limit, EventListener<Void> listener) {

        FontDao dao = FontDao.getWritable(getApplicationContext());
        // Maps the four network callbacks onto the two-method EventListener: a plain failure
        // becomes E010203, a Volley error becomes E010204, and a supplied exception passes through
        // unchanged.
        dao.syncFontInfo(start, limit, new NetworkEventListener<Void>() {
            @Override
            public void onSuccessful(Void result) {
                LOGGER.d("success syncFontData");
                listener.onSuccess(null);
            }

            @Override
            public void onFailed() {
                LOGGER.d("failed syncFontData");
                listener.onFailed(new AppException(ErrorCode.E010203));
            }

            @Override
            public void onFailed(BaseAppException e) {
                LOGGER.d("failed syncFontData");
                listener.onFailed(e);
            }

            @Override
            public void onVolleyError() {
                LOGGER.d("failed syncFontData");
                listener.onFailed(new AppException(ErrorCode.E010204));
            }
        });
    }

    /**
     * 足りていないフォントを確認します。<br>
     *
     * @param templateId テンプレートのID
     * @param listener イベントリスナー
     */
    protected void checkMissingFont(String templateId, final EventListener<List<Font>> listener) {

        CheckFontExistTask task = new CheckFontExistTask(getApplicationContext(),
                new EventListener<List<Integer>>() {
                    @Override
                    public void onSuccess(List<Integer> result) {
                        // A null or empty id list is reported as onSuccess(null), not as an empty
                        // list, so callers must treat null as "no fonts missing".
                        if (CommonUtils.isNull(result) || result.isEmpty()) {
                            listener.onSuccess(null);
                        } else {
                            List<Font> list = null;
                            try {
                                // Ids with no matching font row are dropped, so the list can be
                                // shorter than the ids. A database error is sent to onFailed and
                                // the return skips onSuccess.
                                list = getFontListByFontIds(result);
                            } catch (AppException e) {
                                listener.onFailed(e);
                                return;
                            }
                            listener.onSuccess(list);
                        }
                    }

                    @Override
                    public void onFailed(BaseAppException e) {
                        listener.onFailed(e);
                    }
                });
        task.execute(templateId);
    }

    /**
     * 足りていないフォントのダウンロードを実行します。<br>
     * フォントとサムネイルのダウンロードが終わったら、成功を通知します。<br>
     *
     * @param listener イベントリスナー
     */
    protected void downloadFontData(final List<Font> targets, final EventListener<Void> listener) {

        LOGGER.d("start downloadFontData");

        // Without a connection the listener gets onFailed with a null exception and no task is
        // started, so the listener must tolerate null.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            LOGGER.d("failed downloadFontData");
            listener.onFailed(null);
            return;
        }

        DownloadFontTask task = new DownloadFontTask(getApplicationContext(),
                new EventListener<List<Font>>() {
                    @Override
                    public void onSuccess(List<Font> result) {

                        FontDao dao = FontDao.getWritable(getApplicationContext());
                        try {
                            // A failed save is reported and ends the flow. No thumbnails are
                            // fetched, and the caller receives onFailed.
                            dao.saveReDownloadedList(result);
                        } catch (AppException e1) {
                            TRACKER.send(Report.exception(e1));
                            errFire(e1);
                            listener.onFailed(e1);
                            return;
                        }

                        // Thumbnails are built from the original targets, not from the list the
                        // font task returned.
                        DownloadThumbnailsTask thumTask = new DownloadThumbnailsTask(
                                getThumbnailDLList(targets), new EventListener<Void>() {
                                    @Override
                                    public void onSuccess(Void result) {
                                        LOGGER.d("success downloadFontData");
                                        listener.onSuccess(null);
                                    }

                                    @Override
                                    public void onFailed(BaseAppException e) {
                                        LOGGER.d("failed downloadFontData");
                                        TRACKER.send(Report.exception(e));
                                        errFire(e);

                                        // サムネイルはダウンロードに失敗しても、エラーにしない。
                                        listener.onSuccess(null);
                                    }
                                });
                        // The thumbnail directory path is passed as the task argument, while the
                        // per-font target paths come from the map.
                        thumTask.execute(AppUtil.getFontThumbnailDirPath(getApplicationContext())
                                .getPath());
                    }

                    @Override
                    public void onFailed(BaseAppException e) {
                        LOGGER.d("failed downloadFontData");
                        TRACKER.send(Report.exception(e));
                        errFire(e);
                        // The font-download failure is tracked and fired with its exception, but
                        // the caller receives null rather than e.
                        listener.onFailed(null);
                    }
                });
        task.execute(targets);
    }

    /**
     * Safe to call repeatedly: the dialog is created once and show is skipped while it is already
     * visible.
     */
    protected void showProgress() {
        if (CommonUtils.isNull(mProgress)) {
            mProgress = AppUtil.createProgressDialog(this, null);
        }
        if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }

    protected void dismissProgress() {
        // The null check covers the case where showProgress was never called.
        if (!CommonUtils.isNull(mProgress) && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    /**
     * The message comes from resId and the flag is passed to showAlertDialog as its fatal
     * argument; the same exception is then sent to the tracker and errFire.
     */
    protected void handleError(int resId, BaseAppException e, boolean isFata) {
        AppUtil.showAlertDialog(
                this,
                getString(resId),
                e,
                isFata);
        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    @Override
    protected final void onStart() {
        super.onStart();

        // 外部ストレージが使用できない端末の場合は、エラーメッセージを出す。
        if (!DeviceUtils.isExternalStorageWriteable()) {
            // The alert is raised with the fatal flag set to true.
            AppUtil.showAlertDialog(
                    this,
                    getString(R.string.S0121),
                    new AppException(ErrorCode.E010202),
                    true);
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    /**
     * フォントIDから、フォントのリストを取得します。
     * @param fontIds フォントIDのリスト
     * @return フォントのリスト
     * @throws AppException フォントのDB処理に失敗した場合
     */
    private List<Font> getFontListByFontIds(List<Integer> fontIds) throws AppException {

        // Keeps the order of the given ids; a new writable DAO is fetched per call.
        List<Font> resList = new ArrayList<Font>();
        FontDao dao = FontDao.getWritable(getApplicationContext());
        for (Integer fontId : fontIds) {
            Font font = dao.getById(fontId);
            if (!CommonUtils.isNull(font)) {
                resList.add(font);
            }
        }

        return resList;
    }

    /**
     * Maps each font's thumbnail URL to its local file path named by font id, and LinkedHashMap
     * keeps the fonts' order. Fonts sharing a URL collapse to one entry holding the later path:
     * ids 3 and 5 with the same URL give one entry pointing at the file for 5.
     */
    private LinkedHashMap<String, String> getThumbnailDLList(List<Font> fontList) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Font font : fontList) {
            result.put(font.getThumbnailUrl(), AppUtil.getFontThumbnailFilePath(
                    getApplicationContext(), String.valueOf(font.getFontId())).getPath());
        }
        return result;
    }
}
