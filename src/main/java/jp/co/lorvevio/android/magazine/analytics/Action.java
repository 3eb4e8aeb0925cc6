package jp.co.lorvevio.android.magazine.analytics;

/**
 * アクション（ユーザ操作）を記録するためのEnum<br>
 */
public enum Action{
	/** ページ切替 */
	CHANGE_PAGE("ページ切替"),
	/** TOP遷移 */
	MOVE_TO_TOP("TOP画面遷移"),
	/** プロモーションセレクト */
	SELECT_PROMOTION("プロモーション広告選択"),
	/** メーラー実行 */
	EXEC_MAILER("メーラー起動"),
	/** 商品種別選択画面遷移 */
	MOVE_TO_SELECT_PRODUCT_TYPE("商品種別選択画面遷移"),
	/** テンプレート選択画面遷移 */
	MOVE_TO_SELECT_TEMPLATE("テンプレート選択画面遷移"),
	/** テンプレート購入画面遷移 */
	MOVE_TO_BILLING_TEMPLATE("テンプレート購入画面遷移"),
	/** 雑誌選択画面遷移 */
	MOVE_TO_SELECT_MAGAZINE("雑誌選択画面遷移"),
	/** 製本用雑誌選択画面遷移 */
	MOVE_TO_SELECT_ORDER_MAGAZINE("製本用雑誌選択画面遷移"),
	/** 特典画面遷移 */
	MOVE_TO_PROMOTION("特典画面遷移"),
	/** 雑誌作成説明画面遷移 */
	MOVE_TO_EXPLAIN_BOOKMAKING("雑誌作成説明画面遷移"),
	/** マイページ画面遷移 */
	MOVE_TO_MYPAGE("マイページ画面遷移"),
	/** インフォメーション画面遷移 */
	MOVE_TO_INFORMATION("インフォメーション画面遷移"),
	/** AboutUs画面遷移 */
	MOVE_TO_ABOUT_US("AboutUs画面遷移"),
	/** ドロワーメニュー表示 */
	OPEN_DRAWER_MENU("ドロワーメニュー表示"),
	/** デフォルト登録失敗 */
	NO_DEFAULT_ACCOUNT("デフォルト登録失敗"),
	/** ガイド表示 */
	SHOW_GUIDE("ガイド表示"),
	/** ガイド非表示 */
	HIDE_GUIDE("ガイド非表示"),
	/** ヘルプ表示 */
	SHOW_HELP("ヘルプ表示"),
	/** 雑誌閲覧画面遷移 */
	MOVE_TO_BROWSE_MAG("雑誌閲覧画面遷移"),
	/** メニューリスト表示 */
	SHOW_MENU_LIST("メニューリスト表示"),
	/** 編集画面遷移 */
	MOVE_TO_EDIT("編集画面遷移"),
	/** magsinc.jpを表示 */
	MOVE_TO_SELECT_MAGSINC_JP("magsinc.jpを表示"),
	/** magsinc.jpのスタートガイドを表示 */
	MOVE_TO_SELECT_MAGSINC_JP_START("magsinc.jpスタートガイドを表示"),
	/** magsinc.jpのヘルプ画面を表示 */
	MOVE_TO_SELECT_MAGSINC_JP_HELP("magsinc.jpヘルプ画面を表示"),
	/** GooglePlayの画面を表示 */
	MOVE_TO_GOOGLE_PLAY("GooglePlayを表示"),
	
