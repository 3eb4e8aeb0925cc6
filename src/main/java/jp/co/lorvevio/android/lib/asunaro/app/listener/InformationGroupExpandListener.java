/*
 * Marks an information entry as read the first time its group is expanded in an expandable list.
 * The adapter's item is updated at once on the calling thread, and the change is written to
 * storage on a new background thread.
 */
package jp.co.lorvevio.android.lib.asunaro.app.listener;

import android.content.Context;
import android.widget.ExpandableListView;

import jp.co.lorvevio.android.lib.asunaro.app.accessor.InformationAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.adapter.InformationExpandableListAdapter;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Information;

/**
 * お知らせグループ展開リスナー
 */
public class InformationGroupExpandListener implements ExpandableListView.OnGroupExpandListener {

    private final Context mContext;
    private final InformationExpandableListAdapter mAdapter;

    /**
     * コンストラクタ.
     *
     * @param aContext コンテキスト
     * @param aAdapter リストビューアダプタ
     */
    public InformationGroupExpandListener(final Context aContext, final InformationExpandableListAdapter aAdapter) {
        mContext = aContext;
        mAdapter = aAdapter;
    }

    @Override
    public void onGroupExpand(final int aGroupPosition) {

        // The adapter's group object is cast to Information, so this listener only works with
        // adapters whose groups are Information items.
        final Information item = (Information)(mAdapter.getGroup(aGroupPosition));

        if (item.isReaded()) {
            return;
        }

        // The in-memory flag is set before the thread starts. Expanding the same group again hits
        // the early return above instead of starting a second write.
        item.setReaded(true);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each run opens its own writable accessor and closes it in finally, even if
                // markAsRead throws.
                final InformationAccessor ia = InformationAccessor.getWritable(mContext);
                try {
                    ia.markAsRead(item);
                } finally {
                    ia.close();
                }
            }
        };

        new Thread(runnable).start();
    } // end onGroupExpand()
}
