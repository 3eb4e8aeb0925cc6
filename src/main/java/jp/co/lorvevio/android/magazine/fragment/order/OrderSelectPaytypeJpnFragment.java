/*
 * Shows the domestic payment choice screen from a list of purchasable options passed in the
 * arguments, and reports the choice to the host activity through OrderPayTypeJpnListener.
 * newInstance stores the list in the Bundle, and onActivityCreated reads it into mOptions before
 * building the layout, so the option lookups always have the list. The card button reports
 * CREDITORCARRIER with no option, and the PayPal card is hidden. The NP atobarai card is shown
 * only when an option with the configured product id is in the list; its price label is then
 * filled, and a tap sends that option.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.NumberFormat;
import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.OrderOption;

/**
 * 国内サービス対象支払方法選択画面
 * {@link OrderSelectPaytypeJpnFragment.OrderPayTypeJpnListener} を実装したActivityを使用します。
 */
public class OrderSelectPaytypeJpnFragment extends Fragment {

    /**
     * 購入可能なオプションリスト
     */
    private static final String ARG_OPTIONS = "arg_options";

    /**
     * 購入可能なオプションリスト
     */
    private ArrayList<OrderOption> mOptions;

    /**
     * Host activity, set in onAttach and nulled in onDetach; every callback below goes through it.
     */
    private OrderPayTypeJpnListener mListener;


    public interface OrderPayTypeJpnListener {

        /**
         * 国内サービス対象支払い方法説明へ
         */
        void onClickedAboutPayTypeJpn();

        /**
         * 国内サービス対象支払い方法を選択
         * @param payType 支払い方法
         * @param option 選択したオプション
         */
        void onSelectedPayTypeJpn(MagOrderSettings.PayType payType, OrderOption option);

        /**
         * 支払い方法選択時エラー
         * @param msgId エラーメッセージ
         * @param e エラー
         * @param isFinish true:終了する / false:終了しない
         */
        void onErrorOnSelectPayTypeJpn(int msgId, BaseAppException e, boolean isFinish);
    }

    public OrderSelectPaytypeJpnFragment() {
    }

    /**
     * インスタンスを生成する
     * @param options 購入可能なオプションリスト
     * @return Fragment
     */
    public static OrderSelectPaytypeJpnFragment newInstance(final ArrayList<OrderOption> options) {
        OrderSelectPaytypeJpnFragment fragment = new OrderSelectPaytypeJpnFragment();
        Bundle args = new Bundle();
        // The option list goes into the arguments Bundle with putSerializable, so getData can read
        // it back after the fragment is re-created.
        args.putSerializable(ARG_OPTIONS, options);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_paytype_jpn, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getData must run before makeLayout, because the NP atobarai lookups iterate mOptions.
        getData();
        makeLayout();
    }

    /**
     * データを受け取る
     */
    private void getData() {
        // Unchecked cast of whatever newInstance stored under ARG_OPTIONS.
        mOptions = (ArrayList<OrderOption>) getArguments().getSerializable(ARG_OPTIONS);
    }

    /**
     * レイアウト作成
     */
    private void makeLayout() {
        getView().findViewById(R.id.order_paytype_jpn_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mListener.onClickedAboutPayTypeJpn();
            }
        });
        getView().findViewById(R.id.order_paytype_jpn_normal_card).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A null option means the card payment adds nothing extra to the order.
                mListener.onSelectedPayTypeJpn(MagOrderSettings.PayType.CREDITORCARRIER, null);
            }
        });

        // PayPal払いは表示しない
        getView().findViewById(R.id.order_paytype_jpn_paypal_card).setVisibility(View.GONE);

        // NP後払い
        setNPAtobaraiLayout();
    }

    /**
     * NP後払いの表示設定
     */
    private void setNPAtobaraiLayout() {
        // With no matching option the card is hidden and gets no click handler.
        if (!hasNPAtobaraiOpt()) {
            getView().findViewById(R.id.order_paytype_jpn_npatobarai_card).setVisibility(View.GONE);
            return;
        }

        final OrderOption npatobarai = getNPAtobaraiOpt();

        // A null lookup result makes the host show ErrMsg with E100601 and finish (isFinish true),
        // and the card is left unwired.
        if (CommonUtils.isNull(npatobarai)) {
            mListener.onErrorOnSelectPayTypeJpn(R.string.ErrMsg, new AppException(ErrorCode.E100601), true);
            return;
        }

        // The option price is cast to int for the tax helper. The label passes the tax-included
        // figure first and the raw price second, each grouped by the default-locale NumberFormat.
        final int taxInclPrice = AppUtil.getTaxInclPrice(getContext(), (int) npatobarai.getPrice());
        final TextView textView = (TextView) getView().findViewById(R.id.order_paytype_jpn_npatobarai_price);
        final String label = getString(
                R.string.S30196,
                NumberFormat.getInstance().format(taxInclPrice),
                NumberFormat.getInstance().format(npatobarai.getPrice()));
        textView.setText(label);

        // The card is made visible only on this path, after its price label is set.
        getView().findViewById(R.id.order_paytype_jpn_npatobarai_card).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.order_paytype_jpn_npatobarai_card).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // 数量は1固定
                npatobarai.setQty(1);

                // The OrderOption instance taken from mOptions is set to quantity 1 and then
                // passed on, so each tap resets its quantity before the host receives it.
                mListener.onSelectedPayTypeJpn(MagOrderSettings.PayType.NPATOBARAI, npatobarai);
            }
        });
    }

    /**
     * NP後払いのオプション設定があるかどうか
     * @return true:あり false:なし
     */
    private boolean hasNPAtobaraiOpt() {
        // Matches the exact product id from a string resource and returns at the first match.
        final String id = getString(R.string.product_id_opt_npatobarai);
        for (OrderOption option : mOptions) {
            if (id.equals(option.getProductId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * NP後払いのオプションを取得する
     * @return 見つかったらNP後払いのオプション / 見つからなかったらnull
     */
    private OrderOption getNPAtobaraiOpt() {
        // Same search as hasNPAtobaraiOpt, but returns the first matching option, or null when
        // none matches.
        final String id = getString(R.string.product_id_opt_npatobarai);
        for (OrderOption option : mOptions) {
            if (id.equals(option.getProductId())) {
                return option;
            }
        }

        return null;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Fails at attach time if the host cannot receive the callbacks.
        if (context instanceof OrderPayTypeJpnListener) {
            mListener = (OrderPayTypeJpnListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OrderPayTypeJpnListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
