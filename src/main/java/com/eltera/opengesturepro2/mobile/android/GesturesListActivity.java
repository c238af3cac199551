/*
 * Shows the user's saved gestures as a list and lets them open, reassign or remove each one. init
 * reads the gestures from GestureDao and, for each one, derives an icon, a label and an optional
 * phone number from its stored action intent, then fills a GestureInfoListAdapter whose rows are
 * GestureInfoView instances. A long press runs onCreateContextMenu, which records the row's id in
 * mGestureId. Edit starts an activity picker whose result passes through onActivityResult and
 * addAction before Action.saveGestureAction stores the new action for that id. Delete removes the
 * record and its "<id>.png" stroke image, and both paths rebuild the list by calling init again.
 */
package com.eltera.opengesturepro2.mobile.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltera.opengesturepro2.mobile.android.dao.GestureDao;
import com.eltera.opengesturepro2.mobile.android.model.Action;
import com.eltera.opengesturepro2.mobile.android.model.OgGesture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Activity displays the list of gestures
 */

public class GesturesListActivity extends Activity {

    /**
     * Ids of the three context menu items; only edit and delete get listeners, so cancel simply
     * closes the menu.
     */
    private static final int CONTEXTMENU_EDIT = 1;
    private static final int CONTEXTMENU_DELETE = 2;
    private static final int CONTEXTMENU_CANCEL = 3;
    /**
     * Request code for the final step, whose result is saved as the gesture's action for
     * mGestureId.
     */
    private static final int REQUEST_CREATE_ACTION = 1;
    /**
     * Request code for the first shortcut picker, whose result is handed to addAction.
     */
    private static final int REQUEST_PICK_ACTION = 7;

    private ListView gestureListView;

    private GestureInfoListAdapter mAdapter;

    private GestureDao gestureDao;

    public Bitmap mBitmap = null;
    /**
     * init declares a local of the same name, so the list building there never writes this field.
     */
    public String packageName = null;

    /**
     * Id of the gesture whose context menu was opened last. onCreateContextMenu sets it, and both
     * the delete handler and the REQUEST_CREATE_ACTION result read it, so it must be set before
     * either of them runs.
     */
    private int mGestureId;

