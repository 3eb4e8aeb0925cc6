/*
 * Builds a temporary PDF from a magazine's saved page images while a progress dialog is shown.
 * onPreExecute opens the dialog on the UI thread. doInBackground adds one image page per magazine
 * page to a PdfWriter and saves it to the temporary PDF path. onPostExecute closes the dialog and
 * reports the outcome; the result value is always null, so success or failure is carried only by
 * mException.
 */
package jp.co.lorvevio.android.magazine.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.pdf.PageSize;
import jp.co.lorvevio.android.magazine.pdf.PdfWriter;
import jp.co.lorvevio.android.magazine.pdf.exception.PdfException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * PDFを作成するタスクを扱うクラス。<br>
 * 
 * 
 */
public class CreateTemporaryMagazinePdfFileTask extends AsyncTask<Magazine, Object, Object> {
    
    /** プログレスダイアログ */
    private ProgressDialog mProgressDialog;
    
    /** アクティビティ */
    private final Activity mActivity;

    /** イベントリスナ */
    private final EventListener<Void> mListener;
    
    /** PDFページサイズ */
    private final PageSize mPageSize;

    /** VBL_Exeption */
    private BaseAppException mException;
    
    /**
     * コンストラクタ。<br>
     * @param activity アクティビティ
     * @param pageSize 展開するPDFのサイズ
     * @param listener イベントリスナ
     */
    public CreateTemporaryMagazinePdfFileTask(Activity activity, PageSize pageSize, EventListener<Void> listener) {
        mActivity = activity;
        mListener = listener;
        mPageSize = pageSize;
    }
    
    @Override
    protected final void onPreExecute() {
        
        // プログレスダイアログ
        if (!CommonUtils.isNull(mProgressDialog)
                && mProgressDialog.isShowing()) {
            // Any dialog this task already holds is dismissed before a new one replaces the
            // reference.
            mProgressDialog.dismiss();
        }
        mProgressDialog = AppUtil.createProgressDialog(mActivity, null);
        mProgressDialog.show();
    }

    @Override
    protected final Object doInBackground(Magazine... magazine) {
        
        PdfWriter pdfWriter = null;
        // File paths in the background are resolved with the application context taken from the
        // activity.
        Context applicationContext = mActivity.getApplicationContext();
        Magazine workMagazine = magazine[0];
        try {
            
            pdfWriter = PdfWriter.newInstance();
            
            String appName = AppSettings.getString(applicationContext,
                    R.string.app_name);
            pdfWriter.setAuthor(appName);
            pdfWriter.setApplicationName(appName);
            
            // Each magazine page becomes one PDF page. For a page count of 3, the images named 0,
            // 1 and 2 under the magazine's directory are added in that order.
            int pageCnt = workMagazine.getPageNum();
            Uri uri;
            for (int i = 0; i < pageCnt; i++) {

                // 暗号化しないで保存
                uri = Uri.withAppendedPath(
                        Uri.withAppendedPath(AppUtil.getSaveMagazineDirPath(applicationContext),
                                String.valueOf(workMagazine.getId())),
                        String.valueOf(i));
                // When the constructor got no page size, each page uses A5_VERTICAL.
                pdfWriter.addUnobfuscatedImageOnlyPage(
                        uri.getPath(),
                        !CommonUtils.isNull(mPageSize)
                                ? mPageSize
                                : PageSize.A5_VERTICAL);
            }

            // The temporary PDF directory is cleared before saving, so no earlier temporary PDF
            // remains beside the new one.
            AppUtil.deleteTemporaryPdfDir(applicationContext);
            
            File file = new File(AppUtil.getSaveTemporaryPdfPath(applicationContext).getPath());
            pdfWriter.save(file.getPath());
            
        } catch (PdfException e) {
            // Only PdfException is caught here, wrapped with error code E060201, so the listener
            // receives it as an AppException.
            mException = new AppException(ErrorCode.E060201, e);
        } finally {
            // Once the writer has been created, it is closed in finally on success and on
            // PdfException alike.
            if (!CommonUtils.isNull(pdfWriter)) {
                pdfWriter.close();
            }
        }
        
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        
        // プログレスダイアログ
        if (!CommonUtils.isNull(mProgressDialog)
                && mProgressDialog.isShowing()) {
            // The dialog is closed before the listener runs, whether the task succeeded or failed.
            mProgressDialog.dismiss();
        }
        
        if (CommonUtils.isNull(mException)) {
            mListener.onSuccess(null);
        } else {
            mListener.onFailed(mException);
        }
    }
}
