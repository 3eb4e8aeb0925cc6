/*
 * Shows a full-screen dialog with one selectable container and passes the template it received to
 * the host activity when that container is tapped. newInstance stores the template in the argument
 * bundle, and onCreateDialog reads it back into mTemplate before building the view, so a recreated
 * dialog still gets the same template. The host activity must implement the listener interface:
 * onAttach enforces this and onDetach clears it.
 */
package jp.co.lorvevio.android.magazine.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * レイアウト処理選択画面
 */
public class LayoutProcessSelectFragment extends DialogFragment {

    /** テンプレートデータ */
    public static final String ARG_TEMPLATE_DATA = "arg_template_data";

    /** リスナ */
    private LayoutProcessSelectFragmentListener mListener;

    /** テンプレート */
    private TemplateData mTemplate;

    /**
     * コンストラクタ
     */
    public LayoutProcessSelectFragment() {
        // 処理なし
    }

    /**
     * ファクトリメソッド
     * @param template テンプレート
     * @return クラス
     */
    public static LayoutProcessSelectFragment newInstance(TemplateData template) {
        LayoutProcessSelectFragment fragment = new LayoutProcessSelectFragment();
        Bundle args = new Bundle();
        // Storing the template as a Serializable argument lets the system restore it when the
        // dialog is recreated, which a constructor parameter would not survive.
        args.putSerializable(ARG_TEMPLATE_DATA, template);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // データを取得する
        getData();
        // レイアウトを作成する
        return makeLayout();
    }

    /**
     * データを取得する
     */
    private void getData() {
        Bundle args = getArguments();
        // 引数の取得に失敗した場合
        if (CommonUtils.isNull(args)) {
            // Missing arguments or a missing template leave mTemplate null, and a tap then passes
            // null to the listener.
            return;
        }
        // テンプレートデータを取得する
        TemplateData template = (TemplateData) args.getSerializable(ARG_TEMPLATE_DATA);
        if (CommonUtils.isNull(template)) {
            // テンプレートデータが無い場合
            return;
        }
        mTemplate = template;
    }

    /**
     * レイアウトを生成する
     * @return ダイアログ
     */
    private Dialog makeLayout() {
        // ダイアログを生成する
        Dialog dialog = new Dialog(getActivity(), getTheme());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A fresh ConstraintLayout is used as the root and the view is attached to it, so the
        // returned view is that ConstraintLayout wrapping the inflated layout. That wrapper
        // becomes the dialog content.
        View view = inflater.inflate(R.layout.layout_process_select_fragment, new ConstraintLayout(getContext()));

        // 要素選択時のリスナーを設定する
        View layout = view.findViewById(R.id.layout_process_list_container);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTemplate is read when the tap happens, after getData has run in onCreateDialog.
                mListener.onAutoLayoutSelected(mTemplate);
            }
        });

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.S5428);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LayoutProcessSelectFragmentListener) {
            mListener = (LayoutProcessSelectFragmentListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + "must implement LayoutProcessSelectFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public int getTheme() {
        // The dialog is built with new Dialog(activity, getTheme()), so this style is what makes
        // it full screen.
        return R.style.FullScreenDialog;
    }

    /**
     * 要素選択時のリスナーインタフェース
     */
    public interface LayoutProcessSelectFragmentListener {
        /**
         * 要素選択するイベント
         * @param template テンプレートデータ
         */
        void onAutoLayoutSelected(TemplateData template);
    }
}
