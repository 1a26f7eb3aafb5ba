/*
 * Builds the recording settings page and handles the storage-folder pick that comes back to it.
 * buildScreen adds entries for chunk length and free space to keep, two dropdowns whose labels are
 * generated from lists of audio sample rates and video bitrates, a video format list backed by an
 * OptionTable, a saved-location entry and a thumbnail rebuild action. On API 19 and above, the
 * saved location is a click entry whose result arrives in onActivityResult under request code 42;
 * below that, createStorageLocationPreference lists writable mount points parsed from the mount
 * command. ThumbnailMigrationTask regenerates JPEG thumbnails for every media file the storage
 * endpoint lists, then compacts the thumbnail database.
 */
package com.garbelio.webcam.configpages;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.navigation.AppLog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.settings.listeners.AacBitrateChange;
import app.settings.listeners.ChunkSizeChange;
import app.settings.listeners.ConfigPageBase;
import app.settings.listeners.FreeSpaceChange;
import app.settings.listeners.ZentarixEnableTask;
import app.settings.listeners.RecordDirectoryPick;
import app.settings.listeners.VideoBitrateChange;
import app.settings.listeners.VideoFormatChange;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.garbelio.webcam.Interop;
import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PrefStore.IntKey;
import com.garbelio.webcam.utils.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import options.Column;
import options.OptionTable;
import ui.ProgressTask;

import documents.DocumentEntry;
import endpoints.StorageEndpoint;
import kinds.EndpointKind;

public class RecorderConfiguration extends ConfigPageBase {
    public static final int DEFAULT_VALUE = 0;
    /**
     * Set in buildScreen from the video format list, the STREAMING index, the format table and its
     * label column.
     */
    public ZentarixEnableTask videoFormatState;
    /**
     * Set only on the API 19 and above path, which is why onActivityResult checks it for null
     * before updating the summary.
     */
    public PreferenceScreen savedLocationPreference;

    @Override
    public final void buildScreen() {
        AppLog.debug(new String[]{"Opened RecorderConfiguration"});
        Context context = requireActivityContext();
        PreferenceScreen ps = ScreenFactory.createScreen(context);

        ps.addPreference(editTextPref(
                R.string.chunk_size, R.string.chunk_size_edit, IntKey.VideoChunkLen, new ChunkSizeChange(this)));
        ps.addPreference(editTextPref(
                R.string.keep_free_space,
                R.string.keep_free_space_edit, IntKey.VideoFreeSpace, new FreeSpaceChange(this)));

        // Each sample rate becomes a label by replacing $KBITS with the rate divided by 1000,
        // formatted to at most two decimals; 44100 gives 44.1 and 96000 gives 96.
        List<Integer> sampleRates = Arrays.asList(96000, 88200, 64000, 48000, 44100,
                32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350);
        List<String> audioRateLabels = new ArrayList<>();
        String audioBrateTpl = getString(R.string.audio_bitrate_template);
        NumberFormat format = new DecimalFormat("#.##");
        for (int sampleRate : sampleRates) {
            audioRateLabels.add
                    (
                            audioBrateTpl.replace("$KBITS",
                                    format.format(
                                            sampleRate / 1000.0
                                    ))
                    );
        }

        // The same rate list and labels go to both the dropdown and AacBitrateChange, so both see
        // the items in the same order.
        ps.addPreference(dropdownPref(R.string.compressed_audio_bitrate,
                -1, PrefStore.getInt(IntKey.AacBitrate), -1, sampleRates, audioRateLabels, new AacBitrateChange(sampleRates, audioRateLabels)));

        // Rates are in bits per second. Multiplying by 60 stays within int range even for the
        // largest entry, since 16000000 × 60 = 960000000.
        List<Integer> videoRates = Arrays.asList(400000, 700000, 1200000, 1500000,   2000000,
                2500000,  4000000,  8000000,  12000000, 16000000);
        List<String> videobrateLabels = new ArrayList<>();
        String videoBrateTpl = getString(R.string.video_bitrate_template);
        for (int vrate : videoRates) {
            String label = videoBrateTpl.replace("$KBITS", format.format(vrate / 1000.0));
            // vrate is in Bits/s. We need MB/m; (vrate [bits/s] * 60[s/min] / 8 [b/B]) [B/m] / 10^6 [B/MB]
            label = label.replace("$MBM", format.format((vrate * 60) / 8e6));
            // For example, 1200000 gives $KBITS 1200 and $MBM 1200000 × 60 / 8e6 = 9, and 8000000
            // gives 8000 and 60.
            videobrateLabels.add(label);
        }

        ps.addPreference(dropdownPref(R.string.video_bitrate,
                -1, PrefStore.getInt(IntKey.VideoBitrate), -1, videoRates, videobrateLabels, new VideoBitrateChange(videoRates, videobrateLabels)));
    
    
        Column<Integer> labelsKey = AppLog.resourceColumn();
        Column<Integer> valuesKey = AppLog.numberColumn();
        OptionTable formats = OptionTable.create(context, new Object[0], new Column[]{labelsKey, valuesKey});
        // Pairs of label resource and stored value; the format values are 4 and 0, and the indexes
        // below are looked up in the table rather than fixed.
        formats.setOptions(new Object[]{
                R.string.video_format_cisco, 4,
                R.string.video_format_mp4, 0
        });
        // Both indexes are looked up by stored value, so the list order can change without
        // breaking the mapping from value to position.
        int STREAMING = formats.indexOf(4, valuesKey);
        int MP4 = formats.indexOf(0, valuesKey);
    
        // previousFormatIndex and selectedFormatIndex are both the position of the stored
        // VideoFormat value. The first is handed to VideoFormatChange, and the second sets the
        // initial selection.
        int previousFormat = PrefStore.getInt(IntKey.VideoFormat);
        int previousFormatIndex = formats.indexOf(previousFormat, valuesKey);
    
        int selectedFormatIndex = formats.indexOf(PrefStore.getInt(IntKey.VideoFormat), valuesKey);
        ListPreference videoFormat = listPref(R.string.video_format, -1, null, selectedFormatIndex, null, formats.getTextArray(labelsKey), new VideoFormatChange(this, previousFormatIndex, MP4, context, formats, labelsKey, STREAMING, valuesKey));
        videoFormatState = new ZentarixEnableTask(videoFormat, STREAMING, formats, labelsKey);
        ps.addPreference(videoFormat);
    
        // If building the location entry throws a RuntimeException, the page is built without it.
        try {
            // From API 19 on, the location is chosen through a click handler. The summary shows
            // the external storage path when no SAF target is stored, and the stored blurb
            // otherwise; older versions use the mount-point list instead.
            if (Build.VERSION.SDK_INT >= 19) {
                PreferenceScreen location = clickPref(R.string.saved_video_location, -1, new RecordDirectoryPick(this));
                File path = Environment.getExternalStorageDirectory();
                String pathString = path.getPath();
                if ("".equals(PrefStore.getString(PrefStore.StringKey.VideoTargetSaf))) {
                    location.setSummary(pathString);
                } else {
                    location.setSummary(PrefStore.getString(PrefStore.StringKey.VideoTargetSafBlurb));
                }
                this.savedLocationPreference = location;
                ps.addPreference(location);
            } else {
                ps.addPreference(createStorageLocationPreference());
            }
        } catch (RuntimeException ignored) {
        }
    
        ps.addPreference(clickPref(R.string.rebuild_thumbnails, -1, new RebuildThumbnailsClick(context)));
    
        attachScreen(ps);
    }

