/*
 * Keeps template selection screens in step with the server and Google Play Billing, reads
 * templates from the local database, and shows per-template menu, property and delete dialogs.
 * Each sync method returns at once and reports its outcome later through the EventListener it was
 * given. mClientContent supplies the client and content ids, so it must be non-null before the
 * template sync and database read methods run. Purchase sync creates a BillingService on first
 * use, compares Google purchase records with the ids the database records as billed, and enqueues
 * orders for those it lacks. Deletion ends in the abstract templateDeleted, and database loading
 * runs the abstract getTemplateDataFromDB inside GetDBTemplateDataTask.
 */
package jp.co.lorvevio.android.magazine.activity;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.lorvevio.android.lib.asunaro.app.AsunaroApplication;
import jp.co.lorvevio.android.lib.asunaro.app.ServerUriFactory;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.OrderAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.tracker.Report;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.AlertBackToTopDialogHelper;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.EventListener;
import jp.co.lorvevio.android.magazine.NetworkEventListener;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.adapter.ListDialogAdapter;
import jp.co.lorvevio.android.magazine.analytics.Action;
import jp.co.lorvevio.android.magazine.analytics.AnalyticsReport;
import jp.co.lorvevio.android.magazine.analytics.Category;
import jp.co.lorvevio.android.magazine.dao.TemplateDao;
import jp.co.lorvevio.android.magazine.dao.TemplatePageConfDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.task.DeleteTemplateCoversTask;
import jp.co.lorvevio.android.magazine.task.DeleteTemplateFileTask;
import jp.co.lorvevio.android.magazine.task.LackedTemplateCoverCheckTask;
import jp.co.lorvevio.android.magazine.task.download.DownloadFilesTask;
import jp.co.lorvevio.android.magazine.util.AppUtil;
import jp.co.lorvevio.android.magazine.util.BillingService;
import jp.co.lorvevio.android.magazine.vo.ClientContent;
import jp.co.lorvevio.android.magazine.vo.DialogListItem;
import jp.co.lorvevio.android.magazine.vo.PrintProductData;
import jp.co.lorvevio.android.magazine.vo.TemplateData;

public abstract class SelectTemplateBaseActivity extends SyncTemplateBaseActivity
{
    private static final Logger LOGGER = Logger.getLogger(SelectTemplateBaseActivity.class, false);

    /**
     * Analytics tracker shared by every instance; the static block fetches it once when the class
     * is loaded.
     */
    private static final Tracker TRACKER;

    static
    {
        // The application instance is looked up first, and the default tracker is then read and
        // kept for every send in this class.
        AsunaroApplication.getInstance();
        TRACKER = AsunaroApplication.getDefaultTracker();
    }

    /**
     * Source of the client and content ids used for template sync and database reads; it must be
     * set before those methods run.
     */
    protected ClientContent mClientContent;

    /**
     * Created by syncPurchaseInfo on its first call and released in onDestroy.
     */
    private BillingService mBillingService;

    /**
     * Set to true only after billing setup succeeds; once true, syncPurchaseInfo reuses
     * mBillingService instead of creating another one.
     */
    protected boolean mIsBillingSetupFinished = false;

    /**
     * Runs on a background thread inside GetDBTemplateDataTask.doInBackground; an AppException
     * thrown here reaches that task's listener as a failure.
     */
    protected abstract void getTemplateDataFromDB() throws AppException;

    /**
     * Called on the UI thread after DeleteTemplateFileTask succeeds and the progress dialog has
     * been dismissed.
     */
    protected abstract void templateDeleted();

