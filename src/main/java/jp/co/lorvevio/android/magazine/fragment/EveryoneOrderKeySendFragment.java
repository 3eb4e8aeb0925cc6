/*
 * Lets the user enter an order key, checks the network and the input, sends the key to the server
 * as a GET request, and on success swaps the input container for a result container that names the
 * author and offers a next button. The host activity must implement the listener interface:
 * onAttach enforces this and onDetach clears it, so the response callbacks check for a null
 * listener before using it. Tracking calls go through the listener before the request starts.
 * Server and conversion failures go to the listener as an error code plus a message resource.
 * Network and input problems are shown here in a simple OK dialog.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;

import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

import org.json.JSONObject;

/**
 * みんなで注文 Fragment
 */
public class EveryoneOrderKeySendFragment extends Fragment {

    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(EveryoneOrderKeySendFragment.class, false);

    /** タイムアウト 30秒 */
    protected static final int TIMEOUT_MS = 30 * 1000;

    /** リスナー */
    private EveryoneOrderKeySendListener mListener;

    /**
     * インスタンス生成用
     * @return インスタンス
     */
    public static EveryoneOrderKeySendFragment newInstance() {
        return new EveryoneOrderKeySendFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.everyone_order_key_send, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // The before-send layout needs getView(), which is only available once onCreateView has
        // returned, so it is set up here.
        super.onActivityCreated(savedInstanceState);
        // 送信前layout
        setBeforeLayout();
    }

