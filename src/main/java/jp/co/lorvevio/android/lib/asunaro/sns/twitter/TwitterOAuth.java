/*
 * Runs Twitter's OAuth login in two background steps that must be called in order within one
 * process. getOAuthUrl first checks that no access token is saved. It then builds a Twitter
 * client, asks it for a request token bound to the callback URI, and hands the authorization URL
 * to the listener; the client and token stay in static fields. When the app is reopened with the
 * callback URI, startAuthorize reads the oauth_verifier from that URI and exchanges it, with the
 * saved request token, for an access token that TwitterUtil stores. Both tasks pass errors through
 * one static exception field that onPostExecute reads on the main thread.
 */
package jp.co.lorvevio.android.lib.asunaro.sns.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import jp.co.lorvevio.android.lib.asunaro.R;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter OAuthを行う.
 */
public final class TwitterOAuth {

    /**
     * コンストラクタ. 使用不可とする.
     */
    private TwitterOAuth() {
    }

    /** Twitter4J Instance. */
    private static Twitter mTwitter;
    /** Request Token. */
    private static RequestToken mToken;
    /** 例外情報. */
    private static Exception mException;

    /**
     * OAuthに必要となるURLを取得する.
     * ユーザによるアプリ承認のためのTwitter画面表示用のURLを取得する。 URL取得後、 startAuthorizeを実行すること。
     * @param context Context
     * @param listener OnUrlTaskCallbackListener
     * @param callbackActionName OAuthで連携指定するActionName
     * @return ログイン済ならfalseを返す。未ログインの場合はtrueを返し取得処理を開始する。
     */
    public static boolean getOAuthUrl(Context context, OnUrlTaskCallbackListener listener, String callbackActionName) {
        // 既にログイン状態なら何もしない
        if (TwitterUtil.isLoginTwitter(context)) {
            // A stored access token for the configured app id counts as logged in, so no URL is
            // fetched and the listener is not called.
            return false;
        }
        // This only starts the task; the URL arrives later through the listener, so true here
        // means the fetch has started, not that it succeeded.
        execGetUrlTask(context, listener, callbackActionName);
        return true;
    }

    /**
     * Userを認証する.
     * getOAuthURLで承認を行った後、ここで認証処理を行う。 TwitterAPIを扱う前に実行すること。
     * @param context Context
     * @param intent
     * @param listener
     * @param callbackActionName OAuthで連携指定するActionName
     * @return 認証処理を開始した場合はtrue、それ以外はfalse
     */
    public static boolean startAuthorize(Context context, Intent intent, OnOAuthTaskCallbackListener listener,
                                         String callbackActionName) {

        // OAuthの null チェック
        if (intent == null || intent.getData() == null) {
            // Without data the intent cannot be the OAuth redirect, so no task starts and the
            // listener is not called.
            return false;
        }

        // Uriの先頭が一致しなければ何もしない
        if (!intent.getData().toString().startsWith(callbackActionName)) {
            return false;
        }

        // The task relies on mTwitter and mToken, which the earlier getOAuthUrl task left in the
        // static fields.
        execOAuthTask(context, intent, listener);
        return true;
    }

    /**
     * OAuth認証処理に必要なURLの取得を行う.
     * @param context
     * @param listener
     * @param callbackActionName
     */
    private static void execGetUrlTask(Context context, OnUrlTaskCallbackListener listener, String callbackActionName) {
        // doInBackground runs off the main thread, while onPostExecute and onCancelled run on the
        // main thread, so listener callbacks may touch the UI.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // OAuthToKen取得
                    mTwitter = TwitterUtil.getTwitterInstance(context);

                    // コールバックURLを設定
                    mToken = mTwitter.getOAuthRequestToken(callbackActionName);

                    // A missing request token becomes a NullPointerException with a localized
                    // message, so the caller learns of it through onExceptionOccurred rather than
                    // from a bare null URL.
                    if (CommonUtils.isNull(mToken)) {
                        mException = new NullPointerException(
                                context.getString(R.string.asunaroTw01_E0001));
                        return null;
                    }
                    // [承認]画面表示用のURLを取得
                    return mToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    // The exception is kept in the shared static field for onPostExecute;
                    // TwitterException is caught on its own so the caller can receive its API
                    // error code.
                    mException = e;
                    return null;
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String url) {
                if (listener != null) {
                    // A null or empty URL counts as failure, and the callback depends only on the
                    // type of the stored exception: TwitterException goes to onFailed with its
                    // error code, and anything else, including the NullPointerException from the
                    // token check, goes to onExceptionOccurred.
                    if (CommonUtils.isEmpty(url)) {
                        if (mException instanceof TwitterException) {
                            TwitterException te = (TwitterException) mException;
                            listener.onFailed(te.getErrorCode(), te);
                        } else {
                            listener.onExceptionOccurred(mException);
                        }
                    } else {
                        listener.onSuccessful(url);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                if (listener != null) {
                    listener.onCancelled();
                }
            }
        }.execute();
    }

