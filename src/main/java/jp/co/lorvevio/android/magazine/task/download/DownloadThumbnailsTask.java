/*
 * Downloads a set of thumbnails whose map pairs each source URL with a destination file path,
 * copying each response body byte for byte into that file. The constructor takes a snapshot of the
 * map's keys in insertion order. doInBackground creates the directory given as its first argument
 * and then calls saveFile for each index. A failed download does not stop the loop; only the last
 * AppException is kept. onPostExecute reports that exception through onFailed, or calls onSuccess
 * with null when every download succeeded.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * フォント一覧のサムネイル画像ダウンロードタスク
 * 
 */
public class DownloadThumbnailsTask extends AsyncTask<String, Void, Integer> {

    // ログ
    private static final Logger LOGGER = Logger.getLogger(DownloadThumbnailsTask.class, false);

    /**
     * 画像取得先URLのリスト
     * */
    private String[] mKeys;

    /**
     * 画像取得先URLとサムネイル保存先のパス
     * */
    private LinkedHashMap<String, String> mTargets;

    /**
     * 画像の保存先
     * */
    private String mSavePath;

    /**
     * エラー内容
     * */
    private BaseAppException mException = null;

    /**
     * リスナー
     */
    private EventListener<Void> mListener;

    /**
     * コンストラクタ
     * 
     * @param targets
     *            画像取得先URLと保存先パスの対応
     * @param listener
     *            リスナー
     * 
     * */
    public DownloadThumbnailsTask(LinkedHashMap<String, String> targets,
            EventListener<Void> listener) {

        mTargets = targets;
        // Snapshot of the keys in the LinkedHashMap's insertion order, so the index passed to
        // saveFile reaches entries in the order they were added.
        mKeys = mTargets.keySet().toArray(new String[mTargets.size()]);
        mListener = listener;
    }

    /** {@inheritDoc} **/
    @Override
    protected Integer doInBackground(String... path) {

        // 保存先ディレクトリを設定
        mSavePath = path[0];

        // Only the directory named by path[0] is created; the destination paths in the map are
        // used as they are.
        mkdirs();

        LOGGER.d("download file count: ", mTargets.size());

        int rtnCode = 0;

        // エラーが発生しても残りのダウンロードを続ける
        for (int ii = 0; ii < mTargets.size(); ii++) {
            try {
                saveFile(ii);
            } catch (AppException e) {
                // A later failure replaces an earlier one, so only the last error reaches
                // onFailed, and the remaining entries are still downloaded.
                mException = e;
            }

            // Counts every entry, failed or not, so the result always equals the map size.
            rtnCode++;
        }

        return rtnCode;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected final void onPostExecute(final Integer result) {
        super.onPostExecute(result);

        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else {
            // Reports success with no payload, since the files are already at the paths the caller
            // supplied.
            mListener.onSuccess(null);
        }

    }

    /**
     * 指定フォントのサムネイル画像を保存する
     * 
     * @param index
     *            フォント配列のインデックス
     * @throws AppException
     *             ファイルダウンロードに失敗した場合
     * 
     */
    private void saveFile(final int index) throws AppException {
        String key = mKeys[index];
        // The key is the URL and the value is the destination path for the same entry.
        String path = mTargets.get(key);
        LOGGER.d("get font thumbnail url : ", key);
        StringBuilder sb = new StringBuilder(key);
        HttpURLConnection urlConnection = null;

        try {

            URL imgUrl = new URL(sb.toString());

            urlConnection = (HttpURLConnection) imgUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            int statusCode = urlConnection.getResponseCode();

            if (statusCode < 400) {
                // The map value is used as the full file path; mSavePath only decides which
                // directory is created. If this path's parent is missing, opening the stream fails
                // with an IOException that is reported as E061201.
                File file = new File(path);

                // 画像をダウンロード
                try (InputStream is = urlConnection.getInputStream();
                     FileOutputStream fileout = new FileOutputStream(file)) {
                    // 1024バイトずつ書き込み
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies the raw response body as received, with no decoding, in chunks of up
                    // to 1024 bytes; try-with-resources closes both streams even if a read or
                    // write fails.
                    while ((len = is.read(buffer)) != -1) {
                        fileout.write(buffer, 0, len);
                    }
                }

            } else {
                // 通信エラー
                throw new AppException(ErrorCode.E061201);

            }

        } catch (IOException e) {
            // An IOException is reported as a communication error.
            e.printStackTrace();
            throw new AppException(ErrorCode.E061201);
        } finally {

            // The connection is only disconnected if it was opened, because the URL constructor
            // can fail first.
            if (!CommonUtils.isNull(urlConnection)) {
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
