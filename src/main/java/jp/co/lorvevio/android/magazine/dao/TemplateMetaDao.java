/*
 * Reads a template's layout JSON file from app storage and turns it into magazine view objects
 * (Magazine, MagazinePage, MagazinePicture, MagazineText, Spine), scaling layout coordinates by
 * the template's zoom value, which most page-building paths multiply by a display ratio. Each
 * public entry point reads and parses the file again through getTemplateJson and createJsonObj. It
 * then walks the "page" array, and the "opt_page" array where present, passing each page object to
 * createImagePrefVo and createTextPrefVo. Extra inputs come from TemplateDao (recommended colors,
 * create-navi title) and TemplatePageConfDao (foil text pairs, option page numbers). JSON and app
 * failures are wrapped in IllegalTemplateException with an error code per method, and a missing
 * file becomes TemplateNotFoundException; the only state kept between calls is the Context.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.lib.TemplateNotFoundException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ColorUtil;
import jp.co.lorvevio.android.magazine.util.JsonFileUtil;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.MagazineTextAutoFillPref;
import jp.co.lorvevio.android.magazine.vo.Spine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テンプレートのレイアウトファイルのデータアクセスクラス
 */
public class TemplateMetaDao {

    // Logger
    private static final Logger LOGGER = Logger.getLogger(TemplateMetaDao.class, false);

    // JSONKEY
    private static final String ALIGN_X = "align_x";
    private static final String ASPECT = "aspect";
    private static final String AUTOFILL_PREF = "autofill_pref";
    private static final String BACKGROUND_COLOR = "background_color";
    private static final String BACK_COLOR = "back_color";
    private static final String BASE_IMG = "base_img";
    private static final String CENTER_POSITION = "center_position";
    private static final String COLOR = "color";
    private static final String CUTTING_IMG = "cutting_img";
    private static final String DEFAULT_FONT_ID = "default_font_id";
    private static final String DEFAULT_TEXT = "default_text";
    private static final String FOURFACEBOOK_EDIT_FLAG = "fourfacebook_edit_flag";
    private static final String FOURFACEBOOK_IMAGE_CROP_FLAG = "fourfacebook_image_crop_flag";
    private static final String FOURFACEBOOK_TYPE = "fourfacebook_type";
    private static final String HEIGHT = "height";

    private static final String ID = "id";
    private static final String IMAGE_PREF = "image_pref";
    private static final String IS_SPREAD = "is_spread";
    private static final String MARGIN = "margin";
    private static final String MARGIN_BOTTOM = "margin_bottom";
    private static final String MARGIN_TOP = "margin_top";
    private static final String OPT_PAGE = "opt_page";
    private static final String NOMBRE_START = "nombre_start";
    private static final String PAGE = "page";
    private static final String PHOTO_ID = "photo_id";
    private static final String POSITION = "position";
    private static final String RAD = "rad";
    private static final String RECT = "rect";
    private static final String SIZE = "size";
    private static final String SPINE = "spine";
    private static final String STYLE = "style";
    private static final String TEXTSIZE = "textsize";
    private static final String TEXT_PREF = "text_pref";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String WIDTH = "width";
    private static final String ZOOM = "zoom";
    private static final String FORMAT = "format";

    /** 推奨色に関するJSONKEY */
    // デフォルト色のキー
    private static final String RECOMMENDED_COLOR_DEFAULT = "default";

    /** マガジンテキストの余白 */
    private static final float DEFAULT_TEXT_MARGIN = 1.15f;

    /** マガジンコンテキスト */
    private Context mContext;

    /**
     * コンストラクタ.
     * @param context マガジンコンテキスト
     */
    public TemplateMetaDao(final Context context) {
        // The context is used for template file paths, the default back color resource and the two
        // DAOs; nothing else is cached, so each call reads the layout file afresh.
        this.mContext = context;
    }

