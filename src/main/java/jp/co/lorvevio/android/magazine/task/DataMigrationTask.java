/*
 * Moves app data from one directory to another. It packs the files inside each subfolder of the
 * source into a temporary zip placed in the destination, extracts that zip there, and then deletes
 * it. A modal progress dialog shows progress in three parts: about 40 points for zipping, 40 for
 * extracting, and the last 20 for either rewriting ebook directory paths in the database or
 * restoring the modification-time order of moved my-magazine folders. Each finished stage
 * decrements mProcessCompleteCount from 3, and IOExceptions are stored in mException rather than
 * thrown. onPostExecute then reports either success or an E061301 failure to the listener.
 */
package jp.co.lorvevio.android.magazine.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.KeyEvent;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.R;
import jp.co.lorvevio.android.magazine.dao.EbookDao;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;
import jp.co.lorvevio.android.magazine.util.ImageUtil;
import jp.co.lorvevio.android.magazine.vo.Ebook;

public class DataMigrationTask extends AsyncTask<Void, Integer, Integer> {

    /**
     * Callbacks invoked from onPostExecute once the migration ends; exactly one of them is called
     * per run.
     */
    public interface DataMigrationListener {
        public void onSuccess();
        public void onFailed(BaseAppException e);
    }

    private BaseAppException mException;
    private Activity mActivity;
    private Uri mFromMoveUri;
    private Uri mToMoveUri;
    private ProgressDialog mProgress;
    private String mZipName;
    /**
     * Cumulative progress from 0 to 100, shared by doInBackground and updatePdfDir and checked
     * again in onPostExecute.
     */
    private int mProgressPercent;
    private DataMigrationListener mListener;

    private static Context mContext;
    /**
     * Names of the source's top-level entries, newest first; filled only when the source directory
     * is the my-magazine save directory, otherwise left empty.
     */
    private List<String> mOldMybooksList = new ArrayList<String>();
    /**
     * Stages still to finish; success requires it to reach 0, which happens only when all three
     * stages decrement it.
     */
    private int mProcessCompleteCount = 3;

