/*
 * Holds one print product record decoded from a JSON object: identifier, name, price, binding type
 * and its label, print size and its label, color mode, a valid flag and a thickness. The static
 * factory of reads every field, looking up each key name through AppSettings from string
 * resources, and turns any JSON failure into an IllegalArgumentException. Codes are stored as raw
 * ints. getPrintSize and getColorMode map them through the nested PrintSize and ColorMode enums,
 * which pair each code with a drawable or string resource, while getSizeData, getColorData and
 * getPrintTypeData return the raw values.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

/** 印刷商品データ. */
public class PrintProductData implements Serializable {
    /** シリアライズ用ID. */
    private static final long serialVersionUID = 1L;

    /** 中綴じタイプ. */
    private static final int SADDLE = 0;

    /** 平綴じタイプ. */
    private static final int PERFECT = 1;

    /** テーブルカードタイプ. */
    private static final int TABLE_CARD = 2;

    /** テーブルリングタイプ. */
    private static final int TABLE_RING = 3;

    /** 中綴じリングタイプ. */
    private static final int SADDLE_RING = 4;

    /** 2Lタイプ. */
    private static final int SIZE2L = 11;

    /** Lミニカードタイプ. */
    private static final int L_MINI = 12;

    /** カラーモード：CMYK. */
    private static final int CMYK = 0;

    /** カラーモード：RGB. */
    private static final int RGB = 1;

    /** プリントサイズ：CO-TRIP. */
    private static final int CO_TRIP = 10;

    /** プリントサイズ：Mini-2L. */
    private static final int MINI_2L = 13;

    /** プリントサイズ：A5. */
    private static final int A5 = 0;

    /** プリントサイズ：B5. */
    private static final int B5 = 1;

    /** プリントサイズ：A4. */
    private static final int A4 = 2;

    /** 印刷商品ID. */
    private String mPrintProductId;

    /** 商品名. */
    private String mName;

    /** 価格. */
    private int mPrice;

    /** 製本タイプ. */
    private int mPrintType;

    /** 製本タイプラベル. */
    private String mPrintTypeLabel;

    /** 印刷サイズ. */
    private int mPrintSize;

    /** 印刷サイズラベル. */
    private String mPrintSizeLabel;

    /** カラーモード. */
    private int mColorMode;

    /** 有効フラグ. */
    private int mValidFlag;

    /** 冊子の厚み. */
    private double mThickness;

