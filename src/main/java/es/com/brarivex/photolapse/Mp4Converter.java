/*
 * Turns a folder of .jpg photos into an MP4 video by running an ffmpeg binary, kept in the app's
 * files directory, as a child process. onCreate reads the folder from the intent's "path" extra.
 * It builds the resolution choices from the first photo's pixel size and wires three spinners
 * whose current choices live in the fps, resolution and preset fields. Pressing the make button
 * starts VideoEncodeTask, or first runs RenameTask, whose onPostExecute then starts encoding,
 * because ffmpeg reads frames through the IMG_%06d.jpg pattern. The encode task turns ffmpeg's
 * stderr into a percentage of frameCount, and at the end judges success by the last line and the
 * file size. The encoding flag sends back and up navigation to the cancel dialog while work runs.
 */
package es.com.brarivex.photolapse;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import es.com.brarivex.photolapse.ActivitiesAux.CopyFfmpegTask;

public class Mp4Converter extends AppCompatActivity {

    /**
     * Folder of the source photos and also of the output video; every path, URI and ffmpeg
     * argument below is built by appending to it as-is.
     */
    private String photoPath;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView percentText, statusText, videoNameText, renameProgressText;
    private Button cancelButton, newVideoButton;
    private LinearLayout fpsLayout, resolutionLayout, compressionLayout;
    /**
     * Filled by RenameTask in sorted order; its size is the total shown in the rename counter.
     */
    private ArrayList<File> renamedFiles = new ArrayList<>();
    private Spinner fpsSpinner, resolutionSpinner, compressionSpinner;
    /**
     * Pixel size of the first photo, set by loadResolutionOptions and compared in the encode task
     * to decide which side the scale filter fixes.
     */
    private int imageWidth, imageHeight;
    private ImageButton playButton;
    private VideoEncodeTask encodeTask;
    private RenameTask renameTask;
    /**
     * needsRename is set when the first file name has a % or -, and is cleared once renaming
     * finishes; encoding stays true from the start of encoding until onPostExecute or onCancelled,
     * and onBackPressed reads it.
     */
    private boolean needsRename = false, encoding = false;
    /**
     * Resolution labels offered for the first photo, from smallest to largest; the last one is the
     * spinner's default.
     */
    private ArrayList<String> resolutionOptions = new ArrayList<>();
    /**
     * Number of .jpg files counted in onCreate, held as a float so the percent division in the
     * encode task is not integer division.
     */
    private float frameCount;
    /**
     * Current spinner choices, read live by updateVideoName, the play button and the encode task;
     * preset always holds the English ffmpeg name, whatever language the spinner shows.
     */
    private String fps, resolution, preset;
    private SharedPreferences preferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getScreenOrientation returns 0 when the device's natural orientation is landscape, so
        // the screen is locked to landscape there and to portrait otherwise.
        if (getScreenOrientation() == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_mp4_converter);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.hacer_video));
        // getSupportActionBar can return null; the exception is only printed, so setup carries on
        // without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Lets the share intent carry a file:// URI.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Must be assigned before comprobarFfmpeg, which reads the stored code from it.
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        comprobarFfmpeg();

        photoPath = getIntent().getStringExtra("path");

        final Button goMp4Button = findViewById(R.id.bt_mp4);
        fpsLayout = findViewById(R.id.lin_fps);
        resolutionLayout = findViewById(R.id.lin_res_video);
        compressionLayout = findViewById(R.id.lin_compres_video);

        // The filter is case-sensitive, so only names ending in lowercase ".jpg" count; listFiles
        // gives null for a path that is not a readable directory, and that case, like an empty
        // folder, takes the else branch at the end.
        File fold = new File(photoPath);
        FilenameFilter jpgFilter = new FilenameFilter() {
            public boolean accept(File file, String filename) {
                return filename.endsWith(".jpg");
            }
        };
        File[] files = fold.listFiles(jpgFilter);

        if (files != null && files.length > 0) {
            frameCount = files.length;
            if (files.length > 0) {
                // The first file returned stands in for all photos: its size sets the resolution
                // list and its name decides whether renaming is needed.
                File firstFile = files[0];

                loadResolutionOptions(firstFile.getAbsolutePath());
                // Names that don't fit the IMG_%06d.jpg pattern must be renamed before encoding
                if (firstFile.getName().contains("%") || firstFile.getName().contains("-")) {
                    needsRename = true;
                    findViewById(R.id.tv_aviso_ren).setVisibility(View.VISIBLE);
                }
            }

            resolutionSpinner = findViewById(R.id.spin_res);
            ArrayAdapter resolutionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_custom, resolutionOptions);
            resolutionSpinner.setAdapter(resolutionAdapter);
            // Defaults to the largest label allowed; for a 4000x3000 photo that is "1080p (Full
            // HD)".
            resolutionSpinner.setSelection(resolutionOptions.size() - 1);
            resolution = resolutionSpinner.getSelectedItem().toString();
            resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    resolution = resolutionOptions.get(i);
                    updateVideoName();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            fpsSpinner = findViewById(R.id.spin_fps);
            final String[] fpsValues = new String[]{"1", "5", "10", "15", "20", "24", "25", "30", "35", "40", "50", "60"};
            ArrayAdapter fpsAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_custom, fpsValues);
            fpsSpinner.setAdapter(fpsAdapter);
            // Index 6 of fpsValues is "25", so videos default to 25 frames per second.
            fpsSpinner.setSelection(6);
            fps = fpsSpinner.getSelectedItem().toString();
            fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    fps = fpsValues[i];
                    updateVideoName();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            compressionSpinner = findViewById(R.id.spin_compres);


            // ffmpeg x264 preset names passed through -preset; presetsEs holds labels in the same
            // order, so a spinner index maps straight to an entry here.
            final String[] presetsEn = new String[]{"ultrafast",
                    "superfast",
                    "veryfast",
                    "faster",
                    "fast",
                    "medium",
                    "slow",
                    "slower",
                    "veryslow"};
            final String[] presetsEs = new String[]{"ultra rápida",
                    "super rápida",
                    "muy rápida",
                    "más rápida",
                    "rápida",
                    "media",
                    "lenta",
                    "más lenta",
                    "muy lenta"};

            ArrayAdapter compressionAdapter;
            // The display language is chosen by comparing the lenguaje string resource with "ES".
            if (getString(R.string.lenguaje).equals("ES")) {
                compressionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_custom, presetsEs);
            } else {
                compressionAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_custom, presetsEn);

            }
            compressionSpinner.setAdapter(compressionAdapter);
            compressionSpinner.setSelection(2);
            // Index 2 is "veryfast"; preset is set here as well so that it has a value before the
            // listener is called.
            preset = presetsEn[2];
            compressionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    preset = presetsEn[i];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            statusText = findViewById(R.id.tv_haciendo_video);
            videoNameText = findViewById(R.id.tv_nom_video);
            updateVideoName();
            progressLayout = findViewById(R.id.rel_pb);
            percentText = findViewById(R.id.tv_porcen);
            progressBar = findViewById(R.id.pb);

            goMp4Button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hiding the button and disabling the spinners keeps fps and resolution fixed
                    // while the encode task, the play button and the share button rebuild the
                    // output name from those fields.
                    goMp4Button.setVisibility(View.GONE);
                    setControlsEnabled(false);
                    statusText.setText(R.string.haciendo_video);
                    // With well-formed names encoding starts at once; otherwise RenameTask runs
                    // first and starts the same encode from its onPostExecute.
                    if (!needsRename) {
                        progressLayout.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        encodeTask = new VideoEncodeTask(photoPath);
                        encoding = true;
                        encodeTask.execute();
                    } else {
                        findViewById(R.id.tv_aviso_ren).setVisibility(View.GONE);
                        startRenaming();
                    }
                }
            });

            cancelButton = findViewById(R.id.bt_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCancelDialog();
                }
            });

            newVideoButton = findViewById(R.id.bt_nueva);
            newVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Puts the screen back to its pre-encode state so another video can be made;
                    // needsRename is already false after any rename, so the next run encodes
                    // directly.
                    setControlsEnabled(true);
                    findViewById(R.id.bt_share_vid).setVisibility(View.GONE);
                    goMp4Button.setVisibility(View.VISIBLE);
                    newVideoButton.setVisibility(View.GONE);
                    findViewById(R.id.rel_pb).setVisibility(View.GONE);
                    progressBar.setProgress(0);
                    percentText.setText("0%");
                    percentText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    playButton.setVisibility(View.GONE);
                }
            });

            playButton = findViewById(R.id.ib_play_vid);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URI is rebuilt from the current fps and resolution; the spinners stay
                    // disabled until "new video" is pressed, so it names the file just made.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("file://" + photoPath + File.separator + "video_" + fps + "fps_" + resolution + ".mp4"));
                    intent.setDataAndType(Uri.parse("file://" + photoPath + File.separator + "video_" + fps + "fps_" + resolution + ".mp4"), "video/mp4");
                    startActivity(intent);
                }
            });

        } else {
            // No .jpg files, or an unreadable folder: the make button is hidden and an alert is
            // shown instead.
            goMp4Button.setVisibility(View.INVISIBLE);
            findViewById(R.id.tv_alerta).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts CopyFfmpegTask when the binary is missing or the stored "versionCode" preference (0
     * when absent) is not 14; the value 14 is saved before the copy task is started.
     */
    private void comprobarFfmpeg() {
        String ruta = getFilesDir() + "/ffmpeg";
        File file = new File(ruta);
        if (!file.exists() || preferences.getInt("versionCode", 0) != 14) {
            savePreference("versionCode", 14);
            CopyFfmpegTask copyFfmpegTask = new CopyFfmpegTask(getApplicationContext());
            copyFfmpegTask.execute();
        }
    }

    /**
     * Enables or disables all three spinners together, and greys their rows while they are
     * disabled.
     */
    private void setControlsEnabled(boolean isEnabled) {
        fpsSpinner.setEnabled(isEnabled);
        resolutionSpinner.setEnabled(isEnabled);
        compressionSpinner.setEnabled(isEnabled);
        fpsLayout.setBackgroundColor(getResources().getColor(isEnabled ? R.color.transparente : R.color.gris_claro));
        resolutionLayout.setBackgroundColor(getResources().getColor(isEnabled ? R.color.transparente : R.color.gris_claro));
        compressionLayout.setBackgroundColor(getResources().getColor(isEnabled ? R.color.transparente : R.color.gris_claro));
    }

    /**
     * inJustDecodeBounds makes decodeFile read only the image header into options, so no pixel
     * memory is allocated. The longer side picks every label up to it: an 800x600 photo has a
     * maximum of 800, which is at least 720, so labels run up to "720p (HD)". When decoding fails
     * the out sizes are -1 and only "144p" is offered.
     */
    private void loadResolutionOptions(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
        int maxDimension = Math.max(imageHeight, imageWidth);

        if (maxDimension >= 1080) {
            String[] availableResolutions = {"144p", "240p", "360p", "480p", "640p", "720p (HD)", "1080p (Full HD)"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        } else if (maxDimension >= 720) {
            String[] availableResolutions = {"144p", "240p", "360p", "480p", "640p", "720p (HD)"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        } else if (maxDimension >= 640) {
            String[] availableResolutions = {"144p", "240p", "360p", "480p", "640p"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        } else if (maxDimension >= 480) {
            String[] availableResolutions = {"144p", "240p", "360p", "480p"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        } else if (maxDimension >= 360) {
            String[] availableResolutions = {"144p", "240p", "360p"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        } else if (maxDimension >= 240) {
            String[] availableResolutions = {"144p", "240p"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        } else {
            String[] availableResolutions = {"144p"};
            resolutionOptions.addAll(Arrays.asList(availableResolutions));
        }
    }

    /**
     * commit writes the value to storage synchronously before returning.
     */
    private void savePreference(String clave, int valor) {
        SharedPreferences.Editor preferencesEditor = getSharedPreferences("config", Context.MODE_PRIVATE).edit();
        preferencesEditor.putInt(clave, valor);
        preferencesEditor.commit();
    }

    /**
     * Builds the same name that the encode task writes, from the current fps and resolution
     * choices.
     */
    private void updateVideoName() {
        String videoName = "video_" + fps + "fps_" + resolution + ".mp4";
        videoNameText.setText(getString(R.string.video_name) + ": " + videoName);
    }

    /**
     * Asks the media scanner to index the finished video so gallery apps can list it.
     */
    private void scanMediaFile(File mediaFile) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(mediaFile);
        scanIntent.setData(contentUri);
        sendBroadcast(scanIntent);
    }

    /**
     * Shows the rename progress panel before the background task starts to publish counts into it.
     */
    private void startRenaming() {
        findViewById(R.id.rel_pb_ren).setVisibility(View.VISIBLE);
        renameProgressText = findViewById(R.id.tv_ren);
        renameTask = new RenameTask();
        renameTask.execute();
    }

    /**
     * Renames every photo in the folder, in a background thread, to a gap-free numbered sequence
     * that matches ffmpeg's input pattern.
     */
    private class RenameTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            File directory = new File(photoPath);
            File[] files = directory.listFiles();
            // File ordering compares pathnames lexicographically, so frames follow name order:
            // a-1, a-10, a-2 become IMG_000001, IMG_000002 and IMG_000003.
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".jpg")) {
                    renamedFiles.add(file);
                }
            }

            // Renames the photos to the sequence IMG_000001.jpg, IMG_000002.jpg, ...
            int contador = 1;
            for (File file : renamedFiles) {
                // The counter starts at 1 and is padded to six digits, so the 12th photo becomes
                // IMG_000012.jpg and fits the %06d pattern used as ffmpeg input.
                file.renameTo(new File(photoPath + File.separator + "IMG_" + String.format("%06d", contador) + ".jpg"));
                publishProgress(contador);
                contador++;
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            findViewById(R.id.rel_pb_ren).setVisibility(View.INVISIBLE);
            needsRename = false;
            progressLayout.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            encodeTask = new VideoEncodeTask(photoPath);
            encoding = true;
            encodeTask.execute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Shows progress as "done/total", for example "37/240".
            renameProgressText.setText(values[0] + "/" + renamedFiles.size());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // While encoding, back opens the cancel dialog instead of leaving the screen.
        if (!encoding) {
            super.onBackPressed();
        } else {
            showCancelDialog();
        }
    }

    /**
     * Runs ffmpeg in a background thread, turns its stderr into percent progress and updates the
     * UI on finish or cancellation.
     */
    private class VideoEncodeTask extends AsyncTask<String, Integer, String> {
        String path;
        /**
         * Last stderr line read; it is returned to onPostExecute, which scans it for error text.
         */
        String ultimaLinea = "";


        public VideoEncodeTask(String path) {
            this.path = path;
        }

        @Override
        protected String doInBackground(String... strings) {

            String fullFfmpegPath = getFilesDir() + "/ffmpeg";

            String scale;
            // The label's digits become the fixed side and -2 makes ffmpeg derive the other side
            // from the aspect ratio, rounded to an even number. For a 4000x3000 photo at "720p
            // (HD)", "scale=720:-2" gives 720x540; portrait and square photos fix the height
            // instead.
            if (imageWidth > imageHeight) {
                scale = "scale=" + resolution.replaceAll("\\D+", "") + ":-2";
            } else {
                scale = "scale=-2:" + resolution.replaceAll("\\D+", "");
            }

            // The argument list is the binary, the image2 demuxer at the chosen frame rate, the
            // numbered input pattern, the scale filter, yuv420p pixel format, the x264 preset, and
            // -y so an existing file with the same name is overwritten.
            List<String> parametros = new ArrayList<>();
            parametros.add(fullFfmpegPath);
            parametros.add("-f");
            parametros.add("image2");
            parametros.add("-framerate");
            parametros.add(fps);
            parametros.add("-i");
            parametros.add(path + File.separator + "IMG_%06d.jpg");
            parametros.add("-vf");
            parametros.add(scale);
            parametros.add("-pix_fmt");
            parametros.add("yuv420p");
            parametros.add("-preset");
            parametros.add(preset);
            parametros.add("-y");
            parametros.add(path + File.separator + "video_" + fps + "fps_" + resolution + ".mp4");

            String[] params = new String[parametros.size()];
            for (int i = 0; i < parametros.size(); i++) {
                params[i] = parametros.get(i);
            }
            try {
                // exec with an array runs no shell, so a folder path with spaces stays one
                // argument.
                Process ffmpegProcess = Runtime.getRuntime().exec(params);
                // ffmpeg writes its progress to stderr
                BufferedReader reader = new BufferedReader(new InputStreamReader(ffmpegProcess.getErrorStream()));
                String line;
                int lineCounter = 1;
                while ((line = reader.readLine()) != null) {
                    // Cancellation is only noticed when the next line arrives; the process is then
                    // destroyed and the loop left.
                    if (isCancelled()) {
                        ffmpegProcess.destroy();
                        break;
                    }
                    ultimaLinea = line;
                    // The first 25 stderr lines are kept in ultimaLinea but never parsed for
                    // progress.
                    if (lineCounter > 25) {
                        if(line.contains("frame=")) {
                            // For a line like "frame=  120 fps= 30 ...", the text after the first
                            // "=" is "  120 fps", and stripping non-digits leaves 120; with
                            // frameCount 240 that gives 50%. A frame of 238 gives 99.17, which
                            // ceil makes 100, and the next line lowers it to 99, so 100% is shown
                            // only by onPostExecute.
                            float currentFrame = Float.parseFloat(line.split("=")[1].replaceAll("\\D+", ""));
                            float porcentajeFloat = currentFrame / frameCount;
                            porcentajeFloat *= 100;
                            int porcentajeInt = (int) Math.ceil(porcentajeFloat);
                            if (porcentajeInt == 100) porcentajeInt = 99;
                            publishProgress(porcentajeInt);
                        }
                    }
                    lineCounter++;
                }

            } catch (IOException ignored) {
            }
            return ultimaLinea;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The output is counted as failed when the last stderr line has one of these error
            // markers or the file length is 0, and a missing file also reports length 0.
            encoding = false;
            File file = new File(path + File.separator + "video_" + fps + "fps_" + resolution + ".mp4");

            // Formatter gives a readable size such as "4.2 MB" for the status text.
            String size = getString(R.string.size2) + " " + Formatter.formatFileSize(getApplicationContext(), file.length());
            if (s.contains("Error") || s.contains("Invalid data") ||
                    s.contains("Invalid argument") || file.length() == 0) {
                progressBar.setProgress(0);
                percentText.setText("ERROR");
                percentText.setTextColor(getResources().getColor(R.color.rojo));
                statusText.setText("");
            } else {
                progressBar.setProgress(100);
                percentText.setText("100%\n" + getString(R.string.fin));
                percentText.setTextColor(getResources().getColor(R.color.verde));
                scanMediaFile(file);
                statusText.setText(
                        getString(R.string.vid_sav) + ": " + photoPath + "\n" + size
                );
                final Button shareButton = findViewById(R.id.bt_share_vid);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        Uri videoUri = Uri.parse("file://" + path + File.separator + "video_" + fps + "fps_" + resolution + ".mp4");
                        shareIntent.setType("video/mp4");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.vid_create) +
                                " - https://play.google.com/store/apps/details?id=es.com.brarivex.photolapse");
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_vid)));
                    }
                });
                playButton.setVisibility(View.VISIBLE);
            }
            newVideoButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
            // The scroll is posted so it runs after the newly shown views have been laid out,
            // bringing the result buttons into view.
            final ScrollView sv = findViewById(R.id.sv_todo);
            try {
                sv.post(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setProgress(values[0]);
            percentText.setText(values[0] + "%");
            if (values[0] == 99) statusText.setText(R.string.finalizando);
        }

        @Override
        protected void onCancelled() {
            showToast(getString(R.string.job_cancel));
            encoding = false;
            File file = new File(path + File.separator + "video_" + fps + "fps_" + resolution + ".mp4");
            file.delete();
            statusText.setText(R.string.job_cancel);
            newVideoButton.setVisibility(View.VISIBLE);
            super.onCancelled();
        }
    }

    /**
     * Returns 0 when the current rotation and orientation disagree, which means the natural
     * orientation is landscape: rotation 0 or 180 while landscape, or rotation 90 or 270 while
     * portrait. Every other case returns 1.
     */
    public int getScreenOrientation() {
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = this.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();

        // Search for the natural position of the device
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;

        } else if ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 0;
        } else {
            return 1;
        }

    }

    /**
     * Styles the toast with a custom background and centred text; if anything fails, for example
     * getView returning null or the cast failing, a plain long toast with the same message is
     * shown instead.
     */
    public void showToast(String message) {
        Toast toast;
        try {
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 0);
            LinearLayout toastLayout = (LinearLayout) toast.getView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                toastLayout.setBackground(getResources().getDrawable(R.drawable.shape_toast));
            } else {
                toastLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_toast));
            }
            if (toastLayout.getChildCount() > 0) {
                TextView toastTV = (TextView) toastLayout.getChildAt(0);
                toastTV.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {
            toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Reached from the cancel button and from back or up while encoding. The dialog can't be
     * dismissed by touching outside it, and "yes" cancels the encode task with interruption and
     * hides the cancel button until onCancelled shows "new video".
     */
    public void showCancelDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.alert_dialog);

        alertDialogBuilder.setMessage(getString(R.string.estas_seguro));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                encodeTask.cancel(true);
                statusText.setText(R.string.cancelando);
                cancelButton.setVisibility(View.GONE);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(getString(R.string.cancelar));
        alertDialog.setIcon(R.drawable.ico_warning);
        alertDialog.show();
    }

}
