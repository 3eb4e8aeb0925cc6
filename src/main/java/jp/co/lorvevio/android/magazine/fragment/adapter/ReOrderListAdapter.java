/*
 * Fills a list of earlier orders, one row per ReOrderInfo, with a cover image, a cancelled marker,
 * the order date, a label and the displayed print id. getView inflates a row once, caches its
 * child views in a ViewHolder stored as the tag, and refills them for each position. getCover then
 * picks the image source: a cover saved on disk under the history cover directory and named by
 * print book id is decoded through FilePathBitmapWorkerTask, otherwise the remote URL is fetched
 * through the Volley ImageLoader. The loader, placeholder bitmap and decode options are static, so
 * all instances share them.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.http.volley.ImageLoaderFactory;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.ReOrderInfo;

public class ReOrderListAdapter extends ArrayAdapter<ReOrderInfo> {

    private LayoutInflater mInflater = null;
    private Context mContext = null;
    private List<ReOrderInfo> mList = null;
    /**
     * These three static fields are shared by every instance, and the constructor reassigns all of
     * them. The adapter built most recently therefore decides which loader, placeholder and
     * options are used.
     */
    private static ImageLoader sImageLoader;
    private static Bitmap sPlaceHolder;
    private static BitmapFactory.Options sOptions;

    public ReOrderListAdapter(Context context, int resource, List<ReOrderInfo> objects) {
        super(context, resource, objects);
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = objects;
        sImageLoader = ImageLoaderFactory.defaultImageLoader(mContext);
        sPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preparation_cover);
        sOptions = new BitmapFactory.Options();
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        ViewHolder h = new ViewHolder();
        if (convertView == null) {
            // inflate with a non-null root attaches the item to that root and returns the root.
            // The view here is therefore a new FrameLayout wrapping the item, and the tag and
            // background colour are set on that wrapper.
            view = mInflater.inflate(R.layout.re_order_list_item, new FrameLayout(mContext));
            h.img = (ImageView)view.findViewById(R.id.re_order_list_item_img);
            h.cancelled = (TextView)view.findViewById(R.id.re_order_list_item_cancelled);
            h.orderDate = (TextView)view.findViewById(R.id.re_order_list_item_order_date);
            h.label = (TextView)view.findViewById(R.id.re_order_list_item_label);
            h.printId = (TextView)view.findViewById(R.id.re_order_list_item_print_id);
            view.setTag(h);
        } else {
            h = (ViewHolder)view.getTag();
        }
        ReOrderInfo info = mList.get(position);

        getCover(h.img, info.getCoverUrl(), info.getPrintBookId());
        // Only payment status 8 gets the normal background with the cancelled text hidden. Every
        // other status greys the row and shows the cancelled text.
        if (info.getPaymentStatus() == 8) {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.app_back_color));
            h.cancelled.setVisibility(View.GONE);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.app_back_color_gray_2));
            h.cancelled.setVisibility(View.VISIBLE);
        }
        // A null order date shows "-". Otherwise the date is formatted with the pattern held in
        // the order_history_browse_date_format string.
        if (CommonUtils.isNull(info.getOrderedDate())) {
            h.orderDate.setText("-");
        } else {
            h.orderDate.setText(
                    AsunaroDateUtis.getLocalFormattedDateString(info.getOrderedDate(),
                            mContext.getString(R.string.order_history_browse_date_format)));
        }
        if (CommonUtils.isEmpty(info.getLabel())) {
            h.label.setText("-");
        } else {
            h.label.setText(info.getLabel());
        }
        if (CommonUtils.isEmpty(info.getDisplayPrintBookId())) {
            h.printId.setText("-");
        } else {
            h.printId.setText(info.getDisplayPrintBookId());
        }
        return view;
    }

    private void getCover (final ImageView imageView, String uri, String printBookId) {
        // The local cover path is the history cover directory, a slash, and the print book id; for
        // example, directory D and id 123 give D/123.
        String path = OrderUtil.getSaveHistoryCoverDirPath(getContext()).getPath()
                + "/" + printBookId;

        if (checkFile(path)) {
            FilePathBitmapWorkerTask.loadBitmapAsync(getContext(), path, imageView,
                    sPlaceHolder, sOptions);
        } else {
            // With no URL the placeholder is shown.
            if (CommonUtils.isEmpty(uri)) {
                imageView.setImageResource(R.drawable.preparation_cover);
                return;
            }

            ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageView,
                    R.drawable.preparation_cover, R.drawable.preparation_cover);
            // The requested size is the view's current width and height. Before layout these are
            // 0, which Volley treats as no size limit. The placeholder drawable serves as both the
            // loading image and the error image.
            sImageLoader.get(uri, listener, imageView.getWidth(), imageView.getHeight());
        }

    }

    /**
     * Returns true only for an existing regular file. An empty path, or a directory with that
     * name, falls through to the URL branch.
     */
    private boolean checkFile(final String iPath) {
        if (CommonUtils.isEmpty(iPath)) {
            return false;
        }
        File file = new File(iPath);
        return file.exists() && file.isFile();

    }

    private static class ViewHolder {
        private ImageView img = null;
        private TextView cancelled = null;
        private TextView orderDate = null;
        private TextView label = null;
        private TextView printId = null;
    }
}
