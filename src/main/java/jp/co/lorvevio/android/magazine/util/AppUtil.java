/*
 * Static helpers for a magazine-editing Android app, grouped around storage paths, saved settings,
 * dialogs and toasts, API request parameters and small text and number conversions. The path
 * getters build Uris under the app-specific external files directory. Some instead use shared
 * external storage, until a flag in the "migration" preferences file says the data has moved.
 * Nearly every directory getter calls its parent getter first and creates its own folder as a side
 * effect, so directories come into being top-down whenever a path is asked for. Settings live in
 * the private SharedPreferences file "appset_info", each read paired with a write under the same
 * key. The toast builders return toasts without showing them.
 */
package jp.co.lorvevio.android.magazine.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.lorvevio.android.lib.asunaro.app.AlertDialogHelper;
import jp.co.lorvevio.android.lib.asunaro.app.AlertFinishDialogHelper;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.PointAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.accessor.UserAccessor;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Account;
import jp.co.lorvevio.android.lib.asunaro.app.vo.Point;
import jp.co.lorvevio.android.lib.asunaro.app.vo.User;
import jp.co.lorvevio.android.lib.asunaro.utils.AsunaroUtils;
import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.AndroidAppsUtils;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.lib.common.utils.DateUtils;
import jp.co.lorvevio.android.lib.common.utils.FileUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.activity.TopActivity;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.vo.Font;

/**
 * Not instantiable because the constructor is private; every member is static and keeps no state
 * of its own apart from constant keys.
 */
public final class AppUtil {

    /**
     * Values that saveAppReview stores and getAppReview returns; APP_REVIEW_YET is also the
     * default when nothing has been stored for the running app version.
     */
    public static final int APP_REVIEW_YET = 0;
    public static final int APP_REVIEW_OK_NG = 1;
    public static final int APP_REVIEW_LATER = 2;

    private static final String KEY_USER_UNREGISTERED_FLAG = "key_user_unregistered";

    private static final String PREFERENCE_FILE_NAME = "appset_info";
    private static final String KEY_JAPAN_TAX = "key_japan_tax";
    private static final String KEY_MAGAZINE_SORT = "magazine_sort";
    /**
     * Prefix only: the app version is appended, so each version keeps its own review answer.
     */
    private static final String KEY_APP_REVIEW = "app_review_";
    private static final String KEY_MATERIAL_SYNC = "material_sync";
    private static final String KEY_ORDERED_FLAG = "ordered_flag";

    private static final String KEY_FONT_SYNC = "font_sync";
    private static final String KEY_FONT_HISTORY = "font_history";
    private static final String KEY_FONT_DEFAULT = "font_default";
    /**
     * Request code passed to startActivityForResult by share, so the caller's onActivityResult can
     * recognise the share result.
     */
    public static final int REQUEST_SHARE = 0;
    /**
     * Prefix completed with app version, magazine id and template id by the template-sync flag
     * methods.
     */
    private static final String KEY_SYNC_TEMPLATE_INFO_ = "sync_template_info_";

    /**
     * Single access point to the "appset_info" file, shared by all the setting getters and savers
     * below; MODE_PRIVATE keeps it readable by this app only.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Calling this creates the template's own directory, because it goes through
     * getSaveTemplateDirPath(context, id).
     */
    public static Uri getSaveTemplateLayoutMetaPath(Context context, String path) {
        return getSaveTemplateFilePath(context, path, context.getResources().getString(R.string.template_meta_file_name));
    }

    public static Uri getSaveTemplatePageConfPath(Context context, String path) {
        return getSaveTemplateFilePath(context, path, context.getResources().getString(R.string.template_pageconf_file_name));
    }

    /**
     * The file itself is not created; only the directories above it are, by
     * getSaveTemplateDirPath.
     */
    public static Uri getSaveTemplateFilePath(Context context, String dirPath, String fileName) {
        return Uri.withAppendedPath(getSaveTemplateDirPath(context, dirPath), fileName);
    }

    /**
     * Each call creates the per-template folder, e.g. templateInfoId "12" gives <external
     * files>/<save_dir_template>/12. checkTemplateExist deliberately avoids this overload so that
     * checking does not create.
     */
    public static Uri getSaveTemplateDirPath(Context context, String templateInfoId) {
        Uri templatePath = Uri.withAppendedPath(getSaveTemplateDirPath(context), templateInfoId);
        File folder = new File(templatePath.getPath());
        folder.mkdirs();
        return templatePath;
    }

    /**
     * mkdirs is used so the template root exists even on first launch; it returns false without
     * failing when the folder is already there.
     */
    public static Uri getSaveTemplateDirPath(Context context) {
        String dir = context.getString(R.string.save_dir_template);
        Uri templatePath = Uri.withAppendedPath(Uri.fromFile(context.getExternalFilesDir(null)), dir);
        File folder = new File(templatePath.getPath());
        folder.mkdirs();
        return templatePath;
    }

