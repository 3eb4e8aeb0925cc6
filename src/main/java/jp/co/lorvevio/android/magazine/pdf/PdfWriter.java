package jp.co.lorvevio.android.magazine.pdf;

import java.util.Objects;

import jp.co.lorvevio.android.magazine.pdf.exception.PdfException;

/**
 * PdfWriter クラス
 *
 * 本クラスは、PDF作成用のネイティブメソッドをラップするクラスです。
 *
 */
public class PdfWriter {
    /**
     * ネイティブ側の処理を静的にロードする
     */
    static {
        // Loads once when the class is first used, before any native method can run. If the
        // library is missing, class initialization fails.
        System.loadLibrary("lorvevio-android-libharu");
    }

    /**
     * ネイティブ側の処理に成功した場合の返り値
     */
    private static final int SUCCESS = 0;

    /**
     * インスタンスの生成
     *
     * @return PdfWriter
     * @throws PdfException PDF ライブラリにて例外が発生した場合
     */
    public static PdfWriter newInstance() throws PdfException {
        // The constructor is private, so every writer goes through initNative then openNative, in
        // that order, before any other call.
        PdfWriter writer = new PdfWriter();
        // 初期化の返り値は確認しない
        writer.initNative();
        int result = writer.openNative();
        if (result != SUCCESS) {
            // Statuses are read right after the failing call, before any other native call can
            // change the last error.
            throw new PdfException( result, writer.lastErrorStatus(), writer.lastDetailStatus(), "openNative に失敗した" );
        }
        return writer;
    }

    /**
     * インスタンスの生成を封じる
     */
    private PdfWriter() {
    }

    /**
     * PDF の Author プロパティーを設定する
     *
     * @param author Author プロパティーの値
     * @throws PdfException PDF ライブラリにて例外が発生した場合
     */
    public void setAuthor(String author) throws PdfException {
        // Null is rejected in Java with NullPointerException and never reaches native code.
        Objects.requireNonNull(author, "author is null");
        int result = setAuthorNative(author);
        if (result != SUCCESS) {
            throw new PdfException(result, lastErrorStatus(), lastDetailStatus(), "setAuthorNative に失敗した");
        }
    }

    /**
     * PDF の Creator プロパティーを設定する
     *
     * @param applicationName Creator プロパティーの値
     * @throws PdfException PDF ライブラリにて例外が発生した場合
     */
    public void setApplicationName(String applicationName) throws PdfException {
        Objects.requireNonNull(applicationName, "applicationName is null");
        // The application name becomes the PDF Creator property.
        int result = setCreatorNative(applicationName);
        if (result != SUCCESS) {
            throw new PdfException(result, lastErrorStatus(), lastDetailStatus(), "setCreatorNative に失敗した");
        }
    }

    /**
     * PDF の Title プロパティーを設定する
     *
     * @param title Title プロパティーの値
     * @throws PdfException PDF ライブラリにて例外が発生した場合
     */
    public void setTitle(String title) throws PdfException {
        Objects.requireNonNull(title, "title is null");
        int result = setTitleNative(title);
        if (result != SUCCESS) {
            throw new PdfException(result, lastErrorStatus(), lastDetailStatus(), "setTitleNative に失敗した");
        }
    }

    /**
     * 画像のみが配置された PDF ページを追加する
     *
     * @param imageFilePath 画像のファイルフルパス
     * @param pageSize PDF のページサイズ情報
     * @throws PdfException PDF ライブラリにて例外が発生した場合
     */
    public void addUnobfuscatedImageOnlyPage(String imageFilePath, PageSize pageSize) throws PdfException {
        Objects.requireNonNull(imageFilePath, "imageFilePath is null");
        // Each call adds one page of the given size in pt. A null pageSize throws
        // NullPointerException at getWidth().
        int result = addUnobfuscatedImageOnlyPageNative(imageFilePath, pageSize.getWidth(), pageSize.getHeight());
        if (result != SUCCESS) {
            throw new PdfException(result, lastErrorStatus(), lastDetailStatus(), "addUnobfuscatedImageOnlyPageNative に失敗した");
        }
    }

    /**
     * PDF ファイルの保存を行う
     *
     * @param pdfFilePath 本メソッドにて作成される PDF ファイルのフルパス
     * @throws PdfException PDF ライブラリにて例外が発生した場合
     */
    public void save(String pdfFilePath) throws PdfException {
        Objects.requireNonNull(pdfFilePath, "pdfFilePath is null");
        // Saving does not call closeNative; call close() afterwards to release the native object.
        int result = saveNative(pdfFilePath);
        if (result != SUCCESS) {
            throw new PdfException(result, lastErrorStatus(), lastDetailStatus(), "saveNative に失敗した");
        }
    }

    /**
     * PDF オブジェクトの開放を行う
     *
     * 返り値は無視する
     */
    public void close() {
        // The closeNative result is discarded, so close() never throws PdfException.
        closeNative();
    }

    /**
     * PDF 管理クラス(ネイティブ側)の初期化
     */
    private native int initNative();

    /**
     * PDF 管理クラス(ネイティブ側)にて発生したエラーステータスを返す
     *
     * @return エラーステータス
     */
    private native String lastErrorStatus();

    /**
     * PDF 管理クラス(ネイティブ側)にて発生したエラーの詳細ステータスを返す
     *
     * @return 詳細ステータス
     */
    private native String lastDetailStatus();

    /**
     * PDF のオープン
     *
     * @return エラーコード
     */
    private native int openNative();

    private native int setAuthorNative(String author);

    private native int setCreatorNative(String applicationName);

    private native int setTitleNative(String title);

    /**
     * ネイティブメソッド
     *
     * 画像のみが配置された PDF ページを追加する
     *
     * @param imageFilePath 画像ファイルのフルパス
     * @param imageWidth ページ1ページの横幅
     * @param imageHeight ページ1ページの高さ
     * @return エラーコード
     */
    private native int addImageOnlyPageNative(String imageFilePath, float imageWidth, float imageHeight);

    /**
     * ネイティブメソッド
     *
     * 画像のみが配置された PDF ページを追加する
     *
     * @param imageFilePath 画像ファイルのフルパス
     * @param imageWidth ページ1ページの横幅
     * @param imageHeight ページ1ページの高さ
     * @return エラーコード
     */
    private native int addUnobfuscatedImageOnlyPageNative(String imageFilePath, float imageWidth, float imageHeight);

    /**
     * PDF のファイル保存
     *
     * @param pdfFilePath PDF ファイルの新規保存先のフルパス
     * @return エラーコード
     */
    private native int saveNative(String pdfFilePath);

    /**
     * PDF オブジェクトの開放
     *
     * @return エラーコード
     */
    private native int closeNative();
}
