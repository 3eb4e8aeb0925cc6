/*
 * Shows a dialog with a grid of templates taken from a list passed in the arguments. The grid's
 * adapter reports taps and long taps back to this fragment, which forwards them to the host's
 * listener. The listener is set when the fragment is attached and cleared when it is detached.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.MagSettings;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.fragment.adapter.MyItemFragmentAdapter;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 *
 * テンプレートカテゴリー詳細画面を表示するDialogFragmentです.<br>
 * 
 */
public class CategoryDetailFragment extends DialogFragment implements MyItemFragmentAdapter.OnClickMyItemListener {

	/**
	 * 引数:  所持テンプレートデータリスト
	 */
	public static final String ARG_CATEGORY_TEMPLATE_DATA = "arg_category_template_data";

	/**
	 * リスナーオブジェクト
	 */
	private CategoryDetailFragmentListener mListener;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {

		// The grid is the dialog's custom view. No title or buttons are set, so the only actions
		// are those inside the grid.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		builder.setView(this.makeLayout(this.getList()));
		return builder.create();
	}

	/**
	 * カテゴリーデータリストの取得します
	 * @return テンプレートデータのリスト
	 */
	@SuppressWarnings("unchecked")
	private List<TemplateData> getList() {
		// The cast is unchecked: the caller must store an ArrayList of TemplateData under this
		// key, and getArguments must be non-null.
		return (ArrayList<TemplateData>) this.getArguments().getSerializable(ARG_CATEGORY_TEMPLATE_DATA);
	}

	/**
	 * レイアウトを構築します.
	 *
	 * @param items リスト情報
	 *
	 * @return ビューオブジェクト
	 */
	private View makeLayout(List<TemplateData> items) {

		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to that new FrameLayout and returns
		// the FrameLayout. The dialog's view is therefore the wrapper, and findViewById below
		// searches through it.
		View view = inflater.inflate(R.layout.fragment_templates_grid, new FrameLayout(this.getContext()));

		// リスト無ければ何もしない
		if (CommonUtils.isNull(items)) {
			// A null list still yields a view: the grid layout appears, but with no adapter.
			return view;
		}

		GridView grid = view.findViewById(R.id.fragment_templates_grid_grid);
		// テンプレートデータの取得
		MyItemFragmentAdapter adapter = new MyItemFragmentAdapter(this.getActivity(), 0, items, -1, MagSettings.MyItemFragmentType.OTHERS);
		// The fragment registers itself as the click target, so both click types pass through
		// onClickMyItem and onLongClickMyItem.
		adapter.setOnClickMyItemListener(this);

		// GridViewにテンプレート情報を入れる
		grid.setAdapter(adapter);

		return view;
	}

	@Override
	public final void onClickMyItem(TemplateData item) {
		// Relays the chosen template unchanged to the host.
		this.mListener.onClickCategoryDetailTemplate(item);
	}

	@Override
	public final void onLongClickMyItem(TemplateData item) {
		this.mListener.onLongClickCategoryDetailTemplate(item);
	}

	/**
	 * このDialogFragmentからイベントを送出するためのリスナーです
	 */
	public interface CategoryDetailFragmentListener {

		/**
		 * クリック処理
		 *
		 * @param item カテゴリーテンプレートデータ
		 */
		void onClickCategoryDetailTemplate(TemplateData item);

		/**
		 * ロングクリック処理
		 *
		 * @param item カテゴリーテンプレートデータ
		 */
		void onLongClickCategoryDetailTemplate(TemplateData item);
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The listener must come from the host Context. Otherwise attaching fails with
		// ClassCastException.
		if (!(context instanceof CategoryDetailFragmentListener)) {
			throw new ClassCastException(context.toString() + " must implement CategoryDetailFragmentListener");
		}

		this.mListener = (CategoryDetailFragmentListener) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		//参照を保持しない
		this.mListener = null;

	}
}
