/*
 * Downloads the image or thumbnail of each Material over HTTP GET and saves it as a JPEG named by
 * the material ID in one directory. doInBackground takes that directory from its first argument,
 * creates it and calls saveFile for each material in order. Each material ends up in either
 * mSuccess or mMissing, depending on the response and on IOExceptions. An AppException from
 * saveFile stops the loop and deletes the directory. onPostExecute passes either that exception or
 * both lists to the DownloadMaterialThumbnailListener.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Material;

/**
 * 画像ダウンロードタスク
 * 
 */
public class DownloadMaterialImageTask extends AsyncTask<String, Void, Integer> {

    // ログ
    private static final Logger LOGGER = Logger.getLogger(DownloadMaterialImageTask.class, false);
    /**
     * ダウンロード対象の素材リスト
     * */
    private List<Material> mMaterials;

    /**
     * 画像の保存先ディレクトリ
     * */
    private String mSavePath;

    /**
     * エラー内容
     * */
    private BaseAppException mException = null;

    /**
     * Chooses the URL for every material: the thumbnail URL when true, the full image URL when
     * false.
     */
    private boolean mIsThumbnail;

    /**
     * ダウンロードに成功した素材リスト
     * */
    private List<Material> mSuccess;

    /**
     * ダウンロードできなかった素材リスト
     * */
    private List<Material> mMissing;

    /**
     * リスナー
     */
    private DownloadMaterialThumbnailListener mListener;

    /**
     * コンストラクタ
     *
     * @param isThumbnail
     * @param list
     * @param listener
     */
    public DownloadMaterialImageTask(boolean isThumbnail, List<Material> list,
            DownloadMaterialThumbnailListener listener) {

        mIsThumbnail = isThumbnail;
        mMaterials = list;
        mListener = listener;
        // Both result lists start empty for each task and are only filled by saveFile.
        mSuccess = new ArrayList<Material>();
        mMissing = new ArrayList<Material>();
    }

    @Override
    protected final Integer doInBackground(String... path) {

        // 保存先ディレクトリを設定
        mSavePath = path[0];

        // The save directory is created before any download, because each file is written directly
        // inside mSavePath.
        mkdirs();

        LOGGER.d("download file count: ", mMaterials.size());

        int rtnCode = 0;

        for (int ii = 0; ii < mMaterials.size(); ii++) {

            Material material = mMaterials.get(ii);

            try {
                // A response error or an IOException does not stop the loop, because saveFile
                // records the material in mMissing and returns false instead of throwing.
                saveFile(material);
            } catch (AppException e) {
                mException = e;
                // An AppException removes the whole directory, including files saved earlier in
                // this run, and ends the loop.
                deleteDir();
                break;
            }

            // Counts materials processed before any AppException, whether they succeeded or went
            // missing.
            rtnCode++;
        }

        return rtnCode;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected final void onPostExecute(final Integer result) {
        super.onPostExecute(result);

        // Runs on the main thread after doInBackground, so both lists are complete; a stored
        // exception takes precedence over reporting the lists.
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(mSuccess, mMissing);
        }

    }

    /**
     * 指定素材の画像に接続しファイルを保存する
     *
     * @param material
     *            ダウンロード対象の素材
     * @return 保存できた場合 true
     * @throws AppException
     *             ファイルダウンロードに失敗した場合
     */
    private boolean saveFile(final Material material) throws AppException {

        String url;

        if (mIsThumbnail) {
            url = material.getThumbnailUrl();
        } else {
            url = material.getImageUrl();
        }

        LOGGER.d("material get url", url);

        // The URL comes straight from the material, so a null URL fails here, before any
        // connection is made.
        StringBuilder sb = new StringBuilder(url);
        HttpURLConnection urlConnection = null;

        try {

            URL imgUrl = new URL(sb.toString());

            urlConnection = (HttpURLConnection) imgUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Any status below 400 is treated as a usable image.
            if (urlConnection.getResponseCode() < 400) {
                // 画像をダウンロード
                InputStream is = urlConnection.getInputStream();

                // The file is named by the material ID; for example, ID 42 is saved as "42" in
                // mSavePath.
                File file = new File(mSavePath, String.valueOf(material.getMaterialId()));

                Bitmap b = BitmapFactory.decodeStream(is);
                ImageUtil.saveBitmap(b, file, Bitmap.CompressFormat.JPEG);
                // The decoded bitmap is recycled once it has been written as JPEG.
                ImageUtil.recycleBitmap(b);
                is.close();
                // 正常にダウンロード完了
                mSuccess.add(material);

            } else {

                // 通信エラー
                LOGGER.d("urlConnection.getResponseCode()", urlConnection.getResponseCode());

                // エラーケース
                mMissing.add(material);

                return false;

            }

        } catch (IOException e) {
            // An IOException is printed and the material is put in mMissing.
            e.printStackTrace();
            mMissing.add(material);
            return false;

        } finally {

            // urlConnection is still null if the URL or the connection could not be created, so
            // disconnect is skipped then.
            if (!CommonUtils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }

        return true;
       }

    /**
     * ディレクトリを削除します
     */

    private void deleteDir() {
        File file = new File(mSavePath);
        AppUtil.deleteDir(file);

    }

    /**
     * ディレクトリを作成します
     */
    private void mkdirs() {
        File file = new File(mSavePath);
        file.mkdirs();
    }

    /**
     * 素材画像のダウンロードリスナー
     *
     */
    public interface DownloadMaterialThumbnailListener {

        /**
         * 全てのダウンロードが終了した場合のみ呼ばれる
         *
         * @param success
         *            正常にダウンロードできたファイルの情報
         * @param missing
         *            ダウンロードに失敗したファイルの情報
         */
        public void onSuccess(List<Material> success, List<Material> missing);

        /**
         * ダウンロードに失敗した場合呼ばれる
         *
         * @param exception
         *            エラー情報
         */
        public void onFailed(BaseAppException exception);
    }
}
