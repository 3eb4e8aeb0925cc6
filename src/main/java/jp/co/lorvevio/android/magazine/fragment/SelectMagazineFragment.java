/*
 * Shows the user's magazines as a paged grid of nine per page, with a sample entry always appended
 * last, and lets the user open, rename, copy, delete and re-sort them. createViewPager loads the
 * list in the stored sort order, builds a new adapter and sets the page indicator. The adapter
 * reports taps as positions within a page, and mNowPage turns them into list indexes. Rename, copy
 * and delete go through a dialog and then an AsyncTask, and each task's onPostExecute rebuilds the
 * pager. The host activity, bound in onAttach, receives every selection, tracking event and error.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.SelectMagazineActivity;
import jp.co.lorvevio.android.magazine.adapter.SelectMagazinePagerAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.MagazineInfo;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalMagazineException;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.view.ViewPagerIndicator;
import jp.co.lorvevio.android.magazine.vo.BrowseMagazineInfo;

/**
 * 選択トップフラグメント
 *
 */
public class SelectMagazineFragment extends Fragment implements ViewPager.OnPageChangeListener,
		SelectMagazinePagerAdapter.OnReturnPositionListener {

	// 1ページのマガジン数
	private static final int MAG_COUNT = 9;
	// 現在のページ
	private int mNowPage = 0;
	// ViewPagerIndicator
	private ViewPagerIndicator mIndicator;
	// フラグメントリスナー
	private SelectMagazineFragmentListener mListener;
	// マガジンリスト
	private ArrayList<BrowseMagazineInfo> mList = null;

	/**
	 * SelectMagazineFragmentListenerインターフェース
	 * 
	 */
	public interface SelectMagazineFragmentListener {

		/**
		 * マガジン選択時
		 *
		 * @param info BrowseMagazineInfo
		 */
		void onSelectedMagazine(BrowseMagazineInfo info);

		/**
		 * マガジン選択トラッキング
		 *
		 * @param category カテゴリー
		 * @param action   アクション
		 * @param label    ラベル
		 */
		void onSelectMagazineTracking(Category category, Action action, String label);

		/**
		 * エラー発生時
		 *
		 * @param titleId エラータイトルに定義したリソースID<br>
		 * @param e       BaseAppException<br>
		 * @param isShutDown 終了するかのチェック
		 */
		void onSelectMagazineError(int titleId, BaseAppException e, boolean isShutDown);
	}

	/**
	 * インスタンス生成
	 *
	 * @return SelectMagazineFragment
	 */
	public static SelectMagazineFragment newInstance() {
		// Takes no arguments and stores no bundle, so a new instance starts with mNowPage at 0 and
		// gets everything else from storage in onActivityCreated.
		SelectMagazineFragment fragment = new SelectMagazineFragment();
		return fragment;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// The cast below requires an AppCompatActivity that has a support action bar.
		// setHasOptionsMenu is needed so that onCreateOptionsMenu and onOptionsItemSelected are
		// called at all.
		super.onCreate(savedInstanceState);

		// オプションメニュー
		this.setHasOptionsMenu(true);
		// ツールバー
		ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		// 戻るボタンを表示する
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		supportActionBar.setTitle(this.getString(R.string.S0100));
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself. The
		// pager and indicator ids looked up later must exist in this layout.
		return inflater.inflate(R.layout.fragment_select_magazine, container, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		// The pager is built here because createViewPager needs getView() and the activity, and
		// both are ready by now. mListener was already set in onAttach.
		super.onActivityCreated(savedInstanceState);

		// viewPager構築
		try {
			// A load failure here is passed on with isShutDown true, because the screen has
			// nothing to show without the list.
			this.createViewPager();
		} catch (IllegalMagazineException e) {
			// AppExceptionが発生時
			mListener.onSelectMagazineError(R.string.ErrMsg, e, true);
		}
	}

	/**
	 * ViewPagerを構築します。
	 */
	private void createViewPager() throws IllegalMagazineException {
		// マガジンリストを取得（現在のソートで取得）
		mList = this.getBrowseMagazineInfoList();
		// ページャーのセットを行います。
		this.setPager();
	}

	/**
	 * マガジンを取得します。
	 *
	 * @exception IllegalMagazineException
	 */
	private ArrayList<BrowseMagazineInfo> getBrowseMagazineInfoList() throws IllegalMagazineException {

		// マガジンリスト
		MagazineInfo magazineInfo = new MagazineInfo();

		// マガジンリストを取得（現在のソートで取得）
		ArrayList<BrowseMagazineInfo> list = magazineInfo.getMyBrowseMagazineInfoList(this.getActivity().getApplicationContext(), this.getSort(this.getSort()));
		//最後のサンプルは追加
		list.add(magazineInfo.getSampleMagazineInfo());

		// The list holds the user's magazines in the stored sort order plus one sample entry at
		// the end. For example, 17 own magazines give 18 entries: page 0 holds indexes 0 to 8, and
		// page 1 holds 9 to 17 with the sample at in-page position 8.
		return list;
	}

	/**
	 * スモール端末判定<br>
	 * 小さい端末は余白持ちます。
	 *
	 * @return 結果
	 */
	private boolean isSmall() {
		// Passed to the adapter as the padding flag. It is true when either AppUtil small-device
		// check matches.
		return AppUtil.isSmallXLTab(this.getActivity()) || AppUtil.isSmallPhone(this.getActivity());
	}

	/**
	 * 指定ページに移動
	 *
	 * @param position 移動先ページ
	 */
	private void setCurrent(int position) {
		// viewpagerの設定
		ViewPager viewPager = this.getView().findViewById(R.id.fragment_select_magazine_pager);
		// Called from the indicator's radio buttons. mNowPage is set here directly, so the click
		// handlers compute list indexes from the requested page at once.
		viewPager.setCurrentItem(position);
		mNowPage = position;
	}

	/**
	 * ページャーの設定
	 */
	private void setPager() {

		// ギャラリー用アダプタの取得
		SelectMagazinePagerAdapter adapter = new SelectMagazinePagerAdapter(this.getContext(),
				/* 余白 */
				this.isSmall(),
				/* 編集用 */
				SelectMagazineActivity.SelectFor.EDIT, MAG_COUNT);
		// The adapter gets the nine-per-page count and EDIT mode. It reports each tap as a
		// position within the current page through OnReturnPositionListener, which this fragment
		// implements.
		adapter.setList(mList);
		// リスナー
		adapter.setOnReturnPositionListener(this);
		// ViewPagerの取得
		ViewPager viewPager = this.getView().findViewById(R.id.fragment_select_magazine_pager);
		// ページの切り替えイベントリスナーの登録
		viewPager.addOnPageChangeListener(this);
		// ViewPagerにAdapterを設定
		viewPager.setAdapter(adapter);
		//ポジションセット
		viewPager.setCurrentItem(mNowPage);
		// The page is read back from the pager because ViewPager clamps setCurrentItem to the
		// adapter's page range. For example, if a delete shrinks the list from 10 entries to 9, a
		// saved page 1 becomes page 0.
		mNowPage = viewPager.getCurrentItem();

		// インジケータの設定
		this.setIndicator();
	}

	/**
	 * Indicatorの設定
	 */
	private void setIndicator() {
		// インジゲーターの設定
		// インジゲーター
		mIndicator = this.getView().findViewById(R.id.fragment_select_magazine_pager_indicator);
		// With nine or fewer entries, one indicator dot is drawn and no listener or position is
		// set; onPageSelected skips the indicator in the same case. Otherwise the dot count is the
		// list size divided by nine, rounded up: 10 entries give ceil(1.11) = 2 and 19 give 3.
		if (mList.size() <= MAG_COUNT) {
			// 1ページのみ
			mIndicator.setIndicator(1, "magazine");
		} else {
			//Pager分セット
			mIndicator.setIndicator((int) Math.ceil(((double) mList.size() / MAG_COUNT)), "magazine");
			// Each radio button's tag holds its page index as an Integer, and checking a button
			// moves the pager to that page.
			mIndicator.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// The checked button is found by id in the fragment's whole view. Its tag must
					// be an Integer, or the cast below fails.
					RadioButton rb = SelectMagazineFragment.this.getView().findViewById(checkedId);
					SelectMagazineFragment.this.setCurrent((Integer) rb.getTag());
				}
			});

			// 初期化
			mIndicator.setCurrentPosition(mNowPage);
		}
	}

	/**
	 * アイテムクリック時<br>
	 *
	 * @param position ページ内の位置
	 */
	@Override
	public final void onClickedItem(int position) {
		// ページを考慮したリスト上の位置
		int select = mNowPage * MAG_COUNT + position;
		// BrowseMagazineInfo
		BrowseMagazineInfo browseMagazineInfo = mList.get(select);

		// The in-page position becomes a list index by adding nine per earlier page: page 2,
		// position 4 gives 2 * 9 + 4 = 22. The adapter must report only positions that exist on
		// the page, because ArrayList.get rejects an index outside the list before the null check
		// runs.
		if (CommonUtils.isNull(browseMagazineInfo)) {
			// 選択不正時
			mListener.onSelectMagazineError(R.string.S0105, new AppException(ErrorCode.E010102), false);
		} else {
			// Tracking is sent before the broken-file check. A tap on a broken magazine is
			// therefore still recorded as a move to browse, and then the host gets E010104 with
			// isShutDown false, so the screen stays open.
			mListener.onSelectMagazineTracking(Category.CATEGORY_SELECT_MAG, Action.MOVE_TO_BROWSE_MAG, "-");

			// 壊れたファイルチェック
			if (!browseMagazineInfo.isBroken()) {
				// マガジン選択時
				mListener.onSelectedMagazine(browseMagazineInfo);
			} else {
				// ファイルが壊れているエラー
				mListener.onSelectMagazineError(R.string.S0105, new AppException(ErrorCode.E010104), false);
			}
		}
	}


	/**
	 * ラベル変更時<br>
	 *
	 * @param position ページ内の位置
	 */
	@Override
	public final void onClickedChangeLabel(int position) {
		// ページを考慮したリスト上の位置
		int select = mNowPage * MAG_COUNT + position;
		// BrowseMagazineInfo
		BrowseMagazineInfo browseMagazineInfo = mList.get(select);
		String templateId;

		// Uses the same index mapping as onClickedItem. A null entry is reported as E010105
		// without closing the screen.
		if (CommonUtils.isNull(browseMagazineInfo)) {
			// 選択不正時
			mListener.onSelectMagazineError(R.string.S0105, new AppException(ErrorCode.E010105), false);
		} else {
			// An empty or missing template id is logged as the text NULL, so the tracking label
			// always carries a value.
			templateId = CommonUtils.isEmpty(browseMagazineInfo.getTemplateId()) ? "NULL" : browseMagazineInfo.getTemplateId();
			// The rename dialog only opens here, so tracking is sent whether or not the user later
			// confirms.
			this.onSelectedChangeLabel(browseMagazineInfo);
			mListener.onSelectMagazineTracking(Category.CATEGORY_SELECT_MAG, Action.CHANGE_LABEL, "テンプレートID：" + templateId);
		}
	}

	/**
	 * コピー時<br>
	 *
	 * @param position ページ内の位置
	 */
	@Override
	public final void onClickedCopy(int position) {
		// ページを考慮したリスト上の位置
		int select = mNowPage * MAG_COUNT + position;
		// BrowseMagazineInfo
		BrowseMagazineInfo browseMagazineInfo = mList.get(select);
		String templateId;

		// A null entry is reported as E010106 without closing the screen.
		if (CommonUtils.isNull(browseMagazineInfo)) {
			// 選択不正時
			mListener.onSelectMagazineError(R.string.S0105, new AppException(ErrorCode.E010106), false);
		} else {
			templateId = CommonUtils.isEmpty(browseMagazineInfo.getTemplateId()) ? "NULL" : browseMagazineInfo.getTemplateId();
			// For the sample entry this shows an info dialog and starts no copy. The COPY_MAG
			// tracking below is still sent.
			this.onSelectedCopy(browseMagazineInfo);
			mListener.onSelectMagazineTracking(Category.CATEGORY_SELECT_MAG, Action.COPY_MAG, "テンプレートID：" + templateId);
		}
	}

	/**
	 * 削除時<br>
	 *
	 * @param position ページ内の位置
	 */
	@Override
	public final void onClickedDelete(int position) {
		// ページを考慮したリスト上の位置
		int select = mNowPage * MAG_COUNT + position;
		// BrowseMagazineInfo
		BrowseMagazineInfo browseMagazineInfo = mList.get(select);
		String templateId;

		// A null entry is reported as E010107 without closing the screen.
		if (CommonUtils.isNull(browseMagazineInfo)) {
			// 選択不正時
			mListener.onSelectMagazineError(R.string.S0105, new AppException(ErrorCode.E010107), false);
		} else {
			templateId = CommonUtils.isEmpty(browseMagazineInfo.getTemplateId()) ? "NULL" : browseMagazineInfo.getTemplateId();
			// For the sample entry this shows an info dialog and deletes nothing. The DELETE_MAG
			// tracking below is still sent.
			this.onSelectedDelete(browseMagazineInfo);
			mListener.onSelectMagazineTracking(Category.CATEGORY_SELECT_MAG, Action.DELETE_MAG, "テンプレートID：" + templateId);
		}
	}

	/**
	 * The page is read from the pager rather than from the position argument. The indicator is
	 * moved only when there is more than one page, because setIndicator set no position in the
	 * single-page case.
	 */
	@Override
	public final void onPageSelected(int position) {
		// ViewPagerの取得
		ViewPager viewPager = this.getView().findViewById(R.id.fragment_select_magazine_pager);

		// カレントを保持
		mNowPage = viewPager.getCurrentItem();

		if (mList.size() > MAG_COUNT) {
			// インジケーターの選択位置を変更する
			mIndicator.setCurrentPosition(mNowPage);
		}
	}

	/**
	 * ソートダイアログを表示します。
	 */
	private void showSortDialog() {
		// The dialog opens with the stored sort index checked. onOptionsItemSelected shows it only
		// when the list has more than one entry.
		RadioListDialog dialog = new RadioListDialog(this.getSort());
		dialog.show();

	}

	/**
	 * 編集用
	 * ラベルを変更します。<br>
	 *
	 * @param info BrowseMagazineInfo
	 */
	private void onSelectedChangeLabel(BrowseMagazineInfo info) {

		// レイアウト
		RelativeLayout dialogLayout = new RelativeLayout(this.getContext());
		dialogLayout.setBackgroundColor(Color.WHITE);
		// setPadding takes pixels, so this space does not scale with screen density.
		dialogLayout.setPadding(80, 50, 80, 50);

		// ラベル
		final EditText editBox = new EditText(this.getContext());
		// 一行のみの設定
		editBox.setInputType(InputType.TYPE_CLASS_TEXT);
		// A single-line text type plus one max line limits the input to one line. The OK handler
		// still replaces any newline before saving.
		editBox.setMaxLines(1);
		// 現在のラベルをセット
		String magazineLabel = info.getLabel();
		// The current label is filled in only when it is non-empty, so an empty label leaves the
		// box blank.
		if (!CommonUtils.isEmpty(magazineLabel)) {
			editBox.setText(magazineLabel);
		}
		//文字色
		editBox.setTextColor(Color.BLACK);
		// The edit box spans the full width of the dialog layout and wraps its height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		editBox.setLayoutParams(lp);
		dialogLayout.addView(editBox);

		// ダイアログの表示
		new MaterialDialog.Builder(this.getActivity()).
				title(R.string.S0124).
				customView(dialogLayout, false).
				positiveText(R.string.OK).
				onPositive(new MaterialDialog.SingleButtonCallback() {
					// info is the same object held in mList, so setting the label changes the
					// in-memory entry before the save task runs. The pager is reloaded from
					// storage once the save finishes.
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						/** OKボタンが押された時の処理 */
						String changedLabel = editBox.getText().toString();
						// ブランクチェック
						if (CommonUtils.isEmpty(changedLabel)) {
							// Blank input leaves both the label and storage unchanged.
							return; //なにもしない
						}

						// ダイアログより入力されたラベルをセット
						// 改行は全角スペースに置換
						info.setLabel(changedLabel.replaceAll("\n", "　"));

						// Magazine用のInfoを更新します。
						SaveMagazineLabelInfoTask saveMagazineLabelInfoTask = new SaveMagazineLabelInfoTask();
						// The label was set with every newline replaced by a full-width space. The
						// task saves the id and that label, then rebuilds the pager.
						saveMagazineLabelInfoTask.execute(info);
					}
				}).
				show();
	}

	/**
	 * 複製用
	 * マガジンを複製します。<br>
	 *
	 * @param info BrowseMagazineInfo
	 */
	private void onSelectedCopy(final BrowseMagazineInfo info) {
		// サンプルの場合
		if (info.isSample()) {
			// Sample entries cannot be copied: S0108 is shown in an info dialog and no task
			// starts.
			AppUtil.createInfoDialog(this.getActivity(), this.getString(R.string.S0108)).show();
		} else {
			this.showConfirmCopyDialog(info);
		}
	}

	/**
	 * 複製確認ダイアログを表示します。
	 *
	 * @param magazine MagazineInfo
	 */
	private void showConfirmCopyDialog(final BrowseMagazineInfo magazine) {

		// ダイアログの表示
		new MaterialDialog.Builder(this.getActivity()).
				title(R.string.InfoDialogTitle).
				content(R.string.S0128).
				positiveText(R.string.OK).
				onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						/** OKボタンが押された時の処理 */
						// 複製開始
						CopyMagazineTask copyMagazineTask = new CopyMagazineTask();
						// Copying runs in two steps: CopyMagazineTask returns the new id, and its
						// onPostExecute calls renewId, which starts SaveMagazineIdTask. The second
						// step starts only after the first one finishes.
						copyMagazineTask.execute(magazine);
					}
				}).
				negativeText(R.string.Cancel).
				show();
	}

	/**
	 * 削除用
	 * 選択したマガジンを削除します。<br>
	 *
	 * @param info BrowseMagazineInfo
	 */
	private void onSelectedDelete(BrowseMagazineInfo info) {
		// サンプルの場合
		if (info.isSample()) {
			// Sample entries cannot be deleted: S0108 is shown in an info dialog and no task
			// starts.
			AppUtil.createInfoDialog(this.getActivity(), this.getString(R.string.S0108)).show();
		} else {
			// Only the id is passed on, since the confirm dialog and DeleteMagazineTask need
			// nothing else.
			this.showConfirmDeleteDialog(info.getId());
		}
	}

	/**
	 * 削除確認ダイアログを表示します。
	 *
	 * @param magazineId マガジンID
	 */
	private void showConfirmDeleteDialog(final String magazineId) {

		// ダイアログの表示
		new MaterialDialog.Builder(this.getActivity()).
				title(R.string.InfoDialogTitle).
				content(R.string.S0119).
				positiveText(R.string.OK).
				onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						/** OKボタンが押された時の処理 */
						DeleteMagazineTask deleteMagazineTask = new DeleteMagazineTask();
						// マガジンを削除します。
						deleteMagazineTask.execute(magazineId);
					}
				}).
				negativeText(R.string.Cancel).
				show();
	}

	/**
	 * メッセージをトーストで表示します。<br>
	 *
	 * @param message 　メッセージ
	 */
	private void showToast(String message) {
		// Used to report a finished delete; the activity serves as the toast's context.
		Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * コピー
	 */
	private class CopyMagazineTask extends AsyncTask<BrowseMagazineInfo, Integer, String> {

		// プログレスダイアログ
		private ProgressDialog mProgressDialog;
		// 例外
		private BaseAppException mException;

		/**
		 * Runs on the UI thread before the copy. It shows a progress dialog with S0126, which
		 * onPostExecute closes.
		 */
		@Override
		protected void onPreExecute() {
			// プログレスダイアログが既に起動されている場合終了させる
			if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// ProgressDialogを表示
			String message = SelectMagazineFragment.this.getResources().getString(R.string.S0126);
			mProgressDialog = SelectMagazineFragment.this.createProgressDialog(message);
			mProgressDialog.show();
		}

		/**
		 * Runs off the UI thread and copies only the first argument. On IllegalMagazineException
		 * the exception is kept in mException and result stays null.
		 */
		@Override
		protected String doInBackground(BrowseMagazineInfo... infoList) {
			// 戻り値
			String result = null;
			// Magazineの処理のためのクラス
			MagazineInfo magazineInfo = new MagazineInfo();

			// マガジンを複製
			try {
				// 複製元のマガジンIDを指定します。
				result = magazineInfo.copyMagazine(SelectMagazineFragment.this.getContext(), infoList[0].getId());
			} catch (IllegalMagazineException e) {
				mException = e;
			}

			return result;
		}

		/**
		 * Success is decided by whether an exception was stored, not by the result. On success the
		 * new id goes to renewId.
		 */
		@Override
		protected void onPostExecute(String result) {
			// ProgressDialogを終了
			if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// 正常に終了したかチェック
			if (!CommonUtils.isNull(mException)) {
				// エラーハンドリング
				this.handleErrorInBackground(mException);
			} else {
				// ID更新
				SelectMagazineFragment.this.renewId(result);
			}
		}

		/**
		 * バックグランドエラーハンドリング
		 *
		 * @param exception エラー
		 */
		private void handleErrorInBackground(BaseAppException exception) {
			// isShutDown is false, so the screen stays open after a failed copy.
			mListener.onSelectMagazineError(R.string.ErrMsg, exception, false);
		}
	}

	/**
	 * IDの保存をします。
	 *
	 * @param magazineId マガジンID
	 */
	private void renewId(String magazineId) {
		// The copy's new id goes to a second task, which updates it in storage and then rebuilds
		// the pager.
		SaveMagazineIdTask saveMagazineIdTask = new SaveMagazineIdTask();
		saveMagazineIdTask.execute(magazineId);
	}

	/**
	 * Magazine用のIDを更新します。
	 */
	private class SaveMagazineIdTask extends AsyncTask<String, Integer, String> {
		// プログレスダイアログ
		private ProgressDialog mProgressDialog;
		// 例外
		private BaseAppException mException;

		/**
		 * Shows a progress dialog with S0127 while the copied magazine's id is updated.
		 */
		@Override
		protected void onPreExecute() {

			// プログレスダイアログが既に起動されている場合終了させる
			if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// ProgressDialogを表示
			String message = SelectMagazineFragment.this.getResources().getString(R.string.S0127);
			mProgressDialog = SelectMagazineFragment.this.createProgressDialog(message);
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... magazineIds) {
			// Magazineの取得のためのクラス
			MagazineInfo magazineInfo = new MagazineInfo();

			// Magazine用のIDを更新します。
			try {
				magazineInfo.updateCopyMagazineId(SelectMagazineFragment.this.getContext(), magazineIds[0]);
			} catch (IllegalMagazineException e) {
				mException = e;
			}
			// The id is returned even when the update throws, so onPostExecute checks mException
			// to detect failure.
			return magazineIds[0];
		}

		@Override
		protected void onPostExecute(String magazineId) {
			// ProgressDialogを終了
			if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// 正常に終了したかチェック
			if (!CommonUtils.isNull(mException)) {
				// エラーハンドリング
				this.handleErrorInBackground(mException);
			} else {
				// On success the pager is rebuilt with the stored sort and the current page. A
				// failure of that reload closes the screen, while a failed update only reports the
				// error.
				try {
					SelectMagazineFragment.this.createViewPager();
				} catch (IllegalMagazineException e) {
					// AppExceptionが発生時
					mListener.onSelectMagazineError(R.string.ErrMsg, e, true);
				}
			}
		}

		/**
		 * バックグランドエラーハンドリング
		 *
		 * @param exception エラー
		 */
		private void handleErrorInBackground(BaseAppException exception) {
			mListener.onSelectMagazineError(R.string.ErrMsg, exception, false);
		}
	}

	/**
	 * Magazine用のInfoを更新します。
	 */
	private class SaveMagazineLabelInfoTask extends AsyncTask<BrowseMagazineInfo, Integer, BrowseMagazineInfo> {
		// プログレスダイアログ
		private ProgressDialog mProgressDialog;
		// 例外
		private BaseAppException mException;

		@Override
		protected void onPreExecute() {

			// プログレスダイアログが既に起動されている場合終了させる
			if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// ProgressDialogを表示
			mProgressDialog = SelectMagazineFragment.this.createProgressDialog(null);
			mProgressDialog.show();
		}

		/**
		 * Saves the first item's id and label. The label already had its newlines replaced in the
		 * rename dialog.
		 */
		@Override
		protected BrowseMagazineInfo doInBackground(BrowseMagazineInfo... browseMagazineInfos) {
			// Magazineの取得のためのクラス
			MagazineInfo magazineInfo = new MagazineInfo();

			// Magazine用のInfoを更新します。
			try {
				magazineInfo.updateMagazineInformation(SelectMagazineFragment.this.getContext(), browseMagazineInfos[0].getId(), browseMagazineInfos[0].getLabel());
			} catch (IllegalMagazineException e) {
				mException = e;
			}

			return browseMagazineInfos[0];
		}

		@Override
		protected void onPostExecute(BrowseMagazineInfo browseMagazineInfo) {
			// ProgressDialogを終了
			if (!CommonUtils.isNull(mProgressDialog) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// 正常に終了したかチェック
			if (!CommonUtils.isNull(mException)) {
				// エラーハンドリング
				this.handleErrorInBackground(mException);
			} else {
				// After a successful save the pager is reloaded from storage. A reload failure is
				// reported with isShutDown true.
				try {
					SelectMagazineFragment.this.createViewPager();
				} catch (IllegalMagazineException e) {
					// AppExceptionが発生時
					mListener.onSelectMagazineError(R.string.ErrMsg, e, true);
				}
			}
		}

		/**
		 * バックグランドエラーハンドリング
		 *
		 * @param exception エラー
		 */
		private void handleErrorInBackground(BaseAppException exception) {
			mListener.onSelectMagazineError(R.string.ErrMsg, exception, false);
		}
	}

	/**
	 * マガジンを削除します。
	 */
	private class DeleteMagazineTask extends AsyncTask<String, Void, Boolean> {
		// プログレスダイアログ
		private ProgressDialog mProgress;

		/**
		 * This task has no exception field. doInBackground always returns true, and onPostExecute
		 * never reads that value.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// プログレスダイアログが既に起動されている場合終了させる
			if (!CommonUtils.isNull(mProgress) && mProgress.isShowing()) {
				mProgress.dismiss();
			}

			// ProgressDialogを表示
			mProgress = SelectMagazineFragment.this.createProgressDialog(null);
			mProgress.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String magazineId = params[0];

			MagazineInfo magazineInfo = new MagazineInfo();
			// マガジンを削除
			magazineInfo.deleteMagazine(SelectMagazineFragment.this.getContext(), magazineId);

			return true;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// mProgress is dismissed without a null check because onPreExecute, which sets it,
			// runs before onPostExecute.
			super.onPostExecute(aBoolean);
			// プログレスを終了します。
			mProgress.dismiss();
			//再表示
			try {
				// The rebuild keeps mNowPage. If the delete emptied the last page, setPager's
				// read-back from the pager moves it to the new last page.
				SelectMagazineFragment.this.createViewPager();
			} catch (IllegalMagazineException e) {
				// AppExceptionが発生時
				mListener.onSelectMagazineError(R.string.ErrMsg, e, true);
				// Returning here skips the completion toast when the reload fails.
				return;
			}
			//削除完了トーストを表示
			String message = SelectMagazineFragment.this.getString(R.string.S0120);
			SelectMagazineFragment.this.showToast(message);

		}
	}

	/**
	 * ラジオリストダイアログ
	 */
	private final class RadioListDialog {

		// 初期状態
		private int mDefaultPosition;
		// リスト選択位置
		private int mCheckedPosition;

		/**
		 * コンストラクタ
		 *
		 * @param position デフォルト選択位置
		 */
		private RadioListDialog(int position) {
			// The stored sort index is checked when the dialog opens. mCheckedPosition starts at
			// the same value, so pressing OK without a tap re-applies the current sort.
			mDefaultPosition = position;
			// 未操作でOKされた場合は初期状態を維持する
			mCheckedPosition = position;
		}

		/**
		 * ダイアログを表示します。
		 */
		private void show() {
			// リスト
			String[] choiceItem = SelectMagazineFragment.this.getResources().getStringArray(R.array.S0139);

			// アラートダイアログの表示
			AlertDialog.Builder builder = new AlertDialog.Builder(SelectMagazineFragment.this.getActivity());
			builder.setTitle(SelectMagazineFragment.this.getString(R.string.S0141));
			// Tapping a row only records its index. Nothing is saved until OK is pressed.
			builder.setSingleChoiceItems(choiceItem, mDefaultPosition, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCheckedPosition = which;
				}
			});
			// OK passes the recorded index to dispatchDialogMenu. Failure is reported with the
			// C0001 title and isShutDown true.
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/** OKボタンが押された時の処理 */
					try {
						// ソートを選択
						SelectMagazineFragment.this.dispatchDialogMenu(mCheckedPosition);
					} catch (IllegalMagazineException e) {
						// AppExceptionが発生時
						mListener.onSelectMagazineError(R.string.C0001, e, true);
					}
				}
			});
			// Cancel leaves the stored sort and the pager unchanged.
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					/** Cancelボタンが押された時の処理 */

				}
			});
			builder.show();
		}
	}

	/**
	 * プログレスダイアログを生成
	 *
	 * @param message メッセージ
	 * @return ProgressDialog
	 */
	private ProgressDialog createProgressDialog(String message) {
		return AppUtil.createProgressDialog(this.getActivity(), message);
	}

	/**
	 * ソートを選択
	 *
	 * @param index ソートのインデックス
	 */
	private void dispatchDialogMenu(int index) throws IllegalMagazineException {

		// The sort is saved first so that getBrowseMagazineInfoList reads the new value. The page
		// goes back to 0 because page positions from the old order do not match the new one.
		this.setSort(index);
		// ページリセット
		mNowPage = 0;
		// ソート状態で再生成
		this.createViewPager();
	}

	/**
	 * 現在のマガジンソートを取得
	 *
	 * @return ソート
	 */
	private int getSort() {
		// Returns the stored sort index. The dialog's checked row index is stored as is, so the
		// order of the R.array.S0139 items decides which MagazineSort each row selects.
		return AppUtil.getMagazineSort(this.getContext());
	}

	/**
	 * マガジンのソートを設定<br>
	 *
	 * @param sort ソート
	 */
	private void setSort(int sort) {
		AppUtil.saveMagazineSort(this.getContext(), sort);
	}

	/**
	 * マガジンソートを取得します。
	 *
	 * @param index インデックス
	 * @return MagazineSort
	 */
	private MagazineInfo.MagazineSort getSort(int index) {
		// getBrowseMagazineInfoList calls getSort(getSort()): the inner call reads the stored int,
		// and this overload maps it to a MagazineSort.
		return MagazineInfo.MagazineSort.getSort(index);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.select_magazine, menu);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			//ホームへ戻ります
			mListener.onSelectMagazineTracking(Category.CATEGORY_SELECT_MAG, Action.BACK_TO_TOP, "アクションバー");
			// Tracking is sent with the action bar label before AppUtil navigates home.
			AppUtil.backToHome(this.getActivity());
			break;

		case R.id.action_sort_magazine:
			// The sample is always appended, so more than one entry means at least one own
			// magazine exists; with only the sample, the sort menu does nothing.
			if (!CommonUtils.isNull(mList) && 1 < mList.size()) {
				// ソートを設定します。
				this.showSortDialog();
			}
			break;
		default:
			break;
		}

		// Returns true for every item, unknown ones included, which marks each selection as
		// handled here.
		return true;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement the listener. This is checked at attach time, so every later
		// call through mListener has a target.
		if (!(context instanceof SelectMagazineFragmentListener)) {
			throw new ClassCastException(context.toString() + " must implement SelectMagazineFragmentListener");
		}

		mListener = (SelectMagazineFragmentListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the activity once it is detached.
		mListener = null;
	}

	/**
	 * Required by OnPageChangeListener. The page is tracked only in onPageSelected.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
