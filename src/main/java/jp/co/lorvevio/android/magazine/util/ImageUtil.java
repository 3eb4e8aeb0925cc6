package jp.co.lorvevio.android.magazine.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;
import jp.co.lorvevio.android.lib.image.utils.ImageUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.FontDao;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;
import jp.co.lorvevio.android.magazine.vo.Spine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 画像編集、その他イメージに関するUtilityクラス
 */
public final class ImageUtil {

    /** Jpeg */
    public static final String MIME_JPEG = "image/jpeg";
    /** PNG */
    public static final String MIME_PNG = "image/png";

    /** メディアデータ（スキーム） */
    private static final String SCHEME_CONTENT = "content";
    /** ファイルデータ（スキーム） */
    private static final String SCHEME_FILE = "file";
    /** ログ */
    private static final Logger LOGGER = Logger.getLogger(ImageUtil.class, false);

    /**
     * コンストラクタ
     */
    private ImageUtil() {
    }

    /**
     * テキストデータからビットマップを生成
     * @param context コンテキスト
     * @param text テキストデータ
     * @param scale create時のscale
     * @return テキストから生成したビットマップ
     * @throws AppException AppException
     */
    public static Bitmap makeTextBitmap(final Context context, final MagazineText text,
                                        final float scale)
            throws AppException {

        // テキストと描画パラメータの取得
        String textString = text.getText();
        // Empty or whitespace-only text is drawn as one full-width space, so the width and height
        // are measured on a real glyph; getTextBitmapSize makes the same substitution so both
        // methods get the same size.
        if (CommonUtils.isEmpty(AppUtil.deleteNewLineAndSpace(textString))) {
            textString = "　";
        }
        // getRealSize is the pixel text size, and every font margin below is a factor multiplied
        // by it, so a margin of 0.1 at size 50 means 5 px.
        final int size = text.getRealSize();
        int color = text.getColor();
        final @Font.FontStyle int fontStyle = text.getFontStyle();
        final float marginSize = text.getMargin();
        final MagazineText.Align align = text.getAlignX();

        // フォントデータ取得(エラーならシステムフォントを使用)
        Font fontData = getFontById(context, text.getFontId());
        // fontIDがシステムフォントのケースを修正
        if (fontData.isSystemFont()) {
            // This writes back into the caller's MagazineText: when the stored id has no usable
            // font, the element is re-pointed at the system font id, so later saves and calls see
            // the fallback.
            text.setFontId(Font.SYSTEM_FONT_ID);
        }

        // フォントの選択
        Typeface typeface;
        // System fonts take the style bits directly, while a custom font first gets the element's
        // style set on the Font from getFontById and then builds its typeface from it.
        if (fontData.isSystemFont()) {
            // システムフォント使用時
            typeface = Typeface.defaultFromStyle(fontStyle);
        } else {
            // カスタムフォント
            fontData.setFontStyle(text.getStyle());
            typeface = fontData.getTypeFace(context);
        }
        // 箔押しテキスト
        if (text.isFoilText()) {
            // This replaces the typeface for foil text only, while the margins still come from
            // fontData. getTextBitmapSize applies the same replacement and the italic widening.
            typeface = ResourcesCompat.getFont(context, R.font.shippori);
        }

        // ペイントオブジェクトに値をセット
        final Paint paint = new Paint();
        // The paint must be fully set up before the measuring loop, because measureText and
        // getFontMetrics below read its typeface and text size.
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setFilterBitmap(true);

        // テキスト間、マージンの取得
        final RectF maxFontMargin = fontData.getMargin();

        // 複数行に対応 最長となる行の文字数を取得
        final float maxRowWidth;
        float maxLength = 0;
        // A split limit of 0 drops trailing empty strings, so "abc\n\n" gives one row and trailing
        // line breaks add no height, while leading and middle blank rows still count.
        final String[] splitRows = textString.split("\n", 0);
        for (String splitRow : splitRows) {
            final float rowWidth = paint.measureText(splitRow);
            // maxLength already includes the side margins. Example: margins 0.1 + 0.1 at size 50
            // add 10 px to the widest row.
            // フォント間マージン
            final int maxLengthFontMargin = Math.round((maxFontMargin.left
                    + maxFontMargin.right) * size);
            // Keeps the widest row with margins added; rows measuring 120 and 180 px with a 10 px
            // margin total leave maxLength at 190.
            if (maxLength < rowWidth + maxLengthFontMargin) {
                maxLength = rowWidth + maxLengthFontMargin;
            }
        }
        // maxRowWidth is the layout width every row is aligned in. The height that follows adds,
        // for every row after the first, size plus floor((getMargin - 1) * size) + 1 px: getMargin
        // 1.0 at size 50 gives 1 px and a 51 px pitch, and 1.5 gives 26 px and a 76 px pitch. It
        // then adds the top and bottom font margins times size and one ascent plus descent for the
        // glyphs, so three rows at size 50 and margin 1.0 start with 102 px of pitch.
        maxRowWidth = maxLength;

        // FontMetricsから必要なビットマップサイズを算出
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // 行間マージン
        final int betweenLineMarginSize = (int) Math.floor((marginSize - 1F) * size) + 1;
        // 設定された文字サイズに文字間マージンを合算した行間
        final int textHeightLine = size + betweenLineMarginSize;
        // 生成するビットマップの高さ
        final int bitmapHeight =
                textHeightLine * (splitRows.length - 1)                       // 行間
                        + Math.round((maxFontMargin.top + maxFontMargin.bottom) * size)  // マージン
                        + (int) Math.ceil(Math.abs(fontMetrics.ascent)                   // その他
                        + Math.abs(fontMetrics.descent));
        // 生成するビットマップの幅
        int bitmapWidth = (int) Math.ceil(maxRowWidth);
        // 斜体の場合幅を引き伸ばす
        if (typeface.isItalic()) {
            // Italic typefaces are widened by height / tan(72 degrees), about height / 3.08,
            // truncated to int: a bitmap 100 px tall gains 32 px. Only the typeface's own italic
            // flag triggers this.
            bitmapWidth += (int) (bitmapHeight / Math.tan(0.4 * Math.PI));
        }

        // ビットマップ作成
        final Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        // テキストビットマップを描画用CanvasのBitmapに指定
        final Canvas canvas = new Canvas(bitmap);
        // 1行ずつ描画していく
        for (int i = 0; i < splitRows.length; i++) {
            // Rows are drawn top to bottom; row i's baseline sits i pitches down plus the ascent
            // plus the top margin, since drawText takes the baseline as its y value and not the
            // glyph top.
            final String suffix = splitRows[i];
            // 配置のために選択された領域の左上座標を取得
            float drawTextPointX = getStartPointXOfDrawing(align, maxRowWidth, paint.measureText(suffix));
            // 文字間マージンを考慮し微修正
            if (align == MagazineText.Align.LEFT) {
                // Left rows move right by the left margin and right-aligned rows, which end at
                // maxRowWidth, move left by the right margin; centred rows get no shift because
                // maxRowWidth already holds both margins.
                drawTextPointX += Math.round(maxFontMargin.left * size);
            }
            if (align == MagazineText.Align.RIGHT) {
                drawTextPointX -= Math.round(maxFontMargin.right * size);
            }
            canvas.drawText(suffix,
                    drawTextPointX,
                    textHeightLine * i + Math.abs(fontMetrics.ascent) + Math.round(maxFontMargin.top * size),
                    paint);
        }
        // At scale 1 the drawn bitmap itself is returned; otherwise a filtered scaled copy is made
        // and the unscaled bitmap is left as is, because the recycle flag is false.
        if (1.0F == scale) {
            return bitmap;
        }
        return createScaledBitmap(bitmap, Math.round(bitmapWidth * scale), Math.round(bitmapHeight * scale), true, false);
    }


    /**
     * 背表紙の文字のビットマップを作成
     * @param context コンテキスト
     * @param magazine 雑誌データ
     * @param titleIndex タイトル文字のインデックス(ページIndexと文字要素Index)
     * @return ビットマップ
     * @throws AppException AppException
     */
    public static Bitmap makeSpineTextBitmap(final Context context, final Magazine magazine, final int[] titleIndex)
            throws AppException {

        // titleIndex[0] is the page index and titleIndex[1] the text index on that page; the
        // setters below act on whatever text element that lookup returns.
        final Spine spine = magazine.getSpine();
        // 設定されている値を文字要素に設定し、ビットマップ作成処理に引渡す
        MagazineText spineTextElement = magazine.getPage(titleIndex[0]).getText(titleIndex[1]);
        spineTextElement.setSize(spine.getTextSize());
        spineTextElement.setColor(spine.getTextColor());
        if (!spine.getContent().isEmpty()) {
            // Line breaks become spaces so the spine text renders as one row in makeTextBitmap;
            // when the spine's content is empty the element keeps its existing text.
            spineTextElement.setText(spine.getContent().replaceAll("[\r\n]", " "));
        }
        // Scale 1 so the bitmap comes back at the size it was drawn, which makeSpineBitmap then
        // centres vertically.
        return makeTextBitmap(context, spineTextElement, 1.0F);
    }

