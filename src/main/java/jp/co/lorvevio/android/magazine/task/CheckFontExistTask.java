/*
 * Finds which fonts of a template still need downloading, on a background thread, and reports them
 * to a listener on the UI thread. doInBackground reads the template's font ids and keeps those
 * whose font record exists but has no font file. Any caught exception goes into mException.
 * onPostExecute then calls onFailed when that field is set; otherwise it calls onSuccess with the
 * list, or with null when the list is null or empty.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.dao.FontDao;
import jp.co.lorvevio.android.magazine.dao.TemplateMetaDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.vo.Font;

/**
 * フォントの存在チェックタスクを扱うクラス。<br>
 * 
 * 
 */
public class CheckFontExistTask extends AsyncTask<String, Void, List<Integer>> {

    /** コンテキスト */
    private Context mContext;
    
    /** イベントリスナ */
    private EventListener<List<Integer>> mListener;
    
    /** VBL_Exeption */
    private BaseAppException mException;
    
    /**
     * コンストラクタ。<br>
     * @param context コンテキスト
     * @param listener イベントリスナ
     */
    public CheckFontExistTask(Context context, EventListener<List<Integer>> listener) {
        mContext = context;
        mListener = listener;
    }
    
    @Override
    protected List<Integer> doInBackground(String... templateId) {
        
        List<Integer> fontIdList;
        try {
            TemplateMetaDao templateMetaDao = new TemplateMetaDao(mContext);
            // Only the first execute argument is used, so at least one template id must be passed.
            fontIdList = templateMetaDao.getAllFontId(templateId[0]);
        } catch (IllegalTemplateException e) {
            mException = e;
            return null;
        }
        
        // A template with no fonts skips the font lookups. onPostExecute turns this null into
        // onSuccess(null), the same outcome as when every font file is already present.
        if (fontIdList.isEmpty()) {
            return null;
        }
        
        List<Integer> downloadFontIdList = new ArrayList<Integer>();
        FontDao fontDao = FontDao.getWritable(mContext);
        try {
            Font font;
            for (int fontId : fontIdList) {
                font = fontDao.getById(fontId);
                // Ids with no font record are skipped, so only known fonts missing their file are
                // listed. For example, ids [1, 2, 3], where 2 has no record and 3 has its file,
                // give [1].
                if (!CommonUtils.isNull(font)
                        && !font.hasFontFile(mContext)) {
                    downloadFontIdList.add(fontId);
                }
            }
            
        } catch (AppException e) {
            mException = e;
            return null;
        }
        
        return downloadFontIdList;
    }
    
    @Override
    protected void onPostExecute(List<Integer> result) {
        super.onPostExecute(result);
        
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else if (!CommonUtils.isNull(result)
                && !result.isEmpty()) {
            mListener.onSuccess(result);
        } else {
            mListener.onSuccess(null);
        }
    }
}
