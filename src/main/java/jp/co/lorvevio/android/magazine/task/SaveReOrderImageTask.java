/*
 * Rebuilds the images used for reordering pages, inside one directory, in the background. The
 * directory path arrives as the execute argument. The files named 0, 1, 2 and so on are decoded
 * from their stored form. The template looked up by ID supplies the binding and rotation, and
 * ImageUtil combines the pages at a scale tied to 40% of the screen width. save then empties and
 * recreates the same directory and writes the combined images back under new indexes. Errors are
 * stored and reported through the listener after the run.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.lib.TemplateNotFoundException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 並び替え用イメージファイル保存をするぜ
 */
public class SaveReOrderImageTask extends AsyncTask<String, Object, String> {

  /** ロガー */
  private static final Logger LOGGER = Logger.getLogger(SynthesisOrderMagazineSnapTask.class, false);
  /** コンテキスト */
  private final Context mContext;
  /** テンプレートID */
  private String mTemplateId;
  /** 画像ファイルパス */
  private String mImageDirPath;
  /** 画面横幅 */
  private int mDispWidth;
  /** リスナ */
  private EventListener<Void> mListener;
  /** エラー格納用オブジェクト */
  private BaseAppException mException;

  /**
   * コンストラクタ
   *
   * @param context コンテキスト
   * @param templateId テンプレートID
   * @param dispWidth 画面横幅
   * @param listener リスナー
   */
  public SaveReOrderImageTask(Context context, String templateId, int dispWidth, EventListener<Void> listener) {
    mContext = context;
    mTemplateId = templateId;
    mDispWidth = dispWidth;
    mListener = listener;
  }

  /**
   * 非同期処理を実行するぜ
   *
   * @param params 画像ディレクトリのパス
   * @return 空文字
   */
  @Override
  protected final String doInBackground(String... params) {
    // The path is kept in a field because getBitmaps, getPageBitmap, save, deleteDir and mkdirs
    // all read it.
    mImageDirPath = params[0];

    try {
      // The order matters: every source image is read into memory before save deletes the
      // directory the images came from.
      save(getSynthesisedImages());
    } catch (AppException | IllegalTemplateException e) {
      // TemplateNotFoundException is caught here too, since this multi-catch must cover everything
      // getSynthesisedImages declares.
      mException = e;
    }
    // The returned string never reaches the listener; onPostExecute only checks mException.
    return "";
  }

  /**
   * 原稿写真の合成画像を取得する
   *
   * @return　原稿写真の合成画像
   * @throws TemplateNotFoundException テンプレートデータが見つからないぜ
   * @throws AppException 写真の読み込み等に失敗したぜ
   */
  private List<Bitmap> getSynthesisedImages() throws TemplateNotFoundException, AppException {

    TemplateData td = getTemplateData();
    int binding = td.getBinding();
    // 原稿写真を取得
    TemplateData.Rotation rotation = td.getRotation();
    List<Bitmap> bitmaps = getBitmaps();
    if (bitmaps.isEmpty()) {
      // 原稿写真が無い場合は合成しない
      return bitmaps;
    }

    // 回転角度を設定
    int cell_rotate = rotation.getDegree();

    // 縮小率を設定
    int px = ((int) (mDispWidth * 0.4));
    // px drops the fraction of 40% of the display width, so 1080 gives 432 and 1081 also gives 432
    // (432.4 cut down).
    float reduction;
    // The first page alone sets the scale for all pages. On a rotated template its height is used,
    // so 432 / 1600 gives 0.27. An empty directory returns earlier, before bitmaps.get(0) is read.
    if (rotation == TemplateData.Rotation.ROTATED) {
      reduction = (float) px / bitmaps.get(0).getHeight();
    } else {
      reduction = (float) px / bitmaps.get(0).getWidth();
    }

    List<Bitmap> bmps;
    // Four-face photobook and display panel products use the synthesis overload that takes no
    // binding; every other product type passes the template's binding.
    if (MagSettings.ProductType.FOURFACE_PHOTOBOOK.getProductIds().contains(td.getProductType()) || MagSettings.ProductType.DISPLAY_PANEL.getProductIds().contains(td.getProductType())) {
      // 四面フォトブックの場合は、合成種別を設定せずに合成を行う
      bmps = ImageUtil.synthesis(bitmaps, reduction, cell_rotate);
    } else {
      // 合成画像を取得
      bmps = ImageUtil.synthesis(mContext, bitmaps, binding, reduction, cell_rotate);
    }
    return bmps;
  }

