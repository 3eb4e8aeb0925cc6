/*
 * Downloads a list of page images over HTTP GET into one directory, trims each for the bleed
 * pattern of a template and saves it as a JPEG named by its position in the list. doInBackground
 * takes the directory from its first argument, creates it, then calls saveFile once per URL in
 * order. A 403 response stops the loop and deletes the whole directory. Other failed responses and
 * IOExceptions only add the file name to mMissing. onPostExecute then reports either the stored
 * exception or that missing list to the listener.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.content.Context;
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
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 画像ダウンロードタスク
 * 
 */
public class DownloadMagazineImagesTask extends AsyncTask<String, Void, Integer> {

    // ログ
    private static final Logger LOGGER = Logger.getLogger(DownloadMagazineImagesTask.class, false);

    /**
     * 画像アクセス用URLリスト
     * */
    private List<String> mUrls;

    /**
     * 画像の保存先ディレクトリ
     * */
    private String mSavePath;

    /**
     * エラー内容
     * */
    private BaseAppException mException = null;

    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * Template ID that saveFile looks up in TemplateDao for every image, to choose the bleed
     * pattern used for trimming.
     */
    private String mTemplateId;

    /**
     * リスナー
     */
    private EventListener<List<String>> mListener;

    /**
     * File names (list indexes as strings) of URLs answered with a status of 400 or more other
     * than 403, or whose download failed with an IOException; handed to onSuccess.
     */
    private List<String> mMissing;

    /**
     * コンストラクタ
     * 
     * @param ctx
     *            　コンテキスト
     * @param urls
     *            画像DLアクセス URL
     * @param listener
     *            リスナー
     * 
     */
    public DownloadMagazineImagesTask(Context ctx, String id, List<String> urls,
            EventListener<List<String>> listener) {
        mContext = ctx;
        mTemplateId = id;
        // The order of this list fixes the saved file names, because the URL at index i is written
        // to a file named "i".
        mUrls = urls;
        mListener = listener;
        // Created empty for each task and only filled during doInBackground, so onSuccess gets the
        // names missed by this run alone.
        mMissing = new ArrayList<String>();
    }

    @Override
    protected final Integer doInBackground(String... path) {

        // 保存先ディレクトリを設定
        mSavePath = path[0];

        // The directory must exist before the loop, because saveFile builds each file inside
        // mSavePath; the result of mkdirs is not checked.
        mkdirs();

        LOGGER.d("download file count: ", mUrls.size());

        int rtnCode = 0;

        for (int ii = 0; ii < mUrls.size(); ii++) {

            String url = mUrls.get(ii);

            try {

                LOGGER.d("download file : ", url);

                // The loop index becomes the file name; for example the third URL is saved as "2".
                saveFile(url, String.valueOf(ii));

            } catch (AppException e) {
                mException = e;
                // Deletes the whole save directory, including images saved in earlier iterations,
                // so a failed run leaves no partial set behind.
                deleteDir();
                break;
            }

            // Counts every URL handled without an AppException, including those added to mMissing;
            // with three URLs and a 403 on the second, the result is 1.
            rtnCode++;
        }

        return rtnCode;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected final void onPostExecute(final Integer result) {
        super.onPostExecute(result);

        // Runs on the main thread after doInBackground, so the listener sees the finished
        // mException and mMissing; a stored exception takes precedence over the missing list.
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(mMissing);
        }

    }

    /**
     * 指定URLに接続しファイルを保存する
     * 
     * @param url
     *            接続に使用するURL
     * @throws AppException
     *             ファイルダウンロードに失敗した場合
     * 
     */
    private void saveFile(final String url, final String saveFileName) throws AppException {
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

                File file = new File(mSavePath, saveFileName);

                Bitmap b = BitmapFactory.decodeStream(is);
                MagSettings.BleedPattern bleedPattern = null;
                // The template is read again for every image, so all files in one run use the
                // template data current at the time each is saved.
                TemplateData templateData = TemplateDao.getWritable(mContext).getTemplateDataById(
                        mTemplateId);
                if (CommonUtils.isNull(templateData)) {
                    // Without a stored template, images are trimmed with the NORMAL bleed pattern.
                    bleedPattern = MagSettings.BleedPattern.NORMAL;
                } else {
                    bleedPattern = MagSettings.BleedPattern.getBleedPattern(templateData
                            .getTemplateSpec());
                }

                // The decoded bitmap is trimmed before saving, and only the trimmed result is
                // recycled after it is written as JPEG.
                Bitmap nb = MagazineInfo.trimBitmap(mContext, b, bleedPattern);
                ImageUtil.saveObfuscatedData(nb, file, Bitmap.CompressFormat.JPEG);
                ImageUtil.recycleBitmap(nb);
                is.close();

            } else {
                // 通信エラー
                LOGGER.d("urlConnection.getResponseCode()", urlConnection.getResponseCode());
                // 403 の場合はエラーとする
                if (urlConnection.getResponseCode() == 403) {
                    // A 403 is the only status that aborts the whole task; doInBackground then
                    // deletes the directory.
                    throw new AppException(ErrorCode.E060801);
                }
                // Any other status of 400 or above is recorded as missing, and the loop moves on
                // to the next URL.
                mMissing.add(saveFileName);
            }

        } catch (IOException e) {
            // An IOException marks this file as missing, and the loop goes on.
            e.printStackTrace();
            mMissing.add(saveFileName);
        } finally {

            if (!CommonUtils.isNull(urlConnection)) {
                // urlConnection stays null when building the URL or opening the connection fails,
                // so disconnect is only called for a connection that exists.
                urlConnection.disconnect();
            }
        }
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
}
