/*
 * Drives the screenshot feature through the launcher screen and a ScreenshotService run by hand:
 * turning it on with its two permissions, the one-time folder offer, frames shown over new
 * screenshots, dialling by tap, the window closing, and deleting a picked screenshot through a
 * chosen document tree. New pictures are fed in by adding rows to Media and notifying the image's
 * MediaStore URI. The overlay is found among the views held by the service's shadowed
 * WindowManager. Media rows and Docs deletions are static and cleared before each test, since each
 * provider instance and the test share them.
 */
package by.obmedex.nomeronabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    /** MediaStore's images: rows of id, name, folder and a picture, newest last. */
    public static class Media extends ContentProvider {
        /**
         * Each row is {id as a Long, display name, relative folder, PNG bytes}.
         */
        static final List<Object[]> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(cols);
            // Rows are walked from last added to first, so any query lists the newest image first.
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] r = rows.get(i);
                if (uri.getPathSegments().size() > 3 && ContentUris.parseId(uri) != (long) r[0]) continue;
                MatrixCursor.RowBuilder b = c.newRow();
                // "_id" gets the id and "_display_name" the name; every other requested column
                // gets the folder string.
                for (String col : cols) b.add(col.equals("_id") ? r[0] : col.equals("_display_name") ? r[1] : r[2]);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // The matching row's PNG is written to a new temp file opened read-only; an id
                // with no row gives an empty file.
                File f = File.createTempFile("shot", ".png");
                for (Object[] r : rows) if ((long) r[0] == ContentUris.parseId(uri)) Files.write(f.toPath(), (byte[]) r[3]);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The external storage documents provider: records the documents deleted through it. */
    public static class Docs extends Media {
        /**
         * Document ids passed to delete requests, in the order they arrive.
         */
        static final List<String> deleted = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches the provider through call with the document
            // URI under EXTRA_URI; other methods are ignored and answered with null.
            Uri doc = extras.getParcelable(DocumentsContract.EXTRA_URI);
            if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method)) deleted.add(DocumentsContract.getDocumentId(doc));
            return null;
        }
    }

    /**
     * A tree URI whose document id is "primary:Pictures/Screenshots" once percent-decoded.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3APictures%2FScreenshots";
    private Activity a;
    private ServiceController<ScreenshotService> service;

    @Before
    public void setUp() throws Exception {
        Media.rows.clear();
        Docs.deleted.clear();
        // Registering under "media" makes MediaStore URIs resolve to Media; Docs takes the
        // external storage documents authority, so tree and document URIs resolve to it.
        Robolectric.setupContentProvider(Media.class, "media");
        Robolectric.setupContentProvider(Docs.class, "com.android.externalstorage.documents");
        a = Start.launcher();
    }

    @After
    public void tearDown() {
        // service is only set by startService, so tests that never start it skip this.
        if (service != null) service.destroy();
    }

    /** A white picture with each line written in black, as a screenshot with text on it. */
    static byte[] png(String... lines) throws Exception {
        // Width 900, height 80 per line plus 40; line i is drawn at x = 40 on baseline 70 + 80 *
        // i, e.g. two lines give 200 px with baselines 70 and 150. OcrTest's expected frame relies
        // on this layout.
        BufferedImage img = new BufferedImage(900, 80 * lines.length + 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 40));
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 70 + 80 * i);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void addImage(long id, String name, String folder, String... lines) throws Exception {
        Media.rows.add(new Object[]{id, name, folder, png(lines)});
        // The change is announced on the image's own MediaStore URI, as when a new picture is
        // saved.
        a.getContentResolver().notifyChange(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), null);
    }

    /** Turns the feature on with both permissions and runs the service that it starts. */
    private ScreenshotService startService() {
        // Both permissions are granted first so the click turns the feature on and starts the
        // service at once rather than asking for them.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Ui.find(a, "Включить номера на скриншотах").performClick();
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(ScreenshotService.class.getName(), started.getComponent().getClassName());
        // The controller is kept in the field so tearDown can destroy the service.
        service = Robolectric.buildService(ScreenshotService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private static OverlayView overlay(ScreenshotService s) {
        // Null while no results window is added to the service's WindowManager.
        ShadowWindowManagerImpl wm = Shadow.extract(s.getSystemService(WindowManager.class));
        for (View v : wm.getViews()) {
            if (v instanceof OverlayView) return (OverlayView) v;
        }
        return null;
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up go to the same point; ResultsWindow acts only on ACTION_UP.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Intent nextActivity() {
        return shadowOf(a.getApplication()).getNextStartedActivity();
    }

    @Test
    public void toggleAsksOverlayThenMediaAccess() {
        // Without overlay permission the click opens the overlay settings screen; once that is
        // granted, the next click asks for READ_MEDIA_IMAGES with request code 2, and the feature
        // is on only after the result reports the grant.
        Ui.find(a, "Включить номера на скриншотах").performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        Ui.find(a, "Включить номера на скриншотах").performClick();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(ScreenshotService.enabled(a));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Result 0 is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{0});
        assertTrue(ScreenshotService.enabled(a));
        assertEquals(ScreenshotService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void toggleTurnsOnOffersFolderOnceAndTurnsOff() {
        startService();
        assertTrue(ScreenshotService.enabled(a));
        // The folder offer dialog shows within two seconds of main-looper time after turning on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.dismiss();
        Ui.find(a, "Выключить номера на скриншотах").performClick();
        assertFalse(ScreenshotService.enabled(a));
        assertEquals(ScreenshotService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowAlertDialog.reset();
        // Turning on a second time must not show the offer again, so it is made at most once.
        Ui.find(a, "Включить номера на скриншотах").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void leavingRightAfterTurningOnShowsNoOffer() {
        startService();
        // Finishing the activity before those two seconds pass means no offer dialog appears.
        a.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void severalNumbersDialOnlyByFrame() throws Exception {
        ScreenshotService s = startService();
        addImage(5, "Screenshot_20261218-101010.png", "Pictures/Screenshots/",
                "Call +375 29 123-45-67 now", "or 8 (029) 765-43-21");
        // Recognition runs off the main thread, so the test waits for the window to be added.
        Ui.await(() -> overlay(s) != null);
        OverlayView v = overlay(s);
        assertEquals(2, v.dets.size());
        shadowOf(a.getApplication()).clearNextStartedActivities();
        // The bottom-right corner lies outside both frames; with several numbers such a tap dials
        // nothing and leaves the window up.
        tap(v, v.getWidth() - 1, v.getHeight() - 1);
        assertNull(nextActivity());
        assertTrue(overlay(s) != null);
        // onScreen turns the frame into view pixels, and a tap at its centre dials the second
        // number and closes the window.
        RectF second = v.onScreen(v.dets.get(1));
        tap(v, second.centerX(), second.centerY());
        Intent dial = nextActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:80297654321", dial.getDataString());
        assertNull(overlay(s));
    }

    @Test
    public void otherImagesShowNothingAndWindowGoesAfterTimeoutOrScreenOff() throws Exception {
        ScreenshotService s = startService();
        // A camera picture outside the screenshot folder shows no window, checked after both
        // looper time and real time pass so any background work would have finished.
        addImage(5, "IMG_20261218.jpg", "DCIM/Camera/", "Call +375 29 123-45-67 now");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay(s));
        addImage(6, "Screenshot_1.png", "Pictures/Screenshots/", "Call +375 29 123-45-67 now");
        Ui.await(() -> overlay(s) != null);
        // Nine seconds of main-looper time run the timeout ResultsWindow posts, which removes the
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(overlay(s));
        addImage(7, "Screenshot_2.png", "Pictures/Screenshots/", "Call +375 29 123-45-67 now");
        Ui.await(() -> overlay(s) != null);
        // The screen-off broadcast reaches the receiver ResultsWindow registers in show and closes
        // the window.
        a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay(s));
    }

    @Test
    public void pickedScreenshotIsDeletedThroughChosenTree() throws Exception {
        Ui.find(a, "Удалять скриншот после набора: выбрать папку").performClick();
        // Choosing a folder opens the system tree picker; the returned tree URI is stored as
        // "shotTree" and the button label changes to «включено».
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
        assertEquals(TREE, a.getSharedPreferences("n", Context.MODE_PRIVATE).getString("shotTree", ""));
        Ui.find(a, "Удалять скриншот после набора: включено");

        ScreenshotService s = startService();
        addImage(9, "Screenshot_3.png", "Pictures/Screenshots/", "Call +375 29 123-45-67 now");
        Ui.await(() -> overlay(s) != null);
        // With a single number a tap anywhere, here at (1, 1), picks it.
        tap(overlay(s), 1, 1);
        assertEquals("tel:+375291234567", nextActivity().getDataString());
        Ui.await(() -> !Docs.deleted.isEmpty());
        // The deleted document id is the tree's id joined with the picture's display name.
        assertEquals("primary:Pictures/Screenshots/Screenshot_3.png", Docs.deleted.get(0));

        // Clicking the same button again turns the deletion off.
        Ui.find(a, "Удалять скриншот после набора: включено").performClick();
        assertFalse(ShotCleaner.enabled(a));
    }
}
