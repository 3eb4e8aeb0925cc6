/*
 * Reads a template's locally saved page-configuration JSON file and turns its sections into value
 * objects: per-page default and option indices ("pageconf"), left/right spread pairs
 * ("spreadpage") and the "fourfacebook_conf" block. Each public reader first checks that the file
 * exists through hasPageConf. If it does, the reader parses the whole file through createJsonObj,
 * which maps read and parse failures to error codes. If it does not, the reader either throws
 * E030404 or returns a fallback: an identity page list, an empty spread list or an all-null conf.
 * The same path helper locates the file for reading, existence checks, deletion and as the
 * download target of syncPageConfFile. Nothing parsed is cached, so every call rereads the file.
 */
package jp.co.lorvevio.android.magazine.dao;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.JsonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.lib.TemplateNotFoundException;
import jp.co.lorvevio.android.magazine.task.download.DownloadFileTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.JsonFileUtil;
import jp.co.lorvevio.android.magazine.vo.DefineText;
import jp.co.lorvevio.android.magazine.vo.FourfacebookConf;
import jp.co.lorvevio.android.magazine.vo.MagazinePageConf;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テンプレート情報のページConfを扱うクラス
 */
public class TemplatePageConfDao {

    /**
     * Used only to resolve paths, settings and the other DAOs; the instance holds no other state,
     * so calls may come in any order.
     */
    private Context mContext;

    private static final String PAGECONF = "pageconf";
    private static final String DEFAULT = "default";
    private static final String OPTION = "option";
    private static final String SPREADPAGE = "spreadpage";
    private static final String LEFT = "left";
    private static final String RIGHT = "right";
    private static final String FOURFACEBOOK_CONF = "fourfacebook_conf";
    private static final String SPREADIMAGE_DISPLAY = "spreadimage_display";
    private static final String PAGE = "page";
    private static final String INDEX = "index";
    private static final String FOIL_TEXTS = "foil_texts";
    private static final String DEFINED_TEXTS = "defined_texts";
    private static final String PAGES = "pages";
    private static final String MAX_CHAR_NUM = "max_char_num";
    private static final String REGULAR_EXPRESSION = "regular_expression";
    private static final String COMPLETION_CHAR = "completion_char";
    private static final String LABEL_JA = "label_ja";
    private static final String LABEL_EN = "label_en";
    private static final String DESCRIPTION_JA = "description_ja";
    private static final String DESCRIPTION_EN = "description_en";
    private static final String PLACEHOLDER_JA = "placeholder_ja";
    private static final String PLACEHOLDER_EN = "placeholder_en";
    private static final String BABY_HEIGHT = "baby_height";

    /**
     * コンストラクタ
     * @param context Context
     */
    public TemplatePageConfDao(Context context) {
        mContext = context;
    }

    /**
     * 指定したテンプレートIDのテンプレート情報を取得します.<br/>
     * 内容はpageconf配下の内容です.<br/>
     * ※カスタマイズ設定用マスタが存在しない場合はデフォルトのページ設定情報が返却されます.
     * @param templateId　テンプレートID
     * @param requirePageConf カスタマイズ設定用マスタの存在を必須にする場合はtrue
     * @return　テンプレート情報
     * @throws IllegalTemplateException　不正なテンプレート情報を検出した場合にthrow
     */
    public final List<MagazinePageConf> getPageConf(final String templateId, 
    		final boolean requirePageConf) throws IllegalTemplateException {
    	//カスタマイズ設定用マスタが存在しない場合はデフォルトのカスタマイズ情報
    	final Uri pageconfPath = AppUtil.getSaveTemplatePageConfPath(mContext, templateId);
    	// The file can still disappear between this check and the read below; createJsonObj then
    	// throws TemplateNotFoundException instead of falling back to defaults.
    	if (hasPageConf(templateId) == false) {
    		if (requirePageConf) {
    			throw new IllegalTemplateException(ErrorCode.E030404);
    		} else {
    			// Without a file, every page maps to itself with null options; see
    			// getDefaultPageConf.
    			return getDefaultPageConf(templateId);
    		}
    	}

        try {
        	final JSONObject jsonObj = createJsonObj(pageconfPath.getPath());
            // A missing or non-array "pageconf" key raises JSONException and ends as E030405, not
            // E030403, which is reserved for unparsable file text.
            final List<JSONObject> pageRows = JsonUtils.asList(jsonObj.getJSONArray(PAGECONF));
            final List<MagazinePageConf> magazinePageConfRows = new ArrayList<MagazinePageConf>();
            for (int i = 0; i < pageRows.size(); i++) {
                final JSONObject pageRow = pageRows.get(i);
            	// The loop position i becomes the page's own id, so list order in the file defines
            	// page numbering. For example, [{"default":2,"option":[2,5]}] yields page 0 with
            	// default 2 and options [2,5].
            	final int defaultIndex = pageRow.getInt(DEFAULT);
            	final List<Integer> optionsVals = new ArrayList<Integer>();
            	// A row without "option" gets an empty list, whereas getDefaultPageConf passes
            	// null, so callers see both forms.
            	if (JsonUtils.has(pageRow, OPTION)) {
                	final JSONArray optionVals =  pageRow.getJSONArray(OPTION);
                	for (int j = 0; j < optionVals.length(); j++) {
                		optionsVals.add(optionVals.getInt(j));
                	}
            	}
            	final MagazinePageConf magazinePageConf = new MagazinePageConf(i, defaultIndex, optionsVals);
                magazinePageConfRows.add(magazinePageConf);
            }
            return magazinePageConfRows;
        } catch (JSONException e) {
        	throw new IllegalTemplateException(ErrorCode.E030405);
        }
    }

