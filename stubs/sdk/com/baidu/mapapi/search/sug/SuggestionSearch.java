// Stand-in for the Baidu search SDK: keyword suggestions (no suggestion search is ever issued).
package com.baidu.mapapi.search.sug;

public class SuggestionSearch {
	private OnGetSuggestionResultListener listener;

	public static SuggestionSearch newInstance() {
		return new SuggestionSearch();
	}

	public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
		this.listener = listener;
	}

	public void destroy() {
		listener = null;
	}
}
