/*
 * Loads numbered page images from a directory, optionally scales and rotates each one, and shows
 * them as a vertical list with an optional footer button and an optional full-size zoom view.
 * newInstance checks the directory and packs all settings into the arguments. onActivityCreated
 * unpacks them, hides the expand and guide panels, and adds the footer. It then decodes every page
 * up front through getBitmaps and hands the bitmaps to PreviewListAdapter. When zoom is enabled,
 * tapping a list item opens the expand panel with a PhotoView, and mIsPhotoView records that state
 * so the host can query it with isPhotoView and close it with closePhotoView. Load errors and
 * footer taps go to the PageImagePreviewListener captured in onAttach.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.PreviewListAdapter;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

public class PageImagePreviewFragment extends Fragment implements PreviewListAdapter.PreviewListAdapterListener {
    private String mDir;
    /**
     * Rotation passed to ImageUtil.reduceAndRotate; a rotation of 0 together with a reduction of
     * 1.0 means pages are used exactly as decoded.
     */
    private int mRotate;
    private float mReduction;
    /**
     * Set from the arguments; controls whether tapping a list item may open the zoom view.
     */
    private boolean mShowPhotoView;
    /**
     * True while the expand panel is showing; onClickPreviewItem sets it and closePhotoView clears
     * it.
     */
    private boolean mIsPhotoView;
    private PageImagePreviewListener mListener;

    private static final String ARG_THUMB_DIR = "arg_thumb_dir";
    private static final String ARG_ROTATE = "arg_rotate";
    private static final String ARG_REDUCTION = "arg_reduction";
    private static final String ARG_SHOW_FOOTER = "arg_show_footer";
    private static final String ARG_FOOTER_LABEL = "arg_footer_label";
    private static final String ARG_SHOW_PHOTOVIEW = "arg_show_photoview";

    public interface PageImagePreviewListener {
        void onPageImagePreviewException(int messageId, BaseAppException se, boolean fatal);
        void onClickFooterButton();
    }

    /**
     * onActivityCreated replaces these defaults with the argument values, which fall back to the
     * same 0 and 1.0.
     */
    public PageImagePreviewFragment() {
        mIsPhotoView = false;
        mRotate = 0;
        mReduction = 1.0F;
    }

    public static PageImagePreviewFragment newInstance(String thumbDir, int rotate, float reduction, boolean showFooter, String footerLabel, boolean showPhotoView) {
        // The directory is required: any value that CommonUtils.isEmpty rejects throws here, so
        // the fragment never starts without one.
        if (CommonUtils.isEmpty(thumbDir)) {
            throw new IllegalArgumentException("argument " + ARG_THUMB_DIR + " must not be null");
        } else {
            PageImagePreviewFragment fragment = new PageImagePreviewFragment();
            Bundle args = new Bundle();
            args.putString(ARG_THUMB_DIR, thumbDir);
            args.putInt(ARG_ROTATE, rotate);
            args.putFloat(ARG_REDUCTION, reduction);
            args.putBoolean(ARG_SHOW_FOOTER, showFooter);
            // The label is stored only when non-empty; onActivityCreated reads it with "" as the
            // default, so an omitted label gives a blank button.
            if (!CommonUtils.isEmpty(footerLabel)) {
                args.putString(ARG_FOOTER_LABEL, footerLabel);
            }

            args.putBoolean(ARG_SHOW_PHOTOVIEW, showPhotoView);
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.print_preview, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.mDir = this.getArguments().getString(ARG_THUMB_DIR);
        this.mRotate = this.getArguments().getInt(ARG_ROTATE, 0);
        this.mReduction = this.getArguments().getFloat(ARG_REDUCTION, 1.0F);
        this.mShowPhotoView = this.getArguments().getBoolean(ARG_SHOW_PHOTOVIEW);
        // The footer flag is read here, and the expand and guide panels start hidden; only
        // onClickPreviewItem later shows the expand panel.
        boolean showFooter = this.getArguments().getBoolean(ARG_SHOW_FOOTER);
        (this.getView().findViewById(R.id.print_preview_expand_container)).setVisibility(View.GONE);
        (this.getView().findViewById(R.id.print_preview_guide_container)).setVisibility(View.GONE);
        ListView listView = this.getView().findViewById(R.id.print_preview_listview_list);
        if (showFooter) {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService("layout_inflater");
            // Inflating with a non-null root attaches the layout to a new FrameLayout and returns
            // that FrameLayout, so footerView is the wrapper and the button is found inside it.
            View footerView = inflater.inflate(R.layout.footer_parts_textview, new FrameLayout(this.getContext()));
            Button footerButton = footerView.findViewById(R.id.footer_parts_txt);
            footerButton.setText(this.getArguments().getString(ARG_FOOTER_LABEL, ""));
            footerButton.setTextColor(ContextCompat.getColor(this.getContext(), R.color.app_text_color_white));
            footerButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_background_0));
            footerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PageImagePreviewFragment.this.mListener.onClickFooterButton();
                }
            });
            // The footer is added before the adapter is set, which older Android versions require
            // for ListView footers.
            listView.addFooterView(footerView);
        }

        List<Bitmap> data;

        // Every page is decoded here before the list is shown, so the number of bitmaps held
        // equals the page count.
        try {
            data = this.getBitmaps();
        } catch (AppException e) {
            // The error is reported as non-fatal with the ErrMsg string; returning skips
            // setAdapter, so the list stays without items.
            this.mListener.onPageImagePreviewException(R.string.ErrMsg, e, false);
            return;
        }

        PreviewListAdapter adapter = new PreviewListAdapter(this.getActivity().getApplicationContext(), 0, data, false);
        adapter.setPreviewListAdapterListener(this);
        listView.setAdapter(adapter);
    }

    /**
     * Counts the directory entries whose whole name parses as an int, then loads pages 0 to
     * count-1. For example, entries "0", "1", "2" and "thumb.jpg" give 3, which loads dir/0, dir/1
     * and dir/2. A null listing gives 0 pages and an empty list.
     */
    private List<Bitmap> getBitmaps() throws AppException {
        int pages = 0;
        File[] files = (new File(this.mDir)).listFiles();

        // Page images are stored as files named by their page number
        int i;
        for (i = 0; files != null && i < files.length; ++i) {
            File file = files[i];
            try {
                // Only whether the parse succeeds matters: the parsed value is discarded, and a
                // NumberFormatException simply skips the entry.
                Integer.parseInt(file.getName());
                ++pages;
            } catch (NumberFormatException e) {
                ;
            }
        }

        ArrayList<Bitmap> ret = new ArrayList<>();

        for (i = 0; i < pages; ++i) {
            ret.add(this.getPageBitmap(i, (BitmapFactory.Options) null));
        }

        return ret;
    }

    /**
     * Builds the path as dir + "/" + pageNo (for example, dir/4 for pageNo 4) and decodes it
     * through ImageUtil. reduceAndRotate is called only when the reduction differs from 1.0 or the
     * rotation differs from 0.
     */
    private Bitmap getPageBitmap(int pageNo, BitmapFactory.Options opts) throws AppException {
        Bitmap ret = null;
        String path = this.mDir + "/" + String.valueOf(pageNo);
        File file = new File(path);
        Bitmap b = ImageUtil.getUnobfuscatedBitmap(file, this.getContext(), opts);
        if (this.mReduction == 1.0F && this.mRotate == 0) {
            ret = b;
        } else {
            ret = ImageUtil.reduceAndRotate(b, this.mReduction, this.mRotate);
        }

        return ret;
    }

    /**
     * Adapter callback for a tap on row pos; the row's item is one of the Bitmaps from getBitmaps,
     * shown full size in the PhotoView.
     */
    public final void onClickPreviewItem(int pos) {
        if (!this.mShowPhotoView) {
            return;
        }
        ListView listView = (ListView) this.getView().findViewById(R.id.print_preview_listview_list);
        Bitmap bitmap = (Bitmap) listView.getAdapter().getItem(pos);
        this.getView().findViewById(R.id.print_preview_expand_container).setVisibility(View.VISIBLE);
        ((PhotoView) this.getView().findViewById(R.id.print_preview_expand_img)).setImageBitmap(bitmap);
        this.mIsPhotoView = true;
    }

    public final void onClickAlert(int which) {
    }

    public final boolean isPhotoView() {
        return this.mIsPhotoView;
    }

    /**
     * Hides the panel but leaves the bitmap in the PhotoView; the next tap replaces it.
     */
    public final void closePhotoView() {
        this.mIsPhotoView = false;
        this.getView().findViewById(R.id.print_preview_expand_container).setVisibility(View.GONE);
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PageImagePreviewListener to receive errors and footer taps;
        // otherwise attaching throws.
        if (context instanceof PageImagePreviewListener) {
            this.mListener = (PageImagePreviewListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement PageImagePreviewListener");
        }
    }

    public void onDetach() {
        super.onDetach();
        this.mListener = null;
    }
}
