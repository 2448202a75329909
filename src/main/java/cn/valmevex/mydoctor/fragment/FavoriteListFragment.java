/*
 * Lists the user's favourite doctors or hospitals from "/favorites", with the kind chosen by the
 * tab position. onCreate sets the "type" parameter and replaces the data source with one whose
 * entity class follows the same flag. Cell creation checks that flag too. Doctors reuse
 * DoctorListCell, and hospitals use an inner cell that opens the hospital detail.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.HospitalDetailActivity;
import cn.valmevex.mydoctor.cell.DoctorListCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGDoctor;
import cn.valmevex.mydoctor.model.YGHospital;

/**
 * The user's favourite doctors (tab 0) or hospitals (other tabs), from "/favorites?type=".
 */
public class FavoriteListFragment extends SimpleListFragment<Entity> {

    private static final String KEY_POSITION = "position";
    /**
     * Set once in onCreate from the arguments; the data source, the cell choice and the request
     * type all read it, so they always agree.
     */
    private boolean doctors;

    /**
     * Use this factory: onCreate reads the position from the arguments and would fail without
     * them.
     */
    public static FavoriteListFragment newInstance(int position) {
        FavoriteListFragment fragment = new FavoriteListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_POSITION, position);
        fragment.setArguments(bundle);
        return fragment;
    }

    public FavoriteListFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only position 0 means doctors; every other value means hospitals.
        doctors = getArguments().getInt(KEY_POSITION) == 0;
        setParameter("type", doctors ? "doctor" : "hospital");
        // The default data source is replaced so the parsed entity class can depend on the tab;
        // "/favorites" plus the type parameter selects the list.
        dataSource = new SimpleListDataSource(this, "/favorites") {
            @Override
            protected Class getEntityClass() {
                return doctors ? YGDoctor.class : YGHospital.class;
            }
        };
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return doctors ? new DoctorListCell(getActivity()) : new HospitalCell();
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        // Both layouts are registered whatever the tab, so the mapping never lacks the class the
        // source returns.
        mappings.add(YGDoctor.class, R.layout.view_cell_doctor_list);
        mappings.add(YGHospital.class, R.layout.view_cell_favorite_hospital);
    }

    /**
     * A non-static inner class, so it can call the fragment's getActivity and startActivity.
     */
    private class HospitalCell extends ListViewCell<YGHospital> {
        private YGHospital hospital;

        @Override
        public void setup(Entity item, View view, int position) {
            // Kept for onItemClick, which sends this hospital's id.
            hospital = (YGHospital) item;
            ((TextView) view.findViewById(R.id.tv_hospital_name)).setText(hospital.name);
            ((TextView) view.findViewById(R.id.tv_hospital_address)).setText(hospital.address);
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(getActivity(), HospitalDetailActivity.class);
            intent.putExtra("id", hospital.id);
            startActivity(intent);
        }
    }
}
