/*
 * Inflates point_guide_content into itself and fills the title, how-to and example text views from
 * the PointGuidanceView XML attributes. The how-to text is parsed as HTML, while the other two are
 * set as plain text. In the layout editor it returns before reading attributes, so it has no
 * children.
 */
package jp.co.lorvevio.android.magazine.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.co.lorvevio.android.magazine.R;

/**
 * ポイントガイダンス表示ビュー
 *
 */
public class PointGuidanceView extends FrameLayout {

	public PointGuidanceView(Context context) {
		this(context, null);
	}

	public PointGuidanceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PointGuidanceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (isInEditMode()) {
			return;
		}

		String title;
		String how;
		String example;

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PointGuidanceView, defStyle, 0);

		try {
			// The indexes are positions in R.styleable.PointGuidanceView and must follow that
			// array's order. An attribute that is not set reads as null.
			title = a.getString(1);
			how = a.getString(2);
			example = a.getString(0);
		} finally {
			// recycle runs in finally so the TypedArray is released even if a read throws.
			a.recycle();
		}
		LayoutInflater.from(context).inflate(R.layout.point_guide_content, this, true);

		// 各項目に設定する
		TextView titleTextView = (TextView) findViewById(R.id.point_guide_title);
		titleTextView.setText(title);

		TextView btnTextView = (TextView) findViewById(R.id.point_guide_how);
		btnTextView.setText(Html.fromHtml(how));

		TextView exTextView = (TextView) findViewById(R.id.point_guide_ex);
		exTextView.setText(example);
	}
}
