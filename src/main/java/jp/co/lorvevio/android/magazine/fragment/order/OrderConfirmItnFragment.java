/*
 * Shows the confirmation screen for an international order and lets the user place it. newInstance
 * packs the order, tariff list and bulk rate into the arguments. onActivityCreated reads them into
 * mInfo and mCalc, then fills the product rows, shipping, payment and price labels, sending any
 * AppException to mListener. makeOrderAddressLayout, makeReceiveAddressLayout, setClickListener
 * and finishOrderConfirm override hooks of OrderConfirmBaseFragment. The confirm button goes on
 * only when the agreement box is ticked and the network is connected. It then stores the
 * newsletter choice and passes mInfo to the listener.
 */
package jp.co.lorvevio.android.magazine.fragment.order;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.vo.Tariff;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.CalcOrderPrice;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.vo.OrderAddress;
import jp.co.lorvevio.android.magazine.vo.OrderInfo;
import jp.co.lorvevio.android.magazine.vo.OrderProduct;

public class OrderConfirmItnFragment extends OrderConfirmBaseFragment{

	/*
	 * インスタンス作成
	 */
	public static OrderConfirmItnFragment
		newInstance(OrderInfo info, ArrayList<Tariff> tariff, float bulk)
		{
		// The bundle keys must match the ones getData reads. The bulk float is boxed by
		// putSerializable and read back with getFloat, which returns 0 if the key is absent.
		OrderConfirmItnFragment fragment = new OrderConfirmItnFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("arg_order_info", info);
		bundle.putSerializable("arg_tariff", tariff);
		bundle.putSerializable("arg_bulk", bulk);
		fragment.setArguments(bundle);
		return fragment;
		}


	/*
	 * 画面の生成
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.order_confirm_itn, container, false);
		return view;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getData must succeed before anything else, because every later step dereferences mInfo
		// or mCalc. On failure the method returns before the layout is built.
		try {
			getData();
		} catch (AppException e) {
			mListener.onConfirmException(R.string.S3164, e, true);
			return;
		}

		//レイアウトの生成
		makeLayout();

		//レイアウト生成後にリンクを設定する
		link();

		// One try block covers all four sections, so the first AppException skips the sections
		// after it. This also covers makePriceLayout's sign check.
		try {
			//カートの商品表示
			setOrderInfoView();
			//配送の表示
			setShippingView();
			//支払の表示
			setPayMethodView();
			//各料金の表示
			makePriceLayout();
		} catch (AppException e) {
			mListener.onConfirmException(R.string.ErrMsg, e, true);
		}
	}

	/*
	 * 各ページへの遷移を追加
	 */
	private void link(){
		//'利用規約' ページへのリンク
		TextView link = (TextView) getView().findViewById(R.id.order_confirm_user_agreement_label);
		// The format string takes the URL as an argument, so the resource presumably holds an HTML
		// anchor. Html.fromHtml turns it into a clickable span.
		String str = getString(R.string.S3178, getString(R.string.agreement_url));
		// Without LinkMovementMethod the anchor is drawn but does not respond to taps. The same
		// pair of steps repeats for each of the four links.
		link.setMovementMethod(LinkMovementMethod.getInstance());
		link.setText(Html.fromHtml(str));

		//'プライバシーポリシー' ページへのリンク
		link = (TextView) getView().findViewById(R.id.order_confirm_privacy_policy_label);
		str = getString(R.string.S3180, getString(R.string.privacy_url));
		link.setMovementMethod(LinkMovementMethod.getInstance());
		link.setText(Html.fromHtml(str));

		//'特定商取引法に基づく表記' ページへのリンク
		link = (TextView) getView().findViewById(R.id.order_confirm_scta_label);
		str = getString(R.string.S3179, getString(R.string.commerce_url));
		link.setMovementMethod(LinkMovementMethod.getInstance());
		link.setText(Html.fromHtml(str));

		//大口注文の案内ページへのリンク
		link = (TextView) getView().findViewById(R.id.order_confirm_itn_order_contents_bulk_link);
		str = getString(R.string.S3074, getString(R.string.magsinc_jp_order_bulk_url));
		link.setMovementMethod(LinkMovementMethod.getInstance());
		link.setText(Html.fromHtml(str));
	}

