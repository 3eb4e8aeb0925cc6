/*
 * Builds an editing toolbar from the edit_menu layout and turns button clicks into callbacks on
 * four optional listeners. Every constructor calls makeLayout, which inflates the layout and makes
 * this view the click handler of the fixed buttons. onClick maps each button id to an EditMenu or
 * PictureSubMenu value. changeMenu shows one bar per MenuMode, and the spread flag from setSpread
 * changes both what it shows and what the adjust buttons send. showListSubMenu fills a separate
 * list whose item tags carry a list id and index, and clearItems recycles item thumbnails before
 * removing them.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.EditMenuClickRepeatAdapter;
import jp.co.lorvevio.android.magazine.util.ImageUtil;

/**
 * EditMenuView
 */
public class EditMenuView extends FrameLayout implements View.OnClickListener {

    /**
     * OnSwapSubMenuClickListener
     */
    public interface OnSwapSubMenuClickListener {
        /**
         * OnSwapCloseClickListener Callback
         */
        void onSwapCloseClick();
    }

    /**
     * OnPictureSubMenuClickListener
     */
    public interface OnPictureSubMenuClickListener {
        /**
         * @param pictureSubMenu 押下されたサブメニューの種類
         */
        void onPictureSubMenuClick(final PictureSubMenu pictureSubMenu);
    }

    /**
     * OnListSubMenuClickListener
     */
    public interface OnListSubMenuClickListener {
        /**
         * @param id Id
         * @param index 選択された項目の番号
         * @param view サブメニュー毎のView
         */
        void onListSubMenuClick(final int id, final int index, final View view);
    }

    /**
     * EditMenu
     */
    public enum EditMenu {
        /** フィルター */
        Filter,
        /** 画像変更 */
        ChangePic,
        /** 入れ替え */
        Swap,
        /** キャンセル */
        Cancel,
        /** ガイド */
        Guide,
        /** 背景変更 */
        ChangeBack,
        /** 一括配置 */
        Bulk,
        /** 編集終了 */
        Finish
    }

    /**
     * PictureSubMenu
     */
    public enum PictureSubMenu {
        /** 画像拡大 */
        Expand,
        /** 画像縮小 */
        Shrink,
        /** 右回転 */
        Rotate_right,
        /** 左回転 */
        Rotate_left,
        /**
         * Sent by the define button; unlike the four adjust buttons it is never replaced by Spread
         * on a spread page.
         */
        Define,
        /**
         * Sent by the clear button, also unaffected by the spread flag.
         */
        Clear,
        /** 見開きページでの操作 */
        Spread
    }

    /**
     * OnMenuClickListener
     */
    public interface OnMenuClickListener {
        /**
         * @param editMenu EditMenu
         */
        void onMenuClick(final EditMenu editMenu);
    }

    /**
     * OnListSubMenuClickListener
     */
    private class ListSubMenuClickListener implements View.OnClickListener {
        /**
         * Shared by every item added through showListSubMenu; the listener field is read at click
         * time, so a listener set after the items were shown still receives clicks.
         */
        @Override
        public void onClick(final View v) {
            // Both tags are written by showListSubMenu, and unboxing them into the int parameters
            // of the callback requires both to be present.
            final Integer id = (Integer) v.getTag(R.integer.edit_submenu_tag_id);
            final Integer index = (Integer) v.getTag(R.integer.edit_submenu_tag_index);

            // A click with no listener registered is ignored.
            if (!CommonUtils.isNull(mOnListSubMenuClickListener)) {
                mOnListSubMenuClickListener.onListSubMenuClick(id, index, v);
            }
        }
    }

    /**
     * MenuMode
     */
    public enum MenuMode {
        /** 通常モード */
        USUAL,
        /** 画像編集モード */
        PICTURE_EDIT,
        /** 入れ替えモード */
        SWAP
    }

    /*
     * OnMenuClickListener
     */
    private OnMenuClickListener mOnMasterMenuClickListener;

    /*
     * OnListSubMenuClickListener
     */
    private OnListSubMenuClickListener mOnListSubMenuClickListener;