    /**
     * テキスト描画の開始点X座標を取得
     * @param align テキスト整列
     * @param bitmapWidth 生成ビットマップ横幅
     * @param length ビットマップに埋め込む際のテキスト横幅
     * @return 整列に応じた描画開始点のX座標
     */
    private static float getStartPointXOfDrawing(final MagazineText.Align align, final float bitmapWidth,
                                                 final float length) {
        // 配置のために選択された領域の左上座標を取得
        float drawTextPointX;
        // In a 200 px layout a 120 px row starts at 40 when centred and at 80 when right-aligned;
        // LEFT and any other value start at 0, before makeTextBitmap adds its margin shifts.
        switch (align) {
            case CENTER:
                drawTextPointX = (bitmapWidth - length) / 2;
                break;
            case RIGHT:
                drawTextPointX = bitmapWidth - length;
                break;
            case LEFT:
            default:
                drawTextPointX = 0;
                break;
        }
        return drawTextPointX;
    }

    /**
     * テキストデータからこれから作成するビットマップのサイズを取得
     * @param context コンテキスト
     * @param text テキストデータ
     * @param scale create時のscale
     * @return ビットマップサイズ
     * @throws AppException AppException
     */
    public static int[] getTextBitmapSize(final Context context, final MagazineText text, final float scale)
            throws AppException {

        // テキストと描画パラメータの取得
        final String textString = text.getText();
        // Measures exactly as makeTextBitmap does but never draws, so callers can learn the final
        // size in advance; any change to measuring there has to be repeated here.
        final int realSize = text.getRealSize();

        // フォントデータ取得(エラーならシステムフォントを使用)
        final Font fontData = getFontById(context, text.getFontId());
        // fontIDがシステムフォントのケースを修正
        if (fontData.isSystemFont()) {
            // Same write-back of the system font id as makeTextBitmap, so calling only this method
            // still changes the element's font id.
            text.setFontId(Font.SYSTEM_FONT_ID);
        }
        // フォントの選択
        Typeface typeface;
        if (fontData.isSystemFont()) {
            typeface = Typeface.defaultFromStyle(text.getFontStyle());
        } else {
            fontData.setFontStyle(text.getStyle());
            typeface = fontData.getTypeFace(context);
        }
        // 箔押しテキスト
        if (text.isFoilText()) {
            // Foil text uses the same bundled typeface here as in makeTextBitmap, so both the
            // measured size and the italic check follow that typeface.
            typeface = ResourcesCompat.getFont(context, R.font.shippori);
        }

        // テキスト間、マージンの取得
        final RectF maxFontMargin = fontData.getMargin();

        // ペイントオブジェクトに値をセット
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setTextSize(realSize);

        // 複数行に対応 最長となる行の文字数を取得
        final float maxRowWidth;
        float maxLength = 0;
        // Same full-width space substitution as makeTextBitmap, and the same split limit of 0, so
        // trailing line breaks are not counted as rows.
        final String defaultTextString = CommonUtils.isEmpty(AppUtil.deleteNewLineAndSpace(textString)) ? "　" : textString;
        final String[] splitRows = defaultTextString.split("\n", 0);
        for (String splitRow : splitRows) {
            final float rowWidth = paint.measureText(splitRow);
            // フォント間マージン
            final int maxLengthFontMargin = Math.round((maxFontMargin.left + maxFontMargin.right) * realSize);
            if (maxLength < rowWidth + maxLengthFontMargin) {
                maxLength = rowWidth + maxLengthFontMargin;
            }
        }
        maxRowWidth = maxLength;

        // FontMetricsから必要なビットマップサイズを算出
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // 全行の高さを取得
        // 行間マージン
        final int betweenLineMarginSize = (int) Math.floor((text.getMargin() - 1F) * realSize) + 1;
        // 設定された文字サイズに文字間マージンを合算した行間
        final int textHeightLine = realSize + betweenLineMarginSize;
        // 生成するビットマップの高さ
        final int bitmapHeight = textHeightLine * (splitRows.length - 1)                         // 行間
                + (int) Math.ceil(Math.abs(fontMetrics.ascent)                     // その他
                + Math.abs(fontMetrics.descent))
                + Math.round(realSize * (maxFontMargin.top + maxFontMargin.bottom)); // マージン
        // The width stays a float and is not rounded up as in makeTextBitmap, and scale is applied
        // before rounding, so a width of 100.3 at scale 1 gives 100 here against 101 from
        // makeTextBitmap.
        float bitmapWidth = maxRowWidth;
        // 斜体の場合幅を引き伸ばす
        if (typeface.isItalic()) {
            // Same italic widening as makeTextBitmap; the int cast truncates the extra width
            // before it is added to the float width.
            bitmapWidth += (int) (bitmapHeight / Math.tan(0.4 * Math.PI));
        }
        // Returns {width, height}, each rounded after scaling; a height of 61 at scale 0.5 is
        // 30.5, which rounds to 31.
        return new int[]{Math.round(bitmapWidth * scale), Math.round(bitmapHeight * scale)};
    }


    /**
     * テキストビットマップの開始点座標を取得
     * @param text テキストデータ
     * @param bitmapWidth 生成ビットマップ横幅
     * @return テキストビットマップの開始点座標配列（x,y）
     */
    public static float[] getStartPointOfTextBitmap(final MagazineText text, final int bitmapWidth) {
        // Moves the element's origin along its rotated x axis by the alignment gap (1 centre, 2
        // right, any other value left with no gap). An align rect 300 wide holding a 200 px
        // bitmap, centred, gives a gap of 50: at rotation 0 the start is (x + 50, y), at 90
        // degrees about (x, y + 50).
        double cosValue = Math.cos(Math.toRadians((double) text.getRotate()));
        double sinValue = Math.sin(Math.toRadians((double) text.getRotate()));
        double marginX = 0;
        if (text.getTextAlignX() == 1) {  // center
            marginX = ((text.getAlignRect().right - text.getAlignRect().left) - bitmapWidth) / (double) 2;
        } else if (text.getTextAlignX() == 2) { // right
            marginX = (text.getAlignRect().right - text.getAlignRect().left) - bitmapWidth;
        }
        // 回転角度を考慮
        double startX = text.getX() + (cosValue * marginX);
        double startY = text.getY() + (sinValue * marginX);
        return new float[]{(float) startX, (float) startY};
    }

    /**
     * テキストビットマップの中心座標を取得
     * @param text テキストデータ
     * @param startPoint テキストビットマップの開始点座標配列
     * @param bitmapWidth 生成ビットマップ横幅
     * @param bitmapHeight 生成ビットマップ高さ
     * @return テキストビットマップの中心座標配列（x,y）
     */
    public static float[] getCenterPointOfTextBitmap(final MagazineText text, final float[] startPoint,
                                                     final int bitmapWidth, final int bitmapHeight) {
        // 角度計算
        double sinValue = Math.sin(Math.toRadians((double) text.getRotate()));
        double cosValue = Math.cos(Math.toRadians((double) text.getRotate()));
        // XとYの距離（回転角度を考慮）
        double[] w = {cosValue * bitmapWidth, sinValue * bitmapWidth};
        double[] h = {-1 * sinValue * bitmapHeight, cosValue * bitmapHeight};
        // The corner opposite the start is the start plus the width along the rotated x axis plus
        // the height along the rotated y axis (-sin, cos). At rotation 0 with start (10, 20),
        // width 100 and height 40 the corner is (110, 60), and the midpoint returned is (60, 40).
        double[] p = {w[0] + h[0], w[1] + h[1]}; // 開始点から対角の点までの距離
        // 対角の点の座標
        p[0] += startPoint[0];
        p[1] += startPoint[1];
        // 開始点と対角の点の中点
        return new float[]{(startPoint[0] + (float) p[0]) / 2, (startPoint[1] + (float) p[1]) / 2};
    }

    /**
     * ピクセルをdpに変換
     * @param context コンテキスト
     * @param px dpに変換したいピクセル数
     * @return 変換されたdp
     */
    public static float convertPxToDp(final Context context, final float px) {
        // Divides by the display density, so 30 px at density 2.0 gives 15 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return px / scale;
    }

