package jp.co.lorvevio.android.magazine.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import jp.co.lorvevio.android.magazine.ErrorCode;
import jp.co.lorvevio.android.magazine.lib.AppException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONファイル共通服
 */
public class JsonFileUtil {

	/**
	 * json構成のファイルを保存する。
	 * @param filePath 保存するJSONファイルのパス
	 * @param json 保存するJSONオブジェクト
	 * @throws AppException
	 */
	public static void saveJsonFile(String filePath, JSONObject json) throws AppException {
		saveFile(filePath, json.toString());
	}

	/**
	 * json構成のファイルを保存する。
	 * @param filePath 保存するJSONファイルのパス
	 * @param json 保存するJSONオブジェクト
	 * @throws AppException
	 */
	public static void saveJsonFile(String filePath, JSONArray json) throws AppException {
		saveFile(filePath, json.toString());
	}

	/**
	 * json文字列を指定したファイルに保存する
	 * @param filePath 保存するJSONファイルのパス
	 * @param jsonValue 保存するJSONの文字列
	 * @throws AppException
	 */
	private static void saveFile(String filePath, String jsonValue) throws AppException {
		// Opening the stream empties any existing file at this path before the new text is
		// written.
		File file = new File(filePath);
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
		}
		catch(FileNotFoundException e)
		{
			throw new AppException(ErrorCode.E070401, e);
		}
		// The text is always written as UTF-8, whatever the platform default charset is.
		try
		{
			//書き込みコマンド
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			//JSON を書き込み
			bw.write(jsonValue);

			//書き込みを実行
			bw.flush();
			//書き込みファイルを閉じる
			bw.close();
		}
		catch(IOException e)
		{
			throw new AppException(ErrorCode.E070402, e);
		}
		finally
		{
			// Runs on every path, including a failed write, so the file handle is always released.
			ImageUtil.closeStream(fos);
		}
	}

	/**
	 * 保存したJSONファイルからJSONObjectを取得。
	 * @param filePath 取得するファイルパス
	 * @return jsonObject 保存したJSONObject
	 * @throws AppException
	 */
	public static JSONObject getStoredJsonObject(String filePath) throws AppException {
		JSONObject jsonObject = null;
		try {
			// File errors come from getStoredJsonString as E070406 or E070405; only a parse
			// failure becomes E070403 here. An empty file gives "", which fails to parse.
			jsonObject = new JSONObject(getStoredJsonString(filePath));
		} catch (JSONException e) {
			throw new AppException(ErrorCode.E070403, e);
		}
		return jsonObject;
	}

	/**
	 * 保存したJSONファイルからJSONArrayを取得。
	 * @param filePath 取得するファイルパス
	 * @return jsonArray 保存したJSONArray
	 * @throws AppException
	 */
	public static JSONArray getStoredJsonArray(String filePath) throws AppException {
		JSONArray jsonArray = null;
		try {
			// An array file holding an object, or the reverse, fails here with E070404.
			jsonArray = new JSONArray(getStoredJsonString(filePath));
		} catch (JSONException e) {
			throw new AppException(ErrorCode.E070404, e);
		}
		return jsonArray;
	}

	/**
	 * 保存したJSONファイルを文字列に変換して取得する。
	 * @param filePath JSONファイルパス
	 * @return jsonStr json文字列
	 * @throws AppException
	 */
	private static String getStoredJsonString(String filePath) throws AppException {
		try {
			return getStoredJsonStringOrThrow(filePath);
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// keep its own code E070406.
			throw new AppException(ErrorCode.E070406, e);
		} catch (IOException e) {
			throw new AppException(ErrorCode.E070405,e);
		}
	}

    /**
     * 保存したJSONファイルを文字列に変換して取得する。
     * 例外をthrowするので呼び出し元で例外処理を行うこと。
     * @param filePath JSONファイルパス
     * @return jsonStr json文字列
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static String getStoredJsonStringOrThrow(String filePath) throws FileNotFoundException, IOException {
        BufferedReader bufReader = null;
        try {
            //保存したJSONを読み込み
            bufReader = new BufferedReader(new FileReader(filePath));
            String lineBuffer = "";
            String jsonStr = "";
            // readLine drops line breaks, so lines are joined with nothing between them. JSON is
            // still valid that way, because raw line breaks only appear as whitespace between
            // tokens.
            while((lineBuffer = bufReader.readLine()) != null) {
                jsonStr += lineBuffer;
            }
            bufReader.close();
            return jsonStr;
        } finally {
            // Runs even when readLine throws, so the reader is closed before the exception reaches
            // the caller.
            ImageUtil.closeStream(bufReader);
        }
    }

	/**
	 * 保存したJSONファイルを削除する。
	 * @param filePath 削除するファイルパス
	 */
	public static void deleteJsonFile(String filePath){
		File file = new File(filePath);
		AppUtil.deleteDir(file);
	}

}