	/*
	 * 引数を受け取る
	 */
	private void getData() throws AppException{
		mInfo = (OrderInfo) getArguments().getSerializable("arg_order_info");
		// The cast is unchecked; a value that is not an ArrayList of Tariff fails here or later
		// when CalcOrderPrice reads its elements.
		ArrayList<Tariff> tariff = (ArrayList<Tariff>) getArguments().getSerializable("arg_tariff");

		//入力されていなければ例外
		if(CommonUtils.isNull(tariff) || tariff.isEmpty()){
			throw new AppException(ErrorCode.E101603);
		}

		// Every price shown later comes from this calculator. A null order account or shipping
		// here throws NullPointerException rather than AppException, so the S3164 handler does not
		// catch it.
		mCalc = new CalcOrderPrice(tariff,
									mInfo.getOrderProducts(),
									mInfo.getOrderOptions(),
									mInfo.getCouponInfo(),
									mInfo.getOrderAccount().getShipping(),
									getArguments().getFloat("arg_bulk"));
	}

	/*
	 * 購入の画面表示
	 */
	private void setOrderInfoView() throws AppException{
		LinearLayout container_parts = (LinearLayout) getView().findViewById(R.id.order_confirm_itn_order_contents_container);
		List<OrderProduct> orderProducts = mInfo.getOrderProducts();
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Each product gets its own inflated row, so an empty product list leaves the container
		// with no rows. Inflating with attachToRoot false applies the container's layout params
		// without attaching, and addView attaches.
		for(OrderProduct product : orderProducts){
			//各商品の部品のビューを作成しコンテナに追加
			LinearLayout parts = (LinearLayout) inflater.inflate(R.layout.order_confirm_order_parts_itn, container_parts, false);
			parts = getOrderInfoView(parts, container_parts, product);
			container_parts.addView(parts);
		}
	}

	/*
	 * お客様の御芳名の作成
	 */
	private String callYouReverently(OrderAddress address){
		//敬称の追加
		String name_sama = getString(R.string.S3105);
		//女性の場合
		if (address.getGender() == 2){
			name_sama = getString(R.string.S3106);
		}
		name_sama += address.getName();

		return name_sama;
	}

	/*
	 * 住所欄の作成
	 * @param address 注文者または配送先の住所
	 */
	private String getAddress(OrderAddress address){
		// The parts are joined from largest to smallest: address3, then address2 only when it is
		// non-empty, then address1. For example, "Aichi", empty and "Nagoya" become "Aichi
		// Nagoya".
		if(CommonUtils.isEmpty(address.getAddress2())){
			return address.getAddress3() + " " + //愛知県
					address.getAddress1();		 //xx市xxx
		}else {
			return address.getAddress3() + " " + //愛知県
					address.getAddress2() + " " + //yy市
					address.getAddress1(); 	//zz区xxx
		}
	}

