/*
 * Delivers the list of introduce entries for the current user, first from a cached JSON file and
 * then from the server. A caller can therefore be notified twice: once with the cached result and
 * once with the server result, if the device is online and an account exists. Both results go
 * through the same parser. It keeps only entries whose client and content IDs match an activated
 * client content, or the built-in pair 0 and 0, and whose expire date is still ahead. A successful
 * server response is saved as the new cache.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.AsunaroResultNode;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Introduce;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.lib.common.utils.NetworkUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.ClientContent;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroduceRequest extends GetJsonRequest{
    private static final Logger LOGGER = Logger
            .getLogger(IntroduceRequest.class, false);
	private Context mContext;
	
	private IntroduceRequest(Context context){
		mContext = context;
	}
	
	/**
	 * Each call returns a new instance bound to the given context; no state is shared between
	 * instances.
	 */
	public static synchronized IntroduceRequest getReadable(Context context) {
		return new IntroduceRequest(context);
	}
	
	public void getIntroduce(final EventListener<List<Introduce>> listener){
		// store
		try {
			// With no cache file the stored JSON is null, and parsing turns that into an empty
			// list, so the listener gets onSuccess with no items.
			List<Introduce> introduces = getStoredIntroduces();
			listener.onSuccess(introduces);
		} catch (AppException e) {
			// A cache read or parse failure is reported and the cache file deleted, but the server
			// request below still runs.
			listener.onFailed(e);
			deleteJsonFile(AppUtil.getIntroduceJsonFilePath(mContext));
		}
		
		// server
		if (!NetworkUtils.isConnected(mContext)) {
			return;
		}
		
		sync(listener);
	}
	
	private void sync(final EventListener<List<Introduce>> listener) {
        // The accessor is closed in the finally block, on the early return for a missing account
        // as well.
        UserAccessor userAccessor = UserAccessor.getWritable(mContext);
        Account account;
        try {
            if (!userAccessor.hasAccount()) {
                // Without an account no request is sent, so the listener gets no second callback.
                return;
            }

            account = userAccessor.getUser().getAccount();
        } finally {
            userAccessor.close();
        }

        String accountIdKey = AppSettings.getString(mContext, R.string.basis_account_id_key);
        String userTokenKey = AppSettings.getString(mContext, R.string.basis_user_token_key);
        String modelKey = AppSettings.getString(mContext, R.string.basis_model_key);

        // The request carries the common API parameters plus the account ID, the user token and
        // the device model.
        Map<String, String> data = AsunaroUtils.buildApiParameterMap(mContext);
        data.put(accountIdKey, account.getAccountId());
        data.put(userTokenKey, account.getUserToken());
        data.put(modelKey, AsunaroUtils.getModelbyHtml());

        String rootUri = AppSettings.getString(mContext,
                R.string.basis_root_uri_key);
        String api = AppSettings.getString(mContext, R.string.basis_get_introduce_2);
        String url = ServerUriFactory.getString(rootUri, api);

        new JsonRequestExecutor().url(url).data(data)
                .listener(new JsonResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LOGGER.i("get basis_get_introduce response", response);
                        AsunaroResultNode resultNode = AsunaroResultNode.of(
                                mContext, response);
                        if (!resultNode.isSuccess()) {
                            // A response whose result node is not a success reaches the listener
                            // as onFailed with a null exception.
                            listener.onFailed(null);
                            return;
                        }
                        try {
                            // update
                            List<Introduce> introduceList = getParsedIntroduces(response);
                            listener.onSuccess(introduceList);
                        } catch (AppException e) {
                            listener.onFailed(e);
                        }
                        
                        // The response is saved even when parsing it just failed, so the next
                        // getIntroduce reads that same response from the cache.
                        try {
                            saveJsonFile(AppUtil.getIntroduceJsonFilePath(mContext), response);
                        } catch (AppException e) {
                            // If saving fails, the cache file is removed so the next call finds no
                            // cache instead of an older one.
                            deleteJsonFile(AppUtil.getIntroduceJsonFilePath(mContext));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailed(null);
                    }
                }).get();
    }

	private List<Introduce> getStoredIntroduces() throws AppException {
		JSONObject json = getStoredIntroduceJson();

		return getParsedIntroduces(json);
	}
	
	private List<Introduce> getParsedIntroduces(JSONObject introduceJson) throws AppException {
		List<Introduce> introduces = new ArrayList<Introduce>();
		// For example, with the current time at 1000, an entry expiring at 2000 is kept and one
		// expiring at 1000 is dropped, because the comparison below is strict.
		long nowDate = new Date().getTime();

		// A null object means there was no cache file, and a missing "data" key means there is
		// nothing to show; both give an empty list, not an error.
		if(CommonUtils.isNull(introduceJson) || !JsonUtils.has(introduceJson, "data")){
			return introduces;
		}
		
		try {
			List<JSONObject> dataList = JsonUtils.asList(introduceJson.getJSONArray("data"));
			
            List<ClientContent> clientContents = getActivatedValueIntroduceData();
			
			for(JSONObject data : dataList){
                // is valid ad?
                if (!isValidAd(clientContents, data.getInt("clt_id"), data.getInt("content_id"))) {
                    continue;
                }
				List<JSONObject> introduceJsonList = JsonUtils.asList(data.getJSONArray("introduce_list"));
				for(JSONObject obj : introduceJsonList){
					Introduce introduce = Introduce.of(mContext, obj);
					if(nowDate < introduce.getExpireDate().getTime()){
						introduces.add(introduce);
					}
				}
			}
				
			return introduces;
		} catch (JSONException e) {
			// Every JSONException becomes code E031701, and the original exception is not
			// attached.
			throw new AppException(ErrorCode.E031701);
		}
	}

    private boolean isValidAd(List<ClientContent> clientContents, int cltId, int contentId) {
        // A linear scan for an exact match on both IDs; a pair found in no element gives false.
        for (ClientContent clientContent : clientContents) {
            if (clientContent.getClientId() == cltId
                    && clientContent.getContentId() == contentId) {
                return true;
            }
        }

        return false;
    }

	private JSONObject getStoredIntroduceJson() throws AppException {
		String jsonFilePath = AppUtil.getIntroduceJsonFilePath(mContext);
		if (!AppUtil.isExistFile(jsonFilePath)) {
			// A missing file is not an error: null here makes the parser return an empty list.
			return null;
		}

		JSONObject jsonObect = getStoredJsonObject(jsonFilePath);
		return jsonObect;
	}

    private List<ClientContent> getActivatedValueIntroduceData() throws AppException {
        ClientContentDao dao = ClientContentDao.getWritable(mContext);
        List<ClientContent> contentList = dao.getActivatedValidClientContentList();

        // default introduce (client 0, content 0)
        ClientContent defaultIntroduce = new ClientContent();
        defaultIntroduce.setClientId(0);
        defaultIntroduce.setContentId(0);
        // Inserting the default pair at index 0 makes every entry with clt_id 0 and content_id 0
        // pass the filter; this needs the DAO to return a modifiable list.
        contentList.add(0, defaultIntroduce);

        return contentList;
    }
	
}