	/** 雑誌共有 */
	SHARE_MAG("雑誌共有"),
	/** 雑誌ページ保存 */
	SAVE_MAG_PAGE("雑誌ページ保存"),
	/** ラベル変更 */
	CHANGE_LABEL("ラベル変更"),
	/** 雑誌コピー */
	COPY_MAG("雑誌コピー"),
	/** 雑誌削除 */
	DELETE_MAG("雑誌削除"),
	/** 雑誌印刷 */
	PRINT_MAG("雑誌印刷"),
	/** 新規保存 */
	SAVE_MAG_FIRST("新規保存"),
	/** 上書き保存 */
	SAVE_MAG_OVERWRITE("上書き保存"),
	/** 写真変更 */
	CHANGE_PIC("写真変更"),
	/** 複数写真変更 */
	CHANGE_MULTIPLE_PIC("複数写真変更"),
	/** フィルタ加工 */
	FILTER("フィルタ加工"),
	/** ページ選択 */
	SELECT_PAGE("ページ選択"),
	/** テキスト編集 */
	CHANGE_TEXT("テキスト編集"),
	/** 空のフォトブック作成 */
	CREATE_EMPTY_BOOK("空のフォトブックを作成"),
	/** Myアルバム画面遷移 */
	MOVE_TO_MY_ALBUM("Myアルバム画面遷移"),
	/** 製本状態一覧画面遷移 */
	MOVE_TO_PRINT_MAGAZINE_STATUS("製本ステータス一覧画面遷移"),
	/** PDF購入画面遷移 */
	MOVE_TO_BILLING_EBOOK("PDF購入画面遷移"),
	/** プレビュー画面遷移 */
	MOVE_TO_PRINT_PREVIEW("プレビュー画面遷移"),
	/** アラート系押下 */
	CLICK_ALERT("拡大アラート押下"),
	/** アラート系押下 */
	CLICK_ALERT_CHECK_PAGE("拡大アラート_ページ確認押下"),
	/** PDF一覧画面遷移 */
	MOVE_TO_PURCHASED_EBOOK_LIST("PDF一覧画面遷移"),
	/** クーポン一覧画面遷移 */
	MOVE_TO_COUPON_LIST("クーポン一覧画面遷移"),
	/** SNS設定画面遷移 */
	MOVE_TO_SNS_SETTING("SNS設定画面遷移"),
	FACEBOOK_LOGIN("Facebookログイン"),
	FACEBOOK_POST("Facebook投稿"),
	TWITTER_LOGIN("Twitterログイン"),
	TWITTER_POST("Twitter投稿"),
	/** 製本注文履歴画面遷移 */
	MOVE_TO_ORDER_HISTORY("製本注文履歴画面遷移"),
	/** かんたん作成画面遷移 */
	MOVE_TO_SIMPLE_CREATE("かんたん作成画面遷移"),
	/** 4面フォトブックかんたん作成画面遷移 */
	MOVE_TO_FOURFACE_CREATE("4面フォトブックかんたん作成画面遷移"),
	/** レイアウト変更画面遷移 */
	MOVE_TO_REPLACE_TEMPLATE("レイアウト変更画面遷移"),
	/** レイアウト変更画面終了 */
	CLICK_FINISH_REPLACE_TEMPLATE("レイアウト変更完了"),
	/** テンプレートダウンロード */
	DOWNLOAD("ダウンロード"),
	/** ポイントで購入 */
	BILLING_POINT("ポイントで購入"),
	/** 実通貨で購入 */
	BILLING_MONEY("実通貨で購入"),
	/** 無料購入 */
	BILLING_FREE("無料購入"),
	/** テンプレート一覧画面遷移 */
	MOVE_TO_BROWSE_TEMPLATE("テンプレート一覧画面遷移"),
	/** おすすめアプリ選択 */
	RECOMMEND_APP("おすすめアプリ選択"),
	/** アプリバージョン押下 */
	PLAY_VERSION("アプリバージョン押下"),
	/** アプリ評価 */
	PLAY_RATE("アプリ評価"),
	/** ポイント説明画面遷移 */
	MOVE_TO_EXPLAIN_POINT("ポイント説明画面遷移"),
	/** ポイント付与 */
	GET_POINT("ポイント付与"),
	/** データ取得リトライ */
	RETRY_GET_DATA("データ取得リトライ"),
	/** 製本リトライ */
	RETRY_BINDING("製本リトライ"),
	/** 問題を報告 */
	REPORT_PROBLEM("問題を報告"),
	/** 製本継続 */
	CONTINUE_BINDING("製本継続"),
	/** 製本注文・支払い */
	BINDING_ORDER_PAYMENT("製本注文・支払い"),
	/** Myアルバムを選択 */
	SELECT_MY_ALBUM("Myアルバムを選択"),
	/** 素材を選択 */
	SELECT_MATERIAL("素材を選択"),
	/** ギャラリーを選択 */
	SELECT_GALLERY("ギャラリーを選択"),
	/** 選択済み写真消失 */
	MISSING_SELECTED_IMAGE("選択済み写真消失"),
	/** 製本アップロードボタン */
	ORDER_UPLOAD("製本アップロードボタン"),
	/** 製本アップロードキャンセル */
	ORDER_UPLOAD_CANCEL("製本アップロードキャンセル"),
	/** 製本情報入力画面遷移 */
	MOVE_TO_ORDER_INPUT("製本情報入力画面に遷移"),
	/** 製本情報入力画面[日本]遷移 */
	MOVE_TO_ORDER_INPUT_JPN("製本情報入力画面[日本]に遷移"),
	/** 製本情報入力画面[海外]遷移 */
	MOVE_TO_ORDER_INPUT_EMS("製本情報入力画面[海外]に遷移"),
	/** 製本情報確認画面遷移 */
	MOVE_TO_ORDER_CONFIRM("製本情報確認画面に遷移"),
	/** 製本決済Web画面遷移 */
	MOVE_TO_ORDER_WEB("製本決済Web画面に遷移"),
	/** 利用規約画面遷移 */
	MOVE_TO_USER_AGREEMENT("利用規約画面に遷移"),
	/** 配送可能な地域及び送料画面に遷移 */
	MOVE_TO_SHIPPING_INFORMATION("配送可能な地域及び送料画面に遷移"),
	/** 製本決済完了 */
	ORDER_COMPLETE("製本決済完了"),
	/** 製本中断_注文画面に戻る */
	ORDER_CANCEL_TO_ORDER("製本中断_注文画面に戻る"),
	/** 製本中断_TOP画面に戻る */
	ORDER_CANCEL_TO_TOP("製本中断_TOP画面に戻る"),
	/** PDFファイルを見る */
	OPEN_EBOOK("PDFファイルを見る"),
	/** PDFファイルを送る */
	SHARE_EBOOK("PDFファイルを送る"),
	/** テンプレート削除 */
	DELETE_TEMPLATE("テンプレート削除"),
	
