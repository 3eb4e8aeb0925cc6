/*
 * Builds an empty magazine from a template id on a background thread and hands it to a listener on
 * the UI thread. doInBackground delegates to createMagazineData and catches template or app errors
 * into mException. onPostExecute calls onFailed when that field is set, and otherwise onSuccess
 * with the built magazine.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.vo.Magazine;

/**
 * 空の雑誌情報を作成するタスクを扱うクラス。<br>
 * 
 * 
 */
public class CreateEmptyMagazineTask extends AsyncTask<String, Void, Magazine> {

    /** コンテキスト */
    private Context mContext;
    
    /** イベントリスナ */
    private EventListener<Magazine> mListener;
    
    /** VBL_Exeption */
    private BaseAppException mException;
    
    /**
     * コンストラクタ。<br>
     * @param context コンテキスト
     * @param listener イベントリスナ
     */
    public CreateEmptyMagazineTask(Context context, EventListener<Magazine> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Magazine doInBackground(String... templateId) {
        
        Magazine emptyMagazineInfo = null;
        
        // Only the first template id passed to execute is used, so at least one must be given.
        try {
            // 空の雑誌情報の作成
            emptyMagazineInfo = createMagazineData(templateId[0]);
        } catch (IllegalTemplateException | AppException e) {
            mException = e;
            return null;
        }
        
        return emptyMagazineInfo;
    }

    @Override
    protected void onPostExecute(Magazine result) {
        super.onPostExecute(result);
        
        // The listener is called without a null check, so it must be non-null.
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(result);
        }
    }

    /**
     * 空の雑誌情報を生成します。<br>
     * @param templateId テンプレートID
     * @throws IllegalTemplateException 
     * @throws AppException 
     */
    private Magazine createMagazineData(String templateId) throws IllegalTemplateException, AppException {

        MagazineInfo info = new MagazineInfo();
        // The third argument is always the fixed value 1.0F; callers of this task cannot change
        // it.
        return info.getEmptyMagazineInfo(mContext,templateId,1.0F);
    }
}
