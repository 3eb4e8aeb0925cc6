package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

/**
 * ピクチャー情報を保持するValueObject
 */
public class MagazinePicture implements Serializable {

    /** シリアルバージョンUID. */
    private static final long serialVersionUID = 1L;

    /** ID種別 */
    public enum Mode { ID, MATERIAL };

    /** id. */
    private int mId;

    /** ピクチャー矩形（左）. */
    private float mLeft;

    /** ピクチャー矩形（上）. */
    private float mTop;

    /** ピクチャー矩形（右）. */
    private float mRight;

    /** ピクチャー矩形（下）. */
    private float mBottom;

    /** X. */
    private float mDefaultX;

    /** Y. */
    private float mDefaultY;

    /** 回転. */
    private float mDefaultDegree;

    /** 切抜き画像パス. */
    private String mCuttingImgPath;

    /** アスペクト比. */
    private float mAspect;

    /** モード. */
    private Mode mMode;

    /** 写真リソースID. */
    private Long mResourceId;

    /** 素材ID. */
    private Integer mMaterialId;

    /** X. */
    private Float mX;

    /** Y. */
    private Float mY;

    /** B5版X座標. */
    private Float mForB5X;

    /** B5版Y座標. */
    private Float mForB5Y;

    /** 回転. */
    private Float mDegree;

    /** 傾き. */
    private Integer mExifDegree;

    /** スケール. */
    private Float mScale;

    /** フィルタId. */
    private Integer mFilterId;

    /** 撮影日. */
    private Long mPhotoDate;

    /**
     * コンストラクタ.
     * @param id id
     * @param rect ピクチャー矩形
     * @param coord 座標
     * @param degree 回転
     * @param cuttingImgPath 切抜き画像パス
     */
    public MagazinePicture(int id, RectF rect, PointF coord, float degree, String cuttingImgPath) {
        // Without an explicit aspect ratio, Float.MAX_VALUE is stored as the aspect.
        this(id, rect, coord, degree, cuttingImgPath, Float.MAX_VALUE);
    }

    /**
     * コンストラクタ
     * @param id id
     * @param rect ピクチャー矩形
     * @param coord 座標
     * @param degree 回転
     * @param cuttingImgPath 切抜き画像パス
     * @param aspect アスペクト比
     */
    public MagazinePicture(int id, RectF rect, PointF coord, float degree, String cuttingImgPath, float aspect) {
        // Rect and coord values are copied into fields, so later changes to the passed RectF or
        // PointF do not affect this picture. Mode starts as ID with no resource or material, so
        // hasPicture is false until setResId or setMaterialId is called.
        mId = id;
        mLeft = rect.left;
        mTop = rect.top;
        mRight = rect.right;
        mBottom = rect.bottom;
        mDefaultX = coord.x;
        mDefaultY = coord.y;
        mDefaultDegree = degree;
        mCuttingImgPath = cuttingImgPath;
        mAspect = aspect;
        mMode = Mode.ID;
    }

    /**
     * idの取得
     * @return id
     */
    public final int getId() {
        return mId;
    }

    /**
     * modeの取得
     * @return mode
     */
    public final Mode getMode() {
        return mMode;
    }


    /**
     * 写真リソースIDの取得
     * @return 写真リソースID
     */
    public final Long getResId() {
        return mResourceId;
    }

    /**
     * 写真リソースIDの設定
     * @param resId 写真リソースID
     * @param photoDate 撮影日
     * @param exifDegree 傾き
     * @param resetChanged 変更内容を初期化する場合はtrue
     */
    public final void setResId(Long resId, Long photoDate, int exifDegree, boolean resetChanged) {
        mResourceId = resId;
        mPhotoDate = photoDate;
        mMode = Mode.ID;
        mMaterialId = null;

        // The tilt is replaced on every call, even when resetChanged is false, since it belongs to
        // the newly chosen photo.
        mExifDegree = exifDegree;

        // With resetChanged false, the user's move, rotation, scale and filter carry over to the
        // new photo.
        if (resetChanged) {
            mX = null;
            mY = null;
            mForB5X = null;
            mForB5Y = null;
            mDegree = null;
            mScale = null;
            mFilterId = null;
        }
    }

    /**
     * 写真情報を解除します.<br>
     * 変更情報もリセットします。
     */
    public final void unsetPicture() {
        // Unlike initChangedInformation, this also clears the photo date and tilt, returning
        // everything but the template geometry to its freshly built state.
        mResourceId = null;
        mMode = Mode.ID;
        mMaterialId = null;

        mPhotoDate = null;
        mX = null;
        mY = null;
        mForB5X = null;
        mForB5Y = null;
        mDegree = null;
        mExifDegree = null;
        mScale = null;
        mFilterId = null;
    }

    /**
     * 素材IDの取得
     * @return 素材ID
     */
    public final Integer getMaterialId() {
        return mMaterialId;
    }

