/*
 * Adds editing to one hospital tab of an insurance item: a tap opens a dialog for the insured's
 * own share, a long press asks before deleting, and the add button fetches all hospitals, drops
 * those already on the item and offers the rest for multiple choice. Nothing here edits the shown
 * list itself. Edits and deletes go to InsureHospitalManager.updateHospitalListener, and new lists
 * arrive through update. Chosen hospitals reach EditHospitalPercentActivity through its static
 * field, which must be set before that activity starts.
 */
package cn.valmevex.mydoctor.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.activity.EditHospitalPercentActivity;
import cn.valmevex.mydoctor.activity.InsureHospitalManager;
import cn.valmevex.mydoctor.adapter.InsureHospitalSortAdapter;
import cn.valmevex.mydoctor.framework.GETTRequest;
import cn.valmevex.mydoctor.framework.HTTPRequestParams;
import cn.valmevex.mydoctor.framework.HTTPResponseListener;
import cn.valmevex.mydoctor.model.YGHospital;
import cn.valmevex.mydoctor.model.YGInsuranceItemHospital;
import cn.valmevex.mydoctor.utils.PinyinComparator;
import cn.valmevex.mydoctor.utils.StringsUtils;
import cn.valmevex.mydoctor.utils.ToastUtils;
import cn.valmevex.mydoctor.view.widget.DialogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One tab of InsureHospitalManager. A tap on a hospital sets the insured's own share there, a long
 * press deletes it, and the add button picks more hospitals (those not yet on the item) whose
 * shares EditHospitalPercentActivity then takes. Every change goes through
 * InsureHospitalManager.updateHospitalListener.
 */
public class InsureHospitalFragment extends InsureMoreHospitalFragment {

	/**
	 * Id of the insurance item, sent to EditHospitalPercentActivity as the "id" extra when
	 * hospitals are added.
	 */
	private String itemId;
	/** All hospitals of the item, both tabs. */
	private List<YGInsuranceItemHospital> fullHospitals = new ArrayList<YGInsuranceItemHospital>();

	/**
	 * Sets the fields directly. hospitals is what this tab shows; fullHospitals is only read to
	 * leave out hospitals already on the item when adding.
	 */
	public static InsureHospitalFragment newInstance(List<YGInsuranceItemHospital> hospitals, boolean isFull,
			String itemId, List<YGInsuranceItemHospital> fullHospitals) {
		InsureHospitalFragment fragment = new InsureHospitalFragment();
		fragment.hospitals = hospitals;
		fragment.isFull = isFull;
		fragment.itemId = itemId;
		fragment.fullHospitals = fullHospitals;
		return fragment;
	}

