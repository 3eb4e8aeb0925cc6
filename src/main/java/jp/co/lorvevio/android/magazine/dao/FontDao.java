/*
 * Keeps a local SQLite cache of font records, per client/content sync dates, and
 * client/content/font link rows, and refreshes it from the font info API. getWritable builds each
 * instance over the writable database of a shared helper singleton and loads every table and
 * column name from settings resources. syncFontInfo reads the stored date for a client/content
 * pair, posts it to the API, and on a successful reply writes fonts, links and the new date in one
 * transaction that then closes the database; getDataBase reopens it for any later call. The read
 * methods run SQL text from resources and map each row through getFontDataByCursor. The
 * re-download flow calls getRequiredReDownloadList and then saveReDownloadedList.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.RectF;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.sqlite.CursorUtils;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.Logger.Named;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Font;

import org.json.JSONException;
import org.json.JSONObject;

public class FontDao{
	private static final Logger LOGGER = Logger.getLogger(FontDao.class, false);
	/**
	 * フォントテーブル
	 */
	private String  mFontTableName;
	/**
	 * フォントテーブルのフォントID
	 */
	private String  mFontIdColumn;
	/**
	 * フォントテーブルのフォント名
	 */
	private String  mFontNameColumn;
	/**
	 * フォントテーブルのフォント名（かな）
	 */
	private String  mFontKanaColumn;
	/**
	 * フォントテーブルの言語
	 */
	private String  mLangColumn;
	/**
	 * フォントテーブルのサムネイルURL
	 */
	private String  mThumbnailUrlColumn;
	/**
	 * フォントテーブルの標準URL
	 */
	private String  mRegularUrlColumn;
	/**
	 * フォントテーブルのボールドURL
	 */
	private String  mBoldUrlColumn;
	/**
	 * フォントテーブルのイタリックURL
	 */
	private String  mItalicUrlColumn;
	/**
	 * フォントテーブルのボールドイタリックURL
	 */
	private String mBoldItalicUrlColumn   ;
	/**
	 * フォントテーブルのファイルバージョン
	 */
	private String  mFileVersionColumn;
	/**
	 * フォントテーブルのDLファイルバージョン
	 */
	private String  mDLFileVersionColumn;
	/**
	 * フォントテーブルのステータス
	 */
	private String  mStatusColumn;
	/**
	 * フォントテーブルのマージン
	 */
	private String  mMarginColumn;

    /**
     * フォント情報更新日時テーブル
     */
	private String  mModifiedTableName;
	/**
	 * フォント情報更新日時テーブルの更新日時
	 */
	private String  mModifiedDateColumn;
    /**
     * フォント情報更新日時テーブルのクライアントID
     */
	private String  mModifiedCltIdColumn;
    /**
     * フォント情報更新日時テーブルのコンテンツID
     */
	private String  mModifiedContentIdColumn;

    /**
     * クライアント・コンテンツ・フォントリンク
     */
	private String  mLinkTableName;
	/**
	 * クライアント・コンテンツ・フォントリンクのクライアントID
	 */
	private String  mLinkCltIdColumn;
	/**
	 * クライアント・コンテンツ・フォントリンクのコンテンツID
	 */
	private String  mLinkContentIdColumn;
	/**
	 * クライアント・コンテンツ・フォントリンクのフォントID
	 */
	private String  mLinkFontIdColumn;
	/**
	 * クライアント・コンテンツ・フォントリンクの状態
	 */
	private String  mLinkStatusColumn;

	/**
	 * Comes from the helper singleton, so it is the same handle other instances use;
	 * registFontLinkModified closes it, so every access goes through getDataBase, which reopens
	 * it.
	 */
	private SQLiteDatabase mDatabase;
	/**
	 * Used to resolve settings strings, SQL text and the account; set only by the constructor.
	 */
	private Context mContext;
	/**
	 * DBインスタンス取得
	 * @param context
	 * @return
	 */
	public static synchronized FontDao getWritable(Context context) {
		// Builds a new instance on every call; only the helper and its database are shared between
		// instances.
		FontDao mInstance = new FontDao(context);
		mInstance.mDatabase = FontDatabaseOpenHelper.getInstance(context).getWritableDatabase();
		//テーブル情報を取得
		mInstance.mFontTableName        = AppSettings.getString(context, R.string.font_data);
		mInstance.mFontIdColumn         = AppSettings.getString(context, R.string.font_data_column_font_id);
		mInstance.mFontNameColumn       = AppSettings.getString(context, R.string.font_data_column_font_name);
		mInstance.mFontKanaColumn       = AppSettings.getString(context, R.string.font_data_column_font_kana);
		mInstance.mLangColumn           = AppSettings.getString(context, R.string.font_data_column_lang);
		mInstance.mThumbnailUrlColumn   = AppSettings.getString(context, R.string.font_data_column_thumbnail_url);
		mInstance.mRegularUrlColumn     = AppSettings.getString(context, R.string.font_data_column_regular_url);
		mInstance.mBoldUrlColumn        = AppSettings.getString(context, R.string.font_data_column_bold_url);
		mInstance.mItalicUrlColumn      = AppSettings.getString(context, R.string.font_data_column_italic_url);
		mInstance.mBoldItalicUrlColumn  = AppSettings.getString(context, R.string.font_data_column_bold_italic_url);
		mInstance.mFileVersionColumn    = AppSettings.getString(context, R.string.font_data_column_file_version);
		mInstance.mDLFileVersionColumn  = AppSettings.getString(context, R.string.font_data_column_downloaded_file_version);
		mInstance.mStatusColumn         = AppSettings.getString(context, R.string.font_data_column_status);
		mInstance.mMarginColumn         = AppSettings.getString(context, R.string.font_data_column_margin);
		mInstance.mModifiedTableName    = AppSettings.getString(context, R.string.font_date);
		mInstance.mModifiedDateColumn   = AppSettings.getString(context, R.string.font_date_column_modified_date);
		mInstance.mModifiedCltIdColumn  = AppSettings.getString(context, R.string.font_date_column_clt_id);
		mInstance.mModifiedContentIdColumn = AppSettings.getString(context, R.string.font_date_column_content_id);
		mInstance.mLinkTableName        = AppSettings.getString(context, R.string.font_client_content_link);
		mInstance.mLinkCltIdColumn      = AppSettings.getString(context, R.string.font_client_content_link_column_clt_id);
		mInstance.mLinkContentIdColumn  = AppSettings.getString(context, R.string.font_client_content_link_column_content_id);
		mInstance.mLinkFontIdColumn     = AppSettings.getString(context, R.string.font_client_content_link_column_font_id);
		mInstance.mLinkStatusColumn     = AppSettings.getString(context, R.string.font_client_content_link_column_link_status);
		return mInstance;
	}

	/**
	 * フォント同期
	 * @param listener
	 */
	public final void syncFontInfo(final int cltId, final int contentId, final NetworkEventListener<Void> listener) {
		//アカウント情報無し
		if(CommonUtils.isNull(AppUtil.getAccount(mContext))) {
			// With no account, fails without an argument; no request is sent and the database is
			// not touched.
			listener.onFailed();
			return;
		}
		//更新日時取得
		Date result;
		try {
			// Returns null when the pair has no date row, and the request then goes out without
			// the date parameter.
			result = getModifiedDate(cltId, contentId);
		} catch (AppException e) {
			// A SQLite error while reading the date stops the sync before any network call.
			listener.onFailed(e);
			return;
		}

		//URL生成
		String url = "";
		String date  = "";

		//サーバURI取得
		String serverRootUri = AppSettings.getString(mContext, R.string.root_uri_key);
		//API URI取得
		String mApiUri = AppSettings.getString(mContext, R.string.api_get_font_info);
		//URI生成
		url = ServerUriFactory.getString(serverRootUri , mApiUri );

		if(!CommonUtils.isNull(result)){
			// Only a stored date becomes a query string; otherwise date stays empty, and the
			// isEmpty check below leaves the parameter out.
			date = AsunaroDateUtis.getQueryDateString(result);
		}

		//パラメータ生成
		Map<String, String> map = AppUtil.buildMagazineApiParameterMap(mContext);
		//日付設定
		if (CommonUtils.isEmpty(date) == false) {
			// The same key is read back from the response by convertResponseToDate.
			map.put(AppSettings.getString(mContext, R.string.api_get_font_info_modified_date_key), date);
		}
		//cltIdとcontentIdがセットされていれば、パラメータセット
		if(cltId != 0 && contentId != 0){
			map.put(AppSettings.getString(mContext, R.string.api_get_font_info_clt_id_key), String.valueOf(cltId));
			map.put(AppSettings.getString(mContext, R.string.api_get_font_info_content_id_key), String.valueOf(contentId));
		}
		//リクエスト作成
		new JsonRequestExecutor()
		.url(url).data(map)
		.listener(new JsonResponseListener(){
			@Override
			public void onResponse(JSONObject response) {
				//レスポンス解析
				LOGGER.i("get api_get_font_info new info response", response);
				AsunaroResultNode node = AsunaroResultNode.of(mContext, response);

				// A reply the server marks as failed is reported without an exception and writes
				// nothing.
				if(!node.isSuccess()){
					listener.onFailed();
				}
				else{
					// Uses a fresh instance in the callback; it works on the same shared database.
					FontDao dao = FontDao.getWritable(mContext);
					// Any AppException from parsing or from the transaction ends up in the catch.
					// The catch deletes the date row for the requested ids, so the next sync sends
					// no date, and then reports the exception.
					try {
						List<Font> list = dao.convertResponseToFontList(response);
						Date result = dao.convertResponseToDate(response);

						// Writes only when the list is non-empty and the reply carries a date.
						// Otherwise success is reported and the stored date stays as it was, so
						// the next sync sends the same date.
						if(!CommonUtils.isNull(list) && list.isEmpty() == false){
							//DBに登録
							if(!CommonUtils.isNull(result)){
								// Runs as one transaction and closes the database afterwards;
								// resetModifiedDate in the catch reopens it through getDataBase.
								dao.registFontLinkModified(list, result);
							}
						}
						listener.onSuccessful(null);
					} catch (AppException e) {
						//ロールバックにより登録失敗したことを示すため
						dao.resetModifiedDate(cltId, contentId);
						listener.onFailed(e);
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport and HTTP errors from Volley get a separate callback, not onFailed.
				listener.onVolleyError();
			}
		}).post();
	}

	/**
	 * 再ダウンロードが必要なフォント取得
	 * @return
	 * @throws AppException
	 */
	public List<Font> getRequiredReDownloadList() throws AppException {
		//SQL取得
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_data_sql_get_required_re_download);
		//取得実行
		Cursor cursor = null;
		List<Font> results;
		try {
			// The query takes no arguments. If the SQL fails, the error is converted to E031403;
			// no rows gives an empty list, not null.
			cursor = getDataBase().rawQuery(sql, null);
			results = new ArrayList<Font>();
			while(cursor.moveToNext()) {
				results.add(getFontDataByCursor(cursor));
			}
		}
		catch (SQLiteException e) {
			throw new AppException(ErrorCode.E031403, e);
		}
		finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
		return results;
	}

	/**
	 * 再ダウンロード完了フォントを保存する
	 * @param list
	 * @throws AppException
	 */
	public void saveReDownloadedList(List<Font> list) throws AppException{
		//ダウンロードバージョン更新
		for(Font zFont : list){
			// Changes the caller's Font objects so that the downloaded version equals the file
			// version before they are written back.
			zFont.setDLFileVersion(zFont.getFileVersion());
		}

		//フォントレコード登録
		registFontTable(list);
	}

	/**
	 * フォント及び更新日時登録
	 * @param list
	 * @param modifiedDate
	 * @throws AppException
	 */
	private void registFontLinkModified(List<Font> list, Date modifiedDate) throws AppException{
		// Fonts, links and the date commit together. Any exception skips setTransactionSuccessful,
		// so endTransaction rolls all three back.
		getDataBase().beginTransaction();
		try{

			//フォントレコード登録
			registFontTable(list);

			//リンクレコード登録
			registLink(list);

			//フォントリストから、クライアントID, コンテンツID取得
			Font zFirstFont = list.get(0);

			//更新日時更新
			long modifiedDateUnix = getUnixTime(modifiedDate);
			// The date lookup in registModifiedDate runs inside the open transaction, so it sees
			// rows written earlier in it.
			registModifiedDate(modifiedDateUnix, zFirstFont.getClientId(), zFirstFont.getContentId());

			getDataBase().setTransactionSuccessful();
		}finally{
			getDataBase().endTransaction();
			// Closes the shared handle after every attempt, whether it committed or not.
			getDataBase().close();
		}
	}

	/**
	 * 登録日取得
	 * @param cltId
	 * @param contentId
	 * @return
	 * @throws AppException
	 */
	private Date getModifiedDate(int cltId, int contentId) throws AppException {
		// The statement takes two positional arguments, cltId then contentId, in that order.
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_date_sql_get_by_campaign);
		//取得実行
		Cursor cursor = null;
		try {
			cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId) , String.valueOf(contentId) });
			// No row gives null. registModifiedDate then inserts, and syncFontInfo sends no date.
			// Only the first row is read.
			if (!cursor.moveToNext()) {
				return null;
			}
			//値の取得
			return CursorUtils.getValueAsDate(cursor, cursor.getColumnIndexOrThrow(mModifiedDateColumn));
		}
		catch (SQLiteException e) {
			// SQLite failures are turned into E031405, which syncFontInfo reports through
			// onFailed.
			throw new AppException(ErrorCode.E031405, e);
		}
		finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
	}

	/**
	 * 検索用登録日取得
	 * @param date
	 * @return
	 */
	private long getUnixTime(Date date) {
		 // Returns milliseconds since the epoch from Date.getTime, so one second after the epoch
		 // gives 1000. A null date falls back to the current time.
		 Date now = new Date();
		 if(CommonUtils.isNull(date)){
			 return now.getTime();
		 }
		 else{
			 return date.getTime();
		 }
	}

	/**
	 * レスポンスをFontオブジェクトへ変換
	 * @param response
	 * @return
	 */
	private List<Font> convertResponseToFontList(JSONObject response) throws AppException{
		try {
			//フォントリストキー
			String listNodeKey = AppSettings.getString(mContext, R.string.api_get_font_info_font_list_node_key);

			// A null response, or a response without the list key, gives null, which syncFontInfo
			// treats as nothing to store.
			if(CommonUtils.isNull(response) == false && JsonUtils.has(response, listNodeKey) == true) {
				List<JSONObject> fontListNode = JsonUtils.asList(response.getJSONArray(listNodeKey));

				List<Font> fontList = new ArrayList<Font>();
				for(JSONObject fontNode : fontListNode) {
					// Each JSON node is turned into a Font by Font.of. The client id, content id
					// and link status later used for the link and date rows come from these
					// objects.
					fontList.add(Font.of(mContext, fontNode));
				}
				return fontList;

			}
			else{
				return null;
			}
		} catch (JSONException e) {
			LOGGER.d("JSONException", e.getStackTrace().toString());
			// A malformed list is reported as E031402, which lands in the catch of syncFontInfo.
			throw new AppException(ErrorCode.E031402, e);
		}
	}

	/**
	 * レスポンスをDateオブジェクトへ変換
	 * @param response
	 * @return
	 */
	private Date convertResponseToDate(JSONObject response) throws AppException{
		try {
			//日付キー
			String dateKey = AppSettings.getString(mContext, R.string.api_get_font_info_modified_date_key);
			// A reply without the date key gives null, and syncFontInfo then skips the database
			// write.
			if(JsonUtils.has(response, dateKey) == false){
				return null;
			}
			else{
				Date date = AsunaroDateUtis.parseJsonDateString(response.getString(dateKey));
				return date;
			}
		} catch (JSONException e) {
			LOGGER.d("JSONException", e.getStackTrace().toString());
			// A missing or non-string date value is reported as E031401.
			throw new AppException(ErrorCode.E031401, e);
		}
	}

	/**
	 * フォント情報登録
	 * @param list
	 */
	private void registFontTable(List<Font> list) throws AppException{
		for (Font font : list) {
			registFont(font);
		}
	}

	/**
	 * フォント情報登録
	 * @param font
	 * @throws AppException
	 */
	private void registFont(Font font) throws AppException
	{

		// Chooses insert or update by looking the id up with getById, which parses the whole
		// stored row. An error in that row stops the write.
		if(CommonUtils.isNull(getById(font.getFontId()))){
			insertToFontTable(font);
		}
		else{
			updateToFontTable(font);
		}
	}
	/**
	 * レコード挿入
	 * @param font
	 */
	private void insertToFontTable(Font font) {
		insert(mFontTableName, getInfoContentValues(font));
	}
	/**
	 * レコード更新
	 * @param font
	 */
	private void updateToFontTable(Font font) {
		ContentValues cv = getInfoContentValues(font);
		// Overwrites every column of the row with this font id, except the downloaded version when
		// the font has none.
		update(mFontTableName, cv, mFontIdColumn +" = ?", new String[] {String.valueOf(font.getFontId())});
	}
	/**
	 * ContentValues生成
	 * @param font
	 * @return
	 */
	private ContentValues getInfoContentValues(Font font) {
		ContentValues cv = new ContentValues();
		cv.put(mFontIdColumn, font.getFontId());
		cv.put(mFontNameColumn, font.getFontName());
		cv.put(mFontKanaColumn, font.getFontKana());
		cv.put(mLangColumn, font.getLang());
		cv.put(mThumbnailUrlColumn, font.getThumbnailUrl());
		cv.put(mRegularUrlColumn, font.getRegularUrl());
		cv.put(mBoldUrlColumn, font.getBoldUrl());
		cv.put(mItalicUrlColumn, font.getItalicUrl());
		cv.put(mBoldItalicUrlColumn, font.getBoldItalicUrl());
		cv.put(mFileVersionColumn, font.getFileVersion());

		//DLバージョンが設定されていれば保存する
		if(!CommonUtils.isNull(font.getDLFileVersion())){
			cv.put(mDLFileVersionColumn, font.getDLFileVersion());
		}

		cv.put(mStatusColumn, font.getStatus());

		RectF rect=	font.getMargin();
		// Stores the margin as left,top,right,bottom text, e.g. RectF(1,2,3,4) becomes
		// "1.0,2.0,3.0,4.0"; getFontDataByCursor splits it back. getMargin must not return null.
		String margin = String.valueOf(rect.left) + "," + String.valueOf(rect.top) + "," + String.valueOf(rect.right) + "," + String.valueOf(rect.bottom);
		cv.put(mMarginColumn, margin);
		return cv;
	}

	/**
	 * 登録日登録
	 * @param date
	 * @param cltId
	 * @param contentId
	 * @throws AppException
	 */
	private void registModifiedDate(long date, int cltId, int contentId) throws AppException
	{

		// One date row exists per client/content pair: the pair's row is inserted when absent and
		// replaced when present.
		if(CommonUtils.isNull(getModifiedDate(cltId, contentId))){
			insertToModifiedTable(date, cltId, contentId);
		}
		else{
			updateToModifiedTable(date, cltId, contentId);
		}
	}
	/**
	 * 登録日をレコード挿入
	 * @param date
	 * @param cltId
	 * @param contentId
	 */
	private void insertToModifiedTable(long date, int cltId, int contentId) {
		insert(mModifiedTableName, getModifiedContentValues(date, cltId, contentId));
	}
	/**
	 * 登録日をレコード更新
	 * @param date
	 * @param cltId
	 * @param contentId
	 */
	private void updateToModifiedTable(long date, int cltId, int contentId) {
		ContentValues cv = getModifiedContentValues(date, cltId, contentId);
		// Matches on both ids, so only the pair's own row changes.
		update(mModifiedTableName, cv, mModifiedCltIdColumn +" = ? and " + mModifiedContentIdColumn + " = ?", new String[] {String.valueOf(cltId), String.valueOf(contentId)});
	}

	/**
	 * 登録日をリセット
	 * @param cltId
	 * @param contentId
	 */
	private void resetModifiedDate(int cltId, int contentId) {
		// Removes the pair's row, so getModifiedDate returns null and the next request carries no
		// date.
		delete(mModifiedTableName, mModifiedCltIdColumn +" = ? and " + mModifiedContentIdColumn + " = ?", new String[] {String.valueOf(cltId), String.valueOf(contentId)});
	}

	/**
	 * modifiedDatecontentValues生成
	 * @param date
	 * @param cltId
	 * @param contentId
	 * @return
	 */
	private ContentValues getModifiedContentValues(long date, int cltId, int contentId) {
		ContentValues cv = new ContentValues();
		// Stored as a long of epoch milliseconds, which getModifiedDate reads back as a Date.
		cv.put(mModifiedDateColumn, date);
		cv.put(mModifiedCltIdColumn, cltId);
		cv.put(mModifiedContentIdColumn, contentId);
		return cv;
	}

	/**
	 * リンク情報登録
	 * @param list
	 */
	private void registLink(List<Font> list) throws AppException{
		for (Font font : list) {
			// Each font supplies its own client and content ids, so one response may write links
			// for several pairs.
			registLink(font.getClientId(), font.getContentId(), font.getFontId(), font.getLinkStatus());
		}
	}

	/**
	 * リンク情報登録
	 * @param cltId
	 * @param contentId
	 * @param fontId
	 * @param linkStatus
	 */
	private void registLink(int cltId , int contentId, int fontId, int linkStatus) throws AppException
	{

		// A link is keyed by all three ids: the status is updated when the row exists and inserted
		// otherwise.
		if(hasLinkRecord(cltId, contentId, fontId) == true){
			updateToLinkTable(cltId, contentId, fontId, linkStatus);
		}
		else{
			insertToLinkTable(cltId, contentId, fontId, linkStatus);
		}
	}
	/**
	 * リンクテーブルへ挿入
	 * @param cltId
	 * @param contentId
	 * @param fontId
	 * @param linkStatus
	 */
	private void insertToLinkTable(int cltId, int contentId, int fontId, int linkStatus) {
		insert(mLinkTableName, getLinkContentValues(cltId, contentId, fontId, linkStatus));
	}
	/**
	 * リンクテーブル更新
	 * @param cltId
	 * @param contentId
	 * @param fontId
	 * @param linkStatus
	 */
	private void updateToLinkTable(int cltId, int contentId, int fontId, int linkStatus) {
		ContentValues cv = getLinkContentValues(cltId, contentId, fontId, linkStatus);
		// The where clause matches all three ids, in the same order as the argument array.
		update(mLinkTableName, cv, mLinkCltIdColumn +" = ? and " + mLinkContentIdColumn + " = ? and "+ mLinkFontIdColumn + " = ?", new String[] {String.valueOf(cltId), String.valueOf(contentId), String.valueOf(fontId)});
	}

	/**
	 * リンクcontentValues生成
	 * @param cltId
	 * @param contentId
	 * @param fontId
	 * @param linkStatus
	 * @return
	 */
	private ContentValues getLinkContentValues(int cltId, int contentId, int fontId, int linkStatus) {
		ContentValues cv = new ContentValues();
		cv.put(mLinkCltIdColumn, cltId);
		cv.put(mLinkContentIdColumn, contentId);
		cv.put(mLinkFontIdColumn, fontId);
		cv.put(mLinkStatusColumn, linkStatus);
		return cv;
	}

	/**
	 * cltId, contentId, fontIdをもとに、レコード存在チェック
	 * @param cltId
	 * @param contentId
	 * @param fontId
	 * @return
	 * @throws AppException
	 */
	private boolean hasLinkRecord(int cltId, int contentId, int fontId) throws AppException {
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_client_content_link_sql_get_by_id_and_campaign);
		//取得実行
		Cursor cursor = null;
		try {
			cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId) , String.valueOf(contentId) , String.valueOf(fontId)});
			// True when the query returns at least one row; the cursor is still closed in finally.
			return cursor.moveToNext();
		}
		catch (SQLiteException e) {
			throw new AppException(ErrorCode.E031406, e);
		}
		finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
	}

	/**
	 * クライアントIDとコンテンツIDをもとにフォントリスト取得
	 * @param cltId
	 * @param contentId
	 * @return
	 * @throws AppException
	 */
	public final List<Font> getFonts(int cltId, int contentId) throws AppException{
		// The statement takes cltId then contentId.
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_data_sql_get_by_campaign);
		//取得実行
		Cursor cursor = null;
		try {
			cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId) , String.valueOf(contentId) });
			// No rows gives null, not an empty list, so callers must check for null.
			if (!cursor.moveToNext()) {
				return null;
			}

			List<Font> results = new ArrayList<Font>();
			do {
				results.add(getFontDataByCursor(cursor));

			} while (cursor.moveToNext());
			return results;

		}finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
	}
	/**
	 * クライアントIDとコンテンツIDをもとに日本語フォントリスト取得
	 * @param cltId
	 * @param contentId
	 * @return
	 * @throws AppException
	 */
	public final List<Font> getJPNFonts(int cltId, int contentId) throws AppException{
		// The language code is the third argument of the campaign-and-lang SQL.
		return getByLang(cltId, contentId, "ja");
	}
	/**
	 * クライアントIDとコンテンツIDをもとに英語フォントリスト取得
	 * @param cltId
	 * @param contentId
	 * @return
	 * @throws AppException
	 */
	public final List<Font> getENFonts(int cltId, int contentId) throws AppException{
		return getByLang(cltId, contentId, "en");
	}

	/**
	 * 日本語と英語以外のフォント情報を取得
	 * @param cltId
	 * @param contentId
	 * @return
	 * @throws AppException
	 */
	public final List<Font> getELSELangFonts(int cltId, int contentId) throws AppException {
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_data_sql_get_by_campaign_and_else_lang);
		//取得実行
		Cursor cursor = null;
		try {
			// Only the two ids are bound; the language filter lives entirely in the SQL text.
			cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId) , String.valueOf(contentId) });
			if (!cursor.moveToNext()) {
				return null;
			}
			List<Font> results = new ArrayList<Font>();
			do {
				results.add(getFontDataByCursor(cursor));

			} while (cursor.moveToNext());
			return results;
		}
		finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
	}

	/**
	 * フォントIDでフォント取得
	 * @param fontId
	 * @return
	 */
	public Font getById(int fontId) throws AppException {
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_data_sql_get_by_id);
		//取得実行
		Cursor cursor = null;
		try {
			// Returns the first matching row only, or null when the id is not stored.
			cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(fontId) });
			if (!cursor.moveToNext()) {
				return null;
			}
			return getFontDataByCursor(cursor);
		}
		finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
	}

	/**
	 * 言語指定検索
	 * @param cltId
	 * @param contentId
	 * @param lang
	 * @return
	 * @throws AppException
	 */
	private List<Font> getByLang(int cltId, int contentId, String lang) throws AppException{
		//SQL取得
		String sql = AppSettings.getString(mContext, R.string.sqlite_font_data_sql_get_by_campaign_and_lang);
		//取得実行
		Cursor cursor = null;
		try {
			// Argument order must match the SQL: cltId, contentId, then the language code.
			cursor = getDataBase().rawQuery(sql, new String[] { String.valueOf(cltId) , String.valueOf(contentId), lang });
			if (!cursor.moveToNext()) {
				return null;
			}
			List<Font> results = new ArrayList<Font>();
			do {
				results.add(getFontDataByCursor(cursor));
			} while (cursor.moveToNext());
			return results;
		}
		finally{
			if (!CommonUtils.isNull(cursor)) {
				cursor.close();
			}
		}
	}

	/**
	 * カーソルをもとにFontデータ生成
	 * @param cursor
	 * @return
	 */
	private Font getFontDataByCursor(Cursor cursor) throws AppException
	{
		try {
			//データ取得
			int fontIdIndex        = cursor.getColumnIndexOrThrow(mFontIdColumn       );
			int fontNameIndex      = cursor.getColumnIndexOrThrow(mFontNameColumn     );
			int fontKanaIndex      = cursor.getColumnIndexOrThrow(mFontKanaColumn     );
			int langIndex          = cursor.getColumnIndexOrThrow(mLangColumn         );
			int thumbnailUrlIndex  = cursor.getColumnIndexOrThrow(mThumbnailUrlColumn );
			int regularUrlIndex    = cursor.getColumnIndexOrThrow(mRegularUrlColumn   );
			int boldUrlIndex       = cursor.getColumnIndexOrThrow(mBoldUrlColumn      );
			int italicUrlIndex     = cursor.getColumnIndexOrThrow(mItalicUrlColumn    );
			int boldItalicUrlIndex = cursor.getColumnIndexOrThrow(mBoldItalicUrlColumn);
			int fileVersionIndex   = cursor.getColumnIndexOrThrow(mFileVersionColumn  );
			int dlFileVersionIndex = cursor.getColumnIndexOrThrow(mDLFileVersionColumn);
			int statusIndex        = cursor.getColumnIndexOrThrow(mStatusColumn       );
			int marginIndex        = cursor.getColumnIndexOrThrow(mMarginColumn       );

			Font zFont = new Font();

			zFont.setFontId(cursor.getInt(fontIdIndex));
			zFont.setFontName(cursor.getString(fontNameIndex));
			zFont.setFontKana(cursor.getString(fontKanaIndex));
			zFont.setLang(cursor.getString(langIndex));
			zFont.setThumbnailUrl(cursor.getString(thumbnailUrlIndex));
			zFont.setRegularUrl(cursor.getString(regularUrlIndex));
			zFont.setBoldUrl(cursor.getString(boldUrlIndex));
			zFont.setItalicUrl(cursor.getString(italicUrlIndex));
			zFont.setBoldItalicUrl(cursor.getString(boldItalicUrlIndex));
			zFont.setFileVersion(cursor.getInt(fileVersionIndex));
			zFont.setDLFileVersion(cursor.getInt(dlFileVersionIndex));
			zFont.setStatus(cursor.getInt(statusIndex));

			//マージンは「左,上,右,下」のカンマ区切りで保存されている
			String[] margins  = cursor.getString(marginIndex).split(",", 0);
			// Needs exactly four comma-separated parts. "1.0,2.0,3.0,4.0" gives left 1, top 2,
			// right 3, bottom 4; fewer parts throw ArrayIndexOutOfBoundsException.
			zFont.setMargin(Float.valueOf(margins[0]), Float.valueOf(margins[1]), Float.valueOf(margins[2]), Float.valueOf(margins[3]));
			return zFont;

		}catch (SQLiteException e) {
			throw new AppException(ErrorCode.E031404, e);
		}

	}




	/**
	 * フォントテーブル全レコード削除
	 */
	private void deleteFont(){
		// A null where clause deletes every row of the table.
		delete(mFontTableName, null, null);
	}
	/**
	 * 登録日時テーブル全レコード削除
	 */
	private void deleteDate(){
		delete(mModifiedTableName, null, null);
	}
	/**
	 * リンクテーブル全レコード削除
	 */
	private void deleteLink(){
		delete(mLinkTableName, null, null);
	}
	/**
	 * すべてのデータを削除
	 */
	public final void deleteAll(){
		// The three deletes run one by one without a transaction, so a failure part-way leaves the
		// earlier tables already empty.
		deleteFont();
		deleteDate();
		deleteLink();
	}

	/**
	 * データベース取得
	 * @return
	 */
	private SQLiteDatabase getDataBase(){
		// A sync closes the shared database after its transaction, so a closed handle is opened again.
		if (!mDatabase.isOpen()) {
			// The helper hands back its writable database, opening it again after the close made
			// by registFontLinkModified.
			mDatabase = FontDatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
		}
		return mDatabase;
	}

	/**
	 * データベースINSERT
	 * @param mTableName
	 * @param cv
	 * @return
	 */
	private long insert(String mTableName, ContentValues cv) {
		LOGGER.d("insert record", Named.of("table", mTableName), Named.of("content", cv));
		// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be inserted.
		return getDataBase().insert(mTableName, null, cv);
	}

	/**
	 * データベースUPDATE
	 * @param mTableName
	 * @param cv
	 * @param whereCause
	 * @param whereArgs
	 * @return
	 */
	private long update(String mTableName, ContentValues cv, String whereCause, String[] whereArgs) {
		LOGGER.d("update record", Named.of("table", mTableName), Named.of("content", cv), Named.of("where clause", whereCause), Named.of("where args", whereArgs));
		// Returns the number of rows changed; 0 when the where clause matched nothing.
		return getDataBase().update(mTableName, cv, whereCause, whereArgs);
	}
	/**
	 * データベースDELETE
	 * @param mTableName
	 * @param whereCause
	 * @param whereArgs
	 * @return
	 */
	private long delete(String mTableName, String whereCause, String[] whereArgs) {
		LOGGER.d("delete record", Named.of("table", mTableName), Named.of("where clause", whereCause), Named.of("where args", whereArgs));
		// Returns the number of rows removed; with a null where clause every row goes.
		return getDataBase().delete(mTableName, whereCause, whereArgs);
	}
	/**
	 * データベース指定テーブルすべて
	 * @param mTableName
	 * @return
	 */
	private long deleteAll(String mTableName) {
		return getDataBase().delete(mTableName, null, null);
	}


	/**
	 * [DatabaseHelper]フォントデータベースヘルパー実装クラス
	 *
	 */
	private static final class FontDatabaseOpenHelper extends SQLiteOpenHelper {

		/** シングルトン */
		private static FontDatabaseOpenHelper sInstance;
		private final Context mContext;

		public static synchronized FontDatabaseOpenHelper getInstance(Context context) {

			// Created once and then reused, so the context passed on the first call is the one
			// kept for execSQL.
			if(!CommonUtils.isNull(sInstance)) {
				return sInstance;
			}

			// The database name and version come from resources; raising the version there
			// triggers onUpgrade.
			String databaseName = AppSettings.getString(context, R.string.font_database_name);
			int databaseVersion = AppSettings.getInteger(context, R.integer.font_database_version);

			sInstance = new FontDatabaseOpenHelper(context, databaseName, databaseVersion);
			return sInstance;
		}

		/**
		 * コンストラクタ
		 * @param context 呼び出し先Activity
		 * @param name データベース名
		 * @param version バージョン
		 */
		private FontDatabaseOpenHelper(Context context, String name, int version) {
			// A null cursor factory makes SQLite use its default cursors.
			super(context, name, null, version);
			mContext = context;
		}

		/**
		 * Runs only when the database file is created, and builds all three tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			//フォントテーブル
			execSQL(db, R.string.sqlite_font_data_sql_create);

			//フォント情報更新日時テーブル
			execSQL(db, R.string.sqlite_font_date_sql_create);

			//クライアント・コンテンツ・フォントリンクテーブル
			execSQL(db, R.string.sqlite_font_client_content_link_sql_create);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs only when crossing from version 1 to version 2 or later, e.g. 1 to 3. Moves
			// such as 2 to 3 do nothing. Dropping the date table means the next sync sends no
			// date.
			if(oldVersion < 2 && 2 <= newVersion) {
				//フォントテーブル
				execSQL(db, R.string.sqlite_font_data_sql_drop);

				//フォント情報更新日時テーブル
				execSQL(db, R.string.sqlite_font_date_sql_drop);

				//フォントテーブル
				execSQL(db, R.string.sqlite_font_data_sql_create);

				//フォント情報更新日時テーブル
				execSQL(db, R.string.sqlite_font_date_sql_create);

				//クライアント・コンテンツ・フォントリンクテーブル
				execSQL(db, R.string.sqlite_font_client_content_link_sql_create);
			}
		}

		/**
		 * Each resource must hold a single statement, because SQLiteDatabase.execSQL runs one
		 * statement.
		 */
		private void execSQL(SQLiteDatabase db, int sqlId) {
			String sql = AppSettings.getString(mContext, sqlId);
			LOGGER.i(Named.of("exec sql", sql));
			db.execSQL(sql);
		}
	}



	/**
	 * コンストラクタ
	 */
	private FontDao(Context context) {
		// Sets only the context; getWritable fills the database and the names, so it is the only
		// way to get a usable instance.
		mContext = context;
	}
}
