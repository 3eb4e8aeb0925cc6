/*
 * Adds an action-bar item whose only content is a submenu built from a menu resource. Taps on that
 * submenu become calls to one registered OnClickMenuListener. Each time the submenu is prepared it
 * is rebuilt, and every item gets this provider as its click listener. onMenuItemClick passes the
 * item id through the private OnClickMenu adapter to mListener, so setClickMenuListener must be
 * called before any item is tapped.
 */
package jp.co.lorvevio.android.magazine.provider;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

import jp.co.lorvevio.android.magazine.R;

public class BrowseMagazineProvider extends ActionProvider implements
		MenuItem.OnMenuItemClickListener {

	private Context mContext;

	private OnClickMenuListener mListener;

	public BrowseMagazineProvider(Context context) {
		super(context);
		mContext = context;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.ActionProvider#onCreateActionView()
	 */
	@Override
	public final View onCreateActionView() {
		// Returning null means there is no custom action view, so the item shows the submenu that
		// hasSubMenu reports.
		return null;
	}

	@Override
	public final boolean hasSubMenu() {
		return true;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.view.ActionProvider#onPrepareSubMenu(android.view.SubMenu)
	 */
	@Override
	public final void onPrepareSubMenu(SubMenu subMenu) {
		// Clearing first stops repeated preparations from piling up duplicate items.
		subMenu.clear();

		// サブメニューとなる項目XMLからインフレ＆追加.
		MenuInflater inflater = new MenuInflater(mContext);
		inflater.inflate(R.menu.browse_magazine_provider_menu, subMenu);

		// リスナーを追加.
		for (int i = 0; i < subMenu.size(); i++) {
			// Every inflated item routes its click back to onMenuItemClick.
			subMenu.getItem(i).setOnMenuItemClickListener(this);
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * android.view.MenuItem.OnMenuItemClickListener#onMenuItemClick(android
	 * .view.MenuItem)
	 */
	@Override
	public final boolean onMenuItemClick(MenuItem item) {
		// スーパークラスの処理はコールしない.

		// サブメニューの処理をオーバーライドして、イベント発行.
		OnClickMenu listener = new OnClickMenu();
		listener.onClickMenu(item.getItemId());
		// Returning true marks the click as handled.
		return true;
	}

	public final void setClickMenuListener(OnClickMenuListener listener) {
		mListener = listener;
	}

	public interface OnClickMenuListener {

		void onClickMenu(int menuId);
	}

	private final class OnClickMenu implements OnClickMenuListener {

		@Override
		public void onClickMenu(int itemId) {
			mListener.onClickMenu(itemId);
		}
	}
}
