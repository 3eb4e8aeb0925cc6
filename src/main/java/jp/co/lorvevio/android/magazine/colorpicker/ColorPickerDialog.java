/*
 * Shows a dialog where the user picks a color from a picker view, a recommended-color box or a row
 * of previously used colors, and reports the choice through OnColorPickListener. Picker changes
 * reach the new-color panel through onColorChanged, and the OK button or a tap on that panel
 * passes the panel's color to the listener and dismisses. The cancel button and the back key call
 * onFinish instead. Without a listener set through setOnColorPickListener, both outcomes just
 * dismiss.
 */
package jp.co.lorvevio.android.magazine.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.List;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.view.CircleView;

/**
 * 色選択ダイアログ
 * 
 */
public class ColorPickerDialog extends Dialog implements
        ColorPickerView.OnColorChangedListener,
        View.OnClickListener {

    private static final Logger LOGGER = Logger.getLogger(ColorPickerDialog.class, false);

    private ColorPickerView mColorPicker;

    /**
     * Holds the color that OK reports; it can differ from the picker after a history tap.
     */
    private ColorPickerPanelView mNowColor;

    private ColorPickerPanelView mRecdBox;

    private OnColorPickListener mListener;

    private Button OKbtn, CANCELbtn;

    /**
     * Kept apart from mRecdBox so it can be saved and restored with the instance state.
     */
    private int mRecdColor;

    /**
     * 色選択画面に表示するカラーヒストリ。
     */
    private List<Integer> mHistories;

    /**
     * Interface for color selection.
     */
    public interface OnColorPickListener {

    	/**
         * 色が決定されたときに呼ばれる。
         * 
         * @param color
         *            色
         */
        void onColorChanged(int color);
        
        /**
         * 色を決定せずに閉じたときに呼ばれる。
         */
        void onFinish();
    }

    /**
     * constructor.
     * 
     * @param context
     *            Activityのコンテクスト
     * @param color
     *            表示色
     * @param recdColor
     *            テンプレート推奨色
     * @param histories
     *            これまで使った色のリスト
     */
    public ColorPickerDialog(final Context context, final int color, final int recdColor, List<Integer> histories) {
        super(context);

        // Runs the whole layout setup inside the constructor, so every view field is non-null once
        // construction returns.
        setUp(color, recdColor, histories);
    }

    /**
     * 
     * @param color
     *            表示色
     * @param recdColor
     *            テンプレート推奨色
     * @param histories
     *            これまで使った色のリスト
     */
    private void setUp(final int color, final int recdColor, List<Integer> histories) {

        // /////////////////////////////////////////////////////
        /* 透過度対応のため RGBA_8888 を指定 */
        this.getWindow().setFormat(PixelFormat.RGBA_8888);
        // /////////////////////////////////////////////////////

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.color_picker_dialog, null);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        
        // Stored before setHistories runs, which reads this field; a null list makes that loop
        // throw.
        mHistories = histories;

        OKbtn = (Button) findViewById(R.id.OKbtn);
        CANCELbtn = (Button) findViewById(R.id.NGbtn);
        mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        mNowColor = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);
        mRecdBox = (ColorPickerPanelView) layout.findViewById(R.id.RecommendBox);

        mRecdColor = recdColor;
        mRecdBox.setColor(recdColor);

        mNowColor.setOnClickListener(this);
        OKbtn.setOnClickListener(this);
        CANCELbtn.setOnClickListener(this);
        mRecdBox.setOnClickListener(this);

        mColorPicker.setOnColorChangedListener(this);
        mColorPicker.setAlphaSliderVisible(false);
        mNowColor.setColor(color);
        mColorPicker.setColor(color, true);

        // 色の履歴を表示
        setHistories(layout);
    }
    
    /**
     * 色の履歴を表示する。<br/>
     * 履歴の数だけ color_history_N を表示し、その色を設定する。
     * @param parentView 親レイアウト
     */
    private void setHistories(View parentView){
    	
    	// Each index needs a matching color_history_N view in the layout, e.g. three colors need
    	// color_history_0 to color_history_2; an empty list shows none.
    	for(int i = 0; i < mHistories.size(); i++){
    		int color = mHistories.get(i);
    		CircleView circleView = (CircleView)parentView.findViewById(AppSettings.getIdentifier(getContext(), "color_history_"+String.valueOf(i)));
    		circleView.setVisibility(CircleView.VISIBLE);
    		circleView.setColor(color);
    		
    		circleView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Changes only the panel, not the picker, so OK reports this history color
					// while getColor still returns the picker's color.
					mNowColor.setColor(color);
				}
			});
    	}
    }

    /*
     * (非 Javadoc)
     * @see jp.co.lorvevio.android.magazine.colorpicker.ColorPickerView.OnColorChangedListener#onColorChanged(int)
     */
    @Override
    public void onColorChanged(final int color) {
        // Keeps the panel in step with the picker, so what OK reports follows the user's drags.
        mNowColor.setColor(color);
    }

    /**
     * 
     * @param listener
     *            リスナー
     */
    public final void setOnColorPickListener(final OnColorPickListener listener) {
        mListener = listener;
    }

    /**
     * 
     * @param color
     *            色
     */
    public final void setNewColor(int color) {
        mColorPicker.setColor(color, true);
    }

    /**
     * 
     * @return 色
     */
    public final int getColor() {
        // Reads the picker, not mNowColor, so after a history tap this differs from the color OK
        // reports.
        return mColorPicker.getColor();
    }

    /*
     * (非 Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(final View v) {
    	// History circles have their own listeners, so clicks here come only from the panel, the
    	// OK, cancel and recommended views.
    	if (v.getId() == R.id.new_color_panel || v.getId() == R.id.OKbtn) {
            if (mListener != null) {
                mListener.onColorChanged(mNowColor.getColor());
            }
            dismiss();
        } else if (v.getId() == R.id.RecommendBox){
            // Moves the picker to the recommended color and leaves the dialog open.
            setNewColor(mRecdColor);
        } else {
            // Reached by the cancel button.
            if (mListener != null) {
                mListener.onFinish();
            }
            dismiss();
        }
    }

    /*
     * (非 Javadoc)
     * @see android.app.Dialog#onSaveInstanceState()
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Saves the panel's color rather than the picker's, so after a history tap the history
        // color is what comes back.
        state.putInt("now_color", mNowColor.getColor());
        state.putInt("recd_color", mRecdColor);
        return state;
    }

    /*
     * (非 Javadoc)
     * @see android.app.Dialog#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores through the picker, not the panel directly.
        mColorPicker.setColor(savedInstanceState.getInt("now_color"), true);
        // Falls back to 0 if the key is missing; the next recommended-box tap uses this value.
        mRecdColor = savedInstanceState.getInt("recd_color", 0);
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then tells the listener nothing was chosen, matching the
        // cancel branch of onClick.
        super.onBackPressed();
        if (!CommonUtils.isNull(mListener)) {
            mListener.onFinish();
        }
        dismiss();
    }
}
