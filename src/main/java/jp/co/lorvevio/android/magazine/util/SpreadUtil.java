/*
 * Works out which two page indices form a facing spread from the template's binding value (1 or 0)
 * and its page count. The first and last pages are never paired. Binding 1 pairs an odd index with
 * the next one, and binding 0 is the mirror image. Lists are always ordered left page, then right
 * page. The check methods compare the current pair with the configured spread pairs, either by the
 * pages' current page numbers or by the per-page option lists read through TemplatePageConfDao.
 */
package jp.co.lorvevio.android.magazine.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePageConf;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

/**
 * 見開き用ユーティリティ
 *
 */
public final class SpreadUtil {

	/** 左ページを指すインデックス値 */
	public static final int LEFT_PAGE = 0;
	/** 右ページを指すインデックス値 */
	public static final int RIGHT_PAGE = 1;
	/**
	 * 引数の見開きページから見開き時に表示されるページのインデックスを取得
	 *
	 * @param pageIndex ページインデックス
	 * @param templateData テンプレートデータ
	 * @return 左右ページのインデックスを格納したList
	 */
	public static List<Integer> getSpreadPageNum(int pageIndex, TemplateData templateData) {
		// Example with 10 pages and binding 1: index 3 or 4 gives [3, 4], and index 0 or 9 gives
		// []. With binding 0, index 3 or 4 gives [4, 3]. Any other binding value also gives an
		// empty list.
		List<Integer> pages = new ArrayList<>();
		int binding = templateData.getBinding();
		boolean isFirstPage = pageIndex == 0 ? true : false;
		boolean isLastPage = pageIndex == (templateData.getPageCount() - 1) ? true : false;

		if (1 == binding && !isFirstPage && !isLastPage) {
			if (pageIndex % 2 != 0) {
				pages.add(pageIndex);
				pages.add(pageIndex + 1);
			} else {
				pages.add(pageIndex - 1);
				pages.add(pageIndex);
			}
		} else if (0 == binding && !isFirstPage && !isLastPage) {
			if (pageIndex % 2 != 0) {
				pages.add(pageIndex + 1);
				pages.add(pageIndex);
			} else {
				pages.add(pageIndex);
				pages.add(pageIndex - 1);
			}
		}

		return pages;
	}

	/**
	 * 引数の見開きページから見開き時に表示されるページの現在のページ数を取得
	 *
	 * @param pageIndex ページインデックス
	 * @param templateData テンプレートデータ
	 * @return 左右ページの状態(現在のページ数)を格納したList
	 */
	public static List<Integer> getSpreadLayout(int pageIndex, Magazine magazine, TemplateData templateData) {
		// Uses the same pairing as getSpreadPageNum but returns each page's getNowPage value. For
		// example, binding 1 and index 4 give [nowPage(3), nowPage(4)].
		List<Integer> pages = new ArrayList<>();
		int binding = templateData.getBinding();
		boolean isFirstPage = pageIndex == 0 ? true : false;
		boolean isLastPage = pageIndex == (templateData.getPageCount() - 1) ? true : false;

		if (1 == binding && !isFirstPage && !isLastPage) {
			if (pageIndex % 2 != 0) {
				pages.add(magazine.getPage(pageIndex).getNowPage());
				pages.add(magazine.getPage(pageIndex + 1).getNowPage());
			} else {
				pages.add(magazine.getPage(pageIndex - 1).getNowPage());
				pages.add(magazine.getPage(pageIndex).getNowPage());
			}
		} else if (0 == binding && !isFirstPage && !isLastPage) {
			if (pageIndex % 2 != 0) {
				pages.add(magazine.getPage(pageIndex + 1).getNowPage());
				pages.add(magazine.getPage(pageIndex).getNowPage());
			} else {
				pages.add(magazine.getPage(pageIndex).getNowPage());
				pages.add(magazine.getPage(pageIndex - 1).getNowPage());
			}
		}

		return pages;
	}

	/**
	 * 現在のページが左ページなのか右ページなのかを取得
	 *
	 * @param pageIndex ページインデックス
	 * @param templateData テンプレートデータ
	 * @return 1　：右　0　：左
	 */
	public static int getCurrentPageLoR(int pageIndex, TemplateData templateData) {
		// Binding 1 puts even indices on the right and odd ones on the left, matching the pairing
		// above. Every other binding value uses the mirrored rule. The first and last pages get no
		// special case, so index 0 with binding 1 returns RIGHT_PAGE.
		int binding = templateData.getBinding();
		int result = 0;
		if(1 == binding) {
			result = pageIndex % 2 == 0 ? RIGHT_PAGE : LEFT_PAGE;
		} else {
			result = pageIndex % 2 != 0 ? RIGHT_PAGE : LEFT_PAGE;
		}
		return result;
	}

