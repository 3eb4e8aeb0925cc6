/*
 * Shows an image built from a magazine and lets the user post it, with their own text, to Twitter
 * or Facebook, giving points for posts up to a daily limit. onCreate checks the network, reads the
 * magazine, client content and page index from saved state or the intent, and derives the
 * promotion type from them. It then builds the layout and produces the share image, either by
 * composing a template page in CreateSnsShareImageTask or by saving one page bitmap. The image
 * path is kept in mFilePath for both post handlers. Twitter login opens the OAuth URL in a browser
 * and completes in onNewIntent, and successful posts go through givePostedPoint, which reads and
 * bumps per-service daily counters.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.CounterAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.asunaro.sns.twitter.TwitterOAuth;
import jp.co.lorvevio.android.lib.asunaro.sns.twitter.TwitterPost;
import jp.co.lorvevio.android.lib.asunaro.sns.twitter.TwitterUtil;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.GivenPoints;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.MagSettings.SNSPromotionType;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.task.CreateSnsShareImageTask;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.SnsDataUtil;
import jp.co.lorvevio.android.magazine.vo.ClientContent;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.TwitterException;

/**
 * SNSの投稿画面Activity
 *
 */
public class SnsShareActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * ログ出力用
	 */
	private static final Logger LOGGER = Logger.getLogger(SnsShareActivity.class, false);

	/**
	 * Analytics
	 */
	private static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();
	
	/**
	 * マガジンデータ。
	 */
	private Magazine mMagazine;
	
	/**
	 * プレビュー用のページ内切り取り画像情報等を含むデータ
	 */
	private ClientContent mClientContent;

	/**
	 * ページインデックス。
	 */
	private int mPageIndex;

	/**
	 * 項目::テンプレートデータ用
	 */
	public static final String EXTRA_KEY_TEMPLATE = "extra_key_browse_template";
	
	/**
	 * 項目::プレビュー用
	 */
	public static final String EXTRA_KEY_CLIENT_CONTENT = "extra_key_client_content";

	/**
	 * 項目;;ページインデックス用
	 */
	public static final String EXTRA_KEY_PAGE_INDEX = "extra_key_page_index";

	/**
	 * 共有イメージファイルパス。
	 */
	private String mFilePath;

	/**
	 * プログレスダイアログ。
	 */
	private ProgressDialog mImageDialog;

	/**
	 * 共有実装用。
	 */
	private CallbackManager callbackManager;

	/**
	 * 共有。
	 */
	private ShareDialog shareDialog;

	/**
	 * プロモーションの種類。
	 */
	private MagSettings.SNSPromotionType mPromotionType;
	
	/**
	 * Intent作る人。
	 * 
	 * @param context コンテキスト
	 * @param magazine マガジン
	 * @param clientContent 切り取りデータ
	 * @param index ページINDEX
	 * @return intent
	 */
	public static Intent createIntent(Context context, @NonNull Magazine magazine, ClientContent clientContent, int index) {
		// Puts the three extras under the same keys getData reads back; clientContent may be null,
		// which later makes the promotion type DEFAULT.
		Intent intent = new Intent(context, SnsShareActivity.class);
		intent.putExtra(EXTRA_KEY_TEMPLATE, magazine);
		intent.putExtra(EXTRA_KEY_CLIENT_CONTENT, clientContent);
		intent.putExtra(EXTRA_KEY_PAGE_INDEX, index);
		return intent;
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
        // The Facebook callback needs no extra setup after onActivityResult, because that call
        // forwards to callbackManager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_share);
		// makeLayout later clears only the SHOW_HOME display bit, so this up arrow stays.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Checked before any data is read, so an offline start shows the network error with the
		// finish flag set and stops here.
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			AppException exception = new AppException(ErrorCode.E012121);
			handleError(getString(R.string.NetworkErr), exception, true);
			return;
		}

		// Must run before the null check and before the promotion type is tested, because it fills
		// mMagazine, mClientContent, mPageIndex and mPromotionType.
		getData(savedInstanceState);
        
        if(CommonUtils.isNull(this.mMagazine)) {
	        AppException exception = new AppException(ErrorCode.E012117);
	        handleError(R.string.ErrMsg, exception, true);
			return;
        }
		
		// Only the DEFAULT type creates callbackManager and shareDialog; onActivityResult and the
		// Facebook post button rely on them.
		if (this.mPromotionType == SNSPromotionType.DEFAULT) {
			initFacebook();
		}

        // The layout is built before the image is requested, so the edit box and buttons appear
        // while the image is still being made.
        makeLayout();
		
        TemplateData templateData;
        try {
			// Any AppException from the template lookup goes to handleError with the finish flag
			// set, like the null result below.
			templateData = getTemplateData(mMagazine.getTemplateId());
		} catch (AppException e) {
			handleError(R.string.ErrMsg, e, true);
			return;
		}
        if(CommonUtils.isNull(templateData)) {
	        AppException exception = new AppException(ErrorCode.E012120);
			handleError(R.string.ErrMsg, exception, true);
			return;
        }

		// If getShareImage throws after initImage has shown its dialog, this int overload of
		// handleError dismisses mImageDialog before the alert.
		try {
			getShareImage(templateData);
		} catch (AppException | IllegalTemplateException e) {
			handleError(R.string.ErrMsg, e, true);
		}
	}

	/**
	 * データ準備。
	 * 
	 * @param savedInstanceState savedInstanceState
	 */
	private void getData(Bundle savedInstanceState) {
		// A saved Bundle wins over the launch intent, so after recreation the values written in
		// onSaveInstanceState are used; a missing page index falls back to 0 in both paths.
		if (!CommonUtils.isNull(savedInstanceState)) {
			this.mMagazine = (Magazine) savedInstanceState.getSerializable(EXTRA_KEY_TEMPLATE);
			this.mClientContent = (ClientContent) savedInstanceState.getSerializable(EXTRA_KEY_CLIENT_CONTENT);
			this.mPageIndex = savedInstanceState.getInt(EXTRA_KEY_PAGE_INDEX, 0);
		} else {
			this.mMagazine = (Magazine) this.getIntent().getSerializableExtra(EXTRA_KEY_TEMPLATE);
			this.mClientContent = (ClientContent) this.getIntent().getSerializableExtra(EXTRA_KEY_CLIENT_CONTENT);
			this.mPageIndex = this.getIntent().getIntExtra(EXTRA_KEY_PAGE_INDEX, 0);
		}

		// The promotion type is not saved in the Bundle; it is always re-derived here from
		// mClientContent.
		this.mPromotionType = getPromotionType();
	}

	/**
	 * プロモーションの種類を取得。
	 * 
	 * @return プロモーション種類。
	 */
	private SNSPromotionType getPromotionType() {
		// With no client content there is no promotion setting to read, so the plain DEFAULT flow
		// is used.
		if (CommonUtils.isNull(this.mClientContent)) {
			return SNSPromotionType.DEFAULT;
		}

		return SNSPromotionType.getPromotionType(this.mClientContent.getSnsPromotionType());
	}

	/**
	 * @param templateId テンプレートID
	 * @return テンプレート
	 * @throws AppException 
	 */
	private TemplateData getTemplateData(String templateId) throws AppException {
        // May return null; onCreate treats null as an error of its own.
        return TemplateDao.getWritable(getApplicationContext()).getTemplateDataById(templateId);
	}

	/**
	 * 表示用画像を取得。
	 * 
	 * @param templateData テンプレートデータ
	 * @throws AppException AppException
	 * @throws IllegalTemplateException IllegalTemplateException
	 */
	private void getShareImage(TemplateData templateData) throws AppException, IllegalTemplateException {

		// Only SINGLE_PAGE_TO_TWITTER takes the page bitmap path; DEFAULT and every other type
		// compose the image from the template binding.
		if (this.mPromotionType == SNSPromotionType.DEFAULT) {
			initImage(templateData.getBinding());
		} else if (this.mPromotionType == SNSPromotionType.SINGLE_PAGE_TO_TWITTER) {
			initSinglePageBitmap();
		} else {
			initImage(templateData.getBinding());
		}
	}

	/**
	 * 共有画像を生成する。
	 * 
	 * @param binding
	 * @throws AppException
	 * @throws IllegalTemplateException
	 */
	private void initImage(int binding) throws AppException, IllegalTemplateException {
		// The dialog is kept in mImageDialog so that handleError(int, ...) can dismiss it when any
		// later step fails.
		this.mImageDialog = showProgressDialog();
		this.mImageDialog.show();
		// The task gets the application context, the magazine and the binding; its result comes
		// back through the listener as a file path or a BaseAppException.
		CreateSnsShareImageTask task =
				new CreateSnsShareImageTask(this.getApplicationContext(), this.mMagazine, binding,
						new EventListener<String>() {

							@Override
							public void onSuccess(String filePath) {
								// Runs when the task reports success: the dialog goes first, then
								// the path is stored so both post handlers and showImage can use
								// it.
								SnsShareActivity.this.mImageDialog.dismiss();
								// 生成した画像を表示する。
								SnsShareActivity.this.mFilePath = filePath;
								SnsShareActivity.this.showImage();
							}

							@Override
							public void onFailed(BaseAppException exception) {
								// A failed image build shows the error with the finish flag set,
								// because there is nothing to share without the image.
								SnsShareActivity.this.mImageDialog.dismiss();
								SnsShareActivity.this.handleError(R.string.ErrMsg, exception, true);
							}

						});
		// getMagazinePage runs here on the calling thread, reading the asset template, before the
		// task starts; its exceptions reach onCreate.
		task.execute(getMagazinePage());
	}

	/**
	 * 共有画像を表示する。
	 */
	private void showImage() {
		// Does nothing when no path has been set yet, so the image view stays unchanged.
		if (!CommonUtils.isEmpty(this.mFilePath)) {
			ImageView imageView = (ImageView) this.findViewById(R.id.sns_share_image);
			// Decodes the file off the main thread with default BitmapFactory options and fills
			// the share image view.
			FilePathBitmapWorkerTask.loadBitmapAsync(
					this.getApplicationContext(), this.mFilePath, imageView, null, new BitmapFactory.Options());
		}
	}

	/**
	 * シングルページを表示する。
	 * 
	 */
	private void initSinglePageBitmap() throws AppException {
		// ARGB_8888 asks for a full-colour bitmap of the page at mPageIndex.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = this.mMagazine.getPageBitmap(this.getApplicationContext(), this.mPageIndex, options);
		// Runs on the calling thread and shows no progress dialog; the saved file's path becomes
		// the shared image just as the task result does in initImage.
		this.mFilePath = new MagazineInfo().saveMagazineForShare(this.getApplicationContext(), bitmap, false).getPath();
		this.showImage();
	}
	
	/** 現在のMagazinePageを取得 */
	private MagazinePage getMagazinePage() throws AppException, IllegalTemplateException {
		MagazinePicture[] magazinePictures;
		String baseImage;
		try {
			// The asset template's "page" object supplies both the picture list and the base image
			// name.
			JSONObject json = getJSONTemplateData().getJSONObject("page");
			magazinePictures = createImagePrefVo(json);
			baseImage = json.getString("base_img");
		} catch (JSONException e) {
			// A missing key or a wrong type in the template JSON is rethrown as an AppException
			// carrying the JSONException.
			throw new AppException(ErrorCode.E012111, e);
		}
        // The page is built with index 0; apart from the base image and pictures, the remaining
        // arguments are fixed.
        return new MagazinePage(0, baseImage, magazinePictures, null, 0, 0);
	}
	
	/** Assetsからテンプレートデータを取得 */
	private JSONObject getJSONTemplateData() throws IllegalTemplateException {
		// Reads the template from the app's assets, so it does not depend on the template data
		// fetched in onCreate.
		AssetManager assetManager = this.getResources().getAssets();
		StringBuilder streamBuilder = new StringBuilder();
		BufferedReader reader = null;
		try {
		    // The asset file name comes from a string resource.
		    InputStream stream = assetManager.open(getString(R.string.sns_share_template_json));
		    reader = new BufferedReader(new InputStreamReader(stream));
		    String rawTemplateData = "";
			// readLine drops line breaks, so the lines are joined without them; JSON does not need
			// them between tokens.
			while ((rawTemplateData = reader.readLine()) != null) {
				streamBuilder.append(rawTemplateData);
			}
			return new JSONObject(streamBuilder.toString());
		} catch (IOException e) {
			// Open or read failures and parse failures get separate error codes, both as
			// IllegalTemplateException.
			throw new IllegalTemplateException(ErrorCode.E012112, e);
		} catch (JSONException e) {
			throw new IllegalTemplateException(ErrorCode.E012113, e);
		} finally {
			// Closing the BufferedReader also closes the wrapped InputStreamReader and asset
			// stream; a failure to close is only logged, so it never hides the result or the
			// original exception.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					LOGGER.d("getJSONTemplateData", "close failed");
				}
			}
		}
	}

	/**
	 * {@link JSONObject}から{@link MagazinePicture}だけを作成する。
	 * 
	 * @param jsonObj {@link MagazinePicture}を作成するための情報が記述された{@link JSONObject}。
	 * @return {@link MagazinePicture}の配列。
	 */
	private MagazinePicture[] createImagePrefVo(JSONObject jsonObj) throws JSONException {
		// 画像情報がない場合、当然コンストラクトできないのでnullで返す
		if (!jsonObj.has("image_pref")) {
			// Without "image_pref" the result is null, not an empty array; a present but empty
			// array gives a zero-length array.
			return null;
		}

		// Each array element must be a JSON object; keys read with getString or getJSONArray throw
		// JSONException if missing, which getMagazinePage wraps.
		List<JSONObject> imageList = JsonUtils.asList(jsonObj.getJSONArray("image_pref"));
		List<MagazinePicture> magazinePictureList = new ArrayList<>();
		for (JSONObject imageObj : imageList) {
			String id = imageObj.getString("id");
			JSONArray centerPositionArr = imageObj.getJSONArray("center_position");
			// Values are read with getString and then parsed, so the template may hold numbers or
			// numeric strings; text that is not a number throws NumberFormatException, which is
			// not caught here.
			float centerPositionX = Float.parseFloat(centerPositionArr.getString(0));
			float centerPositionY = Float.parseFloat(centerPositionArr.getString(1));
			JSONArray rectArr = imageObj.getJSONArray("rect");
			// rect is read as left, top, right, bottom; for example ["10","20","110","220"]
			// becomes RectF(10, 20, 110, 220).
			float rectLeft = Float.parseFloat(rectArr.getString(0));
			float rectTop = Float.parseFloat(rectArr.getString(1));
			float rectRight = Float.parseFloat(rectArr.getString(2));
			float rectBottom = Float.parseFloat(rectArr.getString(3));
			String imgPath = null;
			// isNull is true both for an absent key and for JSON null, so imgPath stays null in
			// either case.
			if (!imageObj.isNull("cutting_img")) {
				imgPath = imageObj.getString("cutting_img");
			}
			// rad is required and parsed the same way as the coordinates.
			float rad = Float.parseFloat(imageObj.getString("rad"));
			
			// The id must parse as an int, for example "3" becomes 3; "3.0" would throw
			// NumberFormatException.
			magazinePictureList
					.add(new MagazinePicture(Integer.parseInt(id), new RectF(rectLeft,
																				rectTop,
																				rectRight,
																				rectBottom),
																			new PointF(centerPositionX,
																				centerPositionY),
																			rad,
																			imgPath));
		}

		// The zero-length array only gives toArray its type; toArray allocates one of the list's
		// size.
		MagazinePicture[] magazinePictureArr = new MagazinePicture[0];
		return magazinePictureList.toArray(magazinePictureArr);
	}

	/**
	 * Facebook初期化。
	 */
	private void initFacebook() {
		// The callback manager receives activity results through onActivityResult and routes them
		// to the share dialog's callback.
		this.callbackManager = CallbackManager.Factory.create();
		this.shareDialog = new ShareDialog(this);
		this.shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

			@Override
			public void onSuccess(Sharer.Result result) {
				((EditText) findViewById(R.id.sns_share_edit_box)).setText("");
				// Clears the edit box and counts the post against the Facebook counter, separate
				// from the Twitter one.
				SnsShareActivity.this.givePostedPoint(getString(R.string.count_sns_share_facebook));
			}

			@Override
			public void onCancel() {
				LOGGER.d("initFacebook", "onCancel");
			}

			@Override
			public void onError(FacebookException error) {
				// A share error shows S2115 with the SDK's message and does not close the screen.
				LOGGER.d("initFacebook", "onError");
				AppException exception = new AppException(ErrorCode.E012110);
				String errMsg = getString(R.string.S2115, error.getLocalizedMessage());
				handleError(errMsg, exception, false);
			}

		});
	}

	/**
	 * 画面構成。
	 * 
	 */
	private void makeLayout() {

		// ホームアイコンを非表示にする。
		ActionBar actionBar = this.getSupportActionBar();
		// A mask of DISPLAY_SHOW_HOME with value 0 clears only that bit and leaves the other
		// display options, such as home-as-up, unchanged.
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);

		// 説明文。
		TextView explain = (TextView) this.findViewById(R.id.sns_share_explain_text);
		// The explanation text depends only on whether client content was supplied.
		explain.setText(CommonUtils.isNull(this.mClientContent)
				? R.string.S2135
				: R.string.S2134);
		
		// 投稿内容。
		makeEditBoxLayout();

		// ボタン。
		makeButtonLayout();
	}

	/**
	 * 投稿内容を組み立てる。
	 */
	private void makeEditBoxLayout() {
		// The counter shows only the typed length; the colour below checks the text together with
		// the promotion suffix.
		EditText editText = (EditText) findViewById(R.id.sns_share_edit_box);
		final TextView countText = (TextView) findViewById(R.id.sns_share_edit_box_count);

		// Sets the starting count before any typing, since the watcher only fires on changes.
		countText.setText(String.valueOf(editText.getText().toString().length()));

		// Read once here, after getData has set mClientContent; the suffix does not change while
		// the screen is open.
		final String addString = this.getAddPromotionString();
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Updated on every change with the number of characters typed so far.
				countText.setText(String.valueOf(Integer.toString(s.length())));		

				// The colour uses the same rule onClickTwitterPost applies: typed text plus
				// suffix; red warns that the post would be refused.
				int color = TwitterUtil.isValidCount(s + addString) 
						? Color.GRAY : Color.RED;
				countText.setTextColor(color);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				//使わない
			}

			@Override
			public void afterTextChanged(Editable s) {
				//使わない
			}

		});
	}

	/**
	 * ボタンを組み立てる。
	 */
	private void makeButtonLayout() {
		// In single-page mode the whole Facebook block is hidden and only Twitter is offered.
		if (this.mPromotionType == SNSPromotionType.SINGLE_PAGE_TO_TWITTER) {
			this.findViewById(R.id.sns_share_facebook_button_container).setVisibility(View.GONE);
			makeTwitterLayout();
		} else {
			makeTwitterLayout();
			makeFacebookLayout();
		}
	}
	
	/**
	 * Twitterの設定についてのみ
	 */
	private void makeTwitterLayout() {
		// Also called after login, logout and some errors to refresh which Twitter button is
		// visible.
		LinearLayout loginButton = (LinearLayout) this.findViewById(R.id.sns_share_twitter_login);
		LinearLayout postButton = (LinearLayout) this.findViewById(R.id.sns_share_twitter_post);
		//ボタンイベント。
		loginButton.setOnClickListener(this);
		// Both buttons always get the listener; visibility alone decides which one the user can
		// press.
		postButton.setOnClickListener(this);

		// Logged in shows only the post button, otherwise only the login button.
		if (TwitterUtil.isLoginTwitter(this.getApplicationContext())) {
			loginButton.setVisibility(View.GONE);
			postButton.setVisibility(View.VISIBLE);
		} else {
			loginButton.setVisibility(View.VISIBLE);
			postButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Facebookの設定についてのみ
	 */
	private void makeFacebookLayout() {
		// Both buttons keep the click listener, but the login button is always hidden, so only
		// posting is reachable.
		LinearLayout loginButton = (LinearLayout) this.findViewById(R.id.sns_share_facebook_login);
		LinearLayout postButton = (LinearLayout) this.findViewById(R.id.sns_share_facebook_post);
		// FBログインは利用しないのでボタンビューごと非表示にする
		loginButton.setOnClickListener(this);
		postButton.setOnClickListener(this);
		loginButton.setVisibility(View.GONE);
		postButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 本日の投稿回数に応じてポイントを付与する。
	 * 
	 * @param counterType カウンターの種類を表す文字列。
	 */
	private void givePostedPoint(String counterType) {
		// Counts are kept per counter type and per day, so Twitter and Facebook posts are limited
		// separately.
		long todaysTweetCount = getTodaysCount(counterType);
		// The point_sns_share integer is used here as the daily number of rewarded posts.
		long numberOfTweetsAllowed = getResources()
				.getInteger(R.integer.point_sns_share);

		// For example, with a limit of 3: a count of 2 gives points and goes to 3; the next post
		// sees 3 >= 3, gets the S2116 toast and the count stays 3.
		if (todaysTweetCount >= numberOfTweetsAllowed) {
			showToast(getString(R.string.S2116));
		} else {
			// The counter is bumped only after points are given, so posts over the limit never
			// raise it.
			AppUtil.givePoint(getApplicationContext(), GivenPoints.PUBLICITY);
			String message = getString(R.string.S2146,
					Long.toString(GivenPoints.PUBLICITY.getPoint()));
			showToast(message);
			count(counterType);
		}

	}

	/**
	 * 本日のSNS共有の回数
	 * 
	 * @param counterString カウンター。
	 * @return 回数
	 */
	private long getTodaysCount(String counterString) {
		// The accessor is closed in finally, so a failing query does not leave it open.
		CounterAccessor accessor = CounterAccessor.getWritable(this.getApplicationContext());
		try {
			return accessor.getDailyCounter(counterString, new Date());
		} finally {
			accessor.close();
		}
	}

	/**
	 * SNS共有の回数をカウント
	 * 
	 * @param counterType カウンターの種類を表す文字列。
	 */
	private void count(String counterType) {
		// Same open, use and close pattern as getTodaysCount, on the same counter name.
		CounterAccessor accessor = CounterAccessor.getWritable(this.getApplicationContext());
		try {
			accessor.incrementDailyCounter(counterType, new Date());
		} finally {
			accessor.close();
		}
	}

	// ///////////////////////////
	// 以下はトーストやダイアログ系の表示補助的な処理
	// ///////////////////////////
	/**
	 * トーストを画面に表示する
	 * 
	 * @param string トーストに表示したい文字列
	 */
	private void showToast(String string) {
		// Shows a toast built by AppUtil with this activity as context.
		AppUtil.showToast(this, string).show();
	}

	/**
	 * テンプレートIDが取れない場合には NULLが返ります。
	 * 
	 * @return テンプレートIDを取得
	 */
	private String getTrackingTemplateId() {
		// The literal "NULL" stands in for the ID in analytics labels when there is no magazine.
		return CommonUtils.isNull(this.mMagazine) ? "NULL" : this.mMagazine.getTemplateId();
	}

	/**
	 * <p>
	 * オーソライズ処理中のエラーのTwitterExceptionから認証状態にあるかどうかを判定する。
	 * </p>
	 * 
	 * @param e TwitterException
	 * @return 認証状態を表すフラグ。
	 */
	private boolean judgeAuthentication(TwitterException e) {
		// A 401 status means the stored token is not accepted, so the caller removes it.
		if (e.getStatusCode() == 401) {
			return false;
		}

		// 原因の例外メッセージが認証チャレンジに関するものであれば認証情報無しと判断させる
		if (e.getCause() == null) {
			// With no cause and no 401 the user is still treated as logged in, and the error is
			// handled as a normal failure.
			return true;
		}

		// Only these two exact cause messages count as missing credentials; any other cause text
		// keeps the login state.
		if ("No authentication challenges found".equals(e.getCause().getMessage())
				|| "Received authentication challenge is null".equals(e.getCause().getMessage())) {
			return false;
		}

		Log.v("judgeAuthentication", e.getCause().getMessage());

		// Reaching here means the failure is reported as a network, rate-limit or generic error
		// instead.
		return true;
	}

	/**
	 * 認証情報を削除する。
	 * 
	 * @param e TwitterException
	 */
	private void removeAuthentication(TwitterException e) {
		// The stored token is removed first, so makeTwitterLayout below sees the user as logged
		// out and brings back the login button.
		TwitterUtil.removeAccessToken(this.getApplicationContext());
		handleError(getString(R.string.S2144), new AppException(ErrorCode.E012122, e), false);
		makeTwitterLayout();
	}

	/**
	 * Twitterにログインリンクをクリックした時の処理
	 */
	private void onClickTwitterLogin() {
		// The application context is captured because the callbacks outlive this call.
		final Context context = this.getApplicationContext();
		final ProgressDialog progress = showProgressDialog();
		progress.show();
		// The callback URL resource tells the OAuth flow where to return; the reply arrives in
		// onNewIntent.
		boolean ret = TwitterOAuth.getOAuthUrl(context
			, new TwitterOAuth.OnUrlTaskCallbackListener() {

				@Override
				public void onSuccessful(String url) {
					progress.dismiss();
					// The authorization page opens in an external viewer through ACTION_VIEW.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
				}

				@Override
				public void onFailed(int responseCode, TwitterException twitterException) {
					progress.dismiss();
					// Network failures get a generic message; other failures show S2104 with the
					// HTTP response code.
					if (twitterException.isCausedByNetworkIssue()) {
						AppException exception = new AppException(ErrorCode.E012101, twitterException);
						SnsShareActivity.this.handleError(R.string.ErrMsg, exception, false);
					} else {
						AppException exception = new AppException(ErrorCode.E012103, twitterException);
						String errMsg = SnsShareActivity.this.getString(R.string.S2104, String.valueOf(responseCode));
						SnsShareActivity.this.handleError(errMsg, exception, false);
					}
				}

				@Override
				public void onCancelled() {
					// A cancelled request only shows an information dialog; the layout is left as
					// is.
					progress.dismiss();
					SnsShareActivity.this.showAlertDialog(R.string.S2106);
				}

				@Override
				public void onExceptionOccurred(Exception e) {
					progress.dismiss();
					AppException exception = new AppException(ErrorCode.E012106, e);
					SnsShareActivity.this.handleError(SnsShareActivity.this.getString(R.string.ErrMsg), exception, false);
					makeTwitterLayout();
				}
			}, getString(R.string.twitter_callback_url_sns_share_activity));

		// false means the URL request was not started, so no callback will dismiss the dialog; it
		// is dismissed here.
		if (!ret) {
			Toast.makeText(context, this.getString(R.string.S2107), Toast.LENGTH_SHORT).show();
			progress.dismiss();
			makeTwitterLayout();
		}
	}

	/**
	 * Twitterにポストリンクをクリックした時の処理
	 * 
	 * @throws AppException AppException
	 */
	private void onClickTwitterPost() throws AppException {
		// The progress dialog is shown before validation, so every exit path below dismisses it.
		final Context context = this.getApplicationContext();
		final ProgressDialog progress = showProgressDialog();
		progress.show();

		// The text sent is the typed text plus the same promotion suffix the counter colour uses.
		@SuppressWarnings("deprecation")
		String message = ((SpannableStringBuilder) ((EditText) findViewById(R.id.sns_share_edit_box))
				.getText()).toString();
		message += this.getAddPromotionString();

		// Checked on the full message, suffix included; if it fails, no request is made and S2133
		// is shown.
		if (TwitterUtil.isValidCount(message)) {
			// Without an image file the post is not attempted; the thrown AppException goes to
			// onClick, which handles it with the finish flag set.
			if (CommonUtils.isEmpty(this.mFilePath)) {
				progress.dismiss();
				AppException exception = new AppException(ErrorCode.E012114);
			    throw exception;
			}
			
			// Posts the text and the image file asynchronously; the listener reports the outcome.
			boolean ret = TwitterPost.tweet(context, message, this.mFilePath,
				new TwitterPost.OnTweetTaskCallbackListener() {

					@Override
					public void onSuccessful() {
						progress.dismiss();
						// Points and the daily Twitter counter are handled only after the post
						// succeeds.
						givePostedPoint(getString(R.string.count_sns_share_twitter));
					}

					@Override
					public void onFailed(int responseCode, TwitterException twitterException) {
						progress.dismiss();
						// The authentication check comes first, so a 401 leads to logout even when
						// the exception also reports a network issue.
						if (!judgeAuthentication(twitterException)) {
							// 認証情報無しと断定される場合には認証情報がないものとして処理をする
							removeAuthentication(twitterException);
						} else {
							// Order after that: network issue, then rate limit, then a generic
							// error showing the response code.
							if (twitterException.isCausedByNetworkIssue()) {
								AppException exception = new AppException(ErrorCode.E012101, twitterException);
								SnsShareActivity.this.handleError(R.string.ErrMsg, exception, false);
							} else {
								if (twitterException.exceededRateLimitation()) {
									AppException exception = new AppException(ErrorCode.E012102, twitterException);
									SnsShareActivity.this.handleError(R.string.ErrMsg, exception, false);
								} else {
									AppException exception = new AppException(ErrorCode.E012105, twitterException);
									String errMsg = SnsShareActivity.this.getString(R.string.S2104, String.valueOf(responseCode));
									SnsShareActivity.this.handleError(errMsg, exception, false);
								}
							}
						}
					}

					@Override
					public void onCancelled() {
						progress.dismiss();
						SnsShareActivity.this.showAlertDialog(R.string.S2106);
					}

					@Override
					public void onExceptionOccurred(Exception e) {
						progress.dismiss();
						AppException exception = new AppException(ErrorCode.E012108, e);
						SnsShareActivity.this.handleError(SnsShareActivity.this.getString(R.string.ErrMsg), exception, false);
						makeTwitterLayout();
					}
				});

			// false means the request was not started, so no callback will dismiss the dialog here
			// either.
			if (!ret) {
				progress.dismiss();
				this.showAlertDialog(R.string.S2105);
				makeTwitterLayout();
			}

		} else {
			// The dialog is dismissed after the alert is built; no post is made.
			this.showAlertDialog(getString(R.string.S2133));
			progress.dismiss();
		}
	}
	
	/**
	 * Facebook共有用のコンテンツを作成する。
	 * 
	 * @return 共有コンテンツ
	 * @throws AppException
	 */
	private SharePhotoContent prepShareContent() throws AppException {
		// Both checks throw AppException; onClick shows the error without the finish flag.
		if(CommonUtils.isEmpty(this.mFilePath)) {
			AppException exception = new AppException(ErrorCode.E012115);
		    throw exception;
		}
		
		//投稿するビットマップ
		Bitmap shareImage = BitmapFactory.decodeFile(mFilePath, null);
		
		// decodeFile returns null for a missing or unreadable file, and a zero-size bitmap is also
		// refused.
		if(CommonUtils.isNull(shareImage) || shareImage.getWidth() <= 0 || shareImage.getHeight() <= 0) {
			AppException exception = new AppException(ErrorCode.E012116);
		    throw exception;
		}

		// Read as plain text; unlike the Twitter post, no promotion suffix from client content is
		// added.
		String message = ((EditText) findViewById(R.id.sns_share_edit_box))
				.getText().toString();

		// The caption stays empty; the text goes into the hashtag field below.
		SharePhoto photo = new SharePhoto.Builder().setBitmap(shareImage)
				.setCaption("").build();
		// The hashtag is the default S2101 text with the URL, a line break, then the user's
		// message; client promotion text is not used here.
		SharePhotoContent content = new SharePhotoContent.Builder()
				.addPhoto(photo)
				.setShareHashtag(
						new ShareHashtag.Builder().setHashtag(
								this.getString(R.string.S2101,
										this.getString(R.string.magsinc_jp_url))
										+ "\n" + message).build()).build();
		
		return content;
	}

	/**
	 * 投稿の後ろに追加する文言を取得して返します。
	 * 
	 * @return String 追加する文言。
	 */
	private String getAddPromotionString() {
		// プロモーション文言がない場合は既定の文言とURLをつける
		return CommonUtils.isNull(this.mClientContent)
				|| CommonUtils.isEmpty(this.mClientContent.getSnsPromotionText())
				? " " + this.getString(R.string.S2101, this.getString(R.string.magsinc_jp_url))
				: " " + this.mClientContent.getSnsPromotionText();
	}

	/**
	 * @return ProgressDialog 進行状況ダイアログ。
	 */
	private ProgressDialog showProgressDialog() {
		// Only creates the dialog; each caller calls show() and dismiss() itself.
		return AppUtil.createProgressDialog(this, null);
	}
	
	/**
	 * 画像生成中のダイアログを消す。
	 */
	private void dismissImageProgressDialog() {
		// mImageDialog is set only by initImage, so it may still be null when an error happens
		// earlier.
		if(!CommonUtils.isNull(this.mImageDialog)) {
			this.mImageDialog.dismiss();
		}
	}

	/**
	 * 情報ダイアログを表示する。
	 * 
	 * @param messageId
	 */
	private void showAlertDialog(int messageId) {
		// Shows a dialog with a fixed title and one OK button, taking a resource ID.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.InfoDialogTitle)
			.content(messageId)
			.positiveText(R.string.OK)
			.show();
	}

	/**
	 * 情報ダイアログを表示する。
	 * 
	 * @param messageString
	 */
	private void showAlertDialog(String messageString) {

		// Same dialog as the resource-ID overload, with a ready-made message string.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
		builder.title(R.string.InfoDialogTitle)
			.content(messageString)
			.positiveText(R.string.OK)
			.show();
	}

	/**
	 * BaseAppExceptionハンドリングを行う。
	 * 
	 * @param messageId 表示するメッセージID。
	 * @param exception BaseAppExceptionException。
	 * @param isNeedFinish 終了を含むかどうか。
	 */
	private void handleError(int messageId, BaseAppException exception, boolean isNeedFinish) {
		// Dismisses the image dialog first so it does not stay over the alert; the String overload
		// below does not.
		dismissImageProgressDialog();
		AppUtil.showAlertDialog(this, getString(messageId), exception, isNeedFinish);
		// Each handled error is also reported to analytics.
		TRACKER.send(Report.exception(exception));
	}

	/**
	 * BaseAppExceptionハンドリングを行う。
	 * 
	 * @param message 表示するメッセージ。
	 * @param exception BaseAppExceptionException。
	 * @param isNeedFinish 終了を含むかどうか。
	 */
	private void handleError(String message, BaseAppException exception, boolean isNeedFinish) {
		// Shows the alert and reports the exception; mImageDialog is left as it is.
		AppUtil.showAlertDialog(SnsShareActivity.this, message, exception, isNeedFinish);
		TRACKER.send(Report.exception(exception));
	}
	
	// ///////////////////////////
	// 以下はActivityにより継承されたメソッドにより実装
	// ///////////////////////////

	/**
	 * @return boolean 作ったかどうか。
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating items, so the action bar shows only the up button.
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// super is called first, but the result is always true whatever it returns.
		super.onOptionsItemSelected(item);

		switch(item.getItemId()) {
		case android.R.id.home:
			// アクションバーの戻るボタン。
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SNS_SHARE, Action.BACK_TO_TOP, "アクションバー"));
			// The up button is tracked and then leads home through AppUtil.
			AppUtil.backToHome(this);
			break;
		default:
			break;
		}

		// true marks every item as handled, including the default case.
		return true;
	}
	
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes results to the Facebook callback manager so the share dialog's registered
		// callback runs.
		this.callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onClick(View view) {
		// Every branch first checks the network; when offline it shows the network error with the
		// finish flag set and returns.
		switch (view.getId()) {
		case R.id.sns_share_facebook_login:
			if (!NetworkUtils.isConnected(getApplicationContext())) {
				AppException exception = new AppException(ErrorCode.E012121);
				handleError(getString(R.string.NetworkErr), exception, true);
				return;
			}

			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SNS_SHARE, Action.FACEBOOK_LOGIN, "-"));
			break;
		// The analytics event is sent before checking whether sharing can be done, so it counts
		// attempts.
		case R.id.sns_share_facebook_post:
			if (!NetworkUtils.isConnected(getApplicationContext())) {
				AppException exception = new AppException(ErrorCode.E012121);
				handleError(getString(R.string.NetworkErr), exception, true);
				return;
			}

			TRACKER.send(
					AnalyticsReport.event(Category.CATEGORY_SNS_SHARE,
							Action.FACEBOOK_POST,
							"テンプレートID：" + getTrackingTemplateId()));

			// If the share dialog cannot show photo content, S2147 is shown and nothing is posted.
			if (!ShareDialog.canShow(SharePhotoContent.class)) {
				this.showAlertDialog(R.string.S2147);
				break;
			}

			try {
				SharePhotoContent content = prepShareContent();
				// AUTOMATIC lets the SDK choose how to show the share; the outcome arrives in the
				// callback registered in initFacebook.
				this.shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
			} catch(AppException e) {
				handleError(R.string.ErrMsg, e, false);
				break;
			}
			break;
		case R.id.sns_share_twitter_login:
			if (!NetworkUtils.isConnected(getApplicationContext())) {
				AppException exception = new AppException(ErrorCode.E012121);
				handleError(getString(R.string.NetworkErr), exception, true);
				return;
			}

			// The event is sent after the login request returns, whatever the asynchronous result.
			onClickTwitterLogin();
			TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SNS_SHARE, Action.TWITTER_LOGIN, "-"));
			break;
		case R.id.sns_share_twitter_post:
			if (!NetworkUtils.isConnected(getApplicationContext())) {
				AppException exception = new AppException(ErrorCode.E012121);
				handleError(getString(R.string.NetworkErr), exception, true);
				return;
			}

			// The event is sent when onClickTwitterPost returns without throwing, including after
			// a failed length check, since the post itself finishes later.
			try {
				onClickTwitterPost();
				TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SNS_SHARE, Action.TWITTER_POST, "テンプレートID："
					+ getTrackingTemplateId()));
			} catch (AppException e) {
				// A missing image file ends here with the finish flag set.
				handleError(R.string.ErrMsg, e, true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		// 認証終了後にTwitterからアプリに戻ってきた際にOAuth認証の続きを行う。
		super.onNewIntent(intent);
		// Used when returning from the browser: the intent carries the OAuth reply that
		// startAuthorize completes.
		final Context context = getApplicationContext();
		final ProgressDialog progress = showProgressDialog();
		progress.show();
		// The same callback URL resource as in onClickTwitterLogin lets the reply be matched to
		// this flow.
		boolean ret = TwitterOAuth.startAuthorize(context, intent, 
			new TwitterOAuth.OnOAuthTaskCallbackListener() {

				@Override
				public void onSuccessful() {
					// After success the layout is refreshed to show the post button, and the
					// screen name is fetched in the background.
					progress.dismiss();
					Toast.makeText(context, getString(R.string.S2109), Toast.LENGTH_SHORT).show();

					// Twitter連携ボタン(ログインする)を消して
					// Twitter投稿ボタンを表示させる
					makeTwitterLayout();

					// ユーザー名を保存
					SaveTwitterUserNameTask asyncTask = new SaveTwitterUserNameTask();
					asyncTask.execute();
				}

				@Override
				public void onFailed(int responseCode, TwitterException twitterException) {
					progress.dismiss();
					// Network failures get a generic message; other failures show S2104 with the
					// response code.
					if (twitterException.isCausedByNetworkIssue()) {
						AppException exception = new AppException(ErrorCode.E012101, twitterException);
						SnsShareActivity.this.handleError(R.string.ErrMsg, exception, false);
					} else {
						AppException exception = new AppException(ErrorCode.E012104, twitterException);
						String errMsg = SnsShareActivity.this.getString(R.string.S2104, String.valueOf(responseCode));
						SnsShareActivity.this.handleError(errMsg, exception, false);
					}
				}

				@Override
				public void onCancelled() {
					progress.dismiss();
					SnsShareActivity.this.showAlertDialog(R.string.S2106);
				}

				@Override
				public void onExceptionOccurred(Exception e) {
					progress.dismiss();
					AppException exception = new AppException(ErrorCode.E012107, e);
					SnsShareActivity.this.handleError(SnsShareActivity.this.getString(R.string.ErrMsg), exception, false);
					makeTwitterLayout();
				}
			}, this.getString(R.string.twitter_callback_url_sns_share_activity));

		// false means no callback will run, so the dialog is dismissed here and nothing else
		// happens.
		if (!ret) {
			progress.dismiss();
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves the same three keys getData reads; mFilePath is not saved, so onCreate builds the
		// image again after recreation.
		savedInstanceState.putSerializable(EXTRA_KEY_TEMPLATE, this.mMagazine);
		savedInstanceState.putSerializable(EXTRA_KEY_CLIENT_CONTENT, this.mClientContent);
		savedInstanceState.putInt(EXTRA_KEY_PAGE_INDEX, this.mPageIndex);
	}

	/**
	 * Twitterのユーザー名を保存する。
	 * 
	 */
	private class SaveTwitterUserNameTask extends AsyncTask<Void, Void, String> {

		/**
		 * Set in doInBackground and read in onPostExecute to decide between saving and reporting.
		 */
		private BaseAppException mException;
		
		/*
		 * （非 Javadoc）
		 * 
		 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
		 */
		@Override
		protected String doInBackground(Void... args) {
			// The empty string is returned when the lookup fails; onPostExecute then reports the
			// error and does not save it.
			String userName = "";
			try {
				// Runs on a background thread because fetching the screen name is a network call.
				userName = TwitterUtil.getUserScreenName(getApplicationContext());
			} catch (TwitterException e) {
				mException = new AppException(ErrorCode.E012123, e);
			}
			// The return value goes to onPostExecute on the main thread.
			return userName;
		}

		/*
		 * （非 Javadoc）
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String userName) {
			super.onPostExecute(userName);
			// An error skips the save, so any stored name is left as it was.
			if(!CommonUtils.isNull(this.mException)) {
				handleErrorInBackground(this.mException);
				return;
			}
			
			// 取得されたスクリーンネームを保存する
			SnsDataUtil.saveTwitterUserName(getApplicationContext(), userName);
		}
		
		/**
		 * バックグラウンドスレッドのエラーハンドリングを行う。
		 * 
		 * @param exception BaseAppException。
		 */
		private void handleErrorInBackground(BaseAppException exception) {
			// Called from onPostExecute, so it runs on the main thread and can show the alert
			// without the finish flag.
			handleError(R.string.ErrMsg, exception, false);
		}

	}
}
