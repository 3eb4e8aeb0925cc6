/*
 * Holds one shared Stack of MyAlbumsFragmentData for the whole process, created lazily together
 * with the singleton. deleteInstance drops both, and the next getInstance creates a fresh empty
 * stack. Callers push and pop through the Stack returned by getStackSideM.
 */
package jp.co.lorvevio.android.magazine.vo;

import java.util.Stack;

import jp.co.lorvevio.android.lib.common.utils.CommonUtils;

/**
 * 両サイドアルバムのページスタック管理 シングルトンクラス
 *
 */
public final class AlbumFragmentDataSingleton {

    /** インスタンス */
    private static AlbumFragmentDataSingleton sInstance;

    /** 左右アルバムのスタック用 */
    private static Stack<MyAlbumsFragmentData> sStackM;


    /**
     * インスタンス取得
     *
     * @return インスタンス
     */
    public static synchronized AlbumFragmentDataSingleton getInstance() {
        // The stack is created only with the instance, so both exist or neither does.
        if (CommonUtils.isNull(sInstance)) {
            sInstance = new AlbumFragmentDataSingleton();
            sStackM = new Stack<MyAlbumsFragmentData>();
        }
        return sInstance;
    }

    /**
     * シングルトンクラスインスタンスを解放
     *
     */
    public static synchronized void deleteInstance() {
        // After this, albumStackClear and getStackSideM only work again once getInstance has been
        // called.
        sStackM = null;
        sInstance = null;
    }

    /**
     * アルバムのデータをクリア
     *
     */
    public void albumStackClear() {
        // Empties the shared stack in place, so anyone holding a reference from getStackSideM sees
        // it empty.
        sStackM.clear();
    }

    /**
     * 左右アルバムのスタック用(メモリ上の変更用)を取得
     *
     * @return スタック
     */
    public Stack<MyAlbumsFragmentData> getStackSideM() {
        // Returns the same Stack object each time, not a copy, so changes made by callers are
        // shared by all users.
        return sStackM;
    }


    /**
     * コンストラクタ(プライベートなのでnew化できない)
     *
     */
    private AlbumFragmentDataSingleton() {
    }

}