    /**
     * JSONからコンストラクト.
     * @param context {@link Context}
     * @param json JSON
     * @return コンストラクトされた印刷商品データ
     */
    public static PrintProductData of(Context context, JSONObject json) {
        // Key names are resolved at call time from resources via AppSettings, so parsing follows
        // whatever names those resources hold; the Context is needed only for this lookup.
        final String printProductIdKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_print_product_id_key);
        final String nameKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_name_key);
        final String priceKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_price_key);
        final String printTypeKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_print_type_key);
        final String printTypeLabelKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_print_type_label_key);
        final String printSizeKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_print_size_key);
        final String printSizeLabelKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_print_size_label_key);
        final String colorModeKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_color_mode_key);
        final String validFlagKey =
                AppSettings.getString(context, R.string.api_get_print_product_data_valid_flag_key);
        final String productThickness =
                AppSettings.getString(context, R.string.api_get_print_product_data_product_thickness_key);

        // Every key is read with a strict getter, so one absent key or one value of the wrong type
        // aborts the whole object; there is no partial result and no default for any field.
        try {
            final PrintProductData self = new PrintProductData();
            self.setPrintProductId(json.getString(printProductIdKey));
            self.setName(json.getString(nameKey));
            // getInt accepts a JSON number or a numeric string that can be coerced, truncating any
            // fraction, so a price of 1200.7 is stored as 1200.
            self.setPrice(json.getInt(priceKey));
            self.setPrintType(json.getInt(printTypeKey));
            self.setPrintTypeLabel(json.getString(printTypeLabelKey));
            self.setPrintSize(json.getInt(printSizeKey));
            self.setPrintSizeLabel(json.getString(printSizeLabelKey));
            self.setColorMode(json.getInt(colorModeKey));
            self.setValidFlag(json.getInt(validFlagKey));
            // Thickness is the only floating-point field, so an integer JSON value such as 3 is
            // stored as 3.0.
            self.setThickness(json.getDouble(productThickness));

            return self;
        } catch (JSONException e) {
            // The JSONException is kept as the cause, and callers receive an unchecked exception
            // that needs no throws clause.
            throw new IllegalArgumentException("illegal json.", e);
        }
    }

    /** 商品IDを取得します. */
    public final String getPrintProductId() {
        return mPrintProductId;
    }

    /** 商品IDを設定します. */
    public final void setPrintProductId(String printProductId) {
        mPrintProductId = printProductId;
    }

    /** 商品名を取得します. */
    public final String getName() {
        return mName;
    }

    /** 商品名を設定します. */
    public final void setName(String name) {
        mName = name;
    }

    /** 価格を取得します. */
    public final int getPrice() {
        return mPrice;
    }

    /** 価格を設定します. */
    public final void setPrice(int price) {
        mPrice = price;
    }

    /** 有効フラグを取得します. */
    public final int getValidFlag() {
        return mValidFlag;
    }

    /** 有効フラグを設定します. */
    public final void setValidFlag(int validFlag) {
        mValidFlag = validFlag;
    }

    /** 冊子の厚みを取得します.  */
    public final double getThickness() {
        return mThickness;
    }

    /** 冊子の厚みを設定します.  */
    public final void setThickness(double productThickness) {
        mThickness = productThickness;
    }

    /** 製本タイプを取得します.  */
    public final int getPrintTypeData() {
        // Returns the raw binding-type code; unlike size and color mode, this class has no enum
        // mapping for it.
        return mPrintType;
    }

    /** 製本タイプを設定します.  */
    public final void setPrintType(int printType) {
        mPrintType = printType;
    }

    /** 製本タイプラベルを取得します.  */
    public final String getPrintTypeLabel() {
        return mPrintTypeLabel;
    }

    /** 製本タイプラベルを設定します.  */
    public final void setPrintTypeLabel(String printTypeLabel) {
        mPrintTypeLabel = printTypeLabel;
    }

    /** プリントサイズを取得します.  */
    public final PrintSize getPrintSize() {
        // Maps the stored code through PrintSize.getPrintSize, so a code with no matching
        // constant, such as 3, comes back as PrintSize.UNKNOWN rather than null.
        return PrintSize.getPrintSize(mPrintSize);
    }

    /** プリントサイズを取得します.  */
    public final int getSizeData() {
        return mPrintSize;
    }

    /** プリントサイズを設定します.  */
    public final void setPrintSize(int printSize) {
        mPrintSize = printSize;
    }

    /** プリントサイズラベルを取得します.  */
    public final String getPrintSizeLabel() {
        return mPrintSizeLabel;
    }

    /** プリントサイズラベルを設定します.  */
    public final void setPrintSizeLabel(String printSizeLabel) {
        mPrintSizeLabel = printSizeLabel;
    }

    /** カラーモードを取得します.  */
    public final ColorMode getColorMode() {
        // Maps the stored code through ColorMode.getColorMode, which falls back to CMYK, so an
        // unrecognized code such as 7 reads as CMYK, not UNKNOWN.
        return ColorMode.getColorMode(mColorMode);
    }

    /** カラーモードを取得します.  */
    public final int getColorData() {
        return mColorMode;
    }

    /** カラーモードを設定します. */
    public final void setColorMode(int colorMode) {
        mColorMode = colorMode;
    }

    /** 商品画質(カラーモード). */
    public enum ColorMode {
        /**
         * Each constant pairs an API color-mode code with a string resource for its label; CMYK is
         * code 0 and RGB code 1, taken from the outer class constants.
         */
        CMYK(PrintProductData.CMYK, R.string.quality_normal),
        RGB(PrintProductData.RGB, R.string.quality_high),
        /**
         * UNKNOWN carries Integer.MIN_VALUE as its code, so getColorMode returns it only for that
         * exact value.
         */
        UNKNOWN(Integer.MIN_VALUE, R.string.unknown);

        /** 画質ID. */
        int colorModeId;
        /** 画質ラベル. */
        int colorModeLabel;

        /**
         * コンストラクタ.
         * @param colorModeId ID
         * @param colorModeLabel ドロワの選択画質ラベル
         */
        ColorMode(int colorModeId, int colorModeLabel) {
            this.colorModeId = colorModeId;
            this.colorModeLabel = colorModeLabel;
        }

        /**
         * 画質ID取得.
         * @return 画質ID
         */
        public int getColorModeId() {
            return colorModeId;
        }

        /**
         * 画質ラベル取得.
         * @return 画質ラベル
         */
        public int getColorModeLabel() {
            return colorModeLabel;
        }

        /**
         * ID→画質モード取得.
         * @param id ID
         * @return 画質モード
         * 該当なければcmyk
         */
        public static ColorMode getColorMode(final int id) {
            // Scans the constants in declaration order and returns the first whose code equals id.
            for (ColorMode e : ColorMode.values()) {
                if (id == e.getColorModeId()) {
                    return e;
                }
            }
            // No match returns CMYK; for example, id 5 matches none of 0, 1 or Integer.MIN_VALUE
            // and so yields CMYK.
            return CMYK;
        }
    }

    /** プリントサイズ. */
    public enum PrintSize {
        /**
         * Each constant pairs a print-size code from the outer constants with a drawable resource;
         * the codes are 0, 1, 2, 10, 11, 12 and 13, so they are not contiguous.
         */
        A5(PrintProductData.A5, R.drawable.size_a5),
        B5(PrintProductData.B5, R.drawable.size_b5),
        A4(PrintProductData.A4, R.drawable.size_a4),
        CO_TRIP(PrintProductData.CO_TRIP, R.drawable.size_co_trip),
        SIZE2L(PrintProductData.SIZE2L, R.drawable.size_2l),
        L_MINI(PrintProductData.L_MINI, R.drawable.size_lmini),
        MINI_2L(PrintProductData.MINI_2L, R.drawable.size_2lmini),
        /**
         * UNKNOWN uses Integer.MIN_VALUE as its code and supplies the fallback image.
         */
        UNKNOWN(Integer.MIN_VALUE, R.drawable.size_unknown);

        /** プリントサイズID. */
        int printSizeId;
        /** サイズ画像. */
        int sizeImage;

        /**
         * コンストラクタ.
         * @param id ID
         * @param image 画像
         */
        PrintSize(int id, int image) {
            printSizeId = id;
            sizeImage = image;
        }

        /**
         * サイズ画像を取得します.
         * @return 画像ID
         */
        public int getSizeImage() {
            return sizeImage;
        }

        /**
         * サイズ画像をセットします.
         */
        public void setSizeImage(int image) {
            // An enum constant is a single shared instance, so changing its image here changes it
            // for every caller using that constant for the rest of the process.
            sizeImage = image;
        }

        /**
         * IDからサイズを取得します.
         * @param id ID
         * @return プリントサイズ
         * 該当なければunknown
         */
        public static PrintSize getPrintSize(final int id) {
            // Linear scan over the constants; for example, id 13 returns MINI_2L.
            for (PrintSize size : PrintSize.values()) {
                if (id == size.printSizeId) {
                    return size;
                }
            }
            // Any unlisted code, such as 3, returns UNKNOWN instead of null, so callers always get
            // an image resource to read.
            return UNKNOWN;
        }
    }
}