    /**
     * 指定したテンプレートIDのテンプレート情報を取得します.<br/>
     * 内容はspreadpage配下の内容です.<br/>
     * @param templateId　テンプレートID
     * @param requirePageConf カスタマイズ設定用マスタの存在を必須にする場合はtrue
     * @return　テンプレート情報
     * @throws IllegalTemplateException　不正なテンプレート情報を検出した場合にthrow
     */
    public final List<MagazinePageConf> getSpreadPage(final String templateId,
    		final boolean requirePageConf) throws IllegalTemplateException  {

    	final Uri pageconfPath = AppUtil.getSaveTemplatePageConfPath(mContext, templateId);
    	if (hasPageConf(templateId) == false) {
    		if (requirePageConf) {
    			throw new IllegalTemplateException(ErrorCode.E030404);
    		} else {
    			return getEmptySpreadPage();
    		}
    	}
    	try {
    		// Reset by the for statement below; it carries no value into the loop.
    		int i = 0;
        	final JSONObject jsonObj = createJsonObj(pageconfPath.getPath());
        	final List<MagazinePageConf> magazinePageSpreads = new ArrayList<MagazinePageConf>();

        	// A file lacking "spreadpage" yields an empty list rather than an error, the same
        	// result as a missing file when requirePageConf is false.
        	if (jsonObj.has(SPREADPAGE)) {
            	final List<JSONObject> spreadelement =  
                		JsonUtils.asList(jsonObj.getJSONArray(SPREADPAGE));

            	for (i = 0; i < spreadelement.size(); i++) {
            		final JSONObject spreadelementRows = spreadelement.get(i);
            		// Both keys are required. {"left":2,"right":3} becomes the two-element page
            		// list [2,3], always in left-then-right order.
            		final int index1 = spreadelementRows.getInt(LEFT);
            		final int index2 = spreadelementRows.getInt(RIGHT);
            		final List<Integer> pages = new ArrayList<Integer>();
            		pages.add(index1);
            		pages.add(index2);
            		final MagazinePageConf magazinePageSpread = new MagazinePageConf(pages);
            		magazinePageSpreads.add(magazinePageSpread);
            	}
        	} else {
        		return getEmptySpreadPage();
        	}
        	return magazinePageSpreads;
        } catch (JSONException e) {
            throw new IllegalTemplateException(ErrorCode.E030405);
        }
    }

