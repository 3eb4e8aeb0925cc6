/*
 * Renders a page's pictures beneath a banner template into one JPEG for SNS sharing and returns
 * its path in the share directory. doInBackground runs drawShareImageBitmap, which paints each
 * picture through drawMagazineBitmap and then draws the template on top. saveImage then writes the
 * file named by the magazine id, and below Android Q insertContentResolver registers it with
 * MediaStore. Any failure is kept in mException, and onPostExecute reports either it or the path
 * to the listener.
 */
package jp.co.lorvevio.android.magazine.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;

/**
 * SNS用バナー組み合わせ画像を保存するクラス。<br>
 * 
 * 
 */
public class CreateSnsShareImageTask extends AsyncTask<MagazinePage, Void, String> {

    /** コンテキスト */
    private Context mContext;

    /** 雑誌情報 */
    private Magazine mMagazine;

    /** 縦横 */
    private int mBinding;

    /** イベントリスナ */
    private EventListener<String> mListener;

    /** VBL_Exeption */
    private BaseAppException mException;

    /**
     * コンストラクタ。<br>
     * @param context コンテキスト
     * @param magazine 雑誌情報
     * @param binding 縦横
     * @param listener イベントリスナ
     */
    public CreateSnsShareImageTask(Context context, Magazine magazine, int binding, EventListener<String> listener) {
        mContext = context;
        mMagazine = magazine;
        // A binding of 0 is handled as vertical and any other value as horizontal when page
        // bitmaps are picked.
        mBinding = binding;
        mListener = listener;
    }

    @Override
    protected String doInBackground(MagazinePage... magazinePage) {
        Bitmap result;
        try {
            result = drawShareImageBitmap(magazinePage[0], mBinding);
        } catch (IllegalTemplateException | AppException e) {
            mException = e;
            return null;
        }
        String filePath;
        try {
            // saveImage returns the magazine id, not a path, so filePath holds the id used as the
            // base file name.
            filePath = saveImage(result);
        } catch (AppException e) {
            mException = e;
            return null;
        }
        
        Uri shareImageDirPath = AppUtil.getSnsShareImageDirPath(mContext);
        // For example, id "12" gives "12" followed by the jpg extension string, matching the file
        // name saveImage wrote.
        String fileName = filePath + mContext.getString(R.string.extention_jpg);
        Uri savePath = Uri.withAppendedPath(shareImageDirPath, fileName);
        // The inserted URI is not used. The listener receives the file path in the share
        // directory. From Android Q on, MediaStore takes no file path (_data), so the file is
        // shared from the share directory without a gallery entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            insertContentResolver(savePath, filePath);
        }
        