    /**
     * テンプレートのレイアウトファイルから、マガジンを生成します
     * @param templateId テンプレートID
     * @param displayRatio 画面比率
     * @return マガジン
     */
    public final Magazine getMagazine(final String templateId, final float displayRatio)
            throws IllegalTemplateException {

        // テンプレートJsonオブジェクトを生成
        final JSONObject template = getTemplateJson(templateId);

        // JSON errors anywhere below map to E030901, and an AppException from getTemplateData maps
        // to E030907; exceptions from getTemplateJson are thrown before this block and reach the
        // caller as they are.
        try {
            // ページの配列
            final JSONArray pageObj = template.getJSONArray(PAGE);

            // レイアウトのズーム比率、画面比率分かけているよ
            final float zoom = Float.parseFloat(template.getString(ZOOM)) * displayRatio ;

            // ノンブル開始番号は無い場合がある
            int nombreStart = 0;
            // nombre_start is optional and falls back to 0 when the key is absent.
            if (JsonUtils.has(template, NOMBRE_START)) {
                nombreStart = template.getInt(NOMBRE_START);
            }

            /** 推奨色 */
            JSONObject recommendedColor = null;
            // 推奨色の利用判定
            boolean useRecommendedColor = false;

            // The recommended color comes from the template database row, not from the layout
            // file, and is stored as a JSON string; it is parsed once here and reused for every
            // page, and a malformed string throws JSONException and so becomes E030901.
            final TemplateData templateData = getTemplateData(templateId);
            if (templateData.hasRecommendedColor()) {
                recommendedColor = new JSONObject(templateData.getRecommendedColor());
                useRecommendedColor = true;
            }

            // ページの配列
            final List<JSONObject> pages = JsonUtils.asList(pageObj);
            // マガジンページのリスト
            final List<MagazinePage> magazinePages = new ArrayList<MagazinePage>();

            // 埋め込み画像のインデックスを取得する
            List<int[]> foilTextIndex = getFoilTextIndex(templateId);

            // Only the "page" array is walked here, so opt_page entries never appear in the
            // returned Magazine; the loop index i serves both as the MagazinePage number and as
            // the key into the recommended color map.
            for (int i = 0, l = pages.size(); i < l; i++) {

                // 1ページを生成
                final JSONObject page = pages.get(i);

                // 画像情報を生成
                final MagazinePicture[] pictureVo = createImagePrefVo(page, templateId, zoom);

                // テキスト情報を生成
                final MagazineText[] textVo = createTextPrefVo(page, zoom, foilTextIndex);

                // 下地の画像ファイル
                Uri baseImg = AppUtil.getSaveTemplateFilePath(mContext, templateId, page.getString(BASE_IMG));

                // FourFacebookの構成編集の可否フラグ
                boolean isLayoutEdit = JsonUtils.has(page, FOURFACEBOOK_EDIT_FLAG)
                	&& page.getString(FOURFACEBOOK_EDIT_FLAG).equals("0")
                	&& page.getString(FOURFACEBOOK_EDIT_FLAG).equals("0");

                // FourFacebookのタイプ
                int fourType = 2;
                // fourfacebook_type is read as a string and parsed, so both "1" and 1 work; when
                // the key is absent the type stays 2.
                if (JsonUtils.has(page, FOURFACEBOOK_TYPE)) {
                	fourType = Integer.parseInt(page.getString(FOURFACEBOOK_TYPE));
                }

                // pageのバックカラー情報を取得
                final int backColorInt = createBackColorInfo(mContext, page);

                // Pages keep 0 as their recommended color when the template row has none;
                // createRecommendedColorInfo can also return 0 when the map lacks a "default"
                // entry.
                int recommendedColorInt = 0;
                if (useRecommendedColor) {
                    // 推奨色を保持
                    recommendedColorInt = createRecommendedColorInfo(recommendedColor, i);
                }

                // 見開きページ判定
                boolean isSpreadPage = createSpreadPageInfo(page);

                // マガジンページをリストに追加
                magazinePages.add(new MagazinePage(i, baseImg.getPath(), pictureVo, textVo, backColorInt,
                		recommendedColorInt,isSpreadPage, isLayoutEdit, fourType));
            }

            // 背表紙が背表紙テキストの情報を持っているか
            boolean hasSpineText = false;

            // Create-navi data is read only when the template row has it, so it may stay null
            // here.
            TemplateData.CreateNavi createNavi = null;

            if (templateData.hasCreateNavi()) {
                createNavi = templateData.getCreateNaviData();
            }

            // 背表紙テキストの情報があるか
            if (!CommonUtils.isNull(createNavi) && createNavi.hasTitle()) {
                // Spine text counts as present only when the create-navi data exists and has a
                // title; without it no Spine is built even if the layout has a "spine" object.
                hasSpineText = true;
            }

            // The spine may still be null after the next step, because createSpineVo returns null
            // whenever any required spine field is missing or blank.
            Spine spine = null;

            // 背表紙情報を生成
            if (!template.isNull(SPINE) && hasSpineText) {
                // Both conditions are needed: isNull is true for an absent key and for a JSON
                // null, and a spine is only wanted when there is a title to print on it.
                spine = createSpineVo(template.getJSONObject(SPINE));
            }

            // The crop flag defaults to false when the key is absent or null.
            boolean isFourCrop = false;
            if(!template.isNull(FOURFACEBOOK_IMAGE_CROP_FLAG)){
            	// Only the exact value 1 enables cropping; 0, 2 or any other integer leaves it
            	// false.
            	isFourCrop =(template.getInt(FOURFACEBOOK_IMAGE_CROP_FLAG) == 1);
            }

            // マガジンを生成
            return new Magazine(templateId, zoom, nombreStart, magazinePages, spine, isFourCrop);

        } catch (JSONException e) {
            // Any JSON key or type error while building pages, the spine or the recommended color
            // surfaces as this one code.
            throw new IllegalTemplateException(ErrorCode.E030901, e);
        } catch (AppException e) {
            // Raised only when reading the template row through TemplateDao fails.
            throw new IllegalTemplateException(ErrorCode.E030907, e);
        }
    }

    /**
     * テンプレートからページ構成のデータを取得します.
     * @param templateId テンプレートID
     * @param displayRatio 画面比率
     * @param pageIndex ページインデックス
     * @param medfNo 構成ナンバー
     * @return ひとかたまりのページデータ
     * @throws IllegalTemplateException ひとかたまりのページデータ作成に失敗した時
     */
    public final MagazinePage getMagazinePage(final String templateId,
            final float displayRatio, final int pageIndex, final int medfNo) throws IllegalTemplateException {

        //  ページ構成データの取得
        MagazinePage medf = getPage(templateId, displayRatio, pageIndex, medfNo);

        // Delegates to getPage, which picks either a main page or an option page depending on how
        // medfNo compares with the main page count.
        return medf;

    }

    /**
     * Builds the main page for pageIndex followed by each of its option pages. The option numbers
     * come from TemplatePageConfDao; a null list is replaced with an empty one, and pageIndex is
     * inserted at position 0. Example: pageIndex 3 with options [12, 15] gives [3, 12, 15], so the
     * result holds page 3 first and then option pages 12 and 15, all tagged with pageIndex 3.
     */
    public final List<MagazinePage> getAllMagazinePagesForIndex(
            final String templateId, final float displayRatio, final int pageIndex)
            throws IllegalTemplateException {

    	// ナンバリングに必要なすべての構成番号リストを取得
    	List<Integer> optionsPageNo = new TemplatePageConfDao(mContext).getPageConf(templateId, pageIndex).getOptions();

    	//構成番号が見つからなかった

    	if(CommonUtils.isNull(optionsPageNo)){
    		// 構成番号リストを生成
    		optionsPageNo = new ArrayList<Integer>();
    	}

    	// 本体ページの構成番号を追加
    	optionsPageNo.add(0, pageIndex);

    	// The result has one entry per number in the list and keeps the list's order.
    	List<MagazinePage> docs = new ArrayList<MagazinePage>();

		 // 1か所分のひとまとまりのページデータを生成
    	for(Integer index : optionsPageNo){
   		   // Each call re-reads and re-parses the layout file, so n option pages cost n+1 file
   		   // reads here.
   		   docs.add(getMagazinePage(templateId, displayRatio, pageIndex, index));
    	}

    	return docs;
    }


