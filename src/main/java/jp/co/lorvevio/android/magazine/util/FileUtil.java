/*
 * Packs a list of files into one ZIP archive, giving each entry the last path segment of its input
 * path. compress opens the output first, then copies the inputs in list order through one shared
 * 1024-byte buffer, closing each input and its entry before moving on. On an IOException it prints
 * the stack trace and rethrows it, after the finally block has closed any open streams.
 */
package jp.co.lorvevio.android.magazine.util;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ファイルユーティリティクラス
 */
public final class FileUtil {

    /**
     * ファイル圧縮用バッファサイズ
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * 複数のファイルを1つのZIPファイルにまとめます
     * 各エントリ名は入力パスの最後のセグメントになります
     *
     * @throws IOException 入力ファイルの読み込みまたはZIPファイルの書き込みに失敗した場合
     */
    public static void compress(List<String> inputStrList, String outputZipName) throws IOException {
        ZipOutputStream zipOut = null;
        FileInputStream fileIn = null;
        Uri inputUri = null;
        int length = 0;
        byte[] readBuffer = new byte[BUFFER_SIZE];
        try{
            // The output is created before any input is read, so an unwritable output path fails
            // before any copying starts.
            zipOut = new ZipOutputStream(new FileOutputStream(outputZipName));
        }catch(FileNotFoundException e){
            e.printStackTrace();
            throw e;
        }
        try{
            for(int i = 0; i < inputStrList.size();i ++){
                fileIn = new FileInputStream(inputStrList.get(i));
                // The entry name comes from Uri.parse of the same path, so /a/b/photo.jpg is
                // stored as photo.jpg; two inputs with the same file name make ZipOutputStream
                // throw a ZipException.
                inputUri = Uri.parse(inputStrList.get(i));
                zipOut.putNextEntry(new ZipEntry(inputUri.getLastPathSegment()));
                // read returns -1 at end of file, and only the bytes actually read in each pass
                // are written.
                while ((length = fileIn.read(readBuffer)) != -1) {
                    zipOut.write(readBuffer, 0, length);
                }
                fileIn.close();
                zipOut.closeEntry();
            }
        }catch(IOException e){
            e.printStackTrace();
            throw e;
        }finally {
            // Closes the last opened input again in case copying stopped mid-file; closing a
            // FileInputStream that is already closed does nothing.
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ImageUtil.closeStream(zipOut);
        }
    }
    
    /**
     * デフォルトコンストラクタ
     */
    private FileUtil() {
    }
}
