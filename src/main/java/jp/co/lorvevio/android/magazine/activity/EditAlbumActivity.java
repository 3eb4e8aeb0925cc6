/*
 * Lets the user fill a fixed number of photo slots from the device albums and returns the chosen
 * list to the caller as the activity result. Depending on the intent action, the slot count comes
 * from a magazine page, whose existing pictures prefill the slots, or from a plain number passed
 * in. The inherited list mPicsList holds one entry per slot, with null for an empty slot.
 * Directory and thumbnail fragments feed taps into addPictureToList or a toggle-off path, and the
 * slot strip view reports which slot is marked. Fragment navigation is kept on a stack in
 * AlbumFragmentDataSingleton, so it outlives a single activity instance.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.fragment.AlbumDirectoryFragment;
import jp.co.lorvevio.android.magazine.fragment.AlbumImagesFragment;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.view.EditSelectedPictureView;
import jp.co.lorvevio.android.magazine.vo.AlbumFragmentDataSingleton;
import jp.co.lorvevio.android.magazine.vo.Bucket;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MyAlbumsFragmentData;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * アルバムから選択して処理を投げるActivity。
 */
public class EditAlbumActivity extends AlbumBaseActivity implements
        AlbumDirectoryFragment.OnClickDirectoryListener,
        AlbumImagesFragment.OnClickThumbnailListener, EditSelectedPictureView.OnPicViewListener {

    /** Logger. */
    private static final Logger LOGGER = Logger
            .getLogger(EditAlbumActivity.class, false);

    /** ギャラリーからの写真取得. */
    private static final int REQUEST_MEDIA_OPEN = 0;

    /** 編集対象ページ用アクション. */
    private static final String ACTION_EDIT_FOR_PAGE = "action_edit_for_page";
    /** フォーフェイス編集用アクション. */
    private static final String ACTION_EDIT_FOURFACE = "action_edit_fourface";

    /** 対象ページ. */
    private static final String EXTRA_KEY_MAGAZINE_PAGE = "extra_key_magazine_page";
    /** 画像制限枚数. */
    private static final String EXTRA_KEY_MAX_PIC_COUNT = "extra_key_max_pic_count";
    /** ページ内でのインデックス. */
    private static final String EXTRA_KEY_PICTURE_INDEX = "extra_key_picture_index";
    /** 選択した写真のリスト. */
    private static final String EXTRA_KEY_PICS_LIST = "extra_key_pics_list";

    /** 編集対象ページ. */
    private MagazinePage mCurrentPage;

    /** 位置情報. */
    private int mIndex = 0;

    /** フラグメントのスタック情報. */
    private AlbumFragmentDataSingleton mNowData = null;

    /**
     * Intentの生成.
     * 
     * @param context
     *            コンテキスト
     * @param currentPage
     *            編集対象ページ
     * @param pageIndex
     *            ページ内インデックス
     * @param pics
     *            選択した写真
     * @param cltId
     *            CLTID
     * @param contentId
     *            コンテンツID
     * @return Intentオブジェクト
     */
    public static Intent createIntent(final Context context,
            final MagazinePage currentPage, final int pageIndex,
            final ArrayList<SelectedPicture> pics, final int cltId,
            final int contentId) {
        // The page travels as a Serializable extra. ACTION_EDIT_FOR_PAGE makes onCreate take the
        // slot count from this page and prefill the slots. The literal clt and content id keys
        // must match the ones read in onCreate and the state methods.
        Intent intent = new Intent(context, EditAlbumActivity.class);
        intent.putExtra(EXTRA_KEY_MAGAZINE_PAGE, currentPage);
        intent.putExtra(EXTRA_KEY_PICTURE_INDEX, pageIndex);
        intent.putExtra(EXTRA_KEY_PICS_LIST, pics);
        intent.putExtra("extra_key_clt_id", cltId);
        intent.putExtra("extra_key_content_id", contentId);
        intent.setAction(ACTION_EDIT_FOR_PAGE);
        return intent;
    }

    /**
     * Intentの生成.
     * 
     * @param context
     *            コンテキスト
     * @param maxPicCount
     *            選択枚数
     * @param pageIndex
     *            ページ内インデックス
     * @param pics
     *            選択した写真
     * @param cltId
     *            CLTID
     * @param contentId
     *            コンテンツID
     * @return Intentオブジェクト
     */
    public static Intent createIntent(final Context context,
            final int maxPicCount, final int pageIndex,
            final ArrayList<SelectedPicture> pics, final int cltId,
            final int contentId) {
        // No page is passed, so maxPicCount alone sets the slot count and the slots start empty
        // unless pics is given. A count of zero or less makes onCreate show error E013401.
        Intent intent = new Intent(context, EditAlbumActivity.class);
        intent.putExtra(EXTRA_KEY_MAX_PIC_COUNT, maxPicCount);
        intent.putExtra(EXTRA_KEY_PICTURE_INDEX, pageIndex);
        intent.putExtra(EXTRA_KEY_PICS_LIST, pics);
        intent.putExtra("extra_key_clt_id", cltId);
        intent.putExtra("extra_key_content_id", contentId);
        intent.setAction(ACTION_EDIT_FOURFACE);
        return intent;
    }

    /** {@inheritDoc} */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        // The intent's action survives recreation, so both branches below use it to decide whether
        // a page or a plain count is read.
        super.onCreate(savedInstanceState);
        // 状態保持による画面の再作成
        if (!CommonUtils.isNull(savedInstanceState)) {
            if (ACTION_EDIT_FOR_PAGE.equals(getIntent().getAction())) {
                mCurrentPage = (MagazinePage) savedInstanceState
                        .getSerializable(EXTRA_KEY_MAGAZINE_PAGE);
            } else {
                mMaxPicCount = savedInstanceState.getInt(EXTRA_KEY_MAX_PIC_COUNT);
            }
            // A missing saved index reads as 0 here, while a missing intent extra reads as -1,
            // which means no slot is marked.
            mIndex = savedInstanceState.getInt(EXTRA_KEY_PICTURE_INDEX);
            mPicsList = (ArrayList<SelectedPicture>) savedInstanceState.getSerializable(EXTRA_KEY_PICS_LIST);
            mCltId = savedInstanceState.getInt("extra_key_clt_id", 0);
            mContentId = savedInstanceState.getInt("extra_key_content_id", 0);
        } else {
            if (ACTION_EDIT_FOR_PAGE.equals(getIntent().getAction())) {
                mCurrentPage = (MagazinePage) getIntent().getSerializableExtra(
                        EXTRA_KEY_MAGAZINE_PAGE);
            } else {
                mMaxPicCount = getIntent().getIntExtra(EXTRA_KEY_MAX_PIC_COUNT, 0);
            }
            // With -1, showSelectedView falls back to the first empty slot.
            mIndex = getIntent().getIntExtra(EXTRA_KEY_PICTURE_INDEX, -1);
            mPicsList = (ArrayList<SelectedPicture>) getIntent().getSerializableExtra(EXTRA_KEY_PICS_LIST);
            mCltId = getIntent().getIntExtra("extra_key_clt_id", 0);
            mContentId = getIntent().getIntExtra("extra_key_content_id", 0);
        }

        // 枚数制限していなければページから取得
        if (ACTION_EDIT_FOR_PAGE.equals(getIntent().getAction())) {
            // In page mode the count always comes from the page, overriding any saved value; a
            // page holding 3 pictures gives 3 slots.
            mMaxPicCount = mCurrentPage.getPictureCount();
        }
        if (mMaxPicCount <= 0) {
            // The finish flag is true, and the return skips every view setup below, so no later
            // code here runs without a positive count.
            handleError(R.string.ErrMsg, new AppException(ErrorCode.E013401), true);
            return;
        }

        // A null list means the caller passed none. Page mode then adds one entry per slot, null
        // where the page slot is empty, so the list length equals the count. Count mode starts
        // with an empty list that addPictureToList grows.
        if (CommonUtils.isNull(mPicsList)) {
            mPicsList = new ArrayList<SelectedPicture>();
            // ページからあらかじめ決められた枚数を取得
            if (ACTION_EDIT_FOR_PAGE.equals(getIntent().getAction())) {
                for (int i = 0; i < mMaxPicCount; i++) {
                    mPicsList.add(getSelectedPictureFromMagazinePicture(mCurrentPage
                            .getPicture(i)));
                }
            }
        }
        // レイアウトを生成します
        makeLayout();

        // ボタンをセットします
        setButton();
        // カウントを表示します
        updateCountView();
        // 選択済み画像を表示します
        showSelectedView();
    }

    /**
     * {@link SelectedPicture}の取得.
     * 
     * @param mp
     *            MagazinePicture
     * @return 写真が無い場合はnull
     */
    private SelectedPicture getSelectedPictureFromMagazinePicture(
            final MagazinePicture mp) {
        // Returning null keeps the slot's position in the list. A material picture keeps its
        // material id and any other keeps its resource id, and later code treats the two kinds
        // differently.
        if (!mp.hasPicture()) {
            return null;
        }
        SelectedPicture sp = new SelectedPicture();
        if (mp.getMode() == MagazinePicture.Mode.MATERIAL) {
            sp.setMaterialId(mp.getMaterialId());
        } else {
            sp.setId(mp.getResId());
        }
        return sp;
    }

    /**
     * レイアウトを生成します.
     */
    private void makeLayout() {
        // The stack is shared through the singleton. When it is empty, the directory is shown and
        // an ALBUMS entry is pushed as the base that back() pops last. When it is not empty, as
        // after recreation, its top fragment is reopened instead.
        setContentView(R.layout.edit_album);
        mNowData = AlbumFragmentDataSingleton.getInstance();
        Stack<MyAlbumsFragmentData> stack = mNowData.getStackSideM();
        if (stack.isEmpty()) {
            showAlbumDirectoryFragment(true);
            addStack(MyAlbumsFragmentData.FragmentMode.ALBUMS, null);
        } else {
            replaceFragment(stack.peek());
        }
    }

    /**
     * 選択済み画像の表示.
     */
    private void showSelectedView() {
        // The marked slot is mIndex when in range, otherwise the first null. With a count of 4, a
        // list [a, null, b, null] and mIndex -1, slot 1 is marked. A full list gives indexOf -1,
        // so no slot is marked.
        EditSelectedPictureView eView = (EditSelectedPictureView) findViewById(R.id.album_selected_container);
        if (mIndex >= 0 && mIndex < mMaxPicCount) {
            eView.setCurrentIndex(mIndex);
        } else {
            eView.setCurrentIndex(mPicsList.indexOf(null));
        }
        eView.setPictures(mPicsList);
        eView.setOnPicViewListener(this);
    }

    /**
     * ボタンのセット.
     */
    private void setButton() {
        // back() returns false only when the stack is already empty, and then the activity closes
        // without setting a result.
        findViewById(R.id.album_back_button).setOnClickListener(
                new View.OnClickListener() {
                    /** {@inheritDoc} */
                    @Override
                    public void onClick(final View v) {
                        if (!back()) {
                            finish();
                        }
                    }
                });

        // OK returns the current slot list through finishSelect.
        findViewById(R.id.album_ok_button).setOnClickListener(
                new View.OnClickListener() {
                    /** {@inheritDoc} */
                    @Override
                    public void onClick(final View v) {
                        finishSelect();
                    }
                });
    }

    /**
     * 画像フラグメントを表示.
     * 
     * @param bucket
     *            バケット
     */
    private void showImagesFragment(final Bucket bucket) {
        // The picture in the marked slot is handed to the images fragment. No marked slot, an
        // empty slot or a material picture all pass null.
        SelectedPicture picture = null;
        if (mIndex != -1) {
            picture = mPicsList.get(mIndex);
        }
        if (CommonUtils.isNull(picture)
                || picture.getMode() == SelectedPicture.Mode.MATERIAL) {
            picture = null;
        }
        showAlbumImagesFragment(bucket, picture);
    }

    /**
     * フラグメントを入れ替え.
     * 
     * @param data
     *            フラグメントモード
     */
    private void replaceFragment(final MyAlbumsFragmentData data) {
        // Only ALBUMS and PICTURES entries change the shown fragment; any other mode leaves it as
        // is.
        switch (data.getFragmentMode()) {
        case ALBUMS:
            showAlbumDirectoryFragment(true);
            break;
        case PICTURES:
            showImagesFragment(data.getBucket());
            break;
        default:
            break;
        }
    }

    /**
     * 選択リストへ選択した写真を追加します.
     * 
     * @param id
     *            追加する写真
     */
    private void addPictureToList(final SelectedPicture id) {
        // The index is read from the view, because taps on the slot strip can move the marked slot
        // without going through this activity.
        mIndex = ((EditSelectedPictureView) findViewById(R.id.album_selected_container))
                .getCurrentIndex();
        // When every slot is filled and none is marked, a dialog is shown and nothing changes.
        // With a slot marked, its picture may be replaced even when full.
        if (mMaxPicCount <= nowPicCount() && mIndex == -1) {
            AppUtil.createInfoDialog(EditAlbumActivity.this,
                    getString(R.string.S3222)).show();
            return;
        }
        // With no slot marked but room left, the first empty slot is used, or a new slot is added.
        if (mIndex == -1) {
            // With [a, null] slot 1 is used. With [a, b] and a count of 3, a null is appended and
            // slot 2 is used.
            mIndex = mPicsList.indexOf(null);
            if (mIndex == -1) {
                mPicsList.add(null);
                mIndex = mPicsList.size() - 1;
            }
        }
        // The lambda below needs a final copy, and mIndex may change before the background check
        // calls back.
        final int targetIndex = mIndex;

        SelectedPicture beforePic = null;
        // The previous occupant is taken out of the fragment's selection at once, before the
        // colour check result is known.
        if (!CommonUtils.isNull(mPicsList.get(mIndex))) {
            beforePic = mPicsList.get(mIndex);
            // 上書きする前に以前のデータを削除します
            // SD画像でないモノは対象外
            if (beforePic.getMode() != SelectedPicture.Mode.MATERIAL) {
                deletePictureFromFragment(beforePic);
            }
        }

        // 色空間の種類をチェックします
        id.checkColorSpaceInBackground(getApplicationContext(),
                mColorProfileBlacklist, result -> {
                    // Order matters: the list is written before addPictureToView, which finds the
                    // slot with indexOf. On a failed check only a dialog is shown and the list is
                    // left as it was.
                    if (result) {
                        // This runs when the colour check calls back; the slot written is the one
                        // chosen at the start of this method.
                        mPicsList.set(targetIndex, id);
                        addPictureToFragment(id);
                        addPictureToView(id);
                        updateCountView();
                    } else {
                        AppUtil.createInfoDialog(EditAlbumActivity.this,
                                getString(R.string.S3227)).show();
                    }
                });
    }

    /**
     * スタックにフラグメント情報を追加します.
     * 
     * @param mode
     *            モード
     * @param bucket
     *            バケット
     */
    private void addStack(final MyAlbumsFragmentData.FragmentMode mode, final Bucket bucket) {
        // Each directory tap pushes a PICTURES entry on top of the base ALBUMS entry, and back()
        // pops them in reverse.
        mNowData.getStackSideM().add(new MyAlbumsFragmentData(mode, bucket));
    }

    /**
     * 選択された画像フレームを変更します.
     * 
     * @param id
     *            選択した画像
     */
    private void changeFrameFromFragment(final SelectedPicture id) {
        // イメージフラグメントになっていなければ処理しません
        if (!(getSupportFragmentManager().findFragmentById(
                R.id.album_fragment) instanceof AlbumImagesFragment)) {
            return;
        }
        // The type check is on the fragment in R.id.album_fragment, but the instance used is
        // fetched by the tag "tag_images", so the images fragment is expected to be added under
        // that tag.
        AlbumImagesFragment imagesFragment = (AlbumImagesFragment) getSupportFragmentManager()
                .findFragmentByTag("tag_images");
        imagesFragment.showFrameImage(id);
    }

    /**
     * 選択を終了します.
     */
    private void finishSelect() {
        // GA Report
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MULTIPLE_MYALBUM,
                                      Action.FINISH_MULTIPLE_SELECT , "画像選択数：" + mMaxPicCount + "枚中" + nowPicCount() + "枚"));
        // The result carries the whole list, nulls included, with index 0 and the
        // "action_m_normal" action. The tracker label records filled slots out of the maximum, for
        // example 2 of 4.
        setResult(RESULT_OK, EditActivity.createResultIntent(mPicsList,
                0, "action_m_normal"));
        finish();
    }

    /**
     * 画像日付取得.
     * 
     * @param mediaId
     *            対象選択画像のID
     * @return 画像の日付
     */
    private long getImageDate(final long mediaId) {
        // The row is looked up by _ID through a bound selection argument. A null cursor or no
        // matching row gives epoch time 0.
        ContentResolver resolver = getContentResolver();
        Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] params = { String.valueOf(mediaId) }; // 位置の引数に値を挿入
        // カーソル
        Cursor cur = null;
        try {
            cur = resolver.query(imagesUri, null, MediaStore.Images.Media._ID + "=?", params, null);
            if (CommonUtils.isNull(cur)) {
                return new Date(0).getTime();
            }
            if (!cur.moveToFirst()) {
                return new Date(0).getTime();
            }
            // getImageDateFromCursor is inherited and reads the current row. The finally block
            // closes the cursor on every path, including the early returns.
            long date = getImageDateFromCursor(cur);
            return date;
        } finally {
            if (!CommonUtils.isNull(cur)) {
                cur.close();
            }
        }
    }

    /**
     * ギャラリーからの取得.
     * 
     * @param data
     *            インテント
     */
    private void fromGallery(final Intent data) {
        // A missing intent or URI is shown as an error without closing the activity, and the
        // intent details are also sent to the tracker.
        if (CommonUtils.isNull(data) || CommonUtils.isNull(data.getData())) {
            handleReceivedUnknownIntentError(R.string.PhotoErrMsg, data,
                    new AppException(ErrorCode.E013406), false);
            return;
        }
        long id;
        // ギャラリーからのアクセス
        try {
            // The media id is resolved in one of two ways, depending on whether the URI exposes a
            // data column. An AppException from either way is reported together with the intent.
            if (ImageUtil.existDataColumn(getApplicationContext(),
                    data.getData())) {
                id = ImageUtil.getDataColumnExistResId(
                        getApplicationContext(), data.getData());
            } else {
                id = ImageUtil.getResourceId(getApplicationContext(),
                        data.getData());
            }
        } catch (AppException e) {
            handleReceivedUnknownIntentError(R.string.ErrMsg, data, e, false);
            return;
        }

        // JPEG/PNG以外は処理しません
        if (!checkMimeType(id)) {
            // Types other than JPEG and PNG get an error message but no intent report.
            handleError(R.string.PhotoErrMsg, new AppException(ErrorCode.E013408), false);
            return;
        }

        // 写真のサイズをチェック
        if (!ImageUtil.isValidSizePicture(getApplicationContext(), Long.valueOf(id))) {
            // Pictures failing the size check are reported together with the intent.
            handleReceivedUnknownIntentError(R.string.PhotoErrMsg, data,
                    new AppException(ErrorCode.E013407), false);
            return;
        }

        // The EXIF date is preferred as the modified date, and the MediaStore date is the
        // fallback, which is 0 when the row is not found.
        SelectedPicture pic = new SelectedPicture();
        pic.setId(id);
        Long exifDate = ImageUtil.getExifDate(getApplicationContext(), id);
        if (!CommonUtils.isNull(exifDate)) {
            pic.setModifiedDate(exifDate);
        } else {
            pic.setModifiedDate(getImageDate(id));
        }
        // The selection time is taken when the gallery result is handled.
        pic.setSelectedDate(System.currentTimeMillis());
        // 既に選択済みの画像かチェックします
        if (mPicsList.contains(pic)) {
            // The duplicate test uses contains, so it follows SelectedPicture.equals. A match
            // shows a dialog and nothing is added.
            AppUtil.createInfoDialog(EditAlbumActivity.this,
                    getString(R.string.S3220)).show();
            return;
        }
        // Placement and the colour check happen in addPictureToList, just as for thumbnail taps.
        addPictureToList(pic);
    }

    /**
     * ギャラリーのタイプ以外は処理しません.
     * 
     * @param id
     *            対象選択画像
     * @return true:おｋ
     */
    private boolean checkMimeType(final long id) {
        // ギャラリーからのアクセス
        Uri imageUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
        // Only the MIME column is projected, which is why the value is read at index 0 below.
        String[] projection = { MediaStore.Images.Media.MIME_TYPE };
        // カーソル
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(imageUri, projection, null,
                    null, null);

            if (CommonUtils.isNull(cursor) || !cursor.moveToFirst()) {
                // A null cursor or no row counts as not allowed, so items that cannot be looked up
                // are rejected.
                return false;
            }
            String mime_type = cursor.getString(0);
            LOGGER.d(MediaStore.Images.Media.MIME_TYPE, mime_type);
            // JPEG/PNGのみ処理対象となる
            if (!"image/jpeg".equals(mime_type)
                    && !"image/png".equals(mime_type)) {
                // Returning from inside the try still runs the finally block, so the cursor is
                // closed.
                return false;
            }
        } finally {
            if (!CommonUtils.isNull(cursor)) {
                cursor.close();
            }
        }
        return true;
    }

    /**
     * 未知のIntentが投げられた場合の共通処理を行う.
     * 
     * @param errorMessageId
     *            表示するエラーメッセージのリソースID
     * @param data
     *            処理対象のIntent
     * @param ex
     *            指定するBaseAppException情報
     * @param isFinish
     *            終了フラグ
     */
    private void handleReceivedUnknownIntentError(
            final int errorMessageId, final Intent data,
            final BaseAppException ex, final boolean isFinish) {
        // The error is shown first, then the intent is reported; the report also uses the
        // exception's error code.
        handleError(errorMessageId, ex, isFinish);
        // ログ出力
        reportIntentDetails(data, ex);
    }

    /**
     * Intentの詳細をログ出力する.
     * 
     * @param data
     *            処理対象のIntent
     * @param ex
     *            指定するBaseAppException情報
     */
    private void reportIntentDetails(final Intent data,
            final BaseAppException ex) {
        // The output has the shape "...[code]{ intent={ ... }, intent.data={ uri },
        // intent.extras={ { k1=v1, k2=v2 } } }". When the intent has no extras, sb2 stays null and
        // appends as "null".
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("ギャラリーアプリから未知のインテントを受信 ");
            sb.append("[");
            sb.append(ex.getErrorCode());
            sb.append("]");
            sb.append("{ ");
            sb.append("intent={ ");
            sb.append(data);
            sb.append(" }");
            if (!CommonUtils.isNull(data)) {
                sb.append(", intent.data={ ");
                sb.append(data.getData());
                sb.append(" }");
                StringBuilder sb2 = null;
                Bundle extras = data.getExtras();
                if (!CommonUtils.isNull(extras)) {
                    sb2 = new StringBuilder();
                    sb2.append("{ ");
                    // The separator starts empty and becomes ", " after the first key, so no
                    // leading comma is written.
                    String separeator = "";
                    for (String k : extras.keySet()) {
                        sb2.append(separeator);
                        sb2.append(k);
                        sb2.append("=");
                        sb2.append(extras.get(k));
                        separeator = ", ";
                    }
                    sb2.append(" }");
                }
                sb.append(", intent.extras={ ");
                sb.append(sb2);
                sb.append(" }");
            }
            sb.append(" }");
            TRACKER.send(Report.error(sb.toString()));
            errFire(ex.getMessage() + "：ギャラリーのインテントが未知");
        } catch (Throwable t) {
            // Any failure while building or sending the message, such as from an extra's toString,
            // is sent as an exception report instead of escaping to the caller.
            TRACKER.send(Report.exception(t));
            errFire(t);
        }
    }

    /**
     * 現在の選択枚数.
     * 
     * @return 選択枚数
     */
    private int nowPicCount() {
        // Only non-null entries are counted, not the list size: [a, null, b] counts 2.
        int count = 0;
        for (int i = 0; i < mPicsList.size(); i++) {
            if (!CommonUtils.isNull(mPicsList.get(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * 選択した枚数を更新します.
     */
    private void updateCountView() {
        TextView countView = (TextView) findViewById(R.id.album_count);
        // The S3221 string receives the filled count and the maximum as strings, for example "2"
        // and "4".
        countView.setText(getString(R.string.S3221,
                String.valueOf(nowPicCount()), String.valueOf(mMaxPicCount)));
    }

    /**
     * ビューに値を追加します.
     * 
     * @param pic
     *            追加する写真
     */
    private void addPictureToView(final SelectedPicture pic) {
        // The view is pointed at the first list position equal to pic, and mIndex then follows
        // whatever index the view reports after the update.
        EditSelectedPictureView eView = (EditSelectedPictureView) findViewById(R.id.album_selected_container);
        eView.setCurrentIndex(mPicsList.indexOf(pic));
        eView.updatePicture(pic);
        // 現在のインデックス更新します
        mIndex = eView.getCurrentIndex();
    }

    /**
     * ビューから値を削除します.
     * 
     * @param index
     *            インデックス
     */
    private void deletePictureFromView(final int index) {
        EditSelectedPictureView eView = (EditSelectedPictureView) findViewById(R.id.album_selected_container);
        eView.setCurrentIndex(index);
        // The slot is cleared in the view by writing a picture whose only field is id -1.
        eView.updatePicture(createSelectedPicture(-1));
    }

    /**
     * {@link SelectedPicture}を生成します.<br>
     * IDのみを設定します.
     * 
     * @param id
     *            ID
     * @return SelectedPicture
     */
    private SelectedPicture createSelectedPicture(final long id) {
        // Only the id is set; every other field keeps its default.
        SelectedPicture picture = new SelectedPicture();
        picture.setId(id);
        return picture;
    }

    /** {@inheritDoc} */
    @Override
    public final void onClickDirectory(final Bucket bucket) {
        // The fragment is shown before the push, which mirrors back(), where the entry is popped
        // before the new top is shown.
        showImagesFragment(bucket);
        addStack(MyAlbumsFragmentData.FragmentMode.PICTURES, bucket);
    }

    /** {@inheritDoc} */
    @Override
    public void onClickDirectoryErrTracking(Throwable th){
        // The error is only sent to the tracker; the screen is left unchanged.
        TRACKER.send(Report.exception(th));
    }

    /** {@inheritDoc} */
    @Override
    public final void onClickMaterial() {
        // GA Report
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MULTIPLE_MYALBUM,
                                      Action.SELECT_MATERIAL, "-"));
        // Unlike finishSelect, the marked slot index is returned, together with the
        // "action_m_material" action.
        setResult(RESULT_OK, EditActivity.createResultIntent(
                mPicsList, mIndex, "action_m_material"));
        finish();
    }

    /** {@inheritDoc} */
    @Override
    public final void onClickOtherGallery() {
        // GA Report
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_EDIT_MULTIPLE_MYALBUM,
                                      Action.SELECT_GALLERY, "-"));
        // The picked item comes back through onActivityResult with REQUEST_MEDIA_OPEN and is
        // handled by fromGallery.
        Intent intent = new Intent(Intent.ACTION_PICK);
        // ACTION_PICKで取得するので画像タイプです
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_MEDIA_OPEN);
    }

    /** {@inheritDoc} */
    @Override
    public final void onClickThumbnail(final SelectedPicture id) {
        // A tap on a picture not in the list adds it. A tap on one already in the list removes it
        // from every slot it fills.
        if (CommonUtils.isNull(id)) {
            return;
        }

        if (!mPicsList.contains(id)) {
            addPictureToList(id);
            return;
        }

        /*
         * 同じ写真が複数の位置で選ばれている場合、すべて削除する
         */
        ArrayList<Integer> indexs = new ArrayList<Integer>();
        // With [a, b, a], tapping a collects indexes [0, 2] and leaves [null, b, null]. Nulling
        // each hit is what lets the loop end.
        while (mPicsList.contains(id)) {
            int index = mPicsList.indexOf(id);
            // This guard stops the loop if indexOf finds nothing even though contains matched.
            if (index < 0) {
                break;
            }
            indexs.add(index);
            mPicsList.set(index, null);
        }

        // The fragment drops the picture once, while the view clears each slot that held it.
        deletePictureFromFragment(id);
        for (int i = 0; i < indexs.size(); i++) {
            deletePictureFromView(indexs.get(i));
        }
        // Afterwards the count is refreshed and mIndex is synced from the view, since clearing
        // slots moved the view's current index.
        updateCountView();
        // 現在のインデックス更新します
        mIndex = ((EditSelectedPictureView) findViewById(R.id.album_selected_container)).getCurrentIndex();
    }

    /** {@inheritDoc} */
    @Override
    public final void onPicDeleted(final int index) {
        // mIndex moves to the tapped slot even when it is empty; an empty slot then needs nothing
        // else.
        mIndex = index;
        SelectedPicture picture = mPicsList.get(index);
        if (CommonUtils.isNull(picture)) {
            return;
        }
        mPicsList.set(index, null);
        deletePictureFromFragment(picture);
        updateCountView();
    }

    /** {@inheritDoc} */
    @Override
    public final void onPicImage(final int index) {
        // The tapped slot becomes the marked slot. An empty slot, or one without a picture, passes
        // null to deletePictureFromFragment and stops there; otherwise the images fragment shows
        // its frame on that picture.
        mIndex = index;
        SelectedPicture pic = CommonUtils.isNull(mPicsList.get(index)) ? null : mPicsList
                .get(index);
        if (CommonUtils.isNull(pic) || !pic.hasPicture()) {
            deletePictureFromFragment(null);
            return;
        }
        changeFrameFromFragment(pic);
    }

    /** {@inheritDoc} */
    @Override
    protected final void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Only REQUEST_MEDIA_OPEN is handled, and only with RESULT_OK; every other result is
        // ignored.
        super.onActivityResult(requestCode, resultCode, data);
        // キャンセルした場合など結果がRESULT_OK以外の場合は、処理しない。
        if (resultCode != RESULT_OK) {
            return;
        }
        switch(requestCode){
            case REQUEST_MEDIA_OPEN:
                // ギャラリーなどからきます
                fromGallery(data);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The page is saved even in count mode, where it is null. The count goes in as a boxed
        // Integer and is read back with getInt.
        outState.putSerializable(EXTRA_KEY_MAGAZINE_PAGE, mCurrentPage);
        outState.putSerializable(EXTRA_KEY_MAX_PIC_COUNT, mMaxPicCount);
        outState.putInt(EXTRA_KEY_PICTURE_INDEX, mIndex);
        outState.putSerializable(EXTRA_KEY_PICS_LIST, mPicsList);
        // These keys must match those read in onCreate and onRestoreInstanceState.
        outState.putInt("extra_key_clt_id",mCltId);
        outState.putInt("extra_key_content_id",mContentId);
    }

    /** {@inheritDoc} */
    @Override
    public final void onRestoreInstanceState(final Bundle savedInstanceState) {
        // Android calls this after onCreate, so these fields are read a second time. Here a
        // missing index reads as 0, and no views are refreshed.
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentPage = (MagazinePage) savedInstanceState.getSerializable(EXTRA_KEY_MAGAZINE_PAGE);
        mMaxPicCount = savedInstanceState.getInt(EXTRA_KEY_MAX_PIC_COUNT);
        mIndex = savedInstanceState.getInt(EXTRA_KEY_PICTURE_INDEX);
        mPicsList = (ArrayList<SelectedPicture>) savedInstanceState.getSerializable(EXTRA_KEY_PICS_LIST);
        mCltId = savedInstanceState.getInt("extra_key_clt_id",0);
        mContentId = savedInstanceState.getInt("extra_key_content_id",0);
    }

    /** {@inheritDoc} */
    @Override
    public final void onBackPressed() {
        // The system back key uses the same stack as the on-screen back button. Only with an empty
        // stack does the default behaviour apply.
        if (!back()) {
            super.onBackPressed();
        }
    }

    /**
     * スタックを見て戻りを行います.
     * 
     * @return true:戻れたのでfalse:戻れなかったのでこちらで処理が必要です
     */
    private boolean back() {
        // With [ALBUMS, PICTURES], one pop leaves [ALBUMS] and the directory is shown. Popping the
        // base entry finishes the activity. Both of these return true; false comes only when the
        // stack is empty on entry.
        Stack<MyAlbumsFragmentData> stack = mNowData.getStackSideM();
        if (stack.isEmpty()) {
            return false;
        }
        stack.pop();
        if (stack.isEmpty()) {
            finish();
        } else {
            replaceFragment(stack.peek());
        }
        return true;
    }
}
