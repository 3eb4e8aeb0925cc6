/*
 * Deletes the cover image files of the given templates from the app's cover directory in the
 * background and removes each cover path from the default thumbnail cache. The listener's
 * onSuccess is then called with null, because doInBackground always returns true.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ThumbnailCache;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class DeleteTemplateCoversTask extends AsyncTask<List<TemplateData>, Void, Boolean> {

    private static final Logger LOGGER = Logger.getLogger(DeleteTemplateCoversTask.class, false);

    private Context mContext;
    private EventListener<Void> mListener;

    public DeleteTemplateCoversTask(Context context, EventListener<Void> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected final Boolean doInBackground(List<TemplateData>... params) {
        // Only the first list passed to execute is processed.
        deleteCovers(params[0]);
        return true;
    }

    @Override
    protected final void onPostExecute(Boolean success) {

        super.onPostExecute(success);

        LOGGER.d("delete template cover success");

        mListener.onSuccess(null);
    }

    private void deleteCovers(List<TemplateData> params) {

        for (TemplateData templateData : params) {
            deleteCover(templateData);
        }
    }

    private void deleteCover(TemplateData templateData) {

        // The same built path serves as both the file location and the thumbnail cache key, so the
        // two always refer to the same cover.
        File file = new File(getCoverPath(templateData.getCoverFile()));

        if (file.exists()) {
            file.delete();
        }
        // The cache entry is removed even when no file existed on disk.
        ThumbnailCache.defaultThumbnailCache(mContext).remove(getCoverPath(templateData.getCoverFile()));
    }

    private String getCoverPath(String fileName) {

        // Joins the cover directory and the file name with a single slash, e.g. covers plus a.png
        // gives covers/a.png.
        String p = AppUtil.getSaveCoverDirPath(mContext).getPath();
        StringBuilder sb = new StringBuilder(p);
        sb.append("/");
        sb.append(fileName);

        return sb.toString();
    }
}
