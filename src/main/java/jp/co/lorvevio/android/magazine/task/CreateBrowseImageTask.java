/*
 * Writes a magazine's display page images on a background thread, for all pages or for a given
 * list of page numbers, and then saves its combined information. The constructor used sets
 * mAllMagFlag, which doInBackground reads to pick the save call. Any failure is kept in
 * mException, and onPostExecute reports either that failure or success to the listener, which may
 * be null.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.image.edit.filter.Filter;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * 表示画像作成処理。<br>
 * 
 * 
 */
public class CreateBrowseImageTask extends AsyncTask<Magazine, Integer, Magazine> {
    
    /**
     * Context passed to MagazineInfo for every save call.
     */
    private Context mContext;
    
    /** イベントリスナからの返り値 */
    private EventListener<Void> mListener;
    
    /** 画像フィルタ */
    private List<Filter> mFilterList;
    
    /** ページ番号のリスト */
    private List<Integer> mPageNo;
    
    /** VBL_Exeption */
    private BaseAppException mException;
    
    /**
     * True from the constructor without page numbers, so all pages are written. False from the
     * constructor taking mPageNo, so only those pages are written.
     */
    private boolean mAllMagFlag;
    
    /**
     * コンストラクタ。<br>
     * @param context コンテキスト
     * @param filterList 画像フィルタ
     * @param listener イベントリスナ
     */
    public CreateBrowseImageTask(Context context, List<Filter> filterList, EventListener<Void> listener) {
        
        mContext = context;
        mFilterList = filterList;
        mListener = listener;
        mAllMagFlag = true;
    }
    
    /**
     * コンストラクタ。<br>
     * @param context コンテキスト
     * @param pageNo ページ番号のリスト
     * @param filterList 画像フィルタ
     * @param listener イベントリスナ
     */
    public CreateBrowseImageTask(Context context, List<Integer> pageNo, List<Filter> filterList, EventListener<Void> listener) {
        
        mContext = context;
        mPageNo = pageNo;
        mFilterList = filterList;
        mListener = listener;
        mAllMagFlag = false;
    }

    @Override
    protected final Magazine doInBackground(Magazine... magazine) {
        
        Magazine workMagazine = magazine[0];
        MagazineInfo info = new MagazineInfo();
        // Both saves share one try, so the combined information is saved only after the page
        // images succeed; a failed page save skips it.
        try {
            if (mAllMagFlag) {
                // 全ページ表示画像を作成
                info.saveAllPageBitmaps(mContext,workMagazine, mFilterList);
            } else {
                // ページ指定画像を作成
                info.savePageBitmaps(mContext,workMagazine, mPageNo, mFilterList);
            }
            // 表示されるページの画像と同じタイミングでMagazineAllInformation作成
            info.saveMagazineAllInformation(mContext,workMagazine);
        } catch (AppException | IllegalTemplateException | IllegalMagazineException e) {
            // The exception is only stored here; the listener is called later from onPostExecute
            // on the UI thread.
            mException = e;
        }

        // The given magazine is returned even after a failure; onPostExecute ignores it and
        // decides only by mException.
        return magazine[0];
    }

    @Override
    protected final void onPostExecute(Magazine magazine) {
        
        if (!CommonUtils.isNull(mException)) {
            handleErrorInBackground(mException);
        } else {
            // With no listener the task finishes without reporting anything.
            if (!CommonUtils.isNull(mListener)) {
                mListener.onSuccess(null);
            }
        }
    }
    
    /**
     * タスク処理でエラーが発生した場合の処理
     * @param exception VBL_Exeption
     */
    private void handleErrorInBackground(BaseAppException exception) {
        
        if (!CommonUtils.isNull(mListener)) {
            mListener.onFailed(exception);
        }
    }
}
