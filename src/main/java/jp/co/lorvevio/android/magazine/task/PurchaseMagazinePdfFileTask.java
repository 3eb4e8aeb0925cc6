/*
 * Saves a generated PDF as an e-book for a magazine in the background while a progress dialog is
 * shown. doInBackground first records an Ebook row, then copies the PDF and the magazine's first
 * page image (as the cover) into a save directory chosen from the current date. Each failure is
 * stored in mException rather than thrown. onPostExecute closes the dialog, always deletes the
 * temporary PDF directory and reports to the listener; when an error was stored but an Ebook was
 * returned, that row is removed again.
 */
package jp.co.lorvevio.android.magazine.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;
import jp.co.lorvevio.android.lib.common.utils.FileUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.EbookDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Ebook;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * 電子書籍購入時に実行するタスク
 */
public class PurchaseMagazinePdfFileTask extends AsyncTask<Magazine, Object, Ebook> {
  /** 利用端末情報のGoogleAnalys向け設定情報 */
  private static final Tracker TRACKER;

  static {
    // The tracker comes from the application singleton when the class loads, so every task
    // instance shares it; here it only reports failed row removals.
    AsunaroApplication.getInstance();
    TRACKER = AsunaroApplication.getDefaultTracker();
  }

  /** リスナ */
  private final EventListener<Ebook> mListener;
  /** {@link Activity} インスタンス */
  private final Activity mActivity;
  /** エラー情報 */
  private BaseAppException mException;
  /** プログレスダイアログ */
  private ProgressDialog mProgressDialog;

  /**
   * コンストラクタ
   *
   * @param activity {@link Activity} インスタンス
   * @param listener リスナ
   */
  public PurchaseMagazinePdfFileTask(Activity activity, EventListener<Ebook> listener) {
    mActivity = activity;
    mListener = listener;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void onPreExecute() {

    // 処理の実行前にダイアログを表示する
    if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }

    // The dialog is created against the activity, not the application context, and stays up until
    // onPostExecute closes it.
    mProgressDialog = AppUtil.createProgressDialog(mActivity, null);
    mProgressDialog.show();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final Ebook doInBackground(Magazine... params) {
    Ebook result = null;
    Context applicationContext = mActivity.getApplicationContext();
    Magazine magazine = params[0];
    // One timestamp serves both the save directory and the row's created date, so the two agree.
    Date date = new Date();

    // 現在PDF生成済みの電子書籍ファイルを検索する
    File temporaryPdfDir = new File(AppUtil.getSaveTemporaryPdfPath(applicationContext).getPath());

    // A missing temporary PDF directory ends the run with E060301 and a null result, so nothing is
    // written to the database.
    if (!temporaryPdfDir.exists()) {
      // 電子書籍ファイルが存在しない場合はエラー
      mException = new AppException(ErrorCode.E060301);
    } else {
      // PDF生成済みの電子書籍ファイルが存在する場合は保存先ディレクトリを取得する
      Uri saveDirectory = AppUtil.getSaveEbookDirectory(applicationContext, date);

      // Characters not allowed in file names (< > : * ? " / \) are removed before the extension is
      // added; for example the label "Trip 1/2?" becomes "Trip 12.pdf".
      String fileName = magazine.getLabel().replaceAll("[<>:\\*\\?\"/\\\\]", "") + ".pdf";
      if (CommonUtils.isEmpty(fileName)) {
        // ファイル名が未設定の場合、設定から形式を取得してデフォルトを設定する
        fileName =
            DateUtils.getFormattedString(
                new Date(), AppSettings.getString(applicationContext, R.string.billing_ebooks_default_name_format));
      }

      Ebook ebook = new Ebook();

      // The row is inserted before any file is copied. If the insert fails, the method returns
      // null, so onPostExecute reports the error without trying to delete a row. The finally block
      // closes the DAO on every path.
      EbookDao eDao = EbookDao.getWritable(applicationContext);
      try {
        ebook.setMagazineId(magazine.getId());
        ebook.setTitle(magazine.getLabel());
        ebook.setDirectory(saveDirectory.getPath());
        ebook.setFileName(fileName);
        ebook.setCreatedDate(date);
        eDao.insert(ebook);

      } catch (AppException e) {
        mException = e;
        return null;
      } finally {
        eDao.close();
      }

      try {
        // 電子書籍の保存
        Uri saveUri = Uri.withAppendedPath(saveDirectory, fileName);
        FileUtils.copyFile(temporaryPdfDir, new File(saveUri.getPath()));

      } catch (IOException e) {
        mException = new AppException(ErrorCode.E060302, e);
        // Returning the ebook rather than null on a copy failure is what lets onPostExecute find
        // and remove the row already inserted.
        return ebook;
      }

      // 表紙ページのファイルを書籍のディレクトリにコピーする
      try {
        // (マガジンパス/マガジンID/0)
        Uri pageUri = Uri.withAppendedPath(
          Uri.withAppendedPath(AppUtil.getSaveMagazineDirPath(applicationContext), String.valueOf(magazine.getId())),
          String.valueOf(0));
        Uri targetUri = Uri.withAppendedPath(Uri.fromFile(new File(saveDirectory.getPath())),
          AppSettings.getString(applicationContext, R.string.billing_ebooks_cover_file_name));
        // The cover source is page file 0 under the directory named by the magazine's ID, and the
        // target file name comes from a settings string.
        FileUtils.copyFile(new File(pageUri.getPath()), new File(targetUri.getPath()));

      } catch (IOException e) {
        // A cover copy failure still leaves result set to the ebook, so onPostExecute removes the
        // row even though the PDF itself was saved.
        mException = new AppException(ErrorCode.E060303, e);
      }

      result = ebook;
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void onPostExecute(Ebook result) {

    // 処理が終了したらダイアログを閉じる
    if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }

    // 残ったPDFファイルを削除
    AppUtil.deleteTemporaryPdfDir(mActivity.getApplicationContext());

    // 保存結果を通知する
    if (CommonUtils.isNull(mException)) {
      mListener.onSuccess(result);
    } else {
      if (!CommonUtils.isNull(result)) {
        // 電子書籍のファイル保存に失敗している場合、DBからも削除
        EbookDao eDao = EbookDao.getWritable(mActivity.getApplicationContext());
        try {
          eDao.remove(result);

        } catch (AppException e) {
          // A failed removal is sent only to analytics; the listener still receives the original
          // error below.
          TRACKER.send(Report.exception(e));

        } finally {
          eDao.close();

        }
      }
      mListener.onFailed(mException);
    }
  }
}
