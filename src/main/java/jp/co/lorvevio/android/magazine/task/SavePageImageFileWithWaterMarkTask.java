/*
 * Loads one page image of a magazine and hands it to the DAO to be saved, with a watermark drawn
 * on it when the flag given at construction is set. The page index and the flag are fixed per
 * instance, and the magazine arrives as the first execute argument. Failures are stored and
 * reported through the listener's onFailed on the UI thread; on success, onSuccess is called with
 * null.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * ウォーターマーク付き電子書籍ページ画像の保存タスク
 */
public class SavePageImageFileWithWaterMarkTask extends AsyncTask<Magazine, Void, Void> {

  /** コンテキスト */
  private Context mContext;

  /** ページのインデックス */
  private int mPageIndex;

  /** ウォーターマークを印字する */
  private boolean mIsPrintWaterMark;

  /** リスナ */
  private EventListener<Void> mListener;
  /** エラー情報 */
  private BaseAppException mException = null;

  /**
   * コンストラクタ
   * @param context コンテキスト
   * @param pageIndex ページ番号
   * @param isPrintWaterMark ウォーターマーク印字有無
   * @param listener リスナー
   */
  public SavePageImageFileWithWaterMarkTask(Context context, int pageIndex,  boolean isPrintWaterMark, EventListener<Void> listener) {
    this.mContext = context;
    this.mPageIndex = pageIndex;
    this.mIsPrintWaterMark = isPrintWaterMark;
    this.mListener = listener;
  }

  @Override
  protected Void doInBackground(Magazine... params) {

    try {
      // ページイメージを取得
      Bitmap pageBitmap = getPageBitmap(params[0], mPageIndex);

      // ページイメージを保存（必要ならばウォーターマークを印字）
      MagazineInfo dao = new MagazineInfo();
      // The bitmap is saved before it is recycled below; recycling it first would hand the DAO a
      // bitmap that can no longer be drawn.
      dao.saveMagazinePageImage(mContext, pageBitmap, mIsPrintWaterMark);

      // イメージのリサイクル
      ImageUtil.recycleBitmap(pageBitmap);
    } catch (AppException e) {
      mException = e;
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void params) {
    super.onPostExecute(params);

    if (!CommonUtils.isNull(mException)) {
      mListener.onFailed(mException);
    } else {
      mListener.onSuccess(null);
    }
  }

  /**
   * 表示用ページイメージを取得
   * @param magazine マガジン
   * @param pageNumber ページ番号
   * @return 表示用ページイメージ
   * @throws AppException 画像の取得に失敗した場合
   */
  private Bitmap getPageBitmap(Magazine magazine, int pageNumber) throws AppException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving memory for the
    // page, but it has no alpha channel.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    return magazine.getPageBitmap(mContext, pageNumber, options);
  }

}
