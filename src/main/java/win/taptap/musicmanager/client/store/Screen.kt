/*
 * Screens the store navigates between; back maps each one to its return screen.
 */
package win.taptap.musicmanager.client.store

enum class Screen { Moods, MoodDetail, MoodSettings, Search, Downloads, Settings, NowPlaying }
