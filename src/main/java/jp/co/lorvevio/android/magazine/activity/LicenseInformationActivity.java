/*
 * Shows the license entries fetched through LicenseRequest in a list. The screen also has an up
 * button that returns to the home screen. onCreate sets the layout and starts the fetch behind a
 * progress dialog. The callback then dismisses the dialog and either fills the list through the
 * inner adapter or shows the empty view. On failure it shows an alert, reports the exception to
 * the shared Tracker and to Firebase through the inherited errFire, and falls back to the empty
 * view.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.LicenseRequest;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;

/**
 * Extends FirebaseAppCompatActivity so that handleError can call errFire, which sends the error
 * through the Firebase instance the parent obtains in its onCreate.
 */
public class LicenseInformationActivity extends FirebaseAppCompatActivity {

    /**
     * ロガー
     */
    private static final Logger LOGGER = Logger.getLogger(
            LicenseInformationActivity.class, false);

    /**
     * トラッカー
     */
    private static final Tracker TRACKER;

    static {
        // Obtain the shared Tracker instance.
        AsunaroApplication application = AsunaroApplication.getInstance();
        // Assigned once, when the class is first loaded, from the application's default tracker,
        // so every instance of this screen shares it.
        TRACKER = application.getDefaultTracker();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Must run first, because the parent's onCreate sets the FirebaseAnalytics field that
        // errFire later relies on.
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.license_information);

        // アクションバーを表示する。
        ActionBar actionbar = this.getSupportActionBar();
        // Clicks on this up arrow arrive in onOptionsItemSelected with the id android.R.id.home.
        actionbar.setDisplayHomeAsUpEnabled(true);

        // ライセンス情報を取得する。
        getLicenseInfo();
    }

    /**
     * ライセンス情報取得
     */
    private void getLicenseInfo() {

        // Create a instance of ProgressDialog.
        final ProgressDialog progress = AppUtil.createProgressDialog(this, null);
        // show the progress dialog
        progress.show();

        LicenseRequest request = LicenseRequest.getReadable(getApplicationContext());

        // The fetch finishes in one of two callbacks, and both close the progress dialog before
        // changing the layout.
        request.getLicenseInfo(new EventListener<List<LicenseRequest.LicenseInfo>>() {
            @Override
            public void onSuccess(List<LicenseRequest.LicenseInfo> result) {
                progress.dismiss();

                // An empty result shows the empty view, not an empty list, so the user sees the
                // same screen as after a failed fetch.
                if (result.isEmpty()) {
                    // 情報なし画面を表示する。
                    showEmptyLayout();
                } else {
                    // 情報ありリスト画面を表示する。
                    showListLayout(result);
                }
            }

            @Override
            public void onFailed(BaseAppException e) {
                // The dialog is dismissed before handleError so that the progress spinner does not
                // stay over the error alert.
                progress.dismiss();

                // エラー処理
                handleError(e);
                // 情報なし画面を表示する。
                showEmptyLayout();
            }
        });
    }

    /**
     * 情報なし画面を表示する。
     */
    private void showEmptyLayout() {
        // The empty view and the list are always switched as a pair, so that exactly one of them
        // is visible.
        findViewById(R.id.license_information_empty).setVisibility(View.VISIBLE);
        findViewById(R.id.license_information_list).setVisibility(View.GONE);
    }

    /**
     * 情報リストを表示する
     *
     * @param infoList 情報リスト
     */
    private void showListLayout(List<LicenseRequest.LicenseInfo> infoList) {
        // リスト要素
        ListView licenseList = ((ListView) findViewById(R.id.license_information_list));

        // アダプタ
        findViewById(R.id.license_information_empty).setVisibility(View.GONE);
        licenseList.setVisibility(View.VISIBLE);
        // The resource id 0 is never used for layout here, because getView inflates its own row
        // layout.
        licenseList.setAdapter(new LicenseAdapter(
                getApplicationContext(), 0, infoList));
    }

    // エラーハンドリング
    private void handleError(BaseAppException e) {
        /*
         * Show the error dialog.
         */
        AppUtil.showAlertDialog(this, getString(R.string.S2007), e, false);

        /*
         * Send the tracker. Make a message for the error case.
         */
        TRACKER.send(Report.exception(e));

        // 解析処理(firebase)
        errFire(e);
    }

    /**
     * Returns true for every item, so all selections are treated as handled; only the home id
     * sends the analytics event and navigates.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // ボタン選択。
            // 解析処理
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_LICENSE_INFORMATION, Action.BACK_TO_TOP, "アクションバー"));

            AppUtil.backToHome(this);
        }
        return true;
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    /**
     * ♪ライセンスアダプター(内部クラス)
     * リストデータの表示を行う。
     */
    private class LicenseAdapter extends ArrayAdapter<LicenseRequest.LicenseInfo> {

        // インフレータ
        private LayoutInflater inflater;

        /**
         * コンストラク夕
         */
        LicenseAdapter(final Context context, final int resourceId,
                       final List<LicenseRequest.LicenseInfo> infoList) {
            super(context, resourceId, infoList);
            // The inflater comes from the context that showListLayout passes in, which is the
            // application context.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // リストの作成
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // 配置対象の情報
            final LicenseRequest.LicenseInfo target = getItem(position);
            // 配置する行
            final View row = inflater.inflate(R.layout.license_information_item, null);

            // Each call inflates a new row and ignores convertView.
            TextView titleView = (TextView) row.findViewById(R.id.license_information_item_title);
            TextView licenseInfo = (TextView) row.findViewById(R.id.license_information_item_info);

            // 設定するものがなければそのまま返す
            if (CommonUtils.isNull(target)) {
                // A null item returns the row with the layout's own default texts.
                return row;
            }
            titleView.setText(target.name);
            licenseInfo.setText(target.license);

            return row;
        }
    }
}
