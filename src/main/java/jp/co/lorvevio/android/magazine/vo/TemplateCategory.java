/*
 * Parses a template category from an API JSON object. The JSON key names are read from string
 * resources through AppSettings rather than written into the code. of() fills the id, sort, name
 * and product type, and keeps the template ids as one raw string. The caller passes in the
 * category type. The template list is not filled by of() and stays null until setTemplates is
 * called.
 */
package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.magazine.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mCategoryType;
    private int mId;
    private int mSort;
    private String mName;
    private int mProductType;
    private String mTemplateIds;
    private List<TemplateData> mTemplates;

    /**
     * Values used for mCategoryType: an ordinary category or a recommendation group.
     */
    public static final int TYPE_CATEGORY = 0;

    public static final int TYPE_RECOMMEND = 1;

    /**
     * Product type constants; of() stores whatever int the JSON holds and does not check it
     * against these.
     */
    public static final int PHOTOBOOK = 0;
    public static final int CALENDAR = 1;

    /**
     * A missing key or a value of the wrong type raises a JSONException. That exception is
     * rethrown as an unchecked IllegalArgumentException, so no half-filled object is ever
     * returned. The five keys are fetched before parsing, so each call reads the resources again.
     */
    public static TemplateCategory of(Context c, JSONObject o, int categoryType) {
        String idKey = AppSettings.getString(c, R.string.api_get_category_data_category_id_key);
        String sortIdKey = AppSettings.getString(c,
                R.string.api_get_category_data_category_sort_id_key);
        String nameKey = AppSettings.getString(c,
                R.string.api_get_category_data_category_name_key);
        String productTypeKey = AppSettings.getString(c,
                R.string.api_get_category_data_category_product_type_key);
        String templateArrayKey = AppSettings.getString(c,
                R.string.api_get_category_data_category_template_array_key);

        // The catch block always throws, so the value returned below is never null.
        TemplateCategory self = null;

        try {
            self = new TemplateCategory();
            self.setCategoryType(categoryType);
            self.setId(o.getInt(idKey));
            self.setSort(o.getInt(sortIdKey));
            self.setName(o.getString(nameKey));
            self.setProductType(o.getInt(productTypeKey));
            // The template id list is kept as the unparsed string from the JSON. Turning it into
            // TemplateData objects is left to whoever calls setTemplates.
            self.setTemplateIds(o.getString(templateArrayKey));

        } catch (JSONException e) {

            throw new IllegalArgumentException("illegal json.", e);

        }

        return self;
    }

    public final void setCategoryType(int categoryType) {
        mCategoryType = categoryType;
    }
    public final int getCategoryType() {
        return mCategoryType;
    }

    public final void setId(int id) {
        this.mId = id;
    }
    public final int getId() {
        return mId;
    }

    public final void setSort(int sort) {
        this.mSort = sort;
    }
    public final int getSort() {
        return mSort;
    }

    public final void setName(String name) {
        this.mName = name;
    }
    public final String getName() {
        return mName;
    }

    public final void setProductType(int productType) {
        this.mProductType = productType;
    }
    public final int getProductType() {
        return mProductType;
    }

    public final void setTemplates(List<TemplateData> templates) {
        this.mTemplates = templates;
    }
    public final List<TemplateData> getTemplates() {
        return this.mTemplates;
    }

    public final void setTemplateIds(String templateIds) {
        this.mTemplateIds = templateIds;
    }
    public final String getTemplateIds() {
        return mTemplateIds;
    }

}
