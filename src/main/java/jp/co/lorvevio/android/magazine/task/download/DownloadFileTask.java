/*
 * Downloads one URL by HTTP GET to a fixed file path on a background thread and reports the result
 * to an EventListener on the main thread. doInBackground first creates the target directory, then
 * saveFile streams the response body into the file. A failure leaves mException set and the
 * partial file deleted. onPostExecute picks onFailed or onSuccess only from mException, and the
 * Integer result is always null.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;

/**
 * 指定したURLからファイルをダウンロードするためのタスク
 */
public class DownloadFileTask extends AsyncTask<String, Void, Integer> {

    private static final Logger LOGGER = Logger.getLogger(DownloadFileTask.class, false);

    private String mUrl;

    /**
     * Created by mkdirs before saving, so a file path inside it can be opened for writing.
     */
    private String mSaveDirPath;

    /**
     * Full path of the downloaded file; it is opened for writing and deleted again on failure.
     */
    private String mSavePath;

    /**
     * Set when the server answers with a status of 400 or more or the download fails. It decides
     * which listener method runs.
     */
    private BaseAppException mException = null;

    /**
     * ダウンロード結果の通知受け取り用インターフェース
     */
    private EventListener<Void> mListener;


    /**
     * コンストラクタ
     *
     * @param url       URL
     * @param saveDir   ダウンロード先ディレクトリ
     * @param savePath  ダウンロード先ファイルパス
     * @param listener  リスナー
     */
    public DownloadFileTask(final String url, final String saveDir, final String savePath, EventListener<Void> listener) {
        mUrl = url;
        mSaveDirPath = saveDir;
        mSavePath = savePath;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {

        // FileOutputStream cannot create missing parent folders, so the directory is made first;
        // mkdirs' result is ignored, so an existing directory is fine.
        mkdirs();

        try {
            saveFile();
        } catch (AppException e) {
            mException = e;
            // Removes whatever part of the body was written before the failure.
            deleteFile();
        }

        // onPostExecute does not read its argument, so no count is kept for this single file.
        return null;
    }

    /**
     * ファイルを保存します
     *
     * @return 保存成功の場合true、保存失敗の場合false
     * @throws AppException ダウンロード失敗した場合
     */
    private boolean saveFile() throws AppException {
        StringBuilder sb = new StringBuilder(mUrl);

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
                File imgFile = new File(mSavePath);
                // try-with-resources closes both streams before finally disconnects, even when a
                // read fails part way through the body.
                try (InputStream inputStream = urlConnection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(imgFile)) {

                    //inputstreamのバイナリを読み込む
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // read may return fewer than 1024 bytes, so only len bytes are written on each
                    // pass.
                    while ((len = inputStream.read(buffer)) != -1) {
                        //ファイル出力
                        outputStream.write(buffer, 0, len);
                    }
                }
            } else {
                throw new AppException(ErrorCode.E061101);
            }

            // Reached only after the whole body was copied; any status below 400 counts as
            // success.
            return true;
        } catch (IOException e) {
            // IOExceptions end here. They set mException and remove the partial file, so the
            // listener gets onFailed.
            e.printStackTrace();
            mException = new AppException(ErrorCode.E061101);
            deleteFile();
        } finally {
            // urlConnection stays null if the URL is malformed or openConnection throws, hence the
            // check.
            if (!CommonUtils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * バックグランド処理完了後処理
     *
     * @param integer バックグランドの処理完了後の戻り値の型
     */
    @Override
    protected final void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        // A non-null mException from either failure path routes to onFailed; onSuccess gets null
        // because the listener is typed Void.
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(null);
        }
    }

    /**
     * 指定したファイルを削除する
     */
    private void deleteFile() {
        File file = new File(mSavePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * マガジンファイルをダウンロードするディレクトリを作成する。
     */
    private void mkdirs() {
        File file = new File(mSaveDirPath);
        file.mkdirs();
    }

}