	/**
	 * 引数のページの左側ページ番号を取得する。
	 *
	 * @param pageIndex ページ番号
	 * @param templateData テンプレートデータ
	 * @return 左ページ番号
	 */
	public static int getLeftPage(int pageIndex, TemplateData templateData) {
		// Returns 0 for the first or last page or an unknown binding, which cannot be told apart
		// from index 0. With binding 1, index 4 gives 3 and index 3 gives 3. With binding 0, index
		// 3 gives 4.
		int binding = templateData.getBinding();
		int resultPage = 0;
		boolean isFirstPage = pageIndex == 0 ? true : false;
		boolean isLastPage = pageIndex == (templateData.getPageCount() - 1) ? true : false;
		if (1 == binding && !isFirstPage && !isLastPage) {
			resultPage = pageIndex % 2 == 0 ? pageIndex - 1 : pageIndex;
		} else if (0 == binding && !isFirstPage && !isLastPage) {
			resultPage = pageIndex % 2 != 0 ? pageIndex + 1 : pageIndex;
		}
		return resultPage;
	}

	/**
	 * 引数のページの右側ページ番号を取得する。
	 *
	 * @param pageIndex ページ番号
	 * @param templateData テンプレートデータ
	 * @return 右ページ番号
	 */
	public static int getRightPage(int pageIndex, TemplateData templateData) {
		// Mirror of getLeftPage. With binding 1, index 3 or 4 gives 4. With binding 0, index 3 or
		// 4 gives 3. The first or last page gives 0.
		int binding = templateData.getBinding();
		int resultPage = 0;
		boolean isFirstPage = pageIndex == 0 ? true : false;
		boolean isLastPage = pageIndex == (templateData.getPageCount() - 1) ? true : false;
		if(1 == binding && !isFirstPage && !isLastPage) {
			resultPage = pageIndex % 2 != 0 ? pageIndex + 1 : pageIndex;
		} else if (0 == binding && !isFirstPage && !isLastPage) {
			resultPage = pageIndex % 2 == 0 ? pageIndex - 1 : pageIndex;
		}
		return resultPage;
	}

