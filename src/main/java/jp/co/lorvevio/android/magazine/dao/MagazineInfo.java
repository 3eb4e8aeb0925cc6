/*
 * Reads, writes, copies and deletes magazine projects, each kept in its own directory as a JSON
 * metadata file plus rendered page images. Loading always starts in createJsonObjFromMagdata,
 * which parses the file that getMetaFilePath locates. getMagazineInfo then copies the saved values
 * onto a blank Magazine that TemplateMetaDao builds from the template. Saving works the other way:
 * convertToJson and convertPageToJson serialize the model, dividing positions by the reduce ratio,
 * and saveMagazineInformation overwrites the file. Page images are composed by getBitmap in a
 * fixed order (background, photos, template, texts, bleed trim); share and gallery exports copy a
 * bitmap, can stamp a logo, and save it as JPEG.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.AutofillUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.JsonFileUtil;
import jp.co.lorvevio.android.magazine.vo.BrowseMagazineInfo;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.Spine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マガジン情報取得クラス。
 *
 */
@SuppressWarnings("deprecation")
public class MagazineInfo {

    /** Log. */
    private static final Logger LOGGER = Logger.getLogger(MagazineInfo.class, false);

    /** sortの種類。 */
    public enum MagazineSort {
        /** 更新日時順。 */
        LAST_MODIFIED(0),
        /** マガジンラベル名順。 */
        LABEL(1);

        /** sortのID。 */
        int sortId;

        /**
         * コンストラクタ。
         *
         * @param sortId sortのID
         */
        MagazineSort(final int sortId) {
            this.sortId = sortId;
        }

        /**
         * 渡されたIDに対応するSort設定を返します。
         *
         * @param sortId sortのID
         * @return 対応するSort設定。該当なければ更新日時順
         */
        public static MagazineSort getSort(final int sortId) {
            // Linear scan over the two constants. Any id that matches neither, such as 5 or -1,
            // falls through to LAST_MODIFIED, so callers never get null back.
            for (MagazineSort sort:values()) {
                if (sort.sortId == sortId) {
                    return sort;
                }
            }
            return LAST_MODIFIED;
        }
    }

    /** 設定された Json の template_id のキー名. */
    protected static final String JSON_NAME_TEMPLATE_ID = "template_id";
    /** JSONファイル内の表紙の名前. */
    private static final String JSON_NAME_LABEL = "title";
    /** JSONファイル内のid名. */
    private static final String JSON_NAME_ID = "id";
    /** JSON内の自作かどうか設定するキー名. */
    private static final String JSON_NAME_MINE = "mine";
    /** JSONファイル内のページ名. */
    protected static final String JSON_NAME_PAGES = "pages";
    /** JSONファイル内のページインデックスの名前. */
    protected static final String JSON_NAME_PAGE_INDEX = "index";
    /** JSONファイル内のページの元画像の番号の名前. */
    private static final String JSON_NAME_PAGE_BASE_IMG = "base_img";
    /** JSONファイル内の写真名. */
    protected static final String JSON_NAME_PICTURES = "pictures";
    /** JSONファイル内の写真のインデックスの名前. */
    protected static final String JSON_NAME_PICTURE_INDEX = "index";
    /** JSONファイル内の写真のリソースID番号の名前. */
    protected static final String JSON_NAME_PICTURE_RESOURCE_ID = "recource_id";
    /** JSONファイル内の写真日付の名前. */
    protected static final String JSON_NAME_PHOTO_DATE = "photodate";
    /** JSONファイル内の写真のマテリアルID番号の名前. */
    protected static final String JSON_NAME_PICTURE_MATERIAL_ID = "material_id";
    /** JSONファイル内の写真のccW方向への回転角度の名前. */
    private static final String JSON_NAME_PICTURE_DEGREE = "degree";
    /** JSONファイル内フィルタID. */
    private static final String JSON_NAME_PICTURE_FILTER_ID = "filter_id";
    /** JSONファイル内のテキスト名. */
    private static final String JSON_NAME_TEXTS = "texts";
    /** JSONファイル内のテキストインデックスの名前. */
    private static final String JSON_NAME_TEXT_INDEX = "index";
    /** JSONファイル内のテキスト内容の名前. */
    private static final String JSON_NAME_TEXT_CONTENT = "content";
    /** JSONファイル内のテキストのフォントIDの名前. */
    private static final String JSON_NAME_TEXT_FONT_ID = "font_id";
    /** JSONファイル内のテキストのカラーの名前. */
    private static final String JSON_NAME_TEXT_COLOR = "color";
    /** JSONファイル内のテキストのサイズの名前. */
    private static final String JSON_NAME_TEXT_SIZE = "size";
    /** JSONファイル内のテキストのスタイルの名前. */
    private static final String JSON_NAME_TEXT_STYLE = "text_style";
    /** JSONファイル内の白紙ページの背景色. */
    private static final String JSON_NAME_BACK_COLOR = "back_color";
    /** JSONファイル内の見開きか単ページかの設定. */
    private static final String JSON_NAME_IS_SPREAD = "is_spread";
    /** JSONファイル内の写真のスケールの名前. */
    private static final String JSON_NAME_PICTURE_SCALE = "scale";
    /** JSONファイル内の写真のX座標の名前. */
    private static final String JSON_NAME_CENTER_X = "center_x";
    /** JSONファイル内の写真のY座標の名前. */
    private static final String JSON_NAME_CENTER_Y = "center_y";
    /** JSONファイル内のテキストの入力内容の名前. */
    private static final String JSON_NAME_TEXT_INPUT_CONTENT = "input_content";
    /** JSONファイル内のテキストの自動入力情報. */
    protected static final String JSON_NAME_TEXT_AUTOFILL_INFO = "text_autofill_info";
    /** JSONファイル内の写真自動入力のオンオフの名前. */
    protected static final String JSON_NAME_TEXT_AUTOFILL_PHOTODATE = "autofill_photodate";
    /** JSONファイル内のタイトル優先フラグの名前. */
    protected static final String JSON_NAME_TEXT_AUTOFILL_TITLE_SPECIFIED = "title_specified";
    /** JSONファイル内のノンブルのオンオフの名前. */
    protected static final String JSON_NAME_TEXT_AUTOFILL_NOMBRE = "autofill_nombre";
    /** JSONファイル内のサブタイトル優先フラグの名前. */
    protected static final String JSON_NAME_TEXT_AUTOFILL_SUBTITLE_SPECIFIED = "subtitle_specified";
    /** JSONファイルの背表紙の情報. */
    protected static final String JSON_NAME_SPINE = "spine";
    /** JSONファイルの背表紙表記の設定. */
    protected static final String JSON_NAME_NEED_SPINE_TITLE = "need_spine_title";
    /** JSONフアイルの背表紙のテキスト名. */
    protected static final String JSON_NAME_SPINE_TEXTS = "texts";
    /** JSONファイルの背表紙のテキストインデックスの名前. */
    protected static final String JSON_NAME_SPINE_TEXT_INDEX = "index";
    /** JSONファイルの背表紙のテキストのX座標. */
    protected static final String JSON_NAME_SPINE_TEXT_CENTER_X = "center_x";
    /** JSONファイルの背表紙のテキストのY座標. */
    protected static final String JSON_NAME_SPINE_TEXT_CENTER_Y = "center_y";
    /** JSONファイルの背表紙のテキスト内容. */
    protected static final String JSON_NAME_SPINE_TEXT_CONTENT = "content";
    /** JSONファイルの写真のB5印刷の横座標の名前. */
    private static final String JSON_NAME_CENTER_FOR_B5_X = "center_for_b5_x";
    /** JSONファイルの写真のB5印刷の縦座標の名前. */
    private static final String JSON_NAME_CENTER_FOR_B5_Y = "center_for_b5_y";
    /** JSONファイルの最終保存日時. */
    private static final String JSON_NAME_MODIFIED_DATE = "modified_date";
    /** JSONファイルの Fourface book 用設定. */
    protected static final String JSON_NAME_FOURFACEBOOK_SETTING = "fourfacebook_setting";
    /** JSONファイルの Fourfacebook 設定のインナーについてるシール用文字群. */
    protected static final String JSON_NAME_FOIL_TEXTS = "foil_texts";
    /** JSONファイルの Fourfacebook 設定のインナーについてる身長情報文字群. */
    protected static final String JSON_NAME_BABY_HEIGHT = "baby_height";
    /** JSONファイルの Fourfacebook の種類. */
    protected static final String JSON_NAME_FOURFACEBOOK_TYPE = "fourfacebook_type";


