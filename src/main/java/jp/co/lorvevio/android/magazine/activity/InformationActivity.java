package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBar;

import com.android.volley.VolleyError;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.adapter.InformationExpandableListAdapter;
import jp.co.lorvevio.android.lib.asunaro.app.listener.InformationGroupExpandListener;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.util.AppUtil;

import org.json.JSONObject;

/**
 * Screen listing notices in an expandable list. It syncs with the server first only when launched
 * with SYNCHRONIZE_REQUEST set to true.
 */
public class InformationActivity extends FirebaseAppCompatActivity {

    /**
     * Intent extra key read by doSync. A boolean true asks onCreate to sync before the list is
     * shown.
     */
    public static final String SYNCHRONIZE_REQUEST = "synchronize_request";

    /**
     * ロガー
     */
    private static final Logger LOGGER = Logger
            .getLogger(InformationActivity.class, false);

    /**
     * トラッカー
     */
    private static final Tracker TRACKER;

    static {
        // Obtain the shared Tracker instance.
        AsunaroApplication application = AsunaroApplication.getInstance();
        // Set once when the class loads and shared by every instance, so the application instance
        // must already exist at that point.
        TRACKER = application.getDefaultTracker();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before makeLayout and showInformations, which look up the action
        // bar and the list view.
        setContentView(R.layout.information);

        this.makeLayout();

        // Without a sync request, the list is built straight from the data already on the device.
        if (this.doSync()) {
            this.syncInformations();
        } else {
            this.showInformations();
        }

    }

    /**
     * Show the up button on the action bar.
     */
    private void makeLayout() {
        ActionBar actionbar = this.getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Synchronize informations, then show them.
     */
    private void syncInformations() {

        // Create a instance of ProgressDialog.
        ProgressDialog dialog = AppUtil.createProgressDialog(this, null);
        // Show the progress dialog.
        dialog.show();

        // The sync call runs off the main thread. The progress dialog stays up until
        // afterReceiveResponse closes it, on success or error alike.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {

                InformationAccessor accessor = InformationAccessor
                        .getWritable(InformationActivity.this
                                .getApplicationContext());
                try {
                    // Synchronize informations on the server and my device.
                    accessor.sync(new JsonResponseListener() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Do the common process.
                            this.afterReceiveResponse();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            /*
                             * Send the tracker. Make a message for the error case.
                             */
                            TRACKER.send(Report.exception(error));

                            // The error is reported to Firebase through the outer activity's
                            // errFire, in addition to the tracker.
                            errFire(error);

                            // Do the common process.
                            this.afterReceiveResponse();
                        }

                        /**
                         * Make progress dialog gone and show informations.
                         */
                        private void afterReceiveResponse() {

                            // If progress dialog is showing, close it.
                            if (dialog.isShowing()) {
                                // Dismissed only while still showing, so a dialog already closed
                                // is left alone.
                                dialog.dismiss();
                            }

                            // Show informations.
                            InformationActivity.this.showInformations();
                        }
                    });
                } finally {
                    accessor.close();
                }

                // Do nothing.
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Show informations.
     */
    private void showInformations() {

        InformationExpandableListAdapter adapter = InformationExpandableListAdapter
                .newInstance(this);

        ExpandableListView listView = (ExpandableListView) this.findViewById(R.id.information_expandable_listview);
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new InformationGroupExpandListener(
                this.getApplicationContext(), adapter));
    }

    /**
     * Synchronize requirement is existed, return true.</br>
     * In contrast, requirement is nothing, it returns false.
     * 
     * @return Synchronize requirement is existed, return true.
     */
    private boolean doSync() {

        boolean result = false;

        // Get the intent.
        Intent intent = this.getIntent();

        // Get extras from the intent.
        Bundle extras = intent.getExtras();

        // An intent with no extras at all also yields false.
        if (!CommonUtils.isNull(extras)) {
            // Set the result about boolean in extras, same as return value.
            result = extras.getBoolean(InformationActivity.SYNCHRONIZE_REQUEST);
        }

        return result;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();

        // Back and the Up button both end in finishThisPage, so notices are marked read either
        // way.
        this.finishThisPage();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.information, menu);
        return true;
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // ボタン選択。

            // 解析処理
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_INFORMATION, Action.BACK_TO_TOP, "アクションバー"));

            // Same path as Back: mark everything read, then return home.
            this.finishThisPage();
        }
        // Returns true for every item, so no selection is passed on to the framework.
        return true;
    }

    /**
     * 【機能】お知らせ画面の遷移
     */
    private void finishThisPage() {

        // Synchronize all informations checked. (if the user see informations.)
        this.readAll();

        // Back to home page.
        AppUtil.backToHome(this);
    }

    /**
     * Read all informations. If informations are read, make read-flag ON.
     */
    private void readAll() {

        // Get informations from list-view. (on this application)
        ExpandableListView listView = (ExpandableListView) this.findViewById(R.id.information_expandable_listview);
        InformationExpandableListAdapter adapter = (InformationExpandableListAdapter) listView.getExpandableListAdapter();
        // Made final so the worker thread can use it. The list comes from whichever adapter
        // showInformations last set on the view.
        final List informationList = adapter.getInformationList();

        // Make a thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                InformationAccessor accessor = InformationAccessor
                        .getWritable(InformationActivity.this
                                .getApplicationContext());

                try {
                    // Begin the transaction.
                    accessor.beginTransaction();

                    // transactionSuccessful is reached only if markAsRead returns normally.
                    // endTransaction and close run in every case.
                    accessor.markAsRead(informationList);

                    // Set successful done on the transaction.
                    accessor.transactionSuccessful();
                } finally {
                    // End the transaction.
                    accessor.endTransaction();

                    accessor.close();
                }
            }
        }).start();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected final void onResume() {
        super.onResume();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected final void onDestroy() {
        super.onDestroy();
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected final void onNewIntent(Intent intent) {
        // A new intent always triggers a sync, whatever its extras, and the list is rebuilt with a
        // fresh adapter afterwards.
        super.onNewIntent(intent);
        // Do the refresh
        this.syncInformations();
    }
}
