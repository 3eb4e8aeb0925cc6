/*
 * Builds the settings screen as a fixed list of rows and dispatches each row tap by the row's
 * Action. The same ArrayList is stored in mList and handed to SettingsListAdapter, so a tapped
 * position indexes straight into mList. Row taps open the Play Store page, compose a support mail,
 * show a web page in WebViewActivity, open the license screen, or open ListDialog. ListDialog is a
 * MaterialDialog with three choices; its list positions are the ids that dispatchDialogMenu
 * switches on. The action bar's up arrow logs an event and hands navigation to AppUtil.backToHome.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.ListDialogAdapter;
import jp.co.lorvevio.android.magazine.adapter.SettingsListAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.DialogListItem;
import jp.co.lorvevio.android.magazine.vo.SettingsContent;

/**
 * 設定画面。
 */
public class SettingActivity extends FirebaseAppCompatActivity
        implements AdapterView.OnItemClickListener {
    /** ロガー。 */
    private static final Logger LOGGER = Logger.getLogger(SettingActivity.class, false);
    
    /** トラッカー。 */
    private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
    
    /** リスト。 */
    private ArrayList<SettingsContent> mList;

	/**
	 * Returns a plain explicit intent with no extras, so callers only need to start it.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, SettingActivity.class);
	}
	
    /**
     * 画面生成。
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The base class must be set up before the content view and list are built.
        super.onCreate(savedInstanceState);
        makeLayout();              // レイアウト生成
        // mList must be filled before any tap arrives, because onItemClick reads the row's Action
        // from it by position.
        mList = makeContentList(); // リスト生成
        setAdapter(mList);         // アダプター情報設定
    }
    
    /**
     * レイアウト生成。
     */
    private void makeLayout() {
        // 画面レイアウト設定
        setContentView(R.layout.setting);
        // アクションバーの表示・非表示を設定
        ActionBar actionBar = getSupportActionBar();
        // Turns on the up arrow; its taps reach onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    
    /**
     * アダプター情報設定。
     * @param list               リスト。
     */
    private void setAdapter(ArrayList<SettingsContent> list) {
        // The adapter gets the same list instance as mList, which keeps adapter positions and
        // mList indexes in step.
        SettingsListAdapter sla = new SettingsListAdapter(this, 0, list);
        ListView listView = (ListView)findViewById(R.id.setting_list);
        listView.setDivider(null);
        // Row taps come back to this activity's onItemClick.
        listView.setOnItemClickListener(this);
        listView.setAdapter(sla);
    }
    
    /**
     * 設定画面リスト生成。
     * @return リスト。
     */
    private ArrayList<SettingsContent> makeContentList() {
        // Row order is the on-screen order. Label rows carry Action.OTHER, so tapping them falls
        // to the default branch in onItemClick. The last argument is true on the last row of each
        // group and on the closing blank label.
        ArrayList<SettingsContent> list = new ArrayList<SettingsContent>();
        list.add(new SettingsContent(getString(R.string.S1003), SettingsContent.Pattern.Label, SettingsContent.Action.OTHER, false));
        // The app version is formatted into the S1012 text, so this row shows the running version.
        list.add(new SettingsContent(getString(R.string.S1012,AndroidAppsUtils.getAppVersion(getApplicationContext())), SettingsContent.Pattern.Content, SettingsContent.Action.APPVER, false));
        list.add(new SettingsContent(getString(R.string.S1004), SettingsContent.Pattern.Content, SettingsContent.Action.RATEAPP, false));
        list.add(new SettingsContent(getString(R.string.S1027), SettingsContent.Pattern.Content, SettingsContent.Action.OFFICIAL, false));
        list.add(new SettingsContent(getString(R.string.S1010), SettingsContent.Pattern.Content, SettingsContent.Action.CONTACT, true));
        list.add(new SettingsContent(getString(R.string.S1005), SettingsContent.Pattern.Label, SettingsContent.Action.OTHER, false));
        list.add(new SettingsContent(getString(R.string.S1006), SettingsContent.Pattern.Content, SettingsContent.Action.USERAGREEMENT, false));
        list.add(new SettingsContent(getString(R.string.S1007), SettingsContent.Pattern.Content, SettingsContent.Action.PRIVACY, false));
        list.add(new SettingsContent(getString(R.string.S1013), SettingsContent.Pattern.Content, SettingsContent.Action.COMMERCE, true));
        list.add(new SettingsContent(getString(R.string.S1017), SettingsContent.Pattern.Label, SettingsContent.Action.OTHER, false));
        list.add(new SettingsContent(getString(R.string.S1018), SettingsContent.Pattern.Content, SettingsContent.Action.LICENSE, true));
        // A blank label closes the list; it also carries Action.OTHER, so taps on it do nothing.
        list.add(new SettingsContent("", SettingsContent.Pattern.Label, SettingsContent.Action.OTHER, true));
        
        return list;
    }
    
    /**
     * Google Playストアに飛ぶ。
     */
    private void browsePlayPage() {
        // The store URL comes from AppSettings under play_url and is not changed before it is
        // parsed.
        StringBuilder url 
            = new StringBuilder(AppSettings.getString(getApplicationContext(), R.string.play_url));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url.toString()));
        // Restricting the package means only the Play Store app is asked to open the URL, not a
        // browser.
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }
    
    /**
     * メールを送る。
     */
    private void sendMail() {
        // The mail subject is the app name plus the version, e.g. name "Mag" and version "2.0"
        // give "Mag[ver.2.0]".
        String packageName = AndroidAppsUtils.getAppName(getApplicationContext()) + "[ver." + AndroidAppsUtils.getAppVersion(getApplicationContext()) + "]";
        
        // The body is S1011 filled with the OS release, device brand, device model and the
        // invitation id; the id is "" when there is no account or no user.
        StringBuilder message 
            = new StringBuilder(getString(R.string.S1011, Build.VERSION.RELEASE, Build.BRAND, Build.MODEL, getInvitationId()));
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // EXTRA_EMAIL takes an array of recipients; here it holds one address, read from
        // AppSettings.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {AppSettings.getString(getApplicationContext(), R.string.mail_address)} );
        intent.putExtra(Intent.EXTRA_SUBJECT, packageName);
        intent.putExtra(Intent.EXTRA_TEXT, message.toString());
        startActivity(intent);
    }
    
    /**
     * 紹介用IDを返す。
     * @return 紹介用ID。
     */
    private String getInvitationId() {
        // アカウントアクセサ生成
        UserAccessor accessor = UserAccessor.getWritable(getApplicationContext());
        // アカウントがあるかチェック
        if (accessor.hasAccount() == false) {
            // The accessor is closed here as well, because the finally block below only guards the
            // getUser call.
            accessor.close();
            return "";
        }
        
        User user = null;
        // The finally block closes the accessor even if getUser throws.
        try {
            // ユーザー取得
            user = accessor.getUser();
        } finally {
            // アクセサクローズ
            accessor.close();
        }
        
        // A null user yields "", so the mail body still gets a string argument.
        if (CommonUtils.isNull(user)) {
            return "";
        }
        
        // The account's invitation id becomes the last format argument of the mail body.
        return user.getAccount().getInvitationId();
    }
    
    /**
     * ライセンス情報画面へ遷移させる。
     */
    private void execLicenseInformationActivity() {
        // Opens the license screen with no extras.
        Intent intent = new Intent(getApplicationContext(), LicenseInformationActivity.class);
        startActivity(intent);
    }
    
    /**
     * WEBページを表示。
     * @param url 表示するURL。
     */
    private void browseWebPage(String url) {
        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
        // The page URL travels to WebViewActivity under the extra key "url_to_load".
        intent.putExtra("url_to_load", url);
        startActivity(intent);
    }
    
    /**
     * ダイアログメニュー ディスパッチ。
     * @param dispatchId ディスパッチID。
     */
    private void dispatchDialogMenu(int dispatchId) {
    	// dispatchId is the position tapped in ListDialog.getList: 0 sends mail and 1 opens the
    	// Play page. Position 2 (Cancel) matches no case, so nothing runs before the dialog is
    	// dismissed.
    	switch (dispatchId) {
        case 0: // Eメールで送る
            sendMail();
            break;
		case 1: // Google Play ストアでレビューする
            // The rating event is sent before leaving for the store, tagged PLAY_RATE. The version
            // row's path to the same page is tagged PLAY_VERSION instead.
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SETTING, Action.PLAY_RATE, "-"));
		    browsePlayPage();
			break;
		}    	
    }

    /**
     * アイテムクリック。
     * @param adapterView クリックされたリスト。
     * @param v クリックされたビュー。
     * @param which クリックされた位置。
     * @param arg3 クリックされた行のID。
     */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View v, int which, long arg3) {
        // which is the adapter position and is used as an index into mList unchanged, so the list
        // order and the adapter order must stay the same.
        SettingsContent.Action action = mList.get(which).getAction();
        
        switch (action) {
		case APPVER:
		    TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SETTING, Action.PLAY_VERSION, "-"));
		    browsePlayPage();
			break;
        case RATEAPP:
            // Each tap builds a new ListDialog, and that dialog keeps its own MaterialDialog
            // reference.
            new ListDialog().show();
            break;
        case CONTACT:
            sendMail();
            break;
        case USERAGREEMENT:
            // USERAGREEMENT, PRIVACY, OFFICIAL and COMMERCE differ only in which AppSettings URL
            // they pass to browseWebPage.
            browseWebPage(AppSettings.getString(getApplicationContext(), R.string.agreement_url));
            break;
        case PRIVACY:
            browseWebPage(AppSettings.getString(getApplicationContext(), R.string.privacy_url));
            break;
        case OFFICIAL:
            browseWebPage(AppSettings.getString(getApplicationContext(), R.string.magsinc_jp_url));
            break;
        case COMMERCE:
            browseWebPage(AppSettings.getString(getApplicationContext(), R.string.commerce_url));
            break;
        case LICENSE:
            execLicenseInformationActivity();
            break;
		// Reached by the Action.OTHER label rows.
		default:
			break;
		}
    }
    
    /**
     * リスト項目クリック時処理。
     */
   	private final class ListDialog implements AdapterView.OnItemClickListener {
   		/** ダイアログ。 */
   		private MaterialDialog mDialog;
   		
       /** //  [*01 ◆ 処理概要 ◆]
        *  1. リスト系ダイアログを表示させる。
        */
   		private void show() {
   	        // ダイアログ作成
   	        mDialog = new MaterialDialog.Builder(SettingActivity.this)
   	                .customView(getView(), false)
   	                .build();
               // mDialog is assigned before show, so the click handler can dismiss it.
               mDialog.show();
   		}
   		
        /** //  [*02 ◆ 処理概要 ◆]
         *  1.レイアウト生成
         *  2.リスト表示
         *  3.リスナー設定
         */
        private View getView() {
   	        // The layout is inflated into a new FrameLayout. With a non-null root, inflate
   	        // attaches to it and returns the FrameLayout, and findViewById still reaches the
   	        // inflated children.
   	        LayoutInflater inflater
               = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            //  リストレイアウト生成
            View view = inflater.inflate(R.layout.dialog_list_setting_screen, new FrameLayout(getApplicationContext()));
            // The dialog title and explanatory text come from S1025 and S1026.
            TextView titleTextView = (TextView)view.findViewById(R.id.dialog_list_setting_screen_explain_title);
            titleTextView.setText(R.string.S1025);
            TextView contentTextView = (TextView)view.findViewById(R.id.dialog_list_setting_screen_explain_content);
            contentTextView.setText(R.string.S1026);
            // The list's taps go to this inner class's onItemClick, not to the activity's.
            ListView listView = (ListView)view.findViewById(R.id.dialog_list_setting_screen_list);
                // アダプター生成
            ListDialogAdapter lda
                = new ListDialogAdapter(getApplicationContext(), R.layout.dialog_list_item, getList());
            // アダプター情報設定
            listView.setAdapter(lda);
            // リスナー設定
            listView.setOnItemClickListener(this);
   	     
   	        // This view is passed to customView with scroll wrapping off.
   	        return view;
        }

   		/** //  [*03 ◆ 処理概要 ◆]
   		 *  1.リスト項目生成。
   		 * @return リスト。
   		 */
   		private ArrayList<DialogListItem> getList() {
   	        // The item order sets the ids that dispatchDialogMenu receives: S1022 is 0, S1023 is 1
   	        // and Cancel is 2.
   	        ArrayList<DialogListItem> list = new ArrayList<DialogListItem>();
   	        list.add(new DialogListItem(null, getString(R.string.S1022), null, DialogListItem.DialogListMode.CENTER));
               list.add(new DialogListItem(null, getString(R.string.S1023), null, DialogListItem.DialogListMode.CENTER));
   	        list.add(new DialogListItem(null, getString(R.string.Cancel), null, DialogListItem.DialogListMode.CENTER));
   	        return list;
   		}
   		
        /** //  [*04 ◆ 処理概要 ◆]
         *  1.クリック時処理。
         */
   		@Override
   		public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
   			// 処理分岐.
   			dispatchDialogMenu(which);
   			// ダイアログを閉じる。
               mDialog.dismiss();
   		}
   	}
   	
    /**
     * Inflates R.menu.settings; returning true lets the menu be shown.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings, menu);
        return true;
    }
    
    /**
     * メニュークリック。
     * @param menuItem クリックされたメニュー。
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // アイテムのIDを元に処理分岐を行う
        switch (menuItem.getItemId()) {
        // Sent by the up arrow that makeLayout enables.
        case android.R.id.home:
            // ほぼホーム画面に戻るのと同義
            TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SETTING, Action.BACK_TO_TOP, "アクションバー"));
            AppUtil.backToHome(this);
            break;
        default:
            break;
        }
        
        // Returns true for every item, so items that match no case are also reported as handled.
        return true;
    }
    
    /**
     * Resume。
     */
    @Override
    protected final void onResume() {
        // Only forwards to the base class.
        super.onResume();
    }
}
