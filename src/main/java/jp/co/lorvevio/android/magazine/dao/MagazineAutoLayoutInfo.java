/*
 * Saves an auto-layout magazine's editing state to a JSON file and reads it back, with one file
 * path per template ID taken from AppUtil. Each saveRestoreData overload deletes any earlier file
 * for the template. It then builds a root object with "pages", "text_autofill_info" and
 * "selected_photos" sections and writes it through JsonFileUtil. setRestoreMagazineData copies the
 * pages and autofill sections back into a Magazine, and getRestoreSelectedPicturesData rebuilds
 * the selected-picture list from the third section. Writer and reader share the same keys,
 * including the "recource_id" spelling, so both sides must change together.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.JsonFileUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePageAutoLayoutInfo;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class holds no instance state, only key constants, so every method depends only on its
 * arguments and on the file stored for the template ID.
 */
public class MagazineAutoLayoutInfo extends MagazineInfo {
	/**
	 * 復帰データ用JSON[選択画像格納名]
	 */
	private static final String  JSON_NAME_SELECTED_PHOTOS         = "selected_photos";

	/**
	 * 復帰データ用JSON[タイトル文字列格納名]
	 */
	private static final String  JSON_NAME_TEXT_AUTOFILL_TITLE_STRING    ="title_string";

	/**
	 * 復帰データ用JSON[サブタイトル文字列格納名]
	 */
	private static final String  JSON_NAME_TEXT_AUTOFILL_SUBTITLE_STRING ="subtitle_string";

	/**
	 * 復帰データ用JSON[編集人文字列格納名]
	 */
	private static final String  JSON_NAME_TEXT_AUTOFILL_AUTHOR_STRING   ="author_string";

	/**
	 * 復帰用JSONファイルの有無を取得します。
	 * @param context コンテキスト
	 * @param tmplId テンプレートID
	 * @return true:有、false:無
	 */
	public static boolean hasJsonRestoreData(final Context context, final String tmplId) {
		// The path is derived only from the template ID, so each template has at most one restore
		// file, and save, delete and read all address the same file.
		String jsonRestoreFilePath = AppUtil.getAutoRestoreJsonFilePath(context, tmplId);

		// Only existence is checked; a present but unreadable or malformed file still counts as
		// restore data here.
		return AppUtil.isExistFile(jsonRestoreFilePath);
	}

	/**
	 * 復帰用JSONファイルを削除します。
	 * @param context コンテキスト
	 * @param tmplId テンプレートID
	 */
	public static void deleteJsonRestoreData(final Context context, final String tmplId) {
		// With no saved file, deletion is a no-op, so callers may call this before every save
		// without checking first.
		if (!hasJsonRestoreData(context, tmplId)) {
			// 処理無し
			return;
		}

		// 復帰用JSONファイルを削除
		String jsonRestoreFilePath = AppUtil.getAutoRestoreJsonFilePath(context, tmplId);
		AppUtil.deleteDir(new File(jsonRestoreFilePath));
	}

	/**
	 * 復帰用データを保存します。<br />
	 *
	 * <b>保存対象内容</b><br />
	 * <ul>
	 * <li>写真割り当て結果</li>
	 * <li>自動入力情報</li>
	 * <li>選択画像情報</li>
	 * </ul>
	 * @param context コンテキスト
	 * @param tmplId テンプレートID
	 * @param pages 当該版レイアウト後のページ一覧
	 * @param autofillInfo 当該版での自動入力情報
	 * @param spineInfo 背表紙情報
	 * @param selectedPictures 選択画像一覧
	 * @throws AppException
	 */
	public void saveRestoreData (
			final Context context,
			final String tmplId,
			final List<MagazinePageAutoLayoutInfo> pages,
			final Magazine.AutofillSettings autofillInfo,
			final Magazine.SpineSettings spineInfo,
			final List<SelectedPicture> selectedPictures)
			throws AppException {
		// 保存済みの復帰用JSONファイルは削除
		deleteJsonRestoreData(context, tmplId);

		// The whole root object is built in memory before anything is written. If any section
		// throws JSONException, nothing is saved, but the earlier file has already been deleted,
		// so no restore file remains for the template.
		JSONObject rootObject = new JSONObject();
		try {
			JSONArray pagesData = createRestorePagesData(context, pages);
			JSONObject autofillInfoData = createRestoreAutofillData(autofillInfo, spineInfo);
			JSONArray selectedPhotosData = createRestoreSelectedPhotosData(selectedPictures);

			rootObject.put("pages", pagesData);
			rootObject.put("text_autofill_info", autofillInfoData);
			rootObject.put(JSON_NAME_SELECTED_PHOTOS, selectedPhotosData);
		} catch (JSONException je) {
			// Each public path maps JSON failures to its own error code (E032001 to E032004),
			// which tells which operation failed.
			throw new AppException(ErrorCode.E032001);
		}

		// Jsonファイルを保存
		JsonFileUtil.saveJsonFile(AppUtil.getAutoRestoreJsonFilePath(context, tmplId), rootObject);
	}

