package prod.apptest.com.webview

enum class CacheType {
    /** Serve a resource from the cache when a copy is there, without asking the network. */
    FORCE,
    /** Follow the server's cache headers. */
    NORMAL
}
