/*
 * Lists photo album buckets, each row showing the bucket's name, its formatted photo count and a
 * thumbnail loaded asynchronously by its icon id. The buckets come from a LinkedHashMap; the
 * constructor copies the map's keys into an array once, and getItem turns a list position into a
 * key and then into a bucket. getView reuses row views through a ViewHolder kept in the view tag.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashMap;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.vo.Bucket;

public class MyAlbumDirectoryListAdapter extends BaseAdapter
{
    /**
     * マップ.
     */
    private LinkedHashMap<String, Bucket> mMap;

    /**
     * Snapshot of the map's keys taken in the constructor; index i holds the i-th key in the map's
     * insertion order, which is how positions reach entries.
     */
    private String[] mIds;

    /**
     * コンテキスト.
     */
    private Context mContext;

    /**
     * インフレータ.
     */
    private LayoutInflater mInflater;

    /**
     * BitmpaFactoryオプション.
     */
    private BitmapFactory.Options mOption;

    /**
     * コンストラクタ.
     *
     * @param   context     {@link Context}
     * @param   resId
     * @param   map        {@link LinkedHashMap} 表示アイテム一覧
     */
    public MyAlbumDirectoryListAdapter(Context context,
                                       int resId,
                                       LinkedHashMap<String, Bucket> map)
    {
        mContext = context;
        mMap = map;
        // Sizing the array to the map lets toArray fill it in place rather than allocate a new
        // one.
        mIds = mMap.keySet().toArray(new String[mMap.size()]);

        mOption = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha, which is enough for
        // opaque thumbnails.
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;

        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return;
    }

    /**
     * アルバム一覧のViewHolder.
     *
     */
    public static class ViewHolder
    {
        /**
         * 名前.
         */
        public TextView name = null;

        /**
         * 数.
         */
        public TextView count = null;

        /**
         * アイコン.
         */
        public ImageView icon = null;
    }

    /**
     * After binding the name and count, the icon is loaded with no placeholder and no
     * unusable-bitmap listener, so nothing is reported when a thumbnail cannot be decoded.
     */
    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        // ViewHolder
        ViewHolder holder = new ViewHolder();

        // 新規作成
        if (view == null)
        {
            view = mInflater.inflate(R.layout.fragment_albums_list_item,
                                     new FrameLayout(mContext));

            holder.name = (TextView)view
                    .findViewById(R.id.fragment_albums_list_item_label);

            holder.count = (TextView)view
                    .findViewById(R.id.fragment_albums_list_item_photo_count);

            holder.icon = (ImageView)view
                    .findViewById(R.id.fragment_albums_list_item_thumbnail);

            view.setTag(holder);
        }
        else
        {
            holder = ((ViewHolder)view.getTag());
        }

        // Goes through getItem so the lookup uses the key snapshot rather than walking the map.
        Bucket bucket = getItem(position);

        // 名前
        holder.name.setText(bucket.getBucketName());

        // 数
        holder.count.setText(mContext.getString(R.string.S3224,
                String.valueOf(bucket.getCount())));

        // アイコン
        setIcon(holder.icon, bucket.getIconId());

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
                null,
                mOption,
                null);
        return;
    }

    @Override
    public final int getCount()
    {
        // The count comes from the live map, while getItem relies on mIds, so both only stay in
        // step while the map has the same keys it had at construction.
        return mMap.size();
    }

    @Override
    public final Bucket getItem(int position)
    {
        // For a map built as "a" then "b", position 1 gives mIds[1] = "b" and returns that key's
        // Bucket.
        return mMap.get(mIds[position]);
    }

    @Override
    public final long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable if the order of rows changes.
        return position;
    }

}
