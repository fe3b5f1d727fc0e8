/*
 * Builds and keeps the ordered list of sound entries, each a map of string attributes. On
 * construction it reads a previously serialized list from app-private storage. If no saved list
 * can be read, it parses the bundled plist resource and shuffles it. If a saved list exists but
 * the stored version name differs from the current app's, it rebuilds from the plist while keeping
 * the saved order. The current version name is then stored in shared preferences for the next
 * comparison, and save() writes the in-memory list back to the same file.
 */
package com.velvolio.sound.vainsound;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class SounderData {

    private static final String kVersionNameKey = "versionName";
    /**
     * Name of the file in app-private internal storage, used for both reading and writing through
     * openFileInput and openFileOutput.
     */
    private static final String kElementsFileName = "soundList.dat";
    private Context mContext;
    /**
     * Set once during construction; getElements hands out this same reference, so reorders made
     * through it are what save() writes.
     */
    private ArrayList<HashMap<String, String>> mElements;

    public SounderData(Context context) {
        mContext = context;
        loadElementsList();
    }

    public void save() {
        saveElementsList();
    }

    // Get sharedPreferences
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public ArrayList<HashMap<String, String>> getElements() {
        return mElements;
    }

    // Load elements from the user list or from the bundled resource
    private void loadElementsList() {

        // Load elements from userlist, default or from disk.
        ArrayList<HashMap<String, String>> elements = loadUserElementsList();
        // Null means the saved file was missing or could not be deserialized, so a fresh shuffled
        // list comes from the plist instead.
        if (elements == null) {
            elements = loadElementsListFromDisk();
        } else {
            // A saved list is merged with the plist only after a version change, so plist
            // additions reach existing users without losing their order.
            if (needsToCheckForUpdate()) {
                elements = updatedElementsListWithDisk(elements);
            }
        }

        // Remember the current app version
        try {
            // The version is written on every launch; if the lookup fails, the old stored value
            // stays and the next launch compares against it again.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String currentVersion = pInfo.versionName;
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(kVersionNameKey, currentVersion);
            editor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mElements = elements;
    }

    // Return whether the app version changed since the last stored one
    private boolean needsToCheckForUpdate() {
        // A missing key defaults to "", so the first check after install returns true; a failed
        // lookup compares against "0" instead.
        String backupVersion = getSharedPreferences().getString(kVersionNameKey, "");
        String currentVersion = "0";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            currentVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Any difference, including a downgrade, counts as needing an update.
        if (!backupVersion.equals(currentVersion)) {
            return true;
        }
        return false;
    }

    private ArrayList<HashMap<String, String>> loadElementsListFromDisk() {
        ArrayList<HashMap<String, String>> elements = new ArrayList<>();
        // Create the sounds list from the plist resource.
        try {
            InputStream is = mContext.getResources().openRawResource(R.raw.sounds);
            // The plist root must be an array of dictionaries; any parse or cast error is
            // swallowed, returning the entries added so far, unshuffled.
            NSArray itemList = (NSArray) PropertyListParser.parse(is);
            is.close();

            // Only these four keys are copied; absent keys are left out of the map, and each
            // present value must be a string node.
            String[] attNames = new String[]{"identifier", "author", "link", "link2"};

            for (int i = 0; i < itemList.count(); i++) {
                NSDictionary dict = (NSDictionary) itemList.objectAtIndex(i);
                HashMap<String, String> stringHashMap = new HashMap<String, String>();
                for (String name : attNames) {
                    if (dict.objectForKey(name) != null) {
                        stringHashMap.put(name, ((NSString) dict.objectForKey(name)).getContent());
                    }
                }
                elements.add(stringHashMap);
            }
            // Randomize
            Collections.shuffle(elements, new Random(System.nanoTime()));
        } catch (Exception e) {
        }
        return elements;
    }

    private ArrayList<HashMap<String, String>> loadUserElementsList() {
        ArrayList<HashMap<String, String>> elements = null;
        FileInputStream fis = null;
        try {
            fis = mContext.openFileInput(kElementsFileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // Unchecked cast; the file holds whatever saveElementsList last serialized.
            elements = (ArrayList<HashMap<String, String>>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } catch (ClassNotFoundException e3) {
            e3.printStackTrace();
        } finally {
            // Runs on every path so the file stream is released even when creating or reading the
            // ObjectInputStream throws.
            closeQuietly(fis);
        }
        return elements;
    }

    /**
     * Starts from the plist list and moves each saved identifier's entry to that identifier's
     * saved index. Plist entries with no saved match fill the remaining slots, and saved indexes
     * past the end of the plist list are skipped. Example: saved [b,a] with plist [a,b,c] gives
     * [b,a,c].
     */
    private ArrayList<HashMap<String, String>> updatedElementsListWithDisk(ArrayList<HashMap<String, String>> elements
    ) {
        ArrayList<HashMap<String, String>> diskList = loadElementsListFromDisk();
        // Reorganize list sorting
        for (int i = 0; i < elements.size() && i < diskList.size(); i++) {
            String iIdentifier = elements.get(i).get("identifier");
            for (int j = 0; j < diskList.size(); j++) {
                String jIdentifier = diskList.get(j).get("identifier");
                if (iIdentifier.equals(jIdentifier)) {
                    // Moves the matched plist entry into slot i and sends the former occupant to
                    // j, where a later pass may move it again.
                    Collections.swap(diskList, i, j);
                    break;
                }
            }
        }
        return diskList;
    }

    private void saveElementsList() {
        FileOutputStream fos = null;
        try {
            fos = mContext.openFileOutput(kElementsFileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Serializes whatever list mElements currently references, including changes made
            // through getElements.
            oos.writeObject(mElements);
            oos.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            // Releases the file stream even if creating or writing the ObjectOutputStream failed.
            closeQuietly(fos);
        }
    }

    // Closes a stream whose use may have failed; a close error has nothing left to report.
    private static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