    /**
     * Lists the default external storage path plus every mount point that passes the filters and a
     * write test, then returns a list preference over them with the current folder preselected.
     */
    public final ListPreference createStorageLocationPreference() {
        File defaultPath = Environment.getExternalStorageDirectory();
        String pathString = defaultPath.getPath();
        ArrayList<String> possibleMountpoints = new ArrayList<>();
        possibleMountpoints.add(pathString);
        ByteArrayOutputStream mountoutBAOS = new ByteArrayOutputStream();
        Process mountCommand = null;
        try {
            // Runs the mount command and copies its whole output into memory. An IOException is
            // logged and leaves whatever output had already been read.
            mountCommand = Runtime.getRuntime().exec("mount");
            InputStream mountout = mountCommand.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = mountout.read(buffer)) > 0) {
                mountoutBAOS.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Ends the child and closes its streams, read to the end or not.
            if (mountCommand != null) mountCommand.destroy();
        }
        // Decoded with the platform default charset and split on newlines.
        String mountout = new String(mountoutBAOS.toByteArray());
        String[] mountlines = mountout.split("\n");
        for (String line : mountlines) {
            String[] parts = line.split(" ");
            // Only lines with exactly six space-separated fields are used, with the device in
            // field 0 and the mount point in field 1; other lines are skipped.
            if (parts.length != 6) {
                continue;
            }
            String mountpoint = parts[1];
            String device = parts[0];
            // Skips pseudo and system file systems, matched by mount point or by device name.
            if (mountpoint.startsWith("/dev")
                    || mountpoint.equals("/")
                    || mountpoint.equals("/proc")
                    || mountpoint.equals("/sys")
                    || mountpoint.startsWith("/mnt/asec")
                    || mountpoint.equals("/system")
                    || mountpoint.equals("/userdata")
                    || mountpoint.equals("/cache")
                    || mountpoint.equals("/persist")
                    || mountpoint.equals("/firmware")
                    || device.equals("sysfs")
                    || device.equals("proc")
                    || device.equals("none")
                    || device.equals("tmpfs")
                    || device.equals("rootfs")
                    || device.equals("selinuxfs")
                    || device.equals("debugfs")
            ) {
                continue;
            }
            // Finds the first numbered test folder name that does not yet exist (for example,
            // trying 1 when 0 exists), then tries to create and remove it. The mount point is
            // added, and only once, when both steps succeed. The loop ends after that single
            // attempt whatever its outcome.
            for (int i = 0; ; ++i) {
                File test = new File(mountpoint + "/ipwebcam_write_test" +
                        Integer.toString(i));
                if (test.exists()) {
                    continue;
                }
                if (test.mkdir() && test.delete()) {
                    if (!possibleMountpoints.contains(mountpoint)) {
                        possibleMountpoints.add(mountpoint);
                    }
                }
                break;
            }
        }
        // The stored directory carries the videos-folder suffix that SavedLocationSelectListener
        // appends, so the suffix is removed to match a mount point. A null value falls back to the
        // default path.
        String currentValue = PrefStore.getString(PrefStore.StringKey.VideoTargetDir);
        if (currentValue == null) currentValue = pathString;
        currentValue = currentValue.replace("/ipwebcam_videos", "");
        String[] mountOptions = possibleMountpoints.toArray(new String[]{});

