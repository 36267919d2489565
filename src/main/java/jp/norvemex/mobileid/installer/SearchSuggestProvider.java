/*
 * Records the user's past search queries and offers them back as suggestions through the
 * platform's recent-suggestions provider.
 */
package jp.norvemex.mobileid.installer;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.evdaro.w.installer.SuggestProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