	/*
	 * 各金額のラベルの作成
	 */
	private void makePriceLayout() throws AppException{

		int total_price = mCalc.getProductTotal();
		int shipping_charge = mCalc.getPostage(true);
		int coupon_discount = mCalc.getProductDiscountPrice();
		int bulk_discount = mCalc.getBulkDiscountPrice();
		int all_price = mCalc.getTotal();

		// Coupon discounts are expected as zero or negative amounts; for example, -500 passes and
		// 500 throws E101604. The bulk discount is not range-checked.
		if(total_price < 0 || shipping_charge < 0 || coupon_discount > 0 || all_price < 0){
			throw new AppException(ErrorCode.E101604);
		}

		((TextView)getView().findViewById(R.id.order_confirm_itn_order_contents_item_total)).setText(getFormattedPrice(total_price, true));
		((TextView)getView().findViewById(R.id.order_confirm_itn_order_contents_shipping_charge)).setText(getFormattedPrice(shipping_charge, true));
		//クーポン割引額が 0円 の場合は'-'を
		if(coupon_discount == 0){
			((TextView)getView().findViewById(R.id.order_confirm_itn_order_contents_coupon_discount)).setText("-");
		}else{
			((TextView)getView().findViewById(R.id.order_confirm_itn_order_contents_coupon_discount)).setText(getFormattedPrice(coupon_discount, true));
		}
		//大口割引額が 0円 の場合は大口割引欄を非表示に
		if(bulk_discount == 0){
			// A zero bulk discount hides both bulk rows, the label row and the amount row. Any
			// other value shows both rows and fills in the amount.
			getView().findViewById(R.id.order_confirm_itn_order_contents_bulk_container_0).setVisibility(View.GONE);
			getView().findViewById(R.id.order_confirm_itn_order_contents_bulk_container_1).setVisibility(View.GONE);
		}else{
			getView().findViewById(R.id.order_confirm_itn_order_contents_bulk_container_0).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.order_confirm_itn_order_contents_bulk_container_1).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.order_confirm_itn_order_contents_bulk_discount)).setText(getFormattedPrice(bulk_discount, true));
		}
		((TextView)getView().findViewById(R.id.order_confirm_itn_order_contents_total)).setText(getFormattedPrice(all_price, true));
	}

	/*
	 * 配送方法の表示
	 */
	private void setShippingView(){
		((TextView)getView().findViewById(R.id.order_confirm_itn_shipping_option_label))
				.setText(mInfo.getOrderAccount().getShipping().getDisplayShippingName());
	}

	/*
	 * 支払方法の表示
	 */
	private void setPayMethodView(){
		((TextView)getView().findViewById(R.id.order_comfirm_itn_pay_method))
				.setText(getString(R.string.S3182, getString(mInfo.getPayType().getLabelId())));
	}

	/*
	 * 注文者の個人データの表示処理
	 */
	@Override
	protected void makeOrderAddressLayout(OrderAddress address){
		//お名前
		((TextView)getView().findViewById(R.id.order_confirm_itn_orderer_name))
			.setText(callYouReverently(address));
		//郵便番号
		((TextView)getView().findViewById(R.id.order_confirm_itn_orderer_zip))
			.setText(address.getZip());
		//国名
		((TextView)getView().findViewById(R.id.order_confirm_itn_orderer_country))
			.setText(address.getOrderCountry().getCountryName());
		//住所
		((TextView)getView().findViewById(R.id.order_confirm_itn_orderer_address))
			.setText(getAddress(address));
		//電話番号
		((TextView)getView().findViewById(R.id.order_confirm_itn_orderer_phone))
			.setText((address.getPhone0()));
		//E-mail
		((TextView)getView().findViewById(R.id.order_confirm_itn_orderer_email))
			.setText(address.getEmail());
	}

	/*
	 * 配送先情報の表示処理
	 */
	@Override
	protected void makeReceiveAddressLayout(OrderAddress address){
		//お名前
		((TextView)getView().findViewById(R.id.order_confirm_itn_receiver_name))
			.setText(callYouReverently(address));
		//郵便番号
		((TextView)getView().findViewById(R.id.order_confirm_itn_receiver_zip))
			.setText(address.getZip());
		//国名
		((TextView)getView().findViewById(R.id.order_confirm_itn_receiver_country))
			.setText(address.getOrderCountry().getCountryName());
		//住所
		((TextView)getView().findViewById(R.id.order_confirm_itn_receiver_address))
			.setText(getAddress(address));
		//電話番号
		((TextView)getView().findViewById(R.id.order_confirm_itn_receiver_phone))
			.setText((address.getPhone0()));
	}


	/*
	 * ボタン初期化
	 */
	@Override
	protected void setClickListener(){

		//EMS 配送先情報
		getView().findViewById(R.id.order_confirm_itn_shipping_information).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics event is sent before navigation so the tap is recorded even though
				// the screen changes right away.
				mListener.onOrderConfirmTracking
							(Category.CATEGORY_ORDER_CONFIRM_EMS, Action.MOVE_TO_SHIPPING_INFORMATION, "-");
				mListener.onClickShippingInformation();
			}
		});

		//ご利用規約の同意
		getView().findViewById(R.id.order_confirm_itn_next_button_02).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checks run in a fixed order: the agreement box first, then connectivity,
				// then the order. Each failed check shows its dialog and stops the handler.
				CheckBox check = (CheckBox)getView().findViewById(R.id.order_confirm_check_user_agreement);
				//T&C を確認しているかどうか
				if(!check.isChecked()){
					showAcceptUserAgreementDialog();
					return;
				}

				//ネットへの接続がない
				if(!NetworkUtils.isConnected(getActivity().getApplicationContext())){
					showNetWorkErrDialog();
					return;

				}

				//購入完了へ
				try {
					// An AppException from setAccountData or the listener is reported with the
					// generic ErrMsg string.
					finishOrderConfirm();
				} catch (AppException e) {
					mListener.onConfirmException(R.string.ErrMsg, e, true);
				}
			}
		});
	}

	/*
	 * 注文完了への遷移
	 */
	@Override
	protected void finishOrderConfirm() throws AppException {
		CheckBox runmagaCheck =
				(CheckBox)getView().findViewById(R.id.order_confirm_check_receiving_email_newsletters);

		// The newsletter checkbox state is written onto the orderer address before setAccountData,
		// so the order sent on carries the user's choice.
		mInfo.getOrdererAddress().setMelmagaReceiveFlag(runmagaCheck.isChecked());

		setAccountData();

		// The listener receives the same mInfo object updated above.
		mListener.onConfirmFinish(mInfo);
	}
}
