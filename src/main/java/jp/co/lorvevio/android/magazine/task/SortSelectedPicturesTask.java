/*
 * Sorts a list of selected pictures in place in the background and hands that same list to the
 * listener. The sort kind comes as the first execute argument. SORT_NEW orders by modified date,
 * newest first. SORT_OLD orders by modified date, oldest first. SORT_SELECTED orders by selection
 * date.
 */
package jp.co.lorvevio.android.magazine.task;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.vo.SelectedPicture;

/**
 * 選択済みの写真をソートするぜ
 */
public class SortSelectedPicturesTask extends AsyncTask<Integer, Void, Void> {

  /** リスナ */
  private EventListener<List<SelectedPicture>> mListener;
  /** 選択済み写真リスト */
  private List<SelectedPicture> mPicsList;
  /** 新しい順ソート */
  public static final int SORT_NEW = 1;
  /** 古い順ソート */
  public static final int SORT_OLD = 0;
  /** 写真選択順 */
  public static final int SORT_SELECTED = 2;

  /**
   * コンストラクタ
   *
   * @param selectedPictures 選択済み写真リスト
   * @param listener リスナ
   */
  public SortSelectedPicturesTask(List<SelectedPicture> selectedPictures, EventListener<List<SelectedPicture>> listener) {
    mPicsList = selectedPictures;
    mListener = listener;
  }

  /**
   * スレッド上で実行するメソッド
   *
   * @param integer ソートの種類
   * @return なし
   */
  @Override
  protected Void doInBackground(Integer... integer) {
    int sort = integer[0];
    // A null or empty list is left as it is and still passed to onSuccess, which then receives
    // that null or empty list.
    if (CommonUtils.isNull(mPicsList) || mPicsList.isEmpty()) {
      // 選択済み写真が無いときは何もしない
    } else {
      // Any value other than the three constants matches no case, so the list keeps its current
      // order.
      switch (sort) {
      case SORT_NEW:
        byNew();
        break;
      case SORT_OLD:
        byOld();
        break;
      case SORT_SELECTED:
        bySelected();
        break;
      }
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onPostExecute(Void param) {
    super.onPostExecute(param);

    mListener.onSuccess(mPicsList);
  }

  /**
   * 撮影の古い順にソートするぜ
   */
  private void byOld() {

    Collections.sort(mPicsList, new Comparator<SelectedPicture>() {
      public int compare(SelectedPicture obj0, SelectedPicture obj1) {
        // Collections.sort is stable, so pictures with equal dates keep their previous relative
        // order. A null date makes compareTo throw NullPointerException.
        return ((obj0.getModifiedDate()).compareTo(obj1.getModifiedDate()));
      }
    });
  }

  /**
   * 撮影の新しい順にソートするぜ
   */
  private void byNew() {

    Collections.sort(mPicsList, new Comparator<SelectedPicture>() {
      public int compare(SelectedPicture obj0, SelectedPicture obj1) {
        // Swapping the arguments reverses the comparison, giving newest first.
        return ((obj1.getModifiedDate()).compareTo(obj0.getModifiedDate()));
      }
    });
  }

  /**
   * 選択した順にソートするぜ
   */
  private void bySelected() {

    Collections.sort(mPicsList, new Comparator<SelectedPicture>() {
      public int compare(SelectedPicture obj0, SelectedPicture obj1) {
        return ((obj0.getSelectedDate()).compareTo(obj1.getSelectedDate()));
      }
    });
  }
}