    /**
     * すべてのテキスト情報を取得します.
     * @param templateId テンプレートID
     * @return テキスト情報
     * @throws IllegalTemplateException テンプレート情報取得に失敗した場合に発生
     */
    public final List<MagazineText> getAllMagazineText(final String templateId)
            throws IllegalTemplateException {

        // Texts are built with zoom 1.0, so their coordinates stay in raw layout units and are not
        // screen-scaled.
        try {

            // テンプレートJsonオブジェクトを生成
            final JSONObject template = getTemplateJson(templateId);

            // Main pages come first, then option pages, so the result follows that order.
            List<JSONObject> ptns = new ArrayList<JSONObject>();

            // ページの配列
            ptns.addAll(JsonUtils.asList(template.getJSONArray(PAGE)));
            // opt_page is optional; templates without it contribute only main-page texts.
            if(JsonUtils.has(template, OPT_PAGE)){
            	ptns.addAll(JsonUtils.asList(template.getJSONArray(OPT_PAGE)));
            }

            // 埋め込み画像のインデックスを取得する
            List<int[]> foilTextIndex = getFoilTextIndex(templateId);

        	// テンプレートデータに記載されたすべてのテキストが入るリストを生成する
	        final List<MagazineText> texts = new ArrayList<MagazineText>();

           	// すべてのページのテキスト情報を生成する
	        for (JSONObject page : ptns) {

	        	// 1ページのテキストを生成
		        MagazineText[] magTexts = createTextPrefVo(page, 1.0f, foilTextIndex);

		        // すべてのテキストリストに1ページのテキストたちを追加
		        if (!CommonUtils.isNull(magTexts)) {
		        	// createTextPrefVo returns null for a page with no text_pref key, and such
		        	// pages are skipped here.
		        	texts.addAll(Arrays.asList(magTexts));
		        }
            }

            // The list can be empty when no page has text entries.
            return texts;

        } catch (JSONException e) {
            // Also covers a missing "page" array or a text entry with missing keys.
            throw new IllegalTemplateException(ErrorCode.E030917, e);
        }
    }

    /**
     * Collects the distinct font ids used by the template's texts and its spine, in the order they
     * are first seen and leaving out the system font id. Zoom here is the raw template value with
     * no display ratio; it only scales coordinates and does not affect which fonts are found.
     */
    public List<Integer> getAllFontId(final String templateId) throws IllegalTemplateException {

        // テンプレートJsonオブジェクトを生成
        final JSONObject template;
        // レイアウトのズーム比率
        final float zoom;

        // JSON errors map to E030916; errors from reading the file keep their own codes from
        // createJsonObj.
        try {

            // getTemplateJson is inside the try, but the exceptions it throws are
            // IllegalTemplateException and pass through unchanged.
            template = getTemplateJson(templateId);

            // レイアウトのズーム比率
            zoom = Float.parseFloat(template.getString(ZOOM));

            // 使われてるフォントIDが入るリスト
            List<Integer> useFontIds = new ArrayList<Integer>();

            // All text objects from main and option pages are gathered first and only then reduced
            // to font ids.
            List<MagazineText> texts = new ArrayList<MagazineText>();

            // ページの配列
            List<JSONObject> ptns = JsonUtils.asList(template.getJSONArray(PAGE));

            // 埋め込み画像のインデックスを取得する
            List<int[]> foilTextIndex = getFoilTextIndex(templateId);

            // Main pages are scanned first, so their fonts come first in the result.
            for (JSONObject page : ptns) {

                // テキスト情報を生成
                MagazineText[] magTexts = createTextPrefVo(page, zoom, foilTextIndex);

                // 空のバリエーションはスキップ対象
                if (CommonUtils.isNull(magTexts) || magTexts.length == 0) {
                    // Both null (no text_pref key) and an empty text array are skipped.
                    continue;
                }

                texts.addAll(Arrays.asList(magTexts));
            }

            // Option pages are scanned only when the opt_page key exists.
            if(JsonUtils.has(template, OPT_PAGE)){
                // ページの配列
                ptns = JsonUtils.asList(template.getJSONArray(OPT_PAGE));

                // Same per-page handling as the main-page loop above.
                for (JSONObject page : ptns) {

                    // テキスト情報を生成
                    MagazineText[] magTexts = createTextPrefVo(page, zoom, foilTextIndex);

                    // 空のバリエーションはスキップ対象
                    if (CommonUtils.isNull(magTexts) || magTexts.length == 0) {
                        // Skips option pages without text entries in the same way.
                        continue;
                    }

                    // Option-page texts follow main-page texts, keeping first-seen order.
                    texts.addAll(Arrays.asList(magTexts));
                }
            }

            // Duplicates are removed with a linear contains check, so the cost grows with the
            // number of texts times the number of distinct fonts.
            for (MagazineText text : texts) {

                // Texts without default_font_id were given Font.SYSTEM_FONT_ID by createTextPrefVo
                // and are dropped by the next check.
                int fontId = text.getFontId();

                // Example: font ids 5, system, 7, 5 give the result [5, 7].
                if (fontId == Font.SYSTEM_FONT_ID) {
                    // システムフォントのIDは含めない
                    continue;

                } else if (useFontIds.contains(fontId)) {
                    // すでに使用しているリストに追加済みのフォント
                    continue;
                }

                // The first occurrence of each font id fixes its position in the list.
                useFontIds.add(fontId);
            }

            // 背表紙にも使用するフォントがあるので、フォントIDチェックする
            if (JsonUtils.has(template, SPINE)) {

                // Only the first text_pref entry of the spine is examined; an empty array throws
                // JSONException and so becomes E030916.
                JSONArray textPref = template.getJSONObject(SPINE).getJSONArray(TEXT_PREF);

                // デフォルトフォントがあれば取得する
                JSONObject textObj = textPref.getJSONObject(0);

                // The key must be present, non-null and not an empty string; get returns the raw
                // value, so equals("") matches only a string value.
                if (!textObj.isNull(DEFAULT_FONT_ID) && !textObj.get(DEFAULT_FONT_ID).equals("")) {

                    // getInt accepts a number or a numeric string; a non-numeric string throws
                    // JSONException.
                    int defaultFontId = textPref.getJSONObject(0).getInt(DEFAULT_FONT_ID);

                    // The spine font is added even when it equals the system font id, because the
                    // system font filter applies only to page texts.
                    if (!useFontIds.contains(defaultFontId)) {
                        useFontIds.add(defaultFontId);
                    }
                }
            }

            // May be empty when no text sets a font and there is no spine font.
            return useFontIds;

        } catch (JSONException e) {
            // Covers missing keys or wrong types in pages, option pages or the spine.
            throw new IllegalTemplateException(ErrorCode.E030916, e);
        }
    }