	/** テンプレート画像複数選択画面遷移 */
	MOVE_TO_MULTIPLE_ALBUM("画像複数選択画面遷移"),
	/** テンプレート編集画面->My画像複数選択画面遷移 */
	MOVE_EDIT_TO_MULTIPLE_MYALBUM("ページ内画像複数選択マイアルバム画面遷移"),
	/** テンプレート編集画面->素材画面遷移 */
	MOVE_EDIT_TO_MATERIAL("ページ内画像複数選択素材画面遷移"),
	/** 画像選択完了 */
	FINISH_MULTIPLE_SELECT("画像選択完了"),
	/** 画像ソート */
	MULTIPLE_SORT("画像ソート"),
	/** テンプレートプロパティ表示 */
	SHOW_TEMPLATE_PROPERTY("テンプレートプロパティ表示"),
	/** Googleの購入情報復元 */
	SYNC_GOOGLE_PURCHASE("Googleの購入情報復元"),
	
	/** Myアイテムタブ選択 */
	SELECT_TAB_MYITEM("MyItemタブ選択"),
	/** 新着タブ選択 */
	SELECT_TAB_NEW("新着タブ選択"),
	/** カテゴリタブ選択 */
	SELECT_TAB_CATEGORY("カテゴリタブ選択"),
	/** おすすめタブ選択 */
	SELECT_TAB_RECOMMEND("おすすめタブ選択"),
	
	/** magsinc_jp製本について画面表示 */
	SHOW_MAGSINC_JP_PRINTBOOK("magsinc_jp製本について画面表示"),
	/** magsinc_jpお支払＆送料画面表示 */
	SHOW_MAGSINC_JP_ORDER("magsinc_jpお支払＆送料画面表示"),
	/** カート内容詳細画面遷移 */
	MOVE_TO_CART_DETAIL("カート内容詳細画面に遷移"),
	/** カート画面遷移 */
	MOVE_TO_CART("カート画面遷移"),
	/** magsinc.jpを表示 */
	SHOW_MAGSINC_JP("magsinc.jpを表示"),
	/** カート内容プレビュー遷移 */
	MOVE_TO_CART_PREVIEW("カート内容プレビュー遷移"),
	/** カート情報削除 */
	DELETE_CART_DATA("カート情報削除"),
	/** カート情報変更 */
	CHANGE_CART_DATA("カート情報変更"),
	
