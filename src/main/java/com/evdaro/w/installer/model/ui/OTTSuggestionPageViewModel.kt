/*
 * Holds a pair of OTTViewModel values, the existing one and a suggested one.
 */
package com.evdaro.w.installer.model.ui

data class OTTSuggestionPageViewModel(
    var existingContent: OTTViewModel,
    var suggestedContent: OTTViewModel
)
