/*
 * Has no layout of its own and shows only a ColorPickerDialog, seeded with the intent's initial
 * and recommended colors plus a recent-color history. A picked color moves to the front of that
 * history (at most 12 entries) and is returned as RESULT_OK. The history is stored in
 * SharedPreferences as comma-separated ints, and the overridden finish writes it back on every
 * exit path, including cancel.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorvevio.android.lib.asunaro.app.ActivityStatus;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.colorpicker.ColorPickerDialog;

public class ColorPickerActivity extends Activity {

    /**
     * Logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ColorPickerActivity.class, false);

    /**
     * Intent用キーColor
     */
    public static final String EXTRA_KEY_COLOR = "extra_key_color";

    /**
     * Intent用キーRecommended
     */
    public static final String EXTRA_KEY_RECOMMENDED = "extra_key_recommended";

    /**
     * 履歴List Maxサイズ
     */
    private static final int MAX_SIZE = 12;

    /**
     * 履歴List
     */
    private List<Integer> mHistories;

    /**
     * 色初期値
     */
    private static final int COLOR_NONE = 0;

    /**
     * インテント取得.
     *
     * @param context アプリケーションコンテキスト
     * @return Intent
     */
    public static Intent createIntent(final Context context, int color, int recommended) {

        Intent intent = new Intent(context, ColorPickerActivity.class);
        intent.putExtra(EXTRA_KEY_COLOR, color);
        intent.putExtra(EXTRA_KEY_RECOMMENDED, recommended);
        return intent;
    }

    /******************************************************************************************************/
    /** 起動処理
     /******************************************************************************************************/

    /**
     * {@inheritDoc}
     * <p><ul>
     * <li>
     * 色選択ダイアログを表示。
     * </li>
     * </ul></p>
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When ActivityStatus.isFirstDisplay reports true, the stored history is reset to an empty
        // string before it is read.
        if (ActivityStatus.isFirstDisplay(this, 0)) {
            // 履歴保存用LocalStrageの初期化処理
            saveFavorites("");
        }
        mHistories = getFavoriteColor();

        int color = getIntent().getIntExtra(EXTRA_KEY_COLOR, COLOR_NONE);
        int recommended = getIntent().getIntExtra(EXTRA_KEY_RECOMMENDED, COLOR_NONE);
        // The value 0 doubles as "no color", so an initial color of 0 (fully transparent black as
        // an ARGB int) closes the screen at once. Closing still saves the history.
        if (color == COLOR_NONE) {
            finish();
            return;
        }
        showPickerDialog(color, recommended);

    }

    /**
     * 色選択ダイアログ表示.
     *
     * @param color       初期表示色
     * @param recommended 推奨色
     */
    private void showPickerDialog(int color, int recommended) {
        ColorPickerDialog picker = new ColorPickerDialog(this, color, recommended, mHistories);
        picker.setOnColorPickListener(new ColorPickerDialog.OnColorPickListener() {
            @Override
            public void onColorChanged(int c) {
                // 履歴（お気に入り）に追加
                if (CommonUtils.isNull(mHistories)) {
                    mHistories = new ArrayList<Integer>();
                }
                // The history is updated before finish(c), because finish() saves mHistories and
                // the new pick must be included.
                setFav(c);
                finish(c);
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
        picker.show();
    }

    /**
     * 履歴スタックを設定
     *
     * @param color 色
     */
    private void setFav(int color) {

        // Example: history [R, G, B] and G is picked, giving [G, R, B]. A new color on a full list
        // of 12 drops the entry at index 11 and goes to the front.
        if (mHistories.contains(color)) {
            // indexOf returns an int, so remove(int) removes by position rather than by the
            // Integer value.
            mHistories.remove(mHistories.indexOf(color));
            mHistories.add(0, color);
        } else {
            if (mHistories.size() < MAX_SIZE) {
                mHistories.add(0, color);
            } else {
                mHistories.remove(MAX_SIZE - 1);
                mHistories.add(0, color);
            }
        }
    }

    /**
     * 履歴配列を取得.
     *
     * @return List 履歴
     */
    private List<Integer> getFavoriteColor() {

        String ids = getFavorites();

        // データがなければと終了
        if (CommonUtils.isEmpty(ids)) {
            return new ArrayList<Integer>();
        }

        // Entries are parsed as signed ints, because opaque ARGB colors are negative; opaque red
        // is stored as -65536. A malformed entry makes parseInt throw NumberFormatException.
        List<String> list = new ArrayList<String>(Arrays.asList(ids.split(",")));
        List<Integer> stacks = new ArrayList<Integer>();
        for (String str : list) {
            stacks.add(Integer.parseInt(str));
        }
        return stacks;
    }

    /**
     * 履歴リストをCSV形式で保存
     *
     * @param stacks 履歴配列
     */
    private void saveFavoriteColor(List<Integer> stacks) {

        // An empty history is stored as "", which getFavoriteColor reads back as an empty list.
        if (stacks.isEmpty()) {
            // まっさらなデータで初期化
            saveFavorites("");
            return;
        }

        StringBuffer buf = new StringBuffer();
        for (int col : stacks) {
            // Example: [-65536, -16711936] builds "-65536,-16711936,", and the substring below
            // drops the trailing comma.
            buf.append(String.valueOf(col) + ",");
        }
        String id = buf.toString();
        saveFavorites(id.substring(0, id.length() - 1));
    }

    private static final String PREFERENCE_FILE_NAME = "appset_info";
    private static final String KEY_BACK_COLORS = "back_colors";

    private String getFavorites() {

        SharedPreferences pref = getSharedPreferences();
        // A missing key yields "", so the first read gives an empty history.
        return pref.getString(KEY_BACK_COLORS, "");
    }

    private void saveFavorites(String ids) {

        SharedPreferences pref = getSharedPreferences();
        // apply() commits in memory at once and writes to disk asynchronously.
        pref.edit().putString(KEY_BACK_COLORS, ids).apply();
    }

    private SharedPreferences getSharedPreferences() {
        SharedPreferences pref = getSharedPreferences(
                PREFERENCE_FILE_NAME,
                Activity.MODE_PRIVATE);
        return pref;
    }


    /**
     * 選択した色をResultにセットしfinishする.
     *
     * @param color 選択色
     */
    private void finish(int color) {
        // The result intent comes from EditActivity.createResultIntent, which packages the chosen
        // color.
        setResult(Activity.RESULT_OK, EditActivity.createResultIntent(color));
        finish();
    }

    @Override
    public final void finish() {
        // Every exit saves the history, including cancel and the no-color exit; mHistories is
        // assigned in onCreate before either can happen.
        saveFavoriteColor(mHistories);
        super.finish();
        // Zero animation resources turn off the closing transition.
        overridePendingTransition(0, 0);
    }

}