    /**
     * Fetches the templates for the current client and content, then removes local page config
     * files and covers for the returned templates before reporting success. A BaseAppException is
     * forwarded unchanged, a plain failure becomes E013304 and a Volley error becomes E013313.
     */
    protected void syncAllTemplateData(final EventListener<Void> listener)
    {
        LOGGER.d("sync all template");
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        dao.syncTemplatesData(mClientContent.getClientId(), mClientContent.getContentId(),
                new NetworkEventListener<List<TemplateData>>()
                {
                    @Override
                    public void onSuccessful(
                            List<TemplateData> list)
                    {
                        LOGGER.d("sync all template success");
                        // A null list skips page config deletion, but the cover task below is
                        // still run with that list.
                        if (!CommonUtils.isNull(list))
                        {
                            deletePageConfs(list);
                        }

                        // Success is reported only after the cover deletion task completes, so the
                        // caller never hears success while covers are still being removed.
                        DeleteTemplateCoversTask task = new DeleteTemplateCoversTask(
                                getApplicationContext(), new EventListener<Void>()
                        {
                            @Override
                            public void onSuccess(Void v)
                            {
                                listener.onSuccess(null);
                            }

                            @Override
                            public void onFailed(BaseAppException e)
                            {
                                listener.onFailed(e);
                            }
                        });
                        task.execute(list);
                    }

                    @Override
                    public void onFailed(BaseAppException e)
                    {
                        LOGGER.d("sync all template failed");
                        listener.onFailed(e);
                    }

                    @Override
                    public void onFailed()
                    {
                        LOGGER.d("sync all template failed");
                        listener.onFailed(new AppException(ErrorCode.E013304));
                    }

                    @Override
                    public void onVolleyError()
                    {
                        LOGGER.d("sync all template failed");
                        listener.onFailed(new AppException(ErrorCode.E013313));
                    }
                });
    }

    /**
     * Syncs only the templates the database marks as needing an update. An empty id list reports
     * success at once without a network call, and a database error while reading the ids fails
     * immediately.
     */
    protected void syncNeedUpdateTemplateData(final EventListener<Void> listener)
    {
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        List<String> needUpdateIds;
        try
        {
            needUpdateIds = dao.getNeedUpdateIds(mClientContent.getClientId(), mClientContent.getContentId());
        } catch (AppException e)
        {
            listener.onFailed(e);
            return;
        }
        if (needUpdateIds.isEmpty())
        {
            listener.onSuccess(null);
            return;
        }
        LOGGER.d("sync need update template");

        dao.syncTemplateDataByIds(needUpdateIds, new NetworkEventListener<List<TemplateData>>()
        {
            @Override
            public void onSuccessful(List<TemplateData> list)
            {
                LOGGER.d("sync need update template success");
                try
                {
                    // Old page configs are deleted before the fresh data is stored; if
                    // storeTemplatesData throws, the listener gets that failure instead of
                    // success.
                    if (!CommonUtils.isNull(list))
                    {
                        deletePageConfs(list);
                        TemplateDao.getWritable(getApplicationContext()).storeTemplatesData(list);
                    }
                    listener.onSuccess(null);
                } catch (AppException e)
                {
                    listener.onFailed(e);
                }
            }

            @Override
            public void onFailed(BaseAppException e)
            {
                LOGGER.d("sync need update template failed");
                listener.onFailed(e);
            }

            @Override
            public void onFailed()
            {
                LOGGER.d("sync need update template failed");
                // Plain failures and Volley errors use E013321 and E013322 here, distinct from the
                // full sync's codes, so the error shows which sync failed.
                listener.onFailed(new AppException(ErrorCode.E013321));
            }

            @Override
            public void onVolleyError()
            {
                LOGGER.d("sync need update template failed");
                listener.onFailed(new AppException(ErrorCode.E013322));
            }
        });
    }

    /**
     * Starts LackedTemplateCoverCheckTask on the given templates; the task runs asynchronously, so
     * this method returns before the listener is called.
     */
    protected void checkLackedTemplateCover(List<TemplateData> list, final EventListener<List<String>> listener)
    {
        // Both the success and the failure are forwarded to the caller's listener.
        LackedTemplateCoverCheckTask task = new LackedTemplateCoverCheckTask(getApplicationContext(), list, new EventListener<List<String>>()
        {
            @Override
            public void onSuccess(List<String> list)
            {
                listener.onSuccess(list);
            }

            @Override
            public void onFailed(BaseAppException e)
            {
                listener.onFailed(e);
            }
        });

        task.execute();
    }