    /**
     * 背表紙のビットマップを生成
     * @param context コンテキスト
     * @param spine 背表紙設定データ
     * @param magazineId マガジンID
     * @return 背表紙のビットマップ
     * @throws AppException AppException
     * @throws IllegalTemplateException IllegalTemplateException
     * @throws IllegalMagazineException IllegalMagazineException
     */
    public static Bitmap makeSpineBitmap(final Context context, final Spine spine,
                                         final String magazineId)
            throws AppException, IllegalTemplateException, IllegalMagazineException {

        // 背表紙のビットマップ
        final Bitmap spineBitmap =
                Bitmap.createBitmap(spine.getWidth(), spine.getHeight(), Bitmap.Config.ARGB_8888);
        // The strip is filled with the background colour first, so each early return below still
        // hands back a usable, coloured spine.
        final Canvas canvas = new Canvas(spineBitmap);

        // 背表紙要素の作成
        final Paint paint = new Paint();
        canvas.save();
        // 背表紙の幅、色をセットし、背表紙のビットマップを作成
        paint.setColor(spine.getBackgroundColor());
        canvas.drawRect(0, 0, spine.getWidth(), spine.getHeight(), paint);
        canvas.restore();

        // The magazine is loaded by id here and not taken from the caller, and its template
        // decides whether a title element exists at all.
        final Magazine magazine = new MagazineInfo().getMagazineInfo(context, magazineId, 1.0F);

        final TemplateData templateData =
                TemplateDao.getWritable(context).getTemplateDataById(magazine.getTemplateId());
        // テンプレートが存在しない または 作成ナビが存在しない場合
        if (CommonUtils.isNull(templateData) || !templateData.hasCreateNavi()) {
            // Without a template or its create-navi data there is no title location, so only the
            // plain coloured strip is returned.
            return spineBitmap;
        }

        // 背表紙の文字を取得
        // タイトルのインデックスが無い場合、処理を抜ける
        final int[] titleIndex = templateData.getCreateNaviData().getTitleIndex();
        // makeSpineTextBitmap reads entries 0 and 1 of this array, page index and then text index,
        // so an empty array ends here with the plain strip.
        if (0 == titleIndex.length) {
            return spineBitmap;
        }
        // The spine's text size, colour and content are written into the title element of the
        // magazine loaded above, not into objects the caller holds.
        final Bitmap spineTextBitmap = makeSpineTextBitmap(context, magazine, titleIndex);
        // 背表紙の文字のy座標を計算
        final float spineTextPointY = (spine.getHeight() - spineTextBitmap.getHeight()) / 2F;
        // 背表紙の文字のビットマップを、背表紙要素に描画
        canvas.drawBitmap(spineTextBitmap,
                spine.getMarginTop(),
                spineTextPointY,
                paint);

        // The text is centred vertically: a spine 600 px high with a text bitmap 100 px high gives
        // y = 250, while x is the spine's top margin value and the text is drawn without rotation.
        return spineBitmap;
    }

    /**
     * ビットマップを回転
     * @param bitmap ビットマップ
     * @param orientation 回転角度
     * @param width 横幅
     * @param height 縦幅
     * @return 回転後のビットマップ
     */
    public static Bitmap makeRotateBitmap(final Bitmap bitmap, final int orientation, final int width, final int height) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // width and height pick a region starting at (0, 0) of the source, so they must not exceed
        // the bitmap's size or createBitmap throws; orientation is in degrees and filtering is on.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * フォントデータ取得
     * @param context コンテキスト
     * @param fontId フォントID
     * @return フォントデータ
     * @throws AppException AppException
     */
    private static Font getFontById(final Context context, final int fontId) throws AppException {
        // フォントデータ取得
        final Font fontData = FontDao.getWritable(context).getById(fontId);
        // フォントが無い、またはフォントファイルが無い場合、システムフォントを使用
        if (!CommonUtils.isNull(fontData) && fontData.hasFontFile(context)) {
            // A font is returned only when the dao found a row and its font file exists; otherwise
            // the system font is used, so a missing file gives default text and not an exception.
            return fontData;
        }
        return Font.getSystemFont();
    }

    /**
     * ストリームクローズ
     * @param closeable closeableインターフェース
     */
    public static void closeStream(final Closeable closeable) {
        // Accepts null and swallows close failures, so it can sit in finally blocks without hiding
        // an exception that is already being thrown.
        if (!CommonUtils.isNull(closeable)) {
            try {
                closeable.close();
            } catch (IOException e) {
                // クローズ失敗は無視する
            }
        }
    }

    /**
     * ビットマップを開放する
     * @param recycleBitmap 開放するビットマップ
     */
    public static void recycleBitmap(final Bitmap recycleBitmap) {
        // Skips null and already recycled bitmaps, so calling it twice on the same bitmap does
        // nothing the second time.
        if (CommonUtils.isNull(recycleBitmap) || recycleBitmap.isRecycled()) {
            return;
        }
        recycleBitmap.recycle();
    }

    /**
     * 難読化されたファイルからデコードしたビットマップを取得
     * @param file ビットマップデータのファイル
     * @param context コンテキスト
     * @param options BitmapFactory.Optionsインスタンス
     * @return 難読化されていないフォーマットのビットマップ
     * @throws AppException AppException
     */
    public static Bitmap getUnobfuscatedBitmap(final File file, final Context context, final BitmapFactory.Options options)
            throws AppException {

        // fis starts as null so the finally close still works when opening the file fails.
        FileInputStream fis = null;
        Bitmap decodeBitmap;

        try {
            try {
                // ファイルオブジェクトをインプットストリームとして保持
                fis = new FileInputStream(file);
                // ファイル先頭の難読化用のbyteを読み飛ばす
                fis.skip(AppSettings.getInteger(context, R.integer.cancel_skip_byte));
                // ビットマップのデコードおよび取得
                decodeBitmap = BitmapFactory.decodeStream(fis, null, options);
            } catch (FileNotFoundException e) {
                throw new AppException(ErrorCode.E070201, e);
            } catch (IOException e) {
                throw new AppException(ErrorCode.E070202, e);
            }
        } finally {
            closeStream(fis);
        }

        // ビットマップの生成に失敗した場合、例外を発生させる
        if (CommonUtils.isNull(decodeBitmap)) {
            // decodeStream reports undecodable data by returning null, not by throwing, so null
            // becomes E070207; a caller passing options with inJustDecodeBounds set also gets a
            // null result and ends up here.
            throw new AppException(ErrorCode.E070207);
        }

        return decodeBitmap;
    }

    /**
     * 難読化されたファイルからビットマップのサイズを取得
     * @param file ビットマップデータのファイル
     * @param context コンテキスト
     * @return BitmapのRect
     * @throws AppException AppException
     */
    public static Rect getUnobfuscatedBitmapSize(final File file, final Context context)
            throws AppException {

        // A bounds-only decode fills outWidth and outHeight without allocating pixels, so reading
        // the size of a large page stays cheap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 画像自体の読み込みではなくそのサイズ情報を取得
        options.inJustDecodeBounds = true;

        FileInputStream fis = null;

        try {
            try {
                // ファイルオブジェクトをインプットストリームとして保持
                fis = new FileInputStream(file);
                // ファイル先頭の難読化用のbyteを読み飛ばす
                fis.skip(AppSettings.getInteger(context, R.integer.cancel_skip_byte));
                // ビットマップのデコードおよび取得
                BitmapFactory.decodeStream(fis, null, options);
            } catch (FileNotFoundException e) {
                throw new AppException(ErrorCode.E070208, e);
            } catch (IOException e) {
                throw new AppException(ErrorCode.E070209, e);
            }
        } finally {
            closeStream(fis);
        }

        // Undecodable data raises no error here: BitmapFactory leaves outWidth and outHeight at
        // -1, which gives Rect(0, 0, -1, -1).
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    /**
     * ビットマップを2byte難読化して、指定したパスに保存
     * @param bitmap 保存対象のビットマップ
     * @param file 保存先のファイル
     * @param compressFormat 保存時の圧縮方法
     * @throws AppException AppException
     */
    public static void saveObfuscatedData(final Bitmap bitmap, final File file, final Bitmap.CompressFormat compressFormat)
            throws AppException {

        // The whole image is compressed into memory before the file is opened, so a compress
        // failure (E070204) leaves any existing file untouched. Quality 100 is ignored for PNG,
        // which is lossless.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (!bitmap.compress(compressFormat, 100, baos)) {
            throw new AppException(ErrorCode.E070204);
        }
        final byte[] data = baos.toByteArray();

        FileOutputStream fos = null;

        try {
            try {
                fos = new FileOutputStream(file);
                // 1バイト×2を先頭に追加し保存(難読化用)
                fos.write(new byte[]{(byte) 0, (byte) 0});
                fos.write(data);
            } catch (FileNotFoundException e) {
                throw new AppException(ErrorCode.E070205);
            } catch (IOException e) {
                throw new AppException(ErrorCode.E070206);
            }
        } finally {
            closeStream(fos);
        }
    }

