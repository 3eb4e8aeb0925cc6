/*
 * Tracks one chosen image, identified either by a picture ID or by a material ID, with the Mode
 * field saying which one is active. setId and setMaterialId switch the mode, and unsetPicture
 * resets both IDs to -1. hasPicture, equality, hashing and path lookup read only the ID of the
 * active mode. The path from getPath feeds the size, URI and color-space checks, which decode the
 * file with BitmapFactory; the background check runs on its own thread and reports back on the
 * main looper.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

/** 選択済みの画像を保持. */
public class SelectedPicture implements Serializable {
    /** シリアライズ用ID. */
    private static final long serialVersionUID = 1L;

    /** データなし.*/
    public static final int NO_DATA = -1;

    /** 画像保持モード.
     *  素材ID を利用する場合は MATERIAL、
     *  通常の画像ID を利用する場合は ID.
     */
    public enum Mode {
        /** IDモード. */
        ID,

        /** 素材IDモード. */
        MATERIAL,
    }

    /** 画像保持モード.
     *  素材ID を利用する場合は MATERIAL、
     *  通常の画像ID を利用する場合は ID.
     */
    private Mode mMode;

    /** 画像ID. */
    private long mPictureId;

    /** 素材ID. */
    private int mMaterialId;

    /** 画像追加日付. */
    private Long mModifiedDate;

    /** 画像選択日付. */
    private Long mSelectedDate;

    /** 使用中フラグ. */
    private boolean mInUse = false;

    /** 画像をunset. */
    public final void unsetPicture() {
        // Resets to ID mode with both IDs at -1, the value hasPicture treats as empty. A freshly
        // constructed object instead has a null mode and IDs of 0, which hasPicture also treats as
        // empty.
        mPictureId = -1;
        mMaterialId = -1;
        mModifiedDate = null;
        mSelectedDate = null;
        mInUse = false;
        mMode = Mode.ID;
    }

    /** 画像IDをセットします.  </br>
     *  画像は ID型になります.
     *  @param id 画像ID */
    public final void setId(long id) {
        // Switching to ID mode leaves the material ID in place; it is ignored until setMaterialId
        // switches the mode back.
        mPictureId = id;
        mMode = Mode.ID;
    }

    /** 画像IDを取得します。 */
    public final long getId() {
        return mPictureId;
    }

    /** 素材IDをセットします.  </br>
     *  画像は 素材型になります.
     *  @param id 素材ID */
    public final void setMaterialId(int id) {
        mMaterialId = id;
        mMode = Mode.MATERIAL;
    }

    /** 画像素材IDを取得します。 */
    public final int getMaterialId() {
        return mMaterialId;
    }

    /** 画像追加日付を保存.
     *  @param modifiedDate 画像追加日付*/
    public final void setModifiedDate(long modifiedDate) {
        mModifiedDate = Long.valueOf(modifiedDate);
    }

    /** 画像追加日付を取得.*/
    public final Long getModifiedDate() {
        return mModifiedDate;
    }

    /** 画像選択日付を保存.
     *  @param selectedDate 画像選択日付 */
    public final void setSelectedDate(long selectedDate) {
        mSelectedDate = Long.valueOf(selectedDate);
    }

    /** 画像選択日付を取得. */
    public final Long getSelectedDate() {
        return mSelectedDate;
    }

    /** 画像保持モードを取得. */
    public final Mode getMode() {
        return mMode;
    }

    /** 画像を保持しているか返す. */
    public final boolean hasPicture() {
        // Only the active mode's ID is checked; for example, MATERIAL mode with material ID 7 and
        // picture ID -1 counts as holding a picture. A null mode, as on a new instance, gives
        // false.
        return (mMode == Mode.ID && mPictureId != -1
                || mMode == Mode.MATERIAL && mMaterialId != -1);
    }

