/*
 * Holds the state of one auto-layout page button: a page view type taken from the three constants,
 * an optional SelectedPicture and whether the page is current. Replacing or clearing the picture
 * marks the entry modified, and setModified lets callers set or clear that flag directly.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * 自動レイアウトのボタン情報
 */
public class MagazinePageAutoLayoutInfo implements Serializable {

    /** シリアルバージョンUID. */
    private static final long serialVersionUID = 1L;
    /** 写真なし */
    public static final int NO_PHOTO = 0;
    /** 写真あり */
    public static final int PHOTO = 1;
    /** 複数写真あり */
    public static final int MULTI_PHOTOS = 2;

    /** 自動変更したページかどうか */
    private boolean mModified = false;

    // -- コンストラクタパラメータ
    /** ページ種別 */
    private int mPageViewType;
    /** 写真情報 */
    private SelectedPicture mPicture;
    /** 現在ページかどうか */
    private boolean mIsCurrent;

    /**
     *
     * @param pageViewType ページ種別
     * @param picture 写真情報
     * @param isCurrent 現在ページかどうか
     */
    public MagazinePageAutoLayoutInfo(int pageViewType, SelectedPicture picture, boolean isCurrent) {
        // The constructor leaves mModified false, so a new entry starts out unmodified.
        mPageViewType = pageViewType;
        mPicture = picture;
        mIsCurrent = isCurrent;
    }

    /**
     * @return ページ種別
     */
    public int getPageViewType() {
        return mPageViewType;
    }

    /**
     * @param picture picture
     */
    public void setPicture(SelectedPicture picture) {
        mPicture = picture;
        // Any replacement, including null or the same object, marks the entry modified.
        mModified = true;
    }

    /**
     * 写真情報を解除し、変更済みにします.
     */
    public void unsetPicture() {
        // Needs a non-null mPicture; the reference is kept, so getPicture still returns the same
        // object afterwards.
        mPicture.unsetPicture();
        mModified = true;
    }

    /**
     * @return mPicture
     */
    public SelectedPicture getPicture() {
        return mPicture;
    }

    /**
     * @return 写真情報があるか
     */
    public boolean hasPicture() {
        // MULTI_PHOTOS and NO_PHOTO always give false here, even when a picture is held.
        return mPageViewType == PHOTO && !CommonUtils.isNull(mPicture) && mPicture.hasPicture();
    }

    /**
     * @param isCurrent 現在のページかどうか
     */
    public void setCurrent(boolean isCurrent) {
        mIsCurrent = isCurrent;
    }

    /**
     * @return mIsCurrent
     */
    public boolean isCurrent() {
        return mIsCurrent;
    }

    /**
     * @param is 変更された情報かどうか
     */
    public void setModified(boolean is) {
        mModified = is;
    }
    public boolean isModified() {
        return mModified;
    }
}
