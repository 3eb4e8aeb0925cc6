/*
 * Renders each template category as one row: a title, a "more" button and four fixed column slots
 * that show the category's first four templates. getView recycles row views through a ViewHolder
 * stored in the view tag, then fills each slot through setColumn, which starts an asynchronous
 * cover load, binds click and long-click handlers and sets the price label and holiday marker.
 * getLabelString decides the label text, using checkTemplateExist to hide it when the template is
 * already on disk. Every user action goes to the single OnClickSelectedTmpListener, which must be
 * set before the list can be touched.
 */
package jp.co.lorvevio.android.magazine.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.task.worker.FilePathBitmapWorkerTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.vo.TemplateCategory;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * カテゴリーアダプタ
 */
public class CategoryFragmentAdapter extends ArrayAdapter<TemplateCategory>
{
    /**
     * コンテキスト.
     */
    private Context mContext;

    /**
     * リスト.
     */
    private List<TemplateCategory> mList;

    /**
     * リスナ.
     */
    private OnClickSelectedTmpListener mListener;

    /**
     * インフレータ.
     */
    private LayoutInflater mInflater;

    /**
     * BitmpaFactoryオプション.
     */
    private BitmapFactory.Options mOption;

    /**
     * プレースホルダー.
     */
    private static Bitmap sPlaceHolder;

    /**
     * コンストラクタ.
     * @param   context     {@link Context}
     * @param   resId
     * @param   list        {@link List} TemplateCategory一覧
     */
    public CategoryFragmentAdapter(Context context, int resId,
                                              List<TemplateCategory> list)
    {
        super(context, resId, list);
        mContext = context;
        mList = list;
        mInflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOption = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which halves the memory
        // of each decoded cover thumbnail.
        mOption.inPreferredConfig = Bitmap.Config.RGB_565;
        // The field is static, so each new adapter decodes the gray square again and replaces the
        // bitmap that every instance hands to the loader as what shows until a cover arrives.
        sPlaceHolder = BitmapFactory
                .decodeResource(getContext().getResources(),
                        R.drawable.square_img_gray,
                        null);
    }

    /**
     * Returning false for every position keeps the rows themselves from being selected; all
     * interaction comes from the "more" button and the column views, which carry their own
     * listeners.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }

    /**
     * カテゴリーのViewHolder.
     *
     */
    public static class ViewHolder
    {
        /**
         * もっとみるボタン.
         */
        public View button = null;

        /**
         * タイトル.
         */
        public TextView title = null;

        /**
         * 第1カラム.
         */
        public View column0 = null;

        /**
         * 第2カラム.
         */
        public View column1 = null;

        /**
         * 第3カラム.
         */
        public View column2 = null;

        /**
         * 第4カラム.
         */
        public View column3 = null;

    }

    /**
     * A null view means nothing can be recycled, so the row is inflated and its child views are
     * looked up once and kept in the holder; otherwise the holder saved in the tag is reused and
     * only the data binding below runs.
     */
    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        // ViewHolder
        ViewHolder holder = new ViewHolder();

        // 新規作成
        if (CommonUtils.isNull(view))
        {
            // Because a non-null root is passed, inflate attaches the layout to this throwaway
            // FrameLayout and returns the FrameLayout, so the layout's own root keeps its layout
            // params and the returned row is the wrapper.
            view = mInflater.inflate(
                    R.layout.select_template_category_column,
                    new FrameLayout(getContext()));
            holder.button = view.findViewById(
                    R.id.select_template_category_column_more);
            holder.title = (TextView) view.findViewById(
                    R.id.select_template_category_column_title);
            holder.column0 = view.findViewById(
                    R.id.select_template_category_column_0);
            holder.column1 = view.findViewById(
                    R.id.select_template_category_column_1);
            holder.column2 = view.findViewById(
                    R.id.select_template_category_column_2);
            holder.column3 = view.findViewById(
                    R.id.select_template_category_column_3);

            // Storing the holder in the tag is what lets the else branch skip all the findViewById
            // calls when the row is recycled.
            view.setTag(holder);
        }
        else
        {
            holder = ((ViewHolder)view.getTag());
        }

        // mList is the same list given to super, so positions here match the count that
        // ArrayAdapter reports.
        TemplateCategory category = mList.get(position);