    /*
     * OnPictureSubMenuClickListener
     */
    private OnPictureSubMenuClickListener mOnPictureSubMenuClickListener;

    /*
     * OnSwapSubMenuClickListener
     */
    private OnSwapSubMenuClickListener mOnSwapCloseClickListener;

    /*
     * 見開きフラグ
     */
    private boolean mIsSpreadPage;

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public EditMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Each constructor inflates and wires the layout exactly once, and every other method
        // depends on findViewById finding the views created there.
        makeLayout();
    }

    /**
     * Constructor
     * @param context Context
     */
    public EditMenuView(final Context context) {
        super(context);
        makeLayout();
    }

    /**
     * Constructor
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle int
     */
    public EditMenuView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        makeLayout();
    }

    /**
     * メニューを切り替える.
     * @param menuMode MenuMode
     */
    public final void changeMenu(final MenuMode menuMode) {

        // The variable names do not follow the ids: acqVPicBar holds the swap bar, acqVSouchBar
        // the picture bar and acqVGobackBar the usual bar.
        final View acqVPicBar = findViewById(R.id.edit_menu_swap);
        final View acqVSouchBar = findViewById(R.id.edit_menu_picture);
        final View acqVGobackBar = findViewById(R.id.edit_menu_usual);
        final View acqPictureSubMenu = findViewById(R.id.edit_menu_sub_picture);

        // すべてのメニューを非表示に
        switchListSubmenuVisibility(false);
        // リストの削除
        ((ViewGroup) findViewById(R.id.edit_menu_sub_container)).removeAllViews();
        // Every bar is hidden first so that exactly one is visible after the switch below,
        // whatever the previous mode was.
        acqVPicBar.setVisibility(View.GONE);
        acqVSouchBar.setVisibility(View.GONE);
        acqVGobackBar.setVisibility(View.GONE);
        acqPictureSubMenu.setVisibility(View.GONE);

        // The spread button and icon alpha are reset before mIsSpreadPage is read, so going from a
        // spread page to a normal page leaves no spread state behind; setSpread must be called
        // before changeMenu for a new flag to appear on screen.
        switchIsSpreadVisibility(false);
        setSubMenuAlpha(false);
        // 見開きの場合は特殊なパターン
        if (mIsSpreadPage) {
            switchIsSpreadVisibility(true);
            // The icons are dimmed to alpha 30 here and restored by the reset above.
            setSubMenuAlpha(true);
        }

        // USUAL and SWAP show one bar each, PICTURE_EDIT also shows the picture submenu, and in
        // every mode the list submenu stays hidden and emptied.
        switch (menuMode) {
            case USUAL:
                acqVGobackBar.setVisibility(View.VISIBLE);
                break;
            case PICTURE_EDIT:
                acqVSouchBar.setVisibility(View.VISIBLE);
                acqPictureSubMenu.setVisibility(View.VISIBLE);
                break;
            case SWAP:
                acqVPicBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * showListSubMenu.
     * @param id int
     * @param views View[]
     */
    public final void showListSubMenu(final int id, final View[] views) {
        // 削除
        clearItems();
        // The container is empty at this point because clearItems has already recycled and removed
        // the previous items.
        switchListSubmenuVisibility(true);

        final LinearLayout subContainer = (LinearLayout) findViewById(R.id.edit_menu_sub_container);
        // Every view gets the same id tag and its array position as index; for example, the third
        // view of a list shown with id 5 reports (5, 2, view) when clicked.
        for (int i = 0; i < views.length; i++) {
            final View view = views[i];

            // A new handler is made for each view, but each one forwards to the same listener
            // field.
            view.setOnClickListener(new ListSubMenuClickListener());
            // 項目のタグを生成
            view.setTag(R.integer.edit_submenu_tag_id, id);
            view.setTag(R.integer.edit_submenu_tag_index, i);

            // Each added view must be a ViewGroup holding an ImageView with id thumb, because
            // clearItems casts it that way the next time the list is cleared.
            subContainer.addView(view);
        }
    }

    /**
     * OnMenuClickListener
     * @param onMenuClickListener OnMenuClickListener
     */
    public final void setOnMenuClickListener(final OnMenuClickListener onMenuClickListener) {
        // Null is allowed here and for the other setters, since onClick checks each listener
        // before calling it.
        mOnMasterMenuClickListener = onMenuClickListener;
    }

    /**
     * OnListSubMenuClickListener.
     * @param onListSubMenuClickListener OnListSubMenuClickListener
     */
    public final void setOnListSubMenuClickListener(final OnListSubMenuClickListener onListSubMenuClickListener) {
        mOnListSubMenuClickListener = onListSubMenuClickListener;
    }

    /**
     * OnPictureSubMenuClickListener
     * @param onPictureSubMenuClickListener OnPictureSubMenuClickListener
     */
    public final void setOnPictureSubMenuClickListener(final OnPictureSubMenuClickListener onPictureSubMenuClickListener) {
        mOnPictureSubMenuClickListener = onPictureSubMenuClickListener;
    }

    /**
     * OnSwapSubMenuClickListener
     * @param onSwapSubMenuClickListener OnSwapSubMenuClickListener
     */
    public final void setOnSwapCloseClickListener(final OnSwapSubMenuClickListener onSwapSubMenuClickListener) {
        mOnSwapCloseClickListener = onSwapSubMenuClickListener;
    }

    @Override
    public final void onClick(final View v) {
        // Master-menu buttons send an EditMenu value to mOnMasterMenuClickListener and
        // picture-submenu buttons send a PictureSubMenu value; each call is skipped when its
        // listener is null.
        switch (v.getId()) {
            // フィルター
            case R.id.edit_menu_picture_filter:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.Filter);
                }
                break;
            // 変更
            case R.id.edit_menu_picture_change_pic:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.ChangePic);
                }
                break;
            // キャンセル
            case R.id.edit_menu_usual_cancel:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.Cancel);
                }
                break;
            // ガイド
            case R.id.edit_menu_usual_guide:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.Guide);
                }
                break;
            // リストサブメニュー閉じる
            case R.id.edit_menu_sub_close:
                // Closing hides the list and, through switchListSubmenuVisibility, recycles and
                // removes its items without notifying any listener.
                switchListSubmenuVisibility(false);
                break;
            // 背景変更
            case R.id.edit_menu_usual_back_change:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.ChangeBack);
                }
                break;
            // 編集終了
            case R.id.edit_menu_usual_finish_edit:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.Finish);
                }
                break;
            // 画像編集 入れ替え
            case R.id.edit_menu_picture_swap:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.Swap);
                }
                break;
            // 一括配置
            case R.id.edit_menu_usual_bulk:
                if (!CommonUtils.isNull(mOnMasterMenuClickListener)) {
                    mOnMasterMenuClickListener.onMenuClick(EditMenu.Bulk);
                }
                break;
            case R.id.edit_menu_sub_picture_define:
                if (!CommonUtils.isNull(mOnPictureSubMenuClickListener)) {
                    mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Define);
                }
                break;
            case R.id.edit_menu_sub_picture_clear:
                if (!CommonUtils.isNull(mOnPictureSubMenuClickListener)) {
                    mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Clear);
                }
                break;
            // 画像サイズ拡大
            case R.id.edit_menu_sub_picture_expand:
                // On a spread page all four adjust buttons send Spread instead of their own value,
                // so the receiver cannot tell which of them was pressed.
                if (!CommonUtils.isNull(mOnPictureSubMenuClickListener)) {
                    // 見開きではない場合
                    if (!mIsSpreadPage) {
                        // 画像サイズ拡大
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Expand);
                    } else {
                        // 見開きの場合
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Spread);
                    }
                }
                break;
            // 画像サイズ縮小
            case R.id.edit_menu_sub_picture_shrink:
                if (!CommonUtils.isNull(mOnPictureSubMenuClickListener)) {
                    // 見開きではない場合
                    if (!mIsSpreadPage) {
                        // 画像サイズ縮小
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Shrink);
                    } else {
                        // 見開きの場合
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Spread);
                    }
                }
                break;
            // 画像回転(右)
            case R.id.edit_menu_sub_picture_rotate_right:
                if (!CommonUtils.isNull(mOnPictureSubMenuClickListener)) {
                    // 見開きではない場合
                    if (!mIsSpreadPage) {
                        // 画像回転(右)
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Rotate_right);
                    } else {
                        // 見開きの場合
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Spread);
                    }
                }
                break;
            // 画像回転(左)
            case R.id.edit_menu_sub_picture_rotate_left:
                if (!CommonUtils.isNull(mOnPictureSubMenuClickListener)) {
                    // 見開きではない場合
                    if (!mIsSpreadPage) {
                        // 画像回転(左)
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Rotate_left);
                    } else {
                        // 見開きの場合
                        mOnPictureSubMenuClickListener.onPictureSubMenuClick(PictureSubMenu.Spread);
                    }
                }
                break;
            // Swapクローズ
            case R.id.edit_menu_swap_close:
                // The only button that reaches the swap-close listener.
                if (!CommonUtils.isNull(mOnSwapCloseClickListener)) {
                    mOnSwapCloseClickListener.onSwapCloseClick();
                }
                break;
            // List items never arrive here because showListSubMenu gives them their own click
            // handler.
            default:
                break;
        }
    }

    /*
     * 見開きモードを設定する（特殊処理あり）
     * @param isSpreadPage 見開きならばtrue
     */
    public final void setSpread(final boolean isSpreadPage) {
        // Only stores the flag; the bars, icons and button behaviour follow it from the next
        // changeMenu call or click onward.
        mIsSpreadPage = isSpreadPage;

    }

    /*
     * 見開き判断ボタンの表示／非表示
     */
    public final void switchIsSpreadVisibility(final boolean visible) {
        findViewById(R.id.edit_menu_set_spread).setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * サブメニューの半透明化
     * @param isMakeTransparent 半透明にする場合はtrue
     */
    public final void setSubMenuAlpha(final boolean isMakeTransparent) {
        // Only the four adjust icons are dimmed or restored; the define and clear buttons keep
        // their alpha.
        final ImageView acqPictureSubMenuExpand = (ImageView) findViewById(R.id.edit_menu_sub_picture_expand);
        final ImageView acqPictureSubMenuShrink = (ImageView) findViewById(R.id.edit_menu_sub_picture_shrink);
        final ImageView acqPictureSubMenuRotateRight = (ImageView) findViewById(R.id.edit_menu_sub_picture_rotate_right);
        final ImageView acqPictureSubMenuRotateLeft = (ImageView) findViewById(R.id.edit_menu_sub_picture_rotate_left);

        // 半透明化する場合
        if (isMakeTransparent) {
            // setImageAlpha takes 0 to 255, so 30 gives roughly 12 percent opacity (30 / 255).
            acqPictureSubMenuExpand.setImageAlpha(30);
            acqPictureSubMenuShrink.setImageAlpha(30);
            acqPictureSubMenuRotateRight.setImageAlpha(30);
            acqPictureSubMenuRotateLeft.setImageAlpha(30);
        } else {
            // 255 restores full opacity.
            acqPictureSubMenuExpand.setImageAlpha(255);
            acqPictureSubMenuShrink.setImageAlpha(255);
            acqPictureSubMenuRotateRight.setImageAlpha(255);
            acqPictureSubMenuRotateLeft.setImageAlpha(255);
        }
    }

    /**
     * switchListSubmenuVisibility.
     * @param visible boolean
     */
    public final void switchListSubmenuVisibility(final boolean visible) {
        final View subMenu = findViewById(R.id.edit_menu_sub);

        // Showing does not refill the list; the items must come from showListSubMenu.
        if (visible) {
            subMenu.setVisibility(View.VISIBLE);
        } else {
            // Hiding always empties the list, so the same items cannot be shown again without
            // another showListSubMenu call.
            subMenu.setVisibility(View.GONE);
            clearItems();
        }
    }

    /**
     * getSubMenuVisibility
     * @return サブメニューレイアウトのVisibility
     */
    public final int getSubMenuVisibility() {
        // Callers can compare the result with View.VISIBLE to tell whether the list submenu is
        // open.
        return findViewById(R.id.edit_menu_sub).getVisibility();
    }

    /**
     * makeLayout.
     */
    private void makeLayout() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final FrameLayout frameLayout = new FrameLayout(getContext());
        // inflate with a non-null root attaches the content to that root and returns the root, so
        // this view holds an extra FrameLayout that wraps the edit_menu content.
        addView(inflater.inflate(R.layout.edit_menu, frameLayout));

        // These ten fixed buttons, plus the six below, all route their clicks to onClick.
        findViewById(R.id.edit_menu_picture_filter).setOnClickListener(this);
        findViewById(R.id.edit_menu_picture_change_pic).setOnClickListener(this);
        findViewById(R.id.edit_menu_usual_cancel).setOnClickListener(this);
        findViewById(R.id.edit_menu_usual_guide).setOnClickListener(this);
        findViewById(R.id.edit_menu_usual_back_change).setOnClickListener(this);
        findViewById(R.id.edit_menu_usual_finish_edit).setOnClickListener(this);
        findViewById(R.id.edit_menu_picture_swap).setOnClickListener(this);
        findViewById(R.id.edit_menu_usual_bulk).setOnClickListener(this);
        findViewById(R.id.edit_menu_sub_close).setOnClickListener(this);
        findViewById(R.id.edit_menu_swap_close).setOnClickListener(this);

        // 画像拡大ボタン
        final ImageView acqPictureSubMenuExpand = (ImageView) findViewById(R.id.edit_menu_sub_picture_expand);
        // 画像縮小ボタン
        final ImageView acqPictureSubMenuShrink = (ImageView) findViewById(R.id.edit_menu_sub_picture_shrink);
        // 画像回転(右)ボタン
        final ImageView acqPictureSubMenuRotateRight = (ImageView) findViewById(R.id.edit_menu_sub_picture_rotate_right);
        // 画像回転(左)ボタン
        final ImageView acqPictureSubMenuRotateLeft = (ImageView) findViewById(R.id.edit_menu_sub_picture_rotate_left);

        // Define and clear get plain click handling.
        findViewById(R.id.edit_menu_sub_picture_define).setOnClickListener(this);
        findViewById(R.id.edit_menu_sub_picture_clear).setOnClickListener(this);
        acqPictureSubMenuExpand.setOnClickListener(this);
        acqPictureSubMenuShrink.setOnClickListener(this);
        acqPictureSubMenuRotateRight.setOnClickListener(this);
        acqPictureSubMenuRotateLeft.setOnClickListener(this);

        // bless is applied only to the four adjust buttons, the same ones that setSubMenuAlpha
        // dims, after their click listeners are attached.
        EditMenuClickRepeatAdapter.bless(acqPictureSubMenuExpand);
        EditMenuClickRepeatAdapter.bless(acqPictureSubMenuShrink);
        EditMenuClickRepeatAdapter.bless(acqPictureSubMenuRotateRight);
        EditMenuClickRepeatAdapter.bless(acqPictureSubMenuRotateLeft);
    }

    /**
     * clearItems.
     */
    private void clearItems() {
        final LinearLayout subContainer = (LinearLayout) findViewById(R.id.edit_menu_sub_container);
        // Every child is cast to ViewGroup, and its bitmap is passed to ImageUtil.recycleBitmap
        // only when the thumb drawable is a BitmapDrawable.
        for (int i = 0; i < subContainer.getChildCount(); i++) {
            final ViewGroup subMenuView = (ViewGroup) subContainer.getChildAt(i);

            final ImageView thumb = (ImageView) subMenuView.findViewById(R.id.thumb);
            final Drawable drawable = thumb.getDrawable();

            if (!CommonUtils.isNull(drawable) && drawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                ImageUtil.recycleBitmap(bitmap);
            }
            // The drawable is detached so the ImageView stops referencing the recycled bitmap.
            thumb.setImageDrawable(null);
        }

        // Removal comes after the loop so child indices stay fixed while iterating.
        subContainer.removeAllViews();
    }
}
