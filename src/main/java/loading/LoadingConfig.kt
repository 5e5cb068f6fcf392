package loading

/** How the loading dialog looks and behaves. */
class LoadingConfig {
    var showLoading = false
    var loadingType = 0
    var width = -1
    var height = -1
    var durationMs = -1
    var touchOutside = false
    var loadingText: String? = null
    var successText: String? = null
}
