/*
 * Fills the auto-fill text slots of a magazine built from one template (page numbers, photo dates,
 * the photo period, and copies of the title and subtitle) and decides which text slots the user
 * may still edit. The template's navi data locates the title, subtitle and author slots as
 * [pageIndex, textIndex] pairs, and each text's auto-fill preference type selects which fill
 * applies to it. doAutoFill runs the fills in a fixed order and then compares the old and new
 * magazine to report which pages changed. Every fill method first checks that the magazine uses
 * this helper's template id and throws AppException with its own error code if it does not.
 */
package jp.co.lorvevio.android.magazine.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.dao.TemplateMetaDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.IllegalTemplateException;
import jp.co.lorvevio.android.magazine.vo.Font;
import jp.co.lorvevio.android.magazine.vo.Magazine;
import jp.co.lorvevio.android.magazine.vo.MagazinePage;
import jp.co.lorvevio.android.magazine.vo.MagazinePicture;
import jp.co.lorvevio.android.magazine.vo.MagazineText;
import jp.co.lorvevio.android.magazine.vo.MagazineTextAutoFillPref;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public class AutofillUtil {

  private Context mContext;
  private TemplateData mTemplateData;
  /**
   * Template texts are loaded on the first call to hasPhotoDateFillInTemplate or
   * hasNombreFillInTemplate and reused afterwards, so a new template needs a new instance.
   */
  private List<MagazineText> mAllTexts;

  public AutofillUtil(Context context, TemplateData templateData) {
    this.mContext = context;
    this.mTemplateData = templateData;
  }

  /**
   * True only when the template has navi data and that navi marks a title slot; the kantan and
   * title fills use this guard before reading the title index.
   */
  public boolean hasTitleInTemplate() {
    return mTemplateData.hasCreateNavi()
        && mTemplateData.getCreateNaviData().hasTitle();
  }

  public boolean hasSubtitleInTemplate() {
    return mTemplateData.hasCreateNavi()
        && mTemplateData.getCreateNaviData().hasSubtitle();
  }

  public boolean hasAuthorInTemplate() {
    return mTemplateData.hasCreateNavi()
        && mTemplateData.getCreateNaviData().hasAuthor();
  }

  /**
   * Scans the template texts for any text whose auto-fill type is 1 (photo date); texts without a
   * preference are skipped, and an empty list gives false.
   */
  public boolean hasPhotoDateFillInTemplate() throws IllegalTemplateException {
    // Only the first call of either scan goes to the DAO, so IllegalTemplateException can come
    // only from that call.
    if (CommonUtils.isNull(mAllTexts)) {
      mAllTexts = new TemplateMetaDao(mContext).getAllMagazineText(mTemplateData.getTemplateId());
    }
    for (final MagazineText text : mAllTexts) {
      if (!text.hasAutoFillPref()) {
        continue;
      }

      final int type = text.getAutoFillPref().getType();
      // 1: 撮影日
      if (type != 1) {
        continue;
      }

      return true;
    }

    return false;
  }

  /**
   * Same scan as the photo-date check, but for type 2 (nombre); it shares the same cached list.
   */
  public boolean hasNombreFillInTemplate() throws IllegalTemplateException {
    if (CommonUtils.isNull(mAllTexts)) {
      mAllTexts = new TemplateMetaDao(mContext).getAllMagazineText(mTemplateData.getTemplateId());
    }
    for (final MagazineText text : mAllTexts) {
      if (!text.hasAutoFillPref()) {
        continue;
      }

      final int type = text.getAutoFillPref().getType();
      // 2: ノンブル
      if (type != 2) {
        continue;
      }

      return true;
    }

    return false;
  }

  /**
   * False without navi or without a title slot; otherwise asks the template pages whether the
   * title slot carries auto input, which setDefaultAutoInputSettings uses as the default for the
   * title-specified flag.
   */
  public boolean hasTitleAutoInput() throws IllegalTemplateException {
    if (!mTemplateData.hasCreateNavi()) {
      return false;
    }

    final TemplateData.CreateNavi createNavi = mTemplateData.getCreateNaviData();
    if (!createNavi.hasTitle()) {
      return false;
    }

    return hasAutoInput(createNavi.getTitleIndex());
  }

  public boolean hasSubtitleAutoInput() throws IllegalTemplateException {
    if (!mTemplateData.hasCreateNavi()) {
      return false;
    }

    final TemplateData.CreateNavi createNavi = mTemplateData.getCreateNaviData();
    if (!createNavi.hasSubtitle()) {
      return false;
    }

    return hasAutoInput(createNavi.getSubtitleIndex());
  }

  /**
   * titleIndex is a [pageIndex, textIndex] pair: the DAO returns the template pages for that page
   * index, and the method answers true as soon as one page has a text at textIndex whose
   * preference exists and has a non-zero type.
   */
  private boolean hasAutoInput(final int titleIndex[]) throws IllegalTemplateException {
    final TemplateMetaDao dao = new TemplateMetaDao(mContext);
    final List<MagazinePage> pages =
        dao.getAllMagazinePagesForIndex(mTemplateData.getTemplateId(), 1.0F,
            titleIndex[0]);

    for (final MagazinePage page : pages) {
      // Pages with too few texts are skipped rather than indexed, so a slot index beyond a page's
      // texts simply counts as no auto input.
      if (page.getTextCount() <= titleIndex[1]) {
        continue;
      }

      final MagazineTextAutoFillPref pref = page.getText(titleIndex[1]).getAutoFillPref();
      // 0: 自動入力なし
      if (CommonUtils.isNull(pref) || pref.getType() == 0) {
        continue;
      }

      return true;
    }

    return false;
  }

  /**
   * Carries the old kantan values over first, so the title and subtitle fills that follow read the
   * migrated slot texts; returns the indices of pages whose texts differ from oldMagazine.
   */
  public List<Integer> doAutoFill(
      final List<Integer> oldUnusedIndexList,
      final Magazine newMagazine,
      final Magazine oldMagazine)
      throws AppException {

    // A null or empty list skips migration entirely; needMigrate repeats the same check for its
    // own callers.
    if (!CommonUtils.isNull(oldUnusedIndexList) && !oldUnusedIndexList.isEmpty()) {
      this.migrateKantanFill(oldUnusedIndexList, newMagazine, oldMagazine);
    }

    // The title and subtitle fills run last because they copy the navi title and subtitle slot
    // texts, which doStartEndDateFill may just have written with the photo period when those
    // settings are specified.
    this.doNombreFill(newMagazine, false);
    this.doPhotoDateFill(newMagazine, false);
    this.doStartEndDateFill(newMagazine);
    this.doTitleFill(newMagazine, false);
    this.doSubtitleFill(newMagazine, false);

    return this.checkTextUpdatedPage(oldMagazine, newMagazine);
  }

  /**
   * Reads the title, subtitle and author strings from oldMagazine's slots into its settings, hands
   * those settings to newMagazine, and writes them into newMagazine's navi slots.
   */
  private void migrateKantanFill(
      final List<Integer> oldUnusedIndexList,
      final Magazine newMagazine,
      final Magazine oldMagazine)
      throws AppException {

    if (!this.needMigrate(oldUnusedIndexList)) {
      return;
    }

    this.setAutofillTextData(oldMagazine);
    newMagazine.setAutofillSettings(oldMagazine.getAutofillSettings());
    this.doKantanFill(newMagazine);
  }

  /**
   * Migration is needed only when the page of the title, subtitle or author slot is in the list; a
   * missing index defaults to [-1, -1], so it matches only a list that holds -1.
   */
  private boolean needMigrate(final List<Integer> oldUnusedIndexList) {
    if (CommonUtils.isNull(oldUnusedIndexList) || oldUnusedIndexList.isEmpty()) {
      return false;
    }

    final int oldTitleIndex[] =
        !CommonUtils.isNull(mTemplateData.getCreateNaviData().getTitleIndex()) ? mTemplateData
            .getCreateNaviData().getTitleIndex() : new int[] {
            -1, -1
        };
    final int oldSubtitleIndex[] =
        !CommonUtils.isNull(mTemplateData.getCreateNaviData().getSubtitleIndex()) ? mTemplateData
            .getCreateNaviData().getSubtitleIndex() : new int[] {
            -1, -1
        };
    final int oldAuthorIndex[] =
        !CommonUtils.isNull(mTemplateData.getCreateNaviData().getAuthorIndex()) ? mTemplateData
            .getCreateNaviData().getAuthorIndex() : new int[] {
            -1, -1
        };

    // Only element 0, the page index, is compared; contains autoboxes the int, so entries compare
    // by Integer equality.
    if (oldUnusedIndexList.contains(oldTitleIndex[0])
        || oldUnusedIndexList.contains(oldSubtitleIndex[0])
        || oldUnusedIndexList.contains(oldAuthorIndex[0])) {
      return true;
    }

    return false;
  }

  /**
   * Blanks every nombre slot regardless of the nombre setting, because isDeleteOnlyDoing is true
   * and isForceTextSet is false in this call.
   */
  public void deleteNombre(final Magazine newMagazine) throws AppException {
    this.doNombreFill(newMagazine, true, false);
  }

  /**
   * Gated on the nombre setting; isDelete is passed on as isForceTextSet, so true resets each slot
   * to its default before the number is written rather than deleting it.
   */
  public void doNombreFill(final Magazine newMagazine, final boolean isDelete)
      throws AppException {

    if (!newMagazine.getAutofillSettings().isAutofillNombre()) {
      return;
    }

    this.doNombreFill(newMagazine, false, isDelete);
  }

  /**
   * Walks every text of every page and, for each type 2 slot, writes the formatted page number, or
   * an empty string when isDeleteOnlyDoing is true.
   */
  private void doNombreFill(
      final Magazine magazine,
      final boolean isDeleteOnlyDoing,
      final boolean isForceTextSet)
      throws AppException {

    if (!mTemplateData.getTemplateId().equals(magazine.getTemplateId())) {
      throw new AppException(ErrorCode.E070501);
    }

    final List<MagazinePage> pages = magazine.getAllPage();
    final int nombreStart = magazine.getNombreStart();
    final int pageSize = pages.size();
    // Pages before nombreStart get no number, so the number of the page at index p is p + 1 -
    // nombreStart, and size is passed as the total. For example, with 10 pages and nombreStart 3,
    // size is 7, index 3 prints 1 and index 9 prints 7.
    final int size = pageSize - nombreStart;
    for (final MagazinePage page : pages) {
      for (final MagazineText text : page.getText()) {
        if (!text.hasAutoFillPref()) {
          continue;
        }

        final MagazineTextAutoFillPref pref = text.getAutoFillPref();
        // 2: ノンブル
        if (pref.getType() != 2) {
          continue;
        }

        String fillText = "";
        // 開始ページ番号以前のページ番号はすべて未印字
        if (page.getPageIndex() < nombreStart) {
          // These slots are blanked without resetToDefault, even when isForceTextSet is true.
          text.setText(fillText);
          continue;
        }

        if (!isDeleteOnlyDoing) {
          // replaceNombre receives the template value, the page number and the total; for example,
          // page index 5 with nombreStart 3 prints 3.
          fillText = pref.replaceNombre(pref.getValue(), page.getPageIndex() + 1 - nombreStart, size);
        }

        if (isForceTextSet) {
          text.resetToDefault();
        }

        text.setText(fillText);
      }
    }
  }

  /**
   * Blanks every photo-date slot regardless of the setting, mirroring deleteNombre.
   */
  public void deletePhotoDate(final Magazine magazine) throws AppException {
    this.doPhotoDateFill(magazine, true, false);
  }

  public void doPhotoDateFill(final Magazine magazine, final boolean isDelete) throws AppException {
    if (!magazine.getAutofillSettings().isAutofillPhotoDate()) {
      return;
    }

    this.doPhotoDateFill(magazine, false, isDelete);
  }

  /**
   * For each type 1 slot, pref.getPhotoId indexes the pictures of the same page; the text is
   * blanked when that picture is missing or has no date, and otherwise the date is formatted
   * through the template value.
   */
  private void doPhotoDateFill(
      final Magazine magazine,
      final boolean isDeleteOnlyDoing,
      final boolean isForceTextSet)
      throws AppException {

    if (!mTemplateData.getTemplateId().equals(magazine.getTemplateId())) {
      throw new AppException(ErrorCode.E070502);
    }

    for (final MagazinePage page : magazine.getAllPage()) {
      for (final MagazineText text : page.getText()) {
        if (!text.hasAutoFillPref()) {
          continue;
        }

        final MagazineTextAutoFillPref pref = text.getAutoFillPref();
        // 1: 撮影日
        if (pref.getType() != 1) {
          continue;
        }

        String fillText = "";
        final int photoId = pref.getPhotoId();
        // For example, photoId 2 on a page with two pictures is out of range, so the slot is
        // blanked.
        if (page.getPictureCount() <= photoId) {
          text.setText(fillText);
          continue;
        }

        final MagazinePicture picture = page.getPicture(photoId);
        if (!picture.hasPhotoDate()) {
          text.setText(fillText);
          continue;
        }

        // The stored photo date is passed to Date(long), so it is read as milliseconds since the
        // epoch.
        final Date date = new Date(picture.getPhotoDate());
        if (!isDeleteOnlyDoing) {
          fillText = pref.replacePhotoDate(pref.getValue(), date);
        }

        if (isForceTextSet) {
          text.resetToDefault();
        }

        text.setText(fillText);
      }
    }
  }

  /**
   * Writes the magazine's photo period into each type 4 slot, skipping the navi title and subtitle
   * slots while their settings are not specified, and always skipping the author slot, so those
   * keep the strings from the kantan fill.
   */
  public void doStartEndDateFill(final Magazine magazine) throws AppException {
    if (!mTemplateData.getTemplateId().equals(magazine.getTemplateId())) {
      throw new AppException(ErrorCode.E070503);
    }

    final List<MagazinePage> pages = magazine.getAllPage();
    final Long[] startEndDate = this.getStartEndDate(magazine);
    // Only element 0 is tested because getStartEndDate fills a missing value from the other, so
    // both values are null or both are set.
    final boolean hasStartEndDate = !CommonUtils.isNull(startEndDate[0]);
    Date startDate = null;
    Date endDate = null;

    if (hasStartEndDate) {
      startDate = new Date(startEndDate[0]);
      endDate = new Date(startEndDate[1]);
    }

    final boolean isTitleSpecified = magazine.getAutofillSettings().isTitleSpecified();
    // The default [-1, -1] stands for "no slot", so no text is skipped on account of a missing
    // index.
    final int titleIndex[] =
        !CommonUtils.isNull(mTemplateData.getCreateNaviData().getTitleIndex()) ? mTemplateData
            .getCreateNaviData().getTitleIndex() : new int[] {
            -1, -1
        };
    final boolean isSubtitleSpecified = magazine.getAutofillSettings().isSubtitleSpecified();
    final int subtitleIndex[] =
        !CommonUtils.isNull(mTemplateData.getCreateNaviData().getSubtitleIndex()) ? mTemplateData
            .getCreateNaviData().getSubtitleIndex() : new int[] {
            -1, -1
        };
    final int authorIndex[] =
        !CommonUtils.isNull(mTemplateData.getCreateNaviData().getAuthorIndex()) ? mTemplateData
            .getCreateNaviData().getAuthorIndex() : new int[] {
            -1, -1
        };
    for (final MagazinePage page : pages) {
      final MagazineText texts[] = page.getText();
      for (int i = 0; i < texts.length; i++) {
        final MagazineText text = texts[i];
        if (!text.hasAutoFillPref()) {
          continue;
        }

        final MagazineTextAutoFillPref pref = text.getAutoFillPref();
        // 4: 撮影期間
        if (pref.getType() != 4) {
          continue;
        }

        // An unspecified title means the slot holds the user's own title string, so the period
        // must not overwrite it.
        if (!isTitleSpecified) {
          if (page.getPageIndex() == titleIndex[0] && i == titleIndex[1]) {
            continue;
          }
        }

        if (!isSubtitleSpecified) {
          if (page.getPageIndex() == subtitleIndex[0] && i == subtitleIndex[1]) {
            continue;
          }
        }

        if (page.getPageIndex() == authorIndex[0] && i == authorIndex[1]) {
          continue;
        }

        String fillText = "";
        if (hasStartEndDate) {
          fillText = pref.replaceStartDate(pref.getValue(), startDate);
          fillText = pref.replaceEndDate(fillText, endDate);
        }

        text.setText(fillText);
      }
    }
  }

  /**
   * Reads the navi title slot's text and font, then writes that text through each type 3 slot's
   * template value in the same font; an empty title blanks those slots. isTextDelete resets the
   * source slot first, so its default text is copied instead.
   */
  public void doTitleFill(final Magazine magazine, final boolean isTextDelete) throws AppException {
    if (!mTemplateData.getTemplateId().equals(magazine.getTemplateId())) {
      throw new AppException(ErrorCode.E070504);
    }

    final boolean hasTitle = this.hasTitleInTemplate();
    final List<MagazinePage> pages = magazine.getAllPage();

    String fillText = "";
    // Without a title slot, or when the index is past the page's texts, the type 3 slots get empty
    // text and the system font.
    int fontId = Font.SYSTEM_FONT_ID;
    if (hasTitle) {
      final int index[] = mTemplateData.getCreateNaviData().getTitleIndex();
      final MagazinePage page = magazine.getPage(index[0]);

      MagazineText text = null;
      if (index[1] < page.getTextCount()) {
        text = page.getText(index[1]);
        if (isTextDelete) {
          text.resetToDefault();
        }
        fillText = text.getText();
        fontId = text.getFontId();
      }

    }

    for (final MagazinePage page : pages) {
      for (final MagazineText text : page.getText()) {
        if (!text.hasAutoFillPref()) {
          continue;
        }

        final MagazineTextAutoFillPref pref = text.getAutoFillPref();
        // 3: タイトル
        if (pref.getType() != 3) {
          continue;
        }

        final String titleText = !CommonUtils.isEmpty(fillText) ? pref.replaceTitle(pref.getValue(), fillText)
            : "";
        // Resetting first returns the slot's other attributes to their defaults; the font is then
        // always replaced by the source slot's font.
        text.resetToDefault();
        text.setText(titleText);
        text.setFontId(fontId);
      }
    }
  }

  /**
   * Same steps as doTitleFill, applied to the navi subtitle slot and type 5 slots.
   */
  public void doSubtitleFill(final Magazine magazine, final boolean isTextDelete)
      throws AppException {

    if (!mTemplateData.getTemplateId().equals(magazine.getTemplateId())) {
      throw new AppException(ErrorCode.E070505);
    }

    final boolean hasSubtitle = this.hasSubtitleInTemplate();
    final List<MagazinePage> pages = magazine.getAllPage();

    String fillText = "";
    int fontId = Font.SYSTEM_FONT_ID;
    if (hasSubtitle) {
      final int index[] = mTemplateData.getCreateNaviData().getSubtitleIndex();
      final MagazinePage page = magazine.getPage(index[0]);

      MagazineText text = null;
      if (index[1] < page.getTextCount()) {
        text = page.getText(index[1]);

        if (isTextDelete) {
          text.resetToDefault();
        }

        fillText = text.getText();
        fontId = text.getFontId();
      }
    }

    for (final MagazinePage page : pages) {
      for (final MagazineText text : page.getText()) {
        if (!text.hasAutoFillPref()) {
          continue;
        }

        final MagazineTextAutoFillPref pref = text.getAutoFillPref();
        // 5: サブタイトル
        if (pref.getType() != 5) {
          continue;
        }

        final String subtitleText =
            !CommonUtils.isEmpty(fillText) ? pref.replaceSubtitle(pref.getValue(), fillText)
                : "";
        text.resetToDefault();
        text.setText(subtitleText);
        text.setFontId(fontId);
      }
    }
  }

  /**
   * Writes the kantan settings into the navi title, subtitle and author slots, in that order;
   * without navi nothing changes.
   */
  public void doKantanFill(final Magazine magazine) throws AppException {
    if (!mTemplateData.getTemplateId().equals(magazine.getTemplateId())) {
      throw new AppException(ErrorCode.E070506);
    }

    if (!mTemplateData.hasCreateNavi()) {
      return;
    }

    final TemplateData.CreateNavi navi = mTemplateData.getCreateNaviData();
    this.doTitleKantanFill(magazine, navi);
    this.doSubtitleKantanFill(magazine, navi);
    this.doAuthorKantanFill(magazine, navi);
  }

  /**
   * With the title not specified, the slot gets the user's title string; when it is specified, the
   * slot gets the photo period if its type is 4 and otherwise stays as it is.
   */
  private void doTitleKantanFill(final Magazine magazine, final TemplateData.CreateNavi navi) {
    if (!this.hasTitleInTemplate()) {
      return;
    }

    final int index[] = navi.getTitleIndex();
    final MagazinePage page = magazine.getPage(index[0]);
    // An index past the page's texts is ignored silently instead of failing.
    if (page.getTextCount() <= index[1]) {
      return;
    }

    final MagazineText text = page.getText(index[1]);
    if (!magazine.getAutofillSettings().isTitleSpecified()) {
      // タイトルを指定していない場合
      text.setText(magazine.getAutofillSettings().getTitleString());
      return;
    }

    this.doKantanStartEndAutoFill(this.getStartEndDate(magazine), text);
  }

  /**
   * Same rules as the title kantan fill, using the subtitle slot and flag.
   */
  private void doSubtitleKantanFill(final Magazine magazine, final TemplateData.CreateNavi navi) {
    if (!this.hasSubtitleInTemplate()) {
      return;
    }

    final int index[] = navi.getSubtitleIndex();
    final MagazinePage page = magazine.getPage(index[0]);
    if (page.getTextCount() <= index[1]) {
      return;
    }

    final MagazineText text = page.getText(index[1]);
    if (!magazine.getAutofillSettings().isSubtitleSpecified()) {
      // サブタイトルを指定していない場合
      text.setText(magazine.getAutofillSettings().getSubtitleString());
      return;
    }

    this.doKantanStartEndAutoFill(this.getStartEndDate(magazine), text);
  }

  /**
   * Acts only on type 4 slots; a null start date means neither date is set, so the slot is
   * blanked.
   */
  private void doKantanStartEndAutoFill(final Long[] startEndDate, final MagazineText text) {
    final MagazineTextAutoFillPref pref = text.getAutoFillPref();
    // 4: 撮影期間
    if (CommonUtils.isNull(pref) || pref.getType() != 4) {
      return;
    }

    if (CommonUtils.isNull(startEndDate[0])) {
      text.setText("");
      return;
    }

    final String fillText =
        pref.replaceEndDate(pref.replaceStartDate(pref.getValue(), new Date(startEndDate[0])), new Date(startEndDate[1]));
    text.setText(fillText);
  }

  /**
   * The author slot has no specified flag; it always receives the author string from the settings.
   */
  private void doAuthorKantanFill(final Magazine magazine, final TemplateData.CreateNavi navi) {
    if (!this.hasAuthorInTemplate()) {
      return;
    }

    final int index[] = navi.getAuthorIndex();
    final MagazinePage page = magazine.getPage((index[0]));
    if (page.getTextCount() <= index[1]) {
      return;
    }

    final MagazineText text = page.getText(index[1]);
    text.setText(magazine.getAutofillSettings().getAuthorString());
  }

  /**
   * Works in the opposite direction to kantan fill: it reads the current navi slot texts back into
   * the settings, storing an empty string for a missing slot or an out-of-range index, and writes
   * all three strings even when some slots are absent.
   */
  public void setAutofillTextData(final Magazine magazine) {
    if (!mTemplateData.hasCreateNavi()) {
      return;
    }

    final TemplateData.CreateNavi navi = mTemplateData.getCreateNaviData();

    String title = "";
    if (navi.hasTitle()) {
      // タイトルを設定している場合
      final int page[] = navi.getTitleIndex();
      final MagazinePage magazinePage = magazine.getPage(page[0]);
      if (page[1] < magazinePage.getTextCount()) {
        final MagazineText text = magazinePage.getText(page[1]);
        title = text.getText();
      }
    }

    String subtitle = "";
    if (navi.hasSubtitle()) {
      // サブタイトルを設定している場合
      final int page[] = navi.getSubtitleIndex();
      final MagazinePage magazinePage = magazine.getPage(page[0]);
      if (page[1] < magazinePage.getTextCount()) {
        final MagazineText text = magazinePage.getText(page[1]);
        subtitle = text.getText();
      }
    }

    String author = "";
    if (navi.hasAuthor()) {
      // 著者を設定している場合
      final int page[] = navi.getAuthorIndex();
      final MagazinePage magazinePage = magazine.getPage(page[0]);
      if (page[1] < magazinePage.getTextCount()) {
        final MagazineText text = magazinePage.getText(page[1]);
        author = text.getText();
      }
    }

    magazine.getAutofillSettings().setTitleString(title);
    magazine.getAutofillSettings().setSubtitleString(subtitle);
    magazine.getAutofillSettings().setAuthorString(author);
  }

  /**
   * Defaults the four settings from the template: title and subtitle count as specified when their
   * slot has auto input, and nombre and photo date are switched on when any template text has that
   * type.
   */
  public void setDefaultAutoInputSettings(final Magazine newMagazine)
      throws IllegalTemplateException {

    newMagazine.getAutofillSettings().setTitleSpecified(this.hasTitleAutoInput());
    newMagazine.getAutofillSettings().setSubtitleSpecified(this.hasSubtitleAutoInput());
    newMagazine.getAutofillSettings().setAutofillNombre(this.hasNombreFillInTemplate());
    newMagazine.getAutofillSettings().setAutofillPhotoDate(this.hasPhotoDateFillInTemplate());
  }

  /**
   * Compares pages pairwise by position, so oldMagazine must have at least as many pages as
   * newMagazine; a page is listed when its text count differs or when any text differs in
   * blankness, exact string or font id.
   */
  public List<Integer> checkTextUpdatedPage(final Magazine oldMagazine, final Magazine newMagazine) {
    final List<Integer> unusedIndexList = new ArrayList<Integer>();
    final List<MagazinePage> newPages = newMagazine.getAllPage();
    final List<MagazinePage> oldPages = oldMagazine.getAllPage();
    for (int i = 0; i < newPages.size(); i++) {
      final MagazinePage newMagazinePage = newPages.get(i);
      final MagazinePage oldMagazinePage = oldPages.get(i);
      final MagazineText newText[] = newMagazinePage.getText();
      final MagazineText oldText[] = oldMagazinePage.getText();
      if (newText.length != oldText.length) {
        unusedIndexList.add(newMagazinePage.getPageIndex());
        // This break leaves the page loop, so pages after a text-count mismatch are not compared.
        break;
      }

      for (int j = 0; j < newText.length; j++) {
        // The blankness test ignores newlines and spaces, while equals does not, so " " versus ""
        // is still reported through the second condition.
        if (this.isEmpty(newText[j].getText()) != this.isEmpty(oldText[j].getText())
            || !newText[j].getText().equals(oldText[j].getText())
            || newText[j].getFontId() != oldText[j].getFontId()) {
          unusedIndexList.add(newMagazinePage.getPageIndex());
          // Stops at the first differing text, so each page is added at most once.
          break;
        }
      }
    }

    return unusedIndexList;
  }

  /**
   * nullとの交換を行う.最古の撮影日・最新の撮影日の少なくとも一方がnullでない場合で,他方がnullのとき
   * 
   * @param magazine マガジン
   * @return 最古の撮影日と最新の撮影日
   */
  private Long[] getStartEndDate(final Magazine magazine) {
    // For example, an oldest date of null and a newest date of 1000 give [1000, 1000]; when both
    // are null the result stays [null, null].
    Long startDate = magazine.getPhotoOldestDate();
    Long endDate = magazine.getPhotoNewestDate();
    if (CommonUtils.isNull(startDate) &&
        !CommonUtils.isNull(endDate)) {
      startDate = endDate;
    }
    else if (!CommonUtils.isNull(startDate) &&
        CommonUtils.isNull(endDate)) {
      endDate = startDate;
    }

    return new Long[] {startDate, endDate};
  }

  /**
   * Checks run in this order: the Facebook edit flag, a missing preference, title or subtitle copy
   * slots, period slots, specified navi slots, type 0, and then the nombre and photo-date
   * settings; the first check that matches decides the result.
   */
  public boolean isEditableText(
      final Magazine magazine,
      final int pageIndex,
      final int textIndex) {

    if (magazine.getPage(pageIndex).getText(textIndex).getFourfacebookEditFlag()) {
      // Facebook編集フラグが立っている場合
      return false;
    }

    final boolean hasAutofillNavi = mTemplateData.hasCreateNavi();
    final Magazine.AutofillSettings settings = magazine.getAutofillSettings();
    final TemplateData.CreateNavi navi = mTemplateData.getCreateNaviData();

    int type;
    // The page and text were already dereferenced above, so this NullPointerException comes from a
    // missing preference, and such a text counts as not editable, unlike a type 0 text.
    try {
      type = magazine.getPage(pageIndex).getText(textIndex).getAutoFillPref().getType();
    }
    catch (final NullPointerException e) {
      return false;
    }


    if (type == 3
        || type == 5) {

      // タイトルおよびサブタイトルの設定箇所は編集不可
      return false;
    }

    boolean isTitle = false;
    boolean isSubtitle = false;
    if (hasAutofillNavi) {
      // ナビを設定している場合.デフォルトテキストとして表示されているタイトルおよびサブタイトルの判定.
      if (navi.hasTitle()
          && navi.getTitleIndex()[0] == pageIndex
          && navi.getTitleIndex()[1] == textIndex) {

        // テキストがタイトルに設定されている
        isTitle = true;
      }

      if (navi.hasSubtitle()
          && navi.getSubtitleIndex()[0] == pageIndex
          && navi.getSubtitleIndex()[1] == textIndex) {

        // テキストがサブタイトルに設定されている
        isSubtitle = true;
      }
    }

    // A period slot is editable only as a navi title or subtitle slot whose setting is not
    // specified.
    if (type == 4 && !isTitle && !isSubtitle) {
      // 撮影期間を設定しているが,タイトルまたはサブタイトルに設定されていない場合
      return false;
    }

    if (isTitle && settings.isTitleSpecified()) {
      // タイトルを指定している場合
      return false;
    }

    if (isSubtitle && settings.isSubtitleSpecified()) {
      // サブタイトルを指定している場合
      return false;
    }

    if (type == 0) {
      // 自動入力を設定していない場合
      return true;
    }

    // Nombre and photo-date slots become editable when their auto-fill setting is off.
    if (settings.isAutofillNombre()) {
      // ノンブルを設定している場合
      if (type == 2) {
        return false;
      }
    }

    if (settings.isAutofillPhotoDate()) {
      // 撮影日を設定している場合
      if (type == 1) {
        return false;
      }
    }

    return true;
  }

  /**
   * True when any text on the page passes isEditableText; a page with no texts gives false, and
   * the loop checks every text without stopping early.
   */
  public boolean hasEditableText(
      final Magazine magazine,
      final int pageIndex) {

    final int size = magazine.getPage(pageIndex).getTextCount();
    if (size <= 0) {
      return false;
    }

    boolean hasEditableText = false;
    for (int textIndex = 0;textIndex < size; textIndex++) {
      if (this.isEditableText(magazine, pageIndex, textIndex)) {
        hasEditableText = true;
      }
    }

    return hasEditableText;
  }

  /**
   * Counts text as empty after AppUtil strips newlines and spaces, so whitespace-only text counts
   * as empty.
   */
  private boolean isEmpty(final String text) {
    return CommonUtils.isEmpty(AppUtil.deleteNewLineAndSpace(text));
  }

}
