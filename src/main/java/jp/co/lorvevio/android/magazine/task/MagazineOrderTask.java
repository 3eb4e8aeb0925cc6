/*
 * Prepares and submits a print order for one saved magazine on a background thread. ready rebuilds
 * a work folder: it copies the magazine's meta.json, writes page backgrounds, text positions,
 * picture data and an optional spine title into the copy, renders texts and pictures to PNG files,
 * and packs each page's files into "<page>.zip". doInBackground then sends the meta file to the
 * request API to get a book id and uploads each page zip under that id. onPostExecute sends the
 * completion call, whose response gives the cart expiry passed to onSuccess. Errors move from the
 * worker thread to the UI thread through mException, and progress reaches the listener as
 * onProgressing calls posted on mHandler.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonRequestExecutor;
import jp.co.lorvevio.android.lib.asunaro.http.volley.JsonResponseListener;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.FileUtils;
import jp.co.lorvevio.android.lib.image.utils.ImageUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.EditActivity;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ColorUtil;
import jp.co.lorvevio.android.magazine.util.FileUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.util.Uploader;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.Spine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MagazineOrderTask
 * 注文処理用タスク
 *
 */
public class MagazineOrderTask extends AsyncTask<Magazine, Object, String> {

    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(MagazineOrderTask.class, false);

    /** API実行状態変更リスナー */
    public interface MagazineOrderStateListener {

        /**
         * API処理の実行状態が進行中に変更された場合
         */
        void onProgressing();

        /**
         * 例外が発生した際のコールバックメソッド
         *
         * @param exception BaseAppException
         */
        void onException(BaseAppException exception);

        /**
         * APIの結果がAPIの処理成功を表す場合
         *
         *
         * @param bookId 注文ID
         * @param cartStartTime 注文開始時刻
         * @param cartExpirationTime 注文期限
         */
        void onSuccess(String bookId, Date cartStartTime, Date cartExpirationTime);

    }

    /**
     * [API]
     * API
     *
     */
    private enum Api {

        /** プリントAPIを実行 */
        REQUEST(R.string.api_print_request),
        /** ZIP転送API */
        UPLOAD(R.string.api_print_upload),
        /** 注文完了通知API */
        COMPLETE(R.string.api_print_compleate);

        /** URLの文字列リソースID */
        int url;

        /**
         * Each constant keeps only a string resource id; the full URL is resolved on each call
         * from a Context.
         */
        Api(int url) {
            this.url = url;
        }

        /**
         * URLを取得する
         *
         * @param context
         * @return URL URL
         */
        public String getUrl(Context context) {
            // Looks up the server root through ServerUriFactory under the root_uri_key resource
            // and combines it with this endpoint's path resource.
            return "" + ServerUriFactory.getString(context.getString(R.string.root_uri_key), context.getString(url));
        }

    }

    /** context */
    private final Context mContext;

    /** 例外 */
    private BaseAppException mException;

    /** リスナ */
    private MagazineOrderStateListener mListener;

    /** ハンドラ */
    private final Handler mHandler;

    /**
     * コンストラクタ
     *
     * @param context context
     */
    public MagazineOrderTask(Context context, MagazineOrderStateListener listener) {
        mContext = context;
        mListener = listener;
        // The no-argument Handler binds to the Looper of the thread that builds the task, so the
        // task must be built on a thread with a Looper, normally the UI thread, for the posted
        // onProgressing calls to run there.
        mHandler = new Handler();
    }