    /**
     * ビットマップを指定したパスに保存
     * @param bitmap 保存対象のビットマップ
     * @param file 保存先のファイル
     * @param compressFormat 保存時の圧縮方法
     * @throws AppException AppException
     */
    public static void saveBitmap(final Bitmap bitmap, final File file, final Bitmap.CompressFormat compressFormat)
            throws AppException {

        BufferedOutputStream bos = null;
        try {
            // A failure to open the file maps to E030117 before anything is written, so bos is
            // non-null for the rest of the method.
            bos = new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new AppException(ErrorCode.E030117, e);
        }
        try {
            // A false result from compress and a failing close both map to E030118. Closing inside
            // the try reports buffered bytes that fail to flush, and the finally close covers the
            // paths that throw before it.
            if (!bitmap.compress(compressFormat, 100, bos)) {
                throw new AppException(ErrorCode.E030118);
            }
            bos.close();
        } catch (IOException e) {
            throw new AppException(ErrorCode.E030118, e);
        } finally {
            closeStream(bos);
        }
    }

    /**
     * メディアIDの画像が有効なサイズで読み込めるかを判定
     * @param context コンテキスト
     * @param id メディアID
     * @return true: 有効 false: 無効
     */
    public static boolean isValidSizePicture(final Context context, final Long id) {
        // Resolves the media id to a file path through getPathFromId and then applies the path
        // check below to it.
        return isValidSizePicture(getPathFromId(context, id));
    }

    /**
     * 画像ファイルパスの画像が有効なサイズで読み込めるかを判定
     * @param filePath 画像ファイルのパス
     * @return true: 有効 false: 無効
     */
    public static boolean isValidSizePicture(final String filePath) {
        // Null or empty paths are rejected without touching the file system.
        if (CommonUtils.isEmpty(filePath)) {
            return false;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // 画像自体の読み込みではなくそのサイズ情報を取得
        options.inJustDecodeBounds = true;
        // Only the bounds are decoded; a missing or non-image file leaves outWidth and outHeight
        // non-positive, so "valid" means readable with a positive size, not within a size limit.
        BitmapFactory.decodeFile(filePath, options);

        if (0 < options.outWidth && 0 < options.outHeight) {
            return true;
        }

        return false;
    }

    /**
     * ContentResolverから有効な画像ファイルパスを取得する
     * @param context {@link Context}
     * @param id ContentResolverより取得した画像ID
     * @return 画像ファイルパス
     */
    public static String getPathFromId(final Context context, final Long id) {
        // The id is appended to the external images content Uri, so id 42 gives that Uri followed
        // by "/42".
        final Uri uri =
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // This calls the library's ImageUtils.getPathFromUri, not the method of the same name in
        // this class.
        return ImageUtils.getPathFromUri(uri, context.getContentResolver());
    }

    /**
     * フィルタ処理
     * @param bitmap フィルタ処理をかけるビットマップ
     * @param filter 画像に処理をかけるフィルタ
     * @return フィルタ処理をかけた画像
     */
    public static Bitmap filtering(final Bitmap bitmap, final Filter filter) {
        // Passes straight to the library filter with no extra handling.
        return ImageUtils.filtering(bitmap, filter);
    }

    /**
     * 画像をテンプレートに従い、トリミングする
     * @param mask 画像に掛けるマスク画像
     * @param pic トリミングされる画像
     * @param matrix 画像を正規化するmatrix
     * @param context コンテクスト
     * @param backColor 背景色
     * @return テンプレートにトリミングされた画像
     * @throws AppException AppException
     * @throws IllegalTemplateException 想定外のテンプレートのエラー
     */
    public static Bitmap trim(final Bitmap mask, final Bitmap pic, final Matrix matrix, final Context context,
                              final int backColor)
            throws AppException, IllegalTemplateException {

        // A missing mask is reported as a template error and a missing picture as an application
        // error, so callers can tell the two causes apart.
        if (CommonUtils.isNull(mask)) {
            throw new IllegalTemplateException(ErrorCode.E070210);
        }

        if (CommonUtils.isNull(pic)) {
            throw new AppException(ErrorCode.E070211);
        }

        // マスクの大きさを基準に背景画像を作る
        final Bitmap out = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

        // The output always has the mask's size; the picture's placement and scale come only from
        // matrix.
        final Canvas canvas = new Canvas(out);

        // テンプレートの背景色で塗りつぶす
        canvas.drawColor(backColor);

        // Saving before concat and restoring to the saved count afterwards confines matrix to the
        // picture draw, so the mask below lands at (0, 0) untransformed.
        final int restoreCount = canvas.getSaveCount();
        // レイヤー作成
        canvas.save();
        // 左上の位置と画像の大きさを合わせる
        canvas.concat(matrix);

        final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), pic);
        // Bounds equal the picture's own pixel size, so matrix alone decides where it appears and
        // how large.
        drawable.setBounds(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
        drawable.setAntiAlias(true);
        drawable.setDither(true);

        // imageを描く
        drawable.draw(canvas);

        // レイヤーを破棄
        canvas.restoreToCount(restoreCount);

        // DST_OUT keeps existing pixels only where the mask is transparent: an opaque mask pixel
        // clears the output, background colour included, and a half-transparent one halves its
        // alpha. The picture therefore shows through the mask's transparent area.
        final Paint paint = new Paint();
        // dstマスク処理
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // マスクの画像を重ねる
        canvas.drawBitmap(mask, 0, 0, paint);

        return out;
    }

    /**
     *  必要に応じてソースビットマップを解放する機能追加版の
     *  {@code createScaledbitmap}です。
     * @param source ソースビットマップ
     * @param dstWidth 幅（リサイズ後）
     * @param dstHeight 高さ（リサイズ後）
     * @param filter リサイズ時にフィルタの有無
     * @param recycle ソースビットマップを解放する場合は{@code true}
     *                （既に解放されている場合は無視する）
     * @return リサイズ後データ
     */
    public static Bitmap createScaledBitmap(final Bitmap source, final int dstWidth,
                                            final int dstHeight,
                                            final boolean filter, final boolean recycle) {
        // Bitmap.createScaledBitmap can return the source itself when the size already matches, so
        // the source is recycled only when a new bitmap came back; otherwise the caller would
        // receive a recycled result.
        final Bitmap resizeBitmap =
            Bitmap.createScaledBitmap(source, dstWidth, dstHeight, filter);
        if (recycle && source != resizeBitmap) {
            recycleBitmap(source);
        }
        return resizeBitmap;
    }

    /**
     * ContentResolverから有効な画像ファイルパスを取得する
     * @param uri ContentResolverより取得した画像ID
     * @param resolver {@link ContentResolver}
     * @return 画像ファイルパス(取得できない場合は{@code ""}が返る)
     */
    public static String getPathFromUri(final Uri uri, final ContentResolver resolver) {
        // A null Uri gives "" rather than null, and so do a null cursor, a content Uri with no
        // row, and any scheme other than content or file.
        if (null == uri) {
            return "";
        }
        if (SCHEME_CONTENT.equals(uri.getScheme())) {
            final String[] columns = new String[] {MediaStore.Images.Media.DATA};
            Cursor c = null;
            try {
                // Only the DATA column is requested, and the first row's value is returned as it
                // is, which is null when that column holds no value.
                c = resolver.query(uri, columns, null, null, null);
                // Cursorオブジェクトの最初の行を取得
                if (!CommonUtils.isNull(c) && c.moveToFirst()) {
                    final int index = c.getColumnIndex(MediaStore.Images.Media.DATA);
                    return c.getString(index);
                }
            } finally {
                // The finally closes the cursor both after the early return with a path and after
                // an exception.
                if (!CommonUtils.isNull(c)) {
                    c.close();
                }
            }
        } else if (SCHEME_FILE.equals(uri.getScheme())) {
            // A file Uri already carries the path, so no query is needed.
            return uri.getPath();
        }

        return "";
    }

    /**
     * 指定サイズの背景色で塗りつぶした画像を作成
     * @param c Context
     * @param width 画像データの幅
     * @param height 画像データの高さ
     * @return 作成した画像
     */
    static public Bitmap createCuttingImage(Context c, int width, int height) {
        // ARGB_4444 uses half the memory of ARGB_8888 at lower colour depth; the fill colour comes
        // from the app_back_color_tr resource.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(output);
        // 背景色をセット
        canvas.drawColor(ContextCompat.getColor(c, R.color.app_back_color_tr));
        return output;
    }

