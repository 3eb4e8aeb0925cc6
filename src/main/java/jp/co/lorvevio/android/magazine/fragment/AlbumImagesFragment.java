/*
 * Shows one bucket's pictures in a grid. Pictures the host has already selected carry a check and
 * cover, and the current picture carries a frame. newInstance stores the bucket list, the selected
 * list and the current picture; onActivityCreated reads them (getData) and then sets up the grid
 * adapter. The host then changes state through addImage/deleteImage, which edit mCheckList, and
 * showFrameImage/hideFrameImage, which set mFramePic. These calls repaint only the grid cells
 * currently on screen, found by their tag; other cells pick up the state when getView binds them
 * again. The thumbnail loader reports pictures that cannot be used into mCantUseList, and tapping
 * one of those shows a dialog instead of notifying the host.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.ContentsProviderIdBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * The check state (mCheckList) and frame state (mFramePic) are shared between the public methods
 * and the inner adapter, which reads them on every bind.
 */
public class AlbumImagesFragment extends Fragment implements AdapterView.OnItemClickListener {

	//== 定数宣言(static final) ====================================================================

	/** Logger */
	private static final Logger LOGGER = Logger.getLogger(AlbumImagesFragment.class, false);

	/** バケットイメージデータのキー。 */
	public static final String ARG_BUCKET_IMAGES_DATA = "arg_bucket_images_data";

	/** 選択済みのデータのキー。 */
	public static final String ARG_SELECTED_IMAGES_DATA = "arg_seleced_images_data";

	/** 現在のデータのキー。 */
	public static final String ARG_CURRENT_IMAGE_DATA = "arg_current_image_data";

	//== メンバ変数 ================================================================================

	/** 各サムネイル(MaterialOrThumbnail)。 */
	private List<SelectedPicture> mList;

	/** 利用価値のないイメージ配列。 */
	private List<SelectedPicture> mCantUseList;

	/** チェック状況を保持する配列。 */
	private List<SelectedPicture> mCheckList;

	/** 現在、枠を付けている画像。 */
	private SelectedPicture mFramePic;

	/** グリットビュー。 */
	private GridView mGrid;

	/** リスナ。 */
	private OnClickThumbnailListener mListener;

	//== 静的メソッド ==============================================================================


	public static AlbumImagesFragment newInstance(List<SelectedPicture> bucketImages, List<SelectedPicture> selectedImages, SelectedPicture currentImage) {

		// Both lists are cast to ArrayList to be stored as Serializable, so callers must pass
		// ArrayList instances or null. Passing anything else throws ClassCastException here.
		AlbumImagesFragment fragment = new AlbumImagesFragment();
		Bundle b = new Bundle();
		b.putSerializable(ARG_BUCKET_IMAGES_DATA, (ArrayList<SelectedPicture>) bucketImages);
		b.putSerializable(ARG_SELECTED_IMAGES_DATA, (ArrayList<SelectedPicture>) selectedImages);
		b.putSerializable(ARG_CURRENT_IMAGE_DATA, currentImage);
		fragment.setArguments(b);
		return fragment;
	}