    public static Uri getSaveCoverFilePath(Context context, String fileName) {
        return Uri.withAppendedPath(getSaveCoverDirPath(context), fileName);
    }

    public static Uri getSaveCoverDirPath(Context context) {
        String dir = context.getString(R.string.save_dir_cover);
        Uri magazinePath = Uri.withAppendedPath(Uri.fromFile(context.getExternalFilesDir(null)), dir);
        File folder = new File(magazinePath.getPath());
        folder.mkdirs();
        return magazinePath;
    }

    /**
     * Chooses between two locations by "pdf_migration_complete_flag". Once migrated, the dated
     * folder sits under getMagazineDirPath, which follows its own separate flag. Before migration,
     * the folder is built directly under shared external storage. Either way the formatted
     * openDate becomes the last path segment, and mkdirs creates every missing level.
     */
    public static Uri getSaveEbookDirectory(Context context, Date openDate) {
        SharedPreferences prefs = context.getSharedPreferences("migration", Context.MODE_PRIVATE);
        boolean migrationFlag = prefs.getBoolean("pdf_migration_complete_flag", false);

        Uri ebookPath;
        if (migrationFlag) {
            String ebookDate = DateUtils.getFormattedString(openDate, context.getString(R.string.billing_ebooks_dir_format));
            ebookPath = Uri.withAppendedPath(Uri.withAppendedPath(AppUtil.getMagazineDirPath(context), context.getString(R.string.billing_ebooks_root_dir)), ebookDate);

            File pdfDir = new File(ebookPath.getPath());
            pdfDir.mkdirs();
        } else {
            // Legacy location on shared external storage, used until the migration has finished
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            ebookPath = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(Uri.fromFile(new File(externalPath)), context.getString(R.string.magazine_dir)), context.getString(R.string.billing_ebooks_root_dir)), DateUtils.getFormattedString(openDate, context.getString(R.string.billing_ebooks_dir_format)));

