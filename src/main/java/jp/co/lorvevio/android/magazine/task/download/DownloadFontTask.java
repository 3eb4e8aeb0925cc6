/*
 * Fetches the font files for a list of Font objects into the app's private files area on a
 * background thread, then reports which fonts ended up usable. doInBackground turns the fonts into
 * a URL list with getDLList: the regular file plus each bold, italic and bold-italic variant the
 * font has. saveFile then downloads each URL, naming the local file after the URL's last path
 * segment. Results for single URLs are not collected; onPostExecute instead asks each Font whether
 * its files now exist and passes that subset to onSuccess. mFonts is set from execute's first
 * argument and read again on the main thread.
 */
package jp.co.lorvevio.android.magazine.task.download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.vo.Font;

/**
 * フォントファイルをダウンロードするためのタスク
 */
public class DownloadFontTask extends AsyncTask<List<Font>, Void, Integer> {

    private static final Logger LOGGER = Logger.getLogger(DownloadFontTask.class, false);

    private Context mContext;

    private List<Font> mFonts;

    private BaseAppException mException = null;

    /**
     * ダウンロード結果の通知受け取り用インターフェース
     */
    private EventListener<List<Font>> mListener;


    /**
     * コンストラクタ
     *
     * @param context  Context
     * @param listener リスナー
     */
    public DownloadFontTask(Context context, EventListener<List<Font>> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(List<Font>... params) {

        int count = 0;

        // ダウンロードが必要なフォントファイルのURL一覧を取得
        mFonts = params[0];
        List<String> fontList = getDLList();

        for (int i = 0; i < fontList.size(); i++) {
            // saveFile's boolean is not checked, so count equals the number of URLs tried, not the
            // number saved.
            saveFile(fontList.get(i));
            count++;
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
            // Success is judged from the files on disk, so fonts saved by an earlier run also
            // count, and a font whose download failed is left out rather than reported.
            mListener.onSuccess(getSuccessFonts());
        }
    }

    /**
     * フォントファイルを保存します
     *
     * @param url フォントファイルのURL
     * @return 保存成功の場合true、保存失敗の場合false
     */
    private boolean saveFile(final String url) {

        LOGGER.d("font get url", url);

        StringBuilder sb = new StringBuilder(url);

        HttpURLConnection urlConnection = null;
        try {
            URL url_ = new URL(sb.toString());

            //通信先への接続を開く
            urlConnection = (HttpURLConnection) url_.openConnection();

            // GETリクエスト
            urlConnection.setRequestMethod("GET");

            //リクエストのための接続
            urlConnection.connect();

            //レスポンスコードが400未満のとき
            if (urlConnection.getResponseCode() < 400) {
                //通信先に接続するためのストリームを取得
                // Writes to the app's private files directory under the URL's last path segment. A
                // second URL with the same segment overwrites the first.
                try (InputStream inputStream = urlConnection.getInputStream();
                     BufferedOutputStream buffer = new BufferedOutputStream(mContext.openFileOutput(
                             getFileName(Uri.parse(url)), Context.MODE_PRIVATE))) {

                    // Reads one byte per call; the BufferedOutputStream batches the writes.
                    int check;
                    // After cancel(), the loop stops between two bytes and the partly written file
                    // is kept; AsyncTask then calls onCancelled instead of onPostExecute.
                    while ((check = inputStream.read()) != -1) {

                        //ダウンロードをキャンセルした場合のループ抜け
                        if (isCancelled()) break;

                        buffer.write(check);
                    }
                }
            } else {
                // A status of 400 or more writes nothing; the failure only shows up later as a
                // missing file in getSuccessFonts.
                LOGGER.d("urlConnection.getResponseCode()", urlConnection.getResponseCode());
                return false;
            }

            return true;
        } catch (IOException e) {
            // An I/O error is only printed; mException is left unchanged and the method returns
            // false.
            e.printStackTrace();
        } finally {
            if (!CommonUtils.isNull(urlConnection)) {
                urlConnection.disconnect();
            }
        }
        return false;
    }

    /**
     * マガジン情報からDLが必要なフォントファイルのURL一覧を取得する
     *
     * @return DLが必要なフォントファイルのURL一覧
     */
    private List<String> getDLList() {

        List<String> ret = new ArrayList<>();

        // 全てのフォント一覧を取得
        for (Font font : mFonts) {
            // The regular file is always requested, and variants only when the Font reports having
            // them; a font with bold and italic but no bold-italic yields three URLs.
            ret.add(font.getRegularUrl());
            if (font.hasBold()) ret.add(font.getBoldUrl());
            if (font.hasItalic()) ret.add(font.getItalicUrl());
            if (font.hasBoldItalic()) ret.add(font.getBoldItalicUrl());
        }

        return ret;
    }

    /**
     * 成功したフォントのリストを返す
     *
     * @return 成功したフォントのリスト
     */
    private List<Font> getSuccessFonts() {
        List<Font> ret = new ArrayList<>();
        for (Font font : mFonts) {
            if (font.hasFontFile(mContext)) ret.add(font);
        }
        return ret;
    }

    /**
     * URLからファイル名を取得
     *
     * @param uri ファイルURL
     * @return  ファイル名
     */
    private String getFileName(final Uri uri) {
        String str = uri.getSchemeSpecificPart();
        return str.substring(str.lastIndexOf("/") + 1);
    }

}