        // The returned string is the local file path in the share directory, built the same way as
        // in saveImage.
        return savePath.getPath();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mException);
        } else {
            mListener.onSuccess(result);
        }
    }

    /**
     * SNS用バナー画像を作成します。<br>
     * @param magazinePage
     * @param binding
     * @return ビットマップ
     * @throws IllegalTemplateException 
     * @throws AppException 
     */
    private Bitmap drawShareImageBitmap(MagazinePage magazinePage, int binding) throws IllegalTemplateException, AppException {
        
        // The template sets the output size: the canvas bitmap takes its width and height, so
        // picture parts outside it are clipped.
        Bitmap postTemplate = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.post_template);

        Rect rect = new Rect(0, 0, postTemplate.getWidth(), postTemplate.getHeight());

        Bitmap result = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        int id;
        for (int i = 0; i < magazinePage.getPictureCount(); i++) {
            MagazinePicture currentPicture = magazinePage.getPicture(i);

            // The picture index chooses which page bitmap id is drawn. Vertical maps indexes 0, 1,
            // 2 to ids 0, 3, 4, and horizontal maps them to 0, 4, 3; any later index falls back to
            // 0.
            if (binding == 0) { // 縦
                switch (i) {
                case 0:
                    id = 0;
                    break;
                case 1:
                    id = 3;
                    break;
                case 2:
                    id = 4;
                    break;
                default:
                    id = 0;
                    break;
                }
            } else { // 横
                switch (i) {
                case 0:
                    id = 0;
                    break;
                case 1:
                    id = 4;
                    break;
                case 2:
                    id = 3;
                    break;
                default:
                    id = 0;
                    break;
                }
            }

            drawMagazineBitmap(canvas, currentPicture, id);
        }

        // Drawn last, so the template covers the pictures painted beneath it.
        canvas.drawBitmap(postTemplate, new Matrix(), new Paint());

        return result;
    }

    /**
     * 画像を貼り付けます。<br>
     * @param canvas キャンバス
     * @param magazinePicture 雑誌画像情報
     * @param id ID
     * @throws AppException 
     * @throws IllegalTemplateException 
     */
    private void drawMagazineBitmap(Canvas canvas, MagazinePicture magazinePicture, int id) throws AppException, IllegalTemplateException {

        Matrix matrix = new Matrix();
        Paint paint = new Paint();

        BitmapFactory.Options option = new BitmapFactory.Options();
        // RGB_565 decoding uses two bytes per pixel and has no alpha, which lowers the page
        // bitmap's memory.
        option.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap pageBitmap = mMagazine.getPageBitmap(mContext, id, option);

        // Exifの回転を対応
        matrix.preRotate(magazinePicture.getDegreeWithExif().floatValue(), pageBitmap.getWidth() / 2, pageBitmap.getHeight() / 2);

        // 拡大縮小の全体の対応
        if (CommonUtils.isNull(magazinePicture.getScale())) {
            float defaultScale = ImageUtil.calculateDefaultScale(
                    pageBitmap.getWidth(),
                    pageBitmap.getHeight(),
                    magazinePicture.getRect(),
                    magazinePicture.getExifDegree());
            // The computed default scale is stored on the picture itself, so later draws of the
            // same picture reuse it.
            magazinePicture.setScale(defaultScale);
        }
        // Both pre-operations pivot on the bitmap centre, so scaling and rotation leave that
        // centre in place for the translate below.
        matrix.preScale(magazinePicture.getScale().floatValue(), magazinePicture.getScale().floatValue(), pageBitmap.getWidth() / 2, pageBitmap.getHeight() / 2);

        int offsetX = (pageBitmap.getWidth() / 2);
        int offsetY = (pageBitmap.getHeight() / 2);
        // Moves the bitmap centre to the picture's X and Y. A 400x300 bitmap has offsets 200 and
        // 150, so X 500 and Y 200 translate by 300 and 50, and the centre (200, 150) lands at
        // (500, 200).
        matrix.postTranslate(magazinePicture.getX() - offsetX, magazinePicture.getY() - offsetY);

        // トリミングがかかっているかの判断
        String cuttingImgPath = magazinePicture.getCuttingImgPath();
        // An empty cutting path means no trimming, and the transformed bitmap is drawn straight
        // onto the canvas.
        if (CommonUtils.isEmpty(cuttingImgPath)) {
            // 先ず画像貼り付け
            canvas.drawBitmap(pageBitmap, matrix, paint);

        } else {
            // トリミング
            Bitmap holeBitmap = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(cuttingImgPath, "drawable",mContext.getPackageName()));

            // The cutting path is looked up as a drawable resource name in this package. The
            // matrix is passed to ImageUtil.trim, and its result is drawn at the canvas origin
            // with an identity matrix.
            int fillColor = ContextCompat.getColor(mContext, R.color.app_back_color_gray_5);
            Bitmap backBitmap = ImageUtil.trim(holeBitmap, pageBitmap, matrix, mContext, fillColor);
            canvas.drawBitmap(backBitmap, new Matrix(), paint);
            // Only the hole bitmap is recycled here, after the trimmed result has been drawn.
            ImageUtil.recycleBitmap(holeBitmap);
        }
    }

    /**
     * コラージュ画像を保存します。<br>
     * @param bitmapFile ビットマップ
     * @return 雑誌ID
     * @throws AppException 
     */
    private String saveImage(Bitmap bitmapFile) throws AppException {
        
        Uri shareImageDirPath = AppUtil.getSnsShareImageDirPath(mContext);
        
        String fileName = mMagazine.getId() + mContext.getString(R.string.extention_jpg);
        File jpegFile = new File(shareImageDirPath.getPath(), fileName);
        
        // An existing file of the same name is removed from MediaStore, matched on its DATA path,
        // and from disk before the new JPEG is written. Repeated shares of one magazine therefore
        // keep a single entry.
        if (jpegFile.exists()) {
            ContentResolver contentResolver = mContext.getContentResolver();
            String[] args = { Uri.withAppendedPath(shareImageDirPath, fileName).getPath() };
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", args);
            AppUtil.deleteDir(jpegFile);
        }
        
        ImageUtil.saveBitmap(bitmapFile, jpegFile, Bitmap.CompressFormat.JPEG);
        
        // The id is returned rather than the path; doInBackground rebuilds the full path from it.
        return mMagazine.getId();
    }
    
    /**
     * ContentResolverにデータを追加します。<br>
     * @param path パス
     * @param title タイトル
     * @return 保存したURL
     */
    private Uri insertContentResolver(Uri path, String title) {
        
        // title is the magazine id from saveImage, so the display name matches the saved file
        // name.
        String fileName = title + mContext.getString(R.string.extention_jpg);
        
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATA points MediaStore at the already written file; this method is only called below
        // Android Q.
        values.put(MediaStore.Images.Media.DATA, path.getPath());

        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
