/*
 * Shows a grid of sounds: a tap plays one, a long press opens a menu to open a link, share the
 * file, or save it as a ringtone and notification sound. The activity loads the sound list from
 * SounderData and places it in MainFragment's static elements field, and saves it again in onStop.
 * The fragment's onCreateView builds the grid from that list and publishes it in the static
 * gridLayout field. The activity's back and menu handlers use gridLayout, so they need
 * onCreateView to have run first. SoundFileHelper does all the file copying and playback.
 */
package com.velvolio.sound.vainsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Activity hosting the sound grid; it loads the sound list on create and saves it again on
 * stop, as a stopped process may be killed without onDestroy.
 */
public class Main extends Activity {

    /**
     * Assigned only when the activity is first created; after a recreation it stays null.
     */
    private MainFragment mMainFragment;
    /**
     * Built in onCreate and saved in onStop; the list it returns is the one the grid shows.
     */
    private SounderData mSoundData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Create Crashlytics hooks
        Crashlytics.start(this);

        setContentView(R.layout.activity_main);

        // After a recreation the FragmentManager restores the fragment itself, so adding it again
        // would stack a second copy in the container.
        if (savedInstanceState == null) {
            mMainFragment = new MainFragment();

            getFragmentManager().beginTransaction()
                    .add(R.id.container, mMainFragment)
                    .commit();
        }

        mSoundData = new SounderData(getApplicationContext());
        // Set here on every creation, including recreations, so the fragment's onCreateView reads
        // a list from the current SounderData.
        MainFragment.elements = mSoundData.getElements();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period of the activity is one
        // session.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);

