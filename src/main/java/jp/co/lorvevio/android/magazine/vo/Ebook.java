package jp.co.lorvevio.android.magazine.vo;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

import jp.co.lorvevio.android.lib.common.AppSettings;
import jp.co.lorvevio.android.magazine.R;

/**
 * Record of one downloaded ebook file, located by directory plus file name.
 */
public class Ebook implements Serializable {

	/**
	 * Fixed at 1L, so instances serialized before a field change are still read back.
	 */
	private static final long serialVersionUID = 1L;
	
	/** ebook id */
	private long mEbookId;
	
	/** 雑誌 id */
	private String mMagazineId;
	
	/** タイトル */
	private String mTitle;
	
	/** ディレクトリ */
	private String mDirectory;
	
	/** ファイル名 */
	private String mFileName;
	
	/** 登録時間 */
	private Date mCreatedDate;
	
	/**
	 * ebook id を取得する。
	 * 
	 * @return ebook id
	 */
	public final long getEbookId() {
		return mEbookId;
	}
	
	/**
	 * ebook id を設定する
	 * 
	 * @param ebookId ebook id
	 */
	public final void setEbookId(long ebookId) {
		mEbookId = ebookId;
	}
	
	/**
	 * 雑誌 id を取得する。
	 * 
	 * @return 雑誌 id
	 */
	public final String getMagazineId() {
		return mMagazineId;
	}
	
	/**
	 * 雑誌 id を設定する。
	 * 
	 * @param magazineId 雑誌 id
	 */
	public final void setMagazineId(String magazineId) {
		mMagazineId = magazineId;
	}
	
	/**
	 * タイトルを取得する。
	 * 
	 * @return タイトル
	 */
	public final String getTitle() {
		return mTitle;
	}
	
	/**
	 * タイトルを設定する。
	 * 
	 * @param title タイトル
	 */
	public final void setTitle(String title) {
		mTitle = title;
	}
	
	/**
	 * ディレクトリを取得する。
	 * 
	 * @return directory ディレクトリ
	 */
	public final String getDirectory() {
		return mDirectory;
	}
	
	/**
	 * ディレクトリを設定する。
	 * 
	 * @param directory ディレクトリ
	 */
	public final void setDirectory(final String directory) {
		mDirectory = directory;
	}
	
	/**
	 * ファイル名を取得する。
	 * 
	 * @return ファイル名
	 */
	public final String getFileName() {
		return mFileName;
	}
	
	/**
	 * ファイル名を設定する。
	 * 
	 * @param fileName ファイル名
	 */
	public final void setFileName(final String fileName) {
		mFileName = fileName;
	}
	
	/**
	 * 登録時間を取得する。
	 * 
	 * @return 登録時間
	 */
	public final Date getCreatedDate() {
		return mCreatedDate;
	}
	
	/**
	 * 登録時間を設定する。
	 * 
	 * @param createdDate 登録時間
	 */
	public final void setCreatedDate(final Date createdDate) {
		mCreatedDate = createdDate;
	}
	
	/**
	 * ebook ファイルの URI を取得する。
	 * 
	 * @return ebook ファイルの URI
	 */
	public final Uri getEbookFileUri() {
		File directory = new File(getDirectory());
		Uri dir = Uri.fromFile(directory);
		return Uri.withAppendedPath(dir, getFileName());
	}
	
	/**
	 * 共有用に FileProvider 経由の ebook ファイルの URI を取得する。
	 * 
	 * @return 共有用 URI
	 */
	public final Uri getEbookFileShareUri(Context context) {
		final Uri fileUri = getEbookFileUri();
		// Goes back from the file URI to a plain path, because FileProvider needs a File.
		// FileProvider throws IllegalArgumentException if the file lies outside the paths
		// configured for that provider authority.
		final File ebookFile = new File(fileUri.getPath());
		// This must equal the provider authority declared in the manifest.
		final String providerName = context.getString(R.string.provider_name);
		return FileProvider.getUriForFile(context, providerName, ebookFile);
	}
	
	/**
	 * ebook カバー画像の URI を取得する。
	 * 
	 * @return ebook カバー画像の URI
	 */
	public final Uri getCoverImageUri(Context context) {
		// The cover image sits in the same directory under one fixed name from settings. Its name
		// does not depend on the ebook file name.
		File directory = new File(getDirectory());
		Uri dir = Uri.fromFile(directory);
		String coverImageName = AppSettings.getString(context, R.string.billing_ebooks_cover_file_name);
		return Uri.withAppendedPath(dir, coverImageName);
	}
	
	/**
	 * ebook が正常かを取得する。
	 * 
	 * @return true: 正常 false: 異常
	 */
	public final boolean isValid() {
		// Only checks that the file exists. An empty or partial file still counts as valid.
		final File ebookFile = new File(getEbookFileUri().getPath());
		return ebookFile.exists();
	}
	
}