    /**
     * 引数のビットマップを最大サイズに収まるようリサイズする
     * @param src リサイズするビットマップ
     * @param maxWidth 最大幅
     * @param maxHeight 最大高さ
     * @return リサイズ後のビットマップ
     */
    static public Bitmap resize(Bitmap src, int maxWidth, int maxHeight) {
        Bitmap out = null;

        // Null input gives null, before any size is read.
        if (CommonUtils.isNull(src)) {
            return null;
        }

        int width = src.getWidth();
        int height = src.getHeight();
        // 幅、高さとも最大サイズ未満の場合はサイズ変更を行わない
        if (width < maxWidth && height < maxHeight) {
            // Only when both sides are strictly below their limits is the source returned
            // unchanged; a side equal to its limit still goes through scaling, at factor 1 or
            // less.
            out = src;
        } else {
            float scaleX = (float) maxWidth / width;
            float scaleY = (float) maxHeight / height;
            // The smaller factor makes both sides fit while keeping the aspect ratio: 2000x1000
            // into 1000x1000 gives 0.5 and 1.0, so 0.5 and a 1000x500 result. At least one side
            // reached its limit, so the factor is never above 1 and this branch never enlarges.
            float scale = Math.min(scaleX, scaleY);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // リサイズする
            out = Bitmap.createBitmap(
                    src, 0, 0, width, height, matrix, false);

            // コピー元は解放する
            if (out != src) {
                // The caller's source is recycled once a new bitmap exists, so it must not be used
                // afterwards; createBitmap can hand back the source itself when the matrix changes
                // nothing, hence the check.
                recycleBitmap(src);
            }
        }
        return out;
    }

