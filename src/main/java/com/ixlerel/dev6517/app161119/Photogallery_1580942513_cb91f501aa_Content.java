/*
 * Shows a swipeable gallery of photos packaged as app assets, one page per entry of the photo
 * files string array, and lets the user share the current photo or set it as wallpaper.
 * PhotoPagerAdapter builds a PhotoViewerFragment for each position from three parallel string
 * arrays (files, titles, captions) and keeps weak references to created pages so the captions
 * toggle can reach them. The captionsVisible flag is shared by the adapter, the page-change
 * callbacks and the menu handler, and is saved under "CaptionState" when the activity is
 * recreated. Sharing copies the asset into internal storage and exposes it through a file provider
 * URI. Setting a wallpaper first checks the storage write permission, then either streams the
 * asset to WallpaperManager or copies it to public pictures storage, registers it in MediaStore
 * and offers an attach-data chooser.
 */
package com.ixlerel.dev6517.app161119;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixlerel.dev6517.app161119.ads.AdSlot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Photogallery_1580942513_cb91f501aa_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    int lastPosition = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra
     * instead of the first photo.
     */
    private boolean useIntentIndex = true;
    /**
     * Evaluated once per instance at construction. When false, the wallpaper entries are left out
     * of both menus and setWallpaper and setAsImage do nothing.
     */
    private boolean wallpaperEnabled = !WallpaperFeature.isUnsupported();
    private boolean shareEnabled = true;
    /**
     * Decides whether the captions options item is kept, and is the starting caption visibility
     * when there is no saved state.
     */
    private boolean captionsEnabled = false;
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperSetReceiver();
    /**
     * Set to true just before a stream is handed to WallpaperManager and cleared on failure. The
     * receiver only shows its toast while this is true and then resets it, so one set produces at
     * most one toast.
     */
    private boolean wallpaperPending = false;
    /**
     * The initializer only copies captionsEnabled; onCreate and onRestoreInstanceState overwrite
     * it, and with a saved bundle that lacks the key they default to true.
     */
    private boolean captionsVisible = captionsEnabled;
    /**
     * Created in onCreate before the adapter is attached and passed to every fragment built by
     * getItem.
     */
    private ViewerSettings viewerSettings = null;

    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager viewPager;

    /**
     * Always set to 2 before a permission request; onRequestPermissionsResult matches on that same
     * literal.
     */
    private int permissionRequestCode;

    /**
     * An inner class, so it can read and clear the enclosing activity's wallpaperPending flag.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context c, Intent intent) {
            // Wallpaper-change broadcasts that arrive while no set is pending are ignored.
            if (wallpaperPending) {
                Toast.makeText(c, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to a weak reference to the fragment last instantiated there.
         * Entries are cleared but never removed, so get() on a stored reference can return null.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final int getCount() {
            // Re-read from resources on every call. The titles and captions arrays are indexed by
            // the same positions, so they must be at least this long.
            return getResources().getStringArray(R.array.Photogallery_1580942513_cb91f501aa_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            Resources res = getResources();
            PhotoViewerFragment frag = null;

            if (res != null) {
                String [] photoFiles = res.getStringArray(R.array.Photogallery_1580942513_cb91f501aa_photo_files);
                String [] photoTitles = res.getStringArray(R.array.Photogallery_1580942513_cb91f501aa_photo_titles);
                String [] photoCaptions = res.getStringArray(R.array.Photogallery_1580942513_cb91f501aa_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                        // The asset path is the fixed gallery folder plus the file name: an entry
                        // "p.jpg" gives "Photogallery_1580942513_cb91f501aa/gallery_0/p.jpg".
                        // Passing the current captionsVisible means newly built pages match the
                        // toggle.
                        frag = PhotoViewerFragment.newInstance("Photogallery_1580942513_cb91f501aa/gallery_0/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible, viewerSettings);
                    }
                }

            // Null only when resources could not be obtained.
            return frag;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The superclass removes the page and keeps its saved state. The weak reference is
            // then cleared so the captions loop in onOptionsItemSelected skips this page, although
            // its map key stays.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> wr = fragments.get(position);

            if (wr != null) {
                wr.clear();
            }
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            Object object;

            // FragmentStatePagerAdapter returns the fragment already held for this position and
            // only calls getItem when none exists. That is why updateFragment can call this method
            // to reach the live page.
            object = super.instantiateItem(container, position);
            if (object != null) {
                // The cast relies on getItem producing only PhotoViewerFragment instances.
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;
                // Any older reference for the same position is cleared before it is replaced, so
                // the map holds one reference per position.
                WeakReference<Fragment> wr = fragments.get(position);
                if (wr != null) {
                    wr.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }

    /**
     * Pushes caption visibility to the page at a position and ignores positions outside
     * 0..count-1. For example, on the last page of a 5-photo gallery, onPageScrolled asks for
     * position 5, which is skipped.
     */
    private void updateFragment(int position, boolean captionsVisible, boolean animated) {
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(captionsVisible, animated);
            }
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int scrolledPosition, float positionOffset, int positionOffsetPixels) {

        // During a drag, both the page at scrolledPosition and the one to its right can be on
        // screen, so both are synced without animation before they show.
        updateFragment(scrolledPosition, captionsVisible, false);
        updateFragment(scrolledPosition + 1, captionsVisible, false);
    }

    @Override
    public final void onPageSelected(int position) {
        viewPager.d = null;
        // A newly selected page gets the current caption state without animation.
        updateFragment(position, captionsVisible, false);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Photogallery_1580942513_cb91f501aa_activity_title);
    }

    /**
     * @return Analytics activity category.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }
    
    @Override
    protected int getDetailOverridesResId() {
        int resId;

        // The two unpinned detail styles are mapped to their pinned counterparts; any other style
        // from the superclass is returned unchanged.
        resId = super.getDetailOverridesResId();

        if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else {
            if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
                resId = R.style.DetailOverrides_PinnedNoImage;
            }
        }
        return resId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    @SuppressWarnings("unused")
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the literal
        // "material".
        return parentChecker.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on group ID, matching the groups added in onCreateContextMenu: 1 sets the
        // wallpaper, 3 shares, and 2 is consumed with no action. Only the share branch uses the
        // current position.
        boolean result;

        result = false;

        int position;

        position = viewPager.getCurrentItem();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        checkPermissionAndSetWallpaper();
                    }
                    // Returns true even when wallpaper is disabled, so the event is consumed
                    // either way.
                    result = true;
                    break;
                case 2:
                    result = true;
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent intent = createShareChooser(position);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int margin;
        int pos;
        Bundle extras;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Photogallery_1580942513_cb91f501aa_activity_title);

        // After recreation the flag defaults to true if the key is missing; a fresh start uses
        // captionsEnabled instead.
        captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsEnabled;
        viewerSettings = ViewerSettings.create(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The pair must stay balanced, because
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(wallpaperChangeReceiver, filter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 this gives 32 px.
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        // The activity itself listens for page events so it can keep caption visibility in sync
        // while swiping.
        viewPager.setOnPageChangeListener(this);
        
        if (useIntentIndex) {
            pos = -1;
            extras = getIntent().getExtras();
            if (extras != null) {
                // A missing extra yields -1, and the pager then stays on page 0. Otherwise
                // setCurrentItem jumps there without animation.
                pos = extras.getInt("index_position", -1);
            }
            if (pos != -1) {
                viewPager.setCurrentItem(pos, false);
            }
        }

        // An ad is requested here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSlot.CONTENT);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            // Group IDs 1 and 3 are what onContextItemSelected switches on; the item ID and order
            // are both 0.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // Items from the inflated menu are removed according to the feature flags, so disabled
            // actions never appear.
            if (!captionsEnabled) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // Share is added in code with R.id.share so that onOptionsItemSelected handles it, and
            // it is always shown in the action bar.
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdSlot.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(wallpaperChangeReceiver);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId;
        int position;

        result = false;

        itemId = item.getItemId();
        switch (itemId) {
            case R.id.captions:
                // The shared flag is flipped first, so pages that getItem builds later also pick
                // up the new value.
                captionsVisible = !captionsVisible;
                position = viewPager.getCurrentItem();
                // Only the current page animates. The loop below updates the other live pages
                // instantly and skips positions whose weak reference is missing or cleared; those
                // pages get the flag when they are rebuilt.
                updateFragment(position, captionsVisible, true);

                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    PhotoViewerFragment fragment = (PhotoViewerFragment) (pagerAdapter.fragments.get(i) != null ?
                                pagerAdapter.fragments.get(i).get() : null);
                    if (i != position && fragment != null) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                
                result = true;
                break;
            case R.id.set_as_wallpaper:
                // No flag check here: this item is removed from the menu when wallpaper is
                // disabled, and setWallpaper checks the flag again.
                checkPermissionAndSetWallpaper();
                result = true;
                break;
            case R.id.share:
                position = viewPager.getCurrentItem();
                Intent chooser = createShareChooser(position);
                // The chooser is null when sharing is off or the copy failed; the item is still
                // reported as handled.
                if (chooser != null) {
                    startActivity(chooser);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        if (state != null) {
            // Uses the same true default as onCreate, and is set before super so restored views
            // already see it.
            captionsVisible = state.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (state != null) {
            // Written after super so the key goes into the same bundle the framework fills.
            state.putBoolean("CaptionState", captionsVisible);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * Wraps buildShareIntent in a system chooser titled share_using. Returns null when sharing is
     * disabled or the intent could not be built.
     */
    private Intent createShareChooser(int position) {
        Intent chooser;

        chooser = null;
        if (shareEnabled) {
            Intent intent = buildShareIntent(position);
            if (intent != null) {
                chooser = Intent.createChooser(intent, getString(R.string.share_using));
            }
        }
        return(chooser);
    }

    /**
     * Copies the asset into the app's internal files directory under a timestamp name and shares
     * it through a FileProviderWrapper URI with authority "<package>.provider". Each share writes
     * a new file. Any exception during the copy or URI creation yields null.
     */
    private Intent buildShareIntent(int position) {
        Intent intent;

        intent = null;
        if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            String path = getPhotoPath(position);
            if (path != "") {
                // The extension is taken from the last dot, dot included: "gallery_0/p.jpg" gives
                // ".jpg", so a timestamp of 12345 names the copy "12345.jpg".
                String ext = path.substring(path.lastIndexOf("."));
                String filename = String.valueOf(System.currentTimeMillis()) + ext;
                File imageFile = new File(getFilesDir(), filename);
                Uri uri;
                try {
                    int read;
                    byte[] buffer = new byte[1024];
                    try (InputStream is = getAssets().open(path);
                         FileOutputStream fos = new FileOutputStream(imageFile)) {
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((read = is.read(buffer, 0, buffer.length)) > 0) {
                            fos.write(buffer, 0, read);
                        }
                    }

                    uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", imageFile);
                    // Lets the receiving app read the content URI without holding a storage
                    // permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
                catch (Exception ioe) {
                    intent = null;
                }
            }
            else {
                intent = null;
            }
        }
        return(intent);
    }

    /**
     * Returns the asset path for a position, or "" when the position lies outside the files array.
     * Callers test against "" before using the path.
     */
    private String getPhotoPath(int position) {
        String path;
        String [] photoFiles;
        boolean valid;

        path = "";

        photoFiles = getResources().getStringArray(R.array.Photogallery_1580942513_cb91f501aa_photo_files);
        valid = false;
        if (position >= 0) {
                if (position < photoFiles.length) {
                    if (photoFiles [position] != "") {
                        valid = true;
                    }
                }
            }
        if (valid) {
            path = "Photogallery_1580942513_cb91f501aa/gallery_0/" + photoFiles[position];
        }

        return path;
    }

    private void checkPermissionAndSetWallpaper() {
        // The request code 2 ties this request to case 2 in onRequestPermissionsResult.
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system asks for it. Both of its buttons share
            // one listener, and only the positive button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Photogallery_1580942513_cb91f501aa_Content.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        }
        else {
            // With the permission already granted, the wallpaper is set for the page shown now.
            setWallpaper(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Uses the page that is current when the result arrives, which may differ from
                    // the one shown when the request began.
                    setWallpaper(viewPager.getCurrentItem());
                }
                break;
            }

            default:
                // Request codes other than 2 go to the superclass.
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener listener) {
        // Both buttons call the same listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create()
                .show();
    }

    /**
     * Copies an asset descriptor's stream to a file through an 8 KB buffer. Read, write and close
     * failures are printed and rethrown, so the caller must handle IOException.
     */
    private static void copyAsset(AssetFileDescriptor afd, File dest) throws IOException{
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            int n = 0;
            while ((n=in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    private Uri prepareImageUri(int position, boolean forWallpaper) {
        Uri imageUri;

        imageUri = null;
        
        String imagePath = getPhotoPath(position);
        final String filenamePrefix = "wallpaper";
        if (imagePath != "") {
            AssetFileDescriptor afd;
            Uri sourceUri;
            String segment;
            String fnPrefix;
            String fnSuffix;
            int pos;
            File dstDir;
            String dstDirPath;
            File dstFile;
            Uri dstUri;
            
            sourceUri = Uri.parse(imagePath);
            if (sourceUri != null) {

                segment = sourceUri.getLastPathSegment();
                fnSuffix = segment.substring(segment.lastIndexOf("."));
                if (forWallpaper) {
                    if (segment != null && !"".equals(segment)) {
                        fnPrefix = filenamePrefix;
                        pos = segment.lastIndexOf(".");
                        fnSuffix = segment.substring(pos);
                    }
                    else {
                        fnPrefix = filenamePrefix;
                        fnSuffix = ".jpg";
                    }
                }
                else {
                    if (segment != null && !"".equals(segment)) {
                        fnPrefix = segment;
                    }
                    else {
                        fnPrefix = "image";
                        fnSuffix = ".jpg";
                    }
                }
                
                // Both branches name the same kind of location: a fixed subfolder under Pictures
                // on external storage. Only the API used to find Pictures differs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dstDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), File.separator + "Mikecrack");
                } else {
                    dstDir = new File(Environment.getExternalStorageDirectory()
                            + File.separator + "Pictures"
                            + File.separator + "Mikecrack");
                }

                // The folder is created on demand before a unique name is chosen inside it.
                if (!dstDir.exists()) {
                    dstDir.mkdirs();
                }
                
                dstDirPath = dstDir.getAbsolutePath();
                if (dstDirPath  != null) {
                    dstUri  = Uri.parse(uniqueFileUrl(dstDirPath, fnPrefix, fnSuffix));
                    if (dstUri != null) {
                        dstFile = new File(dstUri.getPath());
                    }
                    else {
                        dstFile = null;
                    }
                }
                else {
                    dstFile = null;
                    dstUri = null;
                }
                
                if (dstFile != null) {
                    try {
                        afd = getResources().getAssets().openFd(imagePath);
                        copyAsset(afd, dstFile);
                        // Asks the media scanner to index the new file so that it can appear in
                        // MediaStore and gallery apps.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy returns null, so setAsImage shows no chooser.
                        dstUri = null;
                    }
                }

                imageUri = dstUri;
            }
        }

        return imageUri;
    }

    /**
     * Looks up a MediaStore image row by its _data path and builds a content URI from its _ID; an
     * _ID of 42 gives EXTERNAL_CONTENT_URI + "/42". If no row is found and the file exists, a row
     * is inserted and its URI returned; otherwise the result is null.
     */
    private static Uri findMediaUri(Context context, File imageFile) {
        Cursor cursor;
        int ix;
        Uri result;
        String path;

        result = null;

        path = imageFile.getAbsolutePath();

        cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                "_data=? ", new String[]{path}, null);

        if (cursor != null && cursor.moveToFirst()) {
            // file is already in MediaStore, use found ID to build Uri & return
            ix = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int id = cursor.getInt(ix);
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        else {
            if (imageFile.exists()) {
                // file isn't in MediaStore yet, add & return Uri
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                result = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        // The cursor is closed on both branches, whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
        
        return result;
    }

    private void setWallpaper(int position) {

        if (wallpaperEnabled) {
            // Streams the asset straight to WallpaperManager only below Gingerbread and when
            // WallpaperHelper reports no set-as support. Every other case goes through the set-as
            // chooser in setAsImage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.supportsSetAs()) {
                String path = getPhotoPath(position);
                if (path != "") {
                    try (InputStream is = getResources().getAssets().open(path)) {
                        // Set before setStream, so the change broadcast that follows finds a
                        // pending set and shows the success toast.
                        wallpaperPending = true;
                        WallpaperManager manager = WallpaperManager.getInstance(this);
                        manager.setStream(is);
                        getActivityTitleForAnalytics();
                    } catch (IOException ioe) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                setAsImage(position);
            }
        }
    }

    /**
     * Makes a public copy of the photo, gets a MediaStore content URI for it, and offers it
     * through an ACTION_ATTACH_DATA chooser so the user can pick a wallpaper or other target.
     */
    private void setAsImage(int position) {

        if (wallpaperEnabled) {

            final String imagePath;
            final Uri imageUri;
            Uri mediaUri;

            imagePath = getPhotoPath(position);

            if (imagePath != "") {
                // Passes wallpaperEnabled as forWallpaper; it is always true here because of the
                // check above, so the copy gets the "wallpaper" name prefix.
                imageUri = prepareImageUri(position, wallpaperEnabled);

                 // The filesystem path of the copy is used to find or insert the MediaStore row;
                 // the content URI from that row is what gets attached.
                 mediaUri = imageUri != null ? findMediaUri(this, new File(imageUri.getPath())) : null;

                // Without a copy or a MediaStore row there is nothing to attach, and nothing is shown.
                if (mediaUri != null) {
                     final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                     intent.setDataAndType(mediaUri, "image/*");
                     intent.putExtra("mimeType", "image/*");
                     // Lets the chosen app read and write the MediaStore entry.
                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                     final Intent chooser = Intent.createChooser(intent,
                             getString(R.string.set_as_chooser_title));
                     // The chooser starts in a new task.
                     chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     getActivityTitleForAnalytics();
                     try {
                         startActivity(chooser);
                     }
                     catch (ActivityNotFoundException e) {
                         // No app handles ACTION_ATTACH_DATA. A helper fallback is shown if one
                         // exists; otherwise the asset is streamed to WallpaperManager directly.
                         if (WallpaperHelper.hasFallback()) {
                             WallpaperHelper.showFallback(this);
                         } else {
                             // No choice but setting it as wallpaper
                             try {
                                 if (imagePath != "") {
                                     try (InputStream is = getResources().getAssets().open(imagePath)) {
                                         // Same pending-flag handling as setWallpaper, so the
                                         // receiver can confirm success with a toast.
                                         wallpaperPending = true;
                                         WallpaperManager manager = WallpaperManager.getInstance(this);
                                         manager.setStream(is);
                                         getActivityTitleForAnalytics();
                                     } catch (IOException ioe) {
                                         wallpaperPending = false;
                                         Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                     }
                                 }
                             } catch (NullPointerException npe) {
                             }
                         }
                     }
                 }
            }
        }
    }

    private static String uniqueFileUrl(String path, String filenamePrefix, String filenameSuffix) {
        String filename;
        File file;
        int suffix;

        filename = filenamePrefix + filenameSuffix;
        file = new File(path, filename);
        suffix = 0;
        while (file.exists()) {
            suffix++;
            filename = filenamePrefix + String.valueOf(suffix) + filenameSuffix;
            file = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

}
