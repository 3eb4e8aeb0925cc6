/*
 * Exception that carries an IabResult and uses that result's message as its own message. The
 * constructors that take an int and a message wrap them in a new IabResult first.
 */
package jp.co.lorvevio.android.magazine.util.iab;

/**
 * IABの例外
 *
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		// r must not be null, because its message is read here.
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/**
	 * 例外ステータスを返します。
	 * @return ステータス
	 */
	public IabResult getResult() {
		return mResult;
	}
};