    /**
     * 埋め込み画像のインデックスを取得します
     * @param templateId テンプレートID
     * @return インデックス配列のリスト
     */
    private List<int[]> getFoilTextIndex(final String templateId) throws IllegalTemplateException {

        // Each int[] in the returned list pairs a page's base_img number (index 0) with a text id
        // on that page (index 1), as read by createTextPrefVo.
        TemplatePageConfDao pageConfDao = new TemplatePageConfDao(mContext);

        // A null list is handled downstream: createTextPrefVo then marks no text as foil.
        return pageConfDao.getFourfacebookConf(templateId, false).getFoilTexts();
    }

    /**
     * テンプレートjsonオブジェクトを取得します.
     * @param templateId テンプレートID
     * @return テンプレートのJSONオブジェクト
     */
    private JSONObject getTemplateJson(final String templateId) throws IllegalTemplateException {

        // テンプレートレイアウトファイルのファイルパス
        return createJsonObj(AppUtil.getSaveTemplateLayoutMetaPath(mContext, templateId).getPath());
    }

    /**
     * テンプレートのページ数を取得します.
     * @param templateId テンプレートID
     * @return ページ数
     */
    private int getPageNo(final String templateId) throws IllegalTemplateException {

        // テンプレートJsonオブジェクトを生成
        final JSONObject template = getTemplateJson(templateId);

        // Only the "page" array is counted; opt_page entries are excluded, and getPage relies on
        // this to split main pages from option pages.
        try {
            // ページの配列
            final JSONArray pageObj = template.getJSONArray(PAGE);

            // ページの配列
            final List<JSONObject> ptns = JsonUtils.asList(pageObj);

            // A template with an empty "page" array yields 0, which makes every medfNo count as an
            // option page in getPage.
            return ptns.size();

        } catch (JSONException e) {
            // Raised when the "page" key is missing or is not an array.
            throw new IllegalTemplateException(ErrorCode.E030908, e);
        }
    }

    /**
     * Reads a single page. A medfNo below the main page count indexes the "page" array directly;
     * any other value is looked up in opt_page by matching base_img. Example: with 10 main pages,
     * medfNo 3 returns page[3], while medfNo 12 returns the opt_page entry whose base_img is 12.
     * The layout file is read twice, once here and once inside getPageNo.
     */
    private MagazinePage getPage(final String templateId, final float displayRatio,
            final int pageIndex, final int medfNo) throws IllegalTemplateException {

        // JSON errors map to E030911, template-row errors to E030912, and the not-found checks
        // raise their own codes.
        try {
            // テンプレートJsonオブジェクトを生成
            final JSONObject template = getTemplateJson(templateId);

        	// ページ構成があるか
        	boolean shouldGetConfigration = getPageNo(templateId) <= medfNo;

        	// Option numbers are only valid when the template has an opt_page array.
        	if(shouldGetConfigration && !JsonUtils.has(template, OPT_PAGE)){
        		throw new IllegalTemplateException(ErrorCode.E030909);
        	}

            // ページの配列
            final JSONArray pageObj;

            // The choice of array decides how t is located further down: by position for main
            // pages, by base_img for option pages.
            if(!shouldGetConfigration){
                pageObj = template.getJSONArray(PAGE);
            }else{
                pageObj = template.getJSONArray(OPT_PAGE);
            }

            // レイアウトのズーム比率
            final float zoom = Float.parseFloat(template.getString(ZOOM)) * displayRatio ;

            // ページの配列
            final List<JSONObject> ptns = JsonUtils.asList(pageObj);

            /** 推奨色 */
            JSONObject recommendedColor = null;
            // 推奨色の利用判定
            boolean useRecommendedColor = false;

            // Same recommended-color handling as getMagazine; without it the page keeps 0.
            final TemplateData templateData = getTemplateData(templateId);
            if (templateData.hasRecommendedColor()) {
                recommendedColor = new JSONObject(templateData.getRecommendedColor());
                useRecommendedColor = true;
            }

            // 該当ページ構成を取得
            JSONObject t = null;

            // For option pages, base_img holds a number and is read with getInt, so a non-numeric
            // base_img on any scanned entry throws JSONException.
            if(shouldGetConfigration){
            	for(JSONObject js : ptns){
        			// The first entry whose base_img equals medfNo is taken.
        			if(js.getInt(BASE_IMG) == medfNo){
        				t = js;
        				break;
        			}
        		}
            }else{
            	// medfNo is below the page count here, so a non-negative value is in range.
            	t = ptns.get(medfNo);
            }

            // 該当ページが無い
            if(CommonUtils.isNull(t)){
            	// Reached when no opt_page entry has a matching base_img.
            	throw new IllegalTemplateException(ErrorCode.E030910);
            }

            // 埋め込み画像のインデックスを取得する
            List<int[]> foilTextIndex = getFoilTextIndex(templateId);

            // 画像情報を生成
            final MagazinePicture[] pictureVo = createImagePrefVo(t, templateId, zoom);

            // テキスト情報を生成
            final MagazineText[] textVo = createTextPrefVo(t, zoom, foilTextIndex);

            // 下地の画像ファイル
            Uri baseImg = AppUtil.getSaveTemplateFilePath(mContext, templateId, t.getString(BASE_IMG));

            // FourFacebookの構成編集の可否フラグ
            boolean isLayoutEdit = JsonUtils.has(t, FOURFACEBOOK_EDIT_FLAG)
                	&& t.getInt(FOURFACEBOOK_EDIT_FLAG) == 0;

            // FourFacebookのタイプ
            int fourType = 2;
            // As in getMagazine, the type is parsed from its string form and defaults to 2.
            if (JsonUtils.has(t, FOURFACEBOOK_TYPE)) {
            	fourType = Integer.parseInt(t.getString(FOURFACEBOOK_TYPE));
            }

            // pageのバックカラー情報を取得
            final int backColorInt = createBackColorInfo(mContext, t);

            /** 推奨色 */
            int recommendedColorInt = 0;
            // The color map is keyed by medfNo, so an option page looks up its own number before
            // falling back to "default".
            if (useRecommendedColor) {
                // 推奨色を保持
                recommendedColorInt = createRecommendedColorInfo(recommendedColor, medfNo);
            }

            // 見開きページ判定
            final boolean isSpreadPage = createSpreadPageInfo(t);

            // マガジンページをリストに追加
            return new MagazinePage(pageIndex, medfNo, baseImg.getPath(), pictureVo, textVo,
                                    backColorInt, recommendedColorInt, isSpreadPage,
                                    isLayoutEdit, fourType);

        } catch (JSONException e) {
            // Covers missing keys or wrong types on the chosen page or in the recommended color
            // JSON.
            throw new IllegalTemplateException(ErrorCode.E030911, e);
        } catch (AppException e) {
            // Raised only when reading the template row fails.
            throw new IllegalTemplateException(ErrorCode.E030912, e);
        }
    }