            File pdfDir = new File(ebookPath.getPath());
            pdfDir.mkdirs();
        }

        return ebookPath;
    }

    /**
     * Undated variant: just the ebooks root below getMagazineDirPath, created if missing.
     */
    public static Uri getSaveEbookDirectory(Context context) {
        Uri ebookPath = Uri.withAppendedPath(AppUtil.getMagazineDirPath(context), context.getString(R.string.billing_ebooks_root_dir));

        File pdfDir = new File(ebookPath.getPath());
        pdfDir.mkdirs();

        return ebookPath;
    }

    /**
     * Always under the app-specific external files directory, regardless of any migration flag.
     */
    public static Uri getSaveTemporaryPdfDir(Context context) {
        String dir = context.getString(R.string.save_temporary_pdf_dir);
        Uri filesPath = Uri.fromFile(context.getExternalFilesDir(null));
        Uri temporaryPdfPath = Uri.withAppendedPath(filesPath, dir);

        File templateDir = new File(temporaryPdfPath.getPath());
        templateDir.mkdirs();

        return temporaryPdfPath;
    }

    /**
     * The file name is the decimal hashCode of the app name string. Every call therefore returns
     * the same path, and a new temporary PDF replaces the previous one. A negative hash simply
     * gives a name starting with "-".
     */
    public static Uri getSaveTemporaryPdfPath(Context context) {
        Uri temporaryDir = getSaveTemporaryPdfDir(context);
        String temporaryFile = String.valueOf(AppSettings.getString(context, R.string.app_name).hashCode());
        return Uri.withAppendedPath(temporaryDir, temporaryFile);
    }

    /**
     * Page files carry no extension; for catalog "A1", page 3 the path ends in
     * .../<save_dir_my_magazine>/A1/3. The catalog folder is created as a side effect, but the
     * page file is not.
     */
    public static Uri getSaveMagazinePagePath(Context context, String catalogId, int pageNumber) {
        Uri dir = getSaveMagazineDirPath(context, catalogId);
        String extension = String.valueOf(pageNumber);
        Uri uri = Uri.withAppendedPath(dir, extension);
        return uri;
    }

    /**
     * mkdir (single level) is enough here because getSaveMagazineDirPath(context) has just created
     * the parent.
     */
    public static Uri getSaveMagazineDirPath(Context context, String catalogId) {
        Uri magazinePath = Uri.withAppendedPath(getSaveMagazineDirPath(context), String.valueOf(catalogId));
        File magazineDir = new File(magazinePath.getPath());
        magazineDir.mkdir();
        return magazinePath;
    }

    /**
     * Relies on getMagazineDirPath having created the root, since mkdir does not create missing
     * parents.
     */
    public static Uri getSaveMagazineDirPath(Context context) {
        Uri magazinePath = Uri.withAppendedPath(getMagazineDirPath(context), context.getString(R.string.save_dir_my_magazine));
        File magazineDir = new File(magazinePath.getPath());
        magazineDir.mkdir();
        return magazinePath;
    }

    public static Uri getDownloadPictureDirPath(Context context) {
        Uri magazinePath = Uri.withAppendedPath(getMagazineDirPath(context), context.getString(R.string.save_dir_download_picture));
        File magazineDir = new File(magazinePath.getPath());
        magazineDir.mkdir();
        return magazinePath;
    }

    public static Uri getSnsShareImageDirPath(Context context) {
        Uri shareImagePath = Uri.withAppendedPath(getMagazineDirPath(context), context.getString(R.string.dir_share_image));
        File imageDir = new File(shareImagePath.getPath());
        imageDir.mkdir();
        return shareImagePath;
    }

    /**
     * Root of magazine data. When "magazine_migration_complete_flag" is set, the app-specific
     * external files directory itself is returned, with no magazine_dir segment. Otherwise
     * magazine_dir is appended under shared external storage. Callers that append subfolders
     * therefore land in different trees depending on this flag.
     */
    public static Uri getMagazineDirPath(Context context) {
        Uri rootPath;

        String dir = context.getString(R.string.magazine_dir);
        SharedPreferences prefs = context.getSharedPreferences("migration", Context.MODE_PRIVATE);
        boolean migrationFlag = prefs.getBoolean("magazine_migration_complete_flag", false);

        if (migrationFlag) {
            rootPath = Uri.fromFile(context.getExternalFilesDir(null));
            File folder = new File(rootPath.getPath());
            folder.mkdir();
        } else {
            String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            rootPath = Uri.withAppendedPath(Uri.fromFile(new File(externalPath)), dir);
            File folder = new File(rootPath.getPath());
            folder.mkdir();
        }

        return rootPath;
    }

    /**
     * Returns quietly when external storage is unavailable, i.e. getExternalFilesDir gives null.
     * The path is built by hand rather than through getSaveTemplateDirPath so that deleting never
     * creates folders first.
     */
    public static void deleteTemplateDir(Context context, String templateInfoId) {
        File rootDir = context.getExternalFilesDir(null);
        if (CommonUtils.isNull(rootDir)) {
            return;
        }

        String templateDirName = context.getString(R.string.save_dir_template);
        Uri templatePath =
                Uri.withAppendedPath(Uri.fromFile(rootDir), templateDirName);
        String templateInfoPath = Uri.withAppendedPath(templatePath, templateInfoId).getPath();
        File dir = new File(templateInfoPath);

        deleteDir(dir);
    }

    /**
     * Same null guard as deleteTemplateDir; removal itself is left to FileUtils.delete.
     */
    public static void deleteTemporaryPdfDir(Context context) {
        File rootDir = context.getExternalFilesDir(null);
        if (CommonUtils.isNull(rootDir)) {
            return;
        }

        String temporaryPdfDirName = context.getString(R.string.save_temporary_pdf_dir);
        Uri temporaryPdfPath = Uri.withAppendedPath(Uri.fromFile(rootDir), temporaryPdfDirName);
        String temporaryDirPath = temporaryPdfPath.getPath();
        File dir = new File(temporaryDirPath);

        FileUtils.delete(dir);
    }

    /**
     * Only the path is built; whether the JSON file exists is up to the caller, though the JSON
     * directory is created.
     */
    public static String getIntroduceJsonFilePath(Context context) {
        final String introducingJsonFileName = AppSettings.getString(context, R.string.file_json_introduce);
        return Uri.withAppendedPath(getJSONDirPath(context), introducingJsonFileName).getPath();
    }

    public static String getLicenseJsonFilePath(Context context) {
        final String licenseJsonFile = AppSettings.getString(context, R.string.file_json_license);
        return Uri.withAppendedPath(getJSONDirPath(context), licenseJsonFile).getPath();
    }

    /**
     * userDef is used directly as the file name inside the auto-restore folder.
     */
    public static String getAutoRestoreJsonFilePath(Context context, String userDef) {
        return Uri.withAppendedPath(getAutoRestoreJsonDirPath(context), userDef).getPath();
    }

    /**
     * mkdirs also creates the JSON root if getJSONDirPath's own creation has not succeeded.
     */
    public static Uri getAutoRestoreJsonDirPath(Context context) {
        String autoRestoreDir = context.getString(R.string.dir_json_auto_tmp);
        Uri jsonPath = Uri.withAppendedPath(getJSONDirPath(context), autoRestoreDir);
        File jsonDir = new File(jsonPath.getPath());
        jsonDir.mkdirs();

        return jsonPath;
    }

    public static Uri getJSONDirPath(Context context) {
        String jsonDir = context.getString(R.string.dir_json_files);
        Uri jsonPath = Uri.withAppendedPath(Uri.fromFile(context.getExternalFilesDir(null)), jsonDir);
        File folder = new File(jsonPath.getPath());
        folder.mkdirs();
        return jsonPath;
    }

    /**
     * Recursive depth-first delete: children go first because File.delete fails on a non-empty
     * directory. A plain file is deleted in the first branch, after which isDirectory is false, so
     * the second branch is skipped. A missing path returns at once, and a null listFiles result
     * (unreadable directory) skips the children but still attempts the delete.
     */
    public static void deleteDir(File dir) {
        if (!dir.exists()) {
            return;
        }
        if (dir.isFile()) {
            dir.delete();
        }
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (!CommonUtils.isNull(files)) {
                for (int i = 0; i < files.length; i++) {
                    deleteDir(files[i]);
                }
            }
            dir.delete();
        }
    }

    public static boolean isExistFile(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Resolves the page file through getSaveMagazinePagePath and hands decoding to ImageUtil;
     * failures there surface as AppException.
     */
    public static Bitmap getMagazinePageBitmap(Context context, String catalogId, int pageNumber, BitmapFactory.Options options) throws AppException {
        Uri imageFilePath = getSaveMagazinePagePath(context, catalogId, pageNumber);
        return ImageUtil.getUnobfuscatedBitmap(new File(imageFilePath.getPath()), context, options);
    }

    /**
     * Same page path as getMagazinePageBitmap, but only the image size is asked of ImageUtil.
     */
    public static Rect getMagazinePageBitmapSize(Context context, String catalogId, int pageNumber) throws AppException {
        Uri imageFilePath = getSaveMagazinePagePath(context, catalogId, pageNumber);
        return ImageUtil.getUnobfuscatedBitmapSize(new File(imageFilePath.getPath()), context);
    }

    private AppUtil() {
    }

    /**
     * Nothing is shown for an activity that is already finishing, since a dialog attached to a
     * closing window cannot be displayed. The title embeds the exception's message through the
     * ErrorDialogTitle format string. finishActivity only selects AlertFinishDialogHelper instead
     * of AlertDialogHelper.
     */
    public static void showAlertDialog(Activity activity, String message, BaseAppException baseAppException, boolean finishActivity) {
        if (activity.isFinishing()) {
            return;
        }

        if (finishActivity) {
            AlertFinishDialogHelper.show(activity
                    , activity.getString(R.string.ErrorDialogTitle, baseAppException.getMessage())
                    , message
            );
        } else {
            AlertDialogHelper.show(activity
                    , activity.getString(R.string.ErrorDialogTitle, baseAppException.getMessage())
                    , message
            );
        }
    }

    /**
     * Builds but does not show the dialog. A null or empty message falls back to
     * ProgressDialogMessage. Cancelling by touch or back is disabled so the user cannot dismiss it
     * mid-task.
     */
    public static ProgressDialog createProgressDialog(Activity activity, String message) {
        ProgressDialog progressDialog = new ProgressDialog(activity);

        String progress = activity.getString(R.string.ProgressDialogMessage);
        progressDialog.setMessage(CommonUtils.isEmpty(message) ? progress : message);

        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Swallow the back and search keys while the dialog is shown
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the key, so back and search do nothing while the dialog
                // is up; every other key returns false and is handled normally.
                return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });

        return progressDialog;
    }

    /**
     * Caller must call show(); the OK button only dismisses because no callback is attached.
     */
    public static MaterialDialog createInfoDialog(Activity activity, String message) {
        return new MaterialDialog.Builder(activity)
                .title(R.string.InfoDialogTitle)
                .content(message)
                .positiveText(R.string.OK)
                .build();
    }

    /**
     * Creates an empty file named by R.string.nomedia in dirPath. createNewFile leaves an existing
     * file alone, and an IOException is only printed, never passed on.
     */
    public static void saveNoMediaFile(Context context, Uri dirPath) {
        Uri savePath = Uri.withAppendedPath(dirPath, context.getString(R.string.nomedia));
        File file = new File(savePath.getPath());
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up one MediaStore image row by id and returns its DATA column. E070101 is thrown both
     * when the query gives no cursor and when the row is missing. The finally block closes the
     * cursor on every path, including the exception thrown inside try.
     */
    public static String getImageFilePath(Context context, long id) throws AppException {
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final Uri imageInformationUri = ContentUris.withAppendedId(baseUri, id);
        final String[] data = {
                MediaStore.Images.Media.DATA,
        };
        Cursor cursor = context.getContentResolver().query(imageInformationUri, data, null, null, null);
        if (cursor == null) {
            throw new AppException(ErrorCode.E070101);
        }

        // Column 0 because the projection array asks for exactly one column.
        int INDEX_OF_IMAGE_PATH = 0;
        try {
            if (!cursor.moveToFirst()) {
                throw new AppException(ErrorCode.E070101);
            }
            return cursor.getString(INDEX_OF_IMAGE_PATH);
        } finally {
            cursor.close();
        }
    }

    /**
     * The accessor is closed in finally, so it is released even if sendBackground throws.
     */
    public static void givePoint(Context context, Point point) {
        final PointAccessor writableAccessor = PointAccessor.getWritable(context);
        try {
            writableAccessor.sendBackground(point);
        } finally {
            writableAccessor.close();
        }
    }

    /**
     * Despite the name, only builds the toast: the caller must call show(). The point count is
     * formatted with the default locale's grouping, e.g. 12345 becomes "12,345" in an English
     * locale.
     */
    public static Toast showPointToast(final Activity activity, long grantedPoint) {
        LayoutInflater inflater = activity.getLayoutInflater();

        // With a non-null root, inflate attaches toast_0 to the throwaway FrameLayout and returns
        // that FrameLayout. The XML layout params are therefore kept, and findViewById below
        // searches its child.
        View layout = inflater.inflate(R.layout.toast_0,
                new FrameLayout(activity.getApplicationContext()));

        final TextView pointTextView = (TextView) layout.findViewById(R.id.toast_0_text);
        final String grantedPointString = activity.getString(R.string.GivePointMessage, NumberFormat.getInstance().format(grantedPoint));
        pointTextView.setText(grantedPointString);

        Toast toast = new Toast(activity);
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);

        return toast;
    }

    /**
     * Centered short toast with the given text; like the other builders it is returned unshown.
     */
    public static Toast showToast(final Activity activity, String msg) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_0,
                new FrameLayout(activity.getApplicationContext()));

        TextView msgTextView = (TextView) layout.findViewById(R.id.toast_0_text);
        msgTextView.setText(msg);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        return toast;
    }

    /**
     * resId must be a format string taking one argument, which msg fills.
     */
    public static Toast showToast(final Activity activity, int resId, String msg) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast_0,
                new FrameLayout(activity.getApplicationContext()));

        final TextView scoreTextView = (TextView) layout.findViewById(R.id.toast_0_text);
        final String grantedPointString = activity.getString(resId, msg);
        scoreTextView.setText(grantedPointString);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setView(layout);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);

        return toast;
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. Width 1200,
     * height 800 and scale 0.5 give RectF(0, 0, 600, 400), and fractional results are truncated by
     * the int casts.
     */
    public static RectF getReducedWidthHeight(String filePath, float scale) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        int width = opts.outWidth;
        int height = opts.outHeight;
        int newWidth = (int) (width * scale);
        int newHeight = (int) (height * scale);
        return new RectF(0, 0, newWidth, newHeight);
    }

    /**
     * saveDir is sent as the share text, not as a path. The image goes as a content Uri from
     * FileProvider under the provider_name authority. FileProvider throws IllegalArgumentException
     * if bitmapFile lies outside that provider's configured paths. The grant flags let the
     * receiving app open the Uri.
     */
    public static void share(Activity activity, File bitmapFile, String saveDir) {
        final Context appContext = activity.getApplicationContext();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        final String EXTRA_TEXT = saveDir;
        intent.putExtra(Intent.EXTRA_TEXT, EXTRA_TEXT);
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(appContext, appContext.getString(R.string.provider_name), bitmapFile));
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_SHARE);
    }

    /**
     * CLEAR_TOP finishes every activity above an existing TopActivity in the task instead of
     * stacking a new copy on top.
     */
    public static void backToHome(Activity activity) {
        Intent homeAct = new Intent(activity, TopActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(homeAct);
    }

    /**
     * Returns 0 until saveMagazineSort has stored a value.
     */
    public static int getMagazineSort(Context context) {
        return getSharedPreferences(context).getInt(KEY_MAGAZINE_SORT, 0);
    }

    public static void saveMagazineSort(Context context, int sort) {
        getSharedPreferences(context).edit()
                .putInt(KEY_MAGAZINE_SORT, sort)
                .apply();
    }

    /**
     * The key includes the current app version, so after an update the answer resets to
     * APP_REVIEW_YET.
     */
    public static int getAppReview(Context context) {
        return getSharedPreferences(context).getInt(KEY_APP_REVIEW + AndroidAppsUtils.getAppVersion(context), APP_REVIEW_YET);
    }

    public static void saveAppReview(Context context, int review) {
        getSharedPreferences(context).edit()
                .putInt(KEY_APP_REVIEW + AndroidAppsUtils.getAppVersion(context), review)
                .apply();
    }

    /**
     * The material id is the file name, without extension, e.g. id 42 ends in .../<thumbnail
     * dir>/42.
     */
    public static Uri getSaveMaterialThumbnailFilePath(Context context, int materialId) {
        return Uri.withAppendedPath(getSaveMaterialThumbnailDirPath(context), String.valueOf(materialId));
    }

    public static Uri getSaveMaterialOriginalFilePath(Context context, int materialId) {
        return Uri.withAppendedPath(getSaveMaterialOriginalDirPath(context), String.valueOf(materialId));
    }

    /**
     * Besides creating the folder, makes sure the nomedia-named file exists in it; the exists
     * check avoids calling saveNoMediaFile on every lookup.
     */
    public static Uri getSaveMaterialThumbnailDirPath(Context context) {
        Uri jointDir = Uri.withAppendedPath(getSaveMaterialDirPath(context), context.getString(R.string.save_dir_material_thumbnail));
        File file = new File(jointDir.getPath());
        file.mkdirs();

        Uri noMediaPath = Uri.withAppendedPath(jointDir, context.getString(R.string.nomedia));
        File file2 = new File(noMediaPath.getPath());
        if(!file2.exists()){
            AppUtil.saveNoMediaFile(context, jointDir);
        }

        return jointDir;
    }

    /**
     * Same folder-plus-marker-file setup as the thumbnail directory, for full-size materials.
     */
    public static Uri getSaveMaterialOriginalDirPath(Context context) {
        Uri originalDir = Uri.withAppendedPath(getSaveMaterialDirPath(context), context.getString(R.string.save_dir_material_original));
        File folder = new File(originalDir.getPath());
        folder.mkdirs();

        Uri noMediaPath = Uri.withAppendedPath(originalDir, context.getString(R.string.nomedia));
        File file2 = new File(noMediaPath.getPath());
        if(!file2.exists()){
            AppUtil.saveNoMediaFile(context, originalDir);
        }

        return originalDir;
    }

    public static Uri getSaveMaterialDirPath(Context context) {
        Uri saveMaterialPath = Uri.withAppendedPath(Uri.fromFile(context.getExternalFilesDir(null)), context.getString(R.string.save_dir_material));
        File file = new File(saveMaterialPath.getPath());
        file.mkdirs();

        return saveMaterialPath;
    }

    /**
     * Only tests for the file. The original and material directories, and the marker file, are
     * still created as a side effect of building the path.
     */
    public static boolean checkExistOriginalMaterialImage(Context context, int materialId){
        File file = new File(getSaveMaterialOriginalFilePath(context, materialId).getPath());
        return file.exists();
    }

    /**
     * Defaults to true, so a sync is due until saveMaterialSyncFlag(false) is stored.
     */
    public static boolean getMaterialSyncFlag(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_MATERIAL_SYNC, true);
    }

    public static void saveMaterialSyncFlag(Context context, boolean materialSyncFlag) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_MATERIAL_SYNC, materialSyncFlag)
                .apply();
    }

    public static Uri getFontDirPath(Context context) {
        Uri fontDirPath = Uri.withAppendedPath(Uri.fromFile(context.getExternalFilesDir(null)), context.getString(R.string.save_dir_font));
        File fontDir = new File(fontDirPath.getPath());
        fontDir.mkdirs();

        return fontDirPath;
    }

    /**
     * mkdir suffices because getFontDirPath has just created the font root.
     */
    public static Uri getFontThumbnailDirPath(Context context) {
        Uri fontThumbnailDirPath = Uri.withAppendedPath(getFontDirPath(context), context.getString(R.string.save_dir_font_thumbnail));

        File fontThumbnailDir = new File(fontThumbnailDirPath.getPath());
        fontThumbnailDir.mkdir();

        return fontThumbnailDirPath;
    }

    public static Uri getFontThumbnailFilePath(Context context, String fontFileName) {
        return Uri.withAppendedPath(getFontThumbnailDirPath(context), fontFileName);
    }

    /**
     * One entry per group and item pair: groupId 3, itemId 7 reads "font_history_3_7".
     * Font.SYSTEM_FONT_ID is returned when nothing is stored.
     */
    public static int getFontHistory(Context context, int groupId, int itemId) {

        final String KEY_FONT_HISTORY_GROUP_ITEM = KEY_FONT_HISTORY + "_" + String.valueOf(groupId) + "_" + String.valueOf(itemId);

        return getSharedPreferences(context).getInt(KEY_FONT_HISTORY_GROUP_ITEM, Font.SYSTEM_FONT_ID);
    }

    /**
     * Writes the key that getFontHistory reads, so argument order here is fontId first, then
     * groupId, itemId.
     */
    public static void saveFontHistory(Context context, int fontId, int groupId, int itemId) {

        final String KEY_FONT_HISTORY_GROUP_ITEM = KEY_FONT_HISTORY + "_" + String.valueOf(groupId) + "_" + String.valueOf(itemId);

        getSharedPreferences(context).edit()
                .putInt(KEY_FONT_HISTORY_GROUP_ITEM, fontId)
                .apply();
    }

    /**
     * Same key scheme as getFontHistory but with the "font_default" prefix, e.g.
     * "font_default_3_7".
     */
    public static int getFontDefault(Context context, int groupId, int itemId) {

        final String KEY_FONT_DEFAULT_GROUP_ITEM = KEY_FONT_DEFAULT + "_" + String.valueOf(groupId) + "_" + String.valueOf(itemId);

        return getSharedPreferences(context).getInt(KEY_FONT_DEFAULT_GROUP_ITEM, Font.SYSTEM_FONT_ID);
    }

    public static void saveFontDefault(Context context, int fontId, int groupId, int itemId) {

        final String KEY_FONT_DEFAULT_GROUP_ITEM = KEY_FONT_DEFAULT + "_" + String.valueOf(groupId) + "_" + String.valueOf(itemId);

        getSharedPreferences(context).edit()
                .putInt(KEY_FONT_DEFAULT_GROUP_ITEM, fontId)
                .apply();
    }

    /**
     * Defaults to true, as with the material sync flag.
     */
    public static boolean getFontSyncFlag(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_FONT_SYNC, true);
    }

    public static void saveFontSyncFlag(Context context, boolean fontSyncFlag) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_FONT_SYNC, fontSyncFlag)
                .apply();
    }

    /**
     * Defaults to false until saveOrderedFlag stores true.
     */
    public static boolean getOrderedFlag(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_ORDERED_FLAG, false);
    }

    public static void saveOrderedFlag(Context context, boolean orderedFlag) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_ORDERED_FLAG, orderedFlag)
                .apply();
    }

    /**
     * Scoped by app version as well, so after an update every template reads as not synced. For
     * magazine 5 and template 12 the key ends in "_5_12".
     */
    public static boolean getTemplateSyncedFlag(Context context, int magazineInfoId, int templateInfoId) {
        return getSharedPreferences(context).getBoolean(KEY_SYNC_TEMPLATE_INFO_ + AndroidAppsUtils.getAppVersion(context) + "_" + magazineInfoId + "_" + templateInfoId, false);
    }

    public static void saveTemplateSyncedFlag(Context context, int magazineInfoId, int templateInfoId, boolean synced) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_SYNC_TEMPLATE_INFO_ + AndroidAppsUtils.getAppVersion(context) + "_" + magazineInfoId + "_" + templateInfoId, synced)
                .apply();
    }

    /**
     * Multiplier, not a percentage; 1.1f is returned when nothing has been saved.
     */
    public static float getJapanTax(Context context) {
        return getSharedPreferences(context).getFloat(KEY_JAPAN_TAX, 1.1f);
    }

    /**
     * The double is narrowed to float because SharedPreferences stores no doubles.
     */
    public static void saveJapanTax(Context context, double tax) {
        getSharedPreferences(context).edit().putFloat(KEY_JAPAN_TAX, (float) tax).apply();
    }

    /**
     * Truncates toward zero: with the 1.1 default, 1000 becomes 1100 and 999 becomes 1098, from
     * 1098.9.
     */
    public static int getTaxInclPrice(Context context, int basePrice) {
        return (int) (basePrice * AppUtil.getJapanTax(context));
    }

    public static boolean getUserUnregisteredFlag(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_USER_UNREGISTERED_FLAG, false);
    }

    public static void saveUserUnregisteredFlag(Context context, boolean unregistered) {
        getSharedPreferences(context).edit()
                .putBoolean(KEY_USER_UNREGISTERED_FLAG, unregistered)
                .apply();
    }

    /**
     * Fills six common request parameters. Their keys come from AppSettings strings and their
     * values from AsunaroUtils. The account id and user token are appended only when an account
     * exists.
     */
    public static Map<String, String> buildMagazineApiParameterMap(Context context) {
        Map<String, String> map = new HashMap<String, String>();

        map.put(AppSettings.getString(context, R.string.api_version_key), AppSettings.getString(context, R.string.api_version));
        map.put(AppSettings.getString(context, R.string.locale_key), AsunaroUtils.getLocaleString(context));
        map.put(AppSettings.getString(context, R.string.customer_id_key), AsunaroUtils.getCustomerId(context));
        map.put(AppSettings.getString(context, R.string.os_type_key), AsunaroUtils.getOsType(context));
        map.put(AppSettings.getString(context, R.string.application_id_key), AsunaroUtils.getAsunaroAppId(context));
        map.put(AppSettings.getString(context, R.string.region_key), AsunaroUtils.getRegionString(context));

        return AppUtil.putMagazineApiAccountParameter(context, map);
    }

    /**
     * True only for an xlarge layout whose diagonal is under 9 inches. For example, 1600x2560
     * pixels at 320 dpi is 5 by 8 inches, a diagonal of about 9.43, so false.
     */
    public static boolean isSmallXLTab(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        boolean isXLargeTablet = (config.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        if (!isXLargeTablet) {
            return false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        if (diagonalInches < 9) {
            return true;
        }
        return false;
    }

    /**
     * True only for a small layout with a diagonal under 4 inches. For example, 480x800 at 240 dpi
     * is 2 by 3.33 inches, a diagonal of about 3.89, so true.
     */
    public static boolean isSmallPhone(Activity activity) {
        Configuration config = activity.getResources().getConfiguration();
        boolean isSmallXLTablet = (config.screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
        if (!isSmallXLTablet) {
            return false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
        if (diagonalInches < 4) {
            return true;
        }
        return false;
    }

    /**
     * Width in pixels in the current orientation, so it changes when the device rotates.
     */
    public static int getDisplayWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        final android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        final int width = size.x;
        return width;
    }

    /**
     * The null branch rebuilds the whole map. buildMagazineApiParameterMap always passes its
     * freshly made map, so from there the branch is not taken. With no stored account, the map is
     * returned without the account id and token entries.
     */
    private static Map<String, String> putMagazineApiAccountParameter(Context context, Map<String, String> map) {
        if (CommonUtils.isNull(map)) {
            map = buildMagazineApiParameterMap(context);
        }
        Account account = getAccount(context);
        if (CommonUtils.isNull(account)) {
            return map;
        }
        map.put(AppSettings.getString(context, R.string.account_id_key), account.getAccountId());
        map.put(AppSettings.getString(context, R.string.user_token_key), account.getUserToken());
        return map;
    }

    /**
     * Null when no account is stored or no user row exists. The accessor is closed in finally on
     * every return path.
     */
    public static Account getAccount(Context context) {
        final UserAccessor writableAccessor = UserAccessor.getWritable(context);
        try {
            if (!writableAccessor.hasAccount()) {
                return null;
            }
            User user = writableAccessor.getUser();
            if (CommonUtils.isNull(user)) {
                return null;
            }
            Account account = user.getAccount();
            return account;
        } finally {
            writableAccessor.close();
        }
    }

    /**
     * Returns whatever the accessor yields, possibly null, and always closes the accessor
     * afterwards.
     */
    public static User getUser(Context context) {
        final UserAccessor writableAccessor = UserAccessor.getWritable(context);
        try {
            return writableAccessor.getUser();
        } finally {
            writableAccessor.close();
        }
    }

    /**
     * Appends id to the template root by hand so that checking does not create the template
     * folder; getSaveTemplateDirPath(context, id) would.
     */
    public static boolean checkTemplateExist(Context context, String id) {
        Uri templatePath =
                Uri.withAppendedPath(getSaveTemplateDirPath(context), id);
        File dir = new File(templatePath.getPath());
        return dir.exists();
    }

    /**
     * Copies by serializing obj to a byte array and reading it back, so obj and everything it
     * references must be Serializable. Otherwise NotSerializableException, an IOException, becomes
     * AppException E070102. A null obj comes back as null.
     */
    public static <T> T deepcopy(T obj) throws AppException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bais);
            return (T) ois.readObject();
        } catch (IOException e) {
            throw new AppException(ErrorCode.E070102, e);
        } catch (ClassNotFoundException e) {
            throw new AppException(ErrorCode.E070102, e);
        }
    }

    public static String replaceNewLineToSpace(String text) {
        if (CommonUtils.isEmpty(text)) {
            return "";
        }
        String ret = text.replace("\r", "\u3000").replace("\n", "\u3000");
        ret = ret.replaceAll("\r", "\u3000").replaceAll("\n", "\u3000");
        ret = ret.replace("<br>", "\u3000");
        return ret;
    }

    /**
     * Same targets as replaceNewLineToSpace but removed outright, so "a<br>b\n" yields "ab".
     */
    public static String deleteNewLine(String text) {
        if (CommonUtils.isEmpty(text)) {
            return "";
        }
        String ret = text.replace("\r", "").replace("\n", "");
        ret = ret.replaceAll("\r", "").replaceAll("\n", "");
        ret = ret.replace("<br>", "");
        return ret;
    }

    public static String deleteNewLineAndSpace(String text) {
        if (CommonUtils.isEmpty(text)) {
            return "";
        }
        String ret = deleteNewLine(text);
        return ret.replace(" ", "").replace("\u3000", "");
    }

    /**
     * Only the ASCII space U+0020 is removed; full-width spaces and tabs remain.
     */
    public static String deleteHankakuSpace(String text){
        if (CommonUtils.isEmpty(text)) {
            return "";
        }
        String ret = text.replace(" ", "");
        return ret;
    }


    /**
     * & is replaced first, which is harmless because none of the later replacements introduce a
     * "&". Commas turn into spaces rather than an escape, so "a&b,c?" yields "a%26b c%3F".
     */
    public static String encodeText(String text) {
        if (CommonUtils.isEmpty(text)) {
            return "";
        }
        return text.replace("&", "%26")
                .replace("#", "%23")
                .replace(";", "%3B")
                .replace("?", "%3F")
                .replace(",", " ");
    }

    /**
     * Joins with ", " and trims the trailing separator, so [3, 7] gives "3, 7" and an empty list
     * gives "".
     */
    public static String convertListToString(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (Integer num : list) {
            sb.append(num);
            sb.append(", ");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 2);
        }
        return sb.toString();
    }

    /**
     * Inverse of convertListToString: "3, 7" gives [3, 7]. The input must use exactly ", " as the
     * separator. An empty string splits into one empty token, which Integer.parseInt rejects with
     * NumberFormatException.
     */
    public static List<Integer> convertStringToList(String bookmarkStr) {
        String[] strs = bookmarkStr.split(", ");
        List<Integer> list = new ArrayList<Integer>();
        for (String str : strs) {
            list.add(Integer.parseInt(str));
        }
        return list;
    }

    /**
     * Scales width by a fixed ratio and truncates: width 720 gives 1010.
     */
    public static int calcPageHeight(int width) {
        return (int) (width * 1.4027778f);
    }

}
