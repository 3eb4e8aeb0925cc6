/*
 * Shows a settings screen where the user chooses how text is placed automatically into a magazine
 * template: photo date, nombre, title, subtitle, author and spine printing. newInstance packs a
 * TemplateData and a Magazine into the arguments, and onActivityCreated unpacks them, builds an
 * AutofillUtil from the template and starts InitTask. InitTask fills the mHas* flags off the main
 * thread through checkAreaExists, then calls makeLayout on the main thread. makeLayout shows or
 * hides each section by those flags and seeds the widgets from the Magazine's autofill and spine
 * settings. OK runs submitted, which reads the widgets back into that same Magazine and passes it
 * to the host's listener, while Cancel first asks for confirmation.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.util.AutofillUtil;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 
 * テキスト自動レイアウト設定画面を表示するFragmentです.<br>
 * 
 */
public class AutoLayoutTextSettingsFragment extends Fragment {

	/**
	 * 引数:テンプレートデータ
	 */
	private static final String ARG_TEMPLATE_DATA = "arg_template_data";

	/**
	 * 引数:雑誌データ
	 */
	private static final String ARG_MAGAZINE_DATA = "arg_magazine_data";

	/**
	 * リスナーオブジェクト
	 */
	private AutoLayoutTextSettingsFragmentListener mListener;

	/**
	 * 雑誌オブジェクト
	 */
	private Magazine mMagazine;


	/**
	 * オートフィルユーティリティ
	 */
	private AutofillUtil mUtil;

	/**
	 * しおりエリアがあるかどうか
	 */
	private boolean mHasSpineArea;

	/**
	 * 撮影日自動挿入エリアがあるかどうか
	 */
	private boolean mHasPhotoDateArea;

	/**
	 * ノンブル自動挿入エリアがあるかどうか
	 */
	private boolean mHasNombreArea;

	/**
	 * タイトルエリアがあるかどうか
	 */
	private boolean mHasTitleArea;

	/**
	 * サブタイトルエリアがあるかどうか
	 */
	private boolean mHasSubtitleArea;

	/**
	 * 著者名エリアがあるかどうか
	 */
	private boolean mHasAuthorArea;


	/**
	 *
	 * インスタンスを生成します.<br>
	 *
	 * @param data テンプレートデータ
	 * @param magazine 雑誌データ
	 *
	 * @return インスタンス
	 */
	public static AutoLayoutTextSettingsFragment newInstance(TemplateData data, Magazine magazine) {
		// Both objects travel as Serializable arguments, which the framework keeps when it
		// re-creates the fragment, so the fragment needs no non-default constructor.
		AutoLayoutTextSettingsFragment fragment = new AutoLayoutTextSettingsFragment();

		Bundle args = new Bundle();
		args.putSerializable(ARG_TEMPLATE_DATA, data);
		args.putSerializable(ARG_MAGAZINE_DATA, magazine);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.auto_layout_text_settings, container, false);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments must be non-null here, so the fragment has to be created through
		// newInstance. The view already exists at this point, which InitTask relies on when it
		// later calls getView.
		this.mMagazine = (Magazine) this.getArguments().getSerializable(ARG_MAGAZINE_DATA);
		TemplateData templateData = (TemplateData) this.getArguments().getSerializable(ARG_TEMPLATE_DATA);
		// Every template query made by checkAreaExists, setTitleArea and setSubtitleArea goes
		// through this helper.
		this.mUtil = new AutofillUtil(this.getContext(), templateData);