    /**
     * 素材IDの設定
     * @param materialId 素材ID
     * @param resetChanged 変更内容を初期化する場合はtrue
     */
    public final void setMaterialId(int materialId, boolean resetChanged) {
        // A material has no photo date. Its tilt is kept unless resetChanged is true.
        mResourceId = null;
        mPhotoDate = null;
        mMode = Mode.MATERIAL;
        mMaterialId = materialId;

        if (resetChanged) {
            mX = null;
            mY = null;
            mForB5X = null;
            mForB5Y = null;
            mDegree = null;
            mExifDegree = null;
            mScale = null;
            mFilterId = null;
        }
    }

    /**
     * 変更情報の初期化
     */
    public final void initChangedInformation() {
        // The tilt and the chosen photo or material are kept; only the user edits return to
        // defaults.
        mX = null;
        mY = null;
        mForB5X = null;
        mForB5Y = null;
        mDegree = null;
        mScale = null;
        mFilterId = null;
    }

    /**
     * 撮影日の取得
     * @return 撮影日
     */
    public Long getPhotoDate() {
        return mPhotoDate;
    }

    /**
     * @return 有効な日付が取得できた場合はtrue
     */
    public boolean hasPhotoDate() {
        // Only photo mode has a date, and a negative value counts as no date.
        return (mMode == Mode.ID && !CommonUtils.isNull(mPhotoDate) && 0L <= mPhotoDate);
    }

    /**
     * X座標の取得
     * @return X座標
     */
    public final Float getX() {
        // null means the picture has not been moved yet, so the template default is reported.
        if (CommonUtils.isNull(mX)) {
            return getDefaultX();
        }
        return mX;
    }

    /**
     * X座標の位置更新.<br/>
     * 移動した距離を渡した座標から差分とります.
     * @param positionX 移動した距離
     */
    public final void updateX(float positionX) {
        // Offsets from the current position, or from the default when unset: default 40 moved by 5
        // gives 45, then moved by -10 gives 35.
        mX = getX() + positionX;
    }

    /**
     * Y座標の取得
     * @return Y座標
     */
    public final Float getY() {
        if (CommonUtils.isNull(mY)) {
            return getDefaultY();
        }
        return mY;
    }

    /**
     * Y座標の位置更新.<br/>
     * 移動した距離を渡した座標から差分とります.
     * @param positionY 移動した距離
     */
    public final void updateY(float positionY) {
        mY = getY() + positionY;
    }

    /**
     * B5版X座標の取得
     * @return B5版X座標
     */
    public final Float getForB5X() {
        // The B5 position falls back to the same template default as the normal position. The two
        // diverge only once either is edited.
        if (CommonUtils.isNull(mForB5X)) {
            return getDefaultX();
        }
        return mForB5X;
    }

    /**
     * B5版X座標の位置更新.<br/>
     * 移動した距離を渡した座標から差分とります.
     * @param positionForB5X 移動した距離
     */
    public final void updateForB5X(float positionForB5X) {
        mForB5X = getForB5X() + positionForB5X;
    }

    /**
     * B5版Y座標の取得
     * @return B5版Y座標
     */
    public final Float getForB5Y() {
        if (CommonUtils.isNull(mForB5Y)) {
            return getDefaultY();
        }
        return mForB5Y;
    }

    /**
     * B5版Y座標の位置更新.<br/>
     * 移動した距離を渡した座標から差分とります.
     * @param positionForB5Y 移動した距離
     */
    public final void updateForB5Y(float positionForB5Y) {
        mForB5Y = getForB5Y() + positionForB5Y;
    }

    /**
     * 回転の取得
     * @return 回転
     */
    public final Float getDegree() {
        if (CommonUtils.isNull(mDegree)) {
            return getDefaultDegree();
        }
        return mDegree;
    }

    /**
     * 回転変化角度を取得(大きさは傾きを含む)
     * @return 回転変化角度(大きさは傾きを含む)
     */
    public final Float getDegreeWithExif() {
        if (CommonUtils.isNull(mExifDegree)) {
            // Example: default degree 10 with tilt 90 and no user rotation gives 100. A user
            // rotation of 15 with tilt 90 gives 105.
            return CommonUtils.isNull(mDegree) ? Float.valueOf(getDefaultDegree()) : mDegree;
        } else {
            return CommonUtils.isNull(mDegree) ? Float.valueOf(getDefaultDegree() + mExifDegree) : Float.valueOf(mDegree + mExifDegree);
        }
    }

    /**
     * 回転変化角度を取得(ExifDegreeのみ)
     * @return 回転変化角度(ExifDegree)
     */
    public Integer getExifDegree() {
        return mExifDegree;
    }

    /**
     * 回転変化角度の位置更新.<br/>
     * 移動した距離を渡した座標から差分とります.
     * @param degree 移動した距離
     */
    public final void updateDegree(float degree) {
        // Rotation accumulates like position: default 0 turned by 30 and then by -10 gives 20.
        mDegree = getDegree() + degree;
    }

