package com.ixlerel.dev6517.app161119;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    /**
     * Asset folder of the gallery's photos; asset() prefixes every name with it.
     */
    private static final String DIR = "Photogallery_1580942513_cb91f501aa/gallery_0/";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the screen as Android does: by the launcher intent of the app's package.
     */
    private ActivityController<Photogallery_1580942513_cb91f501aa_Content> launch(Integer index) {
        // The intent is resolved from the manifest, and the assertion below pins it to the content
        // screen, so a change of launcher activity fails here.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (index != null) {
            // When index is null the extra is left out, which exercises the screen's default page.
            intent.putExtra("index_position", index);
        }
        assertEquals(Photogallery_1580942513_cb91f501aa_Content.class.getName(), intent.getComponent().getClassName());
        ActivityController<Photogallery_1580942513_cb91f501aa_Content> controller =
                Robolectric.buildActivity(Photogallery_1580942513_cb91f501aa_Content.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        // Runs every task that is already queued on the main looper, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View page(Activity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        String title = activity.getResources().getStringArray(
                R.array.Photogallery_1580942513_cb91f501aa_photo_titles)[position];
        // Matches by title text, so the lookup does not depend on the order in which the pager
        // holds its children; a page the pager has not created yet yields null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.photo_title)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Copies in 4096-byte chunks until read returns -1, then closes the stream, so it serves
        // assets, content URIs and files alike.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private byte[] asset(String name) throws IOException {
        return read(app.getAssets().open(DIR + name));
    }

    @Test
    public void launcherOpensViewerOnFirstOrIndexedPhoto() throws Exception {
        Photogallery_1580942513_cb91f501aa_Content activity = launch(null).get();

        assertEquals("Photo Gallery", activity.getSupportActionBar().getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        View first = page(activity, 0);
        Bitmap photo = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.photo)).getDrawable()).getBitmap();
        assertEquals(160, photo.getWidth());
        // The centre of the 160-pixel-wide photo, at x 80 and y 60; a strong red channel with a
        // weak green one shows that the first photo really was decoded.
        int centre = photo.getPixel(80, 60);
        assertTrue(Color.red(centre) > 0xC0 && Color.green(centre) < 0x60);
        assertNotNull(activity.findViewById(R.id.contentAdLayout));

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.set_as_wallpaper));
        // The options menu built here has share and set-as-wallpaper items, but no captions item.
        assertNull(menu.findItem(R.id.captions));

        assertEquals(2, ((ViewPager) launch(2).get().findViewById(R.id.pager)).getCurrentItem());
        // A negative index does not fail; the screen opens on the first page.
        assertEquals(0, ((ViewPager) launch(-1).get().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void captionToggleReachesLivePagesAndSurvivesRecreation() throws Exception {
        ActivityController<Photogallery_1580942513_cb91f501aa_Content> controller = launch(null);
        Photogallery_1580942513_cb91f501aa_Content activity = controller.get();
        View first = page(activity, 0);
        assertEquals("A red square on white",
                ((TextView) first.findViewById(R.id.photo_caption)).getText().toString());
        // Captions start hidden before any toggle.
        assertEquals(View.GONE, first.findViewById(R.id.caption_panel).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.captions);
        // Advancing the clock by a second lets the fade finish, so its end action has set the
        // final visibility.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, first.findViewById(R.id.caption_panel).getVisibility());
        // The second page was never current, so its panel being visible shows that the toggle
        // reaches every live page, not only the one on screen.
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.caption_panel).getVisibility());

        // After the activity is destroyed and rebuilt, the caption state must still hold.
        controller.recreate();
        idle();
        View recreated = page(controller.get(), 0);
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.caption_panel).getVisibility());
    }

    private void assertSharesPhoto(Intent chooser, String photo) throws IOException {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority must match the app's FileProvider; reading the URI back through the
        // content resolver shows that the shared file is a byte-exact copy of the asset.
        assertEquals("com.ixlerel.dev6517.app161119.provider", stream.getAuthority());
        assertArrayEquals(asset(photo), read(app.getContentResolver().openInputStream(stream)));
    }

    /**
     * One test for both, as FileProvider caches its roots for the whole run.
     */
    @Test
    public void shareFromOptionsMenuAndFromLongPressContextMenuHandsOnCurrentPhoto() throws Exception {
        Photogallery_1580942513_cb91f501aa_Content activity = launch(1).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The screen was opened at index 1, so the photo handed on is green_circle.jpg.
        assertSharesPhoto(shadowOf(activity).getNextStartedActivity(), "green_circle.jpg");

        // The long press goes through the context menu that the page registered, which the
        // activity shows as a dialog once the looper idles.
        page(activity, 1).findViewById(R.id.photo).performLongClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Photo", shadowOf(dialog).getTitle());
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Set as wallpaper", dialog.getListView().getAdapter().getItem(0).toString());
        assertEquals("Share", dialog.getListView().getAdapter().getItem(1).toString());
        // Position 1 is the Share entry, per the adapter checks above.
        dialog.getListView().performItemClick(null, 1, 1);
        assertSharesPhoto(shadowOf(activity).getNextStartedActivity(), "green_circle.jpg");

        // A copy that cannot be written shares nothing and keeps the screen open.
        File files = activity.getFilesDir();
        for (File copy : files.listFiles()) {
            copy.delete();
        }
        // With the emptied directory removed and a plain file put at its path, any attempt to
        // write a copy under the files directory fails.
        files.delete();
        files.createNewFile();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Stands in for the legacy media store, which keeps rows by their _data path.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Row ids are one-based list positions: insert returns the new size as the id, so the nth
         * path inserted gets id n, and a query for that path returns the same n.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
            // args[0] is the path the caller asks about; no match returns an empty cursor, telling
            // the caller the file is not registered yet.
            if (paths.contains(args[0])) {
                cursor.addRow(new Object[] {paths.indexOf(args[0]) + 1});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString(MediaStore.Images.Media.DATA));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void assertOffersToSetAs(Intent chooser) {
        assertEquals("Set photo as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Only a URI from the provider registered under the media authority starts with this
        // prefix, so this shows the copy was registered there.
        assertTrue(attach.getData().toString().startsWith("content://media/"));
    }

    @Test
    public void setAsWallpaperCopiesCurrentPhotoAndOffersItToSetAs() throws Exception {
        // Registering the provider under the media authority routes the app's media store inserts
        // and queries to LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        // Granted up front, so the wallpaper action proceeds without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Photogallery_1580942513_cb91f501aa_Content activity = launch(2).get();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Mikecrack");

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // The current photo, index 2, is blue_triangle.jpg, and the first copy is saved as
        // wallpaper.jpg in a folder under Pictures.
        assertArrayEquals(asset("blue_triangle.jpg"), read(new FileInputStream(new File(dir, "wallpaper.jpg"))));
        assertOffersToSetAs(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // A second tap keeps the first copy and writes wallpaper1.jpg next to it.
        assertArrayEquals(asset("blue_triangle.jpg"), read(new FileInputStream(new File(dir, "wallpaper1.jpg"))));
        assertOffersToSetAs(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermissionFirst() throws Exception {
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Photogallery_1580942513_cb91f501aa_Content activity = launch(2).get();

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        // Without the rationale flag no dialog appears; the permission is requested at once, with
        // request code 2.
        assertNull(ShadowDialog.getLatestDialog());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);

        // With the rationale flag set, the next tap shows an explanation before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Declining the explanation requests nothing, so the last request is still the same
        // object.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the explanation issues a fresh request with the same code.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Cleared so that only what the permission results start is seen below.
        shadowOf(activity).clearNextStartedActivities();
        // A denial and an empty result, as when the request is cancelled, both start nothing.
        activity.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(2, permissions, new int[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(permissions);
        // Once the permission is really granted, a granted result carries on to the set-as
        // chooser.
        activity.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertOffersToSetAs(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Keeps what WallpaperManager is handed. Robolectric 4.18.1's own shadow of WallpaperManager
     * names an SDK 36 class and cannot be loaded at SDK 35.
     */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        /**
         * Static, so the test can read the bytes after the call without holding the shadow
         * instance.
         */
        static byte[] wallpaper;

        @Implementation
        protected int setStream(InputStream data, Rect visibleCropHint, boolean allowBackup, int which) throws IOException {
            wallpaper = read(data);
            return 1;
        }
    }

    @Test
    @Config(shadows = RecordingWallpaperManager.class)
    public void withoutSetAsAppWallpaperManagerTakesPhotoAndChangeIsToastedOnce() throws Exception {
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With activity checking on, starting an intent that no activity resolves fails, which
        // leaves the set-as chooser without a taker and sends the photo to WallpaperManager
        // instead.
        shadowOf(app).checkActivities(true);
        Photogallery_1580942513_cb91f501aa_Content activity = launch(2).get();

        shadowOf(activity).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(asset("blue_triangle.jpg"), RecordingWallpaperManager.wallpaper);
        // Nothing is toasted when the photo is handed over; the message waits for the change
        // broadcast.
        assertEquals(0, ShadowToast.shownToastCount());

        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // Two change broadcasts produce exactly one toast, so the success message is shown only
        // once.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }
}
