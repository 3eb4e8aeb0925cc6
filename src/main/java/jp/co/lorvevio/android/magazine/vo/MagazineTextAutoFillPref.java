package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import jp.co.lorvevio.android.lib.common.utils.DateUtils;

/**
 * マガジンテキスト自動入力設定.
 */
public class MagazineTextAutoFillPref implements Serializable {
    /** シリアルバージョンUID. */
    private static final long serialVersionUID = 1L;

    /** 名前トークン. */
    private static final String TOKEN_NAME = "%nombre%";
    /** 写真撮影日トークン. */
    private static final String TOKEN_PHOTO_DATE = "%photo_date%";
    /** 開始日トークン. */
    private static final String TOKEN_START_DAY = "%start_date%";
    /** 終了日トークン. */
    private static final String TOKEN_END_DAY = "%end_date%";
    /** 年賀状タイトル. */
    private static final String TOKEN_NENGAJO_MAINTITLE = "%title%";
    /** 年賀状サブタイトル. */
    private static final String TOKEN_NENGAJO_SUBTITLE = "%subtitle%";

    /** タイプ. */
    private int mType;

    /** フォーマット. */
    private String mFormat;

    /** 写真ID. */
    private int mPhotoId;

    /** 値（置き換えトークンを含む文字列）. */
    private String mValue;

    /**
     * フォーマット用コンストラクタ.
     * @param type タイプ
     * @param value 値
     * @param photoId photoId
     * @param format フォーマット
     */
    public MagazineTextAutoFillPref(int type, String value, int photoId, String format) {
        // Type 0 means no auto-fill, as MagazineText.hasAutoFillPref checks.
        mType = type;
        mValue = value;
        mPhotoId = photoId;
        mFormat = format;
    }

    /**
     * @return タイプを取得
     */
    public int getType() {
        return mType;
    }

    /**
     * @return 値を取得
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @return photoId
     */
    public int getPhotoId() {
        return mPhotoId;
    }

    /**
     * @return フォーマット
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * @return nombreが含まれているとtrue
     */
    public boolean hasNombreReplace() {
        // This is a literal substring test, so mValue must be non-null for this and the other
        // has*Replace checks.
        return getValue().contains(TOKEN_NAME);
    }

    /**
     * @return 撮影日が含まれているときtrue
     */
    public boolean hasPhotoDateReplace() {
        return getValue().contains(TOKEN_PHOTO_DATE);
    }

    /**
     * @return 開始日が含まれているときtrue
     */
    public boolean hasStartDateReplace() {
        return getValue().contains(TOKEN_START_DAY);
    }

    /**
     * @return 終了日が含まれているときtrue
     */
    public boolean hasEndDateReplace() {
        return getValue().contains(TOKEN_END_DAY);
    }

    /**
     * @return title が含まれているとtrue
     */
    public boolean hasTitleReplace() {
        return getValue().contains(TOKEN_NENGAJO_MAINTITLE);
    }


    /**
     * %photo_date% -> 日付に変換.
     * @param source 検索対象
     * @param replaceDate 日付時間
     * @return sourceに含まれる%photo_date%を変換した文字列
     */
    public String replacePhotoDate(String source, Date replaceDate) {
        return replaceDate(source, TOKEN_PHOTO_DATE, replaceDate);
    }

    /**
     * %start_date% -> 日付に変換.
     * @param source 検索対象
     * @param replaceDate 日付時間
     * @return sourceに含まれる%start_date%を変換した文字列
     */
    public String replaceStartDate(String source, Date replaceDate) {
        return replaceDate(source, TOKEN_START_DAY, replaceDate);
    }

    /**
     * %end_date% -> 日付に変換.
     * @param source 検索対象
     * @param replaceDate 日付時間
     * @return sourceに含まれる%end_date%を変換した文字列
     */
    public String replaceEndDate(String source, Date replaceDate) {
        return replaceDate(source, TOKEN_END_DAY, replaceDate);
    }

    /**
     * 日付の置き換え.
     *
     * @param source 検索対象
     * @param replaceToken 置き換え対象トークン
     * @param replaceDate 日付時間
     * @return sourceに含まれるトークンをフォーマットした日付に変換した文字列
     */
    private String replaceDate(String source, String replaceToken, Date replaceDate) {
        // String.replace swaps every occurrence literally, with no regex meaning for the % signs.
        // The date uses this object's format and the default locale, so the output can differ
        // between devices.
        return source.replace(replaceToken, DateUtils.getFormattedString(replaceDate, getFormat(), Locale.getDefault()));
    }

    /**
     * %nombre% -> 数字に変換.
     * @param source 検索対象
     * @param replaceNumber 置き換え
     * @param  keta 桁数の基準となる値
     * @return sourceに含まれる%nombre%を変換した文字列
     */
    public String replaceNombre(String source, int replaceNumber, int keta) {
        // Any format other than exactly "NN", including null, leaves the plain decimal number.
        String format = getFormat();
        String replaceString = String.valueOf(replaceNumber);
        // "NN"の場合はketaの桁数でゼロ埋めする
        if ("NN".equals(format)) {
            // The pad width is the digit count of keta, not keta itself. With keta 120 the width
            // is 3, so 7 becomes "007" and 120 stays "120". Longer numbers are not cut.
            String zeroString = String.valueOf(String.valueOf(keta).length());
            // Formatting uses the default locale, so the digits follow that locale too.
            replaceString = String.format(Locale.getDefault(), "%0" + zeroString + "d", replaceNumber);
        }

        return source.replace(TOKEN_NAME, replaceString);
    }

    /**
     * 年賀状タイトルの置き換え.
     * @param source 検索対象
     * @param replaceTitle 置き換え
     * @return sourceに含まれる年賀状タイトルを置き換えた文字列
     */
    public String replaceTitle(String source, String replaceTitle) {
        // Every occurrence is replaced, and the replacement must be non-null or String.replace
        // throws.
        return source.replace(TOKEN_NENGAJO_MAINTITLE, replaceTitle);
    }

    /**
     * 年賀状サブタイトルの置き換え.
     * @param source 検索対象
     * @param replaceSubTitle 置き換え
     * @return sourceに含まれる年賀状サブタイトルを置き換えた文字列
     */
    public String replaceSubtitle(String source, String replaceSubTitle) {
        return source.replace(TOKEN_NENGAJO_SUBTITLE, replaceSubTitle);
    }


}