    /**
     * スケールの取得
     * @return スケール
     */
    public final Float getScale() {
        return mScale;
    }

    /**
     * スケールの更新.<br/>
     * 現在のスケールに倍率を掛けます.
     * @param scale 倍率
     */
    public final void updateScale(float scale) {
        mScale = (CommonUtils.isNull(mScale) ? 1.0f : mScale) * scale;
    }

    /**
     * 切抜き画像パスの取得
     * @return 切抜き画像パス
     */
    public final String getCuttingImgPath() {
        return mCuttingImgPath;
    }

    /**
     * ピクチャー矩形の取得
     * @return ピクチャー矩形
     */
    public final RectF getRect() {
        return new RectF(mLeft, mTop, mRight, mBottom);
    }

    /**
     * 初期X座標の取得
     * @return 初期X座標
     */
    public final float getDefaultX() {
        return mDefaultX;
    }

    /**
     * 初期Y座標の取得
     * @return 初期Y座標
     */
    public final float getDefaultY() {
        return mDefaultY;
    }
    /**
     * 初期回転の取得
     * @return 初期回転
     */
    public final float getDefaultDegree() {
        return mDefaultDegree;
    }

    /**
     * フィルタIdの設定
     * @param filterId フィルタId
     */
    public final void setFilterId(Integer filterId) {
        mFilterId = filterId;
    }

    /**
     * フィルタIdの取得
     * @return フィルタId
     */
    public final Integer getFilterId() {
        return mFilterId;
    }

    /**
     * 座標の設定
     * @param x x座標
     */
    public final void setX(Float x) {
        mX = x;
    }

    /**
     * 座標の設定
     * @param y y座標
     */
    public final void setY(Float y) {
        mY = y;
    }

    /**
     * 座標の設定
     * @param forB5x x座標(B5)
     */
    public final void setForB5X(Float forB5x) {
        mForB5X = forB5x;
    }

    /**
     * 座標の設定
     * @param forB5y y座標(B5)
     */
    public final void setForB5Y(Float forB5y) {
        mForB5Y = forB5y;
    }

    /**
     * スケール設定
     * @param scale スケール
     */
    public final void setScale(Float scale) {
        mScale = scale;
    }

    /**
     * 回転設定
     * @param degree 回転
     */
    public final void setDegree(Float degree) {
        mDegree = degree;
    }

    /**
     * @return アスペクト比
     */
    public final float getAspect() {
        return mAspect;
    }

    /**
     * @return 写真情報が存在する場合はtrue
     */
    public final boolean hasPicture() {
        return !CommonUtils.isNull(mResourceId) || !CommonUtils.isNull(mMaterialId);
    }

    /**
     * 写真のサイズ（縦横ピクセル）を倍率を指定して取得
     * @param context context
     * @param scale 倍率
     * @return 写真のサイズ（縦横ピクセル）
     * @throws AppException 指定された倍率で大きさを求めると写真のピクセル数が0になってしまったり、写真のパスが取得出来ない場合に例外発生
     */
    public int[] getBitmapSize(Context context, float scale) throws AppException {
        // リソース情報の取得
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image header is read. decodeFile returns no bitmap and just fills outWidth and
        // outHeight.
        options.inJustDecodeBounds = true;

        // 画像ファイル取得
        String path = getPath(context);
        if (CommonUtils.isEmpty(path)) {
            throw new AppException(ErrorCode.E090101);
        }
        BitmapFactory.decodeFile(path, options);

        int w = options.outWidth;
        int h = options.outHeight;

        // Compound assignment truncates the float product to int. For example, 1000 × 0.5 gives
        // 500, while 3 × 0.3 gives 0 and triggers the exception below.
        w *= scale;
        h *= scale;

        // Also catches a file that could not be decoded, since BitmapFactory then reports -1 for
        // the sizes.
        if (w <= 0 || h <= 0) {
            throw new AppException(ErrorCode.E090102);
        }

        return new int[] { w, h };
    }

    /**
     * 写真のフルパス（素材IDまたは写真のMediaStoreIDが無ければnull）
     * @param context context
     * @return 写真のフルパス（取得できなかった場合はnull）
     */
    private String getPath(Context context) {
        // Returns null when the id for the current mode is missing, which getBitmapSize turns into
        // E090101.
        if ((getMode() == MagazinePicture.Mode.MATERIAL && CommonUtils.isNull(this.getMaterialId())) ||
            (getMode() == MagazinePicture.Mode.ID && CommonUtils.isNull(this.getResId()))) {
            return null;
        }

        if (getMode() == MagazinePicture.Mode.MATERIAL) {
            File file = new File(AppUtil.getSaveMaterialOriginalFilePath(context, getMaterialId()).getPath());

            return file.getPath();
        } else {
            // The result is passed on as is; getBitmapSize rejects a null or empty path.
            String path = ImageUtil.getPathFromId(context, getResId());

            return path;
        }
    }
}
