/*
 * Image helpers built on BitmapFactory, ExifInterface and MediaStore. isPortraitImage and
 * getDisplayMatchBitmap both read the EXIF orientation and then do a bounds-only decode through
 * getBitmapOption, whose outWidth and outHeight getBitmapSize returns as a width-height pair.
 * getDisplayMatchBitmap then decodes the pixels subsampled, scales them to fit the display and
 * rotates them with a Matrix. The other methods stand alone: resolving a content or file Uri to a
 * path, drawing multi-line text into a bitmap, delegating to a Filter, measuring an angle between
 * two points and recycling a bitmap.
 */
package jp.co.lorvevio.android.lib.image.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DeviceUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;

/**
 * 画像データユーティリティ
 *
 *
 */
public final class ImageUtils {

    /**
     * コンテントスキーム
     */
    private static final String SCHEME_CONTENT = "content";

    /**
     * ファイルスキーム
     */
    private static final String SCHEME_FILE = "file";

    /**
     * 指定orientation角度なしの場合の定数
     */
    private static final int NOT_EXIF_ORIENTATION = 0;

    /**
     * コンストラクタ
     */
    private ImageUtils() {

    }

    // =========================================================================
    // Public operation
    // =========================================================================

    /**
     * 指定された画像が縦向きかを判定する。<br>
     *
     * <pre>
     * 以下の状態の場合、縦画像として判定する。<br>
     * 1. 指定さたファイルにorientationの縦の向きが情報として保持されている。<br>
     * 2. orientationの情報は保持されていないが画像の縦幅×横幅の情報から判定する。<br>
     * </pre>
     *
     * @param imagePath 判定対象の画像パス
     * @return 縦画像として正しい場合のみtrue
     * @throws IOException ファイル取得時の例外発生
     */
    public static boolean isPortraitImage(String imagePath) throws IOException {

        // An empty path returns false before any file is opened, so no IOException arises for it.
        if (CommonUtils.isEmpty(imagePath)) {
            return false;
        }

        // EXIF情報を取得
        final ExifInterface exifInterface = new ExifInterface(imagePath);

        // orientationの取得
        int orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, NOT_EXIF_ORIENTATION);

        // NOT_EXIF_ORIENTATION (0) comes back when the file has no orientation tag, and it falls
        // to the default branch.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_ROTATE_270:
                // orientationが縦に向きの場合、縦
                return true;

            // A rotation of 180 keeps the shape, so it is judged from the stored dimensions.
            case ExifInterface.ORIENTATION_ROTATE_180:
            // Also covers the normal, missing and mirrored orientations, which keep the stored
            // width and height.
            default:
                // 必要以上のメモリを使用されないよう解像度のみ取得する。
                final BitmapFactory.Options opts = getBitmapOption(imagePath);

                final int width = opts.outWidth;
                final int height = opts.outHeight;