	/**
	 * 選択されたページが見開きなのかどうかを確認する。
	 *
	 * @param magazine マガジン
	 * @param templateData テンプレートデータ
	 * @param selectPageNum ページ番号
	 * @param spreadPageConfList テンプレートコンフィグの見開き設定
	 * @return boolean
	 */
	public static boolean checkSpreadPage(Magazine magazine, TemplateData templateData, int selectPageNum, List<MagazinePageConf> spreadPageConfList) {
		// The current pair of nowPage values must equal a configured pair exactly, in the same
		// order. For example, config [5, 6] matches [5, 6] but not [6, 5]. A null config list, or
		// the first or last page, gives false.
		List<List<Integer>> spreadPages = new ArrayList<>();

		if (!CommonUtils.isNull(spreadPageConfList)) {
			for (int i = 0; i < spreadPageConfList.size(); i++) {
				spreadPages.add(spreadPageConfList.get(i).getSpreadPage());
			}
			List<Integer> currentSpreadPages = getSpreadPageNum(selectPageNum, templateData);
			List<Integer> currentSpreadLayout = getSpreadLayout(selectPageNum, magazine, templateData);
			if (currentSpreadPages.isEmpty()) {
				return false;
			}
			for (int i = 0; i < spreadPages.size(); i++) {
				if (spreadPages.get(i).equals(currentSpreadLayout)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 選択されたページが見開きなのかどうかを確認する。
	 *
	 * @param context コンテキスト
	 * @param templateData テンプレートデータ
	 * @param selectPageNum ページ番号
	 * @param spreadPageConfList テンプレートコンフィグの見開き設定
	 * @return boolean
	 * @throws IllegalTemplateException
	 */
	public static boolean checkSpreadPageFromLayout(Context context, TemplateData templateData, int selectPageNum, List<MagazinePageConf> spreadPageConfList) throws IllegalTemplateException {
		// Unlike checkSpreadPage, this compares page indices and option lists from the template
		// page configuration instead of the magazine's current page numbers.
		if (CommonUtils.isNull(spreadPageConfList)) {
			return false;
		}
		List<List<Integer>> spreadPageConfPages = new ArrayList<>();
		for (int i = 0; i < spreadPageConfList.size(); i++) {
			spreadPageConfPages.add(spreadPageConfList.get(i).getSpreadPage());
		}

		List<Integer> currentSpreadPages = getSpreadPageNum(selectPageNum, templateData);

		// 見開きでない場合処理終了
		if (currentSpreadPages.isEmpty()) {
			return false;
		}

		// 見開きのページ番組（左と右の組み合わせ）をとる
		List<Integer> currentLeftOptions = (new TemplatePageConfDao(context)).getPageConf(templateData.getTemplateId(), getLeftPage(selectPageNum, templateData)).getOptions();
		// Both lookups go through TemplatePageConfDao using the template id and the left or right
		// index. The results are the option lists compared below.
		List<Integer> currentRightOptions = (new TemplatePageConfDao(context)).getPageConf(templateData.getTemplateId(), getRightPage(selectPageNum, templateData)).getOptions();
		boolean currentLeftIsSpreadPage = false;

		// 左ページが見開き設定とあっているか調べる
		for (int i = 0; i < spreadPageConfPages.size(); i++) {
			// The left side matches if any configured pair's first entry is in the left page's
			// options or equals the left index. The right side is checked separately below, so the
			// two sides may match different pairs. For example, config [[2, 3], [6, 7]] with left
			// 2 and right 7 returns true.
			if (currentLeftOptions.contains(spreadPageConfPages.get(i).get(0)) || getLeftPage(selectPageNum, templateData) == spreadPageConfPages.get(i).get(0)) {
				currentLeftIsSpreadPage = true;
			}
		}

		boolean currentRightIsSpreadPage = false;

		// 右ページが見開き設定とあっているか調べる
		for (int i = 0; i < spreadPageConfPages.size(); i++) {
			if (currentRightOptions.contains(spreadPageConfPages.get(i).get(1)) || getRightPage(selectPageNum, templateData) == spreadPageConfPages.get(i).get(1)) {
				currentRightIsSpreadPage = true;
			}
		}

		// 左右のページが見開きのページ番号に一致した場合、見開きページになっているのでtrueを返す
		if (currentLeftIsSpreadPage && currentRightIsSpreadPage) {
			return true;
		}

		return false;
	}

	/**
	 * バリエーション等によってカスタマイズされたテンプレートの見開きレイアウトを取得する
	 * @param context
	 * @param templateData
	 * @param selectPageNum
	 * @param spreadPageConfList
	 * @return
	 * @throws IllegalTemplateException
	 */
	public static List<List<Integer>> getSpreadPageFromLayout(Context context, TemplateData templateData, int selectPageNum, List<List<Integer>> spreadPageConfList) throws IllegalTemplateException {
		// 見開きのページ番組（左と右の組み合わせ）をとる
		List<Integer> currentLeftOptions = (new TemplatePageConfDao(context)).getPageConf(templateData.getTemplateId(), getLeftPage(selectPageNum, templateData)).getOptions();
		// Adds the page index itself to the list returned by getOptions, so a pair entry equal to
		// the index also counts as a match.
		currentLeftOptions.add(getLeftPage(selectPageNum, templateData));
		List<Integer> currentRightOptions = (new TemplatePageConfDao(context)).getPageConf(templateData.getTemplateId(), getRightPage(selectPageNum, templateData)).getOptions();
		currentRightOptions.add(getRightPage(selectPageNum, templateData));

		List<List<Integer>> spreadPagesFromLayout = new ArrayList<>();

		// Here both sides must match the same configured pair. Every matching pair is returned in
		// config order, and the list can be empty. There is no first or last page check, so on
		// those pages both getLeftPage and getRightPage give 0.
		for (int i = 0; i < spreadPageConfList.size(); i++) {
			boolean currentLeftEqualSpreadLayoutLeft = currentLeftOptions.contains(spreadPageConfList.get(i).get(0));
			boolean currentRightEqualSpreadLayoutRight = currentRightOptions.contains(spreadPageConfList.get(i).get(1));
			if (currentLeftEqualSpreadLayoutLeft && currentRightEqualSpreadLayoutRight) {
				spreadPagesFromLayout.add(spreadPageConfList.get(i));
			}
		}
		return spreadPagesFromLayout;
	}

}