	//== フラグメントライフサイクル ================================================================

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the view itself.
		return inflater.inflate(R.layout.fragment_albums_images, container, false);
	}

	/**
	 * The grid must exist before any of the host's add, delete or frame calls, since those read
	 * mGrid and mCheckList.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {

		//前処理。
		super.onActivityCreated(savedInstanceState);

		// getData must come first, because the adapter built in makeLayout reads mList, mCheckList
		// and mFramePic.
		getData();
		makeLayout();
	}

	//== イベントリスナ ============================================================================

	/**
	 * このフラグメントを含む親アクティビティがこの手のイベントに対応するためのリスナー。
	 */
	public interface OnClickThumbnailListener {
		/**
		 * Receives the tapped picture, whose selected date has just been set to the current time
		 * in milliseconds.
		 */
		void onClickThumbnail(SelectedPicture pic);
	}

	//== インターフェース実装 ======================================================================

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		//利用価値のない写真が含まれている場合データ生成をしない。
		if (mCantUseList.contains(mList.get(position))) {
			// The tapped picture was reported as unusable by the thumbnail loader, so the user
			// sees a message instead.
			AppUtil.createInfoDialog(getActivity(), this.getString(R.string.PhotoErrMsg)).show();
			// Returning here means the host is never told about an unusable picture and its date
			// is left unchanged.
			return;
		}

		//選択された写真を取得。
		SelectedPicture pic = mList.get(position);
		//現在時間を設定。
		pic.setSelectedDate(System.currentTimeMillis());

		//コントローラーに通知。
		mListener.onClickThumbnail(pic);
	}

	//== パブリックメソッド ========================================================================

	public final void addImage(SelectedPicture pic) {

		//すでにある場合。
		if (mCheckList.contains(pic)) { return; }

		//リストに追加。
		mCheckList.add(pic);

		//各カラムをチェック状態にする。
		updateColumn(pic);
	}

	/**
	 * Does nothing when the picture is not checked, so no cell is repainted needlessly.
	 */
	public final void deleteImage(SelectedPicture pic) {

		//ない場合。
		if (!mCheckList.contains(pic)) { return; }

		//リストから削除。
		while (mCheckList.contains(pic)) {
			// List.remove drops only the first equal entry, so the loop runs until every copy is
			// gone.
			mCheckList.remove(pic);
		}

		//各カラムをチェック状態にする。
		updateColumn(pic);
	}

	/**
	 * A null pic clears the current frame and leaves mFramePic null.
	 */
	public final void showFrameImage(SelectedPicture pic) {

		//nullの場合は全削除とみなす。

		//まず現在付けてるもの消す。
		if (!CommonUtils.isNull(mFramePic)) {

			//変数をバックアップ。
			SelectedPicture tempPic = mFramePic;

			//一旦削除。
			mFramePic = null;

			//枠を描画しなおす。
			changeFrame(tempPic);
		}

		//画像を追加。
		mFramePic = pic;
		// mFramePic is set before the redraw because dispatchFrame shows the frame only for the
		// picture that equals mFramePic.
		changeFrame(pic);
	}

	/**
	 * Clears any existing frame, then also repaints the given picture's cell with no frame.
	 */
	public final void hideFrameImage(SelectedPicture pic) {

		hideFrameImage();

		mFramePic = null;

		//現在の画像を再描画。
		changeFrame(pic);
	}

	/**
	 * mFramePic is cleared before the redraw; otherwise dispatchFrame would still match the old
	 * picture and keep its frame visible.
	 */
	public final void hideFrameImage() {

		//枠画像を削除。
		if (!CommonUtils.isNull(mFramePic)) {

			//変数をバックアップ。
			SelectedPicture tempPic = mFramePic;

			//一旦削除。
			mFramePic = null;

			//枠を再描画。
			changeFrame(tempPic);
		}
	}

	//== パブリックメソッド(オーバーライド) ========================================================

	@Override
	//Activityと結びつく。Activityが存在しない場合は呼び出されない。
	public void onAttach(Context context) {

		//前処理。
		super.onAttach(context);

		//リスナーと結びつく。
		if (context instanceof OnClickThumbnailListener) {
			// Stored until onDetach, and used by onItemClick for every usable tap.
			mListener = (OnClickThumbnailListener) context;
		} else {
			// Fails as soon as the fragment is attached, rather than on the first tap.
			throw new ClassCastException(context.toString() + " must implement OnClickThumbnailListener");
		}
	}

	/**
	 * After this mListener is null until the next onAttach.
	 */
	@Override
	//Activityとの結びつきを解除する。
	public void onDetach() {

		//前処理。
		super.onDetach();

		//解除する。
		mListener = null;
	}

	//== プライベートメソッド ======================================================================

	private void getData() {

		//バケットイメージリストを取得。
		@SuppressWarnings("unchecked") List<SelectedPicture> temp = (ArrayList<SelectedPicture>) getArguments().getSerializable(ARG_BUCKET_IMAGES_DATA);
		// The adapter is built over this same list object, so mList index i is grid position i.
		mList = temp;

		//選択済みイメージリストを取得。
		@SuppressWarnings("unchecked") List<SelectedPicture> selectedTemp = (ArrayList<SelectedPicture>) getArguments().getSerializable(ARG_SELECTED_IMAGES_DATA);
		List<SelectedPicture> selectedList = selectedTemp;

		// A missing selected list is treated as empty, so mCheckList starts empty.
		if (CommonUtils.isNull(selectedList)) {
			selectedList = new ArrayList<>();
		}

		//現在のイメージを取得。
		mFramePic = (SelectedPicture) getArguments().getSerializable(ARG_CURRENT_IMAGE_DATA);

		//チェック配列を初期化。
		mCheckList = new ArrayList<>();

		// Only non-null, non-MATERIAL pictures that belong to this bucket are kept. Example: for
		// selected [A, M, X], where M is material and X is from another bucket, mCheckList becomes
		// [A].
		for (SelectedPicture pic : selectedList) {

			//画像がNULLの場合。
			if (CommonUtils.isNull(pic)) { continue; }

			//マテリアル画像の場合。
			if (pic.getMode() == SelectedPicture.Mode.MATERIAL) { continue; }

			//現在のLIST内に存在しない場合、スルー。
			if (!mList.contains(pic)) { continue; }

			//追加。
			mCheckList.add(pic);
		}

		//利用不可能なリストを初期化。(初回のみ)
		if (CommonUtils.isNull(mCantUseList)) {
			// mCantUseList is created only when it is null, so entries reported earlier survive
			// another getData run on the same instance.
			mCantUseList = new ArrayList<>();
		}
	}

	/**
	 * Uses the application context for the adapter, so the adapter holds no reference to the
	 * activity.
	 */
	private void makeLayout() {

		//グリットビューを取得。
		mGrid = (GridView) getView().findViewById(R.id.fragment_albums_images_grid);

		//アダプターを生成。
		ImagesGridAdapter adapter = new ImagesGridAdapter(getActivity().getApplicationContext(), 0, mList);

		// Taps on any cell go to onItemClick, where the position indexes mList directly.
		mGrid.setOnItemClickListener(this);
		// Setting the adapter binds the visible cells through getView, which applies the current
		// check and frame state.
		mGrid.setAdapter(adapter);
	}

	/**
	 * 編集枠が更新処理を行うメソッド。
	 * @param pic SelectedPictureモデル
	 */
	private void changeFrame(SelectedPicture pic) {

		//引数のSelectedPictureが保持しているBucketImagesにないときは処理を終了する。
		if (!mList.contains(pic)) { return; }

		//ターゲットのビューを取り出す。
		View target = getTargetView(pic);

		//nullではない場合。
		if (!CommonUtils.isNull(target)) {
			//枠を付ける。
			((ImagesGridAdapter) mGrid.getAdapter()).dispatchFrame(target, pic);
		}
	}

	/**
	 * アルバムイメージズのサムネイルアイコン部分にチェック表示状態を更新するメソッド。<br>
	 * 削除・追加の機能が処理しているが内部に枠のロジックはない。
	 *
	 * @param pic SelectedPictureモデル
	 */
	private void updateColumn(SelectedPicture pic) {

		//ターゲットのビューを取り出す。
		View target = getTargetView(pic);

		//nullではない場合。
		if (!CommonUtils.isNull(target)) {
			//pic更新。
			((ImagesGridAdapter) mGrid.getAdapter()).dispatchCheck(target, pic);
		}
	}

	/**
	 * 表示中の子ビューからタグが一致するビューを探す。
	 * @param pic SelectedPictureモデル
	 * @return 一致するビュー。ない場合はnull
	 */
	private View getTargetView(SelectedPicture pic) {

		// Only attached children are searched. A GridView keeps views only for on-screen cells, so
		// an off-screen picture gives null and is styled later in getView.
		int count = mGrid.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mGrid.getChildAt(i);
			// Each cell's tag is the picture set in getView, so equals on the tag finds the cell
			// showing pic.
			if (pic.equals(child.getTag())) {
				return child;
			}
		}
		// Callers skip the redraw on null.
		return null;
	}

	//== プライベート静的クラス ====================================================================

	private class ImagesGridAdapter extends ArrayAdapter<SelectedPicture> implements ContentsProviderIdBitmapWorkerTask.CantUseBitmapListener {

		/**
		 * Created once in the constructor, from the context passed in.
		 */
		private LayoutInflater mInflater;

		private Context mContext;

		/**
		 * Decode options shared by every thumbnail load.
		 */
		private BitmapFactory.Options mOption;

		/**
		 * Decoded once and reused as the placeholder for every cell.
		 */
		private Bitmap mPlaceHolder;

		private ImagesGridAdapter(Context context, int resource, List<SelectedPicture> objects) {

			super(context, resource, objects);

			mContext = context;

			//layoutのインフレータを取得。
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			//メモリ消費量を抑える設定。
			mOption = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. Example: a 100x100
			// thumbnail takes 20,000 bytes instead of 40,000.
			mOption.inPreferredConfig = Bitmap.Config.RGB_565;

			//プレースホルダーを取得。
			mPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.square_img_gray);
		}

		/**
		 * Views are looked up again on each call, and the cell's tag is set to the picture, not
		 * the holder, so getTargetView can match cells by picture.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			//ViewHolderをぶち込む。
			ViewHolder holder = new ViewHolder();

			//既存のViewを再利用するかしないかの判断。
			if (convertView == null) {
				// The two-argument inflate with a non-null root attaches the layout to the new
				// FrameLayout and returns that FrameLayout. The cell is therefore that wrapper,
				// and findViewById searches inside it.
				convertView = mInflater.inflate(R.layout.album_thumbnail_area, new FrameLayout(getContext()));
			}

			//各アイディを取得。
			holder.icon = (ImageView) convertView.findViewById(R.id.album_thumbnail_area_image);
			// Only the icon field is read afterwards; check, cover and frame are looked up again
			// in the dispatch methods.
			holder.cover = (ImageView) convertView.findViewById(R.id.album_thumbnail_area_cover);
			holder.check = (ImageView) convertView.findViewById(R.id.album_thumbnail_area_check);
			holder.frame = (ImageView) convertView.findViewById(R.id.album_thumbnail_area_frame);

			//detailImageを取得。
			SelectedPicture pic = getItem(position);

			//アイコン(サムネイル)。
			setIcon(holder.icon, pic.getId());

			//チェックロジック。
			dispatchCheck(convertView, pic);

			//枠ロジック。
			dispatchFrame(convertView, pic);

			//タグセット。
			convertView.setTag(pic);

			// A recycled convertView is returned with every view reset for the new picture, so no
			// state from its earlier picture remains.
			return convertView;
		}

		/**
		 * Hides check and cover first, so a recycled cell from a checked picture does not stay
		 * checked.
		 */
		private void dispatchCheck(View convertView, SelectedPicture pic) {

			View check = convertView.findViewById(R.id.album_thumbnail_area_check);

			View cover = convertView.findViewById(R.id.album_thumbnail_area_cover);

			check.setVisibility(View.GONE);

			cover.setVisibility(View.GONE);

			// Shows both views only when the picture is in mCheckList, which addImage and
			// deleteImage keep up to date.
			if (mCheckList.contains(pic)) {
				check.setVisibility(View.VISIBLE);
				cover.setVisibility(View.VISIBLE);
				return;
			}
		}

		/**
		 * Shows the frame only when pic equals mFramePic; a null mFramePic hides it on every cell.
		 */
		private void dispatchFrame(View convertView, SelectedPicture pic) {

			View frame = convertView.findViewById(R.id.album_thumbnail_area_frame);

			if (!CommonUtils.isNull(mFramePic)) {

				if (pic.equals(mFramePic)) {

					frame.setVisibility(View.VISIBLE);

				} else {

					frame.setVisibility(View.GONE);
				}
			} else {

				frame.setVisibility(View.GONE);
			}
		}

		/**
		 * Loads by content ID in the background and passes this adapter so an unusable picture is
		 * reported to cantUseBitmap.
		 */
		private void setIcon(ImageView icon, long id) {

			//データを読み込み。
			ContentsProviderIdBitmapWorkerTask.loadBitmapAsync(mContext, id, icon, mPlaceHolder, mOption, this);
		}

		//ContentsProviderIdBitmapWorkerTask.loadBitmapAsyncの実行時に利用不可の写真が発見された場合
		//リストに登録されるメソッド。
		@Override
		public final void cantUseBitmap(long id) {

			// Every picture in mList whose ID matches is added, so pictures that share an ID are
			// all marked.
			for (SelectedPicture pic : mList) {

				//リストの写真のIDと使用不可のIDが一致した時、利用不可リストに登録。
				if (pic.getId() != id) continue;

				// onItemClick checks this list on each tap, so the marking takes effect on the
				// next tap.
				mCantUseList.add(pic);
			}
		}
	}

	/**
	 * Groups the four image views of one grid cell.
	 */
	public static class ViewHolder {

		/**
		 * Shows the picture's thumbnail, loaded by its ID.
		 */
		public ImageView icon;

		/**
		 * Shown together with check only when the picture is checked.
		 */
		public ImageView cover;

		/**
		 * Visible only for pictures in mCheckList.
		 */
		public ImageView check;

		/**
		 * Visible only for the picture equal to mFramePic.
		 */
		public ImageView frame;
	}
}