	/**
	 * 復帰用データを保存します。<br />
	 *
	 * <b>保存対象内容</b><br />
	 * <ul>
	 * <li>写真割り当て結果</li>
	 * <li>自動入力情報</li>
	 * <li>選択画像情報</li>
	 * </ul>
	 * @param context コンテキスト
	 * @param magazine マガジンデータ
	 * @param selectedPictures 選択画像一覧
	 * @throws AppException
	 */
	public void saveRestoreData (final Context context, final Magazine magazine, final List<SelectedPicture> selectedPictures) throws AppException {
		// 保存済みの復帰用JSONファイルは削除
		deleteJsonRestoreData(context, magazine.getTemplateId());

		JSONObject rootObject = new JSONObject();
		try {
			// This overload reads picture assignments from the Magazine's own MagazinePage objects
			// instead of auto-layout infos, but produces the same JSON shape, so the reader cannot
			// tell which overload wrote the file.
			JSONArray pagesData = createRestorePagesData(magazine);
			JSONObject autofillInfoData = createRestoreAutofillData(magazine.getAutofillSettings(), magazine.getSpineSettings());
			JSONArray selectedPhotosData = createRestoreSelectedPhotosData(selectedPictures);

			rootObject.put("pages", pagesData);
			rootObject.put("text_autofill_info", autofillInfoData);
			rootObject.put(JSON_NAME_SELECTED_PHOTOS, selectedPhotosData);
		} catch (JSONException je) {
			throw new AppException(ErrorCode.E032002);
		}

		// Jsonファイルを保存
		JsonFileUtil.saveJsonFile(AppUtil.getAutoRestoreJsonFilePath(context, magazine.getTemplateId()), rootObject);
	}

