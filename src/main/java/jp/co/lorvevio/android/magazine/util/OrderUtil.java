/*
 * Builds folder paths under the app's external files directory and creates the folders, then
 * reads, edits and rewrites the magazine meta JSON file kept in the order work folder. Each update
 * method follows the same order of steps. createJsonObj reads the whole file into a JSONObject,
 * one nested page, picture, text or spine entry is changed in memory, and saveMagazineInformation
 * overwrites the file with the result. Nothing is cached between calls, so every update rereads
 * the file and sees the edits of earlier calls. Because the meta file sits inside the order work
 * folder, deleteOrderWorkDirFile also removes it.
 */
package jp.co.lorvevio.android.magazine.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注文フォルダに関するユーティリティ
 *
 */
public final class OrderUtil {

	/**
	 * 作業フォルダのパス取得
	 * @param context
	 * @return フォルダのパス
	 */
	public static Uri getOrderWorkDirPath(Context context) {
		// ディレクトリ作成
		Uri uri = Uri.withAppendedPath(
				Uri.fromFile(context.getExternalFilesDir(null)),
				context.getString(R.string.dir_order_work));
		// Uri.getPath gives the plain file-system path. The boolean result of mkdirs is ignored,
		// so the Uri is returned even if the folder could not be created.
		File file = new File(uri.getPath());
		file.mkdirs();
		return uri;
	}


	/**
	 * カートフォルダのパス取得
	 * @param context
	 * @return フォルダのパス
	 */
	public static Uri getCartDirPath(Context context) {
		// Root of the cart folders; getCartPreviewDirPath builds its per-template folders on top
		// of this path.
		Uri uri = Uri.withAppendedPath(
				Uri.fromFile(context.getExternalFilesDir(null)),
				context.getString(R.string.dir_cart_preview));
		File file = new File(uri.getPath());
		file.mkdirs();
		return uri;
	}

	/**
	 * カート画面のプレビューフォルダのパスを作成
	 * @param context
	 * @param templateId
	 * @return フォルダのパス
	 */
	public static Uri getCartPreviewDirPath(Context context, String templateId) {
		// mkdir, not mkdirs, is enough here because getCartDirPath has already created the parent
		// folder.
		Uri uri = Uri.withAppendedPath(getCartDirPath(context), templateId);
		File file = new File(uri.getPath());
		file.mkdir();
		return uri;
	}

	/**
	 * クラウド画面のサムネイルフォルダのパスを作成
	 * @param context
	 * @return フォルダのパス
	 */
	public static Uri getEveryoneOrderThumbnailDirPath(Context context) {
		// The everyone-thumbnail folder is nested inside the reorder thumbnail folder. Calling the
		// one-argument getReOrderThumbnailDirPath creates that parent first.
		Uri uri = Uri.withAppendedPath(
				getReOrderThumbnailDirPath(context),
				context.getString(R.string.dir_everyone_thumbnail));
		File file = new File(uri.getPath());
		file.mkdirs();
		return uri;
	}

	/**
	 * プレビュー画面のサムネイルフォルダのパスを作成
	 * @param context
	 * @param orderId 注文ID
	 * @return フォルダのパス
	 */
	public static Uri getReOrderThumbnailDirPath(Context context, String orderId) {
		// Adds one folder per order under the reorder thumbnail root, e.g. orderId "123" gives
		// <reorder thumbnail dir>/123.
		Uri uri = Uri.withAppendedPath(getReOrderThumbnailDirPath(context), orderId);
		File file = new File(uri.getPath());
		file.mkdirs();
		return uri;
	}

	/**
	 * 再注文画面のサムネイルフォルダのパスを作成
	 * @param context
	 * @return フォルダのパス
	 */
	public static Uri getReOrderThumbnailDirPath(Context context) {
		// Root of the reorder thumbnails; both getReOrderThumbnailDirPath(context, orderId) and
		// getEveryoneOrderThumbnailDirPath build their paths on it.
		Uri uri = Uri.withAppendedPath(
				Uri.fromFile(context.getExternalFilesDir(null)),
				context.getString(R.string.dir_re_order_thumbnail));
		File file = new File(uri.getPath());
		file.mkdirs();
		return uri;
	}

