/*
 * Draws one radio button per page as a centered horizontal row and marks the current page by
 * checking its button. Because it is a RadioGroup, checking one button unchecks the others.
 * setIndicator rebuilds the buttons and stores the count, and setCurrentPosition clamps its
 * argument against that count before checking a button.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.lorvevio.android.magazine.R;

public class ViewPagerIndicator extends RadioGroup {
    /**
     * These are the type strings accepted by setIndicator.
     */
    public static final String WELCOME = "welcome";
    public static final String TOP = "top";
    public static final String MAGAZINE = "magazine";

    /** 項目数 */
    private int mCount;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     *
     * @param context Context
     * @param attrs AttributeSet
     */
    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Orientation and gravity are set here so the row is laid out horizontally and centered
        // even without XML attributes.
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * インジケータを設定する。
     *
     * @param count 件数
     * @param type ViewPagerの画面種別
     */
    public final void setIndicator(int count, String type) {
        int indicatorId;
        // The type is compared with equals; any string other than WELCOME or TOP, MAGAZINE
        // included, gets indicator_ring.
        if (type.equals(WELCOME)) {
            indicatorId = R.drawable.indicator_ring_welcomescreen;
        } else if (type.equals(TOP)) {
            indicatorId = R.drawable.indicator_ring_white;
        } else {
            indicatorId = R.drawable.indicator_ring;
        }

        // The count is stored before the buttons are rebuilt, so the setCurrentPosition call below
        // clamps against the new count.
        mCount = count;
        // Old buttons are cleared first, so calling this again replaces the row instead of adding
        // to it.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            RadioButton button = new RadioButton(this.getContext());
            button.setButtonDrawable(indicatorId);
            button.setTag(i);
            this.addView(button);
        }
        // Passing -1 is clamped to 0, so the first button is checked whenever count is greater
        // than 0.
        setCurrentPosition(-1);
    }

    /**
     * インジケータを解除する。
     *
     */
    public final void removeIndicator() {
        removeAllViews();
    }

    /**
     * 現在位置をセットする。
     *
     * @param position 現在表示中の一覧位置
     */
    public final void setCurrentPosition(int position) {
        // 一件も項目がない場合は該当なし
        if (position >= mCount) {
            // Out-of-range positions are pulled into range; with mCount 3, position 5 becomes 2
            // and position -4 becomes 0. With mCount 0, the position becomes -1 and the guard
            // below returns.
            position = mCount - 1;
        }
        if (position < 0) {
            if (mCount > 0) {
                position = 0;
            } else {
                position = -1;
            }
        }
        // This guard leaves no checked button when the row is empty.
        if (position < 0 || mCount <= position) {
            return;
        }

        ((RadioButton) getChildAt(position)).setChecked(true);
    }
}