    /**
     * OAuth認証処理に必要なAccessTokenの取得を行う.
     *
     * @param context
     * @param intent
     * @param listener
     */
    private static void execOAuthTask(Context context, Intent intent, OnOAuthTaskCallbackListener listener) {
        Uri uri = intent.getData();
        // getQueryParameter returns null when the redirect carries no oauth_verifier; the value is
        // passed to the task unchanged and reaches getOAuthAccessToken as params[0].
        String verifier = uri.getQueryParameter("oauth_verifier");

        new AsyncTask<String, Void, AccessToken>() {
            @Override
            protected AccessToken doInBackground(String... params) {
                try {
                    // If getOAuthUrl did not run first in this process, or its task failed before
                    // setting a token, no request token exists and the exchange is skipped with
                    // the same localized NullPointerException.
                    if (CommonUtils.isNull(mToken)) {
                        mException = new NullPointerException(
                                context.getString(R.string.asunaroTw01_E0001));
                        return null;
                    }
                    // OAuth認証処理
                    return mTwitter.getOAuthAccessToken(mToken, params[0]);
                } catch (TwitterException e) {
                    mException = e;
                    return null;
                } catch (Exception e) {
                    mException = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                // The token is saved before the listener check, so it is stored even with a null
                // listener.
                if (accessToken != null) {
                    successOAuth(context, accessToken);
                }
                if (listener != null) {
                    if (accessToken != null) {
                        // By this point successOAuth has already written the token through
                        // SharedPreferences.apply, which updates the in-memory preferences at
                        // once, so isLoginTwitter reads true inside this callback.
                        listener.onSuccessful();
                    } else {
                        if (mException instanceof TwitterException) {
                            TwitterException te = (TwitterException) mException;
                            listener.onFailed(te.getErrorCode(), te);
                        } else {
                            listener.onExceptionOccurred(mException);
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
        }.execute(verifier);
    }

    /**
     * OAuth成功時の処理を行う.
     * @param context
     * @param accessToken
     */
    private static void successOAuth(Context context, AccessToken accessToken) {
        // The token is saved under the preference file for the configured app id, the same key
        // that isLoginTwitter and TwitterPost.tweet later read.
        TwitterUtil.storeAccessToken(context, TwitterUtil.getTwitterAppId(context), accessToken);
    }

    /**
     * OAuthToken取得処理のコールバックリスナ.
     */
    public interface OnUrlTaskCallbackListener {
        /**
         * 取得に成功した場合.
         * @param url 取得したURL
         */
        void onSuccessful(String url);
        /**
         * 取得に失敗した場合.
         * @param code TwitterAPIエラーコード
         * @param exception 発生したException
         */
        void onFailed(int code, TwitterException exception);

        /**
         * URLの取得処理中に不明なExceptionが発生した場合.
         * @param exception 発生したException
         */
        void onExceptionOccurred(Exception exception);

        /**
         * 取得処理中にキャンセルされた場合.
         */
        void onCancelled();
    }

    /**
     * Twitter OAuth処理のコールバックリスナ.
     */
    public interface OnOAuthTaskCallbackListener {
        /**
         * OAuthに成功した場合.
         */
        void onSuccessful();
        /**
         * OAuthに失敗した場合.
         * @param code TwitterAPIエラーコード
         * @param exception 発生したException
         */
        void onFailed(int code, TwitterException exception);
        /**
         * OAuth処理中に不明なExceptionが発生した場合.
         * @param exception 発生したException
         */
        void onExceptionOccurred(Exception exception);
        /**
         * 取得処理中にキャンセルされた場合.
         */
        void onCancelled();
    }
}