	/**
	 * 復帰用 ページ情報 JSONデータを作成します。
	 * @param context コンテキスト
	 * @param pageInfos 復帰用 ページ情報一覧
	 * @return ページ情報 JSONデータ
	 * @throws JSONException
	 */
	private JSONArray createRestorePagesData(final Context context, final List<MagazinePageAutoLayoutInfo> pageInfos) throws JSONException {
		// @formatter:off
		//	 "pages": [
		//   {
		//     "index": 0,
		//     "pictures": [
		//       {
		//         "recource_id": 1234 or "material_id": 1234
		//        	 "photodate": 12345678
		//       }
		//     ]
		//   },
		//   ：
		//   {
		//     "index": 9,
		//     "pictures": [
		// @formatter:on

		JSONArray pageRootArray = new JSONArray();

		// One entry is written per page, including pages without a picture, so the array length
		// equals the page count. setRestoreMagazinePageData relies on that equality and on array
		// order.
		for (int pageIndex = 0; pageIndex < pageInfos.size(); pageIndex++) {
			JSONObject pageElement = new JSONObject();
			pageElement.put("index", pageIndex);

			JSONArray picturesArray = new JSONArray();
			MagazinePageAutoLayoutInfo pageInfo = pageInfos.get(pageIndex);
			// 写真を使用するページのみ画像情報を格納する
			if (pageInfo.getPageViewType() == 1) {
				// Only pages whose view type is 1 get a picture entry; every other page keeps an
				// empty "pictures" array.
				SelectedPicture selectedPicture = pageInfo.getPicture();

				// 使用可能な画像であるか確認する
				if (!CommonUtils.isNull(selectedPicture) && selectedPicture.canUsePicture(context)) {
					// Reached only when the picture is non-null and canUsePicture(context) returns
					// true; otherwise the page is saved with no picture and is left as is on
					// restore.
					JSONObject picturesElement = new JSONObject();
					// ID-mode pictures store a resource ID plus date, and every other mode stores
					// only a material ID. The reader uses the presence of "recource_id" to tell
					// the two apart.
					if (selectedPicture.getMode() == SelectedPicture.Mode.ID) {
						picturesElement.put("recource_id", selectedPicture.getId());

						if (!CommonUtils.isNull(selectedPicture.getModifiedDate())) {
							picturesElement.put("photodate", selectedPicture.getModifiedDate().longValue());
						} else {
							// A missing modified date is stored as 0, so ID entries always carry
							// "photodate"; for example, a null date is written as "photodate": 0.
							picturesElement.put("photodate", 0L);
						}

					} else {
						picturesElement.put("material_id", selectedPicture.getMaterialId());
					}
					picturesArray.put(picturesElement);
				}
			}
			pageElement.put("pictures", picturesArray);
			pageRootArray.put(pageElement);
		}

		return pageRootArray;
	}

	/**
	 * 復帰用 ページ情報 JSONデータを作成します。
	 * @param magazine マガジンデータ
	 * @return ページ情報 JSONデータ
	 * @throws JSONException
	 */
	private JSONArray createRestorePagesData(final Magazine magazine) throws JSONException {
		JSONArray pageRootArray = new JSONArray();

		// Pages are visited by index from 0 to getPageNum() - 1, so the JSON order matches the
		// magazine's page order.
		for (int pageIndex = 0; pageIndex < magazine.getPageNum(); pageIndex++) {
			MagazinePage pageInfo = magazine.getPage(pageIndex);

			JSONObject pageElement = new JSONObject();
			pageElement.put("index", pageIndex);

			// 画像情報格納用Array
			JSONArray picturesArray = new JSONArray();
			// フレームは1つしか持たないため、決め打ちでインデックス0を処理
			if (pageInfo.hasPicture()) {
				JSONObject picturesElement = new JSONObject();

				// Only frame 0 is saved, matching the reader, which also restores only frame 0.
				MagazinePicture targetPage = pageInfo.getPicture(0);
				// If the frame holds no picture, the prepared element is dropped and the page's
				// "pictures" array stays empty.
				if (targetPage.hasPicture()) {
					if (targetPage.getMode() == MagazinePicture.Mode.ID) {
						picturesElement.put("recource_id", targetPage.getResId());
						// hasPhotoDate() decides whether the date or 0 is written, which keeps the
						// ID-entry format the same as the list-based overload.
						picturesElement.put("photodate", (targetPage.hasPhotoDate() ? targetPage.getPhotoDate().longValue() : 0L));
					} else {
						picturesElement.put("material_id", targetPage.getMaterialId());
					}
					picturesArray.put(picturesElement);
				}
			}
			pageElement.put("pictures", picturesArray);
			pageRootArray.put(pageElement);
		}
		return pageRootArray;
	}

