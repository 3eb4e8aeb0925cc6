/*
 * Displays the cart as a list with an order button, or shows an empty-state label when there are
 * no entries. The cart entries arrive as a Serializable ArrayList argument, and onActivityCreated
 * reads them before makeListView decides which views to show. Every per-entry action raised by
 * CartAdapter is passed one-to-one to the host's CartListener, as is the order button, so the
 * fragment itself changes nothing in the cart.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.fragment.adapter.CartAdapter;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.vo.Cart;

/**
 * カート画面に表示するカートフラグメントです.
 *
 */
public class CartFragment extends Fragment {

	/**
	 * 引数:  カート情報
	 */
	private static final String ARG_CART_INFO = "arg_cart_info"; //$NON-NLS-1$

	/**
	 * フラグメントのリスナー
	 */
	private CartListener mListener;

	/**
	 * カート情報
	 */
	private ArrayList<Cart> mCarts;

	/**
	 * コンストラクタ
	 */
	public CartFragment() {
	}

	/**
	 *
	 * インスタンスを生成します.<br>
	 *
	 * @param carts カート情報
	 *
	 * @return インスタンス
	 */
	public static CartFragment newInstance(ArrayList<Cart> carts) {
		// The list is stored as a Serializable argument, so it is restored along with the
		// fragment's arguments when the fragment is re-created.
		CartFragment fragment = new CartFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_CART_INFO, carts);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cart_list, container, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast is unchecked, and the list is always read from the arguments, not from
		// savedInstanceState.
		this.mCarts = (ArrayList<Cart>) this.getArguments().getSerializable(ARG_CART_INFO);
		this.makeListView();
	}

	/**
	 * カート情報を表示するListViewを作成表示します.
	 */
	private void makeListView() {
		TextView empty = (TextView) this.getView().findViewById(R.id.cart_list_empty);
		ListView cartList = (ListView) this.getView().findViewById(R.id.cart_list);
		Button orderButton = (Button) this.getView().findViewById(R.id.cart_list_order_button);

		// A null list and an empty list are handled alike: the empty label is shown, the list and
		// the order button are hidden, and no adapter or click listener is set.
		if (CommonUtils.isNull(this.mCarts) || this.mCarts.isEmpty()) {
			empty.setVisibility(View.VISIBLE);
			cartList.setVisibility(View.GONE);
			orderButton.setVisibility(View.GONE);
			return;
		}

		empty.setVisibility(View.GONE);
		cartList.setVisibility(View.VISIBLE);
		orderButton.setVisibility(View.VISIBLE);

		orderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CartFragment.this.mListener.onClickedCartOrder();
			}
		});

		// Each adapter callback maps onto one listener method. onHandleException becomes
		// onCartError, and onChangePrintType passes its position argument as printType.
		cartList.setAdapter(new CartAdapter(this.getActivity(), 0
				, this.mCarts, new CartAdapter.CartAdapterListener() {
			@Override
			public void onClickedDelete(Cart cart) {
				CartFragment.this.mListener.onClickCartDelete(cart);
			}
			@Override
			public void onClickedPreview(Cart cart) {
				CartFragment.this.mListener.onClickCartPreview(cart);
			}

			@Override
			public void onUpdateCart(Cart cart) {
				CartFragment.this.mListener.onUpdateCart(cart);
			}

			@Override
			public void onChangeQuality(Cart cart) {
				CartFragment.this.mListener.onChangeQuality(cart);
			}

			@Override
			public void onChangePrintType(Cart cart, int position) {
				CartFragment.this.mListener.onChangePrintType(cart, position);
			}

			@Override
			public void onCannotChange(String errorCode){
				CartFragment.this.mListener.onCannotChange(errorCode);
			}

			@Override
			public void onHandleException(int eventId, BaseAppException e, boolean isNeedReload) {
				CartFragment.this.mListener.onCartError(eventId, e,isNeedReload);
			}			
						
	

		}));
	}

	/**
	 * このFragmentからイベントを送出するためのリスナーです
	 */
	public interface CartListener {

		/**
		 * 公開雑誌の削除ボタンが押された場合
		 *
		 * @param cart カートデータ
		 */
		void onClickCartDelete(Cart cart);

		/**
		 * プレビューが押された場合
		 *
		 * @param cart カートデータ
		 */
		void onClickCartPreview(Cart cart);

		/**
		 * 注文ボタンが押された場合
		 */
		void onClickedCartOrder();
        /**
         * 公開雑誌の更新ボタンが押された場合
         *
         * @param cart カートデータ
         */
		void onUpdateCart(Cart cart);

		/**
		 * カートの品質を変更する
		 *
		 * @param cart
         */
		void onChangeQuality(Cart cart);

		/**
		 * 印刷形態を変更する
		 *
		 * @param cart
		 * @param printType
         */
		void onChangePrintType(Cart cart, int printType);

		/**
		 * 印刷種類の変更が出来ない場合
		 *
		 * @param errorCode エラーコード
         */
		void onCannotChange(String errorCode);

		/**
		 * エラーが発生
		 * @param eventId イベントID
		 * @param e
		 * @param isNeedReload
         */
		void onCartError(int eventId, BaseAppException e, boolean isNeedReload);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Writes the list under the same key used for the arguments, and only when a list was
		// loaded.
		if (!CommonUtils.isNull(this.mCarts)) {
			outState.putSerializable(ARG_CART_INFO, this.mCarts);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host must implement CartListener, because every button and adapter callback is
		// forwarded to it.
		if (!(context instanceof CartListener)) {
			throw new ClassCastException(context.toString() + " must implement CartListener");
		}

		this.mListener = (CartListener) context;
	}

}