        // Labels and values are the same paths. If the current folder is not in the list, the
        // index passed is -1.
        return listPref(R.string.saved_video_location, -1, currentValue,
                possibleMountpoints.indexOf(currentValue), mountOptions, mountOptions, new SavedLocationSelectListener());
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 42 is handled, and a missing intent or URI
        // ends here without storing anything.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            Uri treeUri;
            if (data == null) {
                treeUri = null;
            } else {
                treeUri = data.getData();
            }
            ContentResolver cr = requireActivityContext().getContentResolver();
            if (treeUri == null) {
                return;
            }

            // Takes a persistable read and write grant so access to the chosen tree survives
            // restarts. It then stores the tree URI and, as its display blurb, the tree document
            // id.
            cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            PrefStore.setString(PrefStore.StringKey.VideoTargetSaf, treeUri.toString());
            String blurb = DocumentsContract.getTreeDocumentId(treeUri);
            PrefStore.setString(PrefStore.StringKey.VideoTargetSafBlurb, blurb);

            Preference location = savedLocationPreference;
            if (location != null) {
                location.setSummary(blurb);
            }
        }
    }

    /**
     * Rebuilds a thumbnail for each media file found under the storage endpoint's folder,
     * publishing a "$CUR of $TOTAL" progress message for each file.
     */
    public static final class ThumbnailMigrationTask extends ProgressTask {

        public ThumbnailMigrationTask(Context context) {
            super(context, R.string.init_thumb_migration);
        }

        @Override
        public final Object doInBackground(Object[] params) {
            // With no storage endpoint, the task does nothing and returns null.
            StorageEndpoint endpoint = (StorageEndpoint) Interop.getEndpoint(EndpointKind.Storage);

            Context context = this.context;
            if (endpoint != null) {
                // Clears the internal-storage fallback flag before scanning.
                PrefStore.setBool(PrefStore.BoolKey.VideoFallbackToInternal, false);
                String[] columns = new String[0];
                Uri folderUri = endpoint.getFolderUri(context.getContentResolver());
                DocumentEntry folder = endpoint.openDocument(context, folderUri, columns, "r");
                HashMap<String, Uri> mediaUris = new HashMap<>();
                // Media URIs are collected into a map keyed by path, starting from an empty
                // prefix. If the folder cannot be opened, the map stays empty and only the
                // database step runs.
                if (folder != null) StorageUtils.collectMediaUris(mediaUris, folder, "");

                int videosProcessed = 0;
                int totalVideos;
                for (String videoPath : mediaUris.keySet()) {
                    videosProcessed++;
                    totalVideos = mediaUris.size();
                    // The count starts at 1 for the first file, so with ten files the messages
                    // read 1 of 10 through 10 of 10.
                    this.publishProgress(context.getString(R.string.migrating_thumb_cur_of_total)
                            .replace("$CUR", Integer.toString(videosProcessed))
                            .replace("$TOTAL", Integer.toString(totalVideos)));
                    try {
                        Uri videoUri = mediaUris.get(videoPath);
                        // Loads a 320 × 240 frame with disk caching off and waits for it with
                        // get(), which blocks, so this call has to stay on the background thread.
                        Drawable thumb = Glide.with(context)
                                .load(videoUri)
                                .override(320, 240)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .submit()
                                .get();
                        // Only bitmap results are saved, as JPEG at quality 80 keyed by the
                        // video's path; other drawable types are skipped.
                        if (thumb instanceof BitmapDrawable) {
                            Bitmap thumbBM = ((BitmapDrawable) thumb).getBitmap();
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            thumbBM.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                            endpoint.writeThumbnail(null, videoPath, bos.toByteArray());
                        }
                    } catch (ExecutionException e) {
                        // A failed load is logged, and the loop moves on to the next file.
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupted: the flag is kept and the remaining videos are skipped.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // After the loop, the thumbnail database is compacted with VACUUM and closed; a
                // null database skips this step.
                SQLiteDatabase db = endpoint.openThumbDb(true);
                if (db != null) {
                    db.execSQL("VACUUM;");
                    db.close();
                }
            }
            return null;
        }


        @Override
        public final void onPostExecute() {
            super.onPostExecute();
        }

    }

}
