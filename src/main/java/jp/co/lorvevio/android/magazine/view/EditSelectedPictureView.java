/*
 * Shows a row of picture slots inside the inflated selected_pictures_area layout and keeps track
 * of which slot is current. setPictures builds one column per SelectedPicture. updatePicture and
 * deletePicture rebuild the column at mCurrentIndex, then moveCurrent picks the first empty slot
 * and setLayout repaints the highlight. Each column carries its SelectedPicture as a tag, and
 * moveCurrent reads that tag to find empty slots. Taps on a thumbnail or its delete button reach
 * the OnPicViewListener with the slot index.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

public class EditSelectedPictureView extends RelativeLayout {

    private OnPicViewListener mListener;
    /**
     * Position of the highlighted slot in the container, or -1 when no slot is current.
     * updatePicture does nothing while it is -1.
     */
    private int mCurrentIndex = -1;

    public EditSelectedPictureView(Context context) {
        super(context);
        initView();
    }

    public EditSelectedPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public EditSelectedPictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selected_pictures_area, this);
    }

    /**
     * Negative indexes are ignored. The slot is rebuilt from a fresh SelectedPicture with its
     * picture unset, so it shows the gray empty look without a delete button. The current index
     * then moves to the first empty slot, which may be an earlier one.
     */
    public final void deletePicture(int index) {
        if(index < 0) {
            return;
        }
        mCurrentIndex = index;
        SelectedPicture pic = new SelectedPicture();
        pic.unsetPicture();
        this.updatePicture(pic);
    }

    public final void setCurrentIndex(int index) {
        mCurrentIndex = index;
    }

    public final int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * Columns are appended after any already in the container. A null or empty list changes
     * nothing, not even the highlight, and the current index is not moved here.
     */
    public final void setPictures(List<SelectedPicture> list) {
        if(CommonUtils.isNull(list) || list.size() == 0) {
            return;
        }
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        for(int i = 0; i < list.size(); i++) {
            SelectedPicture pic = list.get(i);
            RelativeLayout column = (RelativeLayout) createColumn(pic, i);
            if(!CommonUtils.isNull(column)) {
                container.addView(column);
            }
        }
        setLayout();
    }

    /**
     * The new column is built before the old one is removed, so a null column leaves the row as it
     * was. mCurrentIndex must be below the container's child count, or removeViewAt fails.
     */
    public final void updatePicture(SelectedPicture pic) {
        if(mCurrentIndex < 0) {
            return;
        }
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        RelativeLayout column = (RelativeLayout) createColumn(pic, mCurrentIndex);
        if(CommonUtils.isNull(column)) {
            return;
        }
        container.removeViewAt(mCurrentIndex);
        container.addView(column, mCurrentIndex);
        this.moveCurrent();
    }
    /**
     * Scans from the left and makes current the first slot whose tag is null or has no picture.
     * For example, slots [filled, empty, empty] give index 1. If every slot is filled, the index
     * stays -1 and no column is highlighted.
     */
    private void moveCurrent() {
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        mCurrentIndex = -1;
        for(int i = 0; i < container.getChildCount(); i++) {
            RelativeLayout column = (RelativeLayout)container.getChildAt(i);
            SelectedPicture pic = (SelectedPicture)column.getTag();
            if(CommonUtils.isNull(pic) || !pic.hasPicture()) {
                mCurrentIndex = i;
                break;
            }
        }
        setLayout();
    }

    /**
     * inflate with a root attaches the layout to that root and returns the root. So column is the
     * new RelativeLayout wrapping the slot layout, and this wrapper carries the tag that
     * moveCurrent reads.
     */
    private View createColumn(final SelectedPicture pic, final int index) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = new RelativeLayout(this.getContext());
        RelativeLayout column = (RelativeLayout)inflater.inflate(R.layout.selected_picture_area, container);
        column.setTag(pic);
        ImageView imageView = column.findViewById(R.id.selected_picture_image);
        ImageView deleteButton = column.findViewById(R.id.selected_picture_delete_button);
        Bitmap bitmap;
        if(!CommonUtils.isNull(pic) && pic.hasPicture()) {
            bitmap = getBitmap(pic);
        } else {
            bitmap = null;
        }
        // A picture whose bitmap can't be loaded, such as one failing the size check in getBitmap,
        // is drawn like an empty slot. Its tag still reports a picture.
        if(CommonUtils.isNull(bitmap)) {
            imageView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color_gray_4));
            deleteButton.setVisibility(View.GONE);
        } else {
            imageView.setImageBitmap(bitmap);
            deleteButton.setVisibility(View.VISIBLE);
        }
        // The handlers keep the index they were built with, which stays valid because
        // updatePicture reinserts at the same position. Both call mListener without a null check,
        // so setOnPicViewListener has to run before the row is tapped.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePicture(index);
                mListener.onPicDeleted(index);
            }
        });
        deleteButton.setTag(pic);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentIndex = index;
                setLayout();
                mListener.onPicImage(index);
            }
        });
        imageView.setTag(pic);

        return column;
    }

    /**
     * The current slot gets no color filter and a visible frame. Every other slot gets the
     * translucent white filter, a hidden frame and the gray background.
     */
    private void setLayout() {
        LinearLayout contaner = findViewById(R.id.selected_pictures_container);
        for(int i = 0; i < contaner.getChildCount(); i++) {
            RelativeLayout column = (RelativeLayout)contaner.getChildAt(i);
            ImageView imageView = column.findViewById(R.id.selected_picture_image);
            ImageView frame = column.findViewById(R.id.selected_picture_frame);
            if(i == mCurrentIndex) {
                imageView.setColorFilter(null);
                frame.setVisibility(View.VISIBLE);
            } else {
                imageView.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.app_back_color_tr_white));
                frame.setVisibility(View.GONE);
                imageView.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color_gray_4));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Bitmap getBitmap(SelectedPicture pic) {
        Bitmap bitmap = null;
        if(pic.getMode() != SelectedPicture.Mode.ID) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            bitmap = BitmapFactory.decodeFile(AppUtil.getSaveMaterialThumbnailFilePath(getContext(), pic.getMaterialId()).getPath(), options);
            return bitmap;
        }
        if(!ImageUtil.isValidSizePicture(getContext(), pic.getId())) {
            return null;
        }
        ContentResolver resolver = getContext().getContentResolver();
        bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, pic.getId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
        if(CommonUtils.isNull(bitmap)) {
            return null;
        }
        // Images whose EXIF orientation is normal skip the degree lookup. Otherwise getExifDegree
        // gives the angle, for example 90, and the thumbnail is redrawn through a matrix rotated
        // by it, which swaps its width and height.
        int degree = ImageUtil.getExifRotate(getContext(), pic.getId());
        if(degree == ExifInterface.ORIENTATION_NORMAL) {
            return bitmap;
        }
        degree = ImageUtil.getExifDegree(getContext(), pic.getId());
        if(degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap orientationBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // If the rotated copy can't be created, the unrotated thumbnail is returned rather than
        // null.
        if(CommonUtils.isNull(orientationBitmap)) {
            return bitmap;
        }
        return orientationBitmap;
    }

    public final void setOnPicViewListener(OnPicViewListener listener) {
        mListener = listener;
    }

    public interface OnPicViewListener {
        void onPicImage(int index);

        void onPicDeleted(int index);
    }
}
