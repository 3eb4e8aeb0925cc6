/*
 * Describes a downloadable font record, built either from a server JSON response by of() or as the
 * sentinel system font by getSystemFont(). Each style's download URL is turned into a local file
 * name from its last path segment, and that file lives in the app's private file area. hasFontFile
 * checks that the needed files exist, and getTypeFace loads one of them according to the current
 * style, falling back toward the regular file. The system font (id -1) has no URLs, so both
 * methods test for it before touching any URL. Instances are Serializable, and the margin
 * rectangle is written and read by hand because its field is transient.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.annotation.IntDef;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mutable value object: every getter returns the stored field itself, so the RectF from
 * getMargin is the instance held here.
 */
public class Font implements Serializable {

    /**
     * Kept at 1 so serialized instances stay readable; the hand-written margin block in
     * writeObject/readObject is part of the same stream format.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sentinel id checked by getTypeFace, isSystemFont and hasFontFile; any font whose id equals
     * this value is treated as the platform default font.
     */
    public static int SYSTEM_FONT_ID = -1;

    /**
     * Display name given to the sentinel system font.
     */
    public static String SYSTEM_FONT_LABEL = "System Font";

    private int mFontId;

    private int mClientId;

    private String mFontName;

    private String mFontKana;

    private String mLang;

    private String mThumbnailUrl;

    private String mRegularUrl;

    private String mBoldUrl;

    private String mItalicUrl;

    private String mBoldItalicUrl;

    private int mFileVersion;

    /**
     * Boxed, so it stays null until setDLFileVersion is called; of() never sets it, and null
     * stands apart from any stored version including 0.
     */
    private Integer mDLFileVersion;

    private int mStatus;

    /**
     * Transient because RectF is not Serializable; writeObject and readObject carry its four
     * floats instead. of() and getSystemFont() always set it, but a bare new Font() leaves it null
     * until setMargin runs.
     */
    private transient RectF mMargin;

    private int mContentId;

    private int mLinkStatus;

    /**
     * Style read by getTypeFace; it defaults to NORMAL, so a freshly parsed font resolves to its
     * regular file.
     */
    private MagazineText.FontStyle mNowStyle = MagazineText.FontStyle.NORMAL;

    private boolean mIsLabel = false;