    /**
     * 表示マガジンリスト情報を取得します。<br>
     * マイマガジン情報を一覧して、マガジンリストとしてリターンします。
     *
     * @param context コンテキスト
     * @param sort sort種別
     * @throws IllegalMagazineException 画像保存先ディレクトリが存在しない場合
     * @return マイマガジン情報（リスト）
     */
    public final ArrayList<BrowseMagazineInfo> getMyBrowseMagazineInfoList(final Context context,
                                                                           final MagazineSort sort)
            throws IllegalMagazineException {
        // The result has one entry per item in the save directory: full info for own magazines, a
        // name-only BrowseMagazineInfo when the metadata can't be read or lacks a key, and null
        // when the mine flag is false.
        ArrayList<BrowseMagazineInfo> magazineList = new ArrayList<BrowseMagazineInfo>();
        //1.マガジン保存先ディレクトリ取得
        Uri saveMagPath = AppUtil.getSaveMagazineDirPath(context);
        // The directory entries are taken as magazines, and each entry's name is used as its
        // magazine id further down.
        File directory = new File(saveMagPath.getPath());

        //2.マガジンを取得
        File[] magdatas = directory.listFiles();
        // listFiles returns null when the path is not a readable directory, and that is reported
        // as E030124. An existing but empty directory gives an empty array, and the result is then
        // an empty list.
        if (CommonUtils.isNull(magdatas)) {
            throw new IllegalMagazineException(ErrorCode.E030124);
        }
        // Newest first: comparing mag2 to mag1 reverses the natural order, so an entry modified at
        // 2000 ms comes before one modified at 1000 ms. This order is what callers get when sort
        // is LAST_MODIFIED.
        Arrays.sort(magdatas, new Comparator<File>() {
            @Override
            public int compare(File mag1, File mag2) {
                Long mag1Date = mag1.lastModified();
                Long mag2Date = mag2.lastModified();
                return mag2Date.compareTo(mag1Date);
            }
        });

        //5.リストの作成
        for (File magdata : magdatas) {
            //15.1.マガジン設定情報ファイルを読み込んで JSONObject を作成
            JSONObject metaJson;
            try {
                // The entry name is passed as the magazine id, so getMetaFilePath resolves the
                // metadata file inside that directory. A missing, unreadable or malformed file
                // adds a name-only entry instead of aborting the whole listing.
                metaJson = createJsonObjFromMagdata(context, magdata.getName());
            } catch (IllegalMagazineException e) {
                magazineList.add(new BrowseMagazineInfo(magdata.getName()));
                continue;
            }

            String magazineLabel = null;
            String templateId = null;
            String magazineId = null;
            Boolean isMine = null;

            //15.2.マガジン情報を取得
            try {
                // getString throws when a key is absent, so a missing title, template_id, id or
                // mine lands in the catch below. An empty label is replaced by a single full-width
                // space.
                magazineLabel = AppUtil.replaceNewLineToSpace(metaJson.getString(JSON_NAME_LABEL));
                magazineLabel = (CommonUtils.isEmpty(magazineLabel)) ? "　" : magazineLabel;
                templateId = metaJson.getString(JSON_NAME_TEMPLATE_ID);
                magazineId = metaJson.getString(JSON_NAME_ID);
                // Boolean.valueOf gives true only for the text "true" (any case). convertToJson
                // stores mine as the boolean true, which getString turns into that text.
                isMine = Boolean.valueOf(metaJson.getString(JSON_NAME_MINE));
            } catch (JSONException e) {
                magazineList.add(new BrowseMagazineInfo(magdata.getName()));
                continue;
            }
            //自作じゃない場合は null を追加
            if (!isMine) {
                // The null keeps one list slot per directory entry, so callers must handle null
                // elements.
                magazineList.add(null);
            } else {
                magazineList.add(new BrowseMagazineInfo(templateId, magazineId, magazineLabel));
            }

        }
        //6.ソート
        if (sort == MagazineSort.LABEL) {
            // Collections.sort is stable, so entries with equal labels keep their newest-first
            // order. null elements and entries whose getLabel returns null are pushed to the end.
            // The compareTo comparison is case-sensitive, so "Abc" sorts before "abc".
            Collections.sort(magazineList, new Comparator<BrowseMagazineInfo>() {
                @Override
                public int compare(BrowseMagazineInfo mag1, BrowseMagazineInfo mag2) {
                    String label1 = (mag1 == null) ? null : mag1.getLabel();
                    String label2 = (mag2 == null) ? null : mag2.getLabel();
                    // Null labels compare greater than any label. Two nulls compare equal, so
                    // their relative order is kept.
                    if (label1 == null) {
                        return (label2 == null) ? 0 : 1;
                    }
                    if (label2 == null) {
                        return -1;
                    }
                    return label1.compareTo(label2);
                }
            });
        }

        //7.リターン
        return magazineList;
    }

    /**
     * サンプルマガジン情報を取得します。
     *
     * @return サンプルマガジン情報
     */
    public final BrowseMagazineInfo.SampleBrowseMagazineInfo getSampleMagazineInfo() {
        //サンプルマガジン情報を返す。
        return BrowseMagazineInfo.getSample();
    }