    public DataMigrationTask(Activity activity, Context context, Uri from, Uri to, String zipName, DataMigrationListener listener) {
        super();
        this.mActivity = activity;
        DataMigrationTask.mContext = context;
        this.mFromMoveUri = from;
        this.mToMoveUri = to;
        this.mZipName = zipName;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mProgress = createDialogForMigration();
        mProgress.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        this.mProgressPercent = 0;
        // The source directory's top-level entries are the units that get zipped and counted for
        // progress.
        String  removeDir   = mFromMoveUri.getPath();
        File    removeFile  = new File(removeDir);
        File[]  files       = removeFile.listFiles();

        //zipファイルの生成
        Uri    zFore = Uri.withAppendedPath(mToMoveUri, mZipName + ".zip");
        String zForePath = zFore.getPath();
        String createPath = zFore.getPath();
        File createFile = new File(createPath);
        // Removes any zip left at this path before a new one is written.
        if (createFile.exists()) {
           createFile.delete();
        }

        //並び変え
        if (removeFile.getName().equals(mContext.getString(R.string.save_dir_my_magazine))) {
            // Newest-first order by lastModified, so index 0 of mOldMybooksList is the most
            // recently modified folder.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    return Long.valueOf(object2.lastModified()).compareTo(
                            object1.lastModified());
                }
            });
            for (int i = 0; i < files.length; i++) {
                mOldMybooksList.add(files[i].getName());
            }
        }

        ZipOutputStream zos = null;

        byte[] buf = new byte[1024];
        int len;
        // create zip file.
        try {
            zos = new ZipOutputStream(new FileOutputStream(zForePath));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        try {
            // A failed open leaves zos null; throwing here routes it into the IOException handler,
            // which records E061301.
            if (zos == null) {
                throw new FileNotFoundException(zForePath);
            }
            int createProgress = 0;
            int filesCount = 0;
            for (File file : files) {
                File[] filelist = file.listFiles();
                // Top-level entries that are not directories give null and are skipped, so only
                // files one level down get archived.
                if (filelist == null) {
                    continue;
                }
                for (File inputFile : filelist) {
                    // create file stream
                    String path = String.valueOf(inputFile);
                    InputStream in = new FileInputStream(path);
                    // create zip file entry
                    String zipPath = file.getName() + "/" + inputFile.getName();
                    ZipEntry ze = new ZipEntry(zipPath);
                    // set to entry
                    zos.putNextEntry(ze);
                    //input File
                    while ((len = in.read(buf)) != -1) {
                        zos.write(buf, 0, len);
                    }
                    //input streaming close
                    in.close();
                    //zip close
                    zos.closeEntry();
                }
                // The zip share is 40 points. With up to 40 folders each adds 40/count, e.g. 10
                // folders add 4 each. With more, one point is added every count/40 folders, rounded
                // up, e.g. 120 folders add 1 on every third.
                filesCount++;
                //zip作成進捗率.(全体の40%)
                if (40<files.length&&files.length <= filesCount*40) {
                    createProgress = 1;
                    filesCount = 0;
                } else {
                    createProgress = 40/files.length;
                }
                this.mProgressPercent += createProgress;
                publishProgress(this.mProgressPercent);
            }
            // Integer division leaves the zip share short. For example, 3 folders add 40/3 = 13
            // each, giving 39, which is raised here to 40.
            if (40>this.mProgressPercent) {
                this.mProgressPercent = 40;
                publishProgress(this.mProgressPercent);
            }
            mProcessCompleteCount--;
        } catch (IOException e) {
            mException = new AppException(ErrorCode.E061301, e);
        } finally {
            ImageUtil.closeStream(zos);
        }

        //解凍　「ファイル移動」チェック後のzip解凍
        String     unZipPath = zFore.getPath();
        File       unZipFile = new File(unZipPath);
        // Extraction runs only if the zip was created. Its parent is the destination, so folders
        // are recreated directly under mToMoveUri.
        if (unZipFile.exists()) {
            Uri basePath = Uri.parse(unZipFile.getParent());
            int entrysCount = 0;
            int entryCount = 0;
            try {
                String filePath = zFore.getPath();
                //unzip code is here
                //zipfile open
                FileInputStream fis = new FileInputStream(filePath);
                BufferedInputStream bis = new BufferedInputStream(fis);
                ZipInputStream zis = new ZipInputStream(bis);
                ZipEntry ze;
                // A first pass only counts the entries, to get the divisor for unzip progress.
                // With zero entries the second loop never runs and never divides.
                while ((ze = zis.getNextEntry()) != null) {
                    entrysCount++;
                }
                zis.close();
            } catch (IOException e) {
                mException = new AppException(ErrorCode.E061301, e);
            }
            try {
                    String filePath = zFore.getPath();
                    //unzip code is here
                    //zipfile open
                    FileInputStream fis = new FileInputStream(filePath);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    ZipInputStream zis = new ZipInputStream(bis);
                    ZipEntry ze;
                    while ((ze = zis.getNextEntry()) != null) {
                        //入力ストリームの準備
                        String entNam = ze.getName();
                        // For entry a/b.jpg, the substring from the last slash is /b.jpg, so
                        // removing it leaves the folder a, and removing the prefix a/ leaves the
                        // file name b.jpg.
                        String dirPath = entNam.replace(ze.getName()
                                        .substring(entNam.lastIndexOf("/")), "");
                        String fileNam = entNam.replace(ze.getName()
                                        .substring(0, entNam.indexOf("/") + 1), "");
                        String dicPath = Uri.withAppendedPath(basePath, dirPath).getPath();

                        Objects.requireNonNull(dicPath);

                        File directory = new File(dicPath);
                        // Each folder is created on its first entry; mkdirs is skipped once the
                        // folder exists.
                        if (!directory.exists()) {
                            directory.mkdirs();
                        }
                        String ebookPath = Uri.withAppendedPath(Uri.fromFile(directory), fileNam).getPath();

                        Objects.requireNonNull(ebookPath);

                        File extractFile = new File(ebookPath);
                    //出力ストリームの準備
                    FileOutputStream fos = new FileOutputStream(extractFile);
                    BufferedOutputStream buffString = new BufferedOutputStream(fos);
                    //input
                    byte[] buffer = new byte[1024];
                    int size;
                    while ((size = zis.read(buffer)) != -1) {
                        buffString.write(buffer, 0, size);
                    }
                    zis.closeEntry();
                    buffString.close();
                    //unzip プログレス算出
                    int createProgress = 0;
                    entryCount++;
                    // Same scheme as the zip share, counted per entry. For example, 7 entries add
                    // 40/7 = 5 each for 35, and the clamp below lifts the total to 80.
                    if (40<entrysCount&&entrysCount <= entryCount*40) {
                        createProgress = 1;
                        entryCount = 0;
                    } else {
                        createProgress = 40/entrysCount;
                    }
                    this.mProgressPercent += createProgress;
                    publishProgress(this.mProgressPercent);
                }
                if (80>this.mProgressPercent) {
                    this.mProgressPercent = 80;
                    publishProgress(this.mProgressPercent);
                }
                // streaming close

                zis.close();
                mProcessCompleteCount--;
            } catch (IOException e) {
                mException = new AppException(ErrorCode.E061301, e);
            }
        }
        //一時ファイル削除
        unZipFile.delete();

        // A count of 1 means both archive stages succeeded. Only then, and only for the billing
        // ebooks root, are the database paths rewritten; every other case takes the timestamp
        // branch.
        if (mProcessCompleteCount == 1 && removeFile.getName().equals(mContext.getString(R.string.billing_ebooks_root_dir))) {
            updatePdfDir();
        } else {

            // Only destination entries whose names were recorded from a my-magazine source are
            // restamped; for any other source the list stays empty and only progress is completed.
            String premodDirPath = mToMoveUri.getPath();
            File premodDirFile = new File(premodDirPath);
            File[] premodFiles = premodDirFile.listFiles();
            List<File> premodfileList = new ArrayList<File>();

            for (int i = 0; premodFiles != null && i < premodFiles.length; i++) {
                if (mOldMybooksList.contains(premodFiles[i].getName())) {
                    premodfileList.add(premodFiles[i]);
                }
            }

            // Sorted oldest first by the recorded order, then stamped one second apart from the
            // first entry's time: with base time T the entries get T, T+1000 and T+2000 ms.
            Collections.sort(premodfileList, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    return Integer.compare(mOldMybooksList.indexOf(object2.getName()),
                            mOldMybooksList.indexOf(object1.getName()));
                }
            });

            // Element 0 keeps its own time because its offset is 0 on the first pass, so later
            // entries are stamped relative to an unchanged base.
            for (int i = 0; i < premodfileList.size(); i++) {
                /**
                 * 再プレビュー後、新しく作り直されるため、最終更新作成日時で
                 * ソートし、直す。
                 */
                long lastMod = premodfileList.get(0).lastModified() + i * 1000;
                premodfileList.get(i).setLastModified(lastMod);
            }

            if (100>mProgressPercent) {
            	this.mProgressPercent = 100;
                publishProgress(this.mProgressPercent);
            }
            mProcessCompleteCount--;
        }
        // 0 means all three stages completed; any value above 0 leads onPostExecute to report
        // failure.
        return mProcessCompleteCount;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the cumulative percent, on the dialog's scale of 0 to 100.
        mProgress.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        mProgress.dismiss();

        // Success needs all three conditions. A run that leaves progress below 100 or stops a
        // stage early fails even without a stored exception.
        if (CommonUtils.isNull(mException)
            && result == 0 &&100<=mProgressPercent) {
            mListener.onSuccess();
        } else {
            // The stored cause, which may be null, is wrapped in a new E061301 exception.
            mListener.onFailed(new AppException(ErrorCode.E061301, mException));
        }
    }

    /**
     * For each ebook, replaces the source path inside its stored directory with the destination
     * path and updates the row matching its ebook id. Each row adds 20 divided by the row count,
     * e.g. 4 ebooks add 5 each; with more than 20 rows each adds 0 and the clamp below sets 100.
     * An AppException skips the decrement, so the run is reported as failed.
     */
    public void updatePdfDir() {
        EbookDao dao = EbookDao.getWritable(mContext);
        try {
            List<Ebook> list = dao.get();
            for (Ebook ebook : list) {
                String pdfDir = mFromMoveUri.getPath();
                String pdfDirPath = ebook.getDirectory();
                String  replacePath = pdfDirPath.replace(pdfDir, mToMoveUri.getPath());
                ContentValues values = new ContentValues();
                values.put(AppSettings.getString(mContext, R.string.ebook_column_directory), replacePath);
                dao.update(values, AppSettings.getString(mContext, R.string.ebook_column_ebook_id) + "= ?",
                        new String[]{String.valueOf(ebook.getEbookId())});

                // The row count is queried again on each iteration to get the divisor.
                this.mProgressPercent += 20/dao.get().size();
                publishProgress(this.mProgressPercent);
            }
            if (100>this.mProgressPercent) {
                this.mProgressPercent = 100;
                publishProgress(this.mProgressPercent);
            }
            mProcessCompleteCount--;
        } catch (AppException e) {
            mException = e;
        } finally {
            dao.close();
        }
    }

    /**
     * @return ProgressDialog
     */
    private ProgressDialog createDialogForMigration() {
        // The dialog is built on the activity and uses mContext, so the constructor must have set
        // both before onPreExecute runs.
        ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(mContext.getString(R.string.S1351));

        String s;

        // The message depends on whether the zip is named after the my-magazine save directory.
        if (mZipName.equals(mContext.getString(R.string.save_dir_my_magazine))) {
            s = mContext.getString(R.string.S1347);
        } else {
            s = mContext.getString(R.string.S1348);
        }

        dialog.setMessage(s);
        // The dialog cannot be cancelled by touch, and the key listener below consumes back and
        // search, so the dialog stays up until onPostExecute dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                if (KeyEvent.KEYCODE_BACK == keyCode
                    || KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        return dialog;
    }
}
