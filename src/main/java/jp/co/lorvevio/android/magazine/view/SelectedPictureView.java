/*
 * Shows the pictures the user has picked as a row of thumbnail columns inside the container that
 * the constructor's layout inflation adds to this view. Each column is tagged with its
 * SelectedPicture, and deletion finds columns by comparing those tags with equals. Thumbnails come
 * from the MediaStore mini thumbnail, rotated to match the EXIF data, when the picture is in ID
 * mode, and from a saved material thumbnail file in any other mode. A column's delete button
 * removes every matching column and then reports the picture to the listener given to
 * setDeletedListener.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 選択された画像エリアView
 *
 */
public class SelectedPictureView extends RelativeLayout {

    /** 画像削除コールバックリスナ */
    private OnPictureDeletedListener mListener;


    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public SelectedPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Each constructor inflates the area layout at once, because every other method looks up
        // selected_pictures_container with findViewById and expects it to exist.
        initView();
    }


    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public SelectedPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public SelectedPictureView(Context context) {
        super(context);
        initView();
    }


    /**
     * 初期表示を行う。
     *
     */
    private void initView() {
        // 選択画像エリアを生成
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated views as children of this layout.
        inflater.inflate(R.layout.selected_pictures_area, this);
    }


    /**
     * 該当PictureViewを消す。
     *
     * @param pic ピクチャ情報
     */
    public final void deletePicture(SelectedPicture pic) {
        // Looks up the container on each call instead of caching it; it is found again the same
        // way in every other method.
        LinearLayout container = (LinearLayout) findViewById(R.id.selected_pictures_container);
        // 一致する画像を全て消す
        List<View> deleteViews = new ArrayList<View>();
        View childv;
        for (int i = 0; i < container.getChildCount(); i++) {
            childv = container.getChildAt(i);
            // Every column whose tag equals pic is removed, so if the same picture was added
            // twice, both copies go.
            if (pic.equals(childv.getTag())) {
                deleteViews.add(childv);
            }
        }

        for (View deleteView : deleteViews) {
            container.removeView(deleteView);
        }
    }


    /**
     * 画像を全て削除する。
     *
     */
    public final void deletePictures() {
        ((LinearLayout) findViewById(R.id.selected_pictures_container)).removeAllViews();
    }


    /**
     * 画像を一枚追加する。
     *
     * @param selectedPicture 選択された写真
     */
    public final void addPicture(SelectedPicture selectedPicture) {
        // A null picture is ignored and no column is added.
        if (CommonUtils.isNull(selectedPicture)) {
            return;
        }

        // 画像エリアを追加
        RelativeLayout addPictureArea = (RelativeLayout) this.createColumn(selectedPicture);
        // createColumn returns null when no bitmap could be loaded, and then nothing is added.
        if (CommonUtils.isNull(addPictureArea)) {
            return;
        }
        ((LinearLayout) findViewById(R.id.selected_pictures_container)).addView(addPictureArea);
    }


    /**
     * 画像を複数枚追加する。
     *
     * @param selectedPictures 選択された写真リスト
     */
    public final void addPictures(List<SelectedPicture> selectedPictures) {
        // A null or empty list returns early without touching the container.
        if (CommonUtils.isNull(selectedPictures) || selectedPictures.size() == 0) {
            return;
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.selected_pictures_container);

        // 選択画像エリアを生成
        RelativeLayout addPictureArea;
        for (SelectedPicture selectedPicture : selectedPictures) {
            addPictureArea = (RelativeLayout) this.createColumn(selectedPicture);
            // A picture whose bitmap can't be loaded is skipped, and the rest of the list is still
            // added in order.
            if (CommonUtils.isNull(addPictureArea)) {
                continue;
            }
            container.addView(addPictureArea);
        }
    }


    /**
     * 選択した画像を保持するViewを生成し、返す。
     *
     * @param selectedPicture 選択画像
     * @return View
     */
    private View createColumn(SelectedPicture selectedPicture) {
        // カラム部分を生成
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflate with a non-null root attaches the layout to that root and returns the root, so
        // column is the new wrapper RelativeLayout, and findViewById below searches inside it.
        RelativeLayout column = (RelativeLayout) inflater.inflate(
                R.layout.selected_picture_area, new RelativeLayout(this.getContext()));
        // This tag is what deletePicture compares against.
        column.setTag(selectedPicture);
        // 画像Viewを取得
        ImageView imageView = (ImageView) column.findViewById(R.id.selected_picture_image);
        // 画像削除ボタン取得
        ImageView deleteButton = (ImageView) column.findViewById(R.id.selected_picture_delete_button);

        Bitmap mapdata = getBitmap(selectedPicture);
        // When loading fails, the column is dropped before any listener is attached.
        if (CommonUtils.isNull(mapdata)) {
            return null;
        }
        imageView.setImageBitmap(mapdata);

        // 画像削除ボタンにイベントを追加
        deleteButton.setOnClickListener(new OnClickListener() {
            // The picture is read from the button's own tag, removed from the container together
            // with any equal copies, and then passed to the listener.
            public void onClick(View view) {
                // 画像削除
                SelectedPicture pic = (SelectedPicture) view.getTag();
                deletePicture((SelectedPicture) view.getTag());
                // リスナコールバック
                mListener.onPicDeleted(pic);
            }
        });
        // The tag is set after the listener is registered; this works because it is only read when
        // a click happens.
        deleteButton.setTag(selectedPicture);

        return column;
    }


    /**
     * Bitmapを取得
     *
     * @param sp 選択画像
     * @return Bitmap
     */
    private Bitmap getBitmap(SelectedPicture sp) {

        // ID mode loads by MediaStore image id. Every other mode loads the material thumbnail file
        // saved for the picture's material id.
        if (sp.getMode() == SelectedPicture.Mode.ID) {
            // A picture that fails ImageUtil's size check gets no bitmap, so its column is never
            // shown.
            if (!ImageUtil.isValidSizePicture(this.getContext(), sp.getId())) {
                return null;
            }
            Bitmap orgmap = MediaStore.Images.Thumbnails.getThumbnail(
                  this.getContext().getContentResolver(),
                  sp.getId(),
                  MediaStore.Images.Thumbnails.MINI_KIND,
                  null);

            // A normal EXIF orientation returns the thumbnail as it is, without building a matrix.
            int rotate = ImageUtil.getExifRotate(this.getContext(), sp.getId());
            if (rotate == ExifInterface.ORIENTATION_NORMAL) {
                return orgmap;
            }

            // For any other orientation, the thumbnail is rotated by the degree ImageUtil reports;
            // a degree of 0 also leaves it unrotated.
            int degree = ImageUtil.getExifDegree(this.getContext(), sp.getId());
            if (degree == 0) {
                return orgmap;
            }

            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // A quarter turn swaps the sides; for example, a 512x384 thumbnail rotated by 90
            // becomes 384x512, and the filter flag smooths the result.
            Bitmap bitmap = Bitmap.createBitmap(orgmap, 0, 0, orgmap.getWidth(), orgmap.getHeight(), matrix, true);
            // If the rotated copy can't be made, the unrotated thumbnail is returned instead of
            // nothing.
            if (CommonUtils.isNull(bitmap)) {
                return orgmap;
            }
            return bitmap;

        } else {
            // Decodes the file with default options, so the whole file is read at full size.
            return BitmapFactory.decodeFile(
                    AppUtil.getSaveMaterialThumbnailFilePath(getContext(), sp.getMaterialId()).getPath()
                    , new BitmapFactory.Options());
        }

    }


    /**
     * 画像削除コールバックリスナをセットする。
     *
     * @param listener 画像削除コールバックリスナ
     */
    public final void setDeletedListener(OnPictureDeletedListener listener) {
        // Only one listener is held; each call replaces the one before it.
        mListener = listener;
    }


    /**
     * 画像削除コールバックリスナ
     *
     */
    public interface OnPictureDeletedListener {

        /**
         * 画像削除コールバックリスナ
         *
         * @param pic ピクチャ情報
         */
        void onPicDeleted(SelectedPicture pic);
    }

}
