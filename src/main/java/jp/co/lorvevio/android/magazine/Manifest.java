package jp.co.lorvevio.android.magazine;

/**
 * アプリで使用するPermission名を定義する.
 */
public final class Manifest {

    /**
     * Permission.
     */
    public static final class permission {
        /**
         * GCMを利用する際に必要となるPermission名.
         *
         * xxxxx.permission.C2D_MESSAGE
         * xxxxxのところに、applicationIdを記述してください。
         * ex) com.example.sample.gcm.test.permission.C2D_MESSAGE
         */
        public static final String C2D_MESSAGE = "jp.co.lorvevio.android.magazine.permission.C2D_MESSAGE";
    }
}
