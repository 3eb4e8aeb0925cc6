package jp.co.lorvevio.android.magazine.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * フォルダ名、フォルダId、画像データを持つクラス
 *
 */
public class Bucket implements Serializable {

    /** シリアルバージョンUID */
    private static final long serialVersionUID = 1L;

    /** バケットID */
    private String mBucketId;

    /** バケット名 */
    private String mBucketName;

    /** バケット内画像リスト */
    private ArrayList<SelectedPicture> mImgList;


    /**
     * コンストラクタ
     *
     * @param bucketId バケットID
     * @param bucketName バケット名
     * @param sps バケット内画像リスト
     */
    public Bucket(String bucketId, String bucketName, ArrayList<SelectedPicture> sps) {
        this.mBucketId = bucketId;
        this.mBucketName = bucketName;
        // The list is kept by reference, so later changes made by the caller show up here.
        this.mImgList = sps;
    }


    /**
     * バケットIDを取得する。
     *
     * @return バケットID
     */
    public final String getBucketId() {
        return mBucketId;
    }


    /**
     * バケット名を取得する。
     *
     * @return バケット名
     */
    public final String getBucketName() {
        return mBucketName;
    }


    /**
     * 画像リストを取得する。
     *
     * @return 画像リスト
     */
    public final ArrayList<SelectedPicture> getPicList() {
        // Returns the stored list itself, not a copy.
        return mImgList;
    }


    /**
     * アイコン画像IDを取得する。
     *
     * @return アイコン画像ID
     */
    public final long getIconId() {
        // The first picture gives the icon. An empty list throws IndexOutOfBoundsException.
        return mImgList.get(0).getId();
    }


    /**
     * 画像件数を取得する。
     *
     * @return 画像件数
     */
    public final int getCount() {
        return mImgList.size();
    }

}
