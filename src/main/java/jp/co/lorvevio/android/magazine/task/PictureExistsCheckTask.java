/*
 * Checks every picture frame of a magazine in the background and collects the 1-based numbers of
 * pages that have an empty frame or whose picture file no longer exists. Pictures with missing
 * files are cleared from their frames. If any was cleared, the magazine is saved and reloaded.
 * onPostExecute then gives the listener the magazine and the page list, or gives the save error to
 * onFailed.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.utils.ImageUtils;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;

public class PictureExistsCheckTask extends AsyncTask<Magazine, Integer, List<Integer>> {

    public interface PictureExistsCheckTaskListener {
        /** 処理が正常に完了した場合にコールされる */
        void onCompleted(Magazine magazine, List<Integer> nonexistPageNumberList);

        /** 処理に失敗した場合にコールされる */
        void onFailed(BaseAppException e);
    }

    private PictureExistsCheckTaskListener mListener;
    private BaseAppException mException = null;
    private Context mContext;
    private Magazine mMagazine;

    public PictureExistsCheckTask(Context context, PictureExistsCheckTaskListener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    @Override
    protected List<Integer> doInBackground(Magazine... params) {
        mMagazine = params[0];
        List<MagazinePage> pageList = mMagazine.getAllPage();

        List<Integer> nonExistPageNumberList = new ArrayList<Integer>();
        boolean pageChanged = false;

        // Page numbers are getPageIndex() + 1 and are added once per page, in page order; for
        // example, two broken frames on index 2 add 3 only once.
        for (MagazinePage page : pageList) {
            int pageNumber = page.getPageIndex() + 1;
            for (int i = 0; i < page.getPictureCount(); i++) {
                MagazinePicture picture = page.getPicture(i);

                // Frames that were already empty are reported but do not count as a change, so on
                // their own they never cause a save.
                if (!picture.hasPicture()) {
                    if (!nonExistPageNumberList.contains(pageNumber)) {
                        nonExistPageNumberList.add(pageNumber);
                    }
                    continue;
                }

                String filePath = getPath(picture);
                // An empty path or a file that no longer exists clears the frame and marks the
                // magazine for saving.
                if (CommonUtils.isEmpty(filePath) || !AppUtil.isExistFile(filePath)) {
                    picture.unsetPicture();
                    if (!nonExistPageNumberList.contains(pageNumber)) {
                        nonExistPageNumberList.add(pageNumber);
                    }
                    pageChanged = true;

                }
            }
        }

        if (pageChanged) {
            MagazineInfo magazineInfo = new MagazineInfo();
            try {
                // データが変わったので雑誌も更新する
                magazineInfo.saveMagazineAllInformation(mContext, mMagazine);
                // The reloaded magazine replaces mMagazine so the listener gets the stored state;
                // if saving or reloading fails, onFailed is called instead.
                mMagazine = magazineInfo.getMagazineInfo(mContext, mMagazine.getId(), 1.0f);
            } catch (IllegalMagazineException e) {
                mException = e;
            } catch (IllegalTemplateException e) {
                mException = e;
            } catch (AppException e) {
                mException = e;
            }
        }

        return nonExistPageNumberList;
    }

    @Override
    protected void onPostExecute(List<Integer> nonExistPageNumberList) {
        // Any save or reload error takes priority, and the page list is then not delivered.
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
            return;
        }
        mListener.onCompleted(mMagazine, nonExistPageNumberList);
    }

    /**
     * 写真のファイルパス取得
     * @param picture
     * @return
     */
    private String getPath(MagazinePicture picture) {
        String ret = "";
        // Device photos are resolved from their MediaStore id through the content resolver;
        // materials use the saved original file for the material id.
        if (picture.getMode() == MagazinePicture.Mode.ID) {
            Uri baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture.getResId());
            ret = ImageUtils.getPathFromUri(baseUri, mContext.getContentResolver());
        } else {
            ret = AppUtil.getSaveMaterialOriginalFilePath(mContext, picture.getMaterialId()).getPath();
        }
        return ret;
    }
}
