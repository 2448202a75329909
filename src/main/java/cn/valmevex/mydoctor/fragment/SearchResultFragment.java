/*
 * Shows search hits as rows added one by one to a LinearLayout instead of a list view, using the
 * same cells as the list screens. The search type picks the cell, its layout and a tag number,
 * which is recorded in the application before the cell's own click handling. Subclasses pass
 * another layout, which must also hold ll_rows, and call showRows with their own limit.
 */
package cn.valmevex.mydoctor.fragment;

import android.view.View;
import android.widget.LinearLayout;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.application.ValmevexApplication;
import cn.valmevex.mydoctor.cell.DoctorListCell;
import cn.valmevex.mydoctor.cell.HospitalCell;
import cn.valmevex.mydoctor.cell.ProfessionalCell;
import cn.valmevex.mydoctor.framework.BaseFragment;
import cn.valmevex.mydoctor.framework.Entity;
import cn.valmevex.mydoctor.framework.ListViewCell;

import java.util.List;

/**
 * The first rows of one kind of search result ("hospital", "doctor" or "professional"); a tap
 * opens the row and marks the booking as coming from search.
 */
public class SearchResultFragment extends BaseFragment {

    /**
     * insertData shows at most this many rows, so a list of five shows its first three.
     */
    private static final int SHOWN_ROWS = 3;

    protected String searchType;
    private LinearLayout rows;

    public SearchResultFragment() {
        this(R.layout.fragment_search_result);
    }

    protected SearchResultFragment(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void viewDidLoad() {
        rows = (LinearLayout) findViewById(R.id.ll_rows);
    }

    public void setParamSearchType(String searchType) {
        this.searchType = searchType;
    }

    /**
     * Needs viewDidLoad to have run, since rows is set there, and needs the search type set
     * beforehand.
     */
    public void insertData(List<? extends Entity> list) {
        showRows(list, SHOWN_ROWS);
    }

    public void clearData() {
        rows.removeAllViews();
    }

    protected void showRows(List<? extends Entity> list, int max) {
        // Cleared first, so each call replaces the rows rather than appending to them.
        rows.removeAllViews();
        for (int i = 0; i < list.size() && i < max; i++) {
            final ListViewCell cell;
            final int scheduleTag;
            int layout = R.layout.view_cell_named;
            if ("hospital".equals(searchType)) {
                cell = new HospitalCell(mActivity);
                scheduleTag = 11;
            } else if ("doctor".equals(searchType)) {
                cell = new DoctorListCell(mActivity);
                layout = R.layout.view_cell_doctor_list;
                scheduleTag = 10;
            } else {
                cell = new ProfessionalCell(mActivity);
                scheduleTag = 12;
            }
            View row = inflater.inflate(layout, rows, false);
            cell.setup(list.get(i), row, i);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is recorded before the cell handles the click.
                    ValmevexApplication.getApplication().addScheduleTag(scheduleTag);
                    cell.onItemClick();
                }
            });
            rows.addView(row);
        }
    }
}