	/**
	 * 注文作業履歴表紙フォルダのパス取得
	 * @param context
	 * @return　フォルダのパス
	 */
	public static Uri getSaveHistoryCoverDirPath(Context context) {
		// Same pattern as the work folder, but the folder name comes from the save_dir_history
		// string resource.
		Uri uri = Uri.withAppendedPath(
				Uri.fromFile(context.getExternalFilesDir(null)),
				context.getString(R.string.save_dir_history));
		File file = new File(uri.getPath());
		file.mkdirs();
		return uri;
	}

	/**
	 * 注文作業フォルダ内のファイル/ディレクトリを削除
	 * @param context
	 */
	public static void deleteOrderWorkDirFile(Context context) {
		// getExternalFilesDir returns null when shared storage is not available. Unlike the path
		// getters, this method checks for that and returns without deleting anything.
		File dir = context.getExternalFilesDir(null);
		Uri uri = (dir == null) ? null : Uri.fromFile(dir);
		if (CommonUtils.isNull(uri)) {
			return;
		}
		uri = Uri.withAppendedPath(uri, context.getString(R.string.dir_order_work));
		File path = new File(uri.getPath());
		// listFiles returns null when the path does not exist or is not a folder, and the check
		// below relies on that.
		File[] files = path.listFiles();
		// 作業フォルダが存在しない場合は何もしない
		if (files == null) {
			return;
		}
		// Only the children are deleted, so the work folder itself stays and later
		// getOrderWorkDirPath calls find it in place.
		for (int i = 0; i < files.length; i++){
			AppUtil.deleteDir(files[i]);
		}
	}

	/**
	 * ページ画像を圧縮したzipパスの取得
	 * @param context Context
	 * @param pageIndex ページ番号
	 * @return File ファイル
	 */
	public static File getPageImageZip(Context context, int pageIndex) {
		// getOrderWorkDirPath makes sure the work folder exists, but the zip file itself is not
		// created. For example, pageIndex 3 gives <work dir>/3.zip.
		String workDir = OrderUtil.getOrderWorkDirPath(context).getPath();
		File zip = new File(workDir, pageIndex + ".zip");
		return zip;
	}

	// 雑誌メタ情報のキー
	private static final String J_APP_VERSION = "app_version"; // アプリのバージョン
	/**
	 * The key strings are the field names stored in the meta file. Changing any of them changes
	 * the file format that other readers of the file depend on.
	 */
	private static final String J_DEVICE_INFO = "device_info";     // デバイス情報
	private static final String J_PAGES = "pages"; // ページ配列
	private static final String J_BASE_IMG = "base_img"; // ページの雑誌画像(テンプレート画像)のID
	private static final String J_BACK_COLOR = "back_color";
	private static final String J_PICTURES = "pictures"; // ピクチャー配列
	private static final String J_RESOURCE_ID = "recource_id"; // 写真素材ID
	private static final String J_MATERIAL_ID = "material_id";
	private static final String J_TEXTS = "texts";
	private static final String J_CONTENT = "content";
	private static final String J_SPINE = "spine";
	private static final String J_CENTER_X = "center_x";
	private static final String J_CENTER_Y = "center_y";
	private static final String J_DEGREE = "degree";
	private static final String J_INDEX = "index";

	/**
	 * 端末ローカルに格納するPrintBook作成用のメタ情報ファイルフォルダを取得
	 * @param context Context
	 * @return File
	 */
	public static File getPrintDirMetaFile(Context context) {
		// Only returns a File handle; no file is created here, although the path lookup does
		// create the work folder.
		File inputFile = new File(getPrintDirMetaFilePath(context));
		return inputFile;
	}

