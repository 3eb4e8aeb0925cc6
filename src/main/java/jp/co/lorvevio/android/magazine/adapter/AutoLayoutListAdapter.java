/*
 * Shows the pages of an automatic layout as a list of rows. The first row and the last row each
 * show one page in the center, and every other row shows two facing pages. The adapter's own items
 * are only null placeholders, count (pages / 2) + 1, while the page data lives in mList, which the
 * view rows, click callbacks and the public update methods all read and change. Page indexes are
 * found from the row and the binding direction, and each page box shows a thumbnail, an empty box,
 * or a note, depending on its page view type. Taps are passed to the listener with the page index.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.MagazinePageAutoLayoutInfo;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 自動レイアウト一覧用アダプター <br>
 * 
 */
public class AutoLayoutListAdapter extends ArrayAdapter<Integer> {

	/**
	 * LayoutInflater
	 */
	private LayoutInflater mInflater;

	/**
	 * プレースホルダーのbitmap
	 */
	private Bitmap mPlaceHolder;

	/**
	 * BitmapFactory.Options
	 */
	private BitmapFactory.Options mOption;

	/**
	 * 画像表示位置表示用リスト
	 */
	private List<MagazinePageAutoLayoutInfo> mList;

	/**
	 * リスナー
	 */
	private AutoLayoutListAdapterListener mListener;

	/**
	 * 隠しフォルダのサムネイルフォルダのPATH
	 */
	private Uri mThumbnailDir;

	/**
	 * 画像サイズ
	 */
	private int[] mColumnSize;

	/**
	 * 綴じ方向
	 */
	private int mBinding;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param textViewResourceId レイアウトリソースID
	 * @param magazineInfoList リスト
	 * @param columnSize カラムサイズ
	 * @param bindingDirection 綴じ方向
	 * @param listener リスナー
	 */
	public AutoLayoutListAdapter(Context context, int textViewResourceId,
			List<MagazinePageAutoLayoutInfo> magazineInfoList, int[] columnSize,
			int bindingDirection, AutoLayoutListAdapterListener listener) {
		// Only the size of this list matters. For 6 pages it holds 6 / 2 + 1 = 4 nulls: row 0
		// shows page 0, rows 1 and 2 show pages 1–2 and 3–4, and row 3 shows page 5. mList must
		// not be empty, because row 0 always reads mList.get(0).
		super(context, textViewResourceId, new ArrayList<Integer>(Arrays
				.asList(new Integer[(magazineInfoList.size() / 2) + 1])));

		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mList = magazineInfoList;
		this.mColumnSize = columnSize;
		this.mBinding = bindingDirection;
		this.mListener = listener;

		// A blank bitmap the size of one page box, so a box keeps its size while its thumbnail
		// loads. columnSize[0] is the width and columnSize[1] the height, and both must be above
		// zero for createBitmap.
		mPlaceHolder = Bitmap.createBitmap(columnSize[0], columnSize[1],
				Bitmap.Config.ARGB_4444);
		mOption = new BitmapFactory.Options();
		mOption.inPreferredConfig = Bitmap.Config.RGB_565;
		this.mThumbnailDir = AppUtil.getSaveMaterialThumbnailDirPath(getContext());
	}

	/**
	 * ViewHolderクラス
	 */
	private static class ViewHolder {
		/** 左列 */
		View leftColumn = null;

		/** 右列 */
		View rightColumn = null;

		/** 中列 */
		View centerColumn = null;

		/** スペース */
		View space = null;
	}

