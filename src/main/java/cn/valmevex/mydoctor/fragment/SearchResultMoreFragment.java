/*
 * Fetches every result of one type for a keyword from "/search" when the view loads, and shows all
 * of them through showRows with no row limit. The keyword, coordinates and search type must be set
 * before the view loads, because the request is built and sent only then.
 */
package cn.valmevex.mydoctor.fragment;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGSearchResult;

/**
 * Every search result of one kind for a keyword, near the given place first.
 */
public class SearchResultMoreFragment extends SearchResultFragment {

    private String keyword;
    /**
     * Both coordinates stay 0.0 when their setters are not called.
     */
    private double latitude;
    private double longitude;

    public static SearchResultMoreFragment newInstance() {
        return new SearchResultMoreFragment();
    }

    public SearchResultMoreFragment() {
        super(R.layout.fragment_search_result_more);
    }

    public void setParamSearchKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    protected void viewDidLoad() {
        super.viewDidLoad();
        HTTPRequestParams params = new HTTPRequestParams();
        params.addParameter("q", keyword);
        params.addParameter("latitude", latitude);
        params.addParameter("longitude", longitude);
        // The type is added as extra query text: "&types=" plus searchType, e.g. "&types=doctor".
        // A null type gives "&types=null".
        new GETTRequest("/search", params, new StringBuilder("&types=" + searchType),
                new HTTPResponseListener<YGSearchResult>() {
                    @Override
                    public void onSuccess(YGSearchResult result) {
                        // Uses the same type test as showRows to pick which list of the result to
                        // show.
                        if ("hospital".equals(searchType)) {
                            showRows(result.hospitals, Integer.MAX_VALUE);
                        } else if ("doctor".equals(searchType)) {
                            showRows(result.doctors, Integer.MAX_VALUE);
                        } else {
                            showRows(result.professionals, Integer.MAX_VALUE);
                        }
                    }
                });
    }
}
