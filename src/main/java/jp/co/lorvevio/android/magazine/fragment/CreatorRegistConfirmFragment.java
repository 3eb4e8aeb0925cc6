/*
 * Shows a read-only summary of a Creator before it is registered or changed. It reads the
 * residence, the action and the creator from the arguments written by newInstance, then fills in
 * the titles, name, email and payment label. It shows or hides the pass and country sections
 * according to the residence and the remittance value. Its two buttons hand the same creator back
 * to the host through CreatorResistConfirmListener. The host is bound in onAttach; getData must
 * run before setLayout because every setter reads the fields it fills.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Creator;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.CreatorRegistActivity.LIVEIN;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.CreatorUtil.CREATOR_DO;

/**
 * クリエイター登録確認画面Fragment
 * パラメータは違えど、同じフラグメントクラスによる遷移である
 */
public class CreatorRegistConfirmFragment extends Fragment {

    private static final Logger LOGGER = Logger.getLogger(CreatorRegistConfirmFragment.class, false);

    /**
     * Host bound in onAttach and nulled in onDetach. The button click handlers dereference it, so
     * taps are only handled while attached.
     */
    private CreatorResistConfirmListener mListener;

    /**
     * These keys are written by newInstance and read in getData. Renaming one side alone would
     * leave the matching field null.
     */
    private static final String ARG_LIVE_IN = "arg_live_in";
    private static final String ARG_CREATOR_DO = "arg_creator_do";
    private static final String ARG_CREATOR = "arg_creator";

    /**
     * Filled from the arguments in getData. The layout code reads them without null checks, so
     * mCreator is expected to be present.
     */
    private LIVEIN mLiveIn;
    private CREATOR_DO mDo;
    private Creator mCreator;

    /**
     * アクティビティから呼ばれるインスタンス生成メソッド。
     * @param liveIn クリエイターの居住地
     * @param creatorDo 登録か変更か
     * @param creator 確認するクリエイター
     */
    public static CreatorRegistConfirmFragment newInstance(LIVEIN liveIn, CREATOR_DO creatorDo, Creator creator) {
        // All three values go in as Serializable, so the enums and the Creator survive the
        // fragment being re-created.
        CreatorRegistConfirmFragment fragment = new CreatorRegistConfirmFragment();
        //  args start
        Bundle args = new Bundle();
        args.putSerializable(ARG_LIVE_IN, liveIn);
        args.putSerializable(ARG_CREATOR_DO, creatorDo);
        args.putSerializable(ARG_CREATOR, creator);
        fragment.setArguments(args);
        //  args end
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //  レイアウト情報をセット
        return inflater.inflate(R.layout.creator_regist_confirm, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters: setLayout reads mLiveIn, mDo and mCreator, so they must be loaded
        // first.
        getData();
        setLayout();
    }

    private void getData() {
        mLiveIn = (LIVEIN) getArguments().getSerializable(ARG_LIVE_IN);
        mDo = (CREATOR_DO) getArguments().getSerializable(ARG_CREATOR_DO);
        mCreator = (Creator) getArguments().getSerializable(ARG_CREATOR);
    }

    private void setLayout() {
        setLabels();
        setName();
        setEmail();
        setPayType();
        // The pass section shows only when both conditions hold. For example, JAPAN with
        // remittance 1 shows it, JAPAN with remittance 0 hides it, and INTERNATIONAL always hides
        // it. The input fragment's createCreatorData sets remittance to 1 exactly for JAPAN.
        if(mLiveIn == LIVEIN.JAPAN && mCreator.getRemittance() == 1) {
            showPass();
        } else {
            hidePass();
        }
        // Any value other than INTERNATIONAL, including JAPAN or null, hides the country row, so
        // no country lookup happens for Japanese creators.
        if(mLiveIn == LIVEIN.INTERNATIONAL) {
            setCountry();
        } else {
            hideCountry();
        }
        getView().findViewById(R.id.creator_regist_confirm_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmed creator is passed back as the same object that arrived in the
                // arguments, so whatever the host registers is exactly what was displayed.
                mListener.onClickRegist(mCreator);
            }
        });
        getView().findViewById(R.id.creator_regist_confirm_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back also returns the creator. This matches the input fragment's
                // three-argument newInstance, which prefills its form from a Creator.
                mListener.onClickBackToInput(mCreator);
            }
        });
    }

    private void setLabels() {
        // REGIST selects one set of title, text and button strings. Any other mDo value, including
        // null, selects the other set, so this screen handles both registration and change.
        if(CREATOR_DO.REGIST == mDo) {
            ((TextView)getView().findViewById(R.id.creator_regist_confirm_title)).setText(R.string.S4227);
            ((TextView)getView().findViewById(R.id.creator_regist_confirm_text)).setText(R.string.S4229);
            ((Button)getView().findViewById(R.id.creator_regist_confirm_next)).setText(R.string.S4231);
        } else {
            ((TextView)getView().findViewById(R.id.creator_regist_confirm_title)).setText(R.string.S4228);
            ((TextView)getView().findViewById(R.id.creator_regist_confirm_text)).setText(R.string.S4230);
            ((Button)getView().findViewById(R.id.creator_regist_confirm_next)).setText(R.string.S4232);
        }
    }

    private void setName() {
        ((TextView)getView().findViewById(R.id.creator_regist_confirm_name)).setText(mCreator.getName());
    }

    private void setEmail() {
        ((TextView)getView().findViewById(R.id.creator_regist_confirm_mail)).setText(mCreator.getEmail());
    }

    private void setPayType() {
        ((TextView)getView().findViewById(R.id.creator_regist_confirm_paytype)).setText(mCreator.getRemittanceLabel());
    }

    /**
     * The country name comes from a lookup by the creator's country id, not from a value stored in
     * the creator.
     */
    private void setCountry() {
        ((TextView)getView().findViewById(R.id.creator_regist_confirm_country)).setText(getCountry(mCreator.getCountryId()).getCountryName());
    }

    private OrderCountry getCountry(int countryId) {
        // An accessor is built on the application context for each lookup, and the result of
        // getByCountryId is used directly by setCountry.
        OrderCountryAccessor accessor = OrderCountryAccessor.getWritable(getActivity().getApplicationContext());
        return accessor.getByCountryId(countryId);
    }

    private void showPass() {
        getView().findViewById(R.id.creator_regist_confirm_pass_container).setVisibility(View.VISIBLE);
    }

    private void hidePass() {
        getView().findViewById(R.id.creator_regist_confirm_pass_container).setVisibility(View.GONE);
    }

    private void hideCountry() {
        getView().findViewById(R.id.creator_regist_confirm_country_container).setVisibility(View.GONE);
    }

    /**
     * Callbacks the host must provide. onAttach enforces the contract by the instanceof check
     * below.
     */
    public interface CreatorResistConfirmListener {
        void onCreatorResistConfirmException(int messageId, BaseAppException exception, boolean isClose);
        void onClickRegist(Creator creator);
        void onClickBackToInput(Creator creator);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking at attach time makes a host without the interface fail immediately with its own
        // name in the message.
        if (!(context instanceof CreatorResistConfirmListener)) {
            throw new ClassCastException( context.toString() + " must implement CreatorResistConfirmListener");
        }
        mListener = (CreatorResistConfirmListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach keeps the fragment from holding the activity after it
        // goes away.
        mListener = null;
    }

}