    /**
     * 送信前layout設定
     */
    private void setBeforeLayout() {
        // 送信前コンテナを表示する
        getView().findViewById(R.id.everyone_order_key_send_container_0).setVisibility(View.VISIBLE);
        // 送信後コンテナを表示しない
        getView().findViewById(R.id.everyone_order_key_send_container_1).setVisibility(View.GONE);

        // 送信ボタン押下リスナー
        getView().findViewById(R.id.everyone_order_key_send_button_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendButton();
            }
        });
    }

    /**
     * 送信ボタン 押下リスナー
     */
    private void onClickSendButton() {
        // ネットワークに接続されているか判定
        if (!NetworkUtils.isConnected(getContext())) {
            // The network is checked before the key is read, so an offline user sees the network
            // message even when the box is empty.
            showInfoDialog(getString(R.string.NetworkErr));
            return;
        }

        // 入力されたキーを取得する
        String key = getInputtedKey();

        // 必須チェック
        if (!checkInputKey(key)) {
            // When the required check fails, no tracking is recorded and no request is sent.
            showInfoDialog(getString(R.string.S4112));
            return;
        }

        // 送信ボタン押下トラッキング
        mListener.onEveryoneKeySendTracking(Category.CATEGORY_EVERYONE_ORDER_KEY_SEND,
                Action.SEND_EVERYONE_ORDER_KEY, "-");

        // 送信ボタン押下Fire
        mListener.onEveryoneKeySendFire(Category.CATEGORY_EVERYONE_ORDER_KEY_SEND,
                Action.SEND_EVERYONE_ORDER_KEY);
        // ソフトウェアキーボードを閉じる
        closeSoftwareKeyboard();
        // 送信
        sendKey(key);
    }

    /**
     * キーのチェック
     * @param key キー
     * @return 正常な場合はtrue
     */
    private boolean checkInputKey(String key) {
        // 必須チェック
        return ValidateUtil.checkRequiredValidate(key);
    }

    /**
     * EditText ボックスより、入力されたキーを取得する
     * @return キー
     */
    private String getInputtedKey() {
        // Reads whatever is currently in the key box, so the value sent is the text at the moment
        // the button is tapped.
        Editable editable = ((EditText) getView().findViewById(R.id.everyone_order_key_send_box)).getText();
        // A null Editable becomes an empty string, so deleteNewLine and the required check never
        // receive null.
        String tmpStr = CommonUtils.isNull(editable) ? "" : editable.toString();
        return AppUtil.deleteNewLine(tmpStr);
    }

    /**
     * ソフトウェアキーボードを閉じる
     */
    private void closeSoftwareKeyboard() {
        // InputMethodManagerを取得する
        InputMethodManager inputmethodmanager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // コンテナ要素からクローズする
        inputmethodmanager.hideSoftInputFromWindow(getView().findViewById(R.id.everyone_order_key_send_container_0).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * キー送信
     * @param key キー
     */
    private void sendKey(String key) {
        // uriを取得する
        String uri = ServerUriFactory.getString(AppSettings.getString(getContext(), R.string.root_uri_key), AppSettings.getString(getContext(), R.string.api_get_public_order_info));
        // パラメータ
        Map<String, String> param = AppUtil.buildMagazineApiParameterMap(getContext());
        // The key is added to the common API parameters under a parameter name read from settings,
        // so the request carries both.
        param.put(AppSettings.getString(getContext(), R.string.api_get_public_order_info_public_order_key), key);

        // リクエスト実行クラス
        JsonRequestExecutor executor = new JsonRequestExecutor();
        // ダイアログ生成
        final ProgressDialog dialog = AppUtil.createProgressDialog(getActivity(), getString(R.string.S4113));
        // The progress dialog is dismissed as the first step of both callbacks, so it closes
        // whether the request succeeds, fails or times out after 30 seconds.
        dialog.show();
        executor
            .url(uri).data(param)
            .listener(new JsonResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    // 成功時
                    dialog.dismiss();
                    // The request may finish after the fragment is detached or its view is
                    // destroyed. Returning here keeps setAfterLayout from calling getView() on
                    // null and keeps a cleared listener from being used.
                    if (mListener == null || getView() == null) {
                        return;
                    }
                    // レスポンス値のログ出力
                    LOGGER.i("get everyone_order_info response", response);

                    // A missing response body is reported as E101801 with the generic error
                    // message, and the layout is not changed.
                    if (CommonUtils.isNull(response)) {
                        // APIのレスポンス無しの場合
                        AppException ae = new AppException(ErrorCode.E101801);
                        mListener.onEveryoneKeySendException(R.string.ErrMsg, ae, false);
                        return;
                    }

                    ReOrderInfo info = null;
                    try {
                        // convertResponse throws both for an API-level failure (E101804) and for
                        // any AppException from ReOrderInfo.of2. Either way the listener receives
                        // E101802 with the original exception as its cause.
                        info = convertResponse(response);
                    } catch (AppException e) {
                        // レスポンス変換失敗時
                        AppException ae = new AppException(ErrorCode.E101802, e);
                        mListener.onEveryoneKeySendException(R.string.S4128, ae, false);
                        return;
                    }
                    // 送信後Layout設定
                    setAfterLayout(info);
                }
                @Override
                public void onErrorResponse(VolleyError error) {
                    // 失敗時
                    dialog.dismiss();
                    // Unlike onResponse, this path touches no views, so only the listener needs
                    // checking.
                    if (mListener == null) {
                        return;
                    }
                    // The Volley error is kept as the cause of E101803. Like the other failures,
                    // it is reported with isFinish false.
                    AppException ae = new AppException(ErrorCode.E101803, error);
                    mListener.onEveryoneKeySendException(R.string.ErrMsg, ae, false);
                }
            })
            .get(TIMEOUT_MS);
    }

    /**
     * レスポンスデータ変換
     * @param response レスポンス
     * @return 注文情報
     * @throws AppException
     */
    private ReOrderInfo convertResponse(JSONObject response) throws AppException {
        // The whole response is parsed into a result node first so its success flag can be checked
        // before any order data is read.
        AsunaroResultNode result = AsunaroResultNode.of(getContext(), response);

        // A response that arrives but reports failure is turned into E101804 here, and sendKey
        // wraps it again as E101802.
        if (!result.isSuccess()) {
            // APIのレスポンス失敗の場合
            AppException ae = new AppException(ErrorCode.E101804);
            throw ae;
        }

        // Reached only when the API reports success. Any AppException from of2 propagates to
        // sendKey in the same way as E101804.
        return ReOrderInfo.of2(getContext(), response);
    }

    /**
     * 送信後Layout設定
     * @param info 注文情報
     */
    private void setAfterLayout(final ReOrderInfo info) {
        // 送信前コンテナを表示しない
        getView().findViewById(R.id.everyone_order_key_send_container_0).setVisibility(View.GONE);
        // 送信後コンテナを表示する
        getView().findViewById(R.id.everyone_order_key_send_container_1).setVisibility(View.VISIBLE);

        TextView textview = (TextView) getView().findViewById(R.id.everyone_order_key_send_txt);
        // The author name from the converted order info is formatted into S4114 and shown in the
        // after-send container.
        textview.setText(getString(R.string.S4114, info.getAuthorName()));

        // 次へボタン押下リスナー
        getView().findViewById(R.id.everyone_order_key_send_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking is recorded before the order info is handed off. mListener is used
                // without a null check, so this relies on the fragment still being attached when
                // the button is tapped.
                mListener.onEveryoneKeySendTracking(Category.CATEGORY_EVERYONE_ORDER_KEY_SEND,
                        Action.MOVE_TO_EVERYONE_ORDER_DETAIL, "-");

                // The info captured from this response is what gets passed on. A later successful
                // send registers a new listener with its own info, replacing this one.
                mListener.onSuccessGetEveryoneOrderInfo(info);
            }
        });
    }

    /**
     * ダイアログ生成 OK
     * @param msg メッセージ
     */
    private void showInfoDialog(String msg) {
        // Needs a live activity, which holds on both call paths because they run from a button tap
        // on this fragment's view.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(msg)
                .positiveText(R.string.OK)
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so every later listener call can cast-free assume the
        // interface.
        if (context instanceof EveryoneOrderKeySendListener) {
            mListener = (EveryoneOrderKeySendListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement EveryoneOrderKeySendListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets in-flight response callbacks detect detachment and return
        // early.
        mListener = null;
    }

    /**
     * リスナーインタフェース
     */
    public interface EveryoneOrderKeySendListener {
        /**
         * Tracking
         * @param cat カテゴリ
         * @param act アクション
         * @param lab ラベル
         */
        void onEveryoneKeySendTracking(Category cat, Action act, String lab);

        /**
         * Fire Tracking
         * @param cat カテゴリ
         * @param act アクション
         */
        void onEveryoneKeySendFire(Category cat, Action act);

        /**
         * 取得成功
         * @param info みんなで注文情報
         */
        void onSuccessGetEveryoneOrderInfo(ReOrderInfo info);

        /**
         * アプリケーション例外処理
         * @param msgResId メッセージリソースID
         * @param ae アプリケーション例外
         * @param isFinish アプリケーション終了フラグ
         */
        void onEveryoneKeySendException(int msgResId, BaseAppException ae, boolean isFinish);
    }
}
