/*
 * Shared base for the album-picking screens. On creation it loads a comma-separated color-profile
 * blacklist from preferences. It builds the directory list and each directory's pictures from
 * MediaStore, and swaps a directory fragment and an images fragment in the single
 * R.id.album_fragment container. Subclasses fill mMaxPicCount, mPicsList, mCltId and mContentId,
 * which the fragment factories pass on. addPictureToFragment and deletePictureFromFragment mirror
 * selection changes into the image grid only while it is the fragment on screen. Errors go through
 * handleError, which shows a dialog and reports both to the analytics tracker and to errFire.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.ColorProfileBlacklistDao;
import jp.co.lorvevio.android.magazine.fragment.AlbumDirectoryFragment;
import jp.co.lorvevio.android.magazine.fragment.AlbumImagesFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Bucket;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * アルバムを選択するActivityの基底クラス
 */
public abstract class AlbumBaseActivity extends FirebaseAppCompatActivity {

    /** Directory Tagの定義 */
    protected static final String TAG_DIRECTORY = "tag_directory";
    /** Images Tagの定義 */
    protected static final String TAG_IMAGES = "tag_images";

    /** Intent ：CLT ID */
    protected static final String EXTRA_KEY_CLT_ID = "extra_key_clt_id";
    /** Intent ：コンテンツID */
    protected static final String EXTRA_KEY_CONTENT_ID = "extra_key_content_id";

    /**
     * Obtained once when the class loads, from the application singleton, and shared by every
     * subclass for events and error reports.
     */
    protected static final Tracker TRACKER = AsunaroApplication.getInstance().getDefaultTracker();

    /**
     * Holds the comma-split preference value; it stays null when the preference is missing and the
     * error path in onCreate runs instead.
     */
    protected ArrayList<String> mColorProfileBlacklist;

    protected int mCltId;

    protected int mContentId;

    protected int mMaxPicCount;

