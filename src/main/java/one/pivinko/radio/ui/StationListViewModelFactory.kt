/*
 * Supplies StationListViewModel instances built from a StationApi and PlaybackPreferences to a
 * ViewModelProvider, which cannot pass constructor arguments itself.
 */
package one.pivinko.radio.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import one.pivinko.radio.api.StationApi
import one.pivinko.radio.storage.PlaybackPreferences

class StationListViewModelFactory(
    private val api: StationApi,
    private val preferences: PlaybackPreferences,
) : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and a StationListViewModel is always returned, so this factory is only
     * correct when that class is requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return StationListViewModel(api, preferences) as T
    }
}
