/*
 * Downloads several files from one base URL into a directory given as the task's first parameter,
 * on a background thread, and reports through an EventListener. Each map entry pairs a path
 * appended to the base URL with the file name to save it under; the List constructor uses each
 * string as both. doInBackground makes the directory and calls saveFiles for each entry, deleting
 * that entry's file on failure and going on with the rest. onPostExecute calls onFailed if any
 * entry failed, passing only the last exception, and otherwise calls onSuccess.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;

/**
 * 指定したURLから複数のファイルをダウンロードするためのタスク
 */
public class DownloadFilesTask extends AsyncTask<String, Void, Integer> {
    private static final Logger LOGGER = Logger.getLogger(DownloadFilesTask.class, false);

    private String mSavePath;

    /**
     * Holds the last failure only; non-null after any failed entry.
     */
    private BaseAppException mException = null;

    /**
     * ダウンロード対象（URLに付加するパスと保存ファイル名）
     */
    private HashMap<String, String> mFileNames;

    /**
     * ダウンロード結果の通知受け取り用インターフェース
     */
    private EventListener<Void> mListener;

    private String mUrl;

    public DownloadFilesTask(final String url, final HashMap<String, String> fileNames, EventListener<Void> listener) {
        mUrl = url;
        mFileNames = fileNames;
        mListener = listener;
    }

    public DownloadFilesTask(final String url, final List<String> fileNames, EventListener<Void> listener) {
		/* mFileNamesがHashMap<String, String>なのでList<String>をHashMap<>に変換する */
        HashMap<String, String> map = new HashMap<>();
        // A duplicate name collapses into one map entry, so that file is downloaded once.
        for (String object : fileNames) {
            map.put(object, object);
        }

        mUrl = url;
        mFileNames = map;
        mListener = listener;
    }

    @Override
    protected final Integer doInBackground(String... params) {
        // The save directory arrives through execute, not the constructor, so mkdirs and
        // getSaveFilePath work only after this assignment.
        mSavePath = params[0];

        int count = 0;

        mkdirs();

        LOGGER.d("download file count: ", mFileNames.size());
        // HashMap iteration order is unspecified, so files are not fetched in the order they were
        // given.
        for (Map.Entry<String, String> entry : mFileNames.entrySet()) {
            try {
                LOGGER.d("download file : ", entry.getKey());
                saveFiles(entry.getKey(), entry.getValue());
                // count grows only when saveFiles returned without throwing; onPostExecute does
                // not look at it.
                count++;
            } catch (AppException e) {
                mException = e;
                // A status of 400 or more or an IOException reaches here. The file is removed by
                // name from mSavePath.
                deleteFile(entry.getValue());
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
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(null);
        }
    }

    /**
     * ファイルを保存します
     *
     * @param resUrl   URLに付加するパス
     * @param fileName 保存ファイル名
     * @throws AppException ダウンロード失敗した場合
     */
    private void saveFiles(final String resUrl, final String fileName) throws AppException {
        StringBuilder sb = new StringBuilder(mUrl).append(resUrl);

        LOGGER.d("download url : ", sb.toString());

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(sb.toString());

            //通信先への接続を開く
            urlConnection = (HttpURLConnection) url.openConnection();

            // GETリクエスト
            urlConnection.setRequestMethod("GET");

            //リクエストのための接続
            urlConnection.connect();

            //レスポンスコードが400未満のとき
            if (urlConnection.getResponseCode() < 400) {
                //通信先に接続するためのストリームを取得
                //ファイルから出力する準備
                File imgFile = new File(mSavePath, fileName);
                // Both streams close before finally disconnects; a read failure leaves a partial
                // file, which the caller deletes.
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
                // A status of 400 or more writes nothing and raises the same error code as an I/O
                // failure, so the listener cannot tell the two apart.
                throw new AppException(ErrorCode.E060701);
            }
        } catch (IOException e) {
            // IOExceptions are treated as failure, so count does not increase for that file.
            e.printStackTrace();
            // The IOException is only printed, not attached, so the listener sees the error code
            // alone.
            throw new AppException(ErrorCode.E060701);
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
        // Joining with "/" gives the same file as File(mSavePath, fileName) did when writing, so
        // the partial download is the one removed.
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
        // The result is ignored, so a directory that already exists causes no error.
        file.mkdirs();
    }

    /**
     * 保存先ディレクトリ内のファイルのフルパスを取得する。
     *
     * @param fileName ファイル名
     * @return ファイルのフルパス
     */
    private String getSaveFilePath(final String fileName) {
        // Example: "/data/covers" and "p1.jpg" give "/data/covers/p1.jpg".
        return new StringBuilder(mSavePath).append("/").append(fileName).toString();
    }
}
