/*
 * Carries the settings for one text input field: the pages it is placed on, a character limit, a
 * regular expression, completion characters, and Japanese and English label, description and
 * placeholder text. Alongside those settings it keeps the text the user has entered and,
 * separately, the text saved once input is marked complete. Every member is a plain getter or
 * setter, so no check of the input against the limit or the expression happens here.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.List;

public class DefineText implements Serializable {

	private static final long serialVersionUID = 1L;

	// 配置するページ
	private List<int[]> mPages;
	// 最大文字数
	private int mMaxChar;
	// 正規表現
	private String mRegularExpression;
	// 入力完了を促す正規表現
	private String mCompletionChar;
	// ラベル(日本語)
	private String mLabelJa;
	// ラベル（英語）
	private String mLabelEn;
	// 補助説明文(日本語)
	private String mDescriptionJa;
	// 補助説明文(英語)
	private String mDescriptionEn;
	// placeholder（日本語）
	private String mPlaceholderJa;
	// placeholder（英語）
	private String mPlaceholderEn;
	
	// 入力された文字列（正規表現対象外である場合は、正規表現適用後の文字列をセット）
	private String mInputText;
	// 入力完了フラグON時、mInputTextに入力済文字列が存在する場合にセット。
	private String mCompletedInputText;
	
	/**
	 * Sets every setting in one call; the parameter order must match the field order above, since
	 * several neighbouring parameters are Strings and a swap would not fail to compile.
	 */
	public DefineText(List<int[]> pages
			, int maxchar
			, String regex
			, String completionChar
			, String labelJa
			, String labelEn
			, String descriptionJa
			, String descriptionEn
			, String placeholderJa
			, String placeholderEn
	) {
		mPages = pages;
		mMaxChar = maxchar;
		mRegularExpression = regex;
		mCompletionChar = completionChar;
		mLabelJa = labelJa;
		mLabelEn = labelEn;
		mDescriptionJa = descriptionJa;
		mDescriptionEn = descriptionEn;
		mPlaceholderJa = placeholderJa;
		mPlaceholderEn = placeholderEn;
		// Both input slots start as null, meaning no text entered and none completed yet.
		mInputText = null;
		mCompletedInputText = null;
	}
	
	/**
	 * Returns the stored list itself, so a change made through the result also changes this
	 * object's pages.
	 */
	public List<int[]> getPages() {
		return mPages;
	}

	/**
	 * Keeps the caller's list reference as is, so later changes to that list show through
	 * getPages.
	 */
	public void setPages(List<int[]> pages) {
		mPages = pages;
	}
	
	public int getMaxChar() {
		return mMaxChar;
	}

	public void setMaxChar(int maxChar) {
		mMaxChar = maxChar;
	}

	public String getRegularExpression() {
		return mRegularExpression;
	}

	public void setRegularExpression(String regularExpression) {
		mRegularExpression = regularExpression;
	}
	
	public String getCompletionChar() {
		return mCompletionChar;
	}

	public void setCompletionChar(String completionChar) {
		mCompletionChar = completionChar;
	}

	public String getLabelJa() {
		return mLabelJa;
	}

	public void setLabelJa(String labelJa) {
		mLabelJa = labelJa;
	}

	public String getLabelEn() {
		return mLabelEn;
	}

	public void setLabelEn(String labelEn) {
		mLabelEn = labelEn;
	}

	public String getDescriptionJa() {
		return mDescriptionJa;
	}

	public void setDescriptionJa(String descriptionJa) {
		mDescriptionJa = descriptionJa;
	}

	public String getDescriptionEn() {
		return mDescriptionEn;
	}

	public void setDescriptionEn(String descriptionEn) {
		mDescriptionEn = descriptionEn;
	}

	public String getPlaceholderJa() {
		return mPlaceholderJa;
	}

	public void setPlaceholderJa(String placeholderJa) {
		mPlaceholderJa = placeholderJa;
	}

	public String getPlaceholderEn() {
		return mPlaceholderEn;
	}

	public void setPlaceholderEn(String placeholderEn) {
		mPlaceholderEn = placeholderEn;
	}

	public String getInputText() {
		return mInputText;
	}

	public void setInputText(String inputText) {
		mInputText = inputText;
	}

	public String getCompletedInputText() {
		return mCompletedInputText;
	}

	public void setCompletedInputText(String completedInputText) {
		mCompletedInputText = completedInputText;
	}

}
