/*
 * Takes a code typed into the box, checks it, and sends it to the server to complete a creator
 * registration or change, with the mode read from the launching Intent into the static sDo. The
 * root button leads through closing the keyboard and validation to sendCode. On success sendCode
 * calls syncUserData, which swaps the input container for the finish container once the user data
 * sync answers. Failures go either to handleError, which shows an alert and reports to the tracker
 * and errFire, or to creatorError, which also writes 0 to both stored waiting times. sDo is shared
 * by every instance and is read by the title, the labels and the server callbacks.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CreatorAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.CreatorUtil;
import jp.co.lorvevio.android.magazine.util.ValidateUtil;

import org.json.JSONObject;

public class CreatorMainRegistActivity extends FirebaseAppCompatActivity{

    // ---------------------------------------------------------------------------------------------
    // private static fields
    // ---------------------------------------------------------------------------------------------
    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(CreatorMainRegistActivity.class, false);

    /** Tracker */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    /**
     * 本登録/変更DO
     */
    private static CreatorUtil.CREATOR_DO sDo;

    /** 本登録/変更DOのインテントキー */
    private static final String EXTRA_CREATOR_DO = "creator_do";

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
    public static Intent createIntent(final Context context, final CreatorUtil.CREATOR_DO creatorDo){
        final Intent intent = new Intent(context, CreatorMainRegistActivity.class);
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
        // The layout has to be set before setLabels and setRootLayout, whose findViewById calls
        // look up views in it.
        setContentView(R.layout.creator_main_regist);
        // Replaces the static sDo with the Intent's value, so the launching Intent decides the
        // mode for this and any later reader of sDo; a missing extra leaves sDo null.
        sDo = (CreatorUtil.CREATOR_DO) getIntent().getSerializableExtra(EXTRA_CREATOR_DO);

        final ActionBar supportActionBar = getSupportActionBar();
        // Assumes the theme provides an action bar; the up button enabled here is handled in
        // onOptionsItemSelected.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle(this.getActionBarTitle());

        setLabels();
        setRootLayout();
    }


    /**
     * REGIST gets S4300; CHANGE and null both fall to the else branch and get S4301, the same
     * split setLabels uses.
     */
    private String getActionBarTitle(){
        if(CreatorUtil.CREATOR_DO.REGIST == sDo){
            return getString(R.string.S4300);
        }
        else{
            return getString(R.string.S4301);
        }
    }

    private void setLabels(){
        // Both branches fill the same four views, the title and text of the input container and of
        // the finish container, so only the string resources differ by mode.
        if(CreatorUtil.CREATOR_DO.REGIST == sDo){
            ((TextView)findViewById(R.id.creator_main_regist_root_title)).setText(R.string.S4300);
            ((TextView)findViewById(R.id.creator_main_regist_root_text)).setText(R.string.S4302);

            ((TextView)findViewById(R.id.creator_main_regist_finish_title)).setText(R.string.S4305);
            ((TextView)findViewById(R.id.creator_main_regist_finish_text)).setText(R.string.S4307);
        }
        else{
            ((TextView)findViewById(R.id.creator_main_regist_root_title)).setText(R.string.S4301);
            ((TextView)findViewById(R.id.creator_main_regist_root_text)).setText(R.string.S4303);

            ((TextView)findViewById(R.id.creator_main_regist_finish_title)).setText(R.string.S4306);
            ((TextView)findViewById(R.id.creator_main_regist_finish_text)).setText(R.string.S4308);
        }
    }

    /**
     * 初期設定
     */
    private void setRootLayout(){
        // One container is made visible and the other gone; setFinishLayout swaps them the other
        // way after a successful sync.
        findViewById(R.id.creator_main_regist_root_container).setVisibility(View.VISIBLE);
        findViewById(R.id.creator_main_regist_finish_container).setVisibility(View.GONE);

        findViewById(R.id.creator_main_regist_root_button_0).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The keyboard is closed before validation so that any error or progress dialog
                // that follows is not opened over it.
                closeSoftwareKeyboard();
                checkInputDataValidation();
            }
        });
    }

    /**
     * 完了時のレイアウト
     */
    private void setFinishLayout(){
        findViewById(R.id.creator_main_regist_root_container).setVisibility(View.GONE);
        findViewById(R.id.creator_main_regist_finish_container).setVisibility(View.VISIBLE);

        // The finish button only gets its listener here, so it does nothing until the success path
        // has run.
        findViewById(R.id.creator_main_regist_finish_button_0).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Reached only after the server accepted the code and the user data sync answered,
                // so RESULT_OK here reports a completed registration or change.
                setResult(RESULT_OK);
                finish();
            }
        });
    }


    /**
     * ソフトウェアキーボードを閉じる
     */
    private void closeSoftwareKeyboard(){
        final LinearLayout totalLayout = (LinearLayout) findViewById(R.id.creator_main_regist_container);
        final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The outer container's window token identifies this window; HIDE_NOT_ALWAYS leaves open a
        // keyboard that was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(totalLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * バリデーションチェック
     */
    private void checkInputDataValidation(){
        // An empty string means both checks passed; any other value is the message to show, and no
        // request is made.
        final String message = checkCodeValidate();
        if(!CommonUtils.isEmpty(message)){
            validateError(message);
            return;
        }
        // The code is read from the box again with the same newline handling, so the value sent
        // matches the one just validated.
        sendCode(getCodeFromEditText());
    }

    /**
     * エラーダイアログを表示する
     * @param message エラーメッセージ
     */
    private void validateError(final String message){
        AppUtil.createInfoDialog(CreatorMainRegistActivity.this, message).show();
    }

    /**
     * バリデーション処理
     * @return エラーメッセージ
     */
    private String checkCodeValidate(){
        final String code = getCodeFromEditText();
        // Checks run in order and the first failure wins: an empty box gives S4314 without the
        // length check; with a maximum of, say, 8 in creator_regist_code_max, a 9-character code
        // gives S4315.
        if(!ValidateUtil.checkRequiredValidate(code)){
            return getString(R.string.S4314);
        }
        if(!ValidateUtil.checkMaxLengthValidate(code, getInt(R.integer.creator_regist_code_max))){
            return getString(R.string.S4315);
        }
        return "";
    }

    /**
     * EditTextからCodeを取得する
     * @return Code
     */
    private String getCodeFromEditText(){
        final Editable codeEditable = ((EditText) findViewById(R.id.creator_main_regist_root_box)).getText();
        // A null Editable becomes an empty string, which then fails the required check instead of
        // throwing.
        if(CommonUtils.isNull(codeEditable)){
            return "";
        }
        else{
            // The text goes through AppUtil.deleteNewLine before it is either checked or sent.
            return AppUtil.deleteNewLine(codeEditable.toString());
        }
    }

    /**
     * integerを取得する
     * @param intergerId id
     * @return integer
     */
    private int getInt(final int intergerId){
        final Resources resources = getResources();
        return resources.getInteger(intergerId);
    }

    /**
     * コードをサーバに送る
     * @param code Code
     */
    private void sendCode(final String code){
        // Offline, the dialog is shown with isFinish false, so the screen stays open and the
        // button can be pressed again; no request is made.
        if(!NetworkUtils.isConnected(getApplicationContext())){
            showNetWorkErrDialog(false);
        }
        else{
            final ProgressDialog progress = AppUtil.createProgressDialog(CreatorMainRegistActivity.this, getString(R.string.ProgressDialogMessage));
            progress.show();
            // Each of the three callbacks dismisses the progress dialog first, before any
            // follow-up dialog or layout change.
            CreatorAccessor.getWritable(getApplicationContext()).finalRegistrationCreator(new CreatorAccessor.FinalRegistrationListener(){
                @Override
                public void onSuccess(){
                    progress.dismiss();
                    // Only a change clears its waiting time here by writing 0; the registration
                    // waiting time is not written on this path.
                    if(CreatorUtil.CREATOR_DO.CHANGE == sDo){
                        /* 変更待ち状態の解除 */
                        CreatorUtil.saveChangingCreatorTime(getApplicationContext(), 0);
                    }
                    // The finish layout is shown from syncUserData's response, not here, so a
                    // failed sync never reaches it.
                    syncUserData();
                }

                @Override
                public void onInvalidCode(){
                    progress.dismiss();
                    final AppException appException = new AppException(ErrorCode.E011801);
                    // A rejected code keeps the screen open (isFinish false) so another code can
                    // be entered.
                    handleError(R.string.S4312, appException, false);
                }

                @Override
                public void onFailed(final boolean isNetworkError){
                    progress.dismiss();
                    // A network failure keeps the screen open, as a rejected code does; any other
                    // failure goes to creatorError, which closes the screen.
                    if(isNetworkError){
                        final AppException appException = new AppException(ErrorCode.E011802);
                        handleError(R.string.NetworkErr, appException, false);
                    }
                    else{
                        creatorError(new AppException(ErrorCode.E011803));
                    }
                }
            }, code);
        }
    }

    /**
     * サーバからUserデータを同期する
     */
    private void syncUserData(){
        if(!NetworkUtils.isConnected(getApplicationContext())){
            // Unlike the offline case in sendCode, isFinish is true here: the code has already
            // been accepted, so pressing the dialog button closes the screen.
            showNetWorkErrDialog(true);
        }
        else{
            final ProgressDialog progress = AppUtil.createProgressDialog(CreatorMainRegistActivity.this, getString(R.string.ProgressDialogMessage));
            progress.show();
            UserAccessor.getWritable(getApplicationContext()).sync(new JsonResponseListener(){
                @Override
                public void onErrorResponse(final VolleyError volleyError){
                    progress.dismiss();
                    final AppException appException = new AppException(ErrorCode.E011804, volleyError);
                    // A failed sync shows the generic error message and closes the screen; the
                    // finish layout is not shown.
                    handleError(R.string.ErrMsg, appException, true);
                }

                @Override
                public void onResponse(final JSONObject jsonObject){
                    progress.dismiss();
                    setFinishLayout();
                }
            });
        }
    }

    /**
     * ネットワークエラーのダイアログを表示する
     * @param isFinish 終了 true 継続 false
     */
    private void showNetWorkErrDialog(final boolean isFinish){
        new MaterialDialog.Builder(CreatorMainRegistActivity.this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.NetworkErr)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        // The positive button closes the activity only when isFinish is true;
                        // otherwise the activity stays open.
                        if(isFinish){
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Writes 0 to both the registration and the change waiting times, whichever mode is active,
     * then reports the exception to the tracker and to errFire before showing the dialog.
     */
    private void creatorError(final BaseAppException e){
        /* 登録/変更待ち状態の解除 */
        CreatorUtil.saveResistingCreatorTime(getApplicationContext(), 0);
        CreatorUtil.saveChangingCreatorTime(getApplicationContext(), 0);

        TRACKER.send(Report.exception(e));
        errFire(e);

        // S4310 is the default message and only CHANGE replaces it with S4311, so a null sDo gets
        // the registration text.
        String msg = getString(R.string.S4310);
        if(sDo == CreatorUtil.CREATOR_DO.CHANGE){
            msg = getString(R.string.S4311);
        }

        // The title is built from the ErrorDialogTitle format, with the exception's message as its
        // argument.
        new MaterialDialog.Builder(CreatorMainRegistActivity.this)
                .title(getString(R.string.ErrorDialogTitle, e.getMessage()))
                .content(msg)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which){
                        // This path also ends with RESULT_OK, the same result the caller gets
                        // after a successful finish.
                        setResult(RESULT_OK);
                        finish();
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
        AppUtil.showAlertDialog(CreatorMainRegistActivity.this, getString(stringId), e, isFinish);
        // トラッキング(例外発生時のみ)を行う。
        TRACKER.send(Report.exception(e));
        // Firebaseに通知する。
        this.errFire(e);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                // The up button is logged as an analytics event before AppUtil.backToHome leaves
                // this screen.
                TRACKER.send(AnalyticsReport.event(Category.CATEGORY_CREATOR_MAIN_REGIST, Action.BACK_TO_TOP, "アクションバー"));
                AppUtil.backToHome(this);
                break;
            default:
                break;
        }
        // Returns true for every item, handled or not, so no menu item is passed on to the
        // superclass.
        return true;
    }

    @Override
    protected final void onResume(){
        super.onResume();
    }

}