    @Override
    protected final String doInBackground(Magazine... param) {
        // Only the first Magazine is used; ready reloads it by id, while requestPrintBook also
        // reads its label and template id.
        Magazine magazine = param[0];

        // ready must finish first, because it writes the meta.json and the page zips that the
        // calls below send. Any failure is stored in mException and null is returned, so
        // onPostExecute reports it instead of calling the server.
        try {
            // 注文準備.
            ready(magazine.getId());
        } catch (IllegalMagazineException e) {
            mException = e;
            return null;
        } catch (IllegalTemplateException e) {
            mException = e;
            return null;
        } catch (AppException e) {
            mException = e;
            return null;
        }

        // ready returns normally when it is cancelled between pages, so cancellation is checked
        // here before any network call.
        if (isCancelled()) {
            return null;
        }

        String bookId = null;
        try {
            // システムへ雑誌情報を転送.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mListener.onProgressing();
                }

            });

            LOGGER.d("MagazineOrderTask", "zip作成完了");
            // The returned book id ties every following page upload and the completion call to one
            // order.
            bookId = requestPrintBook(magazine);


        } catch (IllegalMagazineException e) {
            mException = e;
            return null;
        } catch (AppException e) {
            mException = e;
            return null;
        }

        MagazineInfo magazineInfo = new MagazineInfo();
        int pageNum = 0;
        try {
            // The page count is read again through MagazineInfo by id rather than taken from the
            // passed magazine; it drives one upload per zip written by ready.
            pageNum = magazineInfo.getPageNum(mContext, magazine.getId());
        } catch (IllegalMagazineException e) {
            mException = e;
            return null;
        }

        // The first failed upload stops the loop and its error goes to onPostExecute; a cancel
        // between pages returns null.
        for (int pageIndex = 0; pageIndex < pageNum; pageIndex++) {
            if (isCancelled()) {
                return null;
            }

            try {

                // システムへzipを転送.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onProgressing();
                    }

                });

                LOGGER.d("MagazineOrderTask", "zipデータをアップロード：" + pageIndex);
                // pageIndex is 0-based and matches the "<index>.zip" names that ready writes.
                uploadPrintBookData(bookId, pageIndex);

            } catch (AppException e) {
                mException = e;
                return null;
            }
        }

        // A fully successful order gives the listener 2 × pages + 3 onProgressing calls: one per
        // zip in ready, one before the request, one per upload, one before completion and one on
        // the completion response. For 10 pages that is 23.
        return bookId;
    }

    @Override
    protected final void onPostExecute(String result) {

        // A null mException means doInBackground finished every step without an error.
        if (CommonUtils.isNull(mException)) {
            LOGGER.d("MagazineOrderTask", "zipアップロード完了");

            if (isCancelled()) {
                return;
            }

            // An empty book id, for example from a response with an empty "id", is reported as
            // E060515 and the completion call is skipped. Otherwise completeUploadData only starts
            // the completion request from this UI thread, and its outcome reaches the listener
            // later through the response callbacks.
            if (CommonUtils.isEmpty(result)) {
                mListener.onException(new AppException(ErrorCode.E060515));
                return;
            }


            // 転送完了通知.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mListener.onProgressing();
                }

            });

            // データアップロード完了通知を自社システムへ送信
            completeUploadData(result);
        } else {
            LOGGER.d("MagazineOrderTask", "zipアップロードで例外発生");
            // A cancelled task reports nothing to the listener, neither here nor in onCancelled.
            if (!isCancelled()) {
                mListener.onException(mException);
            }
        }
    }

    @Override
    protected final void onCancelled() {
        LOGGER.d("MagazineOrderTask", "zipアップロードでキャンセル");
        // Only logs; files already written to the order work folder stay where they are.
        super.onCancelled();
    }

    /**
     * 注文準備処理
     *
     * @param id 雑誌ID
     * @throws IllegalMagazineException
     * @throws AppException
     * @throws IllegalTemplateException
     */
    private void ready(String id) throws IllegalMagazineException, IllegalTemplateException, AppException {
        Context context = this.mContext;

        MagazineInfo magazineInfo = new MagazineInfo();
        // The magazine is reloaded from storage at scale 1.0f, so the order uses the saved state
        // rather than the caller's in-memory copy.
        Magazine magazine = magazineInfo.getMagazineInfo(context, id, 1.0f);

        File workDir = new File(OrderUtil.getOrderWorkDirPath(context).getPath());
        File ordFolder = new File(workDir.getPath());
        // mkdir creates only the last folder level and leaves an existing folder as it is.
        ordFolder.mkdir();

        // 設定
        int pageNum = magazine.getPageNum();

        // 注文作業フォルダ内のファイルを事前に削除.
        OrderUtil.deleteOrderWorkDirFile(context);

        // meta.jsonを注文用の作業フォルダへコピー
        String metaFilePath = magazineInfo.getMetaFilePath(context, id);
        // The work copy of meta.json is edited in place by every update below; the magazine's own
        // meta file is only read.
        String printBookMetaFilePath = OrderUtil.getPrintDirMetaFilePath(mContext);
        File fromFile = new File(metaFilePath);
        File toFile = new File(printBookMetaFilePath);

        try {
            // コピー
            FileUtils.copyFile(fromFile, toFile);
        } catch (IOException e) {
            // A failed copy stops ready before any page is processed, so no zip is written.
            throw new AppException(ErrorCode.E060513, e);
        }

        // バージョン、デバイス名、アプリ名などをJsonに保存
        OrderUtil.updateAppDeviceDataMeta(printBookMetaFilePath, context);

        // zip作成
        for (int index = 0; index < pageNum; index++) {

            // Holds the files for this page's zip and starts empty for each page.
            ArrayList<String> pathList = new ArrayList<String>();

            // ページ情報を取得
            MagazinePage page = magazine.getPage(index);

            // meta.jsonを更新※背景画像
            OrderUtil.updatePageBaseImgMeta(printBookMetaFilePath, index, page.getNowPage());

            // meta.jsonを更新※背景色
            int backColor = page.getBackColor();
            // The int color is stored in meta.json as an RGB string.
            String backColorStr = ColorUtil.convertToRGB(backColor);
            OrderUtil.updatePrintBookBackColorMeta(printBookMetaFilePath, index, backColorStr);

            // テキスト追加
            int textCount = page.getTextCount();
            for (int tIndex = 0; tIndex < textCount; tIndex++) {
                MagazineText text = page.getText(tIndex);

                // テキストをBitmapに変換
                Bitmap textBitmap = ImageUtil.makeTextBitmap(mContext, text, 1.0f);

                // metaに書く用のサイズ
                float scale = magazine.getReduceRatio();
                // The text bitmap is drawn at scale 1.0, so its size is multiplied by the reduce
                // ratio. For example, a 400×100 bitmap with a ratio of 0.5 gives 200×50.
                int size[] = new int[] {Math.round(textBitmap.getWidth() * scale), Math.round(textBitmap.getHeight() * scale)};

                // ファイル名
                String fileName = String.valueOf(index) + "_" + String.valueOf(tIndex);

                // ファイル作成
                File textBitmapFile = new File(Uri.withAppendedPath(Uri.fromFile(ordFolder), fileName).getPath());
                // Saved as PNG under the bare name "<page>_<text>", for example "2_0" for the
                // first text of page index 2. The same name is stored in meta.json, and the bitmap
                // is freed right after saving.
                ImageUtil.saveBitmap(textBitmap, textBitmapFile, Bitmap.CompressFormat.PNG);
                ImageUtil.recycleBitmap(textBitmap);
                pathList.add(textBitmapFile.getPath());

                // meta.jsonを更新※テキスト
                float startPoint[] = ImageUtil.getStartPointOfTextBitmap(text, size[0]);
                float[] topPoint = ImageUtil.getCenterPointOfTextBitmap(text, startPoint, size[0], size[1]);
                // The start and center points come from the scaled size, and dividing by the
                // reduce ratio turns them back to full scale. With a ratio of 0.5, a point at
                // (100, 40) is stored as (200, 80).
                OrderUtil.updatePrintBookTextMeta(printBookMetaFilePath, index, tIndex, fileName, topPoint[0] / magazine.getReduceRatio(), topPoint[1] / magazine.getReduceRatio());
            }

            // 写真
            int pictureCount = page.getPictureCount();
            for (int pIndex = 0; pIndex < pictureCount; pIndex++) {
                MagazinePicture picture = page.getPicture(pIndex);

                // Empty frames get no meta entry and no file.
                if (!picture.hasPicture()) continue;
                //素材系の場合はオリジナルファイルもmetaに入れ込む
                if (MagazinePicture.Mode.MATERIAL == picture.getMode()) {
                    // meta.jsonを更新※素材のオリジナルファイルのリソースID
                    OrderUtil.updatePrintBookPictureResourceIdMeta(printBookMetaFilePath, index, pIndex, picture.getMaterialId());
                } else {
                    //端末内写真選択の場合は写真の回転角度を入れ込む
                    if (!CommonUtils.isNull(picture.getExifDegree())) {
                        // meta.jsonを更新※写真の回転角
                        OrderUtil.updatePrintBookPictureDegree(printBookMetaFilePath, index, pIndex, picture.getExifDegree());
                    }
                }

                getPath(picture);

                // The copy is named after the MediaStore id, or "material_" plus the material id,
                // so a picture placed twice on one page maps to one output file.
                String bitmapFileName = getOutPath(ordFolder, picture);

                if (CommonUtils.isNull(picture.getFilterId())) {
                    // Both branches decode the source and write it again as PNG at the output
                    // path; when a filter id is set, the filter from EditActivity.FILTER_LIST is
                    // applied first.
                    copyPic(picture, bitmapFileName);
                } else {
                    copyFilterdPic(picture, bitmapFileName);
                }

                // 見開きページの場合はトリミング
                if (page.getFourfacebookType() == 1
                        && magazine.getIsMakeCropImage()) {
                    // This runs after the copy because it reads the PNG just written and
                    // overwrites it with the cropped version.
                    cropFourfaceSpreadPic(picture, bitmapFileName, magazine.getId());
                }

                // Skips a second entry for the same output file so the zip does not list it twice.
                if (!pathList.contains(bitmapFileName)) {
                    pathList.add(bitmapFileName);
                }
            }

            // 表1に背表紙が指定されている場合
            if (index == 0 && magazine.hasAndPrintSpine()) {
                // The spine title goes into page 0's zip, because pathList here belongs to the
                // first page.
                prepareSpine(context, magazine, pathList, ordFolder, printBookMetaFilePath);
            }

            // For example, page index 0 gives "0.zip" inside the work folder.
            String zipfile = Uri.withAppendedPath(Uri.fromFile(ordFolder), index + ".zip").getPath();
            try {
                FileUtil.compress(pathList, zipfile);
            } catch (IOException e) {
                // A page whose zip could not be written completely aborts the order.
                throw new AppException(ErrorCode.E060516, e);
            }

            // Returns without an error so that doInBackground's own cancellation check stops the
            // order; zips already written stay in the folder.
            if (isCancelled()) {
                return;
            }

            // zipに圧縮完了通知.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mListener.onProgressing();
                }

            });
        }
    }

    private void prepareSpine(Context context, Magazine magazine, ArrayList<String> pathList, File ordFolder,
            String printBookMetaFilePath) throws AppException, IllegalMagazineException {
        TemplateDao templateDao = TemplateDao.getWritable(context);
        // A missing template, a template without create-navi data, or an empty title index list
        // leaves the spine out without failing the order.
        TemplateData templateData = templateDao.getTemplateDataById(magazine.getTemplateId());

        // テンプレート不正の場合処理なし
        if (CommonUtils.isNull(templateData) || !templateData.hasCreateNavi()) {
            return;
        }

        // 背表紙にタイトルを印字
        int[] titleIndex = templateData.getCreateNaviData().getTitleIndex();

        if (titleIndex.length == 0) {
            return;
        }

        // 背表紙画像を更新
        Bitmap spineImage = ImageUtil.makeSpineTextBitmap(context, magazine, titleIndex);
        Spine spine = magazine.getSpine();

        String spineFileName = "spine";
        File textBitmapFile = new File(Uri.withAppendedPath(Uri.fromFile(ordFolder), spineFileName).getPath());
        ImageUtil.saveBitmap(spineImage, textBitmapFile, Bitmap.CompressFormat.PNG);
        pathList.add(textBitmapFile.getPath());

        // meta.jsonを更新※テキスト
        int marginAndText = spine.getMarginTop() + spineImage.getWidth();
        ImageUtil.recycleBitmap(spineImage);

        // The stored spine text center has x equal to half of the top margin plus the rendered
        // text width, and y equal to half the spine height. For example, a margin of 20 and a
        // width of 60 on a 600-high spine gives (40, 300).
        float x = (float) marginAndText / 2;
        float y = (float) spine.getHeight() / 2;

        OrderUtil.updatePrintBookSpineTextMeta(printBookMetaFilePath, spineFileName, x, y);
    }

    /**
     * 写真のファイルパス取得
     * @param picture
     * @return
     */
    private String getPath(MagazinePicture picture) {
        String ret = "";
        // Device photos are resolved from their MediaStore id to a file path through the content
        // resolver; other modes use the saved original file for the material id.
        if (picture.getMode() == MagazinePicture.Mode.ID) {
            Uri baseUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture.getResId());
            ret = ImageUtils.getPathFromUri(baseUri, mContext.getContentResolver());
        } else {
            ret = AppUtil.getSaveMaterialOriginalFilePath(mContext, picture.getMaterialId()).getPath();
        }
        return ret;
    }

    /**
     * 出力ファイル名
     * @param ordFolder
     * @param picture
     * @return
     */
    private String getOutPath(File ordFolder, MagazinePicture picture) {
        // Names carry no extension; for example, resId 1234 gives "<work folder>/1234".
        String bitmapFileName = picture.getMode() == MagazinePicture.Mode.ID
                ? String.valueOf(picture.getResId()) : "material_" + picture.getMaterialId();

        String outFile = Uri.withAppendedPath(Uri.fromFile(ordFolder), bitmapFileName).getPath();
        return outFile;
    }

    /**
     * ファイルにコピー
     * @param picture
     * @param path
     * @throws AppException
     */
    private void copyPic(MagazinePicture picture, String path) throws AppException {
        String picturePath = getPath(picture);

        // Decodes the source at full size with default options; the output path from getOutPath is
        // separate from the source, so the source file is not overwritten.
        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, null);

        File destFile = new File(path);
        ImageUtil.saveBitmap(bitmap, destFile, Bitmap.CompressFormat.PNG);
        ImageUtil.recycleBitmap(bitmap);
    }

    /**
     * フィルタ適用後にファイルにコピー
     * @param picture
     * @param path
     * @throws AppException
     */
    private void copyFilterdPic(MagazinePicture picture, String path) throws AppException {
        String picturePath = getPath(picture);

        Bitmap bitmap = BitmapFactory.decodeFile(picturePath, null);
        // The filter is picked from EditActivity.FILTER_LIST by the picture's filter id, and the
        // unfiltered bitmap is freed before saving.
        Bitmap filteringBitmap = ImageUtil.filtering(bitmap,
                EditActivity.FILTER_LIST.get(picture.getFilterId()));
        ImageUtil.recycleBitmap(bitmap);

        File destFile = new File(path);
        ImageUtil.saveBitmap(filteringBitmap, destFile, Bitmap.CompressFormat.PNG);
        ImageUtil.recycleBitmap(filteringBitmap);
    }

    /**
     * 見開きのコピー。見開き画像としてアップロードするためにトリミング
     * @param picture
     * @param path
     * @param magazineId
     * @throws AppException
     * @throws IllegalTemplateException
     * @throws IllegalMagazineException
     */
    private void cropFourfaceSpreadPic(MagazinePicture picture, String path, String magazineId)
            throws AppException, IllegalTemplateException, IllegalMagazineException {

        Bitmap bitmap = BitmapFactory.decodeFile(path, null);

        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();

        int rw = (int) picture.getRect().width();
        int rh = (int) picture.getRect().height();

        // Cuts the largest centered area of the saved image that has the frame's aspect ratio.
        float frameAspectRatio = (float) rw / (float) rh;
        float bitmapAspectRatio = (float) bw / (float) bh;

        int w;
        int h;

        // When the image is wider than the frame, the full height is kept and the width is
        // narrowed. For example, a 100×200 frame (0.5) on a 1000×800 image gives 400×800, taken
        // from x = 300.
        if (frameAspectRatio < bitmapAspectRatio) {
            w = (int) ((float) bh * frameAspectRatio);
            h = bh;
        } else if (bitmapAspectRatio < frameAspectRatio) {
            // When the image is taller than the frame, the full width is kept and the height is
            // reduced. For example, a 200×100 frame (2.0) on a 1000×800 image gives 1000×500,
            // taken from y = 150.
            w = bw;
            h = (int) ((float) bw * (float) rh / (float) rw);
        } else {
            w = bw;
            h = bh;
        }

        // With a null matrix, filtering has no effect and the region is copied pixel for pixel.
        Bitmap cropedBitmap = Bitmap.createBitmap(bitmap, (bw - w) / 2, (bh - h) / 2, w, h, null, true);
        ImageUtil.recycleBitmap(bitmap);

        File destFile = new File(path);
        ImageUtil.saveBitmap(cropedBitmap, destFile, Bitmap.CompressFormat.PNG);
        ImageUtil.recycleBitmap(cropedBitmap);
    }

    /**
     * プリント注文要求を送る.
     *
     * @param magazine 雑誌
     * @return 注文ID
     * @throws IllegalMagazineException
     * @throws AppException
     */
    private String requestPrintBook(Magazine magazine) throws IllegalMagazineException, AppException {
        String uri = Api.REQUEST.getUrl(mContext);

        // Sends the account id and token, API version, customer id, magazine id, page count,
        // template id and title as parameters, with the order meta file as application/json under
        // the magdata key.
        Map<String, String> parameterMap = new HashMap<String, String>();
        Account account = AppUtil.getAccount(mContext);
        parameterMap.put(mContext.getString(R.string.account_id_key), account.getAccountId());
        parameterMap.put(mContext.getString(R.string.user_token_key), account.getUserToken());
        parameterMap.put(mContext.getString(R.string.api_version_key), AppSettings.getString(mContext, R.string.api_version));
        parameterMap.put(mContext.getString(R.string.customer_id_key), AsunaroUtils.getCustomerId(mContext));

        parameterMap.put(mContext.getString(R.string.api_print_request_param_magazine_id), magazine.getId());

        MagazineInfo magazineInfo = new MagazineInfo();
        int pageNum = magazineInfo.getPageNum(mContext, magazine.getId());
        parameterMap.put(mContext.getString(R.string.api_print_request_param_page_num), String.valueOf(pageNum));

        parameterMap.put(mContext.getString(R.string.api_print_request_param_template_id),
                magazine.getTemplateId());

        parameterMap.put(mContext.getString(R.string.api_print_request_param_title), magazine.getLabel());

        File file = OrderUtil.getPrintDirMetaFile(mContext);

        String response = Uploader.upload(uri, parameterMap, "application/json", mContext.getString(R.string.api_print_request_param_magdata), file);

        String bookId = "";
        try {
            // An unparseable body or a missing "id" ends in E060518; an empty id passes through
            // and is caught in onPostExecute.
            JSONObject responseJson = new JSONObject(response);

            LOGGER.d("MagazineOrderTask", responseJson.toString());

            // bookIdを取得
            bookId = responseJson.getString("id");
            LOGGER.d("MagazineOrderTask", bookId);

        } catch (JSONException ex) {
            throw new AppException(ErrorCode.E060518, ex);
        }
        return bookId;
    }

    /**
     * アップロードするデータ本体をシステムに送る.
     * @param bookId 注文ID
     * @param pageNumber 転送ページ
     * @throws AppException
     */
    private void uploadPrintBookData(String bookId, int pageNumber) throws AppException {
        // Works like the request call, but also sends the OS type, the book id and the 0-based
        // page index, with the page zip as application/zip.
        String uri = Api.UPLOAD.getUrl(mContext);

        Map<String, String> parameterMap = new HashMap<String, String>();
        Account account = AppUtil.getAccount(mContext);
        parameterMap.put(mContext.getString(R.string.account_id_key), account.getAccountId());
        parameterMap.put(mContext.getString(R.string.user_token_key), account.getUserToken());
        parameterMap.put(mContext.getString(R.string.api_version_key), AppSettings.getString(mContext, R.string.api_version));
        parameterMap.put(mContext.getString(R.string.customer_id_key), AsunaroUtils.getCustomerId(mContext));
        parameterMap.put(mContext.getString(R.string.os_type_key), AsunaroUtils.getOsType(mContext));

        parameterMap.put(mContext.getString(R.string.api_print_upload_param_book_id), bookId);
        parameterMap.put(mContext.getString(R.string.api_print_upload_param_page_index), String.valueOf(pageNumber));

        File file = OrderUtil.getPageImageZip(mContext, pageNumber);

        // The limit comes from an integer resource, and a zip at or above it fails as E060508
        // before the upload starts. With a limit of 1000, a 1000-byte zip is rejected.
        if (isSizeOver(file)) {
            throw new AppException(ErrorCode.E060508);
        }

        Uploader.upload(uri, parameterMap, "application/zip", mContext.getString(R.string.api_print_upload_param_magdata), file);
    }

    /** ZIP最大サイズ以上の場合TRUE */
    private boolean isSizeOver(File file) {
        // A null file counts as within the limit and is passed on to the upload.
        if (!CommonUtils.isNull(file)) {
            int maxFileSize = mContext.getResources().getInteger(R.integer.api_print_upload_max_file_size);
            if (maxFileSize <= file.length()) {
                return true;
            }
        }

        return false;
    }

    /**
     * アップロード完了を自社システムに通知
     *
     * @param bookId 注文ID
     */
    private void completeUploadData(final String bookId) {
        String uri = Api.COMPLETE.getUrl(mContext);

        JsonResponseListener responseListener = new JsonResponseListener() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                LOGGER.d("MagazineOrderTask", "データアップロード完了、通知完了");
                LOGGER.d("MagazineOrderTask", "処理完了：" + bookId);

                if (isCancelled()) {
                    return;
                }

                // システムへの送信完了通知
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mListener.onProgressing();
                    }

                });


                //カートの期限
                long expireCart = 0;
                try {
                    // expire_cart is in seconds; a value of 3600 sets the expiry one hour after
                    // this response arrives.
                    expireCart = jsonObject.getLong("expire_cart");
                } catch (JSONException ex) {
                    // A missing or non-numeric expire_cart fails the order with E060521 even
                    // though the completion call itself got a response.
                    mListener.onException(new AppException(ErrorCode.E060521));
                    return;
                }

                //カートの注文開始時間
                Date cartStartTime = new Date();
                //カートの期限
                Date cartExpirationTime = new Date(System.currentTimeMillis() + (expireCart * 1000));

                // Work folder files are removed only on full success; after an error they remain
                // until the next ready clears them.
                OrderUtil.deleteOrderWorkDirFile(mContext);

                LOGGER.d("MagazineOrderTask・データアップロード完了：", jsonObject);
                // onSuccess is called directly from the response callback, not through mHandler.
                mListener.onSuccess(bookId, cartStartTime, cartExpirationTime);

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isCancelled()) {
                    // Any error response to the completion call becomes E060510.
                    mListener.onException(new AppException(ErrorCode.E060510));
                }
            }
        };

        // The base parameters come from AppUtil.buildMagazineApiParameterMap, and the book id key
        // is read through AppSettings instead of Context.getString as in the other calls.
        Map<String, String> param = AppUtil.buildMagazineApiParameterMap(mContext);
        String labelBookId = AppSettings.getString(mContext, R.string.api_print_compleate_param_book_id);
        param.put(labelBookId, bookId);

        new JsonRequestExecutor().url(uri).data(param).listener(responseListener).post();
    }

};
