package jp.co.lorvevio.android.magazine.vo;

import android.graphics.Bitmap;

/**
 * カスタムダイアログリストベース クラス
 * <pre>
 * コンストラクタの引数 mode に従い表示方法を変更することができます。
 * 　mode = DialogListMode.LEFT;
 * 　mode = DialogListMode.CENTER;
 * 　mode = DialogListMode.LEFT_WITH_ICON;
 * 　mode = DialogListMode.LEFT_WITH_SUBTEXT;
 * 　mode = DialogListMode.LEFT_WITH_ICON_AND_SUBTEXT;
 * 
 * </pre>
 */
public class DialogListItem{

	/**
	 * リストの見た目モード<br>
	 * LEFT 左端に表示<br>
	 * LEFT_WITH_ICON アイコンラベルの順に左側に表示<br>
	 * LEFT_WITH_SUBTEXT ラベルサブテキストの順に左側に表示<br>
	 * LEFT_WITH_ICON_AND_SUBTEXT ラベルサブテキストの順に左側に表示<br>
	 * CENTER 中央に表示<br>
	 */
	public static enum DialogListMode{
		/**
		 * Only the mode is stored here. Whether the icon and subtext are used is up to the code
		 * that reads getMode.
		 */
		LEFT,
		LEFT_WITH_ICON,
		LEFT_WITH_SUBTEXT,
		LEFT_WITH_ICON_AND_SUBTEXT,
		CENTER
	};
	
	/** アイコン */
	private Bitmap mIcon;
	/** ラベル */
	private String mLabel;
	/** サブテキスト */
	private String mSubText;
	/** 見た目モード */
	private DialogListMode mMode;
	
	/**
	 * 表示のためのアイテム設定
	 * 
	 * @param icon アイコン
	 * @param label ラベル
	 * @param subText サブテキスト
	 * @param mode 　LEFT,LEFT_WITH_ICON,LEFT_WITH_SUBTEXT,LEFT_WITH_ICON_AND_SUBTEXT,CENTER
	 */
	public DialogListItem(Bitmap icon,String label,String subText,DialogListMode mode){
		// The setters are final, so a subclass cannot change what runs here while the object is
		// being built. None of the arguments is checked for null.
		this.setIcon(icon);
		this.setLabel(label);
		this.setSubText(subText);
		this.setMode(mode);
	}
	
	/**
	 * アイコンを設定
	 * 
	 * @param icon アイコン
	 */
	public final void setIcon(Bitmap icon){
		mIcon = icon;
	}
	
	/**
	 * アイコンを取得
	 * 
	 * @return アイコン
	 */
	public final Bitmap getIcon(){
		return mIcon;
	}
	
	/**
	 * ラベルを設定
	 * 
	 * @param label ラベル
	 */
	public final void setLabel(String label){
		mLabel = label;
	}
	
	/**
	 *  ラベルを取得
	 *  
	 *  @return ラベル
	 */
	public final String getLabel(){
		return mLabel;
	}
	
	/**
	 * サブテキストを設定
	 * 
	 * @param subText サブテキスト
	 */
	public final void setSubText(String subText){
		mSubText = subText;
	}
	
	/**
	 * サブテキストを取得
	 * 
	 * @return サブテキスト
	 */
	public final String getSubText(){
		return mSubText;
	}
	
	/**
	 * 見た目モードを設定
	 * 
	 * @param mode LEFT,LEFT_WITH_ICON,LEFT_WITH_SUBTEXT,LEFT_WITH_ICON_AND_SUBTEXT,CENTER
	 */
	public final void setMode(DialogListMode mode){
		mMode = mode;
	}
	
	/**
	 * 見た目モードを取得
	 * 
	 * @return 見た目モード LEFT,LEFT_WITH_ICON,LEFT_WITH_SUBTEXT,LEFT_WITH_ICON_AND_SUBTEXT,CENTER
	 */
	public final DialogListMode getMode(){
		return mMode;
	}
}
