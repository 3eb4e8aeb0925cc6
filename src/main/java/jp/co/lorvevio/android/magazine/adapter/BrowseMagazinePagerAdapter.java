/*
 * Feeds a ViewPager with one view per magazine page, building each view from scratch in
 * instantiateItem and removing it in destroyItem. setValueObject and setTemplateData must be
 * called before the pager asks for pages, since getCount and instantiateItem read the magazine and
 * template data. When binding is 0, pager positions run from the last page back to the first, and
 * this reversed index picks both the spread state and the bitmap. A page that is part of a spread
 * shows a left or right marker unless the magazine's id is "sample". Decode failures go to the
 * exception listener, and double-taps go to the double-click listener.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.SpreadUtil;
import jp.co.lorvevio.android.magazine.view.BrowseMagazineView;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * ページャー内のアダパター <br>
 */
public class BrowseMagazinePagerAdapter extends PagerAdapter {

	/**
	 * コンテキスト
	 */
	private Context mContext;

	/**
	 * ページのViewを生成するためのLayoutInflater
	 */
	private LayoutInflater mInflater;

	/**
	 * 雑誌モデル
	 */
	private Magazine mMagazine;

	/**
	 * 雑誌設定モデル
	 */
	private TemplateData mTemplateData;

	/**
	 * OnDoubleClickListener
	 */
	private OnDoubleClickListener mListener;

	/**
	 * リスナー
	 */
	private OnAppExceptionListener mOnAppExceptionListener;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 */
	public BrowseMagazinePagerAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 雑誌モデルを設定する
	 * 
	 * @param magazine Magazine
	 */
	public final void setValueObject(Magazine magazine) {
		mMagazine = magazine;
	}

	/**
	 * 雑誌設定モデルを設定する
	 * 
	 * @param templateData TemplateData
	 */
	public final void setTemplateData(TemplateData templateData) {
		mTemplateData = templateData;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {

		BrowseMagazineView pagerView;
		ImageView pageImage;
		LinearLayout spreadContainerLeft;
		ImageView spreadCircleLeft;
		LinearLayout spreadContainerRight;
		ImageView spreadCircleRight;

		// ページのViewを作成。
		pagerView = (BrowseMagazineView) mInflater.inflate(
				R.layout.browse_magazine_page_item, null);
		pageImage = (ImageView) pagerView.findViewById(R.id.magazine_page_view);

		// 見開きアイコンを付与
		spreadContainerLeft = (LinearLayout) pagerView
				.findViewById(R.id.spread_page_left_container);
		spreadCircleLeft = (ImageView) pagerView
				.findViewById(R.id.spread_page_left_circle);
		spreadContainerRight = (LinearLayout) pagerView
				.findViewById(R.id.spread_page_right_container);
		spreadCircleRight = (ImageView) pagerView
				.findViewById(R.id.spread_page_right_circle);
		// These defaults keep the markers hidden for the sample magazine, which is not checked for
		// spreads.
		boolean isSpread = false;
		int spreadPageLoR = 0;
		if (!mMagazine.getId().equals("sample")) {
			// サンプル雑誌ではなかった場合
			isSpread = mMagazine.getPage((mTemplateData.getBinding() == 0) ? mMagazine
					.getAllPage().size() - 1 - position : position).getIsSpreadPage();
			spreadPageLoR = SpreadUtil.getCurrentPageLoR(position, mTemplateData);
		}
		// If the page is a spread and SpreadUtil gives a value other than 0 or 1, no branch runs
		// and the markers keep their visibility from the layout.
		if (!isSpread) {
			// 見開きページではなかった場合、非表示
			spreadContainerLeft.setVisibility(View.GONE);
			spreadCircleLeft.setVisibility(View.GONE);
			spreadContainerRight.setVisibility(View.GONE);
			spreadCircleRight.setVisibility(View.GONE);
		} else if(spreadPageLoR == 0) {
			// 左側
			spreadContainerLeft.setVisibility(View.VISIBLE);
			spreadCircleLeft.setVisibility(View.VISIBLE);
			spreadContainerRight.setVisibility(View.GONE);
			spreadCircleRight.setVisibility(View.GONE);
		} else if(spreadPageLoR == 1) {
			// 右側
			spreadContainerLeft.setVisibility(View.GONE);
			spreadCircleLeft.setVisibility(View.GONE);
			spreadContainerRight.setVisibility(View.VISIBLE);
			spreadCircleRight.setVisibility(View.VISIBLE);
		}

		// Viewに画像を設定。
		try {
			// The page bitmap is decoded here on the calling thread, in RGB_565 with no alpha.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			// Uses the same reversed index as the spread check above, so the marker and the image
			// belong to the same page.
			int index = (mTemplateData.getBinding() == 0) ? mMagazine
					.getAllPage().size() - 1 - position : position;
			pageImage.setImageBitmap(mMagazine.getPageBitmap(mContext, index, options));
		} catch (final AppException e) {
			// The exception listener is optional and checked before use. The view goes back
			// without being added to the container and without the double-tap listener.
			if (!CommonUtils.isNull(mOnAppExceptionListener)) {
				mOnAppExceptionListener.onAppException(e);
			}
			return pagerView;
		}

		// Viewをページャーに追加。
		pagerView.setOnViewDoubleClickListener(new BrowseMagazineView.OnViewDoubleClickListener() {
			@Override
			public void onViewDoubleClick() {
				mListener.onDoubleClick();
			}
		});
		container.addView(pagerView);

		return pagerView;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {

		// Viewをページャーから削除。
		container.removeView(((View) object));
	}

	/**
	 * ページのViewをdestroyする
	 * 
	 * @param pager ViewPager
	 */
	public void destroyAllItem(final ViewPager pager) {
		// Children are removed from the last to the first, so removing one does not shift the ones
		// still to be removed. The child index is passed as the position, which destroyItem does
		// not use. An exception on one child is ignored, and the loop goes on to the rest.
		for (int i = pager.getChildCount() - 1; i >= 0; i--) {
			try {
				Object obj = pager.getChildAt(i);
				destroyItem(pager, i, obj);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final int getCount() {
		// mMagazine must already be set, because the pager calls this when it first uses the
		// adapter.
		return mMagazine.getPageNum();
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		// The key from instantiateItem is the view itself, so equality of the two identifies the
		// page.
		return view.equals(object);
	}

	/**
	 * 例外処理リスナーを登録する
	 * 
	 * @param onAppExceptionListener アプリ例外時のリスナー
	 */
	public final void setOnAppExceptionListener(
			OnAppExceptionListener onAppExceptionListener) {
		this.mOnAppExceptionListener = onAppExceptionListener;
	}

	/**
	 * ダブルクリックのリスナーを設定する
	 * 
	 * @param listener OnDoubleClickListener
	 */
	public final void setOnDoubleClickListener(OnDoubleClickListener listener) {
		this.mListener = listener;
	}

	/**
	 * ダブルクリックを処理するリスナー。
	 *
	 */
	public interface OnDoubleClickListener {

		/**
		 * ダブルクリック時に呼ばれる。
		 */
		public abstract void onDoubleClick();
	}

	/**
	 * アプリ例外を処理するリスナー。
	 * 
	 */
	public interface OnAppExceptionListener {

		/**
		 * アプリ例外時に呼ばれる。
		 * 
		 * @param e 発生した例外
		 */
		public abstract void onAppException(BaseAppException e);
	}
}
