/*
 * Builds combined snapshot images of a magazine's pages in the background for the listener.
 * synthesis decodes every page of the magazine passed to execute and looks up the magazine's
 * template through its stored template ID. It then passes the pages to ImageUtil with the rotation
 * and reduction fixed at construction, and the template's product type decides whether the binding
 * is used. Any magazine, template or other app error is stored, and the listener's onFailed is
 * called.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.lib.TemplateNotFoundException;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * スナップ画像作成処理
 */
public class SynthesisOrderMagazineSnapTask extends AsyncTask<Magazine, Object, List<Bitmap>> {

  /** 縮小率 */
  private float mReduction;

  /** 回転角度 */
  private int mRotate;

  /** コンテキスト */
  private final Context mContext;

  /** エラー情報 */
  private BaseAppException mException;

  /** リスナ */
  private EventListener<List<Bitmap>> mListener;

  /** ロガー */
  private static final Logger LOGGER = Logger.getLogger(SynthesisOrderMagazineSnapTask.class, false);

  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   * @param rotate 回転角度
   * @param reduction 縮小率
   * @param listener リスナ
   */
  public SynthesisOrderMagazineSnapTask(Context context, int rotate, float reduction, EventListener<List<Bitmap>> listener) {

    // Rotation and reduction are fixed per instance and applied to every page; they are not
    // computed from the images.
    mContext = context;
    mRotate = rotate;
    mReduction = reduction;
    mListener = listener;
  }

  /**
   * 非同期処理を実行する。
   *
   * @param params マガジンデータ
   * @return 合成済み画像リスト
   */
  @Override
  protected final List<Bitmap> doInBackground(Magazine... params) {

    // result stays null when synthesis throws; onPostExecute then reports the stored error rather
    // than the null list.
    List<Bitmap> result = null;

    try {
      result = synthesis(params[0]);
    } catch (IllegalMagazineException | AppException | IllegalTemplateException e) {
      mException = e;
    }
    return result;
  }

  /**
   * マガジン本文の合成を行う。
   *
   * @param magazine マガジン
   * @return 合成済み画像リスト
   * @throws IllegalMagazineException マガジンの不整合が発生した場合に通知される
   * @throws AppException その他のエラーが発生した場合に通知される
   * @throws IllegalTemplateException テンプレートの不整合が発生した場合に通知される
   */
  private List<Bitmap> synthesis(Magazine magazine) throws IllegalMagazineException, AppException, IllegalTemplateException {

    // All pages 0 to pageNum-1 are held in memory at once before combining, and the same default
    // Options object is passed for each page.
    int pageNum = magazine.getPageNum();
    BitmapFactory.Options options = new BitmapFactory.Options();
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    for (int i = 0; i < pageNum; i++) {
      Bitmap bitmap = magazine.getPageBitmap(mContext, i, options);
      bitmaps.add(bitmap);
    }

    // 合成の種類（縦成り、横成り）
    int binding = getBinding(magazine.getId());

    List<Bitmap> bmps;
    // Four-face photobook and display panel products use the overload without binding, while other
    // products pass the binding read above. Each getTemplateData call reads both the template ID
    // and the template afresh.
    if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(getTemplateData(magazine.getId()).getProductType()) ||
        MagSettings.ProductType.DISPLAY_PANEL.getProductIds().contains(getTemplateData(magazine.getId()).getProductType())) {
      // 四面フォトブックの場合は、合成種別を設定せずに合成を行う
      bmps = ImageUtil.synthesis(bitmaps, mReduction, mRotate);
    } else {
      // 合成画像を取得
      bmps = ImageUtil.synthesis(mContext, bitmaps, binding, mReduction, mRotate);
    }
    return bmps;
  }

  /**
   * テンプレート種別を返却する。
   *
   * @param magazineId マガジンID
   * @return テンプレート種別
   * @throws IllegalMagazineException マガジンの不整合が発生した場合に通知される
   * @throws TemplateNotFoundException テンプレートが存在しない場合に通知される
   * @throws AppException その他のエラーが発生した場合に通知される
   */
  private int getBinding(String magazineId) throws IllegalMagazineException, AppException, TemplateNotFoundException {

    TemplateData td = getTemplateData(magazineId);

    if (CommonUtils.isNull(td)) {
      TemplateNotFoundException e = new TemplateNotFoundException(ErrorCode.E060601);
      throw e;
    }

    return td.getBinding();
  }

  /**
   * マガジンのテンプレートデータを取得する。
   *
   * @param magazineId マガジンID
   * @return テンプレートデータ
   * @throws IllegalMagazineException マガジンの不整合が発生した場合に通知される
   * @throws AppException その他のエラーが発生した場合に通知される
   * @throws TemplateNotFoundException テンプレートが存在しない場合に通知される
   */
  private TemplateData getTemplateData(String magazineId) throws IllegalMagazineException, AppException, TemplateNotFoundException {

    // テンプレートIDを取得する。
    MagazineInfo magInfo = new MagazineInfo();
    // The magazine row gives the template ID, and the template itself comes from the template DAO
    // using that ID.
    String templateId = magInfo.getTemplateId(mContext, magazineId);

    // テンプレートデータを取得する。
    TemplateDao td = TemplateDao.getWritable(mContext);
    TemplateData data = td.getTemplateDataById(templateId);

    // A template ID with no matching template raises TemplateNotFoundException with E060601, so
    // callers never receive null.
    if (CommonUtils.isNull(data)) {
      TemplateNotFoundException e = new TemplateNotFoundException(ErrorCode.E060601);
      throw e;
    }

    return data;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected final void onPostExecute(List<Bitmap> result) {
    super.onPostExecute(result);

    // Both callbacks run on the UI thread after doInBackground; onSuccess receives the list
    // ImageUtil produced.
    if (!CommonUtils.isNull(mException)) {
      mListener.onFailed(mException);
    } else {
      mListener.onSuccess(result);
    }
  }
}
