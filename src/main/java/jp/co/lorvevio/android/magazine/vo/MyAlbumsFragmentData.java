/*
 * Pairs a display mode, albums or pictures, with the Bucket it applies to. The constructor sets
 * both, and setters can change them later. Unlike the order VOs in this package, it does not
 * implement Serializable.
 */
package jp.co.lorvevio.android.magazine.vo;

/**
 * マイアルバムFragmentデータVO
 */
public class MyAlbumsFragmentData {

	/**
	 * FragmentMode
	 */
	public enum FragmentMode {
		/** アルバム */
		ALBUMS,
		/** 写真 */
		PICTURES
	};

	/** FragmentMode */
	private FragmentMode mFragmentMode;
	/** バケット情報 */
	private Bucket mBucket;

	/**
	 * <p>
	 * コンストラクタ。
	 * <p>
	 *
	 * @param fragmentMode FragmentMode
	 * @param bucket Bucket
	 */
	public MyAlbumsFragmentData(FragmentMode fragmentMode, Bucket bucket) {
		this.mFragmentMode = fragmentMode;
		this.mBucket = bucket;
	}

	public final FragmentMode getFragmentMode() {
		return mFragmentMode;
	}

	public final void setFragmentMode(FragmentMode fragmentMode) {
		this.mFragmentMode = fragmentMode;
	}

	public final Bucket getBucket() {
		return mBucket;
	}

	public final void setBucket(Bucket bucket) {
		this.mBucket = bucket;
	}

}
