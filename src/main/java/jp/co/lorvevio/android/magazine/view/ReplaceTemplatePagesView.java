/*
 * Builds a horizontal strip of template page thumbnails in one container: single-page columns from
 * setPages, one title column from setSpreadTitle, and two-page spread columns from setSpreadPages.
 * Selection is kept as a page number (mSelectedPageNo) and as a left/right pair of page numbers
 * (mSelectedSpreadPageNo). pageSelected and pagesSelected turn those numbers into container
 * positions and recolor the bars under the old and new columns. These positions assume the order:
 * single columns, then the title column, then spread columns. Thumbnails load asynchronously over
 * a shared placeholder bitmap sized from the first page, and clear removes all columns and scrolls
 * back to the start.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class ReplaceTemplatePagesView extends RelativeLayout {

    private OnSelectedReplacePageListener mListener;
    /**
     * Single-page entries in container order; a page's list position equals its column position.
     */
    private List<ReplaceTemplatePicture> mList;
    /**
     * Spread entries, each a list whose items 0 and 1 are the left and right page.
     */
    private List<List<ReplaceTemplatePicture>> mLists;
    private int mSelectedPageNo;
    /**
     * Left and right page numbers of the selected spread, or empty after a single page is
     * selected.
     */
    private List<Integer> mSelectedSpreadPageNo;
    private TemplateData.Rotation mRotation;
    /**
     * Shown while thumbnails load. It is created once from the first page's size and reused by
     * later setPages and setSpreadPages calls, even after clear.
     */
    private Bitmap mPlaceHolder;

    public ReplaceTemplatePagesView(Context context) {
        super(context);
        initView();
    }

    public ReplaceTemplatePagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    public ReplaceTemplatePagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.selected_pictures_area, this);
    }

    /**
     * The list, selection and rotation are stored before the empty check, so later index lookups
     * see the new list even when no column is added. Columns are appended, so the strip is rebuilt
     * by calling clear first. Each page's bitmap gets the rotation before its column starts
     * loading.
     */
    public final void setPages(List<ReplaceTemplatePicture> list, int selectedPageNo , TemplateData.Rotation rotation) throws AppException {
        mList = list;
        mSelectedPageNo = selectedPageNo;
        mRotation = rotation;
        if(CommonUtils.isNull(mList) || mList.isEmpty()) {
            return;
        }
        if(CommonUtils.isNull(mPlaceHolder)) {
            int[] size = getColumnSize(mList.get(0));
            mPlaceHolder = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_4444);
        }
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        for (int i = 0; i < mList.size(); i++) {
            ReplaceTemplatePicture replaceTemplatePicture = mList.get(i);
            replaceTemplatePicture.getBitmap().setRotation(mRotation);
            LinearLayout column = (LinearLayout) getColumn(replaceTemplatePicture, i);
            if (!CommonUtils.isNull(column)) {
                container.addView(column);
            }
        }
    }

    /**
     * Adds only the position-0 title column, whose inner title container getSpreadTitle makes
     * visible.
     */
    public final void setSpreadTitle(List<List<ReplaceTemplatePicture>> lists) {
        mLists = lists;
        if(CommonUtils.isNull(mLists) || mLists.isEmpty()) {
            return;
        }
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        LinearLayout column = (LinearLayout) getSpreadTitle(0);
        container.addView(column);
    }

    /**
     * Each inner list needs at least two entries, since items 0 and 1 are read without a check.
     * When isSpreadArea is false, no spread bar starts highlighted and selectedSpreadPageNo is not
     * read by the columns.
     */
    public final void setSpreadPages(List<List<ReplaceTemplatePicture>> lists, List<Integer> selectedSpreadPageNo , TemplateData.Rotation rotation, boolean isSpreadArea) throws AppException {
        mLists = lists;
        mSelectedSpreadPageNo = selectedSpreadPageNo;
        mRotation = rotation;
        if(CommonUtils.isNull(mLists) || mLists.isEmpty()) {
            return;
        }
        if(CommonUtils.isNull(mPlaceHolder)) {
            int[] size = getColumnsSize(mLists.get(0).get(0));
            mPlaceHolder = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_4444);
        }
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        for(int i = 0; i < mLists.size(); i++) {
            List<ReplaceTemplatePicture> list = mLists.get(i);
            list.get(0).getBitmap().setRotation(mRotation);
            list.get(1).getBitmap().setRotation(mRotation);
            LinearLayout column = (LinearLayout) getSpreadColumn(list, i, isSpreadArea);
            if(!CommonUtils.isNull(column)) {
                container.addView(column);
            }
        }
    }
    /**
     * Moves the highlight bar from the old single-page column to the new one and clears the spread
     * selection. Clicking the already selected column while no spread is selected returns without
     * notifying the listener.
     */
    public final void pageSelected(int index, ReplaceTemplatePicture pic) {
        // spreadCurrent is the selected spread's position plus the count of single columns; 0
        // means no spread is selected.
        int current = getIndex(mSelectedPageNo);
        int spreadCurrent = 0;
        if(!CommonUtils.isNull(mSelectedSpreadPageNo) && mSelectedSpreadPageNo.size() != 0) {
            spreadCurrent = getSpreadIndex(mSelectedSpreadPageNo.get(0), true);
            spreadCurrent += mList.size();
        }
        if(current == index && spreadCurrent == 0) {
            return;
        }
        mSelectedPageNo = pic.getPageNo();
        mSelectedSpreadPageNo = new ArrayList<>();

        LinearLayout container = (LinearLayout)this.findViewById(R.id.selected_pictures_container);
        LinearLayout oldColumn = (LinearLayout)container.getChildAt(current);
        LinearLayout newColumn = (LinearLayout)container.getChildAt(index);
        TextView tvOld = oldColumn.findViewById(R.id.replace_template_pages_item_bar);
        TextView tvNew = newColumn.findViewById(R.id.replace_template_pages_item_bar);
        tvOld.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color));
        tvNew.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_main_color));

        if(spreadCurrent != 0) {
            // The +1 skips the title column. For example, with 3 single pages and the selected
            // spread at position 1, spreadCurrent is 4 and the old spread bar is child 5.
            LinearLayout spreadOldColumn = (LinearLayout) container.getChildAt(spreadCurrent +1);
            TextView tvSpreadOld = spreadOldColumn.findViewById(R.id.replace_template_pages_spread_item_bar);
            tvSpreadOld.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color));
        }
        // The listener is called without a null check, so setOnSelectedReplacePageListener must
        // run before any column is tapped.
        mListener.onSelectedPage(index, pic, false);
    }

    /**
     * Clears the bars of the previously selected spread and single page, highlights the tapped
     * spread, and stores its page pair as the new selection. There is no early return, so tapping
     * the selected spread repeats the recolor and the callback. mSelectedSpreadPageNo must be
     * non-null here, and mSelectedPageNo is kept.
     */
    public final void pagesSelected(int index, ReplaceTemplatePicture _leftPic, ReplaceTemplatePicture _rightPic) {
        int _leftIndex = 0;
        int _rightIndex = 0;
        // With no earlier spread selection, both page numbers stay 0. getSpreadIndex returns 0
        // when nothing matches, so the first spread's bar is the one cleared.
        if(mSelectedSpreadPageNo.size() != 0) {
            _leftIndex = mSelectedSpreadPageNo.get(0);
            _rightIndex = mSelectedSpreadPageNo.get(1);
        }
        int oldLeftIndex = getSpreadIndex(_leftIndex, true);
        int oldRightIndex = getSpreadIndex(_rightIndex, false);
        int leftIndex = 0; // for title index
        // mSelectedPageNo 0 counts as no single selection and leaves leftIndex at 0.
        if(mSelectedPageNo != 0) {
            leftIndex = getIndex(mSelectedPageNo);
        }
        mSelectedSpreadPageNo = new ArrayList<>();
        mSelectedSpreadPageNo.add(_leftPic.getPageNo());
        mSelectedSpreadPageNo.add(_rightPic.getPageNo());

        LinearLayout container = (LinearLayout)this.findViewById(R.id.selected_pictures_container);
        LinearLayout oldTitleLayout = (LinearLayout)container.getChildAt(leftIndex);
        TextView tvOldTitle;
        // When single-page columns exist, that page's bar is cleared and the spread indexes are
        // shifted past them. The shifted index is also what the listener receives.
        if(!CommonUtils.isNull(mList)) {
            tvOldTitle = oldTitleLayout.findViewById(R.id.replace_template_pages_item_bar);
            tvOldTitle.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color));

            oldLeftIndex += mList.size();
            oldRightIndex += mList.size();
            index += mList.size();
        }

        // The +1 skips the title column. For example, with 3 single pages, tapping spread 1
        // highlights child 3 + 1 + 1 = 5.
        LinearLayout oldSpreadLayout = (LinearLayout)container.getChildAt(oldLeftIndex +1 );
        LinearLayout newSpreadLayout = (LinearLayout)container.getChildAt(index +1 );
        TextView tvOldSpread = oldSpreadLayout.findViewById(R.id.replace_template_pages_spread_item_bar);
        TextView tvNewSpread = newSpreadLayout.findViewById(R.id.replace_template_pages_spread_item_bar);
        tvOldSpread.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color));
        tvNewSpread.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_main_color));

        mListener.onSelectedPages(index, _leftPic, _rightPic, true);
    }

    public final void clear() {
        // Remove All View
        HorizontalScrollView sv = (HorizontalScrollView)this.findViewById(R.id.selected_pictures_scroll);
        // Scrolling back first makes a rebuilt strip start at its left edge. mList, mLists and the
        // selection fields are kept.
        sv.scrollTo(0, 0);
        LinearLayout container = this.findViewById(R.id.selected_pictures_container);
        container.removeAllViews();
    }

    /**
     * Returns the list position of the page with this number, or 0 when none matches, so an
     * unknown number acts as the first column.
     */
    private int getIndex(int no) {
        int index = 0;
        for (int i = 0; i < mList.size(); i++) {
            ReplaceTemplatePicture pic = mList.get(i);
            if(pic.getPageNo() == no) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Matches the number against the left page (item 0) or the right page (item 1) of each spread
     * and returns that spread's position, or 0 when none matches.
     */
    private int getSpreadIndex(int no, boolean left) {
        int index = 0;
        int pos = 0;
        if(!left) {
            pos = 1;
        }
        for (int i = 0; i < mLists.size(); i++) {
            List<ReplaceTemplatePicture> list = mLists.get(i);
            if(list.get(pos).getPageNo() == no) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns {width, height} for the placeholder. The width is the item image view's layout
     * width, and the height keeps the aspect of rect.right and rect.bottom from ImageUtil's size
     * lookup. For example, a layout width of 100 and a 400 x 300 rect give {100, 75}. When rotated
     * the ratio flips, giving {100, 133} by integer division.
     */
    private int[] getColumnSize(ReplaceTemplatePicture replaceTemplatePicture) throws AppException{
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = new LinearLayout(this.getContext());
        LinearLayout column = (LinearLayout)inflater.inflate(R.layout.replace_template_pages_item, container);
        ImageView img = column.findViewById(R.id.replace_template_pages_item_img);
        int width = img.getLayoutParams().width;
        int height = 0;
        String path = replaceTemplatePicture.getBitmap().getPath();
        Rect rect = ImageUtil.getUnobfuscatedBitmapSize(new File(path), getContext());
        height = rect.right;
        width = rect.bottom;
        if(mRotation == TemplateData.Rotation.ROTATED) {
            width = height * img.getLayoutParams().width / width;
            height = img.getLayoutParams().width;
        } else {
            width = width * img.getLayoutParams().width / height;
            height = img.getLayoutParams().width;
        }
        return new int[]{height , width};
    }

    /**
     * Same calculation as getColumnSize, but the width comes from the left image view of the
     * spread layout, so the placeholder matches one half of a spread.
     */
    private int[] getColumnsSize(ReplaceTemplatePicture replaceTemplatePicture) throws AppException{
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = new LinearLayout(this.getContext());
        LinearLayout column = (LinearLayout)inflater.inflate(R.layout.replace_template_pages_spread_item, container);
        ImageView img = column.findViewById(R.id.replace_template_pages_spread_item_img_left);
        int imgSize = img.getLayoutParams().width;
        int height = 0;
        String path = replaceTemplatePicture.getBitmap().getPath();
        Rect rect = ImageUtil.getUnobfuscatedBitmapSize(new File(path), getContext());
        height = rect.right;
        imgSize =  rect.bottom;
        if(mRotation == TemplateData.Rotation.ROTATED) {
            imgSize = height * img.getLayoutParams().width / imgSize;
            height = img.getLayoutParams().width;
        } else {
            imgSize = imgSize * img.getLayoutParams().width / height;
            height = img.getLayoutParams().width;
        }
        return new int[]{height , imgSize};
    }
    /**
     * Inflating into a new LinearLayout returns that wrapper, which gets the tag and goes into the
     * container. The label shows only for default pages. The bar starts highlighted only when the
     * page number equals mSelectedPageNo, and tapping the image calls pageSelected with this
     * column's position.
     */
    private View getColumn(final ReplaceTemplatePicture pic, final int index) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = new LinearLayout(this.getContext());
        LinearLayout column = (LinearLayout) inflater.inflate(R.layout.replace_template_pages_item, container);
        column.setTag(pic);
        ImageView img = column.findViewById(R.id.replace_template_pages_item_img);
        TextView tvPics = column.findViewById(R.id.replace_template_pages_item_pics_count);
        TextView tvTitle = column.findViewById(R.id.replace_template_pages_item_label);
        TextView tvBar = column.findViewById(R.id.replace_template_pages_item_bar);
        // S5108 is filled with the page's picture count, while spread columns always pass 1.
        tvPics.setText(this.getContext().getString(R.string.S5108, String.valueOf(pic.getPicsCount())));
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(this.getContext(), pic.getBitmap(), img, mPlaceHolder);
        tvTitle.setVisibility(View.INVISIBLE);
        tvBar.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color));
        if (pic.isDefault()) {
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (pic.getPageNo() == mSelectedPageNo){
            tvBar.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_main_color));
        }
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pageSelected(index, pic);
            }
        });
        return column;
    }

    /**
     * Only index 0 shows the title container; any other index returns the column with it hidden.
     */
    private View getSpreadTitle(int index) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = new LinearLayout(this.getContext());
        LinearLayout column = (LinearLayout)inflater.inflate(R.layout.replace_template_pages_spread_title, container);
        View v = column.findViewById(R.id.replace_template_pages_spread_title_container);
        if(index == 0) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
        return column;
    }

    /**
     * The whole two-image area is the tap target, and pagesSelected receives the spread's position
     * within mLists, not within the container.
     */
    private View getSpreadColumn(final List<ReplaceTemplatePicture> list, final int index, final boolean mIsSpreadArea) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = new LinearLayout(this.getContext());
        LinearLayout column = (LinearLayout)inflater.inflate(R.layout.replace_template_pages_spread_item, container);
        column.setTag(list);
        final ReplaceTemplatePicture leftPic = list.get(0);
        final ReplaceTemplatePicture rightPic = list.get(1);
        View container2 = column.findViewById(R.id.replace_template_pages_spread_item_img);
        ImageView imgLeft = column.findViewById(R.id.replace_template_pages_spread_item_img_left);
        ImageView imgRight = column.findViewById(R.id.replace_template_pages_spread_item_img_right);
        TextView tvPics = column.findViewById(R.id.replace_template_pages_spread_item_pics_count);
        TextView tvBar = column.findViewById(R.id.replace_template_pages_spread_item_bar);
        tvPics.setText(this.getContext().getString(R.string.S5108, String.valueOf(1)));
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(this.getContext(), leftPic.getBitmap(), imgLeft, mPlaceHolder);
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(this.getContext(), rightPic.getBitmap(), imgRight, mPlaceHolder);

        tvBar.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_back_color));
        // The stored Integer page numbers are unboxed for the comparison, so they match by value.
        if (mIsSpreadArea && leftPic.getPageNo() == mSelectedSpreadPageNo.get(0) &&
                rightPic.getPageNo() == mSelectedSpreadPageNo.get(1)){
            tvBar.setBackgroundColor(ContextCompat.getColor(this.getContext(), R.color.app_main_color));
        }
        container2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pagesSelected(index, leftPic, rightPic);
            }
        });
        return column;
    }

    public final void setOnSelectedReplacePageListener(OnSelectedReplacePageListener listener) {
        mListener = listener;
    }

    public interface OnSelectedReplacePageListener {
        void onSelectedPage(int index, ReplaceTemplatePicture pic, boolean isSpreadArea);

        void onSelectedPages(int index, ReplaceTemplatePicture _leftPic, ReplaceTemplatePicture _rightPic, boolean isSpreadArea);
    }

    /**
     * Holds one page's number, its thumbnail source, the picture count shown in its column, and
     * whether it shows the default label. The page number and bitmap are fixed after construction.
     */
    public static class ReplaceTemplatePicture {
        private final int mPageNo;
        private final UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap mBitmap;
        private int mPicsCount;
        private boolean mIsDefault;

        public ReplaceTemplatePicture(int pageNo, UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap bitmap, int picsCount, boolean isDefault) {
            mPageNo = pageNo;
            mBitmap = bitmap;
            mPicsCount = picsCount;
            mIsDefault = isDefault;
        }
        public final int getPageNo() {
            return mPageNo;
        }

        public final UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap getBitmap() {
            return mBitmap;
        }
        public final int getPicsCount() {
            return mPicsCount;
        }

        public final boolean isDefault() {
            return mIsDefault;
        }
    }
}
