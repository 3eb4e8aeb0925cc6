/*
 * Lists coupons, with each row showing the coupon code, the amount formatted with the locale's
 * digit grouping, and the expiry date, or a dash when there is none, all through formatted string
 * resources. Rows are reported disabled to the list, so a click is caught by a listener on the row
 * view and goes through clicked. clicked looks up the coupon code and passes it to the listener
 * set with setCouponClickListener. Clicks made before a listener is set, or on a coupon with an
 * empty code, are dropped.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Coupon;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;

/**
 * クーポンリストアダプタ
 */
public class CouponListAdapter extends ArrayAdapter<Coupon> {

    /**
     * リスナ
     */
    public interface CouponClickListener {

        /**
         * クリックリスナメソッド
         *
         * @param couponCode クーポンコード
         */
        public void onClickCoupon(String couponCode);
    }

    /** リスナ */
    private CouponClickListener mListener = null;

    /** インフレータ */
    private LayoutInflater mInflater = null;

    /** リスト */
    private List<Coupon> mList = null;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param resource リソースID
     * @param objects  コンテンツリスト
     */
    public CouponListAdapter(Context context, int resource, List<Coupon> objects) {

        // mList is the same list object handed to the superclass. getView and clicked index into
        // it by row position.
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = objects;
    }

    /**
     * クリックイベントリスナの設定
     *
     * @param listener クリックイベントリスナ
     */
    public final void setCouponClickListener(CouponClickListener listener) {

        mListener = listener;
    }

    /**
     * ViewHolder
     *
     */
    private static class ViewHolder {

        /** コード */
        public TextView code = null;

        /** ラベル */
        public TextView name = null;

        /** 有効期限 */
        public TextView expireDate = null;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row swaps this holder for the one stored in its tag.
        ViewHolder holder = new ViewHolder();
        final CouponListAdapter self = this;

        if (convertView == null) {
            // Viewの生成
            convertView = mInflater.inflate(R.layout.coupon_list_item, new FrameLayout(getContext()));

            holder.code = (TextView) convertView.findViewById(R.id.coupon_list_item_code);
            holder.name = (TextView) convertView.findViewById(R.id.coupon_list_item_name);
            holder.expireDate = (TextView) convertView.findViewById(R.id.coupon_list_item_expire_date);

            convertView.setTag(holder);
        } else {
            // ViewHolderに保持したViewを使う
            holder = (ViewHolder) convertView.getTag();
        }

        // position must be a valid index into mList. getValue must return a non-null amount, whose
        // long value getLabel formats; for example, 1500 becomes 1,500 in a locale that groups by
        // thousands.
        Coupon resource = mList.get(position);

        // コード
        holder.code.setText(self.getCouponCode(resource.getCouponCode()));

        // ラベル
        holder.name.setText(self.getLabel(resource.getValue().longValue()));

        // 有効期限
        if (!CommonUtils.isNull(resource.getEndDate())) {
            // The date pattern comes from a string resource and is applied to the end date by
            // AsunaroDateUtis. When the end date is null, the else branch shows "-" instead.
            String format = getContext().getString(R.string.coupon_browse_date_format);
            holder.expireDate.setText(self.getExpireDate(AsunaroDateUtis.getLocalFormattedDateString(resource.getEndDate(), format)));
        } else {
            holder.expireDate.setText("-");
        }

        // クリックイベント
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The listener is replaced on each bind with the row's current position captured.
                // The coupon code is read only at click time, inside clicked.
                self.clicked(position);
            }
        });

        return convertView;
    }

    @Override
    public final boolean isEnabled(int position) {

        // Every row is reported disabled, so the ListView's own item click and selection are not
        // used. Clicks reach the adapter only through each row view's listener.
        return false;
    }

    /**
     * ラベルを取得する
     *
     * @param value 額
     * @return ラベル
     */
    private String getLabel(long value) {

        // NumberFormat.getInstance() uses the default locale, so the grouping separator follows
        // the device setting.
        return getContext().getString(R.string.S2705, NumberFormat.getInstance().format(value));
    }

    /**
     * クーポンコードの表記を取得する
     *
     * @param code クーポンコード
     * @return クーポンコード表記
     */
    private String getCouponCode(String code) {

        return getContext().getString(R.string.S2707, code);
    }

    /**
     * Expire date Label
     *
     * @param date 有効期限
     * @return 有効期限ラベル
     */
    private String getExpireDate(String date) {

        return getContext().getString(R.string.S2708, date);
    }

    /**
     * クーポンがクリックされた
     *
     * @param position ポジション
     */
    private void clicked(int position) {

        // クーポンコードを取得
        String code = mList.get(position).getCouponCode();

        // Nothing is sent when no listener has been set or when CommonUtils reports the code as
        // empty.
        if (CommonUtils.isNull(mListener) || CommonUtils.isEmpty(code)) {
            return;
        }

        mListener.onClickCoupon(code);
    }
}
