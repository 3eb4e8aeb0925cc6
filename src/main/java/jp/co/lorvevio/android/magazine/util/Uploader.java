/*
 * Sends one file and a set of text fields to a server as a single multipart/form-data POST and
 * returns the response body as one string. The file part is written first, streamed from disk in
 * chunks of at most 3 MB. One text part per map entry follows, then the closing boundary, and only
 * after that is the response code read. A status of 400 or higher and I/O failures become
 * AppException with two different error codes, and the connection is disconnected in the finally
 * block whenever one was opened.
 */
package jp.co.lorvevio.android.magazine.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import jp.co.lorvevio.android.lib.common.Logger;
import jp.co.lorvevio.android.lib.common.utils.CommonUtils;
import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;

/**
 * Uploader
 */
public final class Uploader {

    /**
     * LOGGER
     */
    private static final Logger LOGGER = Logger.getLogger(Uploader.class, false);

    /**
     * コンストラクタ
     */
    private Uploader() {
        // 何処でも生成出来ないようにここで封印
    }

    /**
     * アップロード実行.
     *
     * @param strUrl
     *            URL
     * @param headerMap
     *            送信パラメタ
     * @param contentType
     *            コンテントタイプ名
     * @param paramName
     *            パラメタ名
     * @param file
     *            送信ファイル
     * @return レスポンス値
     * @throws AppException
     *             通信エラー、またはサーバエラーが発生した場合に出力する
     */
    public static String upload(final String strUrl, final Map<String, String> headerMap, final String contentType, final String paramName,
            final File file) throws AppException {

        // 送信上限サイズ（３ＭＢ）
        final int MAX_SIZE = 3145728;
        // バウンダリ
        final String boundary = "*****" + UUID.randomUUID().toString() + "*****";

        // Declared outside the try so the finally block can reach it; it stays null if the URL
        // cannot be parsed, which is why disconnect is guarded by a null check.
        HttpURLConnection connection = null;

        try {
            final URL url = new URL(strUrl);
            // The opened connection is cast to HttpsURLConnection, so the URL is expected to use
            // the https scheme.
            connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called below; together with POST
            // this gives the request a body.
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The random UUID between the asterisks makes the boundary unlikely to occur inside
            // the file bytes or field values, and every part delimiter written below reuses this
            // same string.
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary=" + boundary);

            // Opening the output stream sends the request headers set above, so any header change
            // has to come before this line.
            final DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            // --バウンダリ
            outputStream.writeBytes("--" + boundary + "\r\n");
            // Header内容の終端はCRLF
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + file.getName() + "\"\r\n");
            // The caller's content type always gets a charset parameter appended, even for binary
            // files.
            outputStream.writeBytes("Content-Type: " + contentType + "; charset=utf-8\r\n");
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
            // データ部の終端はCRLF
            outputStream.writeBytes("\r\n");

            // ファイル読込
            final FileInputStream fileInputStream = new FileInputStream(file);
            try {
                // １回の送信にかける量
                int available = Math.min(fileInputStream.available(), MAX_SIZE);
                final byte[] b = new byte[available];
                // 読み込めなくなるまでループ
                int readBytes = fileInputStream.read(b, 0, available);
                // Example with a 5000000-byte file: the first read takes 3145728 bytes, the next
                // read takes the remaining 1854272, then available is 0, read returns 0 and the
                // loop ends.
                while (readBytes > 0) {

                    // 送信
                    outputStream.write(b, 0, readBytes);

                    // 残りが無い場合、処理を抜ける
                    available = Math.min(fileInputStream.available(), MAX_SIZE);
                    readBytes = fileInputStream.read(b, 0, available);
                }
            } finally {
                // Closes the file even when a write to the server fails.
                fileInputStream.close();
            }

            // データの終わりはCRLF+バウンダリ。
            outputStream.writeBytes("\r\n");

            // Each entry becomes its own text/plain part after the file part; only the value is
            // encoded explicitly as UTF-8 bytes.
            for (final String key : headerMap.keySet()) {
                // --バウンダリ
                outputStream.writeBytes("--" + boundary + "\r\n");
                // Header内容の終端はCRLF
                outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                outputStream.writeBytes("Content-Type: text/plain; charset=utf-8" + "\r\n");
                // データ部の終端はCRLF
                outputStream.writeBytes("\r\n");
                // パラメタ値
                outputStream.write(headerMap.get(key).getBytes("UTF-8"));
                // データ部の終端はCRLF
                outputStream.writeBytes("\r\n");
            }

            // 最後は--+バウンダリ+--
            outputStream.writeBytes("--" + boundary + "--" + "\r\n");

            // サーバ通信完了 ここでエラーならサーバエラーと判定する
            final int responseCode = connection.getResponseCode();
            // HTTP_BAD_REQUEST is 400, so any 4xx or 5xx status raises E060514 before the body is
            // read, while 2xx and 3xx go on to read it.
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // 400系以上はサーバーエラーと判定し処理しない
                throw new AppException(ErrorCode.E060514);
            }
            // 通信成功
            final InputStream is = connection.getInputStream();
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String strLine;
            final StringBuilder buf = new StringBuilder();
            // Lines are joined without their terminators, so a multi-line response comes back as a
            // single line.
            while ((strLine = bufferedReader.readLine()) != null) {
                buf.append(strLine);
            }
            is.close();
            outputStream.close();
            return buf.toString();
        } catch (IOException e) {
            // I/O failures from parsing the URL, writing the body or reading the response are all
            // reported as E060506, separate from the status-code error.
            throw new AppException(ErrorCode.E060506);
        } finally {
            if (!CommonUtils.isNull(connection)) {
                connection.disconnect();
            }
        }
    }
}
