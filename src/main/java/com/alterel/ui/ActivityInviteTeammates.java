/*
 * Builds an invitation screen as an expandable list with two groups: group 0 holds a multiline
 * message field, and group 1 holds an email entry field, then one row per teammate in
 * mTeammateList, then a send button. Teammates come either from typed addresses that match
 * Patterns.EMAIL_ADDRESS or from the contacts picker, and both paths go through onContactReceived.
 * Sending starts RestIntentService with the zoneplay id, the teammate list and the custom message,
 * and shows a progress dialog. A "com.alterel.gotInvitations" broadcast, received only between
 * onResume and onPause, dismisses that dialog and either finishes with RESULT_OK or shows a toast
 * for the code. In group 1, child position p maps to list index p-1.
 */
package com.alterel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.R;
import com.alterel.data.Contact;
import com.alterel.data.AlteRel;
import com.alterel.data.Teammate;
import com.alterel.rest.RestIntentService;
import com.alterel.utility.CustomIndeterminate;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class ActivityInviteTeammates extends SbActivity implements
    View.OnClickListener {

  // Code to identify the contact picker intent on result
  public static final int CONTACT_PICKER_RESULT = 1;

  // class constants for context menu actions
  public static final int CONTEXT_MENU_EDIT = 0;
  /**
   * CONTEXT_MENU_DELETE is the only menu id that onContextItemSelected acts on.
   */
  public static final int CONTEXT_MENU_DELETE = 1;

  // member variables for grouped expandable list view
  private ExpandableListView mTeammateListView;
  private InviteTeammateListAdapter mTeammateListAdapter;
  
  /**
   * Read from the "zoneplay_id" extra (0 when absent) and sent to the service as "iZonePlayId".
   */
  private int mZonePlayId;
  /**
   * Holds teammates in display order; index i is shown as child i+1 of the teammates group, after
   * the email entry row.
   */
  private ArrayList<Teammate> mTeammateList;
  /**
   * Non-null only while an invitation request is waiting for its broadcast.
   */
  private CustomIndeterminate progressDialog;
  /**
   * Stays null until the message field is first edited, and is sent as-is.
   */
  private String mCustomMessage;
  private RelativeLayout mHowItWorksOverlay;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    mZonePlayId = intent.getIntExtra("zoneplay_id", 0);
    
    this.setContentView(R.layout.activity_invite_teammates);
    
    final String zoneName = intent.getStringExtra("zone_name");
    final TextView bannerTitle = (TextView) this.findViewById(R.id.banner_title);
    mHowItWorksOverlay = (RelativeLayout) findViewById(R.id.how_it_works_overlay);
    
    // The overlay is shown before the list is built, and only while
    // AlteRel.show_add_teammates_overlay is true.
    if (AlteRel.show_add_teammates_overlay) showTutorialOverlay();
    
    bannerTitle.setText(zoneName);
    // Clears the banner's background so only the zone name text shows.
    bannerTitle.setBackgroundDrawable(null);
    

    mTeammateListView = (ExpandableListView) findViewById(R.id.invite_teammates_list);
    mTeammateListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

      @Override
      public boolean onGroupClick(ExpandableListView parent, View v,
          int groupPosition, long id) {

        return true; // return true to disable collapsing the group
      }
    });

    // initialize data sources for grouped expandable list view
    mTeammateList = new ArrayList<Teammate>();
    // The adapter reads mTeammateList directly, so the list must exist before the adapter is set.
    mTeammateListAdapter = new InviteTeammateListAdapter(this);
    mTeammateListView.setAdapter(mTeammateListAdapter);

    // expand the list by default
    mTeammateListView.expandGroup(InviteTeammateListAdapter.INVITE_MESSAGE_GROUP);
    // Because group clicks are consumed above, both groups stay expanded after this.
    mTeammateListView.expandGroup(InviteTeammateListAdapter.INVITE_TEAMMATES_GROUP);

    // register for context menu
    registerForContextMenu(mTeammateListView);
  }

  /**
   * The tag is the list index that getChildView stored (childPosition - 1). intValue() forces
   * remove(int) by index; passing the Integer would call remove(Object) instead, which looks for
   * an equal element.
   */
  public void onDeleteListener(View view) {
    Integer pos = (Integer) view.getTag();
    mTeammateList.remove(pos.intValue());
    mTeammateListAdapter.notifyDataSetChanged();
  }

  /**
   * The add_contact_button view validates and adds the typed address; any other view opens the
   * system contact picker, whose result arrives in onActivityResult.
   */
  public void onClickListener(View view) {
    if (view.getId() == R.id.add_contact_button) {
      addTeammateToList();
    } else {
      Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
          ContactsContract.Contacts.CONTENT_URI);
      startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }
  }

  private void startIndeterminateProgress() {
    progressDialog = CustomIndeterminate.show(this);
  }
  
  /**
   * Resetting to null means a second call, or a call with no request pending, does nothing.
   */
  private void cancelIndeterminateProgressIfRunning() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK is handled; a cancelled pick does nothing.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
      case CONTACT_PICKER_RESULT:
        try {
          onContactReceived(getContact(data));
        } catch (EmptyEmailException e) {
          onContactError();
        }
        break;
      // Any other request code is treated as a contact error.
      default:
        onContactError();
        break;
      }
    }
  }

  /**
   * Uses the last path segment of the picked contact URI as the contact id and queries the Email
   * table for that id. It takes the first row's display name and address. If there is no row or
   * the address is empty, it throws EmptyEmailException, and the finally block closes the cursor
   * on both paths. The returned name may be null.
   */
  protected Contact getContact(Intent data) throws EmptyEmailException {
    Cursor cursor = null;
    String email = null;
    String name = null;

    try {

      Uri result = data.getData();

      String id = result.getLastPathSegment();
      cursor = getContentResolver().query(Email.CONTENT_URI,
          new String[] { Email.DISPLAY_NAME, Email.DATA },
          Email.CONTACT_ID + " = ?", new String[] { id }, null);

      int emailIdx = cursor.getColumnIndex(Email.DATA);
      int nameIdx = cursor.getColumnIndex(Email.DISPLAY_NAME);

      // take the first row, if any
      if (cursor.moveToFirst()) {
        name = cursor.getString(nameIdx);
        email = cursor.getString(emailIdx);
      }

      // A contact without rows leaves email null, so it fails here the same way as a blank
      // address.
      if (email == null || email.length() == 0) {
        throw new EmptyEmailException();
      }
    } finally {
      if (null != cursor) {
        cursor.close();
      }
    }
    return new Contact(email, name);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    if (v.getId() == R.id.invite_teammates_list) {

      ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

      int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
      int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
      // The row type decides the menu: input rows and the button get only the default menu, while
      // teammate rows offer Delete.
      int childType = mTeammateListAdapter.getChildType(groupPosition, childPosition);

      switch (childType) {
      case InviteTeammateListAdapter.CHILD_LIST_EDITTEXT_MULTILINE:
      case InviteTeammateListAdapter.CHILD_LIST_EDITTEXT_CONTACT:
      case InviteTeammateListAdapter.CHILD_LIST_BUTTON:
        super.onCreateContextMenu(menu, v, menuInfo);
        break;
      case InviteTeammateListAdapter.CHILD_LIST_ITEM: {
        // Position 0 is the entry row, so only positions of 1 or more map to list index
        // childPosition-1.
        if(childPosition > 0) {
          final Teammate teammate = mTeammateList.get(childPosition-1);
          menu.setHeaderTitle(teammate.getEmail());
          menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 1, "Delete");
        }
        break;
      }

      // Rows with a name use the name as the menu header; rows without one use the email.
      case InviteTeammateListAdapter.CHILD_LIST_ITEM_SUBTEXT: {
        if(childPosition > 0) {
          final Teammate teammate = mTeammateList.get(childPosition-1);
          menu.setHeaderTitle(teammate.getName());
          menu.add(Menu.NONE, CONTEXT_MENU_DELETE, 1, "Delete");
        }
        break;
      }
      default: 
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
    // Uses the same p-1 mapping as onCreateContextMenu. The method reports every selected item as
    // handled, including ids other than delete.
    int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

    switch (item.getItemId()) {
    case CONTEXT_MENU_DELETE: {
      if (childPosition > 0) {
        mTeammateList.remove(childPosition-1);
        mTeammateListAdapter.notifyDataSetChanged();
      }
      break;
    }
    }
    return handled;
  }
  
  @Override
  public void onPause() {
    super.onPause();
    
    // Paired with the registration in onResume, so the receiver is registered only while the
    // activity is in the foreground.
    unregisterReceiver(mInvitationsReceiver);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    IntentFilter filter = new IntentFilter("com.alterel.gotInvitations");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered in each onResume so that every onPause has a matching unregisterReceiver call.
    registerReceiver(mInvitationsReceiver, filter);
  }
  
  @Override
  public void onBackPressed() {
    Intent intent = new Intent();
    intent.putExtra("shouldAutoLaunchAIT", false);
    // Back returns the same RESULT_OK result as a successful send, with shouldAutoLaunchAIT set to
    // false.
    setResult(RESULT_OK, intent);
    super.onBackPressed();
  }

  /**
   * Called when the user presses one of buttons on the teammate invite screen
   * 
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    // Only the send button is handled; it reaches this listener through getChildView.
    case R.id.btnListButton:
      // An empty list shows a toast and sends no request.
      if (mTeammateList.size() == 0) {
        Toast.makeText(this, "No contacts have been added!", Toast.LENGTH_LONG)
            .show();
      } else {
        Intent invitationIntent = new Intent("com.alterel.postInvitation", null, this, RestIntentService.class);
        invitationIntent.putExtra("iZonePlayId", mZonePlayId);
        // The teammates travel as a parcelable list, so Teammate must be Parcelable for this call
        // to compile.
        invitationIntent.putParcelableArrayListExtra("emails", 
                                                     mTeammateList);
        invitationIntent.putExtra("personalMessage", mCustomMessage);
        
        // The dialog is shown before the service starts, so the broadcast receiver always has a
        // dialog to dismiss.
        startIndeterminateProgress();
        startService(invitationIntent);
        
        //User now holds off in InviteTeammates until they receive a response
      }
      break;
    default:
      break;
    }
  }

  /**
   * Appends to the end of the list, so the new row appears just above the send button.
   */
  public void onContactReceived(Contact contact) {
    mTeammateList.add(new Teammate(contact.getEmail(), contact.getName()));
    mTeammateListAdapter.notifyDataSetChanged();
  }

  public void onContactError() {
    Toast.makeText(
        this,
        "Sorry! We encountered an error while retrieving contact information.",
        Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the two fixed groups and mTeammateList onto expandable-list positions. Group 1 has size+2
   * children: the entry field at position 0, teammates at positions 1 through size, and the button
   * at size+1.
   */
  protected class InviteTeammateListAdapter extends BaseExpandableListAdapter {

    // member variables
    private Context mContext;
    private final LayoutInflater mInflater;

    public InviteTeammateListAdapter(Context context) {
      mContext = context;
      mInflater = (LayoutInflater) mContext
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // class constants for expandable list views
    public static final int INVITE_MESSAGE_GROUP = 0;
    public static final int INVITE_TEAMMATES_GROUP = 1;

    /**
     * Child types are 0 through 4, matching getChildTypeCount of 5, as the list view requires
     * types to be in 0..count-1 for view recycling.
     */
    public static final int CHILD_LIST_EDITTEXT_MULTILINE = 0;
    public static final int CHILD_LIST_EDITTEXT_CONTACT = 1;
    public static final int CHILD_LIST_BUTTON = 2;
    public static final int CHILD_LIST_ITEM = 3;
    public static final int CHILD_LIST_ITEM_SUBTEXT = 4;

    // size of the different types of lists
    public static final int NUM_CHILD_LIST_TYPES = 5;
    public static final int NUM_INVITE_CONTROL_GROUPS = 2;

    public static final String INVITE_MESSAGE_GROUP_NAME = "Customize Your Invite";
    public static final String INVITE_TEAMMATES_GROUP_NAME = "Add Your Teammate Emails";
    public static final String INVITE_SEND_INVITATIONS_BUTTON_TEXT = "Send Invitations";

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      Object result = null;

      assert(groupPosition < NUM_INVITE_CONTROL_GROUPS);
      switch (groupPosition) {
      case INVITE_MESSAGE_GROUP:
        break;
      case INVITE_TEAMMATES_GROUP:
        final int lastChildTypePosition = mTeammateList.size() + 1;
        // only return non-null for child indices that are teammate list items
        if ((childPosition != 0) && (childPosition != lastChildTypePosition)) {
          result = mTeammateList.get(childPosition - 1);
        }
        break;
      default:
        break;
      }
      return result;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      // Ids are just positions; hasStableIds returns false, so the list does not rely on them
      // across changes.
      return childPosition;
    }

    @Override
    public int getChildTypeCount() {
      return NUM_CHILD_LIST_TYPES;
    }

    /**
     * Example with two teammates, so lastChildTypePosition is 3: (1,0) is CONTACT, (1,3) is
     * BUTTON, (1,1) whose name is non-empty is ITEM_SUBTEXT, and one with a null or empty name is
     * ITEM. Any position not matched falls back to ITEM.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
      int result = -1;
      final int lastChildTypePosition = mTeammateList.size() + 1;

      if ((groupPosition == INVITE_MESSAGE_GROUP) && (childPosition == 0)) {
        result = CHILD_LIST_EDITTEXT_MULTILINE;
      } else if ((groupPosition == INVITE_TEAMMATES_GROUP)
          && (childPosition == 0)) {
        result = CHILD_LIST_EDITTEXT_CONTACT;
      } else if ((groupPosition == INVITE_TEAMMATES_GROUP)
          && (childPosition == (lastChildTypePosition))) {
        result = CHILD_LIST_BUTTON;
      } else if ((groupPosition == INVITE_TEAMMATES_GROUP)
          && (childPosition > 0) && (childPosition < (lastChildTypePosition))) {
        
        final Teammate teammate = mTeammateList.get(childPosition-1);
        final String name = teammate.getName();
        final boolean hasName = (
          (name != null) &&
          (!name.isEmpty())
        );
        if (hasName) {
          result = CHILD_LIST_ITEM_SUBTEXT;
        }
        else {
          result = CHILD_LIST_ITEM;
        }
      } else {
        result = CHILD_LIST_ITEM;
      }

      return result;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent) {

      // what type of list item are we rendering
      int itemType = getChildType(groupPosition, childPosition);

      // A new view is inflated only when none is recycled; recycled views come from the same type,
      // because getChildType and getChildTypeCount are consistent.
      if (convertView == null) {
        switch (itemType) {
        case CHILD_LIST_EDITTEXT_MULTILINE:
          convertView = mInflater.inflate(R.layout.list_edittext_multiline,
              null);
          break;

        case CHILD_LIST_EDITTEXT_CONTACT:
          convertView = mInflater.inflate(R.layout.list_edittext_contact, null);
          break;

        case CHILD_LIST_BUTTON:
          convertView = mInflater.inflate(R.layout.list_button, null);
          break;

        case CHILD_LIST_ITEM:
          convertView = mInflater.inflate(R.layout.list_item, null);
          break;
        case CHILD_LIST_ITEM_SUBTEXT:
          convertView = mInflater.inflate(R.layout.list_item_subtext, null);
          break;
        }
      }

      switch (itemType) {
      case CHILD_LIST_EDITTEXT_MULTILINE:
        EditText etInviteMessage = (EditText) ViewHolder.get(convertView,
            R.id.editTextMultilineInput);
        // Each edit is copied into mCustomMessage, which onClick sends with the invitations.
        etInviteMessage.addTextChangedListener(mCustomMessageListener);
        break;
      case CHILD_LIST_EDITTEXT_CONTACT:
        EditText etTeammateEmail = (EditText) ViewHolder.get(convertView,
            R.id.editTextContactInput);
        // Pressing Enter in this field adds the typed address via mTeammateEmailKeyListener.
        etTeammateEmail.setOnKeyListener(mTeammateEmailKeyListener);
        break;

      case CHILD_LIST_BUTTON:
        Button btnListButton = (Button) ViewHolder.get(convertView,
            R.id.btnListButton);
        btnListButton.setText(INVITE_SEND_INVITATIONS_BUTTON_TEXT);
        // use the ActivityInviteTeammates as the click listener for the button
        // click
        btnListButton.setOnClickListener(ActivityInviteTeammates.this);
        break;

      case CHILD_LIST_ITEM:
        // Child p shows list entry p-1.
        final Teammate teammate = mTeammateList.get(childPosition-1);
        final TextView txtListChild = (TextView) ViewHolder.get(
            convertView, R.id.lblListItem);
        
        final ImageView closeButton = (ImageView) ViewHolder.get(
            convertView, R.id.closeButton);
        txtListChild.setText(teammate.getEmail());
        closeButton.setVisibility(View.VISIBLE);
        // The close button's tag carries the list index that onDeleteListener removes.
        closeButton.setTag((Integer)(childPosition - 1));
        break;
      case CHILD_LIST_ITEM_SUBTEXT:
        
        final Teammate teammateSub = mTeammateList.get(childPosition-1);
        final TextView txtListItem = (TextView) ViewHolder.get(
            convertView, R.id.lblListItem);
        final TextView txtListItemSubText = (TextView) ViewHolder.get(
                convertView, R.id.lblListItemSubText);
        final ImageView closeButtonSub = (ImageView) ViewHolder.get(
            convertView, R.id.closeButton);
        
        // Show the name in the top field and the email in the bottom field
        txtListItem.setText(teammateSub.getName());      
        txtListItemSubText.setText(teammateSub.getEmail());
        closeButtonSub.setVisibility(View.VISIBLE);
        // The tag uses the same list index as the plain row, so both row types delete the same
        // way.
        closeButtonSub.setTag((Integer)(childPosition - 1));
        break;
      }

      return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      // Sizes are 1 for the message group and teammates+2 for the teammates group; any other group
      // has 0 children.
      int result = 0;
      switch (groupPosition) {
      case INVITE_MESSAGE_GROUP:
        result = 1;

        break;

      case INVITE_TEAMMATES_GROUP:
        int itemCount = mTeammateList.size();
        result = (itemCount + 2); // 2 extra items are the edit text and button

        break;

      default:
        break;
      }
      return result;
    }

    @Override
    public Object getGroup(int groupPosition) {
      assert(groupPosition < NUM_INVITE_CONTROL_GROUPS);
      // Any position other than INVITE_MESSAGE_GROUP is labelled as the teammates group.
      return (groupPosition == INVITE_MESSAGE_GROUP) ? INVITE_MESSAGE_GROUP_NAME
          : INVITE_TEAMMATES_GROUP_NAME;
    }

    @Override
    public int getGroupCount() {
      return NUM_INVITE_CONTROL_GROUPS;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {

      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.list_group, null);
      }

      TextView lblListHeader = (TextView) convertView
          .findViewById(R.id.lblListHeader);
      // Sets bold on every bind, because group views can be recycled.
      lblListHeader.setTypeface(null, Typeface.BOLD);
      lblListHeader.setText((String) this.getGroup(groupPosition));

      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      boolean result = true;
      switch (groupPosition) {
      case INVITE_MESSAGE_GROUP:
        result = false;
        break;

      case INVITE_TEAMMATES_GROUP:
        int itemCount = mTeammateList.size();
        if ((childPosition <= 0) || (childPosition >= (itemCount + 1))) {
          result = false;
        }
        break;

      default:
        break;
      }

      return result;
    }
  }

  // custom message textwatcher
  protected TextWatcher mCustomMessageListener = new TextWatcher() {

    @Override
    public void afterTextChanged(Editable arg0) {
      // Stores the full text after every change, so the last edit wins.
      mCustomMessage = arg0.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };

  /**
   * Acts only on an Enter key-down without Shift. It consumes the key only when the address was
   * added, so a rejected Enter passes on to the field.
   */
  protected View.OnKeyListener mTeammateEmailKeyListener = new View.OnKeyListener() {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
      boolean result = false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_ENTER:
          // consume the event if the addTeammateToList function returns true
          if ((!event.isShiftPressed()) && (addTeammateToList())) {
            result = true;
          }
        }
      }
      return result;
    }
  };

  // add the teammate to the list of individuals who will receive invitations to
  // this zoneplay
  private boolean addTeammateToList() {
    // Reads the entry field by id from the activity's view tree. A valid address clears the field
    // and adds a teammate with a null name, which renders as a plain CHILD_LIST_ITEM row. An
    // invalid one keeps the text and shows a toast.
    boolean result = false;
    
    EditText etTeammateEmail = (EditText) findViewById(R.id.editTextContactInput);
    String teammateEmail = etTeammateEmail.getText().toString();
    Matcher emailMatcher = Patterns.EMAIL_ADDRESS.matcher(teammateEmail);
    if (emailMatcher.matches()) {
      etTeammateEmail.setText("");
      Contact teammateContact = new Contact(teammateEmail, null);
      onContactReceived(teammateContact);
      result = true;
    } else {
      Toast.makeText(
                this,
                "Sorry! That doesn't seem to be a valid email address. Please double check and try again.",
                Toast.LENGTH_LONG).show();
    }
    
    return result;
  }
  
  /**
   * A broadcast with no "restReturnCode" reads as 0. The dialog is dismissed first, so every
   * outcome, including unknown codes, ends the wait.
   */
  private final BroadcastReceiver mInvitationsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      int restReturnCode = intent.getIntExtra("restReturnCode", 0);
      
      cancelIndeterminateProgressIfRunning();
      
      switch (restReturnCode) {
      // Success returns the same result as back and then finishes; every other branch keeps the
      // user on this screen to retry.
      case RestIntentService.HTTP_CREATED:
        Intent teammatesIntent = new Intent();
        teammatesIntent.putExtra("shouldAutoLaunchAIT", false);
        ActivityInviteTeammates.this.setResult(RESULT_OK, teammatesIntent);
        ActivityInviteTeammates.this.finish();
      break;
      
      case RestIntentService.HTTP_BAD_REQUEST:
        Toast.makeText(ActivityInviteTeammates.this, "Email field was missing from the request!", Toast.LENGTH_LONG).show();
        break;
     
      case RestIntentService.HTTP_PRECONDITION_FAILED:
        Toast.makeText(ActivityInviteTeammates.this, "Server does not allow this customer to create invitations", Toast.LENGTH_LONG).show();
        break;
      
      case RestIntentService.HTTP_REQUEST_RANGE_NOT_SATISFIABLE:
        Toast.makeText(ActivityInviteTeammates.this, "This zoneplay does not exist! Contact customer support.", Toast.LENGTH_LONG).show();
        break;
      
      case RestIntentService.HTTP_EXPECTATION_FAILED:
        Toast.makeText(ActivityInviteTeammates.this, "Server does not allow invitations for this zoneplay", Toast.LENGTH_LONG).show();
        break;
      
      case RestIntentService.HTTP_FAILED_DEPENDENCY:
        Toast.makeText(ActivityInviteTeammates.this, "Submitted customer does not exist", Toast.LENGTH_LONG).show();
        break;
      
      case RestIntentService.HTTP_INTERNAL_ERROR:
        Toast.makeText(ActivityInviteTeammates.this, "Sorry! We encountered an error while sending your team's invitations.", Toast.LENGTH_LONG).show();
        break;
        
      case RestIntentService.RESPONSE_CODE_NOCONNECTION:
        Toast.makeText(getApplicationContext(), "A data connection is needed to get information from AlteRel", Toast.LENGTH_LONG).show();
        break;
        
      default:
        // Unrecognised codes are shown with their numeric value.
        Toast.makeText(getApplicationContext(), String.format("Unknown response code: %d", restReturnCode), Toast.LENGTH_LONG).show();
        break;
      }
      
    }
  };
  
  /**
   * Clears the static flag before showing the overlay, so the overlay is not shown again while the
   * flag stays false. Tapping the overlay hides it.
   */
  private void showTutorialOverlay() {
    AlteRel.show_add_teammates_overlay = false;
    
    mHowItWorksOverlay.setVisibility(View.VISIBLE);
    mHowItWorksOverlay.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mHowItWorksOverlay.setVisibility(View.GONE);
      }
    });
  }
  
  /**
   * Extends Exception. Thrown when an email is not present in the contact.
   */
  public static class EmptyEmailException extends Exception {
    private static final long serialVersionUID = -1557286730000910097L;
  }
}