	/**
	 * 復帰用 テキスト自動入力情報 JSONデータを作成します。
	 * @param autofillInfo 自動入力情報
	 * @param spineInfo 背表紙情報
	 * @return テキスト自動入力情報 JSONデータ
	 * @throws JSONException
	 */
	private JSONObject createRestoreAutofillData(final Magazine.AutofillSettings autofillInfo, final Magazine.SpineSettings spineInfo)	throws JSONException {
		//	 "text_autofill_info": {
		//     "autofill_photodate": false,
		//     "title_specified": true,
		//     "subtitle_specified": true,
		//     "autofill_nombre": true,
		//		 "need_spine_title": true,
		//     "title_string": "タイトル文字列",
		//     "subtitle_string": "サブタイトル文字列",
		//     "author_string": "編集人文字列"
		//   },

		JSONObject autofillInfoData = new JSONObject();
		// The boolean flags are stored as they are. On restore, each flag is applied only if its
		// key is present.
		autofillInfoData.put("autofill_photodate", autofillInfo.isAutofillPhotoDate());
		autofillInfoData.put("title_specified", autofillInfo.isTitleSpecified());
		autofillInfoData.put("autofill_nombre", autofillInfo.isAutofillNombre());

		autofillInfoData.put("subtitle_specified", autofillInfo.isSubtitleSpecified());

		//背表紙指定
		autofillInfoData.put("need_spine_title", spineInfo.isSpinePrint());

		// nullの場合は空文字で保存
		autofillInfoData.put(JSON_NAME_TEXT_AUTOFILL_TITLE_STRING, (!CommonUtils.isNull(autofillInfo.getTitleString()) ? autofillInfo.getTitleString() : ""));
		// Null strings are saved as "", and the reader copies "" back, so a null subtitle or
		// author comes back as an empty string, not null.
		autofillInfoData.put(JSON_NAME_TEXT_AUTOFILL_SUBTITLE_STRING, (!CommonUtils.isNull(autofillInfo.getSubtitleString()) ? autofillInfo.getSubtitleString() : ""));
		autofillInfoData.put(JSON_NAME_TEXT_AUTOFILL_AUTHOR_STRING, (!CommonUtils.isNull(autofillInfo.getAuthorString()) ? autofillInfo.getAuthorString() : ""));

		return autofillInfoData;
	}

	/**
	 * 復帰用 選択画像情報 JSONデータを作成します。
	 * @param selectedPictures 選択画像一覧
	 * @return 選択画像情報 JSONデータ
	 * @throws JSONException
	 */
	private JSONArray createRestoreSelectedPhotosData(final List<SelectedPicture> selectedPictures) throws JSONException {
		//	 "selected_photos": [
		//     {
		// 		   "recource_id": 1234,
		//         "photodate": 12345678
		//     },
		//     {
		// 		   "material_id": 1234
		//     }
		//   ]

		JSONArray photosRootArray = new JSONArray();

		// The guard only skips the loop. An empty list still yields an empty array, so
		// "selected_photos" is always present in a saved file.
		if (selectedPictures.size() > 0) {
			for (SelectedPicture photo : selectedPictures) {
				JSONObject photoElement = new JSONObject();

				// Unlike the page data, no canUsePicture check is made here; every selected
				// picture is written whatever its current availability.
				if (photo.getMode() == SelectedPicture.Mode.ID) {
					photoElement.put("recource_id", photo.getId());

					if (!CommonUtils.isNull(photo.getModifiedDate())) {
						photoElement.put("photodate", photo.getModifiedDate().longValue());
					} else {
						photoElement.put("photodate", 0L);
					}
				} else {
					photoElement.put("material_id", photo.getMaterialId());
				}
				photosRootArray.put(photoElement);
			}
		}

		return photosRootArray;
	}

	/**
	 * 復帰用データからマガジンへの情報反映を実行します。
	 * @param context コンテキスト
	 * @param magazine マガジンデータ
	 * @return マガジンデータ
	 * @throws AppException
	 */
	public Magazine setRestoreMagazineData(final Context context, final Magazine magazine) throws AppException {
		// JSONファイルが無ければ処理無し
		if (!hasJsonRestoreData(context, magazine.getTemplateId())) {
			// Without a saved file the magazine is returned untouched, so callers may always pass
			// their result on.
			return magazine;
		}
		JSONObject rootObject = getRestoreJson(context, magazine.getTemplateId());
		try {
			// Each section is optional; a missing key leaves that part of the magazine as it was.
			if (JsonUtils.has(rootObject, "pages")) {
				JSONArray pagesArray = rootObject.getJSONArray("pages");
				setRestoreMagazinePageData(context, magazine, pagesArray);
			}

			if (JsonUtils.has(rootObject, "text_autofill_info")) {
				JSONObject autofillInfoObject = rootObject.getJSONObject("text_autofill_info");
				setRestoreMagazineAutofillData(magazine, autofillInfoObject);
			}

		} catch (JSONException je) {
			// Any JSONException from either section ends the restore with E032003. Changes already
			// applied by that point stay on the magazine.
			throw new AppException(ErrorCode.E032003);
		}

		// The same instance passed in is returned, now updated in place.
		return magazine;
	}