		// The template checks run in the background, and the sections are built only afterwards in
		// onPostExecute.
		new InitTask().execute();
	}

	/**
	 * 自動版下アプリで処理可能な素材が存在するか確認します
	 */
	private void checkAreaExists() throws IllegalTemplateException {
		// Runs on InitTask's worker thread. The flags it sets are read later on the main thread by
		// makeLayout and submitted, so the layout must not be built before this returns.
		this.mHasPhotoDateArea = this.mUtil.hasPhotoDateFillInTemplate();
		this.mHasNombreArea = this.mUtil.hasNombreFillInTemplate();
		this.mHasTitleArea = this.mUtil.hasTitleInTemplate();
		this.mHasSubtitleArea = this.mUtil.hasSubtitleInTemplate();
		this.mHasAuthorArea = this.mUtil.hasAuthorInTemplate();
		// Unlike the other five flags, the spine flag depends on the magazine having a spine
		// object, not on the template.
		this.mHasSpineArea = !CommonUtils.isNull(this.mMagazine.getSpine());
	}

	/**
	 * レイアウトを構築します.
	 * 
	 * @throws IllegalTemplateException 不正なテンプレートの場合
	 */
	private void makeLayout() throws IllegalTemplateException {

		// Each section is configured before the buttons, and the container is made visible last.
		// If setTitleArea or setSubtitleArea throws, the later sections and the buttons are never
		// set up and this visibility call is never reached.
		this.setPhotoDateArea(); // [撮影日自動挿入]
		this.setNombreArea(); // [ノンブル自動挿入]
		this.setTitleArea(); // [タイトルの設定]
		this.setSubtitleArea(); // [サブタイトルの設定]
		this.setAuthorArea(); // [著者名の設定]
		this.setSpineArea(); // [しおりの印刷/印刷しないの設定]
		this.setButton(); // ボタン
		this.getView().findViewById(R.id.auto_layout_container).setVisibility(View.VISIBLE);

	}

	/**
	 * [撮影日自動挿入]を設定します.
	 */
	private void setPhotoDateArea() {
		// radio_0 means the photo date is inserted automatically and radio_1 means it is not;
		// submitted reads the choice back with the same mapping.
		boolean autofillPhotoDate = this.mMagazine.getAutofillSettings().isAutofillPhotoDate();

		TextView headerLabel = this.getView().findViewById(R.id.auto_layout_photo_date_label);
		TextView descriptionLabel = this.getView().findViewById(R.id.auto_layout_photo_date_explain);
		RadioGroup radioGroup = this.getView().findViewById(R.id.auto_layout_photo_date_radio_group);

		// When the template has no photo date area, the stored choice is neither shown nor kept:
		// submitted then writes false.
		if (!mHasPhotoDateArea) {
			headerLabel.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			descriptionLabel.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
			radioGroup.check(autofillPhotoDate ? R.id.auto_layout_photo_date_radio_0 : R.id.auto_layout_photo_date_radio_1);
		}
	}

	/**
	 * [ノンブル自動挿入]を設定します.
	 */
	private void setNombreArea() {
		// Uses the same radio_0 = on, radio_1 = off mapping as the photo date section, and the
		// same rule that an absent area hides everything and saves false.
		boolean autofillNombre = this.mMagazine.getAutofillSettings().isAutofillNombre();

		TextView headerLabel = this.getView().findViewById(R.id.auto_layout_nombre_label);
		TextView descriptionLabel = this.getView().findViewById(R.id.auto_layout_nombre_explain);
		RadioGroup radioGroup = this.getView().findViewById(R.id.auto_layout_nombre_radio_group);

		if (!mHasNombreArea) {
			headerLabel.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			descriptionLabel.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
			radioGroup.check(autofillNombre ? R.id.auto_layout_nombre_radio_0 : R.id.auto_layout_nombre_radio_1);
		}
	}

	/**
	 * [タイトルの設定]を設定します.
	 * 
	 * @throws IllegalTemplateException 不正なテンプレートの場合
	 */
	private void setTitleArea() throws IllegalTemplateException {
		// タイトルエリア自動挿入エリアがあるかどうか
		boolean hasTitleAutoInput = this.mUtil.hasTitleAutoInput();
		// There are three cases: with no title area everything is hidden. With a title area but no
		// auto-input area, only the editable box is shown. With both, the radio decides: radio_0
		// (specified) shows the disabled box and radio_1 shows the editable box.
		boolean titleSpecified = this.mMagazine.getAutofillSettings().isTitleSpecified();
		String titleString = this.mMagazine.getAutofillSettings().getTitleString();

		TextView headerLabel = this.getView().findViewById(R.id.auto_layout_title_label);
		TextView descriptionLabel = this.getView().findViewById(R.id.auto_layout_title_explain);
		RadioGroup radioGroup = this.getView().findViewById(R.id.auto_layout_title_radio_group);
		final EditText box = this.getView().findViewById(R.id.auto_layout_title_box);
		final EditText disabledBox = this.getView().findViewById(R.id.auto_layout_title_box_disabled);

		// タイトルエリアがなければ何も表示しない
		if (!this.mHasTitleArea) {
			headerLabel.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			box.setVisibility(View.GONE);
			disabledBox.setVisibility(View.GONE);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			box.setVisibility(View.VISIBLE);
			// The editable box is filled with the stored title in every visible case, so the text
			// survives radio switches, and submitted always reads the title from this box.
			box.setText(titleString);

			disabledBox.setVisibility(View.GONE);

			if (!hasTitleAutoInput) {
				// タイトルエリア自動挿入エリアがなければ、ラジオグループは表示しない
				descriptionLabel.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
			} else {
				descriptionLabel.setVisibility(View.VISIBLE);
				box.setVisibility(titleSpecified ? View.GONE : View.VISIBLE);
				disabledBox.setVisibility(titleSpecified ? View.VISIBLE : View.GONE);
				radioGroup.setVisibility(View.VISIBLE);
				// The listener is registered before check, so the programmatic selection below
				// goes through the same box toggle as a user tap.
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						box.setVisibility(R.id.auto_layout_title_radio_0 == checkedId ? View.GONE : View.VISIBLE);
						disabledBox.setVisibility(R.id.auto_layout_title_radio_0 == checkedId ? View.VISIBLE : View.GONE);
					}
				});
				// Restores the saved choice. submitted reads this group whenever the title area
				// exists, even in the branch where the group is hidden.
				radioGroup.check(titleSpecified ? R.id.auto_layout_title_radio_0 : R.id.auto_layout_title_radio_1);

			}
		}

	}

	/**
	 * [サブタイトルの設定]を設定します.
	 * 
	 * @throws IllegalTemplateException 不正なテンプレートの場合
	 */
	private void setSubtitleArea() throws IllegalTemplateException {
		// Follows the same three cases as setTitleArea, using the subtitle widgets, the subtitle
		// flags and the subtitle settings.
		boolean hasSubtitleAutoInput = this.mUtil.hasSubtitleAutoInput();
		boolean subtitleSpecified = this.mMagazine.getAutofillSettings().isSubtitleSpecified();
		String subtitleString = this.mMagazine.getAutofillSettings().getSubtitleString();

		TextView headerLabel = this.getView().findViewById(R.id.auto_layout_sub_title_label);
		TextView descriptionLabel = this.getView().findViewById(R.id.auto_layout_sub_title_explain);
		RadioGroup radioGroup = this.getView().findViewById(R.id.auto_layout_sub_title_radio_group);
		final EditText box = this.getView().findViewById(R.id.auto_layout_sub_title_box);
		final EditText disabledBox = this.getView().findViewById(R.id.auto_layout_sub_title_box_disabled);

		// サブタイトルエリアがなければ何も表示しない
		if (!this.mHasSubtitleArea) {
			headerLabel.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			box.setVisibility(View.GONE);
			disabledBox.setVisibility(View.GONE);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			box.setVisibility(View.VISIBLE);
			// As with the title, the editable box always holds the stored subtitle, and submitted
			// reads the string from it whichever radio is checked.
			box.setText(subtitleString);
			disabledBox.setVisibility(View.GONE);
			if (!hasSubtitleAutoInput) {
				// サブタイトルエリア自動挿入エリアがなければ、ラジオグループは表示しない
				descriptionLabel.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
			} else {
				descriptionLabel.setVisibility(View.VISIBLE);
				box.setVisibility(subtitleSpecified ? View.GONE : View.VISIBLE);
				disabledBox.setVisibility(subtitleSpecified ? View.VISIBLE : View.GONE);
				radioGroup.setVisibility(View.VISIBLE);
				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						box.setVisibility(R.id.auto_layout_sub_title_radio_0 == checkedId ? View.GONE : View.VISIBLE);
						disabledBox.setVisibility(R.id.auto_layout_sub_title_radio_0 == checkedId ? View.VISIBLE : View.GONE);
					}
				});

				radioGroup.check(subtitleSpecified ? R.id.auto_layout_sub_title_radio_0 : R.id.auto_layout_sub_title_radio_1);
			}
		}

	}

	/**
	 * [しおりの印刷・印刷しないの設定]を設定します.
	 */
	private void setSpineArea() {
		// The spine section is shown only when the magazine has a spine. radio_0 means the spine
		// is printed.
		TextView headerLabel = this.getView().findViewById(R.id.auto_layout_spine_label);
		TextView descriptionLabel = this.getView().findViewById(R.id.auto_layout_spine_explain);
		RadioGroup radioGroup = this.getView().findViewById(R.id.auto_layout_spine_radio_group);
		TextView spineLink = this.getView().findViewById(R.id.auto_layout_spine_link);

		// しおりエリアがなければ何も表示しない
		if (!this.mHasSpineArea) {
			headerLabel.setVisibility(View.GONE);
			descriptionLabel.setVisibility(View.GONE);
			radioGroup.setVisibility(View.GONE);
			spineLink.setVisibility(View.GONE);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			descriptionLabel.setVisibility(View.VISIBLE);
			radioGroup.setVisibility(View.VISIBLE);
			radioGroup.check(this.mMagazine.getSpineSettings().isSpinePrint() ? R.id.auto_layout_spine_radio_0 : R.id.auto_layout_spine_radio_1);
			// The URL string resource is substituted into an HTML-formatted string resource, and
			// LinkMovementMethod on the next line makes the resulting anchor respond to taps.
			spineLink.setText(Html.fromHtml(this.getString(R.string.S5446, this.getString(R.string.magsinc_jp_about_spine_url))));
			spineLink.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	/**
	 * [著者名の設定]を設定します.
	 */
	private void setAuthorArea() {
		// 編集エリアがなければ何も表示しない
		String authorString = this.mMagazine.getAutofillSettings().getAuthorString();

		// The author section has no radio group: only a label and an editable box that shows the
		// stored author.
		TextView headerLabel = this.getView().findViewById(R.id.auto_layout_author_label);
		EditText authorBox = this.getView().findViewById(R.id.auto_layout_author_box);

		if (!this.mHasAuthorArea) {
			headerLabel.setVisibility(View.GONE);
			authorBox.setVisibility(View.GONE);
		} else {
			headerLabel.setVisibility(View.VISIBLE);
			authorBox.setVisibility(View.VISIBLE);
			authorBox.setText(authorString);
		}
	}

	/**
	 * ボタンを設定します.
	 */
	private void setButton() {
		// Cancel hides the keyboard before the confirmation dialog appears. OK goes straight to
		// submitted, which hides the keyboard itself.
		View cancelButton = this.getView().findViewById(R.id.auto_layout_cancel_button);
		View okButton = this.getView().findViewById(R.id.auto_layout_ok_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoLayoutTextSettingsFragment.this.closeSoftwareKeyboard();
				AutoLayoutTextSettingsFragment.this.showConfirmCancelDialog();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoLayoutTextSettingsFragment.this.submitted();
			}
		});

	}

	/**
	 * キャンセル確認ダイアログを表示します.
	 */
	private void showConfirmCancelDialog() {

		// Only the positive button reaches the listener through onCancelled. The negative button
		// just closes the dialog and leaves the screen and the Magazine untouched.
		new MaterialDialog.Builder(this.getActivity())
				.title(R.string.InfoDialogTitle)
				.content(R.string.S5442)
				.positiveText(R.string.Yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						mListener.onCancelled();
					}
				})
				.negativeText(R.string.No)
				.show();
	}

	/**
	 * 設定内容の保存
	 */
	private void submitted() {
		// Values start from the stored settings. A section that is absent leaves its string
		// unchanged, but its boolean becomes false.
		Magazine.AutofillSettings autofillSettings = this.mMagazine.getAutofillSettings();
		Magazine.SpineSettings spineSettings = this.mMagazine.getSpineSettings();
		// チェックされているものが指定状態
		String titleString = autofillSettings.getTitleString();
		String subtitleString = autofillSettings.getSubtitleString();
		String authorString = autofillSettings.getAuthorString();
		// The short-circuit keeps a hidden group out of the result: with mHasPhotoDateArea false,
		// autofillPhotoDate is false whatever the group reports.
		boolean autofillPhotoDate = this.mHasPhotoDateArea
				&& (((RadioGroup) this.getView().findViewById(R.id.auto_layout_photo_date_radio_group)).getCheckedRadioButtonId() == R.id.auto_layout_photo_date_radio_0);
		boolean autofillNombre = this.mHasNombreArea && (((RadioGroup) this.getView().findViewById(R.id.auto_layout_nombre_radio_group)).getCheckedRadioButtonId() == R.id.auto_layout_nombre_radio_0);
		boolean titleSpecified = false;
		boolean subtitleSpecified = false;
		boolean spinePrint;
		if (this.mHasTitleArea) {
			titleSpecified = (((RadioGroup) this.getView().findViewById(R.id.auto_layout_title_radio_group))
					.getCheckedRadioButtonId() == R.id.auto_layout_title_radio_0);
			// The title is taken from the editable box even when radio_0 is checked and the box is
			// hidden, because setTitleArea filled it with the stored title.
			titleString = ((EditText) this.getView().findViewById(R.id.auto_layout_title_box)).getText().toString();
		}
		if (this.mHasSubtitleArea) {
			subtitleSpecified = (((RadioGroup) this.getView().findViewById(R.id.auto_layout_sub_title_radio_group))
					.getCheckedRadioButtonId() == R.id.auto_layout_sub_title_radio_0);
			subtitleString = ((EditText) this.getView().findViewById(R.id.auto_layout_sub_title_box)).getText().toString();
		}
		// Printing is true only when a spine exists and radio_0 is checked. Otherwise the spine
		// setting is saved as false.
		spinePrint = this.mHasSpineArea && (((RadioGroup) this.getView().findViewById(R.id.auto_layout_spine_radio_group)).getCheckedRadioButtonId() == R.id.auto_layout_spine_radio_0);
		if (this.mHasAuthorArea) {
			authorString = ((EditText) this.getView().findViewById(R.id.auto_layout_author_box)).getText().toString();
		}
		// 設定の保存
		autofillSettings.setAutofillPhotoDate(autofillPhotoDate);
		autofillSettings.setAutofillNombre(autofillNombre);
		autofillSettings.setTitleSpecified(titleSpecified);
		autofillSettings.setSubtitleSpecified(subtitleSpecified);
		// The spine's content is replaced with the title string, so the spine carries the same
		// text as the title. The null check skips this for magazines without a spine.
		spineSettings.setSpinePrint(spinePrint);
		// 雑誌の再指定 spineがnullの時は何もしない
		if (!CommonUtils.isNull(this.mMagazine.getSpine())) {
			this.mMagazine.getSpine().setContent(titleString);
		}
		autofillSettings.setTitleString(titleString);
		autofillSettings.setSubtitleString(subtitleString);
		autofillSettings.setAuthorString(authorString);
		this.closeSoftwareKeyboard();
		// The listener receives the Magazine read from the arguments, now carrying the new
		// settings.
		this.mListener.onSubmitted(this.mMagazine);
	}

	
	/**
	 * The window token is taken from the container, so this must run while the view exists.
	 * HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED.
	 */
	private void closeSoftwareKeyboard() {
		InputMethodManager im;
		im = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(this.getView().findViewById(R.id.auto_layout_container).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}


	/**
	 * 表示を更新
	 */
	public void viewRefresh() {
		// Rebuilds the sections from the current flags without calling checkAreaExists again.
		// Before InitTask has finished, every flag is still false. Template errors are reported
		// the same way as in onPostExecute.
		try {
			this.makeLayout();
		} catch (IllegalTemplateException e) {
			this.closeSoftwareKeyboard();
			this.mListener.onErrorOccurred(e);
		}
	}

	/**
	 * 重い処理はAsyncTaskで
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Carries a failure from doInBackground over to onPostExecute, because the background
		 * thread must not touch the view or the listener.
		 */
		private BaseAppException mException;

		@Override
		protected Void doInBackground(Void... values) {

			try {
				// Any BaseAppException is caught and stored instead of being thrown, and the
				// method always returns null.
				AutoLayoutTextSettingsFragment.this.checkAreaExists();
			} catch (BaseAppException e) {
				this.mException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The view is gone once the fragment has been destroyed; there is nothing to build.
			if (AutoLayoutTextSettingsFragment.this.getView() == null) {
				return;
			}

			// On failure the layout is not built, so the settings container is not made visible by
			// this fragment. The keyboard is closed before the host is told.
			if (!CommonUtils.isNull(this.mException)) {
				AutoLayoutTextSettingsFragment.this.closeSoftwareKeyboard();
				AutoLayoutTextSettingsFragment.this.mListener.onErrorOccurred(this.mException);
				return;
			}

			try {
				AutoLayoutTextSettingsFragment.this.makeLayout();
			} catch (IllegalTemplateException e) {
				AutoLayoutTextSettingsFragment.this.closeSoftwareKeyboard();
				AutoLayoutTextSettingsFragment.this.mListener.onErrorOccurred(e);
			}
		}

	}

	/**
	 * このFragmentからイベントを送出するためのリスナーです
	 */
	public interface AutoLayoutTextSettingsFragmentListener {

		/**
		 * OKが押された場合
		 * 
		 * @param magazine 雑誌
		 */
		void onSubmitted(Magazine magazine);

		/**
		 * キャンセルが押された場合
		 */
		void onCancelled();

		/**
		 * エラーが発生した場合
		 */
		void onErrorOccurred(BaseAppException e);

	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The host Context must implement the listener. Otherwise attaching throws
		// ClassCastException before any callback can be made.
		if (!(context instanceof AutoLayoutTextSettingsFragmentListener)) {
			throw new ClassCastException(context.toString() + " must implement AutoLayoutTextSettingsFragmentListener");
		}

		this.mListener = (AutoLayoutTextSettingsFragmentListener) context;
	}
}
