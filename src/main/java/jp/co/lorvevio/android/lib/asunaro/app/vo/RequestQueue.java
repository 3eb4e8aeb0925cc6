/*
 * Describes a pending API request: an id, a creation time, a server URI key, an API name and
 * string parameters. The parameters can be set as a map or turned into and back from a JSON
 * string, so they can be held as text and rebuilt into a map. When parsing fails, the failure is
 * reported through a shared analytics Tracker before it is rethrown.
 */
package jp.co.lorvevio.android.lib.asunaro.app.vo;

import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestQueue {
    
    /** Tracker */
    private static final Tracker TRACKER;
    static {
        // Runs once, when the class loads: getInstance is called before getDefaultTracker, and the
        // resulting Tracker is shared by every instance.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }
    
    private long                mRequestQueueId;
    private Date                mCreated;
    private String              mServerUriKey;
    private String              mApiName;
    private Map<String, String> mParameter;
    
    public RequestQueue() {
        super();
    }
    
    public long getRequestQueueId() {
        return mRequestQueueId;
    }

    public void setRequestQueueId(long requestQueueId) {
        this.mRequestQueueId = requestQueueId;
    }

    public Date getCreated() {
        return mCreated;
    }

    public void setCreated(Date created) {
        this.mCreated = created;
    }

    public String getServerUriKey() {
        return mServerUriKey;
    }

    public void setServerUriKey(String serverUriKey) {
        this.mServerUriKey = serverUriKey;
    }

    public String getApiName() {
        return mApiName;
    }

    public void setApiName(String apiName) {
        this.mApiName = apiName;
    }

    public Map<String, String> getParameter() {
        return mParameter;
    }

    public void setParameter(Map<String, String> parameter) {
        this.mParameter = parameter;
    }
    
    public String getParameterJsonString() {
    	// Builds a JSONObject from the current map and prints it as text; setParameterJsonString
    	// does the reverse.
    	return new JSONObject(mParameter).toString();
    }
    
    public void setParameterJsonString(final String jsonString) {
    	
    	try {
    		
    		final JSONObject jsonObject = new JSONObject(jsonString);
    		// The old map is replaced only after the string parses, so a malformed string leaves
    		// the previous map in place.
    		mParameter = new HashMap<String, String>();
    		
    		for (final String key : JsonUtils.toIterable(jsonObject)) {
    			// Each value must be a JSON string; any other type makes the cast throw
    			// ClassCastException instead of JSONException.
    			mParameter.put(key, (String)jsonObject.get(key));
    		}
    		
    	} catch (final JSONException exception) {
    		// The same message, which includes the raw input, is sent to the tracker and then
    		// thrown, so the failure is reported even if a caller catches the exception.
    		final String message = "リクエストキューのパラメータ設定に失敗 (" + jsonString + ")";
    		TRACKER.send(Report.error(message));
    		throw new IllegalArgumentException(message);
    	}
    }
}