    /** 画像が利用可能かチェックする.
     * ・画像が存在する
     * ・特定のサイズ以下の画像である.
     * @param context {@link Context}
     * @return 利用可能の場合true
     */
    public boolean canUsePicture(Context context) {
        if (!hasPicture()) {
            return false;
        }

        // Material IDs are checked with AppUtil.checkExistOriginalMaterialImage and picture IDs
        // with ImageUtil.isValidSizePicture; the result is whatever that helper returns.
        if (getMode() == SelectedPicture.Mode.MATERIAL) {
            return AppUtil.checkExistOriginalMaterialImage(context, getMaterialId());
        } else {
            return ImageUtil.isValidSizePicture(context, getId());
        }
    }

    /** 画像が使用中か保存.
     * @param inUse 使用しているなら true. */
    public void setInUse(boolean inUse) {
        mInUse = inUse;
    }

    /** 画像が使用中か有無を返す. */
    public boolean inUse() {
        return mInUse;
    }

    /** 同じ画像かどうか返します.
     * @param other {@link SelectedPicture}
     * @return 同じ画像の場合true
     */
    public boolean equalPic(SelectedPicture other) {
        if (CommonUtils.isNull(other)) {
            return false;
        }

        if (!hasPicture()) {
            return false;
        }
        if (!other.hasPicture()) {
            return false;
        }
        // Pictures in different modes never match, even when a material ID equals a picture ID
        // numerically.
        if (getMode() != other.getMode()) {
            return false;
        }

        // 同じ素材ID
        if (getMode() == Mode.MATERIAL && (getMaterialId() == other.getMaterialId())) {
            return true;
        }
        // 同じ画像ID
        if (getMode() == Mode.ID && (getId() == other.getId())) {
            return true;
        }

        // 違う
        return false;
    }

