package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;

/**
 * Entry point for VIEW links. It always forwards to SplashActivity and finishes. The action and
 * IDs are attached only when the link is recognised and complete.
 */
public class IntentDispatcherActivity extends Activity {

    /**
     * ロガー
     */
    private static final Logger LOGGER = Logger.getLogger(
            IntentDispatcherActivity.class, false);

    public static final String ACTION_TEMPLATE_DOWNLOAD = "action_template_download";

    public static final String EXTRA_KEY_TEMPLATE_DOWNLOAD = "extra_key_template_download";

    public static final String ACTION_ACTIVATE_CAMPAIGN = "action_activate_campaign";

    public static final String EXTRA_KEY_CLIENT_ID = "extra_key_client_id";

    public static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get this intent.
        final Intent thisIntent = this.getIntent();

        // CLEAR_TOP with NEW_TASK brings SplashActivity up in its task and clears any activities
        // above an existing instance.
        final Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Obtain the URI.
        final Uri uri = this.getUriInformation(thisIntent);
        // Non-VIEW intents, intents without data, and links with another scheme still open the
        // splash screen, only without extras.
        if (CommonUtils.isNull(uri) || !this.isMagsScheme(uri)) {
            // Navigate to Splash Activity.
            this.startActivity(intent);
            // finish this activity.
            this.finish();
            return;
        }

        // Obtain the action.
        final String action = this.getAction(uri);

        // No action.
        if (CommonUtils.isEmpty(action)) {
            // Navigate to Splash Activity.
            this.startActivity(intent);
            // finish this activity.
            this.finish();
            return;
        }

        // If the required IDs are missing, the action is not set either, so SplashActivity
        // receives a plain launch intent.
        if (ACTION_TEMPLATE_DOWNLOAD.equals(action)) {
            // Get the template ID.
            String templateId = getTemplateIdFromUri(uri);
            if (!CommonUtils.isEmpty(templateId)) {
                intent.putExtra(EXTRA_KEY_TEMPLATE_DOWNLOAD, templateId);
                // Set the action.
                intent.setAction(action);
            }
        } else if (ACTION_ACTIVATE_CAMPAIGN.equals(action)) {
            // Get the client ID.
            int clientId = this.getClientIdFromUri(uri);
            // Get the content ID.
            int contentId = this.getContentIdFromUri(uri);
            // Zero stands for an absent ID, so both IDs must be present before the campaign action
            // is attached.
            if (0 != clientId && 0 != contentId) {
                intent.putExtra(EXTRA_KEY_CLIENT_ID, clientId);
                intent.putExtra(EXTRA_KEY_CONTENT_ID, contentId);
                // Set the action.
                intent.setAction(action);
            }
        }

        // Navigate to Splash Activity.
        this.startActivity(intent);
        // finish this activity.
        this.finish();
    }

    /**
     * Retrieve the URI from this intent.
     * 
     * @param thisIntent this intent
     * @return the URI
     */
    private Uri getUriInformation(Intent thisIntent) {

        // Make sure the action is view.
        if (!Intent.ACTION_VIEW.equals(thisIntent.getAction())) {
            // Any action other than ACTION_VIEW gives null, which onCreate treats as "no link".
            return null;
        }

        // Obtain the URI.
        return thisIntent.getData();
    }

    /**
     * Called only after onCreate has checked the URI for null. The scheme must equal
     * web_scheme_app exactly.
     */
    private boolean isMagsScheme(Uri uri) {
        // Obtain the scheme from the URI.
        String scheme = uri.getScheme();

        // Compare the scheme with defined scheme.
        return scheme.equals(this.getString(R.string.web_scheme_app));
    }

    /**
     * Obtain the action from the URI.
     * 
     * @param uri URI
     * @return the action
     */
    private String getAction(Uri uri) {

        // Obtain the host name from the URI.
        String host = uri.getHost();

        // The host alone selects the action. Any other host returns null and leads to a plain
        // splash launch.
        if (this.getString(R.string.web_host_download).equals(host)) {
            // It's for the template download.
            return ACTION_TEMPLATE_DOWNLOAD;
        } else if (this.getString(R.string.web_host_activate).equals(host)) {
            // It's for the campaign's activation.
            return ACTION_ACTIVATE_CAMPAIGN;
        } else {
            // No action.
            return null;
        }
    }

    /**
     * Get template ID from the URI. <br>
     * When no template ID can't find, returns null.
     * 
     * @param uri the URI
     * @return template ID
     */
    private String getTemplateIdFromUri(Uri uri) {
        return this.getQueryParameter(uri,
                this.getString(R.string.download_template_id));
    }

    /**
     * クライアントIDを配信リンクから取得する。<br>
     * クライアントIDの定義がない場合、0を返す。
     * 
     * @param uri 配信リンク
     * @return クライアントID
     */
    private int getClientIdFromUri(Uri uri) {

        // クライアントIDをURIから取得する。
        String clientId = this.getQueryParameter(uri,
                this.getString(R.string.activate_client_id));

        if (CommonUtils.isEmpty(clientId)) {
            // A missing or empty parameter maps to 0, which onCreate reads as "not given".
            return 0;
        } else {
            try {
                return Integer.parseInt(clientId);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * 通知ID(コンテンツID)を配信リンクから取得する。<br>
     * 通知IDの定義がない場合、0を返す。
     * 
     * @param uri 配信リンク
     * @return 通知ID(コンテンツID)
     */
    private int getContentIdFromUri(Uri uri) {

        // 通知IDをURIから取得する。
        String contentId = this.getQueryParameter(uri,
                this.getString(R.string.activate_content_id));

        if (CommonUtils.isEmpty(contentId)) {
            // Same convention as the client ID: 0 means the parameter was not supplied.
            return 0;
        } else {
            try {
                return Integer.parseInt(contentId);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Look for key-pair value．When cannot find, this method returns null.
     * 
     * @param uri URI
     * @param key the key
     * @return the value which paired with the key
     */
    private String getQueryParameter(Uri uri, String key) {

        String result = null;

        try {
            // android.net.Uri.getQueryParameter throws UnsupportedOperationException for
            // non-hierarchical URIs. The catches turn that into null, so callers see it as a
            // missing key.
            result = uri.getQueryParameter(key);
        } catch (Resources.NotFoundException e) {
            // Nothing to do.
            result = null;
        } catch (UnsupportedOperationException e) {
            // Nothing to do.
            result = null;
        }

        return result;
    }
}
