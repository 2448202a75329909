/*
 * Lists hospitals as HospitalCell rows in the named cell layout. When newInstance got a list,
 * onCreate puts it into the data source right after the base setup; otherwise the data source
 * keeps the "/hospitals" endpoint given in the constructor.
 */
package cn.valmevex.mydoctor.fragment;

import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.HospitalCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGHospital;

import java.util.ArrayList;

/**
 * A list of hospitals: the given ones, or else those the server lists, page by page.
 */
public class SearchHospitalFragment extends SimpleListFragment<YGHospital> {

    private static final String HOSPITALS_KEY = "hospitals";

    public static SearchHospitalFragment newInstance(ArrayList<YGHospital> hospitals) {
        SearchHospitalFragment fragment = new SearchHospitalFragment();
        Bundle bundle = new Bundle();
        // Stored as a Parcelable array list, so a null list stays null and is skipped in onCreate.
        bundle.putParcelableArrayList(HOSPITALS_KEY, hospitals);
        fragment.setArguments(bundle);
        return fragment;
    }

    public SearchHospitalFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/hospitals");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<YGHospital> hospitals = getArguments().getParcelableArrayList(HOSPITALS_KEY);
        if (hospitals != null) {
            // Runs after super.onCreate, because the base setup is what provides dataSource.
            dataSource.insertData(hospitals, true);
        }
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return new HospitalCell(getActivity());
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        mappings.add(YGHospital.class, R.layout.view_cell_named);
    }
}
