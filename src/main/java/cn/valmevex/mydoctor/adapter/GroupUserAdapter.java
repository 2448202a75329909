/*
 * Lists group members in a ListView with letter section headers and, while selection mode is on, a
 * check icon on each row. Rows are grouped by the first character of each member's firstLetter,
 * and getView uses the SectionIndexer methods to decide where headers and dividers go. Members
 * found in oldCheckedUserList show as checked and their clicks leave newCheckedUserList alone.
 * Clicks on any other row flip the member's isChecked flag and add or remove it in
 * newCheckedUserList, then hasSelect tells the SelectListener whether anything is selected.
 */
package cn.valmevex.mydoctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.valmevex.mydoctor.R;
import cn.valmevex.mydoctor.framework.ImageLoader;
import cn.valmevex.mydoctor.model.YGWktGroupMember;

import java.util.ArrayList;
import java.util.List;

public class GroupUserAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	/**
	 * Members that count as already chosen; isOld matches against them, and they always render
	 * with the checked icon.
	 */
	private List<YGWktGroupMember> oldCheckedUserList = new ArrayList<YGWktGroupMember>();
	/**
	 * Members picked in this session by clicking rows; getCheckedList hands this same list out.
	 */
	private List<YGWktGroupMember> newCheckedUserList  = new ArrayList<YGWktGroupMember>();
	private List<YGWktGroupMember> allGroupUserList = new ArrayList<YGWktGroupMember>();
	/**
	 * Selection mode flag, set through setState; the check icons and row click listeners are only
	 * set up while it is true.
	 */
	private boolean state;
	private SelectListener selectListener;

	public GroupUserAdapter(Context context,
			List<YGWktGroupMember> oldCheckedUserList,List<YGWktGroupMember> allGroupUserList,SelectListener selectListener) {
		this.mContext = context;
		// Both lists are stored by reference, so clearData and the adapter's rendering work on the
		// caller's own list objects.
		this.oldCheckedUserList = oldCheckedUserList;
	
		this.allGroupUserList = allGroupUserList;
		this.selectListener=selectListener;
	}

	public void clearData() {
		// Clears the lists in place, which also empties any list the caller passed in through the
		// constructor or a setter.
		oldCheckedUserList.clear();
		newCheckedUserList.clear();
		allGroupUserList.clear();
	}

	public List<YGWktGroupMember> getCheckedList() {
		return newCheckedUserList;
	}

	@Override
	public int getCount() {
		return allGroupUserList.size();
	}

	@Override
	public YGWktGroupMember getItem(int position) {
		return allGroupUserList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the index just before the first row whose letter differs after the section has
	 * begun. With letters A,A,B, section 'A' gives 1. Section 'B' runs to the end of the list, so
	 * it gives -1, which is why getView also checks getCount() - 1.
	 */
	public int getLastPositionForSection(int section) {
		// Walk forward until the section has started and then ended.
		boolean beginFlag = false;
		for (int i = 0; i < allGroupUserList.size(); i++) {
			char sectionChar = allGroupUserList.get(i).firstLetter.charAt(
					0);
			// Only the first matching row switches the flag on, and the following check then looks
			// for the first row after it that no longer matches.
			if (beginFlag == false && sectionChar == section) {
				beginFlag = true;
			}

			if (beginFlag == true && sectionChar != section) {
				return i - 1;
			}
		}
		return -1;

	}

	/**
	 * Returns the first row whose letter's first character equals the section code, or -1 if no
	 * row has that letter. The list is assumed to be ordered so that each letter's rows are
	 * contiguous.
	 */
	public int getPositionForSection(int section) {
		// Iterate over the sections in the forward order.
		for (int i = 0; i < allGroupUserList.size(); i++) {
			char sectionChar = allGroupUserList.get(i).firstLetter.charAt(
					0);
			if (sectionChar == section) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * The section is the character code of the first letter, for example 'A' gives 65, and an
	 * empty or null letter gives -1.
	 */
	public int getSectionForPosition(int position) {
		int firstLetter = -1;

		String letterStr = getItem(position).firstLetter;

		if (!TextUtils.isEmpty(letterStr)) {
			firstLetter = letterStr.charAt(0);
		}

		return firstLetter;
	}

	@Override
	public Object[] getSections() {

		// No section labels are offered, so only the position and section lookups are used.
		return new Object[0];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.item_group_members,
					null);
			holder.llParent = (LinearLayout) convertView
					.findViewById(R.id.ll_parent);
			holder.ivCheckState = (ImageView) convertView
					.findViewById(R.id.iv_check_state);
			holder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvID = (TextView) convertView.findViewById(R.id.tv_cellphone_contact);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.dividerLine = convertView
					.findViewById(R.id.divider_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final YGWktGroupMember contact = getItem(position);

		// 看看记住的origin checked user和user found
		boolean oldUser = isOld(contact);

		final ImageView ivCheckState = holder.ivCheckState;

		// A missing avatar, including the literal text "null", falls back to the bundled default
		// image.
		if (TextUtils.isEmpty(contact.avatar)
				|| "null".equals(contact.avatar)) {
			ImageLoader.loadDrawableImage(R.drawable.default_avatar,
					holder.ivAvatar);
		} else {
			ImageLoader.INSTANCE.load(contact.avatar, holder.ivAvatar);
		}

		int section = getSectionForPosition(position);
		// The header letter is shown only on the first row of its section. With letters A,A,B,
		// rows 0 and 2 show titles and row 1 hides its title.
		if (position == getPositionForSection(section)) {
			holder.tvTitle.setVisibility(View.VISIBLE);
			holder.tvTitle.setText(contact.firstLetter);
		} else {
			holder.tvTitle.setVisibility(View.GONE);
		}

		/**
		 * 处理最后一个item的分隔线
		 */
		if (position == getLastPositionForSection(section)
				|| position == getCount() - 1) {

			holder.dividerLine.setVisibility(View.GONE);

		} else {
			holder.dividerLine.setVisibility(View.VISIBLE);
		}

		holder.tvName.setText(contact.nickName);
		holder.tvID.setText(contact.hxId);
		// 每个条目根据集合内的用户名来加载数据
		if (state) {

			// Old members bypass setIvCheckState, so they look checked no matter what their
			// isChecked flag holds.
			holder.ivCheckState.setVisibility(View.VISIBLE);
			if (!oldUser) {
				setIvCheckState(contact, ivCheckState);

			} else {
				ivCheckState.setImageResource(R.drawable.icon_checked);
			}

			// A new listener is attached on every bind, so it always carries the contact and icon
			// of the row's current position.
			holder.llParent.setOnClickListener(new CheckClickListener(oldUser,
					contact, ivCheckState));

		} else {
			holder.ivCheckState.setVisibility(View.GONE);

		}

		return convertView;

	}

	class ViewHolder {
		TextView tvName, tvID, tvTitle;
		ImageView ivAvatar, ivCheckState;

		View dividerLine;
		LinearLayout llParent;

	}

	public interface SelectListener {
		/**
		 * 有被选中的数据
		 */
		public void hasSelect();

		/**
		 * 木有被选中的数据
		 */
		public void noSelect();
	}

	/**
	 * Reports hasSelect when at least one member is in newCheckedUserList and noSelect otherwise,
	 * and does nothing if no listener was given.
	 */
	public void hasSelect() {
		if (newCheckedUserList != null && newCheckedUserList.size() > 0) {
			if (selectListener != null) {
				selectListener.hasSelect();
			}
		} else {
			if (selectListener != null) {
				selectListener.noSelect();
			}
		}
	}

	/**
	 * Matches by equals first, then by comparing id with each old member. This means a different
	 * object with the same id still counts as old.
	 */
	public boolean isOld(YGWktGroupMember contact) {
		boolean ret = false;
		if (oldCheckedUserList != null && oldCheckedUserList.size() > 0
				&& contact != null) {
			if (oldCheckedUserList.contains(contact)) {
				ret = true;
			} else {
				for (int i = 0; i < oldCheckedUserList.size(); i++) {
					if (oldCheckedUserList.get(i).id.equals(contact.id)) {
						ret = true;
						break;

					}

				}

			}

		}

		return ret;
	}

	/**
	 * Listview Item checkbox 选中状态的接口
	 * 
	 */
	private class CheckClickListener implements OnClickListener {

		private boolean oldUser;
		private YGWktGroupMember contact;
		private ImageView ivCheckState;

		public CheckClickListener(boolean oldUser, YGWktGroupMember contact,
				ImageView ivCheckState) {
			this.oldUser = oldUser;
			this.contact = contact;
			this.ivCheckState = ivCheckState;
		}

		@Override
		public void onClick(View v) {
			// The flag is flipped before the old-member check, so an old member's isChecked
			// changes while its icon and newCheckedUserList stay as they are.
			contact.setIsChecked(!contact.isChecked);
			if (oldUser) {
				return;

			} else {
				setIvCheckState(contact, ivCheckState);
			}
			boolean isChecked = contact.getIsChecked();
			// Unchecking removes entries with the same id, and checking adds the contact only if
			// equals finds it missing, so repeated clicks do not add duplicates.
			if (!isChecked) {
				// 先移除旧的记录
				for (int i = 0; i < newCheckedUserList.size(); i++) {
					if (newCheckedUserList.get(i).id.equals(contact.id)) {
						newCheckedUserList.remove(i);

					}
				}
			} else {
				// 避免重复的contatc的添加
				if (!newCheckedUserList.contains(contact)) {
					newCheckedUserList.add(contact);
				}

			}
			// Runs after every change to the selection, so the listener sees the count that
			// results from this click.
			hasSelect();

		}
	}

	/**
	 * Chooses the icon from the contact's own isChecked flag, which stays on the model object
	 * across scrolling and view recycling.
	 */
	public void setIvCheckState(YGWktGroupMember contact, ImageView ivCheckState) {
		// 如果该好友已经被添加为群成员,或者联系人list已经被checked,添加到了newCheck,此处显示联系人的状态
		if (contact.isChecked == true) {
			ivCheckState.setImageResource(R.drawable.icon_checked);
		} else {
			ivCheckState.setImageResource(R.drawable.icon_unchecked);
		}
	}

	public void setAllGroupUserList(List<YGWktGroupMember> allGroupUserList) {
		this.allGroupUserList = allGroupUserList;
	}

	public void setOldCheckedUserList(
			List<YGWktGroupMember> oldCheckedUserList) {
		this.oldCheckedUserList = oldCheckedUserList;
	}

	public void setState(boolean state) {
		this.state = state;
	}
}