    /**
     * マガジンのページ数を取得します。
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @throws IllegalMagazineException MagazineID 無効時
     * @return マガジンのページ数
     */
    public final int getPageNum(Context context, String magazineId)
            throws IllegalMagazineException {

        // The count comes from the saved pages array, not from the template, so it reflects what
        // was last written to the metadata file.
        JSONObject magDataJson = createJsonObjFromMagdata(context, magazineId);
        //ページデータを取得する
        JSONArray pages = null;
        try {
            pages = magDataJson.getJSONArray(JSON_NAME_PAGES);
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030108, e);
        }
        //pageの数を返す
        return pages.length();
    }


    /**
     * テンプレートから提供された自動入力設定をmagに設定する.
     * @param context
     * @param mag
     * @throws IllegalTemplateException
     * @throws AppException
     */
    private void setDefaultAutoInputSettings(Context context, Magazine mag)
        throws IllegalTemplateException, AppException {
        // Looks up the template data by the magazine's template id, then lets AutofillUtil apply
        // that template's default autofill settings to mag in place.
        TemplateDao dao = TemplateDao.getWritable(context);
        TemplateData tempData = dao.getTemplateDataById(mag.getTemplateId());
        AutofillUtil util = new AutofillUtil(context, tempData);
        util.setDefaultAutoInputSettings(mag);
    }

    /**
     * テンプレートのIDと縮小率をもとに空テンプレートのマガジンを作成して返す.
     * @param context
     * @param templateId
     * @return
     * @throws IllegalTemplateException
     * @throws AppException
     */
    public final Magazine getEmptyMagazineInfo(Context context, String templateId, float scale)
            throws IllegalTemplateException, AppException {
        // Builds a blank magazine from the template metadata at the given view scale, then applies
        // the template's default autofill settings. No saved magazine file is read here.
        TemplateMetaDao dao = new TemplateMetaDao(context);
        Magazine mag = dao.getMagazine(templateId, scale);
        setDefaultAutoInputSettings(context, mag);
        return mag;
    }

    /**
     * マガジン情報を取得します。<br>
     * マガジンIDからmagdataファイルを読み込み、マガジン情報を設定して、リターンします。
     *
     * <p>ネスト:IOException > FileNotFoundException
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @throws IllegalMagazineException MagazineInformation無効時
     * @throws IllegalTemplateException テンプレートが無効
     * @throws AppException Magazine画像作成時
     * @return マガジン情報
     */
    public final Magazine getMagazineInfo(final Context context, final String magazineId,
                                          final float scale)
            throws IllegalMagazineException, IllegalTemplateException, AppException {

        TemplateMetaDao dao = new TemplateMetaDao(context);
        // The reduce ratio belongs to the template named in the saved file. getTemplateId parses
        // the metadata file once here, and createJsonObjFromMagdata parses it again below.
        float reduceRatio = dao.getReduceRatio(getTemplateId(context, magazineId));

        try {
            // Saved centre coordinates are in unreduced template units, and multiplying by
            // reduceRatio times scale maps them to view units. Example: reduceRatio 0.5 and scale
            // 1.5 give 0.75, so a saved center_x of 400 loads as x 300.
            final float positionRatio = reduceRatio * scale;

            //15.1.マガジン設定情報ファイルを読み込んで JSONObject を作成
            JSONObject metaJson = createJsonObjFromMagdata(context, magazineId);

            //15.2 Magazineを作成
            String templateId = metaJson.getString(JSON_NAME_TEMPLATE_ID);
            // The template-built magazine fixes the page count and each page's picture and text
            // slots; the saved values are copied onto those slots below.
            Magazine magazine = dao.getMagazine(templateId, scale);

            //15.3 マガジンと同じ特性の Magazine を作成して値を割り振る
            //マガジンID, マガジンのラベルを設定
            magazine.setId(magazineId);
            // Newlines in the stored title become spaces, the same normalisation used when listing
            // and when renaming.
            magazine.setLabel(AppUtil.replaceNewLineToSpace(metaJson.getString(JSON_NAME_LABEL)));

            if (JsonUtils.has(metaJson, JSON_NAME_MODIFIED_DATE)) {
                // The stored value is milliseconds since the epoch, as written by
                // System.currentTimeMillis when saving.
                long modified_date = metaJson.getLong(JSON_NAME_MODIFIED_DATE);
                magazine.setModifiedDate(new Date(modified_date));
            } else {
                //レガシー Magdata の場合は最終保存日時に 0 を設定
                magazine.setModifiedDate(new Date(0L));
            }

            // When the fourfacebook block exists, both foil_texts and baby_height are required; a
            // missing one throws and the whole load fails as E030101. Without the block, the
            // setting is reset to an empty list and an empty height.
            if (JsonUtils.has(metaJson, JSON_NAME_FOURFACEBOOK_SETTING)) {
                JSONObject fourSetting = metaJson.getJSONObject(JSON_NAME_FOURFACEBOOK_SETTING);
                JSONArray foils = fourSetting.getJSONArray(JSON_NAME_FOIL_TEXTS);
                List<String> loadedFoils = new ArrayList<>();
                for (int i = 0; i < foils.length(); i++) {
                    loadedFoils.add(foils.getString(i));
                }

                magazine.getFourfacebookSetting().setFoilTexts(loadedFoils);

                String babyHight = fourSetting.getString(JSON_NAME_BABY_HEIGHT);
                magazine.getFourfacebookSetting().setBabyHeight(babyHight);
            } else {
                magazine.getFourfacebookSetting().setFoilTexts(new ArrayList<String>());
                magazine.getFourfacebookSetting().setBabyHeight("");
            }
            //ページ情報
            JSONArray pages = metaJson.getJSONArray(JSON_NAME_PAGES);

            // Iterates over the template's page count and reads the saved page at the same
            // position. A saved pages array shorter than the template makes getJSONObject throw,
            // which fails the load.
            for (int idx = 0; idx < magazine.getPageNum(); idx++) {
                MagazinePage page = magazine.getPage(idx);
                JSONObject pData = pages.getJSONObject(idx);
                // index is the slot the page occupies. base_img names the template page whose
                // layout it uses.
                final int pIdx = pData.getInt(JSON_NAME_PAGE_INDEX);
                final int pbaseIdx;
                if (JsonUtils.has(pData, JSON_NAME_PAGE_BASE_IMG)) {
                    pbaseIdx = pData.getInt(JSON_NAME_PAGE_BASE_IMG);
                } else {
                    // Files without base_img fall back to index, so the two values are equal and
                    // the template's own page is kept.
                    pbaseIdx = pData.getInt(JSON_NAME_PAGE_INDEX);
                }
                // Example: index 3 with base_img 5 means slot 3 was switched to template page 5's
                // layout. The page is then rebuilt from that base image and written back into the
                // magazine further down.
                final boolean isNowPage = pIdx != pbaseIdx;

                if (isNowPage) {
                    page = getMagazinePage(context, templateId, scale, pIdx, pbaseIdx);
                }

                //写真設定
                JSONArray pictures = pData.getJSONArray(JSON_NAME_PICTURES);
                // Loops over the page's picture slots and reads the saved entry at the same
                // position. A saved pictures array with fewer entries than the page has slots
                // throws.
                for (int pic = 0; pic < page.getPictureCount(); pic++) {
                    MagazinePicture magPicture = page.getPicture(pic);
                    JSONObject picture = pictures.getJSONObject(pic);
                    // A resource id (a user photo) takes precedence over a material id. When the
                    // file has neither key, the slot keeps the template's empty state. For user
                    // photos, the EXIF rotation is looked up again from the image id on every
                    // load, and photodate stays null when absent.
                    if (JsonUtils.has(picture, JSON_NAME_PICTURE_RESOURCE_ID)) {
                        long pictureId = picture.getLong(JSON_NAME_PICTURE_RESOURCE_ID);
                        Long photoDate = null;
                        if (JsonUtils.has(picture, JSON_NAME_PHOTO_DATE)) {
                            photoDate = picture.getLong(JSON_NAME_PHOTO_DATE);
                        }
                        int exifDegree = ImageUtil.getExifDegree(context, pictureId);
                        magPicture.setResId(pictureId, photoDate, exifDegree, true);
                    } else if (JsonUtils.has(picture, JSON_NAME_PICTURE_MATERIAL_ID)) {
                        magPicture.setMaterialId(
                                picture.getInt(JSON_NAME_PICTURE_MATERIAL_ID), true);
                    }
                    // Centres are read as strings and parsed, so the plain numbers that
                    // convertPageToJson writes load back. Multiplying by positionRatio undoes the
                    // division by the reduce ratio done when saving.
                    magPicture.setX(
                            Float.valueOf(picture.getString(JSON_NAME_CENTER_X)) * positionRatio);
                    magPicture.setY(
                            Float.valueOf(picture.getString(JSON_NAME_CENTER_Y)) * positionRatio);
                    // The optional B5 print centre is scaled by the same positionRatio as the main
                    // centre.
                    if (picture.has(JSON_NAME_CENTER_FOR_B5_Y)
                            && picture.has(JSON_NAME_CENTER_FOR_B5_Y)) {
                        magPicture.setForB5X(Float.valueOf(picture.getString(JSON_NAME_CENTER_FOR_B5_X))
                                * positionRatio);
                        magPicture.setForB5Y(Float.valueOf(picture.getString(JSON_NAME_CENTER_FOR_B5_Y))
                                * positionRatio);
                    }
                    // The saved scale is divided by the view scale, unlike positions, which are
                    // multiplied. Example: a saved 1.2 at scale 2 loads as 0.6. Without the key,
                    // the template's default scale stays.
                    if (JsonUtils.has(picture, JSON_NAME_PICTURE_SCALE)) {
                        magPicture.setScale(
                                Float.valueOf(picture.getString(JSON_NAME_PICTURE_SCALE)) / scale);
                    }
                    // degree has no presence check, so every saved picture entry must carry it or
                    // the load fails as E030101.
                    magPicture.setDegree(
                            Float.valueOf(picture.getString(JSON_NAME_PICTURE_DEGREE)));

                    if (JsonUtils.has(picture, JSON_NAME_PICTURE_FILTER_ID)) {
                        // The filter id is later used as a position in the filters list that
                        // getBitmap receives.
                        magPicture.setFilterId(picture.getInt(JSON_NAME_PICTURE_FILTER_ID));
                    }
                }

                //テキスト設定
                JSONArray texts = pData.getJSONArray(JSON_NAME_TEXTS);
                // Each text slot requires content; input content, font, colour, size and style are
                // optional, and absent ones keep the template's values.
                for (int tex = 0; tex < page.getTextCount(); tex++) {
                    MagazineText magText = page.getText(tex);
                    JSONObject text = texts.getJSONObject(tex);
                    magText.setText(text.getString(JSON_NAME_TEXT_CONTENT));
                    if (text.has(JSON_NAME_TEXT_INPUT_CONTENT)) {
                        magText.setInputText(text.getString(JSON_NAME_TEXT_INPUT_CONTENT));
                    }
                    if (JsonUtils.has(text, JSON_NAME_TEXT_FONT_ID)) {
                        magText.setFontId(text.getInt(JSON_NAME_TEXT_FONT_ID));
                    }
                    if (JsonUtils.has(text, JSON_NAME_TEXT_COLOR)) {
                        magText.setColor(text.getInt(JSON_NAME_TEXT_COLOR));
                    }
                    if (JsonUtils.has(text, JSON_NAME_TEXT_SIZE)) {
                        magText.setSize(text.getInt(JSON_NAME_TEXT_SIZE));
                    }
                    if (JsonUtils.has(text, JSON_NAME_TEXT_STYLE)) {
                        magText.setFontStyle(text.getInt(JSON_NAME_TEXT_STYLE));
                    }
                }
                //白紙ページの背景色設定
                final int backColor;
                // Pages saved without back_color get the app's gray resource colour rather than
                // the template's.
                if (JsonUtils.has(pData, JSON_NAME_BACK_COLOR)) {
                    backColor = pData.getInt(JSON_NAME_BACK_COLOR);
                } else {
                    backColor = ContextCompat.getColor(context, R.color.app_back_color_gray_5);
                }
                page.setBackColor(backColor);

                if (isNowPage) {
                    // Only a rebuilt page needs writing back; otherwise page already is the
                    // magazine's own object. The spread and fourfacebook settings set after this
                    // still reach the stored page, because it is the same object.
                    magazine.getAllPage().set(idx, page);
                }

                //見開きか単ページかの設定
                boolean isSpread = JsonUtils.has(pData, JSON_NAME_IS_SPREAD)
                        && pData.getInt(JSON_NAME_IS_SPREAD) == 1;
                // is_spread is stored as 1 or 0. Any other value, or a missing key, means a single
                // page.
                page.setIsSpreadPage(isSpread);
                final int fourfacebookType;
                // Pages saved without fourfacebook_type get type 2.
                if (JsonUtils.has(pData, JSON_NAME_FOURFACEBOOK_TYPE)) {
                    fourfacebookType = pData.getInt(JSON_NAME_FOURFACEBOOK_TYPE);
                } else {
                    //未設定の場合
                    fourfacebookType = 2;
                }
                page.setFourfacebookType(fourfacebookType);
            }

            // Each autofill flag is applied only when present, so a partial block keeps the
            // template values for the missing flags. A file with no block at all takes every
            // default from the template through setDefaultAutoInputSettings.
            if (JsonUtils.has(metaJson, JSON_NAME_TEXT_AUTOFILL_INFO)) {
                Magazine.AutofillSettings autofill = magazine.getAutofillSettings();
                Magazine.SpineSettings spine = magazine.getSpineSettings();
                JSONObject autofillJ = metaJson.getJSONObject(JSON_NAME_TEXT_AUTOFILL_INFO);

                //写真自動入力オンオフ設定
                if (JsonUtils.has(autofillJ, JSON_NAME_TEXT_AUTOFILL_PHOTODATE)) {
                    autofill.setAutofillPhotoDate(
                            autofillJ.getBoolean(JSON_NAME_TEXT_AUTOFILL_PHOTODATE));
                }

                //title優先設定
                if (JsonUtils.has(autofillJ, JSON_NAME_TEXT_AUTOFILL_TITLE_SPECIFIED)) {
                    autofill.setTitleSpecified(
                            autofillJ.getBoolean(JSON_NAME_TEXT_AUTOFILL_TITLE_SPECIFIED));
                }

                //ノンブルオンオフ設定
                if (JsonUtils.has(autofillJ, JSON_NAME_TEXT_AUTOFILL_NOMBRE)) {
                    autofill.setAutofillNombre(
                            autofillJ.getBoolean(JSON_NAME_TEXT_AUTOFILL_NOMBRE));
                }

                //subtitle優先設定
                if (JsonUtils.has(autofillJ, JSON_NAME_TEXT_AUTOFILL_SUBTITLE_SPECIFIED)) {
                    autofill.setSubtitleSpecified(
                        autofillJ.getBoolean(JSON_NAME_TEXT_AUTOFILL_SUBTITLE_SPECIFIED));
                }

                //背表紙印字設定
                if (JsonUtils.has(autofillJ, JSON_NAME_NEED_SPINE_TITLE)) {
                    // This flag does not survive: the spine block check below sets spine printing
                    // again, so printing ends up on exactly when a spine block was saved.
                    spine.setSpinePrint(
                        autofillJ.getBoolean(JSON_NAME_NEED_SPINE_TITLE));
                }
            } else {
                //オートフィルの設定をテンプレートからの読み込み状態にする
                setDefaultAutoInputSettings(context, magazine);
            }

            //背表紙設定読み込み
            Spine spine = magazine.getSpine();
            Magazine.SpineSettings spineSettings = magazine.getSpineSettings();
            // The presence of the spine block alone turns spine printing on. Every element of the
            // texts array writes into the same single Spine, so with several elements the values
            // of the last one remain.
            if (JsonUtils.has(metaJson, JSON_NAME_SPINE)) {
                spineSettings.setSpinePrint(true);
                JSONObject spineJ = metaJson.getJSONObject(JSON_NAME_SPINE);
                JSONArray spineTexts = spineJ.getJSONArray(JSON_NAME_SPINE_TEXTS);
                for (int i = 0; i < spineTexts.length(); i++) {
                    spine.setIndex(spineTexts.getJSONObject(i).getInt(JSON_NAME_SPINE_TEXT_INDEX));
                    spine.setContent(spineTexts.getJSONObject(i).getString(JSON_NAME_SPINE_TEXT_CONTENT));
                    spine.setCenterY(Float.valueOf(spineTexts.getJSONObject(i).getString(JSON_NAME_SPINE_TEXT_CENTER_Y)));
                    spine.setCenterX(Float.valueOf(spineTexts.getJSONObject(i).getString(JSON_NAME_SPINE_TEXT_CENTER_X)));
                }
            } else {
                spineSettings.setSpinePrint(false);
            }
            magazine.setSpine(spine);

            return magazine;
        } catch (JSONException e) {
            // Any missing required key or wrong value type anywhere in the file comes out as
            // E030101, with the JSON error as the cause.
            throw new IllegalMagazineException(ErrorCode.E030101, e);
        }
    }


    /**
     * 今表示しているページ用の空のページのデータを取得して返す.
     * @param context
     * @param templateId
     * @param scale
     * @param pageIndex
     * @param baseImgIndex
     * @return
     * @throws IllegalTemplateException
     */
    private MagazinePage getMagazinePage(Context context, final String templateId, final float scale,
                                final int pageIndex, final int baseImgIndex)
            throws IllegalTemplateException {
        // Builds an empty page for slot pageIndex using the layout of template page baseImgIndex.
        // A new TemplateMetaDao is created on each call.
        TemplateMetaDao metaDao = new TemplateMetaDao(context);
        return metaDao.getMagazinePage(templateId, scale, pageIndex, baseImgIndex);
    }

    /**
     * テンプレート画像ではなく、ユーザーが選んだ画像であるかどうかを返す.
     *
     * @param context    コンテキスト
     * @param pageIndex  ページ位置のインデックス
     * @param templateId テンプレートID
     * @param magazineId マガジンID
     * @return true ユーザーが選んだ画像である, false 選んでない
     * @throws IllegalTemplateException テンプレートが不正
     */
    public final boolean isEditable(final Context context, final String templateId,
                                    final String magazineId, final int pageIndex)
            throws IllegalTemplateException, IllegalMagazineException {
        // Finds which template page image the saved page uses (base_img, falling back to index)
        // and asks the template whether that image is editable. The templateId comes from the
        // caller, not from the file.
        try {
            JSONObject metaJson = createJsonObjFromMagdata(context, magazineId);
            JSONArray pages = metaJson.getJSONArray(JSON_NAME_PAGES);
            // A pageIndex outside the saved array throws here and is reported as E030103.
            JSONObject pData = pages.getJSONObject(pageIndex);

            TemplateMetaDao dao = new TemplateMetaDao(context);

            final int pbaseIdx;
            if (JsonUtils.has(pData, JSON_NAME_PAGE_BASE_IMG)) {
                pbaseIdx = pData.getInt(JSON_NAME_PAGE_BASE_IMG);
            } else {
                pbaseIdx = pData.getInt(JSON_NAME_PAGE_INDEX);
            }

            return dao.isEditable(templateId, pbaseIdx);
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030103, e);
        }
    }

    /**
     * マガジンIDをもとにテンプレートIDを返します.
     * @param context
     * @param magazineId
     * @return テンプレートID
     * @throws IllegalMagazineException
     */
    public final String getTemplateId(Context context, String magazineId)
        throws IllegalMagazineException {
        // Parses the whole metadata file only to read template_id. File and parse errors keep
        // their own codes from createJsonObjFromMagdata; a missing key gives E030109.
        JSONObject metaJson = createJsonObjFromMagdata(context, magazineId);

        try {
            return metaJson.getString(JSON_NAME_TEMPLATE_ID);
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030109, e);
        }
    }

    /**
     * Magdata の最終保存日時を読み込んで Date で返します.
     * @param context
     * @param magazineId
     * @return マガジンの最終保存日時
     * @throws IllegalMagazineException
     */
    public final Date getModifiedDate(Context context, String magazineId)
        throws IllegalMagazineException {
        JSONObject metaJson = createJsonObjFromMagdata(context, magazineId);

        try {
            Date modifiedDate;
            // Same legacy rule as getMagazineInfo: a file without modified_date reports the epoch
            // (0 ms).
            if (JsonUtils.has(metaJson, JSON_NAME_MODIFIED_DATE)) {
                long modified_date = metaJson.getLong(JSON_NAME_MODIFIED_DATE);
                modifiedDate = new Date(modified_date);
            } else {
                //レガシー Magdata の場合は最終保存日時に 0 を設定
                modifiedDate = new Date(0L);
            }
            return modifiedDate;
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030126, e);
        }
    }

    /**
     * マガジン画像を保存します.
     *
     * @param context コンテキスト
     * @param bitmap Bitmap
     * @param drawLogo ロゴを印字するか否か
     * @throws AppException キャンセル or IO
     */
    public final File saveMagazineForShare(final Context context, final Bitmap bitmap, final boolean drawLogo)
            throws AppException {
        // The share target always has the same name in the magazine directory, so each share
        // overwrites the previous file, and the returned File points at it.
        final File mainTargetFile = new File(AppUtil.getMagazineDirPath(context).getPath(),
                context.getString(R.string.magazine_share_file_name));
        //コピー
        final Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (drawLogo) {
            //ロゴを描画
            final Canvas newCanvas = new Canvas(copiedBitmap);
            drawAppLogo(context, newCanvas);
        }
        ImageUtil.saveBitmap(copiedBitmap, mainTargetFile, Bitmap.CompressFormat.JPEG);

        //リサイクル
        ImageUtil.recycleBitmap(copiedBitmap);

        return mainTargetFile;
    }

    /**
     * マガジンの1面を保存します.
     *
     * @param context  コンテキスト
     * @param bitmap   Bitmap
     * @param drawLogo ロゴを印字するか否か
     * @throws AppException キャンセル or IO
     */
    public final void saveMagazinePageImage(final Context context, final Bitmap bitmap,
                                            final boolean drawLogo) throws AppException {

        // The same format string names the file on both branches. Android 10 (API 29) and later
        // format it with Locale.ENGLISH, while older versions use getDateString and the default
        // locale.
        String format = context.getResources().getString(R.string.save_file_format);
        // From API 29 the image goes into the shared Pictures collection through MediaStore,
        // without a direct file path.
        if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {

            // ファイル名を生成
            String filename = DateUtils.getFormattedString(
                    new Date(), format, Locale.ENGLISH);

            // IS_PENDING 1 hides the entry from other apps until the JPEG bytes have been written.
            ContentValues values = new ContentValues();
            // ★PICTURESのあとにファイルを保存するフォルダ名を指定できる。
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/" + context.getString(R.string.magazine_dir));
            // ★ファイル名を指定する
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename + context.getString(R.string.extention_jpg));
            // ★MIMEを指定する
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // ★書き込み中にする
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // ★CONTENT_URIを取得する(外部ストレージ用)
            Uri contentUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentResolver resolver = context.getContentResolver();
            // insert creates the MediaStore row and returns the content URI that the bytes are
            // streamed into.
            Uri uri = resolver.insert(contentUri, values);
            //コピー
            final Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (drawLogo) {
                //ロゴを描画
                final Canvas newCanvas = new Canvas(copiedBitmap);
                drawAppLogo(context, newCanvas);
            }
            // Bitmapを外部ストレージに保存する
            try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                // JPEG at quality 100 is written straight to the content URI; try-with-resources
                // closes the stream before pending is cleared.
                copiedBitmap.compress(Bitmap.CompressFormat.JPEG,100,out);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write leaves no broken image behind and is reported to the caller.
                resolver.delete(uri, null, null);
                throw new AppException(ErrorCode.E030118, e);
            }
            // ★書き込み後にペンディングを解除する
            values.clear();
            // Pending is cleared only after the bytes were written.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // This update makes the finished image visible in the Pictures collection under the
            // magazine folder.
            resolver.update(uri, values, null, null);
        } else {
            //ここで保存する
            String mainTargetFileParent = Uri.withAppendedPath(
                    Uri.fromFile(Environment.getExternalStorageDirectory())
                    , context.getString(R.string.magazine_dir)
            ).getPath();
            // ①ディレクトリを作成
            new File(mainTargetFileParent).mkdir();
            // On older versions the file goes into a folder named from the magazine_dir resource,
            // directly under the external storage root. mkdir's result is ignored, so an existing
            // folder is fine.
            final File mainTargetFile = new File(mainTargetFileParent, getDateString(format) + context.getString(R.string.extention_jpg));
            //コピー
            final Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (drawLogo) {
                //ロゴを描画
                final Canvas newCanvas = new Canvas(copiedBitmap);
                drawAppLogo(context, newCanvas);
            }
            // Unlike the MediaStore branch, a save failure here surfaces as whatever AppException
            // ImageUtil.saveBitmap raises.
            ImageUtil.saveBitmap(copiedBitmap, mainTargetFile, Bitmap.CompressFormat.JPEG);
            //media scannerに選択したファイルを読み取らせる
            final String mimeType = "image/jpeg";
            // The media scanner indexes the new file so that gallery apps can list it. No
            // completion callback is given.
            MediaScannerConnection.scanFile(context,
                    new String[]{mainTargetFile.getPath()},
                    new String[]{mimeType}, null);
            //リサイクル
            ImageUtil.recycleBitmap(copiedBitmap);
        }
    }

    /**
     * 現在の日付時刻から、ファイル名を生成する。
     *
     * @param format フォーマット
     * @return 指定のフォーマットでの現在日時
     */
    @SuppressLint("SimpleDateFormat")
    private static String getDateString(final String format) {
        // SimpleDateFormat here uses the default locale. The pattern is the caller's resource
        // string, and an invalid pattern makes the constructor throw IllegalArgumentException.
        Date date = new Date();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * ページのbitmapをすべて保存します.
     *
     * @param context
     * @param magazine
     * @param filters
     * @throws AppException
     * @throws IllegalTemplateException
     */
    public final void saveAllPageBitmaps(final Context context, final Magazine magazine,
                                         List<Filter> filters)
            throws AppException, IllegalTemplateException {
        //マガジンの設定を取得
        MagSettings.BleedPattern pattern = getBleedPattern(context, magazine.getTemplateId());

        // The bleed pattern is looked up once and reused for every page, from 0 to getPageNum
        // minus 1.
        for(int i = 0; i < magazine.getPageNum(); i++) {
           savePageBitmaps(context, magazine, pattern, i, filters);
        }
    }

    /**
     * 指定されたページのbitmapを保存します.
     *
     * @param context
     * @param magazine
     * @param pageIndexes
     * @param filters
     * @throws AppException
     * @throws IllegalTemplateException
     */
    public final void savePageBitmaps(final Context context, final Magazine magazine,
                                      List<Integer> pageIndexes, List<Filter> filters)
            throws AppException, IllegalTemplateException {
        //マガジンの設定を取得
        MagSettings.BleedPattern pattern = getBleedPattern(context, magazine.getTemplateId());
        // Each value is a position in the magazine's page list; it is not a page index.
        for (Integer index : pageIndexes) {
            savePageBitmaps(context, magazine, pattern, index, filters);
        }
    }

    /**
     * テンプレートから出血設定を取得します.
     * @param context
     * @param templateId
     * @return
     * @throws AppException
     */
    private MagSettings.BleedPattern getBleedPattern
            (final Context context, final String templateId) throws AppException {
        //マガジンの設定を取得
        TemplateDao dao = TemplateDao.getWritable(context);
        // Null template data falls back to the NORMAL bleed pattern. Otherwise the pattern is
        // derived from the template's spec.
        TemplateData templateData = dao.getTemplateDataById(templateId);
        final MagSettings.BleedPattern ret;
        if (CommonUtils.isNull(templateData)) {
            ret = MagSettings.BleedPattern.NORMAL;
        } else {
            ret = MagSettings.BleedPattern.getBleedPattern(templateData.getTemplateSpec());
        }
        return ret;
    }

    /**
     * ページのbitmapを保存します.
     *
     * @param context
     * @param magazine
     * @param pattern
     * @param index
     * @param filters
     * @throws AppException
     * @throws IllegalTemplateException
     */
    private void savePageBitmaps(final Context context, final Magazine magazine,
                                 final MagSettings.BleedPattern pattern,
                                 final int index,
                                 List<Filter> filters) throws AppException, IllegalTemplateException {
        //保存先パス取得
        Uri saveMagPath = AppUtil.getSaveMagazineDirPath(context, magazine.getId());
        // The file is named after the page's own getPageIndex, not the loop position, inside the
        // magazine's directory. Saving the same page again overwrites its image.
        File saveFile = new File(saveMagPath.getPath(),
                String.valueOf(magazine.getPage(index).getPageIndex()));
        //ファイル保存
        savePageBitmap(context, saveFile,
                magazine.getPage(index), magazine.getReduceRatio(), pattern, filters);
    }

    /**
     * マガジンを複製します。
     *
     * <p>ネスト:FileNotFoundException->IOException
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @throws IllegalMagazineException マガジンの複製時
     */
    public final String copyMagazine(final Context context, final String magazineId)
            throws IllegalMagazineException {
        //1.既存マガジン保存先ディレクトリ取得
        Uri saveMagPath = AppUtil.getSaveMagazineDirPath(context, magazineId);
        // The source directory holds the metadata file and the page images, and all of it is
        // copied.
        File originalDir = new File(saveMagPath.getPath());

        //2.複製先マガジン保存先ディレクトリ取得
        String newMagazineId = String.valueOf(System.currentTimeMillis());
        // The new id is the current time in milliseconds as a decimal string, and it also names
        // the new directory. The copied metadata still holds the old id and title until
        // updateCopyMagazineId is called with this id.
        Uri saveNewMagazinePath = AppUtil.getSaveMagazineDirPath(context, newMagazineId);
        File copyDir = new File(saveNewMagazinePath.getPath());

        try {
            //3.マガジンを複写
            copyMagTransfer(originalDir, copyDir);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass; it
            // gets its own code, E030122.
            throw new IllegalMagazineException(ErrorCode.E030122, e);
        } catch (IOException e) {
            throw new IllegalMagazineException(ErrorCode.E030121, e);
        }

        //4.新マガジンID返す
        return newMagazineId;
    }

    /**
     * マガジンデータを複写します。<br>
     * 実際のコピー処理を行います。
     *
     * @param origFile　コピー元ファイルのパス
     * @param copyFile　コピー先ファイルのパス
     * @throws IOException マガジンの複製時
     * @throws FileNotFoundException 既存ファイルが存在しない場合
     */
    private static void copyMagTransfer(final File origFile, final File copyFile)
            throws IOException {
        // Copies recursively: directories are created if absent (mkdir's result is ignored) and
        // their children are copied one by one; plain files are copied byte for byte.
        if (origFile.isDirectory()) {  //ディレクトリ
            //1.存在しない場合はディレクトリを作成
            if (!copyFile.exists()) {
                copyFile.mkdir();
            }
            //2.自分に属するファイルに対して再帰する
            for (String fileName: origFile.list()) {
                copyMagTransfer(new File(origFile, fileName), new File(copyFile, fileName));
            }
        } else {  //ファイル
            //1.ファイルストリーム
            FileChannel in = new FileInputStream(origFile).getChannel();
            FileChannel out = null;
            try {
                // FileOutputStream creates or truncates the target, so copying over an existing
                // file replaces it.
                out = new FileOutputStream(copyFile).getChannel();
                //2.transferTo, transferFromのどちらを使ってもいい
                in.transferTo(0, in.size(), out);
            }
            finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * マガジンを削除します。
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     */
    public final void deleteMagazine(final Context context, final String magazineId) {
        //マガジンデータの入っているディレクトリのパスを取得
        Uri saveMagPath = AppUtil.getSaveMagazineDirPath(context, magazineId);
        //ディレクトリのあるパスを渡して削除
        AppUtil.deleteDir(new File(saveMagPath.getPath()));
    }

    /**
     * マガジンページ画像を保存します。
     *
     * @param context コンテキスト
     * @param targetFile 保存先ファイル
     * @param page MagazinePage
     * @param reduceRatio 縮小率
     * @param pattern 出血設定
     * @param filters フィルターのリスト
     * @throws AppException 例外
     */
    private void savePageBitmap(final Context context, final File targetFile,
                                final MagazinePage page,
                                final float reduceRatio,
                                MagSettings.BleedPattern pattern,
                                List<Filter> filters) throws AppException, IllegalTemplateException {
        // Renders the full page, writes it as JPEG through ImageUtil to targetFile, then recycles
        // the rendered bitmap.
        Bitmap bitmap = getBitmap(page, context, reduceRatio, pattern, filters);

        //保存する
        ImageUtil.saveObfuscatedData(bitmap, targetFile, Bitmap.CompressFormat.JPEG);
        //リサイクル
        ImageUtil.recycleBitmap(bitmap);
    }


    /**
     * MagazinePage から Bitmap を取得します。
     *
     * @param page          MagazinePage
     * @param context       コンテキスト
     * @param reduceRatio   縮小率
     * @param pattern       出血設定
     * @param filters       フィルターのリスト
     * @return 1画像分の Bitmap(bleed 部分は除去)
     * @throws AppException 例外
     * @throws IllegalTemplateException テンプレート画像が読めない
     */
    private Bitmap getBitmap(final MagazinePage page,
                                           final Context context,
                                           final float reduceRatio,
                                           MagSettings.BleedPattern pattern,
                                           List<Filter> filters ) throws AppException, IllegalTemplateException {
        //1.背景設定
        //画像サイズの取得
        final Rect imageSize;
        try {
            // The canvas size equals the template image's size. A failure to read it is raised as
            // the template error E030113.
            imageSize = ImageUtil.getUnobfuscatedBitmapSize(
                    new File(page.getTemplateImagePath()), context);
        } catch (AppException e) {
            throw new IllegalTemplateException(ErrorCode.E030113, e);
        }

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(imageSize.width(), imageSize.height(), config);
        Canvas canvas = new Canvas(bitmap);
        // The background colour is painted first, so it shows through wherever neither a photo nor
        // the template covers the canvas.
        canvas.drawColor(page.getBackColor());

        //3.ベースに写真配置(ユーザー写真)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Paint paint = new Paint();
        paint.setFilterBitmap(true); //------フィルタリング処理:True or False
        paint.setAntiAlias(true);

        // Photos are drawn before the template, so the template image covers them wherever it is
        // opaque. Slots without a picture are skipped.
        for (int pic = 0; pic < page.getPictureCount(); pic++) {
            //写真チェック
            MagazinePicture mPicture = page.getPicture(pic);
            if (!mPicture.hasPicture()) {
                continue;
            }
            //2.1.写真取得(ユーザー画像)
            Bitmap bitmapPicture;
            // A user photo that fails to decode aborts the page with E030114. A material image is
            // decoded from its saved original file.
            if (mPicture.getMode() == MagazinePicture.Mode.ID) {
                String fileFullPath =
                        AppUtil.getImageFilePath(context, mPicture.getResId());
                bitmapPicture = BitmapFactory.decodeFile(fileFullPath, options);
                if (CommonUtils.isNull(bitmapPicture)) {
                    throw new AppException(ErrorCode.E030114);
                }
            } else {
                Uri originalFile = AppUtil.getSaveMaterialOriginalFilePath(
                        context, mPicture.getMaterialId());
                bitmapPicture = BitmapFactory.decodeFile(originalFile.getPath(), options);
            }

            //2.2.フィルタ処理
            if (!CommonUtils.isNull(mPicture.getFilterId())) {
                // The filter id is used as a position in the filters list. The unfiltered bitmap
                // is recycled once the filtered one replaces it.
                final Bitmap filtered =
                        ImageUtil.filtering(bitmapPicture, filters.get(mPicture.getFilterId()));
                ImageUtil.recycleBitmap(bitmapPicture);
                bitmapPicture = filtered;
            }

            //2.3.イメージ・マトリクス
            //スケール倍率の決定
            final float scale =
                    mPicture.getScale() / (1.0f / reduceRatio);

            Matrix matrix = new Matrix();
            //Matrixがどんどんずれるので全てbitmapの画像の中心座標に合わせる
            //画像中心は写真の描画中心なので
            matrix.preRotate(mPicture.getDegreeWithExif(),
                    bitmapPicture.getWidth() / 2, bitmapPicture.getHeight() / 2);
            matrix.preScale(scale, scale,
                    bitmapPicture.getWidth() / 2, bitmapPicture.getHeight() / 2);
            matrix.postTranslate(
                    mPicture.getX() - bitmapPicture.getWidth() / 2,
                    mPicture.getY() - bitmapPicture.getHeight() / 2);

            //トリミングなし
            if (CommonUtils.isNull(mPicture.getCuttingImgPath())) {
                // save and restoreToCount keep the photo's matrix from affecting later drawing on
                // the same canvas.
                int count = canvas.getSaveCount();
                canvas.save();
                canvas.concat(matrix);
                BitmapDrawable bitmapDrawable =
                        new BitmapDrawable(context.getResources(), bitmapPicture);

                bitmapDrawable.setBounds(
                        0, 0, bitmapDrawable.getBitmap().getWidth(),
                        bitmapDrawable.getBitmap().getHeight());
                bitmapDrawable.setAntiAlias(true);
                bitmapDrawable.setDither(true);
                bitmapDrawable.draw(canvas);
                canvas.restoreToCount(count);
            } else {
                //トリミングあり
                //切抜き生成
                Bitmap cuttingBitmap =
                        BitmapFactory.decodeFile(mPicture.getCuttingImgPath());
                //トリミング
                Bitmap trimmingBitmap = ImageUtil.trim(cuttingBitmap, bitmapPicture, matrix,
                        context, page.getBackColor());
                //リサイクル
                ImageUtil.recycleBitmap(cuttingBitmap);
                BitmapDrawable bitmapDrawable =
                        new BitmapDrawable(context.getResources(), trimmingBitmap);

                bitmapDrawable.setBounds(
                        0, 0, bitmapDrawable.getBitmap().getWidth(),
                        bitmapDrawable.getBitmap().getHeight());
                bitmapDrawable.setAntiAlias(true);
                bitmapDrawable.setDither(true);
                bitmapDrawable.draw(canvas);

                ImageUtil.recycleBitmap(trimmingBitmap);
            }
            //リサイクル(写真)
            ImageUtil.recycleBitmap(bitmapPicture);
        }

        //4.テンプレートをベースに描画
        BitmapFactory.Options templateOptions = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap templateBitmap;
        try {
            // The template is decoded in full and drawn unscaled at the origin. Since the canvas
            // was sized from the same image, it covers the canvas exactly.
            templateBitmap = ImageUtil.getUnobfuscatedBitmap(
                    new File(page.getTemplateImagePath()), context, templateOptions);
        } catch (AppException e) {
            throw new IllegalTemplateException(ErrorCode.E030123, e);
        }
        canvas.drawBitmap(templateBitmap, new Matrix(), new Paint());
        //リサイクル(テンプレート画像)
        ImageUtil.recycleBitmap(templateBitmap);

        //5.テンプレート上にテキスト
        MagazineText[] texts = page.getText();

        // Each text is rendered into its own bitmap at the reduce ratio and placed at the start
        // point that ImageUtil computes from the text and the bitmap width.
        for (MagazineText text : texts) {
            //文字部分の画像作成
            Bitmap textBitmap =
                    ImageUtil.makeTextBitmap(context, text, reduceRatio);
            float[] textPoint =
                    ImageUtil.getStartPointOfTextBitmap(text, textBitmap.getWidth());

            //回転
            Matrix matrix = new Matrix();
            // preRotate without a pivot turns the text bitmap about its top-left corner, before it
            // is moved to the start point.
            matrix.preRotate(text.getRotate());

            //作成した文字部分の画像を表示座標にセット
            matrix.postTranslate(textPoint[0], textPoint[1]);
            canvas.drawBitmap(textBitmap, matrix, paint);

            //リサイクル(テキスト)
            ImageUtil.recycleBitmap(textBitmap);
        }

        //6.bleed除外
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        //Cuttingサイズはtemplateのサイズを元にシャープカットではなく、四捨五入で計算
        final float calcWidthRate = 1.0f - pattern.getBleedWidthRate() * 2;
        final float calcHeightRate = 1.0f - pattern.getBleedHeightRate() * 2;
        int cuttingWidthSize = Math.round(bitmapWidth * calcWidthRate);
        int cuttingHeightSize = Math.round(bitmapHeight* calcHeightRate);

        //切抜き生成
        Bitmap bleedBitmap = ImageUtil.createCuttingImage(
                context, cuttingWidthSize, cuttingHeightSize);

        //トリミング
        Matrix matrix = new Matrix();
        matrix.postTranslate(
                -0.5f * (bitmapWidth - cuttingWidthSize),
                -0.5f * (bitmapHeight - cuttingHeightSize));
        // The trim keeps the centred cutting-sized area. The full canvas bitmap is then recycled,
        // and the caller owns the trimmed result.
        Bitmap trimmedBitmap = ImageUtil.trim(bleedBitmap, bitmap, matrix, context, page.getBackColor());

        //リサイクル
        ImageUtil.recycleBitmap(bitmap);
        return trimmedBitmap;
    }

    /**
     * 指定されたBitmapをトリムして返します。
     *
     * @param context
     * @param source
     * @param pattern
     * @return
     */
    public static Bitmap trimBitmap(Context context, Bitmap source,
                                          MagSettings.BleedPattern pattern) {
        //6.Cutting
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();

        //Cuttingサイズはtemplateのサイズを元にシャープカットではなく、四捨五入で計算
        final float calcWidthRate = 1.0f - pattern.getBleedWidthRate() * 2;
        final float calcHeightRate = 1.0f - pattern.getBleedHeightRate() * 2;
        int cuttingWidthSize = Math.round(bitmapWidth * calcWidthRate);
        int cuttingHeightSize = Math.round(bitmapHeight * calcHeightRate);

        //切抜き生成
        Bitmap cuttingBitmap = ImageUtil.createCuttingImage(
                context, cuttingWidthSize, cuttingHeightSize);

        //トリミング
        Matrix matrix = new Matrix();
        matrix.postTranslate(
                -0.5f * (bitmapWidth - cuttingWidthSize),
                -0.5f * (bitmapHeight - cuttingHeightSize));

        // If trim throws, the error is only printed and null is returned. source is recycled in
        // every case, so callers must not use it after this call.
        Bitmap trimResult = null;
        try {
            trimResult = ImageUtil.trim(
                    cuttingBitmap, source, matrix, context,
                    ContextCompat.getColor(context, R.color.app_template_back_color));
        } catch (AppException e) {
            e.printStackTrace();
        } catch (IllegalTemplateException e) {
            e.printStackTrace();
        }

        ImageUtil.recycleBitmap(source);
        return trimResult;
    }


    /**
     * 端にlogo書いて保存します
     *
     * @param context コンテキスト
     * @param canvas Canvas
     */
    private void drawAppLogo(final Context context, final Canvas canvas) {
        // The margin is one tenth of the logo height on each side. Example: a 200x100 logo on a
        // 1000x800 canvas has margin 10, top 690 and left 790, and the translucent rectangle spans
        // from (780, 680) to the bottom-right corner.
        Paint backPaint = new Paint();
        backPaint.setColor(ContextCompat.getColor(context, R.color.app_back_color_tr));
        Paint logoPaint = new Paint();
        // The decoded logo is recycled after drawing, so it is decoded again on every call.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.sns_logo);
        float top = canvas.getHeight() - (logo.getHeight() + (logo.getHeight() / 10));
        float left = canvas.getWidth() - (logo.getWidth() + (logo.getHeight() / 10));
        //背景を囲う矩形を書く
        canvas.drawRect(
                new Rect((int) left - (logo.getHeight() / 10), (int) top - (logo.getHeight() / 10),
                        canvas.getWidth(), canvas.getHeight()), backPaint);

        canvas.drawBitmap(logo, left, top, logoPaint);
        //リソースのbitmap も消す
        ImageUtil.recycleBitmap(logo);
    }

    /**
     * マガジン情報をすべて保存します。<br>
     * "magdata内のアドレス/magdata"に保存されます。
     *
     * <p>ネスト:FileNotFoundException > IOException
     *
     * @param context コンテキスト
     * @param magazine Magazine
     * @throws IllegalMagazineException MagazineInfo保存時
     */
    public final void saveMagazineAllInformation(final Context context, final Magazine magazine)
            throws IllegalMagazineException {

        JSONObject allInformationJ;
        try {
            // convertToJson builds the whole document from the model. Keys that exist only in the
            // old file are dropped, because the file is not read first.
            allInformationJ = convertToJson(magazine);
            // The spine block is added only when a spine exists and printing is on.
            if (!CommonUtils.isNull(magazine.getSpine())) {
                if (magazine.getSpineSettings().isSpinePrint()) {
                    JSONObject json = convertSpineToJson(magazine.getSpine());
                    allInformationJ.put(JSON_NAME_SPINE, json);
                } else if (allInformationJ.has(JSON_NAME_SPINE)) {
                    allInformationJ.remove(JSON_NAME_SPINE);
                }
            }
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030110, e);
        }

        // This path is the same file that getMetaFile resolves: the magazine's directory plus the
        // meta file name.
        saveMagazineInformation(
                new File(AppUtil.getSaveMagazineDirPath(context,
                        magazine.getId()).getPath(),
                        context.getString(R.string.magazine_meta_file_name)),
                allInformationJ);
    }

    /**
     * マガジン情報を1ページ保存します。<br>
     * "magdata内のアドレス/magdata"に保存されます。
     *
     * <p>ネスト:FileNotFoundException > IOException
     *
     * @param context コンテキスト
     * @param magazine Magazine
     * @param pageIdx ページインデックス
     * @throws IllegalMagazineException MagazineInfo保存時
     */
    public final void saveMagazinePageInformation(final Context context, final Magazine magazine,
                                                  final int pageIdx)
            throws IllegalMagazineException {

        // Read-modify-write: loads the current file, replaces one page entry, stamps the save time
        // and the spine, and leaves the other pages as they were. An index past the end of the
        // pages array pads it with nulls.
        JSONObject magJson = createJsonObjFromMagdata(context, magazine.getId());

        try {
            JSONArray pages = magJson.getJSONArray(JSON_NAME_PAGES);
            pages.put(pageIdx, convertPageToJson(magazine, pageIdx));
            magJson.put(JSON_NAME_PAGES, pages);
            magJson.put(JSON_NAME_MODIFIED_DATE, System.currentTimeMillis());
            if (magazine.hasAndPrintSpine()) {
                magJson.put(
                        JSON_NAME_SPINE,
                        convertSpineToJson(magazine.getSpine())
                );
            } else {
                // With no printable spine, the key is removed, so the next load turns spine
                // printing off.
                magJson.remove(JSON_NAME_SPINE);
            }
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030119, e);
        }

        saveMagazineInformation(getMetaFile(context, magazine.getId()), magJson);
    }

    /**
     * オートフィル情報を更新する.
     * @param context
     * @param magazine
     * @throws IllegalMagazineException
     */
    public final void saveMagazineAutofillSettings(final Context context, final Magazine magazine)
        throws IllegalMagazineException {

        // Replaces only the autofill block. modified_date is not updated here, unlike the page and
        // full saves.
        JSONObject magJson = createJsonObjFromMagdata(context, magazine.getId());

        try {
            magJson.put(JSON_NAME_TEXT_AUTOFILL_INFO, convertAutofillInfoToJson(magazine));
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030127, e);
        }

        saveMagazineInformation(getMetaFile(context, magazine.getId()), magJson);
    }

    /**
     * マガジンラベルを変更します。<br>
     * "magdata内のアドレス/magdata"内のlabelを変更します。
     *
     * <p>ネスト:FileNotFoundException > IOException
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @param label マガジンラベル
     * @throws IllegalMagazineException MagazineInformation保存時
     */
    public final void updateMagazineInformation(final Context context, final String magazineId,
                                                  final String label)
            throws IllegalMagazineException {

        // An empty or null label returns without touching the file.
        if (CommonUtils.isEmpty(label)) {
            return;
        }

        final String newLabel = AppUtil.replaceNewLineToSpace(label);
        // The label is normalised before the file is read, and then only the title key is
        // replaced.
        JSONObject magJson = createJsonObjFromMagdata(context, magazineId);

        try {
            magJson.put(JSON_NAME_LABEL, newLabel);
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030120, e);
        }

        saveMagazineInformation(getMetaFile(context, magazineId), magJson);
    }

    /**
     * マガジンコピー時に、新IDへと書き換えます。<br>
     * マガジンID、マガジンラベルを変更します。<br>
     * "magdata内のアドレス/magdata"内のlabel、idを変更します。
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @throws IllegalMagazineException MagazineInformation保存時
     */
    public final void updateCopyMagazineId(final Context context, final String magazineId)
            throws IllegalMagazineException {

        // Meant for the copied directory named by the returned copy id. It writes that id into the
        // file and prefixes the title: "Trip" becomes "Copy_Trip".
        JSONObject magJson = createJsonObjFromMagdata(context, magazineId);

        try {
            final String defaultCopyLabel = "Copy_";
            // get returns the stored value of any type, and string concatenation turns it into
            // text.
            String newLabel = defaultCopyLabel + magJson.get(JSON_NAME_LABEL);
            newLabel = AppUtil.replaceNewLineToSpace(newLabel);
            magJson.put(JSON_NAME_ID, magazineId);
            magJson.put(JSON_NAME_LABEL, newLabel);
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030125, e);
        }
        saveMagazineInformation(getMetaFile(context, magazineId), magJson);
    }

    /**
     * マガジン情報を保存します。<br>
     * "magdata内のアドレス/magdata"に保存されます。
     *
     * <p>ネスト:FileNotFoundException > IOException
     *
     * @param magInfoFile ファイル
     * @param output マガジン情報JSONデータ
     * @throws IllegalMagazineException MagazineInfo保存時
     */
    private void saveMagazineInformation(final File magInfoFile, final JSONObject output)
            throws IllegalMagazineException {
        FileOutputStream out;
        try {
            // Opening the FileOutputStream truncates any existing file, so the whole JSON is
            // rewritten on every save.
            out = new FileOutputStream(magInfoFile);
        } catch (FileNotFoundException e) {
            throw new IllegalMagazineException(ErrorCode.E030111, e);
        }
        // OutputStreamWriter uses the platform default charset. Closing the writer flushes it, and
        // the finally block closes the underlying stream again on both paths.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        try {
            writer.write(output.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            throw new IllegalMagazineException(ErrorCode.E030112, e);
        } finally {
            ImageUtil.closeStream(out);
        }
    }

    /**
     * マガジン情報オブジェクトをJSONファイルへ変換します。
     *
     * @param magazine マガジン情報
     * @return マガジン情報JSONオブジェクト
     * @throws JSONException マガジンJSONデータ作成時
     */
    private JSONObject convertToJson(final Magazine magazine) throws JSONException {

        // mine is always written as true, so every magazine saved through this method is listed as
        // the user's own.
        JSONObject mag = new JSONObject();
        mag.put(JSON_NAME_ID, magazine.getId());
        mag.put(JSON_NAME_LABEL, magazine.getLabel());
        mag.put(JSON_NAME_MINE, true);
        mag.put(JSON_NAME_TEMPLATE_ID, magazine.getTemplateId());

        JSONArray pageArray = new JSONArray();
        for (int idx = 0; idx < magazine.getPageNum(); idx++) {
            pageArray.put(convertPageToJson(magazine, idx));
        }
        mag.put(JSON_NAME_PAGES, pageArray);
        mag.put(JSON_NAME_TEXT_AUTOFILL_INFO, convertAutofillInfoToJson(magazine));
        // The save time is stamped here, and getMagazineInfo and getModifiedDate read it back.
        mag.put(JSON_NAME_MODIFIED_DATE, System.currentTimeMillis());
        mag.put(JSON_NAME_FOURFACEBOOK_SETTING, convertFourfaceToJson(magazine));
        return mag;
    }

    /**
     * マガジンのAutofill Json Objectを返す.
     * @param magazine
     * @return
     * @throws JSONException
     */
    private JSONObject convertAutofillInfoToJson(final Magazine magazine) throws JSONException {
        // Writes all five flags every time. need_spine_title mirrors the current spine print
        // setting.
        JSONObject autofill = new JSONObject();

        Magazine.AutofillSettings autofillSettings = magazine.getAutofillSettings();
        Magazine.SpineSettings spineSettings = magazine.getSpineSettings();

        autofill.put(JSON_NAME_TEXT_AUTOFILL_PHOTODATE, autofillSettings.isAutofillPhotoDate());
        autofill.put(JSON_NAME_TEXT_AUTOFILL_TITLE_SPECIFIED, autofillSettings.isTitleSpecified());
        autofill.put(JSON_NAME_TEXT_AUTOFILL_NOMBRE, autofillSettings.isAutofillNombre());
        autofill.put(JSON_NAME_TEXT_AUTOFILL_SUBTITLE_SPECIFIED, autofillSettings.isSubtitleSpecified());
        autofill.put(JSON_NAME_NEED_SPINE_TITLE, spineSettings.isSpinePrint());
        return autofill;
    }

    /**
     * 特定ページの情報をJsonに変換して返す
     *
     * @param magazine
     * @param pageIdx
     * @return マガジン情報JSONオブジェクト
     * @throws JSONException
     */
    private JSONObject convertPageToJson(final Magazine magazine, final int pageIdx)
            throws JSONException {

        MagazinePage page = magazine.getPage(pageIdx);
        //ページ
        JSONObject pageObj = new JSONObject();
        // index is the position in the magazine, and base_img is the template page the slot
        // currently uses. The loader compares the two to decide whether to rebuild the page.
        pageObj.put(JSON_NAME_PAGE_INDEX, pageIdx);
        pageObj.put(JSON_NAME_PAGE_BASE_IMG, page.getNowPage());

        //写真設定
        JSONArray pictures = new JSONArray();
        for (int pic = 0; pic < page.getPictureCount(); pic++) {
            MagazinePicture mPicture = page.getPicture(pic);
            JSONObject picture = new JSONObject();
            //index
            picture.put(JSON_NAME_PICTURE_INDEX, pic);
            //resource_id
            if (mPicture.hasPicture()) {
                if (mPicture.getMode() == MagazinePicture.Mode.ID) {
                    picture.put(JSON_NAME_PICTURE_RESOURCE_ID, mPicture.getResId());
                    //photo_date
                    picture.put(JSON_NAME_PHOTO_DATE, mPicture.getPhotoDate());
                    picture.put(JSON_NAME_PICTURE_MATERIAL_ID, null);
                } else {
                    picture.put(JSON_NAME_PICTURE_RESOURCE_ID, null);
                    picture.put(JSON_NAME_PHOTO_DATE, null);
                    picture.put(JSON_NAME_PICTURE_MATERIAL_ID, mPicture.getMaterialId());
                }
            } else {
                picture.put(JSON_NAME_PICTURE_RESOURCE_ID, null);
                picture.put(JSON_NAME_PICTURE_MATERIAL_ID, null);
            }
            //center_x
            picture.put(JSON_NAME_CENTER_X, mPicture.getX() / magazine.getReduceRatio());
            //center_y
            picture.put(JSON_NAME_CENTER_Y, mPicture.getY() / magazine.getReduceRatio());
            //scale
            picture.put(JSON_NAME_PICTURE_SCALE, mPicture.getScale());
            //degree
            picture.put(JSON_NAME_PICTURE_DEGREE, mPicture.getDegree());
            //filter_id
            picture.put(JSON_NAME_PICTURE_FILTER_ID, mPicture.getFilterId());

            //center_for_b5_x, center_for_b5_y
            if ((null != mPicture.getForB5X()) && (null != mPicture.getForB5Y())) {
                // The B5 centre is written only when both coordinates are set, scaled the same way
                // as the main centre.
                picture.put(JSON_NAME_CENTER_FOR_B5_X,
                        mPicture.getForB5X() / magazine.getReduceRatio());
                picture.put(JSON_NAME_CENTER_FOR_B5_Y,
                        mPicture.getForB5Y() / magazine.getReduceRatio());
            } else {
                //最初はnullで
                picture.put(JSON_NAME_CENTER_FOR_B5_X, null);
                picture.put(JSON_NAME_CENTER_FOR_B5_Y, null);
            }

            pictures.put(picture);
        }
        pageObj.put(JSON_NAME_PICTURES, pictures);

        //テキスト設定
        JSONArray texts = new JSONArray();
        for (int tex = 0; tex < page.getTextCount(); tex++) {
            MagazineText mText = page.getText(tex);
            JSONObject text = new JSONObject();
            //index
            text.put(JSON_NAME_TEXT_INDEX, tex);
            //content
            text.put(JSON_NAME_TEXT_CONTENT, mText.getText());
            // input_content is written only when the text has input; otherwise the key is absent
            // and the loader keeps the template's value.
            if (mText.hasInputText()) {
                text.put(JSON_NAME_TEXT_INPUT_CONTENT, mText.getInputText());
            }
            //font_id
            text.put(JSON_NAME_TEXT_FONT_ID, mText.getFontId());
            //color
            text.put(JSON_NAME_TEXT_COLOR, mText.getColor());
            //size
            text.put(JSON_NAME_TEXT_SIZE, mText.getRealSize());
            //text_style
            text.put(JSON_NAME_TEXT_STYLE, mText.getFontStyle());

            texts.put(text);
        }
        pageObj.put(JSON_NAME_TEXTS, texts);

        //白紙ページの背景色
        pageObj.put(JSON_NAME_BACK_COLOR, page.getBackColor());
        //見開きか単ページかの設定を保存
        pageObj.put(JSON_NAME_IS_SPREAD, page.getIsSpreadPage() ? 1 : 0);
        //Fourface book のシールタイプ
        pageObj.put(JSON_NAME_FOURFACEBOOK_TYPE, page.getFourfacebookType());

        return pageObj;
    }

    /**
     * Fourfacebook の設定をJson形式に変換して返す.
     * @param magazine
     * @return
     * @throws JSONException
     */
    private JSONObject convertFourfaceToJson(final Magazine magazine)
            throws JSONException {

        //フォイルシールのテキストを保存
        JSONArray foilJsonArray = new JSONArray();
        // A null foil list becomes an empty array. A null baby height removes its key, and the
        // loader then fails on the missing baby_height.
        List<String> label = magazine.getFourfacebookSetting().getFoilTexts();
        if (!CommonUtils.isNull(label)) {
            for (String foil : label) {
                foilJsonArray.put(foil);
            }
        }
        String babyHeight = magazine.getFourfacebookSetting().getBabyHeight();
        JSONObject fourfaceSettings = new JSONObject();
        fourfaceSettings.put(JSON_NAME_FOIL_TEXTS, foilJsonArray);
        fourfaceSettings.put(JSON_NAME_BABY_HEIGHT, babyHeight);

        return fourfaceSettings;
    }

    /**
     * SpineをJson形式に変換して返す。
     * @param spine
     * @return
     * @throws JSONException
     */
    private JSONObject convertSpineToJson(final Spine spine) throws JSONException {
        JSONObject spineTextJ = new JSONObject();

        JSONArray spineTextJArray = new JSONArray();
        // Writes getIndex plus one array elements, each the same object holding the spine's single
        // index, content and centres. An index of 0 gives one element, and a negative index gives
        // an empty array.
        for (int i = 0; i <= spine.getIndex(); i++) {
            spineTextJ.put(JSON_NAME_SPINE_TEXT_INDEX, spine.getIndex());
            // Null content is stored as an empty string.
            final String content = (CommonUtils.isNull(spine.getContent())) ? "" : spine.getContent();
            spineTextJ.put(JSON_NAME_SPINE_TEXT_CONTENT, content);
            spineTextJ.put(JSON_NAME_SPINE_TEXT_CENTER_Y, spine.getCenterY());
            spineTextJ.put(JSON_NAME_SPINE_TEXT_CENTER_X, spine.getCenterX());
            spineTextJArray.put(spineTextJ);
        }
        JSONObject ret = new JSONObject();
        ret.put(JSON_NAME_SPINE_TEXTS, spineTextJArray);
        return ret;
    }

    /**
     * マガジンIDからmagdataファイルを読み込んで JSONObject を作成します。
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @return 読み込んだ jsonObject
     * @throws IllegalMagazineException MagazineInformation読み込み時
     */
    private JSONObject createJsonObjFromMagdata(final Context context, final String magazineId)
            throws IllegalMagazineException {
        try {
            // Each failure keeps a distinct code: missing file E030104, read error E030105,
            // malformed JSON E030106.
            String jsonStr = JsonFileUtil.getStoredJsonStringOrThrow(
                    getMetaFilePath(context, magazineId));
            return new JSONObject(jsonStr);
        } catch (FileNotFoundException e) {
            throw new IllegalMagazineException(ErrorCode.E030104, e);
        } catch (IOException e) {
            throw new IllegalMagazineException(ErrorCode.E030105, e);
        } catch (JSONException e) {
            throw new IllegalMagazineException(ErrorCode.E030106, e);
        }
    }

    /**
     * マガジンIDからmagdataファイルのパスを読み込んで返す
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @return ファイルパス
     */
    public final String getMetaFilePath(final Context context, final String magazineId){
        //magdataの入っているディレクトリのパスを取得
        Uri saveMagPath = AppUtil.getSaveMagazineDirPath(context, magazineId);
        // The meta file name from the app settings is appended to the magazine's directory URI,
        // and the result is returned as a plain file path.
        return Uri.withAppendedPath(saveMagPath, AppSettings.getString(context, R.string.magazine_meta_file_name)).getPath();
    }

    /**
     * マガジンIDからmagdataファイルのパスを読み込んで返す。
     *
     * @param context コンテキスト
     * @param magazineId マガジンID
     * @return ファイル
     */
    private File getMetaFile(final Context context, final String magazineId) {
        return new File(getMetaFilePath(context, magazineId));
    }
}
