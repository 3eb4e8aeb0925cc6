/*
 * Walks the user through entering creator details for a first registration or a change, switching
 * between a root container, a fragment container and a finish container by visibility. The two
 * root buttons set the residence in mLiveIn. setInputView then makes sure the order country list
 * is stored locally, syncing it from the server when the stored count is 0, before showing the
 * input fragment. The input and confirm fragments call back through the listener methods, which
 * move between input, confirm and root and keep the latest Creator in mCreator. onClickRegist
 * sends that Creator with firstRegistrationCreator and shows the finish container on success.
 * Leaving the finish container by its button or by the back key stores the current time as the
 * registration or change waiting time, then closes with RESULT_OK.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CreatorAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderCountryAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Creator;
import jp.co.lorvevio.android.lib.asunaro.app.vo.OrderCountry;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.fragment.CreatorRegistConfirmFragment;
import jp.co.lorvevio.android.magazine.fragment.CreatorRegistInputFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CreatorUtil;
import jp.co.lorvevio.android.magazine.util.CreatorUtil.CREATOR_DO;

/**
 * Creator(登録/変更)アクティビティ
 */
public class CreatorRegistActivity
        extends FirebaseAppCompatActivity
        implements CreatorRegistInputFragment.CreatorResistInputListener, CreatorRegistConfirmFragment.CreatorResistConfirmListener{

    // ---------------------------------------------------------------------------------------------
    // enum
    // ---------------------------------------------------------------------------------------------
    public enum LIVEIN{
        /**
         * The chosen value is stored in mLiveIn by the two root buttons and passed into both
         * fragments' newInstance calls.
         */
        JAPAN,
        INTERNATIONAL,
    }

    // ---------------------------------------------------------------------------------------------
    // private static fields
    // ---------------------------------------------------------------------------------------------
    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(CreatorRegistActivity.class, false);

    /** Tracker */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    /** Creator登録入力画面Fragment タグ */
    private static final String FRAGMENT_TAG_INPUT = "tag_input";

    /** Creator登録確認画面Fragment タグ */
    private static final String FRAGMENT_TAG_CONFIRM = "tag_confirm";

    /**
     * 登録/変更DO
     */
    private static CREATOR_DO sDo;

    /** 本登録/変更DOのインテントキー */
    private static final String EXTRA_CREATOR_DO = "creator_do";

    // ---------------------------------------------------------------------------------------------
    // private fields
    // ---------------------------------------------------------------------------------------------
    /** 居住地 */
    private LIVEIN mLiveIn;

    /** クリエイター情報 */
    private Creator mCreator;

    /*
     * ---------------------------------------------------------------------------------------------
     * publicメソッド
     * ---------------------------------------------------------------------------------------------
     */
    /**
     * インテントを生成する
     * @param context アプリケーション固有の環境に関するグローバル情報をもつインターフェース
     * @param creatorDo 登録/変更DO
     * @return Intent
     */
    public static Intent createIntent(final Context context, final CREATOR_DO creatorDo){
        final Intent intent = new Intent(context, CreatorRegistActivity.class);
        // The value is also put in the Intent, so onCreate restores sDo even if the process is
        // recreated without this call.
        sDo = creatorDo;
        intent.putExtra(EXTRA_CREATOR_DO, creatorDo);
        return intent;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * オーバーライドメソッド
     * ---------------------------------------------------------------------------------------------
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.creator_regist_root);
        // As in CreatorMainRegistActivity, the Intent's value replaces the static sDo, and a
        // missing extra leaves it null.
        sDo = (CREATOR_DO) getIntent().getSerializableExtra(EXTRA_CREATOR_DO);

        final ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(this.getActionBarTitle());

        setLabels();
        setRootLayout();
    }

    private String getActionBarTitle(){
        // REGIST gets S4200; CHANGE and null both get S4201, matching the split in setLabels.
        if(CREATOR_DO.REGIST == sDo){
            return getString(R.string.S4200);
        }
        else{
            return getString(R.string.S4201);
        }
    }

    private void setLabels(){
        // Both branches fill the same five views, the root title and text and the three finish
        // texts; only the resources differ by mode.
        if(CREATOR_DO.REGIST == sDo){
            ((TextView)findViewById(R.id.creator_regist_root_title)).setText(R.string.S4200);
            ((TextView)findViewById(R.id.creator_regist_root_text)).setText(R.string.S4202);

            ((TextView)findViewById(R.id.creator_regist_root_finish_title)).setText(R.string.S4205);
            ((TextView)findViewById(R.id.creator_regist_root_finish_text_0)).setText(R.string.S4206);
            ((TextView)findViewById(R.id.creator_regist_root_finish_text_1)).setText(R.string.S4207);
        }
        else{
            ((TextView)findViewById(R.id.creator_regist_root_title)).setText(R.string.S4201);
            ((TextView)findViewById(R.id.creator_regist_root_text)).setText(R.string.S4208);

            ((TextView)findViewById(R.id.creator_regist_root_finish_title)).setText(R.string.S4209);
            ((TextView)findViewById(R.id.creator_regist_root_finish_text_0)).setText(R.string.S4210);
            ((TextView)findViewById(R.id.creator_regist_root_finish_text_1)).setText(R.string.S4211);
        }
    }

    /**
     * 初期設定
     */
    private void setRootLayout(){
        // The fragment and finish containers are hidden first so that only the root container is
        // visible, also when back() or onClickBackToRoot return here from a fragment.
        hideFragmentLayout();
        hideFinishLayout();
        findViewById(R.id.creator_regist_root_container).setVisibility(View.VISIBLE);

        findViewById(R.id.creator_regist_root_button_0).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // mLiveIn has to be set before setInputView, because every input fragment is built
                // from it.
                mLiveIn = LIVEIN.JAPAN;
                setInputView();
            }
        });
        findViewById(R.id.creator_regist_root_button_1).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                mLiveIn = LIVEIN.INTERNATIONAL;
                setInputView();
            }
        });
    }

    /**
     * Fragmentレイアウト
     */
    private void setFragmentLayout(){
        findViewById(R.id.creator_regist_root_fragment).setVisibility(View.VISIBLE);
    }

    /**
     * 登録/変更入力画面セット
     */
    private void setInputView(){
        // With a stored list, this call shows an input fragment without a Creator, and the else
        // branch below then replaces it: with a fresh fragment for REGIST, or for any other sDo
        // with one built from the stored creator.
        if(hasCountryList()){
            setCreatorRegistInputFragment();
        }

        // With no stored list, only getCountryList runs; its onComplete later shows the input
        // fragment without a Creator, whatever sDo is.
        if(!hasCountryList()){
            getCountryList();
        }
        else{
            if(CREATOR_DO.REGIST == sDo){
                setCreatorRegistInputFragment();
            }
            else{
                // Keeps the stored creator in mCreator so the confirm step and back() can rebuild
                // the input fragment from it.
                mCreator = getCreatorInfo();
                setCreatorRegistInputFragment(mCreator);
            }
        }
    }

    /**
     * Creatorの情報を取得する
     * @return 変更前のCreatorの情報
     */
    private Creator getCreatorInfo(){
        return CreatorAccessor.getWritable(getApplicationContext()).getCreator();
    }

    /**
     * 入力画面表示
     */
    private void setCreatorRegistInputFragment(){
        hideRootLayout();
        hideFinishLayout();
        setFragmentLayout();
        replaceFragment(R.id.creator_regist_root_fragment, getCreatorRegistInputFragment(), FRAGMENT_TAG_INPUT);
    }

    /**
     * 入力画面表示 Creator
     */
    private void setCreatorRegistInputFragment(final Creator creator){
        hideRootLayout();
        hideFinishLayout();
        setFragmentLayout();
        replaceFragment(R.id.creator_regist_root_fragment, getCreatorRegistInputFragment(creator), FRAGMENT_TAG_INPUT);
    }

    /**
     * 登録入力画面Fragmentの取得
     * @return CreatorResistInputFragment
     */
    protected final CreatorRegistInputFragment getCreatorRegistInputFragment(){
        // mLiveIn and sDo are read when the fragment is created, so both must be set by then.
        return CreatorRegistInputFragment.newInstance(mLiveIn, sDo);
    }

    /**
     * 登録入力画面Fragmentの取得 Creator
     * @return CreatorResistInputFragment
     */
    protected final CreatorRegistInputFragment getCreatorRegistInputFragment(final Creator creator){
        return CreatorRegistInputFragment.newInstance(mLiveIn, sDo, creator);
    }

    /**
     * 確認画面表示
     * @param creator Creator
     */
    private void setCreatorRegistConfirmFragment(final Creator creator){
        hideRootLayout();
        hideFinishLayout();
        setFragmentLayout();
        replaceFragment(R.id.creator_regist_root_fragment, getCreatorRegistConfirmFragment(creator), FRAGMENT_TAG_CONFIRM);
    }

    /**
     * 登録確認画面Fragmentの取得
     * @return CreatorResistConfirmFragment
     */
    protected final CreatorRegistConfirmFragment getCreatorRegistConfirmFragment(final Creator creator){
        return CreatorRegistConfirmFragment.newInstance(mLiveIn, sDo, creator);
    }

    /**
     * Fragment置き換え処理
     * @param layout ContainerViewID
     * @param fragment 置き換え先のFragment
     * @param tag 置き換え先Fragmentのタグ
     */
    protected final void replaceFragment(final int layout, final Fragment fragment, final String tag){
        // Each step replaces the fragment without adding to the back stack, so the back key is
        // handled by back(), which picks the step from the current fragment's type.
        getSupportFragmentManager().beginTransaction().replace(layout, fragment, tag).commit();
    }

    /**
     * 完了時のレイアウト
     */
    private void setFinishLayout(){
        // Shown only after firstRegistrationCreator succeeds; the button listener is attached
        // here, so the button does nothing before that.
        hideRootLayout();
        hideFragmentLayout();
        findViewById(R.id.creator_regist_root_finish_container).setVisibility(View.VISIBLE);

        findViewById(R.id.creator_regist_root_finish_button_0).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finishRegist();
            }
        });
    }

    /**
     * Stores System.currentTimeMillis() as the waiting time, the value CreatorMainRegistActivity
     * later resets to 0; any sDo other than REGIST, null included, writes the change time.
     */
    private void finishRegist(){
        // 登録/変更待ち状態の設定する
        if(sDo == CreatorUtil.CREATOR_DO.REGIST){
            CreatorUtil.saveResistingCreatorTime(getApplicationContext(), System.currentTimeMillis());
        }
        else{
            CreatorUtil.saveChangingCreatorTime(getApplicationContext(), System.currentTimeMillis());
        }
        // The finish button and the back key on the finish container both end here, so the caller
        // gets RESULT_OK either way.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * rootレイアウトを非表示にする
     */
    private void hideRootLayout(){
        findViewById(R.id.creator_regist_root_container).setVisibility(View.GONE);
    }

    /**
     * Fragmentレイアウトを非表示にする
     */
    private void hideFragmentLayout(){
        findViewById(R.id.creator_regist_root_fragment).setVisibility(View.GONE);
    }

    /**
     * finishレイアウトを非表示にする
     */
    private void hideFinishLayout(){
        findViewById(R.id.creator_regist_root_finish_container).setVisibility(View.GONE);
    }

    /**
     * 送付国リストが取得済みであるかチェックを行う
     * @return true：既に保持済み false：保持されていない
     */
    private boolean hasCountryList(){
        // A count of 0 means the list must be synced first; any positive count, such as 3 stored
        // countries, counts as present.
        final long count = OrderCountryAccessor.getWritable(getApplicationContext()).getCount();
        return count > 0;
    }


    /**
     * 送付国リストの取得
     * 	サーバから同期する
     */
    private void getCountryList(){
        if(!NetworkUtils.isConnected(getApplicationContext())){
            // Offline, the dialog keeps the screen open, so a root button can be pressed again to
            // retry.
            showNetWorkErrDialog(false);
        }
        else{
            final ProgressDialog progress = AppUtil.createProgressDialog(CreatorRegistActivity.this, null);
            progress.show();
            OrderCountryAccessor.getWritable(getApplicationContext()).sync(new OrderCountryAccessor.OrderCountrySyncListener(){
                @Override
                public void onException(){
                    progress.dismiss();
                    final AppException appException = new AppException(ErrorCode.E011701);
                    // A sync exception shows the generic error and closes the screen (isFinish
                    // true).
                    handleError(R.string.ErrMsg, appException, true);
                }

                @Override
                public void onComplete(final List<OrderCountry> result){
                    progress.dismiss();
                    // A null or empty list is handled like an exception and closes the screen, so
                    // the input fragment is never shown without countries.
                    if(CommonUtils.isNull(result) || result.size() == 0){
                        final AppException appException = new AppException(ErrorCode.E011702);
                        handleError(R.string.ErrMsg, appException, true);
                    }
                    else{
                        // Only a non-empty list reaches the input fragment, which is built without
                        // a Creator.
                        setCreatorRegistInputFragment();
                    }
                }
            });
        }
    }

    /**
     * 初回登録
     * @param creator Creator情報
     */
    private void firstRegist(final Creator creator){
        final ProgressDialog progress = AppUtil.createProgressDialog(CreatorRegistActivity.this, getString(R.string.ProgressDialogMessage));
        progress.show();
        // The Creator from the confirm fragment is sent the same way for every mode; the finish
        // container is shown only on success.
        CreatorAccessor.getWritable(getApplicationContext()).firstRegistrationCreator(new CreatorAccessor.FirstRegistrationListener(){
            @Override
            public void onSuccess(){
                progress.dismiss();
                setFinishLayout();
            }

            @Override
            public void onFailed(){
                progress.dismiss();
                final AppException appException = new AppException(ErrorCode.E011703);
                // A failed request closes the screen after the error dialog, and no waiting time
                // is stored because finishRegist is not reached.
                handleError(R.string.ErrMsg, appException, true);
            }
        }, creator);
    }

    /**
     * ネットワークエラーのダイアログを表示する
     * @param isFinish 終了 true 継続 false
     */
    private void showNetWorkErrDialog(final boolean isFinish){
        new MaterialDialog.Builder(CreatorRegistActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.NetworkErr)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        if(isFinish){
                            // Only isFinish true closes the activity; getCountryList passes false,
                            // so the root screen stays open.
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * エラー処理
     * @param stringId エラー時に表示する文字列リソースID
     * @param e ベースエラー
     * @param isFinish 画面を閉じるフラグ
     */
    private void handleError(final int stringId, final BaseAppException e, final boolean isFinish){
        // エラーダイアログを表示する。
        AppUtil.showAlertDialog(CreatorRegistActivity.this, getString(stringId), e, isFinish);
        // トラッキング(例外発生時のみ)を行う。
        TRACKER.send(Report.exception(e));
        // Firebaseに通知する。
        this.errFire(e);
    }

    @Override
    public final void onClickConfirm(final Creator creator){
        // The Creator is kept so that back() from the confirm fragment can rebuild the input
        // fragment with the same values.
        mCreator = creator;
        setCreatorRegistConfirmFragment(creator);
    }

    @Override
    public final void onClickBackToRoot(){
        // mCreator is left as it is here; only back() from the input fragment clears it.
        setRootLayout();
    }

    @Override
    public final void onClickRegist(final Creator creator){
        mCreator = creator;
        firstRegist(creator);
    }

    @Override
    public final void onClickBackToInput(final Creator creator){
        mCreator = creator;
        // Rebuilds the input fragment from the confirm fragment's Creator so the entered values
        // are shown again.
        setCreatorRegistInputFragment(creator);
    }

    @Override
    public final void onCreatorResistConfirmException(final int stringId, final BaseAppException e, final boolean isFinish){
        // Errors raised in the confirm fragment go through the same dialog, tracker and errFire
        // path as this activity's own errors.
        handleError(stringId, e, isFinish);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_CREATOR_MAIN_REGIST, Action.BACK_TO_TOP, "アクションバー"));
                AppUtil.backToHome(this);
                break;
            default:
                break;
        }
        // Returns true for every item, so none is passed to the superclass; the up button goes
        // home without storing a waiting time.
        return true;
    }

    @Override
    protected final void onResume(){
        super.onResume();
    }

    /**
     * The superclass is not called; back() alone decides whether to step back, store the waiting
     * time or close.
     */
    @Override
    public final void onBackPressed(){
        back();
    }


    /**
     * 端末のバックボタンを押したときに動く処理を宣言する
     */
    private void back(){
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final View rootFragment = findViewById(R.id.creator_regist_root_fragment);
        // A visible fragment container means the user is in the input or confirm step; the current
        // fragment's class decides where back goes.
        if(rootFragment.getVisibility() != View.GONE){
            /* 登録/変更フラグメント画面での端末のバックボタン */
            if(fragmentManager.findFragmentById(R.id.creator_regist_root_fragment) instanceof CreatorRegistInputFragment){
                // Going back from input to root drops the entered Creator, so the next input
                // fragment starts from the stored creator or empty.
                mCreator = null;
                setRootLayout();
            }
            else if(fragmentManager.findFragmentById(R.id.creator_regist_root_fragment) instanceof CreatorRegistConfirmFragment){
                // From confirm, the input fragment is rebuilt with the Creator saved in
                // onClickConfirm.
                setCreatorRegistInputFragment(mCreator);
            }
            else{
                finish();
            }
        }
        else{
            final View finishContainer = findViewById(R.id.creator_regist_root_finish_container);
            if(finishContainer.getVisibility() == View.VISIBLE){
                // On the finish container the back key acts like the finish button and stores the
                // waiting time before closing.
                finishRegist();
            }
            else{
                // On the root container the activity closes without setResult, so the caller gets
                // the default RESULT_CANCELED.
                finish();
            }
        }
    }

}
