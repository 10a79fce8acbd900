// Stand-in for expo-modules-core's Module (the Expo runtime can't run here): the host sets
// appContext, and the module's definition() lists its functions by name.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext(val reactContext: Context?)

abstract class Module {
  var appContext = AppContext(null)

  abstract fun definition(): ModuleDefinitionData
}