    /**
     * 指定したテンプレートIDのテンプレート情報を取得します.<br/>
     * 内容はfourfacebook_conf配下の内容です.<br/>
     * @param templateId　テンプレートID
     * @param requirePageConf カスタマイズ設定用マスタの存在を必須にする場合はtrue
     * @return　テンプレート情報
     * @throws IllegalTemplateException　不正なテンプレート情報を検出した場合にthrow
     */
    public final FourfacebookConf getFourfacebookConf(final String templateId,
    		final boolean requirePageConf) throws IllegalTemplateException  {

    	final Uri pageconfPath = AppUtil.getSaveTemplatePageConfPath(mContext, templateId);
    	if (hasPageConf(templateId) == false) {
    		if (requirePageConf) {
    			throw new IllegalTemplateException(ErrorCode.E030404);
    		} else {
    			return getEmptyFourfacebookConf();
    		}
    	}
    	try {
        	final JSONObject jsonObj = createJsonObj(pageconfPath.getPath());
            final FourfacebookConf fourfacebookConf;

        	// Once "fourfacebook_conf" is present, its "spreadimage_display", "foil_texts",
        	// "defined_texts" and "baby_height" members are all required; any missing one raises
        	// JSONException and ends as E030405.
        	if (jsonObj.has(FOURFACEBOOK_CONF)) {
        		final JSONObject fourfacebookconf = jsonObj.getJSONObject(FOURFACEBOOK_CONF);
        		final JSONObject spreadelementRows = fourfacebookconf.getJSONObject(SPREADIMAGE_DISPLAY);

        		int[] spreadimage_display = new int[2];
        		// getString coerces numbers to text, so only a literal empty string counts as
        		// unset. {"page":"","index":4} gives a null array, and {"page":1,"index":0} gives
        		// [1,0].
        		if (spreadelementRows.getString(PAGE).equals("") 
        				|| spreadelementRows.getString(INDEX).equals("")) {
        			spreadimage_display = null;
        		} else {
        			spreadimage_display[0] = spreadelementRows.getInt(PAGE);
        			spreadimage_display[1] = spreadelementRows.getInt(INDEX);
        		}
            	final List<JSONObject> foil_texts_rows =  
                		JsonUtils.asList(fourfacebookconf.getJSONArray(FOIL_TEXTS));
            	final List<int[]> foil_texts = new ArrayList<int[]>();
         		//page, indexのどちらかが空の要素は除外する
         		for (final JSONObject foil_texts_row : foil_texts_rows) {
         			// Entries with an empty page or index are dropped silently instead of failing.
         			// [{"page":"","index":1},{"page":3,"index":2}] keeps only [3,2].
         			if (foil_texts_row.getString(PAGE).equals("") 
         					|| foil_texts_row.getString(INDEX).equals("")) {
         			} else {
         				final int[] pagesindex = new int[2];
         				pagesindex[0] = foil_texts_row.getInt(PAGE);
         				pagesindex[1] = foil_texts_row.getInt(INDEX);
         				foil_texts.add(pagesindex);
         			}
             	}
            	final List<JSONObject> defined_texts_rows =  
                		JsonUtils.asList(fourfacebookconf.getJSONArray(DEFINED_TEXTS));
            	final List<DefineText> defined_texts = new ArrayList<DefineText>();

         		for (final JSONObject defined_texts_row : defined_texts_rows) {
                	final List<JSONObject> pages_index_rows =  
                    		JsonUtils.asList(defined_texts_row.getJSONArray(PAGES));
                	final List<int[]> pages = new ArrayList<int[]>();
                	// Unlike foil_texts, entries here are not filtered. An empty page or index
                	// makes getInt throw, which aborts the whole read with E030405.
                	for (final JSONObject pages_index_row : pages_index_rows) {
             			final int[] pagesindex = new int[2];
             			pagesindex[0] = pages_index_row.getInt(PAGE);
             			pagesindex[1] = pages_index_row.getInt(INDEX);
             			pages.add(pagesindex);
            		}
             		// All nine fields are required strings or ints, so one missing key in any
             		// defined_texts entry fails the entire conf.
             		final int max_char_num = defined_texts_row.getInt(MAX_CHAR_NUM);
             		final String regular_expression = defined_texts_row.getString(REGULAR_EXPRESSION);
             		final String completion_char = defined_texts_row.getString(COMPLETION_CHAR);
             		final String label_ja = defined_texts_row.getString(LABEL_JA);
             		final String label_en = defined_texts_row.getString(LABEL_EN);
             		final String description_ja = defined_texts_row.getString(DESCRIPTION_JA);
             		final String description_en = defined_texts_row.getString(DESCRIPTION_EN);
             		final String placeholder_ja = defined_texts_row.getString(PLACEHOLDER_JA);
             		final String placeholder_en = defined_texts_row.getString(PLACEHOLDER_EN);

             		final DefineText defineText = new DefineText(pages, max_char_num, 
             				regular_expression, completion_char, label_ja, label_en,
                    		description_ja, description_en, placeholder_ja, placeholder_en);
                	defined_texts.add(defineText);
            	}
            	final JSONObject baby_height_element = fourfacebookconf.getJSONObject(BABY_HEIGHT);
        		int[] baby_height = new int[2];
        		// Same empty-string rule as spreadimage_display: either part blank yields a null
        		// baby_height rather than an exception.
        		if (baby_height_element.getString(PAGE).equals("") 
        				|| baby_height_element.getString(INDEX).equals("")) {
        			baby_height = null;
        		} else {
        			baby_height[0] = baby_height_element.getInt(PAGE);
        			baby_height[1] = baby_height_element.getInt(INDEX);
        		}
                fourfacebookConf = new FourfacebookConf(spreadimage_display, foil_texts,
                		baby_height, defined_texts);
        	} else {
        		return getEmptyFourfacebookConf();
        	}
        	return fourfacebookConf;
        } catch (JSONException e) {
            throw new IllegalTemplateException(ErrorCode.E030405);
        }
    }