	/**
	 * 復帰用 JSONデータをマガジンデータへ反映します。
	 * 依存先のテンプレート情報が変更された場合は処理中断とします。
	 * @param context コンテキスト
	 * @param magazine マガジンデータ
	 * @param pagesArray ページ情報
	 * @throws JSONException
	 */
	private void setRestoreMagazinePageData(final Context context, final Magazine magazine, final JSONArray pagesArray) throws JSONException {
		// A page-count mismatch skips all picture restoring. For example, 10 saved entries against
		// a 12-page template restore no pictures, though autofill data is still applied by the
		// caller.
		if (magazine.getPageNum() != pagesArray.length()) {
			// ページ数が異なるときはこれ以降の処理を行わない
			return;
		}

		for (int pageIndex = 0; pageIndex < magazine.getPageNum(); pageIndex++) {
			MagazinePage pageInfo = magazine.getPage(pageIndex);
			// Entries are matched by array position; the stored "index" value is never read.
			JSONObject pageElement = pagesArray.getJSONObject(pageIndex);
			// Pages without a picture frame are skipped even if the JSON holds a picture for them.
			if (pageInfo.hasPicture() && JsonUtils.has(pageElement, "pictures")) {
				JSONArray picturesArray = pageElement.getJSONArray("pictures");
				if (picturesArray.length() > 0) {
					// Only the first element is used, consistent with the writers storing at most
					// one picture per page.
					JSONObject pictureElement = picturesArray.getJSONObject(0);
					if (JsonUtils.has(pictureElement, "recource_id")) {
						// photoDate stays 0 when "photodate" is absent, the same value the writers
						// use for an unknown date.
						long photoDate = 0;
						if(JsonUtils.has(pictureElement, "photodate")){
							photoDate = pictureElement.getLong("photodate");
						}
						long resourceId = pictureElement.getLong("recource_id");
						// The EXIF rotation is recomputed from the resource ID at restore time
						// rather than read from the file, which stores none.
						pageInfo.getPicture(0).setResId(resourceId, photoDate, ImageUtil.getExifDegree(context, resourceId), true);
					} else {
						// An entry without "recource_id" is taken to be a material entry. If
						// "material_id" is also missing, getInt throws and the restore fails with
						// E032003.
						pageInfo.getPicture(0).setMaterialId(pictureElement.getInt("material_id"), true);
					}
				}
			}
		}
	}

	/**
	 * 復帰用 JSONデータをマガジンデータへ反映します。
	 * @param magazine マガジンデータ
	 * @param autofillInfoObject 自動入力情報
	 * @throws JSONException
	 */
	private void setRestoreMagazineAutofillData(final Magazine magazine, final JSONObject autofillInfoObject) throws JSONException {
		// Every setting is guarded separately, so a file missing some keys changes only the
		// settings it does contain.
		if (JsonUtils.has(autofillInfoObject, "autofill_photodate")) {
			magazine.getAutofillSettings().setAutofillPhotoDate(autofillInfoObject.getBoolean("autofill_photodate"));
		}
		if (JsonUtils.has(autofillInfoObject, "title_specified")) {
			magazine.getAutofillSettings().setTitleSpecified(autofillInfoObject.getBoolean("title_specified"));
		}

		if (JsonUtils.has(autofillInfoObject, "autofill_nombre")) {
			magazine.getAutofillSettings().setAutofillNombre(autofillInfoObject.getBoolean("autofill_nombre"));
		}

		if (JsonUtils.has(autofillInfoObject, "subtitle_specified")) {
			magazine.getAutofillSettings().setSubtitleSpecified(autofillInfoObject.getBoolean("subtitle_specified"));
		}

		if (JsonUtils.has(autofillInfoObject, "need_spine_title")) {
			// need_spine_title sits in the autofill section of the JSON, but it is applied to
			// SpineSettings, mirroring how it was saved.
			magazine.getSpineSettings().setSpinePrint(autofillInfoObject.getBoolean("need_spine_title"));
		}

		if (JsonUtils.has(autofillInfoObject, JSON_NAME_TEXT_AUTOFILL_TITLE_STRING)) {
			magazine.getAutofillSettings().setTitleString(autofillInfoObject.getString(JSON_NAME_TEXT_AUTOFILL_TITLE_STRING));
		}

		if (JsonUtils.has(autofillInfoObject, JSON_NAME_TEXT_AUTOFILL_SUBTITLE_STRING)) {
			magazine.getAutofillSettings().setSubtitleString(autofillInfoObject.getString(JSON_NAME_TEXT_AUTOFILL_SUBTITLE_STRING));
		}

		if (JsonUtils.has(autofillInfoObject, JSON_NAME_TEXT_AUTOFILL_AUTHOR_STRING)) {
			magazine.getAutofillSettings().setAuthorString(autofillInfoObject.getString(JSON_NAME_TEXT_AUTOFILL_AUTHOR_STRING));
		}
	}

