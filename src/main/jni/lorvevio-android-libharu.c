/*
 * PdfWriter のネイティブ側: libharu (hpdf) で画像だけのページからなる PDF を作る。
 *
 * PdfWriter はハンドルを持たないため、作成中の PDF は一度に一つで、ここに保持する。
 * libharu のエラーはエラーハンドラーで受け取り、lastErrorStatus / lastDetailStatus で返す。
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <hpdf.h>

/* アプリの保存形式で画像の前に付く難読化用のバイト数 (cancel_skip_byte) */
#define SKIP_BYTES 2

static HPDF_Doc pdf = NULL;
static HPDF_STATUS last_error = HPDF_OK;
static HPDF_STATUS last_detail = HPDF_OK;

static void error_handler(HPDF_STATUS error_no, HPDF_STATUS detail_no, void *user_data) {
    last_error = error_no;
    last_detail = detail_no;
}

static jstring status_string(JNIEnv *env, HPDF_STATUS status) {
    char text[16];
    snprintf(text, sizeof text, "0x%04lX", (unsigned long) status);
    return (*env)->NewStringUTF(env, text);
}

/* 文字列の情報属性を設定する。 */
static jint set_info(JNIEnv *env, HPDF_InfoType type, jstring value) {
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    HPDF_STATUS status = HPDF_SetInfoAttr(pdf, type, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
    return (jint) status;
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_initNative(JNIEnv *env, jobject self) {
    last_error = HPDF_OK;
    last_detail = HPDF_OK;
    return 0;
}

JNIEXPORT jstring JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_lastErrorStatus(JNIEnv *env, jobject self) {
    return status_string(env, last_error);
}

JNIEXPORT jstring JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_lastDetailStatus(JNIEnv *env, jobject self) {
    return status_string(env, last_detail);
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_openNative(JNIEnv *env, jobject self) {
    if (pdf != NULL) {
        HPDF_Free(pdf);
    }
    pdf = HPDF_New(error_handler, NULL);
    if (pdf == NULL) {
        last_error = HPDF_FAILD_TO_ALLOC_MEM;
        return (jint) last_error;
    }
    HPDF_SetCompressionMode(pdf, HPDF_COMP_ALL);
    /* Java から来る文字列は UTF-8 */
    HPDF_UseUTFEncodings(pdf);
    return (jint) HPDF_SetCurrentEncoder(pdf, "UTF-8");
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_setAuthorNative(JNIEnv *env, jobject self, jstring author) {
    return set_info(env, HPDF_INFO_AUTHOR, author);
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_setCreatorNative(JNIEnv *env, jobject self, jstring name) {
    return set_info(env, HPDF_INFO_CREATOR, name);
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_setTitleNative(JNIEnv *env, jobject self, jstring title) {
    return set_info(env, HPDF_INFO_TITLE, title);
}

/* アプリの形式 (2バイトの後に JPEG か PNG) の画像を、ページいっぱいに置いたページを追加する。 */
JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_addUnobfuscatedImageOnlyPageNative(
        JNIEnv *env, jobject self, jstring path, jfloat width, jfloat height) {
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_path, "rb");
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    if (file == NULL) {
        last_error = HPDF_FILE_OPEN_ERROR;
        last_detail = HPDF_OK;
        return (jint) last_error;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file) - SKIP_BYTES;
    fseek(file, SKIP_BYTES, SEEK_SET);
    HPDF_BYTE *data = size > 0 ? malloc((size_t) size) : NULL;
    size_t read = data != NULL ? fread(data, 1, (size_t) size, file) : 0;
    fclose(file);
    if (data == NULL || read != (size_t) size) {
        free(data);
        last_error = HPDF_FILE_IO_ERROR;
        last_detail = HPDF_OK;
        return (jint) last_error;
    }

    HPDF_Image image = (size >= 2 && data[0] == 0xFF && data[1] == 0xD8)
            ? HPDF_LoadJpegImageFromMem(pdf, data, (HPDF_UINT) size)
            : HPDF_LoadPngImageFromMem(pdf, data, (HPDF_UINT) size);
    free(data);
    if (image == NULL) {
        return (jint) last_error;
    }
    HPDF_Page page = HPDF_AddPage(pdf);
    if (page == NULL) {
        return (jint) last_error;
    }
    HPDF_Page_SetWidth(page, width);
    HPDF_Page_SetHeight(page, height);
    return (jint) HPDF_Page_DrawImage(page, image, 0, 0, width, height);
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_saveNative(JNIEnv *env, jobject self, jstring path) {
    const char *file_path = (*env)->GetStringUTFChars(env, path, NULL);
    HPDF_STATUS status = HPDF_SaveToFile(pdf, file_path);
    (*env)->ReleaseStringUTFChars(env, path, file_path);
    return (jint) status;
}

JNIEXPORT jint JNICALL
Java_jp_co_lorvevio_android_magazine_pdf_PdfWriter_closeNative(JNIEnv *env, jobject self) {
    if (pdf != NULL) {
        HPDF_Free(pdf);
        pdf = NULL;
    }
    return 0;
}
