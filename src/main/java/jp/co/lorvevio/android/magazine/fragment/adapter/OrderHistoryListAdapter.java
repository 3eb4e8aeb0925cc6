/*
 * Lists past orders, one row each with order time, trade id, receiver name, formatted total and a
 * status label. getView recycles rows through a private ViewHolder kept in the view tag and sets
 * every field on each bind, using "-" when the date or trade id is null. Cancelled orders get a
 * gray background and a different status text color. getName wraps the receiver's name in the
 * S2902 format when the receiving country's domestic flag is 0.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;

/**
 * 発注履歴の一覧アダプタ.
 *
 */
public class OrderHistoryListAdapter extends ArrayAdapter<OrderInfo>
{
    private static final Logger LOGGER = Logger.getLogger(OrderHistoryListAdapter.class, false);
    
    /**
     * コンテキスト.
     */
    private Context mContext;

    /**
     * リスト.
     */
    private List<OrderInfo> mList;

    /**
     * インフレータ.
     */
    private LayoutInflater mInflater;

    /**
     * ViewのHolder.
     */
    private static class ViewHolder
    {
        /**
         * 背景のカラム.
         */
        private View columnContainer = null;
        
        /**
         * 発注時間.
         */
        private TextView orderTime = null;

        /**
         * オーダーID.
         */
        private TextView orderID = null;

        /**
         * 名前.
         */
        private TextView name = null;

        /**
         * 価格.
         */
        private TextView price = null;

        /**
         * ステータス.
         */
        private TextView status = null;

        /**
         * コンストラクタ.
         */
        private ViewHolder()
        {
            return;
        }
    }

    /**
     * コンストラクタ.
     *
     * @param context
     * @param resId
     * @param list
     */
    public OrderHistoryListAdapter(Context context, int resId, List<OrderInfo> list)
    {
        // The same list is kept in mList, so getView reads positions from the list ArrayAdapter
        // counts.
        super(context, resId, list);
        mContext = context;
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        return;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup parent)
    {
        ViewHolder holder = new ViewHolder();

        // 新規作成
        if (view == null)
        {
            // With a non-null root, inflate attaches the layout to this new FrameLayout and
            // returns the FrameLayout, which becomes the row.
            view = mInflater.inflate(R.layout.order_history_list_item,
                                     new FrameLayout(mContext));

            holder.columnContainer = view.findViewById(R.id.order_history_list_item_container);
            holder.orderTime = (TextView)view.findViewById(R.id.order_history_list_item_time);
            holder.orderID = (TextView)view
                    .findViewById(R.id.order_history_list_item_id);
            holder.name = (TextView)view
                    .findViewById(R.id.order_history_list_item_addressee_name);
            holder.price = (TextView)view
                    .findViewById(R.id.order_history_list_item_price);
            holder.status = (TextView)view
                    .findViewById(R.id.order_history_list_item_status);
            view.setTag(holder);
        }
        else
        {
            holder = ((ViewHolder)view.getTag());
        }

        // The order date, account, status, receiver address and receiver country of this OrderInfo
        // are all read below.
        OrderInfo info = mList.get(position);

        if (CommonUtils.isNull(info.getOrderedDate()))
        {
            // A dash is written rather than leaving the text alone, so a recycled row never shows
            // the previous order's time.
            holder.orderTime.setText("-");
        }
        else
        {
            // The date pattern comes from a string resource, so its text can differ by locale.
            holder.orderTime.setText(AsunaroDateUtis
                    .getLocalFormattedDateString(
                            info.getOrderedDate(),
                            mContext.getString(R.string.order_history_browse_date_format)));
        }

        if (CommonUtils.isNull(info.getTradeId()))
        {
            // Same as the time: a null trade id shows "-" so a recycled row does not keep an old
            // id.
            holder.orderID.setText("-");
        }
        else
        {
            holder.orderID.setText(info.getTradeId());
        }
        holder.name.setText(getName(info));
        // NumberFormat.getInstance uses the default locale, so a total of 12345 is shown as
        // "12,345" in locales that group by comma before going into S2950.
        holder.price.setText(mContext.getString(R.string.S2950,
                NumberFormat.getInstance().format(info.getOrderAccount().getTotal())));
        // The status supplies a string resource id, so this calls the resource overload of
        // setText.
        holder.status.setText(info.getOrderStatus().getLabelId());

        int backColorId;
        int textColorId;
        // Both colors are chosen on every bind, so a recycled row that last showed a cancelled
        // order goes back to the normal colors.
        if (MagOrderSettings.OrderStatus.CANCELLED == info.getOrderStatus())
        {
            backColorId = R.color.app_back_color_gray_2;
            textColorId = R.color.app_text_color_main;
        }
        else
        {
            backColorId = R.color.app_back_color;
            textColorId = R.color.app_text_color_mags;
        }
        holder.status.setTextColor(ContextCompat.getColor(mContext, textColorId));

        holder.columnContainer.setBackgroundColor(
                ContextCompat.getColor(mContext, backColorId));

        return view;
    }

    /**
     * 表示用の宛先名を取得する.
     *
     * @param info {@link OrderInfo}
     * @return 宛先名
     */
    private String getName(OrderInfo info)
    {
        String name = info.getReceiverAddress().getName();

        // 国内フラグが0の場合はS2902の書式で表示
        if (getDomesticFlag(info) == 0)
        {
            // For example, a receiver named Taro in a country whose domestic flag is 0 is shown
            // through S2902 with "Taro" as the argument; any other flag shows the name as stored.
            name = mContext.getResources().getString(R.string.S2902, name);
        }

        return name;
    }

    /**
     * 受取国の国内フラグを取得する.
     *
     * @param info {@link OrderInfo}
     * @return 国内フラグ
     */
    private int getDomesticFlag(OrderInfo info)
    {
        // The flag comes from the order's receiver country, not from the address.
        return info.getReceiverCountry().getDomesticFlag();
    }

    @Override
    public final boolean isEnabled(int position)
    {
        // True for every position, so whole rows can be clicked and selected, unlike the category
        // list, which disables its rows.
        return true;
    }
}
