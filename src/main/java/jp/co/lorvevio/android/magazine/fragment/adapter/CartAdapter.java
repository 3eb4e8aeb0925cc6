/*
 * Binds each Cart entry to a recycled cart_item row, showing an asynchronously loaded cover,
 * expiry date, ID, label and price. The row then shows either three option controls and a quantity
 * box, if the item has not expired, or read-only summary text. Print options come from the
 * template's product list via TemplateDao and from single products via PrintProductDao. The
 * controls narrow in a fixed order: print type, then colour mode within that type, then products
 * sharing both. User actions go to a CartAdapterListener, and lookup failures go to its
 * onHandleException.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroDateUtis;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.PrintProductDao;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.worker.UnobfuscatedBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.OrderUtil;
import jp.co.lorvevio.android.magazine.vo.Cart;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * カートアリストアダプタ
 */
public class CartAdapter extends ArrayAdapter<Cart> {

    // View参照クラス
    private static class ViewHolder {
        /**
         * Views found once per inflated row by initColumnLayout and reused through the row's tag;
         * card is recoloured on every bind according to expiry.
         */
        private CardView card = null;
        private ImageView img = null;
        private ImageView menu = null;
        private TextView expired = null;
        private TextView printID = null;
        private TextView label = null;
        private TextView price = null;
        private Spinner typeSpinner = null;
        private TextView noType = null;
        private Spinner qualitySpinner = null;
        private TextView noQuality = null;
        private Spinner sizeSpinner = null;
        private TextView noSize = null;
        /**
         * spinnerContainer and qtyContainer are shown only for unexpired items, while
         * labelContainer, type, qualityAndSize and qty carry the read-only text for expired items.
         */
        private LinearLayout spinnerContainer = null;
        private EditText qtyBox = null;
        private LinearLayout qtyContainer = null;
        private LinearLayout labelContainer = null;
        private TextView type = null;
        private TextView qualityAndSize = null;
        private TextView qty = null;
    }

    // インフレータ
    private LayoutInflater mInflater;
    // カートリスト
    private List<Cart> mList;
    // イベント通知先リスナ
    private CartAdapterListener mListener;
    // プレースホルダ画像
    private static Bitmap sPlaceHolder = null;
    // コンテキスト
    private Context mContext;

