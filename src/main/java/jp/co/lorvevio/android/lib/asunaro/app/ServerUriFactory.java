/*
 * Builds full server URIs by taking the root URI stored under a key in the ServerRootUriHolder
 * singleton and appending a path.
 */
package jp.co.lorvevio.android.lib.asunaro.app;

import jp.co.lorvevio.android.lib.common.Logger;

/**
 * サーバーURI（Root URI + その他）を生成するFactoryクラス。
 * このクラスでServerRootUriHolderを扱う。
 */
public final class ServerUriFactory {

    private static final Logger LOGGER =
            Logger.getLogger(ServerUriFactory.class, false);
    
    /**
     * Plain concatenation with no separator added; an unknown key gives a null root, which Java
     * renders as the text null before the path.
     */
    public static String getString(final String key, final String path) {
        final String rootUri = ServerRootUriHolder.getInstance().getServerRootUri(key);
        final String uri = rootUri + path;
        LOGGER.v("create server uri", Logger.Named.of("key", key), Logger.Named.of("uri", uri));
        return uri;
    }

    // このクラスはutility classなのでインスタンス化しない
    private ServerUriFactory() {}
}
