/*
 * Deletes the directory of the first template passed to execute in the background, then calls the
 * listener's onSuccess with null.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class DeleteTemplateFileTask extends AsyncTask<TemplateData, Void, Boolean> {

    private Context mContext;

    private EventListener<Void> mListener;

    public DeleteTemplateFileTask(Context context, EventListener<Void> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(TemplateData... params) {

        // The deletion result is not checked, so the task always returns true and always reports
        // success.
        AppUtil.deleteTemplateDir(mContext, params[0].getTemplateId());

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        mListener.onSuccess(null);

    }
}
