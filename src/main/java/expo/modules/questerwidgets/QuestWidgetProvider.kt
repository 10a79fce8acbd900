package expo.modules.questerwidgets

/** Quest widget; all behaviour comes from the shared provider. */
class QuestWidgetProvider : QuesterWidgetProvider()