    /**
     * JSONObjectからインスタンスを生成する.
     *
     * @param context Context
     * @param root JSONデータ
     * @return インスタンス
     * @throws IllegalArgumentException jsonが不正な場合
     */
    public static Font of(final Context context, final JSONObject root) {
        // Every JSON key name comes from string resources through AppSettings, so changing a
        // resource value changes which key of() reads.
        final String key1 = AppSettings.getString(context,
                R.string.api_get_font_info_font_node_key);
        final String key2 = AppSettings.getString(context,
                R.string.api_get_font_info_id_key);
        final String key3 = AppSettings.getString(context,
                R.string.api_get_font_info_name_key);
        final String key4 = AppSettings.getString(context,
                R.string.api_get_font_info_sort_kana_key);
        final String key5 = AppSettings.getString(context,
                R.string.api_get_font_info_lang_key);
        final String key6 = AppSettings.getString(context,
                R.string.api_get_font_info_thumbnail_url_key);
        final String key7 = AppSettings.getString(context,
                R.string.api_get_font_info_regular_url_key);
        final String key8 = AppSettings.getString(context,
                R.string.api_get_font_info_bold_url_key);
        final String key9 = AppSettings.getString(context,
                R.string.api_get_font_info_italic_url_key);
        final String key10 = AppSettings.getString(context,
                R.string.api_get_font_info_bold_italic_url_key);
        final String key11 = AppSettings.getString(context,
                R.string.api_get_font_info_file_version_key);
        final String key12 = AppSettings.getString(context,
                R.string.api_get_font_info_status_key);
        final String key13 = AppSettings.getString(context,
                R.string.api_get_font_info_clt_id_key);
        final String key14 = AppSettings.getString(context,
                R.string.api_get_font_info_content_id_key);
        final String key15 = AppSettings.getString(context,
                R.string.api_get_font_info_link_status_key);
        final String keyMargin = AppSettings.getString(context,
                R.string.api_get_font_info_margin_key);
        try {
            // All font fields live in one nested object under the first key; if that object is
            // missing, a JSONException is raised and rethrown below as IllegalArgumentException.
            final JSONObject fontObj = root.getJSONObject(key1);

            final Font font = new Font();
            // getInt and getString throw JSONException for a missing required key, so id, name,
            // kana, language, thumbnail URL and regular URL must all be present.
            font.setFontId(fontObj.getInt(key2));
            font.setFontName(fontObj.getString(key3));
            font.setFontKana(fontObj.getString(key4));
            font.setLang(fontObj.getString(key5));
            font.setThumbnailUrl(fontObj.getString(key6));
            font.setRegularUrl(fontObj.getString(key7));
            // The three extra style URLs are optional; when absent the field stays null,
            // hasBold/hasItalic/hasBoldItalic report false, and hasFontFile skips that file.
            if (JsonUtils.has(fontObj, key8)) {
                font.setBoldUrl(fontObj.getString(key8));
            }
            if (JsonUtils.has(fontObj, key9)) {
                font.setItalicUrl(fontObj.getString(key9));
            }
            if (JsonUtils.has(fontObj, key10)) {
                font.setBoldItalicUrl(fontObj.getString(key10));
            }
            font.setFileVersion(fontObj.getInt(key11));
            font.setStatus(fontObj.getInt(key12));
            if (JsonUtils.has(fontObj, keyMargin)) {
                // The margin arrives as one comma-separated string in left, top, right, bottom
                // order, e.g. "1.5,0,2,0" becomes RectF(1.5, 0, 2, 0). Fewer than four parts
                // raises ArrayIndexOutOfBoundsException, and a non-numeric part raises
                // NumberFormatException; neither is a JSONException, so both pass the catch
                // unchanged. With limit 0, trailing empty parts are dropped, so "1,2,3," yields
                // only three parts.
                final String[] margines = fontObj.getString(keyMargin).split(",", 0);
                font.setMargin(Float.valueOf(margines[0]), Float.valueOf(margines[1]),
                        Float.valueOf(margines[2]), Float.valueOf(margines[3]));
            } else {
                // A zero rectangle keeps getMargin non-null for every parsed font.
                font.setMargin(0, 0, 0, 0);
            }
            font.setClientId(fontObj.getInt(key13));
            font.setContentId(fontObj.getInt(key14));
            font.setLinkStatus(fontObj.getInt(key15));
            return font;
        } catch (JSONException e) {
            // Only JSON errors are wrapped; the original exception is kept as the cause.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /**
     * get system font instance.
     *
     * @return system font
     */
    public static Font getSystemFont() {
        // Only id, name and margin are set and every URL stays null, which is why the file and
        // typeface methods check isSystemFont first.
        final Font font = new Font();
        font.setFontId(SYSTEM_FONT_ID);
        font.setFontName(SYSTEM_FONT_LABEL);
        font.setMargin(0, 0, 0, 0);
        return font;
    }

    /**
     * @return the fontId
     */
    public final int getFontId() {
        return mFontId;
    }

    /**
     * @param fontId the fontId to set
     */
    public final void setFontId(final int fontId) {
        mFontId = fontId;
    }

    /**
     * @return the fontName
     */
    public final String getFontName() {
        return mFontName;
    }

    /**
     * @param fontName the fontName to set
     */
    public final void setFontName(final String fontName) {
        mFontName = fontName;
    }

    /**
     * @return the fontKana
     */
    public final String getFontKana() {
        return mFontKana;
    }

    /**
     * @param fontKana the fontKana to set
     */
    public final void setFontKana(final String fontKana) {
        mFontKana = fontKana;
    }

    /**
     * @return the lang
     */
    public final String getLang() {
        return mLang;
    }

    /**
     * @param lang the lang to set
     */
    public final void setLang(final String lang) {
        mLang = lang;
    }

    /**
     * @return the thumbnailUrl
     */
    public final String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * @param thumbnailUrl the thumbnailUrl to set
     */
    public final void setThumbnailUrl(final String thumbnailUrl) {
        mThumbnailUrl = thumbnailUrl;
    }

    /**
     * @return the regularUrl
     */
    public final String getRegularUrl() {
        return mRegularUrl;
    }

    /**
     * @param regularUrl the regularUrl to set
     */
    public final void setRegularUrl(final String regularUrl) {
        mRegularUrl = regularUrl;
    }

    /**
     * @return the boldUrl
     */
    public final String getBoldUrl() {
        return mBoldUrl;
    }

    /**
     * @param boldUrl the boldUrl to set
     */
    public final void setBoldUrl(final String boldUrl) {
        mBoldUrl = boldUrl;
    }

    /**
     * @return the italicUrl
     */
    public final String getItalicUrl() {
        return mItalicUrl;
    }

    /**
     * @param italicUrl the italicUrl to set
     */
    public final void setItalicUrl(final String italicUrl) {
        mItalicUrl = italicUrl;
    }

    /**
     * @return the boldItalicUrl
     */
    public final String getBoldItalicUrl() {
        return mBoldItalicUrl;
    }

    /**
     * @param boldItalicUrl the boldItalicUrl to set
     */
    public final void setBoldItalicUrl(final String boldItalicUrl) {
        mBoldItalicUrl = boldItalicUrl;
    }

    /**
     * @return the fileVersion
     */
    public final int getFileVersion() {
        return mFileVersion;
    }

    /**
     * @param fileVersion the fileVersion to set
     */
    public final void setFileVersion(final int fileVersion) {
        mFileVersion = fileVersion;
    }

    /**
     * @return the downloaded file version.
     */
    public final Integer getDLFileVersion() {
        return mDLFileVersion;
    }

    /**
     * @param fileVersion set the downloaded file version.
     */
    public final void setDLFileVersion(final int fileVersion) {
        mDLFileVersion = fileVersion;
    }

    /**
     * @return the status
     */
    public final int getStatus() {
        return mStatus;
    }

    /**
     * @param status the status to set
     */
    public final void setStatus(final int status) {
        mStatus = status;
    }

    /**
     * @return the margin
     */
    public final RectF getMargin() {
        return mMargin;
    }

    /**
     * @param left set the margine left.
     * @param top set the margine top.
     * @param right set the margine right.
     * @param bottom set the margine bottom.
     */
    public final void setMargin(final float left, final float top, final float right, final float bottom) {
        // Each call creates a new RectF, so a rectangle returned earlier by getMargin is not
        // changed by later calls.
        mMargin = new RectF(left, top, right, bottom);
    }

    /**
     * Writes the default fields, then a presence flag, then left, top, right and bottom.
     * readObject must consume exactly this order, so any change here needs the matching change
     * there.
     */
    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeBoolean(mMargin != null);
        if (mMargin != null) {
            out.writeFloat(mMargin.left);
            out.writeFloat(mMargin.top);
            out.writeFloat(mMargin.right);
            out.writeFloat(mMargin.bottom);
        }
    }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A false flag leaves mMargin null, as it was when written. Java evaluates constructor
        // arguments left to right, so the four reads land in left, top, right, bottom order.
        if (in.readBoolean()) {
            mMargin = new RectF(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
        }
    }

    /**
     * @return the clientId
     */
    public final int getClientId() {
        return mClientId;
    }

    /**
     * @param clientId the clientId to set
     */
    public final void setClientId(final int clientId) {
        mClientId = clientId;
    }

    /**
     * @return the contentId
     */
    public final int getContentId() {
        return mContentId;
    }

    /**
     * @param contentId the contentId to set
     */
    public final void setContentId(final int contentId) {
        mContentId = contentId;
    }

    /**
     * @return the linkStatus
     */
    public final int getLinkStatus() {
        return mLinkStatus;
    }

    /**
     * @param linkStatus the linkStatus to set
     */
    public final void setLinkStatus(final int linkStatus) {
        mLinkStatus = linkStatus;
    }

    /**
     * @return the isLabel
     */
    public final boolean isLabel() {
        return mIsLabel;
    }

    /**
     * @param isLabel the isLabel to set
     */
    public final void setIsLabel(final boolean isLabel) {
        mIsLabel = isLabel;
    }

    /**
     * @return font style
     */
    public final MagazineText.FontStyle getFontStyle() {
        return mNowStyle;
    }

    /**
     * @param style set the font style
     */
    public final void setFontStyle(final MagazineText.FontStyle style) {
        mNowStyle = style;
    }

    /**
     * get type face.
     *
     * @param context Context for FileStreamPath.
     * @return typeface
     */
    public final Typeface getTypeFace(final Context context) {
        // The system font maps to the platform default without reading any URL or file.
        if (getFontId() == Font.SYSTEM_FONT_ID) {
            return Typeface.DEFAULT;
        } else if (CommonUtils.isNull(mNowStyle)) {
            return Typeface.createFromFile(context.getFileStreamPath(getRegularFileName()));
        } else {
            // There is no break between cases, so when a requested style's URL is absent, control
            // falls into the next case's checks. BOLD without a bold URL tries italic, then the
            // BOLD_ITALIC chain, then regular; BOLD_ITALIC tries bold-italic, bold, italic, then
            // regular. For example, a font with only regular and italic URLs in BOLD style returns
            // the italic file. Files are opened without an existence check here; hasFontFile
            // performs that check.
            switch (mNowStyle) {
                case NORMAL:
                    return Typeface.createFromFile(context.getFileStreamPath(getRegularFileName()));
                case BOLD:
                    if (hasBold()) {
                        return Typeface.createFromFile(context.getFileStreamPath(getBoldFileName()));
                    }
                case ITALIC:
                    if (hasItalic()) {
                        return Typeface.createFromFile(context.getFileStreamPath(getItalicFileName()));
                    }
                case BOLD_ITALIC:
                    if (hasBoldItalic()) {
                        return Typeface.createFromFile(context.getFileStreamPath(getBoldItalicFileName()));
                    } else if (hasBold()) {
                        return Typeface.createFromFile(context.getFileStreamPath(getBoldFileName()));
                    } else if (hasItalic()) {
                        return Typeface.createFromFile(context.getFileStreamPath(getItalicFileName()));
                    }
                default:
                    return Typeface.createFromFile(context.getFileStreamPath(getRegularFileName()));
            }
        }
    }

    /**
     * system font判定用メソッド.
     *
     * @return system font or not
     */
    public final boolean isSystemFont() {
        return getFontId() == Font.SYSTEM_FONT_ID;
    }

    /**
     * @return Boldがあるか否か.
     */
    public final boolean hasBold() {
        // Uses an empty check, so an empty-string URL counts as no bold style, while
        // getBoldFileName only tests for null.
        return !CommonUtils.isEmpty(mBoldUrl);
    }

    /**
     * @return itaricがあるか否か。
     */
    public final boolean hasItalic() {
        return !CommonUtils.isEmpty(mItalicUrl);
    }

    /**
     * @return bold itaricがあるか否か。
     *
     */
    public final boolean hasBoldItalic() {
        return !CommonUtils.isEmpty(mBoldItalicUrl);
    }

    /**
     * フォントファイルが落ちているか.
     *
     * @param context Context.
     * @return ファイルダウンロード済みか否か
     */
    public final boolean hasFontFile(final Context context) {
        // The system font has nothing to download, so it is reported as present.
        if (isSystemFont()) {
            return true; // システムフォントの場合ここを通るかも・・・
        } else if (!hasRegularFontFile(context)) {
            return false;
        }
        if (hasBold() && !hasBoldFontFile(context)) {
            return false;
        }
        if (hasItalic() && !hasItalicFontFile(context)) {
            return false;
        }
        if (hasBoldItalic() && !hasBoldItalicFontFile(context)) {
            return false;
        }

        return true;
    }

    private boolean hasRegularFontFile(final Context context) {
        // The name comes from the URL's last path segment and is resolved in the app's private
        // files directory through getFileStreamPath, the same place getTypeFace reads from.
        return new File(context.getFileStreamPath(getRegularFileName()).toString()).exists();
    }

    private boolean hasBoldFontFile(final Context context) {
        return new File(context.getFileStreamPath(getBoldFileName()).toString()).exists();
    }

    private boolean hasItalicFontFile(final Context context) {
        return new File(context.getFileStreamPath(getItalicFileName()).toString()).exists();
    }

    private boolean hasBoldItalicFontFile(final Context context) {
        return new File(context.getFileStreamPath(getBoldItalicFileName()).toString()).exists();
    }

    /**
     * @return regularのファイル名
     */
    public final String getRegularFileName() {
        // Unlike the style variants there is no null check, so the regular URL must be set; of()
        // always sets it, and getSystemFont() does not.
        return getFileName(Uri.parse(getRegularUrl()));
    }

    /**
     * @return boldのファイル名
     */
    public final String getBoldFileName() {
        // Returns null when no URL is stored; hasFontFile and getTypeFace only ask for this name
        // after hasBold reports a URL.
        if (CommonUtils.isNull(getBoldUrl())) {
            return null;
        }

        return getFileName(Uri.parse(getBoldUrl()));
    }

    /**
     * @return itaricのファイル名
     */
    public final String getItalicFileName() {
        if (CommonUtils.isNull(getItalicUrl())) {
            return null;
        }

        return getFileName(Uri.parse(getItalicUrl()));
    }

    /**
     * @return bold itaricのファイル名
     */
    public final String getBoldItalicFileName() {
        if (CommonUtils.isNull(getBoldItalicUrl())) {
            return null;
        }

        return getFileName(Uri.parse(getBoldItalicUrl()));
    }


    /**
     * Keeps what follows the last slash of the URI's scheme-specific part; for //h/fonts/a.ttf
     * this gives a.ttf. With no slash, lastIndexOf returns -1 and the whole part is returned.
     * Directories are dropped, so two URLs ending in the same file name map to the same local
     * file.
     */
    private String getFileName(final Uri uri) {
        final String url = uri.getSchemeSpecificPart();
        final int searchIndex = url.lastIndexOf("/");
        return url.substring(searchIndex + 1);
    }

    /**
     * フォントのスタイル（Typefaceのスタイル値）.
     */
    @IntDef({Typeface.NORMAL, Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface FontStyle {
    }
}