    /**
     * Downloads each entry of lackedCovers from a base URI built from the root URI and template
     * cover settings, saves them into the app's cover directory, and passes the task's outcome to
     * the listener.
     */
    protected void syncTemplateCovers(List<String> lackedCovers, final EventListener<Void> listener)
    {
        String rootUri = AppSettings.getString(getApplicationContext(), R.string
                .root_uri_key);
        String template = AppSettings.getString(getApplicationContext(), R.string
                .template_cover);
        String baseUri = ServerUriFactory.getString(rootUri, template);
        // The save directory goes in as the execute argument, while the base URI and the file list
        // go to the constructor.
        String saveDir = AppUtil.getSaveCoverDirPath(getApplicationContext()).getPath();

        LOGGER.d("sync template cover");
        DownloadFilesTask task = new DownloadFilesTask(baseUri,
                lackedCovers, new EventListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                LOGGER.d("sync template cover success");
                listener.onSuccess(null);
            }

            @Override
            public void onFailed(BaseAppException e)
            {
                LOGGER.d("sync template cover failed");
                listener.onFailed(e);
            }
        });
        task.execute(saveDir);
    }

    /**
     * Asks the DAO to sync billing data; a BaseAppException is forwarded unchanged and a plain
     * failure becomes E013307.
     */
    protected void syncBillingData(final EventListener<Void> listener)
    {
        LOGGER.d("sync billing data");
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        dao.syncBillingData(new NetworkEventListener<Void>()
        {
            @Override
            public void onSuccessful(Void aVoid)
            {
                LOGGER.d("sync billing data success");
                listener.onSuccess(null);
            }

            @Override
            public void onFailed(BaseAppException e)
            {
                LOGGER.d("sync billing data failed");
                listener.onFailed(e);
            }

            @Override
            public void onFailed()
            {
                LOGGER.d("sync billing data failed");
                listener.onFailed(new AppException(ErrorCode.E013307));
            }

            @Override
            public void onVolleyError()
            {

            }
        });
    }

    /**
     * Makes sure Google Play Billing is set up before syncing purchases. On the first call a
     * BillingService is created and the sync starts from its setup callback; later calls with
     * setup finished go straight to syncGooglePurchaseInfo.
     */
    protected void syncPurchaseInfo(final EventListener<Void> listener)
    {
        if (mIsBillingSetupFinished)
        {
            syncGooglePurchaseInfo(listener);
        } else
        {
            mBillingService = new BillingService(this, new
                    BillingService.OnSetupFinishedListener()
            {
                @Override
                public void onSetupFinished()
                {
                    mIsBillingSetupFinished = true;
                    syncGooglePurchaseInfo(listener);
                }

                @Override
                public void onFailed(int responseCode)
                {
                    // A setup failure is passed to handleError with the S3332 message and E013308,
                    // not to the listener.
                    handleError(R.string.S3332, new AppException(ErrorCode.E013308), true);
                }
            });
        }
    }

    /**
     * Queries in-app purchase history and enqueues orders for purchased product ids that the local
     * database does not yet record as billed. It needs mBillingService to be set, and
     * syncPurchaseInfo only calls it after creating that service.
     */
    private void syncGooglePurchaseInfo(final EventListener<Void> listener)
    {
        mBillingService.queryPurchasesInapp(new
                BillingService.OnQueryPurchasesFinishedListener()
        {
            @Override
            public void onQueryFinished(List<PurchaseHistoryRecord> purchases)
            {
                try
                {
                    List<String> purchasedIdsFromDB = getPurchasedProductIdsFromDB();
                    List<String> purchasedIdsFromGoogle = getGooglePurchasedProductIds(purchases);
                    // Only ids that Google reports and the database lacks go on to markAsBilling,
                    // so ids already recorded are not ordered again.
                    List<String> diffList = getPurchaseDiffIds(purchasedIdsFromDB, purchasedIdsFromGoogle);
                    markAsBilling(diffList, listener);
                } catch (AppException e)
                {
                    listener.onFailed(e);
                }
            }

            @Override
            public void onFailed(int responseCode)
            {
                LOGGER.d("syncGooglePurchaseInfo Error:responseCode." + responseCode);
                // The billing response code is only logged; the listener always receives E013310.
                listener.onFailed(new AppException(ErrorCode.E013310));
            }
        });
    }

    /**
     * Releases the billing service only if syncPurchaseInfo created one.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mBillingService != null)
        {
            mBillingService.destroy();
        }
    }

    /**
     * Builds one LumpOrderData per product id, each with the fixed values "1" and "1", and
     * enqueues them all as a single lump order. The enqueue callback reports success to the
     * listener, or failure as E013311.
     */
    private void markAsBilling(List<String> productIds, final EventListener<Void> listener)
    {
        OrderAccessor accessor = OrderAccessor.getWritable(getApplicationContext());
        List<OrderAccessor.LumpOrderData> datas =
                new ArrayList<OrderAccessor.LumpOrderData>();
        try
        {
            for (String productId : productIds)
            {
                OrderAccessor.LumpOrderData data = accessor.new LumpOrderData(productId,
                        "1", "1");
                datas.add(data);
            }
            accessor.enqueueLumpOrder(CommonUtils.toArrayList(datas), new OrderAccessor.LumpOrderListener()
            {
                @Override
                public void onSuccessful()
                {
                    listener.onSuccess(null);
                }

                @Override
                public void onFailed()
                {
                    listener.onFailed(new AppException(ErrorCode.E013311));
                }
            });
        } finally
        {
            // The accessor is closed in finally, whether building the orders or enqueuing them
            // throws.
            accessor.close();
        }
    }

    /**
     * Returns the product ids that the local template database records as billed; DAO errors
     * surface as AppException.
     */
    private List<String> getPurchasedProductIdsFromDB() throws AppException
    {
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        List<String> purchasedIds = dao.getBillingProductIds();
        return purchasedIds;
    }

    /**
     * Collects the first SKU of each purchase record and skips records whose first SKU equals the
     * product_id_ebooks setting. Example: records with SKUs [t1], [ebook] and [t2] give [t1, t2].
     */
    private List<String> getGooglePurchasedProductIds(List<PurchaseHistoryRecord> purchases)
    {
        List<String> purchasedIds = new ArrayList<String>();
        String productEbookId = AppSettings.getString(getApplicationContext(),
                R.string.product_id_ebooks);

        for (PurchaseHistoryRecord purchase : purchases)
        {
            if (!purchase.getSkus().get(0).equals(productEbookId))
            {
                purchasedIds.add(purchase.getSkus().get(0));
            }
        }

        return purchasedIds;
    }

    /**
     * Keeps the Google ids that are absent from the database list, in Google's order and with
     * duplicates kept. Example: database [a, b] and Google [a, c, c] give [c, c]. An empty Google
     * list gives an empty result.
     */
    private List<String> getPurchaseDiffIds(List<String> dbPurchases, List<String> googlePurchases)
    {
        List<String> diffIds = new ArrayList<String>();
        for (String googlePurchase : googlePurchases)
        {
            if (!dbPurchases.contains(googlePurchase))
            {
                diffIds.add(googlePurchase);
            }
        }

        return diffIds;
    }

    /**
     * hasTerminal and terminalTypePosition are passed to the DAO unchanged, together with the ids
     * from mClientContent.
     */
    protected List<TemplateData> getAllTemplatesFromDB(List<Integer>
                                                               terminalTypePosition, boolean hasTerminal) throws AppException
    {
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        return dao.getAllTemplateData(hasTerminal, mClientContent.getClientId(), mClientContent
                .getContentId(), terminalTypePosition);
    }

    /**
     * Same query as getAllTemplatesFromDB, with hasTerminal fixed to true.
     */
    protected List<TemplateData> getAllValidTemplatesFromDB(List<Integer>
                                                                    terminalTypePosition) throws AppException
    {
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        return dao.getAllTemplateData(true, mClientContent.getClientId(), mClientContent
                .getContentId(), terminalTypePosition);
    }

    protected TemplateData getTemplateDataById(String templateId) throws AppException
    {
        TemplateDao dao = TemplateDao.getWritable(getApplicationContext());
        return dao.getTemplateDataById(templateId);
    }

    protected boolean hasAccount()
    {
        return UserAccessor.getWritable(getApplicationContext()).hasAccount();
    }

    /**
     * Logs the missing-account event to both the tracker and fire, then shows an info dialog whose
     * OK button finishes this activity.
     */
    protected void showNoAccountDialog()
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.NO_DEFAULT_ACCOUNT, "-"));
        fire(Category.CATEGORY_SELECT_TEMPLATE, Action.NO_DEFAULT_ACCOUNT);

        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3302)
                .positiveText(R.string.OK)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Handles each template in turn; deletePageConf skips ids that are empty or that fail
     * checkTemplateExist.
     */
    protected void deletePageConfs(List<TemplateData> datas)
    {
        for (TemplateData data : datas)
        {
            deletePageConf(data.getTemplateId());
        }
    }

    protected void deletePageConf(String templateId)
    {
        if (CommonUtils.isEmpty(templateId))
        {
            return;
        }
        // A template that fails checkTemplateExist is left alone, so no page config delete is
        // attempted for it.
        if (!checkTemplateExist(templateId))
        {
            return;
        }
        TemplatePageConfDao yamlDao = new TemplatePageConfDao(getApplicationContext());
        yamlDao.deletePageConfFile(templateId);
    }

    /**
     * Error path that dismisses any progress dialog, reports the exception, and then shows a
     * dialog through AlertBackToTopDialogHelper. The title includes the exception message and the
     * body comes from failedId.
     */
    protected void handleErrorToTop(int failedId, BaseAppException e)
    {
        dismissProgress();

        TRACKER.send(Report.exception(e));
        errFire(e);
        String titleText = getString(R.string.ErrorDialogTitle, e.getMessage());
        String msg = getString(failedId);
        AlertBackToTopDialogHelper.show(this, titleText, msg);
    }

    /**
     * Positions follow getList: 0 is the property item, which is always present, and 1 is the
     * delete item, which exists only when the template passes checkTemplateExist. Any other
     * position does nothing.
     */
    private void dispatchDialogMenu(int position, TemplateData template)
    {
        switch (position)
        {
            case 0:
                showPropertyDialog(template);
                break;
            case 1:
                showConfirmDeleteDialog(template);
                break;
        }
    }

    /**
     * Sends the template id to both the tracker and fire, then shows the template title above the
     * message built by getPropertyDialogMessage.
     */
    private void showPropertyDialog(TemplateData template)
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.SHOW_TEMPLATE_PROPERTY,
                "テンプレートID：" + template.getTemplateId()));
        fire(Category.CATEGORY_SELECT_TEMPLATE, Action.SHOW_TEMPLATE_PROPERTY,
                getString(R.string.f_template_id), template.getTemplateId());

        new MaterialDialog.Builder(SelectTemplateBaseActivity.this)
                .title(template.getTitle())
                .content(getPropertyDialogMessage(template))
                .positiveText(R.string.OK)
                .show();
    }

    /**
     * Joins resource strings in a fixed order: title, price block, page and picture counts, an
     * optional page conf line, binding, print products and, last, the description.
     */
    private String getPropertyDialogMessage(TemplateData template)
    {

        String message = getString(R.string.S3317, template.getTitle());
        message += getString(R.string.S3319);
        message += getPriceProperty(template);
        message += getString(R.string.S3318);
        message += getString(R.string.S3320, String.valueOf(template.getPageCount()));
        message += getString(R.string.S3321, String.valueOf(template.getPictureCount()));

        if (template.hasPageConfMaster())
        {
            message += getString(R.string.S3322);
        }
        // A binding of 0 selects S3356 as the argument; any other value selects S3357.
        if (template.getBinding() == 0)
        {
            message += getString(R.string.S3355, getString(R.string.S3356));
        } else
        {
            message += getString(R.string.S3355, getString(R.string.S3357));
        }

        List<PrintProductData> products = template.getPrintProductList();
        if (!CommonUtils.isNull(products) && !products.isEmpty())
        {
            message += getString(R.string.S3354);

            for (int i = 0; i < products.size(); i++)
            {
                PrintProductData product = products.get(i);

                // A separator line goes in whenever the print type changes from the previous
                // product. Example: print types A, A, B put one separator before the third product
                // only.
                if (i != 0)
                {
                    PrintProductData previousProduct =
                            products.get(i - 1);
                    if (previousProduct.getPrintTypeData() != product.getPrintTypeData())
                    {
                        message += "---\n";
                    }
                }
                // Only when the device's default country matches Japan's are both the tax-included
                // price and the base price shown; elsewhere only the base price appears.
                if (Locale.JAPAN.getCountry().equals(Locale.getDefault().getCountry()))
                {
                    int price = AppUtil.getTaxInclPrice(this, product.getPrice());
                    message += getString(R.string.S3344, product.getName() + " " +
                                    product.getPrintSizeLabel(),
                            String.valueOf(NumberFormat.getInstance().format(price)),
                            String.valueOf(NumberFormat.getInstance().format(product.getPrice())));
                } else
                {
                    message += getString(R.string.S3343, product.getName() + " " +
                            product.getPrintSizeLabel(), String.valueOf(NumberFormat.getInstance().format(product.getPrice())));
                }
            }
        }

        message += getString(R.string.S3318);
        message += template.getDescription();
        message += getString(R.string.S3318);
        return message;
    }

    /**
     * Free templates, and templates whose price and point are both 0, show S3323. Example: price
     * 500 with point 0 shows S3324 with "500"; price 500 with point 20 shows S3324, S3326 and
     * S3325 in that order. Every branch ends with S3318.
     */
    private String getPriceProperty(TemplateData template)
    {
        String message;
        if (template.isFree())
        {
            message = getString(R.string.S3323);
        } else
        {
            if (template.getPrice() == 0 && template.getPoint() == 0)
            {
                message = getString(R.string.S3323);
            } else if (template.getPoint() == 0)
            {
                message = getString(R.string.S3324, String.valueOf(template.getPrice()));
            } else if (template.getPrice() == 0)
            {
                message = getString(R.string.S3325, String.valueOf(template.getPoint()));
            } else
            {
                message = getString(R.string.S3324, String.valueOf(template.getPrice()));
                message += getString(R.string.S3326);
                message += getString(R.string.S3325, String.valueOf(template.getPoint()));
            }
        }
        message += getString(R.string.S3318);

        return message;
    }

    /**
     * Deletion runs only from the Yes button; the No button just closes the dialog.
     */
    private void showConfirmDeleteDialog(final TemplateData template)
    {
        new MaterialDialog.Builder(this)
                .title(R.string.InfoDialogTitle)
                .content(R.string.S3313)
                .positiveText(R.string.Yes)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                        deleteTemplate(template);
                    }
                })
                .negativeText(R.string.No)
                .show();
    }

    /**
     * Sends the deletion event with the template id to the tracker before starting
     * DeleteTemplateFileTask on the given template.
     */
    private void deleteTemplate(final TemplateData data)
    {
        TRACKER.send(AnalyticsReport.event(Category.CATEGORY_SELECT_TEMPLATE, Action.DELETE_TEMPLATE, "テンプレートID：" + data.getTemplateId()));
        // On success the progress dialog is dismissed just before subclasses are told through
        // templateDeleted. On failure it is dismissed and the error is shown.
        showProgress(getString(R.string.S3341));
        DeleteTemplateFileTask task = new DeleteTemplateFileTask(getApplicationContext(), new EventListener<Void>()
        {
            @Override
            public void onSuccess(Void aVoid)
            {
                dismissProgress();
                templateDeleted();
            }

            @Override
            public void onFailed(BaseAppException e)
            {
                dismissProgress();
                TRACKER.send(Report.exception(e));
                errFire(e);
                new MaterialDialog.Builder(SelectTemplateBaseActivity.this)
                        .title(getString(R.string.ErrorDialogTitle, e.getMessage()))
                        .positiveText(R.string.OK)
                        .show();
            }
        });
        task.execute(data);
    }

    /**
     * Wraps getTemplateDataFromDB in an AsyncTask so the database read runs off the UI thread
     * while a progress dialog is shown.
     */
    protected class GetDBTemplateDataTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Holds the AppException caught in doInBackground so that onPostExecute, which runs on the
         * UI thread, can report it.
         */
        private BaseAppException mException;

        private EventListener<Void> mListener;

        protected GetDBTemplateDataTask(EventListener<Void> listener)
        {
            mListener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress(null);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {

                getTemplateDataFromDB();

            } catch (AppException e)
            {
                // Only AppException is caught; it is stored here, and the listener is called later
                // from onPostExecute.
                mException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Progress is dismissed before the listener runs, in both outcomes.
            dismissProgress();

            if (!CommonUtils.isNull(mException))
            {
                mListener.onFailed(mException);
            } else
            {
                mListener.onSuccess(null);
            }
        }
    }

    /**
     * Per-template menu. show builds the dialog from getView's list, and a tap dispatches the
     * chosen entry and then dismisses the dialog. show must run before any item click, because
     * onItemClick uses mDialog.
     */
    protected final class ListDialog implements AdapterView.OnItemClickListener
    {
        private TemplateData mTemplate;

        private MaterialDialog mDialog;

        protected ListDialog(TemplateData template)
        {
            mTemplate = template;
        }

        protected void show()
        {
            mDialog = new MaterialDialog.Builder(SelectTemplateBaseActivity.this)
                    .customView(getView(), false)
                    .build();
            mDialog.show();

            fire(Category.CATEGORY_SELECT_TEMPLATE, Action.SHOW_MENU_LIST, getString(R.string.f_template_id), mTemplate.getTemplateId());
        }

        private View getView()
        {
            LayoutInflater inflater = (LayoutInflater) getSystemService(getApplicationContext()
                    .LAYOUT_INFLATER_SERVICE);
            // With a non-null root, inflate attaches the layout to the new FrameLayout and returns
            // that FrameLayout, which findViewById then searches for the list.
            View view = inflater.inflate(R.layout.match_listview, new FrameLayout
                    (getApplicationContext()));
            ListView listView = (ListView) view.findViewById(R.id.match_listview_list);
            listView.setAdapter(new ListDialogAdapter(getApplicationContext(), R.layout
                    .dialog_list_item, getList()));
            listView.setOnItemClickListener(this);

            return view;
        }

        private ArrayList<DialogListItem> getList()
        {
            ArrayList<DialogListItem> list = new ArrayList<>();
            list.add(new DialogListItem(BitmapFactory.decodeResource(getResources(),
                    R.drawable.info_icon), getString(R.string.S3312), null, DialogListItem
                    .DialogListMode.LEFT_WITH_ICON));

            // The delete entry appears only for templates that pass checkTemplateExist, which
            // places it at position 1 for dispatchDialogMenu.
            if (checkTemplateExist(mTemplate.getTemplateId()))
            {
                list.add(new DialogListItem(BitmapFactory.decodeResource(getResources(),
                        R.drawable.dust_icon), getString(R.string.S3316), null,
                        DialogListItem.DialogListMode.LEFT_WITH_ICON));
            }
            return list;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id)
        {
            // The action is dispatched before the dialog is dismissed; position is the tapped row
            // in getList's order.
            dispatchDialogMenu(position, mTemplate);

            mDialog.dismiss();
        }
    }
}