	/**
	 * 端末ローカルに格納するPrintBook作成用のメタ情報ファイルフォルダのパスを取得
	 * @param context Context
	 * @return String ファイルフォルダ
	 */
	public static String getPrintDirMetaFilePath(Context context) {
		// The file name comes from the magazine_meta_file_name setting. The meta file lives
		// directly in the order work folder, which getOrderWorkDirPath also creates.
		Uri fileUri = Uri.withAppendedPath(OrderUtil.getOrderWorkDirPath(context), // 作業ディレクトリ
				AppSettings.getString(context, R.string.magazine_meta_file_name)); // 雑誌メタ情報ファイル
		return fileUri.getPath();
	}

	/**
	 *
	 * 雑誌メタ情報のメタ情報を更新
	 * ＊アプリ共通情報(アプリバージョン、デバイス情報等)のみ更新
	 *
	 * @param filePath 保存先パス
	 * @param context
	 * @throws IllegalMagazineException
	 */
	public static void updateAppDeviceDataMeta(String filePath, Context context) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		// 2.更新する値を用意
		String appVersion = "ver." + AndroidAppsUtils.getAppVersion(context)
				+ " (Android)";
		// Combines the OS release, brand and model, e.g. "Android OS 13, <brand> <model>". The app
		// version string has the form "ver.<version> (Android)".
		String deviceInfo = "Android OS " + Build.VERSION.RELEASE + ", "
				+ Build.BRAND + " " + Build.MODEL;

		// put replaces any earlier values for these two keys. All other entries of the meta object
		// are written back unchanged.
		try {
			// 3.アプリバージョン
			meta.put(J_APP_VERSION, appVersion);

			// 4.デバイス情報
			meta.put(J_DEVICE_INFO, deviceInfo);

		} catch (JSONException e) {
			// 5.更新時にエラー
			throw new IllegalMagazineException(ErrorCode.E070311, e);
		}

		// 6.保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// 7.メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 * 雑誌メタ情報のベース画像を更新
	 * @param filePath
	 * @param pageIndex
	 * @param baseImgId
	 * @throws IllegalMagazineException
	 */
	public static void updatePageBaseImgMeta(String filePath, int pageIndex, int baseImgId) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		// getJSONArray and getJSONObject throw JSONException when a key is missing or the index is
		// out of range. That case is reported as E070310 and the file is not written.
		try {
			JSONArray pages = meta.getJSONArray(J_PAGES);
			JSONObject pageInfo = pages.getJSONObject(pageIndex);
			// Returning here skips the save, so the file is left untouched. Once a base image id
			// is stored, later calls cannot overwrite it.
			if(JsonUtils.has(pageInfo, J_BASE_IMG)) { // ベース画像のIDを定義済みの場合は更新しない
				return;
			}

			pageInfo.put(J_BASE_IMG, baseImgId);
			// getJSONObject returns the element stored in the array, so the edit above has already
			// changed the tree. Putting the same objects back leaves it as edited.
			pages.put(pageIndex, pageInfo);

			meta.put(J_PAGES, pages);
		} catch (JSONException e) {
			throw new IllegalMagazineException(ErrorCode.E070310, e);
		}

		// 保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 * 雑誌メタ情報のテキスト更新
	 * @param filePath
	 * @param pageIndex
	 * @param textIndex
	 * @param content
	 * @param centerX
	 * @param centerY
	 * @throws IllegalMagazineException
	 */
	public static void updatePrintBookTextMeta(String filePath, int pageIndex, int textIndex, String content, float centerX, float centerY) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		try {
			// Follows the path pages[pageIndex].texts[textIndex]. Every level must exist,
			// otherwise the call fails with E070301.
			JSONArray pages = meta.getJSONArray(J_PAGES);
			JSONObject page = pages.getJSONObject(pageIndex);
			JSONArray texts = page.getJSONArray(J_TEXTS);
			JSONObject text = texts.getJSONObject(textIndex);

			text.put(J_CONTENT, content);
			text.put(J_CENTER_X, centerX);
			text.put(J_CENTER_Y, centerY);
			texts.put(textIndex, text);
			page.put(J_TEXTS, texts);
			pages.put(pageIndex, page);

			meta.put(J_PAGES, pages);
		} catch (JSONException e) {
			throw new IllegalMagazineException(ErrorCode.E070301, e);
		}

