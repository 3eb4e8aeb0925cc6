/*
 * Saves and reads the Twitter OAuth access token in private SharedPreferences, and builds
 * twitter4j clients that carry it. Each token is kept as two strings, token and secret, in a
 * preference file named from PREF_NAME plus a numeric app id. The app id, consumer key and
 * consumer secret come from AppSettings. A client always gets the consumer pair, but gets the
 * access token only when both strings are saved, so the same client serves the OAuth flow before
 * login and API calls after it. The class also checks a tweet's validity with twitter-text and
 * trims it until it fits.
 */
package jp.co.lorvevio.android.lib.asunaro.sns.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.twitter.twittertext.TwitterTextParser;

import jp.co.lorvevio.android.lib.common.AppSettings;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Twitter関連共通ユーティリティ.
 *
 * TwitterInstanceの取得やAccessTokenの取得処理を行う.
 */
public final class TwitterUtil {

    /**
     * コンストラクタ. 使用不可とする.
     */
    private TwitterUtil() {
    }

    /** log event name. */
    private static final String TAG = "getTwitterInstance";

    private static final String TOKEN = "token";

    private static final String TOKEN_SECRET = "token_secret";

    private static final String PREF_NAME = "twitter_api_key";

    /**
     * Twitterのインスタンスを取得する.
     *
     * @param context
     * @param appId アプリId
     * @param consumerKey コンシューマーキー ConsumerKey
     * @param consumerSecret コンシューマーシークレッ consumerSecret
     * @return Twitterインスタンス
     */
    public static Twitter getTwitterInstance(Context context, int appId, String consumerKey, String consumerSecret) {
        Log.d(TAG, "getTwitterInstance");
        // A new client is built on each call, and here the consumer pair comes from the caller
        // rather than from AppSettings.
        Twitter twitter = new TwitterFactory().getInstance();
        // コンシューマ キーとシークレットをセットする。
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        // With no saved token the client holds only the consumer pair, which is enough for
        // TwitterOAuth to fetch a request token before login.
        if (hasAccessToken(context, appId)) {
            twitter.setOAuthAccessToken(loadAccessToken(context, appId));
        }
        return twitter;
    }

    /**
     * Twitterのインスタンスを取得する.
     *
     * @param context
     * @return Twitterインスタンス
     */
    public static Twitter getTwitterInstance(Context context) {
        Log.d(TAG, "getTwitterInstance");
        int appId =  getTwitterAppId(context);
        String consumerKey = getTwitterConsumerKey(context);
        String consumerSecret = getTwitterConsumerSecret(context);
        final Twitter twitter = new TwitterFactory().getInstance();
        // コンシューマ キーとシークレットをセットする。
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        // Same rule as the other overload: the access token is set only when both strings are
        // stored for the configured app id.
        if (hasAccessToken(context, appId)) {
            twitter.setOAuthAccessToken(loadAccessToken(context, appId));
        }
        return twitter;
    }

    /**
     * AccessTokenを保存する.
     * @param context
     * @param consumerId TwitterアプリID
     * @param accessToken AccessToken
     */
    public static void storeAccessToken(Context context, int consumerId, AccessToken accessToken) {
        Log.d(TAG, "storeAccessToken");
        // Token and secret are written in one edit so they are saved together; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(getPrefKey(context, consumerId), Context.MODE_PRIVATE)
            .edit()
            .putString(TOKEN, accessToken.getToken())
            .putString(TOKEN_SECRET, accessToken.getTokenSecret())
            .apply();
    }

    /**
     * AccessTokenを削除する.
     * @param context
     */
    public static void removeAccessToken(Context context) {
        Log.d(TAG, "storeAccessToken");
        // Both keys are removed, after which loadAccessToken returns null and isLoginTwitter
        // reports false.
        context.getSharedPreferences(getPrefKey(context, getTwitterAppId(context)), Context.MODE_PRIVATE)
            .edit()
            .remove(TOKEN)
            .remove(TOKEN_SECRET)
            .apply();
    }

    /**
     * 保存済みのidに基づいたaccessTokenの有無をチェック.
     * @param context
     * @param consumerId TwitterアプリID
     * @return AccessTokenがある場合はtrueを返す。
     */
    public static boolean hasAccessToken(Context context, int consumerId) {
        Log.d(TAG, "hasAccessToken");
        return loadAccessToken(context, consumerId) != null;
    }

    /**
     * 保存済みのidに基づいたaccessTokenの読出し.
     * @param context
     * @param consumerId TwitterアプリID
     * @return AccessToken
     */
    public static AccessToken loadAccessToken(Context context, int consumerId) {
        Log.d(TAG, "loadAccessToken");
        SharedPreferences sharedPref = context.getSharedPreferences(getPrefKey(context, consumerId),
                Context.MODE_PRIVATE);

        String token = sharedPref.getString(TOKEN, null);
        String secret = sharedPref.getString(TOKEN_SECRET, null);
        // A token is returned only when both strings are present; one string without the other
        // reads as no token at all.
        if (token != null && secret != null) {
            return new AccessToken(token, secret);
        } else {
            return null;
        }
    }

    /**
     * 認証に成功しているUserのスクリーン名を返す. 通信処理中の為、呼出し側でスレッド処理を行う.
     * @param context
     * @return スクリーン名
     * @throws TwitterException 認証失敗時の例外
     */
    public static String getUserScreenName(Context context) throws TwitterException {
        Twitter twitter = getTwitterInstance(context);
        return twitter.verifyCredentials().getScreenName();
    }

    /**
     * SharedPreferences用のキーを取得する.
     * @param context
     * @param consumerId TwitterアプリID
     * @return キーの構成
     */
    public static String getPrefKey(Context context, int consumerId) {
        Log.d(TAG, "getPrefKey");
        Log.d(TAG, "token key:" + PREF_NAME + Integer.toString(consumerId));
        // For app id 12 the preference file is named "twitter_api_key12".
        return PREF_NAME + Integer.toString(consumerId);
    }

    public static int getTwitterAppId(Context context) {
        // The setting must be a decimal integer string, otherwise Integer.parseInt throws
        // NumberFormatException to every caller that needs the app id, including isLoginTwitter
        // and TwitterPost.tweet.
        return Integer.parseInt(AppSettings.getString(context, "twitter_app_id"));
    }

    public static String getTwitterConsumerKey(Context context) {
        return AppSettings.getString(context, "twitter_consumer_key");
    }

    public static String getTwitterConsumerSecret(Context context) {
        return AppSettings.getString(context, "twitter_consumer_secret");
    }

    public static boolean isLoginTwitter(Context context) {
        final int appId = getTwitterAppId(context);
        return hasAccessToken(context, appId);
    }

    public static boolean isValidCount(String tweet) {
        // Validity follows twitter-text's weighted length rules rather than a plain character
        // count.
        return TwitterTextParser.parseTweet(tweet).isValid;
    }

    public static String getTrimMessage(String tweet) {
        String result = tweet;
        while (true) {
            // Each pass drops one char from the end and parses again, stopping at the first valid
            // text or at the empty string. For example, a text that becomes valid once its last
            // two chars are dropped takes two passes, and valid or empty input comes back
            // unchanged.
            if (!result.isEmpty() && !isValidCount(result)) {
                StringBuilder sb = new StringBuilder(result);
                sb.deleteCharAt(result.length() - 1);
                result = sb.toString();
            } else {
                break;
            }
        }
        return result;
    }
}
