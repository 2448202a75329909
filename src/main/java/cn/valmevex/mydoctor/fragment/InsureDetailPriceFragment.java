package cn.valmevex.mydoctor.fragment;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.model.YGInsurancePlan;

import java.util.ArrayList;
import java.util.List;

/**
 * The cover tab of a plan's detail: its yearly premium, or that it is no longer sold.
 */
public class InsureDetailPriceFragment extends InsureDetailResponseFragment {

	public static InsureDetailPriceFragment newInstance(YGInsurancePlan plan) {
		InsureDetailPriceFragment fragment = new InsureDetailPriceFragment();
		fragment.plan = plan;
		return fragment;
	}

	@Override
	protected void loadRows() {
		List<String[]> list = new ArrayList<String[]>();
		list.add(new String[]{getString(R.string.insure_price),
				plan.stopSaling ? getString(R.string.stop_saling) : plan.getPriceStr(getActivity())});
		setRows(list);
	}
}