        // Final so the anonymous listener can capture it; the "more" button receives the whole
        // list, including templates past the fourth that no column shows.
        final List<TemplateData> templates = category.getTemplates();
        // A new listener is set on every bind, so a recycled row's button never keeps the previous
        // category's template list.
        holder.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mListener is read only when the click happens, so it must have been set through
                // setOnClickSelectedTmpListener before the row is touched.
                mListener.onClickCategoryLabel(templates);
                return;
            }
        });

        // タイトル
        holder.title.setText(category.getName());

        // カラム
        int column = templates.size();

        // カラム1
        if (1 <= column && !CommonUtils.isNull(templates.get(0)))
        {
            // Viewの表示
            holder.column0.setVisibility(View.VISIBLE);

            // Viewのセット
            setColumn(holder.column0,
                      templates.get(0));
        }
        else
        {
            // Viewの非表示
            holder.column0.setVisibility(View.INVISIBLE);

            // Clearing both listeners stops a recycled column that last showed another category's
            // template from still reacting, and INVISIBLE rather than GONE keeps the slot's width
            // so the other columns stay aligned; with 2 templates, columns 0 and 1 are shown and
            // columns 2 and 3 are blank but hold their space.
            holder.column0.setOnClickListener(null);
            holder.column0.setOnLongClickListener(null);
        }

        // カラム2
        if (2 <= column && !CommonUtils.isNull(templates.get(1)))
        {
            // Viewの表示
            holder.column1.setVisibility(View.VISIBLE);

            // Viewのセット
            setColumn(holder.column1,
                      templates.get(1));
        }
        else
        {
            // Viewの非表示
            holder.column1.setVisibility(View.INVISIBLE);

            // A null entry at index 1 is handled like a missing one, so a gap can appear between
            // visible columns.
            holder.column1.setOnClickListener(null);
            holder.column1.setOnLongClickListener(null);
        }

        // カラム3
        if (3 <= column && !CommonUtils.isNull(templates.get(2)))
        {
            // Viewの表示
            holder.column2.setVisibility(View.VISIBLE);

            // Viewのセット
            setColumn(holder.column2,
                      templates.get(2));
        }
        else
        {
            // Viewの非表示
            holder.column2.setVisibility(View.INVISIBLE);

            holder.column2.setOnClickListener(null);
            holder.column2.setOnLongClickListener(null);
        }

        // カラム4
        if (4 <= column && !CommonUtils.isNull(templates.get(3)))
        {
            // Viewの表示
            holder.column3.setVisibility(View.VISIBLE);

            // Viewのセット
            setColumn(holder.column3,
                      templates.get(3));
        }
        else
        {
            // Viewの非表示
            holder.column3.setVisibility(View.INVISIBLE);

            // Index 3 is the last slot; a category with 6 templates shows indexes 0 to 3 here, and
            // indexes 4 and 5 are reachable only through the "more" list.
            holder.column3.setOnClickListener(null);
            holder.column3.setOnLongClickListener(null);
        }

        return view;
    }

    /**
     * カラムにテンプレートの内容をセットする.
     *
     * @param parentView カラムのView
     * @param data {@link TemplateData}
     */
    private void setColumn(View parentView, TemplateData data)
    {
        // The image view is looked up inside the column on every bind rather than cached, because
        // the holder keeps only the column containers.
        ImageView imageThumb =
                (ImageView)parentView.findViewById(R.id.select_templates_item_image);
        
        // 画像
        FilePathBitmapWorkerTask.loadBitmapAsync(
                getContext(),
                AppUtil.getSaveCoverFilePath(getContext(), data.getCoverFile()).getPath(),
                imageThumb,
                sPlaceHolder,
                mOption);
        // Both handlers are replaced on each call, so the column always reports the template bound
        // most recently, not the one it showed before it was recycled.
        parentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onClickSelectedTmp(data);
            }
        });
        parentView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                mListener.onLongClickSelectedTmp(data);
                // Returning true consumes the long press, so the plain click handler is not also
                // fired when the finger lifts.
                return true;
            }
        });

        // ラベル表示
        TextView paidLabel =
                (TextView)parentView.findViewById(R.id.select_templates_item_label);
        // An empty string means no label; GONE then removes the label from the column's layout
        // instead of leaving a blank area.
        String string = getLabelString(data);
        if (!CommonUtils.isEmpty(string))
        {
            paidLabel.setVisibility(View.VISIBLE);
            paidLabel.setText(string);
        }
        else
        {
            paidLabel.setVisibility(View.GONE);
        }

        // no_holidayカレンダー
        boolean isNoHolidayCalender = data.checkNoHoliday();
        // The marker is reset to GONE before the check so a recycled column that last held a
        // no-holiday template does not keep showing it.
        View noHolidayCalenderView =
                parentView.findViewById(R.id.select_templates_item_noHolidayCalender);

        // 一応初期化
        noHolidayCalenderView.setVisibility(View.GONE);

        if (isNoHolidayCalender)
        {
            // 表示
            noHolidayCalenderView.setVisibility(View.VISIBLE);
        }

        // newは表示しない
        parentView.findViewById(R.id.select_templates_item_new).setVisibility(View.GONE);

        return;
    }

    /**
     * ラベル文字列を取得する.
     *
     * @param data {@link TemplateData}
     * @return ラベル文字列(表示しない場合は空文字)
     */
    private String getLabelString(TemplateData data)
    {
        // The checks run in a fixed order and the first match wins: saved on disk gives "", then
        // billing 1, then the free flag, then price and point both 0, then point 0, and anything
        // else shows the point amount; for example, unsaved, billing 0, not free, price 300 and
        // point 0 gives S3330 filled with "300", while price 300 and point 50 gives S3331 with
        // "50" because a non-zero point wins over the price.
        String string;
        // This check comes first, so once a template is saved its label disappears even if it is
        // billed monthly or priced.
        if (checkTemplateExist(data.getTemplateId()))
        {
            // テンプレートが存在する場合はラベルは表示しない
            string = "";
        }
        else if (data.getBilling() == 1)
        {
            // 月額課金
            string = getContext().getString(R.string.S3328);
        }
        else if (data.isFree())
        {
            // 無料
            string = getContext().getString(R.string.S3329);
        }
        else if ((data.getPrice() == 0) && (data.getPoint() == 0))
        {
            // 無料
            string = getContext().getString(R.string.S3329);
        }
        else if (data.getPoint() == 0)
        {
            // 有料(円)
            string = getContext().getString(R.string.S3330,
                                            String.valueOf(data.getPrice()));
        }
        else
        {
            // 有料(ポイント)
            string = getContext().getString(R.string.S3331,
                                            String.valueOf(data.getPoint()));
        }

        return string;
    }

    /**
     * テンプレートが保存済みか判定する.
     *
     * @param templateId テンプレートID
     * @return 保存済みの場合true
     */
    private boolean checkTemplateExist(String templateId)
    {
        // テンプレートディレクトリ
        Uri templateDirectory = AppUtil.getSaveTemplateDirPath(getContext());

        // The id becomes one encoded path segment under the template directory, and getPath
        // returns the decoded file-system path that File needs.
        Uri templateUri = Uri.withAppendedPath(templateDirectory, templateId);
        File file = new File(templateUri.getPath());

        // This touches the file system each time a column is bound, so the label updates on the
        // next redraw after a template is saved or removed.
        return file.exists();
    }
    
    /**
     * リスナセット.
     *
     * @param listener
     */
    public final void setOnClickSelectedTmpListener(OnClickSelectedTmpListener listener)
    {
        mListener = listener;
        return;
    }

    /**
     * A single implementation receives all three actions: the "more" button with a whole
     * category's list, and a tap or long press on one column with that column's template.
     */
    public interface OnClickSelectedTmpListener
    {
        /**
         * もっとみるが押されたときのリスナ.
         */
        public void onClickCategoryLabel(List<TemplateData> data);

        /**
         * テンプレート(テンプレート一覧)が選択されたときのリスナ.
         *
         * @param data {@link TemplateData}
         */
        public void onClickSelectedTmp(TemplateData data);

        /**
         * テンプレート(テンプレート一覧)が長押しされたときのリスナ.
         *
         * @param data {@link TemplateData}
         */
        public void onLongClickSelectedTmp(TemplateData data);
    }
}