    /**
     * コンテンツプロバイダが画像のパスのデータを持っているかチェックする
     * @param context Context
     * @param uri 画像のUri
     * @return データを持っている場合true
     */
    static public boolean existDataColumn(Context context, Uri uri) {
        ContentResolver cRes = context.getContentResolver();
        // A null projection returns every column, which is what the column-name check below needs.
        Cursor c = cRes.query(uri, null, null, null, null);

        // A null cursor means no readable data, so the answer is false.
        if (CommonUtils.isNull(c)) {
            return false;
        }

        try {
            List<String> columns = Arrays.asList(c.getColumnNames());
            // true needs both the DATA column and at least one row; the finally closes the cursor
            // on every path, including both returns.
            if (!columns.contains(MediaStore.Images.Media.DATA)) {
                return false;
            }

            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * パスを持つmediaIDを取得する
     * 有効な画像のパスが取得できない場合は、画像を保存してメディアに登録する。
     * @param context Context
     * @param uri 画像のUri
     * @return メディアID
     */
    static public long getDataColumnExistResId(Context context, Uri uri) throws AppException {
        // Uses this class's getPathFromUri. If that path decodes with a positive size, the id is
        // read from the Uri itself; otherwise the content is copied into the download folder and
        // registered to get a new id.
        String path = getPathFromUri(uri, context.getContentResolver());
        long id;
        if(isValidSizePicture(path)) {
            //通常ストレージの画像の場合
            id = getIdFromContentUri(context, uri);
        } else{
            id = getResourceId(context,uri);
        }
        return id;
    }

    /**
     * コンテンツのUriからメディアIDを取得する
     * @param context Context
     * @param uri コンテンツのUri
     * @return メディアID
     */
    static public long getIdFromContentUri(Context context, Uri uri) {
        final String[] columns = new String[] {MediaStore.Images.Media._ID};
        ContentResolver cRes = context.getContentResolver();
        // Queries the Uri itself for _ID and reads the first row, so for an item Uri that row is
        // the item; getResourceId uses this on the Uri just returned by insert.
        Cursor cursor = cRes.query(uri, columns, null, null, null);
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        cursor.close();

        return id;
    }

    /**
     * ファイルパスより、メディアのIDを取得する。
     * @param context Context
     * @param path ファイルパス
     * @return メディアID
     */
    static public long getIdFromPath(Context context, String path) {

        final Uri cUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = context.getContentResolver();
        final String conditional = MediaStore.Images.Media.DATA + " = ?";
        final String images[]    = { path };
        final String sortKey     = null;
        // Matches the external images table by exact DATA path, passing the path as a selection
        // argument; when several rows match, the first row's _ID is returned.
        Cursor cursor  = resolver.query(cUri, null, conditional, images, sortKey);
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        cursor.close();
        return id;
    }

    /**
     * Uriの画像をダウンロードフォルダに保存し、メディアに登録したIDを取得する
     * @param context Context
     * @param uri 画像のUri
     * @return メディアID
     */
    static public long getResourceId(Context context, Uri uri) throws AppException {
        InputStream is = null;
        OutputStream os = null;
        final String formatted = context.getString(R.string.download_file_format);
        final Date now = new Date();
        // The file name is the current time formatted with the download_file_format resource
        // pattern in the English locale; the jpg extension resource is appended when the file is
        // created and again when the Uri is rebuilt below.
        final String fileName = DateUtils.getFormattedString(now, formatted, Locale.ENGLISH);
        try {
            is = context.getContentResolver().openInputStream(uri);
            os = new FileOutputStream(new File(AppUtil.getDownloadPictureDirPath(context).getPath(),
                                      fileName + context.getString(R.string.extention_jpg)));
            // Copies in 4096-byte chunks until read returns -1; the bytes are copied as they are,
            // whatever format they hold, while the name and MIME type say JPEG.
            byte[] readBytes = new byte[4096];
            while (true) {
                final int readSize = is.read(readBytes);
                if (-1 == readSize) {
                    break;
                }
                os.write(readBytes, 0, readSize);
            }
        } catch (FileNotFoundException e) {
            throw new AppException(ErrorCode.E010415, e);
        } catch (IOException e) {
            // Open failures map to E010415 and copy failures to E010416; the close failures in the
            // finally have their own codes and, when thrown, replace any exception already being
            // thrown.
            throw new AppException(ErrorCode.E010416, e);
        } finally {
            try {
                if (!CommonUtils.isNull(is)) {
                    is.close();
                }
            } catch (IOException e) {
                throw new AppException(ErrorCode.E010417, e);
            }
            try {
                if (!CommonUtils.isNull(os)) {
                    os.close();
                }
            } catch (IOException e) {
                throw new AppException(ErrorCode.E010409, e);
            }
        }

        // ファイルフルパス
        Uri oUri = Uri.withAppendedPath(AppUtil.getDownloadPictureDirPath(context),
                fileName + context.getString(R.string.extention_jpg));
        // The file's Uri is rebuilt from the same directory and name, registered through
        // insertContentResolver, and the new row's id is read back with getIdFromContentUri.
        return getIdFromContentUri(context, insertContentResolver(context, oUri, fileName));
    }

    /**
     * Uriのファイルを画像としてContentに挿入する。
     */
    static public Uri insertContentResolver(Context context, Uri uri, String fileName) {
        // ファイル名
        final String displayName = fileName + context.getString(R.string.extention_jpg);
        // Only these columns are written: title without extension, display name with it,
        // DATE_TAKEN set to now in milliseconds, JPEG MIME type and the file path; insert returns
        // the new row's Uri.
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.ImageColumns.TITLE, fileName);
        cv.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        cv.put(MediaStore.Images.ImageColumns.MIME_TYPE, ImageUtil.MIME_JPEG);
        // "_data" is the literal name of MediaStore's DATA column, so the row points at the copied
        // file.
        cv.put("_data", uri.getPath()); // ファイルフルパス

        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    /**
     * マガジン編集画面にて見開きを構成する左右ページの画像のx，yを算出して返す。
     * @param context Context
     * @param magazinePage ページ
     * @param imageWidth 画像の幅
     * @param imageHeight 画像の高さ
     * @param leftPageRect 左ページの領域
     * @param rightPageRect 右ページの領域
     * @param side 0:左ページ 1:右ページ
     * @param bleedPattern 裁ち落としパターン
     * @return x,yのリスト
     * @throws IllegalTemplateException IllegalTemplateException
     */
    static private List<Float> calculateSpreadPosition(final Context context, final MagazinePage magazinePage,
                                          final int imageWidth, final int imageHeight,
                                          final RectF leftPageRect,
                                          final RectF rightPageRect,
                                          final int side,
                                          final MagSettings.BleedPattern bleedPattern)
            throws IllegalTemplateException {

        final List<Float> pos = new ArrayList<>();

        final Rect previewSize;
        //テンプレートのデフォルト画像のサイズを取得する
        try {
            // The template image size comes from a bounds-only read of its stored file; any
            // failure there becomes IllegalTemplateException E030113.
            previewSize = getUnobfuscatedBitmapSize(new File(magazinePage.getTemplateImagePath()), context);
        } catch (AppException e) {
            throw new IllegalTemplateException(ErrorCode.E030113, e);
        }
        //テンプレートのデフォルト画像と同じサイズのBitmapを生成する。
        final Bitmap previewBitmap = Bitmap.createBitmap(previewSize.width(), previewSize.height(), Bitmap.Config.ARGB_8888);
        // Only the width of this bitmap is read, and it equals previewSize.width().
        final int mPreviewWidth = previewBitmap.getWidth();
        // 右ページ領域の左端が0で、画像サイズが正の時のみ算出する
        if (rightPageRect.left != 0 || imageWidth <= 0 || imageHeight <= 0) {
           // When the right page's left edge is not 0 or the image size is not positive, the list
           // comes back empty and holds no coordinates.
           return pos;
        }

        // 左ページの領域の幅を取得
        final float leftW = leftPageRect.width();
        // 右ページの領域の幅を取得
        final float rightW = rightPageRect.width();
        // 左ページの領域の高さを取得
        final float availableH = leftPageRect.height();

        // 見開き全体の幅
        final float fixedW = leftW + rightW;
        // 裁ち落とし幅
        final float previewWidth = mPreviewWidth * bleedPattern.getBleedWidthRate();

        // The gap width is the template image width times the pattern's bleed rate, so this result
        // depends on bleedPattern, unlike magSpreadPosition, which uses a fixed ratio.
        final float centerCameraPocketSize;
        final float pX;

        // With pages 400 + 400 wide starting at left 0 and a gap of 30, the centre term is (800 +
        // 30) / 2 = 415, so side 0 gets x 385 and side 1 gets 415 - 400 + 30 = 45; any other side
        // value adds only y.
        centerCameraPocketSize = (fixedW + previewWidth) / 2;
        pX = centerCameraPocketSize + leftPageRect.left;
        if (side == 0) {
            // 左ページ
            pos.add(pX - previewWidth);
        } else if (side == 1) {
            // 右ページ
            pos.add(pX - fixedW / 2 + previewWidth);
        }

        // y is the vertical centre of the left page's area, and it is the same for both sides.
        pos.add(availableH / 2 + leftPageRect.top);
        return pos;
    }


    /**
     * マガジン編集画面にて見開きを構成する左右ページの画像のx，yを算出して返す。
     * @param context Context
     * @param magazinePage ページ
     * @param imageWidth 画像の幅
     * @param imageHeight 画像の高さ
     * @param leftPageRect 左ページの領域
     * @param rightPageRect 右ページの領域
     * @param side 0:左ページ 1:右ページ
     * @return x,yのリスト
     * @throws IllegalTemplateException IllegalTemplateException
     */
    static public List<Float> magSpreadPosition(final Context context, final MagazinePage magazinePage,
                                                   final int imageWidth, final int imageHeight,
                                                   final RectF leftPageRect,
                                                   final RectF rightPageRect,
                                                   final int side)
            throws IllegalTemplateException {

        final Rect previewSize;
        //テンプレートのデフォルト画像のサイズを取得する
        try {
            // Same template size read as calculateSpreadPosition, done before the guard below, so
            // a missing template throws even where the guard would have returned an empty list.
            previewSize = getUnobfuscatedBitmapSize(new File(magazinePage.getTemplateImagePath()), context);
        } catch (AppException e) {
            throw new IllegalTemplateException(ErrorCode.E030113, e);
        }
        //テンプレートのデフォルト画像と同じサイズのBitmapを生成する。
        final Bitmap previewBitmap = Bitmap.createBitmap(previewSize.width(), previewSize.height(), Bitmap.Config.ARGB_8888);
        final int mPreviewWidth = previewBitmap.getWidth();
        final List<Float> pos = new ArrayList<>();

        // 右ページ領域の左端が0で、画像サイズが正の時のみ算出する
        if (rightPageRect.left != 0 || imageWidth <= 0 || imageHeight <= 0) {
            // Same guard as calculateSpreadPosition: an empty list when the right page's left edge
            // is not 0 or the image size is not positive.
            return pos;
        }

        // 左ページの領域の幅を取得
        final float leftW = leftPageRect.width();
        // 右ページの領域の幅を取得
        final float rightW = rightPageRect.width();
        // 左ページの領域の高さを取得
        final float availableH = leftPageRect.height();

        // 見開き全体の幅
        final float fixedW = leftW + rightW;

        // This is float division before the multiply. For example, 1000 / 182 times 3 gives
        // about 16.5.
        final float previewWidth = mPreviewWidth / 182F * 3;

        final float centerCameraPocketSize;
        final float pX;

        // Same formula as calculateSpreadPosition with the fixed gap: a template image 1820 px
        // wide gives 30, so 400 + 400 px pages put side 0 at 385 and side 1 at 45.
        centerCameraPocketSize = (fixedW + previewWidth) / 2;
        pX = centerCameraPocketSize + leftPageRect.left;
        if (side == 0) {
            // 左ページ
            pos.add(pX - previewWidth);
        } else if (side == 1) {
            // 右ページ
            pos.add(pX - fixedW / 2 + previewWidth);
        }

        pos.add(availableH / 2 + leftPageRect.top);
        return pos;
    }

    /**
     * 画像が表示領域を覆うように初期の拡大率を算出して返す
     * @param imageWidth 画像データの幅
     * @param imageHeight 画像データの高さ
     * @param availableRect 表示領域
     * @param degrees 回転角度
     * @return 拡大率
     */
    static public float calculateDefaultScale(
            final int imageWidth, final int imageHeight, final RectF availableRect, final Integer degrees) {

        // 画像サイズが正の時のみ算出する
        if (imageWidth <= 0 || imageHeight <= 0) {
            // Non-positive image sizes give 1.0, which keeps the divisions below from dividing by
            // zero.
            return 1.0f;
        }

        // 見込み領域の幅を取得
        float haveTheVisionW = availableRect.width();
        // 見込み領域の高さを取得
        float f = availableRect.height();

        // 90度、270度回転の場合は幅と高さを入れ替える
        if (!CommonUtils.isNull(degrees) && (90 == degrees || 270 == degrees)) {
            // At 90 and 270 degrees the image is shown turned, so the area's height is compared
            // with the image width and its width with the image height; null and 180 keep the
            // original pairing.
            haveTheVisionW = availableRect.height(); // 見込み領域の高さを取得
            f = availableRect.width();
        }

        // 見込み領域と画像の幅、高さそれぞれの比率
        float wScale = haveTheVisionW / imageWidth;
        float fScale = f / imageHeight;

        // 大きい方の比率を採用する
        if (wScale < fScale) {
            // The larger factor makes the image cover the area in both directions: 1000x500 into
            // 300x300 gives 0.3 and 0.6, so 0.6, an image of 600x300 with the width cropped.
            return fScale;

        } else {
            return wScale;
        }
    }


    /**
     * 画像が表示領域に収まるように初期の拡大率を算出して返す
     * @param imageWidth 画像データの幅
     * @param imageHeight 画像データの高さ
     * @param viewRect 表示領域矩形領域
     * @param degrees 回転角度
     * @return 拡大率
     */
    static public float calculateFourfaceDefaultScale(
            final int imageWidth, final int imageHeight, final RectF viewRect, final Integer degrees) {

        // 画像サイズが正の時のみ算出する
        if (imageWidth <= 0 || imageHeight <= 0) {
            // Same guard as calculateDefaultScale: non-positive image sizes give 1.0.
            return 1.0f;
        }

        // 見込み領域の幅を取得
        float w = viewRect.width();
        // 見込み領域の高さを取得
        float f = viewRect.height();

        // 90度、270度回転の場合は幅と高さを入れ替える
        if (!CommonUtils.isNull(degrees) && (90 == degrees || 270 == degrees)) {
            // Same width and height swap for 90 and 270 degrees as calculateDefaultScale.
            w = viewRect.height(); // 見込み領域の高さを取得
            f = viewRect.width();
        }

        // 見込み領域と画像の幅、高さそれぞれの比率
        float wScale = w / imageWidth;
        float fScale = f / imageHeight;

        // 小さい方の比率を採用する
        if (fScale < wScale) {
            // The smaller factor fits the whole image in the area: 1000x500 into 300x300 gives
            // 0.3, an image of 300x150 with space left above and below.
            return fScale;
        } else {
            return wScale;
        }
    }

    /**
     * EXIFから回転情報を取得
     * @param c Context
     * @param mediaId mediaID
     * @return Exifの回転値（取得できない場合は1）
     */
    static public int getExifRotate(final Context c, final Long mediaId) {
        // A null id, a path that can't be resolved and a read failure all give 1, the value of
        // ORIENTATION_NORMAL, the same default a file without the tag gets.
        if (CommonUtils.isNull(mediaId)) {
            return 1;
        }
        // storeId から実体のファイルパスを取得
        String path = getPathFromId(c, mediaId);
        if (CommonUtils.isEmpty(path)) {
            return 1;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 1;
        }
    }

    /**
     * EXIFから回転角度を取得
     * @param c Context
     * @param mediaId mediaID
     * @return Exif角度
     */
    static public int getExifDegree(final Context c, final Long mediaId) {
        final int exifRotate = getExifRotate(c, mediaId);

        // Only the three pure rotations map to degrees; normal, mirrored and transposed
        // orientations all give 0.
        if ( exifRotate == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if ( exifRotate == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if ( exifRotate == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;

    }

    /**
     * EXIFから日付を取得
     * @param c Context
     * @param mediaId mediaID
     * @return 撮影日の日付
     */
    public static Long getExifDate(final Context c, final Long mediaId) {
        // null is returned for a null id, an unresolved path, missing tags, text that can't be
        // parsed, a read failure or a zero date.
        if (CommonUtils.isNull(mediaId)) {
            return null;
        }
        // storeId から実体のファイルパスを取得
        final String path = getPathFromId(c, mediaId);
        if (CommonUtils.isEmpty(path)) {
            return null;
        }
        try {
            final ExifInterface exif = new ExifInterface(path);
            String date = "";
            // APIレベルが24以上の場合は、撮影日時を取得する
            if (24 <= Build.VERSION.SDK_INT) {
                // On levels below 24 only TAG_DATETIME is read; on 24 and above
                // TAG_DATETIME_ORIGINAL comes first, with TAG_DATETIME as the fallback.
                date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            }
            // 取得できない場合は、日時を取得する
            if (CommonUtils.isEmpty(date)) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }

            if (CommonUtils.isEmpty(date)) {
                return null;
            }

            // テキストから日付を作成
            final SimpleDateFormat form = new SimpleDateFormat(c.getString(R.string.exif_date_format));
            // The pattern comes from the exif_date_format resource and is read with the default
            // locale and time zone; parse reads from the start of the text and ignores trailing
            // characters.
            final Date taken = form.parse(date);
            // 空のデータの場合は使用しない
            if (taken.getTime() == new Date(0).getTime()) {
                // A date that parses to epoch 0 ms counts as empty and gives null.
                return null;
            }
            return taken.getTime();
        } catch (IOException | ParseException e) {
            return null;
        }
    }

    /**
     * 表紙、見開き、裏表紙のビットマップを生成
     * @param c Context
     * @param bitArr ページビットマップ郡
     * @param fromPage 0:右綴じ それ以外:左綴じ
     * @param bitmapScale 縮小率
     * @param orientation 表示を回転する度合い
     * @return 生成したビットマップ郡
     */
    static public List<Bitmap> synthesis(final Context c, List<Bitmap> bitArr, int fromPage, float bitmapScale, int
        orientation) {
        List<Bitmap> result = new ArrayList<>();
        // Index 0 is the cover and is scaled and rotated alone, not paired.
        result.add(reduceAndRotate(bitArr.get(0), bitmapScale, orientation)); // 表紙
        // Inner pages are paired in twos up to the second-to-last index: six bitmaps give the
        // cover, spreads of pages 1-2 and 3-4, and index 5 as the back cover.
        for (int i = 1 ; i < bitArr.size() - 2; i += 2) {
            Bitmap leftBitmap;
            Bitmap rightBitmap;
            // For right binding (fromPage 0) the later page of each pair goes on the left; any
            // other value keeps reading order.
            if (fromPage == 0) {
                //右綴じの場合
                leftBitmap = bitArr.get(i + 1);
                rightBitmap = bitArr.get(i);
            } else {
                //左綴じの場合
                leftBitmap = bitArr.get(i);
                rightBitmap = bitArr.get(i + 1);
            }
            result.add(spread(c, leftBitmap, rightBitmap, bitmapScale, orientation));
        }
        // The last bitmap is the back cover, again scaled and rotated alone.
        result.add(reduceAndRotate(bitArr.get(bitArr.size() - 1), bitmapScale, orientation)); // 裏表紙
        return result;
    }

    /**
     * 見開きビットマップではなく、ページビットマップのみを回転
     * @param bitArr 出力ビットマップ郡
     * @param scale 縮小率
     * @param orientation 表示を回転する度合い(90.0fの倍数)
     * @return 縮小、回転後のビットマップ郡
     */
    static public List<Bitmap> synthesis(List<Bitmap> bitArr, float scale, int orientation) {
        List<Bitmap> result = new ArrayList<>();
        for (Bitmap bitmap : bitArr) {
            // Each bitmap is scaled and rotated on its own, with no pairing into spreads, and the
            // output keeps the input order.
            result.add(reduceAndRotate(bitmap, scale, orientation));
        }
        return result;
    }

    /**
     * ビットマップを縮小処理
     * @param bitmap 表示を回転するビットマップ
     * @param scale scale
     * @param orientation 表示を回転する度合い(90.0fの倍数)
     * @return 回転したビットマップ
     */
    static public Bitmap reduceAndRotate(Bitmap bitmap, float scale, int orientation) {
        Matrix matrix = new Matrix();
        matrix.preScale(scale, scale);
        // Scale is applied before rotation, and createBitmap shifts the result to start at (0, 0):
        // 1000x800 at scale 0.5 and 90 degrees comes out 400x500.
        matrix.postRotate(orientation);
        // リサイズする
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
            matrix, true);
    }

    /**
     * 一覧で表示する見開きのビットマップを生成
     * @param c Context
     * @param left 見開きの左ページ
     * @param right 見開きの右ページ
     * @param bitmapScale scale
     * @param orientation 表示を回転する度合い(90.0fの倍数)
     * @return 合成ビットマップ
     */
    static private Bitmap spread(Context c, Bitmap left , Bitmap right, float bitmapScale, int orientation) {

        // Both pages are scaled and rotated first, so width and height below are measured after
        // rotation.
        left = reduceAndRotate(left, bitmapScale, orientation);
        right = reduceAndRotate(right, bitmapScale, orientation);

        // The composite is sized from the left page only: twice its width and its height, with the
        // right page drawn starting at x = width.
        final int width = left.getWidth();
        final int height = left.getHeight();

        // 見開きのビットマップを作成
        final Bitmap composedBitmap = Bitmap.createBitmap(Math.round(width + width), Math.round(height), Bitmap
            .Config.ARGB_8888);
        // 左のページを作成
        final Canvas leftCanvas = new Canvas(composedBitmap);
        // The left matrix is the identity, so the left page is drawn at the origin with its own
        // size as bounds.
        final Matrix leftMatrix = new Matrix();
        // レイヤーを作成
        final int leftRestoreCount = leftCanvas.getSaveCount();
        leftCanvas.save();
        // 左上の位置と画像の大きさを合わせる
        leftCanvas.concat(leftMatrix);
        final BitmapDrawable leftDrawable = new BitmapDrawable(c.getResources(), left);
        leftDrawable.setBounds(0, 0, leftDrawable.getBitmap().getWidth(), leftDrawable.getBitmap().getHeight());
        leftDrawable.setAntiAlias(true);
        leftDrawable.setDither(true);
        // imageを描く
        leftDrawable.draw(leftCanvas);
        // レイヤーを破棄
        leftCanvas.restoreToCount(leftRestoreCount);

        // 右のページを作成
        final Canvas rightCanvas = leftCanvas;
        // The right page reuses the same canvas; translating by the left page's width puts it in
        // the right half.
        final Matrix rightMatrix = new Matrix();
        rightMatrix.postTranslate(width, 0);
        // レイヤー作成
        final int rightRestoreCount = rightCanvas.getSaveCount();
        rightCanvas.save();
        // 右ページ分に画像をずらす
        rightCanvas.concat(rightMatrix);
        final BitmapDrawable rightDrawable = new BitmapDrawable(c.getResources(), right);
        rightDrawable.setBounds(0, 0, rightDrawable.getBitmap().getWidth(), rightDrawable.getBitmap().getHeight());
        rightDrawable.setAntiAlias(true);
        rightDrawable.setDither(true);
        // imageを描く
        rightDrawable.draw(rightCanvas);
        // レイヤーを破棄
        rightCanvas.restoreToCount(rightRestoreCount);
        // 見開きの境界を線で引く
        final Paint linePaint = new Paint();
        linePaint.setColor(Color.LTGRAY);
        // A light grey line at x = width marks the seam between the two pages.
        leftCanvas.drawLine(width, 0, width, height, linePaint);
        // ビットマップ解放
        ImageUtil.recycleBitmap(left);
        // The scaled copies made at the top are recycled once drawn into the composite.
        ImageUtil.recycleBitmap(right);

        return composedBitmap;
    }

    /**
     * マガジン編集画面で見開きの割り当てを行う際に選択した画像を割当て、見開きの生成処理
     * @param c Context
     * @param magazine マガジン
     * @param td テンプレートデータ
     * @param selected 選択した画像
     * @param picturePosition マガジン編集画面で選択されているページ
     * @param bleedPattern ドブの種類
     * @throws AppException AppException
     */
    static public void updateSpreadPicture(final Context c, final Magazine magazine, final TemplateData td, final List<SelectedPicture> selected, final int picturePosition, final MagSettings.BleedPattern bleedPattern) throws
            AppException {

        // Only the first selected entry is used, so the list must hold at least one element; a
        // null entry means remove the spread picture.
        final SelectedPicture selectedPicture = selected.get(0);

        // MagazinePageData,MagazinePictureDataの取得
        final int leftPagePosition = SpreadUtil.getLeftPage(picturePosition, td);
        // The two page indexes of the spread are taken from SpreadUtil for the selected position
        // and template, and picture 0 of each page holds the spread image.
        final int rightPagePosition = SpreadUtil.getRightPage(picturePosition, td);

        final MagazinePicture leftPicture = magazine.getPage(leftPagePosition).getPicture(0);
        final MagazinePicture rightPicture = magazine.getPage(rightPagePosition).getPicture(0);

        if (CommonUtils.isNull(selectedPicture)) {
            // 見開き画像を削除
            deleteSpreadPic(c, magazine, td,  picturePosition);
        } else {
            // 見開き用画像をセット
            if (selectedPicture.getMode() == SelectedPicture.Mode.MATERIAL) {
                // Material pictures share one material id on both sides; pictures from storage set
                // the media id, modified date and EXIF degree on each side.
                leftPicture.setMaterialId(selectedPicture.getMaterialId(), true);
                rightPicture.setMaterialId(selectedPicture.getMaterialId(), true);
            } else {// 外部ストレージ画像
                leftPicture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(), getExifDegree(c, selectedPicture.getId()), true);
                rightPicture.setResId(selectedPicture.getId(), selectedPicture.getModifiedDate(), getExifDegree(c, selectedPicture.getId()), true);
            }
        }
        // オブジェクトに画像を割り当てるxy算出,scale計算
        setSpreadPicture(c, magazine, td,  leftPicture, rightPicture, picturePosition, bleedPattern);

        // それぞれMagazinePageDataにセット
        magazine.getPage(leftPagePosition).setIsSpreadPage(true);
        // Both pages are flagged as spread pages after their positions and scale are set. This
        // also runs after deleteSpreadPic, which has already saved them with the flag off.
        magazine.getPage(rightPagePosition).setIsSpreadPage(true);

        // 保存シーケンス
        final MagazineInfo mi = new MagazineInfo();
        // Both pages are saved and then the magazine is read again; failures are only printed, so
        // the method returns normally even when saving fails.
        try {
            mi.saveMagazinePageInformation(c, magazine, leftPagePosition);
            mi.saveMagazinePageInformation(c, magazine, rightPagePosition);
            mi.getMagazineInfo(c, magazine.getId(), 1.0f);

        } catch (IllegalMagazineException | IllegalTemplateException | AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * オブジェクトに画像を割り当てるxy算出,scale計算
     * @param c Context
     * @param magazine マガジン
     * @param td テンプレートデータ
     * @param leftPicture 見開きの左ページ
     * @param rightPicture 見開きの右ページ
     * @param picturePosition マガジン編集画面で選択されているページ
     * @param bleedPattern 裁ち落としパターン
     * @throws AppException AppException
     */
    static public void setSpreadPicture(Context c, Magazine magazine, TemplateData td, MagazinePicture leftPicture, MagazinePicture rightPicture, int picturePosition, MagSettings.BleedPattern bleedPattern) throws AppException {
        // The same SpreadUtil page indexes as updateSpreadPicture, used to fetch each page's
        // template image for the position calculations.
        final int pos1 = SpreadUtil.getLeftPage(picturePosition, td);
        final int pos2 = SpreadUtil.getRightPage(picturePosition, td);
        // サイズを取得
        int[] size;
        // The size comes from the left picture when it is present, otherwise from the right, at
        // the magazine's reduce ratio.
        if (!CommonUtils.isNull(leftPicture)) {
            size = leftPicture.getBitmapSize(c, magazine.getReduceRatio());
        } else {
            size = rightPicture.getBitmapSize(c, magazine.getReduceRatio());
        }
        // 開始位置を作成
        List<Float> posList1 = new ArrayList<>();
        List<Float> posList2 = new ArrayList<>();
        List<Float> posListMag1 = new ArrayList<>();
        List<Float> posListMag2 = new ArrayList<>();
        try {
            // Each side gets both layouts: default coordinates from calculateSpreadPosition with
            // bleedPattern, and B5 coordinates from magSpreadPosition with its fixed gap.
            posList1 =
                    calculateSpreadPosition(c, magazine.getPage(pos1), size[0], size[1], leftPicture.getRect(), rightPicture.getRect(), 0, bleedPattern);
            posList2 =
                    calculateSpreadPosition(c, magazine.getPage(pos2), size[0], size[1], leftPicture.getRect(), rightPicture.getRect(), 1, bleedPattern);

            posListMag1 = magSpreadPosition(c, magazine.getPage(pos1), size[0], size[1], leftPicture.getRect(), rightPicture.getRect(), 0);
            posListMag2 = magSpreadPosition(c, magazine.getPage(pos2), size[0], size[1], leftPicture.getRect(), rightPicture.getRect(), 1);

        } catch (IllegalTemplateException e) {
            // A template error from any position call becomes AppException E030113.
            throw new AppException(ErrorCode.E030113, e);
        }

        // 左と右のページで座標が同じ（未設定）の時に見開きの座標を算出する
        if (leftPicture.getX().equals(rightPicture.getX())) {
            // 画像の開始位置を割り当て
            leftPicture.setX(posList1.get(0));
            // x is written on both sides only while the two x values are still equal, which is
            // treated as unset, so positions a user has moved apart are kept; y and the B5 values
            // below are checked the same way, each on its own.
            rightPicture.setX(posList2.get(0));
        }
        if (leftPicture.getY().equals(rightPicture.getY())) {
            leftPicture.setY(posList1.get(1));
            rightPicture.setY(posList2.get(1));
        }
        if (leftPicture.getForB5X().equals(rightPicture.getForB5X())) {
            // The B5 coordinates come from magSpreadPosition, not from the bleed-based results.
            leftPicture.setForB5X(posListMag1.get(0));
            rightPicture.setForB5X(posListMag2.get(0));
        }
        if (leftPicture.getForB5Y().equals(rightPicture.getForB5Y())) {
            leftPicture.setForB5Y(posListMag1.get(1));
            rightPicture.setForB5Y(posListMag2.get(1));
        }

        // 見開きの片側分として、元画像の幅の1/2を引数にscaleを算出。
        // 左右ともscaleは同値とする。
        float scale = calculateDefaultScale(size[0] / 2, size[1], leftPicture.getRect(), leftPicture.getExifDegree());
        // scale設定
        leftPicture.setScale(scale);
        // The scale is computed for half the image width, since each page shows one half, and both
        // sides share it: 2000x1000 into a 400x500 area gives 0.4 and 0.5, so 0.5.
        rightPicture.setScale(scale);
    }

    /**
     * 見開き画像を削除
     * 指定ページに該当する見開きのページ（2P）の画像を削除し、保存する。
     * @param c Context
     * @param magazine マガジン
     * @param td テンプレートデータ
     * @param position マガジン編集画面で選択されているページ
     */
    static public void deleteSpreadPic(final Context c, final Magazine magazine, final TemplateData td, final int position) {
        // MagazinePageData,MagazinePictureDataの取得
        final int leftPagePosition = SpreadUtil.getLeftPage(position, td);
        // The same two spread pages as updateSpreadPicture are resolved from the position and
        // template.
        final int rightPagePosition = SpreadUtil.getRightPage(position, td);

        // 左右ページの写真を削除
        for (int i = 0; i < magazine.getPage(leftPagePosition).getPictureCount(); i++) {
            // Every picture on both pages is cleared, not only picture 0, which
            // updateSpreadPicture sets.
            magazine.getPage(leftPagePosition).getPicture(i).unsetPicture();
        }
        for (int i = 0; i < magazine.getPage(rightPagePosition).getPictureCount(); i++) {
            magazine.getPage(rightPagePosition).getPicture(i).unsetPicture();
        }
        // それぞれのMagazinePageDataを更新
        magazine.getPage(leftPagePosition).setIsSpreadPage(false);
        // The spread flags are cleared after the pictures, so the saved pages no longer count as a
        // spread.
        magazine.getPage(rightPagePosition).setIsSpreadPage(false);

        // 保存シーケンス
        final MagazineInfo mi = new MagazineInfo();
        // Same save and reload order as updateSpreadPicture; failures are only printed and the
        // method still returns.
        try {
            mi.saveMagazinePageInformation(c, magazine, leftPagePosition);
            mi.saveMagazinePageInformation(c, magazine, rightPagePosition);
            mi.getMagazineInfo(c, magazine.getId(), 1.0f);
        } catch (IllegalMagazineException | IllegalTemplateException | AppException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0以外の90度の倍数かを判定する
     * @param f 角度
     * @return 0以外の90度の倍数の場合true
     */
    public static boolean isPerpendicular(float f){
        // 90, 180, -90 and 450 give true, while 0, 45 and 135 give false; -90 % 90 is -0.0, which
        // equals 0.
        return f != 0 && f % 90 == 0;
    }



}
