package com.rentarel.searchengine;

/**
 * By default, this implementation is sufficient, so it can be fed directly into the facade.
 *
 */
public class JnBasicSearchResult extends JnSearchResult {

}
