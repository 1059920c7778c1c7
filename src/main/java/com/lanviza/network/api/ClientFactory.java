package com.lanviza.network.api;

/**
 * Makes the ApiClient for a base URL. The session manager takes another factory through
 * setHttpFactory/setHttpFactoryOverride.
 */
public class ClientFactory {

    /**
     * Each call builds a new ApiClient; nothing is cached or shared between calls.
     */
    public ApiClient create(String baseUrl) {
        return new ApiClient(baseUrl);
    }
}
