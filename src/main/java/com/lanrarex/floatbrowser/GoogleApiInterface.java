/*
 * Declares one asynchronous GET to /complete/search with output format and query, answered through
 * a callback.
 */
package com.lanrarex.floatbrowser;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface GoogleApiInterface {
    @GET("/complete/search")
    void getSearchSuggestions(@Query("output") String output, @Query("q") String query, Callback<SuggestionResult> cb);
}
