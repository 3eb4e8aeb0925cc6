/*
 * Fixed set of analytics category labels, each carrying the Japanese or English text that
 * AnalyticsReport sends as the category string of event and timing hits through getText().
 * Constants are grouped by screen or feature area, and only the text, not the constant name,
 * reaches the report.
 */
package jp.co.lorvevio.android.magazine.analytics;

public enum Category {
    // グローバルナビ
    CATEGORY_SERVICE_GUIDE("サービスガイド"),
    CATEGORY_TOP("Top"),
    CATEGORY_GUIDE("ガイド"),

    // テンプレート選択
    CATEGORY_SELECT_MAG("雑誌選択"),
    CATEGORY_SELECT_ORDER_MAG("注文雑誌選択"),
    CATEGORY_SELECT_PRODUCT_CATEGORY("商品種別選択"),
    CATEGORY_SELECT_TEMPLATE("テンプレート選択"),
    CATEGORY_CAMPAIGN_SELECT_TEMPLATE("キャンペーン専用テンプレート選択"),
    CATEGORY_BILLING_TEMPLATE("テンプレート購入"),
    CATEGORY_BROWSE_TEMPLATE("テンプレート閲覧"),

    // 雑誌編集・複数選択
    CATEGORY_MULTIPLE_ALBUM("画像複数選択"),
    CATEGORY_MULTIPLE_MATERIAL("画像複数選択素材一覧"),
    CATEGORY_EDIT_MULTIPLE_MYALBUM("ページ内画像複数選択Myアルバム"),
    CATEGORY_EDIT_MATERIAL("ページ内画像複数選択素材一覧"),
    CATEGORY_EDIT_MAG("フォトブック編集"),
    CATEGORY_BROWSE_MAG("フォトブック閲覧"),

    // その他
    CATEGORY_INFORMATION("お知らせ"),
    CATEGORY_SETTING("設定選択"),
    CATEGORY_PRINT_MAGAZINE_STATUS("製本ステータス一覧"),
    CATEGORY_MYPAGE("マイページ"),
    CATEGORY_ACCOUNT_WEB("アカウント系webview"),
    CATEGORY_ORDER_WEB("注文画面webview"),
    CATEGORY_EXPLAIN_BOOKBINDING("製本説明"),
    CATEGORY_LICENSE_INFORMATION("ライセンス表示"),
    CATEGORY_SNS_SHARE("SNSシェア"),
    CATEGORY_HELP("Help"),
    CATEGORY_SNS_LOGIN_SETTINGS("SNSログイン設定"),

    // 電子書籍
    CATEGORY_BILLING_PDF("PDF購入"),
    CATEGORY_PURCHASED_EBOOK_LIST("PDF一覧"),

    //クーポン
    CATEGORY_COUPON("クーポン一覧"),

    //My Album 画面
    CATEGORY_MY_ALBUM("Myアルバム"),

    // 製本注文
    CATEGORY_ORDER("製本注文"),
    CATEGORY_ORDER_UPLOAD("製本注文_アップロード"),
    CATEGORY_ORDER_INPUT("製本注文_入力"),
    CATEGORY_ORDER_INPUT_JPN("製本注文_入力_日本"),
    CATEGORY_ORDER_INPUT_EMS("製本注文_入力_海外"),
    CATEGORY_ORDER_CONFIRM("製本注文_確認"),
    CATEGORY_ORDER_CONFIRM_JPN("製本注文_確認_日本"),
    CATEGORY_ORDER_CONFIRM_EMS("製本注文_確認_海外"),
    CATEGORY_ORDER_HISTORY("製本注文履歴"),

    //カート入れる
    CATEGORY_CART("カート"),

    // 製本プレビュー
    CATEGORY_PRINT_PREVIEW("製本プレビュー"),

    //ミッションモード
    CATEGORY_SIMPLE_CREATE("かんたん作成"),
    CATEGORY_FOURFACEBOOK_CREATE("4面フォトブック作成"),
    CATEGORY_REPLACE_TEMPLATE("レイアウト変更"),
    CATEGORY_SET_SPREAD("見開き設定"),

    //再注文・みんなで共有
    CATEGORY_RE_EVERYONE_ORDER("再注文・みんなで共有"),
    CATEGORY_RE_ORDER("再注文"),
    CATEGORY_RE_ORDER_LIST("再注文_再注文対象一覧"),
    CATEGORY_RE_ORDER_KEY_ISSUE("再注文_キー払い出し"),
    CATEGORY_RE_ORDER_DETAIL("再注文_詳細"),
    CATEGORY_RE_ORDER_COMPLETE("再注文_完了"),

    //みんなで共有
    CATEGORY_EVERYONE_ORDER("みんなで共有"),
    CATEGORY_EVERYONE_ORDER_KEY_SEND("みんなで共有_キー送信"),
    CATEGORY_EVERYONE_ORDER_DETAIL("みんなで共有_詳細"),
    CATEGORY_EVERYONE_ORDER_COMPLETE("みんなで共有_完了"),
    CATEGORY_EVERYONE_ORDER_DIALOG("みんなで共有ダイアログ"),

    //クリエイター系画面
    CATEGORY_CREATOR_INFO("クリエイター情報"),
    CATEGORY_CREATOR_REGIST("クリエイター仮登録"),
    CATEGORY_CREATOR_MAIN_REGIST("クリエイター本登録"),

    // 特典
    CATEGORY_PROMOTION("特典"),

    // テキスト編集画面
    CATEGORY_EDITTEXT("テキスト編集"),

    // キャンペーンアクティベート時
    CATEGORY_ACTIVATE_CAMPAIGN("キャンペーンアクティベート"),

    // おまかせ編集画面
    CATEGORY_AUTO_LAYOUT("おまかせ編集画面"),

    // テンプレート再DL
    CATEGORY_TEMPLATE_RE_DOWNLOAD("テンプレート再DL"),

    // 速度計測用
    CATEGORY_SPEED_SELECT_TEMPLATE("テンプレート選択"),
    /**
     * These speed constants repeat the texts of CATEGORY_SELECT_TEMPLATE,
     * CATEGORY_BILLING_TEMPLATE and CATEGORY_ORDER_UPLOAD, so the category string alone cannot
     * tell each pair apart; AnalyticsReport.speed sends them as timing hits, while the event
     * methods pass through Report.event.
     */
    CATEGORY_SPEED_BILLING_TEMPLATE("テンプレート購入"),
    CATEGORY_SPEED_ORDER_UPLOAD("製本注文_アップロード");

    /**
     * Set once by the constructor and never reassigned here; it is the exact string sent as the
     * category, so editing it changes the reported data, not just a label in code.
     */
    private String mText;

    Category(String text) {
        mText = text;
    }

    /**
     * Returns the stored text unchanged; every AnalyticsReport method calls this on the Category
     * it receives, so a null Category fails there before any parameter map is built.
     */
    public String getText() {
        return mText;
    }
}
