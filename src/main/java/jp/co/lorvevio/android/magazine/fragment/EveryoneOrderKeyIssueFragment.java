/*
 * Lets the user publish a saved order with an author name and an optional comment, and asks the
 * server for a shareable key. The one layout holds two containers: container_0 has the cover, a
 * notice, the input boxes and the post button, and container_1 has the issued key, its expiry and
 * the share, copy and back buttons. The flow runs as follows: post tap, keyboard closed, name
 * checked, then the confirm dialog, whose text-building step writes the name and comment into
 * mInfo. On OK, issueKey sends them, checks the response and swaps to container_1. Results, errors
 * and analytics go to the host through EveryoneOrderKeyIssueListener.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.Date;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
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
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * エブリワンキー発行画面
 */
public class EveryoneOrderKeyIssueFragment extends Fragment {

    /*
     * constants.
     */
    private static final Logger LOGGER = Logger.getLogger(EveryoneOrderKeyIssueFragment.class, false);

    /** 引数のkey:保存情報からの情報 */
    private static final String ARG_RE_ORDER_INFO = "arg_re_order_info";

    /** タイムアウト時間（ミリ秒） */
    protected static final int TIMEOUT_MS = 30000;

    /*
     * variables.
     */
    /** リスナ */
    private EveryoneOrderKeyIssueFragment.EveryoneOrderKeyIssueListener mListener;

    /** 保存情報。 */
    private ReOrderInfo mInfo;

    /** 画像読み込みクラス */
    private ImageLoader mImageLoader;

    /** プレースホルダー */
    private Bitmap mPlaceHolder;

    /** 完了フラグ */
    private boolean mIsFinish = false;

    /**
     * constructor.
     */
    public EveryoneOrderKeyIssueFragment() {
    }

    /**
     * @param info 保存済履歴
     * @return fragment
     */
    public static EveryoneOrderKeyIssueFragment newInstance(ReOrderInfo info) {
        // Creating through newInstance keeps the record in the arguments bundle, which survives
        // fragment recreation.
        EveryoneOrderKeyIssueFragment fragment = new EveryoneOrderKeyIssueFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_RE_ORDER_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader is used only in getCover's fallback, which fetches the cover from the server
        // when no local file exists.
        mImageLoader = ImageLoaderFactory.defaultImageLoader(getActivity());

        return inflater.inflate(R.layout.everyone_order_key_issue, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getData must run before setBeforeLayout, because getCover reads both mInfo and
        // mPlaceHolder.
        getData();

        setBeforeLayout();
    }

    /**
     * 初期データ取得
     */
    private void getData() {
        // 表示対象データの取得
        mInfo = (ReOrderInfo) getArguments().getSerializable(ARG_RE_ORDER_INFO);
        // The placeholder is decoded once here and passed to the local-file loader to show while
        // the saved cover decodes.
        mPlaceHolder = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.preparation_cover);
    }

