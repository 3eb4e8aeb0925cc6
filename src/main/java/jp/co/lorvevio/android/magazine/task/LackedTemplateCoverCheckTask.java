/*
 * Checks which templates' cover image files are missing from local storage in the background. It
 * collects their cover file names in input order and passes the list, possibly empty, to the
 * listener's onSuccess.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class LackedTemplateCoverCheckTask extends AsyncTask<Void, Void, List<String>> {

    private static final Logger LOGGER = Logger.getLogger(LackedTemplateCoverCheckTask.class, false);

    private EventListener<List<String>> mListener;
    private Context mContext;

    private List<TemplateData> mData;

    public LackedTemplateCoverCheckTask(Context context, List<TemplateData> templateDataList, EventListener<List<String>> listener) {
        // The list must be non-null, since its size is read here and it is iterated later in
        // doInBackground.
        LOGGER.d("check exist covers total : ", templateDataList.size());
        mContext = context;
        mData = templateDataList;
        mListener = listener;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        // Duplicates are kept: two templates sharing a missing cover name add it twice.
        List<String> lackedCoverFiles = new ArrayList<String>();
        for (TemplateData templateData : mData) {
            if (!checkExistCover(templateData.getCoverFile())) {
                lackedCoverFiles.add(templateData.getCoverFile());
            }
        }
        return lackedCoverFiles;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        mListener.onSuccess(result);
    }

    /**
     * Resolves the name through AppUtil.getSaveCoverFilePath and treats the cover as present only
     * if a file exists at that path.
     */
    private boolean checkExistCover(String coverFileName) {
        Uri uri = AppUtil.getSaveCoverFilePath(mContext, coverFileName);
        return new File(uri.getPath()).exists();
    }
}
