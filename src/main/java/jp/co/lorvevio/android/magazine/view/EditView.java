/*
 * Lays out a photo-and-text page editor as a RelativeLayout with two stacked children: BindView
 * paints every unselected photo, the template overlay, quality alert icons, text sprites and the
 * dashed bleed frame, while CurrentView paints only the selected photo, semi-transparent, through
 * that sprite's matrix. Touches go first to a GestureDetector (double tap selects or deselects,
 * confirmed single tap finishes a swap, tap-up hits alert icons), then to pinch scaling,
 * two-finger rotation and one-finger dragging of the selected photo. mCurrentPictureSprite and its
 * cached mCurrentBitmap are the shared selection state that both drawing and gesture code read.
 * setTemplateImage must run before drawing or text bleed checks, because it creates the bleed
 * rectangle and paint and sizes both children.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;
import jp.co.lorvevio.android.lib.image.utils.ImageUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.sprite.PictureSprite;
import jp.co.lorvevio.android.magazine.sprite.Sprite;
import jp.co.lorvevio.android.magazine.sprite.TextSprite;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.MagazineText;

/**
 * カスタムビュー：編集画面<br>
 *
 */
public class EditView extends RelativeLayout implements ScaleGestureDetector.OnScaleGestureListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**************************************** 定数定義 ********************************************/

    /** 下絵画像の透過具合(0-255) */
    public static final int CURRENT_IMAGE_ALPHA = 200;

    /** 下地＆横書きフレーム＆写真＆テキスト */
    private static final int VIEW_INDEX_BIND_VIEW = 0;
    /** カレントの写真 */
    private static final int VIEW_INDEX_CURRENT_VIEW = 1;

    /**************************************** 定数定義END ********************************************/

    /**************************************** 変数定義 ********************************************/

    private static final Logger LOGGER = Logger.getLogger(EditView.class, false);

    /**************************************** コンストラクタ群 *****************************************/

    public EditView(Context context) {
        super(context);

        // init adds BindView and then CurrentView, so the child indices used by every getChildAt
        // cast in this class depend on this call.
        init(context);
    }

    public EditView(Context context, AttributeSet attrs) {
        // Constructor used when the view is inflated from layout XML; it builds the same two
        // children and detectors as the other constructors.
        super(context, attrs);

        init(context);
    }

    public EditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**************************************** コンストラクタ群END ********************************************/

    /**************************************** メンバ変数定義 ********************************************/

    //ダブルタップ検出クラス
    private GestureDetector mGestureDetector;
    //ピンチ検出クラス
    private ScaleGestureDetector mScaleGestureDetector;

    /** テンプレート画像 */
    private Bitmap mTemplateImage = null;
    /** テキストアイコン */
    private static Bitmap sTextIcon;

    /** 裁ち落とし範囲 */
    private RectF mBleedRect;

    /** 写真画像 */
    private ArrayList<PictureSprite> mPictureSprites = new ArrayList<PictureSprite>();
    /** テキスト画像 */
    private ArrayList<TextSprite> mTextSprites = new ArrayList<TextSprite>();

    /** 余白パターン */
    private MagSettings.BleedPattern mBleedPattern;

    /** 背景色 */
    private int mColor;

    /** 異常サイズの画像アラートアイコン共通 黄*/
    private static Bitmap sAlertIconY;
    /** 異常サイズの画像アラートアイコン共通 赤*/
    private static Bitmap sAlertIconR;

    /** 現在UI上に表示されているスプライト */
    private PictureSprite mCurrentPictureSprite;
    /** カレントの写真画像 */
    private Bitmap mCurrentBitmap = null;

    /** スワップモードか判定用 */
    private boolean mIsSwapMode = false;
    /** 見開きページか判定用 */
    private boolean mIsSpreadPage;
    /** ピンチMODEか判定用 */
    private boolean mIsScaleMode;

    /** テンプレートの縮尺 */
    private float mTemplateScale;
    /** 画面密度の縮尺 */
    private float mDeviceScale;

    /** ピンチの縮値が許容範囲内かの判定用(画像の長辺と比較する) */
    private int mViewLongerParam;

    /** 縁取り描画用 */
    private Paint mBleedPaint;
    /** 背景描画用 */
    private Paint mTempPaint;
    /** 背景描画用 */
    private Matrix mTempMatrix;
    /** マスク画像の縮尺用 */
    private Matrix mPicMatrix;
    /** テキスト枠描画用 */
    private Path mPath;

    /** テキスト操作画面に遷移するリスナ */
    private OnActiveTextListener mOnActiveTextListener;
    /** 写真操作画面に遷移するリスナ */
    private OnActivePictureListener mOnActivePictureListener;
    /** アラートアイコンタップのリスナ */
    private OnClickAlertPictureListener mOnClickAlertPictureListener;
    /** スワップモード終了時のリスナ */
    private OnSwapPictureListener mOnSwapPictureListener;
    /** はみ出し時のイベント処理 */
    private OnBleedListener mOnBleedListener;
    /** EXCEPTION時のイベント処理 */
    private OnAppExceptionListener mAppExceptionListener;

    //ViewのX,Y座標取得のため
    private int[] mBindViewLocation = new int[2];

    /**************************************** メンバ変数定義 END ********************************************/

    /**************************************** イベントリスナ ********************************************/

    /**
     *  OnActiveTextListenerインタフェース定義
     */
    public interface OnActiveTextListener {
        /**
         * テキスト編集画面に遷移する処理を実行します。
         *
         * @param index スプライトリストのインデックス
         */
        void onActiveText(int index);
    }

    /**
     * OnActivePictureListenerインタフェース定義
     */
    public interface OnActivePictureListener {
        /**
         * 写真編集画面に遷移する処理を実行します。
         *
         * @param index スプライトリストのインデックス
         */
        void onActivePicture(int index);

        /**
         * 写真が非選択されたことをActivityに通知します。
         */
        void onInactivePicture();
    }

    /**
     * アラートアイコンタップリスナIF
     */
    public interface OnClickAlertPictureListener {
        /**
         * アラートアイコンがタップされた時に実行されます
         * @param isRed アラートアイコン：赤 = true, 黄 = false
         * @param bmpWidthPx 写真の横幅
         * @param bmpHeightPx 写真の縦幅
         * @param scale 縮尺
         */
        void onClickAlertPicture(boolean isRed, int bmpWidthPx, int bmpHeightPx, float scale);
    }

    /**
     * OnSwapPictureListenerインタフェース定義
     */
    public interface OnSwapPictureListener {
        /**
         * スワップモード執行を通知します
         *
         * @param sourcePictureSpriteIndex 元となるスプライトのインデックス
         * @param targetPictureSpriteIndex 入れ替える先のスプライトのインデックス
         */
        void onExecuteSwap(int sourcePictureSpriteIndex, int targetPictureSpriteIndex);

        /**
         * スワップのキャンセルを通知します
         */
        void onCancelSwap();
    }

    /**
     * OnBleedListenerインタフェース定義
     */
    public interface OnBleedListener {
        /**
         * テキストが裁ち落とし範囲にはみ出した時に実行されます
         */
        void onBleed();
    }

    /**
     * OnAppExceptionListenerインタフェース定義
     */
    public interface OnAppExceptionListener {
        /**
         * アプリケーション例外時、のイベントとして実行されます
         */
        void onAppException(BaseAppException e);
    }

    /**************************************** イベントリスナEND ********************************************/

    /**************************************** イベントリスナセット ********************************************/

    /**
     * OnActiveTextListenerをセットします。
     * @param listener OnActiveTextListener
     */
    public final void setOnActiveTextListener(OnActiveTextListener listener) {
        // Stored without a null check; callbackEvent skips the text notification while this is
        // null.
        mOnActiveTextListener = listener;
    }

    /**
     * OnActivePictureListenerをセットします。
     * @param listener OnActivePictureListener
     */
    public final void setOnActivePictureListener(OnActivePictureListener listener) {
        mOnActivePictureListener = listener;
    }

    /**
     * OnClickAlertPictureListenerをセットします。
     * @param listener OnClickAlertPictureListener
     */
    public final void setOnClickAlertPictureListener(OnClickAlertPictureListener listener) {
        // onSingleTapUp calls this listener without a null check once an alert icon hit is found,
        // so it has to be set before taps can reach the view.
        mOnClickAlertPictureListener = listener;
    }

    /**
     * OnSwapPictureListenerをセットします。
     * @param listener OnSwapPictureListener
     */
    public final void setOnSwapPictureListener(OnSwapPictureListener listener) {
        // Notified from onSingleTapConfirmed when swap mode ends, either with two sprite indices
        // or as a cancel.
        mOnSwapPictureListener = listener;
    }

    /**
     * はみ出し時のリスナをセットします
     * @param listener OnBleedListener
     */
    public final void setOnBleedListener(OnBleedListener listener) {
        mOnBleedListener = listener;
    }

    /**
     * EXCEPTION時のリスナをセットします
     * @param listener OnAppExceptionListener
     */
    public final void setOnAppExceptionListener(OnAppExceptionListener listener) {
        // Receives decode, mask and text-size failures raised while drawing or while selecting a
        // photo, because those paths cannot throw to the caller.
        mAppExceptionListener = listener;
    }

    /**************************************** イベントリスナセット END ********************************************/

    /**************************************** Setプロパティ ********************************************/

    /**
     * 背景の描画に使用するテンプレート画像をセットします。
     *
     * @param templateImage テンプレート画像(Bitmap)
     * @param deviceScale 画面密度の縮尺
     * @param templateScale テンプレートの縮尺
     * @param bleedPattern 余白パターン
     */
    public final void setTemplateImage(Bitmap templateImage, float deviceScale, float templateScale, MagSettings.BleedPattern bleedPattern) {
        // All four fields are assigned before newRect, because newRect reads both mTemplateImage
        // and mBleedPattern.
        mTemplateImage = templateImage;
        mDeviceScale = deviceScale;
        mTemplateScale = templateScale;
        mBleedPattern = bleedPattern;
        // Example: a 1000-pixel-wide template with a width rate of 0.05 gives a bleed left of 50
        // and a right of 950.
        mBleedRect = newRect();
        //縁取り用のペイントセット
        mBleedPaint = newPaint();

        // Both children get the template's exact pixel size and are centred horizontally, so they
        // overlap and share one coordinate space for touch offsets and sprite matrices.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mTemplateImage.getWidth(), mTemplateImage.getHeight());
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // These casts rely on initView having added BindView at index 0 and CurrentView at index
        // 1.
        BindView bindView = (BindView)getChildAt(VIEW_INDEX_BIND_VIEW);
        bindView.setLayoutParams(layoutParams);

        CurrentView currentView = (CurrentView)getChildAt(VIEW_INDEX_CURRENT_VIEW);
        currentView.setLayoutParams(layoutParams);
    }

    /**
     * 下絵の描画に使用する画像情報を追加します。
     *
     * @param sprite 下絵画像情報
     */
    public final void addImage(PictureSprite sprite) {
        // Nothing is selected or decoded here; the photo is decoded the next time BindView draws.
        mPictureSprites.add(sprite);
        // postInvalidate rather than invalidate, so photos may be added from a thread other than
        // the UI thread.
        postInvalidateBindView();
    }

    /**
     * 下絵の描画に使用する画像情報を編集することにより、更新します。
     *
     * @param index 更新対象スプライトのインデックス
     * @param sprite 下絵画像情報
     */
    public final void updateImage(int index, PictureSprite sprite) {
        // ArrayList.set throws for an index outside the current list, so the slot must already
        // exist through addImage.
        mPictureSprites.set(index, sprite);

        //画像の編集状態をいったんクリアする
        mCurrentPictureSprite = null;
        // The selection is dropped first, so the new sprite is drawn by BindView and CurrentView
        // draws nothing.
        recycleCurrentBitmap();

        invalidateBindView();
        invalidateCurrentView();
    }

    /**
     * 使用しているスプライトに対し、フィルタセットします。
     *
     * @param filter フィルタ
     * @throws AppException サムネイル作成時の例外
     */
    public final void setFilter(Filter filter) throws AppException {
        // Without a selected photo the filter is ignored and not stored on any sprite.
        if (CommonUtils.isNull(mCurrentPictureSprite)) {
            return;
        }

        //スプライトにフィルタをセットする
        mCurrentPictureSprite.setFilter(filter);

        //カレントのサムネイルを破棄
        recycleCurrentBitmap();

        // The photo is decoded again from its source rather than filtering the bitmap already
        // shown, so a new filter replaces the old one instead of stacking on it.
        mCurrentBitmap = decodeBitmap(mCurrentPictureSprite, calcScale());
        // The sprite's filter was just set to the argument, so this is false only when a null
        // filter was passed; a null filter leaves the plain decode showing.
        if (!CommonUtils.isNull(mCurrentPictureSprite.getFilter())) {
            Bitmap tempBitmap = mCurrentBitmap;
            mCurrentBitmap = filter.execute(mCurrentBitmap);
            // The unfiltered decode is recycled once the filtered result replaces it in
            // mCurrentBitmap.
            ImageUtil.recycleBitmap(tempBitmap);
        }

        invalidateCurrentView();
    }

    /**
     * 写真が選択されていないエリアの背景色をセットします。
     *
     * @param color 背景色
     */
    public final void setColor(int color) {
        // mColor is set first because setBackColor reads it; drawPictureSprite also passes it to
        // the mask trimming step.
        mColor = color;
        BindView bindView = (BindView)getChildAt(VIEW_INDEX_BIND_VIEW);
        bindView.setBackColor();
        invalidateBindView();
    }

    /**
     * スプライトを追加します
     * @param textSprite テキストスプライト
     */
    public final void addText(TextSprite textSprite) {
        // Text sprites are appended, so later ones are drawn above earlier ones and win hit tests
        // in getTouchedTextSprite.
        mTextSprites.add(textSprite);
        postInvalidateBindView();
    }

    /**
     * テキストスプライトを更新します。
     *
     * @param index 更新対象となるテキストスプライトのインデックス
     * @param textSprite テキストスプライト
     * @throws AppException 座標チェック時の例外
     */
    public final void updateText(int index, TextSprite textSprite) throws AppException {
        // A bleed overflow only notifies the listener; the sprite below is stored and drawn either
        // way.
        if (!checkTextCoordinate(textSprite)) {
            if (!CommonUtils.isNull(mOnBleedListener)) {
                mOnBleedListener.onBleed();
            }
        }

        // Replaces the sprite at an existing index; an index outside the list throws.
        mTextSprites.set(index, textSprite);
        invalidateBindView();
    }

    /**
     * テキストスプライトの座標チェックを行う。<br>
     * 【チェック項目】
     *   ・Leftのアウト<br>
     *   ・Topのアウト<br>
     *   ・Rightのアウト<br>
     *   ・Bottomのアウト<br>
     *
     * @param textSprite テキストスプライト
     * @return true...正常　false...アウト
     * @throws AppException スプライトよりテキスト画像サイズの取得失敗
     */
    private boolean checkTextCoordinate(TextSprite textSprite) throws AppException {
        // Depends on mBleedRect, so setTemplateImage has to have run before any updateText call.
        LOGGER.d("CHECK TXT COORDINATE", "テキスト画像の裁ち落としチェックをします");
        LOGGER.d("CHECK TXT COORDINATE", "製本範囲(left, top, right, top)：",
                "(" + mBleedRect.left + ", " + mBleedRect.top + ", " + mBleedRect.right + ", " + mBleedRect.bottom + ")");

        //テキスト画像のRect情報を取得
        RectF textBitmapRect = getTextBitmapRect(textSprite.getMagazineText());

        // The comparisons include equality, so text touching the bleed line counts as out: a bleed
        // left of 50 and a text left of 50 return false.
        if (textBitmapRect.left <= mBleedRect.left) {
            LOGGER.d("CHECK TXT COORDINATE", "左がアウト：", "限界[" + mBleedRect.left + "], テキスト[" + textBitmapRect.left + "]");
            return false;
        }

        if (textBitmapRect.top <= mBleedRect.top) {
            LOGGER.d("CHECK TXT COORDINATE", "上がアウト：", "限界[" + mBleedRect.top + "], テキスト[" + textBitmapRect.top + "]");
            return false;
        }
        if (textBitmapRect.right >= mBleedRect.right) {
            LOGGER.d("CHECK TXT COORDINATE", "右がアウト：", "限界[" + mBleedRect.right + "], テキスト[" + textBitmapRect.right + "]");
            return false;
        }
        if (textBitmapRect.bottom >= mBleedRect.bottom) {
            LOGGER.d("CHECK TXT COORDINATE", "下がアウト：", "限界[" + mBleedRect.bottom + "], テキスト[" + textBitmapRect.bottom + "]");
            return false;
        }
        LOGGER.d("CHECK TXT COORDINATE", "このテキストは裁ち落とされません");

        return true;
    }

    /**
     * テキスト画像のRect情報を取得する。
     *
     * @param magazineText 雑誌テキスト情報
     * @return テキスト画像を描画する範囲を表すRect
     * @throws AppException テキスト画像サイズの取得失敗
     */
    private RectF getTextBitmapRect(MagazineText magazineText) throws AppException {
        LOGGER.d("GET TXT BMP RECT", "テキスト画像のRect情報を取得します");

        // The size is measured at the template scale, the same scale drawTextBitmap uses, so the
        // checked box matches what is painted.
        int[] bmpSize = ImageUtil.getTextBitmapSize(getContext(), magazineText, mTemplateScale);
        int bmpWidth = bmpSize[0];
        int bmpHeight = bmpSize[1];

        LOGGER.d("GET TXT BMP RECT", "テキスト画像サイズ(横, 縦)：(" + bmpWidth + ", " + bmpHeight + ")");

        //Spriteから回転角度を取得
        float radians = magazineText.getRotate();
        // The value is passed through Math.toRadians below, so getRotate holds degrees.
        LOGGER.d("GET TXT BMP RECT", "回転角度：", radians);

        //描画開始位置を取得
        float[] startPoint = ImageUtil.getStartPointOfTextBitmap(magazineText, bmpWidth);
        // The start point is the pivot; each corner offset is rotated about it and then shifted by
        // it.
        float paramX = startPoint[0];
        float paramY = startPoint[1];
        LOGGER.d("GET TXT BMP RECT", "描画開始位置(x, y)：", "(" + paramX + ", " + paramY + ")");


        // A rotation by the text angle: an offset (x, y) becomes (x·cos − y·sin, x·sin + y·cos).
        double cosA = Math.cos(Math.toRadians(radians));
        double sinA = Math.sin(Math.toRadians(radians));

        //左上座標
        float upleftX = paramX + 0;
        float upleftY = paramY + 0;

        LOGGER.d("GET TXT BMP RECT", "左上座標(x, y)", "(" + upleftX + ", " + upleftY + ")");

        //左下座標
        double bottomLeftX = cosA * 0 - sinA * bmpHeight + paramX;
        double bottomLeftY = 0 * sinA + bmpHeight * cosA + paramY;
        LOGGER.d("GET TXT BMP RECT", "左下座標(x, y)", "(" + bottomLeftX + ", " + bottomLeftY + ")");

        //右下座標
        double bottomRightX = cosA * bmpWidth - sinA * bmpHeight + paramX;
        double bottomRightY = bmpWidth * sinA + bmpHeight * cosA + paramY;
        LOGGER.d("GET TXT BMP RECT", "右下座標(x, y)", "(" + bottomRightX + ", " + bottomRightY + ")");

        //右上座標
        double upRightX = cosA * bmpWidth - sinA * 0 + paramX;
        double upRightY = 0 * cosA + bmpWidth * sinA + paramY;
        LOGGER.d("GET TXT BMP RECT", "右上座標(x, y)", "(" + upRightX + ", " + upRightY + ")");

        // The four rotated corners are collected so the loops below can take their extremes as an
        // axis-aligned bounding box.
        double[] resultXs = { upleftX, bottomLeftX, bottomRightX, upRightX };
        double[] resultYs = { upleftY, bottomLeftY, bottomRightY, upRightY };

        double left, right, max, min;
        left = min = Float.MAX_VALUE;
        right = max = Float.MIN_VALUE;

        //トリミング用Rectを作成
        for (int i = 0; i < 4; i++) {
            // Finds the smallest and largest x over the four corners as the box's left and right.
            double x = resultXs[i];
            if (right <= x)
                right = x;
            if (left >= x)
                left = x;
        }

        for (int i = 0; i < 4; i++) {
            // Same for y: min becomes the top and max the bottom; with the 90-degree example the
            // box is (−30, 20, 10, 120).
            double y = resultYs[i];
            if (max <= y)
                max = y;
            if (min >= y)
                min = y;
        }

        LOGGER.d("GET TXT BMP RECT", "Text画像のRect情報(L, T, R, B)：", "(" + left + ", " + min + ", " + right + ", " + max + ")");

        // Narrowed back to float for RectF, matching mBleedRect's type in checkTextCoordinate.
        return new RectF((float)left, (float)min, (float)right, (float)max);
    }

    /**************************************** SetプロパティEND ********************************************/

    /**************************************** 制御・処理・イベント ********************************************/

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // Tap gestures come first; when a gesture callback reports the event handled (double tap
        // always does), the event goes no further.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        // In swap mode every other touch is swallowed, so the selected photo cannot be dragged,
        // pinched or rotated while a swap target is chosen.
        if (mIsSwapMode) {
            return true;
        }

        // The scale detector sees every event; its result is ignored because onScaleBegin and
        // onScaleEnd track the pinch in mIsScaleMode.
        mScaleGestureDetector.onTouchEvent(event);

        // rotate runs on every event even during a pinch; with two pointers it also clears the
        // drag start point.
        boolean rotated = rotate(event);
        // While pinching or rotating, one-finger drag handling is skipped so the photo does not
        // jump as fingers change.
        if (mIsScaleMode || rotated) {
            invalidateCurrentView();
            return true;
        }

        // With no selected photo the event is still consumed, so the detectors keep receiving the
        // gesture stream.
        if (CommonUtils.isNull(mCurrentPictureSprite) || !mCurrentPictureSprite.hasPicture()) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down position is stored on the sprite; later move events hand the sprite the
                // new point to drag from it.
                PointF currentPoint = new PointF(event.getX(), event.getY());
                mCurrentPictureSprite.setStartPoint(currentPoint);
                invalidateCurrentView();
                break;
            case MotionEvent.ACTION_MOVE:
                currentPoint = new PointF(event.getX(), event.getY());
                mCurrentPictureSprite.move(currentPoint);
                invalidateCurrentView();
                break;
            case MotionEvent.ACTION_UP:
                // Clearing the start point on release makes the next drag begin from its own down
                // position.
                mCurrentPictureSprite.setStartPoint(null);
                break;
        }

        return true;
    }

    /**
     * Returning false leaves GestureDetector's result false for the down event, so onTouchEvent
     * carries on and records the drag start.
     */
    @Override
    public final boolean onDown(MotionEvent e) { return false; }

    @Override
    public void onShowPress(MotionEvent e) { }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // Handles taps on alert icons only; swap taps go to onSingleTapConfirmed and selections to
        // onDoubleTap.
        LOGGER.d("画像SingleTapUp", "おされた");
        //スワップ時のタップ処理は別メソッドにて行う
        if (mIsSwapMode) {
            return false;
        }
        // Alert icons are tappable only while no photo is selected, matching drawPictureAlertIcon,
        // which never draws an icon for the selected photo.
        if (!CommonUtils.isNull(mCurrentPictureSprite)) {
            return false;
        }

        // Raw view coordinates are converted to BindView coordinates here, because
        // getIconTappedPictureSprite does not subtract the offset itself.
        PictureSprite hitSprite = getIconTappedPictureSprite(event.getX() - mBindViewLocation[0], event.getY() - mBindViewLocation[1]);
        if (CommonUtils.isNull(hitSprite)) {
            return false;
        }
        if (!hitSprite.hasPicture()) {
            return false;
        }

        // The scale is a boxed Float and may be null, in which case no dialog is raised.
        Float scale = hitSprite.getScale();
        if (CommonUtils.isNull(scale)) {
            return false;
        }
        //縮尺の値は初期縮尺×ピンチにより変化した縮尺×画像密度に対する縮尺
        float finalScale = scale * hitSprite.getDefaultScale() * mDeviceScale;

        //写真データのファイルを取得する
        String imagePath;
        // ID-mode photos are looked up in the media store; all other modes use the app's material
        // file path.
        if (hitSprite.getMode() == PictureSprite.Mode.ID) {
            imagePath = getBitmapPathFromId(hitSprite.getPictureId());
        } else {
            imagePath = getBitmapPathFromMaterial(hitSprite.getMaterialId());
        }
        if (CommonUtils.isEmpty(imagePath)) {
            return false;
        }
        // Only the bounds are read, giving the source pixel size reported to the listener.
        int[] bmpSize = getDecodeBitmapSize(imagePath);
        // The same product as in drawPictureAlertIcon decides red or yellow: scale 1.25 × default
        // 2 × device 2 = 5 reaches red, while 3 gives yellow.
        mOnClickAlertPictureListener.onClickAlertPicture(isRedScale(finalScale), bmpSize[0], bmpSize[1], finalScale);
        return true;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                  float distanceY) {

        return false;
    }
    @Override
    public void onLongPress(MotionEvent e) {}

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                 float velocityY) { return false; }
    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {

        // Confirmed single taps matter only in swap mode, where the tap picks the sprite to swap
        // with.
        if (!mIsSwapMode) {
            return false;
        }

        // Raw coordinates are passed; getTouchedPictureSprite subtracts the BindView offset
        // itself, and empty frames can be hit too.
        PictureSprite selectedSprite = getTouchedPictureSprite(mPictureSprites, event.getX(), event.getY());
        //未タッチの場合　何もしない
        if (CommonUtils.isNull(selectedSprite)) {
            return false;
        }

        //同じスプライトを選択した場合、スワップモードを解除する
        if (selectedSprite == mCurrentPictureSprite) {
            // Tapping the selected photo again leaves swap mode without swapping.
            mIsSwapMode = false;
            if (!CommonUtils.isNull(mOnSwapPictureListener)) {
                mOnSwapPictureListener.onCancelSwap();
            }
            return false;
        }

        //別のスプライトを選択した場合、スワップ処理へ
        if (!CommonUtils.isNull(mOnSwapPictureListener)) {
            // The source index is the selected photo's place in mPictureSprites; the target is
            // found by indexOf on the tapped sprite.
            mOnSwapPictureListener.onExecuteSwap(getCurrentPictureSpriteIndex(), mPictureSprites.indexOf(selectedSprite));
        }

        // Swap mode ends after any hit, whether a listener is set or not; a tap on empty space
        // leaves it on.
        mIsSwapMode = false;

        return false;
    }

    /**
     * ダブルタップのイベントを処理します
     * @param event タッチしたイベントのタッチ位置を取得する
     * @return タッチ状態
     */
    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        // Double taps are consumed but ignored in swap mode.
        if (mIsSwapMode) {
            return true;
        }

        // While a photo is selected, a double tap anywhere finishes editing it instead of
        // selecting something else.
        if (!CommonUtils.isNull(mCurrentPictureSprite)) {
            defineEditPicture();
            return true;
        }

        //テキストの編集モードを開始する
        TextSprite touchedTextSprite = getTouchedTextSprite(mTextSprites, event.getX(), event.getY());
        // Text sprites are tested before photos, so text lying over a photo wins the double tap.
        if (!CommonUtils.isNull(touchedTextSprite)) {

            // For text only the listener is called; mCurrentPictureSprite stays null, since
            // notifyActivityOfCurrentSprite selects photos only.
            notifyActivityOfCurrentSprite(touchedTextSprite);

            return true;
        }

        //写真の編集モードを開始する
        PictureSprite pictureSprite = getTouchedPictureSprite(mPictureSprites, event.getX(), event.getY());
        // A double tap on empty space is still consumed.
        if (CommonUtils.isNull(pictureSprite)) {
            return true;
        }

        // The listener hears about any tapped frame, but only a frame holding a picture becomes
        // mCurrentPictureSprite.
        notifyActivityOfCurrentSprite(pictureSprite);

        // The selected photo is decoded here at the template-times-device scale, with its filter
        // applied, so CurrentView can draw it right away.
        if (!CommonUtils.isNull(mCurrentPictureSprite) && mCurrentPictureSprite.hasPicture()) {
            try {
                mCurrentBitmap = decodeBitmap(mCurrentPictureSprite, calcScale());
            } catch (AppException e) {
                if (!CommonUtils.isNull(mAppExceptionListener)) {
                    mAppExceptionListener.onAppException(e);
                }
                return true;
            }
            if (!CommonUtils.isNull(mCurrentPictureSprite.getFilter())) {
                Bitmap tempBitmap = mCurrentBitmap;
                // The filter runs on the fresh decode, and the unfiltered bitmap is then recycled.
                mCurrentBitmap = mCurrentPictureSprite.getFilter().execute(mCurrentBitmap);
                ImageUtil.recycleBitmap(tempBitmap);
            }
        }

        // Both views redraw: CurrentView now shows the photo and BindView has to stop drawing it
        // underneath.
        invalidateCurrentView();
        invalidateBindView();

        return true;
    }
    @Override
    public final boolean onDoubleTapEvent(MotionEvent event) { return false; }

    /**
     * 活動を通知します
     *
     * @param sprite タッチした活動
     */
    private void notifyActivityOfCurrentSprite(Sprite sprite) {
        // The listener runs before mCurrentPictureSprite changes, so during the callback
        // getCurrentPictureSprite still returns the previous selection.
        callbackEvent(sprite);

        if (sprite instanceof PictureSprite) {
            PictureSprite pictureSprite = (PictureSprite)sprite;
            if (pictureSprite.hasPicture()) {
                mCurrentPictureSprite = pictureSprite;
            }
        }
    }

    /**
     * タッチ-イベントを通知します
     *
     * @param currentSprite タッチ-
     */
    private void callbackEvent(Sprite currentSprite) {

        // A null sprite notifies nothing.
        if (CommonUtils.isNull(currentSprite)) {
            return;
        }

        if ((currentSprite instanceof TextSprite) && !CommonUtils.isNull(mOnActiveTextListener)) {

            // The index comes from indexOf, so it is the sprite's current position in
            // mTextSprites.
            int index = mTextSprites.indexOf(currentSprite);
            LOGGER.d("EditView", index);
            mOnActiveTextListener.onActiveText(index);

        } else if ((currentSprite instanceof PictureSprite) && !CommonUtils.isNull(mOnActivePictureListener)) {

            // Picture listeners get the position in mPictureSprites, including for empty frames.
            int index = mPictureSprites.indexOf(currentSprite);
            mOnActivePictureListener.onActivePicture(index);
        }
    }

    /**
     * タッチされた位置にあるテキストスプライトを返す
     *
     * @param sprites      テンプレートのテキストリスト
     * @param x            タッチX座標
     * @param y            タッチY座標
     * @return テキストスプライト
     */
    private TextSprite getTouchedTextSprite(ArrayList<TextSprite> sprites, float x, float y) {
        // Touches are shifted into BindView coordinates, where sprite rectangles live.
        x = x - mBindViewLocation[0];
        y = y - mBindViewLocation[1];
        // Searches from the end of the list, which is drawn last and so lies on top.
        for (int i = (sprites.size() - 1); i >= 0; i--) {
            //スプライトが編集可能ではない場合はスキップ
            if (!sprites.get(i).isEditable()) {
                continue;
            }
            // The icon size is passed so the hit area can take in the pen icon; sTextIcon is
            // loaded by initIcon in every constructor.
            if (sprites.get(i).contains(x, y, sTextIcon.getWidth(), sTextIcon.getHeight())) {
                return sprites.get(i);
            }
        }
        return null;
    }

    /**
     * タッチされた位置にある写真スプライトを返す
     *
     * @param sprites      テンプレートの写真リスト
     * @param x            タッチX座標
     * @param y            タッチY座標
     * @return テンプレート写真
     */
    private PictureSprite getTouchedPictureSprite(ArrayList<PictureSprite> sprites, float x, float y) {
        // Same BindView offset conversion as for text.
        x = x - mBindViewLocation[0];
        y = y - mBindViewLocation[1];
        // Top-most photo first; frames without a picture are still returned here.
        for (int i = (sprites.size() - 1); i >= 0; i--) {
            if (sprites.get(i).contains(x, y)) {
                return sprites.get(i);
            }
        }
        return null;
    }

    /**
     * 選択されたアイコンが付与された写真スプライトを返す
     *
     * @param tapedX X座標
     * @param tapedY Y座標
     * @return 写真スプライト
     */
    private PictureSprite getIconTappedPictureSprite(float tapedX, float tapedY) {
        // Keeps the same conditions drawPictureAlertIcon uses to draw an icon (has picture, not a
        // small frame, non-null scale at or above 2.5), so only drawn icons can be hit.
        for (int i = (mPictureSprites.size() - 1); i >= 0; i--) {
            PictureSprite sprite = mPictureSprites.get(i);
            if (sprite.hasPicture() && !isSmallRect(sprite.getRect())) {
                Float scale = sprite.getScale();
                if (!CommonUtils.isNull(scale)) {
                    //縮尺の値は初期縮尺×ピンチにより変化した縮尺×画像密度に対する縮尺
                    float finalScale = scale * sprite.getDefaultScale() * mDeviceScale;
                    //縮尺が閾値2.5以上の場合のみアイコンがあるため、アイコンの範囲で判定
                    if (isYellowScale(finalScale)) {
                        // The yellow icon's width sets the hit area whichever colour is drawn.
                        if (sprite.iconContains(tapedX, tapedY, sAlertIconY.getWidth())) {
                            return sprite;
                        }
                    }
                }
            }
        }
        return null;
    }

    // --- ScaleGestureDetector.OnScaleGestureListenerの実装 ---

    /**
     * 選択された写真を縮小・拡大します。
     * 縮小・拡大はピンチ動作を利用します。
     * 見開きページの場合は拡大縮小しません。
     *
     * @param detector スケール情報
     * @return 実行結果
     */
    @Override
    public final boolean onScale(ScaleGestureDetector detector) {

        if (CommonUtils.isNull(mCurrentPictureSprite)) {
            return false;
        }

        // Zooming out is always allowed; zooming in stops once the photo's short side passes the
        // limit in canExpand.
        if (!canExpand(detector.getScaleFactor())) {
            return false;
        }

        // Spread pages never scale. Returning false here makes ScaleGestureDetector keep its
        // previous span, so the factor keeps building up over the gesture.
        if (mIsSpreadPage) {
            return false;
        }

        // Applies the detector's step factor to the selected sprite; onTouchEvent redraws
        // CurrentView while mIsScaleMode is set.
        mCurrentPictureSprite.scale(detector.getScaleFactor());

        return true;
    }

    /**
     * 編集されている写真の調整を指定量で行います
     * @param factor 拡大縮小の変化率
     */
    public final void onButtonScale(float factor) {

        // Button zoom goes through the same canExpand limit as pinching.
        if (CommonUtils.isNull(mCurrentPictureSprite)) {
            return;
        }

        if (!canExpand(factor)) {
            return;
        }

        mCurrentPictureSprite.scale(factor);
        // Clears the drag start so the next move after a button zoom does not jump from a stale
        // point.
        mCurrentPictureSprite.setStartPoint(null);

        invalidateCurrentView();
    }

    /**
     * 拡大可能かチェック
     * @param factor 現在の変化率
     * @return 拡大化のチェック結果
     */
    private boolean canExpand(float factor) {
        //縮小の場合ならOK
        if (factor <= 1.0f) {
            // Any factor of 1 or less shrinks or keeps the size and needs no limit check.
            return true;
        }
        // The limit is computed lazily because BindView has no size before layout; while it stays
        // 0 it is computed again on the next call.
        if (mViewLongerParam == 0) {
            setViewLongerParam();
        }
        //拡大図の短辺がビューの長辺の1.5倍を超えた場合、それ以上の拡大は不可とする
        float shorterPx = mCurrentPictureSprite.getBitmapShorterPx();
        // Example: longer view side 1000 gives a limit of 1500; default 0.5 × scale 4 × short side
        // 800 = 1600, so zooming in is refused. The check uses the scale before this factor is
        // applied.
        if ( (mViewLongerParam * 1.5f) < (mCurrentPictureSprite.getDefaultScale() * mCurrentPictureSprite.getScale() * shorterPx)) {
            return false;
        }
        return true;
    }

    /**
     * 有効ピンチ範囲の判定用にパラメータをセットする
     */
    private void setViewLongerParam() {
        BindView bindView = (BindView)getChildAt(VIEW_INDEX_BIND_VIEW);
        // Takes the larger of BindView's height and width; on a square view the height is used.
        mViewLongerParam = (bindView.getHeight() >= bindView.getWidth()) ? bindView.getHeight() : bindView.getWidth();
    }

    /**
     * ピンチ開始時の処理
     * @param detector スケール情報
     * @return 選択中の写真がある場合true
     */
    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {

        // Returning false without a selection tells the detector not to run the pinch, so onScale
        // is not called.
        if (CommonUtils.isNull(mCurrentPictureSprite)) {
            return false;
        }
        //ピンチモードON
        mIsScaleMode = true;
        return true;
    }

    /**
     *  ピンチ終了時の処理
     * @param detector スケール情報
     */
    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        // mIsScaleMode is cleared only while a photo is selected.
        if (CommonUtils.isNull(mCurrentPictureSprite)) {
            return;
        }
        //ピンチモードOFF
        mIsScaleMode = false;
        // Clearing the start point keeps the remaining finger from dragging the photo from a point
        // recorded before the pinch.
        mCurrentPictureSprite.setStartPoint(null);
    }

    /**
     * 編集状態を解除します。
     */
    public final void defineEditPicture() {
        //編集済み状態の画像は編集状態を解除する
        mCurrentPictureSprite = null;
        // The selection is cleared before the bitmap is recycled, so CurrentView's next draw
        // returns early instead of decoding again.
        recycleCurrentBitmap();

        // Tells the listener nothing is selected anymore.
        if (!CommonUtils.isNull(mOnActivePictureListener)) {
            mOnActivePictureListener.onInactivePicture();
        }

        // Both views redraw: CurrentView empties and BindView paints the photo back into the page.
        invalidateCurrentView();
        invalidateBindView();
    }

    /**
     * 端末画面の表示密度に対する縮尺を算出します。
     * @return 縮尺
     */
    private float calcScale() {
        // Example: template scale 0.5 and device scale 2 give 1.0, so photos are decoded at their
        // source pixel size.
        float scale = mTemplateScale * mDeviceScale;
        return scale;
    }

    /**
     * 二本指でタッチした際の回転処理
     * @param event タッチイベント
     * @return 回転処理を行った場合true
     */
    private boolean rotate(MotionEvent event) {
        //見開きは回転しない
        if (event.getPointerCount() != 2 || CommonUtils.isNull(mCurrentPictureSprite) || mIsSpreadPage) {
            // Only exactly two pointers rotate; three fingers, no selection or a spread page all
            // skip rotation.
            return false;
        }

        //回転マルチタッチの最中はドラッグスタートが走らないよう
        //ドラッグスタート位置を無効値に
        mCurrentPictureSprite.setStartPoint(null);

        // The angle comes from the first two pointers by index.
        PointF point0 = new PointF(event.getX(0), event.getY(0));
        PointF point1 = new PointF(event.getX(1), event.getY(1));
        float finalRadian = ImageUtils.getDegree(point0, point1);
        // Only move events turn the photo; every other action, including the second finger going
        // down, records the current angle as the starting point for later moves.
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mCurrentPictureSprite.rotate(finalRadian);
                break;
            default:
                mCurrentPictureSprite.setStartDegree(finalRadian);
                break;
        }
        // Returning true makes onTouchEvent redraw CurrentView and skip drag handling.
        return true;
    }

    /**
     * ボタンで右回転した場合、回転量を一定にするために角度を保持する
     * @param degrees 角度
     */
    public final void buttonRotate(float degrees) {
        // Has no null check, so it may only be called while a photo is selected.
        mCurrentPictureSprite.setStartPoint(null);
        //初期selfDegreeは0で一定に保ち、動かないようにする
        mCurrentPictureSprite.setStartDegree(0);

        // Rotates against a start degree of 0, so the step equals the degrees argument.
        mCurrentPictureSprite.rotate(degrees);
        //ボタン右回転は状態変化なしなので、あらかじめ変化させておいた角度の軸に戻す
        mCurrentPictureSprite.setStartDegree(degrees);

        invalidateCurrentView();
    }

    /**
     * スワップモード中の場合、TRUE
     * @return スワップモード
     */
    public final boolean isSwapMode() {
        // Callers can check this before routing taps, as onTouchEvent swallows all touches while
        // it is true.
        return mIsSwapMode;
    }

    public final void setSwapMode(boolean isOn) {
        // Only the flag changes; nothing is redrawn and the selected photo stays selected.
        mIsSwapMode = isOn;
    }

    public final void setSpread(boolean isSpread) {
        // When true, pinch and two-finger rotation leave the photo untouched; onButtonScale has no
        // such check.
        mIsSpreadPage = isSpread;
    }

    /**
     * 選択中の写真スプライトのインデックスを返します
     * @return 写真スプライトのインデックス
     */
    public final int getCurrentPictureSpriteIndex() {
        // Returns −1 when nothing is selected, since indexOf finds no match.
        return mPictureSprites.indexOf(mCurrentPictureSprite);
    }

    /**
     * 選択中の写真スプライトを返します
     * @return 写真スプライト
     */
    public final PictureSprite getCurrentPictureSprite() {
        return mCurrentPictureSprite;
    }

    /**
     * テンプレート1ページ分の写真リストを取得
     * @return 写真リスト
     */
    public final ArrayList<PictureSprite> getPictureSprites() {
        // Returns the view's own list, so changes made by callers affect what BindView draws.
        return mPictureSprites;
    }

    /**
     * スプライトとイメージをNULL化して、バインドされた画像等をクリアします。
     */
    public final void clear() {
        // The template bitmap is recycled, so it must not be in use elsewhere once clear is
        // called.
        ImageUtil.recycleBitmap(mTemplateImage);
        mTemplateImage = null;

        recycleCurrentBitmap();
        mCurrentPictureSprite = null;

        // Listeners, colour, bleed settings and the static icons are kept; only page content is
        // dropped.
        mPictureSprites.clear();
        mTextSprites.clear();
    }

    /**
     * カレント画像のビットマップを破棄する。<br>
     * 基底ビットマップにリサイズ後のビットマップをセットしているので、これだけ。
     */
    private void recycleCurrentBitmap() {
        //ピンチ、回転移動の画像一時作業領域破棄
        if(!CommonUtils.isNull(mCurrentBitmap)){
            // Nulling after recycling lets drawCurrentPicture detect that a new decode is needed.
            ImageUtil.recycleBitmap(mCurrentBitmap);
            mCurrentBitmap = null;
        }
    }

    /**************************************** 制御・処理・イベントEND ********************************************/

    /**************************************** 内部クラス群 ********************************************/
    /**
     * コンポーネントを描画するViewクラス
     *
     */
    private class BindView extends View {

        public BindView(Context context){
            super(context);
            // The shared paint, matrix and path are created here, which happens inside initView,
            // so they exist before any draw.
            initDrawParams();
        }

        /**
         * 背景色をセットします。
         */
        public void setBackColor() {
            // mColor shows through wherever no photo or template pixel covers the view.
            setBackgroundColor(mColor);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // The offset is captured on window focus; until then it stays (0, 0) and hit tests use
            // unshifted touches.
            if(hasFocus){
                //タッチ判定用にX,Y座標を配列に設置する
                mBindViewLocation[0] = this.getLeft();
                mBindViewLocation[1] = this.getTop();
            }
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            try {
                // Drawing order sets layering: photos first, template overlay above them, then
                // alert icons, text and the bleed frame on top.
                drawPictureSprite(canvas);
            } catch (AppException | IllegalTemplateException e) {
                if (!CommonUtils.isNull(mAppExceptionListener)) {
                    mAppExceptionListener.onAppException(e);
                }
                // A photo or mask failure aborts the rest of this frame, so template, icons, text
                // and frame are not drawn either.
                return;
            }
            if (!CommonUtils.isNull(mTemplateImage)) {
                // mTempMatrix is left as identity, so the template is drawn at the view's origin
                // at full size.
                canvas.drawBitmap(mTemplateImage, mTempMatrix, mTempPaint);
            }
            drawPictureAlertIcon(canvas);

            try {
                // A text failure is reported but the bleed frame is still drawn.
                drawTextSprite(canvas);
            } catch (AppException e) {
                if (!CommonUtils.isNull(mAppExceptionListener)) {
                    mAppExceptionListener.onAppException(e);
                }
            }

            //縁取りラインを描画
            if (!CommonUtils.isNull(mTemplateImage)) {
                // The dashed bleed frame is drawn only when a template exists, since mBleedRect
                // comes from it.
                canvas.drawRect(mBleedRect, mBleedPaint);
            }
        }
    }

    /**
     * 選択中写真を描画するViewクラス
     *
     */
    private class CurrentView extends View {

        public CurrentView(Context context){
            super(context);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            try {
                // Draws only the selected photo; failures go to the listener because onDraw cannot
                // throw.
                drawCurrentPicture(canvas);
            } catch (AppException e) {
                if (!CommonUtils.isNull(mAppExceptionListener)) {
                    mAppExceptionListener.onAppException(e);
                }
            }
        }
    }
    /**************************************** 内部クラス群END ********************************************/

    /**************************************** 描画メソッド ********************************************/

    /**
     * コンポーネント描画用の初期化処理
     */
    private void init(Context context){
        //EditViewにViewを追加
        initView(context);
        // The icons are loaded after the children, and both happen in every constructor.
        initIcon();
    }

    private void initView(Context context){
        // Adding order fixes VIEW_INDEX_BIND_VIEW as 0 and VIEW_INDEX_CURRENT_VIEW as 1;
        // CurrentView, added second, lies above BindView.
        addView(new BindView(context));
        addView(new CurrentView(context));

        //ジェスチャー検出クラスのインスタンス生成
        mGestureDetector = new GestureDetector(getContext(), this);
        //ピンチ検出クラスのインスタンス生成
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * The icons are static, so they are decoded once and shared by every EditView in the process.
     */
    private void initIcon() {
        //テキストアイコンをキャッシュする
        if (CommonUtils.isNull(sTextIcon)) {
            sTextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.edit_pen_icon);
        }

        //アラートアイコンをキャッシュする
        if (CommonUtils.isNull(sAlertIconY)) {
            sAlertIconY = BitmapFactory.decodeResource(getResources(), R.drawable.quality_alert_yellow);
        }
        if (CommonUtils.isNull(sAlertIconR)) {
            sAlertIconR = BitmapFactory.decodeResource(getResources(), R.drawable.quality_alert_red);
        }
    }

    /**
     * 描画に利用する各種パラメータを初期化します。
     */
    private void initDrawParams() {
        // These fields belong to EditView but are created from BindView's constructor, and each
        // new BindView replaces them.
        mTempPaint = new Paint();
        mTempMatrix = new Matrix();
        mPicMatrix = new Matrix();
        mPath = new Path();
    }

    /**
     * 下地＆横書きフレーム＆写真＆テキストが描画された画像を更新します。
     */
    private void invalidateBindView() {
        BindView view = (BindView)getChildAt(VIEW_INDEX_BIND_VIEW);
        // invalidate must be called on the UI thread; postInvalidateBindView is the form usable
        // from other threads.
        view.invalidate();
    }

    /**
     * 選択写真を更新します
     */
    public final void invalidateCurrentView() {
        // Public so callers can redraw the selected photo after changing its sprite from outside.
        CurrentView currentView = (CurrentView)getChildAt(VIEW_INDEX_CURRENT_VIEW);
        currentView.invalidate();
    }

    /**
     * 下地＆写真＆枠線＆テキスト　をポストインバリデートします。
     */
    private void postInvalidateBindView(){
        BindView bindView = (BindView)getChildAt(VIEW_INDEX_BIND_VIEW);
        // Queues the redraw on the UI thread.
        bindView.postInvalidate();
    }

    /**
     * 選択写真をポストインバリデートします。
     */
    public final void postInvalidateCurrentView(){
        CurrentView currentView = (CurrentView)getChildAt(VIEW_INDEX_CURRENT_VIEW);
        currentView.postInvalidate();
    }

    /**
     * 選択中の写真を半透明で描画します。
     *
     * @param canvas キャンバス
     */
    private void drawCurrentPicture(Canvas canvas) throws AppException {

        // An empty frame is never drawn here, even if it were selected.
        if ( CommonUtils.isNull(mCurrentPictureSprite) || !mCurrentPictureSprite.hasPicture()) {
            return;
        }

        // The save count is recorded so restoreToCount undoes the concatenated matrix however much
        // was saved.
        int count = canvas.getSaveCount();
        canvas.save();
        //リサイズ済みサムネイルを表示
        //currentPictureSpriteからmatrix取得
        canvas.concat(mCurrentPictureSprite.getMatrix());

        //ドラッグ中orピンチ・回転中に拡大縮小されたBitmapを表示する
        if (CommonUtils.isNull(mCurrentBitmap)) {
            LOGGER.d("drawCurrentPicture", "current bitmap null");
            // The bitmap is decoded lazily when missing; no filter is applied on this path.
            mCurrentBitmap = decodeBitmap(mCurrentPictureSprite, calcScale());
        }

        //カレントのDrawableを作成
        BitmapDrawable currentDrawable = new BitmapDrawable(getContext().getResources(), mCurrentBitmap);
        //Drawable描画範囲セット
        currentDrawable.setBounds(0, 0, currentDrawable.getBitmap().getWidth(), currentDrawable.getBitmap().getHeight());

        //カレントの透過具合調整
        currentDrawable.setAlpha(CURRENT_IMAGE_ALPHA);

        currentDrawable.setAntiAlias(true);
        currentDrawable.setDither(true);
        currentDrawable.draw(canvas);
        canvas.restoreToCount(count);
    }

    /**
     * 写真を下地上に描画する
     * @param canvas キャンバス
     * @throws AppException 写真の作成に失敗した場合
     * @throws IllegalTemplateException マスク画像を読み込めなかった場合
     */
    private void drawPictureSprite(Canvas canvas) throws AppException, IllegalTemplateException {

        // Each unselected photo is decoded at every draw; ID-mode photos can reuse the cached
        // full-size decode.
        for (int i = 0; i < mPictureSprites.size(); i++) {
            PictureSprite sprite = mPictureSprites.get(i);

            // The selected photo is skipped because CurrentView draws it, and empty frames draw
            // nothing.
            if (sprite == mCurrentPictureSprite || !sprite.hasPicture()) {
                continue;
            }

            Bitmap bitmap = decodeBitmap(sprite, calcScale());

            //フィルタをかける
            if (!CommonUtils.isNull(sprite.getFilter())) {
                // The filter result replaces the decoded bitmap, which is recycled at once.
                Bitmap filteredBitmap = sprite.getFilter().execute(bitmap);
                ImageUtil.recycleBitmap(bitmap);
                bitmap = filteredBitmap;
            }

            String mask = sprite.getCuttinImgPath();
            // Without a mask path the photo is drawn straight through its sprite matrix.
            if (CommonUtils.isEmpty(mask)) {

                /** マスク画像無しの場合 */

                int count = canvas.getSaveCount();
                // save and restoreToCount scope the sprite matrix to this photo, so it does not
                // carry over to the next sprite.
                canvas.save();
                //canvasに写真を描画
                canvas.concat(sprite.getMatrix());

                BitmapDrawable pictureDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
                pictureDrawable.setBounds(0, 0, pictureDrawable.getBitmap().getWidth(), pictureDrawable.getBitmap().getHeight());
                pictureDrawable.setAntiAlias(true);
                pictureDrawable.setDither(true);
                pictureDrawable.draw(canvas);
                canvas.restoreToCount(count);

                // The scaled bitmap is recycled right after drawing; the next frame decodes again.
                ImageUtil.recycleBitmap(bitmap);

            } else {

                /** マスク画像有りの場合 */
                //マスク画像を読み込み
                Bitmap waitMask = BitmapFactory.decodeFile(mask);
                // A mask file that cannot be decoded throws, and BindView's onDraw then stops the
                // whole frame.
                if (CommonUtils.isNull(waitMask)) {
                    throw new IllegalTemplateException(ErrorCode.E080103);
                }

                // The mask is scaled by the device scale only, unlike photos, which use template
                // scale × device scale.
                mPicMatrix.setScale(mDeviceScale, mDeviceScale);
                Bitmap maskBitmap = Bitmap.createBitmap(waitMask, 0, 0, waitMask.getWidth(), waitMask.getHeight(), mPicMatrix, true);
                // The mask's source decode is recycled once the scaled copy exists.
                ImageUtil.recycleBitmap(waitMask);

                //mask画像サイズに適するように写真を切り取る
                BitmapDrawable maskDrawable = new BitmapDrawable(getContext().getResources(),
                        ImageUtil.trim(maskBitmap, bitmap, sprite.getMatrix(), getContext(), mColor));
                maskDrawable.setBounds(0, 0, maskDrawable.getBitmap().getWidth(), maskDrawable.getBitmap().getHeight());
                maskDrawable.setAntiAlias(true);
                maskDrawable.setDither(true);

                // Drawn at the canvas origin with its own size as bounds.
                maskDrawable.draw(canvas);

                // Both the scaled mask and the photo are recycled after drawing.
                ImageUtil.recycleBitmap(maskBitmap);
                ImageUtil.recycleBitmap(bitmap);
            }
        }
    }

    /**
     * 写真の縮尺が大きすぎる場合、黄色(さらに大きい場合は赤)のアラートアイコンを描画する
     * @param canvas キャンバス
     */
    private void drawPictureAlertIcon(Canvas canvas) {
        for (int i = 0; i < mPictureSprites.size(); i++) {
            PictureSprite sprite = mPictureSprites.get(i);
            // The same skip rule as drawPictureSprite, so an icon is drawn only over photos
            // painted by BindView.
            if (sprite == mCurrentPictureSprite || !sprite.hasPicture()) {
                continue;
            }
            //Spriteの枠のRectを取得
            RectF rect = sprite.getRect();
            //枠が小さい場合は無視
            if (isSmallRect(rect)) {
                // Frames judged small by isSmallRect never get an icon, and
                // getIconTappedPictureSprite ignores them too.
                continue;
            }

            // A null scale means no icon.
            Float scale = sprite.getScale();
            if (CommonUtils.isNull(scale)) {
                continue;
            }
            //縮尺の値は初期縮尺×ピンチにより変化した縮尺×画像密度に対する縮尺
            float finalScale = scale * sprite.getDefaultScale() * mDeviceScale;
            //縮尺が閾値2.5以上で黄を、閾値5以上で赤を描画
            if (!isYellowScale(finalScale)) {
                // Below 2.5 no icon; from 2.5 yellow, and from 5 red.
                continue;
            }

            //アイコンの描画座標算出(写真右上を起点にして、写真回転角度の分、回転させる。)
            float iconAfterX = rect.right - sAlertIconY.getWidth();
            // The unrotated icon position is the frame's top-right corner, shifted left by the
            // icon width.
            float iconAfterY = rect.top;

            // The sprite's default position is the pivot the frame rotates about.
            float iconBeforeX = sprite.getDefaultX();
            float iconBeforeY = sprite.getDefaultY();

            // The frame's default degree is used, so the icon follows the frame's rotation and not
            // the photo's rotation inside it.
            double angle = Math.toRadians(sprite.getDefaultDegree());
            double cosA = Math.cos(angle);
            double sinA = Math.sin(angle);

            //アイコン座標を回転軸からの相対座標に＞＞ 回転させたものを＞＞回転軸の座標を足す
            double resultX = (cosA * (iconAfterX - iconBeforeX) - sinA * (iconAfterY - iconBeforeY)) + iconBeforeX;
            // Rotates the icon offset about the pivot. Example: corner (460, 100), pivot (300,
            // 100), 90 degrees: offset (160, 0) becomes (0, 160), giving (300, 260).
            double resultY = ((iconAfterX - iconBeforeX) * sinA + (iconAfterY - iconBeforeY) * cosA) + iconBeforeY;

            //１．回転軸の角度にViewを動かす。
            //２．アイコン描画
            Matrix matrix = new Matrix();
            // Rotating first and then translating turns the icon about its own top-left before
            // placing it at the rotated point.
            matrix.preRotate(sprite.getDefaultDegree());
            matrix.postTranslate((float) resultX, (float) resultY);

            // Red is checked first because every red scale also passes the yellow test.
            if (isRedScale(finalScale)) {
                canvas.drawBitmap(sAlertIconR, matrix, null);
            } else {
                canvas.drawBitmap(sAlertIconY, matrix, null);
            }
        }
    }

    /**
     * 写真の枠範囲面積がテンプレートサイズ比で小さい場合はTRUE
     * @param itemRect 写真の枠範囲
     * @return 小さい場合true
     */
    private boolean isSmallRect(RectF itemRect) {
        // Example: template scale 0.5 and a 300×200 frame give 60000 / 0.25 = 240000, which is at
        // or below 263128, so the frame counts as small.
        float width = itemRect.right - itemRect.left;
        float height = itemRect.bottom - itemRect.top;
        // Dividing by the template scale squared measures the area in template units, so the
        // result does not depend on how large the page is shown.
        if ( (width * height) / (mTemplateScale * mTemplateScale) <= 263128f) {
            return true;
        }

        return false;
    }

    /**
     * is 5 times or more, return TRUE
     * @param scale 縮尺
     * @return 赤のアラート対象の場合true
     */
    private boolean isRedScale(float scale) { return scale >= 5f; }
    /**
     * Yellow starts at 2.5 and includes every red scale.
     */
    private boolean isYellowScale(float scale) { return scale >= 2.5f; }

    /**
     * テキストを下地上に描画する
     * @param canvas キャンバス
     * @throws AppException テキスト画像の作成に失敗した場合
     */
    private void drawTextSprite(Canvas canvas) throws AppException {

        // List order is drawing order, so later text sprites paint over earlier ones.
        for (int i = 0; i < mTextSprites.size(); i++) {
            TextSprite textSprite = mTextSprites.get(i);
            //枠とアイコンを表示する
            if (textSprite.isEditable()) {
                // The frame and pen icon are drawn before the text bitmap, so the text lies above
                // them.
                drawTextFrame(canvas, textSprite);
                drawTextIcon(canvas, textSprite);
            }
            // Every text is drawn, editable or not.
            drawTextBitmap(canvas, textSprite);
        }
    }

    /**
     * テキストの回転角度に従う枠を描画します。
     * キャンバスの回転角度は使わず、座標を計算して直線を描画していきます。
     * 矩形の座標をA,B,C,DとしてAを回転軸とし、回転させた矩形エリアを成形していく。
     *
     * @param canvas キャンバス
     * @param textSprite テキストスプライト
     */
    private void drawTextFrame(Canvas canvas, TextSprite textSprite) {
        //回転角度ごとの新しい座標を算出
        PointF[] points = calcPointsAfterRotate(textSprite);

        // A is the top-left pivot, B top-right, C bottom-left and D bottom-right after rotation.
        PointF A = points[0];
        PointF B = points[1];
        PointF C = points[2];
        PointF D = points[3];

        //前回の枠を消去してから四辺を繋げていく
        mPath.reset();
        // Visiting A, B, D, C and back to A follows the outline; A, B, C, D would cross the
        // rectangle diagonally.
        mPath.moveTo(A.x, A.y);
        mPath.lineTo(B.x, B.y);
        mPath.lineTo(D.x, D.y);
        mPath.lineTo(C.x, C.y);
        mPath.lineTo(A.x, A.y);

        // Each sprite supplies its own frame paint.
        canvas.drawPath(mPath, textSprite.getFramePaint());
    }

    /**
     * テキストの回転角度と枠幅に従うアイコンを貼り付けます。
     *
     * @param canvas キャンバス
     * @param textSprite テキストスプライト
     */
    private void drawTextIcon(Canvas canvas, TextSprite textSprite) {
        // The icon's placement comes fully from the sprite's matrix.
        Matrix currentMatrix = textSprite.getTextIconMatrix();
        canvas.drawBitmap(sTextIcon, currentMatrix, null);
    }

    /**
     * テキストスプライトのテキストビットマップを貼り付けます。
     *
     * @param canvas キャンバス
     * @param textSprite テキスト画像
     * @throws AppException テキスト画像の作成に失敗した場合
     */
    private void drawTextBitmap(Canvas canvas, TextSprite textSprite) throws AppException {

        // A new text bitmap is rendered at the template scale on every draw and recycled straight
        // after.
        Bitmap bitmap = ImageUtil.makeTextBitmap(getContext(), textSprite.getMagazineText(), mTemplateScale);
        // The sprite's matrix places and rotates the text, and its paint is applied while drawing.
        canvas.drawBitmap(bitmap, textSprite.getMatrix(), textSprite.getPaint());
        ImageUtil.recycleBitmap(bitmap);
    }

    /**
     * テキスト枠の回転角度ごとの4点の新しい座標を返します。
     *
     * @param textSprite プロット対象のテキストスプライト
     * @return 回転後のテキスト枠座標4点
     */
    private PointF[] calcPointsAfterRotate(TextSprite textSprite) {

        //左上の座標を軸に4点の変化を計算する
        double cosA = Math.cos(Math.toRadians(textSprite.getMagazineText().getRotate()));
        // The same degree-to-radian rotation as getTextBitmapRect, with the rect's top-left as
        // pivot.
        double sinA = Math.sin(Math.toRadians(textSprite.getMagazineText().getRotate()));

        //新しい左上のX,Y座標は状態を保っている
        RectF rect = textSprite.getRect();

        float left = rect.left;
        float top = rect.top;
        float right = rect.right;
        float bottom = rect.bottom;

        //四点の変化を計算(Aは回転軸なので変化なし)
        double[] a = {0, 0};
        double[] b = {0, 0};
        double[] c = {0, 0};
        double[] d = {0, 0};

        //Bをロケーション軸にしたの変化
        b[0] = (right - left) * cosA;
        // B is the top edge rotated: at 0 degrees it is (width, 0); at 90 degrees (0, width).
        b[1] = (right - left) * sinA;

        //Cをロケーション軸としたときの変化
        c[0] = (top - bottom) * sinA;
        // C is the left edge rotated: at 0 degrees (0, height); at 90 degrees (−height, 0).
        c[1] = (bottom - top) * cosA;

        //Dをロケーション軸としたときの変化(CとBのベクトルを合計したもの)
        d[0] = b[0] + c[0];
        // D is the sum of both edge vectors, the opposite corner: (width, height) at 0 degrees.
        d[1] = b[1] + c[1];

        // Each offset is moved back from the pivot by adding the rect's left and top.
        return new PointF[]{
                new PointF((float) a[0] + left, (float) a[1] + top),
                new PointF((float) b[0] + left, (float) b[1] + top),
                new PointF((float) c[0] + left, (float) c[1] + top),
                new PointF((float) d[0] + left, (float) d[1] + top),};
    }

    /**
     * 下絵描画用のBitmapを作成し、返します。
     *
     * @param sprite 作成対象となる下絵スプライト
     * @return 下絵Bitmap
     * @throws AppException リソースから画像を作成できなかった場合
     */
    private Bitmap decodeBitmap(PictureSprite sprite, float scale) throws AppException {

        // ID-mode sprites read from the media store with caching; all other modes read material
        // files without it.
        if (sprite.getMode() == PictureSprite.Mode.ID) {
            return decodeBitmapFromID(sprite.getPictureId(), scale);
        } else {
            return  decodeBitmapFromMaterial(sprite.getMaterialId(), scale);
        }
    }

    /**
     * 画像IDをキーにして画像パスを取得し、そこから画像を取り出します。
     *
     * @param pictureId 画像のID
     * @param scale 縮尺
     * @return IDをキーに作成したビットマップ
     * @throws AppException リソースから画像を作成できなかった場合
     */
    private Bitmap decodeBitmapFromID(long pictureId, float scale) throws AppException {

        String path = getBitmapPathFromId(pictureId);
        // A photo missing from the media store yields a null bitmap instead of an exception.
        if (CommonUtils.isEmpty(path)) {
            return null;
        }

        //キーは写真を一意に定めるためにIDをキーに使う
        String key = "edit_" + pictureId;
        // The key holds the media ID, so each photo has one cache entry shared by every scale.
        return decodeBitmap(path, scale, true, key);
    }

    /**
     * 写真IDから画像パスを取得します。
     * @param pictureId ピクチャーID
     * @return 画像パス
     */
    private String getBitmapPathFromId(long pictureId) {

        // Builds the content URI for the image row and asks only for its file-path column.
        Uri targetUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictureId);
        String columnName = MediaStore.Images.Media.DATA;
        Cursor cursor = getContext().getContentResolver().query(targetUri, new String[]{columnName}, null, null, null);
        // A null cursor means no path.
        if (CommonUtils.isNull(cursor)) {
            return null;
        }
        try {
            // No row for the ID also means no path.
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            // The cursor is closed on every return path.
            cursor.close();
        }
    }

    /**
     * アプリ提供のテンプレート写真IDをキーにして画像パスを取得し、そこから画像を取り出します。
     *
     * @param materialId アプリ提供のテンプレート写真ID
     * @param scale 縮尺
     * @return IDをキーに作成したビットマップ
     * @throws AppException リソースから画像を作成できなかった場合
     */
    private Bitmap decodeBitmapFromMaterial(int materialId, float scale) throws AppException {
        String path = getBitmapPathFromMaterial(materialId);
        // Caching is off for material images, so the key passed along is never read.
        return decodeBitmap(path, scale, false, String.valueOf(""));
    }

    /**
     * テンプレート写真IDから画像パスを取得します。
     * @param materialId テンプレート写真ID
     * @return 画像パス
     */
    private String getBitmapPathFromMaterial(int materialId) {
        // The path is only turned into a File and back to a string; whether the file exists is not
        // checked here.
        File path = new File(AppUtil.getSaveMaterialOriginalFilePath(getContext(), materialId).getPath());
        return path.getPath();
    }

    /**
     * 画像パスから画像を読み取り、リサイズし、返します。
     *
     * @param path 画像パス
     * @param scale 縮尺
     * @param useCache キャッシュを利用する場合true、しない場合false
     * @param key キャッシュに保存するキー
     * @return Bitmap
     * @throws AppException リソースから画像を作成できなかった場合
     */
    private Bitmap decodeBitmap(String path, float scale, boolean useCache, String key) throws AppException {

        // Declared outside the try so the finally block can cache it.
        Bitmap bitmap = null;

        try {
            //サイズ取得目的のデコード
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the bounds, so the scaled size can be checked before any
            // pixels are loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int bitmapWidth = options.outWidth;
            int bitmapHeight = options.outHeight;

            //リサイズ後のサイズをセット
            int scaledWidth = (int)(bitmapWidth * scale);
            // Sizes are truncated: 3000×2000 at scale 0.25 gives 750×500.
            int scaledHeight = (int)(bitmapHeight * scale);

            //リサイズ後のサイズが不正な場合はエラー
            if (scaledWidth <= 0 || scaledHeight <= 0) {
                // A tiny scale or a file whose bounds cannot be read gives a size of 0 or less,
                // and this throws before any decode.
                throw new AppException(ErrorCode.E080104);
            }

            //キャッシュの利用可否判定
            if (useCache) {
                // The cache lookup comes after the bounds pass, so a cached photo whose file is
                // unreadable still fails above.
                bitmap = ThumbnailCache.defaultThumbnailCache(getContext()).get(key);
            }

            //キャッシュが存在しない場合もしくはキャッシュ利用不可の場合
            if (CommonUtils.isNull(bitmap)) {
                options.inJustDecodeBounds = false;
                // The full decode reuses the options with bounds-only off and RGB_565 pixels,
                // which have no alpha channel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(path, options);
            }

            if (CommonUtils.isNull(bitmap)) {
                // Both the cache and the file came back empty.
                throw new AppException(ErrorCode.E080105);
            }

            //作成したBitmapをリサイズして返す
            return ImageUtil.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true, false);
        } finally {
            // The full-size decode, not the scaled result, goes into the cache, and only when no
            // entry is there yet; it runs even when scaling throws.
            if (useCache && !CommonUtils.isNull(bitmap)) {
                if (CommonUtils.isNull(ThumbnailCache.defaultThumbnailCache(getContext()).get(key))) {
                    LOGGER.d("EDIT", "thumbnail cache " + key);
                    ThumbnailCache.defaultThumbnailCache(getContext()).put(key, bitmap);
                }
            }
        }
    }

    /**
     * デコードした画像のサイズ取得のみを行う<br>
     *
     * @param path デコード用画像パス
     * @return 画像サイズIndex0:Width,Index1:Height
     */
    private int[] getDecodeBitmapSize(String path){
        //サイズ取得目的のデコード
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Index 0 is the width and index 1 the height, which onSingleTapUp passes on in that
        // order.
        int[] bitmapSize = new int[]{options.outWidth, options.outHeight};
        return bitmapSize;
    }

    /**
     * 指定されたbitmapの回転を行います
     * 90時計周りなら6,180なら3、270なら8
     * @param bmp イメージ
     * @param rotateNum 回転数値
     * @return 作成されたビットマップ
     */
    private Bitmap getRotateBmp(Bitmap bmp,int rotateNum){
        // Any orientation value other than the three rotations, mirrored ones included, returns
        // the input bitmap unchanged.
        if(rotateNum != ExifInterface.ORIENTATION_ROTATE_90 &&
                rotateNum != ExifInterface.ORIENTATION_ROTATE_180 &&
                rotateNum != ExifInterface.ORIENTATION_ROTATE_270){
            //回転なしならそのまま返す
            return bmp;
        }

        int rotateDegree = 0;
        if(rotateNum == ExifInterface.ORIENTATION_ROTATE_90){
            //90度回転
            rotateDegree = 90;
        }else if(rotateNum == ExifInterface.ORIENTATION_ROTATE_180){
            //180度回転
            rotateDegree = 180;
        }else if(rotateNum == ExifInterface.ORIENTATION_ROTATE_270){
            //270度回転
            rotateDegree = 270;
        }
        Matrix mat = new Matrix();
        // Rotates about the origin; createBitmap with a matrix sizes the result to the rotated
        // bounds, so 90 and 270 swap width and height.
        mat.postRotate(rotateDegree);
        // A new bitmap is returned, and the input is not recycled here.
        Bitmap rotatedBmp = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),mat,true);
        return rotatedBmp;
    }

    /**
     * 裁ち落とし枠描画用のPaintを生成する。
     */
    private Paint newPaint() {
        // Paint for the bleed frame: a stroke in the app colour, with the width read from a
        // dimension resource.
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.m_color_mags_500));
        paint.setStrokeWidth(getResources().getDimension(R.dimen.bleed_frame_stroke_width));
        paint.setStyle(Paint.Style.STROKE);
        // Dashes of 10 pixels on and 10 off.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10, 10, 10}, 0));
        return paint;
    }

    /**
     * テンプレート画像と余白パターンから裁ち落とし範囲を生成する。
     */
    private RectF newRect() {
        // Without a template the bleed rectangle is empty.
        if (CommonUtils.isNull(mTemplateImage)) {
            return new RectF();
        }
        int tmpWidth = mTemplateImage.getWidth();
        int tmpHeight = mTemplateImage.getHeight();
        // The same rate trims both sides: width 1000 and rate 0.05 give left 50 and right 950;
        // height uses the height rate the same way.
        float tmpLeft = tmpWidth * (mBleedPattern.getBleedWidthRate());
        float tmpHeightTop = tmpHeight * (mBleedPattern.getBleedHeightRate());
        float tmpRight = tmpWidth - (tmpWidth * (mBleedPattern.getBleedWidthRate()));
        float tmpHeightBottom = tmpHeight - (tmpHeight * (mBleedPattern.getBleedHeightRate()));
        return new RectF(tmpLeft, tmpHeightTop, tmpRight, tmpHeightBottom);
    }

    /**************************************** 描画メソッド END ********************************************/
}
