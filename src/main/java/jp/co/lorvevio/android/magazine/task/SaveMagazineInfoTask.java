/*
 * Writes a magazine's edit history to the database in the background and returns the same magazine
 * to the listener. The constructor fixes which pages are written. With no list, or an empty one,
 * the whole magazine is written. Otherwise each listed page is written in list order, followed
 * once by the autofill settings.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * 履歴へ保存をするぜ
 */
public class SaveMagazineInfoTask extends AsyncTask<Magazine, Integer, Magazine> {

  /** コンテキスト */
  private Context mContext;
  /** コールバック　保存結果受け取り用 */
  private EventListener<Magazine> mListener;
  /** 保存するページのインデックスリスト（画像のインデックス） */
  private List<Integer> mPageIndex;
  /** エラーメッセージ　発生時格納用 */
  private BaseAppException mException;

  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   * @param listener リスナ
   */
  public SaveMagazineInfoTask(Context context, EventListener<Magazine> listener) {
    // 全ページを保存する
    mContext = context;
    mPageIndex = null;
    mListener = listener;
  }

  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   * @param pageIndex 保存するページのインデックス
   * @param listener リスナ
   */
  public SaveMagazineInfoTask(Context context, int pageIndex, EventListener<Magazine> listener) {
    // 1ページだけ保存したい場合
    mContext = context;
    // The int is boxed into a one-element fixed-size list; for example, page 3 becomes [3].
    mPageIndex = Arrays.asList(pageIndex);
    mListener = listener;

  }

  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   * @param pageIndexList 保存するページのインデックスリスト
   * @param listener リスナ
   */
  public SaveMagazineInfoTask(Context context, List<Integer> pageIndexList, EventListener<Magazine> listener) {
    // ページを複数保存したい場合
    mContext = context;
    mPageIndex = pageIndexList;
    mListener = listener;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Magazine doInBackground(Magazine... params) {
    MagazineInfo dao = new MagazineInfo();
    Magazine magazine = params[0];

    try {
      // Null and empty lists are treated alike, so passing an empty list saves every page, not
      // none.
      if (CommonUtils.isNull(mPageIndex) || mPageIndex.isEmpty()) {
        dao.saveMagazineAllInformation(mContext, magazine);
      } else {
        Iterator<Integer> i = mPageIndex.iterator();
        while (i.hasNext()) {
          // If one page fails, pages already written stay saved and the rest of the list is
          // skipped.
          dao.saveMagazinePageInformation(mContext, magazine, i.next());
        }
        // 自動配置設定をDBに保存
        dao.saveMagazineAutofillSettings(mContext, magazine);
      }
    } catch (IllegalMagazineException e) {
      // Only IllegalMagazineException is caught. The magazine is still returned, but onPostExecute
      // reports failure instead of success.
      mException = e;
    }

    return magazine;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPostExecute(Magazine magazine) {

    if (!CommonUtils.isNull(mException)) {
      mListener.onFailed(mException);
    } else {
      mListener.onSuccess(magazine);
    }
  }
}
