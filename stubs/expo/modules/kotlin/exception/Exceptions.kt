// Stand-in for expo-modules-core's Exceptions: the one the module throws when its context is gone.
package expo.modules.kotlin.exception

class Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
