// Stand-in for the Baidu search SDK: keyword suggestions.
package com.baidu.mapapi.search.sug;

public class SuggestionResult {
}
