package cn.valmevex.mydoctor.activity;

import android.os.Bundle;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.fragment.AddInsureFragment;
import cn.valmevex.mydoctor.fragment.InsureChoiceFragment;
import cn.valmevex.mydoctor.framework.BaseActivity;

/**
 * The insurance mall: the company, price range and sort chosen in InsureChoiceFragment filter the
 * plans that AddInsureFragment lists, and a plan opens its detail.
 */
public class AddInsuranceActivity extends BaseActivity implements InsureChoiceFragment.InsureChoiceListener {

	private InsureChoiceFragment choiceFragment;
	private AddInsureFragment plansFragment;

	@Override
	protected int getLayoutID() {
		return R.layout.activity_insure_mall;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		navigationBar.setTitle(getString(R.string.insure_mall_title));
		navigationBar.showBackButton();
		if (savedInstanceState != null) {
			// The saved state brings both fragments back; only the listener needs setting again.
			choiceFragment = (InsureChoiceFragment) getSupportFragmentManager().findFragmentById(R.id.choice_container);
			plansFragment = (AddInsureFragment) getSupportFragmentManager().findFragmentById(R.id.plan_container);
			choiceFragment.setChoiceListener(this);
			return;
		}
		choiceFragment = InsureChoiceFragment.newInstance();
		choiceFragment.setChoiceListener(this);
		plansFragment = AddInsureFragment.newInstance(null);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.choice_container, choiceFragment)
				.add(R.id.plan_container, plansFragment)
				.commitAllowingStateLoss();
	}

	@Override
	public void setCompany(String companyId) {
		plansFragment.setCompanyId(companyId);
		plansFragment.refreshDataSource();
	}

	@Override
	public void setFee(String min, String max) {
		plansFragment.setPrices(min, max);
		plansFragment.refreshDataSource();
	}

	@Override
	public void setSort(String value, boolean isAscending) {
		plansFragment.setSort(value, !isAscending);
		plansFragment.refreshDataSource();
	}

	/** "Recommended" clears every filter; setSort follows and reloads. */
	@Override
	public void removeAllParams() {
		plansFragment.removeAllParams();
		choiceFragment.resetChoice();
	}
}
