/*
 * Supplies open-source license entries, each a name and its license text. When offline, it reads a
 * cached JSON file, and a missing file gives an empty list. When online, it fetches the JSON from
 * the server without reading the cache. It caches the response only after parsing succeeds.
 * Entries under "android" come before entries under "common".
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRequest extends GetJsonRequest{
	
	/**
	 * A mutable holder with one name and its license text; it is an inner class, so each instance
	 * belongs to a LicenseRequest.
	 */
	public class LicenseInfo{
		public String name;
		public String license;
	}

	private Context mContext;
	
	private LicenseRequest(Context context){
		mContext = context;
	}
	
	public static synchronized LicenseRequest getReadable(Context context) {
		return new LicenseRequest(context);
	}

	public void getLicenseInfo(final EventListener<List<LicenseInfo>> listener){
		// Offline, the listener is called exactly once, from the cache or with an empty list.
		if(!NetworkUtils.isConnected(mContext)){
			try {
				JSONObject json = getStoredLicenseJson();
				if(CommonUtils.isNull(json)){
					listener.onSuccess(new ArrayList<LicenseInfo>());
					return;
				}
				listener.onSuccess(parseLicenses(json));
			} catch (AppException e) {
				listener.onFailed(e);
			}
			return;
		}
		
		// Online, the cache is not read; the file name of the request comes from the
		// json_get_license string resource.
		getJSONObject(mContext, mContext.getString(R.string.json_get_license), new EventListener<JSONObject>() {
			
			@Override
			public void onSuccess(JSONObject response) {
				
				try {
					// update
					List<LicenseInfo> licenseList = parseLicenses(response);
					listener.onSuccess(licenseList);
				} catch (AppException e) {
					listener.onFailed(e);
					// Returning here means an unparseable response is never saved, so the previous
					// cache file stays as it was.
					return;
				}
				
				try {
					saveJsonFile(AppUtil.getLicenseJsonFilePath(mContext), response);
				} catch (AppException e) {
					// A failed save removes the cache file, so later offline calls return an empty
					// list.
					deleteJsonFile(AppUtil.getLicenseJsonFilePath(mContext));
				}

			}
			
			@Override
			public void onFailed(BaseAppException e) {
				listener.onFailed(e);
			}
		});
	}
	
	/**
	 * For {"android":[a],"common":[b,c]}, the result is [a, b, c]; a missing key adds nothing.
	 */
	private List<LicenseInfo> parseLicenses(JSONObject json) throws AppException{
		List<LicenseInfo> infoList = new ArrayList<LicenseInfo>();
		
		if(CommonUtils.isNull(json)){
			return infoList;
		}
		
		try {
			// android
			if(JsonUtils.has(json, "android")){
				List<LicenseInfo> infos = parseLicenses(json.getJSONArray("android"));
				infoList.addAll(infos);
			}

			// common
			if(JsonUtils.has(json, "common")){
				List<LicenseInfo> infos = parseLicenses(json.getJSONArray("common"));
				infoList.addAll(infos);
			}

		} catch (JSONException e) {
			throw new AppException(ErrorCode.E031801);
		}
		
		return infoList;
	}
	
	/**
	 * getString throws JSONException when an element lacks name or license, and the object
	 * overload turns that into code E031801.
	 */
	private List<LicenseInfo> parseLicenses(JSONArray array) throws JSONException{
		List<LicenseInfo> infoList = new ArrayList<LicenseInfo>();
		
		if(CommonUtils.isNull(array)){
			return infoList;
		}
		
		List<JSONObject> objectList = JsonUtils.asList(array);
		if(objectList.isEmpty()){
			return infoList;
		}
		
		for(JSONObject obj : objectList){
			LicenseInfo info = new LicenseInfo();
			info.name = obj.getString("name");
			info.license = obj.getString("license");
			infoList.add(info);
		}
		
		return infoList;
	}
	
	private JSONObject getStoredLicenseJson() throws AppException {
		String jsonFilePath = AppUtil.getLicenseJsonFilePath(mContext);
		if (!AppUtil.isExistFile(jsonFilePath)) {
			return null;
		}

		JSONObject jsonObect = getStoredJsonObject(jsonFilePath);
		return jsonObect;
	}
}