		// 保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 * 雑誌メタ情報の背景ページの色更新
	 * @param filePath
	 * @param pageIndex
	 * @param backColor
	 * @throws IllegalMagazineException
	 */
	public static void updatePrintBookBackColorMeta(String filePath, int pageIndex, String backColor) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		try {
			JSONArray pages = meta.getJSONArray(J_PAGES);
			JSONObject page = pages.getJSONObject(pageIndex);

			// With org.json, putting a null value removes the key, so a null backColor deletes
			// back_color from the page.
			page.put(J_BACK_COLOR, backColor);
			pages.put(pageIndex, page);

			meta.put(J_PAGES, pages);
		} catch (JSONException e) {
			throw new IllegalMagazineException(ErrorCode.E070307, e);
		}

		// 保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 * 雑誌メタ情報の写真素材IDの更新
	 * @param filePath
	 * @param pageIndex
	 * @param pictureIndex
	 * @param resourceId
	 * @throws IllegalMagazineException
	 */
	public static void updatePrintBookPictureResourceIdMeta(String filePath, int pageIndex, int pictureIndex, int resourceId) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		try {
			JSONArray pages = meta.getJSONArray(J_PAGES);
			JSONObject page = pages.getJSONObject(pageIndex);
			JSONArray pictures = page.getJSONArray(J_PICTURES);
			JSONObject picture = pictures.getJSONObject(pictureIndex);

			// For example, resourceId 42 is stored as the string "material_42". Any material_id is
			// then removed, so the picture keeps only the resource id form.
			picture.put(J_RESOURCE_ID, "material_" + String.valueOf(resourceId));
			picture.remove(J_MATERIAL_ID);
			pictures.put(pictureIndex, picture);
			page.put(J_PICTURES, pictures);
			pages.put(pageIndex, page);

			meta.put(J_PAGES, pages);
		} catch (JSONException e) {
			throw new IllegalMagazineException(ErrorCode.E070308, e);
		}

		// 保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 * 雑誌メタ情報の写真の角度更新
	 * @param filePath
	 * @param pageIndex
	 * @param pictureIndex
	 * @param delta
	 * @throws IllegalMagazineException
	 */
	public static void updatePrintBookPictureDegree(String filePath, int pageIndex, int pictureIndex, int delta) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		try {
			JSONArray pages = meta.getJSONArray(J_PAGES);
			JSONObject page = pages.getJSONObject(pageIndex);
			JSONArray pictures = page.getJSONArray(J_PICTURES);
			JSONObject picture = pictures.getJSONObject(pictureIndex);

			// If the picture has no degree, the count starts from 0. getInt also accepts the
			// numeric string written below. For example, a stored "90" and a delta of -90 give
			// "0". The sum is not reduced to 0–359, so "270" plus 90 becomes "360".
			int degree = 0;
			if(JsonUtils.has(picture, J_DEGREE)) {
				degree = picture.getInt(J_DEGREE);
			}
			picture.remove(J_DEGREE);

			picture.put(J_DEGREE, String.valueOf(degree + delta));
			pictures.put(pictureIndex, picture);
			page.put(J_PICTURES, pictures);
			pages.put(pageIndex, page);

			meta.put(J_PAGES, pages);
		} catch (JSONException e) {
			throw new IllegalMagazineException(ErrorCode.E070309, e);
		}