	/**
	 * Viewを取得する
	 * 
	 * @param position ポジション
	 * @param convertView Viewオブジェクト
	 * @param parent ViewGroupオブジェクト
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View targetView;
		// A fresh view stores its holder in its tag. A recycled view gets the holder back from its
		// tag, so the four areas are looked up only once per view.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			targetView = mInflater
					.inflate(R.layout.auto_layout_column, new RelativeLayout(
							getContext()));
			holder.leftColumn = targetView.findViewById(R.id.temp_area_01);
			holder.rightColumn = targetView.findViewById(R.id.temp_area_02);
			holder.centerColumn = targetView.findViewById(R.id.temp_area_03);
			holder.space = targetView.findViewById(R.id.temp_area_space);
			targetView.setTag(holder);
		} else {
			targetView = convertView;
			holder = (ViewHolder) targetView.getTag();
		}

		// The single-page checks test position 0 first, so when there is only one row, that row
		// shows page 0.
		int maxIndex = getCount() - 1;

		if (position == 0) {
			getSingleColumn(position, holder);
		} else if (position == maxIndex) {
			// The last row shows the last page of mList by index, not by its row number.
			getSingleColumn(mList.size() - 1, holder);
		} else {
			getTwoPageColumn(getLeftPageIndex(position),
					getRightPageIndex(position), holder);
		}

		return targetView;
	}

	/**
	 * 中列のビューを設定する
	 * 
	 * @param position ポジション
	 * @param holder ビューのホルダー
	 */
	private void getSingleColumn(final int position, ViewHolder holder) {
		// All four areas are set on every bind, because a recycled row may have shown two pages
		// before.
		holder.leftColumn.setVisibility(View.GONE);
		holder.rightColumn.setVisibility(View.GONE);
		holder.centerColumn.setVisibility(View.VISIBLE);
		holder.space.setVisibility(View.GONE);

		final ImageView column = (ImageView) holder.centerColumn
				.findViewById(R.id.temp_area);
		final ImageView frame = (ImageView) holder.centerColumn
				.findViewById(R.id.temp_area_frame);
		final TextView columnNo = (TextView) holder.centerColumn
				.findViewById(R.id.temp_area_no);
		final TextView columnAttention = (TextView) holder.centerColumn
				.findViewById(R.id.temp_area_attention);

		// 画像サイズを変更する。
		ViewGroup.LayoutParams params = column.getLayoutParams();
		params.width = mColumnSize[0];
		params.height = mColumnSize[1];
		column.setLayoutParams(params);
		frame.setLayoutParams(params);
		columnAttention.setLayoutParams(params);

		MagazinePageAutoLayoutInfo info = mList.get(position);

		// 現在いる位置を示すフレームを表示する。
		frame.setVisibility((info.isCurrent()) ? View.VISIBLE : View.GONE);

		// 中列の見開きページを示す文言
		columnNo.setText((position == 0) ? R.string.S5411 : R.string.S5412);

		// 画像をセットする。
		setColumnPic(column, columnAttention, position, info);
	}

	/**
	 * 2列のビューを設定する
	 * 
	 * @param positionLeft 連番の左
	 * @param positionRight 連番の右
	 * @param holder ビューのホルダー
	 */
	private void getTwoPageColumn(final int positionLeft,
			final int positionRight, ViewHolder holder) {
		// The spacer between the two boxes is shown only in two-page rows.
		holder.leftColumn.setVisibility(View.VISIBLE);
		holder.rightColumn.setVisibility(View.VISIBLE);
		holder.centerColumn.setVisibility(View.GONE);
		holder.space.setVisibility(View.VISIBLE);

		final ImageView columnLeft = (ImageView) holder.leftColumn
				.findViewById(R.id.temp_area);
		final ImageView frameLeft = (ImageView) holder.leftColumn
				.findViewById(R.id.temp_area_frame);
		final TextView columnLeftNo = (TextView) holder.leftColumn
				.findViewById(R.id.temp_area_no);
		final TextView columnLeftAttention = (TextView) holder.leftColumn
				.findViewById(R.id.temp_area_attention);

		final ImageView columnRight = (ImageView) holder.rightColumn
				.findViewById(R.id.temp_area);
		final ImageView frameRight = (ImageView) holder.rightColumn
				.findViewById(R.id.temp_area_frame);
		final TextView columnRightNo = (TextView) holder.rightColumn
				.findViewById(R.id.temp_area_no);
		final TextView columnRightAttention = (TextView) holder.rightColumn
				.findViewById(R.id.temp_area_attention);

		// 画像サイズを変更する。
		ViewGroup.LayoutParams params = columnLeft.getLayoutParams();
		params.width = mColumnSize[0];
		params.height = mColumnSize[1];
		columnLeft.setLayoutParams(params);
		columnRight.setLayoutParams(params);
		frameLeft.setLayoutParams(params);
		frameRight.setLayoutParams(params);
		columnLeftAttention.setLayoutParams(params);
		columnRightAttention.setLayoutParams(params);

		// 現在いる位置を示すフレームを表示する。
		MagazinePageAutoLayoutInfo leftPageInfo = mList.get(positionLeft);
		MagazinePageAutoLayoutInfo rightPageInfo = mList.get(positionRight);
		frameLeft.setVisibility((leftPageInfo.isCurrent()) ? View.VISIBLE
				: View.GONE);
		frameRight
				.setVisibility((rightPageInfo.isCurrent()) ? View.VISIBLE : View.GONE);

		// 連番を指定する
		columnLeftNo.setText(getContext().getString(R.string.S5413,
				String.valueOf(positionLeft + 1)));
		columnRightNo.setText(getContext().getString(R.string.S5413,
				String.valueOf(positionRight + 1)));

		// 左のAdapterViewにImagesのアイコンをセットする
		setColumnPic(columnLeft, columnLeftAttention, positionLeft, leftPageInfo);

		// 右のAdapterViewにImagesのアイコンをセットする
		setColumnPic(columnRight, columnRightAttention, positionRight,
				rightPageInfo);
	}

