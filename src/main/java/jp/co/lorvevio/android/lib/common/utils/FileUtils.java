/*
 * File helpers: copying a file or stream to a destination, recursive delete, and reading an asset
 * as text line by line. Copy and read pass I/O failures to the caller but always close their
 * streams, swallowing errors only during the final flush, sync and close.
 */
package jp.co.lorvevio.android.lib.common.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * ファイル処理に関するユーティリティ.
 */
public final class FileUtils {

    /** 何もしないコンストラクタ. */
    private FileUtils() {
    }

    /**
     * ファイルをコピーする.
     * 例外が発生した場合には上位に伝えます.
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        final InputStream in = new FileInputStream(srcFile);
        try {
            copyToFile(in, destFile);
        } finally {
            // The input is closed here even if the copy fails; copyToFile closes only its output.
            in.close();
        }
    }

    /**
     * ファイルをコピーする.
     * 例外が発生した場合には上位に伝えます.
     */
    public static void copyToFile(InputStream inputStream, File destFile)
            throws IOException {
        if (destFile.exists()) {
            // The boolean from delete is not checked; the FileOutputStream below creates or
            // truncates the file anyway.
            destFile.delete();
        }
        @SuppressWarnings("resource")
        final FileOutputStream out = new FileOutputStream(destFile);
        try {
            final byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 at end of stream, and a 0-byte read just writes nothing and loops
            // again.
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                out.flush();
                // sync forces the bytes to the device. Its failure is swallowed so close still
                // runs and the earlier exception, if any, is not replaced.
                out.getFD().sync();
            } catch (IOException e) {
                // ignore
            }
            out.close();
        }
    }

    /**
     * ファイル/ディレクトリ削除. ディレクトリの場合は、配下のファイルを含めてすべて削除します.
     */
    public static void delete(File resource) {
        if (!resource.exists()) {
            return;
        }
        if (resource.isFile()) {
            resource.delete();
            return;
        }
        if (resource.isDirectory()) {
            // Children are deleted first because a directory can only be removed once it is empty.
            for (final File file : resource.listFiles()) {
                delete(file);
            }
            resource.delete();
        }
    }

    /**
     * Assetsのテキストファイルを読み込む.
     * 例外が発生した場合には上位に伝えます.
     */
    public static String readTextFromAssetsFile(Context context, String fileName,
            String charsetName, String lineSeparator) throws IOException {
        // Stays null until the BufferedReader exists, so finally knows whether there is anything
        // to close.
        BufferedReader reader = null;
        try {
            final StringBuilder builder = new StringBuilder();
            final InputStream inputStream = context.getAssets().open(fileName);
            final InputStreamReader inputStreamReader;
            try {
                // An unknown charset name throws UnsupportedEncodingException, an IOException. No
                // reader owns the asset stream yet, so it is closed here before rethrowing.
                inputStreamReader = new InputStreamReader(inputStream, charsetName);
            } catch (final IOException e) {
                try {
                    inputStream.close();
                } catch (final IOException closeException) {
                    // ignore
                }
                throw e;
            }
            // From here on, closing the reader also closes the InputStreamReader and the asset
            // stream.
            reader = new BufferedReader(inputStreamReader);
            String line = reader.readLine();
            while (line != null) {
                // readLine strips \n, \r\n or \r, and the given separator is added after every
                // line, including the last, so "a\r\nb" with "\n" becomes "a\nb\n".
                builder.append(line).append(lineSeparator);
                line = reader.readLine();
            }
            return builder.toString();
        } finally {
            if (reader != null) {
                try {
                    // A close failure is ignored so it cannot hide the returned text or an
                    // exception already being thrown.
                    reader.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }
    }
}
