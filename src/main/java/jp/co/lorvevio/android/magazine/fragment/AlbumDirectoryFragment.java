/*
 * Shows the album buckets passed in by the host as a ListView. A header row leads to the material
 * menu, and an optional footer row leads to "other albums". newInstance packs the buckets, the
 * client and content IDs and the footer flag into the arguments. onActivityCreated then reads them
 * back (getData) before building the list (makeLayout). The header takes one of two layouts,
 * depending on whether a ClientContent record exists for the two IDs. Every tap goes to the host
 * activity, which onAttach requires to implement OnClickDirectoryListener.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.LinkedHashMap;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.ClientContentDao;
import jp.co.lorvevio.android.magazine.fragment.adapter.MyAlbumDirectoryListAdapter;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.task.worker.UrlBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.vo.Bucket;
import jp.co.lorvevio.android.magazine.vo.ClientContent;

/**
 * Rows are positioned with the header first, then one row per bucket in map order, then the
 * optional footer.
 */
public class AlbumDirectoryFragment extends Fragment implements AdapterView.OnItemClickListener {

	//== 定数宣言(static final) ====================================================================

	/** バンドル用　バケットデータを表すキー。 */
	private static final String ARG_BUCKET_DATA = "arg_bucket_data";

	/** バンドル用　「その他のアルバム」を表示するかのフラグを表すキー。 */
	private static final String ARG_SHOW_OTHER_ALBUMS = "arg_show_other_albums";

	/** バンドル用　クライアントIDを表すキー。 */
	private static final String ARG_CLT_ID = "arg_clt_id";

	/** バンドル用　コンテンツIDを表すキー。 */
	private static final String ARG_CONTENT_ID = "arg_content_id";

	//== メンバ変数 ================================================================================

	/** バケットコレクション。 */
	private LinkedHashMap<String, Bucket> mBuckets;

	/** バケット全てのKey。 */
	private String[] mIds;

	/** 「その他のアルバム」を表示するかのフラグ。 */
	private boolean mShowOtherAlbums;

	/** クライアントID。フォトキャンペーンの時に使用する。 */
	private int mCltId;

	/** コンテンツID。フォトキャンペーンの時に使用する。 */
	private int mContentId;

	/** リスナ。 */
	private OnClickDirectoryListener mListener;

	//== 静的メソッド ==============================================================================

	public static AlbumDirectoryFragment newInstance(LinkedHashMap<String, Bucket> buckets, int cltId, int contentId, boolean showOtherAlbums) {

		// Everything is stored in the arguments Bundle so that getData can read it again when the
		// system recreates the fragment. The map goes in as a Serializable.
		AlbumDirectoryFragment fragment = new AlbumDirectoryFragment();
		Bundle b = new Bundle();
		b.putSerializable(ARG_BUCKET_DATA, buckets);
		b.putInt(ARG_CLT_ID, cltId);
		b.putInt(ARG_CONTENT_ID, contentId);
		b.putBoolean(ARG_SHOW_OTHER_ALBUMS, showOtherAlbums);
		fragment.setArguments(b);
		return fragment;
	}