                // Only strictly wider images are landscape, so a square image counts as portrait:
                // 1000×1000 gives true, while 1200×800 gives false.
                if (height < width) {
                    // 横長なら縦向き画像ではない
                    return false;
                }
                break;
        }

        return true;
    }

    /**
     * 指定された画像ファイルパスの画像を表示対応サイズで取得する。<br>
     * orientationに対応して画像の向きを補正する。<br>
     *
     * <pre>
     * 画像が表示サイズより大きい場合、縦横比を保持して表示サイズに収まるよう縮小する。<br>
     * </pre>
     *
     * @param context コンテキスト
     * @param imagePath 画像パス
     * @return 補正した画像データ
     */
    public static Bitmap getDisplayMatchBitmap(Context context, String imagePath) {

        if (CommonUtils.isEmpty(imagePath)) {
            return null;
        }

        // orientationの情報を取得する
        int orientation;
        try {
            // orientationを取得する
            ExifInterface exifInterface = new ExifInterface(imagePath);
            orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, NOT_EXIF_ORIENTATION);
        } catch (IOException e) {
            // Wrapped unchecked so the method needs no throws clause; an unreadable file ends the
            // call here.
            throw new RuntimeException("ExifInterface throwed IOException.", e);
        }

        // 画像サイズを取得する
        BitmapFactory.Options opts = getBitmapOption(imagePath);
        int[] bitmapSizes = getBitmapSize(opts);

        // 画像の縦横サイズを取得
        int imageWidth = bitmapSizes[0];
        int imageHeight = bitmapSizes[1];

        // 表示の縦横サイズを取得
        int[] dispSizes = DeviceUtils.getDispSize(context);
        int dispWidth = dispSizes[0];
        int dispHeight = dispSizes[1];

        // inSampleSizeの計算
        int inSampleSize = 1;
        // Subsampling applies only when the stored, unrotated size exceeds the display on both
        // axes. Example: a 4000×3000 image on a 1080×1920 display gives max(4000/1080, 3000/1920)
        // = max(3, 1) = 3 with integer division, which BitmapFactory rounds down to the power of
        // two 2.
        if (dispWidth < imageWidth && dispHeight < imageHeight) {
            inSampleSize = Math.max(imageWidth / dispWidth, imageHeight / dispHeight);
        }

        // 取得した縦横サイズに合わせてBitmapを取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);

        // スケールサイズ取得
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // 拡縮計算
        float scale = 1f;
        // Scaling is considered when either axis exceeds the display, whereas subsampling needs
        // both.
        if (dispWidth < imageWidth || dispHeight < imageHeight) {
            // orientationが縦向きに対応して縦横のサイズを縦用に変化
            float widthScale;
            float heightScale;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // A quarter turn swaps the axes, so the bitmap's height is fitted to the
                    // display width and its width to the display height.
                    widthScale = dispWidth / bitmapHeight;
                    heightScale = dispHeight / bitmapWidth;

                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                default:
                    // Here each bitmap axis is fitted to the same display axis, and only the
                    // smaller ratio is used. Example: 2000×1500 on 1080×1920 gives 1920/1500 =
                    // 1.28 and 1080/2000 = 0.54, so scale is 0.54 and the result is 1080×810.
                    widthScale = dispHeight / bitmapHeight;
                    heightScale = dispWidth / bitmapWidth;
                    break;
            }

            // 縦・横のスケーリングの小さい方に合わせる
            scale = Math.min(widthScale, heightScale);
        }

        // 行列オブジェクトを生成
        Matrix matrix = new Matrix();

        // 行列にスケールの設定
        matrix.postScale(scale, scale);

        // 行列に向きの設定
        switch (orientation) {
            // The rotation is applied after the scale; mirrored EXIF values fall to default and
            // get no transform beyond the scale.
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }

        // bitmapを生成
        return Bitmap.createBitmap(bitmap, 0, 0, (int) bitmapWidth,
                (int) bitmapHeight, matrix, true);
    }

    /**
     * 指定された画像をデコードするためのオプションを取得する。<br>
     * これはファイルに対して処理を行う場合、メモリ不足を防ぐため、<br>
     * 二回ファイルから取得する際１回目のデコードはこれを用いるようにする。<br>
     *
     * @param imagePath 画像ファイルパス
     * @return 生成済みのオプション
     */
    public static BitmapFactory.Options getBitmapOption(String imagePath) {
        // 画像をデコード
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile returns no pixels and only fills outWidth,
        // outHeight and related fields of opts, which is why opts itself is returned.
        opts.inJustDecodeBounds = true; // 画像サイズのみ取得してグラフィックは展開しない
        opts.inDither = true; // ディザリングを有効にする

        // ここでは画像サイズのみ取得
        BitmapFactory.decodeFile(imagePath, opts);

        return opts;
    }

    /**
     * 指定されたオプションから縦左右サイズを取得する。<br>
     * 例えば{@link #getBitmapOption(String)}で取得したようなオプションに対して処理をかける。<br>
     *
     * @param opts オプション
     * @return 横サイズ、縦サイズの配列
     */
    public static int[] getBitmapSize(BitmapFactory.Options opts) {
        // Width comes first and height second, and getDisplayMatchBitmap reads index 0 as width
        // and index 1 as height.
        return new int[] { opts.outWidth, opts.outHeight };
    }

    /**
     * 指定されたURIからファイルパスに変換して取得する。<br>
     *
     * @param uri 対象のURI
     * @param resolver リゾルバ
     * @return uriにフィルターがない場合、または存在しない場合はからの文字列。
     */
    public static String getPathFromUri(Uri uri, ContentResolver resolver) {

        // A null Uri gives the empty string, the same result as an unknown scheme or a query with
        // no row.
        if (uri == null) {
            return "";
        }

        String value = "";
        if (SCHEME_CONTENT.equals(uri.getScheme())) {

            // Only the MediaStore DATA column is requested, the column holding the file path.
            String[] columns = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, columns, null, null, null);

                // With no matching row the method returns the empty string, and the finally block
                // still closes the cursor on this early return.
                if (!cursor.moveToFirst()) {
                    return "";
                }

                value = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA));

            } finally {
                if (!CommonUtils.isNull(cursor)) {
                    cursor.close();
                }
            }
        } else if (SCHEME_FILE.equals(uri.getScheme())) {
            // A file Uri already carries the path, so no query is made.
            value = uri.getPath();
        }

        // Any other scheme leaves value at the empty string.
        return value;
    }

    /**
     * 指定した文字列&フォントサイズからBitmapを作成する。<br>
     * <pre>
     *  なお、フォント色を変更したい場合は「paint.setColor(int color)」を利用すれば可能
     * </pre>
     *
     * @param text    描画したい文字列
     * @param paint   フォント設定を含むPaint　(例：サイズ/色etc)
     * @return Bitmapデータ
     */
    public static Bitmap createTextBitmap(String text, Paint paint) {
        // split with limit 0 drops trailing empty strings, so "a\n\n" gives one line, while
        // "\n\nb" keeps its two leading empty lines.
        final String[] words = text.split("\n", 0);

        int bitmapWidth = 0;
        for (int i = 0; i < words.length; i++) {
            // Each line's width is rounded up so that the fractional width of the widest line
            // still fits.
            int width = (int)Math.ceil(paint.measureText(words[i]));
            if (bitmapWidth < width) {
                bitmapWidth = width;
            }
        }

        // Each line is |ascent| + |descent| + |leading| rounded up, then multiplied by the line
        // count; for example, ascent −28.5, descent 7.5 and leading 0 give 36 per line and 108 for
        // three lines.
        final int bitmapHeight =
                (int)Math.ceil(Math.abs(paint.getFontMetrics().ascent) + Math.abs(paint.getFontMetrics().descent) + Math.abs(paint.getFontMetrics().leading)) *
                words.length;

        // Empty text still splits into one empty line, which gives a width of 0, and text of only
        // newlines gives no line at all. createBitmap rejects a zero size, so the bitmap is at
        // least 1 by 1.
        final Bitmap bitmap = Bitmap.createBitmap( Math.max(bitmapWidth, 1), Math.max(bitmapHeight, 1), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < words.length; i++) {
            // The baseline of line i is at i × line height + |ascent|, so the first line's ascent starts
            // at y = 0.
            canvas.drawText(words[i], 0, i * (bitmapHeight / words.length) + Math.abs(paint.getFontMetrics().ascent), paint);
        }
        return bitmap;
    }

    /**
     * 画像をフィルタリングする。<br>
     *
     * @param input 処理するbitmap
     * @param filter フィルター情報
     * @return フィルタリング済みのBitmap
     */
    public static Bitmap filtering(Bitmap input, Filter filter) {
        // Delegates entirely to the filter, so whether input is changed or a new bitmap is made
        // depends on the Filter implementation.
        return filter.execute(input);
    }

    /**
     * ２点から２次元直角座標を元に角度を算出する。
     *
     * @param point1 y=x 利き角度の取得点
     * @param baseAnglePoint y=0 利き角度の取得点
     * @return 角度
     */
    public static float getDegree(PointF point1, PointF baseAnglePoint) {
        // atan2 of the y and x differences from baseAnglePoint to point1 gives radians in −π..π;
        // for example, point1 (1, 1) against (0, 0) gives π/4, and (−1, 0) gives π.
        double rad = Math.atan2(point1.y - baseAnglePoint.y, point1.x
                - baseAnglePoint.x);
        // Converted to degrees, so results run from −180 to 180, and the examples become 45 and
        // 180.
        double degree = rad * 180 / Math.PI;
        return (float) degree;
    }

    /**
     * 画像リソースを開放する。<br>
     *
     * @param bitmap リサイクルするbitmap
     */
    public static void release(Bitmap bitmap) {
        // A null bitmap is ignored so callers can release without checking first.
        if (CommonUtils.isNull(bitmap)) {
            return;
        }

        // recycle frees the pixel memory, so the bitmap must not be drawn afterwards.
        bitmap.recycle();
    }
}
