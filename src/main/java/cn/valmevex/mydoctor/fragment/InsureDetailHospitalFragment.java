/*
 * Fills the hospitals tab by requesting "/insurancePlans" for the plan's id. Each returned
 * hospital becomes a row of its name and the share the plan pays there. The rows go to the
 * parent's setRows, which refreshes the list.
 */
package cn.valmevex.mydoctor.fragment;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGInsurancePlan;
import cn.valmevex.mydoctor.model.YGInsurancePlanHospital;

import java.util.ArrayList;
import java.util.List;

/**
 * The hospitals tab of a plan's detail: each hospital that accepts the plan, with the share the
 * plan pays there.
 */
public class InsureDetailHospitalFragment extends InsureDetailResponseFragment {

	public static InsureDetailHospitalFragment newInstance(YGInsurancePlan plan) {
		InsureDetailHospitalFragment fragment = new InsureDetailHospitalFragment();
		fragment.plan = plan;
		return fragment;
	}

	@Override
	protected void loadRows() {
		HTTPRequestParams params = new HTTPRequestParams();
		// The plan's id is the only filter sent with the request.
		params.addParameter("plan", plan.id);
		new GETTRequest("/insurancePlans", params, new HTTPResponseListener<List<YGInsurancePlanHospital>>() {
			@Override
			public void onSuccess(List<YGInsurancePlanHospital> results) {
				// A detached fragment has no activity, and getString below would fail, so late
				// responses are dropped.
				if (results == null || getActivity() == null) {
					return;
				}
				List<String[]> list = new ArrayList<String[]>();
				for (YGInsurancePlanHospital planHospital : results) {
					// Entries without a hospital are skipped, not shown as blank rows.
					if (planHospital.hospital != null) {
						// A share of exactly 1 shows the full-cover text; otherwise it is shown as
						// a rounded percentage, for example 0.855 gives 86.
						list.add(new String[]{planHospital.hospital.name, planHospital.percent == 1
								? getString(R.string.residues_full)
								: getString(R.string.insure_percent_covered, Math.round(planHospital.percent * 100))});
					}
				}
				setRows(list);
			}
		});
	}
}
