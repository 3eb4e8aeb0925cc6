/*
 * Unpacks a list of zip archives into the directory given as the task's first parameter, on a
 * background thread, then reports to a listener on the main thread. Each archive name is resolved
 * against that directory. doInBackground builds each archive path and calls extract. On an
 * IOException it records the name in mFailed, keeps the exception and deletes the archive.
 * onPostExecute chooses onFailed or onSuccess only from whether any exception was kept, so a
 * single failure among several archives still ends in onFailed with every failed name.
 */
package jp.co.lorvevio.android.magazine.task;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;
import jp.co.lorvevio.android.magazine.lib.BaseAppException;

/**
 * zipファイルを解凍するためのタスク
 */
public class ZipDecompressionTask extends AsyncTask<String, Void, Integer> {
    private static final Logger LOGGER = Logger.getLogger(ZipDecompressionTask.class, false);

    private List<String> mFileNames;
    /**
     * Grows across the whole loop, so the listener receives every archive that failed, not only
     * the last one.
     */
    private List<String> mFailed;
    /**
     * Holds only the most recent failure, because a later archive's error replaces an earlier one;
     * non-null means onFailed.
     */
    private BaseAppException mException;

    /**
     * 保存したzipファイルのパス
     */
    private String mFilePath;

    private ZipDecompressionListener mListener;

    //********************************************************************************
    // リスナーの定義

    public interface ZipDecompressionListener {
        void onSuccess();

        void onFailed(List<String> failed, BaseAppException exception);
    }

    //********************************************************************************

    /**
     * コンストラクタ
     *
     * @param fileNames zipファイル名
     */
    public ZipDecompressionTask(final List<String> fileNames, final ZipDecompressionListener listener) {
        mFileNames = fileNames;
        mFailed = new ArrayList<>();
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        int count = 0;
        // The directory comes from execute's first argument; calling execute with no argument
        // fails here with an array index error.
        mFilePath = params[0];

        for (String fileName : mFileNames) {
            LOGGER.d("zip decompression: ", fileName);
            LOGGER.d("zip decompression: ", Uri.withAppendedPath(Uri.parse(mFilePath), fileName).getPath());
            try {
                // Uri.withAppendedPath joins directory and name, e.g. "/data/mag" and "a.zip" give
                // "/data/mag/a.zip".
                extract(Uri.withAppendedPath(Uri.parse(mFilePath), fileName).getPath());
                count++;
            } catch (IOException e) {
                // The loop goes on after a failure, so later archives are still extracted; files
                // already written from the failed archive stay on disk and only the archive itself
                // is removed.
                mException = new AppException(ErrorCode.E060101, e);
                /* どのzipファイルで失敗したかわかるようにする */
                mFailed.add(fileName);
                // 失敗したファイルの削除
                deleteFile(fileName);
            }
        }
        return count;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        if (!CommonUtils.isNull(mException)) {
            mListener.onFailed(mFailed, mException);
        } else {
            mListener.onSuccess();
        }
    }

    /**
     * 指定されたzipファイルを同じディレクトリに解凍する
     *
     * @param file zipファイル
     * @return 拡張子を除いたzipファイルのパス
     * @throws IOException 解凍中にエラーが発生した場合
     */
    private String extract(String file) throws IOException {
        File zipFile = new File(file);
        // A missing archive raises nothing: no entries are read, the delete below does nothing and
        // the method returns normally, so it counts as a success.
        if (zipFile.exists()) {
            Uri uri = Uri.parse(zipFile.getParent());
            // The canonical form resolves symlinks and "..", so resolveEntry can compare each
            // entry's canonical path against it by prefix.
            String baseDir = new File(uri.getPath()).getCanonicalPath();

            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                ZipEntry entry;
                // getNextEntry also closes the previous entry, so entries are read strictly one
                // after another from the single stream.
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) {
                        // ディレクトリの場合
                        resolveEntry(uri, baseDir, entry.getName()).mkdirs();
                    } else {
                        File target = resolveEntry(uri, baseDir, entry.getName());
                        // A file entry may come before the entry for its folder, so parent folders
                        // are created for every file.
                        target.getParentFile().mkdirs();
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target))) {
                            byte[] buf = new byte[1024];
                            int len;
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive, so each file receives only its own bytes.
                            while ((len = (zis.read(buf))) != -1) {
                                bos.write(buf, 0, len);
                            }
                            zis.closeEntry();
                        }
                    }
                }
            }
        }
        // Reached only when no IOException escaped, so a fully extracted archive is removed here;
        // on failure the caller deletes it instead.
        zipFile.delete();
        // Example: "/data/mag/a.zip" gives "/data/mag/a".
        String path = file.substring(0, file.lastIndexOf('.'));
        return path;
    }

    /**
     * zipエントリの展開先ファイルを取得する（展開先ディレクトリ外を指す場合はエラー）
     *
     * @param uri     展開先ディレクトリのURI
     * @param baseDir 展開先ディレクトリの正規パス
     * @param name    エントリ名
     * @return 展開先ファイル
     * @throws IOException 展開先ディレクトリ外を指す場合
     */
    private static File resolveEntry(final Uri uri, final String baseDir, final String name) throws IOException {
        // With baseDir "/data/mag", entry "img/p1.jpg" resolves to "/data/mag/img/p1.jpg" and
        // passes, while "../x" canonicalises to "/data/x" and is rejected.
        File target = new File(Uri.withAppendedPath(uri, name).getPath());
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/magazine/p.jpg" from passing a
        // plain prefix test against "/data/mag".
        String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
        // The equality test lets an entry that names the base directory itself through.
        if (!targetPath.equals(baseDir) && !targetPath.startsWith(prefix)) {
            throw new IOException("Invalid zip entry: " + name);
        }
        return target;
    }

    /**
     * 指定したファイルを削除する
     *
     * @param fileName ファイル名
     */
    private void deleteFile(final String fileName) {
        // Builds the same path doInBackground used for the archive, so this removes the zip that
        // failed.
        File file = new File(getSaveFilePath(fileName));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 保存先ディレクトリ内のファイルのフルパスを取得する。
     *
     * @param fileName ファイル名
     * @return ファイルのフルパス
     */
    private String getSaveFilePath(final String fileName) {
        return new StringBuilder(mFilePath).append("/").append(fileName).toString();
    }
}
