/*
 * Posts a tweet, optionally with one image file, on a background task, and only when an access
 * token is already saved for the configured Twitter app. tweet checks for the token and starts
 * execTweetTask. The task builds a status update, sends it with a client from TwitterUtil, and
 * returns a marker string on success or null on failure. onPostExecute then turns that result and
 * the stored exception into one listener call on the main thread.
 */
package jp.co.lorvevio.android.lib.asunaro.sns.twitter;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileNotFoundException;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Tweetを行う.
 */
public final class TwitterPost {

    /**
     * コンストラクタ. 使用不可とする.
     */
    private TwitterPost() {
    }

    /** 成功時の戻り値. */
    private static final String RESULT_OK = "result_ok";
    /** Twitterエラー発生時の戻り値. */
    private static final String RESULT_TWITTER_EXCEPTION = "result_twitter_exception";

    /**
     * Tweetの実行を行う.
     *
     * @param context Context
     * @param comment Tweet文字
     * @param filePath Tweet添付画像
     * @param listener コールバックリスナ
     * @return Tweet処理を開始した場合はtrue AccessTokenが無い場合はfalse
     */
    public static boolean tweet(Context context, String comment, String filePath, OnTweetTaskCallbackListener listener) {
        // When no token is saved nothing starts and the listener is never called, so false is the
        // caller's only sign that login is needed first.
        boolean result = false;
        if (TwitterUtil.hasAccessToken(context, TwitterUtil.getTwitterAppId(context))) {
            execTweetTask(context, comment, filePath, listener);
            result = true;
        }
        return result;
    }

    /**
     * @param context
     * @param filePath
     * @param comment
     * @param listener
     */
    private static void execTweetTask(Context context, String comment, final String filePath, OnTweetTaskCallbackListener listener) {
        // The exception here is an instance field of this task, unlike TwitterOAuth's static
        // field, so tweets running at the same time keep their errors apart.
        new AsyncTask<String, Void, String>() {
            /** 例外情報. */
            private Exception mException;

            @Override
            protected String doInBackground(String... params) {
                try {
                    // The comment reaches the task through execute and arrives here as params[0].
                    StatusUpdate status = new StatusUpdate(params[0]);
                    // A null or empty path posts text only. A path to a missing file fails before
                    // any network call and reaches the listener through onExceptionOccurred as a
                    // FileNotFoundException with a localized message.
                    if (!CommonUtils.isEmpty(filePath)) {
                        final File file = new File(filePath);
                        if (!file.exists()) { // 無ければエラーとする。
                            mException = new FileNotFoundException(context.getString(R.string.asunaroTw02_E0001));
                            return null;
                        }
                        status.media(file);
                    }
                    // This client carries the stored access token, because tweet checked that one
                    // exists before starting the task.
                    Twitter twitter = TwitterUtil.getTwitterInstance(context);
                    twitter.updateStatus(status);
                    return RESULT_OK;
                } catch (TwitterException e) {
                    mException = e;
                    return null;
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (listener != null) {
                    // A null result means failure: a TwitterException leads to onFailed with its
                    // API error code, and any other exception leads to onExceptionOccurred.
                    if (CommonUtils.isEmpty(result)) {
                        if (mException instanceof TwitterException) {
                            TwitterException te = (TwitterException) mException;
                            listener.onFailed(te.getErrorCode(), te);
                        } else {
                            listener.onExceptionOccurred(mException);
                        }
                    } else {
                        // Only the RESULT_OK marker counts as success.
                        if (RESULT_OK.equals(result)) {
                            listener.onSuccessful();
                        }
                    }
                }
            }

            @Override
            protected void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        }.execute(comment);

    }

    /**
     * Tweet処理のコールバックリスナ.
     */
    public interface OnTweetTaskCallbackListener {
        /**
         * Tweetに成功した場合.
         */
        void onSuccessful();
        /**
         * Tweetに失敗した場合.
         * @param code TwitterAPIエラーコード
         * @param exception 発生したException
         */
        void onFailed(int code, TwitterException exception);
        /**
         * Tweet処理中に不明なExceptionが発生した場合.
         * @param exception 発生したException
         */
        void onExceptionOccurred(Exception exception);

        /**
         * 取得処理中にキャンセルされた場合.
         */
        void onCancelled();
    }
}