	//再注文画面遷移
	/** 再注文画面遷移 */
	MOVE_TO_RE_ORDER("再注文画面遷移"),
	/** みんなで共有キー払い出し画面遷移 */
	MOVE_TO_RE_ORDER_KEY_ISSUE("みんなで共有キー払い出し画面遷移"),
	/** 再注文詳細画面遷移 */
	MOVE_TO_RE_ORDER_DETAIL("再注文詳細画面遷移"),
	/** 再注文完了画面遷移 */
	MOVE_TO_RE_ORDER_COMPLETE("再注文完了画面遷移"),
	
	//みんなで共有
	/** みんなで共有画面遷移 */
	MOVE_TO_EVERYONE_ORDER("みんなで共有画面遷移"),
	/** みんなで共有キー送信画面遷移 */
	MOVE_TO_EVERYONE_ORDER_KEY_SEND("みんなで共有キー送信画面遷移"),
	/** みんなで共有詳細画面遷移 */
	MOVE_TO_EVERYONE_ORDER_DETAIL("みんなで共有詳細画面遷移"),
	/** みんなで共有完了画面遷移 */
	MOVE_TO_EVERYONE_ORDER_COMPLETE("みんなで共有完了画面遷移"),
	/** みんなで共有キー送信 */
	SEND_EVERYONE_ORDER_KEY("みんなで共有キー送信"),
	/** みんなで共有キー発行 */
	ISSUE_EVERYONE_ORDER_KEY("みんなで共有キー発行"),
	
	/** テキスト編集完了 */
	FINISH_EDITTEXT("テキスト編集完了"),
	/** クリップボードにコピー */
	COPY("クリップボードにコピー"),
	
	/** 共有 */
	SHARE("共有"),
	
	/** シェアする */
	DO_SHARE("シェアする"),
	
	/** 今はしない */
	NOT_NOW("今はしない"),
	
	/** TOPに戻る */
	BACK_TO_TOP("TOPに戻る"),
	/** 戻る */
	MOVE_TO_BACK("戻る"),
	/** 画面表示 */
	SHOW_SCREEN("画面表示"),
	/** テンプレート表示 */
	SHOW_TEMPLATE("テンプレートを見る"),
	
	//スピード測定
	/** テンプレート同期完了 */
	SPEED_SYNC_TEMPLATE("テンプレート同期完了"),
	/** テンプレート詳細表示完了 */
	SPEED_COMPLETE_TEMPLATE_DETAIL("テンプレート詳細表示完了"),
	/** テンプレートダウンロード完了 */
	SPEED_COMPLETE_TEMPLATE_DOWNLOAD("テンプレートダウンロード完了"),
	/** 製本アップロード完了 */
	SPEED_COMPLETE_ORDER_UPLOAD("製本アップロード完了"),
	
	/** おまかせ編集画面遷移 */
	MOVE_TO_AUTO_LAYOUT("おまかせ編集画面遷移"),
	/** かんたん編集画面遷移(4面フォトブック) */
	MOVE_TO_FOURFACE_CRATE("4面フォトブックかんたん編集画面遷移"),
	/** オートフィル設定画面遷移 */
	MOVE_TO_AUTO_FILL_SETTINGS("オートフィル設定画面遷移"),
	/** テンプレートダウンロード完了 */
	FINISH_TEMPLATE_DOWNLOAD("テンプレートダウンロード完了");

	/** 文字列 */
	private String mText;
	
	/**
	 * コンストラクタ
	 * @param text 文字列
	 */
	Action(String text){
		// Each constant carries a readable label for the recorded user action. It is set only
		// here, so it never changes after the constant is built. The labels are not unique.
		// SPEED_COMPLETE_TEMPLATE_DOWNLOAD and FINISH_TEMPLATE_DOWNLOAD share one, and so do
		// MOVE_TO_SELECT_MAGSINC_JP and SHOW_MAGSINC_JP. A label therefore cannot identify its
		// constant. ordinal() and values() follow the declaration order. Inserting a constant in
		// the middle shifts every later ordinal, while adding one just before the final semicolon
		// keeps the existing ordinals.
		this.mText = text;
	}
	
	/**
	 * 文字列を取得する。
	 * @return String 文字列
	 */
	public String getText(){
		// Returns the label, not name(). Renaming a constant changes name() and valueOf() lookups
		// but leaves this text as it is. Editing a label changes what is recorded while name()
		// stays the same. Code that must tell constants apart, or map text back to a constant,
		// should use name(), because two pairs of constants return equal text here.
		return this.mText;
	}
}
