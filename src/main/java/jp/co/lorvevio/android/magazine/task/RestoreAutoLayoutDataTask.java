/*
 * Saves the photos and layout used by automatic placement to the database in the background so
 * they can be restored later, then reports the outcome to the listener on the UI thread. The
 * constructor decides the save path. The template ID constructor stores the template, page layout,
 * autofill and spine settings together with the pictures. The magazine constructor stores the
 * magazine with the pictures. Database errors are kept in mException and are never thrown to the
 * caller.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.dao.MagazineAutoLayoutInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePageAutoLayoutInfo;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 自動配置した写真リスト等をDBへ保存するぜ
 */
public class RestoreAutoLayoutDataTask extends AsyncTask<Void, Void, Void> {

  /** コンテキスト */
  private Context mContext;
  /** テンプレートID　自動作成時のみ使う */
  private String mTemplateId = null;
  /** 自動配置していた写真のリスト */
  private List<SelectedPicture> mSelectedPictures;
  /** ページ情報リスト　自動作成時のみ使う */
  private List<MagazinePageAutoLayoutInfo> mPageInfoList;
  /** 自動配置の詳細設定 */
  private Magazine.AutofillSettings mAutofillSettings;
  /** 背表紙設定値記憶用パラメータ */
  private Magazine.SpineSettings mSpineSettings;
  /** 全ページ自動配置用のリスナ */
  private EventListener<Void> mListener;
  /** 復旧対象のマガジン */
  private Magazine mMagazine;
  /** エラーメッセージ受け取り用 */
  private BaseAppException mException;

  /**
   * コンストラクタ　自動作成用
   *
   * @param context コンテキスト
   * @param templateId テンプレートID
   * @param pageInfos 配置情報が入ったリスト
   * @param autofillSettings 自動配置詳細設定
   * @param spineSettings 背表紙設定
   * @param pictures 写真のリスト
   * @param listener リスナー
   */
  public RestoreAutoLayoutDataTask(
      Context context,
      String templateId,
      List<MagazinePageAutoLayoutInfo> pageInfos,
      Magazine.AutofillSettings autofillSettings,
      Magazine.SpineSettings spineSettings,
      List<SelectedPicture> pictures,
      EventListener<Void> listener) {
    mContext = context;
    mTemplateId = templateId;
    mPageInfoList = pageInfos;
    mAutofillSettings = autofillSettings;
    mSpineSettings = spineSettings;
    mSelectedPictures = pictures;
    mListener = listener;
  }

  /**
   * コンストラクタ　再編集用
   *
   * @param context コンテキスト
   * @param magazine 再編集をするマガジン
   * @param pictures 写真リスト
   * @param listener リスナ
   */
  public RestoreAutoLayoutDataTask(Context context, Magazine magazine, List<SelectedPicture> pictures, EventListener<Void> listener) {

    mContext = context;
    // This constructor leaves mTemplateId null, which is what sends doInBackground to the re-edit
    // save.
    mMagazine = magazine;
    mSelectedPictures = pictures;
    mListener = listener;
  }

  /**
   * 非同期で処理を実行するぜ
   *
   * @param params 未使用
   * @return なし
   */
  @Override
  protected Void doInBackground(Void... params) {

    MagazineAutoLayoutInfo dao = new MagazineAutoLayoutInfo();

    try {
      // The template ID alone chooses the branch. An empty ID passed to the first constructor also
      // takes the re-edit branch, with mMagazine still null.
      if (!CommonUtils.isEmpty(mTemplateId)) {
        // テンプレートIDがある場合、自動作成処理からの呼び出しのため専用のメソッドを使う
        dao.saveRestoreData(mContext, mTemplateId, mPageInfoList, mAutofillSettings, mSpineSettings, mSelectedPictures);
      } else {
        // テンプレートIDが無い場合、再編集処理からの呼び出しのため専用のメソッドを使う
        dao.saveRestoreData(mContext, mMagazine, mSelectedPictures);
      }
    } catch (AppException e) {
      // Only AppException is caught here; the listener learns of it in onPostExecute.
      mException = e;
    }

    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPostExecute(Void param) {
    super.onPostExecute(param);

    // onSuccess always receives null because the task produces no result value.
    if (CommonUtils.isNull(mException)) {
      mListener.onSuccess(null);
    } else {
      mListener.onFailed(mException);
    }
  }
}
