/*
 * Backs a two-group expandable list with two ArrayLists of Contact that the caller passes in:
 * group 0 reads the redeemed list and any other group position reads the open list, so counts and
 * children follow whatever those lists hold when the list asks. Group rows show a bold fixed
 * title; child rows show name and email with the close button hidden, found through ViewHolder's
 * tag cache. Ids are plain positions, declared unstable, and no child can be selected.
 */
package com.alterel.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.alterel.R;
import com.alterel.data.Contact;

import java.util.ArrayList;

/**
 * Two groups for ActivityTeammates: redeemed invites (0) and open invites (1), one row per Contact.
 */
public class TeammateListAdaper extends BaseExpandableListAdapter {
	public static final int REDEEMED_GROUP = 0;
	public static final int OPEN_GROUP = 1;

	public static final String REDEEMED_GROUP_NAME = "Redeemed Invites";
	public static final String OPEN_GROUP_NAME = "Open Invites";

	private final LayoutInflater mInflater;
	private ArrayList<Contact> mRedeemedList;
	private ArrayList<Contact> mOpenList;

	public TeammateListAdaper(Context context, ArrayList<Contact> redeemedList, ArrayList<Contact> openList) {
		mInflater = LayoutInflater.from(context);
		mRedeemedList = redeemedList;
		mOpenList = openList;
	}

	/**
	 * Only 0 picks the redeemed list; every other value, not just 1, falls to the open list.
	 */
	private ArrayList<Contact> getList(int groupPosition) {
		return (groupPosition == REDEEMED_GROUP) ? mRedeemedList : mOpenList;
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getList(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (groupPosition == REDEEMED_GROUP) ? REDEEMED_GROUP_NAME : OPEN_GROUP_NAME;
	}

	@Override
	public Contact getChild(int groupPosition, int childPosition) {
		return getList(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Child ids restart at 0 in each group, so the same id appears in both and cannot be
		// declared stable.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; the header text view is found by id on each bind rather
			// than cached.
			convertView = mInflater.inflate(R.layout.list_group, null);
		}
		TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
		lblListHeader.setTypeface(null, Typeface.BOLD);
		lblListHeader.setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_subtext, null);
		}
		// A recycled child row keeps ViewHolder's SparseArray as its tag, so later binds skip
		// findViewById.
		TextView txtListItem = ViewHolder.get(convertView, R.id.lblListItem);
		TextView txtListItemSubText = ViewHolder.get(convertView, R.id.lblListItemSubText);
		View closeButton = ViewHolder.get(convertView, R.id.closeButton);
		closeButton.setVisibility(View.GONE);

		// The name goes on top and the email below. A contact without a name shows its email on
		// top; the placeholder rows have a name and an empty email.
		Contact contact = getChild(groupPosition, childPosition);
		String name = contact.getName();
		String email = contact.getEmail();
		// For example, name "Ann" with an empty email shows "Ann" on top and hides the subtext; a
		// null name with email "x" shows "x" on top and hides the subtext too, since hasName is
		// false.
		boolean hasName = (name != null && name.length() > 0);
		boolean hasEmail = (email != null && email.length() > 0);
		txtListItem.setText(hasName ? name : email);
		txtListItemSubText.setText(hasName ? email : "");
		// Whenever one of the two is missing the subtext is hidden, so no blank second line shows
		// under the top text.
		txtListItemSubText.setVisibility((hasName && hasEmail) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