    /**
     * {@link JSONObject} のオブジェクトを生成します.
     * @param layoutUriPath ファイルパス
     * @return オブジェクト
     * @throws IllegalTemplateException テンプレートファイルが異常の場合に発生
     */
    private JSONObject createJsonObj(final String layoutUriPath) throws IllegalTemplateException {
        // FileNotFoundException must be caught before IOException because it is a subclass; in the
        // other order a missing file would get E030903 instead of TemplateNotFoundException.
        try {
            // テンプレート情報をファイルから取得
            String json = JsonFileUtil.getStoredJsonStringOrThrow(layoutUriPath);

            // json構造の文字列型の生成
            return new JSONObject(json);

        } catch (FileNotFoundException e) {
            // Only a missing file maps to the dedicated TemplateNotFoundException.
            throw new TemplateNotFoundException(ErrorCode.E030902, e);
        } catch (IOException e) {
            // Other read failures map to E030903.
            throw new IllegalTemplateException(ErrorCode.E030903, e);
        } catch (JSONException e) {
            // Text that is not a valid JSON object maps to E030904.
            throw new IllegalTemplateException(ErrorCode.E030904, e);
        }
    }

    /**
     * 画像情報を表すVoを生成します.
     * @param pageJson 画像JSON
     * @param templateId テンプレートID
     * @param zoom ズーム比率
     * @return 画像情報を表すVO配列
     * @throws JSONException 画像JSONのパースに失敗した場合に発生
     */
    private MagazinePicture[]
    		createImagePrefVo(final JSONObject pageJson, final String templateId, final float zoom)
    		throws JSONException {

        // Returns null, not an empty array, when the page has no image_pref key; an image_pref
        // that is present but empty gives a zero-length array instead.
        if (!pageJson.has(IMAGE_PREF)) {
            return null;
        }

        // 画像の配列
        JSONArray pictureObj = pageJson.getJSONArray(IMAGE_PREF);

        // 画像情報
        List<JSONObject> ptn = JsonUtils.asList(pictureObj);

        // 画像情報Voリスト
        List<MagazinePicture> vos = new ArrayList<MagazinePicture>();

        // Numeric fields are read with getString and then parsed, so they may be JSON numbers or
        // numeric strings; a non-numeric string throws NumberFormatException rather than
        // JSONException.
        for (JSONObject obj : ptn) {

            // 画像情報
            String id = obj.getString(ID);

            // 中央位置
            JSONArray tmpPositonArray = obj.getJSONArray(CENTER_POSITION);
            // Example: a template zoom of 0.25 and a display ratio of 2.0 give zoom 0.5, so a
            // center x of "200" becomes 100.0.
            final float imagePrefX = Float.parseFloat(tmpPositonArray.getString(0)) * zoom;
            final float imagePrefY = Float.parseFloat(tmpPositonArray.getString(1)) * zoom;

            // 描画位置
            JSONArray tmpPrefPointArray = obj.getJSONArray(RECT);
            // RectF's four-argument constructor takes left, top, right and bottom, so the third
            // and fourth rect values go into the right and bottom slots.
            final float rectX = Float.parseFloat(tmpPrefPointArray.getString(0)) * zoom;
            final float rectY = Float.parseFloat(tmpPrefPointArray.getString(1)) * zoom;
            final float rectWidth = Float.parseFloat(tmpPrefPointArray.getString(2)) * zoom;
            final float rectHeight = Float.parseFloat(tmpPrefPointArray.getString(3)) * zoom;

            // 切り抜き画像 無い場合があるので、nullチェック
            String cuttingImg = null;

            // isNull is true for both an absent key and a JSON null, so either case leaves
            // cuttingImg null.
            if (!obj.isNull(CUTTING_IMG)) {

                cuttingImg = obj.getString(CUTTING_IMG);


               // The file name from the layout is resolved against the template's saved files, and
               // only the path of the resulting Uri is kept.
               Uri cuttingImgUri = AppUtil.getSaveTemplateFilePath(mContext, templateId, cuttingImg);

               cuttingImg = cuttingImgUri.getPath();
            }

            // アスペクト比無い場合あり
            float aspect = Float.MAX_VALUE;
            // When aspect is absent it stays Float.MAX_VALUE.
            if (JsonUtils.has(obj, ASPECT)) {
                aspect = Float.parseFloat(obj.getString(ASPECT));
            }

            // 回転角度
            final float rad = Float.parseFloat(obj.getString(RAD));

            // 画像情報Vo
            MagazinePicture vo = new MagazinePicture(Integer.parseInt(id), new RectF(rectX, rectY,
                    rectWidth, rectHeight), new PointF(imagePrefX, imagePrefY), rad, cuttingImg,
                    aspect);

            // リストにセット
            vos.add(vo);
        }

        // Picture order follows the image_pref array.
        return vos.toArray(new MagazinePicture[0]);
    }

