package expo.modules.questerwidgets

/** Today widget; all behaviour comes from the shared provider. */
class TodayWidgetProvider : QuesterWidgetProvider()