        // Persist the sound data, since the process may be killed once stopped.
        mSoundData.save();
    }

    @Override
    public void onBackPressed() {
        // While the grid is being reordered, the first back press only leaves reorder mode and a
        // second one leaves the activity.
        if (MainFragment.gridLayout.isEditMode()) {
            MainFragment.gridLayout.stopEditMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opening the options menu always ends reorder mode first.
        MainFragment.gridLayout.stopEditMode();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Reorder returns at once, while share and rate start their activity and then still pass
        // the item to the superclass.
        if (id == R.id.action_reorder) {
            MainFragment.gridLayout.startEditMode();
            return true;
        } else if (id == R.id.action_share) {
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put("network", "none");

            FlurryAgent.logEvent("shareSocial", articleParams);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // The shared text is the app's link and the subject is the share text, both read from
            // string resources.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_share_url));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_share_text));
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.app_share_title)));
        } else if (id == R.id.action_rate) {
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            // The market scheme opens the store app; if no app handles it,
            // ActivityNotFoundException falls back to the same page on the web.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the element's identifier, author, link and link2 values, and turns them into a list
     * dialog titled with the author.
     */
    private static void showDialogForItem(final Context context, HashMap<String, String> element) {
        final String identifier = element.get("identifier");
        final String author = element.get("author");
        final String profileLink = element.get("link");
        final String vineLink = element.get("link2");

        // The link2 option appears only when the element has that key.
        final boolean openVine = vineLink != null;

        // There are 3 options, or 4 with link2; with link2 the order is link2, profile, share,
        // save.
        CharSequence[] options = new CharSequence[3 + (openVine ? 1 : 0)];
        int idx = 0;
        if (openVine) {
            options[idx++] = context.getString(R.string.action_item_view_vine);
        }
        options[idx++] = context.getString(R.string.action_item_view_profile);
        options[idx++] = context.getString(R.string.action_item_share);
        options[idx++] = context.getString(R.string.action_item_save_sound);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(author);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (openVine) {
                    if (which == 0) {
                        Map<String, String> articleParams = new HashMap<>();
                        articleParams.put("identifier", identifier);

                        FlurryAgent.logEvent("openVine", articleParams);

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vineLink));
                        context.startActivity(browserIntent);

                        return;
                    }
                    // Shifting the index lets the code below use one numbering; with link2, a tap
                    // on index 2 (share) becomes 1.
                    which -= 1;
                }

                if (which == 0) {
                    Map<String, String> articleParams = new HashMap<>();
                    articleParams.put("identifier", identifier);

                    FlurryAgent.logEvent("openProfile", articleParams);

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(profileLink));
                    context.startActivity(browserIntent);

                } else if (which == 1) {
                    // The URI's last segment is the identifier, and SoundFileHelper uses that
                    // segment to find the raw resource by name.
                    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + identifier);

                    Map<String, String> articleParams = new HashMap<>();
                    articleParams.put("identifier", identifier);

                    FlurryAgent.logEvent("shareFile", articleParams);

                    File output;
                    try {
                        // Copies the sound into Downloads, because the share intent sends a file
                        // URI, not the resource URI.
                        output = SoundFileHelper.prepareFileForSoundUri(context, soundUri);
                    } catch (IOException e) {
                        // If the copy fails, a toast is shown and nothing is shared.
                        Toast.makeText(context.getApplicationContext(), R.string.toast_message_error_save_sound, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("audio/mp3");
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(output));
                    context.startActivity(Intent.createChooser(sharingIntent, context.getResources().getString(R.string.action_share_with)));
                } else if (which == 2) {
                    Map<String, String> articleParams = new HashMap<>();
                    articleParams.put("identifier", identifier);

                    FlurryAgent.logEvent("saveSound", articleParams);

                    Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + identifier);

                    try {
                        // If the notification copy throws, the ringtone copy is skipped; the
                        // success toast appears only when both finish.
                        SoundFileHelper.saveNotificationSound(context, author, soundUri);
                        SoundFileHelper.saveRingtoneSound(context, author, soundUri);
                        Toast.makeText(context.getApplicationContext(), R.string.toast_message_ok_save_sound, Toast.LENGTH_LONG).show();
                    } catch (IOException e) {
                        Toast.makeText(context.getApplicationContext(), R.string.toast_message_error_save_sound, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Fragment showing the reorderable grid of sounds.
     */
    public static class MainFragment extends Fragment {

        private static final String TAG = MainFragment.class.getName();
        /**
         * Replaced each time a view is created; the activity's back and menu handlers read
         * whatever was set last.
         */
        public static DynamicGridView gridLayout;
        /**
         * Grid positions index straight into this list, so its order must match the adapter's
         * order.
         */
        public static ArrayList<HashMap<String, String>> elements;
        private SoundsAdapter mSoundsAdapter;

        public MainFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            DisplayMetrics display_metrics = container.getContext().getResources().getDisplayMetrics();
            // Icons are 72 dp; at a density of 2.0 that is 144 pixels.
            int iconSizePixels = (int) (72 * display_metrics.density);

            gridLayout = rootView.findViewById(R.id.MainDynamicGridView);

            WindowManager wm = (WindowManager) container.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The division is between ints, so it truncates to the whole icons that fit.
            // For example, (1080 - 32) / 144 = 7 columns.
            int numberGridColumns = (size.x - gridLayout.getPaddingLeft() - gridLayout.getPaddingRight()) / iconSizePixels;
            Log.d(TAG, "Number of columns " + numberGridColumns + " " + size.x + "/" + iconSizePixels);

            // The adapter gets the same column count and icon size as the grid.
            mSoundsAdapter = new SoundsAdapter(container.getContext(), elements, numberGridColumns);
            mSoundsAdapter.setIconSizePixels(iconSizePixels);

            gridLayout.setNumColumns(numberGridColumns);
            gridLayout.setAdapter(mSoundsAdapter);
            // This must be on for the activity's startEditMode call to allow reordering.
            gridLayout.setEditModeEnabled(true);

            gridLayout.setOnDragListener(new DynamicGridView.OnDragListener() {
                @Override
                public void onDragStarted(int position) {
                    Log.d(TAG, "drag started at position " + position);
                }

                @Override
                public void onDragPositionsChanged(int oldPosition, int newPosition) {
                    Log.d(TAG, String.format("drag item position changed from %d to %d", oldPosition, newPosition));
                }

            });

            gridLayout.setOnDropListener(new DynamicGridView.OnDropListener() {
                @Override
                public void onActionDrop() {
                    Log.d(TAG, "DROP");

                }
            });

            gridLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

                    // Returning true consumes the long press, so no click is sent and the sound
                    // does not also play.
                    showDialogForItem(gridLayout.getContext(), elements.get(pos));

                    return true;
                }
            });

            gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Looks up the tapped element by position in the shared list.
                    String identifier = elements.get(pos).get("identifier");

                    Map<String, String> articleParams = new HashMap<>();
                    articleParams.put("identifier", identifier);

                    FlurryAgent.logEvent("playSound", articleParams);

                    Uri soundUri = Uri.parse("android.resource://" + parent.getContext().getPackageName() + "/raw/" + identifier);
                    // Each tap starts a new player, so taps in a row can overlap.
                    SoundFileHelper.playSound(parent.getContext(), soundUri);
                }
            });

            gridLayout.setOnDropListener(new DynamicGridView.OnDropListener() {
                @Override
                public void onActionDrop() {
                }
            });

            return rootView;
        }
    }
}
