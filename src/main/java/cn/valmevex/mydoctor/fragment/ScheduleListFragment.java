/*
 * Loads "/schedules" with filter parameters. The caller's map travels in the arguments and becomes
 * request parameters in onCreate. The setters then change single parameters, and refreshData asks
 * the data source to reload. ScheduleCell reuses the DoctorListCell row for each schedule's
 * doctor, then fills two of its lines with the schedule's place and time.
 */
package cn.valmevex.mydoctor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.cell.DoctorListCell;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.GPSUtils;
import cn.valmevex.mydoctor.framework.ListDataSource.EntityLayoutMappings;
import cn.valmevex.mydoctor.framework.ListViewCell;
import cn.valmevex.mydoctor.framework.SimpleListFragment;
import cn.valmevex.mydoctor.model.YGSchedule;
import cn.valmevex.mydoctor.utils.DateUtils;
import cn.valmevex.mydoctor.utils.PrefUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The bookable schedules that match the chosen filters; each row shows the doctor with the
 * hospital, department, day and times, and opens the doctor.
 */
public class ScheduleListFragment extends SimpleListFragment<YGSchedule> {

    private static final String PARAMS_KEY = "params";

    public static ScheduleListFragment newInstance(Map<String, Object> params) {
        ScheduleListFragment fragment = new ScheduleListFragment();
        Bundle bundle = new Bundle();
        // Copied into a HashMap so the Bundle holds a Serializable map and later changes to the
        // caller's map don't reach the fragment.
        bundle.putSerializable(PARAMS_KEY, new HashMap<String, Object>(params));
        fragment.setArguments(bundle);
        return fragment;
    }

    public ScheduleListFragment() {
        super(R.layout.view_loading_timeline, R.id.loadingView, R.id.listView, true, "/schedules");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> params = (Map<String, Object>) getArguments().getSerializable(PARAMS_KEY);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            // Every value becomes text: an Integer 2 gives "2", and a null value gives the string
            // "null".
            setParameter(e.getKey(), String.valueOf(e.getValue()));
        }
    }

    public void setPercent(String percent) {
        setParameter("percent", percent);
    }

    public void setPlanId(String planId) {
        setParameter("insurancePlan", planId);
    }

    public void setInsuranceItem(String insuranceItem) {
        setParameter("insuranceItem", insuranceItem);
    }

    public void setProfessional(String professional) {
        setParameter("professional", professional);
    }

    public void setHospital(String hospital) {
        setParameter("hospital", hospital);
    }

    public void setOrderTime(String orderTime) {
        setParameter("orderTime", orderTime);
    }

    public void setTime(String time) {
        setParameter("time", time);
    }

    /** "distance" sorts by the distance from the place last stored by the location client. */
    public void setSort(String sort) {
        setParameter("sort", sort);
        // Coordinates come from the "user_location" preferences and are set whatever the sort is.
        // With none stored, null is passed. The activity must be attached for this lookup.
        setParameter(GPSUtils.KEY_LATITUDE, PrefUtils.getStringPreference(getActivity(), "user_location", GPSUtils.KEY_LATITUDE, null));
        setParameter(GPSUtils.KEY_LONGITUDE, PrefUtils.getStringPreference(getActivity(), "user_location", GPSUtils.KEY_LONGITUDE, null));
    }

    public void remove(String key) {
        // Drops a filter set earlier; for example, "hospital" lifts the hospital filter.
        removeParameter(key);
    }

    public void refreshData() {
        refreshDataSource();
    }

    @Override
    protected ListViewCell getCellByEntityClass(Class<? extends Entity> entityClass) {
        return new ScheduleCell(getActivity());
    }

    @Override
    protected void setupCellLayouts(EntityLayoutMappings mappings) {
        mappings.add(YGSchedule.class, R.layout.view_cell_doctor_list);
    }

    private static class ScheduleCell extends DoctorListCell {

        ScheduleCell(Context context) {
            super(context);
        }

        @Override
        public void setup(Entity item, View view, int position) {
            YGSchedule schedule = (YGSchedule) item;
            // The doctor fills the base row first. The two lines set below are written after it,
            // so they are what the row shows.
            super.setup(schedule.doctor, view, position);
            // Null when the schedule has no hospital.
            setHospitalID(schedule.hospital == null ? null : schedule.hospital.id);
            StringBuilder where = new StringBuilder();
            // Builds the hospital short name followed by the department name; either part is left
            // out when it is missing.
            if (schedule.hospital != null) {
                where.append(schedule.hospital.shortName).append(' ');
            }
            if (schedule.department != null) {
                where.append(schedule.department.name);
            }
            ((TextView) view.findViewById(R.id.tv_professional)).setText(where);
            // Starts with the date as yyyy-MM-dd, or empty without a date, followed by one word
            // per time slot.
            StringBuilder when = new StringBuilder(schedule.date == null ? "" : DateUtils.dateFormat(schedule.date, "yyyy-MM-dd"));
            int[] slotNames = {R.string.morning, R.string.afternoon, R.string.evening};
            for (int slot : schedule.time) {
                // Slots 1 to 3 index the morning, afternoon and evening strings. For example, time
                // {1, 3} appends the morning and evening texts; any other value is skipped.
                if (slot >= 1 && slot <= 3) {
                    when.append(' ').append(context.getString(slotNames[slot - 1]));
                }
            }
            ((TextView) view.findViewById(R.id.tv_special)).setText(when);
        }
    }
}
