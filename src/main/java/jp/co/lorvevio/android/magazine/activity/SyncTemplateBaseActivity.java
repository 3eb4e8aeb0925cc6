/*
 * Downloads template zip archives from the server, sized to the device display, extracts them, and
 * records the downloaded file version in the template store, leaving the follow-up step to
 * subclasses. A single template goes from downloadTemplate through download and execExtractZip to
 * afterSyncTemplate. A list goes from downloadTemplates through execExtractZips to the caller's
 * listener. Page configuration files are fetched alongside each download, without waiting for it
 * to finish. The re-download flag, the download start time and the progress dialog are instance
 * state shared by these callbacks, and network, download and extraction failures are routed
 * through handleError or the listener.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.ZipDecompressionTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadFileTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadFilesTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * Base activity for screens that keep templates on disk; subclasses decide what happens after a
 * successful sync and when the user declines a re-download.
 */
public abstract class SyncTemplateBaseActivity extends FirebaseAppCompatActivity {
    private static final Logger LOGGER = Logger.getLogger(SyncTemplateBaseActivity.class, false);
    /**
     * Shared analytics tracker, read once when the class loads; the static block gets the
     * application instance before asking it for its default tracker.
     */
    protected static final Tracker TRACKER;

    static {
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * The progress dialog owned by showProgress and dismissProgress; it is null when none is
     * showing.
     */
    protected ProgressDialog mProgress;
    /**
     * Start time in milliseconds of the current single download; 0 means no timing is in progress,
     * which suppresses the speed report.
     */
    private long mDLStart = 0;
    private long mDLEnd = 0;
    /**
     * Set when the user confirms a re-download, so that completion is reported under the
     * re-download category; cleared on every outcome of the download and when there is no network.
     */
    private boolean mReDLFlag = false;

    protected boolean checkTemplateExist(String templateId) {
        return AppUtil.checkTemplateExist(getApplicationContext(), templateId);
    }

    /**
     * Asks the user whether to download the template again; Yes marks the download as a
     * re-download and starts it, and No hands the template to refusedSyncTemplate. An empty
     * message falls back to a default string resource.
     */
    protected void showConfirmReDownloadDialog(final TemplateData data,
                                               String message) {
        if (CommonUtils.isEmpty(message)) {
            message = getString(R.string.S3363);
        }
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(message)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        mReDLFlag = true;
                        downloadTemplate(data);
                    }
                })
                .negativeText(R.string.No)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                                        DialogAction which) {
                        refusedSyncTemplate(data);
                    }
                })
                .show();
    }

    /**
     * Starts the single-template flow. Without a network connection it shows an error and clears
     * the re-download flag instead of downloading. The page configuration sync is started right
     * after the download is launched, so it runs alongside the download rather than after it.
     */
    protected void downloadTemplate(final TemplateData data) {
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            handleError(R.string.NetworkErr, new AppException(ErrorCode.E013301),
                    false);
            mReDLFlag = false;
            return;
        }

        // Display width and height are sent as query parameters; index 0 becomes the width and
        // index 1 the height in the URL.
        int[] corpDisplaySize = DeviceUtils
                .getDispSize(getApplicationContext());

        final String templateId = data.getTemplateId();
        final String templateDownloadUrl = buildTemplateDownloadUrl(
                templateId, Integer.toString(corpDisplaySize[0]),
                Integer.toString(corpDisplaySize[1]));

        LOGGER.v("download url", templateDownloadUrl);
        LOGGER.v("download url", Integer.toString(corpDisplaySize[0]));
        LOGGER.v("download url", Integer.toString(corpDisplaySize[1]));

        // The local zip path is the template directory plus the template id and the configured zip
        // extension; any existing file there is deleted so the download writes a new one.
        Uri saveUri = Uri.withAppendedPath(AppUtil.getSaveTemplateDirPath(this), templateId + AppSettings.getString(getApplicationContext(), R.string.extention_zip));
        File templateFile = new File(saveUri.getPath());
        if (templateFile.exists()) {
            templateFile.delete();
        }

        this.download(data, templateDownloadUrl, AppUtil.getSaveTemplateDirPath(this)
                .getPath(), templateId + AppSettings.getString(getApplicationContext(), R.string.extention_zip));

        syncPageConfFile(data);
    }

    /**
     * Batch variant. It removes each template's old zip and downloads all zips with one
     * DownloadFilesTask. Only when that succeeds are they extracted and their versions stored, and
     * a failure in either stage goes to the listener. Page configurations are synced by a separate
     * background task that starts right away.
     */
    protected void downloadTemplates(final List<TemplateData> templates, final EventListener<Void> listener) {
        int[] corpDisplaySize = DeviceUtils
                .getDispSize(getApplicationContext());

        String templateDownloadRootUrl = getTemplateDownloadRootUrl();
        final HashMap<String, String> downloadFileNames = new HashMap<>();
        final String extention = getString(R.string.extention_zip);
        for (TemplateData template : templates) {
            final String templateId = template.getTemplateId();
            // The map key is the query string appended to the root URL and the value is the local
            // file name; for example, template "A" on a 1080x1920 display maps
            // "?id=A&width=1080&height=1920" to "A" plus the zip extension.
            downloadFileNames.put(buildTemplateDownloadFileName(
                    templateId, Integer.toString(corpDisplaySize[0]),
                    Integer.toString(corpDisplaySize[1])), templateId + extention);
            Uri saveUri = Uri.withAppendedPath(AppUtil.getSaveTemplateDirPath(this), templateId + extention);
            File templateFile = new File(saveUri.getPath());
            if (templateFile.exists()) {
                templateFile.delete();
            }
        }

        DownloadFilesTask task = new DownloadFilesTask(templateDownloadRootUrl, downloadFileNames, new EventListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                execExtractZips(templates, listener);
            }

            @Override
            public void onFailed(BaseAppException pException) {
                listener.onFailed(pException);
            }
        });
        task.execute(AppUtil.getSaveTemplateDirPath(this).getPath());

        new SyncPageConfsTask(templates).execute();
    }

    /**
     * Extracts every downloaded zip in the template directory and then writes the downloaded file
     * versions. The listener gets success only after all versions are stored, and gets the storage
     * error instead if storing fails.
     */
    private void execExtractZips(final List<TemplateData> templates, final EventListener<Void> listener) {
        String extention = getString(R.string.extention_zip);
        List<String> fileNames = new ArrayList<>();
        for (TemplateData template : templates) {
            fileNames.add(template.getTemplateId() + extention);
        }
        ZipDecompressionTask task = new ZipDecompressionTask(fileNames, new ZipDecompressionTask.ZipDecompressionListener() {
            @Override
            public void onSuccess() {
                try {
                    updateFileVersions(templates);
                } catch (AppException e) {
                    listener.onFailed(e);
                    return;
                }
                listener.onSuccess(null);
            }

            @Override
            public void onFailed(List<String> unCompleteFileNames, BaseAppException pException) {
                listener.onFailed(pException);
            }
        });
        task.execute(AppUtil.getSaveTemplateDirPath(this).getPath());
    }

    /**
     * プログレスを表示します。
     */
    protected void showProgress(String message) {
        // Any existing dialog is dismissed first, so mProgress refers to at most one dialog.
        this.dismissProgress();
        String DEFAULT_MESSAGE = getString(R.string.ProgressLoadingMessage);
        if (CommonUtils.isEmpty(message)) {
            message = DEFAULT_MESSAGE;
        }
        mProgress = AppUtil.createProgressDialog(this, message);
        mProgress.show();
    }

    /**
     * プログレスを非表示にします。
     */
    protected void dismissProgress() {
        if (CommonUtils.isNull(mProgress)) {
            return;
        }
        mProgress.dismiss();
        mProgress = null;
    }

    /**
     * Shared error path: it closes the progress dialog, shows an alert that can restart the app,
     * and passes the exception to the tracker and to errFire.
     */
    protected void handleError(int msgId, BaseAppException pException,
                               boolean reStartApp) {
        this.dismissProgress();
        AppUtil.showAlertDialog(this, getString(msgId), pException, reStartApp);
        TRACKER.send(Report.exception(pException));
        errFire(pException);
    }

    // ///////////////////////
    // private Method
    // ///////////////////////

    private String buildTemplateDownloadUrl(String templateId, String width,
                                            String height) {
        return getTemplateDownloadRootUrl() + buildTemplateDownloadFileName(templateId, width, height);
    }

    /**
     * Builds only the query part, for example "?id=T1&width=720&height=1280", which
     * buildTemplateDownloadUrl and the batch map append to the root URL.
     */
    private String buildTemplateDownloadFileName(String templateId, String width,
                                                 String height) {
        StringBuilder sb = new StringBuilder()
                .append("?")
                .append("id=")
                .append(templateId)
                .append("&").append("width=").append(width).append("&")
                .append("height=").append(height);
        return sb.toString();
    }

    /**
     * The root URL is resolved through ServerUriFactory from two configured setting keys.
     */
    private String getTemplateDownloadRootUrl() {
        StringBuilder sb = new StringBuilder()
                .append(ServerUriFactory.getString(AppSettings.getString(this, R.string.root_uri_key)
                        , AppSettings.getString(this, R.string.get_template)));
        return sb.toString();
    }

    /**
     * Shows its own progress dialog, separate from mProgress, while the download runs. The start
     * time is recorded just before execute so that the success callback can report the elapsed
     * time. The timing state and the re-download flag are reset on both success and failure.
     */
    private void download(final TemplateData data, final String downloadUrl, final String saveFolderPath,
                          final String saveFileName) {
        final ProgressDialog dialog = AppUtil.createProgressDialog(SyncTemplateBaseActivity.this, AppSettings.getString(SyncTemplateBaseActivity.this, R.string.S1112));
        dialog.show();

        Uri outputUri = Uri.withAppendedPath(Uri.parse(saveFolderPath), saveFileName);
        final String outputFilePath = outputUri.getPath();

        DownloadFileTask task = new DownloadFileTask(downloadUrl, saveFolderPath, outputFilePath, new EventListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                mDLEnd = System.currentTimeMillis();

                long diffMille = mDLEnd - mDLStart;
                // Speed is reported only when a start time was recorded and the elapsed time is
                // positive; for example, a start of 1000 and an end of 3500 report 2500 ms.
                if (mDLStart != 0 && diffMille > 0) {
                    TRACKER.send(AnalyticsReport.speed(Category.CATEGORY_SPEED_BILLING_TEMPLATE, Action.SPEED_COMPLETE_TEMPLATE_DOWNLOAD, "-", diffMille));
                }
                mDLStart = 0;
                mDLEnd = 0;

                if (mReDLFlag) {
                    fire(Category.CATEGORY_TEMPLATE_RE_DOWNLOAD, Action.FINISH_TEMPLATE_DOWNLOAD, getString(R.string.f_template_id), data.getTemplateId());
                }
                mReDLFlag = false;

                // zipファイルを解凍
                execExtractZip(data, saveFolderPath, saveFileName);

                // ダイアログを閉じる
                dialog.dismiss();
            }

            @Override
            public void onFailed(BaseAppException pException) {
                mDLStart = 0;
                mDLEnd = 0;
                mReDLFlag = false;
                // ダイアログを閉じる
                dialog.dismiss();
                handleError(R.string.ErrMsg, pException, false);
            }
        });
        mDLStart = System.currentTimeMillis();
        task.execute(saveFolderPath);
    }

    /**
     * Extracts one zip under a progress dialog. On success it stores the downloaded version and
     * calls afterSyncTemplate. A storage error shows an alert that restarts the app, and an
     * extraction failure shows an alert without a restart.
     */
    private void execExtractZip(final TemplateData data, String directoryPath, String fileName) {
        this.showProgress(null);

        List<String> fileNames = new ArrayList<>();
        fileNames.add(fileName);

        ZipDecompressionTask task = new ZipDecompressionTask(fileNames, new ZipDecompressionTask.ZipDecompressionListener() {
            @Override
            public void onSuccess() {
                dismissProgress();

                try {
                    updateFileVersion(data);
                } catch (AppException e) {
                    handleError(R.string.ErrMsg, e, true);
                    return;
                }

                afterSyncTemplate(data);
            }

            @Override
            public void onFailed(List<String> fileNames, BaseAppException pException) {
                dismissProgress();
                handleError(R.string.ErrMsg, pException, false);
            }
        });
        task.execute(directoryPath);
    }

    /**
     * Marks each template as downloaded at its current file version and saves it; if saving
     * throws, the loop stops and later templates stay unsaved.
     */
    private void updateFileVersions(List<TemplateData> templates) throws AppException {
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        for (TemplateData data : templates) {
            data.setDLFileVersion(data.getFileVersion());
            dao.storeTemplateData(data);
        }
    }

    private void updateFileVersion(TemplateData data) throws AppException {
        data.setDLFileVersion(data.getFileVersion());
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        dao.storeTemplateData(data);
    }

    /**
     * Fetches the page configuration for one template. Success is only logged; a failure is logged
     * and reported but does not affect the template download.
     */
    private void syncPageConfFile(final TemplateData data) {
        final String templateId = data.getTemplateId();
        TemplatePageConfDao pageConfDao = new TemplatePageConfDao(getApplicationContext());
        pageConfDao.syncPageConfFile(templateId, new EventListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                LOGGER.d("success get pageconf:", templateId);
            }

            @Override
            public void onFailed(BaseAppException pException) {
                LOGGER.d("failed get pageconf:", templateId);
                TRACKER.send(Report.exception(pException));
                errFire(pException);
            }
        });
    }

    /**
     * Calls syncPageConfFile for each template in turn from doInBackground, off the UI thread.
     */
    private class SyncPageConfsTask extends AsyncTask<Void, Void, Void> {
        private List<TemplateData> mTemplates;

        private SyncPageConfsTask(List<TemplateData> templates) {
            this.mTemplates = templates;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (TemplateData template : mTemplates) {
                syncPageConfFile(template);
            }
            return null;
        }
    }

    /**
     * Called after a single template has been extracted and its version stored.
     */
    protected abstract void afterSyncTemplate(TemplateData data);

    /**
     * Called when the user answers No to the re-download prompt.
     */
    protected abstract void refusedSyncTemplate(TemplateData data);

}