		// 保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 * 雑誌メタ情報背表紙のテキスト更新
	 * @param filePath
	 * @param content
	 * @param centerX
	 * @param centerY
	 * @throws IllegalMagazineException
	 */
	public static void updatePrintBookSpineTextMeta(String filePath, String content, float centerX, float centerY) throws IllegalMagazineException {
		// 1.メタファイルのjsonオブジェクトを生成
		JSONObject meta = createJsonObj(filePath);

		try {
			// Every spine text gets the same content and center, and its index is set to its
			// position in the array. With zero texts the file is rewritten unchanged. Errors reuse
			// code E070301, the same code as the page text update.
			JSONObject spine = meta.getJSONObject(J_SPINE);
			JSONArray texts = spine.getJSONArray(J_TEXTS);
			for(int i = 0; i < texts.length(); i++) {
				JSONObject text = texts.getJSONObject(i);
				text.put(J_INDEX, i);
				text.put(J_CONTENT, content);
				text.put(J_CENTER_Y, centerY);
				text.put(J_CENTER_X, centerX);
			}
		} catch (JSONException e) {
			throw new IllegalMagazineException(ErrorCode.E070301, e);
		}

		// 保存する雑誌メタデータファイル
		File orderMetaFile = new File(filePath);

		// メタファイル生成
		saveMagazineInformation(orderMetaFile, meta);
	}

	/**
	 *
	 * 雑誌メタ情報を保存
	 *
	 * @param inputFile
	 *            保存先ファイル
	 * @param meta
	 *            保存データ
	 * @throws IllegalMagazineException
	 */
	public static void saveMagazineInformation(File inputFile, JSONObject meta)
			throws IllegalMagazineException {

		// 1.保存先ファイルの設定
		FileOutputStream fos = null;
		// FileOutputStream truncates an existing file. If the file cannot be opened, the call
		// fails with E070302 before anything is written.
		try {
			fos = new FileOutputStream(inputFile);
		} catch (FileNotFoundException e) {
			throw new IllegalMagazineException(ErrorCode.E070302, e);
		}

		// 2.書き込みコマンド
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
		// The OutputStreamWriter has no charset argument, so it uses the platform default, which
		// is UTF-8 on Android.
		try {
			// json書き込み
			bw.write(meta.toString());

			// 書き込みを実行
			bw.flush();

			// 書き込みファイルを閉じる
			bw.close();

		} catch (IOException e) {
			throw new IllegalMagazineException(ErrorCode.E070303, e);
		}finally{
			// Runs even when write throws, so the file stream is closed on both paths.
			ImageUtil.closeStream(fos);
		}

	}

	/**
	 *
	 * テンプレートJSONを元にJSONObjectを生成
	 * *ターゲットを読み込んでJSONObjectを生成
	 * 
	 * @param filePath
	 *            json元情報のパス
	 * @return JSONObject jsonオブジェクト
	 * @throws IllegalMagazineException
	 */
	public static JSONObject createJsonObj(String filePath)
			throws IllegalMagazineException {

		// Lines are joined without line breaks. JSON strings cannot hold raw newlines, so the
		// joined text parses the same as the original.
		JSONObject json = null;
		BufferedReader br = null;
		FileReader fr;
		try {

			fr = new FileReader(filePath);
			br = new BufferedReader(fr);

			String str = "";
			String tempStr = "";

			while ((tempStr = br.readLine()) != null) {
				str += tempStr;
			}

			// An empty or malformed file makes the JSONObject constructor throw. That case is
			// reported as E070306, separate from the file-not-found and I/O codes.
			json = new JSONObject(str);
			br.close();

		} catch (FileNotFoundException e) {
			throw new IllegalMagazineException(ErrorCode.E070304, e);
		} catch (IOException ex) {
			throw new IllegalMagazineException(ErrorCode.E070305, ex);
		} catch (JSONException ex) {
			throw new IllegalMagazineException(ErrorCode.E070306, ex);
		} finally {
			// br is still null if FileReader threw. Close errors are ignored because the result
			// has already been read or an error is already being thrown.
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// 読み込み結果には影響しないため無視
				}
			}
		}

		return json;

	}

	// 隠蔽コンストラクタ
	private OrderUtil() {
	}

}
