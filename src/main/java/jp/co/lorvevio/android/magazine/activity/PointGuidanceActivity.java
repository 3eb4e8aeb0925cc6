/*
 * Shows the point guidance screen in a window that fills the screen and has no title bar. Callers
 * build the launching Intent with createIntent and start the activity themselves.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import jp.co.lorvevio.android.magazine.R;

/**
 * ポイントガイダンス画面
 *
 */
public class PointGuidanceActivity extends Activity {

	/**
	 * 画面を生成し、画面を起動するための情報を作成する
	 * 
	 * @param context
	 *            アプリケーションのコンテキスト
	 * @return 画面を起動するための情報
	 */
	public static Intent createIntent(@NonNull Context context) {
		return new Intent(context, PointGuidanceActivity.class);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setWindowLayout();
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	/**
	 * requestWindowFeature must run before setContentView, so this order cannot be swapped.
	 */
	private void setWindowLayout() {
		// タイトルバーなしで表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトを指定し、最大化サイズで表示
		setContentView(R.layout.point_guide);
		Window Wnd = getWindow();
		// Runs after the content is set so that the window fills the whole screen instead of
		// taking the layout's own size.
		Wnd.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
}