    /**
     * レイアウト設定1
     */
    private void setBeforeLayout() {

        // 一回目画面の表示
        getView().findViewById(R.id.everyone_order_key_issue_container_0).setVisibility(View.VISIBLE);
        // The screen always starts on the input container; only setAfterLayout shows the key
        // container.
        getView().findViewById(R.id.everyone_order_key_issue_container_1).setVisibility(View.GONE);

        // 表紙
        final ImageView coverImageView = (ImageView) getView().findViewById(R.id.everyone_order_key_issue_img);

        // 投稿するボタン
        final Button button = (Button) getView().findViewById(R.id.everyone_order_key_issue_button);

        // 注意事項
        TextView textView = (TextView) getView().findViewById(R.id.everyone_order_key_issue_attention_0);
        // Without LinkMovementMethod, links in the HTML text would show but would not respond to
        // taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The URL string is first formatted into the notice resource, and the result is then
        // parsed as HTML.
        textView.setText(Html.fromHtml(getString(R.string.S4172, getString(R.string.magsinc_jp_re_order_url))));

        // サムネイル取得
        getCover(coverImageView);

        // 投稿ボタン
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 投稿する際に、ソフトキーボードを閉じる
                closeSoftwareKeyboard();

                // 入力チェック
                if (checkAuthorName()) {
                    // 公開確認ダイアログ
                    showConfirmDialog();
                } else {
                    // 入力チェックエラー
                    alertInputAuthorNameDialog();
                }
            }
        });
    }

    /**
     * レイアウト設定2
     */
    private void setAfterLayout(final Date expireDate, String key) {

        // 二回目画面の表示
        getView().findViewById(R.id.everyone_order_key_issue_container_0).setVisibility(View.GONE);
        // The input container is hidden here, so after success the user cannot post again from
        // this screen.
        getView().findViewById(R.id.everyone_order_key_issue_container_1).setVisibility(View.VISIBLE);

        // 注意事項
        TextView textView = (TextView) getView().findViewById(R.id.everyone_order_key_issue_attention_1);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // This notice is built the same way as the first one, from a different string resource.
        textView.setText(Html.fromHtml(getString(R.string.S4135, getString(R.string.magsinc_jp_re_order_url))));

        // 発行されたKey
        TextView issuedKeyView = (TextView) getView().findViewById(R.id.everyone_order_key_issue_issued_key);

        // 有効期限
        TextView expireDateView = (TextView) getView().findViewById(R.id.everyone_order_key_issue_expire_date);

        // 共有ボタン
        final Button shareButton = (Button) getView().findViewById(R.id.everyone_order_key_issue_button_share);

        // コピーボタン
        Button copyButton = (Button) getView().findViewById(R.id.everyone_order_key_issue_button_copy);

        // 元の注文に戻るボタン
        Button backButton = (Button) getView().findViewById(R.id.everyone_order_key_issue_button_back);

        // Key
        issuedKeyView.setText(key);

        // 有効期限
        expireDateView.setText(AsunaroDateUtis.getLocalFormattedDateString(expireDate, getString(R.string.order_history_browse_date_format)));

        // 共有ボタン
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends the tracking event first, then the fire event, then the key and
                // expiry captured from the response.
                mListener.onEveryoneOrderKeyIssueTracking(Category.CATEGORY_RE_ORDER_KEY_ISSUE, Action.SHARE, "-");
                mListener.onEveryoneOrderKeyIssueFire(Category.CATEGORY_RE_ORDER_KEY_ISSUE, Action.SHARE);
                mListener.onSelectedShareKey(key, expireDate);
            }
        });

        // コピーボタン
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copy follows the same order as share, but passes only the key.
                mListener.onEveryoneOrderKeyIssueTracking(Category.CATEGORY_RE_ORDER_KEY_ISSUE, Action.COPY, "-");
                mListener.onEveryoneOrderKeyIssueFire(Category.CATEGORY_RE_ORDER_KEY_ISSUE, Action.COPY);
                mListener.onSelectedCopyKey(key);
            }
        });

        // 元の注文に戻るボタン
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mInfo now carries the name and comment that getConfirmText wrote into it.
                mListener.onEveryoneOrderKeyIssueTracking(Category.CATEGORY_RE_ORDER_KEY_ISSUE, Action.MOVE_TO_BACK, "-");
                mListener.onSelectedBack(mInfo);
            }
        });

    }

    /**
     * 投稿する際に、ソフトキーボードを閉じる
     */
    private void closeSoftwareKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(getView().findViewById(R.id.everyone_order_key_issue_container_0).getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 入力チェック（名前）
     * @return true:正常、false:エラー
     */
    private boolean checkAuthorName() {
        // Both checks must pass: the raw text, and the same text after AppUtil.deleteNewLine
        // removes its new lines.
        String str = ((EditText) getView().findViewById(R.id.everyone_order_key_issue_box)).getText().toString();
        // The name is read again from the box here, so this check uses the latest input and not
        // the value in mInfo.
        return ValidateUtil.checkRequiredValidate(str) && ValidateUtil.checkRequiredValidate(AppUtil.deleteNewLine(str));
    }

    /**
     * 公開確認ダイアログ表示
     */
    private void showConfirmDialog() {
        // Only the positive button goes on to issue a key; Cancel just closes the dialog and
        // leaves the input as it was.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(getConfirmText())
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The issue event is tracked before issueKey, even when the network check
                        // then stops the request.
                        mListener.onEveryoneOrderKeyIssueTracking(Category.CATEGORY_RE_ORDER_KEY_ISSUE, Action.ISSUE_EVERYONE_ORDER_KEY, "-");
                        // キー発行
                        issueKey();
                    }
                })
                .negativeText(R.string.Cancel)
                .show();
    }

    /**
     * エブリワンの公開確認ダイアログに出す文言を生成します。
     * <p>
     * ※ コメントが未入力の場合は、空文字が渡されます。
     * @return エブリワンの公開確認ダイアログに出す文言
     */
    private String getConfirmText() {
        // New lines in the name become spaces, so the value shown in the dialog is the same value
        // sent to the server.
        String authorName = AppUtil.replaceNewLineToSpace(((EditText) getView().findViewById(R.id.everyone_order_key_issue_box)).getText().toString());

        // Building the dialog text also updates mInfo, and issueKey later reads the name and
        // comment from there, so this must run first.
        mInfo.setAuthorName(authorName);

        String authorComment;
        EditText commentEditText = (EditText) getView().findViewById(R.id.everyone_order_key_issue_comment_box);
        // A null or empty comment is stored as "", so neither the dialog text nor the request
        // parameter gets a null.
        if (CommonUtils.isNull(commentEditText.getText()) || CommonUtils.isEmpty(commentEditText.getText().toString())) {
            authorComment = "";
        } else {
            authorComment = commentEditText.getText().toString();
        }

        mInfo.setAuthorComment(authorComment);

        // The string resource takes the name and the comment as its two format arguments.
        return getString(R.string.S4109, authorName, authorComment);
    }

    /**
     * 名前入力チェックエラーダイアログの表示
     */
    private void alertInputAuthorNameDialog() {
        // This dialog is the only feedback for a failed check; nothing is sent.
        showInfoDialog(getString(R.string.S4110));
    }

    /**
     * 表紙画像取得
     */
    private void getCover(ImageView imageView) {

        // 取得するパス
        String path = OrderUtil.getSaveHistoryCoverDirPath(getContext()).getPath() + "/" + mInfo.getPrintBookId();

        // ローカルのサムネイルの存在チェック
        if (checkFile(path)) {
            // あれば読み込み
            FilePathBitmapWorkerTask.loadBitmapAsync(getContext(), path, imageView, mPlaceHolder, null);
        } else {
            // 無ければサーバーから取得
            if (CommonUtils.isEmpty(mInfo.getCoverUrl())) {
                // If there is no local file and no cover URL either, nothing is loaded into the
                // view.
                return;
            }

            int defaultImageId = R.drawable.preparation_cover;
            // The same drawable serves as both the loading image and the error image.
            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView, defaultImageId, defaultImageId);

            // A view that is not laid out yet passes a size of 0, and Volley then decodes the
            // image without scaling it down.
            mImageLoader.get(mInfo.getCoverUrl(), listener, imageView.getWidth(), imageView.getHeight());
        }
    }

    /**
     * ファイルの存在チェック<br>
     * @param path ファイルパス
     * @return 存在すればtrue、無ければfalseを返す
     */
    private boolean checkFile(String path) {
        if (CommonUtils.isEmpty(path)) {
            // An empty path counts as a missing file.
            return false;
        }
        File file = new File(path);
        // A directory at this path also counts as missing.
        return (file.exists() && file.isFile() ) ? true : false;
    }

    /**
     * キー発行処理
     */
    private void issueKey() {
        // The connection check comes before the progress dialog, so going offline only shows a
        // dialog and makes no request.
        if (!NetworkUtils.isConnected(getContext())) {
            showInfoDialog(getString(R.string.NetworkErr));
            return;
        }

        // URL
        String url = ServerUriFactory.getString(AppSettings.getString(getContext(), R.string.root_uri_key),
                AppSettings.getString(getContext(), R.string.api_get_public_order_key));

        // パラメータ
        Map<String, String> data = AppUtil.buildMagazineApiParameterMap(getContext());
        // The original print id, author name and comment are sent under parameter names read from
        // the app settings.
        data.put(AppSettings.getString(getContext(), R.string.api_get_public_order_key_original_print_id_key),
                mInfo.getPrintBookId());
        data.put(AppSettings.getString(getContext(), R.string.api_get_public_order_key_author_name_key),
                mInfo.getAuthorName());
        data.put(AppSettings.getString(getContext(), R.string.api_get_public_order_key_author_comment_key),
                mInfo.getAuthorComment());

        // リクエストの作成
        JsonRequestExecutor executor = new JsonRequestExecutor();

        // Both callbacks dismiss the progress dialog, so it is closed on success and on failure
        // alike.
        final ProgressDialog progress = AppUtil.createProgressDialog(getActivity(), getString(R.string.S4111));
        progress.show();

        // The request is sent with .get(TIMEOUT_MS), which allows 30000 ms, that is 30 seconds.
        executor
                .url(url)
                .data(data)
                .listener(new JsonResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The dialog is closed before the isAdded check, so it is never left open.
                        progress.dismiss();
                        // A fragment that has left its screen has no listener or view to report to.
                        if (!isAdded()) {
                            return;
                        }

                        LOGGER.i("get re_order_key response", response);

                        try {
                            // A null or unsuccessful response ends here, and the host receives the
                            // error with isTransition false.
                            checkResponse(response);
                        } catch (AppException e) {
                            mListener.onEveryoneOrderKeyIssueException(R.string.ErrMsg, e, false);
                            return;
                        }

                        // The key and its expiry are read only after the response has passed
                        // checkResponse.
                        Date expireDate = convertResponseToExpireDate(response);
                        String key = convertResponseToKey(response);

                        // The flag is set before the layout swap, so isFinishIssueKey reports true
                        // from this point on.
                        mIsFinish = true;

                        // キー発行完了後の画面表示に変更
                        setAfterLayout(expireDate, key);
                   }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        if (!isAdded()) {
                            return;
                        }
                        // Transport and server errors are wrapped under one error code, with the
                        // Volley error as the cause.
                        mListener.onEveryoneOrderKeyIssueException(R.string.ErrMsg, new AppException(ErrorCode.E101701, error), false);
                    }

                })
                .get(TIMEOUT_MS);
    }

    /**
     * レスポンスの正常性検査を行います。
     *
     * @param response 取得したレスポンスデータ
     */
    private void checkResponse(JSONObject response) throws AppException {
        // jsonの空チェック
        if (CommonUtils.isNull(response)) {
            // Each failure case gets its own error code: this one for an empty response, the next
            // for a result that is not a success.
            throw new AppException(ErrorCode.E101702);
        }

        // 取得成功データが正常に取れているかの検査
        AsunaroResultNode result = AsunaroResultNode.of(getContext(), response);
        // AsunaroResultNode decides whether the response counts as a success.
        if (!result.isSuccess()) {
            throw new AppException(ErrorCode.E101703);
        }
    }

    /**
     * レスポンスから、key発行をした時の有効期限をDate型で取得します。
     *
     * @param response JSONからパースされたレスポンス
     * @return key発行をした時の有効期限
     */
    private Date convertResponseToExpireDate(JSONObject response) {
        String expireTimeKey = AppSettings.getString(getContext(), R.string.api_get_public_order_key_expire_time_key);

        try {
            // The value is a duration in seconds, not a timestamp; getLong throws JSONException if
            // the field is missing or not a number.
            long expireTimeDuration = response.getLong(expireTimeKey);

            // The expiry is counted from the device clock at the moment the response arrives: for
            // example, a value of 86400 gives 86400 × 1000 ms, which is 24 hours from now.
            return new Date(System.currentTimeMillis() + (expireTimeDuration * 1000));
        } catch (JSONException e) {
            // The checked JSONException is rethrown as an unchecked IllegalArgumentException,
            // which keeps the original as its cause.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * レスポンスから、発行されたkeyを取得します。
     *
     * @param response JSONからパースされたレスポンス
     * @return 発行されたkey
     */
    private String convertResponseToKey(JSONObject response) {
        String expireTimeKey = AppSettings.getString(getContext(), R.string.api_get_public_order_key_public_order_key_key);

        try {
            // The key is read as a string under a field name taken from the app settings.
            return response.getString(expireTimeKey);
        } catch (JSONException e) {
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * 公開処理が終わったかを取得します。
     * @return 公開処理が終わればtrue、終わっていなければfalse
     */
    public final boolean isFinishIssueKey() {
        // The flag starts false and is set only after a successful response; nothing here ever
        // resets it.
        return mIsFinish;
    }

    /**
     * ダイアログの表示
     * @param str 表示文字列
     */
    private void showInfoDialog(String str) {
        // This is a dialog with a single OK button that only closes it.
        new MaterialDialog.Builder(getActivity())
                .title(R.string.InfoDialogTitle)
                .content(str)
                .positiveText(R.string.OK)
                .show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails at attach time, not on the first callback.
        if (context instanceof EveryoneOrderKeyIssueFragment.EveryoneOrderKeyIssueListener) {
            mListener = (EveryoneOrderKeyIssueFragment.EveryoneOrderKeyIssueListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement EveryoneOrderKeyIssueListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the detached fragment from holding on to the activity.
        mListener = null;
    }

    /**
     * {@link FragmentActivity} must implement
     * this interface to receive events from {@link EveryoneOrderKeyIssueFragment}.
     */
    public interface EveryoneOrderKeyIssueListener {

        /**
         * 共有ボタンタップ
         * @param key 発行されたキー
         * @param expireDate 有効期限
         */
        void onSelectedShareKey(String key, Date expireDate);

        /**
         * コピーボタンタップ
         * @param key 発行されたキー
         */
        void onSelectedCopyKey(String key);

        /**
         * 元の注文に戻る
         * @param info 再注文情報
         */
        void onSelectedBack(ReOrderInfo info);

        /**
         * トラッキング
         * @param category カテゴリ
         * @param action アクション
         * @param label ラベル
         */
        void onEveryoneOrderKeyIssueTracking(Category category, Action action, String label);

        /**
         * イベント送信
         * @param category カテゴリ
         * @param action アクション
         */
        void onEveryoneOrderKeyIssueFire(Category category, Action action);

        /**
         * エラー処理
         *
         * @param messageId メッセージID
         * @param e 例外
         * @param isTransition 遷移フラグ
         */
        void onEveryoneOrderKeyIssueException(int messageId, BaseAppException e, boolean isTransition);
    }
}