    /**
     * コンストラクタ
     */
    public CartAdapter(Context context, int resource, List<Cart> objects, CartAdapterListener listener) {
        // mList refers to the same list handed to ArrayAdapter, so the position passed to getView
        // indexes it directly. The constructor also replaces the static sPlaceHolder bitmap on
        // every construction.
        super(context, resource, objects);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = objects;
        mListener = listener;
        // プレースホルダ画像の設定
        sPlaceHolder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.preparation_cover);
    }

    /**
     * Returning false makes every row non-selectable as a list item, so interaction happens only
     * through the child views wired in getView (menu, cover, spinners, quantity box).
     */
    @Override
    public boolean isEnabled(int position) {
        // リスト要素の無効化
        return false;
    }

    /**
     * Binds one row in a fixed order: recycle or inflate, wire clicks, fill fixed fields, resolve
     * the cart's product from its template, set the price, then apply the expired or valid layout.
     * Any lookup failure is reported with the finish flag true, and the row is returned as filled
     * so far.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is used only for a newly inflated row; recycled rows replace it with
        // the holder stored in their tag.
        ViewHolder holder = new ViewHolder();
        if (CommonUtils.isNull(convertView)) {
            convertView = mInflater.inflate(R.layout.cart_item, null);
            initColumnLayout(holder, convertView);
            convertView.setTag(holder);
        }
        else {
            // A recycled row's quantity box still carries the watcher bound to the Cart it last
            // showed. Removing it first stops the setText below from writing this row's number
            // into that other Cart and calling onUpdateCart for it.
            holder = (ViewHolder) convertView.getTag();
            if((!CommonUtils.isNull(holder.qtyBox.getTag()))&&(holder.qtyBox.getTag() instanceof TextWatcher)){
                holder.qtyBox.removeTextChangedListener((TextWatcher)holder.qtyBox.getTag());
            }
        }

        // カート項目を取得
        final Cart item = mList.get(position);
        // 現時点日時

        boolean isExpired=new Date().getTime()>item.getExpireDate().getTime();

        // イベントを設定
        holder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The captured item, not the position, is passed, so the listener gets the right
                // Cart even if the list has shifted since binding.
                mListener.onClickedDelete(item);
            }
        });
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClickedPreview(item);
            }
        });

        // アイコンを設定
        setIcon(holder.img, item.getPreviewId());
        // 有効期限を設定
        holder.expired.setText(mContext.getString(R.string.S3807, AsunaroDateUtis.getLocalFormattedDateString(item.getExpireDate(), mContext.getString(R.string.order_history_browse_date_format))));
        // ID設定
        holder.printID.setText(item.getDisplayPrintBookId());
        // ラベル設定
        holder.label.setText(item.getLabel());

        // The template's full product list is used here only to find the cart's current product
        // and confirm it still belongs to that template.
        ArrayList<PrintProductData> pplist = null;
        try {
            pplist = getPrintProductListByTemplateId(item.getTemplateId());
        } catch (AppException ame) {
            mListener.onHandleException(R.string.ErrMsg, ame, true);
            return convertView;
        }
        // getSelectedData returns null when the cart's print product ID is not among the
        // template's products, which is reported as E101901.
        PrintProductData selectedData = getSelectedData(pplist, item.getPrintProductId());
        if (CommonUtils.isNull(selectedData)) {
            mListener.onHandleException(R.string.ErrMsg, new AppException(ErrorCode.E101901), true);
            return convertView;
        }

        // 値段を設定
        holder.price.setText(getPrice(item, selectedData));

        // isExpired compares the current time in milliseconds with the expire date, captured once
        // per bind. An equal time counts as valid, and a row that passes its expiry while on
        // screen keeps the editable layout until it is bound again.
        if (isExpired) {
            setExpiredLayout(holder, item, selectedData);
        } else {
            // The valid layout must be applied before the spinners, because a recycled row may
            // still have the containers hidden by setExpiredLayout.
            setValidLayout(holder);

            // 種類スピナーを設定
            try {
                // The three setters run in narrowing order: type, then colour mode, then size.
                // Each one re-reads the cart's current print product, and on failure the caught
                // exception is replaced by a code specific to that step (E101902 to E101904).
                setPrintTypeSpinner(holder, item);
            } catch (AppException ame) {
                mListener.onHandleException(R.string.ErrMsg, new AppException(ErrorCode.E101902), true);
                return convertView;
            }

            // 品質スピナーを設定
            try {
                setColorModeSpinner(holder, item);
            } catch (AppException ame) {
                mListener.onHandleException(R.string.ErrMsg, new AppException(ErrorCode.E101903), true);
                return convertView;
            }

            // サイズスピナーを設定
            try {
                setSizeSpinner(holder, item);
            } catch (AppException ame) {
                mListener.onHandleException(R.string.ErrMsg, new AppException(ErrorCode.E101904), true);
                return convertView;
            }

            // 数量ボックスを設定
            holder.qtyBox.setText(String.valueOf(item.getQty()));
            // The watcher is added only after the box is filled from item.getQty(), so filling the
            // box does not itself produce an update.
            TextWatcher waw = new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                public void afterTextChanged(Editable editable) {
                    // Input is normalised before comparing: empty text, non-numeric text, a number
                    // beyond int range (NumberFormatException) and zero all become 1. For example
                    // "" gives 1, "abc" gives 1, "0" gives 1 and "12" gives 12. Only the Cart is
                    // changed; the box keeps what was typed.
                    int qty = item.getQty();
                    int newQty = 1;
                    try {
                        if (!editable.toString().equals("")) {
                            newQty = Integer.valueOf(editable.toString());
                        }
                    } catch (NumberFormatException nfe) {
                        newQty = 1;
                    }
                    if (newQty == 0) {
                        newQty = 1;
                    }
                    // The Cart is written and the listener notified only when the value actually
                    // differs. Typing "3" over an existing quantity of 3 therefore sends nothing.
                    if (qty != newQty) {
                        item.setQty(newQty);
                        mListener.onUpdateCart(item);
                    }
                }
            };
            holder.qtyBox.addTextChangedListener(waw);
            // The watcher is kept in the EditText's tag so the next bind of this recycled row can
            // find and remove it.
            holder.qtyBox.setTag(waw);
        }

        return convertView;
    }

    /**
     * Shows one entry per print type found in the template. With exactly one type, plain text
     * replaces the spinner, and tapping it reports the label through onCannotChange.
     */
    private void setPrintTypeSpinner(ViewHolder holder, final Cart item) throws AppException {
        // 同じカートの印刷商品データリストを取得
        final ArrayList<PrintProductData> list = getPrintProductListByTemplateIdGroupByPrintType(item.getTemplateId());
        // Throws AppException (E101905) when the product is not found, which getView turns into
        // E101902.
        final PrintProductData nowData = getPrintProductData(item.getPrintProductId());
        // スピナーなしの時(種類が一つ)
        if (list.size() == 1) {
            holder.typeSpinner.setVisibility(View.GONE);
            holder.noType.setVisibility(View.VISIBLE);
            String typeLabel = nowData.getPrintTypeLabel();
            holder.noType.setText(typeLabel);
            holder.noType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCannotChange(nowData.getPrintTypeLabel());
                }
            });
        } else {
            // スピナーありの時(種類が複数)
            holder.typeSpinner.setVisibility(View.VISIBLE);
            holder.noType.setVisibility(View.GONE);
            // アダプタ取得(スピナー)
            PrintTypeSpinnerAdapter adapter = new PrintTypeSpinnerAdapter(mContext, R.layout.spinner_list_item, list);
            holder.typeSpinner.setAdapter(adapter);
            holder.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Spinner also delivers a selection event for the initial setSelection below.
                    // Comparing against the current type means that event sends nothing, and only
                    // a real change reaches onChangePrintType. The Cart itself is not modified
                    // here; only the new type value is passed.
                    if (nowData.getPrintTypeData() != list.get(position).getPrintTypeData()) {
                        mListener.onChangePrintType(item, list.get(position).getPrintTypeData());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Preselects the first entry whose print type matches the cart's current product, so
            // the spinner opens on the current choice.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getPrintTypeData() == nowData.getPrintTypeData()) {
                    holder.typeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as the type spinner, but the list holds at most one CMYK and one RGB product
     * within the cart's current print type.
     */
    private void setColorModeSpinner(ViewHolder holder, final Cart item) throws AppException {
        // 同じカートの、同じ印刷タイプの印刷商品リストを取得
        final ArrayList<PrintProductData> list = getPrintProductListByTemplateIdAndPrintTypeGroupByColorMode(item.getTemplateId(), item.getPrintProductId());
        final PrintProductData nowData = getPrintProductData(item.getPrintProductId());
        // スピナーなしの時(品質が一つ)
        if (list.size() == 1) {
            // The colour mode supplies a string resource ID, which is resolved to the displayed
            // label here.
            final String qualityLablel = mContext.getString(nowData.getColorMode().getColorModeLabel());
            holder.qualitySpinner.setVisibility(View.GONE);
            holder.noQuality.setVisibility(View.VISIBLE);
            holder.noQuality.setText(qualityLablel);
            holder.noQuality.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCannotChange(qualityLablel);
                }
            });
        } else {
            holder.qualitySpinner.setVisibility(View.VISIBLE);
            holder.noQuality.setVisibility(View.GONE);
            // アダプタ取得(スピナー)
            PrintQualitySpinnerAdapter adapter = new PrintQualitySpinnerAdapter(mContext, R.layout.spinner_list_item, list);
            holder.qualitySpinner.setAdapter(adapter);
            holder.qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the fact of a change is reported. Neither the new colour mode nor a new
                    // product is passed, and the Cart is left untouched.
                    if (nowData.getColorMode() != list.get(position).getColorMode()) {
                        mListener.onChangeQuality(item);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getColorMode() == nowData.getColorMode()) {
                    holder.qualitySpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Lists every product sharing the cart's current print type and colour mode, so each entry
     * differs by size. This is the only option control that edits the Cart itself before notifying
     * the listener.
     */
    private void setSizeSpinner(final ViewHolder holder, final Cart item) throws AppException {
        // 同じカートの、同じ印刷タイプの、同じカラーモードの印刷商品リストを取得
        final ArrayList<PrintProductData> list=getPrintProductListByTemplateIdAndPrintTypeAndColorMode(item.getTemplateId(),item.getPrintProductId());
        final PrintProductData printProductData = getPrintProductData(item.getPrintProductId());
        // スピナーなしの時(サイズが一つ)
        if (list.size() == 1) {
            final String sizeLabel = printProductData.getPrintSizeLabel();
            holder.sizeSpinner.setVisibility(View.GONE);
            holder.noSize.setVisibility(View.VISIBLE);
            holder.noSize.setText(sizeLabel);
            holder.noSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onCannotChange(sizeLabel);
                }
            });
        } else {
            holder.sizeSpinner.setVisibility(View.VISIBLE);
            holder.noSize.setVisibility(View.GONE);
            // アダプタ取得(スピナー)
            PrintProductSpinnerAdapter adapter = new PrintProductSpinnerAdapter(mContext, R.layout.spinner_list_item, list);
            holder.sizeSpinner.setAdapter(adapter);
            holder.sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selection equal to the cart's current product (including the initial
                    // setSelection) does nothing. Otherwise the price text is refreshed at once,
                    // and the cart's product ID, label (taken from the new product's print type
                    // label) and price are overwritten before onUpdateCart.
                    String selected = item.getPrintProductId();
                    PrintProductData newData = list.get(position);
                    if (!selected.equals(newData.getPrintProductId())) {
                        holder.price.setText(getPrice(item, newData));
                        item.setPrintProductId(newData.getPrintProductId());
                        item.setPrintProductLabel(newData.getPrintTypeLabel());
                        item.setPrice(newData.getPrice());
                        mListener.onUpdateCart(item);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Preselection matches on product ID rather than on size, because every entry here
            // already shares the type and colour mode.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getPrintProductId().equals(item.getPrintProductId())) {
                    holder.sizeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    private TemplateData getTemplate(String templateId) throws AppException {
        // テンプレートDAOを取得
        TemplateDao td = TemplateDao.getWritable(mContext);
        return td.getTemplateDataById(templateId);
    }

    private ArrayList<PrintProductData> getPrintProductListByTemplateId(String templateId) throws AppException {
        TemplateData t = getTemplate(templateId);
        // The cast requires the template's product list to be an ArrayList at runtime.
        return (ArrayList<PrintProductData>) t.getPrintProductList();
    }

    /**
     * Keeps the first product of each print type in template order, as one representative per
     * type. For example, types [1, 1, 2, 1, 3] keep the products at indexes 0, 2 and 4.
     */
    private ArrayList<PrintProductData> getPrintProductListByTemplateIdGroupByPrintType(String templateId) throws AppException {
        ArrayList<PrintProductData> list = getPrintProductListByTemplateId(templateId);
        ArrayList<Integer> cache = new ArrayList<>();
        ArrayList<PrintProductData> newList = new ArrayList<>();
        for (PrintProductData data : list) {
            if (!cache.contains(data.getPrintTypeData())) {
                cache.add(data.getPrintTypeData());
                newList.add(data);
            }
        }
        return newList;
    }

    /**
     * The print type comes from the current product via PrintProductDao, then the template's list
     * is filtered to products of that type, keeping template order.
     */
    private ArrayList<PrintProductData> getPrintProductListByTemplateIdAndPrintType(String templateId, String printProductId) throws AppException {
        int printType = getPrintProductData(printProductId).getPrintTypeData();
        ArrayList<PrintProductData> list = getPrintProductListByTemplateId(templateId);
        ArrayList<PrintProductData> newList = new ArrayList<>();
        for (PrintProductData data : list) {
            if (printType == data.getPrintTypeData()) {
                newList.add(data);
            }
        }
        return newList;
    }

    /**
     * Builds at most two entries, always the first CMYK before the first RGB, whatever the
     * template order. For example [RGB a, CMYK b, CMYK c] becomes [b, a], and colour modes other
     * than these two are dropped.
     */
    private ArrayList<PrintProductData> getPrintProductListByTemplateIdAndPrintTypeGroupByColorMode(String templateId, String printProductId) throws AppException {
        ArrayList<PrintProductData> list = getPrintProductListByTemplateIdAndPrintType(templateId, printProductId);
        ArrayList<PrintProductData> newList = new ArrayList<>();
        for (PrintProductData data : list) {
            if (data.getColorMode() == PrintProductData.ColorMode.CMYK) {
                newList.add(data);
                break;
            }
        }
        for (PrintProductData data : list) {
            if (data.getColorMode() == PrintProductData.ColorMode.RGB) {
                newList.add(data);
                break;
            }
        }
        return newList;
    }

    /**
     * Filters the type-matched list again by the current product's colour mode, so the result
     * always contains the current product when the template lists it.
     */
    private ArrayList<PrintProductData> getPrintProductListByTemplateIdAndPrintTypeAndColorMode(String templateId, String printProductId) throws AppException {
        PrintProductData.ColorMode colorMode = getPrintProductData(printProductId).getColorMode();
        ArrayList<PrintProductData> list = getPrintProductListByTemplateIdAndPrintType(templateId, printProductId);
        ArrayList<PrintProductData> newList = new ArrayList<>();

        for (PrintProductData data : list) {
            if (colorMode == data.getColorMode()) {
                newList.add(data);
            }
        }
        return newList;
    }

    /**
     * Linear search returning the first product whose ID matches, or null. printProductId must not
     * be null, since equals is called on it.
     */
    private PrintProductData getSelectedData(List<PrintProductData> dataList, String printProductId) {
        for (PrintProductData data : dataList) {
            if (printProductId.equals(data.getPrintProductId())) {
                return data;
            }
        }
        return null;
    }

    /**
     * The base price is the product price plus the cart's royalty when it has royalty data. For
     * example, 1000 plus a royalty of 200 gives 1200.
     */
    private String getPrice(Cart item, PrintProductData data) {
        long price = data.getPrice();
        if (item.hasRoyaltyData()) {
            price += item.getRoyalty();
        }

        // The two formats are chosen by whether the default locale's country equals Japan's
        // country code.
        String country_current = Locale.JAPAN.getCountry();
        // 取得できたロケールの国情報に同じか判定
        if (country_current.equals(Locale.getDefault().getCountry())) {
            int preTax = (int) price;
            int afterTax = AppUtil.getTaxInclPrice( getContext(), preTax);
            // For the Japan format, S3840 receives the tax-inclusive amount from
            // AppUtil.getTaxInclPrice first and the pre-tax amount second. Both are formatted with
            // default-locale grouping, and the long is narrowed to int before the tax calculation.
            return mContext.getString(R.string.S3840, NumberFormat.getInstance().format(afterTax), NumberFormat.getInstance().format(price));
        } else {
            return mContext.getString(R.string.S3819, NumberFormat.getInstance().format(price));
        }
    }

    /**
     * Single-product lookup shared by the spinner setters; a missing product becomes AppException
     * E101905 instead of a null result.
     */
    private PrintProductData getPrintProductData(String printProductId) throws AppException {
        PrintProductDao dao = PrintProductDao.getWritable(mContext);
        PrintProductData data = dao.getProductDataById(printProductId);
        if (CommonUtils.isNull(data)) {
            throw new AppException(ErrorCode.E101905);
        }
        return data;
    }

    /**
     * Run only for newly inflated rows. The size spinner and its text are bound to the
     * cart_item_type_* IDs, while the print-type pair uses cart_item_print_type_*.
     */
    private void initColumnLayout(ViewHolder holder, View row) {
        holder.card = (CardView) row.findViewById(R.id.cart_item_card);
        holder.img = (ImageView) row.findViewById(R.id.cart_item_cover);
        holder.menu = (ImageView) row.findViewById(R.id.cart_item_menu);
        holder.expired = (TextView) row.findViewById(R.id.cart_item_expire_date);
        holder.printID = (TextView) row.findViewById(R.id.cart_item_print_id);
        holder.label = (TextView) row.findViewById(R.id.cart_item_label);
        holder.price = (TextView) row.findViewById(R.id.cart_item_price);
        holder.typeSpinner = (Spinner) row.findViewById(R.id.cart_item_print_type_spinner);
        holder.noType = (TextView) row.findViewById(R.id.cart_item_print_type_no_spinner);
        holder.qualitySpinner = (Spinner) row.findViewById(R.id.cart_item_quality_spinner);
        holder.noQuality = (TextView) row.findViewById(R.id.cart_item_quality_no_spinner);
        holder.sizeSpinner = (Spinner) row.findViewById(R.id.cart_item_type_spinner);
        holder.noSize = (TextView) row.findViewById(R.id.cart_item_type_no_spinner);
        holder.qtyBox = (EditText) row.findViewById(R.id.cart_item_qty_edit);
        holder.spinnerContainer = (LinearLayout) row.findViewById(R.id.cart_item_spinner_container);
        holder.qtyContainer = (LinearLayout) row.findViewById(R.id.cart_item_qty_edit_container);
        holder.type = (TextView) row.findViewById(R.id.cart_item_print_type);
        holder.qualityAndSize = (TextView) row.findViewById(R.id.cart_item_quality_and_type);
        holder.qty = (TextView) row.findViewById(R.id.cart_item_qty);
        holder.labelContainer=(LinearLayout)row.findViewById(R.id.cart_item_label_container);
    }

    /**
     * The cover is the file named "0" inside the cart preview directory for previewId.
     * inSampleSize 2 halves each dimension (a quarter of the pixels), and RGB_565 uses 2 bytes per
     * pixel. The shared placeholder shows until loading finishes.
     */
    private void setIcon(ImageView imageView, String previewId) {
        // 表示画像取得
        Uri uri = Uri.withAppendedPath(OrderUtil.getCartPreviewDirPath(mContext, previewId), String.valueOf(0));

        // オプション設定
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap unobfuscatedBitmap = new UnobfuscatedBitmapWorkerTask.UnobfuscatedBitmap(uri.getPath(), options);
        // ビットマップの読み込み
        UnobfuscatedBitmapWorkerTask.loadBitmapAsync(mContext, unobfuscatedBitmap, imageView, sPlaceHolder);
    }

    /**
     * Turns the row read-only: red expiry text and a grey card, with the type, colour mode plus
     * size, and quantity shown as plain text instead of controls.
     */
    private void setExpiredLayout(ViewHolder holder,final Cart item,final PrintProductData data){
        // テキストカラーを設定
        holder.expired.setTextColor(ContextCompat.getColor(mContext, R.color
                .app_text_color_red));
        holder.card.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.app_back_color_gray_2));

        // タイプ設定
        holder.type.setText(data.getPrintTypeLabel());
        // 品質とサイズ設定
        StringBuilder qnt = new StringBuilder(mContext.getString(data.getColorMode().getColorModeLabel())).append("  ").append(data.getPrintSizeLabel());
        // The colour mode label and the size label are joined with two spaces into one text view.
        holder.qualityAndSize.setText(qnt.toString());
        // 数量設定
        holder.qty.setText(mContext.getString(R.string.S3836,String.valueOf(item.getQty())));
        // スピナーを非表示に
        holder.spinnerContainer.setVisibility(View.GONE);
        // 数量ボックスを非表示に
        holder.qtyContainer.setVisibility(View.GONE);

        // 各項目の有効化
        holder.labelContainer.setVisibility(View.VISIBLE);
        // These are made visible explicitly because setValidLayout may have hidden them when this
        // view last showed an unexpired item.
        holder.type.setVisibility(View.VISIBLE);
        holder.qty.setVisibility(View.VISIBLE);
    }

    /**
     * Recycled views can alternate between expired and valid items, so this resets the colours and
     * container visibility that setExpiredLayout changes.
     */
    private void setValidLayout(ViewHolder holder){
        // テキストカラーを設定
        holder.expired.setTextColor(ContextCompat.getColor(mContext, R.color
                .app_text_color_main));
        holder.card.setCardBackgroundColor(ContextCompat.getColor(mContext,R.color.app_back_color));

        // 数量ボックスを表示に
        holder.qtyContainer.setVisibility(View.VISIBLE);
        // スピナーを表示に
        holder.spinnerContainer.setVisibility(View.VISIBLE);

        //各項目の無効化
        holder.labelContainer.setVisibility(View.GONE);
        // Only the quantity text is hidden here; the editable box in qtyContainer, made visible
        // above, takes its place.
        holder.qty.setVisibility(View.GONE);
    }

    /**
     * リストの各要素と共通動作を行うリスナ
     */
    public interface CartAdapterListener {

        /**
         * 削除ボタン押下時に呼ばれる
         *
         * @param cart カート
         */
        void onClickedDelete(Cart cart);

        /**
         * プレビュー押下時に呼ばれる
         *
         * @param cart カート
         */
        void onClickedPreview(Cart cart);

        /**
         * 印刷タイプ変更時に呼ばれる
         *
         * @param cart カート
         * @param newType 変更後の印刷タイプ
         */
        void onChangePrintType(Cart cart, int newType);

        /**
         * 品質変更時に呼ばれる
         *
         * @param cart カート
         */
        void onChangeQuality(Cart cart);

        /**
         * 各種変更不可の時に呼ばれる
         *
         * @param label 現在の選択項目名
         */
        void onCannotChange(String label);

        /**
         * 印刷部数などが変更された時に呼ばれる
         *
         * @param cart カート
         */
        void onUpdateCart(Cart cart);

        /**
         * 例外発生時に呼ばれる
         *
         * @param msgId    エラーダイアログへ表示するメッセージのリソースID
         * @param e            例外
         * @param finish   終了フラグ
         */
        void onHandleException(int msgId, BaseAppException e, boolean finish);
    }
}
