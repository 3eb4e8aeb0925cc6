/*
 * Shows the overseas payment choice screen and passes taps to the host activity, which must
 * implement OrderPayTypeItnListener. onAttach takes the listener from the context and onCreateView
 * inflates the layout. onActivityCreated then wires the buttons: the explanation button and the
 * card option report to the listener, and the PayPal card is hidden. The listener is cleared again
 * in onDetach.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.co.lorvevio.android.magazine.MagOrderSettings;
import jp.co.lorvevio.android.magazine.R;

/**
 * 海外向け支払方法選択画面
 * {@link OrderSelectPaytypeItnFragment.OrderPayTypeItnListener} を実装したActivityを使用します。
 */
public class OrderSelectPaytypeItnFragment extends Fragment {

    /**
     * Host activity, set in onAttach and nulled in onDetach; the click handlers read it at tap
     * time, not when they are created.
     */
    private OrderPayTypeItnListener mListener;


    /**
     * Callbacks the host activity must provide; this fragment calls them only from its click
     * handlers.
     */
    public interface OrderPayTypeItnListener {

        /**
         * 支払い方法説明へ
         */
        void onClickedAboutPayTypeItn();

        /**
         * 支払い方法を選択
         * @param payType 支払い方法
         */
        void onSelectedPayTypeItn(MagOrderSettings.PayType payType);
    }

    public OrderSelectPaytypeItnFragment() {
    }

    /**
     * インスタンスを生成する
     * @return Fragment
     */
    public static OrderSelectPaytypeItnFragment newInstance() {
        return new OrderSelectPaytypeItnFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.order_paytype_itn, container, false);
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onAttach and after onCreateView, so both mListener and getView() are
        // available while the buttons are wired.
        makeLayout();
    }

    /**
     * レイアウト作成
     */
    private void makeLayout() {
        getView().findViewById(R.id.order_paytype_itn_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mListener.onClickedAboutPayTypeItn();
            }
        });
        getView().findViewById(R.id.order_paytype_itn_normal_card).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The overseas card button always reports CREDITCARD, while the domestic screen
                // reports CREDITORCARRIER for its card button.
                mListener.onSelectedPayTypeItn(MagOrderSettings.PayType.CREDITCARD);
            }
        });

        // PayPal払いは表示しない
        getView().findViewById(R.id.order_paytype_itn_paypal_card).setVisibility(View.GONE);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Rejecting a host without the interface here makes a wrong host fail when it attaches,
        // not on its first tap.
        if (context instanceof OrderPayTypeItnListener) {
            mListener = (OrderPayTypeItnListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OrderPayTypeItnListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
