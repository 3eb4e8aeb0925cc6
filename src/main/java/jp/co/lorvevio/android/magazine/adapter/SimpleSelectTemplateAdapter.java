/*
 * Builds the list rows for a template picker. Each row shows a template's cover image, loaded
 * asynchronously from its saved file path with a gray placeholder until it arrives, plus a label
 * derived from the template's install and pricing state. getView reuses recycled rows through a
 * holder stored in the view tag, fills the image and label, and then sets new click and long-click
 * handlers that pass the item at that position to the listener. The bitmap options and the
 * placeholder are created once in the constructor and shared by every row.
 */
package jp.co.lorvevio.android.magazine.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * かんたん作成のテンプレート選択画面で表示するリストアイテム用のアダプタ。<br>
 */
public class SimpleSelectTemplateAdapter extends ArrayAdapter<TemplateData> {
	
	/**
	 * List項目のクリックリスナーのコールバックI/F
	 */
	public interface SimpleSelectTemplateAdapterListener {
		/**
		 * テンプレートを選択したときに呼び出し。
		 * @param template テンプレートデータ
		 */
		public void onClickTemplate(TemplateData template);
		
		/**
		 * テンプレートを長押ししたときに呼び出し。
		 * @param template テンプレートデータ
		 */
		public void onLongClickTemplate(TemplateData template);
	}

	/**
	 * 単一ビューのデータを保持する為のビューホルダ。<br>
	 */
	private static class ViewHolder{
		/** テンプレートのサムネイルイメージ */
		public ImageView template = null;
		/** ラベル */
		public TextView label = null;
	}

	/** リストのビューに設定するクリックリスナーイベント */
	private SimpleSelectTemplateAdapterListener mListener;
	
	/** ビューインフレータ */
	private LayoutInflater mInflater;
	/** BitmapFactoryのオプション(テンプレート用) */
	private BitmapFactory.Options mOption;
	/** 未ダウンロードデータ用のプレースホルダ画像 */
	private Bitmap sPlaceHolder;

	/**
	 * コンストラクタ。
	 * @param context コンテキスト
	 * @param resource リソースID 
	 * @param objects 表示するデータのリスト
	 * @param listener リストクリックリスナー
	 */
	public SimpleSelectTemplateAdapter(Context context, int resource, List<TemplateData> objects, SimpleSelectTemplateAdapterListener listener) {
		super(context, resource, objects);
		// The click handlers call this listener without a null check, so it must be non-null
		// before any row is tapped.
		mListener = listener;
		
		// ビューインフレータ取得
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// BitmapFactoryのオプション
		mOption = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel; this one options
		// object is passed to every cover load.
		mOption.inPreferredConfig = Bitmap.Config.RGB_565;
		
		// 未ダウンロードファイルのダミーファイル読み込み
		this.sPlaceHolder = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.square_img_gray, null);
	}
	
	/* (非 Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// This fresh holder is only kept when a row is inflated; for a recycled row it is replaced
		// by the holder taken from the tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			// 再利用可能なviewがない場合、インフレートする。
			convertView = this.mInflater.inflate(R.layout.campaign_select_template_item, new FrameLayout(this.getContext()));
			
			holder.template = (ImageView) convertView.findViewById(R.id.campaign_select_template_item_image);
			holder.label = (TextView) convertView.findViewById(R.id.campaign_select_template_item_label);
			// Storing the holder in the tag lets a recycled view reach its child views without
			// calling findViewById again.
			convertView.setTag(holder);
		} else {
			//再利用viewを使う
			holder = (ViewHolder) convertView.getTag();
		}
		
		//データを流し込む
		TemplateData data = this.getItem(position);
		
		// テンプレートカバー画像
		String path = AppUtil.getSaveCoverFilePath(this.getContext(), data.getCoverFile()).getPath();
		
		// カバー画像を非同期で読み込む
		FilePathBitmapWorkerTask.loadBitmapAsync(this.getContext(), path, (ImageView) holder.template, this.sPlaceHolder, mOption);
		
		// ラベル処理
		String labelString = getLabelString(data);
		
		if (!CommonUtils.isEmpty(labelString)){
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(labelString);
		}else{
			// INVISIBLE rather than GONE keeps the label's space in the layout, so rows with and
			// without a label keep the same size.
			holder.label.setVisibility(View.INVISIBLE);
		}

		// リストをクリックしたときのイベントを登録
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The item is looked up when the tap happens, using the position captured when the
				// row was bound.
				mListener.onClickTemplate(getItem(position));
			}
		});
		
		//ロングクリックに対応
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				mListener.onLongClickTemplate(getItem(position));
				// Returning true consumes the long press, so the ordinary click handler does not
				// also fire.
				return true;
			}
		});

		// 最終的なビューを返す
		return convertView;
	}
	
	/**
	 * テンプレートのステータスを判断して、ラベル文字列で返す<br>
	 * @param data テンプレートデータ
	 * @return ラベル文字列
	 */
	private String getLabelString(TemplateData data){
		// The checks run in order, and the first match wins. An installed template gets no label
		// even if it is paid, and billing 1 wins over any price. For example, price 300 and point
		// 0 (not free) gives S3330 with "300", while price 300 and point 50 gives S3331 with "50",
		// so points win over price.
		String rtn = null;
		// テンプレートディレクトリが存在すれば、ラベルなし
		if (AppUtil.checkTemplateExist(this.getContext(), data.getTemplateId())){
			rtn = "";
		}else if (data.getBilling() == 1){
			// 課金区分が1の場合は、定型文字列でそのまま流す
			rtn = this.getContext().getString(R.string.S3328); 
		}else if (data.isFree()){
			// 無料の場合は「無料」のラベル
			rtn = this.getContext().getString(R.string.S3329);
		}else if (data.getPrice() ==0 && data.getPoint() == 0){
			// A price of zero and a point of zero get the same label as a free template.
			rtn = this.getContext().getString(R.string.S3329);
		}else if (data.getPoint() == 0){
			// 現金購入のみ
			rtn = this.getContext().getString(R.string.S3330, String.valueOf(data.getPrice()));
		}else{
			// ポイント購入
			rtn = this.getContext().getString(R.string.S3331, String.valueOf(data.getPoint()));

		}
		return rtn;
	}
}