    /**
     * Owned and filled by the subclass; the same list object is handed to
     * AlbumImagesFragment.newInstance when an image grid is created.
     */
    protected ArrayList<SelectedPicture> mPicsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SharedPreferenreceからColorProfileを取得
        String colorSpaceStr = ColorProfileBlacklistDao.getSharedPreferencesColorProfileBlacklist(this);
        // A missing blacklist shows S3228 with the terminate flag; the subclass onCreate still
        // continues after this returns.
        if (colorSpaceStr == null) {
            handleError(
                    R.string.S3228,
                    new AppException(ErrorCode.E013501), true
            );
        } else {
            // A value of "a,b" gives [a, b]. No trimming is done, so "a, b" gives "a" and " b".
            mColorProfileBlacklist = new ArrayList<>(Arrays.asList(colorSpaceStr.split(",")));
        }

    }

    /**
     * ActionBarのタイトルをセットする
     *
     * @param title タイトル
     */
    protected void setActionBarTitle(String title ) {
        ActionBar bar = getSupportActionBar();
        if ( !CommonUtils.isNull( bar ) ) {
            bar.setTitle(title);
        }
    }

    /**
     * ディレクトリ一覧を表示
     */
    protected void showAlbumDirectoryFragment(boolean canSort) {
        // getBuckets queries MediaStore again on every call, so each return to the directory list
        // rescans storage.
        replaceFragment(getAlbumDirectoryFragment(canSort), TAG_DIRECTORY );
        setActionBarTitle(getString(R.string.S3200));
    }

    /**
     * 画像一覧を表示
     *
     * @param directoryName ディレクトリ名
     * @param lastSelectedPicture 最後に選択された画像
     */
    protected void showAlbumImagesFragment( Bucket directoryName, @Nullable SelectedPicture lastSelectedPicture ) {
        replaceFragment( getAlbumImagesFragment(directoryName, lastSelectedPicture), TAG_IMAGES);
        // The title is S3203 formatted with the bucket's display name.
        setActionBarTitle(getString(R.string.S3203, directoryName.getBucketName()));
    }

    protected AlbumDirectoryFragment getAlbumDirectoryFragment(boolean canSort) {
        return AlbumDirectoryFragment.newInstance(getBuckets(), mCltId, mContentId, canSort);
    }

    protected AlbumImagesFragment getAlbumImagesFragment(Bucket directoryName, @Nullable SelectedPicture lastSelectedPicture) {
        return AlbumImagesFragment.newInstance(directoryName.getPicList(), mPicsList, lastSelectedPicture);
    }

    /**
     * Fragment を置き換える
     * @param fragment 置き換え後の Fragment。
     * @param tag      Fragment に付与する Tag。
     */
    protected void replaceFragment( Fragment fragment, String tag ) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is in the container. The tag given here is what
        // addPictureToFragment and deletePictureFromFragment look up. commit schedules the change
        // rather than applying it at once.
        ft.replace(R.id.album_fragment, fragment, tag)
                .commit();
    }

    protected void addPictureToFragment(@NonNull SelectedPicture pic) {
        // Does nothing unless the fragment currently in the container is an image grid; the grid
        // itself is then found by TAG_IMAGES.
        if (!(getSupportFragmentManager().findFragmentById(R.id.album_fragment)
                instanceof AlbumImagesFragment)) {
            return;
        }
        AlbumImagesFragment imagesFragment =
                (AlbumImagesFragment) getSupportFragmentManager()
                        .findFragmentByTag(TAG_IMAGES);
        imagesFragment.addImage(pic);
    }

    protected void deletePictureFromFragment(@Nullable SelectedPicture pic) {
        if (!(getSupportFragmentManager().findFragmentById(R.id.album_fragment)
                instanceof AlbumImagesFragment)) {
            return;
        }
        AlbumImagesFragment imagesFragment =
                (AlbumImagesFragment) getSupportFragmentManager()
                        .findFragmentByTag(TAG_IMAGES);
        // A null picture only hides the frame image; a real one has its frame hidden and is
        // removed from the grid.
        if (CommonUtils.isNull(pic)) {
            imagesFragment.hideFrameImage();
        } else {
            imagesFragment.hideFrameImage(pic);
            imagesFragment.deleteImage(pic);
        }
    }

    // ----------------- //
    // getBuckets
    // ----------------- //

    /**
     * MediaStoreからディレクトリの一覧を取得するメソッド。
     * @return BucketIDをキーにしたバケットIdとbucket情報のマップ
     */
    protected LinkedHashMap<String, Bucket> getBuckets() {
        // Returns one Bucket per bucket id in first-seen order. The query sorts by bucket display
        // name ascending, so the LinkedHashMap keeps buckets in name order.
        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        //外部ストレージにある画像の、ID、パス、BucketIDを取得
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        Cursor c = null;
        //ディレクトリを格納する変数の作成
        LinkedHashMap<String, Bucket> buckets;
        try {
            // Only non-empty JPEG and PNG entries are considered, and getImages uses the same
            // filter.
            String selection = MediaStore.Images.Media.SIZE + " > 0 AND " +
                    "( "+MediaStore.Images.Media.MIME_TYPE + " = 'image/jpeg' OR " +
                    MediaStore.Images.Media.MIME_TYPE + " = 'image/png' )";
            //クエリの作成
            c = cr.query(
                    uri,
                    projection,
                    selection,
                    null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " asc, " +
                            MediaStore.Images.Media.DISPLAY_NAME + " desc");
            buckets = new LinkedHashMap<>();
            if (CommonUtils.isNull(c)){
                return buckets;
            }

            c.moveToFirst();

            // A bucket whose first examined row has a path containing "Android/data", matched
            // case-insensitively, is excluded. Its id is remembered so its later rows are skipped.
            Pattern pattern = Pattern.compile("Android/data", Pattern.CASE_INSENSITIVE);
            List<String> notPersonalizeBucketIds = new ArrayList<>();

            boolean isFirstReport = false;
            for (int i = 0; i < c.getCount(); i++) {
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)); //パス
                String bucketId = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)); //BUCKET_ID
                String bucketName = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)); //BUCKET_NAME

                if (notPersonalizeBucketIds.contains(bucketId)) {
                    c.moveToNext();
                    continue;
                }

                //バケットに対応したBucketオブジェクトを作成する。
                Bucket bucket;
                // Only the first row of each bucket does any work; the bucket's pictures come from
                // the separate getImages query.
                if (buckets.keySet().contains(bucketId)) {
                    c.moveToNext();
                    continue;
                }

                // パスがnullではなくて、pathパターンにマッチする場合はループ続行
                if (!CommonUtils.isEmpty(path) && checkData(pattern, path)) {
                    notPersonalizeBucketIds.add(bucketId);
                    c.moveToNext();
                    continue;
                }else if (CommonUtils.isEmpty(path)) { //パスがnullの場合はログレポート
                    isFirstReport = reportCursorData(c, isFirstReport);
                }

                // getImages runs one more query per bucket.
                bucket = new Bucket(bucketId, bucketName, getImages(bucketId));

                //バケットの表に要素を追加
                buckets.put(bucketId, bucket);

                c.moveToNext();
            }
        } finally {
            if (!CommonUtils.isNull(c)) {
                c.close();
            }
        }
        return buckets;
    }

    protected boolean checkData(Pattern pattern, String data) {
        return pattern.matcher(data).find();
    }

    // ----------------- //
    // getImages
    // ----------------- //

    /**
     * 選択されたバケットに属する画像情報一覧をArrayList<SelectedPicture>で返すメソッド
     * @param bucketId バケットのID。
     * @return 引数のバケットに属する画像のArrayList<SelectedPicture>。
     */
    protected ArrayList<SelectedPicture> getImages(String bucketId) {
        // The projection is null, so all columns are returned; getImageDateFromCursor needs
        // DATE_ADDED, which the getBuckets projection lacks. Pictures are ordered by display name
        // descending.
        ContentResolver cr = getContentResolver();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        //クエリ。引数のバケットに属するものに限定。
        Cursor c = null;
        ArrayList<SelectedPicture> pictures;
        try {
            String selection = MediaStore.Images.Media.SIZE + " > 0 AND "+
                    "( "+MediaStore.Images.Media.MIME_TYPE + " = 'image/jpeg' OR " +
                    MediaStore.Images.Media.MIME_TYPE + " = 'image/png' ) AND " +
                    MediaStore.Images.Media.BUCKET_ID + "=?";
            c = cr.query(uri,
                    null,
                    selection,
                    new String[]{bucketId},
                    MediaStore.Images.Media.DISPLAY_NAME + " desc");
            pictures = new ArrayList<>();
            if (CommonUtils.isNull(c)){
                return pictures;
            }

            //先頭に移動
            c.moveToFirst();
            //データの数は画像の枚数を表すため、その枚数分ループを繰り返す。
            for (int i = 0; i < c.getCount(); i++) {
                SelectedPicture pic = new SelectedPicture();
                //IDを設定
                pic.setId(Long.parseLong(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID))));
                // 日時をミリ秒で格納
                pic.setModifiedDate(getImageDateFromCursor(c));
                //画像情報のArrayListに格納
                pictures.add(pic);
                c.moveToNext();
            }
        } finally {
            if (!CommonUtils.isNull(c)) {
                c.close();
            }
        }
        return pictures;
    }

    /**
     * 更新日時をcursorから取得する
     *
     * @param cursor cursor
     */
    protected long getImageDateFromCursor(Cursor cursor) {
        // Prefers DATE_ADDED, then DATE_MODIFIED, both in seconds, and multiplies the chosen value
        // by 1000; for example 1500000000 becomes 1500000000000 ms. If both are null, 0 is
        // returned without conversion.
        long currentTime;
        if (!cursor.isNull(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))) {
            // 秒単位の値を取得し、後でミリ秒に変換する
            currentTime = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)));
        } else if (!cursor.isNull(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED))) {
            currentTime = Long.parseLong(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)));
        } else {
            currentTime = new Date(0).getTime();
            return currentTime;
        }
        currentTime = currentTime * 1000;
        return currentTime;
    }

    /**
     * Always returns true so that the caller stops reporting. It dumps every column of the current
     * row as column=value pairs; if the dump itself throws, that throwable is reported instead.
     */
    private boolean reportCursorData(Cursor c, boolean isFirstReport) {
        if (isFirstReport) {
            return true;
        }

        try {
            List<String> columns = Arrays.asList(c.getColumnNames());
            StringBuilder sb = new StringBuilder();
            sb.append("MediaStoreから取得したCursorデータが想定外 ");
            sb.append("cursor ={");
            for (String column : columns) {
                sb.append("{");
                sb.append("column=");
                sb.append(column);
                sb.append(", ");
                sb.append("data=");
                sb.append(c.getString(c.getColumnIndexOrThrow(column)));
                sb.append("}");
                sb.append(", ");
            }
            sb.append("} ");
            TRACKER.send(Report.error(sb.toString()));
            errFire("MediaStoreから想定外のデータを取得");
        } catch (Throwable throwable) {
            TRACKER.send(Report.exception(throwable));
            errFire(throwable);
        }

        return true;
    }

    /**
     * isTerminate is passed unchanged to the alert dialog, and the exception is sent both to the
     * analytics tracker and to errFire.
     */
    protected void handleError( int msgId, BaseAppException e, boolean isTerminate ) {
        AppUtil.showAlertDialog(
                this, getString(msgId), e, isTerminate);
        TRACKER.send(Report.exception(e));
        errFire(e);
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

}
