/*
 * Process-wide settings that LoadingIndicatorDialog reads when it is built; null keeps its
 * layout's defaults.
 */
package globals

import loading.LoadingConfig

object GlobalConfig {
    @JvmField
    var loadingConfig: LoadingConfig? = null
}