	@Override
	protected void viewDidLoad() {
		// Runs first because the base class creates listView and its adapter, which the listeners
		// below attach to.
		super.viewDidLoad();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				editPercent(hospitals.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final YGInsuranceItemHospital itemHospital = hospitals.get(position);
				// The message names the hospital, or leaves the name blank when the row has none;
				// deletion happens only on the confirm choice.
				DialogFactory.showNormalDialog(getActivity(), null,
						getString(R.string.insure_delete_hospital, itemHospital.hospital == null ? "" : itemHospital.hospital.name),
						true, new DialogFactory.OnWhichListener() {
							@Override
							public void onConfirmClick(int which) {
								if (which == CHOOSE_SUBMIT) {
									InsureHospitalManager.updateHospitalListener.deleteItemHospital(itemHospital);
								}
							}
						});
				// Returning true consumes the long press, so the item click that edits the share
				// does not also fire.
				return true;
			}
		});
		// Made visible here; the read-only base tab never touches this button.
		View add = findViewById(R.id.add_hospital_btn);
		add.setVisibility(View.VISIBLE);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseHospitals();
			}
		});
	}

	public void update(List<YGInsuranceItemHospital> hospitals, List<YGInsuranceItemHospital> fullHospitals) {
		// fullHospitals only feeds the exclusion in chooseHospitals, while update(hospitals) swaps
		// the shown list and redraws it.
		this.fullHospitals = fullHospitals;
		update(hospitals);
	}

	/** Asks for the insured's own share in percent (0 to 100); 0 moves the hospital to the full tab. */
	private void editPercent(final YGInsuranceItemHospital itemHospital) {
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Shows the self share, which is the complement of the stored paid fraction: percent 0.8
		// gives round(0.2 * 100) = 20.
		input.setText(String.valueOf(Math.round((1 - itemHospital.percent) * 100)));
		new AlertDialog.Builder(getActivity())
				.setTitle(itemHospital.hospital == null ? null : itemHospital.hospital.name)
				.setMessage(R.string.insure_pay_self_hint)
				.setView(input)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString().trim();
						// Empty text or more than three digits becomes -1 and is rejected, so
						// parseInt never sees a number large enough to overflow; "100" passes and
						// "1000" does not.
						int self = TextUtils.isEmpty(text) || text.length() > 3 ? -1 : Integer.parseInt(text);
						if (self < 0 || self > 100) {
							ToastUtils.showWarning(getActivity(), getString(R.string.insure_pay_self_hint));
							return;
						}
						// A fresh object carrying only id, hospital and percent is sent, so the
						// shown row stays as it was until update brings new lists.
						YGInsuranceItemHospital changed = new YGInsuranceItemHospital();
						changed.id = itemHospital.id;
						changed.hospital = itemHospital.hospital;
						// Converts back to the paid fraction: entering 30 gives (100 - 30) / 100 =
						// 0.7, and entering 0 gives 1.0.
						changed.percent = (100 - self) / 100f;
						InsureHospitalManager.updateHospitalListener.updateItemHospital(changed);
					}
				}).show();
	}

	/** Lists the hospitals not yet on the item, by first letter, for a multiple choice. */
	private void chooseHospitals() {
		new GETTRequest("/hospitals/", new HTTPRequestParams(), new HTTPResponseListener<List<YGHospital>>() {
			@Override
			public void onSuccess(List<YGHospital> results) {
				// The request may finish after the fragment has left its activity; in that case
				// nothing is shown.
				if (results == null || getActivity() == null) {
					return;
				}
				// Collects the ids of hospitals already on the item from both tabs, so no hospital
				// is offered twice.
				Set<String> taken = new HashSet<String>();
				for (YGInsuranceItemHospital itemHospital : fullHospitals) {
					if (itemHospital.hospital != null) {
						taken.add(itemHospital.hospital.id);
					}
				}
				List<YGHospital> choices = new ArrayList<YGHospital>();
				for (YGHospital hospital : results) {
					if (!taken.contains(hospital.id)) {
						String letter = StringsUtils.getPinYinFirstLetter(hospital.name);
						// Only an upper-case letter from A to Z is kept. Anything else, including
						// an empty result, groups the hospital under "#" for the sorted list.
						hospital.firstLetter = !TextUtils.isEmpty(letter) && letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z' ? letter : "#";
						choices.add(hospital);
					}
				}
				Collections.sort(choices, new PinyinComparator());
				final InsureHospitalSortAdapter sortAdapter = new InsureHospitalSortAdapter(getActivity(), choices);
				DialogFactory.showCommonListDialog(getActivity(), getString(R.string.insure_add_hospital),
						getString(R.string.cancel), getString(R.string.confirm), sortAdapter, new DialogFactory.OnWhichListener() {
							@Override
							public void onConfirmClick(int which) {
								List<YGHospital> selected = sortAdapter.getSelectedHospitals();
								// Cancel or an empty selection ends here with nothing changed.
								if (which != CHOOSE_SUBMIT || selected.isEmpty()) {
									return;
								}
								for (YGHospital hospital : selected) {
									// The tab sets the starting share: "1" on the full tab and
									// none on the other, for EditHospitalPercentActivity to fill
									// in.
									hospital.percent = isFull ? "1" : null;
								}
								// Handed over through a static field rather than the intent, so it
								// must be assigned before startActivity.
								EditHospitalPercentActivity.mStaticHopsitals = selected;
								Intent intent = new Intent(getActivity(), EditHospitalPercentActivity.class);
								intent.putExtra("id", itemId);
								startActivity(intent);
							}
						});
			}
		});
	}
}
