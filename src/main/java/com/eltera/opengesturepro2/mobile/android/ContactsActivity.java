/*
 * Shows phone contacts from the legacy Contacts provider, with a search box that filters the list
 * after a one-second pause in typing. Every query result replaces the list's cursor through
 * `updateList`, which closes the cursor it replaces. Tapping a row adds that row's name, number
 * and person id to the launching intent and returns it as the result.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Contacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ContactsActivity extends ListActivity {
  
    private ListView mListView;
    private Cursor mCursor;
    private SimpleCursorAdapter mAdapter;
    private String mKeyword;
    private Handler mHandler;
    /**
     * Runs on the main thread through `mHandler`, querying with whatever `mKeyword` holds when the
     * delay expires.
     */
    private final Runnable mSearchContactsRunnable = new Runnable() {
        public void run() {
            mCursor = doFilter(mKeyword);
            updateList(mCursor);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.contacts_list);
            mHandler = new Handler();
            mListView = (ListView) this.findViewById(android.R.id.list);
            final EditText keywordetxt = (EditText) this.findViewById(R.id.keyword);
            final ImageView clearBtn = (ImageView) this.findViewById(R.id.clear_img);
            mCursor = getContentResolver().query(Contacts.Phones.CONTENT_URI, 
                    null, null, null,Contacts.Phones.NAME);
            // This hands the first cursor to the activity's lifecycle management; `updateList`
            // stops managing it before closing it.
            startManagingCursor(mCursor);
            updateList(mCursor);
            clearBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    keywordetxt.setText("");
                }
            });
            keywordetxt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s)  {
                }

                public void beforeTextChanged(CharSequence s,int start, int count, 
                        int after) {
                }

                public void onTextChanged(final CharSequence s, int start, int before, 
                        int count) {
                    // Each keystroke cancels the pending search, so typing "ann" quickly yields
                    // one query, run one second after the last key. Empty text reloads the full
                    // phone list immediately instead.
                    mKeyword = s.toString().trim();
                    // debounce the search while the user is typing
                    mHandler.removeCallbacks(mSearchContactsRunnable);
                    if(!"".equals(mKeyword)){
                        mHandler.postDelayed(mSearchContactsRunnable, 1000);
                    }else {
                        // The full list comes from the Phones table, while filtered results come
                        // from the People table, so the rows' columns differ.
                        mCursor=getContentResolver().query(Contacts.Phones.CONTENT_URI,
                            null,null,null,Contacts.Phones.NAME);
                        updateList(mCursor);
                    }
                }
            });
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.header);
            ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.val_title_contacts_list));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        int contactId;
        try{
            mCursor.moveToPosition(position);
            Intent data=getIntent();
            if (data!=null && mCursor!=null) {
                // Phone rows identify their contact in the `person` column, and People rows use
                // `_id`; the check picks whichever this cursor has.
                if (mCursor.getColumnIndex("person") ==-1) {
                    contactId =mCursor.getInt(mCursor.getColumnIndex("_id"));
                }
                else{
                    contactId =mCursor.getInt(mCursor.getColumnIndex("person"));
                }
                data.putExtra("name",mCursor.getString(mCursor.getColumnIndex("name")));
                data.putExtra("number",mCursor.getString(mCursor.getColumnIndex("number")));
                data.putExtra("_id",contactId);
                // The result is the launching intent itself, with the extras added.
                setResult(RESULT_OK,data);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The activity finishes even when reading the row fails, leaving whatever result was set
        // before.
        finish();
    }
    
    private Cursor doFilter(String filter) {
        ContentResolver resolver = getContentResolver();
        return resolver.query(getPeopleFilterUri(filter), null, null, null, Contacts.People.NAME);
    }
    
    /**
     * A new adapter is built for every cursor. The old cursor is closed only after the new adapter
     * is attached, and only when it differs from the new one, so the list never points at a closed
     * cursor.
     */
    private void updateList(Cursor cursor){
        try{
            // the list's previous cursor is closed once the new one is shown
            Cursor previous = mAdapter != null ? mAdapter.getCursor() : null;
            mAdapter = new SimpleCursorAdapter(this,
                    android.R.layout.simple_list_item_2, cursor, 
                    new String[] { Contacts.People.NAME, Contacts.Phones.NUMBER }, 
                    new int[] {android.R.id.text1,android.R.id.text2 });
            TextView emptyText = (TextView) this.findViewById(R.id.emptyText);
            emptyText.setText(getString(R.string.msg_empty_contacts));
            mListView.setAdapter(mAdapter);
            mListView.setEmptyView(emptyText);
            mListView.invalidate();
            if (previous != null && previous != cursor) {
                stopManagingCursor(previous);
                previous.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private Uri getPeopleFilterUri(String filter) {
        // Empty text lists all people; otherwise the URL-encoded text is appended to the
        // provider's filter URI.
        return TextUtils.isEmpty(filter) ? Contacts.People.CONTENT_URI :
                Uri.withAppendedPath(Contacts.People.CONTENT_FILTER_URI,Uri.encode(filter));
     }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending search is removed first so it cannot run after the activity is destroyed.
        mHandler.removeCallbacks(mSearchContactsRunnable);
        if (mCursor != null) {
            mCursor.close();
        }
        mListView =null;
        mCursor =null;
        mKeyword =null;
        mHandler = null;
        mAdapter = null;
    }    
}
