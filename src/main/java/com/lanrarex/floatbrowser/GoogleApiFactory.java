/*
 * Builds on first use, then reuses, a Retrofit client for the suggestion service that parses XML
 * replies with SimpleXML and logs full requests and responses.
 */
package com.lanrarex.floatbrowser;

import retrofit.RestAdapter;
import retrofit.converter.SimpleXMLConverter;

public class GoogleApiFactory {

    private static GoogleApiInterface instance;

    public static GoogleApiInterface getInstance() {
        if (instance != null) {
            return instance;
        } else {
            RestAdapter retrofit = new RestAdapter.Builder()
                    .setEndpoint("https://suggestqueries.google.com")
                    .setConverter(new SimpleXMLConverter())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .build();
            // The returned proxy turns GoogleApiInterface calls into HTTP requests on this
            // endpoint.
            instance = retrofit.create(GoogleApiInterface.class);
            return instance;
        }
    }
}