	/**
	 * 復帰用 選択画像リストを復元します。
	 *
	 * <b>注意</b><br/>
	 * ここで取得される選択画像は復帰できた画像全てであり、
	 * 次レイアウトの選択画像とは違います。
	 *
	 * @param context コンテキスト
	 * @param tmplId テンプレートID
	 * @return 選択画像一覧
	 * @throws AppException
	 */
	public ArrayList<SelectedPicture> getRestoreSelectedPicturesData(final Context context, final String tmplId) throws AppException {
		// JSONファイルが無ければ空のリストを返す
		if (!hasJsonRestoreData(context, tmplId)) {
			// An empty list rather than null is returned, so callers can iterate without a null
			// check.
			return new ArrayList<>();
		}
		JSONObject rootObject = getRestoreJson(context, tmplId);

		// A missing "selected_photos" key also yields an empty list; the check sits outside the
		// try, so it raises no error.
		if (!JsonUtils.has(rootObject, JSON_NAME_SELECTED_PHOTOS)) {
			// 選択画像情報が無ければ空のリストを返す
			return new ArrayList<>();
		}

		try {
			List<JSONObject> photos = JsonUtils.asList(rootObject.getJSONArray(JSON_NAME_SELECTED_PHOTOS));
			ArrayList<SelectedPicture> list = new ArrayList<>();
			for (JSONObject photoObject : photos) {
				// Only the ID and date, or the material ID, are set on each new SelectedPicture.
				// Availability is not checked here, unlike the page writer.
				SelectedPicture selectedPicture = new SelectedPicture();
				if (JsonUtils.has(photoObject, "recource_id")) {
					selectedPicture.setId(photoObject.getLong("recource_id"));
					if (JsonUtils.has(photoObject, "photodate")) {
						// Unlike the page restore, a missing "photodate" leaves the modified date
						// unset instead of setting 0.
						selectedPicture.setModifiedDate(photoObject.getLong("photodate"));
					}
				} else {
					selectedPicture.setMaterialId(photoObject.getInt("material_id"));
				}
				list.add(selectedPicture);
			}
			return list;
		} catch (JSONException e) {
			// A malformed entry, such as one with neither ID key, fails the whole list with
			// E032004 rather than skipping that entry.
			throw new AppException(ErrorCode.E032004);
		}
	}

	/**
	 * 復帰用のJsonデータを取得します。
	 * @param context コンテキスト
	 * @param tmplId テンプレートID
	 * @return 保存済みJSONデータ
	 * @throws AppException
	 */
	private JSONObject getRestoreJson(final Context context, final String tmplId) throws AppException {
		// The same per-template path as save and delete is used, so this reads whatever the last
		// saveRestoreData call wrote.
		String filePath = AppUtil.getAutoRestoreJsonFilePath(context, tmplId);
		return JsonFileUtil.getStoredJsonObject(filePath);
	}
}
