package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;

/**
 * The card holder's benefits that have expired, listed by shop like the sales pages.
 */
public class RedeemsExpiredFragment extends ValmeVexCardSalesFragment {

    public static RedeemsExpiredFragment newInstance() {
        RedeemsExpiredFragment fragment = new RedeemsExpiredFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource = new SimpleListDataSource(this, "/redeems");
        setParameter("expired", "true");
    }
}