    /**
     * 指定したテンプレートIDに対応する、カスタマイズ設定用マスタが存在しない際に返却される<br/>
     * ページ設定情報を取得します.
     * @param templateId テンプレートID
     * @return 全ページの情報が詰まったデフォルトカスタマイズ情報
     * @throws IllegalTemplateException 不正なテンプレート情報を検出した場合にthrow
     */
    private List<MagazinePageConf> getDefaultPageConf(final String templateId) 
    		throws IllegalTemplateException  {
        // The page count comes from the template metadata, not from a page-conf file. A count of
        // zero or less gives an empty list.
        final TemplateMetaDao templateDao = new TemplateMetaDao(mContext);
        final int pageNumber = templateDao.getTemplatePageNumber(templateId);
        final List<MagazinePageConf> pageConfList = new ArrayList<MagazinePageConf>();
        for (int i = 0; i < pageNumber; i++) {
            //カスタマイズされていない場合デフォルトは自分自身
            final MagazinePageConf pageConf = new MagazinePageConf(i, i, null);
            pageConfList.add(pageConf);
        }
        return pageConfList;
    }

    /**
     * spreadpageが無い時の
     * システムが例外を検知しない様、空の設定情報を返す
     * @return getEmptySpreadPage(List)
     */
    private List<MagazinePageConf> getEmptySpreadPage() {
    	// A new list is returned each time, so callers may add to it without affecting other
    	// results.
    	final List<MagazinePageConf> emptySpreadPageConf = new ArrayList<MagazinePageConf>();
    	return emptySpreadPageConf;
    }

    /**
     * fourfacebook_confが無い時の
     * システムが例外を検知しない様、空の設定情報を返す
     * @return getEmptySpreadPage(FourfacebookConf)
     */
    private FourfacebookConf getEmptyFourfacebookConf() {

   		// Every field is null, so consumers of a FourfacebookConf must null-check each one before
   		// use.
   		final FourfacebookConf fourfacebookConf = new FourfacebookConf(null, null, null, null);
    	return fourfacebookConf;
    }

    /**
     * 指定したテンプレートIDのテンプレート情報を取得します.
     * テンプレートID毎に取得してページのカスタマイズ情報を書き換えが発生した時用のメソッドです
     * @param templateId　テンプレートID
     * @param index ページのインデックス
     * @return　テンプレート情報
     * @throws IllegalTemplateException　不正なテンプレート情報を検出した場合にthrow
     */
    public final MagazinePageConf getPageConf(final String templateId, final int index) 
    		throws IllegalTemplateException  {

    	// The two-argument overload reads a single row by page index, for refreshing one page's
    	// settings.
    	final Uri pageconfPath = AppUtil.getSaveTemplatePageConfPath(mContext, templateId);
    	if (hasPageConf(templateId) == false) {
    		// Without a file, the requested index is its own default with null options, matching
    		// one entry of getDefaultPageConf.
    		return new MagazinePageConf(index, index, null);
    	}
        try {
        	final JSONObject jsonObj = createJsonObj(pageconfPath.getPath());
            // An index outside the "pageconf" array makes getJSONObject throw JSONException, so
            // out-of-range pages end as E030406, the same code as malformed row content.
            final JSONObject pageRow = jsonObj.getJSONArray(PAGECONF).getJSONObject(index);
        	final int default_index = pageRow.getInt(DEFAULT);
        	final List<Integer> options =  new ArrayList<Integer>();
        	if (JsonUtils.has(pageRow, OPTION)) {
            	final JSONArray optionVals =  pageRow.getJSONArray(OPTION);
            	for (int i = 0; i < optionVals.length(); i++) {
            		options.add(optionVals.getInt(i));
            	}
        	}
        	//IDと同じ値を設定用の設定情報のIDとする
        	final MagazinePageConf magazinePageConf = new MagazinePageConf(index, default_index, options);
            return magazinePageConf;
        } catch (JSONException e) {
        	throw new IllegalTemplateException(ErrorCode.E030406);
        }
    }