    /**
     * テキスト情報を表すVOを生成します.
     * @param pageJson JSONページ情報
     * @param zoom ズーム比率
     * @param foilTextIndex 埋め込み画像のインデックス
     * @return テキスト情報を表すVO配列
     * @throws JSONException テキストJSONのパースに失敗した場合に発生
     */
    private MagazineText[] createTextPrefVo(final JSONObject pageJson, final float zoom,
                                List<int[]> foilTextIndex) throws JSONException {

        // Returns null when there is no text_pref key; callers check for null before using the
        // result.
        if (!pageJson.has(TEXT_PREF)) {
            return null;
        }

        // Holds the ids of this page's texts that are foil texts.
        List<Integer> foilTextIds = new ArrayList<Integer>();

        // nullの場合はテキスト配列のインデックス指定で埋め込み画像判定を行う
        if (!CommonUtils.isNull(foilTextIndex)) {

            // A null or empty foil list leaves the ids empty, so every text ends up with isFoil
            // false.
            for (int j = 0; j < foilTextIndex.size(); j++) {
                // The page's base_img is read as an int only inside this loop. Example: pairs
                // [[5,2],[5,4],[7,1]] on a page with base_img 5 give foil ids [2, 4].
                if (foilTextIndex.get(j)[0] == pageJson.getInt(BASE_IMG)) {
                    foilTextIds.add(foilTextIndex.get(j)[1]);
                }
            }
        }

        // テキストの配列
        JSONArray textObj = pageJson.getJSONArray(TEXT_PREF);

        // テキスト情報
        List<JSONObject> ptn = JsonUtils.asList(textObj);

        // テキスト情報Voリスト
        List<MagazineText> vos = new ArrayList<MagazineText>();

        // Index order is kept, so the output array matches text_pref order.
        for (int i = 0; i < ptn.size(); i++) {
            JSONObject obj = ptn.get(i);

            // 回転角度
            final float rad = Float.parseFloat(obj.getString(RAD));

            // 座標位置
            JSONArray tmpPositonArray = obj.getJSONArray(POSITION);
            // Text position and rect are scaled by zoom the same way as images; in
            // getAllMagazineText zoom is 1.0, which leaves them unscaled.
            final float textPrefX = Float.parseFloat(tmpPositonArray.getString(0)) * zoom;
            final float textPrefY = Float.parseFloat(tmpPositonArray.getString(1)) * zoom;

            // テキスト枠サイズ
            JSONArray tmpPrefPointArray = obj.getJSONArray(RECT);
            // As for pictures, the third and fourth values go into RectF's right and bottom slots.
            final float rectX = Float.parseFloat(tmpPrefPointArray.getString(0)) * zoom;
            final float rectY = Float.parseFloat(tmpPrefPointArray.getString(1)) * zoom;
            final float rectWidth = Float.parseFloat(tmpPrefPointArray.getString(2)) * zoom;
            final float rectHeight = Float.parseFloat(tmpPrefPointArray.getString(3)) * zoom;

            // テキストサイズ
            final int textSize = obj.getInt(TEXTSIZE);

            // テキストカラー
            final String textColor = obj.getString(COLOR);

            // フォントID
            final int fontId;

            // デフォルトテキスト
            final String defaultText = obj.getString(DEFAULT_TEXT);

            // 埋め込み画像用テキストかどうか
            boolean isFoil = false;

            // The Integer from the list is unboxed before ==, so the ids are compared as numbers.
            // Example: foil ids [2, 4] and a text id of 4 set isFoil to true.
            for (int j = 0; j < foilTextIds.size(); j++) {
                if (foilTextIds.get(j) == obj.getInt(ID)) {
                    isFoil = true;
                }
            }

            // Texts without a font id get the system font id, which getAllFontId later leaves out.
            if (JsonUtils.has(obj, DEFAULT_FONT_ID)) {
                fontId = obj.getInt(DEFAULT_FONT_ID);
            } else {
                fontId = Font.SYSTEM_FONT_ID;
            }
            // スタイル
            int fontStyleId = MagazineText.FontStyle.NORMAL.getStyleId();
            // Style is optional and defaults to NORMAL.
            if (JsonUtils.has(obj, STYLE)) {

                int sTmp = obj.getInt(STYLE);

                // A style outside FontStyle's min..max range is ignored and NORMAL is kept.
                if (sTmp >= MagazineText.FontStyle.getMinId() && MagazineText.FontStyle.getMaxId() >= sTmp) {
                    fontStyleId = sTmp;
                }
            }

            // 出力時の横位置
            int alignX;
            // Alignment defaults to LEFT and, unlike style, is not range-checked.
            if (JsonUtils.has(obj, ALIGN_X)) {
                alignX = obj.getInt(ALIGN_X);
            } else {
                alignX = MagazineText.Align.LEFT.getAlignId();
            }

            // 文字の編集可否フラグ
            boolean isTextEdit = JsonUtils.has(obj, FOURFACEBOOK_EDIT_FLAG)
               	&& obj.getString(FOURFACEBOOK_EDIT_FLAG).equals("0");

            // 縦書きの行間マージン
            float vtextMargin = DEFAULT_TEXT_MARGIN;
            // The vertical line margin defaults to DEFAULT_TEXT_MARGIN (1.15) when absent;
            // getDouble accepts a number or a numeric string.
            if (JsonUtils.has(obj, MARGIN)) {
                vtextMargin = (float) obj.getDouble(MARGIN);
            }

            /** 自動入力の設定値 */
            MagazineTextAutoFillPref autoFillPref;

            // テンプレートデータ内の自動入力設定値を取得
            if (JsonUtils.has(obj, AUTOFILL_PREF)) {

            	// 自動入力
                JSONObject autofill = obj.getJSONObject(AUTOFILL_PREF);

                // タイプ
                int type = 0;
                // Every autofill field is optional, and each missing one gets the same default as
                // the no-autofill branch below.
                if (JsonUtils.has(autofill, TYPE)) {
                    type = autofill.getInt(TYPE);
                }
                // 値
                String value = "";
                // value falls back to an empty string when absent.
                if (JsonUtils.has(autofill, VALUE)) {
                    value = autofill.getString(VALUE);
                }

                // 写真ID
                int photoId = 0;
                // photo_id falls back to 0 when absent.
                if (JsonUtils.has(autofill, PHOTO_ID)) {
                    photoId = autofill.getInt(PHOTO_ID);
                }

                String format = "";
                // format falls back to an empty string when absent.
                if (JsonUtils.has(autofill, FORMAT)) {
                	format = autofill.getString(FORMAT);
                }

                // A partial autofill object is completed with defaults rather than rejected.
                autoFillPref = new MagazineTextAutoFillPref(type, value, photoId, format);

            } else {
                // Texts without autofill_pref get type 0, an empty value, photo 0 and an empty
                // format.
                autoFillPref = new MagazineTextAutoFillPref(0, "", 0, "");
            }

            // テキスト情報Vo
            MagazineText vo = new MagazineText(new RectF(rectX, rectY, rectWidth, rectHeight),
                            zoom, defaultText, defaultText, fontId, textColor, fontStyleId,
                            alignX, isTextEdit, isFoil, vtextMargin, textSize,
                            new PointF(textPrefX, textPrefY), rad, autoFillPref);

            // リストにセット
            vos.add(vo);
        }

        // An empty text_pref array gives a zero-length array rather than null.
        return vos.toArray(new MagazineText[0]);
    }