  /**
   * 原稿写真リストを取得する
   *
   * @return 原稿画像リスト
   * @throws AppException 写真の読み込みに失敗したぜ
   */
  private List<Bitmap> getBitmaps() throws AppException {

    File dir = new File(mImageDirPath);
    File[] files = dir.listFiles();
    // listFiles returns null when the path is not a readable directory, which counts as zero
    // pages.
    int totalPageNum = files == null ? 0 : files.length;
    List<Bitmap> pageBitmaps = new ArrayList<Bitmap>();

    // Pages are read by index, not from the listing, so a directory with n entries is expected to
    // hold files named 0 to n-1.
    for (int pageNumber = 0; pageNumber < totalPageNum; pageNumber++) {
      Bitmap bmp = getPageBitmap(pageNumber, null);
      pageBitmaps.add(bmp);
    }

    return pageBitmaps;
  }

  /**
   * ページ単位の画像を取得する。
   *
   * @param pageNumber 取得ページ
   * @param options ビットマップの形式<br />
   *            単純なパース時はnull
   * @return ページの画像データ
   * @throws AppException ページのパース時に例外が発生した場合に通知される
   */
  private Bitmap getPageBitmap(int pageNumber, BitmapFactory.Options options) throws AppException {

    // 非暗号化を実行する
    String path = mImageDirPath + "/" + String.valueOf(pageNumber);
    Bitmap bitmap = ImageUtil.getUnobfuscatedBitmap(new File(path), mContext, options);
    return bitmap;
  }

  /**
   * テンプレートデータを取得する
   *
   * @return テンプレートデータ
   * @throws TemplateNotFoundException テンプレートデータが見つからないぜ
   * @throws AppException データ取得に失敗したぜ
   */
  private TemplateData getTemplateData() throws AppException,
      TemplateNotFoundException {

    // A missing template becomes TemplateNotFoundException with E061001 instead of a null handed
    // on to getSynthesisedImages.
    TemplateData td = TemplateDao.getWritable(mContext).getTemplateDataById(mTemplateId);

    if (CommonUtils.isNull(td)) {
      TemplateNotFoundException e = new TemplateNotFoundException(ErrorCode.E061001);
      throw e;
    }
    return td;
  }

  /**
   * 画像ファイルを保存するぜ
   *
   * @param images 保存する原稿画像リスト
   * @throws AppException 保存に失敗したぜ
   */
  private void save(List<Bitmap> images) throws AppException {

    // 既に保存済みのリオーダー画像を削除
    deleteDir();

    // 保存先のディレクトリを作成
    mkdirs();

    // Output files are named by their index in the combined list, so the directory again holds
    // files 0 to m-1; each bitmap is recycled as soon as it is written.
    for (int i = 0; i < images.size(); i++) {
      Bitmap bitmap = images.get(i);
      File bitmapFile = new File(mImageDirPath, String.valueOf(i));
      ImageUtil.saveObfuscatedData(bitmap, bitmapFile, Bitmap.CompressFormat.JPEG);
      ImageUtil.recycleBitmap(bitmap);
    }
  }

  /**
   * ディレクトリを削除する
   */
  private void deleteDir() {
    File dir = new File(mImageDirPath);
    AppUtil.deleteDir(dir);
  }

  /**
   * ディレクトリを作成する
   */
  private void mkdirs() {
    File outputPath = new File(mImageDirPath);
    outputPath.mkdirs();
  }

  @Override
  protected final void onPostExecute(String result) {
    super.onPostExecute(result);

    if (!CommonUtils.isNull(mException)) {
      mListener.onFailed(mException);
    } else {
      mListener.onSuccess(null);
    }
  }
}