    /**
     * Kept consistent with equals. Objects without a picture hash to 0, material pictures hash to
     * their material ID, and ID pictures fold the 64-bit ID by XORing its halves, so ID 5 hashes
     * to 5 and ID 4294967296 hashes to 1.
     */
    @Override
    public int hashCode() {
        if (!hasPicture()) {
            return 0;
        }
        return getMode() == Mode.MATERIAL
                ? getMaterialId()
                : (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public boolean equals(Object other) {
        // Null or any non-SelectedPicture is unequal; everything else is decided by equalPic, so
        // two instances without a picture are never equal.
        if (CommonUtils.isNull(other) || !(other instanceof SelectedPicture)) {
            return false;
        }

        return equalPic((SelectedPicture) other);
    }

    /** 拡大縮小して画像の幅と高さを取得する.
     * @param context アプリコンテキスト
     * @param scale 縮小率(1～0.x)
     * @return [0]幅、[1]高さ
     * @throws AppException アプリエラー */
    public int[] getBitmapSize(final Context context, final float scale) throws AppException {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // 高さ・幅だけ取得.
        opt.inJustDecodeBounds = true;

        String filePath = getPath(context);

        // A null or empty path, as when the active ID is -1, is reported as E090101 before any
        // decoding.
        if (CommonUtils.isEmpty(filePath)) {
            throw new AppException(ErrorCode.E090101);
        }

        // With inJustDecodeBounds set, decodeFile only fills in the dimensions, without allocating
        // pixels; if the file cannot be decoded, Android leaves outWidth and outHeight at -1.
        BitmapFactory.decodeFile(filePath, opt);
        int width = opt.outWidth;
        int height = opt.outHeight;

        // 縮小率をかける, 0より大きい値を設定すること。
        int scaleWidth = (int) (width * scale);
        int scaleHeight = (int) (height * scale);

        // Truncation can reach zero: a 3000 by 2000 image at scale 0.5 gives 1500 by 1000, but at
        // scale 0.0003 both sides become 0 and E090102 is thrown; an undecodable file's -1 sizes
        // fail the same way.
        if (scaleWidth <= 0 || scaleHeight <= 0) {
            throw new AppException(ErrorCode.E090102);
        }

        return new int[] {scaleWidth, scaleHeight};
    }

    /** 画像サイズを取得する.
     * @param context アプリコンテキスト
     * @return [0]幅、[1]高さ
     * @throws AppException アプリエラー */
    public int[] getBitmapSizeForPx(final Context context) throws AppException {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        // 高さ・幅だけ取得.
        opt.inJustDecodeBounds = true;

        String filePath = getPath(context);

        if (CommonUtils.isEmpty(filePath)) {
            throw new AppException(ErrorCode.E090101);
        }

        // Unlike getBitmapSize, the dimensions are returned unchecked, so an undecodable file
        // yields -1 values instead of an exception.
        BitmapFactory.decodeFile(filePath, opt);
        int width = opt.outWidth;
        int height = opt.outHeight;

        return new int[] {width, height};
    }

    /** 画像のパスを取得.
     * @param context アプリコンテキスト
     * @return ファイルパス */
    private String getPath(final Context context) {
        // Returns null when the active mode's ID is -1; the size methods report this as E090101.
        if (getMode() == Mode.MATERIAL && getMaterialId() == -1 || getMode() == Mode.ID && getId() == -1) {
            return null;
        }

        String filePath =

        (
                getMode() == Mode.MATERIAL
                ? AppUtil.getSaveMaterialOriginalFilePath(context, getMaterialId()).getPath()
                : ImageUtil.getPathFromId(context, getId())
        );

        return filePath;
    }

    /** 画像のUri を取得.
     * @param context アプリコンテキスト
     * @return 画像Uri */
    public Uri getUri(final Context context) {
        // FILE URIスキーム（file://～）
        return Uri.fromFile(new File(getPath(context)));
    }

    /** 画像の色空間が許可された色空間か調べます.
     * @param context アプリコンテキスト
     * @param colorSpaceAllowList 許可されない色空間のリスト
     * @return 色空間が許可されたものの場合true
     */
    public boolean isColorSpaceAllowed(final Context context, final List<String> colorSpaceAllowList) {
        // Every failure, including a missing picture, an unreadable stream or an undecodable
        // image, is swallowed and reported as false.
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // 0より大きい整数値に指定した場合、読み込み時にダウンサンプリングを行う。
            options.inSampleSize = 10; // 10分の1

            try (final InputStream inputStream = context.getContentResolver().openInputStream(getUri(context))) {
                final Bitmap bitmap = BitmapFactory.decodeStream(
                        inputStream,
                        null,
                        options);

                // Bitmap.getColorSpace exists only from API 26, so on older devices this method
                // always returns false.
                if (bitmap != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    // The color space name is lower-cased before the lookup, so only lower-case
                    // list entries can match; the result is true when the name is not in the list.
                    return !colorSpaceAllowList.contains(bitmap.getColorSpace().getName().toLowerCase());
                }
            }
        } catch (Exception ex) {
        }

        return false;
    }

    /** バックグランドで画像の色空間が許可された色空間か調べます.
     * @param context アプリコンテキスト
     * @param colorSpaceAllowList 許可されない色空間のリスト
     * @param callback コールバック
     */
    public void checkColorSpaceInBackground(final Context context, final List<String> colorSpaceAllowList, final Consumer<Boolean> callback) {
        // The URI is built on the calling thread, so with no picture the null path makes File
        // throw NullPointerException here, before any work is queued and without a callback.
        final Uri uri = getUri(context);

        // A new single-thread executor is created for each call; shutdown below lets the queued
        // task finish and then releases the thread.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            boolean colorSpaceAllowed = false;

            try (final InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // 0より大きい整数値に指定した場合、読み込み時にダウンサンプリングを行う。
                options.inSampleSize = 10; // 10分の1

                final Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                // Same rule as isColorSpaceAllowed: the result is false below API 26, on any read
                // or decode failure, or when the lower-cased name is in the list.
                if (bitmap != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    colorSpaceAllowed = !colorSpaceAllowList.contains(bitmap.getColorSpace().getName().toLowerCase());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            final boolean fColorSpaceAllowed = colorSpaceAllowed;
            // The callback runs on the main thread and is invoked only on API 24 or later, so on
            // older devices no result is ever delivered.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    callback.accept(fColorSpaceAllowed);
            });
        });
        executor.shutdown();
    }
}
