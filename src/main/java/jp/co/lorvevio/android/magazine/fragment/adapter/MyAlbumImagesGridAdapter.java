/*
 * Shows a grid of images named by content provider ids, each cell loading its thumbnail
 * asynchronously over a gray placeholder. The adapter registers itself with the loader as the
 * callback for images that cannot be used, and it passes each such id on to a CantUseListener set
 * by the owner. Cell views are recycled through a ViewHolder kept in the view tag.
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

import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;

/**
 * Implementing the loader's callback lets one adapter receive failures from every cell instead of
 * building a callback per cell.
 */
public class MyAlbumImagesGridAdapter extends ArrayAdapter<Long>
                                      implements ContentsProviderIdBitmapWorkerTask.CantUseBitmapListener
{
    /**
     * コンテキスト.
     */
    private Context mContext;

    /**
     * リスナ.
     */
    private CantUseListener mListener;

    /**
     * インフレータ.
     */
    private LayoutInflater mInflater;

    /**
     * BitmpaFactoryオプション.
     */
    private BitmapFactory.Options mOption;

    /**
     * プレースホルダー.
     */
    private Bitmap mPlaceHolder;

    /**
     * コンストラクタ.
     * @param   context     {@link Context}
     * @param   resId
     * @param   list        {@link List} 表示アイテム一覧.
     */
    public MyAlbumImagesGridAdapter(Context context,
                                    int resId,
                                    List<Long> list)
    {
        super(context, resId, list);
        mContext = context;
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOption = new BitmapFactory.Options();
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;

        // Unlike a static field, this placeholder belongs to the instance, so each adapter keeps
        // its own decoded copy.
        mPlaceHolder = BitmapFactory
                .decodeResource(mContext.getResources(),
                        R.drawable.square_img_gray);

        return;
    }

    /**
     * 画像一覧のViewHolder.
     *
     */
    public static class ViewHolder
    {
        /**
         * アイコン.
         */
        public ImageView icon = null;
    }

    /**
     * A null view leads to inflating a new cell and caching its image view in the holder; a
     * recycled view reuses the tagged holder and only reloads the image.
     */
    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        // ViewHolder
        ViewHolder holder = new ViewHolder();

        // 新規作成
        if (view == null)
        {
            view = mInflater.inflate(R.layout.fragment_albums_grid_item,
                                     new FrameLayout(mContext));

            holder.icon = (ImageView)view
                    .findViewById(R.id.fragment_albums_grid_item_image);

            view.setTag(holder);
        }
        else
        {
            holder = ((ViewHolder)view.getTag());
        }

        // The boxed Long from the list is unboxed here, and setIcon passes this adapter to the
        // loader, so an unusable image arrives later through cantUseBitmap.
        long listId = getItem(position);

        // アイコン
        setIcon(holder.icon, listId);

        return view;
    }

    /**
     * アイコンセット.
     *
     * @param view
     * @param id
     */
    private void setIcon(ImageView view, long id)
    {
        // 画像
        ContentsProviderIdBitmapWorkerTask.loadBitmapAsync(
                mContext,
                id,
                view,
                mPlaceHolder,
                mOption,
                this);
        
        return;
    }

    @Override
    public final void cantUseBitmap(long id)
    {
        // The call is forwarded as is; setCantUseListener must have been called before any load
        // can report a failure.
        mListener.cantUse(id);
        return;
    }

    /**
     * リスナセット.
     *
     * @param listener
     */
    public final void setCantUseListener(CantUseListener listener)
    {
        mListener = listener;
        return;
    }

    /**
     * The owner receives the content provider id of each image the loader reports as unusable.
     */
    public interface CantUseListener
    {
        /**
         * 画像が使えない.
         *
         * @param id
         */
        public void cantUse(long id);
    }
}