	//== フラグメントライフサイクル ================================================================

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.match_listview, container, false);
	}

	/**
	 * By this point onCreateView has run, so getView() inside makeLayout returns the inflated list
	 * layout.
	 */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {

		//前処理。
		super.onActivityCreated(savedInstanceState);

		// getData must run before makeLayout. makeLayout reads mBuckets and mShowOtherAlbums, and
		// getClientContent reads mCltId and mContentId.
		getData();
		makeLayout();
	}

	//== イベントリスナ ============================================================================

	/**
	 * このフラグメントを含む親アクティビティがこの手のイベントに対応するためのリスナー。
	 */
	public interface OnClickDirectoryListener {

		/**
		 * Receives the bucket of the tapped data row, after the header offset has been removed.
		 */
		void onClickDirectory(Bucket bucket);

		/**
		 * Fired by the footer row, which exists only when the show-other-albums flag is true.
		 */
		void onClickOtherGallery();

		/**
		 * Fired by the header row, whichever of the two header layouts is shown.
		 */
		void onClickMaterial();

		/**
		 * getClientContent sends a failed DAO lookup here and goes on with the default header
		 * instead of aborting.
		 */
		void onClickDirectoryErrTracking(Throwable throwable);
	}

	//== インターフェース実装 ======================================================================

	@Override
	//リストビューをクリックした時に呼び出す。
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		//ヘッダ分を差し引いたバケットを通知する。
		mListener.onClickDirectory(mBuckets.get(mIds[position - 1]));
	}

	//== パブリックメソッド(オーバーライド) ========================================================

	@Override
	//Activityと結びつく。Activityが存在しない場合は呼び出されない。
	public void onAttach(Context context) {

		//前処理。
		super.onAttach(context);

		//リスナーと結びつく。
		if (context instanceof OnClickDirectoryListener) {
			// The host activity is kept as the listener until onDetach, and every click handler
			// calls through it.
			mListener = (OnClickDirectoryListener) context;
		} else {
			// Fails as soon as the fragment is attached, rather than on the first tap.
			throw new ClassCastException(context.toString() + " must implement OnClickDirectoryListener");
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

		//バケットを取得。
		@SuppressWarnings("unchecked") LinkedHashMap<String, Bucket> temp = (LinkedHashMap<String, Bucket>) getArguments().getSerializable(ARG_BUCKET_DATA);
		// mIds is then built from the key set in the map's insertion order, so onItemClick can
		// turn a row index back into a key.
		mBuckets = temp;

		//キーを取得。
		mIds = mBuckets.keySet().toArray(new String[mBuckets.size()]);

		//「その他のアルバム」を表示するかのフラグ。
		mShowOtherAlbums = getArguments().getBoolean(ARG_SHOW_OTHER_ALBUMS, false);

		//クライアントID。
		mCltId = getArguments().getInt(ARG_CLT_ID, 0);

		//コンテンツID。
		mContentId = getArguments().getInt(ARG_CONTENT_ID, 0);
	}

	/**
	 * Needs getActivity() and getView(), so it can only run once the fragment is attached and its
	 * view is inflated.
	 */
	private void makeLayout() {

		//レイアウト用のインフレータを取得。
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//listViewをFindViewById。
		ListView listView = (ListView) getView().findViewById(R.id.match_listview_list);

		// The header and footer are added before setAdapter, because ListView on older API levels
		// rejects addHeaderView after an adapter is set.
		folderAdd(inflater, listView);

		//リストにアダプタをセット。
		listView.setAdapter(new MyAlbumDirectoryListAdapter(getActivity(), 0, mBuckets));

		// Only the bucket rows rely on this listener; the header and footer each carry their own
		// click listener.
		listView.setOnItemClickListener(this);
	}

	//フォルダ追加処理。
	private void folderAdd(LayoutInflater inflater, ListView listView) {

		//ヘッダとしてマテリアルを表すリストを追加。
		View v = getMaterialMenuView();
		// The header view's own listener handles its taps, so the tap reaches onClickMaterial
		// rather than onItemClick.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onClickMaterial();
			}
		});
		// The header takes position 0, which is why onItemClick reads mIds[position - 1]. Example:
		// the first bucket row has position 1 and maps to mIds[0].
		listView.addHeaderView(v);

		// When the flag is false, no footer is added and the list ends at the last bucket.
		if (mShowOtherAlbums) {

			//レイアウトを読み込む。
			View other = inflater.inflate(R.layout.fragment_albums_list_item, new FrameLayout(getContext()));

			//「その他のアルバム」テキスト部分。
			TextView t = (TextView) other.findViewById(R.id.fragment_albums_list_item_label);
			// The footer reuses the album row layout with a fixed label instead of a bucket name.
			t.setText(getActivity().getString(R.string.S3223));

			//「写真枚数」テキスト部分。
			TextView t2 = (TextView) other.findViewById(R.id.fragment_albums_list_item_photo_count);
			// The photo count is hidden because this row stands for no single bucket.
			t2.setVisibility(View.GONE);

			//サムネイル。
			ImageView thumbnail = (ImageView) other.findViewById(R.id.fragment_albums_list_item_thumbnail);
			// A fixed drawable is shown instead of a thumbnail loaded from a bucket.
			thumbnail.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.myalbum_other));

			//クリックイベント。
			other.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//リスナに通知する。
					mListener.onClickOtherGallery();
				}
			});
			// Placed after the last bucket row, so it never shifts the bucket indices.
			listView.addFooterView(other);
		}
	}

	/**
	 * マテリアルメニューのViewを取得する。
	 * クライアントコンテンツがないときは通常のメニューを返し、
	 * あるときは、メニュー名やメニュー画像を変更して返す。
	 */
	private View getMaterialMenuView() {

		//クライアントコンテンツ。
		ClientContent cc = getClientContent();

		//マテリアルメニューのレイアウト。
		if (CommonUtils.isNull(cc)) {
			// Reached both when no record exists and when the lookup threw, since getClientContent
			// returns null in both cases.
			return getDefaultMaterialView();
		} else {
			// A record exists, so the header uses the campaign layout built from that record's
			// title and image URL.
			return getCampaignMaterialView(cc);
		}
	}

	/**
	 * 通常のマテリアルメニューのViewを取得する。
	 * @return 通常のマテリアルメニューView
	 */
	private View getDefaultMaterialView() {

		//レイアウト用のインフレータを取得。
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//取り出したビューを代入するテンプレート。
		View material = inflater.inflate(R.layout.fragment_albums_list_item, new FrameLayout(getContext()));

		//「マテリアル」のラベル表示。
		TextView t = (TextView) material.findViewById(R.id.fragment_albums_list_item_label);
		// The label comes from the fixed string resource S3225.
		t.setText(getActivity().getString(R.string.S3225));

		//「写真枚数」部分は非表示にする。
		TextView t2 = (TextView) material.findViewById(R.id.fragment_albums_list_item_photo_count);
		// The photo count is hidden, just as for the "other albums" footer.
		t2.setVisibility(View.GONE);

		//マテリアルのアイコン画像設定。
		ImageView imageView = (ImageView) material.findViewById(R.id.fragment_albums_list_item_thumbnail);
		// The icon is a bundled drawable, so nothing loads asynchronously here.
		imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.myalbum_material));

		// Because inflate was given a non-null root, it returned the new FrameLayout that wraps
		// the inflated row, and that wrapper becomes the header view.
		return material;
	}

	/**
	 * キャンペーン中のマテリアルメニューのViewを取得する。
	 * @param cc ClientContent
	 * @return キャンペーン中のマテリアルメニューView
	 */
	private View getCampaignMaterialView(ClientContent cc) {

		//レイアウト用のインフレータを取得。
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//取り出したビューを代入するテンプレート。
		View material = inflater.inflate(R.layout.campaign_album_menu, new FrameLayout(getContext()));

		//「マテリアル」のラベル。メニュータイトルを埋め込む。
		TextView t = (TextView) material.findViewById(R.id.campaign_album_menu_title);
		// The record's menu title is inserted into the format string S3226.
		t.setText(getActivity().getString(R.string.S3226, cc.getMenuTitle()));

		//マテリアルのアイコン画像設定。
		ImageView imageView = (ImageView) material.findViewById(R.id.campaign_album_menu_icon);
		// The icon at the record's URL is loaded in the background, and the product_type_holder
		// placeholder shows until it arrives.
		UrlBitmapWorkerTask.loadBitmapAsync(getContext(), cc.getMenuImgUrl(), imageView, BitmapFactory.decodeResource(getResources(), R.drawable.product_type_holder), null);

		// As in the default case, the returned view is the FrameLayout wrapper from inflate.
		return material;
	}

	/**
	 * マテリアルメニューのDBにあるレコードを取得する。
	 * @return ClientContent
	 */
	private ClientContent getClientContent() {

		//エラーの場合はnullを返す。
		ClientContent cc = null;

		// The lookup uses the IDs read in getData, so it must run after getData. It reports
		// through mListener, so the fragment must still be attached.
		try {
			//クライアントコンテンツDAOを取得。
			ClientContentDao dao = ClientContentDao.getWritable(getContext());

			//クライアントコンテンツを取得。
			cc = dao.getClientContentById(mCltId, mContentId);

		} catch (AppException e) {
			//エラーでも続行する。
			mListener.onClickDirectoryErrTracking(e);
		}

		// The result is null when the lookup threw an AppException, and whatever the DAO returned
		// otherwise.
		return cc;
	}
}