    /**
     * on create of the gestures list activity
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A window feature has to be requested before setContentView, or the platform throws.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.gestures_list);

            // Title for the screen
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
            TextView headerTitle = (TextView) findViewById(R.id.header_title);
            headerTitle.setText(getString(R.string.val_gesturelist_title));

            // Display list of Gestures
            gestureListView = (ListView) findViewById(R.id.gesture_alphabet_list);
            gestureListView.setAlwaysDrawnWithCacheEnabled(false);
            // Registering the list makes a long press on a row call onCreateContextMenu.
            registerForContextMenu(gestureListView);
            // Runs after gestureListView is assigned, because init finishes by setting the adapter
            // on it.
            this.init();
        } catch (OutOfMemoryError error) {
            System.exit(0);
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // The list is made visible again each time the activity comes to the front.
        gestureListView.setVisibility(android.view.View.VISIBLE);
        super.onResume();
    }

    /**
     * This method create the Gesture list and set it to the Adapter
     */
    private final void init() {

        try {
            // A new adapter on every call means that rebuilding after an edit or delete replaces
            // the rows instead of appending to them.
            mAdapter = new GestureInfoListAdapter(this);
            gestureDao = GestureDao.getInstance(this);
            OgGesture gesture;
            Bitmap bitmap;
            String phone, packageName, gestLabel;

            Intent intent = null;
            // The cast expects the DAO to return an ArrayList. A null result skips the loop, and
            // an empty adapter is still set on the list.
            ArrayList<OgGesture> gestures = (ArrayList<OgGesture>) gestureDao.getGestures(true,
                    "U", true);

            if (gestures != null) {
                int len = gestures.size();
                for (int i = 0; i < len; i++) {
                    gesture = gestures.get(i);
                    // These are cleared on each pass so that an icon, package or phone from the
                    // previous gesture never carries over into the next item.
                    bitmap = null;
                    packageName = null;
                    phone = null;
                    intent = null;
                    if (gesture.getAction().getIntent() != null) {
                        // The action is stored as an intent URI string and parsed back here. A
                        // malformed string throws URISyntaxException into the outer catch, which
                        // stops the loop before setAdapter runs.
                        intent = Intent.getIntent(gesture.getAction().getIntent());
                    }
                    // The order of the branches matters. A call with data gives a contact photo
                    // and phone, a view with data gives the bookmark icon, a view with only a type
                    // gives the music icon, and anything else uses the stored package. A VIEW
                    // intent that has both data and a type therefore shows as a bookmark.
                    if (intent != null
                            && Intent.ACTION_CALL.equalsIgnoreCase(intent.getAction())
                            && intent.getData() != null) {

                        // The action's image id is used as the People row id for the contact photo
                        // lookup.
                        Uri mBaseUri = ContentUris.withAppendedId(
                                android.provider.Contacts.People.CONTENT_URI,
                                gesture.getAction().getImageId());

                        // When the contact has no photo, the placeholder resource is returned
                        // instead, so bitmap is non-null on this path.
                        bitmap = Contacts.People.loadContactPhoto(this, mBaseUri,
                                R.drawable.contact_placeholder, null);

                        if (gesture.getAction().getData() != null
                                && gesture.getAction().getData().indexOf(":") > -1) {
                            // The phone is everything after the first colon; for example,
                            // "tel:5551234" gives "5551234". Data without a colon leaves phone
                            // null.
                            phone = gesture.getAction().getData().substring(
                                    gesture.getAction().getData().indexOf(":") + 1);
                        }
                    } else if (intent != null
                            && Intent.ACTION_VIEW.equals(intent.getAction())
                            && intent.getData() != null) {

                        bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher_shortcut_browser_bookmark);
                        // A non-null packageName sends the row into setView's application branch.
                        // Because bitmap is already set, this label is never looked up in
                        // PackageManager.
                        packageName = "bookmark";

                    } else if (intent != null
                            && Intent.ACTION_VIEW.equals(intent.getAction())
                            && intent.getType() != null) {
                        bitmap = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_launcher_shortcut_music_playlist);
                        packageName = "music";
                    } else {
                        // With no package and no bitmap, setView treats the row as a contact and
                        // shows the placeholder image.
                        if (gesture.getAction().get_package() != null)
                            packageName = gesture.getAction().get_package();
                    }

                    // A null or empty application name falls back to the default label resource.
                    if (gesture.getAction().getAppName() != null
                            && !"".equalsIgnoreCase(gesture.getAction().getAppName())) {
                        gestLabel = gesture.getAction().getAppName();
                    } else
                        gestLabel = getResources().getString(R.string.val_gesturelist_appname);

                    // The gesture id is passed twice. As gestureId it names the stroke image file
                    // and is sent to the display activity. As id it goes into the hidden text view
                    // that the context menu reads back.
                    mAdapter
                            .addItem(new GestureInfoListItem(gesture.getId(), gestLabel, bitmap,
                                    packageName, phone, gesture.getId()));

                }
            }
            gestureListView.setAdapter(mAdapter);
            // Forces the rows on screen to redraw from the newly set adapter.
            gestureListView.invalidateViews();

        } catch (OutOfMemoryError error) {
            System.exit(0);
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /*
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {

        super.onPause();
    }

    /*
     * @see
     * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu$ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        try {
            // set header title for context menu
            menu.setHeaderTitle(getResources().getString(R.string.menu));

            // The adapter position of the long-pressed row comes from the menu info supplied by
            // the list.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            // A null convertView makes getView build a fresh row for this position. That row is
            // used only to read its hidden id text.
            View itemView = mAdapter.getView(position, null, null);

            TextView textViewId = (TextView) itemView.findViewById(R.id.gesture_id);
            // If the text does not parse, the exception is caught, mGestureId keeps its previous
            // value, and the menu is still built.
            mGestureId = Integer.valueOf(textViewId.getText().toString());
        } catch (OutOfMemoryError error) {
            System.exit(0);
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Creating menu items
        MenuItem edit = menu.add(0, CONTEXTMENU_EDIT, 0, getText(R.string.context_menu_edit));
        // Cancel is added without a listener, so choosing it only dismisses the menu.
        MenuItem delete = menu.add(0, CONTEXTMENU_DELETE, 0, getText(R.string.context_menu_delete));
        menu.add(0, CONTEXTMENU_CANCEL, 0, getText(R.string.context_menu_cancel));

        // handles the work after user clicks on the edit menu item
        edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            // Opens a system activity picker over ACTION_CREATE_SHORTCUT providers, plus one extra
            // entry named after group_applications with an application icon. Picking that extra
            // entry returns an intent carrying the same shortcut name, which addAction detects.
            public boolean onMenuItemClick(MenuItem item) {

                Intent shortcutIntent;
                Bundle bundle;

                // Create the shortcut intent and set the extra name
                shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                bundle = new Bundle();
                Resources res = getResources();
                ArrayList<String> shortcutNames = new ArrayList<String>();
                shortcutNames.add(res.getString(R.string.group_applications));
                bundle.putStringArrayList(Intent.EXTRA_SHORTCUT_NAME, shortcutNames);

                // Set the icon to Application
                ArrayList<Intent.ShortcutIconResource> shortcutIcons = new ArrayList<Intent.ShortcutIconResource>();
                shortcutIcons.add(Intent.ShortcutIconResource.fromContext(getApplicationContext(),
                        R.drawable.ic_launcher_application));

                bundle
                        .putParcelableArrayList(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                                shortcutIcons);

                // creates the pick action intent
                Intent pickAction = new Intent(Intent.ACTION_PICK_ACTIVITY);
                pickAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                pickAction.putExtra(Intent.EXTRA_INTENT, shortcutIntent);
                pickAction.putExtra(Intent.EXTRA_TITLE, getText(R.string.title_select_shortcut));
                pickAction.putExtra("is_gesture", true);
                pickAction.putExtras(bundle);

                // The picker's result comes back through onActivityResult under
                // REQUEST_PICK_ACTION.
                startActivityForResult(pickAction, REQUEST_PICK_ACTION);
                // Returning false lets the menu's normal item handling continue.
                return false;
            }

        });

        // handles the work after user clicks on the delete menu item
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {

                try {
                    // Removes the database record first and then the stroke PNG in the app's
                    // private files directory, the same file that setView opens by name.
                    gestureDao.delete(mGestureId);
                    File file = getFileStreamPath(mGestureId + ".png");
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Discards the adapter before init creates and sets a new one.
                mAdapter = null;
                init();
                return false;
            }

        });

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /*
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        try {

            // resultCode is not examined. Each case decides from requestCode and data alone.
            switch (requestCode) {

            case REQUEST_CREATE_ACTION:

                // Stores the returned intent as the action for the gesture chosen in the context
                // menu. The list is rebuilt only when the save reports success.
                boolean isSave = Action.saveGestureAction(this.mGestureId, this, true, data);
                if (isSave) {
                    mAdapter = null;
                    init();
                }
                break;

            case REQUEST_PICK_ACTION:

                // A null data intent, such as from a cancelled picker, ends the flow without
                // saving.
                if (data != null) {
                    addAction(data);
                }
            }
        } catch (OutOfMemoryError error) {
            System.exit(0);
            error.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This method is used for add other actions such as dialler,
     * contacts
     * 
     * @param data
     */
    void addAction(Intent data) {

        // The shortcut name is compared with the same resource string that the edit handler put
        // into the picker's extra entry.
        String appString = getResources().getString(R.string.group_applications);
        String extraString = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
        // Choosing the Applications entry opens a second picker over launcher activities. Its
        // result goes straight to REQUEST_CREATE_ACTION and is saved.
        if ((appString != null) && (appString.equals(extraString))) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            pickIntent.putExtra(Intent.EXTRA_INTENT, mainIntent);

            startActivityForResult(pickIntent, REQUEST_CREATE_ACTION);
        } else {

            /* Check for name with com.android.contacts */
            if (data != null && data.getComponent() != null
                    && "com.android.contacts".equalsIgnoreCase(data.getComponent().getPackageName())
                    && "com.android.contacts.ContactShortcut".equalsIgnoreCase(data.getComponent().getClassName())) {

                // The contacts shortcut component is swapped for this app's ContactsActivity while
                // the intent's other contents are kept, so this app's activity produces the
                // contact result.
                data
                        .setComponent(new ComponentName("com.eltera.opengesturepro2.mobile.android",
                                "com.eltera.opengesturepro2.mobile.android.ContactsActivity"));

            }

            // Starts the chosen shortcut-creating activity. The shortcut it returns is saved under
            // REQUEST_CREATE_ACTION.
            startActivityForResult(data, REQUEST_CREATE_ACTION);
        }
    }

    /**
     * Adapter class after all items are build with individual list elements and
     * renders for the Main View to use
     */
    private final class GestureInfoListAdapter extends BaseAdapter {
        /**
         * Filled only through addItem while init runs. notifyDataSetChanged is never called, so
         * the list picks up rows only when the adapter is set afterwards.
         */
        private final ArrayList<GestureInfoListItem> items;
        private final Context mContext;

        /** Constructor initializing the values */
        public GestureInfoListAdapter(Context context) {
            super();
            this.mContext = context;
            items = new ArrayList<GestureInfoListItem>();
        }

        /**
         * Returns the size of the item list
         * 
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            return items.size();
        }

        /**
         * pass the values to the individual list item elements
         * 
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is cast to GestureInfoView and refilled. Otherwise a new row is
            // built for the item.
            GestureInfoView itemView;
            if (convertView == null) {
                itemView = new GestureInfoView(mContext, items.get(position));
            } else {
                itemView = (GestureInfoView) convertView;
                itemView.setView(items.get(position));
            }
            return itemView;
        }

        /*
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int position) {

            // The row id is just its position.
            return position;
        }

        /** Returns the item */
        public Object getItem(int position) {
            return items.get(position);
        }

        /** add element as adapter item */
        public void addItem(GestureInfoListItem it) {
            items.add(it);
        }
    }

    /** Class which takes care of the item related information at high level */
    public static final class GestureInfoListItem {
        private final String gestureText;
        /**
         * Names the "<id>.png" stroke image and is sent to GestureDisplayActivity when the icon is
         * clicked.
         */
        private final int gestureId;
        private final Bitmap bitmap;
        private final String packageName;
        private final String phoneNo;
        /**
         * Written into the hidden gesture_id text view, where onCreateContextMenu reads it. init
         * passes the same value here as for gestureId.
         */
        private final int id;

        public String getPhoneNo() {
            return phoneNo;
        }

        public GestureInfoListItem(int gestureId, String gestureText, Bitmap bitmap,
                String packageName, String phoneNo, int id) {
            this.gestureText = gestureText;
            this.gestureId = gestureId;
            this.bitmap = bitmap;
            this.packageName = packageName;
            this.phoneNo = phoneNo;
            this.id = id;

        }

        // Get the text of the item
        public String getText() {
            return gestureText;
        }

        public int getGestureId() {
            return gestureId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public int getId() {
            return this.id;
        }
    }

    /** Class for gestures list item view */
    public static final class GestureInfoView extends RelativeLayout {

        private TextView mGestureName;
        /**
         * Rewritten by every setView, so a recycled row's click handler opens the gesture the row
         * currently shows.
         */
        int mGestureId;
        private View mView;
        Context mContext;
        Intent mIntent;

        /** constructor method to define the gesture list item and its value */
        public GestureInfoView(Context context, GestureInfoListItem aItem) {

            super(context);
            try {
                this.mContext = context;
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // The row layout is inflated without a parent and added as this layout's only
                // child at the end of the constructor, so lookups made on this view later find its
                // widgets.
                mView = inflater.inflate(R.layout.gestures_list_item, null);
                RelativeLayout gestureIconLayout = (RelativeLayout) mView
                        .findViewById(R.id.gesture_icon_layout);
                // The first fill targets the inflated layout directly, because it has not been
                // added to this view yet.
                setView(mView, aItem);
                gestureIconLayout.setOnClickListener(new OnClickListener() {

                    // Reads mGestureId when the click happens, not when the row is built.
                    public void onClick(View v) {

                        mIntent = new Intent(mContext, GestureDisplayActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mIntent.putExtra("gesture_id", mGestureId);
                        mContext.startActivity(mIntent);

                    }

                });
                addView(mView);
            } catch (OutOfMemoryError error) {
                System.exit(0);
                error.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set the Text to the list item view.
        public void setText(String text) {

            mGestureName.setText(text);
        }

        // Fill this layout with the item's values.
        private void setView(GestureInfoListItem aItem) {

            // The recycling path searches this view, which finds the widgets inside the child
            // added in the constructor.
            setView(this, aItem);
        }

        // Fill the given view with the item's values.
        public void setView(View view, GestureInfoListItem aItem) {
            try {
                ImageView mGestureImg = (ImageView) view.findViewById(R.id.gesture_image);
                TextView mGestureName = (TextView) view.findViewById(R.id.gesture_name);
                TextView mPhone = (TextView) view.findViewById(R.id.gesture_phone);
                TextView mTxvGestureId = (TextView) view.findViewById(R.id.gesture_id);
                ImageView background = (ImageView) view.findViewById(R.id.background_img);

                ImageView mGestureStrokeImg = (ImageView) view.findViewById(R.id.gesture_stroke_image);

                // Recycled rows keep the previous item's icon and text, so these are cleared
                // before the new values are set.
                mGestureImg.setBackgroundDrawable(null);
                mGestureImg.setImageBitmap(null);
                mGestureName.setText("");
                mPhone.setText("");
                mTxvGestureId.setText("");

                PackageManager packageManager;

                mGestureName.setText(aItem.gestureText);
                mTxvGestureId.setText(String.valueOf(aItem.getId()));

                // Reads the stroke image "<gestureId>.png"; a missing file leaves the image empty.
                Bitmap bmp = null;
                try {
                    // Only FileNotFoundException is handled here. Other I/O errors go to the outer
                    // catch and leave the row partly filled.
                    FileInputStream fis = mContext.openFileInput(aItem.gestureId + ".png");
                    bmp = BitmapFactory.decodeStream(fis);
                    fis.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (mGestureStrokeImg != null) {
                    mGestureStrokeImg.setImageBitmap(bmp);
                }

                // The background_img drawable must be a TransitionDrawable. resetTransition shows
                // its first layer, and following it with reverseTransition(0) switches to the
                // second layer at once.
                TransitionDrawable backgroundImg = (TransitionDrawable) background.getDrawable();

                // A non-null packageName marks an application-style row: it shows the item bitmap
                // or the package's icon on the first background layer. A null packageName marks a
                // contact row: it shows the bitmap or the placeholder on the second layer, plus
                // the phone number when present.
                if (aItem.packageName != null) {

                    packageManager = mContext.getPackageManager();

                    if (aItem.bitmap != null) {
                        mGestureImg.setImageBitmap(aItem.bitmap);
                    } else {
                        try {
                            mGestureImg.setBackgroundDrawable(packageManager
                                    .getApplicationIcon(aItem.packageName));
                        } catch (PackageManager.NameNotFoundException e) {
                            // An unknown package falls back to the platform's default activity
                            // icon.
                            mGestureImg.setBackgroundDrawable(mContext.getPackageManager()
                                    .getDefaultActivityIcon());
                        }
                    }
                    backgroundImg.resetTransition();
                } else {

                    if (aItem.bitmap != null) {
                        mGestureImg.setImageBitmap(aItem.bitmap);
                    } else {
                        mGestureImg.setBackgroundResource(R.drawable.contact_placeholder);
                    }

                    backgroundImg.resetTransition();
                    backgroundImg.reverseTransition(0);
                    if (aItem.phoneNo != null) {
                        mPhone.setVisibility(View.VISIBLE);
                        mPhone.setText(aItem.phoneNo);
                    }
                }
                // Saved for the click listener set up in the constructor.
                mGestureId = aItem.gestureId;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

}
