/*
 * Supplies spinner rows for print products, labelling each by its color mode. The closed spinner
 * uses spinner_label_item and drop-down rows use spinner_list_item. Both go through one helper
 * that inflates a new view each time and fills android.R.id.text1 from the list that was also
 * handed to ArrayAdapter.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;

/**
 * PrintQualityを表示するためのアダプター.
 *
 */
public class PrintQualitySpinnerAdapter extends ArrayAdapter<PrintProductData> {

    private List<PrintProductData> mList;
    private LayoutInflater mInflater;

    public PrintQualitySpinnerAdapter(Context context, int textViewResourceId,
                             List<PrintProductData> objects) {
        super(context, textViewResourceId, objects);
        mList = objects;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return getListItemView(position, R.layout.spinner_label_item, parent);
    }
	
    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getListItemView(position, R.layout.spinner_list_item, parent);
    }
	
    private View getListItemView(int position, int resource, ViewGroup parent) {
        View view = mInflater.inflate(resource, null);

        TextView text = (TextView)view.findViewById(android.R.id.text1);
        PrintProductData item = mList.get(position);

        // getColorModeLabel yields a string resource id, not text, so it is resolved here against
        // the adapter's context. The shown wording therefore follows the app's current string
        // resources.
        String desc = getContext().getString(item.getColorMode().getColorModeLabel());
        text.setText(desc);

        return view;
    }
    
	@Override
	public final PrintProductData getItem(int index) {
		return mList.get(index);
	}
    
}
