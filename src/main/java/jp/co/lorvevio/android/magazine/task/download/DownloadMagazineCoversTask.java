/*
 * Downloads cover images into a directory passed as the task's first parameter, on a background
 * thread. The map is keyed by the file name to save under, with the URL as value. doInBackground
 * creates the directory and calls saveFiles for each name. When that throws, it records the
 * exception, deletes that name's file and moves on. saveFiles adds a name to mUrlInvalid when the
 * server answers 403. onPostExecute hands the listener mUrlInvalid and the last exception when any
 * download threw, and otherwise calls onSuccess.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;

/**
 * マガジンの表紙画像をダウンロードするためのタスク
 */
public class DownloadMagazineCoversTask extends AsyncTask<String, Void, Integer> {

    private static final Logger LOGGER = Logger.getLogger(DownloadMagazineCoversTask.class, false);

    private String mSavePath;

    private BaseAppException mException = null;

    /**
     * ダウンロード対象（保存ファイル名とURL）のHashMap
     */
    private HashMap<String, String> mTargets;

    /**
     * URLが無効（403）だったファイル名
     */
    private List<String> mUrlInvalid;

    /**
     * ダウンロード結果の通知受け取り用インターフェース
     */
    private DownloadMagazineCoversListener mListener;


    /**
     * コンストラクタ
     *
     * @param targets  URLのHashMap
     * @param listener リスナー
     */
    public DownloadMagazineCoversTask(final HashMap<String, String> targets, DownloadMagazineCoversListener listener) {
        mTargets = targets;
        mListener = listener;
        // Starts empty for each task; names are added on the background thread and read in
        // onPostExecute, which AsyncTask runs after doInBackground finishes.
        mUrlInvalid = new ArrayList<>();
    }

    @Override
    protected final Integer doInBackground(String... params) {
        mSavePath = params[0];

        int count = 0;

        mkdirs();

        LOGGER.d("download file count: ", mTargets.size());
        // Keys are file names and values are URLs, so saveFiles receives the value first.
        for (String key : mTargets.keySet()) {
            try {
                LOGGER.d("download url : ", mTargets.get(key));
                LOGGER.d("download file : ", key);
                saveFiles(mTargets.get(key), key);
                count++;
            } catch (AppException e) {
                // A 403 or a failed download throws. Only a 403 adds the name to mUrlInvalid, so
                // onFailed may also get an empty list.
                mException = e;
                // Deletes by name inside mSavePath, the same file File(mSavePath, fileName) wrote
                // to.
                deleteFile(key);
            }
        }

        return count;
    }

    /**
     * バックグランド処理完了後処理
     *
     * @param integer バックグランドの処理完了後の戻り値の型
     */
    @Override
    protected final void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        if (!CommonUtils.isNull(mException)) {
            // mException is the last failure only; earlier ones were replaced.
            mListener.onFailed(mUrlInvalid, mException);
        } else {
            mListener.onSuccess();
        }
    }

    /**
     * 画像を保存します
     *
     * @param url      url
     * @param fileName ファイル名
     * @throws AppException URLが無効（403）だった場合、またはダウンロードに失敗した場合
     */
    private void saveFiles(final String url, final String fileName) throws AppException {
        HttpURLConnection urlConnection = null;

        try {
            // Each value is used as a full URL; nothing is put in front of it.
            URL url_ = new URL(url);

            //通信先への接続を開く
            urlConnection = (HttpURLConnection) url_.openConnection();

            // GETリクエスト
            urlConnection.setRequestMethod("GET");

            //リクエストのための接続
            urlConnection.connect();

            //レスポンスコードが400未満のとき
            if (urlConnection.getResponseCode() < 400) {
                //通信先に接続するためのストリームを取得
                //ファイルから出力する準備
                File imgFile = new File(mSavePath, fileName);
                // Both streams close before finally disconnects; an interrupted body leaves a
                // partial file for the caller to delete.
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(imgFile)) {

                    //inputstreamのバイナリを読み込む
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = inputStream.read(buffer)) != -1) {
                        //ファイル出力
                        outputStream.write(buffer, 0, len);
                    }
                }
            } else {
                // Only 403 throws here; any other status of 400 or more returns without writing a
                // file or throwing.
                if (urlConnection.getResponseCode() == 403) {
                    mUrlInvalid.add(fileName);
                    throw new AppException(ErrorCode.E060901);
                }
            }
        } catch (IOException e) {
            // A failed download is reported like a refused one, so its partial file is deleted.
            e.printStackTrace();
            // Same error code as a 403, but the cause is attached and the name is not added to
            // mUrlInvalid.
            throw new AppException(ErrorCode.E060901, e);
        } finally {
            if (!CommonUtils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * 指定したファイルを削除する
     *
     * @param fileName ファイル名
     */
    private void deleteFile(final String fileName) {
        File file = new File(getSaveFilePath(fileName));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * マガジンファイルをダウンロードするディレクトリを作成する。
     */
    private void mkdirs() {
        File file = new File(mSavePath);
        file.mkdirs();
    }

    /**
     * 保存先ディレクトリ内のファイルのフルパスを取得する。
     *
     * @param fileName ファイル名
     * @return ファイルのフルパス
     */
    private String getSaveFilePath(final String fileName) {
        // Example: "/data/covers" and "c1.jpg" give "/data/covers/c1.jpg".
        return new StringBuilder(mSavePath).append("/").append(fileName).toString();
    }

    /**
     * ダウンロード結果通知受け取り用インターフェース
     */
    public interface DownloadMagazineCoversListener {
        void onSuccess();

        /**
         * list holds the names refused with 403, and exception is the last failure.
         */
        void onFailed(List<String> list, BaseAppException exception);
    }
}
