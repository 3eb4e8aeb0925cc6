/*
 * Shows material thumbnails in a grid, marking the materials that are already selected with a
 * check and a cover, and the one currently in the frame with an outline. Initial state comes from
 * the arguments. Selected pictures in MATERIAL mode become IDs in mCheckList, and a missing frame
 * ID becomes Integer.MAX_VALUE, the NO_FRAME marker. The host then calls addImage, deleteImage,
 * showFrameImage and hideFrameImage. Each updates the field and redraws only the matching visible
 * cell, located by its tag; cells scrolled into view later get the current state in getView.
 * Tapping a cell reports its material to the host listener.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.Material;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 素材画像一覧Fragment
 */
public class MaterialImagesFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** ロガー */
    private static final Logger LOGGER = Logger.getLogger(AlbumImagesFragment.class, false);

    /** 素材画像一覧 */
    public static final String ARG_MATERIALS_DATA = "arg_materials_data";

    /** 現在選択されてる写真画像一覧 */
    public static final String ARG_SELECTED_IMAGES_DATA = "arg_seleced_images_data";

    /** 現在枠に表示されてる画像Id */
    public static final String ARG_CURRENT_IMAGE_DATA = "arg_current_image_data";

    /** 未指定値 */
    private static final int NO_FRAME = Integer.MAX_VALUE;

    /** 素材画像一覧 */
    private List<Material> mList;

    /** チェック画像IDリスト チェック有りのみ保持 */
    private List<Integer> mCheckList;

    /** GridView */
    private GridView mGrid;

    /** 現在枠に表示されてる画像ID */
    private int mFramePicId;

    /** リスナ */
    private OnClickMaterialListener mListener;

    /**
     * 素材画像一覧リスナ
     */
    public interface OnClickMaterialListener {
        /**
         * 素材画像選択イベント
         * @param mat 素材画像
         */
        void onClickMaterial(Material mat);
    }

    /**
     * コンストラクタ
     */
    public MaterialImagesFragment() {
        // 処理なし
    }

    /**
     * ファクトリメソッド
     * @param materialList 素材画像一覧
     * @param selectedList 選択済写真情報リスト
     * @param frameImageId 現在枠に表示されてる画像ID
     * @return クラス
     */
    public static MaterialImagesFragment newInstance(List<Material> materialList, List<SelectedPicture> selectedList, Integer frameImageId) {
        MaterialImagesFragment fragment = new MaterialImagesFragment();
        Bundle args = new Bundle();
        // Both lists are cast to ArrayList before being stored, so callers must pass ArrayList
        // instances or null.
        args.putSerializable(ARG_MATERIALS_DATA, (ArrayList<?>) materialList);
        args.putSerializable(ARG_SELECTED_IMAGES_DATA, (ArrayList<?>) selectedList);
        // IDが無い場合は、未指定値とする
        args.putInt(ARG_CURRENT_IMAGE_DATA, CommonUtils.isNull(frameImageId) ? Integer.MAX_VALUE : frameImageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums_images, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // データ取得
        getData();
        // レイアウト生成
        makeLayout();
    }

    /**
     * データ取得
     */
    @SuppressWarnings("unchecked")
    private void getData() {

        // mList is not null-checked, and makeLayout calls isEmpty on it, so the materials argument
        // must be present.
        mList = (ArrayList<Material>) getArguments().getSerializable(ARG_MATERIALS_DATA);

        // 選択済写真情報リスト
        List<SelectedPicture> selectedList =
                (ArrayList<SelectedPicture>) getArguments().getSerializable(ARG_SELECTED_IMAGES_DATA);
        // selectedListがnullだった場合は空リストを設定
        selectedList = CommonUtils.isNull(selectedList) ? new ArrayList<SelectedPicture>() : selectedList;

        // Defaults to NO_FRAME when the key is absent.
        mFramePicId = getArguments().getInt(ARG_CURRENT_IMAGE_DATA, NO_FRAME);

        mCheckList = new ArrayList<Integer>();
        // An ID is kept only when a selected material also appears in mList. For example, selected
        // material 7 with mList holding 3 and 7 gives [7]; two selected pictures both using 7 give
        // [7, 7].
        for (SelectedPicture picture : selectedList) {
            // 素材以外の場合
            if (CommonUtils.isNull(picture)
                    || picture.getMode() != SelectedPicture.Mode.MATERIAL) {
                continue;
            }

            // チェックありのIDのみを保持する
            for (Material material : mList) {
                if (material.getMaterialId() == picture.getMaterialId()) {
                    mCheckList.add(material.getMaterialId());
                }
            }
        }
    }

    /**
     * レイアウト生成
     */
    private void makeLayout() {
        // 0件の場合
        if (mList.isEmpty()) {
            // NoData 表示
            getView().findViewById(R.id.fragment_albums_images_nodata).setVisibility(View.VISIBLE);
            // GridView 非表示
            getView().findViewById(R.id.fragment_albums_images_grid).setVisibility(View.GONE);
            // With no materials, mGrid stays null, so getTargetView returns null and later add,
            // delete and frame calls only change the fields.
            return;
        }
        mGrid = (GridView) getView().findViewById(R.id.fragment_albums_images_grid);
        // Resource 0 is never used, because the adapter's getView inflates its own layout.
        MaterialsGridAdapter gridAdapter = new MaterialsGridAdapter(getActivity().getApplicationContext(), 0, mList);
        mGrid.setOnItemClickListener(this);
        mGrid.setAdapter(gridAdapter);
    }

    /**
     * 写真追加
     * @param pic 写真情報
     */
    public final void addImage(SelectedPicture pic) {
        if (pic.getMode() != SelectedPicture.Mode.MATERIAL) {
            // 素材ではない場合
            return;
        }

        // IDを指定してチェックを入れる
        int templateId = pic.getMaterialId();
        // Prevents adding the same ID twice through this path.
        if (mCheckList.contains(pic.getMaterialId())) {
            return;
        }

        mCheckList.add(templateId);

        // 表示してるグリッドも更新
        updateColumn(templateId);
    }

    /**
     * 写真削除
     * @param pic 写真情報
     */
    public final void deleteImage(SelectedPicture pic) {
        if (pic.getMode() != SelectedPicture.Mode.MATERIAL) {
            // 素材ではない場合
            return;
        }

        // IDを指定してチェックを外す
        int templateId = pic.getMaterialId();

        // Removes every occurrence, which also clears duplicates created in getData. indexOf plus
        // remove(int) is used because passing an int to remove would remove by position, not by
        // value.
        while (mCheckList.contains(templateId)) {
            // チェックが外れたIDなので、削除する
            int index = mCheckList.indexOf(templateId);
            mCheckList.remove(index);
        }

        // 表示してるグリッドも更新
        updateColumn(templateId);
    }

    /**
     * 写真枠にフレームを付ける
     * @param picture 選択画像
     */
    public final void showFrameImage(SelectedPicture picture) {
        // 前回指定されていて、フレームを表示していたら
        if (mFramePicId != NO_FRAME) {
            // 前回指定された要素のフレームを消す
            int oldFramePicId = mFramePicId;
            // The field is cleared before the old cell is redrawn, so dispatchFrame sees that cell
            // as unframed.
            mFramePicId = NO_FRAME;
            changeFrame(oldFramePicId);
        }

        // 指定IDのフレームを付ける
        if (picture.getMode() == SelectedPicture.Mode.MATERIAL) {
            // The field is set before redrawing so dispatchFrame shows the frame. A non-material
            // picture leaves nothing framed after the old frame is cleared.
            mFramePicId = picture.getMaterialId();
            changeFrame(picture.getMaterialId());
        }
    }

    /**
     * 写真枠にフレームを消す
     * @param pic 写真情報
     */
    public final void hideFrameImage(SelectedPicture pic) {
        // 前回指定された要素のフレームを消す
        hideFrameImage();

        // 指定IDのフレームを消す
        if (pic.getMode() == SelectedPicture.Mode.MATERIAL) {
            // hideFrameImage() has already reset the field. This step also redraws the given
            // material's cell without a frame, even if that cell was not the framed one.
            mFramePicId = NO_FRAME;
            changeFrame(pic.getMaterialId());
        }
    }

    /**
     * 写真枠にフレームを消す
     */
    public final void hideFrameImage() {
        // 前回指定されていて、フレームを表示していたら
        if (mFramePicId != NO_FRAME) {
            // 前回指定された要素のフレームを消す
            int oldFramePicId = mFramePicId;
            mFramePicId = NO_FRAME;
            // Only the cell that held the frame needs redrawing, because dispatchFrame affects one
            // cell at a time.
            changeFrame(oldFramePicId);
        }
    }

    /**
     * 写真枠のフレームを変更する
     * @param templateId 写真枠のID
     */
    private void changeFrame(int templateId) {
        // 表示してるグリッドからViewを特定する
        View target = getTargetView(templateId);
        // A cell that is not on screen is skipped; getView applies the current frame state when it
        // scrolls into view.
        if (CommonUtils.isNull(target)) {
            return;
        }

        // 写真枠のフレームを設定
        ((MaterialsGridAdapter) mGrid.getAdapter()).dispatchFrame(target, templateId);
    }

    /**
     * 表示を更新する
     * @param materialId 素材ID
     */
    private void updateColumn(int materialId) {
        // 表示してるグリッドからViewを特定する
        View target = getTargetView(materialId);
        // As with changeFrame, off-screen cells are left for getView to update.
        if (CommonUtils.isNull(target)) {
            return;
        }

        // チェック、カバーを設定
        ((MaterialsGridAdapter) mGrid.getAdapter()).dispatchCheck(target, materialId);
    }

    /**
     * 表示されている要素のViewを特定する
     * 対象になっていなければ null
     * @param materialId 素材ID
     * @return Viewを返す
     */
    private View getTargetView(int materialId) {
        if (CommonUtils.isNull(mGrid)) {
            return null;
        }
        // Only visible children are scanned, because GridView recycles views and holds children
        // only for the cells on screen.
        int childNum = mGrid.getChildCount();
        for (int i = 0; i < childNum; i++) {
            View child = mGrid.getChildAt(i);

            // Every child is tagged with its Material in getView, which is what makes this lookup
            // by ID work.
            if (materialId == ((Material) child.getTag()).getMaterialId()) {
                return child;
            }
        }

        return null;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mList directly, because the adapter was built from the same list.
        Material material = mList.get(position);
        mListener.onClickMaterial(material);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the click interface or attaching fails at once.
        if (context instanceof OnClickMaterialListener) {
            mListener = (OnClickMaterialListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnClickMaterialListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so onItemClick relies on clicks arriving only while the fragment is
        // attached.
        mListener = null;
    }

    /**
     * Gridアダプタ
     */
    private class MaterialsGridAdapter extends ArrayAdapter<Material> {
        /** コンテキスト */
        private Context mContext;

        /** Layoutインフレータ */
        private LayoutInflater mInflater;

        /** バッファ画像 (画像サイズ縮小用設定) */
        private BitmapFactory.Options mOption;

        /** 素材画像サムネイル保存場所 */
        private Uri mThumbnailDir;

        /** Placeholder */
        private Bitmap mPlaceHolder;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param resource リソースID
         * @param list リスト
         */
        public MaterialsGridAdapter(Context context, int resource, List<Material> list) {
            // The decode options, thumbnail directory and placeholder bitmap are created once here
            // and shared by every setIcon call. RGB_565 stores 2 bytes per pixel instead of the 4
            // used by ARGB_8888, halving thumbnail memory.
            super(context, resource, list);
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // 画像サイズ縮小用
            mOption = new BitmapFactory.Options();
            // フォーマットをRGB_565に
            mOption.inPreferredConfig = Bitmap.Config.RGB_565;
            // 素材画像サムネイル保存場所取得
            mThumbnailDir = AppUtil.getSaveMaterialThumbnailDirPath(mContext);
            // Placeholder
            mPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.square_img_gray);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is filled on every call and never stored, because the view's tag holds
            // the Material. Child views are therefore looked up each time.
            ViewHolder viewHolder = new ViewHolder();
            View view = null;
            // convertViewがnullの場合のみ対応
            if (convertView == null) {
                FrameLayout frame = new FrameLayout(getContext());
                // Inflating into a new FrameLayout with attachToRoot defaulting to true returns
                // that FrameLayout as the cell view.
                view = mInflater.inflate(R.layout.album_thumbnail_area, frame);
            } else {
                // A recycled cell still shows the previous position's state, so the icon, check
                // and frame are all reapplied below.
                view = convertView;
            }
            // 画像
            viewHolder.icon = (ImageView) view.findViewById(R.id.album_thumbnail_area_image);
            // カバー
            viewHolder.cover = (ImageView) view.findViewById(R.id.album_thumbnail_area_cover);
            // チェック
            viewHolder.check = (ImageView) view.findViewById(R.id.album_thumbnail_area_check);
            // フレーム
            viewHolder.frame = (ImageView) view.findViewById(R.id.album_thumbnail_area_frame);

            // GridViewに表示させる要素を取得
            Material material = getItem(position);
            // アイコン（素材画像）設定
            setIcon(viewHolder.icon, material.getMaterialId());
            // チェック状態を設定
            dispatchCheck(view, material.getMaterialId());
            // フレーム枠を設定
            dispatchFrame(view, material.getMaterialId());

            // The tag is set last, and getTargetView reads it to match a visible cell to a
            // material ID.
            view.setTag(material);
            return view;
        }

        /**
         * チェック、カバーを設定
         * @param view View
         * @param materialId 素材ID
         */
        private void dispatchCheck(View view, int materialId) {
            // チェック
            View check = view.findViewById(R.id.album_thumbnail_area_check);
            // カバー
            View cover = view.findViewById(R.id.album_thumbnail_area_cover);

            // Both views are hidden first and shown only for checked IDs, so a recycled cell never
            // keeps an old check.
            check.setVisibility(View.GONE);
            cover.setVisibility(View.GONE);
            if (mCheckList.contains(materialId)) {
                check.setVisibility(View.VISIBLE);
                cover.setVisibility(View.VISIBLE);
            }
        }

        /**
         * フレーム枠を設定
         * @param view View
         * @param materialId 素材ID
         */
        private void dispatchFrame(View view, int materialId) {
            // フレーム(外側の枠部分)
            View frame = view.findViewById(R.id.album_thumbnail_area_frame);

            // The NO_FRAME test means that when nothing is framed, a material whose ID happens to
            // equal Integer.MAX_VALUE is not outlined.
            if (mFramePicId != NO_FRAME && mFramePicId == materialId) {
                // 枠に設定されてる場合
                frame.setVisibility(View.VISIBLE);
            } else {
                frame.setVisibility(View.GONE);
            }
        }

        /**
         * アイコン（素材画像）設定
         * @param view View
         * @param materialId 素材ID
         */
        private void setIcon(ImageView view, int materialId) {
            //アイコン画像(素材画像)設定
            Uri dir = Uri.withAppendedPath(mThumbnailDir, String.valueOf(materialId));
            // The thumbnail path is the directory plus the material ID; for example, ID 12 loads
            // the file named 12 there. The placeholder shows until the background load completes.
            FilePathBitmapWorkerTask.loadBitmapAsync(mContext, dir.getPath(), view, mPlaceHolder, mOption);
        }
    }

    /**
     * ViewHolder
     */
    public static class ViewHolder {
        /** 画像 */
        public ImageView icon;

        /** チェック */
        public ImageView check;

        /** カバー */
        public ImageView cover;

        /** フレーム */
        public ImageView frame;
    }
}