    /**
     * 背表紙情報を表すVOを生成します.
     * @param spineJson JSON背表紙情報
     * @return 背表紙情報を表すVO
     * @throws JSONException 背表紙JSONのパースに失敗した場合に発生
     */
    private Spine createSpineVo(final JSONObject spineJson) throws JSONException {

        // 1つでも未出力のキーがあったら、背表紙は出力不可とする
        if(spineJson.isNull(BACKGROUND_COLOR) || spineJson.get(BACKGROUND_COLOR).equals("#")){
        	// 背景色の設定が無い場合
            return null;
        }else if(spineJson.isNull(MARGIN_TOP) || spineJson.get(MARGIN_TOP).equals("")){
        	// 背表紙の上部マージンの設定が無い場合
        	return null;
        }else if(spineJson.isNull(MARGIN_BOTTOM) || spineJson.get(MARGIN_BOTTOM).equals("")){
        	// 背表紙の下部マージンの設定が無い場合
        	return null;
        }else if(spineJson.getJSONObject(SIZE).isNull(WIDTH) || spineJson.getJSONObject(SIZE).get(WIDTH).equals("")){
        	// テキストエリアの幅の設定が無い場合
        	return null;
        }else if(spineJson.getJSONObject(SIZE).isNull(HEIGHT) || spineJson.getJSONObject(SIZE).get(HEIGHT).equals("")){
        	// テキストエリアの高さの設定が無い場合
        	return null;
        }else if(spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).isNull(COLOR) || spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).get(COLOR).equals("#")){
        	// 文字色の設定が無い場合
        	return null;
       }else if(spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).isNull(TEXTSIZE) || spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).get(TEXTSIZE).equals("")){
        	// テキストサイズの設定が無い場合
    	   return null;
        }else if(spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).isNull(STYLE) || spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).get(STYLE).equals("")){
        	// 字体のスタイルの設定が無い場合
    	   return null;
        }else if(spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).isNull(DEFAULT_FONT_ID) || spineJson.getJSONArray(TEXT_PREF).getJSONObject(0).get(DEFAULT_FONT_ID).equals("")){
        	// デフォルトのフォントIDの設定が無い場合
    	   return null;
        }




        // 背景色
        final String backgroundColor = spineJson.getString(BACKGROUND_COLOR);
        // 上部マージン
        final int marginTop = spineJson.getInt(MARGIN_TOP);
        // 下部マージン
        final int marginBottom = spineJson.getInt(MARGIN_BOTTOM);
        // sizeオブジェクト
        final JSONObject size = spineJson.getJSONObject(SIZE);

        // テキストエリア幅
        final int width = size.getInt(WIDTH);
        // テキストエリア高さ
        final int height = size.getInt(HEIGHT);

        // 文字色
        JSONArray textPref = spineJson.getJSONArray(TEXT_PREF);
        // Reached only when all nine checks above pass; a background or text color of just "#"
        // counts as unset, and only the first text_pref entry describes the spine text.
        final String fontColor = textPref.getJSONObject(0).getString(COLOR);
        // テキストサイズ
        final int textSize = textPref.getJSONObject(0).getInt(TEXTSIZE);
        // 字体のスタイル
        final int fontStyle = textPref.getJSONObject(0).getInt(STYLE);
        // デフォルトのフォントID
        final int fontId = textPref.getJSONObject(0).getInt(DEFAULT_FONT_ID);

        // Margins, sizes, text size, style and font id are passed unscaled; the spine gets no zoom
        // applied.
        return new Spine(backgroundColor, marginTop, marginBottom, width, height, fontColor,
                         textSize, fontStyle, fontId);
    }


    /**
     * テンプレートの縮小率を取得します.
     * @param templateId テンプレートID
     * @return 縮小率
     * @throws IllegalTemplateException テンプレートファイルが異常の場合に発生
     */
    public final float getReduceRatio(final String templateId) throws IllegalTemplateException {

        // テンプレートJsonオブジェクトを生成
        final JSONObject template = getTemplateJson(templateId);

        // Returns the raw zoom from the file, without any display ratio.
        String zoom;
        // Only the lookup is guarded; a missing or null zoom maps to E030905.
        try {
            // getString returns a number's string form, so zoom may be stored as a number or as a
            // string.
            zoom = template.getString(ZOOM);
        } catch (JSONException e) {
            // File-level errors have already been thrown by getTemplateJson with their own codes.
            throw new IllegalTemplateException(ErrorCode.E030905, e);
        }

        // Parsing happens outside the try, so a non-numeric zoom throws NumberFormatException
        // instead of IllegalTemplateException.
        return Float.valueOf(zoom);
    }


    /**
     * ページのバックカラー設定値を設定します.
     * @param aCotext コンテキスト
     * @param pageJson JSONページ情報
     * @return 色
     * @throws JSONException ページJSONのパースに失敗した場合に発生
     */
    private int createBackColorInfo(final Context aCotext, final JSONObject pageJson) throws JSONException {
        // 設定値が無い場合、既定色を返す
        if (!pageJson.has(BACK_COLOR)) {
            // Pages without back_color use the app's default template back color resource.
            return ContextCompat.getColor(aCotext, R.color.app_template_back_color);
        }

        // The string is converted by ColorUtil into an int color.
        final String backColor = pageJson.getString(BACK_COLOR);
        final int backColorInt = ColorUtil.convertToColorInt(backColor);

        // The result is the color int as returned by ColorUtil.
        return backColorInt;
    }

    /**
     * 推奨色設定値を設定します.
     * @param recommendedColor 推奨色情報
     * @param pageIndex ページインデックス
     * @return 推奨色(推奨色情報またはデフォルト色が無い場合は0)
     * @throws JSONException 推奨色設定値のパースに失敗した場合に発生
     */
    private int createRecommendedColorInfo(final JSONObject recommendedColor, final int pageIndex)
            throws JSONException {

        // A null map gives 0, the same value callers use for "no recommended color".
        if (CommonUtils.isNull(recommendedColor)) {
            return 0;
        }

        // Without a "default" entry the whole map is ignored, even if it has per-page keys.
        if (!recommendedColor.has(RECOMMENDED_COLOR_DEFAULT)) {
            return 0;
        }

        // Page keys are the decimal form of the index. Example: with keys "default" and "2", index
        // 2 uses the "2" color while index 3 falls back to the "default" color.
        String color;
        // JsonUtils.has is used for the page key, while the "default" check above uses
        // JSONObject.has.
        if (JsonUtils.has(recommendedColor, String.valueOf(pageIndex))) {
            color = recommendedColor.getString(String.valueOf(pageIndex));
        } else {
            color = recommendedColor.getString((RECOMMENDED_COLOR_DEFAULT));
        }

        // The chosen color string goes through the same ColorUtil conversion as back colors.
        int recommendedColorInt = ColorUtil.convertToColorInt(color);

        // The int is stored on the MagazinePage as its recommended color.
        return recommendedColorInt;
    }

    /**
     * 見開きページ設定値を設定します.
     * @param pageJson ページ情報
     * @return 見開き情報(true:見開きページ false:見開きではないページ)
     * @throws JSONException 見開きページ設定値のパースに失敗した場合に発生
     */
    private boolean createSpreadPageInfo(final JSONObject pageJson) throws JSONException {

        // Pages without is_spread are single pages.
        if (!pageJson.has(IS_SPREAD)) {
            return false;
        }

        // Any non-zero integer marks a spread, and a non-numeric value throws JSONException.
        return (0 != pageJson.getInt(IS_SPREAD));
    }

    /**
     * テンプレートデータを取得します.
     * @param templateId テンプレートID
     * @return マガジンテンプレートVO
     * @throws AppException テンプレートデータ取得に失敗した場合
     */
    private TemplateData getTemplateData(final String templateId) throws AppException {

        // テンプレートDAO
        final TemplateDao templateDao = TemplateDao.getWritable(mContext);
        // The template row supplies the recommended color and create-navi data; failures surface
        // as AppException, which the callers map to their own codes.
        return templateDao.getTemplateDataById(templateId);
    }

    /**
     * テンプレートのページ数を取得します.
     * @param templateId テンプレートID
     * @return ページ数
     * @throws IllegalTemplateException 取得に失敗した場合に発生
     */
    public final int getTemplatePageNumber(final String templateId) throws IllegalTemplateException {

        // テンプレートJsonオブジェクトを生成
        final JSONObject template = getTemplateJson(templateId);

        // Counts main pages only; opt_page entries are not included.
        try {
            // Uses the raw array length and does not check individual page objects.
            return template.getJSONArray(PAGE).length();
        } catch (JSONException e) {
            // Raised when "page" is missing or is not an array.
            throw new IllegalTemplateException(ErrorCode.E030913, e);
        }
    }

    /**
     * テンプレートのページを編集可能かどうか判断します.
     *
     * <p> テキスト・画像が存在しない場合は、編集不可とする
     *
     * @param templateId テンプレートID
     * @param page ページ
     * @return true:編集可能 false:編集不可能
     * @throws IllegalTemplateException 判定に失敗した場合に発生
     */
    public final boolean isEditable(final String templateId, final int page)
            throws IllegalTemplateException {

        // テンプレートJsonオブジェクトを生成
        JSONObject template = getTemplateJson(templateId);

        // Page selection follows the same split as getPage: below the main count indexes "page",
        // otherwise opt_page is searched by base_img.
        try {
            // ページの配列
            final JSONArray pageObj = template.getJSONArray(PAGE);

            // ページの配列
        	final List<JSONObject> ptns = JsonUtils.asList(pageObj);

            // Stays null when no option entry matches, which leads to E030915.
            JSONObject objPage = null;

            // ページ構成があるか
            boolean shouldGetConfigration = ptns.size() <= page;

            // Option numbers need an opt_page array; without one this raises E030914.
            if(shouldGetConfigration && !JsonUtils.has(template, OPT_PAGE)){
            	throw new IllegalTemplateException(ErrorCode.E030914);
            }

            // The loop does not stop at a match, so if several opt_page entries share a base_img
            // the last one is used, whereas getPage uses the first.
            if(shouldGetConfigration){
            	for(JSONObject js : JsonUtils.<JSONObject>asList(template.getJSONArray(OPT_PAGE))){
        			if(js.getInt(BASE_IMG) == page){
        				objPage = js;
        			}
        		}
            }else{
            	// A non-negative index below the main count is in range here.
            	objPage = ptns.get(page);
            }

            // Raised when no opt_page entry matches the requested number.
            if(CommonUtils.isNull(objPage)){
            	throw new IllegalTemplateException(ErrorCode.E030915);
            }

            // These stay empty when the page has no image_pref or text_pref key, and they then
            // count as zero entries.
            List<JSONObject> picturePrefs = new ArrayList<JSONObject>();

            List<JSONObject> textPrefs = new ArrayList<JSONObject>();

            // 画像VOが存在するかチェック
            if (objPage.has(IMAGE_PREF)) {

                // Only the entries are counted; their contents are not checked.
                final JSONArray image = objPage.getJSONArray(IMAGE_PREF);

                picturePrefs = JsonUtils.asList(image);
            }

            if (objPage.has(TEXT_PREF)) {

                // テキストVOが存在するかチェック
            	final JSONArray text = objPage.getJSONArray(TEXT_PREF);

                // The page is editable when either list has at least one entry, so a page with
                // only images or only texts is still editable.
                textPrefs = JsonUtils.asList(text);
            }

            // テキストか画像VOが1つ以上の存在する場合
            return !(picturePrefs.size() <= 0 && textPrefs.size() <= 0);

        } catch (JSONException e) {
            // Any key or type error while choosing the page or reading its arrays maps to E030906.
            throw new IllegalTemplateException(ErrorCode.E030906, e);
        }
    }

}