	/**
	 * 表示位置枠の画像をセットする
	 * 
	 * @param column 列の画像
	 * @param columnAttention 注意文の表示
	 * @param position ポジション
	 * @param info 自動レイアウトの情報
	 */
	private void setColumnPic(final ImageView column,
			final TextView columnAttention, final int position,
			MagazinePageAutoLayoutInfo info) {
		// Type 0 gives an empty box with a note, and type 2 gives a box for several photos. Every
		// other value, including 1, is handled as a one-photo page. Each branch sets the
		// background, image, note and click listener, because a recycled box keeps those from the
		// page it showed before.
		switch (info.getPageViewType()) {
		case 0:
			// 0枚だった場合の処理
			column.setBackground(getContext().getResources().getDrawable(
					R.drawable.browse_template_background_white));
			// Clears any thumbnail left in a recycled box.
			column.setImageDrawable(null);
			column.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onClickNoPhoto();
				}
			});

			columnAttention.setText(R.string.S5406);
			columnAttention.setVisibility(View.VISIBLE);
			break;
		case 2:
			// 複数枚だった場合の処理
			column.setBackground(getContext().getResources().getDrawable(
					R.drawable.browse_template_background_white));
			column.setImageDrawable(null);
			column.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onClickMultiPhoto(position);
				}
			});

			columnAttention.setText(R.string.S5407);
			columnAttention.setVisibility(View.VISIBLE);
			break;
		default:
			// 1枚だった場合の処理
			columnAttention.setVisibility(View.GONE);
			// A one-photo page that has a picture loads its thumbnail on a white background. One
			// without a picture is cleared and uses the plain background.
			if (info.hasPicture()) {
				final SelectedPicture pic = info.getPicture();
				if (pic.getMode() == SelectedPicture.Mode.MATERIAL) {
					setMaterialIcon(column, pic.getMaterialId());
				} else {
					setIcon(column, pic.getId());
				}
				column.setBackground(getContext().getResources().getDrawable(
						R.drawable.browse_template_background_white));
			} else {
				column.setImageDrawable(null);
				column.setBackground(getContext().getResources().getDrawable(
						R.drawable.browse_template_background));
			}
			// position here is the page index in mList, not the row number.
			column.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.onClickPhotoPage(position);
				}
			});
			break;
		}
	}

	/**
	 * アイコンをセットする
	 * 
	 * @param icon サムネイル
	 * @param id ID
	 */
	private void setIcon(ImageView icon, long id) {
		// No unusable-bitmap listener is passed, so a failed load is not reported back to this
		// adapter.
		ContentsProviderIdBitmapWorkerTask.loadBitmapAsync(getContext(), id,
				icon, mPlaceHolder, mOption, null);
	}

	/**
	 * アイコンをセットする（素材用）
	 *
	 * @param icon サムネイル
	 * @param materialid 素材ID
	 */
	private void setMaterialIcon(ImageView icon, int materialid) {
		// 隠しフォルダに保存されたテンプレートの素材サムネイル画像のフルパス
		String imgThumbPath = Uri.withAppendedPath(mThumbnailDir,
				String.valueOf(materialid)).getPath();
		// The thumbnail path is the folder with the material id added as its last segment, the
		// same way the grid adapter builds it.
		FilePathBitmapWorkerTask.loadBitmapAsync(getContext(), imgThumbPath, icon, mPlaceHolder,
				mOption);
	}

	/**
	 * 左ページのIndexを取得する
	 * 
	 * @param oldIndex 連番
	 * @return Index番号
	 */
	private int getLeftPageIndex(int oldIndex) {

		// Binding 0 puts the higher index on the left: row 1 shows page 2 on the left and page 1
		// on the right. Any other value gives left 1 and right 2.
		if (mBinding == 0) {
			return 2 * oldIndex;
		} else {
			return 2 * oldIndex - 1;
		}
	}

	/**
	 * 右ページのIndexを取得する
	 * 
	 * @param oldIndex 連番
	 * @return Index番号
	 */
	private int getRightPageIndex(int oldIndex) {

		if (mBinding == 0) {
			return 2 * oldIndex - 1;
		} else {
			return 2 * oldIndex;
		}
	}

	/**
	 * ページの写真を更新する
	 * 
	 * @param index ID
	 * @param pic 写真のモデル
	 */
	public void updatePicture(int index, SelectedPicture pic) {
		// Does not call notifyDataSetChanged, unlike unsetPicture, so the new thumbnail shows only
		// after the caller refreshes or the row is bound again.
		mList.get(index).setPicture(pic);
	}

	/**
	 * ページの写真を表示しない
	 * 
	 * @param index ID
	 */
	public void unsetPicture(int index) {
		mList.get(index).unsetPicture();
		notifyDataSetChanged();
	}

	/**
	 * フレームの位置を設定する
	 * 
	 * @param newIndex 新しい連番
	 * @param oldIndex 以前の連番
	 */
	public void setFrame(int newIndex, int oldIndex) {

		// The old page is cleared before the new one is set, so when both indexes are the same,
		// that page stays current. Like updatePicture, this does not refresh the rows.
		mList.get(oldIndex).setCurrent(false);
		mList.get(newIndex).setCurrent(true);
	}

	/**
	 * イベントを通知する
	 */
	public interface AutoLayoutListAdapterListener {
		/**
		 * 内容なし枠がクリックされたことを通知する
		 */
		public void onClickNoPhoto();

		/**
		 * 一枚だけ写真を選択できる枠がクリックされたことを通知する
		 * 
		 * @param position ポジション
		 */
		public void onClickPhotoPage(int position);

		/**
		 * 複数枚写真を選択できる枠がクリックされたことを通知する
		 * 
		 * @param position ポジション
		 */
		public void onClickMultiPhoto(int position);
	}

	/**
	 * 次にフレーム移動する位置を取得する
	 * 
	 * @param index 引数
	 * @return 次にフレーム移動する位置
	 */
	public int getNextTargetColumnIndex(final int index) {

		// Looks forward from index, including index itself, for a one-photo page with no picture.
		// If none is found, it looks backward from index - 1. For types [1 with photo, 1 empty, 0,
		// 1 with photo] and index 2, the forward search finds nothing, and the backward search
		// returns 1.
		for (int i = index; i < mList.size(); i++) {
			MagazinePageAutoLayoutInfo info = mList.get(i);
			if (info.getPageViewType() == 1
					&& !info.hasPicture()) {
				return i;
			}
		}

		// At index 0 there is nothing before it, so the first page is returned as it is.
		if (index == 0) {
			return index;
		}

		for (int i = index - 1; i >= 0; i--) {
			MagazinePageAutoLayoutInfo info = mList.get(i);
			if (info.getPageViewType() == 1
					&& !info.hasPicture()) {
				return i;
			}
		}

		// No empty one-photo page anywhere, so the given index is returned unchanged.
		return index;
	}

	/**
	 * スクロールさせる位置を取得する
	 * 
	 * @param index ページのIndex
	 * @return スクロールさせる位置
	 */
	public int getSelectionIndex(final int index) {
		// Row r holds pages 2r-1 and 2r, so rounding index / 2 up gives the row of a page: 0→0,
		// 1→1, 2→1, 3→2, 5→3.
		float pageIndex = (float) index;
		// Math.ceil → 小数点以下切り上げ
		return (int) Math.ceil(pageIndex / 2);
	}

	/**
	 * リストを取得する
	 * 
	 * @return リスト
	 */
	public List<MagazinePageAutoLayoutInfo> getList() {
		return mList;
	}

	/**
	 * AdapterViewに表示しているデータをすべて削除する
	 */
	public void deleteAll() {
		// This clears only the placeholder rows, so getCount becomes 0 while mList keeps its
		// pages. Any exception from clear is ignored.
		try {
			this.clear();
		} catch (Exception e) {
		}
	}
}