    /**
     * 指定したテンプレートIDのカスタマイズ設定用マスタが存在するかを判定を行う.
     * @param templateId　テンプレートID
     * @return　存在する場合はtrue
     */
    public final boolean hasPageConf(final String templateId) {

    	final Uri pageconfFilePath = 
    			AppUtil.getSaveTemplatePageConfPath(mContext, templateId);

    	// Only existence is checked, not readability or content, so true can still be followed by
    	// an exception from the readers.
    	return AppUtil.isExistFile(pageconfFilePath.getPath());
    }

    /**
     * カスタマイズ設定用マスタが存在し、
     * 指定したページにカスタマイズ可能なページオプションが存在するか判定する.
     * @param templateId　テンプレートID
     * @param pageIndex ページのインデックス
     * @return　ページオプションが存在する場合はtrue
     */
    public final boolean hasPageConfOption(final String templateId, final int pageIndex) 
    		throws IllegalTemplateException {
    	if (hasPageConf(templateId) == false) {
    		return false;
    	} else {
	        // This parses every row just to inspect one. A pageIndex outside the list throws
	        // IndexOutOfBoundsException, which is not converted into a template exception.
	        final List<MagazinePageConf> pageConfRows = getPageConf(templateId, false);
	        final MagazinePageConf pageConfRow = pageConfRows.get(pageIndex);
	        return pageConfRow.hasOption();
    	}
    }
    /**
     * カスタマイズ設定用マスタ を削除を行う.
     * @param templateId　テンプレートID
     */
    public final void deletePageConfFile(final String templateId) {
    	//パスの生成
    	final Uri pageconfPath = AppUtil.getSaveTemplatePageConfPath(mContext, templateId);

    	//カスタマイズ設定用マスタを削除
    	final File dir = new File(pageconfPath.getPath());
    	// The page-conf file path is handed to the directory-deletion helper, so the conf file is
    	// the target, not the template folder.
    	AppUtil.deleteDir(dir);
    }

    /**
     * 指定したjson配列ファイルのパスからJsonを取得します.
     * @param filePath jsonのファイルパス
     * @return json情報
     * @throws IllegalTemplateException 不正なテンプレート情報を検出した場合に発生
     */
    private JSONObject createJsonObj(final String filePath) throws IllegalTemplateException {
        try {
            String jsonFile;
            // FileNotFoundException is a subclass of IOException, so it must be caught first; with
            // the order reversed, a missing file would surface as E030402 instead of
            // TemplateNotFoundException.
            jsonFile = JsonFileUtil.getStoredJsonStringOrThrow(filePath);
            return new JSONObject(jsonFile);
        } catch (FileNotFoundException e) {
            throw new TemplateNotFoundException(ErrorCode.E030401, e);
        } catch (IOException e) {
            throw new IllegalTemplateException(ErrorCode.E030402, e);
        } catch (JSONException e) {
            // This code covers only text that is not a JSON object at all; missing keys inside a
            // valid object are reported later by each reader with its own code.
            throw new IllegalTemplateException(ErrorCode.E030403, e);
        }
    }

    //----------------------------
    //pageconfインポート
    //---------------------------
	/**
	 * サーバからpageconfファイルをダウンロードする.
	 * @param tempId　テンプレート
	 * @param listener 完了通知リスナ
	 */
	public void syncPageConfFile(String tempId, EventListener<Void> listener) {
    	// Lookup failures go to the listener instead of being thrown, so the caller always gets
    	// exactly one callback from this method or from the task.
    	try {
    		// テンプレート情報を取得します。
            TemplateDao dao = TemplateDao.getWritable(mContext);
            TemplateData templateData = dao.getTemplateDataById(tempId);
            // A template with no record or no page-conf master is reported as success without any
            // download, so onSuccess does not guarantee that the file exists.
            if (CommonUtils.isNull(templateData) || !templateData.hasPageConfMaster()) {
            	listener.onSuccess(null);
            	return;
            }
		} catch (AppException e) {
			listener.onFailed(e);
			return;
		}
		String url = "";
		// The request URL combines the root URI setting with the page-conf resource string,
		// formatted with the template id.
		url += ServerUriFactory.getString(AppSettings.getString(mContext, R.string.root_uri_key),
                AppSettings.getString(mContext, R.string.get_template_page_conf, tempId));
    	String saveDirTarget = AppUtil.getSaveTemplateDirPath(mContext, tempId).getPath();
    	String saveFileTarget = AppUtil.getSaveTemplatePageConfPath(mContext, tempId).getPath();
		// The file is saved at the same path hasPageConf and the readers use, so later reads pick
		// it up; the listener receives the task's completion result.
		new DownloadFileTask(url, saveDirTarget, saveFileTarget, listener).execute("");
	}

}
