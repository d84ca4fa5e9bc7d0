/*
 * Builds a single-list AlertDialog that browses folders, starting from a given directory.
 * createDialog turns the suffix filter into a list, then hands the ListView and the dialog to a
 * Browser, which is both the list's click listener and the holder of the rows now shown. Each call
 * to open rebuilds the rows with list and swaps in a new adapter. Tapping a folder row opens that
 * folder; tapping a file row dismisses the dialog and then calls the callback. Each row is one map
 * that the adapter displays and from which onItemClick reads the path back.
 */
package com.tencent.abcmouse.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tencent.abcmouse.widget.bundle.CallbackBundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file picker dialog: it lists the folders and the files with one of the given suffixes of a
 * directory, opens a folder on a tap and hands a tapped file's "path" and "name" to the callback.
 * Icons come from the map: sRoot for the way back to the first directory, ".." for the parent
 * folder, "." for folders, a file's extension ("log") for its files and "" for any other file.
 */
public class OpenFileDialog {
    /**
     * Static and public, so a change affects every dialog built afterwards. It is both the label
     * of the row that jumps back to the start directory and the key that row's icon is looked up
     * under.
     */
    public static String sRoot = "/";
    /**
     * SimpleAdapter binds the img and name keys of each row map to the icon and text views, and
     * onItemClick reads the path key.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";
    private static final String KEY_IMAGE = "img";

    /** id is the caller's dialog id (as in Activity.onCreateDialog); suffixes are ";"-separated, e.g. ".app.log;.wns.log". */
    public static Dialog createDialog(int id, Activity activity, String title, CallbackBundle callback,
                                      String dir, String suffixes, Map<String, Integer> images) {
        // Empty segments are dropped, so a trailing or doubled ";" adds nothing, and an empty
        // suffixes string gives an empty list that lets every file through. Suffixes are
        // lowercased here and names are lowercased in list, so ".LOG" matches "a.log".
        List<String> suffixList = new ArrayList<>();
        for (String suffix : suffixes.split(";")) {
            if (!suffix.isEmpty()) {
                suffixList.add(suffix.toLowerCase());
            }
        }
        ListView listView = new ListView(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(listView).create();
        // The start directory becomes root, and list compares each opened folder with it to decide
        // whether the two navigation rows appear.
        Browser browser = new Browser(dialog, listView, new File(dir), suffixList, images, callback);
        listView.setOnItemClickListener(browser);
        // The rows are filled before the dialog is returned, so they are present as soon as the
        // caller shows it.
        browser.open(browser.root);
        return dialog;
    }

    private static class Browser implements AdapterView.OnItemClickListener {
        final Dialog dialog;
        final ListView listView;
        final File root;
        final List<String> suffixes;
        final Map<String, Integer> images;
        final CallbackBundle callback;
        /**
         * Replaced on each open; the positions given to onItemClick index into this list.
         */
        List<Map<String, Object>> items;

        Browser(Dialog dialog, ListView listView, File root, List<String> suffixes, Map<String, Integer> images,
                CallbackBundle callback) {
            this.dialog = dialog;
            this.listView = listView;
            this.root = root;
            this.suffixes = suffixes;
            this.images = images;
            this.callback = callback;
        }

        void open(File dir) {
            // A new adapter is set over the same list that is stored in items, so a clicked
            // position and the stored row always agree.
            items = list(root, dir, suffixes, images);
            listView.setAdapter(new SimpleAdapter(listView.getContext(), items, android.R.layout.activity_list_item,
                    new String[]{KEY_IMAGE, KEY_NAME}, new int[]{android.R.id.icon, android.R.id.text1}));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
            // The root row and the ".." row hold directory paths too, so they take the folder
            // branch.
            File file = new File((String) items.get(position).get(KEY_PATH));
            if (file.isDirectory()) {
                open(file);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString(KEY_PATH, file.getAbsolutePath());
            bundle.putString(KEY_NAME, file.getName());
            dialog.dismiss();
            callback.callback(bundle);
        }
    }

    private static List<Map<String, Object>> list(File root, File dir, List<String> suffixes, Map<String, Integer> images) {
        List<Map<String, Object>> items = new ArrayList<>();
        // The jump-back and parent rows come first only below the start directory; at root the
        // list begins with the folder's contents.
        if (!dir.equals(root)) {
            items.add(item(sRoot, root, images.get(sRoot)));
            items.add(item("..", dir.getParentFile(), images.get("..")));
        }
        // listFiles returns null for an unreadable folder, and then only the navigation rows are
        // returned, so the user can still go back.
        File[] files = dir.listFiles();
        if (files == null) {
            return items;
        }
        // File orders by path name, so rows come out in lexicographic name order.
        Arrays.sort(files);
        // Files are gathered separately and appended after the loop, so every folder comes before
        // every file, and each group keeps the sorted order.
        List<Map<String, Object>> fileItems = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Folders are shown whatever the suffix filter holds.
                items.add(item(name, file, images.get(".")));
            } else if (matches(name.toLowerCase(), suffixes)) {
                // The key is the text after the last dot, lowercased, so "App.Wns.LOG" looks up
                // "log". A name without a dot uses the whole lowercased name, since lastIndexOf
                // gives -1.
                Integer image = images.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                fileItems.add(item(name, file, image != null ? image : images.get("")));
            }
        }
        items.addAll(fileItems);
        return items;
    }

    private static boolean matches(String name, List<String> suffixes) {
        if (suffixes.isEmpty()) {
            return true;
        }
        for (String suffix : suffixes) {
            // Both sides are already lowercase here, so the test ignores case.
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> item(String name, File file, Integer image) {
        Map<String, Object> item = new HashMap<>();
        item.put(KEY_NAME, name);
        item.put(KEY_PATH, file.getAbsolutePath());
        // A missing icon is stored as resource id 0, so the row shows no image.
        item.put(KEY_IMAGE, image != null ? image : 0);
        return item;
    }
}
