/*
 * Shows the pictures a user can choose for automatic layout as a grid, one cell per
 * SelectedPicture. Each getView call loads the cell's thumbnail in the background, from the
 * material thumbnail folder or from a content-provider id. It also shows a frame on the cell at
 * mCurrentIndex and a cover and check mark on pictures that are in use. Taps go to the listener
 * with the bound picture. The placeholder bitmap, decode options and thumbnail folder are set up
 * once in the constructor and shared by every cell.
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 自動レイアウト画像選択画面用アダプター <br>
 */
public class AutoLayoutImagesGridAdapter extends ArrayAdapter<SelectedPicture>
		implements ContentsProviderIdBitmapWorkerTask.CantUseBitmapListener {

	/**
	 * LayoutInflator
	 */
	private LayoutInflater mInflater;

	/**
	 * コンテキスト
	 */
	private Context mContext;

	/**
	 * BitmapFactory.Options
	 */
	private BitmapFactory.Options mOption;

	/**
	 * プレースホルダー用Bitmap
	 */
	private Bitmap mPlaceHolder;

	/**
	 * サムネイルファイル保存先
	 */
	private Uri mThumbnailDir;

	/**
	 * アダプター用リスナー
	 */
	private AutoLayoutImagesGridAdapterListener mListener;

	/**
	 * 現在選択中のIndex
	 */
	private int mCurrentIndex;

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 * @param textViewResourceId レイアウトリソースID
	 * @param objects リスト
	 * @param listener リスナー
	 */
	public AutoLayoutImagesGridAdapter(Context context, int textViewResourceId,
			List<SelectedPicture> objects,
			AutoLayoutImagesGridAdapterListener listener) {
		super(context, textViewResourceId, objects);
		mContext = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every thumbnail load uses these options. RGB_565 stores two bytes per pixel and no
		// alpha, half the size of ARGB_8888.
		mOption = new BitmapFactory.Options();
		mOption.inPreferredConfig = Bitmap.Config.RGB_565;
		// Decoded once here and shared by every cell, so each cell shows the same gray image until
		// its own thumbnail is loaded.
		this.mPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.square_img_gray);
		mThumbnailDir = AppUtil.getSaveMaterialThumbnailDirPath(mContext);
		// -1 matches no position, since positions start at 0, so no cell shows the frame until
		// setCurrentIndex is called.
		mCurrentIndex = -1;
		this.mListener = listener;
	}

	/**
	 * ViewHolder
	 */
	private static class ViewHolder {
		/** アイコン */
		private ImageView icon;
		/** カバー */
		private ImageView cover;
		/** フレーム */
		private ImageView frame;
		/** チェック */
		private ImageView check;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is built on every call because the view's tag holds the picture, not a
		// holder, so all four child views are looked up again each time.
		ViewHolder holder = new ViewHolder();

		// When a view is recycled, the old view's layout is reused and only its contents and
		// visibilities are set again below.
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.auto_layout_grid_item,
                    new FrameLayout(getContext()));
		}

		holder.icon = (ImageView) convertView
				.findViewById(R.id.auto_layout_grid_item_image);
		holder.cover = (ImageView) convertView
				.findViewById(R.id.auto_layout_grid_item_cover);
		holder.frame = (ImageView) convertView
				.findViewById(R.id.auto_layout_grid_item_frame);
		holder.check = (ImageView) convertView
				.findViewById(R.id.auto_layout_grid_item_check);

		final SelectedPicture pic = getItem(position);

		// Material pictures are loaded by file path from the thumbnail folder, and every other
		// mode is loaded by its media id.
		if (pic.getMode() == SelectedPicture.Mode.MATERIAL) {
			int materialId = pic.getMaterialId();
			setMaterialIcon(holder.icon, materialId);
		} else {
			long id = pic.getId();
			setIcon(holder.icon, id);
		}

		// Each branch sets visibility both ways, so a recycled view never keeps the frame, cover
		// or check from the position it showed before.
		if (mCurrentIndex == position) {
			holder.frame.setVisibility(View.VISIBLE);
		} else {
			holder.frame.setVisibility(View.GONE);
		}

		if (pic.inUse()) {
			holder.cover.setVisibility(View.VISIBLE);
			holder.check.setVisibility(View.VISIBLE);
		} else {
			holder.cover.setVisibility(View.GONE);
			holder.check.setVisibility(View.GONE);
		}

		convertView.setTag(pic);
		// The listener is set again on every bind, so a recycled view reports the picture it shows
		// now and not the one it was first built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClicked(pic);
			}
		});
		return convertView;
	}

	/**
	 * アイコン画像を設定する
	 *
	 * @param icon アイコンビュー
	 * @param id メディアID
	 */
	private void setIcon(ImageView icon, long id) {
		// The adapter passes itself as the CantUseBitmapListener, but cantUseBitmap does nothing,
		// so a thumbnail that cannot be used just leaves the placeholder.
		ContentsProviderIdBitmapWorkerTask.loadBitmapAsync(
				mContext, id, icon, mPlaceHolder, mOption, this);
	}


    /**
     * アイコン画像を設定する（素材画像用）
     *
     * @param icon アイコンビュー
     * @param materialid 素材ID
     */
    private void setMaterialIcon(ImageView icon, int materialid) {
        // 隠しフォルダに保存されたテンプレートの素材サムネイル画像のフルパス
        String imgThumbPath = Uri.withAppendedPath(mThumbnailDir,
                String.valueOf(materialid)).getPath();
        // The path is the thumbnail folder with the material id as its last segment; for example,
        // id 12 gives "<folder>/12".
        FilePathBitmapWorkerTask.loadBitmapAsync(
                mContext, imgThumbPath, icon, mPlaceHolder, mOption);
    }

	/**
	 * 現在いる選択位置の取得
	 *
	 * @return 選択位置
	 */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * 現在いる選択位置の設定
	 *
	 * @param index 選択位置
	 */
	public void setCurrentIndex(int index) {
		// Does not call notifyDataSetChanged, so the frame moves only when cells are next bound.
		this.mCurrentIndex = index;
	}

	@Override
	public final void cantUseBitmap(long id) {
		// 何も処理しない
	}

	/**
	 * アダプター上で発生するイベントを通知するリスナー
	 */
	public interface AutoLayoutImagesGridAdapterListener {
		/**
		 * ユーザーがGridViewをクリックしたことを通知する
		 * @param pic 選択された画像を示すSelectedPicture
		 */
		public void onClicked(SelectedPicture pic);
	}

	/**
	 * データをすべて削除する
	 */
	public void deleteAll() {
		// Any exception from clear, for example when the list given to the constructor cannot be
		// changed, is ignored, and the items may then stay in place.
		try {
			this.clear();
		} catch (Exception e) {
		}
	}
}
